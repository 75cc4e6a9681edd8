/*
 * Vehicle models one car on the track: the player (kind 0) and the other car kinds, which are
 * drawn and steered differently. A car's place is kept as a road segment (lane2), a row on it
 * (position) with an offset inside the row (bumpY), and a sideways offset from the road centre
 * (collisionTimer), with half-widths, length and height read from frameData. advance() sweeps
 * every row crossed since the last step and applies ramps, pickups, obstacles and gates found
 * there. findTarget() and pickSide() pick the nearest car ahead, and collidesWith() checks crashes
 * between cars at a junction. respawn(), reviveNear() and copyTargetPosition() place traffic
 * relative to GameScreen.player, and place() resets a car at the start of a race.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

final class Vehicle implements TuningConstants {
    /**
     * Static, so it is shared by every vehicle; reviveNear() sets it to true.
     */
    static boolean attacking;
    /**
     * cooldown, effectKind, effectIndex and effectX are static and shared, and advance() writes
     * them only when the player (kind 0) destroys a track object.
     */
    static int cooldown;
    static int effectKind;
    static int effectIndex;
    static int effectX;
    int lapIndex = 0;
    int speedFactor = 0;
    int countdown = TimingConstants.DEFAULT_COUNTDOWN;
    /**
     * Per-model shape table: index 1 is a percentage (reset to 100) used to scale crash impact,
     * index 12 is the car's length, index 13 is its height allowance for pickups, and indices
     * shapeIndex+6 and 6-shapeIndex give the left and right half-widths. free() sets this to null,
     * after which any method that reads it throws.
     */
    short[] frameData;
    int speed;
    int targetSpeed;
    int lastPos = 0;
    /**
     * Mirrors the half-width lookup: the left width is read at 6+shapeIndex and the right at
     * 6-shapeIndex, so with shapeIndex 0 both sides read index 6.
     */
    int shapeIndex;
    int animState;
    /**
     * Written by findTarget() only when a nearer car is found, so it keeps its old value when
     * nothing qualifies.
     */
    Vehicle blocker = null;
    /**
     * render() also uses this field as scratch space to save animState while it borrows another
     * car's look, so its value is overwritten on those paths.
     */
    int roadOffset;
    boolean active;
    int state;
    int stateLimit;
    int endIndex = 1;
    int hits;
    int frameSkip = 0;
    int bumpX;
    int bumpY;
    int heading;
    int cellY;
    int lane;
    int cellX;
    int cellY2;
    int airTime;
    int apexSpeed;
    int brakeDistance;
    int screenZ;
    int longitudinalForce;
    int lane2;
    int direction;
    boolean flipped;
    int axisIndex;
    /**
     * Row index on the current segment; advance() and markerPos treat a row as 2048 units of
     * bumpY, as in (position << 11) + bumpY.
     */
    int position;
    int blockTimer;
    /**
     * Sideways offset of the car's centre; the car spans from collisionTimer minus the left
     * half-width to collisionTimer plus the right half-width.
     */
    int collisionTimer;
    static int defaultSpeed;
    int kind;
    public int actionTimer;
    public int chaseSpeed;
    int animFrame;
    public int animIndex;
    int bonusTimer;
    boolean bonusActive;
    boolean isBraking;
    boolean isAccelerating;
    boolean inSpecialRace;
    boolean ahead;

    // Walks the rows passed since the last step and applies the track objects met on them.
    void advance() {
        short left = frameData[shapeIndex + 6];
        short right = frameData[6 - shapeIndex];
        int leftEdgePos = collisionTimer - left;
        int rightEdgePos = collisionTimer + right;
        // The sweep starts from blockTimer, the row reached last time, and ends at the current
        // position, so objects on rows skipped in one frame are still met; the caller has to keep
        // blockTimer in step.
        int row = this.blockTimer;
        int target = this.position;
        // Only the player checks the body tiles on the starting row, and this happens before any
        // mirroring, so the row is still in unflipped numbering here.
        if (kind == 0 && row >= 0 && row < GameScreen.rowCounts[lane2]) {
            for (int t = 0; t < GameScreen.bodyTilesB[lane2][row].length; t++) {
                avoidSegments(row, GameScreen.bodyTilesB[lane2][row][t]);
            }
        }
        // A flipped car drives the segment backwards, so both ends of the sweep are mirrored; for
        // example, with 50 rows, row 3 becomes 50-3-1 = 46.
        if (flipped) {
            row = GameScreen.rowCounts[lane2] - row - 1;
            target = GameScreen.rowCounts[lane2] - this.position - 1;
        }
        boolean scanning = true;
        while (scanning) {
            boolean moved;
            // Moves one row per pass toward the target; moved stays false only when start and
            // target are already the same row, so that row is still checked once but with no
            // crossing.
            if (row < target) {
                row++;
                moved = true;
            } else if (row > target) {
                row--;
                moved = true;
            } else {
                moved = false;
            }
            // The target row is included: the flag is cleared after the step that reaches it, and
            // the rest of this pass still runs.
            if (row == target) {
                scanning = false;
            }
            // The per-row arrays have 10 padding rows before row 0, so the valid range here is -10
            // up to rowCounts+9, read at index row+10.
            if (row < GameScreen.rowCounts[lane2] + 10) {
                if (row < -10) {
                    continue;
                }
                short cell = GameScreen.cellFlags2[lane2][row + 10];
                // A cell holds a track object when its top four bits are 0x3000; the two excluded
                // values are that tag alone and the tag with only the mirror bit, both of which
                // have step index 0.
                if ((0xf000 & cell) == 12288 && cell != 12288 && cell != 14336) {
                    int step = cell & 0x7ff;
                    short[] segments = GameScreen.trackSteps[step];
                    if (segments == null) {
                        continue;
                    }
                    // Bit 0x800 marks a mirrored object; cells that differ only in this bit, such
                    // as 12294 and 14342 below, are the same object.
                    int mirrored = cell & 0x800;
                    int length = segments.length;
                    short offset = GameScreen.cellParams[lane2][row + 10];
                    short height = GameScreen.cellExtra[lane2][row + 10];
                    for (int k = 0; k < length; k += 2) {
                        int start = segments[k] + offset;
                        int end = segments[k + 1] + offset;
                        int from;
                        // Segment spans are stored relative to the road centre. They are negated
                        // and swapped when the cell is mirrored, or when a flipped car is in the
                        // padding rows. For example, with offset 0 a span of 100..300 becomes
                        // -300..-100.
                        if (mirrored == 0 && (row >= 0 && row < GameScreen.rowCounts[lane2] || !flipped)) {
                            from = start;
                        } else {
                            from = -end;
                            end = -start;
                        }
                        // Strict overlap between the object span [from, end] and the car's span;
                        // spans that only touch at an edge do not count.
                        if (end - leftEdgePos > 0 && rightEdgePos - from > 0) {
                            boolean hit = false;
                            // Bit 0 of stepOffsets marks a ramp in forward travel and bit 1 marks
                            // a ramp in flipped travel, so the shift picks the bit for this car's
                            // direction.
                            int flags = GameScreen.stepOffsets[step];
                            if (flipped) {
                                flags >>= 1;
                            }
                            if ((flags & 1) == 1 && speed > 0 && GameScreen.cameraMode2 < 0 && moved) {
                                // Ramp: launch the vehicle
                                hit = true;
                                // Other cars use a fixed launch speed built from 140, while the
                                // player uses its own current speed.
                                int jumpSpeed = Util.toFixed(140) * 10 / 36;
                                if (kind == 0) {
                                    jumpSpeed = speed;
                                }
                                int rampHeight = GameScreen.stepOffsets[step] / 10;
                                // Below FULL_JUMP_SPEED the lift scales linearly with speed, so at
                                // half that speed a car gets toFixed(rampHeight/2). Other kinds
                                // except 3 are raised to a floor built from 105, and at full speed
                                // those kinds get 1.5 times rampHeight.
                                if (jumpSpeed < TuningConstants.FULL_JUMP_SPEED) {
                                    if (kind != 0 && kind != 3 && jumpSpeed < Util.toFixed(105) * 10 / 36) {
                                        longitudinalForce = Util.toFixed(Util.toFixed(105) * 10 / 36 * rampHeight / TuningConstants.FULL_JUMP_SPEED);
                                    } else {
                                        longitudinalForce = Util.toFixed(jumpSpeed * rampHeight / TuningConstants.FULL_JUMP_SPEED);
                                    }
                                } else if (kind != 0 && kind != 3) {
                                    longitudinalForce = Util.toFixed(rampHeight) * 3 / 2;
                                } else {
                                    longitudinalForce = Util.toFixed(rampHeight);
                                }
                                // A nonzero airTime marks the car as airborne; the pickup test
                                // below compares object height with this value.
                                airTime = 1;
                                if (kind == 0) {
                                    if (GameScreen.isLocked(GameScreen.bankIndex)) {
                                        bonusActive = true;
                                        bonusTimer = TuningConstants.BONUS_DURATION;
                                    }
                                    SoundManager.playSound(22, 1, 1);
                                    // The reward grows with speed times launch force. Above 5000
                                    // it starts the reward animation, and any nonzero value marks
                                    // the reward as shown.
                                    GameScreen.hitReward = Util.mulFixed(speed, longitudinalForce / 1100) / (Util.fixedUnit * 10 / 2048);
                                    if (GameScreen.hitReward > 5000) {
                                        GameScreen.isAnimating = true;
                                    }
                                    if (GameScreen.hitReward != 0) {
                                        GameScreen.rewardShown = true;
                                    }
                                    GameScreen.isCheat = true;
                                    // Stores the jump spot as an absolute distance, with 2048
                                    // units per row plus the offset inside the row.
                                    GameScreen.markerPos = (this.position << 11) + bumpY;
                                    GameScreen.lockedAngle = -1;
                                    if (GameScreen.layoutMode == 20 && kind == 0) {
                                        GameScreen.bestCount++;
                                    }
                                }
                            } else if (GameScreen.stepOffsets[step] / 10 + height >= airTime && height <= airTime + frameData[13]) {
                                if (cell == 12294 || cell == 14342) {
                                    if (kind == 0) {
                                        GameScreen.statusFlags |= 2;
                                        // Clearing the cell removes the pickup, so the sweep will
                                        // not collect it again on a later frame.
                                        GameScreen.cellFlags2[lane2][row + 10] = 0;
                                        SoundManager.playSound(22, 1, 1);
                                        GameScreen.showMessage(121);
                                    }
                                } else if (cell == 12295 || cell == 14343) {
                                    if (kind == 0) {
                                        GameScreen.adjustStat(4, 1);
                                        GameScreen.cellFlags2[lane2][row + 10] = 0;
                                        SoundManager.playSound(22, 1, 1);
                                        GameScreen.showMessage(122);
                                    }
                                } else if (cell == 12296 || cell == 14344) {
                                    if (kind == 0) {
                                        setHealth(100);
                                        GameScreen.cellFlags2[lane2][row + 10] = 0;
                                        SoundManager.playSound(22, 1, 1);
                                        GameScreen.showMessage(123);
                                    }
                                } else if (cell == 12300 || cell == 14348) {
                                    // This obstacle slows the player when the car crossed into the
                                    // row, or when it sits within the first 200 units of the row.
                                    if (kind == 0 && (moved || bumpY <= 200)) {
                                        hit = true;
                                        SoundManager.playSound(17, 1, 1);
                                        slowDown(9, speed);
                                    }
                                } else if (cell == 12301 || cell == 14349) {
                                    if (kind == 0) {
                                        GameScreen.clearPickup(0);
                                        GameScreen.cellFlags2[lane2][row + 10] = 0;
                                        SoundManager.playSound(22, 1, 1);
                                        GameScreen.showMessage(124);
                                    }
                                } else if (moved) {
                                    hit = true;
                                    if (kind == 2) {
                                        slowDown(0, speed);
                                    }
                                }
                            }
                            if (hit) {
                                // A stepFlags value of 255 means the object stays in place after a
                                // hit; any other value removes it and, for the player, selects the
                                // effect.
                                if (GameScreen.stepFlags[step] != 255) {
                                    GameScreen.cellFlags2[lane2][row + 10] = 0;
                                    if (kind == 0) {
                                        effectKind = 26;
                                        effectIndex = GameScreen.stepFlags[step];
                                        cooldown = TuningConstants.EFFECT_DURATION;
                                        // Effect position is the object's centre relative to the
                                        // car, scaled by focalLength/640; for example, span
                                        // -200..200 with collisionTimer 100 gives
                                        // -100*focalLength/640.
                                        effectX = ((end + from) / 2 - collisionTimer) * GameScreen.focalLength / 640;
                                        GameScreen.statusFlags |= 0x20;
                                        GameScreen.lastSlot |= 8;
                                    }
                                }
                                // In layouts 5 and 19 each player hit counts as a coin, and layout
                                // 19 ends the stage once the count passes the unit's limit in
                                // clipFlagsB.
                                if (kind == 0 && (GameScreen.layoutMode == 5 || GameScreen.layoutMode == 19)) {
                                    GameScreen.coinCount++;
                                    GameScreen.flashTimer3 = 2000;
                                    if (GameScreen.layoutMode == 5) {}
                                    if (GameScreen.layoutMode == 19 && GameScreen.coinCount > GameScreen.clipFlagsB[GameScreen.activeUnitIndex]) {
                                        GameScreen.isFinalStage = true;
                                        GameScreen.confirmShown = true;
                                    }
                                }
                            }
                        } else if (GameScreen.layoutMode == 6 && kind == 0 && (cell == 12297 || cell == 14345)) {
                            // Reached only when the car's span misses the gate's segments, that
                            // is, when the player drives through the gap; it uses the same
                            // direction bit and crossing conditions as a ramp.
                            int gateFlags = GameScreen.stepOffsets[step];
                            if (flipped) {
                                gateFlags >>= 1;
                            }
                            if ((gateFlags & 1) == 1 && speed > 0 && GameScreen.cameraMode2 < 0 && moved) {
                                GameScreen.confirmShown = true;
                                GameScreen.isFinalStage = checkRaceEnd();
                                GameScreen.pauseState = 0;
                            }
                        }
                    }
                }
            }
        }
        // Keeps non-player vehicles within the road edges
        if (kind != 0 && this.position < GameScreen.rowCounts[lane2] + 9) {
            // Only cars before the last padding rows are clamped; hitting the right edge reports
            // event 2 and hitting the left edge reports event 1, each with the current speed.
            if (collisionTimer > rightEdge() - right) {
                collisionTimer = rightEdge() - right;
                handleEvent(2, speed, false);
            } else if (collisionTimer < leftEdge() + left) {
                collisionTimer = left + leftEdge();
                handleEvent(1, speed, false);
            }
        }
    }

    /**
     * Returns -1 when nothing is ahead, 2 when the nearest car is closer than 100 and is not the
     * player, and otherwise the side (0 or 1) of the nearest car. The player is checked first with
     * pickSide(), then the boss (skipped for kind 3), then actors in another stateLimit group,
     * then enemies other than this car. A later candidate replaces the current one only when it is
     * strictly nearer by abs(rankAgainst).
     */
    int findTarget() {
        int best = Integer.MAX_VALUE;
        int blockerSide = pickSide();
        int distance;
        // If pickSide() rejects the player, blockerSide is set back to -1 so that a failed player
        // check cannot leak a side.
        if (blockerSide != -1 && (distance = Util.abs(rankAgainst(GameScreen.player))) < Integer.MAX_VALUE) {
            blocker = GameScreen.player;
            best = distance;
        } else {
            blockerSide = -1;
        }
        if (kind != 3) {
            int side = sideOf(GameScreen.boss);
            if (side != -1) {
                int bossDistance = Util.abs(rankAgainst(GameScreen.boss));
                if (bossDistance < best) {
                    blocker = GameScreen.boss;
                    best = bossDistance;
                    blockerSide = side;
                }
            }
        }
        for (int j = 0; j < GameScreen.aiCount; j++) {
            Vehicle actor = GameScreen.actors[j];
            // Actors that share this car's stateLimit value are skipped as candidates.
            if (actor != null && actor.stateLimit != stateLimit) {
                int side = sideOf(actor);
                if (side != -1) {
                    int actorDistance = Util.abs(rankAgainst(actor));
                    if (actorDistance < best) {
                        blocker = actor;
                        best = actorDistance;
                        blockerSide = side;
                    }
                }
            }
        }
        for (int k = 0; k < GameScreen.carCount[GameScreen.activeUnitIndex]; k++) {
            Vehicle enemy = GameScreen.enemies[k];
            if (enemy != null && enemy != this) {
                int side = sideOf(enemy);
                if (side != -1) {
                    int enemyDistance = Util.abs(rankAgainst(enemy));
                    if (enemyDistance < best) {
                        blocker = enemy;
                        best = enemyDistance;
                        blockerSide = side;
                    }
                }
            }
        }
        // The closeness override to 2 never applies to the player, so a nearby player always
        // yields its side.
        return best < 100 && blocker != GameScreen.player ? 2 : blockerSide;
    }

    /**
     * Returns -1 unless the player is on the same segment and orientation, is strictly ahead (a
     * later row, or the same row with a larger bumpY), and overlaps sideways. In that case it
     * returns 1 when the player sits at or left of the road centre (collisionTimer <= 0), and 0
     * otherwise.
     */
    int pickSide() {
        int side = -1;
        Vehicle target = GameScreen.player;
        if(lane2 != target.lane2 || flipped != target.flipped || position >= target.position && (position != target.position || bumpY >= target.bumpY))
            return side;

        short ownLeft = frameData[shapeIndex + 6];
        short ownRight = frameData[6 - shapeIndex];
        short targetLeft = target.frameData[target.shapeIndex + 6];
        short targetRight = target.frameData[6 - target.shapeIndex];
        // Sideways test with both cars' half-widths: no overlap when one car's left edge is past
        // the other's right edge.
        if(collisionTimer - ownLeft > target.collisionTimer + targetRight || collisionTimer + ownRight < target.collisionTimer - targetLeft)
            return side;
        else
            side = target.collisionTimer <= 0 ? 1 : 0;

        return side;
    }

    /**
     * Brings this car back just behind the player, unless the player is on a special segment; it
     * then gets 60 hits, full crash scale and reset chase values.
     */
    void reviveNear() {

        if(GameScreen.isSegmentSpecial(GameScreen.player.lane2))
            return;
        copyTargetPosition();
        active = true;
        speedFactor = defaultSpeed;
        hits = 60;
        frameData[1] = 100;
        // Static flag, so it is set for all vehicles at once.
        attacking = true;
        resetChase();
    }

    /**
     * Copies the player's segment, direction, row offset and speed, centres the car sideways, then
     * moves it back by 1500 along its route.
     */
    void copyTargetPosition() {
        // Does nothing while the player is in the padding rows at either end (row -9 or lower, or
        // rowCounts+9 or higher).
        if(GameScreen.player.position <= -9 || GameScreen.player.position >= GameScreen.rowCounts[GameScreen.player.lane2] + 10 - 1)
            return;
        lane2 = GameScreen.player.lane2;
        direction = GameScreen.player.direction;
        axisIndex = getLaneOffset(lane2, direction);
        heading = bumpY = GameScreen.player.bumpY;
        bumpX = collisionTimer = 0;
        targetSpeed = speed = GameScreen.player.speed;
        reset(lane2, direction);
        position = GameScreen.player.position;
        // The position is set only after reset(lane2, direction), then moved back along the route.
        moveAlongRoute(-1500);
        // Syncing blockTimer to the new row stops the next advance() from sweeping every row
        // between the old and new places; heading takes the in-row position that goes with it.
        blockTimer = position;
        heading = bumpY;
        state = 2;
    }

    /**
     * Picks the drawing routine by kind. Kinds 1 and 3 may draw with another car's animState and
     * speedFactor, restoring their own values afterwards.
     */
    void render() {
        switch(kind) {
        case 0:
            if(GameScreen.playerReady)
                drawAll(apexSpeed, brakeDistance, screenZ);
            // The flash border showing the player's hits is skipped on the listed screens.
            if(GameScreen.screenId != 30 && GameScreen.screenId != 45 && GameScreen.screenId != 46 && GameScreen.screenId != 49 && GameScreen.screenId != 47 && GameScreen.screenId != 96 && GameScreen.screenId != 91 && GameScreen.screenId != 92 && GameScreen.screenId != 93 && GameScreen.screenId != 95 && GameScreen.screenId != 94 && GameScreen.screenId != 61)
                drawFlashBorder(GameScreen.player.hits);
            break;

        case 1:
            if(isAccelerating) {
                // Saves animState in roadOffset and speedFactor in a local, draws with the boss's
                // values, then restores both.
                roadOffset = animState;
                int i = speedFactor;
                animState = GameScreen.boss.animState;
                speedFactor = GameScreen.boss.speedFactor;
                drawGauge(apexSpeed, brakeDistance, screenZ);
                speedFactor = i;
                animState = roadOffset;
            } else {
                drawStatus(apexSpeed, brakeDistance, screenZ);
            }
            break;

        case 2:
            // Both branches make the same call.
            if(isBraking)
                render(apexSpeed, brakeDistance, screenZ);
            else
                render(apexSpeed, brakeDistance, screenZ);
            break;

        case 3:
            if(GameScreen.layoutMode == 9 || GameScreen.layoutMode == 18) {
                // Borrows the first actor's look while drawing
                kind = 1;
                // Saves its own look as in kind 1, then restores it and kind 3 after drawing.
                roadOffset = animState;
                int j = speedFactor;
                animState = GameScreen.actors[0].animState;
                speedFactor = GameScreen.actors[0].speedFactor;
                drawStatus(apexSpeed, brakeDistance, screenZ);
                speedFactor = j;
                animState = roadOffset;
                kind = 3;
            } else {
                drawGauge(apexSpeed, brakeDistance, screenZ);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Sets the chase values back to their start: no animation index, timer 0, chase speed 100.
     */
    void resetChase() {
        animIndex = -1;
        actionTimer = 0;
        chaseSpeed = 100;
    }

    /**
     * Loads starting hits from the active unit's entity stats.
     */
    void resetTimer() {
        hits = GameScreen.entityStats[GameScreen.activeUnitIndex];
    }

    /**
     * Returns true when both cars share the same sideways position, when their spans overlap, or
     * when their bumpX order is the opposite of their collisionTimer order. For example, this car
     * at 300 with left half-width 100 against another at 150 with right half-width 80 gives 200 <
     * 230, so the result is true.
     */
    boolean isAhead(Vehicle other) {
        boolean result;
        short s1 = frameData[shapeIndex + 6];
        short s2 = frameData[6 - shapeIndex];
        short s3 = other.frameData[other.shapeIndex + 6];
        short s4 = other.frameData[6 - other.shapeIndex];
        if(collisionTimer == other.collisionTimer)
            result = true;
        else if(collisionTimer > other.collisionTimer && (bumpX < other.bumpX || collisionTimer - s1 < other.collisionTimer + s4))
            result = true;
        else if(collisionTimer < other.collisionTimer && (bumpX > other.bumpX || collisionTimer + s2 > other.collisionTimer - s3))
            result = true;
        else
            result = false;
        return result;
    }

    /**
     * Drops the shape table before asking for memory to be released; the car must not be updated
     * or drawn afterwards.
     */
    void free() {
        frameData = null;
        Util.releaseMemory();
    }

    // Places this vehicle in traffic near the player, in the same or the opposite direction.
    void respawn(boolean oncoming) {
        if (!GameScreen.isSegmentSpecial(GameScreen.player.lane2)) {
            // Chooses a random visual variant, with narrower ranges for models 15 and 16.
            int model = GameScreen.modelTable[animState][1];
            // Any exception while picking the variant is ignored, and speedFactor keeps its
            // previous value.
            try {
                if (model == 15) {
                    speedFactor = Util.random(2, GameScreen.modelSprites[model].frameCount - 5);
                } else if (model == 16) {
                    speedFactor = Util.random(1, GameScreen.modelSprites[model].frameCount - 3);
                } else {
                    speedFactor = Util.random(0, GameScreen.modelSprites[model].frameCount - 3);
                }
            } catch (Exception e) {}
            lane2 = GameScreen.player.lane2;
            if (!oncoming) {
                direction = GameScreen.player.direction;
            } else {
                // Oncoming traffic takes the opposite direction on the 4-way compass, for example
                // 1 becomes 3.
                direction = (GameScreen.player.direction + 2) % 4;
            }
            lane = GameScreen.player.lane;
            // Spawns 7 rows ahead of the player in its direction of travel: rows count down when
            // the player is flipped.
            if (GameScreen.player.flipped) {
                lane -= 7;
            } else {
                lane += 7;
            }
            cellY = GameScreen.player.cellY;
            // The window covers player rows from rowCounts-7 to rowCounts+11, near the junction at
            // the segment end; from rowCounts+7 on, no car is spawned.
            if (GameScreen.player.position >= GameScreen.rowCounts[GameScreen.player.lane2] - 10 + 3
                    && GameScreen.player.position <= GameScreen.rowCounts[GameScreen.player.lane2] + 10 + 1) {
                if (GameScreen.player.position >= GameScreen.rowCounts[GameScreen.player.lane2] + 7) {
                    return;
                }
                // Near the end of the segment: pick a linked segment to spawn on
                int link = Util.random(0, 4);
                // Starts at a random link and tries up to four in turn. It accepts a link that
                // leads to a different segment, is not 255 and is not blocked.
                for (int tries = 0; tries < 4; tries++) {
                    lane2 = GameScreen.laneLinks[GameScreen.player.axisIndex][link];
                    if (lane2 != GameScreen.player.lane2 && lane2 != 255 && !GameScreen.isLinkBlocked(GameScreen.player.axisIndex, link)) {
                        break;
                    }
                    link++;
                    link %= 4;
                    // A link value of 255 stops the spawn altogether.
                    if (lane2 == 255) {
                        return;
                    }
                }
                // Enters the new segment from whichever end joins the player's junction: row -5
                // from its source end, otherwise row rowCounts+5.
                if (GameScreen.laneSources[lane2] == GameScreen.player.axisIndex) {
                    lane = -5;
                } else {
                    lane = GameScreen.rowCounts[lane2] + 10 - 5;
                }
                // The orientation is set to the link turned by two steps (opposite direction).
                link += 2;
                setOrientation(link % 4);
            }
            spawnAt(lane2, lane, cellY, 2, direction);
            int laneCount;
            int laneBase;
            if (oncoming) {
                // Oncoming cars use the lanes not counted as forward, with the bitwise complement
                // of the forward lane base.
                laneCount = GameScreen.laneTotal - GameScreen.forwardLanes;
                laneBase = ~GameScreen.forwardLaneBase;
            } else {
                laneCount = GameScreen.forwardLanes;
                laneBase = GameScreen.forwardLaneBase;
            }
            int pick = Util.random(1, laneCount + 1);
            // Later picks are slower: with laneCount 3 and pick 1, speed is MAX minus one third of
            // the range, and pick 3 gives MIN_START_SPEED. laneCount must be above zero for this
            // division.
            speed = TuningConstants.MAX_START_SPEED - (TuningConstants.MAX_START_SPEED - TuningConstants.MIN_START_SPEED) * pick / laneCount;
            targetSpeed = speed;
            // The chosen lane is stored in endIndex and also sets the sideways position below.
            int laneIndex = endIndex = pickLane(laneBase, pick, position);
            lastPos = -1;
            int laneOrigin = GameScreen.laneOrigin;
            // bumpX starts equal to collisionTimer, so the two sideways values agree at spawn.
            collisionTimer = laneIndex * GameScreen.laneWidth + laneOrigin;
            bumpX = collisionTimer;
            state = 1;
            frameData[1] = 100;
            active = true;
            hits = 40;
        }
    }

    // Checks two vehicles at a junction for a crash, projected into the player's view.
    boolean collidesWith(Vehicle other) {
        boolean collided;
        // Cars count only when both share the same junction axis and both are past row
        // rowCounts+8, inside the end padding. Each car is then projected into the player's view:
        // X across and Y along the view, at 2048 units per row. For cars on the left, right or
        // opposite branch, the width and length roles swap.
        if (axisIndex != other.axisIndex) {
            collided = false;
        } else if (position < GameScreen.rowCounts[lane2] + 8) {
            collided = false;
        } else if (other.position < GameScreen.rowCounts[other.lane2] + 8) {
            collided = false;
        } else {
            short ownLeft = frameData[shapeIndex + 6];
            short ownRight = frameData[6 - shapeIndex];
            short ownLength = frameData[12];
            int ownX;
            int ownDepth;
            int ownY;
            // A car on a branch not related to the player's junction is placed at the origin, with
            // its length as depth.
            if (lane2 == GameScreen.player.lane2) {
                int view = GameScreen.viewDirection();
                if (kind == 0 && direction != view) {
                    if (view == (direction + 1) % 4) {
                        ownX = (GameScreen.rowCounts[lane2] + 10 - position) * 2048 + bumpY;
                        ownY = -collisionTimer - frameData[6 - shapeIndex];
                        ownLeft = 0;
                        ownRight = frameData[12];
                        ownDepth = frameData[shapeIndex + 6] + frameData[6 - shapeIndex];
                    } else {
                        ownX = 0;
                        ownDepth = ownLength;
                        ownY = 0;
                    }
                    if (view == (direction + 3) % 4) {
                        ownX = (GameScreen.rowCounts[lane2] + 10 - position) * -2048 - bumpY;
                        ownY = collisionTimer - frameData[shapeIndex + 6];
                        ownLeft = frameData[12];
                        ownDepth = frameData[shapeIndex + 6] + frameData[6 - shapeIndex];
                        ownRight = 0;
                    }
                } else {
                    ownX = collisionTimer;
                    // Straight ahead, Y is negative distance to the segment end; for example, 2
                    // rows left with bumpY 500 gives -4096+500 = -3596.
                    ownY = (GameScreen.rowCounts[lane2] + 10 - position) * -2048 + bumpY;
                    ownDepth = ownLength;
                }
            } else {
                ownX = 0;
                ownDepth = ownLength;
                ownY = 0;
            }
            if (GameScreen.leftLane(GameScreen.player.axisIndex, GameScreen.player.direction) == lane2) {
                ownX = (GameScreen.rowCounts[lane2] + 10 - position) * -2048 + bumpY;
                ownY = collisionTimer - frameData[6 - shapeIndex];
                ownLeft = 0;
                ownRight = frameData[12];
                ownDepth = frameData[shapeIndex + 6] + frameData[6 - shapeIndex];
            }
            if (GameScreen.rightLane(GameScreen.player.axisIndex, GameScreen.player.direction) == lane2) {
                ownX = (GameScreen.rowCounts[lane2] + 10 - position) * 2048 - bumpY;
                ownY = -collisionTimer - frameData[shapeIndex + 6];
                ownLeft = frameData[12];
                ownDepth = frameData[shapeIndex + 6] + frameData[6 - shapeIndex];
                ownRight = 0;
            }
            if (GameScreen.oppositeLane(GameScreen.player.axisIndex, GameScreen.player.direction) == lane2) {
                ownX = collisionTimer;
                ownY = (GameScreen.rowCounts[lane2] + 10 - position) * 2048 - bumpY;
            }
            short otherLeft = other.frameData[other.shapeIndex + 6];
            short otherRight = other.frameData[6 - other.shapeIndex];
            short otherLength = other.frameData[12];
            int otherX;
            int otherDepth;
            int otherY;
            if (other.lane2 == GameScreen.player.lane2) {
                int view = GameScreen.viewDirection();
                if (other.kind == 0 && other.direction != view) {
                    if (view == (other.direction + 1) % 4) {
                        otherX = (GameScreen.rowCounts[other.lane2] + 10 - other.position) * 2048 + other.bumpY;
                        otherY = -other.collisionTimer - other.frameData[6 - other.shapeIndex];
                        otherLeft = 0;
                        otherRight = other.frameData[12];
                        otherDepth = other.frameData[other.shapeIndex + 6] + other.frameData[6 - other.shapeIndex];
                    } else {
                        otherX = 0;
                        otherDepth = otherLength;
                        otherY = 0;
                    }
                    if (view == (other.direction + 3) % 4) {
                        otherX = (GameScreen.rowCounts[other.lane2] + 10 - other.position) * -2048 - other.bumpY;
                        otherY = other.collisionTimer - other.frameData[other.shapeIndex + 6];
                        otherLeft = other.frameData[12];
                        otherDepth = other.frameData[other.shapeIndex + 6] + other.frameData[6 - other.shapeIndex];
                        otherRight = 0;
                    }
                } else {
                    otherX = other.collisionTimer;
                    otherY = (GameScreen.rowCounts[other.lane2] + 10 - other.position) * -2048 + other.bumpY;
                    otherDepth = otherLength;
                }
            } else {
                otherX = 0;
                otherDepth = otherLength;
                otherY = 0;
            }
            if (GameScreen.leftLane(GameScreen.player.axisIndex, GameScreen.player.direction) == other.lane2) {
                otherX = (GameScreen.rowCounts[other.lane2] + 10 - other.position) * -2048 + other.bumpY;
                otherY = other.collisionTimer - other.frameData[6 - other.shapeIndex];
                otherLeft = 0;
                otherRight = other.frameData[12];
                otherDepth = other.frameData[other.shapeIndex + 6] + other.frameData[6 - other.shapeIndex];
            }
            if (GameScreen.rightLane(GameScreen.player.axisIndex, GameScreen.player.direction) == other.lane2) {
                otherX = (GameScreen.rowCounts[other.lane2] + 10 - other.position) * 2048 - other.bumpY;
                otherY = -other.collisionTimer - other.frameData[other.shapeIndex + 6];
                otherLeft = other.frameData[12];
                otherDepth = other.frameData[other.shapeIndex + 6] + other.frameData[6 - other.shapeIndex];
                otherRight = 0;
            }
            if (GameScreen.oppositeLane(GameScreen.player.axisIndex, GameScreen.player.direction) == other.lane2) {
                otherX = other.collisionTimer;
                otherY = (GameScreen.rowCounts[other.lane2] + 10 - other.position) * 2048 - other.bumpY;
            }
            // The cars overlap along the view when each one's Y lies within the other's depth
            // range.
            if (ownY >= otherY && ownY - otherDepth < otherY || ownY < otherY && ownDepth + ownY > otherY) {
                // Crash strength is the sum of both speeds, for example 300+200 = 500, scaled by
                // this car's frameData[1] percentage.
                int impact = other.speed + speed;
                if (ownX <= otherX && ownRight + ownX > otherX - otherLeft) {
                    // Both cars are slowed by the same amount, each using this car's scale rather
                    // than the other car's.
                    other.slowDown(6, frameData[1] * impact / 100);
                    slowDown(6, impact * frameData[1] / 100);
                    return true;
                }
                if (ownX > otherX && otherX + otherRight > ownX - ownLeft) {
                    other.slowDown(6, frameData[1] * impact / 100);
                    slowDown(6, impact * frameData[1] / 100);
                    return true;
                }
            }
            collided = false;
        }
        return collided;
    }

    int sideOf(Vehicle other) {
        // Returns -1 without overlap. Otherwise it returns 1 when this car is to the right and
        // shares the player's orientation, or when it is to the left with the opposite
        // orientation, and 0 in the other two cases.
        return overlaps(other, true) ? collisionTimer > other.collisionTimer ? flipped == GameScreen.player.flipped ? 1 : 0 : flipped == GameScreen.player.flipped ? 0 : 1 : -1;
    }

    int distanceTo(Vehicle other) {
        int distance = rawDistance(cellY2, cellX, other.cellY2, other.cellX);
        // Returns the negated raw distance for unflipped cars and the raw distance for flipped
        // ones.
        return -(flipped ? -distance : distance);
    }

    // Puts the vehicle at the start of a segment and resets its race state.
    void place(int lane2, int lane, int laneIndex, int offset, int mode) {
        // A negative segment only resets lapIndex and stores lane2; the rest of the reset is
        // skipped.
        lapIndex = 0;
        this.lane2 = lane2;
        if (lane2 >= 0) {
            // Adds 1024, half of the 2048 units per row, to the given offset before storing it in
            // cellY and bumpY; a flipped car stores it in bumpY mirrored, as advance does.
            int startOffset = offset + 1024;
            this.lane = lane;
            cellY = startOffset;
            if (flipped) {
                bumpY = GameScreen.mirrorAngle(startOffset);
                // A flipped car stores its row in the segment's mirrored numbering.
                position = GameScreen.mirrorRow(this.lane2, lane);
            } else {
                position = lane;
                bumpY = startOffset;
            }
            airTime = 0;
            blockTimer = position;
            heading = bumpY;
            frameSkip = 0;
            // Layouts 4, 9 and 16 force a start state. Layout 18 picks one from inSpecialRace or
            // ahead, and leaves state unchanged when neither is set.
            if (GameScreen.layoutMode == 4) {
                state = 6;
            } else if (GameScreen.layoutMode == 9) {
                state = 10;
            } else if (GameScreen.layoutMode == 16) {
                state = 11;
            } else if (GameScreen.layoutMode == 18) {
                if (inSpecialRace) {
                    state = 10;
                } else if (ahead) {
                    state = 11;
                }
            } else if (frameSkip != 0 && frameSkip != 1) {
                state = 5;
            } else {
                state = 0;
            }
            // The sideways start is the lane origin plus laneIndex lane widths.
            collisionTimer = GameScreen.laneOrigin + GameScreen.laneWidth * laneIndex;
            active = true;
            speed = 0;
            targetSpeed = 0;
            animFrame = 0;
            // The car starts at rest with hits loaded from the active unit, full crash scale and
            // the default countdown.
            resetTimer();
            frameData[1] = 100;
            countdown = TimingConstants.DEFAULT_COUNTDOWN;
        }
    }

    /**
     * sortPair runs on the pair before the result of compareOrder is returned.
     */
    int order(Vehicle other) {
        sortPair(this, other);
        return compareOrder(this, other);
    }
}
