/*
 * Simulates one road vehicle, either the player or another car, and applies the level's pass and
 * fail rules. updateMotion runs each tick: it sets speed from gear curves or easing, turns speed
 * into a step distance, and moves the car sideways and along its segment. It also handles jumps
 * and holes, flags road-edge overruns and refreshes the player's view position. handleJunction
 * steers through segment ends using routeTurns or chooseExit, and buildPath fills the car's path
 * buffer toward another car. checkRaceEnd and evaluateResult write the shared GameScreen result
 * fields, where 1 is the best result and 4 means failure.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr320;

final class Actor2 implements Battler {
    /**
     * Lateral grid lane recorded by handleJunction when a turn starts, as (bgOffset + gridUnit) /
     * gridUnit, clamped to 1..2; each car keeps its own.
     */
    private int turnLane;
    /**
     * Static, so shared by all instances; updateMotion only adds time to it while the player is at
     * target speed in top gear, and resets it otherwise.
     */
    private static int fullSpeedTimer = 0;
    static SpriteSheet markerSprite = null;
    private static byte[] levelSteps = {6, 4, 2};
    private static int[] counters = new int[5];
    private static int counterA = 0;
    private static int counterB = 0;
    /**
     * Easing gain used by updateMotion: scaled by elapsed time, clamped to [0, fixedOne] and
     * applied to the gap between speed and displaySpeed.
     */
    int forceMultiplier;
    /**
     * Deceleration per unit of elapsed time in driveMode 1, applied only while speed is above
     * displaySpeed.
     */
    int gravity;
    int[] gearTimes;
    /**
     * Half-widths read at bodyTilt + 6 and 6 - bodyTilt; both indexes are valid only while
     * bodyTilt is within -6..6 and the array has at least 13 entries.
     */
    short[] sideExtents;
    int driveMode;
    int speed;
    int actionState;
    int animFrame;
    int[] gearSpeeds;
    int viewSubPos;
    int viewPos;
    int prevViewPos;
    /**
     * Height above the road: 0 is grounded, positive is airborne, negative means the player is
     * sinking into a hole.
     */
    int startLaneOffset;
    int edgeSide;
    int crashTimer;
    int gear;
    int shiftTimer;
    int displaySpeed;
    public int[] routeTurns;
    boolean mirrored;
    boolean coasting;
    int bodyTilt;
    int relHeading;
    int turnAngle;
    int baseAngle;
    int heading;
    int trackPos;
    int currentTile;
    /**
     * Lateral offset from the segment's centre line; laneAlign holds its value from the previous
     * tick.
     */
    int bgOffset;
    int laneAlign;
    int alignedZone;
    boolean canBounce;
    boolean isMarked;
    boolean isTarget;
    private int stepDistance;
    private int nextDirection;
    private int relTurnAngle;
    private int pathStartY;
    boolean showsHealth;
    private int prevViewSubPos;
    private int maxAltitude;
    private int verticalSpeed;
    private int offRoadLevel;
    private int fxType;
    private int fxTime;
    private int fxLevel;
    private boolean turning;
    private boolean landed;
    private boolean sliding;
    private boolean spinning;
    int trackId;
    int direction;
    int exitLane;
    /**
     * Compared against the level's opponent count in drawMarker to decide whether a number frame
     * is shown.
     */
    int racePosition = 0;
    int markerNumber = 1;
    int spriteVariant = 1;
    boolean pinned = false;
    /**
     * Next entry of routeTurns that handleJunction will read.
     */
    private int routeIndex = 0;
    private int pathLength = 0;
    /**
     * Route written by buildPath: leave direction, start track, route nodes, target track, entry
     * direction; pathLength counts the valid entries.
     */
    private int[] path = new int[100];
    int kind;

    /**
     * Checks for a time-limited level once startDelay has run out, and always returns false when
     * there is no time limit or the mode is 18. For the other modes it returns true even when
     * nothing was decided. In mode 4 or 5 below the lowest threshold, the final else runs and sets
     * result 4.
     */
    private static boolean checkRaceEnd() {
        boolean ended;
        if (GameScreen.timeLimits[GameScreen.levelIndex] > 0 && GameScreen.startDelay <= 0L) {
            if (GameScreen.gameMode == 18) {
                ended = false;
            } else {
                // Mode 2 awards a medal once nothing is pending and the run finished within
                // threshold[2]. Example with thresholds 60, 75 and 90 and a raceTime of 70000:
                // 70000 is not below 60000 but is below 75000, so the result is 2. Going past the
                // time limit fails instead.
                if (GameScreen.gameMode == 2) {
                    if (GameScreen.pendingCounts[GameScreen.activeSlot] == 0 && GameScreen.finished
                            && GameScreen.raceTime <= GameScreen.medalThresholds[2][GameScreen.levelIndex] * 1000) {
                        GameScreen.result = 3;
                        if (GameScreen.raceTime < GameScreen.medalThresholds[0][GameScreen.levelIndex] * 1000) {
                            GameScreen.result = 1;
                        } else if (GameScreen.raceTime < GameScreen.medalThresholds[1][GameScreen.levelIndex] * 1000) {
                            GameScreen.result = 2;
                        }
                        GameScreen.failed = false;
                        GameScreen.finished = true;
                        GameScreen.savedResult = GameScreen.result;
                    } else if (GameScreen.raceTime > GameScreen.timeLimits[GameScreen.levelIndex] * 1000) {
                        GameScreen.failed = true;
                        GameScreen.finished = true;
                        GameScreen.result = 4;
                        GameScreen.savedResult = 4;
                        GameScreen.timeUp = true;
                    }
                } else if (GameScreen.gameMode == 4 && GameScreen.score >= GameScreen.medalThresholds[2][GameScreen.levelIndex]) {
                    GameScreen.result = 3;
                    if (GameScreen.score >= GameScreen.medalThresholds[0][GameScreen.levelIndex]) {
                        GameScreen.result = 1;
                    } else if (GameScreen.score >= GameScreen.medalThresholds[1][GameScreen.levelIndex]) {
                        GameScreen.result = 2;
                    }
                    GameScreen.failed = false;
                    GameScreen.finished = true;
                    GameScreen.savedResult = GameScreen.result;
                } else if (GameScreen.gameMode == 5 && GameScreen.collected >= GameScreen.medalThresholds[2][GameScreen.levelIndex]) {
                    GameScreen.result = 3;
                    if (GameScreen.collected >= GameScreen.medalThresholds[0][GameScreen.levelIndex]) {
                        GameScreen.result = 1;
                    } else if (GameScreen.collected >= GameScreen.medalThresholds[1][GameScreen.levelIndex]) {
                        GameScreen.result = 2;
                    }
                    GameScreen.failed = false;
                    GameScreen.finished = true;
                    GameScreen.savedResult = GameScreen.result;
                } else if (GameScreen.gameMode == 19) {
                    GameScreen.failed = true;
                    GameScreen.finished = true;
                    GameScreen.savedResult = GameScreen.result;
                    GameScreen.timeUp = true;
                } else if (GameScreen.gameMode == 20) {
                    if (GameScreen.progressCount >= GameScreen.progressTargets[GameScreen.levelIndex]) {
                        GameScreen.failed = false;
                        GameScreen.finished = true;
                        GameScreen.result = 1;
                        GameScreen.savedResult = 1;
                    }
                } else {
                    // The result is backed up before being replaced by the failure value 4.
                    GameScreen.savedResult = GameScreen.result;
                    GameScreen.result = 4;
                }
                ended = true;
            }
        } else {
            ended = false;
        }
        return ended;
    }

    /**
     * Final verdict when a run stops; it returns true when the run counts as lost. Modes that
     * return early skip the requiredResults check at the end. Mode 18 returns false only while car
     * 0's actionState is 2, and mode 21 always returns true.
     */
    private static boolean evaluateResult() {
        boolean over;
        if (GameScreen.failed) {
            over = true;
        } else {
            // In mode 4, a score below the lowest threshold fails outright; otherwise a medal from
            // 1 to 3 is picked the same way as in checkRaceEnd.
            if (GameScreen.gameMode == 4) {
                if (GameScreen.score < GameScreen.medalThresholds[2][GameScreen.levelIndex]) {
                    GameScreen.savedResult = 4;
                    GameScreen.result = 4;
                    return true;
                }
                GameScreen.result = 3;
                if (GameScreen.score >= GameScreen.medalThresholds[0][GameScreen.levelIndex]) {
                    GameScreen.result = 1;
                } else if (GameScreen.score >= GameScreen.medalThresholds[1][GameScreen.levelIndex]) {
                    GameScreen.result = 2;
                }
                GameScreen.savedResult = GameScreen.result;
            } else if (GameScreen.gameMode == 5) {
                if (GameScreen.collected < GameScreen.medalThresholds[2][GameScreen.levelIndex]) {
                    GameScreen.savedResult = GameScreen.result;
                    GameScreen.finished = true;
                    GameScreen.failed = true;
                    return true;
                }
            } else if (GameScreen.gameMode == 2 && GameScreen.timeLimits[GameScreen.levelIndex] > 0) {
                if (GameScreen.pendingCounts[GameScreen.activeSlot] == 0 && GameScreen.finished
                        && GameScreen.raceTime <= GameScreen.medalThresholds[2][GameScreen.levelIndex] * 1000) {
                    GameScreen.result = 3;
                    if (GameScreen.raceTime < GameScreen.medalThresholds[0][GameScreen.levelIndex] * 1000) {
                        GameScreen.result = 1;
                    } else if (GameScreen.raceTime < GameScreen.medalThresholds[1][GameScreen.levelIndex] * 1000) {
                        GameScreen.result = 2;
                    }
                    GameScreen.failed = false;
                    GameScreen.savedResult = GameScreen.result;
                } else if (GameScreen.raceTime > GameScreen.timeLimits[GameScreen.levelIndex] * 1000) {
                    GameScreen.failed = true;
                    GameScreen.finished = true;
                    GameScreen.result = 4;
                    GameScreen.savedResult = 4;
                    GameScreen.timeUp = true;
                    return true;
                }
            } else {
                if (GameScreen.gameMode == 18) {
                    if (GameScreen.cars[0].actionState != 2) {
                        GameScreen.savedResult = GameScreen.result;
                        GameScreen.result = 4;
                        return true;
                    }
                    return false;
                }
                // In modes 7 and 16, the objective counter reaching its goal counts as a failure
                // rather than a success.
                if (GameScreen.gameMode == 7) {
                    if (GameScreen.objectiveCount >= GameData.objectiveGoal) {
                        GameScreen.failed = true;
                        GameScreen.finished = true;
                        GameScreen.savedResult = GameScreen.result;
                        GameScreen.result = 4;
                        return true;
                    }
                } else if (GameScreen.gameMode == 16) {
                    if (GameScreen.objectiveCount >= GameData.altObjectiveGoal) {
                        GameScreen.failed = true;
                        GameScreen.finished = true;
                        GameScreen.savedResult = GameScreen.result;
                        GameScreen.result = 4;
                        return true;
                    }
                } else if (GameScreen.gameMode == 17) {
                    if (GameScreen.raceTime > GameScreen.timeLimits[GameScreen.levelIndex] * 1000) {
                        GameScreen.failed = true;
                        GameScreen.finished = true;
                        GameScreen.result = 4;
                        GameScreen.savedResult = 4;
                        GameScreen.timeUp = true;
                        return true;
                    }
                    // In mode 17, reaching 100 percent completion is also treated as a failure.
                    if (GameScreen.completionPercent == 100) {
                        GameScreen.failed = true;
                        GameScreen.finished = true;
                        GameScreen.result = 4;
                        GameScreen.savedResult = 4;
                        return true;
                    }
                } else if (GameScreen.gameMode == 6) {
                    if (GameScreen.hitCount < GameScreen.progressTargets[GameScreen.levelIndex]) {
                        return true;
                    }
                } else if (GameScreen.gameMode == 20) {
                    // Mode 20 passes only when finished with enough progress; failed is then
                    // cleared before the required-result check.
                    if (GameScreen.progressCount < GameScreen.progressTargets[GameScreen.levelIndex] || !GameScreen.finished) {
                        return true;
                    }
                    GameScreen.failed = false;
                } else if (GameScreen.gameMode == 21) {
                    return true;
                }
            }
            // Results are ranked so that a lower number is better, so a result above the level's
            // required value turns into 4; for example, a result of 3 against a requirement of 2
            // fails.
            if (GameScreen.result > GameScreen.requiredResults[GameScreen.levelIndex]) {
                GameScreen.savedResult = GameScreen.result;
                GameScreen.result = 4;
                over = true;
            } else {
                over = false;
            }
        }
        return over;
    }

    static void resetCounters() {
        // Clears the shared counters; they are static, so this affects every instance.
        for (int i = 0; i < 5; i++) {
            counters[i] = 0;
        }
        counterA = 0;
        counterB = 0;
    }

    /**
     * Despite its name, this returns the right road edge used by updateMotion. The position is
     * clamped to the segment, then bits 4 and 5 of the segment flag give a value from 0 to 3. That
     * value narrows the road by that many grid units from halfWidth; for example, a value of 2
     * gives halfWidth - 2 * gridUnit.
     */
    private int getFloorY() {
        int posIndex = trackPos;
        if (posIndex < 0) {
            posIndex = 0;
        }
        if (trackPos > GameScreen.segmentLengths[trackId] - 1) {
            posIndex = GameScreen.segmentLengths[trackId] - 1;
        }
        int baseOffset = GameScreen.segmentOffsets[trackId] + posIndex;
        int flagValue = (GameScreen.segmentFlags[baseOffset] >> 4) & 3;
        return GameScreen.halfWidth - (flagValue * GameScreen.gridUnit);
    }

    /**
     * drawMarker divides this value by the level's healthMax to get a bar percentage; for kind 1
     * in mode 3 it is fixed at 100.
     */
    private int getSpeedLimit() {
        if (kind == 1) {
            return GameScreen.gameMode == 3 ? 100 : animFrame;
        }
        return animFrame;
    }

    /**
     * Per-tick physics. The steps run in order: straighten AI cars, store the previous position,
     * update speed, convert it to a step distance and move sideways and forward. Then it updates
     * height, detects edge overruns, computes view-relative angles and, for the player, refreshes
     * the view. Changing this order would make laneAlign, pathStartY and currentTile hold the
     * wrong frame's values.
     */
    private void updateMotion(int elapsed) {
        // AI cars that are moving and not in a junction turn straighten by 2 angle units per tick.
        // If a step passes zero, the overshoot is taken back out of baseAngle. Example: a
        // turnAngle of 1 goes to -1 through rotate(-2), then baseAngle -= -1 leaves a net change
        // of -1 and both angles are set to 0.
        if (kind != 0 && this.speed > 0 && this.displaySpeed != 0 && turnAngle != 0 && !turning) {
            if (turnAngle > 0) {
                rotate(-2);
                if (turnAngle < 0) {
                    baseAngle -= turnAngle;
                    turnAngle = 0;
                    heading = 0;
                }
            }
            if (turnAngle < 0) {
                rotate(2);
                if (turnAngle > 0) {
                    baseAngle -= turnAngle;
                    turnAngle = 0;
                    heading = 0;
                }
            }
        }
        laneAlign = bgOffset;
        pathStartY = alignedZone;
        currentTile = trackPos;
        // driveMode 1 brakes linearly toward displaySpeed and eases upward. AI speed is clamped at
        // 0, but the player's speed may go negative.
        if (driveMode == 1) {
            if (this.speed > this.displaySpeed) {
                this.speed -= GameScene.fromFixed(gravity * elapsed);
            }
            if (kind != 0 && this.speed < 0) {
                this.speed = 0;
            }
            if (this.speed < this.displaySpeed) {
                int accel = this.forceMultiplier;
                int current = this.speed;
                // ease towards the target speed with a factor clamped to [0, 1]
                this.speed = GameScene.fromFixed(GameScene.min(GameScene.max(GameScene.fixedMul(elapsed, accel), 0), GameScene.fixedOne) * (this.displaySpeed - this.speed)) + current;
            }
        } else if (!coasting || this.displaySpeed < this.speed) {
            int accel = this.forceMultiplier;
            // Only forward acceleration of kinds other than 2 and 3 uses the gear curve, and with
            // gear 0 speed is left unchanged here.
            if (this.displaySpeed >= this.speed && this.speed >= 0 && kind != 2 && kind != 3) {
                if (gear > 0) {
                    int gearStart = gearSpeeds[gear - 1];
                    int target = this.displaySpeed;
                    int gearMid = (target - gearStart) / 2 + gearStart;
                    // Within 10 percent of the current gear's band below the target, speed eases
                    // in smoothly instead of following the gear curve.
                    if (this.speed >= this.displaySpeed - (gear == 0 ? GameScene.toFixed(1)
                            : (gearSpeeds[gear] - (gear == 1 ? gearSpeeds[gear - 1] : gearSpeeds[gear - 1] - (gearSpeeds[gear - 1] - gearSpeeds[gear - 2]) / 2)) * 10 / 100)) {
                        int current = this.speed;
                        this.speed = GameScene.fromFixed(GameScene.min(GameScene.max(GameScene.fixedMul(elapsed, accel), 0), GameScene.fixedOne) * (this.displaySpeed - this.speed)) + current;
                    } else {
                        // The gear curve adds the most when speed is at the band midpoint and less
                        // toward either end; gearTime divides the gain, so a smaller gearTime
                        // means faster acceleration.
                        int gearTime = gearTimes[gear];
                        if (kind == 0 && trackPos >= 0 && trackPos < GameScreen.segmentLengths[trackId]
                                && GameScreen.segmentSlopes[GameScreen.segmentOffsets[trackId] + trackPos] < 0) {
                            // For the player on a segment whose slope is negative, gearTime is
                            // shortened by a quarter; for example, 400 becomes 300, giving quicker
                            // acceleration.
                            gearTime -= gearTime >> 2;
                        }
                        // In mode 23 the player stops accelerating on the gear curve once failed
                        // is set or while an event is active.
                        if (kind != 0 || GameScreen.gameMode != 23 || !GameScreen.failed && GameScreen.activeEvent == -1) {
                            int current = this.speed;
                            this.speed = (target - gearStart - GameScene.abs(this.speed - gearMid)) * elapsed / gearTime + current;
                        }
                    }
                }
            } else {
                int current = this.speed;
                this.speed = GameScene.fromFixed(GameScene.min(GameScene.max(GameScene.fixedMul(elapsed, accel), 0), GameScene.fixedOne) * (this.displaySpeed - this.speed)) + current;
            }
        }
        // Converts fixed-point speed times elapsed time into track units, then removes 2 * (step /
        // 5) with integer division; for example, 100 becomes 60 and 7 becomes 5.
        stepDistance = GameScene.fixedMul(this.speed, elapsed) / (GameScene.fixedOne * 10 / 2048);
        stepDistance -= stepDistance / 5 << 1;
        // On the segment, sideways drift follows the relative heading. With steerMode < 0 the
        // segment curve is added, except while the player drifts. A crashed player does not drift,
        // and an airborne car moves sideways at half rate.
        if (trackPos < GameScreen.segmentLengths[trackId] && trackPos >= 0) {
            if (GameScreen.steerMode < 0) {
                if (kind != 0 || crashTimer <= 0) {
                    if (kind == 0 && startLaneOffset == 0 && (GameScreen.driftLeft || GameScreen.driftRight)) {
                        bgOffset += GameScene.fromFixed(stepDistance * GameScene.sin(-relHeading)) << 1;
                    } else if (startLaneOffset == 0) {
                        bgOffset += GameScene.fromFixed(stepDistance * GameScene.sin(-relHeading + GameScreen.segmentCurves[GameScreen.segmentOffsets[trackId] + trackPos]));
                    } else {
                        bgOffset += GameScene.fromFixed((stepDistance >> 1) * GameScene.sin(-relHeading + GameScreen.segmentCurves[GameScreen.segmentOffsets[trackId] + trackPos]));
                    }
                }
            } else if (startLaneOffset == 0) {
                bgOffset += GameScene.fromFixed(stepDistance * GameScene.sin(-relHeading));
            } else {
                bgOffset += GameScene.fromFixed((stepDistance >> 1) * GameScene.sin(-relHeading));
            }
            // Forward progress is skipped while the car is sinking into a hole (startLaneOffset
            // below 0).
            if (startLaneOffset >= 0) {
                advance(stepDistance);
            }
        } else {
            if (kind != 0 || crashTimer <= 0) {
                // Past the segment ends, cars going a different direction from the player drift
                // with the opposite sign of relHeading. A pinned player does not drift at all.
                if (direction != GameScreen.player.direction && (trackPos >= 0 || trackId == GameScreen.player.trackId)) {
                    if (startLaneOffset == 0) {
                        bgOffset += GameScene.fromFixed(stepDistance * GameScene.sin(relHeading));
                    } else {
                        bgOffset += GameScene.fromFixed((stepDistance >> 1) * GameScene.sin(relHeading));
                    }
                } else if (kind != 0 || !pinned) {
                    if (startLaneOffset == 0) {
                        bgOffset += GameScene.fromFixed(stepDistance * GameScene.sin(-relHeading));
                    } else {
                        bgOffset += GameScene.fromFixed((stepDistance >> 1) * GameScene.sin(-relHeading));
                    }
                }
            }
            advance(stepDistance);
        }
        landed = false;
        if (startLaneOffset <= 0) {
            // Only the player can fall into a hole. verticalSpeed is reduced by 2200 per unit of
            // elapsed time, and sinking below -2000 switches to the fall state and queues events
            // 83 and 84.
            if (GameScreen.isHole(trackId, trackPos) && kind == 0) {
                startLaneOffset += GameScene.fromFixed(GameScene.fromFixed(verticalSpeed) * elapsed);
                verticalSpeed -= elapsed * 2200;
                if (startLaneOffset < -2000) {
                    GameScreen.nextState = GameData.fallState;
                    GameScreen.queueEvents(83, 84);
                }
            }
        } else {
            startLaneOffset += GameScene.fromFixed(GameScene.fromFixed(verticalSpeed) * elapsed);
            if (startLaneOffset > maxAltitude) {
                maxAltitude = startLaneOffset;
            }
            verticalSpeed -= elapsed * 2200;
            // Touchdown requires solid road for the player, while AI cars always land. A landing
            // faster than 900 * fixedOne bounces back with a quarter of that speed when canBounce
            // is set and the car is moving forward, and with a third otherwise. Setting the height
            // to 1 keeps the car airborne for the next tick.
            if (startLaneOffset <= 0 && (kind != 0 || !GameScreen.isHole(trackId, trackPos))) {
                landed = true;
                if (canBounce && this.speed > 0 && verticalSpeed < -GameScene.fixedOne * 900) {
                    verticalSpeed = -verticalSpeed >> 2;
                    startLaneOffset = 1;
                } else if (verticalSpeed < -GameScene.fixedOne * 900) {
                    verticalSpeed = -(verticalSpeed / 3);
                    startLaneOffset = 1;
                } else {
                    verticalSpeed = 0;
                    startLaneOffset = 0;
                }
            }
        }
        offRoadLevel = 0;
        edgeSide = 0;
        // edgeSide marks which edge is crossed (1 left, 2 right). offRoadLevel is 1 when the body
        // straddles the edge and 2 when the whole body is past it. A right-edge overrun overwrites
        // a left-edge one.
        int leftSide = bgOffset - sideExtents[bodyTilt + 6];
        int rightSide = bgOffset + sideExtents[6 - bodyTilt];
        int leftEdge = getLeftEdge();
        if (leftSide < leftEdge) {
            edgeSide = 1;
            if (rightSide < leftEdge) {
                offRoadLevel = 2;
            } else {
                offRoadLevel = 1;
            }
        }
        int rightEdge = getFloorY();
        if (rightSide > rightEdge) {
            edgeSide = 2;
            if (leftSide > rightEdge) {
                offRoadLevel = 2;
            } else {
                offRoadLevel = 1;
            }
        }
        if (kind == 0) {
            // The player's angles are taken relative to the camera view angle; other cars keep
            // their raw values.
            relTurnAngle = turnAngle - GameScreen.viewAngle;
            relHeading = heading - GameScreen.viewAngle;
        } else {
            relTurnAngle = turnAngle;
            relHeading = heading;
        }
        if (kind == 0) {
            GameScreen.updateView();
            // On a mirrored segment, positions are passed through GameScreen's mirror mappings so
            // the view sees them in screen order.
            if (mirrored) {
                viewSubPos = GameScreen.mirrorLane(alignedZone);
                viewPos = GameScreen.mirrorPos(trackId, trackPos);
                prevViewSubPos = GameScreen.mirrorLane(pathStartY);
                prevViewPos = GameScreen.mirrorPos(trackId, currentTile);
            } else {
                viewSubPos = alignedZone;
                viewPos = trackPos;
                prevViewSubPos = pathStartY;
                prevViewPos = currentTile;
            }
        }
        // Short-circuit order matters: the timer only accumulates when the player is at target
        // speed in top gear. It resets when either condition fails or when it exceeds
        // toFixed(3000) / 1000.
        if (kind == 0 && (GameScene.fromFixed(this.speed) != GameScene.fromFixed(this.displaySpeed) || gear != gearSpeeds.length - 1
                || (fullSpeedTimer += elapsed) > GameScene.toFixed(3000) / 1000)) {
            fullSpeedTimer = 0;
        }
    }

    /**
     * All three angles move together, which keeps their differences fixed.
     */
    private void rotate(int delta) {
        turnAngle += delta;
        baseAngle += delta;
        heading += delta;
    }

    /**
     * True for a grounded car above speedOf(80) on a segment whose curve value exceeds 17;
     * inNegativeBend is the mirror test, below -17.
     */
    private boolean inPositiveBend() {
        return speed > GameScreen.speedOf(80) && startLaneOffset == 0 && trackPos >= 0 && trackPos < GameScreen.segmentLengths[trackId]
                && GameScreen.segmentCurves[GameScreen.segmentOffsets[trackId] + trackPos] > 17;
    }

    private boolean inNegativeBend() {
        return speed > GameScreen.speedOf(80) && startLaneOffset == 0 && trackPos >= 0 && trackPos < GameScreen.segmentLengths[trackId]
                && GameScreen.segmentCurves[GameScreen.segmentOffsets[trackId] + trackPos] < -17;
    }

    /**
     * Tests the player's exit lane for a connection in the direction (direction + 3) % 4 while
     * this car is within the last few units of the segment; approachingBlockedRight uses
     * (direction + 1) % 4.
     */
    private boolean approachingBlockedLeft() {
        return speed > GameScreen.speedOf(70) && startLaneOffset == 0
                && !GameScreen.hasConnection(GameScreen.player.exitLane, (GameScreen.player.direction + 3) % 4)
                && trackPos > GameScreen.segmentLengths[trackId] + 10 - 4;
    }

    private boolean approachingBlockedRight() {
        return speed > GameScreen.speedOf(70) && startLaneOffset == 0
                && !GameScreen.hasConnection(GameScreen.player.exitLane, (GameScreen.player.direction + 1) % 4)
                && trackPos > GameScreen.segmentLengths[trackId] + 10 - 4;
    }

    /**
     * Draws the car and then one overlay above it, lifted by height / 100 pixels. Nothing is added
     * in mode 2, once finished, or when actionState is 2 or 4.
     */
    private void drawMarker(int x, int y, int height) {
        drawCar(x, y, height);
        if (actionState != 2 && actionState != 4 && !GameScreen.finished && GameScreen.gameMode != 2) {
            // Modes 4 and 18 with showsHealth draw a bar instead of a label; the target icon then
            // sits 5 pixels higher, above the bar.
            if (GameScreen.gameMode != 4 && (GameScreen.gameMode != 18 || !showsHealth)) {
                if (isTarget) {
                    markerSprite.drawFrame(GameScene.graphics, 39, x - 1, y - 10 - height / 100, 0);
                } else if (GameScreen.gameMode != 9 && (GameScreen.gameMode != 18 || !isMarked)) {
                    if (GameScreen.gameMode != 7 && GameScreen.gameMode != 16 && GameScreen.screenState != 88) {
                        int length = GameScreen.opponentLists[GameScreen.levelIndex].length;
                        if (racePosition < length) {
                            // far-away cars use the alternate set of number frames
                            int firstFrame = GameScene.abs(GameScreen.player.distanceTo(this)) > 4096 ? 77 : 32;
                            markerSprite.drawFrame(GameScene.graphics, firstFrame + markerNumber - 1, x - 1, y - 10 - height / 100, 0);
                        }
                    } else {
                        markerSprite.drawFrame(GameScene.graphics, 38, x - 1, y - 10 - height / 100, 0);
                    }
                } else {
                    markerSprite.drawFrame(GameScene.graphics, 41, x - 1, y - 10 - height / 100, 0);
                }
            } else {
                int maxHealth = GameScreen.healthMax[GameScreen.levelIndex];
                drawBar(x, y - height / 100, getSpeedLimit() * 100 / maxHealth, height, true);
                if (isTarget) {
                    markerSprite.drawFrame(GameScene.graphics, 39, x - 1, y - 15 - height / 100, 0);
                }
            }
        }
    }

    /**
     * Fills from.path with a route to the car given as 'to', and leaves the old path as it was
     * when the target's trackId is 255 or negative. The buffer holds 100 entries, so a route plus
     * its four fixed entries must fit.
     */
    private static void buildPath(Actor2 from, Actor2 to) {
        if (to.trackId != 255 && to.trackId >= 0) {
            int fromTrack = from.trackId;
            int fromPos = from.viewPos;
            int fromLength = GameScreen.segmentLengths[fromTrack] + 20;
            int toTrack = to.trackId;
            int toPos = to.viewPos;
            int toLength = GameScreen.segmentLengths[toTrack] + 20;
            // On the same track, the path holds only the leave direction, the track and the
            // direction again. The direction depends on whether the target lies ahead, with the
            // position flipped on mirrored tracks.
            if (fromTrack == toTrack) {
                if ((from.mirrored ? GameScreen.segmentLengths[fromTrack] - 1 - fromPos : fromPos) < toPos) {
                    from.path[0] = directionOfNode(GameScreen.segmentCounts[fromTrack], fromTrack);
                } else {
                    from.path[0] = directionOfNode(GameScreen.altStartTypes[fromTrack], fromTrack);
                }
                from.path[1] = fromTrack;
                from.path[2] = from.path[0];
                from.pathLength = 3;
            } else {
                byte fromStart = GameScreen.segmentCounts[fromTrack];
                byte fromEnd = GameScreen.altStartTypes[fromTrack];
                byte toStart = GameScreen.segmentCounts[toTrack];
                byte toEnd = GameScreen.altStartTypes[toTrack];
                // Leave directions are reversed by adding 2 modulo 4, while entry directions are
                // used as directionOfNode returns them.
                int leaveStart = (directionOfNode(fromStart, fromTrack) + 2) % 4;
                int leaveEnd = (directionOfNode(fromEnd, fromTrack) + 2) % 4;
                int enterStart = directionOfNode(toStart, toTrack);
                int enterEnd = directionOfNode(toEnd, toTrack);
                int[] routeSS = GameScreen.findPath(fromStart, toStart);
                int[] routeSE = GameScreen.findPath(fromStart, toEnd);
                int[] routeES = GameScreen.findPath(fromEnd, toStart);
                int[] routeEE = GameScreen.findPath(fromEnd, toEnd);
                // Positions are shifted by 10 to match lengths padded by 20. Example: a segment of
                // length 30 with viewPos 5 gives fromPos 15, fromLength 50 and fromRest 34. Each
                // cost adds the distance to the chosen end of each track to the route cost between
                // those ends.
                fromPos += 10;
                int fromRest = fromLength - 1 - fromPos;
                toPos += 10;
                int toRest = toLength - 1 - toPos;
                int costSS = GameScreen.routeCost(routeSS) + fromPos + toPos;
                int costSE = fromPos + GameScreen.routeCost(routeSE) + toRest;
                int costES = toPos + (GameScreen.routeCost(routeES) + fromRest);
                int costEE = fromRest + GameScreen.routeCost(routeEE) + toRest;
                // keep the cheapest of the four start/end combinations
                int reversed = fromStart > toStart ? 1 : 0;
                int bestEntry;
                if (costSS > costSE) {
                    reversed = fromStart > toEnd ? 1 : 0;
                    bestEntry = enterEnd;
                } else {
                    routeSE = routeSS;
                    bestEntry = enterStart;
                    costSE = costSS;
                }
                if (costSE > costES) {
                    leaveStart = leaveEnd;
                    reversed = fromEnd > toStart ? 1 : 0;
                } else {
                    costES = costSE;
                    enterStart = bestEntry;
                    routeES = routeSE;
                }
                if (costES > costEE) {
                    reversed = fromEnd > toEnd ? 1 : 0;
                    enterStart = enterEnd;
                } else {
                    routeEE = routeES;
                    leaveEnd = leaveStart;
                }
                from.path[0] = leaveEnd;
                int[] route = from.path;
                int count = 2;
                route[1] = fromTrack;
                // A route is copied backward when the chosen source node is greater than the
                // target node, and entries equal to the one just written are skipped. A null route
                // leaves only the track and direction entries.
                if (routeEE != null) {
                    if (reversed != 0) {
                        for (int k = routeEE.length - 1; k >= 0; k--) {
                            if (from.path[count - 1] != routeEE[k]) {
                                from.path[count] = routeEE[k];
                                count++;
                            }
                        }
                    } else {
                        for (int k = 0; k < routeEE.length; k++) {
                            if (from.path[count - 1] != routeEE[k]) {
                                from.path[count] = routeEE[k];
                                count++;
                            }
                        }
                    }
                }
                int[] finalRoute = from.path;
                int last = count + 1;
                finalRoute[count] = toTrack;
                from.path[last] = enterStart;
                from.pathLength = last + 1;
            }
        }
    }

    /**
     * Keys 3 or 10 always count; a negative tilt also counts when tilt is enabled and neither
     * right key (4 or 12) is held. isSteeringRight mirrors this.
     */
    private static boolean isSteeringLeft() {
        boolean pressed = GameScene.isKeyDown(3) || GameScene.isKeyDown(10);
        return GameScreen.tiltEnabled && !GameScene.isKeyDown(4) && !GameScene.isKeyDown(12) && GameScreen.tilt < 0 ? true : pressed;
    }

    private static boolean isSteeringRight() {
        boolean pressed = GameScene.isKeyDown(4) || GameScene.isKeyDown(12);
        return GameScreen.tiltEnabled && !GameScene.isKeyDown(3) && !GameScene.isKeyDown(10) && GameScreen.tilt > 0 ? true : pressed;
    }

    private void resetEffect() {
        // -1 marks no active effect; fxLevel restarts at 100.
        fxType = -1;
        fxTime = 0;
        fxLevel = 100;
    }

    private void handleJunction() {
        // Near the segment end, when the next route turn differs from the current direction, the
        // car switches to braking mode with a lower target speed. Mode 16 is excluded.
        if (trackPos >= GameScreen.segmentLengths[trackId] + 10 - 4 && routeTurns[routeIndex] < 5 && routeTurns[routeIndex] != direction
                && !turning && GameScreen.gameMode != 16) {
            driveMode = 1;
            displaySpeed = GameScene.toFixed(130) * 10 / 36;
            shiftTimer = 0;
        }
        // Turn window: the last 4 units of the padded segment. The turn is chosen once, since
        // turning latches. A route value of 4 wraps to the start of routeTurns, and values of 5 or
        // more defer to chooseExit. Example with routeTurns {1, 2, 4} and routeIndex 2: 4 wraps,
        // so the car takes direction 1 and routeIndex becomes 1.
        if (trackPos >= GameScreen.segmentLengths[trackId] + 10 - 3 && trackPos <= GameScreen.segmentLengths[trackId] + 10) {
            if (!turning) {
                if (routeTurns[routeIndex] < 5) {
                    nextDirection = routeTurns[routeIndex];
                    if (nextDirection == 4) {
                        routeIndex = 0;
                        nextDirection = routeTurns[routeIndex];
                    }
                    routeIndex++;
                } else {
                    nextDirection = chooseExit(exitLane, trackId);
                    // When no exit is found, the car turns around and the steering below is
                    // skipped for this tick.
                    if (nextDirection == -1) {
                        turnAround();
                        return;
                    }
                }
                if ((turnLane = (bgOffset + GameScreen.gridUnit) / GameScreen.gridUnit) < 1) {
                    turnLane = 1;
                } else if (turnLane > 2) {
                    turnLane = 2;
                }
                turning = true;
            }
            // Steering drives relTurnAngle toward -512 or 512, and clamps it there once it is
            // reached.
            if (isLeftTurn(direction, nextDirection)) {
                if (relTurnAngle > -512) {
                    steer(-512, 8192);
                } else {
                    relTurnAngle = -512;
                }
            } else if (isRightTurn(direction, nextDirection)) {
                if (relTurnAngle < 512) {
                    steer(512, 8192);
                } else {
                    relTurnAngle = 512;
                }
            }
        } else if (trackPos < 0) {
            if (turnAngle < 0) {
                if (turnAngle < -16) {
                    steer(512, 6144);
                } else {
                    baseAngle -= turnAngle;
                    turnAngle = 0;
                    heading = 0;
                    driveMode = 2;
                }
            }
            if (turnAngle > 0) {
                if (turnAngle > 16) {
                    steer(-512, 6144);
                } else {
                    baseAngle -= turnAngle;
                    turnAngle = 0;
                    heading = 0;
                    driveMode = 2;
                }
            }
            turning = false;
        }
    }

    /**
     * Places this car on the player's segment with the player's speed and lane, but only while the
     * player is between -8 and the padded segment end. Otherwise the call does nothing.
     */
    private void initFromLead() {
        if (GameScreen.player.trackPos <= -9 || GameScreen.player.trackPos >= GameScreen.segmentLengths[GameScreen.player.trackId] + 10 - 1) {
            return;
        }
        trackId = GameScreen.player.trackId;
        direction = GameScreen.player.direction;
        exitLane = direction == 0 || direction == 3
                ? GameScreen.segmentCounts[trackId]
                : GameScreen.altStartTypes[trackId];
        alignedZone = GameScreen.player.alignedZone;
        pathStartY = alignedZone;
        bgOffset = 0;
        laneAlign = bgOffset;
        speed = GameScreen.player.speed;
        displaySpeed = speed;
        int track = trackId;
        int dir = direction;
        stepDistance = 0;
        startLaneOffset = 0;
        coasting = false;
        crashTimer = 0;
        canBounce = false;
        sliding = false;
        spinning = false;
        turning = false;
        setOrientation(dir);
        gravity = GameScene.toFixed(45);
        forceMultiplier = Actor.fixedFraction(90, 8);
        // The final exitLane depends on mirrored, which is read after setOrientation, so it
        // overrides the value chosen from the direction above.
        exitLane = mirrored ? GameScreen.segmentCounts[track] : GameScreen.altStartTypes[track];
        trackPos = GameScreen.player.trackPos;
        // Starting from the player's trackPos, the car is moved by advance(-1500), and the tile and
        // the in-row position are recorded before actionState is set to 2.
        advance(-1500);
        currentTile = trackPos;
        pathStartY = alignedZone;
        actionState = 2;
    }
}
