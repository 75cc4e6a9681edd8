package com.solsatra.android.ANMP.GloftDRV5_scr854;

public final class GameScreen extends GameLib implements GameDefinitions, GameSettings {
private static final int LOADING_HINT_XBUTTON = 390;
private static final int LOADING_HINT_ZBUTTON = 391;
private static final int LOADING_HINT_TXT = 394;
private static final int LOADING_HINT_TXT_SPACE = 395;
private static final int LOADING_HINT_TXT_BOOST_TIP = 396;
private static final int LOADING_HINT_TXT_COIN = 397;
private static final int LOADING_HINT_TXT_COIN_2 = 398;
private static final int LOADING_HINT_TXT_PWRUP = 399;
private static final int LOADING_HINT_TXT_PWRUP_2 = 400;
private static final int LOADING_HINT_TXT_STORE = 401;
private static final int LOADING_HINT_TXT_STORE_2 = 402;

static int screenId;
static long clockMsA;
static long clockMsB;
static int screenTimer;
static int screenStep;
static int transitionTimer;
static int transitionStep;
static int scrollX;
static int scrollY;
static int cursorX;
static int cursorY;
static int[] unitAttackStats;
private static short flagBits3;
static int[] unitLaneLimits;
static short[] unitSegmentLengths;
static int arrowBaseY;
static byte[] unlockFlags;
static int backgroundIndex;
static int unitAccelRate;
static boolean optionEnabled;
static int markerY;
static int markerW;
static int markerH;
static int[] itemCosts;
private static byte[] backupBuffer;
static int[][][] animFrames;
private static int[] history;
private static int focusIndex;
private static int currentEntry;
private static int currentFaction;
private static int pendingStage;
private static int phase;
private static int[] cursorPositions;
private static boolean firstRun;
private static boolean blinkOn;
private static int comboCount;
static SpriteSheetRenderer[] sprites;
private static SpriteSheetRenderer[] fonts;
private static int fadeStep;
private static int[] stageTitleIds;
private static byte[][] byteTableB;
private static boolean altFlag;
private static int eventIndex;
static int unitBonusHealth;
static int unitStatusFlags;
private static int dialogResult;
private static Racer[] itemList;
private static Racer[] menuItemsAlt;
private static int screenOffset;
public static int jumpX;
private static int upgradeLevels;
private static int hasSpecial;
private static int purchaseMode;
private static int listOffset;
public static EffectLayer renderer;
static int bubbleY;
private static int[][] eventTable;
static final int[][] spriteTable;
private static int[][] animationTable;
private static String languageCode;
static int baseHeight;
static int slot;
private static int loadingSlot;
private static int nextStage;
private static int baseMode;
private static int comboCount2;
static int mode;
static int levelIndex;
private static int lastChoice;
private static int gold;
private static boolean hintShown;
private static int slideStep;
private static int[] savedHints;
private static int[] currentPos;
private static boolean resetFlag;
private static int tutorialStep;
private static int tutorialOffset;
private static String[] hintTexts;
private static String[] labels;
private static int[][] frameTable;
private static int[] menuOptions;
private static int itemIndex;
private static int lastSelectedUnit;
private static int menuCursor2;
private static int abilityScroll;
static byte[] heroNames;
private static int menuCursor4;


