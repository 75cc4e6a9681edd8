/*
 * Packs settings and progress into a fixed-layout byte record and persists it, draws one road
 * segment's sprite layers as quads, draws the soft-key bar, sets up a shared byte-array IO window,
 * and draws a dotted route between two points on the lane network. All methods work on shared
 * static state: the player vehicle, per-lane tables (rowCounts, tileFlags,
 * cellFlags2/cellParams/cellExtra), per-node path tables (pathX, pathY, nodeWidths, terrainTypes)
 * and per-bank sprite part data (frameCounts, frameData). Before saveGame runs, bankData,
 * cellScores, cellStates and cellFlags must be allocated at the sizes it indexes. The IO fields
 * only hold the window that setIOData or initIO sets.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

/**
 * Main gameplay screen.
 */
public final class GameScreen extends GameCanvas implements GameListener, TrackerCallback {

    /**
     * Read by drawSoftKeys to pick the right soft-key bar width.
     */
    static int screenId;
    static boolean hasSelection;
    static int selectedUnit;
    static int difficulty;
    static boolean isIntro;
    static boolean canPlay;
    static Sprite[] sprites;
    static int bgmId;
    static short bonusScore;
    static int animSpeed;
    static boolean hasBadge;
    static boolean hasBonus;
    static boolean vibrateOn;
    static boolean optionEnabled;
    static byte clearedBits;
    static byte flagsB;
    static int bufferState;
    /**
     * Per-lane flags; bit 0 turns on the per-segment rowOffsets depth correction in
     * drawSpriteFrame.
     */
    static byte[] tileFlags;
    /**
     * Segment count per lane, used to mirror a segment index when the player is flipped (index
     * becomes count - 1 - index).
     */
    static short[] rowCounts;
    static int halfTile;
    /**
     * Maps a slot k (0..entryCount-1) to an entry index; animTable[entry][0] then gives that
     * entry's cell index into ownerIds and partSourceF.
     */
    static byte[] entryOrder;
    static int[] ownerIds;
    static int[] partSourceF;
    static int[] lastCols;
    static byte[] animationModeB;
    static byte[][] animTable;
    static boolean altLayout;
    static int[][] routeCheckpoints;
    static int modeIndex;
    static int[][] extraIndexA;
    /**
     * Per-node coordinate tables indexed by progress along the node; drawPath reads pathX and
     * pathY at the same index to place each dot.
     */
    static short[][] pathX;
    static short[][] pathY;
    /**
     * Length of each node's path in progress units, used to reverse a progress value measured from
     * the other end.
     */
    static short[] nodeWidths;
    static byte[] terrainTypes;
    /**
     * frameCounts[bank] is the number of parts in a bank, and frameData[bank] packs them as
     * consecutive groups of 11 shorts.
     */
    static byte[] frameCounts;
    static short[][] frameData;
    static Vehicle player;
    static int[] cursorPath;
    static int[] inputBuffer;
    static boolean hasSubItems;
    /**
     * Points at the part being drawn, only while a type-2 part is being drawn; it is reset to null
     * after every part.
     */
    static short[] currentFrame;
    public static byte avgFrameTime;
    static int gameStarted;
    static int hudSubMode;
    static short[][] cellFlags2;
    static short[][] cellParams;
    static short[][] cellExtra;
    public static boolean cheatsEnabled;
    /**
     * Shared IO window: ioData is the array, and reading runs from ioOffset up to, but not
     * including, ioEnd.
     */
    public static byte[] ioData;
    public static int ioOffset;
    public static int ioEnd;
    static final int[] menuWidths = {44, 43, 44, 52, 42};
    static final int[][] cellLayout = {{1, 1}, {0, 1}, {2, 1}, {3, 1}, {0, 2}, {1, 2}, {2, 2}, {4, 1}, {4, 2}};
    static final int[] menuTextIds = {203, 80, 81, 79, 183, 9, 83};
    static final int[] pauseMenuItems = {1, 11, 6, 3, 137, 7, 14};
    static final int[] pauseMenuItemsExtended = {1, 319, 116, 3, 137, 7, 14};
    static final int[] pauseMenuItemsShort = {1, 116, 3, 137, 7, 14};
    /**
     * Fixed when the class loads; saveGame copies exactly this many bytes of bankData into the
     * record, starting at index 13.
     */
    static final int bankCount = GameScreen.bankDefinitions.length;
    static int lastAction = 0;
    static int languageIndex = 0;
    static boolean autoFire;
    static int trackId;
    static int entryCount;
    static int currentEntry;
    static int lastHitX;
    static int focusRow;
    static int layoutMode;
    static int activeUnitIndex;
    static byte[][] cellStates;
    static int[][] cellScores;
    static int[] rowOffsets;
    static int iconOffsetX;
    static int iconOffsetY;
    static final int headerOffsetA;
    static final int headerOffsetB;
    static final int headerOffsetC;
    static final int bonusOffset;
    static final int headerOffsetE;
    static final int headerOffsetF;
    static final int cellScoreOffset;
    static final int cellStateOffset;
    static final int cursorXOffset;
    static final int cursorYOffset;
    static final int dragOffset;
    static final int flagsOffset;
    static final int headerOffsetM;
    static final int headerOffsetN;
    static final int headerOffsetO;
    static final int headerOffsetP;
    static final int headerOffsetQ;
    static final int cheatOffset;
    static final int headerOffsetS;
    static final int headerOffsetT;
    static final int headerOffsetU;
    static final int headerOffsetV;
    /**
     * Size of the save buffer; every offset written by saveGame must lie below it.
     */
    static final int headerLength;
    static boolean cameraEnabled;
    static byte stateFlags;
    static byte doneBits;
    static byte progressBits;
    static short bestScore;
    static byte extraLives;
    static byte flagsE;
    static byte[] cellFlags;
    static byte[] bankData;

