package com.solsatra.android.ANMP.GloftDRV5_scr854;

import java.lang.reflect.Array;

public final class GameScreen extends GameLoop implements Updatable, PlaybackControl {

    private static final int RES_FLASH = 3;

    private static final int RES_BONUS_ICON = 4;

    private static final int RES_COUNT1 = 29;

    private static final int RES_BIG_NUM_FONT = 42;

    private static final int RES_COUNT2 = 43;

    private static final int RES_LABELS2 = 44;

    private static final int RES_NUMS2 = 45;

    private static final int ITEM_RANDOM = 51;

    static int screenId;
    static int hintIndex;
    static int[] cellData;
    static byte[] edgeIdsA;
    static int[] cellIndex;
    static short[] circuitLength;
    static byte[] dataBytes;
    static byte[][] frameData;
    static byte[] floorData;
    static byte[] columnData;
    static short[] circuitStart;
    static byte[] unlockFlags;
    static byte[] backTiles;
    static byte[] carCount;
    static byte[] carTimerLimit;
    static byte[] tileIndex;
    static short[][] checkpointTimes;
    static int[] cellCounts;
    static int[] limits;
    static int[] itemCosts;
    private static byte[] backupBuffer;
    private static byte[] tileFlags;
    private static byte[] edgeDirs;
    static short[][] eventData;
    static int[] counts;
    static short[][] layerData;
    static int[] heightTable;
    static byte[] eventCounts;
    private static short[] anchorXs;
    private static short[] anchorX;
    private static short[] anchorY;
    private static short[] pathLengths;
    private static byte[] rowCounts;
    private static byte[] animTable;
    private static short[] bucketCounts;
    private static byte[] animFlags;
    private static byte[] colorIndex;
    private static byte[] bankData;
    private static byte[] bankIndex;
    static int[] groupA;
    static int[] groupB;
    static int[] groupC;
    static int[] groupD;
    private static byte[] soundBank;
    private static byte[] soundIndex;
    static int[] eventTicks;
    static int[] cycleOrder;
    private static SpriteSheetRenderer currentDisplay;
    private static boolean flagF;
    private static int currentFaction;
    private static int[] cursorPositions;
    private static int[] headerValues;
    private static int bossId;
    private static int bossFrame;
    static SpriteSheetRenderer[] sprites;
    private static SpriteSheetRenderer[] altSprites;
    private static SpriteSheetRenderer[] fonts;
    private static int loadStep;
    static boolean[] enabledFlags;
    static short[][][] framesA;
    static short[][][] backSprites;
    static int[][] laneTable;
    private static short[][][] gridD;
    private static short[][][] backSprites2;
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
    private static int[] indexTableU;
    private static int[][] pairTableV;
    private static int[] indexTableW;
    private static int[][] pairTableX;
    private static int[] indexTableY;
    private static int[][] pairTableZ;
    private static int pendingCount;
    private static byte levelByte;
    private static int[] labelIds;
    private static int[][] listB;
    private static int[][] listC;
    private static int[][] listD;
    private static int[][] listE;
    private static int[] byteIndexList;
    private static byte[][] tileData;
    private static byte[][] byteTableB;
    private static int[] indexTableZ;
    private static int eventIndex;
    private static int[][] carTable;
    private static int[] indexTableJJ;
    private static int[] indexTableKK;
    private static int[] indexTableLL;
    private static int[] indexTableMM;
    private static int[] indexTableNN;
    private static int[][] pairTableO;
    private static int[][] pairTableA;
    static int[][] cellXs;
    static int[][] cellYs;
    private static boolean[] lockedFlags;
    private static byte[][] byteTableC;
    private static byte[][] byteTableD;
    private static short[][] shortTableA;
    private static int[] indexTableKA;
    private static int[] heightTable2;
    private static int[][] pairTableKC;
    private static int[][] frameAlphaA;
    private static int[][] pairTableKE;
    private static int[][] frameAlphaB;
    private static byte[][] byteTableG;
    private static byte[] byteTableH;
    private static byte[][] byteTableI;
    private static int[] baseIndex;
    private static int[] baseX2;
    private static int[] baseY2;
    private static int[] baseZ;
    private static int[] statTableO;
    private static int[] depthScales;
    private static int[] statTableQ;
    private static int[] angleTable;
    private static int[] entryHeight;
    private static int[] statTableT;
    private static int[] statTableU;
    private static Racer[][] actorGrid;
    private static Racer[] actorList;
    private static short[][] tileXs;
    private static short[][] tileYs;
    private static int actorCount;
    private static int[] angleX;
    private static int[] edgeStartX;
    private static int[] edgeStartY;
    private static int[] edgeLength;
    static Racer player;
    static Racer[] enemyActors;
    static Racer[] actors;
    private static Racer[] entities;
    static Racer boss;
    private static int[] particleYs;
    private static int[] particleOriginX;
    private static int[] angle;
    private static int[] particleTypes;
    private static int[] accelX;
    private static int[] accelY;
    private static int[] accelZ;
    private static int[] lifeTime;
    private static boolean[] loopFlags;
    private static int[] counterJ;
    private static int[] counterK;
    private static int[] counterL;
    private static int[] counterM;
    private static int[] dragFactor;
    private static int[] counterO;
    private static boolean[] bounceFlags;
    private static int[] particleLayers;
    private static int gateX;
    private static int gateY;
    private static int gateWidth;
    private static int gateHeight;
    static short[][] elementTypes;
    static short[][] elementDelta;
    static short[][] elementOffset;
    private static boolean[][] flagGrid;
    private static int nextStage2;
    public static EffectLayer renderer;
    static final int[][] spriteTable;
    private static int[][] entryTable;
    private static String resourcePath;
    private static int[] digitOffsets;
    private static int[] iconOffsets;
    private static int[] labelOffsets;
    private static int[] pointsD;
    private static boolean[] flagsA;
    private static boolean[] bonusFlags;
    static int slot;
    private static int baseMode;
    private static int comboCount2;
    static int mode;
    static int levelIndex;
    static int aiCarCount;
    private static int lastChoice;
    private static boolean[] loadedFlags;
    static int eventCode;
    private static int lastRandomValue;
    private static String prefixText;
    private static String[] labels;
    private static byte flagBits2;
    private static int counter;
    public static boolean readyFlag;
    private static boolean canSkip;
    public static boolean musicEnabled;
    private static boolean soundPlaying;
    private static boolean musicPlaying;

