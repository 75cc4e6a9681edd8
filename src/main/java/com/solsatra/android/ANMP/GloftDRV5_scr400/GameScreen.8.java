/*
 * Draws perspective-projected, fogged and near-plane-clipped faces and sprite quads into a 400x240
 * view, projects vehicles onto the screen, and runs selection input and two staged screen
 * transitions. projectQuad reads face flags from cellData[10] and colour or texture data from
 * cellData[9], clips at depth 256, and keeps the last vertices it drew in lastProjection so the
 * next face can reuse screen coordinates for vertices it shares. projectActor and projectQuad use
 * the same mapping: screen x is focalLength*x/depth + 200 and screen y is cameraLag minus
 * focalLength*height/depth. All state is static, including scratch fields that projectQuad
 * overwrites on every call, recursive ones included. updateIntro and updateMenu move through
 * currentState one step per call and end with changeState.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public final class GameScreen extends GameCanvas implements GameListener, TrackerCallback {
    static StringBuffer debugText;
    static int screenId;
    static int stepIndex;
    static int levelIndex;
    static int cameraIndex;
    static String currentLabel;
    /**
     * Current choice per selector, indexed by updateSelection's index; slot 1 is also overwritten
     * with listOffset whenever the list scrolls.
     */
    static int[] focusValues;
    static int selectedValue;
    static int pendingEvent;
    static boolean inputEnabled;
    static boolean soundOn;
    static boolean autoPlay;
    static boolean[] dirtyFlags;
    static int selectedUnit;
    static Sprite[] buttons;
    static short[] pageIndexes;
    static byte[] byteBuffer;
    static int animSpeed;
    static int bannerFrame;
    static boolean bonusEnabled;
    static boolean hasBadge;
    static boolean hasPointer;
    static int[] menuOrder;
    static int currentSide;
    /**
     * Screen row that a point at height zero projects to; projected heights are subtracted from
     * it.
     */
    static int cameraLag;
    static int delayTicks;
    static int focalLength;
    static int cameraOffsetY;
    static int angleB;
    static short[] rowCounts;
    static int dragStartX2;
    static int counterC;
    static int fogNear;
    static int fogFar;
    /**
     * counterF, edgeBx, edgeCx, edgeDx, edgeBias, vecAx and vecAy hold edge deltas while
     * projectQuad clips; the recursive call overwrites them, and they are read only before it.
     */
    static int counterF;
    static int edgeBx;
    static int edgeCx;
    static int edgeDx;
    static int edgeBias;
    /**
     * Screen x of the last face's first vertex; with screenY1 to screenY3 and screenX2/screenX3 it
     * is kept between calls so unchanged vertices are not projected again.
     */
    static int counterG;
    static int screenX2;
    static int screenX3;
    static int screenY1;
    static int screenY2;
    static int screenY3;
    static int sinCache;
    static int cosCache;
    static int originX;
    static int originY2;
    static int baseDepth;
    static int camX2;
    static int camY2;
    static int camZ2;
    static int fillColor2;
    /**
     * Fog blend amount from projectQuad: 0 at or nearer than fogNear, 256 at fogFar.
     */
    static int fogShift;
    static int vecAx;
    static int vecAy;
    static int[] entityType;
    static byte[] animationModeB;
    static byte[][] animTable;
    static byte[] frameTable;
    static int modeIndex;
    static boolean blinkOn;
    static int[] entityTileIndex;
    static int[] bounds;
    static int[] depthOffset2;
    static int[] entityHeights;
    static int[] xScale;
    static int[] depthScale;
    static int[] yScale;
    static int hudHeight;
    static Vehicle player;
    static int[] cursorPath;
    static int menuChoice;
    /**
     * Indexed by the value in focus slot 0; a 1 there makes a confirm play sound 10 instead of the
     * usual confirm sound.
     */
    static int[] blockedFlags;
    private static int[][] worldRows;
    static int frameSkip;
    static int curScene;
    static final int[] keyCodes = {44, 43, 44, 52, 42};
    /**
     * Each row is {unit, bonus}: updateMenu compares selectedUnit with column 0 and copies column
     * 1 into bonus, with modeIndex choosing the row.
     */
    static final int[][] cellLayout = {{1, 1}, {0, 1}, {2, 1}, {3, 1}, {0, 2}, {1, 2}, {2, 2}, {4, 1}, {4, 2}};
    static int[] cache = null;
    static final int[] soundIds = {203, 80, 81, 79, 183, 9, 83};
    static final int[] colorCodesShort = {203, 80, 81, 79, 183, 9};
    static final int[][] actionTable = {{14, -1, 0, 2, 10, 11, 4, 7}, {35}, {34}, {0}, {20, 2, 0}, {22, 2, -1}, {23, 2, -1},
            {15, -1, 0, -1, 3}, {19, 2, -1}, {4}, {18, 2, 0}, {16, 2, 0}, {33}, {97}, {21, 2, -1}};
    /**
     * Step counter for the multi-call sequences in updateIntro and updateMenu; each sets it back
     * to 0 when finished.
     */
    static int currentState = 0;
    static int creditsTimer;
    static int cameraMode2;
    /**
     * Face record for projectQuad: element 10 holds flag bits (4 line, 0x400 sprite left-to-right
     * test, 0x800 no clipping, 0x1000 sprite quad, 0x4000 mirror, 0x80/0x200 second fog colour,
     * 0x8000/0x10000/0x20000 direction and blinkOn gating); element 9 holds the fill colour or
     * packed texture data.
     */
    static int[] cellData;
    /**
     * Scratch triangle of ten ints in projectQuad's input layout, filled when one vertex lies
     * behind the near plane and passed to the recursive call.
     */
    static int[] clipBuffer;
    /**
     * Vertices of the last face projectQuad drew, compared slot by slot to skip projecting
     * coordinates that did not change.
     */
    static int[] lastProjection;
    /**
     * Scratch for isFacingAway: two edge vectors in slots 0-5 and the x and y of their cross
     * product in 6 and 7.
     */
    static long[] normalBuffer;
    static int activeIndex;
    static int currentEntry;
    static int bonus;
    static int currentPhase;
    static int layoutMode;
    static int activeUnitIndex;
    static int savedMode;
    static int checkpointPos;
    static int checkpointTrack;
    static boolean focusActive;
    static boolean cutsceneActive;
    /**
     * Scroll position kept within 0 .. cursorPath.length minus the current scene's frame count,
     * wrapping at both ends.
     */
    static int listOffset;
    static boolean musicToggle;
    static boolean pendingSave;
    static int lastMenuCode;
    public static short[][][] frameSprites;

    /**
     * Projects and draws one triangle given as {x0,y0,z0, x1,y1,z1, x2,y2,z2, extra}, where y is
     * depth and z height. clip enables near and far handling unless cellData[10] has 0x800;
     * recursive calls pass false so a split piece is not clipped again.
     */
    static void projectQuad(int[] verts, boolean clip) {
        int x0 = verts[0];
        int x1 = verts[3];
        int x2 = verts[6];
        int y0 = verts[1];
        int y1 = verts[4];
        int y2 = verts[7];
        int z0 = verts[2];
        int z1 = verts[5];
        int z2 = verts[8];
        // Clip the triangle against the near plane (depth 256)
        if ((cellData[10] & 0x800) != 0 ? false : clip) {
            // Faces wholly beyond depth 14336, or wholly at or in front of 256, are dropped.
            if (y0 > 14336 && y1 > 14336 && y2 > 14336 || y0 <= 256 && y1 <= 256 && y2 <= 256) {
                return;
            }
            // Sprite faces are not split; their depths are raised to 256 instead, and vertex 1
            // follows vertex 2's clamp.
            if ((cellData[10] & 0x1000) != 0) {
                if (y0 < 256) {
                    y0 = 256;
                }
                if (y2 < 256) {
                    y1 = 256;
                    y2 = 256;
                }
            } else if (y0 < 256 && y1 < 256) {
                vecAx = x0 - x2;
                vecAy = x1 - x2;
                counterF = y0 - y2;
                edgeBx = y1 - y2;
                edgeCx = z0 - z2;
                edgeDx = z1 - z2;
                edgeBias = 256 - y2;
                int ka = GameCanvas.fixedDiv(edgeBias, counterF);
                int kb = GameCanvas.fixedDiv(edgeBias, edgeBx);
                x0 = GameCanvas.fixedMul(vecAx, ka) + x2;
                x1 = GameCanvas.fixedMul(vecAy, kb) + x2;
                z0 = GameCanvas.fixedMul(edgeCx, ka) + z2;
                z1 = GameCanvas.fixedMul(edgeDx, kb) + z2;
                y0 = 256;
                y1 = 256;
            } else if (y1 < 256 && y2 < 256) {
                vecAx = x1 - x0;
                vecAy = x2 - x0;
                counterF = y1 - y0;
                edgeBx = y2 - y0;
                edgeCx = z1 - z0;
                edgeDx = z2 - z0;
                edgeBias = 256 - y0;
                int ka = GameCanvas.fixedDiv(edgeBias, counterF);
                int kb = GameCanvas.fixedDiv(edgeBias, edgeBx);
                x1 = GameCanvas.fixedMul(vecAx, ka) + x0;
                x2 = GameCanvas.fixedMul(vecAy, kb) + x0;
                z1 = GameCanvas.fixedMul(edgeCx, ka) + z0;
                z2 = GameCanvas.fixedMul(edgeDx, kb) + z0;
                y2 = 256;
                y1 = 256;
            } else if (y0 < 256 && y2 < 256) {
                vecAx = x0 - x1;
                vecAy = x2 - x1;
                counterF = y0 - y1;
                edgeBx = y2 - y1;
                edgeCx = z0 - z1;
                edgeDx = z2 - z1;
                edgeBias = 256 - y1;
                int ka = GameCanvas.fixedDiv(edgeBias, counterF);
                int kb = GameCanvas.fixedDiv(edgeBias, edgeBx);
                x0 = GameCanvas.fixedMul(vecAx, ka) + x1;
                x2 = GameCanvas.fixedMul(vecAy, kb) + x1;
                z0 = GameCanvas.fixedMul(edgeCx, ka) + z1;
                z2 = GameCanvas.fixedMul(edgeDx, kb) + z1;
                y2 = 256;
                y0 = 256;
            } else if (y0 < 256) {
                vecAx = x1 - x0;
                vecAy = x2 - x0;
                counterF = y1 - y0;
                edgeBx = y2 - y0;
                edgeCx = z1 - z0;
                edgeDx = z2 - z0;
                edgeBias = 256 - y0;
                int ka = GameCanvas.fixedDiv(edgeBias, counterF);
                int kb = GameCanvas.fixedDiv(edgeBias, edgeBx);
                clipBuffer[0] = GameCanvas.fixedMul(vecAx, ka) + x0;
                clipBuffer[3] = x0 + GameCanvas.fixedMul(vecAy, kb);
                clipBuffer[6] = x2;
                clipBuffer[2] = GameCanvas.fixedMul(edgeCx, ka) + z0;
                clipBuffer[5] = GameCanvas.fixedMul(edgeDx, kb) + z0;
                clipBuffer[8] = z2;
                clipBuffer[1] = 256;
                clipBuffer[4] = 256;
                clipBuffer[7] = y2;
                clipBuffer[9] = verts[9];
                // Taking the cut point from clipBuffer makes vertex 0 equal the recursive call's
                // first vertex, so its screen position comes from the projection cache instead of
                // being projected again.
                x0 = clipBuffer[0];
                y0 = clipBuffer[1];
                z0 = clipBuffer[2];
                projectQuad(clipBuffer, false);
            } else if (y1 < 256) {
                vecAx = x0 - x1;
                vecAy = x2 - x1;
                counterF = y0 - y1;
                edgeBx = y2 - y1;
                edgeCx = z0 - z1;
                edgeDx = z2 - z1;
                edgeBias = 256 - y1;
                int ka = GameCanvas.fixedDiv(edgeBias, counterF);
                int kb = GameCanvas.fixedDiv(edgeBias, edgeBx);
                clipBuffer[0] = GameCanvas.fixedMul(vecAx, ka) + x1;
                clipBuffer[3] = x1 + GameCanvas.fixedMul(vecAy, kb);
                clipBuffer[6] = x2;
                clipBuffer[2] = GameCanvas.fixedMul(edgeCx, ka) + z1;
                clipBuffer[5] = GameCanvas.fixedMul(edgeDx, kb) + z1;
                clipBuffer[8] = z2;
                clipBuffer[1] = 256;
                clipBuffer[4] = 256;
                clipBuffer[7] = y2;
                clipBuffer[9] = verts[9];
                x1 = clipBuffer[0];
                y1 = clipBuffer[1];
                z1 = clipBuffer[2];
                projectQuad(clipBuffer, false);
            } else if (y2 < 256) {
                vecAx = x0 - x2;
                vecAy = x1 - x2;
                counterF = y0 - y2;
                edgeBx = y1 - y2;
                edgeCx = z0 - z2;
                edgeDx = z1 - z2;
                edgeBias = 256 - y2;
                int ka = GameCanvas.fixedDiv(edgeBias, counterF);
                int kb = GameCanvas.fixedDiv(edgeBias, edgeBx);
                clipBuffer[0] = GameCanvas.fixedMul(vecAx, ka) + x2;
                clipBuffer[3] = x2 + GameCanvas.fixedMul(vecAy, kb);
                clipBuffer[6] = x1;
                clipBuffer[2] = GameCanvas.fixedMul(edgeCx, ka) + z2;
                clipBuffer[5] = GameCanvas.fixedMul(edgeDx, kb) + z2;
                clipBuffer[8] = z1;
                clipBuffer[1] = 256;
                clipBuffer[4] = 256;
                clipBuffer[7] = y1;
                clipBuffer[9] = verts[9];
                x2 = clipBuffer[0];
                y2 = clipBuffer[1];
                z2 = clipBuffer[2];
                projectQuad(clipBuffer, false);
            }
        }
        if ((cellData[10] & 0x1000) != 0) {
            // Textured quad drawn as a perspective sprite
            if (((cellData[10] & 0x20000) == 0 || ((cellData[10] & 0x8000) != 0 ? !((player.direction == 1 || player.direction == 3) ^ blinkOn)
                    : !((player.direction == 0 || player.direction == 2) ^ blinkOn))) && ((cellData[10] & 0x10000) == 0 || ((cellData[10] & 0x8000) != 0
                    ? ((player.direction != 1 && player.direction != 3 ? 0 : 1) ^ (!blinkOn ? 1 : 0)) == 0
                    : ((player.direction != 0 && player.direction != 2 ? 0 : 1) ^ (!blinkOn ? 1 : 0)) == 0))
                    && (y0 >= 256 && y1 >= 256 && y2 >= 256)) {
                // Left and right edges come from vertices 0 and 1. sy2 projects vertex 2's height
                // at vertex 1's depth, and sy3 projects z2 + z0 - z1 at vertex 0's depth,
                // completing a parallelogram as the fourth corner.
                int sx0 = focalLength * x0 / y0 + 200;
                int sy0 = cameraLag - focalLength * z0 / y0;
                int sx1 = focalLength * x1 / y1 + 200;
                int sy1 = cameraLag - focalLength * z1 / y1;
                int sy2 = cameraLag - focalLength * z2 / y1;
                int sy3 = cameraLag - (z2 + z0 - z1) * focalLength / y0;
                // With 0x400 set, the sprite is drawn only when vertex 0 projects left of vertex
                // 1.
                if ((cellData[10] & 0x400) == 0 || sx0 < sx1) {
                    int flip = 0;
                    if ((cellData[10] & 0x4000) != 0) {
                        flip = 1;
                    }
                    int ya;
                    int xa;
                    int yb;
                    // Edges are ordered so sx1 ends up left and xa right; swapping them toggles
                    // flip so the texture is mirrored to match.
                    if (sx0 > sx1) {
                        ya = sy2;
                        xa = sx0;
                        flip = flip == 0 ? 1 : 0;
                        yb = sy1;
                        sy1 = sy0;
                    } else {
                        ya = sy3;
                        sy3 = sy2;
                        xa = sx1;
                        yb = sy0;
                        sx1 = sx0;
                    }
                    if ((cellData[9] >> 15 & 1) == 1) {}
                    // cellData[9] packs the texture index in bits 0-7, the palette in bits 8-14
                    // and the frame in bits 16-23.
                    int texId = cellData[9] & 0xff;
                    int frame = cellData[9] >> 16 & 0xff;
                    int pal = cellData[9] >> 8 & 0x7f;
                    buttons[texId].setPalette(pal);
                    try {
                        buttons[texId].drawPerspective(GameCanvas.graphics, frame, sx1, xa, yb, sy1, sy3, ya, flip != 0 ? 1 : 0);
                    } catch (Exception ex) {
                        GameCanvas.debugLog(new StringBuffer().append("Perspective Sprite Error :: texture_id = ").append(texId)
                                .append("; frame = ").append(frame).append("; pal = ").append(pal).toString());
                    }
                }
            }
        } else {
            // Fog amount grows with depth between fogNear and fogFar
            if (y0 != lastProjection[1]) {
                if (y0 > fogNear) {
                    fogShift = (y0 - fogNear << 8) / (fogFar - fogNear);
                } else {
                    fogShift = 0;
                }
            }
            fillColor2 = cellData[9];
            if (fogShift != 0) {
                // Faces flagged 0x200 or 0x80 are fogged toward dragStartX2 instead of counterC.
                if ((cellData[10] & 0x200) == 0 && (cellData[10] & 0x80) == 0) {
                    fillColor2 = blendColor(counterC, fillColor2, fogShift);
                } else {
                    fillColor2 = blendColor(dragStartX2, fillColor2, fogShift);
                }
            }
            GameCanvas.graphics.setColor(fillColor2);
            int clipped = 0;
            // When any vertex has cameraOffsetY + z below zero, drawing is clipped to the top
            // hudHeight rows, and the clip is restored after the face is drawn.
            if (hudHeight > 0 && (cameraOffsetY + z0 < 0 || cameraOffsetY + z1 < 0 || cameraOffsetY + z2 < 0)) {
                GameCanvas.setClip(GameCanvas.graphics, 0, 0, 400, hudHeight);
                clipped = 1;
            }
            // Each screen coordinate is recomputed only when its inputs differ from the cached
            // vertex; otherwise the static value from the previous face stays. Adding 200 centres
            // x on the 400-pixel width.
            if (x0 != lastProjection[0] || y0 != lastProjection[1]) {
                counterG = x0 * focalLength / y0 + 200;
            }
            if (z0 != lastProjection[2] || y0 != lastProjection[1]) {
                screenY1 = cameraLag - z0 * focalLength / y0;
            }
            if (x1 != lastProjection[3] || y1 != lastProjection[4]) {
                screenX2 = focalLength * x1 / y1 + 200;
            }
            if (z1 != lastProjection[5] || y1 != lastProjection[4]) {
                screenY2 = cameraLag - z1 * focalLength / y1;
            }
            // Line faces (flag 4) use only vertices 0 and 1, so vertex 2 is not projected.
            if ((cellData[10] & 4) == 0) {
                if (x2 != lastProjection[6] || y2 != lastProjection[7]) {
                    screenX3 = focalLength * x2 / y2 + 200;
                }
                if (z2 != lastProjection[8] || y2 != lastProjection[7]) {
                    screenY3 = cameraLag - z2 * focalLength / y2;
                }
            }
            if ((cellData[10] & 4) != 0) {
                GameCanvas.drawLine(GameCanvas.graphics, counterG, screenY1, screenX2, screenY2);
            } else {
                // The screen bounding box of the three points is built, and the fill is skipped
                // when it lies wholly outside 0..400 by 0..240.
                GameCanvas.beginFill(GameCanvas.graphics);
                int minX;
                if (counterG < screenX2) {
                    minX = counterG;
                } else {
                    minX = screenX2;
                }
                if (minX >= screenX3) {
                    minX = screenX3;
                }
                int maxX;
                if (counterG > screenX2) {
                    maxX = counterG;
                } else {
                    maxX = screenX2;
                }
                if (maxX <= screenX3) {
                    maxX = screenX3;
                }
                int minY;
                if (screenY1 < screenY2) {
                    minY = screenY1;
                } else {
                    minY = screenY2;
                }
                if (minY >= screenY3) {
                    minY = screenY3;
                }
                int maxY;
                if (screenY1 > screenY2) {
                    maxY = screenY1;
                } else {
                    maxY = screenY2;
                }
                int yMax = maxY <= screenY3 ? screenY3 : maxY;
                if (maxX >= 0 && minX <= 400 && yMax >= 0 && minY <= 240) {
                    GameCanvas.fillTriangle(counterG, screenY1, screenX2, screenY2, screenX3, screenY3);
                }
            }
            // Record this call's vertices for the projection cache used by the next call; a line
            // face leaves the third vertex's slots as they were, since it did not project it.
            copyInts(verts, lastProjection, 0, 0, (cellData[10] & 4) != 0 ? 6 : 10);
            if (clipped != 0) {
                restoreClip();
            }
        }
    }

    /**
     * Copies len ints; any exception from the copy is discarded, so the caller gets no error
     * signal.
     */
    static void copyInts(int[] src, int[] dst, int srcPos, int dstPos, int len) {
        try {
            GameCanvas.copyIntArray(src, srcPos, dst, dstPos, len);
        } catch (Exception ex) {}
    }

    /**
     * Copies all of src to the start of dst; any exception is discarded.
     */
    public static void copyShorts(short[] src, short[] dst) {
        try {
            GameCanvas.copyShortArray(src, 0, dst, 0, src.length);
        } catch (Exception ex) {}
    }

    static void copyShortRange(short[] src, short[] dst, int srcPos, int dstPos, int len) {
        try {
            GameCanvas.copyShortArray(src, srcPos, dst, dstPos, len);
        } catch (Exception ex) {}
    }

    /**
     * Stores the new row table, then selects row 0 of it.
     */
    public static void setWorldRows(int[][] rows) {
        worldRows = rows;
        selectRow(0);
    }

    /**
     * Deep-copies each non-null row into a fresh array in dst; a null row leaves dst[i] as it was,
     * and dst needs at least src.length slots.
     */
    public static void copyShortRows(short[][] src, short[][] dst) {
        int length = src.length;
        for (int i = 0; i < length; i++) {
            if (src[i] != null) {
                dst[i] = new short[src[i].length];
                copyShorts(src[i], dst[i]);
            }
        }
    }

    /**
     * Two-level deep copy built on copyShortRows, with the same null handling at each level.
     */
    public static void copyShortGrids(short[][][] src, short[][][] dst) {
        int length = src.length;
        for (int i = 0; i < length; i++) {
            if (src[i] != null) {
                dst[i] = new short[src[i].length][];
                copyShortRows(src[i], dst[i]);
            }
        }
    }

    /**
     * Draws the frame for progress num/den through a slot's animation: byteBuffer[slot] is the
     * frame count and pageIndexes[slot] the first frame. Example: 8 frames, num 3, den 4 give
     * frame 6; num = den gives 8, clamped to 7, and returns true. den must not be 0.
     */
    static boolean advanceAnimation(int slot, int x, int y, int width, int height, int num, int den) {
        byte count = byteBuffer[slot];
        int frame = num * count / den;
        boolean done;
        if (frame > count - 1) {
            frame = count - 1;
            done = true;
        } else {
            done = false;
        }
        drawFrame(frame + pageIndexes[slot], x, y, width, height, 0);
        return done;
    }

    /**
     * Signed area of the triangle in the x/y plane, sign-inverted unless player.flipped; true when
     * the adjusted value is negative. The z arguments take no part.
     */
    static boolean isFrontFacing(int x0, int z0, int y0, int x1, int z1, int y1, int x2, int z2, int y2) {
        return ((x2 - x0) * (y1 - y0) - (y2 - y0) * (x1 - x0)) * (player.flipped ? 1L : -1L) < 0L;
    }

    /**
     * Handles one frame of input for a selector whose value is focusValues[index] in 0..count-1.
     * Returns true on a confirm key; otherwise applies up and down moves, wraps or clamps the
     * value and returns false. With autoPlay set it reads no input and returns false.
     */
    static boolean updateSelection(int index, int count, int pa, int pb, int pc, int pd, boolean wrap) {
        boolean result;
        if (autoPlay) {
            result = false;
        } else {
            pendingEvent = 0;
            // Confirm keys are 5, 11, and 18 or 19 depending on DisplayConstants.ID.
            if (inputEnabled && (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(DisplayConstants.ID ? 18 : 19))) {
                // Sound on confirm: a pending save plays sound 0 once and clears the flag (except
                // on screen 45); a blocked item in selector 0 plays 10; otherwise 12. musicToggle
                // silences this one confirm and is then cleared.
                if (!musicToggle && soundOn && screenId != 81 && screenId != 77 && screenId != 47 && screenId != 49) {
                    try {
                        SoundManager.stopAll();
                        if (screenId != 45 && pendingSave) {
                            pendingSave = false;
                            SoundManager.play(0, 0, 0);
                        } else if (index == 0 && blockedFlags != null && screenId != 14 && blockedFlags[focusValues[index]] == 1) {
                            SoundManager.play(10, 1, 1);
                        } else if (screenId != 49) {
                            SoundManager.play(12, 1, 1);
                        }
                    } catch (Exception ex) {}
                }
                if (musicToggle) {
                    musicToggle = false;
                }
                result = true;
            } else {
                // selectedValue keeps the value from before this frame's move.
                selectedValue = focusValues[index];
                int changed;
                // A negative key state means held; pa/pb move back and pc/pd forward, and both can
                // apply in the same frame.
                if (GameCanvas.keyStates[pa] >= 0 && GameCanvas.keyStates[pb] >= 0) {
                    changed = 0;
                } else {
                    short[][] frames = frameSprites[curScene];
                    pendingEvent = -1;
                    listOffset--;
                    // Below 0 the offset jumps to its last start position, cursorPath.length minus
                    // the scene's frame count; past that it returns to 0.
                    if (listOffset < 0) {
                        listOffset = cursorPath.length - frameSprites[curScene].length;
                    }
                    // Only screens 22 and 49 step the selector value itself; elsewhere
                    // focusValues[index] changes only when index is 1, which mirrors listOffset.
                    if (screenId == 22 || screenId == 49) {
                        focusValues[index] = focusValues[index] - 1;
                    }
                    dirtyFlags[index] = true;
                    focusActive = false;
                    focusValues[1] = listOffset;
                    changed = 1;
                }
                if (GameCanvas.keyStates[pc] < 0 || GameCanvas.keyStates[pd] < 0) {
                    pendingEvent = 1;
                    if (screenId == 22 || screenId == 49) {
                        focusValues[index] = focusValues[index] + 1;
                    }
                    listOffset++;
                    if (listOffset > cursorPath.length - frameSprites[curScene].length) {
                        listOffset = 0;
                    }
                    dirtyFlags[index] = true;
                    focusActive = false;
                    focusValues[1] = listOffset;
                    changed = 1;
                }
                // Out-of-range values wrap when wrap is true; otherwise they are clamped and the
                // move sound is cancelled. Example: count 5 and value -1 become 4 with wrap, or 0
                // silently without.
                if (focusValues[index] < 0) {
                    if (wrap) {
                        focusValues[index] = count - 1;
                    } else {
                        focusValues[index] = 0;
                        changed = 0;
                    }
                }
                if (focusValues[index] > count - 1) {
                    if (wrap) {
                        focusValues[index] = 0;
                    } else {
                        focusValues[index] = count - 1;
                        changed = 0;
                    }
                }
                // Sound 11 marks an actual move, except on screen 12.
                if (changed != 0 && screenId != 12) {
                    SoundManager.play(11, 1, 1);
                }
                updateFlag(index);
                result = false;
            }
        }
        return result;
    }

    /**
     * Computes screen x, row, depth and scale for a vehicle and stores them on it. Returns false,
     * leaving the vehicle unchanged, when the point is at or behind the camera or slot is out of
     * range.
     */
    static boolean projectActor(Vehicle vehicle, int slot, int lateral, int t, boolean update) {
        int airTime = vehicle.airTime;
        // Path for non-zero kinds once the player is at or past the row count of its lane2 and
        // cameraMode2 is negative: the actor is placed along the track from slot and t, then
        // rotated into world space.
        if (vehicle.kind != 0 && player.position >= rowCounts[player.lane2] && cameraMode2 < 0) {
            int side = cameraMode2 >= 0 ? 1 : 0;
            // Each slot step is 2048 units along the track, shifted by -baseDepth.
            int offset = (entityTileIndex[side] + slot - rowCounts[player.lane2]) * 2048 + -baseDepth;
            int angle = angleB;
            int px;
            int py;
            // Player direction selects the rotation: angleB shifted by -512, 0 (using sinCache and
            // cosCache), +512 or +1024; any other value gives a zero vector.
            switch (player.direction) {
                case 0:
                    px = GameCanvas.sin(angle - 512);
                    py = GameCanvas.cos(angle - 512);
                    break;
                case 1:
                    px = sinCache;
                    py = cosCache;
                    break;
                case 2:
                    px = GameCanvas.sin(angle + 512);
                    angle += 512;
                    py = GameCanvas.cos(angle);
                    break;
                case 3:
                    px = GameCanvas.sin(angle + 1024);
                    angle += 1024;
                    py = GameCanvas.cos(angle);
                    break;
                default:
                    py = 0;
                    px = 0;
                    break;
            }
            int lx = offset + t;
            // Rotates (lx, lateral) by (px, py) and converts back from fixed point; the result is
            // then taken relative to the camera, with dz as the depth.
            int wx = GameCanvas.fixedToInt(lx * px + lateral * py);
            int wy = GameCanvas.fixedToInt(lx * py - lateral * px);
            int dx = wx - camX2;
            int dz = wy - camY2;
            int dy = airTime - camZ2;
            if (dz <= 0) {
                return false;
            }
            int sx = dx * focalLength / dz + 200;
            int sy = cameraLag - dy * focalLength / dz;
            // Scale is intToFixed(640) divided by depth, so doubling the depth halves it.
            int sz = GameCanvas.intToFixed(640) / dz;
            vehicle.apexSpeed = sx;
            vehicle.brakeDistance = sy;
            vehicle.throttleAmount = dz;
            vehicle.screenZ = sz;
            vehicle.drawBaseY = sy;
        } else {
            // Otherwise only slots 0-5 have per-slot tables; each coordinate is the slot's scale
            // times t plus the slot's offset.
            if (slot >= 6 || slot < 0) {
                return false;
            }
            int dist = GameCanvas.fixedToInt(depthScale[slot] * t) + depthOffset2[slot];
            if (dist <= 0) {
                return false;
            }
            int ox = GameCanvas.fixedToInt(xScale[slot] * t) + lateral + bounds[slot];
            int oy = GameCanvas.fixedToInt(yScale[slot] * t) + entityHeights[slot];
            int sx = ox * focalLength / dist + 200;
            int sy = cameraLag - focalLength * oy / dist;
            // With airTime non-zero the point is lifted by airTime; brakeDistance takes the lifted
            // row while drawBaseY keeps the unlifted one.
            int groundY = airTime == 0 ? sy : cameraLag - (airTime + oy) * focalLength / dist;
            int sz = GameCanvas.intToFixed(640) / dist;
            vehicle.apexSpeed = sx;
            vehicle.brakeDistance = groundY;
            vehicle.throttleAmount = dist;
            vehicle.screenZ = sz;
            vehicle.drawBaseY = sy;
        }
        if (update) {
            // Scale is capped at 4608 for non-zero kinds before the vehicle is passed to
            // addEntity.
            if (vehicle.kind != 0 && vehicle.screenZ > 4608) {
                vehicle.screenZ = 4608;
            }
            addEntity(vehicle, slot, t);
        }
        return true;
    }

    /**
     * Uses edges v2-v0 and v2-v1 of a triangle in projectQuad's layout; only the x and y parts of
     * the normal are formed, so the test lies in the ground plane. Returns true when the vector
     * from vertex 0 to (originX, originY2) points against that normal.
     */
    static boolean isFacingAway(int[] v) {
        // Two edges of the triangle and the x/y parts of their cross product
        normalBuffer[0] = v[6] - v[0];
        normalBuffer[1] = v[7] - v[1];
        normalBuffer[2] = v[8] - v[2];
        normalBuffer[3] = v[6] - v[3];
        normalBuffer[4] = v[7] - v[4];
        normalBuffer[5] = v[8] - v[5];
        normalBuffer[6] = normalBuffer[1] * normalBuffer[5] - normalBuffer[2] * normalBuffer[4];
        normalBuffer[7] = normalBuffer[2] * normalBuffer[3] - normalBuffer[0] * normalBuffer[5];
        long l1 = -(v[0] - originX);
        long l2 = -(v[1] - originY2);
        return l1 * normalBuffer[6] + l2 * normalBuffer[7] < 0L;
    }

    /**
     * Order matters: point the reader at data from offset, read the array, then clear the buffer;
     * the array returned is the one read before the clear.
     */
    private static int[] loadTrack4(byte[] data, int offset, boolean flag) {
        setIOData(data, offset);
        int[] track = readIntArray(flag);
        clearSaveBuffer();
        return track;
    }

    /**
     * With animationModeB[activeIndex] == 1 the transition spans three calls, one per
     * currentState, each showing progress step n of 3; otherwise it finishes in one call. Both
     * paths end in state 84 with unit 0 loaded and a save made.
     */
    static void updateIntro() {
        if (animationModeB[activeIndex] == 1) {
            if (currentState == 0) {
                drawRectOffset(0, 0, 400, 240);
                GameCanvas.graphics.setColor(0);
                fillRect(0, 0, 400, 240);
                showProgress(currentState + 1, 3, true, false);
                // The menu choice stays in lastMenuCode until the final step sets it to -1.
                lastMenuCode = menuChoice;
                SoundManager.stopAll();
                GameCanvas.resetKeys();
                currentState++;
            } else if (currentState == 1) {
                showProgress(currentState + 1, 3, true, false);
                currentState++;
                cutsceneActive = false;
                // The checkpoint records direction, lane and lane2 before changeState and loadUnit
                // run. The lane is kept within 1 .. rowCounts[lane2]-1: with 10 rows, lane 0
                // becomes 1 and lane 12 becomes 9.
                savedMode = player.direction;
                checkpointPos = player.lane;
                checkpointTrack = player.lane2;
                if (checkpointPos <= 0) {
                    checkpointPos = 1;
                } else if (checkpointPos >= rowCounts[player.lane2]) {
                    checkpointPos = rowCounts[player.lane2] - 1;
                }
            } else if (currentState == 2) {
                showProgress(currentState + 1, 3, true, false);
                currentState = 0;
                changeState(84);
                lastMenuCode = -1;
                activeUnitIndex = 0;
                activeIndex = 0;
                stepIndex = 0;
                currentPhase = 0;
                loadUnit(activeUnitIndex);
                saveGame(false);
            }
        } else {
            SoundManager.stopAll();
            GameCanvas.resetKeys();
            showProgress(currentState + 1, 1, true, false);
            currentState = 0;
            cutsceneActive = false;
            savedMode = player.direction;
            checkpointPos = player.lane;
            checkpointTrack = player.lane2;
            if (checkpointPos <= 0) {
                checkpointPos = 1;
            } else if (checkpointPos >= rowCounts[player.lane2]) {
                checkpointPos = rowCounts[player.lane2] - 1;
            }
            changeState(84);
            activeUnitIndex = 0;
            activeIndex = 0;
            stepIndex = 0;
            currentPhase = 0;
            loadUnit(activeUnitIndex);
            saveGame(false);
        }
    }

    /**
     * Enters the unit given by cellLayout[modeIndex]. If a different unit is selected, it switches
     * the selection and moves to state 38; if it already matches, one call blanks the screen and
     * the next resolves the phase to a unit and layout and moves to state 51.
     */
    static void updateMenu() {
        bonus = cellLayout[modeIndex][1];
        // A negative entry resets to entry 1 with frameSkip 0.
        if (currentEntry < 0) {
            currentEntry = 1;
            frameSkip = 0;
        }
        currentPhase = currentEntry;
        if (selectedUnit == cellLayout[modeIndex][0]) {
            if (currentState == 0) {
                GameCanvas.graphics.setColor(0);
                fillRect(0, 0, 400, 240);
                showProgress(1, 4, false, false);
                lastMenuCode = 6;
                currentState++;
            } else {
                lastMenuCode = -1;
                currentState = 0;
                // Chain of lookups: phase to frameTable entry, entry to the first value of its
                // animTable row, unit to its entityType layout.
                activeIndex = frameTable[currentPhase];
                activeUnitIndex = animTable[activeIndex][0];
                layoutMode = entityType[activeUnitIndex];
                checkpointTrack = -1;
                cutsceneActive = false;
                changeState(51);
            }
        } else {
            resetMenuState();
            selectedUnit = cellLayout[modeIndex][0];
            currentSide = selectedUnit;
            changeState(38);
        }
    }
}
