package com.solsatra.android.ANMP.GloftDRV5_scr854;

public final class GameScreen extends GameLoop implements Drawable, PlaybackControl {
    static int screenId;
    static int frameStep;
    static short[] circuitLength;
    static byte[] columnData;
    static short[] circuitStart;
    static byte[] unlockFlags;
    private static int[] edgeStartX, edgeStartY, edgeLength;
    static int camHeight;
    static int currentCell;
    static int[] counts;
    static int x;
    static int y;
    static Racer player, boss;
    static Racer[] actors;
    static boolean showBoss;
    private static int depthBase;
    private static short[] anchorXs;

    private static byte[] edgeDirs;
    private static byte[][] byteTableB;

    static int fillLevel;
    private static int defaultTimer;
    static short[][] elementTypes;

    private static boolean hudDirty;
    private static int timerTicks;
    static byte busyFlag;
    static int aiCarCount;
    private static int colorScheme;
    private static int[] indexTableL, indexTableM;
    private static int pathLength;
    private static int[] baseIndex, baseZ;
    private static int[] pathBuffer;
    private static short[][] tileXs, tileYs;
    private static int anchorX2, anchorY2;
    private static int lastAnchorX, lastAnchorY;
    private static int colorA;
    private static int colorB;

    static int[][] cellXs, cellYs;

    private static int menuFocus;
    private static int menuOffset;
    private static int rowHeight;
    static boolean hasBonusFlag;
    private static short[] labelData;
    private static short[][] shortTableA;
    private static String labelText;
    private static int eventIndex;
    private static int[][] eventTable;
    private static int nextStage;
    private static int unitCount;
    private static int[] directionDeltas;
    private static short[] anchorX, anchorY;
    private static byte[] activeSegments;
    static int mode;
    private static int stageCount;
    private static int cursorY;
    private static int pendingStage;
    static int cameraMode;
    static int activeSlot2;
    private static boolean flagF;
    private static boolean altFlag;
    private static SpriteSheetRenderer currentDisplay;

    private static int[] currentMenu;
    static int levelIndex;
    private static int gateHeight;
    private static short[] pathLengths;
    private static byte[] rowCounts;

    private static int[] menuStates;
    private static int lastSelected;
    private static int lastHover;
    private static boolean cancelled;
    private static int fadeAlpha3;
    private static int lastFocus;
    private static boolean finished2;
    private static int fadeOffset;
    private static SpriteSheetRenderer[] fonts;

    /**
     * Draws the strip between column index and index + 1, narrowed by the padding
     * in the column data; otherwise hands the column to drawLaneSegment.
     */
    private static void drawEdge(int index, boolean includeSprites) {
        if (cameraMode < 0) {
            // At either end of the track the depth base follows this column
            if (baseIndex[index] == circuitLength[player.trackIndex] || baseIndex[index] == 0) {
                depthBase = -baseZ[index];
            }
        }

        // A zero length on either column means nothing is drawn; index + 1 must still be inside
        // the edge arrays.
        if (edgeLength[index] == 0 || edgeLength[index + 1] == 0) return;

        if (includeSprites || !isPassable2(player.trackIndex, baseIndex[index])) {
            int x1 = edgeStartX[index];
            int y1 = edgeStartY[index];
            int len1 = edgeLength[index];

            int x2 = edgeStartX[index + 1];
            int y2 = edgeStartY[index + 1];
            int len2 = edgeLength[index + 1];

            // Padding on both sides, taken from the column data
            int padLeft = 0;
            int padRight = 0;

            if (!includeSprites) {
                int val = columnData[circuitStart[player.trackIndex] + baseIndex[index]];
                // Bits 2-3 hold the left padding and bits 4-5 the right, each 0 to 3 steps.
                padLeft = (val >> 2) & 3;
                padRight = (val >> 4) & 3;
            }

            // If the paddings cover the whole width, collapse to the centre
            if (padLeft > 0 || padRight > 0) {
                // The divisor check below also covers busyFlag of zero, since any non-zero padding
                // then takes this collapse branch and no division happens.
                if (padLeft + padRight >= busyFlag) {
                    int center = len1 >> 1;
                    x1 += center;
                    x2 += (len2 >> 1);
                    len1 = 0;
                    len2 = 0;
                } else {
                    // Each edge is cut into busyFlag equal steps and its own step size is used.
                    // With len1 120, busyFlag 4, padLeft 1 and padRight 2: step 30, x1 moves by
                    // 30, len1 drops to 30.
                    int step1 = len1 / busyFlag;
                    int step2 = len2 / busyFlag;
                    int offL = step1 * padLeft;
                    int offR = padLeft * step2;
                    x1 += offL;
                    len1 -= (step1 * padRight) + offL;
                    len2 -= (padRight * step2) + offR;
                    x2 += offR;
                }
            }

            if (cameraMode < 0) {
                if (y1 >= y2) {
                    // The far edge is clamped to the top of the screen before filling.
                    y2 = GameLoop.maxInt(y2, 0);
                    if (!includeSprites) {
                        // Alternating stripe colours
                        int offsetIdx = (!player.facingBack && baseIndex[index] >= 0) ? (baseIndex[index] % 2) : (baseIndex[index] + 1) % 2;
                        int stripeColor = (offsetIdx == 0) ? colorA : colorB;

                        GameLoop.graphics.setColor(stripeColor);
                        GameLoop.drawRegion(x1, y1, x2, y2, x1 + len1, y1);
                        GameLoop.drawRegion(x2 + len2, y2, x2, y2, x1 + len1, y1);
                    } else {
                        drawLaneSegment(index);
                    }
                    return;
                }

                if (!includeSprites) {
                    int lanePrimary = player.facingBack ? ((index + 1) % 2) : (index % 2);
                    int stripeColor = (lanePrimary == 0) ? colorA : colorB;

                    GameLoop.graphics.setColor(stripeColor);
                    GameLoop.drawRegion(x1, y1, x2, y2, x1 + len1, y1);
                    GameLoop.drawRegion(x2 + len2, y2, x2, y2, x1 + len1, y1);
                    return;
                }

                drawLaneSegment(index);
                return;
            }

            drawLaneSegment(index);
        }
    }

