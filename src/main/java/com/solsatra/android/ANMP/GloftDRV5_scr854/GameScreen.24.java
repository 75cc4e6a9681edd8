package com.solsatra.android.ANMP.GloftDRV5_scr854;

public final class GameScreen extends GameLoop implements Updatable, PlaybackControl {
    static int screenId;
    static byte[] edgeIdsA;
    static short[] circuitLength;
    static byte[] unlockFlags;
    static int laneIndex;
    static boolean dirtyFlag;
    static byte[] backTiles;
    private static byte[] edgeDirs;
    private static byte[] edgeVisited;
    private static byte[] circuitDone;
    private static short[] offsets;
    private static short[] glyphWidths;
    private static byte[] dropCounts;
    private static short[] anchorX;
    private static short[] anchorY;
    private static short[] pathLengths;
    private static boolean loopClosed;
    private static int focusIndex2;
    static SpriteSheetRenderer[] sprites;
    private static int[][] spriteRefs;
    private static SpriteSheetRenderer[] fonts;
    static int[][] laneTable;
    private static int cellX;
    private static int cellY;
    private static int imageWidth;
    private static int fadeTarget;
    private static int minimapOffsetY;
    private static int[] pixels;
    private static short[][] tileXs;
    private static short[][] tileYs;
    private static int panSpeedA;
    private static int panSign;
    private static int panPeriod;
    private static int panDivisor;
    private static int animTick;
    private static int panSpeedB;
    private static Racer[] itemList;
    public static int circuitIndex;
    private static int raceId;
    private static int activeCount;
    public static SpriteEffect spriteEffect;
    private static int messageTimer2;
    private static int[] loadedSlots;
    static final int[][] spriteTable;
    static int slot;
    private static int[] savedHints;
    private static int[] currentPos;
    private static int[][] frameTable;
    private static int initialDelay;
    private static boolean[] keyPressed;

