package com.solsatra.android.ANMP.GloftDRV5_scr854;

public final class GameScreen extends GameLoop implements Updatable, PlaybackControl {
    static int currentMode;
    static byte[] segmentStartNodes;
    static short[] segmentLengths;
    static byte[] segmentCurves;
    static short[] segmentCurveOffsets;
    static int frameCount;
    static byte[] segmentEndNodes;
    static int[] raceTypes;
    static int[] raceLimits;
    static boolean reverseFlag;
    static int currentNode;
    static int turnDirection;
    static int trackPosition;
    private static byte[] segmentFlags;
    static int[] raceDestinations;
    private static boolean[] layerVisible;
    private static boolean useMetric;
    private static int[] layerOffsets;
    private static int stepCount;
    static Sprite[] sprites;
    private static int nodeCount;
    static int[][] nodeSegments;
    private static int[][] nodePaths;
    private static byte[][] byteTables;
    private static int[][] raceRoutes;
    private static int routeLength;
    static Racer player;
    static int percent;
    static boolean wrongDirection;
    static Animation popupAnimation;
    private static int tickCount;
    public static boolean introEnabled;
    private static int messageId;
    private static int messageTextId;
    private static int messageParam;
    static int currentSegment;
    static int currentDirection;
    static int viewDepth;
    private static String language;
    static int targetSegment;
    static int targetPosition;
    static int gameMode;
    static int currentRace;
    private static int[] route;
    private static int[][] linkTable;
    private static int[] cumulativeCurves;
    static int bonusScore;
    static int bonusTimer;
    private static int commaStyle;
    private static int dotStyle;
    private static boolean[] messageShown;
    private static short[][][] linePoints;
    private static int[] statBase;
    private static int[] statDelta;

    static int[] getPath(int from, int to) {
        int[] path;
        // A node paired with itself has no path.
        if (from == to) {
            path = null;
        } else {
            int high;
            // Orders the pair so that to is the lower node.
            if (from > to) {
                high = from;
            } else {
                high = to;
                to = from;
            }
            // index into the triangular table of node pairs
            int index = high - to - 1 + (nodeCount * to - ((to + 1) * to >> 1));
            path = nodePaths[index];
        }
        return path;
    }

    private static void drawLayer(int x, int y) {
        beginLayer(1);
        if (layerVisible[1]) {
            setClip(0, 0, 854, 480);
            drawBackground(0, y, layerOffsets[1], false);
        }
        // endLayer runs even when the layer is hidden, so it always pairs with beginLayer.
        endLayer();
    }

    static void setPercent(int percent) {
        GameScreen.percent = percent;
        // Clamps to 0..100.
        if (percent > 100) {
            GameScreen.percent = 100;
        } else if (GameScreen.percent < 0) {
            GameScreen.percent = 0;
        }
    }

    private static boolean isLinked(int row, int column) {
        // -1 marks a missing link.
        return linkTable[row][column] != -1;
    }

    // moves every line away from the anchor line; true when none is left on screen
    private static boolean moveLines(int index, int anchor) {
        short[][] points = linePoints[index];
        boolean offscreen;
        if (points == null) {
            offscreen = true;
        } else {
            // Lines move 600 units per 1024 of frame time in y, and x moves along the line's
            // slope. Each point moves in proportion to its distance from the anchor, so the anchor
            // point stays put. Example: frameTime 64 moves the next point 37 down.
            int slope = (points[1][0] - points[0][0]) * 600 / (points[1][1] - points[0][1]);
            offscreen = true;
            for (int i = 0; i < points.length; i++) {
                if (i != anchor) {
                    points[i][0] += (GameLoop.frameTime * slope >> 10) * (i - anchor);
                    points[i][1] += (GameLoop.frameTime * 600 >> 10) * (i - anchor);
                    // Only points strictly inside 0..480 count as visible. The anchor itself is
                    // never checked.
                    if (points[i][1] > 0 && points[i][1] < 480) {
                        offscreen = false;
                    }
                }
            }
        }
        return offscreen;
    }

