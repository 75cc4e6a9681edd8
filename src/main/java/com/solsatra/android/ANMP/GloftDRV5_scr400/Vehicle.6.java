/*
 * Advances one car by one frame of play. stepFrame first checks the end-of-race rules for the
 * current layout mode. Once the race is over, it runs a staged finish sequence that brakes the car
 * to a stop and then switches the game state. Otherwise it reads steering, drift, brake and boost
 * input, builds the turn rate and lateral offset from the per-car tuning in frameData, keeps the
 * car inside lane limits, and shifts gears from speedSteps. It then picks a target speed and calls
 * update. Spin, landing effects, jump scoring and camera easing come last. Most shared state lives
 * in GameScreen statics and in this class's own statics. Later stages read flags that earlier
 * stages set in the same call, so the order of the steps matters.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

final class Vehicle implements TuningConstants {
    /**
     * Shared by all instances and 0 by default. It is seeded from shapeIndex only when it holds
     * -999, and while a drift is active it moves one step per frame toward -4 or +4.
     */
    static int driftLean;
    /**
     * Timer shared by both finish sequences. It grows by dt each frame and is reset to 0 on most
     * stage changes, so each stage measures its own wait.
     */
    static int routeStepCount;
    /**
     * Number of consecutive frames the left input has been held. It is zeroed when right is
     * pressed or when neither is pressed, and compared with holdThreshold (3 or 12) to start a
     * left drift.
     */
    static int leftHoldTicks;
    static int rightHoldTicks;
    static int spinSpeed;
    static int lapBonus;
    static int cornerIndex;
    static int steerHigh;
    /**
     * Recomputed every frame as the speed band plus 12. spinSpeed is held within plus or minus
     * this value.
     */
    static int maxSpinSpeed;
    /**
     * Set once spinSpeed saturates on a row whose curveTable entry allows it. While it is set,
     * holding the same direction eases spin back toward lapBonus instead of growing it. Releasing
     * both directions clears it.
     */
    static boolean isFrozen;
    /**
     * Static, so it survives between frames. It is recomputed during live driving and forced true
     * during the player's finish sequence. The lane clamp and the edge bump check read it.
     */
    static boolean clampToLane;
    /**
     * Set to hintPause10 when braking starts or when a driving car sits at zero speed, and counted
     * down by dt. It is zeroed early once the car is below the 50 km/h-scaled speed in a
     * non-driving mode.
     */
    static int bounceTimer;
    /**
     * Decremented by dt while positive, otherwise pinned at -1, so -1 marks an expired cooldown.
     */
    static int cooldown;
    static int lastStep = -1;
    /**
     * One-shot request. It is consumed only while screenId is 84, and sound 21 plays only for
     * animStates 9, 8 or 3.
     */
    public static boolean flagPending = false;
    /**
     * Scratch array for the four sides, rewritten by the brake logic on every braking frame before
     * it is read.
     */
    public static boolean[] laneBlocked = new boolean[4];
    /**
     * Per-car tuning table read by fixed index: 15 and 16 are steering rates, 17 is the
     * self-centring decay, 18 the turn limit, 20 and 21 grip, 24 the sustained-steer threshold, 25
     * the speed lost while the offset catches up, 26 the catch-up rate, 27 the camera easing
     * divisor, and 6 - shapeIndex the edge push-back.
     */
    short[] frameData;
    int accelRate;
    int gapSize;
    int altGapSize;
    int boostOffset;
    /**
     * Per-gear target speeds. The last entry serves as top speed and as a divisor, so it must be
     * non-zero. Index 4 is the uphill cap, so the table needs at least five entries.
     */
    int[] speedSteps;
    /**
     * Driving mode. 1 brakes toward zero, 2 is normal driving in gear, 3 to 5 add boost offsets to
     * the target, and 0 or below targets accelRate.
     */
    int mode;
    int speed;
    int targetSpeed;
    int dragCoef;
    int shapeIndex;
    int lastShapeIndex;
    boolean isCrashed;
    int animState;
    boolean active;
    int state;
    int hits;
    int prevBumpX;
    int positionFraction;
    int airTime;
    int cornerExit;
    boolean justLanded;
    int boostKind;
    int boostLevel;
    boolean finished;
    int axisIndex;
    boolean hitFlag;
    int direction;
    int segmentIndex;
    /**
     * Signed turn amount. It grows with steering input and is clamped to plus or minus 1.5 times
     * frameData[18]; with no input it decays toward zero.
     */
    int checkpointIndex;
    /**
     * Steering phase: 0 idle, 2 initial steering, 3 sustained steering or drifting. The
     * counter-steer reset tests for phase 1.
     */
    int checkpointTime;
    /**
     * Turn direction (+1, -1 or 0). It multiplies each turn increment, and changing it clears the
     * lastPosB accumulator.
     */
    int checkpointDelta;
    /**
     * Accumulated steering input in fixed point. It grows by tickScale each frame a direction is
     * held, and fromFixed turns it into the value compared against frameData[24].
     */
    int lastPosB;
    int gapAhead;
    int offsetX;
    int distance;
    int moveDist;
    int position;
    int bumpX;
    /**
     * Finish sequence stage: 0 means none, 1 to 6 step through brake, stop and exit.
     */
    public byte finishStage;
    int gear;
    public int carModel;
    public int gameMode;
    int accumulator;
    int bonusTimer;
    boolean bonusActive;
    boolean airborne;
    int lapIndex = 0;
    int loopCount = 0;
    int penaltyState;

    /**
     * Runs once per frame with the frame's dt. gameMode 1 takes the scripted finish and outro
     * path; any other mode runs the race rules, checkpoint handling and player finish sequence.
     * Input, gear, speed, spin, jump and camera handling then run for every mode.
     */
    void stepFrame(int dt) {
        // Plays the pending sound only for certain animation states, but clears the request either
        // way, so it fires at most once.
        if (GameScreen.screenId == 84 && flagPending) {
            if (this.animState == 9 || this.animState == 8 || this.animState == 3) {
                SoundManager.play(21, 1, 1);
            }
            flagPending = false;
        }
        // Plays a warning sound every frame while a timed countdown (a non-zero flag value) is
        // below 10000 in the listed layout modes. It is skipped when bestTime equals 65535 or the
        // game is over.
        if (!GameScreen.gameOver && GameScreen.bestTime != 65535L && GameScreen.flagValues[GameScreen.activeUnitIndex] != 0 && (GameScreen.layoutMode == 19 || GameScreen.layoutMode == 20 || GameScreen.layoutMode == 4 || GameScreen.layoutMode == 5
                || GameScreen.layoutMode == 2 || GameScreen.layoutMode == 17 || GameScreen.layoutMode == 22 || GameScreen.layoutMode == 10 || GameScreen.layoutMode == 23) && GameScreen.bestTime < 10000L) {
            SoundManager.play(15, 1, 2);
        }
        // In gameMode 1, comboCount acts as a phase: 0 runs the finish sequence, a positive value
        // plays the outro, and -1 means this branch is done.
        if (!GameScreen.confirmShown && this.gameMode == 1 && GameScreen.comboCount > -1) {
            // When updateRaceState reports completion, setting comboCount to -1 and confirmShown
            // keeps this branch from firing again after the switch to state 54.
            if (this.updateRaceState() && !GameScreen.confirmShown) {
                GameScreen.comboCount = -1;
                GameScreen.introDuration = GameScreen.coinCount2;
                GameScreen.confirmShown = true;
                GameScreen.isFinalStage = true;
                GameScreen.netReady = true;
                GameScreen.changeState(54);
            } else {
                // Counts the timer down only while it is positive. This branch does not clamp it,
                // so one frame can take it below zero.
                if (GameScreen.bestTime > 0L) {
                    GameScreen.bestTime -= (long) GameCanvas.frameDeltaMs;
                }
                if (GameScreen.comboCount == 0) {
                    // While a finish stage is active, a moving car is put in brake mode with a
                    // zero target; a stopped car is pinned at zero.
                    if (this.finishStage != 0) {
                        if (this.speed > 0) {
                            this.mode = 1;
                            this.targetSpeed = 0;
                            this.accumulator = 0;
                        } else {
                            this.speed = 0;
                            this.targetSpeed = 0;
                            this.accumulator = 0;
                        }
                        routeStepCount += dt;
                        // Finish sequence: brake down to a stop, then leave the race.
                        switch (this.finishStage) {
                            case 1: {
                                // Stages 1 and 2 are plain waits. routeStepCount must exceed
                                // toFixed(200)/1000 before the stage advances and the timer
                                // restarts.
                                if (routeStepCount <= GameCanvas.toFixed(200) / 1000) break;
                                routeStepCount = 0;
                                this.finishStage = 2;
                                break;
                            }
                            case 2: {
                                if (routeStepCount <= GameCanvas.toFixed(200) / 1000) break;
                                routeStepCount = 0;
                                this.finishStage = 3;
                                break;
                            }
                            case 3: {
                                // The *10/36 factor divides a km/h figure by 3.6 into speed units.
                                // Stage 3 waits until speed falls to the 20 km/h equivalent, and
                                // stage 4 to the 10 km/h equivalent.
                                if (this.speed > GameCanvas.toFixed(20) * 10 / 36) break;
                                this.finishStage = 4;
                                break;
                            }
                            case 4: {
                                if (this.speed > GameCanvas.toFixed(10) * 10 / 36) break;
                                routeStepCount = 0;
                                this.finishStage = 5;
                                break;
                            }
                            case 5: {
                                if (this.speed > 0) break;
                                routeStepCount = 0;
                                // Stage 5 also waits for fadeAlpha to reach -1, which the
                                // jump-camera fade at the end of stepFrame sets once it has fully
                                // faded out.
                                if (GameScreen.fadeAlpha != -1) break;
                                this.finishStage = 6;
                                break;
                            }
                            case 6: {
                                // Once the car is stopped, the sequence ends and comboCount moves
                                // to 2, so later frames take the outro branch below. Car models
                                // 15, 4 and 5 also reset the chase first.
                                if (this.speed > 0) break;
                                this.finishStage = 0;
                                GameScreen.comboCount = 2;
                                if (this.carModel == 15 || this.carModel == 4 || this.carModel == 5) {
                                    this.resetChase();
                                }
                                GameScreen.beginOutro();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                } else if (GameScreen.comboCount > 0) {
                    // While the outro plays, the car is held still every frame and the outro is
                    // advanced by dt.
                    this.speed = 0;
                    this.targetSpeed = 0;
                    this.accumulator = 0;
                    GameScreen.updateOutro(dt);
                }
            }
        }
        if (cooldown > 0) {
            cooldown -= dt;
        } else {
            cooldown = -1;
        }
        // Side flags for this frame. The finish sequence or the live-driving lane checks fill
        // them, and the edge bump handling near the end of stepFrame reads them.
        boolean hitLeft = false;
        boolean blockLeft = false;
        boolean blockRight = false;
        // Cleared every frame. The target-speed step later reads it to apply the altGapSize
        // offset.
        this.airborne = false;
        if (this.gameMode != 1) {
            GameScreen.camera.follow(GameScreen.player);
            // Recorded before updateAnimation changes shapeIndex, so the coin reset later compares
            // against the previous frame's shape.
            this.lastShapeIndex = this.shapeIndex;
            this.updateAnimation(dt);
            if (this.speed <= 0) {
                GameScreen.showHint(3);
            }
            // Same completion check as the gameMode 1 path. In layout mode 22, finishing with time
            // still left ends the race as not final.
            if (this.updateRaceState() && !GameScreen.confirmShown) {
                GameScreen.introDuration = GameScreen.coinCount2;
                GameScreen.confirmShown = true;
                if (GameScreen.layoutMode == 22 && GameScreen.timeLeft > 0L) {
                    GameScreen.isFinalStage = false;
                } else {
                    GameScreen.isFinalStage = true;
                    GameScreen.netReady = true;
                }
                GameScreen.changeState(54);
            } else if (!GameScreen.confirmShown && !GameScreen.gameOver) {
                // A timed level (flag value set and not 65535) counts bestTime down; otherwise
                // bestTime counts up as elapsed time. Both cases are clamped at zero just after.
                if (GameScreen.flagValues[GameScreen.activeUnitIndex] != 0 && GameScreen.flagValues[GameScreen.activeUnitIndex] != 65535) {
                    if (GameScreen.bestTime > 0L) {
                        GameScreen.bestTime -= (long) GameCanvas.frameDeltaMs;
                    }
                } else {
                    GameScreen.bestTime += (long) GameCanvas.frameDeltaMs;
                }
                if (GameScreen.bestTime < 0L) {
                    GameScreen.bestTime = 0L;
                }
                // Elapsed time and stat 5 grow every frame the race is live, whatever the mode.
                GameScreen.elapsedMs2 += GameCanvas.frameDeltaMs;
                GameScreen.adjustStat(5, GameCanvas.frameDeltaMs);
                // Per-mode end rules. Modes 7 and 16 measure the gap to the last AI car; the
                // others test hits, elapsed time, progress or speed. Each rule sets confirmShown,
                // picks isFinalStage and writes a result code into coinCount2.
                if (GameScreen.layoutMode != 7 && GameScreen.layoutMode != 16) {
                    if (GameScreen.layoutMode == 9) {
                        if (GameScreen.player.hits <= 0) {
                            GameScreen.isFinalStage = true;
                            GameScreen.confirmShown = true;
                            // introDuration copies the old coinCount2 before it is overwritten
                            // with 4, so these two lines must stay in this order.
                            GameScreen.introDuration = GameScreen.coinCount2;
                            GameScreen.coinCount2 = 4;
                        }
                    } else if (GameScreen.layoutMode == 18) {
                        if (GameScreen.player.hits <= 0) {
                            GameScreen.isFinalStage = true;
                            GameScreen.confirmShown = true;
                            GameScreen.introDuration = GameScreen.coinCount2;
                            GameScreen.coinCount2 = 4;
                        }
                        // Both checks can pass in the same frame. The second one wins, so if both
                        // reach zero the result is not final, with coinCount2 set to 1.
                        if (GameScreen.actors[0].hits <= 0) {
                            GameScreen.isFinalStage = false;
                            GameScreen.confirmShown = true;
                            GameScreen.introDuration = GameScreen.coinCount2;
                            GameScreen.coinCount2 = 1;
                        }
                    } else if (GameScreen.layoutMode == 17) {
                        // The flag value is a limit in seconds, so it is scaled by 1000 to compare
                        // with elapsed milliseconds. Reaching 100 percent progress also ends the
                        // race.
                        if (GameScreen.elapsedMs2 > GameScreen.flagValues[GameScreen.activeUnitIndex] * 1000) {
                            GameScreen.isFinalStage = true;
                            GameScreen.confirmShown = true;
                            GameScreen.coinCount2 = 4;
                            GameScreen.introDuration = 4;
                            GameScreen.netReady = true;
                        }
                        if (GameScreen.progressPercent == 100) {
                            GameScreen.isFinalStage = true;
                            GameScreen.confirmShown = true;
                            GameScreen.coinCount2 = 4;
                            GameScreen.introDuration = 4;
                        }
                    } else if (GameScreen.layoutMode == 21) {
                        // Mode 21 banks time only while the car is at or above the minimum km/h
                        // with no penalty. The race ends, not final, once the banked milliseconds
                        // reach the level time times 1000.
                        short minKmh = GameScreen.colorTable2[2][GameScreen.activeUnitIndex];
                        int kmh = GameCanvas.abs(GameScreen.speedToKmh(this.speed));
                        if (GameScreen.nextTickTime >= GameScreen.levelTimes[GameScreen.activeUnitIndex] * 1000) {
                            GameScreen.isFinalStage = false;
                            GameScreen.confirmShown = true;
                        } else if (this.penaltyState == 0 && kmh >= minKmh) {
                            GameScreen.nextTickTime += (long) GameCanvas.frameDeltaMs;
                        }
                    } else if (!GameScreen.confirmShown && GameScreen.layoutMode == 22) {
                        if (GameScreen.timeLeft <= 0L) {
                            GameScreen.isFinalStage = true;
                            GameScreen.confirmShown = true;
                            GameScreen.coinCount2 = 4;
                            GameScreen.introDuration = 4;
                        }
                        // Mode 22 drains timeLeft while the speed is below this mode's threshold.
                        // The end check runs first, so the race ends on the frame after timeLeft
                        // reaches zero.
                        if (GameCanvas.abs(GameScreen.speedToKmh(this.speed)) < GameScreen.pageOriginX[GameScreen.activeUnitIndex]) {
                            GameScreen.timeLeft -= (long) GameCanvas.frameDeltaMs;
                        }
                    }
                } else {
                    // The old distance is saved before recomputing so a jump can be detected.
                    // order() works in units of 2048 per row, so *10>>11 gives tenths of a row: a
                    // difference of 20480 becomes 100.
                    GameScreen.linkFlags = GameScreen.distance;
                    GameScreen.distance = GameCanvas.abs(GameScreen.player.order(GameScreen.actors[GameScreen.aiCount - 1]) * 10 >> 11);
                    if (GameScreen.layoutMode == 7) {
                        // Mode 7 counts time while the gap is over 70 and resets it otherwise. The
                        // race ends once the gap drops below 1 or the time reaches mediumWaitSec.
                        if (GameScreen.distance > 70) {
                            GameScreen.startTime += (long) GameCanvas.frameDeltaMs;
                        } else if (GameScreen.distance <= 70) {
                            GameScreen.startTime = 0L;
                        }
                        if (GameScreen.distance < 1) {
                            GameScreen.isFinalStage = true;
                            GameScreen.confirmShown = true;
                            GameScreen.introDuration = GameScreen.coinCount2;
                            GameScreen.coinCount2 = 4;
                        }
                        if (GameScreen.startTime >= TimingConstants.mediumWaitSec) {
                            GameScreen.isFinalStage = true;
                            GameScreen.confirmShown = true;
                            GameScreen.introDuration = GameScreen.coinCount2;
                            GameScreen.coinCount2 = 4;
                        }
                    } else if (GameScreen.layoutMode == 16) {
                        // Mode 16 counts time while the gap is 90 or more and ends the race at
                        // longWaitSec.
                        if (GameScreen.distance >= 90) {
                            GameScreen.startTime += (long) GameCanvas.frameDeltaMs;
                        } else {
                            GameScreen.startTime = 0L;
                        }
                        if (GameScreen.startTime >= TimingConstants.longWaitSec) {
                            GameScreen.isFinalStage = true;
                            GameScreen.confirmShown = true;
                            GameScreen.introDuration = GameScreen.coinCount2;
                            GameScreen.coinCount2 = 4;
                        }
                    }
                    // A change of 2 or more in one frame is only logged; nothing else reacts to
                    // it.
                    if (GameCanvas.abs(GameScreen.linkFlags - GameScreen.distance) >= 2) {
                        GameCanvas.log("distance may be error");
                    }
                }
            }
            // The result is ignored here. In modes 16 and 18 checkRaceEnd simply runs every frame.
            if (GameScreen.layoutMode == 16 || GameScreen.layoutMode == 18) {
                this.checkRaceEnd();
            }
            // On reaching a checkpoint, the lap index moves on and the map and pending action are
            // flagged.
            if (this.isAtCheckpoint() && !GameScreen.confirmShown) {
                GameScreen.mapDirty = true;
                GameScreen.actionPending = true;
                this.lapIndex++;
                // When the index runs past the last entry and the level has more than one loop
                // left, the lap index restarts. Mode 11 never counts loops, and mode 8 also
                // advances a slot counter that ends the race after slotY + 1 slots.
                if (GameScreen.player.lapIndex >= GameScreen.frameDataB[GameScreen.activeUnitIndex].length) {
                    if (this.loopCount < GameScreen.levelCounts[GameScreen.activeUnitIndex] && GameScreen.levelCounts[GameScreen.activeUnitIndex] > 1) {
                        this.lapIndex = 0;
                        if (GameScreen.layoutMode != 11) {
                            this.loopCount++;
                            if (GameScreen.layoutMode == 8) {
                                GameScreen.slotX++;
                                if (GameScreen.slotX == GameScreen.slotY + 1 && !GameScreen.confirmShown) {
                                    GameScreen.slotX = 0;
                                    GameScreen.coinCount2 = GameScreen.slotY + 1;
                                    GameScreen.introDuration = GameScreen.coinCount2;
                                    GameScreen.confirmShown = true;
                                    GameScreen.isFinalStage = true;
                                }
                            }
                        }
                    }
                    // In modes 9 and 18, surviving with hits left to the end of a loop records
                    // coinCount2 = 1.
                    if ((GameScreen.layoutMode == 9 || GameScreen.layoutMode == 18) && GameScreen.player.hits > 0) {
                        GameScreen.coinCount2 = 1;
                    }
                }
                // If checkpoints remain, the next one is loaded and placed. In a timed level, the
                // time bonus is the partSourceA seconds converted to milliseconds, and the related
                // counters are reset.
                if (this.lapIndex < GameScreen.checkpoints[GameScreen.activeUnitIndex].length) {
                    GameScreen.prevState = 3000;
                    GameScreen.lastHitX = GameScreen.checkpoints[GameScreen.activeUnitIndex][GameScreen.player.lapIndex];
                    GameScreen.focusRow = GameScreen.frameDataB[GameScreen.activeUnitIndex][GameScreen.player.lapIndex];
                    GameScreen.prevY = 0;
                    GameScreen.partSizeD[GameScreen.activeUnitIndex] = GameScreen.lastHitX;
                    GameScreen.lapTotals[GameScreen.activeUnitIndex] = GameScreen.focusRow;
                    GameScreen.loadCheckpoint();
                    GameScreen.placeCheckpoint();
                    if (GameScreen.flagValues[GameScreen.activeUnitIndex] > 0) {
                        GameScreen.bestTime += (long) (GameScreen.partSourceA[GameScreen.activeUnitIndex] * 1000);
                        GameScreen.maxTime = 0;
                        GameScreen.missCount = 0;
                        GameScreen.reloadTimer = 0;
                    }
                } else {
                    // Past the last checkpoint, the race ends unless the mode is 4 or 6 or loops
                    // remain. The condition reduces to: at most one loop, or loopCount has reached
                    // levelCounts.
                    if (GameScreen.layoutMode != 4 && GameScreen.layoutMode != 6 && (GameScreen.levelCounts[GameScreen.activeUnitIndex] <= 1 || GameScreen.levelCounts[GameScreen.activeUnitIndex] > 1 && this.loopCount >= GameScreen.levelCounts[GameScreen.activeUnitIndex])) {
                        GameScreen.introDuration = GameScreen.coinCount2;
                        GameScreen.confirmShown = true;
                        GameScreen.isFinalStage = this.checkRaceEnd();
                    }
                    // Modes 4 and 5 always end at the last checkpoint, even with loops left, and
                    // take isFinalStage from checkRaceEnd.
                    if (GameScreen.layoutMode == 4 || GameScreen.layoutMode == 5) {
                        GameScreen.introDuration = GameScreen.coinCount2;
                        GameScreen.confirmShown = true;
                        GameScreen.isFinalStage = this.checkRaceEnd();
                    }
                    // In mode 16 the race also ends when the lead actor is active and in state 13.
                    if (GameScreen.layoutMode == 16 && GameScreen.actors[0] != null && GameScreen.actors[0].active && GameScreen.actors[0].state == 13) {
                        GameScreen.coinCount2 = 4;
                        GameScreen.introDuration = 4;
                        GameScreen.confirmShown = true;
                        GameScreen.isFinalStage = true;
                    }
                }
            }
            // Starts the player's finish sequence on the first frame confirmShown is set, outside
            // auto-drive. A non-final result advances the path at once and clears mapDirty.
            if (GameScreen.autoDriveMode < 0 && this.finishStage == 0 && GameScreen.confirmShown) {
                routeStepCount = 0;
                this.finishStage = 1;
                this.checkpointTime = 3;
                if (!GameScreen.isFinalStage) {
                    GameScreen.advancePath(true);
                    GameScreen.mapDirty = false;
                }
            }
            // Same staged stop as the gameMode 1 path, but with shorter waits (100 instead of 200)
            // and lower speed gates (10 and 5 km/h equivalents).
            if (this.finishStage != 0 && this.gameMode != 1) {
                boolean finishReady = false;
                // Pins the lap index at the checkpoint count and forces the lane clamp for the
                // rest of the sequence.
                this.lapIndex = GameScreen.checkpoints[GameScreen.activeUnitIndex].length;
                clampToLane = true;
                blockLeft = true;
                if (this.speed > 0) {
                    this.mode = 1;
                    this.targetSpeed = 0;
                    this.accumulator = 0;
                    // Slides the player's offset 32 units per frame toward cameraStart without
                    // overshooting. For example, +50 becomes +18 and then 0, because -14 is
                    // clamped to 0.
                    if (GameScreen.player.offsetX > GameScreen.cameraStart) {
                        GameScreen.player.offsetX -= 32;
                        if (GameScreen.player.offsetX < GameScreen.cameraStart) {
                            GameScreen.player.offsetX = GameScreen.cameraStart;
                        }
                    } else if (GameScreen.player.offsetX < GameScreen.cameraStart) {
                        GameScreen.player.offsetX += 32;
                        if (GameScreen.player.offsetX > GameScreen.cameraStart) {
                            GameScreen.player.offsetX = GameScreen.cameraStart;
                        }
                    }
                } else {
                    this.speed = 0;
                    this.targetSpeed = 0;
                    this.accumulator = 0;
                }
                switch (this.finishStage) {
                    case 1: {
                        if (routeStepCount <= GameCanvas.toFixed(100) / 1000) break;
                        routeStepCount = 0;
                        this.finishStage = 2;
                        break;
                    }
                    case 2: {
                        if (routeStepCount <= GameCanvas.toFixed(100) / 1000) break;
                        routeStepCount = 0;
                        this.finishStage = 3;
                        break;
                    }
                    case 3: {
                        if (this.speed > GameCanvas.toFixed(10) * 10 / 36) break;
                        this.finishStage = 4;
                        break;
                    }
                    case 4: {
                        if (this.speed > GameCanvas.toFixed(5) * 10 / 36) break;
                        routeStepCount = 0;
                        this.finishStage = 5;
                        break;
                    }
                    case 5: {
                        if (this.speed > 0) break;
                        routeStepCount = 0;
                        if (GameScreen.fadeAlpha != -1) break;
                        this.finishStage = 6;
                        finishReady = true;
                        break;
                    }
                    case 6: {
                        // Stage 6 keeps reporting ready only while the car is stopped and the
                        // popup is closed, so the exit below waits for both.
                        if (this.speed > 0 || !GameScreen.isPopupClosed()) break;
                        finishReady = true;
                        break;
                    }
                    default:
                        break;
                }
                routeStepCount += dt;
                // After the stop has been ready for more than toFixed(500)/1000 of routeStepCount,
                // the sequence leaves: state 54 for a final result, otherwise a choice or state 69
                // depending on the level state.
                if (this.speed <= 0 && finishReady && routeStepCount > GameCanvas.toFixed(500) / 1000) {
                    this.accumulator = 0;
                    routeStepCount = 0;
                    this.targetSpeed = 0;
                    this.isCrashed = false;
                    if (GameScreen.isFinalStage) {
                        GameScreen.changeState(54);
                    } else if (GameScreen.levelState[GameScreen.activeUnitIndex] == 1) {
                        GameScreen.showChoice(89, 69);
                    } else {
                        GameScreen.changeState(69);
                    }
                }
                // Set last, so during finishing both sides are clamped and the edge bump check
                // runs.
                blockRight = true;
            }
        }
        // Captured before update moves the car, so the target-speed choice uses the ground state
        // at the start of the frame.
        boolean onGround = this.airTime == 0;
        // Keys 5 and 11, and keys 1 and 8, are paired alternates. Only a key state of exactly 1
        // counts as boost held.
        byte boostKeyA = GameCanvas.keyStates[5];
        byte boostKeyB = GameCanvas.keyStates[1];
        if (boostKeyA == 0) {
            boostKeyA = GameCanvas.keyStates[11];
        }
        if (boostKeyB == 0) {
            boostKeyB = GameCanvas.keyStates[8];
        }
        boolean boostHeld = boostKeyB == 1 || boostKeyA == 1;
        // With input disabled, held keys are released. Keys 5 and 11 stay alone while the outro
        // (comboCount > 0) runs. Boost is forced off either way.
        if (GameScreen.gameOver || this.gameMode == 1) {
            if (GameScreen.comboCount <= 0) {
                if (GameCanvas.isKeyDown(5)) {
                    GameCanvas.releaseKey(5);
                }
                if (GameCanvas.isKeyDown(11)) {
                    GameCanvas.releaseKey(11);
                }
            }
            if (GameCanvas.isKeyDown(3)) {
                GameCanvas.releaseKey(3);
            }
            if (GameCanvas.isKeyDown(10)) {
                GameCanvas.releaseKey(10);
            }
            if (GameCanvas.isKeyDown(4)) {
                GameCanvas.releaseKey(4);
            }
            if (GameCanvas.isKeyDown(12)) {
                GameCanvas.releaseKey(12);
            }
            if (GameCanvas.isKeyDown(1)) {
                GameCanvas.releaseKey(1);
            }
            if (GameCanvas.isKeyDown(8)) {
                GameCanvas.releaseKey(8);
            }
            if (GameCanvas.isKeyDown(2)) {
                GameCanvas.releaseKey(2);
            }
            if (GameCanvas.isKeyDown(14)) {
                GameCanvas.releaseKey(14);
            }
            boostHeld = false;
        }
        boolean hitRight = false;
        // Live driving input runs only before the finish, without an active bonus, and outside a
        // finish stage.
        if (!this.finished && !GameScreen.hasBonus && this.finishStage == 0) {
            // isCrashed is reused as "steering input applied this frame". It starts false here and
            // gates the self-centring decay further down.
            this.isCrashed = false;
            if (this.hitFlag) {
                this.clearTapFlags();
            }
            // A press of key 6 during an in-progress drift locks actions and the camera, unless
            // the game is in auto-drive, the car is airborne, or an outro phase is running. In
            // mode 11 it also marks the tutorial action done.
            if (GameCanvas.wasKeyPressed(6) && GameScreen.autoDriveMode < 0 && this.airTime == 0 && !GameScreen.confirmRequested && !GameScreen.backPressed2 && GameScreen.endPending && 1 != GameScreen.comboCount && 2 != GameScreen.comboCount) {
                if (!GameScreen.tutorialActionDone && GameScreen.layoutMode == 11) {
                    GameScreen.tutorialActionDone = true;
                }
                GameScreen.actionLocked = true;
                GameScreen.cameraLocked = true;
            }
            // Left steering means left while moving forward or right while reversing. Auto-drive
            // modes 2 and 3 can request it through autoSteerDir.
            if (((this.isLeftPressed() || GameCanvas.isKeyDown(7)) && this.speed >= 0 || (this.isRightPressed() || GameCanvas.isKeyDown(9)) && this.speed < 0) && this.airTime == 0 && GameScreen.autoDriveMode < 0 && !GameScreen.actionLocked
                    || GameScreen.autoSteerDir == -1 && (GameScreen.autoDriveMode == 2 || GameScreen.autoDriveMode == 3)) {
                // Pressing against a small opposite turn (index between -20 and 0 in phase 1) only
                // zeroes the accumulator, so a counter-steer first cancels the last input.
                if (this.checkpointTime == 1 && this.checkpointDelta == -1 && this.checkpointIndex > -20 && this.checkpointIndex < 0) {
                    this.lastPosB = 0;
                } else {
                    if (this.checkpointDelta != 1) {
                        this.lastPosB = 0;
                    }
                    this.checkpointDelta = 1;
                    // Adds one tickScale per frame; auto-drive modes 2 and 3 add two, so they
                    // steer twice as fast.
                    this.lastPosB += GameScreen.tickScale;
                    if (GameScreen.autoDriveMode == 2 || GameScreen.autoDriveMode == 3) {
                        this.lastPosB += GameScreen.tickScale;
                    }
                    this.isCrashed = true;
                }
            }
            if (((this.isRightPressed() || GameCanvas.isKeyDown(9)) && this.speed >= 0 || (this.isLeftPressed() || GameCanvas.isKeyDown(7)) && this.speed < 0) && this.airTime == 0 && GameScreen.autoDriveMode < 0 && !GameScreen.actionLocked
                    || GameScreen.autoSteerDir == 1 && (GameScreen.autoDriveMode == 2 || GameScreen.autoDriveMode == 3)) {
                if (this.checkpointTime == 1 && this.checkpointDelta == 1 && this.checkpointIndex < 20 && this.checkpointIndex > 0) {
                    this.lastPosB = 0;
                } else {
                    if (this.checkpointDelta != -1) {
                        this.lastPosB = 0;
                    }
                    this.checkpointDelta = -1;
                    this.lastPosB += GameScreen.tickScale;
                    if (GameScreen.autoDriveMode == 2 || GameScreen.autoDriveMode == 3) {
                        this.lastPosB += GameScreen.tickScale;
                    }
                    this.isCrashed = true;
                }
            }
            // With no steering input and a drift flagged while off the row range, the drift keeps
            // feeding the turn at double rate. The direction depends on drift side and travel
            // direction.
            if (!this.isCrashed && this.airTime == 0 && (this.position < 0 || this.position >= GameScreen.rowCounts[this.axisIndex]) && (GameScreen.confirmRequested || GameScreen.backPressed2)) {
                if (GameScreen.confirmRequested && this.speed >= 0 || GameScreen.backPressed2 && this.speed < 0) {
                    if (this.checkpointDelta != 1) {
                        this.lastPosB = 0;
                    }
                    this.checkpointDelta = 1;
                } else if (GameScreen.backPressed2 && this.speed >= 0 || GameScreen.confirmRequested && this.speed < 0) {
                    if (this.checkpointDelta != -1) {
                        this.lastPosB = 0;
                    }
                    this.checkpointDelta = -1;
                }
                this.lastPosB += GameScreen.tickScale << 1;
                this.isCrashed = true;
            }
            // Turn the accumulated steering input into a turn rate and grip for this tick.
            int steerInput = GameCanvas.fromFixed(this.lastPosB);
            int steerRate;
            short grip;
            if (steerInput == 0) {
                this.checkpointTime = 0;
                steerRate = 0;
                grip = 0;
            } else if (steerInput >= this.frameData[24]) {
                steerRate = this.frameData[16] / 10;
                grip = this.frameData[21];
                this.checkpointTime = 3;
            } else {
                int baseRate = this.frameData[15] / 60;
                grip = this.frameData[20];
                steerRate = this.position >= -8 && this.position < GameScreen.rowCounts[this.axisIndex] + 8 ? baseRate * 5 / 7 : baseRate;
                this.checkpointTime = 2;
            }
            // Positive auto-drive modes steer five times as fast (x + 4x): a rate of 7 becomes 35.
            int turnRate = GameScreen.autoDriveMode > 0 ? steerRate + (steerRate << 2) : steerRate;
            // Grip takes effect in proportion to speed. For example, with grip 60 at half of top
            // speed: fromFixed(toFixed(100)/top*speed) = 50, and 100 -
            // fromFixed(toFixed(40)/100*50) = 100 - 20 = 80. The result is 100 at standstill and
            // equals the grip value at top speed.
            this.dragCoef = 100 - GameCanvas.fromFixed(GameCanvas.toFixed(100 - grip) / 100 * GameCanvas.fromFixed(GameCanvas.toFixed(100) / GameCanvas.abs(this.speedSteps[this.speedSteps.length - 1]) * GameCanvas.abs(this.speed)));
            this.checkpointIndex += GameCanvas.fromFixed(turnRate * GameScreen.tickScale / 100 * this.dragCoef) * this.checkpointDelta;
            short maxTurn = this.frameData[18];
            // The turn limit is 1.5 times frameData[18]; for example, 40 allows plus or minus 60.
            int turnLimit = maxTurn + (maxTurn >> 1);
            if (this.checkpointIndex > turnLimit) {
                this.checkpointIndex = turnLimit;
            } else if (this.checkpointIndex < -turnLimit) {
                this.checkpointIndex = -turnLimit;
            }
            // offsetX and distance move by the same lateral step, scaled by the turn amount, the
            // tick and dragCoef.
            this.offsetX += GameCanvas.fromFixed(this.checkpointIndex * GameScreen.tickScale / 100 * this.dragCoef);
            this.distance += GameCanvas.fromFixed(this.checkpointIndex * GameScreen.tickScale / 100 * this.dragCoef);
            // Directions run 0 to 3, so +3 and +1 modulo 4 give the sides to the left and right of
            // travel.
            int leftSide = (this.direction + 3) % 4;
            int rightSide = (this.direction + 1) % 4;
            // The car is clamped to its lane on track rows and a few rows beyond, when the side it
            // drifts toward has no edge (255), or when isReady is set, all outside auto-drive.
            // Reversing always clamps.
            clampToLane = (this.position < GameScreen.rowCounts[this.axisIndex] + 9 || this.gapAhead >= 0 && GameScreen.edgeTable[GameScreen.currentTrack][leftSide] == 255 || this.gapAhead < 0 && GameScreen.edgeTable[GameScreen.currentTrack][rightSide] == 255 || GameScreen.isReady)
                    && GameScreen.autoDriveMode < 0 || this.speed < 0;
            if (clampToLane) {
                blockLeft = true;
                hitRight = false;
                hitLeft = false;
                blockRight = true;
            } else if (GameScreen.autoDriveMode < 0) {
                if (GameScreen.isSideBlocked(GameScreen.currentTrack, leftSide)) {
                    blockLeft = true;
                }
                if (GameScreen.isSideBlocked(GameScreen.currentTrack, rightSide)) {
                    blockRight = true;
                }
                if (GameScreen.isSideBarrier(GameScreen.currentTrack, leftSide)) {
                    hitLeft = true;
                }
                if (GameScreen.isSideBarrier(GameScreen.currentTrack, rightSide)) {
                    hitRight = true;
                } else {
                    hitRight = false;
                }
            } else {
                hitRight = false;
            }
            // Lane half-width: 95 on the row range plus or minus 7 and 170 beyond it, narrowed to
            // 70 and 110 in boost modes 3 and above.
            if (clampToLane || blockRight || blockLeft) {
                int laneLimit;
                if (this.position >= -7 && this.position < GameScreen.rowCounts[this.axisIndex] + 7) {
                    if (this.mode >= 3) {
                        laneLimit = 70;
                    } else {
                        laneLimit = 95;
                    }
                } else if (this.mode >= 3) {
                    laneLimit = 110;
                } else {
                    laneLimit = 170;
                }
                // blockLeft limits the positive side and blockRight the negative side. offsetX,
                // distance and moveDist are each clamped against cameraStart.
                if (this.offsetX - GameScreen.cameraStart > laneLimit && blockLeft) {
                    this.offsetX = GameScreen.cameraStart + laneLimit;
                } else if (this.offsetX - GameScreen.cameraStart < -laneLimit && blockRight) {
                    this.offsetX = -laneLimit + GameScreen.cameraStart;
                }
                if (this.distance - GameScreen.cameraStart > laneLimit && blockLeft) {
                    this.distance = GameScreen.cameraStart + laneLimit;
                } else if (this.distance - GameScreen.cameraStart < -laneLimit && blockRight) {
                    this.distance = -laneLimit + GameScreen.cameraStart;
                }
                if (this.moveDist - GameScreen.cameraStart > laneLimit && blockLeft) {
                    this.moveDist = laneLimit + GameScreen.cameraStart;
                } else if (this.moveDist - GameScreen.cameraStart < -laneLimit && blockRight) {
                    this.moveDist = -laneLimit + GameScreen.cameraStart;
                }
            }
            // Without steering input the turn decays toward zero by frameData[17] per tick,
            // snapping to zero inside plus or minus decay. For example, with decay 5 an index of
            // 12 goes to 7, then 2, then 0.
            if (!this.isCrashed) {
                int decay = GameCanvas.fromFixed(this.frameData[17] * GameScreen.tickScale);
                if (this.checkpointIndex >= decay) {
                    this.checkpointDelta = 1;
                    this.checkpointIndex -= decay;
                }
                if (this.checkpointIndex <= -decay) {
                    this.checkpointDelta = -1;
                    this.checkpointIndex += decay;
                }
                if (this.checkpointIndex < decay && this.checkpointIndex > -decay) {
                    this.checkpointIndex = 0;
                    this.checkpointDelta = 0;
                    this.checkpointTime = 0;
                }
            }
            // moveDist trails offsetX by at most the catch-up step per frame. Every frame it still
            // lags, frameData[25] is taken off speed, so large lateral moves slow the car.
            if (GameScreen.autoDriveMode < 0) {
                int lag = this.moveDist - this.offsetX;
                int catchUp = GameCanvas.fromFixed(this.frameData[26] * GameScreen.tickScale / 100 * this.dragCoef);
                if (catchUp > 0 && lag >= catchUp) {
                    this.moveDist -= catchUp;
                    this.speed -= GameCanvas.fromFixed(this.frameData[25] * GameScreen.tickScale);
                }
                if (catchUp > 0 && lag <= -catchUp) {
                    this.moveDist += catchUp;
                    this.speed -= GameCanvas.fromFixed(this.frameData[25] * GameScreen.tickScale);
                }
                if (catchUp <= 0 || lag > -catchUp && lag < catchUp) {
                    this.moveDist = this.offsetX;
                }
            }
            // A held direction starts a drift after 12 frames on track rows, or after 3 frames off
            // them.
            int holdThreshold = 3;
            if (this.position >= 0 && this.position < GameScreen.rowCounts[this.axisIndex]) {
                holdThreshold = 12;
            }
            if (this.hitFlag && (GameScreen.confirmRequested || GameScreen.backPressed2)) {
                this.clearTapFlags();
            } else if (GameScreen.autoDriveMode < 0 && !GameScreen.actionLocked) {
                // If nothing is on the left (no wall or gap), an active left drift is cancelled
                // and the offsets and accumulator snap back. Otherwise key 7 or a long enough hold
                // starts one, recording the start time and playing sound 18.
                if (!this.wallOnLeft() && !this.hasLeftGap() || GameScreen.confirmRequested) {
                    if (!this.wallOnLeft() && !this.hasLeftGap() && GameScreen.confirmRequested) {
                        this.clearTapFlags();
                        this.offsetX = GameScreen.cameraStart;
                        this.moveDist = GameScreen.cameraStart;
                        this.lastPosB = 0;
                    }
                } else if (GameCanvas.isKeyDown(7) || leftHoldTicks > holdThreshold) {
                    this.checkpointTime = 3;
                    GameScreen.confirmRequested = true;
                    GameScreen.elapsedTicks = GameCanvas.currentTimeMs;
                    SoundManager.play(18, 1, 1);
                }
                if (!this.wallOnRight() && !this.hasRightGap() || GameScreen.backPressed2) {
                    if (!this.wallOnRight() && !this.hasRightGap() && GameScreen.backPressed2) {
                        this.clearTapFlags();
                        this.offsetX = GameScreen.cameraStart;
                        this.moveDist = GameScreen.cameraStart;
                        this.lastPosB = 0;
                    }
                } else if (GameCanvas.isKeyDown(9) || rightHoldTicks > holdThreshold) {
                    this.checkpointTime = 3;
                    GameScreen.backPressed2 = true;
                    GameScreen.elapsedTicks = GameCanvas.currentTimeMs;
                    SoundManager.play(18, 1, 1);
                }
            }
            // The lean eases one step per frame toward -4 for a left drift or +4 for a right one,
            // starting from the current shape the first time.
            if (GameScreen.confirmRequested || GameScreen.backPressed2) {
                if (driftLean == -999) {
                    driftLean = this.shapeIndex;
                }
                int leanGoal = (GameScreen.confirmRequested ? -1 : 1) * 4;
                if (driftLean < leanGoal) {
                    driftLean++;
                }
                if (driftLean > leanGoal) {
                    driftLean--;
                }
                // With no gap on either side, the offset is set outright to cameraStart plus the
                // turn step plus a 32-unit shift away from the drift side. This overrides the
                // integration above.
                if (!this.hasLeftGap() && !this.hasRightGap()) {
                    int driftShift = (GameScreen.confirmRequested ? 1 : -1) * 32;
                    this.offsetX = GameScreen.cameraStart + GameCanvas.fromFixed(this.checkpointIndex * GameScreen.tickScale / 100 * this.dragCoef) + driftShift;
                    this.moveDist = driftShift + (GameScreen.cameraStart + GameCanvas.fromFixed(this.checkpointIndex * GameScreen.tickScale / 100 * this.dragCoef));
                }
            }
            // The brake is ignored in auto-drive, while actions are locked, or when braking is
            // disabled. Boost then needs a gear, no auto-drive, nitro enabled, and a positive
            // targetSlot.
            if (!GameCanvas.isKeyDown(2) && !GameCanvas.isKeyDown(14) || GameScreen.autoDriveMode >= 0 || GameScreen.actionLocked || !GameScreen.brakeEnabled) {
                if (boostHeld && this.gear != 0 && GameScreen.autoDriveMode < 0 && GameScreen.nitroEnabled) {
                    // The boost level escalates: modes 4 and 5 get power-up 5, mode 3 gets
                    // power-up 4, and power-up 3 needs the accumulator empty. Each one bumps its
                    // own stat.
                    if (this.mode != 4 && this.mode != 5 || GameScreen.targetSlot <= 0) {
                        if (this.mode == 3 && GameScreen.targetSlot > 0) {
                            this.applyPowerUp(4);
                            GameScreen.adjustStat(2, 1);
                        } else if (this.accumulator <= 0 && GameScreen.targetSlot > 0) {
                            this.applyPowerUp(3);
                            GameScreen.adjustStat(1, 1);
                        }
                    } else {
                        this.applyPowerUp(5);
                        GameScreen.adjustStat(3, 1);
                    }
                } else if (this.accumulator <= 0) {
                    this.mode = 2;
                    if (this.airTime <= 0) {
                        this.bonusTimer = 0;
                        this.bonusActive = false;
                    }
                }
            } else {
                // Entering the brake from any driving mode starts bounceTimer. Leaving a boost
                // mode empties the boost timer and raises event bit 0x4000. The sound is skipped
                // while finishing.
                if (this.mode != 1 && this.mode != 0) {
                    bounceTimer = TuningConstants.hintPause10;
                    if (this.mode > 2) {
                        this.accumulator = 0;
                        GameScreen.eventFlags |= 0x4000;
                    }
                    if (GameScreen.player.finishStage == 0) {
                        SoundManager.play(14, 1, 1);
                    }
                    this.mode = 1;
                    this.targetSpeed = 0;
                    GameScreen.cursorX2 = TimingConstants.pauseSecA;
                }
                // The last row before the exit area is rowCounts + 9.
                int exitRow = GameScreen.rowCounts[this.axisIndex] + 10 - 1;
                boolean[] blocked = laneBlocked;
                for (int lane = 0; lane < 4; lane++) {
                    blocked[lane] = false;
                    if (GameScreen.isSideBlocked(GameScreen.currentTrack, lane)) {
                        blocked[lane] = true;
                    }
                }
                int side = 0;
                int openSides = 0;
                // A side counts as open when it has an edge (not 255) and is not blocked.
                do {
                    if (GameScreen.edgeTable[GameScreen.currentTrack][side] != 255 && !blocked[side]) {
                        openSides++;
                    }
                } while (++side < 4);
                // Braking at a standstill: reverse only where there is room to turn.
                if (this.speed <= 0 && this.mode != 0) {
                    // Reverse (mode 0) is allowed inside the row band (-10, exitRow) or where at
                    // most one side is open. Otherwise the car stays stopped in brake mode.
                    if (this.position < exitRow && this.position > -10 || openSides <= 1) {
                        this.mode = 0;
                    } else {
                        this.speed = 0;
                        this.mode = 1;
                    }
                }
                // Repeats the test while already reversing, so reversing out of the band where
                // more than one side is open stops the car.
                if (this.speed <= 0 && this.mode == 0 && (this.position >= exitRow || this.position <= -10) && openSides > 1) {
                    this.speed = 0;
                    this.mode = 1;
                }
            }
        } else {
            // During a bonus the car is held still and both barrier hits are cleared.
            if (GameScreen.hasBonus) {
                this.speed = 0;
            }
            hitLeft = false;
            hitRight = false;
        }
        // The accumulator is the remaining boost time. When it runs out, the car drops back to
        // normal driving (mode 2).
        if (this.accumulator > 0) {
            this.accumulator -= dt;
            if (this.accumulator <= 0) {
                this.accumulator = 0;
                this.mode = 2;
                GameScreen.cursorX2 = TimingConstants.pauseSecA;
            }
        }
        // bonusTimer drains only while the current bank is shaking, and is clamped at zero.
        if (GameScreen.isShaking(GameScreen.bankIndex) && this.bonusTimer > 0) {
            this.bonusTimer -= GameScreen.frameDelta;
            if (this.bonusTimer < 0) {
                this.bonusTimer = 0;
            }
        }
        this.emitSmoke(dt);
        // Shift up or down when the speed crosses a threshold near each gear's top speed.
        while (this.gear < this.speedSteps.length - 1 && this.speed > this.speedSteps[this.gear] - (this.gear == 0 ? GameCanvas.toFixed(1)
                : (this.speedSteps[this.gear] - (this.gear == 1 ? this.speedSteps[this.gear - 1] : this.speedSteps[this.gear - 1] - (this.speedSteps[this.gear - 1] - this.speedSteps[this.gear - 2]) / 2)) * 10 / 100)) {
            this.gear++;
        }
        // Downshift uses 43% of the lower gear's band, leaving a gap below the upshift point. With
        // {100, 200, 300}, gear 2 drops when speed is below 200 - 43 = 157. It never goes below
        // gear 1 and zeroes lastStep.
        while (this.gear > 1 && this.speed < this.speedSteps[this.gear - 1] - (this.gear - 1 == 0 ? GameCanvas.toFixed(1)
                : (this.speedSteps[this.gear - 1] - (this.gear - 1 == 1 ? this.speedSteps[this.gear - 1 - 1] : this.speedSteps[this.gear - 1 - 1] - (this.speedSteps[this.gear - 1 - 1] - this.speedSteps[this.gear - 1 - 2]) / 2))
                * 43 / 100)) {
            this.gear--;
            lastStep = 0;
        }
        // In the air the target holds the current speed. Braking targets zero, and mode 0 or below
        // targets accelRate.
        if (!onGround) {
            this.targetSpeed = this.speed;
        } else if (this.mode >= 2) {
            this.targetSpeed = this.speedSteps[this.gear];
            // On a row whose slopeTable value is positive, the gear target is capped at
            // speedSteps[4].
            if (this.position >= 0 && this.position < GameScreen.rowCounts[this.axisIndex] && GameScreen.slopeTable[GameScreen.rowOffsets[this.axisIndex] + this.position] > 0 && this.targetSpeed > this.speedSteps[4]) {
                this.targetSpeed = this.speedSteps[4];
            }
            if (this.airborne || this.position >= 0 && this.position < GameScreen.rowCounts[this.axisIndex] && GameScreen.slopeTable[GameScreen.rowOffsets[this.axisIndex] + this.position] < 0) {
                // The offsets replace top speed with a mode-specific speed. For example, in top
                // gear, top + altGapSize - top gives altGapSize. Downhill rows and the airborne
                // flag use altGapSize, mode 3 gapSize, mode 4 altGapSize, and mode 5 boostOffset.
                this.targetSpeed = this.targetSpeed + this.altGapSize - this.speedSteps[this.speedSteps.length - 1];
            }
            if (this.mode == 3) {
                this.targetSpeed = this.targetSpeed + this.gapSize - this.speedSteps[this.speedSteps.length - 1];
            }
            if (this.mode == 4) {
                this.targetSpeed = this.targetSpeed + this.altGapSize - this.speedSteps[this.speedSteps.length - 1];
            }
            if (this.mode == 5) {
                this.targetSpeed = this.targetSpeed + this.boostOffset - this.speedSteps[this.speedSteps.length - 1];
            }
        } else if (this.mode == 1) {
            this.targetSpeed = 0;
        } else {
            this.targetSpeed = this.accelRate;
        }
        // Drifting into an open side within the last rows before the exit, above the 90 km/h
        // equivalent, caps the target at the 110 km/h equivalent.
        if (!this.finished && !GameScreen.hasBonus && this.finishStage == 0 && this.position > GameScreen.rowCounts[this.axisIndex] + 10 - 4 && this.position < GameScreen.rowCounts[this.axisIndex] + 10 && ((this.isLeftPressed() && this.speed >= 0
                || this.isRightPressed() && this.speed < 0) && GameScreen.leftNeighbor(GameScreen.player.segmentIndex, GameScreen.player.direction) != 255
                || (this.isRightPressed() && this.speed >= 0 || this.isLeftPressed() && this.speed < 0) && GameScreen.rightNeighbor(GameScreen.player.segmentIndex, GameScreen.player.direction) != 255) && this.mode != 0 && this.mode != 1
                && (GameScreen.confirmRequested || GameScreen.backPressed2) && this.speed > GameCanvas.toFixed(90) * 10 / 36) {
            this.targetSpeed = GameCanvas.toFixed(110) * 10 / 36;
        }
        if (this.mode > 1 && this.speed == 0) {
            bounceTimer = TuningConstants.hintPause10;
        }
        if (bounceTimer > 0) {
            bounceTimer -= dt;
            if (this.mode < 2 && this.speed < GameCanvas.toFixed(50) * 10 / 36) {
                bounceTimer = 0;
            }
        }
        // update runs only after the target speed and steering are settled. The spin, sound and
        // landing logic below read the speed and airTime it leaves.
        this.update(dt);
        int spinStep = 3;
        // The spin limits scale with speed. For example, a band of 2 gives a floor of 4, 8 and 10
        // for the intermediate values, and a maximum of 14.
        int speedBand = this.speed / TimingConstants.speedKmhB;
        lapBonus = speedBand + 2;
        cornerIndex = speedBand + 6;
        steerHigh = speedBand + 8;
        maxSpinSpeed = speedBand + 12;
        if (GameScreen.autoDriveMode < 0 && !GameScreen.actionLocked) {
            // Pressing against the current spin uses step 4 instead of 3, so counter-spin reverses
            // faster.
            if (spinSpeed > 0) {
                if (this.isRightPressed()) {
                    spinStep = 4;
                }
            } else if (spinSpeed < 0 && this.isLeftPressed()) {
                spinStep = 4;
            }
            if (this.isLeftPressed()) {
                rightHoldTicks = 0;
                leftHoldTicks++;
                if (!isFrozen) {
                    spinSpeed += spinStep;
                    if (spinSpeed > maxSpinSpeed) {
                        spinSpeed = maxSpinSpeed;
                        // Saturating on a row whose curveTable value is below 3 freezes growth,
                        // after which holding left eases the spin down to lapBonus. The index is
                        // bounds-checked, because the position can run past the table.
                        if (GameScreen.rowOffsets[this.axisIndex] + this.position >= 0 && GameScreen.rowOffsets[this.axisIndex] + this.position < GameScreen.curveTable.length && GameScreen.curveTable[GameScreen.rowOffsets[this.axisIndex] + this.position] < 3) {
                            isFrozen = true;
                        }
                    }
                } else {
                    spinSpeed -= spinStep;
                    if (spinSpeed < lapBonus) {
                        spinSpeed = lapBonus;
                    }
                }
            } else if (this.isRightPressed()) {
                leftHoldTicks = 0;
                rightHoldTicks++;
                if (!isFrozen) {
                    spinSpeed -= spinStep;
                    if (spinSpeed < -maxSpinSpeed) {
                        spinSpeed = -maxSpinSpeed;
                        if (GameScreen.rowOffsets[this.axisIndex] + this.position >= 0 && GameScreen.rowOffsets[this.axisIndex] + this.position < GameScreen.curveTable.length && GameScreen.curveTable[GameScreen.rowOffsets[this.axisIndex] + this.position] > -3) {
                            isFrozen = true;
                        }
                    }
                } else {
                    spinSpeed += spinStep;
                    if (spinSpeed > -lapBonus) {
                        spinSpeed = -lapBonus;
                    }
                }
            } else {
                // With no direction held, the freeze lifts, the spin decays by 3 per frame toward
                // zero, and both hold counters reset.
                isFrozen = false;
                if (spinSpeed > 0) {
                    spinSpeed -= 3;
                } else if (spinSpeed < 0) {
                    spinSpeed = 3 + spinSpeed;
                }
                leftHoldTicks = 0;
                rightHoldTicks = 0;
            }
        }
        // Recomputed after update, because the car may have landed or left the ground this frame.
        boolean grounded = this.airTime == 0;
        if (this.speed > 0 && grounded) {
            // Queues the boost command matching boostKind and boostLevel while the car is moving
            // on the ground.
            if (this.boostKind == 2) {
                this.queueCommand(9, TuningConstants.hintDelay2, false, 10);
            } else if (this.boostKind == 1) {
                this.queueCommand(this.boostLevel == 1 ? 7 : 8, TuningConstants.hintDelay2, false, 10);
            }
            // levelLoaded is true only at exactly top speed. frameStart records the time of the
            // frame on which top speed was first reached.
            boolean wasTopSpeed = GameScreen.levelLoaded;
            if (this.speed == this.speedSteps[this.speedSteps.length - 1]) {
                GameScreen.levelLoaded = true;
            } else {
                GameScreen.levelLoaded = false;
            }
            if (!wasTopSpeed && GameScreen.levelLoaded) {
                GameScreen.frameStart = GameCanvas.currentTimeMs;
            }
        }
        if (this.justLanded) {
            // Vibration strength comes from cornerExit scaled by /300, capped at maxVibrateLevel,
            // then times 6.
            int impact = GameCanvas.toFixed(this.cornerExit) / 300;
            GameScreen.startVibration(500, 1, 1, GameCanvas.fromFixed((impact > GameCanvas.maxVibrateLevel ? GameCanvas.maxVibrateLevel : impact) * 6));
            SoundManager.play(24, 1, 1);
            this.queueCommand(6, TuningConstants.hintDelay3, false, 8);
        }
        if (this.speed > 0) {
            this.GameStepsTick(dt);
        }
        // The coins reset whenever the car is airborne, or on the ground when last frame's shape
        // was 0.
        if (grounded && this.lastShapeIndex == 0) {
            this.resetCoins();
        }
        if (grounded) {
            // The last flag is true while the car leans, or within hintPause11 of bounceTimer
            // being reset.
            this.addEffect(dt, TuningConstants.hintPause13, 1, this.shapeIndex != 0 || bounceTimer > TuningConstants.hintPause10 - TuningConstants.hintPause11);
        } else {
            this.resetCoins();
        }
        this.updateTrail(dt);
        if (GameScreen.autoDriveMode < 0) {
            if (GameScreen.jumpPending) {
                // Jump length in 2048-per-row units from the jump start, using lockedAngle when it
                // is set. If flightTime is under three times that length, the jump camera, shake
                // and hold start.
                GameScreen.scoreValue = GameScreen.lockedAngle != -1 ? GameScreen.lockedAngle - GameScreen.jumpStartPos : (GameScreen.player.position << 11) + GameScreen.player.positionFraction - GameScreen.jumpStartPos;
                if (GameScreen.flightTime < GameScreen.scoreValue * 3) {
                    GameScreen.startJumpEffect();
                    GameScreen.isHolding = true;
                    GameScreen.cameraLocked = true;
                    GameScreen.fadeAlpha = 0;
                    GameScreen.screenShake = true;
                    GameScreen.flashTimer = TimingConstants.pauseSecB;
                }
            }
            if (GameScreen.cameraLocked || GameScreen.isCheat && GameScreen.lastKey == 0) {
                GameScreen.scoreValue = GameScreen.lockedAngle != -1 ? GameScreen.lockedAngle - GameScreen.jumpStartPos : (GameScreen.player.position << 11) + GameScreen.player.positionFraction - GameScreen.jumpStartPos;
            }
            // While the camera is locked, fadeAlpha rises by 6 up to 30, and landing unlocks it.
            // Afterwards it falls by 6 to 0, then to -1 with one redraw; finish stage 5 waits for
            // that -1.
            if (GameScreen.cameraLocked) {
                GameScreen.jumpPending = false;
                if (this.justLanded) {
                    GameScreen.isHolding = false;
                    GameScreen.cameraLocked = false;
                    GameScreen.flashTimer = 0;
                    GameScreen.screenShake = false;
                } else if (GameScreen.fadeAlpha < 30) {
                    GameScreen.fadeAlpha += 6;
                }
            } else if (GameScreen.fadeAlpha > 0) {
                GameScreen.fadeAlpha -= 6;
            } else if (GameScreen.fadeAlpha == 0) {
                GameScreen.fadeAlpha--;
                GameScreen.needsRedraw = true;
            }
            if (this.justLanded && GameScreen.flightTime != 0) {
                // A forward jump adds length*10>>11 to stat 0: a 4096-unit jump adds 20. In mode 6
                // a jump ends the race; in mode 20 the race ends once comboTimer reaches the level
                // time.
                if (GameScreen.scoreValue > 0) {
                    GameScreen.adjustStat(0, GameScreen.pauseFlag2 = GameScreen.scoreValue * 10 >> 11);
                    if (GameScreen.cacheGrid) {
                        GameScreen.pauseTimeMs += (long) GameScreen.pendingScore;
                        GameScreen.cacheGrid = false;
                    }
                    if (GameScreen.layoutMode == 6) {
                        GameScreen.confirmShown = true;
                        GameScreen.isFinalStage = this.checkRaceEnd();
                        GameScreen.pauseFlag2 = 0;
                    }
                    if (GameScreen.layoutMode == 20 && GameScreen.comboTimer >= GameScreen.levelTimes[GameScreen.activeUnitIndex]) {
                        GameScreen.confirmShown = true;
                        GameScreen.isFinalStage = false;
                    }
                }
                // shotCount grows by the absolute jump length in tenths of a row, counting
                // backward jumps too.
                GameScreen.shotCount += GameCanvas.abs(GameScreen.scoreValue * 10 / 2048);
                // The cool-down after landing is longer when flightTime exceeded 5000.
                if (GameScreen.flightTime > 5000) {
                    GameScreen.lastKey = TimingConstants.pauseSecG;
                } else {
                    GameScreen.lastKey = TimingConstants.pauseSecF;
                }
                GameScreen.flightTime = 0;
            }
            // The cheat flag counts down by frameDelta and clears once the countdown goes
            // negative.
            if (GameScreen.isCheat && GameScreen.lastKey != 0) {
                if (GameScreen.lastKey < 0) {
                    GameScreen.isCheat = false;
                    GameScreen.lastKey = 0;
                } else {
                    GameScreen.lastKey -= GameScreen.frameDelta;
                }
            }
        }
        // Edge bumps are checked only when a side is blocked or in auto-drive. The first crossing
        // fires event 11 or 10; staying at the edge against a barrier fires 2 or 1. bumpX is then
        // pushed back inside by the shape's padding from frameData.
        if (clampToLane || blockLeft || blockRight || GameScreen.autoDriveMode >= 0) {
            int laneDirection = GameScreen.currentDirection();
            int laneLeft = (laneDirection + 3) % 4;
            int laneRight = (laneDirection + 1) % 4;
            if (this.bumpX >= this.rightEdge() && (blockRight || GameScreen.autoDriveMode >= 0)) {
                if (this.prevBumpX < this.rightEdge()) {
                    this.handleEvent(11, this.speed, false);
                } else if (GameScreen.autoDriveMode < 0 && hitRight) {
                    this.handleEvent(2, this.speed, false);
                }
                this.bumpX = this.rightEdge() - this.frameData[6 - this.shapeIndex];
            } else if (this.bumpX <= this.leftEdge() && (blockLeft || GameScreen.autoDriveMode >= 0)) {
                if (this.prevBumpX > this.leftEdge()) {
                    this.handleEvent(10, this.speed, false);
                } else if (GameScreen.autoDriveMode < 0 && hitLeft) {
                    this.handleEvent(1, this.speed, false);
                }
                this.bumpX = this.leftEdge() + this.frameData[this.shapeIndex + 6];
            }
        }
        // Ease the camera angle toward the car's lateral offset.
        int angleGap = this.offsetX - GameScreen.targetAngle;
        // The +1 or -1 term keeps every step non-zero, so the camera always reaches the target.
        // Once the gap is smaller than a step, it moves by tickScale*gap>>12 instead. Both angles
        // move by the same amount, so their difference is kept.
        int angleStep = (angleGap / this.frameData[27] * GameScreen.tickScale >> 12) + (angleGap >= 0 ? 1 : -1);
        if (GameCanvas.abs(angleGap) < GameCanvas.abs(angleStep)) {
            GameScreen.targetAngle += GameScreen.tickScale * angleGap >> 12;
            int current = GameScreen.currentAngle;
            GameScreen.currentAngle = (angleGap * GameScreen.tickScale >> 12) + current;
        } else {
            GameScreen.targetAngle += angleStep;
            GameScreen.currentAngle += angleStep;
        }
        // Latches once the car reaches one of the last rows before the exit at a qualifying speed:
        // over 90 or over 55 km/h-scaled, or at 55 or below on the final row checked.
        if (!GameScreen.nearEndReached) {
            if (this.position == GameScreen.rowCounts[this.axisIndex] + 10 - 4 && this.speed > GameCanvas.toFixed(90) * 10 / 36) {
                GameScreen.nearEndReached = true;
            } else if (this.position == GameScreen.rowCounts[this.axisIndex] + 10 - 3 && this.speed > GameCanvas.toFixed(55) * 10 / 36) {
                GameScreen.nearEndReached = true;
            } else if (this.position == GameScreen.rowCounts[this.axisIndex] + 10 - 2 && this.speed <= GameCanvas.toFixed(55) * 10 / 36) {
                GameScreen.nearEndReached = true;
            }
        }
        // Steering is resolved last, after the camera and end checks have used this frame's state.
        this.updateSteer();
        // In mode 11 the level is flagged finished every frame until the tutorial action has been
        // done.
        if (!GameScreen.tutorialActionDone && GameScreen.layoutMode == 11) {
            GameScreen.isFinished = true;
        }
    }
}