    // Follows the minimap line pixels from (x0, y0) along each connected edge and stores the traced path.
    private static void traceCircuit(int circuit, int x0, int y0) {
        // Each circuit is traced once; this guard also ends the recursion when a path leads back
        // to a circuit already reached.
        if (circuitDone[circuit] != 1) {
            circuitDone[circuit] = 1;
            anchorX[circuit] = (short) x0;
            anchorY[circuit] = (short) y0;
            for (int dir = 0; dir < 4; dir++) {
                int edge = laneTable[circuit][dir];
                // 255 marks no edge in this direction; codes above 128 name the same edge as 254
                // minus the code, e.g. 200 is edge 54.
                if (edge != 255) {
                    if (edge > 128) {
                        edge = 254 - edge;
                    }
                    loopClosed = false;
                    // An edge joins two circuits, so it is reached from both ends; only the first
                    // visit traces it.
                    if (edgeVisited[edge] != 1) {
                        edgeVisited[edge] = 1;
                        edgeDirs[edge] = (byte) dir;
                        // A path is capped at 600 points, the same bound as the step loop.
                        short[] xs = new short[600];
                        short[] ys = new short[600];
                        int cy = y0;
                        int cx = x0;
                        int stepX = 0;
                        int stepY = 0;
                        // Maps the four lane directions onto the eight compass codes below: 0 to 0
                        // (west), 1 to 2 (up), 2 to 4 (east), 3 to 6 (down).
                        int startDir = dir << 1;
                        int dy = 0;
                        int dx = 0;
                        for (int step = 0; step < 600; step++) {
                            int nextDir = startDir - 2;
                            int count;
                            // The first step scans three directions centred on the start
                            // direction, later steps five, so the trace can turn by at most 90
                            // degrees per pixel.
                            if (step == 0) {
                                nextDir = startDir - 1;
                                count = 3;
                            } else {
                                count = 5;
                            }
                            // After passing an opaque black pixel only the straight-ahead
                            // direction is tried on the next step.
                            if (loopClosed) {
                                count = 1;
                                loopClosed = false;
                                nextDir = startDir;
                            }
                            int tries = 0;
                            int bestDir = -2;
                            while (true) {
                                if (tries >= count) {
                                    nextDir = bestDir;
                                    break;
                                }
                                // Wraps the scanned direction into 0..7, e.g. -1 becomes 7.
                                if (nextDir < 0) {
                                    nextDir += 8;
                                } else if (nextDir > 7) {
                                    nextDir -= 8;
                                }
                                switch (nextDir) {
                                    case 0:
                                        dx = -1;
                                        dy = 0;
                                        break;
                                    case 1:
                                        dx = -1;
                                        dy = -1;
                                        break;
                                    case 2:
                                        dx = 0;
                                        dy = -1;
                                        break;
                                    case 3:
                                        dx = 1;
                                        dy = -1;
                                        break;
                                    case 4:
                                        dx = 1;
                                        dy = 0;
                                        break;
                                    case 5:
                                        dx = 1;
                                        dy = 1;
                                        break;
                                    case 6:
                                        dx = 0;
                                        dy = 1;
                                        break;
                                    case 7:
                                        dx = -1;
                                        dy = 1;
                                        break;
                                    default:
                                        break;
                                }
                                // Neighbours are read without bounds checks, so traced lines must
                                // stay at least one pixel inside the image.
                                int pixel = (cy + dy) * imageWidth + (cx + dx);
                                // Green and blue are zero here, so the pixel is line; a later
                                // direction in the scan overrides an earlier match.
                                if ((pixels[pixel] & 0xffff) == 0) {
                                    if (pixels[pixel] == -16777216) {
                                        loopClosed = true;
                                        stepY = dy;
                                        stepX = dx;
                                        break;
                                    }
                                    bestDir = nextDir;
                                    stepY = dy;
                                    stepX = dx;
                                } else if ((pixels[pixel] & 0xff00ff) == 0 || (pixels[pixel] & 0xffff00) == 0) {
                                    nextDir = -1;
                                    stepY = dy;
                                    stepX = dx;
                                    break;
                                }
                                nextDir++;
                                tries++;
                            }
                            // -2 means no direction matched, so nothing is stored and the position
                            // does not move.
                            if (nextDir == -2) {
                                new StringBuffer().append("*** Error processing minimap on circuit ").append(edge)
                                        .append(" at ").append(cx + dx).append(", ").append(cy + dy)
                                        .append(", make sure your lines join up. ***");
                            } else {
                                if (nextDir == -1) {
                                    // Lane directions 1 and 2 take the far circuit from backTiles,
                                    // 0 and 3 from edgeIdsA.
                                    byte nextCircuit = dir != 0 && dir != 3 ? backTiles[edge] : edgeIdsA[edge];
                                    // pathLengths counts the points stored by this trace, so it
                                    // must start at zero for the edge.
                                    tileXs[edge] = new short[pathLengths[edge]];
                                    tileYs[edge] = new short[pathLengths[edge]];
                                    for (int j = 0; j < pathLengths[edge]; j++) {
                                        tileXs[edge][j] = xs[j];
                                        tileYs[edge][j] = ys[j];
                                    }
                                    // The next circuit is traced from the node pixel where this
                                    // edge ended.
                                    traceCircuit(nextCircuit, cx + stepX, cy + stepY);
                                    break;
                                }
                                xs[step] = (short) (cx + stepX);
                                ys[step] = (short) (cy + stepY);
                                pathLengths[edge]++;
                                cy += stepY;
                                cx += stepX;
                                startDir = nextDir;
                            }
                        }
                    }
                }
            }
        }
    }

    static final void drawSprite(int index, int x, int y, int arg1, int arg2, int arg3) {
        int sprite = spriteRefs[index][0];
        int frame = spriteRefs[index][1];
        drawSpriteAt(sprites[sprite], frame, x, y, arg1, arg2, arg3);
    }

    private static void drawFrame2(int frame, boolean z) {
        int index = 40;
        // A frame of -1 draws nothing.
        if (frame != -1) {
            GameLoop.setClipRect(GameLoop.graphics, 0, 0, 854, 480);
            if (z) {
                spriteEffect.setup(0, 0, 10, 10, 0);
            } else {
                spriteEffect.setup(0, 10, 10, 0, 0);
            }
            spriteEffect.draw(GameLoop.graphics, sprites[40], z ? 24 : 2, z ? 25 : 3, !z ? 814 : index, 445, 0, z ? -7 : -6, 0, 0, true);
            spriteEffect.finish();
        }
    }

    private static void drawSelector(int x, int y, int mode) {
        int frameY;
        int frameX;
        if (mode == 1) {
            frameY = 15;
            frameX = 14;
        } else {
            frameY = 19;
            frameX = 18;
        }
        spriteEffect.draw(GameLoop.graphics, sprites[40], frameX, frameY, x, y, 0, frameX == 14 ? -3 : -4, 0, 0, false);
    }

    private static void drawBar(int unusedA, int y, int unusedB, int h, int w, int style) {
        drawHighlightBox(0, y, 854, h, w, style, false);
    }

    private static void ensureShown(int index, boolean show) {
        // Shows only when requested and the key at index is not already pressed.
        if (show && !keyPressed[index]) {
            setRace(initialDelay, index);
        }
    }

