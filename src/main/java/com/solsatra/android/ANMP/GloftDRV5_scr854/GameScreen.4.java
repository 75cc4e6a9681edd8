package com.solsatra.android.ANMP.GloftDRV5_scr854;

/**
 * All track data lives in static fields, so only one track is held at a time. Each load replaces
 * the arrays, and the active fields alias whatever the last load left behind.
 */
public final class GameScreen extends GameLoop implements Updatable, PlaybackControl {
    static byte[] sectionModes;
    static short[] sectionPieceCounts;
    static byte[] activeFrameKeys;
    static byte[][] activePieceBytes;
    static byte[] activeJumpKeys;
    static byte[] activeScaleKeys;
    static short[] trackIndexHelper;
    static byte[] sectionThemes;
    static int roadHalfWidth;
    static int laneWidth;
    static short[][] zoneEvents;
    static int activeLaneCount;
    static int laneMask;
    static short[][] zonePoints;
    static int firstLaneOffset;
    static byte[] zoneEventCounts;
    private static short[] nodeValues;
    private static byte[] sectionKinds;
    private static byte[] tileTypes;
    private static byte[] tileStyles;
    private static byte[] tileFlags;
    static int[] zonePositions;
    static int[] zoneParams;
    private static int[] headerValues;
    private static int headerByte0;
    private static int headerByte1;
    private static int headerByte2;
    private static int headerByte3;
    private static int headerColor4;
    private static int headerColor7;
    private static int headerColor13;
    private static int headerColor16;
    private static int headerShort19;
    private static int headerShort21;
    private static int headerColor30;
    private static int headerColor33;
    private static int headerShort41;
    private static int headerColor45;
    private static int headerColor48;
    private static int headerColor54;
    static byte laneCount;
    private static int sectionCount;
    static boolean[] sectionFlags;
    static short[][][] activeListsHigh;
    static short[][][] activeListsLow;
    static boolean trackFlag;
    private static int nodeCount;
    static int[][] nodeBytes;
    private static short[][][] nodeListsHigh;
    private static short[][][] nodeListsLow;
    private static int[][] nodePairLinks;
    private static int scaledHalfWidth;
    private static byte[][] byteTables;
    private static int[] laneIndices;
    private static int[] trackFrameA;
    private static int[][] tileColorsFirst;
    private static int[][] tileColorsSecond;
    private static int[][] tileColorsThird;
    private static int[][] tileColorsFourth;
    private static byte[][] tilePairs;
    private static byte[] tileModes;
    private static byte[][] nodeSlotBytes;
    private static int zoneCount;
    private static int tileCount;
    private static short[][][] pieceListsHigh;
    private static short[][][] pieceListsLow;
    private static byte[] trackFrameKeys;
    private static byte[] trackJumpKeys;
    private static byte[] trackScaleKeys;
    private static short[][] trackShortsE;
    private static byte[][] pieceBytes;
    static short[][] activeShortsE;
    static short[][] trackShortsF;
    static short[][] trackShortsG;
    private static boolean[][] trackFlagsG;
    static int currentValue;
    private static boolean[] flagsB;
    private static byte[] sectionVariants;

