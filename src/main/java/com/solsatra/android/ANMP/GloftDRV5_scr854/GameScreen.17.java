package com.solsatra.android.ANMP.GloftDRV5_scr854;
import java.util.Vector;

/**
 * Runs the boot, front-end and scrolling version screens. All state is static, screenId picks the
 * active screen, and phase steps a screen through its setup frames.
 */
public final class GameScreen extends GameLoop implements Updatable, PlaybackControl {
    static int screenId;
    static int frameDelta;
    static int tickCount;
    static int tickTotal;
    static int loadedCount;
    static int cameraOffset;
    static int[] scratchValues;
    private static String cachedString;
    static int stageNumber;
    static int menuDepth;
    static boolean dirtyFlag;
    static boolean paused4;
    static boolean isFinished;
    static boolean inputLocked;
    static boolean menuReady;
    static boolean soundEnabled;
    static boolean dataReady;
    private static short[] glyphWidths;
    private static boolean[] cursorMoved;
    private static int[] cursorOffsets;
    private static int focusIndex;
    private static int drawY;
    private static boolean hasProgress;
    private static int currentFaction;
    private static boolean flagVisible;
    private static boolean promptShown;
    private static int pendingStage;
    private static int lastKey;
    private static int returnScreen;
    private static int phase;
    private static boolean cacheValid;
    private static int frameTimer;
    private static int[] cursorPositions;
    private static int nextSceneId;
    private static boolean firstRun;
    private static boolean exitRequested;
    private static boolean isWaiting;
    static SpriteSheetRenderer[] sprites;
    private static SpriteSheetRenderer[] altSprites;
    private static int[] pixelBuffer;
    private static SpriteSheetRenderer[] fonts;
    private static int messageTimer;
    private static int scrollMax;
    private static int loadStep;
    private static boolean animating;
    static boolean hasBonus;
    private static boolean useAltLayout;
    private static boolean altFlag;
    static Racer player;
    static Racer boss;
    private static boolean loadFailed;
    private static int[] hitFlags;
    private static int idleFrames;
    private static int[] itemCounts;
    private static int dialogResult;
    private static int exitCode;
    public static boolean fullScreen;
    private static int difficulty;
    public static EffectLayer renderer;
    static int depth;
    private static int[] layoutDefault;
    private static int[] layoutAlt;
    private static int[] layoutSmall;
    private static int[] layoutSmallAlt;
    private static int[] layoutFocusA;
    private static int[] layoutFocusB;
    private static int[] settingsItems;
    private static int[] infoPages;
    private static String[] labelTable;
    private static boolean inMenu;
    private static int[][] entryTable;
    private static boolean pendingExit2;
    private static int bonusCount;
    private static String languageCode;
    private static boolean showIntro;
    private static int baseMode;
    static int eventLevel;
    static int mode;
    static boolean hasBonusFlag;
    private static boolean settingsVisible;
    private static int saveDataLength;
    private static boolean awaitingAction;
    private static boolean resetFlag;
    private static boolean settingsOpen;
    private static int actionCount;
    private static String prefixText;
    private static String[] hintTexts;
    private static int listX;
    private static int splashSwitchTime;
    private static int spawnMaxA;
    private static int savedIndex;
    private static int counter;
    private static boolean[] hasBackdrop;
    private static int[] backdropColors;
    private static boolean[] hasSoundFlag;
    private static boolean[] hasSprite37;
    private static short[] spriteX;
    private static short[] spriteY;
    private static boolean[] hasWidth;
    private static short[] frameX;
    private static short[] frameWidth;
    private static short[] frameHeight;
    private static byte[] alphaTable;
    private static byte[] colorTable;
    private static short[][][] pageTiles;
    private static short[][][] pageFrames;
    private static short[][] hitBoxes;
    private static boolean inTransition;

