package com.solsatra.android.ANMP.GloftDRV5_scr854;

/**
 * Core racing game screen: pseudo-3D road projection and scene drawing.
 */
public final class GameScreen extends GameLoop implements Updatable, PlaybackControl {
    static int animationTime;
    static int stateFlags;
    static int projectionDistance;
    static byte[] sideMarkersA;
    static int[] trackParams;
    private static short sortedSpriteCount;
    static short[] trackLengths;
    static byte[] segmentCurves;
    static byte[][] segmentTypes;
    static byte[] segmentSlopes;
    static int viewAngle;
    static byte[] segmentLaneFlags;
    static int lightingMode;
    static short[] trackOffsets;
    static int gameState;
    static byte[] sideMarkersB;
    static byte[] racerCounts;
    static int roadHalfWidth;
    static boolean raceStarted;
    static int carIndex;
    static int sceneryIndex;
    static int flagTimer;
    static int startSegment;
    private static byte[] trackFlags;
    private static short[] sliceSpriteCounts;
    private static byte[] edgeTypeFlags;
    private static int cameraX;
    private static int cameraHeightOffset;
    private static int backgroundSpriteIndex;
    private static int backgroundScrollX;
    private static int skyHeight;
    private static int horizonScrollX;
    private static int backgroundWidth;
    private static int horizonLayerY;
    private static int skyColor;
    private static int groundColor;
    private static int fogColor;
    private static int fogStart;
    private static int fogEnd;
    private static int debugColorInRange;
    private static int debugColorOutOfRange;
    static Sprite[] sprites;
    private static int cameraHeight;
    private static int roadCurve;
    private static int cameraSegment;
    private static int cameraZ;
    static byte laneCount;
    static boolean sceneryVisible;
    private static byte[][] trackTables;
    private static int[] leftEdgeWidths;
    private static int[] rightEdgeWidths;
    private static int[][] roadColorsA;
    private static int[][] edgeColorsA;
    private static int[][] roadColorsB;
    private static int[][] edgeColorsB;
    private static byte[][] offTrackSegmentTypes;
    private static int[] sliceSegments;
    private static int[] sliceWorldX;
    private static int[] sliceWorldZ;
    private static int[] sliceWorldY;
    private static int[] sliceStepX;
    private static int[] sliceStepZ;
    private static int[] sliceStepY;
    private static int[] sliceScales;
    private static int[] sliceClipY;
    private static int[] sliceClipLeft;
    private static int[] sliceClipRight;
    private static Racer[][] sliceSprites;
    private static Racer[] sortedSprites;
    private static int topDrawnY;
    private static int edgeStartY;
    private static int[] sliceScreenX;
    private static int[] sliceScreenY;
    private static int[] sliceScreenWidth;
    private static int horizonY;
    static Racer player;
    static Racer[] racers;
    static Racer[] obstacles;
    static Racer ghostCar;
    static int frameCounter;
    static boolean sceneryFlipLocked;
    private static boolean sceneryFlipped;
    public static int displayMode;
    static int viewWidth;
    static int screenCenterY;
    static int viewDepth;
    private static int minSlope;
    static int viewMode;
    static int bonusScore;
    static int hudOffsetX;
    static int hudOffsetY;
    static int raceType;
    private static int[] segmentHeights;
    private static int[][] sensorRays;
    private static int sensorShift;
    static boolean ghostHidden;
    private static int[] debugPoints;
    private static int[][] debugFrames;
    private static Animator animator;

