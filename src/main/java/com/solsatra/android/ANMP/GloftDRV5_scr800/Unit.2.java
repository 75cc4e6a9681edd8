/*
 * Models one car on a grid of track segments joined by four-way intersections: it picks turns at
 * segment ends, builds routes between cars, tests lateral overlap and draws the body, labels,
 * mounts and effects. Position along a segment is trackPos, which runs from below 0 up to
 * columnCount[segment] + 10, and turn decisions happen in a window just before that end. A turn
 * choice goes into nextDirection; isBlocked or isNextIndex then decide whether playToneVolume is
 * called or turnRate is clamped to ±512, and applyTurn runs each update. Static steering
 * thresholds and forcedSteer are shared by every unit through computeSteering. Drawing starts in
 * drawNameTag, which calls drawBody first and then adds one label or a health bar.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

final class Unit implements GameConstants2
{
    static int boostCounter;
    static int maxParticles;

    /** Turn speed level (1..2) captured when a turn decision is made. */
    private int turnSpeedLevel;

    /** Steering frame forced from outside; -999 when unused. */
    private static int forcedSteer = -999;

    /**
     * Compared against lateralThresholdLow and lateralThresholdHigh in computeSteering to add or
     * remove one or two steering frames.
     */
    private static int lateralDelta;
    private static int lateralThresholdLow;
    private static int lateralThresholdHigh;
    /**
     * When activeIndex is 2 and |lateralDelta| equals this, computeSteering snaps steerFrame
     * straight to ±4.
     */
    private static int lateralDeltaMax;
    static Unit activeUnit;
    /**
     * When set, computeSteering caps |steerFrame| at 3, or at 2 once moveState is 3 or more.
     */
    private static boolean reducedSteering;

    /** Sprite sheet holding the labels drawn above the units. */
    static SpriteSheetRenderer spriteSheet = null;

    /** Extra draw flags per body frame. */
    private static int[] ACTION_TABLE = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 2, 3};

    /**
     * Makes sound 18 play once while flagLB locks steering; it is set here and not cleared in this
     * class.
     */
    static boolean lockSoundPlayed = false;
    /**
     * Index into GameCanvas.angleTable; column 1 gives the sprite set that drawBody uses.
     */
    int kind;
    /**
     * States 2 and 4 hide the label in drawNameTag; spawnFromPlayer sets 2, and aiMode 3 only
     * chases the player when state is not 1.
     */
    int state;
    /**
     * Position within the segment that buildPathBetween reads, before the 10-position padding is
     * added.
     */
    int posOnTrack;
    int trackColumn;
    /**
     * The three too-fast checks only fire while this is 0; spawnFromPlayer resets it.
     */
    int blockTimer;
    int screenX;
    int screenY;
    int bounceTimer;
    int particleSpeedFactor;
    int decelRate;
    int accelRate;
    int moveState;
    int speed;
    int targetSpeed;
    /**
     * Normally in -4..4; it indexes widths as steerFrame + 6 and 6 - steerFrame, so widths entries
     * 2..10 are read, and drawCar uses steerFrame + 6 as the shadow frame.
     */
    int steerFrame;
    int laneOffset;
    int laneOffsetTarget;
    int turnDelta;
    int turnAngle;
    int turnStep;
    /**
     * Negative before the segment start; columnCount[segment] + 10 marks the far end where the
     * unit moves on to the next segment.
     */
    int trackPos;
    int prevTrackPos;
    int lateralPos;
    int prevLateralPos;
    int sideOffset;
    /**
     * True when travelling against the segment's own orientation; it picks groupAux instead of
     * groupFlags as the intersection ahead and mirrors positions in buildPathBetween.
     */
    boolean flipped;
    /**
     * Scripted route read at routeIndex: values 0..3 are directions, 4 wraps back to entry 0, and
     * 5 or more hands the choice to computeOffset.
     */
    public int[] steerDirs;
    boolean stopped;
    boolean shadowOverride;
    /**
     * Per-steering-frame side extents that isAheadOf uses to test overlap between two units.
     */
    short[] widths;
    boolean boosting;
    boolean held;
    private int steerInputActive;
    private int steerInput;
    private int steerInputEnabled;
    private int turnRate;
    private int sideOffsetStart;
    private int shadowFrame;
    private int effectScale;
    private int effectOffsetY;
    private int effectId;
    private int effectFrame;
    private int effectFlags;
    private int collisionTimer;
    private int nextDirection;
    private int effectPercent;
    private int turnState;
    private int turnTarget;
    /**
     * Values 1..6 override steering in computeSteering and give steer 1, 2, 3, 2, 1, 0; for
     * example wobble 5 gives 6 - 5 = 1.
     */
    public byte wobble;
    boolean showHealth;
    private boolean turnDecided;
    private boolean spunOut;
    private boolean effectVisible;
    private boolean upsideDown;
    int segment;
    int direction;
    int intersection;
    /**
     * The rank label is only drawn while this stays below the number of key frames of the current
     * level.
     */
    int progressIndex = 0;
    /**
     * One-based; drawNameTag draws label frame baseFrame + rank - 1, so rank 3 near the player
     * uses frame 34.
     */
    int rank = 1;
    private int routeIndex = 0;
    private int pathLength = 0;
    /**
     * Filled by buildPathBetween as [exit direction, segments..., entry direction], with
     * pathLength holding the number of used entries.
     */
    private int[] path = new int[100];
    /**
     * 1 follows steerDirs, 3 heads for the player's segment, and other modes choose random exits;
     * mode 0 also draws a shadow and counts cleared key flags.
     */
    int aiMode;

    /**
     * True only above toFixedSpeed(80), when not blocked, inside the segment's real columns and
     * when the segment data value at segmentDataStart[segment] + trackPos is below -17.
     */
    private boolean isTooFastForTerrain() {
        return speed > GameCanvas.toFixedSpeed(80) && blockTimer == 0 && trackPos >= 0 && trackPos < GameCanvas.columnCount[segment]
                && GameCanvas.segmentData[GameCanvas.segmentDataStart[segment] + trackPos] < -17;
    }

    /**
     * (direction + 3) % 4 is the same as direction - 1 on the four-way grid; the check uses the
     * player's intersection and direction but this unit's speed, segment and trackPos, and only
     * fires in the last 3 positions before the end window, trackPos > columnCount + 6.
     */
    private boolean isTooFastForLeftTurn() {
        return speed > GameCanvas.toFixedSpeed(70) && blockTimer == 0
                && !GameCanvas.canTurn(GameCanvas.player.intersection, (GameCanvas.player.direction + 3) % 4)
                && trackPos > GameCanvas.columnCount[segment] + 10 - 4;
    }

    /**
     * Mirror of isTooFastForLeftTurn, testing direction + 1 on the player's intersection instead.
     */
    private boolean isTooFastForRightTurn() {
        return speed > GameCanvas.toFixedSpeed(70) && blockTimer == 0
                && !GameCanvas.canTurn(GameCanvas.player.intersection, (GameCanvas.player.direction + 1) % 4)
                && trackPos > GameCanvas.columnCount[segment] + 10 - 4;
    }

    /**
     * While barHeight is 17, each of bits 0x2..0x20 in bgIndex adds its score once and is then
     * cleared, so repeated calls do not score twice; for example bgIndex 0x14 adds 35 + 50 = 85
     * and leaves bit 0x14 cleared.
     */
    static void bonusCollisionFlagSet()
    {
        if (GameCanvas.barHeight == 17)
        {
            if ((GameCanvas.bgIndex & 2) != 0)
            {
                GameCanvas.addScore(25);
                GameCanvas.bgIndex &= ~2;
            }

            if ((GameCanvas.bgIndex & 4) != 0)
            {
                GameCanvas.addScore(35);
                GameCanvas.bgIndex &= ~4;
            }

            if ((GameCanvas.bgIndex & 8) != 0)
            {
                GameCanvas.addScore(10);
                GameCanvas.bgIndex &= ~8;
            }

            if ((GameCanvas.bgIndex & 0x10) != 0)
            {
                GameCanvas.addScore(50);
                GameCanvas.bgIndex &= ~0x10;
            }

            if ((GameCanvas.bgIndex & 0x20) != 0)
            {
                GameCanvas.addScore(25);
                GameCanvas.bgIndex &= ~0x20;
            }
        }
    }

    private void drawNameTag(int x, int y, int scale)
    {
        drawBody(x, y, scale);
        // No label at all in states 2 and 4, while flagLB is set or while barHeight is 2.
        if (state != 2 && state != 4 && !GameCanvas.flagLB && GameCanvas.barHeight != 2) {
            if (GameCanvas.barHeight != 4 && (GameCanvas.barHeight != 18 || !showHealth)) {
                if (held) {
                    // A held unit always shows frame 39 and takes precedence over rank labels; the
                    // y offset grows with scale, so scale 2000 puts it 30 pixels above y.
                    spriteSheet.drawFrameAt(GameCanvas.graphics, 39, x - 1, y - 10 - scale / 100, 0);
                } else if (GameCanvas.barHeight != 9 && (GameCanvas.barHeight != 18 || !boosting)) {
                    if (GameCanvas.barHeight != 7 && GameCanvas.barHeight != 16 && GameCanvas.screenState != 88) {
                        int count = GameCanvas.keyFrames[GameCanvas.currentLevel].length;
                        if (progressIndex < count) {
                            // far units use the second set of rank labels
                            int baseFrame = GameCanvas.absValue(GameCanvas.player.getDistance(this)) > 4096 ? 77 : 32;
                            spriteSheet.drawFrameAt(GameCanvas.graphics, baseFrame + rank - 1, x - 1, y - 10 - scale / 100, 0);
                        }
                    } else {
                        spriteSheet.drawFrameAt(GameCanvas.graphics, 38, x - 1, y - 10 - scale / 100, 0);
                    }
                } else {
                    spriteSheet.drawFrameAt(GameCanvas.graphics, 41, x - 1, y - 10 - scale / 100, 0);
                }
            } else {
                // The bar fill is a percentage of animTable for the level, for example 30 elapsed
                // seconds of 120 gives 25; the divisor must not be 0.
                int total = GameCanvas.animTable[GameCanvas.currentLevel];
                drawHealthBar(GameConstants.dirZ + x, y - scale / 100 + GameConstants.textSpacing, getElapsedSeconds() * 100 / total, scale, true);
                if (held) {
                    spriteSheet.drawFrameAt(GameCanvas.graphics, 39, x - 1, y - 15 - scale / 100, 0);
                }
            }
        }
    }

    /**
     * Writes a segment route from one unit to another into from.path; it does nothing when the
     * target segment is 255 or negative.
     */
    private static void buildPathBetween(Unit from, Unit to)
    {
        if (to.segment != 255 && to.segment >= 0) {
            int fromSegment = from.segment;
            int fromPos = from.posOnTrack;
            // Lengths include 10 positions of padding at each end, so a segment of 30 columns
            // counts as 50.
            int fromLength = GameCanvas.columnCount[fromSegment] + 20;
            int toSegment = to.segment;
            int toPos = to.posOnTrack;
            int toLength = GameCanvas.columnCount[toSegment] + 20;
            if (fromSegment == toSegment) {
                // On a shared segment the mirrored position decides the exit: flipped with 30
                // columns and fromPos 5 gives 24, which is not below toPos 10, so the groupFlags
                // end is used.
                if ((from.flipped ? GameCanvas.columnCount[fromSegment] - 1 - fromPos : fromPos) < toPos) {
                    from.path[0] = getOrientationExit(GameCanvas.groupAux[fromSegment], fromSegment);
                } else {
                    from.path[0] = getOrientationExit(GameCanvas.groupFlags[fromSegment], fromSegment);
                }
                from.path[1] = fromSegment;
                from.path[2] = from.path[0];
                from.pathLength = 3;
            } else {
                byte fromStart = GameCanvas.groupAux[fromSegment];
                byte fromEnd = GameCanvas.groupFlags[fromSegment];
                byte toStart = GameCanvas.groupAux[toSegment];
                byte toEnd = GameCanvas.groupFlags[toSegment];
                // Adding 2 turns the direction the intersection uses toward the segment into the
                // direction of leaving the segment through it.
                int exitStart = (getOrientationExit(fromStart, fromSegment) + 2) % 4;
                int exitEnd = (getOrientationExit(fromEnd, fromSegment) + 2) % 4;
                int entryStart = getOrientationExit(toStart, toSegment);
                int entryEnd = getOrientationExit(toEnd, toSegment);
                int[] pathStartStart = GameCanvas.getPathEntry(fromStart, toStart);
                int[] pathStartEnd = GameCanvas.getPathEntry(fromStart, toEnd);
                int[] pathEndStart = GameCanvas.getPathEntry(fromEnd, toStart);
                int[] pathEndEnd = GameCanvas.getPathEntry(fromEnd, toEnd);
                // Positions shift by 10 into the padded range; for 50 padded positions and fromPos
                // 5 this gives 15 back to the start end and 50 - 1 - 15 = 34 to the far end.
                fromPos += 10;
                int fromRemaining = fromLength - 1 - fromPos;
                toPos += 10;
                int toRemaining = toLength - 1 - toPos;
                // Each of the four costs adds the distance to the chosen end of the source, the
                // path width sum and the distance from the chosen end of the target.
                int costStartStart = GameCanvas.sumWidths(pathStartStart) + fromPos + toPos;
                int costStartEnd = fromPos + GameCanvas.sumWidths(pathStartEnd) + toRemaining;
                int costEndStart = toPos + (GameCanvas.sumWidths(pathEndStart) + fromRemaining);
                int costEndEnd = fromRemaining + GameCanvas.sumWidths(pathEndEnd) + toRemaining;
                // keep the cheapest of the four ways from one segment end to the other
                int reversed = fromStart > toStart ? 1 : 0;
                int bestEntry;
                if (costStartStart > costStartEnd) {
                    reversed = fromStart > toEnd ? 1 : 0;
                    bestEntry = entryEnd;
                } else {
                    pathStartEnd = pathStartStart;
                    bestEntry = entryStart;
                    costStartEnd = costStartStart;
                }
                if (costStartEnd > costEndStart) {
                    exitStart = exitEnd;
                    reversed = fromEnd > toStart ? 1 : 0;
                } else {
                    costEndStart = costStartEnd;
                    entryStart = bestEntry;
                    pathEndStart = pathStartEnd;
                }
                if (costEndStart > costEndEnd) {
                    reversed = fromEnd > toEnd ? 1 : 0;
                    entryStart = entryEnd;
                } else {
                    pathEndEnd = pathEndStart;
                    exitEnd = exitStart;
                }
                from.path[0] = exitEnd;
                int count = 2;
                from.path[1] = fromSegment;
                // Intersection path entries are appended while skipping any entry equal to the
                // last one written; a null path leaves only the two segments between exit and
                // entry.
                if (pathEndEnd != null) {
                    if (reversed != 0) {
                        for (int k = pathEndEnd.length - 1; k >= 0; k--) {
                            if (from.path[count - 1] != pathEndEnd[k]) {
                                from.path[count] = pathEndEnd[k];
                                count++;
                            }
                        }
                    } else {
                        for (int k = 0; k < pathEndEnd.length; k++) {
                            if (from.path[count - 1] != pathEndEnd[k]) {
                                from.path[count] = pathEndEnd[k];
                                count++;
                            }
                        }
                    }
                }
                from.path[count] = toSegment;
                from.path[count + 1] = entryStart;
                from.pathLength = count + 2;
            }
        }
    }

    /**
     * Decides and steers turns while the unit has a target speed; a decision is made once per
     * segment, in the last two positions of the end window.
     */
    private void updateRouteSteering()
    {
        if (targetSpeed != 0) {
            if (trackPos == GameCanvas.columnCount[segment] + 10 || trackPos == GameCanvas.columnCount[segment] + 10 - 1) {
                if (!turnDecided) {
                    // Scripted route: the value 4 wraps routeIndex back to 0 and routeIndex then
                    // moves past the entry used.
                    if (aiMode == 1 && steerDirs != null && steerDirs[routeIndex] < 5) {
                        nextDirection = steerDirs[routeIndex];
                        if (nextDirection == 4) {
                            routeIndex = 0;
                            nextDirection = steerDirs[routeIndex];
                        }
                        routeIndex++;
                    } else if (aiMode == 3 && state != 1) {
                        if (GameCanvas.getLeftNeighbor(intersection, direction) == GameCanvas.player.segment) {
                            nextDirection = (direction + 3) % 4;
                        } else if (GameCanvas.getRightNeighbor(intersection, direction) == GameCanvas.player.segment) {
                            nextDirection = (direction + 1) % 4;
                        } else {
                            if (GameCanvas.getTileValue(intersection, direction) != GameCanvas.player.segment) {
                                return;
                            }
                            nextDirection = direction;
                        }
                    } else {
                        // Random choice; with no usable exit the unit turns around and this update
                        // ends.
                        nextDirection = computeOffset(intersection, segment);
                        if (nextDirection == -1) {
                            reverseDirection();
                            return;
                        }
                    }
                    // turnSpeedLevel is (lateralPos + beatUnit) / beatUnit clamped to 1..2:
                    // lateralPos 0 gives 1, and 1.5 beatUnits gives 2.
                    if ((turnSpeedLevel = (lateralPos + GameCanvas.beatUnit) / GameCanvas.beatUnit) < 1) {
                        turnSpeedLevel = 1;
                    } else if (turnSpeedLevel > 2) {
                        turnSpeedLevel = 2;
                    }
                    turnDecided = true;
                }
                // A blocked turn calls playToneVolume toward -512 until turnRate reaches -512,
                // then holds it there.
                if (isBlocked(direction, nextDirection)) {
                    if (turnRate > -512) {
                        playToneVolume(-512, GameCanvas.beatUnit);
                    } else {
                        turnRate = -512;
                    }
                    if (turnRate < -512) {}
                } else if (isNextIndex(direction, nextDirection)) {
                    if (turnRate < 512) {
                        // Level 1 passes 4 * beatUnit and level 2 passes 3 * beatUnit.
                        playToneVolume(512, GameCanvas.beatUnit * (5 - turnSpeedLevel));
                    } else {
                        turnRate = 512;
                    }
                    if (turnRate > 512) {}
                }
            } else if (trackPos < 0) {
                // Once the unit is before the start of the next segment the decision is cleared so
                // the next end window can decide again.
                turnDecided = false;
                turnDelta = 0;
                turnStep = 0;
            }
            applyTurn(100);
        }
    }

    /**
     * Stops the unit, clears the turn target and trail effect, and releases a global turn hold
     * unless it is locked.
     */
    private void resetTurnState() {
        turnState = 0;
        turnTarget = -1;
        if (GameCanvas.turnHeld && !GameCanvas.turnHoldLocked) {
            GameCanvas.turnHeld = false;
            GameCanvas.turnRequested = false;
        }
        speed = 0;
        targetSpeed = 0;
        accelRate = GameCanvas.toFixed(40) * 10 / 36;
        resetTrailState();
    }

    /**
     * Places a new unit on the player's segment just behind the player, copying its direction,
     * side offset and speed.
     */
    private void spawnFromPlayer() {
        // Spawn only while the player is inside the valid part of its segment
        if (GameCanvas.player.trackPos > -9 && GameCanvas.player.trackPos < GameCanvas.columnCount[GameCanvas.player.segment] + 10 - 1) {
            segment = GameCanvas.player.segment;
            direction = GameCanvas.player.direction;
            int startSegment = segment;
            int startDirection = direction;
            // Directions 0 and 3 start from groupAux and 1 and 2 from groupFlags; it is recomputed
            // from flipped after resetPosition below.
            intersection = startDirection != 0 && startDirection != 3 ? GameCanvas.groupFlags[startSegment] : GameCanvas.groupAux[startSegment];
            sideOffset = GameCanvas.player.sideOffset;
            sideOffsetStart = sideOffset;
            lateralPos = 0;
            prevLateralPos = lateralPos;
            speed = GameCanvas.player.speed;
            targetSpeed = speed;

            collisionTimer = 0;
            blockTimer = 0;
            stopped = false;
            bounceTimer = 0;
            shadowOverride = false;
            spunOut = false;
            upsideDown = false;
            turnDecided = false;
            resetPosition(startDirection);
            accelRate = GameCanvas.toFixed(45);
            decelRate = SoundPlayer.toFixed(90, 8);

            intersection = flipped ? GameCanvas.groupAux[startSegment] : GameCanvas.groupFlags[startSegment];
            trackPos = GameCanvas.player.trackPos;

            // Place the unit behind the player
            advance(-1500);
            prevTrackPos = trackPos;
            sideOffsetStart = sideOffset;
            // State 2 also keeps the name tag hidden for this unit.
            state = 2;
        }
    }

    /**
     * Sets steerFrame from wobble, player input and lateral drift, limits its change and range,
     * and then applies any forced steering frame.
     */
    private void computeSteering()
    {
        if (GameCanvas.flagLB)
        {
            // With flagLB set the frame locks at -4, except while flagLA is set and
            // getDistance(speed) is below 10.
            if (!GameCanvas.flagLA || GameCanvas.getDistance(speed) >= 10)
            {
                if (!lockSoundPlayed)
                {
                    lockSoundPlayed = true;
                    SoundPlayer.playSound(18, 1, 1);
                }
                steerFrame = -4;
            }
        }
        else
        {
            int steer;
            if (wobble > 0 && wobble < 7) {
                if (wobble > 3) {
                    steer = 6 - wobble;
                } else {
                    steer = wobble;
                }
            } else {
                if (steerInputActive != 0) {
                    // Input only counts when both steerInputActive and steerInputEnabled are
                    // non-zero, and it is negated.
                    steer = -(steerInputEnabled == 0 ? 0 : steerInput) * 1;
                } else {
                    steer = 0;
                }
                // Moving backward mirrors a local copy; the shared lateralDelta keeps its sign.
                int delta = speed < 0 ? -lateralDelta : lateralDelta;
                // With low 10 and high 20, a delta of -25 adds 2 and a delta of 15 removes 1.
                if (delta <= -lateralThresholdHigh) {
                    steer += 2;
                } else if (delta <= -lateralThresholdLow) {
                    steer++;
                } else if (delta >= lateralThresholdHigh) {
                    steer -= 2;
                } else if (delta >= lateralThresholdLow) {
                    steer--;
                }
                // move at most one frame per update
                if (steer < steerFrame) {
                    steer = steerFrame - 1;
                } else if (steer > steerFrame) {
                    steer = steerFrame + 1;
                }
            }
            if (steer != 0) {
                int maxSteer = 4;
                if (GameCanvas.activeIndex == 2 && GameCanvas.absValue(lateralDelta) == lateralDeltaMax) {
                    steerFrame = steer > 0 ? 4 : -4;
                } else {
                    if (reducedSteering) {
                        maxSteer = 4 - 1;
                        if (moveState >= 3) {
                            maxSteer--;
                        }
                    }
                    // With reducedSteering and moveState 3, maxSteer is 2, so steer 4 becomes 2.
                    if (steer >= maxSteer) {
                        steer = maxSteer;
                    } else if (steer <= -maxSteer) {
                        steer = -maxSteer;
                    }
                    steerFrame = steer;
                }
            } else {
                steerFrame = steer;
            }
            // Outside active and flagI the forced frame eases one step per call toward the
            // computed frame and is dropped once equal: forced 4 against 1 gives 3, and steerFrame
            // becomes 3.
            if (forcedSteer != -999) {
                if (!GameCanvas.active && !GameCanvas.flagI) {
                    if (forcedSteer == steerFrame) {
                        forcedSteer = -999;
                    } else {
                        if (forcedSteer > steerFrame) {
                            forcedSteer--;
                        } else {
                            forcedSteer++;
                        }
                        steerFrame = forcedSteer;
                    }
                } else {
                    steerFrame = forcedSteer;
                }
            }
        }
    }

    private static boolean isTurnLeftKeyPressed() {
        // Keys 3 or 10 count as left; in dayMode a negative lastDataValue also counts when neither
        // right key, 4 or 12, is held.
        boolean pressed = GameCanvas.isActive(3) || GameCanvas.isActive(10);
        return GameCanvas.dayMode && !GameCanvas.isActive(4) && !GameCanvas.isActive(12) && GameCanvas.lastDataValue < 0 ? true : pressed;
    }

    private void resetTrailState() {
        // effectId -1 keeps drawBody from drawing any effect.
        effectId = -1;
        effectFrame = 0;
        effectPercent = 100;
    }

    /**
     * Turn handling for scripted units; steerDirs must be non-null here because it is read without
     * a check.
     */
    private void applyMovement() {
        // In the last positions before the end, a route that wants a different direction sets
        // moveState 1 and lowers targetSpeed to toFixed(130) * 10 / 36, except while barHeight is
        // 16.
        if (trackPos >= GameCanvas.columnCount[segment] + 10 - 4 && steerDirs[routeIndex] < 5 && steerDirs[routeIndex] != direction && !turnDecided && GameCanvas.barHeight != 16) {
            moveState = 1;
            targetSpeed = GameCanvas.toFixed(130) * 10 / 36;
            particleSpeedFactor = 0;
        }
        // The decision window here is columnCount + 7 to + 10, wider than the two positions in
        // updateRouteSteering, and turnSpeedLevel is clamped to 1..2 the same way.
        if (trackPos >= GameCanvas.columnCount[segment] + 10 - 3 && trackPos <= GameCanvas.columnCount[segment] + 10) {
            if (!turnDecided) {
                if (steerDirs[routeIndex] < 5) {
                    nextDirection = steerDirs[routeIndex];
                    if (nextDirection == 4) {
                        routeIndex = 0;
                        nextDirection = steerDirs[routeIndex];
                    }
                    routeIndex++;
                }
                else {
                    nextDirection = computeOffset(intersection, segment);
                    if (nextDirection == -1) {
                        reverseDirection();
                        return;
                    }
                }
                if ((turnSpeedLevel = (lateralPos + GameCanvas.beatUnit) / GameCanvas.beatUnit) < 1) {
                    turnSpeedLevel = 1;
                } else if (turnSpeedLevel > 2) {
                    turnSpeedLevel = 2;
                }
                turnDecided = true;
            }
            // Pushes with playToneVolume toward ±512 with the fixed value 8192 until turnRate
            // reaches ±512, then holds it there.
            if (isBlocked(direction, nextDirection)) {
                if (turnRate > -512) {
                    playToneVolume(-512, 8192);
                }
                else {
                    turnRate = -512;
                }
            }
            else if (isNextIndex(direction, nextDirection)) {
                if (turnRate < 512) {
                    playToneVolume(512, 8192);
                }
                else {
                    turnRate = 512;
                }
            }
        }
        else if (trackPos < 0) {
            // After entering the next segment a leftover turnDelta beyond 16 keeps being pushed
            // back with 6144; once within 16 it is folded into turnAngle, cleared and moveState
            // becomes 2.
            if (turnDelta < 0) {
                if (turnDelta < -16) {
                    playToneVolume(512, 6144);
                }
                else {
                    turnAngle -= turnDelta;
                    turnDelta = 0;
                    turnStep = 0;
                    moveState = 2;
                }
            }
            if (turnDelta > 0) {
                if (turnDelta > 16) {
                    playToneVolume(-512, 6144);
                }
                else {
                    turnAngle -= turnDelta;
                    turnDelta = 0;
                    turnStep = 0;
                    moveState = 2;
                }
            }
            // Cleared on every update while trackPos is negative, so the next end window decides
            // again.
            turnDecided = false;
        }
    }

    private static boolean isTurnRightKeyPressed() {
        // Mirror of isTurnLeftKeyPressed: keys 4 or 12, or a positive lastDataValue in dayMode
        // when neither left key is held.
        boolean pressed = GameCanvas.isActive(4) || GameCanvas.isActive(12);
        return GameCanvas.dayMode && !GameCanvas.isActive(3) && !GameCanvas.isActive(10) && GameCanvas.lastDataValue > 0 ? true : pressed;
    }

    /**
     * Clears both global flags together; in aiMode 0 counter 7 goes up by one each time they were
     * set.
     */
    private void clearKeyFlags() {
        if (GameCanvas.active || GameCanvas.flagI) {
            GameCanvas.active = false;
            GameCanvas.flagI = false;
            if (aiMode == 0) {
                GameCanvas.addToCounter(7, 1);
            }
        }
    }

    /**
     * Turns the unit around on its segment: opposite direction, other intersection, mirrored
     * position and side offset.
     */
    private void reverseDirection() {
        direction = (direction + 2) % 4;
        flipped = !flipped;
        intersection = flipped ? GameCanvas.groupAux[segment] : GameCanvas.groupFlags[segment];
        trackPos = GameCanvas.mirrorPosition(segment, trackPos);
        sideOffset = GameCanvas.reflectAngle(sideOffset);
        // turnAngle moves by 1024 toward the other side of zero, so 300 becomes -724 and -300
        // becomes 724.
        if (turnAngle < 0) {
            turnAngle += 1024;
        }
        else {
            turnAngle -= 1024;
        }
    }

    /**
     * Despite the name it tests lateral overlap with another unit, using each unit's extent for
     * its current steering frame.
     */
    private boolean isAheadOf(Unit other) {
        short ownLeft = widths[steerFrame + 6];
        short ownRight = widths[6 - steerFrame];
        short otherLeft = other.widths[other.steerFrame + 6];
        short otherRight = other.widths[6 - other.steerFrame];
        int pos = this.lateralPos;
        int otherPos = other.lateralPos;
        // True on equal positions, or when the units swapped sides since the previous step, or
        // when the extents overlap: pos 100 with ownLeft 15 against 80 with otherRight 10 gives 85
        // < 90, so true.
        return pos == otherPos ? true
                : pos > otherPos && (prevLateralPos < other.prevLateralPos || pos - ownLeft < otherRight + otherPos) ? true
                : pos < otherPos && (prevLateralPos > other.prevLateralPos || pos + ownRight > otherPos - otherLeft);
    }

    /**
     * Returns the slot 0..3 of circuitLinks[junction] that holds the circuit, which is the
     * direction the junction uses for it, or -1 when no slot matches.
     */
    static int getOrientationExit(int junction, int circuit) {
        int i = 0;
        int link;
        do {
            link = GameCanvas.circuitLinks[junction][i];
        } while (++i < 4 && link != circuit);
        int exit;
        if (link == circuit) {
            exit = i - 1;
        } else {
            new StringBuffer().append("ERROR getOrientationExit: intersection(").append(junction)
                    .append(") is not connected to the circuit(").append(circuit).append(")");
            exit = -1;
        }
        return exit;
    }

    /**
     * -1 when there is no collision; when colliding it gives 0 if this unit is ahead laterally and
     * travels opposite to the player, or is not ahead and travels the same way, and 1 otherwise.
     */
    private int compareRank(Unit other) {
        int result = -1;
        if (collide(other, true)) {
            if (lateralPos > other.lateralPos) {
                if (flipped != GameCanvas.player.flipped) {
                    return 0;
                }
            }
            else if (flipped == GameCanvas.player.flipped) {
                return 0;
            }
            result = 1;
        }
        return result;
    }

    /**
     * Draws the car with the player's sprite set and palette, and adds its shadow and the score
     * and timer overlays.
     */
    private void drawCar(int x, int y, int frame, int scale) {
        int spriteIndex = GameCanvas.angleTable[GameCanvas.player.kind][1];
        SpriteSheetRenderer sprite = GameCanvas.sprites[spriteIndex];
        // The shadow is only drawn on non-walkable tiles in aiMode 0 while getAX() is below 127,
        // using shadowFrame when shadowOverride is set.
        if (!GameCanvas.isWalkable(segment, trackPos)) {
            int shadowX = this.screenX;
            int shadowY = screenY + GameConstants.screenHeight;
            if (aiMode == 0 && GameCanvas.getAX() < 127) {
                int defaultFrame = steerFrame + 6;
                int shadow = shadowOverride ? shadowFrame : defaultFrame;
                GameCanvas.sprites[10].drawFrameAt(GameCanvas.graphics, shadow, shadowX, shadowY, 0);
            }
        }
        sprite.setPalette(GameCanvas.player.paletteIndex);
        if (GameCanvas.screenState == 72) {
            frame = 5;
        }
        // Below FIXED_ONE the sprite is drawn scaled; at or above it, it is drawn at full size.
        if (scale < GameCanvas.FIXED_ONE) {
            sprite.drawRotated(GameCanvas.graphics, frame, x, y + GameConstants.screenHeight, 0, GameCanvas.toPixel(scale * 100));
        }
        else {
            sprite.drawFrameAt(GameCanvas.graphics, frame, x, y + GameConstants.screenHeight, 0);
        }
        if (GameCanvas.screenState == 84 && GameCanvas.activeIndex == -1) {
            if (GameCanvas.flagPA && GameCanvas.timer <= 0) {
                GameCanvas.renderer.beginOverlay(0, 5, 5, 5, 2);
                GameCanvas.renderer.drawOverlayFrame(GameCanvas.graphics, GameCanvas.sprites[40], 28, 29, 200, GameConstants.bonusCount + 460, 0, 48, 0, 0, true);
                GameCanvas.renderer.endOverlay();
            }
            if (GameCanvas.timer <= 0 && GameCanvas.dialog == null) {
                GameCanvas.renderer.beginOverlay(0, 15, 0, 0, 0);
                GameCanvas.renderer.drawOverlayFrame(GameCanvas.graphics, GameCanvas.sprites[40], 30, 31, 50, GameConstants.progress + 450, 2, -2, 0, 0, true);
                GameCanvas.renderer.endOverlay();
            }
        }
        // Timer text is anchored 20 pixels left of and 40 above the car only on its first frame,
        // when pendingDeltaAge is 0, and then stays put.
        if (GameCanvas.pendingDeltaAge < 4000) {
            if (GameCanvas.pendingDeltaAge == 0) {
                GameCanvas.textX = x - 20;
                GameCanvas.textY = y - 40;
            }
            GameCanvas.drawTimerText();
        }
        if (GameCanvas.bonusOffsetY < 4000) {
            // Bonus text takes its anchor the same way, but only while bonusY is still 0.
            if (GameCanvas.bonusY == 0) {
                GameCanvas.bonusX = x - 20;
                GameCanvas.bonusY = y - 40;
            }
            GameCanvas.drawBonusText();
        }
    }

    /** Picks a random free exit of the given intersection, or -1 when none is usable. */
    private int computeOffset(int junction, int excludedSegment) {
        // Gives up with -1 when the side behind the unit matches; otherwise it tries all four
        // slots from a random start, wrapping around, so start 2 tries 2, 3, 0, 1.
        if (!GameCanvas.matchesTile(junction, (direction + 2) % 4)) {
            int exit = GameCanvas.randomInRange(0, 4);
            for (int tries = 0; tries < 4; tries++) {
                int target = GameCanvas.circuitLinks[junction][exit];
                // An exit is taken only if it leads to another segment, its tile does not match
                // and the target is not solid.
                if (excludedSegment != target && !GameCanvas.matchesTile(junction, exit) && !GameCanvas.isSolid(target)) {
                    return exit;
                }
                exit++;
                exit %= 4;
            }
        }
        return -1;
    }

    /**
     * Picks the body frame from turnAngle relative to the screen angle, bends it by the slope
     * toward the player, and draws the body, mounts and effect.
     */
    private void drawBody(int x, int y, int scale) {
        int spriteIndex = GameCanvas.angleTable[kind][1];
        int angle = GameCanvas.normalizeAngle(turnAngle - GameCanvas.screenAngle);
        // Only units on the player's axis, same or opposite direction, get the slope correction,
        // and only when farther than 1.
        if (direction == GameCanvas.player.direction || direction == (GameCanvas.player.direction + 2) % 4) {
            int dx = GameCanvas.player.lateralPos - lateralPos;
            int distance = GameCanvas.absValue(GameCanvas.player.getDistance(this));
            if (distance > 1) {
                // The slope is toFixed(dx) / distance; beyond ±722 the angle shifts by 90 and from
                // ±15286 on by 260, toward the player's side.
                int slope = GameCanvas.toFixed(dx) / distance;
                if (slope > 722 && slope < 15286) {
                    angle -= 90;
                }
                if (slope >= 15286) {
                    angle -= 260;
                }
                if (slope < -722 && slope > -15286) {
                    angle += 90;
                }
                if (slope <= -15286) {
                    angle += 260;
                }
            }
            angle = GameCanvas.normalizeAngle(angle);
        }
        int mountFrame;
        int frame;
        // Each angle band gives a body frame; mountFrame -1 means no mount effects are drawn for
        // that view.
        if (angle >= -95 && angle < 95) {
            mountFrame = 5;
            frame = 5;
        }
        else if (angle >= 95 && angle < 255) {
            mountFrame = 4;
            frame = 2;
        }
        else if (direction == GameCanvas.player.direction && angle >= 255 && angle < 595 || angle >= 255 && angle < 425) {
            mountFrame = 1;
            frame = 1;
        }
        else if (angle >= 425 && angle < 595) {
            frame = 0;
            mountFrame = -1;
        }
        else if (angle >= 595 && angle < 760) {
            frame = 11;
            mountFrame = -1;
        }
        else if (angle >= 760 && angle < 850) {
            frame = 12;
            mountFrame = -1;
        }
        else if (angle >= 850 && angle <= 1180 || angle >= -1180 && angle <= -850) {
            frame = 13;
            mountFrame = -1;
        }
        else if (angle > -255 && angle < -95) {
            mountFrame = 6;
            frame = 8;
        }
        else if (angle > -425 && angle <= -255) {
            mountFrame = 9;
            frame = 9;
        }
        else if (angle > -595 && angle <= -425) {
            frame = 10;
            mountFrame = -1;
        }
        else if (angle > -760 && angle <= -595) {
            frame = 15;
            mountFrame = -1;
        }
        else if (angle > -850 && angle <= -760) {
            frame = 14;
            mountFrame = -1;
        }
        else {
            frame = 5;
            mountFrame = -1;
        }
        if (aiMode == 1 && GameCanvas.screenState == 88 && GameCanvas.currentEvent == 45) {
            frame = 13;
            mountFrame = -1;
        }
        int flags;
        // Upside-down draws flipped with flags 2; spun-out switches to sprite 9 frame 0, drawn
        // with flags 1 when the angle is below -100.
        if (upsideDown) {
            flags = 2;
        }
        else if (spunOut) {
            spriteIndex = 9;
            frame = 0;
            if (angle < -100) {
                frame = 0;
                spriteIndex = 9;
                flags = 1;
            }
            else {
                flags = 0;
            }
        }
        else {
            flags = 0;
        }
        // Extra flags from ACTION_TABLE only apply when the unit's own sprite set is drawn.
        int drawFlags = spriteIndex == GameCanvas.angleTable[kind][1] ? flags | ACTION_TABLE[frame] : flags;
        // Any exception from drawing is caught, so the mounts and effect still draw after a failed
        // body draw.
        try {
            GameCanvas.sprites[spriteIndex].drawRotated(GameCanvas.graphics, frame, x, y, drawFlags, GameCanvas.toPixel(scale * 100));
        }
        catch (Exception e) {}

        // Mount positions come in x, y pairs from the player's sprite frame, and each entry of
        // segmentLanes[mountFrame] holds flags that choose the part to draw.
        if (aiMode != 3 && (moveState == 3 || moveState == 1) && mountFrame != -1 && mountFrame >= 0 && mountFrame < segmentLanes.length && segmentLanes[mountFrame] != null) {
            for (int m = 0; m < segmentLanes[mountFrame].length; m++) {
                int mountFlags = segmentLanes[mountFrame][m];
                int playerSprite = GameCanvas.angleTable[GameCanvas.player.kind][1];
                int[] mounts = GameCanvas.sprites[playerSprite].getFrameModules(mountFrame);
                if (mounts != null) {
                    int mountX = mounts[m << 1];
                    int mountY = mounts[(m << 1) + 1];
                    int variant = moveState == 4 ? 1 : moveState == 5 ? 2 : 0;
                    if (moveState == 3 && (mountFlags & 2) != 0) {
                        // While moveState is 3 and bit 2 is set, parts 21..25 cycle with
                        // frameCounter % 5.
                        GameCanvas.drawSpritePart(GameCanvas.frameCounter % 5 + 21, scale, x + GameCanvas.toPixel(mountX * scale), y + GameCanvas.toPixel(mountY * scale), 0, variant);
                    }
                    if (moveState == 1 && (mountFlags & 0x20) != 0) {
                        GameCanvas.drawSpritePart(6, scale, x + GameCanvas.toPixel(mountX * scale), y + GameCanvas.toPixel(mountY * scale), 0, 0);
                    }
                }
            }
        }
        // The y offset is divided by FIXED_ONE * effectScale, so effectScale must be non-zero
        // while an effect is visible.
        if (effectId >= 0 && effectVisible) {
            GameCanvas.drawScaledFrame(effectId, effectScale * scale, x, y + effectOffsetY * scale / (GameCanvas.FIXED_ONE * effectScale), 0, effectFrame, effectFlags);
        }
    }

}
