/*
 * Holds one car's driving, race and AI state, together with static helpers that work on the shared
 * Game state rather than on one car. The routing helpers read the road graph from Game:
 * computePath fills a car's path buffer with its exit slot, the roads or nodes to cross and the
 * arrival slot, and distanceBetween later walks that same buffer, so it must run on a filled path.
 * Collision checks raise bits in Game.bonusFlags, and the bonus-score methods turn each bit into
 * score once and clear it. The nitro refill works the same way on Game.nitroBonusFlags. The
 * outcome checks compare race time, score, counts or damage with per-event tables and set
 * Game.medal, Game.resultMedal and the failure flags.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

final class Vehicle implements Actor2 {
    static int activeCount;
    static int cameraX;
    static int cameraY;
    static int cameraZ;
    static int cameraAngle;
    static int cameraPitch;
    static int cameraTargetX;
    static int cameraTargetY;
    static int cameraTargetZ;
    static boolean cameraLocked;
    static Vehicle focusedVehicle;
    static int hudOffsetX;
    static int hudOffsetY;
    static boolean hudVisible;
    static int hudTimer;
    static boolean shakeActive;
    static int shakeTimer;
    static int shakeAmplitude;
    static int shakeOffsetX;
    static int shakeOffsetY;
    static int flashTimer;
    static int flashColor;
    static int flashDuration;
    static int lastHitTime;
    static int vehicleCount = 0;
    static Sprite carSprite = null;
    static Sprite wheelSprite = null;
    static Sprite effectSprite = null;
    static Sprite shadowSprite = null;
    static Sprite hudSprite = null;
    static int selectedIndex = -1;
    /**
     * One entry per index from 0 to 17; the only values used are 0 to 3.
     */
    static final int[] modeCategory = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 2, 3};
    /**
     * Rows differ in length (9 or 11 entries) and some rows are null, so a reader must check a row
     * before indexing it.
     */
    static final int[][] layerFlags = {{13, 13, 12, 8, 2, 2, 32, 32, 16}, {13, 13, 12, 8, 2, 2, 32, 32, 16},
            {5, 5, 4, 0, 2, 2, 32, 32, 16}, {5, 5, 4, 0, 2, 2, 32, 32, 16}, {5, 5, 4, 0, 2, 2, 32, 32, 16, 128, 192},
            {77, 13, 0, 0, 2, 2, 32, 32, 16, 128, 192}, {69, 69, 0, 4, 2, 2, 32, 32, 16, 128, 192},
            {69, 69, 0, 4, 2, 2, 32, 32, 16}, {69, 69, 0, 4, 2, 2, 32, 32, 16}, {77, 77, 8, 12, 2, 2, 32, 32, 16},
            {77, 77, 8, 12, 2, 2, 32, 32, 16}, null, null, null, null, null, {13, 0, 12, 0, 2, 2, 32, 32, 16},
            {13, 0, 12, 0, 2, 2, 32, 32, 16}, {0, 77, 0, 12, 2, 2, 32, 32, 16}, {0, 77, 0, 12, 2, 2, 32, 32, 16}};
    static int dangerBlinkCounter = 0;
    /**
     * Border thickness per health band, chosen in drawDangerBorder by health / 17, so entry 0 is
     * used for the lowest health.
     */
    static byte[] dangerBorderWidths = {6, 4, 2};
    static int dangerPhase = 0;
    public static boolean brakeAssist = false;
    static boolean steeringAssist = false;
    static int[] trailX = new int[5];
    static int[] trailY = new int[5];
    static int[] trailAngle = new int[5];
    static int[] trailTime = new int[5];
    static int trailHead = 0;
    static int trailCount = 0;
    public static boolean[] lightsOn = new boolean[4];
    /**
     * Entries 14 to 16 are scaled by upgradeHandling, so the array must hold at least 17 values
     * before an upgrade is applied.
     */
    short[] handlingData;
    int accelTimer;
    int accelStep;
    int currentGear;
    int topSpeed;
    int boostSpeed;
    int speed;
    /**
     * Only the last entry, the top gear, is changed by upgradeTopSpeed.
     */
    int[] gearSpeeds;
    int[] gearDelays;
    int posX;
    int posY;
    int posZ;
    int prevX;
    int prevY;
    int prevZ;
    int angle;
    int targetAngle;
    boolean visible;
    public int lapCount;
    int screenX;
    int screenY;
    boolean onScreen;
    int raceStatus;
    int lap;
    int checkpoint;
    int rank;
    int finishTime;
    boolean finished;
    int velocityX;
    int velocityY;
    int steer;
    /**
     * Sub-step position along the road in 1/2048 units of roadPosition; distanceBetween shifts
     * roadPosition left by 11 and adds this value.
     */
    int roadOffset;
    int roadPosition;
    int lane;
    int targetLane;
    int laneChangeTimer;
    int lateralOffset;
    int lateralSpeed;
    int heightOffset;
    int jumpSpeed;
    int tilt;
    int bounce;
    int skid;
    int damageLevel;
    int damageTimer;
    int smokeTimer;
    int sparkTimer;
    boolean braking;
    int brakeTimer;
    int hornTimer;
    boolean hornOn;
    int state;
    boolean stateChanged;
    int road;
    int[] route;
    int routeIndex;
    boolean routeLooping;
    int direction;
    int nextDirection;
    boolean reversed;
    boolean atIntersection;
    int intersection;
    int nextRoad;
    int turnTimer;
    int turnAngle;
    int aiTargetRoad;
    int aiTargetPosition;
    int aiTimer;
    int aiMode;
    int aiAggression;
    int aiSpeedBias;
    int aiLaneBias;
    int aiOvertakeTimer;
    int aiFollowDistance;
    int aiRecoverTimer;
    int aiStuckTimer;
    int aiPathIndex;
    int aiBlockTimer;
    int aiRubberBand;
    public int wreckTimer;
    public int wreckAngle;
    public boolean wrecked;
    public int respawnTimer;
    public int respawnRoad;
    public int respawnPosition;
    public int respawnDirection;
    public int respawnLane;
    public boolean invulnerable;
    public boolean ghost;
    public boolean controlsLocked;
    public boolean autoPilot;
    public boolean showMarker;
    public byte colorIndex;
    boolean usingNitro;
    int nitroTimer;
    public int nitroLevel;
    public int nitroFlames;
    public int[] nitroColors;
    int cameraDistance;
    public boolean cameraFollow;
    public int cameraHeight;
    public int cameraLag;
    public int cameraTilt;
    public int pathCursor;
    private int collisionX;
    private int collisionY;
    private int collisionWidth;
    private int collisionLength;
    private int collisionAngle;
    private int collisionTimer;
    private boolean collisionActive;
    int maxNitro;
    int nitroRecharge;
    int nitroBurn;
    boolean nitroReady;
    int driftAngle;
    boolean drifting;
    boolean slipstreaming;
    boolean nearMiss;
    boolean airborne;
    boolean offRoad;
    boolean collided;
    boolean scraping;
    int distanceDriven = 0;
    int topSpeedReached = 0;
    int driftDistance = 0;
    int airTime = 0;
    int health = Config.defaultHealth;
    int hitCount = 0;
    Vehicle target = null;
    int targetIndex = -1;
    int speedScale = 1;
    int gripScale = 1;
    boolean destroyed = false;
    boolean active = true;
    public boolean engineOn = true;
    public int steerAngleLimit = 90;
    public int hornSound = 0;
    int pathStep = 0;
    int pathLength = 0;
    /**
     * Route buffer written by computePath and read by distanceBetween; pathLength counts the valid
     * entries, and a route must fit in these 100 slots.
     */
    int[] path = new int[100];
    int type;

    Vehicle(int type) {
        // The cast keeps only the low byte, so a type outside -128..127 wraps before it is stored
        // in the int field.
        this.type = (byte) type;
    }

    // Returns the slot (0..2) under which the road is linked to the intersection, or -1.
    static int getOrientationExit(int intersection, int road) {
        // Scans the four connection slots of the intersection and stops at the first match.
        // Because index is incremented before the test, a match in slot k leaves index at k + 1,
        // which is why the result is index - 1 and can be any slot from 0 to 3.
        int index = 0;
        int connected;
        do {
            connected = Game.intersectionRoads[intersection][index];
        } while (++index < 4 && connected != road);
        int result;
        if (connected == road) {
            result = index - 1;
        } else {
            // A road that is not linked is logged and yields -1, which callers such as computePath
            // then use as a slot value without a check.
            GameCanvas.log(new StringBuffer().append("ERROR getOrientationExit: intersection(").append(intersection)
                    .append(") is not connected to the circuit(").append(road).append(")").toString());
            result = -1;
        }
        return result;
    }

    // Returns the intersection shared by both roads, or -1.
    static int sharedIntersection(int road1, int road2) {
        // Road1's start node is tested against both ends of road2 before road1's end node is
        // tried. If the two roads share both ends, the start node of road1 is returned.
        return Game.roadStartNode[road1] != Game.roadStartNode[road2] && Game.roadStartNode[road1] != Game.roadEndNode[road2]
                ? Game.roadEndNode[road1] != Game.roadEndNode[road2] && Game.roadEndNode[road1] != Game.roadStartNode[road2] ? -1 : (int) Game.roadEndNode[road1] : (int) Game.roadStartNode[road1];
    }

    // Draws a percentage bar whose size depends on the distance.
    static void drawDamageBar(int x, int y, int percent, int distance, boolean drawBackground) {
        if (!Game.hudHidden) {
            // The bar size follows the distance, clamped to 20..100. For example, a distance of
            // 1500 gives a scale of 50, so the bar is 10 pixels wide and 3 pixels tall and sits 17
            // pixels above y. A distance of 300 would give 10, which is raised to 20.
            int scale = distance * 100 / 3000;
            if (scale > 100) {
                scale = 100;
            } else if (scale < 20) {
                scale = 20;
            }
            if (drawBackground) {
                GameCanvas.setColor(0);
                Game.fillRect(x - scale * 10 / 100, y - scale * 35 / 100, scale * 20 / 100, scale * 5 / 100 + 1);
            }
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.drawRect(GameCanvas.graphics, x - scale * 10 / 100 - 1, y - scale * 35 / 100, scale * 20 / 100 + 1, scale * 5 / 100 + 1);
            // Three fill colors split the percent at 66 and 33. The fill width is the bar width
            // times percent / 100, so 60% of a 10-pixel bar fills 6 pixels.
            if (percent > 66) {
                GameCanvas.setColor(65280);
            } else if (percent > 33) {
                GameCanvas.setColor(16776960);
            } else {
                GameCanvas.setColor(16711680);
            }
            Game.fillRect(x - scale * 10 / 100, y - scale * 35 / 100 + 1, scale * 20 / 100 * percent / 100, scale * 5 / 100);
        }
    }

    /**
     * Only acts in mode 17 while the race is running, and only if one of the two cars is type 0 in
     * SCORING_STATE. It then raises a single bit chosen by priority: type 1 gives 4, else type 3
     * gives 0x10, else type 2 gives 2. Those bits are turned into 35, 50 and 25 points by the
     * bonus-score methods.
     */
    static void checkCollisionBonus(Vehicle first, Vehicle second) {
        if (!Game.raceOver && Game.gameMode == 17 && (first.type == 0 && first.state == Actor2.SCORING_STATE || second.type == 0 && second.state == Actor2.SCORING_STATE)) {
            if (first.type != 1 && second.type != 1) {
                if (first.type != 3 && second.type != 3) {
                    if (first.type == 2 || second.type == 2) {
                        Game.bonusFlags |= 2;
                    }
                } else {
                    Game.bonusFlags |= 0x10;
                }
            } else {
                Game.bonusFlags |= 4;
            }
        }
    }

    // Blinks a red screen border while health is low.
    static void drawDangerBorder(int health) {
        if (health <= 50 && health > 0) {
            // The border is drawn only on every fifth call, so it flashes for one frame in five
            // instead of showing steadily.
            dangerBlinkCounter++;
            if (dangerBlinkCounter >= 5) {
                dangerBlinkCounter = 0;
                GameCanvas.graphics.setColor(16711680);
                // Health 1 to 16 gives level 0 (6 pixels), 17 to 33 gives level 1 (4 pixels), and
                // 34 to 50 gives level 2 (2 pixels). The health <= 50 guard keeps the level within
                // the three entries.
                int level = health / 17;
                // Four strips on a 400 by 240 area: the top and bottom strips span the full width,
                // and the side strips fill only the height between them so the corners are not
                // drawn twice.
                GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 400, dangerBorderWidths[level]);
                GameCanvas.fillRect(GameCanvas.graphics, 0, dangerBorderWidths[level], dangerBorderWidths[level], 240 - dangerBorderWidths[level] * 2);
                GameCanvas.fillRect(GameCanvas.graphics, 400 - dangerBorderWidths[level], dangerBorderWidths[level], dangerBorderWidths[level], 240 - dangerBorderWidths[level] * 2);
                GameCanvas.fillRect(GameCanvas.graphics, 0, 240 - dangerBorderWidths[level], 400, dangerBorderWidths[level]);
            }
        }
    }

    private void upgradeTopSpeed(int percent) {
        // Multiplies before dividing so the percent is not lost to integer truncation. For
        // example, a top speed of 200 with percent 15 becomes 200 * 115 / 100 = 230.
        gearSpeeds[gearSpeeds.length - 1] = gearSpeeds[gearSpeeds.length - 1] * (percent + 100) / 100;
        topSpeed = topSpeed * (percent + 100) / 100;
        boostSpeed = boostSpeed * (percent + 100) / 100;
    }

    private void upgradeShiftTime(int percent) {
        for (int gear = 0; gear < gearDelays.length; gear++) {
            // Shortens each shift delay by percent, truncating. For example, 400 with 25 becomes
            // 300, and percent 100 makes every delay 0.
            gearDelays[gear] = gearDelays[gear] * (100 - percent) / 100;
        }
    }

    private void upgradeHandling(int percent) {
        // The product is computed as an int and cast back to short, so a result above the short
        // range wraps.
        handlingData[14] = (short) (handlingData[14] * (percent + 100) / 100);
        handlingData[15] = (short) (handlingData[15] * (percent + 100) / 100);
        handlingData[16] = (short) (handlingData[16] * (percent + 100) / 100);
    }

    // Fills first.path with the shortest route of roads and exits from first to second.
    static final void computePath(Vehicle first, Vehicle second) {
        // A target with road 255 or a negative road leaves first.path and pathLength as they were.
        if (second.road != 255 && second.road >= 0) {
            int road = first.road;
            int position = first.roadPosition;
            int roadLen = Game.roadLength[road] + 20;
            int otherRoad = second.road;
            int otherPosition = second.roadPosition;
            int otherRoadLen = Game.roadLength[otherRoad] + 20;
            if (road == otherRoad) {
                // When first.reversed, the position is mirrored (length - 1 - position) before it
                // is compared, so the test uses the same direction as the target's position. If
                // first comes before the target, the exit slot at the start node is used;
                // otherwise the one at the end node.
                if ((first.reversed ? Game.roadLength[road] - 1 - position : position) < otherPosition) {
                    first.path[0] = getOrientationExit(Game.roadStartNode[road], road);
                } else {
                    first.path[0] = getOrientationExit(Game.roadEndNode[road], road);
                }
                first.path[1] = road;
                first.path[2] = first.path[0];
                first.pathLength = 3;
            } else {
                byte startNode = Game.roadStartNode[road];
                byte endNode = Game.roadEndNode[road];
                byte otherStartNode = Game.roadStartNode[otherRoad];
                byte otherEndNode = Game.roadEndNode[otherRoad];
                // Adding 2 modulo 4 gives the slot opposite the one the road is linked to at each
                // end node.
                int startExit = (getOrientationExit(startNode, road) + 2) % 4;
                int endExit = (getOrientationExit(endNode, road) + 2) % 4;
                int otherStartEntry = getOrientationExit(otherStartNode, otherRoad);
                int otherEndEntry = getOrientationExit(otherEndNode, otherRoad);
                int[] startToStart = Game.findPath(startNode, otherStartNode);
                int[] startToEnd = Game.findPath(startNode, otherEndNode);
                int[] endToStart = Game.findPath(endNode, otherStartNode);
                int[] endToEnd = Game.findPath(endNode, otherEndNode);
                // Both positions are padded by 10 and the road lengths by 20, so each distance to
                // a node includes that padding. The four costs combine a car-to-node distance, the
                // node-to-node path length and a node-to-target distance for each pair of end
                // nodes.
                position += 10;
                int distToEnd = roadLen - 1 - position;
                otherPosition += 10;
                int otherDistToEnd = otherRoadLen - 1 - otherPosition;
                int costStartStart = Game.pathLength(startToStart) + position + otherPosition;
                int costStartEnd = position + Game.pathLength(startToEnd) + otherDistToEnd;
                int costEndStart = otherPosition + (Game.pathLength(endToStart) + distToEnd);
                int costEndEnd = distToEnd + Game.pathLength(endToEnd) + otherDistToEnd;
                // When the departure node index is greater than the arrival node index, the node
                // list is later copied backwards.
                int reversePath = startNode > otherStartNode ? 1 : 0;
                int entry;
                // Keep the cheapest of the four node combinations.
                if (costStartStart > costStartEnd) {
                    reversePath = startNode > otherEndNode ? 1 : 0;
                    entry = otherEndEntry;
                } else {
                    startToEnd = startToStart;
                    entry = otherStartEntry;
                    costStartEnd = costStartStart;
                }
                if (costStartEnd > costEndStart) {
                    startExit = endExit;
                    startToEnd = endToStart;
                    reversePath = endNode > otherStartNode ? 1 : 0;
                } else {
                    costEndStart = costStartEnd;
                    otherStartEntry = entry;
                }
                if (costEndStart > costEndEnd) {
                    reversePath = endNode > otherEndNode ? 1 : 0;
                    otherStartEntry = otherEndEntry;
                } else {
                    endExit = startExit;
                    endToEnd = startToEnd;
                }
                int[] route = first.path;
                int next = 0 + 1;
                // The layout is: departure slot, current road, nodes from findPath, target road,
                // arrival slot.
                route[0] = endExit;
                int[] route1 = first.path;
                int index = next + 1;
                route1[next] = road;
                if (endToEnd != null) {
                    if (reversePath != 0) {
                        for (int step = endToEnd.length - 1; step >= 0; step--) {
                            // Skips a value equal to the one just written, so an element that
                            // repeats the previous entry is not added twice. A null node list adds
                            // nothing.
                            if (first.path[index - 1] != endToEnd[step]) {
                                first.path[index] = endToEnd[step];
                                index++;
                            }
                        }
                    } else {
                        for (int step = 0; step < endToEnd.length; step++) {
                            if (first.path[index - 1] != endToEnd[step]) {
                                first.path[index] = endToEnd[step];
                                index++;
                            }
                        }
                    }
                }
                int[] route2 = first.path;
                int last = index + 1;
                route2[index] = otherRoad;
                first.path[last] = otherStartEntry;
                // pathLength counts all entries, including the two slot values at both ends.
                first.pathLength = last + 1;
                int leftDirection = (first.direction + 3) % 4;
                int currentDirection = first.direction;
                int rightDirection = (first.direction + 1) % 4;
            }
        }
    }

    // Draws the frame of the animation matching elapsed/duration; returns true once the last frame is reached.
    static boolean drawAnimationProgress(Sprite sprite, int animation, int x, int y, int anchor, int elapsed, int duration) {
        int frameCount = sprite.getFrameCount(animation);
        // The frame grows with elapsed time in proportion. With 8 frames and a duration of 1000,
        // an elapsed time of 600 gives frame 4. An elapsed time of 1000 gives 8, which is clamped
        // to 7 and returns true, so the method reports completion only once elapsed >= duration. A
        // duration of 0 divides by zero.
        int frame = elapsed * frameCount / duration;
        boolean finished;
        if (frame > frameCount - 1) {
            finished = true;
            frame = frameCount - 1;
        } else {
            finished = false;
        }
        sprite.paintFrame(GameCanvas.graphics, animation, frame, x, y, anchor);
        return finished;
    }

    // Distance along first.path from first to second.
    static int distanceBetween(Vehicle first, Vehicle second) {
        int distance = 0;
        int startDistance;
        int startOffset;
        // An exit slot of 0 or 3 measures from first's position back to the start of its road,
        // with the sub-step offset mirrored (2048 - offset). Any other slot measures forward to
        // the far end of the road.
        if (first.path[0] != 0 && first.path[0] != 3) {
            startDistance = Game.roadLength[first.road] + 10 - first.roadPosition;
            startOffset = first.roadOffset;
        } else {
            startDistance = first.roadPosition + 10;
            startOffset = 2048 - first.roadOffset;
        }
        int endDistance;
        int endOffset;
        // The arrival slot in the last path entry chooses, in the same way, which end of the
        // target's road the remaining stretch is measured from.
        if (first.path[first.pathLength - 1] != 0 && first.path[first.pathLength - 1] != 3) {
            endDistance = second.roadPosition + 10;
            endOffset = 2048 - second.roadOffset;
        } else {
            endDistance = Game.roadLength[second.road] + 10 - second.roadPosition;
            endOffset = second.roadOffset;
        }
        if (first.road == second.road) {
            // On the same road the result is the signed difference of the two positions in 1/2048
            // units, so it is negative when first is behind second.
            distance = (first.roadPosition - second.roadPosition << 11) + first.roadOffset - second.roadOffset;
        } else {
            int counting = 0;
            // Walks the entries between the two slot values. Counting starts at first's road,
            // which resets distance to the starting stretch. Each later entry adds its length plus
            // 10, and the target's road adds only the stretch up to the target.
            for (int step = 1; step < first.pathLength - 1; step++) {
                int pathRoad = first.path[step];
                if (pathRoad == first.road) {
                    distance = (startDistance << 11) - startOffset;
                    counting = 1;
                } else if (counting != 0) {
                    if (pathRoad == second.road) {
                        distance += (endDistance << 11) - endOffset;
                    } else {
                        distance += Game.roadLength[pathRoad] + 10 << 11;
                    }
                }
            }
        }
        // The raw 2048-scaled sum is converted by GameCanvas.scaleDistance before it is returned.
        return GameCanvas.scaleDistance(distance);
    }

    private boolean isAtTarget() {
        // Needs an exact match of road and position; being one step past the target does not
        // count.
        return Game.targetRoad == road && roadPosition == Game.targetPosition;
    }

    // Checks the time-based goals of the current event; returns true when the event is decided.
    static boolean checkTimeGoals() {
        boolean result;
        // Acts only for events that have a time limit and only after the countdown has run out.
        // Apart from mode 18, the method then returns true even when no branch below changed any
        // state.
        if (Game.timeLimits[Game.eventIndex] > 0 && Game.countdownTime <= 0L) {
            if (Game.gameMode == 18) {
                result = false;
            } else {
                if (Game.gameMode == 2) {
                    // Medal targets are in seconds and race time in milliseconds, hence the *
                    // 1000. Medal 1 is the best and 3 the lowest pass. With targets of 60, 75 and
                    // 90 seconds, a time of 70000 ms misses the first target but is under 75000,
                    // so medal 2.
                    if (Game.lapsRemaining[Game.playerRacer] == 0 && Game.raceOver && Game.raceTime <= Game.medalTargets[2][Game.eventIndex] * 1000) {
                        Game.medal = 3;
                        if (Game.raceTime < Game.medalTargets[0][Game.eventIndex] * 1000) {
                            Game.medal = 1;
                        } else if (Game.raceTime < Game.medalTargets[1][Game.eventIndex] * 1000) {
                            Game.medal = 2;
                        }
                        Game.raceFailed = false;
                        Game.raceOver = true;
                        Game.resultMedal = Game.medal;
                    } else if (Game.raceTime > Game.timeLimits[Game.eventIndex] * 1000) {
                        Game.raceFailed = true;
                        Game.raceOver = true;
                        Game.medal = 4;
                        Game.resultMedal = 4;
                        Game.timeOut = true;
                    }
                } else if (Game.gameMode == 4 && Game.modeScore >= Game.medalTargets[2][Game.eventIndex]) {
                    Game.medal = 3;
                    if (Game.modeScore >= Game.medalTargets[0][Game.eventIndex]) {
                        Game.medal = 1;
                    } else if (Game.modeScore >= Game.medalTargets[1][Game.eventIndex]) {
                        Game.medal = 2;
                    }
                    Game.raceFailed = false;
                    Game.raceOver = true;
                    Game.resultMedal = Game.medal;
                } else if (Game.gameMode == 5 && Game.modeCount >= Game.medalTargets[2][Game.eventIndex]) {
                    Game.medal = 3;
                    if (Game.modeCount >= Game.medalTargets[0][Game.eventIndex]) {
                        Game.medal = 1;
                    } else if (Game.modeCount >= Game.medalTargets[1][Game.eventIndex]) {
                        Game.medal = 2;
                    }
                    Game.raceFailed = false;
                    Game.raceOver = true;
                    Game.resultMedal = Game.medal;
                } else if (Game.gameMode == 19) {
                    Game.raceFailed = true;
                    Game.raceOver = true;
                    Game.resultMedal = Game.medal;
                    Game.timeOut = true;
                } else if (Game.gameMode == 20) {
                    if (Game.targetsHit >= Game.targetCounts[Game.eventIndex]) {
                        Game.raceFailed = false;
                        Game.raceOver = true;
                        Game.medal = 1;
                        Game.resultMedal = 1;
                    }
                } else {
                    // For any other mode, the medal held so far is kept in resultMedal before the
                    // live medal is marked as 4, the failing value.
                    Game.resultMedal = Game.medal;
                    Game.medal = 4;
                }
                result = true;
            }
        } else {
            result = false;
        }
        return result;
    }

    // Decides the outcome once the event ends; returns true when it is lost.
    static boolean checkEventEnd() {
        boolean result;
        // A failure already recorded elsewhere ends the check at once without touching the medals.
        if (Game.raceFailed) {
            result = true;
        } else {
            if (Game.gameMode == 4) {
                if (Game.modeScore < Game.medalTargets[2][Game.eventIndex]) {
                    Game.resultMedal = 4;
                    Game.medal = 4;
                    return true;
                }
                Game.medal = 3;
                if (Game.modeScore >= Game.medalTargets[0][Game.eventIndex]) {
                    Game.medal = 1;
                } else if (Game.modeScore >= Game.medalTargets[1][Game.eventIndex]) {
                    Game.medal = 2;
                }
                Game.resultMedal = Game.medal;
            } else if (Game.gameMode == 5) {
                if (Game.modeCount < Game.medalTargets[2][Game.eventIndex]) {
                    // Falling short of the lowest count threshold fails the event. On success the
                    // code continues to the required-medal check at the end.
                    Game.resultMedal = Game.medal;
                    Game.raceOver = true;
                    Game.raceFailed = true;
                    return true;
                }
            } else if (Game.gameMode == 2 && Game.timeLimits[Game.eventIndex] > 0) {
                if (Game.lapsRemaining[Game.playerRacer] == 0 && Game.raceOver && Game.raceTime <= Game.medalTargets[2][Game.eventIndex] * 1000) {
                    Game.medal = 3;
                    if (Game.raceTime < Game.medalTargets[0][Game.eventIndex] * 1000) {
                        Game.medal = 1;
                    } else if (Game.raceTime < Game.medalTargets[1][Game.eventIndex] * 1000) {
                        Game.medal = 2;
                    }
                    Game.raceFailed = false;
                    Game.resultMedal = Game.medal;
                } else if (Game.raceTime > Game.timeLimits[Game.eventIndex] * 1000) {
                    Game.raceFailed = true;
                    Game.raceOver = true;
                    Game.medal = 4;
                    Game.resultMedal = 4;
                    Game.timeOut = true;
                    return true;
                }
            } else {
                if (Game.gameMode == 18) {
                    // Mode 18 depends only on the first vehicle's raceStatus being 2 and returns
                    // directly, skipping the required-medal check below.
                    if (Game.vehicles[0].raceStatus != 2) {
                        Game.resultMedal = Game.medal;
                        Game.medal = 4;
                        return true;
                    }
                    return false;
                }
                if (Game.gameMode == 7) {
                    if (Game.damageTaken >= Config.damageLimit) {
                        Game.raceFailed = true;
                        Game.raceOver = true;
                        Game.resultMedal = Game.medal;
                        Game.medal = 4;
                        return true;
                    }
                } else if (Game.gameMode == 16) {
                    if (Game.damageTaken >= Config.heavyDamageLimit) {
                        Game.raceFailed = true;
                        Game.raceOver = true;
                        Game.resultMedal = Game.medal;
                        Game.medal = 4;
                        return true;
                    }
                } else if (Game.gameMode == 17) {
                    if (Game.raceTime > Game.timeLimits[Game.eventIndex] * 1000) {
                        Game.raceFailed = true;
                        Game.raceOver = true;
                        Game.medal = 4;
                        Game.resultMedal = 4;
                        Game.timeOut = true;
                        return true;
                    }
                    if (Game.pursuitProgress == 100) {
                        Game.raceFailed = true;
                        Game.raceOver = true;
                        Game.medal = 4;
                        Game.resultMedal = 4;
                        return true;
                    }
                } else if (Game.gameMode == 6) {
                    if (Game.checkpointsReached < Game.targetCounts[Game.eventIndex]) {
                        // Modes 6, 20 and 21 report a loss without setting raceFailed or the
                        // medal, so the caller gets only the return value.
                        return true;
                    }
                } else if (Game.gameMode == 20) {
                    if (Game.targetsHit < Game.targetCounts[Game.eventIndex] || !Game.raceOver) {
                        return true;
                    }
                    Game.raceFailed = false;
                } else if (Game.gameMode == 21) {
                    return true;
                }
            }
            // Medal numbers grow as results get worse, so a medal above the event's required value
            // is a loss. The earned medal is kept in resultMedal, and the live medal becomes 4.
            if (Game.medal > Game.requiredMedal[Game.eventIndex]) {
                Game.resultMedal = Game.medal;
                Game.medal = 4;
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    public static boolean isLeftPressed() {
        boolean pressed = GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(10);
        // Tilt steering counts as left only when it is enabled, tiltValue is negative and neither
        // right key is held, so a held key overrides an opposite tilt.
        return Game.tiltEnabled && !GameCanvas.isKeyDown(4) && !GameCanvas.isKeyDown(12) && Game.tiltValue < 0 ? true : pressed;
    }

    public static boolean isRightPressed() {
        boolean pressed = GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(12);
        // Mirrors isLeftPressed: a held left key cancels a positive tilt.
        return Game.tiltEnabled && !GameCanvas.isKeyDown(3) && !GameCanvas.isKeyDown(10) && Game.tiltValue > 0 ? true : pressed;
    }

    // Refills the player's nitro from timed actions and pending bonus flags.
    static void updateNitro() {
        long now = GameCanvas.currentTime;
        // Each timed source pays in proportion to the whole elapsed time once at least one
        // interval has passed, and then restarts its timer. For example, with an interval of 500
        // ms and 1000 ms elapsed, drifting gives 1000 * 3 / 500 = 6 units before scaling.
        if ((Game.isDrifting || Game.isAirborne) && now - Game.driftTimer >= Config.driftNitroInterval) {
            Game.nitro += GameCanvas.scaleNitro((int) ((now - Game.driftTimer) * 3L / Config.driftNitroInterval));
            Game.driftTimer = now;
        }
        if (Game.nearMiss && now - Game.nearMissTimer >= Config.nearMissNitroInterval) {
            Game.nitro += GameCanvas.scaleNitro((int) ((now - Game.nearMissTimer) * 3L / Config.nearMissNitroInterval));
            Game.nearMissTimer = now;
        }
        if (Game.player.slipstreaming && now - Game.slipstreamTimer >= Config.slipstreamNitroInterval) {
            // Slipstreaming pays 20 units per interval, much faster than the 3 per interval from
            // drifting or near misses.
            Game.nitro += GameCanvas.scaleNitro((int) (20L * (now - Game.slipstreamTimer) / Config.slipstreamNitroInterval));
            Game.slipstreamTimer = now;
        }
        // Each bonus bit pays once and is cleared, so a bit set again in a later frame pays again.
        if ((Game.nitroBonusFlags & 8) != 0) {
            Game.nitro += GameCanvas.scaleNitro(50);
            Game.nitroBonusFlags &= ~8;
        }
        if ((Game.nitroBonusFlags & 0x10) != 0) {
            Game.nitro += GameCanvas.scaleNitro(75);
            Game.nitroBonusFlags &= ~0x10;
        }
        if ((Game.nitroBonusFlags & 0x20) != 0) {
            Game.nitro += GameCanvas.scaleNitro(10);
            Game.nitroBonusFlags &= ~0x20;
        }
        if ((Game.nitroBonusFlags & 0x40) != 0) {
            Game.nitro += GameCanvas.scaleNitro(100);
            Game.nitroBonusFlags &= ~0x40;
        }
        if ((Game.nitroBonusFlags & 1) != 0) {
            // Bit 1 fills the tank to maximum, and bits 2 and 4 below can still add on top of it.
            // The clamp at the end brings the total back to maxNitro, so the order does not matter
            // for the result.
            Game.nitro = Game.player.maxNitro;
            Game.nitroBonusFlags &= ~1;
        }
        if ((Game.nitroBonusFlags & 2) != 0) {
            Game.nitro += GameCanvas.scaleNitro(50);
            Game.nitroBonusFlags &= ~2;
        }
        if ((Game.nitroBonusFlags & 4) != 0) {
            Game.nitro += GameCanvas.scaleNitro(25);
            Game.nitroBonusFlags &= ~4;
        }
        // Only an upper bound is applied here; the value is never raised to a minimum.
        if (Game.nitro > Game.player.maxNitro) {
            Game.nitro = Game.player.maxNitro;
        }
    }

    static void applyBonusScores() {
        // Bits 2, 4 and 0x10 are those raised by checkCollisionBonus. Each bit is cleared after
        // its score is added, so a collision is scored once whichever bonus method runs first.
        if ((Game.bonusFlags & 2) != 0) {
            Game.addScore(25);
            Game.bonusFlags &= ~2;
        }
        if ((Game.bonusFlags & 4) != 0) {
            Game.addScore(35);
            Game.bonusFlags &= ~4;
        }
        if ((Game.bonusFlags & 8) != 0) {
            Game.addScore(10);
            Game.bonusFlags &= ~8;
        }
        if ((Game.bonusFlags & 0x10) != 0) {
            Game.addScore(50);
            Game.bonusFlags &= ~0x10;
        }
    }

    static void applyPursuitBonusScores() {
        // Has no effect outside mode 17. Unlike applyBonusScores, it also pays bit 0x20.
        if (Game.gameMode == 17) {
            if ((Game.bonusFlags & 2) != 0) {
                Game.addScore(25);
                Game.bonusFlags &= ~2;
            }
            if ((Game.bonusFlags & 4) != 0) {
                Game.addScore(35);
                Game.bonusFlags &= ~4;
            }
            if ((Game.bonusFlags & 8) != 0) {
                Game.addScore(10);
                Game.bonusFlags &= ~8;
            }
            if ((Game.bonusFlags & 0x10) != 0) {
                Game.addScore(50);
                Game.bonusFlags &= ~0x10;
            }
            if ((Game.bonusFlags & 0x20) != 0) {
                Game.addScore(25);
                Game.bonusFlags &= ~0x20;
            }
        }
    }
}
