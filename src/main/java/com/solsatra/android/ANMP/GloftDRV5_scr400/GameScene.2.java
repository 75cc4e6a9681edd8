/*
 * Runs one frame of the game's screen state machine. updateFrame first settles key and sound
 * channel state, sets the frame step and handles the pause and in-race menu hotkeys. It then calls
 * the shared input, touch, sound, vibration, timer, animation and message updates, and dispatches
 * on gameState. Each case draws its screen and moves on in one of two ways: within itself through
 * subState or loadPhase, one step per call, or to another state through setState or transitionTo.
 * Cases pass data to each other only through static fields: menu choices in menuSelection,
 * menuResult and menuDirty, the episode and stage in currentEpisode, currentStage and
 * pendingEpisode, and timed sequences in timerStart and countdownElapsed. After the switch it
 * paints overlays and the touch layer and flushes queued sound, except when the race case returns
 * early.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

/**
 * Game canvas that is also the GameListener and TrackerCallback; every field is static, so the
 * frame loop, the menus and any callbacks share one copy of the game state.
 */
public final class GameScene extends GameCanvas implements GameListener, TrackerCallback {
    /**
     * Buffer reused for the FPS line; it is emptied with delete before each use instead of being
     * reallocated.
     */
    static StringBuffer debugText;
    /**
     * Selects the case run by updateFrame; cases change it with setState or transitionTo, and some
     * blocks check it again after a call because a call such as updateWorld can change it
     * mid-frame.
     */
    static int gameState;
    /**
     * State to come back to, recorded just before leaving for the pause state 45, the message
     * state 46 or state 42; it is set to 84 before the garage is opened from an event prompt.
     */
    static int previousState;
    /**
     * Step counter inside the current state: most cases spend subState 0 on one setup or idle
     * frame and do their work from 1 on, states 38 and 70 use 0, 1 and 2 as successive load steps,
     * and state 89 counts replay frames with it.
     */
    static int subState;
    static int selectedItem;
    static String statusText;
    /**
     * Selected row per menu, indexed by the same menu id passed to openMenu, drawMenuBox and
     * handleMenuKeys; state 54 puts menu 1 on row 1 when it opens it, and state 63 resets it to 0
     * on a full redraw.
     */
    static int[] menuSelection;
    static int menuOffset;
    /**
     * Text id shown by the message state 46; the race hotkey sets 445 before switching.
     */
    static int messageTextId;
    static boolean menuLocked;
    static boolean menuConfirmed;
    static boolean musicMuted;
    /**
     * Per-menu flag telling a case to repaint its box; cases also repaint while redrawFrames is
     * below 6, so a menu comes back after an interruption even when nothing changed.
     */
    static boolean[] menuDirty;
    static int[] menuItemCounts;
    /**
     * Menu id that state 61 uses as the index into menuSelection and menuDirty.
     */
    static int activeMenu;
    /**
     * Marks a race started from quick play, continue or resume; state 62 uses it to avoid offering
     * the active preset's car, and the map event filter requires it before a mode-1 event is
     * offered.
     */
    static boolean hasActiveRace;
    /**
     * Set by the quick-play entry; while true, the episode and pre-race dialogs are skipped, state
     * 51 hides its third loading step and keeps resourcesCached set, and an episode of type 11
     * saves and leaves through state 30.
     */
    static boolean quickPlayMode;
    static int selectedCar;
    static int savedCar;
    /**
     * Forces menus and the scene to repaint; the frame loop sets it after an interruption and
     * while redrawFrames is below 5, state 84 clears it after drawing, and states 61 and 62 reopen
     * their menu while it is set.
     */
    static boolean fullRedraw;
    static boolean pausedFromRace;
    /**
     * Copy of GameCanvas.interruptFlag taken at the top of each frame; the canvas flag is cleared
     * later in the same frame, so cases must read this copy.
     */
    static boolean wasInterrupted;
    /**
     * Key clearing spans two frames: a request in clearKeysThisFrame clears keys at the start of
     * the next frame, is shifted into clearKeysLastFrame, and clears them once more in the frame
     * after that.
     */
    static boolean clearKeysLastFrame;
    static boolean clearKeysThisFrame;
    /**
     * Fixed-point time step handed to the world, car and effect updates; it is recomputed as
     * toFixed(70) / 1000 at the top of every frame rather than measured, so the halving done in
     * slow motion lasts only for that frame's updates.
     */
    static int frameDelta;
    /**
     * frameDelta times 16, recomputed with it each frame.
     */
    static int scaledFrameDelta;
    static boolean introAcknowledged;
    static boolean introClosed;
    /**
     * Once set, race type 1 no longer diverts from state 84 to the intro screen 56, and
     * setHelpVisible(false) is not called again on acknowledging it.
     */
    static boolean introShown;
    static boolean optionToggled;
    static boolean settingEnabled;
    static long lastTickTime;
    static long pauseStartTime;
    static int loadingProgress;
    static int loadingTotal;
    static int scrollOffset;
    static int scrollLimit;
    static Sprite[] sprites;
    static int[][] menuLayouts;
    static int[] menuOptions;
    static int menuOptionCount;
    static byte[] saveData;
    /**
     * Countdown in frameDelta units for the black respawn screen, state 83; the car goes back on
     * track in the first frame it is negative.
     */
    static int respawnTimer;
    static Sprite[] fonts;
    /**
     * Remaining slow motion in frameDelta units; while it is above zero state 84 halves frameDelta
     * and sets slowMotionActive, and when it runs out it clears slowMotionActive and carStopped
     * and forces a full redraw.
     */
    static int slowMotionTimer;
    static boolean slowMotionActive;
    /**
     * Restored from savedSetting and savedOption by the quick-play and resume entries, as is
     * activeOption.
     */
    static int activeSetting;
    static int savedSetting;
    static int activeOption;
    static int savedOption;
    static byte[] progressFlags;
    static int[] lapTimes;
    static byte raceResult;
    static int bonusCounter;
    static int comboCounter;
    static boolean eventPromptShown;
    static boolean hudVisible;
    /**
     * Table from key index to action code for the language menu, rebuilt each time state 4 opens
     * it; unset entries stay 0, the same value state 6 passes when no key was pressed.
     */
    static int[] keyActionMap;
    static byte trackType;
    static int displayedCar;
    static int stageNumber;
    static boolean rewardPending;
    static int cameraAngle;
    /**
     * Counts down by frameDelta in each race frame and stops at 0.
     */
    static int boostTimer;
    /**
     * Set when the car is pulled up short at an event offering a car change; cleared when slow
     * motion ends.
     */
    static boolean carStopped;
    static int pendingCount;
    /**
     * Id of the hint on screen; state 84 shows hint 47 at map events, and pinning hintTimer to
     * Integer.MAX_VALUE afterwards keeps it from being shown again while it is up.
     */
    static int hintMessage;
    static int hintTimer;
    static int hintX;
    static int loadStep;
    static int loadBase;
    /**
     * speedEffect rises toward speedEffectTarget six times faster than it falls: each race frame
     * it gains fromFixed(frameDelta * 600) while a target is set and loses fromFixed(frameDelta *
     * 100) otherwise, clamped to the target and to 0.
     */
    static int speedEffect;
    static int speedEffectTarget;
    /**
     * Respawn puts the player at laneOffset + 4 * laneWidth; for example, offset 10 and width 20
     * give laneX 90.
     */
    static int laneWidth;
    static int laneOffset;
    /**
     * Length of each circuit in track positions; map events use it to mirror a stage position when
     * the player runs reversed and to bound the event window.
     */
    static short[] circuitLengths;
    static boolean raceFinished;
    private static SoundChannel musicChannel;
    private static SoundChannel effectsChannel;
    static int saveSlot;
    static int saveVersion;
    static int menuFrame;
    static int menuFrameCount;
    static int menuAnimStep;
    static int menuAnimLength;
    static int dialogY;
    static int tickCount;
    static int[][] storyTexts;
    static int[][] preRaceDialogs;
    static int[][] postRaceDialogs;
    static int[] stageRaceTypes;
    static byte[] mapEvents;
    static int[] stageCircuits;
    static int[] stagePositions;
    /**
     * State entered when the player confirms a finished loading screen in state 38; it is reset to
     * 0 afterwards.
     */
    static int stateAfterLoad;
    static int[] eventCars;
    static int[][] episodeDialogs;
    static byte[] episodeTypes;
    static byte[] episodeModes;
    /**
     * Stage ids in play order for each episode: element 0 is the entry stage used by event
     * prompts, and the last element decides whether state 69 ends the episode.
     */
    static byte[][] episodeStages;
    static boolean episodeUnlocked;
    static boolean episodeComplete;
    /**
     * Current page in the dialog and story screens; reset to 0 on entering each state that follows
     * them.
     */
    static int dialogPage;
    static byte[] episodeProgress;
    static byte[] episodeScores;
    static int[] stageTitles;
    /**
     * Trigger codes for each stage, consumed in order through triggerIndex; code 19 is handled
     * inline by state 84 and the others go to runTrigger.
     */
    static int[][] stageTriggers;
    static int quickPlayIndex;
    /**
     * blinkOn is true while blinkTimer % 200 is 100 or less, so 150 gives false and 250 gives
     * true; blinkTimer is not advanced here.
     */
    static boolean blinkOn;
    static int blinkTimer;
    static Car player;
    static Car[] racers;
    static Car focusCar;
    /**
     * While above zero, state 84 fills the screen with color 0 before updating the world.
     */
    static int flashTimer;
    /**
     * Result of updateMenu; callers act on 6 and 7 as the two answers of their prompts and pass
     * over other values.
     */
    static int menuResult;
    /**
     * Frames since the last interruption, capped at 6; below 5 it forces fullRedraw, and the music
     * restart before the switch waits until it reaches 6.
     */
    static int redrawFrames;
    /**
     * The race case runs updateCamera only while this is 0.
     */
    public static byte cameraMode;
    static boolean cutscenePlaying;
    static int skipTargetState;
    static boolean continueRace;
    static int playMode;
    static int quickPlayTier;
    public static boolean msEnabled;
    public static int menuPage;
    public static TouchLayer touchLayer;
    static final int[] pauseMenuTexts = {44, 43, 44, 52, 42};
    static final int[] mainMenuTexts = {42, 191, 76, 46, 77};
    static final int[] resumeMenuTexts = {69, 191, 76, 46, 77};
    static final int[] confirmSoftKeys = {319, 318};
    /**
     * Quick-play presets as pairs of {car, start stage}, chosen by quickPlayIndex; for example,
     * index 4 gives car 0 and stage 2.
     */
    static final int[][] quickPlayPresets = {{1, 1}, {0, 1}, {2, 1}, {3, 1}, {0, 2}, {1, 2}, {2, 2}, {4, 1}, {4, 2}};
    static int[] menuItems = null;
    static final int[] ingameMenuTexts = {203, 80, 81, 79, 183, 9, 83};
    static final int[] ingameMenuTextsShort = {203, 80, 81, 79, 183, 9};
    static final int[] settingsTexts = {1, 11, 6, 3, 137, 7, 14};
    static final int[] settingsTextsShort = {1, 179, 3, 137, 7};
    static final int[] helpTexts = {138, 139, 140, 141, 142, 143, 144, 452};
    private static boolean showFps = false;
    public static long lastFrameTime = 0L;
    public static boolean keyHeld = false;
    static boolean promptActive = false;
    static final int softKeyRight = GameCanvas.mapKeyCode(-7);
    /**
     * Step of the four-frame stage load in state 51, returned to 0 at its last step.
     */
    static int loadPhase = 0;
    /**
     * -10 marks the timer as unset; the story, start and countdown states re-arm it from
     * System.currentTimeMillis when they find it at or below -10.
     */
    static long timerStart = -10L;
    /**
     * Countdown time seen in the previous frame, so each beep plays only in the frame where
     * countdownElapsed crosses 1000, 2000 or 3000.
     */
    static long lastCountdown = -10L;
    /**
     * Milliseconds counted by the countdown state 73 from summed GameCanvas.frameTime; 0 marks a
     * countdown not yet started, and the first frame bumps it to 1.
     */
    static int countdownElapsed = 0;
    static int lineHeight = 15;
    /**
     * Language pack path passed to GameCanvas.loadTextPack by the loading state; languagePaths
     * lists the choices.
     */
    static String languagePath = "/EN";
    static int languageIndex = 0;
    static String[] languagePaths = {"/EN", "/FR", "/DE", "/SP", "/IT", "/BR", "/PT", "/RU", "/PL", "/TR", "/SC", "/VI", "/TH"};
    static int menuStart = 0;
    static boolean dataLoaded = false;
    /**
     * Set after a quick-play stage load so that the next load in state 51 shows step 3 of 4 from
     * its first frame.
     */
    static boolean resourcesCached = false;
    static byte[][] resourceData;
    static boolean languageChosen;
    static boolean[] unlockFlags;
    /**
     * A car change waiting in carChangeAvailable opens only once this is negative; stopping at
     * such an event sets it to 0.
     */
    static int eventCooldown;
    static int currentEpisode;
    static int loadedEpisode;
    static byte pendingEpisode;
    static int mapEventCount;
    /**
     * Event chosen for quick play; a negative value becomes 1 on entering state 33.
     */
    static int selectedEvent;
    static int startStage;
    static int startEvent;
    static int raceType;
    static int currentStage;
    static int previousStage;
    static int lastResult;
    static boolean stageAdvanced;
    /**
     * Respawn in episode types 9 and 10 restarts a countdown of 4 steps; while countdownActive is
     * set the pause hotkeys are off.
     */
    static int countdownSteps;
    static int countdownRemaining;
    static boolean countdownStarted;
    static boolean countdownActive;
    static boolean carChangeAvailable;
    static int eventCar;
    static int raceMusic;
    /**
     * Decreased in each race frame by toFixed(frameTime) / 1000.
     */
    static long bonusTime;
    /**
     * Checked once at the end of state 51: an episode of type 11 leads to the prompt state 90, or
     * in quick play to a save and state 30, and a completed episode returns to the map.
     */
    static boolean checkEpisodeEnd;
    static boolean returnToMenu;
    static boolean retrying;
    static boolean forceResultText;
    /**
     * pauseAllowed and pauseEnabled must both be true for any pause key to act.
     */
    static boolean pauseAllowed;
    static boolean pauseEnabled;
    /**
     * Key index that opens the pause state 45.
     */
    public static final int pauseKey;
    static boolean loadingShown;
    static int secondaryMenuResult;
    static String[] loadingTips;
    static final int[] garageSoftKeys;
    static boolean garageOpened;
    static long lastDebugTime;
    static int hudLayout;
    static int hudVariant;
    public static boolean askMsOption;
    /**
     * Index of the next entry in stageTriggers for the current stage.
     */
    public static int triggerIndex;
    public static boolean menuKeyEnabled;
    /**
     * Vertical positions per layout; state 60 draws the stage title 20 pixels above layoutY[5].
     */
    public static short[] layoutY;