    private static void drawLoadingScreen() {

        fillRect(0, 0, 854, 480);

        int yPos = 0;
        GameLib.setColor(0x000000);

        // Phases 0 to 4 grow the top band by 20 px per phase, up to 100 px. From phase 6 the bar
        // below grows 16 px per phase, capped at 380 so it stops at the screen bottom (100 + 380 =
        // 480).
        if (phase < 5) {
            yPos = phase * 20;
        } else {
            yPos = 100;
        }
        GameLib.fillRectangle(0, 0, 854, yPos);

        yPos = phase - 5;
        if (yPos > 0) {
            drawBar(0, 100, 854, GameLib.minInt(380, yPos * 16), 89, 0);
        }

        GameLib.setClipRect(GameLib.graphics, 0, 0, 854, 480);

        if (yPos > 0) {
            // While yPos is below 5, the sprite starts (5 - yPos) * 16 px above its place, e.g. 64
            // px at yPos 1, and it settles at phase 10.
            sprites[37].drawFrame(GameLib.graphics, 4, yPos < 5 ? ((yPos - 5) * 16) : 0, 5, 0);
        }

        int xPos = phase - 10;

        if ((xPos) >= 0) {
            fonts[2].setPalette(0);
            drawLabel(GameLib.readString(191), 2, 157, 28, 20);
        }

        if (xPos > 0) {
            fonts[0].setPalette(1);
            // The hint slides in from the left by slideStep per phase until xPos reaches 5 (phase
            // 15).
            drawTextId(unlockFlags[loadingSlot] == 1 ? LOADING_HINT_ZBUTTON : LOADING_HINT_XBUTTON, 0, ((xPos >= 5 ? 0 : ((xPos - 5) * slideStep)) + 427) + GameLayout.jumpOffsetX, 75, 6);
        }

        xPos = phase - 15;
        if (xPos >= -5) {
            fonts[0].setPalette(1);
            // The stage title starts five phases early (phase 10) and slides into place by phase
            // 15.
            drawTextId(stageTitleIds[loadingSlot], 0, 12 + (xPos >= 0 ? 0 : (xPos * slideStep)), 110, 20);
        }

        // Entering phase 20 starts the hint rows. Each row slides in over three frames from offset
        // -3, then waits for animateValue to return true before the next row starts.
        if (phase == 20) {
            tutorialStep = 0;
            tutorialOffset = -3;
        }

        if (phase >= 20) {
            fonts[1].setPalette(0);

            if (tutorialStep == 0) {
                String text = GameLib.readString(LOADING_HINT_TXT_SPACE);

                if (tutorialOffset < 0) {
                    drawLabel(text, 1, 150 + (tutorialOffset * slideStep), 150, 20);
                    tutorialOffset++;
                } else {
                    drawLabel(text, 1, 150, 150, 20);

                    if (animateValue(1, 1, 670, 150)) {
                        tutorialStep++;
                        tutorialOffset = -3;
                    }
                }

            } else if (tutorialStep >= 0) {
                drawLabel(GameLib.readString(LOADING_HINT_TXT_SPACE), 1, 150, 150, 20);
                animateValue(1, 1, 670, 150);
            }

            if (tutorialStep == 1) {
                if (tutorialOffset < 0) {
                    drawTextId(LOADING_HINT_TXT_BOOST_TIP, 1, 150 + (tutorialOffset * slideStep), 180, 20);
                    tutorialOffset++;
                } else {
                    drawTextId(LOADING_HINT_TXT_BOOST_TIP, 1, 150, 180, 20);

                    if (animateValue(2, 1, 670, 180)) {
                        tutorialStep++;
                        tutorialOffset = -3;
                    }
                }
            } else if (tutorialStep > 1) {
                drawTextId(LOADING_HINT_TXT_BOOST_TIP, 1, 150, 180, 20);
                animateValue(2, 1, 670, 180);
            }

            if (tutorialStep == 2) {

                if (tutorialOffset < 0) {
                    drawTextId(LOADING_HINT_TXT_COIN, 1, 150 + (tutorialOffset * slideStep), 210, 20);
                    tutorialOffset++;
                } else {
                    drawTextId(LOADING_HINT_TXT_COIN, 1, 150, 210, 20);

                    if (animateValue(3, 1, 670, 210)) {
                        tutorialStep++;
                        tutorialOffset = -3;
                    }
                }

            } else if (tutorialStep > 2) {
                drawTextId(LOADING_HINT_TXT_COIN, 1, 150, 210, 20);
                animateValue(3, 1, 670, 210);
            }

            if (tutorialStep == 3) {

                if (tutorialOffset < 0) {
                    drawTextId(LOADING_HINT_TXT_COIN_2, 1, 150 + (tutorialOffset * slideStep), 240, 20);
                    tutorialOffset++;
                } else {
                    drawTextId(LOADING_HINT_TXT_COIN_2, 1, 150, 240, 20);

                    if (animateValue(4, 1, 670, 240)) {
                        tutorialStep++;
                        tutorialOffset = -3;
                    }
                }

            } else if (tutorialStep > 3) {
                drawTextId(LOADING_HINT_TXT_COIN_2, 1, 150, 240, 20);
                animateValue(4, 1, 670, 240);
            }

            if (tutorialStep == 4) {

                if (tutorialOffset < 0) {
                    drawTextId(LOADING_HINT_TXT_PWRUP, 1, 150 + (tutorialOffset * slideStep), 270, 20);
                    tutorialOffset++;
                } else {
                    drawTextId(LOADING_HINT_TXT_PWRUP, 1, 150, 270, 20);

                    if (animateValue(5, 1, 670, 270)) {
                        tutorialStep++;
                        tutorialOffset = -3;
                    }
                }

            } else if (tutorialStep > 4) {
                drawTextId(LOADING_HINT_TXT_PWRUP, 1, 150, 270, 20);
                animateValue(5, 1, 670, 270);
            }

            if (tutorialStep == 5) {

                if (tutorialOffset < 0) {
                    drawTextId(LOADING_HINT_TXT_PWRUP_2, 1, 150 + (tutorialOffset * slideStep), 300, 20);
                    tutorialOffset++;
                } else {
                    drawTextId(LOADING_HINT_TXT_PWRUP_2, 1, 150, 300, 20);

                    if (animateValue(6, 1, 670, 300)) {
                        tutorialStep++;
                        tutorialOffset = -3;
                    }
                }

            } else if (tutorialStep > 5) {
                drawTextId(LOADING_HINT_TXT_PWRUP_2, 1, 150, 300, 20);
                animateValue(6, 1, 670, 300);
            }

            if (tutorialStep == 6) {
                GameLib.setColor(0xffffff);
                // Both y values are 330, so this draws a horizontal line. The offset is
                // subtracted, so the line slides in from the right, unlike the text rows.
                GameLib.drawRectangle(550 - (tutorialOffset * slideStep), 330, 670 - (slideStep * tutorialOffset), 330);
                tutorialOffset++;

                // The line takes exactly three frames, at offsets -3, -2 and -1. The third
                // increment reaches 0 and moves on to the next row.
                if (tutorialOffset == 0) {
                    tutorialStep++;
                    tutorialOffset = -3;
                }
            } else if (tutorialStep > 6) {
                GameLib.setColor(0xffffff);
                GameLib.drawRectangle(550, 330, 670, 330);
            }

            if (tutorialStep == 7) {

                if (tutorialOffset < 0) {
                    drawTextId(LOADING_HINT_TXT_STORE, 1, 150 + (tutorialOffset * slideStep), 340, 20);
                    tutorialOffset++;
                } else {
                    drawTextId(LOADING_HINT_TXT_STORE, 1, 150, 340, 20);

                    if (animateValue(7, 1, 670, 340)) {
                        tutorialStep++;
                        tutorialOffset = -3;
                    }
                }

            } else if (tutorialStep > 7) {
                drawTextId(LOADING_HINT_TXT_STORE, 1, 150, 340, 20);
                animateValue(7, 1, 670, 340);
            }

            if (tutorialStep == 8) {

                if (tutorialOffset < 0) {
                    drawTextId(LOADING_HINT_TXT_STORE_2, 1, 150 + (tutorialOffset * slideStep), 370, 20);
                    tutorialOffset++;
                } else {
                    drawTextId(LOADING_HINT_TXT_STORE_2, 1, 150, 370, 20);

                    if (animateValue(8, 1, 670, 370)) {
                        tutorialStep++;
                        tutorialOffset = -3;
                    }
                }

            } else if (tutorialStep > 8) {
                drawTextId(LOADING_HINT_TXT_STORE_2, 1, 150, 370, 20);
                animateValue(8, 1, 670, 370);
            }

            // The last row uses font 0, so its palette is set here rather than with font 1 above.
            fonts[0].setPalette(1);

            if (tutorialStep == 9) {
                if (tutorialOffset < 0) {
                    drawTextId(LOADING_HINT_TXT, 0, 150 + (tutorialOffset * slideStep), 400, 20);
                    tutorialOffset++;
                } else {
                    drawTextId(LOADING_HINT_TXT, 0, 150, 400, 20);

                    if (animateValue(9, 0, 670, 400)) {
                        tutorialStep++;
                        tutorialOffset = -3;
                    }
                }

            } else if (tutorialStep > 9) {
                drawTextId(LOADING_HINT_TXT, 0, 150, 400, 20);
                animateValue(9, 0, 670, 400);
            }

            drawFrame2(1, !Flags.enabled);

            if (tutorialStep <= 9) {
                // Releasing select before all ten rows have finished skips the sequence.
                // tutorialStep 10 makes every row draw in its resting place, and phase 999 keeps
                // every phase-based part of the screen at its final position.
                if (GameLib.isKeyReleased(Flags.enabled ? 18 : 19)) {
                    SoundEffects.updateSound();
                    SoundEffects.playSound(11, 1, 1);
                    phase = 999;
                    tutorialStep = 10;
                    GameLib.resetKeys();

                    // The loop bound assumes currentPos and savedHints both hold at least 10
                    // entries.
                    for (int i = 0; i < 10; i++) {
                        currentPos[i] = savedHints[i];
                    }
                }
            }
        }
    }

