/*
 * Vehicle models one car on the circuit, whether it is the player, a rival, traffic or a heavier
 * vehicle, which the code tells apart by kind. Each car keeps an extent table in laneLengths and a
 * position along a track segment. update2 runs once per frame for each car: an inactive car is
 * respawned near GameScreen.player on a timer, and an active car runs a small state machine in
 * actionState, moves, and is tested against gameCore and the actors2 array through collideWith.
 * collideWith projects two cars into a common frame and, on contact, calls performAction2 on both
 * with a reaction code and a strength. advanceRoute walks a car through the level's raceOrder and
 * cellTable checkpoints. Most state is shared statically with GameScreen, so GameScreen.player and
 * the level tables must be set up before any of these methods run.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr320;

final class Vehicle implements GameConstants {
    /**
     * Set only by collideWith, when a kind-1 car touches a kind-0 car; the rest of the file reads
     * GameScreen.player instead.
     */
    static Vehicle player;
    public static boolean comboActive = false;
    int carId;
    boolean active;
    /**
     * Indexed at 1 (a percentage that scales the strength of hits this car deals), at 6 (the span
     * either side of posX2 used for edges), at 6-facing and 6+facing (front and back extents) and
     * at 12 (length); release sets it to null.
     */
    short[] laneLengths;
    int finishFlag;
    int speed;
    /**
     * 1 drives normally, 2 swerves away after a hit, 3 starts the wreck, 4 runs updateScript until
     * it reports done, and 5 waits for fallSpeed to reach zero before deactivating.
     */
    int actionState;
    int animFrame;
    int depth;
    int laneOffset;
    int baseRow;
    int baseY;
    int gameMode;
    int actionCooldown;
    int steerState;
    int targetSpeed;
    boolean mirrored;
    boolean hitPending;
    int facing;
    int trackPos;
    int posX2;
    int pixelY;
    int gridColumn;
    boolean wrecked;
    private int headingY;
    private int fallSpeed;
    /**
     * True while the car being tested in collideWith is kind 0; it is cleared whenever that test
     * finds no contact.
     */
    private boolean collectFlag;
    private boolean joeActive;
    private boolean policeMode;
    private boolean dead;
    private boolean boostFlag;
    int trackId;
    int direction;
    int exitLane;
    int animIndex = 0;
    int segmentIndex = 0;
    int altSprite = 0;
    private int pendingLane = 0;
    int frameCount = 1;
    /**
     * collideWith and update2 test the values 0 through 3: 0 may be hit even while inactive, 1 can
     * take over the static player, 2 is culled by distance, and 2 and 3 always count as impacts.
     */
    int kind;

    // Resolves a collision with another vehicle; with checkOnly set, only tests for contact.
    final boolean collideWith(Vehicle vehicle, boolean checkOnly) {
        // An inactive other car is ignored unless it is kind 0.
        if (this.dead || vehicle.dead || (!vehicle.active && vehicle.kind != 0)) {
            return false;
        }
        // Both flags are cleared first so a value from an earlier pair cannot leak into this test.
        this.collectFlag = false;
        vehicle.collectFlag = false;
        if (vehicle.kind == 0) {
            this.collectFlag = true;
        }
        // A kind-1 car touching kind 0 becomes the static player, unless it already is player and
        // GameScreen.player still has actionCooldown above zero, in which case the whole collision
        // is skipped.
        if (this.kind == 1 && this.collectFlag) {
            if (this != player || GameScreen.player.actionCooldown <= 0) {
                player = this;
            } else {
                return false;
            }
        }
        boolean thisRival = this.kind == 1;
        boolean thisTraffic = this.kind == 2;
        boolean thisHeavy = this.kind == 3;
        boolean thisImpact;
        // thisImpact becomes the third argument to this car's own performAction2 calls: true for
        // traffic, for heavy cars, or for a rival touching kind 0.
        if (!thisTraffic && !thisHeavy && (!thisRival || !this.collectFlag)) {
            thisImpact = false;
        } else {
            thisImpact = true;
        }
        boolean otherImpact;
        // otherImpact is true when the other car is traffic or heavy, or when it is kind 0 and
        // this car is heavy or the mode is 9, 18 or 1.
        if (vehicle.kind == 2 || vehicle.kind == 3
                || this.collectFlag && (thisHeavy || GameScreen.gameMode == 9 || GameScreen.gameMode == 18 || GameScreen.gameMode == 1)) {
            otherImpact = true;
        } else {
            otherImpact = false;
        }
        // The cheap baseY distance test runs before any projection; cars more than 100 apart never
        // collide.
        if (GameLoop.absValue(this.baseY - vehicle.baseY) > 100) {
            return false;
        } else if (vehicle.trackId != this.trackId && !checkOnly) {
            // Cars on different tracks are compared only when both share exitLane and both have
            // run at least 8 past their own segment length.
            if (this.exitLane == vehicle.exitLane && this.trackPos >= GameScreen.segmentLengths[this.trackId] + 8 && vehicle.trackPos >= GameScreen.segmentLengths[vehicle.trackId] + 8) {
                // Default extents before rotation; for facing 1, back is laneLengths[7] and front
                // is laneLengths[5].
                short thisBack = this.laneLengths[this.facing + 6];
                short thisFront = this.laneLengths[6 - this.facing];
                short thisSize = this.laneLengths[12];
                int thisX;
                int thisDepth;
                int thisY;
                // Projects this car into a shared X/Y frame. On the player's track, X is posX2,
                // and Y is the distance left to segmentLength+10, times -2048, plus gridColumn.
                // For example, length 20 and trackPos 28 give 2 * -2048 = -4096 plus gridColumn.
                if (this.trackId == GameScreen.player.trackId) {
                    int tiltDirection = GameScreen.tiltDirection();
                    if (this.kind == 0 && this.direction != tiltDirection) {
                        // A kind-0 car turned one step above its direction (mod 4) relative to the
                        // tilt has its axes swapped: X takes the scaled distance, Y takes the
                        // negated posX2, the back extent is zero and depth is front plus back.
                        if (tiltDirection == (this.direction + 1) % 4) {
                            thisX = ((GameScreen.segmentLengths[this.trackId] + 10) - this.trackPos) * 2048 + this.gridColumn;
                            thisY = (-this.posX2) - this.laneLengths[6 - this.facing];
                            thisBack = 0;
                            thisFront = this.laneLengths[12];
                            thisDepth = this.laneLengths[this.facing + 6] + this.laneLengths[6 - this.facing];
                        } else {
                            thisX = 0;
                            thisDepth = thisSize;
                            thisY = 0;
                        }
                        // The three-step case mirrors the one-step case: signs flip, the back
                        // extent takes the length and the front extent is zero.
                        if (tiltDirection == (this.direction + 3) % 4) {
                            thisX = ((GameScreen.segmentLengths[this.trackId] + 10) - this.trackPos) * -2048 - this.gridColumn;
                            thisY = this.posX2 - this.laneLengths[this.facing + 6];
                            thisBack = this.laneLengths[12];
                            thisDepth = this.laneLengths[this.facing + 6] + this.laneLengths[6 - this.facing];
                            thisFront = 0;
                        }
                    } else {
                        thisX = this.posX2;
                        thisY = ((GameScreen.segmentLengths[this.trackId] + 10) - this.trackPos) * -2048 + this.gridColumn;
                        thisDepth = thisSize;
                    }
                } else {
                    // On any other track the car starts at the origin, and one of the three
                    // lookups below may then replace the projection.
                    thisX = 0;
                    thisDepth = thisSize;
                    thisY = 0;
                }
                // Each GameScreen lookup, keyed by the player's exitLane and direction, names a
                // neighbouring track and its own rotation of the axes; they run in order, so a
                // later match overrides an earlier one.
                if (GameScreen.decodeBitTree(GameScreen.player.exitLane, GameScreen.player.direction) == this.trackId) {
                    thisX = ((GameScreen.segmentLengths[this.trackId] + 10) - this.trackPos) * -2048 + this.gridColumn;
                    thisY = this.posX2 - this.laneLengths[6 - this.facing];
                    thisBack = 0;
                    thisFront = this.laneLengths[12];
                    thisDepth = this.laneLengths[this.facing + 6] + this.laneLengths[6 - this.facing];
                }
                if (GameScreen.decodeDistance(GameScreen.player.exitLane, GameScreen.player.direction) == this.trackId) {
                    thisX = ((GameScreen.segmentLengths[this.trackId] + 10) - this.trackPos) * 2048 - this.gridColumn;
                    thisY = (-this.posX2) - this.laneLengths[this.facing + 6];
                    thisBack = this.laneLengths[12];
                    thisDepth = this.laneLengths[this.facing + 6] + this.laneLengths[6 - this.facing];
                    thisFront = 0;
                }
                if (GameScreen.decodeDirect(GameScreen.player.exitLane, GameScreen.player.direction) == this.trackId) {
                    thisX = this.posX2;
                    thisY = ((GameScreen.segmentLengths[this.trackId] + 10) - this.trackPos) * 2048 - this.gridColumn;
                }
                // The other car goes through the same projection; this block must stay in step
                // with the one above or the overlap test will compare boxes in different frames.
                short otherBack = vehicle.laneLengths[vehicle.facing + 6];
                short otherFront = vehicle.laneLengths[6 - vehicle.facing];
                short otherSize = vehicle.laneLengths[12];
                int otherX;
                int otherDepth;
                int otherY;
                if (vehicle.trackId == GameScreen.player.trackId) {
                    int tiltDirection2 = GameScreen.tiltDirection();
                    if (vehicle.kind == 0 && vehicle.direction != tiltDirection2) {
                        if (tiltDirection2 == (vehicle.direction + 1) % 4) {
                            otherX = ((GameScreen.segmentLengths[vehicle.trackId] + 10) - vehicle.trackPos) * 2048 + vehicle.gridColumn;
                            otherY = (-vehicle.posX2) - vehicle.laneLengths[6 - vehicle.facing];
                            otherBack = 0;
                            otherFront = vehicle.laneLengths[12];
                            otherDepth = vehicle.laneLengths[vehicle.facing + 6] + vehicle.laneLengths[6 - vehicle.facing];
                        } else {
                            otherX = 0;
                            otherDepth = otherSize;
                            otherY = 0;
                        }
                        if (tiltDirection2 == (vehicle.direction + 3) % 4) {
                            otherX = ((GameScreen.segmentLengths[vehicle.trackId] + 10) - vehicle.trackPos) * -2048 - vehicle.gridColumn;
                            otherY = vehicle.posX2 - vehicle.laneLengths[vehicle.facing + 6];
                            otherBack = vehicle.laneLengths[12];
                            otherDepth = vehicle.laneLengths[vehicle.facing + 6] + vehicle.laneLengths[6 - vehicle.facing];
                            otherFront = 0;
                        }
                    } else {
                        otherX = vehicle.posX2;
                        otherY = ((GameScreen.segmentLengths[vehicle.trackId] + 10) - vehicle.trackPos) * -2048 + vehicle.gridColumn;
                        otherDepth = otherSize;
                    }
                } else {
                    otherX = 0;
                    otherDepth = otherSize;
                    otherY = 0;
                }
                if (GameScreen.decodeBitTree(GameScreen.player.exitLane, GameScreen.player.direction) == vehicle.trackId) {
                    otherX = ((GameScreen.segmentLengths[vehicle.trackId] + 10) - vehicle.trackPos) * -2048 + vehicle.gridColumn;
                    otherY = vehicle.posX2 - vehicle.laneLengths[6 - vehicle.facing];
                    otherBack = 0;
                    otherFront = vehicle.laneLengths[12];
                    otherDepth = vehicle.laneLengths[vehicle.facing + 6] + vehicle.laneLengths[6 - vehicle.facing];
                }
                if (GameScreen.decodeDistance(GameScreen.player.exitLane, GameScreen.player.direction) == vehicle.trackId) {
                    otherX = ((GameScreen.segmentLengths[vehicle.trackId] + 10) - vehicle.trackPos) * 2048 - vehicle.gridColumn;
                    otherY = (-vehicle.posX2) - vehicle.laneLengths[vehicle.facing + 6];
                    otherBack = vehicle.laneLengths[12];
                    otherDepth = vehicle.laneLengths[vehicle.facing + 6] + vehicle.laneLengths[6 - vehicle.facing];
                    otherFront = 0;
                }
                if (GameScreen.decodeDirect(GameScreen.player.exitLane, GameScreen.player.direction) == vehicle.trackId) {
                    otherX = vehicle.posX2;
                    otherY = ((GameScreen.segmentLengths[vehicle.trackId] + 10) - vehicle.trackPos) * 2048 - vehicle.gridColumn;
                }
                // Y intervals overlap when either box starts inside the other. For example, thisY
                // 0, thisDepth 150 and otherY 100 overlap because 150 > 100. The X tests below
                // then check both orders.
                if (thisY >= otherY && thisY - otherDepth < otherY || thisY < otherY && thisDepth + thisY > otherY) {
                    // Cross-track hits give both cars reaction 6, with strength equal to the
                    // summed speed scaled by this car's laneLengths[1]; speeds 200 and 300 at 100
                    // give 500.
                    int speedSum = vehicle.speed + this.speed;
                    if (thisX <= otherX && thisFront + thisX > otherX - otherBack) {
                        vehicle.performAction2(6, (this.laneLengths[1] * speedSum) / 100, true);
                        performAction2(6, (speedSum * this.laneLengths[1]) / 100, true);
                        return true;
                    }
                    if (thisX > otherX && otherX + otherFront > thisX - thisBack) {
                        vehicle.performAction2(6, (this.laneLengths[1] * speedSum) / 100, true);
                        performAction2(6, (speedSum * this.laneLengths[1]) / 100, true);
                        return true;
                    }
                }
            }
            return false;
        } else if (vehicle.trackId == this.trackId && (checkOnly || GameLoop.absValue(this.laneOffset - vehicle.laneOffset) <= 1)) {
            short thisSize = this.laneLengths[12];
            short otherSize = vehicle.laneLengths[12];
            int distanceTo = vehicle.distanceTo(this);
            // lateral is the negated lateralOffset from the other car to this one, with an extra
            // flip when the other car is mirrored.
            int offset = lateralOffset(vehicle.baseRow, vehicle.headingY, this.baseRow, this.headingY);
            if (vehicle.mirrored) {
                offset = -offset;
            }
            int lateral = -offset;
            // In checkOnly mode, a same-direction pair counts only when distanceTo lies between
            // -6144 and 0, and an opposite-direction pair only when it lies between 0 and 6144.
            if (checkOnly && (((distanceTo > 0 || distanceTo < -6144) && this.direction == vehicle.direction) || ((distanceTo < 0 || distanceTo > 6144) && this.direction != vehicle.direction))) {
                return false;
            }
            // The window is then shifted so that a close car reads near zero; for example, -1000
            // in the same direction becomes 5144, and 1000 in the opposite direction becomes
            // -5144.
            if (checkOnly) {
                if (distanceTo < 0 && this.direction == vehicle.direction) {
                    distanceTo += 6144;
                } else if (distanceTo > 0 && this.direction != vehicle.direction) {
                    distanceTo -= 6144;
                }
            }
            // Side and rear hits scale with the speed difference; speeds 300 and 250 with
            // laneLengths[1] of 100 give a strength of 50.
            int absValue = GameLoop.absValue(vehicle.speed - this.speed);
            // Side contact: the other car is on the non-negative side and overlaps lengthwise. The
            // car with the smaller pixelY gives reaction 2 to itself and reaction 1 to the other,
            // and each car's strength uses the opposite car's laneLengths[1].
            if (lateral >= 0 && lateral - otherSize < 0 && distanceTo - otherSize < 0) {
                if (isAheadOf(vehicle)) {
                    if (!checkOnly) {
                        if (this.pixelY < vehicle.pixelY) {
                            vehicle.performAction2(1, (this.laneLengths[1] * absValue) / 100, otherImpact);
                            performAction2(2, (vehicle.laneLengths[1] * absValue) / 100, thisImpact);
                        } else {
                            vehicle.performAction2(2, (this.laneLengths[1] * absValue) / 100, otherImpact);
                            performAction2(1, (vehicle.laneLengths[1] * absValue) / 100, thisImpact);
                        }
                        updateRaceFlags(this, vehicle);
                        // In mode 7, the first rival contact with kind 0 while not disabled starts
                        // the bonus. It saves currentScore into displayScore and sets currentScore
                        // to 4; disabled stops it from repeating and makes advanceRoute return
                        // early.
                        if (GameScreen.gameMode == 7 && !GameScreen.disabled && this.collectFlag && thisRival) {
                            GameScreen.bonusActive = true;
                            GameScreen.disabled = true;
                            GameScreen.displayScore = GameScreen.currentScore;
                            GameScreen.currentScore = 4;
                        }
                    }
                    return true;
                }
            } else if (lateral >= 0 && distanceTo - otherSize < 0 && isAheadOf(vehicle)) {
                if (!checkOnly) {
                    // The other car is on the same side but past its own length, so the contact is
                    // end-on; an opposite direction, (direction + 2) % 4, counts as head-on.
                    if (this.direction == (vehicle.direction + 2) % 4) {
                        // head-on hit
                        int speedSum = vehicle.speed + this.speed;
                        // advance receives the overlap, for example 400 for otherSize 600 and
                        // distanceTo 200, and this happens before the reactions are applied.
                        advance(otherSize - distanceTo);
                        vehicle.performAction2(8, (this.laneLengths[1] * speedSum) / 100, otherImpact);
                        performAction2(8, (speedSum * vehicle.laneLengths[1]) / 100, thisImpact);
                        updateRaceFlags(this, vehicle);
                        return true;
                    }
                    // In a same-direction end-on hit, the other car gets reaction 6 and this car
                    // gets reaction 3.
                    advance(otherSize - distanceTo);
                    vehicle.performAction2(6, (this.laneLengths[1] * absValue) / 100, otherImpact);
                    performAction2(3, (vehicle.laneLengths[1] * absValue) / 100, thisImpact);
                    updateRaceFlags(this, vehicle);
                    if (GameScreen.gameMode == 7 && !GameScreen.disabled && this.collectFlag && thisRival) {
                        GameScreen.bonusActive = true;
                        GameScreen.disabled = true;
                        GameScreen.displayScore = GameScreen.currentScore;
                        GameScreen.currentScore = 4;
                    }
                }
                return true;
            }
            // The mirror cases for lateral at or below zero use this car's own length instead of
            // the other car's.
            if (lateral <= 0 && lateral > -thisSize && distanceTo > -thisSize) {
                if (isAheadOf(vehicle)) {
                    if (!checkOnly) {
                        if (this.pixelY < vehicle.pixelY) {
                            vehicle.performAction2(1, (this.laneLengths[1] * absValue) / 100, otherImpact);
                            performAction2(2, (vehicle.laneLengths[1] * absValue) / 100, thisImpact);
                        } else {
                            vehicle.performAction2(2, (this.laneLengths[1] * absValue) / 100, otherImpact);
                            performAction2(1, (vehicle.laneLengths[1] * absValue) / 100, thisImpact);
                        }
                        updateRaceFlags(this, vehicle);
                        if (GameScreen.gameMode == 7 && !GameScreen.disabled && this.collectFlag && thisRival) {
                            GameScreen.bonusActive = true;
                            GameScreen.disabled = true;
                            GameScreen.displayScore = GameScreen.currentScore;
                            GameScreen.currentScore = 4;
                        }
                    }
                    return true;
                }
            } else if (lateral <= 0 && distanceTo > -thisSize && isAheadOf(vehicle)) {
                if (!checkOnly) {
                    // advance receives -distanceTo - thisSize, and the reactions are swapped
                    // compared with the end-on case above.
                    advance(-distanceTo - thisSize);
                    vehicle.performAction2(3, (this.laneLengths[1] * absValue) / 100, otherImpact);
                    performAction2(6, (vehicle.laneLengths[1] * absValue) / 100, thisImpact);
                    updateRaceFlags(this, vehicle);
                    if (GameScreen.gameMode == 7 && !GameScreen.disabled && this.collectFlag && thisRival) {
                        GameScreen.bonusActive = true;
                        GameScreen.disabled = true;
                        GameScreen.displayScore = GameScreen.currentScore;
                        GameScreen.currentScore = 4;
                    }
                }
                return true;
            }
            // No contact, so the kind-0 flag is dropped.
            this.collectFlag = false;
            return false;
        } else {
            return false;
        }
    }

    /**
     * Moves this car on when it stands at the checkpoint listed at animIndex: the track from
     * raceOrder and the lane offset from cellTable. Nothing happens once disabled, or once
     * GameScreen.player has passed the last entry.
     */
    final void advanceRoute() {
        int length;
        if (GameScreen.disabled || GameScreen.player.animIndex >= (length = GameScreen.raceOrder[GameScreen.levelIndex].length)) {
            return;
        }
        if (this.animIndex >= length) {
            // Outside modes 9 and 18, a car past the end gets finishFlag, a target speed of 100
            // and steering 0; a car already slower than 300 gets a target of 0 instead.
            if (GameScreen.gameMode != 9 && GameScreen.gameMode != 18) {
                this.finishFlag = 1;
                this.targetSpeed = 100;
                this.steerState = 0;
                if (this.speed < 300) {
                    this.targetSpeed = 0;
                }
            }
            return;
        }
        // Both the track and the lane offset must match; the same track at a different lane offset
        // leaves animIndex unchanged.
        if (this.trackId == GameScreen.raceOrder[GameScreen.levelIndex][this.animIndex] && this.laneOffset == GameScreen.cellTable[GameScreen.levelIndex][this.animIndex]) {
            this.animIndex++;
            // At the end of the list, the route restarts from index 0 only while segmentIndex is
            // below that level's frameCounts and that count is above 1.
            if (this.animIndex >= GameScreen.cellTable[GameScreen.levelIndex].length && this.segmentIndex < GameScreen.frameCounts[GameScreen.levelIndex] && GameScreen.frameCounts[GameScreen.levelIndex] > 1) {
                this.animIndex = 0;
                this.segmentIndex++;
                // In mode 8, scoreA counts restarts. When it reaches alternateScore+1, the car is
                // deactivated, the threshold drops by one and the counter resets; with
                // alternateScore 2, the third restart deactivates the car.
                if (GameScreen.gameMode == 8) {
                    GameScreen.scoreA++;
                    if (GameScreen.scoreA == GameScreen.alternateScore + 1 && !GameScreen.disabled) {
                        this.active = false;
                        GameScreen.alternateScore--;
                        GameScreen.scoreA = 0;
                    }
                }
            }
        }
    }

    final void release() {
        // update2 and collideWith index this array, so a released car must not be updated or
        // collided again.
        this.laneLengths = null;
        GameLoop.collectGarbage();
    }

    /**
     * elapsed drives the respawn countdown, the timers and the movement step.
     */
    final void update2(int elapsed) {
        if (!this.active) {
            // circuitIndex counts down by elapsed and reloads spawnInterval on reaching zero; an
            // interval of 2000 at 50 per frame respawns every 40 frames.
            if (GameScreen.started && (GameScreen.circuitIndex -= elapsed) <= 0) {
                GameScreen.circuitIndex = Clock.spawnInterval;
                // needsRefresh alternates on each spawn, so successive spawns alternate between
                // the player's direction and the opposite one.
                boolean flipped = GameScreen.needsRefresh;
                GameScreen.needsRefresh = !GameScreen.needsRefresh;
                // The timer has already reloaded, so a blocked spawn waits a full interval before
                // the next try.
                if (GameScreen.isTileSolid(GameScreen.player.trackId)) {
                    return;
                }
                // The sprite variant is drawn from a range that depends on sprite id 15, 16 or any
                // other; an exception leaves altSprite as it was.
                int spriteId = GameScreen.carIds[this.carId][1];
                try {
                    if (spriteId == 15) {
                        this.altSprite = GameLoop.randomRange(2, GameScreen.sprites[spriteId].spriteCount - 5);
                    } else if (spriteId == 16) {
                        this.altSprite = GameLoop.randomRange(1, GameScreen.sprites[spriteId].spriteCount - 3);
                    } else {
                        this.altSprite = GameLoop.randomRange(0, GameScreen.sprites[spriteId].spriteCount - 3);
                    }
                } catch (Exception e) {
                    // keep the previous sprite variant
                }
                this.trackId = GameScreen.player.trackId;
                if (!flipped) {
                    this.direction = GameScreen.player.direction;
                } else {
                    this.direction = (GameScreen.player.direction + 2) % 4;
                }
                // The car spawns 7 lane offsets from the player, on the side given by the player's
                // mirrored flag.
                this.laneOffset = GameScreen.player.laneOffset;
                if (GameScreen.player.mirrored) {
                    this.laneOffset -= 7;
                } else {
                    this.laneOffset += 7;
                }
                this.depth = GameScreen.player.depth;
                // With segment length 20, a trackPos of 13 to 26 moves the spawn to a neighbouring
                // track, 27 to 31 cancels the spawn, and any other value keeps the player's track.
                if (GameScreen.player.trackPos >= (GameScreen.segmentLengths[GameScreen.player.trackId] - 10) + 3 && GameScreen.player.trackPos <= GameScreen.segmentLengths[GameScreen.player.trackId] + 10 + 1) {
                    if (GameScreen.player.trackPos >= GameScreen.segmentLengths[GameScreen.player.trackId] + 7) {
                        return;
                    }
                    // pick a random neighbouring track to spawn on
                    int randomRange = GameLoop.randomRange(0, 4);
                    for (int attempt = 0; attempt < 4; attempt++) {
                        this.trackId = GameScreen.circuitSides[GameScreen.player.exitLane][randomRange];
                        if (this.trackId != GameScreen.player.trackId && this.trackId != 255 && !GameScreen.isWalkable(GameScreen.player.exitLane, randomRange)) {
                            break;
                        }
                        randomRange++;
                        randomRange %= 4;
                        if (this.trackId == 255) {
                            return;
                        }
                    }
                    // The car starts 5 before the start or 5 before segmentLength+10, depending on
                    // whether the track's segmentCounts entry equals the player's exitLane, and it
                    // faces opposite the chosen side.
                    if (GameScreen.segmentCounts[this.trackId] == GameScreen.player.exitLane) {
                        this.laneOffset = -5;
                    } else {
                        this.laneOffset = (GameScreen.segmentLengths[this.trackId] + 10) - 5;
                    }
                    setOrientation((randomRange + 2) % 4);
                }
                spawnAt(this.trackId, this.laneOffset, this.depth, 2, this.direction);
                int laneCount;
                int laneStart;
                // Flipped spawns draw from the rest of blockSize beyond carSlot and start from the
                // bitwise complement of carOffset.
                if (flipped) {
                    laneCount = GameScreen.blockSize - GameScreen.carSlot;
                    laneStart = ~GameScreen.carOffset;
                } else {
                    laneCount = GameScreen.carSlot;
                    laneStart = GameScreen.carOffset;
                }
                int randomRange2 = GameLoop.randomRange(1, laneCount + 1);
                // Multiplying before dividing keeps integer precision. With a speed range of 200
                // and laneCount 4, a draw of 1 gives MAX minus 50, and a draw equal to laneCount
                // gives MIN.
                this.speed = GameConstants.MAX_TRAFFIC_SPEED - (GameConstants.MAX_TRAFFIC_SPEED - GameConstants.MIN_TRAFFIC_SPEED) * randomRange2 / laneCount;
                this.targetSpeed = this.speed;
                // pickLane's result is stored in frameCount and also sets posX2 through gridUnit
                // and chaseLevel; pixelY starts equal to posX2.
                int lane = this.frameCount = pickLane(laneStart, randomRange2, this.trackPos);
                this.pendingLane = -1;
                this.posX2 = lane * GameScreen.gridUnit + GameScreen.chaseLevel;
                this.pixelY = this.posX2;
                // A fresh car starts driving, deals hits at 100 percent and begins at animFrame
                // 40.
                this.actionState = 1;
                this.laneLengths[1] = 100;
                this.active = true;
                this.animFrame = 40;
            }
        } else {
            GameScreen.updateSpriteOffset(this);
            // A pending hit becomes state 3 if the car is wrecked, otherwise state 2, and it is
            // consumed once.
            if (this.hitPending) {
                if (this.wrecked) {
                    this.actionState = 3;
                } else {
                    this.actionState = 2;
                }
                this.hitPending = false;
            }
            updateTimer(elapsed);
            switch (this.actionState) {
                case 1:
                    // In the window from length+5 to length+8, a car brakes when it runs crosswise
                    // to the player, or, when mirrored3 is set, when it runs parallel to the
                    // player; any other car is pushed up to at least MAX_TRAFFIC_SPEED.
                    if (this.trackPos >= GameScreen.segmentLengths[this.trackId] + 5 && this.trackPos <= (GameScreen.segmentLengths[this.trackId] + 10) - 2) {
                        if (!((GameScreen.mirrored3 && (this.direction == GameScreen.player.direction % 4 || this.direction == (GameScreen.player.direction + 2) % 4)) || (!GameScreen.mirrored3 && (this.direction == (GameScreen.player.direction + 1) % 4 || this.direction == (GameScreen.player.direction + 3) % 4)))) {
                            if (this.targetSpeed < GameConstants.MAX_TRAFFIC_SPEED) {
                                this.targetSpeed = GameConstants.MAX_TRAFFIC_SPEED;
                            }
                        } else {
                            this.speed -= GameConstants.BRAKE_STEP;
                            // Braking loses BRAKE_STEP each frame and snaps to zero at or below
                            // one step, or at length+8.
                            if (this.speed <= GameConstants.BRAKE_STEP) {
                                this.speed = 0;
                            } else if (this.trackPos == (GameScreen.segmentLengths[this.trackId] + 10) - 2) {
                                this.speed = 0;
                            }
                            this.targetSpeed = this.speed;
                        }
                        // posX2 is clamped inside the road edges, inset by twice laneLengths[6].
                        int margin = this.laneLengths[6] << 1;
                        if (this.posX2 > rightEdge() - margin) {
                            this.posX2 = rightEdge() - margin;
                        } else if (this.posX2 < leftEdge() + margin) {
                            this.posX2 = margin + leftEdge();
                        }
                    }
                    updateTurning();
                    break;
                case 2:
                    if (this.speed > 0) {
                        // swerve off the road, away from the player
                        this.posX2 = this.posX2 + GameLoop.fixedRound(GameLoop.fixedRound(((GameScreen.player.posX2 - this.posX2 < 0 ? rightEdge() + 300 : leftEdge() - 300) - this.posX2) * GameLoop.minOf(GameLoop.maxOf(elapsed << 2, 0), GameLoop.FIXED_ONE)) * elapsed);
                        // The target speed drops by one BRAKE_STEP per frame, floored at zero; the
                        // swerve ends once speed reaches zero.
                        if (this.targetSpeed >= GameConstants.BRAKE_STEP) {
                            this.targetSpeed -= GameConstants.BRAKE_STEP;
                        } else {
                            this.targetSpeed = 0;
                        }
                        updateTurning();
                    }
                    break;
                case 3:
                    // Case 3 falls through, so the script starts on the same frame, and finishRace
                    // runs only once because the state moves to 4.
                    finishRace(false, true, false);
                    this.actionState = 4;
                case 4:
                    if (updateScript(elapsed)) {
                        this.actionState = 5;
                    }
                    break;
                case 5:
                    if (this.fallSpeed == 0) {
                        this.active = false;
                    }
                    break;
                default:
                    break;
            }
            // After moving, traffic more than 25076 from the player in either direction is
            // deactivated.
            updateMovement2(elapsed);
            int distanceTo = GameScreen.player.distanceTo(this);
            if (this.kind == 2 && (distanceTo < -25076 || distanceTo > 25076)) {
                this.active = false;
            }
            // gameCore is tested only while it is active and either its mirrored flag differs from
            // the player's or it is on the player's track at or ahead of the player.
            if (GameScreen.gameCore != null && GameScreen.gameCore.active && (GameScreen.gameCore.mirrored != GameScreen.player.mirrored || (GameScreen.gameCore.trackId == GameScreen.player.trackId && GameScreen.gameCore.trackPos >= GameScreen.player.trackPos))) {
                collideWith(GameScreen.gameCore, false);
            }
            // Cops are tested only while distanceTo lies between the player's length and 24576.
            if (distanceTo >= GameScreen.player.laneLengths[12] && distanceTo <= 24576) {
                for (int index = 0; index < GameScreen.copsActive; index++) {
                    if (GameScreen.actors2[index] != null) {
                        collideWith(GameScreen.actors2[index], false);
                    }
                }
            }
            // A driving car lets the player set boostFlag when the player is 0 to 6144 from it,
            // within its span and above the speed threshold; frameCountB records the frame only
            // when the flag changes from false to true.
            if (this.actionState < 3) {
                int left = this.posX2 - this.laneLengths[6];
                int right = this.laneLengths[6] + this.posX2;
                int distanceTo2 = GameScreen.player.distanceTo(this);
                boolean wasBoosted = GameScreen.player.boostFlag;
                if (distanceTo2 >= 0 && distanceTo2 <= 6144 && GameScreen.player.posX2 >= left && GameScreen.player.posX2 <= right && GameScreen.player.speed > GameLoop.toFixed(2) * 10 / 36) {
                    GameScreen.player.boostFlag = true;
                    if (!wasBoosted) {
                        GameScreen.frameCountB = GameLoop.totalFrameTime;
                    }
                }
            }
        }
    }
}
