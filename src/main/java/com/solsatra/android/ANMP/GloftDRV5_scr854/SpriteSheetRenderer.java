package com.solsatra.android.ANMP.GloftDRV5_scr854;

public final class SpriteSheetRenderer {
    static int lastWidth;
    static int lastHeight;
    static int clipMode;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    static int[] pixelBuffer;
    public static int[] targetPixels;
    private static short[] layoutTokens;
    private static int savedFrame;
    private static int textWidth;
    private static int textHeight;
    private static int alignX;
    private static int alignY;
    private static int[] secondaryBuffer;
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    private static byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
    private static byte[] ihdrChunk = {73, 72, 68, 82};
    private static byte[] plteChunk = {80, 76, 84, 69};
    private static byte[] trnsChunk = {116, 82, 78, 83};
    private static byte[] idatChunk = {73, 68, 65, 84};
    private static byte[] indexedHeaderTail;
    private static byte[] iendChunk;
    private static byte[] zlibHeader;
    private static int[] crcTable;
    public static boolean pngEnabled;
    private static boolean pngAlpha;
    private static int pngWidth;
    private static int pngHeight;
    private static final boolean reserved;
    private static int[] scratchColors;
    private static int textStart;
    private static int textEnd;
    private static int textLimit;
    private static int markStart;
    private static int markEnd;
    private static int layoutMode;
    static int screenWidth;
    static int screenHeight;
    private static int frameTick;
    // graphics transform for each of the 8 module orientations
    private static int[] rotateMapA;
    private static int[] mirrorXMap;
    private static int[] mirrorYMap;
    private static int[] rotate180Map;
    private static int[] pointScratch;
    private static boolean gcEnabled;
    static boolean dirty;
    static char escapeChar;
    public int paletteCount;
    private short hashBuckets;
    private short decodeMode;
    private byte[][] rawFrames;
    private short[] anchorX;
    private byte[] frameExtra;
    private short[][] hashTable;
    private int baseHeight;
    private int lineSpacing;
    private int[][] palettes;
    private byte[] animFlags;
    private short[] animOffsets;
    private byte[] spriteIdBytes;
    private short[] spriteIdShorts;
    private byte[] spriteLayerBytes;
    private short[] spriteOffsetX;
    private short[] spriteOffsetY;
    private byte[] spriteTransforms;
    private short[][] remapTables;
    private int activeRemap;
    private byte[] pixelData;
    private short[] glyphIndexTable;
    private int[] pixelOffsets;
    private int formatFlags;
    private short[][] clutTables;
    private byte[] paletteBytes;
    private int paletteSize;
    private int currentPalette;
    private boolean hasAlpha;
    private boolean hasTransparency;
    private int renderFlags;
    private int indexMask;
    private int indexShift;
    private int[][][] cachedPixels;
    private GameImage[][] cachedBitmaps;
    private int frameTotal;
    private byte[] frameDataA;
    private byte[] frameDataB;
    private short[] anchorY;
    private short[] frameWidths;
    private short[] frameHeights;
    private byte[] cachedIndices;
    private short[] frameParams;
    private short[] frameParamIndex;
    private byte[] glyphBytes;
    private short[] glyphShorts;
    private short[] glyphStarts;
    private byte[] rectBytes;
    private short[] rectShorts;
    private byte[] extraBytes;
    private short[] extraShorts;
    private short[] cumulativeOffsets;
    private byte[] tileIdBytes;
    private short[] tileIdShorts;
    private byte[] tileFlagBytes;
    private short[] tileOffsetXs;
    private short[] tileOffsetYs;
    private byte[] tileVariants;
    private byte[] tileDrawFlags;
    private byte[] tilePalettes;
    private int[][][] cachedColors;
    // 0 image, 1 rect, 2 filled rect, 3/4 arcs, 5 point, 6/7 triangles, 8 line, 9 gradient
    private byte[] pixelKinds;
    private byte[] frameAlphas;
    private byte[] maskData;
    private int[] fillColors;
    private boolean rendering;
    private byte[][] frameBitmaps;
    private int baseWidth;
    private int offsetX;
    private int prevKeyA = -1;
    private int prevKeyB = -1;
    private int prevKeyC = -1;
    private boolean fillCached = false;
    private boolean layoutEnabled = false;
    private int lineIndex = 0;
    private boolean underscoreOn = false;
    private boolean caretOn = false;
    private byte[] pendingData = null;
    private int scalePercent = -1;
    private int[] tempBox = new int[4];
    private boolean paletteBuilt = false;
    private int transparentIndex = -1;

    static {
        indexedHeaderTail = new byte[]{8, 3, 0, 0, 0};
        iendChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        zlibHeader = new byte[]{120, -100, 1};
        crcTable = new int[256];
        pngEnabled = false;
        pngAlpha = false;
        pngWidth = 0;
        pngHeight = 0;
        reserved = false;
        scratchColors = null;
        textStart = -1;
        textEnd = -1;
        textLimit = -1;
        markStart = -1;
        markEnd = -1;
        layoutMode = 0;
        screenWidth = 854;
        screenHeight = 480;
        frameTick = 0;
        rotateMapA = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
        mirrorXMap = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
        mirrorYMap = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
        rotate180Map = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
        pointScratch = new int[4];
        gcEnabled = true;
        dirty = false;
        escapeChar = '|';
    }

    private void allocateFlags(int count) {
        if (pixelKinds == null) {
            pixelKinds = new byte[count];
            for (int k = 0; k < count; k++) {
                pixelKinds[k] = 0;
            }
        }
        if (fillColors == null) {
            fillColors = new int[count];
        }
    }

    private int getModuleCount(int frame) {
        return (formatFlags & 0x800) != 0 ? (int) glyphShorts[frame] : glyphBytes[frame] & 0xff;
    }

    private boolean hasFrame(int frame) {
        return pixelOffsets == null ? false : pixelData != null;
    }

    private int getScaledWidth() {
        return scalePercent >= 0 ? baseWidth * scalePercent >> 8 : baseWidth;
    }

    private int getTextSpacing() {
        return scalePercent >= 0 ? scalePercent * 0 >> 8 : 0;
    }

    private void ensureFrameSlot(int palette) {
        if ((renderFlags & 1) != 0) {
            if (cachedPixels == null) {
                cachedPixels = new int[paletteCount][][];
            }
            if (cachedPixels[palette] == null) {
                cachedPixels[palette] = new int[frameTotal][];
            }
        } else {
            if (cachedBitmaps == null) {
                cachedBitmaps = new GameImage[paletteCount][];
            }
            if (cachedBitmaps[palette] == null) {
                cachedBitmaps[palette] = new GameImage[frameTotal];
            }
        }
    }

    private int[] findCachedPixels(int frame) {
        return null;
    }

    private final int getLineStep() {
        return layoutEnabled ? getTileX(0, 2) - getTileX(0, 0) : 0;
    }

    private int[] loadPixels(int frame) {
        return hasFrame(frame) && decodeIndexedPixels(pixelData, pixelOffsets[frame], getWidth(frame), getHeight(frame))
                ? pixelBuffer : null;
    }

    private static int readShorts(byte[] data, int pos, short[] out, int outStart, int count, boolean singleByte) {
        int n = 0;
        while (n < count) {
            int next;
            short value;
            if (singleByte) {
                next = pos + 1;
                value = (short) data[pos];
            } else {
                int high = pos + 1;
                value = (short) ((data[pos] & 0xff) + ((data[high] & 0xff) << 8));
                next = high + 1;
            }
            out[n] = value;
            n++;
            pos = next;
        }
        return pos;
    }

    private static int blitIndexedRows(int[] dst, byte[] src, int[] palette, int srcX, int srcY, int srcWidth,
            int srcHeight, int rowWidth, int rowCount, int stepX, int stepY, boolean flipX, boolean flipY) {
        int dstIndex = 0;
        int lastRow = -1;
        int row = 0;
        while (row < rowCount) {
            int srcRow;
            if (flipY) {
                srcRow = srcHeight - 1 - (srcY >> 12);
            } else {
                srcRow = srcY >> 12;
            }
            int rowBase;
            if (flipX) {
                rowBase = (srcRow + 1) * srcWidth - 1;
            } else {
                rowBase = srcRow * srcWidth;
            }
            int rowEnd = dstIndex + rowWidth;
            if (lastRow == srcRow) {
                // same source row as before: copy the previous output row
                System.arraycopy(dst, dstIndex - rowWidth, dst, dstIndex, rowWidth);
            } else if (flipX) {
                int x = srcX;
                int out = dstIndex;
                while (out < rowEnd) {
                    int index = src[rowBase - (x >> 12)] & 0xff;
                    if (index == 255) {
                        dst[out] = 0;
                    } else {
                        dst[out] = palette[index];
                    }
                    out++;
                    x += stepX;
                }
            } else {
                int x = srcX;
                int out = dstIndex;
                while (out < rowEnd) {
                    int index = src[(x >> 12) + rowBase] & 0xff;
                    if (index == 255) {
                        dst[out] = 0;
                    } else {
                        dst[out] = palette[index];
                    }
                    out++;
                    x += stepX;
                }
            }
            dstIndex += rowWidth;
            srcY += stepY;
            row++;
            lastRow = srcRow;
        }
        return srcY;
    }

    private static int blitDirectColumns(int[] dst, int[] src, int stride, int dstHeight, int srcWidth, int srcHeight,
            int srcX, int columnStart, int columnEnd, int clipTop, int clipBottom, int top, int bottom, int stepSrcX,
            int stepTop, int stepBottom) {
        int srcColumn = srcX >> 12;
        int topRow = GameLoop.roundFixed(top);
        int bottomRow = GameLoop.roundFixed(bottom);
        for (int column = columnStart; column < columnEnd; column++) {
            if (bottomRow >= clipTop && topRow < clipBottom) {
                int out = column - columnStart;
                for (int k = topRow - clipTop - 1; k >= 0; k--) {
                    dst[out] = 0;
                    out += stride;
                }
                int outBottom = (dstHeight - 1) * stride + column - columnStart;
                for (int k = clipBottom - bottomRow - 1; k >= 0; k--) {
                    dst[outBottom] = 0;
                    outBottom -= stride;
                }
                if (topRow < bottomRow) {
                    int outIndex = column - columnStart;
                    int stepY = GameLoop.toFixed(srcHeight) / (bottomRow - topRow);
                    int srcYFixed;
                    if (topRow < clipTop) {
                        srcYFixed = (clipTop - topRow) * stepY + 0;
                        topRow = clipTop;
                    } else {
                        outIndex += (topRow - clipTop) * stride;
                        srcYFixed = 0;
                    }
                    if (bottomRow > clipBottom) {
                        bottomRow = clipBottom;
                    }
                    int color = src[srcColumn];
                    int lastRow = 0;
                    for (; topRow < bottomRow; topRow++) {
                        int srcRow = srcYFixed >> 12;
                        if (lastRow != srcRow) {
                            srcColumn = (srcRow - lastRow) * srcWidth + srcColumn;
                            color = src[srcColumn];
                            lastRow = srcRow;
                        }
                        dst[outIndex] = color;
                        outIndex += stride;
                        srcYFixed += stepY;
                    }
                }
            } else {
                int out = column - columnStart;
                for (int k = dstHeight - 1; k >= 0; k--) {
                    dst[out] = 0;
                    out += stride;
                }
            }
            top += stepTop;
            bottom += stepBottom;
            srcX += stepSrcX;
            topRow = top >> 12;
            bottomRow = bottom >> 12;
            srcColumn = srcX >> 12;
            if (srcColumn < 0) {
                srcColumn = 0;
                srcX = 0;
            } else if (srcColumn >= srcWidth) {
                srcColumn = srcWidth - 1;
                srcX = srcColumn << 12;
            }
        }
        return srcX;
    }

    private static int blitDirectRows(int[] dst, int[] src, int srcX, int srcY, int srcWidth, int srcHeight,
            int rowWidth, int rowCount, int stepX, int stepY, boolean flipX, boolean flipY) {
        int dstIndex = 0;
        int lastRow = -1;
        int row = 0;
        while (row < rowCount) {
            int srcRow;
            if (flipY) {
                srcRow = srcHeight - 1 - (srcY >> 12);
            } else {
                srcRow = srcY >> 12;
            }
            int rowBase;
            if (flipX) {
                rowBase = (srcRow + 1) * srcWidth - 1;
            } else {
                rowBase = srcRow * srcWidth;
            }
            int rowEnd = dstIndex + rowWidth;
            if (lastRow == srcRow) {
                System.arraycopy(dst, dstIndex - rowWidth, dst, dstIndex, rowWidth);
            } else if (flipX) {
                int x = srcX;
                int out = dstIndex;
                while (out < rowEnd) {
                    dst[out] = src[rowBase - (x >> 12)];
                    out++;
                    x += stepX;
                }
            } else {
                int x = srcX;
                int out = dstIndex;
                while (out < rowEnd) {
                    dst[out] = src[(x >> 12) + rowBase];
                    out++;
                    x += stepX;
                }
            }
            dstIndex += rowWidth;
            srcY += stepY;
            row++;
            lastRow = srcRow;
        }
        return srcY;
    }

    private static int blitIndexedColumns(int[] dst, int[] palette, byte[] src, int stride, int dstHeight,
            int srcWidth, int srcHeight, int srcX, int columnStart, int columnEnd, int clipTop, int clipBottom,
            int top, int bottom, int stepSrcX, int stepTop, int stepBottom) {
        int srcColumn = srcX >> 12;
        int topRow = GameLoop.roundFixed(top);
        int bottomRow = GameLoop.roundFixed(bottom);
        for (int column = columnStart; column < columnEnd; column++) {
            if (bottomRow >= clipTop && topRow < clipBottom) {
                int out = column - columnStart;
                for (int k = topRow - clipTop - 1; k >= 0; k--) {
                    dst[out] = 0;
                    out += stride;
                }
                int outBottom = (dstHeight - 1) * stride + column - columnStart;
                for (int k = clipBottom - bottomRow - 1; k >= 0; k--) {
                    dst[outBottom] = 0;
                    outBottom -= stride;
                }
                if (topRow < bottomRow) {
                    int outIndex = column - columnStart;
                    int stepY = GameLoop.toFixed(srcHeight) / (bottomRow - topRow);
                    int srcYFixed;
                    if (topRow < clipTop) {
                        srcYFixed = (clipTop - topRow) * stepY + 0;
                        topRow = clipTop;
                    } else {
                        outIndex += (topRow - clipTop) * stride;
                        srcYFixed = 0;
                    }
                    if (bottomRow > clipBottom) {
                        bottomRow = clipBottom;
                    }
                    int index = src[srcColumn] & 0xff;
                    int color;
                    int lastRow;
                    if (index == 255) {
                        color = 0;
                        lastRow = 0;
                    } else {
                        color = palette[index];
                        lastRow = 0;
                    }
                    for (; topRow < bottomRow; topRow++) {
                        int srcRow = srcYFixed >> 12;
                        if (lastRow != srcRow) {
                            srcColumn = (srcRow - lastRow) * srcWidth + srcColumn;
                            int next = src[srcColumn] & 0xff;
                            color = next == 255 ? 0 : palette[next];
                            lastRow = srcRow;
                        }
                        dst[outIndex] = color;
                        outIndex += stride;
                        srcYFixed += stepY;
                    }
                }
            } else {
                int out = column - columnStart;
                for (int k = dstHeight - 1; k >= 0; k--) {
                    dst[out] = 0;
                    out += stride;
                }
            }
            top += stepTop;
            bottom += stepBottom;
            srcX += stepSrcX;
            topRow = top >> 12;
            bottomRow = bottom >> 12;
            srcColumn = srcX >> 12;
            if (srcColumn < 0) {
                srcColumn = 0;
                srcX = 0;
            } else if (srcColumn >= srcWidth) {
                srcColumn = srcWidth - 1;
                srcX = srcColumn << 12;
            }
        }
        return srcX;
    }