    private static boolean isDifferent(int first, int second) {
        boolean different;
        switch (first) {
            case 5:
            case 6:
                // For 5 and 6, the result is false only when the other value is the partner (5
                // with 6, 6 with 5).
                different = second + first != 11;
                break;
            default:
                different = second != first;
                break;
        }
        return different;
    }

    private static void showMessage(int messageParam, int messageId) {
        // Marks the message as shown before its text is chosen.
        messageShown[messageId] = true;
        GameScreen.messageParam = messageParam;
        GameScreen.messageId = messageId;
        // Message 15 uses the race limit, which must be 1..3 (texts 369..371). Any other limit
        // throws.
        if (messageId == 15) {
            switch (raceLimits[currentRace]) {
                case 1:
                    messageTextId = 369;
                    break;
                case 2:
                    messageTextId = 370;
                    break;
                case 3:
                    messageTextId = 371;
                    break;
                default:
                    throw new IllegalArgumentException(new StringBuffer().append("Illegal RACE LIMIT:").append(raceLimits[currentRace])
                            .toString());
            }
        } else {
            // Other messages map to their id plus 375. Without metric units, messages 10 and 11
            // use texts 373 and 374 instead.
            messageTextId = messageId + 375;
            if (!useMetric) {
                if (messageId == 10) {
                    messageTextId = 373;
                } else if (messageId == 11) {
                    messageTextId = 374;
                }
            }
        }
    }

    static void resetCounters() {
        tickCount = 0;
        frameCount = 0;
        stepCount = 0;
    }

    private static void drawHighlighted(int x, int y) {
        drawFrame(x, y, true);
    }

    static void addStat(int stat, int amount) {
        // Mode 1 records no stats.
        if (gameMode != 1) {
            if (stat == 8) {
                // Stat 8 may not fall below -200 in total. Example: a total of -190 with amount
                // -30 becomes -10. A total already at -200 or lower records nothing.
                int total = statBase[stat] + statDelta[stat];
                if (total + amount < -200) {
                    amount = -200 - total;
                    if (amount >= 0) {
                        return;
                    }
                }
            }
            statDelta[stat] += amount;
            int score = statScore(stat, amount);
            // Only stats with a score show a bonus. Only stats 0 and 7 play the sound.
            if (score != 0) {
                bonusScore = score;
                bonusTimer = 0;
                if (stat == 0 || stat == 7) {
                    SoundManager.play(23, 1, 1);
                }
            }
        }
    }

    /**
     * Divides by 3.6 with integer truncation, the inverse of toKmh.
     */
    static int fromKmh(int speed) {
        return GameLoop.fromFixed(speed) * 10 / 36;
    }

    /**
     * Points per unit of each stat. Stats without a case score 0.
     */
    private static int statScore(int stat, int amount) {
        int score;
        switch (stat) {
            case 0:
                score = amount * 10;
                break;
            case 1:
                score = amount * 40;
                break;
            case 2:
                score = amount * 50;
                break;
            case 3:
                score = amount * 60;
                break;
            case 4:
                score = amount * 250;
                break;
            case 7:
                score = amount * 50;
                break;
            case 8:
                score = amount * 10;
                break;
            default:
                score = 0;
                break;
        }
        return score;
    }

    static int mirrorAngle(int angle) {
        // Reverses the range: 0 becomes 2047 and 2047 becomes 0.
        return 2047 - angle;
    }

