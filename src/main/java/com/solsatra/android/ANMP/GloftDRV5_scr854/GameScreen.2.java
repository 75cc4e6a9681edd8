package com.solsatra.android.ANMP.GloftDRV5_scr854;

/**
 * Nearly all state here is static, so every GameScreen shares it. Static initializers run top to
 * bottom, so any field computed from another field must stay below it.
 */
public final class GameScreen extends GameLoop implements Updatable, PlaybackControl {
	private static byte[][] tileData;

	private static int[] sampleStepIds = new int[]{319, 318};

	/**
	 * Each row is an id followed by two values. The last two columns repeat eventTable's pairs row
	 * for row.
	 */
	private static int[][] unitTypeTable = new int[][]{{192, 1, 1},
			{193, 0, 1}, {194, 2, 1}, {195, 3, 1}, {196, 0, 2}, {197, 1, 2},
			{198, 2, 2}, {199, 4, 1}, {200, 4, 2}};

	private static int[] unitTypeIds = new int[]{12, 13, 14, 15, 16, 17};

	/**
	 * These are the first six entries of languageNames, in the same order.
	 */
	private static String[] languageCodes = new String[]{"/EN", "/FR", "/DE",
			"/SP", "/IT", "/BR"};

	private static int[][] eventTable = new int[][]{{1, 1}, {0, 1}, {2, 1},
			{3, 1}, {0, 2}, {1, 2}, {2, 2}, {4, 1}, {4, 2}};

	private static int[] bonusTable = new int[]{185, 186, 187, 188, 189};

	private static int[] pendingTable = null;

	private static int[] blockTable;

	private static int[] blockTableB;

	private static int[] layoutDefault;

	private static int[] layoutAlt;

	private static int[] layoutSmall;

	private static int[] layoutSmallAlt;

	private static int[] layoutFocusA;

	private static int[] layoutFocusB;

	private static int[] settingsItems;

	private static int[] infoPages;

	static {
		int[] menuItemsA = new int[]{74, 52, 46, 77};
		int[] menuItemsB = new int[]{74, 52, 43, 46, 77};
		int[] menuItemsC = new int[]{42, 191, 76, 46, 77};
		int[] menuItemsD = new int[]{69, 191, 76, 46, 77};
		int[] pairA = new int[]{6, 7};
		int[] pairB = new int[]{26, 25};
		blockTable = new int[]{203, 80, 81, 79, 183, 9, 83};
		int[] blockTableFull = new int[]{203, 80, 81, 79, 183, 9, 83, 47, 49};
		blockTableB = new int[]{203, 80, 81, 79, 183, 9};
		layoutDefault = new int[]{1, 6, 3, 137, 7, 14};
		layoutAlt = new int[]{1, 3, 137, 7, 14};
		layoutSmall = new int[]{1, 11, 6, 3, 137, 7, 14};
		layoutSmallAlt = new int[]{1, 3, 137, 7, 14};
		int[] layoutReduced = new int[]{1, 179, 3, 137, 7};
		layoutFocusA = new int[]{1, 319, 116, 3, 137, 7, 14};
		layoutFocusB = new int[]{1, 116, 3, 137, 7, 14};
		settingsItems = new int[]{448, 4, 5, 9, 189};
		infoPages = new int[]{138, 139, 140, 141, 142, 143, 144, 452};
	}

	static final int[][] spriteTable = new int[][]{{0, 17, 0, 0, 413, 0},
			{5, 20, 2, 45000, 415, 0}, {8, 23, 2, 67000, 416, 0},
			{1, 16, 3, 71000, 417, 0}, {3, 18, 5, 64000, 418, 0},
			{6, 21, 6, 85000, 419, 0}, {9, 24, 7, 96000, 420, 0},
			{4, 19, 8, 112000, 421, 0}, {2, 15, 1, 42000, 423, 1},
			{2, 15, 4, 42000, 424, 1}, {2, 15, 4, 42000, 422, 1},
			{10, 25, 3, 71000, 425, 0}, {7, 22, 7, 123000, 414, 0}};

