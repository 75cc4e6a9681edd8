/*
 * Runs a fixed-rate game thread on a full-screen canvas and gives game code shared static
 * services: key state, frame timing, 12-bit fixed-point math, drawing helpers and a loader for
 * packed data files. run() calls updateInput and updateState about every 66 ms. paint() latches
 * the key counters into keyHeld, measures frame time and calls the subclass's updateFrame with the
 * canvas context. Each drawing helper goes to SpriteRenderer's software buffer whenever its
 * targetBuffer is set, and to the GfxContext otherwise. Data entries are read through one shared
 * stream whose dataPosition must match the bytes consumed, so seekToChunk can skip forward or
 * reopen to rewind. Entries may be LZMA-packed and are unpacked in memory.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr320;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

/**
 * All state lives in static fields; the constructor overwrites instance, so static code reaches
 * the most recently built object.
 */
public abstract class GameLoop extends BaseCanvas implements Runnable
{
    /**
     * Set by pauseGame and cleared by resumeGame; while it is true, run() idles in 1 ms sleeps and
     * paint draws nothing.
     */
    static boolean paused;
    /**
     * Below zero the loop is stopped. The constructor sets it to -1, startLoop sets it to 0, and a
     * throw from updateFrame or the thread sets it back to -1; run() exits once it is negative.
     */
    static int runState;
    private static long resumeTime;
    /**
     * Set on resume and cleared after each update pass in run().
     */
    static boolean redrawPending;
    private static DisplayHost host;
    /**
     * Keeps paint() from starting while a frame is in progress; it starts true, so paint does
     * nothing until run() clears it on the worker thread.
     */
    private static boolean painting;
    /**
     * Told to shut down when run() ends.
     */
    static AppPlatform platform;
    private static InputStream dataStream;
    /**
     * 1 opens entries as class resources by name, 3 reads from dataBuffer starting at dataOffset;
     * openStream returns null for any other value.
     */
    private static int dataSourceType;
    private static byte[] dataBuffer;
    private static int dataOffset;
    /**
     * Bytes consumed from dataStream since it was opened. Entry offsets are compared against it,
     * so every read path must advance it; closeStream resets it to 0.
     */
    private static int dataPosition;
    /**
     * One past the last entry id in the file set; the last chunk's entry count is derived from it.
     */
    private static short indexEnd;
    /**
     * Byte offsets of the current chunk's entries, one more than the entry count, so entry i spans
     * offsetTable[i] up to offsetTable[i + 1].
     */
    private static int[] offsetTable;
    private static short chunkCount;
    /**
     * First entry id held by each chunk file, ascending; chunk 0 is the named file and chunk k is
     * the name with the suffix ".k".
     */
    private static short[] chunkStarts;
    private static int currentChunk;
    /**
     * Header byte of the entry last sought, reduced by 127 when that byte marked the entry as
     * compressed.
     */
    static int pendingByte;
    private static boolean compressed;
    private static byte[] skipBuffer;
    /**
     * Raw UTF-8 strings filled by loadStrings and decoded by getString.
     */
    private static byte[][] strings;
    private static byte[] compressedInput;
    private static int compressedLength;
    /**
     * Range decoder width and code, held in long so 32-bit unsigned values up to 0xFFFFFFFF stay
     * positive.
     */
    private static long rangeSize;
    private static long rangeCode;
    /**
     * Output of the decompression in progress, sized from the entry header.
     */
    private static byte[] outputBuffer;
    private static int inputPos;
    /**
     * Adaptive bit probabilities out of 2048 (11 bits), each starting at 1024, indexed by the
     * fixed layout offsets used in decompressChunk.
     */
    private static short[] probabilities;
    private static int stringCount;
    private static byte[] stringBytes;
    /**
     * stringOffsets[i] up to stringOffsets[i + 1] bounds string i inside stringBytes; entry 0
     * stays 0.
     */
    private static int[] stringOffsets;
    /**
     * Milliseconds between the last two painted frames, clamped to 0..1000.
     */
    static int frameMillis;
    private static long lastUpdateTime;
    /**
     * Running totals of frame time and frames painted; they are not reset anywhere here.
     */
    static int totalFrameTime;
    static int frameCount;
    static GameLoop instance;
    /**
     * Per-frame snapshot of keyCounter taken in paint: 1 on the first frame of a press, larger
     * while held, negative on the frame after a release, 0 when idle.
     */
    static byte[] keyHeld;
    /**
     * Written by key events between frames: a positive value counts held frames up to 126, and a
     * release negates it.
     */
    private static byte[] keyCounter;
    /**
     * While positive, every frame clears all keys; Integer.MAX_VALUE holds input off without end,
     * and any other value falls by frameMillis each frame.
     */
    private static int countdown;
    /**
     * Maps device key codes to key indices; codes 48 to 57 are the characters '0' to '9', 35 is
     * '#' and 42 is '*'.
     */
    private static Hashtable keyCodeMap;
    private static Hashtable softKeyMap;
    private static Random random;
    /**
     * Quarter-wave table indexed 0 to angle90, filled by loadSineTable; sinOf folds every angle
     * into this range.
     */
    private static int[] sineTable;
    private static String dataName;
    /**
     * When set, readString serves strings from it instead of decoding stringBytes.
     */
    private static String[] stringCache;
    private static ResourceStream resource;
    private static int backgroundColor;
    private static int[] backgroundPixels;
    private static Bitmap backgroundTile;
    public static GfxContext graphics;
    private static GfxContext defaultGraphics;
    private static GfxContext canvasGraphics;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Target period of one run() pass.
     */
    private static int frameIntervalMs;
    private static int clipOffset;
    private static Bitmap cachedImage;
    private static GfxContext cachedGraphics;
    private static boolean enabled;
    private static int sentinel;
    /**
     * Length of both key arrays; every index the key maps return must stay below it.
     */
    private static int keyCount;
    static final int FIXED_ONE = 4096;
    static final int FIXED_HALF = 2048;
    private static int angle90;
    private static int angle180;
    private static int angle270;
    private static int angle360;
    private static int magicConstant;
    /**
     * Bytes consumed by readObject and readFully, which bypass readByte; readObjectAt adds it to
     * dataPosition.
     */
    private static int bytesRead;
    private static String charset;
    private static boolean debugFlag;
    static final boolean ENABLE_LOGGING = false;
    private static boolean modeFlag;
    private static int runMode;
    private static int[][] transformMatrix;
    private static Bitmap backBuffer;
    private static GfxContext backGraphics;
    private static Bitmap frontBuffer;
    private static int originX;
    private static int originY;
    /**
     * Time run() last woke; the next sleep is shortened by the work done since then.
     */
    private long lastSleepTime;
    
    /**
     * Casting the two arguments throws ClassCastException unless they are an AppPlatform and a
     * DisplayHost. runState -1 lets startLoop launch the thread, and painting true keeps paint
     * idle until run() starts. lookupKey tries keyCodeMap first and softKeyMap second, so a code
     * present in both resolves through keyCodeMap.
     */
    public GameLoop(final Object object, final Object o) {
        super();
        GameLoop.instance = this;
        GameLoop.runState = -1;
        GameLoop.painting = true;
        GameLoop.platform = (AppPlatform)object;
        GameLoop.host = (DisplayHost)o;
        this.initHost();
        GameLoop.softKeyMap = new Hashtable();
        GameLoop.keyCodeMap = new Hashtable();
        GameLoop.keyCodeMap.put(new Integer(48), new Integer(6));
        GameLoop.keyCodeMap.put(new Integer(49), new Integer(7));
        GameLoop.keyCodeMap.put(new Integer(50), new Integer(1));
        GameLoop.keyCodeMap.put(new Integer(51), new Integer(9));
        GameLoop.keyCodeMap.put(new Integer(52), new Integer(3));
        GameLoop.keyCodeMap.put(new Integer(53), new Integer(5));
        GameLoop.keyCodeMap.put(new Integer(54), new Integer(4));
        GameLoop.keyCodeMap.put(new Integer(55), new Integer(13));
        GameLoop.keyCodeMap.put(new Integer(56), new Integer(2));
        GameLoop.keyCodeMap.put(new Integer(57), new Integer(15));
        GameLoop.keyCodeMap.put(new Integer(35), new Integer(17));
        GameLoop.keyCodeMap.put(new Integer(42), new Integer(16));
        // Codes -7 and -6 map to indices 18 and 19; paint turns every index of 18 or more into a
        // one-frame press followed by a release.
        GameLoop.keyCodeMap.put(new Integer(-7), new Integer(18));
        GameLoop.keyCodeMap.put(new Integer(-6), new Integer(19));
        GameLoop.softKeyMap.put(new Integer(-5), new Integer(5));
        GameLoop.softKeyMap.put(new Integer(-1), new Integer(1));
        GameLoop.softKeyMap.put(new Integer(-2), new Integer(2));
        GameLoop.softKeyMap.put(new Integer(-3), new Integer(3));
        GameLoop.softKeyMap.put(new Integer(-4), new Integer(4));
        // Starting both clocks here keeps the first frameMillis and the first sleep from being
        // measured from zero.
        GameLoop.lastUpdateTime = System.currentTimeMillis();
        this.lastSleepTime = GameLoop.lastUpdateTime;
    }
    
    /**
     * Decodes one bit with probability index n. The bound is (rangeSize >> 11) times the
     * probability; with rangeSize 0xFFFFFFFF and probability 1024 it is 2097151 * 1024 =
     * 2147482624, about half. A 0 raises the probability by 1/32 of its gap to 2048 (1024 becomes
     * 1056), and a 1 lowers it by 1/32 of itself. When rangeSize falls below 2^24, one more input
     * byte is shifted in so the range keeps 24 bits of precision.
     */
    private static int decodeBit(final int n) {
        final long n2 = (GameLoop.rangeSize >> 11) * GameLoop.probabilities[n];
        int n3;
        if (GameLoop.rangeCode < n2) {
            GameLoop.rangeSize = n2;
            final short[] probabilities = GameLoop.probabilities;
            final int n4 = n;
            probabilities[n4] += (short)(2048 - GameLoop.probabilities[n] >> 5);
            if (GameLoop.rangeSize < 16777216L) {
                GameLoop.rangeCode = (GameLoop.rangeCode << 8 | (GameLoop.compressedInput[GameLoop.inputPos++] & 0xFF));
                GameLoop.rangeSize <<= 8;
            }
            n3 = 0;
        }
        else {
            GameLoop.rangeSize -= n2;
            GameLoop.rangeCode -= n2;
            final short[] probabilities2 = GameLoop.probabilities;
            final int n5 = n;
            probabilities2[n5] -= (short)(GameLoop.probabilities[n] >> 5);
            if (GameLoop.rangeSize < 16777216L) {
                GameLoop.rangeCode = (GameLoop.rangeCode << 8 | (GameLoop.compressedInput[GameLoop.inputPos++] & 0xFF));
                GameLoop.rangeSize <<= 8;
            }
            n3 = 1;
        }
        return n3;
    }
    