    /**
     * Works out where another racer lies relative to the player's lane and passes
     * that position to projectSprite.
     */
    private static void drawUnit(Racer unit) {
        if (!unit.active) return;

        int direction;
        int targetIndex;
        int px, py;

        direction = cameraMode < 0 ? 0 : 2;
        int viewDir = player.facing;

        // Same lane
        if (player.trackIndex == unit.trackIndex) {
            // A racer driving the other way on the same lane is counted from the far end, and its
            // lateral position is mirrored across the 2048-unit width.
            if (unit.facingBack != player.facingBack) {
                targetIndex = circuitLength[unit.trackIndex] - 1 - unit.trackPos - baseIndex[direction];
                px = 2048 - unit.posX;
                py = unit.posY;
            } else {
                targetIndex = unit.trackPos - baseIndex[direction];
                px = unit.posX;
                py = unit.posY;
            }
        }
        // Connected lane
        else {
            int distZ = player.distanceTo(unit);
            // Too far behind or ahead
            if (distZ < -2048 || distZ > 20480) return;

            boolean connectLeft, connectRight, connectBonus;

            if (decodeLzLength(player.heading, viewDir) == unit.trackIndex) {
                connectLeft = true;
                connectRight = false;
                connectBonus = false;
            } else if (decodeLzMatch(player.heading, viewDir) == unit.trackIndex) {
                connectLeft = false;
                connectRight = true;
                connectBonus = false;
            } else if (decodeBits(player.heading, viewDir) == unit.trackIndex) {
                connectLeft = false;
                connectRight = false;
                connectBonus = true;
            } else {
                return; // No connection
            }

            // Relative position
            if (connectBonus) {
                if (unit.trackPos < 0) {
                    int ahead = unit.trackPos + 10;
                    targetIndex = circuitLength[player.trackIndex] + 10 - baseIndex[direction] + ahead;
                    px = unit.posX;
                    py = unit.posY;
                } else {
                    int ahead = circuitLength[unit.trackIndex] + 10 - unit.trackPos - 1;
                    targetIndex = circuitLength[player.trackIndex] + 10 - baseIndex[direction] + ahead;
                    px = 2048 - unit.posX;
                    py = unit.posY;
                }
            } else if (!connectLeft && !connectRight) {
                targetIndex = py = px = 0;
            } else {
                // Connected lanes are laid out after the player's lane with a 10-step margin,
                // matching the -10 used for negative positions below.
                int playerSpan = circuitLength[player.trackIndex] + 10;
                int unitSpan = circuitLength[unit.trackIndex] + 10;

                if (connectLeft) {
                    if (unit.posY >= 0) {
                        targetIndex = playerSpan - baseIndex[direction];
                        px = unit.posY;
                    } else {
                        targetIndex = playerSpan - 1 - baseIndex[direction];
                        px = unit.posY + 2048;
                    }
                } else if (connectRight) {
                    if (unit.posY >= 0) {
                        targetIndex = playerSpan - 1 - baseIndex[direction];
                        px = 2048 - unit.posY;
                    } else {
                        targetIndex = playerSpan - baseIndex[direction];
                        px = -unit.posY;
                    }
                } else {
                    px = 0;
                    targetIndex = 0;
                }

                // Depth along the connected lane, measured past its start or end
                py = (unit.trackPos - (unit.trackPos < 0 ? -10 : unitSpan) << 11) + unit.posX;

                // The depth is flipped when the racer faces against the current view direction.
                if (Racer.oppositeFacing(viewDir, unit.facing)) {
                    py = -py;
                }
            }
        }

        projectSprite(unit,
                targetIndex,
                py,
                px,
                true);
    }

