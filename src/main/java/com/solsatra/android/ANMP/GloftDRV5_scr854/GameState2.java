package com.solsatra.android.ANMP.GloftDRV5_scr854;

public final class GameState2 extends GameLoop implements Drawable, PlaybackControl {

    static int screenId;
    static int subState;
    static int activeSlot;
    static int selectedOption;
    static int menuCursor;
    static int[] scoreValues;
    private static short flagBits3;
    static short[] circuitLength;
    static int steerAngle;
    static int bonusLevel;
    static int cameraDist;
    static byte[] unlockFlags;
    static int timerValue;
    static boolean dirtyFlag;
    static byte[] carCount;
    static byte[] carTimerLimit;
    static boolean pausedFlag;
    static boolean optionFlag;
    static short[][] checkpointTimes;
    static int beatTicks;
    static boolean resumeFlag;
    static int activeChannelCount;
    static int channelMask;
    static int scrollOffset;
    static int currentCell;
    static int cellCount;
    static int stageValue;
    private static byte[] colorIndex;
    private static boolean[] cursorMoved;
    private static int[] historyStack;
    private static int focusIndex;
    private static int currentEntry;
    private static int currentFaction;
    private static int heroStars;
    private static int focusCar;
    private static int baseSpeed;
    private static boolean pendingExit;
    private static int pendingStage;
    private static int previousState;
    private static int phase;
    private static boolean cacheValid;
    private static int[] cursorPositions;
    private static boolean firstRun;
    private static int cameraLean;
    private static int labelIndexA;
    private static int labelIndexB;
    static SpriteSheetRenderer[] sprites;
    private static SpriteSheetRenderer[] fonts;
    private static int fadeStep;
    static byte busyFlag;
    static boolean highlightFlag;
    static int[][] laneTable;
    static boolean autoSteer;
    private static int[] pathTrackTable;
    private static int[] pathMaxTable;
    private static int pathLength;
    private static int[] baseIndex;
    private static int[] entryHeight;
    private static int currentEdgeY;
    private static int flashTimer;
    private static int[] edgeStartY;
    static Racer player;
    static Racer[] enemyActors;
    static int lapCount;
    static Racer[] actors;
    static Racer boss;
    static int frameCounter2;
    static boolean isOnRoad;
    private static boolean wantsAutoDrive;
    private static int panSpeedA;
    private static int panSign;
    private static int panPeriod;
    private static int panDivisor;
    private static int animTick;
    private static int panSpeedB;
    private static Racer[] itemList;
    private static Racer[] menuItemsAlt;
    private static int exitCode;
    private static MusicPlayer pauseMenu;
    private static MusicPlayer dialog2;
    static int w;
    static int x;
    static int y;
    static int z;
    private static int[] bonusTable;
    static final int[][] spriteTable;
    private static int[][] animationTable;
    static int bonusCount;
    static int cameraMode;
    static int scrollSpeed;
    static int slot;
    static int activeSlot2;
    static int clipX2;
    static int mode;
    static int levelIndex;
    static int aiCarCount;
    private static int pathMin;
    private static int pathMax;
    private static int lastChoice;
    static int distanceDriven;
    static int coinCount;
    static int eventCode;
    static int altLevelValue;
    static boolean endFlag;
    static boolean isFinished2;
    private static boolean routeEnded;
    private static int barTop;
    private static int barBottom;
    private static int[][] frameTable;
    private static int typeSelectorIndex;
    private static byte flagsB;
    private static byte flagsC;
    private static int carDrawMode;

    /**
     * Bit i of flagBits3: for flagBits3 = 5, bits 0 and 2 are set. The short is sign-extended, so
     * any i of 15 or more returns bit 15.
     */
    private static boolean isFlagSet3(int i) {
        return (flagBits3 >> i & 0x1) == 1;
    }

