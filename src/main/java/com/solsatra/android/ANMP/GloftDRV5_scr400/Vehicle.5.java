/*
 * Runs a vehicle's U-turn as a state machine kept in Game.uTurnState, advanced once per update
 * call with the elapsed time. State 0 rebases the shared camera and road distances and picks a
 * turn side from the sign of collisionTimer. State 2 holds the vehicle still until gapAhead
 * reaches 512 on that side, then reverses the road, mirrors position and bumpY and flips the
 * orientation. State 3 waits for gapAhead to return to 0. Game.rectifyCounter then ramps down to
 * zero, which finishes the turn and reattaches the vehicle to the road and node graph.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

final class Vehicle implements VehicleConstants {

    // -----------------------------------------------------------------------
    // Shared U-turn state

    /** Time accumulated while a U-turn is running. */
    static int routeStepCount;

    /** Spin applied while the U-turn is being performed, clamped to +/- maxSpinSpeed. */
    static int spinSpeed;

    /**
     * Upper bound for spinSpeed in either direction while state 2 is waiting.
     */
    static int maxSpinSpeed;

    // -----------------------------------------------------------------------
    // Instance variables

    /** Road the vehicle is on. */
    int roadIndex;

    /** Orientation of the vehicle, 0..3. */
    int orientation;

    /** Segment of the current road the vehicle is on. */
    int position;

    /**
     * Zeroed in state 2 and reduced by braking on every active update.
     */
    int speed;

    /**
     * Shifted by the same amounts as Game.cameraAngle whenever the road distance is rebased, so
     * the values stay consistent with each other.
     */
    int moveDist;

    /**
     * Zeroed while the vehicle is held in place during the turn.
     */
    int targetSpeed;

    /** Set by setSteerMode(). */
    int distance;

    /**
     * Rebased with the camera, shifted by 1024 on reversal and zeroed when state 3 completes.
     */
    int offsetX;

    int mode;

    int accumulator;

    /**
     * When 0, finishing a U-turn also fires Game.triggerEvent(4).
     */
    public int gameMode;

    /**
     * Its sign picks the turn side in state 0. It moves by 40 per update in opposite directions
     * during states 2 and 3, and it is negated when the road is reversed.
     */
    int collisionTimer;

    /**
     * Must be at or below zero before an ending U-turn is reset to state 0.
     */
    int blockCount;

    /**
     * Cleared on every update while the U-turn state machine runs.
     */
    boolean hitFlag;

    /** True while the vehicle drives its road from the end node to the start node. */
    boolean flipped;

    /**
     * Reset to 0 when state 3 completes.
     */
    int checkpointIndex;

    /**
     * Set to 3 in states 1 and 2.
     */
    int checkpointTime;

    /**
     * Reset to 0 when state 3 completes.
     */
    int lastPosB;

    /**
     * Compared against ±512 in state 2 to trigger the reversal and against 0 in state 3 to
     * complete it. The sign that counts depends on Game.turnSide.
     */
    int gapAhead;

    /**
     * Used as a weight out of 2048: the segment curve is multiplied by it and shifted right by 11.
     * A curve of 100 with bumpY 1024 gives 50.
     */
    int bumpY;

    // -----------------------------------------------------------------------
    // Methods
    void setSteerMode(int steerMode) {
        // Maps modes 0..3 to 512, 0, -512 and -1024, which are steps of 512. Any other value
        // leaves distance unchanged.
        switch (steerMode) {
            case 0:
            {
                distance = 512;
                break;
            }
            case 1:
            {
                distance = 0;
                break;
            }
            case 2:
            {
                distance = -512;
                break;
            }

            case 3:
            {
                distance = -1024;
                break;
            }

        }
    }

    // forces the end of the U-turn
    boolean forcedStop = false;

    /**
     * Advances the U-turn of the vehicle.
     *
     * @param dt
     *            The time elapsed since the last update.
     */
    void updateUTurn(int dt) {

        // premature U-turn suspension
        if (Game.uTurnAborted && Game.uTurnState > 0) {
            Game.uTurnState = -1;
            Game.bouncing = false;
        }
        // at the end of the U-turn (normal driving restore)
        if (Game.uTurnEnding && (position < (Game.roadLengths[roadIndex] + 10) - 2 || forcedStop) && blockCount <= 0)
        {

            Game.uTurnState = 0;
            Game.uTurnEnding = false;

        }

        // The switch below only runs for states 0 and up. An aborted or idle turn skips straight
        // to the rectify handling.
        if (!(Game.uTurnState < 0)) {
            Utils.tick();
            // Decelerate the vehicle if necessary
            if (speed > VehicleConstants.SPEED_FLOOR) {
                // Braking applies only while speed is above the floor; each step is scaled from
                // BRAKE_RATE times dt.
                speed -= Utils.scale(VehicleConstants.BRAKE_RATE * dt);
            }

            hitFlag = false;
            Game.flags &= ~0x800;
            Game.sideForce = 0;

            switch (Game.uTurnState) {
                case -1: {
                    mode = 2;
                    targetSpeed = 0;
                    speed = 0;
                    accumulator = 0;

                    break;
                }

                // STATE: entering the U-turn
                case 0: {

                    Sounds.play(25, 1, 1);
                    Game.roadCurve = 0;

                    // Subtracting roadDistance from every angle-like value and then zeroing it
                    // rebases them all to the same origin without changing their differences.
                    Game.cameraAngle -= Game.roadDistance;
                    Game.viewAngle -= Game.roadDistance;
                    offsetX -= Game.roadDistance;
                    moveDist -= Game.roadDistance;
                    Game.roadDistance = 0;
                    Game.segmentProgress = 0;

                    // Calculate and assign a new surface curve offset according to the current segment
                    int targetSurfaceCurveOffset = Game.roadCurve;
                    if (position >= 0 && position < Game.roadLengths[roadIndex]) {
                        int segmentIndex = Game.roadFirstSegment[roadIndex];

                        // The curve of the segment under the vehicle is weighted by bumpY. When
                        // the vehicle is off the road, only the road curve, which was just set to
                        // 0, is used.
                        targetSurfaceCurveOffset = Game.roadCurve + (Game.segmentCurves[segmentIndex + position] * bumpY >> 11);
                    }

                    int newSurfaceCurveOffset = Utils.scale(Utils.normalize(targetSurfaceCurveOffset) << 11);
                    Game.curveOffset = newSurfaceCurveOffset;

                    // Positions from -8 up to the road length count as near this road and get a
                    // transition. Otherwise straightView depends on whether playerDirection is 1
                    // or 3.
                    if (position >= -8 && position <= Game.roadLengths[roadIndex]) {
                        Game.clearTransition();
                        Game.applyTransition();
                        Game.straightView = true;
                        Game.deforming = true;
                    } else {
                        int tmpNewDirection = Game.playerDirection;
                        Game.straightView = tmpNewDirection == 1 || tmpNewDirection == 3;
                        Game.deforming = false;
                    }

                    // Side to turn to
                    if (collisionTimer > 0) {
                        Game.turnSide = -1;
                    } else {
                        Game.turnSide = 1;
                    }

                    routeStepCount = 0;
                    Game.uTurnState++;
                    break;
                }

                case 1: {
                    checkpointTime = 3;
                    Game.uTurnState++;
                    break;
                }

                case 2: {
                    mode = 2;
                    targetSpeed = 0;
                    speed = 0;
                    checkpointTime = 3;

                    // The reversal happens once gapAhead reaches 512 for side -1 or -512 for side
                    // 1. Until then, the else branches push spinSpeed by 3 and collisionTimer by
                    // 40 per update.
                    if ((Game.turnSide == -1) && (gapAhead >= 512)
                            || (Game.turnSide == 1) && (gapAhead <= -512)) {
                        rebuildNodeLinks();

                        Game.reverseRoad(roadIndex);
                        flipped = !flipped;

                        // mirror the segment sequence
                        bumpY = 2048 - bumpY;

                        if ((position >= 0 && position < Game.roadLengths[roadIndex])) {
                            // Both branches compute length - 1 - position. On a 20-segment road,
                            // position 5 becomes 14, -1 becomes 20, and 22 becomes -3.
                            position = Game.roadLengths[roadIndex] - 1 - position;
                        } else {
                            position = (-(position - Game.roadLengths[roadIndex])) - 1;
                        }

                        if (position >= -8 && position <= Game.roadLengths[roadIndex]) {
                            Game.clearTransition();
                            if (position >= 0) {
                                // After the flip, the node the vehicle now starts from is the end
                                // node when flipped and the start node otherwise.
                                Game.currentNode = (flipped) ? Game.roadEndNode[roadIndex] : Game.roadStartNode[roadIndex];
                            }
                            Game.applyTransition();
                            Game.straightView = true;
                            Game.deforming = true;
                        } else {
                            Game.clearTransition();
                            Game.enterNode(Game.currentNode, false);

                            int tmpNewDirection = Game.playerDirection;
                            Game.straightView = tmpNewDirection == 1 || tmpNewDirection == 3;
                            Game.deforming = false;
                        }

                        // Negating the timer makes state 3 count back toward the opposite side.
                        collisionTimer = -collisionTimer;

                        Game.cameraAngle = Game.wrapAngle(Game.cameraAngle + 1024);
                        // Change the existing orientation into the opposite one
                        orientation = (orientation + 2) % 4;

                        Game.playerDirection = (Game.playerDirection + 2) % 4;

                        offsetX = Game.wrapAngle(offsetX + 1024);
                        speed = 0;
                        Game.roadCurve = 0;

                        // The curve offset is recomputed from the mirrored position and bumpY, the
                        // same way as in state 0.
                        int targetSurfaceCurveOffset = Game.roadCurve;
                        if (position >= 0 && position < Game.roadLengths[roadIndex]) {
                            int segmentIndex = Game.roadFirstSegment[roadIndex];

                            targetSurfaceCurveOffset = Game.roadCurve + (Game.segmentCurves[segmentIndex + position] * bumpY >> 11);
                        }

                        Game.curveOffset = Utils.scale(Utils.normalize(targetSurfaceCurveOffset) << 11);

                        Game.uTurnState++;

                        break;
                    } else if (Game.turnSide == -1) {
                        spinSpeed += 3;
                        if (spinSpeed > maxSpinSpeed) {
                            spinSpeed = maxSpinSpeed;
                        }
                        collisionTimer -= 40;
                    } else if (Game.turnSide == 1) {
                        spinSpeed -= 3;
                        if (spinSpeed < (-maxSpinSpeed)) {
                            spinSpeed = (-maxSpinSpeed);
                        }
                        collisionTimer += 40;
                    }
                    break;
                }

                case 3: {
                    // Completes once gapAhead has come back to 0 or past it on the turn side.
                    // Advancing to state 4 leaves the switch with nothing to do on later calls,
                    // while the rectify ramp below keeps running.
                    if ((Game.turnSide == -1) && (gapAhead >= 0)
                            || (Game.turnSide == 1) && (gapAhead <= 0)) {
                        Game.bouncing = false;
                        checkpointIndex = 0;
                        lastPosB = 0;
                        offsetX = 0;
                        Game.uTurnState++;
                        Game.onUTurnComplete();
                    } else if (Game.turnSide == -1) {
                        collisionTimer += 40;
                    } else if (Game.turnSide == 1) {
                        collisionTimer -= 40;
                    }
                    break;
                }

            }
        }

        // rectifyCounter rises by 6 per update while bouncing until it reaches 30 (five updates
        // from 0). It then falls by 6 per update. The turn is finished on the first update at or
        // below zero with bouncing cleared, including updates made before state 3 is reached.
        if (Game.uTurnState >= 0 || Game.uTurnEnding) {
            routeStepCount += dt;
            if (Game.bouncing) {
                if (Game.rectifyCounter < 30) {
                    Game.rectifyCounter += 6;
                }
            } else if (Game.rectifyCounter > 0) {
                Game.rectifyCounter -= 6;
            } else if (Game.rectifyCounter <= 0) {
                // Perform the U-turn end once the rectifying counter reached zero
                Game.uTurnFinished = true;
                Game.roadDistance = 0;
                Game.roadCurve = 0;
                Game.segmentProgress = 0;
                Game.uTurnState = -1;
                Game.uTurnRequested = false;

                // This is the node at the far end of the current travel direction.
                byte tmpEZ = flipped ? Game.roadStartNode[roadIndex] : Game.roadEndNode[roadIndex];

                // Look for the current road among the roads linked to the node
                int linkIndex = 0;
                int linkedRoad;
                do {
                    linkedRoad = Game.nodeRoads[tmpEZ][linkIndex];
                } while (++linkIndex < 4 && linkedRoad != roadIndex);

                if (linkedRoad == roadIndex) {
                    orientation = linkIndex - 1;
                } else {
                    orientation = (orientation + 2) % 4;
                    Utils.log(new StringBuffer().append("ERROR U-TURN: new player _orientation ").append(orientation).toString());
                }

                Utils.log(new StringBuffer().append("U-TURN END new orientation ").append(orientation).toString());

                final int tmpDirection = Game.playerHeading;
                // Headings in (-256, 256], (-1280, -768] or (768, 1280] give a straight view.
                Game.straightView = tmpDirection > -256 && tmpDirection <= 256 || tmpDirection > -1280 && tmpDirection <= -768 || tmpDirection > 768 && tmpDirection <= 1280;

                if ((position >= 0 && position < Game.roadLengths[roadIndex])) {
                    // Compute new surface curve offset and distance up to the current segment
                    int newSurfaceCurveOffset = 0;
                    int newDistance = 0;
                    // Sums the lengths and curves of the segments before the vehicle. At position
                    // 2, that is segments 0 and 1.
                    for (int i = 0; i < position; ++i) {
                        newDistance += Game.segmentLengths[Game.roadFirstSegment[roadIndex] + i];
                        newSurfaceCurveOffset += Game.segmentCurves[Game.roadFirstSegment[roadIndex] + i];
                    }

                    // roadDistance was zeroed above, so each value is shifted forward by
                    // newDistance. This undoes the rebasing done in state 0.
                    Game.cameraAngle = Game.wrapAngle(Game.cameraAngle - (Game.roadDistance - newDistance));
                    Game.viewAngle = Game.wrapAngle(Game.viewAngle - (Game.roadDistance - newDistance));
                    offsetX = Game.wrapAngle(offsetX - (Game.roadDistance - newDistance));
                    moveDist = Game.wrapAngle(moveDist - (Game.roadDistance - newDistance));

                    Game.roadDistance = newDistance;
                    Game.roadCurve = newSurfaceCurveOffset;

                    // The vehicle re-enters from the node it drives away from: the end node when
                    // flipped, the start node otherwise.
                    byte exitNode = flipped ? Game.roadEndNode[roadIndex] : Game.roadStartNode[roadIndex];

                    Game.clearTransition();
                    Game.enterNode(exitNode, true);
                    Game.deforming = false;

                } else {
                    int currentNode = Game.currentNode;
                    // A vehicle at position -1 is attached to the far-end node of the current
                    // travel direction. Any other off-road position keeps Game.currentNode.
                    int node = position == -1 ? (flipped ? (int) Game.roadStartNode[roadIndex] : (int) Game.roadEndNode[roadIndex]) : currentNode;

                    Game.clearTransition();
                    Game.enterNode(node, false);
                    Game.deforming = false;

                }

                Game.uTurnActive = false;

                if (gameMode == 0)
                {
                    Game.triggerEvent(4);
                }
                return;
            }
        }

    }

}
