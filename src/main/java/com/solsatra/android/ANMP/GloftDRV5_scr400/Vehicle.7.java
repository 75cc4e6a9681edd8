/*
 * Vehicle holds the per-car state and per-frame logic for the player's car and the other cars in a
 * race. runAI is the per-frame entry point. It registers the car, steps a small state machine (1
 * driving, 2 braking after a hit, 3–5 wrecked and winding down), calls update, and then tests
 * collisions against the boss and the actors. moveAlongRoute advances the car along a route in
 * steps of 2048 sub-units and handles the region past either end of a lane, where the car changes
 * lane and track. handleEvent applies collision effects and starts a cooldown in blockCount, which
 * updateCooldown counts down. The static lane arrays are one five-slot ring buffer shared by every
 * instance. Many methods read and write GameState statics directly.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

/**
 * The class implements TuningConstants but still names those constants through the TuningConstants
 * prefix.
 */
final class Vehicle implements TuningConstants {
    /**
     * Static, so shared by all vehicles: tickTurnTimer rerolls it from randomRange(-1, 2) each
     * time baseSpeed runs out.
     */
    static int speedLimit;
    /**
     * Shared countdown for tickTurnTimer, reduced by the frame delta and reloaded by adding a
     * delay, so any overshoot below zero carries into the next period.
     */
    static int baseSpeed;
    /**
     * laneSpeeds, laneOffsets, laneTimes and laneScores are parallel five-slot ring buffers
     * written by addEffect at index laneMax.
     */
    static int[] laneSpeeds;
    static int[] laneOffsets;
    static int[] laneTimes;
    static int[] laneScores;
    /**
     * Countdown in addEffect that gates how often a new ring slot is written; it is reloaded with
     * hintPause12.
     */
    static int laneIndex;
    /**
     * Next ring-buffer slot to write, kept in 0..4 by the modulo in addEffect, so the oldest entry
     * is overwritten once all five are full.
     */
    static int laneMax;
    /**
     * Scratch array of four gate flags, refilled on every moveAlongRoute call before
     * updateTurnDecision reads it; its contents are only valid during that call.
     */
    public static boolean[] laneBlocked;
    /**
     * Per-car dimensions: entry 6 is used as a lateral half-width around collisionTimer, and entry
     * 12 as a longitudinal offset for smoke placement and for the collision range in runAI.
     */
    short[] frameData;
    /**
     * Scaled by applyUpgrade by (percent + 100) / 100 for each applied upgrade row.
     */
    int brakeRate;
    /**
     * Paired index by index with gripTable: calcPayout walks both arrays until a speed step
     * reaches 100 km/h.
     */
    int[] speedSteps;
    int[] gripTable;
    /**
     * Set to the power-up id 3, 4 or 5 by applyPowerUp, and to 2 by a wreck in handleEvent.
     */
    int mode;
    int speed;
    int targetSpeed;
    int shapeIndex;
    public int lapProgress;
    boolean active;
    /**
     * runAI state: 1 drives the route, 2 steers away and slows after a hit, 3 sets input once and
     * moves to 4, 4 waits for advancePhase, 5 deactivates once longitudinalForce is zero.
     */
    int state;
    /**
     * Written only through setHealth, which skips kind 4. When handleEvent sees it at or below
     * zero, the hit becomes a wreck.
     */
    int hits;
    boolean isFinished;
    /**
     * Sub-position within the current route row, in 2048 units per row. moveAlongRoute carries it
     * into position so that it normally ends in 0..2047.
     */
    int bumpY;
    /**
     * Set to 1 by the first wreck so that a wreck launches the car only once. emitSmoke adds 100
     * to it to size the smoke effect.
     */
    int airTime;
    int apexSpeed;
    int brakeDistance;
    int longitudinalForce;
    /**
     * Set by handleEvent on every accepted hit. runAI consumes it, switching to state 3 if
     * altFrame is set and to state 2 otherwise.
     */
    boolean blocked;
    /**
     * Cooldown after a hit; while it is positive, handleEvent ignores further hits. updateCooldown
     * decrements it by the frame delta.
     */
    int blockCount;
    /**
     * Wreck flag, set only by hitType 0. It blocks further hits and selects the wrecked branch of
     * updateCooldown.
     */
    boolean altFrame;
    int lane2;
    /**
     * Ordered lane ids of the planned route. segmentTurn is the index of the lane currently
     * driven.
     */
    int[] segmentLengths;
    int segmentTurn;
    boolean hitFlag;
    int direction;
    boolean flipped;
    int axisIndex;
    /**
     * Cleared by updateCooldown when the cooldown of a car other than kind 0 ends.
     */
    int checkpointTime;
    int lastPosB;
    int gapAhead;
    int gapBehind;
    int offsetX;
    /**
     * offsetX, distance and moveDist are moved together by shiftLateral.
     */
    int distance;
    int moveDist;
    /**
     * Route row index within lane2. Values below 0 (down to -10) and at or above rowCounts are the
     * region past the ends of the lane, where lane and track changes happen.
     */
    int position;
    /**
     * Stores the row at which a crossing was last handled, so that moveAlongRoute can tell when
     * the car has moved on to another row.
     */
    int blockTimer;
    /**
     * Rows left to the end of the planned route, recomputed in moveAlongRoute.
     */
    int collisionCounter;
    int collisionTimer;
    public byte colorTint;
    int fuelCapacity;
    int accumulator;
    int bonusTimer;
    boolean bonusActive;
    int wearLevel;
    boolean isTuned;
    boolean airborne;
    boolean isBraking;
    boolean forcedStop = false;
    /**
     * Category compared against 0–4 throughout. Kind 0 drives the GameState camera, stats and
     * sounds; kind 2 despawns far from the player; kind 4 never stores hits.
     */
    int kind;

