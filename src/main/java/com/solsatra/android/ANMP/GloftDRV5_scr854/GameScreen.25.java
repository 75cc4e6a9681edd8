package com.solsatra.android.ANMP.GloftDRV5_scr854;

/**
 * Level data lives in static tables that are replaced on each load. Code reading them sees
 * whichever entry was loaded last.
 */
public final class GameScreen extends GameLoop implements Updatable, PlaybackControl {
    static int[] cellData;
    static int[] cellIndex;
    static byte[] layerTypes;
    static byte[] carCount;
    static byte[] carTimerLimit;
    static byte[] tileIndex;
    static short[][] checkpointTimes;
    static int[] cellCounts;
    static int[] limits;
    static int[] itemCosts;
    private static byte[] selectedVariantBytes;
    private static byte[] mergedVariantBytes;
    private static byte[] tileFlags;
    static int[] counts2;
    static int[] heightTable;
    private static short[] anchorXs;
    private static byte[] layerModes;
    private static byte[] layerParamA;
    private static byte[] layerParamB;
    private static byte[] colorIndex;
    private static byte[] bankData;
    private static byte[] bankIndex;
    static int[] groupA;
    static int[] groupB;
    static int[] groupC;
    static int[] groupD;
    private static int[][] rowTableA;
    private static int[][] rowTableB;
    private static int[][] rowTableC;
    private static int[] indexTableD;
    private static int[] indexTableF;
    private static int[] indexTableG;
    private static int[] indexTableH;
    private static int[] indexTableJ;
    private static int[] indexTableK;
    private static int[] indexTableL;
    private static int[] indexTableM;
    private static int[] indexTableN;
    private static int[] indexTableO;
    private static int[] indexTableP;
    private static int[] indexTableQ;
    private static int[] indexTableR;
    private static int[] indexTableS;
    private static int[][] indexTableT;
    private static int[] indexTableU;
    private static int[][] pairTableV;
    private static int[] indexTableW;
    private static int[][] pairTableX;
    private static int[] indexTableY;
    private static int[][] pairTableZ;
    private static int sectionCount;
    private static int typeZeroCount;
    private static int typeOneCount;
    private static byte layerCount;
    private static int[] layerIds;
    private static int[][] layerRefsA;
    private static int[][] layerRefsB;
    private static int[][] layerTableA;
    private static int[][] layerTableB;
    private static int[] layerCodes;
    private static byte[][] layerBytesA;
    private static byte[][] layerBytesB;
    private static int[] indexTableZ;
    private static int[][] pathTableB;
    private static int[][] pathBytes;
    private static int[][] pathExtras;
    private static int variantLength;
    private static int[][] carTable;
    private static int[] routeIds;
    private static int[] routeFlags;
    private static int[] routeStarts;
    private static int[] routeExtras;
    private static int[] routeWeights;
    private static int[][] routeCells;
    private static int[][] auxTableA;
    static int[][] cellXs;
    static int[][] cellYs;
    private static boolean[] sectionFlags;
    private static byte[][] byteTableC;
    private static byte[][] byteTableD;
    private static short[][] shortTableA;
    private static int[] playerState;
    private static int[][] spanA;
    private static int[] spanCount;
    private static int[][] spanB;
    private static int[] spanCountD;
    private static int[][] spanC;
    private static int[] spanCountE;
    private static int[][] spanD;
    private static int[] spanCountF;
    private static int[][] spanE;
    private static int[] pathIds;
    private static int[] pathKinds;
    private static int[] pathCodes;
    private static int[][] pathRefsA;
    private static int[] pathCodesC;
    private static int[][] pathTableA;
    private static int[] pathCodesB;
    private static int[][] pathRefsB;
    private static int[] pathCodesD;
    private static byte scaleLevel;
    private static int readPos2;
    static int w;
    private static int[][] entryTable;
    private static boolean[] bonusFlags;

