package com.solsatra.android.ANMP.GloftDRV5_scr320;

// Sprite and bitmap-font renderer: loads module, frame and animation tables together
// with their palettes, caches module images per palette and draws frames, text and
// scaled or skewed frames, either through the graphics wrapper or into pixel buffers.
public final class SpriteRenderer {
    public static int[] pixelTarget;
    private static short[] lineBreakBuffer;
    private static int savedPaletteIndex;
    private static int maxTextWidth;
    private static int textHeight;
    private static int textOffsetX;
    private static int textOffsetY;
    static int bufferWidth;
    static int bufferHeight;
    static int renderMode;
    public static int clipX;
    static int[] scratchPixels;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    private static int dirtyMinX;
    private static int dirtyMinY;
    private static int dirtyMaxX;
    private static int dirtyMaxY;
    private static int[] scratchPixels2;
    private static byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
    private static byte[] pngIhdrType = {73, 72, 68, 82};
    private static byte[] pngPlteType = {80, 76, 84, 69};
    private static byte[] pngTrnsType = {116, 82, 78, 83};
    private static byte[] pngIdatType = {73, 68, 65, 84};
    private static byte[] pngHeaderTail;
    private static byte[] pngIendChunk;
    private static byte[] zlibHeader;
    private static int[] crcTable;
    public static boolean antialiased;
    private static boolean dirty;
    private static int cachedWidth;
    private static int cachedHeight;
    private static final boolean initialized;
    private static int[] cachedPalette;
    private static int textStart;
    private static int textEnd;
    private static int textLimit;
    private static int lineCursorA;
    private static int lineCursorB;
    private static int passMode;
    static int screenWidth;
    static int screenHeight;
    private static int cachedIndex;
    private static int[] rotateMap;
    private static int[] flipXMap;
    private static int[] flipYMap;
    private static int[] rotate90Map;
    private static int[] tempCoords;
    private static boolean gcEnabled;
    static boolean debugMode;
    static char escapeChar;
    public int paletteCount;
    private short hashSize;
    private short paletteFormat;
    private byte[][] rawPalettes;
    private short[] originX;
    private byte[] sourceBytes;
    private int indexMask;
    private int indexShift;
    private int baseline;
    private int lineGap;
    private int[][] palettes;
    private int frameCount;
    private int activePaletteIndex;
    private int formatFlags;
    private int paletteSize;
    private int currentPalette;
    private int renderFlags;
    private byte[] frameAlphaBytes;
    private byte[] frameFlagBytes;
    private short[] originY;
    private short[] cellWidths;
    private short[] cellHeights;
    private byte[] cellAnchorBytes;
    private short[] cellPoints;
    private short[] cellPointIndex;
    private byte[] cellFlagBytes;
    private short[] cellOffsetsA;
    private short[] cellStartIndex;
    private byte[] pieceBytes;
    private short[] pieceShorts;
    private byte[] rawPieceBytes;
    private short[] rawPieceShorts;
    private short[] cellBaseOffsets;
    private byte[] cellIdBytes;
    private short[] cellAdvanceA;
    private byte[] cellTypeBytes;
    private short[] cellOffsetX;
    private short[] cellPenY;
    private byte[] cellFlagsB;
    private byte[] cellExtraBytes;
    private byte[] cellPaletteBytes;
    private byte[] cellTagBytes;
    private short[][] hashTable;
    private boolean hasPaletteRows;
    private byte[][] paletteRowData;
    private short[] cellStartA;
    private byte[] cellKindBytes;
    private byte[] cellSourceBytes;
    private byte[] cellDxBytes;
    private byte[] cellDyBytes;
    private byte[] cellFlagsC;
    private short[][] cellRemap;
    private byte[] frameData;
    private short[] frameOffsetsShort;
    private int[] frameOffsets;
    private short[][] frameRowsShort;
    private byte[] rowScratch;
    private boolean hasAlphaPixels;
    private boolean hasTransparentPixels;
    private int[][][] cachedRgbPieces;
    private GameImage[][] cachedIndexedPieces;
    private int[][][] cachedMasks;
    private byte[] cellKindFlags;
    private byte[] cellRawFlags;
    private byte[] cellExtraData;
    private int[] cellColors;
    private int spaceWidth;
    private int ascentOffset;
    private int lastIndexA = -1;
    private int lastIndexB = -1;
    private int lastIndexC = -1;
    private boolean pendingFlag = false;
    private boolean monospaced = false;
    private int cursor = 0;
    private boolean underlined = false;
    private boolean spacedMode = false;
    private byte[] byteScratch = null;
    private int lastStateZ = -1;
    private int[] intScratch4 = new int[4];
    private boolean initFlag = false;
    private int transparentIndex = -1;

    static {
        byte[] iendType = {73, 69, 78, 68};
        byte[] rgbaHeaderTail = {8, 6, 0, 0, 0};
        pngHeaderTail = new byte[]{8, 3, 0, 0, 0};
        pngIendChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        zlibHeader = new byte[]{120, -100, 1};
        crcTable = new int[256];
        antialiased = false;
        dirty = false;
        cachedWidth = 0;
        cachedHeight = 0;
        initialized = false;
        cachedPalette = null;
        textStart = -1;
        textEnd = -1;
        textLimit = -1;
        lineCursorA = -1;
        lineCursorB = -1;
        passMode = 0;
        screenWidth = 320;
        screenHeight = 240;
        cachedIndex = 0;
        rotateMap = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
        flipXMap = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
        flipYMap = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
        rotate90Map = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
        tempCoords = new int[4];
        gcEnabled = true;
        debugMode = false;
        escapeChar = '|';
    }

    private void allocateBuffers(int i) {
        if(cellKindFlags == null) {
            cellKindFlags = new byte[i];
            int i1 = 0;
            do
            {
                if(i1 >= i)
                    break;
                cellKindFlags[i1++] = 0;
            } while(true);
        }
        if(cellColors == null)
            cellColors = new int[i];
    }

    private int getFlagByte(int i)
    {
        return cellFlagBytes[i] & 0xff;
    }

    private boolean hasSourceData(int i)
    {
        return (frameOffsets == null) ? false : frameData != null;
    }

    private void ensurePaletteSlot(int i)
    {
        if((renderFlags & 1) != 0)
        {
            if(cachedRgbPieces == null)
                cachedRgbPieces = new int[paletteCount][][];
            if(cachedRgbPieces[i] == null)
                cachedRgbPieces[i] = new int[frameCount][];
        } else
        {
            if(cachedIndexedPieces == null)
                cachedIndexedPieces = new GameImage[paletteCount][];
            if(cachedIndexedPieces[i] == null)
                cachedIndexedPieces[i] = new GameImage[frameCount];
        }
    }

    // Direct pixel source for scaled drawing; always null.
    private int[] computeRowPalette(int i)
    {
        int l = currentPalette;
        return null;
    }

    private int[] decodeFrame(int i)
    {
        if(!hasSourceData(i))
            return null;
        return decodePixels(frameData, frameOffsets[i], getCellWidth(i), getCellHeight(i)) ? scratchPixels : null;
    }

    private final int getLineSpacingWidth() {
        return monospaced ? getCellAdvance(0, 2) - getCellAdvance(0, 0) : 0;
    }

    // Reads count values (signed bytes, or little-endian shorts) starting at offset i;
    // returns the offset after the last byte read.
    private static int readShorts(byte[] abyte0, int i, short aword0[], int j, int k, boolean flag)
    {
        int l = 0;
        while(l < k)
        {
            short value;
            if(flag)
            {
                value = (short)abyte0[i++];
            } else
            {
                value = (short)((abyte0[i] & 0xff) + ((abyte0[i + 1] & 0xff) << 8));
                i += 2;
            }
            aword0[l] = value;
            l++;
        }
        return i;
    }

    // Fills rows of dest from paletted source pixels using 20.12 fixed-point steps;
    // index 255 is transparent. Returns the advanced vertical accumulator.
    private static int blitPaletteScaledRows(int[] dest, byte[] src, int[] palette, int startX, int increment, int srcW,
                                             int srcH, int dstW, int dstH, int xScale, int yScale, boolean mirrorX,
                                             boolean mirrorY)
    {
        int y = 0;
        int lastSrcY = -1;
        for (int row = 0; row < dstH; ++row)
        {
            int srcY = mirrorY ? (srcH - 1 - (increment >> 12)) : (increment >> 12);
            int srcRow = mirrorX ? (srcY + 1) * srcW - 1 : srcY * srcW;
            int end = y + dstW;
            if (lastSrcY == srcY)
            {
                System.arraycopy(dest, y - dstW, dest, y, dstW);
            } else if (mirrorX)
            {
                int accum = startX;
                for (int x = y; x < end; ++x)
                {
                    int pixel = src[srcRow - (accum >> 12)] & 0xFF;
                    if (pixel == 255)
                    {
                        dest[x] = 0;
                    } else
                    {
                        dest[x] = palette[pixel];
                    }

                    accum += xScale;
                }

            } else
            {
                int accum = startX;
                for (int x = y; x < end; ++x)
                {
                    int pixel = src[(accum >> 12) + srcRow] & 0xFF;
                    if (pixel == 255)
                    {
                        dest[x] = 0;
                    } else
                    {
                        dest[x] = palette[pixel];
                    }

                    accum += xScale;
                }

            }
            y += dstW;
            increment += yScale;
            lastSrcY = srcY;
        }

        return increment;
    }

    // Draws a skewed strip column by column: every column runs from a top to a bottom
    // edge (20.12 fixed point) and is cleared to 0 outside [clipTop, clipBottom).
    // Returns the advanced horizontal source accumulator.
    private static int blitTransformedRows(int[] dest, int[] src, int stride, int height, int srcW, int srcH,
                                           int accumX, int colStart, int colEnd, int clipTop, int clipBottom,
                                           int topFx, int bottomFx, int xStep, int topStep, int bottomStep)
    {
        int srcIndex = accumX >> 12;
        int top = GameLoop.fixedRound(topFx);
        int bottom = GameLoop.fixedRound(bottomFx);
        for (int col = colStart; col < colEnd; col++)
        {
            if (bottom >= clipTop && top < clipBottom)
            {
                int index = col - colStart;
                for (int k = top - clipTop - 1; k >= 0; k--)
                {
                    dest[index] = 0;
                    index += stride;
                }
                int bottomIndex = (height - 1) * stride + col - colStart;
                for (int k = clipBottom - bottom - 1; k >= 0; k--)
                {
                    dest[bottomIndex] = 0;
                    bottomIndex -= stride;
                }
                if (top < bottom)
                {
                    int out = col - colStart;
                    int yStep = GameLoop.toFixed(srcH) / (bottom - top);
                    int yAccum;
                    if (top < clipTop)
                    {
                        yAccum = (clipTop - top) * yStep;
                        top = clipTop;
                    } else
                    {
                        out += (top - clipTop) * stride;
                        yAccum = 0;
                    }
                    if (bottom > clipBottom)
                    {
                        bottom = clipBottom;
                    }
                    int pixel = src[srcIndex];
                    int lastRow = 0;
                    for (; top < bottom; top++)
                    {
                        int row = yAccum >> 12;
                        if (lastRow != row)
                        {
                            srcIndex = (row - lastRow) * srcW + srcIndex;
                            pixel = src[srcIndex];
                            lastRow = row;
                        }
                        dest[out] = pixel;
                        out += stride;
                        yAccum += yStep;
                    }
                }
            } else
            {
                int index = col - colStart;
                for (int k = height - 1; k >= 0; k--)
                {
                    dest[index] = 0;
                    index += stride;
                }
            }
            topFx += topStep;
            bottomFx += bottomStep;
            accumX += xStep;
            top = topFx >> 12;
            bottom = bottomFx >> 12;
            srcIndex = accumX >> 12;
            if (srcIndex < 0)
            {
                srcIndex = 0;
                accumX = 0;
            } else if (srcIndex >= srcW)
            {
                srcIndex = srcW - 1;
                accumX = srcIndex << 12;
            }
        }
        return accumX;
    }

    private static int blitScaledRows(int[] dest, int[] src, int startX, int increment, int srcW, int srcH,
                                      int dstW, int dstH, int xScale, int yScale, boolean flipH, boolean flipV)
    {
        int y = 0;
        int lastSrcY = -1;
        for (int row = 0; row < dstH; ++row)
        {
            int srcY = flipV ? (srcH - 1 - (increment >> 12)) : (increment >> 12);
            int srcRow = flipH ? ((srcY + 1) * srcW - 1) : (srcY * srcW);
            int end = y + dstW;
            if (lastSrcY == srcY)
            {
                System.arraycopy(dest, y - dstW, dest, y, dstW);
            } else if (flipH)
            {
                int accum = startX;
                for (int x = y; x < end; ++x)
                {
                    dest[x] = src[srcRow - (accum >> 12)];
                    accum += xScale;
                }

            } else
            {
                int accum = startX;
                for (int x = y; x < end; ++x)
                {
                    dest[x] = src[(accum >> 12) + srcRow];
                    accum += xScale;
                }

            }
            y += dstW;
            increment += yScale;
            lastSrcY = srcY;
        }

        return increment;
    }

    private static int blitPaletteTransformedRows(int[] dest, int[] palette, byte[] src, int stride, int height,
                                                  int srcW, int srcH, int accumX, int colStart, int colEnd,
                                                  int clipTop, int clipBottom, int topFx, int bottomFx, int xStep,
                                                  int topStep, int bottomStep)
    {
        int srcIndex = accumX >> 12;
        int top = GameLoop.fixedRound(topFx);
        int bottom = GameLoop.fixedRound(bottomFx);
        for (int col = colStart; col < colEnd; col++)
        {
            if (bottom >= clipTop && top < clipBottom)
            {
                int index = col - colStart;
                for (int k = top - clipTop - 1; k >= 0; k--)
                {
                    dest[index] = 0;
                    index += stride;
                }
                int bottomIndex = (height - 1) * stride + col - colStart;
                for (int k = clipBottom - bottom - 1; k >= 0; k--)
                {
                    dest[bottomIndex] = 0;
                    bottomIndex -= stride;
                }
                if (top < bottom)
                {
                    int out = col - colStart;
                    int yStep = GameLoop.toFixed(srcH) / (bottom - top);
                    int yAccum;
                    if (top < clipTop)
                    {
                        yAccum = (clipTop - top) * yStep;
                        top = clipTop;
                    } else
                    {
                        out += (top - clipTop) * stride;
                        yAccum = 0;
                    }
                    if (bottom > clipBottom)
                    {
                        bottom = clipBottom;
                    }
                    int value = src[srcIndex] & 0xff;
                    int pixel;
                    int lastRow;
                    if (value == 255)
                    {
                        pixel = 0;
                        lastRow = 0;
                    } else
                    {
                        pixel = palette[value];
                        lastRow = 0;
                    }
                    for (; top < bottom; top++)
                    {
                        int row = yAccum >> 12;
                        if (lastRow != row)
                        {
                            srcIndex = (row - lastRow) * srcW + srcIndex;
                            int next = src[srcIndex] & 0xff;
                            pixel = next == 255 ? 0 : palette[next];
                            lastRow = row;
                        }
                        dest[out] = pixel;
                        out += stride;
                        yAccum += yStep;
                    }
                }
            } else
            {
                int index = col - colStart;
                for (int k = height - 1; k >= 0; k--)
                {
                    dest[index] = 0;
                    index += stride;
                }
            }
            topFx += topStep;
            bottomFx += bottomStep;
            accumX += xStep;
            top = topFx >> 12;
            bottom = bottomFx >> 12;
            srcIndex = accumX >> 12;
            if (srcIndex < 0)
            {
                srcIndex = 0;
                accumX = 0;
            } else if (srcIndex >= srcW)
            {
                srcIndex = srcW - 1;
                accumX = srcIndex << 12;
            }
        }
        return accumX;
    }