	/**
	 * spriteTable must be declared above this line. If it came later, this would read a null table
	 * during class initialization and fail. With the current table this is 13.
	 */
	private static int dataCount = spriteTable.length;

	private static String[] labelTable = new String[8];

	private static int[][] animationTable = new int[][]{{14, -1, 0, 2, 10, 11,
			4, 7}, {35}, {34}, {0}, {20, 2, 0}, {22, 2, -1}, {23, 2, -1},
			{15, -1, 0, -1, 3}, {19, 2, -1}, {4}, {18, 2, 0}, {16, 2, 0}, {33},
			{97}, {21, 2, -1}};

	private static boolean inMenu = false;

	private static int[][] entryTable = new int[][]{{1, 2, 3, 3, 3, 3220331,
			126, 34, 0, 49, 0, 0, 0, 0}, {0, 0, 1, 4, 4, 3220331, 127, 34, 1,
			48, 1, 0, 1, 1}, {2, 4, 5, 5, 5, 3220331, 128, 34, 2, 50, 2, 0, 2,
			2}, {3, 6, 7, 6, 6, 3220331, 129, 34, 3, 51, 3, 0, 0, 3}, {4, 8, 9,
			7, 7, 3220331, 130, 35, 0, 52, 3, 0, 0, 3}};

	private static int[] menuCodes = new int[]{50, 184, 40, 46, 47, 49, 0, 84,
			191, 29, 116, 41, 187, 77, 77, 20, 120, 446, 9};

	private static boolean visibleFlag = false;

	private static boolean pendingExit2 = false;

	private static boolean inputBusy = false;

	private static int menuTimeout = GameLoop.degreesToAngle(-7);

	private static int[][] defaultTiles = new int[][]{{4}};
	private static long timerA = -10L;
	private static long timerB = -10L;

	private static int bonusCount = 0;

	private static int gameMode = 0;

	private static int screenScaleShift = 15;
	private static String languageCode = "/EN";
	private static int languageIndex = 0;

	private static String[] languageNames = new String[]{"/EN", "/FR", "/DE",
			"/SP", "/IT", "/BR", "/PT", "/RU", "/PL", "/TR", "/SC", "/VI",
			"/TH"};

	/**
	 * This is a square table sized by the number of spriteTable rows, 13 by 13.
	 */
	private static byte[][] spriteData = new byte[spriteTable.length][dataCount];

	private static boolean hasKeyItem = true;

	private static int[] directionDeltas = new int[]{0xFFFFFFFF, 2, 3, 2,
			0xFFFFFFFF, 4, 5, 4};

	private static int stageCount = 8;

	private static int[] digitOffsets = null;

	private static int[] iconOffsets = null;

	private static int[] labelOffsets = null;

	private static int[] pointsD = null;

	private static boolean[] flagsA = new boolean[242];

	private static boolean[] bonusFlags = new boolean[4];

	static int actionPoints = 0;
	static int cameraY2 = 0;
	static int cameraMode = -1;

	static int blockSize = 0;

	static boolean pauseFlag = false;

	/**
	 * This holds 256 * 176 = 45056 cells.
	 */
	private static int[] mapCells = new int[256 * 176];

	private static int[] markers = new int[512];
	private static int[] flagWords = new int[11];
	private static int[] polyScreen = new int[11];
	private static int[] drawBuffer = new int[11];
	private static int[] scratchCoords = new int[11];
	private static int[] polyRotated = new int[11];
	private static int[] polyPrev = new int[11];
	private static int[] lastCoords = new int[11];

	private static long[] normalScratch = new long[11];

	private static int polyCount = 0;
	static int slot = 0;
	private static int lastEntry = 0;
	private static byte lastByte = 0;
	private static int unitCount = 0;
	private static int nextStage = -1;
	private static int baseMode = 0;
	private static int comboCount2 = 0;

