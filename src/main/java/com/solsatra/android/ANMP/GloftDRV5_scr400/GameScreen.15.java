/*
 * Parses one binary resource from archive "/1" into many parallel static tables: per-page records,
 * overlay records, sequence records and per-track byte lists. loadTables reads the whole entry
 * into memory, then walks it with a single cursor through fixed sections in order (pages,
 * overlays, a skipped block, sequences, tracks), so every section depends on the exact byte length
 * of the ones before it. Variable-length blocks are read with loadTrack4 followed at once by
 * getReadPos, which returns where that block ended. Each call replaces every table, builds
 * frameTable for the requested track, and calls finishLoad only after all tables are filled.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public final class GameScreen extends GameCanvas implements GameListener, TrackerCallback
{
    static int auxIdx;
    static int bufferOffset;
    static int drawCount;
    /**
     * Per-page lists of 16-bit slot ids, each list's length taken from the count byte in front of
     * it.
     */
    static int[][] pageSlotIds;
    static int[][] pageSlotLinksA;
    static int[][] pageSlotLinksB;
    /**
     * Per-page 16-bit value that is rescaled by avgFrameTime and, for entityType 2, reduced by 5
     * while loading.
     */
    static int[] flagValues;
    static int[] pageOriginX;
    static int[] pageOriginY;
    static int[] costTable;
    static int[] entityType;
    static int[] pageFlagsC;
    static int[] pageFlagsD;
    static int[] pageFlagsE;
    static int[] levelState;
    static int[] partSourceA;
    static int[] partSourceB;
    static int[] partSourceC;
    static int[] levelCounts;
    static int[] ownerIds;
    static int[] partSourceF;
    /**
     * Loaded from the same byte as partSizeD; that value is also copied into the trailing slot of
     * the page's checkpoints list.
     */
    static int[] partSizeA;
    /**
     * Holds the same byte as pieceIdsA, including its conversion to the signed range -128..127.
     */
    static int[] lastCols;
    static int[] entityBase;
    static int[] partSizeD;
    /**
     * Taken from byte 0 of the resource; it fixes the length of every per-page array, so it lies
     * in 0..255.
     */
    static int pageCount;
    /**
     * Counts overlay records of type 0, not pages; alphaPageCount counts overlay type 1, and
     * overlays of any other type are counted in neither.
     */
    static int solidPageCount;
    static int alphaPageCount;
    /**
     * Number of overlay records read right after the last page record; it sizes every overlay
     * array.
     */
    static byte overlayCount;
    static int[] overlayIds;
    static int[][] overlaySlotIdsA;
    static int[][] overlaySlotIdsB;
    static int[][] overlayLinksA;
    static int[][] overlayLinksB;
    static byte[] overlayFlags;
    static byte[] overlayTypes;
    static int[] overlayValues;
    static byte[][] overlayDataA;
    static byte[][] overlayDataB;
    static byte[] overlayParams;
    static byte[] overlayExtras;
    static byte[] overlayModes;
    /**
     * First 16-bit field of each page record.
     */
    static int[] pageFrameIndex;
    /**
     * Per-page 16-bit count of entries in pathSteps.
     */
    static short[] pathLengths;
    static short[][] pathSteps;
    static int[] layerCountsA;
    static int[][] layerIdsA;
    static int[] layerCountB;
    static int[][] layerIdsB;
    static int[] layerCountC;
    static int[][] layerIdsC;
    static int[] layerCountD;
    static int[][] layerIdsD;
    static int[] layerCountE;
    static int[][] layerIdsE;
    static int[] sequenceIds;
    static int[] sequenceLengths;
    static int[] hitCounts;
    static int[][] soundStepsA;
    static int[] spriteOffsets;
    static int[][] soundStepsB;
    static int[] soundStepsC;
    static int[][] soundStepsD;
    static int[] spriteRefs;
    static int[][] soundStepsE;
    static int[][] spriteListC;
    /**
     * Stays null for a sequence whose list count byte is zero, so readers must check for null.
     */
    static int[][] spriteListD;
    static int currentSize;
    /**
     * Refers to the chosen track's own tracks4A array, not a copy; when that track's count byte is
     * zero it is not assigned and keeps its earlier value.
     */
    static byte[] currentData;
    static int[] pieceIdsA;
    static int[] pieceIdsB;
    /**
     * Written twice per page record; after loading it holds the count of frameDataB entries, not
     * of checkpoints entries.
     */
    static int[] gridCounts;
    static int[] gridFlags;
    static int[][] gridListA;
    static int[] gridSizesA;
    static int[][] gridListB;
    static int[] gridSizesB;
    static int[][] gridListC;
    static int[] gridSizesC;
    static int[][] gridListD;
    static int[][] gridListE;
    static int[] entityStats;
    static int[] gridOffsetsB;
    /**
     * Per-page unsigned bytes, followed by one trailing slot that receives partSizeD.
     */
    static int[][] checkpoints;
    /**
     * Per-page signed values, followed by one trailing slot that receives the signed pieceIdsA.
     */
    static int[][] frameDataB;
    static byte[] paletteIndex;
    /**
     * Set from bit 0 of its byte alone.
     */
    static boolean[] mirrorFlags;
    /**
     * Indexed as [component 0..2][page]; each entry is a 16-bit value cast to short, so values
     * above 32767 read back negative.
     */
    static short[][] colorTable2;
    static byte[] blendModes;
    static byte[][] blendDataA;
    static byte[] blendModeB;
    static byte[][] blendDataB;
    static byte[] carCount;
    static byte[] clipFlagsB;
    static byte[] clipFlagsC;
    static byte[] frameTable;
    /**
     * Number of chosen-track bytes placed right after frameTable[0]; it stays 0 for track 0.
     */
    static int maxPathIndex;
    /**
     * Stays null for a page whose count byte is zero.
     */
    static int[][] extraIndexA;
    static int[] extraA;
    static int[] extraB;
    static int[] extraC;
    static int[] extraD;
    static int[] extraCount;
    static int[][] extraIndexB;
    static byte[] extraFlags;
    /**
     * Read only when scaling flagValues; values above 65 raise every positive flagValues entry.
     */
    public static byte avgFrameTime;
    static final int[] hudOffsets = { 44, 43, 44, 52, 42 };
    static final int[] presetIds = { 203, 80, 81, 79, 183, 9, 83 };
    static int[] bufferPosition;
    /**
     * Must already be allocated when loadTables runs; its length is not tied to pageCount, and
     * every entry is cleared at the start of each load.
     */
    static boolean[] actorActive;

    /**
     * Every read advances pos, so the byte layout must match this order exactly; one misread field
     * shifts all later fields. trackNumber must be below the track count, and track 0's common
     * list must hold at least one byte.
     */
    static void loadTables(int resourceId, int trackNumber)
    {
        // The archive is closed before parsing, so everything after this works only on the
        // in-memory array.
        GameCanvas.openArchive("/1");
        byte[] resourceData = GameCanvas.readArchiveEntry(resourceTable[resourceId][3]);
        GameCanvas.closeArchive();

        // Byte 0 holds pageCount, so the cursor starts at index 1.
        int pos = 0 + 1;
        pageCount = resourceData[0] & 255;
        solidPageCount = 0;
        alphaPageCount = 0;
        // Fresh arrays replace any tables from an earlier call, so no per-page data carries over
        // between loads.
        pageFrameIndex = new int[pageCount];
        pageSlotIds = new int[pageCount][];
        pageSlotLinksA = new int[pageCount][];
        pageSlotLinksB = new int[pageCount][];
        flagValues = new int[pageCount];
        pageOriginX = new int[pageCount];
        pageOriginY = new int[pageCount];
        entityType = new int[pageCount];
        pageFlagsC = new int[pageCount];
        pageFlagsD = new int[pageCount];
        pageFlagsE = new int[pageCount];
        levelState = new int[pageCount];
        costTable = new int[pageCount];
        partSourceA = new int[pageCount];
        partSourceB = new int[pageCount];
        partSourceC = new int[pageCount];
        levelCounts = new int[pageCount];
        ownerIds = new int[pageCount];
        partSourceF = new int[pageCount];
        partSizeA = new int[pageCount];
        lastCols = new int[pageCount];
        entityBase = new int[pageCount];
        partSizeD = new int[pageCount];
        pieceIdsA = new int[pageCount];
        pieceIdsB = new int[pageCount];
        gridFlags = new int[pageCount];
        gridListA = new int[pageCount][];
        gridSizesA = new int[pageCount];
        gridListB = new int[pageCount][];
        gridSizesB = new int[pageCount];
        gridListC = new int[pageCount][];
        gridSizesC = new int[pageCount];
        gridListD = new int[pageCount][];
        gridListE = new int[pageCount][];
        entityStats = new int[pageCount];
        gridOffsetsB = new int[pageCount];
        mirrorFlags = new boolean[pageCount];
        colorTable2 = new short[3][pageCount];
        gridCounts = new int[pageCount];
        checkpoints = new int[pageCount][];
        frameDataB = new int[pageCount][];
        paletteIndex = new byte[pageCount];
        extraFlags = new byte[pageCount];
        blendModes = new byte[pageCount];
        blendDataA = new byte[pageCount][];
        blendModeB = new byte[pageCount];
        blendDataB = new byte[pageCount][];
        extraIndexA = new int[pageCount][];
        layerCountsA = new int[pageCount];
        layerIdsA = new int[pageCount][];
        layerCountB = new int[pageCount];
        layerIdsB = new int[pageCount][];
        layerCountC = new int[pageCount];
        layerIdsC = new int[pageCount][];
        layerCountD = new int[pageCount];
        layerIdsD = new int[pageCount][];
        layerCountE = new int[pageCount];
        layerIdsE = new int[pageCount][];
        extraA = new int[pageCount];
        extraB = new int[pageCount];
        extraC = new int[pageCount];
        extraD = new int[pageCount];
        extraCount = new int[pageCount];
        extraIndexB = new int[pageCount][];
        carCount = new byte[pageCount];
        clipFlagsB = new byte[pageCount];
        clipFlagsC = new byte[pageCount];
        pathLengths = new short[pageCount];
        pathSteps = new short[pageCount][];

        // Cleared here so that no actor stays marked active from a previous load.
        for (int j = 0; j < actorActive.length; j++) {
            actorActive[j] = false;
        }

        for (int page = 0; page < pageCount; page++) {
            // 16-bit fields are stored low byte first: bytes 0x34 then 0x12 give 0x1234, which is
            // 4660. Masking with 255 stops Java's signed bytes from sign-extending into the high
            // bits.
            pageFrameIndex[page] = (resourceData[pos++] & 255) | ((resourceData[pos++] & 255) << 8);
            int slotCount = resourceData[pos++] & 255;
            pageSlotIds[page] = new int[slotCount];
            for (int j = 0; j < slotCount; j++) {
                pageSlotIds[page][j] = (resourceData[pos++] & 255) | ((resourceData[pos++] & 255) << 8);
            }
            // loadTrack4 consumes a variable-length block, and getReadPos returns where that block
            // ended; pos must be refreshed before the next read, or the next field would be read
            // from inside the block.
            pageSlotLinksA[page] = loadTrack4(resourceData, pos, true);
            pos = getReadPos();
            pageSlotLinksB[page] = loadTrack4(resourceData, pos, true);
            pos = getReadPos();
            flagValues[page] = (resourceData[pos++] & 255) | ((resourceData[pos++] & 255) << 8);
            if (flagValues[page] > 0 && avgFrameTime > 65) {
                // Integer arithmetic: a stored 100 with avgFrameTime 70 becomes 7000/63 = 111,
                // plus 5/5 = 1, giving 112. A value of 0 is left untouched.
                flagValues[page] = flagValues[page] * avgFrameTime / 63 + (avgFrameTime - 65) / 5;
            }
            pageOriginX[page] = (resourceData[pos++] & 255) | ((resourceData[pos++] & 255) << 8);
            pageOriginY[page] = (resourceData[pos++] & 255) | ((resourceData[pos++] & 255) << 8);
            entityType[page] = resourceData[pos++] & 255;
            // entityType is read after the scaling step, so the 5 is taken off the scaled value:
            // 112 becomes 107.
            if (flagValues[page] > 0 && entityType[page] == 2) {
                flagValues[page] = flagValues[page] - 5;
            }
            pageFlagsC[page] = resourceData[pos++] & 255;
            pageFlagsD[page] = resourceData[pos++] & 255;
            pageFlagsE[page] = resourceData[pos++] & 255;
            levelState[page] = resourceData[pos++] & 255;
            costTable[page] = resourceData[pos++] & 255;

            // one extra slot at the end of each list is filled in below
            gridCounts[page] = resourceData[pos++] & 255;
            checkpoints[page] = new int[gridCounts[page] + 1];
            for (int j = 0; j < gridCounts[page]; j++) {
                checkpoints[page][j] = resourceData[pos++] & 255;
            }
            // This overwrites the checkpoints count stored just above; from here on, gridCounts
            // refers to frameDataB.
            gridCounts[page] = resourceData[pos++] & 255;
            frameDataB[page] = new int[gridCounts[page] + 1];
            for (int j = 0; j < gridCounts[page]; j++) {
                frameDataB[page][j] = resourceData[pos++] & 255;
                // Converts to two's complement, so a stored 200 becomes -56.
                if (frameDataB[page][j] > 127) {
                    frameDataB[page][j] -= 256;
                }
            }
            partSourceA[page] = resourceData[pos++] & 255;
            paletteIndex[page] = (byte) (resourceData[pos++] & 255);
            partSourceB[page] = resourceData[pos++] & 255;
            partSourceC[page] = resourceData[pos++] & 255;
            levelCounts[page] = resourceData[pos++] & 255;
            ownerIds[page] = resourceData[pos++] & 255;
            partSourceF[page] = resourceData[pos++] & 255;
            entityBase[page] = resourceData[pos++] & 255;
            partSizeA[page] = partSizeD[page] = resourceData[pos++] & 255;
            // Fills the extra slot reserved when the list was allocated, after the counted
            // entries.
            checkpoints[page][checkpoints[page].length - 1] = partSizeD[page];
            // lastCols and pieceIdsA start with the same unsigned byte; the check below makes both
            // signed, so 255 becomes -1 in each.
            lastCols[page] = pieceIdsA[page] = resourceData[pos++] & 255;
            pieceIdsB[page] = (resourceData[pos++] & 255) | ((resourceData[pos++] & 255) << 8);
            if (pieceIdsA[page] > 127) {
                pieceIdsA[page] = pieceIdsA[page] - 256;
                lastCols[page] = pieceIdsA[page];
            }
            // The trailing slot receives the value after the sign conversion.
            frameDataB[page][frameDataB[page].length - 1] = pieceIdsA[page];
            // Only the low bit is tested: a stored 3 sets true, a stored 2 sets false.
            if ((resourceData[pos++] & 255 & 1) == 1) {
                mirrorFlags[page] = true;
            } else {
                mirrorFlags[page] = false;
            }
            for (int j = 0; j < 3; j++) {
                colorTable2[j][page] = (short) ((resourceData[pos++] & 255) | ((resourceData[pos++] & 255) << 8));
            }
            gridFlags[page] = resourceData[pos++] & 255;
            gridListA[page] = new int[resourceData[pos++] & 255];
            for (int j = 0; j < gridListA[page].length; j++) {
                gridListA[page][j] = resourceData[pos++] & 255;
            }
            gridSizesA[page] = resourceData[pos++] & 255;
            // The length comes from the count byte just read into gridSizesA, so the two always
            // agree.
            gridListB[page] = new int[gridSizesA[page]];
            for (int j = 0; j < gridSizesA[page]; j++) {
                gridListB[page][j] = resourceData[pos++] & 255;
            }
            entityStats[page] = resourceData[pos++] & 255;
            gridOffsetsB[page] = resourceData[pos++] & 255;
            blendModes[page] = (byte) (resourceData[pos++] & 255);
            blendDataA[page] = new byte[blendModes[page]];
            for (int j = 0; j < blendModes[page]; j++) {
                blendDataA[page][j] = (byte) (resourceData[pos++] & 255);
            }
            blendModeB[page] = (byte) (resourceData[pos++] & 255);
            blendDataB[page] = new byte[blendModeB[page]];
            for (int j = 0; j < blendModeB[page]; j++) {
                blendDataB[page][j] = (byte) (resourceData[pos++] & 255);
            }
            int extraLen = resourceData[pos++] & 255;
            // With a zero count nothing is read and the entry stays null.
            if (extraLen > 0) {
                extraIndexA[page] = new int[extraLen];
                for (int j = 0; j < extraLen; j++) {
                    extraIndexA[page][j] = resourceData[pos++] & 255;
                }
            }
            layerCountsA[page] = resourceData[pos++] & 255;
            layerIdsA[page] = new int[layerCountsA[page]];
            for (int j = 0; j < layerCountsA[page]; j++) {
                layerIdsA[page][j] = resourceData[pos++] & 255;
            }
            layerCountB[page] = resourceData[pos++] & 255;
            layerIdsB[page] = new int[layerCountB[page]];
            for (int j = 0; j < layerCountB[page]; j++) {
                layerIdsB[page][j] = resourceData[pos++] & 255;
            }
            layerCountC[page] = resourceData[pos++] & 255;
            layerIdsC[page] = new int[layerCountC[page]];
            for (int j = 0; j < layerCountC[page]; j++) {
                layerIdsC[page][j] = resourceData[pos++] & 255;
            }
            layerCountD[page] = resourceData[pos++] & 255;
            layerIdsD[page] = new int[layerCountD[page]];
            for (int j = 0; j < layerCountD[page]; j++) {
                layerIdsD[page][j] = resourceData[pos++] & 255;
            }
            layerCountE[page] = resourceData[pos++] & 255;
            layerIdsE[page] = new int[layerCountE[page]];
            for (int j = 0; j < layerCountE[page]; j++) {
                layerIdsE[page][j] = resourceData[pos++] & 255;
                // Same two's complement conversion as frameDataB; this is the only layer list
                // stored signed.
                if (layerIdsE[page][j] > 127) {
                    layerIdsE[page][j] -= 256;
                }
            }
            extraA[page] = resourceData[pos++] & 255;
            extraB[page] = resourceData[pos++] & 255;
            extraC[page] = resourceData[pos++] & 255;
            extraD[page] = resourceData[pos++] & 255;
            extraFlags[page] = (byte) (resourceData[pos++] & 255);
            extraCount[page] = resourceData[pos++] & 255;
            extraIndexB[page] = new int[extraCount[page]];
            for (int j = 0; j < extraCount[page]; j++) {
                extraIndexB[page][j] = resourceData[pos++] & 255;
            }
            carCount[page] = (byte) (resourceData[pos++] & 255);
            gridSizesB[page] = resourceData[pos++] & 255;
            gridListC[page] = new int[gridSizesB[page]];
            for (int j = 0; j < gridSizesB[page]; j++) {
                gridListC[page][j] = resourceData[pos++] & 255;
            }
            gridSizesC[page] = resourceData[pos++] & 255;
            gridListD[page] = new int[gridSizesC[page]];
            for (int j = 0; j < gridSizesC[page]; j++) {
                gridListD[page][j] = resourceData[pos++] & 255;
            }
            // gridListE reuses gridSizesC, so it matches gridListD in length and follows it
            // directly: a count of 3 consumes 1 + 3 + 3 bytes.
            gridListE[page] = new int[gridSizesC[page]];
            for (int j = 0; j < gridSizesC[page]; j++) {
                gridListE[page][j] = resourceData[pos++] & 255;
            }
            clipFlagsB[page] = (byte) (resourceData[pos++] & 255);
            clipFlagsC[page] = (byte) (resourceData[pos++] & 255);
            pathLengths[page] = (short) ((resourceData[pos++] & 255) | ((resourceData[pos++] & 255) << 8));
            pathSteps[page] = new short[pathLengths[page]];
            // The loop bound is masked to an unsigned 16-bit count, and each step consumes two
            // bytes.
            for (int j = 0; j < (pathLengths[page] & 0xffff); j++) {
                pathSteps[page][j] = (short) ((resourceData[pos++] & 255) | ((resourceData[pos++] & 255) << 8));
            }
        }

        // The overlay section starts at the byte right after the last page record.
        overlayCount = (byte) (resourceData[pos++] & 255);
        overlayIds = new int[overlayCount];
        overlaySlotIdsA = new int[overlayCount][];
        overlaySlotIdsB = new int[overlayCount][];
        overlayLinksA = new int[overlayCount][];
        overlayLinksB = new int[overlayCount][];
        overlayFlags = new byte[overlayCount];
        overlayTypes = new byte[overlayCount];
        overlayValues = new int[overlayCount];
        overlayDataA = new byte[overlayCount][];
        overlayDataB = new byte[overlayCount][];
        overlayParams = new byte[overlayCount];
        overlayExtras = new byte[overlayCount];
        overlayModes = new byte[overlayCount];
        for (int k = 0; k < overlayCount; k++) {
            overlayIds[k] = (resourceData[pos++] & 255) | ((resourceData[pos++] & 255) << 8);
            int countA = resourceData[pos++] & 255;
            overlaySlotIdsA[k] = new int[countA];
            for (int j = 0; j < countA; j++) {
                overlaySlotIdsA[k][j] = (resourceData[pos++] & 255) | ((resourceData[pos++] & 255) << 8);
            }
            int countB = resourceData[pos++] & 255;
            overlaySlotIdsB[k] = new int[countB];
            for (int j = 0; j < countB; j++) {
                overlaySlotIdsB[k][j] = (resourceData[pos++] & 255) | ((resourceData[pos++] & 255) << 8);
            }
            overlayLinksA[k] = loadTrack4(resourceData, pos, true);
            pos = getReadPos();
            overlayLinksB[k] = loadTrack4(resourceData, pos, true);
            pos = getReadPos();
            overlayFlags[k] = (byte) (resourceData[pos++] & 255);
            overlayTypes[k] = (byte) (resourceData[pos++] & 255);
            overlayValues[k] = (resourceData[pos++] & 255) | ((resourceData[pos++] & 255) << 8);
            overlayDataA[k] = new byte[resourceData[pos++] & 255];
            for (int j = 0; j < overlayDataA[k].length; j++) {
                // Bytes are copied without masking, which keeps the same bit pattern as the masked
                // copies elsewhere.
                overlayDataA[k][j] = resourceData[pos++];
            }
            // Only overlay types 0 and 1 feed the two counters, which were reset to 0 at the top
            // of the method.
            if (overlayTypes[k] == 0) {
                solidPageCount++;
            } else if (overlayTypes[k] == 1) {
                alphaPageCount++;
            }
            int countC = resourceData[pos++] & 255;
            overlayDataB[k] = new byte[countC];
            for (int j = 0; j < countC; j++) {
                overlayDataB[k][j] = (byte) (resourceData[pos++] & 255);
            }
            overlayParams[k] = (byte) (resourceData[pos++] & 255);
            overlayModes[k] = (byte) (resourceData[pos++] & 255);
        }

        // this block is not kept, only stepped over
        int skipCount = resourceData[pos++] & 255;
        // Example: groupCount 2 with 3 and 1 samples, then lists of 0 and 2 samples, consumes 1 +
        // (1 + 6) + (1 + 2) + 1 + 0 + 1 + 4 = 17 bytes.
        for (int k = 0; k < skipCount; k++) {
            int groupCount = resourceData[pos++] & 255;
            for (int j = 0; j < groupCount; j++) {
                int samples = resourceData[pos++] & 255;
                for (int s = 0; s < samples; s++) {
                    pos += 2;
                }
            }
            int samples3 = resourceData[pos++] & 255;
            for (int s = 0; s < samples3; s++) {
                pos += 2;
            }
            int samples4 = resourceData[pos++] & 255;
            for (int s = 0; s < samples4; s++) {
                pos += 2;
            }
        }

        // The sequence section follows the skipped block directly; each record mixes fixed 16-bit
        // fields, counted lists and two loadTrack4 blocks.
        int sequenceCount = resourceData[pos++] & 255;
        sequenceIds = new int[sequenceCount];
        sequenceLengths = new int[sequenceCount];
        hitCounts = new int[sequenceCount];
        soundStepsA = new int[sequenceCount][];
        soundStepsC = new int[sequenceCount];
        soundStepsD = new int[sequenceCount][];
        spriteOffsets = new int[sequenceCount];
        soundStepsB = new int[sequenceCount][];
        spriteRefs = new int[sequenceCount];
        soundStepsE = new int[sequenceCount][];
        spriteListC = new int[sequenceCount][];
        spriteListD = new int[sequenceCount][];
        for (int k = 0; k < sequenceCount; k++) {
            sequenceIds[k] = (resourceData[pos++] & 255) | ((resourceData[pos++] & 255) << 8);
            sequenceLengths[k] = resourceData[pos++] & 255;
            hitCounts[k] = (resourceData[pos++] & 255) | ((resourceData[pos++] & 255) << 8);
            int stepsA = resourceData[pos++] & 255;
            soundStepsA[k] = new int[stepsA];
            for (int j = 0; j < stepsA; j++) {
                soundStepsA[k][j] = (resourceData[pos++] & 255) | ((resourceData[pos++] & 255) << 8);
            }
            soundStepsC[k] = (resourceData[pos++] & 255) | ((resourceData[pos++] & 255) << 8);
            int stepsD = resourceData[pos++] & 255;
            soundStepsD[k] = new int[stepsD];
            for (int j = 0; j < stepsD; j++) {
                soundStepsD[k][j] = (resourceData[pos++] & 255) | ((resourceData[pos++] & 255) << 8);
            }
            spriteOffsets[k] = (resourceData[pos++] & 255) | ((resourceData[pos++] & 255) << 8);
            // Same pairing as in the page section: pos is refreshed from getReadPos after each
            // loadTrack4 call.
            soundStepsB[k] = loadTrack4(resourceData, pos, true);
            pos = getReadPos();
            spriteRefs[k] = (resourceData[pos++] & 255) | ((resourceData[pos++] & 255) << 8);
            soundStepsE[k] = loadTrack4(resourceData, pos, true);
            pos = getReadPos();
            int listC = resourceData[pos++] & 255;
            spriteListC[k] = new int[listC];
            for (int j = 0; j < listC; j++) {
                spriteListC[k][j] = resourceData[pos++] & 255;
            }
            int listD = resourceData[pos++] & 255;
            // A zero count leaves the entry null, unlike spriteListC, which is always allocated.
            if (listD > 0) {
                spriteListD[k] = new int[listD];
                for (int j = 0; j < listD; j++) {
                    spriteListD[k][j] = resourceData[pos++] & 255;
                }
            }
        }

        // The track section comes last; for each track it holds a 16-bit size and two counted byte
        // lists, and only the chosen track's size and first list are kept in fields.
        byte trackCount = (byte) (resourceData[pos++] & 255);
        int[] trackSizes = new int[trackCount];
        byte[] texIdxs = new byte[trackCount];
        byte[][] tracks4A = new byte[trackCount][];
        byte[] countsB = new byte[trackCount];
        byte[][] tracks4B = new byte[trackCount][];
        for (int k = 0; k < trackCount; k++) {
            trackSizes[k] = (resourceData[pos++] & 255) | ((resourceData[pos++] & 255) << 8);
            texIdxs[k] = (byte) (resourceData[pos++] & 255);
            if (texIdxs[k] > 0) {
                tracks4A[k] = new byte[texIdxs[k]];
                // currentData is assigned before the loop fills the array, and because it is the
                // same array, it ends up holding the loaded bytes.
                if (k == trackNumber) {
                    currentData = tracks4A[k];
                }
                for (int j = 0; j < texIdxs[k]; j++) {
                    tracks4A[k][j] = (byte) (resourceData[pos++] & 255);
                }
            }
            countsB[k] = (byte) (resourceData[pos++] & 255);
            if (countsB[k] > 0) {
                tracks4B[k] = new byte[countsB[k]];
                for (int j = 0; j < countsB[k]; j++) {
                    tracks4B[k][j] = (byte) (resourceData[pos++] & 255);
                }
            }
        }
        // trackNumber must be below the track count, or this index is out of range.
        currentSize = trackSizes[trackNumber];
        // first entry of the common data, then the chosen track's data, then the rest of the common data
        frameTable = new byte[trackNumber == 0 ? (int) countsB[0] : countsB[0] + countsB[trackNumber]];
        maxPathIndex = 0;
        // Requires track 0's common list to be non-empty; with a zero count, tracks4B[0] is null.
        frameTable[0] = tracks4B[0][0];
        if (trackNumber > 0) {
            for (int i = 0; i < countsB[trackNumber]; i++) {
                frameTable[i + 1] = tracks4B[trackNumber][i];
            }
            maxPathIndex = countsB[trackNumber];
        }
        // Example: common bytes a,b,c and trackNumber 2 with bytes x,y give length 5, maxPathIndex
        // 2 and frameTable a,x,y,b,c. For trackNumber 0 the result is just a,b,c.
        for (int i = 1; i < countsB[0]; i++) {
            frameTable[maxPathIndex + i] = tracks4B[0][i];
        }
        // Runs only after every table above has been filled.
        finishLoad();
    }
}
