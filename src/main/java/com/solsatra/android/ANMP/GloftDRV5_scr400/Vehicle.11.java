/*
 * Moves one vehicle along a lane-based track and draws it. update first brings speed toward
 * targetSpeed, turns speed into a per-tick travel amount (downforce) and adds it to
 * collisionTimer. It then handles vertical motion through airTime and longitudinalForce, and for
 * the player (kind 0) copies the result into the cell fields. drawBody picks a sprite frame from
 * the angle between the vehicle and the camera rotation, then adds spark points and a shadow.
 * Track data is read from Game tables indexed by Game.tileOffsets[lane2] plus position, and
 * Game.player is the reference vehicle throughout.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

final class Vehicle implements Actor2 {
    /**
     * Static, so it is shared by every instance; only update calls with kind 0 change it.
     */
    static int idleTime = 0;
    /**
     * Indexed by the sprite frame chosen in drawBody; the entry is ORed into the draw flags only
     * while the body keeps its own sprite slot.
     */
    static final int[] frameTable = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 2, 3};
    int engineLevel;
    int brakeRate;
    int[] speedSteps;
    int[] gripTable;
    int mode;
    int speed;
    int targetSpeed;
    int downforce;
    int animState;
    int prevCollisionTimer;
    int sideOffset;
    int bumpX;
    int cellY;
    int lane;
    int cellX;
    int cellY2;
    int airTime;
    int cornerExit;
    int lateralForce;
    int longitudinalForce;
    boolean finished;
    boolean blocked;
    int blockCount;
    boolean altFrame;
    int lane2;
    int direction;
    boolean flipped;
    boolean frozen;
    int cornerEnterSpeed;
    int viewAngle;
    int offsetX;
    int distance;
    int moveDist;
    int position;
    int blockTimer;
    int collisionTimer;
    public boolean finished2;
    public boolean crashed;
    int animFrame;
    int bonusTimer;
    boolean bonusActive;
    /**
     * Passed to drawButton as the tint, except when finished2 forces the tint to 0.
     */
    int speedFactor = 0;
    boolean forcedStop = false;
    int kind;

    // Picks a lane from the bitmask after skipping matches; off the track a random lane is chosen.
    int pickLane(int mask, int skip, int slot) {
        int clamped;
        if (slot < 0) {
            clamped = 0;
        } else {
            clamped = slot;
        }
        if (slot > Game.glyphWidths[lane2] - 1) {
            clamped = Game.glyphWidths[lane2] - 1;
        }
        // Margins are two-bit fields of the tile byte, at bits 2-3 and bits 4-5. Lanes below
        // leftMargin, or at or above laneCount minus rightMargin, are never returned. With
        // laneCount 4 and both margins 1, only lanes 1 and 2 qualify.
        int leftMargin = Game.tileData[Game.tileOffsets[lane2] + clamped] >> 2 & 3;
        int rightMargin = Game.tileData[clamped + Game.tileOffsets[lane2]] >> 4 & 3;
        int margin;
        if (leftMargin > rightMargin) {
            margin = leftMargin;
        } else {
            margin = rightMargin;
        }
        int result;
        if (slot >= 0 && slot < Game.glyphWidths[lane2]) {
            byte laneCount = Game.shadowOffset;
            // Lane result maps to bit laneCount-result-1, so the highest bit is lane 0. Each set
            // bit uses up one skip. Once skip is 0 or below, the first in-margin lane reached is
            // returned, whether or not its own bit is set. Example: mask 0b0100, skip 1, laneCount
            // 4, no margins: at lane 1 skip drops to 0 and 1 is returned.
            for (result = 0; result < laneCount; result++) {
                if ((mask >> laneCount - result - 1 & 1) == 1) {
                    skip--;
                }
                if (skip <= 0 && result > leftMargin - 1 && result < laneCount - rightMargin) {
                    return result;
                }
            }
            // Second pass ignores skip and returns the first set lane inside the margins, or -1 if
            // there is none.
            for (result = 0; result < Game.shadowOffset; result++) {
                if ((mask >> laneCount - result - 1 & 1) == 1 && result > leftMargin - 1 && result < laneCount - rightMargin) {
                    return result;
                }
            }
            return -1;
        }
        // Slot is off the segment here, so Battler.pick gets bounds 2 and 4-margin on the player's
        // segment and direction, and margin and 2 otherwise.
        result = lane2 == Game.player.lane2 && direction == Game.player.direction
                ? Battler.pick(2, 4 - margin) : Battler.pick(margin + 0, 2);
        return result;
    }

    void update(int dt) {
        // For a moving vehicle other than the player, offsetX is stepped toward zero by 2 through
        // shiftLateral. If it crosses zero, the overshoot is removed from distance and offsetX and
        // moveDist are both reset to 0.
        if (kind != 0 && speed > 0 && targetSpeed != 0 && offsetX != 0 && !frozen) {
            if (offsetX > 0) {
                shiftLateral(-2);
                if (offsetX < 0) {
                    distance -= offsetX;
                    offsetX = 0;
                    moveDist = 0;
                }
            }
            if (offsetX < 0) {
                shiftLateral(2);
                if (offsetX > 0) {
                    distance -= offsetX;
                    offsetX = 0;
                    moveDist = 0;
                }
            }
        }
        // Saves last tick's collisionTimer, sideOffset and position before they change. Later code
        // uses bumpX and blockTimer from here to build the previous-cell fields.
        prevCollisionTimer = collisionTimer;
        bumpX = sideOffset;
        blockTimer = position;
        // In mode 1 the vehicle brakes at brakeRate times dt and then eases upward. Each easing
        // step is dt times engineLevel, scaled by the remaining gap, so the speed closes on the
        // target in shrinking steps. A negative product is clamped to 0.
        if (mode == 1) {
            if (speed > targetSpeed) {
                speed -= Battler.fixed(brakeRate * dt);
            }
            if (kind != 0 && speed < 0) {
                speed = 0;
            }
            if (speed < targetSpeed) {
                int accel = engineLevel;
                int current = speed;
                speed = Battler.fixed(Battler.divide(Battler.max(Battler.product(dt, accel), 0), Battler.scale)
                        * (targetSpeed - speed)) + current;
            }
        } else if (!blocked || targetSpeed < speed) {
            int accel = engineLevel;
            // The gear curve applies only when accelerating from a non-negative speed and kind is
            // not 2 or 3; every other case uses the easing at the final else. In this branch, when
            // animFrame is 0 the speed is left unchanged.
            if (targetSpeed >= speed && speed >= 0 && kind != 2 && kind != 3) {
                if (animFrame > 0) {
                    int lowerStep = speedSteps[animFrame - 1];
                    int target = targetSpeed;
                    // Example: lowerStep 100 and target 300 give midStep 200, where the gear curve
                    // pushes hardest.
                    int midStep = (target - lowerStep) / 2 + lowerStep;
                    // Close to the target the speed eases in, otherwise it follows the gear curve.
                    if (speed >= targetSpeed - (animFrame == 0 ? Battler.unfixed(1)
                            : (speedSteps[animFrame] - (animFrame == 1 ? speedSteps[animFrame - 1]
                                    : speedSteps[animFrame - 1] - (speedSteps[animFrame - 1] - speedSteps[animFrame - 2]) / 2)) * 10 / 100)) {
                        int current = speed;
                        speed = Battler.fixed(Battler.divide(Battler.max(Battler.product(dt, accel), 0), Battler.scale)
                                * (targetSpeed - speed)) + current;
                    } else {
                        // grip divides the increment. For the player on a tile with negative
                        // noteVelocities it is cut by a quarter, so 40 becomes 30 and acceleration
                        // rises.
                        int grip = gripTable[animFrame];
                        if (kind == 0 && position >= 0 && position < Game.glyphWidths[lane2]
                                && Game.noteVelocities[Game.tileOffsets[lane2] + position] < 0) {
                            grip -= grip >> 2;
                        }
                        // In raceMode 23 the player gains no speed while startPending is set or
                        // pendingAction is not -1.
                        if (kind != 0 || Game.raceMode != 23 || !Game.startPending && Game.pendingAction == -1) {
                            int current = speed;
                            // The increment is largest at midStep and shrinks toward either end.
                            // Example: lowerStep 100, target 300, dt 10, grip 50: speed 200 gains
                            // 40, and speed 120 gains (200 - 80) * 10 / 50 = 24.
                            speed = (target - lowerStep - Battler.absVal(speed - midStep)) * dt / grip + current;
                        }
                    }
                }
            } else {
                int current = speed;
                speed = Battler.fixed(Battler.divide(Battler.max(Battler.product(dt, accel), 0), Battler.scale)
                        * (targetSpeed - speed)) + current;
            }
        }
        // Travel for this tick is speed times dt divided by scale*10/2048. The next line then
        // removes two fifths using integer division, so 100 becomes 60 and 7 becomes 5.
        downforce = Battler.product(speed, dt) / (Battler.scale * 10 / 2048);
        downforce -= downforce / 5 * 2;
        // On the segment, travel adds to collisionTimer along the sine of -viewAngle plus the
        // tile's noteBytes entry. Airborne vehicles add half. The player adds nothing while
        // blockCount is above 0, and adds double on a flat angle when confirmRequested or
        // frameDelta is set. This tile-based branch runs only while Game.delayTicks is negative.
        if (position < Game.glyphWidths[lane2] && position >= 0) {
            if (Game.delayTicks < 0) {
                if (kind != 0 || blockCount <= 0) {
                    if (kind == 0 && airTime == 0 && (Game.confirmRequested || Game.frameDelta)) {
                        collisionTimer += Battler.fixed(downforce * Battler.sine(-viewAngle)) * 2;
                    } else if (airTime == 0) {
                        collisionTimer += Battler.fixed(downforce
                                * Battler.sine(-viewAngle + Game.noteBytes[Game.tileOffsets[lane2] + position]));
                    } else {
                        collisionTimer += Battler.fixed((downforce >> 1)
                                * Battler.sine(-viewAngle + Game.noteBytes[Game.tileOffsets[lane2] + position]));
                    }
                }
            } else if (airTime == 0) {
                collisionTimer += Battler.fixed(downforce * Battler.sine(-viewAngle));
            } else {
                collisionTimer += Battler.fixed((downforce >> 1) * Battler.sine(-viewAngle));
            }
            byte slope = Game.noteVelocities[Game.tileOffsets[lane2] + position];
            // On the segment the route only advances when airTime is not negative. Off the
            // segment, moveAlongRoute always runs.
            if (airTime >= 0) {
                moveAlongRoute(downforce);
            }
        } else {
            if (kind != 0 || blockCount <= 0) {
                // Off the segment, a vehicle whose direction differs from the player's, and that
                // is either at a non-negative position or on the player's lane2, moves along
                // +viewAngle. Otherwise it moves along -viewAngle, and the player stops this
                // movement while forcedStop is set.
                if (direction != Game.player.direction && (position >= 0 || lane2 == Game.player.lane2)) {
                    if (airTime == 0) {
                        collisionTimer += Battler.fixed(downforce * Battler.sine(viewAngle));
                    } else {
                        collisionTimer += Battler.fixed((downforce >> 1) * Battler.sine(viewAngle));
                    }
                } else if (kind != 0 || !forcedStop) {
                    if (airTime == 0) {
                        collisionTimer += Battler.fixed(downforce * Battler.sine(-viewAngle));
                    } else {
                        collisionTimer += Battler.fixed((downforce >> 1) * Battler.sine(-viewAngle));
                    }
                }
            }
            moveAlongRoute(downforce);
        }
        if (position < Game.glyphWidths[lane2] && position >= 0) {
            lateralForce = Game.noteVelocities[Game.tileOffsets[lane2] + position];
        } else {
            lateralForce = 0;
        }
        finished = false;
        // airTime at or below 0 means grounded. Over an edge-flag tile the player falls: airTime
        // integrates longitudinalForce, which drops by 2200 per unit of dt. Below -2000 a pause
        // event and a cue are raised.
        if (airTime <= 0) {
            if (Game.hasEdgeFlag(lane2, position) && kind == 0) {
                airTime += Battler.fixed(Battler.fixed(longitudinalForce) * dt);
                longitudinalForce -= dt * 2200;
                if (airTime < -2000) {
                    Game.pendingEvent = Events.pauseSecC;
                    Game.playCue(83, 84);
                }
            }
        } else {
            airTime += Battler.fixed(Battler.fixed(longitudinalForce) * dt);
            // cornerExit keeps the peak airTime reached during the jump.
            if (airTime > cornerExit) {
                cornerExit = airTime;
            }
            longitudinalForce -= dt * 2200;
            // Landing bounces only if the downward force is beyond scale*900. Example: at
            // -1200*scale it becomes +300*scale with altFrame and forward speed, or +400*scale
            // otherwise. Softer landings zero both values.
            if (airTime <= 0 && (kind != 0 || !Game.hasEdgeFlag(lane2, position))) {
                finished = true;
                if (altFrame && speed > 0 && longitudinalForce < -Battler.scale * 900) {
                    longitudinalForce = -longitudinalForce >> 2;
                    airTime = 1;
                } else if (longitudinalForce < -Battler.scale * 900) {
                    longitudinalForce = -(longitudinalForce / 3);
                    airTime = 1;
                } else {
                    longitudinalForce = 0;
                    airTime = 0;
                }
                if (kind == 0 && Game.isLocked(Game.ballType)) {
                    bonusActive = false;
                    bonusTimer = 0;
                }
            }
        }
        updateLateralState();
        // The player's angle values are taken relative to Game.scrollOffset; other vehicles use
        // raw offsets.
        if (kind == 0) {
            cornerEnterSpeed = offsetX - Game.scrollOffset;
            viewAngle = moveDist - Game.scrollOffset;
        } else {
            cornerEnterSpeed = offsetX;
            viewAngle = moveDist;
        }
        if (kind == 0) {
            Game.updateCamera();
            // When flipped, both the current pair (sideOffset, position) and the previous-tick
            // pair (bumpX, blockTimer) go through Game.cellOf and Game.mirrorIndex.
            if (flipped) {
                cellY = Game.cellOf(sideOffset);
                lane = Game.mirrorIndex(lane2, position);
                cellX = Game.cellOf(bumpX);
                cellY2 = Game.mirrorIndex(lane2, blockTimer);
            } else {
                cellY = sideOffset;
                lane = position;
                cellX = bumpX;
                cellY2 = blockTimer;
            }
        }
        if (kind == 0) {
            // Speeds are compared after Battler.fixed, so small differences count as equal.
            // idleTime grows only at top gear and target speed, and wraps to 0 once it passes
            // unfixed(3000)/1000.
            if (Battler.fixed(speed) == Battler.fixed(targetSpeed) && animFrame == speedSteps.length - 1) {
                idleTime += dt;
                if (idleTime > Battler.unfixed(3000) / 1000) {
                    idleTime = 0;
                }
            } else {
                idleTime = 0;
            }
        }
    }

    /**
     * Viewing angle is the normalised difference between distance and Game.rotation. It selects
     * the frame, the spark set and the flip flags.
     */
    void drawBody(int x, int y, int zoom) {
        int slot = Game.spriteSlots[animState][1];
        int scale = Config.screenOffset + zoom;
        int angle = Game.normalizeAngle(distance - Game.rotation);
        // On the player's axis, the angle is biased by the collisionTimer gap per rank. Example: a
        // ratio of 1000 subtracts 90, and 20000 subtracts 260. rank must exceed 1 before the
        // division runs.
        if (direction == Game.player.direction || direction == (Game.player.direction + 2) % 4) {
            int gap = Game.player.collisionTimer - collisionTimer;
            int rank = Battler.absVal(Game.player.rankAgainst(this));
            if (rank > 1) {
                int ratio = Battler.unfixed(gap) / rank;
                if (ratio > 722 && ratio < 15286) {
                    angle -= 90;
                }
                if (ratio >= 15286) {
                    angle -= 260;
                }
                if (ratio < -722 && ratio > -15286) {
                    angle += 90;
                }
                if (ratio <= -15286) {
                    angle += 260;
                }
            }
            angle = Game.normalizeAngle(angle);
        }
        int frame;
        int sparkSet;
        // Maps angle bands to a frame and a spark set, where -1 means no spark overlay. A vehicle
        // heading the player's way keeps frame 1 up to 595 rather than 425.
        if (angle >= -95 && angle < 95) {
            sparkSet = 5;
            frame = 5;
        } else if (angle >= 95 && angle < 255) {
            sparkSet = 4;
            frame = 2;
        } else if (direction == Game.player.direction && angle >= 255 && angle < 595 || angle >= 255 && angle < 425) {
            sparkSet = 1;
            frame = 1;
        } else if (angle >= 425 && angle < 595) {
            frame = 0;
            sparkSet = -1;
        } else if (angle >= 595 && angle < 760) {
            frame = 11;
            sparkSet = -1;
        } else if (angle >= 760 && angle < 850) {
            frame = 12;
            sparkSet = -1;
        } else if (angle >= 850 && angle <= 1180 || angle >= -1180 && angle <= -850) {
            frame = 13;
            sparkSet = -1;
        } else if (angle > -255 && angle < -95) {
            sparkSet = 6;
            frame = 8;
        } else if (angle > -425 && angle <= -255) {
            sparkSet = 9;
            frame = 9;
        } else if (angle > -595 && angle <= -425) {
            frame = 10;
            sparkSet = -1;
        } else if (angle > -760 && angle <= -595) {
            frame = 15;
            sparkSet = -1;
        } else if (angle > -850 && angle <= -760) {
            frame = 14;
            sparkSet = -1;
        } else {
            frame = 5;
            sparkSet = -1;
        }
        if (kind == 1 && Game.gameState == 88 && Game.stageId == 45) {
            frame = 13;
            sparkSet = -1;
        }
        int tint = this.speedFactor;
        int flags;
        // crashed adds flag 2. finished2 switches to slot 9, frame 0 and no tint, and adds flag 1
        // when the angle is below -100.
        if (crashed) {
            flags = 0 | 2;
        } else if (finished2) {
            slot = 9;
            frame = 0;
            tint = 0;
            if (angle < -100) {
                tint = 0;
                flags = 0 | 1;
                slot = 9;
            } else {
                flags = 0;
            }
        } else {
            flags = 0;
        }
        if (Game.trackLooping && airTime == 0 && !finished2 && !crashed && frame > 1 && frame < 9) {}
        int drawFlags = slot == Game.spriteSlots[animState][1] ? flags | frameTable[frame] : flags;
        // Any exception from drawButton is discarded, so the spark overlay and shadow are still
        // drawn.
        try {
            Game.drawButton(Game.buttonSprites[slot], frame, scale, x, y, drawFlags, tint);
        } catch (Exception e) {
        }
        if (kind == 3 && !finished2 && !crashed) {}
        if (Game.trackLooping && airTime == 0 && !finished2 && !crashed && frame != 0 && frame >= 10 && frame <= 15) {}
        // Sparks need mode 1 or 3 and a non-null sectorLayoutTable entry for sparkSet. Point n
        // uses x and y from positions 2n and 2n+1 of the player's sprite frames, scaled by the
        // draw scale.
        if (kind != 3 && (mode == 3 || mode == 1) && sparkSet != -1 && sparkSet >= 0
                && sparkSet < sectorLayoutTable.length && sectorLayoutTable[sparkSet] != null) {
            for (int n = 0; n < sectorLayoutTable[sparkSet].length; n++) {
                int pointFlags = sectorLayoutTable[sparkSet][n];
                int playerSlot = Game.spriteSlots[Game.player.animState][1];
                int[] points = Game.buttonSprites[playerSlot].getFrames(sparkSet);
                if (points != null) {
                    int px = points[n << 1];
                    int py = points[(n << 1) + 1];
                    int transform = mode == 4 ? 1 : mode == 5 ? 2 : 0;
                    // Flag bit 2 draws a sprite cycling through 21 to 25 with Game.blinkTick in
                    // mode 3. Bit 0x20 draws sprite 6 in mode 1.
                    if (mode == 3 && (pointFlags & 2) != 0) {
                        Game.drawSprite(Game.blinkTick % 5 + 21, scale,
                                Battler.fixed(px * scale) + x, Battler.fixed(py * scale) + y, 0, transform);
                    }
                    if (mode == 1 && (pointFlags & 0x20) != 0) {
                        Game.drawSprite(6, scale,
                                Battler.fixed(px * scale) + x, Battler.fixed(py * scale) + y, 0, 0);
                    }
                }
            }
        }
        // Shadow is drawn last, after the body and sparks.
        drawShadow(x, y, scale);
    }

    void draw(int x, int y, int zoom) {
        drawBody(x, y, zoom);
    }

    boolean isPastTrackEnd(int laneIndex, int segment, int index) {
        // True at glyphWidths[segment]+10 or one less. Example: width 50 matches index 59 or 60.
        return index == Game.glyphWidths[segment] + 10 || index == Game.glyphWidths[segment] + 10 - 1;
    }
}