    private static boolean isSelectPressed() {
        // Flags.enabled swaps which of keys 18 and 19 is select and which is back. Every other key
        // check in this class uses the same swap.
        return GameLib.isKeyPressed(Flags.enabled ? 18 : 19);
    }

    private static boolean isBackPressed() {
        return GameLib.isKeyPressed(Flags.enabled ? 19 : 18);
    }

    private static void handleTileAction() {
        sprites[30] = null;

        // hintShown suppresses the confirm sound for one call only, since it is cleared right
        // after.
        if (!hintShown) {
            SoundEffects.playSound(12, 1, 1);
        }

        hintShown = false;

        if (unlockFlags[slot] == 1) {
            // On the last entry of eventTable with altFlag set, the level is unloaded and focus
            // moves away instead of a stage starting.
            if (eventIndex == eventTable.length - 1 && altFlag) {
                unloadLevel();
                setFocus(8, 29);
            } else if (hasSpecial == 0) {
                baseMode = eventTable[eventIndex][1];
                comboCount2 = nextStage;

                // Staying in the same faction goes straight to state 51, with the slot taken from
                // backupBuffer. A different faction first unloads the level and records the new
                // faction as pending.
                if (currentFaction == eventTable[eventIndex][0]) {
                    slot = backupBuffer[comboCount2];
                    levelIndex = byteTableB[slot][0];
                    mode = itemCosts[levelIndex];
                    lastChoice = -1;
                    resetFlag = false;
                    setLastByte(51);
                } else {
                    unloadLevel();
                    currentFaction = eventTable[eventIndex][0];
                    pendingStage = currentFaction;
                    setLastByte(38);
                }
            } else {
                setLastByte(61);
            }
        } else {
            if (unlockFlags[slot] == 2) {
                resetStage();
            } else {
                unloadLevel();
                setFocus(8, 14);
            }
        }
    }