    void applyPowerUp(int n) {
        // Sets bit 32 of lastSlot when this vehicle is the player and layoutMode is 17.
        if (this == GameState.player && GameState.layoutMode == 17) {
            GameState.lastSlot |= 32;
        }
        SoundManager.playSound(13, 1, 1);
        this.mode = n;
        GameState.cursorX2 = TimingConstants.pauseSecA;
        // Queued before the mode-specific setup, so it runs for every power-up id, including ids
        // other than 3, 4 and 5.
        this.queueCommand(15, TuningConstants.hintDelay4, false, 7);
        // Each mode pairs a threshold (hintSpeed1–3) with a duration (hintDelay5–7). If targetSlot
        // falls short of the threshold, the duration is scaled by the ratio. For example, with
        // targetSlot at half of hintSpeed1, accumulator gets about half of hintDelay5.
        if (this.mode == 3) {
            GameState.bonusY = 250;
            GameState.setClipRect(1000, 0, 1, 3);
            if (GameState.targetSlot >= TuningConstants.hintSpeed1) {
                this.accumulator = TuningConstants.hintDelay5;
            } else {
                this.accumulator = TuningConstants.hintDelay5 * GameCanvas.toInt(GameState.targetSlot) / GameCanvas.toInt(TuningConstants.hintSpeed1);
            }
            // The full threshold is subtracted even when targetSlot was smaller. The clamp after
            // the branches keeps targetSlot from staying negative.
            GameState.targetSlot -= TuningConstants.hintSpeed1;
            // A locked bank adds a timed bonus of length hintDelay8 on top of the power-up.
            if (GameState.isLocked(GameState.bankIndex)) {
                this.bonusTimer = TuningConstants.hintDelay8;
                this.bonusActive = true;
            }
        } else if (this.mode == 4) {
            GameState.bonusY = 150;
            GameState.setClipRect(1000, 0, 1, 4);
            if (GameState.targetSlot >= TuningConstants.hintSpeed2) {
                this.accumulator = TuningConstants.hintDelay6;
            } else {
                this.accumulator = TuningConstants.hintDelay6 * GameCanvas.toInt(GameState.targetSlot) / GameCanvas.toInt(TuningConstants.hintSpeed2);
            }
            GameState.targetSlot -= TuningConstants.hintSpeed2;
            if (GameState.isLocked(GameState.bankIndex)) {
                this.bonusTimer = TuningConstants.hintDelay8;
                this.bonusActive = true;
            }
        } else if (this.mode == 5) {
            GameState.bonusY = 150;
            GameState.setClipRect(1000, 0, 1, 4);
            if (GameState.targetSlot >= TuningConstants.hintSpeed3) {
                this.accumulator = TuningConstants.hintDelay7;
            } else {
                this.accumulator = TuningConstants.hintDelay7 * GameCanvas.toInt(GameState.targetSlot) / GameCanvas.toInt(TuningConstants.hintSpeed3);
            }
            GameState.targetSlot -= TuningConstants.hintSpeed3;
            if (GameState.isLocked(GameState.bankIndex)) {
                this.bonusTimer = TuningConstants.hintDelay8;
                this.bonusActive = true;
            }
        }
        if (GameState.targetSlot < 0) {
            GameState.targetSlot = 0;
        }
    }

    /**
     * The reload period depends on the sign of shapeIndex: hintPause6 for zero, hintPause7 when
     * sign returns 1, and hintPause8 otherwise.
     */
    void tickTurnTimer(int n) {
        baseSpeed -= n;
        if (baseSpeed <= 0) {
            speedLimit = GameCanvas.randomRange(-1, 2);
            if (this.shapeIndex == 0) {
                baseSpeed += TuningConstants.hintPause6;
            } else if (GameCanvas.sign(this.shapeIndex) == 1) {
                baseSpeed += TuningConstants.hintPause7;
            } else {
                baseSpeed += TuningConstants.hintPause8;
            }
        }
    }

    void emitSmoke(int n) {
        // Smoke is produced only at speeds of 50 or less. Faster cars leave the countdown
        // untouched.
        int n2 = this.getSpeed() * 100 / 100;
        if (n2 <= 50) {
            if (this.lapProgress > 0) {
                this.lapProgress -= n;
            }
            // Checked again after the decrement, so a countdown that is already at zero emits on
            // every call until it is reloaded.
            if (this.lapProgress <= 0) {
                int n3 = this.airTime + 100;
                // Slower cars (30 or less) pass 4 instead of 3 to spawnEffect.
                int n4 = n2 > 30 ? 3 : 4;
                GameState.spawnEffect(this.lane2, this.position, this.collisionTimer - this.gapAhead + GameCanvas.randomRange(-20, 21), 0 + (this.bumpY + this.frameData[12] * 3 / 4), n3, 0, 0, 17066, TuningConstants.hintPause16, n4, 0, TuningConstants.hintPause16, 5688, 1, false, 3);
                // The next interval interpolates from hintPause14 at speed 0 to hintPause15 at
                // speed 50, because speed*100/5000 is speed/50. For example, at speed 25 it is
                // halfway between the two.
                this.lapProgress = TuningConstants.hintPause14 + (TuningConstants.hintPause15 - TuningConstants.hintPause14) * this.getSpeed() * 100 / 5000;
            }
        }
    }

