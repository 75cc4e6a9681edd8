/*
 * Draws text one character at a time from a packed bitmap font. A character's index in charMap
 * selects its width and its start in the packed bitmap. renderGlyph unpacks the glyph into an ARGB
 * buffer, and drawGlyph blits that buffer with Battler.drawRGB. drawChar dispatches and returns
 * the horizontal advance, which advanceOf gives without drawing. drawCached keeps a static ring of
 * glyph images shared by all instances.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public class FontRenderer {
    /**
     * Cache slots shared by all instances; drawCached takes nextSlot modulo this value, so it must
     * be above zero there.
     */
    public static int slotCount = 0;
    private int[] bitmapOffsets;
    private byte[] widths;
    private byte[] altWidths;
    private byte[] bitmap;
    public int glyphHeight;
    private String charMap;
    public static String slotChars;
    public static int[] slotKeys;
    public static int nextSlot;
    private int keyBase;
    private int[] glyphBuffer;
    public static GameImage[] glyphImages;
    /**
     * Packing: pixel p reads byte p >> rowShift, shifted right by (p & colMask) << bitShift and
     * masked by levelMask.
     */
    private int rowShift;
    private int colMask;
    private int levelMask;
    private int bitShift;
    public byte spaceWidthAlt;
    public int colorMain;
    public int colorShadow;
    public int spaceWidth; // width for ' ' character
    public boolean hasShadow;
    private boolean enabled;

    private static int instanceCount = 0;
    public int instanceId;

    public FontRenderer() {
        spaceWidthAlt = 0;
        enabled = false;
        instanceCount++;
        instanceId = instanceCount;
    }

    private int drawCached(GraphicsContext g, char character, int x, int y) {
        if (!enabled) return 0;
        int index = indexOfChar(character);
        if (index == -1) return 0;

        int width = widths[index];
        int slot = slotChars.indexOf(character);

        // cache key: key base plus the instance id in the upper bits
        int key = keyBase | (instanceId << 8);

        if (slot >= 0 && slotKeys[slot] != key) {
            // look for a later slot holding this character under the same key
            boolean found = false;
            while (slot >= 0 && slot < slotCount) {
                // The search restarts at the mismatching slot, so the slot++ below is what moves
                // it on.
                slot = slotChars.indexOf(character, slot);
                if (slot < 0) break;
                if (slotKeys[slot] == key) {
                    found = true;
                    break;
                }
                slot++;
            }
            if (!found) slot = -1;
        }

        if (slot < 0) {
            // On a miss the next ring slot is overwritten, so slots are reused round-robin.
            nextSlot = (nextSlot + 1) % slotCount;
            StringBuffer sb = new StringBuffer(slotChars);
            sb.setCharAt(nextSlot, character);
            slotChars = sb.toString();
            slotKeys[nextSlot] = key;

            renderGlyph(index, glyphBuffer);

            // If image creation throws, the slot keeps its previous image, and that image is then
            // drawn.
            try {
                glyphImages[nextSlot] = Battler.createRGBImage(glyphBuffer, width, glyphHeight, true);
            } catch (Exception ex) {}

            g.drawImage(glyphImages[nextSlot], x, y, 0);
        } else {
            g.drawImage(glyphImages[slot], x, y, 0);
        }

        if (false) return altWidths[index];
        return width;
    }

    /**
     * Fills the buffer row-major, from the last pixel to the first. A field value of 1 gives
     * colorMain, a larger value gives colorShadow when hasShadow is set, and anything else is
     * transparent. Example: with rowShift 2, colMask 3 and bitShift 1, pixel 9 reads byte 2 at
     * shift 2.
     */
    private void renderGlyph(int charIndex, int[] buffer) {
        int total = widths[charIndex] * glyphHeight;
        int[] pixels = buffer;
        if (pixels == null) pixels = new int[total];

        while (--total >= 0) {
            int rowIdx = total >> rowShift;
            int col = total & colMask;
            int shift = col << bitShift;
            int level = ((bitmap[bitmapOffsets[charIndex] + rowIdx] >> shift) & levelMask) - 1;

            if (level == 0) {
                pixels[total] = colorMain | 0x0F000000;
            } else if (hasShadow && level > 0) {
                pixels[total] = colorShadow | 0x0F000000;
            } else {
                pixels[total] = 0x00000000;
            }
        }
    }

    /**
     * Blits width by glyphHeight pixels with scan length width, matching renderGlyph's layout;
     * returns 0 when disabled or when the character is not in charMap.
     */
    private int drawGlyph(GraphicsContext g, char character, int x, int y) {
        if (!enabled) return 0;
        int index = indexOfChar(character);
        if (index == -1) return 0;

        renderGlyph(index, glyphBuffer);

        int width = widths[index];
        Battler.drawRGB(g, glyphBuffer, 0, width, x, y, width, glyphHeight, true);

        if (false) return altWidths[index];
        return width;
    }

    /**
     * Plots each set pixel as a one-pixel line, switching color only for shadow pixels and
     * restoring the caller's color afterwards.
     */
    private int drawGlyphRects(GraphicsContext g, char character, int x, int y) {
        if (!enabled) return 0;
        int index = indexOfChar(character);
        if (index == -1) return 0;

        int width = widths[index];
        int total = glyphHeight * width;
        int savedColor = g.getColor();
        int origX = x;
        g.setColor(colorMain);

        int j = 0;
        while (j < total) {
            int rowIdx = j >> rowShift;
            int col = j & colMask;
            int shift = col << bitShift;
            int level = ((bitmap[bitmapOffsets[index] + rowIdx] >> shift) & levelMask) - 1;

            if (level == 0) {
                g.drawLine(x, y, x, y);
            } else if (hasShadow && level > 0) {
                g.setColor(colorShadow);
                g.drawLine(x, y, x, y);
                g.setColor(colorMain);
            }

            x++;
            if (x - origX >= width) {
                y++;
                x = origX;
            }
            j++;
        }

        g.setColor(savedColor);
        if (false) return altWidths[index];
        return width;
    }

    /**
     * Space gives spaceWidth; the line break character and characters missing from charMap give 0.
     */
    public int advanceOf(char character) {
        int adv;
        if (character == ' ') {
            adv = (false) ? spaceWidthAlt : spaceWidth;
        } else if (character == Sprite2.lineBreakChar) {
            adv = 0;
        } else {
            int index = indexOfChar(character);
            adv = (index == -1) ? 0 : ((false) ? altWidths[index] : widths[index]);
        }
        return adv;
    }

    public int drawChar(GraphicsContext g, char character, int x, int y) {
        if (character == ' ') {
            int adv = (false) ? spaceWidthAlt : spaceWidth;
            return adv;
        } else if (character == Sprite2.lineBreakChar) {
            return 0;
        } else if (false && slotCount > 0 && keyBase >= 0) {
            return drawCached(g, character, x, y);
        } else if (false) {
            return drawGlyphRects(g, character, x, y);
        } else {
            return drawGlyph(g, character, x, y);
        }
    }

    private int indexOfChar(char ch) {
        return charMap.indexOf(ch);
    }

    /**
     * OR-ing sets alpha to 0xFF whatever alpha bits color carries.
     */
    public void setColor(int color) {
        colorMain = 0xFF000000 | color;
    }

    /**
     * Also turns shadow drawing on for pixels whose packed field is above 1.
     */
    public void setShadowColor(int color) {
        hasShadow = true;
        colorShadow = 0xFF000000 | color;
    }

    public void setKeyBase(int keyBase) {
        this.keyBase = keyBase;
    }
}
