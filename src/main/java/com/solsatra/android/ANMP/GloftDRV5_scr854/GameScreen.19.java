package com.solsatra.android.ANMP.GloftDRV5_scr854;

public final class GameScreen extends GameLoop implements Drawable, PlaybackControl {
    static int menuState;
    static int menuIndex;
    static int menuOffset;
    static byte[] unlockFlags;
    static boolean backupFlag;
    static boolean saveFlag;
    static int encounterX;
    static int encounterY;
    private static byte[] backupBuffer;
    private static byte[] edgeDirs;
    static int[] counts;
    static int segmentTotal;
    private static short[] anchorXs;
    private static short[] pathLengths;
    private static byte[] rowCounts;
    private static byte[] activeSegments;
    private static SpriteSheetRenderer currentDisplay;
    private static boolean flag;
    private static int currentFaction;
    private static int heroLevel;
    private static int pendingStage;
    private static int cursorY;
    private static int dragState;
    static SpriteSheetRenderer[] sprites;
    private static SpriteSheetRenderer[] fonts;
    private static int[][] rowTableA;
    private static int[] segmentCols;
    private static int[] segmentRows;
    private static int[] labelIds;
    private static byte[][] segmentData;
    private static byte[][] byteTableB;
    private static boolean altFlag;
    private static int eventIndex;
    private static int pathLength;
    static int cursorColumn;
    static int[][] cellXs;
    static int[][] cellYs;
    private static short[][] shortTableA;
    static int cursorRow;
    private static int cellX;
    private static int cellY;
    static int scrollOffset;
    private static short[][] tileXs;
    private static short[][] tileYs;
    private static int anchorX2;
    private static int anchorY2;
    static Racer player;
    static int hintX;
    static int hintY;
    static Racer[] actors;
    static int timerX;
    static int timerY;
    static int counterX;
    static int counterY;
    private static int lastPanelMode;
    private static int panelX;
    static short[][] elementTypes;
    public static EffectLayer renderer;
    static int viewX;
    static int viewY;
    /**
     * Indexed by a unit's unlockFlags value, so that value must stay within 0 to 4.
     */
    private static int[] unitTypeFrames = {44, 43, 44, 52, 42};
    /**
     * Indexed by a unit's rowCounts value.
     */
    private static int[] unitSpriteFrames = {14, 14, 15, 14, 16, 26, 22, 20, 18, 21, 19, 27, 47, 48, 49, 50, 28, 29, 21, 23, 24, 25,
            30, 31, 83, 84, 85, 86, 87, 88, 89, 90};
    private static int[][] eventTable;
    private static boolean inMenu;
    private static int[][] entryTable;
    private static int frameCounter;
    static int bonusCount;
    static int slot;
    private static int unitCount;
    private static int nextStage;
    private static int baseMode;
    private static int comboCount2;
    static int activeSlot2;
    static int mode;
    static int levelIndex;
    static int aiCarCount;
    static int lapIndex;
    private static int[] pathBuffer;
    private static int lastChoice;
    private static int unitFaction;
    private static boolean awaitingAction;
    private static boolean resetFlag;
    private static int listX;
    private static int[] unitCostX;
    private static int[] unitCostY;
    private static int touchX;
    private static int touchY;
    private static boolean dragging;
    private static int slideX;
    private static int slideY;
    private static int deltaX;
    private static int deltaY;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static int dragCount;
    static byte[] heroNames;
    private static boolean inTransition;

