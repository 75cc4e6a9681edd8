package com.solsatra.android.ANMP.GloftDRV5_scr800;

public final class SpriteSheetRenderer {
    static int clipX;
    static int clipY;
    static int clipOffset;
    public static int clipLeft;
    public static int clipTop;
    private static int measureMinX;
    private static int measureMinY;
    private static int measureMaxX;
    private static int measureMaxY;
    public static int clipWidth;
    public static int clipHeight;
    private static int savedFlags;
    private static int textMaxWidth;
    private static int textHeight;
    private static int textOffsetX;
    private static int textOffsetY;
    static int[] scratchPixels;
    public static int[] targetPixels;
    private static short[] textSegments;
    private static int[] rotateBuffer;
    private static byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
    private static byte[] pngIhdrTag = {73, 72, 68, 82};
    private static byte[] pngPlteTag = {80, 76, 84, 69};
    private static byte[] pngTrnsTag = {116, 82, 78, 83};
    private static byte[] pngIdatTag = {73, 68, 65, 84};
    private static byte[] pngIhdrChunk;
    private static byte[] pngIendChunk;
    private static byte[] zlibHeader;
    private static int[] paletteCache;
    public static boolean useSoftwareBlend;
    private static boolean pendingReset;
    private static int frameTimer;
    private static int frameIndex;
    private static final boolean fastPath;
    private static int[] fallbackTable;
    private static int textStart;
    private static int textEnd;
    private static int textLimit;
    private static int markerIndex;
    private static int textCursor;
    private static int measuring;
    static int screenWidth;
    static int screenHeight;
    private static int clipDepth;
    private static int[] rotateTable;
    private static int[] mirrorXTable;
    private static int[] mirrorYTable;
    private static int[] rotate90Table;
    private static int[] pointBuffer;
    private static boolean gcAfterLoad;
    static boolean useGcHint;
    static char separatorChar;
    public int frameCount;
    private int indexMask;
    private int indexShift;
    private int lineHeightBase;
    private int lineSpacing;
    private int spriteCount;
    private int remapSet;
    private int formatFlags;
    private int paletteSize;
    private int currentPalette;
    private int cacheFlags;
    private short[] moduleWidths;
    private short[] moduleHeights;
    private byte[] moduleTypes;
    private byte[] moduleCodes;
    private short[] shapeData;
    private short[] shapeIndex;
    private byte[] moduleSizesSmall;
    private short[] moduleSizesWide;
    private short[] frameOffsets;
    private byte[] metricsSmall;
    private short[] metricsWide;
    private byte[] collisionRectsSmall;
    private short[] collisionRectsWide;
    private short[] frameRectStarts;
    private byte[] fmoduleIdsSmall;
    private short[] fmoduleIdsWide;
    private byte[] frameAttrs;
    private short[] fmoduleOffsetsX;
    private short[] fmoduleOffsetsY;
    private byte[] moduleFlagsB;
    private byte[] moduleAux;
    private byte[] fmodulePalettes;
    private byte[] animFrameCounts;
    private short[] animOffsets;
    private byte[] aframeFrameIdsSmall;
    private short[] aframeFrameIdsWide;
    private short[][] charMap;
    private short charMapSize;
    private byte[] rawA;
    private byte[] rawB;
    private short[] moduleX;
    private short[] moduleY;
    private boolean savedPaletteFlag;
    private byte[][] cachedFrames;
    private byte[] aframeTimes;
    private short[] aframeOffsetsX;
    private short[] aframeOffsetsY;
    private byte[] aframeFlags;
    private short[][] remapTables;
    private byte[] moduleData;
    private short[] extraOffsets;
    private int[] moduleDataOffsets;
    private byte[][] paletteBanks;
    private short[][] pointTables;
    private int[][] palettes;
    private byte[] dirtyBytes;
    private boolean hasAlpha;
    private boolean hasPartialAlpha;
    private short compressionType;
    private int[][][] pixelCacheInts;
    private ImageData[][] pixelCacheObjs;
    private int[][][] cacheBanks;
    private byte[] moduleFlags;
    private byte[] mirrorBytes;
    private byte[] rowFlags;
    private int[] moduleColors;
    private int baseY;
    private int baseX;
    private int cachedSlot = -1;
    private int cachedFlags = -1;
    private int cachedIndex = -1;
    private boolean boldFlag = false;
    private boolean mirrorMode = false;
    private int pendingX = 0;
    private boolean underlineFlag = false;
    private boolean italicFlag = false;
    private byte[] pendingBytes = null;
    private int textScale = -1;
    private int[] boundsOut = new int[4];
    private boolean paletteReady = false;
    private int transparentIndex = -1;

    static {
        byte[] iendTag = {73, 69, 78, 68};
        byte[] ihdrTail = {8, 6, 0, 0, 0};
        pngIhdrChunk = new byte[]{8, 3, 0, 0, 0};
        pngIendChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        zlibHeader = new byte[]{120, -100, 1};
        paletteCache = new int[256];
        useSoftwareBlend = false;
        pendingReset = false;
        frameTimer = 0;
        frameIndex = 0;
        fastPath = false;
        fallbackTable = null;
        textStart = -1;
        textEnd = -1;
        textLimit = -1;
        markerIndex = -1;
        textCursor = -1;
        measuring = 0;
        screenWidth = 800;
        screenHeight = 480;
        clipDepth = 0;
        rotateTable = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
        mirrorXTable = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
        mirrorYTable = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
        rotate90Table = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
        pointBuffer = new int[4];
        gcAfterLoad = true;
        useGcHint = false;
        separatorChar = '|';
    }

    private final int glyphAdvanceY(int glyph) {
        return mirrorMode ? getFrameDy(glyph, 0) - getFrameDy(0, 1) : getLineHeight();
    }

    private final int glyphAdvanceX(int glyph) {
        return mirrorMode ? getFrameDx(glyph, 0) - getFrameDx(0, 1)
                : textScale >= 0 ? getFrameDx(glyph, 0) * textScale >> 8 : getFrameDx(glyph, 0);
    }

    static final int getTextMaxWidth() {
        return textMaxWidth;
    }

    private int getSpaceWidth() {
        return textScale >= 0 ? baseY * textScale >> 8 : baseY;
    }

    private int getExtraSpacing() {
        return textScale >= 0 ? textScale * 0 >> 8 : 0;
    }

    private final int getLineGap() {
        return mirrorMode ? getFrameDx(0, 2) - getFrameDx(0, 0) : 0;
    }

    private static int unpackShorts(byte[] data, int offset, short[] out, int outOffset, int count, boolean byteValues) {
        int index = 0;
        while (index < count) {
            int next;
            short value;
            if (byteValues) {
                next = offset + 1;
                value = (short) data[offset];
            } else {
                int high = offset + 1;
                value = (short) ((data[offset] & 0xff) + ((data[high] & 0xff) << 8));
                next = high + 1;
            }
            out[index] = value;
            index++;
            offset = next;
        }
        return offset;
    }

    // Scales indexed rows (12-bit fixed point steps) into the target; palette index 255 is transparent.
    private static int blitPaletteRows(int[] target, byte[] source, int[] palette, int srcX, int srcY, int srcW, int srcH,
            int dstW, int rowCount, int stepX, int stepY, boolean flipX, boolean flipY) {
        int dstPos = 0;
        int lastRow = -1;
        int row = 0;
        while (row < rowCount) {
            int srcRow;
            if (flipY) {
                srcRow = srcH - 1 - (srcY >> 12);
            } else {
                srcRow = srcY >> 12;
            }
            int rowBase;
            if (flipX) {
                rowBase = (srcRow + 1) * srcW - 1;
            } else {
                rowBase = srcRow * srcW;
            }
            int dstEnd = dstPos + dstW;
            if (lastRow == srcRow) {
                System.arraycopy(target, dstPos - dstW, target, dstPos, dstW);
            } else if (flipX) {
                int u = srcX;
                int out = dstPos;
                while (out < dstEnd) {
                    int index = source[rowBase - (u >> 12)] & 0xff;
                    if (index == 255) {
                        target[out] = 0;
                    } else {
                        target[out] = palette[index];
                    }
                    out++;
                    u += stepX;
                }
            } else {
                int u = srcX;
                int out = dstPos;
                while (out < dstEnd) {
                    int index = source[(u >> 12) + rowBase] & 0xff;
                    if (index == 255) {
                        target[out] = 0;
                    } else {
                        target[out] = palette[index];
                    }
                    out++;
                    u += stepX;
                }
            }
            dstPos += dstW;
            srcY += stepY;
            row++;
            lastRow = srcRow;
        }
        return srcY;
    }

    private static int drawAffineRows(int[] target, int[] source, int dstW, int dstH, int srcW, int srcH, int srcXFixed,
            int xStart, int xEnd, int minY, int maxY, int topFixed, int bottomFixed, int stepX, int stepTop,
            int stepBottom) {
        int srcIndex = srcXFixed >> 12;
        int top = GameCanvas.fromFixed(topFixed);
        int bottom = GameCanvas.fromFixed(bottomFixed);
        for (int x = xStart; x < xEnd; x++) {
            if (bottom >= minY && top < maxY) {
                int head = x - xStart;
                for (int n = top - minY - 1; n >= 0; n--) {
                    target[head] = 0;
                    head += dstW;
                }
                int tail = (dstH - 1) * dstW + x - xStart;
                for (int n = maxY - bottom - 1; n >= 0; n--) {
                    target[tail] = 0;
                    tail -= dstW;
                }
                if (top < bottom) {
                    int dst = x - xStart;
                    int stepV = GameCanvas.toFixed(srcH) / (bottom - top);
                    int v;
                    if (top < minY) {
                        v = (minY - top) * stepV + 0;
                        top = minY;
                    } else {
                        dst += (top - minY) * dstW;
                        v = 0;
                    }
                    if (bottom > maxY) {
                        bottom = maxY;
                    }
                    int color = source[srcIndex];
                    int lastV = 0;
                    for (; top < bottom; top++) {
                        int currentV = v >> 12;
                        if (lastV != currentV) {
                            srcIndex = (currentV - lastV) * srcW + srcIndex;
                            color = source[srcIndex];
                            lastV = currentV;
                        }
                        target[dst] = color;
                        dst += dstW;
                        v += stepV;
                    }
                }
            } else {
                int clear = x - xStart;
                for (int n = dstH - 1; n >= 0; n--) {
                    target[clear] = 0;
                    clear += dstW;
                }
            }
                topFixed += stepTop;
                bottomFixed += stepBottom;
                srcXFixed += stepX;
                top = topFixed >> 12;
                bottom = bottomFixed >> 12;
                srcIndex = srcXFixed >> 12;
                if (srcIndex < 0) {
                    srcIndex = 0;
                    srcXFixed = 0;
                } else if (srcIndex >= srcW) {
                    srcIndex = srcW - 1;
                    srcXFixed = srcIndex << 12;
                }
        }
        return srcXFixed;
    }

    private static int blitRows(int[] target, int[] source, int srcX, int srcY, int srcW, int srcH, int dstW,
            int rowCount, int stepX, int stepY, boolean flipX, boolean flipY) {
        int dstPos = 0;
        int lastRow = -1;
        int row = 0;
        while (row < rowCount) {
            int srcRow;
            if (flipY) {
                srcRow = srcH - 1 - (srcY >> 12);
            } else {
                srcRow = srcY >> 12;
            }
            int rowBase;
            if (flipX) {
                rowBase = (srcRow + 1) * srcW - 1;
            } else {
                rowBase = srcRow * srcW;
            }
            int dstEnd = dstPos + dstW;
            if (lastRow == srcRow) {
                System.arraycopy(target, dstPos - dstW, target, dstPos, dstW);
            } else if (flipX) {
                int u = srcX;
                int out = dstPos;
                while (out < dstEnd) {
                    target[out] = source[rowBase - (u >> 12)];
                    out++;
                    u += stepX;
                }
            } else {
                int u = srcX;
                int out = dstPos;
                while (out < dstEnd) {
                    target[out] = source[(u >> 12) + rowBase];
                    out++;
                    u += stepX;
                }
            }
            dstPos += dstW;
            srcY += stepY;
            row++;
            lastRow = srcRow;
        }
        return srcY;
    }

    private static int blitRowsIndexed(int[] target, int[] palette, byte[] source, int dstW, int dstH, int srcW,
            int srcH, int srcXFixed, int xStart, int xEnd, int minY, int maxY, int topFixed, int bottomFixed,
            int stepX, int stepTop, int stepBottom) {
        int srcIndex = srcXFixed >> 12;
        int top = GameCanvas.fromFixed(topFixed);
        int bottom = GameCanvas.fromFixed(bottomFixed);
        for (int x = xStart; x < xEnd; x++) {
            if (bottom >= minY && top < maxY) {
                int head = x - xStart;
                for (int n = top - minY - 1; n >= 0; n--) {
                    target[head] = 0;
                    head += dstW;
                }
                int tail = (dstH - 1) * dstW + x - xStart;
                for (int n = maxY - bottom - 1; n >= 0; n--) {
                    target[tail] = 0;
                    tail -= dstW;
                }
                if (top < bottom) {
                    int dst = x - xStart;
                    int stepV = GameCanvas.toFixed(srcH) / (bottom - top);
                    int v;
                    if (top < minY) {
                        v = (minY - top) * stepV + 0;
                        top = minY;
                    } else {
                        dst += (top - minY) * dstW;
                        v = 0;
                    }
                    if (bottom > maxY) {
                        bottom = maxY;
                    }
                    int index = source[srcIndex] & 0xff;
                    int color;
                    int lastV;
                    if (index == 255) {
                        color = 0;
                        lastV = 0;
                    } else {
                        color = palette[index];
                        lastV = 0;
                    }
                    for (; top < bottom; top++) {
                        int currentV = v >> 12;
                        if (lastV != currentV) {
                            srcIndex = (currentV - lastV) * srcW + srcIndex;
                            int next = source[srcIndex] & 0xff;
                            color = next == 255 ? 0 : palette[next];
                            lastV = currentV;
                        }
                        target[dst] = color;
                        dst += dstW;
                        v += stepV;
                    }
                }
            } else {
                int clear = x - xStart;
                for (int n = dstH - 1; n >= 0; n--) {
                    target[clear] = 0;
                    clear += dstW;
                }
            }
                topFixed += stepTop;
                bottomFixed += stepBottom;
                srcXFixed += stepX;
                top = topFixed >> 12;
                bottom = bottomFixed >> 12;
                srcIndex = srcXFixed >> 12;
                if (srcIndex < 0) {
                    srcIndex = 0;
                    srcXFixed = 0;
                } else if (srcIndex >= srcW) {
                    srcIndex = srcW - 1;
                    srcXFixed = srcIndex << 12;
                }
        }
        return srcXFixed;
    }

    private static final int getSecondField(short[] segments, int line) {
        return segments[(line << 2) + 1];
    }

    private void drawFrame(Graphics graphics, int frame, int x, int y, int flags, int options, int variant) {
        paintFrameModules(graphics, frame, x, y, flags, options, variant);
    }