    /**
     * Loading runs one step per call, driven by fadeStep 0..6. The last step sets fadeStep back to
     * 0 so a later stage change starts again with the cleared screen.
     */
    private static void advanceStage() {
        if (fadeStep == 0) {
            SoundEffects.stopChannels(0);
            GameLoop.setColor(0);
            GameLoop.fillRectangle(0, 0, 854, 480);
        }

        // The bar is drawn with the value before the increment, so the switch below sees 1..6. The
        // total is 30 when the pending stage differs from the current faction, otherwise 6.
        drawProgressScreen(1 + fadeStep++, pendingStage != currentFaction ? 30 : 6, false, false);

        switch (fadeStep) {
            case 1:
                fonts[1].setPalette(0);
                fonts[0].setPalette(0);
                break;
            case 2:
                pathMin = colorIndex[levelIndex];
                pathMax = pathMaxTable[levelIndex];
                lastChoice = pathTrackTable[levelIndex];

                // pathMax is kept in 1 .. circuitLength - 1 of the chosen circuit, e.g. length 40
                // and 55 become 39. isPlayerAtMark compares depths against it.
                if (pathMax <= 0) {
                    pathMax = 1;
                } else if (pathMax >= circuitLength[lastChoice]) {
                    pathMax = circuitLength[lastChoice] - 1;
                }

                // levelIndex is read above before being zeroed here, so loadLevel2 in step 5
                // always receives 0.
                pathLength = 0;
                levelIndex = 0;
                slot = 0;
                phase = 0;
                // Each type uses two columns in frameTable, and the odd one holds the start value:
                // deathCount 3 reads column 7.
                int index = itemList[typeSelectorIndex].deathCount << 1;
                int aisle = 1 + index;
                player.deathCount = frameTable[typeSelectorIndex][aisle];
                focusCar = baseSpeed = player.deathCount;
                break;
            case 3:
                // Released here so the garbage collection in step 5 can reclaim them.
                sprites[31] = null;
                sprites[32] = null;
                sprites[33] = null;
                break;
            case 4:
                for (int i = 0; i < spriteTable.length ; i++) {
                    itemList[i] = null;
                    menuItemsAlt[i] = null;
                }

                // itemList is read in step 2, so it must be kept until here.
                itemList = null;
                menuItemsAlt = null;
                break;
            case 5:
                // Only on a type change: a player of the old kind switches kind and raises
                // Racer.pendingExit, and the new type's sprite data is read from column 0 of its
                // spriteTable row.
                if (activeSlot != typeSelectorIndex) {
                    if (player.kind == activeSlot) {
                        player.kind = typeSelectorIndex;
                        Racer.pendingExit = true;
                    }

                    activeSlot = heroStars = typeSelectorIndex;
                    readSpriteData(spriteTable[heroStars][0], player);
                }

                loadSprites();
                loadLevel2(levelIndex);
                saveGame();
                pendingExit = true;
                GameLoop.collectGarbage();
                break;
            case 6:
                if (exitCode == 1) {
                    // keep the previous state across the switch
                    int temp = previousState;
                    setLastByte(45);
                    previousState = temp;
                } else {
                    setLastByte(40);
                }

                exitCode = 0;
                fadeStep = 0;
                break;
        }
    }

    /**
     * Sets the vertical position labelIndexA from the player's speed within its current speed
     * band.
     */
    private static void updateCameraY(int par1) {
        int targetTop = barBottom;
        int targetBot = barTop;
        labelIndexA = targetBot;
        int i = player.bandIndex;

        // Clamped to 1 so attackStats[i - 1] exists.
        if (i < 1) {
            i = 1;
        }

        int low = player.attackStats[i - 1];
        int high = player.attackStats[i];

        // Above band 1 the lower bound moves halfway down to the previous threshold: thresholds
        // 100 and 200 give low = 150.
        if (i > 1) {
            low -= (low - player.attackStats[i - 2]) / 2;
        }

        // Maps speed linearly from low..high onto 0..(barBottom - barTop). With a span of 100, low
        // 150, high 250 and speed 200 this gives 50. high must differ from low or the division
        // throws.
        int pp = (player.speed - low) * (targetTop - targetBot) / (high - low);

        if (pp > targetTop - targetBot) {
            pp = targetTop - targetBot;
        }

        labelIndexA = targetBot + (pp < 0 ? 0 : pp);
        // Moves from labelIndexB towards the target by a weight of par1 * 5, clamped to 0 ..
        // FIXED_ONE, so the result stays between the two.
        int v = GameLoop.roundFixed(
                GameLoop.minInt(GameLoop.maxInt(par1 * 5, 0), GameLoop.FIXED_ONE) * (labelIndexA - labelIndexB));
        labelIndexA = labelIndexB + v;

        // At detail level 3 and above a wobble of (frameCounter2 * 32) % 128 is added, cycling 0,
        // 32, 64, 96.
        if (player.detailLevel >= 3) {
            labelIndexA += (frameCounter2 << 5) % 128;
        } else if (player.speed >= high - (player.bandIndex == 0 ? GameLoop.toFixed(1) : (player.attackStats[player.bandIndex] - (player.bandIndex == 1 ? player.attackStats[player.bandIndex - 1] : player.attackStats[player.bandIndex - 1] - (player.attackStats[player.bandIndex - 1] - player.attackStats[player.bandIndex - 2]) / 2)) * 10 / 100)) {
            labelIndexA += (frameCounter2 << 3) % 64;
        }
    }

