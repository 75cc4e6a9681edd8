package com.solsatra.android.ANMP.GloftDRV5_scr854;

/**
 * Per-car race state. Static fields are shared by every Racer instance, so slide, lean, wobble and
 * the finish timer are one set for all cars.
 */
final class Racer implements GameConstants {
    static boolean slideLocked;
    private static int displayLean;
    private static int wobbleOffset;
    private static int wobbleTimer;
    private static int stateTimer2;
    private static int leftTimer;
    private static int leftHoldTicks;
    private static int slideVelocity;
    private static int slideMin;
    private static int slideLimitB;
    private static int slideLimitC;
    private static int slideMax;
    private static boolean offTrack;
    static int spawnCount;
    static int boostTimer;
    static int effectTimer;
    static Racer leader;
    private static int[] animFrameIds = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 2, 3};
    public static boolean activationActive = false;
    private static int[] rankBuffer = new int[5];
    private static int[] timeBuffer = new int[5];
    private static int[] slotXBuffer = new int[5];
    private static int[] slotYBuffer = new int[5];
    /**
     * Scratch array refilled on each brake frame; its contents hold only within one call.
     */
    private static boolean[] blockedDirs = new boolean[4];
    int modelId;
    int state;
    int baseSpeed;
    int[] gearSpeeds;
    int[] lapSplits;
    short[] handling;
    int nitroSpeed1;
    int nitroSpeed2;
    int nitroSpeed3;
    int driveMode;
    int speed;
    int baseAccel;
    int maxAccel;
    int idleSpeed;
    boolean active;
    boolean controlsLocked;
    int colorIndex;
    int rank;
    int place;
    int heading;
    int bodyAngle;
    int driftAngle;
    int targetSpeed;
    boolean driftingLeft;
    boolean driftingRight;
    int leanDir;
    int lateralPos;
    int prevLateralPos;
    boolean boostFlag;
    boolean finished;
    int subPos;
    int cellX;
    int cellY;
    int trackPos;
    int airTime;
    int targetX;
    int targetY;
    int targetZ;
    boolean braking;
    boolean reversing;
    int aiLevel;
    private int gripPercent;
    private int prevLeanDir;
    private int vehicleType;
    private int steerVel;
    private int steerSubTurnCount;
    private int steerSign;
    private int steerTimer;
    private int laneSide;
    private int impactSpeed;
    private int surfaceType;
    /**
     * 0 when no finish sequence runs, 1 to 6 while one does.
     */
    public byte actionPhase;
    private boolean steerInput;
    private boolean crashedFlag;
    private boolean spawned;
    int startSlot;
    int surfaceVariant;
    int lapTime;
    private boolean fell;
    private boolean visible;
    public int score;
    private boolean wonRace;
    private boolean raceOver;
    int gear;
    int boostTimeLeft;
    int boostLevel;
    public int controlMode;
    private boolean alerted;
    int trackIndex;
    int facing;
    int nodeIndex;
    int checkpointIndex = 0;
    /**
     * Lap counter for this racer, separate from GameScreen.pendingTurn.
     */
    int pendingTurn = 0;
    int bestLap = 0;
    int totalTime = 0;
    private int pathLength = 0;
    private int[] pathLanes = new int[100];
    int accelRate;

    // Main per-frame update of this racer: race rules, finish sequence, steering, drifting, speed and camera.
    final void advance(int dt) {
        // Three clocks are used: dt for this racer's timers, GameLoop.frameDelta for race clocks,
        // and GameScreen.frameCounter for steering. The activation sound plays once, because the
        // flag is cleared here.
        if (GameScreen.screenId == 84 && activationActive) {
            if (modelId == 9 || modelId == 8 || modelId == 3) {
                SoundEffects.playSound(21, 1, 1);
            }
            activationActive = false;
        }
        // Plays every frame while a timed level's clock is below 10000.
        if (!GameScreen.isFinished3 && GameScreen.startTime != 65535L && GameScreen.cellData[GameScreen.levelIndex] != 0
                && (GameScreen.mode == 19 || GameScreen.mode == 20 || GameScreen.mode == 4 || GameScreen.mode == 5
                || GameScreen.mode == 2 || GameScreen.mode == 17 || GameScreen.mode == 22 || GameScreen.mode == 10
                || GameScreen.mode == 23) && GameScreen.startTime < 10000L) {
            SoundEffects.playSound(15, 1, 2);
        }
        // With controlMode 1 the racer is not driven; only race status and a second finish
        // sequence run here.
        if (!GameScreen.isFinished2 && controlMode == 1 && GameScreen.bonusTimer > -1) {
            if (updateRaceStatus() && !GameScreen.isFinished2) {
                GameScreen.bonusTimer = -1;
                GameScreen.altLevelValue = GameScreen.eventCode;
                GameScreen.isFinished2 = true;
                GameScreen.endFlag = true;
                GameScreen.isPausedFlag = true;
                GameScreen.setLastByte(54);
            } else {
                if (GameScreen.startTime > 0L) {
                    GameScreen.startTime -= (long) GameLoop.frameDelta;
                }
                if (GameScreen.bonusTimer == 0) {
                    if (actionPhase != 0) {
                        if (speed > 0) {
                            driveMode = 1;
                            targetSpeed = 0;
                            boostTimeLeft = 0;
                        } else {
                            speed = 0;
                            targetSpeed = 0;
                            boostTimeLeft = 0;
                        }
                        // Phases 1 and 2 each wait a fixed time. Phases 3 to 5 wait for speed to
                        // fall below thresholds, and phase 6 hands over to the next screen with
                        // bonusTimer set to 2.
                        stateTimer2 += dt;
                        switch (actionPhase) {
                            case 1:
                                if (stateTimer2 > GameLoop.toFixed(200) / 1000) {
                                    stateTimer2 = 0;
                                    actionPhase = 2;
                                }
                                break;
                            case 2:
                                if (stateTimer2 > GameLoop.toFixed(200) / 1000) {
                                    stateTimer2 = 0;
                                    actionPhase = 3;
                                }
                                break;
                            case 3:
                                // Speed thresholds are written as a value times 10/36, i.e.
                                // divided by 3.6. Here 20 gives toFixed(20)/3.6, about
                                // toFixed(5.56).
                                if (speed <= GameLoop.toFixed(20) * 10 / 36) {
                                    actionPhase = 4;
                                }
                                break;
                            case 4:
                                if (speed <= GameLoop.toFixed(10) * 10 / 36) {
                                    stateTimer2 = 0;
                                    actionPhase = 5;
                                }
                                break;
                            case 5:
                                if (speed <= 0) {
                                    stateTimer2 = 0;
                                    // Phase 5 waits for cameraOffset2 to reach -1, which happens
                                    // only after the jump camera has eased back to 0 further down.
                                    if (GameScreen.cameraOffset2 == -1) {
                                        actionPhase = 6;
                                    }
                                }
                                break;
                            case 6:
                                if (speed <= 0) {
                                    actionPhase = 0;
                                    GameScreen.bonusTimer = 2;
                                    // These vehicle types get resetAi() before the screen changes.
                                    if (vehicleType == 15 || vehicleType == 4 || vehicleType == 5) {
                                        resetAi();
                                    }
                                    GameScreen.attachScreen();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (GameScreen.bonusTimer > 0) {
                    speed = 0;
                    targetSpeed = 0;
                    boostTimeLeft = 0;
                    GameScreen.clearBoostFlags();
                }
            }
        }
        // Once at or below 0, the timer is set to -1 to mark it expired.
        if (effectTimer > 0) {
            effectTimer -= dt;
        } else {
            effectTimer = -1;
        }
        // blockedLow and blockedHigh are assigned on every path below before they are read.
        int edgeLow = 0;
        alerted = false;
        int blockedLow;
        int blockedHigh;
        if (controlMode != 1) {
            prevLeanDir = leanDir;
            updateMotion(dt);
            if (speed <= 0) {
                GameScreen.advanceScript(3);
            }
            // In mode 22, a finish while deadlineTime is still positive leaves endFlag false and
            // does not pause.
            if (updateRaceStatus() && !GameScreen.isFinished2) {
                GameScreen.altLevelValue = GameScreen.eventCode;
                GameScreen.isFinished2 = true;
                if (GameScreen.mode == 22 && GameScreen.deadlineTime > 0L) {
                    GameScreen.endFlag = false;
                } else {
                    GameScreen.endFlag = true;
                    GameScreen.isPausedFlag = true;
                }
                GameScreen.setLastByte(54);
            } else if (!GameScreen.isFinished2 && !GameScreen.isFinished3) {
                // A level with cellData 0 or 65535 counts the clock up. Any other value counts it
                // down and stops at 0.
                if (GameScreen.cellData[GameScreen.levelIndex] != 0 && GameScreen.cellData[GameScreen.levelIndex] != 65535) {
                    if (GameScreen.startTime > 0L) {
                        GameScreen.startTime -= (long) GameLoop.frameDelta;
                    }
                } else {
                    GameScreen.startTime += (long) GameLoop.frameDelta;
                }
                if (GameScreen.startTime < 0L) {
                    GameScreen.startTime = 0L;
                }
                GameScreen.hitCounter += GameLoop.frameDelta;
                GameScreen.addDelta(5, GameLoop.frameDelta);
                if (GameScreen.mode != 7 && GameScreen.mode != 16) {
                    if (GameScreen.mode == 9) {
                        if (GameScreen.player.baseSpeed <= 0) {
                            GameScreen.endFlag = true;
                            GameScreen.isFinished2 = true;
                            GameScreen.altLevelValue = GameScreen.eventCode;
                            GameScreen.eventCode = 4;
                        }
                    } else if (GameScreen.mode == 18) {
                        if (GameScreen.player.baseSpeed <= 0) {
                            GameScreen.endFlag = true;
                            GameScreen.isFinished2 = true;
                            GameScreen.altLevelValue = GameScreen.eventCode;
                            GameScreen.eventCode = 4;
                        }
                        if (GameScreen.actors[0].baseSpeed <= 0) {
                            GameScreen.endFlag = false;
                            GameScreen.isFinished2 = true;
                            GameScreen.altLevelValue = GameScreen.eventCode;
                            GameScreen.eventCode = 1;
                        }
                    } else if (GameScreen.mode == 17) {
                        // cellData[level]*1000 is compared with the accumulated frameDelta; e.g.
                        // 60 ends the run after 60000.
                        if (GameScreen.hitCounter > GameScreen.cellData[GameScreen.levelIndex] * 1000) {
                            GameScreen.endFlag = true;
                            GameScreen.isFinished2 = true;
                            GameScreen.eventCode = 4;
                            GameScreen.altLevelValue = 4;
                            GameScreen.isPausedFlag = true;
                        }
                        if (GameScreen.fillLevel == 100) {
                            GameScreen.endFlag = true;
                            GameScreen.isFinished2 = true;
                            GameScreen.eventCode = 4;
                            GameScreen.altLevelValue = 4;
                        }
                    } else if (GameScreen.mode == 21) {
                        short minSpeed = GameScreen.checkpointTimes[2][GameScreen.levelIndex];
                        int currentSpeed = GameLoop.absInt(GameScreen.kmToMph(speed));
                        if (GameScreen.lastTime >= GameScreen.carTimerLimit[GameScreen.levelIndex] * 1000) {
                            GameScreen.endFlag = false;
                            GameScreen.isFinished2 = true;
                        } else if (accelRate == 0 && currentSpeed >= minSpeed) {
                            GameScreen.lastTime += (long) GameLoop.frameDelta;
                        }
                    } else if (!GameScreen.isFinished2 && GameScreen.mode == 22) {
                        if (GameScreen.deadlineTime <= 0L) {
                            GameScreen.endFlag = true;
                            GameScreen.isFinished2 = true;
                            GameScreen.eventCode = 4;
                            GameScreen.altLevelValue = 4;
                        }
                        // The deadline drains only while the converted speed is below the level's
                        // threshold. It is checked before the decrement, so running out ends the
                        // run on the next frame.
                        if (GameLoop.absInt(GameScreen.kmToMph(speed)) < GameScreen.cellIndex[GameScreen.levelIndex]) {
                            GameScreen.deadlineTime -= (long) GameLoop.frameDelta;
                        }
                    }
                } else {
                    // Distance between the player and the rival along the linked path (2048 units per cell)
                    GameScreen.visited = GameScreen.distance;
                    Racer player = GameScreen.player;
                    Racer rival = GameScreen.actors[GameScreen.pathPosSaved - 1];
                    linkPaths(player, rival);
                    int startLength;
                    int startOffset;
                    // Lanes 0 and 3 are measured one way and the others the opposite way, so the
                    // length left on the start track is either cellY+10 or circuitLength+10-cellY.
                    // pathLength must be at least 1 after linkPaths, because the last entry is
                    // read below.
                    if (player.pathLanes[0] != 0 && player.pathLanes[0] != 3) {
                        startLength = GameScreen.circuitLength[player.trackIndex] + 10 - player.cellY;
                        startOffset = player.cellX;
                    } else {
                        startLength = player.cellY + 10;
                        startOffset = 2048 - player.cellX;
                    }
                    int endLength;
                    int endOffset;
                    if (player.pathLanes[player.pathLength - 1] != 0 && player.pathLanes[player.pathLength - 1] != 3) {
                        endLength = rival.cellY + 10;
                        endOffset = 2048 - rival.cellX;
                    } else {
                        endLength = GameScreen.circuitLength[rival.trackIndex] + 10 - rival.cellY;
                        endOffset = rival.cellX;
                    }
                    int gap;
                    if (player.trackIndex == rival.trackIndex) {
                        // Shift binds looser than minus, so this is (player.cellY - rival.cellY) *
                        // 2048.
                        int cellDelta = player.cellY - rival.cellY << 11;
                        gap = player.cellX + cellDelta - rival.cellX;
                    } else {
                        int counting = 0;
                        gap = 0;
                        // Only the inner path entries are walked. Counting starts at the player's
                        // own track with the length left there. Each following track adds its full
                        // length, and the rival's track adds the part up to the rival. If the
                        // player's track never appears, gap stays 0.
                        for (int k = 1; k < player.pathLength - 1; k++) {
                            int lane = player.pathLanes[k];
                            if (lane == player.trackIndex) {
                                counting = 1;
                                gap = (startLength << 11) - startOffset;
                            } else if (counting != 0) {
                                if (lane == rival.trackIndex) {
                                    gap += (endLength << 11) - endOffset;
                                } else {
                                    gap += GameScreen.circuitLength[lane] + 10 << 11;
                                }
                            }
                        }
                    }
                    // Ten distance units per cell: a gap of 6144 (three cells) gives 30.
                    GameScreen.distance = GameLoop.absInt(GameLoop.absInt(gap) * 10 >> 11);
                    if (GameScreen.mode == 7) {
                        // The timer runs only while the gap exceeds 70 (seven cells) and resets
                        // once it closes. The round ends when the gap drops below 1 or the timer
                        // reaches crossfadeMs.
                        if (GameScreen.distance > 70) {
                            GameScreen.startTimeMs += (long) GameLoop.frameDelta;
                        } else if (GameScreen.distance <= 70) {
                            GameScreen.startTimeMs = 0L;
                        }
                        if (GameScreen.distance < 1) {
                            GameScreen.endFlag = true;
                            GameScreen.isFinished2 = true;
                            GameScreen.altLevelValue = GameScreen.eventCode;
                            GameScreen.eventCode = 4;
                        }
                        if (GameScreen.startTimeMs >= Timings.crossfadeMs) {
                            GameScreen.endFlag = true;
                            GameScreen.isFinished2 = true;
                            GameScreen.altLevelValue = GameScreen.eventCode;
                            GameScreen.eventCode = 4;
                        }
                    } else if (GameScreen.mode == 16) {
                        // Here the timer runs while the gap is at least 90 (nine cells).
                        if (GameScreen.distance >= 90) {
                            GameScreen.startTimeMs += (long) GameLoop.frameDelta;
                        } else {
                            GameScreen.startTimeMs = 0L;
                        }
                        if (GameScreen.startTimeMs >= Timings.fadeOutMs) {
                            GameScreen.endFlag = true;
                            GameScreen.isFinished2 = true;
                            GameScreen.altLevelValue = GameScreen.eventCode;
                            GameScreen.eventCode = 4;
                        }
                    }
                    if (GameLoop.absInt(GameScreen.visited - GameScreen.distance) >= 2) {}
                }
            }
            if (GameScreen.mode == 16 || GameScreen.mode == 18) {
                checkRaceEnd();
            }
            if (isAtTarget() && !GameScreen.isFinished2) {
                GameScreen.hasBonusFlag = true;
                checkpointIndex++;
                if (GameScreen.player.checkpointIndex >= GameScreen.cellYs[GameScreen.levelIndex].length) {
                    // With more than one lap, reaching the last checkpoint restarts the list. In
                    // mode 11 the lap count does not advance, so laps repeat. This uses the
                    // racer's own pendingTurn field, not GameScreen.pendingTurn.
                    if (pendingTurn < GameScreen.counts[GameScreen.levelIndex] && GameScreen.counts[GameScreen.levelIndex] > 1) {
                        checkpointIndex = 0;
                        if (GameScreen.mode != 11) {
                            pendingTurn++;
                            // Mode 8 ends after altPower+1 completed wraps; the counter is reset
                            // first.
                            if (GameScreen.mode == 8 && ++GameScreen.comboCount == GameScreen.altPower + 1 && !GameScreen.isFinished2) {
                                GameScreen.comboCount = 0;
                                GameScreen.altLevelValue = GameScreen.eventCode = GameScreen.altPower + 1;
                                GameScreen.isFinished2 = true;
                                GameScreen.endFlag = true;
                            }
                        }
                    }
                    if ((GameScreen.mode == 9 || GameScreen.mode == 18) && GameScreen.player.baseSpeed > 0) {
                        GameScreen.eventCode = 1;
                    }
                }
                // The next checkpoint's cell is copied into groupA and groupB before
                // readBlockTable. Countdown levels also get heightTable*1000 added to the clock.
                if (checkpointIndex < GameScreen.cellXs[GameScreen.levelIndex].length) {
                    GameScreen.activeSlot2 = GameScreen.cellXs[GameScreen.levelIndex][GameScreen.player.checkpointIndex];
                    GameScreen.clipX2 = GameScreen.cellYs[GameScreen.levelIndex][GameScreen.player.checkpointIndex];
                    GameScreen.clipY2 = 0;
                    GameScreen.groupA[GameScreen.levelIndex] = GameScreen.activeSlot2;
                    GameScreen.groupB[GameScreen.levelIndex] = GameScreen.clipX2;
                    GameScreen.readBlockTable();
                    if (GameScreen.cellData[GameScreen.levelIndex] > 0) {
                        GameScreen.startTime += (long) (GameScreen.heightTable[GameScreen.levelIndex] * 1000);
                        GameScreen.scoreY = 0;
                        GameScreen.scoreX = 0;
                        GameScreen.scoreBaseY = 0;
                    }
                } else {
                    // Finishes when the last checkpoint is passed on a single-lap level, or after
                    // all laps. Modes 4 and 5 finish below regardless of laps; mode 6 finishes
                    // only on a scoring landing.
                    if (GameScreen.mode != 4 && GameScreen.mode != 6 && (GameScreen.counts[GameScreen.levelIndex] <= 1
                            || GameScreen.counts[GameScreen.levelIndex] > 1 && pendingTurn >= GameScreen.counts[GameScreen.levelIndex])) {
                        GameScreen.altLevelValue = GameScreen.eventCode;
                        GameScreen.isFinished2 = true;
                        GameScreen.endFlag = checkRaceEnd();
                    }
                    if (GameScreen.mode == 4 || GameScreen.mode == 5) {
                        GameScreen.altLevelValue = GameScreen.eventCode;
                        GameScreen.isFinished2 = true;
                        GameScreen.endFlag = checkRaceEnd();
                    }
                    if (GameScreen.mode == 16 && GameScreen.actors[0] != null && GameScreen.actors[0].active && GameScreen.actors[0].state == 13) {
                        GameScreen.eventCode = 4;
                        GameScreen.altLevelValue = 4;
                        GameScreen.isFinished2 = true;
                        GameScreen.endFlag = true;
                    }
                }
            }
            // Starts the finish sequence once, and only when GameScreen.pendingTurn is negative,
            // no phase is running and the race is marked finished.
            if (GameScreen.pendingTurn < 0 && actionPhase == 0 && GameScreen.isFinished2) {
                stateTimer2 = 0;
                actionPhase = 1;
                steerSubTurnCount = 3;
                if (!GameScreen.endFlag) {
                    GameScreen.updateLevelState(true);
                    GameScreen.hasBonusFlag = false;
                }
            }
            if (actionPhase != 0 && controlMode != 1) {
                // Finish sequence: slow down to a stop, then leave the race screen
                int finishReady = 0;
                // Keeps the index at the end of the checkpoint list, so another target hit during
                // the finish does not load new checkpoint coordinates.
                checkpointIndex = GameScreen.cellXs[GameScreen.levelIndex].length;
                // offTrack and both blocked flags stay set for the whole finish sequence, since
                // blockedHigh is set on every path below. Heading and lateral position are
                // therefore clamped to the road while the car slows.
                offTrack = true;
                blockedLow = 1;
                if (speed > 0) {
                    driveMode = 1;
                    targetSpeed = 0;
                    boostTimeLeft = 0;
                    // Turns the player toward the road direction by 32 per frame without
                    // overshoot: roadAngle+80 becomes +48, then +16, then exactly roadAngle.
                    if (GameScreen.player.heading > GameScreen.roadAngle) {
                        GameScreen.player.heading -= 32;
                        if (GameScreen.player.heading < GameScreen.roadAngle) {
                            GameScreen.player.heading = GameScreen.roadAngle;
                        }
                    } else if (GameScreen.player.heading < GameScreen.roadAngle) {
                        GameScreen.player.heading += 32;
                        if (GameScreen.player.heading > GameScreen.roadAngle) {
                            GameScreen.player.heading = GameScreen.roadAngle;
                        }
                    }
                } else {
                    speed = 0;
                    targetSpeed = 0;
                    boostTimeLeft = 0;
                }
                switch (actionPhase) {
                    case 1:
                        if (stateTimer2 > GameLoop.toFixed(100) / 1000) {
                            stateTimer2 = 0;
                            actionPhase = 2;
                        }
                        break;
                    case 2:
                        if (stateTimer2 > GameLoop.toFixed(100) / 1000) {
                            stateTimer2 = 0;
                            actionPhase = 3;
                        }
                        break;
                    case 3:
                        if (speed <= GameLoop.toFixed(10) * 10 / 36) {
                            actionPhase = 4;
                        }
                        break;
                    case 4:
                        if (speed <= GameLoop.toFixed(5) * 10 / 36) {
                            stateTimer2 = 0;
                            actionPhase = 5;
                        }
                        break;
                    case 5:
                        if (speed <= 0) {
                            stateTimer2 = 0;
                            if (GameScreen.cameraOffset2 == -1) {
                                actionPhase = 6;
                                finishReady = 1;
                            }
                        }
                        break;
                    case 6:
                        if (speed <= 0 && GameScreen.isLoaded()) {
                            finishReady = 1;
                        }
                        break;
                    default:
                        break;
                }
                // Here the timer is advanced after the switch, so a phase that resets it still
                // ends the frame holding dt. The exit needs speed 0, finishReady and a timer above
                // toFixed(500)/1000. Phase 5 resets the timer on every stopped frame until the
                // camera is ready, so the wait runs in phase 6, which also requires isLoaded.
                stateTimer2 += dt;
                if (speed <= 0 && finishReady != 0 && stateTimer2 > GameLoop.toFixed(500) / 1000) {
                    boostTimeLeft = 0;
                    stateTimer2 = 0;
                    targetSpeed = 0;
                    steerInput = false;
                    if (GameScreen.endFlag) {
                        GameScreen.setLastByte(54);
                        blockedHigh = 1;
                    } else if (GameScreen.cellCounts[GameScreen.levelIndex] == 1) {
                        GameScreen.setFocus(89, 69);
                        blockedHigh = 1;
                    } else {
                        GameScreen.setLastByte(69);
                        blockedHigh = 1;
                    }
                } else {
                    blockedHigh = 1;
                }
            } else {
                blockedLow = 0;
                blockedHigh = 0;
            }
        } else {
            blockedLow = 0;
            blockedHigh = 0;
        }
        // Sampled before updateFrame, applyDelta and updatePhysics, so the target speed below uses
        // whether the car was on the ground at this point. In the air the target holds the current
        // speed.
        int groundedAtStart = airTime == 0 ? 1 : 0;
        byte firstKey = GameLoop.keyState[5];
        byte secondKey = GameLoop.keyState[1];
        // Each action has two keys, and the second is read only when the first reads 0. Only a
        // state of exactly 1 counts as a nitro press.
        byte firstKeyState = firstKey == 0 ? GameLoop.keyState[11] : firstKey;
        int nitroPressed = (secondKey == 0 ? GameLoop.keyState[8] : secondKey) != 1 && firstKeyState != 1 ? 0 : 1;
        // While the player cannot drive, pending key states are cleared so they do not act once
        // control returns. Keys 5 and 11 are kept while bonusTimer is positive.
        if (GameScreen.isFinished3 || controlMode == 1) {
            // Swallow all driving input while the player cannot drive
            if (GameScreen.bonusTimer <= 0) {
                if (GameLoop.isKeyDown(5)) {
                    GameLoop.clearKeyState(5);
                }
                if (GameLoop.isKeyDown(11)) {
                    GameLoop.clearKeyState(11);
                }
            }
            if (GameLoop.isKeyDown(3)) {
                GameLoop.clearKeyState(3);
            }
            if (GameLoop.isKeyDown(10)) {
                GameLoop.clearKeyState(10);
            }
            if (GameLoop.isKeyDown(4)) {
                GameLoop.clearKeyState(4);
            }
            if (GameLoop.isKeyDown(12)) {
                GameLoop.clearKeyState(12);
            }
            if (GameLoop.isKeyDown(1)) {
                GameLoop.clearKeyState(1);
            }
            if (GameLoop.isKeyDown(8)) {
                GameLoop.clearKeyState(8);
            }
            if (GameLoop.isKeyDown(2)) {
                GameLoop.clearKeyState(2);
            }
            if (GameLoop.isKeyDown(14)) {
                GameLoop.clearKeyState(14);
            }
            nitroPressed = 0;
        }
        int edgeHigh;
        if (!this.controlsLocked && actionPhase == 0) {
            steerInput = false;
            if (crashedFlag) {
                stopDrift();
            }
            if (GameLoop.isKeyReleased(6) && GameScreen.pendingTurn < 0 && airTime == 0 && !GameScreen.driftLeft && !GameScreen.driftRight
                    && GameScreen.vibrationEnabled && 1 != GameScreen.bonusTimer && 2 != GameScreen.bonusTimer) {
                if (!GameScreen.tutorialShown && GameScreen.mode == 11) {
                    GameScreen.tutorialShown = true;
                }
                GameScreen.steerLocked = true;
                GameScreen.inTunnel = true;
            }
            // Direction inputs are mirrored when speed is negative, so steering follows the
            // direction of travel. Auto steering during GameScreen.pendingTurn 2 or 3 applies
            // regardless of the airborne and lock checks.
            if (((shouldSlowDown() || GameLoop.isKeyDown(7)) && speed >= 0 || (shouldSpeedUp() || GameLoop.isKeyDown(9)) && speed < 0)
                    && airTime == 0 && GameScreen.pendingTurn < 0 && !GameScreen.steerLocked
                    || GameScreen.autoSteerDir == -1 && (GameScreen.pendingTurn == 2 || GameScreen.pendingTurn == 3)) {
                // Pressing against a small leftover turn the other way (velocity between -20 and
                // 0) only restarts the timer this frame instead of flipping the sign.
                if (steerSubTurnCount == 1 && steerSign == -1 && steerVel > -20 && steerVel < 0) {
                    steerTimer = 0;
                } else {
                    // A change of sign restarts the ramp; turns 2 and 3 ramp twice as fast.
                    if (steerSign != 1) {
                        steerTimer = 0;
                    }
                    steerSign = 1;
                    steerTimer += GameScreen.frameCounter;
                    if (GameScreen.pendingTurn == 2 || GameScreen.pendingTurn == 3) {
                        steerTimer += GameScreen.frameCounter;
                    }
                    steerInput = true;
                }
            }
            if (((shouldSpeedUp() || GameLoop.isKeyDown(9)) && speed >= 0 || (shouldSlowDown() || GameLoop.isKeyDown(7)) && speed < 0)
                    && airTime == 0 && GameScreen.pendingTurn < 0 && !GameScreen.steerLocked
                    || GameScreen.autoSteerDir == 1 && (GameScreen.pendingTurn == 2 || GameScreen.pendingTurn == 3)) {
                if (steerSubTurnCount == 1 && steerSign == 1 && steerVel < 20 && steerVel > 0) {
                    steerTimer = 0;
                } else {
                    if (steerSign != -1) {
                        steerTimer = 0;
                    }
                    steerSign = -1;
                    steerTimer += GameScreen.frameCounter;
                    if (GameScreen.pendingTurn == 2 || GameScreen.pendingTurn == 3) {
                        steerTimer += GameScreen.frameCounter;
                    }
                    steerInput = true;
                }
            }
            // With no input while drifting on the ground outside the circuit range, the drift
            // steers by itself at double ramp speed.
            if (!steerInput && airTime == 0 && (trackPos < 0 || trackPos >= GameScreen.circuitLength[trackIndex])
                    && (GameScreen.driftLeft || GameScreen.driftRight)) {
                if (GameScreen.driftLeft && speed >= 0 || GameScreen.driftRight && speed < 0) {
                    if (steerSign != 1) {
                        steerTimer = 0;
                    }
                    steerSign = 1;
                } else if (GameScreen.driftRight && speed >= 0 || GameScreen.driftLeft && speed < 0) {
                    if (steerSign != -1) {
                        steerTimer = 0;
                    }
                    steerSign = -1;
                }
                steerTimer += GameScreen.frameCounter << 1;
                steerInput = true;
            }
            int steerAmount = GameLoop.roundFixed(steerTimer);
            int turnRate;
            short gripLoss;
            if (steerAmount == 0) {
                steerSubTurnCount = 0;
                turnRate = 0;
                gripLoss = 0;
            } else if (steerAmount >= handling[24]) {
                turnRate = handling[16] / 10;
                gripLoss = handling[21];
                steerSubTurnCount = 3;
            } else {
                int baseRate = handling[15] / 60;
                gripLoss = handling[20];
                turnRate = trackPos >= -8 && trackPos < GameScreen.circuitLength[trackIndex] + 8 ? baseRate * 5 / 7 : baseRate;
                steerSubTurnCount = 2;
            }
            // t + (t << 2) is 5t, so a pending turn steers five times faster; e.g. 6 becomes 30.
            int effectiveRate = GameScreen.pendingTurn > 0 ? turnRate + (turnRate << 2) : turnRate;
            // Grip falls linearly with speed. The inner term is speed as a percent of top gear
            // speed, scaled by (100 - gripLoss)%. E.g. with gripLoss 40 at half top speed, 60% of
            // 50 is 30, so gripPercent is 70. At top speed it equals gripLoss and at standstill it
            // is 100. Top gear speed must not be zero.
            gripPercent = 100 - GameLoop.roundFixed(GameLoop.toFixed(100 - gripLoss) / 100
                    * GameLoop.roundFixed(GameLoop.toFixed(100) / GameLoop.absInt(gearSpeeds[gearSpeeds.length - 1]) * GameLoop.absInt(speed)));
            steerVel += GameLoop.roundFixed(effectiveRate * GameScreen.frameCounter / 100 * gripPercent) * steerSign;
            short maxSteer = handling[18];
            // Steering velocity is capped at 1.5 times handling[18]; e.g. 40 allows up to 60
            // either way.
            int steerCap = maxSteer + (maxSteer >> 1);
            if (steerVel > steerCap) {
                steerVel = steerCap;
            } else if (steerVel < -steerCap) {
                steerVel = -steerCap;
            }
            heading += GameLoop.roundFixed(steerVel * GameScreen.frameCounter / 100 * gripPercent);
            bodyAngle += GameLoop.roundFixed(steerVel * GameScreen.frameCounter / 100 * gripPercent);
            // These are the neighbour sides of facing. Adding 3 mod 4 gives facing-1 without going
            // negative; e.g. facing 0 gives 3 and 1.
            int lowDir = (facing + 3) % 4;
            int highDir = (facing + 1) % 4;
            boolean offRoad;
            // A car counts as on the road only when moving forward and either near the exit with a
            // lane on its side and not paused, or with a turn pending. Near the exit means
            // trackPos at least circuitLength+9. A laneTable entry of 255 counts as closed.
            if ((trackPos >= GameScreen.circuitLength[trackIndex] + 9
                    && (laneSide < 0 || GameScreen.laneTable[GameScreen.currentCell][lowDir] != 255)
                    && (laneSide >= 0 || GameScreen.laneTable[GameScreen.currentCell][highDir] != 255) && !GameScreen.pauseFlag
                    || GameScreen.pendingTurn >= 0) && speed >= 0) {
                offRoad = false;
            } else {
                offRoad = true;
            }
            offTrack = offRoad;
            // Off the road, both sides are clamped and no edge scrapes are reported.
            if (offRoad) {
                blockedLow = 1;
                edgeHigh = 0;
                edgeLow = 0;
                blockedHigh = 1;
            } else if (GameScreen.pendingTurn < 0) {
                // canPass true marks that side blocked for the clamps below. isPassable sets the
                // edge flags used for scrape hits.
                if (GameScreen.canPass(GameScreen.currentCell, lowDir)) {
                    blockedLow = 1;
                }
                if (GameScreen.canPass(GameScreen.currentCell, highDir)) {
                    blockedHigh = 1;
                }
                if (GameScreen.isPassable(GameScreen.currentCell, lowDir)) {
                    edgeLow = 1;
                }
                if (GameScreen.isPassable(GameScreen.currentCell, highDir)) {
                    edgeHigh = 1;
                } else {
                    edgeHigh = 0;
                }
            } else {
                edgeHigh = 0;
            }
            if (offTrack || blockedHigh != 0 || blockedLow != 0) {
                // Limit how far the car may turn away from the road direction
                int maxDeviation;
                // The allowed deviation is tighter in driveMode 3 and up, and tighter near the
                // circuit: 70 or 95 within 7 positions, 110 or 170 elsewhere.
                if (trackPos >= -7 && trackPos < GameScreen.circuitLength[trackIndex] + 7) {
                    if (driveMode >= 3) {
                        maxDeviation = 70;
                    } else {
                        maxDeviation = 95;
                    }
                } else if (driveMode >= 3) {
                    maxDeviation = 110;
                } else {
                    maxDeviation = 170;
                }
                // Only the blocked side is clamped: a positive deviation needs blockedLow, a
                // negative one blockedHigh.
                if (heading - GameScreen.roadAngle > maxDeviation && blockedLow != 0) {
                    heading = GameScreen.roadAngle + maxDeviation;
                } else if (heading - GameScreen.roadAngle < -maxDeviation && blockedHigh != 0) {
                    heading = -maxDeviation + GameScreen.roadAngle;
                }
                if (bodyAngle - GameScreen.roadAngle > maxDeviation && blockedLow != 0) {
                    bodyAngle = GameScreen.roadAngle + maxDeviation;
                } else if (bodyAngle - GameScreen.roadAngle < -maxDeviation && blockedHigh != 0) {
                    bodyAngle = -maxDeviation + GameScreen.roadAngle;
                }
                if (driftAngle - GameScreen.roadAngle > maxDeviation && blockedLow != 0) {
                    driftAngle = maxDeviation + GameScreen.roadAngle;
                } else if (driftAngle - GameScreen.roadAngle < -maxDeviation && blockedHigh != 0) {
                    driftAngle = -maxDeviation + GameScreen.roadAngle;
                }
            }
            if (!steerInput) {
                // Without input, steering velocity returns toward 0 by handling[17]*frameCounter
                // per frame and snaps to 0 inside that band; e.g. with 5 it goes 12, 7, 2, 0.
                int relax = GameLoop.roundFixed(handling[17] * GameScreen.frameCounter);
                if (steerVel >= relax) {
                    steerSign = 1;
                    steerVel -= relax;
                }
                if (steerVel <= -relax) {
                    steerSign = -1;
                    steerVel += relax;
                }
                if (steerVel < relax && steerVel > -relax) {
                    steerVel = 0;
                    steerSign = 0;
                    steerSubTurnCount = 0;
                }
            }
            if (GameScreen.pendingTurn < 0) {
                // The drift angle follows the heading; every step of slip costs speed
                int slip = driftAngle - heading;
                int slipStep = GameLoop.roundFixed(handling[26] * GameScreen.frameCounter / 100 * gripPercent);
                if (slip >= slipStep) {
                    driftAngle -= slipStep;
                    speed -= GameLoop.roundFixed(handling[25] * GameScreen.frameCounter);
                }
                if (slip <= -slipStep) {
                    driftAngle += slipStep;
                    speed -= GameLoop.roundFixed(handling[25] * GameScreen.frameCounter);
                }
                if (slip > -slipStep && slip < slipStep) {
                    driftAngle = heading;
                }
            }
            // More hold frames are needed on the circuit (12) than off it (3). leftTimer and
            // leftHoldTicks are updated further down, so this reads last frame's counts.
            int holdThreshold = 3;
            if (trackPos >= 0 && trackPos < GameScreen.circuitLength[trackIndex]) {
                holdThreshold = 12;
            }
            if (crashedFlag && (GameScreen.driftLeft || GameScreen.driftRight)) {
                stopDrift();
            } else if (GameScreen.pendingTurn < 0 && !GameScreen.steerLocked) {
                // When a side allows neither slope nor turn, a running drift on that side is
                // cancelled and the car snaps to the road direction.
                if (!onRightSlope() && !canTurnRight() || GameScreen.driftLeft) {
                    if (!onRightSlope() && !canTurnRight() && GameScreen.driftLeft) {
                        stopDrift();
                        heading = GameScreen.roadAngle;
                        driftAngle = GameScreen.roadAngle;
                        steerTimer = 0;
                    }
                } else if (GameLoop.isKeyDown(7) || leftTimer > holdThreshold) {
                    steerSubTurnCount = 3;
                    GameScreen.driftLeft = true;
                    GameScreen.driftStartTime = GameLoop.elapsedMs;
                    SoundEffects.playSound(18, 1, 1);
                }
                if (!onLeftSlope() && !canTurnLeft() || GameScreen.driftRight) {
                    if (!onLeftSlope() && !canTurnLeft() && GameScreen.driftRight) {
                        stopDrift();
                        heading = GameScreen.roadAngle;
                        driftAngle = GameScreen.roadAngle;
                        steerTimer = 0;
                    }
                } else if (GameLoop.isKeyDown(9) || leftHoldTicks > holdThreshold) {
                    steerSubTurnCount = 3;
                    GameScreen.driftRight = true;
                    GameScreen.driftStartTime = GameLoop.elapsedMs;
                    SoundEffects.playSound(18, 1, 1);
                }
            }
            if (GameScreen.driftLeft || GameScreen.driftRight) {
                // -999 marks the lean as unset. The first drift frame starts from leanDir, then
                // moves one step per frame toward -4 or +4.
                if (displayLean == -999) {
                    displayLean = leanDir;
                }
                int leanGoal = (GameScreen.driftLeft ? -1 : 1) << 2;
                if (displayLean < leanGoal) {
                    displayLean++;
                }
                if (displayLean > leanGoal) {
                    displayLean--;
                }
                if (!canTurnRight() && !canTurnLeft()) {
                    // With no turn possible on either side, heading is pinned 32 off the road plus
                    // this frame's steering step.
                    int driftOffset = (GameScreen.driftLeft ? 1 : -1) << 5;
                    heading = GameScreen.roadAngle + GameLoop.roundFixed(steerVel * GameScreen.frameCounter / 100 * gripPercent) + driftOffset;
                    driftAngle = driftOffset + (GameScreen.roadAngle + GameLoop.roundFixed(steerVel * GameScreen.frameCounter / 100 * gripPercent));
                }
            }
            // Nitro needs a gear above 0, readyFlag and lives. From driveMode 4 or 5 it triggers
            // onCollect(5), and from 3 onCollect(4). Otherwise it triggers onCollect(3) only after
            // the last boost has run out. Without a press, an expired boost falls back to
            // driveMode 2, and boostLevel is kept while airborne.
            if (!GameLoop.isKeyDown(2) && !GameLoop.isKeyDown(14) || GameScreen.pendingTurn >= 0 || GameScreen.steerLocked || !GameScreen.musicEnabled) {
                if (nitroPressed != 0 && gear != 0 && GameScreen.pendingTurn < 0 && GameScreen.readyFlag) {
                    if (driveMode != 4 && driveMode != 5 || GameScreen.lives <= 0) {
                        if (driveMode == 3 && GameScreen.lives > 0) {
                            onCollect(4);
                            GameScreen.addDelta(2, 1);
                        } else if (boostTimeLeft <= 0 && GameScreen.lives > 0) {
                            onCollect(3);
                            GameScreen.addDelta(1, 1);
                        }
                    } else {
                        onCollect(5);
                        GameScreen.addDelta(3, 1);
                    }
                } else if (boostTimeLeft <= 0) {
                    driveMode = 2;
                    if (airTime <= 0) {
                        boostLevel = 0;
                        boostFlag = false;
                    }
                }
            } else {
                // Braking
                if (driveMode != 1 && driveMode != 0) {
                    boostTimer = GameConstants.ropeDelay;
                    if (driveMode > 2) {
                        boostTimeLeft = 0;
                        GameScreen.hintIndex |= 0x4000;
                    }
                    if (GameScreen.player.actionPhase == 0) {
                        SoundEffects.playSound(14, 1, 1);
                    }
                    driveMode = 1;
                    targetSpeed = 0;
                    GameScreen.circuitIndex = Timings.delayA;
                }
                // Positions from -9 to circuitLength+8 count as inside the range.
                int exitPos = GameScreen.circuitLength[trackIndex] + 10 - 1;
                boolean[] blocked = Racer.blockedDirs;
                for (int dir = 0; dir < 4; dir++) {
                    blocked[dir] = false;
                    if (GameScreen.canPass(GameScreen.currentCell, dir)) {
                        blocked[dir] = true;
                    }
                }
                int side = 0;
                int openSides = 0;
                do {
                    if (GameScreen.laneTable[GameScreen.currentCell][side] != 255 && !blocked[side]) {
                        openSides++;
                    }
                } while (++side < 4);
                // Once stopped, reversing (driveMode 0) is allowed inside that range or where at
                // most one side is open. Otherwise the car is held at a standstill in driveMode 1.
                // The next check also stops a car already reversing out of range.
                if (speed <= 0 && driveMode != 0) {
                    if (trackPos < exitPos && trackPos > -10 || openSides <= 1) {
                        driveMode = 0;
                    } else {
                        speed = 0;
                        driveMode = 1;
                    }
                }
                if (speed <= 0 && driveMode == 0 && (trackPos >= exitPos || trackPos <= -10) && openSides > 1) {
                    speed = 0;
                    driveMode = 1;
                }
            }
        } else {
            edgeLow = 0;
            edgeHigh = 0;
        }
        // The boost clock runs on dt; when it runs out the car returns to driveMode 2.
        if (boostTimeLeft > 0) {
            boostTimeLeft -= dt;
            if (boostTimeLeft <= 0) {
                boostTimeLeft = 0;
                driveMode = 2;
                GameScreen.circuitIndex = Timings.delayA;
            }
        }
        updateFrame(dt);
        // Shift up and down between gears, with hysteresis
        while (gear < gearSpeeds.length - 1 && speed > gearSpeeds[gear] - (gear == 0 ? GameLoop.toFixed(1)
                : (gearSpeeds[gear] - (gear == 1 ? gearSpeeds[gear - 1] : gearSpeeds[gear - 1] - (gearSpeeds[gear - 1] - gearSpeeds[gear - 2]) / 2)) * 10 / 100)) {
            gear++;
        }
        // Downshift uses the same span but 43% of it, so the bands overlap and a speed near a
        // boundary does not toggle gears. With the numbers above, gear 3 drops to 2 below
        // 300-64=236. This loop never goes below gear 1.
        while (gear > 1 && speed < gearSpeeds[gear - 1] - (gear - 1 == 0 ? GameLoop.toFixed(1)
                : (gearSpeeds[gear - 1] - (gear - 1 == 1 ? gearSpeeds[gear - 1 - 1] : gearSpeeds[gear - 1 - 1] - (gearSpeeds[gear - 1 - 1] - gearSpeeds[gear - 1 - 2]) / 2))
                * 43 / 100)) {
            gear--;
        }
        if (groundedAtStart == 0) {
            targetSpeed = speed;
        } else if (driveMode >= 2) {
            targetSpeed = gearSpeeds[gear];
            // A positive floorData caps the target at gearSpeeds[4], so gearSpeeds needs at least
            // five entries there.
            if (trackPos >= 0 && trackPos < GameScreen.circuitLength[trackIndex] && GameScreen.floorData[GameScreen.circuitStart[trackIndex] + trackPos] > 0 && targetSpeed > gearSpeeds[4]) {
                targetSpeed = gearSpeeds[4];
            }
            // Boost adjustments are offsets from top gear speed and stack on each other. E.g. with
            // top 500 and nitroSpeed1 600, driveMode 3 adds 100.
            if (alerted || trackPos >= 0 && trackPos < GameScreen.circuitLength[trackIndex] && GameScreen.floorData[GameScreen.circuitStart[trackIndex] + trackPos] < 0) {
                targetSpeed = targetSpeed + nitroSpeed2 - gearSpeeds[gearSpeeds.length - 1];
            }
            if (driveMode == 3) {
                targetSpeed = targetSpeed + this.nitroSpeed1 - gearSpeeds[gearSpeeds.length - 1];
            }
            if (driveMode == 4) {
                targetSpeed = targetSpeed + nitroSpeed2 - gearSpeeds[gearSpeeds.length - 1];
            }
            if (driveMode == 5) {
                targetSpeed = targetSpeed + nitroSpeed3 - gearSpeeds[gearSpeeds.length - 1];
            }
        } else if (driveMode == 1) {
            targetSpeed = 0;
        } else {
            targetSpeed = idleSpeed;
        }
        // Within the last three positions before circuitLength+10, a drift above 90 sets the
        // target to 110 (converted as above), provided the matching side has a neighbour.
        if (!this.controlsLocked && actionPhase == 0 && trackPos > GameScreen.circuitLength[trackIndex] + 10 - 4 && trackPos < GameScreen.circuitLength[trackIndex] + 10
                && ((shouldSlowDown() && speed >= 0 || shouldSpeedUp() && speed < 0)
                && GameScreen.getColorIndex(GameScreen.player.nodeIndex, GameScreen.player.facing) != 255
                || (shouldSpeedUp() && speed >= 0 || shouldSlowDown() && speed < 0)
                && GameScreen.decodeLzMatch(GameScreen.player.nodeIndex, GameScreen.player.facing) != 255)
                && driveMode != 0 && driveMode != 1 && (GameScreen.driftLeft || GameScreen.driftRight) && speed > GameLoop.toFixed(90) * 10 / 36) {
            targetSpeed = GameLoop.toFixed(110) * 10 / 36;
        }
        // The boost timer is held full while a driving mode stands still. It is cleared when speed
        // is below 50 outside the driving modes.
        if (driveMode > 1 && speed == 0) {
            boostTimer = GameConstants.ropeDelay;
        }
        if (boostTimer > 0) {
            boostTimer -= dt;
            if (driveMode < 2 && speed < GameLoop.toFixed(50) * 10 / 36) {
                boostTimer = 0;
            }
        }
        applyDelta(dt);
        // Slide limits grow with speed: speedBand 3 gives slideMin 5 and slideMax 15. The step is
        // 4 instead of 3 when pushing against the current slide.
        int slideStep = 3;
        int speedBand = speed / Timings.speedStep;
        slideMin = speedBand + 2;
        slideLimitB = speedBand + 6;
        slideLimitC = speedBand + 8;
        slideMax = speedBand + 12;
        if (GameScreen.pendingTurn < 0 && !GameScreen.steerLocked) {
            if (slideVelocity > 0) {
                if (shouldSpeedUp()) {
                    slideStep = 4;
                }
            } else if (slideVelocity < 0 && shouldSlowDown()) {
                slideStep = 4;
            }
            if (shouldSlowDown()) {
                leftHoldTicks = 0;
                leftTimer++;
                if (!slideLocked) {
                    // At the limit, the slide locks if the track byte here is below 3 (above -3
                    // for the other side). While locked it is pulled back toward slideMin. The
                    // index is range-checked against dataBytes first.
                    if ((slideVelocity = slideStep + slideVelocity) > slideMax) {
                        slideVelocity = slideMax;
                        if (GameScreen.circuitStart[trackIndex] + trackPos >= 0 && GameScreen.circuitStart[trackIndex] + trackPos < GameScreen.dataBytes.length
                                && GameScreen.dataBytes[GameScreen.circuitStart[trackIndex] + trackPos] < 3) {
                            slideLocked = true;
                        }
                    }
                } else if ((slideVelocity -= slideStep) < slideMin) {
                    slideVelocity = slideMin;
                }
            } else if (shouldSpeedUp()) {
                leftTimer = 0;
                leftHoldTicks++;
                if (!slideLocked) {
                    if ((slideVelocity -= slideStep) < -slideMax) {
                        slideVelocity = -slideMax;
                        if (GameScreen.circuitStart[trackIndex] + trackPos >= 0 && GameScreen.circuitStart[trackIndex] + trackPos < GameScreen.dataBytes.length
                                && GameScreen.dataBytes[GameScreen.circuitStart[trackIndex] + trackPos] > -3) {
                            slideLocked = true;
                        }
                    }
                } else if ((slideVelocity = slideStep + slideVelocity) > -slideMin) {
                    slideVelocity = -slideMin;
                }
            } else {
                // Releasing both inputs unlocks the slide and decays it by 3 per frame.
                slideLocked = false;
                if (slideVelocity > 0) {
                    slideVelocity -= 3;
                } else if (slideVelocity < 0) {
                    slideVelocity += 3;
                }
                leftTimer = 0;
                leftHoldTicks = 0;
            }
        }
        int grounded;
        if (airTime == 0) {
            grounded = 1;
        } else {
            grounded = 0;
        }
        if (speed > 0 && grounded != 0) {
            int effect;
            if (surfaceType == 2) {
                effect = 9;
                queueMove(effect, GameConstants.fadeOutTicks, false, 10);
            } else if (surfaceType == 1) {
                effect = surfaceVariant == 1 ? 7 : 8;
                queueMove(effect, GameConstants.fadeOutTicks, false, 10);
            }
            // GameScreen.isPaused holds whether speed equals top gear speed. topSpeedTime is
            // stamped only on the frame that becomes true, and the flag is updated only while
            // moving on the ground.
            boolean wasAtTopSpeed = GameScreen.isPaused;
            if (speed == gearSpeeds[gearSpeeds.length - 1]) {
                GameScreen.isPaused = true;
            } else {
                GameScreen.isPaused = false;
            }
            if (!wasAtTopSpeed && GameScreen.isPaused) {
                GameScreen.topSpeedTime = GameLoop.elapsedMs;
            }
        }
        if (fell) {
            // Shake strength scales with impact speed: the ratio is capped at ONE and multiplied
            // by 6, so 150 gives 3 and anything from 300 gives 6.
            int impact = GameLoop.toFixed(impactSpeed) / 300;
            GameScreen.addShake(500, 1, 1, GameLoop.roundFixed((impact > GameLoop.ONE ? GameLoop.ONE : impact) * 6));
            SoundEffects.playSound(24, 1, 1);
            queueMove(6, GameConstants.crossfadeTicks, false, 8);
        }
        // The wobble timer runs only while moving. The next interval depends on how far the car
        // leans.
        if (speed > 0 && (wobbleTimer -= dt) <= 0) {
            wobbleOffset = GameLoop.randomInRange(-1, 2);
            if (leanDir == 0) {
                wobbleTimer += GameConstants.gravityDelay;
            } else if (GameLoop.absInt(leanDir) == 1) {
                wobbleTimer += GameConstants.landDelay;
            } else {
                wobbleTimer += GameConstants.bounceDelay;
            }
        }
        // Stats are cleared while airborne, and on ground frames where the car did not lean last
        // frame.
        if (grounded != 0 && prevLeanDir == 0) {
            clearStats();
        }
        if (grounded != 0) {
            updatePopups(dt, GameConstants.bossDelay, 1, leanDir != 0 || boostTimer > GameConstants.ropeDelay - GameConstants.ladderDelay);
        } else {
            clearStats();
        }
        updatePhysics(dt);
        if (GameScreen.pendingTurn < 0) {
            // Jump camera and jump distance scoring
            if (GameScreen.chaseActive) {
                GameScreen.gapDistance = GameScreen.markerPos != -1 ? GameScreen.markerPos - GameScreen.baseX3
                        : (GameScreen.player.trackPos << 11) + GameScreen.player.subPos - GameScreen.baseX3;
                if (GameScreen.airTimeTotal < GameScreen.gapDistance * 3) {
                    GameScreen.resetScrollState();
                    GameScreen.cameraFollow = true;
                    GameScreen.inTunnel = true;
                    GameScreen.cameraOffset2 = 0;
                    GameScreen.cameraDone = true;
                    GameScreen.banner = Timings.delayB;
                }
            }
            if (GameScreen.inTunnel || GameScreen.paused2 && GameScreen.actionPoints == 0) {
                GameScreen.gapDistance = GameScreen.markerPos != -1 ? GameScreen.markerPos - GameScreen.baseX3
                        : (GameScreen.player.trackPos << 11) + GameScreen.player.subPos - GameScreen.baseX3;
            }
            // The offset moves in steps of 6 between 0 and 30, so it stays a multiple of 6 and
            // lands exactly on 0. On the next frame it becomes -1 and blinkOn2 is set; the finish
            // phases wait for that -1.
            if (GameScreen.inTunnel) {
                GameScreen.chaseActive = false;
                if (fell) {
                    GameScreen.cameraFollow = false;
                    GameScreen.inTunnel = false;
                    GameScreen.banner = 0;
                    GameScreen.cameraDone = false;
                } else if (GameScreen.cameraOffset2 < 30) {
                    GameScreen.cameraOffset2 += 6;
                }
            } else if (GameScreen.cameraOffset2 > 0) {
                GameScreen.cameraOffset2 -= 6;
            } else if (GameScreen.cameraOffset2 == 0) {
                GameScreen.cameraOffset2--;
                GameScreen.blinkOn2 = true;
            }
            // Scores the landing at ten units per cell; e.g. a gap of 8192 scores 40. Mode 6 ends
            // on the first scoring landing, and mode 20 once jumpCount reaches the level limit.
            if (fell && GameScreen.airTimeTotal != 0) {
                if (GameScreen.gapDistance > 0) {
                    GameScreen.addDelta(0, GameScreen.lastJumpDistance = GameScreen.gapDistance * 10 >> 11);
                    if (GameScreen.bonusPending) {
                        GameScreen.bonusScore += (long) GameScreen.bonusValue;
                        GameScreen.bonusPending = false;
                    }
                    if (GameScreen.mode == 6) {
                        GameScreen.isFinished2 = true;
                        GameScreen.endFlag = checkRaceEnd();
                        GameScreen.lastJumpDistance = 0;
                    }
                    if (GameScreen.mode == 20 && GameScreen.jumpCount >= GameScreen.carTimerLimit[GameScreen.levelIndex]) {
                        GameScreen.isFinished2 = true;
                        GameScreen.endFlag = false;
                    }
                }
                // /2048 truncates toward zero where >>11 floors, so for a negative gap the two
                // differ by at most one.
                GameScreen.totalJumpDistance += GameLoop.absInt(GameScreen.gapDistance * 10 / 2048);
                // A longer pause follows a long jump (air time above 5000).
                if (GameScreen.airTimeTotal > 5000) {
                    GameScreen.actionPoints = Timings.longPauseMs;
                } else {
                    GameScreen.actionPoints = Timings.shortPauseMs;
                }
                GameScreen.airTimeTotal = 0;
            }
            // The pause runs down by frameTime and ends once it goes below zero.
            if (GameScreen.paused2 && GameScreen.actionPoints != 0) {
                if (GameScreen.actionPoints < 0) {
                    GameScreen.paused2 = false;
                    GameScreen.actionPoints = 0;
                } else {
                    GameScreen.actionPoints -= GameScreen.frameTime;
                }
            }
        }
        if (offTrack || blockedLow != 0 || blockedHigh != 0 || GameScreen.pendingTurn >= 0) {
            // Keep the car between the road edges and report wall hits
            if (lateralPos >= upperBound() && (blockedHigh != 0 || GameScreen.pendingTurn >= 0)) {
                if (prevLateralPos < upperBound()) {
                    onWallHit(11, speed, false);
                } else if (GameScreen.pendingTurn < 0 && edgeHigh != 0) {
                    onWallHit(2, speed, false);
                }
                lateralPos = upperBound() - handling[6 - leanDir];
            } else if (lateralPos <= lowerBound() && (blockedLow != 0 || GameScreen.pendingTurn >= 0)) {
                if (prevLateralPos > lowerBound()) {
                    onWallHit(10, speed, false);
                } else if (GameScreen.pendingTurn < 0 && edgeLow != 0) {
                    onWallHit(1, speed, false);
                }
                lateralPos = lowerBound() + handling[6 - leanDir];
            }
        }
        int headingDelta = heading - GameScreen.cameraAngle;
        // The camera chases the heading by a frame-scaled share of the gap, with frameCounter as a
        // 12-bit fraction, plus one so it always moves. E.g. gap 400, handling[27] 4 and
        // frameCounter 4096 give a step of 101. Within one step it moves only the scaled share, so
        // it does not overshoot.
        int cameraStep = (headingDelta / handling[27] * GameScreen.frameCounter >> 12) + (headingDelta >= 0 ? 1 : -1);
        if (headingDelta > -cameraStep && headingDelta < cameraStep) {
            GameScreen.cameraAngle += GameScreen.frameCounter * headingDelta >> 12;
            int scroll = GameScreen.backgroundScroll;
            GameScreen.backgroundScroll = (headingDelta * GameScreen.frameCounter >> 12) + scroll;
        } else {
            GameScreen.cameraAngle += cameraStep;
            GameScreen.backgroundScroll += cameraStep;
        }
        // The jump trigger needs trackPos to equal one of three positions before circuitLength+10
        // on some frame: 4 back above 90, 3 back above 55, or 2 back at 55 or less.
        if (!GameScreen.jumpTriggered) {
            if (trackPos == GameScreen.circuitLength[trackIndex] + 10 - 4 && speed > GameLoop.toFixed(90) * 10 / 36) {
                GameScreen.jumpTriggered = true;
            } else if (trackPos == GameScreen.circuitLength[trackIndex] + 10 - 3 && speed > GameLoop.toFixed(55) * 10 / 36) {
                GameScreen.jumpTriggered = true;
            } else if (trackPos == GameScreen.circuitLength[trackIndex] + 10 - 2 && speed <= GameLoop.toFixed(55) * 10 / 36) {
                GameScreen.jumpTriggered = true;
            }
        }
        postUpdate();
        // Set every frame in mode 11 until the tutorial has been shown.
        if (!GameScreen.tutorialShown && GameScreen.mode == 11) {
            GameScreen.tutorialPending = true;
        }
    }
}
