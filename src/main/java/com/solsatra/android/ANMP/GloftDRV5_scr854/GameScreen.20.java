package com.solsatra.android.ANMP.GloftDRV5_scr854;

/**
 * Static state and per-frame steps for the intro pan, scripted segments, the chase, the dialogue
 * overlay and level results.
 */
public final class GameScreen extends GameLoop implements Updatable, PlaybackControl {
    static int frameStep;
    static int activeSlot;
    static int hintIndex;
    static int[] scoreTable;
    static short[] circuitLength;
    static byte[] unlockFlags;
    static long timestamp;
    static byte[] trackData;
    static int steerSpeed;
    static int laneCenter;
    private static byte[] animSequence;
    private static byte[] backupBuffer;
    private static byte[] trackOrientation;
    static boolean inTunnel;
    private static short[] labelData;
    private static boolean flagF;
    private static boolean flagG;
    private static int currentFaction;
    private static int heroStars;
    private static int focusCar;
    private static int phase;
    private static int cameraTrackHalf;
    static SpriteSheetRenderer[] sprites;
    private static SpriteSheetRenderer[] fonts;
    private static int cameraLap;
    private static int cameraAngle2;
    private static int[] byteIndexList;
    private static byte[][] trackTables;
    private static byte[][] levelSequences;
    private static boolean progressChanged;
    private static boolean allCupsDone;
    private static int[][] postActions;
    private static int[][] exitFlags;
    private static int[][] enterFlags;
    private static int maxSegment;
    private static int eventIndex;
    private static int pathLength;
    private static int[][] stageTimeline;
    private static int[] stageIds;
    private static int[] stageKinds;
    private static int[] preActionIds;
    private static int[][] preActions;
    private static int[][] preMessages;
    private static int[] postMessageIds;
    private static int[][] postMessages;
    private static int flashTimer;
    static Racer player;
    static Racer[] actors;
    static int phaseStep;
    private static int[] itemIds;
    private static boolean hasSubItems;
    public static boolean isFinished3;
    public static int screenOffset;
    private static int stageKind;
    private static int stageSlot;
    private static int menuCursor3;
    private static boolean hasPreActions;
    private static boolean hasPreMessages;
    private static boolean hasPostMessages;
    private static boolean hasPostActions;
    private static int segmentTime;
    private static int segmentFrames;
    private static int holdFrames;
    private static int holdTimer;
    private static int difficulty;
    private static int panX;
    private static int panY;
    private static int lineCount;
    private static int textPos;
    private static int menuOffset;
    private static int scrollEnd;
    private static int pageBreak;
    private static int gateX;
    private static int gateY;
    private static int wrapWidth;
    private static int wrapHeight;
    public static int bonusTimer;
    private static int elapsedTime;
    private static int timerLimit;
    private static long timerStart;
    private static int[] currentMenu;
    private static int fadeAlpha3;
    private static int nextStage2;
    private static int fadeOffset;
    private static int menuDelta;
    private static int fadeFactor;
    private static String labelText;
    private static int visibleLines;
    private static int activeCount;
    public static SoftKeyRenderer renderer;
    private static int[] loadedSlots;
    static int x;
    static int y;
    private static int[][] eventTable;
    static final int[][] spriteTable;
    private static String statusText;
    static int slot;
    private static int lastEntry;
    private static int nextStage;
    private static int baseMode;
    private static int comboCount2;
    static int activeSlot2;
    static int clipX2;
    static int levelIndex;
    static int aiCarCount;
    private static int[] cellData;
    private static int[][] animationStates;
    private static boolean campaignComplete;
    private static boolean[] loadedFlags;
    private static int gold;
    static int altLevelValue;
    static int altLevelValue2;
    static boolean endFlag;
    static boolean isFinished2;
    private static boolean skipResults;
    private static int selectedFocus;
    private static int[] savedHints;
    private static int[] currentPos;
    private static boolean resultsReady;
    private static int resultCursor;
    private static int resultScroll;
    private static int fadeRate;
    private static int fadeDelta;
    private static int[] spriteFlags;
    private static int[] spritePositions;
    private static int timeOfDayTick;
    private static int counter;
    public static boolean readyFlag;
    private static boolean canSkip;
    public static boolean musicEnabled;
    private static int segmentState;
    private static int branchResult;
    private static int branchIndex;
    private static int menuFocus;
    private static int[] menuStates;
    private static int lastSelected;
    private static int lastHover;
    private static int lastFocus;
    private static final int lineStride;
    private static boolean hintShown;
    private static GameImage eventHandler;
    private static int[] basePositions;

    /**
     * Returns true only on the frame the pan is skipped or done, and resets y to 0 then.
     */
    private static boolean updateFadeIn() {
        int result = 0;
        // panY 0 sets the camera on the last actor, 1 turns it, and 2 keeps turning while fading
        // to black.
        if (panY == 0) {
            initCamera(actors[aiCarCount - 1], 0);
            cameraTrackHalf = 0;
            y = 60;
            panY++;
        } else if (panY == 1 || panY == 2) {
            cameraAngle2 -= fadeRate;
        }

        drawRoad();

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
            panX += fadeDelta;
            // Clamp alpha at 255
            int alpha;
            if (panX > 255) {
                alpha = 255;
            } else {
                alpha = panX;
            }
            drawBar(0, 0, 854, 480, alpha, 0);
            new StringBuffer().append("transparency_alpha").append(alpha);
        }

