/*
 * Builds and drives a driving scene on top of GameCanvas: it turns the junction ahead of the
 * player into road triangles and scenery objects, places other cars in the same tile space,
 * animates a tutorial overlay, and draws HUD markers. All state is static and shared between these
 * methods. buildJunction records the triangle span of each junction tile in tileTriangleRange
 * right after the player's road tiles, at slots from roadLength onward, and placeCar uses the same
 * numbering, with roadLength + 10 as the junction's central tile. updateTutorial is meant to run
 * once per frame; it steps several small state machines and reports when the tutorial has been
 * closed.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public final class GameScene extends GameCanvas implements GameListener, GameCallback {
    static int blinkStep;
    static Sprite[] sprites;
    static int tickCounter;
    static int drawOffset;
    static int laneWidth;
    /**
     * Junction reached at each end of a road, indexed by road; buildJunction uses endJunction when
     * the heading is 1 or 2, startJunction otherwise.
     */
    static byte[] endJunction;
    static byte[] startJunction;
    static short[] roadLength;
    static short[] roadDataStart;
    static byte[] tileLengths;
    static int roadTotal;
    static int roadColorA;
    static int roadColorB;
    static int roadHalfWidth;
    static int tileLength;
    static int triangleCount;
    static int viewOffset;
    static int currentJunction;
    /**
     * Per junction, 16 bits holding eight 2-bit lane counts, two for each direction 0..3;
     * buildJunction multiplies each count by laneWidth to get how far that side of the road is
     * narrowed.
     */
    static short[] junctionLanes;
    /**
     * Per junction, the road linked in each of the four directions; 255 means no road, and
     * buildJunction also checks for values above 128.
     */
    static int[][] junctionLinks;
    static short[][][] junctionObjects;
    static boolean vertical;
    static int turnMask;
    static int routeIndex;
    static int targetX;
    static int targetY;
    static int[] leftBorderWidth;
    static int[] rightBorderWidth;
    static int[][] leftBorderColors;
    static int[][] rightBorderColors;
    /**
     * Per junction and tile, a style byte whose low four bits select the entries of the border
     * width and color tables.
     */
    static byte[][] tileStyles;
    /**
     * Number of tiles the camera sits behind the car; placeCar reads slot 2 when cameraMode is
     * zero or more and slot 0 otherwise.
     */
    static int[] cameraBackTiles;
    static int mapCenterX;
    static int mapCenterY;
    static Vehicle player;
    static int delayTimer;
    static boolean delayActive;
    /**
     * Per road, object codes per tile; buildJunction and placeCar's neighbours skip the codes 0
     * and 2048, and slots past the road's length are read for the tiles of the junction.
     */
    static short[][] roadObjects;
    private static int[] tutorial;
    private static int tutorialAlpha;
    private static int tutorialSlideY;
    private static int leftPanelX;
    private static int rightPanelX;
    private static String tutorialText;
    /**
     * Line break table read with stride lineStride; slot 1 of each record holds the character
     * position where that line ends.
     */
    private static short[] textBreaks;
    private static int lineBase;
    private static int lineEnd;
    private static int currentLine;
    private static int lineStart;
    private static int revealedChars;
    private static int nextBreak;
    public static SpriteAnimator animPlayer;
    static final int[] pauseItems = {44, 43, 44, 52, 42};
    static final int[] settingsItems = {42, 191, 76, 46, 77};
    static final int[] settingsItemsAlt = {69, 191, 76, 46, 77};
    static final int[] titleItems = {203, 80, 81, 79, 183, 9, 83};
    static final int[] extraItems = {1, 6, 3, 137, 7, 14};
    public static long lastTimestamp = 0L;
    public static final int[][] defaultLayout = {{4}};
    static int cameraMode;
    /**
     * Pairs of triangle counts per tile: slot 2n holds the count before tile n was emitted and
     * slot 2n + 1 the count after it, so the difference is that tile's triangle range.
     */
    static int[] tileTriangleRange;
    static int roadDepth;
    static int forcedTurn;
    static int gameMode;
    static int[] route;
    static boolean turnChosen;
    public static final int skipKey;
    public static final int closeKey;
    /**
     * Five animation states for the tutorial: 0 fade in, 1 slide, 2 left panel, 3 right panel, 4
     * text reveal; 1 means running, 2 means sliding out and -1 means gone, for the panels.
     */
    private static int[] tutorialStates;
    private static int leftPanelItem;
    private static int rightPanelItem;
    private static final int lineStride;
    public static boolean tutorialSkippable;
    public static boolean tutorialClosable;

    // Builds the geometry of a junction: 20 tiles along one axis, 20 along the other.
    static void buildJunction(int junction, boolean recount) {
        // left and right are assigned again for each of the first 20 tiles, and the second half
        // reads the values left by tile 19 to size the wide tiles at index 8 and 11.
        int left = -roadHalfWidth;
        int right = roadHalfWidth;
        int halfWidth = roadHalfWidth;
        int negHalfWidth = -roadHalfWidth;
        currentJunction = junction;
        player.junction = junction;
        // Shifts the strip so that tile 10 starts at the origin: with tileLength 100, tile 0
        // starts at -1000 and tile 10 at 0, so tiles 9 and 10 straddle the crossing point.
        viewOffset = tileLength * 10;
        turnMask = 0;
        turnChosen = false;
        // With recount set, roadTotal becomes the sum of the tile lengths of the player's road,
        // and drawOffset is reset further down.
        if (recount) {
            roadTotal = 0;
            for (int t = 0; t < roadLength[player.road]; t++) {
                roadTotal += tileLengths[roadDataStart[player.road] + t];
            }
        }
        int highInset3;
        int lowInset3;
        // Each direction that has a road gets two insets from its pair of 2-bit fields; for
        // example, low bits 2 and next bits 1 in the lanes value give direction 0 a low inset of 2
        // * laneWidth and a high inset of laneWidth. A missing road leaves both insets at 0.
        if (junctionLinks[junction][3] != 255) {
            lowInset3 = (junctionLanes[junction] >> 14 & 3) * laneWidth;
            highInset3 = (junctionLanes[junction] >> 12 & 3) * laneWidth;
        } else {
            highInset3 = 0;
            lowInset3 = 0;
        }
        int highInset1;
        int lowInset1;
        if (junctionLinks[junction][1] != 255) {
            lowInset1 = (junctionLanes[junction] >> 6 & 3) * laneWidth;
            highInset1 = (junctionLanes[junction] >> 4 & 3) * laneWidth;
        } else {
            highInset1 = 0;
            lowInset1 = 0;
        }
        int lowInset0;
        int highInset0;
        if (junctionLinks[junction][0] != 255) {
            highInset0 = (junctionLanes[junction] >> 2 & 3) * laneWidth;
            lowInset0 = (junctionLanes[junction] & 3) * laneWidth;
        } else {
            lowInset0 = 0;
            highInset0 = 0;
        }
        int lowInset2;
        int highInset2;
        if (junctionLinks[junction][2] != 255) {
            highInset2 = (junctionLanes[junction] >> 10 & 3) * laneWidth;
            lowInset2 = (junctionLanes[junction] >> 8 & 3) * laneWidth;
        } else {
            lowInset2 = 0;
            highInset2 = 0;
        }
        // Directions turn clockwise in steps of one, so with heading 0 the left exit is 3,
        // straight on is 0 and the right exit is 1.
        int leftDir = (player.heading + 3) % 4;
        int aheadDir = player.heading;
        int rightDir = (player.heading + 1) % 4;
        boolean[] blocked = new boolean[4];
        for (int dir = 0; dir < 4; dir++) {
            if (isExitBlocked(junction, dir)) {
                blocked[dir] = true;
            }
        }
        // turnMask bits: 1 = left, 2 = ahead, 4 = right
        if (forcedTurn == -1 && gameMode != 7) {
            if (junctionLinks[junction][leftDir] != 255 && !blocked[leftDir]) {
                turnMask |= 1;
            }
            if (junctionLinks[junction][aheadDir] != 255 && !blocked[aheadDir]) {
                turnMask |= 2;
            }
            if (junctionLinks[junction][rightDir] != 255 && !blocked[rightDir]) {
                turnMask |= 4;
            }
        } else {
            byte nextJunction;
            if (player.heading != 0 && player.heading != 3) {
                nextJunction = endJunction[player.road];
            } else {
                nextJunction = startJunction[player.road];
            }
            int leftLink = junctionLinks[nextJunction][leftDir];
            int aheadLink = junctionLinks[nextJunction][aheadDir];
            int rightLink = junctionLinks[nextJunction][rightDir];
            turnMask = 0;
            // In modes 3 and 7 only the exit that leads to the next junction on the route is
            // allowed, whether or not it is blocked; other modes allow every existing exit that
            // isn't blocked.
            if (gameMode != 3 && gameMode != 7) {
                if (leftLink != 255 && !blocked[leftDir]) {
                    turnMask |= 1;
                }
                if (aheadLink != 255 && !blocked[aheadDir]) {
                    turnMask |= 2;
                }
                if (rightLink != 255 && !blocked[rightDir]) {
                    turnMask |= 4;
                }
            } else {
                int routeTarget = nextRouteJunction(player.road, route, routeIndex);
                if (leftLink == routeTarget) {
                    turnMask |= 1;
                }
                if (aheadLink == routeTarget) {
                    turnMask |= 2;
                }
                if (rightLink == routeTarget) {
                    turnMask |= 4;
                }
            }
            // Turn hints are refreshed only on this path, after turnMask has been rebuilt from the
            // next junction.
            updateTurnHints();
        }
        if (recount) {
            drawOffset = 0;
        }
        int shift;
        // A negative roadPos moves the whole junction back by the road's length plus the 20
        // junction tiles, in 2048 units per tile: with roadLength 30 the shift is -(50 << 11) =
        // -102400.
        if (player.roadPos < 0) {
            shift = -(roadLength[player.road] + 20 << 11);
        } else {
            shift = 0;
        }
        Vehicle playerRef = player;
        // Adding 4 before the modulo keeps the entry direction in 0..3 for results from -4 upward.
        int entryDir = (Vehicle.headingOf(currentJunction, player.road) + 4) % 4;
        int entryLink = junctionLinks[junction][entryDir];
        // The shift changes sign for a reversed player, or when the entry link is above 128 but
        // still a real road.
        if (player.reversed || entryLink > 128 && entryLink != 255) {
            shift = -shift;
        }
        int shiftY;
        // The shift goes on the y axis for a vertical layout and on the x axis otherwise, and
        // every vertex below adds both parts.
        if (vertical) {
            shiftY = shift;
        } else {
            shiftY = 0;
        }
        int shiftX;
        if (vertical) {
            shiftX = 0;
        } else {
            shiftX = shift;
        }
        // Tiles 0..19 run along the y axis between the roads in directions 3 and 1; tiles 20..39
        // run along the x axis between directions 0 and 2. Tiles 9 and 10 of each half form the
        // crossing.
        for (int tile = 0; tile < 40; tile++) {
            boolean firstHalf;
            if (tile < 20) {
                firstHalf = true;
            } else {
                firstHalf = false;
            }
            // The span starts at the running triangleCount, placed after the player's road tiles,
            // so roadLength + tile is this tile's slot in the shared numbering.
            tileTriangleRange[roadLength[player.road] + tile << 1] = triangleCount;
            int color;
            // Road color and border side alternate per tile with opposite parity, and both phases
            // are swapped when the player is reversed, so the stripes match the road the player
            // comes from.
            if ((player.reversed ? (tile + 1) % 2 : tile % 2) == 0) {
                color = roadColorA;
            } else {
                color = roadColorB;
            }
            int style = tileStyles[currentJunction][tile] & 0xf;
            int side;
            if (player.reversed) {
                side = tile & 1;
            } else {
                side = tile + 1 & 1;
            }
            int leftColor = leftBorderColors[style][side];
            int rightColor = rightBorderColors[style][side];
            int leftWidth = leftBorderWidth[style];
            int rightWidth = rightBorderWidth[style];
            if (firstHalf) {
                int highInset;
                int lowInset;
                // Tiles 0..7 take the narrowing of the direction 3 road and tiles 8..19 that of
                // direction 1.
                if (tile < 8) {
                    highInset = highInset3;
                    lowInset = lowInset3;
                } else {
                    highInset = highInset1;
                    lowInset = lowInset1;
                }
                left = -roadHalfWidth + lowInset;
                right = roadHalfWidth - highInset;
                int y0 = -viewOffset + tileLength * tile + shiftY;
                int y1 = y0 + tileLength;
                // With no road in direction 3, tiles 0..8 aren't drawn, and with none in direction
                // 1, tiles 11..19 aren't; the crossing tiles 9 and 10 are always drawn.
                if ((junctionLinks[currentJunction][3] != 255 || tile >= 9) && (junctionLinks[currentJunction][1] != 255 || tile <= 10)) {
                    addTriangle(left + shiftX, y0 + 0, roadDepth, right + shiftX, y1 + 0, roadDepth, left + shiftX, y1 + 0, roadDepth, color, 514);
                    addTriangle(left + shiftX, y0 + 0, roadDepth, right + shiftX, y0 + 0, roadDepth, right + shiftX, y1 + 0, roadDepth, color, 513);
                    if (tile != 9 && tile != 10) {
                        addTriangle(left - leftWidth + shiftX, y0, roadDepth, left + shiftX, y1, roadDepth, left - leftWidth + shiftX, y1, roadDepth, leftColor, 514);
                        addTriangle(left - leftWidth + shiftX, y0, roadDepth, left + shiftX, y0, roadDepth, left + shiftX, y1, roadDepth, leftColor, 514);
                        addTriangle(right + rightWidth + shiftX, y0, roadDepth, right + rightWidth + shiftX, y1, roadDepth, right + shiftX, y1, roadDepth, rightColor, 514);
                        addTriangle(right + rightWidth + shiftX, y0, roadDepth, right + shiftX, y1, roadDepth, right + shiftX, y0, roadDepth, rightColor, 514);
                    } else {
                        // On the crossing tiles a border is drawn only on a side that has no
                        // crossing road. At tile 9 it starts one border width earlier when
                        // direction 3 is missing, and at tile 10 it ends one border width later
                        // when direction 1 is missing.
                        if (junctionLinks[currentJunction][0] == 255) {
                            addTriangle(left - leftWidth + shiftX, y0 - (junctionLinks[currentJunction][3] == 255 && tile == 9 ? leftWidth : 0), roadDepth, left + shiftX,
                                    (junctionLinks[currentJunction][1] == 255 && tile == 10 ? leftWidth : 0) + y1, roadDepth, left - leftWidth + shiftX,
                                    (junctionLinks[currentJunction][1] == 255 && tile == 10 ? leftWidth : 0) + y1, roadDepth, leftColor, 514);
                            addTriangle(left - leftWidth + shiftX, y0 - (junctionLinks[currentJunction][3] == 255 && tile == 9 ? leftWidth : 0), roadDepth, left + shiftX,
                                    y0 - (junctionLinks[currentJunction][3] == 255 && tile == 9 ? leftWidth : 0), roadDepth, left + shiftX,
                                    (junctionLinks[currentJunction][1] == 255 && tile == 10 ? leftWidth : 0) + y1, roadDepth, leftColor, 514);
                        }
                        if (junctionLinks[currentJunction][2] == 255) {
                            addTriangle(right + rightWidth + shiftX, y0 - (junctionLinks[currentJunction][3] == 255 && tile == 9 ? rightWidth : 0), roadDepth, right + rightWidth + shiftX,
                                    (junctionLinks[currentJunction][1] == 255 && tile == 10 ? rightWidth : 0) + y1, roadDepth, right + shiftX,
                                    (junctionLinks[currentJunction][1] == 255 && tile == 10 ? rightWidth : 0) + y1, roadDepth, rightColor, 514);
                            addTriangle(right + rightWidth + shiftX, y0 - (junctionLinks[currentJunction][3] == 255 && tile == 9 ? rightWidth : 0), roadDepth, right + shiftX,
                                    (junctionLinks[currentJunction][1] == 255 && tile == 10 ? rightWidth : 0) + y1, roadDepth, right + shiftX,
                                    y0 - (junctionLinks[currentJunction][3] == 255 && tile == 9 ? rightWidth : 0), roadDepth, rightColor, 514);
                        }
                    }
                    for (int obj = 0; obj < junctionObjects[currentJunction][tile].length; obj++) {
                        addObject(false, junctionObjects[currentJunction][tile][obj], -1, tile, lowInset, highInset, firstHalf, 128, shiftX, -viewOffset + shiftY, roadDepth, 0, false, false);
                    }
                }
                // At tile 10, each blocked side exit 1 and 3 gets a marker object; the code
                // switches to 12290 instead of 12289 when exit 2 is blocked and gameMode isn't 1.
                // These calls pass the opposite half flag and swap shiftX and shiftY compared with
                // the other calls in this half.
                if (tile == 10) {
                    int variant;
                    if (gameMode != 1 && isExitBlocked(currentJunction, 2)) {
                        variant = 1;
                    } else {
                        variant = 0;
                    }
                    if (isExitBlocked(currentJunction, 1)) {
                        addObject(false, (variant != 0 ? 12290 : 12289) | 0x3800, -1, tile, lowInset, highInset, !firstHalf, 256, shiftY, -viewOffset + shiftX, roadDepth,
                                0, false, false);
                    }
                    if (isExitBlocked(currentJunction, 3)) {
                        addObject(false, (variant != 0 ? 12290 : 12289) | 0x3000, -1, tile, lowInset, highInset, !firstHalf, 256, shiftY, -viewOffset + shiftX, roadDepth,
                                0, false, false);
                    }
                }
                // Objects of the roads attached at each end are copied in as well. Tiles 0..9 read
                // slots roadLength + 10 .. roadLength + 19 of the direction 3 road, and tiles
                // 10..19 read slots 0..9 of the direction 1 road. These calls use the raw shift on
                // the second axis.
                if (tile < 10) {
                    int linked = junctionLinks[currentJunction][3];
                    if (linked != 255) {
                        int roadTile = roadLength[linked] + tile + 10;
                        if (roadObjects[linked][roadTile] != 0 && roadObjects[linked][roadTile] != 2048) {
                            addObject(false, roadObjects[linked][roadTile], -1, tile, lowInset, highInset, firstHalf, -2147483392, 0, -viewOffset + shift, roadDepth, 0, false,
                                    false);
                        }
                    }
                } else {
                    int linked = junctionLinks[currentJunction][1];
                    if (linked != 255) {
                        int roadTile = tile - 10;
                        if (roadObjects[linked][roadTile] != 0 && roadObjects[linked][roadTile] != 2048) {
                            addObject(false, roadObjects[linked][roadTile], -1, tile, lowInset, highInset, firstHalf, -2147483392, 0, -viewOffset + shift, roadDepth, 0, false,
                                    false);
                        }
                    }
                }
                // Closes this tile's span with the count after every triangle and object it added.
                tileTriangleRange[(roadLength[player.road] + tile << 1) + 1] = triangleCount;
            } else {
                int index = tile - 20;
                int lowInset;
                int highInset;
                // Indices 0..7 take the narrowing of direction 0 and indices 8..19 that of
                // direction 2.
                if (index < 8) {
                    lowInset = lowInset0;
                    highInset = highInset0;
                } else {
                    lowInset = lowInset2;
                    highInset = highInset2;
                }
                int top = roadHalfWidth - highInset;
                int bottom = -roadHalfWidth + lowInset;
                int x1;
                int x0;
                // The tiles beside the crossing are stretched to meet the edges of the other road.
                // With tileLength 100, roadHalfWidth 60 and no insets, index 8 spans -200..-60 and
                // index 11 spans 60..200, against -100..100 for indices 9 and 10.
                if (index == 8) {
                    x0 = -viewOffset + tileLength * index + shiftX;
                    x1 = tileLength + x0 + (tileLength + left);
                } else if (index == 11) {
                    x0 = -viewOffset + tileLength * index - (tileLength - right) + shiftX;
                    x1 = tileLength + x0 + (tileLength - right);
                } else {
                    x0 = -viewOffset + tileLength * index + shiftX;
                    x1 = tileLength + x0;
                }
                // Same clipping as in the first half: with no road in direction 0 the indices 0..8
                // are skipped, and with none in direction 2 the indices 11..19 are skipped.
                if ((junctionLinks[currentJunction][0] != 255 || index >= 9) && (junctionLinks[currentJunction][2] != 255 || index <= 10)) {
                    addTriangle(x0 + 0, top + shiftY, roadDepth, x0 + 0, bottom + shiftY, roadDepth, x1 + 0, bottom + shiftY, roadDepth, color, 514);
                    addTriangle(x0 + 0, top + shiftY, roadDepth, x1 + 0, bottom + shiftY, roadDepth, x1 + 0, top + shiftY, roadDepth, color, 514);
                    if (index != 9 && index != 10) {
                        addTriangle(x0, top + leftWidth + shiftY, roadDepth, x0, top + shiftY, roadDepth, x1, top + shiftY, roadDepth, leftColor, 514);
                        addTriangle(x0, top + leftWidth + shiftY, roadDepth, x1, top + shiftY, roadDepth, x1, top + leftWidth + shiftY, roadDepth, leftColor, 514);
                        addTriangle(x0, bottom - rightWidth + shiftY, roadDepth, x1, bottom + shiftY, roadDepth, x0, bottom + shiftY, roadDepth, rightColor, 514);
                        addTriangle(x0, bottom - rightWidth + shiftY, roadDepth, x1, bottom - rightWidth + shiftY, roadDepth, x1, bottom + shiftY, roadDepth, rightColor, 514);
                    } else {
                        // On the crossing, the top border is drawn only when direction 1 has no
                        // road and the bottom border only when direction 3 has none.
                        if (junctionLinks[currentJunction][1] == 255) {
                            addTriangle(x0, top + leftWidth + shiftY, roadDepth, x0, top + shiftY, roadDepth, x1, top + shiftY, roadDepth, leftColor, 514);
                            addTriangle(x0, top + leftWidth + shiftY, roadDepth, x1, top + shiftY, roadDepth, x1, top + leftWidth + shiftY, roadDepth, leftColor, 514);
                        }
                        if (junctionLinks[currentJunction][3] == 255) {
                            addTriangle(x0, bottom - rightWidth + shiftY, roadDepth, x1, bottom + shiftY, roadDepth, x0, bottom + shiftY, roadDepth, rightColor, 514);
                            addTriangle(x0, bottom - rightWidth + shiftY, roadDepth, x1, bottom - rightWidth + shiftY, roadDepth, x1, bottom + shiftY, roadDepth, rightColor, 514);
                        }
                    }
                    for (int obj = 0; obj < junctionObjects[currentJunction][tile].length; obj++) {
                        // The insets are passed in the order high, low here, the reverse of the
                        // first half.
                        addObject(false, junctionObjects[currentJunction][tile][obj], -1, index, highInset, lowInset, firstHalf, 128, shiftY, -viewOffset + shiftX, roadDepth, 0, false, false);
                    }
                }
                // Index 10 places the markers for blocked exits 0 and 2, and uses the blocked
                // state of exit 1 to choose the object code.
                if (index == 10) {
                    int variant;
                    if (gameMode != 1 && isExitBlocked(currentJunction, 1)) {
                        variant = 1;
                    } else {
                        variant = 0;
                    }
                    if (isExitBlocked(currentJunction, 0)) {
                        addObject(false, (variant != 0 ? 12290 : 12289) | 0x3800, -1, index, highInset, lowInset, !firstHalf, 256, 0, -viewOffset + shift, roadDepth, 0,
                                false, false);
                    }
                    if (isExitBlocked(currentJunction, 2)) {
                        addObject(false, (variant != 0 ? 12290 : 12289) | 0x3000, -1, index, highInset, lowInset, !firstHalf, 256, 0, -viewOffset + shift, roadDepth, 0,
                                false, false);
                    }
                }
                // Tiles 20..29 read slots roadLength + 10 .. + 19 of the direction 0 road, and
                // tiles 30..39 read slots 0..9 of the direction 2 road.
                if (tile < 30) {
                    int linked = junctionLinks[currentJunction][0];
                    if (linked != 255) {
                        int roadTile = roadLength[linked] + (tile - 10);
                        if (roadObjects[linked][roadTile] != 0 && roadObjects[linked][roadTile] != 2048) {
                            addObject(false, roadObjects[linked][roadTile], -1, index, highInset, lowInset, firstHalf, -2147483392, shiftY, -viewOffset + shiftX, roadDepth, 0, false,
                                    false);
                        }
                    }
                } else {
                    int linked = junctionLinks[currentJunction][2];
                    if (linked != 255) {
                        int roadTile = tile - 10 - 20;
                        if (roadObjects[linked][roadTile] != 0 && roadObjects[linked][roadTile] != 2048) {
                            addObject(false, roadObjects[linked][roadTile], -1, index, highInset, lowInset, firstHalf, -2147483392, shiftY, -viewOffset + shiftX, roadDepth, 0, false,
                                    false);
                        }
                    }
                }
                tileTriangleRange[(roadLength[player.road] + tile << 1) + 1] = triangleCount;
            }
        }
    }

    // Places another car relative to the player's road or the roads leaving the next junction.
    static void placeCar(Vehicle car) {
        // Invisible cars are skipped, so addCar is never reached for them.
        if (car.visible) {
            int camIndex;
            if (cameraMode >= 0) {
                camIndex = 2;
            } else {
                camIndex = 0;
            }
            int heading = player.heading;
            int offset;
            int tileIndex;
            int lateral;
            if (player.road == car.road) {
                // An oncoming car on the player's road is mirrored: with roadLength 30, roadPos 5
                // and 3 tiles behind the camera, it lands on tile 30 - 1 - 5 - 3 = 21, with offset
                // 2048 - tileOffset inside the tile.
                if (car.reversed != player.reversed) {
                    tileIndex = roadLength[car.road] - 1 - car.roadPos - cameraBackTiles[camIndex];
                    offset = 2048 - car.tileOffset;
                    lateral = car.lateral;
                } else {
                    tileIndex = car.roadPos - cameraBackTiles[camIndex];
                    offset = car.tileOffset;
                    lateral = car.lateral;
                }
            } else {
                int distance = player.distanceTo(car);
                // Cars on other roads are ignored outside a window of one tile behind and seven
                // tiles (14336) ahead, and also when their road isn't the left, right or straight
                // exit of the player's junction.
                if (distance < -2048 || distance > 14336) {
                    return;
                }
                int ahead;
                int onRight;
                int onLeft;
                if (roadToLeft(player.junction, heading) == car.road) {
                    ahead = 0;
                    onRight = 0;
                    onLeft = 1;
                } else if (roadToRight(player.junction, heading) == car.road) {
                    ahead = 0;
                    onRight = 1;
                    onLeft = 0;
                } else {
                    if (roadAhead(player.junction, heading) != car.road) {
                        return;
                    }
                    ahead = 1;
                    onRight = 0;
                    onLeft = 0;
                }
                if (ahead != 0) {
                    // A car on the road ahead counts from the junction center roadLength + 10. A
                    // negative roadPos counts up from -10, and a positive one is mirrored from
                    // that road's far end, with the tile offset flipped.
                    if (car.roadPos < 0) {
                        int tilePos = car.roadPos + 10;
                        tileIndex = roadLength[player.road] + 10 - cameraBackTiles[camIndex] + tilePos;
                        offset = car.tileOffset;
                        lateral = car.lateral;
                    } else {
                        int tilePos = roadLength[car.road] + 10 - car.roadPos - 1;
                        tileIndex = roadLength[player.road] + 10 - cameraBackTiles[camIndex] + tilePos;
                        offset = 2048 - car.tileOffset;
                        lateral = car.lateral;
                    }
                } else if (onLeft == 0 && onRight == 0) {
                    lateral = 0;
                    offset = 0;
                    tileIndex = 0;
                } else {
                    // A car on a side road is set at the junction's central tile, one tile earlier
                    // or later depending on the sign of its lateral offset and the side. Its
                    // position along the side road becomes the lateral value, so the car crosses
                    // the player's path.
                    int playerEnd = roadLength[player.road] + 10;
                    int otherEnd = roadLength[car.road] + 10;
                    if (onLeft != 0) {
                        if (car.lateral >= 0) {
                            tileIndex = playerEnd - cameraBackTiles[camIndex];
                            offset = car.lateral;
                        } else {
                            tileIndex = playerEnd - 1 - cameraBackTiles[camIndex];
                            offset = car.lateral + 2048;
                        }
                    } else if (onRight != 0) {
                        if (car.lateral >= 0) {
                            tileIndex = playerEnd - 1 - cameraBackTiles[camIndex];
                            offset = 2048 - car.lateral;
                        } else {
                            tileIndex = playerEnd - cameraBackTiles[camIndex];
                            offset = -car.lateral;
                        }
                    } else {
                        offset = 0;
                        tileIndex = 0;
                    }
                    // Distance along the side road in 2048 units per tile: roadPos -3 gives (-3 +
                    // 10) * 2048 + tileOffset = 14336 + tileOffset. The sign flips when isFlipped
                    // reports the two headings run against each other.
                    lateral = (car.roadPos - (car.roadPos < 0 ? -10 : otherEnd)) * 2048 + car.tileOffset;
                    if (car.isFlipped(heading, car.heading)) {
                        lateral = -lateral;
                    }
                }
            }
            addCar(car, tileIndex, lateral, offset, true);
        }
    }

    // Advances the tutorial panel animations; returns true once the tutorial is closed.
    public static boolean updateTutorial(boolean ignoreSkipKey) {
        // Keys 5 and 11 always advance a skippable tutorial; skipKey does so only while
        // ignoreSkipKey is false.
        if (tutorialSkippable && (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(skipKey) && !ignoreSkipKey)) {
            advanceTutorial();
            Util.setSoftKeys(11, 1, 1);
        }
        // The close key drops the tutorial at once and skips every animation step for this call.
        if (tutorialClosable && GameCanvas.isKeyPressed(closeKey)) {
            tutorial = null;
            Util.setSoftKeys(11, 1, 1);
        } else {
            // Each step calls approach with a signed step and ends only when the result equals the
            // target exactly. The fade to 255 starts the slide from -240, and the slide's end
            // calls advanceTutorial.
            if (tutorialStates[0] == 1 && 255 == (tutorialAlpha = approach(tutorialAlpha, 255, 16))) {
                tutorialStates[0] = 0;
                tutorialStates[1] = 1;
                tutorialSlideY = -240;
            }
            if (tutorialStates[1] == 1 && (tutorialSlideY = approach(tutorialSlideY, 0, 24)) == 0) {
                tutorialStates[1] = 0;
                advanceTutorial();
            }
            // Panels slide in to 0 and then call onPanelShown. Sliding out, the left panel goes to
            // -100 and the right to 100, then the panel's item is cleared and the tutorial
            // advances.
            if (tutorialStates[2] == 1) {
                if ((leftPanelX = approach(leftPanelX, 0, 10)) == 0) {
                    tutorialStates[2] = 0;
                    onPanelShown();
                }
            } else if (tutorialStates[2] == 2 && -100 == (leftPanelX = approach(leftPanelX, -100, -20))) {
                tutorialStates[2] = -1;
                leftPanelItem = -1;
                advanceTutorial();
            }
            if (tutorialStates[3] == 1) {
                if ((rightPanelX = approach(rightPanelX, 0, -10)) == 0) {
                    tutorialStates[3] = 0;
                    onPanelShown();
                }
            } else if (tutorialStates[3] == 2 && 100 == (rightPanelX = approach(rightPanelX, 100, 20))) {
                tutorialStates[3] = -1;
                rightPanelItem = -1;
                advanceTutorial();
            }
            // The text grows by four characters per call, capped at its length: a 10-character
            // text shows 4, 8 and then 10, and the tutorial becomes skippable on that third call.
            if (tutorialStates[4] == 1) {
                revealedChars = GameCanvas.min(revealedChars + 4, tutorialText.length());
                if (revealedChars == tutorialText.length()) {
                    tutorialStates[4] = 0;
                    tutorialSkippable = true;
                }
                // The loop can pass several short lines in one call. nextBreak becomes -1 on the
                // last line, and that stops the loop.
                while (nextBreak >= 0 && revealedChars >= nextBreak) {
                    currentLine++;
                    nextBreak = currentLine + lineBase == lineEnd ? -1 : (int) textBreaks[(currentLine + lineBase - 1) * lineStride + 1];
                    lineStart = textBreaks[(currentLine - 1) * lineStride + 1];
                }
            }
        }
        // The soft keys follow the result: cleared once the tutorial is gone, otherwise set for
        // the open tutorial.
        if (tutorial == null) {
            Util.clearSoftKeys(0);
        } else {
            Util.setSoftKeys(9, 0, 1);
        }
        return tutorial == null;
    }

    /**
     * Linear search on the first column of entryTable; returns the first matching row index, or -1
     * when no row matches.
     */
    static final int findEntry(int id) {
        int index;
        for (index = 0; index < entryTable.length; index++) {
            if (entryTable[index][0] == id) {
                return index;
            }
        }
        index = -1;
        return index;
    }

    /**
     * Restarts the delay from zero and marks it active; neither field is read in this class.
     */
    static final void resetDelay() {
        delayTimer = 0;
        delayActive = true;
    }

    // Draws the target marker on the minimap, or on its edge when out of range.
    static final void drawMapMarker(int x, int y) {
        drawMapBase(x, y);
        // The minimap center is drawn at (36, 37), so a target at the map center lands there, and
        // the marker is drawn only while it stays inside the box 3..70 by 4..71.
        int markerX = 36 - mapCenterX + targetX;
        int markerY = 37 - mapCenterY + targetY;
        if (markerX >= 3 && markerY >= 4 && markerX <= 70 && markerY <= 71) {
            Vehicle.hudSprite.drawFrame(GameCanvas.graphics, 40, markerX, markerY, 0);
        } else {
            // Outside the box, the direction to the target is turned into an angle and kept within
            // -1024..1024 by taking 2048 off larger values. The marker is then drawn 33 pixels
            // from the center on that bearing, pinned to the map's rim.
            int angle = (Util.angle(targetX - mapCenterX, targetY - mapCenterY) << 3) - 512;
            if (angle > 1024) {
                angle = angle - 1024 - 1024;
            }
            int edgeX = -GameCanvas.fromFixed(GameCanvas.sin(angle) * 33);
            int edgeY = GameCanvas.fromFixed(GameCanvas.cos(angle) * 33);
            Vehicle.hudSprite.drawFrame(GameCanvas.graphics, 40, edgeX + 36, edgeY + 37, 0);
        }
    }

    static void drawIndicator(int x, int y, int type) {
        int animLength = sprites[38].getAnimLength(1);
        // type 1 plays animations 14 and 15 with an offset of -3; any other type plays 18 and 19
        // with -4.
        int frame = GameCanvas.frameCounter % (animLength << 1) >> 1;
        int nextAnim;
        int anim;
        if (type == 1) {
            nextAnim = 15;
            anim = 14;
        } else {
            nextAnim = 19;
            anim = 18;
        }
        animPlayer.setAnim(GameCanvas.graphics, sprites[40], anim, nextAnim, x, y, 0, anim == 14 ? -3 : -4, 0, 0, false);
        animPlayer.render();
    }

    static final void drawArrow(int x, int y, int scale, int dir) {
        // Directions are turned by three quarter turns of 512 each: dir 0 gives 1536, which wraps
        // to -512. The color cycles through three values as blinkStep moves through its remainders
        // mod 3.
        int angle = (dir + 3) % 4 * 512;
        drawRotatedArrow(x, y, -1, angle > 1024 ? angle - 1024 - 1024 : angle, scale, blinkStep % 3 == 1 ? 16271440 : blinkStep % 3 == 2 ? 4223224 : 16777215);
    }
}