    static final void setColor(final int color) {
        GameLoop.graphics.setColor(color);
    }
    
    /**
     * Returns null for a zero-length entry and also when decoding throws. Without a cache, each
     * call decodes from stringBytes: decodeUtf8 handles "UTF-8", and the platform decoder handles
     * any other charset name.
     */
    static String readString(final int n) {
        String s = null;
        if (GameLoop.stringCache != null) {
            s = GameLoop.stringCache[n];
        }
        else {
            try {
                final int n2 = GameLoop.stringOffsets[n + 1] - GameLoop.stringOffsets[n];
                if (n2 == 0) {
                    s = null;
                }
                else if (!GameLoop.charset.equals("UTF-8")) {
                    s = new String(GameLoop.stringBytes, GameLoop.stringOffsets[n], n2, GameLoop.charset);
                }
                else {
                    s = decodeUtf8(GameLoop.stringBytes, GameLoop.stringOffsets[n], n2);
                }
            }
            catch (Exception ex) {}
        }
        return s;
    }
    
    /**
     * Rebuilds the 16 x 16 background tile only when the color changes or no tile exists yet. When
     * SpriteRenderer.pixelBuffer is set, it serves as scratch, so its first 256 entries are
     * overwritten.
     */
    public static void setBackgroundColor(final int color) {
        if (color != GameLoop.backgroundColor || GameLoop.backgroundTile == null) {
            GameLoop.backgroundColor = color;
            GameLoop.backgroundPixels = SpriteRenderer.pixelBuffer;
            if (GameLoop.backgroundPixels == null) {
                GameLoop.backgroundPixels = new int[256];
            }
            // Fills all 256 pixels with the color, counting down from the end.
            for (int i = 256; i > 0; GameLoop.backgroundPixels[--i] = color) {}
            GameLoop.backgroundTile = createImage(GameLoop.backgroundPixels, 16, 16, true);
        }
    }
    
    /**
     * Switches to full-screen mode and makes this canvas the host's current display when a host
     * exists and shows something else.
     */
    private void initHost() {
        this.setFullScreenMode(true);
        if (GameLoop.host != null && GameLoop.host.getCurrent() != this) {
            GameLoop.host.setCurrent(this);
        }
    }
    
    /**
     * Zeros both key arrays up to keyCount; does nothing before startLoop allocates them or after
     * run() frees them.
     */
    public static void clearKeys() {
        if (GameLoop.keyHeld != null && GameLoop.keyCounter != null) {
            for (int i = 0; i < GameLoop.keyCount; ++i) {
                GameLoop.keyHeld[i] = 0;
                GameLoop.keyCounter[i] = 0;
            }
        }
    }
    
    static final int maxOf(final int n, final int n2) {
        return (n > n2) ? n : n2;
    }
    
    static final int minOf(final int n, final int n2) {
        return (n < n2) ? n : n2;
    }
    
    /**
     * random stays null until startLoop creates it.
     */
    static final int nextRandom() {
        return GameLoop.random.nextInt();
    }
    
    /**
     * Reads the current chunk's entry offsets as little-endian 32-bit values from the present
     * stream position, so it must run right where the offsets begin. The entry count is the gap to
     * the next chunk's first id, or to indexEnd for the last chunk, and one extra offset closes
     * the final entry. Example: chunkStarts {0, 50}, indexEnd 80 and currentChunk 1 give 30
     * entries and 31 offsets.
     */
    private static void readOffsetTable() {
        int n;
        if (GameLoop.currentChunk == GameLoop.chunkCount - 1) {
            n = GameLoop.indexEnd - GameLoop.chunkStarts[GameLoop.currentChunk];
        }
        else {
            n = GameLoop.chunkStarts[GameLoop.currentChunk + 1] - GameLoop.chunkStarts[GameLoop.currentChunk];
        }
        GameLoop.offsetTable = new int[n + 1];
        for (int i = 0; i < n + 1; ++i) {
            GameLoop.offsetTable[i] = ((readByte() & 0xFF) | (readByte() & 0xFF) << 8 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24);
        }
    }
    
    /**
     * For the in-memory source (type 3) the buffer is dropped as well as the stream.
     */
    static final void releaseData() {
        closeStream();
        if (GameLoop.dataSourceType == 3) {
            GameLoop.dataBuffer = null;
        }
        System.gc();
    }
    
    /**
     * Setting dataPosition to 0 matches a freshly reopened stream, which seekToChunk relies on
     * when it rewinds by reopening.
     */
    private static final void closeStream() {
        if (GameLoop.dataStream != null) {
            try {
                GameLoop.dataStream.close();
            }
            catch (Exception ex) {}
            GameLoop.dataStream = null;
        }
        GameLoop.dataPosition = 0;
    }
    
    /**
     * Returns the unsigned byte, -1 at end of stream, or 0 if the read throws; dataPosition
     * advances by one in every case, so it counts calls rather than bytes actually delivered.
     */
    static int readByte() {
        int read = 0;
        try {
            read = GameLoop.dataStream.read();
        }
        catch (Exception ex) {}
        ++GameLoop.dataPosition;
        return read;
    }
    
    /**
     * Little-endian unsigned 16-bit value: bytes 0x34 then 0x12 give 0x1234.
     */
    private static int readShort() {
        return (readByte() & 0xFF) | (readByte() & 0xFF) << 8;
    }
    
    static final int getScreenWidth() {
        return GameLoop.screenWidth;
    }
    
    static final int getScreenHeight() {
        return GameLoop.screenHeight;
    }
    
    static final void collectGarbage() {
        System.gc();
    }
    
    static final int currentClipX() {
        return clipX(GameLoop.graphics);
    }
    
    static final int currentClipY() {
        return clipY(GameLoop.graphics);
    }
    
    static final int currentClipWidth() {
        return clipWidth(GameLoop.graphics);
    }
    
    static final int currentClipHeight() {
        return clipHeight(GameLoop.graphics);
    }
    
    /**
     * Decodes every string once into a String array, then frees the raw bytes and offsets. The
     * cache is assigned only after the loop, because readString reads from stringCache whenever it
     * is set.
     */
    private static void cacheStrings() {
        final String[] stringCache = new String[GameLoop.stringCount];
        for (int i = 0; i < GameLoop.stringCount; ++i) {
            stringCache[i] = readString(i);
        }
        GameLoop.stringCache = stringCache;
        GameLoop.stringOffsets = null;
        GameLoop.stringBytes = null;
        System.gc();
    }
    
    /**
     * Resets stringCount along with the arrays, so nothing is left for readString to index.
     */
    static void clearStringCache() {
        if (GameLoop.stringCache != null) {
            for (int i = 0; i < GameLoop.stringCount; ++i) {
                GameLoop.stringCache[i] = null;
            }
            GameLoop.stringCache = null;
        }
        GameLoop.stringOffsets = null;
        GameLoop.stringBytes = null;
        GameLoop.stringCount = 0;
    }
    
    /**
     * Close failures are ignored; the field is cleared either way so the next openResource starts
     * fresh.
     */
    private static void closeResource() {
        if (GameLoop.resource != null) {
            try {
                GameLoop.resource.close();
            }
            catch (ResourceException ex) {}
            GameLoop.resource = null;
        }
    }
    
    /**
     * Loops until n2 bytes are stored from index 0 of array; an exception ends the loop early. n2
     * is added to bytesRead and returned in either case.
     */
    private static int readFully(final InputStream inputStream, final byte[] array, final int n, final int n2) {
        int pos = 0;
        int n3 = n2;
        try {
            while (n3 > 0) {
                final int read = inputStream.read(array, pos, n3);
                n3 -= read;
                pos += read;
            }
        }
        catch (Exception ex) {}
        GameLoop.bytesRead += n2;
        return n2;
    }
    
    public static final GfxContext createGraphics(final Bitmap bitmap) {
        return bitmap.getGraphics();
    }
    
    static final Bitmap createImage(final int[] array, final int n, final int n2, final boolean b) {
        return Bitmap.createRGBImage(array, n, n2, b);
    }
    
    public static final InputStream openClassResource(final Class clazz, final String s) {
        return ResourceLoader.getResourceAsStream(s);
    }
    