    private static void drawHeader(int labelId) {
        GameLoop.setColor(0);
        GameLoop.fillRectangle(0, 110, 854, 50);
        drawHighlightBox(0, 160, 854, 240, 220, 2236962, false);

        // A negative id draws the bars without text.
        if (labelId >= 0) {
            fonts[0].setPalette(0);
            drawTextId(labelId, 0, 10, 120, 20);
        }
    }

    private static void drawLaneSegment(int index) {
        currentEdgeY = edgeStartY[index];
        // The height is reset to the full screen before rendering.
        entryHeight[index] = 480;
        int track = baseIndex[index];

        if (baseIndex[index] >= 0 && baseIndex[index] < circuitLength[player.trackIndex]) {
            renderTrackSegment(track, true, true, false);
        } else {
            // Mirroring applies either while steering in the listed angle bands with cameraMode <
            // 0, or when auto drive is wanted with cameraMode >= 0 and the player is off the road.
            // Otherwise the out-of-range index is rendered unchanged.
            if ((steerAngle > 256 && steerAngle < 1280 || steerAngle < -768 && steerAngle > -1792) && cameraMode < 0 || (wantsAutoDrive && cameraMode >= 0) && !isOnRoad) {
                if (baseIndex[index] >= circuitLength[player.trackIndex]) {
                    // Past the end the segment is mirrored about circuitLength + 10: with length
                    // 50, segment 53 becomes 50 + (20 - 3) = 67.
                    int off = 20 - (track - circuitLength[player.trackIndex]);
                    int segmentCount = circuitLength[player.trackIndex];
                    track = segmentCount + off;
                } else if (baseIndex[index] < 0) {
                    // Before the start the segment is mirrored about -10.5: segment -3 becomes -1
                    // + (-20 + 3) = -18.
                    int off = -20 - track;
                    track = -1 + off;
                }
            }

            renderTrackSegment(track, true, autoSteer, false);
        }
    }