    public void applyUpgrade(int n) {
        // bankData[n] is the purchased level, with 0 meaning none. Level L reads row L-1 of
        // shapeData[n]. Columns 3–8 feed fuel (converted to fixed point), steering, grip, brake
        // percent, engine and wear.
        if (GameState.bankData[n] > 0) {
            int n2 = GameState.bankData[n] - 1;
            this.fuelCapacity += GameCanvas.toFixed(GameState.shapeData[n][n2][3]);
            this.wearLevel += GameState.shapeData[n][n2][8];
            // Column 6 is a percentage bonus; for example, 20 turns a brakeRate of 50 into 60.
            this.brakeRate = this.brakeRate * (GameState.shapeData[n][n2][6] + 100) / 100;
            this.scaleSteering(GameState.shapeData[n][n2][4]);
            this.scaleGrip(GameState.shapeData[n][n2][5]);
            this.scaleEngine(GameState.shapeData[n][n2][7]);
        }
    }

    void steerToward(int n) {
        // Picks a target 300 units beyond the edge on the far side from the player: beyond
        // rightEdge if the player is to the lower side of this car, otherwise beyond leftEdge. n2
        // is the remaining lateral gap to that target.
        int n2 = (GameState.player.collisionTimer - this.collisionTimer < 0 ? this.rightEdge() + 300 : this.leftEdge() - 300) - this.collisionTimer;
        int n3 = GameCanvas.angleIndex(n << 2, 0);
        // Converts the gap to a step using a trig-table factor looked up from n*4, then scales the
        // step by n again before adding it to collisionTimer.
        int n4 = 0 + GameCanvas.toInt(n2 * GameCanvas.mulFixed(n3, GameCanvas.trigTable));
        int n5 = this.collisionTimer;
        this.collisionTimer = n5 + GameCanvas.toInt(n4 * n);
    }

    void runAI(final int n) {
        if (this.active) {
            // Registration happens every frame while the car is active, before any state logic.
            GameState.registerVehicle(this);
            if (this.blocked) {
                if (this.altFrame) {
                    this.state = 3;
                } else {
                    this.state = 2;
                }
                this.blocked = false;
            }
            this.updateAnimation(n);
            switch (this.state) {
                case 1: {
                    // Applies only in the stop zone rows rowCounts+5 to rowCounts+8, just past the
                    // end of the lane.
                    if (!this.isBraking && this.position >= GameState.rowCounts[this.lane2] + 5 && this.position <= GameState.rowCounts[this.lane2] + 10 - 2) {
                        // When blinkOn is true, cars on the player's axis (same or opposite
                        // direction) must stop; when it is false, cars on the crossing axis must
                        // stop. The other cars keep at least hintSpeedKmh3.
                        if ((GameState.blinkOn && (this.direction == GameState.player.direction % 4 || this.direction == (GameState.player.direction + 2) % 4)) || (!GameState.blinkOn && (this.direction == (GameState.player.direction + 1) % 4 || this.direction == (GameState.player.direction + 3) % 4))) {
                            this.speed -= TuningConstants.hintSpeedKmh9;
                            // Stops outright when one more step would reach zero or at the last
                            // stop row, so the car cannot go past the line.
                            if (this.speed <= TuningConstants.hintSpeedKmh9 || this.position == GameState.rowCounts[this.lane2] + 10 - 2) {
                                this.speed = 0;
                            }
                            this.targetSpeed = this.speed;
                        } else if (this.targetSpeed < TuningConstants.hintSpeedKmh3) {
                            this.targetSpeed = TuningConstants.hintSpeedKmh3;
                        }
                        // Keeps the car at least twice its half-width inside both edges while it
                        // is in the stop zone.
                        final int n2 = this.frameData[6] << 1;
                        if (this.collisionTimer > this.rightEdge() - n2) {
                            this.collisionTimer = this.rightEdge() - n2;
                        } else if (this.collisionTimer < this.leftEdge() + n2) {
                            this.collisionTimer = n2 + this.leftEdge();
                        }
                    }
                    this.updateRouting();
                    break;
                }
                case 2: {
                    if (this.speed > 0) {
                        this.steerToward(n);
                        // Decelerates the target by hintSpeedKmh9 per frame while steering aside,
                        // with a floor at 0.
                        if (this.targetSpeed >= TuningConstants.hintSpeedKmh9) {
                            this.targetSpeed -= TuningConstants.hintSpeedKmh9;
                        } else {
                            this.targetSpeed = 0;
                        }
                        this.updateRouting();
                        break;
                    }
                    break;
                }
                case 3: {
                    // Runs once on entering the wreck sequence; the switch then continues into
                    // state 4 in the same frame.
                    this.setInput(false, true, false);
                    this.state = 4;
                }
                // falls through
                case 4: {
                    if (this.advancePhase(n)) {
                        this.state = 5;
                        break;
                    }
                    break;
                }
                case 5: {
                    if (this.longitudinalForce == 0) {
                        this.active = false;
                        break;
                    }
                    break;
                }
            }
            this.update(n);
            final int rankAgainst = GameState.player.rankAgainst(this);
            // A kind 2 car is dropped once the player's rankAgainst for it is outside ±25076.
            if (this.kind == 2 && (rankAgainst < -25076 || rankAgainst > 25076)) {
                this.active = false;
            }
            // Collides with the active boss when it is flipped differently from the player, or
            // when it is in the player's lane at or ahead of the player's position.
            if (GameState.boss != null && GameState.boss.active && (GameState.boss.flipped != GameState.player.flipped || (GameState.boss.lane2 == GameState.player.lane2 && GameState.boss.position >= GameState.player.position))) {
                this.collideWith(GameState.boss, false);
            }
            // Collisions with other actors are tested only while the player's rankAgainst for this
            // car is between frameData[12] and 24576.
            if (rankAgainst >= GameState.player.frameData[12] && rankAgainst <= 24576) {
                for (int i = 0; i < GameState.aiCount; ++i) {
                    if (GameState.actors[i] != null) {
                        this.collideWith(GameState.actors[i], false);
                    }
                }
            }
            if (this.state < 3) {
                final int n3 = this.collisionTimer - this.frameData[6];
                final int n4 = this.collisionTimer + this.frameData[6];
                final int rankAgainst2 = GameState.player.rankAgainst(this);
                final boolean airborne = GameState.player.airborne;
                // Marks the player airborne while this car is within 0..6144 by rankAgainst, the
                // player is inside this car's width, and the player is faster than 2 km/h (the
                // *10/36 factor converts km/h to m/s). lastTime is set only on the frame the flag
                // first becomes true.
                if (rankAgainst2 >= 0 && rankAgainst2 <= 6144 && GameState.player.collisionTimer >= n3 && GameState.player.collisionTimer <= n4 && GameState.player.speed > GameCanvas.toFixed(2) * 10 / 36) {
                    GameState.player.airborne = true;
                    if (!airborne) {
                        GameState.lastTime = GameCanvas.hitSound;
                    }
                }
            }
        } else if (GameState.isActive) {
            // While inactive, this car counts down the shared shootCooldown and respawns.
            // fireToggle alternates between respawns, and the value before the flip is passed in.
            GameState.shootCooldown -= n;
            if (GameState.shootCooldown <= 0) {
                GameState.shootCooldown = TimingConstants.pauseSecD;
                final boolean fireToggle = GameState.fireToggle;
                GameState.fireToggle = !GameState.fireToggle;
                this.respawn(fireToggle);
            }
        }
    }

