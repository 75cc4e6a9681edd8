/*
 * Runs one frame of a car's update: the race rules for the current difficulty, the timed finish
 * sequence, steering, nitro and braking, gear and target speed, the camera's lateral swing, and
 * the clamping of the car and view to the lane bounds. Almost everything is read from and written
 * to the static state of GameScreen, and the static fields here (mapOffsetX, lateralSpeed,
 * holdRight, cameraX, contact, distance and others) are shared by every AiCar instance.
 * advance(delta) runs the steps in a fixed order: race checks, input, update6, gear selection,
 * target speed, update, then camera, trails and view. Speeds are fixed-point through
 * MathUtil.toFixed/fromFixed, and a figure times 10 / 36 turns km/h into speed units, the inverse
 * of GameScreen.mpsToKmh.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr480;

/**
 * Per-car driving state plus class-wide static state shared by all cars; advance is driven once
 * per frame with the elapsed delta.
 */
final class AiCar implements SpeedConstants {
    /**
     * Lean counter; the value -999 marks it as unset so the next lane change seeds it from lane2,
     * after which it steps one unit per frame toward -4 or +4.
     */
    static int frameCounter;
    /**
     * Shared timer that accumulates frame deltas and is reset to 0 at each phase change of the
     * finish sequence.
     */
    static int mapOffsetX;
    /**
     * Count of consecutive frames the right input has been held; reset to 0 when left is held or
     * neither side is held, and compared with holdThreshold to start autoPlay.
     */
    static int holdRight;
    /**
     * Count of consecutive frames the left input has been held, mirroring holdRight; it starts
     * canSelect once it passes holdThreshold.
     */
    static int cameraX;
    /**
     * Signed camera swing that grows by lateralStep while a side is held, is capped at
     * ±lateralMaxLimit, and shrinks by 3 per frame once released.
     */
    static int lateralSpeed;
    /**
     * The four limits are recomputed every frame as speed / scrollSpeed plus 2, 6, 8 and 12, so
     * the camera may swing further at higher speed.
     */
    static int lateralMinLimit;
    static int lateralMidLimit;
    static int lateralHighLimit;
    static int lateralMaxLimit;
    /**
     * Set when lateralSpeed hits its cap on a row whose segmentHeightDelta lies inside a
     * threshold; while set, holding the side pulls the swing back toward the minimum limit, and
     * releasing both sides clears it.
     */
    static boolean lateralBlocked;
    /**
     * When true, the left and right sides are both treated as blocked, and the clamps later in
     * advance keep the car inside the lane.
     */
    static boolean contact;
    /**
     * Countdown in the same units as delta; braking or stalling while moving restarts it at
     * swimDelay, and updateTrails receives whether it is still near that start.
     */
    static int distance;
    /**
     * Counts down by delta; once it is no longer positive it is parked at -1 instead of going
     * further negative.
     */
    static int effectTimer;
    /**
     * Reset to 0 on each downshift in advance.
     */
    static int lastKey = -1;
    /**
     * One-shot flag: on screen 84 it plays a sound for car indices 9, 8 or 3 and then clears
     * itself, so it fires at most once.
     */
    public static boolean debugMode = false;
    /**
     * Scratch array of the four lanes, refilled on every braking frame; an entry is true when
     * laneBlocked reports that lane.
     */
    public static boolean[] exitOpen = new boolean[4];
    int carIndex;
    int laneOffsetA;
    int laneOffsetB;
    /**
     * Speed table per gear, indexed by checkpointIndex2; the last entry is used throughout as the
     * top speed (for steering falloff, boost offsets and the fade check), and entry 4 as the cap
     * on positive-height rows, so the table needs at least five entries.
     */
    int[] curveX;
    /**
     * Drive mode read across advance: 1 brakes toward zero, 2 drives at the gear speed, 3 to 5 are
     * the boost levels set through startBoost, and 0 uses baseBlue as the target speed.
     */
    int moveState;
    int speed;
    int targetSpeed;
    /**
     * Steering response as a percentage, recomputed each steering frame: 100 when stopped, falling
     * toward the grip value at top speed.
     */
    int cellHeight;
    int lane2;
    int previousLane2;
    boolean hasTarget;
    int trackId;
    boolean hasInput;
    int direction2;
    int gridX;
    boolean active;
    int mode;
    int health;
    /**
     * Handling table read by fixed index: entries 6 and up give lane margins, 15 to 18 and 20, 21
     * and 24 to 27 give steering acceleration, decay, limits, grip loss, the hard-steer threshold,
     * catch-up speed and cost, and the view easing divisor.
     */
    short[] sizes;
    int baseBlue;
    int boostSpeed;
    boolean finished;
    int furyAttackCount;
    int furyAttackDelay;
    boolean blocked;
    /**
     * Signed lateral velocity; its sign follows brakeForce, and its size is capped at 1.5 ×
     * sizes[18].
     */
    int lateralVelocity;
    /**
     * Set to 3 by hard steering or a lane change, 2 by light steering, and 0 when steering stops
     * or velocity decays to zero.
     */
    int releaseLaneWait;
    /**
     * Steering direction: +1 right, -1 left, 0 at rest; it multiplies the acceleration added to
     * lateralVelocity.
     */
    int brakeForce;
    /**
     * Fixed-point amount the steering has been held, growing by GameScreen.counter each frame and
     * cleared whenever the direction flips.
     */
    int offsetB;
    int lateralOffset;
    int drawX;
    int drawY;
    int drawZ;
    int trackPos;
    int lanePos;
    int previousLanePos;
    int comboTimer;
    int airHeight;
    int maxAirHeight;
    /**
     * Phase of the finish sequence, 0 when idle and 1 to 6 while it runs; input is ignored while
     * it is nonzero.
     */
    public byte forcedTurn;
    int airTimer;
    int boostAmount;
    boolean boosted;
    /**
     * Current gear index into curveX, moved up and down each frame by the shift loops.
     */
    int checkpointIndex2;
    public int bestLap;
    boolean boost;
    public int gameMode;
    /**
     * Number of checkpoints passed in the current lap; it wraps to 0 when a new lap starts.
     */
    int checkpointIndex3 = 0;
    int lapCount = 0;
    int hitState;

