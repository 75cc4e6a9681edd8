package com.solsatra.android.ANMP.GloftDRV5_scr854;

public final class GameScreen extends GameLoop implements Updatable, PlaybackControl {
    static int activeSlot;
    static int angleRange;
    static short[] circuitLength;             // per-circuit section count
    static int currentSprite;
    static byte[] dataBytes;
    static byte[] floorData;
    static int facingQuadrant;
    static short[] circuitStart;              // per-circuit data offset into dataBytes[] / floorData[]
    static int cameraDist;
    static byte[] unlockFlags;
    static int camOffset;
    static int frameCount3;
    static int laneOffset;
    static int baseAngle;
    static boolean reversed;
    static int altitude;
    static short[][] eventData;
    static int currentPosX;
    static boolean inTunnel;
    static int currentCell;
    static int currentSegment;
    static byte[] eventDataCounts;
    private static byte[] carFlags;
    private static byte[] activeSegments;
    static boolean finished;
    private static boolean flagF;
    private static int focusCar;
    private static int eventValue;
    private static int blinkCounter;
    private static int cameraTrackHalf;
    private static int cameraLean;
    private static int mapX;
    private static int mapY;
    private static int bossFrame;
    private static int divX;
    private static int divY;
    static SpriteSheetRenderer[] sprites;
    private static int distanceAccum;
    private static SpriteSheetRenderer[] fonts;
    private static int hudY;
    private static int cameraAngle;
    private static int cameraShiftX;
    private static int cameraLap;
    private static int cameraAngle2;
    private static int vertIdxA;
    private static int vertIdxB;
    private static int vertIdxC;
    private static int vertexCount;
    private static int lastSegmentX;
    private static int cachedSin;
    private static int cachedCos;             // cos of current camera angle
    static int[][] laneTable;
    private static int offsetX;
    private static int offsetY;
    private static int depthBase;
    private static int[] indexTableL;
    private static int[] indexTableM;
    private static int drawX;
    private static int drawY2;
    private static byte[][] byteTableB;
    private static boolean altFlag;
    private static int eventIndex;
    static int[][] exitTable;
    static Racer player;                      // player car
    static int frameTick;
    static boolean mirrored;                  // mirrored track drawing
    private static int[] itemIds;
    private static int[] itemCounts;
    private static boolean hasSubItems;
    static short[][] elementTypes;
    static short[][] elementDelta;
    static short[][] elementOffset;
    static int currentTrack;
    static int cameraOffset2;
    private static int[][] eventTable;
    static final int[][] spriteTable;
    static int cameraMode;
    static int currentPosY;
    private static int[] mapCells;
    private static int[] markers;             // static segment scan table
    private static int[] flagWords;
    private static int[] polyScreen;          // transformed polygon screen-space vertices
    private static int[] drawBuffer;
    private static int[] polyRotated;         // rotated vertices
    private static int[] polyPrev;
    private static long[] normalScratch;
    private static int unitCount;
    private static int nextStage;
    static int mode;
    static int exitTableIndex;
    private static int[] cumulativeLengths;
    private static int selectedFocus;
    private static boolean hasElements;