    private static final int getLineEnd(short[] lines, int line) {
        return lines[(line << 2) + 1];
    }

    private void drawTextLayout(Graphics graphics, String text, int x, int y, int anchor, boolean restorePalette) {
        if (text != null) {
            int drawY;
            if (scalePercent >= 0) {
                drawY = (offsetX * scalePercent >> 8) + y;
            } else {
                drawY = offsetX + y;
                if (layoutEnabled) {
                    x -= getTileX(0, 0);
                }
            }
            boolean isString = text != null;
            char[] chars = null;
            if (isString || chars != null) {
                textWidth = 0;
                if (layoutEnabled) {
                    textHeight = 0;
                } else {
                    textHeight = getBaseHeight();
                }
                if (layoutEnabled) {
                    alignX = 0;
                    alignY = 0;
                }
                int index = textStart >= 0 ? textStart : 0;
                int end = isString ? textEnd >= 0 ? textEnd : text.length() : textEnd >= 0 ? textEnd : chars.length;
                boolean bold = caretOn;
                int lineWidth = 0;
                int lineCount = 0;
                int widestLine = 0;
                int advance = 0;
                for (; index < end; index++) {
                    char ch;
                    if (isString) {
                        ch = text.charAt(index);
                    } else {
                        ch = chars[index];
                    }
                    if (ch == '\\') {
                        index++;
                        if ((isString ? text.charAt(index) : chars[index]) == '^') {
                            bold = !bold;
                        }
                    } else {
                        int glyph;
                        if (ch > ' ') {
                            glyph = lookupHash(ch);
                        } else {
                            if (ch == ' ') {
                                lineWidth += getScaledWidth();
                                if (layoutEnabled) {
                                    advance += Math.abs(getCharAdvance(lookupHash(ch)));
                                }
                                continue;
                            }
                            if (ch == ' ') {
                                lineWidth += getScaledWidth();
                                if (layoutEnabled) {
                                    advance += Math.abs(getCharAdvance(lookupHash(ch)));
                                }
                                continue;
                            }
                            if (ch == '\n') {
                                if (layoutEnabled) {
                                    if (lineWidth > textWidth) {
                                        textWidth = lineWidth;
                                        if (layoutEnabled) {
                                            widestLine = lineCount;
                                        }
                                    }
                                    if (advance > textHeight) {
                                        textHeight = advance;
                                    }
                                    lineCount++;
                                    lineWidth = layoutEnabled ? getLineStep() * lineCount : 0;
                                    advance = 0;
                                    continue;
                                }
                                if (lineWidth > textWidth) {
                                    textWidth = lineWidth;
                                }
                                lineWidth = 0;
                                textHeight += getLineSpacing() + getBaseHeight();
                                continue;
                            }
                            if (ch == '\u0001') {
                                index++;
                                continue;
                            }
                            if (ch != '\u0002') {
                                continue;
                            }
                            index++;
                            if (isString) {
                                glyph = text.charAt(index);
                            } else {
                                glyph = chars[index];
                            }
                        }
                        lineWidth += getCharWidth(glyph) + getTextSpacing();
                        if (layoutEnabled) {
                            advance = Math.abs(getCharAdvance(glyph)) + advance;
                        } else {
                            advance = Math.abs(0) + advance;
                        }
                        if (bold) {
                            lineWidth++;
                        }
                    }
                }
                if (layoutEnabled) {
                    if (lineWidth > textWidth) {
                        textWidth = lineWidth;
                        if (layoutEnabled) {
                            widestLine = lineCount;
                        }
                    }
                    if (advance > textHeight) {
                        textHeight = advance;
                    }
                    lineCount++;
                } else if (lineWidth > textWidth) {
                    textWidth = lineWidth;
                }
                if (textWidth > 0) {
                    textWidth -= getTextSpacing();
                }
                if (layoutEnabled) {
                    int linesHeight = (getLineSpacing() + getBaseHeight()) * lineCount;
                    int linesShift = getLineStep() * lineCount;
                    textHeight += linesHeight;
                    int width = textWidth;
                    alignX = (textWidth = (lineCount - widestLine) * getLineStep() + width) - linesShift;
                    alignY = textHeight - linesHeight;
                    if (getTileY(0, 0) >= 0) {
                        alignY = -alignY;
                    }
                }
            }
            if ((anchor & 0x2b) != 0) {
                if (layoutEnabled) {
                    if ((anchor & 8) != 0) {
                        x -= alignX;
                        drawY += alignY;
                    } else if ((anchor & 1) != 0) {
                        x -= alignX >> 1;
                        drawY += alignY >> 1;
                    }
                    if ((anchor & 0x20) != 0) {
                        x -= textWidth - alignX;
                        drawY -= textHeight - Math.abs(alignY);
                    } else if ((anchor & 2) != 0) {
                        x -= textWidth - alignX >> 1;
                        drawY -= textHeight - Math.abs(alignY) >> 1;
                    }
                } else {
                    if ((anchor & 8) != 0) {
                        x -= textWidth;
                    } else if ((anchor & 1) != 0) {
                        x -= textWidth >> 1;
                    }
                    if ((anchor & 0x20) != 0) {
                        drawY -= textHeight;
                    } else if ((anchor & 2) != 0) {
                        drawY -= textHeight >> 1;
                    }
                }
            }
            if (restorePalette) {
                savedFrame = currentPalette;
            }
            int index = textStart >= 0 ? textStart : 0;
            int end;
            if (isString) {
                if (textEnd >= 0) {
                    end = textEnd;
                } else {
                    end = text.length();
                }
            } else if (textEnd >= 0) {
                end = textEnd;
            } else {
                end = chars.length;
            }
            int limit = textLimit >= 0 && end > textLimit ? textLimit : end;
            int penY = drawY;
            int lineStartX = x;
            for (; index < limit; index++) {
                char ch;
                if (isString) {
                    ch = text.charAt(index);
                } else {
                    ch = chars[index];
                }
                if (ch == '\\') {
                    index++;
                    char code;
                    if (isString) {
                        code = text.charAt(index);
                    } else {
                        code = chars[index];
                    }
                    if (code == '_') {
                        underscoreOn = !underscoreOn;
                    } else if (code == '^') {
                        caretOn = !caretOn;
                    } else {
                        setPalette((code & 0xff) - 48);
                    }
                } else {
                    int glyph;
                    if (ch > ' ') {
                        glyph = lookupHash(ch);
                    } else {
                        if (ch == ' ') {
                            if (underscoreOn) {
                                int underline = lookupHash(95);
                                drawFrame(graphics, underline, x + (getScaledWidth() - getCharWidth(underline) >> 1), penY, 0);
                            }
                            x = getScaledWidth() + x;
                            if (layoutEnabled) {
                                penY = getCharAdvance(lookupHash(ch)) + penY;
                            }
                            continue;
                        }
                        if (ch == '\n') {
                            if (layoutEnabled) {
                                if (layoutEnabled) {
                                    x = getLineStep() + lineStartX;
                                } else {
                                    x = lineStartX;
                                }
                                drawY = getLineSpacing() + drawY + getBaseHeight();
                                penY = drawY;
                                lineStartX = x;
                                continue;
                            }
                            penY = getLineSpacing() + getBaseHeight() + penY;
                            x = lineStartX;
                            continue;
                        }
                        if (ch == '\u0001') {
                            index++;
                            char code;
                            if (isString) {
                                code = text.charAt(index);
                            } else {
                                code = chars[index];
                            }
                            if (code < paletteCount) {
                                setPalette(code);
                            }
                            if (code == '\u00ff') {
                                currentPalette = savedFrame;
                            }
                            continue;
                        }
                        if (ch != '\u0002') {
                            continue;
                        }
                        index++;
                        if (isString) {
                            glyph = text.charAt(index);
                        } else {
                            glyph = chars[index];
                        }
                    }
                    drawFrame(graphics, glyph, x, penY, 0);
                    if (underscoreOn) {
                        int underline = lookupHash(95);
                        drawFrame(graphics, underline, x + (getCharWidth(glyph) - getCharWidth(underline) >> 1), penY, 0);
                    }
                    if (caretOn) {
                        x++;
                        drawFrame(graphics, glyph, x, penY, 0);
                    }
                    x += getCharWidth(glyph) + getTextSpacing();
                    if (layoutEnabled) {
                        penY = getCharAdvance(glyph) + penY;
                    }
                }
            }
            if (restorePalette) {
                currentPalette = savedFrame;
            }
        }
    }

    private static void setTarget(int[] pixels, int width, int height, int mode) {
        if (pixels == null) {
            width = GameLoop.getScreenWidth();
            height = GameLoop.getScreenHeight();
        }
        targetPixels = pixels;
        screenWidth = width;
        screenHeight = height;
        clipMode = mode;
        lastWidth = width;
        lastHeight = height;
        GameLoop.setClip(0, 0, width, height);
    }

    static void fillRectAlpha(int[] pixels, int stride, int height, int alphaMode, int x, int y, int w, int h,
            int color) {
        if (w > 0 && h > 0) {
            int left;
            if (x > 0) {
                left = x;
            } else {
                left = 0;
            }
            int right;
            if (x + w < stride) {
                right = x + w;
            } else {
                right = stride;
            }
            int top;
            if (y > 0) {
                top = y;
            } else {
                top = 0;
            }
            if (y + h < height) {
                height = y + h;
            }
            if (left <= clipX) {
                left = clipX;
            }
            if (right >= clipX + clipWidth) {
                right = clipX + clipWidth;
            }
            if (top <= clipY) {
                top = clipY;
            }
            if (height >= clipY + clipHeight) {
                height = clipY + clipHeight;
            }
            if (left <= right && top <= height) {
                int alpha = color >>> 24;
                if (alpha != 0) {
                    int spanW = right - left;
                    int spanH = height - top;
                    int skip = stride - spanW;
                    int index = stride * top + left - 1;
                    if (alpha == 255) {
                        while (--spanH >= 0) {
                            int col = spanW;
                            while (--col >= 0) {
                                index++;
                                pixels[index] = color;
                            }
                            index += skip;
                        }
                    } else {
                        int redBlue = 0xff00ff & color;
                        int green = 0xff00 & color;
                        if (alphaMode == 0) {
                            int inverse = 255 - alpha;
                            while (--spanH >= 0) {
                                int col = spanW;
                                while (--col >= 0) {
                                    index++;
                                    pixels[index] = 0xff000000
                                            | (((pixels[index] & 0xff00ff) - redBlue) * inverse >> 8) + redBlue & 0xff00ff
                                            | (((pixels[index] & 0xff00) - green) * inverse >> 8) + green & 0xff00;
                                }
                                index += skip;
                            }
                        } else {
                            int inverse = 255 - alpha;
                            while (--spanH >= 0) {
                                int col = spanW;
                                while (--col >= 0) {
                                    index++;
                                    int dstAlpha = pixels[index] >>> 24;
                                    if (dstAlpha == 0) {
                                        pixels[index] = color;
                                        continue;
                                    }
                                    if (dstAlpha == 255) {
                                        pixels[index] = 0xff000000
                                                | (((pixels[index] & 0xff00ff) - redBlue) * inverse >> 8) + redBlue & 0xff00ff
                                                | (((pixels[index] & 0xff00) - green) * inverse >> 8) + green & 0xff00;
                                        continue;
                                    }
                                    int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                                    if (outAlpha == 0) {
                                        pixels[index] = 0;
                                        continue;
                                    }
                                    int weight = dstAlpha * (255 - alpha);
                                    int red = (((pixels[index] >> 16 & 0xff) * weight >> 8) + (color >> 16 & 0xff) * alpha) / outAlpha;
                                    int greenOut = (((pixels[index] >> 8 & 0xff) * weight >> 8) + (color >> 8 & 0xff) * alpha) / outAlpha;
                                    int blue = ((weight * (pixels[index] & 0xff) >> 8) + (color & 0xff) * alpha) / outAlpha;
                                    if (red > 255) {
                                        red = 255;
                                    }
                                    if (greenOut > 255) {
                                        greenOut = 255;
                                    }
                                    if (blue > 255) {
                                        blue = 255;
                                    }
                                    pixels[index] = blue | (outAlpha << 24 | red << 16 | greenOut << 8);
                                }
                                index += skip;
                            }
                        }
                    }
                }
            }
        }
    }