    private static final int getFrameOffsetX(short[] aword0, int i)
    {
        return aword0[(i << 2) + 1];
    }

    private void drawTextLines(GameGraphics g, String s, int x, int y, int anchor, boolean restorePalette)
    {
        if (s != null)
        {
            int lineY = ascentOffset + y;
            if (monospaced)
                x -= getCellAdvance(0, 0);
            // Measure the text first so the anchor can be applied.
            maxTextWidth = 0;
            if (monospaced)
                textHeight = 0;
            else
                textHeight = baseline;
            if (monospaced)
            {
                textOffsetX = 0;
                textOffsetY = 0;
            }
            int index = textStart >= 0 ? textStart : 0;
            int end = textEnd >= 0 ? textEnd : s.length();
            boolean bold = spacedMode;
            int lineWidth = 0;
            int lineCount = 0;
            int widestLine = 0;
            int lineHeight = 0;
            for (; index < end; index++)
            {
                char ch = s.charAt(index);
                if (ch == '\\')
                {
                    index++;
                    if (s.charAt(index) == '^')
                    {
                        if (!bold)
                            bold = true;
                        else
                            bold = false;
                    }
                } else
                {
                    int cell;
                    if (ch > ' ')
                    {
                        cell = lookupCharCell(ch);
                    } else
                    {
                        if (ch == ' ')
                        {
                            lineWidth += spaceWidth;
                            if (monospaced)
                                lineHeight += Math.abs(getCharSpacing(lookupCharCell(ch)));
                            continue;
                        }
                        if (ch == ' ')
                        {
                            lineWidth += spaceWidth;
                            if (monospaced)
                                lineHeight += Math.abs(getCharSpacing(lookupCharCell(ch)));
                            continue;
                        }
                        if (ch == '\n')
                        {
                            if (monospaced)
                            {
                                if (lineWidth > maxTextWidth)
                                {
                                    maxTextWidth = lineWidth;
                                    if (monospaced)
                                        widestLine = lineCount;
                                }
                                if (lineHeight > textHeight)
                                    textHeight = lineHeight;
                                lineCount++;
                                lineWidth = monospaced ? getLineSpacingWidth() * lineCount : 0;
                                lineHeight = 0;
                                continue;
                            }
                            if (lineWidth > maxTextWidth)
                                maxTextWidth = lineWidth;
                            lineWidth = 0;
                            textHeight += lineGap + baseline;
                            continue;
                        }
                        if (ch == '\u0001')
                        {
                            index++;
                            continue;
                        }
                        if (ch != '\u0002')
                            continue;
                        index++;
                        cell = s.charAt(index);
                    }
                    lineWidth += getCharWidth(cell);
                    if (monospaced)
                        lineHeight = Math.abs(getCharSpacing(cell)) + lineHeight;
                    else
                        lineHeight = Math.abs(0) + lineHeight;
                    if (bold)
                        lineWidth++;
                }
            }
            if (monospaced)
            {
                if (lineWidth > maxTextWidth)
                {
                    maxTextWidth = lineWidth;
                    if (monospaced)
                        widestLine = lineCount;
                }
                if (lineHeight > textHeight)
                    textHeight = lineHeight;
                lineCount++;
            } else if (lineWidth > maxTextWidth)
            {
                maxTextWidth = lineWidth;
            }
            if (maxTextWidth > 0)
                maxTextWidth = maxTextWidth;
            if (monospaced)
            {
                int lineSpan = (lineGap + baseline) * lineCount;
                int shear = getLineSpacingWidth() * lineCount;
                textHeight += lineSpan;
                int width = maxTextWidth;
                textOffsetX = (maxTextWidth = (lineCount - widestLine) * getLineSpacingWidth() + width) - shear;
                textOffsetY = textHeight - lineSpan;
                if (getCellOffset(0, 0) >= 0)
                    textOffsetY = -textOffsetY;
            }
            if ((anchor & 0x2b) != 0)
            {
                if (monospaced)
                {
                    if ((anchor & 8) != 0)
                    {
                        x -= textOffsetX;
                        lineY += textOffsetY;
                    } else if ((anchor & 1) != 0)
                    {
                        x -= textOffsetX >> 1;
                        lineY += textOffsetY >> 1;
                    }
                    if ((anchor & 0x20) != 0)
                    {
                        x -= maxTextWidth - textOffsetX;
                        lineY -= textHeight - Math.abs(textOffsetY);
                    } else if ((anchor & 2) != 0)
                    {
                        x -= maxTextWidth - textOffsetX >> 1;
                        lineY -= textHeight - Math.abs(textOffsetY) >> 1;
                    }
                } else
                {
                    if ((anchor & 8) != 0)
                        x -= maxTextWidth;
                    else if ((anchor & 1) != 0)
                        x -= maxTextWidth >> 1;
                    if ((anchor & 0x20) != 0)
                        lineY -= textHeight;
                    else if ((anchor & 2) != 0)
                        lineY -= textHeight >> 1;
                }
            }
            if (restorePalette)
                savedPaletteIndex = currentPalette;
            int pos = textStart >= 0 ? textStart : 0;
            int stop = textEnd >= 0 ? textEnd : s.length();
            int limit = textLimit >= 0 && stop > textLimit ? textLimit : stop;
            int penY = lineY;
            int lineStartX = x;
            for (; pos < limit; pos++)
            {
                char ch = s.charAt(pos);
                if (ch == '\\')
                {
                    pos++;
                    char code = s.charAt(pos);
                    if (code == '_')
                        underlined = !underlined;
                    else if (code == '^')
                        spacedMode = !spacedMode;
                    else
                        setCurrentPalette((code & 0xff) - 48);
                } else
                {
                    int cell;
                    if (ch > ' ')
                    {
                        cell = lookupCharCell(ch);
                    } else
                    {
                        if (ch == ' ')
                        {
                            if (underlined)
                            {
                                int underline = lookupCharCell(95);
                                drawCell(g, underline, x + (spaceWidth - getCharWidth(underline) >> 1), penY, 0);
                            }
                            x = spaceWidth + x;
                            if (monospaced)
                                penY = getCharSpacing(lookupCharCell(ch)) + penY;
                            continue;
                        }
                        if (ch == '\n')
                        {
                            if (monospaced)
                            {
                                if (monospaced)
                                    x = getLineSpacingWidth() + lineStartX;
                                else
                                    x = lineStartX;
                                lineY = lineGap + lineY + baseline;
                                penY = lineY;
                                lineStartX = x;
                                continue;
                            }
                            penY = lineGap + baseline + penY;
                            x = lineStartX;
                            continue;
                        }
                        if (ch == '\u0001')
                        {
                            pos++;
                            char code = s.charAt(pos);
                            if (code < paletteCount)
                                setCurrentPalette(code);
                            if (code == '\u00ff')
                                currentPalette = savedPaletteIndex;
                            continue;
                        }
                        if (ch != '\u0002')
                            continue;
                        pos++;
                        cell = s.charAt(pos);
                    }
                    drawCell(g, cell, x, penY, 0);
                    if (underlined)
                    {
                        int underline = lookupCharCell(95);
                        drawCell(g, underline, x + (getCharWidth(cell) - getCharWidth(underline) >> 1), penY, 0);
                    }
                    if (spacedMode)
                    {
                        x++;
                        drawCell(g, cell, x, penY, 0);
                    }
                    x += getCharWidth(cell);
                    if (monospaced)
                        penY = getCharSpacing(cell) + penY;
                }
            }
            if (restorePalette)
                currentPalette = savedPaletteIndex;
        }
    }

    private static void setRenderTarget(int[] target, int width, int height, int mode)
    {
        if (target == null)
        {
            width = GameLoop.getScreenWidth();
            height = GameLoop.getScreenHeight();
        }
        pixelTarget = target;
        screenWidth = width;
        screenHeight = height;
        renderMode = mode;
        bufferWidth = width;
        bufferHeight = height;
        GameLoop.setClip(0, 0, width, height);
    }

    // Fills a rectangle of an ARGB buffer with color, blending by its alpha; with
    // destAlpha set the destination alpha takes part in the blend.
    static void fillRectRgb(int[] dest, int destW, int destH, int destAlpha, int x, int y, int width, int height, int color)
    {
        if (width > 0 && height > 0)
        {
            int left = x > 0 ? x : 0;
            int right = x + width < destW ? x + width : destW;
            int top = y > 0 ? y : 0;
            if (y + height < destH)
                destH = y + height;
            if (left <= clipX)
                left = clipX;
            if (right >= clipX + clipWidth)
                right = clipX + clipWidth;
            if (top <= clipY)
                top = clipY;
            if (destH >= clipY + clipHeight)
                destH = clipY + clipHeight;
            if (left <= right && top <= destH)
            {
                int alpha = color >>> 24;
                if (alpha != 0)
                {
                    int spanX = right - left;
                    int rows = destH - top;
                    int skip = destW - spanX;
                    int index = destW * top + left - 1;
                    if (alpha == 255)
                    {
                        while (--rows >= 0)
                        {
                            int k = spanX;
                            while (--k >= 0)
                            {
                                index++;
                                dest[index] = color;
                            }
                            index += skip;
                        }
                    } else
                    {
                        int redBlue = 0xff00ff & color;
                        int green = 0xff00 & color;
                        int inverse = 255 - alpha;
                        if (destAlpha == 0)
                        {
                            while (--rows >= 0)
                            {
                                int k = spanX;
                                while (--k >= 0)
                                {
                                    index++;
                                    dest[index] = 0xff000000 | (((dest[index] & 0xff00ff) - redBlue) * inverse >> 8) + redBlue & 0xff00ff
                                            | (((dest[index] & 0xff00) - green) * inverse >> 8) + green & 0xff00;
                                }
                                index += skip;
                            }
                        } else
                        {
                            while (--rows >= 0)
                            {
                                int k = spanX;
                                while (--k >= 0)
                                {
                                    index++;
                                    int destA = dest[index] >>> 24;
                                    if (destA == 0)
                                    {
                                        dest[index] = color;
                                        continue;
                                    }
                                    if (destA == 255)
                                    {
                                        dest[index] = 0xff000000
                                                | (((dest[index] & 0xff00ff) - redBlue) * inverse >> 8) + redBlue & 0xff00ff
                                                | (((dest[index] & 0xff00) - green) * inverse >> 8) + green & 0xff00;
                                        continue;
                                    }
                                    int outA = 65025 - (255 - destA) * (255 - alpha) >> 8;
                                    if (outA == 0)
                                    {
                                        dest[index] = 0;
                                        continue;
                                    }
                                    int weight = destA * (255 - alpha);
                                    int r = (((dest[index] >> 16 & 0xff) * weight >> 8) + (color >> 16 & 0xff) * alpha) / outA;
                                    int gr = (((dest[index] >> 8 & 0xff) * weight >> 8) + (color >> 8 & 0xff) * alpha) / outA;
                                    int b = ((weight * (dest[index] & 0xff) >> 8) + (color & 0xff) * alpha) / outA;
                                    if (r > 255)
                                        r = 255;
                                    if (gr > 255)
                                        gr = 255;
                                    if (b > 255)
                                        b = 255;
                                    dest[index] = b | (outA << 24 | r << 16 | gr << 8);
                                }
                                index += skip;
                            }
                        }
                    }
                }
            }
        }
    }

