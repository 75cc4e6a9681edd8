package com.solsatra.android.ANMP.GloftDRV5_scr854;

public final class GameScreen extends GameLoop implements Updatable, PlaybackControl {
    static int baseX;
    private static int cellSize;
    private static int heightOffset;
    static int altitude;
    static int cameraOffset2;
    static int baseY;
    private static short[] markerValues;
    private static short[] labelData;
    private static int[] markers;
    private static int colorA;
    private static int colorB;
    private static int lastSegmentX;
    static int baseX2;
    private static short[][][] gridD;
    private static short[][][] backSprites2;
    static int beatTicks;
    private static int[][] spriteRefs;
    static short[][] elementTypes;
    static int camHeight;
    private static int[] heightTable2;
    private static int[] indexTable;
    private static int[][] frameAlphaA;
    private static int[][] frameAlphaB;
    private static byte[][] byteTable;
    static byte[] edgeIdsA;
    static short[] circuitStart;
    static short[] circuitLength;
    static int circuitIndex;
    static Racer player;
    static byte[] backTiles;
    static int currentCell;
    static int[][] laneTable;
    static byte[] dataBytes;
    static int blockedMask;
    static boolean hasLifeFlag;
    static int activeSlot2;
    static int mode;
    static boolean pushed;
    static SpriteSheetRenderer[] sprites;
    static boolean autoSteer;
    private static int[] pathBuffer;
    private static int pathLength;
    private static int[] currentMenu;
    private static int menuCount;
    private static int menuIndex2;
    private static int menuDelta;
    private static int textPos;
    private static int textNext;
    private static int fadeAlpha3;
    private static int fadeOffset;
    private static int slideLeft;
    private static int slideRight;
    private static String labelText;
    private static int menuOffset;
    private static int leftKey;
    private static int confirmKey2;
    private static int[] menuStates;
    private static int lastSelected;
    private static int lastHover;
    private static final int messageColumns;
    private static boolean finished2;
    private static boolean cancelled;

