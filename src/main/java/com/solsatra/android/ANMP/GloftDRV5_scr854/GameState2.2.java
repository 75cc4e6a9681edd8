package com.solsatra.android.ANMP.GloftDRV5_scr854;

/**
 * Race state is kept in static fields, so there is one race at a time and every setup value lasts
 * until the next initRace call overwrites it.
 */
public final class GameState2 extends GameLoop implements Updatable, PlaybackControl {
    static int gameState;
    static long raceTime;
    static int prevGameState;
    static int subState;
    static int playerCarType;
    static int shakeOffset;
    static int stateTimer;
    static int flashTimer;
    static int viewWidth;
    static int viewHeight;
    static int[] levelStartTimes;
    static byte[] junctionsForward;
    static short[] trackLengths;
    static boolean soundEnabled;
    static byte[] cellFlags;
    static short[] trackCellOffsets;
    static int trackCount;
    static byte[] profileFlags;
    static int scrollX;
    static int scrollY;
    static boolean timerRunning;
    static boolean vibrationEnabled;
    static long bestLapTime;
    static byte[] junctionsBackward;
    static boolean timerVisible;
    static byte[] levelGhostDelays;
    static int messageIndex;
    static int currentLap;
    static boolean shaking;
    static int cameraHeight;
    static int laneWidth;
    static int[] lapTimes;
    static int baseAngle;
    static int[] levelModes;
    static boolean mapVisible;
    static boolean radarVisible;
    static int cameraDistance;
    private static byte[] carModels;
    private static byte[] levelRivalFacings;
    static int[] levelLapCounts;
    static int cameraTilt;
    static int horizonOffset;
    static boolean paused;
    static boolean pauseRequested;
    static int currentCell;
    static int turnMask;
    static int cameraAngle;
    private static short[] levelObjectDataLengths;
    private static byte[] levelStartFacings;
    static int[] levelTargetTracks;
    static int[] levelTargetCells;
    static int[] levelBaseSpeeds;
    static boolean gameOverShown;
    private static int defaultCarType;
    private static int playerPalette;
    private static int defaultPalette;
    private static int menuTimer;
    private static int initStep;
    private static int[] cursorPositions;
    private static int routeDistance;
    private static int fadeInSteps;
    private static int fadeInTime;
    private static int fadeOutSteps;
    private static int fadeOutTime;
    private static int activeObjectCount;
    private static int scrollSpeed;
    static SpriteSheetRenderer[] sprites;
    private static int crashCount;
    static byte laneCount;
    private static int tileCount;
    static boolean[] enabledFlags;
    static boolean tutorialShown;
    static boolean helpShown;
    static boolean hasBonus;
    static int[][] trackLinks;
    private static int[] levelDeadlines;
    static boolean introDone;
    private static int[] levelNightFlags;
    private static int[] levelRainFlags;
    private static int[] levelMixedRivals;
    private static int[] levelTimeLimits;
    private static int[] levelTargetScores;
    private static int[] levelStartTracks;
    private static int[] levelStartCells;
    private static int[] levelRivalGaps;
    private static int[] levelStartSpeeds;
    private static int[] levelOpponentCounts;
    private static int[][] levelForcedCars;
    private static int[] levelRivalCarCounts;
    private static int[][] levelRivalCars;
    private static int[] levelTrafficCarCounts;
    private static int[][] levelTrafficCars;
    private static byte[][] packedStrings;
    private static boolean menuActive;
    private static int nitroCount;
    private static int[][] levelRoutes;
    private static int[] levelRivalTracks;
    private static int[] levelRivalCells;
    private static int[] levelRivalEndTracks;
    private static int[] levelRivalEndCells;
    private static int[][] levelRivalRoutes;
    static long modeTimer;
    private static int[] routeSequence;
    private static int pathLength;
    private static int rivalRouteLength;
    static int hitCounter;
    static int[][] levelExitTracks;
    static int[][] levelExitCells;
    private static boolean[] levelBonusFlags;
    private static short[][] levelObjectData;
    static int distance;
    static int initialDistance;
    static long lastLapTime;
    static int finishOrder;
    static int remainingRivals;
    private static int countdownStep;
    private static int hudAlpha;
    static Racer player;
    static boolean showHud;
    static Racer[] enemyActors;
    static boolean countdownActive;
    static int countdownTimer;
    static int ghostDelay;
    static Racer[] actors;
    private static int lastPalette;
    private static Racer[] entities;
    static Racer boss;
    static boolean raceFinished;
    static int elapsedFrames;
    static int timeLeft;
    private static int timeBudget;
    static int bonusScore;
    static int targetScore;
    static boolean forceVisible;
    static int trickCount;
    static MusicPlayer musicPlayer;
    private static int[][] scriptTable;
    public static boolean raceOver;
    static boolean scriptDone;
    public static int selectedReward;
    private static int volumePercent;
    private static int rewardIndex;
    static short[][] trackObjects;
    static short[][] trackObjectParams;
    static short[][] trackObjectExtras;
    private static boolean[][] trackObjectTaken;
    private static int[] currentMenu;
    static int frameCounter;
    static int horizonY;
    static int horizonLimit;
    static final int[][] carSpriteTable;
    private static int[][] defaultScript;
    static int overtakeCount;
    static int cameraX;
    static int selectedMarker;
    static boolean checkpointReached;
    static int profileIndex;
    static int targetTrack;
    static int targetCell;
    static int targetProgress;
    static int mode;
    static int levelIndex;
    static int opponentCount;
    static int touchCount;
    static long startTime;
    static long elapsedTime;
    static long deadlineTime;
    private static int[] routeTracks;
    private static int[] rivalRouteTracks;
    private static int startFacing;
    private static int startCell;
    private static int startTrack;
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
    private static int defaultZoom;
    static int zoomLevel;
    static int zoomSpeed;
    private static int loadedSprite;
    private static int menuSelection;
    private static boolean mapDirty;
    private static boolean hudDirty;
    private static int menuHover;
    private static int defaultScrollSpeed;
    private static int defaultMenuTimer;
    private static int finishCounter;
    private static boolean nightMode;
    public static boolean rainMode;
    private static SoundBank soundBank;

