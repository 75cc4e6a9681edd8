package com.solsatra.android.ANMP.GloftDRV5_scr854;

public final class GameScreen extends GameLoop implements Updatable, PlaybackControl {

    static int currentState;
    static long lastTimestamp;
    static int frameCounter;
    static int transitionTimer;
    static int menuOffset;
    static int activeCar;
    static int screenMode;
    static int pendingCount;
    private static String loadedText;
    static int levelCount;
    static boolean stateEntered;
    static boolean resetOnEnter;
    static boolean soundEnabled;
    static boolean musicEnabled;
    static int[] stageTypes;
    private static short[] fontColorMap;
    private static boolean[] menuDirty;
    private static int activeMenu;
    private static boolean missionMode;
    private static boolean menuLocked;
    private static int selectedLevel;
    private static int selectedCar;
    private static int activeVariant;
    private static int selectedVariant;
    private static byte menuItemCount;
    private static boolean displayOptionEnabled;
    private static int[] loadedTable;
    private static byte carUnlockMask;
    private static int activeLevel;
    private static int returnState;
    private static int pendingState;
    private static int interruptedState;
    private static int stateStep;
    private static boolean resumed;
    private static int[] menuCursor;
    private static boolean helpClosed;
    private static boolean settingsChanged;
    private static boolean menuConfirmed;
    private static int portraitSprite;
    static SpriteSheetRenderer[] sprites;
    private static SpriteSheetRenderer[] fonts;
    private static int loadStep;
    private static int introStep;
    private static boolean bootPending;
    private static int[][] introPages;
    private static int[][] dialogScripts;
    private static byte[][] resultEntries;
    private static boolean hideContinue;
    private static int pageIndex;
    private static int currentMission;
    private static boolean initialSetup;
    private static int redrawFrames;
    private static int[] menuItems;
    private static int[] menuValues;
    private static int dialogChoice;
    public static boolean secondarySoundEnabled;
    private static int extraMenuMode;
    private static int rankIndex;
    private static int raceMode;
    private static int rewardCount;
    private static boolean promptSelection;
    public static EffectLayer effects;
    private static MediaManager previewMedia;
    private static int[] rewardIds;
    private static boolean[] rewardLoaded;
    static int x;
    static int z;
    private static int[][] missionTable;
    private static int[] languageMenuItems;
    private static String[] languageCodes;
    private static int[] trackMenuItems;
    private static int[] optionsItems;
    private static int[] optionsItemsProgress;
    private static int[] optionsItemsNew;
    static final int[][] rewardSpriteTable;
    private static int[][] menuDefinitions;
    private static String languageCode;
    private static int languageIndex;
    static int dialogIndex;
    private static int stageIndex;
    private static int careerStage;
    private static int missionDifficulty;
    private static int missionFlag;
    static int eventCode;
    static int raceProgress;
    static boolean resultsShown;
    private static boolean restartRequested;
    private static boolean skipResults;
    private static boolean soundPromptAvailable;
    private static boolean skipAllowed;
    private static boolean skipEnabled;
    private static int skipKey;
    private static int resultTimer;
    private static boolean backPressed;
    private static int menuScroll;
    private static boolean soundMuted;
    private static boolean musicChanged;
    private static String languageLabel;
    private static String[] languageStrings;
    private static String[] cachedLanguageStrings;
    private static boolean languageChanged;
    private static int selectorY;
    private static byte newUnlockBits;
    private static byte seenUnlockBits;
    private static byte pendingLevelBits;
    private static short trackUnlockMask;
    private static byte modeUnlockMask;
    private static byte[] trackStates;
    private static boolean menuOpened;
    private static int altConfirmKey;
    private MediaManager logoMedia;
    private MediaManager logoOverlayMedia;

