/*
 * Draws the race HUD (timer, speed and damage readouts, gauge, money and reward popups, flashing
 * messages, control buttons), animates menu slide-ins and the circuit-select carousel, steps
 * through a scripted sequence, and prepares a stage. Every method works on static fields, so
 * drawing code reads the same player vehicle and per-stage tables that the loader fills. loadStage
 * is driven by loadStep and must run steps 0, 1, 2 and 3 in order. Later steps read raceMode,
 * rivalCount, playerCarType and the player's position set by earlier ones. Per-stage arrays are
 * indexed by stageIndex, or by the stage argument while loading.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

/**
 * Fields are static, so every caller shares one copy of race and menu state; values persist
 * between races until loadStage or another method resets them.
 */
public final class GameScreen extends CanvasBase implements GameListener, TrackerCallback {

    static int menuCursor;
    static StringBuffer textBuffer;
    static int gameState;
    static int scrollOffset;
    static boolean scrolling;
    static boolean touchPending;
    /**
     * Selects which phase loadStage runs on its next call; each phase does part of the setup and
     * returns.
     */
    static int loadStep;
    static boolean firstFrame;
    static boolean overlayVisible;
    static boolean hudVisible;
    static boolean spritesLoaded;
    static int frameStep;
    static boolean eventPending;
    static boolean raceFinished;
    static long raceStartTime;
    static long raceEndTime;
    static int gaugeOffsetValue;
    static int lastGaugeOffset;
    static Sprite[] sprites;
    static Sprite[] fonts;
    static int playerCarType;
    static int selectedCarType;
    static int playerPaint;
    static int selectedPaint;
    static boolean bonusLocked;
    static boolean useKilometers;
    static byte difficulty;
    static byte cupIndex;
    static int checkpointTotal;
    static int pauseIconDelay;
    static int baseX;
    static int bonusCount;
    static int playerTile;
    static int messageTextId;
    static int messageTimer;
    static boolean crashed;
    static int cameraDepth;
    static byte laneCount;
    static int laneWidth;
    static byte[] sideTileTypes;
    static byte[] mainTileTypes;
    static short[] tileDataOffsets;
    static byte[] tileData;
    static boolean stageOption;
    static int effectTimer;
    static int[][] edgeTable;
    static int[] stageTimeLimits;
    static int[] stageBonusTimes;
    static int[] stageModes;
    static int[] stageRuleFlags;
    static int[] stageItemFlags;
    static int[] stageMixedRivals;
    static int[] stageRewards;
    static int[] stageStartGauges;
    static int[] stageGaugeMax;
    static int[] rivalStartX;
    static int[] rivalStartY;
    static int[] rivalStartLags;
    static int[] stageStartX;
    /**
     * Bit set built in loadStage: 1 for the left side, 2 for the front and 4 for the right side of
     * the player's tile, set where that side's edge equals the route exit edge.
     */
    static int exitMask;
    static byte[] unlockFlags;
    static int turboTimer;
    static byte[] currentData;
    static int[] stageStartY;
    static int[] stageStartSpeeds;
    static int[] stageRivalCounts;
    static int[][] gridListA;
    static int[] gridSizesA;
    static int[][] gridListB;
    static int[] gridSizesB;
    static int[][] gridListC;
    static int[][] checkpoints;
    static int[][] frameDataB;
    static boolean[] stageOptions;
    static short[][] stageTargets;
    static byte[] stageGoals;
    static byte[] stageChaseTimes;
    static long lapTime;
    static int[] routePath;
    static int attackSpriteCount;
    static int timeBonus;
    static long penaltyTime;
    static int[][] stageRoutes;
    static int[] soloStartX;
    static int[] soloStartY;
    static int[] soloTargetX;
    static int[] soloTargetY;
    static int[][] soloPaths;
    static byte[] extraFlags;
    static int id;
    static int remainingRivals;
    static int collisionCount;
    static int comboCount;
    static int blinkTimer;
    /**
     * Value the speed gauge is heading to; drawGauge moves gaugeDisplay toward it by gaugeStep per
     * call.
     */
    static int gaugeTarget;
    static int gaugeDisplay;
    static int lapCount;
    static int gaugeMax;
    static int warningTimer;
    static Vehicle player;
    static boolean controlsEnabled;
    static Vehicle[] enemies;
    static int chaseTime;
    static Vehicle[] actors;
    /**
     * Paint chosen for the most recently placed rival, so the next rival can pick a different one.
     */
    static int lastRivalPaint;
    /**
     * Rebuilt by loadStage step 3: the active rivals first, then the player as the last element.
     */
    static Vehicle[] racers;
    static boolean finishReached;
    static int bonusPopup;
    /**
     * Signed carousel offset in pixels; positive shows the previous entry sliding out, negative
     * the next one, and drawCircuitSelect moves it 60 toward zero per call.
     */
    static int circuitScroll;
    /**
     * Script table: column 0 of a row is the step type and event id, column 1 its argument; null
     * when no script is running.
     */
    private static int[][] worldRows;
    public static int pendingTarget;
    public static int lockedTarget;
    public static Renderer canvas;
    static final int[] hudOffsets = new int[]{44, 43, 44, 52, 42};
    static final int[] soundIds = new int[]{203, 80, 81, 79, 183, 9, 83};
    static final int[] iconIds = new int[]{1, 6, 3, 137, 7, 14};
    static final int[] healMenuIcons = new int[]{1, 3, 137, 7, 14};
    static final int[] layoutI = new int[]{50, 184, 40, 46, 47, 49, 0, 84, 191, 29, 116, 41, 187, 77, 77, 20, 120, 446, 9};
    private static boolean loaded = false;
    public static long lastInputTime = 0;
    public static boolean exitPending = false;
    public static boolean inputBlocked = false;
    public static long lastEventTime = 0;
    static int[] scratchValues = new int[10];
    static boolean menuLocked = false;
    static final int backOffset = CanvasBase.toFixed(-7);
    public static final int[][] gridTable = new int[][]{{4}};
    static String languageSuffix = "/EN";
    static boolean keySlotsDirty = false;
    /**
     * Four x,y offset pairs, one for each timer digit, added to the timer's base position.
     */
    static int[] digitOffsetsA;
    static int checkpointCounter;
    static int crashFrames;
    static int messageDelay;
    static boolean escaped;
    static int selectedSlot;
    static int startX;
    static int startY;
    static int startOffset;
    static int raceMode;
    static int stageIndex;
    static int rivalCount;
    static long timeLimit;
    static long elapsedTime;
    static long bonusTimeLimit;
    static int timerState;
    static int[] attackSprites;
    static int routeStart;
    static int lapIndex;
    static int pickupCount;
    static int moneyValue;
    static int moneyFade;
    static int moneyX;
    static int moneyY;
    static int driftScore;
    static int driftTimer;
    static int jumpScore;
    static int jumpTimer;
    static int rewardX;
    static int rewardY;
    static int rewardFade;
    static int multiplier;
    static boolean scriptRunning;
    static boolean scriptFinished;
    static int loadedCarSprite;
    static int gaugeStep;
    static int circuitIndex;
    private static int scriptStep;
    /**
     * Index of the first slide-in item not yet at rest; reaching the item count means the
     * animation is over.
     */
    public static int animIndex;
    public static boolean stageRuleOn;
    public static boolean stageItemsOn;
    public static short[][][] slideTargets;
    /**
     * Live positions of slide-in items, moved in place each frame and snapped to the matching
     * slideTargets entry.
     */
    public static short[][][] slidePositions;