    /** Projects the road slices ahead of the camera and draws background, road, edges and sprites. */
    private static void renderScene() {
        int nextZ = 0;
        int sliceCount = 10;
        int referenceSegment;
        int segment;
        // When viewMode >= 0, projection starts two segments behind the camera and runs 12 slices
        // instead of 10. Every later loop must use the same count.
        if (viewMode >= 0) {
            segment = cameraSegment - 2;
            referenceSegment = player.segment - 2;
            sliceCount = 10 + 2;
        } else {
            segment = cameraSegment;
            referenceSegment = player.segment;
        }
        int curve = GameScreen.roadCurve;
        int slope;
        if (segment >= 0 && segment < trackLengths[player.trackIndex]) {
            slope = segmentSlopes[trackOffsets[player.trackIndex] + segment];
            // Slopes below minSlope are raised to it. Segments outside the track are drawn flat.
            if (slope < minSlope) {
                slope = minSlope;
            }
        } else {
            slope = 0;
        }
        int sliceX = -cameraX;
        int sliceZ = -cameraZ;
        int baseY = -cameraHeight;
        int referenceHeight;
        if (referenceSegment >= 0 && referenceSegment < trackLengths[player.trackIndex]) {
            int segmentSlope = segmentSlopes[trackOffsets[player.trackIndex] + referenceSegment];
            int clampedSlope = segmentSlope < minSlope ? minSlope : segmentSlope;
            int offset = player.segmentOffset;
            referenceHeight = GameLoop.sinFixed(clampedSlope) * offset;
        } else {
            referenceHeight = 0;
        }
        // The reference point is the player's own segment, less 2 when viewMode >= 0. Its height
        // is sin(slope) * segmentOffset. When the first drawn segment differs from it, a further
        // sin(slope) << 11 is added, so the fixed-point height covers that gap.
        int sliceY = baseY - (GameLoop.fromFixed(referenceSegment != segment && segment >= 0 && segment < trackLengths[player.trackIndex] ? (GameLoop.sinFixed(slope) << 11) + referenceHeight : referenceHeight) + cameraHeightOffset);
        int roadWidth = roadHalfWidth << 1;
        // horizonY starts at the bottom of the 854x480 screen and ends as the smallest projected
        // Y. It decides where the ground fill stops.
        horizonY = 480;
        int slice = 0;
        int deltaZ = 0;
        int nextLeftX = 0;
        int nextY = 0;
        // Project each road slice to screen space
        while (slice < sliceCount) {
            sliceSpriteCounts[slice] = 0;
            sortedSpriteCount = 0;
            int deltaX = -GameLoop.sinFixed(curve);
            deltaZ = GameLoop.cosFixed(slope);
            int deltaY = GameLoop.sinFixed(slope);
            sliceSegments[slice] = segment;
            sliceWorldX[slice] = sliceX;
            sliceWorldZ[slice] = sliceZ;
            sliceWorldY[slice] = sliceY;
            sliceStepX[slice] = deltaX;
            sliceStepZ[slice] = deltaZ;
            sliceStepY[slice] = deltaY;
            int leftX = sliceX - roadHalfWidth;
            // Each slice advances half of the unit step along the curve and slope. The near-plane
            // test and clipping use the advanced point.
            sliceX = (deltaX >> 1) + sliceX;
            nextZ = (deltaZ >> 1) + sliceZ;
            nextY = (deltaY >> 1) + sliceY;
            nextLeftX = sliceX - roadHalfWidth;
            sliceScreenWidth[slice] = 0;
            sliceScales[slice] = 0;
            if (nextZ >= 500) {
                // Clip the slice against the near plane
                if (sliceZ < 500) {
                    // Linear clip against the near plane at z = 500: the fraction is (500 -
                    // sliceZ) / (nextZ - sliceZ). For example, sliceZ 200 and nextZ 800 give
                    // 300/600, so leftX and sliceY move halfway toward the next slice. This also
                    // keeps the divide by sliceZ below from ever seeing a value under 500.
                    leftX += (nextLeftX - leftX) * (500 - sliceZ) / (nextZ - sliceZ);
                    sliceY += (nextY - sliceY) * (500 - sliceZ) / (nextZ - sliceZ);
                    sliceZ = 500;
                }
                int scale = GameLoop.toFixed(projectionDistance) / sliceZ;
                int screenY = screenCenterY - GameLoop.fromFixed(sliceY * scale);
                int screenX = GameLoop.fromFixed(leftX * scale) + 427;
                int screenWidth = GameLoop.fromFixed(roadWidth * scale);
                if (screenWidth < 20) {
                    // `screenWidth - 20 >> 1` is (screenWidth - 20) >> 1, because shift binds
                    // looser than minus. A width of 10 moves screenX left by 5 and becomes 20, so
                    // the road stays centred.
                    screenX += screenWidth - 20 >> 1;
                    screenWidth = 20;
                } else if (screenWidth > 2048) {
                    int excess = screenWidth - 2048;
                    // Half the excess keeps the clamped strip centred, and the cameraX term slides
                    // it with the camera. Excess 1000 with cameraX 0 shifts screenX by 500.
                    screenX += excess * cameraX / (roadHalfWidth << 1) + (excess >> 1);
                    screenWidth = 2048;
                }
                sliceScreenX[slice] = screenX;
                sliceScreenY[slice] = screenY;
                sliceScreenWidth[slice] = screenWidth;
                sliceScales[slice] = scale;
            }
            segment++;
            if (segment >= 0 && segment < trackLengths[player.trackIndex]) {
                // Curvature accumulates only when viewMode < 0. In the other view the starting
                // roadCurve is kept for every slice.
                curve = viewMode < 0 ? segmentCurves[trackOffsets[player.trackIndex] + segment] + curve : curve;
                slope = segmentSlopes[trackOffsets[player.trackIndex] + segment];
                if (slope < minSlope) {
                    slope = minSlope;
                }
            } else {
                slope = 0;
            }
            if (horizonY > sliceScreenY[slice]) {
                horizonY = sliceScreenY[slice];
            }
            slice++;
            sliceY = nextY;
            sliceZ = nextZ;
        }
        // The slice arrays are written one past the last slice, at index sliceCount. That is 13
        // entries when viewMode >= 0. A zero width and scale mark a slice that was never
        // projected.
        sliceScreenWidth[slice] = 0;
        sliceScales[slice] = 0;
        if (nextZ >= 500 && deltaZ > 0) {
            int endScale = GameLoop.toFixed(projectionDistance) / nextZ;
            int endScreenY = screenCenterY - GameLoop.fromFixed(nextY * endScale);
            int endScreenX = GameLoop.fromFixed(nextLeftX * endScale) + 427;
            int endWidth = GameLoop.fromFixed(roadWidth * endScale);
            sliceWorldX[slice] = sliceX;
            sliceWorldZ[slice] = sliceZ;
            sliceWorldY[slice] = sliceY;
            if (endWidth < 20) {
                endScreenX += endWidth - 20 >> 1;
                endWidth = 20;
            }
            sliceScreenX[slice] = endScreenX;
            sliceScreenY[slice] = endScreenY;
            sliceScreenWidth[slice] = endWidth;
            sliceScales[slice] = endScale;
            if (horizonY > sliceScreenY[slice]) {
                horizonY = sliceScreenY[slice];
            }
        }
        // The assignment inside the condition sets sceneryFlipped from the player. Then, if either
        // side marker matches, it is inverted exactly once.
        if (sceneryFlipped = player.flipped) {
            if (Racer.checkMarker(sideMarkersA[player.trackIndex], player.trackIndex)) {
                sceneryFlipped = !sceneryFlipped;
            } else if (Racer.checkMarker(sideMarkersB[player.trackIndex], player.trackIndex)) {
                sceneryFlipped = !sceneryFlipped;
            }
        }
        int layerHeight = sprites[backgroundSpriteIndex].getFrameHeight(1) + sprites[backgroundSpriteIndex].getFrameOffsetY(1);
        int groundTop = horizonLayerY + layerHeight;
        resetClip();
        if (skyHeight > 0) {
            GameLoop.setColor(skyColor);
            GameLoop.fillRect(0, 0, 854, skyHeight);
        }
        // Scrolling background layers, wrapped around their width
        int wrapWidth = GameScreen.backgroundWidth;
        // Each background layer is drawn twice, one width apart, so the scroll wraps without a
        // gap. A positive scroll starts one width to the left, and a zero scroll needs only one
        // copy.
        if (GameScreen.backgroundScrollX > 0) {
            int farX = GameScreen.backgroundScrollX - wrapWidth;
            sprites[backgroundSpriteIndex].drawFrame(GameLoop.graphics, 0, farX, skyHeight + ScreenLayout.farLayerOffsetY, 0);
            sprites[backgroundSpriteIndex].drawFrame(GameLoop.graphics, 0, farX + wrapWidth, skyHeight + ScreenLayout.farLayerOffsetY, 0);
            int nearX = GameScreen.horizonScrollX - GameScreen.backgroundWidth;
            sprites[backgroundSpriteIndex].drawFrame(GameLoop.graphics, 1, nearX, horizonLayerY + ScreenLayout.nearLayerOffsetY, 0);
            sprites[backgroundSpriteIndex].drawFrame(GameLoop.graphics, 1, nearX + GameScreen.backgroundWidth, horizonLayerY + ScreenLayout.nearLayerOffsetY, 0);
        } else if (GameScreen.backgroundScrollX < 0) {
            int farX = GameScreen.backgroundScrollX;
            sprites[backgroundSpriteIndex].drawFrame(GameLoop.graphics, 0, farX, skyHeight + ScreenLayout.farLayerOffsetY, 0);
            sprites[backgroundSpriteIndex].drawFrame(GameLoop.graphics, 0, farX + wrapWidth, skyHeight + ScreenLayout.farLayerOffsetY, 0);
            int nearX = GameScreen.horizonScrollX;
            sprites[backgroundSpriteIndex].drawFrame(GameLoop.graphics, 1, nearX, horizonLayerY + ScreenLayout.nearLayerOffsetY, 0);
            sprites[backgroundSpriteIndex].drawFrame(GameLoop.graphics, 1, nearX + GameScreen.backgroundWidth, horizonLayerY + ScreenLayout.nearLayerOffsetY, 0);
        } else {
            sprites[backgroundSpriteIndex].drawFrame(GameLoop.graphics, 0, 0, skyHeight + ScreenLayout.farLayerOffsetY, 0);
            sprites[backgroundSpriteIndex].drawFrame(GameLoop.graphics, 1, 0, horizonLayerY + ScreenLayout.nearLayerOffsetY, 0);
        }
        // The ground colour fills the gap between the bottom of the near layer and the highest
        // road slice.
        if (horizonY > groundTop) {
            GameLoop.setColor(groundColor);
            GameLoop.fillRect(0, groundTop, 854, horizonY - groundTop);
        }
        int leftEdgeX = 0;
        topDrawnY = 480;
        int evenStripes;
        if (lightingMode != 0 && lightingMode != 3) {
            evenStripes = 0;
        } else {
            evenStripes = 1;
        }
        resetClip();
        int drawCount = 10;
        if (viewMode >= 0) {
            drawCount = 10 + 2;
        }
        edgeStartY = 0;
        int clipY = 480;
        int leftNarrowing = 0;
        int offTrackIndex = 0;
        int rightEdgeX = 0;
        int prevRightNarrowing = 0;
        int edgeStarted = 0;
        int drawRightEdge = 0;
        int rightNarrowing = 0;
        int prevLeftNarrowing = 0;
        int drawLeftEdge = 0;
        // Draw road surface and edges slice by slice
        for (int row = 0; row < drawCount; row++) {
            int rowSegment = sliceSegments[row];
            int offTrack;
            byte segmentType;
            if (rowSegment >= 0 && rowSegment < trackLengths[player.trackIndex]) {
                segmentType = segmentTypes[player.trackIndex][rowSegment];
                offTrack = 0;
            } else {
                // Off-track rows read a 40-entry table per scenery, 20 entries per end of the
                // track. Variants 1 and 2 count outward from the track end, and variants 0 and 3
                // count inward. Variants 0 and 2 use the upper 20 entries. With a track length of
                // 100 and rowSegment 103, variant 1 gives 3 and variant 0 gives 20 - 3 - 1 + 20 =
                // 36. rowSegment -1 gives 19 under variant 1 and 0 under variant 3.
                int variant = getRoadsideVariant();
                if (variant == 1 || variant == 2) {
                    if (rowSegment > 0) {
                        offTrackIndex = rowSegment - trackLengths[player.trackIndex];
                    } else {
                        offTrackIndex = rowSegment + 20;
                    }
                }
                if (variant == 0 || variant == 3) {
                    if (rowSegment > 0) {
                        offTrackIndex = 20 - (rowSegment - trackLengths[player.trackIndex]) - 1;
                    } else {
                        offTrackIndex = -rowSegment - 1;
                    }
                }
                if (variant == 0 || variant == 2) {
                    offTrackIndex += 20;
                }
                // Clamp so that rows more than 20 segments past either end reuse the outermost
                // entry.
                if (offTrackIndex > 39) {
                    offTrackIndex = 39;
                }
                if (offTrackIndex < 0) {
                    offTrackIndex = 0;
                }
                segmentType = offTrackSegmentTypes[sceneryIndex][offTrackIndex];
                offTrack = 1;
            }
            // A row is drawn only when both its near and far slices were projected. Clipped slices
            // keep width 0 and are skipped here.
            if (sliceScreenWidth[row] != 0 && sliceScreenWidth[row + 1] != 0) {
                sliceClipLeft[row] = 0;
                sliceClipRight[row] = 854;
                int x0 = sliceScreenX[row];
                int y0 = sliceScreenY[row];
                int w0 = sliceScreenWidth[row];
                int x1 = sliceScreenX[row + 1];
                int y1 = sliceScreenY[row + 1];
                int w1 = sliceScreenWidth[row + 1];
                if (y0 > 480) {
                    y0 = 480;
                }
                // With bit 0 of trackFlags set, each row fills the full screen width as two halves
                // split at the road centre. Heights come from segmentHeights, read at segment + 1,
                // so that array needs an entry one past the last segment.
                if (sliceSegments[row] >= 0 && sliceSegments[row] < trackLengths[player.trackIndex] && (trackFlags[player.trackIndex] & 1) == 1) {
                    int relY0 = sliceWorldY[row] - segmentHeights[sliceSegments[row]];
                    int relY1 = sliceWorldY[row + 1] - segmentHeights[sliceSegments[row] + 1];
                    int depth = sliceWorldZ[row];
                    int fog;
                    if (depth > fogStart) {
                        // `depth - fogStart << 8` is (depth - fogStart) * 256. With fogStart 1000,
                        // fogEnd 3000 and depth 2000 the fog is 128. It is 256 at fogEnd and is
                        // not clamped beyond it, and fogEnd must differ from fogStart.
                        fog = (depth - fogStart << 8) / (fogEnd - fogStart);
                    } else {
                        fog = 0;
                    }
                    int colorType = segmentType & 0xf;
                    int parity;
                    // In lighting modes 0 and 3 the B colours go left and stripe parity follows
                    // the segment. Other modes swap A and B and shift the parity by one segment.
                    if (evenStripes != 0) {
                        parity = rowSegment & 1;
                    } else {
                        rowSegment++;
                        parity = rowSegment & 1;
                    }
                    int leftColor = blendColor(fogColor, evenStripes != 0 ? roadColorsB[colorType][parity] : roadColorsA[colorType][parity], fog);
                    int rightColor = blendColor(fogColor, evenStripes != 0 ? roadColorsA[colorType][parity] : roadColorsB[colorType][parity], fog);
                    int screenY0 = screenCenterY - GameLoop.fromFixed(relY0 * sliceScales[row]);
                    int screenY1 = screenCenterY - GameLoop.fromFixed(relY1 * sliceScales[row + 1]);
                    int centerX = sliceScreenX[row] + (sliceScreenWidth[row] >> 1);
                    if (screenY0 > screenY1) {
                        if (screenY0 > 480) {
                            screenY0 = 480;
                        }
                        if (screenY1 < 0) {
                            screenY1 = 0;
                        }
                        GameLoop.setColor(leftColor);
                        GameLoop.fillRect(0, screenY1, centerX, screenY0 - screenY1);
                        GameLoop.setColor(rightColor);
                        GameLoop.fillRect(centerX, screenY1, 854 - centerX, screenY0 - screenY1);
                    }
                    if (topDrawnY > screenY1) {
                        topDrawnY = screenY1;
                    }
                } else {
                    if (offTrack == 0) {
                        // Bits 2-3 of segmentLaneFlags give the lanes closed on the left, and bits
                        // 4-5 the lanes closed on the right. Off-track rows keep the previous
                        // row's values.
                        leftNarrowing = segmentLaneFlags[trackOffsets[player.trackIndex] + rowSegment] >> 2 & 3;
                        rightNarrowing = segmentLaneFlags[trackOffsets[player.trackIndex] + rowSegment] >> 4 & 3;
                    }
                    int narrowedW1;
                    if (leftNarrowing <= 0 && rightNarrowing <= 0) {
                        narrowedW1 = w1;
                    } else {
                        int totalNarrowing = leftNarrowing + rightNarrowing;
                        // When the closed lanes cover all lanes, the road collapses to zero width
                        // at its centre. Otherwise each side shrinks by whole lane widths. With
                        // laneCount 4, w0 200 and one lane closed each side, x0 moves right by 50
                        // and w0 becomes 100.
                        if (totalNarrowing >= laneCount) {
                            x0 += w0 >> 1;
                            narrowedW1 = 0;
                            w0 = 0;
                            x1 = (w1 >> 1) + x1;
                        } else {
                            int laneW0 = w0 / laneCount;
                            int laneW1 = w1 / laneCount;
                            int leftCut0 = laneW0 * leftNarrowing;
                            int leftCut1 = laneW1 * leftNarrowing;
                            w0 -= laneW0 * rightNarrowing + leftCut0;
                            x1 += leftCut1;
                            x0 += leftCut0;
                            narrowedW1 = w1 - (laneW1 * rightNarrowing + leftCut1);
                        }
                    }
                    // A change in narrowing restarts the edge strip, so the next edge starts from
                    // this row's own road edge. It is not joined to the previous row's edge X.
                    if (leftNarrowing != prevLeftNarrowing || rightNarrowing != prevRightNarrowing) {
                        edgeStarted = 0;
                    }
                    if (y0 >= 0 && y1 <= 480) {
                        int depth = sliceWorldZ[row];
                        int fog;
                        if (depth > fogStart) {
                            fog = (depth - fogStart << 8) / (fogEnd - fogStart);
                        } else {
                            fog = 0;
                        }
                        // A far slice lower on screen than the near one faces away from the
                        // camera. It is only recorded in sliceClipY and is not filled.
                        if (y0 < y1) {
                            clipY = GameLoop.min(y0, clipY);
                            sliceClipY[row] = clipY;
                        } else if (y0 >= y1) {
                            // The fill bottom is held one pixel above topDrawnY and at most 479. A
                            // row whose span comes out empty is skipped.
                            int bottomY = y0 >= topDrawnY ? topDrawnY - 1 : y0 >= 480 ? 479 : y0;
                            int topY = GameLoop.max(y1, 0);
                            // Edges are drawn only for segment types whose top two bits are 01.
                            if (bottomY >= topY && sliceClipRight[row] > 0 && (segmentType & 0xc0) == 64) {
                                int colorType = segmentType & 0xf;
                                int hideLeft;
                                int hideRight;
                                // Edge flags 2 and 4 each hide one side's fill, and which side
                                // depends on the stripe ordering. The first such row's Y is kept
                                // in edgeStartY.
                                if ((edgeTypeFlags[colorType] & 2) != 0) {
                                    if (evenStripes != 0) {
                                        hideLeft = 0;
                                        hideRight = 1;
                                    } else {
                                        hideLeft = 1;
                                        hideRight = 0;
                                    }
                                    if (edgeStartY == 0) {
                                        edgeStartY = y0;
                                    }
                                } else if ((edgeTypeFlags[colorType] & 4) != 0) {
                                    if (evenStripes != 0) {
                                        hideLeft = 1;
                                        hideRight = 0;
                                    } else {
                                        hideLeft = 0;
                                        hideRight = 1;
                                    }
                                    if (edgeStartY == 0) {
                                        edgeStartY = y0;
                                    }
                                } else {
                                    hideLeft = 0;
                                    hideRight = 0;
                                }
                                int parity;
                                if (evenStripes != 0) {
                                    parity = rowSegment & 1;
                                } else {
                                    rowSegment++;
                                    parity = rowSegment & 1;
                                }
                                int roadLeftColor = blendColor(fogColor, evenStripes != 0 ? roadColorsB[colorType][parity] : roadColorsA[colorType][parity], fog);
                                int edgeLeftColor = blendColor(fogColor, evenStripes != 0 ? edgeColorsB[colorType][parity] : edgeColorsA[colorType][parity], fog);
                                int roadRightColor = blendColor(fogColor, evenStripes != 0 ? roadColorsA[colorType][parity] : roadColorsB[colorType][parity], fog);
                                int edgeRightColor = blendColor(fogColor, evenStripes != 0 ? edgeColorsA[colorType][parity] : edgeColorsB[colorType][parity], fog);
                                int leftEdgeWidth = leftEdgeWidths[colorType];
                                int rightEdgeWidth = rightEdgeWidths[colorType];
                                int nextScale = sliceScales[row + 1];
                                if (offTrack == 0 && viewMode < 0) {
                                    int prevLeft;
                                    int prevRight;
                                    // The first row of an edge strip computes its outer edge from
                                    // this slice's scale. Later rows reuse the previous row's far
                                    // edge, so that consecutive rows join without gaps.
                                    if (edgeStarted == 0) {
                                        int startScale = sliceScales[row];
                                        int startLeftOffset = GameLoop.fromFixed(leftEdgeWidth * startScale);
                                        int startRightOffset = GameLoop.fromFixed(startScale * rightEdgeWidth);
                                        drawRightEdge = 1;
                                        drawLeftEdge = 1;
                                        edgeStarted = 1;
                                        prevRight = startRightOffset + (x0 + w0);
                                        prevLeft = x0 - startLeftOffset;
                                    } else {
                                        prevLeft = leftEdgeX;
                                        prevRight = rightEdgeX;
                                    }
                                    int leftOffset = GameLoop.fromFixed(leftEdgeWidth * nextScale);
                                    int rightOffset = GameLoop.fromFixed(rightEdgeWidth * nextScale);
                                    int roadLimit;
                                    if (drawLeftEdge != 0) {
                                        leftEdgeX = x1 - leftOffset;
                                        int innerX0 = x0 + 2;
                                        int innerX1 = x1 + 2;
                                        int cornerY;
                                        int limitX;
                                        int edgeX;
                                        int tipX;
                                        int splitY;
                                        if (leftEdgeX > prevLeft) {
                                            if (prevLeft < 0) {
                                                // The edge crosses x = 0 partway down the row.
                                                // cornerY is found by interpolating between the two
                                                // edge X values. The triangle then starts at x = 0.
                                                cornerY = (y0 - topY) * (0 - leftEdgeX) / (prevLeft - leftEdgeX) + topY + 1;
                                                prevLeft = 0;
                                            } else {
                                                cornerY = y0;
                                            }
                                            limitX = leftEdgeX;
                                            edgeX = leftEdgeX;
                                            tipX = leftEdgeX;
                                            splitY = cornerY;
                                        } else {
                                            cornerY = topY;
                                            limitX = prevLeft;
                                            edgeX = prevLeft;
                                            tipX = leftEdgeX < 0 ? 0 : leftEdgeX;
                                            splitY = y0;
                                        }
                                        int roadLeft = GameLoop.max(innerX0, innerX1);
                                        if (roadLeft > 0 && hideLeft == 0) {
                                            if (edgeX > 0) {
                                                GameLoop.setColor(roadLeftColor);
                                                GameLoop.fillRect(0, topY, edgeX - 0, splitY - topY);
                                            }
                                            GameLoop.setColor(edgeLeftColor);
                                            if (roadLeft > limitX) {
                                                GameLoop.fillRect(edgeX, topY, roadLeft - edgeX, y0 - topY);
                                                if (splitY < y0) {
                                                    GameLoop.fillRect(0, splitY, roadLeft - 0, y0 - splitY);
                                                }
                                            }
                                            if (limitX > 0) {
                                                // The triangle fills the diagonal between the
                                                // previous and the current outer edge, so a curving
                                                // edge has no stair steps.
                                                GameLoop.fillTriangle(prevLeft, splitY, tipX, topY, edgeX, cornerY);
                                            }
                                        }
                                        // The left road extent is passed to the right side, so the
                                        // right-hand fill never starts left of it. It is 0 when
                                        // the left edge is not drawn.
                                        roadLimit = GameLoop.max(x0, x1);
                                    } else {
                                        leftEdgeX = prevLeft;
                                        roadLimit = 0;
                                    }
                                    if (drawRightEdge != 0) {
                                        rightEdgeX = rightOffset + (x1 + narrowedW1);
                                        int innerX0 = x0 + w0 - 2;
                                        int innerX1 = x1 + narrowedW1 - 2;
                                        int cornerY;
                                        int limitX;
                                        int edgeX;
                                        int tipX;
                                        int splitY;
                                        if (rightEdgeX < prevRight) {
                                            if (prevRight > 854) {
                                                // This mirrors the left edge against the right
                                                // screen border at x = 854.
                                                cornerY = (y0 - topY) * (854 - rightEdgeX) / (prevRight - rightEdgeX) + topY + 1;
                                                tipX = 854;
                                            } else {
                                                cornerY = y0;
                                                tipX = prevRight;
                                            }
                                            prevRight = rightEdgeX;
                                            limitX = rightEdgeX;
                                            edgeX = rightEdgeX;
                                            splitY = cornerY;
                                        } else {
                                            splitY = y0;
                                            cornerY = topY;
                                            limitX = prevRight;
                                            edgeX = rightEdgeX > 854 ? 854 : rightEdgeX;
                                            tipX = prevRight;
                                        }
                                        int roadRight = GameLoop.min(innerX0, innerX1);
                                        if (roadRight < 854 && hideRight == 0) {
                                            if (limitX < 854) {
                                                GameLoop.setColor(roadRightColor);
                                                GameLoop.fillRect(limitX, topY, 854 - limitX, splitY - topY);
                                            }
                                            GameLoop.setColor(edgeRightColor);
                                            if (roadRight < prevRight) {
                                                if (roadRight >= roadLimit) {
                                                    roadLimit = roadRight;
                                                }
                                                GameLoop.fillRect(roadLimit, topY, limitX - roadLimit, y0 - topY);
                                                if (splitY < y0) {
                                                    GameLoop.fillRect(roadLimit, splitY, 854 - roadLimit, y0 - splitY);
                                                }
                                            }
                                            if (prevRight < 854) {
                                                GameLoop.fillTriangle(tipX, splitY, edgeX, topY, limitX, cornerY);
                                            }
                                        }
                                    } else {
                                        rightEdgeX = prevRight;
                                    }
                                } else {
                                    // In the chase view, and on off-track rows, both halves are
                                    // filled with one fixed colour and no edge strips are drawn.
                                    int centerX = sliceScreenX[row] + (sliceScreenWidth[row] >> 1);
                                    if (hideLeft == 0 && hideRight == 0) {
                                        GameLoop.setColor(8551275);
                                        GameLoop.fillRect(0, topY, centerX, y0 - topY);
                                        int rightStart = centerX + 0;
                                        centerX += 0;
                                        GameLoop.fillRect(rightStart, topY, 854 - centerX, y0 - topY);
                                    }
                                }
                            }
                        }
                    }
                    // Bit 0x20 of the segment type ends the current edge strip after this row.
                    if ((segmentType & 0x20) != 0) {
                        edgeStarted = 0;
                        prevLeftNarrowing = leftNarrowing;
                        prevRightNarrowing = rightNarrowing;
                    } else {
                        prevLeftNarrowing = leftNarrowing;
                        prevRightNarrowing = rightNarrowing;
                    }
                }
            }
        }
        // Every car and obstacle is placed into the slice sprite buckets before any row is drawn.
        // Obstacle slots may be null. The player is placed last.
        for (int i = 0; i < racerCounts[raceType]; i++) {
            placeRacer(racers[i]);
        }
        for (int i = 0; i < 5; i++) {
            if (obstacles[i] != null) {
                placeRacer(obstacles[i]);
            }
        }
        if (!ghostHidden) {
            placeRacer(ghostCar);
        }
        placeRacer(player);
        // This is a tenth of the lateral drift over the first three slices. It offsets the far
        // ends of the debug sensor rays.
        sensorShift = (sliceWorldX[3] - sliceWorldX[0]) / 10;
        int row = 10;
        if (viewMode >= 0) {
            row = 10 + 2;
        }
        // Draw scenery and sprites from far to near
        while (--row >= 0) {
            resetClip();
            int rowSegment = sliceSegments[row];
            if (rowSegment >= 0 && rowSegment < trackLengths[player.trackIndex] && viewMode < 0) {
                // The side facing away is drawn before this slice's objects and the other side
                // after them. Which side is which depends on whether the slice rises on screen.
                if (sliceScreenY[row] < sliceScreenY[row + 1]) {
                    drawSliceSide(row, false);
                } else {
                    drawSliceSide(row, true);
                }
                drawSliceObjects(row, false);
                if (sliceScreenY[row] < sliceScreenY[row + 1]) {
                    drawSliceSide(row, true);
                } else {
                    drawSliceSide(row, false);
                }
            } else {
                // The 0x800 flag is set once a slice reaches 10 segments past the track end. It is
                // cleared, and flagTimer reset, at segment -6.
                if (sliceSegments[row] == trackLengths[player.trackIndex] + 10) {
                    stateFlags |= 0x800;
                } else if (sliceSegments[row] == -6) {
                    stateFlags &= ~0x800;
                    flagTimer = 0;
                }
                int scenerySegment = sliceSegments[row];
                if (sliceSegments[row] >= 0 && sliceSegments[row] < trackLengths[player.trackIndex]) {
                    drawScenery(scenerySegment, false, true, false);
                } else {
                    // Under these view angles, or when the scenery is flipped in the chase view,
                    // the out-of-track scenery index is mirrored within its 20-segment margin.
                    // With a length of 100, segment 103 becomes 117, and segment -1 becomes -20.
                    if ((viewAngle > 256 && viewAngle < 1280 || viewAngle < -768 && viewAngle > -1792) && viewMode < 0 || sceneryFlipped && viewMode >= 0 && !sceneryFlipLocked) {
                        if (sliceSegments[row] >= trackLengths[player.trackIndex]) {
                            short length = trackLengths[player.trackIndex];
                            scenerySegment = 20 - (scenerySegment - trackLengths[player.trackIndex]) + length;
                        } else if (sliceSegments[row] < 0) {
                            scenerySegment = -20 - scenerySegment - 1;
                        }
                    }
                    drawScenery(scenerySegment, false, GameScreen.sceneryVisible, false);
                }
                drawSliceObjects(row, true);
            }
            // The animator runs once per frame, after all farther rows and just before the nearest
            // row's sprites.
            if (row == 0) {
                animator.update(animationTime);
                if (animator.getCurrent() != null && animator.getState() != -1 && !animator.isStopped()) {
                    animator.play();
                }
            }
            // sliceSprites has buckets for rows 0 to 12 only.
            if (row <= 12) {
                Racer[] bucket = sliceSprites[row];
                short count = sliceSpriteCounts[row];
                for (int k = 0; k < count; k++) {
                    // A sprite is drawn at once only while nothing is deferred, or while the
                    // single deferred one has sortLayer 0. After that every later sprite joins the
                    // depth sort.
                    if (sortedSpriteCount <= 1 && (sortedSpriteCount != 1 || sortedSprites[0].sortLayer == 0)) {
                        bucket[k].draw();
                    } else {
                        sortedSprites[sortedSpriteCount] = bucket[k];
                        sortedSpriteCount++;
                    }
                }
            }
        }
        // Sort the deferred sprites by depth before drawing them
        if (sortedSpriteCount > 1) {
            // This is a bubble sort by ascending depth. Equal depths keep their bucket order, and
            // lower depth is drawn first.
            for (int pass = 1; pass < sortedSpriteCount; pass++) {
                for (int j = 0; j < sortedSpriteCount - 1; j++) {
                    if (sortedSprites[j].depth > sortedSprites[j + 1].depth) {
                        Racer swap = sortedSprites[j];
                        sortedSprites[j] = sortedSprites[j + 1];
                        sortedSprites[j + 1] = swap;
                    }
                }
            }
        }
        for (int i = 0; i < sortedSpriteCount; i++) {
            sortedSprites[i].draw();
        }
        resetClip();
        // Debug overlays
        if (player.debugLevel > 2) {
            resetClip();
            // The clip is inset by one pixel on each side, which keeps the debug lines off the
            // border.
            GameLoop.setClip(GameLoop.graphics, 1, 1, 852, 478);
            for (int ray = 0; ray < 5; ray++) {
                int dirX = GameLoop.sinFixed(sensorRays[ray][0]) << 4;
                int dirY = GameLoop.cosFixed(sensorRays[ray][0]) << 4;
                int length = (sensorRays[ray][1] + 60) / 10;
                // Rays with angles from 624 to 1416 get the in-range colour.
                if (sensorRays[ray][0] >= 624 && sensorRays[ray][0] <= 1416) {
                    GameLoop.graphics.setColor(debugColorInRange);
                } else {
                    GameLoop.graphics.setColor(debugColorOutOfRange);
                }
                GraphicsContext canvas = GameLoop.graphics;
                int startX = GameLoop.fromFixed(dirX * 20) + 427;
                int startY = GameLoop.fromFixed(dirY * 20) + 250;
                int endBaseX = sensorShift + 427;
                GameLoop.drawLine(canvas, startX, startY, GameLoop.fromFixed(dirX * length) + endBaseX, GameLoop.fromFixed(dirY * length) + 250);
            }
            if (player.debugLevel > 3) {
                // This cycles 8 debug frames, each held for 2 frame ticks.
                int frame = frameCounter >> 1 & 7;
                int[] indices = debugFrames[frame];
                for (int i = 0; i < indices.length; i++) {
                    int base = indices[i] * 3;
                    int px = debugPoints[base] + player.screenX - player.lean * 15;
                    int py = debugPoints[base + 1] + player.screenY;
                    int endY = 480 - debugPoints[base + 2];
                    // Points are projected toward a vanishing point at (427, 125). The py == 125
                    // case returns px directly to avoid dividing by zero.
                    int endX = py == 125 ? px : 427 - GameLoop.fromFixed(GameLoop.toFixed(427 - px) / (125 - py) * (125 - endY));
                    GameLoop.graphics.setColor(15259800);
                    GameLoop.drawLine(GameLoop.graphics, px, py, endX, endY);
                }
            }
        }
    }
}