    /**
     * Resets all per-race state for a level and places the player, traffic and rivals. Some tables
     * are read at `level` and others at `levelIndex`, so both must name the same level for the
     * setup to be consistent.
     */
    private static void initRace(int level) {
        Racer.inputLocked = false;
        Racer.resetPending = true;
        menuActive = false;
        currentMenu = null;
        menuSelection = -1;
        menuHover = -1;
        Hud.blinkTimer = 0;
        resetFlags2();
        musicPlayer = null;
        forceVisible = false;
        opponentCount = levelOpponentCounts[levelIndex];
        // A start of -1 means no start has been chosen yet. A level start track of 254 means
        // "start where the player already is", but only if the player is on a track (trackIndex
        // not 255).
        if (startTrack == -1) {
            if (levelStartTracks[level] == 254 && player.trackIndex != 255) {
                startTrack = player.trackIndex;
                startCell = player.cellY;
                startFacing = player.facing;
            } else {
                startTrack = levelStartTracks[level];
                startCell = levelStartCells[level];
                startFacing = levelStartFacings[level];
            }
        }
        for (int i = 0; i < cursorPositions.length; i++) {
            cursorPositions[i] = 0;
        }
        raceOver = false;
        finishCounter = 0;
        pathLength = 0;
        Racer.blockedAhead = false;
        for (int tile = 0; tile < tileCount; tile++) {
            for (int cell = 0; cell < trackObjects[tile].length; cell++) {
                trackObjects[tile][cell] = 0;
            }
        }
        // Level objects come in groups of five shorts: type, track, cell, param, extra.
        for (int i = 0; i < (levelObjectDataLengths[level] & 0xffff) / 5; i++) {
            short objectType = levelObjectData[level][i * 5];
            short objectTrack = levelObjectData[level][i * 5 + 1];
            short objectCell = levelObjectData[level][i * 5 + 2];
            short objectParam = levelObjectData[level][i * 5 + 3];
            short objectExtra = levelObjectData[level][i * 5 + 4];
            if (objectTrack < trackObjects.length && objectCell + 10 < trackObjects[objectTrack].length) {
                trackObjects[objectTrack][objectCell + 10] = objectType;
                trackObjectParams[objectTrack][objectCell + 10] = objectParam;
                trackObjectExtras[objectTrack][objectCell + 10] = objectExtra;
                trackObjectTaken[objectTrack][objectCell + 10] = false;
                // Bit 0x800 is set only on enabled tracks and only when the cell lies inside the
                // track's real length, not in the padding made by the offset.
                if (enabledFlags[objectTrack] && objectCell >= 0 && objectCell < trackLengths[objectTrack]) {
                    trackObjects[objectTrack][objectCell + 10] |= 0x800;
                }
            }
        }
        int spawnTrack = startTrack;
        int spawnCell = startCell;
        int spawnFacing = startFacing;
        activeObjectCount = 0;
        for (int i = 0; i < enemyActors.length; i++) {
            enemyActors[i].active = false;
        }
        boss.active = false;
        // An even field starts the player in lane 1 and an odd field starts it in lane 2.
        int startLane = opponentCount % 2 == 0 ? 1 : 2;
        int startHeading;
        int startPos;
        // Facings 0 and 3 count as forward here and everywhere below; every other facing counts as
        // backward. The player is placed opponentCount cells back from the spawn cell so the
        // rivals fill the cells in between, or levelRivalGaps cells back in mode 7.
        if (spawnFacing != 0 && spawnFacing != 3) {
            if (levelModes[levelIndex] == 7) {
                startPos = spawnCell - levelRivalGaps[levelIndex];
                startHeading = 0;
            } else {
                startPos = spawnCell - opponentCount;
                startHeading = 0;
            }
        } else if (levelModes[levelIndex] == 7) {
            startPos = spawnCell + levelRivalGaps[levelIndex];
            startHeading = 0;
        } else {
            startPos = spawnCell + opponentCount;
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
        Racer.collisionCount = 0;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].active = false;
                actors[i].delay = 0;
                actors[i].coins = 0;
                actors[i].airborne = false;
            }
        }
        checkpointReached = false;
        targetTrack = -1;
        targetCell = -1;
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
        horizonY = 270;
        gameOverShown = false;
        // Rivals always occupy actors 0 to 4, and this code never sets up more than five of them.
        for (int i = 0; i < 5; i++) {
            if (actors[i] != null) {
                actors[i].baseSpeed = levelBaseSpeeds[levelIndex];
            }
        }
        resetLaneState();
        fadeInTime = GameLoop.roundFixed(fadeInSteps * Timings.fadeInMs);
        fadeOutTime = GameLoop.roundFixed(fadeOutSteps * Timings.fadeInMs);
        flashTimer = 0;
        shaking = false;
        shakeOffset = 0;
        scrollSpeed = defaultScrollSpeed;
        scrollX = 0;
        scrollY = 0;
        Racer.clearStats();
        attachScreen();
        elapsedFrames = 0;
        frameCounter = 0;
        Racer.effectTimer = 0;
        setDefaults(0);
        countdownStep = 0;
        countdownTimer = 0;
        ghostDelay = 0;
        countdownActive = true;
        menuTimer = defaultMenuTimer;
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
                    player.startOffset = 0;
                    player.controlMode = 0;
                    timerVisible = false;
                    raceTime = 0L;
                    bestLapTime = 0L;
                    timerRunning = true;
                    paused = false;
                    currentLap = 0;
                    overtakeCount = 0;
                    crashCount = 0;
                    nitroCount = 0;
                    lastLapTime = 0L;
                    racePosition = 1;
                    mode = levelModes[level];
                    // This overwrites the value read at levelIndex above, so from here on
                    // opponentCount follows `level`.
                    opponentCount = levelOpponentCounts[level];
                    nightMode = levelNightFlags[level] == 1;
                    rainMode = levelRainFlags[level] == 1;
                    modeTimer = 0L;
                    if (mode == 4) {
                        eliminatedCount = 0;
                    }
                    targetTrack = levelTargetTracks[level];
                    targetCell = levelTargetCells[level];
                    targetProgress = 0;
                    hasBonus = levelBonusFlags[level];
                    Racer.eatTimer = 0;
                    checkpointReached = false;
                    raceFinished = false;
                    finishOrder = 0;
                    remainingRivals = opponentCount;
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
                    targetTrack = levelExitTracks[level][player.exitIndex];
                    targetCell = levelExitCells[level][player.exitIndex];
                    levelTargetTracks[level] = targetTrack;
                    levelTargetCells[level] = targetCell;
                    targetProgress = 0;
                    resetCheckpoints();
                    windySpeedIncreaseLevels();
                    routeDistance = computeDistance(player);
                    // Mode 11 runs a script instead and never builds a route here.
                    if (levelRoutes[levelIndex] != null && mode != 11) {
                        int routeLevel = levelIndex;
                        if (levelRoutes[routeLevel] != null) {
                            // Route entries: start facing, start track, one track per turn, then the final turn.
                            int[] turns = levelRoutes[routeLevel];
                            int length = levelRoutes[routeLevel].length;
                            byte junction = -1;
                            int step;
                            // With 3 turns the loop runs 5 steps: the facing, the start track, the
                            // tracks reached through turns[0] and turns[1], and finally turns[1]
                            // again as the closing turn. Each track's junction is picked from the
                            // forward or backward table by the facing or turn used to enter it.
                            for (step = 0; step < length + 2; step++) {
                                if (step == 0) {
                                    routeTracks[step] = levelStartFacings[routeLevel];
                                } else if (step == 1) {
                                    int nextTrack = levelStartTracks[routeLevel];
                                    routeTracks[step] = nextTrack;
                                    junction = levelStartFacings[routeLevel] != 0 && levelStartFacings[routeLevel] != 3 ? junctionsBackward[nextTrack] : junctionsForward[nextTrack];
                                } else if (step == length + 1) {
                                    routeTracks[step] = turns[length - 2];
                                } else {
                                    int nextTrack = trackLinks[junction][turns[step - 2]];
                                    routeTracks[step] = nextTrack;
                                    junction = turns[step - 2] != 0 && turns[step - 2] != 3 ? junctionsBackward[nextTrack] : junctionsForward[nextTrack];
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
                                            routeSequence[index] = routeTracks[j];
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
                                junction = junctionsBackward[player.trackIndex];
                            } else {
                                junction = junctionsForward[player.trackIndex];
                            }
                            int leftTrack = trackLinks[junction][leftDir];
                            int straightTrack = trackLinks[junction][straightDir];
                            int rightTrack = trackLinks[junction][rightDir];
                            // Bit 1 marks left, bit 2 straight and bit 4 right, for each exit
                            // whose linked track matches the one findNextIndex returns. More than
                            // one bit can be set if several exits lead to the same track.
                            turnMask = 0;
                            int nextTrack = findNextIndex(player.trackIndex, routeTracks, pathLength);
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
                    // timeBudget keeps the starting allowance in fixed point while timeLeft counts
                    // down from the same value.
                    timeBudget = timeLeft = GameLoop.toFixed(levelTimeLimits[level]);
                    targetScore = levelTargetScores[level];
                    player.delay = 0;
                    player.coins = 0;
                    player.airborne = false;
                    player.targetSpeed = player.speed = getDisplayDistance(levelStartSpeeds[level]);
                    // The player takes slot 5, after the rival slots 0 to 4.
                    player.slotIndex = 5;
                    player.drifting = false;
                    player.hitThisFrame = false;
                    player.actionCooldown = 0;
                    player.setFastSpeed();
                    clearSlots();
                    bonusPoints = 0;
                    comboCount = 0;
                    comboTimer = 0;
                    trickCount = 0;
                    // 65535 means the level has no start time, and the table values are seconds
                    // turned into milliseconds.
                    if (levelStartTimes[level] != 65535) {
                        startTime = levelStartTimes[level] * 1000;
                    } else {
                        startTime = 0L;
                    }
                    if (mode == 22) {
                        deadlineTime = levelDeadlines[levelIndex] * 1000;
                    }
                    elapsedTime = 0L;
                    hitCounter = 0;
                    break;
                case 2:
                    {
                        // A car is forced only when the profile flag is 1 and the level names a
                        // nonzero forced model. Each forced-car entry holds a model index and a
                        // palette.
                        if (profileFlags[profileIndex] == 1 && levelForcedCars[levelIndex][0] != 0) {
                            byte model = carModels[levelForcedCars[levelIndex][0]];
                            playerCarType = model;
                            player.savedTypeId = model;
                            player.kind = model;
                            player.paletteIndex = playerPalette = levelForcedCars[levelIndex][1];
                            // The previous cache is released only when the forced car differs from
                            // the default. loadedSprite is range-checked because it may not have
                            // been set yet.
                            if (playerCarType != defaultCarType) {
                                if (loadedSprite >= 0 && loadedSprite < sprites.length) {
                                    sprites[loadedSprite].clearCachedPixels();
                                }
                                loadedSprite = carSpriteTable[playerCarType][1];
                                sprites[loadedSprite].buildCache(playerPalette, 0, -1, -1);
                            }
                        } else {
                            int carType = defaultCarType;
                            playerCarType = carType;
                            player.savedTypeId = carType;
                            player.kind = carType;
                            player.paletteIndex = playerPalette = defaultPalette;
                            loadedSprite = carSpriteTable[playerCarType][1];
                            sprites[loadedSprite].buildCache(playerPalette, 0, -1, -1);
                        }
                        readSpriteData(carSpriteTable[playerCarType][0], player);
                        for (int i = 0; i < 10; i++) {
                            if (levelTrafficCarCounts[levelIndex] > 0) {
                                int pick = GameLoop.randomInRange(0, levelTrafficCarCounts[levelIndex]);
                                byte model = carModels[levelTrafficCars[levelIndex][pick]];
                                // A model of 0 in the traffic list means "the player's car type".
                                if (model == 0) {
                                    enemyActors[i].kind = playerCarType;
                                } else {
                                    enemyActors[i].kind = model;
                                }
                            } else {
                                enemyActors[i].kind = playerCarType;
                            }
                            readSpriteData(carSpriteTable[enemyActors[i].kind][0], enemyActors[i]);
                        }
                        break;
                    }
                case 3:
                    drawScreen(false);
                    lastPalette = 0;
                    if (mode == 18) {
                        actors[0].hasGem = true;
                        actors[1].oncoming = true;
                    }
                    for (int i = 0; i < 5; i++) {
                        // Rival car lists hold pairs of model and palette, so count / 2 pairs are
                        // available. Entry choice << 1 is the model and the entry after it is the
                        // palette.
                        int choice = GameLoop.randomInRange(0, levelRivalCarCounts[levelIndex] / 2);
                        byte model = carModels[levelRivalCars[levelIndex][choice << 1]];
                        if (model == 0) {
                            actors[i].kind = playerCarType;
                        } else {
                            actors[i].kind = model;
                        }
                        // Only the first rival takes its palette from the table; the others get a
                        // picked palette further down.
                        if (i == 0) {
                            actors[i].paletteIndex = levelRivalCars[levelIndex][(choice << 1) + 1];
                        }
                        readSpriteData(carSpriteTable[playerCarType][0], actors[i]);
                        // Slots at or beyond opponentCount keep a model but are never placed on
                        // the track.
                        if (i < opponentCount) {
                            actors[i].charging = false;
                            int spriteId = carSpriteTable[actors[i].kind][1];
                            // In mixed-rival levels the first rival is the charging one, and the
                            // others are redrawn from the traffic list.
                            if (levelMixedRivals[levelIndex] == 1) {
                                if (i == 0) {
                                    actors[i].charging = true;
                                } else {
                                    int pick = GameLoop.randomInRange(0, levelTrafficCarCounts[levelIndex]);
                                    actors[i].kind = carModels[levelTrafficCars[levelIndex][pick]];
                                    spriteId = carSpriteTable[actors[i].kind][1];
                                }
                            }
                            int paletteRange = sprites[spriteId].paletteCount - 2;
                            int palette = 0;
                            // Picking only runs when lastPalette is 0, and the picked palette is
                            // never 0. So successive rivals alternate between palette 0 and a
                            // picked one. The picked palette also skips the player's palette when
                            // the rival uses the player's model.
                            if (paletteRange > 1 && lastPalette == 0) {
                                GameLoop.randomInRange(0, paletteRange);
                                for (; paletteRange > 1 && palette == lastPalette; palette = (lastPalette + 1) % (sprites[spriteId].paletteCount - 1)) {}
                                // Avoid giving a rival of the player's car the player's colour.
                                if (actors[i].kind == player.kind) {
                                    for (; palette == player.paletteIndex; palette++, palette %= sprites[spriteId].paletteCount - 1) {}
                                }
                            }
                            lastPalette = palette;
                            if (i > 0) {
                                actors[i].paletteIndex = lastPalette;
                            }
                            // A charging rival of model 2 always uses palette 0.
                            if (actors[i].charging && actors[i].kind == 2) {
                                actors[i].paletteIndex = 0;
                            }
                            actors[i].startOffset = 0;
                            int rivalTrack = levelStartTracks[levelIndex];
                            int lane;
                            // Modes 7 and 16 put rivals in the player's lane; other modes
                            // alternate lanes 1 and 2 by slot parity.
                            if (levelModes[levelIndex] == 16) {
                                lane = player.lane;
                            } else if (mode != 16 && mode != 7) {
                                lane = GameLoop.absInt(i % 2 + 1);
                            } else {
                                lane = player.lane;
                            }
                            actors[i].slotIndex = i;
                            // The grid position counts down, so slot 0 holds the highest value,
                            // opponentCount.
                            actors[i].gridPosition = opponentCount - i;
                            int rivalFacing = player.facing;
                            int rivalCell;
                            // Mode 9, and the oncoming rival in mode 18 (actor 1), take the
                            // head-on branch below; everyone else starts on the grid.
                            if (mode != 9 && (mode != 18 || !actors[i].oncoming)) {
                                if (mode == 7) {
                                    rivalCell = levelStartCells[levelIndex];
                                    actors[i].startOffset = levelRivalGaps[levelIndex];
                                } else if (mode == 2 && opponentCount == 1) {
                                    rivalTrack = levelRivalTracks[levelIndex];
                                    rivalCell = levelRivalCells[levelIndex];
                                    byte rivalStartFacing = levelRivalFacings[levelIndex];
                                    if (rivalStartFacing != 0 && rivalStartFacing != 3) {
                                        actors[i].facingBack = false;
                                        rivalFacing = rivalStartFacing;
                                    } else {
                                        actors[i].facingBack = true;
                                        rivalFacing = rivalStartFacing;
                                    }
                                } else {
                                    int baseCell = levelStartCells[levelIndex];
                                    // With opponentCount 3 and a player facing back, rivals 0, 1
                                    // and 2 start at base + 3, base + 2 and base + 1.
                                    rivalCell = player.facingBack ? baseCell - i + opponentCount : baseCell + i - opponentCount;
                                    actors[i].startOffset += i + 1;
                                }
                            } else {
                                // Rival starts ahead of the player, in a free lane, driving towards it.
                                ghostDelay = levelGhostDelays[levelIndex] * 1000;
                                // posX is measured from the road centre. For example, 4 lanes of
                                // width 100 with posX -50 gives lane (200 - 50) / 100 = 1.
                                lane = (laneWidth * (laneCount >> 1) + player.posX) / laneWidth;
                                int playerCell = player.cellIndex;
                                // Bits 2 and 3 of the cell flags give the lanes blocked on the
                                // left, and bits 4 and 5 those on the right. The lane is clamped
                                // so the rival starts in a free lane.
                                int leftBorder = cellFlags[trackCellOffsets[player.trackIndex] + playerCell] >> 2 & 3;
                                int rightBorder = cellFlags[playerCell + trackCellOffsets[player.trackIndex]] >> 4 & 3;
                                if (lane <= leftBorder) {
                                    lane = leftBorder + 1;
                                } else if (lane >= laneCount - rightBorder) {
                                    lane = laneCount - rightBorder;
                                }
                                actors[i].facingBack = !player.facingBack;
                                rivalFacing = (player.facing + 2) % 4;
                                // The rival starts 8 cells past the player's cell index, facing
                                // the opposite way.
                                rivalCell = player.cellIndex + 8;
                            }
                            actors[i].spawn(rivalTrack, rivalCell, player.heading, lane, rivalFacing);
                            actors[i].setPosition(rivalTrack, rivalCell, lane, player.heading);
                            if (mode == 2 && opponentCount == 1) {
                                if (levelRivalRoutes[levelIndex].length > 0) {
                                    int routeLevel = levelIndex;
                                    int routeStartCell = levelRivalCells[levelIndex];
                                    int routeEndTrack = levelRivalEndTracks[levelIndex];
                                    int routeEndCell = levelRivalEndCells[levelIndex];
                                    int[] turns = new int[levelRivalRoutes[routeLevel].length];
                                    for (int k = 0; k < turns.length; k++) {
                                        turns[k] = levelRivalRoutes[routeLevel][k];
                                    }
                                    boolean measureLength;
                                    // The rival route is measured only when both its start and end
                                    // tracks are known (not -1).
                                    if (levelRivalTracks[routeLevel] != -1 && levelRivalEndTracks[routeLevel] != -1) {
                                        measureLength = true;
                                    } else {
                                        measureLength = false;
                                    }
                                    byte junction = -1;
                                    for (int step = 0; step < turns.length + 2; step++) {
                                        if (step == 0) {
                                            rivalRouteLength = 0;
                                            rivalRouteTracks[step] = levelRivalFacings[routeLevel];
                                            if (measureLength) {
                                                if (rivalRouteTracks[step] != 0 && rivalRouteTracks[step] != 3) {
                                                    // Lengths include the 10-cell offset minus one. A
                                                    // backward start at cell 5 adds 5 + 10 - 1 = 14. A
                                                    // forward start adds the cells left to the track's
                                                    // end, and each middle track adds its full length +
                                                    // 9.
                                                    rivalRouteLength += routeStartCell + 10 - 1;
                                                } else {
                                                    rivalRouteLength += trackLengths[levelRivalTracks[routeLevel]] - routeStartCell + 10 - 1;
                                                }
                                            }
                                        } else if (step == 1) {
                                            int nextTrack = levelRivalTracks[routeLevel];
                                            rivalRouteTracks[step] = nextTrack;
                                            junction = levelRivalFacings[routeLevel] != 0 && levelRivalFacings[routeLevel] != 3 ? junctionsBackward[nextTrack] : junctionsForward[nextTrack];
                                        } else if (step == turns.length + 1) {
                                            rivalRouteTracks[step] = turns[turns.length - 2];
                                            if (measureLength) {
                                                if (rivalRouteTracks[step] != 0 && rivalRouteTracks[step] != 3) {
                                                    rivalRouteLength += routeEndCell + 10 - 1;
                                                } else {
                                                    rivalRouteLength += trackLengths[routeEndTrack] - routeEndCell + 10 - 1;
                                                }
                                            }
                                        } else {
                                            int nextTrack = trackLinks[junction][turns[step - 2]];
                                            rivalRouteTracks[step] = nextTrack;
                                            junction = turns[step - 2] != 0 && turns[step - 2] != 3 ? junctionsBackward[nextTrack] : junctionsForward[nextTrack];
                                            if (measureLength) {
                                                rivalRouteLength += trackLengths[nextTrack] + 10 - 1;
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
                            actors[i].invincible = false;
                            if (mode == 8) {
                                actors[i].invincible = true;
                            }
                            actors[i].lookAhead = 60;
                            // Head-on rivals ignore the level route and get one fixed choice, 5.
                            if (mode != 9 && (mode != 18 || !actors[i].oncoming)) {
                                actors[i].routeChoices = levelRoutes[levelIndex];
                            } else {
                                actors[i].routeChoices = null;
                                actors[i].routeChoices = new int[1];
                                actors[i].routeChoices[0] = 5;
                            }
                            if (i == 0) {
                                // The first rival starts on tile 3 and the others on tile 2.
                                actors[i].startTile = 3;
                            } else {
                                actors[i].startTile = 2;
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
                    entities = new Racer[opponentCount + 1];
                    for (int i = 0; i < opponentCount; i++) {
                        entities[i] = actors[i];
                    }
                    entities[opponentCount] = player;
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
        if (levelModes[level] != 7 && levelModes[level] != 16) {
            distance = 0;
        } else {
            distance = player.distanceTo(actors[opponentCount - 1]);
        }
        initialDistance = distance;
        initStep = 0;
        checkpointCount = 0;
        checkpointTimer = 4001;
        introDone = false;
        // Mode 11 starts the default script at step 0 once setup is finished.
        if (levelModes[level] == 11) {
            scriptDone = false;
            scriptTable = defaultScript;
            runScriptStep(0);
        }
        zoomLevel = defaultZoom;
        zoomSpeed = 12;
        hudDirty = true;
        mapDirty = true;
        touchCount = 0;
        volumePercent = 100;
    }
}