    void moveAlongRoute(final int n) {
        if (GameState.cameraMode2 < 0) {
            int n2 = 0;
            // On lane rows the per-row noteBytes value is added to the speed term; past the lane
            // ends only -gapBehind drives the motion.
            if (this.position >= 0 && this.position < GameState.rowCounts[this.lane2] && GameState.cameraMode2 < 0) {
                n2 = GameCanvas.toInt(GameCanvas.fixedScale(-this.gapBehind + GameState.noteBytes[GameState.entityOffset[this.lane2] + this.position]) * n);
            } else {
                n2 = GameCanvas.toInt(GameCanvas.fixedScale(-this.gapBehind) * n);
            }
            // A move is rejected if it would need a row below -10. An equivalent check in the
            // backward loop returns early as well.
            if (this.bumpY + n2 >= 0 || this.position - 1 >= -10) {
                this.bumpY += n2;
                if (this.kind == 0) {
                    GameState.adjustStat(6, GameCanvas.sign(n2));
                }
                // Each route position step spans 2048 sub-units
                while (this.bumpY >= 2048) {
                    if (this.kind == 0 && this.position >= 0 && this.position < GameState.rowCounts[this.lane2]) {
                        if (GameState.cameraMode2 < 0) {
                            GameState.cameraStart += GameState.noteBytes[GameState.entityOffset[this.lane2] + this.position];
                        }
                        GameState.scrollOffsetB += GameState.noteVelocities[GameState.entityOffset[this.lane2] + this.position];
                    }
                    this.bumpY -= 2048;
                    ++this.position;
                }
                while (this.bumpY < 0) {
                    if (this.position - 1 < -10) {
                        return;
                    }
                    this.bumpY += 2048;
                    --this.position;
                    if (this.kind == 0 && this.position >= 0 && this.position < GameState.rowCounts[this.lane2]) {
                        if (GameState.cameraMode2 < 0) {
                            GameState.cameraStart -= GameState.noteBytes[GameState.entityOffset[this.lane2] + this.position];
                        }
                        GameState.scrollOffsetB -= GameState.noteVelocities[GameState.entityOffset[this.lane2] + this.position];
                    }
                }
                this.forcedStop = false;
                // Exit orientation for axisIndex and lane2, turned by two quarters once the car is
                // on or beyond the start of the lane.
                final int n3 = (getOrientationExit(this.axisIndex, this.lane2) + ((this.position < 0) ? 0 : 2)) % 4;
                int n4;
                // Heading passed to updateTurnDecision: for kind 0 it comes from the exit
                // orientation or GameState.rotation, for other kinds from direction.
                if (this.kind == 0) {
                    if (GameState.cameraMode2 >= 0) {
                        n4 = (n3 - 1) * -512;
                    } else {
                        n4 = GameState.rotation;
                    }
                } else {
                    n4 = 512 - this.direction * 512;
                }
                final boolean[] laneBlocked = Vehicle.laneBlocked;
                for (int i = 0; i < 4; ++i) {
                    laneBlocked[i] = false;
                    if (GameState.hasGateFlag(this.axisIndex, i)) {
                        laneBlocked[i] = true;
                    }
                }
                this.updateTurnDecision(n3, n4, laneBlocked);
                if (this.kind == 0 && GameState.cameraMode2 < 0) {
                    // hitFlag is cleared once the car has left the row recorded in blockTimer and
                    // is within six rows of the lane.
                    if (this.hitFlag && this.blockTimer != this.position && this.position >= -6 && this.position < GameState.rowCounts[this.lane2] + 6) {
                        this.hitFlag = false;
                    }
                    // Flushes the route once when the car first reaches the middle row of the
                    // lane.
                    if (this.blockTimer != this.position && this.position == GameState.rowCounts[this.lane2] >> 1) {
                        GameState.flushRoute();
                    }
                    if (this.position >= 0 && this.position < GameState.rowCounts[this.lane2]) {
                        // After a route change, switches to the corner track for the travel
                        // direction. Angles are rebased by subtracting cameraStart so they stay
                        // relative to the new track, and cameraStart restarts at 0.
                        if (this.position >= 1 && GameState.routeChanged) {
                            byte b;
                            if (this.flipped) {
                                b = GameState.cornerTypesB[this.lane2];
                            } else {
                                b = GameState.cornerTypesA[this.lane2];
                            }
                            if (GameState.currentTrack != b) {
                                GameState.resetVertexBuffer();
                                GameState.setTrack(b, true);
                                GameState.targetAngle = GameState.normalizeAngle(GameState.targetAngle - GameState.cameraStart);
                                GameState.currentAngle = GameState.normalizeAngle(GameState.currentAngle - GameState.cameraStart);
                                this.offsetX = GameState.normalizeAngle(this.offsetX - GameState.cameraStart);
                                this.moveDist = GameState.normalizeAngle(this.moveDist - GameState.cameraStart);
                                GameState.cameraStart = 0;
                                GameState.isReady = false;
                                GameState.routeChanged = false;
                            }
                        }
                    } else {
                        int n5 = 0;
                        // Past the lane ends, rows are counted from base -10 before the lane and
                        // base rowCounts+10 after it.
                        final int n6 = GameState.rowCounts[this.lane2] + 10;
                        if (!GameState.isReady) {
                            // On a turn beyond ±256, longitudinal and lateral coordinates swap.
                            // For example, position -5 with bumpY 1000 gives n7 = 5*2048+1000 =
                            // 11240. A collisionTimer of -3000 then gives position -9 and bumpY
                            // 952, and collisionTimer becomes 11240.
                            if (GameState.angleA > 256) {
                                this.offsetX -= 512;
                                this.moveDist -= 512;
                                GameState.targetAngle -= 512;
                                final int n7 = (this.position - ((this.position < 0) ? -10 : n6)) * 2048 + this.bumpY;
                                final int n8 = -this.collisionTimer;
                                this.position = ((this.position < 0) ? -10 : n6) + n8 / 2048;
                                this.bumpY = n8 % 2048;
                                // Java's % keeps the dividend's sign, so a negative lateral value
                                // is renormalised here. For example, -1000 becomes bumpY 1048 at
                                // one row lower.
                                while (this.bumpY < 0) {
                                    this.bumpY += 2048;
                                    --this.position;
                                }
                                this.blockTimer = this.position;
                                this.collisionTimer = n7;
                                GameState.isReady = true;
                                this.hitFlag = true;
                                clearTapFlags();
                                GameState.stateFlags &= ~0x800;
                                GameState.tickCount = 0;
                            } else if (GameState.angleA < -256) {
                                this.offsetX += 512;
                                this.moveDist += 512;
                                GameState.targetAngle += 512;
                                // Mirror of the branch above for the opposite turn: the lateral
                                // value is used unnegated and the longitudinal offset is negated.
                                final int n9 = -((this.position - ((this.position < 0) ? -10 : n6)) * 2048 + this.bumpY);
                                final int n10 = this.collisionTimer;
                                this.position = ((this.position < 0) ? -10 : n6) + n10 / 2048;
                                this.bumpY = n10 % 2048;
                                while (this.bumpY < 0) {
                                    this.bumpY += 2048;
                                    --this.position;
                                }
                                this.blockTimer = this.position;
                                this.collisionTimer = n9;
                                GameState.isReady = true;
                                this.hitFlag = true;
                                clearTapFlags();
                                GameState.stateFlags &= ~0x800;
                                GameState.tickCount = 0;
                            }
                        }
                        // Running past rowCounts+11 wraps the car to row -8, with blockTimer one
                        // row behind.
                        if (this.position > GameState.rowCounts[this.lane2] + 11) {
                            this.blockTimer = (this.position = -8) - 1;
                        } else if (this.position <= -11) {
                            // Rotation is split into four sectors that choose an edge in
                            // edgeTable. 255 means there is no connection, and the lane stays as
                            // it is.
                            if (GameState.rotation > 256 && GameState.rotation <= 768) {
                                n5 = 2;
                                this.flipped = true;
                            } else if (GameState.rotation > -256 && GameState.rotation <= 256) {
                                n5 = 3;
                                this.flipped = false;
                            } else if (GameState.rotation > -768 && GameState.rotation <= -256) {
                                n5 = 0;
                                this.flipped = false;
                            } else if ((GameState.rotation > -1280 && GameState.rotation <= -768) || (GameState.rotation > 768 && GameState.rotation <= 1280)) {
                                n5 = 1;
                                this.flipped = true;
                            }
                            if (GameState.edgeTable[GameState.currentTrack][n5] != 255) {
                                this.direction = (n5 + 2) % 4;
                                final int n11 = GameState.edgeTable[GameState.currentTrack][n5];
                                if (n11 != this.lane2) {
                                    this.lane2 = n11;
                                    this.hitFlag = true;
                                    this.clearTapFlags();
                                    if (this.position < 0) {
                                        // A negative row is remapped to count back from
                                        // rowCounts+20 in the new lane. blockTimer goes one row
                                        // behind in the direction of travel.
                                        this.position = GameState.rowCounts[this.lane2] + 20 + this.position;
                                        if (this.speed > 0) {
                                            this.blockTimer = this.position - 1;
                                        } else {
                                            this.blockTimer = this.position + 1;
                                        }
                                    }
                                    GameState.resetVertexBuffer();
                                    GameState.setTrack(GameState.currentTrack, false);
                                }
                            }
                        }
                        if (this.position < 0) {
                            // When reversing, the opposite corner type (B instead of A) is chosen,
                            // and trackBase is reset before setTrack.
                            if (this.speed < 0) {
                                byte b2;
                                if (this.flipped) {
                                    b2 = GameState.cornerTypesA[this.lane2];
                                } else {
                                    b2 = GameState.cornerTypesB[this.lane2];
                                }
                                if (b2 != GameState.currentTrack) {
                                    GameState.trackBase = 0;
                                    GameState.resetVertexBuffer();
                                    GameState.setTrack(b2, false);
                                }
                            }
                            // These sectors map to edges shifted by two from the branch above;
                            // direction takes the edge itself rather than its opposite.
                            if (GameState.rotation > 256 && GameState.rotation <= 768) {
                                this.flipped = true;
                                n5 = 0;
                            } else if (GameState.rotation > -256 && GameState.rotation <= 256) {
                                n5 = 1;
                                this.flipped = false;
                            } else if (GameState.rotation > -768 && GameState.rotation <= -256) {
                                n5 = 2;
                                this.flipped = false;
                            } else if ((GameState.rotation > -1280 && GameState.rotation <= -768) || (GameState.rotation > 768 && GameState.rotation <= 1280)) {
                                n5 = 3;
                                this.flipped = true;
                            }
                            if (GameState.edgeTable[GameState.currentTrack][n5] != 255) {
                                GameState.routeChanged = true;
                                this.direction = n5;
                                final int n12 = GameState.edgeTable[GameState.currentTrack][n5];
                                if (n12 != this.lane2) {
                                    this.lane2 = n12;
                                    this.hitFlag = true;
                                    this.clearTapFlags();
                                    // Mirrors the segment when the new lane's flip differs from
                                    // this car's, then rebuilds segment lengths for the lane.
                                    if (this.flipped != GameState.entityFlipped[this.lane2]) {
                                        this.mirrorSegment();
                                    }
                                    GameState.buildSegmentLengths(this.lane2);
                                    GameState.resetVertexBuffer();
                                    GameState.setTrack(GameState.currentTrack, false);
                                }
                            }
                        }
                    }
                }
                this.updateTrackTransition();
                if (this.segmentLengths != null && this.segmentLengths.length > 0) {
                    // Advances segmentTurn only when lane2 has become exactly the next planned
                    // lane.
                    if (this.lane2 != this.segmentLengths[this.segmentTurn] && this.segmentTurn < this.segmentLengths.length - 1 && this.lane2 == this.segmentLengths[this.segmentTurn + 1]) {
                        ++this.segmentTurn;
                    }
                    for (int j = this.segmentTurn; j < this.segmentLengths.length; ++j) {
                        final int n13 = this.segmentLengths[j];
                        if (j == this.segmentTurn) {
                            // For example, with the current lane at 30 rows and position 12, 28
                            // rows remain; a next lane of 40 rows adds 60 (its rows plus 20),
                            // giving 88.
                            this.collisionCounter = GameState.rowCounts[n13] + 10 - this.position;
                        } else {
                            final int collisionCounter = this.collisionCounter;
                            this.collisionCounter = GameState.rowCounts[n13] + 20 + collisionCounter;
                        }
                    }
                }
            }
        }
    }