    /**
     * Draws the polygons recorded for one track index. Each index owns two slots in markers: an
     * even slot when flag is set, an odd one otherwise. Together they bound a run of polygons in
     * mapCells. The table covers circuitLength + 40 indices, a margin of 20 on each side.
     */
    private static void renderTrackSegment(int addr, boolean flag, boolean bool, boolean nested) {
        // Negative indices wrap by circuitLength + 20. With a length of 50, addr -3 becomes 67.
        if (addr < 0) {
            addr += circuitLength[player.trackIndex] + 20;
        }
        // bool moves the lookup 20 indices further into the table. x is then the position relative
        // to the circuit end, used to pick the neighbouring track.
        int xIdx = (bool ? 0 : 20) + addr;

        int x = xIdx - circuitLength[player.trackIndex];
        int offset;
        if (flag) {
            offset = xIdx << 1;
        } else {
            offset = (xIdx << 1) + 1;
        }
        // With a length of 50, markers holds (50 + 40) * 2 = 180 entries, and offsets outside
        // 0..179 draw nothing.
        if (offset >= 0 && offset < (circuitLength[player.trackIndex] + 40) << 1) {
            int xStart = markers[offset];
            int xEnd;
            // The last odd slot has no following entry, so lastSegmentX supplies the end of its
            // run.
            if (xIdx == circuitLength[player.trackIndex] + 40 - 1 && !flag) {
                xEnd = lastSegmentX;
            } else {
                xEnd = markers[offset + 1];
            }
            // -1 in either bound means the run is empty.
            if (xStart != -1 && xEnd != -1) {
                // A run may be stored end-first. The xor swap puts it in ascending order without a
                // temporary.
                if (xEnd < xStart) {
                    xEnd ^= xStart;
                    xStart ^= xEnd;
                    xEnd ^= xStart;
                }
                for (int i = xStart; i < xEnd; ++i) {
                    // Each polygon takes 11 ints in mapCells. Words 0 to 8 are three x, y, z
                    // vertices and word 10 holds the flags tested below, so i counts polygons, not
                    // ints.
                    copyInts(mapCells, flagWords, i * 11, 0, 11);
                    if ((flagWords[10] & 0x80000000) != 0) {
                        // polygon belongs to a neighbouring track; skip it unless that cell is empty
                        int neighbourTrack;
                        int neighbourSegment;
                        if (bool) {
                            // For the shifted window, x below 10 maps into the tail of lane column
                            // 3's track. Otherwise it maps into the head of column 1's track. The
                            // unshifted window uses columns 0 and 2 with x split at 30.
                            if (x < 10) {
                                neighbourTrack = laneTable[currentCell][3];
                                neighbourSegment = circuitLength[neighbourTrack] + x + 10;
                            } else {
                                neighbourTrack = laneTable[currentCell][1];
                                neighbourSegment = x - 10;
                            }
                        } else if (x < 30) {
                            neighbourTrack = laneTable[currentCell][0];
                            neighbourSegment = x - 10 + circuitLength[neighbourTrack];
                        } else {
                            neighbourTrack = laneTable[currentCell][2];
                            neighbourSegment = x - 10 - 20;
                        }
                        // 255 means no neighbouring track. Element types 0 and 2048 are the values
                        // this class treats as empty elsewhere too.
                        if (neighbourTrack == 255 || elementTypes[neighbourTrack][neighbourSegment] == 0
                                || elementTypes[neighbourTrack][neighbourSegment] == 2048) {
                            continue;
                        }
                    }

                    // backface culling by normal
                    if ((flagWords[10] & 0x1c00) == 1024) {
                        // Differences are widened to long so the products below cannot overflow
                        // int on large map coordinates.
                        normalScratch[0] = (long) (flagWords[6] - flagWords[0]);
                        normalScratch[1] = (long) (flagWords[7] - flagWords[1]);
                        normalScratch[2] = (long) (flagWords[8] - flagWords[2]);
                        normalScratch[3] = (long) (flagWords[6] - flagWords[3]);
                        normalScratch[4] = (long) (flagWords[7] - flagWords[4]);
                        normalScratch[5] = (long) (flagWords[8] - flagWords[5]);
                        normalScratch[6] = normalScratch[1] * normalScratch[5] - normalScratch[2] * normalScratch[4];
                        normalScratch[7] = normalScratch[2] * normalScratch[3] - normalScratch[0] * normalScratch[5];
                        long dot = -(flagWords[0] - drawX) * normalScratch[6] + -(flagWords[1] - drawY2) * normalScratch[7];
                        if (dot < 0) {
                            continue;
                        }
                    }

                    // Flag bit 2 marks a polygon with only two stored vertices (6 ints). Its third
                    // vertex is filled from the second after the loop, so projectQuad always gets
                    // 9 values.
                    if ((flagWords[10] & 4) != 0) {
                        vertexCount = 6;
                    } else {
                        vertexCount = 9;
                    }

                    for (int j = 0; j < vertexCount; j += 3) {
                        vertIdxA = j;
                        vertIdxB = j + 1;
                        vertIdxC = j + 2;

                        // only recompute vertices that changed since the previous polygon
                        if (flagWords[vertIdxA] != polyPrev[vertIdxA] || flagWords[vertIdxB] != polyPrev[vertIdxB] || flagWords[vertIdxC] != polyPrev[vertIdxC]) {
                            // Rotation choice: mirrored drawing uses camOffset. cameraMode < 0
                            // within the circuit uses the quadrant shortcuts with cached sin and
                            // cos. Other camera modes use cameraAngle, and the last case uses the
                            // cached pair.
                            if (cameraMode >= 0 && mirrored) {
                                polyRotated[vertIdxA] = roundFixed(flagWords[vertIdxB] * sinFixed(camOffset) + flagWords[vertIdxA] * cosFixed(camOffset));
                                polyRotated[vertIdxB] = roundFixed(flagWords[vertIdxB] * cosFixed(camOffset) - flagWords[vertIdxA] * sinFixed(camOffset));
                            } else if (cameraMode < 0 && player.trackPos < circuitLength[player.trackIndex]) {
                                if (facingQuadrant == 0) {
                                    polyRotated[vertIdxA] = -roundFixed(flagWords[vertIdxA] * -cachedCos) + flagWords[vertIdxB];
                                    polyRotated[vertIdxB] = -flagWords[vertIdxA];
                                } else if (facingQuadrant == 1) {
                                    polyRotated[vertIdxA] = roundFixed(flagWords[vertIdxB] * cachedSin) + flagWords[vertIdxA];
                                    polyRotated[vertIdxB] = flagWords[vertIdxB];
                                } else if (facingQuadrant == 2) {
                                    polyRotated[vertIdxA] = roundFixed(flagWords[vertIdxA] * cachedCos) - flagWords[vertIdxB];
                                    polyRotated[vertIdxB] = flagWords[vertIdxA];
                                } else if (facingQuadrant == 3) {
                                    polyRotated[vertIdxA] = -roundFixed(flagWords[vertIdxB] * -cachedSin) - flagWords[vertIdxA];
                                    polyRotated[vertIdxB] = -flagWords[vertIdxB];
                                }
                            } else if (cameraMode >= 0) {
                                polyRotated[vertIdxA] = roundFixed(flagWords[vertIdxB] * sinFixed(cameraAngle) + flagWords[vertIdxA] * cosFixed(cameraAngle));
                                polyRotated[vertIdxB] = roundFixed(flagWords[vertIdxB] * cosFixed(cameraAngle) - flagWords[vertIdxA] * sinFixed(cameraAngle));
                            } else {
                                polyRotated[vertIdxA] = roundFixed(flagWords[vertIdxB] * cachedSin + flagWords[vertIdxA] * cachedCos);
                                polyRotated[vertIdxB] = roundFixed(flagWords[vertIdxB] * cachedCos - flagWords[vertIdxA] * cachedSin);
                            }

                            polyScreen[vertIdxA] = polyRotated[vertIdxA] - offsetX;
                            polyScreen[vertIdxB] = polyRotated[vertIdxB] - offsetY;
                            polyScreen[vertIdxC] = flagWords[vertIdxC] - depthBase;
                        }
                    }

                    // All 9 raw words are cached even for two-vertex polygons, so the next
                    // comparison sees whatever the cell held in words 6 to 8.
                    copyInts(flagWords, polyPrev, 0, 0, 9);
                    if (vertexCount == 6) {
                        polyScreen[6] = polyScreen[3];
                        polyScreen[7] = polyScreen[4];
                        polyScreen[8] = polyScreen[5];
                    }
                    // projectQuad receives a copy, so nothing it writes can disturb the cached
                    // polyScreen values.
                    copyInts(polyScreen, drawBuffer, 0, 0, 9);
                    projectQuad(drawBuffer, true);
                }

                int stageDepth;
                // Number of segments drawn on each side of the player's segment: 10 for
                // non-negative camera modes, 4 otherwise.
                if (cameraMode >= 0) {
                    stageDepth = 10;
                } else {
                    stageDepth = 4;
                }
                // at the player's segment, also draw the neighbouring segments on the other side
                if (bool) {
                    // nested stops the extra pass from recursing more than one level. The trigger
                    // index sits one lower when the player faces back. Each side runs from its
                    // farthest segment toward the player's.
                    if (!nested && addr == circuitLength[player.trackIndex] + 10 - (player.facingBack ? 1 : 0)) {
                        for (int seg = circuitLength[player.trackIndex] + 10 - stageDepth; seg < circuitLength[player.trackIndex] + 10; ++seg) {
                            renderTrackSegment(seg, flag, false, true);
                        }

                        for (int seg = circuitLength[player.trackIndex] + 10 + stageDepth - 1; seg >= circuitLength[player.trackIndex] + 10; --seg) {
                            renderTrackSegment(seg, flag, false, true);
                        }
                    }
                } else if (!nested && addr == circuitLength[player.trackIndex] + 10 - (player.facingBack ? 1 : 0)) {
                    for (int seg = circuitLength[player.trackIndex] + 10 - stageDepth; seg < circuitLength[player.trackIndex] + 10; ++seg) {
                        renderTrackSegment(seg, flag, true, true);
                    }

                    for (int seg = circuitLength[player.trackIndex] + 10 + stageDepth - 1; seg >= circuitLength[player.trackIndex] + 10; --seg) {
                        renderTrackSegment(seg, flag, true, true);
                    }
                }
            }
        }
    }