    /**
     * Reads one serialized array. The header byte holds the kind in bits 0 to 2, a flag in bit 3
     * for a 16-bit count instead of an 8-bit one, and a width or depth code in bits 4 to 7. Kinds
     * 0 to 2 are flat byte, short and int arrays; higher kinds are arrays of arrays read
     * recursively. Any exception yields null. Example: header 0x12 gives width 1 and kind 2, then
     * one count byte, then an int[] filled from signed 16-bit values.
     */
    private static Object readObject(final InputStream inputStream) {
        Object o = null;
        try {
            final int n = readByteCounted(inputStream);
            final int n2 = n >> 4;
            final int n3 = n & 0x7;
            int n4;
            if ((n & 0x8) != 0x0) {
                n4 = readUnsignedShort(inputStream);
            }
            else {
                n4 = readByteCounted(inputStream);
            }
            switch (n3) {
                case 0: {
                    final byte[] array = new byte[n4];
                    o = array;
                    for (int i = 0; i < n4; ++i) {
                        array[i] = (byte)readByteCounted(inputStream);
                    }
                    break;
                }
                case 1: {
                    final short[] array2 = new short[n4];
                    o = array2;
                    // Width code 0 stores each short as one signed byte; any other code reads
                    // little-endian 16-bit values.
                    if (n2 == 0) {
                        for (int j = 0; j < n4; ++j) {
                            array2[j] = (byte)readByteCounted(inputStream);
                        }
                        break;
                    }
                    for (int k = 0; k < n4; ++k) {
                        array2[k] = (short)readUnsignedShort(inputStream);
                    }
                    break;
                }
                case 2: {
                    final int[] ints = new int[n4];
                    o = ints;
                    // Width 0 reads signed bytes, 1 reads signed 16-bit values, and anything else
                    // reads full little-endian 32-bit ints.
                    if (n2 == 0) {
                        for (int l = 0; l < n4; ++l) {
                            ints[l] = (byte)readByteCounted(inputStream);
                        }
                        break;
                    }
                    if (n2 == 1) {
                        for (int n5 = 0; n5 < n4; ++n5) {
                            ints[n5] = (short)readUnsignedShort(inputStream);
                        }
                        break;
                    }
                    for (int n6 = 0; n6 < n4; ++n6) {
                        ints[n6] = readInt(inputStream);
                    }
                    break;
                }
                // Kinds 3 to 7 build nested arrays. kind & 3 picks the element type (0 byte, 1
                // short, 2 or 3 int); width code 2 makes an array of flat arrays, and any other
                // code makes one level deeper. Each element carries its own header.
                default: {
                    Object[] array3 = null;
                    switch (n3 & 3) {
                        case 0: {
                            if (n2 == 2) {
                                array3 = new byte[n4][];
                            }
                            else {
                                array3 = new byte[n4][][];
                            }
                            o = array3;
                            break;
                        }
                        case 1: {
                            if (n2 == 2) {
                                array3 = new short[n4][];
                            }
                            else {
                                array3 = new short[n4][][];
                            }
                            o = array3;
                            break;
                        }
                        default: {
                            if (n2 == 2) {
                                array3 = new int[n4][];
                            }
                            else {
                                array3 = new int[n4][][];
                            }
                            o = array3;
                            break;
                        }
                    }
                    for (int n7 = 0; n7 < n4; ++n7) {
                        array3[n7] = readObject(inputStream);
                    }
                    break;
                }
            }
        }
        catch (Exception ex) {
            o = null;
        }
        return o;
    }
    
    static final void setCurrentClip(final int n, final int n2, final int n3, final int n4) {
        applyClip(GameLoop.graphics, n, n2, n3, n4);
    }
    
    static final void drawCurrentRoundRect(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        drawRoundRect(GameLoop.graphics, n, n2, n3, n4, n5, n6);
    }
    
    /**
     * Packs the channels as 0xRRGGBB; (255, 128, 0) gives 0xFF8000.
     */
    private static void setRgbColor(final GfxContext gfxContext, final int n, final int n2, final int n3) {
        gfxContext.setColor(n3 | n << 16 | n2 << 8);
    }
    
    /**
     * In software mode, width and height are first turned into right and bottom edges,
     * intersected, then turned back. Example: clip (0,0,100,100) with rect (50,60,100,100) gives
     * right 100 and bottom 100, so the clip becomes (50,60,50,40).
     */
    static final void intersectClip(final GfxContext gfxContext, final int n, final int n2, final int n3, final int n4) {
        if (SpriteRenderer.targetBuffer != null) {
            SpriteRenderer.clipWidth += SpriteRenderer.clipX;
            SpriteRenderer.clipHeight += SpriteRenderer.clipY;
            final int n5 = n + n3;
            final int n6 = n2 + n4;
            SpriteRenderer.clipX = ((SpriteRenderer.clipX > n) ? SpriteRenderer.clipX : n);
            SpriteRenderer.clipY = ((SpriteRenderer.clipY > n2) ? SpriteRenderer.clipY : n2);
            SpriteRenderer.clipWidth = ((SpriteRenderer.clipWidth < n5) ? SpriteRenderer.clipWidth : n5);
            SpriteRenderer.clipHeight = ((SpriteRenderer.clipHeight < n6) ? SpriteRenderer.clipHeight : n6);
            SpriteRenderer.clipWidth -= SpriteRenderer.clipX;
            SpriteRenderer.clipHeight -= SpriteRenderer.clipY;
        }
        else {
            gfxContext.clipRect(n, n2, n3, n4);
        }
    }
    
    static final void fillRoundRect(final GfxContext gfxContext, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        gfxContext.fillRoundRect(n, n2, n3, n4, 5, 5);
    }
    
    /**
     * Fills the rectangle with a linear blend from color n5 to n6 by drawing one-pixel lines. n7
     * picks where n5 starts: 4 at the right edge, 8 at the left, 16 at the bottom, 32 at the top;
     * other values draw nothing. Each channel steps in 16.16 fixed point by (delta << 16) / (span
     * - 1) per line, so the far edge reaches n6. Example: n7 8 with width 11 and red going from 0
     * to 255 steps by 1671168, and after 10 steps red is 255.
     */
    public static void fillGradient(final GfxContext gfxContext, int n, int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        final int n8 = n5 >> 16 & 0xFF;
        final int n9 = n5 >> 8 & 0xFF;
        final int n10 = n5 & 0xFF;
        final int n11 = (n6 >> 16 & 0xFF) - n8;
        final int n12 = (n6 >> 8 & 0xFF) - n9;
        final int n13 = (n6 & 0xFF) - n10;
        // Inclusive right and bottom edges.
        int n14 = n + n3 - 1;
        int n15 = n2 + n4 - 1;
        int i = n8 << 16;
        int j = n9 << 16;
        int k = n10 << 16;
        if (n7 == 4) {
            final int n16 = n14 - n;
            final int n17 = (n11 << 16) / n16;
            final int n18 = (n12 << 16) / n16;
            final int n19 = (n13 << 16) / n16;
            while (n14 >= n) {
                setRgbColor(gfxContext, i >> 16, j >> 16, k >> 16);
                drawLine(gfxContext, n14, n2, n14, n15);
                i += n17;
                j += n18;
                k += n19;
                --n14;
            }
        }
        else if (n7 == 8) {
            final int n20 = n14 - n;
            final int n21 = (n11 << 16) / n20;
            final int n22 = (n12 << 16) / n20;
            final int n23 = (n13 << 16) / n20;
            while (n <= n14) {
                setRgbColor(gfxContext, i >> 16, j >> 16, k >> 16);
                drawLine(gfxContext, n, n2, n, n15);
                i += n21;
                j += n22;
                k += n23;
                ++n;
            }
        }
        else if (n7 == 16) {
            final int n24 = n15 - n2;
            final int n25 = (n11 << 16) / n24;
            final int n26 = (n12 << 16) / n24;
            final int n27 = (n13 << 16) / n24;
            while (n15 >= n2) {
                setRgbColor(gfxContext, i >> 16, j >> 16, k >> 16);
                drawLine(gfxContext, n, n15, n14, n15);
                i += n25;
                j += n26;
                k += n27;
                --n15;
            }
        }
        else if (n7 == 32) {
            final int n28 = n15 - n2;
            final int n29 = (n11 << 16) / n28;
            final int n30 = (n12 << 16) / n28;
            final int n31 = (n13 << 16) / n28;
            while (n2 <= n15) {
                setRgbColor(gfxContext, i >> 16, j >> 16, k >> 16);
                drawLine(gfxContext, n, n2, n14, n2);
                i += n29;
                j += n30;
                k += n31;
                ++n2;
            }
        }
    }
    
    /**
     * Clips a pixel block to the area from (0,0) to (n, n2) before calling drawRGB. n3 is the row
     * stride, (n4, n5) the source start, (n6, n7) the target position, and n8 by n9 the size. A
     * negative x or y moves the source start forward and shrinks the block; a block reaching past
     * the limit is cut at it. Nothing is drawn when the block or the current clip lies wholly
     * outside. Example: x -5 with width 20 moves the source start by 5 and draws 15 columns at x
     * 0.
     */
    private static void drawPixelBlock(final GfxContext gfxContext, final int n, final int n2, final int[] array, final int n3, final int n4, final int n5, int n6, int n7, int n8, int n9, final boolean b) {
        int n10 = n4 + n5 * n3;
        if (n6 < n && n6 + n8 > 0 && n7 < n2 && n7 + n9 > 0) {
            final int clipX = clipX(GameLoop.graphics);
            final int clipY = clipY(GameLoop.graphics);
            final int clipWidth = clipWidth(GameLoop.graphics);
            final int clipHeight = clipHeight(GameLoop.graphics);
            if (clipX < n && clipX + clipWidth > 0 && clipY < n2 && clipY + clipHeight > 0) {
                int n11;
                if (n6 <= 0) {
                    n11 = 0;
                    n10 -= n6;
                    n8 += n6;
                }
                else {
                    n11 = n6;
                }
                final int n12 = (n11 + n8 >= n) ? (n - n11) : n8;
                if (n7 + n9 >= n2) {
                    n9 = n2 - n7;
                }
                int n13;
                if (n7 <= 0) {
                    n9 += n7;
                    n13 = 0;
                    n10 -= n7 * n3;
                }
                else {
                    n13 = n7;
                }
                gfxContext.drawRGB(array, n10, n3, n11, n13, n12, n9, b);
            }
        }
    }
    