    private static void drawItem(int index, int x, int y) {
        int sprite = spriteTable[index][1];
        // Flagged items pick a palette from frameTable by death count (count 2 gives entry 5); a
        // failing lookup keeps the current palette.
        if (isFlagSet3(index)) {
            int frame = (itemList[index].deathCount << 1) + 1;
            try {
                sprites[sprite].setPalette(frameTable[index][frame]);
            } catch (Exception e) {}
        } else if (isLevelReached(index)) {
            sprites[sprite].setPalette(sprites[sprite].getPaletteCount() - 1);
        } else if (sprite == 15) {
            // Sprite 15 is shared by several items, each taking its own palette counted back from
            // the end, offset by index minus 8.
            sprites[sprite].setPalette(sprites[sprite].getPaletteCount() - 4 + (index - 8));
        } else {
            sprites[sprite].setPalette(sprites[sprite].getPaletteCount() - 2);
        }
        sprites[sprite].drawFrame(GameLoop.graphics, 12, x, y, 0);
        // The extra marker appears only for items that have reached the level and are not flagged.
        if (isLevelReached(index) && !isFlagSet3(index)) {
            sprites[38].drawFrame(GameLoop.graphics, 4, x, y - 50, 17);
        }
    }

    private static void setSelected(int index, boolean selected) {
        if (selected) {
            // Reopens the message only for a different race or after the timer has run out, so
            // reselecting does not restart it.
            if (raceId != index || messageTimer2 <= 0) {
                setRace(Integer.MAX_VALUE, index);
            }
        } else if (raceId == index) {
            messageTimer2 = 0;
        }
    }

    private static void drawResults(int frame, int textA, int textB) {
        fillRect(0, 0, 854, 480);
        GameLoop.setColor(0);
        GameLoop.fillRectangle(0, 0, 854, 100);
        drawBar(0, 100, 854, 380, 89, 0);
        drawFrame2(1, !Flags.enabled);
        GameLoop.setClipRect(GameLoop.graphics, 0, 0, 854, 480);
        sprites[37].drawFrame(GameLoop.graphics, 4, 0, 5, 0);
        fonts[2].setPalette(0);
        drawLabel(GameLoop.readString(191), 2, 157, 28, 20);
        fonts[0].setPalette(2);
        drawTextId(unlockFlags[slot] == 1 ? 391 : 390, 0, GameLayout.jumpOffsetX + 427, 60, 6);
        if (screenId == 96) {
            // Sprite 15 items use a palette counted back from the end by index minus 8, as in
            // drawItem, but one entry further back.
            if (spriteTable[loadedSlots[activeCount]][1] == 15) {
                sprites[15].setPalette(sprites[15].getPaletteCount() - 5 + (loadedSlots[activeCount] - 8));
                sprites[15].drawFrame(GameLoop.graphics, 12, 427, 325, 0);
            } else {
                sprites[spriteTable[loadedSlots[activeCount]][1]].setPalette(sprites[spriteTable[loadedSlots[activeCount]][1]].getPaletteCount() - 3);
                sprites[spriteTable[loadedSlots[activeCount]][1]].drawFrame(GameLoop.graphics, 12, 427, 315, 0);
            }
            sprites[30].drawFrame(GameLoop.graphics, frame, 397, 290, 0);
            fonts[0].setPalette(1);
            drawScrollingText(GameLoop.graphics, GameLoop.readString(textA), 0, 427, 130, 814, 480, 33);
            fonts[0].setPalette(0);
            drawScrollingText(GameLoop.graphics, GameLoop.readString(textB), 0, 427, 370, 814, 480, 17);
        } else {
            sprites[30].drawFrame(GameLoop.graphics, frame, 427, 285, 0);
            fonts[0].setPalette(1);
            drawScrollingText(GameLoop.graphics, GameLoop.readString(textA), 0, 427, 145, 814, 480, 33);
            fonts[0].setPalette(0);
            drawScrollingText(GameLoop.graphics, GameLoop.readString(textB), 0, 427, 360, 814, 480, 17);
        }
    }

    static void clipAndDraw(int x, int y, int w, int h) {
        int areaX = GameLoop.graphics.getClipX();
        int areaRight = GameLoop.graphics.getClipWidth() + areaX;
        int areaY = GameLoop.graphics.getClipY();
        int areaBottom = GameLoop.graphics.getClipHeight() + areaY;
        // Draws only when the rectangle overlaps the clip, then trims it to the clip; e.g. clip
        // width 854 with x 800 and w 100 gives w 54.
        if (x < areaRight && x + w >= areaX && y < areaBottom && y + h >= areaY) {
            if (x < areaX) {
                int shift = areaX - x;
                x += shift;
                w -= shift;
            }
            if (x + w >= areaRight) {
                w -= x + w - areaRight;
            }
            if (y < areaY) {
                int shift = areaY - y;
                y += shift;
                h -= shift;
            }
            GameLoop.fillRectangle(x, y, w, y + h >= areaBottom ? h - (y + h - areaBottom) : h);
        }
    }