    private static void drawScrollingText(GameGraphics g, String text, int font, int x, int y, int width, int height, int anchor) {
        // A width of 0 wraps at the full 854-pixel screen width.
        int wrapWidth = width == 0 ? 854 : width;
        short[] lines = fonts[font].layoutText(text, wrapWidth, height);
        // number of rows that fit in the given height
        int rowCount = height / (fonts[font].getLineHeight() + fonts[font].getLineSpacing());
        fonts[font].drawTextRows(g, text, lines, x, y, 0, rowCount, anchor);
    }

    private static void addDistance(SpriteSheetRenderer sprite, int frame) {
        distanceAccum += sprite.getAnimFlag(frame);
    }

    static final void drawSpriteAt(SpriteSheetRenderer sprite, int frame, int scale, int x, int y, int transform, int palette) {
        if (sprite != null) {
            // scale is fixed point, so a scale of one unit gives 100 percent.
            int percent = roundFixed(scale * 100);
            int offsetW = roundFixed(sprite.getRectW(frame) * scale);
            int offsetH = roundFixed(scale * sprite.getRectH(frame));
            sprite.setPalette(palette);
            // Only the sprite in the active slot's entry, drawn at 93 to 107 percent with the
            // focused palette, uses the cached pixel path. It is drawn unscaled and without the
            // size offset.
            if (sprite == sprites[spriteTable[activeSlot][1]] && percent >= 93 && percent <= 107 && focusCar == palette) {
                // near-unscaled draw of the focused sprite uses a cached pixel copy
                if (selectedFocus != spriteTable[activeSlot][1]) {
                    // The bounds check covers the initial state, when no sprite has a cache yet.
                    // Switching focus frees the old cache before building the new one.
                    if (selectedFocus >= 0 && selectedFocus < sprites.length) {
                        sprites[selectedFocus].clearCachedPixels();
                    }

                    selectedFocus = spriteTable[activeSlot][1];
                    sprites[selectedFocus].buildCache(focusCar, 0, -1, -1);
                }

                sprite.drawFrame(graphics, frame, x, y, 0);
            } else {
                sprite.drawRegionScaled(graphics, frame, x + offsetW, y + offsetH, transform, percent, percent, true, true);
            }
        }
    }