    private static void updateCars(int dt) {
        frameCounter2++;

        if (mode == 4 && distanceDriven >= checkpointTimes[0][levelIndex] && !isFinished2) {
            eventCode = 1;
            altLevelValue = 1;
            isFinished2 = true;
        }

        if ((mode == 5 || mode == 6) && coinCount >= carTimerLimit[levelIndex] && !isFinished2) {
            eventCode = 1;
            endFlag = 1 >= 4;
            altLevelValue = eventCode;
            isFinished2 = true;
        }

        player.advance(dt);
        player.updateBoost(dt);

        // Enemies are only updated when carDrawMode < 0. With a positive mode the first pass
        // places the cars and sets the mode to 0, so the remaining passes do nothing this frame.
        // The update branch indexes enemyActors 0..9, so the array needs at least ten entries.
        for (int checkIdx = 0; checkIdx < 10; checkIdx++) {
            if (carDrawMode >= 0) {
                // Directions run 0..3. Left is facing + 3, right is facing + 1 and back is facing
                // + 2, all mod 4; facing 0 gives left 3, right 1, back 2.
                int leftSide = (player.facing + 3) % 4;
                int rightSide = (player.facing + 1) % 4;
                int facing = player.facing;
                int backSide = (player.facing + 2) % 4;
                // 255 marks a side with no neighbouring circuit.
                int leftCircuit = 255;
                int rightCircuit = 255;
                int frontCircuit = 255;
                int backCircuit = 255;

                if (carDrawMode > 0) {
                    // A side's circuit is taken from laneTable only where canPass is false;
                    // otherwise it stays 255 and that side gets no cars.
                    if (!canPass(currentCell, leftSide)) {
                        leftCircuit = laneTable[currentCell][leftSide];
                    }

                    if (!canPass(currentCell, rightSide)) {
                        rightCircuit = laneTable[currentCell][rightSide];
                    }

                    if (!canPass(currentCell, facing)) {
                        frontCircuit = laneTable[currentCell][facing];
                    }

                    if (!canPass(currentCell, backSide)) {
                        backCircuit = laneTable[currentCell][backSide];
                    }

                    // The level's car count is forced to 8 and all eight enemies are activated
                    // before placement. Placement then switches off the pairs whose side has no
                    // circuit.
                    carCount[levelIndex] = 8;

                    for (int k = 0; k < carCount[levelIndex]; k++) {
                        enemyActors[k].active = true;
                    }
                }

                if (carDrawMode == 1) {
                    // two cars per neighbouring circuit, one on each side of the road
                    int posOffset = beatTicks + (beatTicks >> 1);

                    if (leftCircuit != 255) {
                        enemyActors[0].trackIndex = leftCircuit;
                        enemyActors[1].trackIndex = leftCircuit;
                        enemyActors[0].facing = leftSide;
                        enemyActors[1].facing = leftSide;

                        // On sides 0 and 3 the cars start two segments short of circuitLength +
                        // 10; on sides 1 and 2 they start at segment -9. Both start positions lie
                        // outside 0 .. length - 1.
                        if (leftSide == 0 || leftSide == 3) {
                            enemyActors[0].trackPos = circuitLength[leftCircuit] + 10 - 2;
                            enemyActors[0].posX = posOffset;
                            enemyActors[0].posY = 1024;
                            enemyActors[1].trackPos = circuitLength[leftCircuit] + 10 - 2;
                            enemyActors[1].posX = -posOffset;
                            enemyActors[1].posY = 1024;
                        } else {
                            enemyActors[0].trackPos = -9;
                            enemyActors[0].posX = posOffset;
                            enemyActors[0].posY = 1024;
                            enemyActors[1].trackPos = -9;
                            enemyActors[1].posX = -posOffset;
                            enemyActors[1].posY = 1024;
                        }

                        enemyActors[0].spawn(enemyActors[0].trackIndex, enemyActors[0].trackPos, enemyActors[0].posY, 0,
                                enemyActors[0].facing);
                        enemyActors[1].spawn(enemyActors[1].trackIndex, enemyActors[1].trackPos, enemyActors[1].posY, 3,
                                enemyActors[1].facing);
                    } else {
                        enemyActors[0].active = false;
                        enemyActors[1].active = false;
                    }

                    if (rightCircuit != 255) {
                        enemyActors[2].trackIndex = rightCircuit;
                        enemyActors[3].trackIndex = rightCircuit;
                        enemyActors[2].facing = rightSide;
                        enemyActors[3].facing = rightSide;

                        if (rightSide == 0 || rightSide == 3) {
                            enemyActors[2].trackPos = circuitLength[rightCircuit] + 10 - 2;
                            enemyActors[2].posX = posOffset;
                            enemyActors[2].posY = 1024;
                            enemyActors[3].trackPos = circuitLength[rightCircuit] + 10 - 2;
                            enemyActors[3].posX = -posOffset;
                            enemyActors[3].posY = 1024;
                        } else {
                            enemyActors[2].trackPos = -9;
                            enemyActors[2].posX = posOffset;
                            enemyActors[2].posY = 1024;
                            enemyActors[3].trackPos = -9;
                            enemyActors[3].posX = -posOffset;
                            enemyActors[3].posY = 1024;
                        }

                        enemyActors[2].spawn(enemyActors[2].trackIndex, enemyActors[2].trackPos, enemyActors[2].posY, 0,
                                enemyActors[2].facing);
                        enemyActors[3].spawn(enemyActors[3].trackIndex, enemyActors[3].trackPos, enemyActors[3].posY, 3,
                                enemyActors[3].facing);
                    } else {
                        enemyActors[2].active = false;
                        enemyActors[3].active = false;
                    }

                    if (frontCircuit != 255) {
                        enemyActors[4].trackIndex = frontCircuit;
                        enemyActors[5].trackIndex = frontCircuit;
                        enemyActors[4].facing = facing;
                        enemyActors[5].facing = facing;

                        if (facing == 0 || facing == 3) {
                            enemyActors[4].trackPos = circuitLength[frontCircuit] + 10 - 2;
                            enemyActors[4].posX = posOffset;
                            enemyActors[4].posY = 1024;
                            enemyActors[5].trackPos = circuitLength[frontCircuit] + 10 - 2;
                            enemyActors[5].posX = -posOffset;
                            enemyActors[5].posY = 1024;
                        } else {
                            enemyActors[4].trackPos = -9;
                            enemyActors[4].posX = posOffset;
                            enemyActors[4].posY = 1024;
                            enemyActors[5].trackPos = -9;
                            enemyActors[5].posX = -posOffset;
                            enemyActors[5].posY = 1024;
                        }

                        enemyActors[4].spawn(enemyActors[4].trackIndex, enemyActors[4].trackPos, enemyActors[4].posY, 0,
                                enemyActors[4].facing);
                        enemyActors[5].spawn(enemyActors[5].trackIndex, enemyActors[5].trackPos, enemyActors[5].posY, 3,
                                enemyActors[5].facing);
                    } else {
                        enemyActors[4].active = false;
                        enemyActors[5].active = false;
                    }

                    if (backCircuit != 255) {
                        enemyActors[6].trackIndex = backCircuit;
                        enemyActors[7].trackIndex = backCircuit;
                        enemyActors[6].facing = backSide;
                        enemyActors[7].facing = backSide;

                        if (backSide == 0 || backSide == 3) {
                            enemyActors[6].trackPos = circuitLength[backCircuit] + 10 - 2;
                            enemyActors[6].posX = posOffset;
                            enemyActors[6].posY = 1024;
                            enemyActors[7].trackPos = circuitLength[backCircuit] + 10 - 2;
                            enemyActors[7].posX = -posOffset;
                            enemyActors[7].posY = 1024;
                        } else {
                            enemyActors[6].trackPos = -9;
                            enemyActors[6].posX = posOffset;
                            enemyActors[6].posY = 1024;
                            enemyActors[7].trackPos = -9;
                            enemyActors[7].posX = -posOffset;
                            enemyActors[7].posY = 1024;
                        }

                        enemyActors[6].spawn(enemyActors[6].trackIndex, enemyActors[6].trackPos, enemyActors[6].posY, 0,
                                enemyActors[6].facing);
                        enemyActors[7].spawn(enemyActors[7].trackIndex, enemyActors[7].trackPos, enemyActors[7].posY, 3,
                                enemyActors[7].facing);
                    } else {
                        enemyActors[6].active = false;
                        enemyActors[7].active = false;
                    }

                    // Reset so the placement runs once per request.
                    carDrawMode = 0;

                    for (int j = 0; j < carCount[levelIndex]; j++) {
                        if (enemyActors[j].active) {
                            new StringBuffer().append(" car [").append(j).append("]:");
                            new StringBuffer().append(" \t circuit = ").append(enemyActors[j].trackIndex);
                            new StringBuffer().append(" \t seg = ").append(enemyActors[j].trackPos);
                            new StringBuffer().append(" \t segX = ").append(enemyActors[j].posX);
                            new StringBuffer().append(" \t segY = ").append(enemyActors[j].posY);
                            new StringBuffer().append(" \t segOnMap = ").append(enemyActors[j].cellY);
                            new StringBuffer().append(" \t segYOnMap = ").append(enemyActors[j].cellX);
                        }
                    }
                } else if (carDrawMode == 2) {
                    // first half of the cars on the left circuit, second half on the right one
                    int posOffset = beatTicks;

                    for (int k = 0; k < carCount[levelIndex]; k++) {
                        // The first carCount / 2 cars (4 of 8) take the left circuit and the rest
                        // take the right one.
                        if (k < carCount[levelIndex] >> 1) {
                            if (leftCircuit != 255) {
                                enemyActors[k].trackIndex = leftCircuit;
                                enemyActors[k].facing = leftSide;

                                if (facing != 0 && facing != 3) {
                                    // Two cars share each segment: k = 0 and 1 get -11, k = 2 and
                                    // 3 get -10. The parity of k puts them at posY 0 or 1024.
                                    enemyActors[k].trackPos = k / 2 - 11;
                                    enemyActors[k].posX = (facing == 0 ? 1 : -1) * posOffset;
                                    enemyActors[k].posY = k % 2 * 1024;
                                } else {
                                    // Counting back from the far end: with length 30, k = 0 and 1
                                    // get 39, k = 2 and 3 get 38.
                                    enemyActors[k].trackPos = circuitLength[leftCircuit] + 10 - 1 - k / 2;
                                    enemyActors[k].posX = (facing == 1 ? 1 : -1) * posOffset;
                                    enemyActors[k].posY = k % 2 * 1024;
                                }
                            } else {
                                enemyActors[k].active = false;
                            }
                        } else if (rightCircuit != 255) {
                            enemyActors[k].trackIndex = rightCircuit;
                            enemyActors[k].facing = rightSide;

                            if (backSide != 0 && backSide != 3) {
                                enemyActors[k].trackPos = k / 2 - 11;
                                enemyActors[k].posX = (backSide == 0 ? -1 : 1) * posOffset;
                                enemyActors[k].posY = k % 2 * -1024;
                            } else {
                                enemyActors[k].trackPos = circuitLength[rightCircuit] + 10 - 1 - k / 2;
                                enemyActors[k].posX = (backSide == 1 ? -1 : 1) * posOffset;
                                enemyActors[k].posY = k % 2 * 1024;
                            }
                        } else {
                            enemyActors[k].active = false;
                        }

                        if (enemyActors[k].active) {
                            enemyActors[k].spawn(enemyActors[k].trackIndex, enemyActors[k].trackPos, enemyActors[k].posY,
                                    2, enemyActors[k].facing);
                        }
                    }

                    carDrawMode = 0;

                    for (int j = 0; j < carCount[levelIndex]; j++) {
                        if (enemyActors[j].active) {
                            new StringBuffer().append(" car [").append(j).append("]:");
                            new StringBuffer().append(" \t circuit = ").append(enemyActors[j].trackIndex);
                            new StringBuffer().append(" \t seg = ").append(enemyActors[j].trackPos);
                            new StringBuffer().append(" \t segX = ").append(enemyActors[j].posX);
                            new StringBuffer().append(" \t segY = ").append(enemyActors[j].posY);
                            new StringBuffer().append(" \t segOnMap = ").append(enemyActors[j].cellY);
                            new StringBuffer().append(" \t segYOnMap = ").append(enemyActors[j].cellX);
                        }
                    }
                }
            } else {
                enemyActors[checkIdx].update(dt);

                if (enemyActors[checkIdx].active) {
                    enemyActors[checkIdx].moveAndCollide();
                    enemyActors[checkIdx].updateBoost(dt);

                    // A new direction is chosen only when the car stands on segment 0 (or
                    // cameraMode is 3) and turnReady is set. turnReady is re-armed once the car
                    // reaches segment 1, or at once when cameraMode is not 3, so one segment
                    // cannot trigger two choices.
                    if (!(enemyActors[checkIdx].trackPos == 0 || cameraMode == 3) || !enemyActors[checkIdx].turnReady) {
                        if (!enemyActors[checkIdx].turnReady && (enemyActors[checkIdx].trackPos == 1 || cameraMode != 3)) {
                            enemyActors[checkIdx].turnReady = true;
                        }
                    } else {
                        if (cameraMode == 3) {
                            // With cameraMode 3 the lateral position is flipped at the turn.
                            enemyActors[checkIdx].posX = -enemyActors[checkIdx].posX;
                        }

                        int ccDir;
                        int ccLane;

                        // A car facing the other way from the player uses the remaining channel
                        // count (busyFlag - activeChannelCount) and the bitwise complement of the
                        // channel mask, since -1 ^ m equals ~m.
                        if (enemyActors[checkIdx].facingBack != player.facingBack) {
                            ccDir = busyFlag - activeChannelCount;
                            ccLane = -1 ^ channelMask;
                        } else {
                            ccDir = activeChannelCount;
                            ccLane = channelMask;
                        }

                        int maxRoll = 1 + ccDir;
                        // The roll is drawn between 1 and 1 + ccDir.
                        int roll = GameLoop.randomInRange(1, maxRoll);
                        int direction = enemyActors[checkIdx].chooseDirection(ccLane, roll,
                                enemyActors[checkIdx].trackPos);
                        enemyActors[checkIdx].startTile = direction;
                        enemyActors[checkIdx].turnReady = false;
                    }
                }
            }
        }

        for (int checkIdx = 0; checkIdx < aiCarCount; checkIdx++) {
            if (actors[checkIdx] != null) {
                actors[checkIdx].moveAndCollide();
                actors[checkIdx].updateBoost(dt);
                actors[checkIdx].update3(dt);

                if (!(actors[checkIdx].trackPos == 0 || cameraMode == 3) || !actors[checkIdx].turnReady) {
                    if (!actors[checkIdx].turnReady && (actors[checkIdx].trackPos == 1 || cameraMode != 3)) {
                        actors[checkIdx].turnReady = true;
                    }
                } else {
                    int ccDir;
                    int ccLane;

                    // Same opposite-direction rule as for the enemy cars.
                    if (actors[checkIdx].facingBack != player.facingBack) {
                        ccDir = busyFlag - activeChannelCount;
                        ccLane = ~channelMask;
                    } else {
                        ccDir = activeChannelCount;
                        ccLane = channelMask;
                    }

                    int maxRoll = 1 + ccDir;
                    int roll = GameLoop.randomInRange(1, maxRoll);
                    int direction = actors[checkIdx].chooseDirection(ccLane, roll,
                            actors[checkIdx].trackPos);
                    actors[checkIdx].startTile = direction;
                    actors[checkIdx].turnReady = false;
                }
            }
        }

        if (!isFinished2) {
            eventCode = 1;
        }

        for (int checkIdx = 0; checkIdx < aiCarCount; checkIdx++) {
            if (actors[checkIdx] != null && (mode != 8 || actors[checkIdx].active)) {
                actors[checkIdx].updateRoute();
            }
        }

        // Once the race is finished the order is no longer re-sorted and stays frozen.
        if (!isFinished2) {
            sortEntities();
        }

        if (boss.active) {
            boss.updateBoost(dt);
        }

        // update2 runs even for an inactive boss; boost and contact only apply while it is active.
        boss.update2(dt);

        if (!boss.drifting && boss.active) {
            boss.collide(player, false);
        }

        if (mode != 17) {
            Racer.updateShared();
        }

        // Modes 9 and 18 consume one byte every fifth frame.
        if (mode == 9 || mode == 18) {
            if (frameCounter2 % 5 == 0) {
                skipBytes(1);
            }
        } else if (mode != 17) {
            Racer.updateShared();
        }

        boss.moveAndCollide();
        player.moveAndCollide();

        // No collisions are tested at all while the player is drifting.
        if (!player.drifting) {
            for (int checkIdx = 0; checkIdx < aiCarCount; checkIdx++) {
                if (actors[checkIdx] != null && actors[checkIdx].active) {
                    if (actors[checkIdx].collide(player, false)) {
                        actors[checkIdx].bonusTimer = GameConstants.spawnInterval;
                    }

                    // Each pair of AI cars is tested once, because the inner loop starts after
                    // checkIdx.
                    for (int oth = checkIdx + 1; oth < aiCarCount; oth++) {
                        if (actors[oth] != null && actors[oth].active) {
                            actors[oth].collide(actors[checkIdx], false);
                        }
                    }
                }
            }

            // Enemy cars hit the player only in free-roam placement (carDrawMode < 0) with
            // cameraMode < 0.
            if (carDrawMode < 0) {
                for (int checkIdx = 0; checkIdx < carCount[levelIndex]; checkIdx++) {
                    if (enemyActors[checkIdx] != null && enemyActors[checkIdx].active) {
                        if (cameraMode < 0 && enemyActors[checkIdx].collide(player, false)) {
                            enemyActors[checkIdx].bonusTimer = GameConstants.spawnInterval;
                        }
                    }
                }
            }

            if (boss.active) {
                boss.collide(player, false);
            }
        }

        // Runs after every collide call of the frame, so contacts gathered above are resolved
        // together before the rays are cast.
        Racer.flushEventFlags();
        Racer.resolveContacts();
        castRays();

        if (animTick > 0) {
            // Shake strength scales with the time left: a is toFixed(animTick * panPeriod) /
            // panDivisor, so panDivisor must not be 0.
            int a = GameLoop.toFixed(animTick * panPeriod) / panDivisor;
            int amp = GameLoop.roundFixed(panSpeedB * a);
            amp *= panSign;
            int apA = GameLoop.roundFixed(a * panSpeedA);
            apA *= panSign;
            cameraDist = amp << 3;
            cameraLean = apA << 3;
            // The sign flips every frame, so the camera alternates sides. It is set back to 0 on
            // the frame animTick runs out.
            panSign = -panSign;

            if ((animTick -= dt) <= 0) {
                cameraDist = 0;
                cameraLean = 0;
            }
        }

        updateParticles(dt);

        if (flashTimer > 0) {
            flashTimer -= dt;
        }
    }