    /**
     * Advances this car by delta. The race rules and finish sequence run first, and their blocked
     * flags feed the steering clamps; physics comes from update6 and update, called between the
     * gear and target-speed steps. Calling it twice in one frame would double every timer.
     */
    void advance(final int delta) {
        // Only car indices 9, 8 and 3 play the sound, but the flag is cleared for any car on this
        // screen.
        if (GameScreen.screenId == 84 && AiCar.debugMode) {
            if (this.carIndex == 9 || this.carIndex == 8 || this.carIndex == 3) {
                SoundManager.playSoundEffect(27, 1, 1);
            }
            AiCar.debugMode = false;
        }
        // Plays the warning effect every frame while a running countdown is under 10 000 ms in the
        // listed difficulties; the values 65535 and 0 mark a stage without a countdown.
        if (!GameScreen.hasExtraSprites && GameScreen.elapsedMs != 65535L && GameScreen.animDurations[GameScreen.currentIndex] != 0 && (GameScreen.difficulty == 19 || GameScreen.difficulty == 20 || GameScreen.difficulty == 4 || GameScreen.difficulty == 5
                || GameScreen.difficulty == 2 || GameScreen.difficulty == 17 || GameScreen.difficulty == 22 || GameScreen.difficulty == 10 || GameScreen.difficulty == 23) && GameScreen.elapsedMs < 10000L) {
            SoundManager.playSoundEffect(21, 1, 2);
        }
        // Mode 1 uses GameScreen.ammo as a phase: 0 runs the stop sequence, a positive value holds
        // the car still while the fade runs, and -1 means the race is over, which keeps this block
        // from running again.
        if (!GameScreen.hudHidden && this.gameMode == 1 && GameScreen.ammo > -1) {
            // Setting ammo to -1 along with hudHidden makes the end of the race happen once.
            if (advanceRaceState() && !GameScreen.hudHidden) {
                GameScreen.ammo = -1;
                GameScreen.colorB = GameScreen.colorA;
                GameScreen.hudHidden = true;
                GameScreen.endFlag = true;
                GameScreen.winPending = true;
                GameScreen.changeState(54);
            } else {
                // The countdown only decreases while it is positive; unlike the normal-mode path,
                // it is not clamped here.
                if (GameScreen.elapsedMs > 0L) {
                    GameScreen.elapsedMs -= MathUtil.frameDeltaMs;
                }
                if (GameScreen.ammo == 0) {
                    // The car is slowed to a stop whatever the phase: moveState 1 with target 0 if
                    // it is still moving, otherwise speed is zeroed outright.
                    if (this.forcedTurn != 0) {
                        if (this.speed > 0) {
                            this.moveState = 1;
                            this.targetSpeed = 0;
                            this.airTimer = 0;
                        } else {
                            this.speed = 0;
                            this.targetSpeed = 0;
                            this.airTimer = 0;
                        }
                        // The timer is advanced before the switch, so the current frame counts
                        // toward the phase delay.
                        AiCar.mapOffsetX += delta;
                        switch (this.forcedTurn) {
                            case 1:
                                // Phases 1 and 2 are pure time delays of toFixed(200) / 1000 each;
                                // phases 3 and 4 wait for speed to fall under 20 and then 10 km/h.
                                if (AiCar.mapOffsetX > MathUtil.toFixed(200) / 1000) {
                                    AiCar.mapOffsetX = 0;
                                    this.forcedTurn = 2;
                                }
                                break;
                            case 2:
                                if (AiCar.mapOffsetX > MathUtil.toFixed(200) / 1000) {
                                    AiCar.mapOffsetX = 0;
                                    this.forcedTurn = 3;
                                }
                                break;
                            case 3:
                                if (this.speed <= MathUtil.toFixed(20) * 10 / 36) {
                                    this.forcedTurn = 4;
                                }
                                break;
                            case 4:
                                if (this.speed <= MathUtil.toFixed(10) * 10 / 36) {
                                    AiCar.mapOffsetX = 0;
                                    this.forcedTurn = 5;
                                }
                                break;
                            case 5:
                                if (this.speed <= 0) {
                                    AiCar.mapOffsetX = 0;
                                    // Phase 5 moves on only after speed reaches 0 and the screen
                                    // fade has ended (fadeTimer -1).
                                    if (GameScreen.fadeTimer == -1) {
                                        this.forcedTurn = 6;
                                    }
                                }
                                break;
                            case 6:
                                // Ending the sequence sets ammo to 2, so the next frames fall into
                                // the ammo > 0 branch, which holds the car still and drives
                                // updateFade.
                                if (this.speed <= 0) {
                                    this.forcedTurn = 0;
                                    GameScreen.ammo = 2;
                                    // Steering is reset only for bestLap values 15, 4 and 5.
                                    if (this.bestLap == 15 || this.bestLap == 4 || this.bestLap == 5) {
                                        resetSteer();
                                    }
                                    GameScreen.clearCounters();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (GameScreen.ammo > 0) {
                    this.speed = 0;
                    this.targetSpeed = 0;
                    this.airTimer = 0;
                    GameScreen.updateFade(delta);
                }
            }
        }
        // With effectTimer at 5 and a delta of 16 it becomes -11, and on the next frame it is
        // parked at -1.
        if (AiCar.effectTimer > 0) {
            AiCar.effectTimer -= delta;
        } else {
            AiCar.effectTimer = -1;
        }
        // These flags hold 0 or 1. They say which sides of the lane block the car or hold a
        // hazard, and they gate the drawX/drawY/drawZ clamps and the lane-bound actions further
        // down.
        int hazardLeft = 0;
        this.boost = false;
        int blockedLeft;
        int blockedRight;
        if (this.gameMode != 1) {
            GameScreen.followCar.distanceTo(GameScreen.playerCar);
            // lane2 is captured before tickTimer so that, after the updates, a lane2 of 0 in the
            // previous frame can trigger resetSamples on landing.
            this.previousLane2 = this.lane2;
            tickTimer(delta);
            // Reports command 3 as done on every frame the car is stopped or reversing.
            if (this.speed <= 0) {
                GameScreen.onCommandDone(3);
            }
            // In difficulty 22 a race that ends with bonus time left gives endFlag false and no
            // pending win; every other difficulty ends with endFlag and winPending set.
            if (advanceRaceState() && !GameScreen.hudHidden) {
                GameScreen.colorB = GameScreen.colorA;
                GameScreen.hudHidden = true;
                if (GameScreen.difficulty == 22 && GameScreen.bonusMs > 0L) {
                    GameScreen.endFlag = false;
                } else {
                    GameScreen.endFlag = true;
                    GameScreen.winPending = true;
                }
                GameScreen.changeState(54);
            } else if (!GameScreen.hudHidden && !GameScreen.hasExtraSprites) {
                // Stages with a duration count the timer down; stages marked 0 or 65535 count it
                // up. The clamp below keeps it from going negative.
                if (GameScreen.animDurations[GameScreen.currentIndex] != 0 && GameScreen.animDurations[GameScreen.currentIndex] != 65535) {
                    if (GameScreen.elapsedMs > 0L) {
                        GameScreen.elapsedMs -= MathUtil.frameDeltaMs;
                    }
                } else {
                    GameScreen.elapsedMs += MathUtil.frameDeltaMs;
                }
                if (GameScreen.elapsedMs < 0L) {
                    GameScreen.elapsedMs = 0L;
                }
                // stageTicks and resource 5 both collect the frame time, no matter which direction
                // the timer counts.
                GameScreen.stageTicks += MathUtil.frameDeltaMs;
                GameScreen.addResource(5, MathUtil.frameDeltaMs);
                // Difficulties 7 and 16 take the distance-to-target branch further down; the
                // others apply their own end conditions here.
                if (GameScreen.difficulty != 7 && GameScreen.difficulty != 16) {
                    if (GameScreen.difficulty == 9) {
                        // Player health at 0 ends the stage with colorA 4, and the previous colorA
                        // is kept in colorB.
                        if (GameScreen.playerCar.health <= 0) {
                            GameScreen.endFlag = true;
                            GameScreen.hudHidden = true;
                            GameScreen.colorB = GameScreen.colorA;
                            GameScreen.colorA = 4;
                        }
                    } else if (GameScreen.difficulty == 18) {
                        // If both the player and actor 0 reach zero health on the same frame, the
                        // second block runs last and leaves endFlag false, colorA 1 and colorB 4.
                        if (GameScreen.playerCar.health <= 0) {
                            GameScreen.endFlag = true;
                            GameScreen.hudHidden = true;
                            GameScreen.colorB = GameScreen.colorA;
                            GameScreen.colorA = 4;
                        }
                        if (GameScreen.actorList[0].health <= 0) {
                            GameScreen.endFlag = false;
                            GameScreen.hudHidden = true;
                            GameScreen.colorB = GameScreen.colorA;
                            GameScreen.colorA = 1;
                        }
                    } else if (GameScreen.difficulty == 17) {
                        // animDurations is in seconds: a value of 60 ends the stage once
                        // stageTicks passes 60 000, with winPending set.
                        if (GameScreen.stageTicks > GameScreen.animDurations[GameScreen.currentIndex] * 1000) {
                            GameScreen.endFlag = true;
                            GameScreen.hudHidden = true;
                            GameScreen.colorA = 4;
                            GameScreen.colorB = 4;
                            GameScreen.winPending = true;
                        }
                        // A gravity value of exactly 100 also ends the stage, but without setting
                        // winPending.
                        if (GameScreen.gravity == 100) {
                            GameScreen.endFlag = true;
                            GameScreen.hudHidden = true;
                            GameScreen.colorA = 4;
                            GameScreen.colorB = 4;
                        }
                    } else if (GameScreen.difficulty == 21) {
                        // Time only accrues while hitState is 0 and the speed in km/h is at or
                        // above the stage minimum; with goalTotals of 5 the stage ends once 5000
                        // ms have been collected.
                        final short minSpeedKmh = GameScreen.checkpointTable[2][GameScreen.currentIndex];
                        final int speedKmh = MathUtil.abs(GameScreen.mpsToKmh(this.speed));
                        if (GameScreen.remainingMs >= GameScreen.goalTotals[GameScreen.currentIndex] * 1000) {
                            GameScreen.endFlag = false;
                            GameScreen.hudHidden = true;
                        } else if (this.hitState == 0 && speedKmh >= minSpeedKmh) {
                            GameScreen.remainingMs += MathUtil.frameDeltaMs;
                        }
                    } else if (!GameScreen.hudHidden && GameScreen.difficulty == 22) {
                        // The end check runs before the drain, so the stage ends on the frame
                        // after bonusMs reaches zero.
                        if (GameScreen.bonusMs <= 0L) {
                            GameScreen.endFlag = true;
                            GameScreen.hudHidden = true;
                            GameScreen.colorA = 4;
                            GameScreen.colorB = 4;
                        }
                        // The bonus drains only while the speed in km/h is below the threshold in
                        // animWidths.
                        if (MathUtil.abs(GameScreen.mpsToKmh(this.speed)) < GameScreen.animWidths[GameScreen.currentIndex]) {
                            GameScreen.bonusMs -= MathUtil.frameDeltaMs;
                        }
                    }
                } else {
                    // anchorY keeps last frame's gap. The gap is |computeGap × 10 >> 11|, so a raw
                    // gap of 4096 gives 40960 >> 11 = 20.
                    GameScreen.anchorY = GameScreen.anchorX;
                    GameScreen.anchorX = MathUtil.abs(GameScreen.playerCar.computeGap(GameScreen.actorList[GameScreen.enemyCount - 1]) * 10 >> 11);
                    if (GameScreen.difficulty == 7) {
                        // The timer grows while the gap stays above 70 and resets at 70 or below;
                        // the stage fails if the gap falls below 1 or the timer reaches tickLimit.
                        if (GameScreen.anchorX > 70) {
                            GameScreen.scoreTime += MathUtil.frameDeltaMs;
                        } else if (GameScreen.anchorX <= 70) {
                            GameScreen.scoreTime = 0L;
                        }
                        if (GameScreen.anchorX < 1) {
                            GameScreen.endFlag = true;
                            GameScreen.hudHidden = true;
                            GameScreen.colorB = GameScreen.colorA;
                            GameScreen.colorA = 4;
                        }
                        if (GameScreen.scoreTime >= TimingConstants.tickLimit) {
                            GameScreen.endFlag = true;
                            GameScreen.hudHidden = true;
                            GameScreen.colorB = GameScreen.colorA;
                            GameScreen.colorA = 4;
                        }
                    } else if (GameScreen.difficulty == 16) {
                        // The same scheme applies with a threshold of 90 (inclusive) and
                        // idleTimeout as the limit.
                        if (GameScreen.anchorX >= 90) {
                            GameScreen.scoreTime += MathUtil.frameDeltaMs;
                        } else {
                            GameScreen.scoreTime = 0L;
                        }
                        if (GameScreen.scoreTime >= TimingConstants.idleTimeout) {
                            GameScreen.endFlag = true;
                            GameScreen.hudHidden = true;
                            GameScreen.colorB = GameScreen.colorA;
                            GameScreen.colorA = 4;
                        }
                    }
                    // A gap change of 2 or more between frames only writes a debug log line.
                    if (MathUtil.abs(GameScreen.anchorY - GameScreen.anchorX) >= 2) {
                        MathUtil.debugLog("distance may be error");
                    }
                }
            }
            // Called every frame in these two difficulties; its return value is ignored here and
            // used only at the finish.
            if (GameScreen.difficulty == 16 || GameScreen.difficulty == 18) {
                checkExitCondition();
            }
            // On reaching a checkpoint, this car's counter advances, but the lap test and the hint
            // lookup read the player's counter.
            if (isAtTarget() && !GameScreen.hudHidden) {
                GameScreen.inputReady = true;
                GameScreen.checkpointPassed = true;
                ++this.checkpointIndex3;
                if (GameScreen.playerCar.checkpointIndex3 >= GameScreen.framePartFlags[GameScreen.currentIndex].length) {
                    // With several laps configured and laps still left, the checkpoint counter
                    // wraps to 0; difficulty 11 wraps without counting the lap.
                    if (this.lapCount < GameScreen.frameRefs[GameScreen.currentIndex] && GameScreen.frameRefs[GameScreen.currentIndex] > 1) {
                        this.checkpointIndex3 = 0;
                        if (GameScreen.difficulty != 11) {
                            ++this.lapCount;
                            // In difficulty 8, spawnTimer counts finished laps, and once it equals
                            // rankBonus + 1 the stage ends with colorA set to that count.
                            if (GameScreen.difficulty == 8) {
                                ++GameScreen.spawnTimer;
                                if (GameScreen.spawnTimer == GameScreen.rankBonus + 1 && !GameScreen.hudHidden) {
                                    GameScreen.spawnTimer = 0;
                                    GameScreen.colorA = GameScreen.rankBonus + 1;
                                    GameScreen.colorB = GameScreen.colorA;
                                    GameScreen.hudHidden = true;
                                    GameScreen.endFlag = true;
                                }
                            }
                        }
                    }
                    // In difficulties 9 and 18, finishing the checkpoint list with the player
                    // alive sets colorA to 1.
                    if ((GameScreen.difficulty == 9 || GameScreen.difficulty == 18) && GameScreen.playerCar.health > 0) {
                        GameScreen.colorA = 1;
                    }
                }
                // When another checkpoint remains, its circuit and segment become the new hint and
                // are stored for the stage; buildPath and updateTier then rebuild the route from
                // them.
                if (this.checkpointIndex3 < GameScreen.frameParts[GameScreen.currentIndex].length) {
                    GameScreen.cursorX2 = 3000;
                    GameScreen.hintCircuit = GameScreen.frameParts[GameScreen.currentIndex][GameScreen.playerCar.checkpointIndex3];
                    GameScreen.hintSegment = GameScreen.framePartFlags[GameScreen.currentIndex][GameScreen.playerCar.checkpointIndex3];
                    GameScreen.scrollOffsetY = 0;
                    GameScreen.frameIdsC[GameScreen.currentIndex] = GameScreen.hintCircuit;
                    GameScreen.frameIdsD[GameScreen.currentIndex] = GameScreen.hintSegment;
                    GameScreen.buildPath();
                    GameScreen.updateTier();
                    // Timed stages add checkpointBonusSec seconds: a bonus of 5 adds 5000 ms, and
                    // the pickup state is cleared.
                    if (GameScreen.animDurations[GameScreen.currentIndex] > 0) {
                        GameScreen.elapsedMs += GameScreen.checkpointBonusSec[GameScreen.currentIndex] * 1000;
                        GameScreen.pickupShift = 0;
                        GameScreen.pickupX = 0;
                        GameScreen.pickupY = 0;
                    }
                } else {
                    // Except in difficulties 4 and 6, the race ends at the last checkpoint of a
                    // one-lap stage or once lapCount reaches the lap total; checkExitCondition
                    // decides endFlag.
                    if (GameScreen.difficulty != 4 && GameScreen.difficulty != 6 && (GameScreen.frameRefs[GameScreen.currentIndex] <= 1 || (GameScreen.frameRefs[GameScreen.currentIndex] > 1 && this.lapCount >= GameScreen.frameRefs[GameScreen.currentIndex]))) {
                        GameScreen.colorB = GameScreen.colorA;
                        GameScreen.hudHidden = true;
                        GameScreen.endFlag = checkExitCondition();
                    }
                    // Difficulties 4 and 5 end at the last checkpoint whatever the lap count.
                    if (GameScreen.difficulty == 4 || GameScreen.difficulty == 5) {
                        GameScreen.colorB = GameScreen.colorA;
                        GameScreen.hudHidden = true;
                        GameScreen.endFlag = checkExitCondition();
                    }
                    // In difficulty 16 an active actor 0 in mode 13 at the finish means a loss
                    // with colors 4.
                    if (GameScreen.difficulty == 16 && GameScreen.actorList[0] != null && GameScreen.actorList[0].active && GameScreen.actorList[0].mode == 13) {
                        GameScreen.colorA = 4;
                        GameScreen.colorB = 4;
                        GameScreen.hudHidden = true;
                        GameScreen.endFlag = true;
                    }
                }
            }
            // Once the HUD is hidden, the finish sequence starts at phase 1; when the race has not
            // been won, advanceStep(true) runs and input readiness is dropped.
            if (GameScreen.touchDirection < 0 && this.forcedTurn == 0 && GameScreen.hudHidden) {
                AiCar.mapOffsetX = 0;
                this.forcedTurn = 1;
                this.releaseLaneWait = 3;
                if (!GameScreen.endFlag) {
                    GameScreen.advanceStep(true);
                    GameScreen.inputReady = false;
                }
            }
            // finishing sequence: slow the car down, then leave the race screen
            if (this.forcedTurn != 0 && this.gameMode != 1) {
                // finishReady is set only by phases 5 and 6; the exit below needs it.
                int finishReady = 0;
                // While the sequence runs, the checkpoint counter is held at the end of the list,
                // and both sides are marked blocked (blockedRight is set in every branch below).
                this.checkpointIndex3 = GameScreen.frameParts[GameScreen.currentIndex].length;
                AiCar.contact = true;
                blockedLeft = 1;
                if (this.speed > 0) {
                    this.moveState = 1;
                    this.targetSpeed = 0;
                    this.airTimer = 0;
                    // The player's drawX moves 32 units per frame toward GameScreen.targetSpeed
                    // without overshooting: 100 with a target of 80 becomes 68 and is clamped to
                    // 80.
                    if (GameScreen.playerCar.drawX > GameScreen.targetSpeed) {
                        GameScreen.playerCar.drawX -= 32;
                        if (GameScreen.playerCar.drawX < GameScreen.targetSpeed) {
                            GameScreen.playerCar.drawX = GameScreen.targetSpeed;
                        }
                    } else if (GameScreen.playerCar.drawX < GameScreen.targetSpeed) {
                        GameScreen.playerCar.drawX += 32;
                        if (GameScreen.playerCar.drawX > GameScreen.targetSpeed) {
                            GameScreen.playerCar.drawX = GameScreen.targetSpeed;
                        }
                    }
                } else {
                    this.speed = 0;
                    this.targetSpeed = 0;
                    this.airTimer = 0;
                }
                // The phases here are half as long as in mode 1 (toFixed(100) / 1000), and the
                // speed steps are 10 and 5 km/h; the timer is only advanced after the switch.
                switch (this.forcedTurn) {
                    case 1:
                        if (AiCar.mapOffsetX > MathUtil.toFixed(100) / 1000) {
                            AiCar.mapOffsetX = 0;
                            this.forcedTurn = 2;
                        }
                        break;
                    case 2:
                        if (AiCar.mapOffsetX > MathUtil.toFixed(100) / 1000) {
                            AiCar.mapOffsetX = 0;
                            this.forcedTurn = 3;
                        }
                        break;
                    case 3:
                        if (this.speed <= MathUtil.toFixed(10) * 10 / 36) {
                            this.forcedTurn = 4;
                        }
                        break;
                    case 4:
                        if (this.speed <= MathUtil.toFixed(5) * 10 / 36) {
                            AiCar.mapOffsetX = 0;
                            this.forcedTurn = 5;
                        }
                        break;
                    case 5:
                        if (this.speed <= 0) {
                            AiCar.mapOffsetX = 0;
                            if (GameScreen.fadeTimer == -1) {
                                this.forcedTurn = 6;
                                finishReady = 1;
                            }
                        }
                        break;
                    case 6:
                        // Phase 6 is ready only once overlayReady reports true.
                        if (this.speed <= 0 && GameScreen.overlayReady()) {
                            finishReady = 1;
                        }
                        break;
                    default:
                        break;
                }
                AiCar.mapOffsetX += delta;
                // Leaving needs zero speed, a ready phase, and a further toFixed(500) / 1000 of
                // accumulated delta. A won race goes to state 54; otherwise fontIds picks between
                // the menu state and state 69.
                if (this.speed <= 0 && finishReady != 0 && AiCar.mapOffsetX > MathUtil.toFixed(500) / 1000) {
                    this.airTimer = 0;
                    AiCar.mapOffsetX = 0;
                    this.targetSpeed = 0;
                    this.hasTarget = false;
                    if (GameScreen.endFlag) {
                        GameScreen.changeState(54);
                        blockedRight = 1;
                    } else if (GameScreen.fontIds[GameScreen.currentIndex] == 1) {
                        GameScreen.setMenuState(89, 69);
                        blockedRight = 1;
                    } else {
                        GameScreen.changeState(69);
                        blockedRight = 1;
                    }
                } else {
                    blockedRight = 1;
                }
            } else {
                blockedLeft = 0;
                blockedRight = 0;
            }
        } else {
            blockedLeft = 0;
            blockedRight = 0;
        }
        // Sampled before update6 and update may change airHeight; the target-speed step uses this
        // frame-start value.
        final int onGround = this.airHeight == 0 ? 1 : 0;
        // Nitro is requested when the key 5 state, or key 11 when key 5 reads 0, equals exactly 1,
        // or the same holds for key 1 with key 8 as its fallback.
        final byte firstKey = MathUtil.keyStates[5];
        final byte secondKey = MathUtil.keyStates[1];
        final byte firstKeyAny = firstKey == 0 ? MathUtil.keyStates[11] : firstKey;
        int nitroRequested = (secondKey == 0 ? MathUtil.keyStates[8] : secondKey) != 1 && firstKeyAny != 1 ? 0 : 1;
        // With extra sprites or in mode 1, held keys are released so they cannot act. Keys 5 and
        // 11 are kept only while ammo is positive, and nitro is cancelled.
        if (GameScreen.hasExtraSprites || this.gameMode == 1) {
            if (GameScreen.ammo <= 0) {
                if (MathUtil.isKeyHeld(5)) {
                    MathUtil.releaseKey(5);
                }
                if (MathUtil.isKeyHeld(11)) {
                    MathUtil.releaseKey(11);
                }
            }
            if (MathUtil.isKeyHeld(3)) {
                MathUtil.releaseKey(3);
            }
            if (MathUtil.isKeyHeld(10)) {
                MathUtil.releaseKey(10);
            }
            if (MathUtil.isKeyHeld(4)) {
                MathUtil.releaseKey(4);
            }
            if (MathUtil.isKeyHeld(12)) {
                MathUtil.releaseKey(12);
            }
            if (MathUtil.isKeyHeld(1)) {
                MathUtil.releaseKey(1);
            }
            if (MathUtil.isKeyHeld(8)) {
                MathUtil.releaseKey(8);
            }
            if (MathUtil.isKeyHeld(2)) {
                MathUtil.releaseKey(2);
            }
            if (MathUtil.isKeyHeld(14)) {
                MathUtil.releaseKey(14);
            }
            nitroRequested = 0;
        }
        int hazardRight;
        // Steering, lane changes, nitro and braking run only while the car is not blocked, the
        // player is alive and no finish sequence is active.
        if (!this.blocked && !GameScreen.playerDead && this.forcedTurn == 0) {
            // hasTarget records whether steering input or an automatic lane change acted this
            // frame; without it, lateral velocity decays further down.
            this.hasTarget = false;
            if (this.hasInput) {
                checkPauseFlags();
            }
            // Pressing key 6 on the ground, in normal view, with no lane change running and ammo
            // not 1 or 2, sets netReady and cameraShift2; the first time in difficulty 11 it also
            // sets useMenu.
            if (MathUtil.isKeyPressed(6) && GameScreen.touchDirection < 0 && this.airHeight == 0 && !GameScreen.autoPlay && !GameScreen.canSelect && GameScreen.vibrating && 1 != GameScreen.ammo && 2 != GameScreen.ammo) {
                if (!GameScreen.useMenu && GameScreen.difficulty == 11) {
                    GameScreen.useMenu = true;
                }
                GameScreen.netReady = true;
                GameScreen.cameraShift2 = true;
            }
            //horizontal steering input (touch and keyboard)
            if (((isRightHeld() || MathUtil.isKeyHeld(7)) && this.speed >= 0 || (isLeftHeld() || MathUtil.isKeyHeld(9)) && this.speed < 0) && this.airHeight == 0 && GameScreen.touchDirection < 0 && !GameScreen.netReady
                    || GameScreen.touchSide == -1 && (GameScreen.touchDirection == 2 || GameScreen.touchDirection == 3)) {
                if (this.releaseLaneWait == 1 && this.brakeForce == -1 && this.lateralVelocity > -20 && this.lateralVelocity < 0) {
                    this.offsetB = 0;
                } else {
                    // Changing direction restarts the hold amount from zero. Each frame adds
                    // counter, and touch directions 2 and 3 add it twice.
                    if (this.brakeForce != 1) {
                        this.offsetB = 0;
                    }
                    this.brakeForce = 1;
                    this.offsetB += GameScreen.counter;
                    if (GameScreen.touchDirection == 2 || GameScreen.touchDirection == 3) {
                        this.offsetB += GameScreen.counter;
                    }
                    this.hasTarget = true;
                }
            }
            //horizontal steering input (touch and keyboard)
            if (((isLeftHeld() || MathUtil.isKeyHeld(9)) && this.speed >= 0 || (isRightHeld() || MathUtil.isKeyHeld(7)) && this.speed < 0) && this.airHeight == 0 && GameScreen.touchDirection < 0 && !GameScreen.netReady
                    || GameScreen.touchSide == 1 && (GameScreen.touchDirection == 2 || GameScreen.touchDirection == 3)) {
                if (this.releaseLaneWait == 1 && this.brakeForce == 1 && this.lateralVelocity < 20 && this.lateralVelocity > 0) {
                    this.offsetB = 0;
                } else {
                    if (this.brakeForce != -1) {
                        this.offsetB = 0;
                    }
                    this.brakeForce = -1;
                    this.offsetB += GameScreen.counter;
                    if (GameScreen.touchDirection == 2 || GameScreen.touchDirection == 3) {
                        this.offsetB += GameScreen.counter;
                    }
                    this.hasTarget = true;
                }
            }
            // Past the tile rows (trackPos < 0 or ≥ tileRowCount) during a lane change, the car
            // steers itself toward the chosen side, flipping when reversing, at twice the normal
            // hold rate.
            if (!this.hasTarget && this.airHeight == 0 && (this.trackPos < 0 || this.trackPos >= GameScreen.tileRowCount[this.trackId]) && (GameScreen.autoPlay || GameScreen.canSelect)) {
                if ((GameScreen.autoPlay && this.speed >= 0) || (GameScreen.canSelect && this.speed < 0)) {
                    if (this.brakeForce != 1) {
                        this.offsetB = 0;
                    }
                    this.brakeForce = 1;
                } else if ((GameScreen.canSelect && this.speed >= 0) || (GameScreen.autoPlay && this.speed < 0)) {
                    if (this.brakeForce != -1) {
                        this.offsetB = 0;
                    }
                    this.brakeForce = -1;
                }
                this.offsetB += GameScreen.counter << 1;
                this.hasTarget = true;
            }
            // With no hold there is no acceleration. A hold of at least sizes[24] gives the hard
            // rate sizes[16] / 10 with grip loss sizes[21]. Otherwise the rate is sizes[15] / 60,
            // cut to 5/7 within eight rows of the tile range: a base of 60 gives 42.
            final int steerAmount = MathUtil.fromFixed(this.offsetB);
            int steerAccel;
            short gripLoss;
            if (steerAmount == 0) {
                this.releaseLaneWait = 0;
                steerAccel = 0;
                gripLoss = 0;
            } else if (steerAmount >= this.sizes[24]) {
                steerAccel = this.sizes[16] / 10;
                gripLoss = this.sizes[21];
                this.releaseLaneWait = 3;
            } else {
                final int baseAccel = this.sizes[15] / 60;
                gripLoss = this.sizes[20];
                steerAccel = this.trackPos >= -8 && this.trackPos < GameScreen.tileRowCount[this.trackId] + 8 ? baseAccel * 5 / 7 : baseAccel;
                this.releaseLaneWait = 2;
            }
            // A positive touch direction multiplies the acceleration by five (x + 4x): 12 becomes
            // 60.
            final int accel = GameScreen.touchDirection > 0 ? steerAccel + (steerAccel << 2) : steerAccel;
            // steering response falls off as the car nears its top speed
            this.cellHeight = 100 - MathUtil.fromFixed(MathUtil.toFixed(100 - gripLoss) / 100 * MathUtil.fromFixed(MathUtil.toFixed(100) / MathUtil.abs(this.curveX[this.curveX.length - 1]) * MathUtil.abs(this.speed)));
            // The gain is scaled by frame counter and response, then signed by brakeForce, and
            // capped at 1.5 × sizes[18]: 40 gives a limit of ±60.
            this.lateralVelocity += MathUtil.fromFixed(accel * GameScreen.counter / 100 * this.cellHeight) * this.brakeForce;
            final short maxVelocityBase = this.sizes[18];
            final int maxVelocity = maxVelocityBase + (maxVelocityBase >> 1);
            if (this.lateralVelocity > maxVelocity) {
                this.lateralVelocity = maxVelocity;
            } else if (this.lateralVelocity < -maxVelocity) {
                this.lateralVelocity = -maxVelocity;
            }
            // drawX and drawY move together; drawZ follows them later at a limited catch-up rate.
            this.drawX += MathUtil.fromFixed(this.lateralVelocity * GameScreen.counter / 100 * this.cellHeight);
            this.drawY += MathUtil.fromFixed(this.lateralVelocity * GameScreen.counter / 100 * this.cellHeight);
            // Neighbour lanes wrap over four directions: direction 0 has left 3 and right 1, and
            // direction 3 has left 2 and right 0.
            final int leftDirection = (this.direction2 + 3) % 4;
            final int rightDirection = (this.direction2 + 1) % 4;
            // Contact applies in normal view when the car has not reached nine rows past the tile
            // range, when the lane on the side it leans toward is missing (255), or when
            // laneOverride is set; it also applies always while reversing.
            AiCar.contact = (this.trackPos < GameScreen.tileRowCount[this.trackId] + 9 || this.lateralOffset >= 0 && GameScreen.circuitLanes[GameScreen.currentCircuit][leftDirection] == 255 || this.lateralOffset < 0 && GameScreen.circuitLanes[GameScreen.currentCircuit][rightDirection] == 255 || GameScreen.laneOverride)
                    && GameScreen.touchDirection < 0 || this.speed < 0;
            if (AiCar.contact) {
                blockedLeft = 1;
                hazardRight = 0;
                hazardLeft = 0;
                blockedRight = 1;
            } else if (GameScreen.touchDirection < 0) {
                if (GameScreen.laneBlocked(GameScreen.currentCircuit, leftDirection)) {
                    blockedLeft = 1;
                }
                if (GameScreen.laneBlocked(GameScreen.currentCircuit, rightDirection)) {
                    blockedRight = 1;
                }
                if (GameScreen.laneHazard(GameScreen.currentCircuit, leftDirection)) {
                    hazardLeft = 1;
                }
                if (GameScreen.laneHazard(GameScreen.currentCircuit, rightDirection)) {
                    hazardRight = 1;
                } else {
                    hazardRight = 0;
                }
            } else {
                hazardRight = 0;
            }
            // The limit around GameScreen.targetSpeed is 95, or 70 while boosting (moveState ≥ 3),
            // near the track rows, and 170 or 110 off them. With a target of 0 and a limit of 95,
            // a drawX of 120 with the left blocked becomes 95.
            if (AiCar.contact || blockedRight != 0 || blockedLeft != 0) {
                int clampLimit;
                if (this.trackPos >= -7 && this.trackPos < GameScreen.tileRowCount[this.trackId] + 7) {
                    clampLimit = ((this.moveState >= 3) ? 70 : 95);
                } else {
                    clampLimit = ((this.moveState >= 3) ? 110 : 170);
                }
                if (this.drawX - GameScreen.targetSpeed > clampLimit && blockedLeft != 0) {
                    this.drawX = GameScreen.targetSpeed + clampLimit;
                } else if (this.drawX - GameScreen.targetSpeed < -clampLimit && blockedRight != 0) {
                    this.drawX = -clampLimit + GameScreen.targetSpeed;
                }
                if (this.drawY - GameScreen.targetSpeed > clampLimit && blockedLeft != 0) {
                    this.drawY = GameScreen.targetSpeed + clampLimit;
                } else if (this.drawY - GameScreen.targetSpeed < -clampLimit && blockedRight != 0) {
                    this.drawY = -clampLimit + GameScreen.targetSpeed;
                }
                if (this.drawZ - GameScreen.targetSpeed > clampLimit && blockedLeft != 0) {
                    this.drawZ = clampLimit + GameScreen.targetSpeed;
                } else if (this.drawZ - GameScreen.targetSpeed < -clampLimit && blockedRight != 0) {
                    this.drawZ = -clampLimit + GameScreen.targetSpeed;
                }
            }
            // Without input, velocity moves toward zero by sizes[17] × counter; a value inside
            // that band snaps to 0 and clears direction and lane wait. With a decay of 5, a
            // velocity of 3 becomes 0.
            if (!this.hasTarget) {
                final int decay = MathUtil.fromFixed(this.sizes[17] * GameScreen.counter);
                if (this.lateralVelocity >= decay) {
                    this.brakeForce = 1;
                    this.lateralVelocity -= decay;
                }
                if (this.lateralVelocity <= -decay) {
                    this.brakeForce = -1;
                    this.lateralVelocity += decay;
                }
                if (this.lateralVelocity < decay && this.lateralVelocity > -decay) {
                    this.lateralVelocity = 0;
                    this.brakeForce = 0;
                    this.releaseLaneWait = 0;
                }
            }
            // drawZ trails drawX by at most catchUp per frame, and each catch-up step costs speed
            // sizes[25] × counter; a lag under one step, or no catch-up at all, makes it snap to
            // drawX.
            if (GameScreen.touchDirection < 0) {
                final int lag = this.drawZ - this.drawX;
                final int catchUp = MathUtil.fromFixed(this.sizes[26] * GameScreen.counter / 100 * this.cellHeight);
                if (catchUp > 0 && lag >= catchUp) {
                    this.drawZ -= catchUp;
                    this.speed -= MathUtil.fromFixed(this.sizes[25] * GameScreen.counter);
                }
                if (catchUp > 0 && lag <= -catchUp) {
                    this.drawZ += catchUp;
                    this.speed -= MathUtil.fromFixed(this.sizes[25] * GameScreen.counter);
                }
                if (catchUp <= 0 || lag > -catchUp && lag < catchUp) {
                    this.drawZ = this.drawX;
                }
            }
            // A lane change needs a side held for more than 12 frames on the tile rows, but only
            // more than 3 off them.
            int holdThreshold = 3;
            if (this.trackPos >= 0 && this.trackPos < GameScreen.tileRowCount[this.trackId]) {
                holdThreshold = 12;
            }
            // A hazard or opening on the left, combined with key 7 or a long right hold, starts
            // autoPlay, and the right side mirrors this for canSelect. Once the side no longer
            // reports one, pause flags are checked and the car is recentred on targetSpeed with
            // the hold cleared.
            if (this.hasInput && (GameScreen.autoPlay || GameScreen.canSelect)) {
                checkPauseFlags();
            } else if (GameScreen.touchDirection < 0 && !GameScreen.netReady) {
                if (!hasLeftHazard() && !hasLeftOpening() || GameScreen.autoPlay) {
                    if (!hasLeftHazard() && !hasLeftOpening() && GameScreen.autoPlay) {
                        checkPauseFlags();
                        this.drawX = GameScreen.targetSpeed;
                        this.drawZ = GameScreen.targetSpeed;
                        this.offsetB = 0;
                    }
                } else if (MathUtil.isKeyHeld(7) || AiCar.holdRight > holdThreshold) {
                    this.releaseLaneWait = 3;
                    GameScreen.autoPlay = true;
                    GameScreen.lastTickTime = MathUtil.currentTimeMs;
                    SoundManager.playSoundEffect(24, 1, 1);
                }
                if (!hasRightHazard() && !hasRightOpening() || GameScreen.canSelect) {
                    if (!hasRightHazard() && !hasRightOpening() && GameScreen.canSelect) {
                        checkPauseFlags();
                        this.drawX = GameScreen.targetSpeed;
                        this.drawZ = GameScreen.targetSpeed;
                        this.offsetB = 0;
                    }
                } else if (MathUtil.isKeyHeld(9) || AiCar.cameraX > holdThreshold) {
                    this.releaseLaneWait = 3;
                    GameScreen.canSelect = true;
                    GameScreen.lastTickTime = MathUtil.currentTimeMs;
                    SoundManager.playSoundEffect(24, 1, 1);
                }
            }
            // While changing lanes, the lean steps one unit per frame toward -4 for autoPlay or +4
            // for canSelect, starting from lane2 when it was unset.
            if (GameScreen.autoPlay || GameScreen.canSelect) {
                if (AiCar.frameCounter == -999) {
                    AiCar.frameCounter = this.lane2;
                }
                final int leanTarget = (GameScreen.autoPlay ? -1 : 1) * 4;
                if (AiCar.frameCounter < leanTarget) {
                    ++AiCar.frameCounter;
                }
                if (AiCar.frameCounter > leanTarget) {
                    --AiCar.frameCounter;
                }
                // With no opening on either side, drawX and drawZ are pinned 32 units from
                // targetSpeed, plus this frame's velocity step, toward the chosen side.
                if (!hasLeftOpening() && !hasRightOpening()) {
                    final int driftOffset = (GameScreen.autoPlay ? 1 : -1) * 32;
                    this.drawX = GameScreen.targetSpeed + MathUtil.fromFixed(this.lateralVelocity * GameScreen.counter / 100 * this.cellHeight) + driftOffset;
                    this.drawZ = driftOffset + (GameScreen.targetSpeed + MathUtil.fromFixed(this.lateralVelocity * GameScreen.counter / 100 * this.cellHeight));
                }
            }
            // The brake branch runs only when key 2 or 14 is held in normal view, without
            // netReady, and with jumping enabled; otherwise nitro or normal driving is chosen.
            if (!MathUtil.isKeyHeld(2) && !MathUtil.isKeyHeld(14) || GameScreen.touchDirection >= 0 || GameScreen.netReady || !GameScreen.jumpEnabled) {
                // Nitro needs a gear above 0, normal view and boost enabled. With stock, from
                // boost levels 4 or 5 it sets level 5 (resource 3); from level 3 it sets level 4
                // (resource 2); otherwise, once airTimer has run out, it sets level 3 (resource
                // 1).
                if (nitroRequested != 0 && this.checkpointIndex2 != 0 && GameScreen.touchDirection < 0 && GameScreen.boostEnabled) {
                    if (this.moveState != 4 && this.moveState != 5 || GameScreen.nitroCount <= 0) {
                        if (this.moveState == 3 && GameScreen.nitroCount > 0) {
                            startBoost(4);
                            GameScreen.addResource(2, 1);
                        } else if (this.airTimer <= 0 && GameScreen.nitroCount > 0) {
                            startBoost(3);
                            GameScreen.addResource(1, 1);
                        }
                    } else {
                        startBoost(5);
                        GameScreen.addResource(3, 1);
                    }
                } else if (this.airTimer <= 0) {
                    this.moveState = 2;
                    if (this.airHeight <= 0) {
                        this.boostAmount = 0;
                        this.boosted = false;
                    }
                }
            } else {
                // Entering the brake from a driving state restarts the distance countdown, cancels
                // any boost timer and sets effect bit 0x4000; the sound plays unless the player is
                // in its finish sequence.
                if (this.moveState != 1 && this.moveState != 0) {
                    AiCar.distance = SpeedConstants.swimDelay;
                    if (this.moveState > 2) {
                        this.airTimer = 0;
                        GameScreen.effectFlags |= 0x4000;
                    }
                    if (GameScreen.playerCar.forcedTurn == 0) {
                        SoundManager.playSoundEffect(20, 1, 1);
                    }
                    this.moveState = 1;
                    this.targetSpeed = 0;
                    GameScreen.cameraMode2 = TimingConstants.pressDelay;
                }
                // With tileRowCount 20, exitRow is 29. A lane counts as open when it exists (not
                // 255) and laneBlocked does not report it.
                final int exitRow = GameScreen.tileRowCount[this.trackId] + 10 - 1;
                final boolean[] exitOpen = AiCar.exitOpen;
                for (int lane = 0; lane < 4; lane++) {
                    exitOpen[lane] = false;
                    if (GameScreen.laneBlocked(GameScreen.currentCircuit, lane)) {
                        exitOpen[lane] = true;
                    }
                }
                int laneIndex = 0;
                int openLanes = 0;
                do {
                    if (GameScreen.circuitLanes[GameScreen.currentCircuit][laneIndex] != 255 && !exitOpen[laneIndex]) {
                        ++openLanes;
                    }
                } while (++laneIndex < 4);
                // When stopped under braking, the car may enter mode 0 inside the row band (-10,
                // exitRow) or when at most one lane is open; otherwise it stays in mode 1 at zero
                // speed. At trackPos 29 with two open lanes it stays in mode 1.
                if (this.speed <= 0 && this.moveState != 0) {
                    if ((this.trackPos < exitRow && this.trackPos > -10) || openLanes <= 1) {
                        this.moveState = 0;
                    } else {
                        this.speed = 0;
                        this.moveState = 1;
                    }
                }
                if (this.speed <= 0 && this.moveState == 0 && (this.trackPos >= exitRow || this.trackPos <= -10) && openLanes > 1) {
                    this.speed = 0;
                    this.moveState = 1;
                }
            }
        } else {
            // When blocked, in the finish sequence or dead, only death zeroes the speed; hazard
            // flags are cleared so no hazard action fires.
            if (GameScreen.playerDead) {
                this.speed = 0;
            }
            hazardLeft = 0;
            hazardRight = 0;
        }
        // When the boost timer runs out the car returns to normal driving.
        if (this.airTimer > 0) {
            this.airTimer -= delta;
            if (this.airTimer <= 0) {
                this.airTimer = 0;
                this.moveState = 2;
                GameScreen.cameraMode2 = TimingConstants.pressDelay;
            }
        }
        // Stored boost drains by cameraShift while the current character type is ready, never
        // going below 0.
        if (GameScreen.isReady(GameScreen.currentCharType) && this.boostAmount > 0) {
            this.boostAmount -= GameScreen.cameraShift;
            if (this.boostAmount < 0) {
                this.boostAmount = 0;
            }
        }
        update6(delta);
        // shift the gear index up or down to match the current speed
        while (this.checkpointIndex2 < this.curveX.length - 1 && this.speed > this.curveX[this.checkpointIndex2] - ((this.checkpointIndex2 == 0) ? MathUtil.toFixed(1) : ((this.curveX[this.checkpointIndex2] - ((this.checkpointIndex2 == 1) ? this.curveX[this.checkpointIndex2 - 1] : (this.curveX[this.checkpointIndex2 - 1] - (this.curveX[this.checkpointIndex2 - 1] - this.curveX[this.checkpointIndex2 - 2]) / 2))) * 10 / 100))) {
            ++this.checkpointIndex2;
        }
        // Downshifts happen while speed is below curveX[i−1] minus 43% of that span, so the shift
        // points overlap and gears do not flicker; with [100, 200, 300] at gear 2 the threshold is
        // 157. The gear never drops below 1.
        while (this.checkpointIndex2 > 1 && this.speed < this.curveX[this.checkpointIndex2 - 1] - ((this.checkpointIndex2 - 1 == 0) ? MathUtil.toFixed(1) : ((this.curveX[this.checkpointIndex2 - 1] - ((this.checkpointIndex2 - 1 == 1) ? this.curveX[this.checkpointIndex2 - 1 - 1] : (this.curveX[this.checkpointIndex2 - 1 - 1] - (this.curveX[this.checkpointIndex2 - 1 - 1] - this.curveX[this.checkpointIndex2 - 1 - 2]) / 2))) * 43 / 100))) {
            --this.checkpointIndex2;
            AiCar.lastKey = 0;
        }
        // In the air the target follows the current speed. When driving, it is the gear speed,
        // capped at curveX[4] on rows with positive height, and raised on negative-height rows or
        // by boost levels; a level 3 boost with gear speed 300, top 400 and boostSpeed 450 gives
        // 350.
        if (onGround == 0) {
            this.targetSpeed = this.speed;
        } else if (this.moveState >= 2) {
            this.targetSpeed = this.curveX[this.checkpointIndex2];
            if (this.trackPos >= 0 && this.trackPos < GameScreen.tileRowCount[this.trackId] && GameScreen.heightData[GameScreen.blockOffsets[this.trackId] + this.trackPos] > 0 && this.targetSpeed > this.curveX[4]) {
                this.targetSpeed = this.curveX[4];
            }
            if (this.boost || this.trackPos >= 0 && this.trackPos < GameScreen.tileRowCount[this.trackId] && GameScreen.heightData[GameScreen.blockOffsets[this.trackId] + this.trackPos] < 0) {
                this.targetSpeed = this.targetSpeed + this.laneOffsetA - this.curveX[this.curveX.length - 1];
            }
            if (this.moveState == 3) {
                this.targetSpeed = this.targetSpeed + this.boostSpeed - this.curveX[this.curveX.length - 1];
            }
            if (this.moveState == 4) {
                this.targetSpeed = this.targetSpeed + this.laneOffsetA - this.curveX[this.curveX.length - 1];
            }
            if (this.moveState == 5) {
                this.targetSpeed = this.targetSpeed + this.laneOffsetB - this.curveX[this.curveX.length - 1];
            }
        } else if (this.moveState == 1) {
            this.targetSpeed = 0;
        } else {
            this.targetSpeed = this.baseBlue;
        }
        // Near the end of the rows (between tileRowCount + 6 and + 10 exclusive), during a lane
        // change above 90 km/h with a lane on the held side, the target becomes 110 km/h.
        if (!this.blocked && !GameScreen.playerDead && this.forcedTurn == 0 && this.trackPos > GameScreen.tileRowCount[this.trackId] + 10 - 4 && this.trackPos < GameScreen.tileRowCount[this.trackId] + 10 && ((isRightHeld() && this.speed >= 0
                || isLeftHeld() && this.speed < 0) && GameScreen.laneOnRight(GameScreen.playerCar.gridX, GameScreen.playerCar.direction2) != 255
                || (isLeftHeld() && this.speed >= 0 || isRightHeld() && this.speed < 0) && GameScreen.laneOnLeft(GameScreen.playerCar.gridX, GameScreen.playerCar.direction2) != 255) && this.moveState != 0 && this.moveState != 1
                && (GameScreen.autoPlay || GameScreen.canSelect) && this.speed > MathUtil.toFixed(90) * 10 / 36) {
            this.targetSpeed = MathUtil.toFixed(110) * 10 / 36;
        }
        // The countdown restarts whenever the car is in a driving mode at zero speed, and is cut
        // short below 50 km/h in modes 0 and 1.
        if (this.moveState > 1 && this.speed == 0) {
            AiCar.distance = SpeedConstants.swimDelay;
        }
        if (AiCar.distance > 0) {
            AiCar.distance -= delta;
            if (this.moveState < 2 && this.speed < MathUtil.toFixed(50) * 10 / 36) {
                AiCar.distance = 0;
            }
        }
        // update runs after the target speed is set, so it uses this frame's target.
        update(delta);
        int lateralStep = 3;
        // With speedStep 5 the limits are 7, 11, 13 and 17.
        final int speedStep = this.speed / TimingConstants.scrollSpeed;
        AiCar.lateralMinLimit = speedStep + 2;
        AiCar.lateralMidLimit = speedStep + 6;
        AiCar.lateralHighLimit = speedStep + 8;
        AiCar.lateralMaxLimit = speedStep + 12;
        // The swing moves by 3 per frame, or by 4 when the held side is opposite to the current
        // swing.
        if (GameScreen.touchDirection < 0 && !GameScreen.netReady) {
            if (AiCar.lateralSpeed > 0) {
                if (isLeftHeld()) {
                    lateralStep = 4;
                }
            } else if (AiCar.lateralSpeed < 0 && isRightHeld()) {
                lateralStep = 4;
            }
            if (isRightHeld()) {
                AiCar.cameraX = 0;
                ++AiCar.holdRight;
                if (!AiCar.lateralBlocked) {
                    AiCar.lateralSpeed += lateralStep;
                    if (AiCar.lateralSpeed > AiCar.lateralMaxLimit) {
                        AiCar.lateralSpeed = AiCar.lateralMaxLimit;
                        // Reaching the cap sets lateralBlocked only when the row index is inside
                        // segmentHeightDelta and its value is below 3 (above -3 for the left
                        // side).
                        if (GameScreen.blockOffsets[this.trackId] + this.trackPos >= 0 && GameScreen.blockOffsets[this.trackId] + this.trackPos < GameScreen.segmentHeightDelta.length && GameScreen.segmentHeightDelta[GameScreen.blockOffsets[this.trackId] + this.trackPos] < 3) {
                            AiCar.lateralBlocked = true;
                        }
                    }
                } else {
                    AiCar.lateralSpeed -= lateralStep;
                    if (AiCar.lateralSpeed < AiCar.lateralMinLimit) {
                        AiCar.lateralSpeed = AiCar.lateralMinLimit;
                    }
                }
            } else if (isLeftHeld()) {
                AiCar.holdRight = 0;
                ++AiCar.cameraX;
                if (!AiCar.lateralBlocked) {
                    AiCar.lateralSpeed -= lateralStep;
                    if (AiCar.lateralSpeed < -AiCar.lateralMaxLimit) {
                        AiCar.lateralSpeed = -AiCar.lateralMaxLimit;
                        if (GameScreen.blockOffsets[this.trackId] + this.trackPos >= 0 && GameScreen.blockOffsets[this.trackId] + this.trackPos < GameScreen.segmentHeightDelta.length && GameScreen.segmentHeightDelta[GameScreen.blockOffsets[this.trackId] + this.trackPos] > -3) {
                            AiCar.lateralBlocked = true;
                        }
                    }
                } else {
                    AiCar.lateralSpeed += lateralStep;
                    if (AiCar.lateralSpeed > -AiCar.lateralMinLimit) {
                        AiCar.lateralSpeed = -AiCar.lateralMinLimit;
                    }
                }
            } else {
                // With no side held, the swing moves 3 toward zero and both hold counters reset.
                AiCar.lateralBlocked = false;
                if (AiCar.lateralSpeed > 0) {
                    AiCar.lateralSpeed -= 3;
                } else if (AiCar.lateralSpeed < 0) {
                    AiCar.lateralSpeed = 3 + AiCar.lateralSpeed;
                }
                AiCar.holdRight = 0;
                AiCar.cameraX = 0;
            }
        }
        int onGroundNow;
        // Re-sampled because update6 and update may have changed airHeight since the start of the
        // frame.
        if (this.airHeight == 0) {
            onGroundNow = 1;
        } else {
            onGroundNow = 0;
        }
        if (this.speed > 0 && onGroundNow != 0) {
            // Two fury attacks show state 9; one shows 7 or 8 depending on furyAttackDelay.
            if (this.furyAttackCount == 2) {
                setMenuState2(9, SpeedConstants.blinkDelay, false, 10);
            } else if (this.furyAttackCount == 1) {
                setMenuState2((this.furyAttackDelay == 1) ? 7 : 8, SpeedConstants.blinkDelay, false, 10);
            }
            final boolean wasFading = GameScreen.isFading;
            // isFading is true only at exactly the top speed, and elapsedTicks is stamped on the
            // frame it turns on.
            if (this.speed == this.curveX[this.curveX.length - 1]) {
                GameScreen.isFading = true;
            } else {
                GameScreen.isFading = false;
            }
            if (!wasFading && GameScreen.isFading) {
                GameScreen.elapsedTicks = MathUtil.currentTimeMs;
            }
        }
        if (this.finished) {
            // The shake strength is maxAirHeight in fixed point divided by 300, capped at
            // maxShake, times 6.
            final int shake = MathUtil.toFixed(this.maxAirHeight) / 300;
            GameScreen.setAnimTarget(500, 1, 1, MathUtil.fromFixed((shake > MathUtil.maxShake ? MathUtil.maxShake : shake) * 6));
            SoundManager.playSoundEffect(30, 1, 1);
            setMenuState2(6, SpeedConstants.spawnDelay, false, 8);
        }
        if (this.speed > 0) {
            tickSpawn(delta);
        }
        // Trail samples reset on landing when lane2 was 0 at the start of the frame, and on every
        // airborne frame.
        if (onGroundNow != 0 && this.previousLane2 == 0) {
            resetSamples();
        }
        if (onGroundNow != 0) {
            updateTrails(delta, SpeedConstants.pushDelay, 1, this.lane2 != 0 || AiCar.distance > SpeedConstants.swimDelay - SpeedConstants.floatDelay);
        } else {
            resetSamples();
        }
        fireWhenReady(delta);
        if (GameScreen.touchDirection < 0) {
            if (GameScreen.cameraCancelled) {
                // Distance comes from lockedPosition when it is set; otherwise it is the track row
                // shifted by 11 bits plus comboTimer, both relative to lockBase.
                GameScreen.distanceTravelled = GameScreen.lockedPosition != -1 ? GameScreen.lockedPosition - GameScreen.lockBase : (GameScreen.playerCar.trackPos << 11) + GameScreen.playerCar.comboTimer - GameScreen.lockBase;
                // Cancelling fires when bonusCount is below three times the distance travelled,
                // and it restarts the fade from 0 with the cursor set.
                if (GameScreen.bonusCount < GameScreen.distanceTravelled * 3) {
                    GameScreen.cancelAll();
                    GameScreen.cancelled = true;
                    GameScreen.cameraShift2 = true;
                    GameScreen.fadeTimer = 0;
                    GameScreen.cursorActive = true;
                    GameScreen.cursorIndex = TimingConstants.releaseDelay;
                }
            }
            if (GameScreen.cameraShift2 || GameScreen.frameReady && GameScreen.commandCount == 0) {
                GameScreen.distanceTravelled = GameScreen.lockedPosition != -1 ? GameScreen.lockedPosition - GameScreen.lockBase : (GameScreen.playerCar.trackPos << 11) + GameScreen.playerCar.comboTimer - GameScreen.lockBase;
            }
            // While cameraShift2 is set the fade rises 6 per frame up to 30; otherwise it falls 6
            // per frame, and at exactly 0 it steps to -1 once and raises endFlagAll. From 30 it
            // goes 24, 18, … 0, -1.
            if (GameScreen.cameraShift2) {
                GameScreen.cameraCancelled = false;
                if (this.finished) {
                    GameScreen.cancelled = false;
                    GameScreen.cameraShift2 = false;
                    GameScreen.cursorIndex = 0;
                    GameScreen.cursorActive = false;
                } else if (GameScreen.fadeTimer < 30) {
                    GameScreen.fadeTimer += 6;
                }
            } else if (GameScreen.fadeTimer > 0) {
                GameScreen.fadeTimer -= 6;
            } else if (GameScreen.fadeTimer == 0) {
                GameScreen.fadeTimer--;
                GameScreen.endFlagAll = true;
            }
            if (this.finished && GameScreen.bonusCount != 0) {
                if (GameScreen.distanceTravelled > 0) {
                    // The award is distance × 10 >> 11: a distance of 4096 gives 20, which is
                    // stored in liveCount and added as resource 0.
                    GameScreen.addResource(0, GameScreen.liveCount = GameScreen.distanceTravelled * 10 >> 11);
                    if (GameScreen.gameOver) {
                        GameScreen.elapsedLevelTime += GameScreen.pendingBonus;
                        GameScreen.gameOver = false;
                    }
                    // Difficulty 6 ends on this award; difficulty 20 ends as a loss flag once the
                    // collected total reaches the goal.
                    if (GameScreen.difficulty == 6) {
                        GameScreen.hudHidden = true;
                        GameScreen.endFlag = checkExitCondition();
                        GameScreen.liveCount = 0;
                    }
                    if (GameScreen.difficulty == 20 && GameScreen.maxCollected >= GameScreen.goalTotals[GameScreen.currentIndex]) {
                        GameScreen.hudHidden = true;
                        GameScreen.endFlag = false;
                    }
                }
                GameScreen.tickTimer += MathUtil.abs(GameScreen.distanceTravelled * 10 / 2048);
                // Clearing bonusCount makes the award run once. The next command delay depends on
                // whether the bonus exceeded 5000.
                if (GameScreen.bonusCount > 5000) {
                    GameScreen.commandCount = TimingConstants.moveThreshold;
                } else {
                    GameScreen.commandCount = TimingConstants.dragStartDelay;
                }
                GameScreen.bonusCount = 0;
            }
            // The delay counts down by cameraShift, and once it goes negative frameReady is
            // cleared.
            if (GameScreen.frameReady && GameScreen.commandCount != 0) {
                if (GameScreen.commandCount < 0) {
                    GameScreen.frameReady = false;
                    GameScreen.commandCount = 0;
                } else {
                    GameScreen.commandCount -= GameScreen.cameraShift;
                }
            }
        }
        if (AiCar.contact || blockedLeft != 0 || blockedRight != 0 || GameScreen.touchDirection >= 0) {
            final int viewDirection = GameScreen.getViewDirection();
            final int viewLeft = (viewDirection + 3) % 4;
            final int viewRight = (viewDirection + 1) % 4;
            // The lane position is kept inside the camera bounds with a margin of sizes[6 -
            // lane2] on the right and sizes[lane2 + 6] on the left. Actions 11 and 10 fire when the
            // bound was crossed this frame. Actions 2 and 1 fire when the car was already at the
            // bound and that side is a hazard.
            if (this.lanePos >= camLeft() && (blockedRight != 0 || GameScreen.touchDirection >= 0)) {
                if (this.previousLanePos < camLeft()) {
                    performAction(11, this.speed, false);
                } else if (GameScreen.touchDirection < 0 && hazardRight != 0) {
                    performAction(2, this.speed, false);
                }
                // The first bound wins when both apply. The position is set back inside by the
                // lane2-dependent margin, and previousLanePos shows whether the bound was crossed
                // this frame.
                this.lanePos = camLeft() - this.sizes[6 - this.lane2];
            } else if (this.lanePos <= camRight() && (blockedLeft != 0 || GameScreen.touchDirection >= 0)) {
                if (this.previousLanePos > camRight()) {
                    performAction(10, this.speed, false);
                } else if (GameScreen.touchDirection < 0 && hazardLeft != 0) {
                    performAction(1, this.speed, false);
                }
                this.lanePos = camRight() + this.sizes[this.lane2 + 6];
            }
        }
        // ease the view towards the car's lateral position
        final int viewDelta = this.drawX - GameScreen.viewX;
        // The step is delta / sizes[27] × counter >> 12, plus one unit in the delta's direction so
        // the view always moves: a delta of 100, divisor 10 and counter 4096 give a step of 11.
        final int viewStep = (viewDelta / this.sizes[27] * GameScreen.counter >> 12) + (viewDelta >= 0 ? 1 : -1);
        // When the remaining delta is smaller than the step, the view moves by delta × counter >>
        // 12 instead, so it does not overshoot. backdropX moves with the view in both cases.
        if (MathUtil.abs(viewDelta) < MathUtil.abs(viewStep)) {
            GameScreen.viewX += GameScreen.counter * viewDelta >> 12;
            final int previousBackdropX = GameScreen.backdropX;
            GameScreen.backdropX = (viewDelta * GameScreen.counter >> 12) + previousBackdropX;
        } else {
            GameScreen.viewX += viewStep;
            GameScreen.backdropX += viewStep;
        }
        // Latches once per race: at row tileRowCount + 6 above 90 km/h, + 7 above 55 km/h, or + 8
        // at or below 55 km/h.
        if (!GameScreen.bufferIndex) {
            if (this.trackPos == GameScreen.tileRowCount[this.trackId] + 10 - 4 && this.speed > MathUtil.toFixed(90) * 10 / 36) {
                GameScreen.bufferIndex = true;
            } else if (this.trackPos == GameScreen.tileRowCount[this.trackId] + 10 - 3 && this.speed > MathUtil.toFixed(55) * 10 / 36) {
                GameScreen.bufferIndex = true;
            } else if (this.trackPos == GameScreen.tileRowCount[this.trackId] + 10 - 2 && this.speed <= MathUtil.toFixed(55) * 10 / 36) {
                GameScreen.bufferIndex = true;
            }
        }
        cancelLaneCheck();
        // In difficulty 11 the menu hint stays raised until useMenu has been set by a key 6 press.
        if (!GameScreen.useMenu && GameScreen.difficulty == 11) {
            GameScreen.menuHint = true;
        }
    }
}