    static void blitTexture(int[] dst, int dstWidth, int dstHeight, int alphaMode, int x, int y, int[] src,
            int extentY, int extentX, int blend, int transform, int keyColor) {
        if (extentY > 0 && extentX > 0) {
            if ((transform & 4) == 0) {
                int tmp = extentX;
                extentX = extentY;
                extentY = tmp;
            }
            int left;
            if (x > 0) {
                left = x;
            } else {
                left = 0;
            }
            int right;
            if (x + extentX < dstWidth) {
                right = x + extentX;
            } else {
                right = dstWidth;
            }
            int top;
            if (y > 0) {
                top = y;
            } else {
                top = 0;
            }
            if (y + extentY < dstHeight) {
                dstHeight = y + extentY;
            }
            if (left <= clipX) {
                left = clipX;
            }
            if (right >= clipX + clipWidth) {
                right = clipX + clipWidth;
            }
            if (top <= clipY) {
                top = clipY;
            }
            if (dstHeight >= clipY + clipHeight) {
                dstHeight = clipY + clipHeight;
            }
            if (left <= right && top <= dstHeight) {
                int spanW = right - left;
                int spanH = dstHeight - top;
                int srcSkip = extentX - spanW;
                int mode = transform & 7;
                int srcStride;
                int rows;
                if ((mode & 4) != 0) {
                    srcStride = extentY;
                    srcSkip = extentY - spanH;
                    rows = spanW;
                    spanW = spanH;
                } else {
                    srcStride = extentX;
                    rows = spanH;
                    extentX = extentY;
                }
                int dstStep;
                int dstIndex;
                int srcIndex;
                int dstSkip;
                if (mode == 0) {
                    dstStep = 1;
                    dstIndex = dstWidth * top + left - 1;
                    srcIndex = left - x + (top - y) * srcStride - 1;
                    dstSkip = dstWidth - spanW;
                } else if (mode == 1) {
                    dstStep = -1;
                    dstIndex = dstWidth * top + right;
                    srcIndex = srcStride - (right - x) + (top - y) * srcStride - 1;
                    dstSkip = dstWidth + spanW;
                } else if (mode == 2) {
                    dstSkip = -(dstWidth + spanW);
                    dstStep = 1;
                    dstIndex = dstWidth * (dstHeight - 1) + left - 1;
                    srcIndex = (extentX - (dstHeight - y)) * srcStride + (left - x) - 1;
                } else if (mode == 3) {
                    dstSkip = -(dstWidth - spanW);
                    dstStep = -1;
                    dstIndex = dstWidth * (dstHeight - 1) + right;
                    srcIndex = (extentX - (dstHeight - y)) * srcStride + (srcStride - (right - x)) - 1;
                } else if (mode == 4) {
                    dstStep = dstWidth;
                    srcIndex = (extentX - (right - x)) * srcStride + (top - y) - 1;
                    dstSkip = -(dstWidth * spanW) - 1;
                    dstIndex = (top - 1) * dstWidth + right - 1;
                } else if (mode == 5) {
                    dstSkip = dstWidth * spanW - 1;
                    dstStep = -dstWidth;
                    dstIndex = dstWidth * dstHeight + right - 1;
                    srcIndex = srcStride - (dstHeight - y) + (extentX - (right - x)) * srcStride - 1;
                } else if (mode == 6) {
                    dstStep = dstWidth;
                    srcIndex = (left - x) * srcStride + (top - y) - 1;
                    dstSkip = -(dstWidth * spanW) + 1;
                    dstIndex = (top - 1) * dstWidth + left;
                } else if (mode == 7) {
                    dstSkip = dstWidth * spanW + 1;
                    dstStep = -dstWidth;
                    dstIndex = dstWidth * dstHeight + left;
                    srcIndex = srcStride - (dstHeight - y) + (left - x) * srcStride - 1;
                } else {
                    srcIndex = 0;
                    dstIndex = 0;
                    dstSkip = 0;
                    dstStep = 0;
                }
                if (blend == 0) {
                    while (--rows >= 0) {
                        int col = spanW;
                        while (--col >= 0) {
                            dstIndex += dstStep;
                            srcIndex++;
                            dst[dstIndex] = src[srcIndex];
                        }
                        dstIndex += dstSkip;
                        srcIndex += srcSkip;
                    }
                } else if (blend == 1) {
                    while (--rows >= 0) {
                        int col = spanW;
                        while (--col >= 0) {
                            dstIndex += dstStep;
                            srcIndex++;
                            if ((src[srcIndex] & ~0xffffff) != 0) {
                                dst[dstIndex] = src[srcIndex];
                            }
                        }
                        dstIndex += dstSkip;
                        srcIndex += srcSkip;
                    }
                } else if (alphaMode == 0 && blend != 3) {
                    while (--rows >= 0) {
                        int col = spanW;
                        while (--col >= 0) {
                            dstIndex += dstStep;
                            srcIndex++;
                            int srcAlpha = src[srcIndex] >>> 24;
                            if (srcAlpha == 255) {
                                dst[dstIndex] = src[srcIndex];
                                continue;
                            }
                            if (srcAlpha != 0) {
                                int redBlue = dst[dstIndex] & 0xff00ff;
                                int mixed = 0xff000000 | redBlue + (((src[srcIndex] & 0xff00ff) - redBlue) * srcAlpha >> 8) & 0xff00ff;
                                int green = dst[dstIndex] & 0xff00;
                                dst[dstIndex] = (srcAlpha * ((src[srcIndex] & 0xff00) - green) >> 8) + green & 0xff00 | mixed;
                            }
                        }
                        dstIndex += dstSkip;
                        srcIndex += srcSkip;
                    }
                } else if (blend == 3) {
                    while (--rows >= 0) {
                        int col = spanW;
                        while (--col >= 0) {
                            dstIndex += dstStep;
                            srcIndex++;
                            if (src[srcIndex] != keyColor) {
                                dst[dstIndex] = src[srcIndex];
                            }
                        }
                        dstIndex += dstSkip;
                        srcIndex += srcSkip;
                    }
                } else {
                    while (--rows >= 0) {
                        int col = spanW;
                        while (--col >= 0) {
                            dstIndex += dstStep;
                            srcIndex++;
                            int dstAlpha = dst[dstIndex] >>> 24;
                            int srcAlpha = src[srcIndex] >>> 24;
                            if (dstAlpha != 0 && srcAlpha != 255) {
                                if (srcAlpha != 0) {
                                    if (dstAlpha == 255) {
                                        int redBlue = dst[dstIndex] & 0xff00ff;
                                        int mixed = 0xff000000
                                                | redBlue + (((src[srcIndex] & 0xff00ff) - redBlue) * srcAlpha >> 8) & 0xff00ff;
                                        int green = dst[dstIndex] & 0xff00;
                                        dst[dstIndex] = mixed | (srcAlpha * ((src[srcIndex] & 0xff00) - green) >> 8) + green & 0xff00;
                                        continue;
                                    }
                                    int outAlpha = 65025 - (255 - dstAlpha) * (255 - srcAlpha) >> 8;
                                    if (outAlpha == 0) {
                                        dst[dstIndex] = 0;
                                        continue;
                                    }
                                    int weight = dstAlpha * (255 - srcAlpha);
                                    int red = (((dst[dstIndex] >> 16 & 0xff) * weight >> 8) + (src[srcIndex] >> 16 & 0xff) * srcAlpha)
                                            / outAlpha;
                                    int green = (((dst[dstIndex] >> 8 & 0xff) * weight >> 8) + (src[srcIndex] >> 8 & 0xff) * srcAlpha) / outAlpha;
                                    int blue = ((weight * (dst[dstIndex] & 0xff) >> 8) + srcAlpha * (src[srcIndex] & 0xff)) / outAlpha;
                                    int redOut = red > 255 ? 255 : red;
                                    int greenOut = green > 255 ? 255 : green;
                                    if (blue > 255) {
                                        blue = 255;
                                    }
                                    dst[dstIndex] = blue | (redOut << 16 | outAlpha << 24 | greenOut << 8);
                                }
                                continue;
                            }
                            dst[dstIndex] = src[srcIndex];
                        }
                        dstIndex += dstSkip;
                        srcIndex += srcSkip;
                    }
                }
            }
        }
    }

    private boolean decodeIndexedPixels(byte[] data, int offset, int width, int height) {
        int out = 0;
        int total = width * height;
        if (pixelBuffer == null) {
            pixelBuffer = new int[200000];
        }
        boolean decoded;
        if (palettes == null) {
            decoded = false;
        } else {
            int[] palette = palettes[currentPalette];
            if (palette == null) {
                decoded = false;
            } else {
                if (decodeMode == 25840) {
                    // run length packed into the high bits of each index byte
                    int pos = offset;
                    while (out < total) {
                        int next = pos + 1;
                        int value = data[pos] & 0xff;
                        int color = palette[indexMask & value];
                        int run = value >> indexShift;
                        int index = out;
                        int remaining = run;
                        while (true) {
                            int left = remaining - 1;
                            if (remaining < 0) {
                                break;
                            }
                            pixelBuffer[index] = color;
                            remaining = left;
                            index++;
                        }
                        out = index;
                        pos = next;
                    }
                } else if (decodeMode == 10225) {
                    int pos = offset;
                    while (out < total) {
                        int next = pos + 1;
                        int value = data[pos] & 0xff;
                        if (value > 127) {
                            int after = next + 1;
                            int color = palette[data[next] & 0xff];
                            value -= 128;
                            int index = out;
                            int remaining = value;
                            while (true) {
                                int left = remaining - 1;
                                if (remaining <= 0) {
                                    break;
                                }
                                pixelBuffer[index] = color;
                                remaining = left;
                                index++;
                            }
                            out = index;
                            pos = after;
                            continue;
                        }
                        pixelBuffer[out] = palette[value];
                        out++;
                        pos = next;
                    }
                } else if (decodeMode == 22258) {
                    int pos = offset - 1;
                    int index = 0 - 1;
                    total--;
                    while (index < total) {
                        pos++;
                        int value = data[pos];
                        if (value < 0) {
                            value += 128;
                            int readPos = pos;
                            int writePos = index;
                            int count = value;
                            do {
                                writePos++;
                                readPos++;
                                pixelBuffer[writePos] = palette[data[readPos] & 0xff];
                            } while (--count > 0);
                            index = writePos;
                            pos = readPos;
                            continue;
                        }
                        pos++;
                        int color = palette[data[pos] & 0xff];
                        int writePos = index;
                        int count = value;
                        do {
                            writePos++;
                            pixelBuffer[writePos] = color;
                        } while (--count > 0);
                        index = writePos;
                    }
                } else if (decodeMode == 5632) {
                    int bytes = total + ((total & 1) == 0 ? 0 : 2) >> 1;
                    int pos = offset;
                    while (--bytes >= 0) {
                        byte packed = data[pos];
                        pixelBuffer[out++] = palette[packed >> 4 & 0xf];
                        pixelBuffer[out++] = palette[packed & 0xf];
                        pos++;
                    }
                } else if (decodeMode == 1024) {
                    int bytes = total + ((total & 3) == 0 ? 0 : 4) >> 2;
                    int pos = offset;
                    while (--bytes >= 0) {
                        byte packed = data[pos++];
                        pixelBuffer[out++] = palette[packed >> 6 & 3];
                        pixelBuffer[out++] = palette[packed >> 4 & 3];
                        pixelBuffer[out++] = palette[packed >> 2 & 3];
                        pixelBuffer[out++] = palette[packed & 3];
                    }
                } else if (decodeMode == 512) {
                    int bytes = total + ((total & 7) == 0 ? 0 : 8) >> 3;
                    int pos = offset;
                    while (--bytes >= 0) {
                        byte packed = data[pos++];
                        pixelBuffer[out++] = palette[packed >> 7 & 1];
                        pixelBuffer[out++] = palette[packed >> 6 & 1];
                        pixelBuffer[out++] = palette[packed >> 5 & 1];
                        pixelBuffer[out++] = palette[packed >> 4 & 1];
                        pixelBuffer[out++] = palette[packed >> 3 & 1];
                        pixelBuffer[out++] = palette[packed >> 2 & 1];
                        pixelBuffer[out++] = palette[packed >> 1 & 1];
                        pixelBuffer[out++] = palette[packed & 1];
                    }
                } else if (decodeMode == -23978) {
                    // color runs followed by a separate run-length alpha channel
                    int pos = offset;
                    while (out < total) {
                        int next = pos + 1;
                        int value = data[pos] & 0xff;
                        if (value > 127) {
                            value -= 128;
                            int index = out;
                            int remaining = value;
                            while (true) {
                                int left = remaining - 1;
                                if (remaining <= 0) {
                                    break;
                                }
                                pixelBuffer[index] = palette[data[next] & 0xff];
                                remaining = left;
                                index++;
                                next++;
                            }
                            out = index;
                            pos = next;
                            continue;
                        }
                        int after = next + 1;
                        int color = palette[data[next] & 0xff];
                        int index = out;
                        int remaining = value;
                        while (true) {
                            int left = remaining - 1;
                            if (remaining <= 0) {
                                break;
                            }
                            pixelBuffer[index] = color;
                            remaining = left;
                            index++;
                        }
                        out = index;
                        pos = after;
                    }
                    int index = 0;
                    int alphaPos = pos;
                    while (index < total) {
                        int next = alphaPos + 1;
                        int alpha = data[alphaPos] & 0xff;
                        if (alpha == 254) {
                            int after = next + 1;
                            int run = data[next] & 0xff;
                            int afterValue = after + 1;
                            int runAlpha = data[after] & 0xff;
                            while (true) {
                                int left = run - 1;
                                if (run <= 0) {
                                    break;
                                }
                                pixelBuffer[index] = runAlpha << 24 | pixelBuffer[index] & 0xffffff;
                                index++;
                                run = left;
                            }
                            alphaPos = afterValue;
                            continue;
                        }
                        pixelBuffer[index] = alpha << 24 | pixelBuffer[index] & 0xffffff;
                        index++;
                        alphaPos = next;
                    }
                }
                decoded = true;
            }
        }
        return decoded;
    }

    public static int[] getWorkBuffer(int[] current) {
        int[] buffer;
        if (current != null && current == pixelBuffer) {
            if (current != null && current == secondaryBuffer) {
                buffer = null;
            } else {
                if (secondaryBuffer == null) {
                    secondaryBuffer = new int[200000];
                }
                buffer = secondaryBuffer;
            }
        } else {
            if (pixelBuffer == null) {
                pixelBuffer = new int[200000];
            }
            buffer = pixelBuffer;
        }
        return buffer;
    }

    static final int[] getWorkBuffer(int[] current, int width, int height) {
        return getWorkBuffer(current);
    }

    static final int getTextWidth() {
        return textWidth;
    }

    private static final int getLineWidth(short[] lines, int line) {
        return lines[(line << 2) + 2];
    }

    private void drawCellRaw(Graphics graphics, int frame, int x, int y, int flags, int nestedFlags, int nestedMode) {
        drawCells(graphics, frame, x, y, flags, nestedFlags, nestedMode);
    }

    static void drawRectOutline(int[] pixels, int stride, int height, int alphaMode, int x, int y, int w, int h,
            int color) {
        drawLine(pixels, stride, height, alphaMode, x, y, x + w, y, color);
        drawLine(pixels, stride, height, alphaMode, x, y, x, y + h, color);
        drawLine(pixels, stride, height, alphaMode, x + w, y, x + w, y + h, color);
        drawLine(pixels, stride, height, alphaMode, x, y + h, x + w, y + h, color);
    }