    // Copies an ARGB region into dest with one of eight flip/rotate transforms;
    // blendMode 0 copies, 1 skips fully transparent pixels, 3 skips keyColor, others blend.
    static void drawRgbRegion(int[] dest, int destW, int destH, int destAlpha, int x, int y, int[] src, int srcW,
                              int srcH, int blendMode, int transform, int keyColor)
    {
        if (srcW > 0 && srcH > 0)
        {
            if ((transform & 4) == 0)
            {
                int tmp = srcH;
                srcH = srcW;
                srcW = tmp;
            }
            int left = x > 0 ? x : 0;
            int right = x + srcH < destW ? x + srcH : destW;
            int top = y > 0 ? y : 0;
            if (y + srcW < destH)
                destH = y + srcW;
            if (left <= clipX)
                left = clipX;
            if (right >= clipX + clipWidth)
                right = clipX + clipWidth;
            if (top <= clipY)
                top = clipY;
            if (destH >= clipY + clipHeight)
                destH = clipY + clipHeight;
            if (left <= right && top <= destH)
            {
                int spanX = right - left;
                int spanY = destH - top;
                int srcSkip = srcH - spanX;
                int mode = transform & 7;
                int srcStride;
                int rows;
                if ((mode & 4) != 0)
                {
                    srcStride = srcW;
                    srcSkip = srcW - spanY;
                    rows = spanX;
                    spanX = spanY;
                } else
                {
                    srcStride = srcH;
                    rows = spanY;
                    srcH = srcW;
                }
                int step;
                int destIndex;
                int srcIndex;
                int destSkip;
                if (mode == 0)
                {
                    step = 1;
                    destIndex = destW * top + left - 1;
                    srcIndex = left - x + (top - y) * srcStride - 1;
                    destSkip = destW - spanX;
                } else if (mode == 1)
                {
                    step = -1;
                    destIndex = destW * top + right;
                    srcIndex = srcStride - (right - x) + (top - y) * srcStride - 1;
                    destSkip = destW + spanX;
                } else if (mode == 2)
                {
                    destSkip = -(destW + spanX);
                    step = 1;
                    destIndex = destW * (destH - 1) + left - 1;
                    srcIndex = (srcH - (destH - y)) * srcStride + (left - x) - 1;
                } else if (mode == 3)
                {
                    destSkip = -(destW - spanX);
                    step = -1;
                    destIndex = destW * (destH - 1) + right;
                    srcIndex = (srcH - (destH - y)) * srcStride + (srcStride - (right - x)) - 1;
                } else if (mode == 4)
                {
                    step = destW;
                    srcIndex = (srcH - (right - x)) * srcStride + (top - y) - 1;
                    destSkip = -(destW * spanX) - 1;
                    destIndex = (top - 1) * destW + right - 1;
                } else if (mode == 5)
                {
                    destSkip = destW * spanX - 1;
                    step = -destW;
                    destIndex = destW * destH + right - 1;
                    srcIndex = srcStride - (destH - y) + (srcH - (right - x)) * srcStride - 1;
                } else if (mode == 6)
                {
                    step = destW;
                    srcIndex = (left - x) * srcStride + (top - y) - 1;
                    destSkip = -(destW * spanX) + 1;
                    destIndex = (top - 1) * destW + left;
                } else if (mode == 7)
                {
                    destSkip = destW * spanX + 1;
                    step = -destW;
                    destIndex = destW * destH + left;
                    srcIndex = srcStride - (destH - y) + (left - x) * srcStride - 1;
                } else
                {
                    srcIndex = 0;
                    destIndex = 0;
                    destSkip = 0;
                    step = 0;
                }
                if (blendMode == 0)
                {
                    while (--rows >= 0)
                    {
                        int k = spanX;
                        while (--k >= 0)
                        {
                            destIndex += step;
                            srcIndex++;
                            dest[destIndex] = src[srcIndex];
                        }
                        destIndex += destSkip;
                        srcIndex += srcSkip;
                    }
                } else if (blendMode == 1)
                {
                    while (--rows >= 0)
                    {
                        int k = spanX;
                        while (--k >= 0)
                        {
                            destIndex += step;
                            srcIndex++;
                            if ((src[srcIndex] & ~0xffffff) != 0)
                                dest[destIndex] = src[srcIndex];
                        }
                        destIndex += destSkip;
                        srcIndex += srcSkip;
                    }
                } else if (destAlpha == 0 && blendMode != 3)
                {
                    while (--rows >= 0)
                    {
                        int k = spanX;
                        while (--k >= 0)
                        {
                            destIndex += step;
                            srcIndex++;
                            int srcA = src[srcIndex] >>> 24;
                            if (srcA == 255)
                            {
                                dest[destIndex] = src[srcIndex];
                                continue;
                            }
                            if (srcA != 0)
                            {
                                int redBlue = dest[destIndex] & 0xff00ff;
                                int blended = 0xff000000 | redBlue + (((src[srcIndex] & 0xff00ff) - redBlue) * srcA >> 8) & 0xff00ff;
                                int green = dest[destIndex] & 0xff00;
                                dest[destIndex] = (srcA * ((src[srcIndex] & 0xff00) - green) >> 8) + green & 0xff00 | blended;
                            }
                        }
                        destIndex += destSkip;
                        srcIndex += srcSkip;
                    }
                } else if (blendMode == 3)
                {
                    while (--rows >= 0)
                    {
                        int k = spanX;
                        while (--k >= 0)
                        {
                            destIndex += step;
                            srcIndex++;
                            if (src[srcIndex] != keyColor)
                                dest[destIndex] = src[srcIndex];
                        }
                        destIndex += destSkip;
                        srcIndex += srcSkip;
                    }
                } else
                {
                    while (--rows >= 0)
                    {
                        int k = spanX;
                        while (--k >= 0)
                        {
                            destIndex += step;
                            srcIndex++;
                            int destA = dest[destIndex] >>> 24;
                            int srcA = src[srcIndex] >>> 24;
                            if (destA != 0 && srcA != 255)
                            {
                                if (srcA != 0)
                                {
                                    if (destA == 255)
                                    {
                                        int redBlue = dest[destIndex] & 0xff00ff;
                                        int blended = 0xff000000
                                                | redBlue + (((src[srcIndex] & 0xff00ff) - redBlue) * srcA >> 8) & 0xff00ff;
                                        int green = dest[destIndex] & 0xff00;
                                        dest[destIndex] = blended | (srcA * ((src[srcIndex] & 0xff00) - green) >> 8) + green & 0xff00;
                                        continue;
                                    }
                                    int outA = 65025 - (255 - destA) * (255 - srcA) >> 8;
                                    if (outA == 0)
                                    {
                                        dest[destIndex] = 0;
                                        continue;
                                    }
                                    int weight = destA * (255 - srcA);
                                    int r = (((dest[destIndex] >> 16 & 0xff) * weight >> 8) + (src[srcIndex] >> 16 & 0xff) * srcA)
                                            / outA;
                                    int gr = (((dest[destIndex] >> 8 & 0xff) * weight >> 8) + (src[srcIndex] >> 8 & 0xff) * srcA) / outA;
                                    int b = ((weight * (dest[destIndex] & 0xff) >> 8) + srcA * (src[srcIndex] & 0xff)) / outA;
                                    int red = r > 255 ? 255 : r;
                                    int greenValue = gr > 255 ? 255 : gr;
                                    if (b > 255)
                                        b = 255;
                                    dest[destIndex] = b | (red << 16 | outA << 24 | greenValue << 8);
                                }
                                continue;
                            }
                            dest[destIndex] = src[srcIndex];
                        }
                        destIndex += destSkip;
                        srcIndex += srcSkip;
                    }
                }
            }
        }
    }

    // Decodes a module's pixels into scratchPixels through the current palette; the
    // encoding is selected by paletteFormat.
    private boolean decodePixels(byte[] src, int srcOff, int width, int height)
    {
        int k = 0;
        int a2 = width * height;
        if (scratchPixels == null)
            scratchPixels = new int[41000];
        boolean success;
        if (palettes == null)
        {
            success = false;
        } else
        {
            int palette[] = palettes[currentPalette];
            if (palette == null)
            {
                success = false;
            } else
            {
                if (paletteFormat == 25840)
                {
                    int i = srcOff;
                    while (k < a2)
                    {
                        int value = src[i++] & 0xff;
                        int color = palette[indexMask & value];
                        int run = value >> indexShift;
                        while (run-- >= 0)
                            scratchPixels[k++] = color;
                    }
                } else if (paletteFormat == 10225)
                {
                    int i = srcOff;
                    while (k < a2)
                    {
                        int value = src[i++] & 0xff;
                        if (value > 127)
                        {
                            int color = palette[src[i++] & 0xff];
                            value -= 128;
                            while (value-- > 0)
                                scratchPixels[k++] = color;
                            continue;
                        }
                        scratchPixels[k++] = palette[value];
                    }
                } else if (paletteFormat == 22258)
                {
                    int i = srcOff - 1;
                    int pos = 0 - 1;
                    a2--;
                    while (pos < a2)
                    {
                        i++;
                        int value = src[i];
                        if (value < 0)
                        {
                            value += 128;
                            do
                            {
                                pos++;
                                i++;
                                scratchPixels[pos] = palette[src[i] & 0xff];
                            } while (--value > 0);
                            continue;
                        }
                        i++;
                        int color = palette[src[i] & 0xff];
                        do
                        {
                            pos++;
                            scratchPixels[pos] = color;
                        } while (--value > 0);
                    }
                } else if (paletteFormat == 5632)
                {
                    int bytes = (a2 + ((a2 & 1) == 0 ? 0 : 2)) >> 1;
                    int i = srcOff;
                    while (--bytes >= 0)
                    {
                        byte b = src[i];
                        scratchPixels[k++] = palette[b >> 4 & 0xf];
                        scratchPixels[k++] = palette[b & 0xf];
                        i++;
                    }
                } else if (paletteFormat == 1024)
                {
                    int bytes = (a2 + ((a2 & 3) == 0 ? 0 : 4)) >> 2;
                    int i = srcOff;
                    while (--bytes >= 0)
                    {
                        byte b = src[i++];
                        scratchPixels[k++] = palette[b >> 6 & 3];
                        scratchPixels[k++] = palette[b >> 4 & 3];
                        scratchPixels[k++] = palette[b >> 2 & 3];
                        scratchPixels[k++] = palette[b & 3];
                    }
                } else if (paletteFormat == 512)
                {
                    int bytes = (a2 + ((a2 & 7) == 0 ? 0 : 8)) >> 3;
                    int i = srcOff;
                    while (--bytes >= 0)
                    {
                        byte b = src[i++];
                        scratchPixels[k++] = palette[b >> 7 & 1];
                        scratchPixels[k++] = palette[b >> 6 & 1];
                        scratchPixels[k++] = palette[b >> 5 & 1];
                        scratchPixels[k++] = palette[b >> 4 & 1];
                        scratchPixels[k++] = palette[b >> 3 & 1];
                        scratchPixels[k++] = palette[b >> 2 & 1];
                        scratchPixels[k++] = palette[b >> 1 & 1];
                        scratchPixels[k++] = palette[b & 1];
                    }
                } else if (paletteFormat == -23978)
                {
                    int i = srcOff;
                    while (k < a2)
                    {
                        int value = src[i++] & 0xff;
                        if (value > 127)
                        {
                            value -= 128;
                            while (value-- > 0)
                                scratchPixels[k++] = palette[src[i++] & 0xff];
                            continue;
                        }
                        int color = palette[src[i++] & 0xff];
                        while (value-- > 0)
                            scratchPixels[k++] = color;
                    }
                    // Run-length coded alpha channel follows the colour data.
                    int pos = 0;
                    int j3 = i;
                    while (pos < a2)
                    {
                        int value = src[j3++] & 0xff;
                        if (value == 254)
                        {
                            int run = src[j3++] & 0xff;
                            int alpha = src[j3++] & 0xff;
                            while (run-- > 0)
                            {
                                scratchPixels[pos] = alpha << 24 | scratchPixels[pos] & 0xffffff;
                                pos++;
                            }
                            continue;
                        }
                        scratchPixels[pos] = value << 24 | scratchPixels[pos] & 0xffffff;
                        pos++;
                    }
                }
                success = true;
            }
        }
        return success;
    }

    public static int[] getScratchBuffer(int[] arg0)
    {
        int[] ai1;
        if((ai1=arg0) == null || ai1 != scratchPixels)
        {
            if(scratchPixels == null)
                scratchPixels = new int[41000];
            ai1 = scratchPixels;
        } else
        if((ai1=arg0) == null || ai1 != scratchPixels2)
        {
            if(scratchPixels2 == null)
                scratchPixels2 = new int[41000];
            ai1 = scratchPixels2;
        } else
        {
            ai1 = null;
        }
        return ai1;
    }

    static final int getMaxTextWidth()
    {
        return maxTextWidth;
    }

    private static final int getFrameWidth(short aword0[], int i)
    {
        return aword0[(i << 2) + 2];
    }

    // Builds the cached images of every module a frame uses, descending into nested frames.
    private void drawFrameRecursive(int i, int j, int k)
    {
        boolean flag = gcEnabled;
        if(gcEnabled)
        {
            System.gc();
            gcEnabled = false;
        }
        int l = getFlagByte(j);
        for(int i1 = 0; i1 < l; i1++)
        {
            int j1 = getCellIndex(j, i1);
            if((cellTypeBytes[cellStartIndex[j] + i1] & 0xff & 0x10) != 0)
            {
                drawFrameRecursive(i, j1, k);
                continue;
            }

            if(k >= 0)
                j1 = cellRemap[k][j1];
            int k1 = i;
            if((formatFlags & 0x4000) != 0 && (renderFlags & 0x10) == 0)
                if((formatFlags & 0x4000) != 0)
                {
                    int l1 = cellStartIndex[j] + i1;
                    k1 = cellPaletteBytes[l1];
                } else
                {
                    k1 = currentPalette;
                }

            GameImage cached = null;
            if(cachedIndexedPieces != null && k1 >= 0 && k1 < cachedIndexedPieces.length && cachedIndexedPieces[k1] != null && j1 >= 0 && j1 < cachedIndexedPieces[k1].length)
                cached = cachedIndexedPieces[k1][j1];
            if(cached == null)
            {
                buildPaletteCache(k1, j1, j1, -1);
                continue;
            }

        }

        gcEnabled = flag;
        if(flag)
            System.gc();
    }

    private void drawFrameOn(GameGraphics arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6)
    {
        drawCellAt(arg0, arg1, arg2, arg3, arg4, arg5, arg6);
    }

    static void drawRectOutline(int[] arg0, int arg1, int arg2, int arg3, final int arg4, final int arg5, final int arg6, int arg7, int arg8)
    {
        drawLine(arg0, arg1, arg2, arg7, arg3, arg4, arg3 + arg5, arg4, arg8);
        drawLine(arg0, arg1, arg2, arg7, arg3, arg4, arg3, arg4 + arg6, arg8);
        drawLine(arg0, arg1, arg2, arg7, arg3 + arg5, arg4, arg3 + arg5, arg4 + arg6, arg8);
        drawLine(arg0, arg1, arg2, arg7, arg3, arg4 + arg6, arg3 + arg5, arg4 + arg6, arg8);
    }