	static int activeSlot2 = -1;
	static int clipX2 = -1;
	static int clipY2 = 0;
	static int mode = 0;

	static int levelIndex = 0;
	static int aiCarCount = 0;
	static int cursorMaxItems = 0;
	private static boolean transitioning = false;
	static long startTime = -1L;
	static long lastTime = -1L;
	static long deadlineTime = -1L;
	/**
	 * Both path buffers hold 20 + 30 = 50 entries.
	 */
	private static int[] pathBuffer = new int[20 + 30];
	private static int[] pathBufferB = new int[20 + 30];

	/**
	 * There is one row per entryTable entry and 20 slots per row. levelSlotCount and
	 * levelBlockSize below are derived from the same two numbers.
	 */
	private static byte[][] animationFrames = new byte[entryTable.length][20];
	private static int[][] animationStates = new int[entryTable.length][20];

	private static int pathMin = -1;
	private static int pathMax = -1;
	private static int lastChoice = -1;
	static boolean hasLifeFlag = false;
	static boolean hasBonusFlag = false;

	private static boolean settingsVisible = false;

	private static short[] tempShorts = new short[11];
	private static LevelSlot[] activeEffects = new LevelSlot[10];

	private static int[] cumulativeLengths = new int[200];

	private static boolean[] loadedFlags = new boolean[spriteTable.length];
	private static int[][] cursorPairs = new int[5][2];
	private static int cursorPairTotal = 0;

	static int[] columnSizes = new int[12];

	private static int totalGold = 0;
	private static int gold = 0;

	static int distanceDriven = 0;
	static int pendingDelta = 0;
	static int pendingTimer = 4000 + 1;
	static int titleX = 0;
	static int titleBaseY = 0;
	static int coinCount = 0;
	static int rankValue = 0;
	static int titleStep = 0;
	static int scoreX = 0;
	static int scoreBaseY = 0;
	static int scoreY = 4000;
	static int eventCode = 1;
	static int altLevelValue = 1;

	static boolean endFlag = false;
	static boolean isFinished2 = false;
	static boolean boostFlag = false;
	private static int unitFaction = 0;
	private static int lastRandomValue = 0;

	static int savedSlotA = -1;
	static int savedSlotB = -1;
	private static long lastFrameTime = -1L;

	private static boolean routeEnded = false;

	private static boolean hintShown = false;
	private static boolean pausedA = false;
	static boolean isPausedFlag = false;
	private static boolean dirty = false;
	private static int selectedFocus = -1;
	private static int focusBase = 0;
	private static int groupSeparator = 1;
	private static int decimalSeparator = 1 << 1;

	/**
	 * This chain of offsets lays out a flat data block. Each offset is the previous one plus the
	 * width of the previous field, so resizing a field shifts every later offset. With 13 sprite
	 * rows and 5 entries: savedSlots = 26, offsetTurnPhase = 28, offsetGold = 32, offsetXp = 36,
	 * offsetScores = 44.
	 */
	private static int defaultSlots = dataCount;
	private static int savedSlots = defaultSlots + 10 + 1 + 2;

	private static int offsetTurnPhase = savedSlots + 1 + 1;
	private static int offsetTurnCount = offsetTurnPhase + 1;
	private static int offsetProgress = offsetTurnCount + 1;
	/**
	 * Gold takes four entries before the xp field, and xp takes four before offsetHeroA.
	 */
	private static int offsetGold = offsetProgress + 2;
	private static int offsetXp = offsetGold + 4;

	private static int offsetHeroA = offsetXp + 4;
	private static int offsetScores = offsetHeroA + 4;
	/**
	 * This is four entries per entry row per 20 slots, so (5 << 2) * 20 = 400, and
	 * offsetLevelStates = 444.
	 */
	private static int levelBlockSize = (entryTable.length << 2) * 20;
	private static int offsetLevelStates = offsetScores + levelBlockSize;
	/**
	 * This is one entry per entry row per slot, so 5 * 20 = 100, and offsetLastZone = 544.
	 */
	private static int levelSlotCount = entryTable.length * 20;