    // Parses the section, layer and path tables of one entry of resource "/1".
    private static void loadSections(int entryIndex, int variant) {
        // The whole entry is decoded into memory and the stream is closed before parsing starts.
        // All reads below come from data, not from the stream.
        loadResource("/1");
        byte[] data = decodeSectionBytes(entryTable[entryIndex][3]);
        closeStream();
        int pos = 0;
        // The section count is one unsigned byte (0 to 255). Every per-section table below is
        // replaced with a new array of this size, so data from an earlier load is dropped.
        sectionCount = data[pos++] & 0xFF;
        // These counters are reset here because the layer loop below only increments them.
        typeZeroCount = 0;
        typeOneCount = 0;
        indexTableZ = new int[sectionCount];
        rowTableA = new int[sectionCount][];
        rowTableB = new int[sectionCount][];
        rowTableC = new int[sectionCount][];
        cellData = new int[sectionCount];
        cellIndex = new int[sectionCount];
        indexTableD = new int[sectionCount];
        itemCosts = new int[sectionCount];
        indexTableF = new int[sectionCount];
        indexTableG = new int[sectionCount];
        indexTableH = new int[sectionCount];
        cellCounts = new int[sectionCount];
        limits = new int[sectionCount];
        heightTable = new int[sectionCount];
        indexTableJ = new int[sectionCount];
        indexTableK = new int[sectionCount];
        counts2 = new int[sectionCount];
        indexTableL = new int[sectionCount];
        indexTableM = new int[sectionCount];
        indexTableN = new int[sectionCount];
        indexTableO = new int[sectionCount];
        indexTableP = new int[sectionCount];
        groupA = new int[sectionCount];
        groupB = new int[sectionCount];
        indexTableQ = new int[sectionCount];
        indexTableS = new int[sectionCount];
        indexTableT = new int[sectionCount][];
        indexTableU = new int[sectionCount];
        pairTableV = new int[sectionCount][];
        indexTableW = new int[sectionCount];
        pairTableX = new int[sectionCount][];
        indexTableY = new int[sectionCount];
        pairTableZ = new int[sectionCount][];
        auxTableA = new int[sectionCount][];
        groupC = new int[sectionCount];
        groupD = new int[sectionCount];
        sectionFlags = new boolean[sectionCount];
        // Indexed as [slot][section], with three time slots for each section.
        checkpointTimes = new short[3][sectionCount];
        indexTableR = new int[sectionCount];
        cellXs = new int[sectionCount][];
        cellYs = new int[sectionCount][];
        colorIndex = new byte[sectionCount];
        tileFlags = new byte[sectionCount];
        bankData = new byte[sectionCount];
        byteTableC = new byte[sectionCount][];
        bankIndex = new byte[sectionCount];
        byteTableD = new byte[sectionCount][];
        carTable = new int[sectionCount][];
        playerState = new int[sectionCount];
        spanA = new int[sectionCount][];
        spanCount = new int[sectionCount];
        spanB = new int[sectionCount][];
        spanCountD = new int[sectionCount];
        spanC = new int[sectionCount][];
        spanCountE = new int[sectionCount];
        spanD = new int[sectionCount][];
        spanCountF = new int[sectionCount];
        spanE = new int[sectionCount][];
        routeIds = new int[sectionCount];
        routeFlags = new int[sectionCount];
        routeStarts = new int[sectionCount];
        routeExtras = new int[sectionCount];
        routeWeights = new int[sectionCount];
        routeCells = new int[sectionCount][];
        carCount = new byte[sectionCount];
        carTimerLimit = new byte[sectionCount];
        tileIndex = new byte[sectionCount];
        anchorXs = new short[sectionCount];
        shortTableA = new short[sectionCount][];
        // bonusFlags is cleared in place, not reallocated, so it must already exist before this
        // call.
        for (int i = 0; i < bonusFlags.length; i++) {
            bonusFlags[i] = false;
        }
        for (int s = 0; s < sectionCount; s++) {
            // 16-bit values are little-endian, low byte first. The bytes 0x34, 0x12 give 0x1234 =
            // 4660.
            indexTableZ[s] = data[pos++] & 0xFF;
            indexTableZ[s] |= (data[pos++] & 0xFF) << 8;
            int count = data[pos++] & 0xFF;
            rowTableA[s] = new int[count];
            for (int i = 0; i < count; i++) {
                rowTableA[s][i] = data[pos++] & 0xFF;
                rowTableA[s][i] |= (data[pos++] & 0xFF) << 8;
            }
            // readIndexTable leaves the position after the table in readPos2. pos must be reloaded
            // from it before the next read, or the following fields would be parsed from the
            // table's own bytes.
            rowTableB[s] = readIndexTable(data, pos, true);
            pos = readPos2;
            rowTableC[s] = readIndexTable(data, pos, true);
            pos = readPos2;
            cellData[s] = data[pos++] & 0xFF;
            cellData[s] |= (data[pos++] & 0xFF) << 8;
            if (cellData[s] > 0 && scaleLevel > 65) {
                // Integer scaling, used only when scaleLevel is above 65. For example, 100 at
                // scaleLevel 70 gives 7000 / 63 = 111, plus (70 - 65) / 5 = 1, so 112. scaleLevel
                // is a byte, so it is at most 127.
                cellData[s] = cellData[s] * scaleLevel / 63 + (scaleLevel - 65) / 5;
            }
            if (cellData[s] > 0 && itemCosts[s] == 2) {
                cellData[s] = cellData[s] - 5;
            }
            cellIndex[s] = data[pos++] & 0xFF;
            cellIndex[s] |= (data[pos++] & 0xFF) << 8;
            indexTableD[s] = data[pos++] & 0xFF;
            indexTableD[s] |= (data[pos++] & 0xFF) << 8;
            itemCosts[s] = data[pos++] & 0xFF;
            indexTableF[s] = data[pos++] & 0xFF;
            indexTableG[s] = data[pos++] & 0xFF;
            indexTableH[s] = data[pos++] & 0xFF;
            cellCounts[s] = data[pos++] & 0xFF;
            limits[s] = data[pos++] & 0xFF;
            indexTableR[s] = data[pos++] & 0xFF;
            // There is one extra slot beyond the stored X values. The last slot is filled later
            // from groupA, once that byte has been read.
            cellXs[s] = new int[indexTableR[s] + 1];
            for (int i = 0; i < indexTableR[s]; i++) {
                cellXs[s][i] = data[pos++] & 0xFF;
            }
            // indexTableR is reused here. After this line it holds the Y count, not the X count
            // read just above.
            indexTableR[s] = data[pos++] & 0xFF;
            // As with cellXs, the extra last slot is filled later with the signed groupB value.
            cellYs[s] = new int[indexTableR[s] + 1];
            for (int i = 0; i < indexTableR[s]; i++) {
                cellYs[s][i] = data[pos++] & 0xFF;
                // Converts the unsigned byte to signed, so 200 becomes -56. Only the Y offsets and
                // the spanE values get this treatment.
                if (cellYs[s][i] > 127) {
                    cellYs[s][i] -= 256;
                }
            }
            heightTable[s] = data[pos++] & 0xFF;
            colorIndex[s] = (byte) data[pos++];
            indexTableJ[s] = data[pos++] & 0xFF;
            indexTableK[s] = data[pos++] & 0xFF;
            counts2[s] = data[pos++] & 0xFF;
            indexTableL[s] = data[pos++] & 0xFF;
            indexTableM[s] = data[pos++] & 0xFF;
            indexTableP[s] = data[pos++] & 0xFF;
            // indexTableN and groupA receive the same unsigned byte.
            indexTableN[s] = groupA[s] = data[pos++] & 0xFF;
            cellXs[s][cellXs[s].length - 1] = groupA[s];
            indexTableO[s] = groupB[s] = data[pos++] & 0xFF;
            indexTableQ[s] = data[pos++] & 0xFF;
            indexTableQ[s] |= (data[pos++] & 0xFF) << 8;
            // groupB is made signed only after the two indexTableQ bytes are consumed, so the byte
            // order is unchanged. indexTableO is updated as well, so both hold the signed value.
            // For example, 240 becomes -16.
            if (groupB[s] > 127) {
                groupB[s] = groupB[s] - 256;
                indexTableO[s] = groupB[s];
            }
            // This runs after the sign fix above, so the last Y slot gets the signed value.
            cellYs[s][cellYs[s].length - 1] = groupB[s];
            // Only bit 0 of this byte is used. The other bits are read and then dropped.
            if (((data[pos++] & 0xFF) & 0x01) == 1) {
                sectionFlags[s] = true;
            } else {
                sectionFlags[s] = false;
            }
            for (int i = 0; i < 3; i++) {
                // The 16-bit little-endian value is stored in a short, so values from 32768 upward
                // read back as negative. For example, 0xFFFF becomes -1.
                checkpointTimes[i][s] = (short) (data[pos++] & 0xFF);
                checkpointTimes[i][s] |= (data[pos++] & 0xFF) << 8;
            }
            indexTableS[s] = data[pos++] & 0xFF;
            indexTableT[s] = new int[data[pos++] & 0xFF];
            for (int i = 0; i < indexTableT[s].length; i++) {
                indexTableT[s][i] = data[pos++] & 0xFF;
            }
            indexTableU[s] = data[pos++] & 0xFF;
            pairTableV[s] = new int[indexTableU[s]];
            for (int i = 0; i < indexTableU[s]; i++) {
                pairTableV[s][i] = data[pos++] & 0xFF;
            }
            groupC[s] = data[pos++] & 0xFF;
            groupD[s] = data[pos++] & 0xFF;
            bankData[s] = (byte) data[pos++];
            // The count was stored as a signed byte, so it must be 0 to 127. A larger stored value
            // makes the array size negative and the allocation throws. The same holds for
            // bankIndex and for the variant head and tail lengths.
            byteTableC[s] = new byte[bankData[s]];
            for (int i = 0; i < bankData[s]; i++) {
                byteTableC[s][i] = (byte) data[pos++];
            }
            bankIndex[s] = (byte) data[pos++];
            byteTableD[s] = new byte[bankIndex[s]];
            for (int i = 0; i < bankIndex[s]; i++) {
                byteTableD[s][i] = (byte) data[pos++];
            }
            int carEntries = data[pos++] & 0xFF;
            // When there are no entries, carTable[s] is left null rather than empty, so readers
            // must check for null.
            if (carEntries > 0) {
                carTable[s] = new int[carEntries];
                for (int i = 0; i < carEntries; i++) {
                    carTable[s][i] = data[pos++] & 0xFF;
                }
            }
            playerState[s] = data[pos++] & 0xFF;
            spanA[s] = new int[playerState[s]];
            for (int i = 0; i < playerState[s]; i++) {
                spanA[s][i] = data[pos++] & 0xFF;
            }
            spanCount[s] = data[pos++] & 0xFF;
            spanB[s] = new int[spanCount[s]];
            for (int i = 0; i < spanCount[s]; i++) {
                spanB[s][i] = data[pos++] & 0xFF;
            }
            spanCountD[s] = data[pos++] & 0xFF;
            spanC[s] = new int[spanCountD[s]];
            for (int i = 0; i < spanCountD[s]; i++) {
                spanC[s][i] = data[pos++] & 0xFF;
            }
            spanCountE[s] = data[pos++] & 0xFF;
            spanD[s] = new int[spanCountE[s]];
            for (int i = 0; i < spanCountE[s]; i++) {
                spanD[s][i] = data[pos++] & 0xFF;
            }
            spanCountF[s] = data[pos++] & 0xFF;
            spanE[s] = new int[spanCountF[s]];
            for (int i = 0; i < spanCountF[s]; i++) {
                spanE[s][i] = data[pos++] & 0xFF;
                if (spanE[s][i] > 127) {
                    spanE[s][i] -= 256;
                }
            }
            routeIds[s] = data[pos++] & 0xFF;
            routeFlags[s] = data[pos++] & 0xFF;
            routeStarts[s] = data[pos++] & 0xFF;
            routeExtras[s] = data[pos++] & 0xFF;
            tileFlags[s] = (byte) data[pos++];
            routeWeights[s] = data[pos++] & 0xFF;
            routeCells[s] = new int[routeWeights[s]];
            for (int i = 0; i < routeWeights[s]; i++) {
                routeCells[s][i] = data[pos++] & 0xFF;
            }
            carCount[s] = (byte) data[pos++];
            indexTableW[s] = data[pos++] & 0xFF;
            pairTableX[s] = new int[indexTableW[s]];
            for (int i = 0; i < indexTableW[s]; i++) {
                pairTableX[s][i] = data[pos++] & 0xFF;
            }
            indexTableY[s] = data[pos++] & 0xFF;
            pairTableZ[s] = new int[indexTableY[s]];
            for (int i = 0; i < indexTableY[s]; i++) {
                pairTableZ[s][i] = data[pos++] & 0xFF;
            }
            // auxTableA has the same length as pairTableZ. Its bytes follow directly after
            // pairTableZ's bytes, with no count of their own.
            auxTableA[s] = new int[indexTableY[s]];
            for (int i = 0; i < indexTableY[s]; i++) {
                auxTableA[s][i] = data[pos++] & 0xFF;
            }
            carTimerLimit[s] = (byte) data[pos++];
            tileIndex[s] = (byte) data[pos++];
            anchorXs[s] = (short) (data[pos++] & 0xFF);
            // The element count is 16-bit little-endian and is kept in a short.
            anchorXs[s] |= (short) ((data[pos++] & 0xFF) << 8);
            shortTableA[s] = new short[anchorXs[s]];
            for (int i = 0; i < (((int) anchorXs[s]) & 0xFFFF); i++) {
                shortTableA[s][i] = (short) (data[pos++] & 0xFF);
                shortTableA[s][i] |= (data[pos++] & 0xFF) << 8;
            }
        }

        // Read as a signed byte, so the layer count must be 0 to 127.
        layerCount = (byte) data[pos++];
        layerIds = new int[layerCount];
        layerRefsA = new int[layerCount][];
        layerRefsB = new int[layerCount][];
        layerTableA = new int[layerCount][];
        layerTableB = new int[layerCount][];
        layerModes = new byte[layerCount];
        layerTypes = new byte[layerCount];
        layerCodes = new int[layerCount];
        layerBytesA = new byte[layerCount][];
        layerBytesB = new byte[layerCount][];
        layerParamA = new byte[layerCount];
        layerParamB = new byte[layerCount];
        for (int layer = 0; layer < layerCount; layer++) {
            layerIds[layer] = data[pos++] & 0xFF;
            layerIds[layer] |= (data[pos++] & 0xFF) << 8;
            int count = data[pos++] & 0xFF;
            layerRefsA[layer] = new int[count];
            for (int i = 0; i < count; i++) {
                layerRefsA[layer][i] = data[pos++] & 0xFF;
                layerRefsA[layer][i] |= (data[pos++] & 0xFF) << 8;
            }
            count = data[pos++] & 0xFF;
            layerRefsB[layer] = new int[count];
            for (int i = 0; i < count; i++) {
                layerRefsB[layer][i] = data[pos++] & 0xFF;
                layerRefsB[layer][i] |= (data[pos++] & 0xFF) << 8;
            }
            layerTableA[layer] = readIndexTable(data, pos, true);
            pos = readPos2;
            layerTableB[layer] = readIndexTable(data, pos, true);
            pos = readPos2;
            layerModes[layer] = (byte) data[pos++];
            layerTypes[layer] = (byte) data[pos++];
            layerCodes[layer] = data[pos++] & 0xFF;
            layerCodes[layer] |= (data[pos++] & 0xFF) << 8;
            layerBytesA[layer] = new byte[data[pos++] & 0xFF];
            for (int i = 0; i < layerBytesA[layer].length; i++) {
                layerBytesA[layer][i] = data[pos++];
            }
            // Only types 0 and 1 are counted. Layers of any other type add to neither total.
            if (layerTypes[layer] == 0) {
                typeZeroCount++;
            } else if (layerTypes[layer] == 1) {
                typeOneCount++;
            }
            count = data[pos++] & 0xFF;
            layerBytesB[layer] = new byte[count];
            for (int i = 0; i < count; i++) {
                layerBytesB[layer][i] = (byte) data[pos++];
            }
            layerParamA[layer] = (byte) data[pos++];
            layerParamB[layer] = (byte) data[pos++];
        }

        // Skip a block of 16-bit lists that is not kept.
        int skippedGroups = data[pos++] & 0xFF;
        // Each group is a count of lists, each list prefixed by its entry count, followed by two
        // more counted lists. Entries take 2 bytes each, so a count of 3 skips 6 bytes.
        for (int group = 0; group < skippedGroups; group++) {
            int lists = data[pos++] & 0xFF;
            for (int i = 0; i < lists; i++) {
                int entries = data[pos++] & 0xFF;
                pos += entries * 2;
            }
            int entries = data[pos++] & 0xFF;
            pos += entries * 2;
            entries = data[pos++] & 0xFF;
            pos += entries * 2;
        }

        int pathCount = data[pos++] & 0xFF;
        pathIds = new int[pathCount];
        pathKinds = new int[pathCount];
        pathCodes = new int[pathCount];
        pathRefsA = new int[pathCount][];
        pathCodesB = new int[pathCount];
        pathRefsB = new int[pathCount][];
        pathCodesC = new int[pathCount];
        pathTableA = new int[pathCount][];
        pathCodesD = new int[pathCount];
        pathTableB = new int[pathCount][];
        pathBytes = new int[pathCount][];
        pathExtras = new int[pathCount][];
        for (int path = 0; path < pathCount; path++) {
            pathIds[path] = data[pos++] & 0xFF;
            pathIds[path] |= (data[pos++] & 0xFF) << 8;
            pathKinds[path] = data[pos++] & 0xFF;
            pathCodes[path] = data[pos++] & 0xFF;
            pathCodes[path] |= (data[pos++] & 0xFF) << 8;
            int count = data[pos++] & 0xFF;
            pathRefsA[path] = new int[count];
            for (int i = 0; i < count; i++) {
                pathRefsA[path][i] = data[pos++] & 0xFF;
                pathRefsA[path][i] |= (data[pos++] & 0xFF) << 8;
            }
            pathCodesB[path] = data[pos++] & 0xFF;
            pathCodesB[path] |= (data[pos++] & 0xFF) << 8;
            count = data[pos++] & 0xFF;
            pathRefsB[path] = new int[count];
            for (int i = 0; i < count; i++) {
                pathRefsB[path][i] = data[pos++] & 0xFF;
                pathRefsB[path][i] |= (data[pos++] & 0xFF) << 8;
            }
            pathCodesC[path] = data[pos++] & 0xFF;
            pathCodesC[path] |= (data[pos++] & 0xFF) << 8;
            pathTableA[path] = readIndexTable(data, pos, true);
            pos = readPos2;
            pathCodesD[path] = data[pos++] & 0xFF;
            pathCodesD[path] |= (data[pos++] & 0xFF) << 8;
            pathTableB[path] = readIndexTable(data, pos, true);
            pos = readPos2;
            count = data[pos++] & 0xFF;
            pathBytes[path] = new int[count];
            for (int i = 0; i < count; i++) {
                pathBytes[path][i] = data[pos++] & 0xFF;
            }
            count = data[pos++] & 0xFF;
            // With a zero count, pathExtras[path] stays null, just as carTable does for sections
            // with no cars.
            if (count > 0) {
                pathExtras[path] = new int[count];
                for (int i = 0; i < count; i++) {
                    pathExtras[path][i] = data[pos++] & 0xFF;
                }
            }
        }

        byte variantCount = (byte) data[pos++];
        int[] variantIds = new int[variantCount];
        byte[] headLengths = new byte[variantCount];
        byte[][] headBytes = new byte[variantCount][];
        byte[] tailLengths = new byte[variantCount];
        byte[][] tailBytes = new byte[variantCount][];
        for (int v = 0; v < variantCount; v++) {
            variantIds[v] = data[pos++] & 0xFF;
            variantIds[v] |= (data[pos++] & 0xFF) << 8;
            headLengths[v] = (byte) data[pos++];
            if (headLengths[v] > 0) {
                headBytes[v] = new byte[headLengths[v]];
                // The array is registered before it is filled. Because it is the same array, the
                // caller still sees the filled bytes. If the chosen variant has no head bytes,
                // selectedVariantBytes keeps whatever value it held before this call.
                if (v == variant) {
                    selectedVariantBytes = headBytes[v];
                }
                for (int i = 0; i < headLengths[v]; i++) {
                    headBytes[v][i] = (byte) data[pos++];
                }
            }
            tailLengths[v] = (byte) data[pos++];
            if (tailLengths[v] > 0) {
                tailBytes[v] = new byte[tailLengths[v]];
                for (int i = 0; i < tailLengths[v]; i++) {
                    tailBytes[v][i] = (byte) data[pos++];
                }
            }
        }
        // First byte of the default tail, then the chosen variant's tail, then the rest of the default tail.
        mergedVariantBytes = new byte[variant == 0 ? (int) tailLengths[0] : tailLengths[0] + tailLengths[variant]];
        variantLength = 0;
        mergedVariantBytes[0] = tailBytes[0][0];
        if (variant > 0) {
            for (int i = 0; i < tailLengths[variant]; i++) {
                mergedVariantBytes[i + 1] = tailBytes[variant][i];
            }
            variantLength = tailLengths[variant];
        }
        // The offset variantLength + i puts the rest of the default tail after the inserted bytes.
        // With variant 0 the offset stays 0, so the default tail is copied in its own order.
        for (int i = 1; i < tailLengths[0]; i++) {
            mergedVariantBytes[variantLength + i] = tailBytes[0][i];
        }
        // This runs only after every table, including the merged variant bytes, has been filled.
        onSectionsLoaded();
    }
}