    static final void drawTimer() {
        sprites[43].paint(CanvasBase.graphics, 31, 175, 15, 0);
        // stageGoals holds whole seconds, so the limit in milliseconds is a multiple of 1000.
        int limitMs = stageGoals[stageIndex] * 1000;
        if (limitMs % 1000 > 0) {
            limitMs += 1000;
        }
        // The shown time stops at the limit; elapsed time past the goal does not raise the digits.
        long remainingMs = elapsedTime;
        if (remainingMs > limitMs) {
            remainingMs = limitMs;
        }
        // Example: 125400 ms gives 125 s, so minutes is 2 and seconds is 5, drawn as the digits 0,
        // 2, 0, 5.
        long totalSeconds = remainingMs / 1000;
        int minutes = (int) (totalSeconds / 60);
        int seconds = (int) (totalSeconds % 60);
        sprites[45].setPalette(0);
        short target = stageTargets[2][stageIndex];
        // blink the digits once the goal is reached
        if (CanvasBase.fromFixed(decodeSpeed(player.speed)) >= target && blinkTimer % 6 < 3) {
            sprites[45].setPalette(1);
        }
        int baseX = Layout.timerX + 183;
        int baseY = Layout.timerY + 27;
        // Frame 0 is drawn at the base point; digit frames are the digit value plus one, so digit
        // 0 uses frame 1.
        sprites[45].paint(CanvasBase.graphics, 0, baseX, baseY, 0);
        baseX += digitOffsetsA[0];
        baseY += digitOffsetsA[1];
        sprites[45].paint(CanvasBase.graphics, (minutes / 10) + 1, baseX, baseY, 0);
        // Each digit is placed from the same base point plus its own pair in digitOffsetsA, not
        // from the previous digit.
        baseX = (Layout.timerX + 183) + digitOffsetsA[2];
        baseY = (Layout.timerY + 27) + digitOffsetsA[3];
        sprites[45].paint(CanvasBase.graphics, (minutes % 10) + 1, baseX, baseY, 0);
        baseX = (Layout.timerX + 183) + digitOffsetsA[4];
        baseY = (Layout.timerY + 27) + digitOffsetsA[5];
        sprites[45].paint(CanvasBase.graphics, (seconds / 10) + 1, baseX, baseY, 0);
        baseX = (Layout.timerX + 183) + digitOffsetsA[6];
        baseY = (Layout.timerY + 27) + digitOffsetsA[7];
        sprites[45].paint(CanvasBase.graphics, (seconds % 10) + 1, baseX, baseY, 0);
    }