    private static void popState() {
        // The first history entry is never popped. The cursor of the level being left is reset, so
        // that level opens at 0 next time.
        if (focusIndex > 0) {
            cursorPositions[focusIndex] = 0;
            focusIndex--;
            currentEntry = history[focusIndex];
            firstRun = true;
            setLastByte(animationTable[currentEntry][0]);
        }
    }

    private static void resetCombo() {
        blinkOn = true;
        comboCount = 0;
    }

    private static boolean isComboReady() {
        // This is not ready right after resetCombo; comboCount must reach 9 elsewhere while
        // blinkOn stays set.
        return blinkOn && comboCount >= 9;
    }

    private static void readKeyDirection() {
        dialogResult = -1;

        // Select is checked first, so it wins when both keys are down. The result is 6 for select,
        // 7 for back and -1 for neither.
        if (GameLib.isKeyPressed(Flags.enabled ? 18 : 19)) {
            dialogResult = 6;
        } else {
            if (GameLib.isKeyPressed(Flags.enabled ? 19 : 18)) {
                dialogResult = 7;
            }
        }
    }

    private static void loadHints() {
        // Hints are chosen once; labels must be set to null to pick a new pair.
        if (labels == null) {
            labels = new String[2];

            int count = 0;
            int lastHint = -1;

            // pick two different random hints
            while (true) {
                int hint = GameLib.randomInRange(0, 9);

                // Comparing only with the previous pick is enough, because just two labels are
                // kept, so they always differ. hintTexts needs an entry for every value
                // randomInRange(0, 9) can return.
                if (lastHint != hint) {
                    labels[count++] = hintTexts[hint];
                    new StringBuffer().append("==> get current loading hints (").append(hint).append(")");

                    if (count == labels.length) {
                        break;
                    } else {
                        lastHint = hint;
                    }

                }
            }
        }
    }

    private static void drawSelectedInfo() {
        fonts[0].setPalette(0);

        if (screenId == 76) {
            drawLabel(formatMoney(gold), 0, 654, 80, 6);
            // heroNames holds the level 0-based. Adding 1 to the byte gives an int that is shown
            // starting from 1.
            drawLabel(new StringBuffer().append(GameLib.readString(180)).append(" ").append((heroNames[itemIndex]) + 1).toString(), 0, 654, 110, 6);
        } else {
            drawLabel(formatMoney(gold), 0, 664, 130, 6);

            // The "/TH" language puts an extra character between the label and the level.
            if (languageCode.equals("/TH")) {
                drawLabel(new StringBuffer().append(GameLib.readString(180)).append("\u00bf ").append((heroNames[itemIndex]) + 1).toString(), 0, 664, 160, 6);
            } else {
                drawLabel(new StringBuffer().append(GameLib.readString(180)).append(" ").append((heroNames[itemIndex]) + 1).toString(), 0, 664, 160, 6);
            }
        }
    }