    private static boolean isPlayerAtMark(int depth) {
        // True only in modes 3, 8 and 17, or in mode 2 while the slot is locked, on the chosen
        // circuit. The mark is mirrored when facing back: length 40 and pathMax 10 put it at depth
        // 29.
        return (mode == 3 || mode == 8 || mode == 17
                || mode == 2 && unlockFlags[slot] == 0) && lastChoice == player.trackIndex
                && depth == (player.facingBack ? circuitLength[player.trackIndex] - 1 - pathMax
                        : pathMax);
    }

    /**
     * Same mirrored test against clipX2 on circuit activeSlot2, never in modes 6 and 11.
     */
    private static boolean isRivalAtMark(int depth) {
        return mode != 11 && mode != 6 && activeSlot2 == player.trackIndex
                && depth == (player.facingBack ? circuitLength[player.trackIndex] - 1 - clipX2
                        : clipX2);
    }

    private static void markFieldDirty(int par1) {
        // dirtyFlag is consumed once. The cursor is reset only when the cache is not valid.
        if (dirtyFlag) {
            dirtyFlag = false;

            if (!cacheValid) {
                cursorPositions[par1] = 0;
            }

            cursorMoved[par1] = true;
        }
    }

    private static void resetFlags(int par1) {
        // Only the first ten entries are cleared, so cursorMoved needs at least ten.
        for (int i = 0; i < 10; i++) {
            cursorMoved[i] = false;
        }

        focusIndex = 0;
        currentEntry = 0;
        firstRun = true;
    }