    void setHealth(final int hits) {
        // Hits are frozen while colorTint is positive or cameraMode2 is non-negative.
        if (this.colorTint > 0 || GameState.cameraMode2 >= 0) {
            return;
        }
        if (this.getSpeed() > 0 && hits <= 0 && this.kind == 3) {
        }
        if (this.kind == 0) {
            // For kind 0, any loss is reported to stat 8 as a negative delta, and setTargetAngle
            // receives 100 minus the new value along with whether it dropped.
            final int n = this.hits * 100 / 100;
            final int n2 = hits * 100 / 100;
            if (n2 < n) {
                GameState.adjustStat(8, n2 - n);
            }
            GameState.setTargetAngle(100 - n2, hits < this.hits);
        }
        if (this.kind != 4) {
            this.hits = hits;
        }
    }

    void takeDamage(final int n) {
        // Kind 1 cars take no damage in layoutMode 7 or 3.
        if (this.kind == 1 && (GameState.layoutMode == 7 || GameState.layoutMode == 3)) {
            return;
        }
        // The new hits value is derived from getSpeed() minus n, not from hits.
        this.setHealth(this.getSpeed() - n);
    }

    void shiftLateral(final int n) {
        this.offsetX += n;
        this.distance += n;
        this.moveDist += n;
    }

