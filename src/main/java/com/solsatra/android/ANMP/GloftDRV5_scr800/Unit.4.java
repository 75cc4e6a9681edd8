/*
 * Runs one car's per-frame simulation. setSpeed is the frame step. On the racing path it first
 * runs advanceTimer, then the race and checkpoint rules, the finish sequence, input and drift
 * steering, braking and boost states and updateMovement. After that it picks the gear and target
 * speed, then runs updateCollision, lateral lean, effects, the camera, jump bookkeeping and edge
 * clamping, and applyMovement last. Much of this state is static or lives in Game, so every Unit
 * shares the hold counters, lateral offset and timers. computeCostWithDiscount and applyUpgrade
 * read and rescale the same tuning tables (laneBoundaries, laneWidths, segmentLengths). Because
 * applyUpgrade multiplies those tables in place, repeated calls compound.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

/**
 * Static fields are shared by every Unit instance, so per-frame helpers such as the hold counters,
 * lateralOffset and the finish-sequence stateTimer only hold one car's values at a time.
 */
final class Unit implements GameConstants2 {
    static int globalCounter;
    static int bonusTimer;
    static int bonusLimit;
    static boolean eventFlag;
    static boolean racing;
    /**
     * Jitter value re-rolled from Game.randomRange each time wobbleTimer runs out while the car is
     * moving.
     */
    private static int wobbleOffset;
    private static int wobbleTimer;
    /**
     * Lean frame that steps one unit per frame toward ±4 while a drift flag is set; -999 marks it
     * as unseeded, and it is then copied from frameOffset.
     */
    private static int frameIndex;
    /**
     * Shared stage timer, advanced by the frame delta, used by both the start (intro) and finish
     * sequences driven by colorIndex.
     */
    private static int stateTimer;
    /**
     * Consecutive frames a turn key has been held; either count passing holdThreshold (3, or 12
     * inside a track section) can start a drift.
     */
    private static int leftHoldCount;
    private static int rightHoldCount;
    /**
     * Signed lean amount: positive while turning left, negative while turning right, bounded by
     * the speed-dependent hitsA/hitsD limits.
     */
    private static int lateralOffset;
    /**
     * Lean limits recomputed every frame from the speed band: speed / GameConfig.speedStep plus 2,
     * 6, 8 or 12.
     */
    private static int hitsA;
    private static int hitsB;
    private static int hitsC;
    private static int hitsD;
    static Unit player;
    /**
     * Reused as a scratch flag: setSpeed sets it when both sides are treated as blocked (finish
     * sequence or not at an open exit), which forces heading limits and edge clamping.
     */
    private static boolean forceRedraw;
    private static int[] levelTiers = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 2, 3};
    public static boolean isRespawning = false;
    private static int[] savedBonusTimes = new int[5];
    private static int[] savedLapCounts = new int[5];
    private static int[] savedRows = new int[5];
    private static int[] savedCols = new int[5];
    /**
     * Scratch array reused on every braking frame to avoid allocation; entry i is true when
     * Game.isExitBlocked reports exit i of the current block as blocked.
     */
    private static boolean[] blockedSides = new boolean[4];
    int kind;
    int actionId;
    int reserve;
    int energy;
    int facing;
    int offsetX;
    int boostDelay;
    int bodyIndex;
    int paintIndex;
    int rimIndex;
    int spoilerIndex;
    int decalIndex;
    int wheelType;
    public int rank;
    int curveIndex;
    int boostCapacity;
    int cooldown2;
    int boostLevel;
    /**
     * Boost values: boostCapacity and boostCharges are raised by applyUpgrade. A non-zero
     * boostDelay suppresses steering, acceleration and several effects in setSpeed.
     */
    int boostCharges;
    /**
     * A value of 1 selects the pre-race branch of setSpeed, which runs the countdown instead of
     * the racing rules.
     */
    public int controlMode;
    int carId;
    /**
     * Percentage-scaled by upgrade stat 6 in applyUpgrade.
     */
    int handling;
    /**
     * Target speed used when moveState is 0, the state braking at a standstill switches to.
     */
    int reverseSpeed;
    /**
     * Alternative top speeds. Each one replaces the last laneBoundaries entry in targetSpeed:
     * anchorX for moveState 3, anchorY for 4, downhill slopes and busy frames, and anchorZ for 5.
     */
    int anchorX;
    int anchorY;
    int anchorZ;
    /**
     * Drive state as used here: 0 uses reverseSpeed, 1 brakes to zero, 2 is normal driving, and 3
     * to 5 are boost stages entered through setMode.
     */
    int moveState;
    int speed;
    /**
     * Goal speed that updateMovement is expected to approach, recomputed every frame from the
     * gear, slope and drive state.
     */
    int targetSpeed;
    int frameOffset;
    int laneTarget;
    int pathTarget;
    int pathCursor;
    /**
     * heading and heading2 both integrate angularVel. fallCount trails heading by at most catchUp
     * per frame, and each lagging frame costs speed.
     */
    int heading;
    int heading2;
    /**
     * Position along the current lane's track section in cells. Values run past trackLengths[lane]
     * by up to 10 at the junction end and go negative before the start.
     */
    int fallCount;
    int posOnTrack;
    int pathIndex;
    int lateralPos;
    int laneIndex;
    /**
     * Sub-cell position in units of 1/2048 of a cell, combined with posOnTrack as (posOnTrack <<
     * 11) + posFraction in the jump distance.
     */
    int posFraction;
    /**
     * Ascending per-gear speed caps indexed by curveIndex. The last entry is the top speed that
     * gripFactor, the anchor offsets and the top-speed check compare against.
     */
    int[] laneBoundaries;
    boolean active;
    /**
     * Per-gear amounts summed by computeCostWithDiscount and scaled down by upgrade stat 5.
     */
    int[] laneWidths;
    boolean cruising;
    boolean isFrozen;
    /**
     * Tuning table indexed by fixed slots. 14 to 18 and 24 hold turn rates, angular limit, decay
     * and drift time. 20 and 21 hold grip loss. 25 to 27 hold catch-up speed cost, catch-up rate
     * and camera divisor. 6-frameOffset gives the edge push-back distance.
     */
    short[] segmentLengths;
    boolean crashed;
    boolean brakeLatch;
    boolean engaged;
    /**
     * Signed turning speed added to heading each frame, clamped to 1.5 times segmentLengths[18].
     */
    private int angularVel;
    /**
     * Drift phase: 0 idle, 2 early turn, 3 full turn. It is also forced to 3 when a drift starts
     * or the finish sequence begins.
     */
    private int driftState;
    private int driftDir;
    private int driftTimer;
    private int edgeContact;
    private int slideDistance;
    private int surfaceType;
    private int gameStage;
    /**
     * Percentage (0 to 100) that scales turning. It is 100 at a standstill and falls linearly
     * toward the active grip-loss value as speed nears the top speed.
     */
    private int gripFactor;
    private int prevFrameOffset;
    public byte colorIndex;
    private boolean isSteering;
    private boolean isSliding;
    private boolean isGrounded;
    private boolean isLocked;
    private boolean wonRace;
    private boolean finishedRace;
    private boolean tutorialDone;
    private boolean busy;
    private boolean resultShown;
    int lane;
    int x;
    int direction;
    int z;
    int crashCount = 0;
    int initFlag = 0;
    int bonusPoints = 0;
    int livesLeft = 1;
    boolean isDamaged = false;
    public boolean isVisible = true;
    private int pathLength = 0;
    /**
     * Path filled by buildPathBetween for the gap measurement. Entries from index 1 to pathLength
     * - 2 are walked as lane numbers.
     */
    private int[] path = new int[100];
    int aiMode;

    /**
     * Per-frame update of this unit, with delta as the elapsed frame time. The name aside, it runs
     * the whole race step: win/lose rules, input, steering, speed selection, collision, effects,
     * camera and jump tracking. It ends with applyMovement.
     */
    final void setSpeed(int delta) {
        // Plays the respawn sound once for kinds 9, 8 and 3 when screen state 84 is active. The
        // shared flag is then cleared so later units and frames don't repeat it.
        if (Game.screenState == 84 && isRespawning) {
            if (kind == 9 || kind == 8 || kind == 3) {
                SoundPlayer.play(21, 1, 1);
            }
            isRespawning = false;
        }
        // Low-time warning: only in the listed timed modes, only when the level has a finite limit
        // (0 and 65535 are excluded) and under ten seconds remain.
        if (!Game.eventActive && Game.timeLeft != 65535L && Game.timeLimits[Game.currentLevel] != 0 && (Game.raceMode == 19 || Game.raceMode == 20 || Game.raceMode == 4 || Game.raceMode == 5
                || Game.raceMode == 2 || Game.raceMode == 17 || Game.raceMode == 22 || Game.raceMode == 10 || Game.raceMode == 23) && Game.timeLeft < 10000L) {
            SoundPlayer.play(15, 1, 2);
        }
        // Pre-race branch. The goal is still checked so a level that is already satisfied ends at
        // once; otherwise the clock runs and the countdown stages advance.
        if (!Game.raceOver && controlMode == 1 && Game.introStage > -1) {
            if (checkLevelGoal() && !Game.raceOver) {
                Game.introStage = -1;
                Game.previousResult = Game.result;
                Game.raceOver = true;
                Game.raceWon = true;
                Game.resultPending = true;
                Game.changeState(54);
            } else {
                if (Game.timeLeft > 0L) {
                    Game.timeLeft -= (long) Game.frameTime;
                }
                if (Game.introStage == 0) {
                    // Start sequence: colorIndex 1 and 2 wait on stateTimer, 3 and 4 wait for
                    // speed to fall to 20 and then 10 km/h equivalents, 5 waits for a stop plus
                    // fadeLevel -1, and 6 ends the intro.
                    if (colorIndex != 0) {
                        if (speed > 0) {
                            moveState = 1;
                            targetSpeed = 0;
                            cooldown2 = 0;
                        } else {
                            speed = 0;
                            targetSpeed = 0;
                            cooldown2 = 0;
                        }
                        stateTimer += delta;
                        switch (colorIndex) {
                            case 1:
                                // toFixed(200) / 1000 is the same scale as the accumulated delta,
                                // so each timed stage lasts a fixed fraction of the toFixed scale.
                                if (stateTimer > Game.toFixed(200) / 1000) {
                                    stateTimer = 0;
                                    colorIndex = 2;
                                }
                                break;
                            case 2:
                                if (stateTimer > Game.toFixed(200) / 1000) {
                                    stateTimer = 0;
                                    colorIndex = 3;
                                }
                                break;
                            case 3:
                                // The toFixed(n) * 10 / 36 pattern divides by 3.6, turning a km/h
                                // figure into speed units, matching the toKmh comparisons
                                // elsewhere.
                                if (speed <= Game.toFixed(20) * 10 / 36) {
                                    colorIndex = 4;
                                }
                                break;
                            case 4:
                                if (speed <= Game.toFixed(10) * 10 / 36) {
                                    stateTimer = 0;
                                    colorIndex = 5;
                                }
                                break;
                            case 5:
                                if (speed <= 0) {
                                    stateTimer = 0;
                                    // fadeLevel drops to -1 only after a jump fade has fully run
                                    // out, in the jump block below, so this stage also waits for
                                    // any fade to finish.
                                    if (Game.fadeLevel == -1) {
                                        colorIndex = 6;
                                    }
                                }
                                break;
                            case 6:
                                if (speed <= 0) {
                                    colorIndex = 0;
                                    Game.introStage = 2;
                                    // For game stages 15, 4 and 5, resetTrailState runs before
                                    // Game.finishIntro hands over to the race.
                                    if (gameStage == 15 || gameStage == 4 || gameStage == 5) {
                                        resetTrailState();
                                    }
                                    Game.finishIntro();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (Game.introStage > 0) {
                    // Countdown running: the car is held still each frame while
                    // Game.updateCountdown advances.
                    speed = 0;
                    targetSpeed = 0;
                    cooldown2 = 0;
                    Game.updateCountdown();
                }
            }
        }
        // Counts down by the frame delta and parks at -1 once it reaches zero, so a non-positive
        // value means expired.
        if (bonusLimit > 0) {
            bonusLimit -= delta;
        } else {
            bonusLimit = -1;
        }
        int wallLeft = 0;
        // busy is cleared at the start of every frame. While set, it applies the anchorY speed
        // offset in the target-speed step.
        busy = false;
        int blockedLeft;
        int blockedRight;
        if (controlMode != 1) {
            // Saved before advanceTimer and the rest of this frame, so the camera step later
            // compares against last frame's value.
            prevFrameOffset = frameOffset;
            advanceTimer(delta);
            if (speed <= 0) {
                Game.advanceStep(3);
            }
            // A goal met while the race is still open ends it. In mode 22 it is only a win while
            // survivalTime has run out.
            if (checkLevelGoal() && !Game.raceOver) {
                Game.previousResult = Game.result;
                Game.raceOver = true;
                if (Game.raceMode == 22 && Game.survivalTime > 0L) {
                    Game.raceWon = false;
                } else {
                    Game.raceWon = true;
                    Game.resultPending = true;
                }
                Game.changeState(54);
            } else if (!Game.raceOver && !Game.eventActive) {
                // Levels with a real limit count the clock down. A limit of 0 or the 65535
                // sentinel counts it up instead, and both results are floored at zero.
                if (Game.timeLimits[Game.currentLevel] != 0 && Game.timeLimits[Game.currentLevel] != 65535) {
                    if (Game.timeLeft > 0L) {
                        Game.timeLeft -= (long) Game.frameTime;
                    }
                } else {
                    Game.timeLeft += (long) Game.frameTime;
                }
                if (Game.timeLeft < 0L) {
                    Game.timeLeft = 0L;
                }
                Game.raceTime += Game.frameTime;
                Game.addStat(5, Game.frameTime);
                // Mode-specific end rules. Modes 7 and 16 measure the gap to the last opponent in
                // the else branch; the others check energy, time, progress, held speed or survival
                // time.
                if (Game.raceMode != 7 && Game.raceMode != 16) {
                    if (Game.raceMode == 9) {
                        if (Game.player.energy <= 0) {
                            Game.raceWon = true;
                            Game.raceOver = true;
                            Game.previousResult = Game.result;
                            Game.result = 4;
                        }
                    } else if (Game.raceMode == 18) {
                        if (Game.player.energy <= 0) {
                            Game.raceWon = true;
                            Game.raceOver = true;
                            Game.previousResult = Game.result;
                            Game.result = 4;
                        }
                        // Both energy checks run in the same frame, so if both cars are out, the
                        // opponent check runs last and its values stand.
                        if (Game.opponents[0].energy <= 0) {
                            Game.raceWon = false;
                            Game.raceOver = true;
                            Game.previousResult = Game.result;
                            Game.result = 1;
                        }
                    } else if (Game.raceMode == 17) {
                        if (Game.raceTime > Game.timeLimits[Game.currentLevel] * 1000) {
                            Game.raceWon = true;
                            Game.raceOver = true;
                            Game.result = 4;
                            Game.previousResult = 4;
                            Game.resultPending = true;
                        }
                        if (Game.progressPercent == 100) {
                            Game.raceWon = true;
                            Game.raceOver = true;
                            Game.result = 4;
                            Game.previousResult = 4;
                        }
                    } else if (Game.raceMode == 21) {
                        // Mode 21: speedHoldTime grows only while this unit has aiMode 0 and its
                        // absolute speed is at or above the level target. Reaching levelGoals
                        // seconds ends the race.
                        short targetKmh = Game.speedTargets[2][Game.currentLevel];
                        int speedKmh = Game.abs(Game.toKmh(speed));
                        if (Game.speedHoldTime >= Game.levelGoals[Game.currentLevel] * 1000) {
                            Game.raceWon = false;
                            Game.raceOver = true;
                        } else if (aiMode == 0 && speedKmh >= targetKmh) {
                            Game.speedHoldTime += (long) Game.frameTime;
                        }
                    } else if (!Game.raceOver && Game.raceMode == 22) {
                        if (Game.survivalTime <= 0L) {
                            Game.raceWon = true;
                            Game.raceOver = true;
                            Game.result = 4;
                            Game.previousResult = 4;
                        }
                        // Mode 22: survivalTime drains for every frame spent below the level's
                        // minimum speed, and the race ends once it reaches zero.
                        if (Game.abs(Game.toKmh(speed)) < Game.minSpeeds[Game.currentLevel]) {
                            Game.survivalTime -= (long) Game.frameTime;
                        }
                    }
                } else {
                    // distance between the player and the last racer along the path
                    Game.prevGap = Game.gap;
                    Unit leader = Game.player;
                    Unit last = Game.opponents[Game.racerCount - 1];
                    buildPathBetween(leader, last);
                    int leaderRemain;
                    int leaderFraction;
                    // Distances are in 1/2048-cell units. For the leader, a first path entry of 0
                    // or 3 means counting offsetX + 10 cells back with fraction 2048 - facing;
                    // otherwise it counts forward to trackLengths + 10.
                    if (leader.path[0] != 0 && leader.path[0] != 3) {
                        leaderRemain = Game.trackLengths[leader.lane] + 10 - leader.offsetX;
                        leaderFraction = leader.facing;
                    } else {
                        leaderRemain = leader.offsetX + 10;
                        leaderFraction = 2048 - leader.facing;
                    }
                    int lastRemain;
                    int lastFraction;
                    // The last racer's end uses the mirror rule, keyed on the final path entry, so
                    // both partial segments are measured toward each other.
                    if (leader.path[leader.pathLength - 1] != 0 && leader.path[leader.pathLength - 1] != 3) {
                        lastRemain = last.offsetX + 10;
                        lastFraction = 2048 - last.facing;
                    } else {
                        lastRemain = Game.trackLengths[last.lane] + 10 - last.offsetX;
                        lastFraction = last.facing;
                    }
                    int gapFixed;
                    // Same lane: the difference is the cell difference shifted left by 11 (minus
                    // binds tighter than <<) plus the fraction difference.
                    if (leader.lane == last.lane) {
                        int segmentGap = leader.offsetX - last.offsetX << 11;
                        gapFixed = leader.facing + segmentGap - last.facing;
                    } else {
                        int counting = 0;
                        gapFixed = 0;
                        // Different lanes: counting starts at the leader's lane in the path. After
                        // that each full segment adds (trackLengths + 10) << 11, and the last
                        // racer's lane adds its partial distance.
                        for (int step = 1; step < leader.pathLength - 1; step++) {
                            int segment = leader.path[step];
                            if (segment == leader.lane) {
                                counting = 1;
                                gapFixed = (leaderRemain << 11) - leaderFraction;
                            } else if (counting != 0) {
                                if (segment == last.lane) {
                                    gapFixed += (lastRemain << 11) - lastFraction;
                                } else {
                                    gapFixed += Game.trackLengths[segment] + 10 << 11;
                                }
                            }
                        }
                    }
                    // Converts to tenths of a cell: for example gapFixed 7168 (3.5 cells) gives
                    // 71680 >> 11 = 35.
                    Game.gap = Game.abs(Game.abs(gapFixed) * 10 >> 11);
                    // Mode 7 ends when the gap closes below 1, or after the gap has stayed above
                    // 70 for chaseTimeLimit. Mode 16 ends after the gap has stayed at or above 90
                    // for tailTimeLimit.
                    if (Game.raceMode == 7) {
                        if (Game.gap > 70) {
                            Game.gapTimer += (long) Game.frameTime;
                        } else if (Game.gap <= 70) {
                            Game.gapTimer = 0L;
                        }
                        if (Game.gap < 1) {
                            Game.raceWon = true;
                            Game.raceOver = true;
                            Game.previousResult = Game.result;
                            Game.result = 4;
                        }
                        if (Game.gapTimer >= GameConfig.chaseTimeLimit) {
                            Game.raceWon = true;
                            Game.raceOver = true;
                            Game.previousResult = Game.result;
                            Game.result = 4;
                        }
                    } else if (Game.raceMode == 16) {
                        if (Game.gap >= 90) {
                            Game.gapTimer += (long) Game.frameTime;
                        } else {
                            Game.gapTimer = 0L;
                        }
                        if (Game.gapTimer >= GameConfig.tailTimeLimit) {
                            Game.raceWon = true;
                            Game.raceOver = true;
                            Game.previousResult = Game.result;
                            Game.result = 4;
                        }
                    }
                    if (Game.abs(Game.prevGap - Game.gap) >= 2) {}
                }
            }
            if (Game.raceMode == 16 || Game.raceMode == 18) {
                checkFailConditions();
            }
            // Checkpoint passed: crashCount counts checkpoints and indexes the level's checkpoint
            // tables. The index is read from Game.player's counter.
            if (isAlongsidePlayer() && !Game.raceOver) {
                Game.checkpointReached = true;
                crashCount++;
                if (Game.player.crashCount >= Game.checkpointCols[Game.currentLevel].length) {
                    // End of a lap with laps remaining: the checkpoint counter restarts and
                    // initFlag counts the lap, except in mode 11. In mode 8, laps also feed
                    // stagesDone until stageTarget + 1 ends the race.
                    if (initFlag < Game.lapCounts[Game.currentLevel] && Game.lapCounts[Game.currentLevel] > 1) {
                        crashCount = 0;
                        if (Game.raceMode != 11) {
                            initFlag++;
                            if (Game.raceMode == 8 && ++Game.stagesDone == Game.stageTarget + 1 && !Game.raceOver) {
                                Game.stagesDone = 0;
                                Game.previousResult = Game.result = Game.stageTarget + 1;
                                Game.raceOver = true;
                                Game.raceWon = true;
                            }
                        }
                    }
                    if ((Game.raceMode == 9 || Game.raceMode == 18) && Game.player.energy > 0) {
                        Game.result = 1;
                    }
                }
                // Another checkpoint remains: it is published as the new target, the path is
                // recomputed, and timed levels gain the level's bonus seconds.
                if (crashCount < Game.checkpointRows[Game.currentLevel].length) {
                    Game.checkpointRow = Game.checkpointRows[Game.currentLevel][Game.player.crashCount];
                    Game.checkpointCol = Game.checkpointCols[Game.currentLevel][Game.player.crashCount];
                    Game.checkpointState = 0;
                    Game.levelCheckpointRows[Game.currentLevel] = Game.checkpointRow;
                    Game.levelCheckpointCols[Game.currentLevel] = Game.checkpointCol;
                    Game.computePath();
                    if (Game.timeLimits[Game.currentLevel] > 0) {
                        Game.timeLeft += (long) (Game.bonusTimes[Game.currentLevel] * 1000);
                        Game.bonusTick = 0;
                        Game.bonusX = 0;
                        Game.bonusY = 0;
                    }
                } else {
                    // Last checkpoint: a single-lap race, or a multi-lap race with all laps
                    // counted, finishes outside modes 4 and 6. Modes 4 and 5 always finish here,
                    // with checkFailConditions deciding raceWon.
                    if (Game.raceMode != 4 && Game.raceMode != 6 && (Game.lapCounts[Game.currentLevel] <= 1 || Game.lapCounts[Game.currentLevel] > 1 && initFlag >= Game.lapCounts[Game.currentLevel])) {
                        Game.previousResult = Game.result;
                        Game.raceOver = true;
                        Game.raceWon = checkFailConditions();
                    }
                    if (Game.raceMode == 4 || Game.raceMode == 5) {
                        Game.previousResult = Game.result;
                        Game.raceOver = true;
                        Game.raceWon = checkFailConditions();
                    }
                    if (Game.raceMode == 16 && Game.opponents[0] != null && Game.opponents[0].active && Game.opponents[0].actionId == 13) {
                        Game.result = 4;
                        Game.previousResult = 4;
                        Game.raceOver = true;
                        Game.raceWon = true;
                    }
                }
            }
            // Starts the finish sequence once per race outside demo play. A loss also marks the
            // game busy and clears the checkpoint flag.
            if (Game.demoMode < 0 && colorIndex == 0 && Game.raceOver) {
                stateTimer = 0;
                colorIndex = 1;
                driftState = 3;
                if (!Game.raceWon) {
                    Game.setBusy(true);
                    Game.checkpointReached = false;
                }
            }
            // finish sequence: slow down and leave the race
            if (colorIndex != 0 && controlMode != 1) {
                int readyToLeave = 0;
                // Pins the checkpoint counter past the table end so later checkpoint hits skip the
                // new-target branch. The 1 in blockedLeft and blockedRight keeps the car clamped
                // between the edges while it slows.
                crashCount = Game.checkpointRows[Game.currentLevel].length;
                forceRedraw = true;
                blockedLeft = 1;
                if (speed > 0) {
                    moveState = 1;
                    targetSpeed = 0;
                    cooldown2 = 0;
                    // Eases the player's heading back to baseHeading by 32 per frame without
                    // overshooting: baseHeading + 50 becomes + 18, then exactly baseHeading.
                    if (Game.player.heading > Game.baseHeading) {
                        Game.player.heading -= 32;
                        if (Game.player.heading < Game.baseHeading) {
                            Game.player.heading = Game.baseHeading;
                        }
                    } else if (Game.player.heading < Game.baseHeading) {
                        Game.player.heading += 32;
                        if (Game.player.heading > Game.baseHeading) {
                            Game.player.heading = Game.baseHeading;
                        }
                    }
                } else {
                    speed = 0;
                    targetSpeed = 0;
                    cooldown2 = 0;
                }
                // Finish stages mirror the start sequence with shorter waits (100 instead of 200)
                // and lower speed steps (10 and 5). Stage 6 also waits for Game.isDialogFinished.
                switch (colorIndex) {
                    case 1:
                        if (stateTimer > Game.toFixed(100) / 1000) {
                            stateTimer = 0;
                            colorIndex = 2;
                        }
                        break;
                    case 2:
                        if (stateTimer > Game.toFixed(100) / 1000) {
                            stateTimer = 0;
                            colorIndex = 3;
                        }
                        break;
                    case 3:
                        if (speed <= Game.toFixed(10) * 10 / 36) {
                            colorIndex = 4;
                        }
                        break;
                    case 4:
                        if (speed <= Game.toFixed(5) * 10 / 36) {
                            stateTimer = 0;
                            colorIndex = 5;
                        }
                        break;
                    case 5:
                        if (speed <= 0) {
                            stateTimer = 0;
                            if (Game.fadeLevel == -1) {
                                colorIndex = 6;
                                readyToLeave = 1;
                            }
                        }
                        break;
                    case 6:
                        if (speed <= 0 && Game.isDialogFinished()) {
                            readyToLeave = 1;
                        }
                        break;
                    default:
                        break;
                }
                stateTimer += delta;
                // Leaving needs a stop, a ready stage and more than toFixed(500) / 1000 on
                // stateTimer. Stage 5 zeroes the timer, so the wait starts at stage 6. The target
                // state depends on raceWon and the level's story flag.
                if (speed <= 0 && readyToLeave != 0 && stateTimer > Game.toFixed(500) / 1000) {
                    cooldown2 = 0;
                    stateTimer = 0;
                    targetSpeed = 0;
                    isSteering = false;
                    if (Game.raceWon) {
                        Game.changeState(54);
                        blockedRight = 1;
                    } else if (Game.storyFlags[Game.currentLevel] == 1) {
                        Game.changeStateVia(89, 69);
                        blockedRight = 1;
                    } else {
                        Game.changeState(69);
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
        // Each direction uses its primary binding and falls back to the alternate slot when it is
        // 0. bindingActive is 1 when either resolved binding equals 1, which the auto-accelerate
        // boost check requires.
        int accelReady = boostDelay == 0 ? 1 : 0;
        byte rightBinding = Game.keyBindings[5];
        byte leftBinding = Game.keyBindings[1];
        byte resolvedRight = rightBinding == 0 ? Game.keyBindings[11] : rightBinding;
        int bindingActive = (leftBinding == 0 ? Game.keyBindings[8] : leftBinding) != 1 && resolvedRight != 1 ? 0 : 1;
        // Events and the pre-race branch swallow driving input by releasing the keys each frame.
        // Keys 5 and 11 are released only once introStage is at or below 0.
        if (Game.eventActive || controlMode == 1) {
            if (Game.introStage <= 0) {
                if (Game.isKeyDown(5)) {
                    Game.releaseKey(5);
                }
                if (Game.isKeyDown(11)) {
                    Game.releaseKey(11);
                }
            }
            if (Game.isKeyDown(3)) {
                Game.releaseKey(3);
            }
            if (Game.isKeyDown(10)) {
                Game.releaseKey(10);
            }
            if (Game.isKeyDown(4)) {
                Game.releaseKey(4);
            }
            if (Game.isKeyDown(12)) {
                Game.releaseKey(12);
            }
            if (Game.isKeyDown(1)) {
                Game.releaseKey(1);
            }
            if (Game.isKeyDown(8)) {
                Game.releaseKey(8);
            }
            if (Game.isKeyDown(2)) {
                Game.releaseKey(2);
            }
            if (Game.isKeyDown(14)) {
                Game.releaseKey(14);
            }
            bindingActive = 0;
        }
        int wallRight;
        if (!isFrozen && colorIndex == 0) {
            isSteering = false;
            // While grounded, clearKeyFlags runs at the start of the steering step as well as when
            // a drift is active.
            if (isGrounded) {
                clearKeyFlags();
            }
            // Handbrake press: refused while boosting, already drifting, in demo play, when
            // disabled or during intro stages 1 and 2. In mode 11 the first press also marks the
            // tutorial as shown.
            if (Game.isKeyPressed(6) && Game.demoMode < 0 && boostDelay == 0 && !Game.driftLeft && !Game.driftRight && Game.handbrakeEnabled && 1 != Game.introStage && 2 != Game.introStage) {
                if (!Game.tutorialShown && Game.raceMode == 11) {
                    Game.tutorialShown = true;
                }
                Game.brakeRequested = true;
                Game.actionActive = true;
            }
            // Left input while moving forward, or right input while reversing, steers with
            // driftDir 1 (steering is mirrored in reverse). Demo modes 2 and 3 steer from
            // Game.autoSteer and count drift time twice as fast.
            if (((isTurnLeftKeyPressed() || Game.isKeyDown(7)) && speed >= 0 || (isTurnRightKeyPressed() || Game.isKeyDown(9)) && speed < 0) && boostDelay == 0 && Game.demoMode < 0 && !Game.brakeRequested
                    || Game.autoSteer == -1 && (Game.demoMode == 2 || Game.demoMode == 3)) {
                // A slow turn the other way (angularVel between -20 and 0) only restarts the drift
                // timer, so it does not count as steering this frame.
                if (driftState == 1 && driftDir == -1 && angularVel > -20 && angularVel < 0) {
                    driftTimer = 0;
                } else {
                    if (driftDir != 1) {
                        driftTimer = 0;
                    }
                    driftDir = 1;
                    driftTimer += Game.tick;
                    if (Game.demoMode == 2 || Game.demoMode == 3) {
                        driftTimer += Game.tick;
                    }
                    isSteering = true;
                }
            }
            if (((isTurnRightKeyPressed() || Game.isKeyDown(9)) && speed >= 0 || (isTurnLeftKeyPressed() || Game.isKeyDown(7)) && speed < 0) && boostDelay == 0 && Game.demoMode < 0 && !Game.brakeRequested
                    || Game.autoSteer == 1 && (Game.demoMode == 2 || Game.demoMode == 3)) {
                if (driftState == 1 && driftDir == 1 && angularVel < 20 && angularVel > 0) {
                    driftTimer = 0;
                } else {
                    if (driftDir != -1) {
                        driftTimer = 0;
                    }
                    driftDir = -1;
                    driftTimer += Game.tick;
                    if (Game.demoMode == 2 || Game.demoMode == 3) {
                        driftTimer += Game.tick;
                    }
                    isSteering = true;
                }
            }
            // With no key steering and the car outside the track section while a drift flag is
            // set, the drift steers on its own at double the drift-time rate.
            if (!isSteering && boostDelay == 0 && (posOnTrack < 0 || posOnTrack >= Game.trackLengths[lane]) && (Game.driftLeft || Game.driftRight)) {
                if (Game.driftLeft && speed >= 0 || Game.driftRight && speed < 0) {
                    if (driftDir != 1) {
                        driftTimer = 0;
                    }
                    driftDir = 1;
                } else if (Game.driftRight && speed >= 0 || Game.driftLeft && speed < 0) {
                    if (driftDir != -1) {
                        driftTimer = 0;
                    }
                    driftDir = -1;
                }
                driftTimer += Game.tick << 1;
                isSteering = true;
            }
            int driftTime = Game.fromFixed(driftTimer);
            int turnRate;
            short gripLoss;
            // Drift time picks the turn profile. Zero means none. Reaching segmentLengths[24] uses
            // the full rate segmentLengths[16] / 10 with grip loss 21; before that the start rate
            // segmentLengths[15] / 60 applies with grip loss 20.
            if (driftTime == 0) {
                driftState = 0;
                turnRate = 0;
                gripLoss = 0;
            } else if (driftTime >= segmentLengths[24]) {
                turnRate = segmentLengths[16] / 10;
                gripLoss = segmentLengths[21];
                driftState = 3;
            } else {
                int baseRate = segmentLengths[15] / 60;
                gripLoss = segmentLengths[20];
                // Inside the section (with an 8-cell margin) the start rate drops to 5/7: a base
                // of 42 becomes 30.
                turnRate = posOnTrack >= -8 && posOnTrack < Game.trackLengths[lane] + 8 ? baseRate * 5 / 7 : baseRate;
                driftState = 2;
            }
            // Positive demo modes turn five times faster: turnRate + (turnRate << 2), so 30
            // becomes 150.
            int effectiveRate = Game.demoMode > 0 ? turnRate + (turnRate << 2) : turnRate;
            // Linear grip: with p = 100·|speed| / top speed, gripFactor = 100 - (100 - gripLoss)·p
            // / 100. For example, gripLoss 40 at half top speed gives 100 - 60·50/100 = 70.
            gripFactor = 100 - Game.fromFixed(Game.toFixed(100 - gripLoss) / 100 * Game.fromFixed(Game.toFixed(100) / Game.abs(laneBoundaries[laneBoundaries.length - 1]) * Game.abs(speed)));
            angularVel += Game.fromFixed(effectiveRate * Game.tick / 100 * gripFactor) * driftDir;
            short maxAngular = segmentLengths[18];
            // Angular speed is capped at 1.5 times segmentLengths[18]: a value of 40 gives ±60.
            int angularLimit = maxAngular + (maxAngular >> 1);
            if (angularVel > angularLimit) {
                angularVel = angularLimit;
            } else if (angularVel < -angularLimit) {
                angularVel = -angularLimit;
            }
            heading += Game.fromFixed(angularVel * Game.tick / 100 * gripFactor);
            heading2 += Game.fromFixed(angularVel * Game.tick / 100 * gripFactor);
            // Exit sides relative to the travel direction: (direction + 3) % 4 is left and
            // (direction + 1) % 4 is right.
            int leftSide = (direction + 3) % 4;
            int rightSide = (direction + 1) % 4;
            boolean offTrack;
            // Sides stay free only past the section end (trackLengths + 9 or more), where the exit
            // on the side of edgeContact exists and nothing forces off-track, or in demo play.
            // Speed must also not be negative. Otherwise both sides are treated as blocked.
            if ((posOnTrack >= Game.trackLengths[lane] + 9 && (edgeContact < 0 || Game.blockExits[Game.currentBlock][leftSide] != 255) && (edgeContact >= 0 || Game.blockExits[Game.currentBlock][rightSide] != 255) && !Game.forceOffTrack
                    || Game.demoMode >= 0) && speed >= 0) {
                offTrack = false;
            } else {
                offTrack = true;
            }
            forceRedraw = offTrack;
            if (offTrack) {
                blockedLeft = 1;
                wallRight = 0;
                wallLeft = 0;
                blockedRight = 1;
            } else if (Game.demoMode < 0) {
                if (Game.isExitBlocked(Game.currentBlock, leftSide)) {
                    blockedLeft = 1;
                }
                if (Game.isExitBlocked(Game.currentBlock, rightSide)) {
                    blockedRight = 1;
                }
                if (Game.isExitWall(Game.currentBlock, leftSide)) {
                    wallLeft = 1;
                }
                if (Game.isExitWall(Game.currentBlock, rightSide)) {
                    wallRight = 1;
                } else {
                    wallRight = 0;
                }
            } else {
                wallRight = 0;
            }
            if (forceRedraw || blockedRight != 0 || blockedLeft != 0) {
                int headingLimit;
                // The allowed heading swing from baseHeading is narrower inside the section (±7
                // cells) and in boost states (moveState 3 or more): 70 or 95 inside, 110 or 170
                // outside.
                if (posOnTrack >= -7 && posOnTrack < Game.trackLengths[lane] + 7) {
                    if (moveState >= 3) {
                        headingLimit = 70;
                    } else {
                        headingLimit = 95;
                    }
                } else if (moveState >= 3) {
                    headingLimit = 110;
                } else {
                    headingLimit = 170;
                }
                // Only the side that is blocked is clamped, so a car can still swing freely toward
                // an open side.
                if (heading - Game.baseHeading > headingLimit && blockedLeft != 0) {
                    heading = Game.baseHeading + headingLimit;
                } else if (heading - Game.baseHeading < -headingLimit && blockedRight != 0) {
                    heading = -headingLimit + Game.baseHeading;
                }
                if (heading2 - Game.baseHeading > headingLimit && blockedLeft != 0) {
                    heading2 = Game.baseHeading + headingLimit;
                } else if (heading2 - Game.baseHeading < -headingLimit && blockedRight != 0) {
                    heading2 = -headingLimit + Game.baseHeading;
                }
                if (fallCount - Game.baseHeading > headingLimit && blockedLeft != 0) {
                    fallCount = headingLimit + Game.baseHeading;
                } else if (fallCount - Game.baseHeading < -headingLimit && blockedRight != 0) {
                    fallCount = -headingLimit + Game.baseHeading;
                }
            }
            if (!isSteering) {
                // Without steering, angularVel decays toward zero by a fixed step each frame and
                // snaps to zero inside ±decay, which also ends the drift.
                int decay = Game.fromFixed(segmentLengths[17] * Game.tick);
                if (angularVel >= decay) {
                    driftDir = 1;
                    angularVel -= decay;
                }
                if (angularVel <= -decay) {
                    driftDir = -1;
                    angularVel += decay;
                }
                if (angularVel < decay && angularVel > -decay) {
                    angularVel = 0;
                    driftDir = 0;
                    driftState = 0;
                }
            }
            if (Game.demoMode < 0) {
                // fallCount chases heading by catchUp per frame. Every frame it has to chase costs
                // speed (segmentLengths[25]), and within one step it snaps onto heading.
                int headingGap = fallCount - heading;
                int catchUp = Game.fromFixed(segmentLengths[26] * Game.tick / 100 * gripFactor);
                if (catchUp > 0 && headingGap >= catchUp) {
                    fallCount -= catchUp;
                    speed -= Game.fromFixed(segmentLengths[25] * Game.tick);
                }
                if (catchUp > 0 && headingGap <= -catchUp) {
                    fallCount += catchUp;
                    speed -= Game.fromFixed(segmentLengths[25] * Game.tick);
                }
                if (catchUp <= 0 || headingGap > -catchUp && headingGap < catchUp) {
                    fallCount = heading;
                }
            }
            // Frames a turn key must be held before a drift starts: 12 inside the track section, 3
            // elsewhere.
            int holdThreshold = 3;
            if (posOnTrack >= 0 && posOnTrack < Game.trackLengths[lane]) {
                holdThreshold = 12;
            }
            if (isGrounded && (Game.driftLeft || Game.driftRight)) {
                clearKeyFlags();
            } else if (Game.demoMode < 0 && !Game.brakeRequested) {
                // A drift starts when canDriftLeft or canSlideLeft allows it and key 7 is down or
                // the hold count passes the threshold. If neither check allows it while driftLeft
                // is set, the drift is cancelled and the headings are reset to baseHeading.
                if (!canDriftLeft() && !canSlideLeft() || Game.driftLeft) {
                    if (!canDriftLeft() && !canSlideLeft() && Game.driftLeft) {
                        clearKeyFlags();
                        heading = Game.baseHeading;
                        fallCount = Game.baseHeading;
                        driftTimer = 0;
                    }
                } else if (Game.isKeyDown(7) || leftHoldCount > holdThreshold) {
                    driftState = 3;
                    Game.driftLeft = true;
                    Game.driftStartTime = Game.currentTime;
                    SoundPlayer.play(18, 1, 1);
                }
                if (!canDriftRight() && !canSlideRight() || Game.driftRight) {
                    if (!canDriftRight() && !canSlideRight() && Game.driftRight) {
                        clearKeyFlags();
                        heading = Game.baseHeading;
                        fallCount = Game.baseHeading;
                        driftTimer = 0;
                    }
                } else if (Game.isKeyDown(9) || rightHoldCount > holdThreshold) {
                    driftState = 3;
                    Game.driftRight = true;
                    Game.driftStartTime = Game.currentTime;
                    SoundPlayer.play(18, 1, 1);
                }
            }
            if (Game.driftLeft || Game.driftRight) {
                if (frameIndex == -999) {
                    frameIndex = frameOffset;
                }
                // Lean frame target is -4 for a left drift and +4 for a right one, and frameIndex
                // moves one step per frame toward it.
                int leanTarget = (Game.driftLeft ? -1 : 1) << 2;
                if (frameIndex < leanTarget) {
                    frameIndex++;
                }
                if (frameIndex > leanTarget) {
                    frameIndex--;
                }
                // When no slide is possible, the heading is pinned 32 units off baseHeading toward
                // the drift side, plus this frame's turn.
                if (!canSlideLeft() && !canSlideRight()) {
                    int slideOffset = (Game.driftLeft ? 1 : -1) << 5;
                    heading = Game.baseHeading + Game.fromFixed(angularVel * Game.tick / 100 * gripFactor) + slideOffset;
                    fallCount = slideOffset + (Game.baseHeading + Game.fromFixed(angularVel * Game.tick / 100 * gripFactor));
                }
            }
            // The accelerate path runs unless the brake keys (2 and 14) are held and braking is
            // enabled. A handbrake request or demo play also forces this path.
            if (!Game.isKeyDown(2) && !Game.isKeyDown(14) || Game.demoMode >= 0 || Game.brakeRequested || !Game.brakeKeysEnabled) {
                if (bindingActive != 0 && curveIndex != 0 && Game.demoMode < 0 && Game.autoAccelEnabled) {
                    // Boost chain while the accelerate binding is active and boost stock remains:
                    // a fresh boost enters state 3 once cooldown2 has expired, 3 escalates to 4,
                    // and 4 or 5 go to 5. Each step adds its own stat.
                    if (moveState != 4 && moveState != 5 || Game.boostStock <= 0) {
                        if (moveState == 3 && Game.boostStock > 0) {
                            setMode(4);
                            Game.addStat(2, 1);
                        } else if (cooldown2 <= 0 && Game.boostStock > 0) {
                            setMode(3);
                            Game.addStat(1, 1);
                        }
                    } else {
                        setMode(5);
                        Game.addStat(3, 1);
                    }
                } else if (cooldown2 <= 0) {
                    moveState = 2;
                    if (boostDelay <= 0) {
                        boostLevel = 0;
                        brakeLatch = false;
                    }
                }
            } else {
                // braking
                if (moveState != 1 && moveState != 0) {
                    bonusTimer = GameConstants2.BOOST_TIME;
                    if (moveState > 2) {
                        cooldown2 = 0;
                        Game.eventFlags |= 0x4000;
                    }
                    if (Game.player.colorIndex == 0) {
                        SoundPlayer.play(14, 1, 1);
                    }
                    moveState = 1;
                    targetSpeed = 0;
                    Game.shiftIndicator = GameConfig.shiftIndicatorTime;
                }
                int trackEnd = Game.trackLengths[lane] + 10 - 1;
                boolean[] sides = blockedSides;
                for (int side = 0; side < 4; side++) {
                    sides[side] = false;
                    if (Game.isExitBlocked(Game.currentBlock, side)) {
                        sides[side] = true;
                    }
                }
                // Counts exits that exist (not 255) and are not blocked, which decides whether a
                // stop can turn into reversing.
                int exit = 0;
                int openSides = 0;
                do {
                    if (Game.blockExits[Game.currentBlock][exit] != 255 && !sides[exit]) {
                        openSides++;
                    }
                } while (++exit < 4);
                // A stopped car reverses (state 0) inside the section, or where at most one exit
                // is open. At a junction end with several open exits it stays stopped in state 1.
                if (speed <= 0 && moveState != 0) {
                    if (posOnTrack < trackEnd && posOnTrack > -10 || openSides <= 1) {
                        moveState = 0;
                    } else {
                        speed = 0;
                        moveState = 1;
                    }
                }
                if (speed <= 0 && moveState == 0 && (posOnTrack >= trackEnd || posOnTrack <= -10) && openSides > 1) {
                    speed = 0;
                    moveState = 1;
                }
            }
        } else {
            wallLeft = 0;
            wallRight = 0;
        }
        // The boost cooldown counts down by delta. At expiry it returns to normal driving and
        // shows the shift indicator.
        if (cooldown2 > 0) {
            cooldown2 -= delta;
            if (cooldown2 <= 0) {
                cooldown2 = 0;
                moveState = 2;
                Game.shiftIndicator = GameConfig.shiftIndicatorTime;
            }
        }
        updateMovement(delta);
        // Upshift rule: move past gear c once speed exceeds laneBoundaries[c] less 10% of its
        // distance from the midpoint below. With boundaries 100, 200, 300 and c = 2, the midpoint
        // is 150 and the threshold is 300 - 15 = 285.
        while (curveIndex < laneBoundaries.length - 1 && speed > laneBoundaries[curveIndex] - (curveIndex == 0 ? Game.toFixed(1)
                : (laneBoundaries[curveIndex] - (curveIndex == 1 ? laneBoundaries[curveIndex - 1] : laneBoundaries[curveIndex - 1] - (laneBoundaries[curveIndex - 1] - laneBoundaries[curveIndex - 2]) / 2)) * 10 / 100)) {
            curveIndex++;
        }
        // Downshift uses a wider 43% margin, which gives hysteresis: at c = 2 with the same
        // boundaries, speed must fall below 200 - 43 = 157 to drop to gear 1.
        while (curveIndex > 1 && speed < laneBoundaries[curveIndex - 1] - (curveIndex - 1 == 0 ? Game.toFixed(1)
                : (laneBoundaries[curveIndex - 1] - (curveIndex - 1 == 1 ? laneBoundaries[curveIndex - 1 - 1] : laneBoundaries[curveIndex - 1 - 1] - (laneBoundaries[curveIndex - 1 - 1] - laneBoundaries[curveIndex - 1 - 2]) / 2))
                * 43 / 100)) {
            curveIndex--;
        }
        // While boostDelay is pending, targetSpeed just follows the current speed.
        if (accelReady == 0) {
            targetSpeed = speed;
        } else if (moveState >= 2) {
            targetSpeed = laneBoundaries[curveIndex];
            // Uphill cells cap the target at the fifth gear boundary. Downhill cells and busy
            // frames add anchorY minus the top speed, which swaps the top speed for anchorY.
            if (posOnTrack >= 0 && posOnTrack < Game.trackLengths[lane] && Game.slopes[Game.trackOffsets[lane] + posOnTrack] > 0 && targetSpeed > laneBoundaries[4]) {
                targetSpeed = laneBoundaries[4];
            }
            if (busy || posOnTrack >= 0 && posOnTrack < Game.trackLengths[lane] && Game.slopes[Game.trackOffsets[lane] + posOnTrack] < 0) {
                targetSpeed = targetSpeed + this.anchorY - laneBoundaries[laneBoundaries.length - 1];
            }
            // Boost stages swap the top speed for anchorX, anchorY or anchorZ: a target of 300
            // with top 300 and anchorX 360 becomes 360.
            if (moveState == 3) {
                targetSpeed = targetSpeed + anchorX - laneBoundaries[laneBoundaries.length - 1];
            }
            if (moveState == 4) {
                targetSpeed = targetSpeed + this.anchorY - laneBoundaries[laneBoundaries.length - 1];
            }
            if (moveState == 5) {
                targetSpeed = targetSpeed + anchorZ - laneBoundaries[laneBoundaries.length - 1];
            }
        } else if (moveState == 1) {
            targetSpeed = 0;
        } else {
            targetSpeed = reverseSpeed;
        }
        // In the last 4 cells before the junction, while drifting above 90 km/h equivalent toward
        // a side with a tile (checked from Game.player's position), the target is set to 110 km/h
        // equivalent.
        if (!isFrozen && colorIndex == 0 && posOnTrack > Game.trackLengths[lane] + 10 - 4 && posOnTrack < Game.trackLengths[lane] + 10 && ((isTurnLeftKeyPressed() && speed >= 0 || isTurnRightKeyPressed() && speed < 0)
                && Game.tileLeft(Game.player.z, Game.player.direction) != 255 || (isTurnRightKeyPressed() && speed >= 0 || isTurnLeftKeyPressed() && speed < 0) && Game.tileRight(Game.player.z, Game.player.direction) != 255)
                && moveState != 0 && moveState != 1 && (Game.driftLeft || Game.driftRight) && speed > Game.toFixed(90) * 10 / 36) {
            targetSpeed = Game.toFixed(110) * 10 / 36;
        }
        // Driving with zero speed restarts bonusTimer. While running, it is cut short once the car
        // is braking or reversing below 50 km/h equivalent.
        if (moveState > 1 && speed == 0) {
            bonusTimer = GameConstants2.BOOST_TIME;
        }
        if (bonusTimer > 0) {
            bonusTimer -= delta;
            if (moveState < 2 && speed < Game.toFixed(50) * 10 / 36) {
                bonusTimer = 0;
            }
        }
        updateCollision(delta);
        int step = 3;
        // Lean limits scale with the speed band: band 5 gives hitsA 7 and hitsD 17.
        int speedBand = speed / GameConfig.speedStep;
        hitsA = speedBand + 2;
        hitsB = speedBand + 6;
        hitsC = speedBand + 8;
        hitsD = speedBand + 12;
        // Counter-steering against the current lean moves 4 per frame instead of 3.
        if (Game.demoMode < 0 && !Game.brakeRequested) {
            if (lateralOffset > 0) {
                if (isTurnRightKeyPressed()) {
                    step = 4;
                }
            } else if (lateralOffset < 0 && isTurnLeftKeyPressed()) {
                step = 4;
            }
            if (isTurnLeftKeyPressed()) {
                rightHoldCount = 0;
                leftHoldCount++;
                if (!racing) {
                    // Holding left grows the lean up to hitsD. On reaching it, racing is set when
                    // the track curve value here is below 3, and from then on the lean is pulled
                    // back toward hitsA. For example, 15 + 3 = 18 is clamped to 17.
                    if ((lateralOffset = step + lateralOffset) > hitsD) {
                        lateralOffset = hitsD;
                        if (Game.trackOffsets[lane] + posOnTrack >= 0 && Game.trackOffsets[lane] + posOnTrack < Game.curves.length && Game.curves[Game.trackOffsets[lane] + posOnTrack] < 3) {
                            racing = true;
                        }
                    }
                } else if ((lateralOffset -= step) < hitsA) {
                    lateralOffset = hitsA;
                }
            } else if (isTurnRightKeyPressed()) {
                leftHoldCount = 0;
                rightHoldCount++;
                if (!racing) {
                    if ((lateralOffset -= step) < -hitsD) {
                        lateralOffset = -hitsD;
                        if (Game.trackOffsets[lane] + posOnTrack >= 0 && Game.trackOffsets[lane] + posOnTrack < Game.curves.length && Game.curves[Game.trackOffsets[lane] + posOnTrack] > -3) {
                            racing = true;
                        }
                    }
                } else if ((lateralOffset = step + lateralOffset) > -hitsA) {
                    lateralOffset = -hitsA;
                }
            } else {
                racing = false;
                if (lateralOffset > 0) {
                    lateralOffset -= 3;
                } else if (lateralOffset < 0) {
                    lateralOffset += 3;
                }
                leftHoldCount = 0;
                rightHoldCount = 0;
            }
        }
        int boostIdle;
        if (boostDelay == 0) {
            boostIdle = 1;
        } else {
            boostIdle = 0;
        }
        // Surface 2 and surface 1 spawn dust effects, and surface 1 picks effect 7 or 8 by
        // wheelType.
        if (speed > 0 && boostIdle != 0) {
            int effect;
            if (surfaceType == 2) {
                effect = 9;
                drawTile(effect, GameConstants2.EFFECT_DUST, false, 10);
            } else if (surfaceType == 1) {
                effect = wheelType == 1 ? 7 : 8;
                drawTile(effect, GameConstants2.EFFECT_DUST, false, 10);
            }
            boolean wasAtTopSpeed = Game.atTopSpeed;
            // Top speed is only detected by exact equality with the last boundary. The rising edge
            // records Game.topSpeedTime.
            if (speed == laneBoundaries[laneBoundaries.length - 1]) {
                Game.atTopSpeed = true;
            } else {
                Game.atTopSpeed = false;
            }
            if (!wasAtTopSpeed && Game.atTopSpeed) {
                Game.topSpeedTime = Game.currentTime;
            }
        }
        if (isSliding) {
            // The slide bonus is toFixed(slideDistance) / 300, capped at Game.slideBonusCap, then
            // multiplied by 6.
            int slideBonus = Game.toFixed(slideDistance) / 300;
            Game.showBonus(500, 1, 1, Game.fromFixed((slideBonus > Game.slideBonusCap ? Game.slideBonusCap : slideBonus) * 6));
            SoundPlayer.play(24, 1, 1);
            drawTile(6, GameConstants2.EFFECT_SPARK, false, 8);
        }
        // The wobble interval depends on |frameOffset|: 0 is straight, 1 a turn, anything larger a
        // sharp turn.
        if (speed > 0 && (wobbleTimer -= delta) <= 0) {
            wobbleOffset = Game.randomRange(-1, 2);
            if (frameOffset == 0) {
                wobbleTimer += GameConstants2.WOBBLE_STRAIGHT;
            } else if (Game.abs(frameOffset) == 1) {
                wobbleTimer += GameConstants2.WOBBLE_TURN;
            } else {
                wobbleTimer += GameConstants2.WOBBLE_SHARP;
            }
        }
        // updateCamera runs here only when not boosting and last frame's frameOffset was 0.
        // Boosting always uses updateCamera instead of drawPart.
        if (boostIdle != 0 && prevFrameOffset == 0) {
            updateCamera();
        }
        if (boostIdle != 0) {
            drawPart(delta, GameConstants2.CAMERA_SPEED, 1, frameOffset != 0 || bonusTimer > GameConstants2.BOOST_TIME - GameConstants2.BOOST_FADE);
        } else {
            updateCamera();
        }
        updateSmokeEffect(delta);
        if (Game.demoMode < 0) {
            if (Game.jumpPending) {
                // Jump distance in 1/2048-cell units runs from jumpStart to jumpTarget, or to the
                // player's current position when no target is set (-1).
                Game.jumpDistance = Game.jumpTarget != -1 ? Game.jumpTarget - Game.jumpStart : (Game.player.posOnTrack << 11) + Game.player.posFraction - Game.jumpStart;
                // A pending jump starts only while airTime is below three times the distance; it
                // opens the fade at 0 and sets the start jump state.
                if (Game.airTime < Game.jumpDistance * 3) {
                    Game.prepareJump();
                    Game.jumpStarted = true;
                    Game.actionActive = true;
                    Game.fadeLevel = 0;
                    Game.jumpVisible = true;
                    Game.jumpState = GameConfig.jumpStateStart;
                }
            }
            if (Game.actionActive || Game.jumpCooling && Game.jumpCooldown == 0) {
                Game.jumpDistance = Game.jumpTarget != -1 ? Game.jumpTarget - Game.jumpStart : (Game.player.posOnTrack << 11) + Game.player.posFraction - Game.jumpStart;
            }
            // During an action, fadeLevel climbs 6 per frame up to 30, and a slide cancels the
            // jump. Afterwards it falls by 6, and on reaching 0 it steps to -1 and sets
            // Game.landed. The start and finish stages wait for that -1.
            if (Game.actionActive) {
                Game.jumpPending = false;
                if (isSliding) {
                    Game.jumpStarted = false;
                    Game.actionActive = false;
                    Game.jumpState = 0;
                    Game.jumpVisible = false;
                } else if (Game.fadeLevel < 30) {
                    Game.fadeLevel += 6;
                }
            } else if (Game.fadeLevel > 0) {
                Game.fadeLevel -= 6;
            } else if (Game.fadeLevel == 0) {
                Game.fadeLevel--;
                Game.landed = true;
            }
            if (isSliding && Game.airTime != 0) {
                if (Game.jumpDistance > 0) {
                    // The landing length is stored in tenths of a cell: 7168 units becomes 35.
                    Game.addStat(0, Game.lastJumpLength = Game.jumpDistance * 10 >> 11);
                    if (Game.bonusPending) {
                        Game.bonusScore += (long) Game.bonusValue;
                        Game.bonusPending = false;
                    }
                    if (Game.raceMode == 6) {
                        Game.raceOver = true;
                        Game.raceWon = checkFailConditions();
                        Game.lastJumpLength = 0;
                    }
                    if (Game.raceMode == 20 && Game.jumpCount >= Game.levelGoals[Game.currentLevel]) {
                        Game.raceOver = true;
                        Game.raceWon = false;
                    }
                }
                Game.totalJumpLength += Game.abs(Game.jumpDistance * 10 / 2048);
                // Landings after more than 5000 of airTime get the long landing delay, and airTime
                // is reset for the next jump.
                if (Game.airTime > 5000) {
                    Game.jumpCooldown = GameConfig.longLandingDelay;
                } else {
                    Game.jumpCooldown = GameConfig.shortLandingDelay;
                }
                Game.airTime = 0;
            }
            // The landing delay counts down by frameDelta. Once it goes negative, cooling ends and
            // the delay is zeroed.
            if (Game.jumpCooling && Game.jumpCooldown != 0) {
                if (Game.jumpCooldown < 0) {
                    Game.jumpCooling = false;
                    Game.jumpCooldown = 0;
                } else {
                    Game.jumpCooldown -= Game.frameDelta;
                }
            }
        }
        // keep the car between the road edges
        if (forceRedraw || blockedLeft != 0 || blockedRight != 0 || Game.demoMode >= 0) {
            // Edge clamp: crossing a blocked bound pushes lateralPos back inside by
            // segmentLengths[6 - frameOffset] on the right and segmentLengths[frameOffset + 6] on
            // the left. The drawBlock code depends on whether laneIndex was still inside the bound
            // (11 or 10) or a wall is present (2 or 1).
            if (lateralPos >= rightBound() && (blockedRight != 0 || Game.demoMode >= 0)) {
                if (laneIndex < rightBound()) {
                    drawBlock(11, speed, false);
                } else if (Game.demoMode < 0 && wallRight != 0) {
                    drawBlock(2, speed, false);
                }
                lateralPos = rightBound() - segmentLengths[6 - frameOffset];
            } else if (lateralPos <= leftBound() && (blockedLeft != 0 || Game.demoMode >= 0)) {
                if (laneIndex > leftBound()) {
                    drawBlock(10, speed, false);
                } else if (Game.demoMode < 0 && wallLeft != 0) {
                    drawBlock(1, speed, false);
                }
                lateralPos = leftBound() + segmentLengths[frameOffset + 6];
            }
        }
        int headingDelta = heading - Game.cameraHeading;
        // The camera step is delta / segmentLengths[27] scaled by tick >> 12, plus one toward the
        // target. With delta 400, divisor 4 and tick 1024, that is 25 + 1 = 26 per frame.
        int headingStep = (headingDelta / segmentLengths[27] * Game.tick >> 12) + (headingDelta >= 0 ? 1 : -1);
        // Close to the target, the camera moves by the tick-scaled delta alone; cameraLag always
        // accumulates the same move.
        if (Game.abs(headingDelta) < Game.abs(headingStep)) {
            Game.cameraHeading += Game.tick * headingDelta >> 12;
            int previousLag = Game.cameraLag;
            Game.cameraLag = (headingDelta * Game.tick >> 12) + previousLag;
        } else {
            Game.cameraHeading += headingStep;
            Game.cameraLag += headingStep;
        }
        // Set once per race when posOnTrack hits exactly 4, 3 or 2 cells before the junction at
        // the matching speed, so a frame that skips that cell does not set it.
        if (!Game.nearEdgeWarned) {
            if (posOnTrack == Game.trackLengths[lane] + 10 - 4 && speed > Game.toFixed(90) * 10 / 36) {
                Game.nearEdgeWarned = true;
            } else if (posOnTrack == Game.trackLengths[lane] + 10 - 3 && speed > Game.toFixed(55) * 10 / 36) {
                Game.nearEdgeWarned = true;
            } else if (posOnTrack == Game.trackLengths[lane] + 10 - 2 && speed <= Game.toFixed(55) * 10 / 36) {
                Game.nearEdgeWarned = true;
            }
        }
        // Movement is applied last, after speed, heading and lateral position are final for this
        // frame.
        applyMovement();
        if (!Game.tutorialShown && Game.raceMode == 11) {
            Game.tutorialPending = true;
        }
    }

    /**
     * Sums laneWidths per gear up to the gear whose boundary reaches 100 km/h equivalent, each
     * reduced by discount percent. That gear counts only the share of its range below the
     * threshold. With widths 10, 20, boundaries 50, 200 and threshold 100, the total is 10 +
     * 20·50/150 = 16 before fromFixed(total * 1000).
     */
    final int computeCostWithDiscount(int discount) {
        int total = 0;
        for (int index = 0; index < laneBoundaries.length; index++) {
            if (laneBoundaries[index] >= Game.toFixed(100) * 10 / 36) {
                total = laneWidths[index] * (100 - discount) / 100 * (Game.toFixed(100) * 10 / 36 - laneBoundaries[index - 1]) / (laneBoundaries[index] - laneBoundaries[index - 1]) + total;
                break;
            }
            total += laneWidths[index] * (100 - discount) / 100;
        }
        return Game.fromFixed(total * 1000);
    }

    /**
     * Forwards to drawBlock with its last argument set to true.
     */
    final void applyModifier(int type, int value) {
        drawBlock(type, value, true);
    }

    /**
     * Applies the stat row for the part's current level (upgradeLevels - 1); level 0 changes
     * nothing. Every call multiplies the tables again, so calling twice for the same part
     * compounds the bonus.
     */
    public final void applyUpgrade(int part) {
        if (Game.upgradeLevels[part] > 0) {
            int level = Game.upgradeLevels[part] - 1;
            // Stat 3 adds to boostCapacity in fixed units, and stat 8 adds to boostCharges.
            boostCapacity += Game.toFixed(Game.upgradeStats[part][level][3]);
            boostCharges += Game.upgradeStats[part][level][8];
            // Stat 6 is a handling percentage: handling 200 with stat 10 becomes 220.
            handling = handling * (Game.upgradeStats[part][level][6] + 100) / 100;
            int steeringBonus = Game.upgradeStats[part][level][4];
            // Stat 4 scales the three turn-rate slots 14 to 16 by the same percentage.
            segmentLengths[14] = (short) (segmentLengths[14] * (steeringBonus + 100) / 100);
            segmentLengths[15] = (short) (segmentLengths[15] * (steeringBonus + 100) / 100);
            segmentLengths[16] = (short) ((steeringBonus + 100) * segmentLengths[16] / 100);
            int reduction = Game.upgradeStats[part][level][5];
            // Stat 5 cuts every laneWidths entry by a percentage, which lowers
            // computeCostWithDiscount.
            for (int index = 0; index < laneWidths.length; index++) {
                laneWidths[index] = laneWidths[index] * (100 - reduction) / 100;
            }
            int topSpeedBonus = Game.upgradeStats[part][level][7];
            // Stat 7 raises the top speed and anchorX and anchorY by a percentage. anchorZ and the
            // lower gear boundaries are left unchanged.
            laneBoundaries[laneBoundaries.length - 1] = laneBoundaries[laneBoundaries.length - 1] * (topSpeedBonus + 100) / 100;
            anchorX = anchorX * (topSpeedBonus + 100) / 100;
            anchorY = (topSpeedBonus + 100) * anchorY / 100;
        }
    }
}