    /**
     * Draws either the four-page text overlay when inMenu is set, or the stage map with its units,
     * markers and scrolling info row. Frame-to-frame camera, slide and scroll state is kept in
     * static fields.
     */
    private static void drawHud2() {
        if (inMenu) {
            GameScreen.fillRect(0, 0, 854, 480);
            drawBackdrop(false, false);
            GameLoop.setFillColor(-1073741824);
            GameLoop.drawClippedRect(GameLoop.graphics, 0, 0, 854, 480);
            drawMessage(137);
            drawFrame2(2, GameOptions.softKeysSwapped);
            fonts[1].setPalette(0);
            // Page text ids run from 133 to 136 for dragCount 0 to 3.
            drawScrollingText(GameLoop.graphics, GameLoop.readString(dragCount + 133), 1, 427, 240, GameLayout.leftBound + 804, 480, 3);
            // The page indicator is 1-based, so dragCount 1 shows "2/4".
            drawLabel(new StringBuffer().append("").append(dragCount + 1).append("/").append(4).toString(), 1, 427, 450, 17);
            drawSelector(45, listX, 1);
            drawSelector(809, listX, 0);
            // Left/right cycle through the four pages
            if (!GameLoop.isKeyDown(3) && !GameLoop.isKeyDown(10)) {
                if (GameLoop.isKeyDown(4) || GameLoop.isKeyDown(12)) {
                    if (dragCount == 3) {
                        dragCount = 0;
                    } else {
                        dragCount++;
                    }
                }
            } else if (dragCount == 0) {
                dragCount = 3;
            } else {
                dragCount--;
            }
        } else {
            GameLoop.setColor(0);
            GameLoop.fillRectangle(0, 0, 854, 480);
            int topH = sprites[38].getRectY(0);
            fonts[0].setPalette(0);
            GameScreen.drawTextId(entryTable[pendingStage][6], 0, 15, topH >> 1, 6);
            int sliding;
            // sliding is 1 while either slide offset is still easing back to zero.
            if (slideX == 0 && slideY == 0) {
                sliding = 0;
            } else {
                sliding = 1;
            }
            int mapW = currentDisplay.getRectX(0);
            int mapH = currentDisplay.getRectY(0);
            int camX;
            int camY;
            // A dirty renderer means the view was dragged, so the camera follows the drag delta
            // and the flag is consumed. Otherwise a mapOffsetX of 1 or a mapOffsetY of 0 recentres
            // on the anchor.
            if (renderer.dirty) {
                camX = mapOffsetX + deltaX;
                camY = mapOffsetY + deltaY;
                renderer.dirty = false;
            } else {
                if (mapOffsetX == 1) {
                    // 427 is half of 854. For example, anchorX2 600 on a 1200-wide map gives camX
                    // -173, which lies inside [854 - 1200, 0] and is kept.
                    camX = 427 - anchorX2;
                    if (camX > 0) {
                        camX = 0;
                    } else if (camX + mapW < 854) {
                        camX = 854 - mapW;
                    }
                } else {
                    camX = mapOffsetX;
                }
                if (mapOffsetY == 0) {
                    camY = 240 - anchorY2;
                    if (camY > topH) {
                        camY = topH;
                    } else if (camY + mapH < 480 - topH) {
                        camY = 480 - mapH - topH;
                    }
                } else {
                    camY = mapOffsetY;
                }
            }
            // Keep the map inside the visible area
            if (camX > 0) {
                camX = 0;
            }
            // These two clamps run in this order, so a map narrower than the screen ends up
            // right-aligned. With mapW 600, the first check gives 0 and the second gives 854 - 600
            // = 254.
            if (camX + mapW < 854) {
                camX = 854 - mapW;
            }
            if (camY > topH) {
                camY = topH;
            }
            // Same ordering on the vertical axis: a map shorter than the band between the bars is
            // pushed down so its bottom sits at 480 - topH.
            if (camY + mapH < 480 - topH) {
                camY = (480 - topH) - mapH;
            }
            int viewW;
            if (854 > mapW) {
                viewW = mapW;
            } else {
                viewW = 854;
            }
            // The view is the map size or the space between the two bars, whichever is smaller,
            // less 6 px. With topH 40 and a tall map, that is 394.
            int viewH = (480 - (topH * 2) > mapH ? mapH : 480 - (topH * 2)) - 6;
            // The clip keeps the map and its markers below the title bar. It is reset to the full
            // screen before the HUD is drawn.
            GameLoop.setClipRect(GameLoop.graphics, 0, topH, viewW, viewH);
            currentDisplay.drawFrame(GameLoop.graphics, 0, camX, camY, 0);
            if (!inTransition) {
                renderer.drawLayer(0, topH, viewW, viewH, 7, 0, 0, 0, false);
            } else {
                renderer.reset();
                GameLoop.setFillColor(-805306368);
                GameLoop.drawClippedRect(GameLoop.graphics, 0, 0, 854, 480);
            }
            // The clamped camera is stored so that the next dirty frame adds its delta to a
            // position already inside the map.
            mapOffsetX = camX;
            mapOffsetY = camY;
            // Ease the slide offsets back to zero
            if (slideX > 0) {
                slideX -= 30;
                if (slideX <= 0) {
                    slideX = 0;
                }
            } else if (slideX < 0) {
                slideX += 30;
                if (slideX >= 0) {
                    slideX = 0;
                }
            }
            if (slideY > 0) {
                slideY -= 30;
                if (slideY <= 0) {
                    slideY = 0;
                }
            } else if (slideY < 0) {
                slideY += 30;
                if (slideY >= 0) {
                    slideY = 0;
                }
            }
            if (GameScreen.mode == 1) {
                int w1 = Racer.spriteRenderer.getRectX(44);
                int h1 = Racer.spriteRenderer.getRectX(44);
                // The hit area is three quarters of the sprite size, measured each way from the
                // centre. A 40 px sprite gives hitW 30, a 60 px wide touch zone.
                int hitW = w1 - (w1 >> 2);
                int hitH = h1 - (h1 >> 2);
                // Fallback cursor position, the map centre, used below when no unit claimed the
                // cursor.
                int savedX = (mapW >> 1) + camX;
                int savedY = (mapH >> 1) + camY;
                for (int k = 0; k < unitCount; k++) {
                    byte seg = activeSegments[k];
                    byte rowIdx = byteTableB[seg][0];
                    // Units with status 4 are never drawn. Status 1 units are hidden, except the
                    // one at nextStage when this stage and cursor match the current event, flag is
                    // set and altFlag is clear.
                    if ((unlockFlags[seg] != 1 || (GameScreen.pendingStage == eventTable[eventIndex][0] && GameScreen.cursorY == eventTable[eventIndex][1] && k == nextStage && flag && !altFlag)) && unlockFlags[seg] != 4) {
                        int frameId = unitSpriteFrames[rowCounts[seg]];
                        if (unlockFlags[seg] == 1) {
                            frameId = 73;
                        }
                        int unitFrame = unitTypeFrames[unlockFlags[seg]];
                        int spriteIdx = unitCostX[unlockFlags[seg]];
                        GameScreen.setCellCoords(segmentCols[rowIdx], segmentRows[rowIdx]);
                        int px = GameScreen.cellX + camX;
                        int py = GameScreen.cellY + camY;
                        // Units are kept inside the map: half a sprite plus 3 px from the sides,
                        // and half a sprite from the top and bottom edges.
                        if (px - (w1 >> 1) - 3 < camX) {
                            px = (w1 >> 1) + camX + 3;
                        } else if ((w1 >> 1) + px + 3 > camX + mapW) {
                            px = (camX + mapW) - (w1 >> 1) - 3;
                        }
                        if (py - (h1 >> 1) < camY) {
                            py = (h1 >> 1) + camY;
                        } else if ((h1 >> 1) + py > camY + mapH) {
                            py = (camY + mapH) - (h1 >> 1);
                        }
                        int snapped = 0;
                        // Snapping is skipped while a slide is easing out, so the cursor only
                        // lands once the map has stopped moving.
                        if (sliding == 0) {
                            // After a stage switch, the cursor snaps to the first matching status
                            // 3 unit or the first status 1 unit. Clearing dragging makes the snap
                            // happen at most once per frame.
                            if (dragging) {
                                if (unlockFlags[seg] == 3) {
                                    if (flag) {
                                        unitFaction = findEntryIndex(labelIds[seg]);
                                        if (unitFaction == eventTable[eventIndex][0]) {
                                            dragging = false;
                                            savedX = px;
                                            snapped = 1;
                                            savedY = py;
                                        }
                                    }
                                } else if (unlockFlags[seg] == 1) {
                                    dragging = false;
                                    savedX = px;
                                    snapped = 1;
                                    savedY = py;
                                }
                            }
                            if ((snapped != 0) || ((touchX - px < hitW && touchX - px > -hitW && touchY - py < hitH && touchY - py > -hitH && dragState == -1))) {
                                if (snapped != 0) {
                                    touchX = px;
                                    touchY = py;
                                }
                            }
                        }
                        if (unlockFlags[seg] == 3) {
                            unitFaction = findEntryIndex(labelIds[seg]);
                            if ((flag && unitFaction == eventTable[eventIndex][0]) || !isFlagSet2(unitFaction)) {
                                unitFrame = 53;
                            } else if (isFlagSet2(unitFaction)) {
                                frameId = 54;
                            }
                        }
                        if (!inTransition) {
                            // This layer call and finish() bracket each unit's draw, so the pair
                            // must stay together inside the loop.
                            renderer.drawLayer(0, 5, 5, 5, 5);
                            int visible;
                            // A unit is drawn only if its whole sprite height fits between the top
                            // bar and the bottom of the clip band.
                            if ((py - (Racer.spriteRenderer.getRectY(spriteIdx) / 2) > topH) && (Racer.spriteRenderer.getRectY(spriteIdx) / 2) + py < topH + viewH) {
                                visible = 1;
                            } else {
                                visible = 0;
                            }
                            if (visible != 0) {
                                renderer.drawLayer(GameLoop.graphics, Racer.spriteRenderer, spriteIdx, unitFrame, px, py, 8, k, 0, 0, true);
                                Racer.spriteRenderer.drawFrame(GameLoop.graphics, frameId, px, py, 0);
                            }
                            renderer.finish();
                            // Frame 57 marks status 2 units linked to the pending stage. It is
                            // drawn only when the unit itself was visible.
                            if (hasLink(GameScreen.pendingStage, seg) && unlockFlags[seg] == 2 && (visible != 0)) {
                                Racer.spriteRenderer.drawFrame(GameLoop.graphics, 57, px, py, 0);
                            }
                        }
                    }
                }
                // No unit claimed the pending snap, so the cursor goes to the map centre instead
                // of staying where it was.
                if (dragging && sliding == 0) {
                    dragging = false;
                    touchX = savedX;
                    touchY = savedY;
                }
            } else {
                // Path markers are drawn only for a valid slot other than 255, a non-empty path,
                // and modes other than 7 and 16.
                if ((activeSlot2 != 255) && (activeSlot2 >= 0) && (GameScreen.pathLength > 0) && (GameScreen.mode != 7) && (GameScreen.mode != 16)) {
                    drawPathMarkers(pathBuffer, GameScreen.pathLength, camX, camY);
                }
                if ((GameScreen.mode == 5) || (GameScreen.mode == 19) || (GameScreen.mode == 6) || (GameScreen.mode == 20)) {
                    // Each entry takes five shorts, and anchorXs holds the total short count read
                    // as unsigned, so 15 gives three entries. Shorts 1 and 2 of an entry are the
                    // tile coordinates.
                    for (int n1 = 0; n1 < (anchorXs[GameScreen.levelIndex] & 0xffff) / 5; n1++) {
                        short tileA = shortTableA[GameScreen.levelIndex][(n1 * 5) + 1];
                        short tileB = shortTableA[GameScreen.levelIndex][(n1 * 5) + 2];
                        short tileVal = elementTypes[tileA][tileB + 10];
                        // Tile values 0 and 2048 are never marked. Only the listed values for the
                        // current mode get a marker.
                        if (tileVal != 0 && tileVal != 2048) {
                            int kindTag = -1;
                            if ((GameScreen.mode == 6) || (GameScreen.mode == 20)) {
                                if (tileVal == 12297 || tileVal == 14345) {
                                    kindTag = 0;
                                }
                            }
                            if (GameScreen.mode == 5 || GameScreen.mode == 19) {
                                if (tileVal == 12300 || tileVal == 14348) {
                                    kindTag = 0;
                                }
                            }
                            if (kindTag >= 0) {
                                GameScreen.setCellCoords(tileA, tileB);
                                if (kindTag != 0) {
                                    Racer.spriteRenderer.drawFrame(GameLoop.graphics, 44, GameScreen.cellX + camX, GameScreen.cellY + camY, 0);
                                }
                                Racer.spriteRenderer.drawFrame(GameLoop.graphics, kindTag, GameScreen.cellX + camX, GameScreen.cellY + camY, 0);
                            }
                        }
                    }
                }
                for (int n2 = 0; n2 < aiCarCount; n2++) {
                    // Actors in state 2 are hidden while their bonus timer is still running.
                    if ((actors[n2] != null) && actors[n2].active && (actors[n2].state != 2 || actors[n2].bonusTimer <= 0)) {
                        Racer.spriteRenderer.drawFrame(
                            GameLoop.graphics,
                            0,
                            (actors[n2].targetX + camX) - (67 - anchorX2),
                            (actors[n2].targetDistance + camY) - (67 - anchorY2),
                            0
                        );
                    }
                }
                if ((GameScreen.mode != 16) && (GameScreen.mode != 7) && (activeSlot2 != -1) && (activeSlot2 != 255) && (activeSlot2 >= 0)) {
                    int exitIdx = player.waypointIndex;
                    // A level with more than one count always marks its last cell as the exit, not
                    // the player's current waypoint.
                    if (GameScreen.counts[GameScreen.levelIndex] > 1) {
                        exitIdx = GameScreen.cellXs[GameScreen.levelIndex].length - 1;
                    }
                    int frameOffset = GameScreen.entityId(GameScreen.cellXs[GameScreen.levelIndex][exitIdx], GameScreen.cellYs[GameScreen.levelIndex][exitIdx]);
                    // For edge directions 3 and 0 the tile index is mirrored along the path. With
                    // pathLengths 10 and offset 2, index 7 is used.
                    if (edgeDirs[GameScreen.cellXs[GameScreen.levelIndex][exitIdx]] == 3 || edgeDirs[GameScreen.cellXs[GameScreen.levelIndex][exitIdx]] == 0) {
                        frameOffset = (pathLengths[GameScreen.cellXs[GameScreen.levelIndex][exitIdx]] - frameOffset) - 1;
                    }
                    GameScreen.cellX = tileXs[GameScreen.cellXs[GameScreen.levelIndex][exitIdx]][frameOffset];
                    GameScreen.cellY = tileYs[GameScreen.cellXs[GameScreen.levelIndex][exitIdx]][frameOffset];
                    Racer.spriteRenderer.drawFrame(GameLoop.graphics, 40, GameScreen.cellX + camX, GameScreen.cellY + camY, 0);
                }
            }
            // The player marker appears only while the stage shown is the player's own.
            if (pendingStage == currentFaction && player != null && !inTransition) {
                Racer.spriteRenderer.drawFrame(GameLoop.graphics, GameScreen.scanWall(), camX + anchorX2, camY + anchorY2, 0);
            }
            GameLoop.setClipRect(GameLoop.graphics, 0, 0, 854, 480);
            if (inTransition) {
                GameScreen.drawHighlightBox(100, 228, 654, 110, 220, 2236962, true);
            }
            GameScreen.fillRect(111, 0, 633, 480);
            int extentX;
            // The scrolling info row is drawn unless a unit is focused in mode 1 with the detail
            // box open. In that case, the focused unit's details are drawn at fixed positions
            // instead.
            if ((dragState < 0 && GameScreen.mode == 1) || !inTransition) {
                GameScreen.fillRect(101, 0, 653, 480);
                if (!inTransition) {
                    GameScreen.drawHighlightBox(100, 428, 654, 50, 220, 2236962, true);
                }
                GameScreen.fillRect(111, 0, 633, 480);
                int textY;
                if (flag && GameScreen.mode == 1) {
                    int lineY = GameLayout.coinY + 15 + 228;
                    if (pendingStage == eventTable[eventIndex][0]) {
                        byte heroId = backupBuffer[nextStage];
                        drawTextId(183, 1, 427, GameLayout.coinY + lineY, 3);
                        textY = lineY + (GameLayout.ammoX + 20);
                        GameScreen.drawPanel(labelIds[heroId], 0, 427, textY, 3, null);
                    } else {
                        drawTextId(182, 1, 427, GameLayout.timerY + lineY, 3);
                        textY = lineY + (GameLayout.coinX + 20);
                        GameScreen.drawTextId(eventTable[eventIndex][0] + 126, 0, 427, textY, 3);
                    }
                } else {
                    textY = 263;
                }
                int rowY;
                if (!inTransition) {
                    rowY = 441;
                } else {
                    rowY = textY + (GameLayout.healthX + 20);
                }
                int panelBaseX = GameScreen.panelX;
                // With flag set outside mode 1, the row describes the unit in slot. Otherwise it
                // shows the legend of marker icons.
                if (!(!flag || GameScreen.mode == 1)) {
                    int slotCopy = GameScreen.slot;
                    boolean altIcon = false;
                    int iconId;
                    if (altIcon) {
                        iconId = 45;
                    } else {
                        iconId = unitTypeFrames[unlockFlags[GameScreen.slot]];
                    }
                    int frameIdx = unitSpriteFrames[rowCounts[GameScreen.slot]];
                    unitFaction = findEntryIndex(labelIds[GameScreen.slot]);
                    if (iconId == 52) {
                        if (flag && unitFaction == eventTable[eventIndex][0]) {
                            iconId = 53;
                        } else if (isFlagSet2(unitFaction)) {
                            frameIdx = 54;
                        }
                    }
                    Racer.spriteRenderer.drawFrame(GameLoop.graphics, iconId, panelBaseX, GameLayout.tileHeight + rowY, 0);
                    Racer.spriteRenderer.drawFrame(GameLoop.graphics, frameIdx, panelBaseX, rowY + GameLayout.tileWidth, 0);
                    fonts[1].setPalette(0);
                    fonts[0].setPalette(0);
                    drawTextId(labelIds[GameScreen.slot], 0, panelBaseX + 16 + GameLayout.tileMargin, rowY - 8 + GameLayout.cursorX, 20);
                    if (unlockFlags[GameScreen.slot] != 4) {
                        if (unlockFlags[GameScreen.slot] == 1) {
                            fonts[1].setPalette(1);
                            int i14 = SpriteSheetRenderer.getTextWidth() + 16 + panelBaseX;
                            GameScreen.drawTextId(74, 1, i14 + 16, rowY - 5 + GameLayout.scoreY, 20);
                            int[] frames = rowTableA[GameScreen.slot];
                            if (GameScreen.mode != 1) {
                                frames = rowTableA[GameScreen.levelIndex];
                            }
                            panelBaseX = i14 + (SpriteSheetRenderer.getTextWidth() + 16) + 10;
                            fonts[1].setPalette(0);
                            if (frames.length == 1) {
                                GameScreen.drawTextId(frames[0], 1, panelBaseX, rowY - 5 + GameLayout.labelSpacing, 20);
                            }
                        } else if (unlockFlags[GameScreen.slot] == 2) {
                            int i14 = SpriteSheetRenderer.getTextWidth() + 30 + panelBaseX;
                            fonts[1].setPalette(1);
                            if (hasLink(GameScreen.pendingStage, GameScreen.slot)) {
                                GameScreen.drawTextId(73, 1, i14, rowY - 5, 20);
                            } else {
                                GameScreen.drawTextId(74, 1, i14, rowY - 5, 20);
                            }
                            int[] frames = rowTableA[GameScreen.slot];
                            panelBaseX = i14 + (SpriteSheetRenderer.getTextWidth() + 30) - 4;
                            fonts[1].setPalette(0);
                            if (GameScreen.mode != 1) {
                                frames = rowTableA[GameScreen.levelIndex];
                            }
                            if (frames.length == 1) {
                                GameScreen.drawTextId(frames[0], 1, panelBaseX, rowY - 5, 20);
                            }
                        } else if (unlockFlags[GameScreen.slot] == 3) {
                            unitFaction = findEntryIndex(labelIds[GameScreen.slot]);
                            if (isFlagSet2(unitFaction)) {
                                GameScreen.drawTextId(165, 1, panelBaseX, rowY - 5, 6);
                                GameScreen.drawTextId(447, 1, panelBaseX, rowY, 6);
                            }
                        }
                    }
                    // extentX is the width of the row measured from panelX. The scroll reset below
                    // uses it to tell when the text has fully left the screen.
                    extentX = panelBaseX + SpriteSheetRenderer.getTextWidth() - GameScreen.panelX;
                } else {
                    Racer.spriteRenderer.drawFrame(GameLoop.graphics, 63, panelBaseX, rowY, 0);
                    drawTextId(185, 1, panelBaseX + 10 + GameLayout.iconSize, rowY, 6);
                    if (flag) {
                        panelBaseX += SpriteSheetRenderer.getTextWidth() + 30 + GameLayout.slideOffsetX;
                        Racer.spriteRenderer.drawFrame(GameLoop.graphics, 68, panelBaseX, rowY, 0);
                        Racer.spriteRenderer.drawFrame(GameLoop.graphics, 73, panelBaseX, rowY, 0);
                        GameScreen.drawTextId(186, 1, panelBaseX + 10 + GameLayout.dropOffsetX, rowY, 6);
                    }
                    int nextX = panelBaseX + (SpriteSheetRenderer.getTextWidth() + 30 + GameLayout.slideOffsetX);
                    Racer.spriteRenderer.drawFrame(GameLoop.graphics, 54, nextX, rowY, 0);
                    GameScreen.drawTextId(165, 1, nextX + 10 + GameLayout.dropOffsetX, rowY, 6);
                    int nextX2 = nextX + (SpriteSheetRenderer.getTextWidth() + 30 + GameLayout.slideOffsetX);
                    Racer.spriteRenderer.drawFrame(GameLoop.graphics, 57, nextX2, rowY - 3, 0);
                    int iconX = nextX2 + 15 + GameLayout.dropOffsetX;
                    GameScreen.drawTextId(73, 1, iconX, rowY, 6);
                    extentX = iconX + SpriteSheetRenderer.getTextWidth() - GameScreen.panelX;
                }
            } else {
                int unitIdx;
                if (GameScreen.mode == 1) {
                    unitIdx = activeSegments[dragState];
                } else {
                    unitIdx = GameScreen.slot;
                }
                // A unit whose rowCounts entry is 1 ends the frame here, so the scroll update and
                // soft keys below are skipped for that frame.
                if (rowCounts[unitIdx] == 1) {
                    return;
                }
                boolean altIcon = false;
                int unitIcon;
                if (altIcon) {
                    unitIcon = 45;
                } else {
                    unitIcon = unitTypeFrames[unlockFlags[unitIdx]];
                }
                int iconId = unitSpriteFrames[rowCounts[unitIdx]];
                unitFaction = findEntryIndex(labelIds[unitIdx]);
                if (unitIcon == 51) {
                    if (flag && unitFaction == eventTable[eventIndex][0]) {
                        altIcon = false;
                        unitIcon = 53;
                    } else if (isFlagSet2(unitFaction)) {
                        altIcon = true;
                        iconId = 54;
                    } else {
                        altIcon = false;
                    }
                } else {
                    altIcon = false;
                }
                if ((flag && unitFaction == eventTable[eventIndex][0]) || !isFlagSet2(unitFaction)) {
                    Racer.spriteRenderer.drawFrame(GameLoop.graphics, unitIcon, 130, 258, 0);
                    Racer.spriteRenderer.drawFrame(GameLoop.graphics, iconId, 130, 258, 0);
                } else {
                    Racer.spriteRenderer.drawFrame(GameLoop.graphics, 51, 130, 258, 0);
                    Racer.spriteRenderer.drawFrame(GameLoop.graphics, 54, 130, 258, 0);
                }
                fonts[1].setPalette(0);
                fonts[0].setPalette(0);
                int[] clipRect = {160, 0, 594, 480};
                if ((flag && unitFaction == eventTable[eventIndex][0]) || !isFlagSet2(unitFaction)) {
                    GameScreen.drawPanel(altIcon ? 131 : labelIds[unitIdx], 0, 160, 259 + GameLayout.x, 6, clipRect);
                } else if (isFlagSet2(unitFaction)) {
                    GameScreen.drawPanel(131, 0, 160, 259 + GameLayout.x, 6, clipRect);
                }
                if (unlockFlags[unitIdx] != 4) {
                    if (unlockFlags[unitIdx] == 1) {
                        drawTextId(74, 1, 160, 288, 6);
                        int i14 = GameLayout.rowSpacing + 12 + 288;
                        int[] frames1 = rowTableA[unitIdx + 1];
                        if (GameScreen.mode != 1) {
                            frames1 = rowTableA[GameScreen.levelIndex];
                        }
                        if (frames1.length == 1) {
                            GameScreen.drawTextId(frames1[0], 1, GameScreen.panelX, i14, 20);
                        }
                    } else if (unlockFlags[unitIdx] == 2) {
                        int i14;
                        if (hasLink(GameScreen.pendingStage, unitIdx)) {
                            GameScreen.drawTextId(73, 1, 160, 288, 6);
                            i14 = GameLayout.rowSpacing + 12 + 288;
                        } else {
                            GameScreen.drawTextId(74, 1, 160, 288, 6);
                            i14 = GameLayout.rowSpacing + 12 + 288;
                        }
                        int[] frames1 = rowTableA[unitIdx];
                        if (GameScreen.mode != 1) {
                            frames1 = rowTableA[GameScreen.levelIndex];
                        }
                        if (frames1.length == 1) {
                            GameScreen.drawTextId(frames1[0], 1, GameScreen.panelX, i14, 20);
                        }
                    } else if (unlockFlags[unitIdx] == 3) {
                        unitFaction = findEntryIndex(labelIds[unitIdx]);
                        if ((!flag || unitFaction != eventTable[eventIndex][0]) && isFlagSet2(unitFaction)) {
                            GameScreen.drawTextId(165, 1, 160, 288, 6);
                            GameScreen.drawTextId(447, 1, GameScreen.panelX, 318, 6);
                        }
                    }
                }
                extentX = SpriteSheetRenderer.getTextWidth();
            }
            GameScreen.fillRect(0, 0, 854, 480);
            // Scroll the panel text; restart it when it has left the screen
            if (lastPanelMode != dragState) {
                // A change of focus restarts the text at x 654 and resets the pause timer.
                GameScreen.panelX = 654;
                GameScreen.resetPauseTimer();
                lastPanelMode = dragState;
            } else {
                // The text moves left by swimOffsetX + 2 each frame. With extentX 300, it restarts
                // once panelX drops below -300.
                GameScreen.panelX -= GameLayout.swimOffsetX + 2;
                if (extentX + GameScreen.panelX < 0) {
                    GameScreen.panelX = 654;
                }
            }
            if (dragState >= 0) {
                byte segment = activeSegments[dragState];
                if (unlockFlags[segment] == 3) {
                    unitFaction = findEntryIndex(labelIds[segment]);
                }
                // The confirm key is offered only while the detail box is open, and only for a
                // unit the player may pick by the same test used for its details.
                if (inTransition && ((flag && unitFaction == eventTable[eventIndex][0]) || !isFlagSet2(unitFaction))) {
                    drawFrame2(0, !GameOptions.softKeysSwapped);
                }
            }
            drawFrame2(2, GameOptions.softKeysSwapped);
            if (!inTransition) {
                renderer.drawLayer(GameLoop.graphics, sprites[40], 6, 7, 779, 405, 11, 1, 0, 0, false);
            }
        }
    }

