package com.solsatra.android.ANMP.GloftDRV5_scr854;

/**
 * Per-frame screen state machine. Nearly all of its state is static and shared, and update
 * dispatches on screenId.
 */
public final class GameScreen extends GameLoop implements Updatable, PlaybackControl
{
    static int screenId;
    static int frameStep;
    static int frameCounter;
    static int activeSlot;
    static int auxValue;
    static int fadeAlpha;
    static int banner;
    static int lastEntry;
    static int statTotal;
    static int[] valueTable;
    static short[] circuitLength;
    static boolean moved;
    static int pendingSpeed;
    static byte[] unlockFlags;
    static int bonusLevel;
    static int bonusTarget;
    static int levelCounter;
    static int levelLimit;
    static boolean dirtyFlag;
    static boolean wasMoved;
    static long lastTickTime;
    static boolean driftActive;
    static boolean collisionFlag;
    static int bonusActive;
    static boolean slowMotion;
    static int camHeight;
    static int[] itemCosts;
    static boolean reverseFlag;
    static boolean hitFlag;
    static int targetRow;
    static int segmentOffset;
    static boolean haltRequested;
    static int segmentIndex;
    static int baseY;
    private static byte[] stageTypes;
    private static byte[] activeSegments;
    private static SpriteSheet transitionSprite;
    private static boolean[] cursorMoved;
    private static int focusIndex;
    private static boolean eventStarted;
    private static boolean firstEvent;
    private static int currentFaction;
    private static int savedFaction;
    private static int savedSlot;
    private static int focusCar;
    private static int savedCar;
    private static boolean inputLocked;
    private static int[] keyMap;
    private static int pendingStage;
    private static int activeMode;
    private static int previousState;
    private static int phase;
    private static boolean cacheValid;
    private static boolean introShown;
    private static int[] cursorPositions;
    private static int nextSceneId;
    private static boolean selectionMade;
    private static boolean blinkOn;
    private static int stateTimer;
    static SpriteSheet[] sprites;
    private static SpriteSheet[] fonts;
    private static int hintCooldown;
    private static int loadStep;
    private static int fadeStep;
    static boolean gemFlag;
    static boolean hasBonus;
    private static int[][] eventHints;
    private static int[][] preRaceDialogs;
    private static int[][] postRaceDialogs;
    private static int[] stopCircuits;
    private static int[] stopPositions;
    private static int hintIndex;
    private static int[] stopFactions;
    private static int[][] stageDialogs;
    private static byte[][] stageEvents;
    private static boolean altFlag;
    private static int menuCursor;
    private static int[] eventTextIds;
    private static int eventIndex;
    static int cooldownValue;
    private static int[][] triggerKinds;
    private static int[][] triggerCircuits;
    private static int[][] triggerSegments;
    static boolean blinkVisible;
    static Racer player;
    static Racer[] actors;
    static Racer boss;
    static int animTick;
    private static int flashTimer;
    private static int idleFrames;
    private static long totalTicks;
    private static byte avgTick;
    private static int tickCount;
    private static int dialogResult;
    private static Racer[] previewCars;
    private static Racer[] previewCarsAlt;
    public static boolean msEnabled;
    private static int timeOfDay;
    public static boolean scriptPaused;
    private static int difficulty;
    private static int menuOrigin;
    private static int laterEvent;
    private static boolean skipPressed;
    private static int skipDelay;
    public static Renderer renderer;
    static int hudTimer;
    static int mapOffsetY;
    static int zoomLevel;
    private static int[] confirmOptions;
    private static int[][] eventTable;
    static final int[][] spriteTable;
    private static int[][] factionData;
    private static long stageStartMs;
    private static long lastStepMs;
    private static int stepElapsed;
    private static String languageCode;
    private static int languageIndex;
    private static boolean pendingFlag;
    static int cameraY;
    static int factionDelay;
    static int stageIndex;
    private static int enteredStage;
    private static byte selectedSlot;
    private static int unitCount;
    private static int eventStopIndex;
    private static int eventMode;
    private static int startStopIndex;
    static int effectTimer;
    static int mode;
    static int levelIndex;
    private static int lastChoice;
    static boolean nextEventQueued;
    static int eventCode;
    static int altLevelValue;
    static boolean endFlag;
    static boolean raceFinished;
    static boolean boosting;
    private static int unitFaction;
    static int pendingCount;
    private static long dimTimer;
    private static boolean routeEnded;
    private static boolean hintShown;
    private static boolean resetRequested;
    static boolean mirrored;
    private static boolean awaitingAction;
    private static boolean hasInput;
    private static int confirmKey;
    private static boolean resetFlag;
    private static String[] loadingTexts;
    private static int[][] frameTable;
    private static int[] upgradeOptions;
    private static int previewIndex;
    private static int upgradeCursor;
    private static boolean loadStepDone;
    private static int overlayMode;
    private static int overlayOffset;
    private static int timeOfDayTick;
    private static int triggerIndex;
    private static boolean canSkip;
    private static GameImage transitionImage;
    private static int whiteFade;
    private static short[] frameWidth;
    private static int[] basePositions;
    private static int[] eventResults;
    private static int queuedCount;
    private static int lastFocusValue;
    private int[] queuedIds = new int[10];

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
        if(awaitingAction && hasInput && !raceFinished && (screenId == 84 || screenId == 88 && difficulty == 2 || screenId == 68 || screenId == 71 || screenId == 56))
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
        // wasMoved keeps last frame's moved. moved starts false each frame and must be set again
        // by this frame's code.
        wasMoved = moved;
        moved = false;
        // Key ids queued since the last frame are replayed before the screen code reads input.
        // queuedIds holds 10 entries, so queuedCount must not exceed 10.
        for(int l = 0; l < queuedCount; l++)
            onKeyReleased(queuedIds[l]);

