/*
 * Draws text one character at a time from a packed bitmap font. A character's position in charset
 * is its glyph index, and charWidths, rowOffsets and pixelData then give that glyph's width and
 * packed pixels. fillGlyphBuffer decodes those pixels into ARGB values, and drawGlyph blits them
 * through MathUtil.drawRGB. drawCachedChar instead keeps decoded images in a static cache that all
 * fonts share. For a loaded font, getCharWidth returns the same width that drawChar returns.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr480;

public class BitmapFont {

    /**
     * Taken from a static counter in the constructor, so ids start at 1; drawCachedChar shifts it
     * into bits 8 and up of its cache key.
     */
    public int instanceId;
    private String charset;
    public byte spaceWidthAlt = 0;
    public int lineHeight;
    public int colorArgb;
    public boolean hasBorder;
    public int borderColor;
    private int colorTag;
    public int spaceWidth;
    private byte[] charWidths;
    private byte[] pixelData;
    private int[] rowOffsets;
    private byte[] advanceWidths;
    /**
     * Packing rule: pixel i of a glyph sits in byte i >> rowShift, at bit (i & columnMask) <<
     * pixelShift, and pixelMask keeps its bits.
     */
    private int pixelShift;
    private int pixelMask;
    private int columnMask;
    private int rowShift;
    private int[] tempBuffer;
    /**
     * While false, every drawing path draws nothing and returns 0.
     */
    private boolean loaded;
    public static int poolIndex;
    /**
     * glyphImages, glyphChars and glyphKeys are parallel slots: slot i holds the image of
     * glyphChars.charAt(i) under key glyphKeys[i].
     */
    public static Bitmap[] glyphImages;
    public static String glyphChars;
    private static int instanceCounter = 0;
    public static int cacheSize = 0;
    public static int[] glyphKeys;

    public BitmapFont() {
        this.spaceWidthAlt = 0;
        this.loaded = false;

        instanceCounter++;
        this.instanceId = instanceCounter;
    }

    private int indexOfChar(char c) {
        return this.charset.indexOf(c);
    }

    /**
     * Decodes one glyph row-major, charWidths[img] wide by lineHeight rows, so buffer needs that
     * many entries. A decoded 0 becomes the fill color, a positive value becomes the border color
     * when hasBorder is set, and -1 (raw 0) becomes transparent.
     */
    private void fillGlyphBuffer(int img, int[] buffer) {
        int lines = lineHeight * charWidths[img];
        int[] target;
        if (buffer == null) {
            target = new int[lines];
        } else {
            target = buffer;
        }

        while (--lines >= 0) {
            // Example: with rowShift 2, columnMask 3 and pixelShift 1 (four 2-bit pixels per
            // byte), pixel 5 is read from byte 1 of the glyph at bit 2.
            int subX = lines >> rowShift;
            int subY = (columnMask & lines) << pixelShift;
            int argb = (pixelData[subX + rowOffsets[img]] >> subY & pixelMask) - 1;
            if (argb == 0) {
                target[lines] = (colorArgb | 0xf000000);
            } else if (hasBorder && argb > 0) {
                target[lines] = (borderColor | 0xf000000);
            } else {
                target[lines] = 0x00000000;
            }
        }
    }

    /**
     * Plots each pixel as a one-point line, switching to borderColor for border pixels and back
     * again, and restores the caller's color at the end. x wraps after glyphWidth columns, which
     * matches the row-major packing.
     */
    private int renderChar(Graphics g, char c, int px, int py) {
        if (!this.loaded) {
            return 0;
        }

        int img = indexOfChar(c);
        if (img == -1) {
            return 0;
        }

        byte glyphWidth = charWidths[img];
        int pixelCount = lineHeight * glyphWidth;

        int previousColor = g.getColor();
        g.setColor(colorArgb);

        int x = px;
        int y = py;
        for (int i = 0; i < pixelCount; i++) {
            int subX = i >> rowShift;
            int subY = (columnMask & i) << pixelShift;
            int subOffset = (pixelData[subX + rowOffsets[img]] >> subY & pixelMask) - 1;

            if (subOffset == 0) {
                g.drawLine(x, y, x, y);
            } else if (hasBorder && subOffset > 0) {
                g.setColor(borderColor);
                g.drawLine(x, y, x, y);
                g.setColor(colorArgb);
            }

            x++;
            if (x - px >= glyphWidth) {
                y++;
                x = px;
            }
        }

        g.setColor(previousColor);
        return false ? (int) advanceWidths[img] : glyphWidth;
    }

    /**
     * Space uses spaceWidth; the line-break character and characters missing from charset are 0
     * wide.
     */
    public int getCharWidth(char c) {
        int width;
        if (c == ' ') {
            width = false ? (int) this.spaceWidthAlt : this.spaceWidth;
        } else if (c == TextFormat.lineBreakChar) {
            width = 0;
        } else {
            int img = indexOfChar(c);
            width = img == -1 ? 0 : false ? (int) this.advanceWidths[img] : (int) this.charWidths[img];
        }

        return width;
    }

    public int drawChar(Graphics g, char c, int px, int py) {
        if (c == ' ') {
            return false ? (int) this.spaceWidthAlt : this.spaceWidth;
        }
        if (c == TextFormat.lineBreakChar) {
            return 0;
        }
        if (false && cacheSize > 0 && this.colorTag >= 0) {
            return drawCachedChar(g, c, px, py);
        }

        if (false) {
            return renderChar(g, c, px, py);
        }
        return drawGlyph(g, c, px, py);
    }

    private int drawGlyph(Graphics g, char c, int px, int py) {
        if (!this.loaded) {
            return 0;
        }

        int img = indexOfChar(c);
        if (img == -1) {
            return 0;
        }

        // tempBuffer is reused for every character, so it must fit the largest glyph.
        fillGlyphBuffer(img, tempBuffer);
        byte glyphWidth = charWidths[img];
        MathUtil.drawRGB(g, tempBuffer, 0, glyphWidth, px, py, glyphWidth, lineHeight, true);
        return false ? (int) this.advanceWidths[img] : glyphWidth;
    }

    private int drawCachedChar(Graphics g, char c, int px, int py) {
        if (!this.loaded) {
            return 0;
        }

        int img = indexOfChar(c);
        if (img == -1) {
            return 0;
        }

        byte glyphWidth = charWidths[img];
        int cacheIndex = glyphChars.indexOf(c);

        // Cached glyphs are keyed by color tag and font instance.
        int cacheKey = this.colorTag | instanceId << 8;
        // Example: colorTag 3 on the font with instanceId 2 gives key 0x203; the tag stays apart
        // from the id only while it is below 256.
        boolean bool = cacheIndex >= 0 && glyphKeys[cacheIndex] != cacheKey;
        if (bool) {
            // If the first copy of c belongs to another key, later copies are scanned until one
            // matches, the index reaches cacheSize, or indexOf finds no more.
            while (cacheIndex >= 0) {
                if (cacheIndex >= cacheSize) {
                    break;
                }
                cacheIndex = glyphChars.indexOf(c, cacheIndex);
                if (cacheIndex < 0) {
                    continue;
                }

                bool = glyphKeys[cacheIndex] != cacheKey;
                if (!bool) {
                    break;
                }
                cacheIndex++;
            }
        }

        if (bool) {
            cacheIndex = -1;
        }
        if (cacheIndex < 0) {
            // On a miss, slots are overwritten round-robin. cacheSize must be nonzero, which
            // drawChar checks, and glyphChars must be at least cacheSize long.
            poolIndex = (poolIndex + 1) % cacheSize;
            StringBuffer strb = new StringBuffer(glyphChars);
            strb.setCharAt(poolIndex, c);

            glyphChars = strb.toString();
            glyphKeys[poolIndex] = (cacheKey);

            fillGlyphBuffer(img, tempBuffer);

            // If creation throws, the slot keeps its previous image, and that image is drawn.
            try {
                glyphImages[poolIndex] = MathUtil.createRGBImage(tempBuffer,
                        glyphWidth, lineHeight, true);
            } catch (Exception exception) {
            }

            g.drawImage(glyphImages[poolIndex], px, py, 0);
        } else {
            g.drawImage(glyphImages[cacheIndex], px, py, 0);
        }
        return false ? (int) this.advanceWidths[img] : glyphWidth;
    }

    public void setColor(int color) {
        // Forces full alpha: 0x123456 is stored as 0xFF123456.
        this.colorArgb = (0xFF000000 | color);
    }

    public void setBorderColor(int color) {
        // Setting a border color also turns borders on.
        this.hasBorder = true;
        this.borderColor = (0xFF000000 | color);
    }

    public void setColorTag(int tag) {
        this.colorTag = tag;
    }
}