    private static void drawCarMarker(Racer car) {
        if (car.markerType == 3) {
            int k = car.targetX + 3;
            int l = car.targetDistance + 4;

            // Facing 0 to 3 gives 1536, 0, 512 and 1024. Values above 1024 move down by 2048, so
            // 1536 becomes -512.
            int angle = (car.facing + 3) % 4 << 9;
            if (angle > 1024) {
                angle = angle - 1024 - 1024;
            }

            // The arrow colour cycles through three values as blinkCounter advances.
            int j1 = blinkCounter % 3 == 1 ? 16271440 : blinkCounter % 3 == 2 ? 4223224 : 16777215;
            int x_0 = roundFixed(sinFixed(-angle) * -1);
            int y_0 = roundFixed(cosFixed(-angle) * -1);
            int x_1 = roundFixed(-0 * sinFixed(-angle) + -(0 - 3) * cosFixed(-angle));
            int y_1 = roundFixed(-0 * cosFixed(-angle) - -(0 - 3) * sinFixed(-angle));
            int x_2 = roundFixed(-0 * sinFixed(-angle) + cosFixed(-angle) * -3);
            int y_2 = roundFixed(-0 * cosFixed(-angle) - sinFixed(-angle) * -3);
            graphics.setColor(j1);
            setClip(graphics);
            drawRegion(k + x_0, l + y_0, x_1 + (k + x_0), y_1 + (l + y_0), k + x_0 + x_2, l + y_0 + y_2);
            Racer.spriteRenderer.drawFrame(graphics, 1, car.targetX + 3, car.targetDistance + 4, 0);
        } else if (car.markerType == 2) {
            setColor(1048560);
            clipAndDraw(car.targetX + 3 - 1, car.targetDistance + 4 - 1, 2, 2);
        } else if (car.markerType == 1 && frameTick % 8 < 4 && car != null && car.active) {
            int i = car.charging ? 75 : 0;
            Racer.spriteRenderer.drawFrame(graphics, i, car.targetX + 3, car.targetDistance + 4, 0);
        }
    }