    /**
     * Advances the game by one frame. Keys must be settled and the interrupt flag copied before
     * the hotkeys read them, and pollInput and the shared updates run before the switch so every
     * case sees this frame's input and timers. A case that ends with break still gets overlays,
     * touch painting and the sound flush; the race case returns early when updateWorld has left
     * state 84. InterruptedException comes from the sleep before pausing in the countdown.
     */
    @Override
    public void updateFrame() throws GameException, InterruptedException {
        // Clears keys on both frames of a two-frame clear request.
        if (clearKeysLastFrame || clearKeysThisFrame) {
            GameCanvas.clearKeys();
        }
        // keyHeld drops as soon as getPressedKey returns -1.
        if (keyHeld && GameCanvas.getPressedKey() == -1) {
            keyHeld = false;
        }
        // The loading state keeps channel 0 silent.
        if (gameState == 38 && SoundChannel.isPlaying(0)) {
            SoundPlayer.stop(0);
        }
        new StringBuffer().append("s_game_state =============  ").append(gameState).toString();
        // Outside state 47, a channel-0 sound with id 10 or more is replaced by a track chosen as
        // randomInt(0, 6) + 3.
        if (gameState != 47 && SoundChannel.getSoundId(0) >= 10) {
            SoundPlayer.stop(0);
            SoundPlayer.play(GameCanvas.randomInt(0, 6) + 3, 0, 0);
        }
        // Channels 2 and 1 are stopped and released whenever they play an id below 10.
        if (SoundChannel.isPlaying(2) && SoundChannel.getSoundId(2) < 10) {
            SoundPlayer.stop(2);
            SoundChannel.release(2);
        }
        if (SoundChannel.isPlaying(1) && SoundChannel.getSoundId(1) < 10) {
            SoundPlayer.stop(1);
            SoundChannel.release(1);
        }
        // Captured before GameCanvas.interruptFlag is cleared further down.
        wasInterrupted = GameCanvas.interruptFlag;
        frameDelta = GameCanvas.toFixed(70) / 1000;
        scaledFrameDelta = frameDelta * 16;
        if (blinkTimer % 200 <= 100) {
            blinkOn = true;
        } else {
            blinkOn = false;
        }
        // Pause and in-race menu hotkeys
        if (pauseAllowed && pauseEnabled && !countdownActive && (gameState == 84 || gameState == 88 && menuPage == 2 || gameState == 68 || gameState == 71 || gameState == 56)) {
            // With no interruption and no pause key, only the race state checks the second hotkey,
            // key 19 or 18 depending on DeviceConfig.ID, which opens state 42 with the current car
            // displayed and calls pauseGame.
            if (!wasInterrupted && !GameCanvas.isKeyPressed(pauseKey)) {
                if (gameState == 84 && GameCanvas.isKeyPressed(DeviceConfig.ID ? 19 : 18)) {
                    GameCanvas.clearKeys();
                    previousState = gameState;
                    pausedFromRace = true;
                    displayedCar = selectedCar;
                    setState(42);
                    SoundPlayer.play(27, 1, 1);
                    pauseGame();
                }
            } else {
                // An interruption pauses the same way as the pause key, but the click sound plays
                // only when the key itself was pressed.
                SoundPlayer.stopAll();
                if (GameCanvas.isKeyPressed(pauseKey)) {
                    SoundPlayer.play(27, 1, 1);
                }
                previousState = gameState;
                setState(45);
                GameCanvas.clearKeys();
            }
            // gameState is read again here, so this key 16 check cannot fire in a frame where the
            // branch above already left state 84.
            if (gameState == 84 && GameCanvas.isKeyPressed(16) && menuKeyEnabled) {
                previousState = gameState;
                messageTextId = 445;
                setState(46);
                GameCanvas.clearKeys();
            }
        }
        // An interruption restarts the counter; frames that see redrawFrames at 0 to 4 force a
        // full redraw, the frame at 5 only bumps it to 6, and later frames leave it alone.
        if (wasInterrupted) {
            fullRedraw = true;
            redrawFrames = 0;
        } else if (redrawFrames < 6) {
            if (redrawFrames < 5) {
                fullRedraw = true;
            }
            redrawFrames++;
        }
        // The canvas flag is consumed here; its value lives on in wasInterrupted for the rest of
        // the frame.
        GameCanvas.interruptFlag = false;
        // Moves the two-frame key clear request along by one frame.
        clearKeysLastFrame = clearKeysThisFrame;
        clearKeysThisFrame = false;
        // The shared per-frame updates run before the switch, so the cases read this frame's
        // input, touches and timers.
        pollInput();
        touchLayer.beginFrame();
        updateSounds();
        updateVibration();
        updateTimers();
        updateAnimations();
        updateMessages();
        // Music resumes only once redrawFrames reaches 6; menu states play track 0, and the
        // race-related states play raceMusic when it is between 3 and 8.
        if (!musicMuted && redrawFrames >= 6) {
            if (gameState == 27 || gameState == 29 || gameState >= 13 && gameState < 23 || gameState == 34 || gameState == 35) {
                SoundPlayer.play(0, 0, 0);
            }
            if ((gameState == 84 || gameState == 42 || gameState == 50 || gameState == 60 || gameState == 62 || gameState == 88 || gameState == 71 || gameState == 72 || gameState == 73
                    || gameState >= 76 && gameState <= 82) && raceMusic >= 3 && raceMusic <= 8) {
                SoundPlayer.play(raceMusic, 0, 0);
            }
        }
        // Each case handles one screen; ending with break still draws overlays and flushes sound
        // below.
        switch (gameState) {
            // Waits for LanguageMenu to be ready, then builds the key table and opens the menu on
            // the current language before handing over to state 6.
            case 4:
                if (LanguageMenu.isReady()) {
                    SoundPlayer.stopAll();
                    languageChosen = false;
                    setHelpVisible(false);
                    // Key index to menu action for the language menu
                    keyActionMap = new int[24];
                    // Several key indices share an action; for example, keys 1 and 8 both give 21,
                    // and keys 5, 11 and 18 all give 25.
                    keyActionMap[0] = 0;
                    keyActionMap[1] = 21;
                    keyActionMap[2] = 32;
                    keyActionMap[3] = 23;
                    keyActionMap[4] = 24;
                    keyActionMap[5] = 25;
                    keyActionMap[16] = 0;
                    keyActionMap[17] = 0;
                    keyActionMap[18] = 25;
                    keyActionMap[19] = 26;
                    keyActionMap[8] = 21;
                    keyActionMap[14] = 32;
                    keyActionMap[10] = 23;
                    keyActionMap[12] = 24;
                    keyActionMap[11] = 25;
                    LanguageMenu.open(GameCanvas.getText(33), languageIndex);
                    setState(6);
                }
                break;
            case 6:
                // Input is read only while the menu reports it is ready.
                if (LanguageMenu.isReady()) {
                    LanguageMenu.paint(GameCanvas.graphics);
                    int action = 0;
                    // Each pressed key is released, and a later index overwrites the action from
                    // an earlier one, so keys 2 and 10 pressed together give 23 from key 10.
                    for (int key = 0; key != keyActionMap.length; key++) {
                        if (GameCanvas.wasKeyPressed(key)) {
                            action = keyActionMap[key];
                            GameCanvas.releaseKey(key);
                        }
                    }
                    int confirmKey;
                    if (1 != 0) {
                        confirmKey = 18;
                    } else {
                        confirmKey = 19;
                    }
                    int backKey;
                    if (1 != 0) {
                        backKey = 19;
                    } else {
                        backKey = 18;
                    }
                    // The confirm and back keys override the table with actions 25 and 26; confirm
                    // also releases key 5 so it is not read again.
                    if (GameCanvas.wasKeyPressed(confirmKey)) {
                        action = 25;
                        GameCanvas.releaseKey(5);
                        GameCanvas.releaseKey(confirmKey);
                    } else if (GameCanvas.wasKeyPressed(backKey)) {
                        action = 26;
                        GameCanvas.releaseKey(backKey);
                    }
                    // handleAction returning true ends language selection and moves on to state
                    // 14.
                    if (LanguageMenu.handleAction(action)) {
                        setState(14);
                    }
                }
                break;
            // Quick play: the preset row picks the car and start stage, the stage and race flags
            // are reset, and the game goes through the loading state 38.
            case 33:
                GameCanvas.log("STATE_QUICK_PLAY.......................");
                // A negative selectedEvent means none was chosen, and 1 is used instead.
                selectedEvent = selectedEvent < 0 ? 1 : selectedEvent;
                startStage = quickPlayPresets[quickPlayIndex][1];
                startEvent = selectedEvent;
                selectedCar = quickPlayPresets[quickPlayIndex][0];
                displayedCar = selectedCar;
                currentStage = 0;
                hasActiveRace = true;
                quickPlayMode = true;
                SoundPlayer.stop(0);
                transitionTo(9, 38);
                break;
            // Like quick play, but it restores the saved settings, clears continueRace and leaves
            // quickPlayMode unchanged; quickPlayTier is 0 for preset 0 and 1 for every later
            // preset, for example index 5.
            case 34:
                activeSetting = savedSetting;
                activeOption = savedOption;
                startStage = quickPlayPresets[quickPlayIndex][1];
                startEvent = selectedEvent;
                selectedCar = quickPlayPresets[quickPlayIndex][0];
                displayedCar = selectedCar;
                currentStage = 0;
                hasActiveRace = true;
                continueRace = false;
                quickPlayTier = quickPlayIndex >= 1 ? 1 : 0;
                SoundPlayer.stop(0);
                transitionTo(9, 38);
                break;
            // Resume: restores the saved car, settings and options, and starts from episode 0,
            // stage 0, through the loading state.
            case 35:
                GameCanvas.log("STATE_RESUME_GAME.......................");
                selectedCar = savedCar;
                activeSetting = savedSetting;
                activeOption = savedOption;
                displayedCar = selectedCar;
                currentStage = 0;
                currentEpisode = 0;
                hasActiveRace = true;
                SoundPlayer.stop(0);
                SoundPlayer.play(12, 1, 1);
                transitionTo(9, 38);
                break;
            // Loading spread over frames: subState 0 blacks the 400 by 240 screen, 1 loads the
            // text pack, and 2 calls loadNextChunk every frame until it reports done and key 5 or
            // 11 is pressed.
            case 38:
                if (subState == 0) {
                    GameCanvas.clearKeys();
                    setClip(0, 0, 400, 240);
                    GameCanvas.graphics.setColor(0);
                    fillRect(0, 0, 400, 240);
                    subState = 1;
                    // Progress is drawn against a total of loadBase + 25; for example, loadBase 0
                    // and loadStep 3 in subState 2 draw step 5 of 25.
                    drawLoading(loadBase, loadBase + 25, true, false);
                    break;
                }
                if (subState == 1) {
                    loadStep = 0;
                    try {
                        GameCanvas.loadTextPack(languagePath, 2);
                    } catch (Exception ignored) {}
                    drawLoading(loadBase + 1, loadBase + 25, true, false);
                    subState++;
                    break;
                }
                if (subState == 2) {
                    boolean loaded = loadNextChunk();
                    drawLoading(loadBase + loadStep + 2, loadBase + 25, true, loaded);
                    // The finished screen stays up until a confirm key is pressed, so
                    // stateAfterLoad is entered only by the player; the loading tips are dropped
                    // at that point.
                    if (loaded && (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11))) {
                        loadingShown = false;
                        loadBase = 0;
                        setState(stateAfterLoad);
                        stateAfterLoad = 0;
                        loadStep = 0;
                        GameCanvas.clearKeys();
                        loadingTips = null;
                    }
                }
                break;
            case 41:
                returnToMap();
                break;
            // Stage load in four frames: phases 0 and 1 draw progress, phase 2 records the episode
            // and loads and initialises currentStage, and phase 3 chooses the next state.
            case 51:
                if (loadPhase == 0) {
                    SoundPlayer.stopAll();
                    GameCanvas.clearKeys();
                    setClip(0, 0, 400, 240);
                    GameCanvas.graphics.setColor(0);
                    fillRect(0, 0, 400, 240);
                    // With resourcesCached set, the bar jumps straight to step 3 of 4.
                    if (resourcesCached) {
                        drawLoading(3, 4, false, false);
                    } else {
                        drawLoading(loadPhase + 1, 4, false, false);
                    }
                    loadPhase++;
                    break;
                }
                if (loadPhase == 1) {
                    if (resourcesCached) {
                        drawLoading(3, 4, false, false);
                    } else {
                        drawLoading(loadPhase + 1, 4, false, false);
                    }
                    loadPhase++;
                    break;
                }
                if (loadPhase == 2) {
                    if (!quickPlayMode) {
                        drawLoading(loadPhase + 1, 4, false, false);
                    }
                    loadPhase++;
                    loadedEpisode = currentEpisode;
                    loadStage(currentStage);
                    initStage();
                    break;
                }
                if (loadPhase == 3) {
                    // Quick play leaves resourcesCached set for the next load; any other mode
                    // clears it and draws the last step.
                    if (quickPlayMode) {
                        resourcesCached = true;
                    } else {
                        resourcesCached = false;
                        drawLoading(loadPhase + 1, 4, false, false);
                    }
                    loadPhase = 0;
                    // Episode-end handling runs before the race or story choice, so a type-11
                    // episode or a completed one does not go on to state 84 or 64 from here.
                    if (checkEpisodeEnd) {
                        checkEpisodeEnd = false;
                        if (episodeTypes[currentEpisode] == 11) {
                            if (quickPlayMode) {
                                returnToMenu = true;
                                saveGame(false);
                                setState(30);
                                break;
                            }
                            setState(90);
                            break;
                        }
                        if (episodeComplete) {
                            returnToMap();
                            break;
                        }
                    }
                    // Race type 1 goes straight to driving; the other types go through transition
                    // 95 to the cutscene state 64, starting at page 0.
                    if (raceType == 1) {
                        setState(84);
                        break;
                    }
                    transitionTo(95, 64);
                    dialogPage = 0;
                }
                break;
            // Retry-or-leave menu: each frame clears the race flags and hands control back to the
            // focus car, and channel 0 is switched to track 1 if it is playing something else.
            case 54:
                {
                    countdownElapsed = 0;
                    raceFinished = false;
                    focusCar.autoDrive = false;
                    Car.inputLocked = false;
                    if (SoundChannel.isPlaying(0) && SoundChannel.getSoundId(0) != 1) {
                        SoundPlayer.stopAll();
                        SoundPlayer.play(1, 0, 1);
                    }
                    if (pendingCount != 0) {
                        pendingCount = 0;
                    }
                    // One-time setup runs in subState 1, resets race state and opens menu 1 on row
                    // 1.
                    if (subState == 1) {
                        resetRaceState();
                        if (SoundChannel.isPlaying(0) && SoundChannel.getSoundId(0) != 1) {
                            SoundChannel.release(0);
                        }
                        subState++;
                        fullRedraw = true;
                        openMenu(1);
                        menuSelection[1] = 1;
                    }
                    if (menuDirty[1] || redrawFrames < 6) {
                        drawScene();
                        setClip(0, 0, 400, 240);
                        // playMode 1 uses the menu box; other modes show text 446 as the prompt.
                        if (playMode == 1) {
                            drawMenuBox(9, menuSelection[1], false);
                        } else {
                            drawPromptText(9, GameCanvas.getText(446), menuSelection[1], false);
                        }
                        sprites[38].paintFrame(GameCanvas.graphics, 0, 200, 38, 0);
                        // The title is text 71 in episode mode 1 and text 69 otherwise.
                        if (episodeModes[currentEpisode] == 1) {
                            drawTextId(71, 0, 200, 38, 3);
                        } else {
                            drawTextId(69, 0, 200, 38, 3);
                        }
                        if (episodeModes[currentEpisode] == 2) {
                            int resultTextId = -1;
                            if (forceResultText) {
                                resultTextId = 403;
                            } else {
                                switch (raceType) {
                                    case 2:
                                        resultTextId = 403;
                                        break;
                                    case 3:
                                        resultTextId = 404;
                                        break;
                                    case 4:
                                        resultTextId = 409;
                                        break;
                                    case 5:
                                        resultTextId = 406;
                                        break;
                                    case 6:
                                        resultTextId = 408;
                                        break;
                                    case 9:
                                        resultTextId = 410;
                                        break;
                                    case 17:
                                        resultTextId = 411;
                                        break;
                                    case 19:
                                        resultTextId = 407;
                                        break;
                                    case 20:
                                        resultTextId = 405;
                                        break;
                                    case 21:
                                        resultTextId = 412;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (resultTextId > -1) {
                                fonts[1].setPalette(0);
                            }
                        }
                    }
                    updateMenu();
                    // Result 6 restarts the stage through the load state 51, with loadingShown set
                    // and lastResult cleared.
                    if (menuResult == 6) {
                        GameCanvas.log("retry");
                        SoundPlayer.stop(0);
                        SoundPlayer.play(12, 1, 1);
                        lastResult = -1;
                        retrying = true;
                        loadingShown = true;
                        setState(51);
                        break;
                    }
                    // menuResult or secondaryMenuResult equal to 7 leaves: playMode 1 returns to
                    // the map, and other modes reset the race and go through transition 8 to state
                    // 14.
                    if (menuResult != 7 && secondaryMenuResult != 7) {
                        break;
                    }
                    loadingShown = false;
                    SoundPlayer.stop(0);
                    GameCanvas.log("freeride");
                    SoundPlayer.play(12, 1, 1);
                    if (playMode == 1) {
                        returnToMap();
                        break;
                    }
                    resetRace();
                    pauseAllowed = true;
                    transitionTo(8, 14);
                    break;
                }
            // Intro panel: subState 0 idles one frame, then the panel is drawn every frame with a
            // blinking prompt and a full-screen touch region until key 5 or 11 starts the race in
            // state 84.
            case 56:
                if (subState == 0) {
                    subState++;
                    break;
                }
                if (subState == 1) {
                    drawScene();
                    drawPanel(1, 53, 397, 135, 220, 2236962, true);
                    fonts[0].setPalette(1);
                    drawTextId(67, 0, 200, 59, 17);
                    fonts[1].setPalette(0);
                    drawWrappedText(GameCanvas.graphics, GameCanvas.getText(125), 1, 200, 95, 390, 115, 17);
                    // The prompt shows for frame counts 0 to 255 of every 512; frame 600 gives 88
                    // and is shown, while frame 300 is hidden.
                    if ((GameCanvas.frameCounter & 0x1ff) <= 255) {
                        fonts[1].setPalette(1);
                        drawTextId(66, 1, 198, 185, 33);
                    }
                    touchLayer.addRegion(0, 0, 400, 240, 0, -5, 0, 0, false);
                    drawTouchButtons();
                    if (!GameCanvas.isKeyPressed(5) && !GameCanvas.isKeyPressed(11)) {
                        break;
                    }
                    introAcknowledged = true;
                    introClosed = true;
                    // setHelpVisible(false) runs only on the first acknowledgement.
                    if (!introShown) {
                        introShown = true;
                        setHelpVisible(false);
                    }
                    SoundPlayer.play(11, 1, 1);
                    setState(84);
                }
                break;
            // Prompt for the event in pendingEpisode; its look depends on the race type of the
            // event's first stage.
            case 60:
                if (subState == 0) {
                    subState++;
                    break;
                }
                if (subState == 1) {
                    openMenu(1);
                    if (menuDirty[1] || redrawFrames < 6) {
                        drawScene();
                        setClip(0, 0, 400, 240);
                        if (stageRaceTypes[episodeStages[pendingEpisode][0]] == 0) {
                            drawPromptBox(5, 49, menuSelection[1], true);
                        } else {
                            drawPromptBox(5, 48, menuSelection[1], false);
                            fonts[2].setPalette(0);
                            drawWrappedText(GameCanvas.graphics, GameCanvas.getText(stageTitles[episodeStages[pendingEpisode][0]]), 2, 200, layoutY[5] - 20, 360, 240, 33);
                        }
                    }
                    updateMenu();
                    menuConfirmed = true;
                    // 7 returns to the race without starting anything.
                    if (menuResult == 7) {
                        setState(84);
                        break;
                    }
                    // 6 commits the event: currentEpisode and currentStage come from
                    // pendingEpisode. A stage of race type 0 opens the garage through transition
                    // 74 to 76, with state 84 to return to; any other race type loads through
                    // state 51.
                    if (menuResult == 6) {
                        SoundPlayer.stop(0);
                        currentEpisode = pendingEpisode;
                        currentStage = episodeStages[pendingEpisode][0];
                        if (stageRaceTypes[currentStage] == 0) {
                            previousState = 84;
                            transitionTo(74, 76);
                            break;
                        }
                        lastResult = -1;
                        loadingShown = false;
                        setState(51);
                        subState = 0;
                    }
                }
                break;
            // Menu activeMenu with the confirm soft keys; confirming row 1 returns to the map, and
            // any other row closes the menu.
            case 61:
                if (fullRedraw) {
                    SoundPlayer.stop(0);
                    openMenu(activeMenu);
                    setSoftKeys(confirmSoftKeys);
                }
                if (menuDirty[activeMenu]) {
                    drawScene();
                    setClip(0, 0, 400, 240);
                    drawMenuBox(8, menuSelection[activeMenu], false);
                }
                drawMenuCursor();
                // handleMenuKeys returns true when the selection moved.
                if (handleMenuKeys(activeMenu, 2, 1, 8, 2, 14, true)) {
                    onMenuMoved();
                }
                if (isMenuConfirmed()) {
                    menuConfirmed = true;
                    if (menuSelection[activeMenu] == 1) {
                        returnToMap();
                        break;
                    }
                    closeMenu();
                }
                break;
            // Offer to switch to eventCar at a map event.
            case 62:
                {
                    int changeAllowed;
                    // The change is allowed when eventCar is owned and either no race is active or
                    // it is not the active preset's car.
                    if (isCarOwned(eventCar) && (!hasActiveRace || eventCar != quickPlayPresets[quickPlayIndex][0])) {
                        changeAllowed = 1;
                    } else {
                        changeAllowed = 0;
                    }
                    if (fullRedraw) {
                        SoundPlayer.stop(0);
                        openMenu(1);
                    }
                    if (menuDirty[1] || redrawFrames < 6) {
                        drawScene();
                        setClip(0, 0, 400, 240);
                        // When the change is not allowed, the prompt names the car, built from
                        // text 55, the name text carData[eventCar][6] and a question mark.
                        if (changeAllowed != 0) {
                            drawPromptBox(1, 52, menuSelection[1], false);
                        } else {
                            drawPromptText(3, new StringBuffer().append(GameCanvas.getText(55)).append(GameCanvas.getText(carData[eventCar][6])).append("?").toString(),
                                    menuSelection[1], false);
                        }
                    }
                    updateMenu();
                    // Declining puts the car back on track. At or past trackTarget, it stops one
                    // position short with both positions equal and cooldown 0. Otherwise it gets
                    // speed toFixed(50) * 10 / 36, about 13.9 in fixed-point units, and jumps to
                    // the target. The same steps run for both values of changeAllowed.
                    if (changeAllowed != 0 && menuResult == 7) {
                        if (player.trackPos >= player.trackTarget) {
                            eventCooldown = 0;
                            carStopped = true;
                            player.trackPos = player.trackTarget - 1;
                            player.trackTarget = player.trackPos;
                            player.speed = 0;
                        } else {
                            player.speed = GameCanvas.toFixed(50) * 10 / 36;
                            player.trackPos = player.trackTarget;
                            carChangeAvailable = false;
                        }
                        setState(84);
                    }
                    if (changeAllowed == 0) {
                        if (menuResult == 7) {
                            if (player.trackPos >= player.trackTarget) {
                                eventCooldown = 0;
                                carStopped = true;
                                player.trackPos = player.trackTarget - 1;
                                player.trackTarget = player.trackPos;
                                player.speed = 0;
                            } else {
                                player.speed = GameCanvas.toFixed(50) * 10 / 36;
                                player.trackPos = player.trackTarget;
                                carChangeAvailable = false;
                            }
                            setState(84);
                            break;
                        }
                        // Accepting makes eventCar the selected, displayed and saved car. The
                        // start stage is the preset stage when it is the preset's car and 0
                        // otherwise, and the race reloads through state 38.
                        if (menuResult == 6) {
                            selectedCar = eventCar;
                            displayedCar = selectedCar;
                            savedCar = selectedCar;
                            if (eventCar == quickPlayPresets[quickPlayIndex][0]) {
                                startStage = quickPlayPresets[quickPlayIndex][1];
                            } else {
                                startStage = 0;
                            }
                            startEvent = 0;
                            carChangeAvailable = false;
                            resetRace();
                            setState(38);
                        }
                    }
                    break;
                }
            // Prompt that sets msEnabled from menu 1: row 1 turns it on, row 0 turns it off.
            case 63:
                {
                    // A full redraw puts the selection back on row 0 and is consumed here.
                    if (fullRedraw) {
                        menuSelection[1] = 0;
                        fullRedraw = false;
                    }
                    drawScene();
                    setClip(0, 0, 400, 240);
                    int textY = drawTitleBar(6, 4209735, -1, 0);
                    fonts[0].setPalette(2);
                    drawWrappedText(GameCanvas.graphics, "TEXT.INGAME_ENABLE_MS", 0, 200, textY, 360, 240, 17);
                    int buttonY = textY + 80;
                    if (handleMenuKeys(1, 2, 1, 8, 2, 14, true)) {
                        onMenuMoved();
                    }
                    if (isMenuConfirmed()) {
                        msEnabled = menuSelection[1] == 1;
                        // Stages of race type 3, 8 or 4 go to the start animation 72. Otherwise,
                        // episodes not in mode 1 and not race type 11 go to the countdown 73 after
                        // SoundChannel.preload, and the rest start driving in state 84.
                        if (stageRaceTypes[currentStage] != 3 && stageRaceTypes[currentStage] != 8 && stageRaceTypes[currentStage] != 4) {
                            if (episodeModes[currentEpisode] != 1 && raceType != 11) {
                                setState(73);
                                SoundChannel.preload();
                                break;
                            }
                            setState(84);
                            break;
                        }
                        setState(72);
                    }
                    break;
                }
            // Cutscene: subState 0 clears cutscenePlaying, subState 1 updates the cutscene until
            // it stops playing or isCutsceneDone reports done, and subState 2 moves on to state 65
            // in the same frame.
            case 64:
                if (subState == 0) {
                    subState++;
                    cutscenePlaying = false;
                } else if (subState == 1) {
                    // Key 18 or 19, chosen by DeviceConfig.ID, records state 75 as the skip
                    // target.
                    if (GameCanvas.isKeyPressed(DeviceConfig.ID ? 18 : 19)) {
                        skipTargetState = 75;
                    }
                    if (cutscenePlaying && !isCutsceneDone()) {
                        // The scene is drawn only in frames where updateCutscene returns false.
                        if (!updateCutscene()) {
                            drawScene();
                        }
                    } else {
                        subState++;
                    }
                }
                if (subState == 2) {
                    setState(65);
                    dialogPage = 0;
                }
                break;
            // Episode dialog; in quick play, or with no lines, it ends at once and hands over to
            // the pre-race dialog 68.
            case 65:
                {
                    // Pause is checked first, so a pause skips the dialog step for this frame.
                    if (GameCanvas.isKeyPressed(pauseKey) && pauseAllowed && pauseEnabled) {
                        SoundPlayer.stop(0);
                        SoundPlayer.play(27, 1, 1);
                        previousState = gameState;
                        setState(45);
                        GameCanvas.clearKeys();
                        break;
                    }
                    int dialogDone;
                    if (subState == 0) {
                        // subState 0 starts the dialog, and subState 1 draws pages until
                        // isDialogFinished reports true.
                        if (!quickPlayMode && episodeDialogs[currentEpisode].length > 0) {
                            startDialog(episodeDialogs[currentEpisode]);
                            subState++;
                            dialogDone = 0;
                        } else {
                            dialogDone = 1;
                        }
                    } else if (subState == 1) {
                        if (!isDialogFinished(true)) {
                            drawDialogPages(true);
                            dialogDone = 0;
                        } else {
                            dialogDone = 1;
                        }
                    } else {
                        dialogDone = 0;
                    }
                    if (dialogDone != 0) {
                        setState(68);
                        dialogPage = 0;
                    }
                    break;
                }
            // Pre-race dialog for currentStage; entering it also prepares the stage, resets the
            // HUD and clears forceResultText, whether or not there are lines.
            case 68:
                {
                    if (GameCanvas.isKeyPressed(pauseKey) && pauseAllowed && pauseEnabled) {
                        SoundPlayer.stop(0);
                        SoundPlayer.play(27, 1, 1);
                        previousState = gameState;
                        setState(45);
                        GameCanvas.clearKeys();
                        break;
                    }
                    int dialogDone;
                    if (subState == 0) {
                        if (!quickPlayMode && preRaceDialogs[currentStage].length > 0) {
                            startDialog(preRaceDialogs[currentStage]);
                            subState++;
                            dialogDone = 0;
                        } else {
                            dialogDone = 1;
                        }
                        prepareStage();
                        resetHud();
                        forceResultText = false;
                    } else if (subState == 1) {
                        if (!isDialogFinished(true)) {
                            drawDialogPages(true);
                            dialogDone = 0;
                        } else {
                            dialogDone = 1;
                        }
                    } else {
                        dialogDone = 0;
                    }
                    if (dialogDone != 0) {
                        // Clearing timerStart lets the next timed state arm its own start;
                        // askMsOption diverts once to prompt 63, and otherwise the story screen 71
                        // follows.
                        timerStart = -10L;
                        if (askMsOption) {
                            askMsOption = false;
                            setState(63);
                            break;
                        }
                        setState(71);
                        dialogPage = 0;
                    }
                    break;
                }
            // Post-race dialog, shown in quick play too.
            case 69:
                {
                    if (GameCanvas.isKeyPressed(pauseKey) && pauseAllowed && pauseEnabled) {
                        SoundPlayer.stop(0);
                        SoundPlayer.play(27, 1, 1);
                        previousState = gameState;
                        setState(45);
                        GameCanvas.clearKeys();
                        break;
                    }
                    int dialogDone;
                    if (subState == 0) {
                        if (postRaceDialogs[currentStage].length > 0) {
                            startDialog(postRaceDialogs[currentStage]);
                            subState++;
                            dialogDone = 0;
                        } else {
                            dialogDone = 1;
                        }
                    } else if (subState == 1) {
                        if (!isDialogFinished(true)) {
                            drawDialogPages(true);
                            dialogDone = 0;
                        } else {
                            dialogDone = 1;
                        }
                    } else {
                        dialogDone = 0;
                    }
                    if (dialogDone != 0) {
                        // The last stage in the loaded episode's list leads to state 66, and an
                        // earlier stage goes to the next-stage loader 70; race state is reset in
                        // both cases.
                        if (currentStage == episodeStages[loadedEpisode][episodeStages[loadedEpisode].length - 1]) {
                            setState(66);
                        } else {
                            setState(70);
                        }
                        dialogPage = 0;
                        resetRaceState();
                    }
                    break;
                }
            // Moves currentStage to the entry after it in the current episode's stage list, so a
            // list of {3, 5, 7} with stage 5 gives 7; a stage that is last or not in the list is
            // left unchanged.
            case 70:
                if (subState == 0) {
                    SoundPlayer.stopAll();
                    GameCanvas.clearKeys();
                    setClip(0, 0, 400, 240);
                    GameCanvas.graphics.setColor(0);
                    fillRect(0, 0, 400, 240);
                    drawLoading(subState + 1, 3, true, false);
                    previousStage = currentStage;
                    int length = episodeStages[currentEpisode].length;
                    for (int stageIndex = 0; stageIndex < length; stageIndex++) {
                        if (episodeStages[currentEpisode][stageIndex] == currentStage && stageIndex < length - 1) {
                            byte[] stages = episodeStages[currentEpisode];
                            stageIndex++;
                            currentStage = stages[stageIndex];
                            break;
                        }
                    }
                    subState++;
                    break;
                }
                // subState 1 draws step 2 of 3 and loads the stage; subState 2 waits for key 5 or
                // 11, then runs the pre-race dialog 68 with stageAdvanced set.
                if (subState == 1) {
                    drawLoading(subState + 1, 3, true, false);
                    subState++;
                    lastResult = -1;
                    loadStage(currentStage);
                    break;
                }
                if (subState == 2) {
                    drawLoading(subState + 1, 3, true, true);
                    if (!GameCanvas.isKeyPressed(5) && !GameCanvas.isKeyPressed(11)) {
                        break;
                    }
                    GameCanvas.clearKeys();
                    loadingTips = null;
                    SoundPlayer.play(12, 1, 1);
                    setState(68);
                    stageAdvanced = true;
                }
                break;
            // Story screen for currentStage, showing one page of storyTexts per confirm press.
            case 71:
                if (subState == 0) {
                    subState++;
                    break;
                }
                if (subState == 1) {
                    // A strip 12 pixels high along the bottom is filled before the scene is drawn.
                    GameCanvas.graphics.setColor(6113607);
                    GameCanvas.graphics.fillRect(0, 228, 400, 12);
                    drawScene();
                    if (pauseAllowed && pauseEnabled) {
                        drawTouchButtons();
                    }
                    if (episodeTypes[currentEpisode] == 11) {
                        drawHud();
                    }
                    if (storyTexts[currentStage][dialogPage] == 262) {
                        // Flashing highlight cycling every four frames
                        int phase = GameCanvas.frameCounter % 4;
                        // Phases 0 and 2 share one colour pair, phase 1 uses another, and phase 3
                        // draws nothing, so the highlight is off one frame in four.
                        int innerColor;
                        int outerColor;
                        if (phase == 1) {
                            innerColor = 9963552;
                            outerColor = 16257048;
                        } else if (phase != 0 && phase != 2) {
                            innerColor = 0;
                            outerColor = 0;
                        } else {
                            innerColor = 14730019;
                            outerColor = 16316440;
                        }
                        if (phase != 3) {
                            drawHighlight(3, 4, 66, 66, outerColor, innerColor);
                        }
                    }
                    // An interruption discards the timer so that it is re-armed from the current
                    // time.
                    if (wasInterrupted) {
                        timerStart = -10L;
                    }
                    if (timerStart <= -10L) {
                        timerStart = System.currentTimeMillis() - 1L;
                    }
                    int pageDone;
                    // A stage title of 65535 skips the screen, which counts as finished at once.
                    if (stageTitles[currentStage] == 65535) {
                        pageDone = 1;
                    } else {
                        drawStageTitle(stageTitles[currentStage]);
                        fonts[0].setPalette(1);
                        drawWrappedText(GameCanvas.graphics, GameCanvas.getText(storyTexts[currentStage][dialogPage]), 1, 200, 113, 394, 90, 3);
                        fonts[1].setPalette(1);
                        if ((GameCanvas.frameCounter & 0x1ff) <= 255) {
                            drawTextId(66, 1, 200, 160, 33);
                        }
                        touchLayer.addRegion(0, 0, 400, 240, 0, -5, 0, 0, false);
                        // The pause key takes precedence over confirm; without pause permission it
                        // is ignored for this frame.
                        if (GameCanvas.isKeyPressed(pauseKey)) {
                            if (pauseAllowed && pauseEnabled) {
                                SoundPlayer.stop(0);
                                SoundPlayer.play(27, 1, 1);
                                previousState = gameState;
                                setState(45);
                                GameCanvas.clearKeys();
                                pageDone = 0;
                            } else {
                                pageDone = 0;
                            }
                        } else if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11)) {
                            // Each confirm shows the next page; with three pages, the third press
                            // makes dialogPage 3 and ends the screen.
                            dialogPage++;
                            pageDone = dialogPage >= storyTexts[currentStage].length ? 1 : 0;
                            SoundPlayer.play(11, 1, 1);
                        } else {
                            pageDone = 0;
                        }
                    }
                    if (pageDone != 0) {
                        timerStart = -10L;
                        dialogPage = 0;
                        // Inside this branch the episode mode is never 1, so race types 3, 4 and 8
                        // go to the start animation 72 and every other type goes to the countdown
                        // 73 with its first beep. Episode mode 1 or race type 11 starts driving
                        // directly.
                        if (episodeModes[currentEpisode] != 1 && raceType != 11) {
                            if (raceType != 3 && (raceType != 8 || episodeModes[currentEpisode] == 1) && (raceType != 4 || episodeModes[currentEpisode] == 1)) {
                                setState(73);
                                SoundPlayer.stop(1);
                                SoundPlayer.play(19, 1, 1);
                                GameCanvas.log("3 BU!!!");
                                break;
                            }
                            setState(72);
                            break;
                        }
                        setState(84);
                    }
                }
                break;
            // The first frame arms timerStart and runs one animation step; later frames step the
            // animation until updateStartAnimation returns true.
            case 72:
                if (timerStart <= -10L) {
                    timerStart = System.currentTimeMillis() - 1L;
                    updateStartAnimation();
                    break;
                }
                if (updateStartAnimation()) {
                    // Episode mode 1 skips the countdown unless the race type is 3 or 8; either
                    // way, the player car is reset with 0 as this state ends.
                    if (episodeModes[currentEpisode] == 1 && raceType != 3 && raceType != 8) {
                        setState(84);
                    } else {
                        setState(73);
                        SoundPlayer.stop(1);
                        SoundPlayer.play(19, 1, 1);
                        GameCanvas.log("3 BU!!!");
                    }
                    timerStart = -10L;
                    resetCar(player, 0);
                }
                drawTouchButtons();
                if (GameCanvas.isKeyPressed(pauseKey) && pauseAllowed && pauseEnabled) {
                    SoundPlayer.stop(0);
                    SoundPlayer.play(27, 1, 1);
                    previousState = gameState;
                    setState(45);
                    GameCanvas.clearKeys();
                }
                break;
            // Countdown of three seconds before driving.
            case 73:
                drawScene();
                drawTouchButtons();
                if (GameCanvas.isKeyPressed(pauseKey) && pauseAllowed && pauseEnabled) {
                    SoundPlayer.stop(0);
                    SoundPlayer.play(27, 1, 1);
                    previousState = gameState;
                    // A sleep of 100 ms comes before the switch to the pause state.
                    Thread.sleep(100L);
                    setState(45);
                    GameCanvas.clearKeys();
                    break;
                }
                if (wasInterrupted) {
                    timerStart = System.currentTimeMillis();
                }
                if (timerStart <= -10L) {
                    timerStart = System.currentTimeMillis() - 1L;
                }
                // countdownElapsed at 0 marks the first frame; setting it to 1 makes this block
                // run once.
                if (countdownElapsed == 0) {
                    timerStart = System.currentTimeMillis() - 1L;
                    countdownElapsed = 1;
                }
                // Elapsed time is the sum of GameCanvas.frameTime; timerStart only records the
                // clock of the latest frame.
                countdownElapsed += GameCanvas.frameTime;
                timerStart = System.currentTimeMillis();
                // Countdown beeps at each elapsed second, start signal at three
                if (lastCountdown < 1000L && countdownElapsed >= 1000 || lastCountdown < 2000L && countdownElapsed >= 2000) {
                    SoundPlayer.stop(1);
                    SoundPlayer.play(19, 1, 1);
                    GameCanvas.log("2-1 BU!!!");
                } else if (lastCountdown < 3000L && countdownElapsed >= 3000) {
                    SoundPlayer.stop(1);
                    SoundPlayer.play(20, 1, 1);
                    GameCanvas.log("BANG!!!");
                }
                lastCountdown = countdownElapsed;
                subState++;
                // Digit 0, 1 or 2 shows during each second, zoomed by toFixed(1) times the
                // milliseconds into that second over 600, so 1300 ms gives digit 1 at half scale.
                // Race type 1, or reaching 3000 ms, ends in state 84.
                if (countdownElapsed < 3000 && raceType != 1) {
                    int zoom = GameCanvas.toFixed(1) * countdownElapsed / 600;
                    int digit;
                    if (countdownElapsed > 2000) {
                        zoom = GameCanvas.toFixed(1) * (countdownElapsed - 2000) / 600;
                        digit = 2;
                    } else if (countdownElapsed > 1000) {
                        zoom = GameCanvas.toFixed(1) * (countdownElapsed - 1000) / 600;
                        digit = 1;
                    } else {
                        digit = 0;
                    }
                    drawCountdown(digit, zoom, 200, 120, 0, 0);
                    break;
                }
                setState(84);
                timerStart = -10L;
                countdownElapsed = 0;
                break;
            case 74:
                updateCarShop();
                break;
            case 75:
                updateStory();
                break;
            // Garage input is handled before the first-frame setup and the drawing; the first
            // frame sets the garage soft keys and garageOpened.
            case 76:
                handleGarageInput();
                if (subState == 0) {
                    subState++;
                    garageOpened = true;
                    setSoftKeys(garageSoftKeys);
                }
                drawGarage();
                updateGarage();
                break;
            case 77:
                updateUpgrades();
                break;
            case 78:
                updatePaintShop();
                break;
            // Respawn behind a black screen.
            case 83:
                GameCanvas.setColor(0);
                setClip(0, 0, 400, 240);
                GameCanvas.fillRectangle(0, 0, 400, 240);
                respawnTimer -= frameDelta;
                // When the timer runs out, the cars are placed, the player is put in its lane and
                // moved forward 2048 at a time past blocked track, and its speed, acceleration and
                // crash state are cleared.
                if (respawnTimer < 0) {
                    placeCars();
                    player.laneX = laneOffset + laneWidth * 4;
                    while (isBlocked(player.circuit, player.trackPos)) {
                        player.advance(2048);
                    }
                    player.speed = 0;
                    player.acceleration = 0;
                    player.crashed = false;
                    player.flipped = false;
                    player.crashTimer = 0;
                    // Race type 9 keeps the player's controls as they were.
                    if (raceType != 9) {
                        player.resetControls();
                    }
                    // Episode types 9 and 10 restart a countdown of four steps after respawning.
                    if (episodeTypes[currentEpisode] == 9 || episodeTypes[currentEpisode] == 10) {
                        countdownActive = true;
                        countdownStarted = true;
                        countdownSteps = 4;
                        countdownRemaining = countdownSteps;
                    }
                    GameCanvas.clearKeys();
                    resumeRace();
                }
                break;
            // Race: subState 0 idles one frame, and subState 1 runs input, camera, timers, world,
            // cars, physics, drawing and event checks.
            case 84:
                hudLayout = 1;
                hudVariant = 0;
                if (subState == 0) {
                    subState++;
                    break;
                }
                if (subState == 1) {
                    handleRaceInput();
                    touchLayer.updateTouches();
                    if (cameraMode == 0) {
                        updateCamera();
                    }
                    // Race type 1 shows the intro 56 first, until introShown is set.
                    if (raceType == 1 && !introShown) {
                        setState(56);
                    }
                    if (bonusTime > 0L) {
                        bonusTime -= (long) (GameCanvas.toFixed(GameCanvas.frameTime) / 1000);
                    }
                    // While slow motion runs, frameDelta is halved for the rest of this frame;
                    // when it ends, the flags are restored and a full redraw is forced.
                    if (slowMotionTimer > 0) {
                        slowMotionTimer -= frameDelta;
                        if (slowMotionTimer <= 0) {
                            slowMotionTimer = 0;
                            fullRedraw = true;
                            slowMotionActive = false;
                            carStopped = false;
                        } else {
                            frameDelta /= 2;
                            slowMotionActive = true;
                        }
                    }
                    if (speedEffectTarget > 0) {
                        speedEffect += GameCanvas.fromFixed(frameDelta * 600);
                        if (speedEffect >= speedEffectTarget) {
                            speedEffect = speedEffectTarget;
                            speedEffectTarget = 0;
                        }
                    } else if (speedEffect > 0) {
                        speedEffect -= GameCanvas.fromFixed(frameDelta * 100);
                        if (speedEffect < 0) {
                            speedEffect = 0;
                        }
                    }
                    if (flashTimer > 0) {
                        GameCanvas.setClipRect(0, 0, 400, 240);
                        GameCanvas.setColor(0);
                        GameCanvas.fillRectangle(0, 0, 400, 240);
                    }
                    // updateWorld can leave state 84, so the rest runs only if the state is
                    // unchanged; otherwise the method returns, skipping overlays, touch painting
                    // and the sound flush for this frame.
                    updateWorld(frameDelta);
                    if (gameState == 84) {
                        updateCars(frameDelta);
                        updatePhysics();
                        drawScene();
                        drawHud();
                        if (boostTimer > 0) {
                            boostTimer -= frameDelta;
                            if (boostTimer < 0) {
                                boostTimer = 0;
                            }
                        }
                        fullRedraw = false;
                        updateEffects(frameDelta);
                        // Once the car moves off its target position, an event can be prompted
                        // again.
                        if (player.trackPos != player.trackTarget) {
                            eventPromptShown = false;
                        }
                        // Offer map events the player is driving past
                        if (raceType == 1 && !eventPromptShown) {
                            // Only the first event whose window holds the player acts. Mode 4
                            // events are never offered, and a mode 1 event is offered only when it
                            // is the selected event in an active race and stageNumber equals the
                            // preset stage.
                            for (int eventIndex = 0; eventIndex < mapEventCount; eventIndex++) {
                                byte episode = mapEvents[eventIndex];
                                byte firstStage = episodeStages[episode][0];
                                if ((episodeModes[episode] != 1 || stageNumber == quickPlayPresets[quickPlayIndex][1] && eventIndex == selectedEvent && hasActiveRace) && episodeModes[episode] != 4) {
                                    int eventPos;
                                    // On a reversed run the position is mirrored; a circuit length
                                    // of 100 and a stage position of 20 give 79, and the window is
                                    // then 73 to 85.
                                    if (player.reversed) {
                                        eventPos = circuitLengths[player.circuit] - 1 - stagePositions[firstStage];
                                    } else {
                                        eventPos = stagePositions[firstStage];
                                    }
                                    // The window is clamped: a start below -10 becomes -9, and an
                                    // end above length + 10 becomes length + 9.
                                    int rangeStart = eventPos - 6;
                                    if (rangeStart < -10) {
                                        rangeStart = -9;
                                    }
                                    eventPos += 6;
                                    if (eventPos > circuitLengths[player.circuit] + 10) {
                                        eventPos = circuitLengths[player.circuit] + 10 - 1;
                                    }
                                    if (stageCircuits[firstStage] == player.circuit && player.trackPos >= rangeStart && player.trackPos <= eventPos) {
                                        int isSpecial = episodeModes[episode] == 1 ? 1 : 0;
                                        // Mode 3 events only mark a car change for the offer state
                                        // 62.
                                        if (episodeModes[episode] == 3) {
                                            carChangeAvailable = true;
                                            eventCar = carIndexOf(eventCars[episode]);
                                        } else if (!isEventDone(selectedCar, eventIndex) && (isSpecial == 0 || !episodeComplete)) {
                                            if (hintMessage != 47 && hintTimer <= 0) {
                                                showHint(47);
                                                hintTimer = Integer.MAX_VALUE;
                                            }
                                            if (GameCanvas.isKeyHeld(17)) {
                                                pendingEpisode = episode;
                                                fullRedraw = true;
                                                setState(60);
                                                eventPromptShown = true;
                                            }
                                            break;
                                        }
                                    } else if (hintMessage == 47) {
                                        hideHint();
                                    }
                                }
                            }
                        }
                        // The car change opens only after eventCooldown goes negative.
                        if (carChangeAvailable && eventCooldown < 0) {
                            setState(62);
                        }
                        // Triggers run in order while the stage is not 0, triggerIndex is still
                        // inside its list and isTriggerReached holds; code 19 switches racer 0
                        // from behavior 11 to 19 in race type 18.
                        if (stageTriggers[currentStage] != null && currentStage != 0 && stageTriggers[currentStage].length >= triggerIndex + 1 && gameState == 84 && isTriggerReached()) {
                            if (stageTriggers[currentStage][triggerIndex] == 19) {
                                if (raceType == 18 && racers[0].spawned && racers[0].visible && racers[0].behavior == 11) {
                                    racers[0].behavior = 19;
                                }
                                triggerIndex++;
                            } else {
                                runTrigger();
                            }
                        }
                        // Logs position details whenever the player enters a new segment.
                        if (player.segment != player.lastSegment) {
                            GameCanvas.log(new StringBuffer().append("Current Segment ").append(player.segment).append(" Circuit: ")
                                    .append(player.circuit).append(" SegXOn: ").append(player.laneX).append(" pLife: ").append(player.life)
                                    .toString());
                        }
                        break;
                    }
                    return;
                }
                break;
            case 87:
                updateResults();
                break;
            case 88:
                updateRewards();
                break;
            // Replay: started in subState 0, then stepped each frame until updateReplay reports
            // done and the race resumes.
            case 89:
                if (subState == 0) {
                    startReplay();
                }
                subState++;
                if (updateReplay()) {
                    resumeRace();
                }
                break;
            // Prompt reached from state 51 for an episode of type 11: answer 6 saves with
            // returnToMenu set and goes to state 30, and answer 7 goes to the cutscene state 64
            // from page 0.
            case 90:
                if (subState == 0) {
                    subState++;
                    openMenu(0);
                }
                if (menuDirty[0] || redrawFrames < 6) {
                    drawScene();
                    setClip(0, 0, 400, 240);
                    drawPromptBox(6, 20, menuSelection[0], false);
                }
                updateMenu();
                if (menuResult == 6) {
                    SoundPlayer.play(12, 1, 1);
                    returnToMenu = true;
                    saveGame(false);
                    setState(30);
                    break;
                }
                if (menuResult == 7) {
                    setState(64);
                    dialogPage = 0;
                    SoundPlayer.play(10, 1, 1);
                }
                break;
            case 94:
                setState(84);
                break;
            // Once the language menu finishes closing, it is closed and state 6 takes over again.
            case 97:
                if (LanguageMenu.isClosing()) {
                    SoundPlayer.stopAll();
                    LanguageMenu.close();
                    setState(6);
                }
                break;
            default:
                break;
        }
        // Overlays and touch controls are painted after the state's own drawing, so they sit on
        // top.
        drawOverlays();
        touchLayer.paint(GameCanvas.graphics);
        // FPS is 1000 / frameTime, with 0 replaced by 2 to avoid dividing by zero, so 40 ms gives
        // 25; memory is the free heap in KB.
        if (showFps) {
            int frameMs = GameCanvas.frameTime;
            int divisor = frameMs == 0 ? 2 : frameMs;
            debugText.delete(0, debugText.length());
            debugText.append("FPS: ").append(1000 / divisor).append(" MEM: ").append(Runtime.getRuntime().freeMemory() / 1024L);
            GameCanvas.graphics.setColor(0);
            fillRect(0, 0, 400, GameCanvas.graphics.getFont().getHeight());
            GameCanvas.graphics.setColor(-1);
            GameCanvas.graphics.drawString(debugText.toString(), 1, 1, 20);
        }
        // Queued sound is flushed once per frame, and SoundPlayer.cooldown counts down by one per
        // frame until it reaches 0.
        SoundChannel.flush();
        if (SoundPlayer.cooldown > 0) {
            SoundPlayer.cooldown--;
        }
        if (0 != 0) {
            if (System.currentTimeMillis() - lastDebugTime > 3000 && lastDebugTime != 0L) {
                logStats();
                logMemory();
            }
            lastDebugTime = System.currentTimeMillis();
        }
    }
}