    private static int[] unitTypeFrames = {44, 43, 44, 52, 42};
    private static int[] unitSpriteFrames = {
            14, 14, 15, 14, 16,
            26, 22, 20, 18, 21,
            19, 27, 47, 48, 49,
            50, 28, 29, 21, 23,
            24, 25, 30, 31, 83,
            84, 85, 86, 87, 88,
            89, 90
    };

    /**
     * Draws the framed 134x134 panel with the track image, markers and racers;
     * redraws only when the anchor moved or the animation asks for it.
     */
    private static void drawScreen(boolean animate) {
        if (animate) {
            setClipRect(graphics, 3, 4, 134, 134);
        }
        if (Racer.wasEaten && fillLevel > 0) {
            if (screenId == 84) {
                timerTicks -= frameStep;
                if (timerTicks < 0) {
                    hasBonusFlag = (animate & true);
                    // When the timer runs out the colour scheme steps on and wraps at stageCount;
                    // the timer itself is refilled at the end of this method.
                    colorScheme = ++colorScheme % stageCount;
                }
            }
        } else {
            colorScheme = 0;
        }
        int trackCellIndex = computeFrameOffset(player.trackIndex, player.trackPos);
        if (player.facing != edgeDirs[player.trackIndex]) {
            // When the player faces against the path's stored direction, the cell index is
            // mirrored from the path's far end.
            trackCellIndex = pathLengths[player.trackIndex] - trackCellIndex + 2;
        }
        if (trackCellIndex >= 0) {
            // Past the end of the path the map is centred on the current cell's anchor instead.
            if (trackCellIndex >= pathLengths[player.trackIndex]) {
                anchorX2 = anchorX[currentCell];
                anchorY2 = anchorY[currentCell];
            } else {
                anchorX2 = tileXs[player.trackIndex][trackCellIndex];
                anchorY2 = tileYs[player.trackIndex][trackCellIndex];
            }
            if (anchorX2 != lastAnchorX || anchorY2 != lastAnchorY) {
                // The last anchor is stored only on an animated call, so a plain call never hides
                // a change from the next animated one.
                if (animate) {
                    lastAnchorX = anchorX2;
                    lastAnchorY = anchorY2;
                }
                hasBonusFlag = (animate & true);
            }
        }
        if (hasBonusFlag && animate) {
            // The anchor is drawn at 70, 71 so it sits near the centre of the 134x134 panel.
            currentDisplay.drawFrame(graphics, 0, 70 - anchorX2, 71 - anchorY2, 0);
            hudDirty = true;
            setClip(3, 4, 134, 134);
            if (activeSlot2 == 255 || activeSlot2 < 0 || mode == 7 || mode == 16 || pathLength <= 0) {
            } else {
                drawPathMarkers(pathBuffer, pathLength, 70 - anchorX2, 71 - anchorY2);
            }
            if (mode == 16 || mode == 7 || activeSlot2 == -1 || activeSlot2 == 255 || player.exitIndex >= cellXs[levelIndex].length) {
            } else {
                if (counts[levelIndex] > 1) {
                    int lastCellIdx = cellXs[levelIndex].length - 1;
                    int targetCellIdx = cellYs[levelIndex].length - 1;
                    drawCell(cellXs[levelIndex][lastCellIdx], cellYs[levelIndex][targetCellIdx]);
                } else {
                    drawCell(cellXs[levelIndex][player.exitIndex], cellYs[levelIndex][player.exitIndex]);
                }
            }
            if (mode == 1) {
                for (int unionCount = 0; unionCount < unitCount; unionCount++) {
                    byte shortKey = activeSegments[unionCount];
                    byte charComp = byteTableB[shortKey][0];
                    if (unlockFlags[shortKey] == 1 && (pendingStage != eventTable[eventIndex][0] || cursorY != eventTable[eventIndex][1] || unionCount != nextStage || (!flagF || altFlag))) {
                    } else if (unlockFlags[shortKey] == 4) {
                    } else if (unlockFlags[shortKey] == 1 || unlockFlags[shortKey] == 2) {
                        drawCursor(indexTableL[charComp], indexTableM[charComp], unitTypeFrames[unlockFlags[shortKey]], -1);
                        drawCursor(indexTableL[charComp], indexTableM[charComp], unitSpriteFrames[rowCounts[shortKey]], -1);
                    }
                }
            }
            if (mode == 5 || mode == 19 || mode == 20 || mode == 6) {
                // Marker entries come in groups of five with x at offset 1 and y at offset 2; the
                // count is read as unsigned.
                for (int c = 0; c < (anchorXs[levelIndex] & 0xFFFF) / 5; c++) {
                    int mapx = 1 + c * 5;
                    short shortX = shortTableA[levelIndex][mapx];
                    int mapy = 2 + c * 5;
                    short shortY = shortTableA[levelIndex][mapy];
                    short colorCode = elementTypes[shortX][shortY + 10];
                    if (colorCode == 0 || colorCode == 2048) {
                    } else {
                        int defPickerIdx = -1;
                        if ((mode == 6 || mode == 20) && (colorCode == 12297 || colorCode == 14345)) {
                            defPickerIdx = 0;
                        }
                        if ((mode != 5 && mode != 19) || (colorCode != 12300 && colorCode != 14348)) {
                        } else {
                            defPickerIdx = 0;
                        }
                        if (defPickerIdx < 0) {
                        } else {
                            if (defPickerIdx != 0) {
                                drawCursor(shortX, shortY, 44, -1);
                            }
                            drawCursor(shortX, shortY, defPickerIdx, -1);
                        }
                    }
                }
            }
            if (showBoss && boss.active) {
                drawCarMarker(boss);
            }
            for (int charCode_table = 0; charCode_table < aiCarCount; charCode_table++) {
                if (actors[charCode_table] == null || actors[charCode_table].state == 2 && actors[charCode_table].bonusTimer > 0) {
                } else {
                    drawCarMarker(actors[charCode_table]);
                }
            }
            if (directionDeltas[colorScheme] == -1) {
            } else {
                // The clip is widened for this icon at 4, 5 and then narrowed back to the panel.
                setClipRect(graphics, 0, 0, 854, 480);
                Racer.carRenderer.drawFrame(graphics, directionDeltas[colorScheme], 4, 5, 0);
                setClipRect(graphics, 3, 4, 134, 134);
            }
            Racer.carRenderer.drawFrame(graphics, scanWall(), 66, 67, 0);
            // The black frame is drawn with the full-screen clip, so its 2-pixel bars fall on the
            // panel edge and just outside it.
            setClipRect(graphics, 0, 0, 854, 480);
            graphics.setColor(0);
            fillRectangle(3, 4, 136, 2);
            fillRectangle(3, 138, 136, 2);
            fillRectangle(3, 4, 2, 134);
            fillRectangle(137, 4, 2, 134);
        }
        if (timerTicks < 0) {
            timerTicks = defaultTimer;
        }
    }