    // ======================================================================
    // Save game data — writes player state into a byte buffer
    // ======================================================================
    /**
     * Serialises the current game state into a byte array and persists it
     * as the "Drv5" record.
     */
    public static void saveGame(boolean unusedFlag) {
        byte[] saveData = new byte[headerLength];
        // Index 33 is set to zero explicitly; every other index saveGame does not write keeps
        // Java's default of zero.
        saveData[33] = (byte) 0;
        saveData[1] = (byte) languageIndex;
        saveData[2] = (byte) (vibrateOn ? 1 : 0);
        saveData[3] = (byte) (hasBadge ? 1 : 0);
        saveData[cheatOffset] = (byte) (cheatsEnabled ? 1 : 0);
        saveData[7] = (byte) (isIntro ? 1 : 0);
        saveData[8] = (byte) (canPlay ? 1 : 0);
        saveData[4] = (byte) (hasBonus ? 1 : 0);
        // Stored inverted: 0 when autoFire is on, 1 when it is off.
        saveData[9] = (byte) (autoFire ? 0 : 1);

        // Clamps the static field itself, not just the saved copy, so the in-memory value also
        // changes once it exceeds 99999999.
        if (iconOffsetX > 99999999) iconOffsetX = 99999999;
        // Stored big-endian over four bytes; for example 0x01020304 becomes 01, 02, 03, 04.
        saveData[headerOffsetE] = (byte)(iconOffsetX >> 24 & 255);
        saveData[headerOffsetE + 1] = (byte)(iconOffsetX >> 16 & 255);
        saveData[headerOffsetE + 2] = (byte)(iconOffsetX >> 8 & 255);
        saveData[headerOffsetE + 3] = (byte)(iconOffsetX >> 0 & 255);
        // iconOffsetY uses the same big-endian layout but is not clamped.
        saveData[headerOffsetF] = (byte)(iconOffsetY >> 24 & 255);
        saveData[headerOffsetF + 1] = (byte)(iconOffsetY >> 16 & 255);
        saveData[headerOffsetF + 2] = (byte)(iconOffsetY >> 8 & 255);
        saveData[headerOffsetF + 3] = (byte)(iconOffsetY >> 0 & 255);

        // Single-byte fields keep only the low 8 bits of each int, so a value of 300 would be
        // saved as 44.
        saveData[10] = (byte) difficulty;
        saveData[11] = (byte) bgmId;
        saveData[12] = (byte) animSpeed;

        // Write bank data bytes
        int bankLen = bankCount;
        // bankData must hold at least bankCount bytes, or the copy throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < bankLen; i++) {
            saveData[i + 13] = bankData[i];
        }