    // Runs one step of the boot sequence per call; returns true once it is finished.
    private static boolean advanceBoot() {
        switch(loadStep) {
        case 0:
            try {
                loadSection(resourcePath, 1);
            } catch(Exception _ex) {
            }
            break;

        case 1:
            break;

        case 2:
            for(int n = 0; n < cursorPositions.length; n++)
                cursorPositions[n] = 0;

            break;

        case 3:
            saveGame();
            break;

        case 4:
            break;

        case 5:
            MusicPlayer.loadTrack("/22", 0);
            break;

        case 6:
            closeStream();
            collectGarbage();
            break;

        case 7:
            flagF = false;
            break;

        case 8:
            return true;
        }
        loadStep++;
        return false;
    }

    /**
     * Advances the 16 particle slots; a slot is active while its lifeTime is 0 or more.
     */
    private static void updateParticles(int elapsed) {
        for(int n = 0;n < 16;n++) {
            if(lifeTime[n] >= 0) {
                // This is integer division by timeBase * 10 / 2048, so timeBase must be at least
                // 205 to keep the divisor non-zero. For example, 204 gives 2040 / 2048 = 0, while
                // 205 gives 1.
                particleOriginX[n] += (scaleLong(accelX[n], elapsed) / (timeBase * 10 / 2048));
                angle[n] += (scaleLong(accelY[n], elapsed) / (timeBase * 10 / 2048));
                particleTypes[n] += (scaleLong(accelZ[n], elapsed) / (timeBase * 10 / 2048));
                // A height below zero means the particle reached the ground. A bouncing particle
                // is clamped to 0 and its vertical speed is reversed at two thirds (-90 becomes
                // 60). Any other particle gets lifeTime 0, which the subtraction below makes
                // negative, ending it.
                if(particleTypes[n] < 0) {
                    if(bounceFlags[n]) {
                        particleTypes[n] = 0;
                        accelZ[n] = -((accelZ[n] * 2) / 3);
                    } else {
                        lifeTime[n] = 0;
                    }
                } else {
                    // The drag pull is only applied while the particle is at or above the ground.
                    accelZ[n] -= roundFixed(dragFactor[n] * elapsed);
                }
                normalizeAngle2(n);
                lifeTime[n] -= elapsed;
                if(particleLayers[n] > 0 || loopFlags[n]) {
                    // counterK wraps by counterL before elapsed is added, so after this step it
                    // can exceed counterL by up to elapsed. Only layered or looping particles
                    // advance it.
                    if(counterK[n] > counterL[n]) {
                        counterK[n] -= counterL[n];
                    }
                    counterK[n] += elapsed;
                }
            }
        }
    }

