package com.solsatra.android.ANMP.GloftDRV5_scr854;

import java.lang.reflect.Array;
import java.util.Vector;

/**
 * Final, so no subclass can override its behavior. Almost all state is static, which means it is
 * shared by every instance and lasts as long as the class stays loaded. Creating a new GameScreen
 * therefore resets nothing; to start over, these fields must be reassigned explicitly.
 */
public final class GameScreen extends GameLoop implements Updatable,
		PlaybackControl {
	/**
	 * Fields without an initializer start as 0, false or null. Every array and object reference
	 * here stays null until some code allocates it, so reading one before setup throws
	 * NullPointerException.
	 */
	static int screenId;
	static long clockMsA;
	static long clockMsB;
	static int shakeTicks;
	static int frameStep;
	static int frameCounter;
	static int activeSlot;
	static int hintIndex;
	static int fadeAlpha;
	static int banner;
	static int cameraOffset;
	static byte[] edgeIdsA;
	private static short flagBits3;
	static int[] cellIndex;
	/**
	 * A count held in a short, so the largest value is 32767. Adding 1 to that and casting the
	 * result back gives -32768.
	 */
	private static short sortedCount;
	static short[] circuitLength;
	static int currentSprite;
	static boolean moved;
	static byte[] dataBytes;
	static byte[][] frameData;
	static byte[] floorData;
	static int steerAngle;
	static byte[] columnData;
	static int facing;
	static short[] circuitStart;
	static int detailLevel;
	static int cameraDist;
	private static String cachedString;
	static byte[] unlockFlags;
	static int angleMax;
	static int particleScale;
	static int camOffset;
	static int frameCount3;
	static boolean dirtyFlag;
	static boolean paused4;
	static long lastUpdateMs;
	static byte[] backTiles;
	static byte[] carCount;
	static byte[] carTimerLimit;
	static boolean isPaused;
	static boolean isFinished;
	static boolean inputLocked;
	static byte[] tileIndex;
	static short[][] checkpointTimes;
	static int[] cellCounts;
	static int cameraX;
	static int cameraY;
	static int bonusActive;
	static boolean loadDone;
	static int baseX;
	static int beatTicks;
	static int[] limits;
	static int baseAngle;
	static int[] itemCosts;
	static boolean finished;
	static boolean rendering;
	static int altitude;
	private static byte[] animMask;
	private static byte[] backupBuffer;
	private static byte[] tileFlags;
	private static byte[] edgeDirs;
	static int activeChannelCount;
	private static byte[] edgeVisited;
	static int channelMask;
	static short[][] layerData;
	private static byte[] circuitDone;
	static int camHeight;
	static boolean paused2;
	static boolean inTunnel;
	static int currentCell;
	static int blockedMask;
	static int[][][] animFrames;
	static int[] heightTable;
	static int baseY;
	private static short[] offsets;
	private static short[] glyphWidths;
	private static short[] markerValues;
	private static byte[] dropCounts;
	private static short[] anchorXs;
	private static short[] anchorX;
	private static short[] anchorY;
	private static short[] pathLengths;
	private static byte[] rowCounts;
	private static short[] tileSpriteA;
	private static short[] tileSpriteB;
	private static byte[] alphaTable;
	private static byte[] colorTable;
	private static byte[] noteKeysBuffer;
	private static byte[] noteOctavesBuffer;
	private static byte[] noteDurationsBuffer;
	/**
	 * One static buffer serves every use. Text left in it from one use is still there for the next
	 * unless its length is reset first.
	 */
	private static StringBuffer textBuffer;
	private static int textLength;
	static int[] rowOffsets;
	static int[] rowWidths;
	static int[] columnOffsets;
	static int[] columnWidths;
	private static byte[] noteShortsA;
	private static byte[] noteShortsB;
	static int[] scoreTable;
	static int[] rankTable;
	static boolean hitFlagA;
	static boolean hitFlagB;
	private static SpriteSheetRenderer currentDisplay;
	private static boolean[] keyPressed;
	private static int[] historyStack;
	private static int focusIndex;
	private static int currentEntry;
	private static int drawY;
	private static boolean cursorVisible;
	private static boolean blinkState;
	private static int currentFaction;
	private static int heroLevel;
	private static int heroStars;
	private static int focusCar;
	private static int baseSpeed;
	/**
	 * Byte fields such as this one, difficultyA and difficultyB hold -128 to 127. A value of 200
	 * stored with a cast reads back as -56.
	 */
	private static byte modeByte;
	private static boolean pendingExit;
	private static boolean flagVisible;
	private static int[] keyMap;
	private static byte difficultyA;
	private static byte difficultyB;
	private static int pendingStage;
	private static int dragState;
	private static boolean loopClosed;
	private static int timerTicks;
	private static int colorScheme;
	private static int lastKey;
	private static int pendingState;
	private static int previousState;
	private static int phase;
	private static int pendingAction;
	private static boolean cacheValid;
	private static boolean musicMuted;
	private static boolean sfxMuted;
	private static int frameTimer;
	private static int[] cursorPositions;
	private static int nextSceneId;
	private static boolean firstRun;
	private static boolean exitRequested;
	private static boolean blinkOn;
	private static int[] languageOffsets;
	private static int defaultTileIndex;
	private static int randomSeed;
	private static int slotCount;
	private static int panSpeedA;
	private static int panSpeedB;
	private static int panSign;
	private static int panPeriod;
	private static int panDivisor;
	private static int selectionIndex;
	private static int dialogResult;
	static SpriteSheetRenderer[] displays;
	private static SpriteSheetRenderer[] overlayDisplays;
	private static SpriteSheetRenderer[] iconDisplays;
	private static int exitCode;
	private static boolean scrollLocked;
	private static int spawnMax;
	private static int idleFrames;
	private static int lastPanelMode;
	private static int panelX;
	private static int difficulty;
	private static int difficultyLevel;
	private static int menuCursor4;
	private static int ptCounter;
	private static int puCounter;
	private static int menuCursor3;
	static short[][][] pageTiles;
	static short[][][] pageFrames;
	static boolean debugFlag;
	static boolean hasBanner;
	static boolean spawned;
	private static int currentLayer;
	private static short[][][] trackTiles;
	private static short[][][] trackFrames;
	private static int[][] slotRows;
	private static int currentItem;
	private static int carDrawMode;
	private static int sideCount;
	static boolean dirtyFlag2;
	private static int[][] lanePoints;
	private static int[][] laneNormals;
	private static int[][] laneWidths;
	private static int[] basePositions;
	private static int[] polyClipped;
	private static int[] polyDepth;
	private static int[] polyColors;
	private static int[] polyIndices;
	private static int[][] segmentPoints;
	private static int[] segmentCounts;
	private static int[][] segmentEdges;
	private static int[] edgeCounts;
	private static int[][] segmentColors;
	private static int[] colorCounts;
	private static int[][] segmentLinks;
	private static int vertexCount;
	private static int edgeCount;
	private static int faceCount;
	private static int clipLeft;
	private static int clipRight;
	private static int clipTop;
	private static int clipBottom;
	private static byte hideByte;
	private static int[] loadedSlots;
	private static int[][] pathPoints;
	private static int[][] pathNormals;
	private static int[][] pathWidths;
	private static int[][] pathHeights;
	private static byte[][] sampleBanks;
	private static int[] bufferOffsets;
	private static int[][] routePoints;
	private static int[][] routeAngles;
	private static int[][] routeSpeeds;
	private static int[][] keyBindings;
	private static int[] pointOffsets;
	private static int[] valueOffsets;
	private static int[] itemIds;
	private static int branchIndex;
	private static boolean[] visitedFlags;
	private static byte[][] noteVelocitiesBuffer;
	private static byte[][] noteLengths;
	private static short[][] trackShorts;
	private static int[] layerCounts;
	private static int[][] layerItems;
	private static int[] groupCounts;
	private static int[][] groupItems;
	private static int[] laneCounts;
	private static int[][] laneItems;
	private static int[] objectCounts;
	private static int[][] objectItems;
	private static int[] propCounts;
	private static int[][] propItems;
	private static int[] triggerIds;
	private static int[] triggerX;
	private static int[] triggerY;
	private static int[][] zoneBounds;
	private static int[] zoneCounts;
	private static int[][] spawnPoints;
	private static int[] spawnCounts;
	private static int[][] waypointTable;
	private static int[] waypointCounts;
	private static int[] itemCounts;
	private static int[][] costTable;
	private static int[][] rewardTable;
	private static int[][] unlockTable;
	private static int[][] progressTable;
	private static byte[][] saveBlocks;
	private static byte[] saveBuffer;
	private static byte[][] backupBlocks;
	private static int[] unitCostY;
	private static int[] unitHpTable;
	private static int[] unitSpeedTable;
	private static int[] unitRangeTable;
	private static int[] unitArmorTable;
	private static int[] unitDamageTable;
	private static int[] unitPriceTable;
	private static int[] unitLevelTable;
	private static int[] unitXpTable;
	private static int[] unitModelIds;
	private static int[] unitSpriteIds;
	private static Racer[][] racerGrid;
	private static Racer[] itemList;
	private static int listCount;
	private static int rankBonus;
	private static int slowCount;
	private static int tileSize;
	private static int[] sampleOffsets;
	private static int elementCount;
	private static int elementIndex;
	private static int elementTimer;
	private static int elementStep;
	private static int elementX;
	private static int elementY;
	private static int hudCount;
	private static int listOffset;
	private static int[] menuStates;
	private static int[] laneX;
	private static int[] laneY;
	private static int[] laneZ;
	static Racer playerRacer;
	static boolean racerReady;
	static boolean raceStarted;
	static Racer[] opponents;
	private static int opponentCount;
	private static Racer[] menuItemsAlt;
	static Racer leader;
	private static int scoreStep;
	private static int hudMenu;
	private static int[] barRowsA;
	private static int[] barRowsB;
	private static int[] pointXs;
	private static int[] pointYs;
	private static int[] menuSlots;
	private static boolean[] hasBackdrop;
	private static int[] backdropColors;
	private static int[] lockedSlots;
	private static int[] sampleLengths;
	private static int[] bonusValues;
	private static int[] eventValues;
	private static boolean[] slotOwned;
	private static int[] queuedIds;
	static boolean pauseRequested;
	static boolean resumeRequested;
	static boolean soundReady;
	private static boolean musicPlaying;
	private static int pendingTotal;
	private static int pendingLimit;
	static MusicPlayer musicPlayer;
	private static short[][][] spriteFrames;
	private static short[][][] spriteModules;
	private static byte[] moduleWidths;
	private static byte[] moduleHeights;
	private static byte[] moduleFlags;
	private static short[][] hitBoxes;
	private static byte[][] frameFlags;
	private static int gridWidth;
	private static int gridHeight;
	private static int gridSize;
	private static int[] colorValues;
	private static int slideLeft;
	private static long lastActionMs;
	private static byte avgTick;
	private static int slideRight;
	private static int lastFocus;
	private static int lastHover;
	private static int[] layoutDefault;
	private static int[] layoutAlt;
	private static boolean focusTracked;
	private static int lastFocusValue;
	private static Racer[] shopItems;
	private static Racer[] garageItems;
	private static int activeCount;
	private static int[][] tileDefaults;
	/**
	 * Public and static, so any class can read or write these flags and values directly; no
	 * accessor guards them.
	 */
	public static boolean purchaseComplete;
	public static int purchaseMode;
	private static UrlSource[] urlSources;
	private static int sourceCount;
	public static boolean gotInfo;
	public static int resultValue;
	private static int pressCount;
	private static int queuedCount;
	private static int inputState;
	private static boolean pendingInput;
	private static boolean wasPressed;
	private static boolean tapLocked;
	private static boolean queued;
	private static int slotA;
	private static int slotB;
	private static int slotC;
	private static int slotD;
	private static int shortDelay;
	private static int longDelay;
	private static int barWidthBase;
	private static int messageTimer;
	private static int initialDelay;
	private static int repeatDelay;
	private static boolean canSkip;
	private static int raceId;
	static boolean readyFlag;
	private static int hudY;
	private static int hudWidth;
	private static int hudHeight;
	private static int gaugeX;
	private static int gaugeY;
	private static int speedX;
	private static int speedY;
	private static int lapX;
	private static int lapY;
	private static byte[] messageBuffer;
	private static int messageLength;
	private static int messageOffset;
	public static int bonusTimer;
	private static int waitTicks;
	private static long lastStartMs;
	private static long lastEndMs;
	static short[][] trackSegments;
	static short[][] trackHeights;
	static short[][] trackCurves;
	private static boolean[][] flagGrid;
	private static int[] menuHistory;
	private static int menuFocus;
	private static int fadeLevel;
	private static int lastSelected;
	private static int leftKey;
	private static int pendingMenu;
	private static boolean inTransition;
	public static EffectLayer renderer;
	private static int timeOfDay;
	private static int timeOfDayTick;
	private static MusicPlayer pauseMusic;
	private static MusicPlayer menuMusic;
	private static int counter;
	private static int sideIndex;
	private static int[] sideValues;
	private static boolean[] spriteLoaded;
	static int canvasWidth;
	static int canvasHeight;
	static int halfWidth;
	static int halfHeight;
	/**
	 * Holds five entries, so valid indexes run 0 to 4. 44 appears at both 0 and 2, so a lookup by
	 * value is not unique. The field is not final, so the whole table can be replaced at run time.
	 */
	private static int[] unitTypeFrames = {44, 43, 44, 52, 42};
	/**
	 * Holds 32 entries, so valid indexes run 0 to 31, and anything outside that range throws
	 * ArrayIndexOutOfBoundsException. Some values repeat: 14 sits at indexes 0, 1 and 3, and 21 at
	 * 9 and 18. A value found here therefore does not identify a single index.
	 */
	private static int[] unitSpriteFrames = {14, 14, 15, 14, 16, 26, 22, 20, 18, 21, 19, 27, 47, 48, 49, 50, 28, 29, 21, 23, 24, 25,
			30, 31, 83, 84, 85, 86, 87, 88, 89, 90};
	private static int[] eventIds;
	private static int[] infoPages;
	private static int[] settingsItems;
	private static int[] layoutFocusB;
	private static int[] layoutFocusA;
	private static int[] layoutSmallAlt;
	private static int[] layoutSmall;
	private static int[] layoutWide;
	private static int[] layoutNarrow;
	private static int[] sampleCounts;
	private static int[] dataOffsets;
	private static int[][] entryRows;
	private static int[][] menuTable;
	private static boolean menuLocked;
	private static boolean menuClosing;
	private static int menuTimer;
	private static int[][] menuRects;
	private static long pauseStartMs;
	private static long resumeStartMs;
	private static int frameTicks;
	private static int frameRepeat;
	private static int languageCount;
	private static int stringCount;
	private static byte[][] stringData;
	private static boolean stringsLoaded;
	private static int[] digitWidths;
	private static int digitHeight;
	private static int[] glyphX;
	private static int[] glyphY;
	private static int[] glyphW;
	private static int[] glyphH;
	private static boolean[] rewardFlags;
	private static int[] shadeTable;
	private static int[] fogTable;
	private static int[] lightTable;
	private static int[] depthTable;
	private static int[] scaleTable;
	private static int[] offsetTable;
	private static int[] widthTable;
	private static int[] normalX;
	private static int[] normalY;
	private static int normalCount;
	static int horizonY;
	private static int subIndex;
	private static byte stateByte;
	private static int comboBonus;
	static int circuitIndex;
	static int lapCount;
	static int lapTime;
	static int bestLap;
	static long raceStartMs;
	static long raceEndMs;
	private static int[] bestTimes;
	private static byte[][] ghostData;
	private static int[][] ghostFrames;
	private static int ghostIndex;
	private static int ghostCount;
	private static int ghostStep;
	static boolean recordingGhost;
	static boolean playingGhost;
	private static short[] tileSpriteC;
	private static int[] effectIds;
	private static boolean[] effectActive;
	private static int[][] effectPositions;
	private static int effectCount;
	static int hitCooldown;
	private static int ammoMax;
	static int speed;
	static int maxSpeed;
	static int acceleration;
	static int brakeForce;
	static int steering;
	static int gear;
	static int rpm;
	static int nitro;
	static int nitroMax;
	static int damage;
	static int position;
	static int lap;
	static int totalLaps;
	static boolean nitroActive;
	static boolean braking;
	static boolean offRoad;
	private static int tapCount;
	static int playerLane;
	static int playerRank;
	private static long hintStartMs;
	private static boolean hintPending;
	private static boolean pausePending;
	static boolean pauseInput;
	private static int pauseTimer;
	private static int offsetLaps;
	private static int offsetRecords;
	private static int offsetUnlocks;
	private static int offsetOptions;
	private static int offsetCars;
	private static int offsetTracks;
	private static int offsetLanguage;
	private static int saveVersion;
	private static int saveSize;
	private static boolean saveLoaded;
	private static int saveSlot;
	private static boolean loadFailed;
	private static int purchaseState;
	private static int purchaseItem;
	private static int purchasePrice;
	private static int purchaseResult;
	private static int purchaseTimer;
	private static int purchaseRetries;
	private static byte[] unitFlags;
	private static int[] hitZones;
	private static int[][] hitRects;
	private static int hitCount;
	private static boolean hasSubItems;
	private static int settingsIndex;
	private static int[] settingsValues;
	private static int[] settingsLimits;
	private static boolean settingsChanged;
	private static int exitTimer;
	private static String statusText;
	private static String[] descriptions;
	private static int[][] script;
	private static int[] frameOrder;
	private static int frameIndex;
	private static int frameDelay;
	private static int frameElapsed;
	private static int spawnIndex;
	private static boolean spawnPending;
	private static int spawnTimer;
	private static boolean spawnEnabled;
	private static int cameraShake;
	private static int cameraPitch;
	private static int cameraYaw;
	private static int cameraRoll;
	private static long totalTicks;
	static long lastPollMs;
	private static int[] touchXs;
	private static int[] touchYs;
	private static int pointerX;
	private static int pointerY;
	private static boolean touchActive;
	private static int dragStartX;
	private static int dragStartY;
	private static int dragLastX;
	private static int dragLastY;
	private static int dragDistance;
	private static int dragTime;
	private static int swipeDirection;
	private static byte turnLimit;
	private static byte[] rankFlags;
	private static int[] unitIds;
	private static int[] unitLevels;
	private static int unitIndex;
	private static int unitTimer;
	private static int listTop;
	private static int listBottom;
	private static int[] itemXs;
	private static int[] itemYs;
	private static boolean pauseLocked;
	private static ActionListener actionListener;
	private static int actionId;
	private static int actionArg;
	public static boolean fullScreen;
	private static boolean screenChanged;
	public static boolean musicEnabled;
	public static boolean vibrationEnabled;
	private static int soundVolume;
	private static boolean soundLoaded;
	private static MusicPlayer soundPlayer;
	private static int soundId;
	private static int soundLoop;
	private static int soundPriority;
	private static int soundChannel;
	private static int soundDelay;
	private static int menuLevel;
	private static int[] menuStack;
	private static int menuReturn;
	private static int fadeStep;
	/**
	 * Blank final assigned once during class initialization. It cannot change afterwards, so
	 * anything sized from it keeps the same size for as long as the class is loaded.
	 */
	private static final int messageColumns;
	private static boolean recordOpen;
	private static boolean recordDirty;
	/**
	 * Blank final like messageColumns: the reference cannot be reassigned after class initialization,
	 * but the bytes inside the array stay writable, so changing an element changes it for every
	 * later use.
	 */
	private static final byte[] shiftTable;
	private static int recordIndex;
	private static int recordCount;
	private static GameImage eventHandler;
	private static int loadStep;
	private static int loadProgress;
	static boolean loadingDone;
	private static boolean[] hasWidth;
	private static int[] widthValues;
	private static boolean[] hasHeight;
	private static boolean[] hasColor;
	private static short[] tileSpriteD;
	private static short[] tileSpriteE;
	private static boolean[] hasOffset;
	private static short[] tileOffsetX;
	private static short[] tileOffsetY;
	private static short[] tileOffsetZ;
	private static byte[] pageFlags;
	private static byte[] pageTypes;
	private static short[][][] pageModules;
	private static short[][][] pageLayouts;
	private static short[][] pageRects;
	private static boolean pageDirty;
	private static int[] pageX;
	private static int[] pageY;
	private static int pageCount;
	private static boolean pageLoaded;
	private static int pageIndex;
	private static int pageScroll;
	private static int pageTarget;
	private static boolean pageNext;
	private static boolean pagePrev;
	/**
	 * Instance fields that stay null until assigned. They are separate from the static
	 * musicPlayer, pauseMusic, menuMusic and soundPlayer, which every instance shares.
	 */
	private MusicPlayer voicePlayer;
	private MusicPlayer effectPlayer;
	/**
	 * Unlike nearly every field above, this belongs to each instance, so each GameScreen keeps its
	 * own ten-slot array.
	 */
	private int[] recentKeys = new int[10];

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

	private static int[] blockTable;

	private static int[] blockTableB;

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


	private static int[][] defaultTiles = new int[][]{{4}};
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


	private static boolean[] flagsA = new boolean[242];

	private static boolean[] bonusFlags = new boolean[4];

	static int actionPoints = 0;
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
	private static int[] clippedPolygon = new int[11];
	private static int[] polyRotated = new int[11];
	private static int[] polyPrev = new int[11];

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
	private static int[] route = new int[20 + 30];
	private static int[] rivalRouteTracks = new int[20 + 30];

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
	private static boolean hasInput = true;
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

	private static byte[] sectionVariants = new byte[100];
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

	private static int[] upgradeOptions = new int[]{0x1D, 0x28};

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

	private static int maxHandlingStat = GameLoop.toFixed(105);

	static {
		// This block assigns fields declared further down the class. It reads entryTable.length
		// and dataCount, so it must stay after both.
		String[] directions = new String[]{"N", "E", "S", "W"};
		int[] labelCodes = new int[]{118, 119};
		int[] backdropSeed = new int[]{3014403, 16724984, 384767, 16716306};
		int[] soundCodesA = new int[]{0x57, 0x58, 0x59, 0x70};
		int[] soundCodesB = new int[]{0x57, 0x58, 0x5A, 0x70};
		int[] offsetCodes = new int[]{0x1D, 0x1B};
		unitCostY = new int[]{127, 127, 126, 126, 128, 128, 129, 129,
				130, 130, 126, 129, 127, 128, 130};

		unitFlags = new byte[entryTable.length];
		heroNames = new byte[dataCount];
		slideOffsets = new int[]{136, 102, 68, 34, 0, 0, 0, 0, 0, 34, 68, 102,
				136};
		barLabelIds = new int[]{34, 35, 90, 37, 38, 39};
		int[] barLabelIdsAlt = new int[]{34, 35, 89, 37, 38, 39};
		// This is toFixed(250).
		maxSpeedStat = GameLoop.toFixed(150 + 100);
		menuCursor4 = -1;
		stepLimit = 50;
		stepIncrement = 5;
		spriteFlags = new int[]{0, 0, 1, 0, 2, 0, 4, 0, 5, 0, 11, 0, 12, 0, 13,
				0};
		spritePositions = new int[]{3, 3 + 1, 6, 3 + 1, 7, 3 + 1, 8, 1 + 1,
				0 + 9, 0 + 1, 0 + 10, 0, 0 + 14, 9 + 3, 0 + 15, 8 + 3, 0 + 16, 1,
				0 + 17, 1};
		pairsActive = false;
		actionListener = null;
		timeOfDayTick = 2 * 10;
		counter = 0;
		readyFlag = true;
		canSkip = true;
		musicEnabled = true;
		vibrationEnabled = true;
		stateCounter = 0;
		soundPlaying = false;
		musicPlaying = false;
		animator = new MusicPlayer();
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
		textBuffer = new StringBuffer();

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
		pendingState = -1;
		previousState = -1;

		// Attach to the first acceleration sensor, if the device has one
		urlSources = SensorRegistry.findSensors("acceleration");
		// If either open attempt throws, the labelled break skips onAction. actionListener
		// then keeps its static null, and no sensor data is delivered.
		sensor: {
			if (urlSources.length > 0) {
				String url = urlSources[0].getUrl();
				try {
					// SensorConnector.open is assumed to return a SensorLink. Any other type
					// throws ClassCastException, which the generic catch absorbs.
					actionListener = (ActionListener) SensorConnector.open(url);
				} catch (SecurityException securityexception) {
					break sensor;
				} catch (Exception exception) {
					break sensor;
				}
				actionListener.onAction(this, 10);
			}
		}

		renderer = new EffectLayer(this);
		GameLoop.initState();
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

    static boolean reverseFlag;
    static int turnDirection;
    static int trackPosition;
    private static int stepCount;
    static SpriteSheetRenderer[] sprites;
    private static int nodeCount;
    static int[][] laneTable;
    private static byte[][] byteTables;
    private static int pathLength;
    static Racer player;
    static int fillLevel;
    static boolean wrongDirection;
    private static int messageTextId;
    static int currentSegment;
    static int currentDirection;
    static int viewDepth;
    static int bonusScore;

    static int[] getPath(int from, int to) {
        int[] path;
        // A node paired with itself has no path.
        if (from == to) {
            path = null;
        } else {
            int high;
            // Orders the pair so that to is the lower node.
            if (from > to) {
                high = from;
            } else {
                high = to;
                to = from;
            }
            // index into the triangular table of node pairs
            int index = high - to - 1 + (nodeCount * to - ((to + 1) * to >> 1));
            path = nodePairLinks[index];
        }
        return path;
    }

    private static void drawLayer(int x, int y) {
        markFieldDirty(1);
        if (cursorMoved[1]) {
            setClip(0, 0, 854, 480);
            drawItem(0, y, cursorPositions[1], false);
        }
        // drawItems runs even when the layer is hidden.
        drawItems();
        readKeyDirection();
    }

    static void setPercent(int percent) {
        GameScreen.fillLevel = percent;
        // Clamps to 0..100.
        if (percent > 100) {
            GameScreen.fillLevel = 100;
        } else if (GameScreen.fillLevel < 0) {
            GameScreen.fillLevel = 0;
        }
    }

    private static boolean isLinked(int row, int column) {
        // -1 marks a missing link.
        return animationStates[row][column] != -1;
    }

    // moves every line away from the anchor line; true when none is left on screen
    private static boolean moveLines(int index, int anchor) {
        short[][] points = pageFrames[index];
        boolean offscreen;
        if (points == null) {
            offscreen = true;
        } else {
            // Lines move 600 units per 1024 of frame time in y, and x moves along the line's
            // slope. Each point moves in proportion to its distance from the anchor, so the anchor
            // point stays put. Example: frameTime 64 moves the next point 37 down.
            int slope = (points[1][0] - points[0][0]) * 600 / (points[1][1] - points[0][1]);
            offscreen = true;
            for (int i = 0; i < points.length; i++) {
                if (i != anchor) {
                    points[i][0] += (GameLoop.frameDelta * slope >> 10) * (i - anchor);
                    points[i][1] += (GameLoop.frameDelta * 600 >> 10) * (i - anchor);
                    // Only points strictly inside 0..480 count as visible. The anchor itself is
                    // never checked.
                    if (points[i][1] > 0 && points[i][1] < 480) {
                        offscreen = false;
                    }
                }
            }
        }
        return offscreen;
    }

    private static boolean isDifferent(int first, int second) {
        boolean different;
        switch (first) {
            case 5:
            case 6:
                // For 5 and 6, the result is false only when the other value is the partner (5
                // with 6, 6 with 5).
                different = second + first != 11;
                break;
            default:
                different = second != first;
                break;
        }
        return different;
    }

    private static void showMessage(int messageParam, int messageId) {
        // Marks the message as shown before its text is chosen.
        keyPressed[messageId] = true;
        messageTimer2 = messageParam;
        raceId = messageId;
        // Message 15 uses the race limit, which must be 1..3 (texts 369..371). Any other limit
        // throws.
        if (messageId == 15) {
            switch (limits[levelIndex]) {
                case 1:
                    messageTextId = 369;
                    break;
                case 2:
                    messageTextId = 370;
                    break;
                case 3:
                    messageTextId = 371;
                    break;
                default:
                    throw new IllegalArgumentException(new StringBuffer().append("Illegal RACE LIMIT:").append(limits[levelIndex])
                            .toString());
            }
        } else {
            // Other messages map to their id plus 375. Without metric units, messages 10 and 11
            // use texts 373 and 374 instead.
            messageTextId = messageId + 375;
            if (!flagVisible) {
                if (messageId == 10) {
                    messageTextId = 373;
                } else if (messageId == 11) {
                    messageTextId = 374;
                }
            }
        }
    }

    static void resetCounters() {
        tickCount = 0;
        frameCount = 0;
        stepCount = 0;
    }

    private static void drawHighlighted(int x, int y) {
        drawItemState(x, y, true);
    }

    static void addStat(int stat, int amount) {
        // Mode 1 records no stats.
        if (mode != 1) {
            if (stat == 8) {
                // Stat 8 may not fall below -200 in total. Example: a total of -190 with amount
                // -30 becomes -10. A total already at -200 or lower records nothing.
                int total = basePositions[stat] + offsets2[stat];
                if (total + amount < -200) {
                    amount = -200 - total;
                    if (amount >= 0) {
                        return;
                    }
                }
            }
            offsets2[stat] += amount;
            int score = statScore(stat, amount);
            // Only stats with a score show a bonus. Only stats 0 and 7 play the sound.
            if (score != 0) {
                bonusScore = score;
                bonusTimer = 0;
                if (stat == 0 || stat == 7) {
                    SoundEffects.playSound(23, 1, 1);
                }
            }
        }
    }

    /**
     * Divides by 3.6 with integer truncation, the inverse of toKmh.
     */
    static int fromKmh(int speed) {
        return GameLoop.toFixed(speed) * 10 / 36;
    }

    /**
     * Points per unit of each stat. Stats without a case score 0.
     */
    private static int statScore(int stat, int amount) {
        int score;
        switch (stat) {
            case 0:
                score = amount * 10;
                break;
            case 1:
                score = amount * 40;
                break;
            case 2:
                score = amount * 50;
                break;
            case 3:
                score = amount * 60;
                break;
            case 4:
                score = amount * 250;
                break;
            case 7:
                score = amount * 50;
                break;
            case 8:
                score = amount * 10;
                break;
            default:
                score = 0;
                break;
        }
        return score;
    }

    static int mirrorAngle(int angle) {
        // Reverses the range: 0 becomes 2047 and 2047 becomes 0.
        return 2047 - angle;
    }

    static final void updateRoute() {
        int race = levelIndex;
        // Runs only when the race has a destination (not 255) and no fixed route, activeSlot2 is
        // in 0..254, and mode is not 16.
        if (groupA[race] != 255 && carTable[race] == null && activeSlot2 != 255 && activeSlot2 >= 0 && mode != 16) {
            int segment = player.trackIndex;
            int position = player.cellY;
            int segmentEnd = circuitLength[segment] + 20;
            int destSegment = activeSlot2;
            int destPosition = clipX2;
            int destEnd = circuitLength[destSegment] + 20;
            if (segment == destSegment) {
                // Position is measured from the start node even when the racer runs reversed. If
                // it lies before the target, the racer heads out through the start node's
                // direction.
                if ((player.facingBack ? circuitLength[segment] - 1 - position : position) < destPosition) {
                    route[0] = Racer.getOrientationExit(edgeIdsA[segment], segment);
                } else {
                    route[0] = Racer.getOrientationExit(backTiles[segment], segment);
                }
                route[1] = segment;
                route[2] = route[0];
                pathLength = 3;
                boolean turning;
                if (route[0] != player.facing) {
                    turning = true;
                } else {
                    turning = false;
                }
                wrongDirection = turning;
                // Being on the target segment or at the target position clears the warning even
                // when the direction differs.
                if (turning && (activeSlot2 == player.trackIndex || clipX2 == player.cellY)) {
                    wrongDirection = false;
                }
            } else {
                byte startA = edgeIdsA[segment];
                byte endA = backTiles[segment];
                byte startB = edgeIdsA[destSegment];
                byte endB = backTiles[destSegment];
                // Adding 2 modulo 4 turns the direction toward a node into its opposite among the
                // four directions. This gives the direction for leaving the segment through that
                // node.
                int leaveStart = (Racer.getOrientationExit(startA, segment) + 2) % 4;
                int leaveEnd = (Racer.getOrientationExit(endA, segment) + 2) % 4;
                int arriveStart = Racer.getOrientationExit(startB, destSegment);
                int arriveEnd = Racer.getOrientationExit(endB, destSegment);
                int[] pathStartStart = getPath(startA, startB);
                int[] pathStartEnd = getPath(startA, endB);
                int[] pathEndStart = getPath(endA, startB);
                int[] pathEndEnd = getPath(endA, endB);
                if (player.facingBack) {
                    position = circuitLength[segment] - 1 - position;
                }
                // Both ends are padded by 10 (segmentEnd and destEnd add 20), so remaining =
                // length - 1 - position + 10. A stop at either end still costs at least 10.
                position += 10;
                int remaining = segmentEnd - 1 - position;
                destPosition += 10;
                int destRemaining = destEnd - 1 - destPosition;
                int costStartStart = sumWeights(pathStartStart) + position + destPosition;
                int costStartEnd = position + sumWeights(pathStartEnd) + destRemaining;
                int costEndStart = destPosition + (sumWeights(pathEndStart) + remaining);
                int costEndEnd = remaining + sumWeights(pathEndEnd) + destRemaining;
                // keep the cheapest of the four node-to-node routes
                int reverse = startA > startB ? 1 : 0;
                int bestArrival;
                if (costStartStart > costStartEnd) {
                    reverse = startA > endB ? 1 : 0;
                    bestArrival = arriveEnd;
                } else {
                    pathStartEnd = pathStartStart;
                    bestArrival = arriveStart;
                    costStartEnd = costStartStart;
                }
                if (costStartEnd > costEndStart) {
                    reverse = endA > startB ? 1 : 0;
                    leaveStart = leaveEnd;
                } else {
                    arriveStart = bestArrival;
                    costEndStart = costStartEnd;
                    pathEndStart = pathStartEnd;
                }
                if (costEndStart > costEndEnd) {
                    reverse = endA > endB ? 1 : 0;
                } else {
                    arriveEnd = arriveStart;
                    pathEndEnd = pathEndStart;
                    leaveEnd = leaveStart;
                }
                // The route holds the leaving direction, the start segment, the path entries, the
                // destination segment and the arrival direction. last indexes the final entry.
                route[0] = leaveEnd;
                int index = 2;
                route[1] = segment;
                if (pathEndEnd != null) {
                    // Each node pair's path is stored once. It is read backwards when the leaving
                    // node has the higher number.
                    if (reverse != 0) {
                        int i = pathEndEnd.length - 1;
                        while (i >= 0) {
                            route[index] = pathEndEnd[i];
                            i--;
                            index++;
                        }
                    } else {
                        int i = 0;
                        while (i < pathEndEnd.length) {
                            route[index] = pathEndEnd[i];
                            i++;
                            index++;
                        }
                    }
                }
                int last = index + 1;
                route[index] = destSegment;
                route[last] = arriveEnd;
                pathLength = last + 1;
                boolean turning;
                if (route[0] != player.facing) {
                    turning = true;
                } else {
                    turning = false;
                }
                wrongDirection = turning;
                if (turning && (activeSlot2 == player.trackIndex || clipX2 == player.cellY)) {
                    wrongDirection = false;
                }
                // Left, ahead and right are the direction plus 3, plus 0 and plus 1 modulo 4,
                // coded 1, 2 and 4. turnDirection keeps its old value when none of them leads to
                // route[2].
                if (!wrongDirection) {
                    int left = (player.facing + 3) % 4;
                    int ahead = player.facing;
                    int right = (player.facing + 1) % 4;
                    if (laneTable[currentCell][left] == route[2]) {
                        turnDirection = 1;
                    } else if (laneTable[currentCell][ahead] == route[2]) {
                        turnDirection = 2;
                    } else if (laneTable[currentCell][right] == route[2]) {
                        turnDirection = 4;
                    }
                }
            }
        }
    }

    static int negate(int value) {
        return -value;
    }

    static final int toDisplaySpeed(int speed) {
        int result;
        // The result is always non-negative. Example: 100 km/h shows as 62 mph.
        if (speed == 0) {
            result = 0;
        } else {
            result = toKmh(speed < 0 ? -speed : speed);
            if (!flagVisible) {
                // km/h to mph
                result = result * 1000 / 1609;
            }
        }
        return result;
    }

    static final void startIntroAnimation() {
        // Only race type 1 with the intro enabled gets the popup, centred on the 854x480 screen.
        if (cellCounts[levelIndex] == 1 && isFinished3) {
            (instance = new MusicPlayer(sprites[29], 427, 240)).setTrack(0, 1);
        }
    }

    static final int toKmh(int speed) {
        // Drops the sign and multiplies by 3.6. Example: 10 gives 36 before toFixed.
        return speed == 0 ? 0 : GameLoop.roundFixed((speed < 0 ? -speed : speed) * 36 / 10);
    }

    static int getCurrentMode() {
        return activeSlot;
    }

    public static final boolean isSegmentMarked(int segment) {
        // Flag bit 2 marks a segment.
        return (sectionKinds[segment] & 2) != 0;
    }

    public static void computeCumulativeCurves(int segment) {
        // Runs only for segments with flag bit 1. cumulativeLengths needs segment length + 1 slots,
        // because the last slot repeats the total.
        if ((sectionKinds[segment] & 1) == 1) {
            int total = 0;
            for (int i = 0; i < circuitLength[segment]; i++) {
                if (floorData[circuitStart[segment] + i] != 0) {
                    // Each step adds half its curve amount. Entry i includes step i.
                    total += GameLoop.absInt(floorData[circuitStart[segment] + i]) >> 1;
                }
                cumulativeLengths[i] = total;
            }
            cumulativeLengths[circuitLength[segment]] = total;
        }
    }

    private static String formatMoney(int amount) {
        // Only the branches that leave spaced at 1 (DE/GE/IT, FR, RU/CZ) put a space between the
        // amount and the symbol.
        int spaced = 1;
        int positive = amount >= 0 ? 1 : 0;
        String s = String.valueOf(GameLoop.absInt(amount));
        int separatorStyle;
        int groupOnlyLong;
        int symbolFirst;
        pick: {
            if (languageCode.equals("/EN")) {
                separatorStyle = GameScreen.groupSeparator;
                groupOnlyLong = 0;
                symbolFirst = 1;
                spaced = 0;
            } else if (!languageCode.equals("/DE") && !languageCode.equals("/GE") && !languageCode.equals("/IT")) {
                if (languageCode.equals("/ES")) {
                    separatorStyle = 0;
                    groupOnlyLong = 1;
                    symbolFirst = 1;
                    spaced = 0;
                } else if (languageCode.equals("/FR")) {
                    separatorStyle = 0;
                    groupOnlyLong = 1;
                    symbolFirst = 0;
                } else if (languageCode.equals("/PT")) {
                    separatorStyle = 0;
                    groupOnlyLong = 1;
                    symbolFirst = 0;
                    spaced = 0;
                } else {
                    if (!languageCode.equals("/PL")) {
                        if (languageCode.equals("/BR")) {
                            separatorStyle = decimalSeparator;
                            groupOnlyLong = 0;
                            symbolFirst = 1;
                            spaced = 0;
                            break pick;
                        }
                        if (languageCode.equals("/RU") || languageCode.equals("/CZ")) {
                            separatorStyle = 0;
                            groupOnlyLong = 1;
                            symbolFirst = 0;
                            break pick;
                        }
                        if (languageCode.equals("/TR")) {
                            separatorStyle = decimalSeparator;
                            groupOnlyLong = 0;
                            spaced = 0;
                            symbolFirst = 0;
                            break pick;
                        }
                        if (languageCode.equals("/SC")) {
                            separatorStyle = 0;
                            groupOnlyLong = 0;
                            symbolFirst = 1;
                            spaced = 0;
                            break pick;
                        }
                    }
                    separatorStyle = 0;
                    groupOnlyLong = 0;
                    spaced = 0;
                    symbolFirst = 0;
                }
            } else {
                separatorStyle = decimalSeparator;
                groupOnlyLong = 0;
                symbolFirst = 0;
            }
        }
        // With groupOnlyLong set, digits are grouped only from five digits up. So 1234 stays as it
        // is, while 12345 becomes "12 345".
        if (groupOnlyLong == 0 || s.length() >= 5) {
            int length = s.length();
            String grouped = "";
            // Takes three digits at a time from the right. The first group may be shorter because
            // its start is clamped to 0.
            for (; length > 0; length -= 3) {
                String separator = " ";
                // Separator styles are checked against decimalSeparator first, then groupSeparator.
                // Any other style gives a space.
                if (separatorStyle == decimalSeparator) {
                    separator = ".";
                } else if (separatorStyle == GameScreen.groupSeparator) {
                    separator = ",";
                }
                if (groupOnlyLong == 0 || groupOnlyLong != 0 && s.length() >= 5) {
                    if (length != s.length()) {
                        grouped = new StringBuffer().append(separator).append(grouped).toString();
                    }
                    grouped = new StringBuffer().append(s.substring(length - 3 < 0 ? 0 : length - 3, length)).append(grouped)
                            .toString();
                }
            }
            s = grouped;
        }
        String result;
        if (symbolFirst != 0) {
            if (spaced != 0) {
                result = new StringBuffer().append("$ ").append(s).toString();
            } else {
                result = new StringBuffer().append("$").append(s).toString();
            }
        } else if (spaced != 0) {
            result = new StringBuffer().append(s).append(" $").toString();
        } else {
            result = new StringBuffer().append(s).append("$").toString();
        }
        // The sign is written before the symbol. Example: -5 in EN gives "- $5".
        return positive == 0 ? new StringBuffer().append("- ").append(result).toString() : result;
    }

    private static String formatPercent(int value) {
        int spaceBefore;
        int percentFirst;
        // TR puts % before the number. FR puts a space before %.
        if (languageCode.equals("/TR")) {
            spaceBefore = 0;
            percentFirst = 1;
        } else if (languageCode.equals("/FR")) {
            spaceBefore = 1;
            percentFirst = 0;
        } else {
            spaceBefore = 0;
            percentFirst = 0;
        }
        return percentFirst != 0 ? new StringBuffer().append("%").append(value).toString()
                : spaceBefore != 0 ? new StringBuffer().append("").append(value).append(" %").toString()
                : new StringBuffer().append("").append(value).append("%").toString();
    }

    static short[][] zoneEvents;
    static short[][] zonePoints;
    static byte[] zoneEventCounts;
    private static byte[] sectionKinds;
    private static byte[] tileTypes;
    private static byte[] tileStyles;
    static int[] zonePositions;
    static int[] zoneParams;
    private static int[] headerValues;
    private static int headerByte0;
    private static int headerByte1;
    private static int headerByte2;
    private static int headerByte3;
    private static int headerColor7;
    private static int headerColor30;
    private static int headerColor33;
    private static int headerShort41;
    private static int headerColor45;
    private static int headerColor48;
    private static int headerColor54;
    static byte laneCount;
    private static int sectionCount;
    static boolean[] sectionFlags;
    static boolean trackFlag;
    private static short[][][] backSprites2;
    private static int[][] nodePairLinks;
    private static int scaledHalfWidth;
    private static byte[][] tilePairs;
    private static byte[] tileModes;
    private static int zoneCount;
    private static int tileCount;
    private static short[][][] pieceListsHigh;
    private static short[][][] pieceListsLow;
    private static byte[] trackFrameKeys;
    private static byte[] trackJumpKeys;
    private static byte[] trackScaleKeys;
    private static short[][] trackShortsE;
    private static byte[][] pieceBytes;
    static short[][] elementTypes;
    private static boolean[][] trackFlagsG;
    static int currentValue;

    // Reads the track data of the given section from resource "/19".
    private static void loadTrack7(int index) {
        // Events below only ever set entries of flagsB to true, so it is cleared first to keep
        // flags from an earlier track from surviving this load.
        for (int i = 0; i < flagsA.length; i++) {
            flagsA[i] = false;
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
            colorPrimary = (data[4] & 0xff) << 16 | 0xff000000 | (data[5] & 0xff) << 8 | data[6] & 0xff;
            headerColor7 = (data[7] & 0xff) << 16 | 0xff000000 | (data[8] & 0xff) << 8 | data[9] & 0xff;
            fogColorAlt = (data[13] & 0xff) << 16 | 0xff000000 | (data[14] & 0xff) << 8 | data[15] & 0xff;
            fogColor = (data[16] & 0xff) << 16 | 0xff000000 | (data[17] & 0xff) << 8 | data[18] & 0xff;
            // This is a big-endian 16-bit value. The cast to short makes it signed, in the range
            // -32768..32767.
            fogStart = (short) ((data[19] & 0xff) << 8 | data[20] & 0xff);
            fogEnd = (short) ((data[21] & 0xff) << 8 | data[22] & 0xff);
            headerValues[2] = data[23] & 0xff;
            headerValues[3] = (short) ((data[24] & 0xff) << 8 | data[25] & 0xff);
            headerValues[4] = (short) ((data[26] & 0xff) << 8 | data[27] & 0xff);
            headerValues[5] = (short) ((data[28] & 0xff) << 8 | data[29] & 0xff);
            headerValues[4] = headerValues[4] > 32767 ? 65535 - headerValues[4] : headerValues[4];
            headerValues[5] = headerValues[5] > 32767 ? 65535 - headerValues[5] : headerValues[5];
            headerColor30 = (data[30] & 0xff) << 16 | 0xff000000 | (data[31] & 0xff) << 8 | data[32] & 0xff;
            headerColor33 = (data[33] & 0xff) << 16 | 0xff000000 | (data[34] & 0xff) << 8 | data[35] & 0xff;
            baseX = (short) ((data[39] & 0xff) << 8 | data[40] & 0xff);
            headerShort41 = (short) ((data[41] & 0xff) << 8 | data[42] & 0xff);
            headerColor45 = (data[45] & 0xff) << 16 | 0xff000000 | (data[46] & 0xff) << 8 | data[47] & 0xff;
            headerColor48 = (data[48] & 0xff) << 16 | 0xff000000 | (data[49] & 0xff) << 8 | data[50] & 0xff;
            laneCount = data[51];
            // Only the top bit of byte 52 is used.
            trackFlag = (data[52] & 0xff & 0x80) != 0;
            channelMask = data[53] & 0xff;
            // This gives the full road width split evenly. For example, half width 300 with 4
            // lanes gives beatTicks 150 and baseY -300 + 75 = -225, so the lane centres
            // are -225, -75, 75 and 225. A laneCount of 0 throws here and ends the parse.
            beatTicks = (baseX << 1) / laneCount;
            baseY = -(beatTicks * laneCount) / 2 + beatTicks / 2;
            activeChannelCount = 0;
            // Only bits below laneCount are tested. For example, mask 0b0101 with 4 lanes gives 2
            // active lanes.
            for (int lane = 0; lane < laneCount; lane++) {
                if ((channelMask >> lane & 1) == 1) {
                    activeChannelCount++;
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
                                flagsA[lastId & 0xff] = true;
                            }
                        } else if (type == 4) {
                            events[e * 11] = (short) type;
                            // Slot 8 comes first for type 4, and its low byte marks flagsB. Any
                            // type other than 0, 2 or 4 consumes only its type byte and leaves all
                            // 11 slots at zero.
                            events[e * 11 + 8] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                            flagsA[events[e * 11 + 8] & 0xff] = true;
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
                indexTableKA = new int[tileCount];
                heightTable2 = new int[tileCount];
                tileTypes = new byte[tileCount];
                sideColors = new int[tileCount][2];
                frameAlphaA = new int[tileCount][2];
                busyFlag2 = new int[tileCount][2];
                frameAlphaB = new int[tileCount][2];
                tileStyles = new byte[tileCount];
                colorFlags = new byte[tileCount];
                tilePairs = new byte[tileCount][2];
                tileModes = new byte[tileCount];
                // Each tile record is 34 bytes: 2 + 2 + 1, then four pairs of 3-byte colours (24
                // bytes), then 5 single bytes.
                for (int tile = 0; tile < tileCount; tile++) {
                    indexTableKA[tile] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                    heightTable2[tile] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                    tileTypes[tile] = data[pos++];
                    for (int c = 0; c < 2; c++) {
                        sideColors[tile][c] = (data[pos++] & 0xff) << 16 | 0xff000000 | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                    }
                    for (int c = 0; c < 2; c++) {
                        frameAlphaA[tile][c] = (data[pos++] & 0xff) << 16 | 0xff000000 | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                    }
                    for (int c = 0; c < 2; c++) {
                        busyFlag2[tile][c] = (data[pos++] & 0xff) << 16 | 0xff000000 | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                    }
                    for (int c = 0; c < 2; c++) {
                        frameAlphaB[tile][c] = (data[pos++] & 0xff) << 16 | 0xff000000 | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                    }
                    tileStyles[tile] = data[pos++];
                    colorFlags[tile] = data[pos++];
                    tilePairs[tile][0] = data[pos++];
                    tilePairs[tile][1] = data[pos++];
                    tileModes[tile] = data[pos++];
                }
            }
            sectionKinds = new byte[trackCount = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff)];
            circuitLength = new short[trackCount];
            circuitStart = new short[trackCount];
            enabledFlags = new boolean[trackCount];
            backTiles = new byte[trackCount];
            edgeIdsA = new byte[trackCount];
            pieceListsHigh = new short[trackCount][][];
            pieceListsLow = new short[trackCount][][];
            trackShortsE = new short[trackCount][];
            elementDelta = new short[trackCount][];
            elementOffset = new short[trackCount][];
            trackFlagsG = new boolean[trackCount][];
            pieceBytes = new byte[trackCount][];
            int[][] pieceSlots = new int[trackCount][];
            short pieceTotal = 0;
            // The first pass reads every section's piece count before any section body, because
            // the per-piece key arrays need the total. circuitStart holds prefix sums: counts
            // 3, 5, 2 give start offsets 0, 3, 8 and a total of 10.
            for (int section = 0; section < trackCount; section++) {
                circuitStart[section] = pieceTotal;
                circuitLength[section] = data[pos++];
                // The running total is a short, so it wraps past 32767 pieces. Each count is a
                // signed byte.
                pieceTotal = (short) (circuitLength[section] + pieceTotal);
                pieceSlots[section] = new int[circuitLength[section]];
            }
            trackFrameKeys = new byte[pieceTotal];
            trackJumpKeys = new byte[pieceTotal];
            trackScaleKeys = new byte[pieceTotal];
            for (int section = 0; section < trackCount; section++) {
                sectionKinds[section] = data[pos++];
                // sectionVariants is not allocated here, so it must already have at least
                // trackCount entries.
                sectionVariants[section] = data[pos++];
                backTiles[section] = data[pos++];
                edgeIdsA[section] = data[pos++];
                for (int piece = 0; piece < circuitLength[section]; piece++) {
                    short packed = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                    // two signed 5-bit angles and a 6-bit value packed into one short
                    int first = packed >> 11 & 0x1f;
                    if (first > 15) {
                        first -= 32;
                    }
                    trackFrameKeys[circuitStart[section] + piece] = (byte) GameLoop.degreesToAngle(first);
                    int second = packed >> 6 & 0x1f;
                    if (second > 15) {
                        second -= 32;
                    }
                    trackJumpKeys[circuitStart[section] + piece] = (byte) GameLoop.degreesToAngle(second);
                    trackScaleKeys[circuitStart[section] + piece] = (byte) (packed & 0x3f);
                }
                pieceListsHigh[section] = new short[circuitLength[section]][];
                pieceListsLow[section] = new short[circuitLength[section]][];
                // These per-section arrays have 20 spare entries beyond the piece count.
                trackShortsE[section] = new short[circuitLength[section] + 20];
                elementDelta[section] = new short[circuitLength[section] + 20];
                elementOffset[section] = new short[circuitLength[section] + 20];
                trackFlagsG[section] = new boolean[circuitLength[section] + 20];
                for (int piece = 0; piece < circuitLength[section]; piece++) {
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
                pieceBytes[section] = new byte[circuitLength[section]];
                for (int piece = 0; piece < circuitLength[section]; piece++) {
                    pieceBytes[section][piece] = data[pos++];
                }
            }
            markerValues = new short[nodeCount = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff)];
            laneTable = new int[nodeCount][4];
            gridD = new short[nodeCount][][];
            backSprites2 = new short[nodeCount][][];
            byteTable = new byte[nodeCount][];
            for (int node = 0; node < nodeCount; node++) {
                laneTable[node][0] = data[pos++] & 0xff;
                laneTable[node][1] = data[pos++] & 0xff;
                laneTable[node][2] = data[pos++] & 0xff;
                laneTable[node][3] = data[pos++] & 0xff;
                markerValues[node] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                // The stored value is reset to zero. The read above is still needed so that pos
                // skips the two bytes.
                markerValues[node] = 0;
                // Every node always has exactly 40 slots, each with its own count byte and lists,
                // followed by 40 slot bytes.
                gridD[node] = new short[40][];
                backSprites2[node] = new short[40][];
                byteTable[node] = new byte[40];
                for (int slot = 0; slot < 40; slot++) {
                    int counts = data[pos++] & 0xff;
                    int highCount = counts >> 4;
                    int lowCount = counts & 0xf;
                    gridD[node][slot] = new short[highCount];
                    backSprites2[node][slot] = new short[lowCount];
                    for (int k = 0; k < highCount; k++) {
                        gridD[node][slot][k] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                    }
                    for (int k = 0; k < lowCount; k++) {
                        backSprites2[node][slot][k] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                    }
                }
                for (int slot = 0; slot < 40; slot++) {
                    byteTable[node][slot] = data[pos++];
                }
            }
            scaledHalfWidth = baseX * 10;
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
        }
        // This runs even when parsing threw, because the catch above swallows the
        // exception. The active arrays may then point at the previous track's data, or at freshly
        // allocated arrays left partly filled.
        dataBytes = trackFrameKeys;
        floorData = trackJumpKeys;
        columnData = trackScaleKeys;
        backSprites = pieceListsHigh;
        framesA = pieceListsLow;
        elementTypes = trackShortsE;
        frameData = pieceBytes;
    }

    private static SpriteSheetRenderer[] fonts;
    private static int lastSegmentX;
    private static int imageHeight2;
    private static int[] pixels;
    private static short[][] tileXs;
    private static short[][] tileYs;
    private static int actorCount;
    private static int[] particleOriginX;
    private static boolean pauseFlag2;
    private static int[] particleYs;
    private static int[] angle;
    private static int[] particleTypes;
    private static int[] lifeTime;
    private static int[] particleLayers;
    static int viewWidth;
    private static boolean[] hasSoundFlag;
    private static boolean[] hasSprite37;
    private static short[] spriteX;
    private static short[] spriteY;
    private static short[] frameX;
    private static short[] frameWidth;
    private static short[] frameHeight;

    static void drawTitleValue() {
        // On screen 84 each call moves the value 2 pixels up and advances pendingTimer by frameStep.
        if (screenId == 84) {
            titleBaseY -= 2;
        }
        fonts[0].setPalette(0);
        drawLabel(formatMoney(pendingDelta), 0, titleX, titleBaseY, 20);
        if (screenId == 84) {
            pendingTimer += frameStep;
        }
    }

    private static void releaseSprite(int slot) {
        sprites[slot] = null;
    }

    private static void tickSprite(int slot) {
        sprites[slot].clearCachedPixels();
    }

    static void drawBonus() {
        // Nothing is drawn, and the offset does not advance, for zero or negative amounts. A
        // failure while building or drawing the label is ignored, and the offset still advances.
        if (heightTable[levelIndex] > 0) {
            scoreBaseY -= 2;
            fonts[0].setPalette(0);
            try {
                drawLabel(new StringBuffer().append("+").append(heightTable[levelIndex]).append(" ").append(GameLoop.readString(56)).toString(), 0, scoreX, scoreBaseY, 20);
            } catch (Exception ex) {
            }
            scoreY += frameStep;
        }
    }

    //========================================================================
    // Level loading helpers
    //========================================================================

    private static void loadLevel(int slot) {
        try {
            GameLoop.loadResource("/21");
            byte[] levelDesc = GameLoop.decodeSectionBytes(entryTable[slot][2]);
            GameImage buffState = GameImage.createImage(levelDesc, 0, levelDesc.length);
            GameLoop.closeStream();
            imageWidth = buffState.getWidth();
            imageHeight2 = buffState.getHeight();
            pixels = new int[imageWidth * imageHeight2];
            buffState.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight2);
            anchorX = new short[nodeCount];
            anchorY = new short[nodeCount];
            tileXs = new short[trackCount][];
            tileYs = new short[trackCount][];
            pathLengths = new short[trackCount];
            edgeVisited = new byte[trackCount];
            circuitDone = new byte[trackCount];
            edgeDirs = new byte[trackCount];
            // The first opaque blue pixel (0xFF0000FF) marks where the circuit trace starts.
            for (int startIdx = 0; startIdx < pixels.length; startIdx++) {
                if (pixels[startIdx] == -16776961) {
                    // The pixel index splits into x and y: with width 100, index 250 is (50, 2).
                    // Only the first match is traced; with no match, no circuit is traced.
                    traceCircuit(0, startIdx % imageWidth, startIdx / imageWidth);
                    break;
                }
            }
            // The pixel buffer and the per-segment types and directions are needed only while
            // tracing. Points, lengths and attributes are kept.
            pixels = null;
            edgeVisited = null;
            circuitDone = null;
            GameLoop.loadResource("/21");
            // Mask 1 builds the cache for palette 0 only. If anything above throws, currentDisplay
            // keeps its earlier value.
            currentDisplay = loadSprite(entryTable[slot][1], 1, true, true);
            GameLoop.closeStream();
        } catch (Exception e) {
        }
    }

    /**
     * Fields are read in file order, not index order (index 29 comes second, 28 later), so reads
     * must not be reordered. If a read throws, the fields read so far stay set, and -1 is returned
     * when the first byte was never read.
     */
    private static int readSpriteData(int slot, Racer lastAnimTag) {
        // Only the low 7 bits select the section, so slots 128 apart load the same car data.
        int carId = slot & 0x7f;
        int eventId = -1;
        try {
            GameLoop.loadResource("/18");
            GameLoop.loadSectionSize(carId);
            lastAnimTag.segmentLengths = new short[30];
            eventId = SoundEffects.readUByte();
            lastAnimTag.segmentLengths[29] = (short) SoundEffects.readUByte();
            lastAnimTag.bonusHealth = GameLoop.toFixed(SoundEffects.readUByte());
            lastAnimTag.energyTimer = SoundEffects.readUByte();
            lastAnimTag.accelRate = GameLoop.toFixed(SoundEffects.readUShort());
            lastAnimTag.lastLaneDelta = SoundEffects.scaleBy16(SoundEffects.readUShort(), 8);
            // Integer arithmetic: the value is multiplied by 10 before the division by 36, so 360
            // becomes 100 and 35 becomes 9.
            lastAnimTag.idleSpeed = GameLoop.toFixed(-SoundEffects.readUShort()) * 10/36;
            lastAnimTag.baseSpeed2 = GameLoop.toFixed(SoundEffects.readUShort()) * 10/36;
            lastAnimTag.boostSpeed = GameLoop.toFixed(SoundEffects.readUShort()) * 10/36;
            // Computed from the speeds before the 125% scaling below, then scaled itself. For
            // example, base 80 and boost 100 give 120, which becomes 150.
            lastAnimTag.nitroSpeed3 = lastAnimTag.boostSpeed + lastAnimTag.boostSpeed - lastAnimTag.baseSpeed2;
            lastAnimTag.baseSpeed2 = lastAnimTag.baseSpeed2 * 125/100;
            lastAnimTag.boostSpeed = lastAnimTag.boostSpeed * 125/100;
            lastAnimTag.nitroSpeed3 = lastAnimTag.nitroSpeed3 * 125/100;
            int attackCount = SoundEffects.readUByte();
            lastAnimTag.attackStats = new int[attackCount+1];
            // Index 0 is fixed at 0, so each table holds count + 1 entries and index k holds the
            // k-th value read.
            lastAnimTag.attackStats[0] = 0;
            for(int loopNum = 0; loopNum < attackCount; loopNum++) {
                lastAnimTag.attackStats[loopNum+1] = GameLoop.toFixed(SoundEffects.readUShort()) * 10/36;
            }
            int limitCount = SoundEffects.readUByte();
            lastAnimTag.laneLimits = new int[limitCount+1];
            lastAnimTag.laneLimits[0] = 0;
            for(int loopNum = 0; loopNum < limitCount; loopNum++) {
                int per = SoundEffects.readUShort();
                // The raw value is halved before scaling and then divided by 1000 in integer
                // arithmetic.
                lastAnimTag.laneLimits[loopNum+1] = GameLoop.toFixed(per>>1) / 1000;
            }
            lastAnimTag.segmentLengths[0] = (short)(SoundEffects.readUByte() * 100);
            lastAnimTag.segmentLengths[1] = (short) SoundEffects.readUByte();
            lastAnimTag.segmentLengths[28] = (short) SoundEffects.readUByte();
            lastAnimTag.segmentLengths[2] = (short)(SoundEffects.readUByte() * GameLayout.gravityOffset/100);
            // Index 3 is read twice; the first value is overwritten.
            lastAnimTag.segmentLengths[3] = (short)(SoundEffects.readUByte() * GameLayout.gravityOffset/100);
            lastAnimTag.segmentLengths[3] = (short)(SoundEffects.readUByte() * GameLayout.gravityOffset/100);
            lastAnimTag.segmentLengths[4] = (short)(SoundEffects.readUByte() * GameLayout.gravityOffset/100);
            lastAnimTag.segmentLengths[5] = (short)(SoundEffects.readUByte() * GameLayout.gravityOffset/100);
            lastAnimTag.segmentLengths[6] = (short)(SoundEffects.readUByte() * GameLayout.gravityOffset/100);
            lastAnimTag.segmentLengths[7] = (short)(SoundEffects.readUByte() * GameLayout.gravityOffset/100);
            lastAnimTag.segmentLengths[8] = (short)(SoundEffects.readUByte() * GameLayout.gravityOffset/100);
            lastAnimTag.segmentLengths[9] = (short)(SoundEffects.readUByte() * GameLayout.gravityOffset/100);
            lastAnimTag.segmentLengths[10] = (short)(SoundEffects.readUByte() * GameLayout.gravityOffset/100);
            lastAnimTag.segmentLengths[11] = (short)(SoundEffects.readUByte() * GameLayout.gravityOffset/100);
            int steering = SoundEffects.readUByte() * GameLayout.gravityOffset/100;
            lastAnimTag.segmentLengths[12] = (short)((steering * 10));
            int length = SoundEffects.readUByte();
            lastAnimTag.segmentLengths[13] = (short)(length * 10);
            lastAnimTag.segmentLengths[14] = (short)(SoundEffects.readUShort() * 10);
            // The product is cast to short, so raw values above 327 wrap around.
            lastAnimTag.segmentLengths[15] = (short)(SoundEffects.readUShort() * 100);
            lastAnimTag.segmentLengths[16] = (short)(SoundEffects.readUShort() * 10);
            lastAnimTag.segmentLengths[17] = (short) SoundEffects.readUShort();
            lastAnimTag.segmentLengths[18] = (short) SoundEffects.readUShort();
            lastAnimTag.segmentLengths[19] = (short) SoundEffects.readUShort();
            lastAnimTag.segmentLengths[20] = (short) SoundEffects.readUShort();
            lastAnimTag.segmentLengths[21] = (short) SoundEffects.readUShort();
            lastAnimTag.segmentLengths[22] = (short) SoundEffects.readUShort();
            lastAnimTag.segmentLengths[23] = (short) SoundEffects.readUShort();
            lastAnimTag.segmentLengths[24] = (short) SoundEffects.readUShort();
            lastAnimTag.segmentLengths[25] = (short) SoundEffects.readUShort();
            lastAnimTag.segmentLengths[26] = (short) SoundEffects.readUShort();
            lastAnimTag.segmentLengths[27] = (short) SoundEffects.readUShort();
            if (lastAnimTag.kind2 == 0) {
                // If carId is not in spriteTable, -1 is passed on as the lane.
                int LANE = -1;
                for (int i = 0; i < spriteTable.length; i++) {
                    if (spriteTable[i][0] == carId) {
                        LANE = i;
                        break;
                    }
                }
                lastAnimTag.setLane(LANE);
            }
        } catch (Exception ex) {
        }
        return eventId;
    }

    private static int updateTransition(int pauseBGIndex,int[] animationData) {
        int slot = animationData[menuIndex];
        // phase is also the panel height in pixels. From 25 to 49 only a 20-pixel strip is drawn;
        // from 50 on the box is phase pixels high, with border lines at its top and bottom.
        if(phase >= 25){
            if(phase < 50) {
                setColor(16777215);
                fillRectangle(0,  76,  854, 20);
            } else {
                setFillColor(-1002423225);
                drawClippedRect(graphics,  0,  76,  854, phase);
                setColor(16560708);
                drawRectangle(0,  phase+76,  854, phase+76);
                drawRectangle(0,  76,  854, 76);
            }
        }
              if(phase >= 50) {
                  fonts[0].setPalette(0);
                  if(pauseBGIndex >= 0){
                    drawTextId(pauseBGIndex, 0, 19, 86, 6);
                  }
                  // Page text appears only when the panel is fully open at 150. A negative entry
                  // in animationData means the page has no text.
                  if(phase >= 150) {
                  if(slot >= 0)
                    drawScrollingText(graphics, GameLoop.readString(slot), 1, 24, 98, 806, 130, 20);
                  }
              }

        /* The panel opens in steps of 25 up to 150; once open, a key press shows the
           next page, or after the last page starts closing it. */
        if(phase == 150) {
          drawFrame2(1,Flags.enabled);
          if(isKeyPressed(Flags.enabled ? 18 : 19)) {
            if(menuIndex < animationData.length - 1) menuIndex++;
            else {
              SoundEffects.playSound(12,1,1);
              transitioning = true;
              // Dropping to 125 ends the phase == 150 state, so the closing branch below runs from
              // the next call on. The last page stays in menuIndex until the panel has fully
              // closed.
              phase -= 25;
            }
          }
        } else {
          if(!transitioning) {
            if (phase >= 50) phase += 25;
            phase += 25;
            if(phase > 150) phase = 150;
          } else {
            if(phase>=50) phase -= 25;
            phase -= 25;
          }
        }
        // Once the panel is fully closed, the page index, the closing flag and the cursor are
        // reset so the next opening starts again at page 0.
        if(phase <= 0 && transitioning) {menuIndex = 0;transitioning = false;menuCursor = 0;}
        return phase;
    }

    //========================================================================
    // Text & measurement
    //========================================================================

    private static int findNextIndex(int visibleIndex, int[] userItemText,int itemCount) {
        // Starts at 1 and stops before the last index so that i + 1 stays within itemCount. A
        // match on the first or last entry is never found.
        for (int i = 1; i < itemCount - 1; i++) {
            if (visibleIndex == userItemText[i]) {
                return userItemText[i + 1];
            }
        }
        return -1;
    }

    //========================================================================
    // Sprite pool
    //========================================================================

      private static SpriteSheetRenderer loadSprite(int section, int paletteMask,boolean load8bit, boolean releaseData) {
   SpriteSheetRenderer renderer = new SpriteSheetRenderer();
   byte[] data = decodeSectionBytes(section);
   renderer.loadImage(data,0);
   int palette=0;
   // Stops at the highest set bit of the mask or at paletteCount, whichever comes first. A cache
   // is built only for palettes whose bit is set, and only in 8-bit mode.
   while (((paletteMask >> palette) != 0) && (palette < renderer.paletteCount))
   {
     if (((paletteMask >> palette) & 1) != 0)
     {
       if (load8bit)
       {
         renderer.buildCache(palette, 0, -1, -1);
       }
     }
     palette++;
   }
   if (!load8bit)
   {
     renderer.setIndexedMode(true);
   }
   // Buffers are released only after caches were built; indexed mode keeps them.
   if (load8bit && releaseData)
   {
     renderer.releaseBuffers();
   }
   return renderer;
 }

    private static SpriteSheetRenderer loadSpriteLogged(int section,boolean load8bit){
        new SpriteSheetRenderer();
        // The mask has bits 0 to 23 set, so every palette up to paletteCount is cached.
        return loadSprite(section, 16777215,load8bit,true);
    }

    private static void drawTextId(int textId,int palette,int x,int y,int anchor) {
        drawLabel(GameLoop.readString(textId),palette,x,y,anchor);
    }

    /**
     * Each entry takes 11 consecutive ints, so entry 2 fills mapCells[22..32]. At most 4096
     * entries are kept and later ones are dropped, so mapCells needs at least 45056 ints.
     */
    private static void queueDraw(int slot,int x,int y,int c,int w,int h,int staticRm,int pass,int level,int transform,int scale) {
    if (lastSegmentX < 4096) {
      int v = 11 * (int) lastSegmentX;
      mapCells[v] = slot;
      ++v;
      mapCells[v] = x;
      ++v;
      mapCells[v] = y;
      ++v;
      mapCells[v] = c;
      ++v;
      mapCells[v] = w;
      ++v;
      mapCells[v] = h;
      ++v;
      mapCells[v] = staticRm;
      ++v;
      mapCells[v] = pass;
      ++v;
      mapCells[v] = level;
      ++v;
      mapCells[v] = transform;
      ++v;
      mapCells[v] = scale;
      ++lastSegmentX;
    }

}

    static void pushAnimatedParticle(int originX,int y,int attribute,int angleValue,int type,int random,int colorIndex,int timer,int life,int paramA,int paramB,int paramC,int maxFrames,int startFrame,boolean bounce){

        // paramB is always passed as 0. These particles start active on layer 0.
        spawnParticle(originX,y,attribute,angleValue,type,random,colorIndex,timer,life,paramA,0,paramC,maxFrames,startFrame,bounce,true,0);
    }

    static void pushParticleDefaults(int originX,int y,int attribute,int angleValue,int type,int random,int colorIndex,int timer,int life,int paramA,int paramB,int paramC,int maxFrames,int startFrame,boolean bounce,int layer){
        // Only originX, y, attribute, angleValue, type, life, paramA and paramC are passed
        // through. The other arguments, layer included, are replaced by fixed values.
        spawnParticle(originX,y,attribute,angleValue,type,0,0,17066,life,paramA,0,paramC,5688,1,false,false,3);
    }

    //========================================================================
    // Particle slot allocator (pushAnimatedParticle / pushParticleDefaults).
    // Slots are reused in a ring of 16.
    //========================================================================
    private static void spawnParticle(int originX,int y,int attribute,int angleValue,int type,int random,int colorIndex,int timer,int life,int paramA,int paramB,int paramC,int maxFrames,int startFrame,boolean bounce,boolean started,int layer)
    {
        // Incrementing before writing means slot 0 is written only after 15 has been used. The
        // 17th spawn overwrites the oldest slot.
        if(++actorCount >= 16) actorCount = 0;
        angleX[actorCount] = originX;
        particleYs[actorCount] = y;
        particleOriginX[actorCount] = attribute;
        angle[actorCount] = angleValue;
        particleTypes[actorCount] = type;
        accelX[actorCount] = random;
        accelY[actorCount] = colorIndex;
        accelZ[actorCount] = timer;
        lifeTime[actorCount] = life;
        counterJ[actorCount] = paramA;
        counterK[actorCount] = paramB;
        counterL[actorCount] = paramC;
        counterM[actorCount] = -123456;
        dragFactor[actorCount] = maxFrames;
        counterO[actorCount] = startFrame;
        bounceFlags[actorCount] = bounce;
        particleLayers[actorCount] = layer;
        loopFlags[actorCount] = started;
        // Runs last because it works on the slot whose fields have all just been filled.
        normalizeAngle2(actorCount);

    }

    //========================================================================
    // Multi-page menu drawing
    //========================================================================

    // Draws a label that scrolls back and forth when it is wider than the clip area.
    private static void drawPanel(int titleTableCellW, int childWidth, int menuOffsetY, int itemPixelCount, int showDetails, int[] translation) {
        int old_x = graphics.getClipX();
        int old_y = graphics.getClipY();
        int old_width = graphics.getClipWidth();
        int old_height = graphics.getClipHeight();
        int cw;
        if (translation != null) {
            setClipRect(graphics, translation[0], translation[1], translation[2], translation[3]);
            cw = translation[2];
        } else {
            cw = old_width;
        }
        drawTextId(titleTableCellW, 0, menuOffsetY + pauseTimer, itemPixelCount, showDetails);
        // The 10-pixel margin lets the scroll go slightly past the text end. For example, 300
        // pixels of text in a 200-pixel clip gives 110, so the offset runs from -110 to 0, or from
        // -55 to 55 when anchor bit 1 is set.
        int sub = (SpriteSheetRenderer.getTextWidth() - cw) + 10;

        int min = -sub;
        int max = 0;
        if ((showDetails & 1) != 0) {
            min = -(sub >> 1);
            max = (sub >> 1);
        }
        if (sub > 0) {
            pauseTimer += pauseFlag2 ? -1 : 1;
            // The direction flips only after the offset has moved one step beyond a bound.
            if (pauseTimer < min || pauseTimer > max) {
                pauseFlag2 = !pauseFlag2;
            }
        } else {
            pauseTimer = 0;
        }
        // Restores the caller's clip, which the translation rectangle replaced.
        setClipRect(graphics, old_x, old_y, old_width, old_height);
    }

    private static void drawItem(int index,int textValue,int ypos,boolean clearColour) {
        String localizedText = null;
        if (screenId == 21) {
            // Screen 21 always uses string 9 as the heading. Without a width entry, the heading
            // stays null.
            if (hasWidth[index]) {
                localizedText = GameLoop.readString(9);
            }
        } else {
            if (hasWidth[index]) {
                localizedText = GameLoop.readString(textValue);
            }
        }
        drawPage(index,localizedText,ypos,clearColour);
    }

    private static void drawItemState(int index,int ypos,boolean clearColour) {
        // -1 is passed only when hasWidth is false, and then drawItem never reads it.
        drawItem(index,hasWidth[index] ? menuCodes[frameHeight[index]] : -1,ypos,clearColour);
    }

    private static void drawPage(int index,String heading,int selectIndex,boolean selected) {
        currentLayer = index;
        // The third argument becomes currentItem, which decides the item skipped when dirty.
        currentItem = selectIndex;
        if (hasSoundFlag[index]) {
          sprites[39].drawFrame(graphics,0,427,427,0);
        }
        if (hasBackdrop[index]) {
          setFillColor(backdropColors[index]);
          drawClippedRect(graphics,0,0,854,480);
        }
        if (hasSprite37[index]) {
          sprites[37].drawFrame(graphics,4,spriteX[index],spriteY[index],0);
        }
        if (hasWidth[index]) {
          short y = frameWidth[index];
          fonts[2].setPalette(2);
          if (selected) {
            drawLabel(heading,2,frameX[index],y,20);
          } else {
            drawScrollingText(graphics,heading,2,427,y+10,814,480,17);
          }
        }
        if (currentLayer == 0 || currentLayer == 6 || currentLayer == 9 || currentLayer == 3) {
          renderer.setOffsets(0,0,10,10,0);
          renderer.drawWithHit(graphics,sprites[40],0,1,40,445,0,-7,0,0,true);
          renderer.resetOffsets();
        }
        if (currentLayer == 1) {
          drawFrame2(colorTable[index],true);
        } else if (currentLayer != 12 && screenId != 47 && screenId != 45) {
          drawFrame2(colorTable[index],false);
        }
        if (currentLayer == 5) {
          drawFrame2(colorTable[index],true);
        }
        short[][] table = pageFrames[index];
        if (table != null) {
          int count = table.length;
          if(hitBoxes[currentLayer] != null){
            // A banner is needed when there are more items than frame slots on the page.
            if(!hasSubItems) hasBanner = itemIds.length > count;
            else {
              // Items with a suffix count twice.
              int count2 = 0;
              for(int i2=0;i2<itemIds.length;i2++){
                if(itemCounts[i2] >= 0) count2++;
                count2++;
              }
              // For example, three items, two of them with a suffix, count as 5, so a page with 4
              // slots gets a banner.
              hasBanner = count2 > count;
            }
        } else hasBanner = false;

          // Drawing starts at actionCount and stops at whichever runs out first, the page
          // slots or the items.
          for(int i = 0, pt = actionCount;i < count && pt < itemIds.length;i++, ++pt) {
            short[] point = table[i];
            short x = point[0];
            short y = point[1];
            if (!dirty) {
              if ( currentLayer != 12 && currentLayer != 2) {
                sprites[37].drawFrame(graphics,0,x,y,0);
              } else {
                sprites[37].drawFrame(graphics,24,x,y,0);
              }
              int s = itemIds[pt];
              fonts[2].setPalette(0);
              if (currentLayer == 10 && ((flagBits2 & (1<<pt)) != 0 || isFlagSet2(pt))) {
                s = 190;
              }
              if ((currentLayer != 12 && currentLayer != 2) || itemCounts[pt] < 0) {
                fonts[2].setPalette(0);
                drawTextId(s,2,x,GameLayout.healthY + y,20);
              } else {
                  String result=new StringBuffer().append(GameLoop.readString(s)).append(GameLoop.readString(itemCounts[pt])).toString();
                  fonts[2].setPalette(0);
                  drawLabel(result,2,x,GameLayout.healthY + y,20);
              }
            } else if (pt != currentItem) {
                if ( currentLayer != 12 && currentLayer != 2) {
                    sprites[37].drawFrame(graphics,0,x,y,0);
                } else {
                    sprites[37].drawFrame(graphics,24,x,y,0);
                }
                int s = itemIds[pt];
                fonts[2].setPalette(0);
                if (currentLayer == 10 && ((flagBits2 & (1<<pt)) != 0 || isFlagSet2(pt))) {
                    s = 190;
                } else if ((currentLayer == 12 || currentLayer == 2) && itemCounts[pt] >= 0) {
                  drawLabel(new StringBuffer().append(GameLoop.readString(s)).append(GameLoop.readString(itemCounts[pt])).toString(),2,x,GameLayout.healthY + y,20);
                  continue;
                }
                drawTextId(s,2,x,GameLayout.healthY + y,20);
            }
          }
        }
  }

    static boolean reversed;
    static int currentPosX;
    private static byte[] activeSegments;
    private static boolean flagF;
    private static int cameraLean;
    private static int bossFrame;
    private static int distanceAccum;
    private static int cameraShiftX;
    private static int cameraLap;
    private static int cameraAngle2;
    private static int vertIdxA;
    private static int vertIdxB;
    private static int vertIdxC;
    private static int cachedSin;
    private static int cachedCos;
    private static int offsetX;
    private static int offsetY;
    private static int depthBase;
    private static int[] indexTableL;
    private static int[] indexTableM;
    private static byte[][] byteTableB;
    private static boolean altFlag;
    private static int eventIndex;
    static boolean mirrored;
    static short[][] elementDelta;
    static short[][] elementOffset;
    static int currentTrack;
    static int cameraOffset2;
    static int currentPosY;

    /**
     * Draws the polygons recorded for one track index. Each index owns two slots in markers: an
     * even slot when flag is set, an odd one otherwise. Together they bound a run of polygons in
     * mapCells. The table covers circuitLength + 40 indices, a margin of 20 on each side.
     */
    private static void renderTrackSegment(int addr, boolean flag, boolean bool, boolean nested) {
        // Negative indices wrap by circuitLength + 20. With a length of 50, addr -3 becomes 67.
        if (addr < 0) {
            addr += circuitLength[player.trackIndex] + 20;
        }
        // bool moves the lookup 20 indices further into the table. x is then the position relative
        // to the circuit end, used to pick the neighbouring track.
        int xIdx = (bool ? 0 : 20) + addr;

        int x = xIdx - circuitLength[player.trackIndex];
        int offset;
        if (flag) {
            offset = xIdx << 1;
        } else {
            offset = (xIdx << 1) + 1;
        }
        // With a length of 50, markers holds (50 + 40) * 2 = 180 entries, and offsets outside
        // 0..179 draw nothing.
        if (offset >= 0 && offset < (circuitLength[player.trackIndex] + 40) << 1) {
            int xStart = markers[offset];
            int xEnd;
            // The last odd slot has no following entry, so lastSegmentX supplies the end of its
            // run.
            if (xIdx == circuitLength[player.trackIndex] + 40 - 1 && !flag) {
                xEnd = lastSegmentX;
            } else {
                xEnd = markers[offset + 1];
            }
            // -1 in either bound means the run is empty.
            if (xStart != -1 && xEnd != -1) {
                // A run may be stored end-first. The xor swap puts it in ascending order without a
                // temporary.
                if (xEnd < xStart) {
                    xEnd ^= xStart;
                    xStart ^= xEnd;
                    xEnd ^= xStart;
                }
                for (int i = xStart; i < xEnd; ++i) {
                    // Each polygon takes 11 ints in mapCells. Words 0 to 8 are three x, y, z
                    // vertices and word 10 holds the flags tested below, so i counts polygons, not
                    // ints.
                    copyPolygon(mapCells, flagWords, i * 11, 0, 11);
                    if ((flagWords[10] & 0x80000000) != 0) {
                        // polygon belongs to a neighbouring track; skip it unless that cell is empty
                        int neighbourTrack;
                        int neighbourSegment;
                        if (bool) {
                            // For the shifted window, x below 10 maps into the tail of lane column
                            // 3's track. Otherwise it maps into the head of column 1's track. The
                            // unshifted window uses columns 0 and 2 with x split at 30.
                            if (x < 10) {
                                neighbourTrack = laneTable[currentCell][3];
                                neighbourSegment = circuitLength[neighbourTrack] + x + 10;
                            } else {
                                neighbourTrack = laneTable[currentCell][1];
                                neighbourSegment = x - 10;
                            }
                        } else if (x < 30) {
                            neighbourTrack = laneTable[currentCell][0];
                            neighbourSegment = x - 10 + circuitLength[neighbourTrack];
                        } else {
                            neighbourTrack = laneTable[currentCell][2];
                            neighbourSegment = x - 10 - 20;
                        }
                        // 255 means no neighbouring track. Element types 0 and 2048 are the values
                        // this class treats as empty elsewhere too.
                        if (neighbourTrack == 255 || elementTypes[neighbourTrack][neighbourSegment] == 0
                                || elementTypes[neighbourTrack][neighbourSegment] == 2048) {
                            continue;
                        }
                    }

                    // backface culling by normal
                    if ((flagWords[10] & 0x1c00) == 1024) {
                        // Differences are widened to long so the products below cannot overflow
                        // int on large map coordinates.
                        normalScratch[0] = (long) (flagWords[6] - flagWords[0]);
                        normalScratch[1] = (long) (flagWords[7] - flagWords[1]);
                        normalScratch[2] = (long) (flagWords[8] - flagWords[2]);
                        normalScratch[3] = (long) (flagWords[6] - flagWords[3]);
                        normalScratch[4] = (long) (flagWords[7] - flagWords[4]);
                        normalScratch[5] = (long) (flagWords[8] - flagWords[5]);
                        normalScratch[6] = normalScratch[1] * normalScratch[5] - normalScratch[2] * normalScratch[4];
                        normalScratch[7] = normalScratch[2] * normalScratch[3] - normalScratch[0] * normalScratch[5];
                        long dot = -(flagWords[0] - tX) * normalScratch[6] + -(flagWords[1] - tY) * normalScratch[7];
                        if (dot < 0) {
                            continue;
                        }
                    }

                    // Flag bit 2 marks a polygon with only two stored vertices (6 ints). Its third
                    // vertex is filled from the second after the loop, so drawPolygon always gets
                    // 9 values.
                    if ((flagWords[10] & 4) != 0) {
                        vertexCount = 6;
                    } else {
                        vertexCount = 9;
                    }

                    for (int j = 0; j < vertexCount; j += 3) {
                        vertIdxA = j;
                        vertIdxB = j + 1;
                        vertIdxC = j + 2;

                        // only recompute vertices that changed since the previous polygon
                        if (flagWords[vertIdxA] != polyPrev[vertIdxA] || flagWords[vertIdxB] != polyPrev[vertIdxB] || flagWords[vertIdxC] != polyPrev[vertIdxC]) {
                            // Rotation choice: isOnRoad uses camOffset. cameraMode < 0
                            // within the circuit uses the quadrant shortcuts with cached sin and
                            // cos. Other camera modes use cameraAngle, and the last case uses the
                            // cached pair.
                            if (cameraMode >= 0 && isOnRoad) {
                                polyRotated[vertIdxA] = roundFixed(flagWords[vertIdxB] * sinFixed(camOffset) + flagWords[vertIdxA] * sinTableLookup(camOffset));
                                polyRotated[vertIdxB] = roundFixed(flagWords[vertIdxB] * sinTableLookup(camOffset) - flagWords[vertIdxA] * sinFixed(camOffset));
                            } else if (cameraMode < 0 && player.trackPos < circuitLength[player.trackIndex]) {
                                if (facing == 0) {
                                    polyRotated[vertIdxA] = -roundFixed(flagWords[vertIdxA] * -cachedCos) + flagWords[vertIdxB];
                                    polyRotated[vertIdxB] = -flagWords[vertIdxA];
                                } else if (facing == 1) {
                                    polyRotated[vertIdxA] = roundFixed(flagWords[vertIdxB] * cachedSin) + flagWords[vertIdxA];
                                    polyRotated[vertIdxB] = flagWords[vertIdxB];
                                } else if (facing == 2) {
                                    polyRotated[vertIdxA] = roundFixed(flagWords[vertIdxA] * cachedCos) - flagWords[vertIdxB];
                                    polyRotated[vertIdxB] = flagWords[vertIdxA];
                                } else if (facing == 3) {
                                    polyRotated[vertIdxA] = -roundFixed(flagWords[vertIdxB] * -cachedSin) - flagWords[vertIdxA];
                                    polyRotated[vertIdxB] = -flagWords[vertIdxB];
                                }
                            } else if (cameraMode >= 0) {
                                polyRotated[vertIdxA] = roundFixed(flagWords[vertIdxB] * sinFixed(cameraAngle) + flagWords[vertIdxA] * sinTableLookup(cameraAngle));
                                polyRotated[vertIdxB] = roundFixed(flagWords[vertIdxB] * sinTableLookup(cameraAngle) - flagWords[vertIdxA] * sinFixed(cameraAngle));
                            } else {
                                polyRotated[vertIdxA] = roundFixed(flagWords[vertIdxB] * cachedSin + flagWords[vertIdxA] * cachedCos);
                                polyRotated[vertIdxB] = roundFixed(flagWords[vertIdxB] * cachedCos - flagWords[vertIdxA] * cachedSin);
                            }

                            polyScreen[vertIdxA] = polyRotated[vertIdxA] - offsetX;
                            polyScreen[vertIdxB] = polyRotated[vertIdxB] - offsetY;
                            polyScreen[vertIdxC] = flagWords[vertIdxC] - depthBase;
                        }
                    }

                    // All 9 raw words are cached even for two-vertex polygons, so the next
                    // comparison sees whatever the cell held in words 6 to 8.
                    copyPolygon(flagWords, polyPrev, 0, 0, 9);
                    if (vertexCount == 6) {
                        polyScreen[6] = polyScreen[3];
                        polyScreen[7] = polyScreen[4];
                        polyScreen[8] = polyScreen[5];
                    }
                    // drawPolygon receives a copy, so nothing it writes can disturb the cached
                    // polyScreen values.
                    copyPolygon(polyScreen, drawBuffer, 0, 0, 9);
                    drawPolygon(drawBuffer, true);
                }

                int stageDepth;
                // Number of segments drawn on each side of the player's segment: 10 for
                // non-negative camera modes, 4 otherwise.
                if (cameraMode >= 0) {
                    stageDepth = 10;
                } else {
                    stageDepth = 4;
                }
                // at the player's segment, also draw the neighbouring segments on the other side
                if (bool) {
                    // nested stops the extra pass from recursing more than one level. The trigger
                    // index sits one lower when the player faces back. Each side runs from its
                    // farthest segment toward the player's.
                    if (!nested && addr == circuitLength[player.trackIndex] + 10 - (player.facingBack ? 1 : 0)) {
                        for (int seg = circuitLength[player.trackIndex] + 10 - stageDepth; seg < circuitLength[player.trackIndex] + 10; ++seg) {
                            renderTrackSegment(seg, flag, false, true);
                        }

                        for (int seg = circuitLength[player.trackIndex] + 10 + stageDepth - 1; seg >= circuitLength[player.trackIndex] + 10; --seg) {
                            renderTrackSegment(seg, flag, false, true);
                        }
                    }
                } else if (!nested && addr == circuitLength[player.trackIndex] + 10 - (player.facingBack ? 1 : 0)) {
                    for (int seg = circuitLength[player.trackIndex] + 10 - stageDepth; seg < circuitLength[player.trackIndex] + 10; ++seg) {
                        renderTrackSegment(seg, flag, true, true);
                    }

                    for (int seg = circuitLength[player.trackIndex] + 10 + stageDepth - 1; seg >= circuitLength[player.trackIndex] + 10; --seg) {
                        renderTrackSegment(seg, flag, true, true);
                    }
                }
            }
        }
    }

    private static void drawScrollingText(Graphics g, String text, int font, int x, int y, int width, int height, int anchor) {
        // A width of 0 wraps at the full 854-pixel screen width.
        int wrapWidth = width == 0 ? 854 : width;
        short[] lines = fonts[font].layoutText(text, wrapWidth, height);
        // number of rows that fit in the given height
        int rowCount = height / (fonts[font].getLineSpacing() + fonts[font].getLineSpacing());
        fonts[font].drawTextRows(g, text, lines, x, y, 0, rowCount, anchor);
    }

    private static void addDistance(SpriteSheetRenderer sprite, int frame) {
        distanceAccum += sprite.getAnimFlag(frame);
    }

    static final void drawSpriteAt(SpriteSheetRenderer sprite, int frame, int scale, int x, int y, int transform, int palette) {
        if (sprite != null) {
            // scale is fixed point, so a scale of one unit gives 100 percent.
            int percent = roundFixed(scale * 100);
            int offsetW = roundFixed(sprite.getRectWidth(frame) * scale);
            int offsetH = roundFixed(scale * sprite.getRectHeight(frame));
            sprite.setPalette(palette);
            // Only the sprite in the active slot's entry, drawn at 93 to 107 percent with the
            // focused palette, uses the cached pixel path. It is drawn unscaled and without the
            // size offset.
            if (sprite == sprites[spriteTable[activeSlot][1]] && percent >= 93 && percent <= 107 && focusCar == palette) {
                // near-unscaled draw of the focused sprite uses a cached pixel copy
                if (selectedFocus != spriteTable[activeSlot][1]) {
                    // The bounds check covers the initial state, when no sprite has a cache yet.
                    // Switching focus frees the old cache before building the new one.
                    if (selectedFocus >= 0 && selectedFocus < sprites.length) {
                        sprites[selectedFocus].clearCachedPixels();
                    }

                    selectedFocus = spriteTable[activeSlot][1];
                    sprites[selectedFocus].buildCache(focusCar, 0, -1, -1);
                }

                sprite.drawFrame(graphics, frame, x, y, 0);
            } else {
                sprite.drawRegionScaled(graphics, frame, x + offsetW, y + offsetH, transform, percent, percent, true, true);
            }
        }
    }

    private static void drawCarMarker(Racer car) {
        if (car.kind2 == 3) {
            int k = car.targetX + 3;
            int l = car.currentDistance + 4;

            // Facing 0 to 3 gives 1536, 0, 512 and 1024. Values above 1024 move down by 2048, so
            // 1536 becomes -512.
            int angle = (car.facing + 3) % 4 << 9;
            if (angle > 1024) {
                angle = angle - 1024 - 1024;
            }

            // The arrow colour cycles through three values as blinkCounter advances.
            int j1 = blinkCounter % 3 == 1 ? 16271440 : blinkCounter % 3 == 2 ? 4223224 : 16777215;
            int x_0 = roundFixed(sinFixed(-angle) * -1);
            int y_0 = roundFixed(sinTableLookup(-angle) * -1);
            int x_1 = roundFixed(-0 * sinFixed(-angle) + -(0 - 3) * sinTableLookup(-angle));
            int y_1 = roundFixed(-0 * sinTableLookup(-angle) - -(0 - 3) * sinFixed(-angle));
            int x_2 = roundFixed(-0 * sinFixed(-angle) + sinTableLookup(-angle) * -3);
            int y_2 = roundFixed(-0 * sinTableLookup(-angle) - sinFixed(-angle) * -3);
            graphics.setColor(j1);
            setGraphics(graphics);
            drawRegion(k + x_0, l + y_0, x_1 + (k + x_0), y_1 + (l + y_0), k + x_0 + x_2, l + y_0 + y_2);
            Racer.spriteRenderer.drawFrame(graphics, 1, car.targetX + 3, car.currentDistance + 4, 0);
        } else if (car.kind2 == 2) {
            setColor(1048560);
            clipAndDraw(car.targetX + 3 - 1, car.currentDistance + 4 - 1, 2, 2);
        } else if (car.kind2 == 1 && frameCounter2 % 8 < 4 && car != null && car.active) {
            int i = car.charging ? 75 : 0;
            Racer.spriteRenderer.drawFrame(graphics, i, car.targetX + 3, car.currentDistance + 4, 0);
        }
    }

    private static void initCamera(Racer r, int option) {
        projectionScale = 300;
        hudY = 559;
        cameraLean = 0;
        cameraShiftX = 0;
        cameraLap = r.trackPos;
        cameraAngle2 = r.posY - 850;
        cameraTrackFull = r.posX;
        cameraDist = 0;
        camOffset = 0;
        cameraAngle = 0;
        baseAngle = 0;
        altitude = 0;
        // Clamped to the last segment so the sums below never read past the circuit.
        int segmentIdx = circuitLength[r.trackIndex] - 1 < r.trackPos ? circuitLength[r.trackIndex] - 1 : r.trackPos;

        // accumulate curve and height of the track up to the car's segment
        for (int i = 0; i < segmentIdx; ++i) {
            baseAngle += dataBytes[circuitStart[r.trackIndex] + i];
            altitude += floorData[circuitStart[r.trackIndex] + i];
        }
        frameCount3 = baseAngle;
        // Each facing step turns the heading by -512, on top of the curve accumulated along the
        // track.
        int heading = r.facing * -512 + 512 + baseAngle;
        currentSprite = heading;
        backgroundScrollX = ((((heading << 5) / headerByte2 & angle360 - 1) * 854 >> 11) + 0) % 854;
        horizonScrollX = (((heading << 5) / headerByte3 & angle360 - 1) * bossFrame >> 11) % bossFrame;

        // The position within a segment stays in 0..2047. With posY 300 the offset is -550, which
        // wraps to 1498 on the previous segment.
        if (cameraAngle2 < 0) {
            cameraAngle2 += 2048;
            --cameraLap;
        }

        cameraOffset2 = -1;
        inTunnel = false;
        finished = false;
    }

    private static void drawLabel(String text, int font, int x, int y, int anchor) {
        fonts[font].drawText(graphics, text, x, y, anchor);
    }

    private static void drawCarModel(boolean demoInvincible, int frontPlayer, int frontRival, int segment, int frontCar,
            int rearRival, boolean leftSide, int extraFlags, int lateralOffset, int carLateral, int heightOffset,
            int scaleY, boolean applyFlip, boolean mirrored) {
        boolean mirroredFlag = player.facingBack && cameraMode >= 0 && applyFlip;
        short[] polyVerts = new short[11];
        int tilt = sinFixed(scaleY);
        // Each segment spans 2048 depth units, so segment 3 with carLateral 100 gives 6244.
        int segmentDepth = carLateral + (segment << 11);
        int carCount = 1;
        int adjustedY = applyFlip && demoInvincible && (sectionKinds[player.trackIndex] & 1) == 1 && segment >= 0
                && segment < circuitLength[player.trackIndex] ? heightOffset - cumulativeLengths[segment] : heightOffset;
        int elementSegmentIndex;
        // bit 1: default model, 2: checkpoint, 4: player mark, 8: start mark, 16: track element
        int layerFlags;
        if (cameraMode >= 0 && hasElements) {
            if (player.facingBack) {
                // Element tables are read with a 10-entry margin before segment 0, and the index
                // counts from the far end when the player faces back.
                elementSegmentIndex = circuitLength[player.trackIndex] - 1 - segment;
            } else {
                elementSegmentIndex = segment;
            }
            elementSegmentIndex += 10;

            try {
                if (elementTypes[player.trackIndex][elementSegmentIndex] != 0 && elementTypes[player.trackIndex][elementSegmentIndex] != 2048) {
                    layerFlags = 17;
                    carCount = 1 + 1;
                } else {
                    layerFlags = 1;
                }
            } catch (Exception e) {
                layerFlags = 1;
            }

            if (mode == 1) {
                for (int i = 0; i < unitCount; ++i) {
                    byte segmentId = activeSegments[i];
                    byte markIndex = byteTableB[segmentId][0];
                    if ((unlockFlags[segmentId] != 1 || cursorY == eventTable[eventIndex][1] && i == nextStage && flagF && !altFlag)
                            && unlockFlags[segmentId] != 4 && indexTableL[markIndex] == player.trackIndex
                            && segment == (player.facingBack ? circuitLength[player.trackIndex] - 1 - indexTableM[markIndex] : indexTableM[markIndex])) {
                        if (unlockFlags[segmentId] == 3) {
                            layerFlags |= 8;
                        } else {
                            layerFlags |= 2;
                        }
                        ++carCount;
                    }
                }
            } else {
                if (isPlayerAtMark(segment)) {
                    layerFlags |= 4;
                    ++carCount;
                }

                if (isRivalAtMark(segment)) {
                    ++carCount;
                    layerFlags |= 2;
                }
            }
        } else {
            elementSegmentIndex = 0;
            carCount = 1;
            layerFlags = 1;
        }

        for (int pass = 0; pass < carCount; ++pass) {
            int modelId;
            if ((layerFlags & 1) != 0) {
                layerFlags &= ~1;
                modelId = frontPlayer;
            } else if ((layerFlags & 4) != 0) {
                layerFlags &= ~4;
                modelId = 12303;
            } else if ((layerFlags & 2) != 0) {
                modelId = player.exitIndex < cellYs[levelIndex].length - 1 ? 12291 : 12288;
                layerFlags &= ~2;
            } else if ((layerFlags & 8) != 0) {
                layerFlags &= ~8;
                modelId = 12293;
            } else {
                if ((layerFlags & 0x10) == 0) {
                    // A pass with no bit left draws nothing. This happens when a counted mark bit
                    // was already set by another match.
                    continue;
                }

                short elementType = elementTypes[player.trackIndex][elementSegmentIndex];
                layerFlags &= ~0x10;
                int elementShift = elementDelta[player.trackIndex][elementSegmentIndex];
                adjustedY += elementOffset[player.trackIndex][elementSegmentIndex];
                if (player.facingBack) {
                    // The element's lateral shift changes sign when facing back, and it
                    // accumulates into lateralOffset for later passes.
                    elementShift = -elementShift;
                }
                lateralOffset += elementShift;
                modelId = elementType;
            }

            // Only ids whose top four bits are 0x3000 or 0x2000 are drawn. Bit 0x800 flips the
            // model, xor-ed with mirrored, and the low 11 bits index zoneEvents. A 0x2000 id with
            // index 0 draws nothing.
            if (modelId != 0 && ((0xf000 & modelId) == 12288 || (0xf000 & modelId) == 8192)) {
                boolean flipModel = (modelId & 0x800) != 0 ^ mirrored;
                int modelIndex = modelId & 0x7ff;
                if ((modelId & 0xf000) != 8192 || modelIndex != 0) {
                    int color = 0;
                    for (int part = 0; part < zoneEventCounts[modelIndex]; ++part) {
                        // Each part is 11 shorts and word 0 gives its kind. A colour set by a kind
                        // 0 record stays in effect for every later part of the same model.
                        copyShortArray(zoneEvents[modelIndex], polyVerts, part * 11, 0, 11);
                        int partFlags = extraFlags | polyVerts[1];
                        if (polyVerts[0] == 0) {
                            // colour record for the following polygons
                            color = polyVerts[4] + (polyVerts[3] << 8) + (polyVerts[2] << 16);
                        } else if (polyVerts[0] == 2) {
                            // triangle
                            int angle0 = mirroredFlag ? 2048 - polyVerts[3] : polyVerts[3];
                            int angle1 = mirroredFlag ? 2048 - polyVerts[6] : polyVerts[6];
                            int angle2 = mirroredFlag ? 2048 - polyVerts[9] : polyVerts[9];
                            int height0 = polyVerts[4] + adjustedY + roundFixed(tilt * angle0);
                            int height1 = polyVerts[7] + adjustedY + roundFixed(tilt * angle1);
                            int height2 = polyVerts[10] + adjustedY + roundFixed(tilt * angle2);
                            int shift;
                            // Flag 0x2000 pins the part to the road centre, with no lane shift.
                            if ((polyVerts[1] & 0x2000) != 0) {
                                shift = 0;
                            } else if (!leftSide ^ flipModel) {
                                shift = -baseX + frontCar;
                            } else {
                                shift = baseX - rearRival;
                            }

                            int xA;
                            int angleA;
                            int heightA;
                            int xB;
                            int angleB;
                            int heightB;
                            int xC;
                            int angleC;
                            int heightC;
                            if (!leftSide ^ flipModel) {
                                int x0 = shift + (-polyVerts[2] + lateralOffset);
                                int x1 = shift + (-polyVerts[5] + lateralOffset);
                                if ((partFlags & 0x1000) != 0) {
                                    xA = x1;
                                    angleA = angle1;
                                    heightA = height1;
                                    xB = x0;
                                    angleB = angle0;
                                    heightB = height0;
                                    xC = x0;
                                    angleC = angle0;
                                    heightC = height2;
                                } else {
                                    xA = x0;
                                    angleA = angle0;
                                    heightA = height0;
                                    xB = x1;
                                    angleB = angle1;
                                    heightB = height1;
                                    xC = shift + (-polyVerts[8] + lateralOffset);
                                    angleC = angle2;
                                    heightC = height2;
                                }
                            } else {
                                xA = shift + (polyVerts[2] + lateralOffset);
                                angleA = angle0;
                                heightA = height0;
                                xB = shift + (polyVerts[5] + lateralOffset);
                                angleB = angle1;
                                heightB = height1;
                                xC = shift + (polyVerts[8] + lateralOffset);
                                angleC = angle2;
                                heightC = height2;
                            }

                            int depthA = angleA + segmentDepth;
                            int depthB = angleB + segmentDepth;
                            int depthC = angleC + segmentDepth;
                            // leftSide passes (x, depth) and the other side passes (depth, x).
                            // Reversing the vertex order when flipped undoes the winding change
                            // that mirroring causes.
                            if (leftSide) {
                                if (flipModel) {
                                    if ((partFlags & 0x1000) != 0) {
                                        queueDraw(xA, depthA, heightA, xB, depthB, heightB, xC, depthC, heightC, color, partFlags | 1);
                                    } else {
                                        queueDraw(xC, depthC, heightC, xB, depthB, heightB, xA, depthA, heightA, color, partFlags | 1);
                                    }
                                } else {
                                    queueDraw(xA, depthA, heightA, xB, depthB, heightB, xC, depthC, heightC, color, partFlags | 1);
                                }
                            } else if (flipModel && (partFlags & 0x1000) == 0) {
                                queueDraw(depthC, xC, heightC, depthB, xB, heightB, depthA, xA, heightA, color, partFlags | 1);
                            } else {
                                queueDraw(depthA, xA, heightA, depthB, xB, heightB, depthC, xC, heightC, color, partFlags | 1);
                            }
                        } else if (polyVerts[0] == 4) {
                            // sprite quad
                            int packedLow = polyVerts[8] & 0xff;
                            int packedMid = polyVerts[8] >> 8 & 0x7f;
                            short packedHigh = polyVerts[9];
                            int angle = mirroredFlag ? 2048 - polyVerts[3] : polyVerts[3];
                            int top = polyVerts[4] + adjustedY + roundFixed(tilt * angle);
                            int shift;
                            if ((polyVerts[1] & 0x2000) != 0) {
                                shift = 0;
                            } else if (!leftSide ^ flipModel) {
                                shift = -baseX + frontCar;
                            } else {
                                shift = baseX - rearRival;
                            }

                            int x0;
                            int x1;
                            if (!leftSide ^ flipModel) {
                                x0 = shift + (-polyVerts[2] + lateralOffset);
                                x1 = shift + (-polyVerts[5] + lateralOffset);
                            } else {
                                x0 = shift + (polyVerts[2] + lateralOffset);
                                x1 = shift + (polyVerts[5] + lateralOffset);
                            }
                            int bottom = top - polyVerts[10];
                            int depth = segmentDepth + angle;
                            int spriteFlags = partFlags | 0x1000;
                            int packed = packedLow | packedMid << 8 | packedHigh << 16;
                            if (leftSide) {
                                if (flipModel) {
                                    int flippedFlags = spriteFlags | 0x4000;
                                    queueDraw(x1, depth, top, x0, depth, top, x0, depth, bottom, packed,
                                            (modelIndex | 0x3000) == 12295 ? flippedFlags & ~0x4000 : flippedFlags);
                                } else {
                                    queueDraw(x0, depth, top, x1, depth, top, x1, depth, bottom, packed,
                                            (modelIndex | 0x3000) == 12295 ? spriteFlags & ~0x4000 : spriteFlags);
                                }
                            } else if (flipModel) {
                                int flippedFlags = spriteFlags | 0x4000;
                                queueDraw(depth, x1, top, depth, x0, top, depth, x0, bottom, packed,
                                        (modelIndex | 0x3000) == 12295 ? flippedFlags & ~0x4000 : flippedFlags);
                            } else {
                                queueDraw(depth, x0, top, depth, x1, top, depth, x1, bottom, packed,
                                        (modelIndex | 0x3000) == 12295 ? spriteFlags & ~0x4000 : spriteFlags);
                            }
                        }
                    }
                }
            }
        }
    }

    private static void drawBackdrop(boolean redraw, boolean overlay) {
        // The parameters are ignored. Frame 0 is always drawn at 427, 427, which is half of 854.
        sprites[39].drawFrame(graphics, 0, 427, 427, 0);
    }

    private static void setPaletteBuffer(int[] ids, int size) {
        itemIds = ids;
        hasSubItems = true;
        // The count buffer only grows. A smaller request keeps the existing array and its
        // contents.
        if (itemCounts == null || itemCounts.length < size) {
            itemCounts = new int[size];
        }
    }

	static int projectionScale;
	private static boolean[] cursorMoved;
	private static int fogColorAlt;
	private static int fogColor;
	private static int fogStart;
	private static SpriteSheetRenderer[] altSprites;
	private static int polygonColor;
	private static int fogAmount;
	private static int clipDx0;
	private static int clipDx1;
	private static int clipDz0;
	private static int clipDz1;
	private static int clipDy0;
	private static int clipDy1;
	private static int clipNear;
	private static int screenX0;
	private static int screenX1;
	private static int screenX2;
	private static int screenY0;
	private static int screenY1;
	private static int screenY2;
	private static int topDrawnY;
	private static int[] carUnlocked;
	static int x;
	static int y;
	private static int[] lastPolygon = new int[11];
	static int raceMode;
	private static boolean selectionConfirmed;
	private static boolean skipConfirmSound;
	private static boolean resumeMusicPending;
	private static int maxSpeedStat;

	// Draws the remaining route as a dotted line from the player's car to the target.
	private static void drawRoutePath(int[] route, int count, int offsetX, int offsetY) {
		// route[0] and route[count - 1] are compared with edgeDirs, and the entries
		// between them are segment indices.
		if (count > 0) {
			GameLoop.graphics.setColor(4780112);
			int start = 1;
			int startPos;
			int endPos;
			if (raceMode != 8) {
				int node = 1;
				// Drawing starts at the segment the player's car is on. When that is not the first
				// segment, route[0] is overwritten in the caller's array.
				while (node < count - 1) {
					if (route[node] != player.heading) {
						node++;
						continue;
					}
					if (node != 1) {
						route[0] = carTable[levelIndex][node - 2];
						start = node;
					} else {
						start = node;
					}
					break;
				}
				int carPos = computeFrameOffset(player.heading, player.cellY);
				// Driving against the segment's direction measures the car's position from the
				// segment's far end.
				startPos = player.facing != edgeDirs[route[start]] ? pathLengths[route[start]] - carPos : carPos;
				int targetPos = computeFrameOffset(activeSlot2, clipX2);
				endPos = pathLengths[route[count - 2]] - targetPos;
			} else {
				// Mode 8 draws from the route's stored start instead of from the car.
				int routeStart = computeFrameOffset(indexTableL[levelIndex], indexTableM[levelIndex]);
				startPos = route[0] != edgeDirs[route[1]] ? pathLengths[route[1]] - routeStart : routeStart;
				endPos = computeFrameOffset(activeSlot2, indexTableO[levelIndex]);
			}
			// Segments with direction 3 or 0 count the target's position from their far end.
			if (edgeDirs[activeSlot2] == 3 || edgeDirs[activeSlot2] == 0) {
				endPos = pathLengths[activeSlot2] - endPos;
			}
			if (startPos < 0) {
				startPos = 0;
			}
			for (int node = start; node < count - 1; node++) {
				int from = 0;
				short length = pathLengths[route[node]];
				int to;
				if (node == start) {
					from = startPos + 0;
					if (route[0] != edgeDirs[route[start]] && count - 2 != start) {
						to = 0;
					} else {
						to = length;
					}
				} else {
					to = length;
				}
				if (node == count - 2) {
					to -= endPos;
					if (route[count - 1] != edgeDirs[route[count - 2]] && count - 2 != start) {
						from = pathLengths[route[node]];
					}
				}
				// Ordering from and to lets the loop run upward whatever the travel direction.
				if (from > to) {
					int swap = from;
					from = to;
					to = swap;
				}
				// A dot is drawn at every second point, plus one at to - 1 so each piece's end is
				// marked. from and to index the segment's point arrays, so they must stay within
				// their length.
				for (; from < to; from += 2) {
					fillRect(tileXs[route[node]][from] + offsetX - 1, tileYs[route[node]][from] + offsetY - 1, 3, 3);
				}
				if (to > 0) {
					fillRect(tileXs[route[node]][to - 1] + offsetX - 1, tileYs[route[node]][to - 1] + offsetY - 1, 3, 3);
				}
			}
		}
	}

	// Projects and draws one triangle; vertices are (x, depth, y) triples, [9] holds colour/texture, [10] the flags.
	private static void drawPolygon(int[] polygonData, boolean clip) {
		int x0 = polygonData[0];
		int x1 = polygonData[3];
		int x2 = polygonData[6];
		int z0 = polygonData[1];
		int z1 = polygonData[4];
		int z2 = polygonData[7];
		int y0 = polygonData[2];
		int y1 = polygonData[5];
		int y2 = polygonData[8];
		// Flags and colour are read from the field polygon, not from polygonData, so the recursive
		// calls on clippedPolygon keep this triangle's flags. Those calls pass clip as false, so a
		// piece is never clipped twice.
		if ((flagWords[10] & 0x800) != 0 ? false : clip) {
			// A triangle wholly beyond depth 20480, or wholly at or before 256, is dropped before
			// any work.
			if (z0 > 20480 && z1 > 20480 && z2 > 20480 || z0 <= 256 && z1 <= 256 && z2 <= 256) {
				return;
			}
			// Clip against the near plane at depth 256
			if ((flagWords[10] & 0x1000) != 0) {
				if (z0 < 256) {
					z0 = 256;
				}
				if (z2 < 256) {
					z1 = 256;
					z2 = 256;
				}
			} else if (z0 < 256 && z1 < 256) {
				clipDx0 = x0 - x2;
				clipDx1 = x1 - x2;
				clipDz0 = z0 - z2;
				clipDz1 = z1 - z2;
				clipDy0 = y0 - y2;
				clipDy1 = y1 - y2;
				int ratio0 = GameLoop.divFixed(clipNear = 256 - z2, clipDz0);
				int ratio1 = GameLoop.divFixed(clipNear, clipDz1);
				x0 = GameLoop.scaleLong(clipDx0, ratio0) + x2;
				x1 = GameLoop.scaleLong(clipDx1, ratio1) + x2;
				y0 = GameLoop.scaleLong(clipDy0, ratio0) + y2;
				y1 = GameLoop.scaleLong(clipDy1, ratio1) + y2;
				z0 = 256;
				z1 = 256;
			} else if (z1 < 256 && z2 < 256) {
				clipDx0 = x1 - x0;
				clipDx1 = x2 - x0;
				clipDz0 = z1 - z0;
				clipDz1 = z2 - z0;
				clipDy0 = y1 - y0;
				clipDy1 = y2 - y0;
				int ratio0 = GameLoop.divFixed(clipNear = 256 - z0, clipDz0);
				int ratio1 = GameLoop.divFixed(clipNear, clipDz1);
				x1 = GameLoop.scaleLong(clipDx0, ratio0) + x0;
				x2 = GameLoop.scaleLong(clipDx1, ratio1) + x0;
				y1 = GameLoop.scaleLong(clipDy0, ratio0) + y0;
				y2 = GameLoop.scaleLong(clipDy1, ratio1) + y0;
				z2 = 256;
				z1 = 256;
			} else if (z0 < 256 && z2 < 256) {
				clipDx0 = x0 - x1;
				clipDx1 = x2 - x1;
				clipDz0 = z0 - z1;
				clipDz1 = z2 - z1;
				clipDy0 = y0 - y1;
				clipDy1 = y2 - y1;
				int ratio0 = GameLoop.divFixed(clipNear = 256 - z1, clipDz0);
				int ratio1 = GameLoop.divFixed(clipNear, clipDz1);
				x0 = GameLoop.scaleLong(clipDx0, ratio0) + x1;
				x2 = GameLoop.scaleLong(clipDx1, ratio1) + x1;
				y0 = GameLoop.scaleLong(clipDy0, ratio0) + y1;
				y2 = GameLoop.scaleLong(clipDy1, ratio1) + y1;
				z2 = 256;
				z0 = 256;
			} else if (z0 < 256) {
				clipDx0 = x1 - x0;
				clipDx1 = x2 - x0;
				clipDz0 = z1 - z0;
				clipDz1 = z2 - z0;
				clipDy0 = y1 - y0;
				clipDy1 = y2 - y0;
				int ratio0 = GameLoop.divFixed(clipNear = 256 - z0, clipDz0);
				int ratio1 = GameLoop.divFixed(clipNear, clipDz1);
				clippedPolygon[0] = GameLoop.scaleLong(clipDx0, ratio0) + x0;
				clippedPolygon[3] = x0 + GameLoop.scaleLong(clipDx1, ratio1);
				clippedPolygon[6] = x2;
				clippedPolygon[2] = GameLoop.scaleLong(clipDy0, ratio0) + y0;
				clippedPolygon[5] = GameLoop.scaleLong(clipDy1, ratio1) + y0;
				clippedPolygon[8] = y2;
				clippedPolygon[1] = 256;
				clippedPolygon[4] = 256;
				clippedPolygon[7] = z2;
				clippedPolygon[9] = polygonData[9];
				x0 = clippedPolygon[0];
				z0 = clippedPolygon[1];
				y0 = clippedPolygon[2];
				drawPolygon(clippedPolygon, false);
			} else if (z1 < 256) {
				clipDx0 = x0 - x1;
				clipDx1 = x2 - x1;
				clipDz0 = z0 - z1;
				clipDz1 = z2 - z1;
				clipDy0 = y0 - y1;
				clipDy1 = y2 - y1;
				int ratio0 = GameLoop.divFixed(clipNear = 256 - z1, clipDz0);
				int ratio1 = GameLoop.divFixed(clipNear, clipDz1);
				clippedPolygon[0] = GameLoop.scaleLong(clipDx0, ratio0) + x1;
				clippedPolygon[3] = x1 + GameLoop.scaleLong(clipDx1, ratio1);
				clippedPolygon[6] = x2;
				clippedPolygon[2] = GameLoop.scaleLong(clipDy0, ratio0) + y1;
				clippedPolygon[5] = GameLoop.scaleLong(clipDy1, ratio1) + y1;
				clippedPolygon[8] = y2;
				clippedPolygon[1] = 256;
				clippedPolygon[4] = 256;
				clippedPolygon[7] = z2;
				clippedPolygon[9] = polygonData[9];
				x1 = clippedPolygon[0];
				z1 = clippedPolygon[1];
				y1 = clippedPolygon[2];
				drawPolygon(clippedPolygon, false);
			} else if (z2 < 256) {
				clipDx0 = x0 - x2;
				clipDx1 = x1 - x2;
				clipDz0 = z0 - z2;
				clipDz1 = z1 - z2;
				clipDy0 = y0 - y2;
				clipDy1 = y1 - y2;
				int ratio0 = GameLoop.divFixed(clipNear = 256 - z2, clipDz0);
				int ratio1 = GameLoop.divFixed(clipNear, clipDz1);
				clippedPolygon[0] = GameLoop.scaleLong(clipDx0, ratio0) + x2;
				clippedPolygon[3] = x2 + GameLoop.scaleLong(clipDx1, ratio1);
				clippedPolygon[6] = x1;
				clippedPolygon[2] = GameLoop.scaleLong(clipDy0, ratio0) + y2;
				clippedPolygon[5] = GameLoop.scaleLong(clipDy1, ratio1) + y2;
				clippedPolygon[8] = y1;
				clippedPolygon[1] = 256;
				clippedPolygon[4] = 256;
				clippedPolygon[7] = z1;
				clippedPolygon[9] = polygonData[9];
				x2 = clippedPolygon[0];
				z2 = clippedPolygon[1];
				y2 = clippedPolygon[2];
				drawPolygon(clippedPolygon, false);
			}
		}
		// 0x20000 and 0x10000 each limit the sprite to one driving direction. 0x8000 chooses
		// whether directions 1 and 3 or 0 and 2 count, and mirrored inverts that choice. All three
		// depths must be at least 256 before dividing.
		if ((flagWords[10] & 0x1000) != 0) {
			// Textured quad drawn as a perspective sprite, optionally only for one driving direction
			if (((flagWords[10] & 0x20000) == 0
					|| ((flagWords[10] & 0x8000) != 0 ? !((player.facing == 1 || player.facing == 3) ^ mirrored) : !((player.facing == 0 || player.facing == 2) ^ mirrored)))
					&& ((flagWords[10] & 0x10000) == 0 || ((flagWords[10] & 0x8000) != 0
					? ((player.facing != 1 && player.facing != 3 ? 0 : 1) ^ (!mirrored ? 1 : 0)) == 0
					: ((player.facing != 0 && player.facing != 2 ? 0 : 1) ^ (!mirrored ? 1 : 0)) == 0)) && (z0 >= 256 && z1 >= 256 && z2 >= 256)) {
				// Only vertices 0 and 1 are projected. The lower corner under vertex 0 is the
				// fourth corner of a parallelogram, y2 + y0 - y1, at depth z0. Adding 427 centres
				// x on the 854-pixel width used by the bounds test below.
				int projX0 = projectionScale * x0 / z0 + 427;
				int projTop0 = x - projectionScale * y0 / z0;
				int projX1 = projectionScale * x1 / z1 + 427;
				int projTop1 = x - projectionScale * y1 / z1;
				int projBottom1 = x - projectionScale * y2 / z1;
				int projBottom0 = x - (y2 + y0 - y1) * projectionScale / z0;
				// With 0x400, the sprite is skipped unless vertex 0 projects left of vertex 1.
				if ((flagWords[10] & 0x400) == 0 || projX0 < projX1) {
					int flip = 0;
					if ((flagWords[10] & 0x4000) != 0) {
						flip = 1;
					}
					int drawBottom1;
					int drawX1;
					int drawTop0;
					// Edges are passed left to right; swapping them toggles flip so the texture
					// keeps its orientation.
					if (projX0 > projX1) {
						drawBottom1 = projBottom1;
						drawX1 = projX0;
						flip = flip == 0 ? 1 : 0;
						drawTop0 = projTop1;
						projTop1 = projTop0;
					} else {
						drawBottom1 = projBottom0;
						drawX1 = projX1;
						projBottom0 = projBottom1;
						projX1 = projX0;
						drawTop0 = projTop0;
					}
					// polygon[9] packs the texture in bits 0 to 7, the palette in bits 8 to 14 and
					// the frame in bits 16 to 23.
					int textureId = flagWords[9] & 0xff;
					int frame = flagWords[9] >> 16 & 0xff;
					int palette = flagWords[9] >> 8 & 0x7f;
					altSprites[textureId].setPalette(palette);
					try {
						altSprites[textureId].drawStrip(GameLoop.graphics, frame, projX1, drawX1, drawTop0, projTop1, projBottom0, drawBottom1, flip != 0 ? 1 : 0);
					} catch (Exception e) {
					}
				}
			}
		} else {
			// Fog grows with depth between fogStart and fogEnd
			if (z0 != lastPolygon[1]) {
				if (z0 > fogStart) {
					fogAmount = (z0 - fogStart << 8) / (fogEnd - fogStart);
				} else {
					fogAmount = 0;
				}
			}
			polygonColor = flagWords[9];
			if (fogAmount != 0) {
				// Flags 0x200 or 0x80 fade toward fogColorAlt instead of fogColor.
				if ((flagWords[10] & 0x200) == 0 && (flagWords[10] & 0x80) == 0) {
					polygonColor = blendColor(fogColor, polygonColor, fogAmount);
				} else {
					polygonColor = blendColor(fogColorAlt, polygonColor, fogAmount);
				}
			}
			GameLoop.graphics.setColor(polygonColor);
			int clipped = 0;
			// If any vertex has hudY + y below zero, drawing is held to the top
			// topDrawnY rows, and the clip is reset after the fill.
			if (topDrawnY > 0 && (hudY + y0 < 0 || hudY + y1 < 0 || hudY + y2 < 0)) {
				GameLoop.setClipRect(GameLoop.graphics, 0, 0, 854, topDrawnY);
				clipped = 1;
			}
			// Only reproject vertices that changed since the previous polygon
			if (x0 != lastPolygon[0] || z0 != lastPolygon[1]) {
				screenX0 = x0 * projectionScale / z0 + 427;
			}
			if (y0 != lastPolygon[2] || z0 != lastPolygon[1]) {
				screenY0 = x - y0 * projectionScale / z0;
			}
			if (x1 != lastPolygon[3] || z1 != lastPolygon[4]) {
				screenX1 = projectionScale * x1 / z1 + 427;
			}
			if (y1 != lastPolygon[5] || z1 != lastPolygon[4]) {
				screenY1 = x - y1 * projectionScale / z1;
			}
			// Flag 4 draws a line from vertex 0 to vertex 1, and vertex 2 is not projected.
			if ((flagWords[10] & 4) == 0) {
				if (x2 != lastPolygon[6] || z2 != lastPolygon[7]) {
					screenX2 = projectionScale * x2 / z2 + 427;
				}
				if (y2 != lastPolygon[8] || z2 != lastPolygon[7]) {
					screenY2 = x - y2 * projectionScale / z2;
				}
			}
			if ((flagWords[10] & 4) != 0) {
				GameLoop.fillClipRect(GameLoop.graphics, screenX0, screenY0, screenX1, screenY1);
			} else {
				GameLoop.setGraphics(GameLoop.graphics);
				int minX;
				if (screenX0 < screenX1) {
					minX = screenX0;
				} else {
					minX = screenX1;
				}
				if (minX >= screenX2) {
					minX = screenX2;
				}
				int maxX;
				if (screenX0 > screenX1) {
					maxX = screenX0;
				} else {
					maxX = screenX1;
				}
				if (maxX <= screenX2) {
					maxX = screenX2;
				}
				int minY;
				if (screenY0 < screenY1) {
					minY = screenY0;
				} else {
					minY = screenY1;
				}
				if (minY >= screenY2) {
					minY = screenY2;
				}
				int maxY;
				if (screenY0 > screenY1) {
					maxY = screenY0;
				} else {
					maxY = screenY1;
				}
				int bottom = maxY <= screenY2 ? screenY2 : maxY;
				// The fill is skipped when the bounding box lies wholly outside 854 by 480.
				if (maxX >= 0 && minX <= 854 && bottom >= 0 && minY <= 480) {
					GameLoop.drawRegion(screenX0, screenY0, screenX1, screenY1, screenX2, screenY2);
				}
			}
			// A line (flag 4) did not project vertex 2, so its cached slots stay as they were.
			copyPolygon(polygonData, lastPolygon, 0, 0, (flagWords[10] & 4) != 0 ? 6 : 10);
			if (clipped != 0) {
				setDefaultViewport();
			}
		}
	}

	/**
	 * Always writes from dst index 0; the fourth argument is not read, and any exception from the
	 * copy is swallowed.
	 */
	private static void copyPolygon(int[] src, int[] dst, int srcPos, int ignored, int length) {
		try {
			GameLoop.arrayCopy(src, srcPos, dst, 0, length);
		} catch (Exception e) {}
	}

	private static void copyShortArray(short[] src, short[] dst, int srcPos, int ignored, int length) {
		try {
			GameLoop.arrayCopy(src, srcPos, dst, 0, 11);
		} catch (Exception e) {}
	}

	// Draws the stat bars of the selected car, comparing the current and the next upgrade level.
	private static void drawCarStats(int[][] upgrades) {
		int panelX = GameLayout.panelX + 218;
		if (screenId == 76) {
			panelX += GameLayout.menuX + 225;
		}
		int panelY = GameLayout.menuY + 270;
		if (screenId == 76) {
			panelY += GameLayout.dialogY + 10;
		}
		int[] nextStats = new int[6];
		int[] currentStats = new int[6];
		int textX = panelX + 3;
		int textY = panelY + 3;
		drawHighlightBox(panelX, panelY, 178, 255, 220, 2236962, true);
		// Upgrade row level - 1 holds a level's values, level 0 means no upgrade, and the preview
		// level stops at upgrades.length.
		byte level = heroNames[itemIndex];
		int nextLevel;
		if (upgrades != null) {
			if (level < upgrades.length) {
				nextLevel = level + 1;
			} else {
				nextLevel = level;
			}
		} else {
			nextLevel = level;
		}
		nextStats[1] = currentStats[1] = menuItemsAlt[itemIndex].baseSpeed;
		if (upgrades != null) {
			if (nextLevel != 0) {
				nextStats[1] += GameLoop.toFixed(upgrades[nextLevel - 1][3]);
			}
			if (level != 0) {
				currentStats[1] += GameLoop.toFixed(upgrades[level - 1][3]);
			}
		}
		// Every stat is scaled to the 172-pixel bar; speed and grip are scaled against
		// maxSpeedStat and maxHandlingStat.
		currentStats[1] = currentStats[1] * 172 / maxSpeedStat;
		nextStats[1] = nextStats[1] * 172 / maxSpeedStat;
		// Acceleration is shown as 80000 over the time: a time of 1000 gives 80, then a bar of 137
		// pixels.
		nextStats[2] = currentStats[2] = 80000 / menuItemsAlt[itemIndex].getSpeedAt(0);
		if (upgrades != null) {
			if (nextLevel != 0) {
				nextStats[2] = 80000 / menuItemsAlt[itemIndex].getSpeedAt(upgrades[nextLevel - 1][5]);
			}
			if (level != 0) {
				currentStats[2] = 80000 / menuItemsAlt[itemIndex].getSpeedAt(upgrades[level - 1][5]);
			}
		}
		currentStats[2] = currentStats[2] * 172 / 100;
		nextStats[2] = nextStats[2] * 172 / 100;
		int currentTopGear = menuItemsAlt[itemIndex].attackStats[menuItemsAlt[itemIndex].attackStats.length - 1];
		int nextTopGear;
		if (upgrades != null) {
			// Column 7 is a percent bonus on the top gear, so 10 turns 200 into 220.
			nextTopGear = nextLevel != 0 ? (upgrades[nextLevel - 1][7] + 100) * currentTopGear / 100 : currentTopGear;
			if (level != 0) {
				currentTopGear = currentTopGear * (upgrades[level - 1][7] + 100) / 100;
			}
		} else {
			nextTopGear = currentTopGear;
		}
		currentStats[3] = toKmh(currentTopGear) * 172 / 500;
		nextStats[3] = toKmh(nextTopGear) * 172 / 500;
		nextStats[4] = currentStats[4] = menuItemsAlt[itemIndex].lastLaneDelta;
		if (upgrades != null) {
			if (nextLevel != 0) {
				nextStats[4] = nextStats[4] * (upgrades[nextLevel - 1][6] + 100) / 100;
			}
			if (level != 0) {
				currentStats[4] = currentStats[4] * (upgrades[level - 1][6] + 100) / 100;
			}
		}
		currentStats[4] = currentStats[4] * 172 / maxHandlingStat;
		nextStats[4] = nextStats[4] * 172 / maxHandlingStat;
		nextStats[5] = currentStats[5] = menuItemsAlt[itemIndex].segmentLengths[15];
		if (upgrades != null) {
			if (nextLevel != 0) {
				int value = nextStats[5];
				nextStats[5] = (upgrades[nextLevel - 1][4] + 100) * value / 100;
			}
			if (level != 0) {
				int value = currentStats[5];
				currentStats[5] = (upgrades[level - 1][4] + 100) * value / 100;
			}
		}
		currentStats[5] = currentStats[5] * 172 / 1000;
		nextStats[5] = nextStats[5] * 172 / 1000;
		// Index 0 of both arrays is unused.
		for (int stat = 1; stat < nextStats.length; stat++) {
			fonts[1].setPalette(0);
			drawTextId(barLabelIds[stat], 1, textX, textY, 20);
			textY += 25;
			int current = currentStats[stat];
			int shown = nextStats[stat];
			int diff = shown - current;
			int diffColor;
			// A loss shows the next value in grey with the drop in red; a gain shows the current
			// value in grey with the rise in green.
			if (current > shown) {
				diff = current - shown;
				diffColor = 16711680;
			} else {
				shown = current;
				diffColor = 65280;
			}
			GameLoop.setColor(0);
			clipAndDraw(textX, textY, 172, 4);
			GameLoop.setColor(10526880);
			clipAndDraw(textX, textY, shown, 4);
			if (diff > 0) {
				GameLoop.setColor(diffColor);
				clipAndDraw(textX + shown, textY, diff, 4);
			}
			textY += 30;
		}
	}

	/**
	 * Each non-null source row gets a fresh array, so dst shares no rows with src. Null rows leave
	 * dst untouched, and dst must be at least as long as src.
	 */
	private static void copyShorts2D(short[][] src, short[][] dst) {
		int length = src.length;
		for (int row = 0; row < length; row++) {
			if (src[row] != null) {
				dst[row] = new short[src[row].length];
				short[] srcRow = src[row];
				short[] dstRow = dst[row];
				try {
					GameLoop.arrayCopy(srcRow, 0, dstRow, 0, srcRow.length);
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Same deep copy one level up: each table gets a new row array before its rows are copied.
	 */
	private static void copyShorts3D(short[][][] src, short[][][] dst) {
		int length = src.length;
		for (int table = 0; table < length; table++) {
			if (src[table] != null) {
				dst[table] = new short[src[table].length][];
				copyShorts2D(src[table], dst[table]);
			}
		}
	}

	// Handles confirm and scroll keys of a selection list; returns true when the selection is confirmed.
	private static boolean handleSelectionInput(int slot, int count, int prevKey1, int prevKey2, int nextKey1, int nextKey2, boolean unused) {
		boolean confirmed;
		// While inputLocked is set, no key is read and no state changes.
		if (blinkOn) {
			confirmed = false;
		} else if (readyFlag && (GameLoop.isKeyPressed(5) || GameLoop.isKeyPressed(11) || GameLoop.isKeyPressed(Flags.enabled ? 18 : 19))) {
			if (!skipConfirmSound && isFinished && screenId != 81 && screenId != 77 && screenId != 47 && screenId != 49) {
				try {
					// At most one sound plays: the pending one first, then sound 10 for an
					// unlocked car in slot 0, otherwise 12.
					if (screenId != 45 && resumeMusicPending) {
						resumeMusicPending = false;
						SoundEffects.playSound(0, 0, 0);
					} else if (slot == 0 && carUnlocked != null && screenId != 14 && carUnlocked[cursorPositions[slot]] == 1) {
						SoundEffects.playSound(10, 1, 1);
					} else if (screenId != 49) {
						SoundEffects.playSound(12, 1, 1);
					}
				} catch (Exception e) {}
			}
			if (skipConfirmSound) {
				skipConfirmSound = false;
			}
			confirmed = true;
		} else {
			int changed;
			// A key state below zero counts as pressed. Previous and next are checked separately,
			// so both can apply in one call.
			if (GameLoop.keyState[prevKey1] >= 0 && GameLoop.keyState[prevKey2] >= 0) {
				changed = 0;
			} else {
				// The keys step the slot's own index, which is the row chosen; the wrap below
				// applies in every state.
				cursorPositions[slot] = cursorPositions[slot] - 1;
				cursorMoved[slot] = true;
				selectionConfirmed = false;
				changed = 1;
			}
			if (GameLoop.keyState[nextKey1] < 0 || GameLoop.keyState[nextKey2] < 0) {
				cursorPositions[slot] = cursorPositions[slot] + 1;
				cursorMoved[slot] = true;
				selectionConfirmed = false;
				changed = 1;
			}
			// Wrap the selection around the list
			if (cursorPositions[slot] < 0) {
				cursorPositions[slot] = count - 1;
			}
			if (cursorPositions[slot] > count - 1) {
				cursorPositions[slot] = 0;
			}
			// The list's view (actionCount) starts at the chosen row, or at the last full page
			// when the row is on it, and the chosen row is drawn apart (dirty).
			if (changed != 0 && screenId != 22 && screenId != 49) {
				actionCount = Math.max(0, Math.min(cursorPositions[slot], itemIds.length - pageFrames[currentLayer].length));
				dirty = true;
			}
			if (changed != 0 && screenId != 12) {
				SoundEffects.playSound(11, 1, 1);
			}
			// Runs on every call that does not confirm, even when no key moved.
			updateSelection(slot);
			confirmed = false;
		}
		return confirmed;
	}

  static int fadeState;
  static int pendingEvent;
  static boolean followHidden;
  private static int heightOffset;
  private static int[] baseIndex;
  private static int[] baseX2;
  private static int[] baseY2;
  private static int[] baseZ;
  private static int[] statTableO;
  private static int[] depthScales;
  private static int[] statTableQ;
  private static Racer[] sortedSprites;
  static MusicPlayer instance;
  private static int markerFlag;
  private static int hasSpecial;
  private static byte[] streamData;
  private static int readLimit;
  static int translateY;

  // Projects the racer into screen space and, if requested, inserts it into the depth-sorted draw lists.
  private static boolean projectSprite(Racer r, int dist, int yOffset, int scale, boolean addToList)
  {
    int y = r.age;

    if ((r.kind2 != 0) && (player.trackPos >= circuitLength[player.trackIndex]) && (cameraMode < 0))
    {
      int slot = cameraMode >= 0 ? 1 : 0;
      // Shift binds looser than + and -, so the whole sum is shifted: dist 2, base 5, length 6
      // gives (2+5-6)<<11 = 2048.
      int through = dist + baseIndex[slot] - circuitLength[player.trackIndex] << 11;
      through += -heightOffset;
      int orient = cameraAngle;
      int dir = 0;
      int dx = 0;

      // Any facing outside 0 to 3 leaves dir and dx at 0, so both rotated coordinates come out 0.
      switch (player.facing)
      {
      case 0:
        dir = sinFixed(orient - 512);
        dx = sinTableLookup(orient - 512);
        break;
      case 1:
        dir = cachedSin;
        dx = cachedCos;
        break;
      case 2:
        dir = sinFixed(orient + 512);
        dx = sinTableLookup(orient + 512);
        break;
      case 3:
        dir = sinFixed(orient + 1024);
        dx = sinTableLookup(orient + 1024);
        break;
      }

      through += scale;
      int n = roundFixed(through * dir + yOffset * dx);
      int t = roundFixed(through * dx - yOffset * dir);
      int d = n - offsetX;
      int h = t - offsetY;
      int u = y - depthBase;
      // A depth at or below zero is not drawn, which also keeps the divisions below from dividing
      // by zero.
      if (h <= 0) {
        return false;
      }
      r.screenX = (427 + d * projectionScale / h);
      r.screenY = (screenCenterY - u * projectionScale / h);
      r.stageIndex = toFixed(850) / h;
      r.baseY = r.screenY;
    } else {
      // The per-distance tables are only read for dist 0 to 8.
      if ((dist >= 9) || (dist < 0))
      {
        return false;
      }

      int s = baseY2[dist] + roundFixed(depthScales[dist] * scale);
      // Same guard as above: no projection when the depth is zero or negative.
      if (s <= 0) {
        return false;
      }
      int sx = roundFixed(statTableO[dist] * scale) + yOffset + baseX2[dist];
      int sy = roundFixed(statTableQ[dist] * scale) + baseZ[dist];
      r.screenX = (427 + sx * projectionScale / s);
      r.baseY = (screenCenterY - sy * projectionScale / s);
      r.screenY = (y == 0 ? r.baseY : screenCenterY - (y + sy) * projectionScale / s);
      r.stageIndex = (toFixed(850) / s);
    }

    if (addToList)
    {
      // The draw key is clamped so these actors never sort past 4608.
      if ((r.kind2 != 0) && (r.stageIndex > 4608))
      {
        r.stageIndex = 4608;
      }

      if ((dist >= 0) && (dist < bucketCounts.length) && (r.kind2 != 0))
      {
        int n = bucketCounts[dist];
        Racer[] curList = actorGrid[dist];
        // When the slot list is full the racer is not listed, yet the method still returns true.
        if (n < curList.length)
        {
          int idx = 0;

          // Stopping only at a strictly larger key keeps the list ascending and places new equal
          // keys after older ones.
          while ((idx < n) && (curList[idx].stageIndex <= r.stageIndex)) {
            idx++;
          }

          for (int j = n; j > idx; j--) {
            curList[j] = curList[(j - 1)];
          }

          curList[idx] = r;
          bucketCounts[dist] = (short)(bucketCounts[dist] + 1);
        }
      }
      else
      {
        int idx = 0;

        while ((idx < sortedSpriteCount) && (sortedSprites[idx].stageIndex <= r.stageIndex)) {
          idx++;
        }

        // No capacity check here: sortedSprites must have room at index sortedSpriteCount.
        for (int j = sortedSpriteCount; j > idx; j--) {
          sortedSprites[j] = sortedSprites[(j - 1)];
        }

        sortedSprites[idx] = r;
        sortedSpriteCount = (short)(sortedSpriteCount + 1);
      }
    }

    return true;
  }

  private static int[] readIndexTable(byte[] data, int pos, boolean decrypt)
  {
    int len = data.length - pos;
    streamData = data;
    readPos2 = pos;
    readLimit = (len + pos);
    ensureAvailable(1);
    // The count is one unsigned byte, so a table holds 0 to 255 entries.
    int count = streamData[(readPos2++)] & 0xFF;
    int[] table = new int[count];
    for (int i = 0; i < count; i++)
    {
      ensureAvailable(2);
      int value = 0;
      for (int j = 0; j < 2; j++)
      {
        value |= (streamData[(readPos2++)] & 0xFF) << shiftTable[j];
      }
      table[i] = value;
    }
    if (1 != 0)
    {
      // Every third entry indexes bonusFlags and must be below its length.
      for (int i = 0; i < count; i += 3) {
        bonusFlags[table[i]] = true;
      }
    }
    streamData = null;
    return table;
  }

  private static void clearTask()
  {
    instance = null;
  }

  private static boolean hasMarker(int levelIndex)
  {
    boolean returnValue = false;
    for (int i = 0; i < tileData[levelIndex].length; i++)
    {
      if (tileData[levelIndex][i] == 99)
      {
        markerFlag = (hasSpecial = 1);
        returnValue = true;

        break;
      }
    }

    return returnValue;
  }

  static final boolean isLoaded()
  {
    return (instance == null) || (instance.isDone());
  }

  private static boolean readLevelIndex(int levelIndex)
  {
    byte level = 0;
    for (int i = 0; i < tileData[levelIndex].length; i++)
    {
      // Bytes are signed, so negative values also qualify; the last one found wins.
      if (tileData[levelIndex][i] <= 5)
      {
        level = tileData[levelIndex][i];
      }
    }

    boolean returnValue;
    // A level of 0 returns false and leaves difficulty unchanged.
    if (level != 0)
    {
      difficulty = level;

      returnValue = true;
    }
    else {
      returnValue = false;
    }

    return returnValue;
  }

  // Converts metres to feet unless metric units are in use.
  private static int scaleCoord(int c)
  {
    // 3937/1200 is about 3.28 feet per metre: 100 gives 328. c above about 545000 overflows int.
    return flagVisible ? c : c * 3937 / 1200;
  }

    static long stateStartTime;
    static long stateElapsedTime;
    static int nextScreenId;
    static int menuIndex;
    static int selectedTrack;
    static int cursorY;
    static boolean paused;
    static int cursorX;
    static int[] levelLapCounts;
    static int scrollOffset;
    private static int meterMax;
    private static int colorPrimary;
    private static int labelIndexA;
    private static int labelIndexB;
    static int hitCounter;
    static int[][] cellXs;
    static int distance;
    static long startTimeMs;
    static int altPower;
    static int blinkCounter;
    static int dangerTimer;
    private static int messageTimer2;
    private static int[] lapOffsets;
    static int trackCount;
    static int currentLap;

    /**
     * Draws the HUD overlay for the current screen and race mode, and registers touch regions. It
     * also advances per-frame state: dangerTimer and messageTimer2 count down by frameDelta,
     * gaugeNeedle and barPos step one pixel toward their targets, and dirtyFlag, hudDirty and
     * debugFlag are cleared. It must therefore run exactly once per frame.
     */
    private static void drawHud() {
        // Screens 84 and 88 play the song until it is done, then hold its current frame at the
        // screen centre (427, 240).
        if (screenId == 84 || screenId == 88) {
            if (instance != null) {
                fillRect(0, 0, 854, 480);
                if (!instance.isDone()) {
                    instance.playCurrent();
                } else {
                    instance.getSong().drawAnimFrame(graphics, instance.getTrackIndex(), instance.getCurrentValue(), 427, 240, 0);
                }
                instance.advance(frameStep);
            }
        }

        // A finished level with cellCounts 1 stops here. It gets no HUD, no touch regions and no
        // debugFlag reset.
        if (isFinished2 && cellCounts[levelIndex] == 1) {
            return;
        }

        // Letterbox bars over the top and bottom of the screen
        if (cameraOffset2 > 0) {
            fillRect(0, 0, 854, 480);
            graphics.setColor(colorPrimary);
            clipAndDraw(0, 0, 854, 0);
            graphics.setColor(0x000000);
            fillRectangle(0, 0, 854, cameraOffset2);
            fillRectangle(0, 480 - cameraOffset2, 854, cameraOffset2);
            dirtyFlag = false;

            // The scroll animation is skipped on screen 89 and whenever cameraMode is positive.
            if (screenId != 89 && cameraMode <= 0) {
                animateScroll();
            }

            fillRect(0, 0, 854, 480);
        } else {
            if (!isFinished2 && awaitingAction) {
                int speed = absInt(toDisplaySpeed(player.speed));
                fillRect(0, 0, 854, 480);

                // Draw HUD bar
                sprites[42].setPalette(0);
                sprites[42].drawFrame(graphics, 0, 734, 0, 0);
                renderer.queueBox(784, 0, 70, 70, 0, 57, 0, 0, true);
                // Only modes 18, 19, 9 and 1 show the base-speed bar.
                if ((18 == mode ? 1 : (mode == 19 ? 1 : (mode == 9 ? 1 : (mode == 1 ? 1 : 0)))) != 0) {
                    sprites[42].drawFrame(graphics, 33, 734, 0, 0);
                    // Width is baseSpeed * 115 / 100 truncated, e.g. baseSpeed 50 gives 57 px and
                    // 100 gives 115 px. The intermediate product stays in int range only for
                    // baseSpeed up to 18673.
                    int barWidth = player.baseSpeed * 115 * 1000 / 100 / 1000;
                    // Any positive baseSpeed shows at least one pixel.
                    if (barWidth == 0 && player.baseSpeed > 0) {
                        barWidth = 1;
                    }

                    // The clip grows leftward from x 845, so the bar fills right to left.
                    setClip(845 - barWidth, 0, barWidth, 480);
                    sprites[42].drawFrame(graphics, 34, 734, 0, 0);
                    setClip(0, 0, 854, 480);
                    // Flashes two frames on and two off while flashTimer runs and baseSpeed is
                    // positive.
                    if (flashTimer > 0 && player.baseSpeed > 0 && frameCount % 4 < 2) {
                        sprites[42].drawFrame(graphics, 28, 734, 0, 0);
                    }
                }

                // Unit label; the Turkish and Russian builds have their own frames
                int unitFrame = 22;
                if (flagVisible) {
                    // languageCode must be non-null whenever flagVisible is set.
                    if (languageCode.equals("/TR")) {
                        unitFrame = 25;
                    } else if (languageCode.equals("/RU")) {
                        unitFrame = 26;
                    }
                } else {
                    unitFrame = 21;
                }

                sprites[42].drawFrame(graphics, unitFrame, 709, 0, 0);
                labelIndexB = labelIndexA;
                // Digits are drawn right to left from x 796. Frame n+1 holds digit n, and each
                // step moves left by that digit's rect X plus a 2 px gap. Speed 123 draws 3, then
                // 2, then 1. Speeds of 1000 or more show only their last three digits.
                int digitX = 796;
                sprites[42].drawFrame(graphics, speed % 10 + 1, digitX, 75, 0);
                if (speed > 9) {
                    int digit = speed / 10 % 10 + 1;
                    digitX -= sprites[42].getRectX(digit) + 2;
                    sprites[42].drawFrame(graphics, digit, digitX, 75, 0);
                }

                if (speed > 99) {
                    int digit = speed / 100 % 10 + 1;
                    digitX -= sprites[42].getRectX(digit) + 2;
                    sprites[42].drawFrame(graphics, digit, digitX, 75, 0);
                }

                if (cameraMode <= 0 && screenId != 71) {
                    animateScroll();
                }
            }

            fillRect(0, 0, 854, 480);
            if (mode == 1) {
                fonts[0].setPalette(1);
                drawLabel(formatMoney(gold), 0, 844, 160, 24);
            }

            if (screenId == 84 && mode == 5) {
                int blink;
                if (dangerTimer > 0) {
                    dangerTimer -= frameDelta;
                    // Blinks two frames on and two off of blinkCounter while dangerTimer runs.
                    // Frame 46 replaces 29 in the blink phase.
                    blink = blinkCounter % 4 < 2 ? 1 : 0;
                } else {
                    blink = 0;
                }
                sprites[43].drawFrame(graphics, blink == 0 ? 29 : 46, 377, 55, 0);
                byte target = carTimerLimit[levelIndex];
                fonts[0].setPalette(blink == 0 ? 1 : 2);
                drawLabel(new StringBuilder().append("").append(coinCount).append("/").append(target).toString(), 0, 475 + 3, 60 + 5, 24);
            } else if (screenId == 84 && mode == 19) {
                int blink;
                if (dangerTimer > 0) {
                    dangerTimer -= frameDelta;
                    blink = blinkCounter % 4 < 2 ? 1 : 0;
                } else {
                    blink = 0;
                }

                sprites[43].drawFrame(graphics, blink == 0 ? 30 : 47, 377, 55, 0);
                // Below a hitCounter of 2000 the counter blinks on its own, whatever dangerTimer
                // says.
                int palette = hitCounter < 2000 ? (blinkCounter % 4 < 2 ? 1 : 0) : blink;
                byte target = carTimerLimit[levelIndex];
                fonts[0].setPalette(palette == 0 ? 1 : 2);
                drawLabel(new StringBuilder().append("").append(coinCount).append("/").append(target).toString(), 0, 475 + 3, 60 + 5, 24);
            } else if (mode == 23) {
                int animIndex;
                if (bonusTimer > 0) {
                    int frame = frameCount / 2 % sprites[43].getAnimFlag(3);
                    sprites[43].drawAnimFrame(graphics, 3, frame, 427, 180, 0);
                    frame = frameCount / 2 % sprites[43].getAnimFlag(4);
                    sprites[43].drawAnimFrame(graphics, 4, frame, 427, 120, 0);
                    renderer.setOffsets(0, GameLayout.bounceOffsetX, GameLayout.bounceOffsetX, GameLayout.bounceOffsetX, GameLayout.bounceOffsetX);
                    renderer.queueBox(397, 160, 60, 40, 0, 55, 0, 0, true);
                    renderer.resetOffsets();
                    animIndex = 2;
                } else if (endFlag) {
                    animIndex = 2;
                } else {
                    animIndex = 0;
                }

                sprites[43].drawFrame(graphics, 9, 427, 120, 0);
                sprites[43].drawFrame(graphics, 13, 427, 120, 0);
                // Bar width is barWidthBase * 123 / 100, so 100 fills the full 123 px from x 367
                // and 50 gives 61 px.
                fillRect(367, 120, barWidthBase * 123 / 100, 18);
                sprites[43].drawFrame(graphics, 10, 427, 120, 0);
                fillRect(0, 0, 854, 480);
                int frame = frameCount / 2 % sprites[43].getAnimFlag(animIndex);
                sprites[43].drawAnimFrame(graphics, animIndex, frame, 427, 120, 0);
            } else if (screenId == 84 && mode == 20) {
                sprites[42].drawFrame(graphics, 31, 360, 124, 0);
                byte target = carTimerLimit[levelIndex];
                fonts[0].setPalette(1);
                // The shown count is capped at the target.
                drawLabel(new StringBuilder().append("").append(Math.min(rankValue, target)).append("/").append(target).toString(), 0, 420, 145 - 8, 33);
            } else if (screenId == 84 && mode == 21) {
                sprites[43].drawFrame(graphics, 31, 102, 15, 0);
                int limitMs = carTimerLimit[levelIndex] * 1000;
                if (limitMs % 1000 > 0) {
                    limitMs += 1000;
                }

                long elapsed = lastTime;
                // The clock never passes the level's limit.
                if (elapsed > limitMs) {
                    elapsed = limitMs;
                }

                // Milliseconds split into two-digit minutes and seconds, e.g. 754000 gives 12:34.
                // The minute digits are only valid below 100 minutes.
                int seconds = (int) (elapsed % 60000L / 1000L);
                int minutes = (int) (elapsed / 60000L);
                sprites[45].setPalette(0);
                short targetSpeed = checkpointTimes[2][levelIndex];
                // The clock blinks, three frames on and three off, once speed reaches the level's
                // target in checkpointTimes[2].
                if (absInt(toDisplaySpeed(player.speed)) >= targetSpeed && blinkCounter % 6 < 3) {
                    sprites[45].setPalette(1);
                }

                sprites[45].drawFrame(graphics, 0, 362, 38, 0);
                int posX = digitOffsets[0] + 362;
                int posY = digitOffsets[1] + 38;
                sprites[45].drawFrame(graphics, minutes / 10 + 1, posX, posY, 0);
                posX = digitOffsets[2] + 362;
                posY = digitOffsets[3] + 38;
                sprites[45].drawFrame(graphics, minutes % 10 + 1, posX, posY, 0);
                posX = digitOffsets[4] + 362;
                posY = digitOffsets[5] + 38;
                sprites[45].drawFrame(graphics, seconds / 10 + 1, posX, posY, 0);
                posX = digitOffsets[6] + 362;
                posY = digitOffsets[7] + 38;
                sprites[45].drawFrame(graphics, seconds % 10 + 1, posX, posY, 0);
            } else if (screenId == 84 && mode == 7) {
                if (distance <= 20 || distance >= 70) {
                    sprites[43].drawFrame(graphics, 5, 12, 220, 0);
                }

                sprites[43].drawFrame(graphics, 6, 12, 220, 0);
                sprites[43].drawFrame(graphics, 8, 12, 220, 0);
                // The needle x runs from 111 at distance 0 through 61 at 45 to 11 at 90. Past 90
                // it is pinned at 12.
                int needleTarget = 99 - distance * 100 / 90 + 12;
                if (distance > 90) {
                    needleTarget = 12;
                }

                // The needle moves one pixel per frame towards its target
                if (gaugeNeedle < 0) {
                    gaugeNeedle = needleTarget;
                } else if (gaugeNeedle < needleTarget) {
                    gaugeNeedle++;
                } else if (gaugeNeedle > needleTarget) {
                    gaugeNeedle--;
                }

                sprites[43].drawFrame(graphics, 7, gaugeNeedle, 220, 0);
            } else if (screenId == 84 && mode == 16) {
                if (cellCounts[levelIndex] != 1 || !isFinished3) {
                    sprites[43].drawFrame(graphics, 33, 12, 220, 0);
                    sprites[43].drawFrame(graphics, 34, GameLayout.hudX + 112, GameLayout.hudY + 200, 0);
                    int needleTarget = 111 - roundFixed(sqrtFixed(divFixed(toFixed(distance), toFixed(90))) * 100);
                    // The needle never goes left of x 13, however large distance gets.
                    if (needleTarget < 13) {
                        needleTarget = 13;
                    }

                    if (gaugeNeedle < 0) {
                        gaugeNeedle = needleTarget;
                    } else if (gaugeNeedle < needleTarget) {
                        gaugeNeedle++;
                    } else if (gaugeNeedle > needleTarget) {
                        gaugeNeedle--;
                    }

                    sprites[43].drawFrame(graphics, 35, gaugeNeedle, 225, 0);
                }
            } else if (screenId == 84 && mode == 4) {
                sprites[43].drawFrame(graphics, 32, 283, 70, 0);
                int posX = iconOffsets[0] + 283;
                int posY = iconOffsets[1] + 70;
                sprites[44].drawFrame(graphics, currentLap + 0, posX, posY, 0);
                posX = iconOffsets[2] + 283;
                posY = iconOffsets[3] + 70;
                short lapCount = checkpointTimes[0][levelIndex];
                // Total-lap frames start at 7 for a count of one. Count n uses frame n + 6.
                sprites[44].drawFrame(graphics, lapCount - 1 + 7, posX, posY, 0);
            } else if (screenId == 84 && aiCarCount > 0 && mode != 9 && mode != 18 && mode != 16 && mode != 2) {
                // Race position out of the number of cars
                sprites[44].drawFrame(graphics, 13, 310, 30, 0);
                fonts[0].setPalette(1);
                drawTextId(99, 0, 335, 20, 0);
                int posX = labelOffsets[0] + 310;
                int posY = labelOffsets[1] + 30;
                int position;
                if (isFinished2) {
                    position = altLevelValue;
                } else {
                    position = eventCode;
                }
                position += 0;
                sprites[44].drawFrame(graphics, position, posX, posY, 0);
                posX = labelOffsets[2] + 310;
                posY = labelOffsets[3] + 30;
                int total = aiCarCount;
                if (mode == 8) {
                    // Mode 8 shows altPower as the field size instead of aiCarCount.
                    total = altPower;
                }

                total += 7;
                sprites[44].drawFrame(graphics, total, posX, posY, 0);
                if (levelLapCounts[levelIndex] > 1) {
                    sprites[44].drawFrame(graphics, 14, 310, 83, 0);
                    fonts[0].setPalette(1);
                    drawTextId(98, 0, 335, 73, 0);
                    posX = lapOffsets[0] + 310;
                    posY = lapOffsets[1] + 83;
                    sprites[44].drawFrame(graphics, player.loopIndex + 0, posX, posY, 0);
                    posX = lapOffsets[2] + 310;
                    posY = lapOffsets[3] + 83;
                    sprites[44].drawFrame(graphics, levelLapCounts[levelIndex] - 1 + 7, posX, posY, 0);
                }
            } else if (mode == 22) {
                int speed = absInt(toDisplaySpeed(player.speed));
                int iconFrame = !isFinished2 && speed < cellIndex[levelIndex] && frameCount % 6 < 3 ? 4 : 3;
                sprites[43].drawFrame(graphics, iconFrame, 345, 50, 0);
                long remaining;
                // A partial second rounds up, e.g. 9500 ms shows 0:10. The clock therefore reads
                // 0:00 only once no time is left.
                if (deadlineTime % 1000L > 0L) {
                    remaining = 1000L + deadlineTime;
                } else {
                    remaining = deadlineTime;
                }

                int seconds = (int) (remaining % 60000L / 1000L);
                int minutes = (int) (remaining / 60000L);
                int palette = 0;
                if (minutes == 0 && seconds < 10) {
                    palette = 1;
                }

                if (!isFinished2 && speed < cellIndex[levelIndex] && blinkCounter % 8 < 4) {
                    // Flips palette 0 to 1 or 1 to 0 while the player is below the required speed,
                    // so the low-time colour also blinks.
                    palette = ~palette & 1;
                }

                sprites[45].setPalette(palette);
                sprites[45].drawFrame(graphics, 0, 345, 50, 0);
                int posX = digitOffsets[0] + 345;
                int posY = digitOffsets[1] + 50;
                sprites[45].drawFrame(graphics, minutes / 10 + 1, posX, posY, 0);
                posX = digitOffsets[2] + 345;
                posY = digitOffsets[3] + 50;
                sprites[45].drawFrame(graphics, minutes % 10 + 1, posX, posY, 0);
                posX = digitOffsets[4] + 345;
                posY = digitOffsets[5] + 50;
                sprites[45].drawFrame(graphics, seconds / 10 + 1, posX, posY, 0);
                posX = digitOffsets[6] + 345;
                posY = digitOffsets[7] + 50;
                sprites[45].drawFrame(graphics, seconds % 10 + 1, posX, posY, 0);
            } else if (mode == 10) {
                // carTimerLimit for the level must be non-zero in mode 10, or this divides by
                // zero. For example, 2 of 3 gives 66 and the 66 % animation.
                int percent = cursorMaxItems * 100 / carTimerLimit[levelIndex];
                if (percent > 100) {
                    percent = 100;
                }

                int animIndex;
                if (percent >= 100) {
                    animIndex = 8;
                } else if (percent >= 66) {
                    animIndex = 7;
                } else if (percent >= 33) {
                    animIndex = 6;
                } else {
                    animIndex = 5;
                }

                int frameTotal = sprites[43].getAnimFlag(animIndex);
                sprites[43].drawAnimFrame(graphics, animIndex, frameCount % frameTotal, 427, 110, 0);
                sprites[43].drawFrame(graphics, 9, 427, 110, 0);
                fillRect(367, 110, percent * 123 / 100, 18);
                sprites[43].drawFrame(graphics, 10, 427, 110, 0);
            }

            fillRect(0, 0, 854, 480);
            // A startTime of 65535 hides this clock, as does a zero cellData for the level.
            if (!isFinished3 && startTime != 65535L && cellData[levelIndex] != 0) {
                if (mode == 19 || mode == 20 || mode == 4 || mode == 5 || mode == 2 || mode == 17 || mode == 22
                        || mode == 10 || mode == 23) {
                    long remaining;
                    // The same round-up applies as for deadlineTime: 19500 ms left shows 0:20.
                    if (startTime % 1000L > 0L) {
                        remaining = 1000L + startTime;
                    } else {
                        remaining = startTime;
                    }

                    int seconds = (int) (remaining % 60000L / 1000L);
                    int minutes = (int) (remaining / 60000L);
                    int iconFrame = mode == 22 ? 0 : 1;
                    sprites[43].drawFrame(graphics, iconFrame, 357, 13, 0);
                    sprites[45].setPalette(0);
                    if (minutes == 0 && seconds < 10 && blinkCounter % 8 < 4) {
                        sprites[45].setPalette(1);
                    }

                    sprites[45].drawFrame(graphics, 0, 362, 38, 0);
                    int posX = digitOffsets[0] + 362;
                    int posY = digitOffsets[1] + 38;
                    sprites[45].drawFrame(graphics, minutes / 10 + 1, posX, posY, 0);
                    posX = digitOffsets[2] + 362;
                    posY = digitOffsets[3] + 38;
                    sprites[45].drawFrame(graphics, minutes % 10 + 1, posX, posY, 0);
                    posX = digitOffsets[4] + 362;
                    posY = digitOffsets[5] + 38;
                    sprites[45].drawFrame(graphics, seconds / 10 + 1, posX, posY, 0);
                    posX = digitOffsets[6] + 362;
                    posY = digitOffsets[7] + 38;
                    sprites[45].drawFrame(graphics, seconds % 10 + 1, posX, posY, 0);
                    fonts[0].setPalette(0);
                }
            }

            if ((mode == 7 || mode == 16) && startTimeMs > 0L) {
                // Mode 16 counts down from Timings.fadeOutMs and mode 7 from Timings.crossfadeMs.
                // Both stop at zero rather than going negative.
                long elapsed = Timings.fadeOutMs - startTimeMs;
                if (mode == 7) {
                    elapsed = Timings.crossfadeMs - startTimeMs;
                }

                if (elapsed < 0L) {
                    elapsed = 0L;
                }

                int seconds = (int) (elapsed % 60000L / 1000L);
                int minutes = (int) (elapsed / 60000L);
                sprites[43].drawFrame(graphics, 1, 357, 33, 0);
                sprites[45].setPalette(0);
                if (minutes == 0 && seconds < 10 && blinkCounter % 8 < 4) {
                    sprites[45].setPalette(1);
                }

                sprites[45].drawFrame(graphics, 0, 362, 58, 0);
                int posX = digitOffsets[0] + 362;
                int posY = digitOffsets[1] + 58;
                sprites[45].drawFrame(graphics, minutes / 10 + 1, posX, posY, 0);
                posX = digitOffsets[2] + 362;
                posY = digitOffsets[3] + 38 + 20;
                sprites[45].drawFrame(graphics, minutes % 10 + 1, posX, posY, 0);
                posX = digitOffsets[4] + 362;
                posY = digitOffsets[5] + 38 + 20;
                sprites[45].drawFrame(graphics, seconds / 10 + 1, posX, posY, 0);
                posX = digitOffsets[6] + 362;
                posY = digitOffsets[7] + 38 + 20;
                sprites[45].drawFrame(graphics, seconds % 10 + 1, posX, posY, 0);
                fonts[0].setPalette(0);
            }

            fillRect(0, 0, 854, 480);
            // && binds tighter than ||, so mode 17 always draws the fill bar, even when fillLevel
            // is 0 or the level is not locked.
            if (mode != 9 && mode != 18 && sectionFlags[levelIndex] && fillLevel > 0 || mode == 17) {
                sprites[43].drawFrame(graphics, 48, 340, 55, 0);
                // fillLevel 100 fills 115 px from x 340.
                fillRect(340, 55, fillLevel * 115 / 100, 30);
                sprites[43].drawFrame(graphics, 49, 340, 55, 0);
                fillRect(0, 0, 854, 480);
                int iconFrame = fillLevel > 50 && frameCount % 6 < 3 ? 30 : 29;
                sprites[42].drawFrame(graphics, iconFrame, 340, 55, 0);
            }

            if (!isFinished2) {
                drawScreen(true);
            }

            if (!isFinished2) {
                // The arrow shows either when wrongDirection is set, or when all of these hold: the
                // player is on track activeSlot2, has not run past the last exit in mode 3, and
                // has slot ahead of cellY in its facing direction.
                if (!isFinished2 && (wrongDirection || activeSlot2 == player.trackIndex && (mode != 3 || player.exitIndex < cellXs[levelIndex].length) && (player.facingBack && slot > player.cellY || !player.facingBack && slot < player.cellY))) {
                    if (blinkCounter % 10 < 5) {
                        Racer.effectRenderer.drawFrame(graphics, 4, 427, blinkCounter % 2 * 2 + 95, 0);
                        if (screenId == 84) {
                            // Called on every frame of the visible blink phase, not once per
                            // appearance.
                            SoundEffects.playSound(15, 1, 1);
                        }
                    }
                } else {
                    fillRect(0, 0, 854, 480);
                    // Corner arrows only appear when bit 0x800 of hintIndex is set, the player is
                    // within 8 steps past the corner point, and the mode 23 bonus is not running.
                    if ((mode != 23 || bonusTimer <= 0) && player.trackPos >= circuitLength[player.trackIndex] + 10 - 8
                            && screenId == 84 && activeSlot2 >= 0 && (hintIndex & 0x800) != 0) {
                        // Arrow colour compares the distance left to the corner with the braking distance
                        int distanceLeft = (circuitLength[player.trackIndex] + 10 - player.trackPos << 11) + 2048 - player.posY;
                        // Grip falls as camOffset moves away from zero: 0 gives the full
                        // toFixed(255)/255, and a magnitude of 255 gives 0. A magnitude above 255
                        // makes it negative.
                        int grip = toFixed(255 - absInt(camOffset)) / 255;
                        int brakingDistance = roundFixed(scaleLong(player.speed, grip) / (toFixed(10) >> 11) * sinTableLookup(-player.accel));
                        // Three bands. Palette 0 when the braking distance leaves more than 8192
                        // (four track steps) spare, 2 when it still fits, and 1 when it
                        // overshoots.
                        if (brakingDistance < distanceLeft - 8192) {
                            Racer.effectRenderer.setPalette(0);
                        } else if (brakingDistance <= distanceLeft) {
                            Racer.effectRenderer.setPalette(2);
                        } else {
                            Racer.effectRenderer.setPalette(1);
                        }

                        // Mode 1 never shows the warning colours.
                        if (mode == 1) {
                            Racer.effectRenderer.setPalette(0);
                        }

                        if ((blockedMask & 1) != 0) {
                            Racer.effectRenderer.drawFrame(graphics, 2, GameLayout.groundY + 387 - blinkCounter % 2 * 2, GameLayout.introY + 95, 0);
                        }

                        if ((blockedMask & 4) != 0) {
                            Racer.effectRenderer.drawFrame(graphics, 3, GameLayout.energyX + 467 + blinkCounter % 2 * 2, GameLayout.introY + 95, 0);
                        }

                        if ((blockedMask & 2) != 0) {
                            Racer.effectRenderer.setPalette(0);
                            Racer.effectRenderer.drawFrame(graphics, 1, GameLayout.groundY + 427 + GameLayout.pauseX, blinkCounter % 2 * 2 + 95 + GameLayout.introY, 0);
                            Racer.effectRenderer.drawFrame(graphics, 1, GameLayout.energyX + 427 + GameLayout.bossX, blinkCounter % 2 * 2 + 95 + GameLayout.introY, 0);
                        }

                        // Racer.effectRenderer is a shared static sprite, so its palette is reset
                        // here. Otherwise the next user would inherit the warning colour.
                        Racer.effectRenderer.setPalette(0);
                    }
                }
            }
        }

        if (screenId == 84 && !fullScreen) {
            // Each half of the screen becomes one touch region, left and right. They are only
            // added while tilt steering (fullScreen) is off.
            renderer.queueBox(0, 0, 427, 480, 1 + 1, -2 - 1, 0, 0, false);
            renderer.queueBox(427, 0, 427, 480, 1 + 1, -3 - 1, 0, 0, false);
        }

        if (screenId == 84 && mode == 6) {
            // cameraY is fixed point with 2048 per unit, so this is the distance times 10. For
            // example, 4096 gives 20.
            int travelled = (cameraY * 10) >> 11;
            fillRect(0, 0, 854, 480);
            sprites[42].drawFrame(graphics, 32, 325, 98, 0);
            fonts[0].setPalette(1);
            drawLabel(new StringBuilder().append(scaleCoord(travelled)).append("/").append(scaleCoord(carTimerLimit[levelIndex])).append(readString(flagVisible ? 57 : 44)).toString(),
                    0, 500 + 20, 140 + 6, 40);
        }

        if (screenId == 84 && mode != 6 && cellCounts[levelIndex] != 1 && bonusActive != 0) {
            int travelled = scaleCoord((cameraY * 10) >> 11);
            fillRect(0, 0, 854, 480);
            fonts[0].setPalette(1);
            drawLabel(new StringBuilder().append(travelled).append(" ").append(readString(flagVisible ? 57 : 44)).toString(), 0, 420 + 7, 77 + 13, 33);
        }

        if (activeSlot2 != 255 && screenId == 84) {
            if (!(mode == 11 || mode == 8 || mode == 16 || mode == 7 || mode == 4 || mode == 6 || mode == 20 || mode == 1)) {
                int remaining = computeDistance(player);
                // The meter is only redrawn on frames that set hudDirty, and the flag is consumed
                // here.
                if (hudDirty) {
                    sprites[43].drawFrame(graphics, 2, 130, 180, 0);
                    // meterMax only grows, so the marker runs from x 10 at the largest distance
                    // seen to 130 at zero. meterMax must be positive here, or the division fails.
                    meterMax = maxInt(meterMax, remaining);
                    int markerTarget = 130 - remaining * 120 / meterMax;
                    if (barPos < 0) {
                        barPos = markerTarget;
                    } else if (barPos < markerTarget) {
                        barPos++;
                    } else if (barPos > markerTarget) {
                        barPos--;
                    }

                    sprites[43].drawFrame(graphics, 36, barPos, 180, 0);
                    hudDirty = false;
                }
            }
        }

        if (mapDirty && awaitingAction && !isFinished2 && screenId == 84) {
            drawSplash();
            if (Flags.enabled && cameraOffset2 <= 0) {
                renderer.queueBox(3, 4, 134, 134, 0, -7, 0, 0, true);
            }
        }

        if (screenId == 84 && !isFinished2 && mode != 1) {
            // The kind of the section the player drives on.
            int trackFlag = sectionKinds[player.trackIndex] == 1 ? 1 : 0;
            int timed;
            if (cellData[levelIndex] != 0 && cellData[levelIndex] != 65535) {
                timed = 1;
            } else {
                timed = 0;
            }

            if (timed != 0) {
                // Shown while less than 20000 ms remain on startTime.
                ensureShown(0, startTime < 20000L);
            }

            switch (mode) {
                case 6:
                    ensureLoaded(1);
                    break;
                case 21: {
                    short targetSpeed = checkpointTimes[2][levelIndex];
                    setSelected(1, absInt(toDisplaySpeed(player.speed)) < targetSpeed);
                    break;
                }
                case 22:
                    setSelected(1, absInt(toDisplaySpeed(player.speed)) < cellIndex[levelIndex]);
                    break;
                default:
                    break;
            }

            if (mode == 16) {
                setSelected(2, distance > 70);
            }

            switch (mode) {
                case 10:
                case 17:
                case 19:
                case 23:
                    if (mode != 19) {
                        ensureLoaded(3);
                    }

                    // Mode 17 skips showMessage when trackFlag is set. Every mode in this group
                    // skips it unless debugFlag is set.
                    if (trackFlag != 0 && mode == 17 || !debugFlag) {
                        break;
                    }
                    showMessage(initialDelay, 3);
                    break;
                default:
                    break;
            }

            if (mode == 9) {
                ensureLoaded(4);
                if (debugFlag) {
                    showMessage(initialDelay, 4);
                }
            }

            if (mode == 5) {
                ensureLoaded(5);
            }

            if (mode == 4) {
                ensureLoaded(6);
            }

            if (mode == 7) {
                if (distance <= 20 || distance > 70) {
                    SoundEffects.playSound(15, 1, 1);
                }

                setSelected(7, distance <= 20);
                setSelected(8, distance > 70);
            }

            if (mode == 20) {
                ensureLoaded(9);
            }

            if (timed != 0) {
                switch (mode) {
                    case 2:
                    case 17:
                    case 19:
                    case 23: {
                        // Thresholds apply to the scaled distance: index 10 at 500 or less, and
                        // index 11 at 200 or less.
                        int remaining = scaleCoord(computeDistance(player));
                        ensureShown(10, remaining <= 500);
                        ensureShown(11, remaining <= 200);
                        break;
                    }
                    default:
                        break;
                }
            }

            if (mode == 23) {
                setSelected(13, bonusTimer > 0);
            }

            if (mode == 3) {
                setSelected(15, eventCode > limits[levelIndex]);
            }

            if (mode == 19) {
                ensureLoaded(14);
            }
        }

        // debugFlag only lasts one frame, so showMessage above runs on the frame it was raised. The
        // early return for a finished single-cell level leaves the flag set.
        debugFlag = false;
        if (screenId == 84 && !isFinished2 && mode != 1) {
            if (mode == 21) {
                fonts[0].setPalette(1);
                drawScrollingText(graphics, readString(372), 0, 427, 212, 854, 480, 17);
            } else if (messageTimer2 > 0) {
                messageTimer2 -= frameDelta;
                if (frameCount % 4 < 2) {
                    fonts[0].setPalette(1);
                    drawScrollingText(graphics, readString(messageTextId), 0, 427, GameLayout.pauseY + 230, 854, 480, 3);
                }
            }
        }
    }

  static int cellSize;
  static boolean reverseTrack;
  static int trackHeight;
  private static int cameraTrackFull;
  private static int headerVersion;
  private static int headerFlagsA;
  private static int segmentDepth;
  private static int skipSetThreshold;
  static short[][][] framesA;
  static short[][][] backSprites;
  private static short[][][] gridD;
  private static int[] byteIndexList;
  private static int[] indexTableKA;
  private static int[] heightTable2;
  private static int[][] sideColors;
  private static int[][] busyFlag2;
  static int fieldWidth;
  private static int scroll;
  private static int readPos2;
  static int trackId;
  static int trackOffset;
  static boolean rankingFrozen;
  private static boolean backLayerPass;

  //Draw the status panel and move the shown value one step toward its target
  private static void animateScroll()
  {
    setClip(0, 0, 854, 480);
    if ((screenId < 45) || (screenId > 50)) {
      renderer.drawWithHit(GameLoop.graphics, sprites[40], 32, 34, 722, 340, 2, -1, 1, 0, true);
    }
    if (scroll > fieldWidth)
    {
      drawStatusBar(fieldWidth, 33);
      if ((scroll -= randomSeedA) < fieldWidth) {
        scroll = fieldWidth;
      }
    }
    else if (scroll < fieldWidth)
    {
      drawStatusBar(scroll, 33);
      if ((scroll += randomSeedA) > fieldWidth) {
        scroll = fieldWidth;
      }
    }
    else
    {
      drawStatusBar(fieldWidth, 33);
    }
  }
  
  /**
   * Only checks the bounds; readPos2 is not advanced here, so the caller moves it after reading.
   */
  private static void ensureAvailable(int count)
  {
    if (readPos2 + count > readLimit) {
      throw new RuntimeException("EOF");
    }
  }
  
  private static void drawSplash()
  {
    renderer.setOffsets(0, 10, 10, 10, 10);
    renderer.drawWithHit(GameLoop.graphics, sprites[40], 37, 38, 200, 0, 0, -6, 0, 0, true);
    renderer.resetOffsets();
  }

  private static void ensureLoaded(int index)
  {
    if (!keyPressed[index])
    {
      showMessage(initialDelay, index);
    }
  }
  
  private static int computeStat(int stat)
  {
    switch (stat)
    {
      case 9: 
        return 100 * (-byteIndexList[slot] * basePositions[9]) / 1000;
    case 10: 
        int s = basePositions[5];
        // Guards the division below, so a zero or negative basePositions[5] yields 0.
        if (s <= 0) {
            return 0;
        }
        // The >> 11 drops 11 fraction bits. For example, basePositions[6] = 4096 gives 40960 >> 11
        // = 20, and 18000 * 20 / 1200 = 300 when basePositions[5] is 1200.
        return 3600 * 5 * (basePositions[6] * 10 >> 11) / s;
    }
    return statScore(stat, basePositions[stat]);
  }
  
  private static void resetBuffer()
  {
    // Assigns the same array rather than a copy, so later writes through activeSegments also
    // change backup. backup must be non-null.
    activeSegments = backupBuffer;
    unitCount = backupBuffer.length;
    dragState = -1;
  }
  
  private static int scanWall()
  {
    int pos;
    // When facing back the position is mirrored along the circuit. With length 50 and posX 10 the
    // cell is 39.
    if (player.facingBack) {
      pos = circuitLength[player.trackIndex] - player.trackPos - 1;
    } else {
      pos = player.trackPos;
    }
    setCellCoords(player.trackIndex, pos);
    // Checks the cell two steps ahead in the direction of travel.
    setCellCoords(player.trackIndex, pos + (player.facingBack ? -2 : 2));
    return 76;
  }
  
  private void pushValue(int  nValue)
  {
    // No bounds check, so callers must push at most 10 values before queuedCount is reset.
    recentKeys[queuedCount] = nValue;
    queuedCount += 1;
  }
  
  //Compute camera position and background layer offsets for the player's segment
  private static void castRays()
  {
    cameraDist = (270 - (cameraOffset2 + 1));
    
    cameraLap = player.trackPos;
    // A negative offset wraps by one segment (2048 in 11-bit fixed point) and steps cameraLap back
    // one segment. For example, posY 500 with angleMax 100 gives -450, which becomes 1598.
    cameraAngle2 = (player.posY - (angleMax + 850));
    // Per-segment tables are read only while the player is inside the circuit. Outside it the
    // camera uses a flat, straight track.
    if ((cameraLap >= 0) && (cameraLap < circuitLength[player.trackIndex]))
    {
      //Offset before the segment start: step back to the previous segment
      if (cameraAngle2 < 0)
      {
        cameraAngle2 += 2048;
        cameraLap -= 1;
        if (cameraMode < 0)
        {
          cameraShiftX = ((-dataBytes[circuitStart[player.trackIndex] + player.trackPos] << 11 >> 11) - camOffset);
          cameraTrackFull = (player.posX - roundFixed(sinFixed(cameraShiftX) << 11));
          cameraTrackFull -= roundFixed(sinFixed(cameraShiftX + dataBytes[circuitStart[player.trackIndex] + player.trackPos]) * player.posY);
        }
        else
        {
          cameraShiftX = (0 - camOffset);
          cameraTrackFull = (player.posX - roundFixed(sinFixed(cameraShiftX) << 11));
          cameraTrackFull -= roundFixed(sinFixed(cameraShiftX) * player.posY);
        }
      }
      else if (cameraMode < 0)
      {
        cameraShiftX = ((dataBytes[circuitStart[player.trackIndex] + player.trackPos] << 11 >> 11) - camOffset);
        cameraTrackFull = (player.posX - roundFixed(sinFixed(cameraShiftX) * player.posY));
      }
      else
      {
        cameraShiftX = (0 - camOffset);
        cameraTrackFull = (player.posX - roundFixed(sinFixed(cameraShiftX) * player.posY));
      }
      cameraTrackFull += cellSize;
      
      // The & mask assumes GameLoop.angle360 is a power of two, and both divisors here must be
      // non-zero. The % keeps the far layer within the 854-pixel screen width.
      backgroundScrollX = ((((cameraAngle << 5) / headerByte2 & GameLoop.angle360 - 1) * 854 >> 11) + 0) % 854;
      horizonScrollX = (((cameraAngle << 5) / headerByte3 & GameLoop.angle360 - 1) * bossFrame >> 11) % bossFrame;

      horizonY = roundFixed(sinFixed(camHeight + (floorData[circuitStart[player.trackIndex] + player.trackPos] * player.posY >> 11)) << 11);
      skyHeight = (roundFixed(headerVersion * GameLoop.FIXED_ONE) - cameraOffset2);
      horizonLayerY = (roundFixed(headerFlagsA * GameLoop.FIXED_ONE) - cameraOffset2);
    }
    else
    {
      if (cameraAngle2 < 0)
      {
        cameraAngle2 += 2048;
        cameraLap -= 1;
        cameraShiftX = (0 - camOffset);
        cameraTrackFull = (player.posX - roundFixed(sinFixed(cameraShiftX) << 11));
        cameraTrackFull -= roundFixed(sinFixed(cameraShiftX) * player.posY);
      }
      else
      {
        cameraShiftX = (0 - camOffset);
        cameraTrackFull = (player.posX - roundFixed(sinFixed(cameraShiftX) * player.posY));
      }
      backgroundScrollX = ((((cameraAngle << 5) / headerByte2 & GameLoop.angle360 - 1) * 854 >> 11) + 0) % 854;
      horizonScrollX = (((cameraAngle << 5) / headerByte3 & GameLoop.angle360 - 1) * bossFrame >> 11) % bossFrame;
      
      horizonY = roundFixed(sinFixed(camHeight) << 11);
      skyHeight = (roundFixed(headerVersion * GameLoop.FIXED_ONE) - cameraOffset2);
      horizonLayerY = (roundFixed(headerFlagsA * GameLoop.FIXED_ONE) - cameraOffset2);
    } 
  }
  
  //Bubble-sort the racers into race order and store each one's position
  private static void sortEntities()
  {
    // Ranking needs at least two racers and is skipped entirely while rankingFrozen is set.
    if ((entities != null) && (entities.length >= 2) && (!rankingFrozen) && (routeSequence != null) && (routeSequence.length > 0))
    {
      int segmentLength = cellYs[levelIndex].length;
      if (player.exitIndex < segmentLength)
        for (int i = 0; i < entities.length; i++) {
          for (int j = 0; j < entities.length - i - 1; j++) {
            // A racer whose exitIndex has reached the checkpoint count is never moved back by a
            // swap.
            if ((!entities[j].active
                || entities[j + 1].active && entities[j].ghostGap > entities[j + 1].ghostGap
                || entities[j + 1].active && entities[j].ghostGap == entities[j + 1].ghostGap && entities[j].posY < entities[j + 1].posY)
                && entities[j].exitIndex < segmentLength)
            {
              Racer temp = entities[j];
              entities[j] = entities[(j + 1)];
              entities[(j + 1)] = temp;
            }
          }
          // Positions are 1-based. Pass i has settled slot length - i - 1, which no later pass
          // touches; eventCode (the HUD's position) receives the player's position.
          int settled = entities.length - i - 1;
          entities[settled].lapIndex = (settled + 1);
          if (entities[settled] == player) {
            eventCode = entities[settled].lapIndex;
          }
        }
    }
  }
  
  static void clearMarkers()
  {
    skipSetThreshold = 0;
    for (int i = 0; i < markers.length; i++) {
      // -1 marks a segment slot as not yet recorded.
      markers[i] = -1;
    }
  }
  
  //Render the track segments around the player with their side walls and decorations
  static void drawColumns()
  {
    // Draws from two segments behind the player to nine ahead, twelve in all.
    int startPos = player.trackPos - 2;
    int endPos = player.trackPos + 10;
    int worldZ = 0;
    
    // Lowers the start height by the slopes of the segments behind, so the first drawn segment
    // joins the player's elevation.
    for (int p = startPos; p < player.trackPos; p++) {
      if ((p >= 0) && (p < circuitLength[player.trackIndex])) {
        worldZ -= roundFixed(sinFixed(floorData[(circuitStart[player.trackIndex] + p)]) << 11);
      }
    }
    int cross = (facing != 1) && (facing != 3) ? 0 : 1;
    for (int p = startPos; p < endPos; p++)
    {
      int curMarker;
      int nextBuf;
      int curBuf;
      // Segments before the start or past the end take their style and sprites from the 20-entry
      // row currentCell. curBuf is shifted by 20 when cross is 0.
      if (p < 0)
      {
        curBuf = player.facingBack ? -p - 1 : p + 20;
        curMarker = p + 20 + circuitLength[player.trackIndex];
        nextBuf = 0;
      }
      else
      {
        if (player.facingBack) {
          curBuf = 20 - (p - circuitLength[player.trackIndex]) - 1;
        } else {
          curBuf = p - circuitLength[player.trackIndex];
        }
        if (p >= circuitLength[player.trackIndex]) {
          // Past the end, lane data is clamped to the last circuit segment, and before the start
          // it is taken from segment 0.
          nextBuf = circuitLength[player.trackIndex] - 1;
          curMarker = p;
        } else {
          curMarker = p;
          nextBuf = p;
        }
      }
      
      // Bits 2-3 and 4-5 hold the number of closed lanes on the left and right. With baseX 1024
      // and laneCount 4, one closed lane insets that edge by 512.
      int leftLanes = columnData[circuitStart[player.trackIndex] + nextBuf] >> 2 & 3;
      int rightLanes = columnData[nextBuf + circuitStart[player.trackIndex]] >> 4 & 3;
      
      int leftInset = leftLanes * ((baseX << 1) / laneCount);
      int rightInset = rightLanes * ((baseX << 1) / laneCount);
      
      int left = -baseX + leftInset;
      int right = baseX - rightInset;
      
      if (cross == 0) {curBuf += 20;}
      int c;
      // Stripe colour alternates by segment parity, with the parity flipped when facing back or
      // before the start.
      if ((!player.facingBack && p >= 0 ? p % 2 : (p + 1) % 2) == 0) {
        c = headerColor30;
      } else {
        c = headerColor33;
      }
      int el;
      if ((p >= 0) && (p < circuitLength[player.trackIndex])) {
        el = frameData[player.trackIndex][p] & 0xF;
      } else {
        el = byteTable[currentCell][curBuf] & 0xF;
      }
      
      int level = (!player.facingBack && p >= 0) ? (p + 1) & 1 : p & 1;
      // Side colours and widths swap when facing back, because left and right are mirrored.
      int clr0  = player.facingBack ? busyFlag2[el][level] : sideColors[el][level];
      int clr1  = player.facingBack ? sideColors[el][level] : busyFlag2[el][level];
      
      int pws0 = player.facingBack ? heightTable2[el] : indexTableKA[el];
      int pws1 = player.facingBack ? indexTableKA[el] : heightTable2[el];
      
      // Each segment is drawn as two road triangles plus two for each side strip.
      int z0 = -heightOffset - (circuitLength[player.trackIndex] << 11) + (p << 11);
      int z1 = segmentDepth + z0;
      
      int y0;
      if ((p >= 0) && (p < circuitLength[player.trackIndex])) {
        y0 = roundFixed(sinFixed(floorData[circuitStart[player.trackIndex] + p]) << 11);
      } else {
        y0 = 0;
      }
      
      // Even marker slots record skipSetThreshold before the back sprites and odd slots record it
      // after them. markers needs room for index 2 * (p + 20 + length) + 1.
      markers[(curMarker << 1)] = skipSetThreshold;
      
      queueDraw(left, z0, worldZ, right, z1, worldZ + y0, left, z1, worldZ + y0, c, 514);
      queueDraw(left, z0, worldZ, right, z0, worldZ, right, z1, worldZ + y0, c, 514);
      queueDraw(left - pws0, z0, worldZ, left, z1, worldZ + y0, left - pws0, z1, worldZ + y0, clr0, 514);
      queueDraw(left - pws0, z0, worldZ, left, z0, worldZ, left, z1, worldZ + y0, clr0, 514);
      queueDraw(right + pws1, z0, worldZ, right + pws1, z1, worldZ + y0, right, z1, worldZ + y0, clr1, 514);
      queueDraw(right + pws1, z0, worldZ, right, z1, worldZ + y0, right, z0, worldZ, clr1, 514);
      
      if ((p >= 0) && (p < circuitLength[player.trackIndex]))
      {
        backLayerPass = true;
        for (int i = 0; i < backSprites[player.trackIndex][p].length; i++) {
          drawCarModel(false, backSprites[player.trackIndex][p][i], frameData[player.trackIndex][p], p, leftInset, rightInset, true, 256, 0, -heightOffset - (circuitLength[player.trackIndex] << 11), worldZ,
              floorData[circuitStart[player.trackIndex] + p], true, false);
        }
        backLayerPass = false;
        markers[(curMarker << 1) + 1] = skipSetThreshold;
        for (int i = 0; i < framesA[player.trackIndex][p].length; i++) {
          drawCarModel(true, framesA[player.trackIndex][p][i], frameData[player.trackIndex][p], p, leftInset, rightInset, true, 256, 0, -heightOffset - (circuitLength[player.trackIndex] << 11), worldZ,
              floorData[circuitStart[player.trackIndex] + p], true, false);
        }
        // Height accumulates only inside the circuit, so segments outside it stay flat.
        worldZ += y0;
      }
      else
      {
        backLayerPass = true;
        for (int i = 0; i < backSprites2[currentCell][curBuf].length; i++) {
          // Segments outside the circuit draw their back sprites at scale 128 instead of 256.
          drawCarModel(false, backSprites2[currentCell][curBuf][i], -1, p, leftInset, rightInset, true, 128, 0, -heightOffset - (circuitLength[player.trackIndex] << 11), worldZ, 0, true,
              player.facingBack);
        }
        backLayerPass = false;
        markers[(curMarker << 1) + 1] = skipSetThreshold;
        for (int i = 0; i < gridD[currentCell][curBuf].length; i++) {
          drawCarModel(true, gridD[currentCell][curBuf][i], -1, p, leftInset, rightInset, true, 256, 0, -heightOffset - (circuitLength[player.trackIndex] << 11), worldZ, 0, true, player.facingBack);
        }
      }
    }
  }

    static int animationTime;
    static int[] trackParams;
    private static short sortedSpriteCount;
    static int carIndex;
    static int flagTimer;
    static int startSegment;
    private static int backgroundSpriteIndex;
    private static int backgroundScrollX;
    private static int skyHeight;
    private static int horizonScrollX;
    private static int horizonLayerY;
    private static int fogEnd;
    private static byte[][] trackTables;
    private static int[] edgeStartY;
    private static int[] sliceScales;
    private static int sliceEdgeY;
    private static int[] sliceScreenWidth;
    static Racer[] actors;
    private static boolean sceneryFlipped;
    public static int displayMode;
    static int screenCenterY;
    private static int minSlope = GameLoop.degreesToAngle(-7);
    static int hudOffsetX;
    static int hudOffsetY;
    private static int sensorShift;
    static boolean ghostHidden;
    private static MusicPlayer animator;

    /** Projects the road slices ahead of the camera and draws background, road, edges and sprites. */
    private static void renderScene() {
        int nextZ = 0;
        int sliceCount = 10;
        int referenceSegment;
        int segment;
        // When cameraMode >= 0, projection starts two segments behind the camera and runs 12 slices
        // instead of 10. Every later loop must use the same count.
        if (cameraMode >= 0) {
            segment = cameraLap - 2;
            referenceSegment = player.trackPos - 2;
            sliceCount = 10 + 2;
        } else {
            segment = cameraLap;
            referenceSegment = player.trackPos;
        }
        int curve = GameScreen.cameraShiftX;
        int slope;
        if (segment >= 0 && segment < circuitLength[player.trackIndex]) {
            slope = floorData[circuitStart[player.trackIndex] + segment];
            // Slopes below minSlope are raised to it. Segments outside the track are drawn flat.
            if (slope < minSlope) {
                slope = minSlope;
            }
        } else {
            slope = 0;
        }
        int sliceX = -cameraTrackFull;
        int sliceZ = -cameraAngle2;
        int baseY = -hudY;
        int referenceHeight;
        if (referenceSegment >= 0 && referenceSegment < circuitLength[player.trackIndex]) {
            int segmentSlope = floorData[circuitStart[player.trackIndex] + referenceSegment];
            int clampedSlope = segmentSlope < minSlope ? minSlope : segmentSlope;
            int offset = player.posY;
            referenceHeight = GameLoop.sinFixed(clampedSlope) * offset;
        } else {
            referenceHeight = 0;
        }
        // The reference point is the player's own segment, less 2 when cameraMode >= 0. Its height
        // is sin(slope) * segmentOffset. When the first drawn segment differs from it, a further
        // sin(slope) << 11 is added, so the fixed-point height covers that gap.
        int sliceY = baseY - (GameLoop.roundFixed(referenceSegment != segment && segment >= 0 && segment < circuitLength[player.trackIndex] ? (GameLoop.sinFixed(slope) << 11) + referenceHeight : referenceHeight) + cameraLean);
        int roadWidth = baseX << 1;
        // horizonY starts at the bottom of the 854x480 screen and ends as the smallest projected
        // Y. It decides where the ground fill stops.
        horizonY = 480;
        int slice = 0;
        int deltaZ = 0;
        int nextLeftX = 0;
        int nextY = 0;
        // Project each road slice to screen space
        while (slice < sliceCount) {
            bucketCounts[slice] = 0;
            sortedSpriteCount = 0;
            int deltaX = -GameLoop.sinFixed(curve);
            deltaZ = GameLoop.sinTableLookup(slope);
            int deltaY = GameLoop.sinFixed(slope);
            baseIndex[slice] = segment;
            baseX2[slice] = sliceX;
            baseY2[slice] = sliceZ;
            baseZ[slice] = sliceY;
            statTableO[slice] = deltaX;
            depthScales[slice] = deltaZ;
            statTableQ[slice] = deltaY;
            int leftX = sliceX - baseX;
            // Each slice advances half of the unit step along the curve and slope. The near-plane
            // test and clipping use the advanced point.
            sliceX = (deltaX >> 1) + sliceX;
            nextZ = (deltaZ >> 1) + sliceZ;
            nextY = (deltaY >> 1) + sliceY;
            nextLeftX = sliceX - baseX;
            sliceScreenWidth[slice] = 0;
            sliceScales[slice] = 0;
            if (nextZ >= 500) {
                // Clip the slice against the near plane
                if (sliceZ < 500) {
                    // Linear clip against the near plane at z = 500: the fraction is (500 -
                    // sliceZ) / (nextZ - sliceZ). For example, sliceZ 200 and nextZ 800 give
                    // 300/600, so leftX and sliceY move halfway toward the next slice. This also
                    // keeps the divide by sliceZ below from ever seeing a value under 500.
                    leftX += (nextLeftX - leftX) * (500 - sliceZ) / (nextZ - sliceZ);
                    sliceY += (nextY - sliceY) * (500 - sliceZ) / (nextZ - sliceZ);
                    sliceZ = 500;
                }
                int scale = GameLoop.toFixed(projectionScale) / sliceZ;
                int screenY = screenCenterY - GameLoop.roundFixed(sliceY * scale);
                int screenX = GameLoop.roundFixed(leftX * scale) + 427;
                int screenWidth = GameLoop.roundFixed(roadWidth * scale);
                if (screenWidth < 20) {
                    // `screenWidth - 20 >> 1` is (screenWidth - 20) >> 1, because shift binds
                    // looser than minus. A width of 10 moves screenX left by 5 and becomes 20, so
                    // the road stays centred.
                    screenX += screenWidth - 20 >> 1;
                    screenWidth = 20;
                } else if (screenWidth > 2048) {
                    int excess = screenWidth - 2048;
                    // Half the excess keeps the clamped strip centred, and the cameraTrackFull term slides
                    // it with the camera. Excess 1000 with cameraTrackFull 0 shifts screenX by 500.
                    screenX += excess * cameraTrackFull / (baseX << 1) + (excess >> 1);
                    screenWidth = 2048;
                }
                edgeStartX[slice] = screenX;
                edgeStartY[slice] = screenY;
                sliceScreenWidth[slice] = screenWidth;
                sliceScales[slice] = scale;
            }
            segment++;
            if (segment >= 0 && segment < circuitLength[player.trackIndex]) {
                // Curvature accumulates only when cameraMode < 0. In the other view the starting
                // cameraShiftX is kept for every slice.
                curve = cameraMode < 0 ? dataBytes[circuitStart[player.trackIndex] + segment] + curve : curve;
                slope = floorData[circuitStart[player.trackIndex] + segment];
                if (slope < minSlope) {
                    slope = minSlope;
                }
            } else {
                slope = 0;
            }
            if (sliceScreenWidth[slice] != 0 && horizonY > edgeStartY[slice]) {
                horizonY = edgeStartY[slice];
            }
            slice++;
            sliceY = nextY;
            sliceZ = nextZ;
        }
        // The slice arrays are written one past the last slice, at index sliceCount. That is 13
        // entries when cameraMode >= 0. A zero width and scale mark a slice that was never
        // projected.
        sliceScreenWidth[slice] = 0;
        sliceScales[slice] = 0;
        if (nextZ >= 500 && deltaZ > 0) {
            int endScale = GameLoop.toFixed(projectionScale) / nextZ;
            int endScreenY = screenCenterY - GameLoop.roundFixed(nextY * endScale);
            int endScreenX = GameLoop.roundFixed(nextLeftX * endScale) + 427;
            int endWidth = GameLoop.roundFixed(roadWidth * endScale);
            baseX2[slice] = sliceX;
            baseY2[slice] = sliceZ;
            baseZ[slice] = sliceY;
            if (endWidth < 20) {
                endScreenX += endWidth - 20 >> 1;
                endWidth = 20;
            }
            edgeStartX[slice] = endScreenX;
            edgeStartY[slice] = endScreenY;
            sliceScreenWidth[slice] = endWidth;
            sliceScales[slice] = endScale;
            if (horizonY > edgeStartY[slice]) {
                horizonY = edgeStartY[slice];
            }
        }
        // The assignment inside the condition sets sceneryFlipped from the player. Then, if either
        // side marker matches, it is inverted exactly once.
        if (sceneryFlipped = player.facingBack) {
            if (Racer.isReversedExit(edgeIdsA[player.trackIndex], player.trackIndex)) {
                sceneryFlipped = !sceneryFlipped;
            } else if (Racer.isReversedExit(backTiles[player.trackIndex], player.trackIndex)) {
                sceneryFlipped = !sceneryFlipped;
            }
        }
        int layerHeight = sprites[backgroundSpriteIndex].getRectHeight(1) + sprites[backgroundSpriteIndex].getRectY(1);
        int groundTop = horizonLayerY + layerHeight;
        setDefaultViewport();
        if (skyHeight > 0) {
            GameLoop.setColor(colorPrimary);
            GameLoop.fillRectangle(0, 0, 854, skyHeight);
        }
        // Scrolling background layers, wrapped around their width
        int wrapWidth = GameScreen.bossFrame;
        // Each background layer is drawn twice, one width apart, so the scroll wraps without a
        // gap. A positive scroll starts one width to the left, and a zero scroll needs only one
        // copy.
        if (GameScreen.backgroundScrollX > 0) {
            int farX = GameScreen.backgroundScrollX - wrapWidth;
            sprites[backgroundSpriteIndex].drawFrame(GameLoop.graphics, 0, farX, skyHeight + GameLayout.spriteOffsetY, 0);
            sprites[backgroundSpriteIndex].drawFrame(GameLoop.graphics, 0, farX + wrapWidth, skyHeight + GameLayout.spriteOffsetY, 0);
            int nearX = GameScreen.horizonScrollX - GameScreen.bossFrame;
            sprites[backgroundSpriteIndex].drawFrame(GameLoop.graphics, 1, nearX, horizonLayerY + GameLayout.bounceOffsetY, 0);
            sprites[backgroundSpriteIndex].drawFrame(GameLoop.graphics, 1, nearX + GameScreen.bossFrame, horizonLayerY + GameLayout.bounceOffsetY, 0);
        } else if (GameScreen.backgroundScrollX < 0) {
            int farX = GameScreen.backgroundScrollX;
            sprites[backgroundSpriteIndex].drawFrame(GameLoop.graphics, 0, farX, skyHeight + GameLayout.spriteOffsetY, 0);
            sprites[backgroundSpriteIndex].drawFrame(GameLoop.graphics, 0, farX + wrapWidth, skyHeight + GameLayout.spriteOffsetY, 0);
            int nearX = GameScreen.horizonScrollX;
            sprites[backgroundSpriteIndex].drawFrame(GameLoop.graphics, 1, nearX, horizonLayerY + GameLayout.bounceOffsetY, 0);
            sprites[backgroundSpriteIndex].drawFrame(GameLoop.graphics, 1, nearX + GameScreen.bossFrame, horizonLayerY + GameLayout.bounceOffsetY, 0);
        } else {
            sprites[backgroundSpriteIndex].drawFrame(GameLoop.graphics, 0, 0, skyHeight + GameLayout.spriteOffsetY, 0);
            sprites[backgroundSpriteIndex].drawFrame(GameLoop.graphics, 1, 0, horizonLayerY + GameLayout.bounceOffsetY, 0);
        }
        // The ground colour fills the gap between the bottom of the near layer and the highest
        // road slice.
        if (horizonY > groundTop) {
            GameLoop.setColor(headerColor7);
            GameLoop.fillRectangle(0, groundTop, 854, horizonY - groundTop);
        }
        int leftEdgeX = 0;
        topDrawnY = 480;
        int evenStripes;
        if (facing != 0 && facing != 3) {
            evenStripes = 0;
        } else {
            evenStripes = 1;
        }
        setDefaultViewport();
        int drawCount = 10;
        if (cameraMode >= 0) {
            drawCount = 10 + 2;
        }
        sliceEdgeY = 0;
        int clipY = 480;
        int leftNarrowing = 0;
        int offTrackIndex = 0;
        int rightEdgeX = 0;
        int prevRightNarrowing = 0;
        int edgeStarted = 0;
        int drawRightEdge = 0;
        int rightNarrowing = 0;
        int prevLeftNarrowing = 0;
        int drawLeftEdge = 0;
        // Draw road surface and edges slice by slice
        for (int row = 0; row < drawCount; row++) {
            int rowSegment = baseIndex[row];
            int offTrack;
            byte segmentType;
            if (rowSegment >= 0 && rowSegment < circuitLength[player.trackIndex]) {
                segmentType = frameData[player.trackIndex][rowSegment];
                offTrack = 0;
            } else {
                // Off-track rows read a 40-entry table per scenery, 20 entries per end of the
                // track. Variants 1 and 2 count outward from the track end, and variants 0 and 3
                // count inward. Variants 0 and 2 use the upper 20 entries. With a track length of
                // 100 and rowSegment 103, variant 1 gives 3 and variant 0 gives 20 - 3 - 1 + 20 =
                // 36. rowSegment -1 gives 19 under variant 1 and 0 under variant 3.
                int variant = getSpeedBand();
                if (variant == 1 || variant == 2) {
                    if (rowSegment > 0) {
                        offTrackIndex = rowSegment - circuitLength[player.trackIndex];
                    } else {
                        offTrackIndex = rowSegment + 20;
                    }
                }
                if (variant == 0 || variant == 3) {
                    if (rowSegment > 0) {
                        offTrackIndex = 20 - (rowSegment - circuitLength[player.trackIndex]) - 1;
                    } else {
                        offTrackIndex = -rowSegment - 1;
                    }
                }
                if (variant == 0 || variant == 2) {
                    offTrackIndex += 20;
                }
                // Clamp so that rows more than 20 segments past either end reuse the outermost
                // entry.
                if (offTrackIndex > 39) {
                    offTrackIndex = 39;
                }
                if (offTrackIndex < 0) {
                    offTrackIndex = 0;
                }
                segmentType = byteTable[currentCell][offTrackIndex];
                offTrack = 1;
            }
            // A row is drawn only when both its near and far slices were projected. Clipped slices
            // keep width 0 and are skipped here.
            if (sliceScreenWidth[row] != 0 && sliceScreenWidth[row + 1] != 0) {
                statTableT[row] = 0;
                statTableU[row] = 854;
                int x0 = edgeStartX[row];
                int y0 = edgeStartY[row];
                int w0 = sliceScreenWidth[row];
                int x1 = edgeStartX[row + 1];
                int y1 = edgeStartY[row + 1];
                int w1 = sliceScreenWidth[row + 1];
                if (y0 > 480) {
                    y0 = 480;
                }
                // With bit 0 of sectionKinds set, each row fills the full screen width as two
                // halves split at the road centre. Heights come from cumulativeLengths, read at
                // segment + 1, so that array needs an entry one past the last segment.
                if (baseIndex[row] >= 0 && baseIndex[row] < circuitLength[player.trackIndex] && (sectionKinds[player.trackIndex] & 1) == 1) {
                    int relY0 = baseZ[row] - cumulativeLengths[baseIndex[row]];
                    int relY1 = baseZ[row + 1] - cumulativeLengths[baseIndex[row] + 1];
                    int depth = baseY2[row];
                    int fog;
                    if (depth > fogStart) {
                        // `depth - fogStart << 8` is (depth - fogStart) * 256. With fogStart 1000,
                        // fogEnd 3000 and depth 2000 the fog is 128. It is 256 at fogEnd and is
                        // not clamped beyond it, and fogEnd must differ from fogStart.
                        fog = (depth - fogStart << 8) / (fogEnd - fogStart);
                    } else {
                        fog = 0;
                    }
                    int colorType = segmentType & 0xf;
                    int parity;
                    // In lighting modes 0 and 3 the B colours go left and stripe parity follows
                    // the segment. Other modes swap A and B and shift the parity by one segment.
                    if (evenStripes != 0) {
                        parity = rowSegment & 1;
                    } else {
                        rowSegment++;
                        parity = rowSegment & 1;
                    }
                    int leftColor = blendColor(fogColor, evenStripes != 0 ? busyFlag2[colorType][parity] : sideColors[colorType][parity], fog);
                    int rightColor = blendColor(fogColor, evenStripes != 0 ? sideColors[colorType][parity] : busyFlag2[colorType][parity], fog);
                    int screenY0 = screenCenterY - GameLoop.roundFixed(relY0 * sliceScales[row]);
                    int screenY1 = screenCenterY - GameLoop.roundFixed(relY1 * sliceScales[row + 1]);
                    int centerX = edgeStartX[row] + (sliceScreenWidth[row] >> 1);
                    if (screenY0 > screenY1) {
                        if (screenY0 > 480) {
                            screenY0 = 480;
                        }
                        if (screenY1 < 0) {
                            screenY1 = 0;
                        }
                        GameLoop.setColor(leftColor);
                        GameLoop.fillRectangle(0, screenY1, centerX, screenY0 - screenY1);
                        GameLoop.setColor(rightColor);
                        GameLoop.fillRectangle(centerX, screenY1, 854 - centerX, screenY0 - screenY1);
                    }
                    if (topDrawnY > screenY1) {
                        topDrawnY = screenY1;
                    }
                } else {
                    if (offTrack == 0) {
                        // Bits 2-3 of columnData give the lanes closed on the left, and bits
                        // 4-5 the lanes closed on the right. Off-track rows keep the previous
                        // row's values.
                        leftNarrowing = columnData[circuitStart[player.trackIndex] + rowSegment] >> 2 & 3;
                        rightNarrowing = columnData[circuitStart[player.trackIndex] + rowSegment] >> 4 & 3;
                    }
                    int narrowedW1;
                    if (leftNarrowing <= 0 && rightNarrowing <= 0) {
                        narrowedW1 = w1;
                    } else {
                        int totalNarrowing = leftNarrowing + rightNarrowing;
                        // When the closed lanes cover all lanes, the road collapses to zero width
                        // at its centre. Otherwise each side shrinks by whole lane widths. With
                        // laneCount 4, w0 200 and one lane closed each side, x0 moves right by 50
                        // and w0 becomes 100.
                        if (totalNarrowing >= laneCount) {
                            x0 += w0 >> 1;
                            narrowedW1 = 0;
                            w0 = 0;
                            x1 = (w1 >> 1) + x1;
                        } else {
                            int laneW0 = w0 / laneCount;
                            int laneW1 = w1 / laneCount;
                            int leftCut0 = laneW0 * leftNarrowing;
                            int leftCut1 = laneW1 * leftNarrowing;
                            w0 -= laneW0 * rightNarrowing + leftCut0;
                            x1 += leftCut1;
                            x0 += leftCut0;
                            narrowedW1 = w1 - (laneW1 * rightNarrowing + leftCut1);
                        }
                    }
                    // A change in narrowing restarts the edge strip, so the next edge starts from
                    // this row's own road edge. It is not joined to the previous row's edge X.
                    if (leftNarrowing != prevLeftNarrowing || rightNarrowing != prevRightNarrowing) {
                        edgeStarted = 0;
                    }
                    if (y0 >= 0 && y1 <= 480) {
                        int depth = baseY2[row];
                        int fog;
                        if (depth > fogStart) {
                            fog = (depth - fogStart << 8) / (fogEnd - fogStart);
                        } else {
                            fog = 0;
                        }
                        // A far slice lower on screen than the near one faces away from the
                        // camera. It is only recorded in entryHeight and is not filled.
                        if (y0 < y1) {
                            clipY = GameLoop.minInt(y0, clipY);
                            entryHeight[row] = clipY;
                        } else if (y0 >= y1) {
                            // The fill bottom is held one pixel above topDrawnY and at most 479. A
                            // row whose span comes out empty is skipped.
                            int bottomY = y0 >= topDrawnY ? topDrawnY - 1 : y0 >= 480 ? 479 : y0;
                            int topY = GameLoop.maxInt(y1, 0);
                            // Edges are drawn only for segment types whose top two bits are 01.
                            if (bottomY >= topY && statTableU[row] > 0 && (segmentType & 0xc0) == 64) {
                                int colorType = segmentType & 0xf;
                                int hideLeft;
                                int hideRight;
                                // Edge flags 2 and 4 each hide one side's fill, and which side
                                // depends on the stripe ordering. The first such row's Y is kept
                                // in edgeStartY.
                                if ((tileTypes[colorType] & 2) != 0) {
                                    if (evenStripes != 0) {
                                        hideLeft = 0;
                                        hideRight = 1;
                                    } else {
                                        hideLeft = 1;
                                        hideRight = 0;
                                    }
                                    if (sliceEdgeY == 0) {
                                        sliceEdgeY = y0;
                                    }
                                } else if ((tileTypes[colorType] & 4) != 0) {
                                    if (evenStripes != 0) {
                                        hideLeft = 1;
                                        hideRight = 0;
                                    } else {
                                        hideLeft = 0;
                                        hideRight = 1;
                                    }
                                    if (sliceEdgeY == 0) {
                                        sliceEdgeY = y0;
                                    }
                                } else {
                                    hideLeft = 0;
                                    hideRight = 0;
                                }
                                int parity;
                                if (evenStripes != 0) {
                                    parity = rowSegment & 1;
                                } else {
                                    rowSegment++;
                                    parity = rowSegment & 1;
                                }
                                int roadLeftColor = blendColor(fogColor, evenStripes != 0 ? busyFlag2[colorType][parity] : sideColors[colorType][parity], fog);
                                int edgeLeftColor = blendColor(fogColor, evenStripes != 0 ? frameAlphaB[colorType][parity] : frameAlphaA[colorType][parity], fog);
                                int roadRightColor = blendColor(fogColor, evenStripes != 0 ? sideColors[colorType][parity] : busyFlag2[colorType][parity], fog);
                                int edgeRightColor = blendColor(fogColor, evenStripes != 0 ? frameAlphaA[colorType][parity] : frameAlphaB[colorType][parity], fog);
                                int leftEdgeWidth = indexTableKA[colorType];
                                int rightEdgeWidth = heightTable2[colorType];
                                int nextScale = sliceScales[row + 1];
                                if (offTrack == 0 && cameraMode < 0) {
                                    int prevLeft;
                                    int prevRight;
                                    // The first row of an edge strip computes its outer edge from
                                    // this slice's scale. Later rows reuse the previous row's far
                                    // edge, so that consecutive rows join without gaps.
                                    if (edgeStarted == 0) {
                                        int startScale = sliceScales[row];
                                        int startLeftOffset = GameLoop.roundFixed(leftEdgeWidth * startScale);
                                        int startRightOffset = GameLoop.roundFixed(startScale * rightEdgeWidth);
                                        drawRightEdge = 1;
                                        drawLeftEdge = 1;
                                        edgeStarted = 1;
                                        prevRight = startRightOffset + (x0 + w0);
                                        prevLeft = x0 - startLeftOffset;
                                    } else {
                                        prevLeft = leftEdgeX;
                                        prevRight = rightEdgeX;
                                    }
                                    int leftOffset = GameLoop.roundFixed(leftEdgeWidth * nextScale);
                                    int rightOffset = GameLoop.roundFixed(rightEdgeWidth * nextScale);
                                    int roadLimit;
                                    if (drawLeftEdge != 0) {
                                        leftEdgeX = x1 - leftOffset;
                                        int innerX0 = x0 + 2;
                                        int innerX1 = x1 + 2;
                                        int cornerY;
                                        int limitX;
                                        int edgeX;
                                        int tipX;
                                        int splitY;
                                        if (leftEdgeX > prevLeft) {
                                            if (prevLeft < 0) {
                                                // The edge crosses x = 0 partway down the row.
                                                // cornerY is found by interpolating between the two
                                                // edge X values. The triangle then starts at x = 0.
                                                cornerY = (y0 - topY) * (0 - leftEdgeX) / (prevLeft - leftEdgeX) + topY + 1;
                                                prevLeft = 0;
                                            } else {
                                                cornerY = y0;
                                            }
                                            limitX = leftEdgeX;
                                            edgeX = leftEdgeX;
                                            tipX = leftEdgeX;
                                            splitY = cornerY;
                                        } else {
                                            cornerY = topY;
                                            limitX = prevLeft;
                                            edgeX = prevLeft;
                                            tipX = leftEdgeX < 0 ? 0 : leftEdgeX;
                                            splitY = y0;
                                        }
                                        int roadLeft = GameLoop.maxInt(innerX0, innerX1);
                                        if (roadLeft > 0 && hideLeft == 0) {
                                            if (edgeX > 0) {
                                                GameLoop.setColor(roadLeftColor);
                                                GameLoop.fillRectangle(0, topY, edgeX - 0, splitY - topY);
                                            }
                                            GameLoop.setColor(edgeLeftColor);
                                            if (roadLeft > limitX) {
                                                GameLoop.fillRectangle(edgeX, topY, roadLeft - edgeX, y0 - topY);
                                                if (splitY < y0) {
                                                    GameLoop.fillRectangle(0, splitY, roadLeft - 0, y0 - splitY);
                                                }
                                            }
                                            if (limitX > 0) {
                                                // The triangle fills the diagonal between the
                                                // previous and the current outer edge, so a curving
                                                // edge has no stair steps.
                                                GameLoop.drawRegion(prevLeft, splitY, tipX, topY, edgeX, cornerY);
                                            }
                                        }
                                        // The left road extent is passed to the right side, so the
                                        // right-hand fill never starts left of it. It is 0 when
                                        // the left edge is not drawn.
                                        roadLimit = GameLoop.maxInt(x0, x1);
                                    } else {
                                        leftEdgeX = prevLeft;
                                        roadLimit = 0;
                                    }
                                    if (drawRightEdge != 0) {
                                        rightEdgeX = rightOffset + (x1 + narrowedW1);
                                        int innerX0 = x0 + w0 - 2;
                                        int innerX1 = x1 + narrowedW1 - 2;
                                        int cornerY;
                                        int limitX;
                                        int edgeX;
                                        int tipX;
                                        int splitY;
                                        if (rightEdgeX < prevRight) {
                                            if (prevRight > 854) {
                                                // This mirrors the left edge against the right
                                                // screen border at x = 854.
                                                cornerY = (y0 - topY) * (854 - rightEdgeX) / (prevRight - rightEdgeX) + topY + 1;
                                                tipX = 854;
                                            } else {
                                                cornerY = y0;
                                                tipX = prevRight;
                                            }
                                            prevRight = rightEdgeX;
                                            limitX = rightEdgeX;
                                            edgeX = rightEdgeX;
                                            splitY = cornerY;
                                        } else {
                                            splitY = y0;
                                            cornerY = topY;
                                            limitX = prevRight;
                                            edgeX = rightEdgeX > 854 ? 854 : rightEdgeX;
                                            tipX = prevRight;
                                        }
                                        int roadRight = GameLoop.minInt(innerX0, innerX1);
                                        if (roadRight < 854 && hideRight == 0) {
                                            if (limitX < 854) {
                                                GameLoop.setColor(roadRightColor);
                                                GameLoop.fillRectangle(limitX, topY, 854 - limitX, splitY - topY);
                                            }
                                            GameLoop.setColor(edgeRightColor);
                                            if (roadRight < prevRight) {
                                                if (roadRight >= roadLimit) {
                                                    roadLimit = roadRight;
                                                }
                                                GameLoop.fillRectangle(roadLimit, topY, limitX - roadLimit, y0 - topY);
                                                if (splitY < y0) {
                                                    GameLoop.fillRectangle(roadLimit, splitY, 854 - roadLimit, y0 - splitY);
                                                }
                                            }
                                            if (prevRight < 854) {
                                                GameLoop.drawRegion(tipX, splitY, edgeX, topY, limitX, cornerY);
                                            }
                                        }
                                    } else {
                                        rightEdgeX = prevRight;
                                    }
                                } else {
                                    // In the chase view, and on off-track rows, both halves are
                                    // filled with one fixed colour and no edge strips are drawn.
                                    int centerX = edgeStartX[row] + (sliceScreenWidth[row] >> 1);
                                    if (hideLeft == 0 && hideRight == 0) {
                                        GameLoop.setColor(8551275);
                                        GameLoop.fillRectangle(0, topY, centerX, y0 - topY);
                                        int rightStart = centerX + 0;
                                        centerX += 0;
                                        GameLoop.fillRectangle(rightStart, topY, 854 - centerX, y0 - topY);
                                    }
                                }
                            }
                        }
                    }
                    // Bit 0x20 of the segment type ends the current edge strip after this row.
                    if ((segmentType & 0x20) != 0) {
                        edgeStarted = 0;
                        prevLeftNarrowing = leftNarrowing;
                        prevRightNarrowing = rightNarrowing;
                    } else {
                        prevLeftNarrowing = leftNarrowing;
                        prevRightNarrowing = rightNarrowing;
                    }
                }
            }
        }
        // Every car and obstacle is placed into the slice sprite buckets before any row is drawn.
        // Obstacle slots may be null. The player is placed last.
        for (int i = 0; i < carCount[levelIndex]; i++) {
            drawUnit(enemyActors[i]);
        }
        for (int i = 0; i < 5; i++) {
            if (actors[i] != null) {
                drawUnit(actors[i]);
            }
        }
        if (!ghostHidden) {
            drawUnit(boss);
        }
        drawUnit(player);
        // This is a tenth of the lateral drift over the first three slices. It offsets the far
        // ends of the debug sensor rays.
        sensorShift = (baseX2[3] - baseX2[0]) / 10;
        int row = 10;
        if (cameraMode >= 0) {
            row = 10 + 2;
        }
        // Draw scenery and sprites from far to near
        while (--row >= 0) {
            setDefaultViewport();
            int rowSegment = baseIndex[row];
            if (rowSegment >= 0 && rowSegment < circuitLength[player.trackIndex] && cameraMode < 0) {
                // The side facing away is drawn before this slice's objects and the other side
                // after them. Which side is which depends on whether the slice rises on screen.
                if (edgeStartY[row] < edgeStartY[row + 1]) {
                    drawFrame(row, false);
                } else {
                    drawFrame(row, true);
                }
                drawEdge(row, false);
                if (edgeStartY[row] < edgeStartY[row + 1]) {
                    drawFrame(row, true);
                } else {
                    drawFrame(row, false);
                }
            } else {
                // The 0x800 flag is set once a slice reaches 10 segments past the track end. It is
                // cleared, and flagTimer reset, at segment -6.
                if (baseIndex[row] == circuitLength[player.trackIndex] + 10) {
                    hintIndex |= 0x800;
                } else if (baseIndex[row] == -6) {
                    hintIndex &= ~0x800;
                    flagTimer = 0;
                }
                int scenerySegment = baseIndex[row];
                if (baseIndex[row] >= 0 && baseIndex[row] < circuitLength[player.trackIndex]) {
                    renderTrackSegment(scenerySegment, false, true, false);
                } else {
                    // Under these view angles, or when the scenery is flipped in the chase view,
                    // the out-of-track scenery index is mirrored within its 20-segment margin.
                    // With a length of 100, segment 103 becomes 117, and segment -1 becomes -20.
                    if ((steerAngle > 256 && steerAngle < 1280 || steerAngle < -768 && steerAngle > -1792) && cameraMode < 0 || sceneryFlipped && cameraMode >= 0 && !isOnRoad) {
                        if (baseIndex[row] >= circuitLength[player.trackIndex]) {
                            short length = circuitLength[player.trackIndex];
                            scenerySegment = 20 - (scenerySegment - circuitLength[player.trackIndex]) + length;
                        } else if (baseIndex[row] < 0) {
                            scenerySegment = -20 - scenerySegment - 1;
                        }
                    }
                    renderTrackSegment(scenerySegment, false, GameScreen.autoSteer, false);
                }
                drawEdge(row, true);
            }
            // The animator runs once per frame, after all farther rows and just before the nearest
            // row's sprites.
            if (row == 0) {
                animator.advance(animationTime);
                if (animator.getSong() != null && animator.getTrackIndex() != -1 && !animator.isDone()) {
                    animator.playCurrent();
                }
            }
            // actorGrid has buckets for rows 0 to 12 only.
            if (row <= 12) {
                Racer[] bucket = actorGrid[row];
                short count = bucketCounts[row];
                for (int k = 0; k < count; k++) {
                    // A sprite is drawn at once only while nothing is deferred, or while the
                    // single deferred one has kind2 0. After that every later sprite joins the
                    // depth sort.
                    if (sortedSpriteCount <= 1 && (sortedSpriteCount != 1 || sortedSprites[0].kind2 == 0)) {
                        bucket[k].render();
                    } else {
                        sortedSprites[sortedSpriteCount] = bucket[k];
                        sortedSpriteCount++;
                    }
                }
            }
        }
        // Sort the deferred sprites by depth before drawing them
        if (sortedSpriteCount > 1) {
            // This is a bubble sort by ascending depth. Equal depths keep their bucket order, and
            // lower depth is drawn first.
            for (int pass = 1; pass < sortedSpriteCount; pass++) {
                for (int j = 0; j < sortedSpriteCount - 1; j++) {
                    if (sortedSprites[j].stageIndex > sortedSprites[j + 1].stageIndex) {
                        Racer swap = sortedSprites[j];
                        sortedSprites[j] = sortedSprites[j + 1];
                        sortedSprites[j + 1] = swap;
                    }
                }
            }
        }
        for (int i = 0; i < sortedSpriteCount; i++) {
            sortedSprites[i].render();
        }
        setDefaultViewport();
        // Boost overlays: actionPhase 3 to 5 are the nitro phases
        if (player.actionPhase > 2) {
            setDefaultViewport();
            // The clip is inset by one pixel on each side, which keeps the debug lines off the
            // border.
            GameLoop.setClipRect(GameLoop.graphics, 1, 1, 852, 478);
            for (int ray = 0; ray < 5; ray++) {
                int dirX = GameLoop.sinFixed(cursorPairs[ray][0]) << 4;
                int dirY = GameLoop.sinTableLookup(cursorPairs[ray][0]) << 4;
                int length = (cursorPairs[ray][1] + 60) / 10;
                // Rays with angles from 624 to 1416 get the in-range colour.
                if (cursorPairs[ray][0] >= 624 && cursorPairs[ray][0] <= 1416) {
                    GameLoop.graphics.setColor(headerColor45);
                } else {
                    GameLoop.graphics.setColor(headerColor48);
                }
                Graphics canvas = GameLoop.graphics;
                int startX = GameLoop.roundFixed(dirX * 20) + 427;
                int startY = GameLoop.roundFixed(dirY * 20) + 250;
                int endBaseX = sensorShift + 427;
                GameLoop.fillClipRect(canvas, startX, startY, GameLoop.roundFixed(dirX * length) + endBaseX, GameLoop.roundFixed(dirY * length) + 250);
            }
            if (player.actionPhase > 3) {
                // This cycles 8 debug frames, each held for 2 frame ticks.
                int frame = frameCounter >> 1 & 7;
                int[] indices = hitSides[frame];
                for (int i = 0; i < indices.length; i++) {
                    int base = indices[i] * 3;
                    int px = hitOffsets[base] + player.screenX - player.frameIndex * 15;
                    int py = hitOffsets[base + 1] + player.screenY;
                    int endY = 480 - hitOffsets[base + 2];
                    // Points are projected toward a vanishing point at (427, 125). The py == 125
                    // case returns px directly to avoid dividing by zero.
                    int endX = py == 125 ? px : 427 - GameLoop.roundFixed(GameLoop.toFixed(427 - px) / (125 - py) * (125 - endY));
                    GameLoop.graphics.setColor(15259800);
                    GameLoop.fillClipRect(GameLoop.graphics, px, py, endX, endY);
                }
            }
        }
    }

private static final int LOADING_HINT_XBUTTON = 390;
private static final int LOADING_HINT_ZBUTTON = 391;
private static final int LOADING_HINT_TXT = 394;
private static final int LOADING_HINT_TXT_SPACE = 395;
private static final int LOADING_HINT_TXT_BOOST_TIP = 396;
private static final int LOADING_HINT_TXT_COIN = 397;
private static final int LOADING_HINT_TXT_COIN_2 = 398;
private static final int LOADING_HINT_TXT_PWRUP = 399;
private static final int LOADING_HINT_TXT_PWRUP_2 = 400;
private static final int LOADING_HINT_TXT_STORE = 401;
private static final int LOADING_HINT_TXT_STORE_2 = 402;
static int screenTimer;
static int screenStep;
static int transitionStep;
static int scrollY;
static int[] unitAttackStats;
static int[] unitLaneLimits;
static short[] unitSegmentLengths;
static int arrowBaseY;
static int backgroundIndex;
static int unitAccelRate;
static boolean optionEnabled;
static int markerY;
static int markerW;
static int markerH;
private static int[] cursorOffsets;
static int unitBonusHealth;
static int unitStatusFlags;
public static int jumpX;
static int bubbleY;
static int baseHeight;
static byte[] heroNames;

    private static void drawLoadingScreen() {

        fillRect(0, 0, 854, 480);

        int yPos = 0;
        GameLoop.setColor(0x000000);

        // Phases 0 to 4 grow the top band by 20 px per phase, up to 100 px. From phase 6 the bar
        // below grows 16 px per phase, capped at 380 so it stops at the screen bottom (100 + 380 =
        // 480).
        if (stateStep < 5) {
            yPos = stateStep * 20;
        } else {
            yPos = 100;
        }
        GameLoop.fillRectangle(0, 0, 854, yPos);

        yPos = stateStep - 5;
        if (yPos > 0) {
            drawBar(0, 100, 854, GameLoop.minInt(380, yPos * 16), 89, 0);
        }

        GameLoop.setClipRect(GameLoop.graphics, 0, 0, 854, 480);

        if (yPos > 0) {
            // While yPos is below 5, the sprite starts (5 - yPos) * 16 px above its place, e.g. 64
            // px at yPos 1, and it settles at phase 10.
            sprites[37].drawFrame(GameLoop.graphics, 4, yPos < 5 ? ((yPos - 5) * 16) : 0, 5, 0);
        }

        int xPos = stateStep - 10;

        if ((xPos) >= 0) {
            fonts[2].setPalette(0);
            drawLabel(GameLoop.readString(191), 2, 157, 28, 20);
        }

        if (xPos > 0) {
            fonts[0].setPalette(1);
            // The hint slides in from the left by slideStep per phase until xPos reaches 5 (phase
            // 15).
            drawTextId(unlockFlags[slot] == 1 ? LOADING_HINT_ZBUTTON : LOADING_HINT_XBUTTON, 0, ((xPos >= 5 ? 0 : ((xPos - 5) * slideStep)) + 427) + GameLayout.jumpOffsetX, 75, 6);
        }

        xPos = stateStep - 15;
        if (xPos >= -5) {
            fonts[0].setPalette(1);
            // The stage title starts five phases early (phase 10) and slides into place by phase
            // 15.
            drawTextId(labelIds[slot], 0, 12 + (xPos >= 0 ? 0 : (xPos * slideStep)), 110, 20);
        }

        // Entering phase 20 starts the hint rows. Each row slides in over three frames from offset
        // -3, then waits for animateValue to return true before the next row starts.
        if (stateStep == 20) {
            tutorialStep = 0;
            tutorialOffset = -3;
        }

        if (stateStep >= 20) {
            fonts[1].setPalette(0);

            if (tutorialStep == 0) {
                String text = GameLoop.readString(LOADING_HINT_TXT_SPACE);

                if (tutorialOffset < 0) {
                    drawLabel(text, 1, 150 + (tutorialOffset * slideStep), 150, 20);
                    tutorialOffset++;
                } else {
                    drawLabel(text, 1, 150, 150, 20);

                    if (animateValue(1, 1, 670, 150)) {
                        tutorialStep++;
                        tutorialOffset = -3;
                    }
                }

            } else if (tutorialStep >= 0) {
                drawLabel(GameLoop.readString(LOADING_HINT_TXT_SPACE), 1, 150, 150, 20);
                animateValue(1, 1, 670, 150);
            }

            if (tutorialStep == 1) {
                if (tutorialOffset < 0) {
                    drawTextId(LOADING_HINT_TXT_BOOST_TIP, 1, 150 + (tutorialOffset * slideStep), 180, 20);
                    tutorialOffset++;
                } else {
                    drawTextId(LOADING_HINT_TXT_BOOST_TIP, 1, 150, 180, 20);

                    if (animateValue(2, 1, 670, 180)) {
                        tutorialStep++;
                        tutorialOffset = -3;
                    }
                }
            } else if (tutorialStep > 1) {
                drawTextId(LOADING_HINT_TXT_BOOST_TIP, 1, 150, 180, 20);
                animateValue(2, 1, 670, 180);
            }

            if (tutorialStep == 2) {

                if (tutorialOffset < 0) {
                    drawTextId(LOADING_HINT_TXT_COIN, 1, 150 + (tutorialOffset * slideStep), 210, 20);
                    tutorialOffset++;
                } else {
                    drawTextId(LOADING_HINT_TXT_COIN, 1, 150, 210, 20);

                    if (animateValue(3, 1, 670, 210)) {
                        tutorialStep++;
                        tutorialOffset = -3;
                    }
                }

            } else if (tutorialStep > 2) {
                drawTextId(LOADING_HINT_TXT_COIN, 1, 150, 210, 20);
                animateValue(3, 1, 670, 210);
            }

            if (tutorialStep == 3) {

                if (tutorialOffset < 0) {
                    drawTextId(LOADING_HINT_TXT_COIN_2, 1, 150 + (tutorialOffset * slideStep), 240, 20);
                    tutorialOffset++;
                } else {
                    drawTextId(LOADING_HINT_TXT_COIN_2, 1, 150, 240, 20);

                    if (animateValue(4, 1, 670, 240)) {
                        tutorialStep++;
                        tutorialOffset = -3;
                    }
                }

            } else if (tutorialStep > 3) {
                drawTextId(LOADING_HINT_TXT_COIN_2, 1, 150, 240, 20);
                animateValue(4, 1, 670, 240);
            }

            if (tutorialStep == 4) {

                if (tutorialOffset < 0) {
                    drawTextId(LOADING_HINT_TXT_PWRUP, 1, 150 + (tutorialOffset * slideStep), 270, 20);
                    tutorialOffset++;
                } else {
                    drawTextId(LOADING_HINT_TXT_PWRUP, 1, 150, 270, 20);

                    if (animateValue(5, 1, 670, 270)) {
                        tutorialStep++;
                        tutorialOffset = -3;
                    }
                }

            } else if (tutorialStep > 4) {
                drawTextId(LOADING_HINT_TXT_PWRUP, 1, 150, 270, 20);
                animateValue(5, 1, 670, 270);
            }

            if (tutorialStep == 5) {

                if (tutorialOffset < 0) {
                    drawTextId(LOADING_HINT_TXT_PWRUP_2, 1, 150 + (tutorialOffset * slideStep), 300, 20);
                    tutorialOffset++;
                } else {
                    drawTextId(LOADING_HINT_TXT_PWRUP_2, 1, 150, 300, 20);

                    if (animateValue(6, 1, 670, 300)) {
                        tutorialStep++;
                        tutorialOffset = -3;
                    }
                }

            } else if (tutorialStep > 5) {
                drawTextId(LOADING_HINT_TXT_PWRUP_2, 1, 150, 300, 20);
                animateValue(6, 1, 670, 300);
            }

            if (tutorialStep == 6) {
                GameLoop.setColor(0xffffff);
                // Both y values are 330, so this draws a horizontal line. The offset is
                // subtracted, so the line slides in from the right, unlike the text rows.
                GameLoop.drawRectangle(550 - (tutorialOffset * slideStep), 330, 670 - (slideStep * tutorialOffset), 330);
                tutorialOffset++;

                // The line takes exactly three frames, at offsets -3, -2 and -1. The third
                // increment reaches 0 and moves on to the next row.
                if (tutorialOffset == 0) {
                    tutorialStep++;
                    tutorialOffset = -3;
                }
            } else if (tutorialStep > 6) {
                GameLoop.setColor(0xffffff);
                GameLoop.drawRectangle(550, 330, 670, 330);
            }

            if (tutorialStep == 7) {

                if (tutorialOffset < 0) {
                    drawTextId(LOADING_HINT_TXT_STORE, 1, 150 + (tutorialOffset * slideStep), 340, 20);
                    tutorialOffset++;
                } else {
                    drawTextId(LOADING_HINT_TXT_STORE, 1, 150, 340, 20);

                    if (animateValue(7, 1, 670, 340)) {
                        tutorialStep++;
                        tutorialOffset = -3;
                    }
                }

            } else if (tutorialStep > 7) {
                drawTextId(LOADING_HINT_TXT_STORE, 1, 150, 340, 20);
                animateValue(7, 1, 670, 340);
            }

            if (tutorialStep == 8) {

                if (tutorialOffset < 0) {
                    drawTextId(LOADING_HINT_TXT_STORE_2, 1, 150 + (tutorialOffset * slideStep), 370, 20);
                    tutorialOffset++;
                } else {
                    drawTextId(LOADING_HINT_TXT_STORE_2, 1, 150, 370, 20);

                    if (animateValue(8, 1, 670, 370)) {
                        tutorialStep++;
                        tutorialOffset = -3;
                    }
                }

            } else if (tutorialStep > 8) {
                drawTextId(LOADING_HINT_TXT_STORE_2, 1, 150, 370, 20);
                animateValue(8, 1, 670, 370);
            }

            // The last row uses font 0, so its palette is set here rather than with font 1 above.
            fonts[0].setPalette(1);

            if (tutorialStep == 9) {
                if (tutorialOffset < 0) {
                    drawTextId(LOADING_HINT_TXT, 0, 150 + (tutorialOffset * slideStep), 400, 20);
                    tutorialOffset++;
                } else {
                    drawTextId(LOADING_HINT_TXT, 0, 150, 400, 20);

                    if (animateValue(9, 0, 670, 400)) {
                        tutorialStep++;
                        tutorialOffset = -3;
                    }
                }

            } else if (tutorialStep > 9) {
                drawTextId(LOADING_HINT_TXT, 0, 150, 400, 20);
                animateValue(9, 0, 670, 400);
            }

            drawFrame2(1, !Flags.enabled);

            if (tutorialStep <= 9) {
                // Releasing select before all ten rows have finished skips the sequence.
                // tutorialStep 10 makes every row draw in its resting place, and phase 999 keeps
                // every phase-based part of the screen at its final position.
                if (GameLoop.isKeyReleased(Flags.enabled ? 18 : 19)) {
                    SoundEffects.updateSound();
                    SoundEffects.playSound(11, 1, 1);
                    stateStep = 999;
                    tutorialStep = 10;
                    GameLoop.resetKeys();

                    // The loop bound assumes currentPos and savedHints both hold at least 10
                    // entries.
                    for (int i = 0; i < 10; i++) {
                        currentPos[i] = savedHints[i];
                    }
                }
            }
        }
    }

    private static boolean isSelectPressed() {
        // Flags.enabled swaps which of keys 18 and 19 is select and which is back. Every other key
        // check in this class uses the same swap.
        return GameLoop.isKeyPressed(Flags.enabled ? 18 : 19);
    }

    private static boolean isBackPressed() {
        return GameLoop.isKeyPressed(Flags.enabled ? 19 : 18);
    }

    private static void handleTileAction() {
        sprites[30] = null;

        // hintShown suppresses the confirm sound for one call only, since it is cleared right
        // after.
        if (!hintShown) {
            SoundEffects.playSound(12, 1, 1);
        }

        hintShown = false;

        if (unlockFlags[slot] == 1) {
            // On the last entry of eventTable with altFlag set, the level is unloaded and focus
            // moves away instead of a stage starting.
            if (eventIndex == eventTable.length - 1 && altFlag) {
                unloadLevel();
                setFocus(8, 29);
            } else if (hasSpecial == 0) {
                baseMode = eventTable[eventIndex][1];
                comboCount2 = nextStage;

                // Staying in the same faction goes straight to state 51, with the slot taken from
                // backupBuffer. A different faction first unloads the level and records the new
                // faction as pending.
                if (currentFaction == eventTable[eventIndex][0]) {
                    slot = backupBuffer[comboCount2];
                    levelIndex = byteTableB[slot][0];
                    mode = itemCosts[levelIndex];
                    lastChoice = -1;
                    resetFlag = false;
                    setLastByte(51);
                } else {
                    unloadLevel();
                    currentFaction = eventTable[eventIndex][0];
                    pendingStage = currentFaction;
                    setLastByte(38);
                }
            } else {
                setLastByte(61);
            }
        } else {
            if (unlockFlags[slot] == 2) {
                resetStage();
            } else {
                unloadLevel();
                setFocus(8, 14);
            }
        }
    }

    private static void popState() {
        // The first history entry is never popped. The cursor of the level being left is reset, so
        // that level opens at 0 next time.
        if (focusIndex > 0) {
            cursorPositions[focusIndex] = 0;
            focusIndex--;
            currentEntry = cursorOffsets[focusIndex];
            firstRun = true;
            setLastByte(animationTable[currentEntry][0]);
        }
    }

    private static void resetCombo() {
        blinkOn = true;
        stateTimer = 0;
    }

    private static boolean isComboReady() {
        // This is not ready right after resetCombo; comboCount must reach 9 elsewhere while
        // blinkOn stays set.
        return blinkOn && stateTimer >= 9;
    }

    private static void readKeyDirection() {
        dialogResult = -1;

        // Select is checked first, so it wins when both keys are down. The result is 6 for select,
        // 7 for back and -1 for neither.
        if (GameLoop.isKeyPressed(Flags.enabled ? 18 : 19)) {
            dialogResult = 6;
        } else {
            if (GameLoop.isKeyPressed(Flags.enabled ? 19 : 18)) {
                dialogResult = 7;
            }
        }
    }

    private static void loadHints() {
        // Hints are chosen once; labels must be set to null to pick a new pair.
        if (labels == null) {
            labels = new String[2];

            int count = 0;
            int lastHint = -1;

            // pick two different random hints
            while (true) {
                int hint = GameLoop.randomInRange(0, 9);

                // Comparing only with the previous pick is enough, because just two labels are
                // kept, so they always differ. hintTexts needs an entry for every value
                // randomInRange(0, 9) can return.
                if (lastHint != hint) {
                    labels[count++] = hintTexts[hint];

                    if (count == labels.length) {
                        break;
                    } else {
                        lastHint = hint;
                    }

                }
            }
        }
    }

    private static void drawSelectedInfo() {
        fonts[0].setPalette(0);

        if (screenId == 76) {
            drawLabel(formatMoney(gold), 0, 654, 80, 6);
            // heroNames holds the level 0-based. Adding 1 to the byte gives an int that is shown
            // starting from 1.
            drawLabel(new StringBuffer().append(GameLoop.readString(180)).append(" ").append((heroNames[itemIndex]) + 1).toString(), 0, 654, 110, 6);
        } else {
            drawLabel(formatMoney(gold), 0, 664, 130, 6);

            // The "/TH" language puts an extra character between the label and the level.
            if (languageCode.equals("/TH")) {
                drawLabel(new StringBuffer().append(GameLoop.readString(180)).append("\u00bf ").append((heroNames[itemIndex]) + 1).toString(), 0, 664, 160, 6);
            } else {
                drawLabel(new StringBuffer().append(GameLoop.readString(180)).append(" ").append((heroNames[itemIndex]) + 1).toString(), 0, 664, 160, 6);
            }
        }
    }

    private static void handleMenuInput() {
        // While blinkOn is false the menu only navigates. Pressing 5, 11 or select sets blinkOn
        // and restarts the count that isComboReady waits for.
        if (!blinkOn) {
            if (GameLoop.isKeyPressed(5) || GameLoop.isKeyPressed(11) || GameLoop.isKeyPressed(Flags.enabled ? 18 : 19)) {
                SoundEffects.playSound(12, 1, 1);
                resetCombo();
            } else if (GameLoop.isKeyPressed(Flags.enabled ? 19 : 18)) {
                SoundEffects.playSound(10, 1, 1);
                fadeStep = 0;
                setLastByte(75);
            } else {
                // A negative keyState means held. Keys 1 or 8 move the cursor back and keys 2 or
                // 14 move it forward, both wrapping. The sound plays only when there is more than
                // one option.
                if (GameLoop.keyState[1] >= 0 && GameLoop.keyState[8] >= 0) {
                    if (GameLoop.keyState[2] >= 0 && GameLoop.keyState[14] >= 0) {
                    } else {
                        if (++menuCursor2 >= upgradeOptions.length) {
                            menuCursor2 = 0;
                        }

                        if (upgradeOptions.length > 1) {
                            SoundEffects.playSound(11, 1, 1);
                        }
                    }
                } else {
                    if (--menuCursor2 < 0) {
                        menuCursor2 = upgradeOptions.length - 1;
                    }

                    if (upgradeOptions.length > 1) {
                        SoundEffects.playSound(11, 1, 1);
                    }
                }
            }
        } else if (isComboReady()) {
            // 29 and 40 are the ids that the unit list and the upgrade list pass to drawOrbitMenu.
            // 27 falls through to state 75, and any other option does nothing.
            switch (upgradeOptions[menuCursor2]) {

                case 29:
                    lastSelectedUnit = itemIndex;
                    setLastByte(77);
                    scrollOffset = 0;
                    return;
                case 40:
                    lastSelectedUnit = itemIndex;
                    setLastByte(78);
                    return;
                case 27:
                    break;
                default:
                    return;

            }
            setLastByte(75);
        }
    }

    private static void drawUnitList() {
        drawOrbitMenu(29);
        fonts[0].setPalette(3);
        drawTextId(spriteTable[itemIndex][4], 0, 348, 100, 3);

        final int cn = spriteTable.length - 1;
        // Shift binds looser than subtraction, so this is (854 - cn * 30) / 2 - 90. It centres the
        // icon strip, 30 px per icon, then moves it 90 px left. With 5 units, cn is 4 and the
        // first icon sits at 367 - 90 = 277.
        int sx = (854 - cn * 30 >> 1) - 90;

        sprites[31].drawFrame(GameLoop.graphics, 0, 358, 150, 0);

        for (int i = 0; i < spriteTable.length; i++) {
            if (i == itemIndex) {
                sprites[31].drawFrame(GameLoop.graphics, 5, sx, 149, 0);
            }

            GameLoop.graphics.setColor(0xf8d000);

            if (isLevelReached(i) && !isFlagSet3(i)) {
                sprites[31].drawFrame(GameLoop.graphics, 7, sx, 150, 0);
            } else {
                sprites[31].drawFrame(GameLoop.graphics, 6, sx, 150, 0);
                sprites[32].setPalette(frameTable[i][0]);
                sprites[32].drawFrame(GameLoop.graphics, 0, sx - 1, 150, 0);
            }

            sx += 30;
        }

        if (menuCursor4 <= -1) {
            renderer.drawWithHit(GameLoop.graphics, sprites[40], 14, 15, 158, GameLayout.cursorY + 83, 0, -3, 0, 0, false);
            renderer.drawWithHit(GameLoop.graphics, sprites[40], 18, 19, 548, GameLayout.cursorY + 83, 0, -4, 0, 0, false);
        }

        fonts[1].setPalette(0);

        if (!isFlagSet3(itemIndex)) {
            if (menuCursor4 < 0) {
                fonts[0].setPalette(0);
                drawLabel(formatMoney(spriteTable[itemIndex][3]), 0, 280, 170, 20);
            }

            drawSelectedInfo();
        } else {
            int xPos = 2 + GameLayout.screenHeight;
            int yPos = 70;
            final int linesPerPage = 6;
            final int topY = 180;

            int shopState = 0;
            sprites[31].drawFrame(GameLoop.graphics, 1, xPos, yPos, 0);

            if (frameTable[itemIndex].length > linesPerPage) {
                renderer.drawWithHit(GameLoop.graphics, sprites[40], 12, 13, 691, 370, 0, -2, 0, 0, false);
                renderer.drawWithHit(GameLoop.graphics, sprites[40], 16, 17, 691, 110, 0, -1, 0, 0, false);
            }

            yPos = topY;
            // With fewer than six entries the whole list is shown. Otherwise three pairs are shown
            // from abilityScroll, and they may run past the end and wrap.
            int maxItems = frameTable[itemIndex].length < linesPerPage ? frameTable[itemIndex].length : abilityScroll + linesPerPage;

            // entries come in pairs, one row per pair
            for (int i = abilityScroll; i < maxItems; i += 2) {
                // Indices past the end wrap to the start, so a scrolled page still shows three
                // rows. With 8 entries and abilityScroll 6, the rows use entries 6, 0 and 2.
                shopState = i >= frameTable[itemIndex].length ? (i - frameTable[itemIndex].length) : i;
                sprites[32].setPalette(frameTable[itemIndex][shopState]);

                // listOffset counts pairs while shopState counts entries, hence the doubling. The
                // touch zone below reports shopState >> 1 in the same pair units.
                if ((actionCount << 1) == shopState) {
                    sprites[32].drawFrame(GameLoop.graphics, 2, 689, yPos, 0);
                } else {
                    sprites[32].drawFrame(GameLoop.graphics, 1, 689, yPos, 0);
                }

                GameLoop.setColor(0xaaaaaa);
                GameLoop.fillRegion(GameLayout.bubbleOffsetY + 681, (yPos + GameLayout.markerOffsetY) - 5, GameLayout.markerWidth + 17, GameLayout.markerHeight + 9);
                renderer.queueDefault(GameLayout.bubbleOffsetY + 681, (yPos + GameLayout.markerOffsetY) - 5, GameLayout.markerWidth + 17, GameLayout.markerHeight + 9, 5, shopState >> 1, 0);
                yPos += 60;
            }
        }

        drawCarStats((int[][]) null);

        if (menuCursor4 > -1) {
            GameLoop.setFillColor(0xfffbbd15);
            GameLoop.drawClippedRect(GameLoop.graphics, 0, 200, 854, 80);
            GameLoop.setColor(0xdbcb8b);
            GameLoop.fillRegion(0, 200, 853, 80);
            GameLoop.fillRegion(1, 201, 851, 78);
            fonts[0].setPalette(1);
            drawScrollingText(GameLoop.graphics, GameLoop.readString(menuCursor4), 0, 427, 240, 814, 480, 3);

            if (purchaseMode == 1) {
                renderer.drawWithHit(GameLoop.graphics, sprites[40], 0, 1, 40, 445, 0, -7, 0, 0, true);
                drawFrame2(7, !Flags.enabled);
            } else {
                drawFrame2(1, !Flags.enabled);
            }
        } else {
            if (isFlagSet3(itemIndex)) {
                drawFrame2(0, !Flags.enabled);
            } else {
                renderer.drawWithHit(GameLoop.graphics, sprites[40], 10, 11, 814, 445, 0, -6, 0, 0, true);
            }
            drawFrame2(0, Flags.enabled);

        }

        if (menuCursor4 < 0) {
            if (GameLoop.isKeyPressed(Flags.enabled ? 18 : 19)) {
                if (isFlagSet3(itemIndex)) {
                    // Confirming an owned unit stores its chosen pair in menuItemsAlt. Leaving or
                    // switching units copies menuItemsAlt back over itemList, which drops an
                    // unconfirmed choice.
                    menuItemsAlt[itemIndex].palette = itemList[itemIndex].palette;
                    setLastByte(76);
                } else {
                    boolean canAfford = gold >= spriteTable[itemIndex][3];

                    // The dialog text depends on state: 444 when isLevelReached holds, 436 to
                    // confirm when gold covers the price, and 33 otherwise. Only mode 1 can buy.
                    if (isLevelReached(itemIndex)) {
                        purchaseMode = 3;
                        menuCursor4 = 444;
                        SoundEffects.playSound(28, 1, 1);
                    } else if (canAfford) {
                        purchaseMode = 1;
                        menuCursor4 = 436;
                        SoundEffects.playSound(12, 1, 1);
                    } else {
                        purchaseMode = 2;
                        menuCursor4 = 33;
                        SoundEffects.playSound(28, 1, 1);
                    }

                    renderer.clearEntries();
                }
            } else if (GameLoop.isKeyPressed(Flags.enabled ? 19 : 18) && scrollOffset == 0) {
                itemIndex = lastSelectedUnit;
                itemList[itemIndex].palette = menuItemsAlt[itemIndex].palette;
                SoundEffects.playSound(10, 1, 1);
                setLastByte(76);
            } else if (GameLoop.keyState[3] >= 0 && GameLoop.keyState[10] >= 0) {
                if (GameLoop.keyState[4] >= 0 && GameLoop.keyState[12] >= 0) {
                    if (GameLoop.keyState[1] < 0 || GameLoop.keyState[8] < 0) {
                        if (isFlagSet3(itemIndex)) {
                            if ((frameTable[itemIndex].length >> 1) > 1) {
                                SoundEffects.playSound(11, 1, 1);
                            }

                            // abilityScroll moves a whole pair and wraps, e.g. from 0 to length -
                            // 2.
                            abilityScroll -= 2;

                            if (abilityScroll < 0) {
                                abilityScroll = frameTable[itemIndex].length - 2;
                            }

                            renderer.clearEntries();
                        }
                    } else if (GameLoop.keyState[2] < 0 || GameLoop.keyState[14] < 0) {
                        if ((frameTable[itemIndex].length >> 1) > 1) {
                            SoundEffects.playSound(11, 1, 1);
                        }

                        if (isFlagSet3(itemIndex)) {
                            abilityScroll += 2;

                            if (abilityScroll > (frameTable[itemIndex].length - 2)) {
                                abilityScroll = 0;
                            }

                            renderer.clearEntries();
                        }
                    }
                } else {
                    itemList[itemIndex].palette = menuItemsAlt[itemIndex].palette;

                    if (++itemIndex >= spriteTable.length) {
                        itemIndex = 0;
                    }

                    // The new unit slides in from 854 px to the right; -854 below slides it in
                    // from the left.
                    scrollOffset = 854;

                    if (spriteTable.length > 1) {
                        SoundEffects.playSound(11, 1, 1);
                    }

                    actionCount = itemList[itemIndex].palette;
                    abilityScroll = 0;
                    renderer.clearEntries();
                }
            } else {
                itemList[itemIndex].palette = menuItemsAlt[itemIndex].palette;

                if (--itemIndex < 0) {
                    itemIndex = spriteTable.length - 1;
                }

                scrollOffset = -854;

                if (spriteTable.length > 1) {
                    SoundEffects.playSound(11, 1, 1);
                }

                actionCount = itemList[itemIndex].palette;
                renderer.clearEntries();
                abilityScroll = 0;
            }
        } else if (isSelectPressed()) {
            if (purchaseMode == 1) {
                SoundEffects.playSound(12, 1, 1);
            } else {
                SoundEffects.playSound(10, 1, 1);
            }

            if (purchaseMode == 1) {
                // The compound assignment narrows the result to short, so only unit indices 0 to
                // 15 can be recorded as bought; a higher index sets no bit.
                flagBits3 |= (1 << itemIndex);
                // The price was checked against gold when the dialog opened.
                gold -= spriteTable[itemIndex][3];
                lastSelectedUnit = itemIndex;
                saveGame();
            }

            menuCursor4 = -1;
        } else if (isBackPressed()) {
            if (purchaseMode == 1) {
                SoundEffects.playSound(10, 1, 1);
                menuCursor4 = -1;
            }
        }
    }

    private static void drawUpgradeList() {
        byte upgradeLevel = heroNames[itemIndex];
        drawOrbitMenu(40);
        fonts[0].setPalette(3);
        drawTextId(spriteTable[itemIndex][4], 0, 348, 100, 3);

        final int cn = spriteTable.length - 1;
        int sx = (854 - cn * 30 >> 1) - 90;

        sprites[31].drawFrame(GameLoop.graphics, 0, 358, 150, 0);

        for (int i = 0; i < spriteTable.length; i++) {
            if (i == itemIndex) {
                sprites[31].drawFrame(GameLoop.graphics, 5, sx, 149, 0);
            }

            GameLoop.graphics.setColor(0xf8d000);

            if (isLevelReached(i) && !isFlagSet3(i)) {
                sprites[31].drawFrame(GameLoop.graphics, 7, sx, 150, 0);
            } else {
                sprites[31].drawFrame(GameLoop.graphics, 6, sx, 150, 0);
                sprites[32].setPalette(frameTable[i][0]);
                sprites[32].drawFrame(GameLoop.graphics, 0, sx - 1, 150, 0);
            }

            sx += 30;
        }

        if (menuCursor4 <= -1) {
            renderer.drawWithHit(GameLoop.graphics, sprites[40], 14, 15, 158, GameLayout.cursorY + 80, 0, -3, 0, 0, true);
            renderer.drawWithHit(GameLoop.graphics, sprites[40], 18, 19, 548, GameLayout.cursorY + 80, 0, -4, 0, 0, true);
        }

        // Upgrade stats are passed only for owned units.
        drawCarStats(isFlagSet3(itemIndex) ? animFrames[itemIndex] : null);

        if (menuCursor4 < 0) {
            // At the top level (the price table's row count) no price is shown and buying is refused.
            if (isFlagSet3(itemIndex) && upgradeLevel < animFrames[itemIndex].length) {
                fonts[0].setPalette(0);
                drawLabel(formatMoney(animFrames[itemIndex][upgradeLevel][2]), 0, 280, 170, 20);
            }
        }

        drawSelectedInfo();

        if (menuCursor4 > -1) {
            GameLoop.setFillColor(0xfffbbd15);
            GameLoop.drawClippedRect(GameLoop.graphics, 0, 200, 854, 80);
            GameLoop.setColor(0xdbcb8b);
            GameLoop.fillRegion(0, 200, 853, 80);
            GameLoop.fillRegion(1, 201, 851, 78);
            fonts[0].setPalette(1);
            drawScrollingText(GameLoop.graphics, GameLoop.readString(menuCursor4), 0, 427, 240, 814, 480, 3);

            if (purchaseMode == 1) {
                renderer.drawWithHit(GameLoop.graphics, sprites[40], 0, 1, 40, 445, 0, -7, 0, 0, true);
                drawFrame2(7, !Flags.enabled);
            } else {
                drawFrame2(1, !Flags.enabled);
            }
        } else {
            if (isFlagSet3(itemIndex) && upgradeLevel < animFrames[itemIndex].length) {
                renderer.drawWithHit(GameLoop.graphics, sprites[40], 8, 9, GameLayout.dropOffsetY + 829, GameLayout.landOffsetX + 455, 0, -6, 0, 0, false);
            }

            drawFrame2(2, Flags.enabled);
        }

        if (menuCursor4 >= 0) {
            if (purchaseMode == 1) {

                if (isSelectPressed()) {
                    SoundEffects.playSound(12, 1, 1);
                    itemList[itemIndex].bonusHealth = menuItemsAlt[itemIndex].bonusHealth;
                    itemList[itemIndex].delay = menuItemsAlt[itemIndex].delay;
                    itemList[itemIndex].accelRate = menuItemsAlt[itemIndex].accelRate;
                    // The preview copies in menuItemsAlt become the unit's real stats. Lengths
                    // come from the source arrays, so each array in itemList must be at least as
                    // long.
                    System.arraycopy(menuItemsAlt[itemIndex].segmentLengths, 0, itemList[itemIndex].segmentLengths, 0, menuItemsAlt[itemIndex].segmentLengths.length);
                    System.arraycopy(menuItemsAlt[itemIndex].attackStats, 0, itemList[itemIndex].attackStats, 0, menuItemsAlt[itemIndex].attackStats.length);
                    System.arraycopy(menuItemsAlt[itemIndex].laneLimits, 0, itemList[itemIndex].laneLimits, 0, menuItemsAlt[itemIndex].laneLimits.length);
                    // upgradeLevel was read from heroNames before this increment, so the gold
                    // deducted below is the price of the level just bought, not of the next one.
                    heroNames[itemIndex]++;
                    gold -= animFrames[itemIndex][upgradeLevel][2];
                    itemList[itemIndex].applyBuff(itemIndex);
                    saveGame();
                    SoundEffects.playSound(12, 1, 1);
                    menuCursor4 = -1;
                } else {
                    if (isBackPressed()) {
                        SoundEffects.playSound(10, 1, 1);
                        menuCursor4 = -1;
                    }
                }
            } else {
                if (isSelectPressed()) {
                    SoundEffects.playSound(12, 1, 1);
                    menuCursor4 = -1;
                }
            }
        } else if (isFlagSet3(itemIndex) && GameLoop.isKeyPressed(Flags.enabled ? 18 : 19)) {
            if (upgradeLevel < animFrames[itemIndex].length) {
                SoundEffects.playSound(12, 1, 1);

                final boolean canAfford = gold >= animFrames[itemIndex][upgradeLevel][2];

                if (canAfford) {
                    purchaseMode = 1;
                    menuCursor4 = 437;
                } else {
                    purchaseMode = 2;
                    menuCursor4 = 33;
                }
            }
        } else if (GameLoop.isKeyPressed(Flags.enabled ? 19 : 18) && scrollOffset == 0) {
            SoundEffects.playSound(10, 1, 1);
            itemIndex = lastSelectedUnit;
            setLastByte(76);
        } else if ((GameLoop.keyState[3] >= 0 && GameLoop.keyState[10] >= 0)) {
            if (GameLoop.keyState[4] < 0 || GameLoop.keyState[12] < 0) {
                if (++itemIndex >= spriteTable.length) {
                    itemIndex = 0;
                }

                scrollOffset = 854;

                if (spriteTable.length > 1) {
                    SoundEffects.playSound(11, 1, 1);
                }
            }
        }
        else {
            if (--itemIndex < 0) {
                itemIndex = spriteTable.length - 1;
            }

            scrollOffset = -854;

            if (spriteTable.length > 1) {
                SoundEffects.playSound(11, 1, 1);
            }
        }
    }

    static int baseTicks;
    static boolean currentFacingBack;
    static int currentTrackPos;
    private static SpriteSheetRenderer effectSprite;
    private static int[][] spriteRefs;
    private static int scrollMax;
    static boolean mapDirty;
    private static MusicPlayer dialog2;
    static int currentTrackIndex;
    static int currentFacing;
    static int currentHeading;

    private MusicPlayer logoMedia, logoOverlayMedia;

    private static int branchResult;

    private static void drawOrbitMenu(int paramInt)
    {
        sprites[33].drawFrame(graphics, 0, GameLayout.leftEdge + 427 - 31, GameLayout.rightEdge + 427 - 30, 0);
        sprites[39].drawFrame(graphics, 2, GameLayout.leftEdge + 427 - 27, GameLayout.rightEdge + 427 - 25, 0);

        drawMessage(paramInt);

        // On screen 76 the current item sits 100 further left and 10 lower than on other screens.
        if (screenId == 76)
        {
            drawItem(itemIndex, 520 + scrollOffset - 100, 445);
        }
        else
        {
            drawItem(itemIndex, 520 + scrollOffset, 435);
        }

        // A positive offset means the strip is sliding in from the left, so the previous item is
        // drawn one 854-wide step to its left. The offset closes by 60 per frame and is clamped at
        // 0, so 200 takes four frames: 140, 80, 20, 0.
        if (scrollOffset > 0)
        {
            // Adding length - 1 before the modulo wraps item 0 to the last entry instead of going
            // negative.
            drawItem((itemIndex + spriteTable.length - 1) % spriteTable.length, 520 + scrollOffset - 854, 435);
            scrollOffset -= 60;

            if (scrollOffset < 0)
            {
                scrollOffset = 0;
            }
        }
        else if (scrollOffset < 0)
        {
            // A negative offset mirrors this, with the next item one step to the right.
            drawItem((itemIndex + 1) % spriteTable.length, 520 + scrollOffset + 854, 435);
            scrollOffset += 60;

            if (scrollOffset > 0)
            {
                scrollOffset = 0;
            }
        }
    }

    private static void runScriptStep(int paramInt)
    {
        if (script == null)
        {
            return;
        }

        scriptStep = paramInt;

        // Column 0 of each script row is the opcode. Opcodes other than 0 and 5 only record the
        // step.
        switch (script[paramInt][0])
        {
            case 0:
                // Exceptions from prepareSegment are dropped, so a failed segment still leaves the
                // script on this step.
                try
                {
                    prepareSegment();
                }
                catch (Exception localException) {}

                break;
            case 5:
                // Column 1 picks the branch. 0 succeeds without moving anything, and 1 places the
                // player one track position behind actors[0]. Any other value sets branchResult to
                // -1 and skips the follow-up below.
                switch (branchResult = script[paramInt][1])
                {
                    case 0:
                        break;
                    case 1:
                        player.setHitbox(
                                actors[0].trackIndex,
                                actors[0].heading,
                                actors[0].trackPos - 1,
                                actors[0].posX,
                                actors[0].posY,
                                actors[0].facing,
                                player.facingBack,
                                fromKmh(80));

                        mapDirty = false;
                        break;
                    default:
                        branchResult = -1;
                }

                if (branchResult >= 0)
                {
                    setLastByte(87);

                    inTunnel = true;
                    branchIndex = 0;
                }
                break;
        }
    }

    private static void applyPendingScreen()
    {
        setLastByte(pendingState);
    }

    public static void advanceScript(int paramInt)
    {
        if (script != null)
        {
            // The script only moves on when the reported event equals the current step's opcode;
            // other events are ignored.
            if (script[scriptStep][0] == paramInt)
            {
                // After the last step the script is dropped, so later calls do nothing until a new
                // one is set.
                if (scriptStep == script.length - 1)
                {
                    endFlag = false;
                    isFinished2 = true;
                    script = null;
                }
                else
                {
                    runScriptStep(scriptStep + 1);
                }
            }
        }
    }

    private static int findEntryIndex(int paramInt)
    {
        for (int i = 0; i < entryTable.length; i++)
        {
            if (entryTable[i][6] == paramInt)
            {
                return i;
            }
        }

        // A missing id also returns 0, so a miss cannot be told apart from a match on the first
        // entry.
        return 0;
    }

    private static void resetGameState()
    {
        // Only the "/EN" language code hides the flag; every other code shows it.
        if (languageCode.equals("/EN"))
        {
            flagVisible = false;
        }
        else
        {
            flagVisible = true;
        }

        musicMuted = false;
        sfxMuted = true;

        for (int i = 0; i < unitFlags.length; i++)
        {
            unitFlags[i] = 0;
        }

        turnPhase = 1;
        turnCount = 0;
        altFlag = false;

        // animationFrames must have the same shape as animationStates, since one loop fills both.
        for (int j = 0; j < animationStates.length; j++)
        {
            for (int k = 0; k < animationStates[j].length; k++)
            {
                animationStates[j][k] = -1;
                animationFrames[j][k] = 4;
            }
        }

        clearBuffer();

        eventIndex = 0;
        nextStage = -1;
        baseMode = 0;
        comboCount2 = 0;
        flagBits3 = 1;

        for (int j = 0; j < spriteData.length; j++)
        {
            for (int k = 0; k < spriteData[j].length; k++)
            {
                spriteData[j][k] = 0;
            }
        }

        lastRandomValue = 0;
        difficultyA = 0;
        difficultyB = 0;
        difficulty = 0;
        difficultyLevel = 1;
        hasSpecial = 0;
        // -1 sets all eight bits of flagBits2.
        flagBits2 = -1;
        flagsB = 0;
        flagsC = 0;

        // flagsB and flagsC each start as 3, with bits 0x1 and 0x2 set.
        flagsB |= 0x1;
        flagsB |= 0x2;
        flagsC |= 0x1;
        flagsC |= 0x2;
        hasLoaded = false;
        heroLevel = 0;
        heroStars = 0;
        baseSpeed = 0;
        totalGold = 0;
        gold = 0;
        // columnSizes must hold at least 12 entries, indices 0 to 11.
        columnSizes[0] = 16;
        columnSizes[7] = 16;
        columnSizes[1] = 4;
        columnSizes[2] = 4;
        columnSizes[10] = 4;
        columnSizes[11] = 4;
        columnSizes[3] = 4;
        columnSizes[6] = 5;
        columnSizes[4] = 5;
        columnSizes[5] = 5;
        columnSizes[8] = 16;
        columnSizes[9] = 4;
    }

    private static void resetPauseTimer()
    {
        pauseTimer = 0;
        pauseFlag2 = true;
    }

    private static boolean isBlocked(int paramInt)
    {
        // Always reports not blocked, whatever the argument.
        return false;
    }

    private static void saveGame()
    {
        // This layout must match loadGame byte for byte. minDataLength has to reach past the
        // highest offset written, including the score and level-state blocks whose size depends on
        // entryTable.length.
        byte[] arrayOfByte = new byte[minDataLength];

        // byte 33 stays 0 to mark a valid save
        arrayOfByte[33] = 0;
        arrayOfByte[1] = ((byte) languageIndex);
        arrayOfByte[2] = ((byte) (inputLocked ? 1 : 0));
        arrayOfByte[3] = ((byte) (isFinished ? 1 : 0));
        arrayOfByte[offsetFullScreen] = ((byte) (fullScreen ? 1 : 0));
        arrayOfByte[7] = ((byte) (musicMuted ? 1 : 0));
        arrayOfByte[8] = ((byte) (sfxMuted ? 1 : 0));
        arrayOfByte[4] = ((byte) (flagVisible ? 1 : 0));
        // Stored inverted: 0 means the key item is held, which matches the check in loadGame.
        arrayOfByte[9] = ((byte) (hasKeyItem ? 0 : 1));

        // The clamp changes the live totalGold as well as the stored copy, so the value in memory
        // matches what a reload returns.
        if (totalGold > 99999999)
        {
            totalGold = 99999999;
        }

        arrayOfByte[offsetGold] = ((byte) (totalGold >>> 24));
        arrayOfByte[(offsetGold + 1)] = ((byte) (totalGold >> 16));
        arrayOfByte[(offsetGold + 2)] = ((byte) (totalGold >> 8));
        arrayOfByte[(offsetGold + 3)] = ((byte) totalGold);

        arrayOfByte[offsetXp] = ((byte) (gold >>> 24));
        arrayOfByte[(offsetXp + 1)] = ((byte) (gold >> 16));
        arrayOfByte[(offsetXp + 2)] = ((byte) (gold >> 8));
        arrayOfByte[(offsetXp + 3)] = ((byte) gold);

        // Each value is cut to one byte and read back signed, so only values from -128 to 127
        // survive a round trip.
        arrayOfByte[10] = ((byte) heroLevel);
        arrayOfByte[11] = ((byte) heroStars);
        arrayOfByte[12] = ((byte) baseSpeed);

        for (int i = 0; i < dataCount; i++)
        {
            arrayOfByte[(i + 13)] = heroNames[i];
        }

        arrayOfByte[savedSlots] = ((byte) (unitHp >> 8));
        arrayOfByte[(savedSlots + 1)] = ((byte) unitHp);
        arrayOfByte[offsetTurnPhase] = turnPhase;
        arrayOfByte[offsetTurnCount] = turnCount;
        arrayOfByte[offsetProgress] = ((byte) (flagBits3 >> 8));
        arrayOfByte[(offsetProgress + 1)] = ((byte) flagBits3);

        for (int i = 0; i < entryTable.length; i++)
        {
            for (int j = 0; j < 20; j++)
            {
                // Each slot takes four big-endian bytes and each entry has 20 slots, so entry i
                // starts 80 bytes after entry i - 1. Entry 2, slot 3 lands at offsetScores + 160 +
                // 12 = offsetScores + 172.
                arrayOfByte[(offsetScores + ((i << 2) * 20 + (j << 2)))] = ((byte) (animationStates[i][j] >>> 24));
                arrayOfByte[(offsetScores + ((i << 2) * 20 + (j << 2)) + 1)] = ((byte) (animationStates[i][j] >> 16));
                arrayOfByte[(offsetScores + ((i << 2) * 20 + (j << 2)) + 2)] = ((byte) (animationStates[i][j] >> 8));
                arrayOfByte[(offsetScores + ((i << 2) * 20 + (j << 2)) + 3)] = ((byte) animationStates[i][j]);
            }
        }

        for (int i = 0; i < entryTable.length; i++)
        {
            for (int j = 0; j < 20; j++)
            {
                // One byte per slot here, so entry i, slot j sits at offsetLevelStates + i * 20 +
                // j.
                arrayOfByte[(offsetLevelStates + i * 20 + j)] = animationFrames[i][j];
            }
        }

        arrayOfByte[offsetLastZone] = ((byte) eventIndex);
        arrayOfByte[offsetLastSlot] = ((byte) nextStage);
        arrayOfByte[offsetHintShown] = ((byte) (altFlag ? 1 : 0));

        for (int i = 0; i < entryTable.length; i++)
        {
            arrayOfByte[(offsetUnitFlags + i)] = unitFlags[i];
        }

        arrayOfByte[offsetHintTexts] = difficultyA;
        arrayOfByte[loadingHints] = difficultyB;
        arrayOfByte[offsetHintCount] = ((byte) difficulty);
        arrayOfByte[offsetDifficultyLevel] = ((byte) difficultyLevel);
        arrayOfByte[offsetFlagsA] = flagBits2;
        arrayOfByte[offsetFlagsB] = flagsB;
        arrayOfByte[offsetGameMode] = ((byte) gameMode);
        arrayOfByte[offsetFlagsC] = flagsC;
        arrayOfByte[offsetSaveSlot] = avgTick;

        GameLoop.writeEntry("Drv5", arrayOfByte);
    }

    private static void resetPath(int paramInt)
    {
        short[][] arrayOfShort1 = pageFrames[paramInt];

        copyShorts2D(pageTiles[paramInt], pageFrames[paramInt]);

        pathIndex = 0;

        for (int i = 0; i < arrayOfShort1.length; i++)
        {
            arrayOfShort1[i][0] = ((short) (arrayOfShort1[i][0] + (i * 160 + 360)));
            // Each point is pushed out along a slope of 32/282. movePath brings it back at
            // 226/2000 per step, which is nearly the same ratio, so each point retraces the same
            // line. For i = 0 the push is 360 right and 11520 / 282 = 40 up. For i = 1 it is 520
            // right and 59 up.
            arrayOfShort1[i][1] = ((short) (arrayOfShort1[i][1] - ((i * 160 + 360 << 5) / 282)));
        }
    }

    private static void loadGame()
    {
        byte[] arrayOfByte = GameLoop.readPacked("Drv5");

        // Missing, short or marked data sets inputLocked and isFinished and writes a new save at
        // once, replacing whatever was stored. Every other field keeps its value in memory.
        if ((arrayOfByte == null) || (arrayOfByte.length < minDataLength) || (arrayOfByte[33] != 0))
        {
            loadFailed = true;
            inputLocked = true;
            isFinished = true;

            saveGame();
        }
        else
        {
            languageIndex = arrayOfByte[1];
            // The stored byte is used directly as an index, so it must stay within languageNames.
            languageCode = languageNames[languageIndex];
            inputLocked = (arrayOfByte[2] == ((byte) 1));
            isFinished = (arrayOfByte[3] == ((byte) 1));
            flagVisible = (arrayOfByte[4] == ((byte) 1));
            fullScreen = (arrayOfByte[offsetFullScreen] == ((byte) 1));
            hasKeyItem = (arrayOfByte[9] == ((byte) 0));
            musicMuted = (arrayOfByte[7] == ((byte) 1));
            sfxMuted = (arrayOfByte[8] == ((byte) 1));

            heroLevel = arrayOfByte[10];
            heroStars = arrayOfByte[11];
            baseSpeed = arrayOfByte[12];

            for (int i = 0; i < dataCount; i++)
            {
                heroNames[i] = arrayOfByte[(i + 13)];
            }

            // Masking with 0xFF stops each byte from sign-extending before the halves are joined.
            unitHp = ((short) ((arrayOfByte[savedSlots] & 0xFF) << 8 | arrayOfByte[(savedSlots + 1)] & 0xFF));
            turnPhase = arrayOfByte[offsetTurnPhase];
            turnCount = arrayOfByte[offsetTurnCount];
            flagBits3 = ((short) ((arrayOfByte[offsetProgress] & 0xFF) << 8 | arrayOfByte[(offsetProgress + 1)] & 0xFF));
            totalGold = ((arrayOfByte[offsetGold] & 0xFF) << 24 | (arrayOfByte[(offsetGold + 1)] & 0xFF) << 16 | (arrayOfByte[(offsetGold + 2)] & 0xFF) << 8 | arrayOfByte[(offsetGold + 3)] & 0xFF);
            gold = ((arrayOfByte[offsetXp] & 0xFF) << 24 | (arrayOfByte[(offsetXp + 1)] & 0xFF) << 16 | (arrayOfByte[(offsetXp + 2)] & 0xFF) << 8 | arrayOfByte[(offsetXp + 3)] & 0xFF);

            for (int i = 0; i < entryTable.length; i++)
            {
                for (int j = 0; j < 20; j++)
                {
                    animationStates[i][j] = ((arrayOfByte[(offsetScores + ((i << 2) * 20 + (j << 2)))] & 0xFF) << 24 | (arrayOfByte[(offsetScores + ((i << 2) * 20 + (j << 2)) + 1)] & 0xFF) << 16 | (arrayOfByte[(offsetScores + ((i << 2) * 20 + (j << 2)) + 2)] & 0xFF) << 8 | arrayOfByte[(offsetScores + ((i << 2) * 20 + (j << 2)) + 3)] & 0xFF);
                }
            }

            for (int i = 0; i < entryTable.length; i++)
            {
                for (int j = 0; j < 20; j++)
                {
                    animationFrames[i][j] = arrayOfByte[(offsetLevelStates + i * 20 + j)];
                }
            }

            altFlag = (arrayOfByte[offsetHintShown] == ((byte) 1));
            eventIndex = arrayOfByte[offsetLastZone];
            nextStage = arrayOfByte[offsetLastSlot];

            if (nextStage == 255)
            {
                nextStage = -1;
            }

            for (int i = 0; i < entryTable.length; i++)
            {
                unitFlags[i] = arrayOfByte[(offsetUnitFlags + i)];
            }

            difficultyA = arrayOfByte[offsetHintTexts];
            difficultyB = arrayOfByte[loadingHints];
            difficulty = arrayOfByte[offsetHintCount];
            difficultyLevel = arrayOfByte[offsetDifficultyLevel];
            flagBits2 = arrayOfByte[offsetFlagsA];
            flagsB = arrayOfByte[offsetFlagsB];
            gameMode = arrayOfByte[offsetGameMode];
            flagsC = arrayOfByte[offsetFlagsC];
            avgTick = arrayOfByte[offsetSaveSlot];
        }
    }

    private static boolean movePath(int paramInt)
    {
        short[][] arrayOfShort1 = pageFrames[paramInt];
        short[][] arrayOfShort2 = pageTiles[paramInt];

        boolean bool = false;

        if (pathIndex >= arrayOfShort1.length)
        {
            bool = true;
        }
        else
        {
            for (int i = 0; i < arrayOfShort1.length; i++)
            {
                // pathIndex is overwritten for every point, so only the last point snapping sets
                // the result. Once it has, later calls return true at once without moving anything
                // until resetPath runs.
                pathIndex = i;

                short[] arrayOfShort = arrayOfShort1[pathIndex];

                // Each frame moves a point left by frameDelta * 2000 / 1024 and down by frameDelta
                // * 226 / 1024. With frameDelta 16 that is 31 left and 3 down.
                arrayOfShort[0] = ((short) (arrayOfShort[0] - (frameDelta * 2000 >> 10)));
                arrayOfShort[1] = ((short) (arrayOfShort[1] + (frameDelta * 226 >> 10)));

                // A point that passes its base x is snapped to its base position, so it never
                // overshoots. Points already home are clamped again on every call.
                if (arrayOfShort1[pathIndex][0] < arrayOfShort2[pathIndex][0])
                {
                    arrayOfShort1[pathIndex][0] = arrayOfShort2[pathIndex][0];
                    arrayOfShort1[pathIndex][1] = arrayOfShort2[pathIndex][1];

                    pathIndex += 1;

                    if (pathIndex >= arrayOfShort1.length)
                    {
                        bool = true;
                    }
                }
            }
        }

        return bool;
    }

    static void queueAction(int paramInt)
    {
        // The request is ignored in mode 11, while scrollMax is below 10, or while the player has
        // any codeBits set. Setting scrollMax to 10 does not block later calls, since only values
        // below 10 do.
        if ((mode == 11) || (10 > scrollMax))
        {
            return;
        }

        if (player.codeBits != 0)
        {
            return;
        }

        cameraOffset = paramInt;
        messageTimer = GameConstants.mediumWaitTicks;
        scrollMax = 10;
    }

    private static boolean runLoadStep()
    {
        // One step runs per call. Steps 0, 1 and 3 only advance the counter. Step 8 returns true
        // without advancing, so later calls keep returning true.
        switch (loadStep)
        {
            case 0:
            case 3:
            default:
                break;
            case 2:
                loadFont(1, 0);
                break;
            case 4:
                GameLoop.loadResource("/20");
                break;
            case 5:
                loadSpriteSlot(36, true);
                break;
            case 6:
                loadSpriteSlot(38, false);
                loadSpriteSlot(37, true);
                loadSpriteSlot(40, true);
                if (dialog2 == null)
                {
                    dialog2 = new MusicPlayer();
                }
                dialog2.setSong(sprites[37]);
                dialog2.setTrack(2, -1);
            // Step 6 has no break, so it runs straight into this load of track 12, and step 7 then
            // loads it again.
            case 7:
                try
                {
                    MusicPlayer.loadTrack("/22", 12);
                }
                catch (Exception localException1) {}
                break;
            case 8:
                GameLoop.closeStream();

                return true;
        }

        loadStep += 1;

        return false;
    }

    private static void updateMessage(int paramInt)
    {
        // While cameraMode is positive nothing is drawn and the timer does not run down.
        if (cameraMode > 0)
        {
            return;
        }

        if (messageTimer > 0)
        {
            // The text blinks, drawn on two frames out of every four.
            if (GameLoop.frameCount % 4 < 2)
            {
                fonts[0].setPalette(1);

                // A cameraOffset of -1 means no text id, so only the bonus line can show.
                if (cameraOffset > -1)
                {
                    drawTextId(cameraOffset, 0, 427, 200, 3);
                }

                if ((cameraOffset == 115) && (unlockFlags[slot] == 0) && (mode == 4))
                {
                    drawLabel(new StringBuffer().append("+ 5 ").append(GameLoop.readString(56)).toString(), 0, 427, 220, 3);
                }
                else if ((cameraOffset == -1) && ((mode == 5) || (mode == 19)))
                {
                    drawLabel(new StringBuffer().append("+ 5 ").append(GameLoop.readString(56)).toString(), 0, 427, 220, 3);
                }
            }

            if (cameraOffset == 47)
            {
                renderer.drawWithHit(graphics, sprites[40], 35, 36, 427, 180 + GameLayout.runOffsetY, 0, 35, 0, 0, true);
            }

            // The timer counts down by the amount passed in. Once it is zero or below, the next
            // call resets the scroll state instead of drawing.
            messageTimer -= paramInt;
        }
        else
        {
            resetScrollState();
        }
    }

    private boolean loadAssets()
    {
        // Each call does one step and returns false until step 9 reports completion.
        switch (loadStep)
        {
            case 0:
                GameLoop.loadResource("/1");

                byte[] arrayOfByte = GameLoop.decodeSectionBytes(2);

                GameLoop.closeStream();

                animFrames = new int[dataCount][][];

                int i = 0;

                // Each entry starts with an unsigned count byte k, followed by k records of nine
                // 16-bit values, 18 bytes each. An entry with k = 2 takes 1 + 36 = 37 bytes. A
                // count of 0 leaves the entry null.
                for (int j = 0; j < dataCount; j++)
                {
                    int k = arrayOfByte[(i++)] & 0xFF;

                    if (k > 0)
                    {
                        animFrames[j] = new int[k][9];

                        for (int m = 0; m < k; m++)
                        {
                            for (int n = 0; n < 9; n++)
                            {
                                // little-endian signed 16-bit value
                                animFrames[j][m][n] = (short) (arrayOfByte[(i++)] & 0xFF | (arrayOfByte[i] & 0xFF) << 8);
                                // The read above consumed the low byte and used i for the high
                                // byte; this moves past the high byte.
                                i++;
                            }
                        }
                    }
                }

                GameLoop.loadResource("/20");

                loadSpriteSlot(1, true);
                loadSpriteSlot(2, true);

                logoMedia = new MusicPlayer(sprites[1], 427, 0);
                logoMedia.setTrack(0, 1);
                logoOverlayMedia = new MusicPlayer(sprites[2], 427, 0);
                loadSpriteSlot(44, true);
                break;
            case 1:
                loadSpriteSlot(9, false);

                Racer.shadowRenderer = sprites[9];
                addDistance(sprites[9], 10);
                addDistance(sprites[9], 11);
                addDistance(sprites[9], 12);
                addDistance(sprites[9], 13);
                addDistance(sprites[9], 14);
                addDistance(sprites[9], 16);
                spriteRefs = new int[27 + distanceAccum][2];
                offsets = new short[6];
                dropCounts = new byte[6];
                break;
            case 2:
                int[] arrayOfInt1 =
                        {
                                0
                        };

                setSpriteSlot(5, 9, arrayOfInt1[0]);
                buildRow(0, 9, 10, arrayOfInt1[0]);
                buildRow(1, 9, 11, arrayOfInt1[0]);
                buildRow(2, 9, 12, arrayOfInt1[0]);

                buildRow(3, 9, 13, arrayOfInt1[0]);
                buildRow(4, 9, 14, arrayOfInt1[0]);
                buildRow(5, 9, 16, arrayOfInt1[0]);

                loadSpriteSlot(11, false);

                for (int i1 = 0; i1 < 5; i1++)
                {
                    int[] arrayOfInt2 = new int[sprites[11].paletteCount];

                    for (int i3 = 0; i3 < arrayOfInt2.length; i3++)
                    {
                        arrayOfInt2[i3] = i3;
                    }

                    setSpriteSlot(21 + i1, 11, i1);
                }

                loadSpriteSlot(46, false);

                int[] arrayOfInt2 = new int[sprites[46].paletteCount];

                for (int i1 = 0; i1 < arrayOfInt2.length; i1++)
                {
                    arrayOfInt2[i1] = i1;
                }

                setSpriteSlot(6, 46, 0);
                tickSprite(46);
                loadSpriteSlot(10, true);
                GameLoop.closeStream();
                break;
            case 3:
                loadSpriteSlot(47, false);

                setSpriteSlot(0, 47, 2);
                setSpriteSlot(1, 47, 1);

                setSpriteSlot(2, 47, 0);

                int[] arrayOfInt4 =
                        {
                                0, 1, 2
                        };

                loadSpriteSlot(12, false);

                int[] arrayOfInt5 =
                        {
                                0
                        };

                setSpriteSlot(3, 12, arrayOfInt5[0]++);
                tickSprite(12);
                loadSpriteSlot(13, false);

                int[] arrayOfInt6 =
                        {
                                0
                        };

                setSpriteSlot(4, 13, arrayOfInt6[0]++);
                tickSprite(13);
                break;
            case 4:
                loadSpriteSlot(27, true);

                Racer.spriteRenderer = sprites[27];

                loadSpriteSlot(28, true);

                Racer.effectRenderer = sprites[28];
                break;
            case 5:
                // activeEffects must already be allocated. Each slot gets a fresh Actor, replacing
                // any earlier one.
                for (int j = 0; j < activeEffects.length; j++)
                {
                    activeEffects[j] = new LevelSlot();
                }
                break;
            case 6:
                GameLoop.loadResource("/20");
                loadSpriteSlot(26, false);
                break;
            case 7:
                // Loads tracks 1 to 28 except 3 to 8 and 12. A track that fails to load is skipped
                // silently.
                for (int k = 1; k < 29; k++)
                {
                    if (((k >= 3) && (k <= 8)) || (k == 12))
                    {
                        continue;
                    }

                    try
                    {
                        MusicPlayer.loadTrack("/22", k);
                    }
                    catch (Exception localException) {}
                }
                break;
            case 8:
                GameLoop.collectGarbage();
                break;
            case 9:
                // Resets the step counter and calls advanceBoot until it reports done, so this
                // call blocks until then. loadStep is not incremented afterwards.
                for (loadStep = 0; !advanceBoot(); ) {}
                return true;
        }

        loadStep += 1;

        return false;
    }

    private static final int RES_FLASH = 3;

    private static final int RES_BONUS_ICON = 4;

    private static final int RES_COUNT1 = 29;

    private static final int RES_BIG_NUM_FONT = 42;

    private static final int RES_COUNT2 = 43;

    private static final int RES_LABELS2 = 44;

    private static final int RES_NUMS2 = 45;

    private static final int ITEM_RANDOM = 51;
    private static short[] bucketCounts;
    private static byte[] colorIndex;
    private static byte[] bankData;
    private static byte[] bankIndex;
    static int[] groupA;
    static int[] groupB;
    static int[] groupC;
    static int[] groupD;
    private static byte[] soundBank;
    static int[] eventTicks;
    static int[] cycleOrder;
    static boolean[] enabledFlags;
    private static int[][] rowTableA;
    private static int[][] rowTableB;
    private static int[][] rowTableC;
    private static int[] indexTableD;
    private static int[] indexTableF;
    private static int[] indexTableG;
    private static int[] indexTableH;
    private static int[] indexTableJ;
    private static int[] indexTableK;
    private static int[] indexTableN;
    private static int[] indexTableO;
    private static int[] indexTableQ;
    private static int[] indexTableR;
    private static int[] indexTableS;
    private static int[] indexTableU;
    private static int[][] pairTableV;
    private static int[] indexTableW;
    private static int[][] pairTableX;
    private static int[] indexTableY;
    private static int[][] pairTableZ;
    private static int[] labelIds;
    private static int[] indexTableZ;
    private static int[][] carTable;
    private static int[] indexTableJJ;
    private static int[] indexTableKK;
    private static int[] indexTableLL;
    private static int[] indexTableMM;
    private static int[] indexTableNN;
    private static int[][] pairTableO;
    private static int[][] pairTableA;
    static int[][] cellYs;
    private static byte[][] byteTableC;
    private static byte[][] byteTableD;
    private static short[][] shortTableA;
    private static int[][] frameAlphaA;
    private static int[][] frameAlphaB;
    private static byte[][] byteTableG;
    private static byte[] byteTableH;
    private static byte[][] byteTableI;
    private static int[] entryHeight;
    private static int[] statTableT;
    private static int[] statTableU;
    private static Racer[][] actorGrid;
    private static int[] angleX;
    private static int[] edgeStartX;
    static Racer[] enemyActors;
    static Racer boss;
    private static int[] accelX;
    private static int[] accelY;
    private static int[] accelZ;
    private static boolean[] loopFlags;
    private static int[] counterJ;
    private static int[] counterK;
    private static int[] counterL;
    private static int[] counterM;
    private static int[] dragFactor;
    private static int[] counterO;
    private static boolean[] bounceFlags;
    private static int gateX;
    private static int gateY;
    private static int gateWidth;
    private static int gateHeight;
    private static int nextStage2;
    private static boolean soundPlaying;

    // Runs one step of the boot sequence per call; returns true once it is finished.
    private static boolean advanceBoot() {
        switch(loadStep) {
        case 0:
            try {
                loadSection(languageCode, 1);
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
                // This is integer division by FIXED_ONE * 10 / 2048, so FIXED_ONE must be at least
                // 205 to keep the divisor non-zero. For example, 204 gives 2040 / 2048 = 0, while
                // 205 gives 1.
                particleOriginX[n] += (scaleLong(accelX[n], elapsed) / (FIXED_ONE * 10 / 2048));
                angle[n] += (scaleLong(accelY[n], elapsed) / (FIXED_ONE * 10 / 2048));
                particleTypes[n] += (scaleLong(accelZ[n], elapsed) / (FIXED_ONE * 10 / 2048));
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
            sliceScales = new int[13];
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
            sortedSprites = new Racer[20];
            edgeStartX = new int[13];
            edgeStartY = new int[13];
            sliceScreenWidth = new int[13];
            break;

        case 2:
            loadTrack7(entryTable[currentFaction][0]);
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

            gateX = (sprites[RES_BONUS_ICON]).getRectWidth(3);
            gateY = (sprites[RES_BONUS_ICON]).getRectHeight(3);
            gateWidth = (sprites[RES_BONUS_ICON]).getRectX(3);
            gateHeight = (sprites[RES_BONUS_ICON]).getRectY(3);

            closeStream();
            loadSections(currentFaction, baseMode);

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
            resetLifeTimes();
            lastChoice = -1;

            hintIndex = ITEM_RANDOM;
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
            lapOffsets = sprites[RES_LABELS2].collectGlyphOffsets(14);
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
            backgroundSpriteIndex = entryTable[currentFaction][9];
            loadResource("/20");
            loadSpriteSlot(backgroundSpriteIndex, true);
            closeStream();
            // bossFrame can only be read once the boss sprite has been loaded into its slot.
            bossFrame = sprites[backgroundSpriteIndex].getRectX(0);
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
        lapOffsets = null;
        sprites[34] = null;
        sprites[35] = null;
        sprites[RES_FLASH] = null;
        sprites[RES_BONUS_ICON] = null;

        for(int n = 0;n < 242;n++) {
            altSprites[n] = null;
        }

        if (player != null) {
            sprites[spriteTable[player.kind][1]] = null;
        }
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
        levelLapCounts = null;
        indexTableL = null;
        indexTableM = null;
        indexTableN = null;
        indexTableO = null;
        levelRivalGaps = null;
        groupA = null;
        groupB = null;
        indexTableQ = null;
        indexTableR = null;
        cellXs = null;
        cellYs = null;
        colorIndex = null;
        tileFlags = null;
        sectionFlags = null;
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
        sliceScales = null;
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
        sortedSprites = null;

        edgeStartX = null;
        edgeStartY = null;
        sliceScreenWidth = null;

        // The background slot is cleared before backgroundSpriteIndex is reset to 0.
        sprites[backgroundSpriteIndex] = null;
        backgroundSpriteIndex = 0;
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
        zoneEventCounts = null;
        zonePoints = null;
        cycleOrder = null;
        eventTicks = null;
        zoneEvents = null;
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
            player.release();
            player = null;
        }

        rowTableB = null;
        rowTableC = null;
        layerCount = 0;
        labelIds = null;
        layerRefsA = null;
        layerRefsB = null;
        layerTableA = null;
        layerTableB = null;
        rowCounts = null;
        unlockFlags = null;
        byteIndexList = null;
        tileData = null;
        byteTableB = null;
        layerParamA = null;
        layerParamB = null;
        if(boss != null) {
            boss.release();
            boss = null;
        }

        if(enemyActors != null) {
            for(int n = 0;n < enemyActors.length;n++) {
                if(enemyActors[n] != null) {
                    enemyActors[n].release();
                    enemyActors[n] = null;
                }
            }
            enemyActors = null;
        }

        if(actors != null) {
            for(int n = 0;n < 5;n++) {
                if(actors[n] != null) {
                    actors[n].release();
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
        sideColors = null;
        frameAlphaA = null;
        busyFlag2 = null;
        frameAlphaB = null;
        soundBank = null;
        colorFlags = null;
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

    private static boolean isFlagSet2(int bit) {
        // Flags 0 and 1 never read as set.
        return bit >= 2 && (flagBits2 & (1 << bit)) != 0;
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
            setClip(GameLayout.cameraOffsetX + 427, 0, barWidth, 480);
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
            renderer.storeEntry(0, 0, 0, 480, 854, 480, 854, 0, 0, -5, 0, false);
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
            if(languageCode.equals("/TH")) {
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
        racer.currentDistance = (67 - anchorY2) + tileY;
    }

    static boolean drawAnimFrame(int index, int scale, int x, int y, int extra, int progress, int total) {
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
        drawSprite(offsets[index] + frame, scale, x, y, 0, 0);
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
                renderer.clearEntries();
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

	private static void drawItems()
	{
		short[][] frames = pageFrames[currentLayer];
		if (frames != null) {
			int count;
			if ((count = frames.length) > 0) {
				int index = actionCount;
				fonts[2].setPalette(1);

				// Item indices start at actionCount, so the loop stops at whichever runs out
				// first: page frames or entries in itemIds.
				for (int i = 0; i < count && index < itemIds.length; i++, index++) {
					short[] frame = frames[i];
					short x = frame[0];
					short y = frame[1];
					renderer.storeEntry(x - x, y + 18, x - x, y + 50 + 45, x + 200 + 185, y + 20, x + 200 + 185, y - 30 - 24, 1,
							index, currentLayer, false);
					if (index == currentItem && dirty) {
						// the highlighted item is skipped entirely during the off half of the blink
						if (blinkOn && stateTimer % 4 >= 2) {
							continue;
						}
						int textId = itemIds[index];

						// Bit n of flagsB and flagsC belongs to item index n.
						if (currentLayer == 10
								&& ((flagBits2 & 1 << index) != 0 || isFlagSet2(index))) {
							textId = 190;
						}

						if (currentLayer != 12 && currentLayer != 2) {
							// While not blinking, the frame alternates every 3 ticks, e.g.
							// frameCount 0-2 gives frame 2 and 3-5 gives frame 3.
							sprites[37].drawFrame(GameLoop.graphics,
									blinkOn ? 2 : 2 + GameLoop.frameCount / 3 % 2, x,
									y, 0);
						} else {
							sprites[37].drawFrame(GameLoop.graphics,
									blinkOn ? 26 : 26 + GameLoop.frameCount / 3 % 2, x,
									y, 0);
						}

						// Layers 12 and 2 add the item count after the label, but only when the
						// count is not negative.
						if (currentLayer != 12 && currentLayer != 2 || itemCounts[index] < 0) {
							drawTextId(textId, 2, x, GameLayout.labelOffsetX + y, 20);
						} else {
							drawLabel(new StringBuffer()
									.append(GameLoop.readString(textId)).append(
											GameLoop.readString(itemCounts[index]))
									.toString(), 2, x, GameLayout.labelOffsetX + y, 20);
						}
					}

					if (currentLayer == 10) {
						if (!isFlagSet2(index) && (flagsC & 1 << index) != 0) {
							// The shared player is built on first use and rebuilt whenever
							// panelDirty is set.
							if (dialog2 == null || panelDirty) {
								panelDirty = false;
								dialog2 = new MusicPlayer();
								dialog2.setSong(sprites[37]);
								dialog2.setTrack(2, -1);
							}

							dialog2.setPlayback(x, y);
							dialog2.playCurrent();
						}

						if (isFlagSet2(index))
							sprites[37].drawFrame(GameLoop.graphics, 7, x, y, 0);

						if ((flagBits2 & 1 << index) != 0) {
							pauseMenu.setPlayback(x, y);
							pauseMenu.playCurrent();
						}
					}

					if (itemIds[index] == 43 && hasKeyItem) {
						if (dialog2 == null || panelDirty) {
							panelDirty = false;
							dialog2 = new MusicPlayer();
							dialog2.setSong(sprites[37]);
							dialog2.setTrack(2, -1);
						}

						dialog2.setPlayback(x, y);
						dialog2.playCurrent();
						dialog2.advance(frameStep);
					}
				}

				if (currentLayer == 10) {
					if (dialog2 != null) {
						dialog2.advance(frameStep);
					}

					if (pauseMenu != null) {
						if (pauseMenu.isDone()) {
							pauseMenu = null;
							// Pending flags are moved into flagsC and cleared before saveGame, so
							// the save holds the merged set.
							flagsC |= flagBits2;
							flagBits2 = 0;
							saveGame();
							updateSelection(1);
						} else if (stateStep == 2) {
							pauseMenu.advance(frameStep);
						}
					}
				}

				if (hasBanner) {
					short[] box = hitBoxes[currentLayer];
					renderer.setOffsets(0, GameLayout.bounceOffsetX, GameLayout.bounceOffsetX, GameLayout.bounceOffsetX, GameLayout.bounceOffsetX);
					renderer.drawWithHit(GameLoop.graphics, sprites[40], 22, 23, box[0] , box[1], 0, -1, 0 , 0 , false);
					renderer.drawWithHit(GameLoop.graphics, sprites[40], 20, 21, box[2], box[3], 0, -2, 0 , 0 , false);
					renderer.clearEntries();
				}

				if (currentLayer == 14) {
					if (screenId != 20) {
						// Buttons are right-aligned against an 854x480 screen using each sprite's
						// frame size.
						renderer.drawWithHit(GameLoop.graphics, sprites[40], 6, 7, 854 - sprites[40].getRectWidth(7), 0, 4, 1, 0 , 0 , false);
						renderer.drawWithHit(GameLoop.graphics, sprites[40], 4, 5, 854 - sprites[40].getRectWidth(5), 480 - sprites[40].getRectHeight(5), 4, 0, 0 , 0 , false);
						renderer.queueBox(0, 0, 50, 50, 10, 0, 0 , 0 , false);
					}
				}

				if (currentLayer == 7) {
					renderer.queueBox(0, 0, 50, 50, 10, 0, 0 , 0 , false);
				}

				// The backdrop is skipped on layers 0, 3, 6, 9 and 13, and also when loading
				// failed and lastKey is 2.
				if (currentLayer != 0 && currentLayer != 6 && currentLayer != 9 && currentLayer != 3 && currentLayer != 13 && (!loadFailed || lastKey != 2)) {
					drawFrame2(alphaTable[currentLayer], true);
				}

			}
		}
	}

	/**
	 * Both arrays must hold at least 10 entries.
	 */
	private static void advanceScroll()
	{
		for (int i = 0; i < 10; i++) {
			basePositions[i] += offsets2[i];
		}

	}

	/**
	 * Only sprites this screen marked as owned are cleared. Clearing the tracking arrays means
	 * loadedSlots must be set again before the next call.
	 */
	private static void releaseSprites() {
		int track = 0;
		while (track < loadedSlots.length) {
			if (slotOwned[track]) {
				sprites[spriteTable[loadedSlots[track]][1]] = null;
			}
			track++;
		}
		loadedSlots = null;
		slotOwned = null;
		activeCount = 0;
		sprites[30] = null;
	}

	private static void resetStage() {
		resetFlag = false;
		startFacing = player.facing;
		pathMax = player.cellY;
		lastChoice = player.trackIndex;
		// Keeps pathMax in 1..length-1, e.g. with length 5, a cellY of 7 becomes 4 and 0 becomes
		// 1.
		if (pathMax <= 0) {
			pathMax = 1;
		} else if (pathMax >= circuitLength[player.trackIndex]) {
			pathMax = circuitLength[player.trackIndex] - 1;
		}
		setLastByte(84);
		levelIndex = 0;
		slot = 0;
		stateStep = 0;
		comboCount2 = 0;
		initRace(levelIndex);
		saveGame();
	}

	private static void enterStage() {
		baseMode = eventTable[eventIndex][1];
		// A negative nextStage falls back to stage 1 and clears hasSpecial.
		if (nextStage < 0) {
			nextStage = 1;
			hasSpecial = 0;
		}
		comboCount2 = nextStage;
		// The same faction reuses the loaded data. A different faction unloads it and queues the
		// new one as pendingStage.
		if (currentFaction == eventTable[eventIndex][0]) {
			slot = backupBuffer[comboCount2];
			levelIndex = byteTableB[slot][0];
			mode = itemCosts[levelIndex];
			lastChoice = -1;
			resetFlag = false;
			setLastByte(51);
		} else {
			unloadLevel();
			currentFaction = eventTable[eventIndex][0];
			pendingStage = currentFaction;
			setLastByte(38);
		}
	}
	private static MusicPlayer pauseMenu;
	private static int[] offsets2;

    static long lastTimestamp;
    static int menuOffset;
    static int screenMode;
    private static String loadedText;
    static int levelCount;
    private static byte menuItemCount;
    private static int[] loadedTable;
    private static byte carUnlockMask;
    private static int activeLevel;
    private static int interruptedState;
    private static int stateStep;
    private static boolean helpClosed;
    private static int introStep;
    private static boolean bootPending;
    private static boolean promptSelection;
    private static MusicPlayer previewMedia;
    private static int[] optionsItems;
    static boolean resultsShown;
    private static boolean restartRequested;
    private static boolean skipResults;
    private static boolean backPressed;
    private static boolean soundMuted;
    private static boolean musicChanged;
    private static String[] cachedLanguageStrings;
    private static short trackUnlockMask;
    private static byte modeUnlockMask;
    private static boolean menuOpened;

    // Runs one frame of the current screen state.
    private void runScreen() {
        // Set only in state 67, when the dialog script is empty or finished.
        boolean flag = false;
        switch (screenId) {
            case 0:
                if (stateStep == 0) {
                    setColor(0);
                    fillRectangle(0, 0, 854, 480);
                    // Exit sequence, one step per frame: black screen, then save, then wait for
                    // channel 0 to stop, then leave with -1.
                    if (MusicPlayer.getChannelId(0) < 12) {
                        SoundEffects.updateSound();
                    }
                    stateStep++;
                } else if (stateStep == 1) {
                    saveGame();
                    stateStep++;
                } else if (stateStep == 2) {
                    if (!MusicPlayer.isPlaying(0)) {
                        stateStep++;
                    }
                } else {
                    setLastByte(-1);
                }
                break;
            case 8:
                if (resumed) {
                    dirtyFlag = false;
                }
                // Step 0 draws the first progress frame and advances straight to step 2 in the
                // same frame.
                if (stateStep == 0) {
                    fillRect(0, 0, 854, 480);
                    graphics.setColor(0);
                    clipAndDraw(0, 0, 854, 480);
                    stateStep = 1;
                    drawProgressScreen(0, 10, false, false);
                    stateStep = 2;
                } else if (stateStep == 1) {
                    drawProgressScreen(1, 10, false, false);
                    stateStep++;
                } else if (stateStep == 2) {
                    // The first step-2 frame after entry collects garbage and restarts loadStep.
                    // The bar is offset by 2 for the two frames already drawn.
                    if (dirtyFlag) {
                        collectGarbage();
                        loadStep = 0;
                        dirtyFlag = false;
                    }
                    drawProgressScreen(loadStep + 2, 10, false, false);
                    if (advanceBoot()) {
                        // Sound 0 is started unless the next state is 12 or 20. settingsChanged is
                        // raised for every target except 12.
                        if (pendingState != 12 && pendingState != 20) {
                            SoundEffects.playSound(0, 0, 0);
                        }
                        if (pendingState != 12) {
                            settingsChanged = true;
                        }
                        resetKeys();
                        setLastByte(pendingState);
                        bootPending = false;
                    }
                }
                break;
            case 9:
                // State 38 draws a finished bar instead of stepping it.
                if (pendingState == 38) {
                    drawProgressScreen(0, 2, true, false);
                } else {
                    drawProgressScreen(stateStep, 2, false, false);
                }
                // One step per frame: step 1 stops channel 0 and frees cursors, strings and loaded
                // data, and step 2 enters pendingState.
                if (stateStep == 1) {
                    SoundEffects.stopChannels(0);
                    for (int i = 0; i < cursorPositions.length; i++) {
                        cursorPositions[i] = 0;
                    }
                    releaseStrings();
                    loadedText = null;
                    loadedTable = null;
                } else if (stateStep == 2) {
                    setLastByte(pendingState);
                }
                stateStep++;
                break;
            case 10:
                if (stateStep == 0) {
                    fillRect(0, 0, 854, 480);
                    graphics.setColor(0);
                    clipAndDraw(0, 0, 854, 480);
                    stateStep = 1;
                    // On the first load the text table, sound, resource "/3" and font 2 are set up
                    // before any progress step runs, and the game continues to state 12 when done.
                    loadUtf8Table("/0");
                    SoundEffects.initSound();
                    loadResource("/3");
                    loadFont(2, 1);
                    drawProgressScreen(0, 10, false, false);
                } else if (stateStep == 1) {
                    loadStep = 0;
                    drawProgressScreen(1, 10, false, false);
                    stateStep++;
                } else if (stateStep == 2) {
                    drawProgressScreen(loadStep + 2, 10, false, false);
                    if (runLoadStep()) {
                        setLastByte(12);
                        resetKeys();
                    }
                }
                break;
            case 11:
                settingsChanged = true;
                if (stateStep == 0) {
                    fillRect(0, 0, 854, 480);
                    graphics.setColor(0);
                    clipAndDraw(0, 0, 854, 480);
                    stateStep = 1;
                    drawProgressScreen(0, 10, false, false);
                } else if (stateStep == 1) {
                    loadStep = 0;
                    drawProgressScreen(1, 10, false, false);
                    stateStep++;
                } else if (stateStep == 2) {
                    drawProgressScreen(loadStep + 2, 10, false, false);
                    // Setup ends in state 13 with sound 0 started.
                    if (loadAssets()) {
                        SoundEffects.playSound(0, 0, 0);
                        setLastByte(13);
                        resetKeys();
                    }
                }
                break;
            case 12:
                if (stateStep == 0) {
                    dialogResult = -1;
                    stateStep++;
                } else {
                    clipAndDraw(0, 0, 854, 480);
                    sprites[39].drawFrame(graphics, 0, 427, 427, 0);
                    fonts[2].setPalette(2);
                    drawTextId(50, 2, 200, 100, 20);
                    if (!dirty) {
                        fonts[2].setPalette(0);
                        sprites[37].drawFrame(graphics, 0, 160, 200, 0);
                        drawTextId(6, 2, 240, 200, 20);
                        sprites[37].drawFrame(graphics, 0, 170, 280, 0);
                    } else {
                        fonts[2].setPalette(promptSelection ? 1 : 0);
                        sprites[37].drawFrame(graphics, promptSelection ? 2 : 0, 160, 200, 0);
                        drawTextId(6, 2, 240, 200, 20);
                        fonts[2].setPalette(promptSelection ? 0 : 1);
                        sprites[37].drawFrame(graphics, promptSelection ? 0 : 2, 170, 280, 0);
                    }
                    drawTextId(7, 2, 260, 280, 20);
                    renderer.storeEntry(0, 214, 0, 279, 550, 220, 540, 148, 9, 0, 0, false);
                    renderer.storeEntry(0, 294, 0, 364, 560, 298, 550, 227, 9, 1, 0, false);
                    fonts[2].setPalette(0);
                    // -1 means the prompt is still open. Choice 6 turns both music and sound on,
                    // and any other choice turns both off, before saving and moving to state 11.
                    if (dialogResult != -1) {
                        boolean enabled = dialogResult == 6;
                        inputLocked = enabled;
                        isFinished = enabled;
                        if (inputLocked) {
                            SoundEffects.playSound(12, 1, 1);
                        }
                        saveGame();
                        settingsChanged = true;
                        setLastByte(11);
                    }
                }
                break;
            case 13:
                if (dirtyFlag) {
                    dirtyFlag = false;
                }
                // After a resume, the music is restarted if channel 0 is no longer on track 0 or
                // has stopped.
                if (resumed && inputLocked && (MusicPlayer.getChannelId(0) != 0 || !MusicPlayer.isPlaying(0))) {
                    SoundEffects.playSound(0, 0, 0);
                }
                if (stateStep == 0) {
                    stateStep++;
                    logoMedia.setTrack(0, -1);
                    logoOverlayMedia.setTrack(0, 1);
                    SoundEffects.playSound(25, 1, 1);
                } else if (stateStep == 1 && logoMedia != null) {
                    logoMedia.advance(frameDelta);
                    logoOverlayMedia.advance(frameDelta);
                    GameLoop.setColor(0xffffff);
                    fillRectangle(0, 0, 854, 479);
                    if (logoMedia.isDone()) {
                        logoMedia.setTrack(1, -1);
                        stateStep++;
                    }
                    logoMedia.playCurrent();
                    logoOverlayMedia.playCurrent();
                }
                if (stateStep == 2) {
                    fillRect(0, 0, 854, 480);
                    if (logoMedia != null) {
                        GameLoop.setColor(0);
                        fillRectangle(0, 0, 854, 480);
                        logoMedia.playCurrent();
                    }
                    renderer.queueBox(0, 0, 854, 480, 0, -5, 0, 0, false);
                    // Blinks with a 512 ms period and is visible for the first 256 ms of each.
                    if ((elapsedMs & 0x1ff) <= 255) {
                        drawTextId(35, 0, 427, GameLayout.fadeOffsetX + 455, 33);
                    }
                    if (isKeyPressed(11) || isKeyPressed(5)) {
                        SoundEffects.playSound(12, 1, 1);
                        cursorPositions[0] = 0;
                        // Starting from the title sets every unlock bit: 4095 is all 12 track bits
                        // and 31 is all 5 mode and car bits. Every track state is also set to 3.
                        trackUnlockMask = 4095;
                        modeUnlockMask = 31;
                        carUnlockMask = 31;
                        for (int i = 0; i < unitFlags.length; i++) {
                            unitFlags[i] = 3;
                        }
                        setLastByte(14);
                        // The logo media and sprites 1 and 2 are dropped once the title is left.
                        // Step 1 checks logoMedia for null before using it.
                        logoOverlayMedia = null;
                        logoMedia = null;
                        sprites[1] = null;
                        sprites[2] = null;
                    }
                }
                break;
            case 14: {
                if (dirtyFlag) {
                    int[] labels = new int[16];
                    int[] targets = new int[16];
                    int count = 0;
                    menuLocked = false;
                    if (!altFlag) {
                        // The first slot opens state 12 with label 41 only when there is no
                        // progress at all (eventIndex at most 0 and nextStage negative).
                        // Otherwise it opens state 2 with label 69.
                        if (eventIndex <= 0 && nextStage < 0) {
                            targets[0] = 12;
                            labels[0] = 41;
                            count = 1;
                        } else {
                            targets[0] = 2;
                            labels[0] = 69;
                            count = 1;
                        }
                    }
                    targets[count] = 2;
                    labels[count] = 42;
                    count++;
                    if (Sprite2.hasExtraMenu()) {
                        targets[count] = 9;
                        labels[count] = 43;
                        count++;
                        if (Sprite2.hasExtraSubmenu()) {
                            targets[count] = 13;
                            labels[count] = 44;
                            count++;
                        }
                    }
                    if (difficulty == 1) {
                        targets[count] = 11;
                        labels[count] = 76;
                        count++;
                    }
                    targets[count] = 4;
                    labels[count] = 46;
                    count++;
                    targets[count] = 6;
                    labels[count] = 49;
                    // The last item is written at index count without incrementing, so itemCount
                    // is count + 1. With the Continue/New slot shown, no extra menu and
                    // difficulty not 1, the items are slot 0, 42, 46 and 49: itemCount 4 and a
                    // definition row of 7 ints.
                    int itemCount = count + 1;
                    int[] menu = new int[itemCount];
                    System.arraycopy(labels, 0, menu, 0, itemCount);
                    // Row layout: state id, parent, cursor, then the target state of each item
                    animationTable[0] = new int[itemCount + 3];
                    animationTable[0][0] = 14;
                    animationTable[0][1] = -1;
                    animationTable[0][2] = 0;
                    System.arraycopy(targets, 0, animationTable[0], 3, itemCount);
                    setOverrides(menu);
                }
                int[] entries = itemIds;
                if (dirtyFlag) {
                    if (paused4) {
                        resetFlags(0);
                    }
                    dirtyFlag = false;
                    stateStep = 0;
                    cursorMoved[0] = true;
                    resetPath(14);
                }
                if (stateStep == 0) {
                    if (frameStep < toFixed(1000) / 1000) {
                        fillRect(0, 0, 854, 480);
                        resetFlags(0);
                        if (movePath(14)) {
                            stateStep++;
                        }
                    }
                    cursorMoved[0] = true;
                }
                if (stateStep == 1) {
                    cursorMoved[0] = true;
                    if (handleSelectionInput(0, entries.length, 1, 8, 2, 14, true)) {
                        resetCombo();
                    }
                    if (isComboReady() && moveLines(14, cursorPositions[0] - actionCount)) {
                        // Item 42 with existing progress goes to state 27 and breaks out of the
                        // switch, so nothing is drawn this frame. Without progress, nextStage is
                        // set to 1 and saved before following the item's route.
                        if (entries[cursorPositions[0]] == 42) {
                            if (eventIndex > 0 || nextStage >= 0) {
                                setLastByte(27);
                                break;
                            }
                            nextStage = 1;
                            saveGame();
                        }
                        followRoute(cursorPositions[0]);
                    }
                }
                // Also redrawn while idleFrames is under 6, even when nothing is marked dirty.
                if (cursorMoved[0] || idleFrames < 6) {
                    setClip(0, 0, 854, 480);
                    setOverrides(entries);
                    drawItemState(14, cursorPositions[0], true);
                }
                drawItems();
                break;
            }
            case 15:
                drawLayer(1, 38);
                if (dialogResult == 6) {
                    // Choice 6 leaves the game with -1, and choice 7 returns to the main menu.
                    setLastByte(-1);
                } else if (dialogResult == 7) {
                    setLastByte(14);
                }
                break;
            case 16: {
                cursorMoved[1] = true;
                if (stateStep == 0) {
                    resetPath(10);
                    stateStep++;
                }
                if (stateStep == 1) {
                    if (movePath(10)) {
                        stateStep++;
                        menuOpened = true;
                        markFieldDirty(1);
                    }
                } else if (stateStep == 2) {
                    int[] tracks = bonusTable;
                    menuItemCount = (byte) tracks.length;
                    if (!blinkOn) {
                        if (handleSelectionInput(1, menuItemCount, 1, 8, 2, 14, true)) {
                            resetCombo();
                        }
                        // Flags.enabled swaps which of keys 18 and 19 means back and which means
                        // confirm. Every back and confirm check in this method follows the same
                        // swap.
                        if (!backPressed && isKeyPressed(Flags.enabled ? 19 : 18)) {
                            SoundEffects.playSound(10, 1, 1);
                            backPressed = true;
                        }
                        if (backPressed && moveLines(10, (cursorPositions[1] - actionCount) << 1)) {
                            popState();
                            backPressed = false;
                        }
                    } else if (isComboReady() && moveLines(10, cursorPositions[1] - actionCount)) {
                        for (int i = 0; i < menuItemCount; i++) {
                            // Track labels start at 185, so label 188 selects level 3. It also
                            // clears bit 0x08 of flagsC.
                            if (tracks[cursorPositions[1]] == i + 185) {
                                setLastByte(17);
                                currentFaction = i;
                                baseMode = 0;
                                comboCount2 = 0;
                                slot = 0;
                                flagF = false;
                                raceMode = 1;
                                flagsC &= ~(1 << currentFaction);
                                previewMedia = null;
                                break;
                            }
                        }
                    }
                }
                int[] entries = bonusTable;
                if (cursorMoved[1] || idleFrames < 6) {
                    cursorMoved[1] = false;
                    fillRect(0, 0, 854, 480);
                    setOverrides(entries);
                    drawItemState(10, cursorPositions[1], true);
                }
                drawItems();
                break;
            }
            case 17:
                activeSlot = itemIndex;
                focusCar = baseSpeed;
                levelIndex = 0;
                activeLevel = currentFaction;
                SoundEffects.playSound(12, 1, 1);
                // The chosen level, car and variant become the active ones and race progress
                // restarts. The move goes through state 9 with 38 as the target.
                setFocus(9, 38);
                break;
            case 18: {
                if (stateStep == 0) {
                    resetPath(4);
                    stateStep++;
                } else if (stateStep == 1) {
                    cursorMoved[focusIndex] = true;
                    if (movePath(4)) {
                        stateStep++;
                    }
                    markFieldDirty(focusIndex);
                } else if (stateStep == 2) {
                    cursorMoved[focusIndex] = true;
                    if (!blinkOn) {
                        if (handleSelectionInput(focusIndex, menuItemCount, 1, 8, 2, 14, true)) {
                            resetCombo();
                        }
                        if (!backPressed && isKeyPressed(Flags.enabled ? 19 : 18)) {
                            SoundEffects.playSound(10, 1, 1);
                            backPressed = true;
                        }
                        if (backPressed && moveLines(4, cursorPositions[focusIndex] - actionCount)) {
                            popState();
                            backPressed = false;
                        }
                    } else if (isComboReady() && moveLines(4, cursorPositions[focusIndex] - actionCount)) {
                        // Each unitTypeTable row is read as label, level, difficulty. raceMode is 0
                        // only for mission 0.
                        int mission = cursorPositions[focusIndex];
                        setLastByte(17);
                        currentFaction = unitTypeTable[mission][1];
                        eventIndex = mission;
                        raceMode = mission >= 1 ? 1 : 0;
                        baseMode = (byte) unitTypeTable[mission][2];
                        nextStage = 1;
                        comboCount2 = 1;
                        flagF = true;
                    }
                }
                int[] entries = new int[unitTypeTable.length];
                for (int i = 0; i < entries.length; i++) {
                    entries[i] = unitTypeTable[i][0];
                }
                menuItemCount = (byte) entries.length;
                if (cursorMoved[focusIndex]) {
                    cursorMoved[focusIndex] = false;
                    fillRect(0, 0, 854, 480);
                    setOverrides(entries);
                    drawItemState(4, cursorPositions[focusIndex], true);
                    fonts[1].setPalette(1);
                    // The counter is one-based. Cursor 2 of 5 entries shows "3/5".
                    drawLabel(new StringBuffer().append("").append(cursorPositions[focusIndex] + 1).append("/").append(entries.length).toString(), 1, 427, 460, 33);
                }
                drawItems();
                break;
            }
            case 20:
                if (stateStep == 0) {
                    resetPath(12);
                    stateStep = 1;
                    if (eventIndex <= 0 && nextStage < 0) {
                        optionsItems = blockTableB;
                    } else {
                        optionsItems = blockTable;
                    }
                    menuItemCount = (byte) optionsItems.length;
                    setPaletteBuffer(optionsItems, menuItemCount);
                } else if (stateStep == 1) {
                    cursorMoved[1] = true;
                    if (movePath(12)) {
                        stateStep = 2;
                    }
                } else if (stateStep == 2) {
                    menuItemCount = (byte) optionsItems.length;
                    if (lastKey == 14) {
                        markFieldDirty(1);
                    } else {
                        // markFieldDirty is bracketed by saving and restoring menuCursor[1]. The
                        // cursor therefore keeps its place unless the options were entered from
                        // the main menu (state 14).
                        int cursor = cursorPositions[1];
                        markFieldDirty(1);
                        cursorPositions[1] = cursor;
                    }
                    int selected = cursorPositions[1];
                    if (optionsItems[selected] == 80) {
                        if (isKeyPressed(5) || isKeyPressed(11) || isKeyPressed(Flags.enabled ? 18 : 19)) {
                            inputLocked = !inputLocked;
                            if (!inputLocked) {
                                SoundEffects.stopChannels(0);
                            }
                            musicChanged = true;
                        }
                    } else if (optionsItems[selected] == 81) {
                        if (isKeyPressed(5) || isKeyPressed(11) || isKeyPressed(Flags.enabled ? 18 : 19)) {
                            isFinished = !isFinished;
                            if (isFinished) {
                                SoundEffects.playSound(12, 1, 1);
                            } else {
                                MusicPlayer.stopChannel(1);
                                MusicPlayer.stopChannel(2);
                            }
                            soundMuted = !isFinished;
                        }
                    } else if (optionsItems[selected] == 203) {
                        if (isKeyPressed(5) || isKeyPressed(11) || isKeyPressed(Flags.enabled ? 18 : 19)) {
                            // The combined toggle turns both on unless both are already on. With
                            // music on and sound off, one press turns both on.
                            boolean bothOn = inputLocked && isFinished;
                            inputLocked = !bothOn;
                            isFinished = !bothOn;
                            SoundEffects.playSound(12, 1, 1);
                            if (inputLocked) {
                                SoundEffects.updateSound();
                                SoundEffects.playSound(12, 1, 1);
                            }
                            if (!inputLocked) {
                                SoundEffects.updateSound();
                            }
                        }
                    } else if (optionsItems[selected] == 79) {
                        if (isKeyPressed(5) || isKeyPressed(11) || isKeyPressed(Flags.enabled ? 18 : 19)) {
                            flagVisible = !flagVisible;
                            if (!flagVisible) {
                                MusicPlayer.stopChannel(1);
                                MusicPlayer.stopChannel(2);
                            }
                        }
                    } else if (optionsItems[selected] == 183 && (isKeyPressed(5) || isKeyPressed(11) || isKeyPressed(Flags.enabled ? 18 : 19))) {
                        SoundEffects.playSound(12, 1, 1);
                        fullScreen = !fullScreen;
                        if (!fullScreen) {
                            MusicPlayer.stopChannel(1);
                            MusicPlayer.stopChannel(2);
                        }
                    }
                    cursorMoved[1] = true;
                    if (!blinkOn) {
                        if (handleSelectionInput(1, menuItemCount, 1, 8, 2, 14, true)) {
                            // Landing on a submenu entry (83, 47, 9 or 49) only resets the combo.
                            // Landing on any other entry saves the game, so toggles changed there
                            // are persisted.
                            if (optionsItems[cursorPositions[1]] != 83 && optionsItems[cursorPositions[1]] != 47 && optionsItems[cursorPositions[1]] != 9 && optionsItems[cursorPositions[1]] != 49) {
                                saveGame();
                            } else {
                                resetCombo();
                            }
                        }
                        if (!backPressed && isKeyPressed(Flags.enabled ? 19 : 18)) {
                            SoundEffects.playSound(10, 1, 1);
                            backPressed = true;
                        }
                        if (backPressed) {
                            // The scroll target is doubled for the back animation. Cursor 3 with
                            // scroll 1 passes 4.
                            if (moveLines(12, (cursorPositions[1] - actionCount) << 1)) {
                                saveGame();
                                popState();
                                backPressed = false;
                            }
                            cursorMoved[1] = true;
                        }
                    } else if (blinkOn && isComboReady() && moveLines(12, (cursorPositions[1] - actionCount) << 1)) {
                        // Confirmed entries map to states: 83 to 27, 9 to 21, 47 to 22 (help,
                        // opened on page 0), 49 to 23.
                        if (optionsItems[cursorPositions[1]] == 83) {
                            setLastByte(27);
                        } else if (optionsItems[cursorPositions[1]] == 9) {
                            setLastByte(21);
                        } else if (optionsItems[cursorPositions[1]] == 47) {
                            setLastByte(22);
                            cursorPositions[2] = 0;
                        } else if (optionsItems[cursorPositions[1]] == 49) {
                            setLastByte(23);
                        }
                    }
                }
                if (cursorMoved[1] || idleFrames < 6) {
                    cursorMoved[1] = false;
                    setPaletteBuffer(optionsItems, menuItemCount);
                    for (int i = 0; i < menuItemCount; i++) {
                        int label = -1;
                        if (optionsItems[i] == 80) {
                            // Labels 87/88 show on/off for the sound toggles, and 89/90 for option
                            // 79. Other rows get -1.
                            label = inputLocked ? 87 : 88;
                        } else if (optionsItems[i] == 81) {
                            label = isFinished ? 87 : 88;
                        } else if (optionsItems[i] == 203) {
                            label = isFinished && inputLocked ? 87 : 88;
                        } else if (optionsItems[i] == 183) {
                            label = fullScreen ? 87 : 88;
                        } else if (optionsItems[i] == 79) {
                            label = flagVisible ? 89 : 90;
                        }
                        itemCounts[i] = label;
                    }
                    fillRect(0, 0, 854, 480);
                    drawItemState(12, cursorPositions[1], true);
                }
                drawItems();
                break;
            case 21: {
                if (stateStep == 0) {
                    resetPath(15);
                    stateStep++;
                } else if (stateStep == 1) {
                    cursorMoved[focusIndex] = true;
                    if (movePath(15)) {
                        stateStep++;
                    }
                    markFieldDirty(focusIndex);
                } else if (stateStep == 2) {
                    cursorMoved[focusIndex] = true;
                    if (!blinkOn) {
                        if (handleSelectionInput(focusIndex, menuItemCount, 1, 8, 2, 14, true)) {
                            resetCombo();
                        }
                        // While this is part of first-time setup reached from state 2, back is
                        // ignored and a choice continues to state 11 instead of the options.
                        if (!loadFailed || lastKey != 2) {
                            if (!backPressed && isKeyPressed(Flags.enabled ? 19 : 18)) {
                                SoundEffects.playSound(10, 1, 1);
                                backPressed = true;
                            }
                            if (backPressed && moveLines(15, cursorPositions[focusIndex] - actionCount)) {
                                setLastByte(20);
                                backPressed = false;
                            }
                        }
                    } else if (isComboReady() && moveLines(15, cursorPositions[focusIndex] - actionCount)) {
                        int language = cursorPositions[focusIndex];
                        if (loadFailed && lastKey == 2) {
                            setLastByte(11);
                        } else {
                            setLastByte(20);
                        }
                        languageCode = languageCodes[language];
                        panelDirty = true;
                        languageIndex = language;
                        saveGame();
                        // A failed section load is swallowed so the language choice still
                        // completes. String ids 55 onward refill hintTexts, and the cache is
                        // dropped so it is rebuilt from them.
                        try {
                            loadSection(languageCode, 0);
                            for (int i = 0; i < hintTexts.length; i++) {
                                hintTexts[i] = readString(i + 55);
                            }
                            cachedLanguageStrings = null;
                            applyLanguage();
                        } catch (Exception e) {
                        }
                        try {
                            loadSection(languageCode, 1);
                        } catch (Exception e) {
                        }
                        // After a language change the cursor returns to the first entry and the
                        // label text is reread in the new language.
                        cursorPositions[focusIndex] = 0;
                        prefixText = readString(33);
                    }
                }
                int[] entries = new int[unitTypeIds.length];
                for (int i = 0; i < entries.length; i++) {
                    entries[i] = unitTypeIds[i];
                }
                menuItemCount = (byte) entries.length;
                if (cursorMoved[focusIndex]) {
                    cursorMoved[focusIndex] = false;
                    fillRect(0, 0, 854, 480);
                    setOverrides(entries);
                    drawItemState(15, cursorPositions[focusIndex], true);
                    fonts[1].setPalette(1);
                    if (screenId != 21) {
                        drawLabel(new StringBuffer().append("").append(cursorPositions[focusIndex] + 1).append("/").append(entries.length).toString(), 1, 427, 460, 33);
                    }
                }
                drawItems();
                break;
            }
            case 22:
                if (dirtyFlag) {
                    cursorMoved[2] = true;
                    dirtyFlag = false;
                    fillRect(0, 0, 854, 480);
                    helpClosed = false;
                }
                fillRect(0, 0, 854, 480);
                drawBackdrop(false, false);
                setFillColor(0xc0000000);
                drawClippedRect(graphics, 0, 0, 854, 480);
                fonts[0].setPalette(2);
                drawMessage(47);
                drawFrame2(2, Flags.enabled);
                fonts[1].setPalette(0);
                // Help page n shows text id 104 + n, with 8 pages (ids 104 to 111).
                drawScrollingText(graphics, readString(cursorPositions[2] + 104), 1, 427, 240, GameLayout.dialogHeight + 804, 480, 3);
                drawLabel("" + (cursorPositions[2] + 1) + "/" + 8, 1, 427, 450, 17);
                cursorMoved[2] = false;
                renderer.setOffsets(0, 20, 20, 20, 20);
                drawSelector(45, listX, 1);
                drawSelector(809, listX, 0);
                renderer.resetOffsets();
                handleSelectionInput(2, 8, 3, 10, 4, 12, true);
                if (isKeyPressed(Flags.enabled ? 19 : 18)) {
                    SoundEffects.playSound(10, 1, 1);
                    helpClosed = true;
                    setLastByte(14);
                }
                break;
            case 23:
                MusicPlayer.updateAll();
                if (stateStep == 0) {
                    loadResource("/3");
                    fonts[1] = new SpriteSheetRenderer();
                    fonts[1] = loadSprite(2, 1023, true, false);
                    fonts[1].loadTables(glyphWidths);
                    stateStep = 1;
                    closeStream();
                }
                if (resumed) {
                    dirtyFlag = true;
                }
                drawVersionInfo();
                break;
            case 24:
                fillRect(0, 0, 854, 480);
                drawBackdrop(false, false);
                setFillColor(0xc0000000);
                drawClippedRect(graphics, 0, 0, 854, 480);
                drawFrame2(1, !Flags.enabled);
                fonts[2].setPalette(2);
                drawScrollingText(graphics, readString(165), 2, 427, 200, 824, 480, 3);
                if (isKeyPressed(5) || isKeyPressed(11) || isKeyPressed(leftKey)) {
                    setLastByte(4);
                }
                break;
            case 27:
                // The options cursor is kept unless the dialog was reached from state 45.
                if (lastKey == 45) {
                    drawLayer(1, 63);
                } else {
                    int cursor = cursorPositions[1];
                    drawLayer(1, 63);
                    cursorPositions[1] = cursor;
                }
                if (dialogResult != -1) {
                    if (dialogResult == 6) {
                        // Confirming resets and saves the game. From the main menu it then
                        // restarts the career through state 34 with its intro step at 0. Otherwise
                        // it returns to state lastKey.
                        resetGameState();
                        saveGame();
                        cursorPositions[1] = 0;
                        if (lastKey == 14) {
                            nextStage = 1;
                            introStep = 0;
                            restartRequested = true;
                            setLastByte(34);
                            SoundEffects.playSound(12, 1, 1);
                            break;
                        }
                    }
                    setLastByte(lastKey);
                    SoundEffects.playSound(10, 1, 1);
                }
                break;
            case 28:
                fillRect(0, 0, 854, 480);
                graphics.setColor(0);
                clipAndDraw(0, 0, 854, 480);
                drawProgressScreen(loadStep, 5, false, false);
                switch (loadStep) {
                    default:
                        break;

                    // Unloading is spread over frames, with one loadStep per frame against a
                    // 5-step bar. Step 2 does nothing.
                    case 0:
                        unloadLevel();
                        break;

                    case 1:
                        loadResource("/20");
                        break;

                    case 3:
                        closeStream();
                        break;

                    case 4:
                        try {
                            loadSection(languageCode, 1);
                        } catch (Exception e) {
                        }
                        break;

                    case 5:
                        setLastByte(29);
                        // Set to -1 so the increment below leaves loadStep at 0 for the next state
                        // that uses it.
                        loadStep = -1;
                        break;
                }
                loadStep++;
                break;
            case 29:
                drawBackdrop(false, false);
                setFillColor(0xc0000000);
                drawClippedRect(graphics, 0, 95, 854, 235);
                fonts[0].setPalette(1);
                drawScrollingText(graphics, readString(201), 0, 427, 100, 814, 480, 17);
                // Blinks on a 4-frame-on, 4-frame-off cycle of frameCount.
                if ((frameCount & 7) < 4) {
                    fonts[0].setPalette(0);
                    drawTextId(35, 0, 427, 450, 33);
                }
                renderer.queueBox(0, 0, 854, 480, 0, -5, 0, 0, false);
                if (isKeyPressed(11) || isKeyPressed(5)) {
                    setLastByte(23);
                }
                break;
            case 30:
                if (stateStep == 0) {
                    if (!skipResults) {
                        SoundEffects.stopChannels(0);
                    }
                    // A stage of type 1 forces the results to be skipped. Music is stopped before
                    // this line, so it is stopped only when skipping was not already requested on
                    // entry.
                    skipResults |= cellCounts[levelIndex] == 1;
                    if (!skipResults) {
                        SoundEffects.playSound(2, 0, 1);
                    }
                    resultsShown = true;
                }
                stateStep++;
                if (skipResults) {
                    skipResults = false;
                    handleTileAction();
                } else {
                    renderScene();
                    drawLoadingScreen();
                    // resultTimer must exceed 9 before the results can be left, so a key still
                    // held from the race cannot dismiss them at once.
                    if (isKeyPressed(Flags.enabled ? 18 : 19) && tutorialStep > 9) {
                        // Pending rewards come first (state 96), then result entries (state 91). A
                        // stage with neither finishes through handleTileAction.
                        if (activeCount > 0) {
                            setLastByte(96);
                        } else if (tileData[slot].length == 0) {
                            handleTileAction();
                            resultsShown = true;
                        } else {
                            setLastByte(91);
                        }
                    }
                }
                break;
            case 66:
                // A stage without intro pages goes straight to its dialog (state 67). pageIndex is
                // always reset to 0 on leaving.
                if (layerRefsB[slot].length == 0) {
                    setLastByte(67);
                    pageIndex = 0;
                } else {
                    renderScene();
                    drawHeader(layerRefsB[slot][0] + pageIndex);
                    drawFrame2(5, !Flags.enabled);
                    renderer.queueBox(0, 0, 854, 480, 0, -5, 0, 0, false);
                    if ((elapsedMs & 0x1ff) <= 255) {
                        fonts[0].setPalette(0);
                        drawTextId(66, 0, 427, 230, 17);
                    }
                    if (isKeyPressed(5) || isKeyPressed(11)) {
                        SoundEffects.playSound(12, 1, 1);
                        pageIndex++;
                        resetKeys();
                    } else if (isKeyPressed(Flags.enabled ? 19 : 18)) {
                        // Back jumps past the last page, so the check below ends the intro in the
                        // same frame.
                        pageIndex = layerRefsB[slot].length;
                        resetKeys();
                    }
                    if (pageIndex >= layerRefsB[slot].length) {
                        setLastByte(67);
                        pageIndex = 0;
                    }
                }
                break;
            case 67:
                // The skip key leaves for state 45 only when skipping is both allowed and enabled.
                // The current state is kept in interruptedState so it can be returned to.
                if (isKeyPressed(confirmKey) && awaitingAction && hasInput) {
                    interruptedState = screenId;
                    setLastByte(45);
                    resetKeys();
                    SoundEffects.stopChannels(0);
                    SoundEffects.playSound(27, 1, 1);
                } else {
                    if (stateStep == 0) {
                        if (layerTableB[slot].length > 0) {
                            resetMenu(layerTableB[slot]);
                            stateStep++;
                        } else {
                            // An empty script, or one that updateMenu reports finished, goes
                            // straight to the results (state 30).
                            flag = true;
                        }
                    } else if (stateStep == 1) {
                        if (!updateMenu(true)) {
                            drawOverlay();
                        } else {
                            flag = true;
                        }
                    }
                    if (flag) {
                        setLastByte(30);
                        pageIndex = 0;
                    }
                }
                break;
            case 91:
                if (stateStep == 0) {
                    loadResource("/20");
                    loadSpriteSlot(30, true);
                    closeStream();
                    // Without a marker for this stage, the first results page is skipped in favour
                    // of state 93.
                    if (!hasMarker(slot)) {
                        setLastByte(93);
                        break;
                    }
                    saveGame();
                    SoundEffects.playSound(22, 1, 1);
                }
                stateStep++;
                renderScene();
                drawResults(0, 426, 427);
                if (isKeyPressed(Flags.enabled ? 18 : 19)) {
                    setLastByte(92);
                }
                break;
            case 92:
                if (stateStep == 0) {
                    SoundEffects.playSound(22, 1, 1);
                }
                stateStep++;
                renderScene();
                drawResults(1, 428, 429);
                if (isKeyPressed(Flags.enabled ? 18 : 19)) {
                    setLastByte(93);
                }
                break;
            case 93:
                if (stateStep == 0) {
                    stateStep++;
                    // Without a bonus for this stage, the results finish immediately.
                    if (!readLevelIndex(slot)) {
                        handleTileAction();
                        break;
                    }
                    saveGame();
                    SoundEffects.playSound(22, 1, 1);
                }
                renderScene();
                // Text id is difficulty + 429, so difficulty 2 gives 431.
                drawResults(2, 430, difficulty + 431 - 2);
                if (isKeyPressed(Flags.enabled ? 18 : 19)) {
                    handleTileAction();
                }
                break;
            case 95: {
                boolean done = false;
                if (stateStep == 0) {
                    stateStep++;
                    if (!isFlagSet2(currentFaction)) {
                        done = true;
                    } else {
                        if (isFlagSet2(currentFaction)) {
                            // The level's bit moves from the new set to the seen set and is saved,
                            // so this unlock screen does not show again for that level. Level 2
                            // clears and sets 0x04.
                            flagBits2 &= ~(1 << currentFaction);
                            flagsB |= 1 << currentFaction;
                            saveGame();
                        }
                        SoundEffects.playSound(22, 1, 1);
                    }
                } else if (isKeyPressed(11) || isKeyPressed(5)) {
                    SoundEffects.playSound(12, 1, 1);
                    done = true;
                }
                if (done) {
                    setLastByte(pendingState);
                } else {
                    setColor(0);
                    fillRectangle(0, 0, 854, 480);
                    drawMessage(441);
                    setClip(0, 90, 854, 480);
                    // The portrait is placed so that the bottom of frame 1's rectangle sits at y
                    // 190, the top edge of the text band. A rect at y 40 with height 100 gives top
                    // 50.
                    int top = 190 - (sprites[backgroundSpriteIndex].getRectY(1) + sprites[backgroundSpriteIndex].getRectHeight(1));
                    sprites[backgroundSpriteIndex].drawFrame(graphics, 0, 0, top, 0);
                    sprites[backgroundSpriteIndex].drawFrame(graphics, 1, 0, top, 0);
                    setFillColor(0x80cccccc);
                    drawClippedRect(graphics, 0, 190, 854, 200);
                    fonts[1].setPalette(0);
                    drawScrollingText(graphics, readString(currentFaction + 436), 1, 427, 290, 854, 480, 3);
                    if ((elapsedMs & 0x1ff) <= 255) {
                        fonts[1].setPalette(1);
                        drawTextId(66, 1, 427, 470, 33);
                    }
                    renderer.queueBox(0, 0, 854, 480, 0, -5, 0, 0, false);
                }
                break;
            }
            case 96:
                if (stateStep == 0) {
                    loadResource("/20");
                    if (sprites[30] == null) {
                        loadSpriteSlot(30, true);
                    }
                    // rewardCount arrives holding the number of rewards to show and is reset to 0
                    // after loading. From then on it is the index of the reward on screen, which
                    // also stops case 30 from routing here again.
                    slotOwned = new boolean[loadedSlots.length];
                    for (int i = 0; i < activeCount; i++) {
                        // Only slots still null are loaded, and slotOwned[i] records which ones
                        // were loaded here. A slot that was already present stays false.
                        if (sprites[spriteTable[loadedSlots[i]][1]] == null) {
                            loadSpriteSlot(spriteTable[loadedSlots[i]][1], false);
                            sprites[spriteTable[loadedSlots[i]][1]].buildPalette(12);
                            SpriteSheetRenderer rewardSprite = sprites[spriteTable[loadedSlots[i]][1]];
                            slotOwned[i] = true;
                        }
                    }
                    closeStream();
                    activeCount = 0;
                    SoundEffects.playSound(22, 1, 1);
                }
                stateStep++;
                renderScene();
                drawResults(3, 442, 443);
                if (isKeyPressed(Flags.enabled ? 18 : 19)) {
                    // Each press shows the next reward until the last index, rewardIds.length - 1.
                    // Only then are sprites released and the screen left. With 3 ids that takes 3
                    // presses from index 0.
                    if (activeCount < loadedSlots.length - 1) {
                        activeCount++;
                        SoundEffects.playSound(22, 1, 1);
                    } else {
                        // && binds tighter than ||, so career mission 1 at stage 2 goes to the
                        // results chain even when this stage has no result entries.
                        if (flagF && eventIndex == 1 && nextStage == 2 || tileData[slot].length != 0) {
                            setLastByte(91);
                        } else {
                            handleTileAction();
                        }
                        releaseSprites();
                    }
                }
                break;
            default:
                break;
        }
    }

    static int tickCount;
    static int tickTotal;
    static int loadedCount;
    static int[] scratchValues;
    static int stageNumber;
    static int menuDepth;
    static boolean menuReady;
    static boolean soundEnabled;
    static boolean dataReady;
    private static boolean promptShown;
    private static int[] pixelBuffer;
    private static boolean animating;
    static boolean hasBonus;
    private static boolean useAltLayout;
    static int depth;
    private static boolean showIntro;
    static int eventLevel;

    /**
     * Boot sequence: screen 1 sets up state, and screen 2 shows the splash while loading resources
     * step by step, then hands off to screen 11 or 21.
     */
    private static void updateBoot() {
        byte[] bytes;
        switch (screenId) {
            case 1:
                GameLoop.setColor(16777215);
                GameLoop.fillRectangle(0, 0, 854, 480);
                // Screen 1 takes two frames: phase 0 allocates and resets state, and phase 1
                // resets the loading counters and moves to screen 2.
                if (stateStep == 0) {
                    Sprite2.init(GameLoop.background, GameActivity.appContext, 854, 480);
                    GameLoop.setCharset("UTF-8");
                    clearBuffer();
                    dataReady = false;
                    resetScrollState();
                    loadedCount = 0;
                    menuReady = false;
                    altSprites = new SpriteSheetRenderer[242];
                    sprites = new SpriteSheetRenderer[54];
                    fonts = new SpriteSheetRenderer[3];
                    // The same 200000-int array is stored here and in
                    // SpriteSheetRenderer.pixelBuffer, so both refer to one buffer.
                    SpriteSheetRenderer.pixelBuffer = pixelBuffer = new int[200000];
                    cursorPositions = new int[10];
                    cursorMoved = new boolean[10];
                    cursorOffsets = new int[10];
                    firstRun = true;
                    languageCode = "/EN";
                    exitRequested = false;
                    inputLocked = false;
                    promptShown = false;
                    fullScreen = true;
                    showIntro = true;
                    resetGameState();
                } else if (stateStep == 1) {
                    loadStep = 0;
                    frameTimer = 0;
                    setLastByte(2);
                }
                stateStep++;
                break;
            case 2:
                // The splash sheet goes into sprites[0] only while loadStep is 0.
                if (loadStep == 0) {
                    GameLoop.loadResource("/20");
                    loadSpriteSlot(0, true);
                    GameLoop.closeStream();
                }
                // frameTimer adds each frame's delta. The splash switches to its second frame once
                // the timer reaches scrollThreshold.
                frameTimer += frameStep;
                fillRect(0, 0, 854, 480);
                GameLoop.graphics.setColor(-16777216);
                fillRectangle(0, 0, 854, 480);
                if (frameTimer < scrollThreshold) {
                    // Half the screen size centres the frame, e.g. 427, 240 on an 854x480 screen.
                    sprites[0].drawFrame(GameLoop.graphics, 0, GameLoop.getScreenWidth() >> 1, GameLoop.getScreenHeight() >> 1, 0);
                } else {
                    sprites[0].drawFrame(GameLoop.graphics, 1, GameLoop.getScreenWidth() >> 1, GameLoop.getScreenHeight() >> 1, 0);
                    fonts[1].setPalette(0);
                    drawScrollingText(GameLoop.graphics, GameLoop.readString(64), 1, 427, 343, 834, 480, 3);
                }
                switch (loadStep) {
                    case 1:
                        bytes = GameLoop.readPacked("Drv5");
                        // a missing, short or marked save record counts as a failed load
                        if (bytes == null || bytes.length < minDataLength || bytes[33] != 0) {
                            loadFailed = true;
                        }
                        // loadGame runs on all three paths. initLocale is only called after a
                        // failed load, and its result does not change what runs here.
                        if (loadFailed) {
                            if (initLocale())
                                loadGame();
                            else
                                loadGame();
                        } else
                            loadGame();
                        break;
                    case 2:
                        GameLoop.loadResource(languageCode);
                        // A failure to load the text pack is swallowed, so boot continues.
                        try {
                            GameLoop.loadSection(languageCode, 0);
                        } catch (Exception e) {
                        }
                        break;
                    case 3:
                        // Pack "/3" is opened the step before each loadFont call (steps 3, 44 and
                        // 50), so keep each open step ahead of its load.
                        GameLoop.loadResource("/3");
                        GameScreen.glyphWidths = (short[]) GameLoop.readObjectAt(0);
                        break;
                    case 4:
                        loadFont(2, 1);
                        break;
                    case 41:
                        // This runs after the text pack from step 2. Strings 0..7 fill labelTable,
                        // which must hold at least 8 entries, and hint texts start at string 55.
                        for (int i = 0; i < 8; i++) {
                            labelTable[i] = GameLoop.readString(i + 0);
                        }
                        prefixText = GameLoop.readString(33);
                        for (int i = 0; i < hintTexts.length; i++) {
                            hintTexts[i] = GameLoop.readString(i + 55);
                        }
                        break;
                    case 42: {
                        GameLoop.loadResource("/2");
                        short[] vals = new short[27];
                        int slot = 0;
                        byte[] data2 = null;
                        int pos = 0;
                        Vector stored = new Vector();
                        // Pack "/2" holds one entry per slot 0..15, and each entry is parsed
                        // record by record until its bytes run out.
                        while (slot < 16) {
                            data2 = GameLoop.decodeSectionBytes(slot);
                            pos = 0;
                            // Only hasBackdrop, alphaTable and colorTable are reset for each slot.
                            // A -1 in the two byte tables marks a slot with no type 5 or 6 record.
                            // The other per-slot arrays keep their old contents if the entry has
                            // no record for them.
                            hasBackdrop[slot] = false;
                            alphaTable[slot] = -1;
                            colorTable[slot] = -1;
                            while (pos < data2.length) {
                                // A record is one count byte followed by that many 16-bit values,
                                // and vals[0] is the record type. vals is reused, so a record may
                                // hold at most 27 values, and entries past the count keep values
                                // from earlier records. A count above 127 reads as negative, so
                                // that record adds no values.
                                byte len = data2[pos];
                                pos++;
                                int k = 0;
                                while (k < len) {
                                    // Each value is two bytes, low byte first. The low byte is
                                    // masked to 0..255 and the high byte keeps its sign, so bytes
                                    // 0x34, 0x12 give 0x1234 and 0xFF, 0xFF give -1.
                                    vals[k] = (short) ((data2[pos] & 255) + (data2[pos + 1] << 8));
                                    k++;
                                    pos += 2;
                                }
                                switch (vals[0]) {
                                    case 0:
                                        hasBackdrop[slot] = vals[3] == 1;
                                        // Four values are packed into one int from the high byte
                                        // to the low, e.g. 255, 16, 32, 64 gives 0xFF102040. The
                                        // values are not masked, so each must stay in 0..255 or it
                                        // spills into the neighbouring byte.
                                        backdropColors[slot] = (vals[4] << 24) + (vals[5] << 16) + (vals[6] << 8) + vals[7];
                                        break;
                                    case 1:
                                        hasSoundFlag[slot] = vals[3] == 1;
                                        break;
                                    case 2:
                                        hasSprite37[slot] = vals[3] == 1;
                                        spriteX[slot] = vals[1];
                                        spriteY[slot] = vals[2];
                                        break;
                                    case 3:
                                        hasWidth[slot] = vals[3] == 1;
                                        frameX[slot] = vals[1];
                                        frameWidth[slot] = (short) (vals[2] + vals[5]);
                                        frameHeight[slot] = vals[4];
                                        break;
                                    case 4:
                                        stored.addElement(new short[]{vals[1], vals[2]});
                                        break;
                                    case 5:
                                        alphaTable[slot] = (byte) vals[4];
                                        break;
                                    case 6:
                                        colorTable[slot] = (byte) vals[4];
                                        break;
                                    case 7:
                                        // Types 7 and 8 each fill one half of the same
                                        // four-element box, and whichever comes first allocates
                                        // it, so either order works. If only one appears, the
                                        // other half stays 0.
                                        if (hitBoxes[slot] == null)
                                            hitBoxes[slot] = new short[4];
                                        hitBoxes[slot][0] = vals[1];
                                        hitBoxes[slot][1] = vals[2];
                                        break;
                                    case 8:
                                        if (hitBoxes[slot] == null)
                                            hitBoxes[slot] = new short[4];
                                        hitBoxes[slot][2] = vals[1];
                                        hitBoxes[slot][3] = vals[2];
                                }
                            }
                            // A slot with no type 4 record leaves its pageFrames row untouched.
                            if (!stored.isEmpty()) {
                                int size = stored.size();
                                pageFrames[slot] = new short[size][];
                                for (int k = 0; k < size; k++)
                                    pageFrames[slot][k] = (short[]) stored.elementAt(k);
                            }
                            // The vector is shared across slots, so it is emptied before the next
                            // slot.
                            stored.removeAllElements();
                            slot++;
                        }
                        copyShorts3D(pageFrames, pageTiles);
                        GameLoop.closeStream();
                        break;
                    }
                    case 43:
                        GameLoop.loadBlock("/1", 0, 1);
                        break;
                    case 44:
                        GameLoop.loadResource("/3");
                        break;
                    case 45:
                        loadFont(3, 2);
                        break;
                    case 48:
                        // Pack "/20" is opened here and closed one step later, after sprite slot
                        // 39 is read.
                        GameLoop.loadResource("/20");
                        break;
                    case 49:
                        loadSpriteSlot(39, true);
                        GameLoop.closeStream();
                        break;
                    case 50:
                        GameLoop.loadUtf8Table("/0");
                        SoundEffects.initSound();
                        GameLoop.loadResource("/3");
                        loadFont(2, 1);
                        break;
                }
                // loadStep advances once per frame up to 51. Steps with no case (5 to 40, 46, 47)
                // load nothing and only spend frames, so loading is spread over frames while the
                // splash stays up. After step 50 the counter stays at 51 and this branch waits on
                // the timer.
                if (loadStep <= 50) {
                    loadStep++;
                    break;
                } else {
                    // Once frameTimer passes spawnMaxA, the rest of loading runs in one blocking
                    // loop inside this frame.
                    if (frameTimer > spawnMaxA) {
                        frameTimer = 0;
                        animating = false;
                        GameLoop.readString(33);
                        loadStep = 0;
                        // finish the remaining resource loading
                        while (!runLoadStep()) {
                        }
                        // A failed save load goes to screen 21 unless initLocale returns true.
                        // Every other path goes to 11.
                        if (loadFailed) {
                            if (!initLocale())
                                setLastByte(21);
                            else
                                setLastByte(11);
                        } else
                            setLastByte(11);
                        GameLoop.resetKeys();
                        // The splash sheet is released once the splash is done. loadStep 0 loads
                        // it again if screen 2 runs again.
                        sprites[0] = null;
                    }
                    break;
                }
        }

    }

    /**
     * Front-end screens chosen by screenId: 40 clears the cursors and routes on, 42 and 50 apply a
     * changed selection on the back key, 45 is the list built from hitFlags, 46 acts on
     * dialogResult for the item picked in 45, 47 is the settings list and 49 pages through info
     * text.
     */
    private static void handleMenuInput2() {
        switch (GameScreen.screenId) {
            case 40:
                for (int i = 0; i < cursorPositions.length; i++) {
                    cursorPositions[i] = 0;
                }
                awaitingAction = true;
                if (cacheValid) {
                    setLastByte(45);
                    GameLoop.resetKeys();
                    break;
                }
                setLastByte(previousState);
                GameLoop.resetKeys();
                break;
            case 42:
                drawHud2();
                handleInput();
                readKeyDirection();
                // Flags.enabled swaps the two key codes, so the same action moves between keys 18
                // and 19.
                if (GameLoop.isKeyPressed(Flags.enabled ? 19 : 18)) {
                    // This is ignored while inTransition is set; dialogResult 7 clears it below.
                    if (!inTransition) {
                        // The first press only closes the inner menu; a second press leaves the
                        // screen.
                        if (inMenu) {
                            inMenu = false;
                        } else {
                            SoundEffects.playSound(10, 1, 1);
                            // The track is only reloaded when the selection changed, so backing
                            // out unchanged keeps the loaded level. mirrorRoute runs after the
                            // state is applied, and only for a player with facingBack set.
                            if (pendingStage != currentFaction) {
                                pendingStage = currentFaction;
                                loadTrack7(entryTable[currentFaction][0]);
                                loadLevel(currentFaction);
                                loadSections(currentFaction, baseMode);
                                if (player.facingBack) {
                                    player.mirrorRoute();
                                }
                            }
                            setLastByte(40);
                        }
                    }
                }
                if (dialogResult == 7) {
                    inTransition = false;
                    renderer.resetOffsets();
                }
                break;
            case 45:
                if (stateStep == 0) {
                    // Layout choice: difficulty 0 outside mode 1 uses the default pair. Mode 1
                    // uses layoutFocusA only when flagF is set and altFlag is not, otherwise
                    // layoutFocusB. All other cases use the small pair, and useAltLayout picks
                    // within a pair. Phases 1 and 2 repeat this choice and must stay in step with
                    // it.
                    if (difficulty == 0 && mode != 1) {
                        hitFlags = useAltLayout ? layoutAlt : layoutDefault;
                    } else {
                        hitFlags = mode == 1 ? (flagF && !altFlag ? layoutFocusA : layoutFocusB) : (useAltLayout ? layoutSmallAlt : layoutSmall);
                    }
                    stateStep++;
                    resetPath(13);
                    setOverrides(hitFlags);
                    cursorMoved[0] = true;
                } else if (stateStep == 1) {
                    // This is set right before the check, so the list is redrawn on every frame of
                    // phase 1 whatever idleFrames holds.
                    cursorMoved[0] = true;
                    if (movePath(13))
                        stateStep++;
                    if (cursorMoved[0] || idleFrames < 6) {
                        cursorMoved[0] = false;
                        if (difficulty != 0 || mode == 1) {
                            hitFlags = mode == 1 ? (flagF && !altFlag ? layoutFocusA : layoutFocusB) : (useAltLayout ? layoutSmallAlt : layoutSmall);
                        } else {
                            hitFlags = useAltLayout ? layoutAlt : layoutDefault;
                        }
                        setOverrides(hitFlags);
                        prepareMenu();
                        // dirtyFlag is raised only for the background draw and lowered straight
                        // after.
                        dirtyFlag = true;
                        // When lastKey is 88, the background draw is skipped.
                        if (88 != lastKey)
                            renderScene();

                        dirtyFlag = false;
                        fillRect(0, 0, 854, 480);
                        drawItemState(13, cursorPositions[1], true);
                    }
                    drawItems();
                } else if (stateStep == 2) {
                    // When cacheValid is set, this drops back to phase 0 without handling input.
                    if (cacheValid) {
                        blinkOn = false;
                        GameLoop.resetKeys();
                        stateStep = 0;
                    } else {
                        if (difficulty == 0 && mode != 1) {
                            hitFlags = useAltLayout ? layoutAlt : layoutDefault;
                        } else {
                            hitFlags = mode == 1 ? (flagF && !altFlag ? layoutFocusA : layoutFocusB) : (useAltLayout ? layoutSmallAlt : layoutSmall);
                        }

                        awaitingAction = false;
                        // Unless lastKey is 84, the cursor value is saved before markFieldDirty
                        // and restored after, so any change it makes to the cursor is undone.
                        if (lastKey == 84) {
                            markFieldDirty(focusIndex);
                        } else {
                            int sav = cursorPositions[focusIndex];
                            markFieldDirty(focusIndex);
                            cursorPositions[focusIndex] = sav;
                        }
                        if (cursorMoved[focusIndex]) {
                            setOverrides(hitFlags);
                            prepareMenu();
                            dirtyFlag = true;
                            if (88 != lastKey)
                                renderScene();
                            dirtyFlag = false;
                            fillRect(0, 0, 854, 480);
                            drawItemState(13, cursorPositions[focusIndex], true);
                        }
                        drawItems();
                        exitRequested = true;
                        // A pending choice is only handled once isComboReady is true; moveLines
                        // on path 13 is not even called before that. The action then depends on
                        // the item id under the cursor.
                        if (blinkOn) {
                            cursorMoved[0] = true;
                            if (isComboReady() && moveLines(13, cursorPositions[focusIndex] - actionCount))
                                switch (hitFlags[cursorPositions[focusIndex]]) {
                                    case 1:
                                        exitRequested = true;
                                        setLastByte(40);
                                        break;
                                    case 3:
                                        // savedIndex lets screen 47 put the cursor back on this
                                        // entry; -1 means none is saved.
                                        savedIndex = cursorPositions[focusIndex];
                                        setLastByte(47);
                                        break;
                                    case 6:
                                        // nextSceneId is passed to drawItem on screen 46 and
                                        // checked again there.
                                        nextSceneId = 22;
                                        setLastByte(46);
                                        break;
                                    case 7:
                                        nextSceneId = 23;
                                        setLastByte(46);
                                        break;
                                    case 10:
                                        pendingStage = currentFaction;
                                        setLastByte(50);
                                        resetBuffer();
                                        break;
                                    case 11:
                                        nextSceneId = 21;
                                        setLastByte(46);
                                        break;
                                    case 12:
                                        setLastByte(48);
                                        break;
                                    case 14:
                                        nextSceneId = 24;
                                        setLastByte(46);
                                        break;
                                    case 116:
                                        setFocus(74, 76);
                                        exitCode = 1;
                                        break;
                                    case 137:
                                        setLastByte(49);
                                        // cursorPositions[2] is the info page index, so screen 49
                                        // opens on the first page.
                                        cursorPositions[2] = 0;
                                        break;
                                    case 179:
                                        unloadLevel();
                                        if (flagF) {
                                            setLastByte(34);
                                        } else {
                                            setLastByte(35);
                                        }
                                        break;
                                    case 319:
                                        nextSceneId = 187;
                                        setLastByte(46);
                                        break;
                                }
                        } else {
                            if (handleSelectionInput(focusIndex, hitFlags.length, 1, 8, 2, 14, true))
                                resetCombo();
                        }
                    }
                }
                break;
            case 46:
                if (stateStep == 0) {
                    stateStep++;
                    cursorMoved[focusIndex] = true;
                } else if (stateStep == 1) {
                    if (dirtyFlag) {
                        prepareMenu();
                        renderScene();
                    }
                    if (cursorMoved[focusIndex]) {
                        prepareMenu();
                        dirtyFlag = true;
                        renderScene();
                        dirtyFlag = false;
                        fillRect(0, 0, 854, 480);
                        drawItem(6, nextSceneId, cursorPositions[focusIndex], false);
                    }
                    readKeyDirection();
                    exitRequested = true;
                    exitRequested = true;
                    // dialogResult 7 goes back without changes: to 40 when nextSceneId is 445,
                    // else to 45.
                    if (dialogResult == 7) {
                        pendingExit2 = false;
                        if (nextSceneId == 445) {
                            setLastByte(40);
                        } else {
                            setLastByte(45);
                        }
                        SoundEffects.playSound(10, 1, 1);
                    } else if (dialogResult == 6) {
                        // dialogResult 6 clears the countdown's elapsed time and the bonus and
                        // boss state before acting on the item.
                        stepElapsed = 0;
                        hasBonus = false;
                        boss.active = false;
                        Racer.raceOver = false;
                        awaitingAction = true;
                        SoundEffects.playSound(12, 1, 1);
                        if (nextSceneId == 445) {
                            previousState = 84;
                            setFocus(74, 76);
                            exitCode = 2;
                        } else {
                            // The action depends on the item screen 45 left under the cursor, so
                            // hitFlags and cursorPositions[focusIndex] must not change between the
                            // two screens. Item 319 runs enterStage and then still goes through
                            // the checks below.
                            if (hitFlags[cursorPositions[focusIndex]] == 319) {
                                enterStage();
                            }
                            if (hitFlags[cursorPositions[focusIndex]] == 11) {
                                setLastByte(41);
                            } else if (hitFlags[cursorPositions[focusIndex]] == 7 || pendingExit2) {
                                pendingExit2 = false;
                                saveGame();
                                unloadLevel();
                                awaitingAction = true;
                                setFocus(8, 14);
                            } else if (hitFlags[cursorPositions[focusIndex]] == 14) {
                                saveGame();
                                setLastByte(0);
                            } else if (hitFlags[cursorPositions[focusIndex]] == 6) {
                                awaitingAction = true;
                                cursorPositions[focusIndex] = 0;
                                counter = 0;
                                resetFlag = true;
                                setLastByte(51);
                                hasBonusFlag = true;
                            }
                        }
                        resetFlags2();
                        renderer.resetOffsets();
                    }
                }
                break;
            case 47:
                cursorMoved[focusIndex] = true;
                if (stateStep == 0) {
                    cursorPositions[focusIndex] = 0;
                    stateStep++;
                    resetPath(2);
                    setPaletteBuffer(settingsItems, settingsItems.length);
                } else if (stateStep == 1) {
                    if (movePath(2))
                        stateStep++;
                } else if (stateStep == 2) {
                    awaitingAction = false;
                    if (lastKey == 45) {
                        markFieldDirty(focusIndex);
                    } else {
                        int sav = cursorPositions[focusIndex];
                        markFieldDirty(focusIndex);
                        cursorPositions[focusIndex] = sav;
                    }
                    exitRequested = cursorPositions[1] != 0;
                    exitRequested = cursorPositions[2] != 0;
                    if (blinkOn) {
                        if (isComboReady()) {
                            setLastByte(49);
                            cursorPositions[2] = 0;
                        }
                    } else {
                        // Every toggle is saved at once through saveGame.
                        if (handleSelectionInput(focusIndex, settingsItems.length, 1, 8, 2, 14, true)) {
                            switch (settingsItems[cursorPositions[focusIndex]]) {
                                case 137:
                                    SoundEffects.playSound(12, 1, 1);
                                    resetCombo();
                                    break;
                                case 189:
                                    SoundEffects.playSound(12, 1, 1);
                                    fullScreen = !fullScreen;
                                    break;
                                case 4:
                                    // Turning inputLocked on plays sound 12 with a second argument
                                    // of 0. Turning it off plays nothing.
                                    boolean on = !inputLocked;
                                    inputLocked = on;
                                    if (on) {
                                        SoundEffects.playSound(12, 0, 1);
                                    }
                                    exitRequested = true;
                                    break;
                                case 5:
                                    isFinished = !isFinished;
                                    SoundEffects.playSound(12, 1, 1);
                                    exitRequested = true;
                                    break;
                                case 9:
                                    SoundEffects.playSound(12, 1, 1);
                                    flagVisible = !flagVisible;
                                    break;
                                case 448:
                                    // This is a combined toggle: if inputLocked and isFinished are
                                    // both on, both go off, otherwise both go on.
                                    boolean off = inputLocked && isFinished;
                                    inputLocked = !off;
                                    isFinished = !off;
                                    SoundEffects.playSound(12, 1, 1);
                                    if (inputLocked) {
                                        SoundEffects.playSound(12, 0, 1);
                                    }
                                    break;
                            }
                            cursorMoved[focusIndex] = true;
                            saveGame();
                        }
                        // The back key only starts the exit. settingsOpen keeps the scroll running
                        // on later frames until moveLines reports done.
                        if (!settingsOpen && GameLoop.isKeyPressed(Flags.enabled ? 19 : 18)) {
                            exitRequested = true;
                            SoundEffects.playSound(10, 1, 1);
                            settingsOpen = true;
                            break;
                        }
                        if (settingsOpen) {
                            cursorMoved[focusIndex] = true;
                            // Subtraction binds tighter than the shift, so this is
                            // (cursorPositions[1] - actionCount) * 2, e.g. 3 and 1 give 4.
                            if (moveLines(2, cursorPositions[1] - actionCount << 1)) {
                                setLastByte(45);
                                // This restores the entry saved by item 3 on screen 45 and resets
                                // the marker to -1, so it is used once.
                                if (savedIndex != -1) {
                                    cursorPositions[focusIndex] = savedIndex;
                                    savedIndex = -1;
                                }
                                settingsOpen = false;
                            }
                        }
                    }
                }
                if (cursorMoved[focusIndex]) {
                    for (int i = 0; i < settingsItems.length; i++) {
                        int idx = -1;
                        // itemCounts gets 19 for an option that is on, 15 for off, 62 or 63 for
                        // flagVisible, and -1 for items with no toggle. It is rebuilt on every
                        // redraw, so it follows the current flags.
                        if (settingsItems[i] == 4) {
                            idx = inputLocked ? 19 : 15;
                        } else if (settingsItems[i] == 5) {
                            idx = isFinished ? 19 : 15;
                        } else if (settingsItems[i] == 448) {
                            idx = (isFinished && inputLocked) ? 19 : 15;
                        } else if (settingsItems[i] == 9) {
                            idx = flagVisible ? 62 : 63;
                        } else if (settingsItems[i] == 189) {
                            idx = fullScreen ? 19 : 15;
                        }
                        itemCounts[i] = idx;
                    }
                    prepareMenu();
                    renderScene();
                    fillRect(0, 0, 854, 480);
                    drawItemState(2, cursorPositions[focusIndex], true);
                }
                drawItems();
                break;
            case 49: {
                markFieldDirty(focusIndex);
                prepareMenu();
                renderScene();
                fillRect(0, 0, 854, 480);
                drawBar(0, 0, 854, 480, 220, 0);
                drawFrame2(2, Flags.enabled);
                fonts[1].setPalette(0);
                drawScrollingText(GameLoop.graphics, GameLoop.readString(infoPages[cursorPositions[2]]), 1, 427, listX,
                        GameLayout.fadeX + 824, 480, 3);
                // The page index is zero-based and shown one-based, e.g. index 0 of 5 pages reads
                // "1/5".
                drawLabel("" + (cursorPositions[2] + 1) + "/" + infoPages.length, 1, 427, 450, 17);
                cursorMoved[focusIndex] = false;
                drawSelector(45, listX, 1);
                drawSelector(809, listX, 0);
                // handleSelectionInput bounds slot 2 by the number of pages.
                handleSelectionInput(2, infoPages.length, 3, 10, 4, 12, true);
                if (GameLoop.isKeyPressed(Flags.enabled ? 19 : 18)) {
                    SoundEffects.playSound(10, 1, 1);
                    firstRun = true;
                    setLastByte(45);
                }
            }
            break;
            case 50:
                drawHud2();
                handleInput();
                // This is the same back handling as screen 42, without the inTransition guard, and
                // it returns to 45.
                if (GameLoop.isKeyPressed(Flags.enabled ? 19 : 18)) {
                    if (inMenu) {
                        inMenu = false;
                    } else {
                        SoundEffects.playSound(10, 1, 1);
                        if (pendingStage != currentFaction) {
                            pendingStage = currentFaction;
                            loadTrack7(entryTable[currentFaction][0]);
                            loadLevel(currentFaction);
                            loadSections(currentFaction, baseMode);
                            if (player.facingBack) {
                                player.mirrorRoute();
                            }
                        }
                        setLastByte(45);
                    }
                }
        }
    }

    /**
     * This scrolls strings 115 to 164 upward. drawY is the top of the first string and drops every
     * frame.
     */
    private static void drawVersionInfo() {
        String text;
        // A full redraw happens once per dirtyFlag. With paused4 set, it restarts the scroll at
        // 479 and caches the version, using "0.0.0" when the property is missing or empty.
        if (dirtyFlag) {
            fillRect(0, 0, 854, 480);
            drawBackdrop(false, false);
            GameLoop.setFillColor(-805306368);
            GameLoop.drawClippedRect(GameLoop.graphics, 0, 0, 854, 480);
            drawMessage(49);
            dirtyFlag = false;
            if (GameScreen.paused4) {
                GameScreen.drawY = 479;
                text = GameActivity.instance.getAppProperty("MIDlet-Version");
                if (text == null || text.length() == 0) {
                    text = "0.0.0";
                }
                cachedString = text;
            }
        }
        fillRect(0, 80, 854, 400);
        drawBackdrop(false, false);
        GameLoop.setFillColor(-805306368);
        GameLoop.drawClippedRect(GameLoop.graphics, 0, 0, 854, 480);
        fillRect(0, 80, 854, 320);
        int y = GameScreen.drawY;
        boolean isEmpty = true;
        for (int id = 115; id <= 164; id++) {
            text = GameLoop.readString(id);
            if (text != null) {
                int last = 0;
                try {
                    // The first value returned is used as the line count. If layout throws, it
                    // stays 0 and the string takes no height.
                    last = fonts[1].layoutText(text, 844, 480)[0];
                } catch (Exception e) {
                }
                // Height is lines times (spacing + base height), e.g. 3 lines at 4 + 20 give 72
                // rows.
                int sliceHeight = (fonts[1].getLineSpacing() + fonts[1].getBaseHeight()) * last;
                // Only strings overlapping rows 80 to 480 are drawn. The rest still advance y, so
                // later strings keep their positions.
                if (y + sliceHeight > 80 && y < 480) {
                    // The cached version text is appended to string 116.
                    if (id == 116) {
                        text = new StringBuffer().append(text).append(cachedString).toString();
                    }
                    drawScrollingText(GameLoop.graphics, text, 1, 427, y, GameLayout.fadeOffsetY + 844, sliceHeight, 17);
                    isEmpty = false;
                }
                y += sliceHeight;
                // The loop stops once the next string would start below the screen.
                if (y >= 480) {
                    break;
                }
            }
        }
        // When nothing was drawn, all text has scrolled off the top, so the scroll restarts at
        // 479. isEmpty is cleared here, so the exit checks below only fire on a key press.
        if (isEmpty) {
            GameScreen.drawY = 479;
            isEmpty = false;
        }
        renderer.queueRect(0, 60, 854, 430, 3, 0, 0, true);
        // Holding key 14 or 2 scrolls 6 rows per frame instead of 2.
        if (GameLoop.isKeyDown(14) || GameLoop.isKeyDown(2)) {
            GameScreen.drawY -= 6;
        } else {
            GameScreen.drawY -= 2;
        }

        // With settingsVisible and altFlag both set, the two keys are swapped compared with the
        // other case.
        if (settingsVisible && altFlag) {
            drawFrame2(2, !Flags.enabled);
        } else {
            drawFrame2(2, Flags.enabled);
        }
        if (settingsVisible && altFlag && (isEmpty || GameLoop.isKeyPressed(Flags.enabled ? 18 : 19))) {
            if (GameLoop.isKeyPressed(Flags.enabled ? 18 : 19)) {
                SoundEffects.playSound(12, 1, 1);
            }
            settingsVisible = false;
            // cachedString is cleared on exit and is only set again by a redraw while paused4 is
            // set.
            cachedString = null;
            // This returns to 24 when Sprite2 reports loaded, otherwise to 14.
            if (Sprite2.isLoaded()) {
                setLastByte(24);
            } else {
                setLastByte(14);
            }
            fonts[1].clearCachedPixels();
        } else if (!settingsVisible && (isEmpty || GameLoop.isKeyPressed(Flags.enabled ? 19 : 18))) {
            if (GameLoop.isKeyPressed(Flags.enabled ? 19 : 18)) {
                SoundEffects.playSound(10, 1, 1);
            }
            cachedString = null;
            setLastByte(14);
            fonts[1].clearCachedPixels();
        }
    }

    /**
     * 32767 is the largest short value.
     */
    static void resetScrollState() {
        messageTimer = 0;
        GameScreen.scrollMax = 32767;
        cameraOffset = -1;
    }

    static boolean autoSteer;
    private static int tX;
    private static int tY;
    private static int frontX;
    private static int frontY;
    private static int sideX;
    private static int sideY;
    static boolean isOnRoad;
    static int sharedAge;
    static int sharedScreenX;
    static int sharedScreenY;
    static int sharedStage;
    private static Updatable screenListener;
    
    // Computes the camera target and view offsets from the player's position on the track.
    static void updateProjection() {
        camOffset = frameCount3 - baseAngle;
        cameraAngle = currentSprite - baseAngle;
        // cameraX is set only while it still holds -1, on an early tick inside a tunnel, so later
        // ticks keep the first value.
        if (inTunnel && player.age <= 1 && cameraX == -1) {
            cameraX = (player.trackPos << 11) + player.posY;
        }
        cachedSin = GameLoop.sinFixed(currentSprite - camHeight);
        cachedCos = GameLoop.sinTableLookup(currentSprite - camHeight);
        int tunnelOffsetX = player.posX + cameraDist;
        // Shifting by 11 scales track units by 2048, measured from 10 units before the end of the
        // current circuit. For example, trackPos 5 and circuitLength 20 give -25 << 11 = -51200,
        // plus posY.
        int tunnelOffsetY = ((player.trackPos - circuitLength[player.trackIndex] - 10) << 11) + player.posY;
        steerAngle = decodeBit(cameraAngle);
        // When the player faces back in automatic mode (cameraMode < 0), both coordinates of the
        // front point are negated.
        if (!player.facingBack || cameraMode >= 0) {
            frontX = tunnelOffsetX + GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinFixed(camOffset));
            frontY = tunnelOffsetY - GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinTableLookup(camOffset));
        }
        else {
            frontX = -tunnelOffsetX - GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinFixed(camOffset));
            frontY = -tunnelOffsetY + GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinTableLookup(camOffset));
        }
        // In fixed mode the facing from earlier calls is kept; only automatic mode picks a new one
        // from steerAngle below.
        if (cameraMode >= 0) {
            if (facing == 1) {
                sideX = tunnelOffsetX + GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinFixed(cameraAngle));
                sideY = tunnelOffsetY - GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinTableLookup(cameraAngle));
            }
            else if (facing == 0) {
                if (isOnRoad) {
                    sideX = tunnelOffsetX - GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinFixed(-camOffset));
                    sideY = tunnelOffsetY - GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinTableLookup(-camOffset));
                }
                else {
                    sideX = -tunnelOffsetY + GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinFixed(cameraAngle));
                    sideY = tunnelOffsetX - GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinTableLookup(cameraAngle));
                }
            }
            else if (facing == 2) {
                if (isOnRoad) {
                    sideX = tunnelOffsetX + GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinFixed(camOffset));
                    sideY = tunnelOffsetY - GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinTableLookup(camOffset));
                }
                else {
                    sideX = tunnelOffsetY + GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinFixed(cameraAngle));
                    sideY = -tunnelOffsetX - GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinTableLookup(cameraAngle));
                }
            }
            else if (facing == 3) {
                if (isOnRoad) {
                    sideX = tunnelOffsetX - GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinFixed(cameraAngle));
                    sideY = tunnelOffsetY + GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinTableLookup(cameraAngle));
                }
                else {
                    sideX = -tunnelOffsetX + GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinFixed(cameraAngle));
                    sideY = -tunnelOffsetY - GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinTableLookup(cameraAngle));
                }
            }
        }
        else if (steerAngle >= -256 && steerAngle < 256) {
            facing = 1;
            sideX = tunnelOffsetX + GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinFixed(cameraAngle));
            sideY = tunnelOffsetY - GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinTableLookup(cameraAngle));
        }
        else if (steerAngle >= 256 && steerAngle < 768) {
            facing = 0;
            sideX = -tunnelOffsetY + GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinFixed(cameraAngle));
            sideY = tunnelOffsetX - GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinTableLookup(cameraAngle));
        }
        else if (steerAngle >= -768 && steerAngle < -256) {
            facing = 2;
            sideX = tunnelOffsetY + GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinFixed(cameraAngle));
            sideY = -tunnelOffsetX - GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinTableLookup(cameraAngle));
        }
        else if ((steerAngle > -1280 && steerAngle <= -768) || (steerAngle > 768 && steerAngle <= 1280)) {
            facing = 3;
            sideX = -tunnelOffsetX + GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinFixed(cameraAngle));
            sideY = -tunnelOffsetY - GameLoop.roundFixed((angleMax + 0x352) * GameLoop.sinTableLookup(cameraAngle));
        }
        // autoSteer changes only in automatic mode; otherwise it keeps its last value.
        if (cameraMode < 0) {
            autoSteer = (facing == 1 || facing == 3);
        }
        if (cameraMode >= 0 && isOnRoad) {
            offsetX = GameLoop.roundFixed(GameLoop.sinFixed(camOffset) * tunnelOffsetY + GameLoop.sinTableLookup(camOffset) * tunnelOffsetX);
            // 0x352 is 850, so this subtracts the same amount as the other branches.
            offsetY = GameLoop.roundFixed(tunnelOffsetY * GameLoop.sinTableLookup(camOffset) - tunnelOffsetX * GameLoop.sinFixed(camOffset)) - (angleMax + 850);
            depthBase = hudY + cameraLean + detailLevel;
        }
        else if (player.trackPos < circuitLength[player.trackIndex] && cameraMode < 0) {
            if (facing == 0) {
                offsetX = tunnelOffsetX + GameLoop.roundFixed(-GameLoop.sinTableLookup(currentSprite - camHeight) * tunnelOffsetY);
                offsetY = tunnelOffsetY - (angleMax + 0x352);
            }
            else if (facing == 1) {
                offsetX = tunnelOffsetX + GameLoop.roundFixed(GameLoop.sinFixed(currentSprite - camHeight) * tunnelOffsetY);
                offsetY = tunnelOffsetY - (angleMax + 0x352);
            }
            else if (facing == 2) {
                offsetX = tunnelOffsetX + GameLoop.roundFixed(GameLoop.sinTableLookup(currentSprite - camHeight) * tunnelOffsetY);
                offsetY = tunnelOffsetY - (angleMax + 0x352);
            }
            else if (facing == 3) {
                offsetX = tunnelOffsetX + GameLoop.roundFixed(-GameLoop.sinFixed(currentSprite - camHeight) * tunnelOffsetY);
                offsetY = tunnelOffsetY - (angleMax + 0x352);
            }
        }
        else {
            offsetX = GameLoop.roundFixed(GameLoop.sinFixed(camOffset) * tunnelOffsetY + GameLoop.sinTableLookup(camOffset) * tunnelOffsetX);
            offsetY = GameLoop.roundFixed(tunnelOffsetY * GameLoop.sinTableLookup(camOffset) - tunnelOffsetX * GameLoop.sinFixed(camOffset)) - (angleMax + 850);
        }
        // The front point is the target only in fixed mode, with trackPos in [0, circuitLength).
        // Otherwise the side point is used.
        if (cameraMode >= 0 && player.trackPos >= 0 && player.trackPos < circuitLength[player.trackIndex]) {
            tX = frontX;
            tY = frontY;
        }
        else {
            tX = sideX;
            tY = sideY;
        }
    }
    
    /**
     * Only the first two letters count, case-insensitively. Returns false and falls back to index
     * 0 for an unknown or empty locale. languageCodes needs at least 6 entries.
     */
    private static boolean initLocale() {
        final String locale = getLocale();
        final String s = (locale.length() >= 2 ? locale.substring(0, 2) : locale).toUpperCase();
        final StringBuffer sb = new StringBuffer();
        sb.append("locale ============================================================  ");
        sb.append(s);
        if (s.compareTo("EN") == 0) {
            languageIndex = 0;
        }
        else if (s.compareTo("FR") == 0) {
            languageIndex = 1;
        }
        else if (s.compareTo("DE") == 0) {
            languageIndex = 2;
        }
        else if (s.compareTo("ES") == 0 || s.compareTo("SP") == 0) {
            languageIndex = 3;
        }
        else if (s.compareTo("IT") == 0) {
            languageIndex = 4;
        }
        else if (s.compareTo("BR") == 0) {
            // BR and PT share index 5.
            languageIndex = 5;
        }
        else if (s.compareTo("PT") == 0) {
            languageIndex = 5;
        }
        else {
            languageIndex = 0;
            languageCode = languageCodes[languageIndex];
            return false;
        }
        languageCode = languageCodes[languageIndex];
        return true;
    }
    
    /**
     * Never returns null. A missing property or an exception from getProperty yields "".
     */
    private static String getLocale() {
        String locale = null;
        try {
            locale = System.getProperty("microedition.locale");
        }
        catch (Exception ex) {}
        if (locale == null) {
            locale = "";
        }
        return locale;
    }
    
    // Marks every slot as inactive.
    private static void resetLifeTimes() {
        // The arrays hold 16 slots. drawSlots skips any slot whose lifeTime is below 0.
        for (int i = 0; i < 16; ++i) {
            lifeTime[i] = -1;
        }
    }
    
    static void drawSlots() {
        for (int i = 0; i < 16; ++i) {
            if (lifeTime[i] >= 0) {
                // n is the slot's row relative to baseIndex[0]. Only rows 0 to 8 on the player's
                // track are drawn.
                int n = particleYs[i] - baseIndex[0];
                if (n < 9 && n >= 0 && angleX[i] == player.trackIndex) {
                    // This local Racer shadows the static player. Its screenX, screenY and
                    // stageIndex are read only when projectSprite returns true.
                    Racer player = new Racer(2);
                    player.age = particleTypes[i];
                    if (projectSprite(player, n, particleOriginX[i], angle[i], false)) {
                        if (loopFlags[i]) {
                            drawAnimFrame(counterJ[i], player.stageIndex * counterO[i], player.screenX, player.screenY, 0, counterK[i], counterL[i]);
                        }
                        else {
                            n = player.stageIndex * counterO[i];
                            int n2 = 0;
                            if (particleLayers[i] > 0) {
                                // counterL[i] must be nonzero here. The layer is clamped to the
                                // last one, e.g. counterK 3, layers 4 and counterL 3 give 4, which
                                // becomes 3.
                                n2 = counterK[i] * particleLayers[i] / counterL[i];
                                if (n2 >= particleLayers[i]) {
                                    n2 = particleLayers[i] - 1;
                                }
                                // This scales the frame by 1 + 2*counterK/counterL, e.g. n 4,
                                // counterK 1 and counterL 2 give 4 + 4 = 8.
                                n += (counterK[i] * n << 1) / counterL[i];
                            }
                            drawSprite(counterJ[i], n, player.screenX, player.screenY, 0, n2);
                        }
                    }
                }
            }
        }
    }
    
    private static void initRandomSeeds() {
        // cursorPairs needs at least 5 rows of 2 entries. The first value is drawn between 0 and
        // HALF_FIXED, the second between 0 and 50.
        for (int i = 0; i < 5; ++i) {
            GameScreen.cursorPairs[i][0] = GameLoop.randomInRange(0, GameLoop.HALF_FIXED);
            GameScreen.cursorPairs[i][1] = GameLoop.randomInRange(0, 50);
        }
    }
    
    private static void resetBuffer2() {
        // The length is cleared together with the buffer, so no length outlives the data it
        // counted.
        pathLength = 0;
        GameScreen.routeSequence = null;
    }

    static int menuState;
    static boolean backupFlag;
    static boolean saveFlag;
    static int encounterX;
    static int encounterY;
    static int segmentTotal;
    private static boolean flag;
    private static byte[][] segmentData;
    static int cursorColumn;
    static int cursorRow;
    private static int cellX;
    private static int cellY;
    private static int anchorX2;
    private static int anchorY2;
    static int hintX;
    static int hintY;
    static int timerX;
    static int timerY;
    static int counterX;
    static int counterY;
    static int viewX;
    static int viewY;
    static int lapIndex;

    /**
     * Draws either the four-page text overlay when inMenu is set, or the stage map with its units,
     * markers and scrolling info row. Frame-to-frame camera, slide and scroll state is kept in
     * static fields.
     */
    private static void drawHud2() {
        if (inMenu) {
            GameScreen.fillRect(0, 0, 854, 480);
            drawBackdrop(false, false);
            GameLoop.setFillColor(-1073741824);
            GameLoop.drawClippedRect(GameLoop.graphics, 0, 0, 854, 480);
            drawMessage(137);
            drawFrame2(2, Flags.enabled);
            fonts[1].setPalette(0);
            // Page text ids run from 133 to 136 for dragCount 0 to 3.
            drawScrollingText(GameLoop.graphics, GameLoop.readString(dragCount + 133), 1, 427, 240, GameLayout.leftBound + 804, 480, 3);
            // The page indicator is 1-based, so dragCount 1 shows "2/4".
            drawLabel(new StringBuffer().append("").append(dragCount + 1).append("/").append(4).toString(), 1, 427, 450, 17);
            drawSelector(45, listX, 1);
            drawSelector(809, listX, 0);
            // Left/right cycle through the four pages
            if (!GameLoop.isKeyDown(3) && !GameLoop.isKeyDown(10)) {
                if (GameLoop.isKeyDown(4) || GameLoop.isKeyDown(12)) {
                    if (dragCount == 3) {
                        dragCount = 0;
                    } else {
                        dragCount++;
                    }
                }
            } else if (dragCount == 0) {
                dragCount = 3;
            } else {
                dragCount--;
            }
        } else {
            GameLoop.setColor(0);
            GameLoop.fillRectangle(0, 0, 854, 480);
            int topH = sprites[38].getRectY(0);
            fonts[0].setPalette(0);
            GameScreen.drawTextId(entryTable[pendingStage][6], 0, 15, topH >> 1, 6);
            int sliding;
            // sliding is 1 while either slide offset is still easing back to zero.
            if (slideX == 0 && slideY == 0) {
                sliding = 0;
            } else {
                sliding = 1;
            }
            int mapW = currentDisplay.getRectX(0);
            int mapH = currentDisplay.getRectY(0);
            int camX;
            int camY;
            // A dirty renderer means the view was dragged, so the camera follows the drag delta
            // and the flag is consumed. Otherwise a mapOffsetX of 1 or a mapOffsetY of 0 recentres
            // on the anchor.
            if (renderer.active) {
                camX = mapOffsetX + deltaX;
                camY = mapOffsetY + deltaY;
                renderer.active = false;
            } else {
                if (mapOffsetX == 1) {
                    // 427 is half of 854. For example, anchorX2 600 on a 1200-wide map gives camX
                    // -173, which lies inside [854 - 1200, 0] and is kept.
                    camX = 427 - anchorX2;
                    if (camX > 0) {
                        camX = 0;
                    } else if (camX + mapW < 854) {
                        camX = 854 - mapW;
                    }
                } else {
                    camX = mapOffsetX;
                }
                if (mapOffsetY == 0) {
                    camY = 240 - anchorY2;
                    if (camY > topH) {
                        camY = topH;
                    } else if (camY + mapH < 480 - topH) {
                        camY = 480 - mapH - topH;
                    }
                } else {
                    camY = mapOffsetY;
                }
            }
            // Keep the map inside the visible area
            if (camX > 0) {
                camX = 0;
            }
            // These two clamps run in this order, so a map narrower than the screen ends up
            // right-aligned. With mapW 600, the first check gives 0 and the second gives 854 - 600
            // = 254.
            if (camX + mapW < 854) {
                camX = 854 - mapW;
            }
            if (camY > topH) {
                camY = topH;
            }
            // Same ordering on the vertical axis: a map shorter than the band between the bars is
            // pushed down so its bottom sits at 480 - topH.
            if (camY + mapH < 480 - topH) {
                camY = (480 - topH) - mapH;
            }
            int viewW;
            if (854 > mapW) {
                viewW = mapW;
            } else {
                viewW = 854;
            }
            // The view is the map size or the space between the two bars, whichever is smaller,
            // less 6 px. With topH 40 and a tall map, that is 394.
            int viewH = (480 - (topH * 2) > mapH ? mapH : 480 - (topH * 2)) - 6;
            // The clip keeps the map and its markers below the title bar. It is reset to the full
            // screen before the HUD is drawn.
            GameLoop.setClipRect(GameLoop.graphics, 0, topH, viewW, viewH);
            currentDisplay.drawFrame(GameLoop.graphics, 0, camX, camY, 0);
            if (!inTransition) {
                renderer.queueBox(0, topH, viewW, viewH, 7, 0, 0, 0, false);
            } else {
                renderer.clearEntries();
                GameLoop.setFillColor(-805306368);
                GameLoop.drawClippedRect(GameLoop.graphics, 0, 0, 854, 480);
            }
            // The clamped camera is stored so that the next dirty frame adds its delta to a
            // position already inside the map.
            mapOffsetX = camX;
            mapOffsetY = camY;
            // Ease the slide offsets back to zero
            if (slideX > 0) {
                slideX -= 30;
                if (slideX <= 0) {
                    slideX = 0;
                }
            } else if (slideX < 0) {
                slideX += 30;
                if (slideX >= 0) {
                    slideX = 0;
                }
            }
            if (slideY > 0) {
                slideY -= 30;
                if (slideY <= 0) {
                    slideY = 0;
                }
            } else if (slideY < 0) {
                slideY += 30;
                if (slideY >= 0) {
                    slideY = 0;
                }
            }
            if (GameScreen.mode == 1) {
                int w1 = Racer.spriteRenderer.getRectX(44);
                int h1 = Racer.spriteRenderer.getRectY(44);
                // The hit area is three quarters of the sprite size, measured each way from the
                // centre. A 40 px sprite gives hitW 30, a 60 px wide touch zone.
                int hitW = w1 - (w1 >> 2);
                int hitH = h1 - (h1 >> 2);
                // Fallback cursor position, the map centre, used below when no unit claimed the
                // cursor.
                int savedX = (mapW >> 1) + camX;
                int savedY = (mapH >> 1) + camY;
                for (int k = 0; k < unitCount; k++) {
                    byte seg = activeSegments[k];
                    byte rowIdx = byteTableB[seg][0];
                    // Units with status 4 are never drawn. Status 1 units are hidden, except the
                    // one at nextStage when this stage and cursor match the current event, flag is
                    // set and altFlag is clear.
                    if ((unlockFlags[seg] != 1 || (GameScreen.pendingStage == eventTable[eventIndex][0] && GameScreen.cursorY == eventTable[eventIndex][1] && k == nextStage && flag && !altFlag)) && unlockFlags[seg] != 4) {
                        int frameId = unitSpriteFrames[rowCounts[seg]];
                        if (unlockFlags[seg] == 1) {
                            frameId = 73;
                        }
                        int unitFrame = unitTypeFrames[unlockFlags[seg]];
                        int spriteIdx = unitCostX[unlockFlags[seg]];
                        GameScreen.setCellCoords(indexTableL[rowIdx], indexTableM[rowIdx]);
                        int px = GameScreen.cellX + camX;
                        int py = GameScreen.cellY + camY;
                        // Units are kept inside the map: half a sprite plus 3 px from the sides,
                        // and half a sprite from the top and bottom edges.
                        if (px - (w1 >> 1) - 3 < camX) {
                            px = (w1 >> 1) + camX + 3;
                        } else if ((w1 >> 1) + px + 3 > camX + mapW) {
                            px = (camX + mapW) - (w1 >> 1) - 3;
                        }
                        if (py - (h1 >> 1) < camY) {
                            py = (h1 >> 1) + camY;
                        } else if ((h1 >> 1) + py > camY + mapH) {
                            py = (camY + mapH) - (h1 >> 1);
                        }
                        int snapped = 0;
                        // Snapping is skipped while a slide is easing out, so the cursor only
                        // lands once the map has stopped moving.
                        if (sliding == 0) {
                            // After a stage switch, the cursor snaps to the first matching status
                            // 3 unit or the first status 1 unit. Clearing dragging makes the snap
                            // happen at most once per frame.
                            if (dragging) {
                                if (unlockFlags[seg] == 3) {
                                    if (flag) {
                                        unitFaction = findEntryIndex(labelIds[seg]);
                                        if (unitFaction == eventTable[eventIndex][0]) {
                                            dragging = false;
                                            savedX = px;
                                            snapped = 1;
                                            savedY = py;
                                        }
                                    }
                                } else if (unlockFlags[seg] == 1) {
                                    dragging = false;
                                    savedX = px;
                                    snapped = 1;
                                    savedY = py;
                                }
                            }
                            if ((snapped != 0) || ((touchX - px < hitW && touchX - px > -hitW && touchY - py < hitH && touchY - py > -hitH && dragState == -1))) {
                                if (snapped != 0) {
                                    touchX = px;
                                    touchY = py;
                                }
                            }
                        }
                        if (unlockFlags[seg] == 3) {
                            unitFaction = findEntryIndex(labelIds[seg]);
                            if ((flag && unitFaction == eventTable[eventIndex][0]) || !isFlagSet2(unitFaction)) {
                                unitFrame = 53;
                            } else if (isFlagSet2(unitFaction)) {
                                frameId = 54;
                            }
                        }
                        if (!inTransition) {
                            // This layer call and finish() bracket each unit's draw, so the pair
                            // must stay together inside the loop.
                            renderer.setOffsets(0, 5, 5, 5, 5);
                            int visible;
                            // A unit is drawn only if its whole sprite height fits between the top
                            // bar and the bottom of the clip band.
                            if ((py - (Racer.spriteRenderer.getRectY(spriteIdx) / 2) > topH) && (Racer.spriteRenderer.getRectY(spriteIdx) / 2) + py < topH + viewH) {
                                visible = 1;
                            } else {
                                visible = 0;
                            }
                            if (visible != 0) {
                                renderer.drawWithHit(GameLoop.graphics, Racer.spriteRenderer, spriteIdx, unitFrame, px, py, 8, k, 0, 0, true);
                                Racer.spriteRenderer.drawFrame(GameLoop.graphics, frameId, px, py, 0);
                            }
                            renderer.resetOffsets();
                            // Frame 57 marks status 2 units linked to the pending stage. It is
                            // drawn only when the unit itself was visible.
                            if (isLinked(GameScreen.pendingStage, seg) && unlockFlags[seg] == 2 && (visible != 0)) {
                                Racer.spriteRenderer.drawFrame(GameLoop.graphics, 57, px, py, 0);
                            }
                        }
                    }
                }
                // No unit claimed the pending snap, so the cursor goes to the map centre instead
                // of staying where it was.
                if (dragging && sliding == 0) {
                    dragging = false;
                    touchX = savedX;
                    touchY = savedY;
                }
            } else {
                // Path markers are drawn only for a valid slot other than 255, a non-empty path,
                // and modes other than 7 and 16.
                if ((activeSlot2 != 255) && (activeSlot2 >= 0) && (GameScreen.pathLength > 0) && (GameScreen.mode != 7) && (GameScreen.mode != 16)) {
                    drawRoutePath(route, GameScreen.pathLength, camX, camY);
                }
                if ((GameScreen.mode == 5) || (GameScreen.mode == 19) || (GameScreen.mode == 6) || (GameScreen.mode == 20)) {
                    // Each entry takes five shorts, and anchorXs holds the total short count read
                    // as unsigned, so 15 gives three entries. Shorts 1 and 2 of an entry are the
                    // tile coordinates.
                    for (int n1 = 0; n1 < (anchorXs[GameScreen.levelIndex] & 0xffff) / 5; n1++) {
                        short tileA = shortTableA[GameScreen.levelIndex][(n1 * 5) + 1];
                        short tileB = shortTableA[GameScreen.levelIndex][(n1 * 5) + 2];
                        short tileVal = elementTypes[tileA][tileB + 10];
                        // Tile values 0 and 2048 are never marked. Only the listed values for the
                        // current mode get a marker.
                        if (tileVal != 0 && tileVal != 2048) {
                            int kindTag = -1;
                            if ((GameScreen.mode == 6) || (GameScreen.mode == 20)) {
                                if (tileVal == 12297 || tileVal == 14345) {
                                    kindTag = 0;
                                }
                            }
                            if (GameScreen.mode == 5 || GameScreen.mode == 19) {
                                if (tileVal == 12300 || tileVal == 14348) {
                                    kindTag = 0;
                                }
                            }
                            if (kindTag >= 0) {
                                GameScreen.setCellCoords(tileA, tileB);
                                if (kindTag != 0) {
                                    Racer.spriteRenderer.drawFrame(GameLoop.graphics, 44, GameScreen.cellX + camX, GameScreen.cellY + camY, 0);
                                }
                                Racer.spriteRenderer.drawFrame(GameLoop.graphics, kindTag, GameScreen.cellX + camX, GameScreen.cellY + camY, 0);
                            }
                        }
                    }
                }
                for (int n2 = 0; n2 < aiCarCount; n2++) {
                    // Actors in state 2 are hidden while their bonus timer is still running.
                    if ((actors[n2] != null) && actors[n2].active && (actors[n2].state != 2 || actors[n2].bonusTimer <= 0)) {
                        Racer.spriteRenderer.drawFrame(
                            GameLoop.graphics,
                            0,
                            (actors[n2].targetX + camX) - (67 - anchorX2),
                            (actors[n2].currentDistance + camY) - (67 - anchorY2),
                            0
                        );
                    }
                }
                if ((GameScreen.mode != 16) && (GameScreen.mode != 7) && (activeSlot2 != -1) && (activeSlot2 != 255) && (activeSlot2 >= 0)) {
                    int exitIdx = player.exitIndex;
                    // A level with more than one count always marks its last cell as the exit, not
                    // the player's current waypoint.
                    if (GameScreen.levelLapCounts[GameScreen.levelIndex] > 1) {
                        exitIdx = GameScreen.cellXs[GameScreen.levelIndex].length - 1;
                    }
                    int frameOffset = GameScreen.computeFrameOffset(GameScreen.cellXs[GameScreen.levelIndex][exitIdx], GameScreen.cellYs[GameScreen.levelIndex][exitIdx]);
                    // For edge directions 3 and 0 the tile index is mirrored along the path. With
                    // pathLengths 10 and offset 2, index 7 is used.
                    if (edgeDirs[GameScreen.cellXs[GameScreen.levelIndex][exitIdx]] == 3 || edgeDirs[GameScreen.cellXs[GameScreen.levelIndex][exitIdx]] == 0) {
                        frameOffset = (pathLengths[GameScreen.cellXs[GameScreen.levelIndex][exitIdx]] - frameOffset) - 1;
                    }
                    GameScreen.cellX = tileXs[GameScreen.cellXs[GameScreen.levelIndex][exitIdx]][frameOffset];
                    GameScreen.cellY = tileYs[GameScreen.cellXs[GameScreen.levelIndex][exitIdx]][frameOffset];
                    Racer.spriteRenderer.drawFrame(GameLoop.graphics, 40, GameScreen.cellX + camX, GameScreen.cellY + camY, 0);
                }
            }
            // The player marker appears only while the stage shown is the player's own.
            if (pendingStage == currentFaction && player != null && !inTransition) {
                Racer.spriteRenderer.drawFrame(GameLoop.graphics, GameScreen.scanWall(), camX + anchorX2, camY + anchorY2, 0);
            }
            GameLoop.setClipRect(GameLoop.graphics, 0, 0, 854, 480);
            if (inTransition) {
                GameScreen.drawHighlightBox(100, 228, 654, 110, 220, 2236962, true);
            }
            GameScreen.fillRect(111, 0, 633, 480);
            int extentX;
            // The scrolling info row is drawn unless a unit is focused in mode 1 with the detail
            // box open. In that case, the focused unit's details are drawn at fixed positions
            // instead.
            if ((dragState < 0 && GameScreen.mode == 1) || !inTransition) {
                GameScreen.fillRect(101, 0, 653, 480);
                if (!inTransition) {
                    GameScreen.drawHighlightBox(100, 428, 654, 50, 220, 2236962, true);
                }
                GameScreen.fillRect(111, 0, 633, 480);
                int textY;
                if (flag && GameScreen.mode == 1) {
                    int lineY = GameLayout.coinY + 15 + 228;
                    if (pendingStage == eventTable[eventIndex][0]) {
                        byte heroId = backupBuffer[nextStage];
                        drawTextId(183, 1, 427, GameLayout.coinY + lineY, 3);
                        textY = lineY + (GameLayout.ammoX + 20);
                        GameScreen.drawPanel(labelIds[heroId], 0, 427, textY, 3, null);
                    } else {
                        drawTextId(182, 1, 427, GameLayout.timerY + lineY, 3);
                        textY = lineY + (GameLayout.coinX + 20);
                        GameScreen.drawTextId(eventTable[eventIndex][0] + 126, 0, 427, textY, 3);
                    }
                } else {
                    textY = 263;
                }
                int rowY;
                if (!inTransition) {
                    rowY = 441;
                } else {
                    rowY = textY + (GameLayout.healthX + 20);
                }
                int panelBaseX = GameScreen.panelX;
                // With flag set outside mode 1, the row describes the unit in slot. Otherwise it
                // shows the legend of marker icons.
                if (!(!flag || GameScreen.mode == 1)) {
                    int slotCopy = GameScreen.slot;
                    boolean altIcon = false;
                    int iconId;
                    if (altIcon) {
                        iconId = 45;
                    } else {
                        iconId = unitTypeFrames[unlockFlags[GameScreen.slot]];
                    }
                    int frameIdx = unitSpriteFrames[rowCounts[GameScreen.slot]];
                    unitFaction = findEntryIndex(labelIds[GameScreen.slot]);
                    if (iconId == 52) {
                        if (flag && unitFaction == eventTable[eventIndex][0]) {
                            iconId = 53;
                        } else if (isFlagSet2(unitFaction)) {
                            frameIdx = 54;
                        }
                    }
                    Racer.spriteRenderer.drawFrame(GameLoop.graphics, iconId, panelBaseX, GameLayout.tileHeight + rowY, 0);
                    Racer.spriteRenderer.drawFrame(GameLoop.graphics, frameIdx, panelBaseX, rowY + GameLayout.tileWidth, 0);
                    fonts[1].setPalette(0);
                    fonts[0].setPalette(0);
                    drawTextId(labelIds[GameScreen.slot], 0, panelBaseX + 16 + GameLayout.tileMargin, rowY - 8 + GameLayout.cursorX, 20);
                    if (unlockFlags[GameScreen.slot] != 4) {
                        if (unlockFlags[GameScreen.slot] == 1) {
                            fonts[1].setPalette(1);
                            int i14 = SpriteSheetRenderer.getTextWidth() + 16 + panelBaseX;
                            GameScreen.drawTextId(74, 1, i14 + 16, rowY - 5 + GameLayout.scoreY, 20);
                            int[] frames = rowTableA[GameScreen.slot];
                            if (GameScreen.mode != 1) {
                                frames = rowTableA[GameScreen.levelIndex];
                            }
                            panelBaseX = i14 + (SpriteSheetRenderer.getTextWidth() + 16) + 10;
                            fonts[1].setPalette(0);
                            if (frames.length == 1) {
                                GameScreen.drawTextId(frames[0], 1, panelBaseX, rowY - 5 + GameLayout.bonusY, 20);
                            }
                        } else if (unlockFlags[GameScreen.slot] == 2) {
                            int i14 = SpriteSheetRenderer.getTextWidth() + 30 + panelBaseX;
                            fonts[1].setPalette(1);
                            if (isLinked(GameScreen.pendingStage, GameScreen.slot)) {
                                GameScreen.drawTextId(73, 1, i14, rowY - 5, 20);
                            } else {
                                GameScreen.drawTextId(74, 1, i14, rowY - 5, 20);
                            }
                            int[] frames = rowTableA[GameScreen.slot];
                            panelBaseX = i14 + (SpriteSheetRenderer.getTextWidth() + 30) - 4;
                            fonts[1].setPalette(0);
                            if (GameScreen.mode != 1) {
                                frames = rowTableA[GameScreen.levelIndex];
                            }
                            if (frames.length == 1) {
                                GameScreen.drawTextId(frames[0], 1, panelBaseX, rowY - 5, 20);
                            }
                        } else if (unlockFlags[GameScreen.slot] == 3) {
                            unitFaction = findEntryIndex(labelIds[GameScreen.slot]);
                            if (isFlagSet2(unitFaction)) {
                                GameScreen.drawTextId(165, 1, panelBaseX, rowY - 5, 6);
                                GameScreen.drawTextId(447, 1, panelBaseX, rowY, 6);
                            }
                        }
                    }
                    // extentX is the width of the row measured from panelX. The scroll reset below
                    // uses it to tell when the text has fully left the screen.
                    extentX = panelBaseX + SpriteSheetRenderer.getTextWidth() - GameScreen.panelX;
                } else {
                    Racer.spriteRenderer.drawFrame(GameLoop.graphics, 63, panelBaseX, rowY, 0);
                    drawTextId(185, 1, panelBaseX + 10 + GameLayout.iconSize, rowY, 6);
                    if (flag) {
                        panelBaseX += SpriteSheetRenderer.getTextWidth() + 30 + GameLayout.slideOffsetX;
                        Racer.spriteRenderer.drawFrame(GameLoop.graphics, 68, panelBaseX, rowY, 0);
                        Racer.spriteRenderer.drawFrame(GameLoop.graphics, 73, panelBaseX, rowY, 0);
                        GameScreen.drawTextId(186, 1, panelBaseX + 10 + GameLayout.dropOffsetX, rowY, 6);
                    }
                    int nextX = panelBaseX + (SpriteSheetRenderer.getTextWidth() + 30 + GameLayout.slideOffsetX);
                    Racer.spriteRenderer.drawFrame(GameLoop.graphics, 54, nextX, rowY, 0);
                    GameScreen.drawTextId(165, 1, nextX + 10 + GameLayout.dropOffsetX, rowY, 6);
                    int nextX2 = nextX + (SpriteSheetRenderer.getTextWidth() + 30 + GameLayout.slideOffsetX);
                    Racer.spriteRenderer.drawFrame(GameLoop.graphics, 57, nextX2, rowY - 3, 0);
                    int iconX = nextX2 + 15 + GameLayout.dropOffsetX;
                    GameScreen.drawTextId(73, 1, iconX, rowY, 6);
                    extentX = iconX + SpriteSheetRenderer.getTextWidth() - GameScreen.panelX;
                }
            } else {
                int unitIdx;
                if (GameScreen.mode == 1) {
                    unitIdx = activeSegments[dragState];
                } else {
                    unitIdx = GameScreen.slot;
                }
                // A unit whose rowCounts entry is 1 ends the frame here, so the scroll update and
                // soft keys below are skipped for that frame.
                if (rowCounts[unitIdx] == 1) {
                    return;
                }
                boolean altIcon = false;
                int unitIcon;
                if (altIcon) {
                    unitIcon = 45;
                } else {
                    unitIcon = unitTypeFrames[unlockFlags[unitIdx]];
                }
                int iconId = unitSpriteFrames[rowCounts[unitIdx]];
                unitFaction = findEntryIndex(labelIds[unitIdx]);
                if (unitIcon == 52) {
                    if (flag && unitFaction == eventTable[eventIndex][0]) {
                        altIcon = false;
                        unitIcon = 53;
                    } else if (isFlagSet2(unitFaction)) {
                        altIcon = true;
                        iconId = 54;
                    } else {
                        altIcon = false;
                    }
                } else {
                    altIcon = false;
                }
                if ((flag && unitFaction == eventTable[eventIndex][0]) || !isFlagSet2(unitFaction)) {
                    Racer.spriteRenderer.drawFrame(GameLoop.graphics, unitIcon, 130, 258, 0);
                    Racer.spriteRenderer.drawFrame(GameLoop.graphics, iconId, 130, 258, 0);
                } else {
                    Racer.spriteRenderer.drawFrame(GameLoop.graphics, 51, 130, 258, 0);
                    Racer.spriteRenderer.drawFrame(GameLoop.graphics, 54, 130, 258, 0);
                }
                fonts[1].setPalette(0);
                fonts[0].setPalette(0);
                int[] clipRect = {160, 0, 594, 480};
                if ((flag && unitFaction == eventTable[eventIndex][0]) || !isFlagSet2(unitFaction)) {
                    GameScreen.drawPanel(altIcon ? 131 : labelIds[unitIdx], 0, 160, 259 + GameLayout.bonusX, 6, clipRect);
                } else if (isFlagSet2(unitFaction)) {
                    GameScreen.drawPanel(131, 0, 160, 259 + GameLayout.bonusX, 6, clipRect);
                }
                if (unlockFlags[unitIdx] != 4) {
                    if (unlockFlags[unitIdx] == 1) {
                        drawTextId(74, 1, 160, 288, 6);
                        int i14 = GameLayout.introX + 12 + 288;
                        int[] frames1 = rowTableA[unitIdx];
                        if (GameScreen.mode != 1) {
                            frames1 = rowTableA[GameScreen.levelIndex];
                        }
                        if (frames1.length == 1) {
                            GameScreen.drawTextId(frames1[0], 1, GameScreen.panelX, i14, 20);
                        }
                    } else if (unlockFlags[unitIdx] == 2) {
                        int i14;
                        if (isLinked(GameScreen.pendingStage, unitIdx)) {
                            GameScreen.drawTextId(73, 1, 160, 288, 6);
                            i14 = GameLayout.introX + 12 + 288;
                        } else {
                            GameScreen.drawTextId(74, 1, 160, 288, 6);
                            i14 = GameLayout.introX + 12 + 288;
                        }
                        int[] frames1 = rowTableA[unitIdx];
                        if (GameScreen.mode != 1) {
                            frames1 = rowTableA[GameScreen.levelIndex];
                        }
                        if (frames1.length == 1) {
                            GameScreen.drawTextId(frames1[0], 1, GameScreen.panelX, i14, 20);
                        }
                    } else if (unlockFlags[unitIdx] == 3) {
                        unitFaction = findEntryIndex(labelIds[unitIdx]);
                        if ((!flag || unitFaction != eventTable[eventIndex][0]) && isFlagSet2(unitFaction)) {
                            GameScreen.drawTextId(165, 1, 160, 288, 6);
                            GameScreen.drawTextId(447, 1, GameScreen.panelX, 318, 6);
                        }
                    }
                }
                extentX = SpriteSheetRenderer.getTextWidth();
            }
            GameScreen.fillRect(0, 0, 854, 480);
            // Scroll the panel text; restart it when it has left the screen
            if (lastPanelMode != dragState) {
                // A change of focus restarts the text at x 654 and resets the pause timer.
                GameScreen.panelX = 654;
                GameScreen.resetPauseTimer();
                lastPanelMode = dragState;
            } else {
                // The text moves left by swimOffsetX + 2 each frame. With extentX 300, it restarts
                // once panelX drops below -300.
                GameScreen.panelX -= GameLayout.swimOffsetX + 2;
                if (extentX + GameScreen.panelX < 0) {
                    GameScreen.panelX = 654;
                }
            }
            if (dragState >= 0) {
                byte segment = activeSegments[dragState];
                if (unlockFlags[segment] == 3) {
                    unitFaction = findEntryIndex(labelIds[segment]);
                }
                // The confirm key is offered only while the detail box is open, and only for a
                // unit the player may pick by the same test used for its details.
                if (inTransition && ((flag && unitFaction == eventTable[eventIndex][0]) || !isFlagSet2(unitFaction))) {
                    drawFrame2(0, !Flags.enabled);
                }
            }
            drawFrame2(2, Flags.enabled);
            if (!inTransition) {
                renderer.drawWithHit(GameLoop.graphics, sprites[40], 6, 7, 779, 405, 11, 1, 0, 0, false);
            }
        }
    }

    /**
     * Map cursor input for mode 1 only. Releasing the confirm key acts on the focused unit.
     * Otherwise a direction key moves the cursor, and the cursor is then clamped to the map.
     */
    private static void handleInput() {
        if (GameScreen.mode == 1) {
            int topH = sprites[38].getRectY(0);
            int mapW = currentDisplay.getRectX(0);
            int mapH = currentDisplay.getRectY(0);
            // Which physical key confirms depends on whether the soft keys are swapped.
            if (GameLoop.isKeyReleased(Flags.enabled ? 18 : 19)) {
                if (dragState >= 0 && inTransition) {
                    // The transition flag is cleared before acting, so one release can trigger at
                    // most one action.
                    inTransition = false;
                    byte seg = activeSegments[dragState];
                    byte rowIdx = byteTableB[seg][0];
                    if (unlockFlags[seg] == 3) {
                        unitFaction = findEntryIndex(labelIds[seg]);
                        if ((!flag || unitFaction != eventTable[eventIndex][0]) && isFlagSet2(unitFaction)) {
                            return;
                        }
                    }
                    SoundEffects.updateSound();
                    SoundEffects.playSound(12, 1, 1);
                    renderer.clearEntries();
                    awaitingAction = true;
                    // A status 3 unit leads to another stage. That stage is loaded, and the map
                    // slides in from an offset scaled by a per-direction factor pair in unitCostY.
                    if (unlockFlags[seg] == 3) {
                        dragState = -1;
                        GameScreen.pendingStage = findEntryIndex(labelIds[seg]);
                        dragging = true;
                        int rowShift = rowCounts[seg] - 12;
                        if (rowShift > 4) {
                            rowShift -= 12;
                            rowShift += 4;
                        }
                        slideX = mapW * unitCostY[rowShift << 1];
                        slideY = unitCostY[(rowShift << 1) + 1] * mapH;
                        GameScreen.loadTrack7(entryTable[GameScreen.pendingStage][0]);
                        GameScreen.loadLevel(GameScreen.pendingStage);
                        // The cursor starts at the event's cursor only when the new stage is the
                        // event's target, and at 0 otherwise.
                        if (GameScreen.pendingStage == eventTable[eventIndex][0]) {
                            GameScreen.cursorY = eventTable[eventIndex][1];
                        } else {
                            GameScreen.cursorY = 0;
                        }
                        GameScreen.loadSections(GameScreen.pendingStage, GameScreen.cursorY);
                        // Starting panelX at 854 begins the info text just off the right edge.
                        // Slot and level restart at 0 for the new stage.
                        GameScreen.panelX = 854;
                        GameScreen.resetPauseTimer();
                        GameScreen.slot = 0;
                        GameScreen.levelIndex = 0;
                    } else {
                        GameScreen.comboCount2 = dragState;
                        // Picking a unit on another stage first makes that stage current and
                        // records its cursor as baseMode.
                        if (GameScreen.pendingStage != currentFaction) {
                            GameScreen.unloadLevel();
                            heroLevel = currentFaction = GameScreen.pendingStage;
                            baseMode = cursorY;
                            GameScreen.setLastByte(38);
                        } else {
                            GameScreen.slot = seg;
                            GameScreen.levelIndex = rowIdx;
                            SoundEffects.updateSound();
                            SoundEffects.playSound(12, 1, 1);
                            boolean bookEffect = unlockFlags[seg] == 1;
                            if (!bookEffect) {
                                GameScreen.slot = seg;
                                GameScreen.levelIndex = rowIdx;
                                GameScreen.lastChoice = -1;
                                GameScreen.resetFlag = false;
                                GameScreen.setLastByte(51);
                            } else if (currentFaction == GameScreen.pendingStage) {
                                GameScreen.slot = seg;
                                GameScreen.levelIndex = rowIdx;
                                GameScreen.lastChoice = -1;
                                GameScreen.resetFlag = false;
                                GameScreen.setLastByte(51);
                            } else {
                                GameScreen.unloadLevel();
                                GameScreen.slot = seg;
                                GameScreen.levelIndex = rowIdx;
                                GameScreen.setLastByte(38);
                            }
                        }
                    }
                }
            } else if (GameLoop.isKeyDown(4) || GameLoop.isKeyDown(12)) {
                // Only one direction is applied per frame because of the else-if chain, and a
                // confirm release on the same frame takes precedence. Each step is 10 px.
                touchX += 10;
            } else if (GameLoop.isKeyDown(3) || GameLoop.isKeyDown(10)) {
                touchX -= 10;
            } else if (GameLoop.isKeyDown(2) || GameLoop.isKeyDown(14)) {
                touchY += 10;
            } else if (GameLoop.isKeyDown(1) || GameLoop.isKeyDown(8)) {
                touchY -= 10;
            }
            // 844 is the screen width less 10. Vertically, the cursor stays between the top bar
            // and 10 px above the map's bottom.
            if (touchX < 0) {
                touchX = 0;
            } else if (touchX > 844) {
                touchX = 844;
            }
            if (touchY < topH) {
                touchY = topH;
            } else if (touchY > topH + mapH - 10) {
                touchY = (topH + mapH) - 10;
            }
        }
    }

    /**
     * Zeroes every byte of heroNames. The array must be non-null.
     */
    private static void clearBuffer() {
        for (int i = 0; i < heroNames.length; i++) {
            heroNames[i] = 0;
        }
    }

    static long timestamp;
    static int steerSpeed;
    private static byte[] carModels;
    private static short[] labelData;
    private static boolean flagG;
    private static int[][] exitFlags;
    private static int[][] enterFlags;
    private static int[][] preActions;
    static int phaseStep;
    public static boolean isFinished3;
    public static int screenOffset;
    private static int stageKind;
    private static int stageSlot;
    private static boolean hasPreActions;
    private static boolean hasPreMessages;
    private static boolean hasPostMessages;
    private static boolean hasPostActions;
    private static int segmentTime;
    private static int segmentFrames;
    private static int holdFrames;
    private static int holdTimer;
    private static int panX;
    private static int panY;
    private static int lineCount;
    private static int textPos;
    private static int scrollEnd;
    private static int pageBreak;
    private static int wrapWidth;
    private static int timerLimit;
    private static long timerStart;
    private static int[] currentMenu;
    private static int fadeAlpha3;
    private static int fadeOffset;
    private static int menuDelta;
    private static int fadeFactor;
    private static String labelText;
    private static int visibleLines;
    static int altLevelValue2;
    private static boolean resultsReady;
    private static int resultCursor;
    private static int resultScroll;
    private static int[] spriteFlags;
    private static int[] spritePositions;
    private static int segmentState;

    /**
     * Returns true only on the frame the pan is skipped or done, and resets y to 0 then.
     */
    private static boolean updateFadeIn() {
        int result = 0;
        // panY 0 sets the camera on the last actor, 1 turns it, and 2 keeps turning while fading
        // to black.
        if (panY == 0) {
            initCamera(actors[aiCarCount - 1], 0);
            cameraTrackFull = 0;
            cameraOffset2 = 60;
            panY++;
        } else if (panY == 1 || panY == 2) {
            cameraAngle2 -= stepLimit;
        }

        renderScene();

        // Camera wrap-around
        if (cameraAngle2 >= 2048) {
            cameraLap++;
            cameraAngle2 -= 2048;
        }
        if (cameraAngle2 < 0) {
            cameraLap--;
            cameraAngle2 += 2048;
        }

        // Stop the camera once it has reached the player
        if ((panY == 1 || panY == 2)) {
            // The camera target is 850 behind the player's posY. When that goes below zero, it
            // borrows one from trackPos and adds 2048 to the angle, matching the wrap below. For
            // posY 300, 300 - 850 = -550 gives trackPos - 1 and angle 1498.
            int playerOnRoad = player.trackPos + (player.posY - 850 < 0 ? -1 : 0);
            int playerRot = player.posY - 850 + (player.posY - 850 < 0 ? 2048 : 0);
            // Branch-free absolute value: for -5, (-1 ^ -5) is 4 and 4 - (-1) is 5.
            int absRot = (playerRot >> 31 ^ playerRot) - (playerRot >> 31);  // abs

            // The camera turns with a falling angle. Within two laps of the target and below its
            // angle, the fade starts (panY 2). Once the camera is also on the target's lap, the
            // angle is pinned at absRot so it does not run past.
            if (cameraLap <= playerOnRoad + 2) {
                if (cameraAngle2 < absRot) {
                    panY = 2;
                    if (cameraLap <= playerOnRoad && cameraAngle2 < absRot) {
                        cameraAngle2 = absRot;
                    }
                }
            }
        }

        if (panY == 2) {
            panX += stepIncrement;
            // Clamp alpha at 255
            int alpha;
            if (panX > 255) {
                alpha = 255;
            } else {
                alpha = panX;
            }
            drawBar(0, 0, 854, 480, alpha, 0);
        }

        phaseStep++;

        // SKIP button
        renderer.drawWithHit(GameLoop.graphics, sprites[40], 26, 27, 834, 460, 0, -7, 0, 0, true);

        if (GameLoop.isKeyPressed(Flags.enabled ? 19 : 18)) {
            SoundEffects.playSound(12, 1, 1);
            cameraOffset2 = 0;
            result = 1;
        } else if (panX > 300) {
            cameraOffset2 = 0;
            result = 1;
        }

        return result != 0;
    }

    private static void loadSprites() {
        // Mark all sheets as not needed
        for (int i = 0; i < spriteTable.length; i++) {
            loadedFlags[i] = false;
        }

        loadedFlags[heroStars] = true;

        // Mark sheets from carModels entries 1..n as needed
        for (int i = 1; i < carModels.length; i++) {
            loadedFlags[carModels[i]] = true;
        }

        // Unload every sheet
        for (int i = 0; i < loadedFlags.length; i++) {
            int sheet = spriteTable[i][1];
            sprites[sheet] = null;
        }

        // Load the needed sheets
        GameLoop.loadResource("/20");
        for (int i = 0; i < loadedFlags.length; i++) {
            int sheet = spriteTable[i][1];
            // Several table entries can share a sheet. Every sheet was cleared above, so the null
            // check loads each one once.
            if (loadedFlags[i] && sprites[sheet] == null) {
                loadSpriteSlot(sheet, false);
                for (int k = 0; k < spriteFlags.length; k++) {
                    sprites[sheet].buildPalette(spriteFlags[k]);
                }
                // Pairs of frame slots to copy
                for (int m = 0; m < spritePositions.length; m += 2) {
                    int p1 = spritePositions[m];
                    int p2 = spritePositions[m + 1];
                    sprites[sheet].copyFrameSlot(p1, p2);
                }
                // The active player car gets its cache built
                if (sheet == spriteTable[activeSlot][1]) {
                    selectedFocus = sheet;
                    sprites[selectedFocus].buildCache(focusCar, 0, -1, -1);
                }
                SpriteSheetRenderer loaded = sprites[sheet];
            }
        }
        GameLoop.closeStream();
    }

    private static void prepareSegment() {
        screenOffset = spanC[levelIndex][counter];
        // There is no break, so with duplicate ids the last match wins. With no match, stageSlot
        // keeps the previous segment's value.
        for (int i = 0; i < pathIds.length; i++) {
            if (pathIds[i] != screenOffset) {
                continue;
            }
            stageSlot = i;
        }
        stageKind = pathKinds[stageSlot];
        // Each call consumes one timeline entry.
        counter++;

        isFinished3 = true;
        menuCursor3 = 0;
        segmentState = 0;
        hasPreActions = false;
        hasPreMessages = false;
        hasPostMessages = false;
        hasPostActions = false;

        if (preActions[stageSlot].length > 0) {
            hasPreActions = true;
        }
        if (pathTableA[stageSlot].length > 0) {
            hasPreMessages = true;
        }
        if (pathRefsB[stageSlot].length > 0) {
            hasPostMessages = true;
        }
        if (pathTableB[stageSlot].length > 0) {
            hasPostActions = true;
        }

        setLastByte(88);
        switch (screenOffset) {
            case 45: {
                resetFlags2();
                player.targetSpeed = player.speed = fromKmh(30);
                if (player.actionPhase > 2) {
                    player.actionPhase = 2;
                    player.delay = 0;
                }
                // If the rival is already 12288 or more ahead, the pull-away state is skipped.
                if (player.distanceTo(actors[0])
                        >= 12288) {
                    segmentState = 1;
                } else {
                    if (actors[0].actionPhase <= 2
                            && actors[0].delay <= 0) {
                        actors[0].actionPhase =
                            3;
                        actors[0].delay =
                            GameConstants.idleTimeout
                                >> 1;
                    }
                    actors[0].targetSpeed =
                        actors[0].baseSpeed2;
                }
                actors[0].state =
                    18;
                updateCars(frameStep);
                break;
            }
            default: break;
        }
    }

    private static void updateSegment() {
        renderScene();

        // Start the scripts of the current step
        switch (menuCursor3) {
            case 0:
                if (hasPreActions) {
                    break;
                }
                menuCursor3 = 1;
                stateStep = 0;
                // fall through

            case 1:
                if (hasPreMessages) {
                    if (stateStep == 0) {
                        resetMenu(pathTableA[stageSlot]);
                        stateStep++;
                    }
                    break;
                }
                menuCursor3 = 2;
                stateStep = 0;
                // fall through

            case 2:
                if ((stageKind != 1)
                        && (stageKind != 2)) {
                    break;
                }
                menuCursor3++;
                stateStep = 0;
                // fall through

            case 3:
                if (hasPostActions) {
                    if (stateStep == 0) {
                        resetMenu(
                            pathTableB[stageSlot]);
                        stateStep++;
                    }
                    break;
                }
                // Step 3 follows step 4 (order 0, 1, 2, 4, 3, 5), so without post actions the
                // segment ends here instead of falling back into step 4.
                menuCursor3 = 5;
                stateStep = 0;
                inTunnel = false;
                break;

            case 4:
                // inTunnel is cleared on every frame this case runs.
                inTunnel = false;
                if (!hasPostMessages) {
                    menuCursor3++;
                    stateStep = 0;
                }
                break;

            default:
                break;
        }

        // Run the current step; steps go 0, 1, 2, 4, 3, 5
        switch (menuCursor3) {
            case 0:
                if (hasPreActions) {
                    if (updateTransition(pathCodes[stageSlot], preActions[stageSlot]) <= 0) {
                        menuCursor3 = 1;
                    }
                    break;
                }
                menuCursor3 = 1;
                break;

            case 1:
                if (hasPreMessages) {
                    if (!updateMenu(true)) {
                        drawOverlay();
                        break;
                    }
                    menuCursor3 = 2;
                    segmentTime = 0;
                    segmentFrames = 0;
                    break;
                }
                menuCursor3 = 2;
                segmentTime = 0;
                segmentFrames = 0;
                break;

            case 2:
                segmentTime += frameStep;
                segmentFrames++;
                // Kinds 1 and 2 have no scripted driving and go straight to step 4. Other kinds
                // stay until their script sets finished.
                if (stageKind != 1 && stageKind != 2) {
                    boolean finished = false;
                    switch (screenOffset) {
                        case 45:
                            if (player.actionAccum == 1) {
                                player.moveTo(-128, steerSpeed);
                            } else if (player.actionAccum == 2) {
                                player.moveTo(128, steerSpeed);
                            } else if (player.currentRow > baseAngle) {
                                player.currentRow -= 64;
                                if (player.currentRow < baseAngle) {
                                    player.currentRow = baseAngle;
                                }
                            } else if (player.currentRow < baseAngle) {
                                player.currentRow += 64;
                                if (player.currentRow > baseAngle) {
                                    player.currentRow = baseAngle;
                                }
                            }
                            if (segmentState == 0) {
                                // Let the rival pull away
                                player.targetSpeed = player.speed = fromKmh(30);
                                if (actors[0].actionPhase <= 2 && actors[0].delay <= 0) {
                                    actors[0].actionPhase = 3;
                                    actors[0].delay = GameConstants.idleTimeout >> 1;
                                }
                                actors[0].targetSpeed = actors[0].baseSpeed2;
                                updateCars(frameStep);
                                if (player.distanceTo(actors[0]) >= 12288) {
                                    segmentState = 1;
                                }
                            } else if (segmentState == 1) {
                                // Put the rival beside the player
                                int side;
                                // The rival goes 6 cells to one side of the player, the sign taken
                                // from its own track's orientation. Its heading is two steps round
                                // the four values from the player's, so 3 gives 1.
                                if (edgeDirs[actors[0].trackIndex] != 3
                                        && edgeDirs[actors[0].trackIndex] != 0) {
                                    side = -6;
                                } else {
                                    side = 6;
                                }
                                actors[0].spawn(player.trackIndex, player.cellY + side, 0, 2, (player.heading + 2) % 4);
                                actors[0].placeOnTrack(player.trackIndex, player.cellY + side, 2, 0);
                                actors[0].posX = player.posX;
                                actors[0].targetSpeed = actors[0].speed = fromKmh(80);
                                actors[0].setHealth(100);
                                segmentState = 2;
                            } else if (segmentState == 2) {
                                actors[0].posX = player.posX;
                                player.targetSpeed = player.speed = fromKmh(30);
                                actors[0].targetSpeed = actors[0].speed = fromKmh(80);
                                updateCars(frameStep);
                                int rivalTrack = segmentRemaining(player.trackIndex, actors[0].trackPos);
                                // The hold starts only once the rival's position mapped onto the
                                // player's track equals the player's trackPos and the player is
                                // not busy.
                                if (!player.charging && rivalTrack == player.trackPos) {
                                    player.accel = 0;
                                    player.moveTo(0, player.speed);
                                    holdTimer = 0;
                                    holdFrames = 0;
                                    segmentState = 3;
                                }
                            } else if (segmentState == 3) {
                                // Hold for 30 frames
                                updateCars(frameStep);
                                // holdFrames counts up from 0, so finished is set on the 31st
                                // frame of state 3.
                                if (holdFrames - 30 == 0) {
                                    finished = true;
                                } else {
                                    holdFrames++;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    if (finished) {
                        menuCursor3 = 4;
                    }
                    break;
                }
                menuCursor3 = 4;
                break;

            case 3:
                if (hasPostActions) {
                    if (!updateMenu(true)) {
                        drawOverlay();
                        break;
                    }
                    menuCursor3 = 5;
                    break;
                }
                menuCursor3 = 5;
                break;

            case 4:
                if (hasPostMessages) {
                    if (updateTransition(pathCodesB[stageSlot], pathRefsB[stageSlot]) <= 0) {
                        menuCursor3 = 3;
                    }
                    break;
                }
                menuCursor3 = 3;
                break;

            case 5:
                renderScene();
                isFinished3 = false;

                if (enterFlags.length
                        > stageSlot
                        && enterFlags[stageSlot] != null
                        && enterFlags[stageSlot].length
                            > 0) {
                    // Values 0, 1 and 2 map to readyFlag, canSkip and musicEnabled; other values
                    // are ignored.
                    for (int i = 0; i < enterFlags[stageSlot].length; i++) {
                        if (enterFlags[stageSlot][i]
                                == 0) {
                            readyFlag =
                                false;
                        } else if (enterFlags[stageSlot][i]
                                == 1) {
                            canSkip =
                                false;
                        } else if (enterFlags[stageSlot][i]
                                == 2) {
                            musicEnabled = false;
                        }
                    }
                }

                // Exit flags are applied after enter flags, so a flag listed in both ends true.
                // Stages past the end of either table, or with a null row, change nothing.
                if (exitFlags.length
                        > stageSlot
                        && exitFlags[stageSlot] != null
                        && exitFlags[stageSlot].length
                            > 0) {
                    for (int i = 0; i < exitFlags[stageSlot].length; i++) {
                        if (exitFlags[stageSlot][i]
                                == 0) {
                            readyFlag = true;
                        } else if (exitFlags[stageSlot][i]
                                == 1) {
                            canSkip = true;
                        } else if (exitFlags[stageSlot][i]
                                == 2) {
                            musicEnabled = true;
                        }
                    }
                }

                setLastByte(84);
                advanceScript(0);

                // Both branches draw and return, so the drawSplash after the switch runs only for
                // steps 0 to 4.
                switch (screenOffset) {
                    case 45: {
                        endFlag = false;
                        isFinished2 = true;
                        altLevelValue = 1;
                        altLevelValue2 = 1;
                        drawSplash();
                        return;
                    }
                    default:
                        drawSplash();
                        return;
                }

            default:
                break;
        }

        drawSplash();
    }

    private static void updateChase() {
        branchIndex += frameStep;
        switch (branchResult) {
            case 0: {
                // Keep the rival level with the player
                actors[0].updateBoost(frameStep);
                actors[0].tick(frameStep);
                actors[0].checkCollisions();
                int tX =
                    segmentRemaining(
                        player.trackIndex,
                        actors[0].trackPos);
                // The gap is measured in trackPos units of 2048: (tX minus the player's trackPos)
                // shifted by 11, less the rival's posY. It is then scaled by -2000/16384 and
                // offset by -100. With equal track and posY 0, the rival sits at player.posX -
                // 100. One unit ahead gives -250 - 100 = -350. The product with -2000 overflows
                // int once the gap passes about 524 units.
                int tS =
                    ((tX - player.trackPos
                            << 11)
                            - actors[0].posY)
                        * -2000 / 16384
                        - 100;
                actors[0].posX = actors[0].pendingTurn =
                    tS + player.posX;
                // Once the rival's mapped position is not past the player, inTunnel is cleared and
                // the slide-out below begins.
                if (tX
                        <= player.trackPos) {
                    inTunnel = false;
                }
                break;
            }

            case 1:
                // branchIndex sums frameStep, so the 10000 wait is in frameStep's units.
                if (player.moveToTarget()
                        && branchIndex >= 10000) {
                    inTunnel = false;
                    player.clearEventFlags();
                    break;
                }
                // Keys are cleared each frame while advance drives the player.
                GameLoop.resetKeys();
                player.advance(frameStep);
                drawHud();
                break;

            default:
                break;
        }

        // While inTunnel, y grows 6 per frame up to 30 from 0, and afterwards it shrinks 6 per
        // frame. At 0, branchResult becomes -1, so the switch above does nothing more.
        if (inTunnel) {
            if (cameraOffset2 < 30) {
                cameraOffset2 += 6;
            }
        } else {
            cameraOffset2 -= 6;
            if (cameraOffset2 <= 0) {
                cameraOffset2 = 0;
                branchResult = -1;
                advanceScript(5);
                setLastByte(84);
            }
        }

        renderScene();
        drawSlots();
    }

    private static void runScript() {
        hintShown = false;

        menuStates[4] = -1;
        // Entries are three ints long
        int idx = menuFocus < 0 ? 0 : menuFocus + 3;
        if (idx >= currentMenu.length) {
            currentMenu = null;
            return;
        }

        // The +5 turns the speaker value into a sprites index.
        int stateVal = currentMenu[idx] + 5;
        int action = currentMenu[idx + 1];

        // Action 0 uses menuStates[2], lastSelected and menuDelta; action 1 uses the [3]
        // counterparts. A first appearance only starts the offset at -100 or 100 and loads no
        // text. When isDifferent is true, the state becomes 2 and menuFocus stays put.
        switch (action) {
            case 0:
                if (lastSelected < 0) {
                    menuStates[2] = 1;
                    lastSelected = stateVal;
                    menuDelta = -100;
                    menuFocus = idx;
                    lastFocus = action;
                } else if (isDifferent(stateVal, lastSelected)) {
                    menuStates[2] = 2;
                } else {
                    lastSelected = stateVal;
                    menuFocus = idx;
                    lastFocus = action;
                    loadMessage();
                }
                break;
            case 1:
                if (lastHover < 0) {
                    menuStates[3] = 1;
                    lastHover = stateVal;
                    fadeFactor = 100;
                    menuFocus = idx;
                    lastFocus = action;
                } else if (isDifferent(stateVal, lastHover)) {
                    menuStates[3] = 2;
                } else {
                    lastHover = stateVal;
                    menuFocus = idx;
                    lastFocus = action;
                    loadMessage();
                }
                break;
            default:
                break;
        }
    }

    private static void loadMessage() {
        menuStates[4] = 1;
        textPos = 0;
        menuOffset = 0;
        scrollEnd = 0;
        labelText = GameLoop.readString(
            currentMenu[menuFocus + 2]);
        fonts[1].setPalette(0);
        labelData = fonts[1].layoutText(labelText, wrapWidth, gateHeight);
        lineCount = labelData[0];
        // Offset of the first line that does not fit, or -1 if all fit
        pageBreak = lineCount <= visibleLines ? -1 : labelData[(visibleLines - 1) * messageColumns + 1];
    }

    private static void drawOverlay() {
        if (menuStates[0] != -1
                && fadeAlpha3 >= 255) {
            sprites[3].drawFrame(GameLoop.graphics, 0,
                427, 240, 0);
        }
        if (menuStates[1] != -1) {
            sprites[3].drawFrame(GameLoop.graphics,
                nextStage2, fadeOffset, 0, 0);
        }
        if (menuStates[2] != -1) {
            // Speaker 6 uses sheet 5 here, but the portrait below draws from sheet 6.
            sprites[lastSelected == 6
                ? 5 : lastSelected].drawFrame(GameLoop.graphics,
                2, menuDelta, Defaults.baseLevel, 0);
        }
        if (menuStates[3] != -1) {
            sprites[lastHover == 6
                ? 5 : lastHover].drawFrame(GameLoop.graphics,
                3, fadeFactor + GameLayout.screenWidth,
                Defaults.baseLevel, 0);
        }

        // The backdrop frames are drawn only at full fade. Between 1 and 254, a translucent bar is
        // drawn over the speakers instead.
        if (menuStates[0] != -1
                && fadeAlpha3 > 0) {
            if (fadeAlpha3 >= 255) {
                sprites[3].drawFrame(GameLoop.graphics, 1,
                    0, 0, 0);
                sprites[4].drawFrame(GameLoop.graphics, 0,
                    0, 0, 0);
            } else {
                drawBar(0, 0, 854, 480,
                    fadeAlpha3, 0);
            }
        }

        // Speaker portrait and text panel
        if (menuStates[4] != -1) {
            switch (lastFocus) {
                case 0:
                        sprites[lastSelected].drawFrame(GameLoop.graphics,
                            0, 0, 0, 0);
                    break;
                case 1:
                        sprites[lastHover].drawFrame(GameLoop.graphics,
                            0, 0, 0, 0);
                    break;
                default:
                    break;
            }
            sprites[4].drawFrame(GameLoop.graphics, 1,
                0, 0, 0);

            fonts[1].setPalette(0);
            fonts[1].drawTextRowsAligned(GameLoop.graphics, labelText, labelData, gateX, gateY, textPos, visibleLines, 0, scrollEnd - menuOffset);

            if (timeOfDayTick < 10) {
                fonts[0].setPalette(0);
                drawTextId(66,
                    0, 427, 430, 17);
            }

            // SKIP button
            renderer.setOffsets(0, 10, 10, 0, 0);
            renderer.drawWithHit(GameLoop.graphics, sprites[40], 26, 27, 834, 460, 0, -7, 0, 0, true);
            renderer.clearEntries();

            renderer.setOffsets(0, 10, 10, 10, 10);
            renderer.drawWithHit(GameLoop.graphics, sprites[40], 37, 38, 105, 5, 0, -6, 0, 0, true);
            renderer.clearEntries();

            switch (lastFocus) {
                case 0:
                    sprites[4].drawFrame(GameLoop.graphics,
                        lastSelected == 6 ? 5
                        : 4, 0, 0, 0);
                    break;
                case 1:
                    sprites[4].drawFrame(GameLoop.graphics,
                        lastHover == 6 ? 7
                        : 6, 0, 0, 0);
                    break;
                default:
                    break;
            }
        }

        // Full-screen touch area
        renderer.queueBox(0, 0, 854, 480, 0, -5, 0, 0, false);
    }

    /**
     * Restarts the clock at the current time with limit 6000 and puts the player back on lap 1.
     */
    public static void resetTimer() {
        long tV = System.currentTimeMillis();
        elapsedTime = 0;
        timerLimit = 6000;
        timerStart = tV;
        bonusTimer = 0;
        player.boostTimer = 1;
        player.codeBits = 1;
    }

    private static int computeDistance(Racer actor) {
        int distance = 0;
        int actorRelPos;
        int playerRelPos;
        // cellData[0] chooses which end of the actor's track its distance is counted from. Values
        // 0 and 3 count cellY + 10 and take cellX away from 2048.
        if ((route[0] != 0)
                && (route[0] != 3)) {
            actorRelPos = circuitLength[actor.trackIndex] + 10 - actor.cellY;
            playerRelPos = actor.cellX;
        } else {
            actorRelPos = actor.cellY + 10;
            playerRelPos = 2048 - actor.cellX;
        }
        int playerAbsPos;
        // With two or fewer path entries, playerAbsPos stays 0.
        if (pathLength > 2) {
            if (route[pathLength - 1] != 0 && route[pathLength - 1] != 3) {
                playerAbsPos = clipX2 + 10;
            } else {
                playerAbsPos = circuitLength[activeSlot2] + 10 - clipX2;
            }
        } else {
            playerAbsPos = 0;
        }
        if (activeSlot2 == actor.trackIndex) {
            distance = ((actor.cellY - clipX2
                            << 11)
                            + actor.cellX);
        } else {
            boolean inPath = false;
            // The first and last path entries are skipped. Finding the actor's track restarts
            // distance, and only entries after it add to the total. The player's own track adds
            // playerAbsPos cells; any other track adds its circuitLength plus 20.
            for (int i = 1; i < pathLength - 1; i++) {
                int tIdx = route[i];
                if (tIdx == actor.trackIndex) {
                    distance = (actorRelPos
                            << 11)
                            - playerRelPos;
                    inPath = true;
                } else if (inPath) {
                    if (tIdx == activeSlot2) {
                        distance += playerAbsPos
                            << 11;
                    } else {
                        distance += circuitLength[tIdx]
                            + 20 << 11;
                    }
                }
            }
        }
        // 0x800 is fixed-point denominator
        return GameLoop.absInt(distance * 10
            >> 11);
    }

    /**
     * id is not read. Bit 0x1000 is set either way; only flashTimer depends on randomize.
     */
    static void setRandomDelay(int id, boolean randomize) {
        hintIndex |= 0x1000;
        if (randomize) {
            hintIndex |= 0x1000;
            flashTimer = GameLoop.toFixed(800) / 1000;
        }
    }

    static void updateLevelState(boolean skipSummary) {
        // Skipping applies only before the last level of the slot's sequence.
        if (skipSummary && levelIndex != byteTableB[slot][byteTableB[slot].length - 1]) {
            advanceScroll();
            resetBuffer2();
            return;
        }
        if (!skipResults
            && (!flagF
                || eventIndex != 0
                || nextStage != 2)) {
            advanceScroll();
            resetBuffer2();
            savedHints[0] = basePositions[0];
            savedHints[1] = computeStat(0);
            savedHints[2] = computeStat(1) + computeStat(2) + computeStat(3);
            savedHints[3] = computeStat(4);
            savedHints[4] = computeStat(10);
            savedHints[5] = computeStat(7);
            savedHints[6] = byteIndexList[slot];
            savedHints[7] = computeStat(8);
            savedHints[8] = computeStat(9);
            savedHints[9] = 0;
            // Entry 9 holds the total of entries 1..8
            for (int i = 0; i < 10; i++) {
                if (i != 9 && i != 0) {
                    savedHints[9] += savedHints[i];
                }
            }

            // After adding the total, gold stays within 0 to 99999999.
            if ((gold += savedHints[9]) < 0) {
                gold = 0;
            } else {
            if (gold > 99999999) {
                gold = 99999999;
            }
            }
            for (int i2 = 0; i2 < 10; i2++) {
                currentPos[i2] = 0;
            }
            resultCursor = -1;
            resultScroll = -5;
            resultsReady = false;
        }
        lastEntry = slot;
        if (flagF
            && baseMode == eventTable[eventIndex][1]
            && unlockFlags[slot] == 1) {

            if (nextStage <= 0) {
                nextStage = 1;
            }

            // Advances only when the event's current stage is the slot just played; stages start
            // at 1.
            if (eventTable[eventIndex][0] == currentFaction
                    && backupBuffer[nextStage] == slot) {
                // Within an event the stage rises to variantLength, and past it the next event
                // starts at stage 1. After the last stage of the last event, the campaign is marked
                // complete instead.
                if (eventIndex < eventTable.length - 1
                        || eventIndex == eventTable.length - 1
                            && nextStage < variantLength) {
                    if (nextStage < variantLength) {
                        nextStage++;
                    } else if (eventIndex < eventTable.length - 1) {
                        eventIndex++;
                        if (flagG) {
                            flagG = false;
                        }
                        int cup = eventIndex;
                        activeCount = 0;
                        int[] tmp = new int[spriteTable.length];
                        for (int i = 0; i < spriteTable.length; i++) {
                            if (spriteTable[i][2] == cup) {
                                tmp[activeCount++] = i;
                            }
                        }
                        // If no spriteTable entry belongs to the new event, loadedSlots keeps its
                        // previous list.
                        if (activeCount > 0) {
                            loadedSlots = new int[activeCount];
                            System.arraycopy(tmp, 0, loadedSlots, 0, activeCount);
                        }
                        baseMode = eventTable[eventIndex][1];
                        nextStage = 1;
                        if (currentFaction == eventTable[eventIndex][0]) {
                            loadSections(currentFaction, baseMode);
                        }
                    }
                    comboCount2 = nextStage;
                    // slot now names the next level, while lastEntry still holds the one just
                    // played.
                    slot = backupBuffer[nextStage];
                    if (difficulty != 1) {
                        hasMarker(lastEntry);
                    }
                    readLevelIndex(lastEntry);
                    refreshLevel();
                    useAltLayout = true;
                } else {
                    if (eventIndex == eventTable.length - 1
                            && nextStage
                                == variantLength) {
                        altFlag = true;
                        settingsVisible = true;
                        useAltLayout = true;
                    }
                }
            }
        }
        int faction = currentFaction;
        int level = slot;
        // faction and level are read after the progression step above. When progress moved on,
        // this marks the new slot, not lastEntry, the one just played.
        animationStates[faction][level] = 1;

        saveGame();
    }

    private static void setOverrides(int[] overrides) {
        // Keeps the caller's array itself, not a copy.
        itemIds = overrides;
        hasSubItems = false;
    }

    private static int lastAnchorX, lastAnchorY;
    private static int rowHeight;
    private static boolean cancelled;
    private static boolean finished2;

    /**
     * Draws the strip between column index and index + 1, narrowed by the padding
     * in the column data; otherwise hands the column to drawLaneSegment.
     */
    private static void drawEdge(int index, boolean includeSprites) {
        if (cameraMode < 0) {
            // At either end of the track the depth base follows this column
            if (baseIndex[index] == circuitLength[player.trackIndex] || baseIndex[index] == 0) {
                depthBase = -baseZ[index];
            }
        }

        // A zero length on either column means nothing is drawn; index + 1 must still be inside
        // the edge arrays.
        if (sliceScreenWidth[index] == 0 || sliceScreenWidth[index + 1] == 0) return;

        if (includeSprites || !isPassable2(player.trackIndex, baseIndex[index])) {
            int x1 = edgeStartX[index];
            int y1 = edgeStartY[index];
            int len1 = sliceScreenWidth[index];

            int x2 = edgeStartX[index + 1];
            int y2 = edgeStartY[index + 1];
            int len2 = sliceScreenWidth[index + 1];

            // Padding on both sides, taken from the column data
            int padLeft = 0;
            int padRight = 0;

            if (!includeSprites) {
                int val = columnData[circuitStart[player.trackIndex] + baseIndex[index]];
                // Bits 2-3 hold the left padding and bits 4-5 the right, each 0 to 3 steps.
                padLeft = (val >> 2) & 3;
                padRight = (val >> 4) & 3;
            }

            // If the paddings cover the whole width, collapse to the centre
            if (padLeft > 0 || padRight > 0) {
                // The divisor check below also covers laneCount of zero, since any non-zero padding
                // then takes this collapse branch and no division happens.
                if (padLeft + padRight >= laneCount) {
                    int center = len1 >> 1;
                    x1 += center;
                    x2 += (len2 >> 1);
                    len1 = 0;
                    len2 = 0;
                } else {
                    // Each edge is cut into laneCount equal steps and its own step size is used.
                    // With len1 120, laneCount 4, padLeft 1 and padRight 2: step 30, x1 moves by
                    // 30, len1 drops to 30.
                    int step1 = len1 / laneCount;
                    int step2 = len2 / laneCount;
                    int offL = step1 * padLeft;
                    int offR = padLeft * step2;
                    x1 += offL;
                    len1 -= (step1 * padRight) + offL;
                    len2 -= (padRight * step2) + offR;
                    x2 += offR;
                }
            }

            if (cameraMode < 0) {
                if (y1 >= y2) {
                    // The far edge is clamped to the top of the screen before filling.
                    y2 = GameLoop.maxInt(y2, 0);
                    if (!includeSprites) {
                        // Alternating stripe colours
                        int offsetIdx = (!player.facingBack && baseIndex[index] >= 0) ? (baseIndex[index] % 2) : (baseIndex[index] + 1) % 2;
                        int stripeColor = (offsetIdx == 0) ? headerColor30 : headerColor33;

                        GameLoop.graphics.setColor(stripeColor);
                        GameLoop.drawRegion(x1, y1, x2, y2, x1 + len1, y1);
                        GameLoop.drawRegion(x2 + len2, y2, x2, y2, x1 + len1, y1);
                    } else {
                        drawLaneSegment(index);
                    }
                    return;
                }

                if (!includeSprites) {
                    int lanePrimary = player.facingBack ? ((index + 1) % 2) : (index % 2);
                    int stripeColor = (lanePrimary == 0) ? headerColor30 : headerColor33;

                    GameLoop.graphics.setColor(stripeColor);
                    GameLoop.drawRegion(x1, y1, x2, y2, x1 + len1, y1);
                    GameLoop.drawRegion(x2 + len2, y2, x2, y2, x1 + len1, y1);
                    return;
                }

                drawLaneSegment(index);
                return;
            }

            drawLaneSegment(index);
        }
    }

    /**
     * Works out where another racer lies relative to the player's lane and passes
     * that position to projectSprite.
     */
    private static void drawUnit(Racer unit) {
        if (!unit.active) return;

        int direction;
        int targetIndex;
        int px, py;

        direction = cameraMode < 0 ? 0 : 2;
        int viewDir = player.facing;

        // Same lane
        if (player.trackIndex == unit.trackIndex) {
            // A racer driving the other way on the same lane is counted from the far end, and its
            // depth in its 2048-unit piece is mirrored (posY is the depth, posX the lateral position).
            if (unit.facingBack != player.facingBack) {
                targetIndex = circuitLength[unit.trackIndex] - 1 - unit.trackPos - baseIndex[direction];
                px = 2048 - unit.posY;
                py = unit.posX;
            } else {
                targetIndex = unit.trackPos - baseIndex[direction];
                px = unit.posY;
                py = unit.posX;
            }
        }
        // Connected lane
        else {
            int distZ = player.distanceTo(unit);
            // Too far behind or ahead
            if (distZ < -2048 || distZ > 20480) return;

            boolean connectLeft, connectRight, connectBonus;

            if (decodeLzLength(player.heading, viewDir) == unit.trackIndex) {
                connectLeft = true;
                connectRight = false;
                connectBonus = false;
            } else if (decodeLzMatch(player.heading, viewDir) == unit.trackIndex) {
                connectLeft = false;
                connectRight = true;
                connectBonus = false;
            } else if (decodeBits(player.heading, viewDir) == unit.trackIndex) {
                connectLeft = false;
                connectRight = false;
                connectBonus = true;
            } else {
                return; // No connection
            }

            // Relative position
            if (connectBonus) {
                if (unit.trackPos < 0) {
                    int ahead = unit.trackPos + 10;
                    targetIndex = circuitLength[player.trackIndex] + 10 - baseIndex[direction] + ahead;
                    px = unit.posY;
                    py = unit.posX;
                } else {
                    int ahead = circuitLength[unit.trackIndex] + 10 - unit.trackPos - 1;
                    targetIndex = circuitLength[player.trackIndex] + 10 - baseIndex[direction] + ahead;
                    px = 2048 - unit.posY;
                    py = unit.posX;
                }
            } else if (!connectLeft && !connectRight) {
                targetIndex = py = px = 0;
            } else {
                // Connected lanes are laid out after the player's lane with a 10-step margin,
                // matching the -10 used for negative positions below.
                int playerSpan = circuitLength[player.trackIndex] + 10;
                int unitSpan = circuitLength[unit.trackIndex] + 10;

                if (connectLeft) {
                    if (unit.posX >= 0) {
                        targetIndex = playerSpan - baseIndex[direction];
                        px = unit.posX;
                    } else {
                        targetIndex = playerSpan - 1 - baseIndex[direction];
                        px = unit.posX + 2048;
                    }
                } else if (connectRight) {
                    if (unit.posX >= 0) {
                        targetIndex = playerSpan - 1 - baseIndex[direction];
                        px = 2048 - unit.posX;
                    } else {
                        targetIndex = playerSpan - baseIndex[direction];
                        px = -unit.posX;
                    }
                } else {
                    px = 0;
                    targetIndex = 0;
                }

                // Depth along the connected lane, measured past its start or end
                py = (unit.trackPos - (unit.trackPos < 0 ? -10 : unitSpan) << 11) + unit.posY;

                // The depth is flipped when the racer faces against the current view direction.
                if (Racer.isCounterClockwise(viewDir, unit.facing)) {
                    py = -py;
                }
            }
        }

        projectSprite(unit,
                targetIndex,
                py,
                px,
                true);
    }

    /**
     * Draws the framed 134x134 panel with the track image, markers and racers;
     * redraws only when the anchor moved or the animation asks for it.
     */
    private static void drawScreen(boolean animate) {
        if (animate) {
            setClipRect(graphics, 3, 4, 134, 134);
        }
        if (Racer.raceOver && fillLevel > 0) {
            if (screenId == 84) {
                timerTicks -= frameStep;
                if (timerTicks < 0) {
                    hasBonusFlag = (animate & true);
                    // When the timer runs out the colour scheme steps on and wraps at stageCount;
                    // the timer itself is refilled at the end of this method.
                    colorScheme = ++colorScheme % stageCount;
                }
            }
        } else {
            colorScheme = 0;
        }
        int trackCellIndex = computeFrameOffset(player.trackIndex, player.trackPos);
        if (player.facing != edgeDirs[player.trackIndex]) {
            // When the player faces against the path's stored direction, the cell index is
            // mirrored from the path's far end.
            trackCellIndex = pathLengths[player.trackIndex] - trackCellIndex + 2;
        }
        if (trackCellIndex >= 0) {
            // Past the end of the path the map is centred on the current cell's anchor instead.
            if (trackCellIndex >= pathLengths[player.trackIndex]) {
                anchorX2 = anchorX[currentCell];
                anchorY2 = anchorY[currentCell];
            } else {
                anchorX2 = tileXs[player.trackIndex][trackCellIndex];
                anchorY2 = tileYs[player.trackIndex][trackCellIndex];
            }
            if (anchorX2 != lastAnchorX || anchorY2 != lastAnchorY) {
                // The last anchor is stored only on an animated call, so a plain call never hides
                // a change from the next animated one.
                if (animate) {
                    lastAnchorX = anchorX2;
                    lastAnchorY = anchorY2;
                }
                hasBonusFlag = (animate & true);
            }
        }
        if (hasBonusFlag && animate) {
            // The anchor is drawn at 70, 71 so it sits near the centre of the 134x134 panel.
            currentDisplay.drawFrame(graphics, 0, 70 - anchorX2, 71 - anchorY2, 0);
            hudDirty = true;
            setClip(3, 4, 134, 134);
            if (activeSlot2 == 255 || activeSlot2 < 0 || mode == 7 || mode == 16 || pathLength <= 0) {
            } else {
                drawRoutePath(route, pathLength, 70 - anchorX2, 71 - anchorY2);
            }
            if (mode == 16 || mode == 7 || activeSlot2 == -1 || activeSlot2 == 255 || player.exitIndex >= cellXs[levelIndex].length) {
            } else {
                if (levelLapCounts[levelIndex] > 1) {
                    int lastCellIdx = cellXs[levelIndex].length - 1;
                    int targetCellIdx = cellYs[levelIndex].length - 1;
                    drawCell(cellXs[levelIndex][lastCellIdx], cellYs[levelIndex][targetCellIdx]);
                } else {
                    drawCell(cellXs[levelIndex][player.exitIndex], cellYs[levelIndex][player.exitIndex]);
                }
            }
            if (mode == 1) {
                for (int unionCount = 0; unionCount < unitCount; unionCount++) {
                    byte shortKey = activeSegments[unionCount];
                    byte charComp = byteTableB[shortKey][0];
                    if (unlockFlags[shortKey] == 1 && (pendingStage != eventTable[eventIndex][0] || cursorY != eventTable[eventIndex][1] || unionCount != nextStage || (!flagF || altFlag))) {
                    } else if (unlockFlags[shortKey] == 4) {
                    } else if (unlockFlags[shortKey] == 1 || unlockFlags[shortKey] == 2) {
                        drawCursor(indexTableL[charComp], indexTableM[charComp], unitTypeFrames[unlockFlags[shortKey]], -1);
                        drawCursor(indexTableL[charComp], indexTableM[charComp], unitSpriteFrames[rowCounts[shortKey]], -1);
                    }
                }
            }
            if (mode == 5 || mode == 19 || mode == 20 || mode == 6) {
                // Marker entries come in groups of five with x at offset 1 and y at offset 2; the
                // count is read as unsigned.
                for (int c = 0; c < (anchorXs[levelIndex] & 0xFFFF) / 5; c++) {
                    int mapx = 1 + c * 5;
                    short shortX = shortTableA[levelIndex][mapx];
                    int mapy = 2 + c * 5;
                    short shortY = shortTableA[levelIndex][mapy];
                    short colorCode = elementTypes[shortX][shortY + 10];
                    if (colorCode == 0 || colorCode == 2048) {
                    } else {
                        int defPickerIdx = -1;
                        if ((mode == 6 || mode == 20) && (colorCode == 12297 || colorCode == 14345)) {
                            defPickerIdx = 0;
                        }
                        if ((mode != 5 && mode != 19) || (colorCode != 12300 && colorCode != 14348)) {
                        } else {
                            defPickerIdx = 0;
                        }
                        if (defPickerIdx < 0) {
                        } else {
                            if (defPickerIdx != 0) {
                                drawCursor(shortX, shortY, 44, -1);
                            }
                            drawCursor(shortX, shortY, defPickerIdx, -1);
                        }
                    }
                }
            }
            if (hasBonus && boss.active) {
                drawCarMarker(boss);
            }
            for (int charCode_table = 0; charCode_table < aiCarCount; charCode_table++) {
                if (actors[charCode_table] == null || actors[charCode_table].state == 2 && actors[charCode_table].bonusTimer > 0) {
                } else {
                    drawCarMarker(actors[charCode_table]);
                }
            }
            if (directionDeltas[colorScheme] == -1) {
            } else {
                // The clip is widened for this icon at 4, 5 and then narrowed back to the panel.
                setClipRect(graphics, 0, 0, 854, 480);
                Racer.shadowRenderer.drawFrame(graphics, directionDeltas[colorScheme], 4, 5, 0);
                setClipRect(graphics, 3, 4, 134, 134);
            }
            Racer.shadowRenderer.drawFrame(graphics, scanWall(), 66, 67, 0);
            // The black frame is drawn with the full-screen clip, so its 2-pixel bars fall on the
            // panel edge and just outside it.
            setClipRect(graphics, 0, 0, 854, 480);
            graphics.setColor(0);
            fillRectangle(3, 4, 136, 2);
            fillRectangle(3, 138, 136, 2);
            fillRectangle(3, 4, 2, 134);
            fillRectangle(137, 4, 2, 134);
        }
        if (timerTicks < 0) {
            timerTicks = defaultTimer;
        }
    }

    private static void resetMenu(int[] mData) {
        // Comparison is by reference: passing the same array again keeps all menu state; any other
        // array resets it and clears the screen.
        if (currentMenu == mData) {
        } else {
            finished2 = false;
            cancelled = true;
            currentMenu = mData;
            menuFocus = -1;
            for (int i = 0; i < 5; i++) {
                menuStates[i] = -1;
            }
            fadeAlpha3 = 0;
            lastSelected = -1;
            lastHover = -1;
            labelText = null;
            labelData = null;
            lastFocus = -1;
            rowHeight = fonts[1].getBaseHeight() + fonts[1].getLineSpacing();
            // Rows that fit in gateHeight, counting one extra line spacing: base height 20 with
            // spacing 4 gives rowHeight 24, and a gateHeight of 100 gives 104 / 24 = 4.
            visibleLines = (gateHeight + fonts[1].getLineSpacing()) / rowHeight;
            menuStates[0] = 0;
            fadeAlpha3 = 255;
            menuStates[1] = 1;
            fadeOffset = -240;
            graphics.setColor(0);
            fillClipRegion(graphics, 0, 0, 854, 480);
        }
    }

    /**
     * Mixes two colours channel by channel: weight 256 or more returns c1, 0 or less returns c2,
     * and any blended result has alpha forced to 0xFF.
     */
    private static int blendColor(int c1, int c2, int weight) {
        int resultColor;
        if (weight <= 0) resultColor = c2;
        else if (weight >= 256) {
            resultColor = c1;
        } else {
            resultColor = 0xFF000000;

            for (int mask = 0xFF0000; mask > 0; mask >>= 8) {
                // Each channel is masked after the shift because red products can pass 0x7FFFFFFF
                // and the signed >> spreads sign bits; the mask drops them. Weight 128 on red 0xFF
                // over 0x00 gives (0xFF0000 * 128) >> 8 = 0x7F8000, masked to 0x7F0000.
                resultColor |= (((c1 & mask) * weight + (c2 & mask) * (256 - weight)) >> 8) & mask;
            }
        }
        return resultColor;
    }

    private static byte[][] byteTable;
    static boolean pushed;
    private static int confirmKey2;

    static void drawCell(int cell, boolean reset) {
        int leftX = -(0 + baseX);
        int rightX = 0 + baseX;
        currentCell = cell;
        player.heading = cell;
        heightOffset = 10 * baseX;
        blockedMask = 0;
        hasLifeFlag = false;
        int leftNear, leftFar, bottomNear, bottomFar, rightNear, rightFar, topNear, topFar;
        // On reset, camHeight is rebuilt as the sum of dataBytes over this track's circuit, from
        // circuitStart for circuitLength entries.
        if (reset) {
            camHeight = 0;
            for (int k = 0; k < circuitLength[player.trackIndex]; k++) {
                camHeight += dataBytes[circuitStart[player.trackIndex] + k];
            }
        }
        // markerValues packs eight 2-bit insets, each scaled by beatTicks: bits 15-14 top near,
        // 13-12 top far, 11-10 bottom near, 9-8 bottom far, 7-6 right near, 5-4 right far, 3-2
        // left near, 1-0 left far. A field of 2 with beatTicks 6 gives an inset of 12. Insets stay
        // 0 where the lane index is 255. The "& 3" mask keeps the sign extension of the short out
        // of the result.
        leftNear = leftFar = bottomNear = bottomFar = rightNear = rightFar = topNear = topFar = 0;
        if (laneTable[cell][3] != 255) {
            topNear = ((markerValues[cell] >> 14) & 3) * beatTicks;
            topFar = ((markerValues[cell] >> 12) & 3) * beatTicks;
        }
        if (laneTable[cell][1] != 255) {
            rightNear = ((markerValues[cell] >> 6) & 3) * beatTicks;
            rightFar = ((markerValues[cell] >> 4) & 3) * beatTicks;
        }
        if (laneTable[cell][0] != 255) {
            leftNear = ((markerValues[cell] >> 2) & 3) * beatTicks;
            leftFar = ((markerValues[cell]) & 3) * beatTicks;
        }
        if (laneTable[cell][2] != 255) {
            bottomNear = ((markerValues[cell] >> 10) & 3) * beatTicks;
            bottomFar = ((markerValues[cell] >> 8) & 3) * beatTicks;
        }
        // These are facing - 1, facing and facing + 1 modulo 4. Facing 0 gives 3, 0, 1. Adding 3
        // instead of subtracting 1 avoids a negative remainder.
        int iBack = ((player.facing) + 3) % 4;
        int iCenter = (player.facing);
        int iFront = ((player.facing) + 1) % 4;
        boolean[] isKnown = new boolean[4];
        for (int i = 0; i < 4; i++) {
            if (isPassable(cell, i)) {
                isKnown[i] = true;
            }
        }
        // blockedMask bit 1 is the back direction, bit 2 the center and bit 4 the front. A bit is
        // set when a lane exists (not 255) in that direction but isPassable rejects it.
        if (activeSlot2 == -1 && mode != 7) {
            if (laneTable[cell][iBack] != 255 && !isKnown[iBack]) {
                blockedMask |= 1;
            }
            if (laneTable[cell][iCenter] != 255 && !isKnown[iCenter]) {
                blockedMask |= 2;
            }
            if (laneTable[cell][iFront] != 255 && !isKnown[iFront]) {
                blockedMask |= 4;
            }
        } else {
            byte slotPrev;
            if (player.facing == 0 || player.facing == 3) {
                slotPrev = backTiles[player.trackIndex];
            } else {
                slotPrev = edgeIdsA[player.trackIndex];
            }
            int leftLane = laneTable[slotPrev][iBack];
            int centerLane = laneTable[slotPrev][iCenter];
            int rightLane = laneTable[slotPrev][iFront];
            blockedMask = 0;
            // In modes 3 and 7 the mask marks the lane that leads to the next path index, not the
            // blocked lanes.
            if (mode == 3 || mode == 7) {
                int curSlot = findNextIndex(player.trackIndex, route, pathLength);
                if (leftLane == curSlot) {
                    blockedMask |= 1;
                }
                if (centerLane == curSlot) {
                    blockedMask |= 2;
                }
                if (rightLane == curSlot) {
                    blockedMask |= 4;
                }
            } else {
                if (leftLane != 255 && !isKnown[iBack]) {
                    blockedMask |= 1;
                }
                if (centerLane != 255 && !isKnown[iCenter]) {
                    blockedMask |= 2;
                }
                if (rightLane != 255 && !isKnown[iFront]) {
                    blockedMask |= 4;
                }
            }
            updateRoute();
        }
        if (reset) {
            altitude = 0;
        }
        int h = 0;
        // The offset is (circuitLength + 20) * 2048. For a circuit length of 10 that is -61440.
        if (player.trackPos < 0) {
            h = -((circuitLength[player.trackIndex] + 20) << 11);
        }
        // Adding 4 before "% 4" keeps the exit index in 0..3 for results from -4 up.
        int iExit = (Racer.getOrientationExit(currentCell, player.trackIndex) + 4) % 4;
        int nextType = laneTable[cell][iExit];
        // Because && binds tighter, the sign flips when facing back or when the exit lane value is
        // 129..254.
        if (player.facingBack || nextType > 128 && nextType != 255) {
            h = -h;
        }
        int carH, mirrH;
        // The same offset moves the x coordinates (carH) or the y coordinates (mirrH), depending
        // on autoSteer. The two halves of the loop swap which one they apply.
        if (autoSteer) {
            mirrH = h;
            carH = 0;
        } else {
            carH = h;
            mirrH = 0;
        }
        boolean first;
        int x0, x1, y0, y1, v1, v2, v3;
        // Segments 0-19 advance along y, segments 20-39 advance along x.
        for (int i = 0; i < 40; i++) {
            first = i < 20;
            // Each segment stores two ints at (circuitLength + i) * 2: lastSegmentX before and
            // after the segment's road calls. markers must hold at least (circuitLength + 40) * 2
            // entries.
            markers[(circuitLength[player.trackIndex] + i) * 2] = lastSegmentX;
            // Road colors alternate by segment parity, shifted by one when facing back. The
            // edge-alpha index below uses the opposite phase.
            int col = player.facingBack ? i + 1 : i;
            col = (col % 2 == 0) ? headerColor30 : headerColor33;
            int hintTypeIdx = byteTable[currentCell][i] & 15;
            int actualIndex = (!player.facingBack ? (i + 1) : i) & 1;
            v1 = frameAlphaA[hintTypeIdx][actualIndex];
            v2 = frameAlphaB[hintTypeIdx][actualIndex];
            v3 = indexTableKA[hintTypeIdx];
            int v4 = heightTable2[hintTypeIdx];
            if (first) {
                if (i < 8) {
                    x0 = topNear;
                    x1 = topFar;
                } else {
                    x0 = rightNear;
                    x1 = rightFar;
                }
                leftX = -(0 + baseX) + x0;
                rightX = 0 + baseX - x1;
                y0 = -heightOffset + baseX * i + mirrH;
                y1 = y0 + baseX;
                // Segments 0-8 are skipped when there is no top lane, and segments 11-19 when
                // there is no right lane. Segments 9 and 10 are always drawn.
                if (laneTable[currentCell][3] == 255 && i < 9 || laneTable[currentCell][1] == 255 && i > 10) {
                } else {
                    queueDraw(leftX + carH, y0, 0, rightX + carH, y1, 0, leftX + carH, y1, 0, col, 514);
                    queueDraw(leftX + carH, y0, 0, rightX + carH, y0, 0, rightX + carH, y1, 0, col, 513);
                    // Segments 9 and 10 form the junction. Side strips appear only where the left
                    // or bottom lane is missing, and grow by v3 or v4 toward a closed top or right
                    // end.
                    if (i == 9 || i == 10) {
                        if (laneTable[currentCell][0] == 255) {
                            queueDraw(leftX - v3 + carH, y0 - ((laneTable[currentCell][3] == 255 && i == 9) ? v3 : 0), 0, leftX + carH, y1 + ((laneTable[currentCell][1] == 255 && i == 10) ? v3 : 0), 0, leftX - v3 + carH, y1 + ((laneTable[currentCell][1] == 255 && i == 10) ? v3 : 0), 0, v1, 514);
                            queueDraw(leftX - v3 + carH, y0 - ((laneTable[currentCell][3] == 255 && i == 9) ? v3 : 0), 0, leftX + carH, y0 - ((laneTable[currentCell][3] == 255 && i == 9) ? v3 : 0), 0, leftX + carH, y1 + ((laneTable[currentCell][1] == 255 && i == 10) ? v3 : 0), 0, v1, 514);
                        }
                        if (laneTable[currentCell][2] == 255) {
                            queueDraw(rightX + v4 + carH, y0 - ((laneTable[currentCell][3] == 255 && i == 9) ? v4 : 0), 0, rightX + v4 + carH, y1 + ((laneTable[currentCell][1] == 255 && i == 10) ? v4 : 0), 0, rightX + carH, y1 + ((laneTable[currentCell][1] == 255 && i == 10) ? v4 : 0), 0, v2, 514);
                            queueDraw(rightX + v4 + carH, y0 - ((laneTable[currentCell][3] == 255 && i == 9) ? v4 : 0), 0, rightX + carH, y1 + ((laneTable[currentCell][1] == 255 && i == 10) ? v4 : 0), 0, rightX + carH, y0 - ((laneTable[currentCell][3] == 255 && i == 9) ? v4 : 0), 0, v2, 514);
                        }
                    } else {
                        queueDraw(leftX - v3 + carH, y0, 0, leftX + carH, y1, 0, leftX - v3 + carH, y1, 0, v1, 514);
                        queueDraw(leftX - v3 + carH, y0, 0, leftX + carH, y0, 0, leftX + carH, y1, 0, v1, 514);
                        queueDraw(rightX + v4 + carH, y0, 0, rightX + v4 + carH, y1, 0, rightX + carH, y1, 0, v2, 514);
                        queueDraw(rightX + v4 + carH, y0, 0, rightX + carH, y1, 0, rightX + carH, y0, 0, v2, 514);
                    }
                    for (int j = 0; j < backSprites2[currentCell][i].length; j++) {
                        drawCarModel(false, backSprites2[currentCell][i][j], -1, i, x0, x1, first, 128, carH, -heightOffset + mirrH, 0, 0, false, false);
                    }
                }
                // At the junction segment, a marker is drawn for each passable side. The id
                // switches from 12289 to 12290 when direction 2 is passable and mode is not 1.
                if (i == 10) {
                    boolean isBlockedByParked = false;
                    if (mode != 1 && isPassable(currentCell, 2)) {
                        isBlockedByParked = true;
                    }
                    if (isPassable(currentCell, 1)) {
                        drawCarModel(false, (isBlockedByParked ? 12290 : 12289) | 0x3800, -1, i, x0, x1, !first, 256, mirrH, -heightOffset + carH, 0, 0, false, false);
                    }
                    if (isPassable(currentCell, 3)) {
                        drawCarModel(false, (isBlockedByParked ? 12290 : 12289) | 0x3000, -1, i, x0, x1, !first, 256, mirrH, -heightOffset + carH, 0, 0, false, false);
                    }
                }
                // For segments 0-9 this looks ahead into the top neighbor at element circuitLength
                // + i + 10. For segments 10-19 it reads the right neighbor's elements 0-9. Values
                // 0 and 2048 draw nothing.
                if (i < 10) {
                    int nextIndex = laneTable[currentCell][3];
                    if (nextIndex != 255) {
                        int cNextType = circuitLength[nextIndex] + i + 10;
                        if (elementTypes[nextIndex][cNextType] != 0 && elementTypes[nextIndex][cNextType] != 2048) {
                            drawCarModel(false, elementTypes[nextIndex][cNextType], -1, i, x0, x1, first, 0x80000100, 0, -heightOffset + h, 0, 0, false, false);
                        }
                    }
                } else {
                    int nextIndex = laneTable[currentCell][1];
                    if (nextIndex != 255) {
                        int cNextType = i - 10;
                        if (elementTypes[nextIndex][cNextType] != 0 && elementTypes[nextIndex][cNextType] != 2048) {
                            drawCarModel(false, elementTypes[nextIndex][cNextType], -1, i, x0, x1, first, 0x80000100, 0, -heightOffset + h, 0, 0, false, false);
                        }
                    }
                }
                markers[(circuitLength[player.trackIndex] + i) * 2 + 1] = lastSegmentX;
                for (int j = 0; j < gridD[currentCell][i].length; j++) {
                    drawCarModel(true, gridD[currentCell][i][j], byteTable[currentCell][i], i, x0, x1, first, 256, 0, -heightOffset + h, 0, 0, false, false);
                }
            } else {
                int ii = i - 20;
                int z0, w0, z1, w1;
                if (ii < 8) {
                    z0 = leftFar;
                    z1 = leftNear;
                } else {
                    z0 = bottomFar;
                    z1 = bottomNear;
                }
                w0 = baseX - z1;
                w1 = -baseX + z0;
                // Segments 8 and 11 of this half are stretched to meet the junction. leftX and
                // rightX are only assigned in the first half, so here they still hold their values
                // from segment 19.
                if (ii == 8) {
                    y0 = -heightOffset + baseX * ii + carH;
                    y1 = y0 + baseX + (baseX + leftX);
                } else if (ii == 11) {
                    y0 = -heightOffset + baseX * ii - (baseX - rightX) + carH;
                    y1 = y0 + baseX + (baseX - rightX);
                } else {
                    y0 = -heightOffset + baseX * ii + carH;
                    y1 = y0 + baseX;
                }
                if (laneTable[currentCell][0] == 255 && ii < 9 || laneTable[currentCell][2] == 255 && ii > 10) {
                } else {
                    queueDraw(y0, w0 + mirrH, 0, y0, w1 + mirrH, 0, y1, w1 + mirrH, 0, col, 514);
                    queueDraw(y0, w0 + mirrH, 0, y1, w1 + mirrH, 0, y1, w0 + mirrH, 0, col, 514);
                    if (ii == 9 || ii == 10) {
                        if (laneTable[currentCell][1] == 255) {
                            queueDraw(y0, w0 + v3 + mirrH, 0, y0, w0 + mirrH, 0, y1, w0 + mirrH, 0, v1, 514);
                            queueDraw(y0, w0 + v3 + mirrH, 0, y1, w0 + mirrH, 0, y1, w0 + v3 + mirrH, 0, v1, 514);
                        }
                        if (laneTable[currentCell][3] == 255) {
                            queueDraw(y0, w1 - v4 + mirrH, 0, y1, w1 + mirrH, 0, y0, w1 + mirrH, 0, v2, 514);
                            queueDraw(y0, w1 - v4 + mirrH, 0, y1, w1 - v4 + mirrH, 0, y1, w1 + mirrH, 0, v2, 514);
                        }
                    } else {
                        queueDraw(y0, w0 + v3 + mirrH, 0, y0, w0 + mirrH, 0, y1, w0 + mirrH, 0, v1, 514);
                        queueDraw(y0, w0 + v3 + mirrH, 0, y1, w0 + mirrH, 0, y1, w0 + v3 + mirrH, 0, v1, 514);
                        queueDraw(y0, w1 - v4 + mirrH, 0, y1, w1 + mirrH, 0, y0, w1 + mirrH, 0, v2, 514);
                        queueDraw(y0, w1 - v4 + mirrH, 0, y1, w1 - v4 + mirrH, 0, y1, w1 + mirrH, 0, v2, 514);
                    }
                    for (int j = 0; j < backSprites2[currentCell][i].length; j++) {
                        // The insets are passed far-first (z1, z0), matching the order this half
                        // uses.
                        drawCarModel(false, backSprites2[currentCell][i][j], -1, ii, z1, z0, first, 128, mirrH, -heightOffset + carH, 0, 0, false, false);
                    }
                }
                if (ii == 10) {
                    boolean isBlockedByParked = false;
                    if (mode != 1 && isPassable(currentCell, 1)) {
                        isBlockedByParked = true;
                    }
                    if (isPassable(currentCell, 0)) {
                        drawCarModel(false, (isBlockedByParked ? 12290 : 12289) | 0x3800, -1, ii, z1, z0, !first, 256, 0, -heightOffset + h, 0, 0, false, false);
                    }
                    if (isPassable(currentCell, 2)) {
                        drawCarModel(false, (isBlockedByParked ? 12290 : 12289) | 0x3000, -1, ii, z1, z0, !first, 256, 0, -heightOffset + h, 0, 0, false, false);
                    }
                }
                // Here i < 30 means ii < 10. The left neighbor is read at circuitLength + ii + 10,
                // and the bottom neighbor at ii - 10.
                if (i < 30) {
                    int nextIndex = laneTable[currentCell][0];
                    if (nextIndex != 255) {
                        int cNextType = circuitLength[nextIndex] + (i - 10);
                        if (elementTypes[nextIndex][cNextType] != 0 && elementTypes[nextIndex][cNextType] != 2048) {
                            drawCarModel(false, elementTypes[nextIndex][cNextType], -1, ii, z1, z0, first, 0x80000100, mirrH, -heightOffset + carH, 0, 0, false, false);
                        }
                    }
                } else {
                    int nextIndex = laneTable[currentCell][2];
                    if (nextIndex != 255) {
                        int cNextType = (i - 10) - 20;
                        if (elementTypes[nextIndex][cNextType] != 0 && elementTypes[nextIndex][cNextType] != 2048) {
                            drawCarModel(false, elementTypes[nextIndex][cNextType], -1, ii, z1, z0, first, 0x80000100, mirrH, -heightOffset + carH, 0, 0, false, false);
                        }
                    }
                }
                markers[(circuitLength[player.trackIndex] + i) * 2 + 1] = lastSegmentX;
                for (int j = 0; j < gridD[currentCell][i].length; j++) {
                    drawCarModel(true, gridD[currentCell][i][j], byteTable[currentCell][i], ii, z1, z0, first, 256, mirrH, -heightOffset + carH, 0, 0, false, false);
                }
            }
        }
    }

    /**
     * Returns true once the menu has been closed, i.e. currentMenu is null.
     */
    private static boolean updateMenu(boolean flag) {
        if (finished2) {
            if (GameLoop.isKeyPressed(5) || GameLoop.isKeyPressed(11)) {
                runScript();
                SoundEffects.playSound(11, 1, 1);
            } else if (GameLoop.isKeyPressed(leftKey)) {
            }
        }
        if (cancelled && GameLoop.isKeyPressed(confirmKey2)) {
            currentMenu = null;
            SoundEffects.playSound(11, 1, 1);
        } else {
            // Slot 0 fades alpha up to 255 in steps of 16, then starts slot 1, which slides from
            // -240 to 0 and runs the script. These equality tests assume advanceClamped stops
            // exactly on the target.
            if ((menuStates[0]) == 1) {
                if (255 == (fadeAlpha3 = advanceClamped(fadeAlpha3, 255, 16))) {
                    menuStates[0] = 0;
                    menuStates[1] = 1;
                    fadeOffset = -240;
                }
            }
            if ((menuStates[1]) == 1) {
                if ((fadeOffset = advanceClamped(fadeOffset, 0, 24)) == 0) {
                    menuStates[1] = 0;
                    runScript();
                }
            }
            // Slot 2 state 1 slides in and then loads the message. State 2 slides out to -100,
            // parks the slot at -1 and runs the script. Slot 3 mirrors this with the opposite
            // sign.
            if ((menuStates[2]) == 1) {
                if ((slideLeft = advanceClamped(slideLeft, 0, 10)) == 0) {
                    menuStates[2] = 0;
                    loadMessage();
                }
            } else if ((menuStates[2]) == 2) {
                if (-100 == (slideLeft = advanceClamped(slideLeft, -100, -20))) {
                    menuStates[2] = -1;
                    lastSelected = -1;
                    runScript();
                }
            }
            if ((menuStates[3]) == 1) {
                if ((slideRight = advanceClamped(slideRight, 0, -10)) == 0) {
                    menuStates[3] = 0;
                    loadMessage();
                }
            } else if ((menuStates[3]) == 2) {
                if (100 == (slideRight = advanceClamped(slideRight, 100, 20))) {
                    menuStates[3] = -1;
                    lastHover = -1;
                    runScript();
                }
            }
            // The text reveals 4 characters per call. Once the whole label is shown, finished2
            // enables the confirm keys.
            if ((menuStates[4]) == 1) {
                if ((scrollEnd = GameLoop.minInt(scrollEnd + 4, labelText.length())) == labelText.length()) {
                    menuStates[4] = 0;
                    finished2 = true;
                }
                // This moves past every row break that textPos has already passed. pageBreak
                // becomes -1 after the last row, which ends the loop for good. Rows are
                // messageColumns shorts wide, and column 1 holds the character offset.
                while (true) {
                    if (pageBreak >= 0 && scrollEnd >= pageBreak) {
                        pageBreak = ++textPos + visibleLines == lineCount ? -1 : labelData[(textPos + visibleLines - 1) * messageColumns + 1];
                        menuOffset = labelData[(textPos - 1) * messageColumns + 1];
                        continue;
                    }
                    break;
                }
            }
        }
        // Sound 9 is requested on every call while the menu stays open. Channel 0 is stopped once
        // it closes.
        if (currentMenu == null) {
            SoundEffects.stopChannels(0);
        } else {
            SoundEffects.playSound(9, 0, 1);
        }
        return currentMenu == null;
    }

    /**
     * Records the sprite id and value for this slot, then rebuilds that sprite's palette from the
     * value.
     */
    private static void setSpriteSlot(int index, int spriteId, int value) {
        spriteRefs[index][0] = spriteId;
        spriteRefs[index][1] = value;
        sprites[spriteId].buildPalette(value);
        SpriteSheetRenderer sheetRenderer = sprites[spriteId];
    }

	static int frameCounter4;
	static int raceTimer;
	private static SpriteSheetRenderer playerSprite;
	private static int lastSprite;
	static int animTick;
	static int frameCounter2;

	/**
	 * Draws everything in view cell zCellID. The frame list comes from framesA when fromFramesA is
	 * true, otherwise from backSprites. Markers and the track element are added only for
	 * backSprites. zCellID + 1 is read too, so baseX2, baseY2 and baseZ need one entry past the
	 * last cell.
	 */
	private static void drawFrame(final int zCellID, final boolean fromFramesA)
	{
		final int fCellID = baseIndex[zCellID];
		int framesCount = fromFramesA
				? framesA[player.trackIndex][fCellID].length
				: backSprites[player.trackIndex][fCellID].length;
		// bit 1: frame list, 2: marker, 4: player mark, 8: player car, 0x10: track element
		int drawFlag = framesCount > 0 ? 1 : 0;

		final int workingCellID;
		if (player.facingBack)
		{
			// Facing back reverses the cell order, and element arrays are read 10 past the cell.
			// With length 100 and cell 5, the index is 94 + 10 = 104.
			workingCellID = (circuitLength[player.trackIndex] - 1 - fCellID) + 10;
		}
		else
		{
			workingCellID = fCellID + 10;
		}

		int itemCount;
		if (!fromFramesA)
		{
			// 2048 is 0x800, the mirror bit alone with no id, so it counts as an empty cell.
			if (elementTypes[player.trackIndex][workingCellID] != 0
					&& elementTypes[player.trackIndex][workingCellID] != 2048)
			{
				drawFlag |= 0x10;
				itemCount = framesCount + 1;
			}
			else
			{
				itemCount = framesCount;
			}

			if (mode == 1)
			{
				for (int i = 0; i < unitCount; i++)
				{

					final byte _s = activeSegments[i];
					final int segmentType2 = byteTableB[_s][0];
					if (unlockFlags[_s] == 1)
					{
						// Segments with flag 1 show only when cursorY matches the current event
						// row, i is nextStage, flagF is set and altFlag is clear. Flag 4 never
						// shows.
						if (!(cursorY == eventTable[eventIndex][1] && i == nextStage && flagF && !altFlag))
						{
							continue;
						}
					}
					if (unlockFlags[_s] == 4)
					{
						continue;
					}
					if (indexTableL[segmentType2] == player.trackIndex && fCellID == (player.facingBack
							? circuitLength[player.trackIndex] - 1 - indexTableM[segmentType2]
							: indexTableM[segmentType2]))
					{
						// Flag 3 adds the player-car item, and any other visible flag adds a
						// marker.
						if (unlockFlags[_s] == 3)
						{
							drawFlag |= 8;
						}
						else
						{
							drawFlag |= 2;
						}
						itemCount++;
					}
				}
			}

			if (isPlayerAtMark(fCellID))
			{
				drawFlag |= 4;
				itemCount++;
			}
			if (isRivalAtMark(fCellID))
			{
				drawFlag |= 2;
				itemCount++;
			}
		}
		else
		{
			itemCount = framesCount;
		}
		int loopCount = 0;
		// Items are taken in bit order: every frame-list entry first, then bits 2, 4, 8 and 0x10,
		// each cleared once used. Bit 2 can be counted more than once but is drawn once, and the
		// extra passes reach the final continue.
		for (int o = 0; o < itemCount; o++)
		{
			short sprite;
			short fromZ;
			short values;
			if ((drawFlag & 1) != 0)
			{
				final int x = loopCount;
				loopCount++;
				sprite = fromFramesA ? framesA[player.trackIndex][fCellID][x]
						: backSprites[player.trackIndex][fCellID][x];
				fromZ = 0;
				values = 0;

				// Bit 1 is set only when the list is non-empty, and is cleared after its last
				// entry.
				if (loopCount >= framesCount)
				{
					drawFlag &= ~1;
				}
			}
			else if ((drawFlag & 2) != 0)
			{
				int i;
				// The marker is 0x3003 while exits remain. Otherwise it is 0x3000, or 0x300f in
				// modes 3 and 8 and in mode 2 when the slot's flag is 0.
				if (player.exitIndex < cellYs[levelIndex].length - 1)
				{
					i = 0x3003;
				}
				else
				{
					i = 0x3000;
					if (mode != 3 && mode != 8 && (mode != 2 || unlockFlags[slot] != 0))
					{
						if (unlockFlags[slot] == 1 && mode != 4)
						{
							i = 0x3000;
						}
					}
					else
					{
						i = 0x300f;
					}
				}
				fromZ = 0;
				values = 0;
				drawFlag &= ~2;
				sprite = (short) (i);

			}
			else if ((drawFlag & 4) != 0)
			{
				fromZ = 0;
				values = 0;
				drawFlag &= ~4;
				sprite = 0x300f;
			}
			else if ((drawFlag & 8) != 0)
			{
				fromZ = 0;
				values = 0;
				drawFlag &= ~8;
				sprite = 0x3005;
			}
			else if ((drawFlag & 0x10) != 0)
			{
				sprite = elementTypes[player.trackIndex][workingCellID];
				values = elementDelta[player.trackIndex][workingCellID];
				fromZ = elementOffset[player.trackIndex][workingCellID];
				drawFlag &= ~0x10;
			}
			else
			{
				continue;
			}

			if (sprite != 0)
			{
				// The top nibble picks the kind. 0x2000 and 0x3000 are drawn from event lists,
				// 0x1000 is a particle effect, and any other kind is skipped.
				if ((sprite & 0xf000) != 0x3000 && (sprite & 0xf000) != 0x2000)
				{
					// particle effect element
					if ((sprite & 0xf000) == 0x1000)
					{
						// a new effect is only started from the nearest cell
						if (zCellID == 9 && fCellID != lastSprite)
						{
							for (int i = 0; i < activeEffects.length; i++)
							{
								if (!activeEffects[i].active)
								{
									final LevelSlot effect = activeEffects[i];
									final SpriteSheetRenderer effectSprite = sprites[53];
									effect.sprite = null;
									effect.table = null;
									effect.repeat = 3;
									effect.phase = 0;
									effect.setBounds(0, 0, 0, 0);
									effect.flagA = false;
									effect.setRange(0, 360);
									effect.extraA = 0;
									effect.extraB = 50;
									effect.init(1, 1, 0, 0, 5000);
									effect.sprite = effectSprite;
									// Each particle holds [0] 1 when alive, [1] and [2]
									// fixed-point position, [3] and [4] velocity, [5] age in
									// frames, [6] lifetime (-1 for no limit), [7] launch angle in
									// degrees and [8] the step divisor.
									effect.table = new int[3][9];
									for (int j = 0; j < 3; j++)
									{
										effect.table[j][0] = 0;
										effect.table[j][1] = 0;
										effect.table[j][2] = 0;
										effect.table[j][3] = 0;
										effect.table[j][4] = 0;
										effect.table[j][5] = 0;
									}
									effect.slotIndex = fCellID;
									effect.active = true;
									// These override the angle and motion set during the reset
									// above.
									activeEffects[i].setRange(30, 150);
									activeEffects[i].init(-200, 2000, 0, 0, 500);
									activeEffects[i].setBounds(-baseX + baseX2[zCellID], baseZ[zCellID] + 10, baseX << 1,
											1);
									lastSprite = fCellID;
									break;
								}
							}
							continue;
						}
						for (int i = 0; i < activeEffects.length; i++)
						{
							if (fCellID == activeEffects[i].slotIndex)
							{
								final LevelSlot effect = activeEffects[i];
								final int deltaTime = GameLoop.frameDelta;
								// fixedLow and fixedHigh act as acceleration. Each step is v*dt + a*dt²,
								// then v grows by a*dt. With dt 2, v 10 and a 3, the step is 20 +
								// 12 = 32 and v becomes 16.
								final int deltaTime2 = deltaTime * deltaTime;
								final int deltaTimeVelX2 = effect.fixedLow * deltaTime2;
								final int deltaTimeVelY2 = deltaTime2 * effect.fixedHigh;
								final int deltaTimeVelX = effect.fixedLow * deltaTime;
								final int deltaTimeVelY = effect.fixedHigh * deltaTime;
								for (int j = 0; j < effect.repeat; j++)
								{
									final int effectMode = effect.table[j][0];
									if (effectMode != 1)
									{
										// spawn a new particle
										final int randomPosX = GameLoop.randomInRange(0, effect.w);
										final int randomPosY = GameLoop.randomInRange(0, effect.h);
										final int speed = GameLoop.randomInRange(effect.low, effect.high);
										final int randomAngleValue = GameLoop.randomInRange(effect.rangeLow,
												effect.rangeHigh);
										effect.table[j][0] = 1;
										effect.table[j][1] = GameLoop.toFixed(randomPosX + effect.x);
										effect.table[j][2] = GameLoop.toFixed(randomPosY + effect.y);
										effect.table[j][3] = GameLoop.sinFixed(GameLoop.degreesToAngle(randomAngleValue))
												* speed;
										effect.table[j][4] = speed
												* GameLoop.sinTableLookup(GameLoop.degreesToAngle(randomAngleValue));
										effect.table[j][7] = randomAngleValue;
										effect.table[j][8] = effect.step;
										if (effect.extraB == -1)
										{
											effect.table[j][6] = -1;
											effect.table[j][5] = -1;
										}
										else
										{
											// Lifetime lies in [extraA, extraB), and equal bounds
											// give extraA.
											effect.table[j][6] = effect.extraB - effect.extraA == 0 ? effect.extraA
													: effect.extraA + GameLoop.nextRandom()
															% (effect.extraB - effect.extraA);
											effect.table[j][5] = 0;
										}
										continue;
									}
									int oldX = effect.table[j][3];
									int oldY = effect.table[j][4];

									if (effect.fixedLow != 0)
									{
										oldX = oldX * deltaTime + deltaTimeVelX2;
										effect.table[j][3] += deltaTimeVelX;
									}
									else
									{
										oldX = oldX * deltaTime;
									}

									if (effect.fixedHigh != 0)
									{
										oldY = oldY * deltaTime + deltaTimeVelY2;
										effect.table[j][4] += deltaTimeVelY;
									}
									else
									{
										oldY = oldY * deltaTime;
									}
									// params[j][8] comes from effect.scale and divides the step,
									// so effect.scale must not be zero.
									effect.table[j][1] += oldX / effect.table[j][8];
									effect.table[j][2] += oldY / effect.table[j][8];
									effect.table[j][5]++;
								}
								effect.phase++;
								// An effect ends once its cell reaches zCellID 1 or lower, and an
								// ended effect is not drawn.
								if (zCellID <= 1)
								{
									effect.active = false;
								}
								final LevelSlot effect3 = activeEffects[i];
								final Graphics gl = GameLoop.graphics;
								final int angle = sliceScales[zCellID];
								final SpriteSheetRenderer sprite2 = effect3.sprite;
								if (!effect3.active)
								{
									break;
								}
								for (int j = 0; j < effect3.repeat; j++)
								{
									if (effect3.table[j][0] != 1)
									{
										continue;
									}
									final int x = GameLoop.roundFixed(effect3.table[j][1]);
									final int y = GameLoop.roundFixed(effect3.table[j][2]);
									// 427 is half the 854-pixel width, so x 0 lands at the centre.
									// Particles outside 854x480 are skipped.
									final int scale = GameLoop.roundFixed(angle * x) + 427;
									final int posY = horizonY - GameLoop.roundFixed(angle * y);
									// Width falls linearly from 100 at zCellID 0 to 20 at 7, so
									// zCellID 3 gives (60 + 400) / 7 = 65.
									final int destWidth = ((20 * zCellID) + (100 * (7 - zCellID))) / 7;
									if (scale < 0 || posY < 0 || scale >= 854 || posY >= 480)
									{
										continue;
									}
									int tmpFl = 1;
									// Launch angles under 70 use animation 0, those over 110 use
									// 2, and the rest use 1.
									if (effect3.table[j][7] < 70)
									{
										tmpFl = 0;
									}
									else if (effect3.table[j][7] > 110)
									{
										tmpFl = 2;
									}
									final int animCount = sprite2.getAnimFlag(tmpFl);
									final int spriteColor = sprite2.getFrameColor(tmpFl, GameLoop.frameCount % animCount);
									sprite2.drawRegionScaled(gl, spriteColor, scale, posY, 0, destWidth, destWidth,
											true, true);
									LevelSlot.nextId++;
								}
								break;
							}
						}
					}
				}
				else
				{
					boolean dfMirror = (sprite & 0x800) != 0;
					final int spriteID = sprite & 0x7ff;
					// 0x2000 with id 0 draws nothing
					if ((sprite & 0xf000) != 0x2000 || spriteID != 0)
					{
						final short[] eventSubImage = tempShorts;
						int icon;

						// spriteID is at most 0x7ff, so OR-ing in 0x3000 matches ids 6, 7, 8 and
						// 12 under both the 0x2000 and 0x3000 kinds.
						if ((spriteID | 0x3000) == 0x3006 || (spriteID | 0x3000) == 0x3007 || (spriteID | 0x3000) == 0x3008
								|| (spriteID | 0x3000) == 0x300c)
						{
							icon = 1;
						}
						else
						{
							icon = 0;
						}
						// Bits 2-3 and 4-5 of the column byte give left and right insets in steps
						// of 2*baseX/laneCount. baseX 100 and laneCount 4 give steps of 50, so a
						// value of 2 insets 100. laneCount must be nonzero.
						int curveLambda = columnData[circuitStart[player.trackIndex] + baseIndex[zCellID]] >> 2 & 3;
						int curveWeight = columnData[circuitStart[player.trackIndex] + baseIndex[zCellID]] >> 4 & 3;
						int leftInset = curveLambda * ((baseX << 1) / laneCount);
						int rightInset = curveWeight * ((baseX << 1) / laneCount);
						final int zcellNext;
						final int zcell;
						// For the actor lists on tracks with sectionKinds bit 0 set, depths are taken
						// relative to cumulativeLengths at this cell and the next.
						if (fromFramesA && (sectionKinds[player.trackIndex] & 1) == 1)
						{
							zcell = baseZ[zCellID] - cumulativeLengths[baseIndex[zCellID]];
							zcellNext = baseZ[zCellID + 1] - cumulativeLengths[baseIndex[zCellID] + 1];
						}
						else
						{
							zcell = baseZ[zCellID];
							zcellNext = baseZ[zCellID + 1];
						}
						final int size = zcellNext - zcell;
						int hz = 0;
						for (int i = 0; i < zoneEventCounts[spriteID]; i++)
						{
							// each event is 11 shorts
							copyShortArray(zoneEvents[spriteID], eventSubImage, i * 11, 0, 11);

							if (eventSubImage[0] == 0)
							{
								// This packs [2], [3] and [4] shifted by 16, 8 and 0. It starts at
								// 0 for each sprite and holds for the later type-2 events of that
								// sprite.
								hz = eventSubImage[4] + (eventSubImage[3] << 8) + (eventSubImage[2] << 16);
							}
							else if (eventSubImage[0] == 2)
							{
								if ((eventSubImage[1] & 0x400) != 0 && (eventSubImage[1] & 0x1000) == 0)
								{
									final short _zero = eventSubImage[2];
									final short _1 = eventSubImage[4];
									final short val = eventSubImage[5];
									// back-face culling
									if (((eventSubImage[7] - _1) * (eventSubImage[8] - _zero)
											- (val - _zero) * (eventSubImage[10] - _1))
											* (player.facingBack ? 1L : -1L) < 0L)
									{
										continue;
									}
								}
								if (player.facingBack)
								{
									// Facing back, the fraction along the cell is measured from
									// the other end, so 512 becomes 1536.
									eventSubImage[3] = (short) (2048 - eventSubImage[3]);
									eventSubImage[6] = (short) (2048 - eventSubImage[6]);
									eventSubImage[9] = (short) (2048 - eventSubImage[9]);
								}

								final int offset;
								// With flag 0x2000 the element sits at the cell's own offset
								// (values). Otherwise it sits at baseX less the inset, on the
								// opposite side when mirrored.
								if ((eventSubImage[1] & 0x2000) != 0)
								{
									offset = (dfMirror ? -values : values);
								}
								else
								{
									offset = (dfMirror ? (-baseX + leftInset) : (baseX - rightInset));
								}
								int x1 = (dfMirror ? -eventSubImage[2] : eventSubImage[2]);
								int x2 = (dfMirror ? -eventSubImage[5] : eventSubImage[5]);
								int x3 = (dfMirror ? -eventSubImage[8] : eventSubImage[8]);
								// This blends this cell's and the next cell's value with an 11-bit
								// fraction, where 2048 is the whole cell. Next 100, current 0 and
								// fraction 1024 give 50.
								x1 += (baseX2[zCellID + 1] * eventSubImage[3] >> 11) + (baseX2[zCellID] * (2048 - eventSubImage[3]) >> 11) + offset;
								x2 += (baseX2[zCellID + 1] * eventSubImage[6] >> 11) + (baseX2[zCellID] * (2048 - eventSubImage[6]) >> 11) + offset;
								x3 += (baseX2[zCellID + 1] * eventSubImage[9] >> 11) + (baseX2[zCellID] * (2048 - eventSubImage[9]) >> 11) + offset;
								int y1 = (baseY2[zCellID + 1] * eventSubImage[3] >> 11) + (baseY2[zCellID] * (2048 - eventSubImage[3]) >> 11);
								int y2 = (baseY2[zCellID + 1] * eventSubImage[6] >> 11) + (baseY2[zCellID] * (2048 - eventSubImage[6]) >> 11);
								int y3 = (baseY2[zCellID + 1] * eventSubImage[9] >> 11) + (baseY2[zCellID] * (2048 - eventSubImage[9]) >> 11);

								int z1 = eventSubImage[4];
								z1 += fromZ;
								z1 += zcell;
								z1 += (size) * eventSubImage[3] >> 11;
								int z2 = eventSubImage[7];
								z2 += fromZ;
								z2 += zcell;
								z2 += (size) * eventSubImage[6] >> 11;
								int z3 = eventSubImage[10];
								z3 += fromZ;
								z3 += zcell;
								z3 += (size) * eventSubImage[9] >> 11;
								short tile = eventSubImage[1];

								drawBuffer[0] = x1;
								drawBuffer[1] = y1;
								drawBuffer[2] = z1;
								drawBuffer[3] = x2;
								drawBuffer[4] = y2;
								drawBuffer[5] = z2;
								drawBuffer[6] = x3;
								drawBuffer[7] = y3;
								drawBuffer[8] = z3;
								flagWords[9] = hz;
								flagWords[10] = tile;
								drawPolygon(drawBuffer, true);
							}
							else if (eventSubImage[0] == 4)
							{
								final int eventData1 = eventSubImage[8] & 0xff;
								int direction = 1;
								final int palette = eventSubImage[8] >> 8 & 0x7f;
								final short scaling = eventSubImage[9];
								int framex;
								if (-1 != -1)
								{
									final int animCount = altSprites[eventData1].getAnimFlag(-1);
									framex = altSprites[eventData1].getFrameColor(-1, animTick % animCount);
								}
								else if (scaling >> 15 == 0)
								{
									framex = scaling & 0x7fff;
								}
								else
								{
									// animated: pick the current frame of the animation
									final int aniFid = scaling & 0x7fff;
									final int animCount = altSprites[eventData1].getAnimFlag(aniFid);
									framex = altSprites[eventData1].getFrameColor(aniFid, animTick % animCount);
								}
								if (dfMirror)
								{
									direction = -1;
								}
								if (player.facingBack)
								{
									direction = -direction;
								}
								// Ids 6, 7, 8 and 12 keep their fraction along the cell when
								// facing back.
								if (player.facingBack && icon == 0)
								{
									eventSubImage[3] = (short) (2048 - eventSubImage[3]);
									eventSubImage[6] = (short) (2048 - eventSubImage[6]);
								}

								int currentDx;
								if ((eventSubImage[1] & 0x2000) != 0)
								{
									currentDx = (dfMirror ? -values : values);
								}
								else
								{
									currentDx = (dfMirror ? (-baseX + leftInset) : (baseX - rightInset));
								}
								int m;
								int n;
								if (dfMirror)
								{
									m = currentDx + (-eventSubImage[2] + (baseX2[zCellID + 1] * eventSubImage[3] / 2048 + baseX2[zCellID] * (2048 - eventSubImage[3]) / 2048));
									n = currentDx + (-eventSubImage[5] + (baseX2[zCellID + 1] * eventSubImage[6] / 2048 + baseX2[zCellID] * (2048 - eventSubImage[6]) / 2048));
								}
								else
								{
									m = currentDx + (eventSubImage[2] + (baseX2[zCellID + 1] * eventSubImage[3] / 2048 + baseX2[zCellID] * (2048 - eventSubImage[3]) / 2048));
									n = currentDx + (eventSubImage[5] + (baseX2[zCellID + 1] * eventSubImage[6] / 2048 + baseX2[zCellID] * (2048 - eventSubImage[6]) / 2048));
								}
								// The fixed-point depth check keeps the normScale divisor at least
								// 1. With flag 0x400 set, the element is drawn only when m comes
								// before n in the current direction.
								if (((eventSubImage[1] & 0x400) == 0 || m * direction < direction * n)
										&& GameLoop.toFixed(baseY2[zCellID] + eventSubImage[3]) >= 1)
								{
									final int baseHeight = eventSubImage[4] + fromZ;
									final int val = eventSubImage[3] * zcellNext / 2048
											+ (2048 - eventSubImage[3]) * zcell / 2048 + baseHeight;
									final int normScale = GameLoop.toFixed(projectionScale)
											/ (baseY2[zCellID] + eventSubImage[3]);
									int x1 = GameLoop.roundFixed(m * normScale) + 427;
									final int right = GameLoop.roundFixed(n * normScale) + 427;
									int x2;
									// This keeps x1 as the left edge in either direction.
									if (x1 > right)
									{
										x2 = x1;
										x1 = right;
									}
									else
									{
										x2 = right;
									}
									final int y1 = horizonY - GameLoop.roundFixed(val * normScale);
									final int z1 = GameLoop.roundFixed(eventSubImage[10] * normScale);
									// Sizes are percentages of the frame rectangle, so the frame
									// must have nonzero width and height.
									final int x3 = (x2 - x1) * 100 / altSprites[eventData1].getRectX(framex);
									final int y3 = z1 * 100 / altSprites[eventData1].getRectY(framex);
									// stop once an element covers the whole screen
									if (x1 <= 0 && y1 <= 0 && x2 >= 854 && z1 + y1 >= 480)
									{
										break;
									}
									altSprites[eventData1].setPalette(palette);
									// Id 7 is never drawn mirrored, though the mirror bit still
									// chose its side above.
									if ((spriteID | 0x3000) == 0x3007)
									{
										dfMirror = false;
									}
									altSprites[eventData1].drawRegionScaled(GameLoop.graphics, framex, x1, y1,
											dfMirror ? 1 : 0, x3, y3, true, true);
								}
							}
						}
					}
				}
			}
		}

	}

    private static int imageWidth;

    // Follows the minimap line pixels from (x0, y0) along each connected edge and stores the traced path.
    private static void traceCircuit(int circuit, int x0, int y0) {
        // Each circuit is traced once; this guard also ends the recursion when a path leads back
        // to a circuit already reached.
        if (circuitDone[circuit] != 1) {
            circuitDone[circuit] = 1;
            anchorX[circuit] = (short) x0;
            anchorY[circuit] = (short) y0;
            for (int dir = 0; dir < 4; dir++) {
                int edge = laneTable[circuit][dir];
                // 255 marks no edge in this direction; codes above 128 name the same edge as 254
                // minus the code, e.g. 200 is edge 54.
                if (edge != 255) {
                    if (edge > 128) {
                        edge = 254 - edge;
                    }
                    loopClosed = false;
                    // An edge joins two circuits, so it is reached from both ends; only the first
                    // visit traces it.
                    if (edgeVisited[edge] != 1) {
                        edgeVisited[edge] = 1;
                        edgeDirs[edge] = (byte) dir;
                        // A path is capped at 600 points, the same bound as the step loop.
                        short[] xs = new short[600];
                        short[] ys = new short[600];
                        int cy = y0;
                        int cx = x0;
                        int stepX = 0;
                        int stepY = 0;
                        // Maps the four lane directions onto the eight compass codes below: 0 to 0
                        // (west), 1 to 2 (up), 2 to 4 (east), 3 to 6 (down).
                        int startDir = dir << 1;
                        int dy = 0;
                        int dx = 0;
                        for (int step = 0; step < 600; step++) {
                            int nextDir = startDir - 2;
                            int count;
                            // The first step scans three directions centred on the start
                            // direction, later steps five, so the trace can turn by at most 90
                            // degrees per pixel.
                            if (step == 0) {
                                nextDir = startDir - 1;
                                count = 3;
                            } else {
                                count = 5;
                            }
                            // After passing an opaque black pixel only the straight-ahead
                            // direction is tried on the next step.
                            if (loopClosed) {
                                count = 1;
                                loopClosed = false;
                                nextDir = startDir;
                            }
                            int tries = 0;
                            int bestDir = -2;
                            while (true) {
                                if (tries >= count) {
                                    nextDir = bestDir;
                                    break;
                                }
                                // Wraps the scanned direction into 0..7, e.g. -1 becomes 7.
                                if (nextDir < 0) {
                                    nextDir += 8;
                                } else if (nextDir > 7) {
                                    nextDir -= 8;
                                }
                                switch (nextDir) {
                                    case 0:
                                        dx = -1;
                                        dy = 0;
                                        break;
                                    case 1:
                                        dx = -1;
                                        dy = -1;
                                        break;
                                    case 2:
                                        dx = 0;
                                        dy = -1;
                                        break;
                                    case 3:
                                        dx = 1;
                                        dy = -1;
                                        break;
                                    case 4:
                                        dx = 1;
                                        dy = 0;
                                        break;
                                    case 5:
                                        dx = 1;
                                        dy = 1;
                                        break;
                                    case 6:
                                        dx = 0;
                                        dy = 1;
                                        break;
                                    case 7:
                                        dx = -1;
                                        dy = 1;
                                        break;
                                    default:
                                        break;
                                }
                                // Neighbours are read without bounds checks, so traced lines must
                                // stay at least one pixel inside the image.
                                int pixel = (cy + dy) * imageWidth + (cx + dx);
                                // Green and blue are zero here, so the pixel is line; a later
                                // direction in the scan overrides an earlier match.
                                if ((pixels[pixel] & 0xffff) == 0) {
                                    if (pixels[pixel] == -16777216) {
                                        loopClosed = true;
                                        stepY = dy;
                                        stepX = dx;
                                        break;
                                    }
                                    bestDir = nextDir;
                                    stepY = dy;
                                    stepX = dx;
                                } else if ((pixels[pixel] & 0xff00ff) == 0 || (pixels[pixel] & 0xffff00) == 0) {
                                    nextDir = -1;
                                    stepY = dy;
                                    stepX = dx;
                                    break;
                                }
                                nextDir++;
                                tries++;
                            }
                            // -2 means no direction matched, so nothing is stored and the position
                            // does not move.
                            if (nextDir == -2) {
                                new StringBuffer().append("*** Error processing minimap on circuit ").append(edge)
                                        .append(" at ").append(cx + dx).append(", ").append(cy + dy)
                                        .append(", make sure your lines join up. ***");
                            } else {
                                if (nextDir == -1) {
                                    // Lane directions 1 and 2 take the far circuit from backTiles,
                                    // 0 and 3 from edgeIdsA.
                                    byte nextCircuit = dir != 0 && dir != 3 ? backTiles[edge] : edgeIdsA[edge];
                                    // pathLengths counts the points stored by this trace, so it
                                    // must start at zero for the edge.
                                    tileXs[edge] = new short[pathLengths[edge]];
                                    tileYs[edge] = new short[pathLengths[edge]];
                                    for (int j = 0; j < pathLengths[edge]; j++) {
                                        tileXs[edge][j] = xs[j];
                                        tileYs[edge][j] = ys[j];
                                    }
                                    // The next circuit is traced from the node pixel where this
                                    // edge ended.
                                    traceCircuit(nextCircuit, cx + stepX, cy + stepY);
                                    break;
                                }
                                xs[step] = (short) (cx + stepX);
                                ys[step] = (short) (cy + stepY);
                                pathLengths[edge]++;
                                cy += stepY;
                                cx += stepX;
                                startDir = nextDir;
                            }
                        }
                    }
                }
            }
        }
    }

    static final void drawSprite(int index, int scale, int x, int y, int transform, int palette) {
        int sprite = spriteRefs[index][0];
        int frame = spriteRefs[index][1];
        drawSpriteAt(sprites[sprite], frame, scale, x, y, transform, palette);
    }

    private static void drawFrame2(int frame, boolean z) {
        int index = 40;
        // A frame of -1 draws nothing.
        if (frame != -1) {
            GameLoop.setClipRect(GameLoop.graphics, 0, 0, 854, 480);
            if (z) {
                renderer.setOffsets(0, 0, 10, 10, 0);
            } else {
                renderer.setOffsets(0, 10, 10, 0, 0);
            }
            renderer.drawWithHit(GameLoop.graphics, sprites[40], z ? 24 : 2, z ? 25 : 3, !z ? 814 : index, 445, 0, z ? -7 : -6, 0, 0, true);
            renderer.resetOffsets();
        }
    }

    private static void drawSelector(int x, int y, int mode) {
        int frameY;
        int frameX;
        if (mode == 1) {
            frameY = 15;
            frameX = 14;
        } else {
            frameY = 19;
            frameX = 18;
        }
        renderer.drawWithHit(GameLoop.graphics, sprites[40], frameX, frameY, x, y, 0, frameX == 14 ? -3 : -4, 0, 0, false);
    }

    private static void drawBar(int unusedA, int y, int unusedB, int h, int w, int style) {
        drawHighlightBox(0, y, 854, h, w, style, false);
    }

    private static void ensureShown(int index, boolean show) {
        // Shows only when requested and the key at index is not already pressed.
        if (show && !keyPressed[index]) {
            showMessage(initialDelay, index);
        }
    }

    private static void drawItem(int index, int x, int y) {
        int sprite = spriteTable[index][1];
        // Flagged items pick a palette from frameTable by death count (count 2 gives entry 5); a
        // failing lookup keeps the current palette.
        if (isFlagSet3(index)) {
            int frame = (itemList[index].palette << 1) + 1;
            try {
                sprites[sprite].setPalette(frameTable[index][frame]);
            } catch (Exception e) {}
        } else if (isLevelReached(index)) {
            sprites[sprite].setPalette(sprites[sprite].getPaletteCount() - 1);
        } else if (sprite == 15) {
            // Sprite 15 is shared by several items, each taking its own palette counted back from
            // the end, offset by index minus 8.
            sprites[sprite].setPalette(sprites[sprite].getPaletteCount() - 4 + (index - 8));
        } else {
            sprites[sprite].setPalette(sprites[sprite].getPaletteCount() - 2);
        }
        sprites[sprite].drawFrame(GameLoop.graphics, 12, x, y, 0);
        // The extra marker appears only for items that have reached the level and are not flagged.
        if (isLevelReached(index) && !isFlagSet3(index)) {
            sprites[38].drawFrame(GameLoop.graphics, 4, x, y - 50, 17);
        }
    }

    private static void setSelected(int index, boolean selected) {
        if (selected) {
            // Reopens the message only for a different race or after the timer has run out, so
            // reselecting does not restart it.
            if (raceId != index || messageTimer2 <= 0) {
                showMessage(Integer.MAX_VALUE, index);
            }
        } else if (raceId == index) {
            messageTimer2 = 0;
        }
    }

    private static void drawResults(int frame, int textA, int textB) {
        fillRect(0, 0, 854, 480);
        GameLoop.setColor(0);
        GameLoop.fillRectangle(0, 0, 854, 100);
        drawBar(0, 100, 854, 380, 89, 0);
        drawFrame2(1, !Flags.enabled);
        GameLoop.setClipRect(GameLoop.graphics, 0, 0, 854, 480);
        sprites[37].drawFrame(GameLoop.graphics, 4, 0, 5, 0);
        fonts[2].setPalette(0);
        drawLabel(GameLoop.readString(191), 2, 157, 28, 20);
        fonts[0].setPalette(2);
        drawTextId(unlockFlags[slot] == 1 ? 391 : 390, 0, GameLayout.jumpOffsetX + 427, 60, 6);
        if (screenId == 96) {
            // Sprite 15 items use a palette counted back from the end by index minus 8, as in
            // drawItem, but one entry further back.
            if (spriteTable[loadedSlots[activeCount]][1] == 15) {
                sprites[15].setPalette(sprites[15].getPaletteCount() - 5 + (loadedSlots[activeCount] - 8));
                sprites[15].drawFrame(GameLoop.graphics, 12, 427, 325, 0);
            } else {
                sprites[spriteTable[loadedSlots[activeCount]][1]].setPalette(sprites[spriteTable[loadedSlots[activeCount]][1]].getPaletteCount() - 3);
                sprites[spriteTable[loadedSlots[activeCount]][1]].drawFrame(GameLoop.graphics, 12, 427, 315, 0);
            }
            sprites[30].drawFrame(GameLoop.graphics, frame, 397, 290, 0);
            fonts[0].setPalette(1);
            drawScrollingText(GameLoop.graphics, GameLoop.readString(textA), 0, 427, 130, 814, 480, 33);
            fonts[0].setPalette(0);
            drawScrollingText(GameLoop.graphics, GameLoop.readString(textB), 0, 427, 370, 814, 480, 17);
        } else {
            sprites[30].drawFrame(GameLoop.graphics, frame, 427, 285, 0);
            fonts[0].setPalette(1);
            drawScrollingText(GameLoop.graphics, GameLoop.readString(textA), 0, 427, 145, 814, 480, 33);
            fonts[0].setPalette(0);
            drawScrollingText(GameLoop.graphics, GameLoop.readString(textB), 0, 427, 360, 814, 480, 17);
        }
    }

    static void clipAndDraw(int x, int y, int w, int h) {
        int areaX = GameLoop.graphics.getClipX();
        int areaRight = GameLoop.graphics.getClipWidth() + areaX;
        int areaY = GameLoop.graphics.getClipY();
        int areaBottom = GameLoop.graphics.getClipHeight() + areaY;
        // Draws only when the rectangle overlaps the clip, then trims it to the clip; e.g. clip
        // width 854 with x 800 and w 100 gives w 54.
        if (x < areaRight && x + w >= areaX && y < areaBottom && y + h >= areaY) {
            if (x < areaX) {
                int shift = areaX - x;
                x += shift;
                w -= shift;
            }
            if (x + w >= areaRight) {
                w -= x + w - areaRight;
            }
            if (y < areaY) {
                int shift = areaY - y;
                y += shift;
                h -= shift;
            }
            GameLoop.fillRectangle(x, y, w, y + h >= areaBottom ? h - (y + h - areaBottom) : h);
        }
    }

    private static int advanceClamped(int start, int limit, int delta) {
        int next = start + delta;
        // Moves toward limit without passing it; e.g. start 10, limit 15, delta 8 returns 15. A
        // zero delta returns start.
        return delta > 0 && next > limit || delta < 0 && next < limit ? limit : next;
    }

    private static void buildRow(int index, int ignoredA, int frame, int ignoredB) {
        SpriteSheetRenderer sprite = sprites[9];
        short start = 27;
        byte base;
        if (index > 0) {
            base = dropCounts[index - 1];
            start = offsets[index - 1];
        } else {
            base = 0;
        }
        // Rows are packed back to back from index 27: each row starts where the previous one ends,
        // e.g. counts of 3 put row 1 at 30.
        offsets[index] = (short) (start + base);
        dropCounts[index] = (byte) sprite.getAnimFlag(frame);
        for (int j = 0; j < sprite.getAnimFlag(frame); j++) {
            int pos = offsets[index] + j;
            int color = sprite.getFrameColor(frame, j);
            (new int[1])[0] = 0;
            setSpriteSlot(pos, 9, color);
        }
    }

    static int decodeLzLength(int index, int dir) {
        int prevDir;
        // Direction before dir, wrapping 0 to 3, decoded with the same 254 minus code rule as the
        // tracer.
        if (dir == 0) {
            prevDir = 3;
        } else {
            prevDir = dir - 1;
        }
        int edge = laneTable[index][prevDir];
        return laneTable[index][prevDir] != 255 && edge > 128 ? 254 - edge : edge;
    }

    static void setTouchArea(int divisor, int speedB, int speedA, int period) {
        // A new pan replaces the current one only when none is running or its period is at least
        // the current one.
        if (animTick <= 0 || panPeriod <= period) {
            panDivisor = divisor;
            panSpeedB = speedB;
            panSpeedA = speedA;
            panPeriod = period;
            panSign = 1;
            animTick = divisor;
        }
    }

    static int decodeLzMatch(int index, int dir) {
        // Direction after dir, wrapping 3 to 0.
        int next = (dir + 1) % 4;
        int edge = laneTable[index][next];
        return edge != 255 && edge > 128 ? 254 - edge : edge;
    }

    private static void fillRect(int x, int y, int w, int h) {
        GameLoop.setClipRect(GameLoop.graphics, x, y, w, h);
    }

    static int decodeBits(int index, int dir) {
        int edge = laneTable[index][dir];
        return edge != 255 && edge > 128 ? 254 - edge : edge;
    }

    private static void drawCursor(int x, int y, int frame, int ignored) {
        if (frame >= 0) {
            setCellCoords(x, y);
            // Cell coordinates are shown relative to a minimap centred at (70, 71); icons outside
            // the 10..130 by 11..131 window are skipped.
            int px = 70 - anchorX2 + cellX;
            int py = 71 - anchorY2 + cellY;
            if (px >= 10 && py >= 11 && px <= 130 && py <= 131) {
                Racer.spriteRenderer.drawFrame(GameLoop.graphics, frame, px, py, 0);
            }
        }
    }

    private static boolean animateValue(int index, int x, int unused, int y) {
        // Moves the shown amount at most 300 per call toward the target, so 1000 down to 0 takes
        // four calls; returns true once equal.
        if (currentPos[index] < savedHints[index]) {
            currentPos[index] = GameLoop.minInt(savedHints[index], currentPos[index] + 300);
        } else if (currentPos[index] > savedHints[index]) {
            currentPos[index] = GameLoop.maxInt(savedHints[index], currentPos[index] - 300);
        }
        drawLabel(formatMoney(currentPos[index]), x, 670, y, 24);
        return currentPos[index] == savedHints[index];
    }

    static int segmentRemaining(int index, int offset) {
        // Points left after offset on this circuit, e.g. length 10 and offset 3 give 6.
        return circuitLength[index] - 1 - offset;
    }

    static void setFocus(int index, int focus) {
        setLastByte(index);
        pendingState = focus;
    }

    private static void loadFont(int kind, int index) {
        fonts[index] = new SpriteSheetRenderer();
        // The loaded sprite replaces the placeholder created just above.
        fonts[index] = loadSprite(kind, 1023, true, false);
        // Only font kind 3 gets layout enabled.
        if (kind == 3) {
            fonts[index].enableLayout(true);
        }
        fonts[index].loadTables(glyphWidths);
    }

    static int[] cellData;
    private static byte[] layerParamA;
    private static byte[] layerParamB;
    private static int[][] indexTableT;
    private static int typeZeroCount;
    private static int typeOneCount;
    private static byte layerCount;
    private static int[][] layerRefsA;
    private static int[][] layerRefsB;
    private static int[][] layerTableA;
    private static int[][] layerTableB;
    private static int[][] pathTableB;
    private static int variantLength;
    private static int[] levelRivalTracks;
    private static int[] routeStarts;
    private static int[] routeExtras;
    private static int[] routeWeights;
    private static int[][] levelRivalRoutes;
    private static int[][] auxTableA;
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
    private static int[] pathCodesC;
    private static int[][] pathTableA;
    private static int[] pathCodesB;
    private static int[][] pathRefsB;
    private static int[] pathCodesD;
    static int w;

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
        levelLapCounts = new int[sectionCount];
        indexTableL = new int[sectionCount];
        indexTableM = new int[sectionCount];
        indexTableN = new int[sectionCount];
        indexTableO = new int[sectionCount];
        levelRivalGaps = new int[sectionCount];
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
        levelRivalTracks = new int[sectionCount];
        levelRivalCells = new int[sectionCount];
        routeStarts = new int[sectionCount];
        routeExtras = new int[sectionCount];
        routeWeights = new int[sectionCount];
        levelRivalRoutes = new int[sectionCount][];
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
            if (cellData[s] > 0 && avgTick > 65) {
                // Integer scaling, used only when avgTick is above 65. For example, 100 at
                // avgTick 70 gives 7000 / 63 = 111, plus (70 - 65) / 5 = 1, so 112. avgTick
                // is a byte, so it is at most 127.
                cellData[s] = cellData[s] * avgTick / 63 + (avgTick - 65) / 5;
            }
            cellIndex[s] = data[pos++] & 0xFF;
            cellIndex[s] |= (data[pos++] & 0xFF) << 8;
            indexTableD[s] = data[pos++] & 0xFF;
            indexTableD[s] |= (data[pos++] & 0xFF) << 8;
            itemCosts[s] = data[pos++] & 0xFF;
            if (cellData[s] > 0 && itemCosts[s] == 2) {
                cellData[s] = cellData[s] - 5;
            }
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
            levelLapCounts[s] = data[pos++] & 0xFF;
            indexTableL[s] = data[pos++] & 0xFF;
            indexTableM[s] = data[pos++] & 0xFF;
            levelRivalGaps[s] = data[pos++] & 0xFF;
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
            levelRivalTracks[s] = data[pos++] & 0xFF;
            levelRivalCells[s] = data[pos++] & 0xFF;
            routeStarts[s] = data[pos++] & 0xFF;
            routeExtras[s] = data[pos++] & 0xFF;
            tileFlags[s] = (byte) data[pos++];
            routeWeights[s] = data[pos++] & 0xFF;
            levelRivalRoutes[s] = new int[routeWeights[s]];
            for (int i = 0; i < routeWeights[s]; i++) {
                levelRivalRoutes[s][i] = data[pos++] & 0xFF;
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
        labelIds = new int[layerCount];
        layerRefsA = new int[layerCount][];
        layerRefsB = new int[layerCount][];
        layerTableA = new int[layerCount][];
        layerTableB = new int[layerCount][];
        rowCounts = new byte[layerCount];
        unlockFlags = new byte[layerCount];
        byteIndexList = new int[layerCount];
        tileData = new byte[layerCount][];
        byteTableB = new byte[layerCount][];
        layerParamA = new byte[layerCount];
        layerParamB = new byte[layerCount];
        for (int layer = 0; layer < layerCount; layer++) {
            labelIds[layer] = data[pos++] & 0xFF;
            labelIds[layer] |= (data[pos++] & 0xFF) << 8;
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
            rowCounts[layer] = (byte) data[pos++];
            unlockFlags[layer] = (byte) data[pos++];
            byteIndexList[layer] = data[pos++] & 0xFF;
            byteIndexList[layer] |= (data[pos++] & 0xFF) << 8;
            tileData[layer] = new byte[data[pos++] & 0xFF];
            for (int i = 0; i < tileData[layer].length; i++) {
                tileData[layer][i] = data[pos++];
            }
            // Only types 0 and 1 are counted. Layers of any other type add to neither total.
            if (unlockFlags[layer] == 0) {
                typeZeroCount++;
            } else if (unlockFlags[layer] == 1) {
                typeOneCount++;
            }
            count = data[pos++] & 0xFF;
            byteTableB[layer] = new byte[count];
            for (int i = 0; i < count; i++) {
                byteTableB[layer][i] = (byte) data[pos++];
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
        preActions = new int[pathCount][];
        pathCodesB = new int[pathCount];
        pathRefsB = new int[pathCount][];
        pathCodesC = new int[pathCount];
        pathTableA = new int[pathCount][];
        pathCodesD = new int[pathCount];
        pathTableB = new int[pathCount][];
        exitFlags = new int[pathCount][];
        enterFlags = new int[pathCount][];
        for (int path = 0; path < pathCount; path++) {
            pathIds[path] = data[pos++] & 0xFF;
            pathIds[path] |= (data[pos++] & 0xFF) << 8;
            pathKinds[path] = data[pos++] & 0xFF;
            pathCodes[path] = data[pos++] & 0xFF;
            pathCodes[path] |= (data[pos++] & 0xFF) << 8;
            int count = data[pos++] & 0xFF;
            preActions[path] = new int[count];
            for (int i = 0; i < count; i++) {
                preActions[path][i] = data[pos++] & 0xFF;
                preActions[path][i] |= (data[pos++] & 0xFF) << 8;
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
            exitFlags[path] = new int[count];
            for (int i = 0; i < count; i++) {
                exitFlags[path][i] = data[pos++] & 0xFF;
            }
            count = data[pos++] & 0xFF;
            // With a zero count, enterFlags[path] stays null, just as carTable does for sections
            // with no cars.
            if (count > 0) {
                enterFlags[path] = new int[count];
                for (int i = 0; i < count; i++) {
                    enterFlags[path][i] = data[pos++] & 0xFF;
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
                // carModels keeps whatever value it held before this call.
                if (v == variant) {
                    carModels = headBytes[v];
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
        backupBuffer = new byte[variant == 0 ? (int) tailLengths[0] : tailLengths[0] + tailLengths[variant]];
        variantLength = 0;
        backupBuffer[0] = tailBytes[0][0];
        if (variant > 0) {
            for (int i = 0; i < tailLengths[variant]; i++) {
                backupBuffer[i + 1] = tailBytes[variant][i];
            }
            variantLength = tailLengths[variant];
        }
        // The offset variantLength + i puts the rest of the default tail after the inserted bytes.
        // With variant 0 the offset stays 0, so the default tail is copied in its own order.
        for (int i = 1; i < tailLengths[0]; i++) {
            backupBuffer[variantLength + i] = tailBytes[0][i];
        }
        // This runs only after every table, including the merged variant bytes, has been filled:
        // the unit list (activeSegments) is pointed at the new backupBuffer.
        resetBuffer();
    }

    private static byte[] colorFlags;
    private static int lastKeyCode;

    // Maps a distance along a tile's path to an index into its point table.
    private static int computeFrameOffset(int i, int dist) {
        dist += (10) - 1;

        int distInPixels;
        if (dist < 0) {
            distInPixels = 0;
        } else {
            distInPixels = GameLoop.roundFixed(dist * (GameLoop.toFixed(pathLengths[i] + (2)) / (circuitLength[i] + 20)));
            if (distInPixels > pathLengths[i]) {
                distInPixels = pathLengths[i];
            }
        }
        return distInPixels;
    }

    static void setLastByte(final int state) {
        switch (state) {
            case 54:
                MusicPlayer.stopChannel(1);
                MusicPlayer.stopChannel(2);
                break;
            default:
                switch (screenId) {
                    case 73:
                    case 68:
                        break;
                    default:
                        if ((state != 84 && state != 71) || lastKeyCode != 82) {
                            SoundEffects.stopChannels(0);
                            if (state == 45 && (screenId == 84 || screenId == 71)) {
                                SoundEffects.playSound(27, 1, 1);
                            } else if (screenId == 22 || screenId == 49) {
                                SoundEffects.playSound(10, 1, 1);
                            }
                            break;
                        } else {
                            SoundEffects.stopChannels(0);
                            SoundEffects.playSound(10, 1, 1);
                            lastKeyCode = -1;
                            break;
                        }
                }
                break;
        }
        dirty = blinkOn = false;
        actionCount = 0;
        // The previous screen is kept in lastKey before switching, because the transitions below
        // and the label relayout check where we came from.
        lastKey = screenId;
        screenId = state;
        // Keys are reset only on a real change that neither enters nor leaves screen 85.
        if (state != lastKey && screenId != 85 && lastKey != 85) {
            GameLoop.resetKeys();
        }

        // State -1 only hands control to runState; cursors and timers are left untouched.
        if (state == -1) {
            GameLoop.runState = state;
            return;
        }

        menuCursor2 = 0;
        stateStep = 0;
        dirtyFlag = moved = true;
        switch (state) {
            case 42:
            case 50:
                if (sfxMuted && mode == 1) {
                    sfxMuted = inMenu = false;
                    saveGame();
                }
                dragging = true;
                cursorY = baseMode;
                panelX = 854;
                resetPauseTimer();
                break;
            case 72:
                // Coming back from screen 40 keeps the current pan.
                if (lastKey != 40) {
                    panX = panY = 0;
                }
                break;
            case 84:
                advanceScript(6);
                break;
        }

        if (lastKey == 40 && currentMenu != null && labelText != null && fonts[1] != null) {
            fonts[1].setPalette(0);
            labelData = fonts[1].layoutText(labelText, gateWidth, gateHeight);
        }

        stateTimer = 0;
    }

    private static void setCellCoords(int tile, int pos) {
        // An out-of-range tile leaves cellX and cellY at their previous values.
        if (tile < 0 || tile >= trackCount) {
            return;
        }

        int val = computeFrameOffset(tile, pos);
        if (edgeDirs[tile] == 3 || edgeDirs[tile] == 0) {
            // If neither exit matches, lane stays -1, which also counts as reversed below.
            int lane = -1;
            int e_id1 = Racer.getOrientationExit(backTiles[tile], tile);
            int e_id2 = Racer.getOrientationExit(edgeIdsA[tile], tile);
            if (e_id1 == edgeDirs[tile]) {
                lane = laneTable[backTiles[tile]][e_id1];
            } else if (e_id2 == edgeDirs[tile]) {
                lane = laneTable[edgeIdsA[tile]][e_id2];
            }
            // the path is walked backwards on this lane
            if (lane <= 128) {
                val = (pathLengths[tile]) - val;
            }
        }

        // The clamp in computeFrameOffset can yield exactly pathLengths, and so can reversing 0;
        // both fall back to the current cell's anchor.
        if (val >= 0 && val <= pathLengths[tile] - 1) {
            cellX = tileXs[tile][val];
            cellY = tileYs[tile][val];
        } else {
            cellX = anchorX[currentCell];
            cellY = anchorY[currentCell];
        }
    }

    static void skipBytes(final int delta) {
        fillLevel += delta;
        setPercent(fillLevel);
    }

    // Draws a marker on the map; markers outside the map are placed on its rim, pointing towards them.
    static void drawCell(int pos, int screenXNot) {
        setCellCoords(pos, screenXNot);
        int dstX = 70 - anchorX2 + cellX, dstY = 71 - anchorY2 + cellY;
        // The map is centred on (70, 71); only positions within 3..137 by 4..138 are drawn
        // directly.
        if (dstX >= 3 && dstY >= 4 && dstX <= 137 && dstY <= 138) {
            Racer.spriteRenderer.drawFrame(GameLoop.graphics, 40, dstX, dstY, 0);
        } else {
            int ang = (SoundEffects.computePan(cellX - anchorX2, cellY - anchorY2) << 3) - 512;
            // Subtracting a full 2048 turn keeps ang at most 1024.
            if (ang > 1024) {
                ang = ang - 1024 - 1024;
            }
            dstX = -GameLoop.roundFixed(GameLoop.sinFixed(ang) * 67);
            dstY = GameLoop.roundFixed(GameLoop.sinTableLookup(ang) * 67);
            Racer.spriteRenderer.drawFrame(GameLoop.graphics, 40, dstX + 70, dstY + 71, 0);
        }
    }

    private static void drawStatusBar(final int value, int y) {
        // Zero or negative values draw nothing; player.bonusHealth must round to a nonzero value.
        if (value <= 0) {
            return;
        }
        int height = sprites[40].getRectY(33);
        int width = sprites[40].getRectX(33);
        int h = GameLoop.roundFixed(value) * height / GameLoop.roundFixed(player.bonusHealth);

        // The bar grows upwards and is at least one pixel high; with height 100 at half health, h
        // is 50 and y is 390.
        y = height + 340 - (h == 0 ? 1 : h);
        width += 44;
        height += 10;
        fillRect(722, y, width, height);

        if (screenId < 45 || screenId > 50) {
            sprites[40].drawFrame(GameLoop.graphics, 33, 722, 340, 0);
        }
    }

    public final static boolean isPassable2(int tile, int curveOffset) {
        // The tile index itself is not checked; only the offset is.
        if (curveOffset < 0 || curveOffset >= circuitLength[tile]) {
            return false;
        }
        // The low four bits select a colour entry, whose bit 0 marks it passable.
        int curveId = frameData[tile][curveOffset] & 0xf;
        return ((colorFlags[curveId] & 1) != 0);
    }

    static int auxValue;
    static int statTotal;
    static int[] valueTable;
    static int pendingSpeed;
    static int bonusLevel;
    static int bonusTarget;
    static int levelCounter;
    static int levelLimit;
    static long lastTickTime;
    static boolean driftActive;
    static boolean collisionFlag;
    static boolean slowMotion;
    static boolean hitFlag;
    static int targetRow;
    static int segmentOffset;
    static boolean haltRequested;
    static int segmentIndex;
    private static SpriteSheetRenderer transitionSprite;
    private static boolean firstEvent;
    private static int savedFaction;
    private static boolean rowLocked;
    private static boolean introShown;
    private static boolean selectionMade;
    static boolean gemFlag;
    static int cooldownValue;
    static boolean blinkVisible;
    static Racer[] entities;
    public static boolean msEnabled;
    private static int menuOrigin;
    private static int laterEvent;
    private static boolean skipPressed;
    private static int skipDelay;
    static int hudTimer;
    static int zoomLevel;
    private static long stageStartMs = -10L;
    private static long lastStepMs = -10L;
    private static int stepElapsed;
    private static boolean pendingFlag;
    static int factionDelay;
    private static int enteredStage;
    private static byte selectedSlot;
    static int effectTimer;
    static boolean nextEventQueued;
    static boolean boosting;
    private static long dimTimer;
    private static boolean resetRequested;
    private static String[] loadingTexts;
    private static int[] hitFlags;
    private static int upgradeCursor;
    private static boolean loadStepDone;
    static int overlayMode;
    private static int overlayOffset;
    private static GameImage transitionImage;
    private static int whiteFade;

    /**
     * Runs one frame in order: capture the resume flag, handle the pause shortcuts, track idle
     * frames and replay queued keys. It then advances the clock, runs the shared steps, dispatches
     * on screenId, and finally services music and the sfx cooldown.
     */
    @Override
    public final void update()
      throws InterruptedException
    {
        cacheValid = GameLoop.resumed;
        // frameCounter is always 16 times frameStep.
        frameCounter = (frameStep = GameLoop.toFixed(70) / 1000) << 4;
        // True for remainders 0..100, which is 101 of every 200 ticks. A negative animTick gives a
        // non-positive remainder and so also counts as visible.
        blinkVisible = animTick % 200 <= 100;
        // && binds tighter than ||, so difficulty 2 is required only for screen 88. The other
        // listed screens need just the three flags.
        if(awaitingAction && hasInput && !isFinished2 && (screenId == 84 || screenId == 88 && difficulty == 2 || screenId == 68 || screenId == 71 || screenId == 56))
        {
            // On these screens a resume takes the else branch even with no key held, so coming
            // back always switches to 45. The click sound plays only when confirmKey is actually
            // pressed.
            if(!cacheValid && !GameLoop.isKeyPressed(confirmKey))
            {
                // Flags.enabled picks key 19 or 18 here. Screen 64 reads the opposite pairing, 18
                // when enabled.
                if(screenId == 84 && GameLoop.isKeyPressed(Flags.enabled ? 19 : 18))
                {
                    GameLoop.resetKeys();
                    previousState = screenId;
                    pendingStage = currentFaction;
                    overlayMode = 1;
                    overlayOffset = 0;
                    setLastByte(42);
                    SoundEffects.playSound(27, 1, 1);
                    resetBuffer();
                }
            } else
            {
                SoundEffects.updateSound();
                if(GameLoop.isKeyPressed(confirmKey))
                    SoundEffects.playSound(27, 1, 1);
                previousState = screenId;
                setLastByte(45);
                GameLoop.resetKeys();
            }
            if(screenId == 84 && GameLoop.isKeyPressed(16) && canSkip)
            {
                previousState = screenId;
                nextSceneId = 445;
                setLastByte(46);
                GameLoop.resetKeys();
            }
        }
        // idleFrames counts frames since the last resume and stops at 6. dirtyFlag is forced on
        // the resume frame and the five after it, so screens that redraw on idleFrames < 6 repaint
        // for six frames in a row.
        if(cacheValid)
        {
            dirtyFlag = true;
            idleFrames = 0;
        } else
        if(idleFrames < 6)
        {
            if(idleFrames < 5)
                dirtyFlag = true;
            idleFrames++;
        }
        // resumed is cleared after being copied to cacheValid, so each resume is seen by exactly
        // one frame.
        GameLoop.resumed = false;
        // paused4 keeps last frame's moved: the first frame of a new screen sees it set (the
        // touch regions are dropped, About restarts its scroll). moved starts false each frame and
        // must be set again by this frame's code.
        paused4 = moved;
        moved = false;
        // Key ids queued since the last frame are replayed before the screen code reads input.
        // queuedIds holds 10 entries, so queuedCount must not exceed 10.
        for(int l = 0; l < queuedCount; l++)
            onKeyReleased(recentKeys[l]);

        queuedCount = 0;
        renderer.update();
        // timeOfDay advances by one every 21 calls, since the tick counts 20 down to 0 and then
        // steps. It wraps from 1439 to 0.
        if(timeOfDayTick <= 0)
        {
            if(++timeOfDay >= 1440)
                timeOfDay %= 1440;
            timeOfDayTick = 20;
        } else
        {
            timeOfDayTick--;
        }
        // stateTimer stops at 9.
        if(blinkOn && stateTimer < 9)
            stateTimer++;
        updateBoot();
        handleMenuInput2();
        runScreen();
        // These sounds start only once idleFrames has reached 6 after a resume, and only while
        // blinkOn is off. lastRandomValue is itself the sound id and is accepted only in 3..8.
        if(!blinkOn && idleFrames >= 6)
        {
            if(screenId == 27 || screenId == 29 || screenId >= 13 && screenId < 23 || screenId == 34 || screenId == 35)
                SoundEffects.playSound(0, 0, 0);
            if((screenId == 84 || screenId == 42 || screenId == 50 || screenId == 60 || screenId == 62 || screenId == 88 || screenId == 71 || screenId == 72 || screenId == 73 || screenId >= 76 && screenId <= 82) && lastRandomValue >= 3 && lastRandomValue <= 8)
               SoundEffects.playSound(lastRandomValue, 0, 0);
        }
        screenSwitch:
        switch(screenId)
        {
        case 4: // '\004'
            if(Sprite2.isReady())
            {
                SoundEffects.updateSound();
                pendingFlag = false;
                saveGame();
                // Unlisted indices keep Java's default 0, the same value screen 6 passes when no
                // key is down. Several indices map to the same value, so different keys give one
                // result.
                keyMap = new int[24];
                keyMap[0] = 0;
                keyMap[1] = 21;
                keyMap[2] = 32;
                keyMap[3] = 23;
                keyMap[4] = 24;
                keyMap[5] = 25;
                keyMap[16] = 0;
                keyMap[17] = 0;
                keyMap[18] = 25;
                keyMap[19] = 26;
                keyMap[8] = 21;
                keyMap[14] = 32;
                keyMap[10] = 23;
                keyMap[12] = 24;
                keyMap[11] = 25;
                Sprite2.setText(GameLoop.readString(33), languageIndex);
                setLastByte(6);
            }
            break;

        case 6: // '\006'
            if(Sprite2.isReady())
            {
                Sprite2.setGraphics(GameLoop.graphics);
                int key = 0;
                // Every held key is cleared, and the highest held index wins because later matches
                // overwrite key. keyMap is allocated only in screen 4, so this screen must not run
                // before screen 4 has.
                for(int k1 = 0; k1 != keyMap.length; k1++)
                    if(GameLoop.isKeyDown(k1))
                    {
                        key = keyMap[k1];
                        GameLoop.clearKeyState(k1);
                    }

                // Keys 18 and 19 override whatever the loop found; 18 also clears key 5.
                if(GameLoop.isKeyDown(18))
                {
                    key = 25;
                    GameLoop.clearKeyState(5);
                    GameLoop.clearKeyState(18);
                } else
                if(GameLoop.isKeyDown(19))
                {
                    key = 26;
                    GameLoop.clearKeyState(19);
                }
                if(Sprite2.isUnlocked(key))
                    setLastByte(14);
            }
            break;

        case 33: // '!'
            // A negative nextStage is replaced by 1, not 0.
            if(nextStage < 0) nextStage = 1;
            // An eventTable row gives the faction in column 0 and the event mode in column 1.
            // eventIndex must be within the table.
            baseMode = eventTable[eventIndex][1];
            comboCount2 = nextStage;
            pendingStage = currentFaction = eventTable[eventIndex][0];
            levelIndex = 0;
            flagF = true;
            firstEvent = true;
            SoundEffects.stopChannels(0);
            SoundEffects.playSound(12, 1, 1);
            setFocus(9, 38);
            break;

        case 34: // '"'
            activeSlot = heroStars;
            focusCar = baseSpeed;
            baseMode = eventTable[eventIndex][1];
            comboCount2 = nextStage;
            pendingStage = currentFaction = eventTable[eventIndex][0];
            levelIndex = 0;
            flagF = true;
            // laterEvent is 0 only when eventIndex is below 1.
            laterEvent = eventIndex < 1 ? 0 : 1;
            SoundEffects.stopChannels(0);
            setFocus(9, 38);
            break;

        case 35: // '#'
            currentFaction = savedFaction;
            activeSlot = heroStars;
            focusCar = baseSpeed;
            pendingStage = currentFaction;
            levelIndex = 0;
            slot = 0;
            flagF = true;
            SoundEffects.stopChannels(0);
            SoundEffects.playSound(12, 1, 1);
            setFocus(9, 38);
            break;

        case 38: // '&'
            // Loading spans three phases. Phase 0 clears the screen and shows the first progress
            // step. Phase 1 loads the language section. Phase 2 loads step by step until
            // advanceLoadStep reports done and key 5 or 11 is pressed.
            if(stateStep == 0)
            {
                GameLoop.resetKeys();
                fillRect(0, 0, 854, 480);
                GameLoop.graphics.setColor(0);
                clipAndDraw(0, 0, 854, 480);
                stateStep = 1;
                drawProgressScreen(fadeStep, fadeStep + 25, true, false);
            } else
            if(stateStep == 1)
            {
                loadStep = 0;
                // A failing loadSection is ignored; progress still advances and phase 2 runs.
                try
                {
                    GameLoop.loadSection(languageCode, 2);
                }
                catch(Exception _ex) { }
                drawProgressScreen(fadeStep + 1, fadeStep + 25, true, false);
                stateStep++;
            } else
            if(stateStep == 2)
            {
                boolean loaded = advanceLoadStep();
                drawProgressScreen(fadeStep + loadStep + 2, fadeStep + 25, true, loaded);
                if(loaded && (GameLoop.isKeyPressed(5) || GameLoop.isKeyPressed(11)))
                {
                    resetFlag = false;
                    fadeStep = 0;
                    // hintIndex is handed to setLastByte as the next target and then zeroed. If it
                    // was never set, setLastByte receives 0.
                    setLastByte(hintIndex);
                    hintIndex = 0;
                    loadStep = 0;
                    GameLoop.resetKeys();
                    loadingTexts = null;
                }
            }
            break;

        case 41: // ')'
            resetStage();
            break;

        case 51: // '3'
        {
            enteredStage = slot;
            initRace(levelIndex);
            // Read before the reset so the retry count survives when resetFlag is false.
            int l1 = basePositions[9];
            if(!resetFlag)
            {
                for(int i2 = 0; i2 < 10; i2++)
                    basePositions[i2] = 0;

            }
            if(resetRequested)
            {
                resetRequested = false;
                // Each retry raises the count by one, up to 8: 3 becomes 4, and 8 stays 8.
                basePositions[9] = GameLoop.minInt(++l1, 8);
            }
            if(routeEnded)
            {
                routeEnded = false;
                // Stage type 11 ends here: a first event goes to 30 and later ones go to 90. The
                // mode check below is skipped.
                if(cellCounts[slot] == 11)
                {
                    if(firstEvent)
                    {
                        hintShown = true;
                        updateLevelState(false);
                        setLastByte(30);
                    } else
                    {
                        setLastByte(90);
                    }
                    break;
                }
                if(altFlag)
                {
                    resetStage();
                    break;
                }
            }
            if(mode != 1)
            {
                setFocus(95, 64);
                menuCursor = 0;
            } else
            {
                setLastByte(84);
            }
            break;
        }

        case 54: // '6'
            hasBonus = false;
            boss.active = false;
            Racer.raceOver = false;
            if(MusicPlayer.isPlaying(0) && MusicPlayer.getChannelId(0) != 1)
            {
                MusicPlayer.stopChannel(0);
                SoundEffects.playSound(1, 0, 1);
            }
            if(bonusActive != 0)
                bonusActive = 0;
            if(stateStep == 0)
                stateStep++;
            if(stateStep == 1)
            {
                clearTask();
                if(MusicPlayer.isPlaying(0) && MusicPlayer.getChannelId(0) != 1)
                    MusicPlayer.stopChannel(0);
                SoundEffects.playSound(1, 0, 1);
                stateStep++;
                dirtyFlag = true;
                markFieldDirty(1);
                cursorPositions[1] = 1;
            }
            if(cursorMoved[1] || idleFrames < 6)
            {
                renderScene();
                fillRect(0, 0, 854, 480);
                if(menuOrigin == 1)
                    drawItemState(9, cursorPositions[1], false);
                else
                    drawPage(9, GameLoop.readString(446), cursorPositions[1], false);
                sprites[38].drawFrame(GameLoop.graphics, 0, 427, 75, 0);
                if(unlockFlags[slot] == 1)
                    drawTextId(71, 0, 427, 75, 3);
                else
                    drawTextId(69, 0, 427, 75, 3);
                if(unlockFlags[slot] == 2)
                {
                    int i1;
                    // A race lost on time (isPausedFlag) takes the same text as mode 2. Modes not
                    // listed give -1, and no text is drawn.
                    if(isPausedFlag)
                        i1 = 403;
                    else
                        switch(mode)
                        {
                        case 2: // '\002'
                            i1 = 403;
                            break;

                        case 3: // '\003'
                            i1 = 404;
                            break;

                        case 4: // '\004'
                            i1 = 409;
                            break;

                        case 5: // '\005'
                            i1 = 406;
                            break;

                        case 6: // '\006'
                            i1 = 408;
                            break;

                        case 9: // '\t'
                            i1 = 410;
                            break;

                        case 17: // '\021'
                            i1 = 411;
                            break;

                        case 19: // '\023'
                            i1 = 407;
                            break;

                        case 20: // '\024'
                            i1 = 405;
                            break;

                        case 21: // '\025'
                            i1 = 412;
                            break;

                        default:
                            i1 = -1;
                            break;
                        }
                    if(i1 > -1)
                    {
                        fonts[1].setPalette(0);
                        drawScrollingText(GameLoop.graphics, GameLoop.readString(i1), 1, 427, 115, 814, 480, 17);
                    }
                }
            }
            readKeyDirection();
            // Result 6 retries through 51 with the retry counter raised. Result 7 leaves, through
            // resetStage when menuOrigin is 1 and otherwise by unloading the level.
            if(dialogResult == 6)
            {
                SoundEffects.stopChannels(0);
                SoundEffects.playSound(12, 1, 1);
                lastChoice = -1;
                resetRequested = true;
                resetFlag = true;
                setLastByte(51);
            } else
            if(dialogResult == 7)
            {
                resetFlag = false;
                SoundEffects.stopChannels(0);
                SoundEffects.playSound(12, 1, 1);
                if(menuOrigin == 1)
                {
                    resetStage();
                } else
                {
                    unloadLevel();
                    awaitingAction = true;
                    setFocus(8, 14);
                }
            }
            break;

        case 56: // '8'
            if(stateStep == 0)
                stateStep++;
            else
            if(stateStep == 1)
            {
                renderScene();
                drawHighlightBox(1, 135, 851, 210, 220, 0x222222, true);
                fonts[0].setPalette(1);
                drawTextId(67, 0, 427, 141, 17);
                fonts[1].setPalette(0);
                drawScrollingText(GameLoop.graphics, GameLoop.readString(125), 1, 427, 177, 844, 190, 17);
                if((GameLoop.elapsedMs & 0x1ff) <= 255)
                {
                    fonts[1].setPalette(1);
                    drawTextId(66, 1, 425, 342, 33);
                }
                renderer.queueBox(0, 0, 854, 480, 0, -5, 0, 0, false);
                drawSelectedInfo();
                if(GameLoop.isKeyPressed(5) || GameLoop.isKeyPressed(11))
                {
                    if(!introShown)
                    {
                        introShown = true;
                        saveGame();
                    }
                    SoundEffects.playSound(11, 1, 1);
                    setLastByte(84);
                }
            }
            break;

        case 60: // '<'
            if(stateStep == 0)
                stateStep++;
            else
            if(stateStep == 1)
            {
                markFieldDirty(1);
                if(cursorMoved[1] || idleFrames < 6)
                {
                    renderScene();
                    fillRect(0, 0, 854, 480);
                    // A zero item cost selects layout 49 with no description. On confirm it goes
                    // through setFocus(74, 76) instead of straight to 51.
                    if(itemCosts[byteTableB[selectedSlot][0]] == 0)
                        drawItem(5, 49, cursorPositions[1], true);
                    else
                    {
                        drawItem(5, 48, cursorPositions[1], false);
                        fonts[2].setPalette(0);
                        drawScrollingText(GameLoop.graphics, GameLoop.readString(indexTableZ[byteTableB[selectedSlot][0]]), 2, 427, frameWidth[5] - 20, 814, 480, 33);
                    }
                }
                readKeyDirection();
                selectionMade = true;
                if(dialogResult == 7)
                    setLastByte(84);
                else
                if(dialogResult == 6)
                {
                    SoundEffects.stopChannels(0);
                    slot = selectedSlot;
                    levelIndex = byteTableB[selectedSlot][0];
                    if(itemCosts[levelIndex] == 0)
                    {
                        previousState = 84;
                        setFocus(74, 76);
                    } else
                    {
                        lastChoice = -1;
                        resetFlag = false;
                        setLastByte(51);
                        stateStep = 0;
                    }
                }
            }
            break;

        case 61: // '='
            if(dirtyFlag)
            {
                SoundEffects.stopChannels(0);
                markFieldDirty(focusIndex);
                setOverrides(sampleStepIds);
            }
            if(cursorMoved[focusIndex])
            {
                renderScene();
                fillRect(0, 0, 854, 480);
                drawItemState(8, cursorPositions[focusIndex], false);
            }
            drawItems();
            if(handleSelectionInput(focusIndex, 2, 1, 8, 2, 14, true))
                resetCombo();
            if(isComboReady())
            {
                selectionMade = true;
                if(cursorPositions[focusIndex] == 1)
                    resetStage();
                else
                    enterStage();
            }
            break;

        case 62: // '>'
        {
            // The faction prompt is offered only when the faction is unlocked and is not the
            // faction of the event in progress.
            boolean flag1 = isFlagSet2(unitFaction) && (!flagF || unitFaction != eventTable[eventIndex][0]);
            if(dirtyFlag)
            {
                SoundEffects.stopChannels(0);
                markFieldDirty(1);
            }
            if(cursorMoved[1] || idleFrames < 6)
            {
                renderScene();
                fillRect(0, 0, 854, 480);
                if(flag1)
                    drawItem(1, 52, cursorPositions[1], false);
                else
                    drawPage(3, (new StringBuilder()).append(GameLoop.readString(55)).append(GameLoop.readString(entryTable[unitFaction][6])).append("?").toString(), cursorPositions[1], false);
            }
            readKeyDirection();
            if(flag1 && dialogResult == 7)
            {
                // Past the current row, the player is pulled back to currentRow - 1 and stopped.
                // Otherwise speed is set and the player is kept on its row. The branch below
                // repeats this for the locked case.
                if(player.trackPos >= player.currentRow)
                {
                    factionDelay = 0;
                    haltRequested = true;
                    player.trackPos = player.currentRow - 1;
                    player.currentRow = player.trackPos;
                    player.speed = 0;
                } else
                {
                    // Multiplying by 10 before dividing by 36 keeps integer precision; 3600
                    // becomes 1000.
                    player.speed = GameLoop.toFixed(50) * 10 / 36;
                    player.trackPos = player.currentRow;
                    boosting = false;
                }
                setLastByte(84);
            }
            if(!flag1)
                if(dialogResult == 7)
                {
                    if(player.trackPos >= player.currentRow)
                    {
                        factionDelay = 0;
                        haltRequested = true;
                        player.trackPos = player.currentRow - 1;
                        player.currentRow = player.trackPos;
                        player.speed = 0;
                    } else
                    {
                        player.speed = GameLoop.toFixed(50) * 10 / 36;
                        player.trackPos = player.currentRow;
                        boosting = false;
                    }
                    setLastByte(84);
                } else
                if(dialogResult == 6)
                {
                    // The event's mode is kept only for the event's own faction, otherwise mode 0.
                    // The run restarts from stop 0 through loading screen 38.
                    pendingStage = currentFaction = unitFaction;
                    savedFaction = currentFaction;
                    if(unitFaction == eventTable[eventIndex][0])
                        baseMode = eventTable[eventIndex][1];
                    else
                        baseMode = 0;
                    comboCount2 = 0;
                    boosting = false;
                    unloadLevel();
                    setLastByte(38);
                }
            break;
        }

        case 63: // '?'
            if(dirtyFlag)
            {
                cursorPositions[1] = 0;
                dirtyFlag = false;
            }
            renderScene();
            fillRect(0, 0, 854, 480);
            drawBar(0, 0, 854, 480, 200, 0);
            drawFrame2(0, Flags.enabled);
            drawFrame2(-1, !Flags.enabled);
            fonts[0].setPalette(2);
            drawScrollingText(GameLoop.graphics, "TEXT.INGAME_ENABLE_MS", 0, 427, 179, 814, 480, 17);
            if(handleSelectionInput(1, 2, 1, 8, 2, 14, true))
                resetCombo();
            if(isComboReady())
            {
                msEnabled = cursorPositions[1] == 1;
                if(itemCosts[levelIndex] == 3 || itemCosts[levelIndex] == 8 || itemCosts[levelIndex] == 4)
                    setLastByte(72);
                else
                if(unlockFlags[slot] == 1 || mode == 11)
                {
                    setLastByte(84);
                } else
                {
                    setLastByte(73);
                    MusicPlayer.updateAll();
                }
            }
            break;

        case 64: // '@'
            if(stateStep == 0)
            {
                stateStep++;
                skipPressed = false;
            } else
            if(stateStep == 1)
            {
                // skipDelay is set to 75 only when that key is down as phase 1 runs.
                if(GameLoop.isKeyPressed(Flags.enabled ? 18 : 19))
                    skipDelay = 75;
                stateStep++;
            }
            // Phase 1 falls into phase 2 on the same frame because this test is not in an else
            // branch.
            if(stateStep == 2)
            {
                setLastByte(65);
                menuCursor = 0;
            }
            break;

        case 65: // 'A'
        {
            if(GameLoop.isKeyPressed(confirmKey) && awaitingAction && hasInput)
            {
                SoundEffects.stopChannels(0);
                SoundEffects.playSound(27, 1, 1);
                previousState = screenId;
                setLastByte(45);
                GameLoop.resetKeys();
                break;
            }
            boolean flag2 = false;
            if(stateStep == 0)
            {
                // firstEvent skips the stage dialogs here and the pre-race dialogs in 68, but the
                // post-race dialogs in 69 always play.
                if(!firstEvent && layerTableA[slot].length > 0)
                {
                    resetMenu(layerTableA[slot]);
                    stateStep++;
                } else
                {
                    flag2 = true;
                }
            } else
            if(stateStep == 1)
                if(!updateMenu(true))
                    drawOverlay();
                else
                    flag2 = true;
            if(flag2)
            {
                setLastByte(68);
                menuCursor = 0;
            }
            break;
        }

        case 68: // 'D'
        {
            if(GameLoop.isKeyPressed(confirmKey) && awaitingAction && hasInput)
            {
                SoundEffects.stopChannels(0);
                SoundEffects.playSound(27, 1, 1);
                previousState = screenId;
                setLastByte(45);
                GameLoop.resetKeys();
                break;
            }
            boolean flag3 = false;
            if(stateStep == 0)
            {
                if(!firstEvent && rowTableB[levelIndex].length > 0)
                {
                    resetMenu(rowTableB[levelIndex]);
                    stateStep++;
                } else
                {
                    flag3 = true;
                }
                // Results and the lost-on-time flag are cleared on entering each event, whether or
                // not it has dialogs.
                for(int j2 = 0; j2 < 10; j2++)
                    offsets2[j2] = 0;

                resetScrollState();
                isPausedFlag = false;
            } else
            if(stateStep == 1)
                if(!updateMenu(true))
                    drawOverlay();
                else
                    flag3 = true;
            if(flag3)
            {
                // -10 marks an unset start time. Any value at or below it is replaced by now minus
                // 1 on next use, so elapsed time is at least 1.
                stageStartMs = -10L;
                setLastByte(71);
                menuCursor = 0;
            }
            break;
        }

        case 69: // 'E'
        {
            if(GameLoop.isKeyPressed(confirmKey) && awaitingAction && hasInput)
            {
                SoundEffects.stopChannels(0);
                SoundEffects.playSound(27, 1, 1);
                previousState = screenId;
                setLastByte(45);
                GameLoop.resetKeys();
                break;
            }
            boolean flag4 = false;
            if(stateStep == 0)
            {
                if(rowTableC[levelIndex].length > 0)
                {
                    resetMenu(rowTableC[levelIndex]);
                    stateStep++;
                } else
                {
                    flag4 = true;
                }
            } else
            if(stateStep == 1)
                if(!updateMenu(true))
                    drawOverlay();
                else
                    flag4 = true;
            if(flag4)
            {
                // Only the last event listed for the entered stage leads to 66; all earlier ones
                // continue through 70.
                if(levelIndex == byteTableB[enteredStage][byteTableB[enteredStage].length - 1])
                    setLastByte(66);
                else
                    setLastByte(70);
                menuCursor = 0;
                clearTask();
            }
            break;
        }

        case 70: // 'F'
            if(stateStep == 0)
            {
                int j1 = byteTableB[slot].length;
                // Moves to the event that follows levelIndex in the stage list. If levelIndex is
                // last or not listed, it stays unchanged. The test k2 < j1 - 1 keeps ++k2 in
                // range.
                for(int k2 = 0; k2 < j1; k2++)
                    if(byteTableB[slot][k2] == levelIndex && k2 < j1 - 1)
                    {
                        levelIndex = byteTableB[slot][++k2];
                        break;
                    }

                stateStep++;
            } else
            if(stateStep == 1)
            {
                // Phase 1 runs on the next frame, so the chosen event loads one frame after it is
                // picked.
                lastChoice = -1;
                initRace(levelIndex);
                setLastByte(68);
                nextEventQueued = true;
            }
            break;

        case 71: // 'G'
            if(stateStep == 0)
            {
                stateStep++;
            } else
            if(stateStep == 1)
            {
                GameLoop.graphics.setColor(0x5d4947);
                GameLoop.graphics.fillRect(0, 468, 854, 12);
                renderScene();
                if(awaitingAction && hasInput)
                    drawSelectedInfo();
                if(cellCounts[slot] == 11)
                    drawHud();
                if(rowTableA[levelIndex][menuCursor] == 262)
                {
                    // blinking frame around the highlighted box
                    int l = GameLoop.elapsedMs % 4;
                    int i = 0;
                    int k = 0;
                    // elapsedMs % 4 picks the colours: 1 uses the first pair, 0 and 2 the second,
                    // and 3 draws nothing.
                    if(l == 1)
                    {
                        i = 0xf81018;
                        k = 0x980820;
                    } else
                    if(l == 0 || l == 2)
                    {
                        i = 0xf8f818;
                        k = 0xe0c323;
                    }
                    if(l != 3)
                    {
                        GameLoop.graphics.setColor(i);
                        GameLoop.fillClipRect(GameLoop.graphics, 4, 5, 4, 5);
                        GameLoop.fillClipRect(GameLoop.graphics, 134, 5, 134, 5);
                        GameLoop.fillClipRect(GameLoop.graphics, 4, 135, 4, 135);
                        GameLoop.fillClipRect(GameLoop.graphics, 134, 135, 134, 135);
                        GameLoop.fillClipRect(GameLoop.graphics, 4, 4, 134, 4);
                        GameLoop.fillClipRect(GameLoop.graphics, 4, 136, 134, 136);
                        GameLoop.fillClipRect(GameLoop.graphics, 3, 5, 3, 135);
                        GameLoop.fillClipRect(GameLoop.graphics, 135, 5, 135, 135);
                        GameLoop.graphics.setColor(k);
                        GameLoop.fillClipRect(GameLoop.graphics, 4, 3, 134, 3);
                        GameLoop.fillClipRect(GameLoop.graphics, 4, 137, 134, 137);
                        GameLoop.fillClipRect(GameLoop.graphics, 2, 5, 2, 135);
                        GameLoop.fillClipRect(GameLoop.graphics, 136, 5, 136, 135);
                        GameLoop.fillClipRect(GameLoop.graphics, 5, 5, 133, 5);
                        GameLoop.fillClipRect(GameLoop.graphics, 5, 135, 133, 135);
                        GameLoop.fillClipRect(GameLoop.graphics, 4, 6, 4, 134);
                        GameLoop.fillClipRect(GameLoop.graphics, 134, 6, 134, 134);
                        GameLoop.fillClipRect(GameLoop.graphics, 3, 4, 3, 4);
                        GameLoop.fillClipRect(GameLoop.graphics, 135, 4, 135, 4);
                        GameLoop.fillClipRect(GameLoop.graphics, 3, 136, 3, 136);
                        GameLoop.fillClipRect(GameLoop.graphics, 135, 136, 135, 136);
                    }
                }
                if(cacheValid)
                    stageStartMs = -10L;
                if(stageStartMs <= -10L)
                    stageStartMs = System.currentTimeMillis() - 1L;
                boolean flag5 = false;
                // 0xffff marks an event with no text. Its hints are skipped and the screen ends at
                // once.
                if(indexTableZ[levelIndex] == 0xffff)
                    flag5 = true;
                else
                {
                    drawHeader(indexTableZ[levelIndex]);
                    fonts[0].setPalette(1);
                    drawScrollingText(GameLoop.graphics, GameLoop.readString(rowTableA[levelIndex][menuCursor]), 1, 427, 280, 848, 240, 3);
                    fonts[1].setPalette(1);
                    if((GameLoop.elapsedMs & 0x1ff) <= 255)
                        drawTextId(66, 1, 427, 395, 33);
                    renderer.queueBox(0, 0, 854, 480, 0, -5, 0, 0, false);
                    if(GameLoop.isKeyPressed(confirmKey))
                    {
                        if(awaitingAction && hasInput)
                        {
                            SoundEffects.stopChannels(0);
                            SoundEffects.playSound(27, 1, 1);
                            previousState = screenId;
                            setLastByte(45);
                            GameLoop.resetKeys();
                        }
                    } else
                    if(GameLoop.isKeyPressed(5) || GameLoop.isKeyPressed(11))
                    {
                        // Each press steps to the next hint, and passing the last one ends the
                        // screen.
                        flag5 = ++menuCursor >= rowTableA[levelIndex].length;
                        SoundEffects.playSound(11, 1, 1);
                    }
                }
                if(flag5)
                {
                    stageStartMs = -10L;
                    menuCursor = 0;
                    // Unlocked stops and mode 11 start the race on 84. Mode 3, and modes 8 and 4
                    // when not unlocked, go through 72. All others get the countdown on 73 with
                    // its first beep.
                    if(unlockFlags[slot] == 1 || mode == 11)
                        setLastByte(84);
                    else
                    if(mode == 3 || mode == 8 && unlockFlags[slot] != 1 || mode == 4 && unlockFlags[slot] != 1)
                    {
                        setLastByte(72);
                    } else
                    {
                        setLastByte(73);
                        SoundEffects.stopChannels(1);
                        SoundEffects.playSound(19, 1, 1);
                    }
                }
            }
            break;

        case 72: // 'H'
            // The first frame only records the start time. updateFadeIn's result is used from the
            // next frame on.
            if(stageStartMs <= -10L)
            {
                stageStartMs = System.currentTimeMillis() - 1L;
                updateFadeIn();
                break;
            }
            if(updateFadeIn())
            {
                if(unlockFlags[slot] == 1 && mode != 3 && mode != 8)
                {
                    setLastByte(84);
                } else
                {
                    setLastByte(73);
                    SoundEffects.stopChannels(1);
                    SoundEffects.playSound(19, 1, 1);
                }
                stageStartMs = -10L;
                initCamera(player, 0);
            }
            drawSelectedInfo();
            if(GameLoop.isKeyPressed(confirmKey) && awaitingAction && hasInput)
            {
                SoundEffects.stopChannels(0);
                SoundEffects.playSound(27, 1, 1);
                previousState = screenId;
                setLastByte(45);
                GameLoop.resetKeys();
            }
            break;

        case 73: // 'I'
        {
            renderScene();
            drawSelectedInfo();
            if(GameLoop.isKeyPressed(confirmKey) && awaitingAction && hasInput)
            {
                SoundEffects.stopChannels(0);
                SoundEffects.playSound(27, 1, 1);
                previousState = screenId;
                // Thread.sleep can throw InterruptedException, which update passes on to its
                // caller.
                Thread.sleep(100L);
                setLastByte(45);
                GameLoop.resetKeys();
                break;
            }
            if(cacheValid)
                stageStartMs = System.currentTimeMillis();
            if(stageStartMs <= -10L)
                stageStartMs = System.currentTimeMillis() - 1L;
            // A zero stepElapsed marks the first frame; starting it at 1 keeps this test from
            // firing again.
            if(stepElapsed == 0)
            {
                stageStartMs = System.currentTimeMillis() - 1L;
                stepElapsed = 1;
            }
            // The countdown runs on summed frameDelta, not on wall time. stageStartMs is rewritten
            // every frame below and plays no part in this timing.
            stepElapsed += GameLoop.frameDelta;
            stageStartMs = System.currentTimeMillis();
            // lastStepMs holds the previous frame's total, so each beep fires once, on the frame
            // that crosses 1000, 2000 or 3000. If one frame crosses both 2000 and 3000, only sound
            // 19 plays, because the 3000 test sits in the else branch.
            if(lastStepMs < 1000L && stepElapsed >= 1000 || lastStepMs < 2000L && stepElapsed >= 2000)
            {
                SoundEffects.stopChannels(1);
                SoundEffects.playSound(19, 1, 1);
            } else
            if(lastStepMs < 3000L && stepElapsed >= 3000)
            {
                SoundEffects.stopChannels(1);
                SoundEffects.playSound(20, 1, 1);
            }
            lastStepMs = stepElapsed;
            stateStep++;
            // Mode 1 leaves for screen 84 on the first frame without drawing a countdown.
            if(stepElapsed >= 3000 || mode == 1)
            {
                setLastByte(84);
                stageStartMs = -10L;
                stepElapsed = 0;
            } else
            {
                // i4 is the countdown step 0..2 and i3 is the progress within that second, scaled
                // by toFixed(1)/600. At stepElapsed 1300, i4 is 1 and i3 is toFixed(1)*300/600,
                // half of toFixed(1).
                int i3 = GameLoop.toFixed(1) * stepElapsed / 600;
                int i4 = 0;
                if(stepElapsed > 2000)
                {
                    i3 = GameLoop.toFixed(1) * (stepElapsed - 2000) / 600;
                    i4 = 2;
                } else
                if(stepElapsed > 1000)
                {
                    i3 = GameLoop.toFixed(1) * (stepElapsed - 1000) / 600;
                    i4 = 1;
                }
                drawSprite(i4, i3, 427, 240, 0, 0);
            }
            break;
        }

        case 74: // 'J'
        {
            // fadeStep 0 clears the screen and sets loadStepDone, so fadeStep becomes 1 in the
            // same frame. It then rises by at most one per frame and stops at 13, and the inner
            // switch never sees 0.
            if(fadeStep == 0)
            {
                SoundEffects.stopChannels(0);
                GameLoop.setFillColor(0);
                GameLoop.setClip(0, 0, 854, 480);
                GameLoop.fillRectangle(0, 0, 854, 480);
                loadStepDone = true;
            }
            if(fadeStep < 13 && loadStepDone)
            {
                fadeStep++;
                loadStepDone = false;
            }
            drawProgressScreen(fadeStep, 12, true, fadeStep == 13);
            // steps that leave the whole screen switch keep loadStepDone as they set it
            switch(fadeStep)
            {
            case 1: // '\001'
                itemList = new Racer[spriteTable.length];
                menuItemsAlt = new Racer[spriteTable.length];
                break;

            case 2: // '\002'
                // Preview cars are built in two halves over steps 2 and 3. Each index gets a
                // Racer(0) and a Racer(1) from the same sprite data.
                for(int j3 = 0; j3 < spriteTable.length / 2; j3++)
                {
                    itemList[j3] = new Racer(0);
                    readSpriteData(spriteTable[j3][0], itemList[j3]);
                    itemList[j3].palette = 0;
                    menuItemsAlt[j3] = new Racer(1);
                    readSpriteData(spriteTable[j3][0], menuItemsAlt[j3]);
                }

                loadStepDone = true;
                break screenSwitch;

            case 3: // '\003'
                for(int k3 = spriteTable.length / 2; k3 < spriteTable.length; k3++)
                {
                    itemList[k3] = new Racer(0);
                    readSpriteData(spriteTable[k3][0], itemList[k3]);
                    itemList[k3].palette = 0;
                    menuItemsAlt[k3] = new Racer(1);
                    readSpriteData(spriteTable[k3][0], menuItemsAlt[k3]);
                }

                loadStepDone = true;
                break screenSwitch;

            case 4: // '\004'
                itemIndex = heroStars;
                loadStepDone = true;
                // frameTable rows hold car ids at odd indices, and the matching index halved is
                // stored: an id at index 5 gives 2. If baseSpeed is not found, both cars keep the
                // values from steps 2 and 3.
                for(int l3 = 1; l3 < frameTable[itemIndex].length; l3 += 2)
                    if(frameTable[itemIndex][l3] == baseSpeed && (l3 & 1) != 0)
                    {
                        itemList[itemIndex].palette = l3 >> 1;
                        menuItemsAlt[itemIndex].palette = l3 >> 1;
                        break;
                    }

                break screenSwitch;

            case 5: // '\005'
                GameLoop.loadResource("/20");
                loadSpriteSlot(31, true);
                loadSpriteSlot(32, true);
                break;

            case 6: // '\006'
                loadSpriteSlot(33, true);
                break;

            case 7: // '\007'
                loadStepDone = true;
                // Sprite slots are reloaded in thirds over steps 7, 8 and 9. With 9 rows, these
                // are rows 0..2, 3..5 and 6..8.
                for(int i4 = 0; i4 < spriteTable.length / 3; i4++)
                {
                    int k = spriteTable[i4][1];
                    releaseSprite(k);
                    loadSpriteSlot(k, false);
                }

                break screenSwitch;

            case 8: // '\b'
                loadStepDone = true;
                for(int j4 = spriteTable.length / 3; j4 < (spriteTable.length << 1) / 3; j4++)
                {
                    int l = spriteTable[j4][1];
                    releaseSprite(l);
                    loadSpriteSlot(l, false);
                }

                break screenSwitch;

            case 9: // '\t'
                loadStepDone = true;
                for(int l4 = (spriteTable.length << 1) / 3; l4 < spriteTable.length; l4++)
                {
                    int i1 = spriteTable[l4][1];
                    releaseSprite(i1);
                    loadSpriteSlot(i1, false);
                }

                break screenSwitch;

            case 10: // '\n'
                GameLoop.closeStream();
                break;

            case 11: // '\013'
                GameLoop.collectGarbage();
                break;

            case 12: // '\f'
                GameLoop.collectGarbage();
                break;

            case 13: // '\r'
                // Step 13 repeats every frame until key 5 or 11 is pressed, since fadeStep cannot
                // pass 13.
                if(GameLoop.isKeyPressed(5) || GameLoop.isKeyPressed(11))
                {
                    applyPendingScreen();
                    upgradeCursor = 0;
                    fadeStep = 0;
                }
                break;

            default:
                break screenSwitch;
            }
            // Steps that only break the inner switch arrive here and count as finished, so the
            // next frame moves on.
            loadStepDone = true;
            break;
        }

        case 75: // 'K'
            advanceStage();
            break;

        case 76: // 'L'
            if(stateStep == 0)
            {
                stateStep++;
                setOverrides(upgradeOptions);
            }
            if(cursorMoved[focusIndex])
            {
                cursorMoved[focusIndex] = false;
                upgradeCursor = cursorPositions[focusIndex];
                drawOrbitMenu(116);
                drawSelectedInfo();
                cursorMoved[focusIndex] = true;
                drawHighlighted(7, cursorPositions[focusIndex]);
            }
            drawItems();
            handleMenuInput();
            break;

        case 77: // 'M'
            drawUnitList();
            break;

        case 78: // 'N'
            drawUpgradeList();
            break;

        case 83: // 'S'
            GameLoop.setFillColor(0);
            fillRect(0, 0, 854, 480);
            GameLoop.fillRectangle(0, 0, 854, 480);
            // fadeAlpha counts down by frameStep. The respawn below runs once, on the frame it
            // drops below 0.
            if((fadeAlpha -= frameStep) < 0)
            {
                resetLifeTimes();
                player.posX = baseY + (camHeight << 2);
                // Moves the player forward in steps of 2048 until its cell is free. This loop
                // never ends if every cell stays occupied.
                while(isPassable2(player.trackIndex, player.trackPos))
                    player.advance(2048);
                player.speed = 0;
                player.age = 0;
                player.hitThisFrame = false;
                player.drifting = false;
                player.actionCooldown = 0;
                if(mode != 9)
                    player.setFastSpeed();
                // On stage types 9 and 10, the race is marked finished right after the respawn.
                if(cellCounts[slot] == 9 || cellCounts[slot] == 10)
                {
                    isFinished2 = true;
                    endFlag = true;
                    eventCode = 4;
                    altLevelValue = 4;
                }
                GameLoop.resetKeys();
                applyPendingScreen();
            }
            break;

        case 84: // 'T'
            overlayMode = 1;
            overlayOffset = 0;
            if(stateStep == 0)
                stateStep++;
            else
            if(stateStep == 1)
            {
                renderer.clearEntries();
                // avgTick is measured once: frame deltas are summed over 101 frames and the mean
                // is stored as a byte, so 3333 over 101 gives 33. A mean of 0 keeps the measuring
                // going, and means over 127 wrap in the cast.
                if(avgTick == 0)
                {
                    totalTicks += GameLoop.frameDelta;
                    if(++tickCount > 100)
                        avgTick = (byte)(int)(totalTicks / tickCount);
                }
                if(mode == 1 && !introShown)
                    setLastByte(56);
                if(dimTimer > 0L)
                    dimTimer -= GameLoop.toFixed(GameLoop.frameDelta) / 1000;
                if(banner > 0)
                {
                    if((banner -= frameStep) <= 0)
                    {
                        banner = 0;
                        dirtyFlag = true;
                        slowMotion = false;
                        haltRequested = false;
                    } else
                    {
                        // While the banner counts down, frameStep is halved for everything after
                        // this point in the frame: the bonus ramp, cars, camera, HUD and messages.
                        // That halving is what slowMotion marks. With frameStep 8 the cars advance
                        // by 4.
                        frameStep /= 2;
                        slowMotion = true;
                    }
                }
                if(bonusTarget > 0)
                {
                    // bonusLevel rises by roundFixed(frameStep*600) per frame until it reaches
                    // bonusTarget, which is then cleared. Without a target it decays by
                    // roundFixed(frameStep*100) and stops at 0.
                    if((bonusLevel += GameLoop.roundFixed(frameStep * 600)) >= bonusTarget)
                    {
                        bonusLevel = bonusTarget;
                        bonusTarget = 0;
                    }
                } else
                if(bonusLevel > 0 && (bonusLevel -= GameLoop.roundFixed(frameStep * 100)) < 0)
                    bonusLevel = 0;
                if(flashTimer > 0)
                {
                    GameLoop.setClip(0, 0, 854, 480);
                    GameLoop.setFillColor(0);
                    GameLoop.fillRectangle(0, 0, 854, 480);
                }
                updateCars(frameStep);
                // updateCars can move the game to another screen. Returning here skips the rest of
                // this race frame, and also skips the music worker and the sfx cooldown step at
                // the end of update for this frame.
                if(screenId != 84)
                    return;
                updateCameraY(frameStep);
                initRandomSeeds();
                renderScene();
                drawHud();
                if(hudTimer > 0 && (hudTimer -= frameStep) < 0)
                    hudTimer = 0;
                dirtyFlag = false;
                updateMessage(frameStep);
                // inputLocked clears on any frame where comboCount differs from currentRow.
                if(player.trackPos != player.currentRow)
                    rowLocked = false;
                if(mode == 1 && !rowLocked)
                    for(int k2 = 0; k2 < unitCount; k2++)
                    {
                        byte byte0 = activeSegments[k2];
                        byte byte1 = byteTableB[byte0][0];
                        // A stop counts when it is not flagged 1, or when it is the current
                        // event's stop. Stops flagged 4 are ignored.
                        if(unlockFlags[byte0] != 1 || baseMode == eventTable[eventIndex][1] && k2 == nextStage && flagF)
                        {
                            if(unlockFlags[byte0] == 4)
                                continue;
                            int k1;
                            if(player.facingBack)
                                k1 = circuitLength[player.trackIndex] - 1 - indexTableM[byte1];
                            else
                                k1 = indexTableM[byte1];
                            // The stop window is 6 cells either side of the stop, mirrored when
                            // facing back. The lower end is clamped to -9 and the upper to
                            // circuitLength + 9. Facing back on a 100-cell circuit, a stop at 20
                            // becomes 79 with window 73..85.
                            int j1 = k1 - 6;
                            if(j1 < -10)
                                j1 = -9;
                            if((k1 += 6) > circuitLength[player.trackIndex] + 10)
                                k1 = (circuitLength[player.trackIndex] + 10) - 1;
                            if(indexTableL[byte1] == player.trackIndex && player.trackPos >= j1 && player.trackPos <= k1)
                            {
                                boolean flag6 = unlockFlags[byte0] == 1;
                                // Stops flagged 3 do not end the loop; they set boosting and
                                // unitFaction for the faction prompt.
                                if(unlockFlags[byte0] == 3)
                                {
                                    boosting = true;
                                    unitFaction = findEntryIndex(labelIds[byte0]);
                                    continue;
                                }
                                if(!isBlocked(k2) && (!flag6 || !altFlag))
                                {
                                    // Setting messageTimer to Integer.MAX_VALUE keeps hint 47 from
                                    // being queued again here until messageTimer is lowered.
                                    if(cameraOffset != 47 && messageTimer <= 0)
                                    {
                                        queueAction(47);
                                        messageTimer = Integer.MAX_VALUE;
                                    }
                                    // Releasing key 17 picks the stop and locks input until the
                                    // player's row changes.
                                    if(GameLoop.isKeyReleased(17))
                                    {
                                        selectedSlot = byte0;
                                        dirtyFlag = true;
                                        setLastByte(60);
                                        rowLocked = true;
                                    }
                                    break;
                                }
                                continue;
                            }
                            if(cameraOffset == 47)
                                resetScrollState();
                        }
                    }

                if(boosting && factionDelay < 0)
                    setLastByte(62);
                // A trigger fires when the player's circuit and segment match this level's next
                // trigger; level 0 is excluded. Kind 19 is handled inline and only advances
                // counter, while other kinds go to prepareSegment.
                if(spanC[levelIndex] != null && levelIndex != 0 && spanC[levelIndex].length >= counter + 1 && screenId == 84 && (spanD[levelIndex][counter] == player.trackIndex && spanE[levelIndex][counter] == player.cellY && !isFinished3))
                {
                    if(spanC[levelIndex][counter] == 19)
                    {
                        if(mode == 18 && entities[0].charging && entities[0].hasGem && entities[0].state == 11)
                            entities[0].state = 19;
                        counter++;
                    } else
                    {
                        prepareSegment();
                    }
                }
                if(player.cellY != player.lastColumn)
                    (new StringBuilder()).append("Current Segment ").append(player.cellY).append(" Circuit: ").append(player.trackIndex).append(" SegXOn: ").append(player.posX).append(" pLife: ").append(player.baseSpeed);
                // lastFocusValue is replayed each time timeOfDayTick reaches 0, once every 21
                // frames.
                if(timeOfDayTick == 0)
                    onKeyReleased(lastFocusValue);
            }
            break;

        case 87: // 'W'
            advanceBoot();
            break;

        case 88: // 'X'
            runScript();
            break;

        case 89: // 'Y'
        {
            if(stateStep == 0)
            {
                // Phase 0 draws the road into an off-screen image by swapping GameLoop.graphics
                // and then restoring it. That image is then shown under a whitening overlay.
                transitionSprite = null;
                whiteFade = 0;
                transitionImage = GameLoop.createBlankImage(854, 480);
                Graphics savedGraphics = GameLoop.graphics;
                GameLoop.graphics = GameLoop.createGraphics(transitionImage);
                renderScene();
                haltRequested = true;
                mapOffsetY = 30;
                GameLoop.graphics = savedGraphics;
            }
            stateStep++;
            GameLoop.drawImage(GameLoop.graphics, transitionImage, 0, 0, 20);
            GameLoop.setClipRect(GameLoop.graphics, 0, 0, 854, 480);
            boolean faded;
            // whiteFade grows by 16 per frame. Frames 1 to 15 draw 16..240, and frame 16 reaches
            // 256, fills the screen white, drops the image and moves on.
            if((whiteFade += 16) < 255)
            {
                drawBar(0, 0, 854, 480, whiteFade, 0xffffff);
                faded = false;
            } else
            {
                GameLoop.graphics.setColor(0xffffff);
                GameLoop.fillClipRegion(GameLoop.graphics, 0, 0, 854, 480);
                transitionImage = null;
                faded = true;
            }
            if(faded)
                applyPendingScreen();
            break;
        }

        case 90: // 'Z'
            if(stateStep == 0)
            {
                stateStep++;
                markFieldDirty(0);
            }
            if(cursorMoved[0] || idleFrames < 6)
            {
                renderScene();
                fillRect(0, 0, 854, 480);
                drawItem(6, 20, cursorPositions[0], false);
            }
            readKeyDirection();
            if(dialogResult == 6)
            {
                SoundEffects.playSound(12, 1, 1);
                hintShown = true;
                updateLevelState(false);
                setLastByte(30);
            } else
            if(dialogResult == 7)
            {
                setLastByte(64);
                menuCursor = 0;
                SoundEffects.playSound(10, 1, 1);
            }
            break;

        case 94: // '^'
            setLastByte(84);
            break;

        case 97: // 'a'
            if(Sprite2.isDone())
            {
                SoundEffects.updateSound();
                Sprite2.release();
                setLastByte(6);
            }
            break;

        default:
            break;
        }
        MusicPlayer.startWorker();
        // sfxCooldown counts down by one per frame and stops at 0.
        if(SoundEffects.sfxCooldown > 0)
            SoundEffects.sfxCooldown--;
    }

    private int lastY = 0;
    private int lastX = 0;

    @Override
    protected final void pause() {
        super.pause();
        // Every focus slot is marked as moved. The null check covers a pause before the array
        // exists.
        if (GameScreen.cursorMoved != null) {
            for (int i = 0; i < GameScreen.cursorMoved.length; ++i) {
                GameScreen.cursorMoved[i] = true;
            }
        }
    }

    @Override
    protected final void resume() {
        GameLoop.collectGarbage();
        GameScreen.dirtyFlag = true;
        // On these screens a resume remembers the current screen and switches to 45. Held keys are
        // reset so no key carries over.
        if (GameScreen.screenId == 65 ||
                GameScreen.screenId == 72 ||
                GameScreen.screenId == 73 ||
                GameScreen.screenId == 56 ||
                GameScreen.screenId == 68 ||
                GameScreen.screenId == 71 ||
                GameScreen.screenId == 84 ||
                GameScreen.screenId == 88 ||
                GameScreen.screenId == 84 ||
                GameScreen.screenId == 65 ||
                GameScreen.screenId == 69) {
            GameScreen.previousState = GameScreen.screenId;
            setLastByte(45);
            GameLoop.resetKeys();
        }
        super.resume();
    }

    @Override
    public final void setResultFromArray(final ActionListener s, final PointerEventListener[] array, final boolean b) {
        final int[] a = array[0].getPoints();
        // Takes the last value of the first listener. An empty array or empty value list throws.
        GameScreen.resultValue = a[a.length - 1];
    }

    @Override
    public final int getFrame() {
        return GameScreen.screenId;
    }

    @Override
    public final int getLength() {
        // The focused cursor position is reported only while the banner is shown, and 0 otherwise.
        if (GameScreen.hasBanner) {
            return GameScreen.cursorPositions[GameScreen.focusIndex];
        }
        return 0;
    }

    @Override
    protected final void onKeyPressed(int n) {
        if (!GameScreen.inputBusy) {
            if (82 == n) {
                GameScreen.lastKeyCode = n;
                if (GameScreen.screenId != 69 &&
                        GameScreen.screenId != 65 &&
                        GameScreen.screenId != 56 &&
                        GameScreen.screenId != 68 &&
                        GameScreen.screenId != 71 &&
                        GameScreen.screenId != 84 &&
                        GameScreen.screenId != 73 &&
                        GameScreen.screenId != 72 &&
                        GameScreen.screenId != 88) {
                    if (GameScreen.screenId == 45) {
                        setLastByte(40);
                    }
                } else {
                    // On screens 69, 65, 56, 68, 71, 84, 73, 72 and 88 the menu key is passed on
                    // as -6, so the back-key block below does not run for it.
                    n = -6;
                }
                // Further presses are ignored until onKeyReleased clears this flag, so holding the
                // key yields one press.
                GameScreen.inputBusy = true;
            }
            if (4 == n) {
                // Screen 21 only hands the back key to the activity when lastKey is 2.
                if (GameScreen.screenId == 2 ||
                        GameScreen.screenId == 2 ||
                        GameScreen.screenId == 10 ||
                        GameScreen.screenId == 11 ||
                        GameScreen.screenId == 12 ||
                        GameScreen.screenId == 13 ||
                        GameScreen.screenId == 14 ||
                        (GameScreen.screenId == 21 && GameScreen.lastKey == 2)) {
                    // This path returns before super.onKeyPressed, so the busy flag is cleared
                    // here or the next key would be ignored.
                    GameScreen.inputBusy = false;
                    GameActivity.instance.onBackKey();
                    return;
                }
                if (GameScreen.screenId != 69 &&
                        GameScreen.screenId != 65 &&
                        GameScreen.screenId != 56 &&
                        GameScreen.screenId != 68 &&
                        GameScreen.screenId != 71 &&
                        GameScreen.screenId != 84 &&
                        GameScreen.screenId != 73 &&
                        GameScreen.screenId != 72 &&
                        GameScreen.screenId != 88) {
                    if (GameScreen.screenId == 45) {
                        GameScreen.pendingExit2 = true;
                        GameScreen.nextSceneId = 23;
                        // From screen 45, back goes to 46 and remembers 23 as the next scene.
                        setLastByte(46);
                    } else if (GameScreen.screenId != 46 && GameScreen.screenId != 27 && GameScreen.screenId != 15 && ((GameScreen.screenId != 78 || GameScreen.menuCursor4 == -1) && (GameScreen.screenId != 77 || GameScreen.menuCursor4 == -1) && GameScreen.screenId != 54 && GameScreen.screenId != 90 && GameScreen.screenId != 62)) {
                        // On all other screens the back key is passed on as -7.
                        n = -7;
                    } else {
                        if (GameScreen.screenId == 46 || GameScreen.screenId == 54) {
                            // Leaving screens 46 or 54 this way drops the countdown's elapsed
                            // time, the bonus, the boss and the eaten flag.
                            GameScreen.stepElapsed = 0;
                            GameScreen.hasBonus = false;
                            GameScreen.boss.active = false;
                            Racer.raceOver = false;
                        }
                        // This runs before inputBusy is set, so the nested onKeyPressed(-6) is
                        // still handled. Then 4 itself reaches super.
                        setChannelPan(0, -6, 0);
                    }
                } else {
                    n = -6;
                }
                GameScreen.inputBusy = true;
            }
            super.onKeyPressed(n);
        }
    }

    @Override
    public final void onKeyReleased(final int n) {
        GameScreen.inputBusy = false;
        super.onKeyReleased(n);
    }

    @Override
    public final void onPointerPressed(final int n, final int n2) {
        // This point is the drag origin used by setChannelLoop. The renderer gets action 1 here, 3
        // on drag (held) and 2 on release, as EffectLayer.update reads them.
        this.lastX = n;
        this.lastY = n2;
        GameScreen.renderer.setPosition(n, n2, 1);
        Sprite2.pointerPressed(n, n2);
    }

    @Override
    public final void playChannel(final int n, final int n2, final int n3) {
        switch (n) {
            case 0: {
                GameScreen.cursorMoved[GameScreen.focusIndex] = true;
                break;
            }
            case 1: {
                GameScreen.cursorMoved[GameScreen.focusIndex] = true;
                GameScreen.cursorPositions[GameScreen.focusIndex] = n2;
                GameScreen.dirty = true;
                break;
            }
            case 2: {
                // When focus moves to a different value, the previous key is released first, so at
                // most one focus-driven key is down.
                if (GameScreen.focusTracked && GameScreen.lastFocusValue != n2) {
                    this.onKeyReleased(GameScreen.lastFocusValue);
                }
                // A value of 1 in n3 records focus without pressing the key.
                if (n3 != 1) {
                    this.onKeyPressed(n2);
                }
                GameScreen.focusTracked = true;
                GameScreen.lastFocusValue = n2;
                break;
            }
            case 5: {
                GameScreen.actionCount = n2;
                break;
            }
            case 8: {
                GameScreen.dragState = n2;
                break;
            }
            case 9: {
                GameScreen.dirty = true;
                if (n2 == 0) {
                    GameScreen.promptSelection = true;
                    break;
                }
                GameScreen.promptSelection = false;
                break;
            }
        }
    }

    @Override
    public final void onPointerDragged(final int n, final int n2) {
        GameScreen.renderer.setPosition(n, n2, 3);
        Sprite2.pointerDragged(n, n2);
    }

    @Override
    public final void onPointerReleased(final int n, final int n2) {
        GameScreen.renderer.setPosition(n, n2, 2);
        Sprite2.pointerReleased(n, n2);
    }

    @Override
    public final void setChannelLevel(final int n, final int n2, final int n3) {
        switch (n) {
            case 0: {
                GameScreen.cursorMoved[GameScreen.focusIndex] = true;
                break;
            }
            // There is no break, so this case also runs case 9 and clears dirty.
            case 1: {
                GameScreen.cursorMoved[GameScreen.focusIndex] = true;
            }
            case 9: {
                GameScreen.dirty = false;
                break;
            }
            case 5: {
                // Restores the list offset from the selected item's palette. Case 5 of
                // setChannelPan writes that field.
                GameScreen.actionCount = GameScreen.itemList[GameScreen.itemIndex].palette;
                break;
            }
            case 8: {
                GameScreen.dragState = -1;
                GameScreen.inTransition = false;
                break;
            }
        }
    }

    @Override
    public final void setChannelPan(final int n, final int n2, final int n3) {
        switch (n) {
            case 0: {
                this.onKeyPressed(n2);
                this.pushValue(n2);
                // Confirming with -7 on layer 13 of screen 45 sets exitRequested and moves to
                // screen 40.
                if (n2 == -7 && GameScreen.currentLayer == 13 && GameScreen.screenId == 45) {
                    GameScreen.exitRequested = true;
                    setLastByte(40);
                } else if (GameScreen.awaitingAction && GameScreen.hasInput && !GameScreen.isFinished2 && GameScreen.screenId == 84 && n2 == -6) {
                    // On screen 84, -6 stops all sounds, plays 27, remembers the screen and opens
                    // 45.
                    SoundEffects.stopChannels(0);
                    SoundEffects.playSound(27, 1, 1);
                    GameScreen.previousState = GameScreen.screenId;
                    setLastByte(45);
                    GameLoop.resetKeys();
                }
                break;
            }
            case 1: {
                // Releasing on the already focused cursor position counts as a select (-5).
                if (GameScreen.cursorPositions[GameScreen.focusIndex] == n2) {
                    this.onKeyPressed(-5);
                    this.pushValue(-5);
                    break;
                }
                break;
            }
            case 2: {
                // A value of 1 in n3 presses the key. Any other value releases it. Either way
                // focus tracking ends.
                if (n3 == 1) {
                    this.onKeyPressed(n2);
                    this.pushValue(n2);
                } else {
                    this.onKeyReleased(n2);
                }
                GameScreen.focusTracked = false;
                break;
            }
            case 4: {
                if (n2 == 0) {
                    setLastByte(15);
                    break;
                }
                // Any value other than 0 goes to screen 22 and resets the third cursor slot.
                setLastByte(22);
                GameScreen.cursorPositions[2] = 0;
                break;
            }
            case 5: {
                GameScreen.itemList[GameScreen.itemIndex].palette = n2;
                GameScreen.renderer.clearEntries();
                break;
            }
            case 6: {
                this.onKeyPressed(-6);
                this.pushValue(-6);
                GameScreen.cursorMoved[GameScreen.focusIndex] = true;
                break;
            }
            case 8: {
                GameScreen.dragState = n2;
                // Only a value other than -1 starts a transition. setChannelLevel case 8 resets
                // both fields.
                if (n2 != -1) {
                    GameScreen.inTransition = true;
                    break;
                }
                break;
            }
            case 9: {
                if (n2 == 0) {
                    GameScreen.dialogResult = 6;
                    break;
                }
                GameScreen.dialogResult = 7;
                break;
            }
            case 10: {
                // The count is capped at 10. From 10, the increment gives 11 and it is set back to
                // 10.
                if (++GameScreen.pressCount > 10) {
                    GameScreen.pressCount = 10;
                }
                break;
            }
            case 11: {
                GameScreen.renderer.clearEntries();
                if (n2 == 1) {
                    GameScreen.inMenu = true;
                } else {
                    GameScreen.inMenu = false;
                }
                GameScreen.dragCount = 0;
                break;
            }
        }
    }

    @Override
    public final void setChannelLoop(final int n, final int n2, final int n3) {
        switch (n) {
            case 3: {
                // Each drag event where the pointer did not move up lowers drawY by 3.
                if (this.lastY <= GameScreen.renderer.posY) {
                    GameScreen.drawY -= 3;
                }
                this.lastY = GameScreen.renderer.posY;
                break;
            }
            case 7: {
                // Only moves of more than 10 pixels count as a drag
                if (GameLoop.absInt(GameScreen.renderer.posX - this.lastX) > 10) {
                    GameScreen.renderer.active = true;
                    GameScreen.deltaX = GameScreen.renderer.posX - this.lastX;
                    // The origin moves only when the threshold is crossed, so small moves add up.
                    // From lastX 100, moves to 104, 108 and 112 give deltaX 12 at 112.
                    this.lastX = GameScreen.renderer.posX;
                }
                if (GameLoop.absInt(GameScreen.renderer.posY - this.lastY) > 10) {
                    GameScreen.renderer.active = true;
                    GameScreen.deltaY = GameScreen.renderer.posY - this.lastY;
                    this.lastY = GameScreen.renderer.posY;
                }
                GameScreen.renderer.clearEntries();
                break;
            }
        }
    }

    static int subState;
    static int selectedOption;
    static int menuCursor;
    static int[] scoreValues;
    static int timerValue;
    static boolean pausedFlag;
    static boolean optionFlag;
    static boolean resumeFlag;
    static int cellCount;
    static int stageValue;
    static boolean highlightFlag;
    private static int currentEdgeY;
    static int scrollSpeed;

    /**
     * Bit i of flagBits3: for flagBits3 = 5, bits 0 and 2 are set. The short is sign-extended, so
     * any i of 15 or more returns bit 15.
     */
    private static boolean isFlagSet3(int i) {
        return (flagBits3 >> i & 0x1) == 1;
    }

    /**
     * Loading runs one step per call, driven by fadeStep 0..6. The last step sets fadeStep back to
     * 0 so a later stage change starts again with the cleared screen.
     */
    private static void advanceStage() {
        if (fadeStep == 0) {
            SoundEffects.stopChannels(0);
            GameLoop.setColor(0);
            GameLoop.fillRectangle(0, 0, 854, 480);
        }

        // The bar is drawn with the value before the increment, so the switch below sees 1..6. The
        // total is 30 when the pending stage differs from the current faction, otherwise 6.
        drawProgressScreen(1 + fadeStep++, pendingStage != currentFaction ? 30 : 6, false, false);

        switch (fadeStep) {
            case 1:
                fonts[1].setPalette(0);
                fonts[0].setPalette(0);
                break;
            case 2:
                startFacing = colorIndex[levelIndex];
                pathMax = indexTableM[levelIndex];
                lastChoice = indexTableL[levelIndex];

                // pathMax is kept in 1 .. circuitLength - 1 of the chosen circuit, e.g. length 40
                // and 55 become 39. isPlayerAtMark compares depths against it.
                if (pathMax <= 0) {
                    pathMax = 1;
                } else if (pathMax >= circuitLength[lastChoice]) {
                    pathMax = circuitLength[lastChoice] - 1;
                }

                // levelIndex is read above before being zeroed here, so initRace in step 5
                // always receives 0.
                pathLength = 0;
                levelIndex = 0;
                slot = 0;
                stateStep = 0;
                // Each type uses two columns in frameTable, and the odd one holds the start value:
                // palette 3 reads column 7.
                int index = itemList[itemIndex].palette << 1;
                int aisle = 1 + index;
                player.palette = frameTable[itemIndex][aisle];
                focusCar = baseSpeed = player.palette;
                break;
            case 3:
                // Released here so the garbage collection in step 5 can reclaim them.
                sprites[31] = null;
                sprites[32] = null;
                sprites[33] = null;
                break;
            case 4:
                for (int i = 0; i < spriteTable.length ; i++) {
                    itemList[i] = null;
                    menuItemsAlt[i] = null;
                }

                // itemList is read in step 2, so it must be kept until here.
                itemList = null;
                menuItemsAlt = null;
                break;
            case 5:
                // Only on a type change: a player of the old kind switches kind and raises
                // Racer.pendingExit, and the new type's sprite data is read from column 0 of its
                // spriteTable row.
                if (activeSlot != itemIndex) {
                    if (player.kind == activeSlot) {
                        player.kind = itemIndex;
                        Racer.activationActive = true;
                    }

                    activeSlot = heroStars = itemIndex;
                    readSpriteData(spriteTable[heroStars][0], player);
                }

                loadSprites();
                initRace(levelIndex);
                saveGame();
                pendingExit = true;
                GameLoop.collectGarbage();
                break;
            case 6:
                if (exitCode == 1) {
                    // keep the previous state across the switch
                    int temp = previousState;
                    setLastByte(45);
                    previousState = temp;
                } else {
                    setLastByte(40);
                }

                exitCode = 0;
                fadeStep = 0;
                break;
        }
    }

    /**
     * Sets the vertical position labelIndexA from the player's speed within its current speed
     * band.
     */
    private static void updateCameraY(int par1) {
        int targetTop = barBottom;
        int targetBot = barTop;
        labelIndexA = targetBot;
        int i = player.bandIndex;

        // Clamped to 1 so attackStats[i - 1] exists.
        if (i < 1) {
            i = 1;
        }

        int low = player.attackStats[i - 1];
        int high = player.attackStats[i];

        // Above band 1 the lower bound moves halfway down to the previous threshold: thresholds
        // 100 and 200 give low = 150.
        if (i > 1) {
            low -= (low - player.attackStats[i - 2]) / 2;
        }

        // Maps speed linearly from low..high onto 0..(barBottom - barTop). With a span of 100, low
        // 150, high 250 and speed 200 this gives 50. high must differ from low or the division
        // throws.
        int pp = (player.speed - low) * (targetTop - targetBot) / (high - low);

        if (pp > targetTop - targetBot) {
            pp = targetTop - targetBot;
        }

        labelIndexA = targetBot + (pp < 0 ? 0 : pp);
        // Moves from labelIndexB towards the target by a weight of par1 * 5, clamped to 0 ..
        // FIXED_ONE, so the result stays between the two.
        int v = GameLoop.roundFixed(
                GameLoop.minInt(GameLoop.maxInt(par1 * 5, 0), GameLoop.FIXED_ONE) * (labelIndexA - labelIndexB));
        labelIndexA = labelIndexB + v;

        // In the nitro phases (actionPhase 3 and above) a wobble of (frameCounter2 * 32) % 128 is
        // added, cycling 0, 32, 64, 96.
        if (player.actionPhase >= 3) {
            labelIndexA += (frameCounter2 << 5) % 128;
        } else if (player.speed >= high - (player.bandIndex == 0 ? GameLoop.toFixed(1) : (player.attackStats[player.bandIndex] - (player.bandIndex == 1 ? player.attackStats[player.bandIndex - 1] : player.attackStats[player.bandIndex - 1] - (player.attackStats[player.bandIndex - 1] - player.attackStats[player.bandIndex - 2]) / 2)) * 10 / 100)) {
            labelIndexA += (frameCounter2 << 3) % 64;
        }
    }

    private static void drawHeader(int labelId) {
        GameLoop.setColor(0);
        GameLoop.fillRectangle(0, 110, 854, 50);
        drawHighlightBox(0, 160, 854, 240, 220, 2236962, false);

        // A negative id draws the bars without text.
        if (labelId >= 0) {
            fonts[0].setPalette(0);
            drawTextId(labelId, 0, 10, 120, 20);
        }
    }

    private static void drawLaneSegment(int index) {
        currentEdgeY = edgeStartY[index];
        // The height is reset to the full screen before rendering.
        entryHeight[index] = 480;
        int track = baseIndex[index];

        if (baseIndex[index] >= 0 && baseIndex[index] < circuitLength[player.trackIndex]) {
            renderTrackSegment(track, true, true, false);
        } else {
            // Mirroring applies either while steering in the listed angle bands with cameraMode <
            // 0, or when auto drive is wanted with cameraMode >= 0 and the player is off the road.
            // Otherwise the out-of-range index is rendered unchanged.
            if ((steerAngle > 256 && steerAngle < 1280 || steerAngle < -768 && steerAngle > -1792) && cameraMode < 0 || (sceneryFlipped && cameraMode >= 0) && !isOnRoad) {
                if (baseIndex[index] >= circuitLength[player.trackIndex]) {
                    // Past the end the segment is mirrored about circuitLength + 10: with length
                    // 50, segment 53 becomes 50 + (20 - 3) = 67.
                    int off = 20 - (track - circuitLength[player.trackIndex]);
                    int segmentCount = circuitLength[player.trackIndex];
                    track = segmentCount + off;
                } else if (baseIndex[index] < 0) {
                    // Before the start the segment is mirrored about -10.5: segment -3 becomes -1
                    // + (-20 + 3) = -18.
                    int off = -20 - track;
                    track = -1 + off;
                }
            }

            renderTrackSegment(track, true, autoSteer, false);
        }
    }

    private static void updateCars(int dt) {
        frameCounter2++;
        blinkCounter++;

        if (mode == 4 && distanceDriven >= checkpointTimes[0][levelIndex] && !isFinished2) {
            eventCode = 1;
            altLevelValue = 1;
            isFinished2 = true;
        }

        if ((mode == 5 || mode == 6) && coinCount >= carTimerLimit[levelIndex] && !isFinished2) {
            eventCode = 1;
            endFlag = 1 >= 4;
            altLevelValue = eventCode;
            isFinished2 = true;
        }

        player.advance(dt);
        player.updateBoost(dt);

        // Enemies are only updated when carDrawMode < 0. With a positive mode the first pass
        // places the cars and sets the mode to 0, so the remaining passes do nothing this frame.
        // The update branch indexes enemyActors 0..9, so the array needs at least ten entries.
        for (int checkIdx = 0; checkIdx < 10; checkIdx++) {
            if (carDrawMode >= 0) {
                // Directions run 0..3. Left is facing + 3, right is facing + 1 and back is facing
                // + 2, all mod 4; facing 0 gives left 3, right 1, back 2.
                int leftSide = (player.facing + 3) % 4;
                int rightSide = (player.facing + 1) % 4;
                int facing = player.facing;
                int backSide = (player.facing + 2) % 4;
                // 255 marks a side with no neighbouring circuit.
                int leftCircuit = 255;
                int rightCircuit = 255;
                int frontCircuit = 255;
                int backCircuit = 255;

                if (carDrawMode > 0) {
                    // A side's circuit is taken from laneTable only where canPass is false;
                    // otherwise it stays 255 and that side gets no cars.
                    if (!canPass(currentCell, leftSide)) {
                        leftCircuit = laneTable[currentCell][leftSide];
                    }

                    if (!canPass(currentCell, rightSide)) {
                        rightCircuit = laneTable[currentCell][rightSide];
                    }

                    if (!canPass(currentCell, facing)) {
                        frontCircuit = laneTable[currentCell][facing];
                    }

                    if (!canPass(currentCell, backSide)) {
                        backCircuit = laneTable[currentCell][backSide];
                    }

                    // The level's car count is forced to 8 and all eight enemies are activated
                    // before placement. Placement then switches off the pairs whose side has no
                    // circuit.
                    carCount[levelIndex] = 8;

                    for (int k = 0; k < carCount[levelIndex]; k++) {
                        enemyActors[k].active = true;
                    }
                }

                if (carDrawMode == 1) {
                    // two cars per neighbouring circuit, one on each side of the road
                    int posOffset = beatTicks + (beatTicks >> 1);

                    if (leftCircuit != 255) {
                        enemyActors[0].trackIndex = leftCircuit;
                        enemyActors[1].trackIndex = leftCircuit;
                        enemyActors[0].facing = leftSide;
                        enemyActors[1].facing = leftSide;

                        // On sides 0 and 3 the cars start two segments short of circuitLength +
                        // 10; on sides 1 and 2 they start at segment -9. Both start positions lie
                        // outside 0 .. length - 1.
                        if (leftSide == 0 || leftSide == 3) {
                            enemyActors[0].trackPos = circuitLength[leftCircuit] + 10 - 2;
                            enemyActors[0].posX = posOffset;
                            enemyActors[0].posY = 1024;
                            enemyActors[1].trackPos = circuitLength[leftCircuit] + 10 - 2;
                            enemyActors[1].posX = -posOffset;
                            enemyActors[1].posY = 1024;
                        } else {
                            enemyActors[0].trackPos = -9;
                            enemyActors[0].posX = posOffset;
                            enemyActors[0].posY = 1024;
                            enemyActors[1].trackPos = -9;
                            enemyActors[1].posX = -posOffset;
                            enemyActors[1].posY = 1024;
                        }

                        enemyActors[0].spawn(enemyActors[0].trackIndex, enemyActors[0].trackPos, enemyActors[0].posY, 0,
                                enemyActors[0].facing);
                        enemyActors[1].spawn(enemyActors[1].trackIndex, enemyActors[1].trackPos, enemyActors[1].posY, 3,
                                enemyActors[1].facing);
                    } else {
                        enemyActors[0].active = false;
                        enemyActors[1].active = false;
                    }

                    if (rightCircuit != 255) {
                        enemyActors[2].trackIndex = rightCircuit;
                        enemyActors[3].trackIndex = rightCircuit;
                        enemyActors[2].facing = rightSide;
                        enemyActors[3].facing = rightSide;

                        if (rightSide == 0 || rightSide == 3) {
                            enemyActors[2].trackPos = circuitLength[rightCircuit] + 10 - 2;
                            enemyActors[2].posX = posOffset;
                            enemyActors[2].posY = 1024;
                            enemyActors[3].trackPos = circuitLength[rightCircuit] + 10 - 2;
                            enemyActors[3].posX = -posOffset;
                            enemyActors[3].posY = 1024;
                        } else {
                            enemyActors[2].trackPos = -9;
                            enemyActors[2].posX = posOffset;
                            enemyActors[2].posY = 1024;
                            enemyActors[3].trackPos = -9;
                            enemyActors[3].posX = -posOffset;
                            enemyActors[3].posY = 1024;
                        }

                        enemyActors[2].spawn(enemyActors[2].trackIndex, enemyActors[2].trackPos, enemyActors[2].posY, 0,
                                enemyActors[2].facing);
                        enemyActors[3].spawn(enemyActors[3].trackIndex, enemyActors[3].trackPos, enemyActors[3].posY, 3,
                                enemyActors[3].facing);
                    } else {
                        enemyActors[2].active = false;
                        enemyActors[3].active = false;
                    }

                    if (frontCircuit != 255) {
                        enemyActors[4].trackIndex = frontCircuit;
                        enemyActors[5].trackIndex = frontCircuit;
                        enemyActors[4].facing = facing;
                        enemyActors[5].facing = facing;

                        if (facing == 0 || facing == 3) {
                            enemyActors[4].trackPos = circuitLength[frontCircuit] + 10 - 2;
                            enemyActors[4].posX = posOffset;
                            enemyActors[4].posY = 1024;
                            enemyActors[5].trackPos = circuitLength[frontCircuit] + 10 - 2;
                            enemyActors[5].posX = -posOffset;
                            enemyActors[5].posY = 1024;
                        } else {
                            enemyActors[4].trackPos = -9;
                            enemyActors[4].posX = posOffset;
                            enemyActors[4].posY = 1024;
                            enemyActors[5].trackPos = -9;
                            enemyActors[5].posX = -posOffset;
                            enemyActors[5].posY = 1024;
                        }

                        enemyActors[4].spawn(enemyActors[4].trackIndex, enemyActors[4].trackPos, enemyActors[4].posY, 0,
                                enemyActors[4].facing);
                        enemyActors[5].spawn(enemyActors[5].trackIndex, enemyActors[5].trackPos, enemyActors[5].posY, 3,
                                enemyActors[5].facing);
                    } else {
                        enemyActors[4].active = false;
                        enemyActors[5].active = false;
                    }

                    if (backCircuit != 255) {
                        enemyActors[6].trackIndex = backCircuit;
                        enemyActors[7].trackIndex = backCircuit;
                        enemyActors[6].facing = backSide;
                        enemyActors[7].facing = backSide;

                        if (backSide == 0 || backSide == 3) {
                            enemyActors[6].trackPos = circuitLength[backCircuit] + 10 - 2;
                            enemyActors[6].posX = posOffset;
                            enemyActors[6].posY = 1024;
                            enemyActors[7].trackPos = circuitLength[backCircuit] + 10 - 2;
                            enemyActors[7].posX = -posOffset;
                            enemyActors[7].posY = 1024;
                        } else {
                            enemyActors[6].trackPos = -9;
                            enemyActors[6].posX = posOffset;
                            enemyActors[6].posY = 1024;
                            enemyActors[7].trackPos = -9;
                            enemyActors[7].posX = -posOffset;
                            enemyActors[7].posY = 1024;
                        }

                        enemyActors[6].spawn(enemyActors[6].trackIndex, enemyActors[6].trackPos, enemyActors[6].posY, 0,
                                enemyActors[6].facing);
                        enemyActors[7].spawn(enemyActors[7].trackIndex, enemyActors[7].trackPos, enemyActors[7].posY, 3,
                                enemyActors[7].facing);
                    } else {
                        enemyActors[6].active = false;
                        enemyActors[7].active = false;
                    }

                    // Reset so the placement runs once per request.
                    carDrawMode = 0;

                    for (int j = 0; j < carCount[levelIndex]; j++) {
                        if (enemyActors[j].active) {
                            new StringBuffer().append(" car [").append(j).append("]:");
                            new StringBuffer().append(" \t circuit = ").append(enemyActors[j].trackIndex);
                            new StringBuffer().append(" \t seg = ").append(enemyActors[j].trackPos);
                            new StringBuffer().append(" \t segX = ").append(enemyActors[j].posX);
                            new StringBuffer().append(" \t segY = ").append(enemyActors[j].posY);
                            new StringBuffer().append(" \t segOnMap = ").append(enemyActors[j].cellY);
                            new StringBuffer().append(" \t segYOnMap = ").append(enemyActors[j].cellX);
                        }
                    }
                } else if (carDrawMode == 2) {
                    // first half of the cars on the left circuit, second half on the right one
                    int posOffset = beatTicks;

                    for (int k = 0; k < carCount[levelIndex]; k++) {
                        // The first carCount / 2 cars (4 of 8) take the left circuit and the rest
                        // take the right one.
                        if (k < carCount[levelIndex] >> 1) {
                            if (leftCircuit != 255) {
                                enemyActors[k].trackIndex = leftCircuit;
                                enemyActors[k].facing = leftSide;

                                if (facing != 0 && facing != 3) {
                                    // Two cars share each segment: k = 0 and 1 get -11, k = 2 and
                                    // 3 get -10. The parity of k puts them at posY 0 or 1024.
                                    enemyActors[k].trackPos = k / 2 - 11;
                                    enemyActors[k].posX = (facing == 0 ? 1 : -1) * posOffset;
                                    enemyActors[k].posY = k % 2 * 1024;
                                } else {
                                    // Counting back from the far end: with length 30, k = 0 and 1
                                    // get 39, k = 2 and 3 get 38.
                                    enemyActors[k].trackPos = circuitLength[leftCircuit] + 10 - 1 - k / 2;
                                    enemyActors[k].posX = (facing == 1 ? 1 : -1) * posOffset;
                                    enemyActors[k].posY = k % 2 * 1024;
                                }
                            } else {
                                enemyActors[k].active = false;
                            }
                        } else if (rightCircuit != 255) {
                            enemyActors[k].trackIndex = rightCircuit;
                            enemyActors[k].facing = rightSide;

                            if (backSide != 0 && backSide != 3) {
                                enemyActors[k].trackPos = k / 2 - 11;
                                enemyActors[k].posX = (backSide == 0 ? -1 : 1) * posOffset;
                                enemyActors[k].posY = k % 2 * 1024;
                            } else {
                                enemyActors[k].trackPos = circuitLength[rightCircuit] + 10 - 1 - k / 2;
                                enemyActors[k].posX = (backSide == 1 ? -1 : 1) * posOffset;
                                enemyActors[k].posY = k % 2 * 1024;
                            }
                        } else {
                            enemyActors[k].active = false;
                        }

                        if (enemyActors[k].active) {
                            enemyActors[k].spawn(enemyActors[k].trackIndex, enemyActors[k].trackPos, enemyActors[k].posY,
                                    2, enemyActors[k].facing);
                        }
                    }

                    carDrawMode = 0;

                    for (int j = 0; j < carCount[levelIndex]; j++) {
                        if (enemyActors[j].active) {
                            new StringBuffer().append(" car [").append(j).append("]:");
                            new StringBuffer().append(" \t circuit = ").append(enemyActors[j].trackIndex);
                            new StringBuffer().append(" \t seg = ").append(enemyActors[j].trackPos);
                            new StringBuffer().append(" \t segX = ").append(enemyActors[j].posX);
                            new StringBuffer().append(" \t segY = ").append(enemyActors[j].posY);
                            new StringBuffer().append(" \t segOnMap = ").append(enemyActors[j].cellY);
                            new StringBuffer().append(" \t segYOnMap = ").append(enemyActors[j].cellX);
                        }
                    }
                }
            } else {
                enemyActors[checkIdx].tick(dt);

                if (enemyActors[checkIdx].active) {
                    enemyActors[checkIdx].checkCollisions();
                    enemyActors[checkIdx].updateBoost(dt);

                    // A new direction is chosen only when the car stands on segment 0 (or
                    // cameraMode is 3) and visible is set. visible is re-armed once the car
                    // reaches segment 1, or at once when cameraMode is not 3, so one segment
                    // cannot trigger two choices.
                    if (!(enemyActors[checkIdx].trackPos == 0 || cameraMode == 3) || !enemyActors[checkIdx].visible) {
                        if (!enemyActors[checkIdx].visible && (enemyActors[checkIdx].trackPos == 1 || cameraMode != 3)) {
                            enemyActors[checkIdx].visible = true;
                        }
                    } else {
                        if (cameraMode == 3) {
                            // With cameraMode 3 the lateral position is flipped at the turn.
                            enemyActors[checkIdx].posX = -enemyActors[checkIdx].posX;
                        }

                        int ccDir;
                        int ccLane;

                        // A car facing the other way from the player uses the remaining channel
                        // count (laneCount - activeChannelCount) and the bitwise complement of the
                        // channel mask, since -1 ^ m equals ~m.
                        if (enemyActors[checkIdx].facingBack != player.facingBack) {
                            ccDir = laneCount - activeChannelCount;
                            ccLane = -1 ^ channelMask;
                        } else {
                            ccDir = activeChannelCount;
                            ccLane = channelMask;
                        }

                        int maxRoll = 1 + ccDir;
                        // The roll is drawn between 1 and 1 + ccDir.
                        int roll = GameLoop.randomInRange(1, maxRoll);
                        int direction = enemyActors[checkIdx].pickLane(ccLane, roll,
                                enemyActors[checkIdx].trackPos);
                        enemyActors[checkIdx].lapIndex = direction;
                        enemyActors[checkIdx].visible = false;
                    }
                }
            }
        }

        for (int checkIdx = 0; checkIdx < aiCarCount; checkIdx++) {
            if (actors[checkIdx] != null) {
                actors[checkIdx].checkCollisions();
                actors[checkIdx].updateBoost(dt);
                actors[checkIdx].update3(dt);

                if (!(actors[checkIdx].trackPos == 0 || cameraMode == 3) || !actors[checkIdx].visible) {
                    if (!actors[checkIdx].visible && (actors[checkIdx].trackPos == 1 || cameraMode != 3)) {
                        actors[checkIdx].visible = true;
                    }
                } else {
                    int ccDir;
                    int ccLane;

                    // Same opposite-direction rule as for the enemy cars.
                    if (actors[checkIdx].facingBack != player.facingBack) {
                        ccDir = laneCount - activeChannelCount;
                        ccLane = ~channelMask;
                    } else {
                        ccDir = activeChannelCount;
                        ccLane = channelMask;
                    }

                    int maxRoll = 1 + ccDir;
                    int roll = GameLoop.randomInRange(1, maxRoll);
                    int direction = actors[checkIdx].pickLane(ccLane, roll,
                            actors[checkIdx].trackPos);
                    actors[checkIdx].lapIndex = direction;
                    actors[checkIdx].visible = false;
                }
            }
        }

        if (!isFinished2) {
            eventCode = 1;
        }

        for (int checkIdx = 0; checkIdx < aiCarCount; checkIdx++) {
            if (actors[checkIdx] != null && (mode != 8 || actors[checkIdx].active)) {
                actors[checkIdx].updateCheckpoint();
            }
        }

        // Once the race is finished the order is no longer re-sorted and stays frozen.
        if (!isFinished2) {
            sortEntities();
        }

        if (boss.active) {
            boss.updateBoost(dt);
        }

        // update2 runs even for an inactive boss; boost and contact only apply while it is active.
        boss.updateChaser(dt);

        if (!boss.drifting && boss.active) {
            boss.alerted(player, false);
        }

        if (mode != 17) {
            Racer.applyRewards();
        }

        // Modes 9 and 18 consume one byte every fifth frame.
        if (mode == 9 || mode == 18) {
            if (frameCounter2 % 5 == 0) {
                skipBytes(1);
            }
        } else if (mode != 17) {
            Racer.applyRewards();
        }

        boss.checkCollisions();
        player.checkCollisions();

        // No collisions are tested at all while the player is drifting.
        if (!player.drifting) {
            for (int checkIdx = 0; checkIdx < aiCarCount; checkIdx++) {
                if (actors[checkIdx] != null && actors[checkIdx].active) {
                    if (actors[checkIdx].alerted(player, false)) {
                        actors[checkIdx].bonusTimer = GameConstants.spawnInterval;
                    }

                    // Each pair of AI cars is tested once, because the inner loop starts after
                    // checkIdx.
                    for (int oth = checkIdx + 1; oth < aiCarCount; oth++) {
                        if (actors[oth] != null && actors[oth].active) {
                            actors[oth].alerted(actors[checkIdx], false);
                        }
                    }
                }
            }

            // Enemy cars hit the player only in free-roam placement (carDrawMode < 0) with
            // cameraMode < 0.
            if (carDrawMode < 0) {
                for (int checkIdx = 0; checkIdx < carCount[levelIndex]; checkIdx++) {
                    if (enemyActors[checkIdx] != null && enemyActors[checkIdx].active) {
                        if (cameraMode < 0 && enemyActors[checkIdx].alerted(player, false)) {
                            enemyActors[checkIdx].bonusTimer = GameConstants.spawnInterval;
                        }
                    }
                }
            }

            if (boss.active) {
                boss.alerted(player, false);
            }
        }

        // Runs after every collide call of the frame, so contacts gathered above are resolved
        // together before the rays are cast.
        Racer.flushEventFlags();
        Racer.accumulateBonus();
        castRays();

        if (animTick > 0) {
            // Shake strength scales with the time left: a is toFixed(animTick * panPeriod) /
            // panDivisor, so panDivisor must not be 0.
            int a = GameLoop.toFixed(animTick * panPeriod) / panDivisor;
            int amp = GameLoop.roundFixed(panSpeedB * a);
            amp *= panSign;
            int apA = GameLoop.roundFixed(a * panSpeedA);
            apA *= panSign;
            cameraDist = amp << 3;
            cameraLean = apA << 3;
            // The sign flips every frame, so the camera alternates sides. It is set back to 0 on
            // the frame animTick runs out.
            panSign = -panSign;

            if ((animTick -= dt) <= 0) {
                cameraDist = 0;
                cameraLean = 0;
            }
        }

        updateParticles(dt);

        if (flashTimer > 0) {
            flashTimer -= dt;
        }
    }

    private static boolean isPlayerAtMark(int depth) {
        // True only in modes 3, 8 and 17, or in mode 2 while the slot is locked, on the chosen
        // circuit. The mark is mirrored when facing back: length 40 and pathMax 10 put it at depth
        // 29.
        return (mode == 3 || mode == 8 || mode == 17
                || mode == 2 && unlockFlags[slot] == 0) && lastChoice == player.trackIndex
                && depth == (player.facingBack ? circuitLength[player.trackIndex] - 1 - pathMax
                        : pathMax);
    }

    /**
     * Same mirrored test against clipX2 on circuit activeSlot2, never in modes 6 and 11.
     */
    private static boolean isRivalAtMark(int depth) {
        return mode != 11 && mode != 6 && activeSlot2 == player.trackIndex
                && depth == (player.facingBack ? circuitLength[player.trackIndex] - 1 - clipX2
                        : clipX2);
    }

    private static void markFieldDirty(int par1) {
        // dirtyFlag is consumed once. The cursor is reset only when the cache is not valid.
        if (dirtyFlag) {
            dirtyFlag = false;

            if (!cacheValid) {
                cursorPositions[par1] = 0;
            }

            cursorMoved[par1] = true;
        }
    }

    private static void resetFlags(int par1) {
        // Only the first ten entries are cleared, so cursorMoved needs at least ten.
        for (int i = 0; i < 10; i++) {
            cursorMoved[i] = false;
        }

        focusIndex = 0;
        currentEntry = 0;
        firstRun = true;
    }

    private static void followRoute(int targetRow) {
        // Columns from 3 on hold jump targets, and -1 means go back one level.
        int jumpIndex = animationTable[currentEntry][3 + targetRow];

        if (jumpIndex != -1) {
            int markedAction = animationTable[jumpIndex][0];
            // The current entry is pushed before the depth grows. The cursor at the new depth
            // starts at 0, so historyStack and cursorPositions need one slot per nesting level.
            cursorOffsets[focusIndex] = currentEntry;
            setLastByte(markedAction);
            focusIndex++;
            cursorPositions[focusIndex] = 0;

            currentEntry = jumpIndex;

            // Actions 33 and 34 end the route and restart the loading sequence from step 0.
            if (markedAction == 34 || markedAction == 33) {
                fadeStep = 0;
                routeEnded = true;
            } else if (markedAction == 16) {
                boolean unlockedAny = false;

                for (int i = 0; i < bonusTable.length; i++) {
                    if (isFlagSet2(i)) {
                        unlockedAny = true;
                        break;
                    }
                }

                // Music players are only created when some bonus is unlocked, flagsB is nonzero,
                // or flagsC holds some but not all of bits 0-4; otherwise both are dropped.
                if (unlockedAny || flagsB != 0 || flagsC != 0 && (flagsC & 0x1F) != 31) {
                    if (flagsB != 0) {
                        pauseMenu = new MusicPlayer();
                        pauseMenu.setSong(sprites[37]);
                        pauseMenu.setTrack(2, 1);
                        SoundEffects.playSound(22, 1, 1);
                    } else {
                        pauseMenu = null;
                    }

                    if (flagsC != 0 && (flagsC & 0x1F) != 31) {
                        if (dialog2 == null) {
                            dialog2 = new MusicPlayer();
                        }

                        dialog2.setSong(sprites[37]);
                        dialog2.setTrack(2, -1);
                    } else {
                        dialog2 = null;
                    }
                } else {
                    dialog2 = null;
                    pauseMenu = null;
                }
            }
        } else {
            popState();
        }
    }

    private static void updateSelection(int par1) {
        // Only acts on screen 16, and marks the field for redraw only when the enabled state
        // changes.
        if (screenId != 16) {
            return;
        }

        boolean t = pauseMenu == null && !isFlagSet2(cursorPositions[par1]);

        if (t != firstRun) {
            firstRun = t;
            cursorMoved[par1] = true;
        }
    }

    /**
     * Maps steerAngle to a band: (256, 768] gives 0, (-256, 256] gives 1 and (-768, -256] gives 2.
     * Both (-1280, -768] and (768, 1280] give 3, and anything else gives -1, e.g. 300 gives 0 and
     * 1500 gives -1.
     */
    static final int getSpeedBand() {
        int airResistance = -1;

        if (steerAngle > 256 && steerAngle <= 768) {
            airResistance = 0;
        } else if (steerAngle > -256 && steerAngle <= 256) {
            airResistance = 1;
        } else if (steerAngle > -768 && steerAngle <= -256) {
            airResistance = 2;
        } else if (steerAngle > -1280 && steerAngle <= -768 || steerAngle > 768 && steerAngle <= 1280) {
            airResistance = 3;
        }

        return airResistance;
    }

    private static void drawMessage(int messageId) {
        String text = GameLoop.readString(messageId);
        // The clip is reset to the full 854 x 480 screen first, so an earlier clip cannot cut the
        // message. The frame is drawn only when its sprite is loaded.
        GameLoop.setClipRect(GameLoop.graphics, 0, 0, 854, 480);
        if (sprites[37] != null)
            sprites[37].drawFrame(GameLoop.graphics, 4, -7, 5, 0);
        fonts[2].setPalette(2);
        drawLabel(text, 2, 150, 28, 20);
    }

    static long raceTime;
    static int prevGameState;
    static int playerCarType;
    static int shakeOffset;
    static int stateTimer;
    static int flashTimer;
    static int viewHeight;
    static boolean timerRunning;
    static long bestLapTime;
    static boolean timerVisible;
    static int messageIndex;
    static boolean shaking;
    static int[] lapTimes;
    static boolean mapVisible;
    static boolean radarVisible;
    static int cameraDistance;
    static int cameraTilt;
    static int horizonOffset;
    static int turnMask;
    static int cameraAngle;
    static boolean gameOverShown;
    private static int playerPalette;
    private static int initStep;
    private static int routeDistance;
    private static int fadeInTime;
    private static int fadeOutTime;
    private static int activeObjectCount;
    private static int crashCount;
    static boolean tutorialShown;
    static boolean helpShown;
    static boolean introDone;
    private static int[] levelRivalGaps;
    private static byte[][] packedStrings;
    private static int[] levelRivalCells;
    static long modeTimer;
    private static int[] routeSequence;
    private static int rivalRouteLength;
    static int initialDistance;
    static long lastLapTime;
    static int finishOrder;
    static int remainingRivals;
    private static int countdownStep;
    private static int hudAlpha;
    static boolean showHud;
    static boolean countdownActive;
    static int countdownTimer;
    static int ghostDelay;
    private static int lastPalette;
    static int elapsedFrames;
    static int targetScore;
    static int trickCount;
    static boolean scriptDone;
    public static int selectedReward;
    private static int volumePercent;
    private static int rewardIndex;
    static int horizonLimit;
    static int overtakeCount;
    static int selectedMarker;
    static boolean checkpointReached;
    static int targetProgress;
    static int touchCount;
    static long elapsedTime;
    private static int startFacing;
    static int eliminatedCount;
    static int checkpointCount;
    static int checkpointTimer;
    static int comboCount;
    static int comboTimer;
    static int bonusPoints;
    static int racePosition;
    static boolean exitReached;
    static boolean wrongWay;
    static boolean lapBannerShown;
    static int zoomSpeed;
    private static int loadedSprite;
    private static int menuSelection;
    private static int menuHover;
    private static int defaultScrollSpeed;
    private static int finishCounter;
    private static boolean nightMode;
    public static boolean rainMode;

    /**
     * Resets all per-race state for a level and places the player, traffic and rivals. Some tables
     * are read at `level` and others at `levelIndex`, so both must name the same level for the
     * setup to be consistent.
     */
    private static void initRace(int level) {
        Racer.slideLocked = false;
        Racer.playing = true;
        useAltLayout = false;
        currentMenu = null;
        menuSelection = -1;
        menuHover = -1;
        blinkCounter = 0;
        resetFlags2();
        musicPlayer = null;
        wrongDirection = false;
        aiCarCount = indexTableS[levelIndex];
        // A start of -1 means no start has been chosen yet. A level start track of 254 means
        // "start where the player already is", but only if the player is on a track (trackIndex
        // not 255).
        if (lastChoice == -1) {
            if (indexTableL[level] == 254 && player.trackIndex != 255) {
                lastChoice = player.trackIndex;
                pathMax = player.cellY;
                startFacing = player.facing;
            } else {
                lastChoice = indexTableL[level];
                pathMax = indexTableM[level];
                startFacing = colorIndex[level];
            }
        }
        for (int i = 0; i < cursorPositions.length; i++) {
            cursorPositions[i] = 0;
        }
        isFinished3 = false;
        finishCounter = 0;
        pathLength = 0;
        Racer.offTrack = false;
        for (int tile = 0; tile < trackCount; tile++) {
            for (int cell = 0; cell < elementTypes[tile].length; cell++) {
                elementTypes[tile][cell] = 0;
            }
        }
        // Level objects come in groups of five shorts: type, track, cell, param, extra.
        for (int i = 0; i < (anchorXs[level] & 0xffff) / 5; i++) {
            short objectType = shortTableA[level][i * 5];
            short objectTrack = shortTableA[level][i * 5 + 1];
            short objectCell = shortTableA[level][i * 5 + 2];
            short objectParam = shortTableA[level][i * 5 + 3];
            short objectExtra = shortTableA[level][i * 5 + 4];
            if (objectTrack < elementTypes.length && objectCell + 10 < elementTypes[objectTrack].length) {
                elementTypes[objectTrack][objectCell + 10] = objectType;
                elementDelta[objectTrack][objectCell + 10] = objectParam;
                elementOffset[objectTrack][objectCell + 10] = objectExtra;
                trackFlagsG[objectTrack][objectCell + 10] = false;
                // Bit 0x800 is set only on enabled tracks and only when the cell lies inside the
                // track's real length, not in the padding made by the offset.
                if (enabledFlags[objectTrack] && objectCell >= 0 && objectCell < circuitLength[objectTrack]) {
                    elementTypes[objectTrack][objectCell + 10] |= 0x800;
                }
            }
        }
        int spawnTrack = lastChoice;
        int spawnCell = pathMax;
        int spawnFacing = startFacing;
        activeObjectCount = 0;
        for (int i = 0; i < enemyActors.length; i++) {
            enemyActors[i].active = false;
        }
        boss.active = false;
        // An even field starts the player in lane 1 and an odd field starts it in lane 2.
        int startLane = aiCarCount % 2 == 0 ? 1 : 2;
        int startHeading;
        int startPos;
        // Facings 0 and 3 count as forward here and everywhere below; every other facing counts as
        // backward. The player is placed opponentCount cells back from the spawn cell so the
        // rivals fill the cells in between, or levelRivalGaps cells back in mode 7.
        if (spawnFacing != 0 && spawnFacing != 3) {
            if (itemCosts[levelIndex] == 7) {
                startPos = spawnCell - levelRivalGaps[levelIndex];
                startHeading = 0;
            } else {
                startPos = spawnCell - aiCarCount;
                startHeading = 0;
            }
        } else if (itemCosts[levelIndex] == 7) {
            startPos = spawnCell + levelRivalGaps[levelIndex];
            startHeading = 0;
        } else {
            startPos = spawnCell + aiCarCount;
            startHeading = 0 - 1024;
        }
        player.spawn(spawnTrack, startPos, startHeading, startLane, spawnFacing);
        player.setFastSpeed();
        player.frameIndex = 0;
        // The route is mirrored whenever the track's enabled flag and the player's direction
        // disagree.
        if (enabledFlags[player.trackIndex] != player.facingBack) {
            player.mirrorRoute();
        }
        Racer.spawnCount = 0;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].active = false;
                actors[i].delay = 0;
                actors[i].coins = 0;
                actors[i].airborne = false;
            }
        }
        checkpointReached = false;
        activeSlot2 = -1;
        clipX2 = -1;
        // initCamera runs before baseAngle is added, so the three player angles all start from the
        // same base.
        initCamera(player, 0);
        player.angle += baseAngle;
        player.angleA = baseAngle;
        player.angleB = baseAngle;
        clearMarkers();
        drawCell(currentCell, true);
        selectedMarker = -1;
        lapBannerShown = false;
        updateProjection();
        screenCenterY = 270;
        gameOverShown = false;
        // Rivals always occupy actors 0 to 4, and this code never sets up more than five of them.
        for (int i = 0; i < 5; i++) {
            if (actors[i] != null) {
                actors[i].baseSpeed = groupC[levelIndex];
            }
        }
        initRandomSeeds();
        fadeInTime = GameLoop.roundFixed(headerByte0 * Timings.fadeInMs);
        fadeOutTime = GameLoop.roundFixed(headerByte1 * Timings.fadeInMs);
        flashTimer = 0;
        shaking = false;
        shakeOffset = 0;
        scrollSpeed = defaultScrollSpeed;
        angleMax = 0;
        scrollY = 0;
        Racer.clearStats();
        resetCounters();
        elapsedFrames = 0;
        frameCounter = 0;
        Racer.effectTimer = 0;
        setPercent(0);
        countdownStep = 0;
        countdownTimer = 0;
        ghostDelay = 0;
        countdownActive = true;
        menuTimer = defaultTimer;
        initStep = 0;
        // The four steps run in order within one call. Step 0 sets mode and opponentCount, which
        // the later steps read. Step 1 builds routeSequence, which step 3 hands to every racer.
        // Step 2 fixes playerCarType, which step 3 uses for rivals whose model is 0.
        while (initStep <= 3) {
            switch (initStep) {
                case 0:
                    hudAlpha = 255;
                    messageIndex = 0;
                    showHud = true;
                    player.finished = false;
                    player.codeBits = 0;
                    player.ghostGap = 0;
                    player.controlMode = 0;
                    timerVisible = false;
                    raceTime = 0L;
                    bestLapTime = 0L;
                    timerRunning = true;
                    paused = false;
                    bonusActive = 0;
                    overtakeCount = 0;
                    crashCount = 0;
                    lastLapTime = 0L;
                    racePosition = 1;
                    mode = itemCosts[level];
                    // This overwrites the value read at levelIndex above, so from here on
                    // opponentCount follows `level`.
                    aiCarCount = indexTableS[level];
                    nightMode = indexTableF[level] == 1;
                    rainMode = indexTableG[level] == 1;
                    modeTimer = 0L;
                    if (mode == 4) {
                        eliminatedCount = 0;
                    }
                    activeSlot2 = groupA[level];
                    clipX2 = groupB[level];
                    targetProgress = 0;
                    hasBonus = sectionFlags[level];
                    Racer.boostTimer = 0;
                    checkpointReached = false;
                    isFinished2 = false;
                    finishOrder = 0;
                    remainingRivals = aiCarCount;
                    selectedReward = -1;
                    rewardIndex = -1;
                    bonusScore = 0;
                    break;
                case 1:
                    for (int i = 0; i < 10; i++) {
                        if (enemyActors[i] != null) {
                            enemyActors[i].active = false;
                        }
                    }
                    player.exitIndex = 0;
                    exitReached = false;
                    wrongWay = false;
                    // The target becomes the level's first exit and is also written back into the
                    // level target tables, so those tables keep the change after this race.
                    activeSlot2 = cellXs[level][player.exitIndex];
                    clipX2 = cellYs[level][player.exitIndex];
                    groupA[level] = activeSlot2;
                    groupB[level] = clipX2;
                    targetProgress = 0;
                    resetBuffer2();
                    windySpeedIncreaseLevels();
                    routeDistance = computeDistance(player);
                    // Mode 11 runs a script instead and never builds a route here.
                    if (carTable[levelIndex] != null && mode != 11) {
                        int routeLevel = levelIndex;
                        if (carTable[routeLevel] != null) {
                            // Route entries: start facing, start track, one track per turn, then the final turn.
                            int[] turns = carTable[routeLevel];
                            int length = carTable[routeLevel].length;
                            byte junction = -1;
                            int step;
                            // With 3 turns the loop runs 5 steps: the facing, the start track, the
                            // tracks reached through turns[0] and turns[1], and finally turns[1]
                            // again as the closing turn. Each track's junction is picked from the
                            // forward or backward table by the facing or turn used to enter it.
                            for (step = 0; step < length + 2; step++) {
                                if (step == 0) {
                                    route[step] = colorIndex[routeLevel];
                                } else if (step == 1) {
                                    int nextTrack = indexTableL[routeLevel];
                                    route[step] = nextTrack;
                                    junction = colorIndex[routeLevel] != 0 && colorIndex[routeLevel] != 3 ? backTiles[nextTrack] : edgeIdsA[nextTrack];
                                } else if (step == length + 1) {
                                    route[step] = turns[length - 2];
                                } else {
                                    int nextTrack = laneTable[junction][turns[step - 2]];
                                    route[step] = nextTrack;
                                    junction = turns[step - 2] != 0 && turns[step - 2] != 3 ? backTiles[nextTrack] : edgeIdsA[nextTrack];
                                }
                            }
                            pathLength = step;
                            // The first lap uses pathLength - 2 entries, and each further lap adds
                            // pathLength - 3 because the start track is not repeated. For example,
                            // pathLength 5 with 3 laps gives 3 + 2 * 2 = 7 entries.
                            int sequenceLength = step - 2;
                            if (sequenceLength > 0) {
                                if (levelLapCounts[routeLevel] > 1) {
                                    sequenceLength += (pathLength - 2 - 1) * (levelLapCounts[routeLevel] - 1);
                                }
                                routeSequence = new int[sequenceLength];
                                int index = 0;
                                // Repeat the track list for every lap; later laps skip the start track.
                                for (int lap = 0; lap < levelLapCounts[routeLevel]; lap++) {
                                    // Only entries 1 to pathLength - 2 are copied, so the leading
                                    // facing and the closing turn never enter routeSequence.
                                    for (int j = 1; j < pathLength - 1; j++) {
                                        if (lap <= 0 || j != 1) {
                                            routeSequence[index] = route[j];
                                            index++;
                                        }
                                    }
                                }
                            }
                        }
                        if (mode == 3 || mode == 7) {
                            // Directions are 0 to 3 clockwise. For facing 0, left is 3, straight
                            // is 0 and right is 1.
                            int leftDir = (player.facing + 3) % 4;
                            int straightDir = player.facing;
                            int rightDir = (player.facing + 1) % 4;
                            byte junction;
                            if (player.facing != 0 && player.facing != 3) {
                                junction = backTiles[player.trackIndex];
                            } else {
                                junction = edgeIdsA[player.trackIndex];
                            }
                            int leftTrack = laneTable[junction][leftDir];
                            int straightTrack = laneTable[junction][straightDir];
                            int rightTrack = laneTable[junction][rightDir];
                            // Bit 1 marks left, bit 2 straight and bit 4 right, for each exit
                            // whose linked track matches the one findNextIndex returns. More than
                            // one bit can be set if several exits lead to the same track.
                            turnMask = 0;
                            int nextTrack = findNextIndex(player.trackIndex, route, pathLength);
                            if (leftTrack == nextTrack) {
                                turnMask |= 1;
                            }
                            if (straightTrack == nextTrack) {
                                turnMask |= 2;
                            }
                            if (rightTrack == nextTrack) {
                                turnMask |= 4;
                            }
                        }
                    }
                    // The nitro gauge and its drawn value start at the level's value, not at the
                    // last race's.
                    scroll = fieldWidth = GameLoop.toFixed(indexTableJ[level]);
                    targetScore = indexTableK[level];
                    player.delay = 0;
                    player.coins = 0;
                    player.airborne = false;
                    player.targetSpeed = player.speed = fromKmh(indexTableQ[level]);
                    // The player takes slot 5, after the rival slots 0 to 4.
                    player.savedTypeId = 5;
                    player.drifting = false;
                    player.hitThisFrame = false;
                    player.actionCooldown = 0;
                    player.setFastSpeed();
                    resetLifeTimes();
                    bonusPoints = 0;
                    comboCount = 0;
                    comboTimer = 0;
                    trickCount = 0;
                    // 65535 means the level has no start time, and the table values are seconds
                    // turned into milliseconds.
                    if (cellData[level] != 65535) {
                        startTime = cellData[level] * 1000;
                    } else {
                        startTime = 0L;
                    }
                    if (mode == 22) {
                        deadlineTime = indexTableD[levelIndex] * 1000;
                    }
                    elapsedTime = 0L;
                    hitCounter = 0;
                    break;
                case 2:
                    {
                        // A car is forced only when the profile flag is 1 and the level names a
                        // nonzero forced model. Each forced-car entry holds a model index and a
                        // palette.
                        if (unlockFlags[slot] == 1 && indexTableT[levelIndex][0] != 0) {
                            byte model = carModels[indexTableT[levelIndex][0]];
                            playerCarType = model;
                            player.savedTypeId = model;
                            player.kind = model;
                            player.palette = playerPalette = indexTableT[levelIndex][1];
                            // The previous cache is released only when the forced car differs from
                            // the default. loadedSprite is range-checked because it may not have
                            // been set yet.
                            if (playerCarType != activeSlot) {
                                if (loadedSprite >= 0 && loadedSprite < sprites.length) {
                                    sprites[loadedSprite].clearCachedPixels();
                                }
                                loadedSprite = spriteTable[playerCarType][1];
                                sprites[loadedSprite].buildCache(playerPalette, 0, -1, -1);
                            }
                        } else {
                            int carType = activeSlot;
                            playerCarType = carType;
                            player.savedTypeId = carType;
                            player.kind = carType;
                            player.palette = playerPalette = focusCar;
                            loadedSprite = spriteTable[playerCarType][1];
                            sprites[loadedSprite].buildCache(playerPalette, 0, -1, -1);
                        }
                        readSpriteData(spriteTable[playerCarType][0], player);
                        for (int i = 0; i < 10; i++) {
                            if (indexTableW[levelIndex] > 0) {
                                int pick = GameLoop.randomInRange(0, indexTableW[levelIndex]);
                                byte model = carModels[pairTableX[levelIndex][pick]];
                                // A model of 0 in the traffic list means "the player's car type".
                                if (model == 0) {
                                    enemyActors[i].kind = playerCarType;
                                } else {
                                    enemyActors[i].kind = model;
                                }
                            } else {
                                enemyActors[i].kind = playerCarType;
                            }
                            readSpriteData(spriteTable[enemyActors[i].kind][0], enemyActors[i]);
                        }
                        break;
                    }
                case 3:
                    drawScreen(false);
                    lastPalette = 0;
                    if (mode == 18) {
                        actors[0].hasGem = true;
                        actors[1].reversing = true;
                    }
                    for (int i = 0; i < 5; i++) {
                        // Rival car lists hold pairs of model and palette, so count / 2 pairs are
                        // available. Entry choice << 1 is the model and the entry after it is the
                        // palette.
                        int choice = GameLoop.randomInRange(0, indexTableU[levelIndex] / 2);
                        byte model = carModels[pairTableV[levelIndex][choice << 1]];
                        if (model == 0) {
                            actors[i].kind = playerCarType;
                        } else {
                            actors[i].kind = model;
                        }
                        // Only the first rival takes its palette from the table; the others get a
                        // picked palette further down.
                        if (i == 0) {
                            actors[i].palette = pairTableV[levelIndex][(choice << 1) + 1];
                        }
                        readSpriteData(spriteTable[actors[i].kind][0], actors[i]);
                        // Slots at or beyond opponentCount keep a model but are never placed on
                        // the track.
                        if (i < aiCarCount) {
                            actors[i].charging = false;
                            int spriteId = spriteTable[actors[i].kind][1];
                            // In mixed-rival levels the first rival is the charging one, and the
                            // others are redrawn from the traffic list.
                            if (indexTableH[levelIndex] == 1) {
                                if (i == 0) {
                                    actors[i].charging = true;
                                } else {
                                    int pick = GameLoop.randomInRange(0, indexTableW[levelIndex]);
                                    actors[i].kind = carModels[pairTableX[levelIndex][pick]];
                                    spriteId = spriteTable[actors[i].kind][1];
                                }
                            }
                            int paletteRange = sprites[spriteId].paletteCount - 2;
                            int palette = 0;
                            // A random palette, moved off the previous rival's; it also skips the
                            // player's palette when the rival uses the player's model.
                            if (paletteRange > 1) {
                                palette = GameLoop.randomInRange(0, paletteRange);
                                for (; paletteRange > 1 && palette == lastPalette; palette = (lastPalette + 1) % (sprites[spriteId].paletteCount - 1)) {}
                                // Avoid giving a rival of the player's car the player's colour.
                                if (actors[i].kind == player.kind) {
                                    for (; palette == player.palette; palette++, palette %= sprites[spriteId].paletteCount - 1) {}
                                }
                            }
                            lastPalette = palette;
                            if (i > 0) {
                                actors[i].palette = lastPalette;
                            }
                            // A charging rival of model 2 always uses palette 0.
                            if (actors[i].charging && actors[i].kind == 2) {
                                actors[i].palette = 0;
                            }
                            actors[i].ghostGap = 0;
                            int rivalTrack = indexTableL[levelIndex];
                            int lane;
                            // Modes 7 and 16 put rivals in the player's lane; other modes
                            // alternate lanes 1 and 2 by slot parity.
                            if (itemCosts[levelIndex] == 16) {
                                lane = player.contactSide;
                            } else if (mode != 16 && mode != 7) {
                                lane = GameLoop.absInt(i % 2 + 1);
                            } else {
                                lane = player.contactSide;
                            }
                            actors[i].savedTypeId = i;
                            // The grid position counts down, so slot 0 holds the highest value,
                            // opponentCount.
                            actors[i].place = aiCarCount - i;
                            int rivalFacing = player.facing;
                            int rivalCell;
                            // Mode 9, and the oncoming rival in mode 18 (actor 1), take the
                            // head-on branch below; everyone else starts on the grid.
                            if (mode != 9 && (mode != 18 || !actors[i].reversing)) {
                                if (mode == 7) {
                                    rivalCell = indexTableM[levelIndex];
                                    actors[i].ghostGap = levelRivalGaps[levelIndex];
                                } else if (mode == 2 && aiCarCount == 1) {
                                    rivalTrack = levelRivalTracks[levelIndex];
                                    rivalCell = levelRivalCells[levelIndex];
                                    byte rivalStartFacing = tileFlags[levelIndex];
                                    if (rivalStartFacing != 0 && rivalStartFacing != 3) {
                                        actors[i].facingBack = false;
                                        rivalFacing = rivalStartFacing;
                                    } else {
                                        actors[i].facingBack = true;
                                        rivalFacing = rivalStartFacing;
                                    }
                                } else {
                                    int baseCell = indexTableM[levelIndex];
                                    // With opponentCount 3 and a player facing back, rivals 0, 1
                                    // and 2 start at base + 3, base + 2 and base + 1.
                                    rivalCell = player.facingBack ? baseCell - i + aiCarCount : baseCell + i - aiCarCount;
                                    actors[i].ghostGap += i + 1;
                                }
                            } else {
                                // Rival starts ahead of the player, in a free lane, driving towards it.
                                ghostDelay = tileIndex[levelIndex] * 1000;
                                // posX is measured from the road centre. For example, 4 lanes of
                                // width 100 with posX -50 gives lane (200 - 50) / 100 = 1.
                                lane = (beatTicks * (laneCount >> 1) + player.posX) / beatTicks;
                                int playerCell = player.cellY;
                                // Bits 2 and 3 of the cell flags give the lanes blocked on the
                                // left, and bits 4 and 5 those on the right. The lane is clamped
                                // so the rival starts in a free lane.
                                int leftBorder = columnData[circuitStart[player.trackIndex] + playerCell] >> 2 & 3;
                                int rightBorder = columnData[playerCell + circuitStart[player.trackIndex]] >> 4 & 3;
                                if (lane <= leftBorder) {
                                    lane = leftBorder + 1;
                                } else if (lane >= laneCount - rightBorder) {
                                    lane = laneCount - rightBorder;
                                }
                                actors[i].facingBack = !player.facingBack;
                                rivalFacing = (player.facing + 2) % 4;
                                // The rival starts 8 cells past the player's cell index, facing
                                // the opposite way.
                                rivalCell = player.cellY + 8;
                            }
                            actors[i].spawn(rivalTrack, rivalCell, player.heading, lane, rivalFacing);
                            actors[i].placeOnTrack(rivalTrack, rivalCell, lane, player.heading);
                            if (mode == 2 && aiCarCount == 1) {
                                if (levelRivalRoutes[levelIndex].length > 0) {
                                    int routeLevel = levelIndex;
                                    int routeStartCell = levelRivalCells[levelIndex];
                                    int routeEndTrack = routeStarts[levelIndex];
                                    int routeEndCell = routeExtras[levelIndex];
                                    int[] turns = new int[levelRivalRoutes[routeLevel].length];
                                    for (int k = 0; k < turns.length; k++) {
                                        turns[k] = levelRivalRoutes[routeLevel][k];
                                    }
                                    boolean measureLength;
                                    // The rival route is measured only when both its start and end
                                    // tracks are known (not -1).
                                    if (levelRivalTracks[routeLevel] != -1 && routeStarts[routeLevel] != -1) {
                                        measureLength = true;
                                    } else {
                                        measureLength = false;
                                    }
                                    byte junction = -1;
                                    for (int step = 0; step < turns.length + 2; step++) {
                                        if (step == 0) {
                                            rivalRouteLength = 0;
                                            rivalRouteTracks[step] = tileFlags[routeLevel];
                                            if (measureLength) {
                                                if (rivalRouteTracks[step] != 0 && rivalRouteTracks[step] != 3) {
                                                    // Lengths include the 10-cell offset minus one. A
                                                    // backward start at cell 5 adds 5 + 10 - 1 = 14. A
                                                    // forward start adds the cells left to the track's
                                                    // end, and each middle track adds its full length +
                                                    // 9.
                                                    rivalRouteLength += routeStartCell + 10 - 1;
                                                } else {
                                                    rivalRouteLength += circuitLength[levelRivalTracks[routeLevel]] - routeStartCell + 10 - 1;
                                                }
                                            }
                                        } else if (step == 1) {
                                            int nextTrack = levelRivalTracks[routeLevel];
                                            rivalRouteTracks[step] = nextTrack;
                                            junction = tileFlags[routeLevel] != 0 && tileFlags[routeLevel] != 3 ? backTiles[nextTrack] : edgeIdsA[nextTrack];
                                        } else if (step == turns.length + 1) {
                                            rivalRouteTracks[step] = turns[turns.length - 2];
                                            if (measureLength) {
                                                if (rivalRouteTracks[step] != 0 && rivalRouteTracks[step] != 3) {
                                                    rivalRouteLength += routeEndCell + 10 - 1;
                                                } else {
                                                    rivalRouteLength += circuitLength[routeEndTrack] - routeEndCell + 10 - 1;
                                                }
                                            }
                                        } else {
                                            int nextTrack = laneTable[junction][turns[step - 2]];
                                            rivalRouteTracks[step] = nextTrack;
                                            junction = turns[step - 2] != 0 && turns[step - 2] != 3 ? backTiles[nextTrack] : edgeIdsA[nextTrack];
                                            if (measureLength) {
                                                rivalRouteLength += circuitLength[nextTrack] + 10 - 1;
                                            }
                                        }
                                    }
                                } else {
                                    // Without a rival route, the rival is put in state 1.
                                    actors[i].state = 1;
                                }
                            }
                            actors[i].loopIndex = 1;
                            actors[i].setNormalSpeed();
                            actors[i].crashedFlag2 = false;
                            if (mode == 8) {
                                actors[i].crashedFlag2 = true;
                            }
                            actors[i].energyTimer = 60;
                            // Head-on rivals ignore the level route and get one fixed choice, 5.
                            if (mode != 9 && (mode != 18 || !actors[i].reversing)) {
                                actors[i].routeChoices = carTable[levelIndex];
                            } else {
                                actors[i].routeChoices = null;
                                actors[i].routeChoices = new int[1];
                                actors[i].routeChoices[0] = 5;
                            }
                            if (i == 0) {
                                // The first rival starts on tile 3 and the others on tile 2.
                                actors[i].lapIndex = 3;
                            } else {
                                actors[i].lapIndex = 2;
                            }
                            updateActorPosition(actors[i]);
                        }
                    }
                    Racer.player = null;
                    if (entities != null) {
                        entities = null;
                    }
                    // The racer list is rebuilt on every call: rivals in slots 0 to opponentCount
                    // - 1, then the player last. All racers share the same routeSequence array,
                    // each starting at index 0.
                    entities = new Racer[aiCarCount + 1];
                    for (int i = 0; i < aiCarCount; i++) {
                        entities[i] = actors[i];
                    }
                    entities[aiCarCount] = player;
                    for (int i = 0; i < entities.length; i++) {
                        entities[i].routeTiles = routeSequence;
                        entities[i].routeIndex = 0;
                    }
                    break;
                default:
                    break;
            }
            initStep++;
        }
        // In modes 7 and 16, distance starts as the gap from the player to the last rival, which
        // needs at least one rival. Other modes start at 0.
        if (itemCosts[level] != 7 && itemCosts[level] != 16) {
            distance = 0;
        } else {
            distance = player.distanceTo(actors[aiCarCount - 1]);
        }
        initialDistance = distance;
        initStep = 0;
        checkpointCount = 0;
        checkpointTimer = 4001;
        introDone = false;
        // Mode 11 starts the default script at step 0 once setup is finished.
        if (itemCosts[level] == 11) {
            scriptDone = false;
            script = defaultTiles;
            runScriptStep(0);
        }
        zoomLevel = lastRandomValue;
        zoomSpeed = 12;
        hudDirty = true;
        mapDirty = true;
        touchCount = 0;
        volumePercent = 100;
    }

    // Racer reads and writes these; no GameScreen fragment names them.
    static int bonus, eventFlags, pickupFlags, airTimeTotal, baseX3;
    static int lastJumpDistance, totalJumpDistance, junctionState, visited, playerNode, endCounter;
    static boolean driftLeft, driftRight, chaseActive, cameraFollow, cameraDone, cameraDirty;
    static boolean jumpTriggered, bonusPending, steerLocked, sideSwapped, boostPending;
    static boolean landed, needsRedraw;
    static long clockMsC, drawTime;

    // Assigned by the static block and the constructor; no fragment declares them.
    private static int[] slideOffsets, barLabelIds;
    private static int stepLimit, stepIncrement, stateCounter, fadeAlpha2, bonusRemaining;
    static int hitRecovery;
    private static boolean pairsActive, layoutFlag;
    private static long bonusStartMs, bonusLastMs;

    // No folder has a body for this call; it stays empty.
    private static void applyLanguage() {
    }

    // No folder has a body for this call; it stays empty.
    private static void prepareMenu() {
    }

    // No folder has a body for this call; it stays empty.
    private static void refreshLevel() {
    }

    // No folder has a body for this call; it stays empty.
    private static void windySpeedIncreaseLevels() {
    }

    // No folder has a body for this call; it stays empty.
    static void closeDataStream() {
    }

    // No folder has a body for this call; it stays empty.
    static void grantPickup(int cell) {
    }

    // The low-health border, drawn after the player in Racer.render (scr400 Vehicle.9 render and
    // Vehicle.drawDangerBorder, scr320 Actor2.2 inline): not on the results and pause screens; at
    // health 1 to 50 every fifth call draws a red frame, 12, 8 or 4 pixels wide by health / 17
    // (the twins' 6, 4 and 2 on a 240-pixel height, doubled as for the title bar's 25 to 50).
    private static final byte[] dangerBorderWidths = {12, 8, 4};
    private static int dangerBlinkCounter;

    static void flushDraw() {
        if (screenId != 30 && screenId != 45 && screenId != 46 && screenId != 49 && screenId != 47 && screenId != 96
                && screenId != 91 && screenId != 92 && screenId != 93 && screenId != 95 && screenId != 94 && screenId != 61) {
            int health = player.baseSpeed;
            if (health <= 50 && health > 0 && ++dangerBlinkCounter >= 5) {
                dangerBlinkCounter = 0;
                GameLoop.setColor(0xFF0000);
                int w = dangerBorderWidths[health / 17];
                GameLoop.fillRectangle(0, 0, 854, w);
                GameLoop.fillRectangle(0, w, w, 480 - w * 2);
                GameLoop.fillRectangle(854 - w, w, w, 480 - w * 2);
                GameLoop.fillRectangle(0, 480 - w, 854, w);
            }
        }
    }
}
