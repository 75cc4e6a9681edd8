package com.solsatra.android.ANMP.GloftDRV5_scr854;

public final class GameScreen extends GameLoop implements Updatable, PlaybackControl {
    static int screenId;
    static long stateStartTime;
    static long stateElapsedTime;
    static int frameStep;
    static int nextScreenId;
    static int hintIndex;
    static int menuIndex;
    static int menuCount;
    static int[] cellData;
    static int[] cellIndex;
    static short[] circuitLength;
    static int selectedCar;
    static int selectedTrack;
    static byte[] trackFlags;
    static int camOffset;
    static boolean dirtyFlag;
    static byte[] carTimerLimit;
    static short[][] checkpointTimes;
    static int[] cellCounts;
    static int cameraY;
    static int bonusActive;
    static int[] altLevelValue;
    static int cursorY;
    static boolean paused;
    static int cursorX;
    static int[] pointsD;
    static int blockedMask;
    static int scrollOffset;
    private static boolean flagVisible;
    private static int meterMax;
    private static int colorPrimary;
    private static int labelIndexA;
    private static int labelIndexB;
    static AnimSprite[] sprites;
    private static AnimSprite[] fonts;
    static int hitCounter;
    static int[][] cellXs;
    private static boolean[] lockedFlags;
    static int distance;
    static long startTimeMs;
    static int altPower;
    private static int flashTimer;
    static Racer player;
    static int blinkCounter;
    static int fillLevel;
    static boolean forceVisible;
    static int dangerTimer;
    static MusicPlayer instance;
    public static boolean controlsHidden;
    public static boolean hudSuppressed;
    public static int bonusTimer;
    private static int barWidthBase;
    public static EffectLayer renderer;
    private static int messageIdA;
    private static int messageTimer2;
    static int viewWidth;
    static int cameraOffset2;
    private static int loadStep;
    private static String languageCode;
    private static int[] digitOffsets;
    private static int[] iconOffsets;
    private static int[] labelOffsets;
    private static int[] lapOffsets;
    static int cameraMode;
    static int trackCount;
    static int dataCount;
    static int activeSlot2;
    static int slot;
    static int mode;
    static int levelIndex;
    static int aiCarCount;
    static int cursorMaxItems;
    static long startTime;
    static long lastTime;
    static long deadlineTime;
    private static int gold;
    static int currentLap;
    static int coinCount;
    static int rankValue;
    static int eventCode;
    static int finalEventCode;
    static boolean endFlag;
    static boolean isFinished2;
    private static boolean hudDirty;
    private static int barPos;
    private static boolean overlayEnabled;
    private static boolean awaitingAction;
    private static int gaugeNeedle;
    private static int initialDelay;
    static boolean debugFlag;