    static void drawCell(int cell, boolean reset) {
        int leftX = -(0 + baseX);
        int rightX = 0 + baseX;
        currentCell = cell;
        player.heading = cell;
        heightOffset = 10 * cellSize;
        blockedMask = 0;
        hasLifeFlag = false;
        int leftNear, leftFar, bottomNear, bottomFar, rightNear, rightFar, topNear, topFar;
        // On reset, camHeight is rebuilt as the sum of dataBytes over this track's circuit, from
        // circuitStart for circuitLength entries.
        if (reset) {
            camHeight = 0;
            for (int k = 0; k < circuitLength[player.trackIndex]; k++) {
                camHeight += dataBytes[circuitStart[player.trackIndex] + k];
            }
        }
        // markerValues packs eight 2-bit insets, each scaled by beatTicks: bits 15-14 top near,
        // 13-12 top far, 11-10 bottom near, 9-8 bottom far, 7-6 right near, 5-4 right far, 3-2
        // left near, 1-0 left far. A field of 2 with beatTicks 6 gives an inset of 12. Insets stay
        // 0 where the lane index is 255. The "& 3" mask keeps the sign extension of the short out
        // of the result.
        leftNear = leftFar = bottomNear = bottomFar = rightNear = rightFar = topNear = topFar = 0;
        if (laneTable[cell][3] != 255) {
            topNear = ((markerValues[cell] >> 14) & 3) * beatTicks;
            topFar = ((markerValues[cell] >> 12) & 3) * beatTicks;
        }
        if (laneTable[cell][1] != 255) {
            rightNear = ((markerValues[cell] >> 6) & 3) * beatTicks;
            rightFar = ((markerValues[cell] >> 4) & 3) * beatTicks;
        }
        if (laneTable[cell][0] != 255) {
            leftNear = ((markerValues[cell] >> 2) & 3) * beatTicks;
            leftFar = ((markerValues[cell]) & 3) * beatTicks;
        }
        if (laneTable[cell][2] != 255) {
            bottomNear = ((markerValues[cell] >> 10) & 3) * beatTicks;
            bottomFar = ((markerValues[cell] >> 8) & 3) * beatTicks;
        }
        // These are facing - 1, facing and facing + 1 modulo 4. Facing 0 gives 3, 0, 1. Adding 3
        // instead of subtracting 1 avoids a negative remainder.
        int iBack = ((player.facing) + 3) % 4;
        int iCenter = (player.facing);
        int iFront = ((player.facing) + 1) % 4;
        boolean[] isKnown = new boolean[4];
        for (int i = 0; i < 4; i++) {
            if (isPassable(cell, i)) {
                isKnown[i] = true;
            }
        }
        // blockedMask bit 1 is the back direction, bit 2 the center and bit 4 the front. A bit is
        // set when a lane exists (not 255) in that direction but isPassable rejects it.
        if (activeSlot2 == -1 && mode != 7) {
            if (laneTable[cell][iBack] != 255 && !isKnown[iBack]) {
                blockedMask |= 1;
            }
            if (laneTable[cell][iCenter] != 255 && !isKnown[iCenter]) {
                blockedMask |= 2;
            }
            if (laneTable[cell][iFront] != 255 && !isKnown[iFront]) {
                blockedMask |= 4;
            }
        } else {
            byte slotPrev;
            if (player.facing == 0 || player.facing == 3) {
                slotPrev = backTiles[player.trackIndex];
            } else {
                slotPrev = edgeIdsA[player.trackIndex];
            }
            int leftLane = laneTable[slotPrev][iBack];
            int centerLane = laneTable[slotPrev][iCenter];
            int rightLane = laneTable[slotPrev][iFront];
            blockedMask = 0;
            // In modes 3 and 7 the mask marks the lane that leads to the next path index, not the
            // blocked lanes.
            if (mode == 3 || mode == 7) {
                int curSlot = findNextIndex(player.trackIndex, pathBuffer, pathLength);
                if (leftLane == curSlot) {
                    blockedMask |= 1;
                }
                if (centerLane == curSlot) {
                    blockedMask |= 2;
                }
                if (rightLane == curSlot) {
                    blockedMask |= 4;
                }
            } else {
                if (leftLane != 255 && !isKnown[iBack]) {
                    blockedMask |= 1;
                }
                if (centerLane != 255 && !isKnown[iCenter]) {
                    blockedMask |= 2;
                }
                if (rightLane != 255 && !isKnown[iFront]) {
                    blockedMask |= 4;
                }
            }
            readBlockTable();
        }
        if (reset) {
            altitude = 0;
        }
        int h = 0;
        // The offset is (circuitLength + 20) * 2048. For a circuit length of 10 that is -61440.
        if (player.trackPos < 0) {
            h = -((circuitLength[player.trackIndex] + 20) << 11);
        }
        // Adding 4 before "% 4" keeps the exit index in 0..3 for results from -4 up.
        int iExit = (Racer.getOrientationExit(currentCell, player.trackIndex) + 4) % 4;
        int nextType = laneTable[cell][iExit];
        // Because && binds tighter, the sign flips when facing back or when the exit lane value is
        // 129..254.
        if (player.facingBack || nextType > 128 && nextType != 255) {
            h = -h;
        }
        int carH, mirrH;
        // The same offset moves the x coordinates (carH) or the y coordinates (mirrH), depending
        // on autoSteer. The two halves of the loop swap which one they apply.
        if (autoSteer) {
            mirrH = h;
            carH = 0;
        } else {
            carH = h;
            mirrH = 0;
        }
        boolean first;
        int x0, x1, y0, y1, v1, v2, v3;
        // Segments 0-19 advance along y, segments 20-39 advance along x.
        for (int i = 0; i < 40; i++) {
            first = (i < 20) ? true : false;
            // Each segment stores two ints at (circuitLength + i) * 2: lastSegmentX before and
            // after the segment's road calls. markers must hold at least (circuitLength + 40) * 2
            // entries.
            markers[(circuitLength[player.trackIndex] + i) * 2] = lastSegmentX;
            // Road colors alternate by segment parity, shifted by one when facing back. The
            // edge-alpha index below uses the opposite phase.
            int col = player.facingBack ? i + 1 : i;
            col = (col % 2 == 0) ? colorA : colorB;
            int hintTypeIdx = byteTable[currentCell][i] & 15;
            int actualIndex = (!player.facingBack ? (i + 1) : i) & 1;
            v1 = frameAlphaA[hintTypeIdx][actualIndex];
            v2 = frameAlphaB[hintTypeIdx][actualIndex];
            v3 = indexTable[hintTypeIdx];
            int v4 = heightTable2[hintTypeIdx];
            if (first) {
                if (i < 8) {
                    x0 = topNear;
                    x1 = topFar;
                } else {
                    x0 = rightNear;
                    x1 = rightFar;
                }
                leftX = -(0 + baseX) + x0;
                rightX = 0 + baseX - x1;
                y0 = -heightOffset + cellSize * i + mirrH;
                y1 = y0 + cellSize;
                // Segments 0-8 are skipped when there is no top lane, and segments 11-19 when
                // there is no right lane. Segments 9 and 10 are always drawn.
                if (laneTable[currentCell][3] == 255 && i < 9 || laneTable[currentCell][1] == 255 && i > 10) {
                } else {
                    queueDraw(leftX + carH, y0, 0, rightX + carH, y1, 0, leftX + carH, y1, 0, col, 514);
                    queueDraw(leftX + carH, y0, 0, rightX + carH, y0, 0, rightX + carH, y1, 0, col, 513);
                    // Segments 9 and 10 form the junction. Side strips appear only where the left
                    // or bottom lane is missing, and grow by v3 or v4 toward a closed top or right
                    // end.
                    if (i == 9 || i == 10) {
                        if (laneTable[currentCell][0] == 255) {
                            queueDraw(leftX - v3 + carH, y0 - ((laneTable[currentCell][3] == 255 && i == 9) ? v3 : 0), 0, leftX + carH, y1 + ((laneTable[currentCell][1] == 255 && i == 10) ? v3 : 0), 0, leftX - v3 + carH, y1 + ((laneTable[currentCell][1] == 255 && i == 10) ? v3 : 0), 0, v1, 514);
                            queueDraw(leftX - v3 + carH, y0 - ((laneTable[currentCell][3] == 255 && i == 9) ? v3 : 0), 0, leftX + carH, y0 - ((laneTable[currentCell][3] == 255 && i == 9) ? v3 : 0), 0, leftX + carH, y1 + ((laneTable[currentCell][1] == 255 && i == 10) ? v3 : 0), 0, v1, 514);
                        }
                        if (laneTable[currentCell][2] == 255) {
                            queueDraw(rightX + v4 + carH, y0 - ((laneTable[currentCell][3] == 255 && i == 9) ? v4 : 0), 0, rightX + v4 + carH, y1 + ((laneTable[currentCell][1] == 255 && i == 10) ? v4 : 0), 0, rightX + carH, y1 + ((laneTable[currentCell][1] == 255 && i == 10) ? v4 : 0), 0, v2, 514);
                            queueDraw(rightX + v4 + carH, y0 - ((laneTable[currentCell][3] == 255 && i == 9) ? v4 : 0), 0, rightX + carH, y1 + ((laneTable[currentCell][1] == 255 && i == 10) ? v4 : 0), 0, rightX + carH, y0 - ((laneTable[currentCell][3] == 255 && i == 9) ? v4 : 0), 0, v2, 514);
                        }
                    } else {
                        queueDraw(leftX - v3 + carH, y0, 0, leftX + carH, y1, 0, leftX - v3 + carH, y1, 0, v1, 514);
                        queueDraw(leftX - v3 + carH, y0, 0, leftX + carH, y0, 0, leftX + carH, y1, 0, v1, 514);
                        queueDraw(rightX + v4 + carH, y0, 0, rightX + v4 + carH, y1, 0, rightX + carH, y1, 0, v2, 514);
                        queueDraw(rightX + v4 + carH, y0, 0, rightX + carH, y1, 0, rightX + carH, y0, 0, v2, 514);
                    }
                    for (int j = 0; j < backSprites2[currentCell][i].length; j++) {
                        drawCarModel(false, backSprites2[currentCell][i][j], -1, i, x0, x1, first, 128, carH, -heightOffset + mirrH, 0, 0, false, false);
                    }
                }
                // At the junction segment, a marker is drawn for each passable side. The id
                // switches from 12289 to 12290 when direction 2 is passable and mode is not 1.
                if (i == 10) {
                    boolean isBlockedByParked = false;
                    if (mode != 1 && isPassable(currentCell, 2)) {
                        isBlockedByParked = true;
                    }
                    if (isPassable(currentCell, 1)) {
                        drawCarModel(false, (isBlockedByParked ? 12290 : 12289) | 0x3800, -1, i, x0, x1, !first, 256, mirrH, -heightOffset + carH, 0, 0, false, false);
                    }
                    if (isPassable(currentCell, 3)) {
                        drawCarModel(false, (isBlockedByParked ? 12290 : 12289) | 0x3000, -1, i, x0, x1, !first, 256, mirrH, -heightOffset + carH, 0, 0, false, false);
                    }
                }
                // For segments 0-9 this looks ahead into the top neighbor at element circuitLength
                // + i + 10. For segments 10-19 it reads the right neighbor's elements 0-9. Values
                // 0 and 2048 draw nothing.
                if (i < 10) {
                    int nextIndex = laneTable[currentCell][3];
                    if (nextIndex != 255) {
                        int cNextType = circuitLength[nextIndex] + i + 10;
                        if (elementTypes[nextIndex][cNextType] != 0 && elementTypes[nextIndex][cNextType] != 2048) {
                            drawCarModel(false, elementTypes[nextIndex][cNextType], -1, i, x0, x1, first, 0x80000100, 0, -heightOffset + h, 0, 0, false, false);
                        }
                    }
                } else {
                    int nextIndex = laneTable[currentCell][1];
                    if (nextIndex != 255) {
                        int cNextType = i - 10;
                        if (elementTypes[nextIndex][cNextType] != 0 && elementTypes[nextIndex][cNextType] != 2048) {
                            drawCarModel(false, elementTypes[nextIndex][cNextType], -1, i, x0, x1, first, 0x80000100, 0, -heightOffset + h, 0, 0, false, false);
                        }
                    }
                }
                markers[(circuitLength[player.trackIndex] + i) * 2 + 1] = lastSegmentX;
                for (int j = 0; j < gridD[currentCell][i].length; j++) {
                    drawCarModel(true, gridD[currentCell][i][j], byteTable[currentCell][i], i, x0, x1, first, 256, 0, -heightOffset + h, 0, 0, false, false);
                }
            } else {
                int ii = i - 20;
                int z0, w0, z1, w1;
                if (ii < 8) {
                    z0 = leftFar;
                    z1 = leftNear;
                } else {
                    z0 = bottomFar;
                    z1 = bottomNear;
                }
                w0 = baseX - z1;
                w1 = -baseX + z0;
                // Segments 8 and 11 of this half are stretched to meet the junction. leftX and
                // rightX are only assigned in the first half, so here they still hold their values
                // from segment 19.
                if (ii == 8) {
                    y0 = -heightOffset + cellSize * ii + carH;
                    y1 = y0 + cellSize + (cellSize + leftX);
                } else if (ii == 11) {
                    y0 = -heightOffset + cellSize * ii - (cellSize - rightX) + carH;
                    y1 = y0 + cellSize + (cellSize - rightX);
                } else {
                    y0 = -heightOffset + cellSize * ii + carH;
                    y1 = y0 + cellSize;
                }
                if (laneTable[currentCell][0] == 255 && ii < 9 || laneTable[currentCell][2] == 255 && ii > 10) {
                } else {
                    queueDraw(y0, w0 + mirrH, 0, y0, w1 + mirrH, 0, y1, w1 + mirrH, 0, col, 514);
                    queueDraw(y0, w0 + mirrH, 0, y1, w1 + mirrH, 0, y1, w0 + mirrH, 0, col, 514);
                    if (ii == 9 || ii == 10) {
                        if (laneTable[currentCell][1] == 255) {
                            queueDraw(y0, w0 + v3 + mirrH, 0, y0, w0 + mirrH, 0, y1, w0 + mirrH, 0, v1, 514);
                            queueDraw(y0, w0 + v3 + mirrH, 0, y1, w0 + mirrH, 0, y1, w0 + v3 + mirrH, 0, v1, 514);
                        }
                        if (laneTable[currentCell][3] == 255) {
                            queueDraw(y0, w1 - v4 + mirrH, 0, y1, w1 + mirrH, 0, y0, w1 + mirrH, 0, v2, 514);
                            queueDraw(y0, w1 - v4 + mirrH, 0, y1, w1 - v4 + mirrH, 0, y1, w1 + mirrH, 0, v2, 514);
                        }
                    } else {
                        queueDraw(y0, w0 + v3 + mirrH, 0, y0, w0 + mirrH, 0, y1, w0 + mirrH, 0, v1, 514);
                        queueDraw(y0, w0 + v3 + mirrH, 0, y1, w0 + mirrH, 0, y1, w0 + v3 + mirrH, 0, v1, 514);
                        queueDraw(y0, w1 - v4 + mirrH, 0, y1, w1 + mirrH, 0, y0, w1 + mirrH, 0, v2, 514);
                        queueDraw(y0, w1 - v4 + mirrH, 0, y1, w1 - v4 + mirrH, 0, y1, w1 + mirrH, 0, v2, 514);
                    }
                    for (int j = 0; j < backSprites2[currentCell][i].length; j++) {
                        // The insets are passed far-first (z1, z0), matching the order this half
                        // uses.
                        drawCarModel(false, backSprites2[currentCell][i][j], -1, ii, z1, z0, first, 128, mirrH, -heightOffset + carH, 0, 0, false, false);
                    }
                }
                if (ii == 10) {
                    boolean isBlockedByParked = false;
                    if (mode != 1 && isPassable(currentCell, 1)) {
                        isBlockedByParked = true;
                    }
                    if (isPassable(currentCell, 0)) {
                        drawCarModel(false, (isBlockedByParked ? 12290 : 12289) | 0x3800, -1, ii, z1, z0, !first, 256, 0, -heightOffset + h, 0, 0, false, false);
                    }
                    if (isPassable(currentCell, 2)) {
                        drawCarModel(false, (isBlockedByParked ? 12290 : 12289) | 0x3000, -1, ii, z1, z0, !first, 256, 0, -heightOffset + h, 0, 0, false, false);
                    }
                }
                // Here i < 30 means ii < 10. The left neighbor is read at circuitLength + ii + 10,
                // and the bottom neighbor at ii - 10.
                if (i < 30) {
                    int nextIndex = laneTable[currentCell][0];
                    if (nextIndex != 255) {
                        int cNextType = circuitLength[nextIndex] + (i - 10);
                        if (elementTypes[nextIndex][cNextType] != 0 && elementTypes[nextIndex][cNextType] != 2048) {
                            drawCarModel(false, elementTypes[nextIndex][cNextType], -1, ii, z1, z0, first, 0x80000100, mirrH, -heightOffset + carH, 0, 0, false, false);
                        }
                    }
                } else {
                    int nextIndex = laneTable[currentCell][2];
                    if (nextIndex != 255) {
                        int cNextType = (i - 10) - 20;
                        if (elementTypes[nextIndex][cNextType] != 0 && elementTypes[nextIndex][cNextType] != 2048) {
                            drawCarModel(false, elementTypes[nextIndex][cNextType], -1, ii, z1, z0, first, 0x80000100, mirrH, -heightOffset + carH, 0, 0, false, false);
                        }
                    }
                }
                markers[(circuitLength[player.trackIndex] + i) * 2 + 1] = lastSegmentX;
                for (int j = 0; j < gridD[currentCell][i].length; j++) {
                    drawCarModel(true, gridD[currentCell][i][j], byteTable[currentCell][i], ii, z1, z0, first, 256, mirrH, -heightOffset + carH, 0, 0, false, false);
                }
            }
        }
    }