    private static int advanceClamped(int start, int limit, int delta) {
        int next = start + delta;
        // Moves toward limit without passing it; e.g. start 10, limit 15, delta 8 returns 15. A
        // zero delta returns start.
        return delta > 0 && next > limit || delta < 0 && next < limit ? limit : next;
    }

    private static void buildRow(int index, int ignoredA, int frame, int ignoredB) {
        SpriteSheetRenderer sprite = sprites[9];
        short start = 27;
        byte base;
        if (index > 0) {
            base = dropCounts[index - 1];
            start = offsets[index - 1];
        } else {
            base = 0;
        }
        // Rows are packed back to back from index 27: each row starts where the previous one ends,
        // e.g. counts of 3 put row 1 at 30.
        offsets[index] = (short) (start + base);
        dropCounts[index] = (byte) sprite.getAnimFlag(frame);
        for (int j = 0; j < sprite.getAnimFlag(frame); j++) {
            int pos = offsets[index] + j;
            int color = sprite.getFrameColor(frame, j);
            (new int[1])[0] = 0;
            setSpriteSlot(pos, 9, color);
        }
    }

    static int decodeLzLength(int index, int dir) {
        int prevDir;
        // Direction before dir, wrapping 0 to 3, decoded with the same 254 minus code rule as the
        // tracer.
        if (dir == 0) {
            prevDir = 3;
        } else {
            prevDir = dir - 1;
        }
        int edge = laneTable[index][prevDir];
        return laneTable[index][prevDir] != 255 && edge > 128 ? 254 - edge : edge;
    }

    static void setTouchArea(int divisor, int speedB, int speedA, int period) {
        // A new pan replaces the current one only when none is running or its period is at least
        // the current one.
        if (animTick <= 0 || panPeriod <= period) {
            panDivisor = divisor;
            panSpeedB = speedB;
            panSpeedA = speedA;
            panPeriod = period;
            panSign = 1;
            animTick = divisor;
        }
    }

    static int decodeLzMatch(int index, int dir) {
        // Direction after dir, wrapping 3 to 0.
        int next = (dir + 1) % 4;
        int edge = laneTable[index][next];
        return edge != 255 && edge > 128 ? 254 - edge : edge;
    }

    private static void fillRect(int x, int y, int w, int h) {
        GameLoop.setClipRect(GameLoop.graphics, x, y, w, h);
    }

    static int decodeBits(int index, int dir) {
        int edge = laneTable[index][dir];
        return edge != 255 && edge > 128 ? 254 - edge : edge;
    }

    private static void drawCursor(int x, int y, int frame, int ignored) {
        if (frame >= 0) {
            setCellCoords(x, y);
            // Cell coordinates are shown relative to a minimap centred at (70, 71); icons outside
            // the 10..130 by 11..131 window are skipped.
            int px = 70 - fadeTarget + cellX;
            int py = 71 - minimapOffsetY + cellY;
            if (px >= 10 && py >= 11 && px <= 130 && py <= 131) {
                Racer.minimapIcons.drawFrame(GameLoop.graphics, frame, px, py, 0);
            }
        }
    }

    private static boolean animateValue(int index, int x, int unused, int y) {
        // Moves the shown amount at most 300 per call toward the target, so 1000 down to 0 takes
        // four calls; returns true once equal.
        if (currentPos[index] < savedHints[index]) {
            currentPos[index] = GameLoop.minInt(savedHints[index], currentPos[index] + 300);
        } else if (currentPos[index] > savedHints[index]) {
            currentPos[index] = GameLoop.maxInt(savedHints[index], currentPos[index] - 300);
        }
        drawLabel(formatMoney(currentPos[index]), x, 670, y, 24);
        return currentPos[index] == savedHints[index];
    }

    static int segmentRemaining(int index, int offset) {
        // Points left after offset on this circuit, e.g. length 10 and offset 3 give 6.
        return circuitLength[index] - 1 - offset;
    }

    static void setFocus(int index, int focus) {
        setLastByte(index);
        focusIndex2 = focus;
    }

    private static void loadFont(int kind, int index) {
        new StringBuffer().append("s_font=").append(fonts);
        fonts[index] = new SpriteSheetRenderer();
        // The loaded sprite replaces the placeholder created just above.
        fonts[index] = loadSprite(kind, 1023, true, false);
        // Only font kind 3 gets layout enabled.
        if (kind == 3) {
            fonts[index].enableLayout(true);
        }
        fonts[index].loadTables(glyphWidths);
    }
}