        queuedCount = 0;
        renderer.tick();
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
        advanceFrame();
        processInput();
        updateCamera();
        // These sounds start only once idleFrames has reached 6 after a resume, and only while
        // blinkOn is off. pendingCount is itself the sound id and is accepted only in 3..8.
        if(!blinkOn && idleFrames >= 6)
        {
            if(screenId == 27 || screenId == 29 || screenId >= 13 && screenId < 23 || screenId == 34 || screenId == 35)
                SoundEffects.playSound(0, 0, 0);
            if((screenId == 84 || screenId == 42 || screenId == 50 || screenId == 60 || screenId == 62 || screenId == 88 || screenId == 71 || screenId == 72 || screenId == 73 || screenId >= 76 && screenId <= 82) && pendingCount >= 3 && pendingCount <= 8)
               SoundEffects.playSound(pendingCount, 0, 0);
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
            // A negative eventStopIndex is replaced by 1, not 0.
            if(eventStopIndex < 0) eventStopIndex = 1;
            // An eventTable row gives the faction in column 0 and the event mode in column 1.
            // eventIndex must be within the table.
            eventMode = eventTable[eventIndex][1];
            startStopIndex = eventStopIndex;
            pendingStage = currentFaction = eventTable[eventIndex][0];
            levelIndex = 0;
            eventStarted = true;
            firstEvent = true;
            SoundEffects.stopChannels(0);
            SoundEffects.playSound(12, 1, 1);
            setFocus(9, 38);
            break;

        case 34: // '"'
            activeSlot = savedSlot;
            focusCar = savedCar;
            eventMode = eventTable[eventIndex][1];
            startStopIndex = eventStopIndex;
            pendingStage = currentFaction = eventTable[eventIndex][0];
            levelIndex = 0;
            eventStarted = true;
            // laterEvent is 0 only when eventIndex is below 1.
            laterEvent = eventIndex < 1 ? 0 : 1;
            SoundEffects.stopChannels(0);
            setFocus(9, 38);
            break;

        case 35: // '#'
            currentFaction = savedFaction;
            activeSlot = savedSlot;
            focusCar = savedCar;
            pendingStage = currentFaction;
            levelIndex = 0;
            stageIndex = 0;
            eventStarted = true;
            SoundEffects.stopChannels(0);
            SoundEffects.playSound(12, 1, 1);
            setFocus(9, 38);
            break;

        case 38: // '&'
            // Loading spans three phases. Phase 0 clears the screen and shows the first progress
            // step. Phase 1 loads the language section. Phase 2 loads step by step until
            // advanceLoadStep reports done and key 5 or 11 is pressed.
            if(phase == 0)
            {
                GameLoop.resetKeys();
                fillBackground(0, 0, 854, 480);
                GameLoop.graphics.setColor(0);
                clipAndDraw(0, 0, 854, 480);
                phase = 1;
                drawProgressScreen(fadeStep, fadeStep + 25, true, false);
            } else
            if(phase == 1)
            {
                loadStep = 0;
                // A failing loadSection is ignored; progress still advances and phase 2 runs.
                try
                {
                    GameLoop.loadSection(languageCode, 2);
                }
                catch(Exception _ex) { }
                drawProgressScreen(fadeStep + 1, fadeStep + 25, true, false);
                phase++;
            } else
            if(phase == 2)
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
            enteredStage = stageIndex;
            loadEvent(levelIndex);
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
                if(stageTypes[stageIndex] == 11)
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
            Racer.wasEaten = false;
            if(MusicPlayer.isPlaying(0) && MusicPlayer.getChannelId(0) != 1)
            {
                MusicPlayer.stopChannel(0);
                SoundEffects.playSound(1, 0, 1);
            }
            if(bonusActive != 0)
                bonusActive = 0;
            if(phase == 1)
            {
                clearTask();
                if(MusicPlayer.isPlaying(0) && MusicPlayer.getChannelId(0) != 1)
                    MusicPlayer.stopChannel(0);
                SoundEffects.playSound(1, 0, 1);
                phase++;
                dirtyFlag = true;
                markFieldDirty(1);
                cursorPositions[1] = 1;
            }
            if(cursorMoved[1] || idleFrames < 6)
            {
                drawRoad();
                fillBackground(0, 0, 854, 480);
                if(menuOrigin == 1)
                    drawItemState(9, cursorPositions[1], false);
                else
                    drawPage(9, GameLoop.readString(446), cursorPositions[1], false);
                sprites[38].drawFrame(GameLoop.graphics, 0, 427, 75, 0);
                if(unlockFlags[stageIndex] == 1)
                    drawTextId(71, 0, 427, 75, 3);
                else
                    drawTextId(69, 0, 427, 75, 3);
                if(unlockFlags[stageIndex] == 2)
                {
                    int i1;
                    // mirrored takes the same text as mode 2. Modes not listed give -1, and no
                    // text is drawn.
                    if(mirrored)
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
            if(phase == 0)
                phase++;
            else
            if(phase == 1)
            {
                drawRoad();
                drawPanel(1, 135, 851, 210, 220, 0x222222, true);
                fonts[0].setPalette(1);
                drawTextId(67, 0, 427, 141, 17);
                fonts[1].setPalette(0);
                drawScrollingText(GameLoop.graphics, GameLoop.readString(125), 1, 427, 177, 844, 190, 17);
                if((GameLoop.elapsedMs & 0x1ff) <= 255)
                {
                    fonts[1].setPalette(1);
                    drawTextId(66, 1, 425, 342, 33);
                }
                renderer.drawEffect(0, 0, 854, 480, 0, -5, 0, 0, false);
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
            if(phase == 0)
                phase++;
            else
            if(phase == 1)
            {
                markFieldDirty(1);
                if(cursorMoved[1] || idleFrames < 6)
                {
                    drawRoad();
                    fillBackground(0, 0, 854, 480);
                    // A zero item cost selects layout 49 with no description. On confirm it goes
                    // through setFocus(74, 76) instead of straight to 51.
                    if(itemCosts[stageEvents[selectedSlot][0]] == 0)
                        drawItem(5, 49, cursorPositions[1], true);
                    else
                    {
                        drawItem(5, 48, cursorPositions[1], false);
                        fonts[2].setPalette(0);
                        drawScrollingText(GameLoop.graphics, GameLoop.readString(eventTextIds[stageEvents[selectedSlot][0]]), 2, 427, frameWidth[5] - 20, 814, 480, 33);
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
                    stageIndex = selectedSlot;
                    levelIndex = stageEvents[selectedSlot][0];
                    if(itemCosts[levelIndex] == 0)
                    {
                        previousState = 84;
                        setFocus(74, 76);
                    } else
                    {
                        lastChoice = -1;
                        resetFlag = false;
                        setLastByte(51);
                        phase = 0;
                    }
                }
            }
            break;

        case 61: // '='
            if(dirtyFlag)
            {
                SoundEffects.stopChannels(0);
                markFieldDirty(focusIndex);
                setOverrides(confirmOptions);
            }
            if(cursorMoved[focusIndex])
            {
                drawRoad();
                fillBackground(0, 0, 854, 480);
                drawItemState(8, cursorPositions[focusIndex], false);
            }
            drawItems();
            if(moveCursor(focusIndex, 2, 1, 8, 2, 14, true))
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
            boolean flag1 = isFactionUnlocked(unitFaction) && (!eventStarted || unitFaction != eventTable[eventIndex][0]);
            if(dirtyFlag)
            {
                SoundEffects.stopChannels(0);
                markFieldDirty(1);
            }
            if(cursorMoved[1] || idleFrames < 6)
            {
                drawRoad();
                fillBackground(0, 0, 854, 480);
                if(flag1)
                    drawItem(1, 52, cursorPositions[1], false);
                else
                    drawPage(3, (new StringBuilder()).append(GameLoop.readString(55)).append(GameLoop.readString(factionData[unitFaction][6])).append("?").toString(), cursorPositions[1], false);
            }
            readKeyDirection();
            if(flag1 && dialogResult == 7)
            {
                // Past the current row, the player is pulled back to currentRow - 1 and stopped.
                // Otherwise speed is set and the player is kept on its row. The branch below
                // repeats this for the locked case.
                if(player.comboCount >= player.currentRow)
                {
                    factionDelay = 0;
                    haltRequested = true;
                    player.comboCount = player.currentRow - 1;
                    player.currentRow = player.comboCount;
                    player.speed = 0;
                } else
                {
                    // Multiplying by 10 before dividing by 36 keeps integer precision; 3600
                    // becomes 1000.
                    player.speed = GameLoop.toFixed(50) * 10 / 36;
                    player.comboCount = player.currentRow;
                    boosting = false;
                }
                setLastByte(84);
            }
            if(!flag1)
                if(dialogResult == 7)
                {
                    if(player.comboCount >= player.currentRow)
                    {
                        factionDelay = 0;
                        haltRequested = true;
                        player.comboCount = player.currentRow - 1;
                        player.currentRow = player.comboCount;
                        player.speed = 0;
                    } else
                    {
                        player.speed = GameLoop.toFixed(50) * 10 / 36;
                        player.comboCount = player.currentRow;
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
                        eventMode = eventTable[eventIndex][1];
                    else
                        eventMode = 0;
                    startStopIndex = 0;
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
            drawRoad();
            fillBackground(0, 0, 854, 480);
            drawBar(0, 0, 854, 480, 200, 0);
            drawToggle(0, Flags.enabled);
            drawToggle(-1, !Flags.enabled);
            fonts[0].setPalette(2);
            drawScrollingText(GameLoop.graphics, "TEXT.INGAME_ENABLE_MS", 0, 427, 179, 814, 480, 17);
            if(moveCursor(1, 2, 1, 8, 2, 14, true))
                resetCombo();
            if(isComboReady())
            {
                msEnabled = cursorPositions[1] == 1;
                if(itemCosts[levelIndex] == 3 || itemCosts[levelIndex] == 8 || itemCosts[levelIndex] == 4)
                    setLastByte(72);
                else
                if(unlockFlags[stageIndex] == 1 || mode == 11)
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
            if(phase == 0)
            {
                phase++;
                skipPressed = false;
            } else
            if(phase == 1)
            {
                // skipDelay is set to 75 only when that key is down as phase 1 runs.
                if(GameLoop.isKeyPressed(Flags.enabled ? 18 : 19))
                    skipDelay = 75;
                phase++;
            }
            // Phase 1 falls into phase 2 on the same frame because this test is not in an else
            // branch.
            if(phase == 2)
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
            if(phase == 0)
            {
                // firstEvent skips the stage dialogs here and the pre-race dialogs in 68, but the
                // post-race dialogs in 69 always play.
                if(!firstEvent && stageDialogs[stageIndex].length > 0)
                {
                    resetMenu(stageDialogs[stageIndex]);
                    phase++;
                } else
                {
                    flag2 = true;
                }
            } else
            if(phase == 1)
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
            if(phase == 0)
            {
                if(!firstEvent && preRaceDialogs[levelIndex].length > 0)
                {
                    resetMenu(preRaceDialogs[levelIndex]);
                    phase++;
                } else
                {
                    flag3 = true;
                }
                // Results and mirroring are cleared on entering each event, whether or not it has
                // dialogs.
                for(int j2 = 0; j2 < 10; j2++)
                    eventResults[j2] = 0;

                resetScrollState();
                mirrored = false;
            } else
            if(phase == 1)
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
            if(phase == 0)
            {
                if(postRaceDialogs[levelIndex].length > 0)
                {
                    resetMenu(postRaceDialogs[levelIndex]);
                    phase++;
                } else
                {
                    flag4 = true;
                }
            } else
            if(phase == 1)
                if(!updateMenu(true))
                    drawOverlay();
                else
                    flag4 = true;
            if(flag4)
            {
                // Only the last event listed for the entered stage leads to 66; all earlier ones
                // continue through 70.
                if(levelIndex == stageEvents[enteredStage][stageEvents[enteredStage].length - 1])
                    setLastByte(66);
                else
                    setLastByte(70);
                menuCursor = 0;
                clearTask();
            }
            break;
        }

        case 70: // 'F'
            if(phase == 0)
            {
                int j1 = stageEvents[stageIndex].length;
                // Moves to the event that follows levelIndex in the stage list. If levelIndex is
                // last or not listed, it stays unchanged. The test k2 < j1 - 1 keeps ++k2 in
                // range.
                for(int k2 = 0; k2 < j1; k2++)
                    if(stageEvents[stageIndex][k2] == levelIndex && k2 < j1 - 1)
                    {
                        levelIndex = stageEvents[stageIndex][++k2];
                        break;
                    }

                phase++;
            } else
            if(phase == 1)
            {
                // Phase 1 runs on the next frame, so the chosen event loads one frame after it is
                // picked.
                lastChoice = -1;
                loadEvent(levelIndex);
                setLastByte(68);
                nextEventQueued = true;
            }
            break;

        case 71: // 'G'
            if(phase == 0)
            {
                phase++;
            } else
            if(phase == 1)
            {
                GameLoop.graphics.setColor(0x5d4947);
                GameLoop.graphics.fillRect(0, 468, 854, 12);
                drawRoad();
                if(awaitingAction && hasInput)
                    drawSelectedInfo();
                if(stageTypes[stageIndex] == 11)
                    drawHud();
                if(eventHints[levelIndex][menuCursor] == 262)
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
                if(eventTextIds[levelIndex] == 0xffff)
                    flag5 = true;
                else
                {
                    drawEventHeader(eventTextIds[levelIndex]);
                    fonts[0].setPalette(1);
                    drawScrollingText(GameLoop.graphics, GameLoop.readString(eventHints[levelIndex][menuCursor]), 1, 427, 280, 848, 240, 3);
                    fonts[1].setPalette(1);
                    if((GameLoop.elapsedMs & 0x1ff) <= 255)
                        drawTextId(66, 1, 427, 395, 33);
                    renderer.drawEffect(0, 0, 854, 480, 0, -5, 0, 0, false);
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
                        flag5 = ++menuCursor >= eventHints[levelIndex].length;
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
                    if(unlockFlags[stageIndex] == 1 || mode == 11)
                        setLastByte(84);
                    else
                    if(mode == 3 || mode == 8 && unlockFlags[stageIndex] != 1 || mode == 4 && unlockFlags[stageIndex] != 1)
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
                if(unlockFlags[stageIndex] == 1 && mode != 3 && mode != 8)
                {
                    setLastByte(84);
                } else
                {
                    setLastByte(73);
                    SoundEffects.stopChannels(1);
                    SoundEffects.playSound(19, 1, 1);
                }
                stageStartMs = -10L;
                addDelta(player, 0);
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
            drawRoad();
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
            phase++;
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
                drawCountdown(i4, i3, 427, 240, 0, 0);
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
                previewCars = new Racer[spriteTable.length];
                previewCarsAlt = new Racer[spriteTable.length];
                break;

            case 2: // '\002'
                // Preview cars are built in two halves over steps 2 and 3. Each index gets a
                // Racer(0) and a Racer(1) from the same sprite data.
                for(int j3 = 0; j3 < spriteTable.length / 2; j3++)
                {
                    previewCars[j3] = new Racer(0);
                    readSpriteData(spriteTable[j3][0], previewCars[j3]);
                    previewCars[j3].deathCount = 0;
                    previewCarsAlt[j3] = new Racer(1);
                    readSpriteData(spriteTable[j3][0], previewCarsAlt[j3]);
                }

                loadStepDone = true;
                break screenSwitch;

            case 3: // '\003'
                for(int k3 = spriteTable.length / 2; k3 < spriteTable.length; k3++)
                {
                    previewCars[k3] = new Racer(0);
                    readSpriteData(spriteTable[k3][0], previewCars[k3]);
                    previewCars[k3].deathCount = 0;
                    previewCarsAlt[k3] = new Racer(1);
                    readSpriteData(spriteTable[k3][0], previewCarsAlt[k3]);
                }

                loadStepDone = true;
                break screenSwitch;

            case 4: // '\004'
                previewIndex = savedSlot;
                loadStepDone = true;
                // frameTable rows hold car ids at odd indices, and the matching index halved is
                // stored: an id at index 5 gives 2. If savedCar is not found, both cars keep the
                // values from steps 2 and 3.
                for(int l3 = 1; l3 < frameTable[previewIndex].length; l3 += 2)
                    if(frameTable[previewIndex][l3] == savedCar && (l3 & 1) != 0)
                    {
                        previewCars[previewIndex].deathCount = l3 >> 1;
                        previewCarsAlt[previewIndex].deathCount = l3 >> 1;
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
            if(phase == 0)
            {
                phase++;
                setOverrides(upgradeOptions);
            }
            if(cursorMoved[focusIndex])
            {
                cursorMoved[focusIndex] = false;
                upgradeCursor = cursorPositions[focusIndex];
                prepareMenu(116);
                refreshUpgradePanel();
                cursorMoved[focusIndex] = true;
                applyAt(7, cursorPositions[focusIndex]);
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
            fillBackground(0, 0, 854, 480);
            GameLoop.fillRectangle(0, 0, 854, 480);
            // fadeAlpha counts down by frameStep. The respawn below runs once, on the frame it
            // drops below 0.
            if((fadeAlpha -= frameStep) < 0)
            {
                clearSlots();
                player.posX = baseY + (camHeight << 2);
                // Moves the player forward in steps of 2048 until its cell is free. This loop
                // never ends if every cell stays occupied.
                while(isOccupied(player.trackIndex, player.comboCount))
                    player.advance(2048);
                player.speed = 0;
                player.age = 0;
                player.hitThisFrame = false;
                player.drifting = false;
                player.actionCooldown = 0;
                if(mode != 9)
                    player.setFastSpeed();
                // On stage types 9 and 10, the race is marked finished right after the respawn.
                if(stageTypes[stageIndex] == 9 || stageTypes[stageIndex] == 10)
                {
                    raceFinished = true;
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
            if(phase == 0)
                phase++;
            else
            if(phase == 1)
            {
                renderer.render();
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
                drawRoad();
                drawHud();
                if(hudTimer > 0 && (hudTimer -= frameStep) < 0)
                    hudTimer = 0;
                dirtyFlag = false;
                updateMessage(frameStep);
                // inputLocked clears on any frame where comboCount differs from currentRow.
                if(player.comboCount != player.currentRow)
                    inputLocked = false;
                if(mode == 1 && !inputLocked)
                    for(int k2 = 0; k2 < unitCount; k2++)
                    {
                        byte byte0 = activeSegments[k2];
                        byte byte1 = stageEvents[byte0][0];
                        // A stop counts when it is not flagged 1, or when it is the current
                        // event's stop. Stops flagged 4 are ignored.
                        if(unlockFlags[byte0] != 1 || activeMode == eventTable[eventIndex][1] && k2 == eventStopIndex && eventStarted)
                        {
                            if(unlockFlags[byte0] == 4)
                                continue;
                            int k1;
                            if(player.facingBack)
                                k1 = circuitLength[player.trackIndex] - 1 - stopPositions[byte1];
                            else
                                k1 = stopPositions[byte1];
                            // The stop window is 6 cells either side of the stop, mirrored when
                            // facing back. The lower end is clamped to -9 and the upper to
                            // circuitLength + 9. Facing back on a 100-cell circuit, a stop at 20
                            // becomes 79 with window 73..85.
                            int j1 = k1 - 6;
                            if(j1 < -10)
                                j1 = -9;
                            if((k1 += 6) > circuitLength[player.trackIndex] + 10)
                                k1 = (circuitLength[player.trackIndex] + 10) - 1;
                            if(stopCircuits[byte1] == player.trackIndex && player.comboCount >= j1 && player.comboCount <= k1)
                            {
                                boolean flag6 = unlockFlags[byte0] == 1;
                                // Stops flagged 3 do not end the loop; they set boosting and
                                // unitFaction for the faction prompt.
                                if(unlockFlags[byte0] == 3)
                                {
                                    boosting = true;
                                    unitFaction = findFaction(stopFactions[byte0]);
                                    continue;
                                }
                                if(!isBlocked(k2) && (!flag6 || !altFlag))
                                {
                                    // Setting hintCooldown to Integer.MAX_VALUE keeps hint 47 from
                                    // being queued again here until hintCooldown is lowered.
                                    if(lastEntry != 47 && hintCooldown <= 0)
                                    {
                                        queueAction(47);
                                        hintCooldown = Integer.MAX_VALUE;
                                    }
                                    // Releasing key 17 picks the stop and locks input until the
                                    // player's row changes.
                                    if(GameLoop.isKeyReleased(17))
                                    {
                                        selectedSlot = byte0;
                                        dirtyFlag = true;
                                        setLastByte(60);
                                        inputLocked = true;
                                    }
                                    break;
                                }
                                continue;
                            }
                            if(lastEntry == 47)
                                clearHint();
                        }
                    }

                if(boosting && factionDelay < 0)
                    setLastByte(62);
                // A trigger fires when the player's circuit and segment match this level's next
                // trigger; level 0 is excluded. Kind 19 is handled inline and only advances
                // triggerIndex, while other kinds go to advanceScript.
                if(triggerKinds[levelIndex] != null && levelIndex != 0 && triggerKinds[levelIndex].length >= triggerIndex + 1 && screenId == 84 && (triggerCircuits[levelIndex][triggerIndex] == player.trackIndex && triggerSegments[levelIndex][triggerIndex] == player.cellY && !scriptPaused))
                {
                    if(triggerKinds[levelIndex][triggerIndex] == 19)
                    {
                        if(mode == 18 && actors[0].charging && actors[0].hasGem && actors[0].state == 11)
                            actors[0].state = 19;
                        triggerIndex++;
                    } else
                    {
                        advanceScript();
                    }
                }
                if(player.cellY != player.lastColumn)
                    (new StringBuilder()).append("Current Segment ").append(player.cellY).append(" Circuit: ").append(player.trackIndex).append(" SegXOn: ").append(player.posX).append(" pLife: ").append(player.life);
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
            if(phase == 0)
            {
                // Phase 0 draws the road into an off-screen image by swapping GameLoop.graphics
                // and then restoring it. That image is then shown under a whitening overlay.
                transitionSprite = null;
                whiteFade = 0;
                transitionImage = GameLoop.createBlankImage(854, 480);
                GameGraphics savedGraphics = GameLoop.graphics;
                GameLoop.graphics = GameLoop.createGraphics(transitionImage);
                drawRoad();
                haltRequested = true;
                mapOffsetY = 30;
                GameLoop.graphics = savedGraphics;
            }
            phase++;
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
            if(phase == 0)
            {
                phase++;
                markFieldDirty(0);
            }
            if(cursorMoved[0] || idleFrames < 6)
            {
                drawRoad();
                fillBackground(0, 0, 854, 480);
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
}
