/*
 * Holds the game screen's shared state as static fields: lookup tables, counters, timers, flags
 * and the byte offsets of each section of the saved record. Many of the later fields are computed
 * at class load from fields above them, so textual order matters. The static block gives starting
 * values to a further set of static fields. The constructor maps nine key codes, enters state 1,
 * resets three indices to -1, opens page 0 and attaches a TrailTracker that calls back into this
 * screen.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public final class GameScreen extends GameCanvas implements GameListener, TrackerCallback {

    static final int[] hudOffsets = { 44, 43, 44, 52, 42 };
    static final int[] soundIds = { 203, 80, 81, 79, 183, 9, 83 };
    static final int bankCount = routeTable.length;
    static int cellSize = 15;
    static byte[][] dataChunks = new byte[routeTable.length][bankCount];
    static boolean autoFire = true;
    /**
     * Symmetric pattern: the second half repeats the first with 4 and 5 in place of 2 and 3.
     */
    static int[] bufferPosition = new int[] { -1, 2, 3, 2, -1, 4, 5, 4 };
    static int creditsTimer = 8;
    /**
     * Null until assigned, so any reader must check for null first.
     */
    static int[] digitOffsetsA = null;
    static int[] iconOffsetsA = null;
    static int[] iconOffsetsB = null;
    static int[] iconOffsetsC = null;
    static boolean[] actorVisible = new boolean[242];
    static boolean[] actorActive = new boolean[4];
    static int prevState = 0;
    static int pendingFrames = 0;
    static int sceneId = 0;
    static int cameraMode2 = -1;
    static int cameraPhase = 0;
    static boolean isReady = false;
    static int[] cellIds = new int[45056];
    static int[] rowLinks = new int[512];
    /**
     * These nine arrays have 11 slots each, as do frameScratch and lapTimes, so one index in the
     * range 0 to 10 addresses all of them together.
     */
    static int[] cellData = new int[11];
    static int[] vertexDst = new int[11];
    static int[] vertexOut = new int[11];
    static int[] clipBuffer = new int[11];
    static int[] vertexRes = new int[11];
    static int[] vertexTmp = new int[11];
    static int[] cellTimes = new int[11];
    static int[] lastProjection = new int[11];
    static long[] normalBuffer = new long[11];
    static int bufferCount = 0;
    static int activeIndex = 0;
    static int previousTile = 0;
    static byte tileFlag = 0;
    static int entryCount = 0;
    static int entryLimit = 0;
    static int currentEntry = -1;
    static int bonus = 0;
    static int currentPhase = 0;
    static int lastHitX = -1;
    static int focusRow = -1;
    static int prevY = 0;
    static int layoutMode = 0;
    static int activeUnitIndex = 0;
    static int unitCount = 0;
    static int unitStep = 0;
    static int aiCount = 0;
    static int meterValue = 0;
    static boolean meterFull = false;
    static int meterTicks = 0;
    /**
     * Starts at -1, unlike the zero-initialised counters around it.
     */
    static long bestTime = -1;
    static long bestLapTime = -1;
    static long timeLeft = -1;
    static int timeLimit = -1;
    static int difficulty2 = -1;
    static int[] attackSprites = new int[50];
    static int[] attackTimers = new int[50];
    static int[] attackFlags = new int[50];
    static byte[][] cellStates = new byte[cellTable.length][20];
    static int[][] cellScores = new int[cellTable.length][20];
    static int savedMode = -1;
    static int checkpointPos = -1;
    static int checkpointTrack = -1;
    static boolean checkpointSaved = false;
    static boolean mapDirty = false;
    static int scrollSpeed = 0;
    static int scrollAccum = 0;
    static boolean rowDirty = false;
    static boolean inMenu = false;
    static boolean soundPlaying = false;
    static short[] frameScratch = new short[11];
    static int[] rowOffsets = new int[200];
    static boolean[] visited = new boolean[routeTable.length];
    static boolean visitedAll = true;
    static int[][] cellPositions = new int[5][2];
    static int stepWidth = 0;
    static int[] iconSizes = new int[12];
    static int iconOffsetX = 0;
    static int iconOffsetY = 0;
    static int elapsed = 0;
    static int pendingScore = 0;
    static int scoreTimer = 4001;
    static int scoreLimit = 0;
    static int scoreCount = 0;
    static int coinCount = 0;
    static int bestCount = 0;
    static int lives = 0;
    static int shots = 0;
    static int combo = 0;
    static int multiplier = 0;
    static int maxScore = 4000;
    static int coinCount2 = 1;
    static int previousStage = coinCount2;
    static int introDuration = 1;
    static boolean isFinalStage = false;
    static boolean confirmShown = false;
    static boolean isWaiting = false;
    static int currentOwner = 0;
    static int randomCode = 0;
    static int pickedSound = -1;
    static int pickedSound2 = -1;
    /**
     * Only the outer slot exists; the inner byte array stays null until it is assigned.
     */
    static byte[][] packetBuffers = new byte[1][];
    /**
     * Evaluated once at class load, so it holds scale(0) divided by 1000 as it was then.
     */
    static long startTime = GameCanvas.scale(0) / 1000;
    static long lastStamp = -1L;
    static boolean autoSave = false;
    static boolean statDirty = false;
    static boolean statDirty2 = false;
    static boolean focusActive = false;
    static boolean focusLocked = false;
    static int activeButton = -1;
    static final byte[] keyBuffer = new byte[30];
    static int keyCount = 0;
    static int keyIndex = 0;
    /**
     * Three distinct separator codes, 0, 1 and 2, meant to be compared by value.
     */
    static int defaultSep = 0, commaSep = 1, dotSep = 2;

    // Offsets of the sections in the saved record
    static final int headerBase = bankCount;
    /**
     * Each offset equals the previous one plus the width of the section before it. From headerBase
     * the chain runs +13, +15, +16, +17, +19, +23, +27, and ends at +31 for headerOffsetM.
     */
    static final int headerOffsetA = headerBase + 13;
    static final int headerOffsetB = headerOffsetA + 2;
    static final int headerOffsetC = headerOffsetB + 1;
    static final int headerOffsetD = headerOffsetC + 1;
    static final int headerOffsetE = headerOffsetD + 2;
    static final int headerOffsetF = headerOffsetE + 4;
    static final int headerOffsetG = headerOffsetF + 4;
    static final int headerOffsetM = headerOffsetG + 4;
    /**
     * Equals four times the element count of cellScores, which is an int[cellTable.length][20].
     * cellStateLength below equals the element count of the byte table cellStates.
     */
    static final int cellScoreLength = cellTable.length * 4 * 20;
    /**
     * With cellTable.length of 10, the score section takes 800 bytes and the state section starts
     * at headerOffsetM + 800.
     */
    static final int cellStateOffset = headerOffsetM + cellScoreLength;
    static final int cellStateLength = cellTable.length * 20;
    static final int cursorXOffset = cellStateOffset + cellStateLength;
    static final int cursorYOffset = cursorXOffset + 1;
    static final int dragOffset = cursorYOffset + 1;
    static final int flagsOffset = dragOffset + 1;
    static final int rowCount = cellTable.length;
    static final int headerOffsetN = flagsOffset + rowCount;
    static final int headerOffsetN2 = headerOffsetN + 1;
    static final int headerOffsetN3 = headerOffsetN2 + 1;
    /**
     * The zero additions give headerOffsetO and headerOffsetP the same value as headerOffsetN3, so
     * neither takes any bytes.
     */
    static final int headerOffsetO = headerOffsetN3 + 0;
    static final int headerOffsetP = headerOffsetO + 0;
    static final int headerOffsetQ = headerOffsetP + 1;
    static final int cheatOffset = headerOffsetQ + 1;
    static final int headerOffsetS = cheatOffset + 1;
    static final int headerOffsetT = headerOffsetS + 1;
    static final int headerOffsetU = headerOffsetT + 1;
    static final int headerOffsetV = headerOffsetU + 1;
    static final int headerLength = headerOffsetV + 1;
    /**
     * One byte longer than headerLength, which already ends one past headerOffsetV.
     */
    static final int recordLength = headerLength + 1;

    static int offsetOriginX = 0, offsetOriginY = 0;
    static boolean needsSpeedUpdate = false;
    static String[] compassNames = new String[] { "N", "E", "S", "W" };
    static int speedGaugeTarget = -1;
    static boolean confirmReadyA = true;
    static boolean canFlip = true;
    /**
     * Picks 18 or 19 depending on DisplayConstants.swapSoftKeys. Being final and static, it is
     * fixed when the class loads.
     */
    public static final int softKeyRight = DisplayConstants.swapSoftKeys ? 18 : 19;
    static int barX = -1;
    static final int stepDelay = GameCanvas.scale(2);
    /**
     * Worked for a 240-pixel screen: half is 120, so quarterWidth is 30, halfWidthOffset is 60 +
     * 30 = 90, and doubleWidth is 240.
     */
    static final int quarterWidth = (GameCanvas.screenWidth >> 1) / 4;
    static final int halfWidthOffset = ((GameCanvas.screenWidth >> 1) / 2) + quarterWidth;
    static final int doubleWidth = (GameCanvas.screenWidth >> 1) * 2;
    public static int[] screenTable = new int[240];
    public static int modeNone = 0, modeA = 1, modeB = 2, modeC = 3;
    public static byte[] trackBytes = new byte[100];
    static boolean cameraEnabled = false;
    static boolean sortPending = false;
    static boolean needsRefresh = false;
    static short[] lapTimes = new short[11];
    static long lapStart = 0;
    public static long lapEnd = 0;
    public static long lapBest = 0;
    /**
     * 27 values, a whole number of triples.
     */
    static int[] spriteData = new int[] { -15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14, -20, 15 };
    /**
     * Rows differ in length, from two to five values.
     */
    static int[][] iconSets = new int[][] { { 2, 5, 7, 8 }, { 3, 4 }, { 0, 6 }, { 5, 8 }, { 1, 2 }, { 0, 8 }, { 4, 5, 7, 8 }, { 0, 1, 2, 3, 6 } };
    static final int startY = GameCanvas.scale(200) / 1000;
    static boolean hasBonus2 = false;
    static int defaultSpeed = 133;
    static int[] scoreParts = new int[10];
    static int[] currentSpeeds = new int[10];
    static boolean cutsceneActive = false;
    static int bestIndex = 0, bestOffset = 0;
    public static boolean fireHeld = false;
    static int listOffset = 0;
    static boolean musicToggle = false;
    static boolean pendingSave = false;
    static int lastMenuCode = -1;
    public static final int[] menuCodes = { 118, 119 };
    static boolean menuDirty = false;
    static String keyText = null;
    static String[] extraStrings = new String[9];
    static String[] extraStrings2 = null;
    /**
     * Each row holds an even count of values, from 2 up to 16.
     */
    static final int[][] rankTable = new int[][] { { 2, 0, 5, 1, 1, 2, 6, 3, 7, 4, 8, 5, 0, 6, 3, 7 }, { 7, 0, 0, 1, 5, 2, 1, 3, 8, 4 }, { 5, 0, 1, 1, 8, 2, 4, 3, 2, 4 }, { 8, 0, 2, 1 }, { 5, 0, 0, 1, 4, 2, 8, 3, 2, 4 }, { 0, 0, 8, 1, 2, 2, 5, 3 }, { 5, 0, 0, 1, 8, 2, 1, 3, 2, 4 }, { 0, 0, 5, 1, 1, 2, 9, 3 }, { 7, 0 }, { 8, 1 }, { 5, 5, 1, 3, 0, 4 }, { 2, 0 }, { 7, 0, 10, 1, 8, 2, 0, 3, 5, 4, 11, 5 } };
    static final int[] colorTable = new int[] { 3014403, 16724984, 384767, 16716306 };
    static final int[] keyCodesA = new int[] { 87, 88, 89, 112 };
    static final int[] keyCodesB = new int[] { 87, 88, 90, 112 };
    static final int[] keySpanA = new int[] { 29, 40 };
    static final int[] keySpanB = new int[] { 29, 27 };
    static int activePanel = 0;
    static int panelCount = 0;
    static int panelIndex = 0;
    static int resultCode = 0;
    static boolean resultDone = false;
    static int transitionTimer = 0;
    static int transitionStep = 0;
    public static int menuDepth = 0;
    public static boolean transitionDone = false;
    public static int transitionCounter = 0;
    private static int pendingLang = 0;
    static boolean langReady = false;
    static String pendingText = "";
    public static boolean languageChosen = false;
    static int lastSceneId = -1;
    static int lastSceneArg = -1;
    static final int lowerPanelY = 120 - (cellSize >> 1);
    public static int soundVolume = 0;
    /**
     * outroEnd adds the same expression again, so it is twice introEnd.
     */
    static final int introEnd = GameCanvas.scale(Layout.baseDuration + 3000) / 1000;
    static final int outroEnd = introEnd + GameCanvas.scale(Layout.baseDuration + 3000) / 1000;
    static int savedIndex = -1;
    /**
     * Captured once, when the class loads.
     */
    static long frameStartMillis = System.currentTimeMillis();
    static long lastDebugMillis = 0L;
    static long debugMillisB = 0L;
    static int lastSpeedSlot = -1;
    static int lastOption = 0;
    static final int[] unitSpriteIds = new int[] { 63, 69, 63, 51, 51 };
    static final int[] stepTable = new int[] { 127, 127, 126, 126, 128, 128, 129, 129, 130, 130, 126, 129, 127, 128, 130 };
    /**
     * Twelve (x, y) pairs. In each pair one component is -1 or 1 and the other is 0, so every pair
     * is a one-cell step along a single axis.
     */
    static final int[] directionDeltas = new int[] { -1, 0, 0, -1, 1, 0, 0, 1, -1, 0, 1, 0, -1, 0, 1, 0, 0, -1, 0, 1, 0, -1, 0, 1 };
    static int cursorWorldX = 50;
    static int cursorWorldY = 60;
    static boolean cursorLocked = false;
    static int scrollX2 = 0;
    static int scrollY = 0;
    static int scrollDeltaX = 0;
    static int scrollDeltaY = 0;
    static int dragDeltaX = 0;
    static int dragDeltaY = 0;

    static {
        dragStartX3 = 1;
        dragStartY = 0;
        dragMode = 2;
        helpPage = 0;
        clearedBits = -1;
        flagsB = 0;
        doneBits = 0;
        bestScore = 1;
        extraLives = 1;
        flagsE = 1;
        // The per-cell and per-bank tables made here take their sizes from cellTable, bankCount
        // and routeTable. bankRows, like dataChunks, is square.
        cellFlags = new byte[cellTable.length];
        nextClear = 0;
        clearStage = 0;
        lastClear = -1;
        lastClear2 = -1;
        clearCountB = 0;
        clearCountC = 0;
        clearTimer = 0;
        clearDone = false;
        bankData = new byte[bankCount];
        bankRows = new byte[routeTable.length][bankCount];
        bankFlags = new byte[bankCount];
        // Thirteen entries that fall by 34 from 136 to 0, stay at 0 through the middle, and rise
        // again by 34. This makes angleCount 13 + 6 = 19.
        angleTable = new int[] { 136, 102, 68, 34, 0, 0, 0, 0, 0, 34, 68, 102, 136 };
        angleCount = angleTable.length + 6;
        iconIdsA = new int[] { 34, 35, 90, 37, 38, 39 };
        iconIdsB = new int[] { 34, 35, 89, 37, 38, 39 };
        pxLimitA = GameCanvas.scale(250);
        pxLimitB = GameCanvas.scale(105);
        lastMenuIndex = -1;
        fadeSpeedA = Layout.baseHeight + 50;
        fadeSpeedB = Layout.baseWidth + 5;
        leftOffsets = new int[] { 1, 4, 5, 12, 13 };
        rightOffsets = new int[] { 3, 4, 2, 4, 6, 4, 7, 4, 8, 4, 9, 1, 0, 1, 10, 9, 11, 12, 14, 12, 15, 12, 16, 1, 17, 1 };
        sideFlags = new byte[] { 1, 4, 5 };
        autoRun = false;
        loadedPage = null;
        frameTicks = 20;
        pageIndex = 0;
        showTopPanel = true;
        demoMode = true;
        showBottomPanel = true;
        showSidePanel = true;
        actionPhase = 0;
        actionLocked = false;
        pendingBody = false;
        cursorSlot = 0;
        cursorRow = 0;
        cursorCol = 20;
        pendingAnim = new Animation();
        settingsMode = 0;
        subState3 = -1;
        subTimer = 0;
        pathTable = new int[0];
        // softKeyLeft gets the same code as softKeyRight, and softKeyAlt gets the other one of 18
        // and 19.
        softKeyLeft = DisplayConstants.swapSoftKeys ? 18 : 19;
        softKeyAlt = DisplayConstants.swapSoftKeys ? 19 : 18;
        paletteIndex2 = -1;
        paletteIndices = new int[5];
        leftBound = -1;
        altSlot = -1;
        lastDirection = -1;
        // The condition 1 != 0 is always true, so textStride is always 3.
        textStride = 1 != 0 ? 3 : 2;
        audioOn = false;
        isPaletteDirty = false;
        // The eight bit offsets, 0 to 56 in steps of 8, of the bytes in a 64-bit value.
        shiftTable = new byte[] { 0, 8, 16, 24, 32, 40, 48, 56 };
        // Each timeout is a scaled millisecond count divided by 1000, in the same way as startY
        // and the intro and outro ends.
        timeoutA = GameCanvas.scale(800) / 1000;
        timeoutB = GameCanvas.scale(1000) / 1000;
        fadeSnapshot = null;
    }

    /**
     * Five rows of 16 values. Each row rises to a peak in its middle and falls back, and the peaks
     * are 4, 8, 12, 16 and 20.
     */
    private static int[][] arcTables = new int[][] { { 0x0, 0x0, 0x1, 0x1, 0x2, 0x3, 0x3, 0x4, 0x4, 0x4, 0x3, 0x3, 0x2, 0x1, 0x1, 0x0 }, { 0x0, 0x0, 0x1, 0x2, 0x4, 0x6, 0x7, 0x8, 0x8, 0x8, 0x7, 0x6, 0x4, 0x2, 0x1, 0x0 }, { 0x0, 0x0, 0x2, 0x4, 0x6, 0x8, 0xa, 0xc, 0xc, 0xc, 0xa, 0x8, 0x6, 0x4, 0x2, 0x0 }, { 0x0, 0x1, 0x2, 0x5, 0x8, 0xb, 0xe, 0xf, 0x10, 0xf, 0xe, 0xb, 0x8, 0x5, 0x2, 0x1 }, { 0x0, 0x1, 0x3, 0x6, 0xa, 0xe, 0x11, 0x13, 0x14, 0x13, 0x11, 0xe, 0xa, 0x6, 0x3, 0x1 } };
    private static int arcIndex = 0;
    static int arcLimit = 2000;

    static boolean[] keyStates = new boolean[16];
    static boolean keyHeld = false;

    /**
     * Sixteen-slot parallel tables indexed by one slot number. The three two-level short tables at
     * the end have only their outer arrays allocated, so their rows stay null until filled.
     */
    public static boolean[] hasBackground = new boolean[16];
    public static int[] backgroundIds = new int[16];
    public static boolean[] hasTopBar = new boolean[16];
    public static boolean[] hasSegments = new boolean[16];
    public static short[] segX = new short[16];
    public static short[] segY = new short[16];
    public static boolean[] hasAnim = new boolean[16];
    public static short[] animX = new short[16];
    public static short[] animY = new short[16];
    public static short[] animFrames = new short[16];
    public static byte[] panelIconA = new byte[16];
    public static byte[] panelIconB = new byte[16];
    public static short[][][] frameTable2 = new short[16][][];
    public static short[][][] frameSprites = new short[16][][];
    public static short[][] frameOffsets = new short[16][];

    static boolean hasMore = false;
    static int[] statValues = new int[10];
    static int[] statDeltas = new int[10];

    /**
     * Every row ends in 17, and the values never decrease from left to right within a row.
     */
    static final int[][] rankLimits = new int[][] {
      { 7, 9, 13, 15, 17 },
      { 9, 9, 13, 15, 17 },
      { 7, 7, 7, 7, 17 },
      { 13, 13, 15, 15, 17 },
      { 13, 13, 13, 13, 17 },
      { 15, 15, 15, 15, 17 },
    };

    static int pendingCheat = -1;
    static int[] cheatSlots = new int[] { 0, 0, 0, 0, 0, 0 };

    /**
     * Multiplying by (1 + 0) leaves each literal unchanged, so the values are exactly 7, 9, 13, 15
     * and 17 as written.
     */
    static final int[][] routeTableB = new int[][] {
      { 7*(1+0), 9*(1+0), 13*(1+0), 15*(1+0), 17*(1+0) },
      { 7*(1+0), 7*(1+0), 7*(1+0), 7*(1+0), 17*(1+0) },
      { 9*(1+0), 9*(1+0), 9*(1+0), 9*(1+0), 17*(1+0) },
      { 13*(1+0), 13*(1+0), 15*(1+0), 15*(1+0), 17*(1+0) },
    };

    static int[] routeCounts = new int[] { 0, 0, 0, 0 };
    static boolean routeActive = false;

    public static int timerA = 0, clickCount = 0, timerB = 0;
    public static boolean multiTapReady = false;
    public static int queueSize = 0;
    public static int focusId = -900;
    public static boolean focusTracking = false;
    public static boolean paused = false;

    Animation leftSprite;
    Animation panelRight;
    protected int queue[] = new int[10];
    public int lastX = 0;
    public int lastX2 = 0;

    /**
     * super runs first, as Java requires, so the base canvas is set up before any of the key
     * mappings below.
     */
    GameScreen(Object o1, Object o2) {
        super(o1, o2);
        GameCanvas.log("cGame::constructor");
        debugText = new StringBuffer();
        // Maps key codes 49 through 57 to 7 through 15, each target being the code minus 42. For
        // example, 50 maps to 8 and 57 maps to 15.
        GameCanvas.mapKey(false, 50, 8);
        GameCanvas.mapKey(false, 52, 10);
        GameCanvas.mapKey(false, 54, 12);
        GameCanvas.mapKey(false, 56, 14);
        GameCanvas.mapKey(false, 53, 11);
        GameCanvas.mapKey(false, 49, 7);
        GameCanvas.mapKey(false, 51, 9);
        GameCanvas.mapKey(false, 55, 13);
        GameCanvas.mapKey(false, 57, 15);
        // subState, cameraX and menuIndex are assigned after this call, so they end at -1 whatever
        // changeState(1) leaves in them.
        changeState(1);
        subState = -1;
        cameraX = -1;
        menuIndex = -1;
        // The sensor is created before openPage(0), so it is already stored in pageLinks when the
        // first page opens.
        pageLinks = SensorFactory.create("acceleration");
        openPage(0);
        // Created last and given this screen, which implements TrackerCallback, so the tracker's
        // callbacks reach a fully set-up instance.
        canvas = new TrailTracker(this);
    }
}