	private static int offsetLastZone = offsetLevelStates + levelSlotCount;
	private static int offsetLastSlot = offsetLastZone + 1;
	private static int offsetHintShown = offsetLastSlot + 1;
	private static int offsetUnitFlags = offsetHintShown + 1;
	private static int entryCount = entryTable.length;

	private static int offsetHintTexts = offsetUnitFlags + entryCount;
	private static int loadingHints = offsetHintTexts + 1;
	private static int offsetSpareA = loadingHints + 1;

	/**
	 * These spare fields have zero width, so offsetSpareA, offsetSpareB and offsetHintCount all
	 * share index 554.
	 */
	private static int offsetSpareB = offsetSpareA;

	private static int offsetHintCount = offsetSpareB;
	private static int offsetDifficultyLevel = offsetHintCount + 1;
	private static int offsetFlagsA = offsetDifficultyLevel + 1;
	private static int offsetFullScreen = offsetFlagsA + 1;

	private static int offsetFlagsB = offsetFullScreen + 1;

	private static int offsetGameMode = offsetFlagsB + 1;

	private static int offsetFlagsC = offsetGameMode + 1;

	private static int offsetSaveSlot = offsetFlagsC + 1;
	/**
	 * A block shorter than this cannot hold offsetSaveSlot. With the current tables it comes to
	 * 562.
	 */
	private static int minDataLength = offsetSaveSlot + 1;
	private static int pageCursor = 0;
	private static int pageCursorB = 0;
	private static boolean hudDirty = false;
	private static int barPos = -1;
	private static boolean awaitingAction = true;
	private static boolean hasInputB = true;
	/**
	 * This picks the same code as leftKey. confirmKey2 takes the opposite of the two codes.
	 */
	private static int confirmKey = Flags.enabled ? 18 : 19;
	private static int gaugeNeedle = -1;
	private static int randomSeedA = GameLoop.toFixed(2);
	private static int tileWidthQuarter = (GameLoop.HALF_FIXED >> 1) / 4;
	/**
	 * This is (HALF_FIXED / 2) / 2 plus (HALF_FIXED / 2) / 4, using integer division, about three
	 * eighths of HALF_FIXED. For HALF_FIXED = 64, it is 16 + 8 = 24.
	 */
	private static int barTop = ((GameLoop.HALF_FIXED >> 1) / 2) + tileWidthQuarter;
	/**
	 * This is HALF_FIXED with its lowest bit cleared. For example, 65 becomes 64.
	 */
	private static int barBottom = (GameLoop.HALF_FIXED >> 1) << 1;