    // Runs one step of the level loading sequence per call; returns true once it is finished.
    private static boolean advanceLoadStep() {
        // Garbage is collected before every step, so each step starts from the smallest heap.
        collectGarbage();
        switch(loadStep) {
        case 0:
            counter = 0;
            break;

        case 1:
            baseIndex = new int[12];
            baseX2 = new int[13];
            baseY2 = new int[13];
            baseZ = new int[13];
            statTableO = new int[12];
            depthScales = new int[12];
            statTableQ = new int[12];
            angleTable = new int[13];
            entryHeight = new int[12];
            statTableT = new int[13];
            statTableU = new int[13];
            bucketCounts = new short[12];

            int[] dims = new int[2];
            dims[0] = 12;
            dims[1] = 10;
            // Array.newInstance with both dimensions builds a full 12 x 10 grid, so every row
            // already exists.
            actorGrid = (Racer[][])Array.newInstance (Racer.class, dims);
            actorList = new Racer[20];
            edgeStartX = new int[13];
            edgeStartY = new int[13];
            edgeLength = new int[13];
            break;

        case 2:
            prepareEvent(entryTable[currentFaction][0]);
            break;

        case 3:
            loadLevel(currentFaction);
            break;

        case 4:
            saveGame();
            break;

        case 5:
            reseedStage();
            break;

        case 6:
            soundPlaying = false;
            musicPlaying = false;
            loadResource("/20");
            sprites[RES_FLASH] = loadSprite(3, 0, false, false);
            nextStage2 = currentFaction + 2;
            nextStage2 = 2;
            sprites[RES_BONUS_ICON] = loadSprite(4, 0, false, false);

            gateX = (sprites[RES_BONUS_ICON]).getRectW(3);
            gateY = (sprites[RES_BONUS_ICON]).getRectH(3);
            gateWidth = (sprites[RES_BONUS_ICON]).getRectX(3);
            gateHeight = (sprites[RES_BONUS_ICON]).getRectY(3);

            closeStream();
            prepareStage(currentFaction, baseMode);

            // These lookups chain. The slot selects a byteTableB row, and that row's first byte
            // indexes itemCosts.
            slot = backupBuffer[comboCount2];
            actorCount = 0;
            angleX = new int[16];
            particleYs = new int[16];
            particleOriginX = new int[16];
            angle = new int[16];
            particleTypes = new int[16];
            accelX = new int[16];
            accelY = new int[16];
            accelZ = new int[16];
            lifeTime = new int[16];
            loopFlags = new boolean[16];
            counterJ = new int[16];
            counterK = new int[16];
            counterL = new int[16];
            counterM = new int[16];
            dragFactor = new int[16];
            counterO = new int[16];
            bounceFlags = new boolean[16];
            particleLayers = new int[16];
            clearSlots();
            lastChoice = -1;

            pendingCount = ITEM_RANDOM;
            levelIndex = (int)byteTableB[slot][0];
            mode = itemCosts[levelIndex];
            break;

        case 7:
            loadSprites();
            break;

        case 8:
            player = new Racer(0);
            enemyActors = new Racer[10];
            for(int n = 0;n < 10;n++) {
                enemyActors[n] = new Racer(2);
            }
            entities = null;
            actors = new Racer[5];
            for(int n = 0;n < 5;n++) {
                actors[n] = new Racer(1);
            }
            boss = new Racer(3);
            readSpriteData(1, boss);
            // The boss takes the first spriteTable row whose column 0 is 1. If none matches, its
            // kind is left unchanged.
            for(int n = 0;n < spriteTable.length;n++) {
                if(spriteTable[n][0] == 1) {
                    boss.kind = n;
                    break;
                }
            }
            GameLoop.collectGarbage();
            break;

        case 9:
            loadResource("/20");
            loadSpriteSlot(34, false);
            loadSpriteSlot(35, false);
            loadSpriteSlot(42, true);
            loadSpriteSlot(43, true);
            loadSpriteSlot(45, false);
            // The offset tables are read from the number and counter fonts loaded just above, so
            // they must follow those loads.
            digitOffsets = sprites[RES_NUMS2].collectGlyphOffsets(0);
            iconOffsets = sprites[RES_COUNT2].collectGlyphOffsets(32);
            labelOffsets = sprites[RES_LABELS2].collectGlyphOffsets(13);
            pointsD = sprites[RES_LABELS2].collectGlyphOffsets(14);
            loadSpriteSlot(29, false);
            sprites[RES_COUNT1].setIndexedMode(true);
            loadSpriteSlot(41, true);
            break;

        case 10:
            // Bonus sprites live at slot n + 5. unloadLevel clears the same slots for the same
            // flags.
            for(int n = 0;n < bonusFlags.length;n++) {
                if(bonusFlags[n]) {
                    loadSpriteSlot(n + 5, false);
                    sprites[n + 5].setIndexedMode(true);
                }
            }
            loadSpriteSlot(53, false);
            for(int n = 0;n < sprites[53].getGlyphCount();n++) {
                sprites[53].buildPalette(n);
            }
            SpriteSheetRenderer sprite = sprites[53];

            closeStream();
            break;

        case 11:
            break;

        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
            // Steps 12 to 19 map to groups 1 to 8. Step 11 and the unhandled steps 22 and 23 do
            // nothing but still use up one call each.
            int group = loadStep - 11;
            // Groups 1 to 8 split the 242 (0xf2) alternate sprites into eight ranges by integer
            // division. Group 1 covers 0..29, group 2 covers 30..59, and group 8 ends at 241.
            // Together they cover every index exactly once, matching the 242 slots cleared in
            // unloadLevel.
            for(int n = ((group - 1) * 0xf2) / 8;n < (group * 0xf2) / 8;n++) {
                // The alternate sprite resource is opened only once, at index 0, which only the
                // first group reaches.
                if(n == 0) {
                    loadResource("/23");
                }
                if(flagsA[n]) {
                    altSprites[n] = loadSpriteLogged(n, false);
                    for(int m = 0;m < altSprites[n].getGlyphCount();m++) {
                        // A failing frame is caught per glyph, so the remaining frames and sprites
                        // still load.
                        try {
                            altSprites[n].buildPalette(m);
                        } catch(Exception _ex) {
                            new StringBuffer().append("Load texture error: id = ").append(n).append("frame = ").append(m);
                        }
                    }

                    sprite = altSprites[n];
                    // The tables are released only after every glyph's palette has been built from
                    // them.
                    altSprites[n].releaseTables();
                }
            }
            break;

        case 20:
            bossId = entryTable[currentFaction][9];
            loadResource("/20");
            loadSpriteSlot(bossId, true);
            closeStream();
            // bossFrame can only be read once the boss sprite has been loaded into its slot.
            bossFrame = sprites[bossId].getRectX(0);
            break;

        case 21:
            collectGarbage();
            break;

        case 24:
            return true;
        }
        loadStep++;
        return false;
    }