    private static void handleMenuInput() {
        // While blinkOn is false the menu only navigates. Pressing 5, 11 or select sets blinkOn
        // and restarts the count that isComboReady waits for.
        if (!blinkOn) {
            if (GameLib.isKeyPressed(5) || GameLib.isKeyPressed(11) || GameLib.isKeyPressed(Flags.enabled ? 18 : 19)) {
                SoundEffects.playSound(12, 1, 1);
                resetCombo();
            } else if (GameLib.isKeyPressed(Flags.enabled ? 19 : 18)) {
                SoundEffects.playSound(10, 1, 1);
                fadeStep = 0;
                setLastByte(75);
            } else {
                // A negative keyState means held. Keys 1 or 8 move the cursor back and keys 2 or
                // 14 move it forward, both wrapping. The sound plays only when there is more than
                // one option.
                if (GameLib.keyState[1] >= 0 && GameLib.keyState[8] >= 0) {
                    if (GameLib.keyState[2] >= 0 && GameLib.keyState[14] >= 0) {
                    } else {
                        if (++menuCursor2 >= menuOptions.length) {
                            menuCursor2 = 0;
                        }

                        if (menuOptions.length > 1) {
                            SoundEffects.playSound(11, 1, 1);
                        }
                    }
                } else {
                    if (--menuCursor2 < 0) {
                        menuCursor2 = menuOptions.length - 1;
                    }

                    if (menuOptions.length > 1) {
                        SoundEffects.playSound(11, 1, 1);
                    }
                }
            }
        } else if (isComboReady()) {
            // 29 and 40 are the ids that the unit list and the upgrade list pass to drawOrbitMenu.
            // 27 falls through to state 75, and any other option does nothing.
            switch (menuOptions[menuCursor2]) {

                case 29:
                    lastSelectedUnit = itemIndex;
                    setLastByte(77);
                    screenOffset = 0;
                    return;
                case 40:
                    lastSelectedUnit = itemIndex;
                    setLastByte(78);
                    return;
                case 27:
                    break;
                default:
                    return;

            }
            setLastByte(75);
        }
    }

