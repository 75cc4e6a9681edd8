package com.solsatra.android.ANMP.GloftDRV5_scr854;

public final class GameScreen extends GameLoop implements Drawable, Actor2 {

    static boolean dirtyFlag, moved;

    private static boolean inMenu, dirty, sfxMuted, hasMenu;

    static int screenId, fillLevel;
    private static int baseMode, stateTimer, lastKey, menuCursor2;

    static int mode;
    private static int actionCount;

    static int w, x, y, z;

    private static boolean dragging;
    private static int phase, cursorY, panelX;

    private static short[] pathLengths, circuitLength, anchorX, anchorY;
    private static byte[] colorFlags, edgeDirs;
    static byte[] edgeIdsA, backTiles;

    private static short[] labelData;
    static Sprite[] sprites;
    private static Sprite[] fonts;
    static byte[][] frameData;
    private static short[][] tileXs, tileYs;
    static int[][] laneTable;
    private static int panX, panY, cellX, cellY, anchorX2, anchorY2, gateWidth, gateHeight;
    private static int tileCount;
    static int currentCell;

    static Battler player;
    private static int lastKeyCode;
    private static int[] currentMenu;
    private static String labelText;

    // Maps a distance along a tile's path to an index into its point table.
    private static int computeFrameOffset(int i, int dist) {
        dist += (10) - 1;

        int distInPixels;
        if (dist < 0) {
            distInPixels = 0;
        } else {
            distInPixels = GameLoop.roundFixed(dist * (GameLoop.toFixed(pathLengths[i] + (2)) / (circuitLength[i] + 20)));
            if (distInPixels > pathLengths[i]) {
                distInPixels = pathLengths[i];
            }
        }
        return distInPixels;
    }

    static void setLastByte(final int state) {
        new StringBuffer().append("ChangeState:").append(state);
        switch (state) {
            case 54:
                DataStore.release(1);
                DataStore.release(2);
                break;
            default:
                switch (screenId) {
                    case 73:
                    case 68:
                        break;
                    default:
                        if ((state != 84 && state != 71) || lastKeyCode != 82) {
                            Renderer.stopSounds();
                            if (state == 45 && (screenId == 84 || screenId == 71)) {
                                Renderer.playSound(27, 1, 1);
                            } else if (screenId == 22 || screenId == 49) {
                                Renderer.playSound(10, 1, 1);
                            }
                            break;
                        } else {
                            Renderer.stopSounds();
                            Renderer.playSound(10, 1, 1);
                            lastKeyCode = -1;
                            break;
                        }
                }
                break;
        }
        dirty = hasMenu = false;
        actionCount = 0;
        // The previous screen is kept in lastKey before switching, because the transitions below
        // and the label relayout check where we came from.
        lastKey = screenId;
        screenId = state;
        // Keys are reset only on a real change that neither enters nor leaves screen 85.
        if (state != lastKey && screenId != 85 && lastKey != 85) {
            GameLoop.resetKeys();
        }

        // State -1 only hands control to runState; cursors and timers are left untouched.
        if (state == -1) {
            GameLoop.runState = state;
            return;
        }

        menuCursor2 = 0;
        phase = 0;
        dirtyFlag = moved = true;
        switch (state) {
            case 42:
            case 50:
                if (sfxMuted && mode == 1) {
                    sfxMuted = inMenu = false;
                    saveGame();
                }
                dragging = true;
                cursorY = baseMode;
                panelX = 854;
                resetPauseTimer();
                break;
            case 72:
                // Coming back from screen 40 keeps the current pan.
                if (lastKey != 40) {
                    panX = panY = 0;
                }
                break;
            case 84:
                advanceScript(6);
                break;
        }

        if (lastKey == 40 && currentMenu != null && labelText != null && fonts[1] != null) {
            fonts[1].setPalette(0);
            labelData = fonts[1].layoutText(labelText, gateWidth, gateHeight);
        }

        stateTimer = 0;
    }