    // Releases everything the level loading sequence allocated.
    private static void unloadLevel() {
        digitOffsets = null;
        iconOffsets = null;
        labelOffsets = null;
        pointsD = null;
        sprites[34] = null;
        sprites[35] = null;
        sprites[RES_FLASH] = null;
        sprites[RES_BONUS_ICON] = null;

        for(int n = 0;n < 242;n++) {
            altSprites[n] = null;
        }

        // spriteTable[player.kind] is read here, so player must still be set when this runs.
        int playerSprite = spriteTable[player.kind][1];        sprites[playerSprite] = null;
        sprites[RES_BIG_NUM_FONT] = null;
        sprites[RES_COUNT2] = null;
        sprites[RES_NUMS2] = null;
        sprites[RES_COUNT1] = null;
        if(player != null) {
            short segment = player.segmentLengths[RES_COUNT1];
            sprites[segment] = null;
        }
        for(int n = 0;n < bonusFlags.length;n++) {
            if(bonusFlags[n]) {
                sprites[n + 5] = null;
            }
        }

        headerValues = null;
        MusicPlayer.releaseTrack(lastRandomValue);
        indexTableZ = null;
        rowTableA = null;
        cellData = null;
        cellIndex = null;
        indexTableD = null;
        limits = null;
        itemCosts = null;
        indexTableF = null;
        indexTableG = null;
        indexTableH = null;
        cellCounts = null;
        heightTable = null;
        indexTableJ = null;
        indexTableK = null;
        counts = null;
        indexTableL = null;
        indexTableM = null;
        indexTableN = null;
        indexTableO = null;
        indexTableP = null;
        groupA = null;
        groupB = null;
        indexTableQ = null;
        indexTableR = null;
        cellXs = null;
        cellYs = null;
        colorIndex = null;
        tileFlags = null;
        lockedFlags = null;
        indexTableS = null;
        aiCarCount = 0;
        groupC = null;
        groupD = null;
        checkpointTimes = null;
        bankData = null;
        byteTableC = null;
        bankIndex = null;
        byteTableD = null;
        carCount = null;
        carTimerLimit = null;
        tileIndex = null;
        anchorXs = null;
        shortTableA = null;
        carTable = null;
        indexTableJJ = null;
        indexTableKK = null;
        indexTableLL = null;
        indexTableMM = null;
        indexTableNN = null;
        pairTableO = null;
        indexTableU = null;
        pairTableV = null;
        indexTableW = null;
        pairTableX = null;
        indexTableY = null;
        pairTableZ = null;
        pairTableA = null;
        baseIndex = null;
        baseX2 = null;
        baseY2 = null;
        baseZ = null;
        statTableO = null;
        depthScales = null;
        statTableQ = null;
        angleTable = null;
        entryHeight = null;
        statTableT = null;
        statTableU = null;
        bucketCounts = null;
        if(actorGrid != null) {
            for(int n = 0;n < actorGrid.length;n++) {
                actorGrid[n] = null;
            }
            actorGrid = null;
        }
        actorList = null;

        edgeStartX = null;
        edgeStartY = null;
        edgeLength = null;

        int bossSprite = bossId;
        // The boss slot is cleared before bossId is reset to 0.
        sprites[bossSprite] = null;
        bossId = 0;
        dataBytes = null;
        floorData = null;
        columnData = null;
        laneTable = null;
        gridD = null;
        backSprites2 = null;
        backTiles = null;
        edgeIdsA = null;
        circuitLength = null;
        circuitStart = null;
        enabledFlags = null;
        framesA = null;
        backSprites = null;
        elementTypes = null;
        elementDelta = null;
        elementOffset = null;
        flagGrid = null;
        byteTableI = null;
        frameData = null;
        eventCounts = null;
        layerData = null;
        cycleOrder = null;
        eventTicks = null;
        eventData = null;
        anchorX = null;
        anchorY = null;
        tileXs = null;
        tileYs = null;
        pathLengths = null;
        edgeDirs = null;
        for(int n = 0;n < loadedFlags.length;n++) {
            if(loadedFlags[n]) {
                int spriteId = spriteTable[n][1];
                sprites[spriteId] = null;
            }
        }

        if(player != null) {
            player.dispose();
            player = null;
        }

        rowTableB = null;
        rowTableC = null;
        levelByte = 0;
        labelIds = null;
        listB = null;
        listC = null;
        listD = null;
        listE = null;
        rowCounts = null;
        unlockFlags = null;
        byteIndexList = null;
        tileData = null;
        byteTableB = null;
        animTable = null;
        animFlags = null;
        if(boss != null) {
            boss.dispose();
            boss = null;
        }

        if(enemyActors != null) {
            for(int n = 0;n < enemyActors.length;n++) {
                if(enemyActors[n] != null) {
                    enemyActors[n].dispose();
                    enemyActors[n] = null;
                }
            }
            enemyActors = null;
        }

        if(actors != null) {
            for(int n = 0;n < 5;n++) {
                if(actors[n] != null) {
                    actors[n].dispose();
                    actors[n] = null;
                }
            }
            actors = null;
        }

        entities = null;
        Racer.player = null;
        releaseStrings();
        indexTableKA = null;
        heightTable2 = null;
        pairTableKC = null;
        frameAlphaA = null;
        pairTableKE = null;
        frameAlphaB = null;
        soundBank = null;
        soundIndex = null;
        byteTableG = null;
        byteTableH = null;
        currentDisplay = null;
        angleX = null;
        particleYs = null;
        particleOriginX = null;
        angle = null;
        particleTypes = null;
        accelX = null;
        accelY = null;
        accelZ = null;
        lifeTime = null;
        loopFlags = null;
        counterJ = null;
        counterK = null;
        counterL = null;
        counterM = null;
        dragFactor = null;
        counterO = null;
        bounceFlags = null;
        particleLayers = null;
        readyFlag = true;
        canSkip = true;
        musicEnabled = true;
        collectGarbage();
    }