    private static void drawUnitList() {
        drawOrbitMenu(29);
        fonts[0].setPalette(3);
        drawTextId(spriteTable[itemIndex][4], 0, 348, 100, 3);

        final int cn = spriteTable.length - 1;
        // Shift binds looser than subtraction, so this is (854 - cn * 30) / 2 - 90. It centres the
        // icon strip, 30 px per icon, then moves it 90 px left. With 5 units, cn is 4 and the
        // first icon sits at 367 - 90 = 277.
        int sx = (854 - cn * 30 >> 1) - 90;

        sprites[31].drawFrame(GameLib.graphics, 0, 358, 150, 0);

        for (int i = 0; i < spriteTable.length; i++) {
            if (i == itemIndex) {
                sprites[31].drawFrame(GameLib.graphics, 5, sx, 149, 0);
            }

            GameLib.graphics.setColor(0xf8d000);

            if (isLevelReached(i) && !isFlagSet3(i)) {
                sprites[31].drawFrame(GameLib.graphics, 7, sx, 150, 0);
            } else {
                sprites[31].drawFrame(GameLib.graphics, 6, sx, 150, 0);
                sprites[32].setPalette(frameTable[i][0]);
                sprites[32].drawFrame(GameLib.graphics, 0, sx - 1, 150, 0);
            }

            sx += 30;
        }

        if (menuCursor4 <= -1) {
            renderer.drawEffect(GameLib.graphics, sprites[40], 14, 15, 158, GameLayout.menuArrowY + 83, 0, -3, 0, 0, false);
            renderer.drawEffect(GameLib.graphics, sprites[40], 18, 19, 548, GameLayout.menuArrowY + 83, 0, -4, 0, 0, false);
        }

        fonts[1].setPalette(0);

        if (!isFlagSet3(itemIndex)) {
            if (menuCursor4 < 0) {
                fonts[0].setPalette(0);
                drawLabel(formatMoney(spriteTable[itemIndex][3]), 0, 280, 170, 20);
            }

            drawSelectedInfo();
        } else {
            int xPos = 2 + GameLayout.screenHeight;
            int yPos = 70;
            final int linesPerPage = 6;
            final int topY = 180;

            int shopState = 0;
            sprites[31].drawFrame(GameLib.graphics, 1, xPos, yPos, 0);

            if (frameTable[itemIndex].length > linesPerPage) {
                renderer.drawEffect(GameLib.graphics, sprites[40], 12, 13, 691, 370, 0, -2, 0, 0, false);
                renderer.drawEffect(GameLib.graphics, sprites[40], 16, 17, 691, 110, 0, -1, 0, 0, false);
            }

            yPos = topY;
            // With fewer than six entries the whole list is shown. Otherwise three pairs are shown
            // from abilityScroll, and they may run past the end and wrap.
            int maxItems = frameTable[itemIndex].length < linesPerPage ? frameTable[itemIndex].length : abilityScroll + linesPerPage;

            // entries come in pairs, one row per pair
            for (int i = abilityScroll; i < maxItems; i += 2) {
                // Indices past the end wrap to the start, so a scrolled page still shows three
                // rows. With 8 entries and abilityScroll 6, the rows use entries 6, 0 and 2.
                shopState = i >= frameTable[itemIndex].length ? (i - frameTable[itemIndex].length) : i;
                sprites[32].setPalette(frameTable[itemIndex][shopState]);

                // listOffset counts pairs while shopState counts entries, hence the doubling. The
                // touch zone below reports shopState >> 1 in the same pair units.
                if ((listOffset << 1) == shopState) {
                    sprites[32].drawFrame(GameLib.graphics, 2, 689, yPos, 0);
                } else {
                    sprites[32].drawFrame(GameLib.graphics, 1, 689, yPos, 0);
                }

                GameLib.setColor(0xaaaaaa);
                GameLib.fillRegion(GameLayout.bubbleOffsetY + 681, (yPos + GameLayout.markerOffsetY) - 5, GameLayout.markerWidth + 17, GameLayout.markerHeight + 9);
                renderer.addTouchZone(GameLayout.bubbleOffsetY + 681, (yPos + GameLayout.markerOffsetY) - 5, GameLayout.markerWidth + 17, GameLayout.markerHeight + 9, 5, shopState >> 1, 0);
                yPos += 60;
            }
        }

        drawStatBars((int[][]) null);

        if (menuCursor4 > -1) {
            GameLib.setFillColor(0xfffbbd15);
            GameLib.drawClippedRect(GameLib.graphics, 0, 200, 854, 80);
            GameLib.setColor(0xdbcb8b);
            GameLib.fillRegion(0, 200, 853, 80);
            GameLib.fillRegion(1, 201, 851, 78);
            fonts[0].setPalette(1);
            drawScrollingText(GameLib.graphics, GameLib.readString(menuCursor4), 0, 427, 240, 814, 480, 3);

            if (purchaseMode == 1) {
                renderer.drawEffect(GameLib.graphics, sprites[40], 0, 1, 40, 445, 0, -7, 0, 0, true);
                drawFrame2(7, !Flags.enabled);
            } else {
                drawFrame2(1, !Flags.enabled);
            }
        } else {
            if (isFlagSet3(itemIndex)) {
                drawFrame2(0, !Flags.enabled);
            } else {
                renderer.drawEffect(GameLib.graphics, sprites[40], 10, 11, 814, 445, 0, -6, 0, 0, true);
            }
            drawFrame2(0, Flags.enabled);

        }

        if (menuCursor4 < 0) {
            if (GameLib.isKeyPressed(Flags.enabled ? 18 : 19)) {
                if (isFlagSet3(itemIndex)) {
                    // Confirming an owned unit stores its chosen pair in menuItemsAlt. Leaving or
                    // switching units copies menuItemsAlt back over itemList, which drops an
                    // unconfirmed choice.
                    menuItemsAlt[itemIndex].deathCount = itemList[itemIndex].deathCount;
                    setLastByte(76);
                } else {
                    boolean canAfford = gold >= spriteTable[itemIndex][3];

                    // The dialog text depends on state: 444 when isLevelReached holds, 436 to
                    // confirm when gold covers the price, and 33 otherwise. Only mode 1 can buy.
                    if (isLevelReached(itemIndex)) {
                        purchaseMode = 3;
                        menuCursor4 = 444;
                        SoundEffects.playSound(28, 1, 1);
                    } else if (canAfford) {
                        purchaseMode = 1;
                        menuCursor4 = 436;
                        SoundEffects.playSound(12, 1, 1);
                    } else {
                        purchaseMode = 2;
                        menuCursor4 = 33;
                        SoundEffects.playSound(28, 1, 1);
                    }

                    renderer.commit();
                }
            } else if (GameLib.isKeyPressed(Flags.enabled ? 19 : 18) && screenOffset == 0) {
                itemIndex = lastSelectedUnit;
                itemList[itemIndex].deathCount = menuItemsAlt[itemIndex].deathCount;
                SoundEffects.playSound(10, 1, 1);
                setLastByte(76);
            } else if (GameLib.keyState[3] >= 0 && GameLib.keyState[10] >= 0) {
                if (GameLib.keyState[4] >= 0 && GameLib.keyState[12] >= 0) {
                    if (GameLib.keyState[1] < 0 || GameLib.keyState[8] < 0) {
                        if (isFlagSet3(itemIndex)) {
                            if ((frameTable[itemIndex].length >> 1) > 1) {
                                SoundEffects.playSound(11, 1, 1);
                            }

                            // abilityScroll moves a whole pair and wraps, e.g. from 0 to length -
                            // 2.
                            abilityScroll -= 2;

                            if (abilityScroll < 0) {
                                abilityScroll = frameTable[itemIndex].length - 2;
                            }

                            renderer.commit();
                        }
                    } else if (GameLib.keyState[2] < 0 || GameLib.keyState[14] < 0) {
                        if ((frameTable[itemIndex].length >> 1) > 1) {
                            SoundEffects.playSound(11, 1, 1);
                        }

                        if (isFlagSet3(itemIndex)) {
                            abilityScroll += 2;

                            if (abilityScroll > (frameTable[itemIndex].length - 2)) {
                                abilityScroll = 0;
                            }

                            renderer.commit();
                        }
                    }
                } else {
                    itemList[itemIndex].deathCount = menuItemsAlt[itemIndex].deathCount;

                    if (++itemIndex >= spriteTable.length) {
                        itemIndex = 0;
                    }

                    // The new unit slides in from 854 px to the right; -854 below slides it in
                    // from the left.
                    screenOffset = 854;

                    if (spriteTable.length > 1) {
                        SoundEffects.playSound(11, 1, 1);
                    }

                    listOffset = itemList[itemIndex].deathCount;
                    abilityScroll = 0;
                    renderer.commit();
                }
            } else {
                itemList[itemIndex].deathCount = menuItemsAlt[itemIndex].deathCount;

                if (--itemIndex < 0) {
                    itemIndex = spriteTable.length - 1;
                }

                screenOffset = -854;

                if (spriteTable.length > 1) {
                    SoundEffects.playSound(11, 1, 1);
                }

                listOffset = itemList[itemIndex].deathCount;
                renderer.commit();
                abilityScroll = 0;
            }
        } else if (isSelectPressed()) {
            if (purchaseMode == 1) {
                SoundEffects.playSound(12, 1, 1);
            } else {
                SoundEffects.playSound(10, 1, 1);
            }

            if (purchaseMode == 1) {
                // The compound assignment narrows the result to short, so only unit indices 0 to
                // 15 can be recorded as bought; a higher index sets no bit.
                flagBits3 |= (1 << itemIndex);
                // The price was checked against gold when the dialog opened.
                gold -= spriteTable[itemIndex][3];
                lastSelectedUnit = itemIndex;
                saveGame();
            }

            menuCursor4 = -1;
        } else if (isBackPressed()) {
            if (purchaseMode == 1) {
                SoundEffects.playSound(10, 1, 1);
                menuCursor4 = -1;
            }
        }
    }