    /**
     * Draws the select backdrop, the banner for idx and the current entry's marker, then moves the
     * carousel one step. The neighbour entry is drawn 400 px away on the side it is leaving from.
     */
    public static void drawCircuitSelect(int idx) {
        sprites[33].paint(CanvasBase.graphics, 0, Layout.selectX + 200, Layout.selectY + 200, 0);
        sprites[39].paint(CanvasBase.graphics, 2, Layout.selectX + 200, Layout.selectY + 200, 0);
        drawBannerText(idx);
        drawOverlay((int[][]) null);
        // In state 76 the marker uses fixed coordinates instead of the Layout offsets.
        if (gameState == 76) {
            drawCircuitMarker(circuitIndex, circuitScroll + 280 - 100, 230);
        } else {
            drawCircuitMarker(circuitIndex, circuitScroll + 280 + Layout.markerX, Layout.markerY + 220);
        }
        if (circuitScroll > 0) {
            // Adding length - 1 before the modulo keeps the index non-negative: with 8 entries,
            // entry 0's previous entry is 7.
            drawCircuitMarker((circuitIndex + carTable.length - 1) % carTable.length, circuitScroll + 280 - 400, 220);
            // Example: scroll 150 becomes 90, then 30, then would go to -30 and is clamped to 0,
            // so the slide ends in three calls.
            circuitScroll -= 60;
            if (circuitScroll < 0) {
                circuitScroll = 0;
            }
        } else if (circuitScroll < 0) {
            drawCircuitMarker((circuitIndex + 1) % carTable.length, circuitScroll + 280 + 400, 220);
            circuitScroll += 60;
            if (circuitScroll > 0) {
                circuitScroll = 0;
            }
        }
    }

    /**
     * Linear search for the entry whose column 6 equals i. When none matches it returns 0, which
     * cannot be told apart from a match at index 0.
     */
    static int findEntryIndex(int i) {
        for (int i2 = 0; i2 < entries.length; i2++) {
            if (entries[i2][6] == i) {
                return i2;
            }
        }
        return 0;
    }