    /**
     * Keeps angle within 0..2048 and carries whole turns into particleYs. For example, 4500
     * becomes 404 with particleYs raised by 2. Exactly 2048 is left as it is.
     */
    private static void normalizeAngle2(int n) {
        while(angle[n] > 2048) {
            angle[n] -= 2048;
            particleYs[n]++;
        }
        while(angle[n] < 0) {
            angle[n] += 2048;
            particleYs[n]--;
        }
    }

    private static void reseedStage() {
        try {
            // Repeats the pick until it differs from the previous value, so the same track never
            // loads twice in a row. A failure leaves loading to continue.
            int previous = lastRandomValue;
            do {
                lastRandomValue = randomInRange(0, 6) + 3;
            } while(previous == lastRandomValue);
            MusicPlayer.loadTrack("/22", lastRandomValue);
        } catch(Exception _ex) {
        }
    }

    private static boolean isFlagSet2(int flag) {
        // Flags 0 and 1 never read as set.
        return flag >= 2 && (flagBits2 & (1 << flag)) != 0;
    }

    private static void setDefaultViewport() {
        // Covers the whole 854 x 480 screen.
        fillRect(0, 0, 854, 480);
    }

    private static boolean isLevelReached(int index) {
        // Returns true only while eventIndex is strictly below column 2 of the given spriteTable
        // row.
        return eventIndex < spriteTable[index][2];
    }

