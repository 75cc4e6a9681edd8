/*
 * Advances one car by one frame in a single long update(dt) pass that mixes race rules with
 * driving physics. The pass first settles stage timers and win or loss conditions on GameScreen,
 * then runs a staged slow-down once a race is decided. It then turns key state into steerInput,
 * steerVelocity and three headings, makes the brake and nitro decisions, shifts gears, picks
 * targetSpeed and hands off to updateMovement2. After movement it updates slide, effects and jump
 * scoring, pins lateral against the road edges and eases the camera toward heading, finishing with
 * updateSteer2. Static fields such as the slide limits, hold counters, skidTimer and finishTimer
 * are shared by every Vehicle, so each call overwrites them for all cars.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr320;

/**
 * Driving tuning lives on each instance (stats, gearSpeeds, the boost speeds), while race-wide
 * coordination lives on GameScreen. Most race outcomes here are read from GameScreen.player, so
 * the player's fields matter even when another car runs update.
 */
final class Vehicle implements GameConstants {
    static int sharedCounter;
    /**
     * Shared skid countdown in dt units. It is reloaded to SKID_DURATION when braking starts or
     * when a driving car is stuck at zero speed, and zeroed early once a non-driving car drops
     * below the 50 threshold.
     */
    static int skidTimer;
    /**
     * Counts down by dt and is pinned to -1 once it reaches zero or below, so -1 reads as expired.
     */
    static int idleTicks;
    /**
     * Latches true when a held slide reaches slideMaxLimit on a suitable bank value; after that,
     * holding the same key pulls slideVelocity back toward slideMinLimit. It is cleared only when
     * neither left nor right is held.
     */
    static boolean slideDirection;
    /**
     * The value -999 marks "not yet started"; the first reversed or chase frame copies steering
     * into it, and then it moves one unit per frame toward -4 or +4.
     */
    private static int driftLean;
    /**
     * Consecutive frames with right held; reset whenever left is held or both are released, and
     * compared against holdThreshold to engage chaseActive.
     */
    private static int rightHoldFrames;
    /**
     * Signed slide amount, positive for left and negative for right, kept between the slide limits
     * below while a direction is held.
     */
    private static int slideVelocity;
    /**
     * The four slide limits are recomputed at the start of every slide step from speed /
     * Clock.speedPerSway, so they widen as the car goes faster.
     */
    private static int slideMinLimit;
    private static int slideLowLimit;
    private static int slideMidLimit;
    private static int slideMaxLimit;
    private static int jitter;
    /**
     * Reloaded with one of three JITTER_INTERVAL values chosen by the size of steering each time
     * it runs out while moving forward.
     */
    private static int jitterTimer;
    /**
     * Shared by both finish sequences; reset on every stage change and compared against
     * GameLoop.toFixed(...)/1000 thresholds.
     */
    private static int finishTimer;
    private static int leftHoldFrames;
    /**
     * Rewritten every input frame; when true the heading caps and the lateral edge clamp both
     * apply.
     */
    private static boolean restrictLateral;
    static Vehicle activeCar;
    private static int[] modeLevels = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 2, 3};
    /**
     * One-shot flag consumed on screen 84 whether or not the current car index plays the start
     * sound.
     */
    public static boolean playStartSound = false;
    private static int[] bonusTimes = new int[5];
    private static int[] lapCounts = new int[5];
    private static int[] targetSegments = new int[5];
    private static int[] targetCells = new int[5];
    /**
     * Scratch buffer reused by the braking path: it is refilled for GameScreen.currentNode before
     * each exit count, so no value carries over between calls.
     */
    private static boolean[] blockedDirs = new boolean[4];
    int carIdx;
    boolean active;
    int accel;
    int decel;
    int idleSpeed;
    int[] gearRatios;
    /**
     * Tuning table read at fixed indices: 15–18 drive turn rate, steering limit and self-centring,
     * 20/21 grip, 24 the hard-steer threshold, 25/26 body catch-up, 27 camera lag, and 6 -
     * steering the edge inset.
     */
    short[] stats;
    int boostSpeedLow;
    int boostSpeedMid;
    int boostSpeedHigh;
    /**
     * Picks targetSpeed: 0 uses idleSpeed, 1 means stop (target 0), 2 the current gear speed, and
     * 3, 4 and 5 add boostSpeedLow, boostSpeedMid and boostSpeedHigh on top of it.
     */
    int driveState;
    int speed;
    int state;
    int damage;
    int health;
    /**
     * Indexed by gear; the last entry acts as top speed for grip scaling, boost offsets and the
     * top-speed flag, and entry 4 is the uphill cap. Shifting assumes the entries rise with the
     * index.
     */
    int[] gearSpeeds;
    int pathFraction;
    int pathCell;
    /**
     * Zero means the player steers this car. Any non-zero value disables key steering and makes
     * targetSpeed simply follow speed.
     */
    int controlLock;
    int pathTarget;
    int pathStep;
    int laneIndex;
    int laneTarget;
    int laneOffset;
    int animVariant;
    int laneTimer;
    public int distanceToTarget;
    int gear;
    int boostTimer;
    int nitroCharge;
    /**
     * Value 1 takes a separate path: its stage and finish handling run first, and its keys are
     * consumed before input is read.
     */
    public int controllerType;
    int targetSpeed;
    boolean driftLeft;
    boolean driftRight;
    int steering;
    int landingPos;
    int jumpLength;
    int airTime;
    int heading;
    int visualHeading;
    int bodyHeading;
    int segmentPos;
    int lateral;
    int prevLateral;
    int segmentFraction;
    boolean inputLocked;
    boolean jumpPending;
    boolean jumpStarted;
    boolean nitroActive;
    boolean jumpActive;
    /**
     * Percentage from 100 at rest down to the grip stat at top speed; it scales steering rate,
     * heading change and body catch-up.
     */
    private int gripFactor;
    private int prevSteering;
    private int steerVelocity;
    private int steerMode;
    private int steerDir;
    private int steerInput;
    private int turnSide;
    /**
     * 0 while racing; 1 through 6 step the finish slow-down, moving on through timers, speed
     * thresholds and overlayLevel.
     */
    public byte finishStage;
    private boolean steeringHeld;
    private boolean pendingClear;
    private int landingImpact;
    private int terrainType;
    private int lastAction;
    private boolean bonusPending;
    private boolean landed;
    private boolean checkpointHit;
    private boolean wonFlag;
    private boolean finishedFlag;
    private boolean downhill;
    int segment;
    int lane;
    int direction;
    int node;
    int checkpointIndex = 0;
    int lapCount = 0;
    int bonusCount = 0;
    int multiplier = 1;
    /**
     * Used as the count of filled entries in path: path[id - 1] is read as the last entry and the
     * chase loop stops before it.
     */
    private int id = 0;
    /**
     * Filled by buildPath with segment ids along the route from this car to another; the chase
     * distance walks these entries.
     */
    private int[] path = new int[100];
    int collisionState;

    /**
     * Order matters: the race-rule section may set finishStage and blockLeft/blockRight before
     * input is read, input writes steerVelocity and the headings before the heading caps run, and
     * targetSpeed must be final before updateMovement2 moves the car. Timers such as finishTimer,
     * boostTimer, skidTimer, jitterTimer and idleTicks move by dt, while the stage and race clocks
     * move by GameLoop.frameMillis.
     */
    final void update(int dt) {
        // Plays the start sound once for car indices 9, 8 and 3; the flag is cleared even for
        // other cars, so only the first car updated on screen 84 gets the chance.
        if (GameScreen.curScreen == 84 && playStartSound) {
            if (carIdx == 9 || carIdx == 8 || carIdx == 3) {
                SoundManager.play(27, 1, 1);
            }
            playStartSound = false;
        }
        // Repeats the warning sound on every frame in which a timed race from the listed ids has
        // under 10000 of stageTime left; the value 65535 skips it.
        if (!GameScreen.eventMode && GameScreen.stageTime != 65535L && GameScreen.flagStatus[GameScreen.curRace] != 0
                && (GameScreen.raceId == 19 || GameScreen.raceId == 20 || GameScreen.raceId == 4 || GameScreen.raceId == 5
                || GameScreen.raceId == 2 || GameScreen.raceId == 17 || GameScreen.raceId == 22 || GameScreen.raceId == 10
                || GameScreen.raceId == 23) && GameScreen.stageTime < 10000L) {
            SoundManager.play(21, 1, 2);
        }
        // Path for controllerType 1 while play has not been halted by a negative gamePlayFlag:
        // stage end wins immediately, otherwise stageTime counts down and the finish sequence
        // runs.
        if (!GameScreen.lostGame && controllerType == 1 && GameScreen.gamePlayFlag > -1) {
            // A stage end here always counts as a win and jumps to level 54; gamePlayFlag -1 keeps
            // this block from running again.
            if (checkStageEnd() && !GameScreen.lostGame) {
                GameScreen.gamePlayFlag = -1;
                GameScreen.currentRank = GameScreen.gameState;
                GameScreen.lostGame = true;
                GameScreen.wonGame = true;
                GameScreen.victoryFlag = true;
                GameScreen.initNormalLevel(54);
            } else {
                // Decremented only while positive, so stageTime stops moving once it hits zero or
                // below.
                if (GameScreen.stageTime > 0L) {
                    GameScreen.stageTime -= (long) GameLoop.frameMillis;
                }
                // gamePlayFlag 0 runs the finish slow-down; a positive value freezes the car and
                // only advances the fade.
                if (GameScreen.gamePlayFlag == 0) {
                    // While finishing, the car is forced to stop mode (driveState 1) if moving, or
                    // held at zero speed otherwise.
                    if (finishStage != 0) {
                        if (speed > 0) {
                            driveState = 1;
                            targetSpeed = 0;
                            boostTimer = 0;
                        } else {
                            speed = 0;
                            targetSpeed = 0;
                            boostTimer = 0;
                        }
                        finishTimer += dt;
                        switch (finishStage) {
                            case 1:
                                // Stages 1 and 2 are pure delays; each needs finishTimer to pass
                                // GameLoop.toFixed(200)/1000 and then resets it for the next
                                // stage.
                                if (finishTimer > GameLoop.toFixed(200) / 1000) {
                                    finishTimer = 0;
                                    finishStage = 2;
                                }
                                break;
                            case 2:
                                if (finishTimer > GameLoop.toFixed(200) / 1000) {
                                    finishTimer = 0;
                                    finishStage = 3;
                                }
                                break;
                            case 3:
                                // Stages 3 and 4 wait for speed to fall below 20 and then 10, each
                                // passed through the same * 10 / 36 conversion used for every
                                // speed threshold in this method.
                                if (speed <= GameLoop.toFixed(20) * 10 / 36) {
                                    finishStage = 4;
                                }
                                break;
                            case 4:
                                if (speed <= GameLoop.toFixed(10) * 10 / 36) {
                                    finishTimer = 0;
                                    finishStage = 5;
                                }
                                break;
                            case 5:
                                if (speed <= 0) {
                                    finishTimer = 0;
                                    // Stage 6 is entered only after the jump overlay has fully
                                    // closed (overlayLevel -1), so an open overlay holds the car
                                    // at stage 5.
                                    if (GameScreen.overlayLevel == -1) {
                                        finishStage = 6;
                                    }
                                }
                                break;
                            case 6:
                                if (speed <= 0) {
                                    finishStage = 0;
                                    GameScreen.gamePlayFlag = 2;
                                    // Input is reset only when the last action was 15, 4 or 5,
                                    // before initHost is called.
                                    if (lastAction == 15 || lastAction == 4 || lastAction == 5) {
                                        resetInput();
                                    }
                                    GameScreen.initHost();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (GameScreen.gamePlayFlag > 0) {
                    speed = 0;
                    targetSpeed = 0;
                    boostTimer = 0;
                    GameScreen.updateFade();
                }
            }
        }
        // Counts down by dt; once at or below zero it is clamped to -1 instead of running further
        // negative.
        if (idleTicks > 0) {
            idleTicks -= dt;
        } else {
            idleTicks = -1;
        }
        // The wall and block flags are locals rebuilt every frame; blockLeft and blockRight first
        // come from the finish logic and may be overwritten by the junction checks.
        int wallLeft = 0;
        downhill = false;
        int blockLeft;
        int blockRight;
        if (controllerType != 1) {
            // The steering from the previous frame is kept so that stopSkid can run after steering
            // comes back from zero.
            prevSteering = steering;
            updateTimer(dt);
            // A stationary car reports step 3 to GameScreen every frame it has no forward speed.
            if (speed <= 0) {
                GameScreen.finishStep(3);
            }
            // Stage end decides the result once; mode 22 with bonusTimer still positive counts as
            // a loss, every other mode as a win.
            if (checkStageEnd() && !GameScreen.lostGame) {
                GameScreen.currentRank = GameScreen.gameState;
                GameScreen.lostGame = true;
                if (GameScreen.raceId == 22 && GameScreen.bonusTimer > 0L) {
                    GameScreen.wonGame = false;
                } else {
                    GameScreen.wonGame = true;
                    GameScreen.victoryFlag = true;
                }
                GameScreen.initNormalLevel(54);
            } else if (!GameScreen.lostGame && !GameScreen.eventMode) {
                // A flagStatus of 0 or 65535 makes stageTime count up as elapsed time; any other
                // value makes it a countdown clamped at zero just below.
                if (GameScreen.flagStatus[GameScreen.curRace] != 0 && GameScreen.flagStatus[GameScreen.curRace] != 65535) {
                    if (GameScreen.stageTime > 0L) {
                        GameScreen.stageTime -= (long) GameLoop.frameMillis;
                    }
                } else {
                    GameScreen.stageTime += (long) GameLoop.frameMillis;
                }
                if (GameScreen.stageTime < 0L) {
                    GameScreen.stageTime = 0L;
                }
                GameScreen.raceTimer += GameLoop.frameMillis;
                GameScreen.adjustStat(5, GameLoop.frameMillis);
                // Modes 7 and 16 take the chase-distance branch; the other modes check their own
                // end rules here.
                if (GameScreen.raceId != 7 && GameScreen.raceId != 16) {
                    if (GameScreen.raceId == 9) {
                        // Mode 9: the player's health reaching zero ends the race as a win with
                        // gameState 4.
                        if (GameScreen.player.health <= 0) {
                            GameScreen.wonGame = true;
                            GameScreen.lostGame = true;
                            GameScreen.currentRank = GameScreen.gameState;
                            GameScreen.gameState = 4;
                        }
                    } else if (GameScreen.raceId == 18) {
                        if (GameScreen.player.health <= 0) {
                            GameScreen.wonGame = true;
                            GameScreen.lostGame = true;
                            GameScreen.currentRank = GameScreen.gameState;
                            GameScreen.gameState = 4;
                        }
                        // Mode 18 checks both sides: the player's health at zero wins, the first
                        // opponent's health at zero loses, and a loss checked later overrides a
                        // win from the same frame.
                        if (GameScreen.actors2[0].health <= 0) {
                            GameScreen.wonGame = false;
                            GameScreen.lostGame = true;
                            GameScreen.currentRank = GameScreen.gameState;
                            GameScreen.gameState = 1;
                        }
                    } else if (GameScreen.raceId == 17) {
                        // Mode 17 wins once raceTimer passes flagStatus seconds or progressPercent
                        // reaches exactly 100.
                        if (GameScreen.raceTimer > GameScreen.flagStatus[GameScreen.curRace] * 1000) {
                            GameScreen.wonGame = true;
                            GameScreen.lostGame = true;
                            GameScreen.gameState = 4;
                            GameScreen.currentRank = 4;
                            GameScreen.victoryFlag = true;
                        }
                        if (GameScreen.progressPercent == 100) {
                            GameScreen.wonGame = true;
                            GameScreen.lostGame = true;
                            GameScreen.gameState = 4;
                            GameScreen.currentRank = 4;
                        }
                    } else if (GameScreen.raceId == 21) {
                        // Mode 21: holdTimer grows only on frames with no collision at or above
                        // the race's minimum km/h, and the race ends as a loss once it reaches
                        // targetValues seconds.
                        short minSpeed = GameScreen.raceParams[2][GameScreen.curRace];
                        int kmh = GameLoop.absValue(GameScreen.toKmh(speed));
                        if (GameScreen.holdTimer >= GameScreen.targetValues[GameScreen.curRace] * 1000) {
                            GameScreen.wonGame = false;
                            GameScreen.lostGame = true;
                        } else if (collisionState == 0 && kmh >= minSpeed) {
                            GameScreen.holdTimer += (long) GameLoop.frameMillis;
                        }
                    } else if (!GameScreen.lostGame && GameScreen.raceId == 22) {
                        // Mode 22 ends as a win when bonusTimer runs out; the timer drains only
                        // while the car is slower than the race's speed threshold.
                        if (GameScreen.bonusTimer <= 0L) {
                            GameScreen.wonGame = true;
                            GameScreen.lostGame = true;
                            GameScreen.gameState = 4;
                            GameScreen.currentRank = 4;
                        }
                        if (GameLoop.absValue(GameScreen.toKmh(speed)) < GameScreen.speedThresholds[GameScreen.curRace]) {
                            GameScreen.bonusTimer -= (long) GameLoop.frameMillis;
                        }
                    }
                } else {
                    // Chase modes: measure the path distance between the player and the target car
                    GameScreen.prevChaseDistance = GameScreen.chaseDistance;
                    // Distance is measured from the player to the last opponent slot, which is the
                    // chase target.
                    Vehicle chaser = GameScreen.player;
                    Vehicle target = GameScreen.actors2[GameScreen.opponentCount - 1];
                    // buildPath fills chaser.path and chaser.id, which the rest of this block
                    // depends on.
                    buildPath(chaser, target);
                    int startLength;
                    int startOffset;
                    // Each segment is treated as segmentLengths + 10 cells of 2048 fraction units;
                    // the first path entry decides whether the chaser's remaining length is
                    // counted from the far end or the near end of its segment.
                    if (chaser.path[0] != 0 && chaser.path[0] != 3) {
                        startLength = GameScreen.segmentLengths[chaser.segment] + 10 - chaser.pathCell;
                        startOffset = chaser.pathFraction;
                    } else {
                        startLength = chaser.pathCell + 10;
                        startOffset = 2048 - chaser.pathFraction;
                    }
                    int endLength;
                    int endOffset;
                    // The last path entry decides, the same way, which end of the target's segment
                    // its share of the distance is measured from.
                    if (chaser.path[chaser.id - 1] != 0 && chaser.path[chaser.id - 1] != 3) {
                        endLength = target.pathCell + 10;
                        endOffset = 2048 - target.pathFraction;
                    } else {
                        endLength = GameScreen.segmentLengths[target.segment] + 10 - target.pathCell;
                        endOffset = target.pathFraction;
                    }
                    int distance;
                    if (chaser.segment == target.segment) {
                        // On a shared segment the gap is plain cell and fraction difference; for
                        // example chaser cell 5 fraction 100 and target cell 3 fraction 50 give
                        // 4096 + 100 - 50 = 4146.
                        int cellDiff = chaser.pathCell - target.pathCell << 11;
                        distance = chaser.pathFraction + cellDiff - target.pathFraction;
                    } else {
                        int onPath = 0;
                        distance = 0;
                        // Length starts at the chaser's own segment, then adds each whole segment
                        // in between and finally the target's partial segment; entries before the
                        // chaser's segment are skipped because onPath is still 0.
                        for (int k = 1; k < chaser.id - 1; k++) {
                            int seg = chaser.path[k];
                            if (seg == chaser.segment) {
                                onPath = 1;
                                distance = (startLength << 11) - startOffset;
                            } else if (onPath != 0) {
                                if (seg == target.segment) {
                                    distance += (endLength << 11) - endOffset;
                                } else {
                                    distance += GameScreen.segmentLengths[seg] + 10 << 11;
                                }
                            }
                        }
                    }
                    // Fraction units become display units by * 10 >> 11; the 4146 example gives
                    // 41460 >> 11 = 20.
                    GameScreen.chaseDistance = GameLoop.absValue(GameLoop.absValue(distance) * 10 >> 11);
                    // Mode 7: distanceTimer runs while the gap is over 70 and resets otherwise; a
                    // gap under 1, or the timer reaching escapeTimeLimit, ends the race.
                    if (GameScreen.raceId == 7) {
                        if (GameScreen.chaseDistance > 70) {
                            GameScreen.distanceTimer += (long) GameLoop.frameMillis;
                        } else if (GameScreen.chaseDistance <= 70) {
                            GameScreen.distanceTimer = 0L;
                        }
                        if (GameScreen.chaseDistance < 1) {
                            GameScreen.wonGame = true;
                            GameScreen.lostGame = true;
                            GameScreen.currentRank = GameScreen.gameState;
                            GameScreen.gameState = 4;
                        }
                        if (GameScreen.distanceTimer >= Clock.escapeTimeLimit) {
                            GameScreen.wonGame = true;
                            GameScreen.lostGame = true;
                            GameScreen.currentRank = GameScreen.gameState;
                            GameScreen.gameState = 4;
                        }
                    } else if (GameScreen.raceId == 16) {
                        // Mode 16: distanceTimer runs while the gap is 90 or more and resets below
                        // that; reaching catchTimeLimit ends the race.
                        if (GameScreen.chaseDistance >= 90) {
                            GameScreen.distanceTimer += (long) GameLoop.frameMillis;
                        } else {
                            GameScreen.distanceTimer = 0L;
                        }
                        if (GameScreen.distanceTimer >= Clock.catchTimeLimit) {
                            GameScreen.wonGame = true;
                            GameScreen.lostGame = true;
                            GameScreen.currentRank = GameScreen.gameState;
                            GameScreen.gameState = 4;
                        }
                    }
                    if (GameLoop.absValue(GameScreen.prevChaseDistance - GameScreen.chaseDistance) >= 2) {}
                }
            }
            if (GameScreen.raceId == 16 || GameScreen.raceId == 18) {
                evaluateWin();
            }
            // Reaching a checkpoint advances checkpointIndex; when the player has passed every
            // cell in cellTable and laps remain, the index wraps to 0 and a lap is counted, except
            // in mode 11.
            if (isActive() && !GameScreen.lostGame) {
                GameScreen.racePhase = true;
                checkpointIndex++;
                if (GameScreen.player.checkpointIndex >= GameScreen.cellTable[GameScreen.curRace].length) {
                    if (lapCount < GameScreen.waypointCount[GameScreen.curRace] && GameScreen.waypointCount[GameScreen.curRace] > 1) {
                        checkpointIndex = 0;
                        if (GameScreen.raceId != 11) {
                            lapCount++;
                            // Mode 8 counts laps separately in lapCounter; passing lapGoal ends
                            // the race as a win with rank lapGoal + 1.
                            if (GameScreen.raceId == 8 && ++GameScreen.lapCounter == GameScreen.lapGoal + 1 && !GameScreen.lostGame) {
                                GameScreen.lapCounter = 0;
                                GameScreen.currentRank = GameScreen.gameState = GameScreen.lapGoal + 1;
                                GameScreen.lostGame = true;
                                GameScreen.wonGame = true;
                            }
                        }
                    }
                    // Modes 9 and 18 set gameState 1 at the end of every full circuit while the
                    // player still has health.
                    if ((GameScreen.raceId == 9 || GameScreen.raceId == 18) && GameScreen.player.health > 0) {
                        GameScreen.gameState = 1;
                    }
                }
                // While checkpoints remain, the next target segment and cell are published to
                // GameScreen and mirrored into nextLevelId and speedLimit for this race.
                if (checkpointIndex < GameScreen.raceOrder[GameScreen.curRace].length) {
                    GameScreen.targetSegment = GameScreen.raceOrder[GameScreen.curRace][GameScreen.player.checkpointIndex];
                    GameScreen.targetCell = GameScreen.cellTable[GameScreen.curRace][GameScreen.player.checkpointIndex];
                    GameScreen.targetProgress = 0;
                    GameScreen.nextLevelId[GameScreen.curRace] = GameScreen.targetSegment;
                    GameScreen.speedLimit[GameScreen.curRace] = GameScreen.targetCell;
                    GameScreen.initHost2();
                    // Timed races add checkpointBonus seconds to stageTime and zero the camera and
                    // delta state.
                    if (GameScreen.flagStatus[GameScreen.curRace] > 0) {
                        GameScreen.stageTime += (long) (GameScreen.checkpointBonus[GameScreen.curRace] * 1000);
                        GameScreen.deltaTimer = 0;
                        GameScreen.targetCamHeight = 0;
                        GameScreen.carLongitudinal = 0;
                    }
                } else {
                    // Outside modes 4 and 6 the race ends when it has at most one lap or all laps
                    // are done, and the win is taken from evaluateWin.
                    if (GameScreen.raceId != 4 && GameScreen.raceId != 6 && (GameScreen.waypointCount[GameScreen.curRace] <= 1
                            || GameScreen.waypointCount[GameScreen.curRace] > 1 && lapCount >= GameScreen.waypointCount[GameScreen.curRace])) {
                        GameScreen.currentRank = GameScreen.gameState;
                        GameScreen.lostGame = true;
                        GameScreen.wonGame = evaluateWin();
                    }
                    // Modes 4 and 5 end on the last checkpoint whatever the lap count.
                    if (GameScreen.raceId == 4 || GameScreen.raceId == 5) {
                        GameScreen.currentRank = GameScreen.gameState;
                        GameScreen.lostGame = true;
                        GameScreen.wonGame = evaluateWin();
                    }
                    // Mode 16 also wins when the first opponent is active and in state 13.
                    if (GameScreen.raceId == 16 && GameScreen.actors2[0] != null && GameScreen.actors2[0].active && GameScreen.actors2[0].state == 13) {
                        GameScreen.gameState = 4;
                        GameScreen.currentRank = 4;
                        GameScreen.lostGame = true;
                        GameScreen.wonGame = true;
                    }
                }
            }
            // The finish sequence starts only under manual driving (autoMode < 0), once per
            // result; a loss also updates the race state and clears racePhase right away.
            if (GameScreen.autoMode < 0 && finishStage == 0 && GameScreen.lostGame) {
                finishTimer = 0;
                finishStage = 1;
                steerMode = 3;
                if (!GameScreen.wonGame) {
                    GameScreen.updateRaceState(true);
                    GameScreen.racePhase = false;
                }
            }
            if (finishStage != 0 && controllerType != 1) {
                // Race over: slow the car down and move on to the result screen
                int readyForSlot = 0;
                // Pinning checkpointIndex to the end stops more checkpoint events, and
                // restrictLateral with blockLeft keeps the coasting car inside the road.
                checkpointIndex = GameScreen.raceOrder[GameScreen.curRace].length;
                restrictLateral = true;
                blockLeft = 1;
                if (speed > 0) {
                    driveState = 1;
                    targetSpeed = 0;
                    boostTimer = 0;
                    // The player's heading swings back toward roadHeading by 32 per frame without
                    // overshooting: heading 100 with road 80 becomes 68, which is clamped to 80.
                    if (GameScreen.player.heading > GameScreen.roadHeading) {
                        GameScreen.player.heading -= 32;
                        if (GameScreen.player.heading < GameScreen.roadHeading) {
                            GameScreen.player.heading = GameScreen.roadHeading;
                        }
                    } else if (GameScreen.player.heading < GameScreen.roadHeading) {
                        GameScreen.player.heading += 32;
                        if (GameScreen.player.heading > GameScreen.roadHeading) {
                            GameScreen.player.heading = GameScreen.roadHeading;
                        }
                    }
                } else {
                    speed = 0;
                    targetSpeed = 0;
                    boostTimer = 0;
                }
                // The same six stages as the controllerType 1 path, with half the delays (100) and
                // half the speed thresholds (10 and 5).
                switch (finishStage) {
                    case 1:
                        if (finishTimer > GameLoop.toFixed(100) / 1000) {
                            finishTimer = 0;
                            finishStage = 2;
                        }
                        break;
                    case 2:
                        if (finishTimer > GameLoop.toFixed(100) / 1000) {
                            finishTimer = 0;
                            finishStage = 3;
                        }
                        break;
                    case 3:
                        if (speed <= GameLoop.toFixed(10) * 10 / 36) {
                            finishStage = 4;
                        }
                        break;
                    case 4:
                        if (speed <= GameLoop.toFixed(5) * 10 / 36) {
                            finishTimer = 0;
                            finishStage = 5;
                        }
                        break;
                    case 5:
                        if (speed <= 0) {
                            finishTimer = 0;
                            if (GameScreen.overlayLevel == -1) {
                                finishStage = 6;
                                readyForSlot = 1;
                            }
                        }
                        break;
                    case 6:
                        // Stage 6 waits each frame for GameScreen.isReady; stage 5 arms
                        // readyForSlot in the frame it moves on.
                        if (speed <= 0 && GameScreen.isReady()) {
                            readyForSlot = 1;
                        }
                        break;
                    default:
                        break;
                }
                // finishTimer advances after the stage switch here, so a stage's reset to 0 still
                // leaves one dt counted before the next check.
                finishTimer += dt;
                // After readiness, a further toFixed(500)/1000 of stillness is needed before
                // moving on: level 54 after a win, layer 89/69 for races in internal mode 1,
                // otherwise level 69.
                if (speed <= 0 && readyForSlot != 0 && finishTimer > GameLoop.toFixed(500) / 1000) {
                    boostTimer = 0;
                    finishTimer = 0;
                    targetSpeed = 0;
                    steeringHeld = false;
                    if (GameScreen.wonGame) {
                        GameScreen.initNormalLevel(54);
                        blockRight = 1;
                    } else if (GameScreen.internalMode[GameScreen.curRace] == 1) {
                        GameScreen.setLayerFlag(89, 69);
                        blockRight = 1;
                    } else {
                        GameScreen.initNormalLevel(69);
                        blockRight = 1;
                    }
                } else {
                    blockRight = 1;
                }
            } else {
                blockLeft = 0;
                blockRight = 0;
            }
        } else {
            blockLeft = 0;
            blockRight = 0;
        }
        // Read before input handling, so a controlLock change later in this frame does not affect
        // the targetSpeed choice.
        int playerControlled = controlLock == 0 ? 1 : 0;
        byte fireKey = GameLoop.keyHeld[5];
        byte upKey = GameLoop.keyHeld[1];
        byte fireHeld = fireKey == 0 ? GameLoop.keyHeld[11] : fireKey;
        // Nitro counts as pressed when key 1 (or 8 if 1 reads 0) or key 5 (or 11 if 5 reads 0)
        // reports the value 1.
        int nitroPressed = (upKey == 0 ? GameLoop.keyHeld[8] : upKey) != 1 && fireHeld != 1 ? 0 : 1;
        // In event mode or for controllerType 1 the driving keys are consumed here so they cannot
        // steer, brake or boost; keys 5 and 11 are kept while gamePlayFlag is positive.
        if (GameScreen.eventMode || controllerType == 1) {
            if (GameScreen.gamePlayFlag <= 0) {
                if (GameLoop.isKeyHeld(5)) {
                    GameLoop.resetKey(5);
                }
                if (GameLoop.isKeyHeld(11)) {
                    GameLoop.resetKey(11);
                }
            }
            if (GameLoop.isKeyHeld(3)) {
                GameLoop.resetKey(3);
            }
            if (GameLoop.isKeyHeld(10)) {
                GameLoop.resetKey(10);
            }
            if (GameLoop.isKeyHeld(4)) {
                GameLoop.resetKey(4);
            }
            if (GameLoop.isKeyHeld(12)) {
                GameLoop.resetKey(12);
            }
            if (GameLoop.isKeyHeld(1)) {
                GameLoop.resetKey(1);
            }
            if (GameLoop.isKeyHeld(8)) {
                GameLoop.resetKey(8);
            }
            if (GameLoop.isKeyHeld(2)) {
                GameLoop.resetKey(2);
            }
            if (GameLoop.isKeyHeld(14)) {
                GameLoop.resetKey(14);
            }
            nitroPressed = 0;
        }
        int wallRight;
        // All driver input is skipped while inputLocked or once finishing; the wall flags are then
        // zeroed in the else branch.
        if (!inputLocked && finishStage == 0) {
            steeringHeld = false;
            if (pendingClear) {
                clearFlags();
            }
            // Releasing key 6 requests a jump only under full manual control on a normal track; in
            // mode 11 the first use is also recorded in usedJump.
            if (GameLoop.isKeyReleased(6) && GameScreen.autoMode < 0 && controlLock == 0 && !GameScreen.reversed && !GameScreen.chaseActive
                    && GameScreen.viewState && 1 != GameScreen.gamePlayFlag && 2 != GameScreen.gamePlayFlag) {
                if (!GameScreen.usedJump && GameScreen.raceId == 11) {
                    GameScreen.usedJump = true;
                }
                GameScreen.jumpTriggered = true;
                GameScreen.jumpActive = true;
            }
            // Left turning comes from the left keys while going forward or the right keys while
            // rolling backward, so steering is mirrored in reverse; auto modes 2 and 3 can also
            // request it through autoSteer -1.
            if (((isLeftHeld() || GameLoop.isKeyHeld(7)) && speed >= 0 || (isRightHeld() || GameLoop.isKeyHeld(9)) && speed < 0)
                    && controlLock == 0 && GameScreen.autoMode < 0 && !GameScreen.jumpTriggered
                    || GameScreen.autoSteer == -1 && (GameScreen.autoMode == 2 || GameScreen.autoMode == 3)) {
                // Pressing against a small opposite swing (steerVelocity between -20 and 0) only
                // zeroes steerInput, letting the swing die out before the new direction builds.
                if (steerMode == 1 && steerDir == -1 && steerVelocity > -20 && steerVelocity < 0) {
                    steerInput = 0;
                } else {
                    if (steerDir != 1) {
                        steerInput = 0;
                    }
                    steerDir = 1;
                    // steerInput grows by frameScale each held frame and restarts from zero when
                    // the direction flips; auto modes 2 and 3 build it twice as fast.
                    steerInput += GameScreen.frameScale;
                    if (GameScreen.autoMode == 2 || GameScreen.autoMode == 3) {
                        steerInput += GameScreen.frameScale;
                    }
                    steeringHeld = true;
                }
            }
            if (((isRightHeld() || GameLoop.isKeyHeld(9)) && speed >= 0 || (isLeftHeld() || GameLoop.isKeyHeld(7)) && speed < 0)
                    && controlLock == 0 && GameScreen.autoMode < 0 && !GameScreen.jumpTriggered
                    || GameScreen.autoSteer == 1 && (GameScreen.autoMode == 2 || GameScreen.autoMode == 3)) {
                if (steerMode == 1 && steerDir == 1 && steerVelocity < 20 && steerVelocity > 0) {
                    steerInput = 0;
                } else {
                    if (steerDir != -1) {
                        steerInput = 0;
                    }
                    steerDir = -1;
                    steerInput += GameScreen.frameScale;
                    if (GameScreen.autoMode == 2 || GameScreen.autoMode == 3) {
                        steerInput += GameScreen.frameScale;
                    }
                    steeringHeld = true;
                }
            }
            // Past either end of the segment while reversed or chaseActive, steering is forced
            // toward the drift side at twice the normal build rate, even with no key held.
            if (!steeringHeld && controlLock == 0 && (segmentPos < 0 || segmentPos >= GameScreen.segmentLengths[segment])
                    && (GameScreen.reversed || GameScreen.chaseActive)) {
                if (GameScreen.reversed && speed >= 0 || GameScreen.chaseActive && speed < 0) {
                    if (steerDir != 1) {
                        steerInput = 0;
                    }
                    steerDir = 1;
                } else if (GameScreen.chaseActive && speed >= 0 || GameScreen.reversed && speed < 0) {
                    if (steerDir != -1) {
                        steerInput = 0;
                    }
                    steerDir = -1;
                }
                steerInput += GameScreen.frameScale << 1;
                steeringHeld = true;
            }
            // The rounded input selects a band: zero means no turn, values at or above stats[24]
            // mean hard steering with stats[16] and grip stats[21], anything between is normal
            // steering.
            int steerAmount = GameLoop.fixedRound(steerInput);
            int turnRate;
            short grip;
            if (steerAmount == 0) {
                steerMode = 0;
                turnRate = 0;
                grip = 0;
            } else if (steerAmount >= stats[24]) {
                turnRate = stats[16] / 10;
                grip = stats[21];
                steerMode = 3;
            } else {
                int baseRate = stats[15] / 60;
                grip = stats[20];
                // Normal steering is damped to 5/7 within 8 cells of the segment, for example a
                // base rate of 7 drops to 5.
                turnRate = segmentPos >= -8 && segmentPos < GameScreen.segmentLengths[segment] + 8 ? baseRate * 5 / 7 : baseRate;
                steerMode = 2;
            }
            // Under positive autoMode the rate is multiplied by five (turnRate + 4 × turnRate).
            int rate = GameScreen.autoMode > 0 ? turnRate + (turnRate << 2) : turnRate;
            // Grip loss scales with speed as a share of the last gear speed: at top speed
            // gripFactor equals grip, and with grip 40 at half top speed it comes to about 70.
            gripFactor = 100 - GameLoop.fixedRound(GameLoop.toFixed(100 - grip) / 100
                    * GameLoop.fixedRound(GameLoop.toFixed(100) / GameLoop.absValue(gearSpeeds[gearSpeeds.length - 1]) * GameLoop.absValue(speed)));
            steerVelocity += GameLoop.fixedRound(rate * GameScreen.frameScale / 100 * gripFactor) * steerDir;
            short maxSteerBase = stats[18];
            // The swing is capped at 1.5 × stats[18] either way, so a stat of 40 allows ±60.
            int maxSteer = maxSteerBase + (maxSteerBase >> 1);
            if (steerVelocity > maxSteer) {
                steerVelocity = maxSteer;
            } else if (steerVelocity < -maxSteer) {
                steerVelocity = -maxSteer;
            }
            // heading and visualHeading move together here; bodyHeading trails them in the
            // catch-up step below.
            heading += GameLoop.fixedRound(steerVelocity * GameScreen.frameScale / 100 * gripFactor);
            visualHeading += GameLoop.fixedRound(steerVelocity * GameScreen.frameScale / 100 * gripFactor);
            // Adding 3 instead of subtracting 1 keeps the index non-negative: direction 0 gives
            // leftDir 3 and rightDir 1.
            int leftDir = (direction + 3) % 4;
            int rightDir = (direction + 1) % 4;
            boolean restrict;
            // Lateral movement is free only when moving forward and either in auto mode or past
            // the segment end + 9 with an exit open on the turning side and not at a junction.
            if ((segmentPos >= GameScreen.segmentLengths[segment] + 9 && (turnSide < 0 || GameScreen.junctionExits[GameScreen.currentNode][leftDir] != 255)
                    && (turnSide >= 0 || GameScreen.junctionExits[GameScreen.currentNode][rightDir] != 255) && !GameScreen.atJunction
                    || GameScreen.autoMode >= 0) && speed >= 0) {
                restrict = false;
            } else {
                restrict = true;
            }
            restrictLateral = restrict;
            if (restrict) {
                blockLeft = 1;
                wallRight = 0;
                wallLeft = 0;
                blockRight = 1;
            } else if (GameScreen.autoMode < 0) {
                if (GameScreen.isBlockedExit(GameScreen.currentNode, leftDir)) {
                    blockLeft = 1;
                }
                if (GameScreen.isBlockedExit(GameScreen.currentNode, rightDir)) {
                    blockRight = 1;
                }
                if (GameScreen.isWallExit(GameScreen.currentNode, leftDir)) {
                    wallLeft = 1;
                }
                if (GameScreen.isWallExit(GameScreen.currentNode, rightDir)) {
                    wallRight = 1;
                } else {
                    wallRight = 0;
                }
            } else {
                wallRight = 0;
            }
            if (restrictLateral || blockRight != 0 || blockLeft != 0) {
                // Cap how far the heading may turn away from the road
                int maxLat;
                // Allowed drift from roadHeading is tighter on the segment (70 boosted, 95
                // otherwise) than beyond it (110 and 170); for example road 200 and heading 300 at
                // driveState 2 on the segment clamp to 295.
                if (segmentPos >= -7 && segmentPos < GameScreen.segmentLengths[segment] + 7) {
                    if (driveState >= 3) {
                        maxLat = 70;
                    } else {
                        maxLat = 95;
                    }
                } else if (driveState >= 3) {
                    maxLat = 110;
                } else {
                    maxLat = 170;
                }
                if (heading - GameScreen.roadHeading > maxLat && blockLeft != 0) {
                    heading = GameScreen.roadHeading + maxLat;
                } else if (heading - GameScreen.roadHeading < -maxLat && blockRight != 0) {
                    heading = -maxLat + GameScreen.roadHeading;
                }
                if (visualHeading - GameScreen.roadHeading > maxLat && blockLeft != 0) {
                    visualHeading = GameScreen.roadHeading + maxLat;
                } else if (visualHeading - GameScreen.roadHeading < -maxLat && blockRight != 0) {
                    visualHeading = -maxLat + GameScreen.roadHeading;
                }
                if (bodyHeading - GameScreen.roadHeading > maxLat && blockLeft != 0) {
                    bodyHeading = maxLat + GameScreen.roadHeading;
                } else if (bodyHeading - GameScreen.roadHeading < -maxLat && blockRight != 0) {
                    bodyHeading = -maxLat + GameScreen.roadHeading;
                }
            }
            // With no steering held the swing self-centres by stats[17] × frameScale per frame and
            // snaps to zero, clearing direction and mode, once it is within one step.
            if (!steeringHeld) {
                int decay = GameLoop.fixedRound(stats[17] * GameScreen.frameScale);
                if (steerVelocity >= decay) {
                    steerDir = 1;
                    steerVelocity -= decay;
                }
                if (steerVelocity <= -decay) {
                    steerDir = -1;
                    steerVelocity += decay;
                }
                if (steerVelocity < decay && steerVelocity > -decay) {
                    steerVelocity = 0;
                    steerDir = 0;
                    steerMode = 0;
                }
            }
            // bodyHeading closes on heading by a grip-scaled step, and every frame it lags by at
            // least that step costs speed via stats[25]; within one step it snaps onto heading.
            if (GameScreen.autoMode < 0) {
                int headingGap = bodyHeading - heading;
                int catchUp = GameLoop.fixedRound(stats[26] * GameScreen.frameScale / 100 * gripFactor);
                if (catchUp > 0 && headingGap >= catchUp) {
                    bodyHeading -= catchUp;
                    speed -= GameLoop.fixedRound(stats[25] * GameScreen.frameScale);
                }
                if (catchUp > 0 && headingGap <= -catchUp) {
                    bodyHeading += catchUp;
                    speed -= GameLoop.fixedRound(stats[25] * GameScreen.frameScale);
                }
                if (catchUp <= 0 || headingGap > -catchUp && headingGap < catchUp) {
                    bodyHeading = heading;
                }
            }
            // Holding a direction engages a drift after 3 frames off the segment but needs 12
            // frames on it.
            int holdThreshold = 3;
            if (segmentPos >= 0 && segmentPos < GameScreen.segmentLengths[segment]) {
                holdThreshold = 12;
            }
            if (pendingClear && (GameScreen.reversed || GameScreen.chaseActive)) {
                clearFlags();
            } else if (GameScreen.autoMode < 0 && !GameScreen.jumpTriggered) {
                // Left engages reversed only when isSlopeUp or canMoveLeft allows it; if reversed
                // is set but neither holds any more, the drift is cleared and both headings
                // realign with the road.
                if (!isSlopeUp() && !canMoveLeft() || GameScreen.reversed) {
                    if (!isSlopeUp() && !canMoveLeft() && GameScreen.reversed) {
                        clearFlags();
                        heading = GameScreen.roadHeading;
                        bodyHeading = GameScreen.roadHeading;
                        steerInput = 0;
                    }
                } else if (GameLoop.isKeyHeld(7) || leftHoldFrames > holdThreshold) {
                    steerMode = 3;
                    GameScreen.reversed = true;
                    GameScreen.elapsedTimeA = GameLoop.totalFrameTime;
                    SoundManager.play(24, 1, 1);
                }
                // Right mirrors the left case for chaseActive, using isSlopeDown and canMoveRight.
                if (!isSlopeDown() && !canMoveRight() || GameScreen.chaseActive) {
                    if (!isSlopeDown() && !canMoveRight() && GameScreen.chaseActive) {
                        clearFlags();
                        heading = GameScreen.roadHeading;
                        bodyHeading = GameScreen.roadHeading;
                        steerInput = 0;
                    }
                } else if (GameLoop.isKeyHeld(9) || rightHoldFrames > holdThreshold) {
                    steerMode = 3;
                    GameScreen.chaseActive = true;
                    GameScreen.elapsedTimeA = GameLoop.totalFrameTime;
                    SoundManager.play(24, 1, 1);
                }
            }
            if (GameScreen.reversed || GameScreen.chaseActive) {
                if (driftLean == -999) {
                    driftLean = steering;
                }
                // Lean target is -4 while reversed and +4 while chaseActive, reached one unit per
                // frame.
                int leanTarget = (GameScreen.reversed ? -1 : 1) << 2;
                if (driftLean < leanTarget) {
                    driftLean++;
                }
                if (driftLean > leanTarget) {
                    driftLean--;
                }
                // With no sideways room, heading and bodyHeading are rebuilt from roadHeading, the
                // grip-scaled swing and a fixed ±32 offset, opposite in sign to the lean target.
                if (!canMoveLeft() && !canMoveRight()) {
                    int driftOffset = (GameScreen.reversed ? 1 : -1) << 5;
                    heading = GameScreen.roadHeading + GameLoop.fixedRound(steerVelocity * GameScreen.frameScale / 100 * gripFactor) + driftOffset;
                    bodyHeading = driftOffset + (GameScreen.roadHeading + GameLoop.fixedRound(steerVelocity * GameScreen.frameScale / 100 * gripFactor));
                }
            }
            // Keys 2 and 14 brake, but only in manual mode, without a pending jump and with
            // soundVoice set; otherwise nitro is handled.
            if (!GameLoop.isKeyHeld(2) && !GameLoop.isKeyHeld(14) || GameScreen.autoMode >= 0 || GameScreen.jumpTriggered || !GameScreen.soundVoice) {
                if (nitroPressed != 0 && gear != 0 && GameScreen.autoMode < 0 && GameScreen.nitroEnabled) {
                    // Nitro climbs one level per press: from state 3 to 4, from 4 or 5 to 5, and
                    // otherwise to 3 only when no boost is running; each needs a nitro, a gear
                    // above 0 and nitroEnabled.
                    if (driveState != 4 && driveState != 5 || GameScreen.nitroCount <= 0) {
                        if (driveState == 3 && GameScreen.nitroCount > 0) {
                            startBoost(4);
                            GameScreen.adjustStat(2, 1);
                        } else if (boostTimer <= 0 && GameScreen.nitroCount > 0) {
                            startBoost(3);
                            GameScreen.adjustStat(1, 1);
                        }
                    } else {
                        startBoost(5);
                        GameScreen.adjustStat(3, 1);
                    }
                } else if (boostTimer <= 0) {
                    driveState = 2;
                    if (controlLock <= 0) {
                        nitroCharge = 0;
                        nitroActive = false;
                    }
                }
            } else {
                // Braking
                if (driveState != 1 && driveState != 0) {
                    // Only the first braking frame reloads skidTimer, cancels a boost with effect
                    // bit 0x4000 and plays the sound; later frames find driveState already 1.
                    skidTimer = GameConstants.SKID_DURATION;
                    if (driveState > 2) {
                        boostTimer = 0;
                        GameScreen.effectFlags |= 0x4000;
                    }
                    if (GameScreen.player.finishStage == 0) {
                        SoundManager.play(20, 1, 1);
                    }
                    driveState = 1;
                    targetSpeed = 0;
                    GameScreen.brakeEffectTimer = Clock.brakeEffectTime;
                }
                // The brake-hold rules below count the junction's open exits, those present and
                // not blocked, to decide whether a stopped car may settle into state 0.
                int nearEdge = GameScreen.segmentLengths[segment] + 10 - 1;
                boolean[] blocked = Vehicle.blockedDirs;
                for (int dirIndex = 0; dirIndex < 4; dirIndex++) {
                    blocked[dirIndex] = false;
                    if (GameScreen.isBlockedExit(GameScreen.currentNode, dirIndex)) {
                        blocked[dirIndex] = true;
                    }
                }
                int exitIndex = 0;
                int exits = 0;
                do {
                    if (GameScreen.junctionExits[GameScreen.currentNode][exitIndex] != 255 && !blocked[exitIndex]) {
                        exits++;
                    }
                } while (++exitIndex < 4);
                // A stopped braking car drops to state 0, whose target is idleSpeed, only
                // mid-segment or where at most one exit is open; near a junction with choices it
                // is held at zero in state 1.
                if (speed <= 0 && driveState != 0) {
                    if (segmentPos < nearEdge && segmentPos > -10 || exits <= 1) {
                        driveState = 0;
                    } else {
                        speed = 0;
                        driveState = 1;
                    }
                }
                if (speed <= 0 && driveState == 0 && (segmentPos >= nearEdge || segmentPos <= -10) && exits > 1) {
                    speed = 0;
                    driveState = 1;
                }
            }
        } else {
            wallLeft = 0;
            wallRight = 0;
        }
        // When a boost timer expires it returns the car to state 2 and restarts the brake effect
        // timer.
        if (boostTimer > 0) {
            boostTimer -= dt;
            if (boostTimer <= 0) {
                boostTimer = 0;
                driveState = 2;
                GameScreen.brakeEffectTimer = Clock.brakeEffectTime;
            }
        }
        spawnSmoke(dt);
        // Shift gears up and down with the current speed
        while (gear < gearSpeeds.length - 1 && speed > gearSpeeds[gear] - (gear == 0 ? GameLoop.toFixed(1)
                : (gearSpeeds[gear] - (gear == 1 ? gearSpeeds[gear - 1] : gearSpeeds[gear - 1] - (gearSpeeds[gear - 1] - gearSpeeds[gear - 2]) / 2)) * 10 / 100)) {
            gear++;
        }
        // Downshift uses the lower gear's band at 43%, leaving a gap: in the same example gear 3
        // drops to 2 only below 43, never below gear 1.
        while (gear > 1 && speed < gearSpeeds[gear - 1] - (gear - 1 == 0 ? GameLoop.toFixed(1)
                : (gearSpeeds[gear - 1] - (gear - 1 == 1 ? gearSpeeds[gear - 1 - 1] : gearSpeeds[gear - 1 - 1] - (gearSpeeds[gear - 1 - 1] - gearSpeeds[gear - 1 - 2]) / 2))
                * 43 / 100)) {
            gear--;
        }
        // A locked car keeps targetSpeed equal to speed, so movement neither pushes nor brakes it.
        if (playerControlled == 0) {
            targetSpeed = speed;
        } else if (driveState >= 2) {
            targetSpeed = gearSpeeds[gear];
            // Uphill cells (positive slope) cap the target at gearSpeeds[4]; downhill cells and
            // boost states add their extra speed over the last gear speed, and both extras can add
            // up in one frame.
            if (segmentPos >= 0 && segmentPos < GameScreen.segmentLengths[segment]
                    && GameScreen.slopeTable[GameScreen.segmentStart[segment] + segmentPos] > 0 && targetSpeed > gearSpeeds[4]) {
                targetSpeed = gearSpeeds[4];
            }
            if (downhill || segmentPos >= 0 && segmentPos < GameScreen.segmentLengths[segment]
                    && GameScreen.slopeTable[GameScreen.segmentStart[segment] + segmentPos] < 0) {
                targetSpeed = targetSpeed + boostSpeedMid - gearSpeeds[gearSpeeds.length - 1];
            }
            if (driveState == 3) {
                targetSpeed = targetSpeed + boostSpeedLow - gearSpeeds[gearSpeeds.length - 1];
            }
            if (driveState == 4) {
                targetSpeed = targetSpeed + boostSpeedMid - gearSpeeds[gearSpeeds.length - 1];
            }
            if (driveState == 5) {
                targetSpeed = targetSpeed + boostSpeedHigh - gearSpeeds[gearSpeeds.length - 1];
            }
        } else if (driveState == 1) {
            targetSpeed = 0;
        } else {
            targetSpeed = idleSpeed;
        }
        // Just before the segment end, a fast drifting car steering toward an existing exit is
        // given a target of 110 to take the turn.
        if (!inputLocked && finishStage == 0 && segmentPos > GameScreen.segmentLengths[segment] + 10 - 4 && segmentPos < GameScreen.segmentLengths[segment] + 10
                && ((isLeftHeld() && speed >= 0 || isRightHeld() && speed < 0) && GameScreen.leftExit(GameScreen.player.node, GameScreen.player.direction) != 255
                || (isRightHeld() && speed >= 0 || isLeftHeld() && speed < 0) && GameScreen.rightExit(GameScreen.player.node, GameScreen.player.direction) != 255)
                && driveState != 0 && driveState != 1 && (GameScreen.reversed || GameScreen.chaseActive) && speed > GameLoop.toFixed(90) * 10 / 36) {
            targetSpeed = GameLoop.toFixed(110) * 10 / 36;
        }
        // A driving car stuck at zero speed keeps reloading the skid timer.
        if (driveState > 1 && speed == 0) {
            skidTimer = GameConstants.SKID_DURATION;
        }
        if (skidTimer > 0) {
            skidTimer -= dt;
            if (driveState < 2 && speed < GameLoop.toFixed(50) * 10 / 36) {
                skidTimer = 0;
            }
        }
        updateMovement2(dt);
        int slideStep = 3;
        // For example swayBase 5 gives limits 7, 11, 13 and 17.
        int swayBase = speed / Clock.speedPerSway;
        slideMinLimit = swayBase + 2;
        slideLowLimit = swayBase + 6;
        slideMidLimit = swayBase + 8;
        slideMaxLimit = swayBase + 12;
        // Pressing against the current slide direction moves slideVelocity by 4 instead of 3.
        if (GameScreen.autoMode < 0 && !GameScreen.jumpTriggered) {
            if (slideVelocity > 0) {
                if (isRightHeld()) {
                    slideStep = 4;
                }
            } else if (slideVelocity < 0 && isLeftHeld()) {
                slideStep = 4;
            }
            if (isLeftHeld()) {
                rightHoldFrames = 0;
                leftHoldFrames++;
                if (!slideDirection) {
                    // Holding left pushes slideVelocity up to slideMaxLimit and latches
                    // slideDirection when the bank value at this cell is below 3; once latched,
                    // holding left pulls it back toward slideMinLimit.
                    if ((slideVelocity = slideStep + slideVelocity) > slideMaxLimit) {
                        slideVelocity = slideMaxLimit;
                        if (GameScreen.segmentStart[segment] + segmentPos >= 0 && GameScreen.segmentStart[segment] + segmentPos < GameScreen.bankTable.length
                                && GameScreen.bankTable[GameScreen.segmentStart[segment] + segmentPos] < 3) {
                            slideDirection = true;
                        }
                    }
                } else if ((slideVelocity -= slideStep) < slideMinLimit) {
                    slideVelocity = slideMinLimit;
                }
            } else if (isRightHeld()) {
                leftHoldFrames = 0;
                rightHoldFrames++;
                // Right mirrors left with negated limits and a bank value above -3.
                if (!slideDirection) {
                    if ((slideVelocity -= slideStep) < -slideMaxLimit) {
                        slideVelocity = -slideMaxLimit;
                        if (GameScreen.segmentStart[segment] + segmentPos >= 0 && GameScreen.segmentStart[segment] + segmentPos < GameScreen.bankTable.length
                                && GameScreen.bankTable[GameScreen.segmentStart[segment] + segmentPos] > -3) {
                            slideDirection = true;
                        }
                    }
                } else if ((slideVelocity = slideStep + slideVelocity) > -slideMinLimit) {
                    slideVelocity = -slideMinLimit;
                }
            } else {
                // Releasing both keys unlatches and lets slideVelocity decay by 3 a frame, and
                // resets both hold counters.
                slideDirection = false;
                if (slideVelocity > 0) {
                    slideVelocity -= 3;
                } else if (slideVelocity < 0) {
                    slideVelocity += 3;
                }
                leftHoldFrames = 0;
                rightHoldFrames = 0;
            }
        }
        int manual;
        if (controlLock == 0) {
            manual = 1;
        } else {
            manual = 0;
        }
        if (speed > 0 && manual != 0) {
            int anim;
            // Terrain type 2 queues animation 9; type 1 queues 7 or 8 by animVariant, only while
            // moving under player control.
            if (terrainType == 2) {
                anim = 9;
                queueAnimation(anim, GameConstants.CAR_ANIM_STEER, false, 10);
            } else if (terrainType == 1) {
                anim = animVariant == 1 ? 7 : 8;
                queueAnimation(anim, GameConstants.CAR_ANIM_STEER, false, 10);
            }
            boolean wasTopSpeed = GameScreen.crashed;
            // GameScreen.crashed holds "exactly at top gear speed", and elapsedTimeB marks the
            // frame it first becomes true.
            if (speed == gearSpeeds[gearSpeeds.length - 1]) {
                GameScreen.crashed = true;
            } else {
                GameScreen.crashed = false;
            }
            if (!wasTopSpeed && GameScreen.crashed) {
                GameScreen.elapsedTimeB = GameLoop.totalFrameTime;
            }
        }
        if (landed) {
            // Landing shake is landingImpact / 300 capped at FIXED_ONE and then scaled by 6, so
            // the event strength tops out at 6.
            int impact = GameLoop.toFixed(landingImpact) / 300;
            GameScreen.queueEvent(500, 1, 1, GameLoop.fixedRound((impact > GameLoop.FIXED_ONE ? GameLoop.FIXED_ONE : impact) * 6));
            SoundManager.play(30, 1, 1);
            queueAnimation(6, GameConstants.CAR_ANIM_TURN_L, false, 8);
        }
        // jitterTimer runs only while moving forward; a new jitter is drawn each time it runs out,
        // with longer or shorter refills by steering.
        if (speed > 0 && (jitterTimer -= dt) <= 0) {
            jitter = GameLoop.randomRange(-1, 2);
            if (steering == 0) {
                jitterTimer += GameConstants.JITTER_INTERVAL_STRAIGHT;
            } else if (GameLoop.absValue(steering) == 1) {
                jitterTimer += GameConstants.JITTER_INTERVAL_SLIGHT;
            } else {
                jitterTimer += GameConstants.JITTER_INTERVAL_HARD;
            }
        }
        // Skid marks are stopped when the previous frame had no steering, then restarted below if
        // still skidding.
        if (manual != 0 && prevSteering == 0) {
            stopSkid();
        }
        if (manual != 0) {
            // Marks are laid while steering or during the first SKID_FADE_TIME of a fresh skid.
            updateSkidMarks(dt, GameConstants.SKID_EFFECT, 1, steering != 0 || skidTimer > GameConstants.SKID_DURATION - GameConstants.SKID_FADE_TIME);
        } else {
            stopSkid();
        }
        updateSteer(dt);
        if (GameScreen.autoMode < 0) {
            // Jump tracking
            if (GameScreen.jumpPending) {
                // Jump distance is in fraction units, from landingPoint if set, otherwise from the
                // player's current cell << 11 plus fraction, minus jumpStart.
                GameScreen.jumpDistance = GameScreen.landingPoint != -1 ? GameScreen.landingPoint - GameScreen.jumpStart
                        : (GameScreen.player.segmentPos << 11) + GameScreen.player.segmentFraction - GameScreen.jumpStart;
                // A pending jump starts slow motion and the overlay only when airTime is below
                // three times the distance.
                if (GameScreen.airTime < GameScreen.jumpDistance * 3) {
                    GameScreen.resetCounters2();
                    GameScreen.jumpStarted = true;
                    GameScreen.jumpActive = true;
                    GameScreen.overlayLevel = 0;
                    GameScreen.slowMotion = true;
                    GameScreen.slowMotionTimer = Clock.slowMotionTime;
                }
            }
            if (GameScreen.jumpActive || GameScreen.showJumpResult && GameScreen.resultTimer == 0) {
                GameScreen.jumpDistance = GameScreen.landingPoint != -1 ? GameScreen.landingPoint - GameScreen.jumpStart
                        : (GameScreen.player.segmentPos << 11) + GameScreen.player.segmentFraction - GameScreen.jumpStart;
            }
            // While airborne the overlay grows by 6 up to 30; after the jump it shrinks by 6, and
            // on reaching 0 it steps to -1 with enterPending set, the value finish stage 5 waits
            // for.
            if (GameScreen.jumpActive) {
                GameScreen.jumpPending = false;
                if (landed) {
                    GameScreen.jumpStarted = false;
                    GameScreen.jumpActive = false;
                    GameScreen.slowMotionTimer = 0;
                    GameScreen.slowMotion = false;
                } else if (GameScreen.overlayLevel < 30) {
                    GameScreen.overlayLevel += 6;
                }
            } else if (GameScreen.overlayLevel > 0) {
                GameScreen.overlayLevel -= 6;
            } else if (GameScreen.overlayLevel == 0) {
                GameScreen.overlayLevel--;
                GameScreen.enterPending = true;
            }
            if (landed && GameScreen.airTime != 0) {
                // Landing scores jumpDistance * 10 >> 11, so 20480 scores 100; mode 6 ends the
                // race on landing and mode 20 loses once counterC reaches its target.
                if (GameScreen.jumpDistance > 0) {
                    GameScreen.adjustStat(0, GameScreen.mode = GameScreen.jumpDistance * 10 >> 11);
                    if (GameScreen.jumpBonusPending) {
                        GameScreen.timerB += (long) GameScreen.jumpBonus;
                        GameScreen.jumpBonusPending = false;
                    }
                    if (GameScreen.raceId == 6) {
                        GameScreen.lostGame = true;
                        GameScreen.wonGame = evaluateWin();
                        GameScreen.mode = 0;
                    }
                    if (GameScreen.raceId == 20 && GameScreen.counterC >= GameScreen.targetValues[GameScreen.curRace]) {
                        GameScreen.lostGame = true;
                        GameScreen.wonGame = false;
                    }
                }
                GameScreen.counterA += GameLoop.absValue(GameScreen.jumpDistance * 10 / 2048);
                // Air time over 5000 earns the long result display, otherwise the short one;
                // airTime is then cleared so the landing is scored once.
                if (GameScreen.airTime > 5000) {
                    GameScreen.resultTimer = Clock.longResultTime;
                } else {
                    GameScreen.resultTimer = Clock.shortResultTime;
                }
                GameScreen.airTime = 0;
            }
            // A negative resultTimer hides the result; a positive one counts down by frameDelta.
            if (GameScreen.showJumpResult && GameScreen.resultTimer != 0) {
                if (GameScreen.resultTimer < 0) {
                    GameScreen.showJumpResult = false;
                    GameScreen.resultTimer = 0;
                } else {
                    GameScreen.resultTimer -= GameScreen.frameDelta;
                }
            }
        }
        if (restrictLateral || blockLeft != 0 || blockRight != 0 || GameScreen.autoMode >= 0) {
            // Crossing the right floor first triggers action 11; resting against a wall there
            // triggers action 2; either way lateral is pushed back inside by stats[6 - steering].
            if (lateral >= getFloorY() && (blockRight != 0 || GameScreen.autoMode >= 0)) {
                if (prevLateral < getFloorY()) {
                    performAction(11, speed, false);
                } else if (GameScreen.autoMode < 0 && wallRight != 0) {
                    performAction(2, speed, false);
                }
                lateral = getFloorY() - stats[6 - steering];
            } else if (lateral <= getMinPosition() && (blockLeft != 0 || GameScreen.autoMode >= 0)) {
                if (prevLateral > getMinPosition()) {
                    performAction(10, speed, false);
                } else if (GameScreen.autoMode < 0 && wallLeft != 0) {
                    performAction(1, speed, false);
                }
                lateral = getMinPosition() + stats[steering + 6];
            }
        }
        // Let the camera follow the heading
        int headingDiff = heading - GameScreen.cameraAngle;
        // The camera step is the heading gap / stats[27] scaled by frameScale >> 12 plus 1 toward
        // the gap, so it always moves; with stats[27] 4, frameScale 4096 and a gap of 40 it moves
        // 11.
        int step = (headingDiff / stats[27] * GameScreen.frameScale >> 12) + (headingDiff >= 0 ? 1 : -1);
        // A gap smaller than the step is closed proportionally rather than by a full step, so the
        // camera does not overshoot; the sky scroll always moves with it.
        if (GameLoop.absValue(headingDiff) < GameLoop.absValue(step)) {
            GameScreen.cameraAngle += GameScreen.frameScale * headingDiff >> 12;
            GameScreen.skyScroll += headingDiff * GameScreen.frameScale >> 12;
        } else {
            GameScreen.cameraAngle += step;
            GameScreen.skyScroll += step;
        }
        if (!GameScreen.launchReady) {
            // launchReady is set only on exact cells 4, 3 or 2 before the segment end + 10, each
            // with its own speed condition, and stays set once true.
            if (segmentPos == GameScreen.segmentLengths[segment] + 10 - 4 && speed > GameLoop.toFixed(90) * 10 / 36) {
                GameScreen.launchReady = true;
            } else if (segmentPos == GameScreen.segmentLengths[segment] + 10 - 3 && speed > GameLoop.toFixed(55) * 10 / 36) {
                GameScreen.launchReady = true;
            } else if (segmentPos == GameScreen.segmentLengths[segment] + 10 - 2 && speed <= GameLoop.toFixed(55) * 10 / 36) {
                GameScreen.launchReady = true;
            }
        }
        updateSteer2();
        // In mode 11 the jump hint keeps showing until a jump has been used.
        if (!GameScreen.usedJump && GameScreen.raceId == 11) {
            GameScreen.showJumpHint = true;
        }
    }
}