    private static void followRoute(int targetRow) {
        // Columns from 3 on hold jump targets, and -1 means go back one level.
        int jumpIndex = animationTable[currentEntry][3 + targetRow];

        if (jumpIndex != -1) {
            int markedAction = animationTable[jumpIndex][0];
            // The current entry is pushed before the depth grows. The cursor at the new depth
            // starts at 0, so historyStack and cursorPositions need one slot per nesting level.
            historyStack[focusIndex] = currentEntry;
            setLastByte(markedAction);
            focusIndex++;
            cursorPositions[focusIndex] = 0;

            currentEntry = jumpIndex;

            // Actions 33 and 34 end the route and restart the loading sequence from step 0.
            if (markedAction == 34 || markedAction == 33) {
                fadeStep = 0;
                routeEnded = true;
            } else if (markedAction == 16) {
                boolean unlockedAny = false;

                for (int i = 0; i < bonusTable.length; i++) {
                    if (isFlagSet2(i)) {
                        unlockedAny = true;
                        break;
                    }
                }

                // Music players are only created when some bonus is unlocked or either flag byte
                // is nonzero; otherwise both are dropped.
                if (unlockedAny || flagsB != 0 || flagsC != 0 || (flagsC & 0x1F) != 31) {
                    if (flagsB != 0) {
                        pauseMenu = new MusicPlayer();
                        pauseMenu.setSong(sprites[37]);
                        pauseMenu.setTrack(2, 1);
                        SoundEffects.playSound(22, 1, 1);
                    } else {
                        pauseMenu = null;
                    }

                    if (flagsC != 0 || (flagsC & 0x1F) != 31) {
                        if (dialog2 == null) {
                            dialog2 = new MusicPlayer();
                        }

                        dialog2.setSong(sprites[37]);
                        dialog2.setTrack(2, -1);
                    } else {
                        dialog2 = null;
                    }
                } else {
                    dialog2 = null;
                    pauseMenu = null;
                }
            }
        } else {
            popState();
        }
    }