    static final int[] transformPixels(int[] src, int width, int height, int transform) {
        int srcIndex = 0;
        int[] out;
        if ((transform & 7) == 0) {
            out = src;
        } else {
            out = getWorkBuffer(src);
            switch (transform & 7) {
                case 1: {
                    int read = (height - 1) * width;
                    int write = width * height;
                    while (--height >= 0) {
                        int col = width;
                        while (--col >= 0) {
                            write--;
                            out[write] = src[read];
                            read++;
                        }
                        read -= width << 1;
                    }
                    break;
                }
                case 2: {
                    int write = (height - 1) * width;
                    while (--height >= 0) {
                        System.arraycopy(src, srcIndex, out, write, width);
                        write -= width;
                        srcIndex += width;
                    }
                    break;
                }
                case 3: {
                    int read = width * height - 1;
                    while (read >= 0) {
                        out[srcIndex] = src[read];
                        read--;
                        srcIndex++;
                    }
                    break;
                }
                case 4: {
                    int write = width * height;
                    int row = height;
                    while (--row >= 0) {
                        int col = width;
                        int read = row;
                        while (--col >= 0) {
                            write--;
                            out[write] = src[read];
                            read += height;
                        }
                    }
                    break;
                }
                case 5: {
                    int write = width * height;
                    int row = height;
                    while (--row >= 0) {
                        int col = width;
                        int read = height - 1 - row;
                        while (--col >= 0) {
                            write--;
                            out[write] = src[read];
                            read += height;
                        }
                    }
                    break;
                }
                case 6: {
                    int write = width * height;
                    int read = write - 1;
                    int row = height;
                    while (--row >= 0) {
                        int nextRead = read - 1;
                        int col = width;
                        while (--col >= 0) {
                            write--;
                            out[write] = src[read];
                            read -= height;
                        }
                        read = nextRead;
                    }
                    break;
                }
                case 7: {
                    int write = width * height;
                    int read = write - height;
                    int row = height;
                    while (--row >= 0) {
                        int nextRead = read + 1;
                        int col = width;
                        while (--col >= 0) {
                            write--;
                            out[write] = src[read];
                            read -= height;
                        }
                        read = nextRead;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return out;
    }

    private static final int getLineShift(short[] lines, int line) {
        return lines[(line << 2) + 4];
    }

    static void drawLine(int[] pixels, int stride, int height, int alphaMode, int x0, int y0, int x1, int y1,
            int color) {
        int alpha = color >>> 24;
        if (alpha != 0) {
            int minX;
            if (clipX > 0) {
                minX = clipX;
            } else {
                minX = 0;
            }
            int maxX;
            if (clipX + clipWidth < stride) {
                maxX = clipX + clipWidth;
            } else {
                maxX = stride;
            }
            int minY;
            if (clipY > 0) {
                minY = clipY;
            } else {
                minY = 0;
            }
            if (clipY + clipHeight < height) {
                height = clipY + clipHeight;
            }
            maxX--;
            height--;
            if ((x0 > x1 ? x0 : x1) >= minX && (x0 < x1 ? x0 : x1) <= maxX && (y0 > y1 ? y0 : y1) >= minY
                    && (y0 < y1 ? y0 : y1) <= height) {
                int dx = x1 - x0;
                int dy = y1 - y0;
                // after this block y0/end run along the major axis, cross/y1 along the minor one
                int crossMax;
                int end;
                int mainMin;
                int steep;
                int cross;
                if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx)) {
                    crossMax = maxX;
                    cross = x0;
                    end = y1;
                    y1 = x1;
                    mainMin = minY;
                    steep = 1;
                } else {
                    crossMax = height;
                    steep = 0;
                    cross = y0;
                    height = maxX;
                    mainMin = minX;
                    end = x1;
                    minX = minY;
                    y0 = x0;
                }
                if (y0 > end) {
                    int tmp = cross;
                    cross = y1;
                    y1 = tmp;
                    int tmpMain = y0;
                    y0 = end;
                    end = tmpMain;
                }
                int length = end - y0;
                int delta;
                if (y1 - cross < 0) {
                    delta = -(y1 - cross);
                } else {
                    delta = y1 - cross;
                }
                int error = length / 2;
                int crossStep;
                if (cross < y1) {
                    crossStep = 1;
                } else {
                    crossStep = -1;
                }
                if (y0 < mainMin) {
                    for (; y0 < mainMin; y0++) {
                        error -= delta;
                        if (error < 0) {
                            cross += crossStep;
                            error += length;
                        }
                    }
                    y0 = mainMin;
                }
                while (cross < minX || cross > crossMax) {
                    y0++;
                    error -= delta;
                    if (error < 0) {
                        cross += crossStep;
                        error += length;
                    }
                }
                int count = (end < height ? end : height) - (y0 - 1);
                int mainAdvance;
                int index;
                if (steep != 0) {
                    index = y0 * stride + cross;
                    mainAdvance = stride;
                    stride = crossStep;
                } else {
                    index = cross * stride + y0;
                    mainAdvance = 1;
                    if (crossStep <= 0) {
                        stride = -stride;
                    }
                }
                if (alpha == 255) {
                    while (--count >= 0) {
                        pixels[index] = color;
                        index += mainAdvance;
                        error -= delta;
                        if (error < 0) {
                            cross += crossStep;
                            index += stride;
                            error += length;
                            if (cross >= minX && cross <= crossMax) {
                                continue;
                            }
                            return;
                        }
                    }
                    return;
                }
                if (alphaMode == 0) {
                    while (--count >= 0) {
                        int redBlue = pixels[index] & 0xff00ff;
                        int green = pixels[index] & 0xff00;
                        pixels[index] = 0xff000000 | redBlue + (((0xff00ff & color) - redBlue) * alpha >> 8) & 0xff00ff
                                | green + (((0xff00 & color) - green) * alpha >> 8) & 0xff00;
                        index += mainAdvance;
                        error -= delta;
                        if (error < 0) {
                            cross += crossStep;
                            index += stride;
                            error += length;
                            if (cross >= minX && cross <= crossMax) {
                                continue;
                            }
                            return;
                        }
                    }
                    return;
                }
                while (--count >= 0) {
                    int dstAlpha = pixels[index] >>> 24;
                    if (dstAlpha == 0) {
                        pixels[index] = color;
                    } else if (dstAlpha == 255) {
                        int redBlue = pixels[index] & 0xff00ff;
                        int green = pixels[index] & 0xff00;
                        pixels[index] = 0xff000000 | redBlue + (((0xff00ff & color) - redBlue) * alpha >> 8) & 0xff00ff
                                | green + (((0xff00 & color) - green) * alpha >> 8) & 0xff00;
                    } else {
                        int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                        if (outAlpha == 0) {
                            pixels[index] = 0;
                        } else {
                            int weight = dstAlpha * (255 - alpha);
                            int red = (((pixels[index] >> 16 & 0xff) * weight >> 8) + (color >> 16 & 0xff) * alpha) / outAlpha;
                            int green = (((pixels[index] >> 8 & 0xff) * weight >> 8) + (color >> 8 & 0xff) * alpha) / outAlpha;
                            int blue = ((weight * (pixels[index] & 0xff) >> 8) + (color & 0xff) * alpha) / outAlpha;
                            if (red > 255) {
                                red = 255;
                            }
                            if (green > 255) {
                                green = 255;
                            }
                            if (blue > 255) {
                                blue = 255;
                            }
                            pixels[index] = blue | (outAlpha << 24 | red << 16 | green << 8);
                        }
                    }
                    index += mainAdvance;
                    error -= delta;
                    if (error < 0) {
                        cross += crossStep;
                        index += stride;
                        error += length;
                        if (cross >= minX && cross <= crossMax) {
                            continue;
                        }
                        return;
                    }
                }
                return;
            }
        }
    }

    private int getKind(int frame) {
        return pixelKinds != null ? (int) pixelKinds[frame] : 0;
    }

    private int getWidth(int frame) {
        return frameWidths[frame] & 0xffff;
    }

    private int getTileX(int frame, int module) {
        int tile = glyphStarts[frame] + module;
        return tileOffsetXs[tile];
    }

    private int getHeight(int frame) {
        return frameHeights[frame] & 0xffff;
    }

    private int ensurePaletteCapacity(int palette) {
        if ((renderFlags & 1) != 0) {
            if (this.cachedPixels == null) {
                palette = -1;
            } else if (palette >= this.cachedPixels.length) {
                int[][][] old = this.cachedPixels;
                this.cachedPixels = new int[palette + 1][][];
                int length = old.length;
                while (--length >= 0) {
                    this.cachedPixels[length] = old[length];
                }
            }
        } else if (this.cachedBitmaps == null) {
            palette = -1;
        } else if (palette >= this.cachedBitmaps.length) {
            GameImage[][] old = this.cachedBitmaps;
            this.cachedBitmaps = new GameImage[palette + 1][];
            int length = old.length;
            while (--length >= 0) {
                this.cachedBitmaps[length] = old[length];
            }
        }
        if (palette > -1) {
            if (paletteCount <= palette) {
                paletteCount = palette + 1;
            }
            ensureFrameSlot(palette);
        }
        return palette;
    }

    private int findFrameParam(int frame) {
        if (frameParamIndex != null) {
            for (int i = 0; i < frameParamIndex.length; i += 2) {
                if (frameParamIndex[i] == frame) {
                    return frameParamIndex[i + 1];
                }
            }
        }
        return -1;
    }

    private int getTileY(int frame, int module) {
        int tile = glyphStarts[frame] + module;
        return tileOffsetYs[tile];
    }

    private int lookupHash(int key) {
        short value;
        if (hashTable == null) {
            value = 0;
        } else {
            int bucket = key % hashBuckets;
            if (hashTable[bucket][0] == key) {
                value = hashTable[bucket][1];
            } else {
                int k = 2;
                int length = hashTable[bucket].length;
                for (; k < length && hashTable[bucket][k] != key; k += 2) {}
                if (k >= length) {
                    value = 1;
                } else {
                    value = hashTable[bucket][k + 1];
                }
            }
        }
        return value;
    }

    private final int getCharAdvance(int glyph) {
        return layoutEnabled ? getTileY(glyph, 0) - getTileY(0, 1) : getBaseHeight();
    }

    private final int getCharWidth(int glyph) {
        return layoutEnabled ? getTileX(glyph, 0) - getTileX(0, 1)
                : scalePercent >= 0 ? getTileX(glyph, 0) * scalePercent >> 8 : getTileX(glyph, 0);
    }

    public final int getAnimFlag(int anim) {
        return animFlags[anim] & 0xff;
    }

    final void releaseBuffers() {
        paletteBytes = null;
        clutTables = null;
        palettes = null;
        pixelData = null;
        pixelOffsets = null;
        if (gcEnabled) {
            System.gc();
        }
    }

    final void clearCachedPixels() {
        if ((renderFlags & 1) != 0) {
            if (cachedPixels != null) {
                for (int i = 0; i < cachedPixels.length; i++) {
                    if (cachedPixels[i] != null) {
                        for (int j = 0; j < cachedPixels[i].length; j++) {
                            cachedPixels[i][j] = null;
                        }
                        cachedPixels[i] = null;
                    }
                }
                cachedPixels = null;
            }
        } else if (cachedBitmaps != null) {
            for (int i = 0; i < cachedBitmaps.length; i++) {
                cachedBitmaps[i] = null;
            }
            cachedBitmaps = null;
        }
    }

    final void releaseTables() {
        frameDataA = null;
        frameDataB = null;
        anchorX = null;
        anchorY = null;
        frameWidths = null;
        frameHeights = null;
        frameExtra = null;
        cachedIndices = null;
        frameParams = null;
        frameParamIndex = null;
        glyphBytes = null;
        glyphShorts = null;
        glyphStarts = null;
        cachedColors = null;
        tileIdBytes = null;
        tileIdShorts = null;
        tileFlagBytes = null;
        tileVariants = null;
        tileDrawFlags = null;
        tileOffsetXs = null;
        tileOffsetYs = null;
        pixelData = null;
        rawFrames = null;
        pixelOffsets = null;
        glyphIndexTable = null;
        pixelKinds = null;
        fillColors = null;
        maskData = null;
        layoutTokens = null;
    }

    final int getBaseHeight() {
        return scalePercent >= 0 ? baseHeight * scalePercent >> 8 : baseHeight;
    }

    final int getRectWidth(int frame) {
        return (formatFlags & 0x400) == 0 && (renderFlags & 4) == 0 ? rectBytes[(frame << 2) + 2] & 0xff
                : rectShorts[(frame << 2) + 2] & 0xffff;
    }

    final int getRectHeight(int frame) {
        return (formatFlags & 0x400) == 0 && (renderFlags & 4) == 0 ? rectBytes[(frame << 2) + 3] & 0xff
                : rectShorts[(frame << 2) + 3] & 0xffff;
    }

    final int getRectX(int frame) {
        return (formatFlags & 0x400) == 0 && (renderFlags & 4) == 0 ? (int) rectBytes[frame << 2]
                : (int) rectShorts[frame << 2];
    }

    final int getCurrentPalette() {
        return currentPalette;
    }

    final int getRectY(int frame) {
        return (formatFlags & 0x400) == 0 && (renderFlags & 4) == 0 ? (int) rectBytes[(frame << 2) + 1]
                : (int) rectShorts[(frame << 2) + 1];
    }

    final int getGlyphCount() {
        return (formatFlags & 0x800) != 0 ? glyphShorts == null ? 0 : glyphShorts.length
                : glyphBytes == null ? 0 : glyphBytes.length;
    }

    public final int[] collectGlyphOffsets(int frame) {
        int moduleCount = getModuleCount(frame);
        int count = 0;
        for (int m = 0; m < moduleCount; m++) {
            int tile = glyphStarts[frame] + m;
            int flags = tileFlagBytes[tile] & 0xff;
            int module;
            if ((formatFlags & 0x100000) != 0) {
                module = tileIdShorts[tile];
            } else {
                module = tileIdBytes[tile] & 0xff;
            }
            if ((formatFlags & 0x100000) == 0) {
                module |= (flags & 0xc0) << 2;
            }
            if ((flags & 0x10) == 0 && getKind(module) == 5) {
                count++;
            }
        }
        int[] out;
        if (count > 0) {
            out = new int[count << 1];
            int total = getModuleCount(frame);
            int k = 0;
            for (int m = 0; m < total; m++) {
                int tile = glyphStarts[frame] + m;
                int flags = tileFlagBytes[tile] & 0xff;
                int module;
                if ((formatFlags & 0x100000) != 0) {
                    module = tileIdShorts[tile];
                } else {
                    module = tileIdBytes[tile] & 0xff;
                }
                if ((formatFlags & 0x100000) == 0) {
                    module |= (flags & 0xc0) << 2;
                }
                if ((flags & 0x10) == 0 && getKind(module) == 5) {
                    out[k] = getTileX(frame, m);
                    out[k + 1] = getTileY(frame, m);
                    k += 2;
                }
            }
        } else {
            out = null;
        }
        return out;
    }

    public final void drawFrame(Graphics graphics, int frame, int x, int y, int flags) {
        drawCellRaw(graphics, frame, x, y, flags, 0, 0);
    }

    public final void drawAnimFrame(Graphics graphics, int anim, int frame, int x, int y, int flags) {
        drawSpriteFlipped(graphics, anim, frame, x, y, flags, 0, 0);
    }

    final void drawCells(Graphics graphics, int frame, int x, int y, int flags, int nestedFlags, int nestedMode) {
        int palette = this.currentPalette;
        int count = getModuleCount(frame);
        if (count > 0) {
            for (int m = 0; m < count; m++) {
                int tile = glyphStarts[frame] + m;
                int tileFlags = tileFlagBytes[tile] & 0xff;
                int module;
                if ((formatFlags & 0x100000) != 0) {
                    module = tileIdShorts[tile];
                } else {
                    module = tileIdBytes[tile] & 0xff;
                }
                if ((formatFlags & 0x100000) == 0) {
                    module |= (tileFlags & 0xc0) << 2;
                }
                if ((formatFlags & 0x4000) != 0 && (renderFlags & 0x10) == 0) {
                    this.currentPalette = tilePalettes[tile] & 0xff;
                }
                int sizeModule;
                if ((tileFlags & 0x10) == 0 && activeRemap >= 0) {
                    sizeModule = remapTables[activeRemap][module];
                } else {
                    sizeModule = module;
                }
                int width;
                int height;
                if ((tileFlags & 0x10) == 0) {
                    width = getWidth(sizeModule);
                    height = getHeight(sizeModule);
                } else {
                    width = 0;
                    height = 0;
                }
                short offX = tileOffsetXs[tile];
                int offY = tileOffsetYs[tile];
                if ((tileFlags & 4) != 0) {
                    int tmp = width;
                    width = height;
                    height = tmp;
                }
                int dx;
                if ((flags & 1) != 0) {
                    tileFlags = tileFlags & ~7 | mirrorXMap[tileFlags & 7];
                    dx = -offX - width;
                } else {
                    dx = offX;
                }
                if ((flags & 2) != 0) {
                    tileFlags = tileFlags & ~7 | mirrorYMap[tileFlags & 7];
                    offY = -offY - height;
                }
                if ((flags & 4) != 0) {
                    tileFlags = tileFlags & ~7 | rotate180Map[tileFlags & 7];
                    int tmp = -offY - height;
                    offY = dx;
                    dx = tmp;
                }
                if (GameLoop.isFlagSet(13) && layoutMode != 1) {
                    int scaleX = GameLoop.getScaleX();
                    int scaleY = GameLoop.getScaleY();
                    dx = dx * scaleX / 100;
                    offY = offY * scaleY / 100;
                }
                int drawX = x + dx;
                int drawY = y + offY;
                if ((tileFlags & 0x10) != 0) {
                    drawCellRaw(graphics, sizeModule, drawX, drawY, tileFlags & 0xf, nestedFlags, nestedMode);
                } else {
                    int transform = tileFlags & 0xf;
                    if (activeRemap >= 0) {
                        module = remapTables[activeRemap][module];
                    }
                    int moduleWidth = getWidth(module);
                    int moduleHeight = getHeight(module);
                    int drawHeight;
                    int drawWidth;
                    if ((transform & 4) != 0) {
                        drawHeight = moduleWidth;
                        drawWidth = moduleHeight;
                    } else {
                        drawHeight = moduleHeight;
                        drawWidth = moduleWidth;
                    }
                    if (getKind(module) != 0 && graphics != null) {
                        graphics.setColor(fillColors[module]);
                        if (GameLoop.isFlagSet(13)) {
                            int scaleX = GameLoop.getScaleX();
                            int scaleY = GameLoop.getScaleY();
                            drawWidth = scaleX * drawWidth / 100;
                            drawHeight = drawHeight * scaleY / 100;
                        }
                        switch (pixelKinds[module]) {
                            case 1:
                                GameLoop.fillClipArea(graphics, drawX, drawY, drawWidth - 1, drawHeight - 1);
                                break;
                            case 2:
                                if ((fillColors[module] & ~0xffffff) != -16777216 && (fillColors[module] & ~0xffffff) != 0) {
                                    GameLoop.setFillColor(fillColors[module]);
                                    GameLoop.drawClippedRect(graphics, drawX, drawY, drawWidth, drawHeight);
                                    break;
                                }
                                GameLoop.fillClipRegion(graphics, drawX, drawY, drawWidth, drawHeight);
                                break;
                            case 3:
                            case 4: {
                                int param = findFrameParam(module);
                                if (param != -1) {
                                    int startAngle = frameParams[param];
                                    param++;
                                    short arc = frameParams[param];
                                    if ((transform & 1) != 0) {
                                        startAngle = 90 - startAngle;
                                    }
                                    int arcAngle;
                                    if ((transform & 2) != 0) {
                                        arcAngle = -arc;
                                        startAngle = -startAngle;
                                    } else {
                                        arcAngle = arc;
                                    }
                                    if ((transform & 4) != 0) {
                                        startAngle -= 90;
                                    }
                                    if (pixelKinds[module] == 3) {
                                        GameLoop.drawRegionOutline(graphics, drawX, drawY, drawWidth, drawHeight, startAngle, arcAngle);
                                        break;
                                    }
                                    GameLoop.drawRegionBase(graphics, drawX, drawY, drawWidth, drawHeight, startAngle, arcAngle);
                                }
                                break;
                            }
                            case 6:
                            case 7: {
                                int param = findFrameParam(module);
                                if (param != -1) {
                                    short firstX = frameParams[param];
                                    int firstY = frameParams[param + 1];
                                    short secondX = frameParams[param + 2];
                                    param += 3;
                                    int secondY = frameParams[param];
                                    int secondDx;
                                    int originX;
                                    int firstDx;
                                    if ((transform & 1) != 0) {
                                        firstDx = -firstX;
                                        secondDx = -secondX;
                                        originX = (GameLoop.absInt(firstDx) > GameLoop.absInt(secondDx)
                                                ? GameLoop.absInt(firstDx) : GameLoop.absInt(secondDx)) + drawX;
                                    } else {
                                        originX = drawX;
                                        secondDx = secondX;
                                        firstDx = firstX;
                                    }
                                    int originY;
                                    if ((transform & 2) != 0) {
                                        firstY = -firstY;
                                        secondY = -secondY;
                                        originY = (GameLoop.absInt(firstY) > GameLoop.absInt(secondY)
                                                ? GameLoop.absInt(firstY) : GameLoop.absInt(secondY)) + drawY;
                                    } else {
                                        originY = drawY;
                                    }
                                    int pointY;
                                    int firstDy;
                                    int secondDy;
                                    if ((transform & 4) != 0) {
                                        int extent = GameLoop.absInt(firstY) > GameLoop.absInt(secondY)
                                                ? GameLoop.absInt(firstY) : GameLoop.absInt(secondY);
                                        pointY = drawY + (originX - drawX);
                                        firstDy = firstDx;
                                        secondDy = secondDx;
                                        secondDx = -secondY;
                                        originX = drawX - (originY - drawY) + extent;
                                        firstDx = -firstY;
                                    } else {
                                        firstDy = firstY;
                                        secondDy = secondY;
                                        pointY = originY;
                                    }
                                    if (pixelKinds[module] == 6) {
                                        GameLoop.fillClipRect(graphics, originX, pointY, originX + firstDx, pointY + firstDy);
                                        GameLoop.fillClipRect(graphics, originX + firstDx, pointY + firstDy, originX + secondDx,
                                                pointY + secondDy);
                                        GameLoop.fillClipRect(graphics, originX, pointY, originX + secondDx, pointY + secondDy);
                                        break;
                                    }
                                    GameLoop.fillRegionOutline(graphics, originX, pointY, firstDx + originX, firstDy + pointY,
                                            secondDx + originX, secondDy + pointY);
                                }
                                break;
                            }
                            case 8: {
                                int endX = drawX + drawWidth;
                                int endY = drawY + drawHeight;
                                int startX;
                                if ((transform & 1) != 0) {
                                    startX = endX;
                                    endX = drawX;
                                } else {
                                    startX = drawX;
                                }
                                int startY;
                                if ((transform & 2) != 0) {
                                    startY = endY;
                                    endY = drawY;
                                } else {
                                    startY = drawY;
                                }
                                if ((transform & 4) != 0) {
                                    int tmp = startX;
                                    startX = endX;
                                    endX = tmp;
                                }
                                GameLoop.fillClipRect(graphics, startX, startY, endX, endY);
                                break;
                            }
                            case 9: {
                                int param = findFrameParam(module);
                                if (param != -1) {
                                    int colorA = fillColors[module];
                                    int colorB = frameParams[param] & 0xffff | frameParams[param + 1] << 16 & ~0xffff;
                                    param += 2;
                                    short direction = frameParams[param];
                                    if ((transform & 1) == 0 || direction >= 2) {
                                        int tmp = colorB;
                                        colorB = colorA;
                                        colorA = tmp;
                                    }
                                    int second;
                                    if ((transform & 2) != 0 && direction > 1) {
                                        second = colorB;
                                    } else {
                                        second = colorA;
                                        colorA = colorB;
                                    }
                                    int gradient;
                                    if (direction == 0) {
                                        gradient = 4;
                                    } else if (direction == 1) {
                                        gradient = 8;
                                    } else if (direction == 2) {
                                        gradient = 16;
                                    } else {
                                        gradient = 32;
                                    }
                                    if ((transform & 4) != 0) {
                                        if (gradient == 4) {
                                            gradient = 16;
                                        } else if (gradient == 8) {
                                            gradient = 32;
                                        } else if (gradient == 16) {
                                            gradient = 8;
                                        } else if (gradient == 32) {
                                            gradient = 4;
                                        }
                                    }
                                    GameLoop.drawGradient(graphics, drawX, drawY, drawWidth, drawHeight, colorA, second, gradient);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    } else if (layoutMode == 1) {
                        // bounds measuring pass
                        if (getKind(module) == 5) {
                            drawX -= drawWidth >> 1;
                            drawY -= drawHeight >> 1;
                        }
                        if (drawX < boundsMinX) {
                            boundsMinX = drawX;
                        }
                        if (drawY < boundsMinY) {
                            boundsMinY = drawY;
                        }
                        if (drawX + drawWidth > boundsMaxX) {
                            boundsMaxX = drawX + drawWidth;
                        }
                        if (drawY + drawHeight > boundsMaxY) {
                            boundsMaxY = drawY + drawHeight;
                        }
                    } else if (getKind(module) == 0 && drawWidth > 0 && drawHeight > 0) {
                        if (GameLoop.hasGraphics(graphics)) {
                            int viewX = GameLoop.getClipX(graphics);
                            int viewY = GameLoop.getClipY(graphics);
                            int viewWidth = GameLoop.getClipWidth(graphics);
                            int viewHeight = GameLoop.getClipHeight(graphics);
                            if (GameLoop.isFlagSet(13)) {
                                int scaleX = GameLoop.getScaleX();
                                int scaleY = GameLoop.getScaleY();
                                int scaledWidth = scaleX * drawWidth / 100;
                                int scaledHeight = scaleY * drawHeight / 100;
                                if (scaledWidth + drawX < viewX || drawY + scaledHeight < viewY || drawX >= viewX + viewWidth
                                        || drawY >= viewY + viewHeight) {
                                    continue;
                                }
                            } else if (drawX + drawWidth < viewX || drawY + drawHeight < viewY || drawX >= viewX + viewWidth
                                    || drawY >= viewY + viewHeight) {
                                continue;
                            }
                        }
                        int[] pixels = null;
                        if ((formatFlags & 0x1000008) != 0) {
                            GameImage image;
                            if (cachedBitmaps != null && cachedBitmaps[this.currentPalette] != null) {
                                image = cachedBitmaps[this.currentPalette][module];
                            } else {
                                image = null;
                            }
                            if (cachedPixels != null && cachedPixels[this.currentPalette] != null) {
                                pixels = cachedPixels[this.currentPalette][module];
                            }
                            boolean translucent = this.hasAlpha;
                            if ((renderFlags & 1) != 0) {
                                if (pixels == null) {
                                    pixels = loadPixels(module);
                                }
                                if (GameLoop.useFastPath && GameLoop.getActiveFlags() != 0) {
                                    pixels = GameLoop.drawPixelsBlock(graphics, pixels, drawX, drawY, moduleWidth, moduleHeight,
                                            transform, translucent, hasTransparency);
                                    if (pixels == null) {
                                        continue;
                                    }
                                    translucent = GameLoop.lastFlip;
                                    moduleWidth = GameLoop.transX;
                                    moduleHeight = GameLoop.transY;
                                    transform = 0;
                                }
                                if (pixels != null) {
                                    GameLoop.drawPixelsFull(graphics, pixels, 0, moduleWidth, drawX, drawY, moduleWidth,
                                            moduleHeight, translucent, translucent, transform, transparentIndex, true);
                                }
                            } else {
                                if (image == null) {
                                    if (pixels == null) {
                                        pixels = loadPixels(module);
                                    }
                                    if (pixels == null) {
                                        continue;
                                    }
                                    if (GameLoop.useFastPath && GameLoop.getActiveFlags() != 0) {
                                        if (GameLoop.useFastPath && GameLoop.getActiveFlags() != 0) {
                                            pixels = GameLoop.drawPixelsBlock(graphics, pixels, drawX, drawY, moduleWidth,
                                                    moduleHeight, transform, translucent, hasTransparency);
                                            if (pixels == null) {
                                                continue;
                                            }
                                            translucent = GameLoop.lastFlip;
                                            moduleWidth = GameLoop.transX;
                                            moduleHeight = GameLoop.transY;
                                            transform = 0;
                                        }
                                        GameLoop.drawPixelsAt(graphics, pixels, 0, moduleWidth, drawX, drawY, moduleWidth,
                                                moduleHeight, translucent, translucent, transform);
                                        continue;
                                    }
                                    if (targetPixels != null) {
                                        GameLoop.drawPixelsAt(graphics, pixels, 0, moduleWidth, drawX, drawY, moduleWidth,
                                                moduleHeight, translucent, translucent, transform);
                                        continue;
                                    }
                                    if ((transform & 4) != 0) {
                                        image = GameLoop.createImage(pixels, drawHeight, drawWidth, this.hasAlpha);
                                    } else {
                                        image = GameLoop.createImage(pixels, drawWidth, drawHeight, this.hasAlpha);
                                    }
                                }
                                if (GameLoop.useFastPath && GameLoop.getActiveFlags() != 0) {
                                    int[] transformed = GameLoop.drawPixels(graphics, image, drawX, drawY,
                                            moduleWidth, moduleHeight, transform, translucent, hasTransparency);
                                    if (transformed != null) {
                                        boolean resultAlpha = GameLoop.lastFlip;
                                        int resultWidth = GameLoop.transX;
                                        GameLoop.drawPixelsPlain(graphics, transformed, 0, resultWidth, drawX, drawY, resultWidth,
                                                GameLoop.transY, resultAlpha);
                                    }
                                } else {
                                    int imageWidth = getWidth(module);
                                    int imageHeight = getHeight(module);
                                    if (targetPixels != null) {
                                        int[] buffer = getWorkBuffer(targetPixels);
                                        GameLoop.drawImagePixels(image, buffer, 0, imageWidth, 0, 0, imageWidth, imageHeight);
                                        GameLoop.drawPixelsFull(graphics, buffer, 0, imageWidth, drawX, drawY, imageWidth,
                                                imageHeight, translucent, translucent, transform, -1, false);
                                    } else if (image != null) {
                                        if (rotateMapA[transform & 7] == 0) {
                                            graphics.drawImage(image, drawX, drawY, 0);
                                        } else {
                                            graphics.drawRegion(image, 0, 0, imageWidth, imageHeight,
                                                    rotateMapA[transform & 7], drawX, drawY, 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        this.currentPalette = palette;
    }

    public final void drawSpriteFlipped(Graphics graphics, int anim, int frame, int x, int y, int flags,
            int nestedFlags, int nestedMode) {
        int index = animOffsets[anim] + frame;
        int module;
        if ((formatFlags & 0x200000) != 0) {
            module = spriteIdShorts[index];
        } else {
            module = spriteIdBytes[index] & 0xff;
        }
        int frameId = (formatFlags & 0x200000) == 0 ? module | (spriteTransforms[index] & 0xc0) << 2 : module;
        int offX = spriteOffsetX[index];
        int offY = spriteOffsetY[index];
        int transform = spriteTransforms[index] & 0xf;
        if ((flags & 1) != 0) {
            transform = transform & ~7 | mirrorXMap[transform & 7];
            offX = -offX;
        }
        if ((flags & 2) != 0) {
            transform = transform & ~7 | mirrorYMap[transform & 7];
            offY = -offY;
        }
        int dy;
        if ((flags & 4) != 0) {
            transform = transform & ~7 | rotate180Map[transform & 7];
            dy = offX;
            offX = -offY;
        } else {
            dy = offY;
        }
        if (GameLoop.isFlagSet(13)) {
            int scaleX = GameLoop.getScaleX();
            int scaleY = GameLoop.getScaleY();
            offX = offX * scaleX / 100;
            dy = dy * scaleY / 100;
        }
        drawCellRaw(graphics, frameId, x + offX, y + dy, transform, 0, 0);
    }

    public final void drawStrip(Graphics graphics, int frame, int left, int right, int topLeft, int topRight,
            int bottomRight, int bottomLeft, int flags) {
        if (right > left && bottomLeft >= topLeft && bottomRight >= topRight && right > 0 && left < 854) {
            int palette = this.currentPalette;
            int width = getRectWidth(frame);
            int height = getRectHeight(frame);
            int span = right - left;
            int widthFixed = GameLoop.toFixed(width);
            int srcStep = widthFixed / span;
            int srcX;
            if ((flags & 1) != 0) {
                srcX = widthFixed - GameLoop.toFixed(1);
                srcStep = -srcStep;
            } else {
                srcX = 0;
            }
            int topStep = GameLoop.toFixed(topRight - topLeft) / span;
            int bottomStep = GameLoop.toFixed(bottomRight - bottomLeft) / span;
            int slope = 0;
            if (topRight != topLeft) {
                slope = GameLoop.toFixed(span) / GameLoop.absInt(topRight - topLeft);
            }
            int topFixed = GameLoop.toFixed(topLeft);
            int bottomFixed = GameLoop.toFixed(bottomLeft);
            if (left < 0) {
                int cut = 0 - left;
                span -= cut;
                srcX += srcStep * cut;
                if (srcX < 0 || srcX >= widthFixed) {
                    return;
                }
                bottomFixed += cut * bottomStep;
                topLeft = GameLoop.roundFixed(topFixed + topStep * cut);
                bottomLeft = GameLoop.roundFixed(bottomFixed);
                left = 0;
            }
            int srcColumn = GameLoop.roundFixed(srcX);
            if (srcColumn >= 0 && srcColumn < width && span > 0) {
                if (right > 854) {
                    int cut = right - 854;
                    span -= cut;
                    topRight = GameLoop.roundFixed(GameLoop.toFixed(topRight) - topStep * cut);
                    bottomRight = GameLoop.roundFixed(GameLoop.toFixed(bottomRight) - cut * bottomStep);
                    right = 854;
                }
                if (topLeft >= 480) {
                    int cut = GameLoop.roundFixed((topLeft - 480 + 1) * slope);
                    span -= cut;
                    left += cut;
                    srcX += srcStep * cut;
                    if (srcX < 0 || srcX >= widthFixed) {
                        return;
                    }
                    bottomLeft = GameLoop.roundFixed(bottomFixed + bottomStep * cut);
                    topLeft = 479;
                }
                if (topRight >= 480) {
                    int cut = GameLoop.roundFixed((topRight - 480 + 1) * slope);
                    span -= cut;
                    bottomRight = GameLoop.roundFixed(GameLoop.toFixed(bottomRight) - cut * bottomStep);
                    topRight = 479;
                    right = left + span;
                }
                if (span > 0) {
                    int min = Math.min(topLeft, topRight);
                    int top = min < 0 ? 0 : min;
                    int max = Math.max(bottomRight, bottomLeft);
                    int rows = (max > 480 ? 480 : max) - top;
                    if (rows > 0) {
                        int[] buffer = getWorkBuffer((int[]) null);
                        byte[] indices = null;
                        int hasIndices = frameBitmaps != null && frameBitmaps[frame] != null ? 1 : 0;
                        int[] colors = palettes[palette];
                        int[] direct;
                        if (hasIndices != 0) {
                            indices = frameBitmaps[frame];
                            direct = null;
                        } else {
                            direct = findCachedPixels(frame);
                        }
                        int chunk = buffer.length / rows;
                        int chunks = (right - left) / chunk;
                        int c = 0;
                        int prevBottom = bottomLeft;
                        int prevTop = topLeft;
                        while (c < chunks) {
                            int nextTop = topLeft + (topRight - topLeft) * chunk * (c + 1) / span;
                            int nextBottom = bottomLeft + (bottomRight - bottomLeft) * chunk * (c + 1) / span;
                            int clipTop = GameLoop.minInt(prevTop, nextTop);
                            int clipBottom = GameLoop.maxInt(nextBottom, prevBottom);
                            if (clipTop < 0) {
                                clipTop = 0;
                            }
                            if (clipBottom > 480) {
                                clipBottom = 480;
                            }
                            int chunkRows = clipBottom - clipTop;
                            int topFx = GameLoop.toFixed(prevTop);
                            int bottomFx = GameLoop.toFixed(prevBottom);
                            if (indices != null) {
                                srcX = blitIndexedColumns(buffer, colors, indices, chunk, chunkRows, width, height, srcX,
                                        chunk * c + left, (c + 1) * chunk + left, clipTop, clipBottom, topFx, bottomFx,
                                        srcStep, topStep, bottomStep);
                            } else {
                                srcX = blitDirectColumns(buffer, direct, chunk, chunkRows, width, height, srcX,
                                        left + chunk * c, left + (c + 1) * chunk, clipTop, clipBottom, topFx, bottomFx,
                                        srcStep, topStep, bottomStep);
                            }
                            GameLoop.drawPixelsPlain(graphics, buffer, 0, chunk, left + chunk * c, clipTop, chunk, chunkRows, true);
                            c++;
                            prevBottom = nextBottom;
                            prevTop = nextTop;
                        }
                        int rest = span - chunk * chunks;
                        if (rest > 0) {
                            int clipTop = GameLoop.minInt(prevTop, topRight);
                            int clipBottom = GameLoop.maxInt(bottomRight, prevBottom);
                            if (clipTop < 0) {
                                clipTop = 0;
                            }
                            if (clipBottom > 480) {
                                clipBottom = 480;
                            }
                            int chunkRows = clipBottom - clipTop;
                            int topFx = GameLoop.toFixed(prevTop);
                            int bottomFx = GameLoop.toFixed(prevBottom);
                            if (indices != null) {
                                blitIndexedColumns(buffer, colors, indices, rest, chunkRows, width, height, srcX,
                                        left + chunk * chunks, right, clipTop, clipBottom, topFx, bottomFx, srcStep, topStep,
                                        bottomStep);
                            } else {
                                blitDirectColumns(buffer, direct, rest, chunkRows, width, height, srcX, left + chunk * chunks,
                                        right, clipTop, clipBottom, topFx, bottomFx, srcStep, topStep, bottomStep);
                            }
                            GameLoop.drawPixelsPlain(graphics, buffer, 0, rest, left + chunk * chunks, clipTop, rest, chunkRows, true);
                        }
                    }
                }
            }
        }
    }

    final void drawRegionScaled(Graphics graphics, int frame, int x, int y, int transform, int scaleX, int scaleY,
            boolean unusedFlagA, boolean unusedFlagB) {
        if (scaleX >= 0 && scaleY >= 0) {
            int palette = this.currentPalette;
            int[] buffer = getWorkBuffer((int[]) null);
            int hasIndices;
            if (frameBitmaps != null && frameBitmaps[frame] != null) {
                hasIndices = 1;
            } else {
                hasIndices = 0;
            }
            int[] colors = palettes[palette];
            byte[] indices;
            int[] direct;
            if (hasIndices != 0) {
                indices = frameBitmaps[frame];
                direct = null;
            } else {
                direct = findCachedPixels(frame);
                indices = null;
            }
            int width = getRectWidth(frame);
            int height = getRectHeight(frame);
            int rectX = getRectX(frame);
            int rectY = getRectY(frame);
            int left = rectX * scaleX / 100;
            int top = rectY * scaleY / 100;
            int right = (rectX + width) * scaleX / 100;
            int bottom = (rectY + height) * scaleY / 100;
            int drawWidth = right - left;
            int drawHeight = bottom - top;
            if (drawWidth != 0 && drawHeight != 0) {
                int viewX = GameLoop.getCurrentClipX();
                int viewY = GameLoop.getCurrentClipY();
                int viewWidth = GameLoop.getCurrentClipWidth();
                int viewHeight = GameLoop.getCurrentClipHeight();
                int stepX = GameLoop.toFixed(width) / drawWidth;
                int stepY = GameLoop.toFixed(height) / drawHeight;
                boolean flipX = false;
                boolean flipY = false;
                if ((transform & 1) != 0) {
                    flipX = true;
                }
                if ((transform & 2) != 0) {
                    flipY = true;
                }
                if (x < viewX + viewWidth && x + drawWidth > viewX && y < viewY + viewHeight && y + drawHeight > viewY) {
                    int srcX;
                    if (x < viewX) {
                        int cut = viewX - x;
                        srcX = cut * 100 / scaleX;
                        x = viewX;
                        drawWidth -= cut;
                    } else {
                        srcX = 0;
                    }
                    if (x + drawWidth > viewWidth + viewX) {
                        drawWidth = viewX + viewWidth - x;
                    }
                    int srcY;
                    if (y < viewY) {
                        int cut = viewY - y;
                        srcY = cut * 100 / scaleY;
                        y = viewY;
                        drawHeight -= cut;
                        if (!flipY) {
                            height -= srcY;
                        }
                    } else {
                        srcY = 0;
                    }
                    if (y + drawHeight > viewHeight + viewY) {
                        drawHeight = viewHeight + viewY - y;
                    }
                    int chunkRows = GameLoop.minInt(drawHeight, buffer.length / drawWidth);
                    int chunks = drawHeight / chunkRows;
                    int srcXFixed = GameLoop.toFixed(srcX);
                    int srcYFixed = GameLoop.toFixed(srcY);
                    for (int c = 0; c < chunks; c++) {
                        if (hasIndices != 0) {
                            srcYFixed = blitIndexedRows(buffer, indices, colors, srcXFixed, srcYFixed, width, height,
                                    drawWidth, chunkRows, stepX, stepY, flipX, flipY);
                        } else {
                            srcYFixed = blitDirectRows(buffer, direct, srcXFixed, srcYFixed, width, height, drawWidth,
                                    chunkRows, stepX, stepY, flipX, flipY);
                        }
                        GameLoop.drawPixelsPlain(graphics, buffer, 0, drawWidth, x, y + c * chunkRows, drawWidth, chunkRows, true);
                    }
                    int rest = drawHeight - chunkRows * chunks;
                    if (rest > 0) {
                        if (hasIndices != 0) {
                            blitIndexedRows(buffer, indices, colors, srcXFixed, srcYFixed, width, height, drawWidth, rest,
                                    stepX, stepY, flipX, flipY);
                        } else {
                            blitDirectRows(buffer, direct, srcXFixed, srcYFixed, width, height, drawWidth, rest, stepX,
                                    stepY, flipX, flipY);
                        }
                        GameLoop.drawPixelsPlain(graphics, buffer, 0, drawWidth, x, y + chunks * chunkRows, drawWidth, rest, true);
                    }
                }
            }
        }
    }

    public final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        drawTextLayout(graphics, text, x, y, anchor, true);
    }

    public final void drawTextRows(Graphics graphics, String text, short[] lines, int x, int y, int firstLine,
            int lineCount, int anchor) {
        drawTextRowsAligned(graphics, text, lines, x, y, firstLine, lineCount, anchor, -1);
    }

    public final void drawTextRowsAligned(Graphics graphics, String text, short[] lines, int x, int y,
            int firstLine, int lineCount, int anchor, int charLimit) {
        short total = lines[0];
        int lineHeight = getBaseHeight();
        if (lineCount == -1) {
            lineCount = total;
        }
        if (firstLine + lineCount > total) {
            lineCount = total - firstLine;
        }
        int lineStep = getLineSpacing() + lineHeight;
        int startY = (anchor & 0x20) != 0 ? y - (lineCount - 1) * lineStep
                : (anchor & 2) != 0 ? y - ((lineCount - 1) * lineStep >> 1) : y;
        savedFrame = currentPalette;
        boolean savedCaret = this.caretOn;
        boolean savedUnderscore = this.underscoreOn;
        if (charLimit >= 0) {
            int start;
            if (firstLine > 0) {
                start = getLineEnd(lines, firstLine - 1);
            } else {
                start = 0;
            }
            textLimit = start;
            textLimit = start + charLimit;
        }
        int clipTop = GameLoop.getClipY(graphics);
        int clipBottom = GameLoop.getClipHeight(graphics) + clipTop;
        int minY = clipTop - lineStep;
        int maxY = clipBottom + lineStep;
        for (int row = 0; firstLine < total && row <= lineCount - 1; row++, firstLine++) {
            textStart = firstLine > 0 ? getLineEnd(lines, firstLine - 1) : 0;
            textEnd = getLineEnd(lines, firstLine);
            if (textStart < text.length() && text.charAt(textStart) == '\n') {
                textStart++;
            }
            int lineY = row * lineStep + startY;
            if (lineY >= minY) {
                if (lineY > maxY) {
                    break;
                }
                int lineX;
                if ((anchor & 0x2b) != 0) {
                    if (scalePercent >= 0) {
                        if ((anchor & 8) != 0) {
                            lineX = x - (getLineWidth(lines, firstLine) * scalePercent >> 8);
                        } else if ((anchor & 1) != 0) {
                            lineX = x - (getLineWidth(lines, firstLine) * scalePercent >> 9);
                        } else {
                            lineX = x;
                        }
                    } else if ((anchor & 8) != 0) {
                        lineX = x - getLineWidth(lines, firstLine);
                    } else if ((anchor & 1) != 0) {
                        lineX = x - (getLineWidth(lines, firstLine) >> 1);
                    } else {
                        lineX = x;
                    }
                    if (layoutEnabled) {
                        if ((anchor & 8) != 0) {
                            lineY -= getLineShift(lines, firstLine);
                        } else if ((anchor & 1) != 0) {
                            lineY -= getLineShift(lines, firstLine) >> 1;
                        }
                    }
                    if ((anchor & 0x20) != 0) {
                        lineY -= getBaseHeight();
                    } else if ((anchor & 2) != 0) {
                        lineY -= getBaseHeight() >> 1;
                    }
                } else {
                    lineX = x;
                }
                short style = lines[(firstLine << 2) + 3];
                this.caretOn = (style & 0x1000) != 0;
                this.underscoreOn = (style & 0x2000) != 0;
                setPalette(style & 0xfff);
                drawTextLayout(graphics, text, lineX, lineY, 0, false);
            }
        }
        textStart = -1;
        textEnd = -1;
        textLimit = -1;
        currentPalette = savedFrame;
        this.caretOn = savedCaret;
        this.underscoreOn = savedUnderscore;
    }

    public final void loadImage(byte[] data, int unusedIndex) {
        if (data != null) {
            try {
                if (gcEnabled) {
                    System.gc();
                }
                int pos = 0 + 1 + 1;
                formatFlags = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16)
                        + ((data[pos++] & 0xff) << 24);
                frameTotal = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (frameTotal > 0) {
                    if ((formatFlags & 0x20) != 0) {
                        this.anchorX = new short[frameTotal];
                        this.anchorY = new short[frameTotal];
                    }
                    this.frameWidths = new short[frameTotal];
                    this.frameHeights = new short[frameTotal];
                    if ((formatFlags & 4) != 0) {
                        frameAlphas = new byte[frameTotal];
                    }
                    int hasAnchor = 0;
                    int paramTotal = 0;
                    int hasSize = 0;
                    int paramFrames = 0;
                    int hasColor = 0;
                    short[][] paramScratch = null;
                    for (int f = 0; f < frameTotal; f++) {
                        int gradientParams;
                        int arcParams;
                        int polygonParams;
                        int marker = data[pos] & 0xff;
                        if (marker == 0) {
                            pos++;
                            hasSize = 1;
                            if ((formatFlags & 4) != 0) {
                                frameAlphas[f] = data[pos];
                                pos++;
                            }
                            gradientParams = 0;
                            hasAnchor = 1;
                            arcParams = 0;
                            polygonParams = 0;
                            hasColor = 0;
                        } else if (marker == 255) {
                            allocateFlags(frameTotal);
                            pixelKinds[f] = 1;
                            hasSize = 1;
                            pos++;
                            gradientParams = 0;
                            hasAnchor = 0;
                            arcParams = 0;
                            polygonParams = 0;
                            hasColor = 1;
                        } else if (marker == 254) {
                            allocateFlags(frameTotal);
                            pixelKinds[f] = 2;
                            hasSize = 1;
                            pos++;
                            gradientParams = 0;
                            hasAnchor = 0;
                            arcParams = 0;
                            polygonParams = 0;
                            hasColor = 1;
                        } else if (marker == 253) {
                            allocateFlags(frameTotal);
                            pixelKinds[f] = 5;
                            hasSize = 1;
                            pos++;
                            gradientParams = 0;
                            hasAnchor = 0;
                            arcParams = 0;
                            polygonParams = 0;
                            hasColor = 0;
                        } else if (marker == 252) {
                            allocateFlags(frameTotal);
                            pixelKinds[f] = 3;
                            hasSize = 1;
                            pos++;
                            gradientParams = 0;
                            hasAnchor = 0;
                            arcParams = 1;
                            polygonParams = 0;
                            hasColor = 1;
                        } else if (marker == 251) {
                            allocateFlags(frameTotal);
                            pixelKinds[f] = 4;
                            hasSize = 1;
                            pos++;
                            gradientParams = 0;
                            hasAnchor = 0;
                            arcParams = 1;
                            polygonParams = 0;
                            hasColor = 1;
                        } else if (marker == 250) {
                            allocateFlags(frameTotal);
                            pixelKinds[f] = 6;
                            hasSize = 0;
                            pos++;
                            gradientParams = 0;
                            hasAnchor = 0;
                            arcParams = 0;
                            polygonParams = 1;
                            hasColor = 1;
                        } else if (marker == 249) {
                            allocateFlags(frameTotal);
                            pixelKinds[f] = 7;
                            hasSize = 0;
                            pos++;
                            gradientParams = 0;
                            hasAnchor = 0;
                            arcParams = 0;
                            polygonParams = 1;
                            hasColor = 1;
                        } else if (marker == 248) {
                            allocateFlags(frameTotal);
                            pixelKinds[f] = 8;
                            hasSize = 1;
                            pos++;
                            gradientParams = 0;
                            hasAnchor = 0;
                            arcParams = 0;
                            polygonParams = 0;
                            hasColor = 1;
                        } else if (marker == 247) {
                            allocateFlags(frameTotal);
                            pixelKinds[f] = 9;
                            arcParams = 0;
                            hasAnchor = 0;
                            hasSize = 1;
                            hasColor = 1;
                            polygonParams = 0;
                            pos++;
                            gradientParams = 1;
                        } else {
                            gradientParams = 0;
                            arcParams = 0;
                            polygonParams = 0;
                        }
                        if (hasColor != 0) {
                            this.fillColors[f] = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)
                                    + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                        }
                        if (gradientParams != 0) {
                            if (paramScratch == null) {
                                paramScratch = new short[frameTotal][];
                            }
                            short[] params = new short[3];
                            int packed = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16)
                                    + ((data[pos++] & 0xff) << 24);
                            params[0] = (short) packed;
                            params[1] = (short) (packed >> 16);
                            params[2] = (short) data[pos++];
                            paramScratch[f] = params;
                            paramTotal += 3;
                            paramFrames++;
                        }
                        if (hasAnchor != 0 && (formatFlags & 0x20) != 0) {
                            this.anchorX[f] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            this.anchorY[f] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        }
                        if (hasSize != 0) {
                            if ((formatFlags & 0x10) == 0) {
                                this.frameWidths[f] = (short) (data[pos++] & 0xff);
                                this.frameHeights[f] = (short) (data[pos++] & 0xff);
                            } else {
                                this.frameWidths[f] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                this.frameHeights[f] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            }
                        }
                        if (arcParams != 0) {
                            if (paramScratch == null) {
                                paramScratch = new short[frameTotal][];
                            }
                            short[] params = new short[2];
                            params[0] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            params[1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            paramScratch[f] = params;
                            paramTotal += 2;
                            paramFrames++;
                        }
                        if (polygonParams != 0) {
                            if (paramScratch == null) {
                                paramScratch = new short[frameTotal][];
                            }
                            short[] params = new short[4];
                            params[0] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            params[1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            params[2] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            params[3] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            paramScratch[f] = params;
                            paramTotal += 4;
                            paramFrames++;
                        }
                    }
                    if (paramFrames > 0) {
                        frameParams = new short[paramTotal];
                        frameParamIndex = new short[paramFrames << 1];
                        int slot = 0;
                        int cursor = 0;
                        for (int f = 0; f < frameTotal; f++, f = (short) f) {
                            int count;
                            if (pixelKinds[f] != 3 && pixelKinds[f] != 4) {
                                if (pixelKinds[f] != 6 && pixelKinds[f] != 7) {
                                    if (pixelKinds[f] == 9) {
                                        count = 3;
                                    } else {
                                        count = -1;
                                    }
                                } else {
                                    count = 4;
                                }
                            } else {
                                count = 2;
                            }
                            if (count > 0) {
                                frameParamIndex[slot << 1] = (short) f;
                                frameParamIndex[(slot << 1) + 1] = (short) cursor;
                                for (int j = 0; j < count; j++) {
                                    frameParams[cursor] = paramScratch[f][j];
                                    cursor++;
                                    cursor = (short) cursor;
                                }
                                paramScratch[f] = null;
                                slot++;
                            }
                        }
                    }
                }
                short tileCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (tileCount > 0) {
                    if ((formatFlags & 0x100000) != 0) {
                        this.tileIdShorts = new short[tileCount];
                    } else {
                        tileIdBytes = new byte[tileCount];
                    }
                    this.tileOffsetXs = new short[tileCount];
                    this.tileOffsetYs = new short[tileCount];
                    tileFlagBytes = new byte[tileCount];
                    if ((formatFlags & 0x4000) != 0) {
                        tilePalettes = new byte[tileCount];
                    }
                    int t = 0;
                    while (t < tileCount) {
                        if ((formatFlags & 0x100000) != 0) {
                            this.tileIdShorts[t] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        } else {
                            tileIdBytes[t] = data[pos++];
                        }
                        if ((formatFlags & 0x400) == 0) {
                            this.tileOffsetXs[t] = (short) data[pos++];
                            this.tileOffsetYs[t] = (short) data[pos++];
                        } else {
                            this.tileOffsetXs[t] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            this.tileOffsetYs[t] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        }
                        if ((formatFlags & 0x4000) != 0) {
                            tilePalettes[t] = data[pos];
                            pos++;
                        }
                        tileFlagBytes[t] = data[pos];
                        t++;
                        pos++;
                    }
                }
                if ((formatFlags & 0x8000) != 0) {
                    short extraCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    if ((formatFlags & 0x400) == 0) {
                        extraBytes = new byte[extraCount << 2];
                        System.arraycopy(data, pos, extraBytes, 0, extraCount << 2);
                        pos = (extraCount << 2) + pos;
                    } else {
                        extraShorts = new short[extraCount << 2];
                        pos = readShorts(data, pos, extraShorts, 0, extraCount << 2, false);
                    }
                }
                short frameCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (frameCount > 0) {
                    if ((formatFlags & 0x800) != 0) {
                        this.glyphShorts = new short[frameCount];
                    } else {
                        glyphBytes = new byte[frameCount];
                    }
                    this.glyphStarts = new short[frameCount];
                    if ((formatFlags & 0x8000) != 0) {
                        cumulativeOffsets = new short[frameCount + 1];
                    }
                    short cumulative = 0;
                    for (int f = 0; f < frameCount; f++) {
                        if ((formatFlags & 0x800) != 0) {
                            this.glyphShorts[f] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        } else {
                            glyphBytes[f] = data[pos++];
                        }
                        this.glyphStarts[f] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        if ((formatFlags & 0x8000) != 0 && (formatFlags & 0x8000) != 0) {
                            cumulativeOffsets[f] = cumulative;
                            cumulative += data[pos++];
                        }
                    }
                    if ((formatFlags & 0x8000) != 0) {
                        cumulativeOffsets[cumulativeOffsets.length - 1] = cumulative;
                    }
                    if ((formatFlags & 0x1000) == 0) {
                        int rectCount = frameCount << 2;
                        if ((formatFlags & 0x400) == 0) {
                            this.rectBytes = new byte[rectCount];
                            int r = 0;
                            while (r < rectCount) {
                                this.rectBytes[r] = data[pos];
                                r++;
                                pos++;
                            }
                        } else {
                            this.rectShorts = new short[rectCount];
                            int r = 0;
                            while (r < rectCount) {
                                this.rectShorts[r] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                r++;
                            }
                        }
                    }
                }
                short spriteCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (spriteCount > 0) {
                    if ((formatFlags & 0x200000) != 0) {
                        this.spriteIdShorts = new short[spriteCount];
                    } else {
                        spriteIdBytes = new byte[spriteCount];
                    }
                    this.spriteLayerBytes = new byte[spriteCount];
                    this.spriteOffsetX = new short[spriteCount];
                    this.spriteOffsetY = new short[spriteCount];
                    spriteTransforms = new byte[spriteCount];
                    int s = 0;
                    while (s < spriteCount) {
                        if ((formatFlags & 0x200000) != 0) {
                            this.spriteIdShorts[s] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        } else {
                            spriteIdBytes[s] = data[pos++];
                        }
                        this.spriteLayerBytes[s] = data[pos++];
                        if ((formatFlags & 0x40000) == 0) {
                            this.spriteOffsetX[s] = (short) data[pos++];
                            this.spriteOffsetY[s] = (short) data[pos++];
                        } else {
                            this.spriteOffsetX[s] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            this.spriteOffsetY[s] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        }
                        spriteTransforms[s] = data[pos];
                        s++;
                        pos++;
                    }
                }
                short animCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (animCount > 0) {
                    this.animFlags = new byte[animCount];
                    this.animOffsets = new short[animCount];
                    int a = 0;
                    while (a < animCount) {
                        this.animFlags[a] = data[pos++];
                        this.animOffsets[a] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        a++;
                    }
                }
                if (frameTotal <= 0) {
                    if (gcEnabled) {
                        System.gc();
                    }
                } else {
                    if ((formatFlags & 0x1000000) != 0 && (formatFlags & 0x1000000) != 0 && pos < data.length) {
                        short paletteFormat = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        paletteCount = data[pos++] & 0xff;
                        paletteSize = data[pos++] & 0xff;
                        if (paletteSize == 0) {
                            paletteSize = 256;
                        }
                        if (palettes == null) {
                            palettes = new int[16][];
                        }
                        for (int p = 0; p < paletteCount; p++) {
                            palettes[p] = new int[paletteSize];
                            if (paletteFormat == -30584) {
                                for (int j = 0; j < paletteSize; j++) {
                                    int color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)
                                            + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                                    if ((~0xffffff & color) != -16777216) {
                                        hasAlpha = true;
                                        if ((~0xffffff & color) != 0) {
                                            hasTransparency = true;
                                        }
                                    }
                                    palettes[p][j] = color;
                                }
                            } else if (paletteFormat == 17476) {
                                for (int j = 0; j < paletteSize; j++) {
                                    short color = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                    if ((0xf000 & color) != 61440) {
                                        hasAlpha = true;
                                        if ((0xf000 & color) != 0) {
                                            hasTransparency = true;
                                        }
                                    }
                                    palettes[p][j] = color & 0xf | ((0xf000 & color) << 16 | (0xf000 & color) << 12
                                            | (color & 0xf00) << 12 | (color & 0xf00) << 8 | (color & 0xf0) << 8
                                            | (color & 0xf0) << 4 | (color & 0xf) << 4);
                                }
                            } else if (paletteFormat == 21781) {
                                for (int j = 0; j < paletteSize; j++) {
                                    short color = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                    int alpha = -16777216;
                                    if ((0x8000 & color) != 32768) {
                                        alpha = 0;
                                        hasAlpha = true;
                                    }
                                    int argb = (color & 0x1f) << 3 | (alpha | (color & 0x7c00) << 9 | (color & 0x3e0) << 6);
                                    if (argb == 16253176) {
                                        argb = 16711935;
                                    }
                                    palettes[p][j] = argb;
                                }
                            } else if (paletteFormat == 25861) {
                                for (int j = 0; j < paletteSize; j++) {
                                    short color = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                    int alpha = -16777216;
                                    if ((0xffff & color) == 63519) {
                                        alpha = 0;
                                        hasAlpha = true;
                                    }
                                    int argb = (color & 0x1f) << 3 | (alpha | (0xf800 & color) << 8 | (color & 0x7e0) << 5);
                                    if (argb == 16253176) {
                                        argb = 16711935;
                                    }
                                    palettes[p][j] = argb;
                                }
                            }
                        }
                        decodeMode = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        if (decodeMode == -23978) {
                            hasAlpha = true;
                            hasTransparency = true;
                        }
                        if (decodeMode == 25840 || decodeMode == -22976) {
                            int bits = paletteSize - 1;
                            indexMask = 1;
                            indexShift = 0;
                            while (bits != 0) {
                                bits >>= 1;
                                indexMask <<= 1;
                                indexShift++;
                            }
                            indexMask--;
                        }
                        if (frameTotal > 0) {
                            pixelOffsets = new int[frameTotal];
                            int scan = pos;
                            int offset = 0;
                            for (int f = 0; f < frameTotal; f++) {
                                int length;
                                if ((formatFlags & 0x80) != 0) {
                                    length = (data[scan++] & 0xff) + ((data[scan++] & 0xff) << 8)
                                            + ((data[scan++] & 0xff) << 16) + ((data[scan++] & 0xff) << 24);
                                } else {
                                    length = (data[scan++] & 0xff) + ((data[scan++] & 0xff) << 8);
                                }
                                pixelOffsets[f] = offset;
                                offset += length;
                                scan = length + scan;
                            }
                            pixelData = new byte[offset];
                            for (int f = 0; f < frameTotal; f++) {
                                int length;
                                if ((formatFlags & 0x80) != 0) {
                                    length = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)
                                            + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                                } else {
                                    length = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                                }
                                System.arraycopy(data, pos, pixelData, pixelOffsets[f], length);
                                pos = length + pos;
                            }
                        }
                    }
                    remapTables = new short[16][];
                    activeRemap = -1;
                    if ((formatFlags & 0x1000) != 0) {
                        // frame rectangles are computed from the module layout
                        int count = getGlyphCount();
                        if (count > 0) {
                            if ((formatFlags & 0x400) == 0 && (renderFlags & 4) == 0) {
                                this.rectBytes = new byte[count << 2];
                                int f = 0;
                                int k = 0;
                                while (f < count) {
                                    measureBounds(pointScratch, f, 0, 0, 0);
                                    this.rectBytes[k++] = (byte) pointScratch[0];
                                    this.rectBytes[k++] = (byte) pointScratch[1];
                                    this.rectBytes[k++] = (byte) (pointScratch[2] - pointScratch[0]);
                                    this.rectBytes[k++] = (byte) (pointScratch[3] - pointScratch[1]);
                                    f++;
                                }
                            } else {
                                this.rectShorts = new short[count << 2];
                                int f = 0;
                                int k = 0;
                                while (f < count) {
                                    measureBounds(pointScratch, f, 0, 0, 0);
                                    this.rectShorts[k++] = (short) pointScratch[0];
                                    this.rectShorts[k++] = (short) pointScratch[1];
                                    this.rectShorts[k++] = (short) (pointScratch[2] - pointScratch[0]);
                                    this.rectShorts[k++] = (short) (pointScratch[3] - pointScratch[1]);
                                    f++;
                                }
                            }
                        }
                    } else if ((renderFlags & 4) != 0) {
                        renderFlags &= ~4;
                    }
                    if (gcEnabled) {
                        System.gc();
                    }
                }
            } catch (Exception e) {}
        }
    }

    public final void measureBounds(int[] out, int frame, int x, int y, int flags) {
        boundsMinX = Integer.MAX_VALUE;
        boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = Integer.MIN_VALUE;
        boundsMaxY = Integer.MIN_VALUE;
        layoutMode = 1;
        drawFrame((Graphics) null, frame, x, y, flags);
        layoutMode = 0;
        out[0] = boundsMinX;
        out[1] = boundsMinY;
        out[2] = boundsMaxX;
        out[3] = boundsMaxY;
    }

    public final void loadTables(short[] table) {
        hashBuckets = table[0];
        hashTable = new short[hashBuckets][];
        int bucket = 0;
        int pos = 1;
        while (bucket < hashBuckets) {
            hashTable[bucket] = new short[2];
            hashTable[bucket][0] = table[pos++];
            hashTable[bucket][1] = table[pos++];
            bucket++;
        }
        // remaining entries extend buckets with collision pairs
        while (pos < table.length) {
            short index = table[pos++];
            short extra = table[pos++];
            short[] entries = new short[(extra << 1) + 2];
            entries[0] = hashTable[index][0];
            entries[1] = hashTable[index][1];
            int e = 0;
            while (e < extra) {
                entries[(e << 1) + 2] = table[pos++];
                entries[(e << 1) + 3] = table[pos++];
                e++;
            }
            hashTable[index] = entries;
        }
        offsetX = -getTileY(0, 0);
        baseHeight = getTileY(0, 1) + offsetX;
        lineSpacing = getTileY(0, 2) - getTileY(0, 1);
        baseWidth = getTileX(lookupHash(32), 0);
    }

    public final int getPaletteCount() {
        return paletteCount;
    }

    final int getLineSpacing() {
        return scalePercent >= 0 ? lineSpacing * scalePercent >> 8 : lineSpacing;
    }

    final void drawWithBlend(Graphics graphics, int frame, int x, int y, int flags, int blend) {
        GameLoop.setFlagBit(13);
        GameLoop.setEffect(blend);
        drawCellRaw(graphics, frame, x, y, flags, 0, 0);
        GameLoop.clearFlagBit(13);
    }

    public final short[] layoutText(String text, int maxWidth, int unusedParam) {
        if (layoutTokens == null) {
            layoutTokens = new short[400];
        }
        int length = text.length();
        boolean lineCaret = this.caretOn;
        boolean lineUnderscore = this.underscoreOn;
        int linePalette = this.currentPalette;
        short wordWidth = 0;
        boolean caret = this.caretOn;
        boolean underscore = this.underscoreOn;
        int palette = this.currentPalette;
        short width = 0;
        short lastSpace = 0;
        int advance = 0;
        int hasSpace = 0;
        int style = palette & 0xfff | (caret ? 4096 : 0) | (underscore ? 8192 : 0);
        int spaceAdvance = 0;
        // tokens: [count] then per line: end index, width, style, advance
        short pos = 1;
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            if (ch == ' ') {
                width = (short) ((short) getScaledWidth() + width);
                lastSpace = (short) i;
                if (width > maxWidth) {
                    for (int k = lastSpace; k >= 0 && text.charAt(k) == ' '; k--) {
                        width -= (short) getScaledWidth();
                    }
                    int k;
                    for (k = lastSpace; k < length && text.charAt(k) == ' '; k++, k = (short) k) {}
                    lastSpace = (short) (k - 1);
                    layoutTokens[pos++] = (short) (lastSpace + 1);
                    layoutTokens[pos++] = (short) width;
                    layoutTokens[pos++] = (short) style;
                    style = palette & 0xfff | (caret ? 4096 : 0) | (underscore ? 8192 : 0);
                    if (layoutEnabled) {
                        layoutTokens[pos] = (short) advance;
                        advance = 0;
                        spaceAdvance = 0;
                    }
                    lineCaret = caret;
                    pos = (short) (pos + 1);
                    width = 0;
                    hasSpace = 0;
                    linePalette = palette;
                    i = lastSpace;
                    wordWidth = 0;
                    lineUnderscore = underscore;
                } else if (layoutEnabled) {
                    int next = getCharAdvance(lookupHash(ch)) + advance;
                    lineCaret = caret;
                    hasSpace = 1;
                    wordWidth = 0;
                    lineUnderscore = underscore;
                    linePalette = palette;
                    spaceAdvance = advance;
                    advance = next;
                } else {
                    lineCaret = caret;
                    wordWidth = 0;
                    hasSpace = 1;
                    lineUnderscore = underscore;
                    linePalette = palette;
                }
            } else if (ch == '\\') {
                i++;
                char code = text.charAt(i);
                if (code == '^') {
                    caret = !caret;
                } else if (code == '_') {
                    underscore = !underscore;
                } else {
                    int index = (code & 0xff) - 48;
                    if (index < paletteCount) {
                        palette = index;
                    }
                }
            } else if (ch == '\n') {
                layoutTokens[pos++] = (short) i;
                layoutTokens[pos++] = width;
                layoutTokens[pos++] = (short) style;
                style = palette & 0xfff | (caret ? 4096 : 0) | (underscore ? 8192 : 0);
                if (layoutEnabled) {
                    layoutTokens[pos] = (short) advance;
                    advance = 0;
                    spaceAdvance = 0;
                }
                pos = (short) (pos + 1);
                width = 0;
                wordWidth = 0;
                hasSpace = 0;
            } else {
                int glyph;
                if (ch < ' ') {
                    if (ch == '\u0001') {
                        i++;
                        continue;
                    }
                    if (ch != '\u0002') {
                        continue;
                    }
                    i++;
                    glyph = text.charAt(i);
                } else {
                    glyph = lookupHash(ch);
                }
                if (glyph >= getGlyphCount()) {
                    glyph = 0;
                }
                int charWidth = getCharWidth(glyph) + getTextSpacing();
                if (layoutEnabled) {
                    advance = getCharAdvance(glyph) + advance;
                }
                if (caret) {
                    charWidth++;
                }
                wordWidth += (short) charWidth;
                width = (short) ((short) charWidth + width);
                if (width > maxWidth && hasSpace != 0) {
                    for (int k = lastSpace; k >= 0 && text.charAt(k) == ' '; k--) {
                        width -= (short) getScaledWidth();
                    }
                    layoutTokens[pos++] = (short) (lastSpace + 1);
                    layoutTokens[pos++] = (short) (width - wordWidth);
                    layoutTokens[pos++] = (short) style;
                    style = linePalette & 0xfff | (lineCaret ? 4096 : 0) | (lineUnderscore ? 8192 : 0);
                    if (layoutEnabled) {
                        layoutTokens[pos] = (short) spaceAdvance;
                        advance = 0;
                        spaceAdvance = 0;
                    }
                    caret = lineCaret;
                    hasSpace = 0;
                    pos = (short) (pos + 1);
                    width = 0;
                    palette = linePalette;
                    underscore = lineUnderscore;
                    i = lastSpace;
                }
            }
        }
        layoutTokens[pos++] = (short) length;
        layoutTokens[pos++] = width;
        layoutTokens[pos++] = (short) style;
        if (layoutEnabled) {
            if (layoutEnabled) {
                layoutTokens[pos] = (short) advance;
            }
            pos++;
        }
        layoutTokens[0] = (short) (pos / 4);
        return layoutTokens;
    }

    final void setIndexedMode(boolean indexed) {
        if (indexed) {
            renderFlags |= 1;
        } else {
            renderFlags &= ~1;
        }
    }

    final void enableLayout(boolean enabled) {
        layoutEnabled = enabled;
    }

    public final void buildCache(int palette, int startFrame, int endFrame, int frameData) {
        ensureFrameSlot(palette);
        if (frameTotal != 0) {
            int last = frameTotal - 1;
            if ((formatFlags & 0x1000008) != 0) {
                int saved = this.currentPalette;
                this.currentPalette = palette;
                if (gcEnabled) {
                    System.gc();
                }
                for (int f = 0; f <= last; f++) {
                    if (getKind(f) == 0) {
                        int width = getWidth(f);
                        int height = getHeight(f);
                        if (width > 0 && height > 0) {
                            int[] pixels = loadPixels(f);
                            if (pixels != null) {
                                int total = width * height;
                                if ((renderFlags & 1) == 0) {
                                    int k = 0;
                                    boolean translucent;
                                    while (true) {
                                        if (k >= total) {
                                            translucent = false;
                                            break;
                                        }
                                        if ((pixels[k] & ~0xffffff) != -16777216) {
                                            translucent = true;
                                            break;
                                        }
                                        k++;
                                    }
                                    cachedBitmaps[palette][f] = GameLoop.createImage(pixels, width, height, translucent);
                                    continue;
                                }
                                if (cachedPixels[palette][f] == null || cachedPixels[palette][f].length != total) {
                                    cachedPixels[palette][f] = new int[total];
                                }
                                System.arraycopy(pixels, 0, cachedPixels[palette][f], 0, total);
                            }
                        }
                    }
                }
                if (gcEnabled) {
                    System.gc();
                }
                this.currentPalette = saved;
            }
            if (gcEnabled) {
                System.gc();
            }
        }
    }

    public final int getColorIndex(int anim, int frame) {
        return spriteLayerBytes[animOffsets[anim] + frame] & 0xff;
    }

    final int getFrameColor(int anim, int frame) {
        int index = animOffsets[anim] + frame;
        int module;
        if ((formatFlags & 0x200000) != 0) {
            module = spriteIdShorts[index];
        } else {
            module = spriteIdBytes[index] & 0xff;
        }
        return (formatFlags & 0x200000) == 0 ? (spriteTransforms[index] & 0xc0) << 2 | module : module;
    }

    public final void copyFrameSlot(int target, int source) {
        frameBitmaps[target] = frameBitmaps[source];
    }

    public final void setPalette(int palette) {
        if (palette < paletteCount && palette >= 0) {
            this.currentPalette = palette;
        }
    }

    final void buildPalette(int frame) {
        int palette;
        if (paletteBuilt) {
            palette = paletteCount - 1;
        } else {
            // identity palette: each color is its own index
            palette = paletteCount;
            palettes[palette] = new int[paletteSize];
            if (ensurePaletteCapacity(palette) < 0 && palette >= paletteCount) {
                paletteCount = palette + 1;
            }
            for (int i = 0; i < paletteSize; i++, i = (short) i) {
                palettes[palette][i] = i;
            }
        }
        paletteBuilt = true;
        setIndexedMode(true);
        if (this.frameBitmaps == null) {
            this.frameBitmaps = new byte[getGlyphCount()][];
        }
        for (int i = 0; i < palettes[0].length; i++) {
            if ((palettes[0][i] & ~0xffffff) == 0) {
                transparentIndex = i;
                break;
            }
        }
        int last = frame == -1 ? getGlyphCount() - 1 : frame;
        if (frame == -1) {
            frame = 0;
        }
        for (; frame <= last; frame++) {
            byte[][] bitmaps = this.frameBitmaps;
            boolean wasRendering = this.rendering;
            this.rendering = true;
            int[] pixels = null;
            int width = getRectWidth(frame);
            int height = getRectHeight(frame);
            int rectX = getRectX(frame);
            int rectY = getRectY(frame);
            int originX = -rectX;
            int originY = -rectY;
            if (GameLoop.isFlagSet(13)) {
                int scaleX = GameLoop.getScaleX();
                int scaleY = GameLoop.getScaleY();
                width = width * scaleX / 100;
                height = height * scaleY / 100;
                originX = originX * scaleX / 100;
                originY = originY * scaleY / 100;
            }
            int total = width * height;
            if (width != 0 && height != 0) {
                pixels = new int[total];
                int saved = this.currentPalette;
                this.currentPalette = palette;
                if (paletteBuilt) {
                    for (int i = 0; i < total; i++) {
                        pixels[i] = transparentIndex;
                    }
                }
                setTarget(pixels, width, height, 2);
                drawFrame(GameLoop.graphics, frame, originX, originY, 0);
                setTarget((int[]) null, 0, 0, 2);
                this.currentPalette = saved;
            }
            byte[] indices;
            if (pixels != null) {
                indices = new byte[pixels.length];
                for (int i = 0; i < pixels.length; i++) {
                    indices[i] = (byte) pixels[i];
                }
            } else {
                indices = null;
            }
            this.rendering = wasRendering;
            bitmaps[frame] = indices;
        }
        setIndexedMode(false);
    }
}