    private static void setCellCoords(int tile, int pos) {
        // An out-of-range tile leaves cellX and cellY at their previous values.
        if (tile < 0 || tile >= tileCount) {
            return;
        }

        int val = computeFrameOffset(tile, pos);
        if (edgeDirs[tile] == 3 || edgeDirs[tile] == 0) {
            // If neither exit matches, lane stays -1, which also counts as reversed below.
            int lane = -1;
            int e_id1 = Battler.getOrientationExit(backTiles[tile], tile);
            int e_id2 = Battler.getOrientationExit(edgeIdsA[tile], tile);
            if (e_id1 == edgeDirs[tile]) {
                lane = laneTable[backTiles[tile]][e_id1];
            } else if (e_id2 == edgeDirs[tile]) {
                lane = laneTable[edgeIdsA[tile]][e_id2];
            }
            // the path is walked backwards on this lane
            if (lane <= 128) {
                val = (pathLengths[tile]) - val;
            }
        }

        // The clamp in computeFrameOffset can yield exactly pathLengths, and so can reversing 0;
        // both fall back to the current cell's anchor.
        if (val >= 0 && val <= pathLengths[tile] - 1) {
            cellX = tileXs[tile][val];
            cellY = tileYs[tile][val];
        } else {
            cellX = anchorX[currentCell];
            cellY = anchorY[currentCell];
        }
    }

    static void skipBytes(final int delta) {
        fillLevel += delta;
        setDefaults(fillLevel);
    }

    // Draws a marker on the map; markers outside the map are placed on its rim, pointing towards them.
    private static void drawCell(int pos, int screenXNot) {
        setCellCoords(pos, screenXNot);
        int dstX = 70 - anchorX2 + cellX, dstY = 71 - anchorY2 + cellY;
        // The map is centred on (70, 71); only positions within 3..137 by 4..138 are drawn
        // directly.
        if (dstX >= 3 && dstY >= 4 && dstX <= 137 && dstY <= 138) {
            Battler.spriteRenderer.drawFrame(GameLoop.graphics, 40, dstX, dstY, 0);
        } else {
            int ang = (Renderer.angleTo(cellX - anchorX2, cellY - anchorY2) << 3) - 512;
            // Subtracting a full 2048 turn keeps ang at most 1024.
            if (ang > 1024) {
                ang = ang - 1024 - 1024;
            }
            dstX = -GameLoop.roundFixed(GameLoop.sinFixed(ang) * 67);
            dstY = GameLoop.roundFixed(GameLoop.sinTableLookup(ang) * 67);
            Battler.spriteRenderer.drawFrame(GameLoop.graphics, 40, dstX + 70, dstY + 71, 0);
        }
    }

    private static void drawStatusBar(final int value, int y) {
        // Zero or negative values draw nothing; player.bonusHealth must round to a nonzero value.
        if (value <= 0) {
            return;
        }
        int height = sprites[40].getRectY(33);
        int width = sprites[40].getRectX(33);
        int h = GameLoop.roundFixed(value) * height / GameLoop.roundFixed(player.bonusHealth);

        // The bar grows upwards and is at least one pixel high; with height 100 at half health, h
        // is 50 and y is 390.
        y = height + 340 - (h == 0 ? 1 : h);
        width += 44;
        height += 10;
        fillRect(722, y, width, height);

        if (screenId < 45 || screenId > 50) {
            sprites[40].drawFrame(GameLoop.graphics, 33, 722, 340, 0);
        }
    }

    public final static boolean isPassable2(int tile, int curveOffset) {
        // The tile index itself is not checked; only the offset is.
        if (curveOffset < 0 || curveOffset >= circuitLength[tile]) {
            return false;
        }
        // The low four bits select a colour entry, whose bit 0 marks it passable.
        int curveId = frameData[tile][curveOffset] & 0xf;
        return ((colorFlags[curveId] & 1) != 0);
    }

}
