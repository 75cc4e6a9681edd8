/*
 * Holds the race screen's state in static fields that all of its methods share: track tables
 * indexed by circuit (`rowCounts`, `tileFlags`, `cellScores`), the player, traffic and boss
 * vehicles, the popup and the alert state. `updateRace` advances one frame in a fixed order. It
 * checks the goals, moves the player, places or updates traffic, moves and collides the NPC actors
 * and the boss, applies penalties, and then refreshes the HUD, shake and timers. The small
 * predicates compare track rows with the player's circuit (`lane2`) and mirror the row index when
 * the player is `flipped`. Pointer callbacks pass coordinates to the shared `TouchTracker` and to
 * `Display2` unless `inputBlocked` is set, and `onStep` clears that flag on every step.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public final class GameScreen extends GameCanvas implements GameListener, TrackerCallback {
    static int screenId;
    static int previousScreenId;
    static int subState;
    /**
     * Every entry is set to true by markAllDirty; null until assigned elsewhere.
     */
    static boolean[] dirtyFlags;
    static boolean stateFlag;
    static int frameDelta;
    static Sprite[] sprites;
    static boolean hasBonus;
    /**
     * Running maximum of the player's speed value; updateSpeedGauge uses it as the divisor, so the
     * gauge shows speed relative to the fastest value seen.
     */
    static int speedScale;
    static int transitionTimer;
    static int rotation;
    static byte cellCount;
    static int carSpacing;
    static int playerLane;
    static int playerOffset;
    static byte[] tileFlags;
    /**
     * Row count of each circuit, indexed by circuit number such as a vehicle's lane2; track rows
     * run from 0 to rowCounts[c] - 1.
     */
    static short[] rowCounts;
    static short[] entityOffset;
    static byte[] noteVelocities;
    static int currentTrack;
    /**
     * Indexed as [track][direction], with direction 0 to 3; updateRace reads the neighbouring
     * circuit in each direction from it.
     */
    static int[][] edgeTable;
    static boolean flipView;
    static int[] costTable;
    static int[] startPopupFlags;
    static int[] animationStarts;
    static byte[] animationModeB;
    static int[][] checkpoints;
    static short[][] raceGoals;
    static byte[] carCount;
    static byte[] levelTimeLimit;
    static int[] trackBlockXPos;
    static int bullIndexRX;
    static int animTimer;
    static int[] blockTimers;
    static int currentBlockY;
    static int[] trackBlockYPos;
    static Vehicle player;
    static Vehicle[] enemies;
    static Vehicle[] actors;
    static Vehicle boss;
    static boolean isFinished;
    static boolean reverseBlocked;
    static boolean reverseEnabled;
    static Animation popup;
    public static int layoutHeight;
    public static boolean gameOver;
    static int messageType;
    static int lastAlertId;
    static int alertTimer;
    public static TouchTracker canvas;
    static final int[] BAR_WIDTHS = {44, 43, 44, 52, 42};
    static final int[] SPECIAL_IDS = {203, 80, 81, 79, 183, 9, 83};
    static final int[] MENU_BASE = {1, 3, 137, 7, 14};
    static final int[] MENU_EXTENDED = {1, 11, 6, 3, 137, 7, 14};
    static final int[] ITEM_BASE_OFFSET = {1, 3, 137, 7, 14};
    static final int[] MENU_SHORT = {1, 179, 3, 137, 7};
    static final int[] MENU_FULL = {1, 319, 116, 3, 137, 7, 14};
    static final int[] MENU_MEDIUM = {1, 116, 3, 137, 7, 14};
    static final int[] EXTRA_IDS = {448, 4, 5, 9, 189};
    static final String[] labels = new String[8];
    static final int[][] actionTable = {{14, -1, 0, 2, 10, 11, 4, 7}, {35}, {34}, {0}, {20, 2, 0}, {22, 2, -1},
            {23, 2, -1}, {15, -1, 0, -1, 3}, {19, 2, -1}, {4}, {18, 2, 0}, {16, 2, 0}, {33}, {97}, {21, 2, -1}};
    static boolean isDebug = false;
    public static long appStartTime = 0L;
    public static boolean inputBlocked = false;
    static int currentState = 0;
    static int trafficMode;
    static int activeIndex;
    static int lastHitX;
    static int focusRow;
    static int layoutMode;
    static int activeUnitIndex;
    static int aiCount;
    static int speedTier;
    /**
     * Per-circuit, per-row marks: -1 means not scored, and markWaypoint writes 1.
     */
    static int[][] cellScores;
    static int checkpointPos;
    static int checkpointTrack;
    /**
     * Filled by buildSegmentLengths with running totals; it must have at least rowCounts[index] +
     * 1 entries.
     */
    static int[] rowOffsets;
    static int elapsed;
    static int sectionCount;
    static int currentStage;
    static int previousStage;
    static int introDuration;
    static boolean deltaz;
    static boolean confirmShown;
    static boolean needsSpeedUpdate;
    /**
     * A negative value makes the next gauge draw jump straight to the target position instead of
     * stepping toward it.
     */
    static int speedGaugeTarget;
    static boolean[] keyStates;
    /**
     * For each index, a list of [x, y] pairs that scrollFrames moves in place; null means there is
     * nothing to scroll.
     */
    public static short[][][] frameSprites;
    /**
     * Negative means normal traffic updates; 0 or more makes updateRace run the traffic placement
     * branch instead.
     */
    static int selectedMenu;
    public int lastY = 0;
    public int lastX = 0;

    /**
     * Converts the player's value with getTileOf and then scaleToDisplay, and buckets it by
     * threshold: 250 gives tier 3, 600 gives 4 and 99 gives -1. Tiers 0 and 1 are never set here.
     */
    static void updateSpeedTier() {
        int displaySpeed = scaleToDisplay(getTileOf(player));
        if (displaySpeed >= 500) {
            speedTier = 4;
        } else if (displaySpeed >= 200) {
            speedTier = 3;
        } else if (displaySpeed >= 100) {
            speedTier = 2;
        } else {
            speedTier = -1;
        }
    }

    /**
     * Runs only when bit 0 of the segment's tileFlags is set; otherwise rowOffsets keeps its old
     * contents. For each row, half of the segment length is added when that row's value is
     * nonzero. rowOffsets[k] holds the running total up to and including row k, and the slot after
     * the last row repeats the total. Example: lengths 4, (zero value), 6 give 2, 2, 5 and then a
     * final 5.
     */
    public static void buildSegmentLengths(int index) {
        if ((tileFlags[index] & 1) == 1) {
            int j = 0;
            for (int k = 0; k < rowCounts[index]; k++) {
                if (noteVelocities[entityOffset[index] + k] != 0) {
                    int length = GameCanvas.segmentLength(noteVelocities[entityOffset[index] + k]);
                    j += length >> 1;
                }
                rowOffsets[k] = j;
            }
            rowOffsets[rowCounts[index]] = j;
        }
    }

    /**
     * -1 is the unscored sentinel, so any other value, including the 1 written by markWaypoint,
     * counts as scored.
     */
    static boolean isCellScored(int i1, int j) {
        return cellScores[i1][j] != -1;
    }

    /**
     * Always false once confirmShown is set. Otherwise it is true when isFinished is set, or when
     * the player is on circuit lastHitX and has gone past focusRow in its travel direction. A
     * flipped player has passed when focusRow is above its lane, and an unflipped one when it is
     * below. In layout 3 the player must also still have laps left in
     * checkpoints[activeUnitIndex].
     */
    static final boolean isRaceEnding() {
        return !confirmShown && (isFinished
                || lastHitX == player.lane2
                && (layoutMode != 3 || player.lapIndex < checkpoints[activeUnitIndex].length)
                && (player.flipped && focusRow > player.lane || !player.flipped && focusRow < player.lane));
    }

    /**
     * Bit 1 of the segment's tileFlags marks it special; bit 0 is the flag buildSegmentLengths
     * tests.
     */
    public static final boolean isSegmentSpecial(int i1) {
        return (tileFlags[i1] & 2) != 0;
    }

    /**
     * Only j is read. It is true when animation j is in mode 3 and its start, passed through
     * viewOffset, is visible.
     */
    static boolean isTrafficBlocked(int i1, int j) {
        return (-1 == -1 ? animationModeB[j] : (byte) -1) == 3 && isVisibleOffset(viewOffset(animationStarts[j]));
    }

    /**
     * Draws only on screen 84, when lastHitX is not 255, in layouts other than those listed, and
     * only when needsSpeedUpdate is set. Clearing the flag after the draw means the gauge is
     * redrawn only when some other code sets the flag again.
     */
    static final void updateSpeedGauge() {
        if (lastHitX != 255 && screenId == 84 && layoutMode != 11 && layoutMode != 8 && layoutMode != 16
                && layoutMode != 7 && layoutMode != 4 && layoutMode != 6 && layoutMode != 20 && layoutMode != 1) {
            int vehicleSpeed = getTileOf(player);
            if (needsSpeedUpdate) {
                sprites[43].drawModule(GameCanvas.graphics, 2, 68, 91, 0);
                speedScale = GameCanvas.max(speedScale, vehicleSpeed);
                // Maps the speed onto y from 68 at zero up to 9 at speedScale. Example: speed 50
                // with scale 100 gives 68 - 2950 / 100 = 68 - 29 = 39.
                int j = 68 - vehicleSpeed * 59 / speedScale;
                // Moving the needle one pixel per draw toward j smooths sudden speed changes; a
                // negative target jumps to j at once.
                if (speedGaugeTarget < 0) {
                    speedGaugeTarget = j;
                } else if (speedGaugeTarget < j) {
                    speedGaugeTarget++;
                } else if (speedGaugeTarget > j) {
                    speedGaugeTarget--;
                }
                sprites[43].drawModule(GameCanvas.graphics, 36, speedGaugeTarget, 91, 0);
                needsSpeedUpdate = false;
            }
        }
    }

    /**
     * Stores the block's y, starts its timer at 240 and picks a row j. An x inside the player's
     * circuit is passed to updateRows as it is, with true as the third argument. An x outside it
     * passes flipView instead.
     */
    static void placeCarOnTrack(int i1) {
        currentBlockY = trackBlockYPos[i1];
        blockTimers[i1] = 240;
        int j = trackBlockXPos[i1];
        if (trackBlockXPos[i1] >= 0 && trackBlockXPos[i1] < rowCounts[player.lane2]) {
            updateRows(j, true, true, false);
        } else {
            // The out-of-range x is remapped only in two cases. The first is when rotation lies in
            // (256, 1280) or (-1792, -768) while trafficMode is negative. The second is when
            // reverse is enabled, not blocked, and trafficMode is 0 or more.
            if ((rotation > 256 && rotation < 1280 || rotation < -768 && rotation > -1792) && trafficMode < 0
                    || reverseEnabled && trafficMode >= 0 && !reverseBlocked) {
                if (trackBlockXPos[i1] >= rowCounts[player.lane2]) {
                    short count = rowCounts[player.lane2];
                    // Past the end: with 30 rows and x = 33 this gives 20 - 3 + 30 = 47.
                    j = 20 - (j - rowCounts[player.lane2]) + count;
                } else if (trackBlockXPos[i1] < 0) {
                    // Before the start: x = -3 gives -20 + 3 - 1 = -18.
                    j = -20 - j - 1;
                }
            }
            updateRows(j, true, flipView, false);
        }
    }

    static void markWaypoint(int j, int i1) {
        cellScores[j][i1] = 1;
    }

    static final void closePopup() {
        popup = null;
    }

    /**
     * Advances one frame of the race by dt. Goal checks come first, then player input and physics,
     * then traffic and actors, then collisions once everything has moved, and finally penalties,
     * HUD and timers.
     */
    static void updateRace(int dt) {
        int speed = player.speed;
        // Frame counter; in layouts 9 and 18 it triggers event 1 on every fifth frame.
        bullIndexRX++;
        // Layout 4 ends when elapsed reaches the unit's goal. The confirmShown guard makes this
        // fire once, and it also freezes the stage reset and the ranking further down.
        if (layoutMode == 4 && elapsed >= raceGoals[0][activeUnitIndex] && !confirmShown) {
            currentStage = 1;
            introDuration = currentStage;
            confirmShown = true;
        }
        // Layouts 5 and 6 end the same way, but they compare sectionCount with levelTimeLimit.
        if ((layoutMode == 5 || layoutMode == 6) && sectionCount >= levelTimeLimit[activeUnitIndex] && !confirmShown) {
            currentStage = 1;
            // currentStage was just set to 1, so deltaz becomes false here.
            deltaz = currentStage >= 4;
            introDuration = currentStage;
            confirmShown = true;
        }

        // Input is read before physics, so this frame's steering and throttle take effect in the
        // same step.
        player.updateInput(dt);
        player.updatePhysics(dt);
        // Always walks ten traffic slots, so enemies needs at least ten entries. While
        // selectedMenu is 0 or more, no slot gets AI or physics this frame.
        for (int iTmp2 = 0; iTmp2 < 10; iTmp2++) {
            if (selectedMenu >= 0) {
                // debug: place the traffic cars on the circuits around the player's junction
                int left = (player.direction + 3) % 4;
                int right = (player.direction + 1) % 4;
                int ahead = player.direction;
                int back = (player.direction + 2) % 4;
                // 255 marks a direction with no usable circuit; a gate flag on that side keeps it
                // at 255.
                int circuit0 = 255;
                int circuit1 = 255;
                int circuit2 = 255;
                int circuit3 = 255;
                if (selectedMenu > 0) {
                    if (!hasGateFlag(currentTrack, left)) {
                        circuit0 = edgeTable[currentTrack][left];
                    }
                    if (!hasGateFlag(currentTrack, right)) {
                        circuit1 = edgeTable[currentTrack][right];
                    }
                    if (!hasGateFlag(currentTrack, ahead)) {
                        circuit2 = edgeTable[currentTrack][ahead];
                    }
                    if (!hasGateFlag(currentTrack, back)) {
                        circuit3 = edgeTable[currentTrack][back];
                    }
                    // Forces eight cars and activates them all; cars whose circuit is missing are
                    // switched off again below.
                    carCount[activeUnitIndex] = 8;
                    for (int i = 0; i < carCount[activeUnitIndex]; i++) {
                        enemies[i].active = true;
                    }
                }
                if (selectedMenu != 0) {
                    if (selectedMenu == 1) {
                        // Each pair of cars is offset by plus and minus one and a half car
                        // spacings; for example, a spacing of 20 gives ±30.
                        int segX2 = carSpacing + (carSpacing >> 1);
                        if (circuit0 != 255) {
                            enemies[0].lane2 = circuit0;
                            enemies[1].lane2 = circuit0;
                            enemies[0].direction = left;
                            enemies[1].direction = left;
                            // Directions 1 and 2 start a pair at position -9. Directions 0 and 3
                            // start it at the far end, rowCounts + 8.
                            if (left != 0 && left != 3) {
                                enemies[0].position = -9;
                                enemies[0].collisionTimer = segX2;
                                enemies[0].bumpY = 1024;
                                enemies[1].position = -9;
                                enemies[1].collisionTimer = -segX2;
                                enemies[1].bumpY = 1024;
                            } else {
                                enemies[0].position = rowCounts[circuit0] + 10 - 2;
                                enemies[0].collisionTimer = segX2;
                                enemies[0].bumpY = 1024;
                                enemies[1].position = rowCounts[circuit0] + 10 - 2;
                                enemies[1].collisionTimer = -segX2;
                                enemies[1].bumpY = 1024;
                            }
                            enemies[0].initState(enemies[0].lane2, enemies[0].position, enemies[0].bumpY, 0, enemies[0].direction);
                            enemies[1].initState(enemies[1].lane2, enemies[1].position, enemies[1].bumpY, 3, enemies[1].direction);
                        } else {
                            enemies[0].active = false;
                            enemies[1].active = false;
                        }
                        // Cars 2 and 3 go on the right-hand circuit, 4 and 5 on the circuit ahead
                        // and 6 and 7 on the one behind, using the same layout as cars 0 and 1.
                        if (circuit1 != 255) {
                            enemies[2].lane2 = circuit1;
                            enemies[3].lane2 = circuit1;
                            enemies[2].direction = right;
                            enemies[3].direction = right;
                            if (right != 0 && right != 3) {
                                enemies[2].position = -9;
                                enemies[2].collisionTimer = segX2;
                                enemies[2].bumpY = 1024;
                                enemies[3].position = -9;
                                enemies[3].collisionTimer = -segX2;
                                enemies[3].bumpY = 1024;
                            } else {
                                enemies[2].position = rowCounts[circuit1] + 10 - 2;
                                enemies[2].collisionTimer = segX2;
                                enemies[2].bumpY = 1024;
                                enemies[3].position = rowCounts[circuit1] + 10 - 2;
                                enemies[3].collisionTimer = -segX2;
                                enemies[3].bumpY = 1024;
                            }
                            enemies[2].initState(enemies[2].lane2, enemies[2].position, enemies[2].bumpY, 0, enemies[2].direction);
                            enemies[3].initState(enemies[3].lane2, enemies[3].position, enemies[3].bumpY, 3, enemies[3].direction);
                        } else {
                            enemies[2].active = false;
                            enemies[3].active = false;
                        }
                        if (circuit2 != 255) {
                            enemies[4].lane2 = circuit2;
                            enemies[5].lane2 = circuit2;
                            enemies[4].direction = ahead;
                            enemies[5].direction = ahead;
                            if (ahead != 0 && ahead != 3) {
                                enemies[4].position = -9;
                                enemies[4].collisionTimer = segX2;
                                enemies[4].bumpY = 1024;
                                enemies[5].position = -9;
                                enemies[5].collisionTimer = -segX2;
                                enemies[5].bumpY = 1024;
                            } else {
                                enemies[4].position = rowCounts[circuit2] + 10 - 2;
                                enemies[4].collisionTimer = segX2;
                                enemies[4].bumpY = 1024;
                                enemies[5].position = rowCounts[circuit2] + 10 - 2;
                                enemies[5].collisionTimer = -segX2;
                                enemies[5].bumpY = 1024;
                            }
                            enemies[4].initState(enemies[4].lane2, enemies[4].position, enemies[4].bumpY, 0, enemies[4].direction);
                            enemies[5].initState(enemies[5].lane2, enemies[5].position, enemies[5].bumpY, 3, enemies[5].direction);
                        } else {
                            enemies[4].active = false;
                            enemies[5].active = false;
                        }
                        if (circuit3 != 255) {
                            enemies[6].lane2 = circuit3;
                            enemies[7].lane2 = circuit3;
                            enemies[6].direction = back;
                            enemies[7].direction = back;
                            if (back != 0 && back != 3) {
                                enemies[6].position = -9;
                                enemies[6].collisionTimer = segX2;
                                enemies[6].bumpY = 1024;
                                enemies[7].position = -9;
                                enemies[7].collisionTimer = -segX2;
                                enemies[7].bumpY = 1024;
                            } else {
                                enemies[6].position = rowCounts[circuit3] + 10 - 2;
                                enemies[6].collisionTimer = segX2;
                                enemies[6].bumpY = 1024;
                                enemies[7].position = rowCounts[circuit3] + 10 - 2;
                                enemies[7].collisionTimer = -segX2;
                                enemies[7].bumpY = 1024;
                            }
                            enemies[6].initState(enemies[6].lane2, enemies[6].position, enemies[6].bumpY, 0, enemies[6].direction);
                            enemies[7].initState(enemies[7].lane2, enemies[7].position, enemies[7].bumpY, 3, enemies[7].direction);
                        } else {
                            enemies[6].active = false;
                            enemies[7].active = false;
                        }
                        // Resetting selectedMenu to 0 turns the rest of the ten-slot loop into
                        // passes that do nothing.
                        selectedMenu = 0;
                        GameCanvas.log("cheat car pos {1}.........");
                        for (int iTmp = 0; iTmp < carCount[activeUnitIndex]; iTmp++) {
                            if (enemies[iTmp].active) {
                                GameCanvas.log(" car [" + iTmp + "]:");
                                GameCanvas.log(" \t circuit = " + enemies[iTmp].lane2);
                                GameCanvas.log(" \t seg = " + enemies[iTmp].position);
                                GameCanvas.log(" \t segX = " + enemies[iTmp].collisionTimer);
                                GameCanvas.log(" \t segY = " + enemies[iTmp].bumpY);
                                GameCanvas.log(" \t segOnMap = " + enemies[iTmp].lane);
                                GameCanvas.log(" \t segYOnMap = " + enemies[iTmp].cellY);
                            }
                        }
                        GameCanvas.log("cheat car pos {1} finish.");
                    } else if (selectedMenu == 2) {
                        // Puts the first half of the cars on the left circuit and the second half
                        // on the right; a missing circuit deactivates its cars.
                        int segX2 = carSpacing;
                        for (int car = 0; car < carCount[activeUnitIndex]; car++) {
                            if (car < carCount[activeUnitIndex] >> 1) {
                                if (circuit0 != 255) {
                                    enemies[car].lane2 = circuit0;
                                    enemies[car].direction = left;
                                    if (ahead != 0 && ahead != 3) {
                                        // Cars 0 and 1 start at -11, cars 2 and 3 at -10, and so
                                        // on. Even-numbered cars get bumpY 0 and odd-numbered cars
                                        // 1024, so each pair sits side by side. The end the cars
                                        // start from is chosen by ahead here and by back for the
                                        // right circuit.
                                        enemies[car].position = car / 2 - 11;
                                        enemies[car].collisionTimer = (ahead == 0 ? 1 : -1) * segX2;
                                        enemies[car].bumpY = car % 2 * 1024;
                                    } else {
                                        // Counted back from the far end: with 40 rows, cars 0 and
                                        // 1 start at 49 and cars 2 and 3 at 48.
                                        enemies[car].position = rowCounts[circuit0] + 10 - 1 - car / 2;
                                        enemies[car].collisionTimer = (ahead == 1 ? 1 : -1) * segX2;
                                        enemies[car].bumpY = car % 2 * 1024;
                                    }
                                } else {
                                    enemies[car].active = false;
                                }
                            } else if (circuit1 != 255) {
                                enemies[car].lane2 = circuit1;
                                enemies[car].direction = right;
                                if (back != 0 && back != 3) {
                                    enemies[car].position = car / 2 - 11;
                                    enemies[car].collisionTimer = (back == 0 ? -1 : 1) * segX2;
                                    enemies[car].bumpY = car % 2 * 1024;
                                } else {
                                    enemies[car].position = rowCounts[circuit1] + 10 - 1 - car / 2;
                                    enemies[car].collisionTimer = (back == 1 ? -1 : 1) * segX2;
                                    enemies[car].bumpY = car % 2 * 1024;
                                }
                            } else {
                                enemies[car].active = false;
                            }
                            // Only cars that stayed active are initialised, with mode 2 instead of
                            // the 0 and 3 used for pairs.
                            if (enemies[car].active) {
                                enemies[car].initState(enemies[car].lane2, enemies[car].position, enemies[car].bumpY, 2, enemies[car].direction);
                            }
                        }
                        selectedMenu = 0;
                        GameCanvas.log("cheat car pos {2}.........");
                        for (int iTmp = 0; iTmp < carCount[activeUnitIndex]; iTmp++) {
                            if (enemies[iTmp].active) {
                                GameCanvas.log(" car [" + iTmp + "]:");
                                GameCanvas.log(" \t circuit = " + enemies[iTmp].lane2);
                                GameCanvas.log(" \t seg = " + enemies[iTmp].position);
                                GameCanvas.log(" \t segX = " + enemies[iTmp].collisionTimer);
                                GameCanvas.log(" \t segY = " + enemies[iTmp].bumpY);
                                GameCanvas.log(" \t segOnMap = " + enemies[iTmp].lane);
                                GameCanvas.log(" \t segYOnMap = " + enemies[iTmp].cellY);
                            }
                        }
                        GameCanvas.log("cheat car pos {2} finish.");
                    }
                }
            } else {
                // The AI update runs even for inactive cars; advancing, physics and retargeting
                // run only for active ones.
                enemies[iTmp2].updateAi(dt);
                if (enemies[iTmp2].active) {
                    enemies[iTmp2].advance();
                    enemies[iTmp2].updatePhysics(dt);
                    // An enabled car that is at position 0, or any enabled car when trafficMode is
                    // 3, picks a new target and is disabled. A disabled car is re-enabled once it
                    // is at position 1, or at once when trafficMode is not 3, so it does not pick
                    // again on every frame.
                    if (enemies[iTmp2].position != 0 && trafficMode != 3 || !enemies[iTmp2].isEnabled) {
                        if (!enemies[iTmp2].isEnabled && (enemies[iTmp2].position == 1 || trafficMode != 3)) {
                            enemies[iTmp2].isEnabled = true;
                        }
                    } else {
                        if (trafficMode == 3) {
                            enemies[iTmp2].collisionTimer = -enemies[iTmp2].collisionTimer;
                        }
                        int laneRange;
                        int offset;
                        // A car whose flip differs from the player's draws its slot from the lanes
                        // on the other side of the player. It uses ~playerOffset, which is
                        // -playerOffset - 1, so the offset is mirrored.
                        if (enemies[iTmp2].flipped != player.flipped) {
                            laneRange = cellCount - playerLane;
                            offset = ~playerOffset;
                        } else {
                            laneRange = playerLane;
                            offset = playerOffset;
                        }
                        // The range is widened by one before the draw; for example, playerLane 2
                        // gives randomRange(1, 3).
                        laneRange++;
                        int slot = GameCanvas.randomRange(1, laneRange);
                        int endIndex = enemies[iTmp2].searchSlot(offset, slot, enemies[iTmp2].position);
                        enemies[iTmp2].endIndex = endIndex;
                        enemies[iTmp2].isEnabled = false;
                    }
                }
            }
        }

        // NPC actors use the same retarget rule as traffic but never reverse collisionTimer. Null
        // slots up to aiCount are skipped.
        for (int iTmp2 = 0; iTmp2 < aiCount; iTmp2++) {
            if (actors[iTmp2] != null) {
                actors[iTmp2].advance();
                actors[iTmp2].updatePhysics(dt);
                actors[iTmp2].updateTraffic(dt);
                if (actors[iTmp2].position != 0 && trafficMode != 3 || !actors[iTmp2].isEnabled) {
                    if (!actors[iTmp2].isEnabled && (actors[iTmp2].position == 1 || trafficMode != 3)) {
                        actors[iTmp2].isEnabled = true;
                    }
                } else {
                    int laneRange;
                    int offset;
                    if (actors[iTmp2].flipped != player.flipped) {
                        laneRange = cellCount - playerLane;
                        offset = ~playerOffset;
                    } else {
                        laneRange = playerLane;
                        offset = playerOffset;
                    }
                    laneRange++;
                    int slot = GameCanvas.randomRange(1, laneRange);
                    int endIndex = actors[iTmp2].searchSlot(offset, slot, actors[iTmp2].position);
                    actors[iTmp2].endIndex = endIndex;
                    actors[iTmp2].isEnabled = false;
                }
            }
        }
        // Until the race is confirmed, the stage is saved into previousStage and reset to 1 on
        // every frame.
        if (!confirmShown) {
            previousStage = currentStage;
            currentStage = 1;
        }
        // Collision checks run only after every actor has moved. In layout 8 inactive actors are
        // skipped.
        for (int iTmp2 = 0; iTmp2 < aiCount; iTmp2++) {
            if (actors[iTmp2] != null) {
                if (layoutMode == 8) {
                    if (actors[iTmp2].active) {
                        actors[iTmp2].checkCollisions();
                    }
                } else {
                    actors[iTmp2].checkCollisions();
                }
            }
        }
        // The ranking is frozen once confirmShown is set.
        if (!confirmShown) {
            updateRanking();
        }
        if (boss.active) {
            boss.updatePhysics(dt);
        }
        // updateSpecial runs on every frame, even when the boss is inactive and its physics are
        // skipped.
        boss.updateSpecial(dt);
        if (!boss.altFrame && boss.active) {
            boss.collideWith(player, false);
        }

        if (layoutMode != 17) {
            Vehicle.applyPendingPenalties();
        }
        if (layoutMode != 9 && layoutMode != 18) {
            if (layoutMode != 17) {
                Vehicle.applyPendingPenalties();
            }
        } else if (bullIndexRX % 5 == 0) {
            triggerEvent(1);
        }
        // The boss and the player advance only after their collision with each other has been
        // handled.
        boss.advance();
        player.advance();
        if (!player.altFrame) {
            // NPC traffic against the player, then each unordered pair of NPCs
            for (int iTmp2 = 0; iTmp2 < aiCount; iTmp2++) {
                if (actors[iTmp2] != null && actors[iTmp2].active) {
                    if (actors[iTmp2].collideWith(player, false)) {
                        // Only the NPC's hitTimer is set; nothing is written to the player here.
                        actors[iTmp2].hitTimer = TuningConstants.hintPause1;
                    }
                    for (int k = iTmp2 + 1; k < aiCount; k++) {
                        if (actors[k] != null && actors[k].active) {
                            actors[k].collideWith(actors[iTmp2], false);
                        }
                    }
                }
            }
            // Traffic cars hit the player only during normal traffic updates and only while
            // trafficMode is negative.
            if (selectedMenu < 0) {
                for (int iTmp2 = 0; iTmp2 < carCount[activeUnitIndex]; iTmp2++) {
                    if (enemies[iTmp2] != null && enemies[iTmp2].active && trafficMode < 0
                            && enemies[iTmp2].collideWith(player, false)) {
                        enemies[iTmp2].hitTimer = TuningConstants.hintPause1;
                    }
                }
            }
            // the result is unused; the call still resolves the collision
            if (boss.active && boss.collideWith(player, false) && boss.state == 1) {}
        }

        // These run last so that they see the positions and hits of this frame.
        Vehicle.applyRoundPenalties();
        Vehicle.updateGaugeRefill();
        updateHud();
        updateShake(dt);
        updateTimers(dt);
        // animTimer counts down by dt and can end just below zero.
        if (animTimer > 0) {
            animTimer -= dt;
        }
    }

    /**
     * Each frames[k] is an [x, y] pair. The gradient between the first two pairs, scaled to 320 y
     * units, gives x movement that follows that line. Every pair except j moves by an amount
     * proportional to k - j, so pairs farther from j move faster and those on opposite sides move
     * in opposite directions. Example: frameStep 64 moves y by 20 per unit of distance. It returns
     * true when no moved pair has y strictly between 0 and 240, and also when there are no frames.
     */
    public static boolean scrollFrames(int i1, int j) {
        short[][] frames = frameSprites[i1];
        boolean isDone;
        if (frames == null) {
            isDone = true;
        } else {
            // Requires at least two pairs with different y, since it divides by their y
            // difference.
            int step = (frames[1][0] - frames[0][0]) * 320 / (frames[1][1] - frames[0][1]);
            isDone = true;
            for (int k = 0; k < frames.length; k++) {
                if (k != j) {
                    frames[k][0] += (GameCanvas.frameStep * step >> 10) * (k - j);
                    frames[k][1] += (GameCanvas.frameStep * 320 >> 10) * (k - j);
                    if (frames[k][1] > 0 && frames[k][1] < 240) {
                        isDone = false;
                    }
                }
            }
        }
        return isDone;
    }

    /**
     * Reverses a row index within circuit i1; with 10 rows, row 0 becomes 9.
     */
    static int mirrorIndex(int i1, int j) {
        return rowCounts[i1] - 1 - j;
    }

    /**
     * Opens the popup only when this unit's flag is 1 and gameOver is set, centred at (200, 120)
     * on the 400 × 240 screen.
     */
    static final void showStartDialog() {
        if (startPopupFlags[activeUnitIndex] == 1 && gameOver) {
            popup = new Animation(sprites[29], 200, 120);
            popup.setAnim(0, 1);
        }
    }

    /**
     * Counts only in layouts 3, 8 and 17, or in layout 2 while animation activeIndex is in mode 0.
     * The row must be on checkpointTrack, and it is mirrored for a flipped player: with 20 rows,
     * checkpointPos 5 becomes row 14.
     */
    static boolean isCurrentCheckpoint(int i1) {
        return (layoutMode == 3 || layoutMode == 8 || layoutMode == 17 || layoutMode == 2 && animationModeB[activeIndex] == 0) && checkpointTrack == player.lane2 && i1 == (player.flipped ? rowCounts[player.lane2] - 1 - checkpointPos : checkpointPos);
    }

    /**
     * Covers the whole 400 × 240 screen with drawRectOffset first. While the animation is still
     * running it only advances, and once done it draws the current frame at the centre. tick runs
     * on every frame with frameDelta.
     */
    static final void paintPopup() {
        if (popup != null) {
            drawRectOffset(0, 0, 400, 240);
            if (!popup.isDone()) {
                popup.advance();
            } else {
                popup.getSprite().drawFrame(GameCanvas.graphics, popup.getAnim(), popup.getFrame(), 200, 120, 0);
            }
            popup.tick(frameDelta);
        }
    }

    /**
     * Uses the same mirroring as isCurrentCheckpoint, with focusRow on circuit lastHitX; it is
     * always false in layouts 11 and 6.
     */
    static boolean isAtFinish(int i1) {
        return layoutMode != 11 && layoutMode != 6 && lastHitX == player.lane2 && i1 == (player.flipped ? rowCounts[player.lane2] - 1 - focusRow : focusRow);
    }

    /**
     * For 5 and 6 it rejects only the pair that sums to 11, so (5, 6) and (6, 5) fail while (5, 5)
     * and (6, 6) pass. Every other value fails only when j equals i1.
     */
    private static boolean isValidState(int i1, int j) {
        switch (i1) {
            case 5:
            case 6:
                return j + i1 != 11;
        }
        return j != i1;
    }

    /**
     * Wraps by 2048 until the value lies in [-1024, 1024], with both ends kept. Examples: 2500
     * becomes 452 and -3000 becomes -952.
     */
    static int normalizeAngle(int i1) {
        while (i1 > 1024 || i1 < -1024) {
            if (i1 > 1024) {
                i1 -= 2048;
            } else if (i1 < -1024) {
                i1 += 2048;
            }
        }
        return i1;
    }

    /**
     * Sets keyStates for message type qG1 and starts the alert timer. Type 15 picks its alert from
     * the unit's costTable value, which must be 1, 2 or 3, and any other value throws. Other types
     * use qG1 + 375, except that types 10 and 11 switch to 373 and 374 when hasBonus is false.
     */
    static final void setRaceMessage(int qI1, int qG1) {
        keyStates[qG1] = true;
        alertTimer = qI1;
        messageType = qG1;
        if (qG1 == 15) {
            switch (costTable[activeUnitIndex]) {
                case 1:
                    lastAlertId = 369;
                    break;

                case 2:
                    lastAlertId = 370;
                    break;

                case 3:
                    lastAlertId = 371;
                    break;

                default:
                    throw new IllegalArgumentException("Illegal RACE LIMIT:" + costTable[activeUnitIndex]);
            }
        } else {
            lastAlertId = qG1 + 375;
            if (!hasBonus) {
                if (qG1 == 10) {
                    lastAlertId = 373;
                } else if (qG1 == 11) {
                    lastAlertId = 374;
                }
            }
        }
    }

    /**
     * True when there is no popup, or when its animation has finished.
     */
    static final boolean isPopupClosed() {
        return popup == null || popup.isDone();
    }

    /**
     * Only a press records the touch position, in canvas.touchX and touchY and in lastX and lastY.
     * The coordinates are then passed on with phase 1; drag uses 2 and release uses 3.
     */
    @Override
    public void onPointerPressed(int x, int y) {
        if (!inputBlocked) {
            int screenX;
            int screenY;
            if (0 == 0 && 0 == 0) {
                screenX = x;
                screenY = y;
            } else {
                screenX = y;
                screenY = 240 - x;
            }
            canvas.touchX = screenX;
            canvas.touchY = screenY;
            lastX = screenX;
            lastY = screenY;
            canvas.handleTouch(screenX, screenY, 1);
            Display2.onPress(screenX, screenY);
        }
    }

    @Override
    public void onPointerDragged(int x, int y) {
        if (!inputBlocked) {
            int screenX;
            int screenY;
            if (0 == 0 && 0 == 0) {
                screenX = x;
                screenY = y;
            } else {
                screenX = y;
                screenY = 240 - x;
            }
            canvas.handleTouch(screenX, screenY, 2);
            Display2.onDrag(screenX, screenY);
        }
    }

    @Override
    public void onPointerReleased(int x, int y) {
        if (!inputBlocked) {
            int screenX;
            int screenY;
            if (0 == 0 && 0 == 0) {
                screenX = x;
                screenY = y;
            } else {
                screenX = y;
                screenY = 240 - x;
            }
            canvas.handleTouch(screenX, screenY, 3);
            Display2.onRelease(screenX, screenY);
        }
    }

    /**
     * Also marks every screen-specific flag dirty; the null check covers the case where dirtyFlags
     * has not been allocated yet.
     */
    @Override
    protected void markAllDirty() {
        super.markAllDirty();
        if (dirtyFlags != null) {
            for (int i = 0; i < dirtyFlags.length; i++) {
                dirtyFlags[i] = true;
            }
        }
    }

    /**
     * Clearing inputBlocked before the base step means any block lasts only until the next step.
     */
    @Override
    public void onStep(int nTime) {
        inputBlocked = false;
        super.onStep(nTime);
    }

    /**
     * Takes the last entry of the first layer's height table as the layout height, so arr and that
     * table must both be non-empty.
     */
    @Override
    public void onLoadLayout(Engine engine, Layer[] arr, boolean imageLoaded) {
        int[] tileHeights = arr[0].getHeights();
        layoutHeight = tileHeights[tileHeights.length - 1];
    }
}
