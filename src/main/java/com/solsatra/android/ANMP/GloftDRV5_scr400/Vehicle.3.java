/*
 * Drives a companion vehicle that shadows the player's car. Each think tick it either waits on a
 * shared revive timer while inactive, or runs a small state machine: 2 tracks the player sideways,
 * 3 slows to a stop, and 5 through 7 play an exit sequence. While in the lower states it can also
 * set the player's airborne flag. render emits six particles at the vehicle, converted into the
 * player's orientation when the two face differently. The static aiTimer and attacking fields are
 * shared by every instance.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

final class Vehicle implements Actor2 {
    /**
     * Collects dt while the vehicle is inactive and is reset to 0 on revive and on every active
     * tick, so the wait restarts after each deactivation.
     */
    static int aiTimer;
    static boolean attacking;
    int airTime;
    int animState;
    short[] frameData;
    int gapSize;
    int bumpY;
    int collisionTimer;
    int driftAngle;
    int position;
    int speed;
    int targetSpeed;
    int lane2;
    int longitudinalForce;
    int state;
    int downforce;
    int blockCount;
    boolean active;
    boolean flipped;
    boolean altFrame;
    public int actionTimer;
    public int actionParam;
    public boolean actionFlag;
    public int animIndex;
    boolean airborne;
    int shapeIndex;
    int kind;

    void think(int dt) {
        // Without movement lock the vehicle is forced inactive every tick, so everything below
        // only runs while Game.moveLocked is set.
        if (!Game.moveLocked) {
            this.active = false;
            attacking = false;
        }
        if (!this.active) {
            if (Game.moveLocked) {
                if (Game.progressPercent >= 100) {
                    // Layout modes 9 and 18 take the wait from the active unit's clipFlagsC entry
                    // times 1000, for example 3 gives 3000. Other modes use Settings.stepLimitA.
                    int stepLimit = Game.layoutMode == 9 || Game.layoutMode == 18 ? Game.clipFlagsC[Game.activeUnitIndex] * 1000 : Settings.stepLimitA;
                    if (aiTimer < stepLimit) {
                        aiTimer += dt;
                    } else if (Game.player.position > -9 && Game.player.position < (Game.rowCounts[Game.player.lane2] + 10) - 1) {
                        reviveNear();
                        aiTimer = 0;
                    } else {
                        return;
                    }
                }
                Game.tickCount2 = Game.progressPercent;
                return;
            }
            return;
        }
        int gap = Game.player.gapSize;
        aiTimer = 0;
        // scan for the first active rival close to the player
        int ai = 0;
        while (true) {
            if (ai >= Game.actors.length) {
                break;
            } else if (Game.actors[ai] == null || Game.actors[ai].kind != 1 || !Game.actors[ai].active || Game.actors[ai].altFrame || Math.abs(Game.actors[ai].rankAgainst(Game.player)) >= 1000) {
                ai++;
            } else {
                break;
            }
        }
        // Keeps the vehicle in the player's lane by copying the target position whenever the lanes
        // differ.
        if (this.lane2 != Game.player.lane2) {
            copyTargetPosition();
        }
        // Zero or negative speed starts the exit sequence unless it is already in states 5 to 7.
        // Otherwise, progress below 100 forces the slowing state 3 every tick.
        if (getSpeed() <= 0 && this.state != 5 && this.state != 6 && this.state != 7) {
            attacking = false;
            this.state = 5;
        } else if (Game.progressPercent < 100) {
            attacking = false;
            this.state = 3;
        }
        switch (this.state) {
            case 2:
                // Aims 300 units to whichever side of the player the vehicle already occupies.
                // While driftAngle is nonnegative it counts down by dt and the offset widens to
                // 350.
                int targetX = this.collisionTimer > Game.player.collisionTimer ? Game.player.collisionTimer + 300 : Game.player.collisionTimer - 300;
                if (this.driftAngle >= 0) {
                    this.driftAngle -= dt;
                    targetX = this.collisionTimer > Game.player.collisionTimer ? Game.player.collisionTimer + 350 : Game.player.collisionTimer - 350;
                }
                // Moves one unit per tick toward the clamped target and snaps to it rather than
                // overshooting. While blockCount is positive, sideways movement is frozen and
                // driftAngle is reloaded from hintPause5.
                if (this.blockCount <= 0) {
                    int clampedX = clampPosX(targetX);
                    if (this.collisionTimer > clampedX) {
                        this.collisionTimer--;
                        if (this.collisionTimer < clampedX) {
                            this.collisionTimer = clampedX;
                        }
                    } else if (this.collisionTimer < clampedX) {
                        this.collisionTimer++;
                        if (this.collisionTimer > clampedX) {
                            this.collisionTimer = clampedX;
                        }
                    }
                }
                if (this.blockCount > 0) {
                    this.driftAngle = Actor2.hintPause5;
                }
                // Speed, position, bumpY and downforce are copied from the player around update,
                // so along the road this state stays locked to the player.
                this.speed = Game.player.speed;
                this.targetSpeed = this.speed;
                update(dt);
                this.position = Game.player.position;
                this.bumpY = Game.player.bumpY;
                this.downforce = Game.player.downforce;
                break;
            case 3:
                // Loses fromScaledUnits(20) of speed per tick. Once speed drops below zero it is
                // held at 0 and the vehicle goes inactive.
                this.speed -= Game.fromScaledUnits(20);
                update(dt);
                if (this.speed < 0) {
                    this.speed = 0;
                    this.active = false;
                    break;
                }
                break;
            case 5:
                // Input is set only once. The case then falls through into 6 on the same tick, and
                // advancePhase returning true moves to 7 and deactivates.
                setInput(true, true, true);
                this.state = 6;
            case 6:
                if (advancePhase(dt)) {
                    this.state = 7;
                    attacking = false;
                    this.active = false;
                }
                update(dt);
                break;
            case 7:
                // State 7 waits until longitudinalForce reaches zero before deactivating.
                if (this.longitudinalForce == 0) {
                    this.active = false;
                    break;
                }
                break;
        }
        // The player is marked airborne when it is 0 to 6144 ahead by rank and within frameData[6]
        // of this vehicle sideways. Its speed must also exceed scale(2)*10/36. lastTime is stamped
        // only when the flag goes from false to true.
        if (this.state < 4) {
            int laneMin = this.collisionTimer - this.frameData[6];
            int laneMax = this.frameData[6] + this.collisionTimer;
            int rank = Game.player.rankAgainst(this);
            boolean wasAirborne = Game.player.airborne;
            if (rank >= 0 && rank <= 6144 && Game.player.collisionTimer >= laneMin && Game.player.collisionTimer <= laneMax && Game.player.speed > (Utils.scale(2) * 10) / 36) {
                Game.player.airborne = true;
                if (!wasAirborne) {
                    Game.lastTime = Utils.currentTime;
                }
            }
        }
    }

    /**
     * Uses frameData[6] as a margin on both edges. With left 0, right 1000 and margin 100, 50
     * becomes 100 and 1200 becomes 900. If the range is inverted, the left bound wins because it
     * is checked first.
     */
    int clampPosX(int x) {
        int miniPonderationVehicle = this.frameData[6];
        int free_space = leftEdge() + miniPonderationVehicle;
        int reaction = rightEdge() - miniPonderationVehicle;
        if (x < free_space) {
            x = free_space;
        } else if (x > reaction) {
            x = reaction;
        }
        return x;
    }

    /**
     * Only runs when animIndex is nonnegative. On overrun, a looping action keeps the remainder:
     * param 500 and timer 520 leave 20. A non-looping action instead ends the chase and fires
     * event 7.
     */
    void updateAnimation(int dt) {
        if (this.animIndex >= 0) {
            this.actionTimer += dt;
            if (this.actionTimer > this.actionParam) {
                if (this.actionFlag) {
                    this.actionTimer -= this.actionParam;
                } else {
                    resetChase();
                    Game.triggerEvent(7);
                }
            }
        }
    }

    void render(int dt) {
        int frame = this.animState;
        // A kind 3 vehicle in layout modes 9 and 18 takes its frame from actors[0].
        if (this.kind == 3 && (Game.layoutMode == 9 || Game.layoutMode == 18)) {
            frame = Game.actors[0].animState;
        }
        int frame2 = Game.vehicleTable[frame][1];
        // Any exception from the sprite lookup or command is swallowed, so the particle burst
        // below still runs.
        try {
            queueTimedCommand(0, dt, false, 0, 3, -(Game.sprites[frame2].getFrameWidth(5) >> 1));
        } catch (Exception e) {
        }
        short bodyHeight = this.frameData[12];
        int yExtra = bodyHeight >> 1;
        short size = this.frameData[this.shapeIndex + 6];
        int height = Utils.scale(3000) / 1000;
        int pos = this.position;
        int bumpY = this.bumpY;
        int currentTimer = this.collisionTimer;
        // When orientation differs from the player, position, bumpY and the lateral value are
        // converted into the player's frame before particles are placed.
        if (this.flipped != Game.player.flipped) {
            pos = Game.mirrorPosition(this.lane2, this.position);
            bumpY = Game.mirrorBumpY(this.bumpY);
            currentTimer = Game.mirrorLateral(this.collisionTimer);
        }
        // The first five particles start at half body height. They spread left, right, at two
        // rearward diagonals and straight back, with random magnitudes scaled and multiplied by
        // 10/36.
        Game.spawnParticle(this.lane2, pos, currentTimer, bumpY + yExtra, this.airTime + 150, Utils.scale(Utils.randomBetween(35, 55)) * 10 / 36, this.speed, Utils.scale(Utils.randomBetween(35, 55)) * 10 / 36, height, Utils.randomBetween(1, 4),
                0, Utils.scale(600) / 1000, Utils.scale(Utils.randomBetween(35, 55)) * 10 / 36, 2, false);
        Game.spawnParticle(this.lane2, pos, currentTimer, bumpY + yExtra, this.airTime + 150, -(Utils.scale(Utils.randomBetween(35, 55)) * 10 / 36), this.speed, Utils.scale(Utils.randomBetween(35, 55)) * 10 / 36, height,
                Utils.randomBetween(1, 4), 0, Utils.scale(600) / 1000, Utils.scale(Utils.randomBetween(35, 55)) * 10 / 36, 2, false);
        Game.spawnParticle(this.lane2, pos, currentTimer, bumpY + yExtra, this.airTime + 150, Utils.scale(Utils.randomBetween(20, 30)) * 10 / 36, this.speed - Utils.scale(Utils.randomBetween(20, 30)) * 10 / 36,
                Utils.scale(Utils.randomBetween(35, 55)) * 10 / 36, height, Utils.randomBetween(1, 4), 0, Utils.scale(600) / 1000, Utils.scale(Utils.randomBetween(35, 55)) * 10 / 36, 2, false);
        Game.spawnParticle(this.lane2, pos, currentTimer, bumpY + yExtra, this.airTime + 150, -(Utils.scale(Utils.randomBetween(20, 30)) * 10 / 36), this.speed - Utils.scale(Utils.randomBetween(20, 30)) * 10 / 36,
                Utils.scale(Utils.randomBetween(35, 55)) * 10 / 36, height, Utils.randomBetween(1, 4), 0, Utils.scale(600) / 1000, Utils.scale(Utils.randomBetween(35, 55)) * 10 / 36, 2, false);
        Game.spawnParticle(this.lane2, pos, currentTimer, bumpY + yExtra, this.airTime + 150, 0, this.speed - Utils.scale(Utils.randomBetween(35, 55)) * 10 / 36, Utils.scale(Utils.randomBetween(35, 55)) * 10 / 36, height,
                Utils.randomBetween(1, 4), 0, Utils.scale(600) / 1000, Utils.scale(Utils.randomBetween(35, 55)) * 10 / 36, 2, false);
        // The sixth particle sits one shape size to the side at full body height. It uses fixed
        // magnitudes and passes true as its last flag.
        Game.spawnParticle(this.lane2, pos, currentTimer - size, bumpY + bodyHeight, this.airTime + 50, -(Utils.scale(10) * 10 / 36), this.speed, Utils.scale(75) * 10 / 36, Utils.scale(4000) / 1000, 4, 0,
                Utils.scale(400) / 1000, Utils.scale(100) * 10 / 36, 1, true);
    }
}