    static final void updateRoute() {
        int race = currentRace;
        // Runs only when the race has a destination (not 255) and no fixed route, targetSegment is
        // in 0..254, and gameMode is not 16.
        if (raceDestinations[race] != 255 && raceRoutes[race] == null && targetSegment != 255 && targetSegment >= 0 && gameMode != 16) {
            int segment = player.segment;
            int position = player.position;
            int segmentEnd = segmentLengths[segment] + 20;
            int destSegment = targetSegment;
            int destPosition = targetPosition;
            int destEnd = segmentLengths[destSegment] + 20;
            if (segment == destSegment) {
                // Position is measured from the start node even when the racer runs reversed. If
                // it lies before the target, the racer heads out through the start node's
                // direction.
                if ((player.reversed ? segmentLengths[segment] - 1 - position : position) < destPosition) {
                    route[0] = Racer.getDirection(segmentStartNodes[segment], segment);
                } else {
                    route[0] = Racer.getDirection(segmentEndNodes[segment], segment);
                }
                route[1] = segment;
                route[2] = route[0];
                routeLength = 3;
                boolean turning;
                if (route[0] != player.direction) {
                    turning = true;
                } else {
                    turning = false;
                }
                wrongDirection = turning;
                // Being on the target segment or at the target position clears the warning even
                // when the direction differs.
                if (turning && (targetSegment == player.segment || targetPosition == player.position)) {
                    wrongDirection = false;
                }
            } else {
                byte startA = segmentStartNodes[segment];
                byte endA = segmentEndNodes[segment];
                byte startB = segmentStartNodes[destSegment];
                byte endB = segmentEndNodes[destSegment];
                // Adding 2 modulo 4 turns the direction toward a node into its opposite among the
                // four directions. This gives the direction for leaving the segment through that
                // node.
                int leaveStart = (Racer.getDirection(startA, segment) + 2) % 4;
                int leaveEnd = (Racer.getDirection(endA, segment) + 2) % 4;
                int arriveStart = Racer.getDirection(startB, destSegment);
                int arriveEnd = Racer.getDirection(endB, destSegment);
                int[] pathStartStart = getPath(startA, startB);
                int[] pathStartEnd = getPath(startA, endB);
                int[] pathEndStart = getPath(endA, startB);
                int[] pathEndEnd = getPath(endA, endB);
                if (player.reversed) {
                    position = segmentLengths[segment] - 1 - position;
                }
                // Both ends are padded by 10 (segmentEnd and destEnd add 20), so remaining =
                // length - 1 - position + 10. A stop at either end still costs at least 10.
                position += 10;
                int remaining = segmentEnd - 1 - position;
                destPosition += 10;
                int destRemaining = destEnd - 1 - destPosition;
                int costStartStart = getPathLength(pathStartStart) + position + destPosition;
                int costStartEnd = position + getPathLength(pathStartEnd) + destRemaining;
                int costEndStart = destPosition + (getPathLength(pathEndStart) + remaining);
                int costEndEnd = remaining + getPathLength(pathEndEnd) + destRemaining;
                // keep the cheapest of the four node-to-node routes
                int reverse = startA > startB ? 1 : 0;
                int bestArrival;
                if (costStartStart > costStartEnd) {
                    reverse = startA > endB ? 1 : 0;
                    bestArrival = arriveEnd;
                } else {
                    pathStartEnd = pathStartStart;
                    bestArrival = arriveStart;
                    costStartEnd = costStartStart;
                }
                if (costStartEnd > costEndStart) {
                    reverse = endA > startB ? 1 : 0;
                    leaveStart = leaveEnd;
                } else {
                    arriveStart = bestArrival;
                    costEndStart = costStartEnd;
                    pathEndStart = pathStartEnd;
                }
                if (costEndStart > costEndEnd) {
                    reverse = endA > endB ? 1 : 0;
                } else {
                    arriveEnd = arriveStart;
                    pathEndEnd = pathEndStart;
                    leaveEnd = leaveStart;
                }
                // The route holds the leaving direction, the start segment, the path entries, the
                // destination segment and the arrival direction. routeLength counts all of them.
                route[0] = leaveEnd;
                int index = 2;
                route[1] = segment;
                if (pathEndEnd != null) {
                    // Each node pair's path is stored once. It is read backwards when the leaving
                    // node has the higher number.
                    if (reverse != 0) {
                        int i = pathEndEnd.length - 1;
                        while (i >= 0) {
                            route[index] = pathEndEnd[i];
                            i--;
                            index++;
                        }
                    } else {
                        int i = 0;
                        while (i < pathEndEnd.length) {
                            route[index] = pathEndEnd[i];
                            i++;
                            index++;
                        }
                    }
                }
                int last = index + 1;
                route[index] = destSegment;
                route[last] = arriveEnd;
                routeLength = last + 1;
                boolean turning;
                if (route[0] != player.direction) {
                    turning = true;
                } else {
                    turning = false;
                }
                wrongDirection = turning;
                if (turning && (targetSegment == player.segment || targetPosition == player.position)) {
                    wrongDirection = false;
                }
                // Left, ahead and right are the direction plus 3, plus 0 and plus 1 modulo 4,
                // coded 1, 2 and 4. turnDirection keeps its old value when none of them leads to
                // route[2].
                if (!wrongDirection) {
                    int left = (player.direction + 3) % 4;
                    int ahead = player.direction;
                    int right = (player.direction + 1) % 4;
                    if (nodeSegments[currentNode][left] == route[2]) {
                        turnDirection = 1;
                    } else if (nodeSegments[currentNode][ahead] == route[2]) {
                        turnDirection = 2;
                    } else if (nodeSegments[currentNode][right] == route[2]) {
                        turnDirection = 4;
                    }
                }
            }
        }
    }

