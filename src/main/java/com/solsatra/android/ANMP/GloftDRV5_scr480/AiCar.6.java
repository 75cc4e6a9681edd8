/*
 * Models one car in a lane-based race: the player, a rival, traffic or a special car, chosen by
 * carType, all driven each frame from shared GameScreen state. updateAi picks an action from
 * obstacle lookups up to two rows ahead and shifts lanePos by a step scaled from skill. When no
 * action applies, it nudges the car back toward its lane centre. updateTurning reads the route
 * array near the end of a track to choose and steer into the next direction, and onCollision
 * applies damage, sound, shake and a per-type reaction, then sets hitTimer. Static fields are
 * shared by every car: drift timers, chase flags and a five-slot spark ring buffer.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr480;

final class AiCar implements Const {
    /**
     * Static, so one value serves all cars; isDriftAllowed compares it against a threshold of 2
     * off the track rows or 7 on them.
     */
    static int leftDriftTimer;
    static int rightDriftTimer;
    /**
     * Palette copied into paletteId when startChase activates a car.
     */
    static int chasePalette;
    static boolean chaseActive;
    /**
     * Shared lane index stored when a turn is chosen: (lanePos + laneWidth) / laneWidth, so with
     * laneWidth 100 a lanePos of 150 gives 2.
     */
    static int laneAtTurn;
    // Ring buffer of spark effects
    static int[] sparkTimes = new int[5];
    /**
     * Holds the starting value of each slot's sparkTimes entry, which updateSparks then counts
     * down.
     */
    static int[] sparkDurations = new int[5];
    static int[] sparkX = new int[5];
    static int[] sparkY = new int[5];
    /**
     * Time left before another spark may spawn; it only counts down while updateSparks is asked to
     * spawn.
     */
    static int sparkCooldown = 0;
    /**
     * Next slot to overwrite; it wraps from 4 back to 0, so once all five are used the oldest
     * spark is replaced.
     */
    static int sparkIndex = 0;
    int spriteId;
    int driveState;
    int speed;
    int targetSpeed;
    int frame;
    int trackId;
    int direction;
    int nextDirection;
    boolean oncoming;
    boolean turnChosen;
    int nodeId;
    int savedSpriteId;
    boolean active;
    int aiStyle;
    int health;
    boolean invulnerable;
    /**
     * Read at frame + 6 and 6 - frame in checkPlayerAhead for left and right widths, so those
     * indices need frame within -6..6; startChase writes index 1.
     */
    short[] bounds;
    int screenScale;
    int spinSpeed;
    boolean hit;
    int hitTimer;
    boolean wrecked;
    /**
     * Direction codes consumed by updateTurning: entries below 5 are followed, 4 wraps back to the
     * start, and 5 or more hand the choice to pickExit.
     */
    public int[] route;
    int lateralAccel;
    int steerAngle;
    int lateralSpeed;
    int lateralOffset;
    int lateralTarget;
    int trackPos;
    int prevTrackPos;
    int lanePos;
    int prevLanePos;
    int rowOffset;
    int prevRowOffset;
    int tileRow;
    int spinState;
    int screenX;
    int screenY;
    /**
     * A nonzero value lets a wide frame (|frame| of 3 or more) allow drifting in isDriftAllowed.
     */
    public byte collisionFlag;
    int brakeTimer;
    int skidTimer;
    boolean skidding;
    boolean isBoss;
    public int effectType;
    public int effectTime;
    public int effectScale;
    /**
     * Destination fields that followTarget moves the car towards.
     */
    private boolean targetOncoming;
    boolean altModel;
    boolean useReferenceLook;
    private int targetTrack;
    private int targetRow;
    private int targetLane;
    private int targetRowOffset;
    int checkpointIndex = 0;
    int lapsDone = 0;
    int paletteId = 0;
    /**
     * Row the current aiAction applies to; -1 when none.
     */
    int actionRow = 0;
    /**
     * Car being followed; updateAi drops it once this car is clearly past it.
     */
    AiCar blocker = null;
    /**
     * Lane action codes: 0 and 1 shift lanePos in opposite directions, 3 holds the lane and -1
     * means none.
     */
    int aiAction = -1;
    /**
     * Passed to laneAt when working out the lane to drift back to.
     */
    int laneDir = 1;
    /**
     * Next route entry to read; it advances after each use and restarts at 0 when the entry is 4.
     */
    public int routeIndex = 0;
    int carType;

    /**
     * Moves the car toward targetTrack, targetRow and targetLane. It returns true only after
     * stopping the car on the target row when it faces the target direction and no event is
     * running (eventTimer below 0). The argument is not read.
     */
    public boolean followTarget(int unused) {
        if (lanePos != targetLane) {
            // Halves the remaining lane gap each call: from 0 toward 100 it goes 50, 75, 87 and so
            // on. Because of the arithmetic shift, a gap of +1 never closes here; the snap on
            // arrival below closes it.
            lanePos += targetLane - lanePos >> 1;
        }
        if (trackId == targetTrack) {
            if (trackPos == targetRow) {
                lanePos = targetLane;
                rowOffset = targetRowOffset;
                if (oncoming == targetOncoming && GameScreen.eventTimer < 0) {
                    targetSpeed = 0;
                    speed = 0;
                    return true;
                }
                if (GameScreen.eventTimer < 0) {
                    GameScreen.pathUpdated = true;
                    GameScreen.needsRedraw = true;
                    // On the target row but facing the other way: request a new row on the same
                    // track and flag the path and screen for refresh.
                    targetRow = GameScreen.findTargetRow(targetTrack, targetRow);
                }
            } else if (trackPos > targetRow && GameScreen.eventTimer < 0) {
                // Overshot the target row outside an event, so pull back to it.
                trackPos = targetRow;
            }
        } else if (trackPos == GameScreen.tileRowCount[trackId] + 10 - 1) {
            // Hint the steering towards the turn leading to the target track
            int turnDir = directionBetween(nodeId, targetTrack);
            // Directions cycle through 0..3, so (direction + 3) % 4 and (direction + 1) % 4 are
            // the neighbours on either side; direction 0 gives 3 and 1. The hint is only set on
            // the last row before the node.
            if (turnDir == (direction + 3) % 4) {
                GameScreen.steerHint = 257;
            } else if (turnDir == (direction + 1) % 4) {
                GameScreen.steerHint = -257;
            }
        }
        return false;
    }

    /**
     * Skill acts as a percentage. A roll above it marks the car distracted, and then the whole
     * steering step is skipped. The step is also skipped for rivals with aiStyle 3 or 4 and for
     * traffic with aiStyle 2, 3 or 4.
     */
    void updateAi(int skill) {
        int distracted;
        // abs of a random value modulo 100 lies in 0..99, so with skill 80 the rolls 81..99, about
        // 19 in 100, count as distracted.
        if (MathUtil.abs(MathUtil.nextRandom() % 100) > skill) {
            distracted = 1;
        } else {
            distracted = 0;
        }
        if ((carType != 1 || aiStyle != 3 && aiStyle != 4) && (carType != 2 || aiStyle != 3 && aiStyle != 4 && aiStyle != 2) && distracted == 0) {
            // Base step is half the skill, for example 40 at skill 80. It becomes the full skill
            // when checkAhead reports an action and is forced to 75 when the action is one row
            // ahead.
            int step = skill * 50 / 100;
            aiAction = -1;
            int ahead = checkAhead();
            if (ahead != -1) {
                aiAction = ahead;
                actionRow = trackPos;
                step = skill * 100 / 100;
            } else if (blocker != null) {
                // Keep holding (action 3) while behind the blocker, or on its row no more than 100
                // offset units past it; once clearly ahead, forget it.
                if (trackPos <= blocker.trackPos && (trackPos != blocker.trackPos || rowOffset <= blocker.rowOffset + 100)) {
                    aiAction = 3;
                    actionRow = -1;
                    ahead = 3;
                } else {
                    blocker = null;
                }
            }
            int actionHere;
            // Obstacle lookups are only made for rows strictly inside the track, from 1 to
            // tileRowCount - 1.
            if (trackPos > 0 && trackPos < GameScreen.tileRowCount[trackId]) {
                actionHere = obstacleActionAt(trackPos);
            } else {
                actionHere = -1;
            }
            if (actionHere != -1 && distracted != 0) {
                aiAction = 2;
            }
            // 1 when a non-rival car has a blocker travelling the same way; a 0 here lets the
            // rescan branch below run.
            int followBlocker = blocker != null && blocker.oncoming == oncoming && carType != 1 ? 1 : 0;
            // A pending action still lies ahead: re-read it at actionRow, treat a row one ahead as
            // urgent with step 75, and fall back to holding (3) if the row is now clear.
            if (trackPos < actionRow && actionHere == -1 && ahead == -1) {
                aiAction = obstacleActionAt(actionRow);
                if (actionRow == trackPos + 1) {
                    step = 75;
                }
                if (aiAction == -1) {
                    aiAction = 3;
                }
            } else if (trackPos > actionRow || trackPos == 0 && ahead == -1 || followBlocker == 0) {
                int actionNext;
                if (trackPos + 1 > 0 && trackPos < GameScreen.tileRowCount[trackId]) {
                    actionNext = obstacleActionAt(trackPos + 1);
                } else {
                    actionNext = -1;
                }
                int actionAfter;
                if (trackPos + 2 > 0 && trackPos + 2 < GameScreen.tileRowCount[trackId]) {
                    actionAfter = obstacleActionAt(trackPos + 2);
                } else {
                    actionAfter = -1;
                }
                if (actionHere != -1) {
                    aiAction = actionHere;
                    actionRow = trackPos;
                } else if (actionNext != -1) {
                    aiAction = actionNext;
                    actionRow = trackPos + 1;
                    step = 75;
                } else if (actionAfter != -1) {
                    aiAction = actionAfter;
                    actionRow = trackPos + 2;
                } else {
                    aiAction = -1;
                }
            }
            // Mode 4 cuts the step to a third, so 75 becomes 25.
            if (GameScreen.gameMode == 4) {
                step /= 3;
            }
            if (aiAction == 2 && distracted != 0) {
                targetSpeed = 0;
                speed = 0;
            }
            // Which sign moves the car depends on whether it faces the same way as the player, so
            // actions 0 and 1 always push in opposite directions on screen.
            if (aiAction == 0) {
                if (oncoming == GameScreen.player.oncoming) {
                    this.lanePos -= step;
                } else {
                    this.lanePos += step;
                }
                // Clamp lanePos between roadEdge + laneWidth/10 and -roadEdge - laneWidth/10, two
                // bounds mirrored around zero.
                if (this.lanePos < GameScreen.roadEdge + GameScreen.laneWidth / 10) {
                    this.lanePos = GameScreen.roadEdge + GameScreen.laneWidth / 10;
                } else if (this.lanePos > -GameScreen.roadEdge - GameScreen.laneWidth / 10) {
                    this.lanePos = -GameScreen.roadEdge - GameScreen.laneWidth / 10;
                }
            } else if (aiAction == 1) {
                if (oncoming == GameScreen.player.oncoming) {
                    this.lanePos += step;
                } else {
                    this.lanePos -= step;
                }
                if (this.lanePos < GameScreen.roadEdge + GameScreen.laneWidth / 10) {
                    this.lanePos = GameScreen.roadEdge + GameScreen.laneWidth / 10;
                } else if (this.lanePos > -GameScreen.roadEdge - GameScreen.laneWidth / 10) {
                    this.lanePos = -GameScreen.roadEdge - GameScreen.laneWidth / 10;
                }
            } else if (aiAction != 3 && trackPos >= 0 && trackPos < GameScreen.tileRowCount[trackId]) {
                // Drift back towards the centre of the assigned lane
                int laneIndex;
                // Cars facing against the player use the bitwise complement of laneBase, which is
                // -laneBase - 1.
                if (oncoming != GameScreen.player.oncoming) {
                    int roadSpan = GameScreen.roadWidth - GameScreen.laneMargin;
                    laneIndex = ~GameScreen.laneBase;
                } else {
                    int margin = GameScreen.laneMargin;
                    laneIndex = GameScreen.laneBase;
                }
                int lane = laneAt(laneIndex, laneDir, trackPos);
                // The band edges are roadEdge - roadEdge/2 * lane plus laneWidth/4 on the low side
                // or laneWidth/3 on the high side. Odd lanes shift both edges by laneWidth/8.
                // Outside the band the car creeps back 10 units per call.
                if (this.lanePos < GameScreen.roadEdge + -GameScreen.roadEdge / 2 * lane + GameScreen.laneWidth / 4 + GameScreen.laneWidth / 8 * (lane % 2)) {
                    this.lanePos += 10;
                } else {
                    int currentLane = this.lanePos;
                    int rightBound = GameScreen.roadEdge + -GameScreen.roadEdge / 2 * lane + GameScreen.laneWidth / 3;
                    int laneEighth = GameScreen.laneWidth / 8;
                    if (currentLane > lane % 2 * laneEighth + rightBound) {
                        this.lanePos -= 10;
                    }
                }
            }
            // No action: clear actionRow so the next call rescans from the current row.
            if (aiAction == -1) {
                actionRow = -1;
            }
        }
    }

    /**
     * Ages every live spark by elapsed. When spawn is set and the cooldown has run out, it writes
     * a new spark of the given duration at screenY, and at screenX plus an offset from
     * randomBetween(-spread, spread + 1). It then restarts the cooldown at SPARK_INTERVAL and
     * advances the ring index.
     */
    void updateSparks(int elapsed, int duration, int spread, boolean spawn) {
        for (int slot = 0; slot < 5; slot++) {
            // Slots already at zero or below are left alone, so an expired slot goes at most one
            // elapsed below zero.
            if (sparkTimes[slot] > 0) {
                sparkTimes[slot] -= elapsed;
            }
        }
        if (spawn) {
            // The cooldown only runs down while spawning is requested, so a pause in spawning does
            // not bring the next spark forward.
            if (sparkCooldown > 0) {
                sparkCooldown -= elapsed;
            }
            if (sparkCooldown <= 0) {
                sparkTimes[sparkIndex] = duration;
                sparkDurations[sparkIndex] = duration;
                sparkCooldown = Const.SPARK_INTERVAL;
                sparkX[sparkIndex] = screenX + MathUtil.randomBetween(-spread, spread + 1);
                sparkY[sparkIndex] = screenY;
                sparkIndex = (sparkIndex + 1) % 5;
            }
        }
    }

    /**
     * Ignored for wrecked cars and while hitTimer is positive. The type picks the reaction: 0
     * wrecks the car, 1/10 and 2/11 push it sideways in opposite directions, 3 adds impact/6 to
     * speed, and 6, 8 and 9 scale speed down. Every handled hit ends by setting hitTimer.
     */
    void onCollision(int type, int impact, boolean damage) {
        if (!wrecked && hitTimer <= 0) {
            if (this == GameScreen.player) {
                GameScreen.onPlayerHit();
                GameScreen.playerHitFlag = true;
            }
            // Damage applies only when it is requested and the mode is not 16, 7 or 10, and not
            // for type 9 in mode 5.
            if (GameScreen.gameMode != 16 && GameScreen.gameMode != 7 && (GameScreen.gameMode != 5 || type != 9) && GameScreen.gameMode != 10 ? damage : false) {
                int damageAmount;
                // Types other than 1, 2, 10 and 11 deal a third more, so a table value of 30
                // becomes 40.
                if (type != 1 && type != 2 && type != 10 && type != 11) {
                    damageAmount = GameScreen.hitDamage[type] * 4 / 3;
                } else {
                    damageAmount = GameScreen.hitDamage[type];
                }
                // The player takes half damage in modes 9 and 18, and damage is then raised to at
                // least 1, so a value of 1 halved to 0 still deals 1.
                if (carType == 0 && (GameScreen.gameMode == 9 || GameScreen.gameMode == 18)) {
                    damageAmount /= 2;
                }
                if (damageAmount <= 0) {
                    damageAmount = 1;
                }
                if (!invulnerable) {
                    applyDamage(damageAmount);
                    if (health <= 0) {
                        // Exhausted health turns this hit into a type 0 wreck in the switch below.
                        type = 0;
                    }
                }
            }
            hit = true;
            // Cleared here so that only a type 0 hit below leaves the car wrecked.
            wrecked = false;
            int sound = 22;
            // In mode 10, player hits are counted, and reaching the level's limit ends the race
            // with result state 4.
            if (!GameScreen.raceOver && carType == 0 && GameScreen.gameMode == 10) {
                GameScreen.hitCount++;
                if (GameScreen.hitCount >= GameScreen.maxHits[GameScreen.levelIndex]) {
                    GameScreen.showResult = true;
                    GameScreen.raceOver = true;
                    GameScreen.resultState = 4;
                    GameScreen.nextResultState = 4;
                }
            }
            // Sound failures are caught so that the collision reaction below still runs.
            try {
                if (carType == 0) {
                    if (GameScreen.levelTypes[GameScreen.levelIndex] == 23 && GameScreen.eventSoundTimer < 0 && !GameScreen.raceOver) {
                        GameScreen.playEventSound();
                        SoundManager.playSoundEffect(32, 1, 1);
                    } else {
                        SoundManager.playSoundEffect(type == 10 || type == 11 ? 23 : sound, 1, 1);
                    }
                }
            } catch (Exception ignored) {}
            int slowDown;
            // Boss rivals in modes 16 and 18 get slowDown 0, so hit types 6, 8 and 9 keep their
            // speed.
            if (carType == 1 && isBoss && (GameScreen.gameMode == 16 || GameScreen.gameMode == 18)) {
                slowDown = 0;
            } else {
                slowDown = 1;
            }
            switch (type) {
                case 0:
                    wrecked = true;
                    hitTimer = Const.WRECK_TIME;
                    // A spin starts only if the car is not already spinning and the screen is not
                    // at id 88, step 45; its speed is a random 600..1000 passed through toFixed.
                    if (spinState == 0 && (GameScreen.screenId != 88 || GameScreen.screenStep != 45)) {
                        spinSpeed = MathUtil.toFixed(MathUtil.randomBetween(600, 1000));
                        spinState = 1;
                    }
                    brakeTimer = 0;
                    driveState = 2;
                    skidTimer = 0;
                    skidding = false;
                    // For the player the break inside the try ends the case, so only other car
                    // types reach setHealth(0).
                    if (carType == 0) {
                        GameScreen.crashState = GameData.wreckedState;
                        GameScreen.shakeScreen(1000, 1, 1, 5);
                        try {
                            SoundManager.playSoundEffect(23, 1, 1);
                            break;
                        } catch (Exception ignored) {
                            break;
                        }
                    }
                    setHealth(0);
                    break;
                case 1:
                case 10:
                    if (carType == 0) {
                        setEffect(4, Const.HIT_COOLDOWN / 2, false, 9);
                        GameScreen.shakeScreen(500, 1, 0, 3);
                        // Full sideways kick only on rows -7 to tileRowCount + 7; beyond them,
                        // only type 10 is still pushed.
                        if (trackPos > -8 && trackPos < GameScreen.tileRowCount[trackId] + 10 - 2) {
                            lateralSpeed = GameScreen.sideHitVelocity;
                            lateralAccel = 0;
                            pushSideways(-20);
                        } else {
                            MathUtil.debugLog("Left collision in intersection !");
                            if (type == 10) {
                                pushSideways(-20);
                            }
                        }
                    } else {
                        if (trackPos >= 0 && trackPos < GameScreen.tileRowCount[trackId]) {
                            int tileFlag = GameScreen.tileFlags[trackId][trackPos] & 0xf;
                        }
                        // Other cars are pushed only if 10 more units still fit under rightLimit.
                        // The push is skipped once lateralSpeed has reached -107, and type 3 cars
                        // get half the push.
                        if (lanePos + 10 < rightLimit()) {
                            if (carType == 3) {
                                if (lateralSpeed > -107) {
                                    pushSideways(-32);
                                }
                            } else if (lateralSpeed > -107) {
                                pushSideways(-64);
                            }
                            lanePos += 10;
                        }
                    }
                    hitTimer = Const.HIT_COOLDOWN;
                    break;
                case 2:
                case 11:
                    if (carType == 0) {
                        setEffect(5, Const.HIT_COOLDOWN / 2, false, 9);
                        GameScreen.shakeScreen(500, 1, 0, 3);
                        if (trackPos > -8 && trackPos < GameScreen.tileRowCount[trackId] + 10 - 2) {
                            lateralSpeed = GameScreen.sideHitVelocity;
                            lateralAccel = 0;
                            pushSideways(20);
                        } else {
                            MathUtil.debugLog("Right collision in intersection !");
                            if (type == 11) {
                                pushSideways(20);
                            }
                        }
                    } else {
                        if (trackPos >= 0 && trackPos < GameScreen.tileRowCount[trackId]) {
                            int tileFlag = GameScreen.tileFlags[trackId][trackPos] & 0xf;
                        }
                        // Mirror of the left case: the push needs 10 units of room above leftLimit
                        // and is capped at lateralSpeed 107.
                        if (lanePos - 10 > leftLimit()) {
                            if (carType == 3) {
                                if (lateralSpeed < 107) {
                                    pushSideways(32);
                                }
                            } else if (lateralSpeed < 107) {
                                pushSideways(64);
                            }
                            lanePos -= 10;
                        }
                    }
                    hitTimer = Const.HIT_COOLDOWN;
                    break;
                case 3:
                    if (carType == 0) {
                        GameScreen.shakeScreen(400, 1, 0, 3);
                    }
                    // An impact of 600 adds 100 to speed.
                    speed += impact / 6;
                    hitTimer = Const.HIT_COOLDOWN;
                    break;
                case 6:
                    if (carType == 0) {
                        GameScreen.shakeScreen(500, 1, 0, 3);
                    } else if (slowDown != 0) {
                        // Speed keeps five sixths, so 600 becomes 500.
                        speed = speed * 5 / 6;
                    }
                    hitTimer = Const.HIT_COOLDOWN;
                    break;
                case 8:
                    if (carType == 0) {
                        GameScreen.shakeScreen(800, 1, 1, 5);
                    }
                    if (slowDown != 0) {
                        // Speed keeps two thirds, so 600 becomes 400.
                        speed = speed * 2 / 3;
                    }
                    hitTimer = Const.HIT_COOLDOWN;
                    break;
                case 9:
                    if (carType == 0) {
                        GameScreen.shakeScreen(800, 1, 0, 5);
                    }
                    if (slowDown != 0) {
                        // Speed keeps three fifths, so 600 becomes 360.
                        speed = speed * 3 / 5;
                    }
                    hitTimer = Const.HIT_COOLDOWN;
                    break;
                default:
                    hitTimer = Const.HIT_COOLDOWN;
                    break;
            }
        }
    }

    /**
     * Returns -1 unless the player is on the same track, faces the same way, is strictly further
     * along (by row, then by rowOffset) and overlaps laterally. In that case it returns 1 when
     * player.lanePos is 0 or less and 0 otherwise.
     */
    int checkPlayerAhead() {
        int result = -1;
        AiCar player = GameScreen.player;
        if (trackId == player.trackId && oncoming == player.oncoming && (trackPos < player.trackPos || trackPos == player.trackPos && rowOffset < player.rowOffset)) {
            short leftWidth = bounds[frame + 6];
            short rightWidth = bounds[6 - frame];
            short playerLeft = player.bounds[player.frame + 6];
            short playerRight = player.bounds[6 - player.frame];
            // Overlap test on lateral extents. At lanePos 0 with right width 20, and a player at
            // 35 with left width 20, 0 + 20 >= 15 counts as overlapping.
            if (lanePos - leftWidth <= playerRight + player.lanePos && lanePos + rightWidth >= player.lanePos - playerLeft) {
                result = player.lanePos <= 0 ? 1 : 0;
            }
        }
        return result;
    }

    /**
     * Does nothing on restricted tracks. Otherwise it places the car behind the player, activates
     * it with the chase palette and health 60, and sets the shared chaseActive flag.
     */
    void startChase() {
        if (!GameScreen.isRestrictedTrack(GameScreen.player.trackId)) {
            placeBehindPlayer();
            active = true;
            paletteId = chasePalette;
            health = 60;
            bounds[1] = 100;
            chaseActive = true;
            clearEffect();
        }
    }

    /**
     * Only acts when the player is on rows -8 to tileRowCount + 8. It copies the player's track,
     * direction, speed and rowOffset and centres the lane.
     */
    void placeBehindPlayer() {
        if (GameScreen.player.trackPos > -9 && GameScreen.player.trackPos < GameScreen.tileRowCount[GameScreen.player.trackId] + 10 - 1) {
            trackId = GameScreen.player.trackId;
            direction = GameScreen.player.direction;
            nodeId = nodeFor(trackId, direction);
            rowOffset = GameScreen.player.rowOffset;
            prevRowOffset = rowOffset;
            lanePos = 0;
            prevLanePos = lanePos;
            speed = GameScreen.player.speed;
            targetSpeed = speed;
            placeOnTrack(trackId, direction);
            // Assigned after placeOnTrack, so whatever that call sets for trackPos is replaced by
            // the player's row.
            trackPos = GameScreen.player.trackPos;
            // Moved back by 1500 offset units first; the previous-position fields are then synced
            // so no movement shows on the first frame.
            offsetRow(-1500);
            prevTrackPos = trackPos;
            prevRowOffset = rowOffset;
            aiStyle = 2;
        }
    }

    void draw() {
        switch (carType) {
            case 0:
                if (GameScreen.showPlayerCar) {
                    drawPlayerCar(screenX, screenY, screenScale);
                }
                GameScreen.drawPlayerOverlay();
                break;
            case 1:
                if (useReferenceLook) {
                    // Draw with the reference car's sprite and palette, then restore ours
                    savedSpriteId = spriteId;
                    int savedPalette = this.paletteId;
                    spriteId = GameScreen.referenceCar.spriteId;
                    this.paletteId = GameScreen.referenceCar.paletteId;
                    drawSpecialCar(screenX, screenY, screenScale);
                    this.paletteId = savedPalette;
                    spriteId = savedSpriteId;
                    break;
                }
                drawRivalCar(screenX, screenY, screenScale);
                break;
            case 2:
                if (altModel) {
                    drawTrafficCar(screenX, screenY, screenScale);
                    break;
                }
                drawTrafficCar(screenX, screenY, screenScale);
                break;
            case 3:
                {
                    if (GameScreen.gameMode != 9 && GameScreen.gameMode != 18) {
                        drawSpecialCar(screenX, screenY, screenScale);
                        break;
                    }
                    // In modes 9 and 18 a type 3 car is drawn as a rival, using the first
                    // opponent's sprite and palette. carType, spriteId and paletteId are all
                    // restored afterwards.
                    carType = 1;
                    savedSpriteId = spriteId;
                    int savedPalette = this.paletteId;
                    spriteId = GameScreen.opponents[0].spriteId;
                    this.paletteId = GameScreen.opponents[0].paletteId;
                    drawRivalCar(screenX, screenY, screenScale);
                    this.paletteId = savedPalette;
                    spriteId = savedSpriteId;
                    carType = 3;
                    break;
                }
            default:
                break;
        }
    }

    void clearEffect() {
        // -1 means no effect, and a scale of 100 is the reset value.
        effectType = -1;
        effectTime = 0;
        effectScale = 100;
    }

    void setPlayerHealth() {
        // Per-level table indexed by the current level.
        health = GameScreen.playerHealth[GameScreen.levelIndex];
    }

    void setOpponentHealth() {
        health = GameScreen.opponentHealth[GameScreen.levelIndex];
    }

    /**
     * Works near a track's end. Rows from tileRowCount + 6 slow a car that must turn; rows
     * tileRowCount + 7 to tileRowCount + 10 choose the next direction once and steer into it.
     * Negative rows unwind the leftover lateral speed and clear turnChosen.
     */
    void updateTurning() {
        if (trackPos >= GameScreen.tileRowCount[trackId] + 10 - 4 && route[routeIndex] < 5 && route[routeIndex] != direction && !turnChosen && GameScreen.gameMode != 16) {
            driveState = 1;
            targetSpeed = MathUtil.toFixed(130) * 10 / 36;
            brakeTimer = 0;
        }
        if (trackPos >= GameScreen.tileRowCount[trackId] + 10 - 3 && trackPos <= GameScreen.tileRowCount[trackId] + 10) {
            if (!turnChosen) {
                if (route[routeIndex] < 5) {
                    nextDirection = route[routeIndex];
                    if (nextDirection == 4) {
                        // End of route: wrap back to its start
                        routeIndex = 0;
                        nextDirection = route[routeIndex];
                    }
                    // Advanced past the entry just used, so after a wrap it points at 1.
                    routeIndex++;
                    int linkedTrack = GameScreen.nodeLinks[nodeId][nextDirection];
                    if (linkedTrack != 255 && trackId == linkedTrack) {}
                } else {
                    // Without a route entry the exit comes from pickExit; -1 means there is none,
                    // so the car is despawned and no steering happens.
                    nextDirection = pickExit(nodeId, trackId);
                    if (nextDirection == -1) {
                        despawn();
                        return;
                    }
                }
                // Recorded together with turnChosen so the choice is made only once per turn.
                laneAtTurn = (lanePos + GameScreen.laneWidth) / GameScreen.laneWidth;
                turnChosen = true;
            }
            // Steers toward ±512 at rate 8192, then holds the angle at the limit once it is
            // reached.
            if (isLeftTurn(direction, nextDirection)) {
                if (steerAngle > -512) {
                    steer(-512, 8192);
                } else {
                    steerAngle = -512;
                }
            } else if (isRightTurn(direction, nextDirection)) {
                if (steerAngle < 512) {
                    steer(512, 8192);
                } else {
                    steerAngle = 512;
                }
            }
        } else if (trackPos < 0) {
            // Leftover lateral speed above 16 in either direction is steered back at the slower
            // 6144 rate. A smaller value is folded into lateralOffset and zeroed, and the drive
            // state goes to 2.
            if (lateralSpeed < 0) {
                if (lateralSpeed < -16) {
                    steer(512, 6144);
                } else {
                    lateralOffset -= lateralSpeed;
                    lateralSpeed = 0;
                    lateralTarget = 0;
                    driveState = 2;
                }
            }
            if (lateralSpeed > 0) {
                if (lateralSpeed > 16) {
                    steer(-512, 6144);
                } else {
                    lateralOffset -= lateralSpeed;
                    lateralSpeed = 0;
                    lateralTarget = 0;
                    driveState = 2;
                }
            }
            // Cleared so the next track end chooses a new direction.
            turnChosen = false;
        }
    }

    /**
     * Advances checkpointIndex when the car reaches the next checkpoint's track and tileRow. If
     * this car has passed every checkpoint while the player has not, it is braked toward 100, or
     * to 0 once below speed 300, except in modes 9 and 18.
     */
    void updateCheckpoints() {
        if (!GameScreen.raceOver) {
            int length = GameScreen.checkpointTracks[GameScreen.levelIndex].length;
            if (GameScreen.player.checkpointIndex < length) {
                if (checkpointIndex >= length) {
                    if (GameScreen.gameMode != 9 && GameScreen.gameMode != 18) {
                        driveState = 1;
                        targetSpeed = 100;
                        brakeTimer = 0;
                        if (speed < 300) {
                            targetSpeed = 0;
                        }
                    }
                } else if (trackId == GameScreen.checkpointTracks[GameScreen.levelIndex][checkpointIndex] && tileRow == GameScreen.checkpointRows[GameScreen.levelIndex][checkpointIndex]) {
                    checkpointIndex++;
                    // Wraps to checkpoint 0 only while laps remain and the level has more than one
                    // lap.
                    if (checkpointIndex >= GameScreen.checkpointRows[GameScreen.levelIndex].length && lapsDone < GameScreen.lapCounts[GameScreen.levelIndex] && GameScreen.lapCounts[GameScreen.levelIndex] > 1) {
                        checkpointIndex = 0;
                        lapsDone++;
                        if (GameScreen.gameMode == 8) {
                            GameScreen.lapCounter++;
                            // In mode 8, the car whose lap makes the counter reach lapsLeft + 1 is
                            // deactivated and lapsLeft shrinks by one.
                            if (GameScreen.lapCounter == GameScreen.lapsLeft + 1 && !GameScreen.raceOver) {
                                active = false;
                                GameScreen.lapsLeft--;
                                GameScreen.lapCounter = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    public void consumeDriftRequest() {
        // Clears both requests together; only the player triggers hint 7.
        if (GameScreen.driftLeftRequest || GameScreen.driftRightRequest) {
            GameScreen.driftLeftRequest = false;
            GameScreen.driftRightRequest = false;
            if (carType == 0) {
                GameScreen.triggerHint(7, 1);
            }
        }
    }

    public boolean inPositiveCurve() {
        // True above kmhToSpeed(80) when not spinning and on a track row whose curveData entry
        // exceeds 17. curveOffsets gives the track's start in the flat array, so offset 200 and
        // row 5 read entry 205.
        return speed > GameScreen.kmhToSpeed(80) && spinState == 0 && trackPos >= 0 && trackPos < GameScreen.tileRowCount[trackId] && GameScreen.curveData[GameScreen.curveOffsets[trackId] + trackPos] > 17;
    }

    public boolean inNegativeCurve() {
        return speed > GameScreen.kmhToSpeed(80) && spinState == 0 && trackPos >= 0 && trackPos < GameScreen.tileRowCount[trackId] && GameScreen.curveData[GameScreen.curveOffsets[trackId] + trackPos] < -17;
    }

    public final boolean isDriftAllowed() {
        // Threshold 2 applies off the track rows and 7 on them.
        int threshold = 2;
        if (trackPos >= 0 && trackPos < GameScreen.tileRowCount[trackId]) {
            threshold = 7;
        }
        // Drifting is allowed by a long enough timer plus a matching curve or missing exit, by a
        // wide frame at a track end, during an event or with collisionFlag set, or by a pending
        // drift request.
        return leftDriftTimer > threshold && (inPositiveCurve() || noLeftExit()) || rightDriftTimer > threshold && (inNegativeCurve() || noRightExit())
                || (frame <= -3 || frame >= 3) && (trackPos <= -7 || trackPos >= GameScreen.tileRowCount[trackId] + 7 || GameScreen.eventTimer >= 0 || collisionFlag != 0 && collisionFlag != 0) || GameScreen.driftLeftRequest
                || GameScreen.driftRightRequest;
    }

    public boolean noLeftExit() {
        // Checks the player's node and direction rather than this car's, looking one step around
        // the cycle with (direction + 3) % 4, only past row tileRowCount + 6.
        return speed > GameScreen.kmhToSpeed(70) && spinState == 0 && !GameScreen.hasExit(GameScreen.player.nodeId, (GameScreen.player.direction + 3) % 4) && trackPos > GameScreen.tileRowCount[trackId] + 10 - 4;
    }

    public boolean noRightExit() {
        // Same test for the other side, using (direction + 1) % 4.
        return speed > GameScreen.kmhToSpeed(70) && spinState == 0 && !GameScreen.hasExit(GameScreen.player.nodeId, (GameScreen.player.direction + 1) % 4) && trackPos > GameScreen.tileRowCount[trackId] + 10 - 4;
    }
}
