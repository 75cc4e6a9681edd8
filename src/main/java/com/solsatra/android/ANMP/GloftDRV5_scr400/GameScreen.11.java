/*
 * Static state and helpers for a racing game's in-race 3D view, its map-selection screen, its
 * pause menu and its score tally. A frame runs through renderScene. It updates the player and
 * camera, projects every vehicle, then calls sortAndDrawSprites, which walks row slots from the
 * highest index down. For each slot it draws track rows, entities and per-cell sprites, and queues
 * some sprites to be sorted by screenZ. drawTerrainColumns turns the rows around the player into
 * coloured triangles and records in rowLinks where each row's triangles begin. The remaining
 * methods handle map-cursor input, menu building, score summing and speed and distance unit
 * conversion, all through the shared static fields.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public final class GameScreen extends GameCanvas implements GameListener, TrackerCallback {

    static int screenState;
    static int worldState;
    static int extraState;
    static boolean hasSelection;
    static boolean hasPendingTurn;
    static int selectedUnit;
    static int difficulty;
    static int pendingAction;
    static boolean enabledState;
    static boolean activeState;
    static boolean visibleState;
    static boolean readyState;
    static boolean markerState;
    static long timestamp;
    static Sprite[] sprites;
    static boolean busyState;
    static boolean useMetric;
    static boolean holdState;
    static int[] valueTable;
    static int currentSide;
    static int bufferState;
    static int hoverIndex;
    static int exitDelay;
    static int angleA;
    static int angleB;
    static int rotation;
    static int cameraX2;
    static int columnValue;
    static byte cellCount;
    static byte[] cornerTypesA;
    static byte[] cornerTypesB;
    static short[] rowCounts;
    static short[] entityOffset;
    static byte[] noteVelocities;
    static byte[] entityData;
    static short[][][] bodyTilesB;
    static short[][][] bodyTilesA;
    static int horizonOffset;
    static int colorA;
    static int colorB;
    static int halfTile;
    static int depthOffset;
    static int lineColorA;
    static int lineColorB;
    static int drawIndex;
    static int sinCache;
    static int cosCache;
    static int baseDepth;
    static int currentTrack;
    static short[][][] eventNotes;
    static int camX2;
    static int camY2;
    static int camZ2;
    static boolean animating;
    static int vertexA;
    static int vertexB;
    static int vertexC;
    static int rowOffset;
    static byte[] entryOrder;
    static int tickCount;
    static int[] animationStarts;
    static byte[] animationLengths;
    static byte[] animationModeB;
    static int[] trackScores;
    static byte[][] animationNameBytes;
    static byte[][] animTable;
    static boolean hideFirstEntry;
    static byte[] carCount;
    static int modeIndex;
    static int[] heightsA;
    static int[] heightsB;
    static int[][] colorTableA;
    static int[][] colorTableB;
    static byte[][] rowTileFlags;
    static byte[][] eventFlags;
    static int[] entityTileIndex;
    static int[] segmentY;
    static GameImage circuitImage;
    static int frameCounter;
    static short[] entityCounts;
    static Vehicle[][] cellSprites;
    static short pendingCount;
    static Vehicle[] pendingEntities;
    static int[] rowDepths;
    static Vehicle player;
    static Vehicle[] enemies;
    static Vehicle[] actors;
    static Vehicle boss;
    static boolean isOvertaking;
    static boolean isFacingBack;
    static Vehicle[] bufferA;
    static Vehicle[] bufferB;
    static int damageTimer;
    static int gameStarted;
    static int menuIndex;
    public static boolean showExtras;
    static Vehicle[] extras;
    public static TrailTracker canvas;

    static final int[] hudOffsets = new int[]{44, 43, 44, 52, 42};

    static final int[] altMenuIds = new int[]{42, 191, 76, 46, 77};

    static final int[] altIds = new int[]{69, 191, 76, 46, 77};

    /**
     * Pairs of {side, bufferState} indexed by modeIndex. handleMapInput restores the second value
     * only when the chosen side equals the first one.
     */
    static final int[][] cellLayout = new int[][]{{1, 1}, {0, 1}, {2, 1}, {3, 1}, {0, 2}, {1, 2}, {2, 2}, {4, 1}, {4, 2}};

    static int[] cache = null;

    static final int[] soundIds = new int[]{203, 80, 81, 79, 183, 9, 83};

    static final int[] colorCodesShort = new int[]{203, 80, 81, 79, 183, 9};

    /**
     * Row 0 is replaced by buildMenuIcons on every call: a {14, -1, 0} header followed by one
     * action per menu icon. The other rows are fixed.
     */
    static final int[][] actionTable = new int[][]{{14, -1, 0, 2, 10, 11, 4, 7}, {35}, {34}, {0}, {20, 2, 0}, {22, 2, -1}, {23, 2, -1}, {15, -1, 0, -1, 3}, {19, 2, -1}, {4}, {18, 2, 0}, {16, 2, 0}, {33}, {97}, {21, 2, -1}};

    public static long lastInputTime = 0L;
    static long lastTick = -10L;
    static long lastTickB = -10L;
    static int elapsedMs = 0;
    static int cameraMode2;
    /**
     * Two ints per drawn row. Slot 2*row holds the drawIndex where the row's triangles start, and
     * slot 2*row+1 holds the drawIndex after its first object set.
     */
    static int[] rowLinks;
    /**
     * Three x,y,z vertices in indices 0..8. Bit 4 of index 10 cuts updateVertices down to two
     * vertices.
     */
    static int[] cellData;
    static int[] vertexDst;
    static int[] vertexOut;
    static int[] vertexRes;
    /**
     * Last cellData seen by updateVertices. A vertex whose three values still match it keeps its
     * earlier vertexDst.
     */
    static int[] cellTimes;
    static int activeIndex;
    static int currentEntry;
    static int bonus;
    static int currentPhase;
    static int layoutMode;
    static int activeUnitIndex;
    static int checkpointTrack;
    static int[][] speedLines;
    static int horizonShift;
    static int iconOffsetY;
    static boolean bossDisabled;
    static int currentOwner;
    static boolean needsRedraw;
    static boolean needsRefresh;
    static boolean sortPending;
    static boolean overlayPending;
    static int[] particleCoords;
    static int[][] particleFrames;
    static boolean hasBonus2;
    static int[] scoreParts;
    static int[] currentSpeeds;
    static boolean cutsceneActive;
    static int bestIndex;
    static int bestOffset;
    static int bufferIndex;
    /**
     * Read in (x, y) pairs by slot. Each pair is scaled by the circuit image's width and height to
     * give the starting map scroll.
     */
    static final int[] stepTable;
    static int cursorWorldX;
    static int cursorWorldY;
    static boolean cursorLocked;
    static int scrollX2;
    static int scrollY;
    static int scrollDeltaX;
    static int scrollDeltaY;
    static boolean showExtrasAlt;
    static int[] statValues;
    public static boolean paused;


    /**
     * Runs only when layoutMode is 1. A confirm press takes priority over cursor movement: it
     * picks the hovered entry and either opens a track on the map or starts the race or transition
     * states. Without a confirm, at most one direction key moves the cursor 10 units per call, and
     * the cursor is then clamped to the map image.
     */
    static void handleMapInput() {
        if (layoutMode == 1) {
            // rows and initialPos are the top Y and height of the map area used for clamping; cols
            // is its width.
            int rows = sprites[38].getTopY(0);
            int cols = circuitImage.getWidth();
            int initialPos = circuitImage.getHeight();
            if (GameCanvas.isKeyPressed(DisplayConstants.ID ? 18 : 19)) {
                // paused is cleared before any checks, so a confirm is acted on once per pause,
                // even when the mode-3 check below returns early.
                if (hoverIndex >= 0 && paused) {
                    paused = false;
                    byte entry = entryOrder[hoverIndex];
                    byte unit = animTable[entry][0];
                    if (animationModeB[entry] == 3) {
                        currentOwner = getTrackForEntry(animationStarts[entry]);
                        // For a mode-3 entry, it returns without starting anything when the
                        // entry's track is available and either nothing is selected or the track
                        // is not the one stored in cellLayout for the current mode.
                        if ((!hasSelection || currentOwner != cellLayout[modeIndex][0]) && isTrackAvailable(currentOwner)) {
                            return;
                        }
                    }

                    SoundManager.stopAll();
                    SoundManager.play(12, 1, 0);
                    canvas.reset();
                    needsRedraw = true;
                    if (animationModeB[entry] == 3) {
                        hoverIndex = -1;
                        currentSide = getTrackForEntry(animationStarts[entry]);
                        cursorLocked = true;
                        // Folds entry lengths above 16 into the slots after 4. Example: length 14
                        // gives slot 2, and length 29 gives 17, then 17 - 12 + 4 = 9.
                        int slot = animationLengths[entry] - 12;
                        if (slot > 4) {
                            slot = slot - 12 + 4;
                        }

                        scrollX2 = cols * stepTable[slot << 1];
                        scrollY = stepTable[(slot << 1) + 1] * initialPos;
                        // The deltas start at minus the start offset, so the scroll can move back
                        // from the stepTable position.
                        scrollDeltaX = -scrollX2;
                        scrollDeltaY = -scrollY;
                        loadTrack(trackInfo[currentSide][0]);
                        selectTrack(currentSide);
                        // Example: with modeIndex 4, cellLayout gives {0, 2}, so side 0 reopens
                        // with bufferState 2 and any other side starts at 0.
                        if (currentSide == cellLayout[modeIndex][0]) {
                            bufferState = cellLayout[modeIndex][1];
                        } else {
                            bufferState = 0;
                        }

                        setupTrack(currentSide, bufferState);
                        damageTimer = 400;
                        resetRace();
                        activeIndex = 0;
                        activeUnitIndex = 0;
                    } else {
                        currentPhase = hoverIndex;
                        // Choosing an entry on a side other than selectedUnit switches side first:
                        // it adopts the side as selectedUnit and difficulty, keeps bufferState in
                        // bonus, and goes to state 38.
                        if (currentSide != selectedUnit) {
                            prepareTransition();
                            selectedUnit = currentSide;
                            difficulty = selectedUnit;
                            bonus = bufferState;
                            setState(38);
                        } else {
                            activeIndex = entry;
                            activeUnitIndex = unit;
                            SoundManager.stopAll();
                            SoundManager.play(12, 1, 0);
                            // Inside this branch selectedUnit already equals currentSide, so
                            // mode-1 and other entries both clear checkpointTrack and
                            // cutsceneActive and enter state 51.
                            boolean directStart = animationModeB[entry] == 1;
                            if (!directStart) {
                                activeIndex = entry;
                                activeUnitIndex = unit;
                                checkpointTrack = -1;
                                cutsceneActive = false;
                                setState(51);
                            } else if (selectedUnit == currentSide) {
                                activeIndex = entry;
                                activeUnitIndex = unit;
                                checkpointTrack = -1;
                                cutsceneActive = false;
                                setState(51);
                            } else {
                                prepareTransition();
                                activeIndex = entry;
                                activeUnitIndex = unit;
                                setState(38);
                            }
                        }
                    }
                }
            } else if (!GameCanvas.isKeyHeld(4) && !GameCanvas.isKeyHeld(12)) {
                if (!GameCanvas.isKeyHeld(3) && !GameCanvas.isKeyHeld(10)) {
                    if (!GameCanvas.isKeyHeld(2) && !GameCanvas.isKeyHeld(14)) {
                        if (GameCanvas.isKeyHeld(1) || GameCanvas.isKeyHeld(8)) {
                            cursorWorldY -= 10;
                        }
                    } else {
                        cursorWorldY += 10;
                    }
                } else {
                    cursorWorldX -= 10;
                }
            } else {
                cursorWorldX += 10;
            }

            if (cursorWorldX < 0) {
                cursorWorldX = 0;
            } else if (cursorWorldX > 390) {
                cursorWorldX = 390;
            }

            // Example: with rows 40 and height 200, Y stays within 40..230, since the upper bound
            // leaves a 10-unit margin at the bottom.
            if (cursorWorldY < rows) {
                cursorWorldY = rows;
            } else if (cursorWorldY > rows + initialPos - 10) {
                cursorWorldY = rows + initialPos - 10;
            }
        }

    }

    /**
     * Starts a new triangle list: drawIndex goes back to 0, and every rowLinks entry is cleared so
     * rows not drawn this frame read as unset.
     */
    static void resetVertexBuffer() {
        drawIndex = 0;

        for (int i = 0; i < rowLinks.length; ++i) {
            // -1 marks an empty slot
            rowLinks[i] = -1;
        }

    }

    /**
     * Keeps the last byte of animationNameBytes[type] that is at most 5, not the largest one. Only
     * a nonzero result is stored in menuIndex and reported as true. Example: {7, 3, 9, 2} sets
     * menuIndex to 2, while {3, 0} returns false because the last qualifying byte is 0.
     */
    static boolean findTileFlag(int type) {
        boolean sameType = false;
        byte maxFlag = 0;

        for (int i = 0; i < animationNameBytes[type].length; ++i) {
            if (animationNameBytes[type][i] <= 5) {
                maxFlag = animationNameBytes[type][i];
            }
        }

        if (maxFlag != 0) {
            menuIndex = maxFlag;
            sameType = true;
        }

        return sameType;
    }

    /**
     * Rotates and camera-offsets the cell's vertices into vertexDst, then hands a 9-int copy to
     * projectQuad. A vertex is only recomputed when any of its x, y, z differs from the cached
     * cellTimes copy.
     */
    static void updateVertices() {
        // With the flag bit set, only vertices 0 and 1 are processed, and the loop bound 6 stops
        // after two triples.
        rowOffset = (cellData[10] & 4) != 0 ? 6 : 9;

        for (int i = 0; i < rowOffset; i += 3) {
            vertexA = i;
            vertexB = i + 1;
            vertexC = i + 2;
            if (cellData[vertexA] != cellTimes[vertexA] || cellData[vertexB] != cellTimes[vertexB] || cellData[vertexC] != cellTimes[vertexC]) {
                // The overtaking view rotates by angleA. The others rotate by angleB or by the
                // cached sin/cos. While the player is inside the track rows with a negative
                // cameraMode2, the four cameraX2 cases instead swap or negate x and y and skew one
                // axis by sinCache or cosCache.
                if (cameraMode2 >= 0 && isOvertaking) {
                    vertexRes[vertexA] = GameCanvas.fromFixed(cellData[vertexB] * GameCanvas.sin(angleA) + cellData[vertexA] * GameCanvas.cos(angleA));
                    vertexRes[vertexB] = GameCanvas.fromFixed(cellData[vertexB] * GameCanvas.cos(angleA) - cellData[vertexA] * GameCanvas.sin(angleA));
                } else if (cameraMode2 < 0 && player.position < rowCounts[player.lane2]) {
                    if (cameraX2 == 0) {
                        vertexRes[vertexA] = -GameCanvas.fromFixed(cellData[vertexA] * -cosCache) + cellData[vertexB];
                        vertexRes[vertexB] = -cellData[vertexA];
                    } else if (cameraX2 == 1) {
                        vertexRes[vertexA] = GameCanvas.fromFixed(cellData[vertexB] * sinCache) + cellData[vertexA];
                        vertexRes[vertexB] = cellData[vertexB];
                    } else if (cameraX2 == 2) {
                        vertexRes[vertexA] = GameCanvas.fromFixed(cellData[vertexA] * cosCache) - cellData[vertexB];
                        vertexRes[vertexB] = cellData[vertexA];
                    } else if (cameraX2 == 3) {
                        vertexRes[vertexA] = -GameCanvas.fromFixed(cellData[vertexB] * -sinCache) - cellData[vertexA];
                        vertexRes[vertexB] = -cellData[vertexB];
                    }
                } else if (cameraMode2 >= 0) {
                    vertexRes[vertexA] = GameCanvas.fromFixed(cellData[vertexB] * GameCanvas.sin(angleB) + cellData[vertexA] * GameCanvas.cos(angleB));
                    vertexRes[vertexB] = GameCanvas.fromFixed(cellData[vertexB] * GameCanvas.cos(angleB) - cellData[vertexA] * GameCanvas.sin(angleB));
                } else {
                    vertexRes[vertexA] = GameCanvas.fromFixed(cellData[vertexB] * sinCache + cellData[vertexA] * cosCache);
                    vertexRes[vertexB] = GameCanvas.fromFixed(cellData[vertexB] * cosCache - cellData[vertexA] * sinCache);
                }

                // Subtracting the camera position turns rotated world coordinates into
                // camera-relative ones. Z is offset without rotation.
                vertexDst[vertexA] = vertexRes[vertexA] - camX2;
                vertexDst[vertexB] = vertexRes[vertexB] - camY2;
                vertexDst[vertexC] = cellData[vertexC] - camZ2;
            }
        }

        copyInts(cellData, cellTimes, 0, 0, 9);
        // In the two-vertex case, the third vertex copies the second, so projectQuad still
        // receives three full vertices.
        if (rowOffset == 6) {
            vertexDst[6] = vertexDst[3];
            vertexDst[7] = vertexDst[4];
            vertexDst[8] = vertexDst[5];
        }

        copyInts(vertexDst, vertexOut, 0, 0, 9);
        projectQuad(vertexOut, true);
    }

    /**
     * Copies model id, frame, state and the bone, position and rotation arrays from
     * bufferB[bufferIndex] into bufferA[bufferIndex]; the index argument is not read. Each copy
     * uses the source array's length, so a shorter destination array makes System.arraycopy throw
     * IndexOutOfBoundsException.
     */
    static void copySpriteState(int index) {
        bufferA[bufferIndex].modelId = bufferB[bufferIndex].modelId;
        bufferA[bufferIndex].frame = bufferB[bufferIndex].frame;
        bufferA[bufferIndex].state = bufferB[bufferIndex].state;
        System.arraycopy(bufferB[bufferIndex].boneData, 0, bufferA[bufferIndex].boneData, 0, bufferB[bufferIndex].boneData.length);
        System.arraycopy(bufferB[bufferIndex].posData, 0, bufferA[bufferIndex].posData, 0, bufferB[bufferIndex].posData.length);
        System.arraycopy(bufferB[bufferIndex].rotData, 0, bufferA[bufferIndex].rotData, 0, bufferB[bufferIndex].rotData.length);
    }

    /**
     * Builds triangles for nine rows, from two behind the player to six ahead. Rows inside the
     * lane's rowCounts use the track's per-row tables, and rows outside use a 20-row event table
     * for the current track. Elevation accumulates row by row so each slope starts where the
     * previous row ended.
     */
    static void drawTerrainColumns() {
        int row = player.position - 2;
        int endRow = player.position + 7;
        int elevation = 0;

        // start two rows behind the player
        for (int behind = row; behind < player.position; ++behind) {
            // Subtracting the rises of the two rows behind puts the player's own row at elevation
            // 0.
            if (behind >= 0 && behind < rowCounts[player.lane2]) {
                elevation -= GameCanvas.fromFixed(GameCanvas.sin(noteVelocities[entityOffset[player.lane2] + behind]) << 11);
            }
        }

        boolean sideView = cameraX2 == 1 || cameraX2 == 3;

        for (; row < endRow; ++row) {
            int linkRow;
            int dataRow;
            int eventRow;
            // Rows before the start map into the 20-row event table. Example: row -1 gives
            // eventRow 19, or 0 when flipped. linkRow shifts it past the track rows, so it becomes
            // 19 + rowCounts.
            if (row < 0) {
                eventRow = player.flipped ? -row - 1 : row + 20;
                linkRow = row + 20 + rowCounts[player.lane2];
                dataRow = 0;
            } else {
                if (player.flipped) {
                    eventRow = 20 - (row - rowCounts[player.lane2]) - 1;
                } else {
                    eventRow = row - rowCounts[player.lane2];
                }

                // Rows past the end reuse the last track row's cell data while keeping their own
                // link slot.
                if (row >= rowCounts[player.lane2]) {
                    dataRow = rowCounts[player.lane2] - 1;
                    linkRow = row;
                } else {
                    linkRow = row;
                    dataRow = row;
                }
            }

            // Bits 2-3 and 4-5 of the row's byte count the blocked cells on each side. Example:
            // halfTile 1024 with cellCount 4 gives 512 per cell, so one left cell moves the left
            // edge from -1024 to -512.
            int leftCells = entityData[entityOffset[player.lane2] + dataRow] >> 2 & 3;
            int rightCells = entityData[dataRow + entityOffset[player.lane2]] >> 4 & 3;
            int leftInset = leftCells * ((halfTile << 1) / cellCount);
            int rightInset = rightCells * ((halfTile << 1) / cellCount);
            int left = -halfTile + leftInset;
            int right = halfTile - rightInset;
            // Outside the side views, the event lookup uses the second half of the table, entries
            // 20..39.
            if (!sideView) {
                eventRow += 20;
            }

            int stripeColor;
            // Stripes alternate by row parity. For negative or flipped rows the parity shifts by
            // one so the pattern stays continuous across the track boundary.
            if ((!player.flipped && row >= 0 ? row % 2 : (row + 1) % 2) == 0) {
                stripeColor = colorA;
            } else {
                stripeColor = colorB;
            }

            int tileType;
            if (row >= 0 && row < rowCounts[player.lane2]) {
                tileType = rowTileFlags[player.lane2][row] & 0xf;
            } else {
                tileType = eventFlags[currentTrack][eventRow] & 0xf;
            }

            int parity;
            if (!player.flipped && row >= 0) {
                parity = row + 1 & 1;
            } else {
                parity = row & 1;
            }

            int leftColor;
            // When flipped, the left and right verge colours and widths swap tables, which mirrors
            // the roadside.
            if (player.flipped) {
                leftColor = colorTableB[tileType][parity];
            } else {
                leftColor = colorTableA[tileType][parity];
            }

            int rightColor;
            if (player.flipped) {
                rightColor = colorTableA[tileType][parity];
            } else {
                rightColor = colorTableB[tileType][parity];
            }

            int leftWidth;
            if (player.flipped) {
                leftWidth = heightsB[tileType];
            } else {
                leftWidth = heightsA[tileType];
            }

            int rightWidth;
            if (player.flipped) {
                rightWidth = heightsA[tileType];
            } else {
                rightWidth = heightsB[tileType];
            }

            // Each row spans 2048 units (row << 11) in depth, measured back from -baseDepth minus
            // the whole lane's length. The far edge is depthOffset further and raised by the row's
            // rise.
            int nearZ = -baseDepth - (rowCounts[player.lane2] << 11) + (row << 11);
            int farZ = depthOffset + nearZ;
            int rise;
            if (row >= 0 && row < rowCounts[player.lane2]) {
                rise = GameCanvas.fromFixed(GameCanvas.sin(noteVelocities[entityOffset[player.lane2] + row]) << 11);
            } else {
                rise = 0;
            }

            rowLinks[linkRow << 1] = drawIndex;
            // Two triangles each for the road surface, the left verge and the right verge. The far
            // vertices carry elevation + rise to form the slope.
            addTriangle(left, nearZ, elevation, right, farZ, elevation + rise, left, farZ, elevation + rise, stripeColor, 514);
            addTriangle(left, nearZ, elevation, right, nearZ, elevation, right, farZ, elevation + rise, stripeColor, 514);
            addTriangle(left - leftWidth, nearZ, elevation, left, farZ, elevation + rise, left - leftWidth, farZ, elevation + rise, leftColor, 514);
            addTriangle(left - leftWidth, nearZ, elevation, left, nearZ, elevation, left, farZ, elevation + rise, leftColor, 514);
            addTriangle(right + rightWidth, nearZ, elevation, right + rightWidth, farZ, elevation + rise, right, farZ, elevation + rise, rightColor, 514);
            addTriangle(right + rightWidth, nearZ, elevation, right, farZ, elevation + rise, right, nearZ, elevation, rightColor, 514);
            if (row >= 0 && row < rowCounts[player.lane2]) {
                needsRefresh = true;

                // needsRefresh is true only while the first object set is drawn. The second
                // rowLinks slot then marks where the bodyTilesB objects begin.
                for (int i = 0; i < bodyTilesA[player.lane2][row].length; ++i) {
                    drawTrackObject(false, bodyTilesA[player.lane2][row][i], rowTileFlags[player.lane2][row], row, leftInset, rightInset, true, 256, 0, -baseDepth - (rowCounts[player.lane2] << 11), elevation,
                            noteVelocities[entityOffset[player.lane2] + row], true, false);
                }

                needsRefresh = false;
                rowLinks[(linkRow << 1) + 1] = drawIndex;

                for (int i = 0; i < bodyTilesB[player.lane2][row].length; ++i) {
                    drawTrackObject(true, bodyTilesB[player.lane2][row][i], rowTileFlags[player.lane2][row], row, leftInset, rightInset, true, 256, 0, -baseDepth - (rowCounts[player.lane2] << 11), elevation,
                            noteVelocities[entityOffset[player.lane2] + row], true, false);
                }

                // Only real track rows add their rise. Rows outside the track draw flat, with
                // slope 0, half scale 128, and the flipped flag passed on.
                elevation += rise;
            } else {
                needsRefresh = true;

                for (int i = 0; i < eventNotes[currentTrack][eventRow].length; ++i) {
                    drawTrackObject(false, eventNotes[currentTrack][eventRow][i], -1, row, leftInset, rightInset, true, 128, 0, -baseDepth - (rowCounts[player.lane2] << 11), elevation, 0, true,
                            player.flipped);
                }

                needsRefresh = false;
                rowLinks[(linkRow << 1) + 1] = drawIndex;
            }
        }

    }

    public static final boolean isLocked(int value) {
        return false;
    }

    static final int toPixelUnits(int value) {
        if (value == 0) {
            return 0;
        }
        boolean negative = value < 0;
        int absVal = negative ? -value : value;
        value = toKilometersPerHour(absVal);
        if (!useMetric) {
            value = metersToMiles(value);
        }
        return value;
    }

    /**
     * Draws row slots from the highest index down: 6..0, or 8..0 when cameraMode2 is non-negative.
     * Each slot gets its rows, entities and tiles. Cell sprites are drawn at once or, once
     * queueing has begun, collected into pendingEntities, which is finally sorted and drawn.
     */
    static void sortAndDrawSprites() {
        overlayPending = false;
        horizonShift = (segmentY[3] - segmentY[0]) / 10;
        int slot = 7;
        if (cameraMode2 >= 0) {
            slot = 7 + 2;
        }

        sortPending = false;

        while (--slot >= 0) {
            flushRender();
            if (cameraMode2 < 0) {
            }

            int tileIndex = entityTileIndex[slot];
            if (tileIndex >= 0 && tileIndex < rowCounts[player.lane2] && cameraMode2 < 0) {
                // rowDepths must have an entry at slot + 1. The side with the smaller depth
                // comparison is drawn before the entity and the other side after it.
                if (rowDepths[slot] < rowDepths[slot + 1]) {
                    drawRowSide(slot, false);
                } else {
                    drawRowSide(slot, true);
                }

                drawEntity(slot, false);
                if (rowDepths[slot] < rowDepths[slot + 1]) {
                    drawRowSide(slot, true);
                } else {
                    drawRowSide(slot, false);
                }
            } else {
                // Bit 0x800 of exitDelay turns on when the slot reaches ten rows past the end, and
                // turns off, with tickCount reset, when it reaches row -6.
                if (entityTileIndex[slot] == rowCounts[player.lane2] + 10) {
                    exitDelay |= 0x800;
                } else if (entityTileIndex[slot] == -6) {
                    exitDelay &= ~0x800;
                    tickCount = 0;
                }

                int row = entityTileIndex[slot];
                if (entityTileIndex[slot] >= 0 && entityTileIndex[slot] < rowCounts[player.lane2]) {
                    updateRows(row, false, true, false);
                } else {
                    // In reversed views, rows outside the track mirror into the event range.
                    // Example: with 50 rows, row 52 becomes 20 - 2 + 50 = 68, and row -1 becomes
                    // -20.
                    if ((rotation > 256 && rotation < 1280 || rotation < -768 && rotation > -1792) && cameraMode2 < 0 || isFacingBack && cameraMode2 >= 0 && !isOvertaking) {
                        if (entityTileIndex[slot] >= rowCounts[player.lane2]) {
                            short count = rowCounts[player.lane2];
                            row = 20 - (row - rowCounts[player.lane2]) + count;
                        } else if (entityTileIndex[slot] < 0) {
                            row = -20 - row - 1;
                        }
                    }

                    updateRows(row, false, animating, false);
                }

                drawEntity(slot, true);
            }

            drawRowTiles(slot);
            if (slot <= 12) {
                Vehicle[] cell = cellSprites[slot];
                short count = entityCounts[slot];

                for (int i = 0; i < count; ++i) {
                    // Queueing starts when more than one entity is pending or the first pending
                    // one has a nonzero kind. From then on this slot's sprites are added after it,
                    // so pendingEntities must have room for all of them.
                    if (pendingCount > 1 || pendingCount == 1 && pendingEntities[0].kind != 0) {
                        pendingEntities[pendingCount] = cell[i];
                        ++pendingCount;
                    } else {
                        cell[i].draw();
                    }
                }
            }
        }

        if (pendingCount > 1) {
            // sort pending sprites by depth
            for (int pass = 1; pass < pendingCount; ++pass) {
                // After pendingCount - 1 passes the list is in ascending screenZ, so lower screenZ
                // sprites are drawn first and higher ones over them.
                for (int i = 0; i < pendingCount - 1; ++i) {
                    if (pendingEntities[i].screenZ > pendingEntities[i + 1].screenZ) {
                        Vehicle swap = pendingEntities[i];
                        pendingEntities[i] = pendingEntities[i + 1];
                        pendingEntities[i + 1] = swap;
                    }
                }
            }
        }

        for (int i = 0; i < pendingCount; ++i) {
            pendingEntities[i].draw();
        }

        flushRender();
    }

    /**
     * The magnitude is multiplied by 36 before dividing by 10, so the 3.6 factor is not truncated
     * to 3. Example: 100 becomes 360 before fromFixed.
     */
    static final int toKilometersPerHour(int value) {
        return value == 0 ? 0 : GameCanvas.fromFixed((value < 0 ? -value : value) * 36 / 10);
    }

    /**
     * Update order matters: the player and track state are updated before any vehicle is
     * projected, and the player is projected after enemies, actors and the boss. Overlays are
     * drawn only after all sprites.
     */
    static void renderScene() {
        updatePlayer();
        isFacingBack = player.flipped;
        // A flipped player on either corner segment type of its lane does not count as facing
        // back.
        if (isFacingBack) {
            if (player.isOnSegment(cornerTypesB[player.lane2], player.lane2)) {
                isFacingBack = !isFacingBack;
            } else if (player.isOnSegment(cornerTypesA[player.lane2], player.lane2)) {
                isFacingBack = !isFacingBack;
            }
        }

        updateTrackState();
        updateView();
        // Only the first carCount[activeUnitIndex] enemies are projected, and at most five actor
        // slots are checked, with null slots skipped.
        for (int i = 0; i < carCount[activeUnitIndex]; i++) {
            projectVehicle(enemies[i]);
        }

        for (int i = 0; i < 5; i++) {
            if (actors[i] != null) {
                projectVehicle(actors[i]);
            }
        }

        if (!bossDisabled) {
            projectVehicle(boss);
        }

        projectVehicle(player);
        if (showExtras && extras != null) {
            for (int i = 0; i < extras.length; i++) {
                if (extras[i] != null) {
                    projectVehicle(extras[i]);
                }
            }
        }

        if (showExtrasAlt && extras != null) {
            for (int i = 0; i < extras.length; i++) {
                if (extras[i] != null) {
                    projectVehicle(extras[i]);
                }
            }
        }

        sortAndDrawSprites();
        // At effect level above 2, five speed lines are drawn inside a clip that leaves a 1-pixel
        // border. Each runs from radius 20 around (200, horizonOffset + 130) outward to a length
        // set by its second value, toward a centre shifted by horizonShift.
        if (player.effectLevel > 2) {
            flushRender();
            setClip(1, 1, 398, 238);
            for (int i = 0; i < 5; i++) {
                int dirX = GameCanvas.sin(speedLines[i][0]) << 4;
                int dirY = GameCanvas.cos(speedLines[i][0]) << 4;
                int length = (60 - horizonOffset + speedLines[i][1]) / 10;
                if (speedLines[i][0] >= 624 && speedLines[i][0] <= 1416) {
                    GameCanvas.graphics.setColor(lineColorA);
                } else {
                    GameCanvas.graphics.setColor(lineColorB);
                }

                GameGraphics lineGraphics = GameCanvas.graphics;
                int startX = GameCanvas.fromFixed(dirX * 20) + 200;
                int startY = horizonOffset + 130 + GameCanvas.fromFixed(dirY * 20);
                int centerX = horizonShift + 200;
                int endX = GameCanvas.fromFixed(dirX * length) + centerX;
                int centerY = horizonOffset + 130;
                GameCanvas.drawLine(lineGraphics, startX, startY, endX, GameCanvas.fromFixed(dirY * length) + centerY);
            }

            if (player.effectLevel > 3) {
                // Advances one particle frame every two frame counts and cycles through eight
                // frames. Each drop reads three ints: x and y offsets from the player's screen
                // position, and an inset from the bottom.
                int frame = frameCounter >> 1 & 7;
                int[] drops = particleFrames[frame];
                for (int i = 0; i < drops.length; i++) {
                    int base = drops[i] * 3;
                    int x = particleCoords[base] + player.screenX - player.tilt * 15;
                    int y = particleCoords[base + 1] + player.screenY;
                    int endY = 240 - particleCoords[base + 2];
                    // streak toward the vanishing point at (200, 125)
                    int endX = y == 125 ? x : 200 - GameCanvas.fromFixed(GameCanvas.toFixed(200 - x) / (125 - y) * (125 - endY));
                    GameCanvas.graphics.setColor(15259800);
                    GameCanvas.drawLine(GameCanvas.graphics, x, y, endX, endY);
                }
            }
        }
    }

    /**
     * The inverse of toKilometersPerHour: it converts to fixed point, then multiplies by 10/36.
     * The multiplication comes first to keep precision.
     */
    static int fromScaledUnits(int value) {
        return GameCanvas.toFixed(value) * 10 / 36;
    }

    /**
     * Fills parallel icon and action arrays in menu order and returns only the icons.
     * actionTable[0] gets the same actions after its header. Example: with no first-entry
     * condition met, no bonus, no options and gameStarted 0, icons are {41, 42, 46, 49} and
     * actionTable[0] is {14, -1, 0, 12, 2, 4, 6}.
     */
    static int[] buildMenuIcons() {
        int[] icons = new int[16];
        int[] actions = new int[16];
        hasPendingTurn = false;
        int count = 0;
        if (!hideFirstEntry) {
            // The first entry uses icon 69 with action 2 once a mode or entry is chosen; otherwise
            // it uses icon 41 with action 12.
            if (modeIndex > 0 || currentEntry >= 0) {
                actions[count] = 2;
                icons[count++] = 69;
            } else {
                actions[count] = 12;
                icons[count++] = 41;
            }
        }

        actions[count] = 2;
        icons[count++] = 42;
        if (hasBonus2) {
            actions[count] = 10;
            icons[count++] = 191;
        }

        if (Display2.isOptionAvailable()) {
            actions[count] = 9;
            icons[count++] = 43;
            if (Display2.isSubOptionAvailable()) {
                actions[count] = 13;
                icons[count++] = 44;
            }
        }

        if (gameStarted == 1) {
            actions[count] = 11;
            icons[count++] = 76;
        }

        actions[count] = 4;
        icons[count++] = 46;
        actions[count] = 6;
        icons[count++] = 49;
        int[] result = new int[count];
        System.arraycopy(icons, 0, result, 0, count);
        actionTable[0] = new int[count + 3];
        actionTable[0][0] = 14;
        actionTable[0][1] = -1;
        actionTable[0][2] = 0;
        System.arraycopy(actions, 0, actionTable[0], 3, count);
        return result;
    }

    /**
     * Fills scoreParts from score items. Entries 1..8 are summed into entry 9 and added to the
     * running total in iconOffsetY, while entry 0 is carried along but not summed. The per-race
     * speeds and best tracking are then reset.
     */
    static void updateScore() {
        int[] parts = scoreParts;
        parts[0] = statValues[0];
        parts[1] = getScoreItem(0);
        parts[2] = getScoreItem(1);
        parts[2] += getScoreItem(2);
        parts[2] += getScoreItem(3);
        parts[3] = getScoreItem(4);
        parts[4] = getScoreItem(10);
        parts[5] = getScoreItem(7);
        parts[6] = trackScores[activeIndex];
        parts[7] = getScoreItem(8);
        parts[8] = getScoreItem(9);
        parts[9] = 0;

        for (int i = 0; i < 10; ++i) {
            if (i != 9 && i != 0) {
                parts[9] += parts[i];
            }
        }

        iconOffsetY += parts[9];
        // Clamped to 0..99999999, so the total never goes negative or past eight digits. Example:
        // a total of 99999990 plus 20 stays at 99999999.
        if (iconOffsetY < 0) {
            iconOffsetY = 0;
        } else if (iconOffsetY > 99999999) {
            iconOffsetY = 99999999;
        }

        for (int i = 0; i < 10; ++i) {
            currentSpeeds[i] = 0;
        }

        bestIndex = -1;
        bestOffset = -5;
    }

    /**
     * In non-metric mode, scales by 3937/1200, the feet-per-metre ratio. Example: 100 becomes
     * 393700 / 1200 = 328.
     */
    static int scaleToDisplay(int value) {
        return !useMetric ? value * 3937 / 1200 : value;
    }

    /**
     * Divides by 1609 metres per mile after multiplying by 1000. Example: 160 gives 99. Inputs
     * above about 2147483 overflow int in the multiplication.
     */
    static int metersToMiles(int value) {
        return value * 1000 / 1609;
    }
}