    /**
     * Draws the HUD overlay for the current screen and race mode, and registers touch regions. It
     * also advances per-frame state: dangerTimer and messageTimer2 count down by frameDelta,
     * gaugeNeedle and barPos step one pixel toward their targets, and dirtyFlag, hudDirty and
     * debugFlag are cleared. It must therefore run exactly once per frame.
     */
    private static void drawHud() {
        // Screens 84 and 88 play the song until it is done, then hold its current frame at the
        // screen centre (427, 240).
        if (screenId == 84 || screenId == 88) {
            if (instance != null) {
                fillRect(0, 0, 854, 480);
                if (!instance.isDone()) {
                    instance.playCurrent();
                } else {
                    instance.getSong().drawAnimFrame(graphics, instance.getTrackIndex(), instance.getCurrentValue(), 427, 240, 0);
                }
                instance.advance(frameStep);
            }
        }

        // A finished level with cellCounts 1 stops here. It gets no HUD, no touch regions and no
        // debugFlag reset.
        if (isFinished2 && cellCounts[levelIndex] == 1) {
            return;
        }

        // Letterbox bars over the top and bottom of the screen
        if (cameraOffset2 > 0) {
            fillRect(0, 0, 854, 480);
            graphics.setColor(colorPrimary);
            clipAndDraw(0, 0, 854, 0);
            graphics.setColor(0x000000);
            fillRectangle(0, 0, 854, cameraOffset2);
            fillRectangle(0, 480 - cameraOffset2, 854, cameraOffset2);
            dirtyFlag = false;

            // The scroll animation is skipped on screen 89 and whenever cameraMode is positive.
            if (screenId != 89 && cameraMode <= 0) {
                animateScroll();
            }

            fillRect(0, 0, 854, 480);
        } else {
            if (!isFinished2 && awaitingAction) {
                int speed = absInt(toMiles(player.speed));
                fillRect(0, 0, 854, 480);

                // Draw HUD bar
                sprites[42].setPalette(0);
                sprites[42].drawFrame(graphics, 0, 734, 0, 0);
                renderer.addRegion(784, 0, 70, 70, 0, 57, 0, 0, true);
                // Only modes 18, 19, 9 and 1 show the base-speed bar.
                if ((18 == mode ? 1 : (mode == 19 ? 1 : (mode == 9 ? 1 : (mode == 1 ? 1 : 0)))) != 0) {
                    sprites[42].drawFrame(graphics, 33, 734, 0, 0);
                    // Width is baseSpeed * 115 / 100 truncated, e.g. baseSpeed 50 gives 57 px and
                    // 100 gives 115 px. The intermediate product stays in int range only for
                    // baseSpeed up to 18673.
                    int barWidth = player.baseSpeed * 115 * 1000 / 100 / 1000;
                    // Any positive baseSpeed shows at least one pixel.
                    if (barWidth == 0 && player.baseSpeed > 0) {
                        barWidth = 1;
                    }

                    // The clip grows leftward from x 845, so the bar fills right to left.
                    setClip(845 - barWidth, 0, barWidth, 480);
                    sprites[42].drawFrame(graphics, 34, 734, 0, 0);
                    setClip(0, 0, 854, 480);
                    // Flashes two frames on and two off while flashTimer runs and baseSpeed is
                    // positive.
                    if (flashTimer > 0 && player.baseSpeed > 0 && frameCount % 4 < 2) {
                        sprites[42].drawFrame(graphics, 28, 734, 0, 0);
                    }
                }

                // Unit label; the Turkish and Russian builds have their own frames
                int unitFrame = 22;
                if (flagVisible) {
                    // languageCode must be non-null whenever flagVisible is set.
                    if (languageCode.equals("/TR")) {
                        unitFrame = 25;
                    } else if (languageCode.equals("/RU")) {
                        unitFrame = 26;
                    }
                } else {
                    unitFrame = 21;
                }

                sprites[42].drawFrame(graphics, unitFrame, 709, 0, 0);
                labelIndexB = labelIndexA;
                // Digits are drawn right to left from x 796. Frame n+1 holds digit n, and each
                // step moves left by that digit's rect X plus a 2 px gap. Speed 123 draws 3, then
                // 2, then 1. Speeds of 1000 or more show only their last three digits.
                int digitX = 796;
                sprites[42].drawFrame(graphics, speed % 10 + 1, digitX, 75, 0);
                if (speed > 9) {
                    int digit = speed / 10 % 10 + 1;
                    digitX -= sprites[42].getRectX(digit) + 2;
                    sprites[42].drawFrame(graphics, digit, digitX, 75, 0);
                }

                if (speed > 99) {
                    int digit = speed / 100 % 10 + 1;
                    digitX -= sprites[42].getRectX(digit) + 2;
                    sprites[42].drawFrame(graphics, digit, digitX, 75, 0);
                }

                if (cameraMode <= 0 && screenId != 71) {
                    animateScroll();
                }
            }

            fillRect(0, 0, 854, 480);
            if (mode == 1) {
                fonts[0].setPalette(1);
                drawLabel(formatMoney(gold), 0, 844, 160, 24);
            }

            if (screenId == 84 && mode == 5) {
                int blink;
                if (dangerTimer > 0) {
                    dangerTimer -= frameDelta;
                    // Blinks two frames on and two off of blinkCounter while dangerTimer runs.
                    // Frame 46 replaces 29 in the blink phase.
                    blink = blinkCounter % 4 < 2 ? 1 : 0;
                } else {
                    blink = 0;
                }
                sprites[43].drawFrame(graphics, blink == 0 ? 29 : 46, 377, 55, 0);
                byte target = carTimerLimit[levelIndex];
                fonts[0].setPalette(blink == 0 ? 1 : 2);
                drawLabel(new StringBuilder().append("").append(coinCount).append("/").append(target).toString(), 0, 475 + 3, 60 + 5, 24);
            } else if (screenId == 84 && mode == 19) {
                int blink;
                if (dangerTimer > 0) {
                    dangerTimer -= frameDelta;
                    blink = blinkCounter % 4 < 2 ? 1 : 0;
                } else {
                    blink = 0;
                }

                sprites[43].drawFrame(graphics, blink == 0 ? 30 : 47, 377, 55, 0);
                // Below a hitCounter of 2000 the counter blinks on its own, whatever dangerTimer
                // says.
                int palette = hitCounter < 2000 ? (blinkCounter % 4 < 2 ? 1 : 0) : blink;
                byte target = carTimerLimit[levelIndex];
                fonts[0].setPalette(palette == 0 ? 1 : 2);
                drawLabel(new StringBuilder().append("").append(coinCount).append("/").append(target).toString(), 0, 475 + 3, 60 + 5, 24);
            } else if (mode == 23) {
                int animIndex;
                if (bonusTimer > 0) {
                    int frame = frameCount / 2 % sprites[43].getAnimFlag(3);
                    sprites[43].drawAnimFrame(graphics, 3, frame, 427, 180, 0);
                    frame = frameCount / 2 % sprites[43].getAnimFlag(4);
                    sprites[43].drawAnimFrame(graphics, 4, frame, 427, 120, 0);
                    renderer.setRegionMargins(0, GameLayout.touchMargin, GameLayout.touchMargin, GameLayout.touchMargin, GameLayout.touchMargin);
                    renderer.addRegion(397, 160, 60, 40, 0, 55, 0, 0, true);
                    renderer.endGroup();
                    animIndex = 2;
                } else if (endFlag) {
                    animIndex = 2;
                } else {
                    animIndex = 0;
                }

                sprites[43].drawFrame(graphics, 9, 427, 120, 0);
                sprites[43].drawFrame(graphics, 13, 427, 120, 0);
                // Bar width is barWidthBase * 123 / 100, so 100 fills the full 123 px from x 367
                // and 50 gives 61 px.
                fillRect(367, 120, barWidthBase * 123 / 100, 18);
                sprites[43].drawFrame(graphics, 10, 427, 120, 0);
                fillRect(0, 0, 854, 480);
                int frame = frameCount / 2 % sprites[43].getAnimFlag(animIndex);
                sprites[43].drawAnimFrame(graphics, animIndex, frame, 427, 120, 0);
            } else if (screenId == 84 && mode == 20) {
                sprites[42].drawFrame(graphics, 31, 360, 124, 0);
                byte target = carTimerLimit[levelIndex];
                fonts[0].setPalette(1);
                // The shown count is capped at the target.
                drawLabel(new StringBuilder().append("").append(Math.min(rankValue, target)).append("/").append(target).toString(), 0, 420, 145 - 8, 33);
            } else if (screenId == 84 && mode == 21) {
                sprites[43].drawFrame(graphics, 31, 102, 15, 0);
                int limitMs = carTimerLimit[levelIndex] * 1000;
                if (limitMs % 1000 > 0) {
                    limitMs += 1000;
                }

                long elapsed = lastTime;
                // The clock never passes the level's limit.
                if (elapsed > limitMs) {
                    elapsed = limitMs;
                }

                // Milliseconds split into two-digit minutes and seconds, e.g. 754000 gives 12:34.
                // The minute digits are only valid below 100 minutes.
                int seconds = (int) (elapsed % 60000L / 1000L);
                int minutes = (int) (elapsed / 60000L);
                sprites[45].setPalette(0);
                short targetSpeed = checkpointTimes[2][levelIndex];
                // The clock blinks, three frames on and three off, once speed reaches the level's
                // target in checkpointTimes[2].
                if (absInt(toMiles(player.speed)) >= targetSpeed && blinkCounter % 6 < 3) {
                    sprites[45].setPalette(1);
                }

                sprites[45].drawFrame(graphics, 0, 362, 38, 0);
                int posX = digitOffsets[0] + 362;
                int posY = digitOffsets[1] + 38;
                sprites[45].drawFrame(graphics, minutes / 10 + 1, posX, posY, 0);
                posX = digitOffsets[2] + 362;
                posY = digitOffsets[3] + 38;
                sprites[45].drawFrame(graphics, minutes % 10 + 1, posX, posY, 0);
                posX = digitOffsets[4] + 362;
                posY = digitOffsets[5] + 38;
                sprites[45].drawFrame(graphics, seconds / 10 + 1, posX, posY, 0);
                posX = digitOffsets[6] + 362;
                posY = digitOffsets[7] + 38;
                sprites[45].drawFrame(graphics, seconds % 10 + 1, posX, posY, 0);
            } else if (screenId == 84 && mode == 7) {
                new StringBuilder().append("dist : ").append(distance);
                if (distance <= 20 && distance >= 70) {
                    sprites[43].drawFrame(graphics, 5, 12, 220, 0);
                }

                sprites[43].drawFrame(graphics, 6, 12, 220, 0);
                sprites[43].drawFrame(graphics, 8, 12, 220, 0);
                // The needle x runs from 111 at distance 0 through 61 at 45 to 11 at 90. Past 90
                // it is pinned at 12.
                int needleTarget = 99 - distance * 100 / 90 + 12;
                if (distance > 90) {
                    needleTarget = 12;
                }

                // The needle moves one pixel per frame towards its target
                if (gaugeNeedle < 0) {
                    gaugeNeedle = needleTarget;
                } else if (gaugeNeedle < needleTarget) {
                    gaugeNeedle++;
                } else if (gaugeNeedle > needleTarget) {
                    gaugeNeedle--;
                }

                sprites[43].drawFrame(graphics, 7, gaugeNeedle, 220, 0);
            } else if (screenId == 84 && mode == 16) {
                if (cellCounts[levelIndex] != 1 || !hudSuppressed) {
                    sprites[43].drawFrame(graphics, 33, 12, 220, 0);
                    sprites[43].drawFrame(graphics, 34, GameLayout.gaugeOffsetX + 112, GameLayout.gaugeOffsetY + 200, 0);
                    int needleTarget = 111 - roundFixed(sqrtFixed(divFixed(toFixed(distance), toFixed(90))) * 100);
                    // The needle never goes left of x 13, however large distance gets.
                    if (needleTarget < 13) {
                        needleTarget = 13;
                    }

                    if (gaugeNeedle < 0) {
                        gaugeNeedle = needleTarget;
                    } else if (gaugeNeedle < needleTarget) {
                        gaugeNeedle++;
                    } else if (gaugeNeedle > needleTarget) {
                        gaugeNeedle--;
                    }

                    sprites[43].drawFrame(graphics, 35, gaugeNeedle, 225, 0);
                }
            } else if (screenId == 84 && mode == 4) {
                sprites[43].drawFrame(graphics, 32, 283, 70, 0);
                int posX = iconOffsets[0] + 283;
                int posY = iconOffsets[1] + 70;
                sprites[44].drawFrame(graphics, currentLap + 0, posX, posY, 0);
                posX = iconOffsets[2] + 283;
                posY = iconOffsets[3] + 70;
                short lapCount = checkpointTimes[0][levelIndex];
                // Total-lap frames start at 7 for a count of one. Count n uses frame n + 6.
                sprites[44].drawFrame(graphics, lapCount - 1 + 7, posX, posY, 0);
            } else if (screenId == 84 && aiCarCount > 0 && mode != 9 && mode != 18 && mode != 16 && mode != 2) {
                // Race position out of the number of cars
                sprites[44].drawFrame(graphics, 13, 310, 30, 0);
                fonts[0].setPalette(1);
                drawTextId(99, 0, 335, 20, 0);
                int posX = labelOffsets[0] + 310;
                int posY = labelOffsets[1] + 30;
                int position;
                if (isFinished2) {
                    position = finalEventCode;
                } else {
                    position = eventCode;
                }
                position += 0;
                sprites[44].drawFrame(graphics, position, posX, posY, 0);
                posX = labelOffsets[2] + 310;
                posY = labelOffsets[3] + 30;
                int total = aiCarCount;
                if (mode == 8) {
                    // Mode 8 shows altPower as the field size instead of aiCarCount.
                    total = altPower;
                }

                total += 7;
                sprites[44].drawFrame(graphics, total, posX, posY, 0);
                if (pointsD[levelIndex] > 1) {
                    sprites[44].drawFrame(graphics, 14, 310, 83, 0);
                    fonts[0].setPalette(1);
                    drawTextId(98, 0, 335, 73, 0);
                    posX = lapOffsets[0] + 310;
                    posY = lapOffsets[1] + 83;
                    sprites[44].drawFrame(graphics, player.loopIndex + 0, posX, posY, 0);
                    posX = lapOffsets[2] + 310;
                    posY = lapOffsets[3] + 83;
                    sprites[44].drawFrame(graphics, pointsD[levelIndex] - 1 + 7, posX, posY, 0);
                }
            } else if (mode == 22) {
                int speed = absInt(toSpeedUnits(player.speed));
                int iconFrame = !isFinished2 && speed < cellIndex[levelIndex] && frameCount % 6 < 3 ? 4 : 3;
                sprites[43].drawFrame(graphics, iconFrame, 345, 50, 0);
                long remaining;
                // A partial second rounds up, e.g. 9500 ms shows 0:10. The clock therefore reads
                // 0:00 only once no time is left.
                if (deadlineTime % 1000L > 0L) {
                    remaining = 1000L + deadlineTime;
                } else {
                    remaining = deadlineTime;
                }

                int seconds = (int) (remaining % 60000L / 1000L);
                int minutes = (int) (remaining / 60000L);
                int palette = 0;
                if (minutes == 0 && seconds < 10) {
                    palette = 1;
                }

                if (!isFinished2 && speed < cellIndex[levelIndex] && blinkCounter % 8 < 4) {
                    // Flips palette 0 to 1 or 1 to 0 while the player is below the required speed,
                    // so the low-time colour also blinks.
                    palette = ~palette & 1;
                }

                sprites[45].setPalette(palette);
                sprites[45].drawFrame(graphics, 0, 345, 50, 0);
                int posX = digitOffsets[0] + 345;
                int posY = digitOffsets[1] + 50;
                sprites[45].drawFrame(graphics, minutes / 10 + 1, posX, posY, 0);
                posX = digitOffsets[2] + 345;
                posY = digitOffsets[3] + 50;
                sprites[45].drawFrame(graphics, minutes % 10 + 1, posX, posY, 0);
                posX = digitOffsets[4] + 345;
                posY = digitOffsets[5] + 50;
                sprites[45].drawFrame(graphics, seconds / 10 + 1, posX, posY, 0);
                posX = digitOffsets[6] + 345;
                posY = digitOffsets[7] + 50;
                sprites[45].drawFrame(graphics, seconds % 10 + 1, posX, posY, 0);
            } else if (mode == 10) {
                // carTimerLimit for the level must be non-zero in mode 10, or this divides by
                // zero. For example, 2 of 3 gives 66 and the 66 % animation.
                int percent = cursorMaxItems * 100 / carTimerLimit[levelIndex];
                if (percent > 100) {
                    percent = 100;
                }

                int animIndex;
                if (percent >= 100) {
                    animIndex = 8;
                } else if (percent >= 66) {
                    animIndex = 7;
                } else if (percent >= 33) {
                    animIndex = 6;
                } else {
                    animIndex = 5;
                }

                int frameTotal = sprites[43].getAnimFlag(animIndex);
                sprites[43].drawAnimFrame(graphics, animIndex, frameCount % frameTotal, 427, 110, 0);
                sprites[43].drawFrame(graphics, 9, 427, 110, 0);
                fillRect(367, 110, percent * 123 / 100, 18);
                sprites[43].drawFrame(graphics, 10, 427, 110, 0);
            }

            fillRect(0, 0, 854, 480);
            // A startTime of 65535 hides this clock, as does a zero cellData for the level.
            if (!hudSuppressed && startTime != 65535L && cellData[levelIndex] != 0) {
                if (mode == 19 || mode == 20 || mode == 4 || mode == 5 || mode == 2 || mode == 17 || mode == 22
                        || mode == 10 || mode == 23) {
                    long remaining;
                    // The same round-up applies as for deadlineTime: 19500 ms left shows 0:20.
                    if (startTime % 1000L > 0L) {
                        remaining = 1000L + startTime;
                    } else {
                        remaining = startTime;
                    }

                    int seconds = (int) (remaining % 60000L / 1000L);
                    int minutes = (int) (remaining / 60000L);
                    int iconFrame = mode == 22 ? 0 : 1;
                    sprites[43].drawFrame(graphics, iconFrame, 357, 13, 0);
                    sprites[45].setPalette(0);
                    if (minutes == 0 && seconds < 10 && blinkCounter % 8 < 4) {
                        sprites[45].setPalette(1);
                    }

                    sprites[45].drawFrame(graphics, 0, 362, 38, 0);
                    int posX = digitOffsets[0] + 362;
                    int posY = digitOffsets[1] + 38;
                    sprites[45].drawFrame(graphics, minutes / 10 + 1, posX, posY, 0);
                    posX = digitOffsets[2] + 362;
                    posY = digitOffsets[3] + 38;
                    sprites[45].drawFrame(graphics, minutes % 10 + 1, posX, posY, 0);
                    posX = digitOffsets[4] + 362;
                    posY = digitOffsets[5] + 38;
                    sprites[45].drawFrame(graphics, seconds / 10 + 1, posX, posY, 0);
                    posX = digitOffsets[6] + 362;
                    posY = digitOffsets[7] + 38;
                    sprites[45].drawFrame(graphics, seconds % 10 + 1, posX, posY, 0);
                    fonts[0].setPalette(0);
                }
            }

            if ((mode == 7 || mode == 16) && startTimeMs > 0L) {
                // Mode 16 counts down from Timings.fadeOutMs and mode 7 from Timings.crossfadeMs.
                // Both stop at zero rather than going negative.
                long elapsed = Timings.fadeOutMs - startTimeMs;
                if (mode == 7) {
                    elapsed = Timings.crossfadeMs - startTimeMs;
                }

                if (elapsed < 0L) {
                    elapsed = 0L;
                }

                int seconds = (int) (elapsed % 60000L / 1000L);
                int minutes = (int) (elapsed / 60000L);
                sprites[43].drawFrame(graphics, 1, 357, 33, 0);
                sprites[45].setPalette(0);
                if (minutes == 0 && seconds < 10 && blinkCounter % 8 < 4) {
                    sprites[45].setPalette(1);
                }

                sprites[45].drawFrame(graphics, 0, 362, 58, 0);
                int posX = digitOffsets[0] + 362;
                int posY = digitOffsets[1] + 58;
                sprites[45].drawFrame(graphics, minutes / 10 + 1, posX, posY, 0);
                posX = digitOffsets[2] + 362;
                posY = digitOffsets[3] + 38 + 20;
                sprites[45].drawFrame(graphics, minutes % 10 + 1, posX, posY, 0);
                posX = digitOffsets[4] + 362;
                posY = digitOffsets[5] + 38 + 20;
                sprites[45].drawFrame(graphics, seconds / 10 + 1, posX, posY, 0);
                posX = digitOffsets[6] + 362;
                posY = digitOffsets[7] + 38 + 20;
                sprites[45].drawFrame(graphics, seconds % 10 + 1, posX, posY, 0);
                fonts[0].setPalette(0);
            }

            fillRect(0, 0, 854, 480);
            // && binds tighter than ||, so mode 17 always draws the fill bar, even when fillLevel
            // is 0 or the level is not locked.
            if (mode != 9 && mode != 18 && lockedFlags[levelIndex] && fillLevel > 0 || mode == 17) {
                sprites[43].drawFrame(graphics, 48, 340, 55, 0);
                // fillLevel 100 fills 115 px from x 340.
                fillRect(340, 55, fillLevel * 115 / 100, 30);
                sprites[43].drawFrame(graphics, 49, 340, 55, 0);
                fillRect(0, 0, 854, 480);
                int iconFrame = fillLevel > 50 && frameCount % 6 < 3 ? 30 : 29;
                sprites[42].drawFrame(graphics, iconFrame, 340, 55, 0);
            }

            if (!isFinished2) {
                drawScreen(true);
            }

            if (!isFinished2) {
                // The arrow shows either when forceVisible is set, or when all of these hold: the
                // player is on track activeSlot2, has not run past the last exit in mode 3, and
                // has slot ahead of cellY in its facing direction.
                if (!isFinished2 && (forceVisible || activeSlot2 == player.trackIndex && (mode != 3 || player.exitIndex < cellXs[levelIndex].length) && (player.facingBack && slot > player.cellY || !player.facingBack && slot < player.cellY))) {
                    if (blinkCounter % 10 < 5) {
                        Racer.arrowSprite.drawFrame(graphics, 4, 427, blinkCounter % 2 * 2 + 95, 0);
                        if (screenId == 84) {
                            // Called on every frame of the visible blink phase, not once per
                            // appearance.
                            SoundEffects.playSound(15, 1, 1);
                        }
                    }
                } else {
                    fillRect(0, 0, 854, 480);
                    // Corner arrows only appear when bit 0x800 of hintIndex is set, the player is
                    // within 8 steps past the corner point, and the mode 23 bonus is not running.
                    if ((mode != 23 || bonusTimer <= 0) && player.trackPos >= circuitLength[player.trackIndex] + 10 - 8
                            && screenId == 84 && activeSlot2 >= 0 && (hintIndex & 0x800) != 0) {
                        // Arrow colour compares the distance left to the corner with the braking distance
                        int distanceLeft = (circuitLength[player.trackIndex] + 10 - player.trackPos << 11) + 2048 - player.posY;
                        // Grip falls as camOffset moves away from zero: 0 gives the full
                        // toFixed(255)/255, and a magnitude of 255 gives 0. A magnitude above 255
                        // makes it negative.
                        int grip = toFixed(255 - absInt(camOffset)) / 255;
                        int brakingDistance = roundFixed(scaleLong(player.speed, grip) / (toFixed(10) >> 11) * sinTableLookup(-player.accel));
                        // Three bands. Palette 0 when the braking distance leaves more than 8192
                        // (four track steps) spare, 2 when it still fits, and 1 when it
                        // overshoots.
                        if (brakingDistance < distanceLeft - 8192) {
                            Racer.arrowSprite.setPalette(0);
                        } else if (brakingDistance <= distanceLeft) {
                            Racer.arrowSprite.setPalette(2);
                        } else {
                            Racer.arrowSprite.setPalette(1);
                        }

                        // Mode 1 never shows the warning colours.
                        if (mode == 1) {
                            Racer.arrowSprite.setPalette(0);
                        }

                        if ((blockedMask & 1) != 0) {
                            Racer.arrowSprite.drawFrame(graphics, 2, GameLayout.groundY + 387 - blinkCounter % 2 * 2, GameLayout.horizonY + 95, 0);
                        }

                        if ((blockedMask & 4) != 0) {
                            Racer.arrowSprite.drawFrame(graphics, 3, GameLayout.rightOffsetX + 467 + blinkCounter % 2 * 2, GameLayout.horizonY + 95, 0);
                        }

                        if ((blockedMask & 2) != 0) {
                            Racer.arrowSprite.setPalette(0);
                            Racer.arrowSprite.drawFrame(graphics, 1, GameLayout.groundY + 427 + GameLayout.leftArrowShiftX, blinkCounter % 2 * 2 + 95 + GameLayout.horizonY, 0);
                            Racer.arrowSprite.drawFrame(graphics, 1, GameLayout.rightOffsetX + 427 + GameLayout.rightArrowShiftX, blinkCounter % 2 * 2 + 95 + GameLayout.horizonY, 0);
                        }

                        // Racer.arrowSprite is a shared static sprite, so its palette is reset
                        // here. Otherwise the next user would inherit the warning colour.
                        Racer.arrowSprite.setPalette(0);
                    }
                }
            }
        }

        if (screenId == 84 && !controlsHidden) {
            // Each half of the screen becomes one touch region, left and right. They are only
            // added while the controls are shown.
            renderer.addRegion(0, 0, 427, 480, 1 + 1, -2 - 1, 0, 0, false);
            renderer.addRegion(427, 0, 427, 480, 1 + 1, -3 - 1, 0, 0, false);
        }

        if (screenId == 84 && mode == 6) {
            // cameraY is fixed point with 2048 per unit, so this is the distance times 10. For
            // example, 4096 gives 20.
            int travelled = (cameraY * 10) >> 11;
            fillRect(0, 0, 854, 480);
            sprites[42].drawFrame(graphics, 32, 325, 98, 0);
            fonts[0].setPalette(1);
            drawLabel(new StringBuilder().append(scaleCoord(travelled)).append("/").append(scaleCoord(carTimerLimit[levelIndex])).append(readString(flagVisible ? 57 : 44)).toString(),
                    0, 500 + 20, 140 + 6, 40);
        }

        if (screenId == 84 && mode != 6 && cellCounts[levelIndex] != 1 && bonusActive != 0) {
            int travelled = scaleCoord((cameraY * 10) >> 11);
            fillRect(0, 0, 854, 480);
            fonts[0].setPalette(1);
            drawLabel(new StringBuilder().append(travelled).append(" ").append(readString(flagVisible ? 57 : 44)).toString(), 0, 420 + 7, 77 + 13, 33);
        }

        if (activeSlot2 != 255 && screenId == 84) {
            if (!(mode == 11 || mode == 8 || mode == 16 || mode == 7 || mode == 4 || mode == 6 || mode == 20 || mode == 1)) {
                int remaining = computeDistance(player);
                // The meter is only redrawn on frames that set hudDirty, and the flag is consumed
                // here.
                if (hudDirty) {
                    sprites[43].drawFrame(graphics, 2, 130, 180, 0);
                    // meterMax only grows, so the marker runs from x 10 at the largest distance
                    // seen to 130 at zero. meterMax must be positive here, or the division fails.
                    meterMax = maxInt(meterMax, remaining);
                    int markerTarget = 130 - remaining * 120 / meterMax;
                    if (barPos < 0) {
                        barPos = markerTarget;
                    } else if (barPos < markerTarget) {
                        barPos++;
                    } else if (barPos > markerTarget) {
                        barPos--;
                    }

                    sprites[43].drawFrame(graphics, 36, barPos, 180, 0);
                    hudDirty = false;
                }
            }
        }

        if (overlayEnabled && awaitingAction && !isFinished2 && screenId == 84) {
            drawSplash();
            if (Flags.enabled && cameraOffset2 <= 0) {
                renderer.addRegion(3, 4, 134, 134, 0, -7, 0, 0, true);
            }
        }

        if (screenId == 84 && !isFinished2 && mode != 1) {
            // This reads trackFlags by dataCount, not by levelIndex.
            int trackFlag = trackFlags[dataCount] == 1 ? 1 : 0;
            int timed;
            if (cellData[levelIndex] != 0 && cellData[levelIndex] != 65535) {
                timed = 1;
            } else {
                timed = 0;
            }

            if (timed != 0) {
                // Shown while less than 20000 ms remain on startTime.
                ensureShown(0, startTime < 20000L);
            }

            switch (mode) {
                case 6:
                    ensureLoaded(1);
                    break;
                case 21: {
                    short targetSpeed = checkpointTimes[2][levelIndex];
                    setSelected(1, absInt(toSpeedUnits(player.speed)) < targetSpeed);
                    break;
                }
                case 22:
                    setSelected(1, absInt(toSpeedUnits(player.speed)) < cellIndex[levelIndex]);
                    break;
                default:
                    break;
            }

            if (mode == 16) {
                setSelected(2, distance > 70);
            }

            switch (mode) {
                case 10:
                case 17:
                case 19:
                case 23:
                    if (mode != 19) {
                        ensureLoaded(3);
                    }

                    // Mode 17 skips setRace when trackFlag is set. Every mode in this group skips
                    // it unless debugFlag is set.
                    if (trackFlag != 0 && mode == 17 || !debugFlag) {
                        break;
                    }
                    setRace(initialDelay, 3);
                    break;
                default:
                    break;
            }

            if (mode == 9) {
                ensureLoaded(4);
                if (debugFlag) {
                    setRace(initialDelay, 4);
                }
            }

            if (mode == 5) {
                ensureLoaded(5);
            }

            if (mode == 4) {
                ensureLoaded(6);
            }

            if (mode == 7) {
                if (distance <= 20 || distance > 70) {
                    SoundEffects.playSound(15, 1, 1);
                }

                setSelected(7, distance <= 20);
                setSelected(8, distance > 70);
            }

            if (mode == 20) {
                ensureLoaded(9);
            }

            if (timed != 0) {
                switch (mode) {
                    case 2:
                    case 17:
                    case 19:
                    case 23: {
                        // Thresholds apply to the scaled distance: index 10 at 500 or less, and
                        // index 11 at 200 or less.
                        int remaining = scaleCoord(computeDistance(player));
                        ensureShown(10, remaining <= 500);
                        ensureShown(11, remaining <= 200);
                        break;
                    }
                    default:
                        break;
                }
            }

            if (mode == 23) {
                setSelected(13, bonusTimer > 0);
            }

            if (mode == 3) {
                setSelected(15, eventCode > altLevelValue[levelIndex]);
            }

            if (mode == 19) {
                ensureLoaded(14);
            }
        }

        // debugFlag only lasts one frame, so setRace above runs on the frame it was raised. The
        // early return for a finished single-cell level leaves the flag set.
        debugFlag = false;
        if (screenId == 84 && !isFinished2 && mode != 1) {
            if (mode == 21) {
                fonts[0].setPalette(1);
                drawScrollingText(graphics, readString(372), 0, 427, 212, 854, 480, 17);
            } else if (messageTimer2 > 0) {
                messageTimer2 -= frameDelta;
                if (frameCount % 4 < 2) {
                    fonts[0].setPalette(1);
                    drawScrollingText(graphics, readString(messageIdA), 0, 427, GameLayout.messageOffsetY + 230, 854, 480, 3);
                }
            }
        }
    }
}
