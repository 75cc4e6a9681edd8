package com.solsatra.android.ANMP.GloftDRV5_scr854;

import static com.solsatra.android.ANMP.GloftDRV5_scr854.PackBytes.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteSheetRendererTest
{
    static final int WHITE = 0xFFFFFFFF, RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00;

    /**
     * A sprite as ../shared/DATA.md section 3.1 gives it, flags 0x01000010: modules {marker, w, h}
     * (0 image, 253 point), frame modules {module, x, y}, frames {count, first, rect x, y, w, h},
     * one animation, one 0x8888 palette and 1-bit pixels per module.
     */
    static byte[] sprite(int[][] modules, int[][] fmodules, int[][] frames, int[] colors, byte[][] pixels)
    {
        byte[] out = concat(new byte[] {(byte) 0xdf, 3}, le(4, 0x01000010), le(2, modules.length));
        for (int[] m : modules)
            out = concat(out, new byte[] {(byte) m[0]}, le(2, m[1], m[2]));
        out = concat(out, le(2, fmodules.length));
        for (int[] f : fmodules)
            out = concat(out, new byte[] {(byte) f[0], (byte) f[1], (byte) f[2], 0});
        out = concat(out, le(2, frames.length));
        for (int[] f : frames)
            out = concat(out, new byte[] {(byte) f[0]}, le(2, f[1]));
        for (int[] f : frames)
            out = concat(out, new byte[] {(byte) f[2], (byte) f[3], (byte) f[4], (byte) f[5]});
        out = concat(out, le(2, 1), new byte[] {0, 1, 0, 0, 0}, le(2, 1), new byte[] {1}, le(2, 0));
        out = concat(out, le(2, 0x8888), new byte[] {1, (byte) colors.length}, le(4, colors), le(2, 0x0200));
        for (byte[] p : pixels)
            out = concat(out, le(2, p.length), p);
        return out;
    }

    static int[] row(GameImage image, int y)
    {
        int[] row = new int[image.getWidth()];
        image.getRGB(row, 0, row.length, 0, y, row.length, 1);
        return row;
    }

    @Test
    public void drawsAFrameInItsPaletteColoursAndMirrored()
    {
        // One 3x2 module: its first pixel is colour 1 (blue), the rest colour 0 (red).
        serve("s", pack(section(0, sprite(new int[][] {{0, 3, 2}}, new int[][] {{0, 0, 0}},
                new int[][] {{1, 0, 0, 0, 3, 2}}, new int[] {RED, BLUE}, new byte[][] {{(byte) 0x80}}))));
        GameLoop.loadResource("/S");
        SpriteSheetRenderer sprite = new SpriteSheetRenderer();
        sprite.loadImage(GameLoop.decodeSectionBytes(0), 0);

        GameImage image = GameImage.createImage(24, 8);
        sprite.drawFrame(image.getGraphics(), 0, 4, 5, 0);
        // Flag 1 mirrors the frame about x, so it lies left of x.
        sprite.drawFrame(image.getGraphics(), 0, 20, 5, 1);
        int[] y5 = row(image, 5);
        assertArrayEquals(new int[] {WHITE, BLUE, RED, RED, WHITE}, java.util.Arrays.copyOfRange(y5, 3, 8));
        assertArrayEquals(new int[] {WHITE, RED, RED, BLUE, WHITE}, java.util.Arrays.copyOfRange(y5, 16, 21));
        assertEquals(RED, row(image, 6)[4]);
        assertEquals(WHITE, row(image, 7)[4]);
    }

    @Test
    public void drawsTextAtTheWidthItsLayoutComputes()
    {
        // DATA.md 3.4: frame 0 holds the metrics points (space 6, height 12, gap 2); frame 1, the
        // glyph of every character but space, is its advance point (8) and then a 7x10 box.
        byte[] glyphMap = concat(new byte[] {0x11, 3}, le(2, 1, 32, 0));
        byte[] font = sprite(new int[][] {{0, 7, 10}, {253, 1, 1}},
                new int[][] {{1, 6, 0}, {1, 0, 12}, {1, 6, 14}, {1, 8, 12}, {0, 0, 0}},
                new int[][] {{3, 0, 0, 0, 6, 12}, {2, 3, 0, 0, 7, 10}}, new int[] {GREEN, GREEN}, new byte[][] {new byte[9], {}});
        serve("f", pack(section(0, glyphMap), section(0, font)));
        GameLoop.loadResource("/F");
        short[] map = (short[]) GameLoop.readObjectAt(0);
        SpriteSheetRenderer renderer = new SpriteSheetRenderer();
        renderer.loadImage(GameLoop.decodeSectionBytes(1), 0);
        renderer.loadTables(map);

        assertEquals(16, renderer.layoutText("AB", 100, 0)[2]);
        GameImage image = GameImage.createImage(32, 16);
        // Anchor RIGHT: the text ends at x = 30, so it starts 16 to the left.
        renderer.drawText(image.getGraphics(), "AB", 30, 2, 8);
        assertEquals(16, SpriteSheetRenderer.getTextWidth());
        int[] y2 = row(image, 2);
        assertArrayEquals(new int[] {WHITE, GREEN}, java.util.Arrays.copyOfRange(y2, 13, 15));
        assertArrayEquals(new int[] {GREEN, WHITE, GREEN}, java.util.Arrays.copyOfRange(y2, 20, 23));
        assertArrayEquals(new int[] {GREEN, WHITE}, java.util.Arrays.copyOfRange(y2, 28, 30));
        assertEquals(WHITE, row(image, 12)[14]);
    }

    @Test
    public void aPerspectiveStripWhoseLeftColumnsLieAboveTheScreenLeavesNoStalePixels()
    {
        serve("s", pack(section(0, sprite(new int[][] {{0, 4, 4}}, new int[][] {{0, 0, 0}},
                new int[][] {{1, 0, 0, 0, 4, 4}}, new int[] {GREEN, GREEN}, new byte[][] {new byte[2]}))));
        GameLoop.loadResource("/S");
        SpriteSheetRenderer sprite = new SpriteSheetRenderer();
        sprite.loadImage(GameLoop.decodeSectionBytes(0), 0);
        GameLoop.graphics = GameImage.createImage(8, 8).getGraphics();
        sprite.buildPalette(-1);
        // Whatever an earlier strip left in the shared work buffer.
        java.util.Arrays.fill(SpriteSheetRenderer.getWorkBuffer(null), RED);
        GameImage image = GameImage.createImage(40, 40);
        // The strip's bottom edge runs from -10 (above the screen) at x = 0 to 30 at x = 20.
        sprite.drawStrip(image.getGraphics(), 0, 0, 20, -40, 0, 30, -10, 0);
        for (int y = 0; y < 40; y++)
            for (int pixel : row(image, y))
                assertTrue(pixel != RED);
        assertEquals(GREEN, row(image, 20)[18]);
    }
}
