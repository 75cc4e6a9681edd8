/*
 * Holds the static state of a race screen, the staged code that loads it, the code that tears it
 * down, and the routing, scrolling and drawing helpers that use it. advanceSubState is called once
 * per step: it frees memory, runs the step chosen by subState2, then increments subState2, and
 * only step 24 reports completion. releaseResources undoes that work by clearing the sprite slots
 * those steps filled, freeing the vehicles and nulling the tables. computeRoute and buildExtraPath
 * both walk segments through edgeTable, cornerTypesA, cornerTypesB and rowCounts, and both count
 * each segment as its row count plus nine. updateScroll turns the player's speed within the
 * current gear band into scrollX.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public final class GameScreen extends GameCanvas implements ScreenCallback, ScreenConfig {
    static int[] focusValues;
    static boolean[] dirtyFlags;
    static String titleText;
    static int titleIndex;
    static int selectedUnit;
    static boolean overlayActive;
    static long lastTimestamp;
    static int scrollX;
    static int camY;
    static Sprite[] sprites;
    static Sprite[] textures;
    static Sprite[] buttonSprites;
    static int fontIndex;
    static int bannerFrame;
    static int nodeIndex;
    static boolean commonLoaded;
    static boolean panelsVisible;
    static int cameraBaseY;
    static int cameraMode;
    static int[] colorBuffer;
    static int currentSprite;
    static int textureIndex;
    /**
     * Step counter for advanceSubState: each call runs the step for the current value and then
     * increments it, except at 24, where it stays until reset.
     */
    static int subState2;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int dialogState;
    static byte[] cornerTypesA;
    static byte[] cornerTypesB;
    static short[] rowCounts;
    static short[] entityOffset;
    static byte[] noteBytes;
    static boolean[] entityFlipped;
    static byte[] noteVelocities;
    static byte[] entityData;
    static short[][][] bodyTilesA;
    static short[][][] bodyTilesB;
    static int currentSpriteWidth;
    private static ResourceCache primaryCache;
    private static ResourceCache secondaryCache;
    static ImageResource[][] pageImages;
    static int[] routeBuffer;
    static int displayMode;
    static int eventState;
    static int currentTrack;
    /**
     * Node count n used by getChordEntry to index the triangular chordTable.
     */
    static int edgeBufferSize;
    static int[][] edgeTable;
    static short[][][] eventNotes;
    static int[][] chordTable;
    static int effectTimer;
    static int effectFrame;
    static int[][] pageSlotIds;
    static int[][] pageSlotLinksA;
    static int[][] pageSlotLinksB;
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
    static int[] partSizeA;
    static int[] lastCols;
    static int[] entityBase;
    static int[] partSizeD;
    static int tickCount;
    static int ticksLeft;
    static byte animationCount;
    static int[] animationStarts;
    static int[][] animationPartsA;
    static int[][] animationPartsB;
    static int[][] animationLinksA;
    static int[][] animationLinksB;
    static byte[] animationModeA;
    static byte[] animationModeB;
    static int[] animationLengths;
    static byte[][] animationNameBytes;
    static byte[][] animTable;
    static byte[] animationTypes;
    static byte[] animationExtraA;
    static byte[] animationExtraB;
    static int[] pageFrameIds;
    static short[] pathLengths;
    static short[][] pathSteps;
    static int[] pieceIdsA;
    static int[] pieceIdsB;
    static int[] gridCounts;
    static int[] gridFlags;
    static int[] gridSizesA;
    static int[][] gridListB;
    static int[] gridSizesB;
    static int[][] gridListC;
    static int[] gridSizesC;
    static int[][] gridListD;
    static int[][] gridListE;
    static int[] entityStats;
    static int[] gridOffsetsB;
    static int[][] checkpoints;
    static int[][] frameDataB;
    static byte[] paletteIndex;
    static boolean[] mirrorFlags;
    static short[][] colorTable2;
    static byte[] blendModes;
    static byte[][] blendDataA;
    static byte[] blendModeB;
    static byte[][] blendDataB;
    static byte[] carCount;
    static byte[] clipFlagsB;
    static byte[] clipFlagsC;
    /**
     * Number of entries buildExtraPath wrote into extraPath; this is two more than the length of
     * the extra's index list.
     */
    static int extraPathSize;
    /**
     * Running length summed by buildExtraPath; it is only added to when the extra has both extraA
     * and extraC set.
     */
    static int counterD;
    static byte[] trackOrder;
    static int[][] extraIndexA;
    static int[] extraA;
    static int[] extraB;
    static int[] extraC;
    static int[] extraD;
    static int[] extraCount;
    static int[][] extraIndexB;
    static byte[] extraFlags;
    static short[][] trackGrids;
    static int[] stepOffsets;
    static int[] gridRanges;
    static int[] instrumentAttacks;
    static int[] instrumentDecays;
    static int[][] instrumentRangesA;
    static int[][] colorTableA;
    static int[][] instrumentEnvelopesA;
    static int[][] colorTableB;
    static byte[] instrumentReleases;
    static byte[] instrumentSustains;
    static byte[][] instrumentBanks;
    static byte[] instrumentVolumes;
    static byte[][] instrumentPairs;
    static byte[][] eventFlags;
    static int[] entityTileIndex;
    static int[] bounds;
    static int[] depthOffset2;
    static int[] entityHeights;
    static int[] xScale;
    static int[] depthScale;
    static int[] yScale;
    static int[] zScale;
    static ImageResource circuitImage;
    static short[] exitX;
    static short[] exitY;
    static short[][] pathX;
    static short[][] pathY;
    static short[] nodeWidths;
    static byte[] terrainTypes;
    static byte[] frameCounts;
    static short[][] frameData;
    static int frameTick;
    /**
     * Kept between 0 and 100 by setProgress, which addProgress also calls.
     */
    static int progressPercent;
    static int[] spawnAlpha;
    static int[] spawnTimers;
    static int[] spawnDelays;
    static short[] entityCounts;
    static Vehicle[][] cellSprites;
    static Vehicle[] pendingEntities;
    static int[] segmentX;
    static int[] segmentY;
    static int[] segmentLen;
    static Vehicle playerVehicle;
    static Vehicle[] opponentVehicles;
    static Vehicle[] trafficVehicles;
    static Vehicle[] lanesInUse;
    static Vehicle bossVehicle;
    static int clipDelay;
    static int[] inputBuffer;
    static short[][] cellFlags2;
    static short[][] cellParams;
    static short[][] cellExtra;
    static boolean[][] channelStepFlags;
    private static int bannerOffsets;
    /**
     * Bounds of module 3 of sprites[4], captured in loading step 6 before that sprite's cache is
     * built.
     */
    private static int loadingBarX;
    private static int loadingBarY;
    private static int loadingBarWidth;
    private static int loadingBarHeight;
    static final int[] iconIds = {44, 43, 44, 52, 42};
    static int[] pendingIds = null;
    static final int[] actionIdsFull = {203, 80, 81, 79, 183, 9, 83};
    static final int[] actionIds = {203, 80, 81, 79, 183, 9};
    static byte[][] dataBlocks;
    static int[] digitOffsetsA;
    static int[] iconOffsetsA;
    static int[] iconOffsetsB;
    static int[] iconOffsetsC;
    /**
     * Indexed 0 to 241; loading steps 12 to 19 load a texture only when its entry here is true.
     */
    static boolean[] texturesNeeded;
    /**
     * Entry k marks sprite slot k + 5 to be created in step 10 and cleared again in
     * releaseResources.
     */
    static boolean[] extraSpriteFlags;
    static int activeIndex;
    static int bonus;
    static int currentPhase;
    static int layoutMode;
    static int activeUnitIndex;
    static int extraPathCount;
    /**
     * Output of buildExtraPath: the extra's flag at index 0, its first segment at 1, the segments
     * walked through edgeTable next, and the second-to-last index entry last.
     */
    static int[] extraPath;
    static int checkpointTrack;
    static boolean[] visited;
    static int randomCode;
    static int scrollMin;
    static int scrollMax;
    static boolean pendingReset;
    public static int pageIndex;
    static boolean introDone;
    static boolean outroDone;

    // Builds the segment path of extra i into extraPath and sums its length into counterD
    static void buildExtraPath(int i, int startEntry, int endSegment, int endEntry) {
        // Exit code of the segment just placed; each middle step uses it as the row into
        // edgeTable.
        byte prevExit = -1;
        // The index list is copied, so the walk reads its own array. It needs at least two
        // entries, because the last slot reads path[path.length - 2].
        int[] path = new int[extraIndexB[i].length];
        for (int j = 0; j < path.length; j++) {
            path[j] = extraIndexB[i][j];
        }
        int firstSegment = extraA[i];
        boolean connectivity;
        // Lengths are summed only when both ends of the extra are set; otherwise counterD stays 0
        // after the reset at j == 0.
        if (extraA[i] != -1 && extraC[i] != -1) {
            connectivity = true;
        } else {
            connectivity = false;
        }
        int j;
        // The loop writes path.length + 2 entries, so extraPath must hold at least that many.
        for (j = 0; j < path.length + 2; j++) {
            if (j == 0) {
                counterD = 0;
                extraPath[j] = extraFlags[i];
                if (connectivity) {
                    // Flags 0 and 3 measure the start from the far end of the segment, any other
                    // flag from the near end. With rowCounts 30 and startEntry 5, flag 0 adds 30 -
                    // 5 + 9 = 34, while flag 1 adds 5 + 9 = 14.
                    if (extraPath[j] != 0 && extraPath[j] != 3) {
                        counterD += startEntry + 10 - 1;
                    } else {
                        counterD += rowCounts[extraA[i]] - startEntry + 10 - 1;
                    }
                }
            } else if (j == 1) {
                int segment = extraA[i];
                extraPath[j] = segment;
                // The same flag test picks which corner of the first segment is the exit that the
                // next edgeTable lookup leaves from.
                prevExit = extraFlags[i] != 0 && extraFlags[i] != 3 ? cornerTypesA[segment] : cornerTypesB[segment];
            } else if (j == path.length + 1) {
                extraPath[j] = path[path.length - 2];
                if (connectivity) {
                    // The end is measured the same way. It reads rowCounts of the endSegment
                    // argument, not of the last segment walked.
                    if (extraPath[j] != 0 && extraPath[j] != 3) {
                        counterD += endEntry + 10 - 1;
                    } else {
                        counterD += rowCounts[endSegment] - endEntry + 10 - 1;
                    }
                }
            } else {
                // Each middle step follows edgeTable from the previous exit in the direction
                // stored in the index list. The direction value also decides which corner becomes
                // the next exit.
                int segment = edgeTable[prevExit][path[j - 2]];
                extraPath[j] = segment;
                prevExit = path[j - 2] != 0 && path[j - 2] != 3 ? cornerTypesA[segment] : cornerTypesB[segment];
                if (connectivity) {
                    // A whole middle segment adds its row count plus nine; for rowCounts 12 that
                    // is 21.
                    counterD = rowCounts[segment] + 10 - 1 + counterD;
                }
            }
        }
        extraPathSize = j;
    }

    /**
     * Steps run in a fixed order, so later steps can rely on earlier ones. Pack "/12" is opened in
     * step 9 and only closed in step 10, and the sprites from step 6 exist before step 9 reads
     * frame offsets. Values of subState2 that have no case only advance the counter.
     */
    static final boolean advanceSubState() {
        // Called on every step, including the final step 24.
        GameCanvas.freeMemory();
        switch (subState2) {
            case 0: {
                pageIndex = 0;
                break;
            }

            case 1: {
                // Per-entity work arrays. Those sized 9 and those sized 10 are paired again in
                // releaseResources, which nulls every one of them.
                entityTileIndex = new int[9];
                bounds = new int[10];
                depthOffset2 = new int[10];
                entityHeights = new int[10];
                xScale = new int[9];
                depthScale = new int[9];
                yScale = new int[9];
                zScale = new int[10];
                spawnAlpha = new int[9];
                spawnTimers = new int[10];
                spawnDelays = new int[10];
                entityCounts = new short[9];
                cellSprites = new Vehicle[9][10];
                pendingEntities = new Vehicle[20];
                segmentX = new int[10];
                segmentY = new int[10];
                segmentLen = new int[10];
                break;
            }

            case 2: {
                loadTrack(levelTable[selectedUnit][0]);
                break;
            }

            case 3: {
                loadCircuitImages(selectedUnit);
                break;
            }

            case 4: {
                saveGame(false);
                break;
            }

            case 5: {
                resetRandom();
                break;
            }

            case 6: {
                introDone = false;
                outroDone = false;
                GameCanvas.openPack("/12");
                sprites[3] = createSprite(3, 0, false, false);
                // The second assignment wins, so the cached banner module is always module 2.
                bannerOffsets = selectedUnit + 2;
                bannerOffsets = 2;
                sprites[3].cacheModule(0, 0);
                sprites[3].cacheModule(0, 1);
                sprites[3].cacheModule(0, bannerOffsets);
                sprites[3].buildCache();
                sprites[4] = createSprite(4, 0, false, false);
                // Every module of sprites[4] is cached except 2 and 3. Module 3 is only measured,
                // as the loading bar rectangle.
                for (int k = sprites[4].getModuleCount() - 1; k >= 0; k--) {
                    if (k != 2 && k != 3)
                        sprites[4].cacheModule(0, k);
                }

                loadingBarX = sprites[4].getModuleX(3);
                loadingBarY = sprites[4].getModuleY(3);
                loadingBarWidth = sprites[4].getModuleWidth(3);
                loadingBarHeight = sprites[4].getModuleHeight(3);

                sprites[4].buildCache();

                GameCanvas.closePack();
                // The lookups below read trackOrder, animTable and entityType, and they run after
                // loadTables in this same step.
                loadTables(selectedUnit, bonus);

                activeIndex = trackOrder[currentPhase];

                allocateKeyBuffers();

                checkpointTrack = -1;
                // Counter set to 51 for each new load, together with checkpointTrack reset to -1.
                ticksLeft = 51;

                activeUnitIndex = animTable[activeIndex][0];
                layoutMode = entityType[activeUnitIndex];

                break;
            }

            case 7: {
                loadCommonResources();
                break;
            }

            case 8: {
                // Vehicle kinds used here: 0 for the player, 2 for ten opponents, 1 for five
                // traffic cars and 3 for the boss. releaseResources frees exactly these objects.
                playerVehicle = new Vehicle(0);
                opponentVehicles = new Vehicle[10];
                for (int b = 0; b < 10; b++) {
                    opponentVehicles[b] = new Vehicle(2);
                }
                lanesInUse = null;

                trafficVehicles = new Vehicle[5];
                for (int a = 0; a < 5; a++) {
                    trafficVehicles[a] = new Vehicle(1);
                }

                bossVehicle = new Vehicle(3);

                initVehicle(1, bossVehicle);
                // The boss takes the first stage row whose column 0 is 1. If no row matches,
                // animState keeps the value initVehicle left.
                for (int i = 0; i < stageTable.length; i++) {
                    if (stageTable[i][0] == 1) {
                        bossVehicle.animState = i;
                        break;
                    }
                }

                GameCanvas.freeMemory();
                break;
            }

            case 9: {
                GameCanvas.openPack("/12");
                createButton(34, false);
                createButton(35, false);
                createButton(42, true);
                createButton(43, true);
                createButton(45, false);
                // Frame offsets are read while pack "/12" is still open; slot 44 is read but not
                // created in this step.
                digitOffsetsA = sprites[45].getFrameOffsets(0);
                iconOffsetsA = sprites[43].getFrameOffsets(32);
                iconOffsetsB = sprites[44].getFrameOffsets(13);
                iconOffsetsC = sprites[44].getFrameOffsets(14);
                createButton(29, false);
                sprites[29].setCached(true);
                createButton(41, true);
                break;
            }

            case 10: {
                // The extra sprites are created from the pack that step 9 opened, which is then
                // closed here.
                for (int i = 0; i < extraSpriteFlags.length; i++)
                    if (extraSpriteFlags[i]) {
                        createButton(i + 5, false);
                        sprites[i + 5].setCached(true);
                    }
                GameCanvas.closePack();
                break;
            }

            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19: {
                // Each of these steps loads one eighth of the 242 textures
                int k = subState2 - 11;
                for (int i = (k - 1) * 242 / 8; i < k * 242 / 8; i++) {

                    // Pack "/15" is opened only when index 0 comes up, which happens in step 12.
                    if (i == 0) GameCanvas.openPack("/15");

                    if (texturesNeeded[i]) {

                        loadTextureSprite(i, false);

                        for (int j = 0; j < textures[i].getModuleCount(); j++) {
                            // A failing frame is logged and skipped; the remaining frames and
                            // textures still load.
                            try {
                                textures[i].loadFrameTexture(j);
                            } catch (Exception e) {
                                GameCanvas.debugLog("Load texture error: id = " + i + "frame = " + j);
                            }
                        }
                        // After the frames are loaded, the texture's frame and image data are
                        // released.
                        releaseFrames(textures[i]);
                        textures[i].releaseImageData();
                    }
                }
                break;
            }

            case 20: {
                currentSprite = levelTable[selectedUnit][9];
                GameCanvas.openPack("/12");
                createButton(currentSprite, true);
                GameCanvas.closePack();
                // The width is read after the pack is closed, from module 0 of the sprite just
                // created.
                currentSpriteWidth = sprites[currentSprite].getModuleWidth(0);
                break;
            }

            case 21: {
                GameCanvas.freeMemory();
                break;
            }

            case 24: {
                // Returns without incrementing, so every later call also returns true until
                // subState2 is reset.
                return true;
            }

            default:
                break;
        }
        subState2++;
        return false;
    }

    /**
     * A slot counts as free when partSizeD is not 255 and no index list is attached in
     * extraIndexA.
     */
    static final boolean isSlotFree(int slot) {
        return partSizeD[slot] != 255 && extraIndexA[slot] == null;
    }

    /**
     * The lookup is symmetric: the pair is ordered so the larger code is a. Equal codes have no
     * entry and return null.
     */
    static int[] getChordEntry(int fromCode, int toCode) {
        if (fromCode == toCode) {
            return null;
        }

        int a, b;
        if (fromCode > toCode) {
            a = fromCode;
            b = toCode;
        } else {
            a = toCode;
            b = fromCode;
        }

        // Index into the triangular table of node pairs (b < a)
        int index = edgeBufferSize * b - ((b + 1) * b >> 1) + (a - b - 1);
        return chordTable[index];
    }

    /**
     * Mirrors the loading steps: slots 3 and 4 come from step 6, 29, 34, 35, 41 to 45 from step 9,
     * k + 5 from step 10, textures 0 to 241 from steps 12 to 19 and currentSprite from step 20.
     */
    static final void releaseResources() {
        primaryCache = null;
        secondaryCache = null;
        digitOffsetsA = null;
        iconOffsetsA = null;
        iconOffsetsB = null;
        iconOffsetsC = null;
        routeBuffer = null;

        pendingReset = false;

        clearSlot(34);
        clearSlot(35);
        clearSlot(3);
        clearSlot(4);
        for (int k = 0; k < 242; k++) {
            clearAltSlot(k);
        }

        // The player's stage and sprite slots are read here, before playerVehicle is freed and
        // nulled further down.
        if (playerVehicle != null) {
            clearSlot(stageTable[playerVehicle.animState][1]);
        }

        clearSlot(42);
        clearSlot(43);
        clearSlot(45);

        clearSlot(29);
        if (playerVehicle != null) {
            clearSlot(playerVehicle.spriteSlots[29]);
        }

        for (int k = 0; k < extraSpriteFlags.length; k++) {
            if (extraSpriteFlags[k]) {
                clearSlot(k + 5);
            }
        }

        colorBuffer = null;
        ResourceCache.release(randomCode);

        pageFrameIds = null;
        pageSlotIds = (int[][]) null;

        flagValues = null;
        pageOriginX = null;
        pageOriginY = null;
        costTable = null;
        entityType = null;
        pageFlagsC = null;
        pageFlagsD = null;
        pageFlagsE = null;
        levelState = null;
        partSourceA = null;
        partSourceB = null;
        partSourceC = null;
        levelCounts = null;
        ownerIds = null;
        partSourceF = null;
        partSizeA = null;
        lastCols = null;
        entityBase = null;
        partSizeD = null;
        pieceIdsA = null;
        pieceIdsB = null;
        gridCounts = null;
        checkpoints = (int[][]) null;
        frameDataB = (int[][]) null;
        paletteIndex = null;
        extraFlags = null;
        mirrorFlags = null;
        gridFlags = null;
        extraPathCount = 0;
        entityStats = null;
        gridOffsetsB = null;
        colorTable2 = (short[][]) null;
        blendModes = null;
        blendDataA = (byte[][]) null;
        blendModeB = null;
        blendDataB = (byte[][]) null;
        carCount = null;
        clipFlagsB = null;
        clipFlagsC = null;
        pathLengths = null;
        pathSteps = (short[][]) null;
        extraIndexA = (int[][]) null;
        extraA = null;
        extraB = null;
        extraC = null;
        extraD = null;
        extraCount = null;
        extraIndexB = (int[][]) null;
        gridSizesA = null;
        gridListB = (int[][]) null;
        gridSizesB = null;
        gridListC = (int[][]) null;
        gridSizesC = null;
        gridListD = (int[][]) null;
        gridListE = (int[][]) null;
        entityTileIndex = null;
        bounds = null;
        depthOffset2 = null;
        entityHeights = null;
        xScale = null;
        depthScale = null;
        yScale = null;
        zScale = null;
        spawnAlpha = null;
        spawnTimers = null;
        spawnDelays = null;
        entityCounts = null;
        // The rows are dropped before the outer array.
        if (cellSprites != null) {
            for (int i = 0; i < cellSprites.length; i++) {
                cellSprites[i] = null;
            }

            cellSprites = (Vehicle[][]) null;
        }
        pendingEntities = null;
        segmentX = null;
        segmentY = null;
        segmentLen = null;
        // Clears the slot loaded in step 20 before currentSprite is reset to 0.
        clearSlot(currentSprite);
        currentSprite = 0;

        noteBytes = null;
        noteVelocities = null;
        entityData = null;
        edgeTable = (int[][]) null;
        eventNotes = (short[][][]) null;
        cornerTypesA = null;
        cornerTypesB = null;
        rowCounts = null;
        entityOffset = null;
        entityFlipped = null;
        bodyTilesA = (short[][][]) null;
        bodyTilesB = (short[][][]) null;
        cellFlags2 = (short[][]) null;
        cellParams = (short[][]) null;
        cellExtra = (short[][]) null;
        channelStepFlags = (boolean[][]) null;
        eventFlags = (byte[][]) null;
        instrumentPairs = (byte[][]) null;

        if (pageImages != null) {
            for (int i = 0; i < pageImages.length; i++) {
                if (pageImages[i] != null) {
                    for (int j = 0; j < pageImages[i].length; j++) {
                        pageImages[i][j] = null;
                    }
                }
                pageImages[i] = null;
            }
            pageImages = (ImageResource[][]) null;
        }
        frameCounts = null;
        trackGrids = (short[][]) null;
        gridRanges = null;
        stepOffsets = null;
        frameData = (short[][]) null;
        exitX = null;
        exitY = null;
        pathX = (short[][]) null;
        pathY = (short[][]) null;
        nodeWidths = null;
        terrainTypes = null;
        // visited is not null-checked. Each visited stage has its sprite slot cleared through
        // column 1 of stageTable.
        for (int i = 0; i < visited.length; i++) {
            if (visited[i]) clearSlot(stageTable[i][1]);
        }

        if (playerVehicle != null) {
            playerVehicle.free();
            playerVehicle = null;
        }

        pageSlotLinksA = (int[][]) null;
        pageSlotLinksB = (int[][]) null;
        animationCount = 0;
        animationStarts = null;
        animationPartsA = (int[][]) null;
        animationPartsB = (int[][]) null;
        animationLinksA = (int[][]) null;
        animationLinksB = (int[][]) null;
        animationModeA = null;
        animationModeB = null;
        animationLengths = null;
        animationNameBytes = (byte[][]) null;
        animTable = (byte[][]) null;
        animationTypes = null;
        animationExtraA = null;
        animationExtraB = null;
        if (bossVehicle != null) {
            bossVehicle.free();
            bossVehicle = null;
        }
        if (opponentVehicles != null) {
            for (int i = 0; i < opponentVehicles.length; i++) {
                if (opponentVehicles[i] != null) {
                    opponentVehicles[i].free();
                    opponentVehicles[i] = null;
                }
            }
            opponentVehicles = null;
        }
        if (trafficVehicles != null) {

            // Fixed at 5, which matches the traffic array allocated in step 8.
            for (int i = 0; i < 5; i++) {
                if (trafficVehicles[i] != null) {
                    trafficVehicles[i].free();
                    trafficVehicles[i] = null;
                }
            }
            trafficVehicles = null;
        }
        lanesInUse = null;

        // The shared lead car reference is dropped together with the vehicles it may point to.
        Vehicle.leadCar = null;
        GameCanvas.releaseSharedData();

        instrumentAttacks = null;
        instrumentDecays = null;
        instrumentRangesA = (int[][]) null;
        colorTableA = (int[][]) null;
        instrumentEnvelopesA = (int[][]) null;
        colorTableB = (int[][]) null;
        instrumentReleases = null;
        instrumentSustains = null;
        instrumentBanks = (byte[][]) null;
        instrumentVolumes = null;

        circuitImage = null;
        releaseKeyBuffers();

        // Runs last among the teardown calls, followed by one final freeMemory.
        enableAllPanels();

        GameCanvas.freeMemory();
    }

    /**
     * Needs playerVehicle. Adjacent gearSpeeds entries must differ, because the band width is a
     * divisor. camY is read as the previous value and is not updated here.
     */
    static void updateScroll(int dt) {
        int rangeHi = scrollMax;
        int rangeLo = scrollMin;

        scrollX = rangeLo;

        int gear = playerVehicle.gear;
        // Gear 0 is treated as gear 1 for the band lookup; the shake test further down still sees
        // the real gear.
        if (gear < 1) gear = 1;

        int lowThresh = playerVehicle.gearSpeeds[gear - 1];
        int highThresh = playerVehicle.gearSpeeds[gear];
        // Above first gear, the band's lower bound is moved halfway down toward the gear below.
        // With gearSpeeds {0, 40, 80} in gear 2, the band runs from 20 to 80.
        if (gear > 1) {
            lowThresh -= (lowThresh - playerVehicle.gearSpeeds[gear - 2]) / 2;
        }

        // Maps speed linearly into 0 to scrollMax - scrollMin and then clamps it. With the band 20
        // to 80, a range of 60 and speed 50, the result is 30 * 60 / 60 = 30.
        int speedNormalized = (playerVehicle.speed - lowThresh) * (rangeHi - rangeLo) / (highThresh - lowThresh);

        if (speedNormalized > rangeHi - rangeLo) {
            speedNormalized = rangeHi - rangeLo;
        }
        if (speedNormalized < 0) {
            speedNormalized = 0;
        }

        scrollX += speedNormalized;
        // Eases from camY toward the target by a fraction of the gap, given by dt * 5 times
        // fixedDamping in fixed point; a larger dt moves further per call.
        scrollX = camY + GameCanvas.fixedToInt(GameCanvas.fixedMul(GameCanvas.intToFixed(dt * 5, 0), GameCanvas.fixedDamping) * (scrollX - camY));

        if (playerVehicle.boostLevel >= 3) {
            // At boost level 3 or higher, the offset steps through 0, 32, 64 and 96, repeating
            // every four frames.
            scrollX += (frameTick << 5) % 128;
        } else {
            // Near the top tenth of the current gear band the view shakes slightly
            int effectThreshold = highThresh - (playerVehicle.gear == 0 ? GameCanvas.scaleValue(1) : (highThresh - lowThresh) * 10 / 100);
            if (playerVehicle.speed >= effectThreshold) {
                scrollX += (frameTick << 3) % 64;
            }
        }
    }

    static void setInputAt(int index, int value) {
        inputBuffer[index] = value;
    }

    static void resetRandom() {
        seedRandom(-1);
    }

    static void addProgress(int amount) {
        // The sum is stored first and then clamped by setProgress.
        progressPercent += amount;
        setProgress(progressPercent);
    }

    static void skipPair(int a, int b) {
    }

    static void resetCamera() {
        clipDelay = 0;
        cameraBaseY = 0;
        cameraMode = 0;
    }

    static void setProgress(int value) {
        progressPercent = value;
        if (progressPercent > 100) {
            progressPercent = 100;
        } else if (progressPercent < 0) {
            progressPercent = 0;
        }
    }

    static void setFade(int state, int dir) {
        bannerFrame = state;
        nodeIndex = dir;
    }

    static final void drawFrameFull() {
        drawRectOffset(0, 0, 400, 240);
    }

    static void drawTitleBar(int renderStep) {
        GameCanvas.setColor(0);
        GameCanvas.fillRect(0, 50, 400, 25);
        fillPanel(0, 75, 400, 90, 220, 2236962, false);
        // A negative step draws the strip and panel without a number.
        if (renderStep >= 0) {
            buttonSprites[0].setPalette(0);
            drawNumber(renderStep, 0, 10, 57, 20);
        }
    }

    static void drawOverlay(int code, int dt) {
        // resetItem and finishOverlay run for every code; the frame and choice are drawn only when
        // the code's dirty flag is set.
        resetItem(code);
        if (dirtyFlags[code]) {
            drawRectOffset(0, 0, 400, 240);
            showChoice(0, dt, focusValues[code], false);
        }
        finishOverlay();
    }

    // Picks the shortest of the four ways from the player's segment ends to the target segment ends
    static final void computeRoute() {
        // Runs only when the target slot is free, a hit segment is set and not 255, and layoutMode
        // is not 16. It writes the route into attackSprites and its length into actionSprite.
        if (isSlotFree(activeUnitIndex) && lastHitX != 255 && lastHitX >= 0 && layoutMode != 16) {
            int bDEPTH = playerVehicle.lane2;
            int bPOS = playerVehicle.position;
            int startLen = rowCounts[bDEPTH] + 20;
            int gDEPTH = lastHitX;
            int gPOS = focusRow;
            int goalLen = rowCounts[gDEPTH] + 20;

            if (bDEPTH == gDEPTH) {
                // Position is counted from the segment start, mirrored when the car is flipped.
                // Behind the goal row, the route leaves through the cornerTypesB end; otherwise
                // through the A end.
                if ((playerVehicle.flipped ? rowCounts[bDEPTH] - 1 - bPOS : bPOS) < gPOS) {
                    attackSprites[0] = Vehicle.getOrientationExit(cornerTypesB[bDEPTH], bDEPTH);
                } else {
                    attackSprites[0] = Vehicle.getOrientationExit(cornerTypesA[bDEPTH], bDEPTH);
                }

                attackSprites[1] = bDEPTH;
                attackSprites[2] = attackSprites[0];
                actionSprite = 3;
                // The route counts as a turn only when its first orientation differs from the
                // car's direction, and never when the car already shares the goal's segment or
                // row.
                isFinished = attackSprites[0] != playerVehicle.direction;
                if (isFinished && (lastHitX == playerVehicle.lane2 || focusRow == playerVehicle.position)) {
                    isFinished = false;
                }
            } else {
                byte edgeB1 = cornerTypesB[bDEPTH];
                byte edgeB2A = cornerTypesA[bDEPTH];
                byte edgeB3 = cornerTypesB[gDEPTH];
                byte edgeB4 = cornerTypesA[gDEPTH];

                // The four candidate routes pair either end of the player's segment with either
                // end of the goal's segment. Start orientations are the opposite of each end's
                // exit orientation, modulo 4.
                int orient0 = (Vehicle.getOrientationExit(edgeB1, bDEPTH) + 2) % 4;
                int orient1 = (Vehicle.getOrientationExit(edgeB2A, bDEPTH) + 2) % 4;
                int orient2 = Vehicle.getOrientationExit(edgeB3, gDEPTH);
                int orient3 = Vehicle.getOrientationExit(edgeB4, gDEPTH);
                int[] arr1 = getChordEntry(edgeB1, edgeB3);
                int[] arr2 = getChordEntry(edgeB1, edgeB4);
                int[] arr3 = getChordEntry(edgeB2A, edgeB3);
                int[] arr4 = getChordEntry(edgeB2A, edgeB4);

                if (playerVehicle.flipped) {
                    bPOS = rowCounts[bDEPTH] - 1 - bPOS;
                }

                bPOS += 10;
                // Offsets of 10 on both sides make both ends carry the same plus nine as
                // buildExtraPath. With rowCounts 30 and position 5, the distance to the B end is
                // 15 and to the A end is 50 - 1 - 15 = 34.
                int v1 = startLen - 1 - bPOS;
                gPOS += 10;
                int v2 = goalLen - 1 - gPOS;
                int len1 = lookupLength(arr1) + bPOS + gPOS;
                int len2 = bPOS + lookupLength(arr2) + v2;
                int len3 = gPOS + (lookupLength(arr3) + v1);
                int len4 = v1 + lookupLength(arr4) + v2;
                // The shared chord entry is stored for the ordered pair. When the player-side code
                // is the larger one, the entry is copied backwards below.
                int biggerFirstEdge = edgeB1 > edgeB3 ? 1 : 0;
                int endOrient;

                // Three strict comparisons keep a running minimum over len1 to len4, so ties keep
                // the earlier candidate. arr2, endOrient, orient2 and orient1 carry the winning
                // chord and orientations forward.
                if (len1 > len2) {
                    biggerFirstEdge = edgeB1 > edgeB4 ? 1 : 0;
                    endOrient = orient3;
                } else {
                    arr2 = arr1;
                    endOrient = orient2;
                    len2 = len1;
                }

                if (len2 > len3) {
                    biggerFirstEdge = edgeB2A > edgeB3 ? 1 : 0;
                    orient0 = orient1;
                    arr2 = arr3;
                } else {
                    orient2 = endOrient;
                    len3 = len2;
                }

                if (len3 > len4) {
                    biggerFirstEdge = edgeB2A > edgeB4 ? 1 : 0;
                } else {
                    orient3 = orient2;
                    orient1 = orient0;
                    arr4 = arr2;
                }

                int cont = 0;
                // Route layout: start orientation, player segment, chord entries (none when both
                // ends share a code), goal segment, end orientation.
                attackSprites[cont++] = orient1;
                attackSprites[cont++] = bDEPTH;

                if (arr4 != null) {
                    if (biggerFirstEdge != 0) {
                        for (int j = arr4.length - 1; j >= 0; j--) {
                            attackSprites[cont++] = arr4[j];
                        }
                    } else {
                        for (int j = 0; j < arr4.length; j++) {
                            attackSprites[cont++] = arr4[j];
                        }
                    }
                }

                attackSprites[cont++] = gDEPTH;
                attackSprites[cont] = orient3;
                actionSprite = cont + 1;

                isFinished = attackSprites[0] != playerVehicle.direction;
                if (isFinished && (lastHitX == playerVehicle.lane2 || focusRow == playerVehicle.position)) {
                    isFinished = false;
                }

                // When no turn is pending, tickCount records whether the next route segment lies
                // left (1), ahead (2) or right (4) of the car's direction in edgeTable. It stays
                // unchanged if none of these match.
                if (!isFinished) {
                    int left = (playerVehicle.direction + 3) % 4;
                    int ahead = playerVehicle.direction;
                    int right = (playerVehicle.direction + 1) % 4;
                    if (edgeTable[currentTrack][left] == attackSprites[2]) {
                        tickCount = 1;
                    } else if (edgeTable[currentTrack][ahead] == attackSprites[2]) {
                        tickCount = 2;
                    } else if (edgeTable[currentTrack][right] == attackSprites[2]) {
                        tickCount = 4;
                    }
                }
            }
        }
    }

    static void drawOverlayBar(int y) {
        // Under 25 nothing is drawn. From 25 to 49 a fixed 20-pixel bar is drawn. From 50 up the
        // bar is filled translucently to overlayHeight and edged with lines at its top and bottom.
        if (overlayHeight >= 25) {
            if (overlayHeight < 50) {
                GameCanvas.setColor(16777215);
                GameCanvas.fillRect(0, y, 400, 20);
            } else {
                GameCanvas.setColorArgb(-1002423225);
                GameCanvas.fillArea(GameCanvas.overlayBuffer, 0, y, 400, overlayHeight);
                GameCanvas.setColor(16560708);
                GameCanvas.drawLine(0, overlayHeight + y, 400, overlayHeight + y);
                GameCanvas.drawLine(0, y, 400, y);
            }
        }
    }

    static final void drawRowAt(int entityId, int slotPos) {
        drawEntry(entityId, slotPos, false, false);
    }
}