    /**
     * Starts script row idx. The row is recorded before dispatch so advanceScript can check
     * incoming events against it. Type 0 starts a sequence and silently ignores any exception it
     * throws. Type 5 shows the tutorial step named in column 1. Any other type only records the
     * row and waits.
     */
    public static void startScriptStep(int idx) {
        if (worldRows != null) {
            scriptStep = idx;
            switch (worldRows[idx][0]) {
                case 0:
                    try {
                        startSequence();
                        return;
                    } catch (Exception e) {
                        return;
                    }
                case 5:
                    showTutorialStep(worldRows[idx][1]);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Moves the script on only when idx equals the current row's type; other events are ignored.
     * After the last row the script is cleared and marked finished, so later calls do nothing.
     */
    public static void advanceScript(int idx) {
        if (worldRows != null && worldRows[scriptStep][0] == idx) {
            if (scriptStep == worldRows.length - 1) {
                scriptRunning = false;
                scriptFinished = true;
                worldRows = (int[][]) null;
                return;
            }
            startScriptStep(scriptStep + 1);
        }
    }

    static void requestDrag(int i) {
        // In race mode 11 drag requests are ignored.
        if (raceMode != 11) {
            setPendingDrag(i, Touch.dragY, 16560708, 10);
        }
    }

    /**
     * Places every item of slide set i off-screen before updateSlideIn runs. Targets are first
     * copied into the live positions, then each item is shifted right and up along the same slope
     * the update moves it on.
     */
    public static void startSlideIn(int i) {
        short[][] positions = slidePositions[i];
        copyPositions(slideTargets[i], slidePositions[i]);
        animIndex = 0;
        for (int i2 = 0; i2 < positions.length; i2++) {
            // Example: item 0 starts 360 px right and 40 px up (360*32/282 truncates to 40); item
            // 1 starts 440 px right and 49 px up, so items arrive one after another.
            positions[i2][0] += i2 * 80 + 360;
            positions[i2][1] -= (i2 * 80 + 360) * 32 / 282;
        }
    }

    /**
     * Moves every item of set i toward its target and reports whether the animation is complete.
     * The horizontal speed is 1500 px per 1024 time units. The vertical speed is stepY, which is
     * 1500*32/282 = 170, so the path keeps the slope of startSlideIn.
     */
    public static boolean updateSlideIn(int i) {
        short[][] positions = slidePositions[i];
        short[][] targets = slideTargets[i];
        boolean done;
        // Once animIndex has reached the item count, the call returns true without moving
        // anything.
        if (animIndex >= positions.length) {
            done = true;
        } else {
            int stepY = 1500 * 32 / 282;
            done = false;
            for (int i3 = 0; i3 < positions.length; i3++) {
                animIndex = i3;
                positions[animIndex][0] -= CanvasBase.frameTime * 1500 >> 10;
                positions[animIndex][1] += CanvasBase.frameTime * stepY >> 10;
                // Passing the target on x snaps both coordinates to it; items already at rest are
                // moved and snapped back on each call.
                if (positions[animIndex][0] < targets[animIndex][0]) {
                    positions[animIndex][0] = targets[animIndex][0];
                    positions[animIndex][1] = targets[animIndex][1];
                    animIndex++;
                    // The last item snapping sets done and leaves animIndex at the item count, so
                    // later calls return true at once.
                    if (animIndex >= positions.length) {
                        done = true;
                    }
                }
            }
        }
        return done;
    }

    /**
     * Reflects a value inside 0..2047: 0 maps to 2047 and 512 maps to 1535.
     */
    static int mirrorAngle(int i) {
        return 2047 - i;
    }

    static int negate(int i) {
        return -i;
    }

    /**
     * Shows "distance/goal" with a unit label; text 57 is used for kilometres and text 44
     * otherwise.
     */
    static final void drawProgressCount() {
        // baseX * 10 >> 11 is the travelled distance in display units; for example, baseX 4096
        // gives 40960 >> 11 = 20.
        int realPriceInt = (baseX * 10) >> 11;
        drawRectOffset(0, 0, 400, 240);
        sprites[42].paint(CanvasBase.graphics, 32, 75, 38, 0);
        fonts[0].setPalette(1);
        drawStringAt(scaleToDisplay(realPriceInt) + "/" + scaleToDisplay(stageGoals[stageIndex]) + getText(useKilometers ? 57 : 44), 0, 175, 56, 40);
    }

    static final void drawDistance() {
        // Nothing is drawn until bonusCount is non-zero.
        if (bonusCount != 0) {
            int realPriceInt = scaleToDisplay((baseX * 10) >> 11);
            drawRectOffset(0, 0, 400, 240);
            fonts[0].setPalette(1);
            drawStringAt(realPriceInt + " " + getText(useKilometers ? 57 : 44), 0, 200, 90, 33);
        }
    }

    /**
     * Draws the gauge and eases gaugeDisplay toward gaugeTarget by gaugeStep, clamping so it never
     * overshoots. The button sprite is skipped for game states 45 to 50.
     */
    static final void drawGauge() {
        drawRectOffset(0, 0, 400, 240);
        if (gameState < 45 || gameState > 50) {
            canvas.drawSpriteButton(CanvasBase.graphics, sprites[40], 32, 34, 330, 165, 2, -1, 1, 0, true);
        }
        // While the value falls, the target is drawn straight away and only the stored display
        // value counts down.
        if (gaugeDisplay > gaugeTarget) {
            drawSpeedGauge(gaugeTarget, 33);
            gaugeDisplay -= gaugeStep;
            if (gaugeDisplay < gaugeTarget) {
                gaugeDisplay = gaugeTarget;
                return;
            }
            return;
        } else if (gaugeDisplay < gaugeTarget) {
            // While the value rises, the current display value is drawn, so the fill grows.
            // Example: display 10, target 25, step 4 draws 10, 14, 18, 22, then 25 after the
            // clamp.
            drawSpeedGauge(gaugeDisplay, 33);
            gaugeDisplay += gaugeStep;
            if (gaugeDisplay > gaugeTarget) {
                gaugeDisplay = gaugeTarget;
                return;
            }
            return;
        } else {
            drawSpeedGauge(gaugeTarget, 33);
            return;
        }
    }

    /**
     * The damage bar is shown only in race modes 1, 9, 18 and 19.
     */
    private static boolean showsDamageBar() {
        return 18 == raceMode ? true : 19 == raceMode ? true : 9 == raceMode ? true : 1 == raceMode;
    }

    static final void drawSpeedHud() {
        // Speed is decoded from the vehicle's encoded value, then brought out of fixed point into
        // whole display units.
        int scaledPrice = fromFixed(decodeSpeed(player.speed));
        drawRectOffset(0, 0, 400, 240);
        sprites[42].setPalette(0);
        int gaugeLeft = 360 - CanvasBase.gaugeOffset(gaugeOffsetValue);
        int damageSteps = (player.damage / 10) + (player.damage % 10 > 0 ? 1 : 0);
        if (player.speed != 0) {
        }
        sprites[42].paint(CanvasBase.graphics, 0, 328, 3, 0);
        canvas.drawButtonArea(330, 0, 70, 70, 0, 57, 0, 0, true);
        if (showsDamageBar()) {
            sprites[42].paint(CanvasBase.graphics, 33, 328, 3, 0);
            // Maps damage 0..100 to 0..58 px; damage 50 gives 29 px.
            int barWidth = player.damage * 58 * 1000 / 100 / 1000;
            // Any damage shows at least one pixel even when the division rounds down to zero.
            if (barWidth == 0 && player.damage > 0) {
                barWidth = 1;
            }
            // Clipping to a strip that ends at x 382 makes the full bar sprite show only its right
            // part, so the bar grows leftward.
            CanvasBase.setClip(382 - barWidth, 0, barWidth, 240);
            sprites[42].paint(CanvasBase.graphics, 34, 328, 3, 0);
            CanvasBase.setClip(0, 0, 400, 240);
            // frameCount % 4 < 2 shows the warning overlay two frames out of four while
            // warningTimer runs.
            if (warningTimer > 0 && player.damage > 0 && CanvasBase.frameCount % 4 < 2) {
                sprites[42].paint(CanvasBase.graphics, 28, 328, 3, 0);
            }
        }
        // speed unit label, localized for the metric variants
        int unitFrame = useKilometers ? languageSuffix.equals("/TR") ? 25 : languageSuffix.equals("/RU") ? 26 : 22 : 21;
        sprites[42].paint(CanvasBase.graphics, unitFrame, 322, 3, 0);
        lastGaugeOffset = gaugeOffsetValue;
        int digitX = 365;
        // The ones digit sits at x 365; each higher digit is placed left of the previous one by
        // its frame width plus 2. Example: 127 draws frames 8, 3 and 2 from right to left.
        sprites[42].paint(CanvasBase.graphics, (scaledPrice % 10) + 1, 365, 40, 0);
        if (scaledPrice > 9) {
            int digit = ((scaledPrice / 10) % 10) + 1;
            digitX = 365 - (sprites[42].frameWidth(digit) + 2);
            sprites[42].paint(CanvasBase.graphics, digit, digitX, 40, 0);
        }
        // Only three digits are drawn, so speeds of 1000 or more show their last three digits.
        if (scaledPrice > 99) {
            int digit = ((scaledPrice / 100) % 10) + 1;
            int hundredsX = digitX - (sprites[42].frameWidth(digit) + 2);
            sprites[42].paint(CanvasBase.graphics, digit, hundredsX, 40, 0);
        }
        if (player.progress + 13 - 1 > 18) {
        }
        if (player.lapState == 0) {
        }
    }

    static void drawMoney() {
        // In state 84 the money text rises 2 px per call and its fade counter grows by frameStep.
        if (gameState == 84) {
            moneyY -= 2;
        }
        fonts[0].setPalette(0);
        drawStringAt(formatMoney(moneyValue), 0, moneyX, moneyY, 20);
        if (gameState == 84) {
            moneyFade += frameStep;
        }
    }

    static void drawReward() {
        // The reward popup rises and fades only when the stage gives a positive reward.
        if (stageRewards[stageIndex] > 0) {
            rewardY -= 2;
            fonts[0].setPalette(0);
            // Any exception while building or drawing the reward text is ignored, so the popup
            // still moves and fades.
            try {
                drawStringAt("+" + stageRewards[stageIndex] + " " + getText(56), 0, rewardX, rewardY, 20);
            } catch (Exception e) {
            }
            rewardFade += frameStep;
        }
    }

    static void drawPauseButton() {
        // Margins are set before the button is drawn, and flush runs after it so the button is
        // output in the same frame.
        canvas.setMargins(0, 10, 10, 10, 10, 0);
        canvas.drawSpriteButton(CanvasBase.graphics, sprites[40], 37, 38, 80, 0, 0, -7, 0, 0, true);
        canvas.flush();
    }

    /**
     * Draws the current message while messageTimer is positive, then counts it down by i. A
     * positive messageDelay skips everything, including the countdown. Once the timer is zero or
     * below, resetScroll runs instead of drawing.
     */
    static void updateMessage(int i) {
        if (messageDelay > 0) {
            return;
        }
        if (messageTimer > 0) {
            // The message text blinks: it is drawn two frames out of four.
            if (CanvasBase.frameCount % 4 < 2) {
                fonts[0].setPalette(1);
                if (messageTextId > -1) {
                    drawTextId(messageTextId, 0, Layout.messageX + 200, 135, 3);
                }
                // The "+ 5" line appears for text 115 in mode 4 when the selected slot's unlock
                // flag is 0. It also appears for messages with no text (id -1) in modes 5 and 19.
                if (messageTextId == 115 && unlockFlags[selectedSlot] == 0 && raceMode == 4) {
                    drawStringAt("+ 5 " + getText(56), 0, 200, 155, 3);
                } else if (messageTextId == -1 && (raceMode == 5 || raceMode == 19)) {
                    drawStringAt("+ 5 " + getText(56), 0, 200, 155, 3);
                }
            }
            // The icon for message 47 is drawn on every frame, outside the blink test, so it does
            // not flash.
            if (messageTextId == 47) {
                canvas.drawSpriteButton(CanvasBase.graphics, sprites[40], 35, 36, 200, Layout.iconY + 60, 0, 35, 0, 0, true);
            }
            messageTimer -= i;
            return;
        }
        resetScroll();
    }

    static void drawControls() {
        drawPauseButton();
        // The sound button appears only when sound is on and pauseIconDelay has run out.
        if (Settings.soundEnabled && pauseIconDelay <= 0) {
            canvas.drawButtonArea(3, 4, 67, 67, 0, -6, 0, 0, true);
        }
    }

    /**
     * Sets up stage i across several calls, one phase per call, chosen by loadStep. Phase 0 resets
     * race counters and reads stage rules. Phase 1 places the player, builds the route and resets
     * timers and the gauge. Phase 2 picks car types for the player and the ten enemy slots. Phase
     * 3 places the rivals and builds racers.
     */
    static void loadStage(int i) {
        switch (loadStep) {
            case 0:
                baseX = 0;
                controlsEnabled = true;
                player.boosting = false;
                player.hitCount = 0;
                player.lagDistance = 0;
                player.bonusTime = 0;
                raceFinished = false;
                raceStartTime = 0;
                raceEndTime = 0;
                firstFrame = true;
                crashed = false;
                bonusCount = 0;
                crashFrames = 0;
                messageTimer = 0;
                turboTimer = 0;
                penaltyTime = 0;
                multiplier = 1;
                // raceMode and rivalCount are read here and used by every later phase, so phase 0
                // must run first.
                raceMode = stageModes[i];
                rivalCount = stageRivalCounts[i];
                stageRuleOn = stageRuleFlags[i] == 1;
                stageItemsOn = stageItemFlags[i] == 1;
                lapTime = 0;
                // The pickup count is reset only in mode 4; other modes keep the previous value.
                if (raceMode == 4) {
                    pickupCount = 0;
                }
                lapIndex = 0;
                startX = stageStartX[i];
                startY = stageStartY[i];
                startOffset = 0;
                stageOption = stageOptions[i];
                Vehicle.aiTimer = 0;
                collisionCount = 0;
                escaped = false;
                finishReached = false;
                id = 0;
                remainingRivals = rivalCount;
                lockedTarget = -1;
                pendingTarget = -1;
                lapCount = 0;
                return;
            case 1:
                // All ten enemy slots are turned off; empty slots are skipped.
                for (int i2 = 0; i2 < 10; i2++) {
                    if (enemies[i2] != null) {
                        enemies[i2].active = false;
                    }
                }
                checkpointCounter = 0;
                player.checkpointIndex = 0;
                scriptRunning = false;
                scriptFinished = false;
                // The start point comes from checkpoint 0 of the stage. It overwrites the start
                // values read in phase 0 and is written back into the stage tables.
                startX = checkpoints[i][player.checkpointIndex];
                startY = frameDataB[i][player.checkpointIndex];
                stageStartX[i] = startX;
                stageStartY[i] = startY;
                startOffset = 0;
                resetTouchState();
                resetTrack();
                setLevelTier();
                // The player's tile must be known before the route is built and the exit mask is
                // worked out from player.segment.
                playerTile = getTileOf(player);
                if (stageRoutes[stageIndex] != null && raceMode != 11) {
                    buildRouteData(stageIndex, routeStart, startX, startY);
                    if (raceMode == 3 || raceMode == 7) {
                        // Left and right are the directions turned by three and one quarter turns
                        // from the player's heading, modulo 4.
                        int originalDirection = (player.direction + 3) % 4;
                        int orientationDirection = player.direction;
                        int oppositeDirection = (player.direction + 1) % 4;
                        byte arrowDir;
                        // Headings 0 and 3 read the tile type from mainTileTypes; the other two
                        // read sideTileTypes.
                        if (player.direction == 0 || player.direction == 3) {
                            arrowDir = mainTileTypes[player.segment];
                        } else {
                            arrowDir = sideTileTypes[player.segment];
                        }
                        int leftEdge = edgeTable[arrowDir][originalDirection];
                        int frontEdge = edgeTable[arrowDir][orientationDirection];
                        int rightEdge = edgeTable[arrowDir][oppositeDirection];
                        exitMask = 0;
                        int exitEdge = findRouteExit(player.segment, attackSprites, attackSpriteCount);
                        // one bit per side of the tile that leads to the route's exit
                        if (leftEdge == exitEdge) {
                            exitMask |= 1;
                        }
                        if (frontEdge == exitEdge) {
                            exitMask |= 2;
                        }
                        if (rightEdge == exitEdge) {
                            exitMask |= 4;
                        }
                    }
                }
                // The gauge starts at rest on its target, so drawGauge does not animate at the
                // start.
                gaugeDisplay = gaugeTarget = toGauge(stageStartGauges[i]);
                gaugeMax = stageGaugeMax[i];
                player.driftValue = 0;
                player.driftTime = 0;
                player.drifting = false;
                // The decoded start speed is stored as both startSpeed and the current speed.
                player.startSpeed = player.speed = fromScaledUnits(stageStartSpeeds[i]);
                player.gridPosition = 5;
                player.crashed = false;
                player.spinning = false;
                player.spinTimer = 0;
                player.resetState();

                clearKeySlots();
                jumpTimer = 0;
                jumpScore = 0;
                driftScore = 0;
                driftTimer = 0;

                bonusPopup = 0;
                comboCount = 0;
                // 65535 marks a stage with no time limit; other values are seconds, and only those
                // set timerState to 2.
                if (stageTimeLimits[i] != 65535) {
                    timeLimit = stageTimeLimits[i] * 1000;
                    timerState = 2;
                } else {
                    timeLimit = 0;
                }
                // Only mode 22 has a separate bonus time limit, read in seconds.
                if (raceMode == 22) {
                    bonusTimeLimit = stageBonusTimes[stageIndex] * 1000;
                }
                elapsedTime = 0;
                timeBonus = 0;
                return;
            case 2:
                // esta condicion es la que controla que el vehiculo
                // tenga una pintura especial o no
                if (unlockFlags[selectedSlot] == 1 && gridListA[stageIndex][0] != 0) {
                    Vehicle vehicle = player;
                    // The grid entry indexes currentData to get the car type, and the next column
                    // of the same row gives the paint.
                    byte aiType = currentData[gridListA[stageIndex][0]];
                    playerCarType = aiType;
                    vehicle.baseType = aiType;
                    vehicle.carType = aiType;
                    player.paint = playerPaint = gridListA[stageIndex][1];
                    // The previously loaded car sprite is unloaded only when the forced type
                    // differs from the player's chosen car.
                    if (playerCarType != selectedCarType) {
                        if (loadedCarSprite >= 0 && loadedCarSprite < sprites.length) {
                            sprites[loadedCarSprite].unload();
                        }
                        loadedCarSprite = carTable[playerCarType][1];
                        loadSprite(loadedCarSprite);
                    }
                } else {
                    Vehicle vehicle = player;
                    int carType = selectedCarType;
                    playerCarType = carType;
                    vehicle.baseType = carType;
                    vehicle.carType = carType;
                    player.paint = playerPaint = selectedPaint;
                    loadedCarSprite = carTable[playerCarType][1];
                    loadSprite(loadedCarSprite);
                }
                applyCarSetup(carTable[playerCarType][0], player);
                // Each of the ten enemy slots gets a random type from the stage's gridListC pool;
                // a currentData value of 0, or an empty pool, means the player's car type.
                for (int i4 = 0; i4 < 10; i4++) {
                    byte aiType;
                    if (gridSizesB[stageIndex] > 0) {
                        if ((aiType = currentData[gridListC[stageIndex][CanvasBase.randomInt(0, gridSizesB[stageIndex])]]) == 0) {
                            enemies[i4].carType = playerCarType;
                        } else {
                            enemies[i4].carType = aiType;
                        }
                    } else {
                        enemies[i4].carType = playerCarType;
                    }
                    applyCarSetup(carTable[enemies[i4].carType][0], enemies[i4]);
                }
                return;
            case 3:
                resetRacers(false);
                lastRivalPaint = 0;
                // In mode 18 the first actor chases and the second one is oncoming; later phase 3
                // logic tests the oncoming flag.
                if (raceMode == 18) {
                    actors[0].chasing = true;
                    actors[1].oncoming = true;
                }
                for (int i5 = 0; i5 < 5; i5++) {
                    // The result is always even, because gridListB stores pairs of car index and
                    // paint; only actor 0 takes the paint from the pair.
                    int i6 = CanvasBase.randomInt(0, gridSizesA[stageIndex] / 2) * 2;
                    byte aiType;
                    if ((aiType = currentData[gridListB[stageIndex][i6]]) == 0) {
                        actors[i5].carType = playerCarType;
                    } else {
                        actors[i5].carType = aiType;
                    }
                    if (i5 == 0) {
                        actors[i5].paint = gridListB[stageIndex][i6 + 1];
                    }
                    applyCarSetup(carTable[actors[i5].carType][0], actors[i5]);
                    // Only actors below rivalCount are placed, painted and registered; the rest
                    // get a car type and setup only.
                    if (i5 < rivalCount) {
                        actors[i5].convoyLead = false;
                        int spriteId = carTable[actors[i5].carType][1];
                        // With mixed rivals, actor 0 leads the convoy and the others draw random
                        // types from the gridListC pool.
                        if (stageMixedRivals[stageIndex] == 1) {
                            if (i5 == 0) {
                                actors[i5].convoyLead = true;
                            } else {
                                actors[i5].carType = currentData[gridListC[stageIndex][CanvasBase.randomInt(0, gridSizesB[stageIndex])]];
                                spriteId = carTable[actors[i5].carType][1];
                            }
                        }
                        // paletteCount - 2 is the range for the random paint; with two palettes or
                        // fewer, paint 0 is used.
                        int spriteFrameCount = sprites[spriteId].paletteCount - 2;
                        int valueA = 0;
                        // pick a paint that differs from the previous rival and from the player
                        if (spriteFrameCount > 1) {
                            valueA = CanvasBase.randomInt(0, spriteFrameCount);
                            // Example: paletteCount 6, previous paint 2, random result 2 gives (2
                            // + 1) % 5 = 3.
                            while (spriteFrameCount > 1 && valueA == lastRivalPaint) {
                                valueA = (lastRivalPaint + 1) % (sprites[spriteId].paletteCount - 1);
                            }
                            if (actors[i5].carType == player.carType) {
                                // For a rival with the player's car type, the paint is stepped
                                // forward modulo paletteCount - 1 until it differs from the
                                // player's.
                                while (valueA == player.paint) {
                                    valueA++;
                                    valueA %= sprites[spriteId].paletteCount - 1;
                                }
                            }
                        }
                        lastRivalPaint = valueA;
                        // Actor 0 keeps the paint from gridListB; the chosen paint still becomes
                        // lastRivalPaint.
                        if (i5 > 0) {
                            actors[i5].paint = lastRivalPaint;
                        }
                        // A convoy leader with car type 2 is given paint 0.
                        if (actors[i5].convoyLead && actors[i5].carType == 2) {
                            actors[i5].paint = 0;
                        }
                        actors[i5].lagDistance = 0;
                        int z = rivalStartX[stageIndex];
                        int lane;
                        if (stageModes[stageIndex] == 16) {
                            lane = player.lane;
                        } else {
                            if (raceMode == 16 || raceMode == 7) {
                                lane = player.lane;
                            } else {
                                // Rivals alternate between two lanes by index parity, converted to
                                // fixed point.
                                lane = fromFixed((i5 % 2) + 1);
                            }
                        }
                        actors[i5].gridPosition = i5;
                        actors[i5].startRank = rivalCount - i5;
                        int p = player.direction;
                        int q;
                        if (raceMode == 9 || (raceMode == 18 && actors[i5].oncoming)) {
                            chaseTime = stageChaseTimes[stageIndex] * 1000;
                            // The lane index comes from the player's lateral offset measured from
                            // the left edge of the road. Example: 4 lanes of width 100 and offset
                            // 30 give (200 + 30) / 100 = 2.
                            lane = (((laneCount >> 1) * laneWidth) + player.lateralOffset) / laneWidth;
                            int row = player.trackRow;
                            int tileBits = tileData[tileDataOffsets[player.segment] + row];
                            // Bits 2-3 of the tile row count blocked lanes on the left and bits
                            // 4-5 on the right. The lane is pushed inside them: with 2 blocked on
                            // the left, lane 2 becomes 3.
                            int leftBlocked = (tileBits >> 2) & 3;
                            int rightBlocked = (tileBits >> 4) & 3;
                            if (lane <= leftBlocked) {
                                lane = leftBlocked + 1;
                            } else if (lane >= laneCount - rightBlocked) {
                                lane = laneCount - rightBlocked;
                            }
                            // Oncoming rivals face the other way and spawn five rows ahead of the
                            // player.
                            actors[i5].forward = !player.forward;
                            p = (player.direction + 2) % 4;

                            q = player.trackRow + 5;
                        } else {
                            if (raceMode == 7) {
                                q = rivalStartY[stageIndex];
                                actors[i5].lagDistance = rivalStartLags[stageIndex];
                            } else if (raceMode == 2 && rivalCount == 1) {
                                int n6 = soloStartX[stageIndex];
                                int op = soloStartY[stageIndex];

                                byte by = extraFlags[stageIndex];
                                // In the solo chase, extraFlags gives the rival's heading;
                                // headings 0 and 3 run forward.
                                if (by == 0 || by == 3) {
                                    p = by;
                                    actors[i5].forward = true;
                                } else {
                                    p = by;
                                    actors[i5].forward = false;
                                }
                                z = n6;
                                q = op;
                            } else {
                                // Rivals are staggered one row apart ahead of the start row.
                                // Example: start row 50 with 3 rivals gives rows 53, 52, 51 when
                                // moving forward and 47, 48, 49 when moving backward.
                                q = ((player.forward) ? (rivalStartY[stageIndex] - i5) + rivalCount : (rivalStartY[stageIndex] + i5) - rivalCount);
                                // Lag grows with grid index, so the back rivals trail more.
                                actors[i5].lagDistance += i5 + 1;
                            }
                        }

                        // placeAt takes layer before lane while setSpawn takes lane before layer;
                        // the same values go to both.
                        actors[i5].placeAt(z, q, player.layer, lane, p);
                        actors[i5].setSpawn(z, q, lane, player.layer, p);
                        if (raceMode == 2) {
                            if (rivalCount == 1) {
                                // A solo rival follows a built path when the stage has one;
                                // otherwise it is switched to path mode 1.
                                if (soloPaths[stageIndex].length > 0) {
                                    buildSoloPath(stageIndex, soloStartY[stageIndex], soloTargetX[stageIndex], soloTargetY[stageIndex]);
                                } else {
                                    actors[i5].pathMode = 1;
                                }
                            }
                        }
                        actors[i5].state = 1;
                        actors[i5].resetMotion();
                        actors[i5].invulnerable = false;
                        if (raceMode == 8) {
                            actors[i5].invulnerable = true;
                        }
                        actors[i5].aggression = 120;
                        actors[i5].reactionDelay = 60;
                        // Chasing and oncoming rivals get a one-entry route instead of the stage
                        // route.
                        if (raceMode == 9 || (raceMode == 18 && actors[i5].oncoming)) {
                            actors[i5].route = null;
                            actors[i5].route = new int[]{5};
                        } else {
                            actors[i5].route = stageRoutes[stageIndex];
                        }

                        // The first rival gets skill 3 and the others 2.
                        if (0 == i5) {
                            actors[i5].skill = 3;
                        } else {
                            actors[i5].skill = 2;
                        }
                        registerRacer(actors[i5]);
                    }

                }

                Vehicle.leaderCar = null;
                if (racers != null) {
                    racers = null;
                }

                // racers lists the active rivals in grid order, with the player last, so
                // racers.length is rivalCount + 1.
                racers = new Vehicle[rivalCount + 1];
                for (int i5 = 0; i5 < rivalCount; i5++) {
                    racers[i5] = actors[i5];
                }
                racers[rivalCount] = player;
                // Every racer shares the same routePath array and starts at its first entry.
                for (int i5 = 0; i5 < racers.length; i5++) {
                    racers[i5].path = routePath;
                    racers[i5].pathIndex = 0;
                }
                return;
            default:
                return;
        }
    }

}
