/*
 * Holds one car's lane, track position, speed and chosen-exit state, and the rules that move it
 * along a circuit of tile rows joined by four-way intersections. Static helpers read steering keys
 * and decide from GameScreen's mode value in `difficulty` whether the current stage is over,
 * writing result codes into shared GameScreen fields. Instance methods push the car sideways out
 * of spline obstacles, pick or record an intersection exit, clamp the track position at a row's
 * ends (turning automatically where allowed) and arm the controls. Most results go into GameScreen
 * statics such as cameraBase, endFlag and hudHidden, so the call order within a frame decides what
 * later code sees.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr480;

final class AiCar implements SpeedConstants {
    public boolean canAdvance;
    public int gameMode;
    public boolean canBrake;
    public boolean canFinish;
    private boolean locked;
    int lane;
    int lane2;
    int trackPos;
    int lanePos;
    int drawX;
    int drawY;
    int drawZ;
    int lastDistance;
    int airHeight;
    int speed;
    int targetSpeed;
    int comboCount;
    int comboTimer;
    int multiplier;
    int direction2;
    int baseSpeed;
    int kind;
    int moveState;
    boolean drifting;
    int cooldown2;
    public boolean effectVisible;
    boolean blocked;
    /**
     * Half-widths read around index 6: sizes[lane2 + 6] is the distance from lanePos to the car's
     * left edge and sizes[6 - lane2] to its right edge, so lane2 must stay within the array's
     * range on both sides.
     */
    short[] sizes;
    boolean turnPending;
    boolean flipped;
    int trackId;
    int accel;
    int baseGreen;
    public boolean autoFire;
    public boolean crashed;
    /**
     * When above zero, setControls raises extra GameScreen flags that depend on kind.
     */
    int holdCount = 0;
    /**
     * Set by checkAutoTurn when the car reaches a row end with no open exit and no allowed
     * auto-turn; speed is zeroed at the same time.
     */
    boolean forceEnd = false;
    /**
     * Shared by every car; drawCarAt passes it to drawClippedRow as the source to draw from.
     */
    static Updatable cachedBackground = null;
    /**
     * -1 means no exit recorded yet; setExit and setExitRamp accept any exit while it is -1, and
     * drawCarAt draws only when it is 0 or more.
     */
    public int bestLap;
    public int bestCombo;
    public int bestRank;
    public int bestTime;
    public int bestScore;
    /**
     * Priority of the recorded exit; a smaller number wins, so a later offer replaces the record
     * only when its priority is strictly lower.
     */
    public int coinsA;
    public int coinsB;
    public int accelForce;
    public int keysA;
    public boolean exitFlag;
    private int homeTrack;
    private int lastSeenY;
    private int ammoReserve;
    private int comboValue;
    private int homeProgress;
    private int lastInputTime;

    /**
     * True while key 3 or 10 is held; in fullscreen, also true when lastFrameIndex is negative and
     * neither right key (4 or 12) is held. For example, lastFrameIndex = -2 with no keys down
     * gives true, but holding key 4 cancels that fallback.
     */
    public static boolean wantsTurnLeft() {
        boolean result;
        result = GameBase.isKeyDown(3) || GameBase.isKeyDown(10);
        if (GameScreen.fullscreen
                && !GameBase.isKeyDown(4)
                && !GameBase.isKeyDown(12)
                && GameScreen.lastFrameIndex < 0) {
            result = true;
        }
        return result;
    }

    /**
     * Mirror of wantsTurnLeft: keys 4 or 12, or in fullscreen a positive lastFrameIndex with
     * neither left key held.
     */
    public static boolean wantsTurnRight() {
        boolean result;
        result = GameBase.isKeyDown(4) || GameBase.isKeyDown(12);
        if (GameScreen.fullscreen
                && !GameBase.isKeyDown(3)
                && !GameBase.isKeyDown(10)
                && GameScreen.lastFrameIndex > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Returns true when the stage should end, and on the way sets colorA to 1, 2 or 3 by which
     * threshold row of checkpointTable was met, or to 4 on failure, with colorB getting a copy of
     * the value. Once endFlag is set, every later call returns true at once.
     */
    static boolean checkExitCondition() {
        boolean result = false;
        if (GameScreen.endFlag) {
            result = true;
        } else {
            // Mode 4 compares dialY with three thresholds. With rows 0, 1 and 2 at 30, 20 and 10,
            // dialY 25 gives colorA 2, dialY 35 gives 1, and dialY 5 ends the stage with both
            // colors 4.
            if (GameScreen.difficulty == 4) {
                if (GameScreen.dialY < GameScreen.checkpointTable[2][GameScreen.currentIndex]) {
                    GameScreen.colorB = 4;
                    GameScreen.colorA = 4;
                    return true;
                }
                GameScreen.colorA = 3;
                if (GameScreen.dialY >= GameScreen.checkpointTable[0][GameScreen.currentIndex]) {
                    GameScreen.colorA = 1;
                } else if (GameScreen.dialY >= GameScreen.checkpointTable[1][GameScreen.currentIndex]) {
                    GameScreen.colorA = 2;
                }
                GameScreen.colorB = GameScreen.colorA;
            } else if (GameScreen.difficulty == 5) {
                // Falling short of the row-2 goal ends the stage; colorB takes whatever colorA
                // held before.
                if (GameScreen.collectedGoal < GameScreen.checkpointTable[2][GameScreen.currentIndex]) {
                    GameScreen.colorB = GameScreen.colorA;
                    GameScreen.hudHidden = true;
                    GameScreen.endFlag = true;
                    return true;
                }
            } else if (GameScreen.difficulty == 2) {
                // Mode 2 only applies when the stage has a positive time limit; table values are
                // in seconds and stageTicks in thousandths, hence the * 1000.
                if (GameScreen.animDurations[GameScreen.currentIndex] > 0) {
                    // A finish inside the row-2 limit grades by time: ticks under row 0 give 1,
                    // under row 1 give 2, otherwise 3.
                    if (GameScreen.carStates[GameScreen.stageIndex] == 0
                            && GameScreen.hudHidden
                            && GameScreen.stageTicks <= GameScreen.checkpointTable[2][GameScreen.currentIndex] * 1000) {
                        GameScreen.colorA = 3;
                        if (GameScreen.stageTicks < GameScreen.checkpointTable[0][GameScreen.currentIndex] * 1000) {
                            GameScreen.colorA = 1;
                        } else if (GameScreen.stageTicks < GameScreen.checkpointTable[1][GameScreen.currentIndex] * 1000) {
                            GameScreen.colorA = 2;
                        }
                        GameScreen.endFlag = false;
                        GameScreen.colorB = GameScreen.colorA;
                    } else if (GameScreen.stageTicks > GameScreen.animDurations[GameScreen.currentIndex] * 1000) {
                        GameScreen.endFlag = true;
                        GameScreen.hudHidden = true;
                        GameScreen.colorA = 4;
                        GameScreen.colorB = 4;
                        GameScreen.playerCount = true;
                        return true;
                    }
                }
            } else if (GameScreen.difficulty == 18) {
                // Mode 18 returns directly and never reaches the shared colorA check at the end.
                if (GameScreen.actorList[0].raceState != 2) {
                    GameScreen.colorB = GameScreen.colorA;
                    GameScreen.colorA = 4;
                    return true;
                }
                return false;
            } else if (GameScreen.difficulty == 7) {
                if (GameScreen.scoreTime >= TimingConstants.tickLimit) {
                    GameScreen.endFlag = true;
                    GameScreen.hudHidden = true;
                    GameScreen.colorB = GameScreen.colorA;
                    GameScreen.colorA = 4;
                    return true;
                }
            } else if (GameScreen.difficulty == 16) {
                if (GameScreen.scoreTime >= TimingConstants.idleTimeout) {
                    GameScreen.endFlag = true;
                    GameScreen.hudHidden = true;
                    GameScreen.colorB = GameScreen.colorA;
                    GameScreen.colorA = 4;
                    return true;
                }
            } else if (GameScreen.difficulty == 17) {
                // Running past the time limit or gravity reaching exactly 100 both end the stage
                // as failed.
                if (GameScreen.stageTicks > GameScreen.animDurations[GameScreen.currentIndex] * 1000) {
                    GameScreen.endFlag = true;
                    GameScreen.hudHidden = true;
                    GameScreen.colorA = 4;
                    GameScreen.colorB = 4;
                    GameScreen.playerCount = true;
                    return true;
                } else if (GameScreen.gravity == 100) {
                    GameScreen.endFlag = true;
                    GameScreen.hudHidden = true;
                    GameScreen.colorA = 4;
                    GameScreen.colorB = 4;
                    return true;
                }
            } else if (GameScreen.difficulty == 6) {
                // Ends when liveCount is below this stage's goal; the zero test is reached only
                // when the goal is zero or less.
                if (GameScreen.liveCount < GameScreen.goalTotals[GameScreen.currentIndex]) {
                    return true;
                } else if (GameScreen.liveCount == 0) {
                    return true;
                }
            } else if (GameScreen.difficulty == 20) {
                // Continues only when enough was collected and hudHidden is set; otherwise ends.
                if (GameScreen.maxCollected >= GameScreen.goalTotals[GameScreen.currentIndex]
                        && GameScreen.hudHidden) {
                    GameScreen.endFlag = false;
                } else {
                    return true;
                }
            } else if (GameScreen.difficulty == 21) {
                // Mode 21 always ends.
                return true;
            }
            // Shared check for modes that fall through: a grade above this stage's animStarts
            // limit ends the stage, keeping the grade in colorB and setting colorA to 4.
            if (GameScreen.colorA > GameScreen.animStarts[GameScreen.currentIndex]) {
                GameScreen.colorB = GameScreen.colorA;
                GameScreen.colorA = 4;
                result = true;
            }
        }
        return result;
    }

    /**
     * Works only on segment words of type 0x3000: the low 11 bits pick a list of x,y pairs, and
     * bit 0x800 marks it mirrored. Each pair is a span that, when it overlaps the car's span from
     * leftEdge to rightEdge, pushes lanePos sideways by the shorter way out.
     */
    void drawTrackSegments(int posLen, int segWord) {
        int leftEdge = lanePos - sizes[lane2 + 6];
        int rightEdge = lanePos + sizes[6 - lane2];
        int segType = segWord & 0xF000;
        if (segType == 0x3000) {
            int contentId = segWord & 0x7FF;
            int isVertical = segWord & 0x800;
            short[] routeSpline = GameScreen.segmentShortsB[contentId];
            if (routeSpline != null) {
                // Bits 2-3 and 4-5 of this segment's sprite entry give tile offsets, which move
                // the spans away from roadHalfWidth in steps of segmentStep.
                int originOffset = GameScreen.segmentSprite[GameScreen.blockOffsets[trackId] + posLen];
                int tileX = (originOffset >> 2) & 3;
                int tileY = (originOffset >> 4) & 3;
                int x1 = GameScreen.roadHalfWidth - GameScreen.segmentStep * tileX;
                int y1 = GameScreen.roadHalfWidth - GameScreen.segmentStep * tileY;
                int splineLen = routeSpline.length;
                int shouldCenter = 0;
                // only the first frame entry of type 2 decides
                for (int chk = 0; chk < GameScreen.frameCountTable2[contentId]; chk++) {
                    // Entries are 11 shorts wide; field 0 holds the entry type and field 1 the
                    // flag word.
                    if (GameScreen.frameTable2[contentId][chk * 11 + 0] == 2) {
                        if ((GameScreen.frameTable2[contentId][chk * 11 + 1] & 0x2000) != 0) {
                            shouldCenter = 1;
                        }
                        break;
                    }
                }
                for (int i = 0; i < splineLen; i += 2) {
                    int x = routeSpline[i];
                    int y = routeSpline[i + 1];
                    // Without the centering flag, both ends of a span shift by the same tile
                    // offset: the x offset for mirrored segments and the y offset otherwise.
                    if (shouldCenter == 0) {
                        if (isVertical != 0) {
                            x += x1;
                            y += x1;
                        } else {
                            x += y1;
                            y += y1;
                        }
                    }
                    if (isVertical != 0) {
                        // mirrored segment: negate and swap the bounds
                        int mirroredY = -x;
                        x = -y;
                        y = mirroredY;
                    }
                    // Positive on both sides means the span overlaps the car's span.
                    int leftDelta = y - leftEdge;
                    int rightDelta = rightEdge - x;
                    if (leftDelta > 0 && rightDelta > 0) {
                        boolean moveLeft = false;
                        // A push under 100 units on the y side is preferred; otherwise the smaller
                        // push wins. For example, with edges 0 and 400 and a span from 300 to 50,
                        // leftDelta is 50, so lanePos rises by 50 and the left edge lands on 50.
                        if (leftDelta < 100) {
                            moveLeft = true;
                        } else if (rightDelta < 100) {
                            moveLeft = false;
                        } else if (leftDelta < rightDelta) {
                            moveLeft = true;
                        }
                        if (moveLeft) {
                            // Puts the car's left edge exactly at y; the other branch puts the
                            // right edge exactly at x. comboCount mirrors the new lanePos.
                            lanePos = y + sizes[lane2 + 6];
                            comboCount = lanePos;
                            performAction(1, speed, false);
                        } else {
                            lanePos = x - sizes[6 - lane2];
                            comboCount = lanePos;
                            performAction(2, speed, false);
                        }
                    }
                }
            }
        }
    }

    void drawRoute(int wideLaneFit, int posLen) {
        performAction(wideLaneFit, posLen, true);
    }

    /**
     * Draws nothing while no exit is recorded, while a ramp exit is recorded (effectVisible), or
     * when exit 15 is recorded and the car is more than 50 units in the air.
     */
    void drawCarAt(int wideLaneFit, int posLen) {
        if (bestLap != 15 || airHeight <= 50) {
            if (bestLap >= 0 && !effectVisible) {
                drawClippedRow(cachedBackground, bestLap, wideLaneFit, posLen, 0, bestCombo, bestRank);
            }
        }
    }

    /**
     * Scans up to four slots of circuitLanes[tileIndex] for targetOrient. Values above 128, except
     * 255, are stored mirrored: 200 is read as 54 and marked flipped. Returns whether the matching
     * slot was flipped; with no match it logs an error and returns false.
     */
    boolean isExitConnected(int tileIndex, int targetOrient) {
        int i = 0;
        boolean flip = false;
        while (true) {
            int orient = GameScreen.circuitLanes[tileIndex][i];
            if (orient > 128 && orient != 255) {
                flip = true;
                orient = 254 - orient;
            } else {
                flip = false;
            }
            if (++i >= 4 || orient == targetOrient) {
                if (orient == targetOrient) {
                    return flip;
                }
                flip = false;
                break;
            }
        }
        GameBase.log(
                "ERROR getOrientationExit: intersection("
                        + tileIndex
                        + ") is not connected to the circuit("
                        + targetOrient
                        + ")");
        return flip;
    }

    /**
     * Clears the per-run flags before setOrientation. baseSpeed is read afterwards, so it uses the
     * flipped value as that call leaves it: flipped reads blockFlagsC and unflipped reads
     * blockFlagsB.
     */
    void reset(int speedId, int orientation) {
        lane = 0;
        airHeight = 0;
        drifting = false;
        cooldown2 = 0;
        blocked = false;
        autoFire = false;
        crashed = false;
        turnPending = false;
        setOrientation(orientation);
        baseGreen = GameBase.getValue(45);
        accel = SoundManager.scaleFixedPoint(90, 8);
        if (flipped) {
            baseSpeed = (int) GameScreen.blockFlagsC[speedId];
        } else {
            baseSpeed = (int) GameScreen.blockFlagsB[speedId];
        }
    }

    /**
     * Unlike reset, picks the table by direction rather than by flipped: directions 0 and 3 read
     * blockFlagsC, and 1 and 2 read blockFlagsB.
     */
    int getSpeedFor(int speedId, int dirCheck) {
        int i4;
        int i3 = dirCheck;
        if (i3 != 0 && i3 != 3) {
            i4 = (int) GameScreen.blockFlagsB[speedId];
        } else {
            i4 = (int) GameScreen.blockFlagsC[speedId];
        }
        return i4;
    }

    /**
     * Directions run 0 to 3 around the compass; 3 against 1 gives (2 + 1) % 4 = 3, so they are
     * opposite.
     */
    boolean isOppositeDirection(int directionA, int directionB) {
        return directionA == (2 + directionB) % 4;
    }

    /**
     * A is one step below B modulo 4, so the wrap case A = 3, B = 0 (difference 3) also counts.
     */
    boolean isCounterClockwise(int directionA, int directionB) {
        return directionA - directionB == -1
                || directionA - directionB == 3;
    }

    /**
     * A is one step above B modulo 4, including the wrap case A = 0, B = 3 (difference -3).
     */
    boolean isClockwise(int directionA, int directionB) {
        return directionA - directionB == 1
                || directionA - directionB == -3;
    }

    /**
     * Returns a slot index 0 to 3, not the lane value stored there, or -1. If the exit behind the
     * car, at (direction2 + 2) % 4, is blocked, the search is skipped. Otherwise it starts at a
     * random slot and steps cyclically, skipping the excluded lane value, blocked exits and
     * special tiles, so each slot is tried once. For example, start 2 with slot 2 blocked tries 3,
     * then 0, then 1.
     */
    int findFreeExit(int intersectionIndex, int excludeExit) {
        int firstExit = -1;
        if (!GameScreen.isBlockedExit(
                intersectionIndex, (direction2 + 2) % 4)) {
            int numExits = 4;
            boolean validExitFound = false;
            int rnd = GameBase.randomInt(0, numExits);
            for (int i = 0; i < numExits; i++) {
                int exit = GameScreen.circuitLanes[intersectionIndex][rnd];
                if (excludeExit == exit
                        || GameScreen.isBlockedExit(intersectionIndex, rnd)
                        || GameScreen.isSpecialTile(exit)) {
                    rnd = (rnd + 1) % numExits;
                } else {
                    validExitFound = true;
                    break;
                }
            }
            if (validExitFound) {
                firstExit = rnd;
            }
        }
        return firstExit;
    }

    void applyDrift(int driftValue, int maxValue) {
        int baseline = multiplier;
        // When the car has changed position since lastDistance was recorded, the baseline drops by
        // 2048, which enlarges the offset.
        if (lastDistance != trackPos) {
            baseline = multiplier - 2048;
        }
        // maxValue is the divisor and must be nonzero. For example, comboTimer 1536, multiplier
        // 512, unchanged position, driftValue 1 and maxValue 4 give 1024 / 4 = 256, added to
        // drawX, drawY and drawZ.
        int delta = (comboTimer - baseline) * driftValue / maxValue;
        drawX += delta;
        drawY += delta;
        drawZ = delta + drawZ;
    }

    public final void drawFrame(
            int pathCoveredForFrame,
            int lane,
            int laneChange,
            int offsetInLane,
            int drawUnitJ,
            int drawUnitK,
            boolean isLongFrame,
            int moveFrames) {
        // Stores the frame parameters in the private fields and starts at full speed: speed and
        // targetSpeed both take moveFrames, with moveState set to 2.
        gameMode = 1;
        homeTrack = pathCoveredForFrame;
        lastSeenY = lane;
        ammoReserve = laneChange;
        comboValue = offsetInLane;
        homeProgress = drawUnitJ;
        lastInputTime = drawUnitK;
        locked = isLongFrame;
        targetSpeed = moveFrames;
        speed = targetSpeed;
        moveState = 2;
    }

    /**
     * Records an exit only when none is recorded or the offered priority is strictly lower. With
     * coinsA at 3, priority 2 replaces the record and priority 3 keeps the earlier one.
     */
    void setExit(int exitToSet, int elevatorToSet, boolean oneWay, int priority) {
        if (bestLap == -1 || coinsA > priority) {
            bestLap = exitToSet;
            bestCombo = 0;
            bestRank = elevatorToSet;
            exitFlag = oneWay;
            coinsA = priority;
            effectVisible = false;
        }
    }

    /**
     * Same acceptance rule as setExit, but also stores height and slope in bestTime and bestScore
     * and sets effectVisible, which keeps drawCarAt from drawing.
     */
    void setExitRamp(int exitToSet, int elevatorToSet, boolean oneWay, int priority, int height, int slope) {
        if (bestLap == -1 || coinsA > priority) {
            bestLap = exitToSet;
            bestCombo = 0;
            bestRank = elevatorToSet;
            exitFlag = oneWay;
            coinsA = priority;
            effectVisible = true;
            bestTime = height;
            bestScore = slope;
        }
    }

    /**
     * prevDir and nextDir are the headings one step counter-clockwise and clockwise from
     * direction2, used as the auto-turn targets.
     */
    void checkAutoTurn(int overshoot, int snapLimit, boolean[] blockedDirs) {
        int prevDir = (direction2 + 3) % 4;
        int nextDir = (direction2 + 1) % 4;
        // Applies when moving forward at or past the last position, tileRowCount + 10 - 1.
        if (speed >= 0
                && trackPos
                > GameScreen.tileRowCount[trackId] + 10 - 1) {
            // snapLimit is split into 512-wide bands centered on 512, 0, -512 and ±1024, which map
            // to slots 0, 1, 2 and 3; for example, 600 selects slot 0. The row end only acts when
            // that slot is a dead end (255) or blocked.
            if ((GameScreen.circuitLanes[baseSpeed][0] == 255
                            || blockedDirs[0])
                    && snapLimit > 256
                    && snapLimit <= 768
                    || (GameScreen.circuitLanes[baseSpeed][1] == 255
                            || blockedDirs[1])
                    && snapLimit > -256
                    && snapLimit <= 256
                    || (GameScreen.circuitLanes[baseSpeed][2] == 255
                            || blockedDirs[2])
                    && snapLimit > -768
                    && snapLimit <= -256
                    || (GameScreen.circuitLanes[baseSpeed][3] == 255
                            || blockedDirs[3])
                    && (snapLimit > -1280 && snapLimit <= -768
                            || snapLimit > 768 && snapLimit <= 1280)) {
                // Past the end, trackPos is set back to tileRowCount + 10 and comboTimer to 1536.
                if (trackPos
                        > GameScreen.tileRowCount[trackId] + 10) {
                    comboTimer = 1536;
                    trackPos -= trackPos
                            - (GameScreen.tileRowCount[trackId] + 10);
                    lastDistance = trackPos;
                    // Only kind 0 turns automatically, and only toward an open neighbor while
                    // cameraBase lies strictly between 60 and 270, or between -270 and -60. The
                    // turn shifts drawX, drawZ and cameraBase by 270, so the same window cannot
                    // fire again at once.
                    if (kind == 0 && GameScreen.circuitLanes[baseSpeed][prevDir] != 255 && !blockedDirs[prevDir] && GameScreen.cameraBase > 60 && GameScreen.cameraBase < 270) {
                        drawX += 270;
                        drawZ += 270;
                        GameScreen.cameraBase += 270;
                        GameBase.log("auto turn left");
                    } else if (kind == 0 && GameScreen.circuitLanes[baseSpeed][nextDir] != 255 && !blockedDirs[nextDir] && GameScreen.cameraBase < -60 && GameScreen.cameraBase > -270) {
                        drawX -= 270;
                        drawZ -= 270;
                        GameScreen.cameraBase -= 270;
                        GameBase.log("auto turn right");
                    } else {
                        forceEnd = true;
                        speed = 0;
                    }
                } else if (comboTimer > 1536) {
                    comboTimer = 1536;
                    // Cars of other kinds with a turn pending step back one row.
                    if (turnPending && kind != 0) {
                        --trackPos;
                        lastDistance = trackPos;
                    }
                    if (kind == 0 && GameScreen.circuitLanes[baseSpeed][prevDir] != 255 && !blockedDirs[prevDir] && GameScreen.cameraBase > 60 && GameScreen.cameraBase < 270) {
                        drawX += 270;
                        drawZ += 270;
                        GameScreen.cameraBase += 270;
                        GameBase.log("auto turn left");
                    } else if (kind == 0 && GameScreen.circuitLanes[baseSpeed][nextDir] != 255 && !blockedDirs[nextDir] && GameScreen.cameraBase < -60 && GameScreen.cameraBase > -270) {
                        drawX -= 270;
                        drawZ -= 270;
                        GameScreen.cameraBase -= 270;
                        GameBase.log("auto turn right");
                    } else {
                        forceEnd = true;
                        speed = 0;
                    }
                }
            }
        }

        // Reversing uses the same bands with slots shifted by two (band 0 checks slot 3) and reads
        // currentCircuit instead of baseSpeed. It acts below -10 or on the last two positions.
        if (speed < 0
                && (trackPos < -10
                || trackPos == GameScreen.tileRowCount[trackId] + 10 - 1
                || trackPos == GameScreen.tileRowCount[trackId] + 10 - 2)
                && (snapLimit > 256
                && snapLimit <= 768
                && (GameScreen.circuitLanes[GameScreen.currentCircuit][2] == 255
                || blockedDirs[2])
                || snapLimit > -256
                && snapLimit <= 256
                && (GameScreen.circuitLanes[GameScreen.currentCircuit][3] == 255
                || blockedDirs[3])
                || snapLimit > -768
                && snapLimit <= -256
                && (GameScreen.circuitLanes[GameScreen.currentCircuit][0] == 255
                || blockedDirs[0])
                || (snapLimit > -1280 && snapLimit <= -768
                || snapLimit > 768 && snapLimit <= 1280)
                && (GameScreen.circuitLanes[GameScreen.currentCircuit][1] == 255
                || blockedDirs[1]))) {
            // Clamps trackPos to -11; exactly -11 passes the outer test but reaches only the
            // comboTimer branch.
            if (trackPos < -11) {
                trackPos -= trackPos - -11;
                lastDistance = trackPos;
                comboTimer = 512;
                speed = 0;
            } else if (trackPos == GameScreen.tileRowCount[trackId] + 10 - 2) {
                ++trackPos;
                lastDistance = trackPos;
                comboTimer = 512;
                speed = 0;
            } else if (comboTimer < 512) {
                comboTimer = 512;
                speed = 0;
            }
        }
    }

    /**
     * Does nothing unless advance or brake is requested, so a finish request alone is ignored.
     */
    void setControls(
            boolean canAdvanceToSet, boolean canBrakeToSet, boolean canFinishToSet) {
        if (canAdvanceToSet || canBrakeToSet) {
            // With holdCount above zero, each kind raises its own bits: kind 1 sets 0x10 and 4,
            // kind 3 sets 0x40 and 0x10, kind 2 sets status 2 only, and any other kind sets 0x8
            // and 2.
            if (holdCount > 0) {
                if (kind == 1) {
                    GameScreen.waveSizes |= 0x10;
                    GameScreen.statusFlags |= 4;
                } else if (kind == 3) {
                    GameScreen.waveSizes |= 0x40;
                    GameScreen.statusFlags |= 0x10;
                } else {
                    if (kind != 2) {
                        GameScreen.waveSizes |= 0x8;
                    }
                    GameScreen.statusFlags |= 2;
                }
            }
            boolean mustOverrideSteering =
                    holdCount > 0 && kind == 1;
            if (mustOverrideSteering) {
                GameScreen.playCue(115);
                // In mode 4 this raises dialY, the value checkExitCondition grades against.
                if (GameScreen.difficulty == 4) {
                    ++GameScreen.dialY;
                }
            }
            canAdvance = canAdvanceToSet;
            canBrake = canBrakeToSet;
            canFinish = canFinishToSet;
            // accelForce is rebuilt from zero as the sum of the constants for each enabled
            // control.
            accelForce = 0;
            if (canAdvance) {
                accelForce += SpeedConstants.totalCooldown;
            }
            if (canBrake) {
                accelForce += SpeedConstants.recoilDelay;
            }
            if (canFinish) {
                accelForce += SpeedConstants.friction;
            }
            if (GameScreen.pendingSound == 115
                    || mustOverrideSteering && !GameScreen.cancelled) {
                GameScreen.flipX = true;
                GameScreen.fadeTimer = 0;
                GameScreen.cursorActive = true;
                // The cursor index is twice accelForce; it is set when cue 115 is pending, or when
                // kind 1 is held and not cancelled.
                GameScreen.cursorIndex = accelForce * 2;
            }
            // Records which side of the player's lane this car sits on: -1 when strictly left,
            // otherwise 1, including an equal lanePos.
            if (lanePos < GameScreen.player.lanePos) {
                keysA = -1;
            } else {
                keysA = 1;
            }
            coinsB = 1;
            blocked = true;
        }
    }
}
