/*
 * Runs the game's screen-level state: it starts the 400x240 display and allocates sprite storage,
 * resets career progress, moves through stages and track sections, places the player for a new
 * race, and draws HUD panels, frames, bars and road strips. Nearly all state is held in static
 * fields that every method shares, so the order of calls matters. initGame sets defaults and then
 * calls resetState. loadLevel reads activeUnitIndex, spawnOffset and currentTrack, which must be
 * set before it runs. finishSection moves modeIndex and currentEntry forward through cellLayout
 * and frameTable. Money and percentage text follows languageSuffix.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public final class GameScreen extends GameCanvas implements GameListener, TrackerCallback {
    static int screenId;
    static int stepIndex;
    static int sceneIndex;
    static boolean inputEnabled;
    static boolean soundOn;
    static boolean autoPlay;
    static boolean hasSelection;
    static boolean hasPendingTurn;
    static int selectedUnit;
    static int difficulty;
    static boolean backPressed;
    static int frameCounter2;
    static boolean isIntro;
    static boolean canPlay;
    static boolean levelLoaded;
    static int angle;
    static int cursorX;
    static int activeSprite;
    static Sprite[] sprites;
    static Sprite[] buttons;
    static int[] spriteData;
    static short[] pageIndexes;
    static Sprite[] buttonSprites;
    static int flashTimer;
    static boolean isShaking;
    static int bgmId;
    static short bonusScore;
    static int animSpeed;
    static boolean hasBadge;
    static boolean localized;
    static boolean vibrateOn;
    static boolean hasPointer;
    static byte autoSaveSlot;
    static byte cheatMode;
    static int stateFlags;
    static int bufferLength;
    static int cameraTilt;
    static int cameraStart;
    static int cursorX2;
    static int cameraLag;
    static boolean cameraLocked;
    static boolean isHolding;
    static int maxDelay;
    static int delayA;
    static boolean isCheat;
    static int bonusX;
    static int bonusY;
    static byte cellCount;
    static int entityCount;
    static byte[] cornerTypesA;
    static byte[] cornerTypesB;
    static short[] rowCounts;
    static short[] entityOffset;
    static boolean[] entityFlipped;
    static byte[] entityData;
    static boolean levelReady;
    static int baseDelay;
    static int delayB;
    static int drawIndex;
    static int colorA;
    static int colorB;
    static int currentTrack;
    static int[][] edgeTable;
    static int camZ2;
    static int[] entityType;
    static int[] entityBase;
    static byte[] sectionTypes;
    static byte[][] routeTable;
    static boolean sectionChanged;
    static boolean tourComplete;
    static int[] entityStats;
    static int hitX;
    static int hitY;
    static byte[] frameTable;
    static int maxPathIndex;
    static int modeIndex;
    static int[] entityTileIndex;
    static int[] entityHeights;
    static short[] exitX;
    static short[] exitY;
    static short[][] pathX;
    static short[][] pathY;
    static short[] nodeWidths;
    static byte[] terrainTypes;
    static int pendingX;
    static boolean isRunning;
    static int frameCounter3;
    static int tickCount2;
    static int targetAngle2;
    static int flashTimer2;
    static boolean hasHit;
    static int[] segmentX;
    static int[] segmentY;
    static int[] segmentLen;
    static Vehicle player;
    static Vehicle[] enemies;
    static boolean isActive;
    static int shootCooldown;
    static int reloadCooldown;
    static Vehicle[] actors;
    static Vehicle boss;
    static int clipLeft;
    static int clipDelay;
    static int clipTop;
    static int clipRight;
    static int clipActive;
    static int clipBottom;
    static int[] cursorPath;
    static boolean hasSubItems;
    static int gameStarted;
    static int hudSubMode;
    static int frameSkip;
    private static int[] palette;
    private static int fadeAlpha3;
    private static int barY;
    public static boolean cheatsEnabled;
    private static String fontName;
    private static short[] glyphData;
    private static int labelWidth;
    private static int fontStyle;
    private static int lineHeight;
    /**
     * Read-only lookup tables indexed by mode or slot elsewhere; their entries are fixed at class
     * load and never written here.
     */
    static final int[] hudOffsets = {44, 43, 44, 52, 42};
    static final int[] altMenuIds = {42, 191, 76, 46, 77};
    /**
     * One row per stage: column 0 is compared with selectedUnit and column 1 with bonus in
     * finishSection, so the row count (9) sets how many stages a tour has.
     */
    static final int[][] cellLayout = {{1, 1}, {0, 1}, {2, 1}, {3, 1}, {0, 2}, {1, 2}, {2, 2}, {4, 1}, {4, 2}};
    static final int[] soundIds = {203, 80, 81, 79, 183, 9, 83};
    static final int[] iconIds = {1, 6, 3, 137, 7, 14};
    static final int[] itemsV = {1, 3, 137, 7, 14};
    static long lastTick = -10L;
    /**
     * Language code checked by string equality in formatMoney, formatPercent and resetState;
     * initGame resets it to "/EN" before resetState, so a fresh game always starts unlocalized.
     */
    static String languageSuffix = "/EN";
    static byte[][] dataChunks;
    static boolean firstRun;
    static int[] valueTableA;
    static int[] valueTableB;
    static boolean[] actorActive;
    static int renderMode;
    static boolean isReady;
    static int currentSection;
    static int previousSection;
    static int currentEntry;
    static int bonus;
    static int currentPhase;
    static int lastHitX;
    static int focusRow;
    static int activeUnitIndex;
    static int spawnOffset;
    static byte[][] cellStates;
    static int[][] cellScores;
    static boolean tourEnded;
    static int[] iconSizes;
    static int iconOffsetX;
    static int iconOffsetY;
    static boolean isWaiting;
    static int bonusCount;
    static boolean keepState;
    static int defaultSep;
    static int commaSep;
    static int dotSep;
    static int offsetOriginX;
    static int offsetOriginY;
    static int startX;
    static int startY;
    static boolean hasBonus2;
    static boolean cutsceneActive;
    static byte clearedBits;
    static byte flagsB;
    static byte doneBits;
    static byte extraLives;
    static byte flagsE;
    static byte[] cellFlags;
    private static int paletteIndex2;
    private static int[] paletteIndices;
    private static int leftBound;
    private static int altSlot;
    private static int lastDirection;
    public static boolean audioOn;
    public static boolean isPaletteDirty;

    /**
     * Draws the panel at every call but reveals its contents in stages as stepIndex grows: nothing
     * more below 50, the icon from 50, and the message text only from 150 and only when messageId
     * is non-negative.
     */
    static void drawHud(int iconId, int messageId, int y) {
        drawPanel(y);
        if (stepIndex < 50) {
            return;
        }
        // Resets the first HUD sprite to frame 0 before the icon is drawn.
        buttonSprites[0].setFrame(0);
        if (iconId >= 0) {
            drawIconAt(iconId, 0, 9, y + 10, 6);
        }
        if (stepIndex >= 150 && messageId >= 0) {
            drawText(graphics, getText(messageId), 1, 11, y + 22, 378, 130, 20);
        }
    }

    static void setClipRect(int left, int top, int right, int bottom) {
        // A new rectangle replaces the current one only when no clip delay is pending or the new
        // bottom edge is at or below the stored one; otherwise the call is ignored.
        if (clipDelay <= 0 || clipBottom <= bottom) {
            clipLeft = left;
            clipTop = top;
            clipRight = right;
            clipBottom = bottom;
            clipActive = 1;
            // The delay counter is loaded from the left value, so a non-positive left leaves later
            // calls free to replace the rectangle at once.
            clipDelay = left;
            // The start effect is only triggered when hasPointer is set.
            if (hasPointer) {
                startEffect(left);
            }
        }
    }

    /**
     * Draws a 4-pixel-high bar of the given width: a base fill, a grey part up to the smaller of
     * value and max, then the gap between them in a colour that shows which one is larger.
     */
    private static void drawBar(int x, int y, int value, int max, int width) {
        int diff = max - value;
        int barColor;
        // Over the limit, the grey part stops at max and the excess gets the over colour. For
        // example, value 70 and max 50 give grey 50 wide and 20 more in that colour.
        if (value > max) {
            barColor = 16711680;
            diff = value - max;
        } else {
            // At or under the limit, grey covers value and the shortfall is drawn after it. For
            // example, value 30 and max 50 give grey 30 wide, then 20 in the under colour.
            max = value;
            barColor = 65280;
        }
        setDrawColor(0);
        fillRect(x, y, width, 4);
        setDrawColor(10526880);
        fillRect(x, y, max, 4);
        // Skipped when value equals max, so no zero-width rectangle is filled.
        if (diff > 0) {
            setDrawColor(barColor);
            fillRect(x + max, y, diff, 4);
        }
    }

    /**
     * Draws a rectangle with clipped corners in two colours: c1 traces the inner outline plus four
     * corner dots one pixel in, and c2 draws a second outline one pixel outside, an inset one
     * pixel inside, and the four outer corner pixels.
     */
    static void drawFrame(int x, int y, int w, int h, int c1, int c2) {
        graphics.setColor(c1);
        drawLine(graphics, x + 1, y + 1, x + 1, y + 1);
        drawLine(graphics, (x + w) - 1, y + 1, (x + w) - 1, y + 1);
        drawLine(graphics, x + 1, (y + h) - 1, x + 1, (y + h) - 1);
        drawLine(graphics, (x + w) - 1, (y + h) - 1, (x + w) - 1, (y + h) - 1);
        drawLine(graphics, x + 1, y, (x + w) - 1, y);
        drawLine(graphics, x + 1, y + h, (x + w) - 1, y + h);
        drawLine(graphics, x, y + 1, x, (y + h) - 1);
        drawLine(graphics, x + w, y + 1, x + w, (y + h) - 1);
        // The c2 pass runs after c1, so where the two overlap, c2 pixels are the ones left
        // visible.
        graphics.setColor(c2);
        drawLine(graphics, x + 1, y - 1, (x + w) - 1, y - 1);
        drawLine(graphics, x + 1, y + h + 1, (x + w) - 1, y + h + 1);
        drawLine(graphics, x - 1, y + 1, x - 1, (y + h) - 1);
        drawLine(graphics, x + w + 1, y + 1, x + w + 1, (y + h) - 1);
        drawLine(graphics, x + 2, y + 1, (x + w) - 2, y + 1);
        drawLine(graphics, x + 2, (y + h) - 1, (x + w) - 2, (y + h) - 1);
        drawLine(graphics, x + 1, y + 2, x + 1, (y + h) - 2);
        drawLine(graphics, (x + w) - 1, y + 2, (x + w) - 1, (y + h) - 2);
        drawLine(graphics, x, y, x, y);
        drawLine(graphics, x + w, y, x + w, y);
        drawLine(graphics, x, y + h, x, y + h);
        drawLine(graphics, x + w, y + h, x + w, y + h);
    }

    /**
     * Records a new target angle and sets bit 0x1000 in stateFlags so later code knows a target is
     * pending; loadLevel clears the whole flag word at race start.
     */
    static void setTargetAngle(int target, boolean flash) {
        stateFlags |= 0x1000;
        targetAngle2 = target;
        if (flash) {
            stateFlags |= 0x1000;
            // The flash lasts a fixed 800/1000 of a second once converted through toFixed.
            flashTimer2 = toFixed(800) / 1000;
        }
    }

    /**
     * Runs when a section ends. A skipped section that is not the last unit on the current route
     * only leaves and resets it. Otherwise the section may be torn down and prepared again, and
     * during a tour the player may advance to the next entry or stage before the section is set up
     * and started again.
     */
    static void finishSection(boolean skipped) {
        // The last byte of routeTable[currentSection] marks the route's final unit, so skipping is
        // only cut short before that unit is reached.
        if (skipped && activeUnitIndex != routeTable[currentSection][routeTable[currentSection].length - 1]) {
            leaveSection();
            resetSectionState();
        } else {
            // keepState keeps the current section alive. It is also kept for the one case of a
            // selection in mode 0 on entry 2.
            if (!keepState && (!hasSelection || modeIndex != 0 || currentEntry != 2)) {
                leaveSection();
                resetSectionState();
                prepareSection();
                cutsceneActive = false;
            }
            // Stored before currentSection can change, so the save and unlock calls below act on
            // the section just finished.
            previousSection = currentSection;
            // Progress only counts while a selection is active, bonus matches the current stage's
            // column-1 value, and the section type is 1.
            if (hasSelection && bonus == cellLayout[modeIndex][1] && sectionTypes[currentSection] == 1) {
                // An unset entry (resetState leaves -1) is raised to 1 so frameTable is indexed
                // from its first real entry.
                if (currentEntry <= 0) {
                    currentEntry = 1;
                }
                if (cellLayout[modeIndex][0] == selectedUnit && frameTable[currentEntry] == currentSection) {
                    // Ends the tour only on the last cellLayout row once currentEntry has reached
                    // maxPathIndex; on earlier rows the else branch moves forward.
                    if (modeIndex >= cellLayout.length - 1
                            && (modeIndex != cellLayout.length - 1 || currentEntry >= maxPathIndex)) {
                        // last entry of the last stage reached
                        if (modeIndex == cellLayout.length - 1 && currentEntry == maxPathIndex) {
                            tourComplete = true;
                            tourEnded = true;
                            sectionChanged = true;
                        }
                    } else {
                        // Moves to the next entry in the stage; after the last entry it moves to
                        // the next stage's row, reloads it, resets bonus from column 1 and
                        // restarts at entry 1.
                        if (currentEntry < maxPathIndex) {
                            currentEntry++;
                        } else if (modeIndex < cellLayout.length - 1) {
                            modeIndex++;
                            if (hasPendingTurn) {
                                hasPendingTurn = false;
                            }
                            loadStage(modeIndex);
                            bonus = cellLayout[modeIndex][1];
                            currentEntry = 1;
                            // The track is only reloaded when the selected unit matches the new
                            // stage's column-0 unit.
                            if (selectedUnit == cellLayout[modeIndex][0]) {
                                loadTrack(selectedUnit, bonus);
                            }
                        }
                        currentPhase = currentEntry;
                        // frameTable maps each entry number to the section it plays, so
                        // currentSection follows currentEntry.
                        currentSection = frameTable[currentEntry];
                        // Saving is skipped when gameStarted is 1; unlocking and refreshing
                        // progress happen either way.
                        if (gameStarted != 1) {
                            saveSection(previousSection);
                        }
                        unlockSection(previousSection);
                        refreshProgress();
                        sectionChanged = true;
                    }
                }
            }
            // Reached on every non-skipped path, so the current section is always set up and
            // started again, whether or not it advanced.
            setupSection(selectedUnit, currentSection);
            startSection(false);
        }
    }

    /**
     * Stores the array reference as given and clears the sub-item flag, so any earlier sub-item
     * state is dropped when the path changes.
     */
    static void setCursorPath(int[] path) {
        cursorPath = path;
        hasSubItems = false;
    }

    /**
     * Turns a distance into an index along the entity's node, using distance + 9 as the start. A
     * negative start gives 0; otherwise it is scaled by toFixed(width + 2) divided by (20 +
     * rowCounts[entity]) through fixed point and capped at nodeWidths[entity].
     */
    static final int getEntityProgress(int entity, int distance) {
        int dist = distance + 10;
        int result = dist - 1;
        if (result < 0) {
            result = 0;
        } else {
            short x = rowCounts[entity];
            int progress = 20 + x;
            // The fixed-point ratio is divided before the multiply, so its integer remainder is
            // dropped before scaling.
            result = fromFixed(result * (toFixed(nodeWidths[entity] + 2) / progress));
            if (result > nodeWidths[entity]) {
                result = nodeWidths[entity];
            }
        }
        return result;
    }

    /**
     * Picks a tile frame. An explicit animId uses that animation's current frame. Otherwise a
     * clear bit 15 in layoutData means the low 15 bits are the frame itself.
     */
    public static int getTileFrame(int spriteType, int layoutData, int animId) {
        int index;
        if (animId != -1) {
            int frameCount = buttons[spriteType].getFrameCount(animId);
            // frameCounter3 modulo the frame count loops the animation; loadLevel resets the
            // counter to 0, so every animation restarts at its first frame in a new race.
            index = buttons[spriteType].getFrame(animId, frameCounter3 % frameCount);
        } else if (layoutData >> 15 == 0) {
            index = layoutData & 32767;
        } else {
            // high bit set: the low bits name an animation whose current frame is used
            int tileId = layoutData & 32767;
            int frameCount = buttons[spriteType].getFrameCount(tileId);
            index = buttons[spriteType].getFrame(tileId, frameCounter3 % frameCount);
        }
        return index;
    }

    static int getTileOf(Vehicle v) {
        return computeOffset(v);
    }

    /**
     * Formats a signed amount as currency text using the rules of the current language. These set
     * the separator, whether only numbers of five or more digits are grouped, whether a space is
     * used, and which side of the number the dollar sign goes on.
     */
    static String formatMoney(int amount) {
        boolean symbolFirst = true;
        boolean positive = amount >= 0;
        // Only the magnitude is grouped; the sign is added in front at the end as "- ".
        String value = String.valueOf(abs(amount));
        int thousandsSeparator = defaultSep;
        boolean groupLongOnly;
        boolean spaced;
        if (languageSuffix.equals("/EN")) {
            thousandsSeparator = commaSep;
            groupLongOnly = false;
            spaced = false;
        } else if (languageSuffix.equals("/DE") || languageSuffix.equals("/GE") || languageSuffix.equals("/IT")) {
            thousandsSeparator = dotSep;
            groupLongOnly = false;
            spaced = true;
            symbolFirst = false;
        } else if (languageSuffix.equals("/ES") || languageSuffix.equals("/SP")) {
            groupLongOnly = true;
            spaced = false;
        } else if (languageSuffix.equals("/FR")) {
            groupLongOnly = true;
            spaced = true;
            symbolFirst = false;
        } else if (languageSuffix.equals("/PL")) {
            groupLongOnly = false;
            spaced = false;
            symbolFirst = false;
        } else if (languageSuffix.equals("/BR")) {
            thousandsSeparator = dotSep;
            groupLongOnly = false;
            spaced = false;
        } else if (languageSuffix.equals("/RU") || languageSuffix.equals("/CZ")) {
            groupLongOnly = true;
            spaced = true;
            symbolFirst = false;
        } else if (languageSuffix.equals("/TR")) {
            thousandsSeparator = dotSep;
            groupLongOnly = false;
            spaced = false;
            symbolFirst = false;
        } else if (languageSuffix.equals("/SC")) {
            groupLongOnly = false;
            spaced = false;
        } else {
            groupLongOnly = false;
            spaced = false;
            symbolFirst = false;
        }
        // some languages only group numbers with five or more digits
        if (!groupLongOnly || value.length() >= 5) {
            // Walks from the right in steps of three digits, putting each group in front of what
            // is built so far. For example, in /EN 1234567 gives "567", then "234,567", then
            // "1,234,567", and the result is "$1,234,567".
            int remaining = value.length();
            String formatted = "";
            for (; remaining > 0; remaining -= 3) {
                String sep = " ";
                // The separator character is picked by comparing field values; any value other
                // than dotSep or commaSep gives a space.
                if (thousandsSeparator == dotSep) {
                    sep = ".";
                } else if (thousandsSeparator == commaSep) {
                    sep = ",";
                }
                if (!groupLongOnly || (groupLongOnly && value.length() >= 5)) {
                    if (remaining != value.length()) {
                        formatted = new StringBuffer().append(sep).append(formatted).toString();
                    }
                    // The start index is clamped to 0 so the leftmost group can be shorter than
                    // three digits.
                    formatted = new StringBuffer().append(value.substring(remaining - 3 < 0 ? 0 : remaining - 3, remaining))
                            .append(formatted).toString();
                }
            }
            value = formatted;
        }
        String value2;
        // For example, in /FR 1234 has fewer than five digits, so it stays ungrouped and becomes
        // "1234 $"; in /DE 1234 becomes "1.234 $".
        if (symbolFirst) {
            if (spaced) {
                value2 = new StringBuffer().append("$ ").append(value).toString();
            } else {
                value2 = new StringBuffer().append("$").append(value).toString();
            }
        } else if (spaced) {
            value2 = new StringBuffer().append(value).append(" $").toString();
        } else {
            value2 = new StringBuffer().append(value).append("$").toString();
        }
        if (!positive) {
            return new StringBuffer().append("- ").append(value2).toString();
        }
        return value2;
    }

    /**
     * Opens the 400x240 display, allocates the fixed-size sprite tables, resets options to their
     * defaults and clears all career progress; prepareResources runs after the sprite buffer is
     * shared so it can fill it.
     */
    static void initGame() {
        Display2.start(appContext, Layout.mainScreen, 400, 240);
        setEncoding("UTF-8");
        clearResetFlags();
        isCheat = false;
        resetScroll();
        flashTimer = 0;
        isShaking = false;
        buttons = new Sprite[242];
        sprites = new Sprite[53];
        buttonSprites = new Sprite[3];
        spriteData = new int[41000];
        // The sprite class and this screen share one data array, so anything written through
        // Sprite.dataBuffer shows up in spriteData.
        Sprite.dataBuffer = spriteData;
        prepareResources();
        languageSuffix = "/EN";
        soundOn = false;
        vibrateOn = false;
        hasPointer = false;
        cheatsEnabled = false;
        firstRun = true;
        resetState();
    }

    /**
     * Converts world coordinates to screen coordinates by subtracting the offset origin before
     * outlining; fillRectOffset does the same for fills.
     */
    static void drawRectOffset(int x, int y, int w, int h) {
        drawRectangle(graphics, x - offsetOriginX, y - offsetOriginY, w, h);
    }

    static final void drawSegment(int x, int y, int w, int h, int colorA2, int colorB2) {
        drawSegmentCore(x, y, w, h, colorA2, colorB2, false);
    }

    /**
     * Draws one road strip between rows laneOffset and laneOffset + 1 of the segment arrays, so
     * laneOffset + 1 must be in range. forceFlat skips the hidden-segment test and edge trims and
     * places the car instead of filling.
     */
    static void drawEntity(int laneOffset, boolean forceFlat) {
        // While renderMode is negative, a strip at tile 0 or at the lane's row count sets the
        // camera height from that strip's entity height.
        if (renderMode < 0 && (entityTileIndex[laneOffset] == rowCounts[player.lane2] || entityTileIndex[laneOffset] == 0)) {
            camZ2 = -entityHeights[laneOffset];
        }
        // A zero-length row means the strip is not projected, so it is skipped.
        if (segmentLen[laneOffset] != 0 && segmentLen[laneOffset + 1] != 0
                && (forceFlat || !isSegmentHidden(player.lane2, entityTileIndex[laneOffset]))) {
            int x1 = segmentX[laneOffset];
            int y1 = segmentY[laneOffset];
            int w1 = segmentLen[laneOffset];
            int x2 = segmentX[laneOffset + 1];
            int y2 = segmentY[laneOffset + 1];
            int w2 = segmentLen[laneOffset + 1];
            int trimLeft;
            int trimRight;
            if (!forceFlat) {
                // Bits 2-3 and 4-5 of the lane's entity byte give how many cells, 0 to 3, to cut
                // from the left and right edges of the strip.
                trimLeft = entityData[entityOffset[player.lane2] + entityTileIndex[laneOffset]] >> 2 & 3;
                trimRight = entityData[entityOffset[player.lane2] + entityTileIndex[laneOffset]] >> 4 & 3;
            } else {
                trimRight = 0;
                trimLeft = 0;
            }
            int width2;
            int width1;
            if (trimLeft <= 0 && trimRight <= 0) {
                width2 = w2;
                width1 = w1;
            } else if (trimLeft + trimRight >= cellCount) {
                width2 = 0;
                width1 = 0;
                x2 = (w2 >> 1) + x2;
                x1 += w1 >> 1;
            } else {
                // Each row is cut in whole cells. For example, w1 80 with cellCount 4 and cuts of
                // 1 and 1 gives sw1 20, x1 moved 20 right and width1 40.
                int sw1 = w1 / cellCount;
                int sw2 = w2 / cellCount;
                int offX1 = sw1 * trimLeft;
                int offX2 = trimLeft * sw2;
                x2 += offX2;
                width2 = w2 - (trimRight * sw2 + offX2);
                width1 = w1 - (sw1 * trimRight + offX1);
                x1 += offX1;
            }
            if (renderMode < 0) {
                if (y1 < y2) {
                    if (forceFlat) {
                        placeCarOnTrack(laneOffset);
                    } else {
                        // Colour alternates with strip parity so bands form stripes; a flipped
                        // player swaps the parity so the stripes stay in place.
                        int color = (player.flipped ? (laneOffset + 1) % 2 : laneOffset % 2) == 0 ? colorA : colorB;
                        graphics.setColor(color);
                        // The two triangles share the top-right corner and together fill the
                        // trapezoid between the two rows.
                        fillTriangle(graphics, x1, y1, x2, y2, x1 + width1, y1);
                        fillTriangle(graphics, x2 + width2, y2, x2, y2, x1 + width1, y1);
                    }
                } else {
                    int clampY = y1 - 1;
                    // The top row is kept on the 240-line screen and the bottom row is raised to
                    // at least 0.
                    if (clampY >= 240) {
                        clampY = 239;
                    }
                    int bottomY = maxOf(y2, 0);
                    if (forceFlat) {
                        placeCarOnTrack(laneOffset);
                    } else {
                        int midX1 = (x2 - x1 << 16) / (bottomY - y1 - 1);
                        int midX2 = (width2 - width1 << 16) / (bottomY - y1 - 1);
                        int nx11 = midX1 * (clampY - y1) + (x1 << 16);
                        int nx12 = (clampY - y1) * midX2 + (width1 << 16);
                        int color2 = (!player.flipped && entityTileIndex[laneOffset] >= 0
                                ? entityTileIndex[laneOffset] % 2
                                : (entityTileIndex[laneOffset] + 1) % 2) == 0 ? colorA : colorB;
                        graphics.setColor(color2);
                        fillTriangle(graphics, x1, y1, x2, bottomY, x1 + width1, y1);
                        fillTriangle(graphics, x2 + width2, bottomY, x2, bottomY, x1 + width1, y1);
                    }
                }
            } else {
                placeCarOnTrack(laneOffset);
            }
        }
    }

    /**
     * Only a different array reference triggers a reset, so passing the same palette again does
     * nothing. A reset clears all cached palette slots, font data and scroll state, then
     * recomputes line metrics from the second HUD sprite and paints the whole 400x240 screen with
     * colour 0.
     */
    public static void setPalette(int[] palette2) {
        if (palette != palette2) {
            audioOn = false;
            isPaletteDirty = true;
            palette = palette2;
            paletteIndex2 = -1;
            // All five slots are set to -1 first, so only slots 0 and 1, assigned just below, hold
            // valid values after the reset.
            for (int i = 0; i < 5; i++) {
                paletteIndices[i] = -1;
            }
            fadeAlpha3 = 0;
            leftBound = -1;
            altSlot = -1;
            fontName = null;
            glyphData = null;
            lastDirection = -1;
            lineHeight = buttonSprites[1].getLineHeight() + buttonSprites[1].getPadding();
            // Needs lineHeight set on the previous line, and that line height to be non-zero, for
            // this division.
            labelWidth = (fontStyle + buttonSprites[1].getPadding()) / lineHeight;
            paletteIndices[0] = 0;
            fadeAlpha3 = 255;
            paletteIndices[1] = 1;
            barY = -240;
            graphics.setColor(0);
            paintRect(graphics, 0, 0, 400, 240);
        }
    }

    /**
     * Reads a byte count and then that many shorts. When mark is set, every third value (positions
     * 0, 3, 6, and so on) is used as an actor index and flagged active; for example, a count of 6
     * flags the actors named at positions 0 and 3.
     */
    public static int[] readIntArray(boolean mark) {
        int[] ret = new int[readByte()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = readShort();
        }
        if (mark) {
            for (int i2 = 0; i2 < ret.length; i2 += 3) {
                actorActive[ret[i2]] = true;
            }
        }
        return ret;
    }

    /**
     * Places the percent sign by language: "%42" for /TR, "42 %" for /FR and "42%" for every other
     * language.
     */
    static String formatPercent(int value) {
        boolean percentBefore;
        boolean percentAfter;
        if (languageSuffix.equals("/TR")) {
            percentBefore = true;
            percentAfter = false;
        } else if (languageSuffix.equals("/FR")) {
            percentBefore = false;
            percentAfter = true;
        } else {
            percentBefore = false;
            percentAfter = false;
        }
        return percentBefore ? new StringBuffer().append("%").append(value).toString()
                : percentAfter ? new StringBuffer().append("").append(value).append(" %").toString()
                : new StringBuffer().append("").append(value).append("%").toString();
    }

    /**
     * Clears all career progress back to a new game: stage and entry pointers, per-cell scores and
     * states, unlock bits and icon sizes. cellFlags, cellScores, cellStates, dataChunks and
     * iconSizes (at least 12 long) must already be allocated.
     */
    static void resetState() {
        if (languageSuffix.equals("/EN")) {
            localized = false;
        } else {
            localized = true;
        }
        isIntro = false;
        canPlay = true;
        for (int i = 0; i < cellFlags.length; i++) {
            cellFlags[i] = 0;
        }
        extraLives = 1;
        flagsE = 0;
        tourComplete = false;
        for (int i2 = 0; i2 < cellScores.length; i2++) {
            for (int j = 0; j < cellScores[i2].length; j++) {
                // Score -1 marks a cell with no result; state 4 is the starting state for every
                // cell.
                cellScores[i2][j] = -1;
                cellStates[i2][j] = 4;
            }
        }
        clearResetFlags();
        modeIndex = 0;
        // -1 means no entry has been chosen yet; finishSection raises it to 1 on first use.
        currentEntry = -1;
        bonus = 0;
        currentPhase = 0;
        bonusScore = 1;
        for (int i3 = 0; i3 < dataChunks.length; i3++) {
            for (int j2 = 0; j2 < dataChunks[i3].length; j2++) {
                dataChunks[i3][j2] = 0;
            }
        }
        bonusCount = 0;
        autoSaveSlot = 0;
        cheatMode = 0;
        gameStarted = 0;
        hudSubMode = 1;
        frameSkip = 0;
        // -1 sets every bit of the byte, while flagsB and doneBits below start with only their two
        // lowest bits set.
        clearedBits = -1;
        flagsB = 0;
        doneBits = 0;
        flagsB |= 1;
        flagsB |= 2;
        doneBits |= 1;
        doneBits |= 2;
        hasBonus2 = false;
        difficulty = 0;
        bgmId = 0;
        animSpeed = 0;
        iconOffsetX = 0;
        iconOffsetY = 0;
        pendingX = 0;
        isRunning = false;
        iconSizes[0] = 16;
        iconSizes[7] = 16;
        iconSizes[1] = 4;
        iconSizes[2] = 4;
        iconSizes[10] = 4;
        iconSizes[11] = 4;
        iconSizes[3] = 4;
        iconSizes[6] = 5;
        iconSizes[4] = 5;
        iconSizes[5] = 5;
        iconSizes[8] = 16;
        iconSizes[9] = 4;
    }

    /**
     * Sets hitX and hitY to the point on the entity's path at a given distance. An entity index
     * outside 0..entityCount-1 returns at once and leaves the previous hit point unchanged.
     */
    static final void selectEntityPoint(int entity, int dist) {
        if (entity < 0 || entity >= entityCount) {
            return;
        }
        int dist2 = getEntityProgress(entity, dist);
        if (terrainTypes[entity] == 3 || terrainTypes[entity] == 0) {
            // For terrain types 0 and 3, the corner whose exit matches the terrain decides
            // direction. An edge value of 128 or less, or no matching corner (idx stays -1),
            // counts the distance from the far end.
            int idx = -1;
            int orientA = Vehicle.getOrientationExit(cornerTypesA[entity], entity);
            int orientB = Vehicle.getOrientationExit(cornerTypesB[entity], entity);
            if (orientA == terrainTypes[entity]) {
                idx = edgeTable[cornerTypesA[entity]][orientA];
            } else if (orientB == terrainTypes[entity]) {
                idx = edgeTable[cornerTypesB[entity]][orientB];
            }
            if (idx <= 128) {
                dist2 = nodeWidths[entity] - dist2;
            }
        }
        // A distance outside the path falls back to the exit point of the current track.
        if (dist2 >= 0 && dist2 <= nodeWidths[entity] - 1) {
            hitX = pathX[entity][dist2];
            hitY = pathY[entity][dist2];
        } else {
            hitX = exitX[currentTrack];
            hitY = exitY[currentTrack];
        }
    }

    /**
     * Prepares the player and actors for a new race and resets every per-race timer, counter and
     * flag. The start position comes from spawnOffset or, for type-7 units, entityBase, moved
     * forward by lapCount when weather is 0 or 3 and backward otherwise.
     */
    static void loadLevel(int carType, int lapCount, int weather) {
        drawIndex = 0;
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].active = false;
        }
        boss.active = false;
        // An even spawnOffset puts the player in lane side 1 and an odd one in side 2.
        int laneSide = spawnOffset % 2 == 0 ? 1 : 2;
        int levelIn;
        int lapsIn;
        if (weather != 0 && weather != 3) {
            if (entityType[activeUnitIndex] == 7) {
                levelIn = lapCount - entityBase[activeUnitIndex];
                lapsIn = 0;
            } else {
                levelIn = lapCount - spawnOffset;
                lapsIn = 0;
            }
        } else if (entityType[activeUnitIndex] == 7) {
            levelIn = entityBase[activeUnitIndex] + lapCount;
            lapsIn = 0;
        } else {
            levelIn = spawnOffset + lapCount;
            // Only the forward, non-type-7 start gets the -1024 value; every other case passes 0.
            lapsIn = 0 - 1024;
        }
        player.setInput(carType, levelIn, lapsIn, laneSide, weather);
        player.resetMotion();
        player.shapeIndex = 0;
        // Keeps the car's facing in line with the lane's stored flip, so the strip colour stripes
        // in drawEntity stay consistent.
        if (entityFlipped[player.lane2] != player.flipped) {
            player.flipFacing();
        }
        Vehicle.contactCount = 0;
        for (int i2 = 0; i2 < actors.length; i2++) {
            if (actors[i2] != null) {
                actors[i2].active = false;
                actors[i2].accumulator = 0;
                actors[i2].bonusTimer = 0;
                actors[i2].bonusActive = false;
            }
        }
        isReady = false;
        lastHitX = -1;
        focusRow = -1;
        // The actor is placed first and cameraStart is added after, so the placement works from
        // the plain start distance.
        positionActor(player, 0);
        player.distance += cameraStart;
        player.offsetX = cameraStart;
        player.moveDist = cameraStart;
        resetVertexBuffer();
        // The track is set before the camera update so the camera works from the new track's
        // geometry.
        setTrack(currentTrack, true);
        renderMode = -1;
        isWaiting = false;
        updateCamera();
        cameraLag = 128;
        isHolding = false;
        // Gives the first five actor slots the current unit's hit count; actors must hold at least
        // five entries.
        for (int i3 = 0; i3 < 5; i3++) {
            if (actors[i3] != null) {
                actors[i3].hits = entityStats[activeUnitIndex];
            }
        }
        resetRandomTable();
        // Both delays are their base values scaled by the short pause length through fixed point.
        delayA = fromFixed(maxDelay * TimingConstants.tinyPauseSec);
        delayB = fromFixed(baseDelay * TimingConstants.tinyPauseSec);
        flashTimer = 0;
        isShaking = false;
        stateFlags = 0;
        angle = 359;
        cursorX = -17;
        activeSprite = startX;
        bonusX = 0;
        bonusY = 0;
        player.cooldownReset();
        resetLevelCounters();
        frameCounter3 = 0;
        cursorX2 = 0;
        Vehicle.cooldown = 0;
        setSubState(0);
        tickCount2 = 0;
        targetAngle2 = 0;
        flashTimer2 = 0;
        hasHit = false;
        shootCooldown = 0;
        reloadCooldown = 0;
        isActive = true;
        levelReady = true;
        bufferLength = startY;
    }

    /**
     * Same origin shift as drawRectOffset, but fills the rectangle instead of outlining it.
     */
    static void fillRectOffset(int x, int y, int w, int h) {
        fillRectangle(graphics, x - offsetOriginX, y - offsetOriginY, w, h);
    }
}