    /**
     * Each entry adds its circuit length plus 20, and null gives 0. For example, lengths 100 and
     * 150 give 290.
     */
    static int sumWeights(int[] weights) {
        int total = 0;
        if(weights != null) {
            int sum = 0;
            for(int n = 0;n < weights.length;n++) {
                sum += circuitLength[weights[n]] + 20;
            }
            total = sum;
        }
        return total;
    }

    private static void drawHighlightBox(int x, int y, int width, int height, int alpha, int color, boolean outline) {
        // alpha fills the top byte and color keeps its low 24 bits, so alpha should be 0..255. For
        // example, alpha 128 with 0xFF0000 gives 0x80FF0000.
        setFillColor(alpha << 24 | color & 0xffffff);
        drawClippedRect(graphics, x, y, width, height);
        if(outline) {
            graphics.setColor(0);
            drawRoundRect(graphics, x, y, width, height, 5, 5);
        }
    }

    private static void drawProgressScreen(int progress, int total, boolean withHeader, boolean complete) {
        // A complete screen always draws the bar full. total must be non-zero whenever progress is
        // above 0 or the screen is not complete.
        if(complete) {
            progress = total;
        }
        drawBackdrop(false, false);
        if(withHeader) {
            loadHints();
            setFillColor(-804187887);
            drawClippedRect(graphics, 0, 0, 854, 90);
            drawClippedRect(graphics, 0, 300, 854, 180);
            setColor(16751616);
            drawRectangle(0, 90, 854, 90);
            drawRectangle(0, 299, 854, 299);
        }
        (sprites[39]).drawFrame(graphics, 3, 427, 430, 0);
        if(progress > 0) {
            // The bar width scales the frame's full extent by progress / total. The clip then
            // shows only that part of the filled frame.
            int barWidth = ((sprites[39]).getRectX(4) * progress) / total;
            setClip(ScreenLayout.offsetX + 427, 0, barWidth, 480);
            (sprites[39]).drawFrame(graphics, 4, 427, 430, 0);
            // The full-screen clip is restored so later drawing is not cut to the bar.
            setClip(0, 0, 854, 480);
        }
        if(withHeader) {
            fonts[1].setPalette(0);
            drawScrollingText(graphics, labels[0], 1, 8, 10, 838, 480, 20);
            fonts[1].setPalette(0);
            drawScrollingText(graphics, labels[1], 1, 8, 305, 838, 480, 20);
        }
        if(complete) {
            renderer.renderEffect(0, 0, 0, 480, 854, 480, 854, 0, 0, -5, 0, false);
        }
        // The finished label blinks, showing on 4 of every 8 frames.
        if(complete && (frameCount & 7) < 4) {
            fonts[0].setPalette(0);
            drawTextId(66, 0, 427, 290, 33);
        } else if(!complete) {
            // The percentage is capped at 100, even when progress exceeds total.
            int percent = minInt((progress * 100) / total, 100);
            fonts[1].setPalette(0);
            // This resource path uses a different separator before the percentage.
            if(resourcePath.equals("/TH")) {
                drawLabel((new StringBuffer()).append(prefixText).append("\277 ").append(formatPercent(percent)).toString(), 1, 569, 462, 3);
            } else {
                drawLabel((new StringBuffer()).append(prefixText).append(" ").append(formatPercent(percent)).toString(), 1, 569, 462, 3);
            }
        }
    }