    int calcPayout(final int n) {
        int n2 = 0;
        for (int i = 0; i < this.speedSteps.length; ++i) {
            // Threshold is 100 km/h in fixed point. Each full step adds gripTable[i] reduced by n
            // percent, and the step that reaches the threshold adds only the part below it. For
            // example, with n=20 and grip 50, a full step adds 40, and a step whose threshold lies
            // halfway adds 20.
            if (this.speedSteps[i] >= GameCanvas.toFixed(100) * 10 / 36) {
                n2 += this.gripTable[i] * (100 - n) / 100 * (GameCanvas.toFixed(100) * 10 / 36 - this.speedSteps[i - 1]) / (this.speedSteps[i] - this.speedSteps[i - 1]);
                break;
            }
            n2 += this.gripTable[i] * (100 - n) / 100;
        }
        return GameCanvas.toInt(n2 * 1000);
    }

    void addEffect(final int n, final int n2, final int n3, final boolean b) {
        // All positive ring slots decay by n on every call, whether or not b requests a new entry.
        for (int i = 0; i < 5; ++i) {
            if (Vehicle.laneSpeeds[i] > 0) {
                final int[] laneSpeeds = Vehicle.laneSpeeds;
                final int n4 = i;
                laneSpeeds[n4] -= n;
            }
        }
        if (b) {
            if (Vehicle.laneIndex > 0) {
                Vehicle.laneIndex -= n;
            }
            if (Vehicle.laneIndex <= 0) {
                // Fill the next slot of the five-entry ring buffer
                Vehicle.laneSpeeds[Vehicle.laneMax] = n2;
                Vehicle.laneOffsets[Vehicle.laneMax] = n2;
                // The gap until the next write is hintPause12. laneTimes gets apexSpeed with
                // random jitter of ±n3.
                Vehicle.laneIndex = TuningConstants.hintPause12;
                Vehicle.laneTimes[Vehicle.laneMax] = this.apexSpeed + GameCanvas.randomRange(-n3, n3 + 1);
                Vehicle.laneScores[Vehicle.laneMax] = this.brakeDistance;
                Vehicle.laneMax = (Vehicle.laneMax + 1) % 5;
            }
        }
    }

