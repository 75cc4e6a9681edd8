/*
 * Draws one row of a lane's tiles, and the HUD overlay of the level screen, from static level
 * tables. drawRowTiles reads the player's lane and flip state to find the row, then counts the
 * tiles and marker sprites that belong to it. It draws them one by one, each pass using up one
 * pending-work bit in a fixed priority order. drawHud layers level sprites, a fade, label text and
 * two TrailTracker buttons, choosing each by paletteIndices, fadeAlpha3 and lastDirection. refresh
 * only forwards to saveGame(true).
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

import com.solsatra.android.ANMP.GloftDRV5_scr400.GameCanvas;
import com.solsatra.android.ANMP.GloftDRV5_scr400.GameListener;
import com.solsatra.android.ANMP.GloftDRV5_scr400.TrackerCallback;
import com.solsatra.android.ANMP.GloftDRV5_scr400.Sprite;
import com.solsatra.android.ANMP.GloftDRV5_scr400.Vehicle;
import com.solsatra.android.ANMP.GloftDRV5_scr400.TrailTracker;
import com.solsatra.android.ANMP.GloftDRV5_scr400.Layout;
import com.solsatra.android.ANMP.GloftDRV5_scr400.LayoutConstants;

public final class GameScreen extends GameCanvas implements GameListener, TrackerCallback {
    static boolean hasSelection;
    static int selectedUnit;
    static Sprite[] levelSprites;
    static Sprite[] uiSprites;
    static int animSpeed;
    static int bufferState;
    static short[] rowCounts;
    static short[][][] bodyTilesA;
    static short[][][] bodyTilesB;
    static int bgTileWidth;
    static byte[] entryOrder;
    static int[] ownerIds;
    static int[] partSourceF;
    static byte[] animationModeB;
    static byte[][] animTable;
    static boolean altLayout;
    static int[][] frameDataB;
    static int modeIndex;
    static int[] entityTileIndex;
    static Vehicle player;
    static short[][] cellFlags2;
    static short[][] cellParams;
    static short[][] cellExtra;
    private static int fadeAlpha3;
    private static int barX2;
    private static int barY;
    private static int labelY;
    private static int labelOffsetX;
    private static String fontName;
    private static short[] glyphData;
    private static int labelWidth;
    private static int labelHeight;
    private static int labelStart;
    private static int charCursor;
    private static int labelX;
    private static int labelAdvance;
    public static TrailTracker canvas;
    static final int[] hudOffsets = { 44, 43, 44, 52, 42 };
    static final int[] altMenuIds = { 42, 191, 76, 46, 77 };
    static final int[] altIds = { 69, 191, 76, 46, 77 };
    /**
     * Indexed by modeIndex; drawRowTiles compares column 1 of the chosen pair with bufferState to
     * decide whether a mode-1 entry still gets a marker.
     */
    static final int[][] cellLayout = { { 1, 1 }, { 0, 1 }, { 2, 1 }, { 3, 1 }, { 0, 2 }, { 1, 2 }, { 2, 2 }, { 4, 1 }, { 4, 2 } };
    static final int[] soundIds = { 203, 80, 81, 79, 183, 9, 83 };
    static final int[] animationIds = { 1, 11, 6, 3, 137, 7, 14 };
    static final int[] chainStatesB = { 1, 319, 116, 3, 137, 7, 14 };
    static final int[] altScreenIds = { 1, 116, 3, 137, 7, 14 };
    static int activeIndex;
    static int entryCount;
    static int currentEntry;
    static int layoutMode;
    static int activeUnitIndex;
    private static int frameTicks;
    /**
     * Read at indices 0 to 4 in drawHud; a value of -1 at an index turns off the HUD layer that
     * index guards.
     */
    private static int[] paletteIndices;
    private static int leftBound;
    private static int altSlot;
    /**
     * drawHud acts on 0, which picks the leftBound sprite set, and on 1, which picks altSlot; any
     * other value draws neither side-specific frame.
     */
    private static int lastDirection;

    /**
     * n selects the entity whose tile row is drawn, and b selects bodyTilesA (true) or bodyTilesB
     * (false); only the B pass adds the cell and marker sprites.
     */
    static void drawRowTiles(final int n, final boolean b) {
        final int n2 = GameScreen.entityTileIndex[n];
        final int length = b ? GameScreen.bodyTilesA[GameScreen.player.lane2][n2].length : GameScreen.bodyTilesB[GameScreen.player.lane2][n2].length;
        // Pending work bits: 0x1 tile list, 0x2/0x4/0x8 marker sprites, 0x10 cell sprite
        int n3 = (length > 0) ? 1 : 0;
        // Mirrors the row index when the player is flipped, then shifts it by 10 into the cell
        // tables; with 8 rows, row 2 flipped gives 8 - 1 - 2 + 10 = 15.
        final int n4 = (GameScreen.player.flipped ? (GameScreen.rowCounts[GameScreen.player.lane2] - 1 - n2) : n2) + 10;
        int n5;
        if (!b) {
            // A cell value of 0 or 2048 adds no cell sprite; any other value sets bit 0x10 and
            // reserves one more draw pass.
            if (GameScreen.cellFlags2[GameScreen.player.lane2][n4] != 0 && GameScreen.cellFlags2[GameScreen.player.lane2][n4] != 2048) {
                n3 |= 0x10;
                n5 = length + 1;
            }
            else {
                n5 = length;
            }
            if (GameScreen.layoutMode == 1) {
                for (int n6 = 0; n6 < GameScreen.entryCount; ++n6) {
                    final int n7 = GameScreen.entryOrder[n6];
                    final int n8 = GameScreen.animTable[n7][0];
                    if ((GameScreen.animationModeB[n7] != 1 || (GameScreen.bufferState == GameScreen.cellLayout[GameScreen.modeIndex][1] && n6 == GameScreen.currentEntry && GameScreen.hasSelection && !GameScreen.altLayout)) && GameScreen.animationModeB[n7] != 4 && GameScreen.ownerIds[n8] == GameScreen.player.lane2 && n2 == (GameScreen.player.flipped ? (GameScreen.rowCounts[GameScreen.player.lane2] - 1 - GameScreen.partSourceF[n8]) : GameScreen.partSourceF[n8])) {
                        if (GameScreen.animationModeB[n7] == 3) {
                            n3 |= 0x8;
                        }
                        else if (!isTrafficBlocked(GameScreen.selectedUnit, n7)) {
                            n3 |= 0x2;
                        }
                        ++n5;
                    }
                }
            }
            if (isCurrentCheckpoint(n2)) {
                n3 |= 0x4;
                ++n5;
            }
            if (isAtFinish(n2)) {
                n3 |= 0x2;
                ++n5;
            }
        }
        else {
            n5 = length;
        }
        int n9 = 0;
        // Each pass serves the lowest pending bit in the order 0x1, 0x2, 0x4, 0x8, 0x10 and clears
        // it, so the tiles come first and the cell sprite comes last.
        for (int i = 0; i < n5; ++i) {
            short n11 = 0;
            int n13;
            short s;
            short param1;
            if ((n3 & 0x1) != 0x0) {
                if (b) {
                    s = GameScreen.bodyTilesA[GameScreen.player.lane2][n2][n9++];
                }
                else {
                    s = GameScreen.bodyTilesB[GameScreen.player.lane2][n2][n9++];
                }
                // Bit 0x1 stays set until the last tile is read; with length 3 the first three
                // passes draw tiles and the third clears the bit.
                if (n9 < length) {
                    n13 = -1;
                    param1 = 0;
                }
                else {
                    n13 = -1;
                    param1 = 0;
                    n3 &= 0xFFFFFFFE;
                }
            }
            else if ((n3 & 0x2) != 0x0) {
                int n12;
                // Before the final entry of the active unit's frame list the marker is 12291;
                // later, layout modes 3 and 8, and mode 2 with animation mode 0, give 12303, and
                // every other case gives 12288.
                if (GameScreen.player.lapIndex < GameScreen.frameDataB[GameScreen.activeUnitIndex].length - 1) {
                    n12 = 12291;
                }
                else if (GameScreen.layoutMode == 3 || GameScreen.layoutMode == 8 || (GameScreen.layoutMode == 2 && GameScreen.animationModeB[GameScreen.activeIndex] == 0)) {
                    n12 = 12303;
                }
                else if (GameScreen.animationModeB[GameScreen.activeIndex] == 1 && GameScreen.layoutMode != 4) {
                    n12 = 12288;
                }
                else {
                    n12 = 12288;
                }
                n13 = -1;
                param1 = 0;
                n3 &= 0xFFFFFFFD;
                s = (short)n12;
            }
            else if ((n3 & 0x4) != 0x0) {
                n13 = -1;
                param1 = 0;
                n3 &= 0xFFFFFFFB;
                s = 12303;
            }
            else if ((n3 & 0x8) != 0x0) {
                n13 = -1;
                param1 = 0;
                n3 &= 0xFFFFFFF7;
                s = 12293;
            }
            else {
                if ((n3 & 0x10) == 0x0) {
                    continue;
                }
                // Only the cell sprite takes its parameters and extra value from the cell tables
                // and gets a piece index from findPiece; every other pass uses 0 and -1.
                s = GameScreen.cellFlags2[GameScreen.player.lane2][n4];
                n11 = GameScreen.cellParams[GameScreen.player.lane2][n4];
                final short n14 = GameScreen.cellExtra[GameScreen.player.lane2][n4];
                n13 = findPiece(GameScreen.player.lane2, n4, n);
                param1 = n14;
                n3 &= 0xFFFFFFEF;
            }
            // Only codes whose top nibble is 0x3000 or 0x2000 are drawn. Bit 0x800 becomes the
            // boolean argument and the low 11 bits the sprite id, so 12303 (0x300F) gives id 15
            // with the flag clear.
            if (s != 0 && ((0xF000 & s) == 0x3000 || (0xF000 & s) == 0x2000)) {
                final boolean b2 = (s & 0x800) != 0x0;
                final int n16 = s & 0x7FF;
                // A 0x2000 code with id 0 is skipped, while a 0x3000 code with id 0, such as
                // 12288, is still drawn.
                if ((0xF000 & s) != 0x2000 || n16 != 0) {
                    drawSprites(n16, n, n11, param1, b2, 0, b, n13);
                }
            }
        }
    }

    /**
     * Later paints cover earlier ones, so the fade and the side frames sit above the labels, and
     * the closing drawArea call runs on every frame.
     */
    public static void drawHud(final boolean b) {
        // The backdrop frame is painted only once the fade is complete, at 255 or more.
        if (GameScreen.paletteIndices[0] != -1 && GameScreen.fadeAlpha3 >= 255) {
            GameScreen.levelSprites[3].paintFrame(GameCanvas.graphics, 0, 200, 120, 0);
        }
        if (GameScreen.paletteIndices[1] != -1) {
            GameScreen.levelSprites[3].paintFrame(GameCanvas.graphics, GameScreen.barX2, GameScreen.barY, 0, 0);
        }
        if (GameScreen.paletteIndices[2] != -1) {
            GameScreen.levelSprites[(GameScreen.leftBound == 6) ? 5 : GameScreen.leftBound].paintFrame(GameCanvas.graphics, 2, GameScreen.labelY, LayoutConstants.baseLayoutOffset, 0);
        }
        if (GameScreen.paletteIndices[3] != -1) {
            GameScreen.levelSprites[(GameScreen.altSlot == 6) ? 5 : GameScreen.altSlot].paintFrame(GameCanvas.graphics, 3, Layout.screenOffsetX + GameScreen.labelOffsetX, Layout.screenOffsetY + LayoutConstants.baseLayoutOffset, 0);
        }
        // At 255 or more the full-screen frames are painted; from 1 to 254 a 400 by 240 segment is
        // blended with that alpha; at 0 nothing is drawn.
        if (GameScreen.paletteIndices[0] != -1 && GameScreen.fadeAlpha3 > 0) {
            if (GameScreen.fadeAlpha3 >= 255) {
                GameScreen.levelSprites[3].paintFrame(GameCanvas.graphics, 1, 0, 0, 0);
                GameScreen.levelSprites[4].paintFrame(GameCanvas.graphics, 1, 0, 0, 0);
            }
            else {
                drawSegment(0, 0, 400, 240, GameScreen.fadeAlpha3, 0);
            }
        }
        if (GameScreen.paletteIndices[4] != -1) {
            switch (GameScreen.lastDirection) {
                case 1: {
                    GameScreen.levelSprites[GameScreen.altSlot].paintFrame(GameCanvas.graphics, 0, 0, 0, 0);
                    break;
                }
                case 0: {
                    GameScreen.levelSprites[GameScreen.leftBound].paintFrame(GameCanvas.graphics, 0, 0, 0, 0);
                    break;
                }
            }
            GameScreen.levelSprites[4].paintFrame(GameCanvas.graphics, 0, 0, 0, 0);
            GameScreen.uiSprites[1].setPalette(0);
            // The last argument gives the count of characters shown, charCursor minus labelStart,
            // so the label can appear a few characters at a time.
            GameScreen.uiSprites[1].drawText(GameCanvas.graphics, GameScreen.fontName, GameScreen.glyphData, GameScreen.labelX, GameScreen.labelAdvance, GameScreen.labelHeight, GameScreen.labelWidth, 0, GameScreen.charCursor - GameScreen.labelStart);
            // The indicator is drawn only while frameTicks is below 10.
            if (GameScreen.frameTicks < 10) {
                GameScreen.uiSprites[0].setPalette(0);
                drawIndicator(66, 0, 200, 214, 17);
            }
            // Margins are set again before each button, because the two buttons use different
            // values; each drawButton call is closed by endButton before the next one starts.
            GameScreen.canvas.setMargins(0, 10, 10, 0, 0, 0);
            GameScreen.canvas.drawButton(GameCanvas.graphics, levelSprites[40], 26, 27, 380, 220, 0, -6, 0, 0, true);
            GameScreen.canvas.endButton();
            GameScreen.canvas.setMargins(0, 10, 10, 10, 10, 0);
            GameScreen.canvas.drawButton(GameCanvas.graphics, levelSprites[40], 37, 38, 105, 5, 0, -7, 0, 0, true);
            GameScreen.canvas.endButton();
            switch (GameScreen.lastDirection) {
                case 1: {
                    // The side's final frame index depends on whether its slot is 6: 7 or 6 for
                    // altSlot, and 5 or 4 for leftBound.
                    GameScreen.levelSprites[4].paintFrame(GameCanvas.graphics, (GameScreen.altSlot == 6) ? 7 : 6, 0, 0, 0);
                    break;
                }
                case 0: {
                    GameScreen.levelSprites[4].paintFrame(GameCanvas.graphics, (GameScreen.leftBound == 6) ? 5 : 4, 0, 0, 0);
                    break;
                }
            }
        }
        GameScreen.canvas.drawArea(0, 0, 0, 240, 400, 240, 400, 0, 0, -5, 0, 0, false);
    }

    private static void refresh() {
        saveGame(true);
    }
}