    // Returns the pixels flipped or rotated by the low three transform bits, in a
    // scratch buffer; without a transform the source itself is returned.
    static final int[] scaleBuffer(int[] src, int src_w, int src_h, int mode)
    {
        int index = 0;
        int[] ai5;
        if ((mode & 0x7) == 0)
        {
            ai5 = src;
        } else
        {
            ai5 = getScratchBuffer(src);
            switch (mode & 0x7)
            {
                case 1:
                {
                    int in = (src_h - 1) * src_w;
                    int out = src_w * src_h;
                    while (--src_h >= 0)
                    {
                        int x = src_w;
                        while (--x >= 0)
                        {
                            out--;
                            ai5[out] = src[in];
                            in++;
                        }
                        in -= src_w << 1;
                    }
                    break;
                }
                case 2:
                {
                    int out = (src_h - 1) * src_w;
                    while (--src_h >= 0)
                    {
                        System.arraycopy(src, index, ai5, out, src_w);
                        out -= src_w;
                        index += src_w;
                    }
                    break;
                }
                case 3:
                {
                    int in = src_w * src_h - 1;
                    while (in >= 0)
                    {
                        ai5[index] = src[in];
                        in--;
                        index++;
                    }
                    break;
                }
                case 4:
                {
                    int out = src_w * src_h;
                    int column = src_h;
                    while (--column >= 0)
                    {
                        int x = src_w;
                        int in = column;
                        while (--x >= 0)
                        {
                            out--;
                            ai5[out] = src[in];
                            in += src_h;
                        }
                    }
                    break;
                }
                case 5:
                {
                    int out = src_w * src_h;
                    int column = src_h;
                    while (--column >= 0)
                    {
                        int x = src_w;
                        int in = src_h - 1 - column;
                        while (--x >= 0)
                        {
                            out--;
                            ai5[out] = src[in];
                            in += src_h;
                        }
                    }
                    break;
                }
                case 6:
                {
                    int out = src_w * src_h;
                    int in = out - 1;
                    int column = src_h;
                    while (--column >= 0)
                    {
                        int next = in - 1;
                        int x = src_w;
                        while (--x >= 0)
                        {
                            out--;
                            ai5[out] = src[in];
                            in -= src_h;
                        }
                        in = next;
                    }
                    break;
                }
                case 7:
                {
                    int out = src_w * src_h;
                    int in = out - src_h;
                    int column = src_h;
                    while (--column >= 0)
                    {
                        int next = in + 1;
                        int x = src_w;
                        while (--x >= 0)
                        {
                            out--;
                            ai5[out] = src[in];
                            in -= src_h;
                        }
                        in = next;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return ai5;
    }

    private static final int getFrameAdvance(short[] array, int i)
    {
        return array[(i << 2) + 4];
    }

    // Draws a line into an ARGB buffer, clipped to the clip rectangle, blending by the
    // colour's alpha.
    static void drawLine(int[] dest, int destW, int destH, int destAlpha, int x1, int y1, int x2, int y2, int color)
    {
        int alpha = color >>> 24;
        if (alpha != 0)
        {
            int minX = clipX > 0 ? clipX : 0;
            int maxX = clipX + clipWidth < destW ? clipX + clipWidth : destW;
            int minY = clipY > 0 ? clipY : 0;
            if (clipY + clipHeight < destH)
                destH = clipY + clipHeight;
            maxX--;
            destH--;
            if ((x1 > x2 ? x1 : x2) >= minX && (x1 < x2 ? x1 : x2) <= maxX && (y1 > y2 ? y1 : y2) >= minY
                    && (y1 < y2 ? y1 : y2) <= destH)
            {
                int dx = x2 - x1;
                int dy = y2 - y1;
                int minorMax;
                int majorEnd;
                int majorMin;
                int majorStart;
                int majorMax;
                int minorStart;
                int minorEnd;
                int minorMin;
                boolean steep;
                if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx))
                {
                    minorMax = maxX;
                    minorStart = x1;
                    majorEnd = y2;
                    minorEnd = x2;
                    majorMin = minY;
                    steep = true;
                    majorStart = y1;
                    majorMax = destH;
                    minorMin = minX;
                } else
                {
                    minorMax = destH;
                    steep = false;
                    minorStart = y1;
                    majorMax = maxX;
                    majorMin = minX;
                    majorEnd = x2;
                    minorMin = minY;
                    majorStart = x1;
                    minorEnd = y2;
                }
                if (majorStart > majorEnd)
                {
                    int tmp = minorStart;
                    minorStart = minorEnd;
                    minorEnd = tmp;
                    tmp = majorStart;
                    majorStart = majorEnd;
                    majorEnd = tmp;
                }
                int length = majorEnd - majorStart;
                int slope;
                if (minorEnd - minorStart < 0)
                    slope = -(minorEnd - minorStart);
                else
                    slope = minorEnd - minorStart;
                int error = length / 2;
                int minorStep;
                if (minorStart < minorEnd)
                    minorStep = 1;
                else
                    minorStep = -1;
                if (majorStart < majorMin)
                {
                    for (; majorStart < majorMin; majorStart++)
                    {
                        error -= slope;
                        if (error < 0)
                        {
                            minorStart += minorStep;
                            error += length;
                        }
                    }
                    majorStart = majorMin;
                }
                while (minorStart < minorMin || minorStart > minorMax)
                {
                    majorStart++;
                    error -= slope;
                    if (error < 0)
                    {
                        minorStart += minorStep;
                        error += length;
                    }
                }
                int remaining = (majorEnd < majorMax ? majorEnd : majorMax) - (majorStart - 1);
                int majorAdvance;
                int index;
                int minorAdvance;
                if (steep)
                {
                    index = majorStart * destW + minorStart;
                    majorAdvance = destW;
                    minorAdvance = minorStep;
                } else
                {
                    index = minorStart * destW + majorStart;
                    majorAdvance = 1;
                    minorAdvance = minorStep <= 0 ? -destW : destW;
                }
                if (alpha == 255)
                {
                    while (--remaining >= 0)
                    {
                        dest[index] = color;
                        index += majorAdvance;
                        error -= slope;
                        if (error < 0)
                        {
                            minorStart += minorStep;
                            index += minorAdvance;
                            error += length;
                            if (minorStart >= minorMin && minorStart <= minorMax)
                                continue;
                            return;
                        }
                    }
                    return;
                }
                if (destAlpha == 0)
                {
                    while (--remaining >= 0)
                    {
                        int redBlue = dest[index] & 0xff00ff;
                        int green = dest[index] & 0xff00;
                        dest[index] = 0xff000000 | redBlue + (((0xff00ff & color) - redBlue) * alpha >> 8) & 0xff00ff
                                | green + (((0xff00 & color) - green) * alpha >> 8) & 0xff00;
                        index += majorAdvance;
                        error -= slope;
                        if (error < 0)
                        {
                            minorStart += minorStep;
                            index += minorAdvance;
                            error += length;
                            if (minorStart >= minorMin && minorStart <= minorMax)
                                continue;
                            return;
                        }
                    }
                    return;
                }
                while (--remaining >= 0)
                {
                    int destA = dest[index] >>> 24;
                    if (destA == 0)
                    {
                        dest[index] = color;
                    } else if (destA == 255)
                    {
                        int redBlue = dest[index] & 0xff00ff;
                        int green = dest[index] & 0xff00;
                        dest[index] = 0xff000000 | redBlue + (((0xff00ff & color) - redBlue) * alpha >> 8) & 0xff00ff
                                | green + (((0xff00 & color) - green) * alpha >> 8) & 0xff00;
                    } else
                    {
                        int outA = 65025 - (255 - destA) * (255 - alpha) >> 8;
                        if (outA == 0)
                        {
                            dest[index] = 0;
                        } else
                        {
                            int weight = destA * (255 - alpha);
                            int r = (((dest[index] >> 16 & 0xff) * weight >> 8) + (color >> 16 & 0xff) * alpha) / outA;
                            int gr = (((dest[index] >> 8 & 0xff) * weight >> 8) + (color >> 8 & 0xff) * alpha) / outA;
                            int b = ((weight * (dest[index] & 0xff) >> 8) + (color & 0xff) * alpha) / outA;
                            if (r > 255)
                                r = 255;
                            if (gr > 255)
                                gr = 255;
                            if (b > 255)
                                b = 255;
                            dest[index] = b | (outA << 24 | r << 16 | gr << 8);
                        }
                    }
                    index += majorAdvance;
                    error -= slope;
                    if (error < 0)
                    {
                        minorStart += minorStep;
                        index += minorAdvance;
                        error += length;
                        if (minorStart >= minorMin && minorStart <= minorMax)
                            continue;
                        return;
                    }
                }
                return;
            }
        }
    }

    private int getCellOffset(int frameId, int cellSlot)
    {
        int index = cellStartIndex[frameId] + cellSlot;
        return cellPenY[index];
    }

    private int getAlphaLevel(int index) {
        return cellKindFlags != null ? cellKindFlags[index] : 0;
    }

    private int getCellWidth(int index)
    {
        return cellWidths[index] & 0xffff;
    }

    private int getCellIndex(int frameId, int cellSlot)
    {
        int index = cellStartIndex[frameId] + cellSlot;
        return cellIdBytes[index] & 0xff;
    }

    private int getCellHeight(int cellId)
    {
        return cellHeights[cellId] & 0xffff;
    }

    private int ensureCapacity(int i)
    {
        if((renderFlags & 1) != 0)
        {
            if(cachedRgbPieces == null)
                i = -1;
            else
                if(i >= cachedRgbPieces.length)
                {
                    int[][][] ai = cachedRgbPieces;
                    cachedRgbPieces = new int[i + 1][][];
                    for(int k = ai.length; --k >= 0;)
                        cachedRgbPieces[k] = ai[k];

                }
        } else
        if(cachedIndexedPieces == null)
            i = -1;
        else
            if(i >= cachedIndexedPieces.length)
            {
                GameImage[][] images = cachedIndexedPieces;
                cachedIndexedPieces = new GameImage[i + 1][];
                for(int j1 = images.length; --j1 >= 0;)
                    cachedIndexedPieces[j1] = images[j1];

            }
        if(i > -1)
        {
            if(paletteCount <= i)
                paletteCount = i + 1;
            ensurePaletteSlot(i);
        }
        return i;
    }

    private int getCellAdvance(int i, int j)
    {
        int k = cellStartIndex[i] + j;
        return cellOffsetX[k];
    }

    private int findExtraEntry(int code)
    {
        if(cellPointIndex == null)
            return -1;
        for(int i = 0; i < cellPointIndex.length; i += 2)
            if(cellPointIndex[i] == code)
                return cellPointIndex[++i];

        return -1;
    }

    private int lookupCharCell(int code)
    {
        if(hashTable == null)
            return 0;
        int idx = code % hashSize;
        if(hashTable[idx][0] == code)
            return hashTable[idx][1];
        int i = 2;
        int len = hashTable[idx].length;
        for(; i < len && hashTable[idx][i] != code; i += 2);
        if(i >= len)
            return 1;
        else
            return hashTable[idx][++i];
    }

    private final int getCharSpacing(int charCode)
    {
        return monospaced ? getCellOffset(charCode, 0) - getCellOffset(0, 1) : baseline;
    }

    private final int getCharWidth(int charCode)
    {
        return monospaced ? getCellAdvance(charCode, 0) - getCellAdvance(0, 1) : getCellAdvance(charCode, 0);
    }

    public final int getCellTag(int frameId)
    {
        return cellTagBytes[frameId] & 0xff;
    }

    final int getPieceWidth(int i)
    {
        return ((formatFlags & 0x400) != 0 || (renderFlags & 4) != 0) ? pieceShorts[(i << 2) + 2] & 0xffff : pieceBytes[(i << 2) + 2] & 0xff;
    }

    final void releaseCaches()
    {
        rowScratch = null;
        frameRowsShort = null;
        palettes = null;
        frameData = null;
        frameOffsets = null;
        if(gcEnabled)
            System.gc();
    }

    final int getPieceHeight(int i)
    {
        return ((formatFlags & 0x400) != 0 || (renderFlags & 4) != 0) ? pieceShorts[(i << 2) + 3] & 0xffff : pieceBytes[(i << 2) + 3] & 0xff;
    }

    final void releaseOptionalBuffers()
    {
        if((renderFlags & 1) != 0)
        {
            if(cachedRgbPieces == null)
                return;
            for(int i = 0; i < cachedRgbPieces.length; i++)
            {
                if(cachedRgbPieces[i] == null)
                    continue;
                for(int j = 0; j < cachedRgbPieces[i].length; j++)
                {
                    cachedRgbPieces[i][j] = null;
                }

                cachedRgbPieces[i] = null;
            }

            cachedRgbPieces = null;
        } else
        {
            if(cachedIndexedPieces == null)
                return;
            for(int i = 0; i < cachedIndexedPieces.length; i++)
                cachedIndexedPieces[i] = null;

            cachedIndexedPieces = null;
        }
    }

    final int getPieceOriginX(int i)
    {
        return ((formatFlags & 0x400) != 0 || (renderFlags & 4) != 0) ? pieceShorts[i << 2] : pieceBytes[i << 2];
    }

    final void releaseAllData()
    {
        frameAlphaBytes = null;
        frameFlagBytes = null;
        originX = null;
        originY = null;
        cellWidths = null;
        cellHeights = null;
        sourceBytes = null;
        cellAnchorBytes = null;
        cellPoints = null;
        cellPointIndex = null;
        cellFlagBytes = null;
        cellOffsetsA = null;
        cellStartIndex = null;
        cachedMasks = null;
        cellIdBytes = null;
        cellAdvanceA = null;
        cellTypeBytes = null;
        cellFlagsB = null;
        cellExtraBytes = null;
        cellOffsetX = null;
        cellPenY = null;
        frameData = null;
        rawPalettes = null;
        frameOffsets = null;
        frameOffsetsShort = null;
        cellKindFlags = null;
        cellColors = null;
        cellExtraData = null;
        lineBreakBuffer = null;
    }

    final int getPieceOriginY(int i)
    {
        return ((formatFlags & 0x400) != 0 || (renderFlags & 4) != 0) ? pieceShorts[(i << 2) + 1] : pieceBytes[(i << 2) + 1];
    }

    final int getBaseline()
    {
        return baseline;
    }

    public final int[] collectFrameIndices(int i)
    {
        int k = getFlagByte(i);
        int i1 = 0;
        for(int j1 = 0; j1 < k; j1++)
        {
            int k1 = cellStartIndex[i] + j1;
            int l1 = cellTypeBytes[k1] & 0xff;
            int i2 = cellIdBytes[k1] & 0xff;
            if((l1 & 0x10) == 0 && getAlphaLevel(i2) == 5 && (-1 == -1 || -1 == i2))
                i1++;
        }

        int ai[] = null;
        if(i1 > 0)
        {
            ai = new int[i1 << 1];
            k = getFlagByte(i);
            int j2 = 0;
            for(int l2 = 0; l2 < k; l2++)
            {
                int j3 = cellStartIndex[i] + l2;
                int l3 = cellTypeBytes[j3] & 0xff;
                int j4 = cellIdBytes[j3] & 0xff;
                if((l3 & 0x10) == 0 && getAlphaLevel(j4) == 5)
                {
                    ai[j2] = getCellAdvance(i, l2);
                    ai[j2 + 1] = getCellOffset(i, l2);
                    j2 += 2;
                }
            }

        }
        return ai;
    }

    final int getCurrentPalette()
    {
        return currentPalette;
    }

    final int getPaletteCount()
    {
        return cellFlagBytes != null ? cellFlagBytes.length : 0;
    }

    public final void drawCell(GameGraphics g, int cellId, int x, int y, int flags)
    {
        drawFrameOn(g, cellId, x, y, flags, 0, 0);
    }

    public final void drawCellFlipped(GameGraphics g, int anim, int frame, int x, int y, int flags)
    {
        drawCellPalette(g, anim, frame, x, y, flags, 0, 0);
    }

    final void drawCellAt(GameGraphics g, int cellId, int x, int y, int initFlags, int extraFlags, int extraValue)
    {
        int palette = currentPalette;
        int k = getFlagByte(cellId);
        if(k <= 0)
            return;
        for(int l = 0; l < k; l++)
        {
            int i1 = cellStartIndex[cellId] + l;
            int j1 = cellTypeBytes[i1] & 0xff;
            int k1 = cellIdBytes[i1] & 0xff;
            if((formatFlags & 0x4000) != 0 && (renderFlags & 0x10) == 0)
                currentPalette = cellPaletteBytes[i1] & 0xff;
            int l1 = k1;
            if((j1 & 0x10) == 0 && activePaletteIndex >= 0)
                l1 = cellRemap[activePaletteIndex][k1];
            int i2 = 0;
            int j2 = 0;
            if((j1 & 0x10) == 0)
            {
                i2 = getCellWidth(l1);
                j2 = getCellHeight(l1);
            }
            short word0 = cellOffsetX[i1];
            int k2 = cellPenY[i1];
            if((j1 & 0x4) != 0)
            {
                int l2 = i2;
                i2 = j2;
                j2 = l2;
            }
            int i3 = word0;
            int j3 = k2;
            if((initFlags & 0x1) != 0)
            {
                j1 = (j1 & 0xfffffff8) | flipXMap[j1 & 0x7];
                i3 = -word0 - i2;
            }
            if((initFlags & 0x2) != 0)
            {
                j1 = (j1 & 0xfffffff8) | flipYMap[j1 & 0x7];
                j3 = -k2 - j2;
            }
            if((initFlags & 0x4) != 0)
            {
                j1 = (j1 & 0xfffffff8) | rotate90Map[j1 & 0x7];
                int k3 = -j3 - j2;
                j3 = i3;
                i3 = k3;
            }
            int l3 = x + i3;
            int i4 = y + j3;
            if((j1 & 0x10) != 0)
            {
                drawFrameOn(g, l1, l3, i4, j1 & 0xf, extraFlags, extraValue);
                continue;
            }

            int j4 = j1 & 0xf;
            if(activePaletteIndex >= 0)
                k1 = cellRemap[activePaletteIndex][k1];
            int k4 = getCellWidth(k1);
            int l4 = getCellHeight(k1);
            int drawW = k4;
            int drawH = l4;
            if((j4 & 0x4) != 0)
            {
                int k5 = drawW;
                drawW = drawH;
                drawH = k5;
            }
            if(getAlphaLevel(k1) != 0 && g != null)
            {
                g.setColor(cellColors[k1]);
                switch(cellKindFlags[k1])
                {
                case 1:
                    GameLoop.drawRect(g, l3, i4, drawW - 1, drawH - 1);
                    break;

                case 2:
                    if((cellColors[k1] & 0xff000000) != -16777216 && (cellColors[k1] & 0xff000000) != 0)
                    {
                        GameLoop.setBackgroundColor(cellColors[k1]);
                        GameLoop.fillTiledRect(g, l3, i4, drawW, drawH);
                    } else
                    {
                        GameLoop.drawLine(g, l3, i4, drawW, drawH);
                    }
                    break;

                case 3:
                case 4:
                {
                    int l5 = findExtraEntry(k1);
                    if(l5 != -1)
                    {
                        int k6 = cellPoints[l5];
                        int j7 = cellPoints[++l5];
                        if((j4 & 0x1) != 0)
                            k6 = 90 - k6;
                        if((j4 & 0x2) != 0)
                        {
                            j7 = -j7;
                            k6 = -k6;
                        }
                        if((j4 & 0x4) != 0)
                            k6 -= 90;
                        if(cellKindFlags[k1] == 3)
                            GameLoop.fillArc(g, l3, i4, drawW, drawH, k6, j7);
                        else
                            GameLoop.drawArc(g, l3, i4, drawW, drawH, k6, j7);
                    }
                    break;
                }

                case 6:
                case 7:
                {
                    int i6 = findExtraEntry(k1);
                    if(i6 != -1)
                    {
                        short firstXRaw = cellPoints[i6];
                        int firstY = cellPoints[i6 + 1];
                        short secondXRaw = cellPoints[i6 + 2];
                        int secondY = cellPoints[i6 + 3];
                        int firstX;
                        int secondX;
                        int baseX;
                        if((j4 & 0x1) != 0)
                        {
                            firstX = -firstXRaw;
                            secondX = -secondXRaw;
                            baseX = (GameLoop.absValue(firstX) > GameLoop.absValue(secondX) ? GameLoop.absValue(firstX) : GameLoop.absValue(secondX)) + l3;
                        } else
                        {
                            baseX = l3;
                            secondX = secondXRaw;
                            firstX = firstXRaw;
                        }
                        int flippedY;
                        if((j4 & 0x2) != 0)
                        {
                            firstY = -firstY;
                            secondY = -secondY;
                            flippedY = (GameLoop.absValue(firstY) > GameLoop.absValue(secondY) ? GameLoop.absValue(firstY) : GameLoop.absValue(secondY)) + i4;
                        } else
                        {
                            flippedY = i4;
                        }
                        int baseY;
                        int firstOffY;
                        int secondOffY;
                        if((j4 & 0x4) != 0)
                        {
                            int span = GameLoop.absValue(firstY) > GameLoop.absValue(secondY) ? GameLoop.absValue(firstY) : GameLoop.absValue(secondY);
                            baseY = i4 + (baseX - l3);
                            firstOffY = firstX;
                            secondOffY = secondX;
                            secondX = -secondY;
                            baseX = l3 - (flippedY - i4) + span;
                            firstX = -firstY;
                        } else
                        {
                            firstOffY = firstY;
                            secondOffY = secondY;
                            baseY = flippedY;
                        }
                        if(cellKindFlags[k1] == 6)
                        {
                            GameLoop.fillRect(g, baseX, baseY, baseX + firstX, baseY + firstOffY);
                            GameLoop.fillRect(g, baseX + firstX, baseY + firstOffY, baseX + secondX, baseY + secondOffY);
                            GameLoop.fillRect(g, baseX, baseY, baseX + secondX, baseY + secondOffY);
                        } else
                        {
                            GameLoop.drawRoundRect(g, baseX, baseY, firstX + baseX, firstOffY + baseY, secondX + baseX, secondOffY + baseY);
                        }
                    }
                    break;
                }

                case 8:
                {
                    int endX = l3 + drawW;
                    int endY = i4 + drawH;
                    int startX;
                    if((j4 & 0x1) != 0)
                    {
                        startX = endX;
                        endX = l3;
                    } else
                    {
                        startX = l3;
                    }
                    int startY;
                    if((j4 & 0x2) != 0)
                    {
                        startY = endY;
                        endY = i4;
                    } else
                    {
                        startY = i4;
                    }
                    if((j4 & 0x4) != 0)
                    {
                        int j11 = startX;
                        startX = endX;
                        endX = j11;
                    }
                    GameLoop.fillRect(g, startX, startY, endX, endY);
                    break;
                }

                case 9:
                {
                    int l11 = findExtraEntry(k1);
                    if(l11 != -1)
                    {
                        int k12 = cellColors[k1];
                        int l12 = cellPoints[l11] & 0xffff | cellPoints[l11 + 1] << 16 & 0xffff0000;
                        l11 += 2;
                        short i13 = cellPoints[l11];
                        if((j4 & 0x1) == 0 || i13 >= 2)
                        {
                            int l13 = l12;
                            l12 = k12;
                            k12 = l13;
                        }
                        int endColor;
                        if((j4 & 0x2) != 0 && i13 > 1)
                        {
                            endColor = l12;
                        } else
                        {
                            endColor = k12;
                            k12 = l12;
                        }
                        int j14;
                        if(i13 == 0)
                            j14 = 4;
                        else if(i13 == 1)
                            j14 = 8;
                        else if(i13 == 2)
                            j14 = 16;
                        else
                            j14 = 32;
                        if((j4 & 0x4) != 0)
                            if(j14 == 4)
                                j14 = 16;
                            else
                                if(j14 == 8)
                                    j14 = 32;
                                else
                                    if(j14 == 16)
                                        j14 = 8;
                                    else
                                        if(j14 == 32)
                                            j14 = 4;
                        GameLoop.fillGradientRect(g, l3, i4, drawW, drawH, k12, endColor, j14);
                    }
                    break;
                }

                default:
                    break;
                }
            } else
            if(passMode == 1)
            {
                if(getAlphaLevel(k1) == 5)
                {
                    l3 -= drawW >> 1;
                    i4 -= drawH >> 1;
                }
                if(l3 < dirtyMinX)
                    dirtyMinX = l3;
                if(i4 < dirtyMinY)
                    dirtyMinY = i4;
                if(l3 + drawW > dirtyMaxX)
                    dirtyMaxX = l3 + drawW;
                if(i4 + drawH > dirtyMaxY)
                    dirtyMaxY = i4 + drawH;
            } else
            if(getAlphaLevel(k1) == 0 && drawW > 0 && drawH > 0)
            {
                if(GameLoop.isGraphicsReady(g))
                {
                    int j6 = GameLoop.clipX(g);
                    int j7 = GameLoop.clipY(g);
                    int i9 = GameLoop.clipWidth(g);
                    int k10 = GameLoop.clipHeight(g);
                    if(l3 + drawW < j6 || i4 + drawH < j7 || l3 >= j6 + i9 || i4 >= j7 + k10)
                        continue;
                }
                int ai4[] = null;
                GameImage image = null;
                if((formatFlags & 0x1000008) != 0)
                {
                    if(cachedIndexedPieces != null && cachedIndexedPieces[currentPalette] != null)
                        image = cachedIndexedPieces[currentPalette][k1];
                    if(cachedRgbPieces != null && cachedRgbPieces[currentPalette] != null)
                        ai4 = cachedRgbPieces[currentPalette][k1];
                    boolean hasAlpha = hasAlphaPixels;
                    if((renderFlags & 1) != 0)
                    {
                        if(ai4 == null)
                            ai4 = decodeFrame(k1);
                        if(ai4 != null)
                            GameLoop.drawPixelsFull(g, ai4, 0, k4, l3, i4, k4, l4, hasAlpha, hasAlpha, j4, transparentIndex, true);
                    } else
                    {
                        if(image == null)
                        {
                            if(ai4 == null)
                                ai4 = decodeFrame(k1);
                            if(ai4 == null)
                                continue;
                            if(pixelTarget != null)
                            {
                                GameLoop.drawPixelsWithMode(g, ai4, 0, k4, l3, i4, k4, l4, hasAlpha, hasAlpha, j4);
                                continue;
                            }
                            if((j4 & 0x4) != 0)
                                image = GameLoop.createImage(ai4, drawH, drawW, hasAlphaPixels);
                            else
                                image = GameLoop.createImage(ai4, drawW, drawH, hasAlphaPixels);
                        }
                        int k11 = getCellWidth(k1);
                        int l11 = getCellHeight(k1);
                        if(pixelTarget != null)
                        {
                            int ai5[] = getScratchBuffer(pixelTarget);
                            GameLoop.blitPixels(image, ai5, 0, k11, 0, 0, k11, l11);
                            GameLoop.drawPixelsFull(g, ai5, 0, k11, l3, i4, k11, l11, hasAlpha, hasAlpha, j4, -1, false);
                        } else
                        {
                            int l13 = rotateMap[j4 & 0x7];
                            if(image != null)
                                if(l13 == 0)
                                    g.drawImage(image, l3, i4, 0);
                                else
                                    g.drawRegion(image, 0, 0, k11, l11, l13, l3, i4, 0);
                        }
                    }
                }
            }
        }
        currentPalette = palette;
    }

    public final void drawCellPalette(GameGraphics g, int i, int j, int k, int l, int i1, int j1, int k1)
    {
        int l1 = cellStartA[i] + j;
        int i2 = cellKindBytes[l1] & 0xff;
        int j2 = cellDxBytes[l1];
        int k2 = cellDyBytes[l1];
        int l2 = cellFlagsC[l1] & 0xf;
        if((i1 & 0x1) != 0)
        {
            l2 = (l2 & 0xfffffff8) | flipXMap[l2 & 0x7];
            j2 = -j2;
        }
        if((i1 & 0x2) != 0)
        {
            l2 = (l2 & 0xfffffff8) | flipYMap[l2 & 0x7];
            k2 = -k2;
        }
        int i3 = j2;
        int j3 = k2;
        if((i1 & 0x4) != 0)
        {
            l2 = (l2 & 0xfffffff8) | rotate90Map[l2 & 0x7];
            int k3 = -j3;
            j3 = i3;
            i3 = k3;
        }
        drawFrameOn(g, i2, k + i3, l + j3, l2, 0, 0);
    }

    // Draws a frame stretched onto a quad with vertical left and right edges: the left
    // edge spans leftTop..leftBottom at leftX, the right edge rightTop..rightBottom at
    // rightX. Works in strips that fit the scratch buffer; the screen is 320x240.
    public final void drawCellScaled(GameGraphics g, int cellId, int leftX, int rightX, int leftTop, int rightTop, int rightBottom, int leftBottom, int flip)
    {
        if(rightX > leftX && leftBottom >= leftTop && rightBottom >= rightTop && rightX > 0 && leftX < 320)
        {
            int currentPalette = this.currentPalette;
            int pieceWidth = getPieceWidth(cellId);
            int pieceHeight = getPieceHeight(cellId);
            int totalSteps = rightX - leftX;
            int widthFx = GameLoop.toFixed(pieceWidth);
            int dxFx = widthFx / totalSteps;
            int rowAccum;
            if((flip & 1) != 0)
            {
                rowAccum = widthFx - GameLoop.toFixed(1);
                dxFx = -dxFx;
            } else
            {
                rowAccum = 0;
            }
            int topStep = GameLoop.toFixed(rightTop - leftTop) / totalSteps;
            int bottomStep = GameLoop.toFixed(rightBottom - leftBottom) / totalSteps;
            int dySteps = 0;
            if(rightTop != leftTop)
                dySteps = GameLoop.toFixed(totalSteps) / GameLoop.absValue(rightTop - leftTop);
            int topFx = GameLoop.toFixed(leftTop);
            int bottomFx = GameLoop.toFixed(leftBottom);
            if(leftX < 0)
            {
                int skip = 0 - leftX;
                totalSteps -= skip;
                rowAccum += dxFx * skip;
                if(rowAccum < 0 || rowAccum >= widthFx)
                    return;
                bottomFx += skip * bottomStep;
                leftTop = GameLoop.fixedRound(topFx + topStep * skip);
                leftBottom = GameLoop.fixedRound(bottomFx);
                leftX = 0;
            }
            int rowOffset = GameLoop.fixedRound(rowAccum);
            if(rowOffset >= 0 && rowOffset < pieceWidth && totalSteps > 0)
            {
                if(rightX > 320)
                {
                    int cut = rightX - 320;
                    totalSteps -= cut;
                    rightTop = GameLoop.fixedRound(GameLoop.toFixed(rightTop) - topStep * cut);
                    rightBottom = GameLoop.fixedRound(GameLoop.toFixed(rightBottom) - cut * bottomStep);
                    rightX = 320;
                }
                if(leftTop >= 240)
                {
                    int cut = GameLoop.fixedRound((leftTop - 240 + 1) * dySteps);
                    totalSteps -= cut;
                    leftX += cut;
                    rowAccum += dxFx * cut;
                    if(rowAccum < 0 || rowAccum >= widthFx)
                        return;
                    leftBottom = GameLoop.fixedRound(bottomFx + bottomStep * cut);
                    leftTop = 239;
                }
                if(rightTop >= 240)
                {
                    int cut = GameLoop.fixedRound((rightTop - 240 + 1) * dySteps);
                    totalSteps -= cut;
                    rightBottom = GameLoop.fixedRound(GameLoop.toFixed(rightBottom) - cut * bottomStep);
                    rightTop = 239;
                    rightX = leftX + totalSteps;
                }
                if(totalSteps > 0)
                {
                    int min = Math.min(leftTop, rightTop);
                    int top = min < 0 ? 0 : min;
                    int max = Math.max(rightBottom, leftBottom);
                    int height = (max > 240 ? 240 : max) - top;
                    if(height > 0)
                    {
                        int[] pixelBuffer = getScratchBuffer((int[])null);
                        byte[] paletteRowData1 = null;
                        boolean drawPaletteRaw = paletteRowData != null && paletteRowData[cellId] != null;
                        int[] currentPalette1 = palettes[currentPalette];
                        int[] ai5;
                        if(drawPaletteRaw)
                        {
                            paletteRowData1 = paletteRowData[cellId];
                            ai5 = null;
                        } else
                        {
                            ai5 = computeRowPalette(cellId);
                        }
                        int paletteRowDrawn = pixelBuffer.length / height;
                        int paletteRowCount = (rightX - leftX) / paletteRowDrawn;
                        int paletteRowIndex = 0;
                        int prevBottom = leftBottom;
                        int prevTop = leftTop;
                        while(paletteRowIndex < paletteRowCount)
                        {
                            int nextTop = leftTop + (rightTop - leftTop) * paletteRowDrawn * (paletteRowIndex + 1) / totalSteps;
                            int nextBottom = leftBottom + (rightBottom - leftBottom) * paletteRowDrawn * (paletteRowIndex + 1) / totalSteps;
                            int chunkTop = GameLoop.minOf(prevTop, nextTop);
                            int chunkBottom = GameLoop.maxOf(nextBottom, prevBottom);
                            if(chunkTop < 0)
                                chunkTop = 0;
                            if(chunkBottom > 240)
                                chunkBottom = 240;
                            int rows = chunkBottom - chunkTop;
                            int chunkTopFx = GameLoop.toFixed(prevTop);
                            int chunkBottomFx = GameLoop.toFixed(prevBottom);
                            if(paletteRowData1 != null)
                                rowAccum = blitPaletteTransformedRows(pixelBuffer, currentPalette1, paletteRowData1, paletteRowDrawn, rows, pieceWidth, pieceHeight, rowAccum, paletteRowDrawn * paletteRowIndex + leftX, (paletteRowIndex + 1) * paletteRowDrawn + leftX, chunkTop, chunkBottom, chunkTopFx, chunkBottomFx, dxFx, topStep, bottomStep);
                            else
                                rowAccum = blitTransformedRows(pixelBuffer, ai5, paletteRowDrawn, rows, pieceWidth, pieceHeight, rowAccum, leftX + paletteRowDrawn * paletteRowIndex, leftX + (paletteRowIndex + 1) * paletteRowDrawn, chunkTop, chunkBottom, chunkTopFx, chunkBottomFx, dxFx, topStep, bottomStep);
                            GameLoop.drawPixels(g, pixelBuffer, 0, paletteRowDrawn, leftX + paletteRowDrawn * paletteRowIndex, chunkTop, paletteRowDrawn, rows, true);
                            paletteRowIndex++;
                            prevBottom = nextBottom;
                            prevTop = nextTop;
                        }
                        int i16 = totalSteps - paletteRowDrawn * paletteRowCount;
                        if(i16 > 0)
                        {
                            int chunkTop = GameLoop.minOf(prevTop, rightTop);
                            int chunkBottom = GameLoop.maxOf(rightBottom, prevBottom);
                            if(chunkTop < 0)
                                chunkTop = 0;
                            if(chunkBottom > 240)
                                chunkBottom = 240;
                            int j17 = chunkBottom - chunkTop;
                            int k17 = GameLoop.toFixed(prevTop);
                            int l17 = GameLoop.toFixed(prevBottom);
                            if(paletteRowData1 != null)
                                blitPaletteTransformedRows(pixelBuffer, currentPalette1, paletteRowData1, i16, j17, pieceWidth, pieceHeight, rowAccum, leftX + paletteRowDrawn * paletteRowCount, rightX, chunkTop, chunkBottom, k17, l17, dxFx, topStep, bottomStep);
                            else
                                blitTransformedRows(pixelBuffer, ai5, i16, j17, pieceWidth, pieceHeight, rowAccum, leftX + paletteRowDrawn * paletteRowCount, rightX, chunkTop, chunkBottom, k17, l17, dxFx, topStep, bottomStep);
                            GameLoop.drawPixels(g, pixelBuffer, 0, i16, leftX + paletteRowDrawn * paletteRowCount, chunkTop, i16, j17, true);
                        }
                    }
                }
            }
        }
    }

    // Draws a frame scaled by scaleX/scaleY percent, clipped to the current clip.
    final void drawCellSurface(GameGraphics g, int cellId, int drawX, int drawY, int flip, int scaleX, int scaleY, boolean applyScale, boolean followRefPalette)
    {
        if(scaleX < 0 || scaleY < 0)
            return;
        int k = currentPalette;
        int[] pixelBuffer = getScratchBuffer((int[])null);
        boolean hasRowPalette = paletteRowData != null && paletteRowData[cellId] != null;
        int[] drawingPalette = palettes[k];
        byte[] rowPaletteData = null;
        int[] sealPalette = null;
        if(hasRowPalette)
            rowPaletteData = paletteRowData[cellId];
        else
            sealPalette = computeRowPalette(cellId);
        int pieceWidth = getPieceWidth(cellId);
        int pieceHeight = getPieceHeight(cellId);
        int pieceOriginX = getPieceOriginX(cellId);
        int pieceOriginY = getPieceOriginY(cellId);
        int targetX0 = pieceOriginX * scaleX / 100;
        int targetY0 = pieceOriginY * scaleY / 100;
        int targetX1 = (pieceOriginX + pieceWidth) * scaleX / 100;
        int targetY1 = (pieceOriginY + pieceHeight) * scaleY / 100;
        int targetWidth = targetX1 - targetX0;
        int targetHeight = targetY1 - targetY0;
        if(targetWidth == 0 || targetHeight == 0)
            return;
        int clipX1 = GameLoop.currentClipX();
        int clipY1 = GameLoop.currentClipY();
        int clipW = GameLoop.currentClipWidth();
        int clipH = GameLoop.currentClipHeight();
        int scaleXFixed = GameLoop.toFixed(pieceWidth) / targetWidth;
        int scaleYFixed = GameLoop.toFixed(pieceHeight) / targetHeight;
        boolean flipX = false;
        boolean flipY = false;
        if((flip & 1) != 0)
            flipX = true;
        if((flip & 2) != 0)
            flipY = true;
        if(drawX >= clipX1 + clipW || drawX + targetWidth <= clipX1 || drawY >= clipY1 + clipH || drawY + targetHeight <= clipY1)
            return;
        int startSkipX = 0;
        int startSkipY = 0;
        if(drawX < clipX1)
        {
            startSkipX = (clipX1 - drawX) * 100 / scaleX;
            targetWidth -= clipX1 - drawX;
            drawX = clipX1;
        }
        if(drawX + targetWidth > clipX1 + clipW)
            targetWidth = (clipX1 + clipW) - drawX;
        if(drawY < clipY1)
        {
            startSkipY = (clipY1 - drawY) * 100 / scaleY;
            targetHeight -= clipY1 - drawY;
            if(!flipY)
                pieceHeight -= startSkipY;
            drawY = clipY1;
        }
        if(drawY + targetHeight > clipY1 + clipH)
            targetHeight = (clipY1 + clipH) - drawY;
        int bufferRows = GameLoop.minOf(targetHeight, pixelBuffer.length / targetWidth);
        int rowBlocks = targetHeight / bufferRows;
        int sourceStartX = GameLoop.toFixed(startSkipX);
        int sourceStartRow = GameLoop.toFixed(startSkipY);
        for(int i = 0; i < rowBlocks; i++)
        {
            if(hasRowPalette)
                sourceStartRow = blitPaletteScaledRows(pixelBuffer, rowPaletteData, drawingPalette, sourceStartX, sourceStartRow, pieceWidth, pieceHeight, targetWidth, bufferRows, scaleXFixed, scaleYFixed, flipX, flipY);
            else
                sourceStartRow = blitScaledRows(pixelBuffer, sealPalette, sourceStartX, sourceStartRow, pieceWidth, pieceHeight, targetWidth, bufferRows, scaleXFixed, scaleYFixed, flipX, flipY);
            GameLoop.drawPixels(g, pixelBuffer, 0, targetWidth, drawX, drawY + i * bufferRows, targetWidth, bufferRows, true);
        }

        int remainingRows = targetHeight - bufferRows * rowBlocks;
        if(remainingRows > 0)
        {
            if(hasRowPalette)
                blitPaletteScaledRows(pixelBuffer, rowPaletteData, drawingPalette, sourceStartX, sourceStartRow, pieceWidth, pieceHeight, targetWidth, remainingRows, scaleXFixed, scaleYFixed, flipX, flipY);
            else
                blitScaledRows(pixelBuffer, sealPalette, sourceStartX, sourceStartRow, pieceWidth, pieceHeight, targetWidth, remainingRows, scaleXFixed, scaleYFixed, flipX, flipY);
            GameLoop.drawPixels(g, pixelBuffer, 0, targetWidth, drawX, drawY + rowBlocks * bufferRows, targetWidth, remainingRows, true);
        }
    }

    public final void drawStringAt(GameGraphics arg0, String arg1, int arg2, int arg3, int arg4)
    {
        drawTextLines(arg0, arg1, arg2, arg3, arg4, true);
    }

    public final void drawStringRange(GameGraphics arg0, String arg1, short aword0[], int arg2, int arg3, int arg4, int arg5, int arg6)
    {
        drawStringLines(arg0, arg1, aword0, arg2, arg3, arg4, arg5, arg6, -1);
    }

    // Draws lines of a layout made by layoutText, starting at firstLine; charLimit >= 0
    // stops drawing after that many characters.
    public final void drawStringLines(GameGraphics g, String text, short[] lineTable, int x, int y, int firstLine, int lineCount, int align, int charLimit)
    {
        short l = lineTable[0];
        int i1 = this.baseline;
        if(lineCount == -1)
            lineCount = l;
        if(firstLine + lineCount > l)
            lineCount = l - firstLine;
        int lineHeight = lineGap + i1;
        int yi1;
        if((align & 0x20) != 0)
            yi1 = y - (lineCount - 1) * lineHeight;
        else
        if((align & 0x2) != 0)
            yi1 = y - ((lineCount - 1) * lineHeight >> 1);
        else
            yi1 = y;
        savedPaletteIndex = currentPalette;
        boolean flag = spacedMode;
        boolean flag1 = underlined;
        if(charLimit >= 0)
        {
            int b0;
            if(firstLine > 0)
                b0 = getFrameOffsetX(lineTable, firstLine - 1);
            else
                b0 = 0;
            textLimit = b0;
            textLimit = b0 + charLimit;
        }
        int k1 = GameLoop.clipY(g);
        int l1 = GameLoop.clipHeight(g) + k1;
        int minY = k1 - lineHeight;
        int maxY = l1 + lineHeight;

        for(int i2 = 0; firstLine < l && i2 <= lineCount - 1; i2++, firstLine++)
        {
            textStart = firstLine > 0 ? getFrameOffsetX(lineTable, firstLine - 1) : 0;
            textEnd = getFrameOffsetX(lineTable, firstLine);
            if(textStart < text.length() && text.charAt(textStart) == '\n')
                textStart++;
            int j2 = i2 * lineHeight + yi1;
            if(j2 < minY)
                continue;
            if(j2 > maxY)
                break;
            int j;
            if((align & 0x2b) != 0)
            {
                if((align & 8) != 0)
                    j = x - getFrameWidth(lineTable, firstLine);
                else
                if((align & 1) != 0)
                    j = x - (getFrameWidth(lineTable, firstLine) >> 1);
                else
                    j = x;
                if(monospaced)
                    if((align & 8) != 0)
                        j2 -= getFrameAdvance(lineTable, firstLine);
                    else
                    if((align & 1) != 0)
                        j2 -= getFrameAdvance(lineTable, firstLine) >> 1;
                if((align & 0x20) != 0)
                    j2 -= this.baseline;
                else
                if((align & 2) != 0)
                    j2 -= this.baseline >> 1;
            } else
            {
                j = x;
            }
            short style = lineTable[(firstLine << 2) + 3];
            spacedMode = (style & 0x1000) != 0;
            underlined = (style & 0x2000) != 0;
            setCurrentPalette(style & 0xfff);
            drawTextLines(g, text, j, j2, 0, false);
        }

        textStart = -1;
        textEnd = -1;
        textLimit = -1;
        currentPalette = savedPaletteIndex;
        spacedMode = flag;
        underlined = flag1;
    }

    // Parses sprite data: the module table (sizes, shapes, colours), frame modules,
    // frames, animation frames, animations and, when present, palettes and module
    // pixel data. Parsing always starts at byte 2 of the array.
    public final void loadSpriteData(byte[] abyte0, int spriteOffset)
    {
        if(abyte0 == null)
            return;
        try
        {
            if(gcEnabled)
                System.gc();
            int j = 2;
            formatFlags = (abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8) + ((abyte0[j + 2] & 0xff) << 16) + ((abyte0[j + 3] & 0xff) << 24);
            j += 4;
            int countLow = abyte0[j++] & 0xff;
            frameCount = (short)(((abyte0[j++] & 0xff) << 8) + countLow);
            if(frameCount > 0)
            {
                if((formatFlags & 0x20) != 0)
                {
                    originX = new short[frameCount];
                    originY = new short[frameCount];
                }
                cellWidths = new short[frameCount];
                cellHeights = new short[frameCount];
                if((formatFlags & 4) != 0)
                    cellRawFlags = new byte[frameCount];
                boolean hasOrigin = false;
                int pointTotal = 0;
                boolean hasSize = false;
                int pointEntries = 0;
                boolean hasColor = false;
                short[][] pointData = null;
                for(int frameIdx = 0; frameIdx < frameCount; frameIdx++)
                {
                    boolean hasGradient;
                    boolean hasArc;
                    boolean hasTriangle;
                    int flagByte = abyte0[j] & 0xff;
                    if(flagByte == 0)
                    {
                        j++;
                        hasSize = true;
                        if((formatFlags & 4) != 0)
                        {
                            cellRawFlags[frameIdx] = abyte0[j];
                            j++;
                        }
                        hasGradient = false;
                        hasOrigin = true;
                        hasArc = false;
                        hasTriangle = false;
                        hasColor = false;
                    } else if(flagByte == 255)
                    {
                        allocateBuffers(frameCount);
                        cellKindFlags[frameIdx] = 1;
                        hasSize = true;
                        j++;
                        hasGradient = false;
                        hasOrigin = false;
                        hasArc = false;
                        hasTriangle = false;
                        hasColor = true;
                    } else if(flagByte == 254)
                    {
                        allocateBuffers(frameCount);
                        cellKindFlags[frameIdx] = 2;
                        hasSize = true;
                        j++;
                        hasGradient = false;
                        hasOrigin = false;
                        hasArc = false;
                        hasTriangle = false;
                        hasColor = true;
                    } else if(flagByte == 253)
                    {
                        allocateBuffers(frameCount);
                        cellKindFlags[frameIdx] = 5;
                        hasSize = true;
                        j++;
                        hasGradient = false;
                        hasOrigin = false;
                        hasArc = false;
                        hasTriangle = false;
                        hasColor = false;
                    } else if(flagByte == 252)
                    {
                        allocateBuffers(frameCount);
                        cellKindFlags[frameIdx] = 3;
                        hasSize = true;
                        j++;
                        hasGradient = false;
                        hasOrigin = false;
                        hasArc = true;
                        hasTriangle = false;
                        hasColor = true;
                    } else if(flagByte == 251)
                    {
                        allocateBuffers(frameCount);
                        cellKindFlags[frameIdx] = 4;
                        hasSize = true;
                        j++;
                        hasGradient = false;
                        hasOrigin = false;
                        hasArc = true;
                        hasTriangle = false;
                        hasColor = true;
                    } else if(flagByte == 250)
                    {
                        allocateBuffers(frameCount);
                        cellKindFlags[frameIdx] = 6;
                        hasSize = false;
                        j++;
                        hasGradient = false;
                        hasOrigin = false;
                        hasArc = false;
                        hasTriangle = true;
                        hasColor = true;
                    } else if(flagByte == 249)
                    {
                        allocateBuffers(frameCount);
                        cellKindFlags[frameIdx] = 7;
                        hasSize = false;
                        j++;
                        hasGradient = false;
                        hasOrigin = false;
                        hasArc = false;
                        hasTriangle = true;
                        hasColor = true;
                    } else if(flagByte == 248)
                    {
                        allocateBuffers(frameCount);
                        cellKindFlags[frameIdx] = 8;
                        hasSize = true;
                        j++;
                        hasGradient = false;
                        hasOrigin = false;
                        hasArc = false;
                        hasTriangle = false;
                        hasColor = true;
                    } else if(flagByte == 247)
                    {
                        allocateBuffers(frameCount);
                        cellKindFlags[frameIdx] = 9;
                        hasArc = false;
                        hasOrigin = false;
                        hasSize = true;
                        hasColor = true;
                        hasTriangle = false;
                        j++;
                        hasGradient = true;
                    } else
                    {
                        hasGradient = false;
                        hasArc = false;
                        hasTriangle = false;
                    }
                    if(hasColor)
                    {
                        cellColors[frameIdx] = (abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8) + ((abyte0[j + 2] & 0xff) << 16) + ((abyte0[j + 3] & 0xff) << 24);
                        j += 4;
                    }
                    if(hasGradient)
                    {
                        if(pointData == null)
                            pointData = new short[frameCount][];
                        short[] values = new short[3];
                        int color = (abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8) + ((abyte0[j + 2] & 0xff) << 16) + ((abyte0[j + 3] & 0xff) << 24);
                        values[0] = (short)color;
                        values[1] = (short)(color >> 16);
                        values[2] = (short)abyte0[j + 4];
                        pointData[frameIdx] = values;
                        pointTotal += 3;
                        j += 5;
                        pointEntries++;
                    }
                    if(hasOrigin && (formatFlags & 0x20) != 0)
                    {
                        originX[frameIdx] = (short)((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                        originY[frameIdx] = (short)(((abyte0[j + 3] & 0xff) << 8) + (abyte0[j + 2] & 0xff));
                        j += 4;
                    }
                    if(hasSize)
                    {
                        if((formatFlags & 0x10) == 0)
                        {
                            cellWidths[frameIdx] = (short)(abyte0[j] & 0xff);
                            cellHeights[frameIdx] = (short)(abyte0[j + 1] & 0xff);
                            j += 2;
                        } else
                        {
                            cellWidths[frameIdx] = (short)((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                            cellHeights[frameIdx] = (short)(((abyte0[j + 3] & 0xff) << 8) + (abyte0[j + 2] & 0xff));
                            j += 4;
                        }
                    }
                    if(hasArc)
                    {
                        if(pointData == null)
                            pointData = new short[frameCount][];
                        short[] values = new short[2];
                        values[0] = (short)((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                        values[1] = (short)(((abyte0[j + 3] & 0xff) << 8) + (abyte0[j + 2] & 0xff));
                        pointData[frameIdx] = values;
                        pointTotal += 2;
                        j += 4;
                        pointEntries++;
                    }
                    if(hasTriangle)
                    {
                        if(pointData == null)
                            pointData = new short[frameCount][];
                        short[] values = new short[4];
                        values[0] = (short)((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                        values[1] = (short)(((abyte0[j + 3] & 0xff) << 8) + (abyte0[j + 2] & 0xff));
                        values[2] = (short)(((abyte0[j + 5] & 0xff) << 8) + (abyte0[j + 4] & 0xff));
                        values[3] = (short)(((abyte0[j + 7] & 0xff) << 8) + (abyte0[j + 6] & 0xff));
                        pointData[frameIdx] = values;
                        pointTotal += 4;
                        j += 8;
                        pointEntries++;
                    }
                }

                if(pointEntries > 0)
                {
                    cellPoints = new short[pointTotal];
                    cellPointIndex = new short[pointEntries << 1];
                    int i23 = 0;
                    int l24 = 0;
                    for(int xlimit = 0; xlimit < frameCount; xlimit++, xlimit = (short)xlimit)
                    {
                        int j_type;
                        if(cellKindFlags[xlimit] == 3 || cellKindFlags[xlimit] == 4)
                            j_type = 2;
                        else
                        if(cellKindFlags[xlimit] == 6 || cellKindFlags[xlimit] == 7)
                            j_type = 4;
                        else
                        if(cellKindFlags[xlimit] == 9)
                            j_type = 3;
                        else
                            j_type = -1;
                        if(j_type <= 0)
                            continue;
                        cellPointIndex[i23 << 1] = (short)xlimit;
                        cellPointIndex[(i23 << 1) + 1] = (short)l24;
                        for(int xpoint = 0; xpoint < j_type; xpoint++)
                        {
                            cellPoints[l24] = pointData[xlimit][xpoint];
                            l24++;
                            l24 = (short)l24;
                        }

                        pointData[xlimit] = null;
                        i23++;
                    }

                }
            }
            int cellCountLow = abyte0[j++] & 0xff;
            short frameCellCount = (short)(cellCountLow + ((abyte0[j++] & 0xff) << 8));
            if(frameCellCount > 0)
            {
                cellIdBytes = new byte[frameCellCount];
                cellOffsetX = new short[frameCellCount];
                cellPenY = new short[frameCellCount];
                cellTypeBytes = new byte[frameCellCount];
                if((formatFlags & 0x4000) != 0)
                    cellPaletteBytes = new byte[frameCellCount];

                for(int k2 = 0; k2 < frameCellCount; k2++)
                {
                    cellIdBytes[k2] = abyte0[j++];
                    if((formatFlags & 0x400) == 0)
                    {
                        cellOffsetX[k2] = (short)abyte0[j++];
                        cellPenY[k2] = (short)abyte0[j++];
                    } else
                    {
                        cellOffsetX[k2] = (short)(((abyte0[j + 1] & 0xff) << 8) + (abyte0[j] & 0xff));
                        cellPenY[k2] = (short)(((abyte0[j + 3] & 0xff) << 8) + (abyte0[j + 2] & 0xff));
                        j += 4;
                    }
                    if((formatFlags & 0x4000) != 0)
                    {
                        cellPaletteBytes[k2] = abyte0[j];
                        j++;
                    }
                    cellTypeBytes[k2] = abyte0[j++];
                }

            }
            if((formatFlags & 0x8000) != 0)
            {
                int rectLow = abyte0[j++] & 0xff;
                short rectCount = (short)(rectLow + ((abyte0[j++] & 0xff) << 8));
                if((formatFlags & 0x400) == 0)
                {
                    rawPieceBytes = new byte[rectCount << 2];
                    System.arraycopy(abyte0, j, rawPieceBytes, 0, rectCount << 2);
                    j = (rectCount << 2) + j;
                } else
                {
                    rawPieceShorts = new short[rectCount << 2];
                    j = readShorts(abyte0, j, rawPieceShorts, 0, rectCount << 2, false);
                }
            }
            int framesLow = abyte0[j++] & 0xff;
            short xlimit = (short)(framesLow + ((abyte0[j++] & 0xff) << 8));
            if(xlimit > 0)
            {
                cellFlagBytes = new byte[xlimit];
                cellStartIndex = new short[xlimit];
                if((formatFlags & 0x8000) != 0)
                    cellBaseOffsets = new short[xlimit + 1];
                short rectTotal = 0;
                for(int k29 = 0; k29 < xlimit; k29++)
                {
                    cellFlagBytes[k29] = abyte0[j++];
                    cellStartIndex[k29] = (short)(((abyte0[j + 1] & 0xff) << 8) + (abyte0[j] & 0xff));
                    j += 2;
                    if((formatFlags & 0x8000) != 0 && (formatFlags & 0x8000) != 0)
                    {
                        cellBaseOffsets[k29] = rectTotal;
                        rectTotal += abyte0[j];
                        j++;
                    }
                }

                if((formatFlags & 0x8000) != 0)
                    cellBaseOffsets[cellBaseOffsets.length - 1] = rectTotal;
                if((formatFlags & 0x1000) == 0)
                {
                    int l30 = xlimit << 2;
                    if((formatFlags & 0x400) == 0)
                    {
                        pieceBytes = new byte[l30];
                        for(int j31 = 0; j31 < l30; j31++)
                            pieceBytes[j31] = abyte0[j++];
                    } else
                    {
                        pieceShorts = new short[l30];
                        for(int j31 = 0; j31 < l30; j31++)
                        {
                            pieceShorts[j31] = (short)((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                            j += 2;
                        }
                    }
                }
            }
            int animFramesLow = abyte0[j++] & 0xff;
            short k32 = (short)(animFramesLow + ((abyte0[j++] & 0xff) << 8));
            if(k32 > 0)
            {
                cellKindBytes = new byte[k32];
                cellSourceBytes = new byte[k32];
                cellDxBytes = new byte[k32];
                cellDyBytes = new byte[k32];
                cellFlagsC = new byte[k32];
                for(int l32 = 0; l32 < k32; l32++)
                {
                    cellKindBytes[l32] = abyte0[j++];
                    cellSourceBytes[l32] = abyte0[j++];
                    cellDxBytes[l32] = abyte0[j++];
                    cellDyBytes[l32] = abyte0[j++];
                    cellFlagsC[l32] = abyte0[j++];
                }

            }
            int animsLow = abyte0[j++] & 0xff;
            short i = (short)(animsLow + ((abyte0[j++] & 0xff) << 8));
            if(i > 0)
            {
                cellTagBytes = new byte[i];
                cellStartA = new short[i];
                for(int j34 = 0; j34 < i; j34++)
                {
                    cellTagBytes[j34] = abyte0[j++];
                    cellStartA[j34] = (short)(((abyte0[j + 1] & 0xff) << 8) + (abyte0[j] & 0xff));
                    j += 2;
                }

            }
            if(frameCount <= 0)
            {
                if(gcEnabled)
                    System.gc();
                return;
            }
            if((formatFlags & 0x1000000) != 0 && (formatFlags & 0x1000000) != 0 && j < abyte0.length)
            {
                int typeLow = abyte0[j++] & 0xff;
                short paletteType = (short)(typeLow + ((abyte0[j++] & 0xff) << 8));
                paletteCount = abyte0[j++] & 0xff;
                paletteSize = abyte0[j++] & 0xff;
                if(paletteSize == 0)
                    paletteSize = 256;
                if(palettes == null)
                    palettes = new int[16][];
                for(int top_pal = 0; top_pal < paletteCount; top_pal++)
                {
                    palettes[top_pal] = new int[paletteSize];
                    if(paletteType == -30584)
                    {
                        for(int pal_entry = 0; pal_entry < paletteSize; pal_entry++)
                        {
                            int packed_pal_entry = (abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8) + ((abyte0[j + 2] & 0xff) << 16) + ((abyte0[j + 3] & 0xff) << 24);
                            j += 4;
                            if((packed_pal_entry & 0xff000000) != -16777216)
                            {
                                hasAlphaPixels = true;
                                if((packed_pal_entry & 0xff000000) != 0)
                                    hasTransparentPixels = true;
                            }
                            palettes[top_pal][pal_entry] = packed_pal_entry;
                        }

                    } else
                    if(paletteType == 17476)
                    {
                        for(int pal_entry = 0; pal_entry < paletteSize; pal_entry++)
                        {
                            short packed_pal_entry = (short)((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                            j += 2;
                            if((packed_pal_entry & 0xf000) != 61440)
                            {
                                hasAlphaPixels = true;
                                if((packed_pal_entry & 0xf000) != 0)
                                    hasTransparentPixels = true;
                            }
                            palettes[top_pal][pal_entry] = packed_pal_entry & 0xf | ((packed_pal_entry & 0xf000) << 16 | (packed_pal_entry & 0xf000) << 12 | (packed_pal_entry & 0xf00) << 12 | (packed_pal_entry & 0xf00) << 8 | (packed_pal_entry & 0xf0) << 8 | (packed_pal_entry & 0xf0) << 4 | (packed_pal_entry & 0xf) << 4);
                        }

                    } else
                    if(paletteType == 21781)
                    {
                        for(int pal_entry = 0; pal_entry < paletteSize; pal_entry++)
                        {
                            short packed_pal_entry = (short)((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                            j += 2;
                            int alpha = 0xff000000;
                            if((packed_pal_entry & 0x8000) != 32768)
                            {
                                alpha = 0;
                                hasAlphaPixels = true;
                            }
                            int pal_entry24 = (packed_pal_entry & 0x1f) << 3 | (alpha | (packed_pal_entry & 0x7c00) << 9 | (packed_pal_entry & 0x3e0) << 6);
                            if(pal_entry24 == 16253176)
                                pal_entry24 = 0xff00ff;
                            palettes[top_pal][pal_entry] = pal_entry24;
                        }

                    } else
                    if(paletteType == 25861)
                    {
                        for(int pal_entry = 0; pal_entry < paletteSize; pal_entry++)
                        {
                            short packed_pal_entry = (short)((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                            j += 2;
                            int alpha = 0xff000000;
                            if((packed_pal_entry & 0xffff) == 63519)
                            {
                                alpha = 0;
                                hasAlphaPixels = true;
                            }
                            int pal_entry24 = (packed_pal_entry & 0x1f) << 3 | (alpha | (packed_pal_entry & 0xf800) << 8 | (packed_pal_entry & 0x7e0) << 5);
                            if(pal_entry24 == 16253176)
                                pal_entry24 = 0xff00ff;
                            palettes[top_pal][pal_entry] = pal_entry24;
                        }

                    }
                }

                int l35 = abyte0[j++] & 0xff;
                paletteFormat = (short)(((abyte0[j++] & 0xff) << 8) + l35);
                if(paletteFormat == -23978)
                {
                    hasAlphaPixels = true;
                    hasTransparentPixels = true;
                }
                if(paletteFormat == 25840 || paletteFormat == -22976)
                {
                    int k35 = paletteSize - 1;
                    indexMask = 1;
                    indexShift = 0;
                    while(k35 != 0)
                    {
                        k35 >>= 1;
                        indexMask <<= 1;
                        indexShift++;
                    }

                    indexMask--;
                }
                if(frameCount > 0)
                {
                    frameOffsets = new int[frameCount];
                    int i36 = j;
                    int total = 0;
                    for(int j36 = 0; j36 < frameCount; j36++)
                    {
                        int size;
                        int next;
                        if((formatFlags & 0x80) != 0)
                        {
                            size = (abyte0[i36] & 0xff) + ((abyte0[i36 + 1] & 0xff) << 8) + ((abyte0[i36 + 2] & 0xff) << 16) + ((abyte0[i36 + 3] & 0xff) << 24);
                            next = i36 + 4;
                        } else
                        {
                            size = (abyte0[i36] & 0xff) + ((abyte0[i36 + 1] & 0xff) << 8);
                            next = i36 + 2;
                        }
                        frameOffsets[j36] = total;
                        total += size;
                        i36 = size + next;
                    }

                    frameData = new byte[total];
                    for(int k36 = 0; k36 < frameCount; k36++)
                    {
                        int size;
                        int next;
                        if((formatFlags & 0x80) != 0)
                        {
                            size = (abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8) + ((abyte0[j + 2] & 0xff) << 16) + ((abyte0[j + 3] & 0xff) << 24);
                            next = j + 4;
                        } else
                        {
                            size = (abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8);
                            next = j + 2;
                        }
                        System.arraycopy(abyte0, next, frameData, frameOffsets[k36], size);
                        j = size + next;
                    }

                }
            }
            cellRemap = new short[16][];
            activePaletteIndex = -1;

            // Frame bounds are measured from the frame modules when not stored.
            if((formatFlags & 0x1000) != 0)
            {
                int l37 = getPaletteCount();
                if(l37 > 0)
                {
                    if((formatFlags & 0x400) == 0 && (renderFlags & 4) == 0)
                    {
                        pieceBytes = new byte[l37 << 2];
                        int k39 = 0;
                        for(int j38 = 0; j38 < l37; j38++)
                        {
                            measureRegion(tempCoords, j38, 0, 0, 0);
                            pieceBytes[k39++] = (byte)tempCoords[0];
                            pieceBytes[k39++] = (byte)tempCoords[1];
                            pieceBytes[k39++] = (byte)(tempCoords[2] - tempCoords[0]);
                            pieceBytes[k39++] = (byte)(tempCoords[3] - tempCoords[1]);
                        }

                    } else
                    {
                        pieceShorts = new short[l37 << 2];
                        int k39 = 0;
                        for(int j38 = 0; j38 < l37; j38++)
                        {
                            measureRegion(tempCoords, j38, 0, 0, 0);
                            pieceShorts[k39++] = (short)tempCoords[0];
                            pieceShorts[k39++] = (short)tempCoords[1];
                            pieceShorts[k39++] = (short)(tempCoords[2] - tempCoords[0]);
                            pieceShorts[k39++] = (short)(tempCoords[3] - tempCoords[1]);
                        }

                    }
                }
            } else
            if((renderFlags & 4) != 0)
                renderFlags &= ~4;
            if(gcEnabled)
                System.gc();
        }
        catch(Exception ex) {
        }
    }

    public final void measureRegion(int[] i, int j, int k, int l, int i1)
    {
        dirtyMinX = Integer.MAX_VALUE;
        dirtyMinY = Integer.MAX_VALUE;
        dirtyMaxX = Integer.MIN_VALUE;
        dirtyMaxY = Integer.MIN_VALUE;
        passMode = 1;
        drawCell((GameGraphics)null, j, k, l, i1);
        passMode = 0;
        i[0] = dirtyMinX;
        i[1] = dirtyMinY;
        i[2] = dirtyMaxX;
        i[3] = dirtyMaxY;
    }

    public final void loadHashTable(short[] aword0)
    {
        hashSize = aword0[0];
        hashTable = new short[hashSize][];
        int i = 0;
        int j = 1;
        while(i < hashSize)
        {
            hashTable[i] = new short[2];
            hashTable[i][0] = aword0[j++];
            hashTable[i][1] = aword0[j++];
            i++;
        }

        while(j < aword0.length)
        {
            short k = aword0[j++];
            short l = aword0[j++];
            short aword1[] = new short[(l << 1) + 2];
            aword1[0] = hashTable[k][0];
            aword1[1] = hashTable[k][1];
            for(int i1 = 0; i1 < l; i1++)
            {
                aword1[(i1 << 1) + 2] = aword0[j++];
                aword1[(i1 << 1) + 3] = aword0[j++];
            }

            hashTable[k] = aword1;
        }
        ascentOffset = -getCellOffset(0, 0);
        baseline = getCellOffset(0, 1) + ascentOffset;
        lineGap = getCellOffset(0, 2) - getCellOffset(0, 1);
        spaceWidth = getCellAdvance(lookupCharCell(32), 0);
    }

    public final int getPaletteTotal()
    {
        return paletteCount;
    }

    final int getLineGap()
    {
        return lineGap;
    }

    // Splits text into lines no wider than maxWidth. Entry 0 holds the line count,
    // followed by four shorts per line: end index, width, style and (monospaced only)
    // advance.
    public final short[] layoutText(String text, int maxWidth, int startLine)
    {
        if(lineBreakBuffer == null)
            lineBreakBuffer = new short[400];
        int charCount = text.length();
        boolean savedBold = spacedMode;
        boolean savedUnder = underlined;
        int savedPalette = currentPalette;
        short wordWidth = 0;
        boolean bold = spacedMode;
        boolean under = underlined;
        int palette = currentPalette;
        short lineWidth = 0;
        short lastSpace = 0;
        int lineAdvance = 0;
        boolean hasSpace = false;
        int style = palette & 0xfff | (bold ? 4096 : 0) | (under ? 8192 : 0);
        int spaceAdvance = 0;
        short index = 1;
        for(int i = 0; i < charCount; i++)
        {
            char pchar = text.charAt(i);
            if(pchar == ' ')
            {
                lineWidth = (short)((short)spaceWidth + lineWidth);
                lastSpace = (short)i;
                if(lineWidth > maxWidth)
                {
                    for(int k1 = lastSpace; k1 >= 0 && text.charAt(k1) == ' '; k1--)
                        lineWidth -= (short)spaceWidth;
                    int k1;
                    for(k1 = lastSpace; k1 < charCount && text.charAt(k1) == ' '; k1++, k1 = (short)k1) {}
                    lastSpace = (short)(k1 - 1);
                    lineBreakBuffer[index++] = (short)(lastSpace + 1);
                    lineBreakBuffer[index++] = lineWidth;
                    lineBreakBuffer[index++] = (short)style;
                    style = palette & 0xfff | (bold ? 4096 : 0) | (under ? 8192 : 0);
                    if(monospaced)
                    {
                        lineBreakBuffer[index] = (short)lineAdvance;
                        lineAdvance = 0;
                        spaceAdvance = 0;
                    }
                    savedBold = bold;
                    index++;
                    lineWidth = 0;
                    hasSpace = false;
                    savedPalette = palette;
                    i = lastSpace;
                    wordWidth = 0;
                    savedUnder = under;
                } else
                if(monospaced)
                {
                    int next = getCharSpacing(lookupCharCell(pchar)) + lineAdvance;
                    savedBold = bold;
                    hasSpace = true;
                    wordWidth = 0;
                    savedUnder = under;
                    savedPalette = palette;
                    spaceAdvance = lineAdvance;
                    lineAdvance = next;
                } else
                {
                    savedBold = bold;
                    wordWidth = 0;
                    hasSpace = true;
                    savedUnder = under;
                    savedPalette = palette;
                }
            } else if(pchar == '\\')
            {
                i++;
                char code = text.charAt(i);
                if(code == '^')
                {
                    if(!bold)
                        bold = true;
                    else
                        bold = false;
                } else
                if(code == '_')
                {
                    if(!under)
                        under = true;
                    else
                        under = false;
                } else
                {
                    int ptr_pal = (code & 0xff) - 48;
                    if(ptr_pal < paletteCount)
                        palette = ptr_pal;
                }
            } else if(pchar == '\n')
            {
                lineBreakBuffer[index++] = (short)i;
                lineBreakBuffer[index++] = lineWidth;
                lineBreakBuffer[index++] = (short)style;
                style = palette & 0xfff | (bold ? 4096 : 0) | (under ? 8192 : 0);
                if(monospaced)
                {
                    lineBreakBuffer[index] = (short)lineAdvance;
                    lineAdvance = 0;
                    spaceAdvance = 0;
                }
                index++;
                lineWidth = 0;
                wordWidth = 0;
                hasSpace = false;
            } else
            {
                int cell;
                if(pchar < ' ')
                {
                    if(pchar == '\u0001')
                    {
                        i++;
                        continue;
                    }
                    if(pchar != '\u0002')
                        continue;
                    i++;
                    cell = text.charAt(i);
                } else
                {
                    cell = lookupCharCell(pchar);
                }
                if(cell >= getPaletteCount())
                    cell = 0;
                int k2 = getCharWidth(cell);
                if(monospaced)
                    lineAdvance = getCharSpacing(cell) + lineAdvance;
                if(bold)
                    k2++;
                wordWidth += (short)k2;
                lineWidth = (short)((short)k2 + lineWidth);
                if(lineWidth > maxWidth && hasSpace)
                {
                    for(int k1 = lastSpace; k1 >= 0 && text.charAt(k1) == ' '; k1--)
                        lineWidth -= (short)spaceWidth;
                    lineBreakBuffer[index++] = (short)(lastSpace + 1);
                    lineBreakBuffer[index++] = (short)(lineWidth - wordWidth);
                    lineBreakBuffer[index++] = (short)style;
                    style = savedPalette & 0xfff | (savedBold ? 4096 : 0) | (savedUnder ? 8192 : 0);
                    if(monospaced)
                    {
                        lineBreakBuffer[index] = (short)spaceAdvance;
                        lineAdvance = 0;
                        spaceAdvance = 0;
                    }
                    bold = savedBold;
                    hasSpace = false;
                    index++;
                    lineWidth = 0;
                    palette = savedPalette;
                    under = savedUnder;
                    i = lastSpace;
                }
            }
        }

        lineBreakBuffer[index++] = (short)charCount;
        lineBreakBuffer[index++] = lineWidth;
        lineBreakBuffer[index++] = (short)style;
        if(monospaced)
        {
            if(monospaced)
                lineBreakBuffer[index] = (short)lineAdvance;
            index++;
        }
        lineBreakBuffer[0] = (short)(index / 4);
        return lineBreakBuffer;
    }

    final void setPaletteLookup(boolean flag)
    {
        if(flag)
            renderFlags |= 1;
        else
            renderFlags &= -2;
    }

    final void enableMonospace(boolean flag)
    {
        monospaced = flag;
    }

    public final void buildPaletteCache(int i, int j, int i1, int j2)
    {
        int i2;

        ensurePaletteSlot(i);

        if(frameCount == 0)
            return;
        if(i1 != -1) {
            i2 = i1;
        } else {
            i2 = frameCount - 1;
        }
        if((formatFlags & 0x1000008) != 0)
        {
            int palette = currentPalette;
            currentPalette = i;

            if(gcEnabled)
                System.gc();
            int k1 = j;
            do
            {
                if(k1 > i2)
                    break;
                if(getAlphaLevel(k1) == 0)
                {
                    int l1 = getCellWidth(k1);
                    int i3 = getCellHeight(k1);
                    if(l1 > 0 && i3 > 0)
                    {
                        int ai[] = decodeFrame(k1);
                        if(ai != null)
                        {
                            int j3 = l1 * i3;
                                if((renderFlags & 1) != 0)
                                {
                                    if(cachedRgbPieces[i][k1] == null || cachedRgbPieces[i][k1].length != j3)
                                        cachedRgbPieces[i][k1] = new int[j3];
                                    System.arraycopy(ai, 0, cachedRgbPieces[i][k1], 0, j3);
                                } else
                                {
                                    boolean flag = false;
                                    for(int l3 = 0; l3 < j3; l3++)
                                    {
                                        if((ai[l3] & 0xff000000) != -16777216)
                                        {
                                            flag = true;
                                            break;
                                        }
                                    }

                                    cachedIndexedPieces[i][k1] = GameLoop.createImage(ai, l1, i3, flag);
                                }
                        }
                    }
                }
                k1++;
            } while(true);
            if(gcEnabled)
                System.gc();
            currentPalette = palette;
        }
        if(gcEnabled)
            System.gc();
    }

    public final int getCellBlue(int frameId, int cellSlot)
    {
        int index = (cellStartA[frameId] + cellSlot);
        return cellSourceBytes[index] & 0xFF;
    }

    final int getCellType(int idx,int idx2)
    {
        int index = cellStartA[idx] + idx2;
        return cellKindBytes[index] & 255;
    }

    final void releaseCell(int i, int j)
    {
        drawFrameRecursive(0, j, -1);
    }

    public final void copyPalette(int dest, int src)
    {
        paletteRowData[dest] = paletteRowData[src];
    }

    public final void setCurrentPalette(int i)
    {
        if(i < paletteCount && i >= 0)
            currentPalette = i;
    }

    // Renders frames into an identity palette and keeps each frame's palette indices
    // as one byte per pixel; i == -1 handles every frame.
    final void initPaletteRows(int i)
    {
        int j;
        if(initFlag)
            j = paletteCount - 1;
        else
        {
            j = paletteCount;
            palettes[j] = new int[paletteSize];
            if(ensureCapacity(j) < 0 && j >= paletteCount)
                paletteCount = j + 1;
            for(int k = 0; k < paletteSize; k++, k = (short)k)
            {
                palettes[j][k] = k;
            }

        }
        initFlag = true;
        setPaletteLookup(true);
        if(paletteRowData == null)
            paletteRowData = new byte[getPaletteCount()][];
        for(int l = 0; l < palettes[0].length; l++)
            if((palettes[0][l] & 0xff000000) == 0)
            {
                transparentIndex = l;
                break;
            }

        int i1 = i != -1 ? i : getPaletteCount() - 1;
        if(i == -1)
            i = 0;
        for(; i <= i1; i++)
        {
            byte ab[][] = paletteRowData;
            boolean hasPaletteRows1 = hasPaletteRows;
            hasPaletteRows = true;
            int ai[] = null;
            int k1 = getPieceWidth(i);
            int l1 = getPieceHeight(i);
            int i2 = getPieceOriginX(i);
            int j2 = getPieceOriginY(i);
            int j3 = -i2;
            int l3 = -j2;
            int size = k1 * l1;
            if(k1 != 0 && l1 != 0)
            {
                ai = new int[size];
                int i4 = currentPalette;
                currentPalette = j;
                if(initFlag)
                {
                    for(int j4 = 0; j4 < size; j4++)
                        ai[j4] = transparentIndex;

                }
                setRenderTarget(ai, k1, l1, 2);
                drawCell(GameLoop.graphics, i, j3, l3, 0);
                setRenderTarget((int[])null, 0, 0, 2);
                currentPalette = i4;
            }
            byte abyte0[];
            if(ai != null)
            {
                abyte0 = new byte[ai.length];
                for(int j5 = 0; j5 < ai.length; j5++)
                    abyte0[j5] = (byte)ai[j5];

            } else
            {
                abyte0 = null;
            }
            hasPaletteRows = hasPaletteRows1;
            ab[i] = abyte0;
        }

        setPaletteLookup(false);
    }
}
