/*
 * Parses one track entry from archive "/11" into the class's static tables with a single running
 * byte cursor. The blob is read in a fixed order: header, steps with their frame records,
 * instruments, entities with packed notes and per-row note lists, edges with 40 event slots each,
 * and finally one byte list per pair of edges. Because no section stores its own offset, each
 * section starts where the previous one ended, so the read order must match the file layout
 * exactly. The step frame counts locate a midline step, and the steps from there on filter the
 * notes kept in each event slot. After parsing, several note and channel arrays are also published
 * under a second field name.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

import java.lang.reflect.Array;

// Track loader of the game screen. It reads a track blob into the static tables for
// the header, steps, instruments, entities, edges and chords, and derives the midline
// and the note selection from them.
public final class GameScreen extends Battler implements GameListener, GameCallback {

    // Track header
    static int[] trackHeader;
    /**
     * The first four header bytes land here and in the next three fields as unsigned values
     * 0..255; every header field is overwritten on each call of loadTrack3 that gets that far.
     */
    static int maxDelay = 0;
    static int baseDelay = 0;
    static int tempoStep = 0;
    static int ticksPerBeat = 0;
    static int ticksB = 0;
    static int ticksC = 0;
    static int counterC = 0;
    static int fogNear = 0;
    static int fogFar = 0;
    static int counterD = 0;
    static int halfTile = 0;
    static int depthOffset = 0;
    static int volumeB = 0;
    static int counterE = 0;
    static byte cellCount = 0;
    static boolean trackLooping = false;
    static int playerLane = 0;
    static int carSpacing = 0;
    static int trackRemainder = 0;
    static int playerOffset = 0;
    static int counterB = 0;
    static int trackFlagsB = 0;
    static int fillColor = 0;
    static int dragStartX2 = 0;
    static int colorA = 0;
    static int colorB = 0;
    static int lightColor = 0;
    static boolean isDone = false;

    // Step track
    static int stepCount = 0;
    /**
     * Frame record count for each step, stored in a signed byte; frameData rows are sized from it
     * at 11 shorts per record.
     */
    static byte[] frameCounts;
    /**
     * For each step, a flat array holding 11 shorts per frame: frame i uses indices i*11 to
     * i*11+10, and slot 0 holds the frame kind.
     */
    static short[][] frameData;
    static short[][] trackSteps;
    static int[] stepFlags;
    /**
     * Step position, built as the low byte plus ten times a signed 16-bit value read from the step
     * record.
     */
    static int[] stepOffsets;

    // Instruments
    static int instrumentCount = 0;
    static int[] heightsA;
    static int[] heightsB;
    static byte[] instrumentKinds;
    static int[][] instrumentRangesA;
    static int[][] colorTableA;
    static int[][] instrumentEnvelopesA;
    static int[][] colorTableB;
    static byte[] instrumentAttacks;
    static byte[] instrumentDecays;
    static byte[][] instrumentPairs;
    static byte[] instrumentReleases;

    // Entities
    static int entityCount = 0;
    static byte[] tileFlags;
    public static byte[] trackBytes;
    static byte[] cornerTypesA;
    static byte[] cornerTypesB;
    static short[] rowCounts;
    static short[] entityOffset;
    public static byte[] noteKeys;
    public static byte[] noteOctaves;
    public static byte[] noteLengths;
    static byte[] noteBytes;
    static byte[] noteVelocities;
    static byte[] entityData;
    static short[][][] bodyTilesA;
    public static short[][][] channelNotesA;
    static short[][][] bodyTilesB;
    public static short[][][] channelNotesB;
    static short[][] cellFlags2;
    static short[][] cellParams;
    static short[][] cellExtra;
    public static short[][] channelSteps;
    static boolean[] entityFlipped;
    static boolean[][] channelStepFlags;
    public static byte[][] channelLevels;
    static byte[][] trackLevels;

    // Edges
    static int edgeBufferSize = 0;
    static short[] eventTimes;
    /**
     * Four unsigned bytes per edge, in file order; the row count is edgeBufferSize.
     */
    static int[][] edgeTable;
    static short[][][] eventNotes;
    static byte[][] eventFlags;

    // Chords
    static int baseDepth = 0;
    /**
     * One byte list for each unordered pair of edges, so it has
     * edgeBufferSize*(edgeBufferSize-1)/2 rows.
     */
    static int[][] chordTable;

    static final int[] trackValues = {44, 43, 44, 52, 42};
    static final int[] codeValues = {203, 80, 81, 79, 183, 9, 83};
    /**
     * Indexed by the low 8 bits of an actor id; loadTrack3 clears it, then sets entries from
     * kind-2 and kind-4 frames.
     */
    static boolean[] actorVisible;

    // Loads track trackIdx from the archive into all the static tables. The data is
    // big-endian; colors are 24-bit RGB made opaque.
    static final void loadTrack3(int trackIdx) {
        // The parse only ever sets flags to true, so without this reset, flags from a previously
        // loaded track would stay set.
        for (int i = 0; i < actorVisible.length; i++) {
            actorVisible[i] = false;
        }
        try {
            // The whole entry is read into memory and the archive is closed before parsing; a read
            // past the end of data during the parse throws and lands in the catch below.
            Battler.openArchive("/11");
            byte[] data = Battler.readArchiveEntry(trackIdx);
            Battler.closeArchive();
            // Only slots 2 to 5 are written here, so slots 0 and 1 of the new array stay zero.
            trackHeader = new int[6];
            // Cursor into data; every read advances it by the bytes consumed, so skipping or
            // reordering a read shifts every field after it.
            int pos = 0;
            maxDelay = data[pos++] & 0xFF;
            baseDelay = data[pos++] & 0xFF;
            tempoStep = data[pos++] & 0xFF;
            ticksPerBeat = data[pos++] & 0xFF;
            // Three bytes make an RGB value with alpha forced to 0xFF, e.g. 0x12, 0x34, 0x56 gives
            // 0xFF123456.
            fillColor = (0xFF << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
            ticksB = (0xFF << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
            ticksC = (0xFF << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
            dragStartX2 = (0xFF << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
            counterC = (0xFF << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
            // Two bytes form a signed 16-bit value via the short cast, e.g. 0xFF, 0xFE gives -2,
            // not 65534.
            fogNear = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
            fogFar = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
            trackHeader[2] = data[pos++] & 0xFF;
            trackHeader[3] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
            trackHeader[4] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
            trackHeader[5] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
            trackHeader[4] = trackHeader[4] > 32767 ? 65535 - trackHeader[4] : trackHeader[4];
            trackHeader[5] = trackHeader[5] > 32767 ? 65535 - trackHeader[5] : trackHeader[5];
            colorA = (0xFF << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
            colorB = (0xFF << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
            counterD = (0xFF << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
            halfTile = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
            depthOffset = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
            volumeB = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
            lightColor = (0xFF << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
            counterE = (0xFF << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
            // Number of cells; a zero here makes the division on the carSpacing line throw
            // ArithmeticException, which the catch logs.
            cellCount = (byte) (data[pos++] & 0xFF);
            // Only the top bit of this byte is used; the other seven bits are ignored.
            trackLooping = ((data[pos++] & 0xFF) & 0x80) != 0;
            playerOffset = data[pos++] & 0xFF;
            // For example, halfTile 300 and cellCount 3 give carSpacing 600/3 = 200 and
            // trackRemainder -600/2 + 100 = -200, the centre of the first of three 200-wide cells
            // laid symmetrically around zero.
            carSpacing = (halfTile * 2) / cellCount;
            trackRemainder = -(carSpacing * cellCount) / 2 + carSpacing / 2;
            playerLane = 0;
            // Counts the set bits among the low cellCount bits of playerOffset, e.g. playerOffset
            // 0b101 with cellCount 3 gives playerLane 2.
            for (int i2 = 0; i2 < cellCount; i2++) {
                if (((playerOffset >> i2) & 1) == 1) {
                    playerLane++;
                }
            }
            counterB = (0xFF << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
            trackFlagsB = (0xFF << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
            // Read as a signed short; when it is zero or negative, the step arrays are not
            // reallocated and keep whatever a previous load left in them.
            stepCount = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
            if (stepCount > 0) {
                frameCounts = new byte[stepCount];
                frameData = new short[stepCount][];
                trackSteps = new short[stepCount][];
                stepOffsets = new int[stepCount];
                stepFlags = new int[stepCount];
                for (int i5 = 0; i5 < stepCount; i5++) {
                    // Each step record holds a low byte, a signed short, a flags byte, a pair
                    // count, that many pairs of shorts, a frame count and then the frame records.
                    int low = data[pos++] & 0xFF;
                    short s = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                    stepFlags[i5] = data[pos++] & 0xFF;
                    // For example, low 7 and s 12 give a step offset of 7 + 120 = 127.
                    stepOffsets[i5] = low + s * 10;
                    // Each pair is two shorts, so pairCount 3 reads 6 shorts (12 bytes); a zero
                    // count leaves trackSteps[i5] null.
                    int pairCount = data[pos++] & 0xFF;
                    if (pairCount > 0) {
                        trackSteps[i5] = new short[pairCount * 2];
                        for (int k = 0; k < trackSteps[i5].length; k++) {
                            trackSteps[i5][k] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                        }
                    }
                    frameCounts[i5] = (byte) (data[pos++] & 0xFF);
                    // Slots a frame kind does not write stay zero; a kind other than 0, 2 or 4
                    // consumes only its kind byte and leaves a record whose slot 0 is zero, the
                    // same as kind 0.
                    frameData[i5] = new short[frameCounts[i5] * 11];
                    // Id of the last kind-0 frame, used by the kind-2 frames after it
                    int lastId = 0;
                    for (int i2 = 0; i2 < frameCounts[i5]; i2++) {
                        int kind = data[pos++] & 0xFF;
                        // A kind-0 frame reads three bytes into slots 2, 3 and 4 and combines them
                        // as slot2<<16 | slot3<<8 | slot4, e.g. 1, 2, 3 gives 0x010203, whose low
                        // byte 3 is the actorVisible index.
                        if (kind == 0) {
                            frameData[i5][(i2 * 11) + 0] = (short) kind;
                            frameData[i5][(i2 * 11) + 2] = (short) (data[pos++] & 0xFF);
                            frameData[i5][(i2 * 11) + 3] = (short) (data[pos++] & 0xFF);
                            frameData[i5][(i2 * 11) + 4] = (short) (data[pos++] & 0xFF);
                            lastId = frameData[i5][(i2 * 11) + 4] + (frameData[i5][(i2 * 11) + 3] << 8)
                                    + (frameData[i5][(i2 * 11) + 2] << 16);
                        } else if (kind == 2) {
                            // A kind-2 frame reads ten shorts (20 bytes) into slots 2, 4, 3, 5, 7,
                            // 6, 8, 10, 9, 1, in that order; bit 0x1000 of slot 1 marks the actor
                            // from the latest kind-0 frame as visible.
                            frameData[i5][(i2 * 11) + 0] = (short) kind;
                            frameData[i5][(i2 * 11) + 2] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                            frameData[i5][(i2 * 11) + 4] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                            frameData[i5][(i2 * 11) + 3] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                            frameData[i5][(i2 * 11) + 5] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                            frameData[i5][(i2 * 11) + 7] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                            frameData[i5][(i2 * 11) + 6] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                            frameData[i5][(i2 * 11) + 8] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                            frameData[i5][(i2 * 11) + 10] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                            frameData[i5][(i2 * 11) + 9] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                            frameData[i5][(i2 * 11) + 1] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                            if ((frameData[i5][(i2 * 11) + 1] & 0x1000) != 0) {
                                actorVisible[lastId & 0xFF] = true;
                            }
                        } else if (kind == 4) {
                            // A kind-4 frame reads its actor id into slot 8 first and marks that
                            // actor visible directly, then reads nine more shorts into slots 2, 4,
                            // 3, 5, 7, 6, 10, 1, 9.
                            frameData[i5][(i2 * 11) + 0] = (short) kind;
                            frameData[i5][(i2 * 11) + 8] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                            actorVisible[frameData[i5][(i2 * 11) + 8] & 0xFF] = true;
                            frameData[i5][(i2 * 11) + 2] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                            frameData[i5][(i2 * 11) + 4] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                            frameData[i5][(i2 * 11) + 3] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                            frameData[i5][(i2 * 11) + 5] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                            frameData[i5][(i2 * 11) + 7] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                            frameData[i5][(i2 * 11) + 6] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                            frameData[i5][(i2 * 11) + 10] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                            frameData[i5][(i2 * 11) + 1] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                            frameData[i5][(i2 * 11) + 9] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                        }
                    }
                }
            }
            // Each instrument record is 34 bytes: two 16-bit heights, a kind byte, four tables of
            // two 3-byte colors, then five single bytes.
            instrumentCount = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
            if (instrumentCount > 0) {
                heightsA = new int[instrumentCount];
                heightsB = new int[instrumentCount];
                instrumentKinds = new byte[instrumentCount];
                // Array.newInstance with dims {instrumentCount, 2} builds a rectangular array with
                // two ints or bytes per instrument.
                int[] dims = {instrumentCount, 2};
                instrumentRangesA = (int[][]) Array.newInstance(int.class, dims);
                dims = new int[] {instrumentCount, 2};
                colorTableA = (int[][]) Array.newInstance(int.class, dims);
                dims = new int[] {instrumentCount, 2};
                instrumentEnvelopesA = (int[][]) Array.newInstance(int.class, dims);
                dims = new int[] {instrumentCount, 2};
                colorTableB = (int[][]) Array.newInstance(int.class, dims);
                instrumentAttacks = new byte[instrumentCount];
                instrumentDecays = new byte[instrumentCount];
                dims = new int[] {instrumentCount, 2};
                instrumentPairs = (byte[][]) Array.newInstance(byte.class, dims);
                instrumentReleases = new byte[instrumentCount];
                for (int i2 = 0; i2 < instrumentCount; i2++) {
                    heightsA[i2] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                    heightsB[i2] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                    instrumentKinds[i2] = (byte) (data[pos++] & 0xFF);
                    for (int i = 0; i < 2; i++) {
                        // Each of the four two-entry tables is decoded like the header colors,
                        // with alpha forced to 0xFF.
                        instrumentRangesA[i2][i] = (0xFF << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
                    }
                    for (int i = 0; i < 2; i++) {
                        colorTableA[i2][i] = (0xFF << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
                    }
                    for (int i = 0; i < 2; i++) {
                        instrumentEnvelopesA[i2][i] = (0xFF << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
                    }
                    for (int i = 0; i < 2; i++) {
                        colorTableB[i2][i] = (0xFF << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
                    }
                    instrumentAttacks[i2] = (byte) (data[pos++] & 0xFF);
                    instrumentDecays[i2] = (byte) (data[pos++] & 0xFF);
                    instrumentPairs[i2][0] = (byte) (data[pos++] & 0xFF);
                    instrumentPairs[i2][1] = (byte) (data[pos++] & 0xFF);
                    instrumentReleases[i2] = (byte) (data[pos++] & 0xFF);
                }
            }
            // Unlike the step and instrument arrays, the entity arrays are allocated even for a
            // count of zero, which gives empty arrays.
            entityCount = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
            tileFlags = new byte[entityCount];
            rowCounts = new short[entityCount];
            entityOffset = new short[entityCount];
            entityFlipped = new boolean[entityCount];
            cornerTypesA = new byte[entityCount];
            cornerTypesB = new byte[entityCount];
            channelNotesA = new short[entityCount][][];
            channelNotesB = new short[entityCount][][];
            channelSteps = new short[entityCount][];
            cellParams = new short[entityCount][];
            cellExtra = new short[entityCount][];
            channelStepFlags = new boolean[entityCount][];
            channelLevels = new byte[entityCount][];
            int[][] entityLists = new int[entityCount][];
            short noteTotal = 0;
            // A first pass reads one row count per entity and turns them into start offsets into
            // the shared note arrays, e.g. counts 3, 2, 4 give offsets 0, 3, 5 and noteTotal 9.
            for (int i3 = 0; i3 < entityCount; i3++) {
                entityOffset[i3] = noteTotal;
                // The count passes through a byte cast, so only stored values 0..127 keep their
                // value.
                noteTotal += rowCounts[i3] = (short) (byte) (data[pos++] & 0xFF);
                entityLists[i3] = new int[rowCounts[i3]];
            }
            noteKeys = new byte[noteTotal];
            noteOctaves = new byte[noteTotal];
            noteLengths = new byte[noteTotal];
            // A second pass reads, per entity, four bytes, then its packed notes, then its per-row
            // note lists, then one level byte per row, in that order.
            for (int i7 = 0; i7 < entityCount; i7++) {
                tileFlags[i7] = (byte) (data[pos++] & 0xFF);
                trackBytes[i7] = (byte) (data[pos++] & 0xFF);
                cornerTypesA[i7] = (byte) (data[pos++] & 0xFF);
                cornerTypesB[i7] = (byte) (data[pos++] & 0xFF);
                for (int i3 = 0; i3 < rowCounts[i7]; i3++) {
                    // Two signed 5-bit fields and a 6-bit length in one 16-bit word
                    short packed = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                    // Bits 15..11 are the key, bits 10..6 the octave and bits 5..0 the length;
                    // e.g. 0x8843 gives key field 17, which becomes -15 after the sign step,
                    // octave 1 and length 3.
                    int i4 = packed >> 11 & 0x1F;
                    if (i4 > 15) {
                        i4 -= 32;
                    }
                    // Both signed 5-bit fields pass through Battler.scaleComponent before being
                    // stored as bytes.
                    noteKeys[entityOffset[i7] + i3] = (byte) Battler.scaleComponent(i4);
                    int i8 = packed >> 6 & 0x1F;
                    if (i8 > 15) {
                        i8 -= 32;
                    }
                    noteOctaves[entityOffset[i7] + i3] = (byte) Battler.scaleComponent(i8);
                    // The low 6 bits give a length from 0 to 63.
                    noteLengths[entityOffset[i7] + i3] = (byte) (packed & 0x3F);
                }
                channelNotesA[i7] = new short[rowCounts[i7]][];
                channelNotesB[i7] = new short[rowCounts[i7]][];
                // These four arrays get 20 slots past the row count and stay zero-filled here;
                // nothing in this method writes them.
                channelSteps[i7] = new short[rowCounts[i7] + 20];
                cellParams[i7] = new short[rowCounts[i7] + 20];
                cellExtra[i7] = new short[rowCounts[i7] + 20];
                channelStepFlags[i7] = new boolean[rowCounts[i7] + 20];
                for (int i2 = 0; i2 < rowCounts[i7]; i2++) {
                    // One byte per row splits into two nibble counts, e.g. 0x23 gives 2 shorts for
                    // channelNotesA and 3 for channelNotesB, 10 bytes in all.
                    int i9 = data[pos++] & 0xFF;
                    int i8 = i9 >> 4;
                    int i5 = i9 & 0xF;
                    channelNotesA[i7][i2] = new short[i8];
                    channelNotesB[i7][i2] = new short[i5];
                    for (int i3 = 0; i3 < i8; i3++) {
                        channelNotesA[i7][i2][i3] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                    }
                    for (int i3 = 0; i3 < i5; i3++) {
                        channelNotesB[i7][i2][i3] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                    }
                }
                channelLevels[i7] = new byte[rowCounts[i7]];
                for (int i3 = 0; i3 < rowCounts[i7]; i3++) {
                    channelLevels[i7][i3] = (byte) (data[pos++] & 0xFF);
                }
            }
            // Edge count as a signed short; it sizes the edge arrays and the number of chord lists
            // read at the end.
            edgeBufferSize = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
            eventTimes = new short[edgeBufferSize];
            int[] dims2 = {edgeBufferSize, 4};
            edgeTable = (int[][]) Array.newInstance(int.class, dims2);
            eventNotes = new short[edgeBufferSize][][];
            eventFlags = new byte[edgeBufferSize][];
            // The midline is the first step with 5 frames followed by one with 17
            int channelBase = 0;
            // Scans adjacent step pairs for frame counts 5 then 17, e.g. counts 3, 5, 17 give a
            // midline of 1; with fewer than two steps, or no such pair, the midline is -1.
            while (true) {
                if (channelBase >= stepCount - 1) {
                    channelBase = -1;
                    break;
                }
                if (frameCounts[channelBase] == 5 && frameCounts[channelBase + 1] == 17) {
                    break;
                }
                channelBase++;
            }
            new StringBuffer().append("m_midline = ").append(channelBase).toString();
            int[] channelHits;
            // Each known track index sets how many steps from the midline count as note channels;
            // any other index leaves channelHits null, which turns the note filtering off.
            switch (trackIdx) {
                case 0:
                    channelHits = new int[7];
                    break;
                case 1:
                    channelHits = new int[2];
                    break;
                case 2:
                    channelHits = new int[2];
                    break;
                case 3:
                    channelHits = new int[8];
                    break;
                case 4:
                    channelHits = new int[2];
                    break;
                default:
                    channelHits = null;
                    break;
            }
            // The channels are consecutive step indices, e.g. a midline of 12 on track 0 gives 12
            // through 18.
            for (int i10 = 0; channelBase != -1 && channelHits != null && i10 < channelHits.length; i10++) {
                channelHits[i10] = channelBase + i10;
            }
            for (int i2 = 0; i2 < edgeBufferSize; i2++) {
                // Each edge record holds four bytes, a 2-byte time, 40 event slots, then 40 flag
                // bytes.
                edgeTable[i2][0] = data[pos++] & 0xFF;
                edgeTable[i2][1] = data[pos++] & 0xFF;
                edgeTable[i2][2] = data[pos++] & 0xFF;
                edgeTable[i2][3] = data[pos++] & 0xFF;
                eventTimes[i2] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                // The time is still read so that pos moves past it, but the stored value is
                // replaced by zero.
                eventTimes[i2] = 0;
                eventNotes[i2] = new short[40][];
                eventFlags[i2] = new byte[40];
                for (int i3 = 0; i3 < 40; i3++) {
                    // High nibble: how many shorts to read and drop; low nibble: how many shorts
                    // to keep as the slot's notes.
                    int i9 = data[pos++] & 0xFF;
                    int i8 = i9 >> 4;
                    int i5 = i9 & 0xF;
                    eventNotes[i2][i3] = new short[i5];
                    for (int i113 = 0; i113 < i8; i113++) {
                        // Read and discarded
                        short skipped = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                    }
                    // First pass counts the notes whose low 11 bits match one of the midline
                    // channels; each note counts at most once, because of the break.
                    int matchCount = 0;
                    for (int i10 = 0; i10 < i5; i10++) {
                        eventNotes[i2][i3][i10] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                        int note = eventNotes[i2][i3][i10] & 0x7FF;
                        for (int i113 = 0; channelBase != -1 && channelHits != null && i113 < channelHits.length; i113++) {
                            if (note == channelHits[i113]) {
                                matchCount++;
                                break;
                            }
                        }
                    }
                    // With no match, the slot keeps every note read for it, unfiltered.
                    if (matchCount > 0) {
                        // Keep only the notes on the midline channels
                        short[] hits = new short[matchCount];
                        int hitCount = 0;
                        for (int i10 = 0; i10 < i5; i10++) {
                            int note = eventNotes[i2][i3][i10] & 0x7FF;
                            for (int i113 = 0; channelBase != -1 && channelHits != null && i113 < channelHits.length; i113++) {
                                if (note == channelHits[i113]) {
                                    hits[hitCount] = eventNotes[i2][i3][i10];
                                    hitCount++;
                                    break;
                                }
                            }
                        }
                        // hitCount equals matchCount here; only a slot with exactly nine matching
                        // notes is trimmed further per track.
                        if (hitCount == 9) {
                            switch (trackIdx) {
                                // Track 0 keeps the first two of the nine hits, track 3 keeps hits
                                // 0, 7 and 8, and tracks 1, 2 and 4 keep all nine.
                                case 0:
                                    eventNotes[i2][i3] = new short[2];
                                    eventNotes[i2][i3][0] = hits[0];
                                    eventNotes[i2][i3][1] = hits[1];
                                    break;
                                case 1:
                                    eventNotes[i2][i3] = hits;
                                    break;
                                case 2:
                                    eventNotes[i2][i3] = hits;
                                    break;
                                case 3:
                                    eventNotes[i2][i3] = new short[3];
                                    eventNotes[i2][i3][0] = hits[0];
                                    eventNotes[i2][i3][1] = hits[7];
                                    eventNotes[i2][i3][2] = hits[8];
                                    break;
                                case 4:
                                    eventNotes[i2][i3] = hits;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // Any other match count keeps just the matching notes, in their
                            // original order.
                            eventNotes[i2][i3] = hits;
                        }
                    }
                }
                // The 40 flag bytes come after all 40 slots of the edge, not interleaved with
                // them.
                for (int i3 = 0; i3 < 40; i3++) {
                    eventFlags[i2][i3] = (byte) (data[pos++] & 0xFF);
                }
            }
            // For example, halfTile 300 gives baseDepth 3000.
            baseDepth = halfTile * 10;
            // One list per unordered pair of edges, e.g. 5 edges give 5*4/2 = 10 lists, each
            // stored as a length byte followed by that many bytes.
            int chordCount = (edgeBufferSize * (edgeBufferSize - 1)) / 2;
            chordTable = new int[chordCount][];
            int chordTotal = 0;
            for (int i3 = 0; i3 < chordCount; i3++) {
                int size = data[pos++] & 0xFF;
                chordTable[i3] = new int[size];
                for (int i4 = 0; i4 < size; i4++) {
                    chordTable[i3][i4] = data[pos++] & 0xFF;
                    chordTotal++;
                }
            }
            // Set only when every section has parsed; a failed load leaves isDone as it was before
            // the call.
            isDone = true;
        } catch (Exception e) {
            // Logs the exception text followed by ": loadTrack(" and the index; the partly filled
            // tables are left as they are.
            Battler.logError(new StringBuffer().append(e).append(": loadTrack(").append(trackIdx).append(")").toString());
        }
        // These run after both success and failure, so each second name refers to the same array
        // object as its source, whether newly parsed, partly filled, or left from an earlier load.
        noteBytes = noteKeys;
        noteVelocities = noteOctaves;
        entityData = noteLengths;
        bodyTilesA = channelNotesA;
        bodyTilesB = channelNotesB;
        cellFlags2 = channelSteps;
        trackLevels = channelLevels;
    }
}