        phaseStep++;

        // SKIP button
        renderer.drawButton(GameLoop.graphics, sprites[40], 26, 27, 834, 460, 0, -7, 0, 0, true);

        if (GameLoop.isKeyPressed(InputMode.enabled ? 19 : 18)) {
            SoundEffects.playSound(12, 1, 1);
            y = 0;
            result = 1;
        } else if (panX > 300) {
            y = 0;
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

        // Mark sheets from animSequence entries 1..n as needed
        for (int i = 1; i < animSequence.length; i++) {
            loadedFlags[animSequence[i]] = true;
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
        screenOffset = stageTimeline[levelIndex][counter];
        // There is no break, so with duplicate ids the last match wins. With no match, stageSlot
        // keeps the previous segment's value.
        for (int i = 0; i < stageIds.length; i++) {
            if (stageIds[i] != screenOffset) {
                continue;
            }
            stageSlot = i;
        }
        stageKind = stageKinds[stageSlot];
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
        if (preMessages[stageSlot].length > 0) {
            hasPreMessages = true;
        }
        if (postMessages[stageSlot].length > 0) {
            hasPostMessages = true;
        }
        if (postActions[stageSlot].length > 0) {
            hasPostActions = true;
        }

        setLastByte(88);
        switch (screenOffset) {
            case 45: {
                resetFlags2();
                player.targetSpeed = player.speed = getDisplayDistance(30);
                if (player.actionPhase > 2) {
                    player.actionPhase = 2;
                    player.delay = 0;
                }
                // If the rival is already 12288 or more ahead, the pull-away state is skipped.
                if (player.computeDistance(actors[0])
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
        drawRoad();

        // Start the scripts of the current step
        switch (menuCursor3) {
            case 0:
                if (hasPreActions) {
                    break;
                }
                menuCursor3 = 1;
                phase = 0;
                // fall through

            case 1:
                if (hasPreMessages) {
                    if (phase == 0) {
                        resetMenu(preMessages[stageSlot]);
                        phase++;
                    }
                    break;
                }
                menuCursor3 = 2;
                phase = 0;
                // fall through

            case 2:
                if ((stageKind != 1)
                        && (stageKind != 2)) {
                    break;
                }
                menuCursor3++;
                phase = 0;
                // fall through

            case 3:
                if (hasPostActions) {
                    if (phase == 0) {
                        resetMenu(
                            postActions[stageSlot]);
                        phase++;
                    }
                    break;
                }
                menuCursor3++;
                phase = 0;
                // fall through

            case 4:
                // inTunnel is cleared on every frame this case runs.
                inTunnel = false;
                if (!hasPostMessages) {
                    menuCursor3++;
                    phase = 0;
                }
                break;

            default:
                break;
        }

        // Run the current step; steps go 0, 1, 2, 4, 3, 5
        switch (menuCursor3) {
            case 0:
                if (hasPreActions) {
                    if (runActions(preActionIds[stageSlot], preActions[stageSlot]) <= 0) {
                        menuCursor3 = 1;
                    }
                    break;
                }
                menuCursor3 = 1;
                break;

            case 1:
                if (hasPreMessages) {
                    if (!updateMessages(true)) {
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
                            if (player.steerInput == 1) {
                                player.steer(-128, steerSpeed);
                            } else if (player.steerInput == 2) {
                                player.steer(128, steerSpeed);
                            } else if (player.lateralPos > laneCenter) {
                                player.lateralPos -= 64;
                                if (player.lateralPos < laneCenter) {
                                    player.lateralPos = laneCenter;
                                }
                            } else if (player.lateralPos < laneCenter) {
                                player.lateralPos += 64;
                                if (player.lateralPos > laneCenter) {
                                    player.lateralPos = laneCenter;
                                }
                            }
                            if (segmentState == 0) {
                                // Let the rival pull away
                                player.targetSpeed = player.speed = getDisplayDistance(30);
                                if (actors[0].actionPhase <= 2 && actors[0].delay <= 0) {
                                    actors[0].actionPhase = 3;
                                    actors[0].delay = GameConstants.idleTimeout >> 1;
                                }
                                actors[0].targetSpeed = actors[0].baseSpeed2;
                                updateCars(frameStep);
                                if (player.computeDistance(actors[0]) >= 12288) {
                                    segmentState = 1;
                                }
                            } else if (segmentState == 1) {
                                // Put the rival beside the player
                                int side;
                                // The rival goes 6 cells to one side of the player, the sign taken
                                // from its own track's orientation. Its heading is two steps round
                                // the four values from the player's, so 3 gives 1.
                                if (trackOrientation[actors[0].trackIndex] != 3
                                        && trackOrientation[actors[0].trackIndex] != 0) {
                                    side = -6;
                                } else {
                                    side = 6;
                                }
                                actors[0].placeAt(player.trackIndex, player.cellY + side, 0, 2, (player.heading + 2) % 4);
                                actors[0].setWaypoint(player.trackIndex, player.cellY + side, 2, 0);
                                actors[0].posX = player.posX;
                                actors[0].targetSpeed = actors[0].speed = getDisplayDistance(80);
                                actors[0].boost(100);
                                segmentState = 2;
                            } else if (segmentState == 2) {
                                actors[0].posX = player.posX;
                                player.targetSpeed = player.speed = getDisplayDistance(30);
                                actors[0].targetSpeed = actors[0].speed = getDisplayDistance(80);
                                updateCars(frameStep);
                                new StringBuffer().append("SegOn\tP=").append(player.trackPos).append("; E=").append(actors[0].trackPos);
                                int rivalTrack = segmentRemaining(player.trackIndex, actors[0].trackPos);
                                // The hold starts only once the rival's position mapped onto the
                                // player's track equals the player's trackPos and the player is
                                // not busy.
                                if (!player.busy && rivalTrack == player.trackPos) {
                                    player.acceleration = 0;
                                    player.applySpeed(0, player.speed);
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
                    if (!updateMessages(true)) {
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
                    if (runActions(postMessageIds[stageSlot], postMessages[stageSlot]) <= 0) {
                        menuCursor3 = 3;
                    }
                    break;
                }
                menuCursor3 = 3;
                break;

            case 5:
                drawRoad();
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
                actors[0].updateMotion(frameStep);
                actors[0].moveAndCollide();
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
                if (player.isFinished()
                        && branchIndex >= 10000) {
                    inTunnel = false;
                    player.resetHits();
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
            if (y < 30) {
                y += 6;
            }
        } else {
            y -= 6;
            if (y <= 0) {
                y = 0;
                branchResult = -1;
                advanceScript(5);
                setLastByte(84);
            }
        }

        drawRoad();
        drawEffects();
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
        // text. When isValidPair is true, the state becomes 2 and menuFocus stays put.
        switch (action) {
            case 0:
                if (lastSelected < 0) {
                    menuStates[2] = 1;
                    lastSelected = stateVal;
                    menuDelta = -100;
                    menuFocus = idx;
                    lastFocus = action;
                } else if (isValidPair(stateVal, lastSelected)) {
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
                } else if (isValidPair(stateVal, lastHover)) {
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
        labelData = fonts[1].wrapText(labelText, wrapWidth, wrapHeight);
        lineCount = labelData[0];
        // Offset of the first line that does not fit, or -1 if all fit
        pageBreak = lineCount <= visibleLines ? -1 : labelData[(visibleLines - 1) * lineStride + 1];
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
            renderer.setMargins(0, 10, 10, 0, 0);
            renderer.drawButton(GameLoop.graphics, sprites[40], 26, 27, 834, 460, 0, -7, 0, 0, true);
            renderer.commit();

            renderer.setMargins(0, 10, 10, 10, 10);
            renderer.drawButton(GameLoop.graphics, sprites[40], 37, 38, 105, 5, 0, -6, 0, 0, true);
            renderer.commit();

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
        renderer.addArea(0, 0, 854, 480, 0, -5, 0, 0, false);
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
        player.lapCount = 1;
        player.lapDisplay = 1;
    }

    private static int computeDistance(Racer actor) {
        int distance = 0;
        int actorRelPos;
        int playerRelPos;
        // cellData[0] chooses which end of the actor's track its distance is counted from. Values
        // 0 and 3 count cellY + 10 and take cellX away from 2048.
        if ((cellData[0] != 0)
                && (cellData[0] != 3)) {
            actorRelPos = circuitLength[actor.trackIndex] + 10 - actor.cellY;
            playerRelPos = actor.cellX;
        } else {
            actorRelPos = actor.cellY + 10;
            playerRelPos = 2048 - actor.cellX;
        }
        int playerAbsPos;
        // With two or fewer path entries, playerAbsPos stays 0.
        if (pathLength > 2) {
            if (cellData[pathLength - 1] != 0 && cellData[pathLength - 1] != 3) {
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
                int tIdx = cellData[i];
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
        if (skipSummary && levelIndex != levelSequences[slot][levelSequences[slot].length - 1]) {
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
                // Within an event the stage rises to maxSegment, and past it the next event starts
                // at stage 1. After the last stage of the last event, the campaign is marked
                // complete instead.
                if (eventIndex < eventTable.length - 1
                        || eventIndex == eventTable.length - 1
                            && nextStage < maxSegment) {
                    if (nextStage < maxSegment) {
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
                            applyFaction(currentFaction, baseMode);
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
                    progressChanged = true;
                } else {
                    if (eventIndex == eventTable.length - 1
                            && nextStage
                                == maxSegment) {
                        allCupsDone = true;
                        campaignComplete = true;
                        progressChanged = true;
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
}