    void handleEvent(int hitType, final int n, boolean applyDamage) {
        // While wrecked or cooling down, further hits are ignored completely.
        if (this.altFrame || this.blockCount > 0) {
            return;
        }
        if (this == GameState.player) {
            GameState.onPlayerCollision();
            GameState.keyHeld = true;
        }
        // These layout modes never apply damage; mode 5 skips it only for hitType 9.
        if (GameState.layoutMode == 16 || GameState.layoutMode == 7 || (GameState.layoutMode == 5 && hitType == 9) || GameState.layoutMode == 10) {
            applyDamage = false;
        }
        if (applyDamage) {
            int n2;
            // Side hits (1, 2, 10 and 11) cost the base iconSizes value; other hits cost a third
            // more. For example, a base of 9 becomes 12. Kind 0 pays half in modes 9 and 18, and
            // the cost is at least 1.
            if (hitType == 1 || hitType == 2 || hitType == 10 || hitType == 11) {
                n2 = GameState.iconSizes[hitType];
            } else {
                n2 = GameState.iconSizes[hitType] * 4 / 3;
            }
            if (this.kind == 0 && (GameState.layoutMode == 9 || GameState.layoutMode == 18)) {
                n2 /= 2;
            }
            if (n2 <= 0) {
                n2 = 1;
            }
            if (!this.isFinished) {
                this.takeDamage(n2);
                if (this.hits <= 0) {
                    // Damage that leaves no hits turns the event into a wreck (case 0).
                    hitType = 0;
                }
            }
        }
        this.blocked = true;
        this.altFrame = false;
        int n3 = 16;
        // In layoutMode 10, each hit on kind 0 counts toward the level target, and reaching
        // levelTimes ends the level.
        if (!GameState.levelComplete && this.kind == 0 && GameState.layoutMode == 10) {
            ++GameState.meterValue;
            if (GameState.meterValue >= GameState.levelTimes[GameState.activeUnitIndex]) {
                GameState.isFinalStage = true;
                GameState.levelComplete = true;
                GameState.coinCount2 = 4;
                GameState.introDuration = 4;
            }
        }
        try {
            if (this.kind == 0) {
                if (GameState.entityType[GameState.activeUnitIndex] == 23 && GameState.comboCount < 0 && !GameState.levelComplete) {
                    GameState.resetTimer();
                    SoundManager.playSound(26, 1, 1);
                } else {
                    SoundManager.playSound(((hitType == 10 || hitType == 11) ? 17 : n3), 1, 1);
                }
            }
        } catch (Exception ex) {}
        boolean b2;
        // Tuned kind 1 cars in modes 16 and 18 skip the speed penalties of hits 6, 8 and 9.
        if (this.kind == 1 && this.isTuned && (GameState.layoutMode == 16 || GameState.layoutMode == 18)) {
            b2 = false;
        } else {
            b2 = true;
        }
        switch (hitType) {
            case 0: {
                // Wreck: blockCount gets hintLength, accumulated power-up and bonus state is
                // cleared, and mode becomes 2.
                this.altFrame = true;
                this.blockCount = TuningConstants.hintLength;
                if (this.airTime == 0 && (GameState.screenId != 88 || GameState.currentSequenceId != 45)) {
                    this.longitudinalForce = GameCanvas.toFixed(GameCanvas.randomRange(600, 1000));
                    this.airTime = 1;
                }
                this.accumulator = 0;
                this.mode = 2;
                this.bonusTimer = 0;
                this.bonusActive = false;
                if (this.kind == 0) {
                    GameState.cursorX2 = TimingConstants.pauseSecA;
                    GameState.setClipRect(1000, 1, 1, 5);
                    try {
                        SoundManager.playSound(17, 1, 1);
                    } catch (Exception ex2) {}
                    break;
                }
                this.setHealth(0);
                break;
            }
            case 11:
            // Types 2 and 11 push one way and 1 and 10 push the other way with the same logic.
            // Kind 0 reanchors offsetX to cameraStart inside the lane. Past the lane ends, only
            // types 10 and 11 still shift.
            case 2: {
                if (this.kind == 0) {
                    this.queueCommand(5, TuningConstants.hintPause4 / 2, false, 9);
                    GameState.setClipRect(500, 1, 0, 3);
                    if (this.position > -8 && this.position < GameState.rowCounts[this.lane2] + 10 - 2) {
                        this.offsetX = GameState.cameraStart;
                        this.lastPosB = 0;
                        this.shiftLateral(20);
                    } else {
                        GameCanvas.debugLog("Right collision in intersection !");
                        if (hitType == 11) {
                            this.shiftLateral(20);
                        }
                    }
                } else {
                    if (this.position >= 0 && this.position < GameState.rowCounts[this.lane2]) {
                        final int n4 = GameState.tileFlags[this.lane2][this.position] & 0xF;
                    }
                    // Other kinds are pushed 32 (kind 3) or 64 units while offsetX is below 107,
                    // and are also nudged 10 units from the edge.
                    if (this.collisionTimer - 10 > this.leftEdge()) {
                        if (this.kind == 3) {
                            if (this.offsetX < 107) {
                                this.shiftLateral(32);
                            }
                        } else if (this.offsetX < 107) {
                            this.shiftLateral(64);
                        }
                        this.collisionTimer -= 10;
                    }
                }
                this.blockCount = TuningConstants.hintPause4;
                break;
            }
            case 10:
            case 1: {
                if (this.kind == 0) {
                    this.queueCommand(4, TuningConstants.hintPause4 / 2, false, 9);
                    GameState.setClipRect(500, 1, 0, 3);
                    if (this.position > -8 && this.position < GameState.rowCounts[this.lane2] + 10 - 2) {
                        this.offsetX = GameState.cameraStart;
                        this.lastPosB = 0;
                        this.shiftLateral(-20);
                    } else {
                        GameCanvas.debugLog("Left collision in intersection !");
                        if (hitType == 10) {
                            this.shiftLateral(-20);
                        }
                    }
                } else {
                    if (this.position >= 0 && this.position < GameState.rowCounts[this.lane2]) {
                        final int n5 = GameState.tileFlags[this.lane2][this.position] & 0xF;
                    }
                    if (this.collisionTimer + 10 < this.rightEdge()) {
                        if (this.kind == 3) {
                            if (this.offsetX > -107) {
                                this.shiftLateral(-32);
                            }
                        } else if (this.offsetX > -107) {
                            this.shiftLateral(-64);
                        }
                        this.collisionTimer += 10;
                    }
                }
                this.blockCount = TuningConstants.hintPause4;
                break;
            }
            case 3: {
                if (this.kind == 0) {
                    GameState.setClipRect(400, 1, 0, 3);
                }
                // Type 3 adds a sixth of n to speed.
                this.speed += n / 6;
                this.blockCount = TuningConstants.hintPause4;
                break;
            }
            case 8: {
                if (this.kind == 0) {
                    GameState.setClipRect(800, 1, 1, 5);
                }
                if (b2) {
                    this.speed = this.speed * 2 / 3;
                }
                this.blockCount = TuningConstants.hintPause4;
                break;
            }
            case 6: {
                if (this.kind == 0) {
                    GameState.setClipRect(500, 1, 0, 3);
                } else if (b2) {
                    this.speed = this.speed * 5 / 6;
                }
                this.blockCount = TuningConstants.hintPause4;
                break;
            }
            case 9: {
                if (this.kind == 0) {
                    GameState.setClipRect(800, 1, 0, 5);
                }
                if (b2) {
                    // For example, a speed of 100 drops to 60 on a type 9 hit.
                    this.speed = this.speed * 3 / 5;
                }
                this.blockCount = TuningConstants.hintPause4;
                break;
            }
            default: {
                this.blockCount = TuningConstants.hintPause4;
                break;
            }
        }
    }

