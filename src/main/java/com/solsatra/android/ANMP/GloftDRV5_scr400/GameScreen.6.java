/*
 * Renders the game's projected 3D track pieces and its menu and HUD screens, all from shared
 * static state. drawSprites reads 11-short model records and blends them between two track
 * segments using weights out of 2048. It then either emits triangles or projects scaled sprite
 * frames around screen column 200 and horizonY. updateRows walks per-row ranges of cell records
 * and recurses once into nearby rows, while addEntity keeps vehicles sorted by screenZ, either per
 * cell or in a pending list. initCamera sets focalLength, the camera position and the
 * angle-derived background offsets that later drawing reads, and showScene paints a menu screen
 * layer by layer from per-scene tables.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public final class GameScreen extends GameCanvas implements GameListener, TrackerCallback {
    static int curScene;
    static int waitCounter;
    static boolean autoAdvance;
    static int loadingStep;
    static Sprite[] sprites;
    static Sprite[] objectSprites;
    static int[][] layoutTable;
    static int baseSize;
    static Sprite[] buttonSprites;
    static int bankIndex;
    static int animFrame2;
    static int fadeLevel;
    static boolean redrawPending;
    static boolean menuDirty;
    static int cameraTilt;
    static int cameraBaseY;
    static int cameraMode;
    static int cameraStartY;
    static int cameraStartZ;
    static int cameraStartX;
    static int cameraStart;
    static int scrollOffsetB;
    static int horizonY;
    static int fadeAlpha;
    static boolean cameraLocked;
    static boolean isAnimating;
    static int bgOffsetX;
    static int bgBaseX;
    static int focalLength;
    static int cameraOffsetY;
    static int angleA;
    static int angleB;
    static int targetAngle;
    static int currentAngle;
    static int cameraShakeX;
    static int cameraShakeY;
    static int camX;
    static int camY;
    static int camZ;
    static byte cellCount;
    static byte[] tileFlags;
    static short[] rowCounts;
    static short[] entityOffset;
    static byte[] noteBytes;
    static byte[] noteVelocities;
    static byte[] rowShapeBits;
    static int bgTileX;
    static int bgTileWidth;
    static int tempoStep;
    static int ticksPerBeat;
    static int roadHalfWidth;
    static int effectTimer;
    static int effectFrame;
    static int drawIndex;
    static int currentTrack;
    static int[][] edgeTable;
    static int[] entityTileIndex;
    static int[] segmentX;
    static int[] depthOffset2;
    static int[] entityHeights;
    static byte[] frameCounts;
    static short[][] frameData;
    static int frameTick;
    static short[] entityCounts;
    static Vehicle[][] cellSprites;
    static short pendingCount;
    static Vehicle[] pendingEntities;
    static Vehicle player;
    static int[] cursorPath;
    static int[] inputBuffer;
    static boolean scrollable;
    static short[][] cellFlags2;
    public static TrailTracker canvas;
    static int shownScene;
    static int selectedIdx;
    static final int[] hudOffsets = {44, 43, 44, 52, 42};
    static final int[] altMenuIds = {42, 191, 76, 46, 77};
    static final int[] altIds = {69, 191, 76, 46, 77};
    static final int[] soundIds = {203, 80, 81, 79, 183, 9, 83};
    /**
     * String ids picked through animFrames[scene] in showChoiceById; the -1 passed when a scene
     * has no text is never read, because showChoice only uses the id when hasAnim is set.
     */
    static final int[] layoutI = {50, 184, 40, 46, 47, 49, 0, 84, 191, 29, 116, 41, 187, 77, 77, 20, 120, 446, 9};
    static long lastTickB = -10L;
    static byte[][] dataChunks;
    static int deformLevel;
    static int[] cellIds;
    /**
     * Pairs of record indices per half-cell: entry 2*cell opens the upper range, 2*cell+1 opens
     * the lower one, and each range ends at the next entry; -1 marks an empty bound.
     */
    static int[] cellTimes;
    static int[] cellData;
    static int[] rowLinks;
    /**
     * Scratch buffer reused for one 11-value record at a time; drawSprites overwrites it for each
     * record, so the mirrored weights it writes into it never reach frameData.
     */
    static short[] frameScratch;
    static int[] rowOffsets;
    static boolean focusActive;
    static int activeButton;
    static int listOffset;
    static byte flagsB;
    public static boolean[] hasBackground;
    public static int[] backgroundIds;
    public static boolean[] hasTopBar;
    public static boolean[] hasSegments;
    public static short[] segX;
    public static short[] segY;
    public static boolean[] hasAnim;
    public static short[] animX;
    public static short[] animY;
    public static short[] animFrames;
    public static byte[] panelIconB;
    public static short[][][] frameSprites;
    public static short[][] frameOffsets;
    /**
     * Set by showScene when the list holds more lines than the scene has slots; it is forced false
     * when the scene has no frameOffsets.
     */
    static boolean hasMoreEntries;

    static void drawSprites(int id, int segment, int sideOffset, int baseY, boolean flip, int layer, boolean jumpAdjust, int palette) {
        short[] buf = frameScratch;
        // these models keep their side when the player's view is mirrored
        boolean fixedSide = (id | 0x3000) == 12294 || (id | 0x3000) == 12295 || (id | 0x3000) == 12296
                || (id | 0x3000) == 12300;
        // Bits 2-3 and 4-5 of the row's shape byte count whole cells to pull the two road edges
        // inward; with roadHalfWidth 512 and cellCount 8 a cell is 1024/8 = 128 wide, so a value
        // of 2 shifts by 256.
        int jumpX = rowShapeBits[entityOffset[player.lane2] + entityTileIndex[segment]] >> 2 & 3;
        int jumpY = rowShapeBits[entityOffset[player.lane2] + entityTileIndex[segment]] >> 4 & 3;
        int shiftX = jumpX * ((roadHalfWidth << 1) / cellCount);
        int shiftY = jumpY * ((roadHalfWidth << 1) / cellCount);
        int startY;
        int endY;
        // When jumpAdjust is requested and the player's tile has bit 0 set, both segment heights
        // are lowered by the per-row offsets, so heightSpan measures the adjusted slope.
        if (jumpAdjust && (tileFlags[player.lane2] & 1) == 1) {
            startY = entityHeights[segment] - rowOffsets[entityTileIndex[segment]];
            endY = entityHeights[segment + 1] - rowOffsets[entityTileIndex[segment] + 1];
        } else {
            startY = entityHeights[segment];
            endY = entityHeights[segment + 1];
        }
        int heightSpan = endY - startY;
        int color = 0;
        // A colour record only sets the colour for the records that follow it, so record order
        // within frameData[id] matters.
        for (int i = 0; i < frameCounts[id]; i++) {
            copyRange(frameData[id], buf, i * 11, 0, 11);
            // record type 0 sets the colour, 2 is a triangle, 4 is a scaled sprite
            if (buf[0] == 0) {
                color = buf[4] + (buf[3] << 8) + (buf[2] << 16);
            } else if (buf[0] == 2) {
                // The weights are the fraction, out of 2048, of the way from segment to segment+1;
                // when the player is flipped they are mirrored before the facing test, so the test
                // sees the same winding that is drawn.
                int weight0 = player.flipped ? 2048 - buf[3] : buf[3];
                int weight1 = player.flipped ? 2048 - buf[6] : buf[6];
                int weight2 = player.flipped ? 2048 - buf[9] : buf[9];
                // Bit 0x400 asks for the facing test and 0x1000 overrides it; with 0x400 set and
                // 0x1000 clear, the triangle is dropped when isFrontFacing returns true.
                if ((buf[1] & 0x400) == 0 || (buf[1] & 0x1000) != 0
                        || !isFrontFacing(buf[2], weight0, buf[4], buf[5], weight1, buf[7], buf[8], weight2, buf[10])) {
                    if (player.flipped) {
                        buf[3] = (short) (2048 - buf[3]);
                        buf[6] = (short) (2048 - buf[6]);
                        buf[9] = (short) (2048 - buf[9]);
                    }
                    int base;
                    // Flag 0x2000 anchors the shape at the caller's sideOffset; otherwise it sits
                    // on a road edge, with the left edge moved in by shiftX and the right one by
                    // shiftY.
                    if ((buf[1] & 0x2000) != 0) {
                        base = flip ? -sideOffset : sideOffset;
                    } else if (flip) {
                        base = -roadHalfWidth + shiftX;
                    } else {
                        base = roadHalfWidth - shiftY;
                    }
                    int x0;
                    int x1;
                    int x2;
                    if (flip) {
                        // Each x is the record's own offset (negated on the flipped side) plus
                        // segmentX blended by the weight; for example, weight 512 with segmentX
                        // 100 and 300 gives (300*512>>11)+(100*1536>>11) = 75+75 = 150.
                        x0 = base + (-buf[2] + ((segmentX[segment + 1] * buf[3] >> 11) + (segmentX[segment] * (2048 - buf[3]) >> 11)));
                        x1 = base + (-buf[5] + ((segmentX[segment + 1] * buf[6] >> 11) + (segmentX[segment] * (2048 - buf[6]) >> 11)));
                        x2 = base + (-buf[8] + ((segmentX[segment + 1] * buf[9] >> 11) + (segmentX[segment] * (2048 - buf[9]) >> 11)));
                    } else {
                        x0 = base + (buf[2] + ((segmentX[segment + 1] * buf[3] >> 11) + (segmentX[segment] * (2048 - buf[3]) >> 11)));
                        x1 = base + (buf[5] + ((segmentX[segment + 1] * buf[6] >> 11) + (segmentX[segment] * (2048 - buf[6]) >> 11)));
                        x2 = base + (buf[8] + ((segmentX[segment + 1] * buf[9] >> 11) + (segmentX[segment] * (2048 - buf[9]) >> 11)));
                    }
                    int depth0 = (depthOffset2[segment + 1] * buf[3] >> 11) + (depthOffset2[segment] * (2048 - buf[3]) >> 11);
                    int depth1 = (depthOffset2[segment + 1] * buf[6] >> 11) + (depthOffset2[segment] * (2048 - buf[6]) >> 11);
                    int depth2 = (depthOffset2[segment + 1] * buf[9] >> 11) + (depthOffset2[segment] * (2048 - buf[9]) >> 11);
                    // Vertical position blends the same way: startY plus weight*heightSpan>>11, so
                    // weight 1024 lands halfway up the span.
                    drawTriangle(x0, depth0, buf[4] + baseY + startY + (buf[3] * heightSpan >> 11), x1, depth1,
                            buf[7] + baseY + startY + (buf[6] * heightSpan >> 11), x2, depth2,
                            buf[10] + baseY + startY + (buf[9] * heightSpan >> 11), color, buf[1], true);
                }
            } else if (buf[0] == 4) {
                // The low byte of buf[8] picks the object bank and bits 8-14 pick the animation;
                // buf[9] and the palette pick the frame through getTileFrame.
                int bank = buf[8] & 0xff;
                // direction ends as +1 or -1; flip and a flipped player each reverse it, so the
                // left<right facing test keeps working under either mirror.
                int direction = 1;
                int anim = buf[8] >> 8 & 0x7f;
                int frame = getTileFrame(bank, buf[9], palette);
                if (flip) {
                    direction = -1;
                }
                if (player.flipped) {
                    direction *= -1;
                }
                if (player.flipped && !fixedSide) {
                    buf[3] = (short) (2048 - buf[3]);
                    buf[6] = (short) (2048 - buf[6]);
                }
                int base;
                if ((buf[1] & 0x2000) != 0) {
                    base = flip ? -sideOffset : sideOffset;
                } else if (flip) {
                    base = -roadHalfWidth + shiftX;
                } else {
                    base = roadHalfWidth - shiftY;
                }
                int left;
                int right;
                if (flip) {
                    left = base + (-buf[2] + (segmentX[segment + 1] * buf[3] / 2048 + segmentX[segment] * (2048 - buf[3]) / 2048));
                    right = base + (-buf[5] + (segmentX[segment + 1] * buf[6] / 2048 + segmentX[segment] * (2048 - buf[6]) / 2048));
                } else {
                    left = base + (buf[2] + (segmentX[segment + 1] * buf[3] / 2048 + segmentX[segment] * (2048 - buf[3]) / 2048));
                    right = base + (buf[5] + (segmentX[segment + 1] * buf[6] / 2048 + segmentX[segment] * (2048 - buf[6]) / 2048));
                }
                // The toFixed(depth) >= 1 check keeps the divisor of scale positive; anything at
                // or behind that depth is skipped.
                if (((buf[1] & 0x400) == 0 || left * direction < direction * right)
                        && GameCanvas.toFixed(depthOffset2[segment] + buf[3]) >= 1) {
                    int y = buf[4] + baseY + (buf[3] * endY / 2048 + (2048 - buf[3]) * startY / 2048);
                    // Perspective factor is toFixed(focalLength) divided by this segment's depth
                    // plus buf[3]; x is centred on column 200 and y rises from horizonY.
                    int scale = GameCanvas.toFixed(focalLength) / (depthOffset2[segment] + buf[3]);
                    int screenLeft = GameCanvas.fromFixed(left * scale) + 200;
                    int screenRight = GameCanvas.fromFixed(right * scale) + 200;
                    int minX;
                    int maxX;
                    // Mirroring can swap the two projected edges, so they are ordered before width
                    // and position are taken.
                    if (screenLeft > screenRight) {
                        minX = screenRight;
                        maxX = screenLeft;
                    } else {
                        minX = screenLeft;
                        maxX = screenRight;
                    }
                    int screenY = horizonY - GameCanvas.fromFixed(y * scale);
                    int height = GameCanvas.fromFixed(buf[10] * scale);
                    // Both scales are percentages of the frame size; a 60-pixel span over a
                    // 30-pixel-wide frame gives 200.
                    int scaleX = (maxX - minX) * 100 / objectSprites[bank].getFrameWidth(frame);
                    int scaleY = height * 100 / objectSprites[bank].getFrameHeight(frame);
                    // A sprite covering the whole 400x240 screen stops the method outright, so any
                    // records still left for this id are not drawn either.
                    if (minX <= 0 && screenY <= 0 && maxX >= 400 && height + screenY >= 240) {
                        GameCanvas.debugPrint("too large!!!");
                        return;
                    }
                    objectSprites[bank].setFrame(anim);
                    if ((id | 0x3000) == 12295) {
                        flip = false;
                    }
                    objectSprites[bank].draw(GameCanvas.graphics, frame, minX, screenY, flip ? 1 : 0, scaleX, scaleY, true, true);
                }
            }
        }
    }

    public static void showChoice(int scene, int stringId, int selection, boolean centered) {
        String text = null;
        // Scene 21 always shows string 9 instead of the given id; a scene without hasAnim gets
        // null text, which showScene then does not draw.
        if (curScene == 21) {
            if (hasAnim[scene]) {
                text = GameCanvas.getString(9);
            }
        } else if (hasAnim[scene]) {
            text = GameCanvas.getString(stringId);
        }
        showScene(scene, text, selection, centered);
    }

    /**
     * Stores the bank and frame in layoutTable[slot] and selects the frame, then drops the bank
     * sprite's frames array via releaseFrames.
     */
    static void setSlot(int slot, int bank, int frameIndex, int[] values, boolean flag) {
        layoutTable[slot][0] = bank;
        layoutTable[slot][1] = frameIndex;
        sprites[bank].setFrameIndex(frameIndex);
        releaseFrames(sprites[bank]);
    }

    public static void showChoiceById(int scene, int selection, boolean centered) {
        showChoice(scene, hasAnim[scene] ? layoutI[animFrames[scene]] : -1, selection, centered);
    }

    /**
     * Paints in a fixed back-to-front order: top bar, full background fill, header segment,
     * caption text, soft-key sprite, message panel, then the visible list entries.
     */
    public static void showScene(int scene, String text, int selection, boolean centered) {
        shownScene = scene;
        selectedIdx = selection;
        if (hasTopBar[scene]) {
            sprites[39].paintFrame(GameCanvas.graphics, 0, 200, 200, 0);
        }
        if (hasBackground[scene]) {
            fillColorBox(0, 0, 400, 240, backgroundIds[scene]);
        }
        if (hasSegments[scene]) {
            sprites[37].paintFrame(GameCanvas.graphics, 8, segX[scene], segY[scene], 0);
        }
        if (hasAnim[scene]) {
            short textY = animY[scene];
            buttonSprites[2].setFrame(2);
            if (centered) {
                drawStringAt(text, 2, animX[scene], textY, 20);
            } else if (text == GameCanvas.getString(63)) {
                drawText(GameCanvas.graphics, text, 2, 200, textY - 40, 360, 240, 17);
            } else {
                drawText(GameCanvas.graphics, text, 2, 200, textY, 360, 240, 17);
            }
        }
        if (shownScene == 0 || shownScene == 6 || shownScene == 9 || shownScene == 3) {
            canvas.setViewport(0, 0, 10, 10, 0, 0);
            canvas.drawSprite(GameCanvas.graphics, sprites[40], 0, 1, 20, 221, 0, -6, 0, 0, true);
            canvas.flush();
        }
        // Scene 12 gets no panel, scene 1 gets it with true, and scene 5 gets it with false and
        // then again with true.
        if (shownScene == 1) {
            drawMessage(panelIconB[scene], true);
        } else if (shownScene != 12) {
            drawMessage(panelIconB[scene], false);
        }
        if (shownScene == 5) {
            drawMessage(panelIconB[scene], true);
        }
        short[][] positions = frameSprites[scene];
        if (positions != null) {
            int entries = positions.length;
            if (frameOffsets[shownScene] == null) {
                hasMoreEntries = false;
            } else if (!scrollable) {
                hasMoreEntries = cursorPath.length > entries;
            } else {
                // items with a value take two lines
                int itemCount = 0;
                int i = 0;
                while (i < cursorPath.length) {
                    if (inputBuffer[i] >= 0) {
                        itemCount++;
                    }
                    i++;
                    itemCount++;
                }
                hasMoreEntries = itemCount > entries;
            }
            // Drawing starts at listOffset and stops at either the slot count or the end of
            // cursorPath, whichever comes first.
            int item = listOffset;
            for (int i = 0; i < entries && item < cursorPath.length; i++, item++) {
                short[] pos = positions[i];
                short px = pos[0];
                short py = pos[1];
                // Without focus every visible item is drawn; with focus the item equal to
                // selection is left out of this loop.
                if (!focusActive) {
                    if (shownScene != 12 && shownScene != 2) {
                        sprites[37].paintFrame(GameCanvas.graphics, 0, px, py, 0);
                    } else {
                        sprites[37].paintFrame(GameCanvas.graphics, 4, px, py, 0);
                    }
                    int stringId = cursorPath[item];
                    buttonSprites[2].setFrame(0);
                    // In scene 10, an item whose bit in flagsB is set, or which isUnlocked
                    // reports, shows string 190 instead of its own label.
                    if (shownScene == 10 && ((flagsB & 1 << item) != 0 || isUnlocked(item))) {
                        stringId = 190;
                    }
                    // Scenes 12 and 2 use background frame 4 and append the item's value string
                    // when it has one; other scenes show the label alone.
                    if (shownScene != 12 && shownScene != 2 || inputBuffer[item] < 0) {
                        buttonSprites[2].setFrame(0);
                        drawMessageId(stringId, 2, px, Config.textOffsetY + py, 20);
                    } else {
                        drawStringAt(GameCanvas.getString(stringId) + GameCanvas.getString(inputBuffer[item]), 2,
                                Config.textOffsetX + px, Config.textOffsetY + py, 20);
                    }
                } else if (item != selection) {
                    if (shownScene != 12 && shownScene != 2) {
                        sprites[37].paintFrame(GameCanvas.graphics, 0, px, py, 0);
                    } else {
                        sprites[37].paintFrame(GameCanvas.graphics, 4, px, py, 0);
                    }
                    int stringId = cursorPath[item];
                    buttonSprites[2].setFrame(0);
                    if (shownScene == 10 && ((flagsB & 1 << item) != 0 || isUnlocked(item))) {
                        stringId = 190;
                    } else if ((shownScene == 12 || shownScene == 2) && inputBuffer[item] >= 0) {
                        drawStringAt(GameCanvas.getString(stringId) + GameCanvas.getString(inputBuffer[item]), 2, px,
                                Config.textOffsetY + py, 20);
                        continue;
                    }
                    drawMessageId(stringId, 2, px, Config.textOffsetY + py, 20);
                }
            }
        }
    }

    /**
     * Fills sprites[slot] through createSprite using the slot number as the resource index, with
     * fixed extra arguments 0 and -1.
     */
    static void createButton(int slot, boolean flag) {
        sprites[slot] = createSprite(slot, flag, 0, -1);
    }

    static void updateRows(int row, boolean upper, boolean virtualQuery, boolean nested) {
        // A negative row counts back from the end: with rowCounts 50, row -3 becomes 67.
        if (row < 0) {
            row = rowCounts[player.lane2] + 20 + row;
        }
        // Real rows are stored 20 cells in, so only virtual queries use row directly as the cell;
        // relative is the cell's distance past the track's row count, used to pick a neighbour.
        int cell = (virtualQuery ? 0 : 20) + row;
        int relative = cell - rowCounts[player.lane2];
        int index;
        if (upper) {
            // Each cell has two entries in cellTimes, so cell 5 upper reads start from index 10
            // and end from index 11.
            index = cell << 1;
        } else {
            index = (cell << 1) + 1;
        }
        // The bound is (rowCounts + 40) * 2, because + binds tighter than <<.
        if (index >= 0 && index < rowCounts[player.lane2] + 40 << 1) {
            int start = cellTimes[index];
            int end;
            // The last cell's lower half has no next entry, so its end comes from drawIndex.
            if (cell == rowCounts[player.lane2] + 40 - 1) {
                if (upper) {
                    index++;
                    end = cellTimes[index];
                } else {
                    end = drawIndex;
                }
            } else {
                index++;
                end = cellTimes[index];
            }
            if (start != -1 && end != -1) {
                // A reversed range is put in order by an XOR swap before walking it.
                if (end < start) {
                    int swap = start ^ end;
                    end ^= swap;
                    start = swap ^ end;
                }
                for (; start < end; start++) {
                    // Each record is 11 ints copied into cellData; updateVertices runs while
                    // cellData holds that record.
                    copyRange(cellIds, cellData, start * 11, 0, 11);
                    // cells on the track edge are skipped when the neighbouring track has no slope there
                    if ((cellData[10] & 0x80000000) != 0) {
                        // Edge records check the neighbouring track from edgeTable; 255 means no
                        // neighbour, and a cellFlags2 value of 0 or 2048 there means the record is
                        // skipped.
                        int track;
                        int neighbourCell;
                        if (virtualQuery) {
                            if (relative < 10) {
                                track = edgeTable[currentTrack][3];
                                neighbourCell = rowCounts[track] + relative + 10;
                            } else {
                                track = edgeTable[currentTrack][1];
                                neighbourCell = relative - 10;
                            }
                        } else if (relative < 30) {
                            track = edgeTable[currentTrack][0];
                            neighbourCell = relative - 10 + rowCounts[track];
                        } else {
                            track = edgeTable[currentTrack][2];
                            neighbourCell = relative - 10 - 20;
                        }
                        if (track == 255 || cellFlags2[track][neighbourCell] == 0 || cellFlags2[track][neighbourCell] == 2048) {
                            continue;
                        }
                    }
                    // Records whose bits 10-12 equal 1024 are dropped when isFacingAway reports
                    // them facing away; all others are updated.
                    if ((cellData[10] & 0x1c00) != 1024 || !isFacingAway(cellData)) {
                        updateVertices();
                    }
                }
                int span;
                if (deformLevel >= 0) {
                    span = 10;
                } else {
                    span = 4;
                }
                // Only the top-level call for row rowCounts+10 (one less when the player is
                // flipped) recurses, with the other virtualQuery mode and nested set so the
                // recursion goes one level deep.
                if (virtualQuery) {
                    if (!nested && row == rowCounts[player.lane2] + 10 - (player.flipped ? 1 : 0)) {
                        // Rows before and after the centre are each walked toward it; with
                        // rowCounts 50 and span 4 that is 56..59 ascending, then 63..60
                        // descending.
                        for (int j = rowCounts[player.lane2] + 10 - span; j < rowCounts[player.lane2] + 10; j++) {
                            updateRows(j, upper, false, true);
                        }
                        for (int j = rowCounts[player.lane2] + 10 + span - 1; j >= rowCounts[player.lane2] + 10; j--) {
                            updateRows(j, upper, false, true);
                        }
                    }
                } else if (!nested && row == rowCounts[player.lane2] + 10 - (player.flipped ? 1 : 0)) {
                    for (int j = rowCounts[player.lane2] + 10 - span; j < rowCounts[player.lane2] + 10; j++) {
                        updateRows(j, upper, true, true);
                    }
                    for (int j = rowCounts[player.lane2] + 10 + span - 1; j >= rowCounts[player.lane2] + 10; j--) {
                        updateRows(j, upper, true, true);
                    }
                }
            }
        }
    }

    static final void drawText(GraphicsContext g, String txt, int font, int x, int y, int width, int height, int anchor) {
        // A width of 0 means the full 400-pixel screen width; the line count is how many line
        // heights plus gaps fit in height.
        int w = width == 0 ? 400 : width;
        short[] lines = buttonSprites[font].buildText(txt, w, height);
        int lineCount = height / (buttonSprites[font].getLineHeight() + buttonSprites[font].getLineGap());
        buttonSprites[font].drawLine(g, txt, lines, x, y, 0, lineCount, anchor);
    }

    static final void drawEntity(Vehicle vehicle) {
        // The draw position is the vehicle's sectorIndex and sectorTimer shifted by 3 and 4
        // pixels; any kind other than 1, 2 or 3 draws nothing.
        if (vehicle.kind == 3) {
            drawMarker(vehicle.sectorIndex + 3, vehicle.sectorTimer + 4, Vehicle.raceTimerLimit, vehicle.direction);
            Vehicle.carSprite.paintFrame(GameCanvas.graphics, 1, vehicle.sectorIndex + 3, vehicle.sectorTimer + 4, 0);
        } else if (vehicle.kind == 2) {
            // Kind 2 is a 2x2 box centred on that point.
            GameCanvas.setColor(1048560);
            fillBox(vehicle.sectorIndex + 3 - 1, vehicle.sectorTimer + 4 - 1, 2, 2);
        } else if (vehicle.kind == 1 && frameTick % 8 < 4 && vehicle != null && vehicle.active) {
            // blinks every four frames
            int carframe = vehicle.isTuned ? 75 : 0;
            Vehicle.carSprite.paintFrame(GameCanvas.graphics, carframe, vehicle.sectorIndex + 3, vehicle.sectorTimer + 4, 0);
        }
    }

    /**
     * Resets the camera to sit behind the vehicle in the given mode, clearing all angles and
     * shakes-free offsets except those derived below.
     */
    static void initCamera(Vehicle vehicle, int mode) {
        focalLength = 128;
        cameraOffsetY = 480;
        cameraMode = mode;
        camX = 0;
        camY = vehicle.position;
        // camZ works in units of 2048 per row: bumpY 300 gives -340, which wraps to 1708 with camY
        // stepped back one row.
        camZ = vehicle.bumpY - 640;
        cameraTilt = vehicle.collisionTimer;
        cameraBaseY = 0;
        cameraStartY = camY;
        cameraStartZ = camZ;
        cameraStartX = camX;
        angleA = 0;
        angleB = 0;
        cameraStart = 0;
        scrollOffsetB = 0;
        // The loop sums the per-row angle and scroll deltas for every row before the vehicle,
        // capped at rowCounts-1, giving the angle at the vehicle's row.
        int rows = rowCounts[vehicle.lane2] - 1 < vehicle.position ? rowCounts[vehicle.lane2] - 1 : vehicle.position;
        for (int i = 0; i < rows; i++) {
            cameraStart += noteBytes[entityOffset[vehicle.lane2] + i];
            scrollOffsetB += noteVelocities[entityOffset[vehicle.lane2] + i];
        }
        targetAngle = cameraStart;
        // Direction 1 gives cameraStart, and direction -1 gives cameraStart + 1024.
        currentAngle = vehicle.direction * -512 + 512 + cameraStart;
        int angle = currentAngle;
        // The angle is scaled by tempoStep, masked, and mapped from 2048 steps to 400 pixels; for
        // example, angle 256 with tempoStep 64 gives 512, which, if the mask leaves it unchanged,
        // becomes 100 pixels past bgBaseX, taken modulo 400.
        bgOffsetX = (bgBaseX + (((angle << 7) / tempoStep & GameCanvas.angleMask - 1) * 400 >> 11)) % 400;
        int tileWidth = bgTileWidth;
        bgTileX = (((angle << 7) / ticksPerBeat & GameCanvas.angleMask - 1) * tileWidth >> 11) % bgTileWidth;
        if (camZ < 0) {
            camZ += 2048;
            camY--;
        }
        fadeAlpha = -1;
        cameraLocked = false;
        isAnimating = false;
    }

    /**
     * Kind 0 and out-of-range cells go to the depth-sorted pending list; ready vehicles are
     * appended to it unsorted; all others join their cell's list.
     */
    static void addEntity(Vehicle vehicle, int cell, int end) {
        if (cell >= 0 && cell < entityCounts.length && vehicle.kind != 0) {
            if (vehicle.isReady) {
                pendingEntities[pendingCount] = vehicle;
                pendingCount++;
            } else {
                int count = entityCounts[cell];
                Vehicle[] ent = cellSprites[cell];
                if (count < ent.length) {
                    // insert sorted by depth
                    int i;
                    // Insertion keeps ascending screenZ and places the new vehicle after equal
                    // values, so [10,20,30] plus 20 puts it at index 2; a full cell drops the
                    // vehicle.
                    for (i = 0; i < count && ent[i].screenZ <= vehicle.screenZ; i++) {
                    }
                    for (; count > i; count--) {
                        ent[count] = ent[count - 1];
                    }
                    ent[i] = vehicle;
                    entityCounts[cell]++;
                }
            }
        } else {
            // A kind-0 vehicle has its throttleAmount set to 512 before it joins the pending list.
            if (vehicle.kind == 0) {
                vehicle.throttleAmount = 512;
            }
            int i;
            for (i = 0; i < pendingCount && pendingEntities[i].screenZ <= vehicle.screenZ; i++) {
            }
            for (int j = pendingCount; j > i; j--) {
                pendingEntities[j] = pendingEntities[j - 1];
            }
            pendingEntities[i] = vehicle;
            pendingCount++;
        }
    }

    /**
     * Nulls each frame and then the array itself, so any other holder of that same array also sees
     * null entries.
     */
    static void releaseFrames(Sprite sprite) {
        if (sprite.frames != null) {
            for (int i = 0; i < sprite.frames.length; i++) {
                sprite.frames[i] = null;
            }
            sprite.frames = null;
        }
    }

    /**
     * Adds the frame's cost to the running baseSize total.
     */
    static void addCost(Sprite sprite, int frame) {
        baseSize += sprite.getCost(frame);
    }

    static final void drawButton(Sprite sprite, int frame, int scale, int x, int y, int transform, int anim) {
        if (sprite != null) {
            // percent turns the fixed-point scale into a percentage, and the frame origin is
            // scaled by the same factor.
            int percent = GameCanvas.fromFixed(scale * 100);
            int offsetX = GameCanvas.fromFixed(sprite.getX(frame) * scale);
            int offsetY = GameCanvas.fromFixed(scale * sprite.getY(frame));
            sprite.setFrame(anim);
            // The active bank's second button slot is drawn unscaled, with its animation started
            // once, only when it is near 100% (93-107), on animFrame2, and showing frame 1-9 or
            // 16-17; anything else is drawn scaled.
            if (sprite == sprites[buttonSlots[bankIndex][1]] && percent >= 93 && percent <= 107 && animFrame2 == anim
                    && (frame >= 1 && frame <= 9 || frame >= 16 && frame <= 17)) {
                // Switching buttons resets the previous one's animation first, so at most one
                // button slot tracked here is animating.
                if (activeButton != buttonSlots[bankIndex][1]) {
                    if (activeButton >= 0 && activeButton < sprites.length) {
                        sprites[activeButton].resetAnim();
                    }
                    activeButton = buttonSlots[bankIndex][1];
                    startButtonAnim(activeButton);
                }
                sprite.paintFrame(GameCanvas.graphics, frame, x, y, 0);
            } else {
                sprite.draw(GameCanvas.graphics, frame, x + offsetX, y + offsetY, transform, percent, percent, true, true);
            }
        }
    }

    static void showLoading(String str) {
        // Clears the screen, draws header frame 8 only if sprite 37 is loaded, then draws the
        // message at (70,16) with font 2.
        GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 400, 240);
        if (sprites[37] != null) {
            sprites[37].paintFrame(GameCanvas.graphics, 8, -7, Config.headerOffsetY + 5, 0);
        }
        buttonSprites[2].setFrame(2);
        drawStringAt(str, 2, 70, 16, 20);
    }

    static final void drawStringAt(String str, int font, int x, int y, int anchor) {
        buttonSprites[font].drawString(GameCanvas.graphics, str, x, y, anchor);
    }

    /**
     * The left key uses frames 24/25 at x 20, and the right key uses frames 2/3 at x 380; both sit
     * at y 221 after a full-screen fill.
     */
    static void drawSoftKey(String str, boolean left) {
        if (left && curScene == 78) {
        }
        GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 400, 240);
        if (left) {
            canvas.setViewport(0, 0, 10, 10, 0, 0);
        } else {
            canvas.setViewport(0, 10, 10, 0, 0, 0);
        }
        canvas.drawSprite(GameCanvas.graphics, sprites[40], left ? 24 : 2, left ? 25 : 3, left ? 20 : 380, 221, 0,
                left ? -6 : -7, 0, 0, true);
        canvas.flush();
    }
}