	private static byte[] trackIndexBytes = new byte[100];
	private static boolean hasElements = false;
	private static int[] hitOffsets = new int[]{-15, -20, 15, 16, -20, 5, -9,
			-24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
			14, -20, 15};
	private static int[][] hitSides = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6},
			{5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};

	/**
	 * This is 200/1000 of toFixed(1). shortDelay and longDelay below use 800 and 1000 out of 1000
	 * the same way.
	 */
	private static int defaultTimer = GameLoop.toFixed(200) / 1000;
	private static boolean hasLoaded = false;
	private static int slideStep = 284;

	private static int[] savedHints = new int[10];

	private static int[] currentPos = new int[10];
	private static boolean resetFlag = false;
	private static int tutorialStep = 0;
	private static int tutorialOffset = 0;
	private static boolean settingsOpen = false;
	private static int actionCount = 0;
	private static boolean pendingReset = false;
	private static boolean exitRequested2 = false;

	private static String prefixText = null;
	private static String[] hintTexts = new String[9];
	private static String[] labels = null;
	private static int[][] frameTable = new int[][]{{2, 0, 5, 1, 1, 2, 6, 3, 7,
			4, 8, 5, 0, 6, 3, 7}, {7, 0, 0, 1, 5, 2, 1, 3, 8, 4},
			{5, 0, 1, 1, 8, 2, 4, 3, 2, 4}, {8, 0, 2, 1},
			{5, 0, 0, 1, 4, 2, 8, 3, 2, 4}, {0, 0, 8, 1, 2, 2, 5, 3},
			{5, 0, 0, 1, 8, 2, 1, 3, 2, 4}, {0, 0, 5, 1, 1, 2, 9, 3}, {7, 0},
			{8, 1}, {5, 5, 1, 3, 0, 4}, {2, 0},
			{7, 0, 10, 1, 8, 2, 0, 3, 5, 4, 11, 5}};

	private static int[] menuOptions = new int[]{0x1D, 0x28};

	private static int itemIndex = 0;
	private static int lastSelectedUnit = 0;
	private static int menuCursor2 = 0;
	private static int abilityScroll = 0;
	private static boolean abilityToggle = false;
	private static int scriptStep = 0;
	private static boolean panelDirty = false;
	/**
	 * 15 >> 1 is 7, so listX starts at 233.
	 */
	private static int listX = 240 - (screenScaleShift >> 1);
	private static int pathIndex = 0;
	private static int scrollThreshold = GameLoop.toFixed(3000) / 1000;
	/**
	 * This is twice scrollThreshold, 6000/1000 of toFixed(1).
	 */
	private static int spawnMaxA = scrollThreshold
			+ GameLoop.toFixed(3000) / 1000;
	private static int savedIndex = -1;
	private static long idleTimer = 0L;
	static long frameStamp = 0L;
	private static int[] unitCostX = new int[]{63, 69, 63, 51, 51};

	private static int[] unitStateX = new int[]{-1, 0, 0, -1, 1, 0, 0, 1, -1,
			0, 1, 0, -1, 0, 1, 0, 0, -1, 0, 1, 0, -1, 0, 1};

	private static int touchX = 50;
	private static int touchY = 60;
	private static boolean dragging = false;
	private static int slideX = 0;
	private static int slideY = 0;
	private static int deltaX = 0;
	private static int deltaY = 0;
	private static int mapOffsetX = 0 + 1;
	private static int mapOffsetY = 0;
	private static int dragCount = 0;
	private static byte flagBits2 = -1;
	private static byte flagsB = 0;
	private static byte flagsC = 0;
	private static short unitHp = 1;
	private static byte turnPhase = 1;
	private static byte turnCount = 1;

	private static int barMaxHeight = GameLoop.toFixed(105);

	static {
		// This block assigns fields declared further down the class. It reads entryTable.length
		// and dataCount, so it must stay after both.
		String[] directions = new String[]{"N", "E", "S", "W"};
		int[] labelCodes = new int[]{118, 119};
		int[] backdropSeed = new int[]{3014403, 16724984, 384767, 16716306};
		int[] soundCodesA = new int[]{0x57, 0x58, 0x59, 0x70};
		int[] soundCodesB = new int[]{0x57, 0x58, 0x5A, 0x70};
		int[] offsetCodes = new int[]{0x1D, 0x1B};
		int[] unitCostY = new int[]{127, 127, 126, 126, 128, 128, 129, 129,
				130, 130, 126, 129, 127, 128, 130};

		unitFlags = new byte[entryTable.length];
		heroNames = new byte[dataCount];
		slideOffsets = new int[]{136, 102, 68, 34, 0, 0, 0, 0, 0, 34, 68, 102,
				136};
		barLabelIds = new int[]{34, 35, 90, 37, 38, 39};
		int[] barLabelIdsAlt = new int[]{34, 35, 89, 37, 38, 39};
		// This is toFixed(250).
		barMaxWidth = GameLoop.toFixed(150 + 100);
		menuCursor4 = -1;
		stepLimit = 50;
		stepIncrement = 5;
		indexPairs = new int[]{0, 0, 1, 0, 2, 0, 4, 0, 5, 0, 11, 0, 12, 0, 13,
				0};
		indexPairsB = new int[]{3, 3 + 1, 6, 3 + 1, 7, 3 + 1, 8, 1 + 1,
				0 + 9, 0 + 1, 0 + 10, 0, 0 + 14, 9 + 3, 0 + 15, 8 + 3, 0 + 16, 1,
				0 + 17, 1};
		pairsActive = false;
		networkLoader = null;
		timeOfDayTick = 2 * 10;
		counter = 0;
		readyFlag = true;
		canSkip = true;
		musicEnabled = true;
		vibrationEnabled = true;
		stateCounter = 0;
		soundPlaying = false;
		musicPlaying = false;
		inputState = new MusicPlayer();
		selectionIndex = 0;
		branchResult = -1;
		branchIndex = 0;
		// leftKey and confirmKey2 always take opposite codes, 18 and 19, chosen by Flags.enabled.
		leftKey = Flags.enabled ? 18 : 19;
		confirmKey2 = Flags.enabled ? 19 : 18;
		menuFocus = -1;
		menuStates = new int[5];
		lastSelected = -1;
		lastHover = -1;
		lastFocus = -1;
		messageColumns = 3;
		finished2 = false;
		cancelled = false;
		// There are eight entries, each eight times its index, from 0 to 56.
		shiftTable = new byte[]{0, 8, 0x10, 0x18, 0x20, 0x28, 0x30, 0x38};
		shortDelay = GameLoop.toFixed(800) / 1000;
		longDelay = GameLoop.toFixed(1000) / 1000;
		eventHandler = null;
		int[][] sequenceGrid = new int[][]{
				{0, 0, 1, 1, 2, 3, 3, 4, 4, 4, 3, 3, 2, 1, 1, 0},
				{0, 0, 1, 2, 4, 6, 7, 8, 8, 8, 7, 6, 4, 2, 1, 0},
				{0, 0, 2, 4, 6, 8, 10, 12, 12, 12, 10, 8, 6, 4, 2, 0},
				{0, 1, 2, 5, 8, 11, 14, 15, 16, 15, 14, 11, 8, 5, 2, 1},
				{0, 1, 3, 6, 10, 14, 17, 19, 20, 19, 17, 14, 10, 6, 3, 1}};
		fadeAlpha2 = 0;
		initialDelay = 2000;
		keyPressed = new boolean[16];
		debugFlag = false;
		hasBackdrop = new boolean[16];
		backdropColors = new int[16];
		hasSoundFlag = new boolean[16];
		hasSprite37 = new boolean[16];
		spriteX = new short[16];
		spriteY = new short[16];
		hasWidth = new boolean[16];
		frameX = new short[16];
		frameWidth = new short[16];
		frameHeight = new short[16];
		alphaTable = new byte[16];
		colorTable = new byte[16];
		pageTiles = new short[16][][];
		pageFrames = new short[16][][];
		hitBoxes = new short[16][];
		hasBanner = false;
		basePositions = new int[10];
		offsets2 = new int[10];
		int[][] rectSet = new int[][]{{7, 9, 13, 15, 17}, {9, 9, 13, 15, 17},
				{7, 7, 7, 7, 17}, {13, 13, 15, 15, 17}, {13, 13, 13, 13, 17},
				{15, 15, 15, 15, 17}};
		carDrawMode = -1;
		int[] zeroRow = new int[]{0, 0, 0, 0, 0, 0};
		int[][] sampleSet = new int[][]{{7, 9, 13, 15, 17}, {7, 7, 7, 7, 17},
				{9, 9, 9, 9, 17}, {13, 13, 15, 15, 17}};
		int[] zeroQuad = new int[]{0, 0, 0, 0};
		layoutFlag = false;
		pressCount = 0;
		queuedCount = 0;
		lastFocusValue = -900;
		focusTracked = false;
		inTransition = false;
	}

	GameScreen(Object key2, Object listener) {
		super(key2, listener);
		logBuffer = new StringBuffer();

		// Key codes 49 to 57 are the characters '1' to '9'. Each maps to 7 to 15, that is, its
		// code minus 42.
		GameLoop.setKeyMapping(false, 50, 8);
		GameLoop.setKeyMapping(false, 52, 10);
		GameLoop.setKeyMapping(false, 54, 12);
		GameLoop.setKeyMapping(false, 56, 14);
		GameLoop.setKeyMapping(false, 53, 11);
		GameLoop.setKeyMapping(false, 49, 7);
		GameLoop.setKeyMapping(false, 51, 9);
		GameLoop.setKeyMapping(false, 55, 13);
		GameLoop.setKeyMapping(false, 57, 15);
		setLastByte(1);
		lastKey = -1;
		focusIndex2 = -1;
		previousState = -1;

		// Attach to the first acceleration sensor, if the device has one
		accelerationUrls = SensorRegistry.findSensors("acceleration");
		// If either open attempt throws, the labelled break skips setDataListener. networkLoader
		// then keeps its static null, and no sensor data is delivered.
		sensor: {
			if (accelerationUrls.length > 0) {
				String url = accelerationUrls[0].getUrl();
				try {
					// SensorConnector.open is assumed to return a SensorLink. Any other type
					// throws ClassCastException, which the generic catch absorbs.
					networkLoader = (SensorLink) SensorConnector.open(url);
				} catch (SecurityException securityexception) {
					break sensor;
				} catch (Exception exception) {
					break sensor;
				}
				networkLoader.setDataListener(this, 10);
			}
		}

		renderer = new EffectLayer(this);
		GameLoop.initDrawState();
	}

	/**
	 * This folds any value into the range -1024 to 1024, both ends included, by whole steps of
	 * 2048. For example, 3000 becomes 952 and -1500 becomes 548. The loop runs once per 2048 step,
	 * so very large inputs take proportionally long.
	 */
	static int decodeBit(int index) {
		for (; index > 1024; index -= 2048)
			;
		for (; index < -1024; index += 2048)
			;
		return index;
	}

	static boolean isPassable(int row, int col) {
		boolean returnValue = false;
		// A lane value of 255 always counts as passable, whatever the exception lists say.
		if (laneTable[row][col] == 255) {
			returnValue = true;
		} else {
			int index = -1;
			// byteTableC is read as triples of row, column and column, and bankData bounds the
			// scan for this level. The loop keeps overwriting the index, so only the last triple
			// for a row counts. Duplicate rows shadow earlier ones.
			for (int i = 0; i < bankData[levelIndex]; i += 3)
				if (byteTableC[levelIndex][i] == row)
					index = i;

			// With no triple for the row, the result stays false.
			if (index != -1) {
				if (byteTableC[levelIndex][index + 1] == col)
					returnValue = true;
				else if (byteTableC[levelIndex][index + 2] == col)
					returnValue = true;
			}
		}
		return returnValue;
	}

	static boolean canPass(int row, int col) {
		boolean returnValue = false;

		// Everything isPassable accepts is accepted here too. Only when it refuses are the
		// byteTableD triples consulted.
		if (isPassable(row, col)) {
			returnValue = true;
		} else {
			int index = -1;
			// This is the same last-match-wins scan as in isPassable, over byteTableD and bounded
			// by bankIndex for this level.
			for (int i = 0; i < bankIndex[levelIndex]; i += 3)
				if (byteTableD[levelIndex][i] == row)
					index = i;

			if (index != -1) {
				if (byteTableD[levelIndex][index + 1] == col)
					returnValue = true;
				else if (byteTableD[levelIndex][index + 2] == col)
					returnValue = true;
			}
		}
		return returnValue;
	}

}