    static int negate(int value) {
        return -value;
    }

    static final int toDisplaySpeed(int speed) {
        int result;
        // The result is always non-negative. Example: 100 km/h shows as 62 mph.
        if (speed == 0) {
            result = 0;
        } else {
            result = toKmh(speed < 0 ? -speed : speed);
            if (!useMetric) {
                // km/h to mph
                result = result * 1000 / 1609;
            }
        }
        return result;
    }

    static final void startIntroAnimation() {
        // Only race type 1 with the intro enabled gets the popup, centred on the 854x480 screen.
        if (raceTypes[currentRace] == 1 && introEnabled) {
            (popupAnimation = new Animation(sprites[29], 427, 240)).setAnimation(0, 1);
        }
    }

    static final int toKmh(int speed) {
        // Drops the sign and multiplies by 3.6. Example: 10 gives 36 before toFixed.
        return speed == 0 ? 0 : GameLoop.toFixed((speed < 0 ? -speed : speed) * 36 / 10);
    }

    static int getCurrentMode() {
        return currentMode;
    }

    public static final boolean isSegmentMarked(int segment) {
        // Flag bit 2 marks a segment.
        return (segmentFlags[segment] & 2) != 0;
    }

    public static void computeCumulativeCurves(int segment) {
        // Runs only for segments with flag bit 1. cumulativeCurves needs segment length + 1 slots,
        // because the last slot repeats the total.
        if ((segmentFlags[segment] & 1) == 1) {
            int total = 0;
            for (int i = 0; i < segmentLengths[segment]; i++) {
                if (segmentCurves[segmentCurveOffsets[segment] + i] != 0) {
                    // Each step adds half its curve amount. Entry i includes step i.
                    total += GameLoop.curveAmount(segmentCurves[segmentCurveOffsets[segment] + i]) >> 1;
                }
                cumulativeCurves[i] = total;
            }
            cumulativeCurves[segmentLengths[segment]] = total;
        }
    }