    // Runs one frame of the current screen state.
    private void runScreen() {
        // Set only in state 67, when the dialog script is empty or finished.
        boolean flag = false;
        switch (currentState) {
            case 0:
                if (stateStep == 0) {
                    setColor(0);
                    fillRectangle(0, 0, 854, 480);
                    // Exit sequence, one step per frame: black screen, then save, then wait for
                    // channel 0 to stop, then leave with -1.
                    if (MediaManager.getChannelId(0) < 12) {
                        SoundEffects.updateSound();
                    }
                    stateStep++;
                } else if (stateStep == 1) {
                    saveGame();
                    stateStep++;
                } else if (stateStep == 2) {
                    if (!MediaManager.isPlaying(0)) {
                        stateStep++;
                    }
                } else {
                    setLastByte(-1);
                }
                break;
            case 8:
                if (resumed) {
                    stateEntered = false;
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
                    if (stateEntered) {
                        collectGarbage();
                        loadStep = 0;
                        stateEntered = false;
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
                    for (int i = 0; i < menuCursor.length; i++) {
                        menuCursor[i] = 0;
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
                    if (advanceSetup()) {
                        SoundEffects.playSound(0, 0, 0);
                        setLastByte(13);
                        resetKeys();
                    }
                }
                break;
            case 12:
                if (stateStep == 0) {
                    dialogChoice = -1;
                    stateStep++;
                } else {
                    clipAndDraw(0, 0, 854, 480);
                    sprites[39].paintFrame(graphics, 0, 427, 427, 0);
                    fonts[2].setPalette(2);
                    drawTextId(50, 2, 200, 100, 20);
                    if (!soundPromptAvailable) {
                        fonts[2].setPalette(0);
                        sprites[37].paintFrame(graphics, 0, 160, 200, 0);
                        drawTextId(6, 2, 240, 200, 20);
                        sprites[37].paintFrame(graphics, 0, 170, 280, 0);
                    } else {
                        fonts[2].setPalette(promptSelection ? 1 : 0);
                        sprites[37].paintFrame(graphics, promptSelection ? 2 : 0, 160, 200, 0);
                        drawTextId(6, 2, 240, 200, 20);
                        fonts[2].setPalette(promptSelection ? 0 : 1);
                        sprites[37].paintFrame(graphics, promptSelection ? 0 : 2, 170, 280, 0);
                    }
                    drawTextId(7, 2, 260, 280, 20);
                    effects.drawEffect(0, 214, 0, 279, 550, 220, 540, 148, 9, 0, 0, false);
                    effects.drawEffect(0, 294, 0, 364, 560, 298, 550, 227, 9, 1, 0, false);
                    fonts[2].setPalette(0);
                    // -1 means the prompt is still open. Choice 6 turns both music and sound on,
                    // and any other choice turns both off, before saving and moving to state 11.
                    if (dialogChoice != -1) {
                        boolean enabled = dialogChoice == 6;
                        musicEnabled = enabled;
                        soundEnabled = enabled;
                        if (musicEnabled) {
                            SoundEffects.playSound(12, 1, 1);
                        }
                        saveGame();
                        settingsChanged = true;
                        setLastByte(11);
                    }
                }
                break;
            case 13:
                if (stateEntered) {
                    stateEntered = false;
                }
                // After a resume, the music is restarted if channel 0 is no longer on track 0 or
                // has stopped.
                if (resumed && musicEnabled && (MediaManager.getChannelId(0) != 0 || !MediaManager.isPlaying(0))) {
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
                    effects.drawScreenEffect(0, 0, 854, 480, 0, -5, 0, 0, false);
                    // Blinks with a 512 ms period and is visible for the first 256 ms of each.
                    if ((elapsedMs & 0x1ff) <= 255) {
                        drawTextId(35, 0, 427, ScreenLayout.fadeOffsetX + 455, 33);
                    }
                    if (isKeyPressed(11) || isKeyPressed(5)) {
                        SoundEffects.playSound(12, 1, 1);
                        menuCursor[0] = 0;
                        // Starting from the title sets every unlock bit: 4095 is all 12 track bits
                        // and 31 is all 5 mode and car bits. Every track state is also set to 3.
                        trackUnlockMask = 4095;
                        modeUnlockMask = 31;
                        carUnlockMask = 31;
                        for (int i = 0; i < trackStates.length; i++) {
                            trackStates[i] = 3;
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
                if (stateEntered) {
                    int[] labels = new int[16];
                    int[] targets = new int[16];
                    int count = 0;
                    menuLocked = false;
                    if (!hideContinue) {
                        // The first slot opens state 12 with label 41 only when there is no
                        // progress at all (currentMission at most 0 and careerStage negative).
                        // Otherwise it opens state 2 with label 69.
                        if (currentMission <= 0 && careerStage < 0) {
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
                    if (extraMenuMode == 1) {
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
                    // extraMenuMode not 1, the items are slot 0, 42, 46 and 49: itemCount 4 and a
                    // definition row of 7 ints.
                    int itemCount = count + 1;
                    int[] menu = new int[itemCount];
                    System.arraycopy(labels, 0, menu, 0, itemCount);
                    // Row layout: state id, parent, cursor, then the target state of each item
                    menuDefinitions[0] = new int[itemCount + 3];
                    menuDefinitions[0][0] = 14;
                    menuDefinitions[0][1] = -1;
                    menuDefinitions[0][2] = 0;
                    System.arraycopy(targets, 0, menuDefinitions[0], 3, itemCount);
                    setOverrides(menu);
                }
                int[] entries = menuItems;
                if (stateEntered) {
                    if (resetOnEnter) {
                        resetFlags(0);
                    }
                    stateEntered = false;
                    stateStep = 0;
                    menuDirty[0] = true;
                    resetPath(14);
                }
                if (stateStep == 0) {
                    if (transitionTimer < toFixed(1000) / 1000) {
                        fillRect(0, 0, 854, 480);
                        resetFlags(0);
                        if (movePath(14)) {
                            stateStep++;
                        }
                    }
                    menuDirty[0] = true;
                }
                if (stateStep == 1) {
                    menuDirty[0] = true;
                    if (moveCursor(0, entries.length, 1, 8, 2, 14, true)) {
                        resetCombo();
                    }
                    if (isComboReady() && scrollTrack(14, menuCursor[0] - menuScroll)) {
                        // Item 42 with existing progress goes to state 27 and breaks out of the
                        // switch, so nothing is drawn this frame. Without progress, careerStage is
                        // set to 1 and saved before following the item's route.
                        if (entries[menuCursor[0]] == 42) {
                            if (currentMission > 0 || careerStage >= 0) {
                                setLastByte(27);
                                break;
                            }
                            careerStage = 1;
                            saveGame();
                        }
                        followRoute(menuCursor[0]);
                    }
                }
                // Also redrawn while redrawFrames is under 6, even when nothing is marked dirty.
                if (menuDirty[0] || redrawFrames < 6) {
                    setClip(0, 0, 854, 480);
                    setOverrides(entries);
                    drawItemState(14, menuCursor[0], true);
                }
                drawItems();
                break;
            }
            case 15:
                refreshMenu(1, 38);
                if (dialogChoice == 6) {
                    // Choice 6 leaves the game with -1, and choice 7 returns to the main menu.
                    setLastByte(-1);
                } else if (dialogChoice == 7) {
                    setLastByte(14);
                }
                break;
            case 16: {
                menuDirty[1] = true;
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
                    int[] tracks = trackMenuItems;
                    menuItemCount = (byte) tracks.length;
                    if (!menuConfirmed) {
                        if (moveCursor(1, menuItemCount, 1, 8, 2, 14, true)) {
                            resetCombo();
                        }
                        // Flags.enabled swaps which of keys 18 and 19 means back and which means
                        // confirm. Every back and confirm check in this method follows the same
                        // swap.
                        if (!backPressed && isKeyPressed(Flags.enabled ? 19 : 18)) {
                            SoundEffects.playSound(10, 1, 1);
                            backPressed = true;
                        }
                        if (backPressed && scrollTrack(10, (menuCursor[1] - menuScroll) << 1)) {
                            popState();
                            backPressed = false;
                        }
                    } else if (isComboReady() && scrollTrack(10, menuCursor[1] - menuScroll)) {
                        for (int i = 0; i < menuItemCount; i++) {
                            // Track labels start at 185, so label 188 selects level 3. It also
                            // clears bit 0x08 of pendingLevelBits.
                            if (tracks[menuCursor[1]] == i + 185) {
                                setLastByte(17);
                                selectedLevel = i;
                                missionDifficulty = 0;
                                missionFlag = 0;
                                dialogIndex = 0;
                                missionMode = false;
                                raceMode = 1;
                                pendingLevelBits &= ~(1 << selectedLevel);
                                previewMedia = null;
                                break;
                            }
                        }
                    }
                }
                int[] entries = trackMenuItems;
                if (menuDirty[1] || redrawFrames < 6) {
                    menuDirty[1] = false;
                    fillRect(0, 0, 854, 480);
                    setOverrides(entries);
                    drawItemState(10, menuCursor[1], true);
                }
                drawItems();
                break;
            }
            case 17:
                activeCar = selectedCar;
                activeVariant = selectedVariant;
                raceProgress = 0;
                activeLevel = selectedLevel;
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
                    menuDirty[activeMenu] = true;
                    if (movePath(4)) {
                        stateStep++;
                    }
                    markFieldDirty(activeMenu);
                } else if (stateStep == 2) {
                    menuDirty[activeMenu] = true;
                    if (!menuConfirmed) {
                        if (moveCursor(activeMenu, menuItemCount, 1, 8, 2, 14, true)) {
                            resetCombo();
                        }
                        if (!backPressed && isKeyPressed(Flags.enabled ? 19 : 18)) {
                            SoundEffects.playSound(10, 1, 1);
                            backPressed = true;
                        }
                        if (backPressed && scrollTrack(4, menuCursor[activeMenu] - menuScroll)) {
                            popState();
                            backPressed = false;
                        }
                    } else if (isComboReady() && scrollTrack(4, menuCursor[activeMenu] - menuScroll)) {
                        // Each missionTable row is read as label, level, difficulty. raceMode is 0
                        // only for mission 0.
                        int mission = menuCursor[activeMenu];
                        setLastByte(17);
                        selectedLevel = missionTable[mission][1];
                        currentMission = mission;
                        raceMode = mission >= 1 ? 1 : 0;
                        missionDifficulty = (byte) missionTable[mission][2];
                        careerStage = 1;
                        missionFlag = 1;
                        missionMode = true;
                    }
                }
                int[] entries = new int[missionTable.length];
                for (int i = 0; i < entries.length; i++) {
                    entries[i] = missionTable[i][0];
                }
                menuItemCount = (byte) entries.length;
                if (menuDirty[activeMenu]) {
                    menuDirty[activeMenu] = false;
                    fillRect(0, 0, 854, 480);
                    setOverrides(entries);
                    drawItemState(4, menuCursor[activeMenu], true);
                    fonts[1].setPalette(1);
                    // The counter is one-based. Cursor 2 of 5 entries shows "3/5".
                    drawLabel(new StringBuffer().append("").append(menuCursor[activeMenu] + 1).append("/").append(entries.length).toString(), 1, 427, 460, 33);
                }
                drawItems();
                break;
            }
            case 20:
                if (stateStep == 0) {
                    resetPath(12);
                    stateStep = 1;
                    if (currentMission <= 0 && careerStage < 0) {
                        optionsItems = optionsItemsNew;
                    } else {
                        optionsItems = optionsItemsProgress;
                    }
                    menuItemCount = (byte) optionsItems.length;
                    setPaletteBuffer(optionsItems, menuItemCount);
                } else if (stateStep == 1) {
                    menuDirty[1] = true;
                    if (movePath(12)) {
                        stateStep = 2;
                    }
                } else if (stateStep == 2) {
                    menuItemCount = (byte) optionsItems.length;
                    if (returnState == 14) {
                        markFieldDirty(1);
                    } else {
                        // markFieldDirty is bracketed by saving and restoring menuCursor[1]. The
                        // cursor therefore keeps its place unless the options were entered from
                        // the main menu (state 14).
                        int cursor = menuCursor[1];
                        markFieldDirty(1);
                        menuCursor[1] = cursor;
                    }
                    int selected = menuCursor[1];
                    if (optionsItems[selected] == 80) {
                        if (isKeyPressed(5) || isKeyPressed(11) || isKeyPressed(Flags.enabled ? 18 : 19)) {
                            musicEnabled = !musicEnabled;
                            if (!musicEnabled) {
                                SoundEffects.stopChannels(0);
                            }
                            musicChanged = true;
                        }
                    } else if (optionsItems[selected] == 81) {
                        if (isKeyPressed(5) || isKeyPressed(11) || isKeyPressed(Flags.enabled ? 18 : 19)) {
                            soundEnabled = !soundEnabled;
                            if (soundEnabled) {
                                SoundEffects.playSound(12, 1, 1);
                            } else {
                                MediaManager.stopChannel(1);
                                MediaManager.stopChannel(2);
                            }
                            soundMuted = !soundEnabled;
                        }
                    } else if (optionsItems[selected] == 203) {
                        if (isKeyPressed(5) || isKeyPressed(11) || isKeyPressed(Flags.enabled ? 18 : 19)) {
                            // The combined toggle turns both on unless both are already on. With
                            // music on and sound off, one press turns both on.
                            boolean bothOn = musicEnabled && soundEnabled;
                            musicEnabled = !bothOn;
                            soundEnabled = !bothOn;
                            SoundEffects.playSound(12, 1, 1);
                            if (musicEnabled) {
                                SoundEffects.updateSound();
                                SoundEffects.playSound(12, 1, 1);
                            }
                            if (!musicEnabled) {
                                SoundEffects.updateSound();
                            }
                        }
                    } else if (optionsItems[selected] == 79) {
                        if (isKeyPressed(5) || isKeyPressed(11) || isKeyPressed(Flags.enabled ? 18 : 19)) {
                            displayOptionEnabled = !displayOptionEnabled;
                            if (!displayOptionEnabled) {
                                MediaManager.stopChannel(1);
                                MediaManager.stopChannel(2);
                            }
                        }
                    } else if (optionsItems[selected] == 183 && (isKeyPressed(5) || isKeyPressed(11) || isKeyPressed(Flags.enabled ? 18 : 19))) {
                        SoundEffects.playSound(12, 1, 1);
                        secondarySoundEnabled = !secondarySoundEnabled;
                        if (!secondarySoundEnabled) {
                            MediaManager.stopChannel(1);
                            MediaManager.stopChannel(2);
                        }
                    }
                    menuDirty[1] = true;
                    if (!menuConfirmed) {
                        if (moveCursor(1, menuItemCount, 1, 8, 2, 14, true)) {
                            // Landing on a submenu entry (83, 47, 9 or 49) only resets the combo.
                            // Landing on any other entry saves the game, so toggles changed there
                            // are persisted.
                            if (optionsItems[menuCursor[1]] != 83 && optionsItems[menuCursor[1]] != 47 && optionsItems[menuCursor[1]] != 9 && optionsItems[menuCursor[1]] != 49) {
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
                            if (scrollTrack(12, (menuCursor[1] - menuScroll) << 1)) {
                                saveGame();
                                popState();
                                backPressed = false;
                            }
                            menuDirty[1] = true;
                        }
                    } else if (menuConfirmed && isComboReady() && scrollTrack(12, (menuCursor[1] - menuScroll) << 1)) {
                        // Confirmed entries map to states: 83 to 27, 9 to 21, 47 to 22 (help,
                        // opened on page 0), 49 to 23.
                        if (optionsItems[menuCursor[1]] == 83) {
                            setLastByte(27);
                        } else if (optionsItems[menuCursor[1]] == 9) {
                            setLastByte(21);
                        } else if (optionsItems[menuCursor[1]] == 47) {
                            setLastByte(22);
                            menuCursor[2] = 0;
                        } else if (optionsItems[menuCursor[1]] == 49) {
                            setLastByte(23);
                        }
                    }
                }
                if (menuDirty[1] || redrawFrames < 6) {
                    menuDirty[1] = false;
                    setPaletteBuffer(optionsItems, menuItemCount);
                    for (int i = 0; i < menuItemCount; i++) {
                        int label = -1;
                        if (optionsItems[i] == 80) {
                            // Labels 87/88 show on/off for the sound toggles, and 89/90 for option
                            // 79. Other rows get -1.
                            label = musicEnabled ? 87 : 88;
                        } else if (optionsItems[i] == 81) {
                            label = soundEnabled ? 87 : 88;
                        } else if (optionsItems[i] == 203) {
                            label = soundEnabled && musicEnabled ? 87 : 88;
                        } else if (optionsItems[i] == 183) {
                            label = secondarySoundEnabled ? 87 : 88;
                        } else if (optionsItems[i] == 79) {
                            label = displayOptionEnabled ? 89 : 90;
                        }
                        menuValues[i] = label;
                    }
                    fillRect(0, 0, 854, 480);
                    drawItemState(12, menuCursor[1], true);
                }
                drawItems();
                break;
            case 21: {
                if (stateStep == 0) {
                    resetPath(15);
                    stateStep++;
                } else if (stateStep == 1) {
                    menuDirty[activeMenu] = true;
                    if (movePath(15)) {
                        stateStep++;
                    }
                    markFieldDirty(activeMenu);
                } else if (stateStep == 2) {
                    menuDirty[activeMenu] = true;
                    if (!menuConfirmed) {
                        if (moveCursor(activeMenu, menuItemCount, 1, 8, 2, 14, true)) {
                            resetCombo();
                        }
                        // While this is part of first-time setup reached from state 2, back is
                        // ignored and a choice continues to state 11 instead of the options.
                        if (!initialSetup || returnState != 2) {
                            if (!backPressed && isKeyPressed(Flags.enabled ? 19 : 18)) {
                                SoundEffects.playSound(10, 1, 1);
                                backPressed = true;
                            }
                            if (backPressed && scrollTrack(15, menuCursor[activeMenu] - menuScroll)) {
                                setLastByte(20);
                                backPressed = false;
                            }
                        }
                    } else if (isComboReady() && scrollTrack(15, menuCursor[activeMenu] - menuScroll)) {
                        int language = menuCursor[activeMenu];
                        if (initialSetup && returnState == 2) {
                            setLastByte(11);
                        } else {
                            setLastByte(20);
                        }
                        new StringBuffer().append("AAAAAAAAAAAAAAAAAA selected").append(language);
                        languageCode = languageCodes[language];
                        languageChanged = true;
                        languageIndex = language;
                        saveGame();
                        // A failed section load is swallowed so the language choice still
                        // completes. String ids 55 onward refill languageStrings, and the cache is
                        // dropped so it is rebuilt from them.
                        try {
                            loadSection(languageCode, 0);
                            for (int i = 0; i < languageStrings.length; i++) {
                                languageStrings[i] = readString(i + 55);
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
                        menuCursor[activeMenu] = 0;
                        languageLabel = readString(33);
                    }
                }
                int[] entries = new int[languageMenuItems.length];
                for (int i = 0; i < entries.length; i++) {
                    entries[i] = languageMenuItems[i];
                }
                menuItemCount = (byte) entries.length;
                if (menuDirty[activeMenu]) {
                    menuDirty[activeMenu] = false;
                    fillRect(0, 0, 854, 480);
                    setOverrides(entries);
                    drawItemState(15, menuCursor[activeMenu], true);
                    fonts[1].setPalette(1);
                    if (currentState != 21) {
                        drawLabel(new StringBuffer().append("").append(menuCursor[activeMenu] + 1).append("/").append(entries.length).toString(), 1, 427, 460, 33);
                    }
                }
                drawItems();
                break;
            }
            case 22:
                if (stateEntered) {
                    menuDirty[2] = true;
                    stateEntered = false;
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
                drawScrollingText(graphics, readString(menuCursor[2] + 104), 1, 427, 240, ScreenLayout.extraWidth + 804, 480, 3);
                drawLabel("" + (menuCursor[2] + 1) + "/" + 8, 1, 427, 450, 17);
                menuDirty[2] = false;
                effects.beginEffects(0, 20, 20, 20, 20);
                drawSelector(45, selectorY, 1);
                drawSelector(809, selectorY, 0);
                effects.endEffects();
                moveCursor(2, 8, 3, 10, 4, 12, true);
                if (isKeyPressed(Flags.enabled ? 19 : 18)) {
                    SoundEffects.playSound(10, 1, 1);
                    helpClosed = true;
                    setLastByte(14);
                }
                break;
            case 23:
                MediaManager.updateChannels();
                if (stateStep == 0) {
                    loadResource("/3");
                    fonts[1] = new SpriteSheetRenderer();
                    fonts[1] = loadSprite(2, 1023, true, false);
                    fonts[1].setColorMap(fontColorMap);
                    stateStep = 1;
                    closeStream();
                }
                if (resumed) {
                    stateEntered = true;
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
                if (isKeyPressed(5) || isKeyPressed(11) || isKeyPressed(altConfirmKey)) {
                    setLastByte(4);
                }
                break;
            case 27:
                // The options cursor is kept unless the dialog was reached from state 45.
                if (returnState == 45) {
                    refreshMenu(1, 63);
                } else {
                    int cursor = menuCursor[1];
                    refreshMenu(1, 63);
                    menuCursor[1] = cursor;
                }
                if (dialogChoice != -1) {
                    if (dialogChoice == 6) {
                        // Confirming resets and saves the game. From the main menu it then
                        // restarts the career through state 34 with its intro step at 0. Otherwise
                        // it returns to returnState.
                        resetGameState();
                        saveGame();
                        menuCursor[1] = 0;
                        if (returnState == 14) {
                            careerStage = 1;
                            introStep = 0;
                            restartRequested = true;
                            setLastByte(34);
                            SoundEffects.playSound(12, 1, 1);
                            break;
                        }
                    }
                    setLastByte(returnState);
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
                effects.drawScreenEffect(0, 0, 854, 480, 0, -5, 0, 0, false);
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
                    skipResults |= stageTypes[raceProgress] == 1;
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
                    drawRoad();
                    drawLoadingScreen();
                    // resultTimer must exceed 9 before the results can be left, so a key still
                    // held from the race cannot dismiss them at once.
                    if (isKeyPressed(Flags.enabled ? 18 : 19) && resultTimer > 9) {
                        // Pending rewards come first (state 96), then result entries (state 91). A
                        // stage with neither finishes through handleTileAction.
                        if (rewardCount > 0) {
                            setLastByte(96);
                        } else if (resultEntries[stageIndex].length == 0) {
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
                if (introPages[stageIndex].length == 0) {
                    setLastByte(67);
                    pageIndex = 0;
                } else {
                    drawRoad();
                    drawHeader(introPages[stageIndex][0] + pageIndex);
                    drawFrame2(5, !Flags.enabled);
                    effects.drawScreenEffect(0, 0, 854, 480, 0, -5, 0, 0, false);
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
                        pageIndex = introPages[stageIndex].length;
                        resetKeys();
                    }
                    if (pageIndex >= introPages[stageIndex].length) {
                        setLastByte(67);
                        pageIndex = 0;
                    }
                }
                break;
            case 67:
                // The skip key leaves for state 45 only when skipping is both allowed and enabled.
                // The current state is kept in interruptedState so it can be returned to.
                if (isKeyPressed(skipKey) && skipAllowed && skipEnabled) {
                    interruptedState = currentState;
                    setLastByte(45);
                    resetKeys();
                    SoundEffects.stopChannels(0);
                    SoundEffects.playSound(27, 1, 1);
                } else {
                    if (stateStep == 0) {
                        if (dialogScripts[dialogIndex].length > 0) {
                            resetMenu(dialogScripts[dialogIndex]);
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
                    if (!hasMarker(stageIndex)) {
                        setLastByte(93);
                        break;
                    }
                    saveGame();
                    SoundEffects.playSound(22, 1, 1);
                }
                stateStep++;
                drawRoad();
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
                drawRoad();
                drawResults(1, 428, 429);
                if (isKeyPressed(Flags.enabled ? 18 : 19)) {
                    setLastByte(93);
                }
                break;
            case 93:
                if (stateStep == 0) {
                    stateStep++;
                    // Without a bonus for this stage, the results finish immediately.
                    if (!hasBonus(stageIndex)) {
                        handleTileAction();
                        break;
                    }
                    saveGame();
                    SoundEffects.playSound(22, 1, 1);
                }
                drawRoad();
                // Text id is rankIndex + 429, so rankIndex 2 gives 431.
                drawResults(2, 430, rankIndex + 431 - 2);
                if (isKeyPressed(Flags.enabled ? 18 : 19)) {
                    handleTileAction();
                }
                break;
            case 95: {
                boolean done = false;
                if (stateStep == 0) {
                    stateStep++;
                    if (!isFlagSet2(selectedLevel)) {
                        done = true;
                    } else {
                        if (isFlagSet2(selectedLevel)) {
                            // The level's bit moves from the new set to the seen set and is saved,
                            // so this unlock screen does not show again for that level. Level 2
                            // clears and sets 0x04.
                            newUnlockBits &= ~(1 << selectedLevel);
                            seenUnlockBits |= 1 << selectedLevel;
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
                    int top = 190 - (sprites[portraitSprite].getRectY(1) + sprites[portraitSprite].getRectH(1));
                    sprites[portraitSprite].paintFrame(graphics, 0, 0, top, 0);
                    sprites[portraitSprite].paintFrame(graphics, 1, 0, top, 0);
                    setFillColor(0x80cccccc);
                    drawClippedRect(graphics, 0, 190, 854, 200);
                    fonts[1].setPalette(0);
                    drawScrollingText(graphics, readString(selectedLevel + 436), 1, 427, 290, 854, 480, 3);
                    if ((elapsedMs & 0x1ff) <= 255) {
                        fonts[1].setPalette(1);
                        drawTextId(66, 1, 427, 470, 33);
                    }
                    effects.drawScreenEffect(0, 0, 854, 480, 0, -5, 0, 0, false);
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
                    rewardLoaded = new boolean[rewardIds.length];
                    for (int i = 0; i < rewardCount; i++) {
                        // Only slots still null are loaded, and rewardLoaded[i] records which ones
                        // were loaded here. A slot that was already present stays false.
                        if (sprites[rewardSpriteTable[rewardIds[i]][1]] == null) {
                            loadSpriteSlot(rewardSpriteTable[rewardIds[i]][1], false);
                            sprites[rewardSpriteTable[rewardIds[i]][1]].cacheFrames(12);
                            SpriteSheetRenderer rewardSprite = sprites[rewardSpriteTable[rewardIds[i]][1]];
                            rewardLoaded[i] = true;
                        }
                    }
                    closeStream();
                    rewardCount = 0;
                    SoundEffects.playSound(22, 1, 1);
                }
                stateStep++;
                drawRoad();
                drawResults(3, 442, 443);
                if (isKeyPressed(Flags.enabled ? 18 : 19)) {
                    // Each press shows the next reward until the last index, rewardIds.length - 1.
                    // Only then are sprites released and the screen left. With 3 ids that takes 3
                    // presses from index 0.
                    if (rewardCount < rewardIds.length - 1) {
                        rewardCount++;
                        SoundEffects.playSound(22, 1, 1);
                    } else {
                        // && binds tighter than ||, so career mission 1 at stage 2 goes to the
                        // results chain even when this stage has no result entries.
                        if (missionMode && currentMission == 1 && careerStage == 2 || resultEntries[stageIndex].length != 0) {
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
}