        // Write scores and state fields
        saveData[headerOffsetA + 0] = (byte)(bestScore >> 8 & 255);
        // Short fields are written big-endian in two bytes, high byte first.
        saveData[headerOffsetA + 1] = (byte)(bestScore >> 0 & 255);
        saveData[headerOffsetB] = extraLives;
        saveData[headerOffsetC] = flagsE;
        saveData[bonusOffset + 0] = (byte)(bonusScore >> 8 & 255);
        saveData[bonusOffset + 1] = (byte)(bonusScore >> 0 & 255);

        // Write cell scores
        for (int r = 0; r < hudLayouts.length; r++) {
            // Each row takes 80 bytes (20 ints of 4 bytes each), so row 1, column 2 starts at
            // cellScoreOffset + 80 + 8 = cellScoreOffset + 88. Every row needs at least 20
            // columns, and there must be hudLayouts.length rows.
            for (int c = 0; c < 20; c++) {
                saveData[cellScoreOffset + r * 4 * 20 + c * 4] = (byte)(cellScores[r][c] >> 24 & 255);
                saveData[cellScoreOffset + r * 4 * 20 + c * 4 + 1] = (byte)(cellScores[r][c] >> 16 & 255);
                saveData[cellScoreOffset + r * 4 * 20 + c * 4 + 2] = (byte)(cellScores[r][c] >> 8 & 255);
                saveData[cellScoreOffset + r * 4 * 20 + c * 4 + 3] = (byte)(cellScores[r][c] >> 0 & 255);
            }
        }
        for (int r = 0; r < hudLayouts.length; r++) {
            for (int c = 0; c < 20; c++) {
                // States use one byte per cell, so row r begins at cellStateOffset + r * 20.
                saveData[cellStateOffset + r * 20 + c] = cellStates[r][c];
            }
        }
        // Only the low byte of modeIndex and currentEntry is kept.
        saveData[cursorXOffset] = (byte)(modeIndex & 255);
        saveData[cursorYOffset] = (byte)(currentEntry & 255);
        saveData[dragOffset] = (byte) (altLayout ? 1 : 0);
        for (int r = 0; r < hudLayouts.length; r++) {
            saveData[flagsOffset + r] = cellFlags[r];
        }

        saveData[headerOffsetM] = clearedBits;
        saveData[headerOffsetN] = flagsB;
        saveData[headerOffsetO] = (byte) gameStarted;
        saveData[headerOffsetP] = (byte) hudSubMode;
        saveData[headerOffsetQ] = stateFlags;
        saveData[headerOffsetS] = doneBits;
        saveData[headerOffsetT] = (byte) lastAction;
        saveData[headerOffsetU] = progressBits;
        saveData[headerOffsetV] = avgFrameTime;