    /**
     * Returns true once the menu has been closed, i.e. currentMenu is null.
     */
    private static boolean updateMenu(boolean flag) {
        if (finished2) {
            if (GameLoop.isKeyPressed(5) || GameLoop.isKeyPressed(11)) {
                runScript();
                SoundEffects.playSound(11, 1, 1);
            } else if (GameLoop.isKeyPressed(leftKey)) {
            }
        }
        if (cancelled && GameLoop.isKeyPressed(confirmKey2)) {
            currentMenu = null;
            SoundEffects.playSound(11, 1, 1);
        } else {
            // Slot 0 fades alpha up to 255 in steps of 16, then starts slot 1, which slides from
            // -240 to 0 and runs the script. These equality tests assume advanceClamped stops
            // exactly on the target.
            if ((menuStates[0]) == 1) {
                if (255 == (fadeAlpha3 = advanceClamped(fadeAlpha3, 255, 16))) {
                    menuStates[0] = 0;
                    menuStates[1] = 1;
                    fadeOffset = -240;
                }
            }
            if ((menuStates[1]) == 1) {
                if ((fadeOffset = advanceClamped(fadeOffset, 0, 24)) == 0) {
                    menuStates[1] = 0;
                    runScript();
                }
            }
            // Slot 2 state 1 slides in and then loads the message. State 2 slides out to -100,
            // parks the slot at -1 and runs the script. Slot 3 mirrors this with the opposite
            // sign.
            if ((menuStates[2]) == 1) {
                if ((slideLeft = advanceClamped(slideLeft, 0, 10)) == 0) {
                    menuStates[2] = 0;
                    loadMessage();
                }
            } else if ((menuStates[2]) == 2) {
                if (-100 == (slideLeft = advanceClamped(slideLeft, -100, -20))) {
                    menuStates[2] = -1;
                    lastSelected = -1;
                    runScript();
                }
            }
            if ((menuStates[3]) == 1) {
                if ((slideRight = advanceClamped(slideRight, 0, -10)) == 0) {
                    menuStates[3] = 0;
                    loadMessage();
                }
            } else if ((menuStates[3]) == 2) {
                if (100 == (slideRight = advanceClamped(slideRight, 100, 20))) {
                    menuStates[3] = -1;
                    lastHover = -1;
                    runScript();
                }
            }
            // The text reveals 4 characters per call. Once the whole label is shown, finished2
            // enables the confirm keys.
            if ((menuStates[4]) == 1) {
                if ((textPos = GameLoop.minInt(textPos + 4, labelText.length())) == labelText.length()) {
                    menuStates[4] = 0;
                    finished2 = true;
                }
                // This moves past every row break that textPos has already passed. textNext
                // becomes -1 after the last row, which ends the loop for good. Rows are
                // messageColumns shorts wide, and column 1 holds the character offset.
                while (true) {
                    if (textNext >= 0 && textPos >= textNext) {
                        textNext = ++menuIndex2 + menuOffset == menuCount ? -1 : labelData[(menuIndex2 + menuOffset - 1) * messageColumns + 1];
                        menuDelta = labelData[(menuIndex2 - 1) * messageColumns + 1];
                        continue;
                    }
                    break;
                }
            }
        }
        // Sound 9 is requested on every call while the menu stays open. Channel 0 is stopped once
        // it closes.
        if (currentMenu == null) {
            SoundEffects.stopChannels(0);
        } else {
            SoundEffects.playSound(9, 0, 1);
        }
        return currentMenu == null;
    }

    /**
     * Records the sprite id and value for this slot, then rebuilds that sprite's palette from the
     * value.
     */
    private static void setSpriteSlot(int index, int spriteId, int value) {
        spriteRefs[index][0] = spriteId;
        spriteRefs[index][1] = value;
        sprites[spriteId].buildPalette(value);
        SpriteSheetRenderer sheetRenderer = sprites[spriteId];
    }
}