    // Reads the track data of the given section from resource "/19".
    private static void loadTrack7(int index) {
        // Events below only ever set entries of flagsB to true, so it is cleared first to keep
        // flags from an earlier track from surviving this load.
        for (int i = 0; i < flagsB.length; i++) {
            flagsB[i] = false;
        }
        try {
            GameLoop.loadResource("/19");
            byte[] data = GameLoop.decodeSectionBytes(index);
            GameLoop.closeStream();
            headerValues = new int[6];
            headerByte0 = data[0] & 0xff;
            headerByte1 = data[1] & 0xff;
            headerByte2 = data[2] & 0xff;
            headerByte3 = data[3] & 0xff;
            // Three bytes in R, G, B order become an opaque ARGB colour. For example, 0x12, 0x34,
            // 0x56 give 0xFF123456.
            headerColor4 = (data[4] & 0xff) << 16 | 0xff000000 | (data[5] & 0xff) << 8 | data[6] & 0xff;
            headerColor7 = (data[7] & 0xff) << 16 | 0xff000000 | (data[8] & 0xff) << 8 | data[9] & 0xff;
            headerColor13 = (data[13] & 0xff) << 16 | 0xff000000 | (data[14] & 0xff) << 8 | data[15] & 0xff;
            headerColor16 = (data[16] & 0xff) << 16 | 0xff000000 | (data[17] & 0xff) << 8 | data[18] & 0xff;
            // This is a big-endian 16-bit value. The cast to short makes it signed, in the range
            // -32768..32767.
            headerShort19 = (short) ((data[19] & 0xff) << 8 | data[20] & 0xff);
            headerShort21 = (short) ((data[21] & 0xff) << 8 | data[22] & 0xff);
            headerValues[2] = data[23] & 0xff;
            headerValues[3] = (short) ((data[24] & 0xff) << 8 | data[25] & 0xff);
            headerValues[4] = (short) ((data[26] & 0xff) << 8 | data[27] & 0xff);
            headerValues[5] = (short) ((data[28] & 0xff) << 8 | data[29] & 0xff);
            headerValues[4] = headerValues[4] > 32767 ? 65535 - headerValues[4] : headerValues[4];
            headerValues[5] = headerValues[5] > 32767 ? 65535 - headerValues[5] : headerValues[5];
            headerColor30 = (data[30] & 0xff) << 16 | 0xff000000 | (data[31] & 0xff) << 8 | data[32] & 0xff;
            headerColor33 = (data[33] & 0xff) << 16 | 0xff000000 | (data[34] & 0xff) << 8 | data[35] & 0xff;
            roadHalfWidth = (short) ((data[39] & 0xff) << 8 | data[40] & 0xff);
            headerShort41 = (short) ((data[41] & 0xff) << 8 | data[42] & 0xff);
            headerColor45 = (data[45] & 0xff) << 16 | 0xff000000 | (data[46] & 0xff) << 8 | data[47] & 0xff;
            headerColor48 = (data[48] & 0xff) << 16 | 0xff000000 | (data[49] & 0xff) << 8 | data[50] & 0xff;
            laneCount = data[51];
            // Only the top bit of byte 52 is used.
            trackFlag = (data[52] & 0xff & 0x80) != 0;
            laneMask = data[53] & 0xff;
            // This gives the full road width split evenly. For example, half width 300 with 4
            // lanes gives laneWidth 150 and firstLaneOffset -300 + 75 = -225, so the lane centres
            // are -225, -75, 75 and 225. A laneCount of 0 throws here and ends the parse.
            laneWidth = (roadHalfWidth << 1) / laneCount;
            firstLaneOffset = -(laneWidth * laneCount) / 2 + laneWidth / 2;
            activeLaneCount = 0;
            // Only bits below laneCount are tested. For example, mask 0b0101 with 4 lanes gives 2
            // active lanes.
            for (int lane = 0; lane < laneCount; lane++) {
                if ((laneMask >> lane & 1) == 1) {
                    activeLaneCount++;
                }
            }
            headerColor54 = (data[54] & 0xff) << 16 | 0xff000000 | (data[55] & 0xff) << 8 | data[56] & 0xff;
            // The fixed header ends at byte 59, and the zone count sits at bytes 60 and 61.
            // Everything after that is read sequentially through pos.
            int pos = 62;
            if ((zoneCount = (short) ((data[60] & 0xff) << 8 | data[61] & 0xff)) > 0) {
                zoneEventCounts = new byte[zoneCount];
                zoneEvents = new short[zoneCount][];
                zonePoints = new short[zoneCount][];
                zonePositions = new int[zoneCount];
                zoneParams = new int[zoneCount];
                for (int zone = 0; zone < zoneCount; zone++) {
                    int offset = data[pos++] & 0xff;
                    short base = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                    zoneParams[zone] = data[pos++] & 0xff;
                    // For example, offset 7 and base 12 give position 127.
                    zonePositions[zone] = offset + base * 10;
                    int pointPairs = data[pos++] & 0xff;
                    // When pointPairs is 0, zonePoints[zone] stays null. Otherwise it holds x, y
                    // pairs, two shorts per pair.
                    if (pointPairs > 0) {
                        zonePoints[zone] = new short[pointPairs << 1];
                        for (int p = 0; p < zonePoints[zone].length; p++) {
                            zonePoints[zone][p] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                        }
                    }
                    zoneEventCounts[zone] = data[pos++];
                    // Each event takes 11 shorts, with slot 0 holding the type. The count byte is
                    // signed, so it must stay at or below 127.
                    zoneEvents[zone] = new short[zoneEventCounts[zone] * 11];
                    int lastId = 0;
                    for (int e = 0; e < zoneEventCounts[zone]; e++) {
                        short[] events = zoneEvents[zone];
                        int type = data[pos++] & 0xff;
                        if (type == 0) {
                            events[e * 11] = (short) type;
                            events[e * 11 + 2] = (short) (data[pos++] & 0xff);
                            events[e * 11 + 3] = (short) (data[pos++] & 0xff);
                            events[e * 11 + 4] = (short) (data[pos++] & 0xff);
                            // The three bytes form a 24-bit id. For example, bytes 1, 2, 3 give
                            // 0x010203, and only its low byte (3) is ever used as a flagsB index.
                            lastId = events[e * 11 + 4] + (events[e * 11 + 3] << 8) + (events[e * 11 + 2] << 16);
                        } else if (type == 2) {
                            events[e * 11] = (short) type;
                            // Fields are read in file order, not slot order: 2, 4, 3, 5, 7, 6, 8,
                            // 10, 9 and then 1. The slot assignments must stay paired with this
                            // exact read sequence or every later offset shifts.
                            events[e * 11 + 2] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                            events[e * 11 + 4] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                            events[e * 11 + 3] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                            events[e * 11 + 5] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                            events[e * 11 + 7] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                            events[e * 11 + 6] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                            events[e * 11 + 8] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                            events[e * 11 + 10] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                            events[e * 11 + 9] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                            events[e * 11 + 1] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                            if ((events[e * 11 + 1] & 0x1000) != 0) {
                                // A type 2 event marks the id from the most recent type 0 event in
                                // the same zone. If no type 0 event came before it, lastId is
                                // still 0 and entry 0 is marked.
                                flagsB[lastId & 0xff] = true;
                            }
                        } else if (type == 4) {
                            events[e * 11] = (short) type;
                            // Slot 8 comes first for type 4, and its low byte marks flagsB. Any
                            // type other than 0, 2 or 4 consumes only its type byte and leaves all
                            // 11 slots at zero.
                            events[e * 11 + 8] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                            flagsB[events[e * 11 + 8] & 0xff] = true;
                            events[e * 11 + 2] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                            events[e * 11 + 4] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                            events[e * 11 + 3] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                            events[e * 11 + 5] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                            events[e * 11 + 7] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                            events[e * 11 + 6] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                            events[e * 11 + 10] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                            events[e * 11 + 1] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                            events[e * 11 + 9] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                        }
                    }
                }
            }
            if ((tileCount = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff)) > 0) {
                laneIndices = new int[tileCount];
                trackFrameA = new int[tileCount];
                tileTypes = new byte[tileCount];
                tileColorsFirst = new int[tileCount][2];
                tileColorsSecond = new int[tileCount][2];
                tileColorsThird = new int[tileCount][2];
                tileColorsFourth = new int[tileCount][2];
                tileStyles = new byte[tileCount];
                tileFlags = new byte[tileCount];
                tilePairs = new byte[tileCount][2];
                tileModes = new byte[tileCount];
                // Each tile record is 34 bytes: 2 + 2 + 1, then four pairs of 3-byte colours (24
                // bytes), then 5 single bytes.
                for (int tile = 0; tile < tileCount; tile++) {
                    laneIndices[tile] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                    trackFrameA[tile] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                    tileTypes[tile] = data[pos++];
                    for (int c = 0; c < 2; c++) {
                        tileColorsFirst[tile][c] = (data[pos++] & 0xff) << 16 | 0xff000000 | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                    }
                    for (int c = 0; c < 2; c++) {
                        tileColorsSecond[tile][c] = (data[pos++] & 0xff) << 16 | 0xff000000 | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                    }
                    for (int c = 0; c < 2; c++) {
                        tileColorsThird[tile][c] = (data[pos++] & 0xff) << 16 | 0xff000000 | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                    }
                    for (int c = 0; c < 2; c++) {
                        tileColorsFourth[tile][c] = (data[pos++] & 0xff) << 16 | 0xff000000 | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                    }
                    tileStyles[tile] = data[pos++];
                    tileFlags[tile] = data[pos++];
                    tilePairs[tile][0] = data[pos++];
                    tilePairs[tile][1] = data[pos++];
                    tileModes[tile] = data[pos++];
                }
            }
            sectionKinds = new byte[sectionCount = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff)];
            sectionPieceCounts = new short[sectionCount];
            trackIndexHelper = new short[sectionCount];
            sectionFlags = new boolean[sectionCount];
            sectionThemes = new byte[sectionCount];
            sectionModes = new byte[sectionCount];
            pieceListsHigh = new short[sectionCount][][];
            pieceListsLow = new short[sectionCount][][];
            trackShortsE = new short[sectionCount][];
            trackShortsF = new short[sectionCount][];
            trackShortsG = new short[sectionCount][];
            trackFlagsG = new boolean[sectionCount][];
            pieceBytes = new byte[sectionCount][];
            int[][] pieceSlots = new int[sectionCount][];
            short pieceTotal = 0;
            // The first pass reads every section's piece count before any section body, because
            // the per-piece key arrays need the total. trackIndexHelper holds prefix sums: counts
            // 3, 5, 2 give start offsets 0, 3, 8 and a total of 10.
            for (int section = 0; section < sectionCount; section++) {
                trackIndexHelper[section] = pieceTotal;
                sectionPieceCounts[section] = data[pos++];
                // The running total is a short, so it wraps past 32767 pieces. Each count is a
                // signed byte.
                pieceTotal = (short) (sectionPieceCounts[section] + pieceTotal);
                pieceSlots[section] = new int[sectionPieceCounts[section]];
            }
            trackFrameKeys = new byte[pieceTotal];
            trackJumpKeys = new byte[pieceTotal];
            trackScaleKeys = new byte[pieceTotal];
            for (int section = 0; section < sectionCount; section++) {
                sectionKinds[section] = data[pos++];
                // sectionVariants is not allocated here, so it must already have at least
                // sectionCount entries.
                sectionVariants[section] = data[pos++];
                sectionThemes[section] = data[pos++];
                sectionModes[section] = data[pos++];
                for (int piece = 0; piece < sectionPieceCounts[section]; piece++) {
                    short packed = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                    // two signed 5-bit angles and a 6-bit value packed into one short
                    int first = packed >> 11 & 0x1f;
                    if (first > 15) {
                        first -= 32;
                    }
                    trackFrameKeys[trackIndexHelper[section] + piece] = (byte) GameLoop.degreesToAngle(first);
                    int second = packed >> 6 & 0x1f;
                    if (second > 15) {
                        second -= 32;
                    }
                    trackJumpKeys[trackIndexHelper[section] + piece] = (byte) GameLoop.degreesToAngle(second);
                    trackScaleKeys[trackIndexHelper[section] + piece] = (byte) (packed & 0x3f);
                }
                pieceListsHigh[section] = new short[sectionPieceCounts[section]][];
                pieceListsLow[section] = new short[sectionPieceCounts[section]][];
                // These per-section arrays have 20 spare entries beyond the piece count.
                trackShortsE[section] = new short[sectionPieceCounts[section] + 20];
                trackShortsF[section] = new short[sectionPieceCounts[section] + 20];
                trackShortsG[section] = new short[sectionPieceCounts[section] + 20];
                trackFlagsG[section] = new boolean[sectionPieceCounts[section] + 20];
                for (int piece = 0; piece < sectionPieceCounts[section]; piece++) {
                    // The high nibble gives the length of the high list and the low nibble the
                    // length of the low list, each at most 15. For example, 0x32 means 3 high
                    // entries and 2 low entries, each a 2-byte short.
                    int counts = data[pos++] & 0xff;
                    int highCount = counts >> 4;
                    int lowCount = counts & 0xf;
                    pieceListsHigh[section][piece] = new short[highCount];
                    pieceListsLow[section][piece] = new short[lowCount];
                    for (int k = 0; k < highCount; k++) {
                        pieceListsHigh[section][piece][k] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                    }
                    for (int k = 0; k < lowCount; k++) {
                        pieceListsLow[section][piece][k] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                    }
                }
                pieceBytes[section] = new byte[sectionPieceCounts[section]];
                for (int piece = 0; piece < sectionPieceCounts[section]; piece++) {
                    pieceBytes[section][piece] = data[pos++];
                }
            }
            nodeValues = new short[nodeCount = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff)];
            nodeBytes = new int[nodeCount][4];
            nodeListsHigh = new short[nodeCount][][];
            nodeListsLow = new short[nodeCount][][];
            nodeSlotBytes = new byte[nodeCount][];
            for (int node = 0; node < nodeCount; node++) {
                nodeBytes[node][0] = data[pos++] & 0xff;
                nodeBytes[node][1] = data[pos++] & 0xff;
                nodeBytes[node][2] = data[pos++] & 0xff;
                nodeBytes[node][3] = data[pos++] & 0xff;
                nodeValues[node] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                // The stored value is reset to zero. The read above is still needed so that pos
                // skips the two bytes.
                nodeValues[node] = 0;
                // Every node always has exactly 40 slots, each with its own count byte and lists,
                // followed by 40 slot bytes.
                nodeListsHigh[node] = new short[40][];
                nodeListsLow[node] = new short[40][];
                nodeSlotBytes[node] = new byte[40];
                for (int slot = 0; slot < 40; slot++) {
                    int counts = data[pos++] & 0xff;
                    int highCount = counts >> 4;
                    int lowCount = counts & 0xf;
                    nodeListsHigh[node][slot] = new short[highCount];
                    nodeListsLow[node][slot] = new short[lowCount];
                    for (int k = 0; k < highCount; k++) {
                        nodeListsHigh[node][slot][k] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                    }
                    for (int k = 0; k < lowCount; k++) {
                        nodeListsLow[node][slot][k] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                    }
                }
                for (int slot = 0; slot < 40; slot++) {
                    nodeSlotBytes[node][slot] = data[pos++];
                }
            }
            scaledHalfWidth = roadHalfWidth * 10;
            // one link list for every unordered pair of nodes
            int pairCount = nodeCount * (nodeCount - 1) / 2;
            nodePairLinks = new int[pairCount][];
            for (int pair = 0; pair < pairCount; pair++) {
                int linkCount = data[pos++] & 0xff;
                nodePairLinks[pair] = new int[linkCount];
                for (int k = 0; k < linkCount; k++) {
                    nodePairLinks[pair][k] = data[pos++] & 0xff;
                }
            }
        } catch (Exception e) {
            new StringBuffer().append(e).append(": loadTrack(").append(index).append(")");
        }
        // This runs even when parsing threw, because the catch above only builds a discarded
        // message. The active arrays may then point at the previous track's data, or at freshly
        // allocated arrays left partly filled.
        activeFrameKeys = trackFrameKeys;
        activeJumpKeys = trackJumpKeys;
        activeScaleKeys = trackScaleKeys;
        activeListsHigh = pieceListsHigh;
        activeListsLow = pieceListsLow;
        activeShortsE = trackShortsE;
        activePieceBytes = pieceBytes;
    }
}
