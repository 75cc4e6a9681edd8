/*
 * Loads the shipped packs under the scr854 prefix through the readers the game uses: GameLoop for
 * sections, strings and tables, and SpriteSheetRenderer for sheets. It checks language strings,
 * sound types, the sine table, fonts, buttons, car palettes, road data, the minimap and page
 * sizes. GameLoop holds one current pack, so each decodeSectionBytes reads whichever pack was
 * loaded last, and sprite() loads its own pack.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The packs under src/main/assets/scr854 (tools/make_packs.py), read as the game states read them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PacksTest
{
    /**
     * Decodes one section of a pack as a sheet, and fails with the pack and section in the message
     * if it holds no glyph.
     */
    static SpriteSheetRenderer sprite(String pack, int section)
    {
        GameLoop.loadResource(pack);
        SpriteSheetRenderer sprite = new SpriteSheetRenderer();
        sprite.loadImage(GameLoop.decodeSectionBytes(section), 0);
        assertTrue(pack + ":" + section, sprite.getGlyphCount() > 0);
        return sprite;
    }

    @Test
    public void everyPackLoadsThroughTheGameReaders()
    {
        AppConfig.setContext(RuntimeEnvironment.getApplication());
        AppConfig.resourcePrefix = "/scr854";
        GameLoop.setCharset("UTF-8");
        for (String code : new String[] {"/EN", "/FR", "/DE", "/SP", "/IT", "/BR"}) {
            // All three sections of each language pack give the same strings at indexes 42 and
            // 461.
            for (int section = 0; section < 3; section++) {
                GameLoop.loadSection(code, section);
                assertEquals("Play", GameLoop.readString(42));
                assertEquals("Track info 26", GameLoop.readString(461));
            }
        }
        // Sounds: each section's flag picks its content type in the raw list "/0".
        GameLoop.loadUtf8Table("/0");
        GameLoop.loadResource("/22");
        for (int id = 0; id < 29; id++) {
            assertTrue(GameLoop.decodeSectionBytes(id).length > 44);
            // The type string is looked up by the flag of the section just decoded, in the table
            // read from /0, so that table must be loaded first.
            assertEquals("audio/x-wav", GameLoop.readStringAt(GameLoop.lastByte));
        }
        GameLoop.loadBlock("/1", 0, 1);
        assertEquals(4096, GameLoop.sinTableLookup(0));
        assertEquals(-4096, GameLoop.sinTableLookup(1024));
        GameLoop.loadResource("/3");
        // The glyph table comes from section 0 of /3 while /3 is the current pack, before sprite()
        // reads the fonts.
        short[] glyphs = (short[]) GameLoop.readObjectAt(0);
        // Each font draws each character as its own glyph ("O" is not "P"), and the space as nothing.
        for (int font = 1; font < 4; font++) {
            SpriteSheetRenderer letters = sprite("/3", font);
            letters.loadTables(glyphs);
            // Each 20 by 20 capture starts from a fill of colour 0, so two strings compare equal
            // only if they draw the same pixels.
            int[][] drawn = new int[4][20 * 20];
            for (int c = 0; c < 4; c++) {
                GameImage text = GameImage.createImage(20, 20);
                GameLoop.setGraphics(text.getGraphics());
                GameLoop.graphics.setColor(0);
                GameLoop.graphics.fillRect(0, 0, 20, 20);
                letters.drawText(GameLoop.graphics, new String[] {"O", "P", " ", ""}[c], 0, 0, 0);
                text.getRGB(drawn[c], 0, 20, 0, 0, 20, 20);
            }
            assertTrue("font " + font, !Arrays.equals(drawn[0], drawn[1]) && Arrays.equals(drawn[2], drawn[3]));
        }
        for (int i = 0; i < 54; i++) {
            sprite("/20", i);
        }
        assertEquals(8, sprite("/20", 45).collectGlyphOffsets(0).length);
        // A menu item: the plain (0) and the selected (2) button frames differ in colour.
        GameImage screen = GameImage.createImage(854, 480);
        GameLoop.setGraphics(screen.getGraphics());
        SpriteSheetRenderer buttons = sprite("/20", 37);
        buttons.drawFrame(GameLoop.graphics, 0, 0, 0, 0);
        buttons.drawFrame(GameLoop.graphics, 2, 0, 40, 0);
        int[] plain = new int[1], selected = new int[1];
        screen.getRGB(plain, 0, 1, 10, 10, 1, 1);
        // Both pixels sit 10 pixels into their frames, one frame drawn at y 0 and the other at y
        // 40.
        screen.getRGB(selected, 0, 1, 10, 50, 1, 1);
        assertTrue(plain[0] != selected[0] && plain[0] != 0xFFFFFFFF);
        // Car sheets: 12 palettes, and buildPalette appends its own, as loadSprites runs it.
        SpriteSheetRenderer car = sprite("/20", 15);
        assertEquals(12, car.getPaletteCount());
        // The sheet has palettes 0 to 11, so the appended palette is index 12, with 32 glyph
        // offsets.
        car.buildPalette(12);
        assertEquals(32, car.collectGlyphOffsets(12).length);
        sprite("/23", 241).buildPalette(1);
        GameLoop.loadResource("/18");
        for (int i = 0; i < 11; i++) {
            assertEquals(80, GameLoop.loadSectionSize(i));
        }
        // The area's road network and its minimap, whose blue pixel is the first junction.
        GameLoop.loadResource("/19");
        assertEquals(4, GameLoop.decodeSectionBytes(4)[51]);
        GameLoop.loadResource("/21");
        byte[] png = GameLoop.decodeSectionBytes(9);
        int[] top = new int[860];
        GameImage.createImage(png, 0, png.length).getRGB(top, 0, 860, 0, 150, 860, 1);
        assertEquals(0xFF0000FF, top[424]);
        assertEquals(0xFFFF0000, top[330]);
        sprite("/21", 8);
        GameLoop.loadResource("/2");
        for (int page = 0; page < 16; page++) {
            // Each page is 17 bytes, plus 24 for pages 0 and 6, nothing for page 9 and 21 for the
            // rest. So page 0 is 41 bytes, page 9 is 17 and page 3 is 38.
            assertEquals(1 + 2 * 8 + (page == 0 || page == 6 ? 13 + 11 : page == 9 ? 0 : 3 * 7), GameLoop.decodeSectionBytes(page).length);
        }
        GameLoop.closeStream();
    }
}