    /**
     * The software path copies the bitmap in horizontal bands through SpriteRenderer's scratch
     * buffer. Example: a 4096-int buffer and width 100 give 40 rows per band, so a 100-row image
     * goes as 40, 40, then 20 rows. On the hardware path, drawing exceptions are ignored.
     */
    static final void drawImage(final GfxContext gfxContext, final Bitmap bitmap, final int n, final int n2, final int n3) {
        if (SpriteRenderer.targetBuffer != null) {
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            // Anchor 20 (top-left) leaves the position unchanged.
            final int n4 = n;
            final int n5 = n2;
            final int[] scratchBuffer = SpriteRenderer.getScratchBuffer((int[])null);
            // Rows that fit in the scratch buffer at this width; the loop ends once no rows
            // remain.
            int n6 = scratchBuffer.length / width;
            int n7 = 0;
            while (n6 != 0) {
                if (n6 >= height - n7) {
                    n6 = height - n7;
                }
                blitPixels(bitmap, scratchBuffer, 0, width, 0, n7, width, n6);
                drawPixels(gfxContext, scratchBuffer, 0, width, n4, n5 + n7, width, n6, false);
                n7 += n6;
            }
        }
        else {
            try {
                gfxContext.drawImage(bitmap, n, n2, 20);
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Passes b2 true and no transform.
     */
    static final void drawPixels(final GfxContext gfxContext, final int[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b) {
        drawPixelsWithMode(gfxContext, array, n, n2, n3, n4, n5, n6, b, true, 0);
    }
    
    /**
     * Passing -1 as n8 keeps the software path out of mode 3.
     */
    static final void drawPixelsWithMode(final GfxContext gfxContext, final int[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b, final boolean b2, final int n7) {
        drawPixelsFull(gfxContext, array, n, n2, n3, n4, n5, n6, b, b2, n7, -1, true);
    }
    
    /**
     * In software mode, a non-negative n8 selects SpriteRenderer mode 3 and is passed through;
     * otherwise the mode is 0 without b, 1 with b alone, and 2 with b and b2. With a GfxContext, a
     * non-zero n7 first runs SpriteRenderer.transformPixels. When bit 0x4 is set, the drawn width
     * and height swap and the row stride becomes the original height; otherwise stride and size
     * are kept.
     */
    static final void drawPixelsFull(final GfxContext gfxContext, final int[] array, final int n, int n2, final int n3, final int n4, final int n5, int n6, final boolean b, final boolean b2, final int n7, final int n8, final boolean b3) {
        if (SpriteRenderer.targetBuffer != null) {
            if (n8 >= 0) {
                SpriteRenderer.drawPixels(SpriteRenderer.targetBuffer, SpriteRenderer.targetWidth, SpriteRenderer.targetHeight, SpriteRenderer.targetScanline, n3, n4, array, n5, n6, 3, n7, n8);
            }
            else {
                SpriteRenderer.drawPixels(SpriteRenderer.targetBuffer, SpriteRenderer.targetWidth, SpriteRenderer.targetHeight, SpriteRenderer.targetScanline, n3, n4, array, n5, n6, b ? (b2 ? 2 : 1) : 0, n7, -1);
            }
        }
        else {
            int n9;
            int n10;
            int[] array2;
            if (n7 != 0) {
                if ((n7 & 0x4) != 0x0) {
                    n10 = n6;
                    n9 = n5;
                }
                else {
                    n10 = n2;
                    n9 = 0;
                    n2 = n6;
                    n6 = n5;
                }
                array2 = SpriteRenderer.transformPixels(array, n6, n2, n7);
                if ((n7 & 0x4) == 0x0) {
                    n9 = n2;
                }
            }
            else {
                n9 = n6;
                n6 = n5;
                n10 = n2;
                array2 = array;
            }
            // The source offset is split into column and row by the stride; offset 250 with stride
            // 100 starts at column 50, row 2. The default context is bounded by the screen size,
            // and any other context by the right and bottom edges of its clip.
            if (gfxContext == GameLoop.defaultGraphics) {
                final int n11 = n % n10;
                final int n12 = n / n10;
                drawPixelBlock(gfxContext, GameLoop.screenWidth, GameLoop.screenHeight, array2, n10, n11, n12, n3, n4, n6, n9, b);
            }
            else {
                drawPixelBlock(gfxContext, gfxContext.getClipX() + gfxContext.getClipWidth(), gfxContext.getClipY() + gfxContext.getClipHeight(), array2, n10, n % n10, n / n10, n3, n4, n6, n9, b);
            }
        }
    }
    
    public static final void blitPixels(final Bitmap bitmap, final int[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        bitmap.getRGB(array, n, n2, n3, n4, n5, n6);
    }
    
    static void copyArray(final Object src, final int srcPos, final Object dest, final int destPos, final int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }
    
    /**
     * Loads entry n of file s as the string table. The first seekToChunk only learns whether the
     * entry is packed. For a non-empty entry its header byte is then already consumed, so the seek
     * inside decompressChunk reopens the stream and skips from the start. The stream is released
     * before cacheStrings turns the bytes into Strings.
     */
    static void loadData(final String s, final int n) {
        clearStringCache();
        openDataFile(s);
        seekToChunk(n);
        if (GameLoop.compressed) {
            readStringTable(new ByteArrayInputStream(decompressChunk(n)));
        }
        else {
            readStringTable(GameLoop.dataStream);
        }
        releaseData();
        cacheStrings();
    }
    
    /**
     * Entry 0 of file s becomes sineTable; entry 1 is also read and its value dropped.
     */
    static void loadSineTable(final String s, final int n, final int n2) {
        openDataFile(s);
        GameLoop.sineTable = (int[])readObjectAt(0);
        readObjectAt(1);
        releaseData();
    }
    
    /**
     * Keeps a single record: record 1 is overwritten when the store already has records, and
     * otherwise the array is added as the first one. The store is closed whether or not the write
     * succeeds.
     */
    static void saveResource(final String s, final byte[] array) {
        final int length = array.length;
        try {
            openResource(s);
            if (GameLoop.resource.getRecordCount() > 0) {
                GameLoop.resource.setRecord(1, array, 0, length);
            }
            else {
                GameLoop.resource.addRecord(array, 0, length);
            }
            closeResource();
        }
        catch (ResourceException ex) {
            closeResource();
        }
    }
    
    /**
     * Binds device key code n to key index n2, replacing any earlier binding for that code; the
     * index must stay below keyCount.
     */
    public static void mapKey(final boolean b, final int n, final int n2) {
        final Integer value = new Integer(n);
        final Hashtable keyCodeMap = GameLoop.keyCodeMap;
        if ((Integer)keyCodeMap.get(value) != null) {
            keyCodeMap.remove(value);
        }
        keyCodeMap.put(value, new Integer(n2));
    }
    
    /**
     * Counts only real bytes, so an end-of-stream -1 does not raise bytesRead.
     */
    private static int readByteCounted(final InputStream inputStream) throws IOException {
        final int read = inputStream.read();
        if (read >= 0) {
            ++GameLoop.bytesRead;
        }
        return read;
    }
    
    /**
     * Fills n2 bytes from the shared dataStream starting at index 0, and advances dataPosition by
     * n2 even when a read throws part way.
     */
    private static int readIntoBuffer(final byte[] array, final int n, final int n2) {
        int n3 = 0;
        int length = n2;
        try {
            while (length > 0) {
                final int read = GameLoop.dataStream.read(array, n3, length);
                length -= read;
                n3 += read;
            }
        }
        catch (Exception ex) {}
        GameLoop.dataPosition += n2;
        return n2;
    }
    
    static final void drawCurrentLine(final int n, final int n2, final int n3, final int n4) {
        drawLine(GameLoop.graphics, n, n2, n3, n4);
    }
    
    /**
     * In software rendering the clip lives in SpriteRenderer's fields; otherwise the context's
     * clip is replaced outright rather than intersected.
     */
    static final void applyClip(final GfxContext gfxContext, final int n, final int n2, final int n3, final int n4) {
        if (SpriteRenderer.targetBuffer != null) {
            SpriteRenderer.clipX = n;
            SpriteRenderer.clipY = n2;
            SpriteRenderer.clipWidth = n3;
            SpriteRenderer.clipHeight = n4;
        }
        else {
            gfxContext.setClip(n, n2, n3, n4);
        }
    }
    
    static final void drawArc(final GfxContext gfxContext, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        gfxContext.drawArc(n, n2, n3, n4, n5, n6);
    }
    
    private static int readUnsignedShort(final InputStream inputStream) throws IOException {
        return (readByteCounted(inputStream) & 0xFF) | (readByteCounted(inputStream) & 0xFF) << 8;
    }
    
    /**
     * Decodes 1-, 2- and 3-byte UTF-8 sequences into chars, with the char array sized to the byte
     * count, the most chars the input can yield. A malformed lead or continuation byte ends
     * decoding and returns the empty starting value instead of a partial string. Example: bytes
     * 0xC3 0xA9 give ((0xC3 & 0x1F) << 6) | (0xA9 & 0x3F) = 233, which is 'é'.
     */
    private static String decodeUtf8(final byte[] array, int n, final int n2) {
        final char[] value = new char[n2];
        final int n3 = n + n2;
        int n4 = 0;
        String s = "";
        while (n < n3) {
            if ((array[n] & 0x80) == 0x0) {
                value[n4] = (char)array[n];
                ++n;
            }
            else if ((array[n] & 0xE0) == 0xE0 && n + 2 < n3 && (array[n + 1] & 0xC0) == 0x80 && (array[n + 2] & 0xC0) == 0x80) {
                value[n4] = (char)(((array[n] & 0xF) << 12) | ((array[n + 1] & 0x3F) << 6) | (array[n + 2] & 0x3F));
                n += 3;
            }
            else {
                if ((array[n] & 0xC0) != 0xC0 || n + 1 >= n3 || (array[n + 1] & 0xC0) != 0x80) {
                    return s;
                }
                value[n4] = (char)(((array[n] & 0x1F) << 6) | (array[n + 1] & 0x3F));
                n += 2;
            }
            ++n4;
        }
        s = new String(value, 0, n4);
        return s;
    }
    
    static final void fillCurrentRect(final int n, final int n2, final int n3, final int n4) {
        fillRect(GameLoop.graphics, n, n2, n3, n4);
    }
    
    /**
     * null restores defaultGraphics, the canvas context that paint installs.
     */
    static final void setCurrentGraphics(final GfxContext gfxContext) {
        if (gfxContext == null) {
            GameLoop.graphics = GameLoop.defaultGraphics;
        }
        else {
            GameLoop.graphics = gfxContext;
        }
    }
    
    /**
     * In software mode the context still supplies the color, with the alpha byte forced to opaque;
     * fillRect and drawRect do the same.
     */
    static final void drawLine(final GfxContext gfxContext, final int n, final int n2, final int n3, final int n4) {
        if (SpriteRenderer.targetBuffer != null) {
            SpriteRenderer.drawLine(SpriteRenderer.targetBuffer, SpriteRenderer.targetWidth, SpriteRenderer.targetHeight, SpriteRenderer.targetScanline, n, n2, n3, n4, 0xFF000000 | gfxContext.getColor());
        }
        else {
            gfxContext.drawLine(n, n2, n3, n4);
        }
    }
    
    static final void fillArc(final GfxContext gfxContext, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        gfxContext.fillArc(n, n2, n3, n4, n5, n6);
    }
    
    /**
     * The clip getters read SpriteRenderer's clip while a software target is set, so they match
     * what applyClip wrote.
     */
    static final int clipX(final GfxContext gfxContext) {
        return (SpriteRenderer.targetBuffer != null) ? SpriteRenderer.clipX : gfxContext.getClipX();
    }
    
    /**
     * Little-endian signed 32-bit value built from four counted bytes.
     */
    private static int readInt(final InputStream inputStream) throws IOException {
        return (readByteCounted(inputStream) & 0xFF) | (readByteCounted(inputStream) & 0xFF) << 8 | (readByteCounted(inputStream) & 0xFF) << 16 | (readByteCounted(inputStream) & 0xFF) << 24;
    }
    
    static final void drawCurrentRect(final int n, final int n2, final int n3, final int n4) {
        drawRect(GameLoop.graphics, n, n2, n3, n4);
    }
    
    static final void fillRect(final GfxContext gfxContext, final int n, final int n2, final int n3, final int n4) {
        if (SpriteRenderer.targetBuffer != null) {
            SpriteRenderer.fillRect(SpriteRenderer.targetBuffer, SpriteRenderer.targetWidth, SpriteRenderer.targetHeight, SpriteRenderer.targetScanline, n, n2, n3, n4, 0xFF000000 | gfxContext.getColor());
        }
        else {
            gfxContext.fillRect(n, n2, n3, n4);
        }
    }
    
    static final void drawRoundRect(final GfxContext gfxContext, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        gfxContext.drawRoundRect(n, n2, n3, n4, n5, n6);
    }
    
    static final int clipY(final GfxContext gfxContext) {
        return (SpriteRenderer.targetBuffer != null) ? SpriteRenderer.clipY : gfxContext.getClipY();
    }
    
    /**
     * Layout: a 32-bit count, then count cumulative end offsets (the start offset 0 is implied),
     * then the string bytes, whose length is the last offset. Returns the bytes consumed, which is
     * the text length plus 4 for each of the count+1 words. Example: 3 strings over 20 bytes give
     * 20 + 16 = 36.
     */
    private static int readStringTable(final InputStream inputStream) {
        try {
            GameLoop.stringCount = readInt(inputStream);
            GameLoop.stringOffsets = new int[GameLoop.stringCount + 1];
            for (int i = 1; i < GameLoop.stringCount + 1; ++i) {
                GameLoop.stringOffsets[i] = readInt(inputStream);
            }
            GameLoop.stringBytes = new byte[GameLoop.stringOffsets[GameLoop.stringCount]];
            readFully(inputStream, GameLoop.stringBytes, 0, GameLoop.stringBytes.length);
        }
        catch (Exception ex) {}
        return GameLoop.stringBytes.length + (GameLoop.stringCount + 1 << 2);
    }
    
    static final void drawRect(final GfxContext gfxContext, final int n, final int n2, final int n3, final int n4) {
        if (SpriteRenderer.targetBuffer != null) {
            SpriteRenderer.drawRect(SpriteRenderer.targetBuffer, SpriteRenderer.targetWidth, SpriteRenderer.targetHeight, SpriteRenderer.targetScanline, n, n2, n3, n4, 0xFF000000 | gfxContext.getColor());
        }
        else {
            gfxContext.drawRect(n, n2, n3, n4);
        }
    }
    
    static final int clipWidth(final GfxContext gfxContext) {
        return (SpriteRenderer.targetBuffer != null) ? SpriteRenderer.clipWidth : gfxContext.getClipWidth();
    }
    
    /**
     * Intersects the rectangle with the current clip and tiles the 16 x 16 background tile across
     * it. Example: rect (10,10,40,20) inside a full-screen clip draws columns at x 10, 26 and 42
     * and rows at y 10 and 26, six tiles in all.
     */
    public static void fillTiledRect(final GfxContext gfxContext, final int n, final int n2, final int n3, final int n4) {
        final int clipX = clipX(gfxContext);
        final int clipY = clipY(gfxContext);
        final int clipWidth = clipWidth(gfxContext);
        final int clipHeight = clipHeight(gfxContext);
        final int n5 = (n > clipX) ? n : clipX;
        final int n6 = (n2 > clipY) ? n2 : clipY;
        int n7 = ((n + n3 < clipX + clipWidth) ? (n + n3) : (clipX + clipWidth)) - n5;
        int n8 = ((n2 + n4 < clipY + clipHeight) ? (n2 + n4) : (clipY + clipHeight)) - n6;
        if (n7 > 0 && n8 > 0) {
            // Narrowing the clip cuts the partial tiles at the edges; the caller's clip is
            // restored afterwards.
            applyClip(gfxContext, n5, n6, n7, n8);
            final int n9 = n7 + n5;
            n7 = n8 + n6;
            n8 = n5;
            while (n8 < n9) {
                for (int i = n6; i < n7; i += 16) {
                    drawImage(gfxContext, GameLoop.backgroundTile, n8, i, 20);
                }
                n8 += 16;
            }
            applyClip(gfxContext, clipX, clipY, clipWidth, clipHeight);
        }
    }
    
    /**
     * Returns a value from n up to but not including n2; with n 5 and n2 10, the absolute random
     * value mod 5 plus 5 gives 5 to 9. Equal bounds return n2 without drawing a number.
     */
    static int randomRange(final int n, int n2) {
        if (n2 != n) {
            final int nextInt = GameLoop.random.nextInt();
            n2 = ((nextInt < 0) ? (-nextInt) : nextInt) % (n2 - n) + n;
        }
        return n2;
    }
    
    static final int clipHeight(final GfxContext gfxContext) {
        return (SpriteRenderer.targetBuffer != null) ? SpriteRenderer.clipHeight : gfxContext.getClipHeight();
    }
    
    /**
     * Unknown codes, and every code before the maps exist, give index 0, so all unmapped keys
     * share that slot.
     */
    private static byte lookupKey(final int n) {
        final Integer value = new Integer(n);
        byte byteValue;
        if (GameLoop.keyCodeMap == null) {
            byteValue = 0;
        }
        else {
            final Integer n2 = (Integer)GameLoop.keyCodeMap.get(value);
            if (n2 != null) {
                byteValue = n2.byteValue();
            }
            else {
                final Integer n3 = (Integer)GameLoop.softKeyMap.get(value);
                if (n3 != null) {
                    byteValue = n3.byteValue();
                }
                else {
                    byteValue = 0;
                }
            }
        }
        return byteValue;
    }
    
    /**
     * Multiplies 12-bit fixed-point values with rounding, using a long product against overflow:
     * 6144 (1.5) times 2048 (0.5) gives (12582912 + 2048) >> 12 = 3072 (0.75).
     */
    static final int fixedMultiply(final int n, final int n2) {
        return (int)((long)n * n2 + 2048L >> 12);
    }
    
    /**
     * True when there is a software target or a context to draw on.
     */
    static final boolean isGraphicsReady(final GfxContext gfxContext) {
        return SpriteRenderer.targetBuffer != null || gfxContext != null;
    }
    
    /**
     * Divides in 12-bit fixed point with one extra bit for rounding to nearest: 4096 / 12288 gives
     * ((4096 << 13) / 12288 + 1) >> 1 = (2730 + 1) >> 1 = 1365, about 1/3.
     */
    static final int fixedDivide(final int n, final int n2) {
        return (int)((((long)n << 12 << 1) / n2 + 1L)) >> 1;
    }
    
    /**
     * Clears one key's snapshot and counter, so it reads as idle until pressed again.
     */
    public static void resetKey(final int n) {
        GameLoop.keyHeld[n] = 0;
        GameLoop.keyCounter[n] = 0;
    }
    
    /**
     * Opens file set s as a class resource and reads its index header: two little-endian shorts,
     * indexEnd and chunkCount, then chunkCount first-entry ids, then chunk 0's offset table. If s
     * is already open, it returns at once and keeps the stream and position; seekToChunk clears
     * dataName first to force a reread. The header goes through readByte, so dataPosition counts
     * it and offsets are positions from the file start.
     */
    static final void openDataFile(final String s) {
        GameLoop.dataSourceType = 1;
        if (GameLoop.dataName != null && s != null && s.compareTo(GameLoop.dataName) == 0) {
            return;
        }
        releaseData();
        GameLoop.dataName = s;
        GameLoop.dataBuffer = null;
        GameLoop.dataOffset = 0;
        GameLoop.dataStream = openStream(GameLoop.dataName);
        GameLoop.indexEnd = (short)readShort();
        GameLoop.chunkCount = (short)readShort();
        GameLoop.chunkStarts = new short[GameLoop.chunkCount];
        for (int i = 0; i < GameLoop.chunkCount; ++i) {
            GameLoop.chunkStarts[i] = (short)readShort();
        }
        GameLoop.currentChunk = 0;
        readOffsetTable();
    }
    
    /**
     * Type 3 streams the in-memory buffer from dataOffset to its end; type 1 loads the named
     * resource.
     */
    private static InputStream openStream(final String s) {
        InputStream inputStream = null;
        if (GameLoop.dataSourceType == 3) {
            inputStream = new ByteArrayInputStream(GameLoop.dataBuffer, GameLoop.dataOffset, GameLoop.dataBuffer.length - GameLoop.dataOffset);
        }
        else if (GameLoop.dataSourceType == 1) {
            inputStream = openClassResource("".getClass(), s);
        }
        return inputStream;
    }
    
    /**
     * The key queries index keyHeld directly and throw if called before startLoop or after run()
     * ends: held means any positive count, pressed means the first frame only, and released means
     * the frame after release.
     */
    public static boolean isKeyHeld(final int n) {
        return GameLoop.keyHeld[n] > 0;
    }
    
    /**
     * Loads a second string file once: a count byte, then for each string a length byte and that
     * many bytes. The shared stream and dataPosition are saved and restored around it, so a data
     * file being read keeps its place.
     */
    static void loadStrings(final String s) {
        if (GameLoop.strings == null) {
            final InputStream previous = GameLoop.dataStream;
            final int previousPosition = GameLoop.dataPosition;
            GameLoop.dataStream = openStream(s);
            final int count = readByte();
            GameLoop.strings = new byte[count][];
            for (int i = 0; i < count; ++i) {
                final int length = readByte();
                GameLoop.strings[i] = new byte[length];
                readIntoBuffer(GameLoop.strings[i], 0, length);
            }
            try {
                GameLoop.dataStream.close();
            }
            catch (Exception ex) {}
            GameLoop.dataStream = previous;
            GameLoop.dataPosition = previousPosition;
        }
    }
    
    public static boolean isKeyPressed(final int n) {
        return GameLoop.keyHeld[n] == 1;
    }
    
    /**
     * Reads n2 bits, most significant first, through a tree of probabilities at base n; the node
     * index doubles and adds the bit at each step, and 2^n2 is subtracted at the end. Example: n2
     * 3 with bits 1, 0, 1 walks nodes 1, 3, 6, 13 and returns 13 - 8 = 5.
     */
    private static int decodeBitTree(final int n, final int n2) {
        int n3 = 1;
        for (int i = n2; i > 0; --i) {
            n3 = decodeBit(n3 + n) + (n3 << 1);
        }
        return n3 - (1 << n2);
    }
    
    static final void setCharset(final String charset) {
        GameLoop.charset = charset;
    }
    
    public static boolean isKeyReleased(final int n) {
        return GameLoop.keyHeld[n] < 0;
    }
    
    static final int toFixed(final int n) {
        return n << 12;
    }
    
    /**
     * Decodes a length with three trees at base n. Choice bit 0 gives 0 to 7 from the low tree of
     * position state n2, bits 1 then 0 give 8 to 15 from the mid tree, and bits 1 then 1 give 16
     * to 271 from the 8-bit high tree; decompressChunk adds 2.
     */
    private static int decodeDistance(final int n, final int n2) {
        int decodeBitTree;
        if (decodeBit(n) == 0) {
            decodeBitTree = decodeBitTree(n + 2 + (n2 << 3), 3);
        }
        else if (decodeBit(n + 1) == 0) {
            decodeBitTree = 8 + decodeBitTree(n + 130 + (n2 << 3), 3);
        }
        else {
            decodeBitTree = 16 + decodeBitTree(n + 258, 8);
        }
        return decodeBitTree;
    }
    
    private static void openResource(final String s) {
        GameLoop.resource = ResourceStream.open(s, true);
    }
    
    /**
     * Rounds 12-bit fixed point to the nearest integer: 6144 gives 2, 6143 gives 1.
     */
    static final int fixedRound(final int n) {
        return n + 2048 >> 12;
    }
    
    /**
     * Reads n2 bits, least significant first, through a probability tree at base n; bits 1, 1, 0
     * give 3.
     */
    private static int decodeDirect(final int n, final int n2) {
        int result = 0;
        int n3 = 1;
        for (int i = 0; i < n2; ++i) {
            final int decodeBit = decodeBit(n + n3);
            n3 = (n3 << 1) + decodeBit;
            result |= decodeBit << i;
        }
        return result;
    }
    
    static byte[] readResource(final String s) {
        return loadResource(s);
    }
    
    /**
     * Converts degrees to 2048-per-turn units with truncation: 90 gives 512, 45 gives 256, 1 gives
     * 5.
     */
    static final int degreesToIndex(final int n) {
        return GameLoop.FIXED_HALF * n / 360;
    }
    
    public static final Bitmap createBlankImage(final int n, final int n2) {
        return Bitmap.createImage(320, 240);
    }
    
    /**
     * Returns record 1, or null when the store is empty or cannot be opened; the store is closed
     * in every case.
     */
    private static byte[] loadResource(final String s) {
        byte[] data = null;
        try {
            openResource(s);
            data = ((GameLoop.resource.getRecordCount() > 0) ? GameLoop.resource.getRecord(1) : null);
        }
        catch (ResourceException ex) {}
        closeResource();
        return data;
    }
    
    /**
     * Uses the quarter-turn shift, so cosOf(0) equals sinOf(512), the table's last entry.
     */
    static final int cosOf(final int n) {
        return sinOf(GameLoop.angle90 - n);
    }
    
    /**
     * Folds any angle into the quarter-wave table. The sign of n is dropped, the value is masked
     * to one turn (a mask works because 2048 is a power of two), and the result is mirrored or
     * negated by quadrant. Example: 1536 (270 degrees) lands in the third quadrant and returns
     * -sineTable[512]; 2560 masks to 512.
     */
    static int sinOf(int n) {
        if (n < 0) {
            n = -n;
        }
        final int n2 = n & GameLoop.angle360 - 1;
        int n3;
        if (n2 <= GameLoop.angle90) {
            n3 = GameLoop.sineTable[n2];
        }
        else if (n2 < GameLoop.angle180) {
            n3 = -GameLoop.sineTable[GameLoop.angle180 - n2];
        }
        else if (n2 <= GameLoop.angle270) {
            n3 = -GameLoop.sineTable[n2 - GameLoop.angle180];
        }
        else {
            n3 = GameLoop.sineTable[GameLoop.angle360 - n2];
        }
        return n3;
    }
    
    /**
     * Bit-by-bit square root in 12-bit fixed point. The trial bit halves on each of 23 steps while
     * the remainder doubles, which carries the root past its integer bits into fractional ones;
     * the final shift by 10 leaves it in 12-bit form. 0 and 4096 (1.0) are their own roots and
     * return at once. Example: 16384 (4.0) gives 8192 (2.0).
     */
    static int fixedSqrt(final int n) {
        if (n == 0 || n == GameLoop.FIXED_ONE) {
            return n;
        }
        long n2 = n;
        long n3 = 0L;
        for (long n4 = 1073741824L; n4 >= 256L; n4 >>= 1) {
            final long n5 = n3 + n4;
            if (n2 >= n5) {
                n2 -= n5;
                n3 = n5 + n4;
            }
            n2 <<= 1;
        }
        return (int)(n3 >> 10);
    }
    
    static final int absValue(final int a) {
        return Math.abs(a);
    }
    
    // Unpacks an LZMA-compressed chunk with a range decoder.
    private static byte[] decompressChunk(final int n) {
        // seekToChunk positions the stream at the entry, consumes its header byte and returns the
        // remaining packed size.
        final int chunk = seekToChunk(n);
        byte[] readChunk;
        if (GameLoop.compressed) {
            readChunk = null;
            try {
                final InputStream dataStream = GameLoop.dataStream;
                final byte[] packed = new byte[chunk + 1];
                readFully(dataStream, packed, 0, chunk);
                int n2 = 0;
                // Header bytes 5 to 8 hold the unpacked size as a little-endian int; bytes 1 to 4
                // and 9 to 12 are not read, and decoding starts at byte 13.
                for (int i = 0; i < 4; ++i) {
                    n2 += (packed[i + 5] & 0xFF) << (i << 3);
                }
                // The properties byte packs pb * 45 + lp * 9 + lc, giving n4 = pb, n6 = lp and n7
                // = lc. Example: 93 gives pb 2, lp 0, lc 3, and (768 << 3) + 1846 = 7990
                // probabilities.
                final int n3 = packed[0] & 0xFF;
                final int n4 = n3 / 45;
                final int n5 = n3 % 45;
                final int n6 = n5 / 9;
                final int n7 = n5 % 9;
                final int n8 = (768 << n7 + n6) + 1846;
                GameLoop.outputBuffer = new byte[n2];
                GameLoop.probabilities = new short[n8];
                final int n9 = (768 << n7 + n6) + 1846;
                final short[] array = GameLoop.probabilities;
                // n10 masks the output position down to the position state, and n11 masks it to
                // the literal position bits.
                final int n10 = (1 << n4) - 1;
                final int n11 = (1 << n6) - 1;
                if (n8 << 1 >= n9 << 1) {
                    for (int j = 0; j < n9; ++j) {
                        array[j] = 1024;
                    }
                    final int length = packed.length;
                    GameLoop.compressedInput = packed;
                    GameLoop.compressedLength = length;
                    GameLoop.inputPos = 13;
                    GameLoop.rangeCode = 0L;
                    GameLoop.rangeSize = 4294967295L;
                    // The array's extra last byte is set to 0xFF, so a normalization that reads
                    // one byte beyond the packed data stays inside the array.
                    packed[GameLoop.compressedLength - 1] = -1;
                    for (int k = 0; k < 5; ++k) {
                        GameLoop.rangeCode = (GameLoop.rangeCode << 8 | (GameLoop.compressedInput[GameLoop.inputPos++] & 0xFF));
                    }
                    int n12 = 0;
                    int rep3 = 1;
                    int rep2 = 1;
                    int rep1 = 1;
                    // n18 is the coder state 0 to 11, n19 is set after a match so the next literal
                    // is coded against the byte at rep0, n20 is the last output byte, and rep0 to
                    // rep3 are the four latest distances, stored one-based.
                    int n18 = 0;
                    int rep0 = 1;
                    int n20 = 0;
                    int n19 = 0;
                    while (n12 < n2) {
                        final int n21 = n12 & n10;
                        // The region at offset 0 holds one is-match bit per state and position
                        // state; 0 means a literal follows.
                        if (decodeBit((n18 << 4) + 0 + n21) == 0) {
                            // Literal probabilities start at 1846 with 768 per context; the
                            // context joins the top lc bits of the previous byte with the low lp
                            // bits of the position.
                            final int n23 = (((n20 & 0xFF) >> 8 - n7) + ((n12 & n11) << n7)) * 768 + 1846;
                            // State after a literal: 0 to 3 go to 0, 4 to 9 drop by 3, and 10 and
                            // 11 drop by 6.
                            if (n18 < 4) {
                                n18 = 0;
                            }
                            else if (n18 < 10) {
                                n18 -= 3;
                            }
                            else {
                                n18 -= 6;
                            }
                            // After a match, the literal is coded against the byte at rep0 using
                            // the half of the table chosen by each match-byte bit, until the first
                            // mismatch; after that the plain tree finishes the byte.
                            if (n19 != 0) {
                                byte matchByte = GameLoop.outputBuffer[n12 - rep0];
                                int l = 1;
                                do {
                                    final int n24 = matchByte >> 7 & 0x1;
                                    matchByte <<= 1;
                                    final int decodeBit2 = decodeBit((n24 + 1 << 8) + n23 + l);
                                    l = (l << 1 | decodeBit2);
                                    if (n24 != decodeBit2) {
                                        for (; l < 256; l = (decodeBit(l + n23) | l << 1)) {}
                                        break;
                                    }
                                } while (l < 256);
                                n20 = (l & 0xFF);
                                n19 = 0;
                            }
                            else {
                                int n25 = 1;
                                do {
                                    final int n26 = n25 << 1;
                                    n25 = (decodeBit(n25 + n23) | n26);
                                } while (n25 < 256);
                                n20 = (n25 & 0xFF);
                            }
                            GameLoop.outputBuffer[n12] = (byte)n20;
                            ++n12;
                            continue;
                        }
                        int matchLength;
                        // Offsets 192, 204, 216, 228 and 240 hold the is-rep, rep-G0, rep-G1,
                        // rep-G2 and rep0-long bits per state.
                        if (decodeBit(n18 + 192) == 1) {
                            if (decodeBit(n18 + 204) == 0) {
                                // A 0 here is a single-byte repeat: one byte is copied from rep0
                                // and the state becomes 9 or 11.
                                if (decodeBit((n18 << 4) + 240 + n21) == 0) {
                                    n18 = ((n18 < 7) ? 9 : 11);
                                    n20 = (GameLoop.outputBuffer[n12 - rep0] & 0xFF);
                                    GameLoop.outputBuffer[n12] = (byte)n20;
                                    ++n12;
                                    n19 = 1;
                                    continue;
                                }
                            }
                            else {
                                // The chosen distance moves to rep0, and the distances it passes
                                // each move down one slot.
                                if (decodeBit(n18 + 216) != 0) {
                                    if (decodeBit(n18 + 228) != 0) {
                                        final int swap = rep2;
                                        rep2 = rep3;
                                        rep3 = swap;
                                    }
                                    final int swap = rep1;
                                    rep1 = rep2;
                                    rep2 = swap;
                                }
                                final int swap = rep0;
                                rep0 = rep1;
                                rep1 = swap;
                            }
                            // Repeat lengths come from the coder at 1332, and the state becomes 8
                            // or 11.
                            matchLength = decodeDistance(1332, n21);
                            n18 = ((n18 < 7) ? 8 : 11);
                        }
                        else {
                            // New match: the state becomes 7 or 10 and the length comes from the
                            // coder at 818. A 6-bit distance slot is then read at 432, from one of
                            // four trees chosen by the length clamped to 3.
                            n18 = ((n18 < 7) ? 7 : 10);
                            matchLength = decodeDistance(818, n21);
                            int distance = decodeBitTree((((matchLength < 4) ? matchLength : 3) << 6) + 432, 6);
                            // Slots 0 to 3 are the distance itself. Higher slots give (2 | low bit
                            // of slot) << (slot/2 - 1) plus extra bits: below 14 they are
                            // reverse-coded from 688, and above that come slot/2 - 5 raw bits and
                            // then 4 reverse-coded bits from 802. Example: slot 9 gives 3 << 3 =
                            // 24 plus 3 bits, so 24 to 31.
                            if (distance >= 4) {
                                final int n31 = (distance >> 1) - 1;
                                final int n33 = ((distance & 0x1) | 0x2) << n31;
                                if (distance < 14) {
                                    distance = decodeDirect(n33 + 688 - distance - 1, n31) + n33;
                                }
                                else {
                                    // Raw bits use a fixed even split with no probability: the
                                    // range halves each step and the code is reduced when it lies
                                    // in the upper half.
                                    long rangeSize = GameLoop.rangeSize;
                                    long rangeCode = GameLoop.rangeCode;
                                    int m = 0;
                                    for (int j = n31 - 4; j > 0; --j) {
                                        rangeSize >>= 1;
                                        m <<= 1;
                                        if (rangeCode >= rangeSize) {
                                            rangeCode -= rangeSize;
                                            m |= 0x1;
                                        }
                                        if (rangeSize < 16777216L) {
                                            rangeSize <<= 8;
                                            rangeCode = (rangeCode << 8 | (GameLoop.compressedInput[GameLoop.inputPos++] & 0xFF));
                                        }
                                    }
                                    GameLoop.rangeSize = rangeSize;
                                    GameLoop.rangeCode = rangeCode;
                                    distance = (m << 4) + n33 + decodeDirect(802, 4);
                                }
                            }
                            // Distances are kept one-based, so outputBuffer[n12 - rep0] reads the
                            // byte rep0 positions back.
                            ++distance;
                            rep3 = rep2;
                            rep2 = rep1;
                            rep1 = rep0;
                            rep0 = distance;
                        }
                        // Lengths are coded minus 2. Bytes are copied one at a time, so a source
                        // that overlaps the output repeats a run, and the copy stops early when
                        // the output is full.
                        matchLength += 2;
                        int next;
                        while (true) {
                            n20 = (GameLoop.outputBuffer[n12 - rep0] & 0xFF);
                            next = n12 + 1;
                            GameLoop.outputBuffer[n12] = (byte)n20;
                            --matchLength;
                            if (matchLength <= 0 || next >= n2) {
                                break;
                            }
                            n12 = next;
                        }
                        n12 = next;
                        n19 = 1;
                    }
                }
                // The large tables are dropped before returning; dataPosition is moved past the
                // packed bytes, because readFully does not advance it.
                GameLoop.probabilities = null;
                GameLoop.compressedInput = null;
                System.gc();
                GameLoop.dataPosition = chunk + GameLoop.dataPosition;
                readChunk = GameLoop.outputBuffer;
                GameLoop.outputBuffer = null;
            }
            catch (Exception ex) {}
        }
        else {
            // An unpacked entry is returned as stored, without its header byte.
            readChunk = new byte[chunk];
            readIntoBuffer(readChunk, 0, readChunk.length);
        }
        return readChunk;
    }
    
    /**
     * Positions dataStream at entry n and returns its size less the header byte. The owning chunk
     * is the last one whose first id is at or below n. Switching chunks reopens the file, and
     * chunk 0 rereads the whole header through openDataFile. Example: a 10-byte entry with header
     * 130 sets compressed, pendingByte becomes 3, and 9 is returned.
     */
    static int seekToChunk(final int n) {
        int n2;
        for (n2 = GameLoop.chunkCount - 1; n2 >= 0 && GameLoop.chunkStarts[n2] > n; --n2) {}
        if (GameLoop.currentChunk != n2) {
            GameLoop.currentChunk = n2;
            releaseData();
            if (GameLoop.currentChunk == 0) {
                final String dataName = GameLoop.dataName;
                GameLoop.dataName = null;
                openDataFile(dataName);
            }
            else {
                GameLoop.dataStream = openStream(GameLoop.dataName + "." + GameLoop.currentChunk);
                readOffsetTable();
            }
        }
        else if (GameLoop.dataStream == null) {
            if (GameLoop.currentChunk == 0) {
                final String dataName2 = GameLoop.dataName;
                GameLoop.dataName = null;
                openDataFile(dataName2);
            }
            else {
                // Same chunk after releaseData: the offset table still applies, so only the stream
                // is reopened.
                GameLoop.dataStream = openStream(GameLoop.dataName + "." + GameLoop.currentChunk);
            }
        }
        final int n3 = n - GameLoop.chunkStarts[GameLoop.currentChunk];
        int n4 = GameLoop.offsetTable[n3];
        int n5 = GameLoop.offsetTable[n3 + 1] - GameLoop.offsetTable[n3];
        // The stream only moves forward: a target ahead skips just the gap, while a target behind
        // reopens so the skip counts from 0.
        if (GameLoop.dataPosition != n4) {
            if (GameLoop.dataPosition > n4) {
                closeStream();
                if (GameLoop.currentChunk == 0) {
                    GameLoop.dataStream = openStream(GameLoop.dataName);
                }
                else {
                    GameLoop.dataStream = openStream(GameLoop.dataName + "." + GameLoop.currentChunk);
                }
            }
            else {
                n4 -= GameLoop.dataPosition;
            }
            skipBytes(n4);
        }
        // An empty entry has no header byte and counts as uncompressed.
        GameLoop.compressed = false;
        if (n5 > 0) {
            readChunkHeader(readByte() & 0xFF);
            --n5;
        }
        return n5;
    }
    
    /**
     * Values of 127 or more flag compressed data and keep the excess, so 130 gives 3; lower values
     * are kept as read.
     */
    private static void readChunkHeader(final int n) {
        GameLoop.pendingByte = n;
        if (n >= 127) {
            GameLoop.pendingByte -= 127;
            GameLoop.compressed = true;
        }
    }
    
    static final byte[] readChunk(final int n) {
        return decompressChunk(n);
    }
    
    /**
     * In-memory streams use skip() and add the full count to dataPosition at the start. Resource
     * streams are read through a 256-byte scratch buffer, with readIntoBuffer advancing
     * dataPosition; 600 bytes go as 256, 256, then 88.
     */
    private static void skipBytes(int n) {
        if (n == 0) {
            return;
        }
        if (GameLoop.dataSourceType == 3) {
            GameLoop.dataPosition += n;
            while (n > 0) {
                try {
                    n = (int)(n - GameLoop.dataStream.skip(n));
                }
                catch (Exception ex) {
                    return;
                }
            }
        }
        else {
            if (GameLoop.skipBuffer == null) {
                GameLoop.skipBuffer = new byte[256];
            }
            while (n > 256) {
                readIntoBuffer(GameLoop.skipBuffer, 0, 256);
                n -= 256;
            }
            if (n > 0) {
                readIntoBuffer(GameLoop.skipBuffer, 0, n);
            }
        }
    }
    
    /**
     * bytesRead is reset so it measures only this object; for an unpacked entry it then advances
     * dataPosition, since readObject reads the stream directly.
     */
    static final Object readObjectAt(final int n) {
        seekToChunk(n);
        GameLoop.bytesRead = 0;
        Object object;
        if (GameLoop.compressed) {
            object = readObject(new ByteArrayInputStream(decompressChunk(n)));
        }
        else {
            object = readObject(GameLoop.dataStream);
            GameLoop.dataPosition += GameLoop.bytesRead;
        }
        return object;
    }
    
    /**
     * An index past the table gives an empty String, as does a decode failure; loadStrings must
     * have run first.
     */
    static String getString(final int n) {
        String s = "";
        if (n >= GameLoop.strings.length) {
            s = "";
        }
        else {
            try {
                s = new String(GameLoop.strings[n], "UTF-8");
            }
            catch (Exception ex) {}
        }
        return s;
    }
    
    /**
     * Called once per paint while graphics points at the canvas context; any exception it throws
     * stops the loop.
     */
    abstract void updateFrame() throws InterruptedException;
    
    /**
     * Acts only while runState is negative, so a second call does not start another thread. Screen
     * size is reset to 320 x 240 and the key arrays are allocated here, before any key query can
     * work. The random source is reseeded from the clock on each start.
     */
    protected final void startLoop() {
        if (GameLoop.runState < 0) {
            GameLoop.screenWidth = 320;
            GameLoop.screenHeight = 240;
            GameLoop.keyHeld = new byte[GameLoop.keyCount];
            GameLoop.keyCounter = new byte[GameLoop.keyCount];
            final long currentTimeMillis = System.currentTimeMillis();
            if (GameLoop.random == null) {
                GameLoop.random = new Random(currentTimeMillis);
            }
            else {
                GameLoop.random.setSeed(currentTimeMillis);
            }
            GameLoop.runState = 0;
            new Thread(this).start();
        }
    }
    
    /**
     * A second pause has no effect; AdpcmPlayer.safeUpdate is called only on the first.
     */
    protected void pauseGame() {
        if (!GameLoop.paused) {
            GameLoop.paused = true;
            AdpcmPlayer.safeUpdate();
        }
    }
    
    /**
     * Restarts the clocks at the resume moment, so the next frameMillis excludes the paused time.
     * It then reclaims the display, flags a redraw, runs updateInput when no paint is in progress,
     * and clears the keys.
     */
    protected void resumeGame() {
        if (GameLoop.paused) {
            final long n = GameLoop.resumeTime = System.currentTimeMillis();
            GameLoop.lastUpdateTime = n;
            this.lastSleepTime = n;
            GameLoop.paused = false;
            this.initHost();
            GameLoop.redrawPending = true;
            if (!GameLoop.painting) {
                this.updateInput();
            }
            clearKeys();
        }
    }
    
    /**
     * drawPixelsFull bounds drawing on the default context by this size.
     */
    @Override
    public void sizeChanged(final int n, final int n2) {
        GameLoop.screenWidth = n;
        GameLoop.screenHeight = n2;
    }
    
    @Override
    public void handleEvent(final InputEvent inputEvent) {
        super.handleEvent(inputEvent);
    }
    
    /**
     * Acts only when the key is not already counted as held, so repeated press events leave the
     * count alone. A release that paint has not yet seen is discarded and the counter restarts at
     * 1.
     */
    @Override
    protected void keyPressed(final int n) {
        final byte lookupKey = lookupKey(n);
        if (GameLoop.keyCounter != null && GameLoop.keyCounter[lookupKey] <= 0) {
            if (GameLoop.keyCounter[lookupKey] < 0) {
                GameLoop.keyCounter[lookupKey] = 0;
            }
            if (GameLoop.keyCounter[lookupKey] < 126) {
                final byte[] keyCounter = GameLoop.keyCounter;
                final int n2 = lookupKey;
                ++keyCounter[n2];
            }
        }
    }
    
    /**
     * Runs one frame per call: it latches keys, measures time, then runs updateFrame. It does
     * nothing while paused or while a frame is already running.
     */
    @Override
    public void paint(final GfxContext canvasGraphics) {
        GameLoop.canvasGraphics = canvasGraphics;
        if (!GameLoop.paused && !GameLoop.painting) {
            GameLoop.painting = true;
            // Copies each counter into keyHeld, then ages it: a negative counter (a release)
            // resets to 0 after one frame, and a positive one counts up to 126. Indices 18 and
            // above are negated right after, so they read as pressed for one frame and released
            // the next even while held. Example: a new press gives keyHeld 1 and counter 2, then
            // -2; the next frame gives keyHeld -2 and counter 0.
            for (int i = 0; i < GameLoop.keyCount; ++i) {
                GameLoop.keyHeld[i] = GameLoop.keyCounter[i];
                if (GameLoop.keyCounter[i] != 0) {
                    if (GameLoop.keyCounter[i] < 0) {
                        GameLoop.keyCounter[i] = 0;
                    }
                    else if (GameLoop.keyCounter[i] < 126) {
                        final byte[] keyCounter = GameLoop.keyCounter;
                        final int n = i;
                        ++keyCounter[n];
                        if (i >= 18) {
                            final byte[] keyCounter2 = GameLoop.keyCounter;
                            final int n2 = i;
                            keyCounter2[n2] = (byte)(-keyCounter2[n2]);
                        }
                    }
                }
            }
            // The countdown drops by the previous frame's time, because frameMillis is recomputed
            // only below.
            if (GameLoop.countdown > 0) {
                if (GameLoop.countdown != Integer.MAX_VALUE) {
                    GameLoop.countdown -= GameLoop.frameMillis;
                }
                clearKeys();
            }
            // Clamped so a backward clock step gives 0 and a stall counts as at most one second.
            GameLoop.frameMillis = (int)((GameLoop.resumeTime = System.currentTimeMillis()) - GameLoop.lastUpdateTime);
            if (GameLoop.frameMillis < 0) {
                GameLoop.frameMillis = 0;
            }
            if (GameLoop.frameMillis > 1000) {
                GameLoop.frameMillis = 1000;
            }
            GameLoop.lastUpdateTime = GameLoop.resumeTime;
            GameLoop.totalFrameTime += GameLoop.frameMillis;
            ++GameLoop.frameCount;
            try {
                // graphics and defaultGraphics both point at the canvas context for the length of
                // updateFrame; canvasGraphics is cleared after the frame.
                GameLoop.graphics = (GameLoop.defaultGraphics = GameLoop.canvasGraphics);
                this.updateFrame();
            }
            catch (Exception ex) {
                GameLoop.runState = -1;
            }
            // Runs garbage collection when less than 50000 bytes are free.
            if (Runtime.getRuntime().freeMemory() < 50000L) {
                System.gc();
            }
            GameLoop.painting = false;
            GameLoop.canvasGraphics = null;
        }
    }
    
    /**
     * Negating keeps the held count and marks the release for the next paint; a key already
     * released or never pressed is left as it is.
     */
    @Override
    protected void keyReleased(final int n) {
        final byte lookupKey = lookupKey(n);
        if (GameLoop.keyCounter != null && GameLoop.keyCounter[lookupKey] > 0) {
            final byte[] keyCounter = GameLoop.keyCounter;
            final int n2 = lookupKey;
            keyCounter[n2] = (byte)(-keyCounter[n2]);
        }
    }
    
    /**
     * Pointer input is ignored.
     */
    @Override
    protected void pointerPressed(final int n, final int n2) {
    }
    
    @Override
    protected void pointerDragged(final int n, final int n2) {
    }
    
    @Override
    protected void pointerReleased(final int n, final int n2) {
    }
    
    /**
     * Worker thread body: it updates input and state each period until runState goes negative,
     * then frees the key arrays and strings and tells the platform to shut down.
     */
    @Override
    public void run() {
        try {
            this.initHost();
            GameLoop.painting = false;
            while (GameLoop.runState >= 0) {
                if (GameLoop.paused) {
                    // min() keeps lastSleepTime from getting ahead of the clock if the clock steps
                    // back.
                    this.lastSleepTime = Math.min(this.lastSleepTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
                else {
                    this.updateInput();
                    this.updateState();
                    GameLoop.redrawPending = false;
                    final long currentTimeMillis = System.currentTimeMillis();
                    this.lastSleepTime = Math.min(this.lastSleepTime, currentTimeMillis);
                    // Sleeps for the rest of the period, never less than 1 ms; 20 ms of work since
                    // the last wake gives a 46 ms sleep.
                    Thread.sleep(Math.max(1L, GameLoop.frameIntervalMs - (currentTimeMillis - this.lastSleepTime)));
                    this.lastSleepTime = System.currentTimeMillis();
                }
            }
        }
        catch (Exception ex) {
            GameLoop.runState = -1;
        }
        GameLoop.keyHeld = null;
        GameLoop.keyCounter = null;
        GameLoop.strings = null;
        System.gc();
        GameLoop.platform.notifyDestroyed();
    }
    
    /**
     * Visibility changes drive resumeGame and pauseGame.
     */
    @Override
    public void showNotify() {
        this.resumeGame();
    }
    
    @Override
    public void hideNotify() {
        this.pauseGame();
    }
    
    static {
        GameLoop.graphics = null;
        GameLoop.defaultGraphics = null;
        GameLoop.canvasGraphics = null;
        GameLoop.screenWidth = 320;
        GameLoop.screenHeight = 240;
        // 66 ms per pass is about 15 passes per second.
        GameLoop.frameIntervalMs = 66;
        GameLoop.clipOffset = -1;
        GameLoop.cachedImage = null;
        GameLoop.cachedGraphics = null;
        GameLoop.enabled = true;
        GameLoop.sentinel = -9999;
        // Both key arrays get 24 slots, enough for indices 0 to 19 from the key maps.
        GameLoop.keyCount = 24;
        // With 2048 units per turn, these are 512, 1024, 1536 and 2048.
        GameLoop.angle90 = degreesToIndex(90);
        GameLoop.angle180 = degreesToIndex(180);
        GameLoop.angle270 = degreesToIndex(270);
        GameLoop.angle360 = degreesToIndex(360);
        GameLoop.magicConstant = 12867;
        GameLoop.bytesRead = 0;
        GameLoop.charset = "UTF-8";
        GameLoop.debugFlag = false;
        GameLoop.modeFlag = false;
        GameLoop.runMode = 0;
        GameLoop.transformMatrix = null;
        GameLoop.backBuffer = null;
        GameLoop.backGraphics = null;
        GameLoop.frontBuffer = null;
        GameLoop.originX = 0;
        GameLoop.originY = 0;
    }
}