    private void drawText(Graphics graphics, String text, int x, int y, int anchor, boolean restorePalette) {
        if (text != null) {
            int lineY;
            if (this.textScale >= 0) {
                lineY = (baseX * this.textScale >> 8) + y;
            } else {
                lineY = baseX + y;
                if (mirrorMode) {
                    x -= getFrameDx(0, 0);
                }
            }
            int hasText;
            if (text != null) {
                hasText = 1;
            } else {
                hasText = 0;
            }
            if (text != null || 0 != 0) {
                textMaxWidth = 0;
                if (mirrorMode) {
                    textHeight = 0;
                } else {
                    textHeight = getLineHeight();
                }
                if (mirrorMode) {
                    textOffsetX = 0;
                    textOffsetY = 0;
                }
                int useString;
                if (text != null) {
                    useString = 1;
                } else {
                    useString = 0;
                }
                int pos = textStart >= 0 ? textStart : 0;
                int end = useString != 0 ? textEnd >= 0 ? textEnd : text.length()
                        : textEnd >= 0 ? textEnd : ((Object[]) null).length;
                boolean bold = this.italicFlag;
                int lineWidth = 0;
                int lineCount = 0;
                int widestLine = 0;
                int columnHeight = 0;
                for (; pos < end; pos++) {
                    char c;
                    if (useString != 0) {
                        c = text.charAt(pos);
                    } else {
                        c = ((char[]) null)[pos];
                    }
                    if (c == '\\') {
                        pos++;
                        if ((useString != 0 ? text.charAt(pos) : ((char[]) null)[pos]) == '^') {
                            if (!bold) {
                                bold = true;
                            } else {
                                bold = false;
                            }
                        }
                    } else {
                        int glyph;
                        if (c > ' ') {
                            glyph = getCharIndex(c);
                        } else {
                            if (c == ' ') {
                                lineWidth += getSpaceWidth();
                                if (mirrorMode) {
                                    columnHeight += Math.abs(glyphAdvanceY(getCharIndex(c)));
                                }
                                continue;
                            }
                            if (c == ' ') {
                                lineWidth += getSpaceWidth();
                                if (mirrorMode) {
                                    columnHeight += Math.abs(glyphAdvanceY(getCharIndex(c)));
                                }
                                continue;
                            }
                            if (c == '\n') {
                                if (mirrorMode) {
                                    if (lineWidth > textMaxWidth) {
                                        textMaxWidth = lineWidth;
                                        if (mirrorMode) {
                                            widestLine = lineCount;
                                        }
                                    }
                                    if (columnHeight > textHeight) {
                                        textHeight = columnHeight;
                                    }
                                    lineCount++;
                                    lineWidth = mirrorMode ? getLineGap() * lineCount : 0;
                                    columnHeight = 0;
                                    continue;
                                }
                                if (lineWidth > textMaxWidth) {
                                    textMaxWidth = lineWidth;
                                }
                                lineWidth = 0;
                                textHeight += getLineSpacing() + getLineHeight();
                                continue;
                            }
                            if (c == '\u0001') {
                                pos++;
                                continue;
                            }
                            if (c != '\u0002') {
                                continue;
                            }
                            pos++;
                            if (useString != 0) {
                                glyph = text.charAt(pos);
                            } else {
                                glyph = ((char[]) null)[pos];
                            }
                        }
                        lineWidth += glyphAdvanceX(glyph) + getExtraSpacing();
                        if (mirrorMode) {
                            columnHeight = Math.abs(glyphAdvanceY(glyph)) + columnHeight;
                        } else {
                            columnHeight = Math.abs(0) + columnHeight;
                        }
                        if (bold) {
                            lineWidth++;
                        }
                    }
                }
                if (mirrorMode) {
                    if (lineWidth > textMaxWidth) {
                        textMaxWidth = lineWidth;
                        if (mirrorMode) {
                            widestLine = lineCount;
                        }
                    }
                    if (columnHeight > textHeight) {
                        textHeight = columnHeight;
                    }
                    lineCount++;
                } else if (lineWidth > textMaxWidth) {
                    textMaxWidth = lineWidth;
                }
                if (textMaxWidth > 0) {
                    textMaxWidth -= getExtraSpacing();
                }
                if (mirrorMode) {
                    int rowsHeight = (getLineSpacing() + getLineHeight()) * lineCount;
                    int gapTotal = getLineGap() * lineCount;
                    textHeight += rowsHeight;
                    int width = textMaxWidth;
                    textOffsetX = (textMaxWidth = (lineCount - widestLine) * getLineGap() + width) - gapTotal;
                    textOffsetY = textHeight - rowsHeight;
                    if (getFrameDy(0, 0) >= 0) {
                        textOffsetY = -textOffsetY;
                    }
                }
            }
            if ((anchor & 0x2b) != 0) {
                if (mirrorMode) {
                    if ((anchor & 8) != 0) {
                        x -= textOffsetX;
                        lineY += textOffsetY;
                    } else if ((anchor & 1) != 0) {
                        x -= textOffsetX >> 1;
                        lineY += textOffsetY >> 1;
                    }
                    if ((anchor & 0x20) != 0) {
                        x -= textMaxWidth - textOffsetX;
                        lineY -= textHeight - Math.abs(textOffsetY);
                    } else if ((anchor & 2) != 0) {
                        x -= textMaxWidth - textOffsetX >> 1;
                        lineY -= textHeight - Math.abs(textOffsetY) >> 1;
                    }
                } else {
                    if ((anchor & 8) != 0) {
                        x -= textMaxWidth;
                    } else if ((anchor & 1) != 0) {
                        x -= textMaxWidth >> 1;
                    }
                    if ((anchor & 0x20) != 0) {
                        lineY -= textHeight;
                    } else if ((anchor & 2) != 0) {
                        lineY -= textHeight >> 1;
                    }
                }
            }
            if (restorePalette) {
                savedFlags = currentPalette;
            }
            int pos = textStart >= 0 ? textStart : 0;
            int end;
            if (hasText != 0) {
                if (textEnd >= 0) {
                    end = textEnd;
                } else {
                    end = text.length();
                }
            } else if (textEnd >= 0) {
                end = textEnd;
            } else {
                end = ((Object[]) null).length;
            }
            int limit = textLimit >= 0 && end > textLimit ? textLimit : end;
            int penY = lineY;
            int lineStartX = x;
            for (; pos < limit; pos++) {
                char c;
                if (hasText != 0) {
                    c = text.charAt(pos);
                } else {
                    c = ((char[]) null)[pos];
                }
                if (c == '\\') {
                    pos++;
                    char code;
                    if (hasText != 0) {
                        code = text.charAt(pos);
                    } else {
                        code = ((char[]) null)[pos];
                    }
                    if (code == '_') {
                        underlineFlag = !underlineFlag;
                    } else if (code == '^') {
                        this.italicFlag = !this.italicFlag;
                    } else {
                        setPalette((code & 0xff) - 48);
                    }
                } else {
                    int glyph;
                    if (c > ' ') {
                        glyph = getCharIndex(c);
                    } else {
                        if (c == ' ') {
                            if (underlineFlag) {
                                int underscore = getCharIndex(95);
                                paintFrame(graphics, underscore, x + (getSpaceWidth() - glyphAdvanceX(underscore) >> 1),
                                        penY, 0);
                            }
                            x = getSpaceWidth() + x;
                            if (mirrorMode) {
                                penY = glyphAdvanceY(getCharIndex(c)) + penY;
                            }
                            continue;
                        }
                        if (c == '\n') {
                            if (mirrorMode) {
                                if (mirrorMode) {
                                    x = getLineGap() + lineStartX;
                                } else {
                                    x = lineStartX;
                                }
                                lineY = getLineSpacing() + lineY + getLineHeight();
                                penY = lineY;
                                lineStartX = x;
                                continue;
                            }
                            penY = getLineSpacing() + getLineHeight() + penY;
                            x = lineStartX;
                            continue;
                        }
                        if (c == '\u0001') {
                            pos++;
                            char code;
                            if (hasText != 0) {
                                code = text.charAt(pos);
                            } else {
                                code = ((char[]) null)[pos];
                            }
                            if (code < frameCount) {
                                setPalette(code);
                            }
                            if (code == '\u00ff') {
                                currentPalette = savedFlags;
                            }
                            continue;
                        }
                        if (c != '\u0002') {
                            continue;
                        }
                        pos++;
                        if (hasText != 0) {
                            glyph = text.charAt(pos);
                        } else {
                            glyph = ((char[]) null)[pos];
                        }
                    }
                    paintFrame(graphics, glyph, x, penY, 0);
                    if (underlineFlag) {
                        int underscore = getCharIndex(95);
                        paintFrame(graphics, underscore, x + (glyphAdvanceX(glyph) - glyphAdvanceX(underscore) >> 1), penY,
                                0);
                    }
                    if (this.italicFlag) {
                        x++;
                        paintFrame(graphics, glyph, x, penY, 0);
                    }
                    x += glyphAdvanceX(glyph) + getExtraSpacing();
                    if (mirrorMode) {
                        penY = glyphAdvanceY(glyph) + penY;
                    }
                }
            }
            if (restorePalette) {
                currentPalette = savedFlags;
            }
        }
    }

    private static void setRenderTarget(int[] pixels, int width, int height, int offset) {
        if (pixels == null) {
            width = GameCanvas.getScreenWidth();
            height = GameCanvas.getScreenHeight();
        }
        targetPixels = pixels;
        screenWidth = width;
        screenHeight = height;
        clipOffset = offset;
        clipX = width;
        clipY = height;
        GameCanvas.setClipRect(0, 0, width, height);
    }

    static void fillRectBlend(int[] target, int width, int height, int blendMode, int x, int y, int w, int h,
            int argb) {
        if (w > 0 && h > 0) {
            int left;
            if (x > 0) {
                left = x;
            } else {
                left = 0;
            }
            int right;
            if (x + w < width) {
                right = x + w;
            } else {
                right = width;
            }
            int top;
            if (y > 0) {
                top = y;
            } else {
                top = 0;
            }
            int bottom = height;
            if (y + h < height) {
                bottom = y + h;
            }
            if (left <= clipLeft) {
                left = clipLeft;
            }
            if (right >= clipLeft + clipWidth) {
                right = clipLeft + clipWidth;
            }
            if (top <= clipTop) {
                top = clipTop;
            }
            if (bottom >= clipTop + clipHeight) {
                bottom = clipTop + clipHeight;
            }
            if (left <= right && top <= bottom) {
                int alpha = argb >>> 24;
                if (alpha != 0) {
                    int cols = right - left;
                    int rows = bottom - top;
                    int rowSkip = width - cols;
                    int pos = width * top + left - 1;
                    if (alpha == 255) {
                        while (--rows >= 0) {
                            int n = cols;
                            while (--n >= 0) {
                                pos++;
                                target[pos] = argb;
                            }
                            pos += rowSkip;
                        }
                    } else {
                        int redBlue = 0xff00ff & argb;
                        int green = 0xff00 & argb;
                        if (blendMode == 0) {
                            int inverse = 255 - alpha;
                            while (--rows >= 0) {
                                int n = cols;
                                while (--n >= 0) {
                                    pos++;
                                    target[pos] = 0xff000000
                                            | (((target[pos] & 0xff00ff) - redBlue) * inverse >> 8) + redBlue & 0xff00ff
                                            | (((target[pos] & 0xff00) - green) * inverse >> 8) + green & 0xff00;
                                }
                                pos += rowSkip;
                            }
                        } else {
                            while (--rows >= 0) {
                                int n = cols;
                                while (--n >= 0) {
                                    pos++;
                                    int destAlpha = target[pos] >>> 24;
                                    if (destAlpha == 0) {
                                        target[pos] = argb;
                                        continue;
                                    }
                                    if (destAlpha == 255) {
                                        int inverse = 255 - alpha;
                                        target[pos] = 0xff000000
                                                | (((target[pos] & 0xff00ff) - redBlue) * inverse >> 8) + redBlue & 0xff00ff
                                                | (((target[pos] & 0xff00) - green) * inverse >> 8) + green & 0xff00;
                                        continue;
                                    }
                                    int outAlpha = 65025 - (255 - destAlpha) * (255 - alpha) >> 8;
                                    if (outAlpha == 0) {
                                        target[pos] = 0;
                                        continue;
                                    }
                                    int destWeight = destAlpha * (255 - alpha);
                                    int red = (((target[pos] >> 16 & 0xff) * destWeight >> 8) + (argb >> 16 & 0xff) * alpha)
                                            / outAlpha;
                                    int grn = (((target[pos] >> 8 & 0xff) * destWeight >> 8) + (argb >> 8 & 0xff) * alpha)
                                            / outAlpha;
                                    int blue = ((destWeight * (target[pos] & 0xff) >> 8) + (argb & 0xff) * alpha) / outAlpha;
                                    if (red > 255) {
                                        red = 255;
                                    }
                                    if (grn > 255) {
                                        grn = 255;
                                    }
                                    if (blue > 255) {
                                        blue = 255;
                                    }
                                    target[pos] = blue | (outAlpha << 24 | red << 16 | grn << 8);
                                }
                                pos += rowSkip;
                            }
                        }
                    }
                }
            }
        }
    }

