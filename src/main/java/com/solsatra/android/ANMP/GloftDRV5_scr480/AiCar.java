/*
 * Keeps the state of one race car and the static helpers that route cars between circuits, score
 * bonuses and settle a race's result, all reading and writing shared fields on GameScreen. Routing
 * works in two steps: buildRoute looks up intersection exits through computeHeading and writes a
 * route into the car's routeBuffer and segmentCount. computeDistance then walks that buffer to sum
 * a distance in units of 2048 per row, so it must run after buildRoute for the same pair of cars.
 * Bonus flags are bits on GameScreen.bonusFlags and GameScreen.waveSizes; applyPairFlags sets some
 * of them, and the other bonus methods award each set bit once and clear it. advanceRaceState
 * turns the stage counters into a result rating held in GameScreen.colorA and colorB.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr480;

final class AiCar implements SpeedConstants {
    static int frameCounter;
    static AiCar activeVehicle;
    static int idleTimer;
    static int selectedTarget;
    static int mapOffsetX;
    static int holdRight;
    static int cameraX;
    static int lateralSpeed;
    static int lateralMinLimit;
    static int lateralMidLimit;
    static int lateralHighLimit;
    static int lapCount3;
    static boolean lateralBlocked;
    static int baseSpeed3;
    static boolean playerCrashed;
    static int cellIndex;
    static boolean contact;
    static int baseX;
    static int minSpeed;
    static int distance;
    static int effectTimer;
    static int ammoCount;
    static int effectValue;
    static int effectOffset;
    static int stuckTimer = 0;
    static Sprite cachedSprite = null;
    static Sprite cachedFont = null;
    static Sprite cachedBackground = null;
    static Sprite cachedIcon = null;
    static Sprite cachedBanner = null;
    static int lastKey = -1;
    static final int[] attackFrameTable = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 2, 3};
    static final int[][] moveTable = {{13, 13, 12, 8, 2, 2, 32, 32, 16}, {13, 13, 12, 8, 2, 2, 32, 32, 16}, {5, 5, 4, 0, 2, 2, 32, 32, 16}, {5, 5, 4, 0, 2, 2, 32, 32, 16}, {5, 5, 4, 0, 2, 2, 32, 32, 16, 128, 192}, {77, 13, 0, 0, 2, 2, 32, 32, 16, 128, 192}, {69, 69, 0, 4, 2, 2, 32, 32, 16, 128, 192}, {69, 69, 0, 4, 2, 2, 32, 32, 16}, {69, 69, 0, 4, 2, 2, 32, 32, 16}, {77, 77, 8, 12, 2, 2, 32, 32, 16}, {77, 77, 8, 12, 2, 2, 32, 32, 16}, null, null, null, null, null, {13, 0, 12, 0, 2, 2, 32, 32, 16}, {13, 0, 12, 0, 2, 2, 32, 32, 16}, {0, 77, 0, 12, 2, 2, 32, 32, 16}, {0, 77, 0, 12, 2, 2, 32, 32, 16}};
    static int pursuitTicks = 0;
    public static boolean debugMode = false;
    static boolean musicOn = false;
    static int[] lastDistances = new int[5];
    static int[] peakSpeeds = new int[5];
    static int[] approachBudgets = new int[5];
    static int[] moveSigns = new int[5];
    static int trackingIndex = 0;
    static int trackingBound = 0;
    public static boolean[] exitOpen = new boolean[4];
    int type;
    int laneOffsetA;
    int laneOffsetB;
    int[] curveX;
    int[] curveY;
    int moveState;
    int speed;
    int targetSpeed;
    int cellHeight;
    int lane;
    int velocityY;
    int lane2;
    int friction2;
    boolean hasTarget;
    public int actionState;
    int trackId;
    int[] edgeList;
    int direction;
    boolean laneLocked;
    int direction2;
    int nextDirection;
    boolean flipped;
    boolean turnPending;
    int baseSpeed;
    int respawnTimer;
    int lifeSpan;
    int alphaLevel;
    boolean active;
    int mode;
    int offsetY;
    int pivotX;
    int pivotY;
    int health;
    boolean invulnerable;
    short[] sizes;
    int accel;
    int baseGreen;
    int baseBlue;
    int baseSpeed2;
    int brightness;
    int contrast;
    int hue;
    int frameSlot;
    int glowRadius;
    int flashTimer;
    int flashCount;
    int blinkRate;
    boolean finished;
    int cooldown;
    int delayTimer;
    boolean drifting;
    int driveState;
    boolean blocked;
    boolean isHollow;
    int attackTimer;
    public int cooldown3;
    public int rangeLimit;
    public int[] pathNodes;
    int fuelLevel;
    int oilLevel;
    int lateralVelocity;
    int animStep;
    int brakeForce;
    int offsetB;
    int lateralOffset;
    int forwardSpeed;
    int drawX;
    int drawY;
    int drawZ;
    int trackPos;
    int lastDistance;
    int raceRank;
    int lanePos;
    int comboCount;
    int comboTimer;
    int multiplier;
    int displaySegment;
    int checkpoint;
    int prevDisplaySegment;
    int ghostAlpha;
    int airHeight;
    int maxAirHeight;
    int accuracy;
    int carScreenY;
    public boolean autoFire;
    public boolean crashed;
    public byte forcedTurn;
    int maxHealth2;
    int airTimer;
    int boostAmount;
    boolean boosted;
    int bonus;
    boolean boosting;
    int checkpointIndex2;
    public boolean effectVisible;
    public int bestTime;
    public int bestScore;
    public int bestLap;
    public int bestCombo;
    public int bestRank;
    public boolean exitFlag;
    public int coinsA;
    public int coinsB;
    public int accelForce;
    public int gemsB;
    public int keysA;
    public boolean canAdvance;
    public boolean canBrake;
    public boolean canFinish;
    private int lastInputTime;
    private boolean locked;
    boolean boost;
    boolean atLineBlock;
    boolean isCrashed;
    boolean isBoosted;
    boolean isElite;
    boolean chasing;
    public int gameMode;
    private int homeTrack;
    private int lastSeenY;
    private int ammoReserve;
    private int comboValue;
    private int homeProgress;
    int checkpointIndex = 0;
    int lapCount = 0;
    int dragCount = 0;
    int holdCount = 0;
    int defaultMode = TimingConstants.cancelDelay;
    int lastEvent = 0;
    AiCar leader = null;
    int decision = -1;
    int lapCount2 = 1;
    int laneSide = 1;
    boolean forceEnd = false;
    boolean isActive = true;
    public boolean isShown = true;
    public int maxDistance = 90;
    public int minDistance = 0;
    int proximity = 0;
    int segmentCount = 0;
    /**
     * Filled by buildRoute in the order [exit heading, start circuit, intermediate circuits...,
     * target circuit, arrival heading]; only the first segmentCount entries are valid, and
     * computeDistance reads the route back in that order.
     */
    int[] routeBuffer = new int[100];
    int kind;

    AiCar(int carKind) {
        // The byte cast keeps only the low 8 bits of the argument, so a value such as 200 is
        // stored as -56.
        kind = (byte) carKind;
    }

    /**
     * Finds which of the intersection's four exit slots leads to the circuit. The counter moves
     * past the slot it just read, so slot - 1 is the matching index. For example, with lanes {5,
     * 7, 2, 9} and circuit 2, the loop reads 5, 7 and 2, stops with slot 3, and returns 2. When no
     * slot matches, it logs an error and returns -1.
     */
    static int computeHeading(int intersection, int circuit) {
        int slot = 0;
        int connected;
        do {
            connected = GameScreen.circuitLanes[intersection][slot];
        } while (++slot < 4 && connected != circuit);
        if (connected == circuit) {
            return slot - 1;
        }
        MathUtil.logError(new StringBuffer().append("ERROR getOrientationExit: intersection(").append(intersection).append(") is not connected to the circuit(").append(circuit).append(")").toString());
        return -1;
    }

    static int getSharedNode(int circuitA, int circuitB) {
        // Returns a node both circuits share, using blockFlagsC and blockFlagsB as each circuit's
        // two end nodes. Circuit A's C end is checked first, so it wins when both ends match. The
        // result is -1 when the circuits have no end in common.
        return (GameScreen.blockFlagsC[circuitA] == GameScreen.blockFlagsC[circuitB] || GameScreen.blockFlagsC[circuitA] == GameScreen.blockFlagsB[circuitB]) ? GameScreen.blockFlagsC[circuitA] : (GameScreen.blockFlagsB[circuitA] == GameScreen.blockFlagsB[circuitB] || GameScreen.blockFlagsB[circuitA] == GameScreen.blockFlagsC[circuitB]) ? GameScreen.blockFlagsB[circuitA] : -1;
    }

    // Draws a small bar above the car whose size follows the distance and whose colour follows the percentage.
    static void addEffect(int x, int y, int percent, int range, boolean withBackground) {
        if (!GameScreen.playerDead) {
            // Bar size is range * 100 / 3000 held to 20..100. For example, a range of 1500 gives
            // 50: the bar is 10 px wide and 3 px tall, with its top 17 px above y.
            int scale = range * 100 / 3000;
            if (scale > 100) {
                scale = 100;
            } else if (scale < 20) {
                scale = 20;
            }
            if (withBackground) {
                MathUtil.setDrawColor(0);
                GameScreen.drawFilledRect(x - scale * 10 / 100, y - scale * 35 / 100, scale * 20 / 100, scale * 5 / 100 + 1);
            }
            MathUtil.graphics.setColor(16777215);
            MathUtil.fillRect(MathUtil.graphics, x - scale * 10 / 100 - 1, y - scale * 35 / 100, scale * 20 / 100 + 1, scale * 5 / 100 + 1);
            // The fill is green above 66 percent, yellow from 34 to 66, and red at 33 and below.
            // Its width is the white frame's inner width scaled by the percentage.
            if (percent > 66) {
                MathUtil.setDrawColor(65280);
            } else if (percent > 33) {
                MathUtil.setDrawColor(16776960);
            } else {
                MathUtil.setDrawColor(16711680);
            }
            GameScreen.drawFilledRect(x - scale * 10 / 100, y - scale * 35 / 100 + 1, scale * 20 / 100 * percent / 100, scale * 5 / 100);
        }
    }

    static void applyPairFlags(AiCar carA, AiCar carB) {
        // Only acts when the HUD is shown, the mode is 17, and at least one of the two cars has
        // kind 0 in the turnDelay drive state. Just one bit is set per call, in priority order
        // kind 1, then kind 3, then kind 2. The bits are later scored by applyPendingBonuses or
        // applyModeBonuses.
        if (!GameScreen.hudHidden && GameScreen.difficulty == 17 && (carA.kind == 0 && carA.driveState == SpeedConstants.turnDelay || carB.kind == 0 && carB.driveState == SpeedConstants.turnDelay)) {
            if (carA.kind == 1 || carB.kind == 1) {
                GameScreen.bonusFlags |= 4;
            } else if (carA.kind == 3 || carB.kind == 3) {
                GameScreen.bonusFlags |= 16;
            } else if (carA.kind == 2 || carB.kind == 2) {
                GameScreen.bonusFlags |= 2;
            }
        }
    }

    private void applyBonusScale(int percent) {
        // Multiplies the last curveX entry, baseSpeed2 and laneOffsetA by (100 + percent) / 100
        // with integer truncation. For example, 20 percent turns 50 into 60. Repeated calls
        // compound, and a negative percent shrinks the values.
        this.curveX[this.curveX.length - 1] = this.curveX[this.curveX.length - 1] * (percent + 100) / 100;
        this.baseSpeed2 = this.baseSpeed2 * (percent + 100) / 100;
        this.laneOffsetA = this.laneOffsetA * (percent + 100) / 100;
    }

    private void applyArmorBonus(int percent) {
        for (int index = 0; index < this.curveY.length; index++) {
            // Reduces every curveY entry by the percentage. For example, 25 percent turns 80 into
            // 60, and 100 percent zeroes it.
            this.curveY[index] = this.curveY[index] * (100 - percent) / 100;
        }
    }

    private void applyColorBoost(int percent) {
        // Scales entries 14 to 16 of sizes by (100 + percent) / 100. The cast back to short keeps
        // only the low 16 bits of the product.
        this.sizes[14] = (short) (this.sizes[14] * (percent + 100) / 100);
        this.sizes[15] = (short) (this.sizes[15] * (percent + 100) / 100);
        this.sizes[16] = (short) (this.sizes[16] * (percent + 100) / 100);
    }

    static final void buildRoute(AiCar car, AiCar target) {
        // Does nothing when the target has no valid circuit, so routeBuffer and segmentCount keep
        // their previous route.
        if (target.trackId == 255 || target.trackId < 0) {
            return;
        }
        int trackA = car.trackId;
        int iA = car.checkpoint;
        // Each circuit's length is padded by 10 rows at both ends, the same padding
        // computeDistance adds when it measures the first and last circuit.
        int lenA = GameScreen.tileRowCount[trackA] + 20;
        int trackB = target.trackId;
        int iB = target.checkpoint;
        int lenB = GameScreen.tileRowCount[trackB] + 20;

        if (trackA == trackB) {
            // same segment: route directly to the face nearest the other car
            int progress = car.flipped ? (GameScreen.tileRowCount[trackA] - 1) - iA : iA;
            // On a shared circuit the route holds only the exit heading, the circuit and the same
            // heading again. The car's checkpoint is mirrored first when it drives flipped, so
            // both checkpoints are counted from the same end.
            if (progress < iB) {
                car.routeBuffer[0] = computeHeading(GameScreen.blockFlagsC[trackA], trackA);
            } else {
                car.routeBuffer[0] = computeHeading(GameScreen.blockFlagsB[trackA], trackA);
            }
            car.routeBuffer[1] = trackA;
            car.routeBuffer[2] = car.routeBuffer[0];
            car.segmentCount = 3;
            return;
        }

        // candidate approach directions and intermediate paths for all four face combinations
        byte sA1 = GameScreen.blockFlagsC[trackA], sA2 = GameScreen.blockFlagsB[trackA];
        byte sB1 = GameScreen.blockFlagsC[trackB], sB2 = GameScreen.blockFlagsB[trackB];
        // Adding 2 modulo 4 gives the direction opposite to the intersection's slot toward trackA.
        // trackB's headings are kept as returned.
        int dirA1 = (computeHeading(sA1, trackA) + 2) % 4;
        int dirA2 = (computeHeading(sA2, trackA) + 2) % 4;
        int dirB1 = computeHeading(sB1, trackB);
        int dirB2 = computeHeading(sB2, trackB);
        int[] iSS = GameScreen.getRouteSegments(sA1, sB1);
        int[] iSE = GameScreen.getRouteSegments(sA1, sB2);
        int[] iES = GameScreen.getRouteSegments(sA2, sB1);
        int[] iEE = GameScreen.getRouteSegments(sA2, sB2);
        // sSS and eSS are the padded distances from the car to the C end and the B end of its
        // circuit; tSS and eSE are the same for the target. For example, checkpoint 3 on a 20-row
        // circuit gives sSS = 13 and eSS = 26. Each cost adds both of these legs to the length of
        // the path between the chosen end nodes.
        int sSS = iA + 10, eSS = (lenA - 1) - sSS, tSS = iB + 10, eSE = (lenB - 1) - tSS;
        int costSS = GameScreen.pathLength(iSS) + sSS + tSS;
        int costSE = sSS + GameScreen.pathLength(iSE) + eSE;
        int costES = tSS + (GameScreen.pathLength(iES) + eSS);
        int costEE = eSS + GameScreen.pathLength(iEE) + eSE;

        int bestLen;
        int[] bestPath;
        int bestTail;
        boolean bestRev;
        int bestDirA;

        // start from the SS combination to find the overall minimum-length approach
        bestLen = costSS;
        bestDirA = dirA1;
        bestRev = sA1 > sB1;
        bestPath = iSS;
        bestTail = dirB1;

        // Each later combination replaces the best only when it is strictly shorter, so ties keep
        // the earlier one in the order SS, SE, ES, EE.
        if (bestLen > costSE) {
            bestLen = costSE;
            bestDirA = dirA1;
            bestRev = sA1 > sB2;
            bestPath = iSE;
            bestTail = dirB2;
        }
        if (bestLen > costES) {
            bestLen = costES;
            bestDirA = dirA2;
            bestRev = sA2 > sB1;
            bestPath = iES;
            bestTail = dirB1;
        }
        // bestLen is not read after this comparison, so only the route fields are replaced here.
        if (bestLen > costEE) {
            bestDirA = dirA2;
            bestRev = sA2 > sB2;
            bestPath = iEE;
            bestTail = dirB2;
        }

        // write route: [approachDir, trackA, ...intermediates..., trackB, arrivalDir]
        int ri = 0;
        car.routeBuffer[ri++] = bestDirA;
        car.routeBuffer[ri++] = trackA;

        // A null path adds nothing between the two circuits. The intermediate list is read in
        // reverse when the start node's id is larger than the end node's.
        if (bestPath != null) {
            if (bestRev) {
                // walk the intermediate path backwards
                for (int j = bestPath.length - 1; j >= 0; j--) {
                    // Skipping an entry equal to the one just written prevents a circuit from
                    // being listed twice in a row, for example trackA when the path begins with
                    // it. Repeats that are not next to each other are still copied.
                    if (car.routeBuffer[ri - 1] == bestPath[j]) continue;
                    car.routeBuffer[ri++] = bestPath[j];
                }
            } else {
                for (int j = 0; j < bestPath.length; j++) {
                    if (car.routeBuffer[ri - 1] == bestPath[j]) continue;
                    car.routeBuffer[ri++] = bestPath[j];
                }
            }
        }
        car.routeBuffer[ri++] = trackB;
        car.routeBuffer[ri++] = bestTail;
        // segmentCount is the number of valid entries, including the heading at each end of the
        // route.
        car.segmentCount = ri;

        int idxA = (car.direction2 + 3) % 4;
        int idxB = car.direction2;
        int idxC = (car.direction2 + 1) % 4;
    }

    // Draws the page of the given frame that matches value/maxValue; returns true when the last page was reached.
    static boolean drawClippedRow(Sprite s, int row, int x, int y, int reserved, int value, int maxValue) {
        int fullW = s.getPageCount(row);
        // The page is chosen in proportion to value / maxValue, so maxValue must not be zero. For
        // example, with 8 pages and maxValue 10, a value of 5 draws page 4. A value of 10 computes
        // page 8, draws page 7 and returns true. A value of 9 also draws page 7 but returns false,
        // because no clamping was needed.
        int page = value * fullW / maxValue;
        boolean clipped = page > fullW - 1;
        if (clipped) page = fullW - 1;
        s.drawPage(MathUtil.graphics, row, page, x, y, 0);
        return clipped;
    }

    static int computeDistance(AiCar car, AiCar target) {
        int endLen;
        int startLen;
        int startOffset;
        int endOffset;
        // A route that starts with heading 0 or 3 is measured from the car back to checkpoint 0:
        // the padded row count minus the part of the current row, out of 2048, already used. Any
        // other heading measures toward the far end of the circuit instead.
        if (car.routeBuffer[0] == 0 || car.routeBuffer[0] == 3) {
            startLen = car.checkpoint + 10;
            startOffset = 2048 - car.displaySegment;
        } else {
            startLen = GameScreen.tileRowCount[car.trackId] + 10 - car.checkpoint;
            startOffset = car.displaySegment;
        }
        // The arrival heading chooses which end of the target's circuit is counted, mirroring the
        // choice made for the start.
        if (car.routeBuffer[car.segmentCount - 1] == 0 || car.routeBuffer[car.segmentCount - 1] == 3) {
            endLen = GameScreen.tileRowCount[target.trackId] + 10 - target.checkpoint;
            endOffset = target.displaySegment;
        } else {
            endLen = target.checkpoint + 10;
            endOffset = 2048 - target.displaySegment;
        }
        int total = 0;
        if (car.trackId == target.trackId) {
            // On the same circuit the result is a signed difference, positive when the car is
            // ahead of the target in checkpoint order. For example, checkpoints 5 and 3 with equal
            // sub-row positions give 2 << 11 = 4096 before scaling.
            total = ((car.checkpoint - target.checkpoint) << 11) + car.displaySegment - target.displaySegment;
        } else {
            boolean started = false;
            // The loop skips the heading entries at both ends. Rows are only counted from the
            // car's own circuit onward, and meeting that circuit resets the running total.
            for (int index = 1; index < car.segmentCount - 1; index++) {
                int segment = car.routeBuffer[index];
                if (segment == car.trackId) {
                    started = true;
                    total = (startLen << 11) - startOffset;
                    continue;
                }
                if (!started) continue;
                if (segment == target.trackId) {
                    total += (endLen << 11) - endOffset;
                    continue;
                }
                // The addition binds tighter than the shift, so each intermediate circuit adds
                // (rows + 10) * 2048. For example, 6 rows add 32768.
                total += GameScreen.tileRowCount[segment] + 10 << 11;
            }
        }
        return MathUtil.scaleCost(total);
    }

    static void updateScoreTimers() {
        long nowMs = MathUtil.currentTime;
        // An interval bonus is only granted once at least one full interval has passed. It grows
        // with the time actually elapsed: exactly two maxEntries intervals add scaledBonus(6). The
        // timestamp is then reset, so each stretch of time is counted once.
        if ((GameScreen.timerBonusActive || GameScreen.altTimerBonusActive) && nowMs - GameScreen.lastTickTime >= TimingConstants.maxEntries) {
            GameScreen.speedLevel += MathUtil.scaledBonus((int) ((nowMs - GameScreen.lastTickTime) * 3L / TimingConstants.maxEntries));
            GameScreen.lastTickTime = nowMs;
        }
        if (GameScreen.slowTimerBonusActive && nowMs - GameScreen.elapsedTicks >= TimingConstants.maxTouches) {
            GameScreen.speedLevel += MathUtil.scaledBonus((int) ((nowMs - GameScreen.elapsedTicks) * 3L / TimingConstants.maxTouches));
            GameScreen.elapsedTicks = nowMs;
        }
        // While the player is boosting, each tapWindow interval earns scaledBonus(20).
        // GameScreen.frameCounter serves as this timer's last timestamp.
        if (GameScreen.player.boost && nowMs - GameScreen.frameCounter >= TimingConstants.tapWindow) {
            GameScreen.speedLevel += MathUtil.scaledBonus((int) (20L * (nowMs - GameScreen.frameCounter) / TimingConstants.tapWindow));
            GameScreen.frameCounter = nowMs;
        }
        // Each waveSizes bit grants its bonus once and is then cleared; -9 is the complement of 8,
        // so it clears only that bit. Bit 1 refills speedLevel to the player's maximum instead of
        // adding to it.
        if ((GameScreen.waveSizes & 8) != 0) {
            GameScreen.speedLevel += MathUtil.scaledBonus(50);
            GameScreen.waveSizes &= -9;
        }
        if ((GameScreen.waveSizes & 16) != 0) {
            GameScreen.speedLevel += MathUtil.scaledBonus(75);
            GameScreen.waveSizes &= -17;
        }
        if ((GameScreen.waveSizes & 32) != 0) {
            GameScreen.speedLevel += MathUtil.scaledBonus(10);
            GameScreen.waveSizes &= -33;
        }
        if ((GameScreen.waveSizes & 64) != 0) {
            GameScreen.speedLevel += MathUtil.scaledBonus(100);
            GameScreen.waveSizes &= -65;
        }
        if ((GameScreen.waveSizes & 1) != 0) {
            GameScreen.speedLevel = GameScreen.player.maxHealth2;
            GameScreen.waveSizes &= -2;
        }
        if ((GameScreen.waveSizes & 2) != 0) {
            GameScreen.speedLevel += MathUtil.scaledBonus(50);
            GameScreen.waveSizes &= -3;
        }
        if ((GameScreen.waveSizes & 4) != 0) {
            GameScreen.speedLevel += MathUtil.scaledBonus(25);
            GameScreen.waveSizes &= -5;
        }
        // Holds speedLevel at the player's maxHealth2 after all of the bonuses above have been
        // added.
        if (GameScreen.speedLevel > GameScreen.player.maxHealth2) {
            GameScreen.speedLevel = GameScreen.player.maxHealth2;
        }
    }

    static void applyPendingBonuses() {
        // Awards points for each set bonus bit and clears it, whatever the mode. Bit 32 is not
        // handled here.
        if ((GameScreen.bonusFlags & 2) != 0) {
            GameScreen.addScore(25);
            GameScreen.bonusFlags &= -3;
        }
        if ((GameScreen.bonusFlags & 4) != 0) {
            GameScreen.addScore(35);
            GameScreen.bonusFlags &= -5;
        }
        if ((GameScreen.bonusFlags & 8) != 0) {
            GameScreen.addScore(10);
            GameScreen.bonusFlags &= -9;
        }
        if ((GameScreen.bonusFlags & 16) != 0) {
            GameScreen.addScore(50);
            GameScreen.bonusFlags &= -17;
        }
    }

    static void applyModeBonuses() {
        // Works like applyPendingBonuses but only in mode 17, and it also awards bit 32.
        if (GameScreen.difficulty == 17) {
            if ((GameScreen.bonusFlags & 2) != 0) {
                GameScreen.addScore(25);
                GameScreen.bonusFlags &= -3;
            }
            if ((GameScreen.bonusFlags & 4) != 0) {
                GameScreen.addScore(35);
                GameScreen.bonusFlags &= -5;
            }
            if ((GameScreen.bonusFlags & 8) != 0) {
                GameScreen.addScore(10);
                GameScreen.bonusFlags &= -9;
            }
            if ((GameScreen.bonusFlags & 16) != 0) {
                GameScreen.addScore(50);
                GameScreen.bonusFlags &= -17;
            }
            if ((GameScreen.bonusFlags & 32) != 0) {
                GameScreen.addScore(25);
                GameScreen.bonusFlags &= -33;
            }
        }
    }

    private boolean isAtTarget() {
        // True only when the car is on the hint circuit at exactly the hint segment.
        return GameScreen.hintCircuit == this.trackId && this.checkpoint == GameScreen.hintSegment;
    }

    static boolean advanceRaceState() {
        // Runs only for a stage with a positive duration whose elapsedMs is no longer positive. In
        // that case it returns true, except in mode 18, which returns false at once. The rating
        // goes into colorA, and colorB copies it.
        if (GameScreen.animDurations[GameScreen.currentIndex] > 0 && GameScreen.elapsedMs <= 0L) {
            if (GameScreen.difficulty == 18) return false;
            if (GameScreen.difficulty == 2) {
                // Timed mode: the table limits are in seconds and stageTicks is compared against
                // them times 1000, with lower times rating better. For example, limits 30, 45 and
                // 60 with stageTicks 40000 give rating 2.
                if (GameScreen.carStates[GameScreen.stageIndex] == 0 && GameScreen.hudHidden && GameScreen.stageTicks <= GameScreen.checkpointTable[2][GameScreen.currentIndex] * 1000) {
                    GameScreen.colorA = 3;
                    if (GameScreen.stageTicks < GameScreen.checkpointTable[0][GameScreen.currentIndex] * 1000) {
                        GameScreen.colorA = 1;
                    } else if (GameScreen.stageTicks < GameScreen.checkpointTable[1][GameScreen.currentIndex] * 1000) {
                        GameScreen.colorA = 2;
                    }
                    GameScreen.endFlag = false;
                    GameScreen.hudHidden = true;
                    GameScreen.colorB = GameScreen.colorA;
                } else if (GameScreen.stageTicks > GameScreen.animDurations[GameScreen.currentIndex] * 1000) {
                    GameScreen.endFlag = true;
                    GameScreen.hudHidden = true;
                    GameScreen.colorA = 4;
                    GameScreen.colorB = 4;
                    GameScreen.playerCount = true;
                }
            } else if (GameScreen.difficulty == 4 && GameScreen.dialY >= GameScreen.checkpointTable[2][GameScreen.currentIndex]) {
                GameScreen.colorA = 3;
                if (GameScreen.dialY >= GameScreen.checkpointTable[0][GameScreen.currentIndex]) {
                    GameScreen.colorA = 1;
                } else if (GameScreen.dialY >= GameScreen.checkpointTable[1][GameScreen.currentIndex]) {
                    GameScreen.colorA = 2;
                }
                GameScreen.endFlag = false;
                GameScreen.hudHidden = true;
                GameScreen.colorB = GameScreen.colorA;
            } else if (GameScreen.difficulty == 5 && GameScreen.collectedGoal >= GameScreen.checkpointTable[2][GameScreen.currentIndex]) {
                GameScreen.colorA = 3;
                if (GameScreen.collectedGoal >= GameScreen.checkpointTable[0][GameScreen.currentIndex]) {
                    GameScreen.colorA = 1;
                } else if (GameScreen.collectedGoal >= GameScreen.checkpointTable[1][GameScreen.currentIndex]) {
                    GameScreen.colorA = 2;
                }
                GameScreen.endFlag = false;
                GameScreen.hudHidden = true;
                GameScreen.colorB = GameScreen.colorA;
            } else if (GameScreen.difficulty == 19) {
                GameScreen.endFlag = true;
                GameScreen.hudHidden = true;
                GameScreen.colorB = GameScreen.colorA;
                GameScreen.playerCount = true;
            } else if (GameScreen.difficulty == 20) {
                // Mode 20 rates 1 once the collected count reaches the stage goal; below it,
                // nothing changes.
                if (GameScreen.maxCollected >= GameScreen.goalTotals[GameScreen.currentIndex]) {
                    GameScreen.endFlag = false;
                    GameScreen.hudHidden = true;
                    GameScreen.colorA = 1;
                    GameScreen.colorB = 1;
                }
            } else {
                // Every other mode moves the old colorA into colorB and then sets colorA to 4.
                GameScreen.colorB = GameScreen.colorA;
                GameScreen.colorA = 4;
            }
            return true;
        }
        return false;
    }

}