        // Persists the finished buffer through GameCanvas.saveRecord under a fixed record name.
        GameCanvas.saveRecord("Drv5", saveData);
    }

    // ======================================================================
    // Sprite part rendering for one road segment
    // ======================================================================
    /**
     * Draws the sprite layers of one road segment: the base sprite plus
     * marker layers for entries, checkpoints and per-segment extras,
     * mirrored when the view or the sprite is flipped.
     */
    static void drawSpriteFrame(boolean applyRowOffset, int baseSprite, int reservedArg, int segment, int leftEdge,
            int rightEdge, boolean flipX, int extraFlags, int offset, int baseAngle, int depthOffset,
            int scaleAngle, boolean allowMirror, boolean flipSprite) {
        // Mirroring applies only when the player is flipped, a track is active and the caller
        // allows it; each part angle a then becomes 2048 - a.
        int flipFlag = (player.flipped && trackId >= 0 && allowMirror) ? 1 : 0;
        // One 11-short buffer is reused for every part; part[0] holds the part type and part[1]
        // its flags.
        short[] part = new short[11];
        int layerScale = GameCanvas.getScale(scaleAngle);
        // Each segment shifts rotation by 2048 units; for example, segment 3 with baseAngle 100
        // gives 6244.
        int rowBase = baseAngle + segment * 2048;
        int layerCount = 1;

        // Apply the row offset for segments of flagged tiles
        int actualDepthOffset = (allowMirror && applyRowOffset && (tileFlags[player.lane2] & 1) == 1 && segment >= 0
                && segment < rowCounts[player.lane2])
                ? (depthOffset - rowOffsets[segment]) : depthOffset;

        // Collect the layers to draw: bit 1 base, 2 finish, 4 checkpoint, 8 entry marker, 16 segment extra
        int extraKey;
        int layerMask;
        // Without an active track and camera, only the base sprite is drawn and extraKey is
        // unused.
        if (trackId >= 0 && cameraEnabled) {
            if (player.flipped) {
                // Flipped lanes count segments from the far end; with 10 segments, segment 2 maps
                // to 7. The +10 then skips the first ten slots of the per-lane extra tables.
                extraKey = (rowCounts[player.lane2] - 1) - segment;
            } else {
                extraKey = segment;
            }
            extraKey += 10;

            // A segment extra is drawn only when its sprite value is neither 0 nor 2048.
            if (cellFlags2[player.lane2][extraKey] != 0 && cellFlags2[player.lane2][extraKey] != 2048) {
                layerMask = 1 | 16;
                layerCount = 1 + 1;
            } else {
                layerMask = 1;
            }

            if (layoutMode == 1) {
                // Mode 1: add markers for entries placed on this segment
                for (int k = 0; k < entryCount; k++) {
                    byte entryIdx = entryOrder[k];
                    byte cellIdx = animTable[entryIdx][0];
                    // An entry adds a marker only if its mode is not 4, if mode 1 entries are also
                    // the selected current entry in the matching buffer state, if it belongs to
                    // the player's lane, and if its segment (mirrored when flipped) is this one.
                    if ((animationModeB[entryIdx] != 1
                            || bufferState == cellLayout[modeIndex][1] && k == currentEntry && hasSelection && !altLayout)
                            && animationModeB[entryIdx] != 4
                            && ownerIds[cellIdx] == player.lane2
                            && segment == (player.flipped ? (rowCounts[player.lane2] - 1) - partSourceF[cellIdx] : partSourceF[cellIdx])) {
                        // Mode 3 sets bit 8. Other entries set bit 2 unless traffic is blocked,
                        // but layerCount still rises. Several entries setting the same bit draw it
                        // once, because the loop clears each bit when it uses it.
                        if (animationModeB[entryIdx] == 3) {
                            layerMask |= 8;
                        } else if (!isTrafficBlocked(selectedUnit, entryIdx)) {
                            layerMask |= 2;
                        }
                        layerCount++;
                    }
                }
            } else {
                if (isCurrentCheckpoint(segment)) {
                    layerMask |= 4;
                    layerCount++;
                }
                if (isAtFinish(segment)) {
                    layerCount++;
                    layerMask |= 2;
                }
            }
        } else {
            extraKey = 0;
            layerCount = 1;
            layerMask = 1;
        }

        // Sprite part render loop
        for (int layer = 0; layer < layerCount; layer++) {
            int spriteIdx;

            if ((layerMask & 1) != 0) {
                layerMask &= ~1;
                spriteIdx = baseSprite;
            } else if ((layerMask & 4) != 0) {
                layerMask &= ~4;
                spriteIdx = 12303;
            } else if ((layerMask & 2) != 0) {
                // The choice between the two finish sprites depends on whether lapIndex is still
                // before the last checkpoint of the active unit's route.
                spriteIdx = player.lapIndex < routeCheckpoints[activeUnitIndex].length - 1 ? 12291 : 12288;
                layerMask &= ~2;
            } else if ((layerMask & 8) != 0) {
                layerMask &= ~8;
                spriteIdx = 12293;
            } else {
                if ((layerMask & 16) == 0) {
                    continue;
                }
                // Segment extra: sprite with its own offset and depth
                short extraSprite = cellFlags2[player.lane2][extraKey];
                layerMask &= ~16;
                int dispX = cellParams[player.lane2][extraKey];
                // The segment extra shifts depth and lateral offset for its own pass. Its bit
                // comes last, so no other layer sees the change; its shift is negated on flipped
                // lanes.
                actualDepthOffset += cellExtra[player.lane2][extraKey];
                if (player.flipped) {
                    dispX = -dispX;
                }
                offset += dispX;
                spriteIdx = extraSprite;
            }

            // Only ids whose top nibble is 0x3000 or 0x2000 are drawn. Bit 0x800 requests a flip,
            // and the low 11 bits select the bank; for example, 0x2805 is bank 5, flipped. A
            // 0x2000 id with bank 0 draws nothing.
            if (spriteIdx != 0 && ((0xf000 & spriteIdx) == 0x3000 || (0xf000 & spriteIdx) == 0x2000)) {
                boolean drawFlipX = ((spriteIdx & 0x800) != 0) ^ flipSprite;
                int bankIdx = spriteIdx & 0x7ff;
                if ((spriteIdx & 0xf000) != 0x2000 || bankIdx != 0) {
                    int color = 0;
                    // color persists across the parts of one bank, so a type-0 part sets the color
                    // for the parts after it.
                    for (int partIdx = 0; partIdx < frameCounts[bankIdx]; partIdx++) {
                        copyShortRange(frameData[bankIdx], part, partIdx * 11 + 0, 0, 11);
                        int partFlags = extraFlags | part[1];

                        if (part[0] == 0) {
                            // Packs part[2], part[3] and part[4] into one value, with part[2] as
                            // the highest byte.
                            color = part[4] + (part[3] << 8) + (part[2] << 16);
                        } else if (part[0] == 2) {
                            currentFrame = part;

                            // A type-2 part is three points, each stored as a lateral position, an
                            // angle and a depth: (part[2], part[3], part[4]), (part[5], part[6],
                            // part[7]) and (part[8], part[9], part[10]).
                            int angle1 = flipFlag != 0 ? 2048 - part[3] : part[3];
                            int angle2 = flipFlag != 0 ? 2048 - part[6] : part[6];
                            int angle3 = flipFlag != 0 ? 2048 - part[9] : part[9];

                            // Each depth adds the segment depth offset plus the point's angle
                            // scaled by the layer scale for scaleAngle.
                            int depth1 = part[4] + actualDepthOffset + GameCanvas.unscale(layerScale * angle1);
                            int depth2 = part[7] + actualDepthOffset + GameCanvas.unscale(layerScale * angle2);
                            int depth3 = part[10] + actualDepthOffset + GameCanvas.unscale(layerScale * angle3);

                            int edge3;
                            int edge2;
                            int edge1;
                            // Flag 0x2000 in part[1] anchors the part at zero. Otherwise the edge
                            // is the left or right margin measured from halfTile, depending on
                            // orientation.
                            if ((part[1] & 0x2000) != 0) {
                                edge3 = 0;
                                edge2 = 0;
                                edge1 = 0;
                            } else {
                                if (!flipX ^ drawFlipX) {
                                    edge3 = -halfTile + leftEdge;
                                } else {
                                    edge3 = halfTile - rightEdge;
                                }
                                edge2 = edge3;
                                edge1 = edge3;
                            }

                            int depthA;
                            int angleB;
                            int posB;
                            int posA;
                            int posC;
                            // This branch is taken when flipX equals drawFlipX; positions are then
                            // negated. The locals are reassigned so the calls below receive the
                            // three points in the order each branch expects, and flag 0x1000
                            // selects a different assignment.
                            if (!flipX ^ drawFlipX) {
                                int pos1 = edge1 + (-part[2] + offset);
                                posA = edge2 + (-part[5] + offset);
                                posC = edge3 + (-part[8] + offset);
                                if ((partFlags & 0x1000) != 0) {
                                    depthA = depth2;
                                    angleB = angle1;
                                    posB = pos1;
                                    posC = pos1;
                                } else {
                                    depthA = depth1;
                                    posB = posA;
                                    depth1 = depth2;
                                    angleB = angle2;
                                    angle2 = angle1;
                                    posA = pos1;
                                    angle1 = angle3;
                                }
                            } else {
                                posA = edge1 + (part[2] + offset);
                                posB = edge2 + (part[5] + offset);
                                posC = edge3 + (part[8] + offset);
                                depthA = depth1;
                                depth1 = depth2;
                                angleB = angle2;
                                angle2 = angle1;
                                angle1 = angle3;
                            }
                            int rotA = angle2 + rowBase;
                            int rotB = angleB + rowBase;
                            int rotC = angle1 + rowBase;

                            // When flipX is set, positions come before rotations in each point's
                            // arguments; otherwise rotations come first. Every call ORs bit 1 into
                            // the flags.
                            if (flipX) {
                                if (drawFlipX) {
                                    if ((partFlags & 0x1000) != 0) {
                                        drawSpriteQuad(posA, rotA, depthA, posB, rotB, depth1, posC, rotC, depth3, color, partFlags | 1);
                                    } else {
                                        drawSpriteQuad(posC, rotC, depth3, posB, rotB, depth1, posA, rotA, depthA, color, partFlags | 1);
                                    }
                                } else {
                                    drawSpriteQuad(posA, rotA, depthA, posB, rotB, depth1, posC, rotC, depth3, color, partFlags | 1);
                                }
                            } else if (drawFlipX) {
                                if ((partFlags & 0x1000) != 0) {
                                    drawSpriteQuad(rotA, posA, depthA, rotB, posB, depth1, rotC, posC, depth3, color, partFlags | 1);
                                } else {
                                    drawSpriteQuad(rotC, posC, depth3, rotB, posB, depth1, rotA, posA, depthA, color, partFlags | 1);
                                }
                            } else {
                                drawSpriteQuad(rotA, posA, depthA, rotB, posB, depth1, rotC, posC, depth3, color, partFlags | 1);
                            }
                        } else if (part[0] == 4) {
                            int colorLo = part[8] & 255;
                            int colorHi = part[8] >> 8 & 127;
                            short mediaTag = part[9];

                            int angle = flipFlag != 0 ? 2048 - part[3] : part[3];
                            int depth = part[4] + actualDepthOffset + GameCanvas.unscale(layerScale * angle);

                            int edgeA;
                            int edgeB;
                            if ((part[1] & 0x2000) != 0) {
                                edgeA = 0;
                                edgeB = 0;
                            } else {
                                if (!flipX ^ drawFlipX) {
                                    edgeA = -halfTile + leftEdge;
                                } else {
                                    edgeA = halfTile - rightEdge;
                                }
                                edgeB = edgeA;
                            }

                            int posEnd;
                            int posStart;
                            if (!flipX ^ drawFlipX) {
                                posStart = edgeB + (-part[2] + offset);
                                posEnd = edgeA + (-part[5] + offset);
                            } else {
                                posStart = edgeB + (part[2] + offset);
                                posEnd = edgeA + (part[5] + offset);
                            }

                            // The third point drops the depth by part[10], which gives the strip
                            // its height.
                            int depthEnd = depth - part[10];
                            int rot = rowBase + angle;
                            // Strips always carry flag 0x1000. The flipped paths add 0x4000, and
                            // the bank whose id with 0x3000 equals 12295 has 0x4000 cleared in
                            // every path.
                            int quadFlags = partFlags | 0x1000;

                            if (flipX) {
                                if (drawFlipX) {
                                    int mirroredFlags = quadFlags | 0x4000;
                                    drawSpriteQuad(posEnd, rot, depth, posStart, rot, depth, posStart, rot, depthEnd,
                                            colorLo | colorHi << 8 | mediaTag << 16,
                                            (bankIdx | 0x3000) == 12295 ? mirroredFlags & ~0x4000 : mirroredFlags);
                                } else {
                                    drawSpriteQuad(posStart, rot, depth, posEnd, rot, depth, posEnd, rot, depthEnd,
                                            colorLo | colorHi << 8 | mediaTag << 16,
                                            (bankIdx | 0x3000) == 12295 ? quadFlags & ~0x4000 : quadFlags);
                                }
                            } else if (drawFlipX) {
                                int mirroredFlags = quadFlags | 0x4000;
                                drawSpriteQuad(rot, posEnd, depth, rot, posStart, depth, rot, posStart, depthEnd,
                                        colorLo | colorHi << 8 | mediaTag << 16,
                                        (bankIdx | 0x3000) == 12295 ? mirroredFlags & ~0x4000 : mirroredFlags);
                            } else {
                                drawSpriteQuad(rot, posStart, depth, rot, posEnd, depth, rot, posEnd, depthEnd,
                                        colorLo | colorHi << 8 | mediaTag << 16,
                                        (bankIdx | 0x3000) == 12295 ? quadFlags & ~0x4000 : quadFlags);
                            }
                        }
                        // Cleared after every part, whatever its type.
                        currentFrame = null;
                    }
                }
            }
        }
    }

    // ======================================================================
    // Draw soft-key prompt bar -- draws left/right key icons
    // ======================================================================
    /**
     * Draws the soft-key bar at the bottom of the screen using sprite
     * frames 0 and 1.
     */
    static void drawSoftKeys(boolean showLeft, boolean showRight) {
        // Draw soft-key backdrop using frame 0
        sprites[39].paintFrame(GameCanvas.graphics, 0, 200, 200, 0);

        if (showLeft) {
            // Left soft key sprite (frame 1)
            sprites[39].paintFrame(GameCanvas.graphics, 1, 200, 200, 0);
        }
        if (showRight) {
            // The listed screens get an 85-wide right soft-key bar; every other screen gets 160.
            // Both are drawn at 230.
            int rSoftKeyWidth = (screenId == 38 || screenId == 39 || screenId == 74 || screenId == 75
                    || screenId == 8 || screenId == 9) ? 85 : 160;
            drawSoftKeyBar(rSoftKeyWidth, 230);
        }
    }

    // ======================================================================
    // IO buffer setup from the given offset to the end of the data
    // ======================================================================
    public static void setIOData(byte[] data, int off) {
        // The window runs from off to the end of the array.
        initIO(data, off, data.length - off);
    }

    public static void initIO(byte[] data, int off, int len) {
        // Each precondition is checked through GameCanvas.assertTrue with its own message before
        // any field changes.
        GameCanvas.assertTrue(data != null, "IO_init:data==null");
        GameCanvas.assertTrue(off >= 0, "IO_init:off<0");
        GameCanvas.assertTrue(len >= 0, "IO_init:len<0");
        GameCanvas.assertTrue(off + len <= data.length, "IO_init:off+len>data.length");

        // Stores the array reference itself, not a copy.
        ioData = data;
        ioOffset = off;
        ioEnd = off + len;
    }

    // ======================================================================
    // Stores the path buffer and makes sure the input buffer is large enough
    // ======================================================================
    static void setPathBuffer(int[] path, int len) {
        // Keeps the caller's array by reference. inputBuffer only grows: it is replaced by a new
        // zeroed array when shorter than len and is never shrunk.
        cursorPath = path;
        hasSubItems = true;
        if (inputBuffer == null || inputBuffer.length < len) {
            inputBuffer = new int[len];
        }
    }

    // ======================================================================
    // Draws a dotted route along the given path entries
    // ======================================================================
    /**
     * Renders dot markers along the route from the player (or the active
     * unit in layout mode 8) to the destination.
     */
    final static void drawPath(int[] unitEntries, int pathLen, int originX, int originY) {
        // An empty or negative length draws nothing.
        if (pathLen <= 0) return;

        GameCanvas.graphics.setColor(4780112);

        int startIdx = 1;
        int entryStart;
        int entryEnd;

        // Outside layout mode 8, the path is searched from index 1 to pathLen - 2 for the player's
        // lane. If it is found after index 1, unitEntries[0] in the caller's array is overwritten;
        // if it is not found, drawing starts at index 1.
        if (layoutMode != 8) {
            for (int i = 1; i < pathLen - 1; i++) {
                if (unitEntries[i] == player.lane2) {
                    if (i != 1) {
                        unitEntries[0] = extraIndexA[activeUnitIndex][i - 2];
                    }
                    startIdx = i;
                    break;
                }
            }

            int mLane = player.lane2;
            int mPos = player.position;
            int progStart = getEntityProgress(mLane, mPos);
            // Progress is measured from the node's start, and is reversed when the player's
            // direction differs from the node's terrain type; with width 40 and progress 10 the
            // start becomes 30.
            entryStart = (player.direction != terrainTypes[unitEntries[startIdx]])
                    ? (nodeWidths[unitEntries[startIdx]] - progStart) : progStart;

            int mLane2 = lastHitX;
            int mPos2 = focusRow;
            int progEnd = getEntityProgress(mLane2, mPos2);
            // entryEnd is the distance left to trim off the last drawn node.
            entryEnd = nodeWidths[unitEntries[pathLen - 2]] - progEnd;
        } else {
            // Layout mode 8 starts from the active unit's own lane and position instead of the
            // player.
            int mLane = ownerIds[activeUnitIndex];
            int mPos = partSourceF[activeUnitIndex];
            int progStart = getEntityProgress(mLane, mPos);
            entryStart = (unitEntries[0] != terrainTypes[unitEntries[1]])
                    ? (nodeWidths[unitEntries[1]] - progStart) : progStart;
            entryEnd = getEntityProgress(lastHitX, lastCols[activeUnitIndex]);
        }

        // Terrain types 3 and 0 measure the end from the opposite side.
        if (terrainTypes[lastHitX] == 3 || terrainTypes[lastHitX] == 0) {
            entryEnd = nodeWidths[lastHitX] - entryEnd;
        }
        // A negative start is clamped to 0.
        if (entryStart < 0) entryStart = 0;

        // Draw markers along each segment
        for (int i = startIdx; i < pathLen - 1; i++) {
            int fromPos = 0;
            int toPos = nodeWidths[unitEntries[i]];

            // The first node starts at entryStart and runs to its full width, or back to 0 when
            // its direction does not match and more nodes follow.
            if (i == startIdx) {
                fromPos = 0 + entryStart;
                if (unitEntries[0] == terrainTypes[unitEntries[startIdx]]
                        || pathLen - 2 == startIdx) {
                    toPos = nodeWidths[unitEntries[i]];
                } else {
                    toPos = 0;
                }
            }

            // The last node is cut short by entryEnd and, when its direction does not match and it
            // is not also the first node, starts from its far end.
            if (i == pathLen - 2) {
                toPos -= entryEnd;
                if (unitEntries[pathLen - 1] != terrainTypes[unitEntries[pathLen - 2]]
                        && pathLen - 2 != startIdx) {
                    fromPos = nodeWidths[unitEntries[i]];
                }
            }

            // Swapped so the dot loop always runs upward.
            if (fromPos > toPos) {
                int tmp = fromPos;
                fromPos = toPos;
                toPos = tmp;
            }

            // Draw dot markers along the path segment
            int posRel = fromPos + 0;
            // Dots are 3x3 squares shifted by -1 to centre them and placed every 2 units; from 4
            // to 9 they fall at 4, 6 and 8.
            while (posRel < toPos) {
                drawMarker(pathX[unitEntries[i]][posRel] + originX - 1,
                           pathY[unitEntries[i]][posRel] + originY - 1, 3, 3);
                posRel += 2;
            }

            // Always marks toPos - 1, so the end of the segment gets a dot even when the 2-unit
            // step skips it.
            if (toPos > 0) {
                drawMarker(pathX[unitEntries[i]][toPos - 1] + originX - 1,
                           pathY[unitEntries[i]][toPos - 1] + originY - 1, 3, 3);
            }
        }
    }
}