    static void blitTransformed(int[] target, int dstW, int dstH, int blendMode, int x, int y, int[] source,
            int srcWidth, int srcHeight, int drawMode, int transform, int colorKey) {
        if (srcWidth > 0 && srcHeight > 0) {
            // unless rotated, swap so that srcHeight holds the horizontal extent
            if ((transform & 4) == 0) {
                int swap = srcHeight;
                srcHeight = srcWidth;
                srcWidth = swap;
            }
            int left;
            if (x > 0) {
                left = x;
            } else {
                left = 0;
            }
            int right;
            if (x + srcHeight < dstW) {
                right = x + srcHeight;
            } else {
                right = dstW;
            }
            int top;
            if (y > 0) {
                top = y;
            } else {
                top = 0;
            }
            int bottom = dstH;
            if (y + srcWidth < dstH) {
                bottom = y + srcWidth;
            }
            if (left <= clipLeft) {
                left = clipLeft;
            }
            if (right >= clipLeft + clipWidth) {
                right = clipLeft + clipWidth;
            }
            if (top <= clipTop) {
                top = clipTop;
            }
            if (bottom >= clipTop + clipHeight) {
                bottom = clipTop + clipHeight;
            }
            if (left <= right && top <= bottom) {
                int cols = right - left;
                int rows = bottom - top;
                int srcSkip = srcHeight - cols;
                int orientation = transform & 7;
                int stride;
                int outer;
                if ((orientation & 4) != 0) {
                    stride = srcWidth;
                    srcSkip = srcWidth - rows;
                    outer = cols;
                    cols = rows;
                } else {
                    stride = srcHeight;
                    outer = rows;
                    srcHeight = srcWidth;
                }
                int dstStep;
                int dstPos;
                int srcPos;
                int rowSkip;
                if (orientation == 0) {
                    dstStep = 1;
                    dstPos = dstW * top + left - 1;
                    srcPos = left - x + (top - y) * stride - 1;
                    rowSkip = dstW - cols;
                } else if (orientation == 1) {
                    dstStep = -1;
                    dstPos = dstW * top + right;
                    srcPos = stride - (right - x) + (top - y) * stride - 1;
                    rowSkip = dstW + cols;
                } else if (orientation == 2) {
                    rowSkip = -(dstW + cols);
                    dstStep = 1;
                    dstPos = dstW * (bottom - 1) + left - 1;
                    srcPos = (srcHeight - (bottom - y)) * stride + (left - x) - 1;
                } else if (orientation == 3) {
                    rowSkip = -(dstW - cols);
                    dstStep = -1;
                    dstPos = dstW * (bottom - 1) + right;
                    srcPos = (srcHeight - (bottom - y)) * stride + (stride - (right - x)) - 1;
                } else if (orientation == 4) {
                    dstStep = dstW;
                    srcPos = (srcHeight - (right - x)) * stride + (top - y) - 1;
                    rowSkip = -(dstW * cols) - 1;
                    dstPos = (top - 1) * dstW + right - 1;
                } else if (orientation == 5) {
                    rowSkip = dstW * cols - 1;
                    dstStep = -dstW;
                    dstPos = dstW * bottom + right - 1;
                    srcPos = stride - (bottom - y) + (srcHeight - (right - x)) * stride - 1;
                } else if (orientation == 6) {
                    dstStep = dstW;
                    srcPos = (left - x) * stride + (top - y) - 1;
                    rowSkip = -(dstW * cols) + 1;
                    dstPos = (top - 1) * dstW + left;
                } else if (orientation == 7) {
                    rowSkip = dstW * cols + 1;
                    dstStep = -dstW;
                    dstPos = dstW * bottom + left;
                    srcPos = stride - (bottom - y) + (left - x) * stride - 1;
                } else {
                    srcPos = 0;
                    dstPos = 0;
                    rowSkip = 0;
                    dstStep = 0;
                }
                if (drawMode == 0) {
                    while (--outer >= 0) {
                        int n = cols;
                        while (--n >= 0) {
                            dstPos += dstStep;
                            srcPos++;
                            target[dstPos] = source[srcPos];
                        }
                        dstPos += rowSkip;
                        srcPos += srcSkip;
                    }
                } else if (drawMode == 1) {
                    while (--outer >= 0) {
                        int n = cols;
                        while (--n >= 0) {
                            dstPos += dstStep;
                            srcPos++;
                            if ((source[srcPos] & ~0xffffff) != 0) {
                                target[dstPos] = source[srcPos];
                            }
                        }
                        dstPos += rowSkip;
                        srcPos += srcSkip;
                    }
                } else if (blendMode == 0 && drawMode != 3) {
                    while (--outer >= 0) {
                        int n = cols;
                        while (--n >= 0) {
                            dstPos += dstStep;
                            srcPos++;
                            int srcAlpha = source[srcPos] >>> 24;
                            if (srcAlpha == 255) {
                                target[dstPos] = source[srcPos];
                                continue;
                            }
                            if (srcAlpha != 0) {
                                int redBlue = target[dstPos] & 0xff00ff;
                                int blendedRedBlue = 0xff000000
                                        | redBlue + (((source[srcPos] & 0xff00ff) - redBlue) * srcAlpha >> 8) & 0xff00ff;
                                int green = target[dstPos] & 0xff00;
                                target[dstPos] = (srcAlpha * ((source[srcPos] & 0xff00) - green) >> 8) + green & 0xff00
                                        | blendedRedBlue;
                            }
                        }
                        dstPos += rowSkip;
                        srcPos += srcSkip;
                    }
                } else if (drawMode == 3) {
                    while (--outer >= 0) {
                        int n = cols;
                        while (--n >= 0) {
                            dstPos += dstStep;
                            srcPos++;
                            if (source[srcPos] != colorKey) {
                                target[dstPos] = source[srcPos];
                            }
                        }
                        dstPos += rowSkip;
                        srcPos += srcSkip;
                    }
                } else {
                    while (--outer >= 0) {
                        int n = cols;
                        while (--n >= 0) {
                            dstPos += dstStep;
                            srcPos++;
                            int destAlpha = target[dstPos] >>> 24;
                            int srcAlpha = source[srcPos] >>> 24;
                            if (destAlpha != 0 && srcAlpha != 255) {
                                if (srcAlpha != 0) {
                                    if (destAlpha == 255) {
                                        int redBlue = target[dstPos] & 0xff00ff;
                                        int blendedRedBlue = 0xff000000
                                                | redBlue + (((source[srcPos] & 0xff00ff) - redBlue) * srcAlpha >> 8) & 0xff00ff;
                                        int green = target[dstPos] & 0xff00;
                                        target[dstPos] = blendedRedBlue
                                                | (srcAlpha * ((source[srcPos] & 0xff00) - green) >> 8) + green & 0xff00;
                                        continue;
                                    }
                                    int outAlpha = 65025 - (255 - destAlpha) * (255 - srcAlpha) >> 8;
                                    if (outAlpha == 0) {
                                        target[dstPos] = 0;
                                        continue;
                                    }
                                    int destWeight = destAlpha * (255 - srcAlpha);
                                    int red = (((target[dstPos] >> 16 & 0xff) * destWeight >> 8)
                                            + (source[srcPos] >> 16 & 0xff) * srcAlpha) / outAlpha;
                                    int grn = (((target[dstPos] >> 8 & 0xff) * destWeight >> 8)
                                            + (source[srcPos] >> 8 & 0xff) * srcAlpha) / outAlpha;
                                    int blue = ((destWeight * (target[dstPos] & 0xff) >> 8)
                                            + srcAlpha * (source[srcPos] & 0xff)) / outAlpha;
                                    int clampedRed = red > 255 ? 255 : red;
                                    int clampedGreen = grn > 255 ? 255 : grn;
                                    if (blue > 255) {
                                        blue = 255;
                                    }
                                    target[dstPos] = blue | (clampedRed << 16 | outAlpha << 24 | clampedGreen << 8);
                                }
                                continue;
                            }
                            target[dstPos] = source[srcPos];
                        }
                        dstPos += rowSkip;
                        srcPos += srcSkip;
                    }
                }
            }
        }
    }

    // Decodes one module's pixel data into scratchPixels using the current palette.
    private boolean drawPixels(byte[] data, int offset, int width, int height) {
        int out = 0;
        int total = width * height;
        if (scratchPixels == null) {
            scratchPixels = new int[200000];
        }
        boolean decoded;
        if (palettes == null) {
            decoded = false;
        } else {
            int[] paletteColors = palettes[currentPalette];
            if (paletteColors == null) {
                decoded = false;
            } else {
                if (compressionType == 25840) {
                    int src = offset;
                    while (out < total) {
                        int next = src + 1;
                        int value = data[src] & 0xff;
                        int color = paletteColors[indexMask & value];
                        int run = value >> indexShift;
                        int dst = out;
                        while (run-- >= 0) {
                            scratchPixels[dst] = color;
                            dst++;
                        }
                        out = dst;
                        src = next;
                    }
                } else if (compressionType == 10225) {
                    int src = offset;
                    while (out < total) {
                        int next = src + 1;
                        int value = data[src] & 0xff;
                        if (value > 127) {
                            int after = next + 1;
                            int color = paletteColors[data[next] & 0xff];
                            value -= 128;
                            int dst = out;
                            int run = value;
                            while (run-- > 0) {
                                scratchPixels[dst] = color;
                                dst++;
                            }
                            out = dst;
                            src = after;
                            continue;
                        }
                        scratchPixels[out] = paletteColors[value];
                        out++;
                        src = next;
                    }
                } else if (compressionType == 22258) {
                    int src = offset - 1;
                    int dst = 0 - 1;
                    total--;
                    while (dst < total) {
                        src++;
                        int value = data[src];
                        if (value < 0) {
                            value += 128;
                            int run = value;
                            do {
                                dst++;
                                src++;
                                scratchPixels[dst] = paletteColors[data[src] & 0xff];
                            } while (--run > 0);
                            continue;
                        }
                        src++;
                        int color = paletteColors[data[src] & 0xff];
                        int run = value;
                        do {
                            dst++;
                            scratchPixels[dst] = color;
                        } while (--run > 0);
                    }
                } else if (compressionType == 5632) {
                    int bytes = total + ((total & 1) == 0 ? 0 : 2) >> 1;
                    int src = offset;
                    while (--bytes >= 0) {
                        byte packed = data[src];
                        scratchPixels[out] = paletteColors[packed >> 4 & 0xf];
                        scratchPixels[out + 1] = paletteColors[packed & 0xf];
                        out += 2;
                        src++;
                    }
                } else if (compressionType == 1024) {
                    int bytes = total + ((total & 3) == 0 ? 0 : 4) >> 2;
                    int src = offset;
                    while (--bytes >= 0) {
                        byte packed = data[src];
                        scratchPixels[out] = paletteColors[packed >> 6 & 3];
                        scratchPixels[out + 1] = paletteColors[packed >> 4 & 3];
                        scratchPixels[out + 2] = paletteColors[packed >> 2 & 3];
                        scratchPixels[out + 3] = paletteColors[packed & 3];
                        out += 4;
                        src++;
                    }
                } else if (compressionType == 512) {
                    int bytes = total + ((total & 7) == 0 ? 0 : 8) >> 3;
                    int src = offset;
                    while (--bytes >= 0) {
                        byte packed = data[src];
                        scratchPixels[out] = paletteColors[packed >> 7 & 1];
                        scratchPixels[out + 1] = paletteColors[packed >> 6 & 1];
                        scratchPixels[out + 2] = paletteColors[packed >> 5 & 1];
                        scratchPixels[out + 3] = paletteColors[packed >> 4 & 1];
                        scratchPixels[out + 4] = paletteColors[packed >> 3 & 1];
                        scratchPixels[out + 5] = paletteColors[packed >> 2 & 1];
                        scratchPixels[out + 6] = paletteColors[packed >> 1 & 1];
                        scratchPixels[out + 7] = paletteColors[packed & 1];
                        out += 8;
                        src++;
                    }
                } else if (compressionType == 22018) {
                    int src = offset;
                    while (--total >= 0) {
                        scratchPixels[out] = paletteColors[data[src] & 0xff];
                        out++;
                        src++;
                    }
                } else if (compressionType == -23198) {
                    int src = offset;
                    while (--total >= 0) {
                        scratchPixels[out] = (data[src] & 0xff) << 24 | paletteColors[data[src + 1] & 0xff] & 0xffffff;
                        out++;
                        src += 2;
                    }
                } else if (compressionType == -23978) {
                    int src = offset;
                    while (out < total) {
                        int next = src + 1;
                        int value = data[src] & 0xff;
                        if (value > 127) {
                            value -= 128;
                            int dst = out;
                            int run = value;
                            while (run-- > 0) {
                                scratchPixels[dst] = paletteColors[data[next] & 0xff];
                                dst++;
                                next++;
                            }
                            out = dst;
                            src = next;
                            continue;
                        }
                        int after = next + 1;
                        int color = paletteColors[data[next] & 0xff];
                        int dst = out;
                        int run = value;
                        while (run-- > 0) {
                            scratchPixels[dst] = color;
                            dst++;
                        }
                        out = dst;
                        src = after;
                    }
                    // alpha channel follows as its own run-length stream
                    int alphaPos = 0;
                    int alphaSrc = src;
                    while (alphaPos < total) {
                        int next = alphaSrc + 1;
                        int value = data[alphaSrc] & 0xff;
                        if (value == 254) {
                            int alphaAt = next + 1;
                            int run = data[next] & 0xff;
                            int after = alphaAt + 1;
                            int alpha = data[alphaAt] & 0xff;
                            while (run-- > 0) {
                                scratchPixels[alphaPos] = alpha << 24 | scratchPixels[alphaPos] & 0xffffff;
                                alphaPos++;
                            }
                            alphaSrc = after;
                            continue;
                        }
                        scratchPixels[alphaPos] = value << 24 | scratchPixels[alphaPos] & 0xffffff;
                        alphaPos++;
                        alphaSrc = next;
                    }
                }
                decoded = true;
            }
        }
        return decoded;
    }

    public static int[] getScratchBuffer(int[] current) {
        int[] buffer;
        if (current != null && current == scratchPixels) {
            if (current != null && current == rotateBuffer) {
                buffer = null;
            } else {
                if (rotateBuffer == null) {
                    rotateBuffer = new int[200000];
                }
                buffer = rotateBuffer;
            }
        } else {
            if (scratchPixels == null) {
                scratchPixels = new int[200000];
            }
            buffer = scratchPixels;
        }
        return buffer;
    }

    static final int[] getScratchBufferSized(int[] current, int width, int height) {
        return getScratchBuffer(current);
    }

    private static final int getThirdField(short[] segments, int line) {
        return segments[(line << 2) + 2];
    }

    static void drawOutline(int[] target, int width, int height, int blendMode, int x, int y, int w, int h, int argb) {
        drawLine(target, width, height, blendMode, x, y, x + w, y, argb);
        drawLine(target, width, height, blendMode, x, y, x, y + h, argb);
        drawLine(target, width, height, blendMode, x + w, y, x + w, y + h, argb);
        drawLine(target, width, height, blendMode, x, y + h, x + w, y + h, argb);
    }