    private static void resetMenu(int[] mData) {
        // Comparison is by reference: passing the same array again keeps all menu state; any other
        // array resets it and clears the screen.
        if (currentMenu == mData) {
        } else {
            finished2 = false;
            cancelled = true;
            currentMenu = mData;
            menuFocus = -1;
            for (int i = 0; i < 5; i++) {
                menuStates[i] = -1;
            }
            fadeAlpha3 = 0;
            lastSelected = -1;
            lastHover = -1;
            labelText = null;
            labelData = null;
            lastFocus = -1;
            rowHeight = fonts[1].getBaseHeight() + fonts[1].getLineSpacing();
            // Rows that fit in gateHeight, counting one extra line spacing: base height 20 with
            // spacing 4 gives rowHeight 24, and a gateHeight of 100 gives 104 / 24 = 4.
            menuOffset = (gateHeight + fonts[1].getLineSpacing()) / rowHeight;
            menuStates[0] = 0;
            fadeAlpha3 = 255;
            menuStates[1] = 1;
            fadeOffset = -240;
            graphics.setColor(0);
            fillClipRegion(graphics, 0, 0, 854, 480);
        }
    }

    /**
     * Mixes two colours channel by channel: weight 256 or more returns c1, 0 or less returns c2,
     * and any blended result has alpha forced to 0xFF.
     */
    private static int blendColor(int c1, int c2, int weight) {
        int resultColor;
        if (weight <= 0) resultColor = c2;
        else if (weight >= 256) {
            resultColor = c1;
        } else {
            resultColor = 0xFF000000;

            for (int mask = 0xFF0000; mask > 0; mask >>= 8) {
                // Each channel is masked after the shift because red products can pass 0x7FFFFFFF
                // and the signed >> spreads sign bits; the mask drops them. Weight 128 on red 0xFF
                // over 0x00 gives (0xFF0000 * 128) >> 8 = 0x7F8000, masked to 0x7F0000.
                resultColor |= (((c1 & mask) * weight + (c2 & mask) * (256 - weight)) >> 8) & mask;
            }
        }
        return resultColor;
    }

}