    private static void drawUpgradeList() {
        byte upgradeLevel = heroNames[itemIndex];
        drawOrbitMenu(40);
        fonts[0].setPalette(3);
        drawTextId(spriteTable[itemIndex][4], 0, 348, 100, 3);

        final int cn = spriteTable.length - 1;
        int sx = (854 - cn * 30 >> 1) - 90;

        sprites[31].drawFrame(GameLib.graphics, 0, 358, 150, 0);

        for (int i = 0; i < spriteTable.length; i++) {
            if (i == itemIndex) {
                sprites[31].drawFrame(GameLib.graphics, 5, sx, 149, 0);
            }

            GameLib.graphics.setColor(0xf8d000);

            if (isLevelReached(i) && !isFlagSet3(i)) {
                sprites[31].drawFrame(GameLib.graphics, 7, sx, 150, 0);
            } else {
                sprites[31].drawFrame(GameLib.graphics, 6, sx, 150, 0);
                sprites[32].setPalette(frameTable[i][0]);
                sprites[32].drawFrame(GameLib.graphics, 0, sx - 1, 150, 0);
            }

            sx += 30;
        }

        if (menuCursor4 <= -1) {
            renderer.drawEffect(GameLib.graphics, sprites[40], 14, 15, 158, GameLayout.menuArrowY + 80, 0, -3, 0, 0, true);
            renderer.drawEffect(GameLib.graphics, sprites[40], 18, 19, 548, GameLayout.menuArrowY + 80, 0, -4, 0, 0, true);
        }

        // Upgrade stats are passed only for owned units.
        drawStatBars(isFlagSet3(itemIndex) ? animFrames[itemIndex] : null);

        if (menuCursor4 < 0) {
            // At the top level (upgradeLevels - 1) no price is shown and buying is refused.
            if (isFlagSet3(itemIndex) && upgradeLevel < upgradeLevels - 1) {
                fonts[0].setPalette(0);
                drawLabel(formatMoney(animFrames[itemIndex][upgradeLevel][2]), 0, 280, 170, 20);
            }
        }

        drawSelectedInfo();

        if (menuCursor4 > -1) {
            GameLib.setFillColor(0xfffbbd15);
            GameLib.drawClippedRect(GameLib.graphics, 0, 200, 854, 80);
            GameLib.setColor(0xdbcb8b);
            GameLib.fillRegion(0, 200, 853, 80);
            GameLib.fillRegion(1, 201, 851, 78);
            fonts[0].setPalette(1);
            drawScrollingText(GameLib.graphics, GameLib.readString(menuCursor4), 0, 427, 240, 814, 480, 3);

            if (purchaseMode == 1) {
                renderer.drawEffect(GameLib.graphics, sprites[40], 0, 1, 40, 445, 0, -7, 0, 0, true);
                drawFrame2(7, !Flags.enabled);
            } else {
                drawFrame2(1, !Flags.enabled);
            }
        } else {
            if (isFlagSet3(itemIndex) && upgradeLevel < upgradeLevels - 1) {
                renderer.drawEffect(GameLib.graphics, sprites[40], 8, 9, GameLayout.dropOffsetY + 829, GameLayout.landOffsetX + 455, 0, -6, 0, 0, false);
            }

            drawFrame2(2, Flags.enabled);
        }

        if (menuCursor4 >= 0) {
            if (purchaseMode == 1) {

                if (isSelectPressed()) {
                    SoundEffects.playSound(12, 1, 1);
                    itemList[itemIndex].bonusHealth = menuItemsAlt[itemIndex].bonusHealth;
                    itemList[itemIndex].statusFlags = menuItemsAlt[itemIndex].statusFlags;
                    itemList[itemIndex].accelRate = menuItemsAlt[itemIndex].accelRate;
                    // The preview copies in menuItemsAlt become the unit's real stats. Lengths
                    // come from the source arrays, so each array in itemList must be at least as
                    // long.
                    System.arraycopy(menuItemsAlt[itemIndex].segmentLengths, 0, itemList[itemIndex].segmentLengths, 0, menuItemsAlt[itemIndex].segmentLengths.length);
                    System.arraycopy(menuItemsAlt[itemIndex].attackStats, 0, itemList[itemIndex].attackStats, 0, menuItemsAlt[itemIndex].attackStats.length);
                    System.arraycopy(menuItemsAlt[itemIndex].laneLimits, 0, itemList[itemIndex].laneLimits, 0, menuItemsAlt[itemIndex].laneLimits.length);
                    // upgradeLevel was read from heroNames before this increment, so the gold
                    // deducted below is the price of the level just bought, not of the next one.
                    heroNames[itemIndex]++;
                    gold -= animFrames[itemIndex][upgradeLevel][2];
                    itemList[itemIndex].refresh(itemIndex);
                    saveGame();
                    SoundEffects.playSound(12, 1, 1);
                    menuCursor4 = -1;
                } else {
                    if (isBackPressed()) {
                        SoundEffects.playSound(10, 1, 1);
                        menuCursor4 = -1;
                    }
                }
            } else {
                if (isSelectPressed()) {
                    SoundEffects.playSound(12, 1, 1);
                    menuCursor4 = -1;
                }
            }
        } else if (isFlagSet3(itemIndex) && GameLib.isKeyPressed(Flags.enabled ? 18 : 19)) {
            if (upgradeLevel < upgradeLevels - 1) {
                SoundEffects.playSound(12, 1, 1);

                final boolean canAfford = gold >= animFrames[itemIndex][upgradeLevel][2];

                if (canAfford) {
                    purchaseMode = 1;
                    menuCursor4 = 437;
                } else {
                    purchaseMode = 2;
                    menuCursor4 = 33;
                }
            }
        } else if (GameLib.isKeyPressed(Flags.enabled ? 19 : 18) && screenOffset == 0) {
            SoundEffects.playSound(10, 1, 1);
            itemIndex = lastSelectedUnit;
            setLastByte(76);
        } else if ((GameLib.keyState[3] >= 0 && GameLib.keyState[10] >= 0)) {
            if (GameLib.keyState[4] < 0 || GameLib.keyState[12] < 0) {
                if (++itemIndex >= spriteTable.length) {
                    itemIndex = 0;
                }

                screenOffset = 854;

                if (spriteTable.length > 1) {
                    SoundEffects.playSound(11, 1, 1);
                }
            }
        }
        else {
            if (--itemIndex < 0) {
                itemIndex = spriteTable.length - 1;
            }

            screenOffset = -854;

            if (spriteTable.length > 1) {
                SoundEffects.playSound(11, 1, 1);
            }
        }
    }

}
