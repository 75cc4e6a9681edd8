/*
 * Runs the game's screen flow as a per-frame state machine. screenId picks a case, and each case
 * draws its screen, polls keys and calls changeState to move on. Most screens advance stepIndex
 * across frames: step 0 sets up (enter a scene, load strings or sprites, start a sound), step 1
 * waits for that setup, and step 2 takes input. The static fields are state shared by all screens,
 * such as the per-slot cursor in focusValues, the per-slot redraw marks in dirtyFlags, and
 * previousScreen, which lets dialogs return to the screen that opened them. List screens take
 * input one of two ways depending on autoPlay: a held fire key feeding advanceLane and
 * confirmAction, or isConfirmed followed by advanceLane and a direct state change.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public final class GameScreen extends GameCanvas implements GameListener, GameCallback {

    static int gameCount;
    static int screenId;
    /**
     * Read by dialog screens to pick their exit. State 27 returns to it, states 20 and 27 keep or
     * reset focusValues[1] by it, and state 21 tests it against 2.
     */
    static int previousScreen;
    static int cameraX;
    static int menuIndex;
    /**
     * Sub-step within the current screen. Cases 9, 30, 91, 92 and 96 increment it on every frame,
     * while 93 and 95 increment it only in step 0; either way, a test for 0 in those cases marks
     * the first frame only.
     */
    static int stepIndex;
    static int loadedCount;
    /**
     * Cursor position per list slot, indexed like dirtyFlags. Slot 0 serves state 14, slot 1
     * serves states 16, 20 and 27, slot 2 serves the paged text of state 22, and currentSlot
     * serves states 18 and 21.
     */
    static int[] focusValues;
    static int bgTileWidth;
    static int activeUnitIndex;
    static boolean inputDisabled;
    static boolean soundOn;
    static boolean autoPlay;
    /**
     * Redraw request per list slot. States 18 and 21 rebuild their list only while the flag is
     * set; states 14, 16 and 20 also rebuild while drawCount is below 6.
     */
    static boolean[] dirtyFlags;
    static int currentSlot;
    static boolean hasSelection;
    static int selectedUnit;
    static boolean needsRedraw;
    static boolean busy;
    static boolean backPressed;
    static boolean hintShown;
    static int frameDelta;
    static boolean actionPending;
    static boolean animating;
    static boolean confirmRequested;
    static long elapsedTicks;
    static long startTime;
    static int levelIndex;
    static Sprite[] sprites;
    static int[][] layoutTable;
    static int animSpeed;
    static Sprite[] buttonSprites;
    static int bankIndex;
    static int bgmId;
    static short bestScore;
    static int bgBaseX;
    static int bannerMode;
    static byte itemCount;
    static int carSpacing;
    static boolean canFlip;
    static boolean hasBadge;
    static boolean hasBonus;
    static boolean vibrateOn;
    static byte autoSaveSlot;
    static int currentSide;
    static int currentSprite;
    static int camY;
    static int frameCounter;
    static int lastTime;
    static short[] musicData;
    /**
     * Serves two roles. Plus 2, it picks the sprite set drawn in step 2 of states 8, 10 and 11. It
     * is also the loader sub-step of state 28, which runs its steps 0 to 5 on successive frames.
     */
    static int subState2;
    static int resumeStep;
    static boolean skipKeyReset;
    static int delayTicks;
    static int fogFar;
    static int phase;
    static int phaseTimer;
    private static Animation canvasFrame;
    static int menuLength;
    static int scrollX;
    static int menuOffset;
    static int menuDepth;
    static int[] levelState;
    static int[][] animationPartsB;
    static int[][] animationLinksB;
    static byte[] options;
    static byte[] animationModeB;
    static byte[][] animationNameBytes;
    /**
     * Page counter of state 66, added to the first entry of animationPartsB[previousTile]. States
     * 66 and 67 both reset it to 0 when they hand over to the next state.
     */
    static int animFrame3;
    static int modeIndex;
    public static boolean dataInvalid;
    static int[] cursorPath;
    /**
     * Choice result checked by states 12, 15 and 27. The value -1 means no choice yet, and the
     * values 6 and 7 select which branch each of those screens takes.
     */
    static int menuChoice;
    static int drawCount;
    static int routeMode;
    public static boolean cheatsEnabled;
    static boolean toggleState;
    public static Renderer canvas;
    public static Animation activeMenu;
    static int[] buttonOrder;
    static boolean[] loadedFlags;
    /**
     * Number of pending buttons when state 30 tests it. State 96 first loads sprites for that many
     * entries of buttonOrder, then resets it to 0 and reuses it as the page index.
     */
    static int buttonIndex;
    static final int[] startMenuIds = {44, 43, 44, 52, 42};
    static final int[] mainMenuIds = {42, 191, 76, 46, 77};
    static final int[] continueMenuIds = {69, 191, 76, 46, 77};
    /**
     * One row per stage list entry. Column 0 is the text id shown in the list of state 18, column
     * 1 becomes selectedUnit and column 2 becomes bonus. Picking row 4, {196, 0, 2}, sets
     * selectedUnit 0, modeIndex 4, routeMode 1 and bonus 2.
     */
    static final int[][] stageTable = {{192, 1, 1}, {193, 0, 1}, {194, 2, 1}, {195, 3, 1}, {196, 0, 2}, {197, 1, 2},
            {198, 2, 2}, {199, 4, 1}, {200, 4, 2}};
    static final int[] languageMenuIds = {12, 13, 14, 15, 16, 17};
    /**
     * Parallel to languageMenuIds; both have six entries. State 21 indexes this array with the
     * chosen list position, so position 2 makes languageSuffix "/DE".
     */
    static final String[] languageSuffixes = {"/EN", "/FR", "/DE", "/SP", "/IT", "/BR"};
    /**
     * Entry values for the list of state 16. A chosen value maps back to a unit number by
     * subtracting 185, so 187 gives selectedUnit 2.
     */
    static final int[] keyCodesB = {185, 186, 187, 188, 189};
    /**
     * List picked on the first frame of state 20 and kept, so later frames read, count and draw
     * the same entries.
     */
    static int[] cache = null;
    /**
     * Used by state 20 when modeIndex is above 0 or currentEntry is 0 or more. It matches
     * levelMenuIds plus a trailing 83, which is the entry that opens state 27.
     */
    static final int[] soundIds = {203, 80, 81, 79, 183, 9, 83};
    static final int[] levelMenuIds = {203, 80, 81, 79, 183, 9};
    static final int[] gameMenuIds = {1, 6, 3, 137, 7, 14};
    static final int[] shortGameMenuIds = {1, 179, 3, 137, 7};
    static final int[] infoTextIds = {138, 139, 140, 141, 142, 143, 144, 452};
    /**
     * Fixed at class initialization from the length of routeTable.
     */
    static final int routeCount = com.solsatra.android.ANMP.GloftDRV5_scr400.GameScreen.routeTable.length;
    static boolean menuLocked = false;
    public static boolean inputBlocked = false;
    public static boolean isDebug = false;
    static long lastTick = -10L;
    /**
     * Path suffix passed to GameCanvas.openStorage in states 21 and 28. It starts as the first
     * entry of languageSuffixes, and state 21 replaces it with the chosen one.
     */
    static String languageSuffix = "/EN";
    static int languageIndex = 0;
    static int menuScroll = 0;
    static byte[][] dataChunks;
    static boolean[] actorVisible;
    static boolean[] actorActive;
    static int activeIndex;
    static int previousTile;
    static int currentEntry;
    static int bonus;
    static int currentPhase;
    static int levelSlot;
    static boolean mapDirty;
    static boolean endingFlag;
    static boolean autoSave;
    static boolean focusActive;
    static boolean skipAllowed;
    static boolean skipUnlocked;
    public static final int softKeyRight;
    static int bestIndex;
    /**
     * Set when the fire key is first seen on a list screen, and cleared once advanceLane returns
     * true. advanceLane therefore keeps being called on later frames after a single press until it
     * reports completion.
     */
    public static boolean fireHeld;
    static int listOffset;
    static int lastMenuCode;
    static String keyText;
    static String[] extraStrings;
    static String[] extraStrings2;
    public static boolean languageChosen;
    static final int arrowY;
    static int keyCodesPressed;
    /**
     * Bit mask per unit. State 16 clears the bit of the chosen unit, so selectedUnit 2 clears bit
     * 2 (mask value 4).
     */
    static byte doneBits;
    static short lowerPanelY;
    static byte extraLives;
    static byte[] cellFlags;
    public static boolean demoMode;
    public static final int softKeyLeft;
    /**
     * Instance animations used only by state 13. Both are set to null when that screen is left by
     * key, together with sprites[1] and sprites[2].
     */
    Animation leftSprite;
    Animation panelRight;

    // Runs one frame of the state machine for the current screen.
    void runScreen() throws GameException {
        // Each case ends with break, so one screen runs per call; an id with no case does nothing
        // for the frame.
        switch (screenId) {
            case 0:
                // Step 0 blanks the screen and, while Animation.countLoaded(0) is below 12, pumps
                // SoundManager once.
                if (stepIndex == 0) {
                    GameCanvas.setColor(0x000000);
                    GameCanvas.fillRect(0, 0, 400, 240);
                    if (Animation.countLoaded(0) < 12) {
                        SoundManager.update();
                    }
                    stepIndex++;
                } else if (stepIndex == 1) {
                    saveGame(false);
                    stepIndex++;
                } else if (stepIndex == 2) {
                    if (!Animation.isLoaded(0)) {
                        stepIndex++;

                    }

                } else {
                    changeState(-1);

                }

                break;
            case 8:

                // A back press clears needsRedraw, so step 2 below skips the key reset on this
                // frame.
                if (backPressed) {
                    needsRedraw = false;
                }

                // Step 0 moves stepIndex to 1 and then to 2 within the same frame, so the next
                // frame goes straight to step 2.
                if (stepIndex == 0) {
                    drawRectOffset(0, 0, 400, 240);
                    graphics.setColor(0x000000);
                    fillSceneRect(0, 0, 400, 240);
                    stepIndex = 1;
                    drawSpriteSet(0, 10);
                    stepIndex = 2;
                } else if (stepIndex == 1) {
                    drawSpriteSet(1, 10);
                    stepIndex++;
                } else if (stepIndex == 2) {
                    if (needsRedraw) {
                        // With skipKeyReset set, the current keys and subState2 are kept across a
                        // redraw request. The flag is cleared again once this screen is left.
                        if (!skipKeyReset)

                        {
                            GameCanvas.resetKeys();
                            subState2 = 0;
                        }

                        needsRedraw = false;
                    }
                    drawSpriteSet(subState2 + 2, 10);

                    // On completion, the sound is skipped when cameraX is 12 or 20, while soundOn
                    // is set for every cameraX except 12. For cameraX 20, for example, no sound
                    // plays but soundOn becomes true.
                    if (runUnloadStep()) {
                        if (cameraX != 12 && cameraX != 20) {
                            SoundManager.play(0, 0, 0);
                        }
                        if (cameraX != 12) {
                            soundOn = true;
                        }
                        GameCanvas.consumeKey();
                        returnToMenu();
                        skipKeyReset = false;
                    }
                }
                break;
            case 9:
                // Lasts three frames because stepIndex counts up every frame: each frame draws,
                // step 1 resets the game data, and step 2 returns to the menu.
                if (cameraX == 38) {
                    runIntro(0, 2, true, false);
                } else {
                    drawSpriteSet(stepIndex, 2);
                }

                if (stepIndex == 1) {
                    resetGameData();
                } else if (stepIndex == 2) {
                    returnToMenu();

                }

                stepIndex++;
                break;
            case 10:

                // Step 0 loads the shared resources once, before the first sprite set is drawn.
                // Steps 1 and 2 only draw and wait for isMenuDone before moving to state 12.
                if (stepIndex == 0) {
                    drawRectOffset(0, 0, 400, 240);
                    graphics.setColor(0x000000);
                    fillSceneRect(0, 0, 400, 240);
                    stepIndex = 1;

                    GameCanvas.loadSet("/0");
                    SoundManager.loadAll();
                    GameCanvas.loadStrings("/3");
                    loadResource(2, 1);
                    drawSpriteSet(0, 10);
                } else if (stepIndex == 1) {
                    subState2 = 0;
                    drawSpriteSet(1, 10);
                    stepIndex++;
                } else if (stepIndex == 2) {

                    drawSpriteSet(subState2 + 2, 10);

                    if (isMenuDone()) {
                        changeState(12);
                        GameCanvas.consumeKey();
                    }

                }

                break;
            case 11:
                // soundOn is forced on every frame this screen runs.
                soundOn = true;
                if (stepIndex == 0) {
                    drawRectOffset(0, 0, 400, 240);
                    graphics.setColor(0x000000);
                    fillSceneRect(0, 0, 400, 240);
                    stepIndex = 1;
                    drawSpriteSet(0, 10);

                } else if (stepIndex == 1) {
                    subState2 = 0;
                    drawSpriteSet(1, 10);
                    stepIndex++;
                } else if (stepIndex == 2) {

                    drawSpriteSet(subState2 + 2, 10);

                    if (isMenuDone2()) {
                        SoundManager.play(0, 0, 0);
                        changeState(13);
                        GameCanvas.consumeKey();
                    }

                }

                break;
            case 12:
                // Step 0 only clears menuChoice, so the test at the end of each later frame reacts
                // only to a choice made after this screen was entered.
                if (stepIndex == 0) {
                    menuChoice = -1;
                    stepIndex++;
                } else {
                    fillSceneRect(0, 0, 400, 240);
                    sprites[39].draw(graphics, 0, 200, 200, 0);
                    buttonSprites[2].setFrame(2);
                    drawTextById(50, 2, 110, 50, 20);

                    // Without focus, both options are drawn with frame 0. With focus, toggleState
                    // decides which of the two gets the highlighted frame 2 and which stays plain.
                    if (!focusActive) {

                        buttonSprites[2].setFrame(0);
                        sprites[37].draw(graphics, 0, 60, 100, 0);
                        drawTextById(6, 2, 100, 100, 20);

                        sprites[37].draw(graphics, 0, 65, 140, 0);
                        drawTextById(7, 2, 105, 140, 20);
                    } else {

                        buttonSprites[2].setFrame(toggleState ? 1 : 0);
                        sprites[37].draw(graphics, toggleState ? 2 : 0, 60, 100, 0);
                        drawTextById(6, 2, 100, 100, 20);

                        buttonSprites[2].setFrame(toggleState ? 0 : 1);
                        sprites[37].draw(graphics, toggleState ? 0 : 2, 65, 140, 0);
                        drawTextById(7, 2, 105, 140, 20);

                    }

                    canvas.drawSpriteRegion(0, 105, 0, 137, 233, 113, 228, 79, 9, 0, 0, 0, false);
                    canvas.drawSpriteRegion(0, 146, 0, 180, 237, 153, 232, 118, 9, 1, 0, 0, false);
                    buttonSprites[2].setFrame(0);

                    // Choice 6 turns vibrateOn and hasBadge on and plays sound 12; any other
                    // choice turns both off. Either way the setting is saved and the flow goes to
                    // state 11.
                    if (menuChoice != -1) {
                        vibrateOn = menuChoice == 6;
                        hasBadge = vibrateOn;
                        if (vibrateOn) {
                            SoundManager.play(12, 1, 1);
                        }
                        saveGame(false);

                        soundOn = true;
                        changeState(11);
                    }
                }

                break;
            case 13:
                if (needsRedraw) {
                    needsRedraw = false;

                }

                // While a back press is pending and vibrateOn is set, sound 0 plays if
                // countLoaded(0) is non-zero or isLoaded(0) is false.
                if (backPressed && vibrateOn && (Animation.countLoaded(0) != 0 || !Animation.isLoaded(0))) {
                    SoundManager.play(0, 0, 0);
                }

                // Step 0 positions both animations and starts sound 25. Step 1 draws and advances
                // them until leftSprite reports done.
                if (stepIndex == 0) {
                    stepIndex++;
                    leftSprite.setPosition(0, -1);
                    panelRight.setPosition(0, 1);
                    SoundManager.play(25, 1, 1);

                } else if (stepIndex == 1 && leftSprite != null) {
                    leftSprite.draw(GameCanvas.surface);
                    panelRight.draw(GameCanvas.surface);

                    GameCanvas.setColor(0xFFFFFF);

                    GameCanvas.fillRect(0, 0, 400, 240);

                    if (leftSprite.isDone()) {
                        leftSprite.setPosition(1, -1);
                        stepIndex++;
                    }

                    leftSprite.update();
                    panelRight.update();

                }

                // Tested separately from the branch above, so the frame in which leftSprite
                // finishes already draws step 2.
                if (stepIndex == 2) {

                    drawRectOffset(0, 0, 400, 240);
                    if (leftSprite != null) {
                        GameCanvas.setColor(0x000000);
                        GameCanvas.fillRect(0, 0, 400, 240);
                        leftSprite.update();
                    }

                    canvas.drawSprite(0, 0, 400, 240, 0, -5, 0, 0, false);
                    // Blinks the prompt: frameTick masked to 0..511 shows the text for values
                    // 0..255 and hides it for 256..511.
                    if ((GameCanvas.frameTick & 511) <= 255) {
                        drawTextById(35, 0, 200, Layout.titleY + 215, 33);
                    }

                    if (GameCanvas.isKeyDown(11) || GameCanvas.isKeyDown(5)) {
                        SoundManager.play(12, 1, 1);

                        // Starting from here resets progress fields. lowerPanelY gets its low 12
                        // bits set (0x0FFF), extraLives and autoSaveSlot get their low five bits
                        // set (31), and every cellFlags entry becomes 3.
                        keyCodesPressed = 0;
                        focusValues[0] = 0;
                        lowerPanelY = 0x0FFF;
                        extraLives = 31;
                        autoSaveSlot = 31;
                        for (int i = 0; i < cellFlags.length; i++) {
                            cellFlags[i] = 0x03;

                        }

                        changeState(14);
                        // The animations and sprites 1 and 2 are dropped after changeState. When
                        // leftSprite is null, step 1 is skipped, and step 2 draws without the
                        // black fill and the update.
                        panelRight = null;
                        leftSprite = null;
                        sprites[1] = null;
                        sprites[2] = null;
                    }

                }

                break;
            case 14:
                // prepareMenu runs every frame. A pending redraw first switches to the state
                // returned by buildMenuIcons, before the list is rebuilt below.
                prepareMenu();
                if (needsRedraw) {
                    changeState(buildMenuIcons());
                }
                // cursorPath is captured once here, so selection, confirm and drawing in this
                // frame all use the same array.
                int[] tmp8 = cursorPath;
                if (needsRedraw) {
                    if (hintShown) {
                        resetRoute(0);
                    }
                    needsRedraw = false;
                    stepIndex = 0;
                    dirtyFlags[0] = true;
                    enterScene(14);
                }

                // Step 0 waits until frameDelta is below getTime(1000) / 1000 (integer division),
                // then until waitFor(14) returns true. The dirty flag is set on every frame of
                // steps 0 and 1, so the list is rebuilt each frame.
                if (stepIndex == 0) {
                    if (frameDelta < GameCanvas.getTime(1000) / 1000) {
                        drawRectOffset(0, 0, 400, 240);
                        resetRoute(0);
                        if (waitFor(14)) {
                            stepIndex++;
                        }
                    }
                    dirtyFlags[0] = true;
                }

                if (stepIndex == 1) {
                    dirtyFlags[0] = true;
                    if (updateSelection(0, tmp8.length, 1, 8, 2, 14, true)) {
                        selectCurrent();
                    }
                    // A confirmed entry whose value is 42 opens state 27 when modeIndex is above 0
                    // or currentEntry is 0 or more, leaving before drawPanel for this frame.
                    // Otherwise currentEntry becomes 1, the game is saved, and the route opens
                    // like any other entry.
                    if (isConfirmed() && advanceLane(14, focusValues[0] - listOffset)) {
                        if (tmp8[focusValues[0]] == 42) {
                            if (modeIndex > 0 || currentEntry >= 0) {
                                changeState(27);
                                break;
                            }
                            currentEntry = 1;
                            saveGame(false);

                        }
                        openRoute(focusValues[0]);
                    }

                }

                // The list is also rebuilt while drawCount is below 6, whatever the dirty flag
                // says.
                if (dirtyFlags[0] || drawCount < 6) {
                    GameCanvas.fillRect2(0, 0, 400, 240);
                    setCursorPath(tmp8);
                    pressKey(14, focusValues[0]);
                }

                drawPanel();
                break;
            case 15:
                drawFrameSet(1, 38);

                if (menuChoice == 6) {
                    changeState(-1);
                } else if (menuChoice == 7) {
                    changeState(14);
                }

                break;
            case 16:
                int[] tmp3;
                // Set on every frame, so this list is rebuilt each frame even though the redraw
                // below clears the flag.
                dirtyFlags[1] = true;
                if (stepIndex == 0) {
                    enterScene(10);
                    stepIndex++;
                }

                // The scene entered in step 0 must finish (waitFor(10)) before demoMode is set and
                // the slot 1 cursor is reset.
                if (stepIndex == 1) {
                    if (waitFor(10)) {
                        stepIndex++;
                        demoMode = true;
                        resetItem(1);
                    }

                } else if (stepIndex == 2) {

                    tmp3 = keyCodesB;
                    // itemCount comes from keyCodesB, so this list has five entries.
                    itemCount = (byte) tmp3.length;
                    if (!autoPlay) {
                        if (updateSelection(1, itemCount, 1, 8, 2, 14, true)) {
                            selectCurrent();
                        }
                        if (!fireHeld && GameCanvas.isKeyDown(DisplayConstants.ID ? 19 : 18)) {
                            SoundManager.play(10, 1, 1);
                            fireHeld = true;

                        }

                        // The lane index is doubled, because the shift applies after the
                        // subtraction: focus 3 with listOffset 1 passes 4.
                        if (fireHeld && advanceLane(10, focusValues[1] - listOffset << 1)) {
                            confirmAction();
                            fireHeld = false;
                        }

                    } else if (isConfirmed() && advanceLane(10, focusValues[1] - listOffset)) {
                        // Finds the unit number of the chosen entry. It then resets bonus,
                        // currentPhase and activeIndex to 0, clears hasSelection, sets routeMode
                        // 1, clears the unit's doneBits bit and drops activeMenu on the way to
                        // state 17.
                        for (int i0 = 0; i0 < itemCount; i0++) {
                            if (tmp3[focusValues[1]] == i0 + 185) {
                                changeState(17);
                                selectedUnit = i0;
                                bonus = 0;
                                currentPhase = 0;
                                activeIndex = 0;
                                hasSelection = false;
                                routeMode = 1;
                                doneBits &= ~(1 << selectedUnit);
                                activeMenu = null;
                                break;
                            }
                        }
                    }
                }

                tmp3 = keyCodesB;

                // Cursor rows are 20 apart starting from y 70, so focus 2 places the cursor at y
                // 110.
                setCursorPos(40, 70 + focusValues[1] * 20);

                if (dirtyFlags[1] || drawCount < 6) {
                    dirtyFlags[1] = false;
                    drawRectOffset(0, 0, 400, 240);
                    setCursorPath(tmp3);

                    pressKey(10, focusValues[1]);

                }
                drawPanel();
                break;
            case 17:
                // Runs on every frame while in state 17. It copies bgmId and bannerMode, resets
                // levelSlot, makes the chosen unit currentSide, and calls SoundManager.play(12, 1,
                // 1) and playSequence(9, 38) each time.
                bankIndex = bgmId;
                bgBaseX = bannerMode;
                levelSlot = 0;
                currentSide = selectedUnit;
                SoundManager.play(12, 1, 1);
                playSequence(9, 38);
                break;
            case 18:
                int[] tmp9;

                // Same three-step pattern as state 16, but on slot currentSlot with scene 4;
                // resetItem runs on each frame of the wait.
                if (stepIndex == 0) {
                    enterScene(4);

                    stepIndex++;
                } else if (stepIndex == 1) {
                    dirtyFlags[currentSlot] = true;
                    if (waitFor(4)) {
                        stepIndex++;
                    }

                    resetItem(currentSlot);
                } else if (stepIndex == 2) {
                    dirtyFlags[currentSlot] = true;
                    if (!autoPlay) {
                        if (updateSelection(currentSlot, itemCount, 1, 8, 2, 14, true)) {
                            selectCurrent();
                        }

                        if (!fireHeld && GameCanvas.isKeyDown(DisplayConstants.ID ? 19 : 18)) {
                            SoundManager.play(10, 1, 1);
                            fireHeld = true;
                        }

                        if (fireHeld && advanceLane(4, focusValues[currentSlot] - listOffset)) {
                            confirmAction();
                            fireHeld = false;
                        }

                    } else if (isConfirmed() && advanceLane(4, focusValues[currentSlot] - listOffset)) {
                        // The cursor position is the stageTable row. Only row 0 leaves routeMode
                        // at 0, since every later row gives modeIndex 1 or more; bonus passes
                        // through a byte cast.
                        int score = focusValues[currentSlot];
                        changeState(17);
                        selectedUnit = stageTable[score][1];
                        modeIndex = score;
                        routeMode = modeIndex >= 1 ? 1 : 0;
                        bonus = (byte) stageTable[score][2];
                        currentEntry = 1;
                        currentPhase = 1;
                        hasSelection = true;

                    }
                }
                // The list is rebuilt from column 0 of stageTable on every frame, giving nine
                // entries.
                tmp9 = new int[stageTable.length];
                for (int i0 = 0; i0 < tmp9.length; i0++) {
                    tmp9[i0] = stageTable[i0][0];
                }

                itemCount = (byte) tmp9.length;

                setCursorPos(40, 70 + focusValues[currentSlot] * 20);

                if (dirtyFlags[currentSlot]) {
                    dirtyFlags[currentSlot] = false;
                    drawRectOffset(0, 0, 400, 240);
                    setCursorPath(tmp9);
                    pressKey(4, focusValues[currentSlot]);

                    buttonSprites[1].setFrame(1);

                    // Shows a one-based position, so focus 0 of nine rows reads "1/9".
                    drawStringAt(new StringBuffer().append("").append(focusValues[currentSlot] + 1).append("/").append(tmp9.length).toString(), 1, 200, 220, 33);
                }
                drawPanel();
                break;
            case 20:
                if (stepIndex == 0) {
                    enterScene(12);
                    stepIndex = 1;
                    // The list is chosen once, on entry: levelMenuIds only when modeIndex is 0 or
                    // less and currentEntry is negative, otherwise soundIds with its extra entry
                    // 83.
                    if (modeIndex <= 0 && currentEntry < 0) {
                        cache = levelMenuIds;
                    } else {
                        cache = soundIds;
                    }
                    itemCount = (byte) cache.length;

                    setPathBuffer(cache, itemCount);

                } else if (stepIndex == 1) {

                    dirtyFlags[1] = true;
                    if (waitFor(12)) {
                        stepIndex = 2;

                    }
                } else if (stepIndex == 2) {
                    itemCount = (byte) cache.length;
                    int backup;
                    // Coming from state 14, the cursor starts at the top. From any other screen,
                    // the old slot 1 cursor is saved around resetItem, so the highlighted entry is
                    // kept on return.
                    if (previousScreen == 14) {
                        resetItem(1);
                    } else {
                        backup = focusValues[1];
                        resetItem(1);
                        focusValues[1] = backup;

                    }

                    // handleOption's result sets the redraw flag for this frame; a held fire key
                    // forces it on again below.
                    dirtyFlags[1] = handleOption(focusValues[1]);

                    if (!autoPlay) {

                        if (updateSelection(1, itemCount, 1, 8, 2, 14, true)) {
                            // Moving onto an entry other than 83, 47, 9 or 49 saves immediately;
                            // moving onto one of those four calls selectCurrent instead.
                            if (cache[focusValues[1]] != 83 && cache[focusValues[1]] != 47 && cache[focusValues[1]] != 9 && cache[focusValues[1]] != 49) {
                                saveGame(false);
                            } else {
                                selectCurrent();
                            }
                        }

                        if (!fireHeld && GameCanvas.isKeyDown(DisplayConstants.ID ? 19 : 18)) {
                            SoundManager.play(10, 1, 1);

                            fireHeld = true;
                        }

                        if (fireHeld) {
                            if (advanceLane(12, focusValues[1] - listOffset << 1)) {
                                saveGame(false);
                                confirmAction();
                                fireHeld = false;

                            }

                            dirtyFlags[1] = true;
                        }

                    } else if (autoPlay && isConfirmed() && advanceLane(12, focusValues[1] - listOffset << 1)) {
                        if (cache[focusValues[1]] == 83) {

                            changeState(27);

                        } else if (cache[focusValues[1]] == 9) {

                            changeState(21);

                        } else if (cache[focusValues[1]] == 47) {
                            changeState(22);
                            focusValues[2] = 0;
                        } else if (cache[focusValues[1]] == 49) {
                            changeState(23);
                        }
                    }

                }

                if (dirtyFlags[1] || drawCount < 6) {
                    dirtyFlags[1] = false;
                    setPathBuffer(cache, itemCount);

                    // Icons show on or off by flag. Entries 80, 81 and 183 follow vibrateOn,
                    // hasBadge and cheatsEnabled, 203 needs both vibrateOn and hasBadge, and 79
                    // uses its own pair, 89 or 90. With vibrateOn true and hasBadge false, entry
                    // 80 gets 87 and 203 gets 88; entries without a rule get -1.
                    for (int i0 = 0; i0 < itemCount; i0++) {
                        int icon = -1;
                        if (cache[i0] == 80) {
                            icon = vibrateOn ? 87 : 88;

                        } else if (cache[i0] == 81) {
                            icon = hasBadge ? 87 : 88;

                        } else if (cache[i0] == 203) {
                            icon = hasBadge && vibrateOn ? 87 : 88;

                        } else if (cache[i0] == 183) {
                            icon = cheatsEnabled ? 87 : 88;

                        } else if (cache[i0] == 79) {
                            icon = hasBonus ? 89 : 90;

                        }

                        setMenuIcon(i0, icon);
                    }

                    drawRectOffset(0, 0, 400, 240);
                    pressKey(12, focusValues[1]);
                }

                drawPanel();
                break;
            case 21:
                int[] tmp2x;

                // Language list on slot currentSlot with scene 15, following the wait-then-select
                // pattern of state 18.
                if (stepIndex == 0) {
                    enterScene(15);
                    stepIndex++;
                } else if (stepIndex == 1) {
                    dirtyFlags[currentSlot] = true;
                    if (waitFor(15)) {
                        stepIndex++;
                    }

                    resetItem(currentSlot);
                } else if (stepIndex == 2) {
                    dirtyFlags[currentSlot] = true;
                    if (!autoPlay) {
                        if (updateSelection(currentSlot, itemCount, 1, 8, 2, 14, true)) {
                            selectCurrent();
                        }
                        // When dataInvalid is set and the screen was opened from state 2, the fire
                        // path is skipped entirely, so only the confirm path below can leave.
                        if (!dataInvalid ||
                                previousScreen != 2) {
                            if (!fireHeld && GameCanvas.isKeyDown(DisplayConstants.ID ? 19 : 18)) {
                                SoundManager.play(10, 1, 1);
                                fireHeld = true;
                            }

                            if (fireHeld && advanceLane(15, focusValues[currentSlot] - listOffset)) {
                                changeState(20);
                                fireHeld = false;
                            }
                        }

                    } else if (isConfirmed() && advanceLane(15, focusValues[currentSlot] - listOffset)) {
                        int score = focusValues[currentSlot];
                        // Goes to state 11 when dataInvalid is set and the screen came from state
                        // 2, otherwise back to state 20. The state change comes first, and the
                        // language is applied after it.
                        if (dataInvalid && previousScreen == 2) {
                            changeState(11);
                        } else {
                            changeState(20);
                        }
                        GameCanvas.log(new StringBuffer().append("AAAAAAAAAAAAAAAAAA selected").append(score).toString());
                        // The chosen position sets both the suffix and languageIndex, and saveGame
                        // runs before any text is reloaded.
                        languageSuffix = languageSuffixes[score];
                        languageChosen = true;
                        languageIndex = score;
                        saveGame(false);
                        // Reloads language texts: extraStrings is filled in order from text id 55
                        // upward, extraStrings2 is dropped and saveSettings runs. A thrown
                        // exception is caught and ignored, so the choice still stands but the
                        // steps after the failing call are skipped.
                        try {
                            GameCanvas.openStorage(languageSuffix, 0);

                            for (int i = 0; i < extraStrings.length; i++) {
                                extraStrings[i] = GameCanvas.getText(i + 55);
                            }
                            extraStrings2 = null;

                            saveSettings();

                        } catch (Exception e) {
                        }

                        // Opened separately with its own catch, so it is attempted even when the
                        // first open threw.
                        try {
                            GameCanvas.openStorage(languageSuffix, 1);
                        } catch (Exception e) {
                        }

                        // The cursor returns to the top, and keyText is read again from text 33
                        // after the switch.
                        focusValues[currentSlot] = 0;

                        keyText = GameCanvas.getText(33);

                    }

                }

                tmp2x = new int[languageMenuIds.length];
                for (int i0 = 0; i0 < tmp2x.length; i0++) {
                    tmp2x[i0] = languageMenuIds[i0];
                }

                itemCount = (byte) tmp2x.length;

                // Rows are 20 apart starting at y 0, unlike the lists that start at 70.
                setCursorPos(0, focusValues[currentSlot] * 20 + 0);

                if (dirtyFlags[currentSlot]) {
                    dirtyFlags[currentSlot] = false;
                    drawRectOffset(0, 0, 400, 240);
                    setCursorPath(tmp2x);
                    pressKey(15, focusValues[currentSlot]);

                    buttonSprites[1].setFrame(1);
                    if (screenId != 21) {
                        drawStringAt(new StringBuffer().append("").append(focusValues[currentSlot] + 1).append("/").append(tmp2x.length).toString(), 1, 200, 220, 33);
                    }
                }
                drawPanel();
                break;
            case 22:
                // On a redraw request, the page flag is set and input is re-enabled before the
                // overlay draws.
                if (needsRedraw) {

                    dirtyFlags[2] = true;

                    needsRedraw = false;

                    drawRectOffset(0, 0, 400, 240);
                    inputDisabled = false;
                }

                drawRectOffset(0, 0, 400, 240);
                drawSoftKeys(false, false);
                GameCanvas.setAlphaAll(0xC0000000);
                GameCanvas.drawImageBox(graphics, 0, 0, 400, 240);

                buttonSprites[0].setFrame(2);

                drawMessage(47);
                drawCommandLabel(2, DisplayConstants.ID);

                buttonSprites[1].setFrame(0);

                // Page focusValues[2] shows text 104 plus the focus, with a one-based label out of
                // 8, so focus 3 shows text 107 and "4/8".
                drawText(graphics, GameCanvas.getText(focusValues[2] + 104), 1, 200, 120, Layout.textX + 350, 240, 3);
                drawStringAt(new StringBuffer().append("").append(focusValues[2] + 1).append("/").append(8).toString(), 1, 200, Layout.statusY + 210, 17);
                dirtyFlags[2] = false;
                canvas.drawBox(0, 20, 20, 20, 20, 0);
                drawNumber(45, arrowY, 1);
                drawNumber(352, arrowY, 0);
                canvas.flush();
                // updateSelection moves the page cursor over the 8 pages; the other key sets
                // inputDisabled and returns to state 14.
                updateSelection(2, 8, 3, 10, 4, 12, true);
                if (GameCanvas.isKeyDown(DisplayConstants.ID ? 19 : 18)) {

                    SoundManager.play(10, 1, 1);
                    inputDisabled = true;
                    changeState(14);
                }
                break;
            case 23:
                // Step 0 loads strings and builds button sprite 1 with musicData once; after that,
                // each frame only updates sound and draws the menu.
                if (stepIndex == 0) {
                    GameCanvas.loadStrings("/3");
                    buttonSprites[1] = new Sprite();
                    buttonSprites[1] = createSprite(2, 1023, true, false);
                    buttonSprites[1].setData(musicData);
                    stepIndex = 1;
                    GameCanvas.flushCache();
                }
                SoundManager.update();
                drawMenu();
                break;
            case 24:
                drawRectOffset(0, 0, 400, 240);
                drawSoftKeys(false, false);
                GameCanvas.setAlphaAll(0xC0000000);
                GameCanvas.drawImageBox(graphics, 0, 0, 400, 240);
                drawCommandLabel(1, !DisplayConstants.ID);

                buttonSprites[2].setFrame(2);
                drawText(graphics, GameCanvas.getText(165), 2, 200, 80, Layout.footerY + 370, 240, 3);

                // Any of three keys, one of them softKeyLeft, closes this overlay into state 4.
                if (GameCanvas.isKeyDown(5) || GameCanvas.isKeyDown(11) || GameCanvas.isKeyDown(softKeyLeft)) {
                    changeState(4);
                }

                break;
            case 27:
                // focusValues[1] is saved around drawFrameSet and put back, except when the dialog
                // came from state 45.
                if (previousScreen == 45) {
                    drawFrameSet(1, 63);
                } else {
                    int backup = focusValues[1];
                    drawFrameSet(1, 63);
                    focusValues[1] = backup;
                }

                // Choice 6 calls stopAll, saves and resets the slot 1 cursor; when opened from
                // state 14, it then moves to state 34 with endingFlag set. Every other case
                // returns to previousScreen with sound 10.
                if (menuChoice != -1) {
                    if (menuChoice == 6) {
                        stopAll();

                        saveGame(false);
                        focusValues[1] = 0;
                        if (previousScreen == 14) {

                            currentEntry = 1;

                            resumeStep = 0;

                            endingFlag = true;
                            changeState(34);
                            SoundManager.play(12, 1, 1);
                            break;
                        }

                    }

                    changeState(previousScreen);
                    SoundManager.play(10, 1, 1);
                }

                break;
            case 28:
                // Performs one loader action per frame, indexed by subState2: 0 startTitle, 1
                // strings "/12", 2 nothing, 3 flushCache, 4 open storage, 5 move to state 29.
                // Setting -1 at step 5 lets the increment below leave it at 0 for its next use.
                drawRectOffset(0, 0, 400, 240);
                graphics.setColor(0x000000);
                fillSceneRect(0, 0, 400, 240);

                drawSpriteSet(subState2, 5);

                switch (subState2) {
                    case 0:
                        startTitle();
                        break;
                    case 1:
                        GameCanvas.loadStrings("/12");
                        break;
                    case 3:
                        GameCanvas.flushCache();
                        break;
                    case 4:
                        try {
                            GameCanvas.openStorage(languageSuffix,
                                    1);
                        } catch (Exception e) {
                        }
                        break;
                    case 5:
                        changeState(29);
                        subState2 = -1;
                        break;
                    default:
                        break;
                }

                subState2++;
                break;
            case 29:
                drawSoftKeys(false, false);
                GameCanvas.setAlphaAll(0xC0000000);
                GameCanvas.drawImageBox(graphics, 0, 60, 400, 129);
                buttonSprites[0].setFrame(1);

                drawText(graphics, GameCanvas.getText(201), 0, 200, 65, 360, 240, 17);

                // frameTick2 & 7 below 4 shows the prompt for four ticks out of every eight.
                if ((GameCanvas.frameTick2 & 7) < 4) {
                    buttonSprites[0].setFrame(0);

                    drawTextById(35, 0, 200, 210, 33);
                }

                canvas.drawSprite(0, 0, 400, 240, 0, -5, 0, 0, false);

                // Either confirming key goes on to state 23.
                if (GameCanvas.isKeyDown(11) || GameCanvas.isKeyDown(5)) {
                    changeState(23);
                }

                break;
            case 30:
                // On the first frame the track stops unless autoSave was already set. autoSave is
                // then also set when levelState[levelSlot] is 1, and sound 2 starts only if it
                // stays false.
                if (stepIndex == 0) {
                    if (!autoSave) {
                        SoundManager.stopTrack(0);
                    }
                    autoSave |= levelState[levelSlot] == 1;
                    if (!autoSave) {
                        SoundManager.play(2, 0, 1);
                    }

                    mapDirty = true;
                }

                stepIndex++;
                // With autoSave set, the route ends on this frame and the flag is cleared so it
                // does not repeat.
                if (autoSave) {
                    autoSave = false;

                    endRoute();

                } else {
                    renderScene();
                    updateHint();

                    // Because && binds before ||, this branch runs either on the key with
                    // bestIndex above 9, or whenever lastMenuCode is 6; the key code is chosen
                    // opposite to the fire key of the list screens. It then goes to state 96 when
                    // buttons are pending, ends the route when animationNameBytes[previousTile] is
                    // empty, and otherwise opens state 91.
                    if (GameCanvas.isKeyDown(DisplayConstants.ID ? 18 : 19) && bestIndex > 9
                            || lastMenuCode == 6) {
                        if (buttonIndex > 0) {
                            changeState(96);
                        } else if (animationNameBytes[previousTile].length == 0) {
                            endRoute();
                            mapDirty = true;
                        } else {
                            changeState(91);
                        }
                    }
                }

                break;
            case 66:
                // Pages through animationPartsB[previousTile]: the frame shown is its first value
                // plus animFrame3, and the row length is the page count. For a row {40, 7, 9}, the
                // pages show frames 40, 41 and 42 before state 67.
                if (animationPartsB[previousTile].length == 0) {
                    changeState(67);
                    animFrame3 = 0;
                } else {
                    renderScene();
                    selectFrame(animationPartsB[previousTile][0] + animFrame3);

                    drawCommandLabel(5, !DisplayConstants.ID);
                    canvas.drawSprite(0, 0, 400, 240, 0, -5, 0, 0, false);
                    if ((GameCanvas.frameTick & 511) <= 255) {
                        buttonSprites[0].setFrame(0);
                        drawTextById(66, 0, 200, 230, 17);
                    }

                    // A confirming key steps one page. The other key sets animFrame3 to the row
                    // length, which the test below turns into an immediate exit.
                    if (GameCanvas.isKeyDown(5) || GameCanvas.isKeyDown(11)) {
                        SoundManager.play(12, 1, 1);
                        animFrame3++;
                        GameCanvas.consumeKey();
                    } else if (GameCanvas.isKeyDown(DisplayConstants.ID ? 19 : 18)) {
                        animFrame3 = animationPartsB[previousTile].length;
                        GameCanvas.consumeKey();
                    }

                    if (animFrame3 >= animationPartsB[previousTile].length) {
                        changeState(67);
                        animFrame3 = 0;
                    }
                }
                break;
            case 67:
                // The right soft key skips to state 45 only when both skipAllowed and skipUnlocked
                // are set, storing the current screen id in menuIndex.
                if (GameCanvas.isKeyDown(softKeyRight) && skipAllowed && skipUnlocked) {
                    menuIndex = screenId;
                    changeState(45);
                    GameCanvas.consumeKey();
                    SoundManager.stopTrack(0);
                    SoundManager.play(27, 1, 1);
                } else {
                    // tmp1 marks the end of this sequence: no links for activeIndex in step 0, or
                    // advanceTrack(true) returning true in step 1. Either way the flow goes back
                    // to state 30 with animFrame3 reset.
                    boolean tmp1 = false;

                    if ((stepIndex == 0)) {
                        if ((animationLinksB[activeIndex].length > 0)) {
                            setPalette(animationLinksB[activeIndex]);

                            stepIndex++;
                        } else {
                            tmp1 = true;
                        }

                    } else if (stepIndex == 1) {
                        if (!advanceTrack(true)) {
                            drawHud(true);

                        } else {
                            tmp1 = true;
                        }

                    }

                    if (tmp1) {
                        changeState(30);
                        animFrame3 = 0;
                    }

                }
                break;
            case 91:

                // If canOpen(previousTile) fails, the flow goes straight to state 93 before
                // anything is drawn. Otherwise the game is saved and sound 22 plays once.
                if (stepIndex == 0) {
                    GameCanvas.loadStrings("/12");
                    createButton(30, true);
                    GameCanvas.flushCache();
                    if (!canOpen(previousTile)) {
                        changeState(93);
                        break;
                    }
                    saveGame(false);
                    SoundManager.play(22, 1, 1);

                }

                stepIndex++;
                renderScene();
                showMessageA();

                // States 91, 92 and 93 form a chain advanced by one key press each: 91 to 92, 92
                // to 93, and 93 ends the route.
                if (GameCanvas.isKeyDown(DisplayConstants.ID ? 18 : 19)) {
                    changeState(92);

                }
                break;
            case 92:
                if (stepIndex == 0) {
                    SoundManager.play(22, 1, 1);

                }
                stepIndex++;
                renderScene();
                showMessageB();
                if (GameCanvas.isKeyDown(DisplayConstants.ID ? 18 : 19)) {
                    changeState(93);
                }

                break;
            case 93:
                if (stepIndex == 0) {
                    stepIndex++;
                    // When findTileFlagOk(previousTile) fails, the route ends at once without
                    // drawing; otherwise the game is saved first.
                    if (!findTileFlagOk(previousTile)) {
                        endRoute();
                        break;
                    } else {
                        saveGame(false);
                        SoundManager.play(22, 1, 1);

                    }
                }

                renderScene();
                showMessageD();
                if (GameCanvas.isKeyDown(DisplayConstants.ID ? 18 : 19)) {
                    endRoute();
                }
                break;
            case 95:
                boolean exit = false;
                // Step 0 decides whether anything is shown: a unit that fails canSelect exits at
                // once, otherwise unit info is prepared and sound 22 plays. Later frames exit on
                // either confirming key.
                if (stepIndex == 0) {

                    stepIndex++;
                    if (!canSelect(selectedUnit)) {
                        exit = true;

                    } else {
                        prepareUnitInfo();

                        SoundManager.play(22, 1, 1);
                    }

                } else if (GameCanvas.isKeyDown(11) || GameCanvas.isKeyDown(5)) {
                    SoundManager.play(12, 1, 1);
                    exit = true;
                }

                // Exiting returns to the menu; otherwise the unit screen is drawn over a black
                // fill.
                if (exit) {
                    returnToMenu();

                } else {
                    GameCanvas.setColor(0x000000);
                    GameCanvas.fillRect(0, 0, 400, 240);
                    drawMessage(441);

                    GameCanvas.fillRect2(0, 46, 400, 240);

                    // tmp7 is 191 minus the sum of getBoundsX(1) and getBoundsY(1), so values 20
                    // and 30 give 141.
                    int tmp7 = 191 - (sprites[currentSprite].getBoundsX(1) + sprites[currentSprite].getBoundsY(1));

                    sprites[currentSprite].draw(graphics, 0, 0, tmp7, 0);
                    sprites[currentSprite].draw(graphics, 1, 0, tmp7, 0);

                    GameCanvas.setAlphaAll(0x80CCCCCC);

                    GameCanvas.drawImageBox(graphics, 0, 73, 400, 102);
                    buttonSprites[1].setFrame(0);

                    // Uses text id 436 plus selectedUnit, so unit 2 shows text 438.
                    drawText(graphics, GameCanvas.getText(selectedUnit + 436), 1, 200, 124, 400, 240, 3);

                    if ((GameCanvas.frameTick & 511) <= 255) {
                        buttonSprites[1].setFrame(1);
                        drawTextById(66, 1, 200, 230, 33);
                    }

                    canvas.drawSprite(0, 0, 400, 240, 0, -5, 0, 0, false);

                }

                break;
            case 96:
                if (stepIndex == 0) {
                    GameCanvas.loadStrings("/12");

                    if (sprites[30] == null) {
                        createButton(30, true);
                    }

                    // loadedFlags covers all of buttonOrder, but only the first buttonIndex
                    // entries are checked. Each missing sprite, found through column 1 of its
                    // routeTable row, is created, set to animation 12, passed to releaseSprites
                    // and flagged.
                    loadedFlags = new boolean[buttonOrder.length];
                    for (int i0 = 0; i0 < buttonIndex; i0++) {
                        if (sprites[routeTable[buttonOrder[i0]][1]] == null) {
                            createButton(routeTable[buttonOrder[i0]][1], false);
                            sprites[routeTable[buttonOrder[i0]][1]].setAnimation(12);
                            releaseSprites(sprites[routeTable[buttonOrder[i0]][1]]);

                            loadedFlags[i0] = true;
                        }
                    }

                    GameCanvas.flushCache();
                    // From here on, buttonIndex is reused as the current page, starting at 0.
                    buttonIndex = 0;
                    SoundManager.play(22, 1, 1);
                }

                stepIndex++;

                renderScene();
                showMessageC();

                if (GameCanvas.isKeyDown(DisplayConstants.ID ? 18 : 19)) {
                    // Each key press shows the next button until the last one. With a buttonOrder
                    // of length 3, the first two presses move to pages 1 and 2 and the third
                    // leaves. Leaving goes to state 91 when hasSelection is set with modeIndex 1
                    // and currentEntry 2, or when animationNameBytes[previousTile] is non-empty;
                    // otherwise the route ends, and clearPendingBit runs in every leaving case.
                    if (buttonIndex < buttonOrder.length - 1) {
                        buttonIndex++;
                        SoundManager.play(22, 1, 1);

                    } else {
                        if (hasSelection && modeIndex == 1 && currentEntry == 2) {
                            changeState(91);
                        } else if (animationNameBytes[previousTile].length == 0) {
                            endRoute();
                        } else {
                            changeState(91);
                        }
                        clearPendingBit();
                    }
                }

                break;
            default:
                break;
        }
    }

}