    static final int[] transformPixels(int[] pixels, int width, int height, int flags) {
        int src = 0;
        int[] result;
        if ((flags & 7) == 0) {
            result = pixels;
        } else {
            result = getScratchBuffer(pixels);
            switch (flags & 7) {
                case 1:
                    {
                        int read = (height - 1) * width;
                        int write = width * height;
                        while (--height >= 0) {
                            int n = width;
                            while (--n >= 0) {
                                write--;
                                result[write] = pixels[read];
                                read++;
                            }
                            read -= width << 1;
                        }
                        break;
                    }
                case 2:
                    {
                        int write = (height - 1) * width;
                        while (--height >= 0) {
                            System.arraycopy(pixels, src, result, write, width);
                            write -= width;
                            src += width;
                        }
                        break;
                    }
                case 3:
                    {
                        int read = width * height - 1;
                        while (read >= 0) {
                            result[src] = pixels[read];
                            read--;
                            src++;
                        }
                        break;
                    }
                case 4:
                    {
                        int write = width * height;
                        int column = height;
                        while (--column >= 0) {
                            int n = width;
                            int read = column;
                            while (--n >= 0) {
                                write--;
                                result[write] = pixels[read];
                                read += height;
                            }
                        }
                        break;
                    }
                case 5:
                    {
                        int write = width * height;
                        int column = height;
                        while (--column >= 0) {
                            int n = width;
                            int read = height - 1 - column;
                            while (--n >= 0) {
                                write--;
                                result[write] = pixels[read];
                                read += height;
                            }
                        }
                        break;
                    }
                case 6:
                    {
                        int write = width * height;
                        int read = write - 1;
                        int column = height;
                        while (--column >= 0) {
                            int nextRead = read - 1;
                            int n = width;
                            while (--n >= 0) {
                                write--;
                                result[write] = pixels[read];
                                read -= height;
                            }
                            read = nextRead;
                        }
                        break;
                    }
                case 7:
                    {
                        int write = width * height;
                        int read = write - height;
                        int column = height;
                        while (--column >= 0) {
                            int nextRead = read + 1;
                            int n = width;
                            while (--n >= 0) {
                                write--;
                                result[write] = pixels[read];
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
        return result;
    }

    private static final int getFourthField(short[] segments, int line) {
        return segments[(line << 2) + 4];
    }

    static void drawLine(int[] target, int width, int height, int blendMode, int x0, int y0, int x1, int y1, int argb) {
        int alpha = argb >>> 24;
        if (alpha != 0) {
            int minX;
            if (clipLeft > 0) {
                minX = clipLeft;
            } else {
                minX = 0;
            }
            int maxX;
            if (clipLeft + clipWidth < width) {
                maxX = clipLeft + clipWidth;
            } else {
                maxX = width;
            }
            int minY;
            if (clipTop > 0) {
                minY = clipTop;
            } else {
                minY = 0;
            }
            int maxY = height;
            if (clipTop + clipHeight < height) {
                maxY = clipTop + clipHeight;
            }
            maxX--;
            maxY--;
            if ((x0 > x1 ? x0 : x1) >= minX && (x0 < x1 ? x0 : x1) <= maxX && (y0 > y1 ? y0 : y1) >= minY
                    && (y0 < y1 ? y0 : y1) <= maxY) {
                int dx = x1 - x0;
                int dy = y1 - y0;
                int majorStart;
                int majorEnd;
                int majorMin;
                int majorMax;
                int minorStart;
                int minorEnd;
                int minorMin;
                int minorMax;
                int steep;
                if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx)) {
                    minorMax = maxX;
                    minorStart = x0;
                    majorEnd = y1;
                    minorEnd = x1;
                    majorMin = minY;
                    steep = 1;
                    majorStart = y0;
                    majorMax = maxY;
                    minorMin = minX;
                } else {
                    minorMax = maxY;
                    steep = 0;
                    minorStart = y0;
                    majorMax = maxX;
                    majorMin = minX;
                    majorEnd = x1;
                    minorMin = minY;
                    majorStart = x0;
                    minorEnd = y1;
                }
                if (majorStart > majorEnd) {
                    int swap = minorStart;
                    minorStart = minorEnd;
                    minorEnd = swap;
                    swap = majorStart;
                    majorStart = majorEnd;
                    majorEnd = swap;
                }
                int length = majorEnd - majorStart;
                int minorDelta;
                if (minorEnd - minorStart < 0) {
                    minorDelta = -(minorEnd - minorStart);
                } else {
                    minorDelta = minorEnd - minorStart;
                }
                int error = length / 2;
                int minorStep;
                if (minorStart < minorEnd) {
                    minorStep = 1;
                } else {
                    minorStep = -1;
                }
                if (majorStart < majorMin) {
                    for (; majorStart < majorMin; majorStart++) {
                        error -= minorDelta;
                        if (error < 0) {
                            minorStart += minorStep;
                            error += length;
                        }
                    }
                    majorStart = majorMin;
                }
                while (minorStart < minorMin || minorStart > minorMax) {
                    majorStart++;
                    error -= minorDelta;
                    if (error < 0) {
                        minorStart += minorStep;
                        error += length;
                    }
                }
                int count = (majorEnd < majorMax ? majorEnd : majorMax) - (majorStart - 1);
                int majorAdvance;
                int minorAdvance;
                int pos;
                if (steep != 0) {
                    pos = majorStart * width + minorStart;
                    majorAdvance = width;
                    minorAdvance = minorStep;
                } else {
                    pos = minorStart * width + majorStart;
                    majorAdvance = 1;
                    minorAdvance = minorStep <= 0 ? -width : width;
                }
                if (alpha == 255) {
                    while (--count >= 0) {
                        target[pos] = argb;
                        pos += majorAdvance;
                        error -= minorDelta;
                        if (error < 0) {
                            minorStart += minorStep;
                            pos += minorAdvance;
                            error += length;
                            if (minorStart >= minorMin && minorStart <= minorMax) {
                                continue;
                            }
                            return;
                        }
                    }
                    return;
                }
                if (blendMode == 0) {
                    while (--count >= 0) {
                        int redBlue = target[pos] & 0xff00ff;
                        int green = target[pos] & 0xff00;
                        target[pos] = 0xff000000 | redBlue + (((0xff00ff & argb) - redBlue) * alpha >> 8) & 0xff00ff
                                | green + (((0xff00 & argb) - green) * alpha >> 8) & 0xff00;
                        pos += majorAdvance;
                        error -= minorDelta;
                        if (error < 0) {
                            minorStart += minorStep;
                            pos += minorAdvance;
                            error += length;
                            if (minorStart >= minorMin && minorStart <= minorMax) {
                                continue;
                            }
                            return;
                        }
                    }
                    return;
                }
                while (--count >= 0) {
                    int destAlpha = target[pos] >>> 24;
                    if (destAlpha == 0) {
                        target[pos] = argb;
                    } else if (destAlpha == 255) {
                        int redBlue = target[pos] & 0xff00ff;
                        int green = target[pos] & 0xff00;
                        target[pos] = 0xff000000 | redBlue + (((0xff00ff & argb) - redBlue) * alpha >> 8) & 0xff00ff
                                | green + (((0xff00 & argb) - green) * alpha >> 8) & 0xff00;
                    } else {
                        int outAlpha = 65025 - (255 - destAlpha) * (255 - alpha) >> 8;
                        if (outAlpha == 0) {
                            target[pos] = 0;
                        } else {
                            int destWeight = destAlpha * (255 - alpha);
                            int red = (((target[pos] >> 16 & 0xff) * destWeight >> 8) + (argb >> 16 & 0xff) * alpha)
                                    / outAlpha;
                            int grn = (((target[pos] >> 8 & 0xff) * destWeight >> 8) + (argb >> 8 & 0xff) * alpha)
                                    / outAlpha;
                            int blue = ((destWeight * (target[pos] & 0xff) >> 8) + (argb & 0xff) * alpha) / outAlpha;
                            if (red > 255) {
                                red = 255;
                            }
                            if (grn > 255) {
                                grn = 255;
                            }
                            if (blue > 255) {
                                blue = 255;
                            }
                            target[pos] = blue | (outAlpha << 24 | red << 16 | grn << 8);
                        }
                    }
                    pos += majorAdvance;
                    error -= minorDelta;
                    if (error < 0) {
                        minorStart += minorStep;
                        pos += minorAdvance;
                        error += length;
                        if (minorStart >= minorMin && minorStart <= minorMax) {
                            continue;
                        }
                        return;
                    }
                }
                return;
            }
        }
    }

    private int getFrameDx(int frame, int offset) {
        int index = frameOffsets[frame] + offset;
        return fmoduleOffsetsX[index];
    }

    private int getFrameDy(int frame, int offset) {
        int index = frameOffsets[frame] + offset;
        return fmoduleOffsetsY[index];
    }

    private void ensureCapacity(int count) {
        if (moduleFlags == null) {
            moduleFlags = new byte[count];
            for (int index = 0; index < count; index++) {
                moduleFlags[index] = 0;
            }
        }
        if (moduleColors == null) {
            moduleColors = new int[count];
        }
    }

    private int getFrameModuleCount(int frame) {
        return (formatFlags & 0x800) != 0 ? (int) moduleSizesWide[frame] : moduleSizesSmall[frame] & 0xff;
    }

    private int getModuleFlag(int module) {
        return moduleFlags != null ? (int) moduleFlags[module] : 0;
    }

    private boolean hasModuleData(int module) {
        return moduleDataOffsets == null ? false : moduleData != null;
    }

    private void ensureSlot(int palette) {
        if ((cacheFlags & 1) != 0) {
            if (pixelCacheInts == null) {
                pixelCacheInts = new int[frameCount][][];
            }
            if (pixelCacheInts[palette] == null) {
                pixelCacheInts[palette] = new int[spriteCount][];
            }
        } else {
            if (pixelCacheObjs == null) {
                pixelCacheObjs = new ImageData[frameCount][];
            }
            if (pixelCacheObjs[palette] == null) {
                pixelCacheObjs[palette] = new ImageData[spriteCount];
            }
        }
    }

    private int growSlots(int palette) {
        if ((cacheFlags & 1) != 0) {
            if (this.pixelCacheInts == null) {
                palette = -1;
            } else if (palette >= this.pixelCacheInts.length) {
                int[][][] old = this.pixelCacheInts;
                this.pixelCacheInts = new int[palette + 1][][];
                int index = old.length;
                while (--index >= 0) {
                    this.pixelCacheInts[index] = old[index];
                }
            }
        } else if (this.pixelCacheObjs == null) {
            palette = -1;
        } else if (palette >= this.pixelCacheObjs.length) {
            ImageData[][] old = this.pixelCacheObjs;
            this.pixelCacheObjs = new ImageData[palette + 1][];
            int index = old.length;
            while (--index >= 0) {
                this.pixelCacheObjs[index] = old[index];
            }
        }
        if (palette > -1) {
            if (frameCount <= palette) {
                frameCount = palette + 1;
            }
            ensureSlot(palette);
        }
        return palette;
    }

    private int findOverride(int key) {
        if (this.shapeIndex != null) {
            for (int index = 0; index < this.shapeIndex.length; index += 2) {
                if (this.shapeIndex[index] == key) {
                    return this.shapeIndex[index + 1];
                }
            }
        }
        return -1;
    }

    private int[] lookupPixels(int frame) {
        int palette = this.currentPalette;
        return null;
    }

    private int[] getModulePixels(int module) {
        return hasModuleData(module)
                && drawPixels(moduleData, moduleDataOffsets[module], getModuleWidth(module), getModuleHeight(module))
                        ? scratchPixels
                        : null;
    }

    private int getCharIndex(int charCode) {
        short code;
        if (charMap == null) {
            code = 0;
        } else {
            int slot = charCode % charMapSize;
            if (charMap[slot][0] == charCode) {
                code = charMap[slot][1];
            } else {
                int offset = 2;
                int max = charMap[slot].length;
                for (; offset < max && charMap[slot][offset] != charCode; offset += 2) {}
                if (offset >= max) {
                    code = 1;
                } else {
                    code = charMap[slot][offset + 1];
                }
            }
        }
        return code;
    }

    public final void setPalette(int palette) {
        if (palette < frameCount && palette >= 0) {
            this.currentPalette = palette;
        }
    }

    final void buildPalette(int frame) {
        int identityPalette;
        if (paletteReady) {
            identityPalette = frameCount - 1;
        } else {
            identityPalette = frameCount;
            palettes[identityPalette] = new int[paletteSize];
            if (growSlots(identityPalette) < 0 && identityPalette >= frameCount) {
                frameCount = identityPalette + 1;
            }
            for (int index = 0; index < paletteSize; index++, index = (short) index) {
                palettes[identityPalette][index] = index;
            }
        }
        paletteReady = true;
        setLoading(true);
        if (this.cachedFrames == null) {
            this.cachedFrames = new byte[getModuleCount()][];
        }
        for (int index = 0; index < palettes[0].length; index++) {
            if ((palettes[0][index] & ~0xffffff) == 0) {
                transparentIndex = index;
                break;
            }
        }
        int last = frame == -1 ? getModuleCount() - 1 : frame;
        if (frame == -1) {
            frame = 0;
        }
        for (; frame <= last; frame++) {
            byte[][] frames = this.cachedFrames;
            boolean savedFlag = this.savedPaletteFlag;
            this.savedPaletteFlag = true;
            int[] pixels = null;
            int width = getFrameWidth(frame);
            int height = getFrameHeight(frame);
            int frameX = getFrameX(frame);
            int frameY = getFrameY(frame);
            int drawX = -frameX;
            int drawY = -frameY;
            if (GameCanvas.hasRenderFlag(13)) {
                int scaleX = GameCanvas.getScaleX();
                int scaleY = GameCanvas.getScaleY();
                width = width * scaleX / 100;
                height = height * scaleY / 100;
                drawX = drawX * scaleX / 100;
                drawY = drawY * scaleY / 100;
            }
            int size = width * height;
            if (width != 0 && height != 0) {
                if (0 != 0 && ((Object[]) null).length >= size) {
                    pixels = null;
                } else {
                    pixels = new int[size];
                }
                int previous = this.currentPalette;
                this.currentPalette = identityPalette;
                if (paletteReady) {
                    for (int index = 0; index < size; index++) {
                        pixels[index] = transparentIndex;
                    }
                }
                setRenderTarget(pixels, width, height, 2);
                paintFrame(GameCanvas.defaultGraphics, frame, drawX, drawY, 0);
                setRenderTarget((int[]) null, 0, 0, 2);
                this.currentPalette = previous;
            }
            byte[] indexed;
            if (pixels != null) {
                indexed = new byte[pixels.length];
                for (int index = 0; index < pixels.length; index++) {
                    indexed[index] = (byte) pixels[index];
                }
            } else {
                indexed = null;
            }
            this.savedPaletteFlag = savedFlag;
            frames[frame] = indexed;
        }
        setLoading(false);
    }

    final void releaseBuffers() {
        dirtyBytes = null;
        pointTables = null;
        palettes = null;
        moduleData = null;
        moduleDataOffsets = null;
        if (gcAfterLoad) {
            System.gc();
        }
    }

    final void clearPixelCache() {
        if ((cacheFlags & 1) != 0) {
            if (pixelCacheInts != null) {
                for (int palette = 0; palette < pixelCacheInts.length; palette++) {
                    if (pixelCacheInts[palette] != null) {
                        for (int module = 0; module < pixelCacheInts[palette].length; module++) {
                            pixelCacheInts[palette][module] = null;
                        }
                        pixelCacheInts[palette] = null;
                    }
                }
                pixelCacheInts = null;
            }
        } else if (pixelCacheObjs != null) {
            for (int palette = 0; palette < pixelCacheObjs.length; palette++) {
                pixelCacheObjs[palette] = null;
            }
            pixelCacheObjs = null;
        }
    }

    final void clearSpriteData() {
        rawA = null;
        rawB = null;
        moduleX = null;
        moduleY = null;
        moduleWidths = null;
        moduleHeights = null;
        moduleTypes = null;
        moduleCodes = null;
        shapeData = null;
        shapeIndex = null;
        moduleSizesSmall = null;
        moduleSizesWide = null;
        frameOffsets = null;
        cacheBanks = null;
        fmoduleIdsSmall = null;
        fmoduleIdsWide = null;
        frameAttrs = null;
        moduleFlagsB = null;
        moduleAux = null;
        fmoduleOffsetsX = null;
        fmoduleOffsetsY = null;
        moduleData = null;
        paletteBanks = null;
        moduleDataOffsets = null;
        extraOffsets = null;
        moduleFlags = null;
        moduleColors = null;
        rowFlags = null;
        textSegments = null;
    }

    final int getModuleCount() {
        return (formatFlags & 0x800) != 0 ? moduleSizesWide == null ? 0 : moduleSizesWide.length
                : moduleSizesSmall == null ? 0 : moduleSizesSmall.length;
    }

    public final int getFrameCount() {
        return frameCount;
    }

    final int getLineSpacing() {
        return textScale >= 0 ? lineSpacing * textScale >> 8 : lineSpacing;
    }

    final int getLineHeight() {
        return textScale >= 0 ? lineHeightBase * textScale >> 8 : lineHeightBase;
    }

    final int getCurrentPalette() {
        return currentPalette;
    }

    public final void prepareModules(int palette, int rangeStart, int rangeEnd, int options) {
        ensureSlot(palette);
        if (spriteCount != 0) {
            int last = spriteCount - 1;
            if ((formatFlags & 0x1000008) != 0) {
                int previous = this.currentPalette;
                this.currentPalette = palette;
                if (gcAfterLoad) {
                    System.gc();
                }
                for (int module = 0; module <= last; module++) {
                    if (getModuleFlag(module) == 0) {
                        int width = getModuleWidth(module);
                        int height = getModuleHeight(module);
                        if (width > 0 && height > 0) {
                            int[] pixels = getModulePixels(module);
                            if (pixels != null) {
                                int size = width * height;
                                if ((cacheFlags & 1) == 0) {
                                    int index = 0;
                                    boolean translucent;
                                    while (true) {
                                        if (index >= size) {
                                            translucent = false;
                                            break;
                                        }
                                        if ((pixels[index] & ~0xffffff) != -16777216) {
                                            translucent = true;
                                            break;
                                        }
                                        index++;
                                    }
                                    pixelCacheObjs[palette][module] = GameCanvas.createRgbImage(pixels, width, height,
                                            translucent);
                                    continue;
                                }
                                if (pixelCacheInts[palette][module] == null
                                        || pixelCacheInts[palette][module].length != size) {
                                    pixelCacheInts[palette][module] = new int[size];
                                }
                                System.arraycopy(pixels, 0, pixelCacheInts[palette][module], 0, size);
                            }
                        }
                    }
                }
                if (gcAfterLoad) {
                    System.gc();
                }
                this.currentPalette = previous;
            }
            if (gcAfterLoad) {
                System.gc();
            }
        }
    }

    public final void paintFrame(Graphics graphics, int frame, int x, int y, int flags) {
        drawFrame(graphics, frame, x, y, flags, 0, 0);
    }

    public final void paintAnimFrame(Graphics graphics, int anim, int aframe, int x, int y, int flags) {
        paintAnimFrameEx(graphics, anim, aframe, x, y, flags, 0, 0);
    }

    public final void paintAnimFrameEx(Graphics graphics, int anim, int aframe, int x, int y, int flags, int extraX,
            int extraY) {
        int entry = animOffsets[anim] + aframe;
        int frame;
        if ((formatFlags & 0x200000) != 0) {
            frame = aframeFrameIdsWide[entry];
        } else {
            frame = aframeFrameIdsSmall[entry] & 0xff;
        }
        int fullFrame = (formatFlags & 0x200000) == 0 ? frame | (aframeFlags[entry] & 0xc0) << 2 : frame;
        int offsetX = aframeOffsetsX[entry];
        int offsetY = aframeOffsetsY[entry];
        int attrs = aframeFlags[entry] & 0xf;
        if ((flags & 1) != 0) {
            attrs = attrs & ~7 | mirrorXTable[attrs & 7];
            offsetX = -offsetX;
        }
        if ((flags & 2) != 0) {
            attrs = attrs & ~7 | mirrorYTable[attrs & 7];
            offsetY = -offsetY;
        }
        int dy;
        if ((flags & 4) != 0) {
            attrs = attrs & ~7 | rotate90Table[attrs & 7];
            dy = offsetX;
            offsetX = -offsetY;
        } else {
            dy = offsetY;
        }
        if (GameCanvas.hasRenderFlag(13)) {
            int scaleX = GameCanvas.getScaleX();
            int scaleY = GameCanvas.getScaleY();
            offsetX = offsetX * scaleX / 100;
            dy = dy * scaleY / 100;
        }
        drawFrame(graphics, fullFrame, x + offsetX, y + dy, attrs, 0, 0);
    }

    // Draws a frame stretched onto a trapezoid given by the top and bottom edges at its left and right columns.
    public final void drawWarped(Graphics graphics, int frame, int leftX, int rightX, int leftTop, int rightTop,
            int rightBottom, int leftBottom, int flags) {
        if (rightX > leftX && leftBottom >= leftTop && rightBottom >= rightTop && rightX > 0 && leftX < 800) {
            int palette = this.currentPalette;
            int width = getFrameWidth(frame);
            int height = getFrameHeight(frame);
            int span = rightX - leftX;
            int widthFixed = GameCanvas.toFixed(width);
            int stepU = widthFixed / span;
            int u;
            if ((flags & 1) != 0) {
                u = widthFixed - GameCanvas.toFixed(1);
                stepU = -stepU;
            } else {
                u = 0;
            }
            int stepTop = GameCanvas.toFixed(rightTop - leftTop) / span;
            int stepBottom = GameCanvas.toFixed(rightBottom - leftBottom) / span;
            int inverseSlope = 0;
            if (rightTop != leftTop) {
                inverseSlope = GameCanvas.toFixed(span) / GameCanvas.abs(rightTop - leftTop);
            }
            int topFixed = GameCanvas.toFixed(leftTop);
            int bottomFixed = GameCanvas.toFixed(leftBottom);
            if (leftX < 0) {
                int skipped = 0 - leftX;
                span -= skipped;
                u += stepU * skipped;
                if (u < 0 || u >= widthFixed) {
                    return;
                }
                bottomFixed += skipped * stepBottom;
                leftTop = GameCanvas.fromFixed(topFixed + stepTop * skipped);
                leftBottom = GameCanvas.fromFixed(bottomFixed);
                leftX = 0;
            }
            int column = GameCanvas.fromFixed(u);
            if (column >= 0 && column < width && span > 0) {
                if (rightX > 800) {
                    int cut = rightX - 800;
                    span -= cut;
                    rightTop = GameCanvas.fromFixed(GameCanvas.toFixed(rightTop) - stepTop * cut);
                    rightBottom = GameCanvas.fromFixed(GameCanvas.toFixed(rightBottom) - cut * stepBottom);
                    rightX = 800;
                }
                if (leftTop >= 480) {
                    int cut = GameCanvas.fromFixed((leftTop - 480 + 1) * inverseSlope);
                    span -= cut;
                    leftX += cut;
                    u += stepU * cut;
                    if (u < 0 || u >= widthFixed) {
                        return;
                    }
                    leftBottom = GameCanvas.fromFixed(bottomFixed + stepBottom * cut);
                    leftTop = 479;
                }
                if (rightTop >= 480) {
                    int cut = GameCanvas.fromFixed((rightTop - 480 + 1) * inverseSlope);
                    span -= cut;
                    rightBottom = GameCanvas.fromFixed(GameCanvas.toFixed(rightBottom) - cut * stepBottom);
                    rightTop = 479;
                    rightX = leftX + span;
                }
                if (span > 0) {
                    int min = Math.min(leftTop, rightTop);
                    int top = min < 0 ? 0 : min;
                    int max = Math.max(rightBottom, leftBottom);
                    int stripHeight = (max > 480 ? 480 : max) - top;
                    if (stripHeight > 0) {
                        int[] buffer = getScratchBuffer((int[]) null);
                        byte[] indexed = null;
                        int useIndexed = cachedFrames != null && cachedFrames[frame] != null ? 1 : 0;
                        int[] paletteColors = palettes[palette];
                        int[] source;
                        if (useIndexed != 0) {
                            indexed = cachedFrames[frame];
                            source = null;
                        } else {
                            source = lookupPixels(frame);
                        }
                        int stripWidth = buffer.length / stripHeight;
                        int strips = (rightX - leftX) / stripWidth;
                        int strip = 0;
                        int prevBottom = leftBottom;
                        int prevTop = leftTop;
                        while (strip < strips) {
                            int nextTop = leftTop + (rightTop - leftTop) * stripWidth * (strip + 1) / span;
                            int nextBottom = leftBottom + (rightBottom - leftBottom) * stripWidth * (strip + 1) / span;
                            int stripTop = GameCanvas.min(prevTop, nextTop);
                            int stripBottom = GameCanvas.max(nextBottom, prevBottom);
                            if (stripTop < 0) {
                                stripTop = 0;
                            }
                            if (stripBottom > 480) {
                                stripBottom = 480;
                            }
                            int rows = stripBottom - stripTop;
                            int prevTopFixed = GameCanvas.toFixed(prevTop);
                            int prevBottomFixed = GameCanvas.toFixed(prevBottom);
                            if (indexed != null) {
                                u = blitRowsIndexed(buffer, paletteColors, indexed, stripWidth, rows, width, height, u,
                                        stripWidth * strip + leftX, (strip + 1) * stripWidth + leftX, stripTop,
                                        stripBottom, prevTopFixed, prevBottomFixed, stepU, stepTop, stepBottom);
                            } else {
                                u = drawAffineRows(buffer, source, stripWidth, rows, width, height, u,
                                        leftX + stripWidth * strip, leftX + (strip + 1) * stripWidth, stripTop,
                                        stripBottom, prevTopFixed, prevBottomFixed, stepU, stepTop, stepBottom);
                            }
                            GameCanvas.drawRgb(graphics, buffer, 0, stripWidth, leftX + stripWidth * strip, stripTop,
                                    stripWidth, rows, true);
                            strip++;
                            prevBottom = nextBottom;
                            prevTop = nextTop;
                        }
                        int remaining = span - stripWidth * strips;
                        if (remaining > 0) {
                            int stripTop = GameCanvas.min(prevTop, rightTop);
                            int stripBottom = GameCanvas.max(rightBottom, prevBottom);
                            if (stripTop < 0) {
                                stripTop = 0;
                            }
                            if (stripBottom > 480) {
                                stripBottom = 480;
                            }
                            int rows = stripBottom - stripTop;
                            int prevTopFixed = GameCanvas.toFixed(prevTop);
                            int prevBottomFixed = GameCanvas.toFixed(prevBottom);
                            if (indexed != null) {
                                blitRowsIndexed(buffer, paletteColors, indexed, remaining, rows, width, height, u,
                                        leftX + stripWidth * strips, rightX, stripTop, stripBottom, prevTopFixed,
                                        prevBottomFixed, stepU, stepTop, stepBottom);
                            } else {
                                drawAffineRows(buffer, source, remaining, rows, width, height, u,
                                        leftX + stripWidth * strips, rightX, stripTop, stripBottom, prevTopFixed,
                                        prevBottomFixed, stepU, stepTop, stepBottom);
                            }
                            GameCanvas.drawRgb(graphics, buffer, 0, remaining, leftX + stripWidth * strips, stripTop,
                                    remaining, rows, true);
                        }
                    }
                }
            }
        }
    }

    final void drawScaled(Graphics graphics, int frame, int x, int y, int flags, int scaleX, int scaleY,
            boolean reserved, boolean smooth) {
        if (scaleX >= 0 && scaleY >= 0) {
            int palette = this.currentPalette;
            int[] buffer = getScratchBuffer((int[]) null);
            int useIndexed;
            if (cachedFrames != null && cachedFrames[frame] != null) {
                useIndexed = 1;
            } else {
                useIndexed = 0;
            }
            int[] paletteColors = palettes[palette];
            byte[] indexed;
            int[] source;
            if (useIndexed != 0) {
                indexed = cachedFrames[frame];
                source = null;
            } else {
                source = lookupPixels(frame);
                indexed = null;
            }
            int width = getFrameWidth(frame);
            int height = getFrameHeight(frame);
            int frameX = getFrameX(frame);
            int frameY = getFrameY(frame);
            int left = frameX * scaleX / 100;
            int top = frameY * scaleY / 100;
            int right = (frameX + width) * scaleX / 100;
            int bottom = (frameY + height) * scaleY / 100;
            int dstW = right - left;
            int dstH = bottom - top;
            if (dstW != 0 && dstH != 0) {
                int viewX = GameCanvas.getViewX();
                int viewY = GameCanvas.getViewY();
                int viewW = GameCanvas.getViewWidth();
                int viewH = GameCanvas.getViewHeight();
                int stepX = GameCanvas.toFixed(width) / dstW;
                int stepY = GameCanvas.toFixed(height) / dstH;
                boolean flipX = false;
                boolean flipY = false;
                if ((flags & 1) != 0) {
                    flipX = true;
                }
                if ((flags & 2) != 0) {
                    flipY = true;
                }
                if (x < viewX + viewW && x + dstW > viewX && y < viewY + viewH && y + dstH > viewY) {
                    int srcX;
                    if (x < viewX) {
                        int cut = viewX - x;
                        srcX = cut * 100 / scaleX;
                        x = viewX;
                        dstW -= cut;
                    } else {
                        srcX = 0;
                    }
                    if (x + dstW > viewW + viewX) {
                        dstW = viewX + viewW - x;
                    }
                    int srcY;
                    if (y < viewY) {
                        int cut = viewY - y;
                        srcY = cut * 100 / scaleY;
                        y = viewY;
                        dstH -= cut;
                        if (!flipY) {
                            height -= srcY;
                        }
                    } else {
                        srcY = 0;
                    }
                    if (y + dstH > viewH + viewY) {
                        dstH = viewH + viewY - y;
                    }
                    int rowsPerPass = GameCanvas.min(dstH, buffer.length / dstW);
                    int passes = dstH / rowsPerPass;
                    int srcXFixed = GameCanvas.toFixed(srcX);
                    int srcYFixed = GameCanvas.toFixed(srcY);
                    for (int pass = 0; pass < passes; pass++) {
                        if (useIndexed != 0) {
                            srcYFixed = blitPaletteRows(buffer, indexed, paletteColors, srcXFixed, srcYFixed, width,
                                    height, dstW, rowsPerPass, stepX, stepY, flipX, flipY);
                        } else {
                            srcYFixed = blitRows(buffer, source, srcXFixed, srcYFixed, width, height, dstW, rowsPerPass,
                                    stepX, stepY, flipX, flipY);
                        }
                        GameCanvas.drawRgb(graphics, buffer, 0, dstW, x, y + pass * rowsPerPass, dstW, rowsPerPass,
                                true);
                    }
                    int rest = dstH - rowsPerPass * passes;
                    if (rest > 0) {
                        if (useIndexed != 0) {
                            blitPaletteRows(buffer, indexed, paletteColors, srcXFixed, srcYFixed, width, height, dstW,
                                    rest, stepX, stepY, flipX, flipY);
                        } else {
                            blitRows(buffer, source, srcXFixed, srcYFixed, width, height, dstW, rest, stepX, stepY,
                                    flipX, flipY);
                        }
                        GameCanvas.drawRgb(graphics, buffer, 0, dstW, x, y + passes * rowsPerPass, dstW, rest, true);
                    }
                }
            }
        }
    }

    public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        drawText(graphics, text, x, y, anchor, true);
    }

    public final void drawWrapped(Graphics graphics, String text, short[] segments, int x, int y, int firstLine,
            int lineCount, int anchor) {
        drawWrappedRange(graphics, text, segments, x, y, firstLine, lineCount, anchor, -1);
    }

    public final void drawWrappedRange(Graphics graphics, String text, short[] segments, int x, int y, int firstLine,
            int lineCount, int anchor, int charLimit) {
        short totalLines = segments[0];
        int lineHeight = getLineHeight();
        if (lineCount == -1) {
            lineCount = totalLines;
        }
        if (firstLine + lineCount > totalLines) {
            lineCount = totalLines - firstLine;
        }
        int step = getLineSpacing() + lineHeight;
        int startY = (anchor & 0x20) != 0 ? y - (lineCount - 1) * step
                : (anchor & 2) != 0 ? y - ((lineCount - 1) * step >> 1) : y;
        savedFlags = currentPalette;
        boolean savedItalic = this.italicFlag;
        boolean savedUnderline = this.underlineFlag;
        if (charLimit >= 0) {
            int start;
            if (firstLine > 0) {
                start = getSecondField(segments, firstLine - 1);
            } else {
                start = 0;
            }
            textLimit = start;
            textLimit = start + charLimit;
        }
        int clipTopY = GameCanvas.getClipY(graphics);
        int clipBottomY = GameCanvas.getClipHeight(graphics) + clipTopY;
        int minY = clipTopY - step;
        int maxY = clipBottomY + step;
        for (int line = 0; firstLine < totalLines && line <= lineCount - 1; line++, firstLine++) {
            textStart = firstLine > 0 ? getSecondField(segments, firstLine - 1) : 0;
            textEnd = getSecondField(segments, firstLine);
            if (textStart < text.length() && text.charAt(textStart) == '\n') {
                textStart++;
            }
            int lineY = line * step + startY;
            if (lineY >= minY) {
                if (lineY > maxY) {
                    break;
                }
                int lineX;
                if ((anchor & 0x2b) != 0) {
                    if (textScale >= 0) {
                        if ((anchor & 8) != 0) {
                            lineX = x - (getThirdField(segments, firstLine) * textScale >> 8);
                        } else if ((anchor & 1) != 0) {
                            lineX = x - (getThirdField(segments, firstLine) * textScale >> 9);
                        } else {
                            lineX = x;
                        }
                    } else if ((anchor & 8) != 0) {
                        lineX = x - getThirdField(segments, firstLine);
                    } else if ((anchor & 1) != 0) {
                        lineX = x - (getThirdField(segments, firstLine) >> 1);
                    } else {
                        lineX = x;
                    }
                    if (mirrorMode) {
                        if ((anchor & 8) != 0) {
                            lineY -= getFourthField(segments, firstLine);
                        } else if ((anchor & 1) != 0) {
                            lineY -= getFourthField(segments, firstLine) >> 1;
                        }
                    }
                    if ((anchor & 0x20) != 0) {
                        lineY -= getLineHeight();
                    } else if ((anchor & 2) != 0) {
                        lineY -= getLineHeight() >> 1;
                    }
                } else {
                    lineX = x;
                }
                short attrs = segments[(firstLine << 2) + 3];
                this.italicFlag = (attrs & 0x1000) != 0;
                this.underlineFlag = (attrs & 0x2000) != 0;
                setPalette(attrs & 0xfff);
                drawText(graphics, text, lineX, lineY, 0, false);
            }
        }
        textStart = -1;
        textEnd = -1;
        textLimit = -1;
        currentPalette = savedFlags;
        this.italicFlag = savedItalic;
        this.underlineFlag = savedUnderline;
    }

    public final void load(byte[] data, int unused) {
        if (data != null) {
            try {
                if (gcAfterLoad) {
                    System.gc();
                }
                int pos = 0 + 1 + 1;
                formatFlags = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16)
                        + ((data[pos + 3] & 0xff) << 24);
                pos += 4;
                spriteCount = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                pos += 2;
                if (spriteCount > 0) {
                    if ((formatFlags & 0x20) != 0) {
                        this.moduleX = new short[spriteCount];
                        this.moduleY = new short[spriteCount];
                    }
                    this.moduleWidths = new short[spriteCount];
                    this.moduleHeights = new short[spriteCount];
                    if ((formatFlags & 4) != 0) {
                        mirrorBytes = new byte[spriteCount];
                    }
                    int hasPosition = 0;
                    int shapeTotal = 0;
                    int hasSize = 0;
                    int shapeCount = 0;
                    int hasColor = 0;
                    short[][] shapeTemp = null;
                    for (int module = 0; module < spriteCount; module++) {
                        int hasGradient;
                        int hasArc;
                        int hasTriangle;
                        int marker = data[pos] & 0xff;
                        if (marker == 0) {
                            pos++;
                            hasSize = 1;
                            if ((formatFlags & 4) != 0) {
                                mirrorBytes[module] = data[pos];
                                pos++;
                            }
                            hasGradient = 0;
                            hasPosition = 1;
                            hasArc = 0;
                            hasTriangle = 0;
                            hasColor = 0;
                        } else if (marker == 255) {
                            ensureCapacity(spriteCount);
                            moduleFlags[module] = 1;
                            hasSize = 1;
                            pos++;
                            hasGradient = 0;
                            hasPosition = 0;
                            hasArc = 0;
                            hasTriangle = 0;
                            hasColor = 1;
                        } else if (marker == 254) {
                            ensureCapacity(spriteCount);
                            moduleFlags[module] = 2;
                            hasSize = 1;
                            pos++;
                            hasGradient = 0;
                            hasPosition = 0;
                            hasArc = 0;
                            hasTriangle = 0;
                            hasColor = 1;
                        } else if (marker == 253) {
                            ensureCapacity(spriteCount);
                            moduleFlags[module] = 5;
                            hasSize = 1;
                            pos++;
                            hasGradient = 0;
                            hasPosition = 0;
                            hasArc = 0;
                            hasTriangle = 0;
                            hasColor = 0;
                        } else if (marker == 252) {
                            ensureCapacity(spriteCount);
                            moduleFlags[module] = 3;
                            hasSize = 1;
                            pos++;
                            hasGradient = 0;
                            hasPosition = 0;
                            hasArc = 1;
                            hasTriangle = 0;
                            hasColor = 1;
                        } else if (marker == 251) {
                            ensureCapacity(spriteCount);
                            moduleFlags[module] = 4;
                            hasSize = 1;
                            pos++;
                            hasGradient = 0;
                            hasPosition = 0;
                            hasArc = 1;
                            hasTriangle = 0;
                            hasColor = 1;
                        } else if (marker == 250) {
                            ensureCapacity(spriteCount);
                            moduleFlags[module] = 6;
                            hasSize = 0;
                            pos++;
                            hasGradient = 0;
                            hasPosition = 0;
                            hasArc = 0;
                            hasTriangle = 1;
                            hasColor = 1;
                        } else if (marker == 249) {
                            ensureCapacity(spriteCount);
                            moduleFlags[module] = 7;
                            hasSize = 0;
                            pos++;
                            hasGradient = 0;
                            hasPosition = 0;
                            hasArc = 0;
                            hasTriangle = 1;
                            hasColor = 1;
                        } else if (marker == 248) {
                            ensureCapacity(spriteCount);
                            moduleFlags[module] = 8;
                            hasSize = 1;
                            pos++;
                            hasGradient = 0;
                            hasPosition = 0;
                            hasArc = 0;
                            hasTriangle = 0;
                            hasColor = 1;
                        } else if (marker == 247) {
                            ensureCapacity(spriteCount);
                            moduleFlags[module] = 9;
                            hasArc = 0;
                            hasPosition = 0;
                            hasSize = 1;
                            hasColor = 1;
                            hasTriangle = 0;
                            pos++;
                            hasGradient = 1;
                        } else {
                            hasGradient = 0;
                            hasArc = 0;
                            hasTriangle = 0;
                        }
                        if (hasColor != 0) {
                            int[] colors = this.moduleColors;
                            colors[module] = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                    + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
                            pos += 4;
                        }
                        if (hasGradient != 0) {
                            if (shapeTemp == null) {
                                shapeTemp = new short[spriteCount][];
                            }
                            short[] entry = new short[3];
                            int value = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                    + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
                            entry[0] = (short) value;
                            entry[1] = (short) (value >> 16);
                            entry[2] = (short) data[pos + 4];
                            shapeTemp[module] = entry;
                            shapeTotal += 3;
                            pos += 5;
                            shapeCount++;
                        }
                        if (hasPosition != 0 && (formatFlags & 0x20) != 0) {
                            this.moduleX[module] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            this.moduleY[module] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                            pos += 4;
                        }
                        if (hasSize != 0) {
                            if ((formatFlags & 0x10) == 0) {
                                this.moduleWidths[module] = (short) (data[pos] & 0xff);
                                this.moduleHeights[module] = (short) (data[pos + 1] & 0xff);
                                pos += 2;
                            } else {
                                this.moduleWidths[module] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                this.moduleHeights[module] = (short) (((data[pos + 3] & 0xff) << 8)
                                        + (data[pos + 2] & 0xff));
                                pos += 4;
                            }
                        }
                        if (hasArc != 0) {
                            if (shapeTemp == null) {
                                shapeTemp = new short[spriteCount][];
                            }
                            short[] entry = new short[2];
                            entry[0] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            entry[1] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                            shapeTemp[module] = entry;
                            shapeTotal += 2;
                            pos += 4;
                            shapeCount++;
                        }
                        if (hasTriangle != 0) {
                            if (shapeTemp == null) {
                                shapeTemp = new short[spriteCount][];
                            }
                            short[] entry = new short[4];
                            entry[0] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            entry[1] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                            entry[2] = (short) (((data[pos + 5] & 0xff) << 8) + (data[pos + 4] & 0xff));
                            entry[3] = (short) (((data[pos + 7] & 0xff) << 8) + (data[pos + 6] & 0xff));
                            shapeTemp[module] = entry;
                            shapeTotal += 4;
                            pos += 8;
                            shapeCount++;
                        }
                    }
                    if (shapeCount > 0) {
                        shapeData = new short[shapeTotal];
                        shapeIndex = new short[shapeCount << 1];
                        int entryIndex = 0;
                        int dataOffset = 0;
                        for (int module = 0; module < spriteCount; module++, module = (short) module) {
                            int size;
                            if (moduleFlags[module] != 3 && moduleFlags[module] != 4) {
                                if (moduleFlags[module] != 6 && moduleFlags[module] != 7) {
                                    if (moduleFlags[module] == 9) {
                                        size = 3;
                                    } else {
                                        size = -1;
                                    }
                                } else {
                                    size = 4;
                                }
                            } else {
                                size = 2;
                            }
                            if (size > 0) {
                                shapeIndex[entryIndex << 1] = (short) module;
                                shapeIndex[(entryIndex << 1) + 1] = (short) dataOffset;
                                for (int k = 0; k < size; k++) {
                                    shapeData[dataOffset] = shapeTemp[module][k];
                                    dataOffset++;
                                    dataOffset = (short) dataOffset;
                                }
                                shapeTemp[module] = null;
                                entryIndex++;
                            }
                        }
                    }
                }
                short fmoduleCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                if (fmoduleCount > 0) {
                    if ((formatFlags & 0x100000) != 0) {
                        this.fmoduleIdsWide = new short[fmoduleCount];
                    } else {
                        fmoduleIdsSmall = new byte[fmoduleCount];
                    }
                    this.fmoduleOffsetsX = new short[fmoduleCount];
                    this.fmoduleOffsetsY = new short[fmoduleCount];
                    frameAttrs = new byte[fmoduleCount];
                    if ((formatFlags & 0x4000) != 0) {
                        fmodulePalettes = new byte[fmoduleCount];
                    }
                    for (int index = 0; index < fmoduleCount; index++) {
                        if ((formatFlags & 0x100000) != 0) {
                            this.fmoduleIdsWide[index] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            pos += 2;
                        } else {
                            fmoduleIdsSmall[index] = data[pos];
                            pos++;
                        }
                        if ((formatFlags & 0x400) == 0) {
                            this.fmoduleOffsetsX[index] = (short) data[pos];
                            this.fmoduleOffsetsY[index] = (short) data[pos + 1];
                            pos += 2;
                        } else {
                            this.fmoduleOffsetsX[index] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            this.fmoduleOffsetsY[index] = (short) (((data[pos + 3] & 0xff) << 8)
                                    + (data[pos + 2] & 0xff));
                            pos += 4;
                        }
                        if ((formatFlags & 0x4000) != 0) {
                            fmodulePalettes[index] = data[pos];
                            pos++;
                        }
                        frameAttrs[index] = data[pos];
                        pos++;
                    }
                }
                if ((formatFlags & 0x8000) != 0) {
                    short rectCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    pos += 2;
                    if ((formatFlags & 0x400) == 0) {
                        collisionRectsSmall = new byte[rectCount << 2];
                        System.arraycopy(data, pos, collisionRectsSmall, 0, rectCount << 2);
                        pos = (rectCount << 2) + pos;
                    } else {
                        collisionRectsWide = new short[rectCount << 2];
                        pos = unpackShorts(data, pos, collisionRectsWide, 0, rectCount << 2, false);
                    }
                }
                short frameTotal = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                if (frameTotal > 0) {
                    if ((formatFlags & 0x800) != 0) {
                        this.moduleSizesWide = new short[frameTotal];
                    } else {
                        moduleSizesSmall = new byte[frameTotal];
                    }
                    this.frameOffsets = new short[frameTotal];
                    if ((formatFlags & 0x8000) != 0) {
                        frameRectStarts = new short[frameTotal + 1];
                    }
                    short rectTotal = 0;
                    for (int frame = 0; frame < frameTotal; frame++) {
                        if ((formatFlags & 0x800) != 0) {
                            this.moduleSizesWide[frame] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            pos += 2;
                        } else {
                            moduleSizesSmall[frame] = data[pos];
                            pos++;
                        }
                        this.frameOffsets[frame] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                        if ((formatFlags & 0x8000) != 0 && (formatFlags & 0x8000) != 0) {
                            frameRectStarts[frame] = rectTotal;
                            rectTotal += data[pos];
                            pos++;
                        }
                    }
                    if ((formatFlags & 0x8000) != 0) {
                        frameRectStarts[frameRectStarts.length - 1] = rectTotal;
                    }
                    if ((formatFlags & 0x1000) == 0) {
                        int size = frameTotal << 2;
                        if ((formatFlags & 0x400) == 0) {
                            this.metricsSmall = new byte[size];
                            for (int index = 0; index < size; index++) {
                                this.metricsSmall[index] = data[pos];
                                pos++;
                            }
                        } else {
                            this.metricsWide = new short[size];
                            for (int index = 0; index < size; index++) {
                                this.metricsWide[index] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                pos += 2;
                            }
                        }
                    }
                }
                short aframeTotal = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                if (aframeTotal > 0) {
                    if ((formatFlags & 0x200000) != 0) {
                        this.aframeFrameIdsWide = new short[aframeTotal];
                    } else {
                        aframeFrameIdsSmall = new byte[aframeTotal];
                    }
                    this.aframeTimes = new byte[aframeTotal];
                    this.aframeOffsetsX = new short[aframeTotal];
                    this.aframeOffsetsY = new short[aframeTotal];
                    aframeFlags = new byte[aframeTotal];
                    for (int index = 0; index < aframeTotal; index++) {
                        if ((formatFlags & 0x200000) != 0) {
                            this.aframeFrameIdsWide[index] = (short) ((data[pos] & 0xff)
                                    + ((data[pos + 1] & 0xff) << 8));
                            pos += 2;
                        } else {
                            aframeFrameIdsSmall[index] = data[pos];
                            pos++;
                        }
                        this.aframeTimes[index] = data[pos];
                        pos++;
                        if ((formatFlags & 0x40000) == 0) {
                            this.aframeOffsetsX[index] = (short) data[pos];
                            this.aframeOffsetsY[index] = (short) data[pos + 1];
                            pos += 2;
                        } else {
                            this.aframeOffsetsX[index] = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                            this.aframeOffsetsY[index] = (short) (((data[pos + 3] & 0xff) << 8)
                                    + (data[pos + 2] & 0xff));
                            pos += 4;
                        }
                        aframeFlags[index] = data[pos];
                        pos++;
                    }
                }
                short animTotal = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                if (animTotal > 0) {
                    this.animFrameCounts = new byte[animTotal];
                    this.animOffsets = new short[animTotal];
                    for (int index = 0; index < animTotal; index++) {
                        this.animFrameCounts[index] = data[pos];
                        this.animOffsets[index] = (short) (((data[pos + 2] & 0xff) << 8) + (data[pos + 1] & 0xff));
                        pos += 3;
                    }
                }
                if (spriteCount <= 0) {
                    if (gcAfterLoad) {
                        System.gc();
                    }
                } else {
                    if ((formatFlags & 0x1000000) != 0 && (formatFlags & 0x1000000) != 0 && pos < data.length) {
                        short paletteFormat = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                        frameCount = data[pos] & 0xff;
                        pos++;
                        paletteSize = data[pos] & 0xff;
                        pos++;
                        if (paletteSize == 0) {
                            paletteSize = 256;
                        }
                        if (palettes == null) {
                            palettes = new int[16][];
                        }
                        for (int palette = 0; palette < frameCount; palette++) {
                            palettes[palette] = new int[paletteSize];
                            if (paletteFormat == -30584) {
                                // 8888 ARGB
                                for (int index = 0; index < paletteSize; index++) {
                                    int color = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                            + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
                                    pos += 4;
                                    if ((~0xffffff & color) != -16777216) {
                                        hasAlpha = true;
                                        if ((~0xffffff & color) != 0) {
                                            hasPartialAlpha = true;
                                        }
                                    }
                                    palettes[palette][index] = color;
                                }
                            } else if (paletteFormat == 17476) {
                                // 4444 ARGB
                                for (int index = 0; index < paletteSize; index++) {
                                    short color = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                    if ((0xf000 & color) != 61440) {
                                        hasAlpha = true;
                                        if ((0xf000 & color) != 0) {
                                            hasPartialAlpha = true;
                                        }
                                    }
                                    palettes[palette][index] = color & 0xf | ((0xf000 & color) << 16
                                            | (0xf000 & color) << 12 | (color & 0xf00) << 12 | (color & 0xf00) << 8
                                            | (color & 0xf0) << 8 | (color & 0xf0) << 4 | (color & 0xf) << 4);
                                }
                            } else if (paletteFormat == 21781) {
                                // 1555 ARGB
                                for (int index = 0; index < paletteSize; index++) {
                                    short color = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                    int alpha = -16777216;
                                    if ((0x8000 & color) != 32768) {
                                        alpha = 0;
                                        hasAlpha = true;
                                    }
                                    int argb = (color & 0x1f) << 3
                                            | (alpha | (color & 0x7c00) << 9 | (color & 0x3e0) << 6);
                                    if (argb == 16253176) {
                                        argb = 16711935;
                                    }
                                    palettes[palette][index] = argb;
                                }
                            } else if (paletteFormat == 25861) {
                                // 565 RGB with magenta as transparent key
                                for (int index = 0; index < paletteSize; index++) {
                                    short color = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                    int alpha = -16777216;
                                    if ((0xffff & color) == 63519) {
                                        alpha = 0;
                                        hasAlpha = true;
                                    }
                                    int argb = (color & 0x1f) << 3
                                            | (alpha | (0xf800 & color) << 8 | (color & 0x7e0) << 5);
                                    if (argb == 16253176) {
                                        argb = 16711935;
                                    }
                                    palettes[palette][index] = argb;
                                }
                            }
                        }
                        compressionType = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                        pos += 2;
                        if (compressionType == -23978 || compressionType == -23198) {
                            hasAlpha = true;
                            hasPartialAlpha = true;
                        }
                        if (compressionType == 25840 || compressionType == -22976) {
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
                        if (spriteCount > 0) {
                            moduleDataOffsets = new int[spriteCount];
                            int scan = pos;
                            int total = 0;
                            for (int module = 0; module < spriteCount; module++) {
                                int size;
                                int next;
                                if ((formatFlags & 0x80) != 0) {
                                    size = (data[scan] & 0xff) + ((data[scan + 1] & 0xff) << 8)
                                            + ((data[scan + 2] & 0xff) << 16) + ((data[scan + 3] & 0xff) << 24);
                                    next = scan + 4;
                                } else {
                                    size = (data[scan] & 0xff) + ((data[scan + 1] & 0xff) << 8);
                                    next = scan + 2;
                                }
                                moduleDataOffsets[module] = total;
                                total += size;
                                scan = size + next;
                            }
                            moduleData = new byte[total];
                            for (int module = 0; module < spriteCount; module++) {
                                int size;
                                int next;
                                if ((formatFlags & 0x80) != 0) {
                                    size = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                            + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
                                    next = pos + 4;
                                } else {
                                    size = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                                    next = pos + 2;
                                }
                                System.arraycopy(data, next, moduleData, moduleDataOffsets[module], size);
                                pos = size + next;
                            }
                        }
                    }
                    remapTables = new short[16][];
                    remapSet = -1;
                    if ((formatFlags & 0x1000) != 0) {
                        int frames = getModuleCount();
                        if (frames > 0) {
                            if ((formatFlags & 0x400) == 0 && (cacheFlags & 4) == 0) {
                                this.metricsSmall = new byte[frames << 2];
                                int out = 0;
                                for (int frame = 0; frame < frames; frame++) {
                                    getFrameBounds(pointBuffer, frame, 0, 0, 0);
                                    this.metricsSmall[out] = (byte) pointBuffer[0];
                                    this.metricsSmall[out + 1] = (byte) pointBuffer[1];
                                    this.metricsSmall[out + 2] = (byte) (pointBuffer[2] - pointBuffer[0]);
                                    this.metricsSmall[out + 3] = (byte) (pointBuffer[3] - pointBuffer[1]);
                                    out += 4;
                                }
                            } else {
                                this.metricsWide = new short[frames << 2];
                                int out = 0;
                                for (int frame = 0; frame < frames; frame++) {
                                    getFrameBounds(pointBuffer, frame, 0, 0, 0);
                                    this.metricsWide[out] = (short) pointBuffer[0];
                                    this.metricsWide[out + 1] = (short) pointBuffer[1];
                                    this.metricsWide[out + 2] = (short) (pointBuffer[2] - pointBuffer[0]);
                                    this.metricsWide[out + 3] = (short) (pointBuffer[3] - pointBuffer[1]);
                                    out += 4;
                                }
                            }
                        }
                    } else if ((cacheFlags & 4) != 0) {
                        cacheFlags &= ~4;
                    }
                    if (gcAfterLoad) {
                        System.gc();
                    }
                }
            } catch (Exception e) {}
        }
    }

    public final void getFrameBounds(int[] out, int frame, int x, int y, int flags) {
        measureMinX = Integer.MAX_VALUE;
        measureMinY = Integer.MAX_VALUE;
        measureMaxX = Integer.MIN_VALUE;
        measureMaxY = Integer.MIN_VALUE;
        measuring = 1;
        paintFrame((Graphics) null, frame, x, y, flags);
        measuring = 0;
        out[0] = measureMinX;
        out[1] = measureMinY;
        out[2] = measureMaxX;
        out[3] = measureMaxY;
    }

    public final void setCharMap(short[] table) {
        charMapSize = table[0];
        charMap = new short[charMapSize][];
        int slot = 0;
        int pos = 1;
        while (slot < charMapSize) {
            charMap[slot] = new short[2];
            charMap[slot][0] = table[pos];
            charMap[slot][1] = table[pos + 1];
            slot++;
            pos += 2;
        }
        // collision lists: bucket, count, then (char, glyph) pairs
        while (pos < table.length) {
            short bucket = table[pos];
            short extra = table[pos + 1];
            short[] entries = new short[(extra << 1) + 2];
            entries[0] = charMap[bucket][0];
            entries[1] = charMap[bucket][1];
            pos += 2;
            for (int k = 0; k < extra; k++) {
                entries[(k << 1) + 2] = table[pos];
                entries[(k << 1) + 3] = table[pos + 1];
                pos += 2;
            }
            charMap[bucket] = entries;
        }
        baseX = -getFrameDy(0, 0);
        lineHeightBase = getFrameDy(0, 1) + baseX;
        lineSpacing = getFrameDy(0, 2) - getFrameDy(0, 1);
        baseY = getFrameDx(getCharIndex(32), 0);
    }

    // Splits text into lines no wider than maxWidth; each line uses four entries (end, width, style, height).
    public final short[] wrapText(String text, int maxWidth, int reserved) {
        if (textSegments == null) {
            textSegments = new short[400];
        }
        int length = text.length();
        boolean wordBold = this.italicFlag;
        boolean wordUnderline = this.underlineFlag;
        int wordPalette = this.currentPalette;
        short wordWidth = 0;
        boolean bold = this.italicFlag;
        boolean underline = this.underlineFlag;
        int palette = this.currentPalette;
        short lineWidth = 0;
        short lastSpace = 0;
        int columnHeight = 0;
        int hasSpace = 0;
        int lineAttrs = palette & 0xfff | (bold ? 4096 : 0) | (underline ? 8192 : 0);
        int spaceHeight = 0;
        short cursor = 1;
        for (int pos = 0; pos < length; pos++) {
            char c = text.charAt(pos);
            if (c == ' ') {
                lineWidth = (short) ((short) getSpaceWidth() + lineWidth);
                lastSpace = (short) pos;
                if (lineWidth > maxWidth) {
                    for (int back = lastSpace; back >= 0 && text.charAt(back) == ' '; back--) {
                        lineWidth -= (short) getSpaceWidth();
                    }
                    int next;
                    for (next = lastSpace; next < length && text.charAt(next) == ' '; next++, next = (short) next) {}
                    lastSpace = (short) (next - 1);
                    textSegments[cursor] = (short) (lastSpace + 1);
                    textSegments[cursor + 1] = lineWidth;
                    textSegments[cursor + 2] = (short) lineAttrs;
                    lineAttrs = palette & 0xfff | (bold ? 4096 : 0) | (underline ? 8192 : 0);
                    if (mirrorMode) {
                        textSegments[cursor + 3] = (short) columnHeight;
                        columnHeight = 0;
                        spaceHeight = 0;
                    }
                    wordBold = bold;
                    cursor = (short) (cursor + 4);
                    lineWidth = 0;
                    hasSpace = 0;
                    wordPalette = palette;
                    pos = lastSpace;
                    wordWidth = 0;
                    wordUnderline = underline;
                } else if (mirrorMode) {
                    int height = glyphAdvanceY(getCharIndex(c)) + columnHeight;
                    wordBold = bold;
                    hasSpace = 1;
                    wordWidth = 0;
                    wordUnderline = underline;
                    wordPalette = palette;
                    spaceHeight = columnHeight;
                    columnHeight = height;
                } else {
                    wordBold = bold;
                    wordWidth = 0;
                    hasSpace = 1;
                    wordUnderline = underline;
                    wordPalette = palette;
                }
            } else if (c == '\\') {
                pos++;
                char code = text.charAt(pos);
                if (code == '^') {
                    if (!bold) {
                        bold = true;
                    } else {
                        bold = false;
                    }
                } else if (code == '_') {
                    if (!underline) {
                        underline = true;
                    } else {
                        underline = false;
                    }
                } else {
                    int index = (code & 0xff) - 48;
                    if (index < frameCount) {
                        palette = index;
                    }
                }
            } else if (c == '\n') {
                textSegments[cursor] = (short) pos;
                textSegments[cursor + 1] = lineWidth;
                textSegments[cursor + 2] = (short) lineAttrs;
                lineAttrs = palette & 0xfff | (bold ? 4096 : 0) | (underline ? 8192 : 0);
                if (mirrorMode) {
                    textSegments[cursor + 3] = (short) columnHeight;
                    columnHeight = 0;
                    spaceHeight = 0;
                }
                cursor = (short) (cursor + 4);
                lineWidth = 0;
                wordWidth = 0;
                hasSpace = 0;
            } else {
                int glyph;
                if (c < ' ') {
                    if (c == '\u0001') {
                        pos++;
                        continue;
                    }
                    if (c != '\u0002') {
                        continue;
                    }
                    pos++;
                    glyph = text.charAt(pos);
                } else {
                    glyph = getCharIndex(c);
                }
                if (glyph >= getModuleCount()) {
                    glyph = 0;
                }
                int advance = glyphAdvanceX(glyph) + getExtraSpacing();
                if (mirrorMode) {
                    columnHeight = glyphAdvanceY(glyph) + columnHeight;
                }
                if (bold) {
                    advance++;
                }
                wordWidth += (short) advance;
                lineWidth = (short) ((short) advance + lineWidth);
                if (lineWidth > maxWidth && hasSpace != 0) {
                    for (int back = lastSpace; back >= 0 && text.charAt(back) == ' '; back--) {
                        lineWidth -= (short) getSpaceWidth();
                    }
                    textSegments[cursor] = (short) (lastSpace + 1);
                    textSegments[cursor + 1] = (short) (lineWidth - wordWidth);
                    textSegments[cursor + 2] = (short) lineAttrs;
                    lineAttrs = wordPalette & 0xfff | (wordBold ? 4096 : 0) | (wordUnderline ? 8192 : 0);
                    if (mirrorMode) {
                        textSegments[cursor + 3] = (short) spaceHeight;
                        columnHeight = 0;
                        spaceHeight = 0;
                    }
                    bold = wordBold;
                    hasSpace = 0;
                    cursor = (short) (cursor + 4);
                    lineWidth = 0;
                    palette = wordPalette;
                    underline = wordUnderline;
                    pos = lastSpace;
                }
            }
        }
        textSegments[cursor] = (short) length;
        textSegments[cursor + 1] = lineWidth;
        textSegments[cursor + 2] = (short) lineAttrs;
        short end = (short) (cursor + 3);
        if (mirrorMode) {
            if (mirrorMode) {
                textSegments[end] = (short) columnHeight;
            }
            end++;
        }
        textSegments[0] = (short) (end / 4);
        return textSegments;
    }

    final void paintFrameTinted(Graphics graphics, int frame, int x, int y, int flags, int tint) {
        GameCanvas.setRenderFlag(13);
        GameCanvas.setRenderParam(tint);
        drawFrame(graphics, frame, x, y, flags, 0, 0);
        GameCanvas.clearRenderFlag(13);
    }

    final void paintFrameModules(Graphics graphics, int frame, int x, int y, int flags, int options, int variant) {
        int palette = this.currentPalette;
        if (measuring == 0) {
            palette = this.currentPalette;
        }
        int count = getFrameModuleCount(frame);
        if (count > 0) {
            for (int index = 0; index < count; index++) {
                int entry = frameOffsets[frame] + index;
                int attrs = frameAttrs[entry] & 0xff;
                int module;
                if ((formatFlags & 0x100000) != 0) {
                    module = fmoduleIdsWide[entry];
                } else {
                    module = fmoduleIdsSmall[entry] & 0xff;
                }
                if ((formatFlags & 0x100000) == 0) {
                    module |= (attrs & 0xc0) << 2;
                }
                if ((formatFlags & 0x4000) != 0 && (cacheFlags & 0x10) == 0) {
                    this.currentPalette = fmodulePalettes[entry] & 0xff;
                }
                int mapped;
                if ((attrs & 0x10) == 0 && remapSet >= 0) {
                    mapped = remapTables[remapSet][module];
                } else {
                    mapped = module;
                }
                int width;
                int height;
                if ((attrs & 0x10) == 0) {
                    width = getModuleWidth(mapped);
                    height = getModuleHeight(mapped);
                } else {
                    width = 0;
                    height = 0;
                }
                short offsetX = fmoduleOffsetsX[entry];
                int offsetY = fmoduleOffsetsY[entry];
                if ((attrs & 4) != 0) {
                    int swap = width;
                    width = height;
                    height = swap;
                }
                int dx;
                if ((flags & 1) != 0) {
                    attrs = attrs & ~7 | mirrorXTable[attrs & 7];
                    dx = -offsetX - width;
                } else {
                    dx = offsetX;
                }
                if ((flags & 2) != 0) {
                    attrs = attrs & ~7 | mirrorYTable[attrs & 7];
                    offsetY = -offsetY - height;
                }
                if ((flags & 4) != 0) {
                    attrs = attrs & ~7 | rotate90Table[attrs & 7];
                    int rotated = -offsetY - height;
                    offsetY = dx;
                    dx = rotated;
                }
                if (GameCanvas.hasRenderFlag(13) && measuring != 1) {
                    int scaleX = GameCanvas.getScaleX();
                    int scaleY = GameCanvas.getScaleY();
                    dx = dx * scaleX / 100;
                    offsetY = offsetY * scaleY / 100;
                }
                int drawX = x + dx;
                int drawY = y + offsetY;
                if ((attrs & 0x10) != 0) {
                    drawFrame(graphics, mapped, drawX, drawY, attrs & 0xf, options, variant);
                } else {
                    int transform = attrs & 0xf;
                    if (remapSet >= 0) {
                        module = remapTables[remapSet][module];
                    }
                    int moduleW = getModuleWidth(module);
                    int moduleH = getModuleHeight(module);
                    int drawH;
                    int drawW;
                    if ((transform & 4) != 0) {
                        drawH = moduleW;
                        drawW = moduleH;
                    } else {
                        drawH = moduleH;
                        drawW = moduleW;
                    }
                    if (getModuleFlag(module) != 0 && graphics != null) {
                        graphics.setColor(moduleColors[module]);
                        if (GameCanvas.hasRenderFlag(13)) {
                            int scaleX = GameCanvas.getScaleX();
                            int scaleY = GameCanvas.getScaleY();
                            drawW = scaleX * drawW / 100;
                            drawH = drawH * scaleY / 100;
                        }
                        switch (moduleFlags[module]) {
                            case 1:
                                GameCanvas.drawRect(graphics, drawX, drawY, drawW - 1, drawH - 1);
                                break;
                            case 2:
                                if ((moduleColors[module] & ~0xffffff) != -16777216
                                        && (moduleColors[module] & ~0xffffff) != 0) {
                                    GameCanvas.setBlendColor(moduleColors[module]);
                                    GameCanvas.fillBlendRect(graphics, drawX, drawY, drawW, drawH);
                                    break;
                                }
                                GameCanvas.fillRect(graphics, drawX, drawY, drawW, drawH);
                                break;
                            case 3:
                            case 4:
                                {
                                    int shape = findOverride(module);
                                    if (shape != -1) {
                                        int startAngle = this.shapeData[shape];
                                        short arcAngle = this.shapeData[shape + 1];
                                        if ((transform & 1) != 0) {
                                            startAngle = 90 - startAngle;
                                        }
                                        int sweep;
                                        if ((transform & 2) != 0) {
                                            sweep = -arcAngle;
                                            startAngle = -startAngle;
                                        } else {
                                            sweep = arcAngle;
                                        }
                                        if ((transform & 4) != 0) {
                                            startAngle -= 90;
                                        }
                                        if (moduleFlags[module] == 3) {
                                            GameCanvas.drawArc(graphics, drawX, drawY, drawW, drawH, startAngle, sweep);
                                            break;
                                        }
                                        GameCanvas.fillArc(graphics, drawX, drawY, drawW, drawH, startAngle, sweep);
                                    }
                                    break;
                                }
                            case 6:
                            case 7:
                                {
                                    int shape = findOverride(module);
                                    if (shape != -1) {
                                        short firstX = this.shapeData[shape];
                                        int firstY = this.shapeData[shape + 1];
                                        short secondX = this.shapeData[shape + 2];
                                        int secondY = this.shapeData[shape + 3];
                                        int secondDx;
                                        int originX;
                                        int firstDx;
                                        if ((transform & 1) != 0) {
                                            firstDx = -firstX;
                                            secondDx = -secondX;
                                            originX = (GameCanvas.abs(firstDx) > GameCanvas.abs(secondDx)
                                                    ? GameCanvas.abs(firstDx)
                                                    : GameCanvas.abs(secondDx)) + drawX;
                                        } else {
                                            originX = drawX;
                                            secondDx = secondX;
                                            firstDx = firstX;
                                        }
                                        int shiftedY;
                                        if ((transform & 2) != 0) {
                                            firstY = -firstY;
                                            secondY = -secondY;
                                            shiftedY = (GameCanvas.abs(firstY) > GameCanvas.abs(secondY)
                                                    ? GameCanvas.abs(firstY)
                                                    : GameCanvas.abs(secondY)) + drawY;
                                        } else {
                                            shiftedY = drawY;
                                        }
                                        int originY;
                                        int firstDy;
                                        int secondDy;
                                        if ((transform & 4) != 0) {
                                            int extent = GameCanvas.abs(firstY) > GameCanvas.abs(secondY)
                                                    ? GameCanvas.abs(firstY)
                                                    : GameCanvas.abs(secondY);
                                            originY = drawY + (originX - drawX);
                                            firstDy = firstDx;
                                            secondDy = secondDx;
                                            secondDx = -secondY;
                                            originX = drawX - (shiftedY - drawY) + extent;
                                            firstDx = -firstY;
                                        } else {
                                            firstDy = firstY;
                                            secondDy = secondY;
                                            originY = shiftedY;
                                        }
                                        if (moduleFlags[module] == 6) {
                                            GameCanvas.drawLine(graphics, originX, originY, originX + firstDx,
                                                    originY + firstDy);
                                            GameCanvas.drawLine(graphics, originX + firstDx, originY + firstDy,
                                                    originX + secondDx, originY + secondDy);
                                            GameCanvas.drawLine(graphics, originX, originY, originX + secondDx,
                                                    originY + secondDy);
                                            break;
                                        }
                                        GameCanvas.fillTriangle(graphics, originX, originY, firstDx + originX,
                                                firstDy + originY, secondDx + originX, secondDy + originY);
                                    }
                                    break;
                                }
                            case 8:
                                {
                                    int right = drawX + drawW;
                                    int bottom = drawY + drawH;
                                    int left;
                                    if ((transform & 1) != 0) {
                                        left = right;
                                        right = drawX;
                                    } else {
                                        left = drawX;
                                    }
                                    int top;
                                    if ((transform & 2) != 0) {
                                        top = bottom;
                                        bottom = drawY;
                                    } else {
                                        top = drawY;
                                    }
                                    if ((transform & 4) != 0) {
                                        int swap = left;
                                        left = right;
                                        right = swap;
                                    }
                                    GameCanvas.drawLine(graphics, left, top, right, bottom);
                                    break;
                                }
                            case 9:
                                {
                                    int shape = findOverride(module);
                                    if (shape != -1) {
                                        int startColor = moduleColors[module];
                                        int otherColor = this.shapeData[shape] & 0xffff
                                                | this.shapeData[shape + 1] << 16 & ~0xffff;
                                        short direction = this.shapeData[shape + 2];
                                        if ((transform & 1) == 0 || direction >= 2) {
                                            int swap = otherColor;
                                            otherColor = startColor;
                                            startColor = swap;
                                        }
                                        int endColor;
                                        if ((transform & 2) != 0 && direction > 1) {
                                            endColor = otherColor;
                                        } else {
                                            endColor = startColor;
                                            startColor = otherColor;
                                        }
                                        int mode;
                                        if (direction == 0) {
                                            mode = 4;
                                        } else if (direction == 1) {
                                            mode = 8;
                                        } else if (direction == 2) {
                                            mode = 16;
                                        } else {
                                            mode = 32;
                                        }
                                        if ((transform & 4) != 0) {
                                            if (mode == 4) {
                                                mode = 16;
                                            } else if (mode == 8) {
                                                mode = 32;
                                            } else if (mode == 16) {
                                                mode = 8;
                                            } else if (mode == 32) {
                                                mode = 4;
                                            }
                                        }
                                        GameCanvas.fillGradient(graphics, drawX, drawY, drawW, drawH, startColor,
                                                endColor, mode);
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                    } else if (measuring == 1) {
                        if (getModuleFlag(module) == 5) {
                            drawX -= drawW >> 1;
                            drawY -= drawH >> 1;
                        }
                        if (drawX < measureMinX) {
                            measureMinX = drawX;
                        }
                        if (drawY < measureMinY) {
                            measureMinY = drawY;
                        }
                        if (drawX + drawW > measureMaxX) {
                            measureMaxX = drawX + drawW;
                        }
                        if (drawY + drawH > measureMaxY) {
                            measureMaxY = drawY + drawH;
                        }
                    } else if (getModuleFlag(module) == 0 && drawW > 0 && drawH > 0) {
                        if (GameCanvas.hasClip(graphics)) {
                            int clipLeftX = GameCanvas.getClipX(graphics);
                            int clipTopY = GameCanvas.getClipY(graphics);
                            int clipW = GameCanvas.getClipWidth(graphics);
                            int clipH = GameCanvas.getClipHeight(graphics);
                            if (GameCanvas.hasRenderFlag(13)) {
                                int scaleX = GameCanvas.getScaleX();
                                int scaleY = GameCanvas.getScaleY();
                                int scaledW = scaleX * drawW / 100;
                                int scaledH = scaleY * drawH / 100;
                                if (scaledW + drawX < clipLeftX || drawY + scaledH < clipTopY
                                        || drawX >= clipLeftX + clipW || drawY >= clipTopY + clipH) {
                                    continue;
                                }
                            } else if (drawX + drawW < clipLeftX || drawY + drawH < clipTopY
                                    || drawX >= clipLeftX + clipW || drawY >= clipTopY + clipH) {
                                continue;
                            }
                        }
                        int[] pixels = null;
                        if ((formatFlags & 0x1000008) != 0) {
                            ImageData image;
                            if (pixelCacheObjs != null && pixelCacheObjs[this.currentPalette] != null) {
                                image = pixelCacheObjs[this.currentPalette][module];
                            } else {
                                image = null;
                            }
                            if (pixelCacheInts != null && pixelCacheInts[this.currentPalette] != null) {
                                pixels = pixelCacheInts[this.currentPalette][module];
                            }
                            boolean alpha = this.hasAlpha;
                            if ((cacheFlags & 1) != 0) {
                                if (pixels == null) {
                                    pixels = getModulePixels(module);
                                }
                                if (GameCanvas.transformActive && GameCanvas.getTransformMode() != 0) {
                                    pixels = GameCanvas.applyTransform(graphics, pixels, drawX, drawY, moduleW, moduleH,
                                            transform, alpha, hasPartialAlpha);
                                    if (pixels == null) {
                                        continue;
                                    }
                                    alpha = GameCanvas.transformedAlpha;
                                    moduleW = GameCanvas.transformedWidth;
                                    moduleH = GameCanvas.transformedHeight;
                                    transform = 0;
                                }
                                if ((pixels == null ? 0 : 1) != 0) {
                                    GameCanvas.drawRgbEx(graphics, pixels, 0, moduleW, drawX, drawY, moduleW, moduleH,
                                            alpha, alpha, transform, transparentIndex, true);
                                }
                            } else {
                                if (image == null) {
                                    if (pixels == null) {
                                        pixels = getModulePixels(module);
                                    }
                                    if (pixels == null) {
                                        continue;
                                    }
                                    if (GameCanvas.transformActive && GameCanvas.getTransformMode() != 0) {
                                        if (GameCanvas.transformActive && GameCanvas.getTransformMode() != 0) {
                                            pixels = GameCanvas.applyTransform(graphics, pixels, drawX, drawY, moduleW,
                                                    moduleH, transform, alpha, hasPartialAlpha);
                                            if (pixels == null) {
                                                continue;
                                            }
                                            alpha = GameCanvas.transformedAlpha;
                                            moduleW = GameCanvas.transformedWidth;
                                            moduleH = GameCanvas.transformedHeight;
                                            transform = 0;
                                        }
                                        GameCanvas.drawRgbFlipped(graphics, pixels, 0, moduleW, drawX, drawY, moduleW,
                                                moduleH, alpha, alpha, transform);
                                        continue;
                                    }
                                    if (targetPixels != null) {
                                        GameCanvas.drawRgbFlipped(graphics, pixels, 0, moduleW, drawX, drawY, moduleW,
                                                moduleH, alpha, alpha, transform);
                                        continue;
                                    }
                                    if ((transform & 4) != 0) {
                                        image = GameCanvas.createRgbImage(pixels, drawH, drawW, this.hasAlpha);
                                    } else {
                                        image = GameCanvas.createRgbImage(pixels, drawW, drawH, this.hasAlpha);
                                    }
                                }
                                if (GameCanvas.transformActive && GameCanvas.getTransformMode() != 0) {
                                    int[] transformed = GameCanvas.applyTransformImage(graphics, image, drawX, drawY,
                                            moduleW, moduleH, transform, alpha, hasPartialAlpha);
                                    if (transformed != null) {
                                        boolean transformedAlpha = GameCanvas.transformedAlpha;
                                        int transformedWidth = GameCanvas.transformedWidth;
                                        GameCanvas.drawRgb(graphics, transformed, 0, transformedWidth, drawX, drawY,
                                                transformedWidth, GameCanvas.transformedHeight, transformedAlpha);
                                    }
                                } else {
                                    int imageW = getModuleWidth(module);
                                    int imageH = getModuleHeight(module);
                                    if (targetPixels != null) {
                                        int[] buffer = getScratchBuffer(targetPixels);
                                        GameCanvas.getImageRgb(image, buffer, 0, imageW, 0, 0, imageW, imageH);
                                        GameCanvas.drawRgbEx(graphics, buffer, 0, imageW, drawX, drawY, imageW, imageH,
                                                alpha, alpha, transform, -1, false);
                                    } else {
                                        int rotation = rotateTable[transform & 7];
                                        if ((image == null ? 0 : 1) != 0) {
                                            if (rotateTable[transform & 7] == 0) {
                                                graphics.drawImage(image, drawX, drawY, 0);
                                            } else {
                                                graphics.drawRegion(image, 0, 0, imageW, imageH,
                                                        rotateTable[transform & 7], drawX, drawY, 0);
                                            }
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

    final void setLoading(boolean loading) {
        if (loading) {
            cacheFlags |= 1;
        } else {
            cacheFlags &= ~1;
        }
    }

    public final int getAFrameTime(int anim, int aframe) {
        return aframeTimes[animOffsets[anim] + aframe] & 0xff;
    }

    final void enableMirrorMode(boolean enabled) {
        mirrorMode = enabled;
    }

    public final int getAnimFrameCount(int anim) {
        return animFrameCounts[anim] & 0xff;
    }

    final int getAFrameFrame(int anim, int aframe) {
        int entry = animOffsets[anim] + aframe;
        int frame;
        if ((formatFlags & 0x200000) != 0) {
            frame = aframeFrameIdsWide[entry];
        } else {
            frame = aframeFrameIdsSmall[entry] & 0xff;
        }
        return (formatFlags & 0x200000) == 0 ? (aframeFlags[entry] & 0xc0) << 2 | frame : frame;
    }

    public final void copyCachedFrame(int dstFrame, int srcFrame) {
        cachedFrames[dstFrame] = cachedFrames[srcFrame];
    }

    public final int getModuleWidth(int module) {
        return moduleWidths[module] & 0xffff;
    }

    public final int getModuleHeight(int module) {
        return moduleHeights[module] & 0xffff;
    }

    final int getFrameWidth(int frame) {
        return (formatFlags & 0x400) == 0 && (cacheFlags & 4) == 0 ? metricsSmall[(frame << 2) + 2] & 0xff
                : metricsWide[(frame << 2) + 2] & 0xffff;
    }

    final int getFrameHeight(int frame) {
        return (formatFlags & 0x400) == 0 && (cacheFlags & 4) == 0 ? metricsSmall[(frame << 2) + 3] & 0xff
                : metricsWide[(frame << 2) + 3] & 0xffff;
    }

    final int getFrameX(int frame) {
        return (formatFlags & 0x400) == 0 && (cacheFlags & 4) == 0 ? (int) metricsSmall[frame << 2]
                : (int) metricsWide[frame << 2];
    }

    final int getFrameY(int frame) {
        return (formatFlags & 0x400) == 0 && (cacheFlags & 4) == 0 ? (int) metricsSmall[(frame << 2) + 1]
                : (int) metricsWide[(frame << 2) + 1];
    }

    public final int[] getFramePoints(int frame) {
        int count = getFrameModuleCount(frame);
        int points = 0;
        for (int index = 0; index < count; index++) {
            int entry = frameOffsets[frame] + index;
            int attrs = frameAttrs[entry] & 0xff;
            int module;
            if ((formatFlags & 0x100000) != 0) {
                module = fmoduleIdsWide[entry];
            } else {
                module = fmoduleIdsSmall[entry] & 0xff;
            }
            if ((formatFlags & 0x100000) == 0) {
                module |= (attrs & 0xc0) << 2;
            }
            if ((attrs & 0x10) == 0 && getModuleFlag(module) == 5 && (-1 == -1 || -1 == module)) {
                points++;
            }
        }
        int[] result;
        if (points > 0) {
            result = new int[points << 1];
            int total = getFrameModuleCount(frame);
            int out = 0;
            for (int index = 0; index < total; index++) {
                int entry = frameOffsets[frame] + index;
                int attrs = frameAttrs[entry] & 0xff;
                int module;
                if ((formatFlags & 0x100000) != 0) {
                    module = fmoduleIdsWide[entry];
                } else {
                    module = fmoduleIdsSmall[entry] & 0xff;
                }
                if ((formatFlags & 0x100000) == 0) {
                    module |= (attrs & 0xc0) << 2;
                }
                if ((attrs & 0x10) == 0 && getModuleFlag(module) == 5) {
                    result[out] = getFrameDx(frame, index);
                    result[out + 1] = getFrameDy(frame, index);
                    out += 2;
                }
            }
        } else {
            result = null;
        }
        return result;
    }

    final Object getFirstModulePixels(int unused) {
        return getModulePixels(0);
    }
}