    private static void loadSpriteSlot(int spriteId, boolean logged) {
        sprites[spriteId] = loadSpriteLogged(spriteId, logged);
    }

    static final void updateActorPosition(Racer racer) {
        // When the racer faces against the edge's stored direction, the offset is mirrored as
        // length - offset + 2. With length 10, offset 3 becomes 9, and offset 0 becomes 12.
        int offset = computeFrameOffset(racer.trackIndex, racer.trackPos);
        if(racer.facing != edgeDirs[racer.trackIndex]) {
            offset = (pathLengths[racer.trackIndex] - offset) + 2;
        }
        short tileX;
        short tileY;
        // An offset outside 0..length-1, including a mirrored one past the end, falls back to the
        // anchor for the racer's heading.
        if(offset < 0 || offset > pathLengths[racer.trackIndex] - 1) {
            tileX = anchorX[racer.heading];
            tileY = anchorY[racer.heading];
        } else {
            tileX = tileXs[racer.trackIndex][offset];
            tileY = tileYs[racer.trackIndex][offset];
        }
        racer.targetX = tileX + (67 - anchorX2);
        racer.targetDistance = (67 - anchorY2) + tileY;
    }

    static boolean drawAnimFrame(int index, int x, int y, int scale, int extra, int progress, int total) {
        byte count = dropCounts[index];
        // The frame is proportional to progress / total, and total must be non-zero. With 4
        // frames, progress 7 of 8 gives frame 3 and is not finished. Progress 8 of 8 gives 4,
        // which is clamped to 3 and reported as finished.
        int frame = (progress * count) / total;
        boolean finished;
        if(frame > count - 1) {
            frame = count - 1;
            finished = true;
        } else {
            finished = false;
        }
        drawSprite(offsets[index] + frame, x, y, scale, 0, 0);
        return finished;
    }

    /**
     * bonusTimer acts as a state. 0 means idle, 2 means just pressed, 1 means decaying, and -1
     * means ended. Each press adds 10 to the bar. After shortDelay the bar starts losing 2 every
     * longDelay.
     */
    public static void updateProgress() {
        if(bonusTimer != 0) {
            long now = System.currentTimeMillis();
            // The bar is checked before this frame's press is counted, so a press that reaches 100
            // only takes effect on the next call. Reaching 100 while time remains clamps the bar
            // to 100 and ends the bonus.
            if(bonusRemaining >= 0 && barWidthBase >= 100) {
                if(barWidthBase > 100) {
                    barWidthBase = 100;
                }
                bonusTimer = -1;
                player.controlMode = 0;
                renderer.stopEffect();
            } else if(bonusRemaining < 0) {
                if(barWidthBase < 100) {
                    isFinished2 = true;
                    endFlag = true;
                    eventCode = 4;
                    altLevelValue = 4;
                    bonusTimer = -1;
                    player.controlMode = 0;
                }
            } else {
                bonusRemaining -= frameDelta;
                if(GameLoop.isKeyPressed(13)) {
                    bonusTimer = 2;
                    bonusStartMs = now;
                    barWidthBase += 10;
                }
                if(bonusTimer == 2 && now - bonusStartMs > shortDelay) {
                    bonusTimer = 1;
                    bonusLastMs = now;
                }
                if(bonusTimer == 1 && now - bonusLastMs > longDelay) {
                    barWidthBase -= 2;
                    bonusLastMs = now;
                }
            }
        }
    }

    private static void resetFlags2() {
        messageTimer2 = 0;
        // Clears all 16 key states so no press carries over.
        for(int n = 0;n < 16;n++) {
            keyPressed[n] = false;
        }
        debugFlag = false;
    }

}
