/*
 * Holds the game's shared static state and drives scripted in-race sequences, the screen state
 * machine, sprite-set loading and route distances. startSequence picks a sequence for the current
 * unit and page, sets the step flags and switches to state 88. runSequenceStep is then called each
 * frame and moves phase2 through 0, 1, 2, 4, 3 and 5; at 5 it calls endSequence, which switches to
 * state 84. changeState records the previous screen in subState and resets per-screen fields;
 * several later steps depend on that reset. computeOffset measures how far a vehicle is along the
 * route in attackSprites.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public final class GameScreen extends GameCanvas implements GameListener, TrackerCallback {
    static int gameCount;
    /**
     * Current screen id; changeState moves the old value into subState before replacing it.
     */
    static int screenId;
    static int subState;
    static int cameraX;
    /**
     * Zero until this phase's playback has been started; changeState also clears it, so a
     * sequence's first playback starts exactly once.
     */
    static int stepIndex;
    static int[] menuOrder;

    static Sprite[] sprites;
    static Sprite[] buttonSprites;
    static byte cheatMode;
    static int screenId2;
    static int swipeX;
    static int swipeY;
    static boolean swiping;
    static boolean drawMap;
    static int camStartY;
    static int bgColor;
    static boolean drawInfo;
    static int cameraSpeed;
    static int bgBaseY;
    static boolean handleInput2;

    static byte autoSaveSlot;
    static boolean isFinishing;

    static int cameraStart;
    /**
     * In updateSubState this rises by 6 per frame while cameraLocked, stopping at 30, and falls by
     * 6 per frame after the lock is released.
     */
    static int fadeAlpha;
    static boolean cameraLocked;

    static int bgBaseX;

    static Vehicle player;
    static Vehicle[] actors;
    static int coinCount1;
    static int coinCount2;
    static boolean fadeIn;
    static boolean confirmShown;
    static boolean focusActive;
    static int activeButton;
    static int listOffset;
    static int resultCode;
    static int fadeAlpha2;
    static int introPhase;
    static boolean retainStats;
    static int timerB;
    static int damageTimer;
    /**
     * Counts down frames between clock minutes; see tickPulse.
     */
    private static int frameTicks;
    private static int clockMinutes;
    static int infoY;
    static int actionIndex;
    /**
     * Sub-step of sequence 45's action, from 0 to 3; startSequence sets it to 1 when the player is
     * already far enough from actors[0].
     */
    static int actionPhase;
    public static int pageIndex;
    public static int currentSequenceId;
    public static int currentStepType;
    public static int currentIndex;
    /**
     * Phase of runSequenceStep: 0 copy A, 1 play B, 2 action, 4 copy C, 3 play E, 5 finish.
     */
    public static int phase2;
    public static int offsetX2;
    public static int offsetY2;
    private static int subState3;
    private static int subTimer;
    /**
     * Read in entries of three ints by advanceScript; only the first two of each entry are used
     * there. It is set to null once every entry has been read.
     */
    private static int[] palette;
    /**
     * Start index of the entry last accepted by advanceScript; a negative value makes the next
     * read start at 0.
     */
    private static int paletteIndex2;
    private static int[] paletteIndices;
    private static int labelY;
    /**
     * Negative until advanceScript accepts its first row-0 entry; altSlot plays the same role for
     * row 1.
     */
    private static int leftBound;
    private static int labelOffsetX;
    private static int altSlot;
    private static int lastDirection;
    private static String fontName;
    private static short[] glyphData;
    private static int fontId;
    private static int fontStyle;
    static int mapScrollBase;

    static final int[] levelStates = {44, 43, 44, 52, 42};
    static final int[] mainOptions = {42, 191, 76, 46, 77};
    static final int[] altOptions = {69, 191, 76, 46, 77};
    static final int[] pauseOptions = {203, 80, 81, 79, 183, 9, 83};
    static final int[] shortScreenIds = {1, 179, 3, 137, 7};
    static final int[] fullScreenIds = {1, 319, 116, 3, 137, 7, 14};
    static final int[] altScreenIds = {1, 116, 3, 137, 7, 14};

    public static int elapsedA;
    public static int elapsedB;

    static int layoutMode;
    static int activeUnitIndex;

    static int[] sequenceIds;
    static int[] sequenceLengths;
    static int[] hitCounts;
    static int[][] soundStepsA;
    static int[][] soundStepsB;
    static int[] soundStepsC;
    static int[][] soundStepsD;
    static int[][] soundStepsE;
    static int[][] spriteListC;
    static int[][] focusValues;
    static byte[] currentData;

    static int currentState = 0;
    static int bonus;
    static int startBonus;
    static int prevY;
    static int[] attackSprites;
    static int actionSprite;

    static byte[] terrainTypes;

    static int pendingX;

    static int selectedBank;
    static int bankIndex;
    static boolean[] visited;
    static int[] buttonIds;
    static int frameDelta;
    static int barHeight;

    static boolean isDebug = false;
    private static boolean loaded = false;

    /**
     * The first loop resets visited, the next two mark bankIndex and every set index listed in
     * currentData. Every set's slot is then cleared, and each marked set whose sprite is missing
     * is built with the pack open. visited must be at least as long as spriteSets.
     */
    static void loadPlanes() {
        for (int i = 0; i < spriteSets.length; i++) {
            visited[i] = false;
        }
        visited[bankIndex] = true;
        // currentData[0] is skipped; each later byte is used directly as a set index, so a
        // negative byte would throw.
        for (int i3 = 1; i3 < currentData.length; i3++) {
            visited[currentData[i3]] = true;
        }
        for (int i4 = 0; i4 < visited.length; i4++) {
            clearSlot(spriteSets[i4][1]);
        }
        // The pack stays open for the whole build loop and is closed once afterwards.
        GameCanvas.openPack("/12");
        for (int i5 = 0; i5 < visited.length; i5++) {
            int j = spriteSets[i5][1];
            if (visited[i5] && sprites[j] == null) {
                createButton(j, false);
                for (int k = 0; k < leftOffsets.length; k++) {
                    sprites[j].applyOffset(leftOffsets[k]);
                }
                // rightOffsets holds pairs of values; an odd length would read past the end at h +
                // 1.
                for (int h = 0; h < rightOffsets.length; h += 2) {
                    int p = rightOffsets[h];
                    int p2 = rightOffsets[h + 1];
                    sprites[j].applyOffsetPair(p, p2);
                }
                // Only the sprite whose slot belongs to selectedBank becomes activeButton and is
                // selected.
                if (j == spriteSets[selectedBank][1]) {
                    activeButton = j;
                    selectButton(activeButton);
                }
                releaseFrames(sprites[j]);
            }
        }
        GameCanvas.closePack();
    }

    /**
     * Adds one minute every 21 calls: when frameTicks is 0 the minute advances and frameTicks
     * resets to 20, then 20 calls count it back down. The clock wraps at 1440, so 1439 becomes 0.
     */
    private static void tickPulse() {
        if (isEnabled()) {
            if (frameTicks <= 0) {
                clockMinutes++;
                if (clockMinutes >= 1440) {
                    clockMinutes %= 1440;
                }
                frameTicks = 20;
            } else {
                frameTicks--;
            }
        }
    }

    private static boolean isEnabled() {
        return true;
    }

    static boolean autoPlay;
    static boolean needsRedraw;

    static short[] rowCounts;

    static boolean backPressed;
    static boolean inputLocked;

    static boolean canPlay;
    static boolean savePending;
    static boolean cursorLocked;

    public static boolean gameOver;
    public static boolean hasStepA;
    public static boolean hasStepB;
    public static boolean hasStepC;
    public static boolean hasStepD;
    public static boolean showTopPanel;
    public static boolean demoMode;
    public static boolean showBottomPanel;
    public static boolean textPending;

    static long lastTime;
    /**
     * Scaled once, when the class is initialised.
     */
    static final int baseOffset = GameCanvas.scaleUnits(-7);

    static final int[] itemIds = new int[]{138, 139, 140, 141, 142, 143, 144, 452};

    public static void enableAllPanels() {
        showTopPanel = true;
        demoMode = true;
        showBottomPanel = true;
    }

    /**
     * Codes in focusValues turn panels off and codes in spriteListC turn them on. The second loop
     * runs later, so a code listed in both leaves its panel on. A row that is out of range, null
     * or empty is skipped, and codes other than 0, 1 and 2 are ignored.
     */
    public static void applyPanelOverrides() {
        if (focusValues.length > currentIndex && focusValues[currentIndex] != null && focusValues[currentIndex].length > 0) {
            for (int i = 0; i < focusValues[currentIndex].length; i++) {
                if (focusValues[currentIndex][i] == 0) {
                    showTopPanel = false;
                } else if (focusValues[currentIndex][i] == 1) {
                    demoMode = false;
                } else if (focusValues[currentIndex][i] == 2) {
                    showBottomPanel = false;
                }
            }

        }
        if (spriteListC.length > currentIndex && spriteListC[currentIndex] != null && spriteListC[currentIndex].length > 0) {
            for (int i = 0; i < spriteListC[currentIndex].length; i++) {
                if (spriteListC[currentIndex][i] == 0) {
                    showTopPanel = true;
                } else if (spriteListC[currentIndex][i] == 1) {
                    demoMode = true;
                } else if (spriteListC[currentIndex][i] == 2) {
                    showBottomPanel = true;
                }
            }

        }
    }

    /**
     * There is no range or null check, so all four step tables need a non-null row at
     * currentIndex. hasStepC comes from soundStepsD and hasStepD from soundStepsE.
     */
    public static void updateStepFlags() {
        hasStepA = false;
        hasStepB = false;
        hasStepC = false;
        hasStepD = false;

        if (soundStepsA[currentIndex].length > 0) {
            hasStepA = true;
        }
        if (soundStepsB[currentIndex].length > 0) {
            hasStepB = true;
        }
        if (soundStepsD[currentIndex].length > 0) {
            hasStepC = true;
        }
        if (soundStepsE[currentIndex].length > 0) {
            hasStepD = true;
        }
    }

    /**
     * gameOver is true from startSequence to endSequence, so this is never true while a sequence
     * is running.
     */
    public static boolean isOnStepTarget() {
        return layerIdsD[activeUnitIndex][pageIndex] == player.segment && layerIdsE[activeUnitIndex][pageIndex] == player.cell && !gameOver;
    }

    public static void resetScroll2() {
        offsetY2 = 0;
        offsetX2 = 0;
    }

    static int[][] layerIdsC;
    static int[][] layerIdsD;
    static int[][] layerIdsE;

    /**
     * The search keeps the last match; if no id matches, currentIndex keeps its old value.
     * pageIndex is advanced so the next trigger reads the next entry.
     */
    public static void startSequence() {
        currentSequenceId = layerIdsC[activeUnitIndex][pageIndex];
        for (int i = 0; i < sequenceIds.length; i++) {
            if (sequenceIds[i] == currentSequenceId) {
                currentIndex = i;
            }
        }
        currentStepType = sequenceLengths[currentIndex];
        pageIndex++;
        gameOver = true;
        phase2 = 0;
        actionPhase = 0;
        updateStepFlags();
        // changeState clears stepIndex, which runSequenceStep relies on to start each playback
        // once.
        changeState(88);
        // Only sequence 45 has extra setup.
        switch (currentSequenceId) {
            case 45:
                clearKeys();
                player.maxSpeed = fromScaledUnits(30);
                player.targetSpeed = player.maxSpeed;
                // Caps the player's boost at level 2 and cancels its running timer.
                if (player.boostLevel > 2) {
                    player.boostLevel = 2;
                    player.boostTimer = 0;
                }
                // If the player is already 12288 or more from actors[0], the action skips its
                // catch-up sub-step and starts at sub-step 1.
                if (player.distanceTo(actors[0]) >= 12288) {
                    actionPhase = 1;
                } else {
                    if (actors[0].boostLevel <= 2 && actors[0].boostTimer <= 0) {
                        actors[0].boostLevel = 3;
                        // A shift right by one gives half of hintDelay5.
                        actors[0].boostTimer = TuningConstants.hintDelay5 >> 1;
                    }
                    actors[0].targetSpeed = actors[0].baseSpeed;
                }
                actors[0].aiMode = 18;
                updateOpponents(frameDelta);
                break;
        }
    }

    /**
     * Clearing gameOver lets isOnStepTarget fire again. changeState(84) sets HUD mode 6, so
     * setHudMode(0) must come after it to leave mode 0.
     */
    public static void endSequence() {
        renderScene();
        gameOver = false;
        applyPanelOverrides();
        changeState(84);
        setHudMode(0);
        switch (currentSequenceId) {
            case 45:
                fadeIn = false;
                confirmShown = true;
                coinCount1 = 1;
                coinCount2 = 1;
                break;
        }
    }

    /**
     * The first switch falls through phases that have nothing to do within the same frame and
     * starts the B and E playbacks. The second switch checks whether the current phase has
     * completed. updateWorld runs every frame whatever the phase.
     */
    public static void runSequenceStep() {
        renderScene();
        // A step with nothing to play passes straight on to the next one.
        switch (phase2) {
            case 0:
                if (hasStepA) {
                    break;
                }
                phase2++;
                stepIndex = 0;
            case 1:
                if (hasStepB) {
                    if (stepIndex == 0) {
                        playSequence(soundStepsB[currentIndex]);
                        stepIndex++;
                    }
                    break;
                }
                phase2++;
                stepIndex = 0;
            case 2:
                // For step types 1 and 2 this carries phase 2 straight on to phase 3 in the same
                // frame, so no action runs.
                if (currentStepType != 1 && currentStepType != 2) {
                    break;
                }
                phase2++;
                stepIndex = 0;
            case 3:
                if (hasStepD) {
                    if (stepIndex == 0) {
                        playSequence(soundStepsE[currentIndex]);
                        stepIndex++;
                    }
                    break;
                }
                // With nothing to play, phase 5 is set here so the second switch calls endSequence
                // in this same frame.
                phase2 = 5;
                stepIndex = 0;
                cameraLocked = false;
                break;
            // cameraLocked is always released here; without a C step, phase2 becomes 5 and the
            // sequence ends this frame.
            case 4:
                cameraLocked = false;
                if (!hasStepC) {
                    phase2++;
                    stepIndex = 0;
                }
                break;
        }
        switch (phase2) {
            case 0:
                if (hasStepA) {
                    // copyLength is called again every frame until it returns zero or less.
                    if (copyLength(hitCounts[currentIndex], soundStepsA[currentIndex]) <= 0) {
                        phase2 = 1;
                    }
                    break;
                } else {
                    phase2 = 1;
                    break;
                }
            case 1:
                if (hasStepB) {
                    // Until playback finishes, the HUD is drawn each frame; the elapsed counters
                    // are zeroed for phase 2.
                    if (sequenceFinished(true)) {
                        phase2 = 2;
                        elapsedB = 0;
                        elapsedA = 0;
                    } else {
                        drawHud(true);
                    }
                    break;
                } else {
                    phase2 = 2;
                    elapsedB = 0;
                    elapsedA = 0;
                    break;
                }
            case 2:
                // elapsedA accumulates frame time and elapsedB counts frames spent in the action.
                elapsedA += frameDelta;
                elapsedB++;
                if (currentStepType == 1 || currentStepType == 2) {
                    phase2 = 4;
                } else if (runActionPhase()) {
                    phase2 = 4;
                }
                break;
            case 3:
                if (hasStepD) {
                    if (sequenceFinished(true)) {
                        phase2 = 5;
                    } else {
                        drawHud(true);
                    }
                    break;
                } else {
                    phase2 = 5;
                    break;
                }
            case 4:
                if (hasStepC) {
                    // Same pattern as phase 0, using soundStepsC and soundStepsD. It then moves to
                    // phase 3, not 5.
                    if (copyLength(soundStepsC[currentIndex], soundStepsD[currentIndex]) <= 0) {
                        phase2 = 3;
                    }
                    break;
                } else {
                    phase2 = 3;
                    break;
                }
            case 5:
                endSequence();
                break;
        }
        updateWorld();
    }

    /**
     * Only sequence 45 has an action; every other id returns false. For 45 it returns true only in
     * sub-step 3, once timerElapsed(30) passes.
     */
    public static boolean runActionPhase() {
        switch (currentSequenceId) {
            case 45:
                int yy2;
                // Without steering input, laneOffset moves 64 per call toward cameraStart and is
                // clamped there. For example, 150 with cameraStart 100 becomes 100, not 86.
                if (player.steerDirection == 1) {
                    player.steer(-128, barHeight);
                } else if (player.steerDirection == 2) {
                    player.steer(128, barHeight);
                } else if (player.laneOffset > cameraStart) {
                    player.laneOffset -= 64;
                    if (player.laneOffset < cameraStart) {
                        player.laneOffset = cameraStart;
                    }
                } else if (player.laneOffset < cameraStart) {
                    player.laneOffset += 64;
                    if (player.laneOffset > cameraStart) {
                        player.laneOffset = cameraStart;
                    }
                }
                // Sub-step 0 holds the player at speed 30 and keeps actors[0] boosted until the
                // gap between them reaches 12288.
                if (actionPhase == 0) {
                    player.targetSpeed = player.maxSpeed = fromScaledUnits(30);
                    if (actors[0].boostLevel <= 2 && actors[0].boostTimer <= 0) {
                        actors[0].boostLevel = 3;
                        actors[0].boostTimer = TuningConstants.hintDelay5 >> 1;
                    }
                    actors[0].targetSpeed = actors[0].baseSpeed;
                    updateOpponents(frameDelta);
                    if (player.distanceTo(actors[0]) >= 12288) {
                        actionPhase = 1;
                    }
                    break;
                } else if (actionPhase == 1) {
                    // The offset is -6 unless actors[0]'s segment has terrain type 3 or 0, in
                    // which case it is +6.
                    if (terrainTypes[actors[0].segment] != 3 && terrainTypes[actors[0].segment] != 0) {
                        yy2 = -6;
                    } else {
                        yy2 = -(-6);
                    }
                    // actors[0] is moved six cells from the player in the player's segment with
                    // its heading reversed; heading 3 becomes (3 + 2) % 4 = 1.
                    actors[0].initState(player.segment, player.cell + yy2, 0, 2, (player.heading + 2) % 4);
                    actors[0].place(player.segment, yy2 + player.cell, 2, 0, (player.heading + 2) % 4);
                    actors[0].depth = player.depth;
                    actors[0].maxSpeed = fromScaledUnits(80);
                    actors[0].targetSpeed = actors[0].maxSpeed;
                    actors[0].setTimer(100);
                    actionPhase = 2;
                    break;
                } else if (actionPhase == 2) {
                    // Speeds are reasserted every call. mirrorIndex maps actors[0]'s distance into
                    // the player's segment, and when that equals the player's distance outside a
                    // transition, the player's slide stops and the sub-step advances.
                    actors[0].depth = player.depth;
                    player.maxSpeed = fromScaledUnits(30);
                    player.targetSpeed = player.maxSpeed;
                    actors[0].maxSpeed = fromScaledUnits(80);
                    actors[0].targetSpeed = actors[0].maxSpeed;
                    updateOpponents(frameDelta);
                    GameCanvas.log(new StringBuffer().append("SegOn\tP=").append(player.distance).append("; E=").append(actors[0].distance).toString());
                    int tmp = mirrorIndex(player.segment, actors[0].distance);
                    if (!player.inTransition && tmp == player.distance) {
                        player.slideTimer = 0;
                        player.setVelocity(0, player.maxSpeed);
                        resetScroll2();
                        actionPhase = 3;
                    }
                    break;
                } else if (actionPhase == 3) {
                    updateOpponents(frameDelta);
                    if (timerElapsed(30)) {
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    /**
     * subTimer counts time across calls. subState3 chooses how actors move, and cameraLocked
     * drives the fade; once the fade reaches 0, resetSubState ends the state.
     */
    public static void updateSubState() {
        subTimer += frameDelta;
        switch (subState3) {
            case 0:
                actors[0].updateSteering(frameDelta);
                actors[0].advance(frameDelta);
                actors[0].updatePosition();
                int tmp = mirrorIndex(player.segment, actors[0].distance);
                // Shift binds looser than minus, so the gap is (tmp - player.distance) * 2048. For
                // a gap of 1 and distanceOffset 0: 2048 * -2000 / 10240 - 100 = -500, so actors[0]
                // sits 500 below the player's depth.
                int tt = ((tmp - player.distance << 11) - actors[0].distanceOffset) * -2000 / 10240 - 100;
                actors[0].depth = actors[0].targetDepth = tt + player.depth;
                if (tmp <= player.distance) {
                    cameraLocked = false;
                }
                break;
            case 1:
                // finishStep is called every frame, because it is evaluated before the subTimer
                // check; the race stops only after at least 10000 time units.
                if (player.finishStep(frameDelta) && subTimer >= 10000) {
                    cameraLocked = false;
                    player.stopRace();
                } else {
                    GameCanvas.resetKeyStates();
                    player.stepFrame(frameDelta);
                    updateActors();
                }
                break;
        }
        if (cameraLocked) {
            // Starting from 0, the value goes 6, 12, 18, 24, 30, so a full fade-out takes five
            // frames.
            if (fadeAlpha < 30) {
                fadeAlpha += 6;
            }
        } else {
            fadeAlpha -= 6;
            if (fadeAlpha <= 0) {
                fadeAlpha = 0;
                resetSubState();
            }
        }
        renderScene();
        drawFrame();
    }

    private static void resetSubState() {
        // -1 matches no case in updateSubState.
        subState3 = -1;
        setHudMode(5);
        changeState(84);
    }

    /**
     * Reads the next entry of palette, three ints on from the last accepted one. x is the first
     * value plus 5 and the second value picks row 0 or 1. The first entry for a row records it and
     * sets that row's flag to 1. A later entry that isSameLabel with the recorded one sets the
     * flag to 2 and returns without advancing, so the same entry is read again on the next call.
     */
    private static void advanceScript() {
        textPending = false;
        paletteIndices[4] = -1;
        int i2;
        if (paletteIndex2 < 0) {
            i2 = 0;
        } else {
            i2 = paletteIndex2 + 3;
        }
        // Past the last entry, palette becomes null and nothing more is read.
        if (i2 >= palette.length) {
            palette = null;
            return;
        }
        int x = palette[i2 + 0] + 5;
        int row = palette[i2 + 1];
        switch (row) {
            case 0:
                if (leftBound < 0) {
                    paletteIndices[2] = 1;
                    leftBound = x;
                    labelY = -100;
                    paletteIndex2 = i2;
                    lastDirection = row;
                } else {
                    boolean right;
                    right = isSameLabel(x, leftBound);
                    if (right) {
                        paletteIndices[2] = 2;
                        return;
                    }
                    leftBound = x;
                    paletteIndex2 = i2;
                    lastDirection = row;
                    prepareText();
                }
                break;
            case 1:
                if (altSlot < 0) {
                    paletteIndices[3] = 1;
                    altSlot = x;
                    labelOffsetX = 100;
                    paletteIndex2 = i2;
                    lastDirection = row;
                } else {
                    boolean middle;
                    middle = isSameLabel(x, altSlot);
                    if (middle) {
                        paletteIndices[3] = 2;
                        return;
                    }
                    altSlot = x;
                    paletteIndex2 = i2;
                    lastDirection = row;
                    prepareText();
                }
                break;
        }
    }


    static int[] leftOffsets;
    static int[] rightOffsets;

    static boolean audioOn;
    static int lastHitX;
    static int focusRow;

    /**
     * Cell positions use 11-bit fractions (2048 per cell), and each segment is padded by 10 cells
     * at each end. attackSprites[0] and attackSprites[actionSprite - 1] choose the direction at
     * each end of the route. The entries between them are segment ids, summed from the unit's
     * segment onward.
     */
    static int computeOffset(Vehicle unit) {
        int off1 = 0, off2 = 0;
        boolean after = false;
        int pos, off3;
        if (attackSprites[0] != 0 && attackSprites[0] != 3) {
            // For these direction codes the position counts back from the segment's end, otherwise
            // forward from its start; off1 is the matching part of a cell.
            pos = rowCounts[unit.segment] + 10 - unit.cell;
            off1 = unit.cellOffset;
        } else {
            pos = unit.cell + 10;
            off1 = 2048 - unit.cellOffset;
        }
        if (actionSprite > 2) {
            if (attackSprites[actionSprite - 1] != 0 && attackSprites[actionSprite - 1] != 3) {
                off3 = focusRow + 10;
            } else {
                off3 = rowCounts[lastHitX] + 10 - focusRow;
            }
        } else {
            off3 = 0;
        }
        // A unit on lastHitX is measured straight from focusRow. For example, cell 5, focusRow 3,
        // cellOffset 1024 and prevY 0 give 2 * 2048 + 1024 = 5120, and 5120 * 10 >> 11 = 25 tenths
        // of a cell.
        if (lastHitX == unit.segment) {
            off2 = ((unit.cell - focusRow) << 11) + unit.cellOffset - prevY;
        } else {
            // If the unit's segment is not on the route, off2 stays 0.
            for (int i = 1; i < actionSprite - 1; i++) {
                int s = attackSprites[i];
                if (s == unit.segment) {
                    off2 = (pos << 11) - off1;
                    after = true;
                } else if (after) {
                    if (s == lastHitX) {
                        off2 += (off3 << 11) - prevY;
                    } else {
                        // Adds a whole segment: (rowCounts[s] + 20) << 11, since + binds tighter
                        // than <<.
                        off2 += rowCounts[s] + 20 << 11;
                    }
                }
            }
        }
        return GameCanvas.convertDistance(off2 * 10 >> 11);
    }


    static void resetToDefault() {
        // Uses cameraX as the screen id to return to.
        changeState(cameraX);
    }

    static void changeState(int i) {
        GameCanvas.log(new StringBuffer().append("ChangeState:").append(i).toString());
        SoundManager.stop(1);
        SoundManager.stop(2);
        focusActive = false;
        autoPlay = false;
        listOffset = 0;
        subState = screenId;
        screenId = i;
        pendingX = 0;
        // Held keys survive a move to the same screen, or any move into or out of screen 85.
        if (screenId != subState && screenId != 85 && subState != 85) {
            GameCanvas.resetKeyStates();
        }
        // State -1 only updates canvasState, skipping the resets below.
        if (i == -1) {
            GameCanvas.canvasState = i;
            return;
        }
        resultCode = 0;
        stepIndex = 0;
        canPlay = true;
        inputLocked = true;
        if (i == 42 || i == 50) {
            // A pending save is written only once, and only when layoutMode is 1.
            if (savePending && layoutMode == 1) {
                isDebug = false;
                savePending = false;
                saveGame(false);
            }
            gameCount = 0;
            cursorLocked = true;
            bonus = startBonus;
            damageTimer = 400;
            initRace();
        } else if (i == 72 && subState != 40) {
            fadeAlpha2 = 0;
            introPhase = 0;
        } else if (i == 84) {
            setHudMode(6);
        }
        // When leaving screen 40, the text is laid out again if palette, fontName and
        // buttonSprites[1] are all set.
        if (subState == 40 && palette != null && fontName != null && buttonSprites[1] != null) {
            buttonSprites[1].setPalette(0);
            glyphData = buttonSprites[1].layoutText(fontName, fontId, fontStyle);
        }
        // retainStats keeps timerB across state changes.
        if (!retainStats) {
            timerB = 0;
        }
        if ((subState == 71 || subState == 73) && screenId == 84) {
            Vehicle.blinkIndex = 0;
        }
    }
}