    private static void updateSelection(int par1) {
        // Only acts on screen 16, and marks the field for redraw only when the enabled state
        // changes.
        if (screenId != 16) {
            return;
        }

        boolean t = pauseMenu == null && !isFlagSet2(cursorPositions[par1]);

        if (t != firstRun) {
            firstRun = t;
            cursorMoved[par1] = true;
        }
    }

    /**
     * Maps steerAngle to a band: (256, 768] gives 0, (-256, 256] gives 1 and (-768, -256] gives 2.
     * Both (-1280, -768] and (768, 1280] give 3, and anything else gives -1, e.g. 300 gives 0 and
     * 1500 gives -1.
     */
    static final int getSpeedBand() {
        int airResistance = -1;

        if (steerAngle > 256 && steerAngle <= 768) {
            airResistance = 0;
        } else if (steerAngle > -256 && steerAngle <= 256) {
            airResistance = 1;
        } else if (steerAngle > -768 && steerAngle <= -256) {
            airResistance = 2;
        } else if (steerAngle > -1280 && steerAngle <= -768 || steerAngle > 768 && steerAngle <= 1280) {
            airResistance = 3;
        }

        return airResistance;
    }

    private static void drawMessage(int messageId) {
        String text = GameLoop.readString(messageId);
        // The clip is reset to the full 854 x 480 screen first, so an earlier clip cannot cut the
        // message. The frame is drawn only when its sprite is loaded.
        GameLoop.setClipRect(GameLoop.graphics, 0, 0, 854, 480);
        if (sprites[37] != null)
            sprites[37].drawFrame(GameLoop.graphics, 4, -7, 5, 0);
        fonts[2].setPalette(2);
        drawLabel(text, 2, 150, 28, 20);
    }

}