    private static String formatMoney(int amount) {
        // Only the branches that leave spaced at 1 (DE/GE/IT, FR, RU/CZ) put a space between the
        // amount and the symbol.
        int spaced = 1;
        int positive = amount >= 0 ? 1 : 0;
        String s = String.valueOf(GameLoop.absValue(amount));
        int separatorStyle;
        int groupOnlyLong;
        int symbolFirst;
        pick: {
            if (language.equals("/EN")) {
                separatorStyle = GameScreen.commaStyle;
                groupOnlyLong = 0;
                symbolFirst = 1;
                spaced = 0;
            } else if (!language.equals("/DE") && !language.equals("/GE") && !language.equals("/IT")) {
                if (language.equals("/ES")) {
                    separatorStyle = 0;
                    groupOnlyLong = 1;
                    symbolFirst = 1;
                    spaced = 0;
                } else if (language.equals("/FR")) {
                    separatorStyle = 0;
                    groupOnlyLong = 1;
                    symbolFirst = 0;
                } else if (language.equals("/PT")) {
                    separatorStyle = 0;
                    groupOnlyLong = 1;
                    symbolFirst = 0;
                    spaced = 0;
                } else {
                    if (!language.equals("/PL")) {
                        if (language.equals("/BR")) {
                            separatorStyle = dotStyle;
                            groupOnlyLong = 0;
                            symbolFirst = 1;
                            spaced = 0;
                            break pick;
                        }
                        if (language.equals("/RU") || language.equals("/CZ")) {
                            separatorStyle = 0;
                            groupOnlyLong = 1;
                            symbolFirst = 0;
                            break pick;
                        }
                        if (language.equals("/TR")) {
                            separatorStyle = dotStyle;
                            groupOnlyLong = 0;
                            spaced = 0;
                            symbolFirst = 0;
                            break pick;
                        }
                        if (language.equals("/SC")) {
                            separatorStyle = 0;
                            groupOnlyLong = 0;
                            symbolFirst = 1;
                            spaced = 0;
                            break pick;
                        }
                    }
                    separatorStyle = 0;
                    groupOnlyLong = 0;
                    spaced = 0;
                    symbolFirst = 0;
                }
            } else {
                separatorStyle = dotStyle;
                groupOnlyLong = 0;
                symbolFirst = 0;
            }
        }
        // With groupOnlyLong set, digits are grouped only from five digits up. So 1234 stays as it
        // is, while 12345 becomes "12 345".
        if (groupOnlyLong == 0 || s.length() >= 5) {
            int length = s.length();
            String grouped = "";
            // Takes three digits at a time from the right. The first group may be shorter because
            // its start is clamped to 0.
            for (; length > 0; length -= 3) {
                String separator = " ";
                // Separator styles are checked against dotStyle first, then commaStyle. Any other
                // style gives a space.
                if (separatorStyle == dotStyle) {
                    separator = ".";
                } else if (separatorStyle == GameScreen.commaStyle) {
                    separator = ",";
                }
                if (groupOnlyLong == 0 || groupOnlyLong != 0 && s.length() >= 5) {
                    if (length != s.length()) {
                        grouped = new StringBuffer().append(separator).append(grouped).toString();
                    }
                    grouped = new StringBuffer().append(s.substring(length - 3 < 0 ? 0 : length - 3, length)).append(grouped)
                            .toString();
                }
            }
            s = grouped;
        }
        String result;
        if (symbolFirst != 0) {
            if (spaced != 0) {
                result = new StringBuffer().append("$ ").append(s).toString();
            } else {
                result = new StringBuffer().append("$").append(s).toString();
            }
        } else if (spaced != 0) {
            result = new StringBuffer().append(s).append(" $").toString();
        } else {
            result = new StringBuffer().append(s).append("$").toString();
        }
        // The sign is written before the symbol. Example: -5 in EN gives "- $5".
        return positive == 0 ? new StringBuffer().append("- ").append(result).toString() : result;
    }

    private static String formatPercent(int value) {
        int spaceBefore;
        int percentFirst;
        // TR puts % before the number. FR puts a space before %.
        if (language.equals("/TR")) {
            spaceBefore = 0;
            percentFirst = 1;
        } else if (language.equals("/FR")) {
            spaceBefore = 1;
            percentFirst = 0;
        } else {
            spaceBefore = 0;
            percentFirst = 0;
        }
        return percentFirst != 0 ? new StringBuffer().append("%").append(value).toString()
                : spaceBefore != 0 ? new StringBuffer().append("").append(value).append(" %").toString()
                : new StringBuffer().append("").append(value).append("%").toString();
    }
}