    /**
     * Map cursor input for mode 1 only. Releasing the confirm key acts on the focused unit.
     * Otherwise a direction key moves the cursor, and the cursor is then clamped to the map.
     */
    private static void handleInput() {
        if (GameScreen.mode == 1) {
            int topH = sprites[38].getRectY(0);
            int mapW = currentDisplay.getRectX(0);
            int mapH = currentDisplay.getRectY(0);
            // Which physical key confirms depends on whether the soft keys are swapped.
            if (GameLoop.isKeyReleased(GameOptions.softKeysSwapped ? 18 : 19)) {
                if (dragState >= 0 && inTransition) {
                    // The transition flag is cleared before acting, so one release can trigger at
                    // most one action.
                    inTransition = false;
                    byte seg = activeSegments[dragState];
                    byte rowIdx = byteTableB[seg][0];
                    if (unlockFlags[seg] == 3) {
                        unitFaction = findEntryIndex(labelIds[seg]);
                        if ((!flag || unitFaction != eventTable[eventIndex][0]) && !isFlagSet2(unitFaction)) {
                            if (isFlagSet2(unitFaction)) {
                                return;
                            }
                        }
                    }
                    SoundEffects.updateSound();
                    SoundEffects.playSound(12, 1, 1);
                    renderer.reset();
                    awaitingAction = true;
                    // A status 3 unit leads to another stage. That stage is loaded, and the map
                    // slides in from an offset scaled by a per-direction factor pair in unitCostY.
                    if (unlockFlags[seg] == 3) {
                        dragState = -1;
                        GameScreen.pendingStage = findEntryIndex(labelIds[seg]);
                        dragging = true;
                        int rowShift = rowCounts[seg] - 12;
                        if (rowShift > 4) {
                            rowShift -= 12;
                            rowShift += 4;
                        }
                        slideX = mapW * unitCostY[rowShift << 1];
                        slideY = unitCostY[(rowShift << 1) + 1] * mapH;
                        GameScreen.loadTrack7(entryTable[GameScreen.pendingStage][0]);
                        GameScreen.loadLevel(GameScreen.pendingStage);
                        // The cursor starts at the event's cursor only when the new stage is the
                        // event's target, and at 0 otherwise.
                        if (GameScreen.pendingStage == eventTable[eventIndex][0]) {
                            GameScreen.cursorY = eventTable[eventIndex][1];
                        } else {
                            GameScreen.cursorY = 0;
                        }
                        GameScreen.selectUnit(GameScreen.pendingStage, GameScreen.cursorY);
                        // Starting panelX at 854 begins the info text just off the right edge.
                        // Slot and level restart at 0 for the new stage.
                        GameScreen.panelX = 854;
                        GameScreen.resetPauseTimer();
                        GameScreen.slot = 0;
                        GameScreen.levelIndex = 0;
                    } else {
                        GameScreen.comboCount2 = dragState;
                        // Picking a unit on another stage first makes that stage current and
                        // records its cursor as baseMode.
                        if (GameScreen.pendingStage != currentFaction) {
                            GameScreen.unloadLevel();
                            heroLevel = currentFaction = GameScreen.pendingStage;
                            baseMode = cursorY;
                            GameScreen.setLastByte(38);
                        } else {
                            GameScreen.slot = seg;
                            GameScreen.levelIndex = rowIdx;
                            SoundEffects.updateSound();
                            SoundEffects.playSound(12, 1, 1);
                            boolean bookEffect = unlockFlags[seg] == 1;
                            if (!bookEffect) {
                                GameScreen.slot = seg;
                                GameScreen.levelIndex = rowIdx;
                                GameScreen.lastChoice = -1;
                                GameScreen.resetFlag = false;
                                GameScreen.setLastByte(51);
                            } else if (currentFaction == GameScreen.pendingStage) {
                                GameScreen.slot = seg;
                                GameScreen.levelIndex = rowIdx;
                                GameScreen.lastChoice = -1;
                                GameScreen.resetFlag = false;
                                GameScreen.setLastByte(51);
                            } else {
                                GameScreen.unloadLevel();
                                GameScreen.slot = seg;
                                GameScreen.levelIndex = rowIdx;
                                GameScreen.setLastByte(38);
                            }
                        }
                    }
                }
            } else if (GameLoop.isKeyDown(4) || GameLoop.isKeyDown(12)) {
                // Only one direction is applied per frame because of the else-if chain, and a
                // confirm release on the same frame takes precedence. Each step is 10 px.
                touchX += 10;
            } else if (GameLoop.isKeyDown(3) || GameLoop.isKeyDown(10)) {
                touchX -= 10;
            } else if (GameLoop.isKeyDown(2) || GameLoop.isKeyDown(14)) {
                touchY += 10;
            } else if (GameLoop.isKeyDown(1) || GameLoop.isKeyDown(8)) {
                touchY -= 10;
            }
            // 844 is the screen width less 10. Vertically, the cursor stays between the top bar
            // and 10 px above the map's bottom.
            if (touchX < 0) {
                touchX = 0;
            } else if (touchX > 844) {
                touchX = 844;
            }
            if (touchY < topH) {
                touchY = topH;
            } else if (touchY > topH + mapH - 10) {
                touchY = (topH + mapH) - 10;
            }
        }
    }

    /**
     * Zeroes every byte of heroNames. The array must be non-null.
     */
    private static void clearBuffer() {
        for (int i = 0; i < heroNames.length; i++) {
            heroNames[i] = 0;
        }
    }
}