    private static void initCamera(Racer r, int option) {
        angleRange = 300;
        hudY = 559;
        cameraLean = 0;
        cameraShiftX = 0;
        cameraLap = r.trackPos;
        cameraAngle2 = r.posY - 850;
        cameraTrackHalf = r.posX;
        cameraDist = 0;
        camOffset = 0;
        cameraAngle = 0;
        baseAngle = 0;
        altitude = 0;
        // Clamped to the last segment so the sums below never read past the circuit.
        int segmentIdx = circuitLength[r.trackIndex] - 1 < r.trackPos ? circuitLength[r.trackIndex] - 1 : r.trackPos;

        // accumulate curve and height of the track up to the car's segment
        for (int i = 0; i < segmentIdx; ++i) {
            baseAngle += dataBytes[circuitStart[r.trackIndex] + i];
            altitude += floorData[circuitStart[r.trackIndex] + i];
        }
        frameCount3 = baseAngle;
        // Each facing step turns the heading by -512, on top of the curve accumulated along the
        // track.
        int heading = r.facing * -512 + 512 + baseAngle;
        currentSprite = heading;
        mapX = ((((heading << 5) / divX & fullAngle - 1) * 854 >> 11) + 0) % 854;
        mapY = (((heading << 5) / divY & fullAngle - 1) * bossFrame >> 11) % bossFrame;

        // The position within a segment stays in 0..2047. With posY 300 the offset is -550, which
        // wraps to 1498 on the previous segment.
        if (cameraAngle2 < 0) {
            cameraAngle2 += 2048;
            --cameraLap;
        }

        cameraOffset2 = -1;
        inTunnel = false;
        finished = false;
    }

    private static void drawLabel(String text, int font, int x, int y, int anchor) {
        fonts[font].drawText(graphics, text, x, y, anchor);
    }

