/*
 * Runs several front-end screens on shared static state: it animates the race result rows, loads
 * and caches sprites, routes a map choice to a mission, zone or race, keeps a ten-level menu
 * breadcrumb, drives a tap-to-fill minigame, and paints and handles the car purchase and colour
 * screen. Menus share a simple fade: startFade arms it, updateFade advances it one step per frame
 * up to 9, isBlinkOn flashes during it, and isFadeDone gates the chosen action. Screen changes go
 * through setState with the state numbers held in the tables and fields here. Soft key roles swap
 * according to DeviceConfig.swapSoftKeys.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public final class GameScreen extends GameCanvas implements GameHandler, GameConstants {
    static int currentState;
    static int stateFrame;
    static int menuCursor;
    /**
     * One slot per menu depth, sized 10 by resetBreadcrumb; breadcrumbDepth indexes it, so the
     * depth must stay below 10.
     */
    static int[] breadcrumbItems;
    static boolean breadcrumbChanged;
    /**
     * Fade progress: startFade sets it active at step 0, updateFade raises the step to a ceiling
     * of 9, and isFadeDone reports completion at that ceiling.
     */
    static boolean fadeActive;
    static int fadeStep;
    static boolean[] breadcrumbVisible;
    static int[] breadcrumbStates;
    static int breadcrumbDepth;
    static int breadcrumbState;
    static int currentZone;
    static boolean gamePaused;
    static boolean soundOn;
    static boolean vibrationOn;
    static int soundVolume;
    static int musicVolume;
    static boolean hudVisible;
    static boolean keysLocked;
    static boolean loadingDone;
    static boolean interruptPending;
    static boolean exitRequested;
    static boolean resumePending;
    static long startTime;
    static boolean timerRunning;
    static long pauseTime;
    static long elapsedTime;
    static int loadStep;
    static Sprite[] sprites;
    static int[][] routeData;
    static Sprite[] fonts;
    static int selectedCar;
    /**
     * Bit n is set when car n is bought in updateCarSelect; a short holds 16 bits.
     */
    static short ownedCarsMask;
    static int curGLLSprResIdx;
    static int bonusPoints;
    static int lastKey;
    static int loadedZone;
    static boolean fadeRequested;
    static int scrollX;
    static int loadCounter;
    static int menuScroll;
    static int menuCount;
    static int delayFrames;
    static int dialogTimer;
    static int[] targetValues;
    static int[] missionTitles;
    static byte[] missionKinds;
    static int[] missionFactors;
    static byte[][] missionData;
    static boolean finalMissionUnlocked;
    static byte[] zoneMissions;
    static int mapCursor;
    static Actor player;
    static boolean playerReady;
    static Actor[] actors;
    static int softKeyAction;
    static int upgradeCursor;
    static int popupType;
    static int missionLockState;
    public static int tickCount;
    public static int tickBase;
    public static int minigameTime;
    public static long lastPressTime;
    public static long lastDecayTime;
    /**
     * Read cursor and its bound; checkRead throws once a read would go past readLimit.
     */
    public static int readPos;
    public static int readLimit;
    /**
     * Zero disables updateMinigame; 2 means a tap is being held, 1 means the gauge is decaying,
     * and -1 is set when the round ends.
     */
    public static int minigameState;
    public static int minigameGauge;
    static int selectedColor;
    public static TouchPad touchPad;
    static int[] filteredCars;
    static int filteredCount;
    static final int[] titleFrameIds = {44, 43, 44, 52, 42};
    static final int[] titleTextIds = {69, 191, 76, 46, 77};
    /**
     * Each entry pairs a zone number (index 0) with a mission type (index 1) for selectMapTarget;
     * the last entry is treated specially when finalMissionUnlocked is set.
     */
    static final int[][] mapEntries = {{1, 1}, {0, 1}, {2, 1}, {3, 1}, {0, 2}, {1, 2}, {2, 2}, {4, 1}, {4, 2}};
    static int[] indexBuffer = null;
    static final int[] mainMenuItems = {203, 80, 81, 79, 183, 9, 83};
    static final int[] pauseMenuItems = {203, 80, 81, 79, 183, 9};
    static final int[] optionItems = {1, 6, 3, 137, 7, 14};
    static final int[] extraItems = {448, 4, 5, 9, 189};
    static final int[] carSpriteIds = {138, 139, 140, 141, 142, 143, 144, 452};
    static final int CAR_COUNT = GameScreen.carTable.length;
    /**
     * The first element of each row is the state that breadcrumbBack passes to setState when it
     * returns to that row.
     */
    static final int[][] menuLayouts = {{14, -1, 0, 2, 10, 11, 4, 7}, {35}, {34}, {0}, {20, 2, 0}, {22, 2, -1}, {23, 2, -1},
            {15, -1, 0, -1, 3}, {19, 2, -1}, {4}, {18, 2, 0}, {16, 2, 0}, {33}, {97}, {21, 2, -1}};
    static final int[] helpTextIds = {50, 184, 40, 46, 47, 49, 0, 84, 191, 29, 116, 41, 187, 77, 77, 20, 120, 446, 9};
    static long lastSaveTime = -10L;
    static int animOffset = 0;
    static int gridWidth = 15;
    static int gridHeight = 15;
    static GameData gameData = null;
    static String languagePath = "/EN";
    static byte[][] textData;
    static int currentMission;
    static int displayedMission;
    static int selectedSlot;
    static int missionType;
    static int missionSlot;
    static int targetValue;
    static int missionTarget;
    static int targetIndex;
    static int money;
    static int resultType;
    static int nextResultType;
    static boolean resultPending;
    static boolean showResult;
    static boolean silentSelect;
    static int loadedCarSprite;
    static int slideStep;
    /**
     * When the result animation is skipped, paintRaceResults copies the first ten entries of
     * newScores into bestScores.
     */
    static int[] newScores;
    static int[] bestScores;
    static boolean missionStarted;
    /**
     * Result screen animation cursor: lineIndex names the row being animated, and lineDelay counts
     * up from -3 while that row slides in.
     */
    static int lineIndex;
    static int lineDelay;
    static String[] loadingHints;
    static String[] currentHints;
    static final int[][] carColors;
    static final int[] menuItems;
    static int carCursor;
    static int chosenCar;
    static int menuSelection;
    static boolean selectionChanged;
    /**
     * First colour slot shown in paintCarSelect; slots advance two entries at a time.
     */
    public static int colorScroll;
    static int screenTimer;
    static byte[] carLevels;
    static int popupTextId;
    static final int[] someIntArray1;
    static final int[] someIntArray2;
    /**
     * Set ids whose items ensureSprite keeps cached for the active resource index.
     */
    static final byte[] barScoresRaw;
    private static SoundPlayer soundPlayer;
    private static int currentSoundId;
    private static int transitionType;
    private static int transitionFrame;
    /**
     * Milliseconds used by updateMinigame: after a tap the gauge holds for PRESS_HOLD_TIME, then
     * it loses 2 every DECAY_INTERVAL.
     */
    public static final int PRESS_HOLD_TIME;
    public static final int DECAY_INTERVAL;
    static int achievementSlot;
    /**
     * Checked by unlockAchievementOnce so that ids already set are skipped.
     */
    static boolean[] achievementUnlocked;
    static int[] stats;

    /**
     * Draws one frame of the result screen, timing every element against stateFrame: the top band
     * grows until frame 5, the gradient panel starts at frame 6, the title appears at frame 10,
     * and the mission title slides in between frames 10 and 15.
     */
    static void paintRaceResults() {
        int index = 0;
        clipTo(0, 0, 400, 240);
        GameCanvas.setColor(0);
        int frame = stateFrame;
        // Frames 0 to 4 give heights 0, 10, 20, 30 and 40; from frame 5 on the band stays 50 high.
        GameCanvas.fillRect(0, 0, 400, frame < 5 ? frame * 10 : 50);
        int panelFrame = stateFrame - 5;
        if (panelFrame > 0) {
            // The panel grows 16 pixels a frame and is capped at 190, so panelFrame 12, which
            // would give 192, is clamped.
            fillGradient(0, 50, 400, GameCanvas.min(190, panelFrame * 16), 89, 0);
        }
        GameCanvas.setClip(GameCanvas.graphics, 0, 0, 400, 240);
        if (panelFrame > 0) {
            // The frame slides in from the left: panelFrame 1 gives x -64, 4 gives -16, and 5 or
            // later rests at 0.
            sprites[37].paintFrame(GameCanvas.graphics, 8, panelFrame < 5 ? (panelFrame - 5) * 16 : 0, Layout.titleOffsetY + 5, 0);
        }
        int titleFrame = stateFrame - 10;
        if (titleFrame >= 0) {
            fonts[2].setPalette(0);
            drawText(GameCanvas.getString(191), 2, 77, 16, 20);
        }
        if (titleFrame > 0) {
            fonts[0].setPalette(1);
            int headerTextId = missionKinds[displayedMission] == 1 ? 391 : 390;
            int slideX;
            if (titleFrame >= 5) {
                slideX = 0;
            } else {
                // For titleFrame 1 to 4 the offset is negative and shrinks to 0; 200 is then added
                // to give the resting position.
                slideX = (titleFrame - 5) * slideStep;
            }
            slideX += 200;
            drawTextId(headerTextId, 0, slideX + Layout.menuOffsetX, 38, 6);
        }
        int missionFrame = stateFrame - 15;
        if (missionFrame >= -5) {
            fonts[0].setPalette(1);
            int missionTitle = missionTitles[displayedMission];
            int titleX;
            if (missionFrame >= 0) {
                titleX = 0;
            } else {
                // missionFrame runs from -5 to -1 while stateFrame goes from 10 to 14, so the
                // title moves right by slideStep each frame until it settles at x 12.
                titleX = missionFrame * slideStep;
            }
            titleX += 12;
            drawTextId(missionTitle, 0, titleX, 60, 20);
        }
        // Restarts the row sequence exactly once, on the first frame the rows appear.
        if (stateFrame == 20) {
            lineIndex = 0;
            lineDelay = -3;
        }
        if (stateFrame >= 20) {
            fonts[1].setPalette(0);
            // Each result line slides in, then its value is animated before the next line starts.
            if (lineIndex == 0) {
                String firstLine = GameCanvas.getString(395);
                if (lineDelay < 0) {
                    // lineDelay values -3, -2 and -1 place the row 3, 2 and 1 slideSteps left of
                    // its resting x of 90; at 0 the row rests and its value is animated.
                    drawText(firstLine, 1, lineDelay * slideStep + 90, 85, 20);
                    lineDelay++;
                } else {
                    drawText(firstLine, 1, 90, 85, 20);
                    // The next row starts only when animateResultLine returns true; finished rows
                    // still call it every frame so that their values stay drawn.
                    if (animateResultLine(1, 1, 305, 85)) {
                        lineIndex++;
                        lineDelay = -3;
                    }
                }
            } else if (lineIndex >= 0) {
                drawText(GameCanvas.getString(395), 1, 90, 85, 20);
                animateResultLine(1, 1, 305, 85);
            }
            if (lineIndex == 1) {
                if (lineDelay < 0) {
                    drawTextId(396, 1, lineDelay * slideStep + 90, 100, 20);
                    lineDelay++;
                } else {
                    drawTextId(396, 1, 90, 100, 20);
                    if (animateResultLine(2, 1, 305, 100)) {
                        lineIndex++;
                        lineDelay = -3;
                    }
                }
            } else if (lineIndex > 1) {
                drawTextId(396, 1, 90, 100, 20);
                animateResultLine(2, 1, 305, 100);
            }
            if (lineIndex == 2) {
                if (lineDelay < 0) {
                    drawTextId(397, 1, lineDelay * slideStep + 90, 115, 20);
                    lineDelay++;
                } else {
                    drawTextId(397, 1, 90, 115, 20);
                    if (animateResultLine(3, 1, 305, 115)) {
                        lineIndex++;
                        lineDelay = -3;
                    }
                }
            } else if (lineIndex > 2) {
                drawTextId(397, 1, 90, 115, 20);
                animateResultLine(3, 1, 305, 115);
            }
            if (lineIndex == 3) {
                if (lineDelay < 0) {
                    drawTextId(398, 1, lineDelay * slideStep + 90, 130, 20);
                    lineDelay++;
                } else {
                    drawTextId(398, 1, 90, 130, 20);
                    if (animateResultLine(4, 1, 305, 130)) {
                        lineIndex++;
                        lineDelay = -3;
                    }
                }
            } else if (lineIndex > 3) {
                drawTextId(398, 1, 90, 130, 20);
                animateResultLine(4, 1, 305, 130);
            }
            if (lineIndex == 4) {
                if (lineDelay < 0) {
                    drawTextId(399, 1, lineDelay * slideStep + 90, 145, 20);
                    lineDelay++;
                } else {
                    drawTextId(399, 1, 90, 145, 20);
                    if (animateResultLine(5, 1, 305, 145)) {
                        lineIndex++;
                        lineDelay = -3;
                    }
                }
            } else if (lineIndex > 4) {
                drawTextId(399, 1, 90, 145, 20);
                animateResultLine(5, 1, 305, 145);
            }
            if (lineIndex == 5) {
                if (lineDelay < 0) {
                    drawTextId(400, 1, lineDelay * slideStep + 90, 160, 20);
                    lineDelay++;
                } else {
                    drawTextId(400, 1, 90, 160, 20);
                    if (animateResultLine(6, 1, 305, 160)) {
                        lineIndex++;
                        lineDelay = -3;
                    }
                }
            } else if (lineIndex > 5) {
                drawTextId(400, 1, 90, 160, 20);
                animateResultLine(6, 1, 305, 160);
            }
            // Row 6 is a separator line with no value: it starts 3 slideSteps to the right, moves
            // left one step per frame, and the sequence advances when lineDelay reaches 0.
            if (lineIndex == 6) {
                GameCanvas.setColor(16777215);
                GameCanvas.drawLine(225 - lineDelay * slideStep, 175, 305 - slideStep * lineDelay, 175);
                lineDelay++;
                if (lineDelay == 0) {
                    lineIndex++;
                    lineDelay = -3;
                }
            } else if (lineIndex > 6) {
                GameCanvas.setColor(16777215);
                GameCanvas.drawLine(225, 175, 305, 175);
            }
            if (lineIndex == 7) {
                if (lineDelay < 0) {
                    drawTextId(401, 1, lineDelay * slideStep + 90, 185, 20);
                    lineDelay++;
                } else {
                    drawTextId(401, 1, 90, 185, 20);
                    if (animateResultLine(7, 1, 305, 185)) {
                        lineIndex++;
                        lineDelay = -3;
                    }
                }
            } else if (lineIndex > 7) {
                drawTextId(401, 1, 90, 185, 20);
                animateResultLine(7, 1, 305, 185);
            }
            if (lineIndex == 8) {
                if (lineDelay < 0) {
                    drawTextId(402, 1, lineDelay * slideStep + 90, 200, 20);
                    lineDelay++;
                } else {
                    drawTextId(402, 1, 90, 200, 20);
                    if (animateResultLine(8, 1, 305, 200)) {
                        lineIndex++;
                        lineDelay = -3;
                    }
                }
            } else if (lineIndex > 8) {
                drawTextId(402, 1, 90, 200, 20);
                animateResultLine(8, 1, 305, 200);
            }
            // The last row uses font 0 with palette 1 instead of font 1.
            fonts[0].setPalette(1);
            if (lineIndex == 9) {
                if (lineDelay < 0) {
                    drawTextId(394, 0, lineDelay * slideStep + 90, 218, 20);
                    lineDelay++;
                } else {
                    drawTextId(394, 0, 90, 218, 20);
                    if (animateResultLine(9, 0, 305, 218)) {
                        lineIndex++;
                        lineDelay = -3;
                    }
                }
            } else if (lineIndex > 9) {
                drawTextId(394, 0, 90, 218, 20);
                animateResultLine(9, 0, 305, 218);
            }
            drawSoftKeys(1, !DeviceConfig.swapSoftKeys);
            // Skipping is offered only while rows remain; setting lineIndex to 10 puts every row
            // into its finished branch on the next frame, and stateFrame 999 moves the timeline
            // past all intro steps.
            if (lineIndex <= 9 && GameCanvas.wasKeyReleased(DeviceConfig.swapSoftKeys ? 18 : 19)) {
                Sound.stopAll();
                Sound.play(11, 1, 1);
                stateFrame = 999;
                lineIndex = 10;
                GameCanvas.clearKeys();
                // index is still 0 from the start of the method, so this loop commits all ten new
                // scores.
                for (; index < 10; index++) {
                    bestScores[index] = newScores[index];
                }
            }
        }
    }

    /**
     * Loads the sprite when it is absent; otherwise it builds any missing cached image, for
     * resource index curGLLSprResIdx, of every item in every set listed in barScoresRaw.
     * loadSprite calls back here for the selected car's sprite once it exists, so that call takes
     * the caching branch.
     */
    static void ensureSprite(int id) {
        if (sprites[id] == null) {
            loadSprite(id);
        } else {
            for (int set = 0; set < barScoresRaw.length; set++) {
                int elemCount = sprites[id].getSetSize(barScoresRaw[set]);
                for (int i = 0; i < elemCount; i++) {
                    int barScoresRawidx = sprites[id].getSetItem(barScoresRaw[set], i);
                    if (sprites[id].getCachedImage(barScoresRawidx, curGLLSprResIdx) == null) {
                        sprites[id].buildCache(curGLLSprResIdx, barScoresRawidx, barScoresRawidx, -1);
                    }
                }
            }
        }
    }

    /**
     * The confirm soft key is key 19, or 18 when DeviceConfig.swapSoftKeys is set; isBackPressed
     * uses the other key.
     */
    static boolean isConfirmPressed() {
        return GameCanvas.isKeyPressed(DeviceConfig.swapSoftKeys ? 18 : 19);
    }

    /**
     * Does nothing if the sprite is already loaded; every build step between openPackage and
     * closePackage reads from that package, so these steps must stay inside the pair.
     */
    static void loadSprite(int id) {
        if (sprites[id] == null) {
            GameCanvas.openPackage("/12");
            int mat;
            try {
                // Exceptions thrown during creation are swallowed here.
                createButton(id, false);
            } catch (Exception e) {
            }
            for (mat = 0; mat < someIntArray1.length; mat++) {
                sprites[id].buildModuleSet(someIntArray1[mat]);
            }
            // entries come in pairs
            for (mat = 0; mat < someIntArray2.length; mat += 2) {
                sprites[id].buildPaletteRange(someIntArray2[mat], someIntArray2[mat + 1]);
            }
            // Only the selected car's sprite is remembered in loadedCarSprite and has its sets
            // cached straight away through ensureSprite.
            if (id == carTable[selectedCar][1]) {
                loadedCarSprite = id;
                ensureSprite(loadedCarSprite);
            }
            releaseFrames(sprites[id]);
            GameCanvas.closePackage();
        }
    }

    static boolean isBackPressed() {
        return GameCanvas.isKeyPressed(DeviceConfig.swapSoftKeys ? 19 : 18);
    }

    /**
     * Acts on the map entry under mapCursor according to the kind of the current mission: kind 1
     * moves within or between zones, kind 2 starts a race, and any other kind unloads the level
     * and shows a message.
     */
    static void selectMapTarget() {
        prepareState(30);
        // silentSelect suppresses the sound for a single call only, because it is cleared straight
        // after.
        if (!silentSelect) {
            Sound.play(12, 1, 1);
        }
        silentSelect = false;
        if (missionKinds[currentMission] == 1) {
            // Once the final mission is unlocked, the last map entry leads to a message instead of
            // a zone.
            if (mapCursor == mapEntries.length - 1 && finalMissionUnlocked) {
                unloadLevel();
                showMessage(8, 29);
            } else if (missionLockState == 0) {
                missionType = mapEntries[mapCursor][1];
                missionSlot = selectedSlot;
                // In the same zone the level stays loaded and the mission for the selected slot is
                // set up directly for state 51; for another zone the level is unloaded first and
                // state 38 is entered with the new zone.
                if (currentZone == mapEntries[mapCursor][0]) {
                    currentMission = zoneMissions[missionSlot];
                    missionTarget = missionData[currentMission][0];
                    targetValue = targetValues[missionTarget];
                    targetIndex = -1;
                    missionStarted = false;
                    setState(51);
                } else {
                    unloadLevel();
                    currentZone = mapEntries[mapCursor][0];
                    loadedZone = currentZone;
                    setState(38);
                }
            } else {
                // A nonzero missionLockState blocks the move and shows state 61 instead.
                setState(61);
            }
        } else if (missionKinds[currentMission] == 2) {
            startRace();
        } else {
            unloadLevel();
            showMessage(8, 14);
        }
    }

    /**
     * Creates fresh arrays for all ten depths; breadcrumbDepth and breadcrumbState keep their
     * current values.
     */
    static void resetBreadcrumb() {
        breadcrumbItems = new int[10];
        breadcrumbVisible = new boolean[10];
        breadcrumbStates = new int[10];
        breadcrumbChanged = true;
    }

    // Returns true once the counter has advanced the given offset past its base.
    public static boolean advanceTick(int offset) {
        boolean reached;
        if (tickCount - offset == tickBase) {
            reached = true;
        } else {
            tickCount++;
            reached = false;
        }
        return reached;
    }

    /**
     * Pops one level: clears the item at the current depth, restores the saved state of the parent
     * depth and re-enters the screen named by that layout row. At depth 0 nothing happens.
     */
    static void breadcrumbBack() {
        if (breadcrumbDepth > 0) {
            breadcrumbItems[breadcrumbDepth] = 0;
            breadcrumbDepth--;
            breadcrumbState = breadcrumbStates[breadcrumbDepth];
            breadcrumbChanged = true;
            setState(menuLayouts[breadcrumbState][0]);
        }
    }

    /**
     * Acts only when soundId is the sound currently assigned; the volume is reapplied first, and
     * playback restarts only if a player and a sound index exist and nothing is already playing.
     */
    public static void resumeSound(int soundId) {
        if (currentSoundId == soundId) {
            soundPlayer.setVolume(soundVolume);
            if (soundPlayer.getPlayer() != null && soundPlayer.getSoundIndex() != -1 && !soundPlayer.isPlaying()) {
                soundPlayer.play();
            }
        }
    }

    static final void startFade() {
        fadeActive = true;
        fadeStep = 0;
    }

    /**
     * Type 0 starts the transition as it is; type 1 first moves the player onto the first actor's
     * position, one track index back, and marks the player not ready; any other type becomes -1
     * and leaves the state unchanged.
     */
    public static void startTransition(int type) {
        transitionType = type;
        switch (transitionType) {
            case 0:
                break;
            case 1:
                player.placeAt(actors[0].posX, actors[0].posY, actors[0].trackIndex - 1, actors[0].angle, actors[0].speed, actors[0].direction, player.carType, getTuning(80));
                playerReady = false;
                break;
            default:
                transitionType = -1;
                break;
        }
        if (transitionType >= 0) {
            setState(87);
            fadeRequested = true;
            transitionFrame = 0;
        }
    }

    /**
     * Called once per frame; the step stops at 9, so isFadeDone stays true until the next
     * startFade.
     */
    static final void updateFade() {
        if (fadeActive && fadeStep < 9) {
            fadeStep++;
        }
    }

    /**
     * Example: readPos 10, readLimit 12 and count 4 give 14 > 12, which throws; a count of 2
     * reaches exactly 12 and passes.
     */
    private static void checkRead(int count) {
        if (readPos + count > readLimit) {
            throw new RuntimeException("EOF");
        }
    }

    /**
     * Runs only while minigameState is nonzero. Each call first checks the result of the previous
     * frame: a gauge of at least 100 with time left wins and is clamped to 100, and negative time
     * ends the round with result type 4. Otherwise time drops by the frame time and each key 13
     * tap adds 22, so five taps (110) win on the next call.
     */
    public static void updateMinigame(int step) {
        if (minigameState != 0) {
            long currentTimeMillis = System.currentTimeMillis();
            if (minigameTime >= 0 && minigameGauge >= 100) {
                if (minigameGauge > 100) {
                    minigameGauge = 100;
                }
                minigameState = -1;
                player.tapState = 0;
                touchPad.reset();
            } else if (minigameTime < 0) {
                showResult = true;
                resultPending = true;
                resultType = 4;
                nextResultType = 4;
                minigameState = -1;
                player.tapState = 0;
            } else {
                minigameTime -= GameCanvas.frameTime;
                if (GameCanvas.isKeyPressed(13)) {
                    minigameState = 2;
                    lastPressTime = currentTimeMillis;
                    minigameGauge += 22;
                }
                // After PRESS_HOLD_TIME ms with no new tap, the gauge starts to decay by 2 points
                // every DECAY_INTERVAL.
                if (minigameState == 2 && currentTimeMillis - lastPressTime > PRESS_HOLD_TIME) {
                    minigameState = 1;
                    lastDecayTime = currentTimeMillis;
                }
                if (minigameState == 1 && currentTimeMillis - lastDecayTime > DECAY_INTERVAL) {
                    minigameGauge -= 2;
                    lastDecayTime = currentTimeMillis;
                }
            }
        }
    }

    /**
     * Always on when no fade is running; during a fade it toggles every two steps: steps 0 and 1
     * are on, 2 and 3 off, 4 and 5 on, and so on.
     */
    static final boolean isBlinkOn() {
        return !fadeActive || fadeStep % 4 < 2;
    }

    static final void unlockAchievement(int id) {
        setAchievement(achievementSlot, id);
    }

    static final boolean isFadeDone() {
        return fadeActive && fadeStep >= 9;
    }

    static void readSoftKeys() {
        // Stays -1 when neither soft key is pressed; the confirm key takes priority over back when
        // both are pressed.
        softKeyAction = -1;
        if (GameCanvas.isKeyPressed(DeviceConfig.swapSoftKeys ? 18 : 19)) {
            softKeyAction = 6;
        } else if (GameCanvas.isKeyPressed(DeviceConfig.swapSoftKeys ? 19 : 18)) {
            softKeyAction = 7;
        }
    }

    static final void unlockAchievementOnce(int id) {
        if (!achievementUnlocked[id]) {
            unlockAchievement(id);
        }
    }

    /**
     * Stats 9 and 10 are computed here and all others go through convertStat. Stat 9 is negated
     * and scaled by the mission factor: a factor of 3 and stats[9] of 50 give -3*50*100/1000 =
     * -15.
     */
    static int getStatValue(int statId) {
        int value;
        switch (statId) {
            case 9:
                value = -missionFactors[currentMission] * stats[9] * 100 / 1000;
                break;
            case 10:
                {
                    int totalTime = stats[5];
                    // Guarded against a zero or negative stats[5]. Example: stats[6] of 4096 gives
                    // 40960 >> 11 = 20, which times 5 times 3600 makes 360000, and over a stats[5]
                    // of 7200 gives 50.
                    value = totalTime <= 0 ? 0 : (stats[6] * 10 >> 11) * 5 * 3600 / totalTime;
                    break;
                }
            default:
                value = convertStat(statId, stats[statId]);
                break;
        }
        return value;
    }

    // Picks two different random loading hints.
    static void pickLoadingHints() {
        // Runs only once, so later calls keep the hints already picked. A pick equal to the
        // previous one is drawn again, so the two hints come from different indices.
        if (currentHints == null) {
            currentHints = new String[2];
            int previous = -1;
            int count = 0;
            while (true) {
                int hint = GameCanvas.random(0, 9);
                if (previous != hint) {
                    int next = count + 1;
                    currentHints[count] = loadingHints[hint];
                    GameCanvas.log(new StringBuffer().append("==> get current loading hints (").append(hint).append(")").toString());
                    if (next != currentHints.length) {
                        previous = hint;
                        count = next;
                        continue;
                    }
                    return;
                }
            }
        }
    }

    public static void paintCarInfo() {
        fonts[0].setPalette(0);
        // State 76 uses its own layout shifted by Layout.infoOffsetX; the car level is stored from
        // 0 and shown from 1.
        if (currentState == 76) {
            drawText(formatMoney(money), 0, Layout.infoOffsetX + 280, 50, 6);
            drawText(new StringBuffer().append(GameCanvas.getString(180)).append(" ").append(carLevels[carCursor] + 1).toString(), 0, Layout.infoOffsetX + 280, 70, 6);
        } else {
            drawText(formatMoney(money), 0, 290, 100, 6);
            // Under the Thai language path an extra character is inserted after the label.
            if (languagePath.equals("/TH")) {
                drawText(new StringBuffer().append(GameCanvas.getString(180)).append("\u00bf ").append(carLevels[carCursor] + 1).toString(), 0, 290, 120, 6);
            } else {
                drawText(new StringBuffer().append(GameCanvas.getString(180)).append(" ").append(carLevels[carCursor] + 1).toString(), 0, 290, 120, 6);
            }
        }
    }

    // Collects the indices of the cars in the given category.
    static void filterCars(int category) {
        filteredCount = 0;
        int[] matches = new int[carTable.length];
        for (int car = 0; car < carTable.length; car++) {
            if (carTable[car][2] == category) {
                matches[filteredCount++] = car;
            }
        }
        // With no match, filteredCars keeps its earlier array while filteredCount is 0, so readers
        // must use filteredCount as the bound.
        if (filteredCount > 0) {
            filteredCars = new int[filteredCount];
            System.arraycopy(matches, 0, filteredCars, 0, filteredCount);
        }
    }

    /**
     * The flag for the current depth is cleared while the background and car info paint, and
     * restored before the breadcrumb item is drawn; finishMenuPaint runs whether or not that depth
     * is visible.
     */
    public static void paintBreadcrumb() {
        if (breadcrumbVisible[breadcrumbDepth]) {
            breadcrumbVisible[breadcrumbDepth] = false;
            menuSelection = breadcrumbItems[breadcrumbDepth];
            paintBackground(116);
            paintCarInfo();
            breadcrumbVisible[breadcrumbDepth] = true;
            drawMenuItem(7, breadcrumbItems[breadcrumbDepth]);
        }
        finishMenuPaint();
    }

    /**
     * Works in two phases split by the fade: before it, keys move the cursor or start the fade;
     * once isFadeDone is true, the chosen item's action runs. The cursor wraps in both directions.
     */
    public static void updateMenuSelection() {
        if (!fadeActive) {
            // Keys 5 and 11 and the confirm soft key select; the back key leaves for state 75 with
            // the scroll reset.
            if (!GameCanvas.isKeyPressed(5) && !GameCanvas.isKeyPressed(11) && !GameCanvas.isKeyPressed(DeviceConfig.swapSoftKeys ? 18 : 19)) {
                if (GameCanvas.isKeyPressed(DeviceConfig.swapSoftKeys ? 19 : 18)) {
                    Sound.play(10, 1, 1);
                    menuScroll = 0;
                    setState(75);
                } else if (GameCanvas.keyState[1] >= 0 && GameCanvas.keyState[8] >= 0) {
                    if (GameCanvas.keyState[2] < 0 || GameCanvas.keyState[14] < 0) {
                        menuSelection++;
                        selectionChanged = true;
                        if (menuSelection >= menuItems.length) {
                            menuSelection = 0;
                        }
                        // No click sound is played when there is only one item.
                        if (menuItems.length > 1) {
                            Sound.play(11, 1, 1);
                        }
                    }
                } else {
                    menuSelection--;
                    selectionChanged = true;
                    if (menuSelection < 0) {
                        menuSelection = menuItems.length - 1;
                    }
                    if (menuItems.length > 1) {
                        Sound.play(11, 1, 1);
                    }
                }
            } else {
                Sound.play(12, 1, 1);
                startFade();
            }
        } else if (isFadeDone()) {
            // Items other than 27, 29 and 40 leave both the state and the fade as they are.
            switch (menuItems[menuSelection]) {
                case 27:
                    setState(75);
                    break;
                case 29:
                    chosenCar = carCursor;
                    setState(77);
                    upgradeCursor = 0;
                    break;
                case 40:
                    chosenCar = carCursor;
                    setState(78);
                    screenTimer = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Paints before it reads input. With no popup, normal input runs; with a popup, confirm closes
     * it and, for type 1, buys the car under the cursor: its bit is set, its price from carTable
     * column 3 is taken from money, it becomes the chosen car and the game is saved. Back closes
     * only type 1 popups.
     */
    public static void updateCarSelect() {
        paintCarSelect();
        if (popupTextId < 0) {
            handleCarSelectInput();
        } else if (isConfirmPressed()) {
            if (popupType == 1) {
                Sound.play(12, 1, 1);
            } else {
                Sound.play(10, 1, 1);
            }
            if (popupType == 1) {
                screenTimer = 0;
                ownedCarsMask |= 1 << carCursor;
                money -= carTable[carCursor][3];
                chosenCar = carCursor;
                saveGame(false);
            }
            popupTextId = -1;
        } else if (isBackPressed() && popupType == 1) {
            Sound.play(10, 1, 1);
            popupTextId = -1;
        }
    }

    public static void paintCarSelect() {
        paintBackground(29);
        fonts[0].setPalette(3);
        drawTextId(carTable[carCursor][4], 0, 198, 51, 3);
        // Centres the row of icons 15 pixels apart: with 8 cars, (400 - 105) >> 1 = 147, so the
        // icons sit from x 147 to 252.
        int iconX = (400 - (carTable.length - 1) * 15 >> 1) - 0;
        sprites[31].paintFrame(GameCanvas.graphics, 0, 208, 76, 0);
        int car = 0;
        while (car < carTable.length) {
            if (car == carCursor) {
                sprites[31].paintFrame(GameCanvas.graphics, 5, iconX, 76 - 1, 0);
            }
            GameCanvas.graphics.setColor(16306176);
            // Locked cars that are not owned show a locked frame; all others show a swatch in
            // their first colour.
            if (isCarLocked(car) && !isCarOwned(car)) {
                sprites[31].paintFrame(GameCanvas.graphics, 7, iconX, 76, 0);
            } else {
                sprites[31].paintFrame(GameCanvas.graphics, 6, iconX, 76, 0);
                sprites[32].setPalette(carColors[car][0]);
                sprites[32].paintFrame(GameCanvas.graphics, 0, iconX - 1, 76, 0);
            }
            car++;
            iconX += 15;
        }
        int frameWidth = sprites[31].getFrameWidth(1);
        int blinkOffset = GameCanvas.frameCounter % (frameWidth << 1) >> 1;
        if (popupTextId <= -1) {
            touchPad.drawButton(GameCanvas.graphics, sprites[40], 14, 15, 106, Layout.arrowOffsetY + 34, 0, -3, 0, 0, false);
            touchPad.drawButton(GameCanvas.graphics, sprites[40], 18, 19, 306, Layout.arrowOffsetY + 34, 0, -4, 0, 0, false);
        }
        fonts[1].setPalette(0);
        // Unowned cars show their price, hidden while a popup is open, along with money and level;
        // owned cars show colour slots instead.
        if (!isCarOwned(carCursor)) {
            if (popupTextId < 0) {
                fonts[0].setPalette(0);
                drawText(formatMoney(carTable[carCursor][3]), 0, 183, 93, 20);
            }
            paintCarInfo();
        } else {
            sprites[31].paintFrame(GameCanvas.graphics, 1, Layout.lockOffsetX + 2, 76, 0);
            // Scroll buttons appear only when there are more than six colour entries.
            if (carColors[carCursor].length > 6) {
                touchPad.drawButton(GameCanvas.graphics, sprites[40], 12, 13, 366, 176, 0, -2, 0, 0, false);
                touchPad.drawButton(GameCanvas.graphics, sprites[40], 16, 17, 366, 60, 0, -1, 0, 0, false);
            }
            // Entries are used in pairs, so each slot steps by 2 and at most three slots show from
            // colorScroll; a slot past the end wraps to the start: with 8 entries and colorScroll
            // 4, slots 4, 6 and 8 use entries 4, 6 and 0.
            int end = carColors[carCursor].length < 6 ? carColors[carCursor].length : colorScroll + 6;
            int slot = colorScroll;
            int slotY = 96;
            while (slot < end) {
                int color;
                if (slot >= carColors[carCursor].length) {
                    color = slot - carColors[carCursor].length;
                } else {
                    color = slot;
                }
                sprites[32].setPalette(carColors[carCursor][color]);
                // selectedColor counts pairs, hence the shift; the touch zone reports color >> 1,
                // which is in the same units.
                if (selectedColor << 1 == color) {
                    sprites[32].paintFrame(GameCanvas.graphics, 2, 366, slotY, 0);
                } else {
                    sprites[32].paintFrame(GameCanvas.graphics, 1, 366, slotY, 0);
                }
                GameCanvas.setColor(11184810);
                GameCanvas.drawRect(Layout.slotOffsetX + 358, slotY - 5 + Layout.slotOffsetY, Layout.slotExtraW + 17, Layout.slotExtraH + 9);
                touchPad.addZone(Layout.slotOffsetX + 358, slotY - 5 + Layout.slotOffsetY, Layout.slotExtraW + 17, Layout.slotExtraH + 9, 5, color >> 1, 0);
                slot = slot + 1 + 1;
                slotY += 25;
            }
        }
        paintTooltips((int[][]) null);
        // The popup is a translucent band from y 80 to 160 with a double border and wrapped text;
        // type 1 adds a button and soft key 7, while other types show soft key 1.
        if (popupTextId > -1) {
            GameCanvas.setFillColor(-279275);
            GameCanvas.fillTranslucentRect(GameCanvas.graphics, 0, 80, 400, 80);
            GameCanvas.setColor(14404491);
            GameCanvas.drawRect(0, 80, 399, 80);
            GameCanvas.drawRect(1, 81, 397, 78);
            fonts[0].setPalette(1);
            drawWrappedText(GameCanvas.graphics, GameCanvas.getString(popupTextId), 0, 200, 120, 360, 240, 3);
            if (popupType == 1) {
                touchPad.drawButton(GameCanvas.graphics, sprites[40], 0, 1, 20, 221, 0, -6, 0, 0, true);
                drawSoftKeys(7, !DeviceConfig.swapSoftKeys);
            } else {
                drawSoftKeys(1, !DeviceConfig.swapSoftKeys);
            }
        } else {
            // Owned cars get a soft key on one side and unowned cars a touch button in its place;
            // both then get soft key 0 with the opposite flag.
            if (isCarOwned(carCursor)) {
                drawSoftKeys(0, !DeviceConfig.swapSoftKeys);
            } else {
                touchPad.drawButton(GameCanvas.graphics, sprites[40], 10, 11, 380, 221, 0, -7, 0, 0, true);
            }
            drawSoftKeys(0, DeviceConfig.swapSoftKeys);
        }
    }
}