    void updateCooldown(final int n) {
        if (GameState.cameraMode2 >= 0) {
            return;
        }
        // Normal cooldown: when it expires, blocked is cleared, and cars other than kind 0 reset
        // checkpointTime.
        if (!this.altFrame) {
            if (this.blockCount > 0) {
                this.blockCount -= n;
                if (this.blockCount <= 0) {
                    this.blocked = false;
                    if (this.kind != 0) {
                        this.checkpointTime = 0;
                    }
                }
            }
        } else {
            if (this.blockCount > n) {
                this.blockCount -= n;
            } else {
                this.blockCount = 0;
                this.blocked = false;
            }
            if (this.kind == 0) {
                // While wrecked, kind 0 speed decays toward 0 by a trig-derived fraction of n*3/2.
                // Once it falls under 10 km/h and the car is grounded with the cooldown over,
                // event 83/84 is shown.
                this.speed += GameCanvas.toInt((GameCanvas.mulFixed(GameCanvas.angleIndex(n * 3 >> 1, 0), GameCanvas.trigTable) * (0 - this.speed)));
                if (!GameState.eventsBlocked && this.speed < (10 << 12) * 10 / 36 && this.airTime == 0 && this.blockCount == 0 && !GameState.levelComplete) {
                    GameState.loadedCount = TimingConstants.pauseSecC;
                    GameState.showEvent(83, 84);
                }
            }
            // The wreck flags are cleared once the player's rankAgainst for this car drops below
            // -2048.
            if (GameState.player.rankAgainst(this) < -2048) {
                this.blocked = false;
                this.altFrame = false;
            }
        }
    }

    static {
        // Allocates the shared five-slot ring buffers and the four-entry gate scratch array once
        // for all vehicles.
        Vehicle.laneSpeeds = new int[5];
        Vehicle.laneOffsets = new int[5];
        Vehicle.laneTimes = new int[5];
        Vehicle.laneScores = new int[5];
        Vehicle.laneIndex = 0;
        Vehicle.laneMax = 0;
        Vehicle.laneBlocked = new boolean[4];
    }
}
