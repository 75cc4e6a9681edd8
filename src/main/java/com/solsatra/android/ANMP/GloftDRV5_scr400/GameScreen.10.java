/*
 * Renders the campaign map screen and its help pages once per frame, reading and updating static
 * state shared across the class: map offsets, scroll speeds, cursor position, tables indexed by
 * region id, route segment tables and the unit list. drawMapScreen hands off to drawHelpScreen
 * while showHelp is set. Otherwise it positions and clamps the map image, then draws either region
 * markers (mapMode 1) or the route and units (other modes), then the player, then an info panel
 * whose text scrolls sideways via tickerX, and finally softkeys and a touch button. Both methods
 * change state as they draw (offsets, decaying scroll speeds, cursor snapping, tickerX, helpPage),
 * so each call advances one frame.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public final class GameScreen extends GameCanvas implements GameListener, TrackerCallback {
    static int menuState;
    static int menuSelection;
    static int menuTimer;
    static boolean[] regionFlags;
    static boolean campaignActive;
    static int playerMapId;
    static int frameCounter;
    static Sprite[] uiSprites;
    static int[][] layoutTable;
    static Sprite[] fonts;
    static int scrollOffset;
    static byte difficulty;
    static int currentMapId;
    static int currentSubMapId;
    /**
     * Index into regionOrder for the region picked on the map, or -1 when nothing is picked; the
     * info panel and softkeys branch on it.
     */
    static int selectedRegion;
    static int viewX;
    static int viewY;
    static int dialogState;
    private static Controller controller;
    static int eventCount;
    static int[][] regionRewards;
    /**
     * Maps a display index (0 to regionCount-1) to a region id, which then indexes regionTiles,
     * regionTypes, regionIconTypes and regionNameIds.
     */
    static byte[] regionOrder;
    static int[] routeSegmentCounts;
    static int[] tileColumns;
    static int[] tileRows;
    static int[] regionNameIds;
    static byte[] regionIconTypes;
    static byte[] regionTypes;
    /**
     * Per-region tile lists; only entry 0 is read here, as an index into tileColumns and tileRows
     * for the marker position.
     */
    static byte[][] regionTiles;
    static boolean selectionLocked;
    /**
     * Read as unsigned and divided by 5 to give the number of five-short entries in the matching
     * routeData row.
     */
    static short[] routeLengths;
    static short[][] routeData;
    static int[][] routeSegments;
    static int[][] routeSegmentSteps;
    static int routePointCount;
    /**
     * Output of toScreen, in map-image pixels; the route end marker also overwrites it with a
     * segment point.
     */
    static int screenX;
    static int screenY;
    static byte[] slotRegions;
    static int slotIndex;
    static GameImage mapImage;
    static short[][] segmentPointsX;
    static short[][] segmentPointsY;
    static short[] segmentPointCounts;
    static byte[] segmentDirections;
    static int playerX;
    static int playerY;
    static Unit playerUnit;
    static Unit[] units;
    /**
     * Selected region seen on the previous frame; a mismatch with selectedRegion restarts the info
     * ticker.
     */
    static int lastSelectedRegion;
    /**
     * Left x of the scrolling info line; it moves 2 px left per frame and wraps back to 300.
     */
    static int tickerX;
    /**
     * Indexed as [x][y + 10] when route tiles are checked.
     */
    static short[][] tileLayers;
    public static TouchManager touch;
    /**
     * Indexed by a regionTypes value, so region types run from 0 to 4; the value 52 appears only
     * at index 3.
     */
    static final int[] regionMarkerFrames = {44, 43, 44, 52, 42};
    /**
     * Indexed by a regionIconTypes value to get the icon frame painted over a region marker.
     */
    static final int[] regionIconFrames = {14, 14, 15, 14, 16, 26, 22, 20, 18, 21, 19, 27, 47, 48, 49, 50, 28, 29, 21, 23, 24, 25,
            30, 31, 83, 84, 85, 86, 87, 88, 89, 90};
    static final int[] mainMenuTextIds = {42, 191, 76, 46, 77};
    static final int[] mainMenuTextIdsAlt = {69, 191, 76, 46, 77};
    /**
     * Each pair holds a map id and a sub-map id for one slot, selected by slotIndex; element 0 is
     * compared with currentMapId and with region owners.
     */
    static final int[][] slotMaps = {{1, 1}, {0, 1}, {2, 1}, {3, 1}, {0, 2}, {1, 2}, {2, 2}, {4, 1}, {4, 2}};
    static final int[] optionsTextIds = {203, 80, 81, 79, 183, 9, 83};
    static final int[] optionsTextIdsShort = {203, 80, 81, 79, 183, 9};
    static final int[] menuFlow = {1, 3, 137, 7, 14};
    static final int[] menuFlowFull = {1, 11, 6, 3, 137, 7, 14};
    static boolean showHelp = false;
    public static long lastTime = 0L;
    static boolean mapDirty = false;
    static byte[][] textData;
    static int focusedRegion;
    static int regionCount;
    static int slotRegionIndex;
    static int routeId;
    /**
     * Drawing mode: 1 shows region markers; 5, 6, 19 and 20 also mark matching route tiles; 7 and
     * 16 suppress the route.
     */
    static int mapMode;
    static int routeIndex;
    static int unitCount;
    static int[] routePoints;
    static int regionOwner;
    static final int arrowY;
    static final int[] regionButtonFrames;
    static int cursorX;
    static int cursorY;
    /**
     * Set to ask the next non-scrolling frame to move the cursor onto a target marker; the marker
     * loop or the map-centre fallback clears it.
     */
    static boolean snapToTarget;
    /**
     * Scroll momentum, decayed by 30 toward zero each drawn frame; while either axis is nonzero,
     * cursor snapping is skipped.
     */
    static int scrollSpeedX;
    static int scrollSpeedY;
    /**
     * Drag delta added to the stored map offset on the frame that touch.dragged is seen.
     */
    static int dragX;
    static int dragY;
    /**
     * Last clamped map position in screen pixels. On a non-drag frame, an X value of 1 or a Y
     * value of 0 means centre on the player instead.
     */
    static int mapOffsetX;
    static int mapOffsetY;
    /**
     * Current help page, kept in 0..3 by the wrapping in drawHelpScreen.
     */
    static int helpPage;
    /**
     * While true, map taps are disabled, the map is dimmed, and the region details panel replaces
     * the bottom info bar.
     */
    public static boolean detailsOpen;

    // Draws the campaign map with its region markers, routes, units and the info panel below it.
    static void drawMapScreen() {
        if (showHelp) {
            drawHelpScreen();
        } else {
            int savedCursorX = cursorX;
            int savedCursorY = cursorY;
            GameCanvas.setColor(0);
            GameCanvas.fillRect(0, 0, 400, 240);
            // Header height sets the strip above the map viewport; the title is centred vertically
            // inside it, and the same height is reserved below the map.
            int headerHeight = uiSprites[38].getFrameHeight(0);
            fonts[0].setPalette(0);
            drawText(mapInfo[currentMapId][6], 0, 15, (headerHeight >> 1) + ScreenOffsets.headerTextOffsetY, 6);
            int scrolling;
            // Any remaining scroll momentum counts as scrolling for this frame, which blocks
            // cursor snapping further down.
            if (scrollSpeedX == 0 && scrollSpeedY == 0) {
                scrolling = 0;
            } else {
                scrolling = 1;
            }
            int width = mapImage.getWidth();
            int height = mapImage.getHeight();
            int mapX;
            int mapY;
            // A drag moves the map by the drag delta from last frame's offset; clearing the flag
            // makes each delta apply only once.
            if (touch.dragged) {
                mapX = mapOffsetX + dragX;
                mapY = mapOffsetY + dragY;
                touch.dragged = false;
            } else {
                // Centres the player horizontally on the 400 px screen. Example: playerX 500 and
                // width 800 give mapX -300, which lies within [-400, 0] and is kept; playerX 100
                // gives 100, which is cut to 0.
                if (mapOffsetX == 1) {
                    mapX = 200 - playerX;
                    if (mapX > 0) {
                        mapX = 0;
                    } else if (mapX + width < 400) {
                        mapX = 400 - width;
                    }
                } else {
                    mapX = mapOffsetX;
                }
                // Vertical version of the centring: targets y 120 and stays between the header
                // strip and the bottom reserve.
                if (mapOffsetY == 0) {
                    mapY = 120 - playerY;
                    if (mapY > headerHeight) {
                        mapY = headerHeight;
                    } else if (mapY + height < 240 - headerHeight) {
                        mapY = 240 - height - headerHeight;
                    }
                } else {
                    mapY = mapOffsetY;
                }
            }
            // keep the map inside the visible area
            if (mapX > 0) {
                mapX = 0;
            }
            if (mapX + width < 400) {
                mapX = 400 - width;
            }
            if (mapY > headerHeight) {
                mapY = headerHeight;
            }
            if (mapY + height < 240 - headerHeight) {
                mapY = 240 - headerHeight - height;
            }
            // The viewport is the smaller of the map and the screen. Height also subtracts both
            // header strips and 6 px, so headerHeight 20 and map height 500 give 240-40 = 200,
            // then 194.
            int viewWidth;
            if (400 > width) {
                viewWidth = width;
            } else {
                viewWidth = 400;
            }
            int viewHeight = (240 - headerHeight * 2 > height ? height : 240 - headerHeight * 2) - 6;
            GameCanvas.setClip(GameCanvas.graphics, 0, headerHeight, viewWidth, viewHeight);
            GameCanvas.drawImage(GameCanvas.graphics, mapImage, mapX, ScreenOffsets.mapTopOffset + mapY, 20);
            // With details closed, the whole viewport becomes touch area 7. With details open, all
            // areas are cleared so map taps do nothing, and a translucent overlay dims the map.
            if (!detailsOpen) {
                touch.addArea(0, headerHeight, viewWidth, viewHeight, 7, 0, 0, 0, false);
            } else {
                touch.clearAreas();
                GameCanvas.setAlphaColor(-805306368);
                GameCanvas.fillAlphaRect(GameCanvas.graphics, 0, 0, 400, 240);
            }
            // Storing the clamped offsets lets the next drag start from what is on screen, and it
            // replaces the centring sentinel values with real ones.
            mapOffsetX = mapX;
            mapOffsetY = mapY;
            // slow the scrolling down towards zero
            if (scrollSpeedX > 0) {
                scrollSpeedX -= 30;
                if (scrollSpeedX <= 0) {
                    scrollSpeedX = 0;
                }
            } else if (scrollSpeedX < 0) {
                scrollSpeedX += 30;
                if (scrollSpeedX >= 0) {
                    scrollSpeedX = 0;
                }
            }
            if (scrollSpeedY > 0) {
                scrollSpeedY -= 30;
                if (scrollSpeedY <= 0) {
                    scrollSpeedY = 0;
                }
            } else if (scrollSpeedY < 0) {
                scrollSpeedY += 30;
                if (scrollSpeedY >= 0) {
                    scrollSpeedY = 0;
                }
            }
            // Marker hit box spans three quarters of the marker size on each side of its centre; a
            // 40 px wide marker gives a half width of 30.
            if (mapMode == 1) {
                int markerWidth = Unit.sprite.getFrameWidth(44);
                int markerHeight = Unit.sprite.getFrameHeight(44);
                int hitHalfWidth = markerWidth - (markerWidth >> 2);
                int hitHalfHeight = markerHeight - (markerHeight >> 2);
                // Default snap point is the centre of the map on screen, used when snapToTarget
                // survives the loop with no marker claiming it.
                int snapX = (width >> 1) + mapX;
                int snapY = (height >> 1) + mapY;
                for (int index = 0; index < regionCount; index++) {
                    byte region = regionOrder[index];
                    byte tile = regionTiles[region][0];
                    // Type 4 regions are never drawn. A type 1 region is drawn only when the
                    // current map and sub-map equal the active slot's pair, this display index is
                    // slotRegionIndex, the campaign is active and selection is not locked.
                    if ((regionTypes[region] != 1 || currentMapId == slotMaps[slotIndex][0] && currentSubMapId == slotMaps[slotIndex][1] && index == slotRegionIndex && campaignActive && !selectionLocked) && regionTypes[region] != 4) {
                        int iconFrame = regionIconFrames[regionIconTypes[region]];
                        if (regionTypes[region] == 1) {
                            iconFrame = 73;
                        }
                        int markerFrame = regionMarkerFrames[regionTypes[region]];
                        int buttonFrame = regionButtonFrames[regionTypes[region]];
                        if (regionTypes[region] != 3) {}
                        // toScreen fills screenX and screenY; adding the map offset and the top
                        // offset turns them into screen coordinates.
                        toScreen(tileColumns[tile], tileRows[tile]);
                        int markerX = screenX + mapX;
                        int markerY = screenY + mapY + ScreenOffsets.mapTopOffset;
                        // Keeps each marker fully inside the map image: 3 px from the left and
                        // right edges, and flush with the top and bottom edges.
                        if (markerX - (markerWidth >> 1) - 3 < mapX) {
                            markerX = (markerWidth >> 1) + mapX + 3;
                        } else if ((markerWidth >> 1) + markerX + 3 > mapX + width) {
                            markerX = mapX + width - (markerWidth >> 1) - 3;
                        }
                        if (markerY - (markerHeight >> 1) < mapY) {
                            markerY = (markerHeight >> 1) + mapY + ScreenOffsets.mapTopOffset;
                        } else if ((markerHeight >> 1) + markerY > mapY + height) {
                            markerY = mapY + height - (markerHeight >> 1) + ScreenOffsets.mapTopOffset;
                        }
                        int snapped = 0;
                        // Only a still frame snaps. The first type 3 region owned by the slot's
                        // map, or the first type 1 region, takes the snap and clears snapToTarget,
                        // so later regions in the loop cannot take it.
                        if (scrolling == 0) {
                            if (snapToTarget) {
                                if (regionTypes[region] == 3) {
                                    if (campaignActive) {
                                        regionOwner = getRegionOwner(regionNameIds[region]);
                                        if (regionOwner == slotMaps[slotIndex][0]) {
                                            snapToTarget = false;
                                            snapX = markerX;
                                            snapped = 1;
                                            snapY = markerY;
                                        }
                                    }
                                } else if (regionTypes[region] == 1) {
                                    snapToTarget = false;
                                    snapX = markerX;
                                    snapped = 1;
                                    snapY = markerY;
                                }
                            }
                            if ((snapped != 0
                                    || cursorX - markerX < hitHalfWidth && cursorX - markerX > -hitHalfWidth && cursorY - markerY < hitHalfHeight && cursorY - markerY > -hitHalfHeight && selectedRegion == -1)
                                    && snapped != 0) {
                                cursorX = markerX;
                                cursorY = markerY;
                            }
                        }
                        // A type 3 region owned by the active slot's map, or not locked, gets
                        // marker 53; otherwise a locked one shows icon 54.
                        if (regionTypes[region] == 3) {
                            regionOwner = getRegionOwner(regionNameIds[region]);
                            if (campaignActive && regionOwner == slotMaps[slotIndex][0] || !isLocked(regionOwner)) {
                                markerFrame = 53;
                            } else if (isLocked(regionOwner)) {
                                iconFrame = 54;
                            }
                        }
                        if (!detailsOpen) {
                            // Margins enlarge the button's touch area by 5 px only while this
                            // marker is registered, then reset for the next control.
                            touch.setMargins(0, 5, 5, 5, 5, 0);
                            int visible;
                            // The button is drawn and touchable only if its whole frame fits
                            // between the header and the viewport bottom, so markers scrolled
                            // under the header cannot be tapped.
                            if (markerY - Unit.sprite.getFrameHeight(buttonFrame) / 2 > headerHeight && Unit.sprite.getFrameHeight(buttonFrame) / 2 + markerY < headerHeight + viewHeight) {
                                visible = 1;
                            } else {
                                visible = 0;
                            }
                            if (visible != 0) {
                                // Registers touch area 8 with the display index as its value, then
                                // paints the icon over the button.
                                touch.drawButton(GameCanvas.graphics, Unit.sprite, buttonFrame, markerFrame, markerX, markerY, 8, index, 0, 0, true);
                                Unit.sprite.paintFrame(GameCanvas.graphics, iconFrame, markerX, markerY, 0);
                            }
                            touch.resetMargins();
                            // Completed type 2 regions get badge frame 57 on top of the icon.
                            if (isCompleted(currentMapId, region) && regionTypes[region] == 2 && visible != 0) {
                                Unit.sprite.paintFrame(GameCanvas.graphics, 57, markerX, markerY, 0);
                            }
                        }
                    }
                }
                // No marker took the snap on a still frame, so the cursor goes to the map centre.
                if (snapToTarget && scrolling == 0) {
                    snapToTarget = false;
                    cursorX = snapX;
                    cursorY = snapY;
                }
            } else {
                // The route is drawn only for a real route id (neither 255 nor negative) with
                // points and outside modes 7 and 16.
                if (routeId != 255 && routeId >= 0 && routePointCount > 0 && mapMode != 7 && mapMode != 16) {
                    drawRoute(routePoints, routePointCount, mapX, ScreenOffsets.mapTopOffset + mapY);
                }
                if (mapMode == 5 || mapMode == 19 || mapMode == 6 || mapMode == 20) {
                    // each route entry takes five shorts
                    for (int entry = 0; entry < (routeLengths[routeIndex] & 0xffff) / 5; entry++) {
                        short tileX = routeData[routeIndex][entry * 5 + 1];
                        short tileY = routeData[routeIndex][entry * 5 + 2];
                        short tileValue = tileLayers[tileX][tileY + 10];
                        int tileFlags = 0xf000 & tileValue;
                        // Empty tiles (0) and the value 2048 are skipped; modes 6 and 20 mark two
                        // tile values, and modes 5 and 19 mark another two.
                        if (tileValue != 0 && tileValue != 2048) {
                            int frame = -1;
                            if ((mapMode == 6 || mapMode == 20) && (tileValue == 12297 || tileValue == 14345)) {
                                frame = 0;
                            }
                            if ((mapMode == 5 || mapMode == 19) && (tileValue == 12300 || tileValue == 14348)) {
                                frame = 0;
                            }
                            if (frame >= 0) {
                                toScreen(tileX, tileY);
                                if (frame != 0) {
                                    Unit.sprite.paintFrame(GameCanvas.graphics, 44, screenX + mapX, screenY + mapY, 0);
                                }
                                Unit.sprite.paintFrame(GameCanvas.graphics, frame, screenX + mapX, screenY + mapY, 0);
                            }
                        }
                    }
                }
                // Units are drawn when present and visible, and a unit in state 2 waits until its
                // timer reaches zero; positions are shifted by playerX-33 and playerY-33.
                for (int unitIndex = 0; unitIndex < unitCount; unitIndex++) {
                    if (units[unitIndex] != null && units[unitIndex].visible && (units[unitIndex].state != 2 || units[unitIndex].timer <= 0)) {
                        Unit.sprite.paintFrame(GameCanvas.graphics, 0, units[unitIndex].x + mapX - (33 - playerX), units[unitIndex].y + mapY + ScreenOffsets.mapTopOffset - (33 - playerY), 0);
                    }
                }
                // End-of-route marker: the step is the player's path step, or the last segment
                // when the route has more than one segment.
                if (mapMode != 16 && mapMode != 7 && routeId != -1 && routeId != 255 && routeId >= 0) {
                    int step = playerUnit.pathStep;
                    if (routeSegmentCounts[routeIndex] > 1) {
                        step = routeSegments[routeIndex].length - 1;
                    }
                    // Segments with direction 0 or 3 store their points in reverse, so the index
                    // is mirrored: with 10 points, index 2 becomes 7.
                    int pointIndex = segmentIndex(routeSegments[routeIndex][step], routeSegmentSteps[routeIndex][step]);
                    if (segmentDirections[routeSegments[routeIndex][step]] == 3 || segmentDirections[routeSegments[routeIndex][step]] == 0) {
                        pointIndex = segmentPointCounts[routeSegments[routeIndex][step]] - pointIndex - 1;
                    }
                    screenX = segmentPointsX[routeSegments[routeIndex][step]][pointIndex];
                    screenY = segmentPointsY[routeSegments[routeIndex][step]][pointIndex];
                    if (step < playerUnit.pathStep) {
                        int nextStep = step + 6;
                    }
                    Unit.sprite.paintFrame(GameCanvas.graphics, 40, screenX + mapX, screenY + mapY, 0);
                }
            }
            // The player icon appears only on the map the player is on and only while the details
            // panel is closed.
            if (currentMapId == playerMapId && playerUnit != null && !detailsOpen) {
                Unit.sprite.paintFrame(GameCanvas.graphics, getPlayerFrame(), playerX + mapX, playerY + mapY + ScreenOffsets.mapTopOffset, 0);
            }
            // The full-screen clip is restored before the panels, which lie outside the map
            // viewport.
            GameCanvas.setClip(GameCanvas.graphics, 0, 0, 400, 240);
            if (detailsOpen) {
                drawPanel(50, 75, 300, 70, 220, 2236962, true);
            }
            clipScreen(61, 0, 279, 240);
            int textWidth;
            // The bottom info bar (focused region or legend) shows when details are closed, or in
            // mode 1 with nothing picked; otherwise the details panel for the chosen region is
            // drawn.
            if (selectedRegion < 0 && mapMode == 1 || !detailsOpen) {
                clipScreen(51, 0, 299, 240);
                if (!detailsOpen) {
                    drawPanel(50, 210, 300, 25, 220, 2236962, true);
                }
                clipScreen(61, 0, 279, 240);
                int lineY;
                // On the slot's own map, the slot region's name is shown; on another map, the
                // target map's name id is slotMaps[slotIndex][0] + 126, so map 2 gives text 128.
                if (campaignActive && !isMessageShown() && mapMode == 1) {
                    int panelY = ScreenOffsets.ownedTitleOffsetY + 15 + 75;
                    if (currentMapId == slotMaps[slotIndex][0]) {
                        byte region = slotRegions[slotRegionIndex];
                        drawText(183, 1, 200, ScreenOffsets.ownedTitleOffsetY + panelY, 3);
                        lineY = panelY + (ScreenOffsets.ownedTitleSpacing + 20);
                        drawTextClipped(regionNameIds[region], 0, 200, lineY, 3, null);
                    } else {
                        drawText(182, 1, 200, ScreenOffsets.targetTitleOffsetY + panelY, 3);
                        lineY = panelY + (ScreenOffsets.targetTitleSpacing + 20);
                        drawText(slotMaps[slotIndex][0] + 126, 0, 200, lineY, 3);
                    }
                } else {
                    lineY = ScreenOffsets.infoBaseOffsetY + 35 + 75;
                }
                int rowY;
                // With details closed the row sits in the bottom bar at y 223; otherwise it goes
                // one line below the campaign text.
                if (!detailsOpen) {
                    rowY = 223;
                } else {
                    rowY = lineY + (ScreenOffsets.infoLineSpacing + 20);
                }
                // The row starts at tickerX, so every element after it scrolls together.
                int rowX = tickerX;
                if (campaignActive && mapMode != 1) {
                    boolean selected = isSelectedRegion(currentMapId, focusedRegion);
                    byte tile = regionTiles[focusedRegion][0];
                    int markerFrame;
                    if (selected) {
                        markerFrame = 45;
                    } else {
                        markerFrame = regionMarkerFrames[regionTypes[focusedRegion]];
                    }
                    int iconFrame = regionIconFrames[regionIconTypes[focusedRegion]];
                    regionOwner = getRegionOwner(regionNameIds[focusedRegion]);
                    // Frame 52 comes only from regionMarkerFrames[3], so this handles unselected
                    // type 3 regions: owned by the slot gives marker 53, locked gives icon 54.
                    if (markerFrame == 52) {
                        if (campaignActive && regionOwner == slotMaps[slotIndex][0]) {
                            markerFrame = 53;
                        } else if (isLocked(regionOwner)) {
                            iconFrame = 54;
                        }
                    }
                    Unit.sprite.paintFrame(GameCanvas.graphics, markerFrame, rowX, ScreenOffsets.markerOffsetY + rowY, 0);
                    Unit.sprite.paintFrame(GameCanvas.graphics, iconFrame, rowX, rowY + ScreenOffsets.iconOffsetY, 0);
                    fonts[1].setPalette(0);
                    fonts[0].setPalette(0);
                    drawText(regionNameIds[focusedRegion], 0, rowX + 16 + ScreenOffsets.labelOffsetX, rowY - 8 + ScreenOffsets.labelOffsetY, 20);
                    if (regionTypes[focusedRegion] != 4) {
                        if (regionTypes[focusedRegion] == 1) {
                            fonts[1].setPalette(1);
                            // Sprite.getLastTextWidth returns the width of the most recent
                            // drawText, so each label is placed after the previous one and the
                            // call order matters.
                            int textX = Sprite.getLastTextWidth() + 16 + rowX;
                            drawText(74, 1, textX + 16, rowY - 5 + ScreenOffsets.bonusLabelOffsetY, 20);
                            // This branch needs mapMode other than 1, so the rewards row taken is
                            // the one at routeIndex; only a single-value list is drawn.
                            int[] rewards = regionRewards[focusedRegion];
                            if (mapMode != 1) {
                                rewards = regionRewards[routeIndex];
                            }
                            rowX = textX + (Sprite.getLastTextWidth() + 16 + 10);
                            fonts[1].setPalette(0);
                            if (rewards.length == 1) {
                                drawText(rewards[0], 1, rowX, rowY - 5 + ScreenOffsets.bonusValueOffsetY, 20);
                            }
                        } else if (regionTypes[focusedRegion] == 2) {
                            int textX = Sprite.getLastTextWidth() + 30 + rowX;
                            fonts[1].setPalette(1);
                            byte iconType = regionIconTypes[focusedRegion];
                            if (isCompleted(currentMapId, focusedRegion)) {
                                drawText(73, 1, textX, rowY - 5, 20);
                            } else {
                                drawText(74, 1, textX, rowY - 5, 20);
                            }
                            int[] rewards = regionRewards[focusedRegion];
                            rowX = textX + (Sprite.getLastTextWidth() + 26);
                            fonts[1].setPalette(0);
                            if (mapMode != 1) {
                                rewards = regionRewards[routeIndex];
                            }
                            if (rewards.length == 1) {
                                drawText(rewards[0], 1, rowX, rowY - 5, 20);
                            }
                        } else if (regionTypes[focusedRegion] == 3) {
                            regionOwner = getRegionOwner(regionNameIds[focusedRegion]);
                            if (isLocked(regionOwner)) {
                                drawText(165, 1, rowX, rowY - 5, 6);
                                drawText(447, 1, rowX, ScreenOffsets.lockedHintOffsetY + rowY, 6);
                            }
                        }
                    }
                    // Full row width measured from tickerX, used below to decide when the ticker
                    // wraps.
                    textWidth = rowX + Sprite.getLastTextWidth() - tickerX;
                } else {
                    // legend of the marker icons
                    Unit.sprite.paintFrame(GameCanvas.graphics, 63, rowX, rowY, 0);
                    drawText(185, 1, rowX + 10 + ScreenOffsets.legendLabelOffsetX, rowY, 6);
                    if (campaignActive) {
                        rowX += Sprite.getLastTextWidth() + 30 + ScreenOffsets.legendSpacing;
                        Unit.sprite.paintFrame(GameCanvas.graphics, 68, rowX, rowY, 0);
                        Unit.sprite.paintFrame(GameCanvas.graphics, 73, rowX, rowY, 0);
                        drawText(186, 1, rowX + 10 + ScreenOffsets.legendTextOffsetX, rowY, 6);
                    }
                    int lockedX = rowX + (Sprite.getLastTextWidth() + 30 + ScreenOffsets.legendSpacing);
                    Unit.sprite.paintFrame(GameCanvas.graphics, 54, lockedX, rowY, 0);
                    drawText(165, 1, lockedX + 10 + ScreenOffsets.legendTextOffsetX, rowY, 6);
                    int completedX = lockedX + (Sprite.getLastTextWidth() + 30 + ScreenOffsets.legendSpacing);
                    Unit.sprite.paintFrame(GameCanvas.graphics, 57, completedX, rowY - 3, 0);
                    int completedTextX = ScreenOffsets.legendTextOffsetX + 15 + completedX;
                    drawText(73, 1, completedTextX, rowY, 6);
                    textWidth = completedTextX + Sprite.getLastTextWidth() - tickerX;
                }
            } else {
                // In mode 1 the panel shows regionOrder[selectedRegion], otherwise focusedRegion.
                // Icon type 1 returns at once, skipping the ticker, softkeys and touch button this
                // frame.
                int regionIndex;
                if (mapMode == 1) {
                    regionIndex = regionOrder[selectedRegion];
                } else {
                    regionIndex = focusedRegion;
                }
                if (regionIconTypes[regionIndex] == 1) {
                    return;
                }
                boolean selected = isSelectedRegion(currentMapId, regionIndex);
                byte tile = regionTiles[regionIndex][0];
                int markerFrame;
                if (selected) {
                    markerFrame = 45;
                } else {
                    markerFrame = regionMarkerFrames[regionTypes[regionIndex]];
                }
                int iconFrame = regionIconFrames[regionIconTypes[regionIndex]];
                regionOwner = getRegionOwner(regionNameIds[regionIndex]);
                // lockedFlag is 1 only for an unselected type 3 region that is locked and not
                // owned by the active slot; the title then uses text 131 in place of the region
                // name.
                int lockedFlag;
                if (markerFrame == 52) {
                    if (campaignActive && regionOwner == slotMaps[slotIndex][0]) {
                        lockedFlag = 0;
                        markerFrame = 53;
                    } else if (isLocked(regionOwner)) {
                        lockedFlag = 1;
                        iconFrame = 54;
                    } else {
                        lockedFlag = 0;
                    }
                } else {
                    lockedFlag = 0;
                }
                int iconY = 75 + 15;
                // The panel icon matches the map marker: the slot's own or unlocked regions keep
                // their frames, and locked ones show frames 51 and 54.
                if (campaignActive && regionOwner == slotMaps[slotIndex][0]) {
                    Unit.sprite.paintFrame(GameCanvas.graphics, markerFrame, 102, iconY, 0);
                    Unit.sprite.paintFrame(GameCanvas.graphics, iconFrame, 102, iconY, 0);
                } else if (isLocked(regionOwner)) {
                    Unit.sprite.paintFrame(GameCanvas.graphics, 51, 102, iconY, 0);
                    Unit.sprite.paintFrame(GameCanvas.graphics, 54, 102, iconY, 0);
                } else {
                    Unit.sprite.paintFrame(GameCanvas.graphics, markerFrame, 102, iconY, 0);
                    Unit.sprite.paintFrame(GameCanvas.graphics, iconFrame, 102, iconY, 0);
                }
                fonts[1].setPalette(0);
                fonts[0].setPalette(0);
                int[] clipRect = {116, 0, 234, 240};
                if (campaignActive && regionOwner == slotMaps[slotIndex][0] || !isLocked(regionOwner)) {
                    int titleId = lockedFlag != 0 ? 131 : regionNameIds[regionIndex];
                    int nextY = iconY + 1;
                    drawTextClipped(titleId, 0, 116, ScreenOffsets.detailTitleOffsetY + 91, 6, clipRect);
                } else if (isLocked(regionOwner)) {
                    int lockedY = iconY + 1;
                    drawTextClipped(131, 0, 116, ScreenOffsets.detailTitleOffsetY + 91, 6, clipRect);
                }
                int lineY = iconY + 20;
                if (regionTypes[regionIndex] != 4) {
                    if (regionTypes[regionIndex] == 1) {
                        drawText(74, 1, 116, lineY, 6);
                        int valueY = ScreenOffsets.detailValueOffsetY + 12 + 110;
                        int[] rewards = regionRewards[regionIndex];
                        if (mapMode != 1) {
                            rewards = regionRewards[routeIndex];
                        }
                        if (rewards.length == 1) {
                            drawText(rewards[0], 1, tickerX, valueY, 20);
                        }
                    } else if (regionTypes[regionIndex] == 2) {
                        byte iconType = regionIconTypes[regionIndex];
                        int valueY;
                        if (isCompleted(currentMapId, regionIndex)) {
                            drawText(73, 1, 116, lineY, 6);
                            valueY = ScreenOffsets.detailValueOffsetY + 12 + 110;
                        } else {
                            drawText(74, 1, 116, lineY, 6);
                            valueY = ScreenOffsets.detailValueOffsetY + 12 + 110;
                        }
                        int[] rewards = regionRewards[regionIndex];
                        if (mapMode != 1) {
                            rewards = regionRewards[routeIndex];
                        }
                        if (rewards.length == 1) {
                            drawText(rewards[0], 1, tickerX, valueY, 20);
                        }
                    } else if (regionTypes[regionIndex] == 3) {
                        regionOwner = getRegionOwner(regionNameIds[regionIndex]);
                        if ((!campaignActive || regionOwner != slotMaps[slotIndex][0]) && isLocked(regionOwner)) {
                            drawText(165, 1, 116, lineY, 6);
                            int hintY = lineY + 20;
                            drawText(447, 1, tickerX, ScreenOffsets.lockedHintOffsetY + 130, 6);
                        }
                    }
                }
                // Here only the width of the last drawn string feeds the ticker wrap.
                textWidth = Sprite.getLastTextWidth();
            }
            clipScreen(0, 0, 400, 240);
            // the info line scrolls to the left and restarts when the selection changes
            if (lastSelectedRegion != selectedRegion) {
                tickerX = 300;
                onSelectionChanged();
                lastSelectedRegion = selectedRegion;
            } else {
                tickerX -= 2;
                if (textWidth + tickerX < 0) {
                    tickerX = 300;
                }
            }
            if (selectedRegion >= 0) {
                int selectable = 1;
                byte region = regionOrder[selectedRegion];
                if (regionTypes[region] == 3) {
                    regionOwner = getRegionOwner(regionNameIds[region]);
                    if (isLocked(regionOwner)) {
                        if (!campaignActive) {
                            selectable = 0;
                        } else if (regionOwner != slotMaps[slotIndex][0]) {
                            selectable = 0;
                        }
                    }
                }
                // The select softkey shows only with details open and a region owned by the active
                // slot or not locked.
                if (detailsOpen && (campaignActive && regionOwner == slotMaps[slotIndex][0] || !isLocked(regionOwner))) {
                    drawSoftkey(0, !Settings.softkeysSwapped);
                }
            }
            // Softkey 2 is always drawn. With details closed, touch button 11 at (355, 200) is
            // also registered.
            drawSoftkey(2, Settings.softkeysSwapped);
            if (!detailsOpen) {
                touch.drawButton(GameCanvas.graphics, uiSprites[40], 6, 7, 355, 200, 11, 1, 0, 0, false);
            }
        }
    }

    // Draws one of the four help pages and pages through them with the left and right keys.
    static void drawHelpScreen() {
        // Full-screen clip, then the background under a translucent dark overlay so the help text
        // stays readable.
        clipScreen(0, 0, 400, 240);
        drawBackground(false, false);
        GameCanvas.setAlphaColor(-1073741824);
        GameCanvas.fillAlphaRect(GameCanvas.graphics, 0, 0, 400, 240);
        drawScreenTitle(137);
        drawSoftkey(2, Settings.softkeysSwapped);
        fonts[1].setPalette(0);
        // Page n uses text id 133 + n, so pages 0 to 3 read ids 133 to 136.
        drawWrappedText(GameCanvas.graphics, GameCanvas.getText(helpPage + 133), 1, 200, 120, ScreenOffsets.helpTextWidthExtra + 350, 240, 3);
        // The page counter is 1-based, for example "2/4" on page 1.
        drawString(new StringBuffer().append("").append(helpPage + 1).append("/").append(4).toString(), 1, 200, ScreenOffsets.pageCounterOffsetY + 210, 17);
        drawArrow(45, arrowY, 1);
        drawArrow(352, arrowY, 0);
        // Keys 3 or 10 step back and are checked first, so they win when both directions are held.
        // Going back from page 0 wraps to 3, and keys 4 or 12 advance from 3 to 0.
        if (!GameCanvas.isKeyPressed(3) && !GameCanvas.isKeyPressed(10)) {
            if (GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(12)) {
                if (helpPage == 4 - 1) {
                    helpPage = 0;
                } else {
                    helpPage++;
                }
            }
        } else if (helpPage == 0) {
            helpPage = 4 - 1;
        } else {
            helpPage--;
        }
    }
}