    private static void drawCarModel(boolean demoInvincible, int frontPlayer, int frontRival, int segment, int frontCar,
            int rearRival, boolean leftSide, int extraFlags, int lateralOffset, int carLateral, int heightOffset,
            int scaleY, boolean applyFlip, boolean mirrored) {
        boolean mirroredFlag = player.facingBack && cameraMode >= 0 && applyFlip;
        short[] polyVerts = new short[11];
        int tilt = sinFixed(scaleY);
        // Each segment spans 2048 depth units, so segment 3 with carLateral 100 gives 6244.
        int segmentDepth = carLateral + (segment << 11);
        int carCount = 1;
        int adjustedY = applyFlip && demoInvincible && (carFlags[player.trackIndex] & 1) == 1 && segment >= 0
                && segment < circuitLength[player.trackIndex] ? heightOffset - cumulativeLengths[segment] : heightOffset;
        int elementSegmentIndex;
        // bit 1: default model, 2: checkpoint, 4: player mark, 8: start mark, 16: track element
        int layerFlags;
        if (cameraMode >= 0 && hasElements) {
            if (player.facingBack) {
                // Element tables are read with a 10-entry margin before segment 0, and the index
                // counts from the far end when the player faces back.
                elementSegmentIndex = circuitLength[player.trackIndex] - 1 - segment;
            } else {
                elementSegmentIndex = segment;
            }
            elementSegmentIndex += 10;

            try {
                if (elementTypes[player.trackIndex][elementSegmentIndex] != 0 && elementTypes[player.trackIndex][elementSegmentIndex] != 2048) {
                    layerFlags = 17;
                    carCount = 1 + 1;
                } else {
                    layerFlags = 1;
                }
            } catch (Exception e) {
                new StringBuffer().append(" s_playerCar._currentCircuit  ===============================").append(player.trackIndex)
                        .toString();
                new StringBuffer().append(" elemSeg  ====================================== ").append(elementSegmentIndex).toString();
                layerFlags = 1;
            }

            if (mode == 1) {
                for (int i = 0; i < unitCount; ++i) {
                    byte segmentId = activeSegments[i];
                    byte markIndex = byteTableB[segmentId][0];
                    if ((unlockFlags[segmentId] != 1 || eventValue == eventTable[eventIndex][1] && i == nextStage && flagF && !altFlag)
                            && unlockFlags[segmentId] != 4 && indexTableL[markIndex] == player.trackIndex
                            && segment == (player.facingBack ? circuitLength[player.trackIndex] - 1 - indexTableM[markIndex] : indexTableM[markIndex])) {
                        if (unlockFlags[segmentId] == 3) {
                            layerFlags |= 8;
                        } else {
                            layerFlags |= 2;
                        }
                        ++carCount;
                    }
                }
            } else {
                if (isPlayerAtMark(segment)) {
                    layerFlags |= 4;
                    ++carCount;
                }

                if (isRivalAtMark(segment)) {
                    ++carCount;
                    layerFlags |= 2;
                }
            }
        } else {
            elementSegmentIndex = 0;
            carCount = 1;
            layerFlags = 1;
        }

        for (int pass = 0; pass < carCount; ++pass) {
            int modelId;
            if ((layerFlags & 1) != 0) {
                layerFlags &= ~1;
                modelId = frontPlayer;
            } else if ((layerFlags & 4) != 0) {
                layerFlags &= ~4;
                modelId = 12303;
            } else if ((layerFlags & 2) != 0) {
                modelId = player.exitIndex < exitTable[exitTableIndex].length - 1 ? 12291 : 12288;
                layerFlags &= ~2;
            } else if ((layerFlags & 8) != 0) {
                layerFlags &= ~8;
                modelId = 12293;
            } else {
                if ((layerFlags & 0x10) == 0) {
                    // A pass with no bit left draws nothing. This happens when a counted mark bit
                    // was already set by another match.
                    continue;
                }

                short elementType = elementTypes[player.trackIndex][elementSegmentIndex];
                layerFlags &= ~0x10;
                int elementShift = elementDelta[player.trackIndex][elementSegmentIndex];
                adjustedY += elementOffset[player.trackIndex][elementSegmentIndex];
                if (player.facingBack) {
                    // The element's lateral shift changes sign when facing back, and it
                    // accumulates into lateralOffset for later passes.
                    elementShift = -elementShift;
                }
                lateralOffset += elementShift;
                modelId = elementType;
            }

            // Only ids whose top four bits are 0x3000 or 0x2000 are drawn. Bit 0x800 flips the
            // model, xor-ed with mirrored, and the low 11 bits index eventData. A 0x2000 id with
            // index 0 draws nothing.
            if (modelId != 0 && ((0xf000 & modelId) == 12288 || (0xf000 & modelId) == 8192)) {
                boolean flipModel = (modelId & 0x800) != 0 ^ mirrored;
                int modelIndex = modelId & 0x7ff;
                if ((modelId & 0xf000) != 8192 || modelIndex != 0) {
                    int color = 0;
                    for (int part = 0; part < eventDataCounts[modelIndex]; ++part) {
                        // Each part is 11 shorts and word 0 gives its kind. A colour set by a kind
                        // 0 record stays in effect for every later part of the same model.
                        copyShorts(eventData[modelIndex], polyVerts, part * 11, 0, 11);
                        int partFlags = extraFlags | polyVerts[1];
                        if (polyVerts[0] == 0) {
                            // colour record for the following polygons
                            color = polyVerts[4] + (polyVerts[3] << 8) + (polyVerts[2] << 16);
                        } else if (polyVerts[0] == 2) {
                            // triangle
                            int angle0 = mirroredFlag ? 2048 - polyVerts[3] : polyVerts[3];
                            int angle1 = mirroredFlag ? 2048 - polyVerts[6] : polyVerts[6];
                            int angle2 = mirroredFlag ? 2048 - polyVerts[9] : polyVerts[9];
                            int height0 = polyVerts[4] + adjustedY + roundFixed(tilt * angle0);
                            int height1 = polyVerts[7] + adjustedY + roundFixed(tilt * angle1);
                            int height2 = polyVerts[10] + adjustedY + roundFixed(tilt * angle2);
                            int shift;
                            // Flag 0x2000 pins the part to the road centre, with no lane shift.
                            if ((polyVerts[1] & 0x2000) != 0) {
                                shift = 0;
                            } else if (!leftSide ^ flipModel) {
                                shift = -laneOffset + frontCar;
                            } else {
                                shift = laneOffset - rearRival;
                            }

                            int xA;
                            int angleA;
                            int heightA;
                            int xB;
                            int angleB;
                            int heightB;
                            int xC;
                            int angleC;
                            int heightC;
                            if (!leftSide ^ flipModel) {
                                int x0 = shift + (-polyVerts[2] + lateralOffset);
                                int x1 = shift + (-polyVerts[5] + lateralOffset);
                                if ((partFlags & 0x1000) != 0) {
                                    xA = x1;
                                    angleA = angle1;
                                    heightA = height1;
                                    xB = x0;
                                    angleB = angle0;
                                    heightB = height0;
                                    xC = x0;
                                    angleC = angle0;
                                    heightC = height2;
                                } else {
                                    xA = x0;
                                    angleA = angle0;
                                    heightA = height0;
                                    xB = x1;
                                    angleB = angle1;
                                    heightB = height1;
                                    xC = shift + (-polyVerts[8] + lateralOffset);
                                    angleC = angle2;
                                    heightC = height2;
                                }
                            } else {
                                xA = shift + (polyVerts[2] + lateralOffset);
                                angleA = angle0;
                                heightA = height0;
                                xB = shift + (polyVerts[5] + lateralOffset);
                                angleB = angle1;
                                heightB = height1;
                                xC = shift + (polyVerts[8] + lateralOffset);
                                angleC = angle2;
                                heightC = height2;
                            }

                            int depthA = angleA + segmentDepth;
                            int depthB = angleB + segmentDepth;
                            int depthC = angleC + segmentDepth;
                            // leftSide passes (x, depth) and the other side passes (depth, x).
                            // Reversing the vertex order when flipped undoes the winding change
                            // that mirroring causes.
                            if (leftSide) {
                                if (flipModel) {
                                    if ((partFlags & 0x1000) != 0) {
                                        queueDraw(xA, depthA, heightA, xB, depthB, heightB, xC, depthC, heightC, color, partFlags | 1);
                                    } else {
                                        queueDraw(xC, depthC, heightC, xB, depthB, heightB, xA, depthA, heightA, color, partFlags | 1);
                                    }
                                } else {
                                    queueDraw(xA, depthA, heightA, xB, depthB, heightB, xC, depthC, heightC, color, partFlags | 1);
                                }
                            } else if (flipModel && (partFlags & 0x1000) == 0) {
                                queueDraw(depthC, xC, heightC, depthB, xB, heightB, depthA, xA, heightA, color, partFlags | 1);
                            } else {
                                queueDraw(depthA, xA, heightA, depthB, xB, heightB, depthC, xC, heightC, color, partFlags | 1);
                            }
                        } else if (polyVerts[0] == 4) {
                            // sprite quad
                            int packedLow = polyVerts[8] & 0xff;
                            int packedMid = polyVerts[8] >> 8 & 0x7f;
                            short packedHigh = polyVerts[9];
                            int angle = mirroredFlag ? 2048 - polyVerts[3] : polyVerts[3];
                            int top = polyVerts[4] + adjustedY + roundFixed(tilt * angle);
                            int shift;
                            if ((polyVerts[1] & 0x2000) != 0) {
                                shift = 0;
                            } else if (!leftSide ^ flipModel) {
                                shift = -laneOffset + frontCar;
                            } else {
                                shift = laneOffset - rearRival;
                            }

                            int x0;
                            int x1;
                            if (!leftSide ^ flipModel) {
                                x0 = shift + (-polyVerts[2] + lateralOffset);
                                x1 = shift + (-polyVerts[5] + lateralOffset);
                            } else {
                                x0 = shift + (polyVerts[2] + lateralOffset);
                                x1 = shift + (polyVerts[5] + lateralOffset);
                            }
                            int bottom = top - polyVerts[10];
                            int depth = segmentDepth + angle;
                            int spriteFlags = partFlags | 0x1000;
                            int packed = packedLow | packedMid << 8 | packedHigh << 16;
                            if (leftSide) {
                                if (flipModel) {
                                    int flippedFlags = spriteFlags | 0x4000;
                                    queueDraw(x1, depth, top, x0, depth, top, x0, depth, bottom, packed,
                                            (modelIndex | 0x3000) == 12295 ? flippedFlags & ~0x4000 : flippedFlags);
                                } else {
                                    queueDraw(x0, depth, top, x1, depth, top, x1, depth, bottom, packed,
                                            (modelIndex | 0x3000) == 12295 ? spriteFlags & ~0x4000 : spriteFlags);
                                }
                            } else if (flipModel) {
                                int flippedFlags = spriteFlags | 0x4000;
                                queueDraw(depth, x1, top, depth, x0, top, depth, x0, bottom, packed,
                                        (modelIndex | 0x3000) == 12295 ? flippedFlags & ~0x4000 : flippedFlags);
                            } else {
                                queueDraw(depth, x0, top, depth, x1, top, depth, x1, bottom, packed,
                                        (modelIndex | 0x3000) == 12295 ? spriteFlags & ~0x4000 : spriteFlags);
                            }
                        }
                    }
                }
            }
        }
    }

    private static void drawBackdrop(boolean redraw, boolean overlay) {
        // The parameters are ignored. Frame 0 is always drawn at 427, 427, which is half of 854.
        sprites[39].drawFrame(graphics, 0, 427, 427, 0);
    }

    private static void setPaletteBuffer(int[] ids, int size) {
        itemIds = ids;
        hasSubItems = true;
        // The count buffer only grows. A smaller request keeps the existing array and its
        // contents.
        if (itemCounts == null || itemCounts.length < size) {
            itemCounts = new int[size];
        }
    }
}