    /**
     * Boot sequence: screen 1 sets up state, and screen 2 shows the splash while loading resources
     * step by step, then hands off to screen 11 or 21.
     */
    private static void updateBoot() {
        byte[] bytes;
        switch (screenId) {
            case 1:
                GameLoop.setClearColor(16777215);
                GameLoop.clearArea(0, 0, 854, 480);
                // Screen 1 takes two frames: phase 0 allocates and resets state, and phase 1
                // resets the loading counters and moves to screen 2.
                if (phase == 0) {
                    Sprite2.init(GameLoop.screenImage, GameActivity.appContext, 854, 480);
                    GameLoop.setEncoding("UTF-8");
                    loadConfig();
                    dataReady = false;
                    resetScrollState();
                    loadedCount = 0;
                    menuReady = false;
                    altSprites = new SpriteSheetRenderer[242];
                    sprites = new SpriteSheetRenderer[54];
                    fonts = new SpriteSheetRenderer[3];
                    // The same 200000-int array is stored here and in
                    // SpriteSheetRenderer.sharedPixels, so both refer to one buffer.
                    SpriteSheetRenderer.sharedPixels = pixelBuffer = new int[200000];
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
                    initGameData();
                } else if (phase == 1) {
                    loadStep = 0;
                    frameTimer = 0;
                    setLastByte(2);
                }
                phase++;
                break;
            case 2:
                // The splash sheet goes into sprites[0] only while loadStep is 0.
                if (loadStep == 0) {
                    GameLoop.openPack("/20");
                    loadSpriteSlot(0, true);
                    GameLoop.closePack();
                }
                // frameTimer adds each frame's delta. The splash switches to its second frame once
                // the timer reaches splashSwitchTime.
                frameTimer += frameDelta;
                fillRect(0, 0, 854, 480);
                GameLoop.graphics.setColor(-16777216);
                fillScreenArea(0, 0, 854, 480);
                if (frameTimer < splashSwitchTime) {
                    // Half the screen size centres the frame, e.g. 427, 240 on an 854x480 screen.
                    sprites[0].paintFrame(GameLoop.graphics, 0, GameLoop.getScreenWidth() >> 1, GameLoop.getScreenHeight() >> 1, 0);
                } else {
                    sprites[0].paintFrame(GameLoop.graphics, 1, GameLoop.getScreenWidth() >> 1, GameLoop.getScreenHeight() >> 1, 0);
                    fonts[1].setPalette(0);
                    drawScrollingText(GameLoop.graphics, GameLoop.getString(64), 1, 427, 343, 834, 480, 3);
                }
                switch (loadStep) {
                    case 1:
                        bytes = GameLoop.readRecord("Drv5");
                        // a missing, short or marked save record counts as a failed load
                        if (bytes == null || bytes.length < saveDataLength || bytes[33] != 0) {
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
                        GameLoop.openPack(languageCode);
                        // A failure to load the text pack is swallowed, so boot continues.
                        try {
                            GameLoop.loadTextPack(languageCode, 0);
                        } catch (Exception e) {
                        }
                        break;
                    case 3:
                        // Pack "/3" is opened the step before each loadFont call (steps 3, 44 and
                        // 50), so keep each open step ahead of its load.
                        GameLoop.openPack("/3");
                        GameScreen.glyphWidths = (short[]) GameLoop.loadPackData(0);
                        break;
                    case 4:
                        loadFont(2, 1);
                        break;
                    case 41:
                        // This runs after the text pack from step 2. Strings 0..7 fill labelTable,
                        // which must hold at least 8 entries, and hint texts start at string 55.
                        for (int i = 0; i < 8; i++) {
                            labelTable[i] = GameLoop.getString(i + 0);
                        }
                        prefixText = GameLoop.getString(33);
                        for (int i = 0; i < hintTexts.length; i++) {
                            hintTexts[i] = GameLoop.getString(i + 55);
                        }
                        break;
                    case 42: {
                        GameLoop.openPack("/2");
                        short[] vals = new short[27];
                        int slot = 0;
                        byte[] data2 = null;
                        int pos = 0;
                        Vector stored = new Vector();
                        // Pack "/2" holds one entry per slot 0..15, and each entry is parsed
                        // record by record until its bytes run out.
                        while (slot < 16) {
                            data2 = GameLoop.readPackEntry(slot);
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
                        copyShortTable(pageFrames, pageTiles);
                        GameLoop.closePack();
                        break;
                    }
                    case 43:
                        GameLoop.loadPackRange("/1", 0, 1);
                        break;
                    case 44:
                        GameLoop.openPack("/3");
                        break;
                    case 45:
                        loadFont(3, 2);
                        break;
                    case 48:
                        // Pack "/20" is opened here and closed one step later, after sprite slot
                        // 39 is read.
                        GameLoop.openPack("/20");
                        break;
                    case 49:
                        loadSpriteSlot(39, true);
                        GameLoop.closePack();
                        break;
                    case 50:
                        GameLoop.loadAudioPack("/0");
                        SoundEffects.initSound();
                        GameLoop.openPack("/3");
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
                        GameLoop.getString(33);
                        loadStep = 0;
                        // finish the remaining resource loading
                        while (!loadNextResource()) {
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
                setLastByte(returnScreen);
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
                                selectTrack(entryTable[currentFaction][0]);
                                loadLevel(currentFaction);
                                applyTrackState(currentFaction, baseMode);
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
                    renderer.flush();
                }
                break;
            case 45:
                if (phase == 0) {
                    // Layout choice: difficulty 0 outside mode 1 uses the default pair. Mode 1
                    // uses layoutFocusA only when hasProgress is set and altFlag is not, otherwise
                    // layoutFocusB. All other cases use the small pair, and useAltLayout picks
                    // within a pair. Phases 1 and 2 repeat this choice and must stay in step with
                    // it.
                    if (difficulty == 0 && mode != 1) {
                        hitFlags = useAltLayout ? layoutAlt : layoutDefault;
                    } else {
                        hitFlags = mode == 1 ? (hasProgress && !altFlag ? layoutFocusA : layoutFocusB) : (useAltLayout ? layoutSmallAlt : layoutSmall);
                    }
                    phase++;
                    resetPath(13);
                    setOverrides(hitFlags);
                    cursorMoved[0] = true;
                } else if (phase == 1) {
                    // This is set right before the check, so the list is redrawn on every frame of
                    // phase 1 whatever idleFrames holds.
                    cursorMoved[0] = true;
                    if (movePath(13))
                        phase++;
                    if (cursorMoved[0] || idleFrames < 6) {
                        cursorMoved[0] = false;
                        if (difficulty != 0 || mode == 1) {
                            hitFlags = mode == 1 ? (hasProgress && !altFlag ? layoutFocusA : layoutFocusB) : (useAltLayout ? layoutSmallAlt : layoutSmall);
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
                            drawMenuBackground();

                        dirtyFlag = false;
                        fillRect(0, 0, 854, 480);
                        drawItemState(13, cursorPositions[1], true);
                    }
                    drawMenuOverlay();
                } else if (phase == 2) {
                    // When cacheValid is set, this drops back to phase 0 without handling input.
                    if (cacheValid) {
                        isWaiting = false;
                        GameLoop.resetKeys();
                        phase = 0;
                    } else {
                        if (difficulty == 0 && mode != 1) {
                            hitFlags = useAltLayout ? layoutAlt : layoutDefault;
                        } else {
                            hitFlags = mode == 1 ? (hasProgress && !altFlag ? layoutFocusA : layoutFocusB) : (useAltLayout ? layoutSmallAlt : layoutSmall);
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
                                drawMenuBackground();
                            dirtyFlag = false;
                            fillRect(0, 0, 854, 480);
                            drawItemState(13, cursorPositions[focusIndex], true);
                        }
                        drawMenuOverlay();
                        exitRequested = true;
                        // A pending choice is only handled once isComboReady is true; scrollTrack
                        // on path 13 is not even called before that. The action then depends on
                        // the item id under the cursor.
                        if (isWaiting) {
                            cursorMoved[0] = true;
                            if (isComboReady() && scrollTrack(13, cursorPositions[focusIndex] - actionCount))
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
                                        if (hasProgress) {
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
                            if (moveCursor(focusIndex, hitFlags.length, 1, 8, 2, 14, true))
                                resetCombo();
                        }
                    }
                }
                break;
            case 46:
                if (phase == 0) {
                    phase++;
                    cursorMoved[focusIndex] = true;
                } else if (phase == 1) {
                    if (dirtyFlag) {
                        prepareMenu();
                        drawMenuBackground();
                    }
                    if (cursorMoved[focusIndex]) {
                        prepareMenu();
                        dirtyFlag = true;
                        drawMenuBackground();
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
                        // dialogResult 6 clears the bonus and boss state before acting on the
                        // item.
                        bonusCount = 0;
                        hasBonus = false;
                        boss.active = false;
                        Racer.wasEaten = false;
                        SoundEffects.playSound(12, 1, 1);
                        if (nextSceneId == 445) {
                            returnScreen = 84;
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
                        renderer.flush();
                    }
                }
                break;
            case 47:
                cursorMoved[focusIndex] = true;
                if (phase == 0) {
                    cursorPositions[focusIndex] = 0;
                    phase++;
                    resetPath(2);
                    setPaletteBuffer(settingsItems, settingsItems.length);
                } else if (phase == 1) {
                    if (movePath(2))
                        phase++;
                } else if (phase == 2) {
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
                    if (isWaiting) {
                        if (isComboReady()) {
                            setLastByte(49);
                            cursorPositions[2] = 0;
                        }
                    } else {
                        // Every toggle is saved at once through saveGame.
                        if (moveCursor(focusIndex, settingsItems.length, 1, 8, 2, 14, true)) {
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
                        // on later frames until scrollTrack reports done.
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
                            if (scrollTrack(2, cursorPositions[1] - actionCount << 1)) {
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
                    drawMenuBackground();
                    fillRect(0, 0, 854, 480);
                    drawItemState(2, cursorPositions[focusIndex], true);
                }
                drawMenuOverlay();
                break;
            case 49: {
                markFieldDirty(focusIndex);
                prepareMenu();
                drawMenuBackground();
                fillRect(0, 0, 854, 480);
                drawBar(0, 0, 854, 480, 220, 0);
                drawFrame2(2, Flags.enabled);
                fonts[1].setPalette(0);
                drawScrollingText(GameLoop.graphics, GameLoop.getString(infoPages[cursorPositions[2]]), 1, 427, listX,
                        Layout.fadeProgress + 824, 480, 3);
                // The page index is zero-based and shown one-based, e.g. index 0 of 5 pages reads
                // "1/5".
                drawLabel("" + (cursorPositions[2] + 1) + "/" + infoPages.length, 1, 427, 450, 17);
                cursorMoved[focusIndex] = false;
                drawSelector(45, listX, 1);
                drawSelector(809, listX, 0);
                // moveCursor bounds slot 2 by the number of pages.
                moveCursor(2, infoPages.length, 3, 10, 4, 12, true);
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
                            selectTrack(entryTable[currentFaction][0]);
                            loadLevel(currentFaction);
                            applyTrackState(currentFaction, baseMode);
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
            GameLoop.setOverlayColor(-805306368);
            GameLoop.fillOverlay(GameLoop.graphics, 0, 0, 854, 480);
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
        GameLoop.setOverlayColor(-805306368);
        GameLoop.fillOverlay(GameLoop.graphics, 0, 0, 854, 480);
        fillRect(0, 80, 854, 320);
        int y = GameScreen.drawY;
        boolean isEmpty = true;
        for (int id = 115; id <= 164; id++) {
            text = GameLoop.getString(id);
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
                    drawScrollingText(GameLoop.graphics, text, 1, 427, y, Layout.fadeOffsetY + 844, sliceHeight, 17);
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
        renderer.drawEffectRegion(0, 60, 854, 430, 3, 0, 0, true);
        // Holding key 14 or 2 scrolls 6 rows per frame instead of 2.
        if (GameLoop.isKeyHeld(14) || GameLoop.isKeyHeld(2)) {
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
}
