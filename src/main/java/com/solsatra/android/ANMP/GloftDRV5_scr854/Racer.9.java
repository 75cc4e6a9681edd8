package com.solsatra.android.ANMP.GloftDRV5_scr854;

// A racer car; update3 runs the rival AI state machine and spawns rivals in chase modes.
final class Racer implements GameConstants {
    static Racer player;
    private static int[] effectOffsetX = new int[5];
    private static int[] effectOffsetY = new int[5];
    int kind;
    int state;
    int baseSpeed;
    int[] attackStats;
    short[] segmentLengths;
    int baseSpeed2;
    int boostSpeed;
    int actionPhase;
    int speed;
    int offsetX;
    boolean active;
    boolean drifting;
    int angleA;
    int angleB;
    int targetSpeed;
    boolean facingBack;
    boolean hitThisFrame;
    int frameIndex;
    int posX;
    int posY;
    int cellX;
    int trackPos;
    int age;
    int baseY;
    boolean boosting;
    int stageIndex;
    private int stateTimer;
    private int targetLateral;
    private int savedDir;
    public byte codeBits;
    boolean hasGem;
    int actionCooldown;
    public int currentDistance;
    private boolean bonusDone;
    private boolean boosting2;
    int bandIndex;
    int bonusHealth;
    int delay;
    private boolean braking;
    private boolean alerted;
    int trackIndex;
    int routeIndex;
    int facing;
    int exitIndex = 0;
    int bonusTimer = 0;
    private int frameStamp = Timings.delayH;
    int lapIndex = 1;
    private int ghostType = 0;
    int kind2;

    /**
     * Runs one frame of this racer. It first updates the player's alert, the ghostType and the
     * base target. Next, a state switch sets speed and targetSpeed, and physics runs. Last, a
     * second switch corrects results after physics. An inactive racer runs only the chase-mode
     * respawn branch. Game.player must be set.
     */
    final void update3(int step) {
        if (active) {
            // frameIndex must keep both frameIndex + 6 and 6 - frameIndex inside segmentLengths.
            // Index 12 is also read elsewhere, so the array needs at least 13 entries.
            short stepleftDist = segmentLengths[frameIndex + 6];
            short stepBackDist = segmentLengths[6 - frameIndex];
            int leftRange = posX - stepleftDist;
            int rightRange = stepBackDist + posX;
            int distanceToPlayer = Game.player.distanceTo(this);
            boolean playerHasAlert = Game.player.alerted;
            if (distanceToPlayer >= 0 && distanceToPlayer <= 6144 && Game.player.posX >= leftRange
                    && Game.player.posX <= rightRange && Game.player.speed > GameLoop.toFixed(2) * 10 / 36) {
                Game.player.alerted = true;
                // playerHasAlert was read before the assignment above, so fadeTimer is stamped
                // only when alerted first turns true, not on every frame in range.
                if (!playerHasAlert) {
                    Game.fadeTimer = GameLoop.elapsedMs;
                }
            }
            if (isAtTarget() && Game.player.trackIndex == trackIndex && Game.player.trackPos > -8) {
                Game.advanceScript(9);
            }
            if (state != 1) {
                if (trackIndex == Game.player.trackIndex) {
                    int playerDist = packPosition(Game.player.trackPos, Game.player.posY,
                            Game.groupA[Game.levelIndex], Game.groupB[Game.levelIndex]);
                    int ourDist = packPosition(trackPos, posY,
                            Game.groupA[Game.levelIndex], Game.groupB[Game.levelIndex]);
                    // On the same track ghostType can only be raised to 2 here. Otherwise it keeps
                    // its value from earlier frames.
                    if (ourDist - playerDist < 2048) {
                        ghostType = 2;
                    }
                } else {
                    int distance = Game.player.distanceTo(this);
                    if (distance < -4096) {
                        ghostType = 1;
                    } else if (GameLoop.absInt(distance) <= 4096) {
                        ghostType = 2;
                    } else {
                        ghostType = 0;
                    }
                }
                // The activeSlot2 track always forces ghostType 0, after both branches above.
                if (trackIndex == Game.activeSlot2) {
                    ghostType = 0;
                }
                // Only states 0 and 5 are reassigned from ghostType. Every other state keeps its
                // own transitions.
                if (state == 0 || state == 5) {
                    if (ghostType != 0 && ghostType != 1) {
                        state = 5;
                    } else {
                        if (Game.mode == 4) {
                            state = 6;
                        }
                        if (Game.mode == 18 && hasGem) {
                            state = 19;
                        } else {
                            state = 0;
                        }
                    }
                }
            }
            preUpdate(step);
            Game.updateActorPosition(this);
            // delay may go below zero. The triggers further down test delay <= 0, so any overshoot
            // still counts as expired.
            if (delay > 0) {
                delay -= step;
                if (delay <= 0) {
                    actionPhase = 2;
                }
            }
            // States 2, 3 and 4 are skipped so that a crash or respawn in progress is not
            // restarted as a new crash.
            if (state != 3 && state != 4 && state != 2) {
                if (Game.mode == 7) {
                    state = 12;
                }
                // Once exitIndex equals the number of cellXs entries for the level, the bonus
                // countdown and both crash triggers stop.
                if (exitIndex != Game.cellXs[Game.levelIndex].length) {
                    if (bonusTimer > 0) {
                        bonusTimer -= step;
                    }
                    if (drifting) {
                        state = 3;
                    }
                    if (getCruiseSpeed() <= 0) {
                        state = 3;
                    }
                }
            }
            // Move the speed band up or down to match the current speed
            while (bandIndex < attackStats.length - 1 && speed > attackStats[bandIndex] - (bandIndex == 0 ? GameLoop.toFixed(1)
                    : (attackStats[bandIndex] - (bandIndex == 1 ? attackStats[bandIndex - 1]
                            : attackStats[bandIndex - 1] - (attackStats[bandIndex - 1] - attackStats[bandIndex - 2]) / 2)) * 10 / 100)) {
                // Upward hysteresis. Band 0 rises once speed passes attackStats[0] - toFixed(1).
                // Band b rises 10% of its gap early. With attackStats {100, 200, 300}, band 1
                // rises above 190. Band 2 measures from the 150 midpoint, so its margin is 15 and
                // it would rise above 285. The index stops at length - 1.
                bandIndex++;
            }
            // Downward hysteresis drops a band only below the midpoint of the two entries beneath
            // it. With {100, 200, 300}, band 2 falls back to 1 below 150. This loop never goes
            // below band 1, so band 0 is never re-entered here.
            while (bandIndex > 1 && speed < attackStats[bandIndex - 1] - (attackStats[bandIndex - 1] - attackStats[bandIndex - 2]) / 2) {
                bandIndex--;
            }
            // The state switch below runs after this step, and most cases overwrite targetSpeed,
            // so this value is only a default.
            if (state != 2 && state != 3 && state != 4 && actionPhase >= 2) {
                if (age != 0) {
                    targetSpeed = speed;
                } else {
                    targetSpeed = attackStats[bandIndex];
                    if (actionPhase == 3) {
                        // Example: band 200, baseSpeed2 400, top band 300 gives 200 + 400 + 200 -
                        // 300 = 500. In state 5 it then adds 400 - 300, giving 600.
                        targetSpeed = targetSpeed + baseSpeed2 + (baseSpeed2 >> 1) - attackStats[attackStats.length - 1];
                        if (state == 5) {
                            targetSpeed = targetSpeed + baseSpeed2 - attackStats[attackStats.length - 1];
                        }
                    } else if (actionPhase == 4) {
                        targetSpeed = targetSpeed + baseSpeed2 + (baseSpeed2 >> 1) - attackStats[attackStats.length - 1];
                        if (state == 5) {
                            targetSpeed = targetSpeed + boostSpeed - attackStats[attackStats.length - 1];
                        }
                    }
                }
            }
            // The divisor fixedUnit * 10 / 2048 is integer division and must not be zero, so
            // fixedUnit must be at least 205. Because 205 * 10 / 2048 = 1, this gives moveStepx
            // and moveStepy one unit each.
            int moveStepx = GameLoop.scaleLong(Game.getDisplayDistance(5), step) / (GameLoop.fixedUnit * 10 / 2048);
            int moveStepy = GameLoop.scaleLong(Game.getDisplayDistance(1), step) / (GameLoop.fixedUnit * 10 / 2048);
            switch (state) {
                case 1:
                    speed = 0;
                    targetSpeed = 0;
                    actionPhase = 1;
                    break;
                case 2:
                    if (Game.mode != 9 && Game.mode != 4 && Game.mode != 18) {
                        // This counts down by Game.frameStep, not by step, unlike delay and
                        // stateTimer.
                        frameStamp -= Game.frameStep;
                        if (frameStamp <= 0) {
                            frameStamp = Timings.delayH;
                            hitThisFrame = false;
                            actionCooldown = 0;
                            drifting = false;
                            boosting2 = false;
                            braking = false;
                            // Clamps into the circuit. With circuitLength 100, positions above 108
                            // become 107, and positions below -8 become -7.
                            if (trackPos > Game.circuitLength[trackIndex] + 10 - 2) {
                                trackPos = Game.circuitLength[trackIndex] + 10 - 3;
                            } else if (trackPos < -8) {
                                trackPos = -7;
                            }
                            applyFacing(facing);
                            if (Game.mode == 16) {
                                state = 11;
                            } else if (Game.mode == 8) {
                                state = 9;
                                if (speed < Game.player.speed) {
                                    speed = Game.player.speed;
                                }
                            } else if (ghostType != 0 && ghostType != 1) {
                                state = 5;
                            } else {
                                state = 0;
                            }
                            // This runs after the next state is chosen. currentDistance 60 later
                            // shortens the default-state throttle to 40 frames.
                            setNormalSpeed();
                            actionPhase = 2;
                            currentDistance = 60;
                            bonusTimer = 0;
                        }
                        // posX is zeroed on every waiting frame, including the frame that
                        // respawns.
                        posX = 0;
                        break;
                    }
                    // Modes 9, 4 and 18 do not respawn: the racer goes inactive, and the return
                    // skips physics and the second switch.
                    active = false;
                    return;
                case 3:
                    // This falls through, so updatePhase already runs in the same frame as
                    // beginCrash.
                    beginCrash(speed != 0 && facingBack == Game.player.facingBack, true, true);
                    state = 4;
                    // fall through
                case 4:
                    if (updatePhase(step)) {
                        state = 2;
                        if (Game.mode == 9 || Game.mode == 4 || Game.mode == 18) {
                            active = false;
                            return;
                        }
                    }
                    break;
                case 5:
                    // State 5 measures with Game.player.distanceTo(this), while the other states
                    // use distanceTo(Game.player). Keep the call direction in mind when comparing
                    // signs.
                    if (trackIndex != Game.player.trackIndex && GameLoop.absInt(Game.player.distanceTo(this)) > 8192) {
                        int playerDist = packPosition(Game.player.trackPos, Game.player.posY,
                                Game.groupA[Game.levelIndex], Game.groupB[Game.levelIndex]);
                        int ourDist = packPosition(trackPos, posY,
                                Game.groupA[Game.levelIndex], Game.groupB[Game.levelIndex]);
                        if (actionPhase != 1 && delay <= 0 && ourDist - playerDist < 2048) {
                            actionPhase = 3;
                            delay = GameConstants.idleTimeout;
                        }
                    } else if (trackIndex == Game.player.trackIndex) {
                        int distanceToLeader = Game.player.distanceTo(this);
                        if (facing == Game.player.facing && distanceToLeader > 0 && distanceToLeader < 4096) {
                            int leader = Game.player.posX;
                            if (posX > leader && angleA == 0) {
                                posX -= 20;
                            } else if (posX < leader && angleA == 0) {
                                posX += 20;
                            }
                        }
                        if (facing == Game.player.facing && distanceToLeader < 0 && distanceToLeader > -4096) {
                            int leader = Game.player.posX;
                            if (posX > leader && posX - leader < Game.player.segmentLengths[Game.player.frameIndex + 6]) {
                                posX += 20;
                            } else if (posX < leader && leader - posX < Game.player.segmentLengths[Game.player.frameIndex + 6]) {
                                posX -= 20;
                            }
                            if (actionPhase != 1 && delay <= 0 && distanceToLeader < 2048) {
                                actionPhase = 3;
                                delay = GameConstants.idleTimeout >> 1;
                            }
                        }
                    }
                    decideTurn();
                    applyThrottle(100);
                    break;
                case 6: {
                    Racer playerCar = Game.player;
                    int distanceToLeader = distanceTo(playerCar);
                    int safeDistance = playerCar.segmentLengths[12] >> 1;
                    // Unary minus binds before the shift, so the lower bound is (-safeDistance) <<
                    // 1, which is minus the whole segmentLengths[12]. With segmentLengths[12] =
                    // 400 the window is -400 < distance < 0.
                    if (facing == playerCar.facing && distanceToLeader < 0 && distanceToLeader > -safeDistance << 1) {
                        if (posX - segmentLengths[6] > Game.player.posX + Game.player.segmentLengths[6 - Game.player.frameIndex] + 50
                                && angleA == 0) {
                            posX -= 3;
                        }
                        if (posX + segmentLengths[6] < Game.player.posX - Game.player.segmentLengths[Game.player.frameIndex + 6] - 50
                                && angleA == 0) {
                            posX += 3;
                        }
                    }
                    if (actionPhase != 1 && trackIndex == playerCar.trackIndex && speed >= GameLoop.toFixed(20) * 10 / 36) {
                        int nearBack = -playerCar.segmentLengths[12] << 1;
                        // This parses as (-segmentLengths[12]) << 2. With segmentLengths[12] = 400
                        // the bands are: at most -1600, below -800, below 0, below 800, and 800 or
                        // more.
                        if (distanceToLeader <= -playerCar.segmentLengths[12] << 2) {
                            speed = playerCar.speed - (playerCar.speed >> 2);
                            targetSpeed = playerCar.speed - (playerCar.speed >> 1);
                        } else if (distanceToLeader < nearBack) {
                            targetSpeed = playerCar.speed
                                    + GameLoop.randomInRange(-(GameLoop.toFixed(8) * 10 / 36), GameLoop.toFixed(2) * 10 / 36);
                        } else if (distanceToLeader < 0) {
                            if (speed < playerCar.speed) {
                                targetSpeed = playerCar.speed
                                        + GameLoop.randomInRange(-(GameLoop.toFixed(1) * 10 / 36), GameLoop.toFixed(10) * 10 / 36);
                            }
                        } else if (distanceToLeader < -nearBack) {
                            // Takes the player's actionPhase and adds one only while it is below
                            // 5. Player phase 2 gives 3; phase 5 stays 5.
                            actionPhase = Game.player.actionPhase;
                            if (actionPhase < 5) {
                                actionPhase++;
                            }
                            delay = GameConstants.longIdleTimeout;
                            targetSpeed = playerCar.speed
                                    + GameLoop.randomInRange(-(GameLoop.toFixed(5) * 10 / 36), GameLoop.toFixed(5) * 10 / 36);
                        } else {
                            actionPhase = Game.player.actionPhase;
                            if (actionPhase < 5) {
                                actionPhase++;
                            }
                            delay = GameConstants.maxWaitTicks;
                            if (speed < playerCar.speed) {
                                speed = playerCar.speed + (playerCar.speed >> 2);
                            }
                            targetSpeed = playerCar.speed + (playerCar.speed >> 1);
                        }
                    }
                    // This check runs after the band logic, so beyond 6144 it takes priority.
                    if (distanceToLeader > 6144) {
                        actionPhase = Game.player.actionPhase;
                        if (actionPhase < 5) {
                            actionPhase++;
                        }
                        delay = GameConstants.maxWaitTicks;
                        if (Game.mode != 18 || !hasGem || distanceTo(Game.player) > 6144) {
                            int leadSpeed = playerCar.speed;
                            targetSpeed = (playerCar.speed >> 1) + leadSpeed;
                        }
                    }
                    decideTurn();
                    applyThrottle(100);
                    break;
                }
                case 9: {
                    Racer playerCar = Game.player;
                    int distanceToLeader = distanceTo(playerCar);
                    int safeDistance = playerCar.segmentLengths[12] >> 1;
                    if (actionPhase != 1 && trackIndex == playerCar.trackIndex && speed >= GameLoop.toFixed(50) * 10 / 36) {
                        // The trackPos comparison wins. The distance branches below apply only
                        // when trackPos equals the player's.
                        if (trackPos > playerCar.trackPos) {
                            if (playerCar.speed > 0) {
                                targetSpeed = playerCar.speed * 9 / 10;
                            }
                        } else if (trackPos < playerCar.trackPos) {
                            if (playerCar.speed > 0) {
                                actionPhase = Game.player.actionPhase;
                                if (actionPhase < 5) {
                                    actionPhase++;
                                }
                                delay = GameConstants.maxWaitTicks;
                                targetSpeed = playerCar.speed + (playerCar.speed >> 2);
                                actionPhase = 3;
                            }
                        } else if (distanceToLeader >= safeDistance) {
                            speed -= GameLoop.toFixed(1) * 10 / 36;
                        } else if (distanceToLeader < -(safeDistance << 1)) {
                            speed += GameLoop.toFixed(1) * 10 / 36;
                        } else if (distanceToLeader == 0) {
                            speed = playerCar.speed;
                        }
                    }
                    if (distanceToLeader > 6144) {
                        actionPhase = Game.player.actionPhase;
                        if (actionPhase < 5) {
                            actionPhase++;
                        }
                        delay = GameConstants.maxWaitTicks;
                        // The top band is doubled so the racer can catch up from far back.
                        targetSpeed = attackStats[attackStats.length - 1] << 1;
                        if (speed < playerCar.speed) {
                            speed = playerCar.speed;
                        }
                    }
                    // A slow player sets a floor: speed and target are lifted to the 80 display
                    // distance.
                    if (Game.player.speed < Game.getDisplayDistance(60) && speed < Game.getDisplayDistance(80)) {
                        targetSpeed = speed = Game.getDisplayDistance(80);
                    }
                    decideTurn();
                    applyThrottle(100);
                    break;
                }
                case 10: {
                    // The return skips physics and the second switch once the race is finished.
                    if (Game.isFinished2) {
                        active = false;
                        return;
                    }
                    int distanceToLeader = distanceTo(Game.player);
                    if (distanceToLeader > 6144) {
                        if (posX > Game.player.posX + 30) {
                            posX -= 30;
                        }
                        if (posX < Game.player.posX - 30) {
                            posX += 30;
                        }
                    } else if (distanceToLeader < -2048) {
                        // No return follows, so the active check before physics skips this frame.
                        active = false;
                    }
                    decideTurn();
                    break;
                }
                case 11: {
                    Racer playerCar = Game.player;
                    int distanceToLeader = distanceTo(playerCar);
                    // Unlike state 6, nearBack here is not doubled. With segmentLengths[12] = 400
                    // it is -400, and the fallback band starts at -1600.
                    int nearBack = -playerCar.segmentLengths[12];
                    if (distanceToLeader <= -playerCar.segmentLengths[12] << 2) {
                        if (actionPhase > 2) {
                            actionPhase = 2;
                            delay = 0;
                        }
                        // This decrement is per update, not scaled by step.
                        speed -= Game.getDisplayDistance(1);
                        targetSpeed = speed;
                    } else {
                        if (distanceToLeader <= nearBack && speed <= playerCar.speed) {
                            speed = playerCar.speed + (playerCar.speed >> 2);
                        }
                        targetSpeed = playerCar.targetSpeed + (playerCar.speed >> 1);
                    }
                    if (playerCar.speed < Game.getDisplayDistance(80)) {
                        targetSpeed = speed = Game.getDisplayDistance(80);
                    }
                    decideTurn();
                    applyThrottle(100);
                    break;
                }
                case 13: {
                    Racer playerCar = Game.player;
                    int distanceToLeader = distanceTo(playerCar);
                    int safeDistance = -playerCar.segmentLengths[12] << 1;
                    int farBack = -playerCar.segmentLengths[12] << 2;
                    if (distanceToLeader <= farBack) {
                        speed = playerCar.speed - (playerCar.speed >> 2);
                        targetSpeed = playerCar.speed - (playerCar.speed >> 1);
                    } else if (distanceToLeader < safeDistance) {
                        targetSpeed = playerCar.speed
                                + GameLoop.randomInRange(-(GameLoop.toFixed(8) * 10 / 36), GameLoop.toFixed(2) * 10 / 36);
                    } else if (distanceToLeader < 0) {
                        if (speed < playerCar.speed) {
                            targetSpeed = playerCar.speed
                                    + GameLoop.randomInRange(-(GameLoop.toFixed(1) * 10 / 36), GameLoop.toFixed(10) * 10 / 36);
                        }
                    } else if (distanceToLeader > -farBack) {
                        if (speed < playerCar.speed) {
                            speed = playerCar.speed + (playerCar.speed >> 2);
                        }
                        targetSpeed = playerCar.speed + (playerCar.speed >> 1);
                    }
                    // This floor uses toFixed(60) / 3.6 directly, unlike the display-distance
                    // floors in other states.
                    if (playerCar.speed < GameLoop.toFixed(60) * 10 / 36) {
                        speed = GameLoop.toFixed(60) * 10 / 36;
                        targetSpeed = GameLoop.toFixed(60) * 10 / 36;
                    }
                    decideTurn();
                    applyThrottle(100);
                    break;
                }
                case 14: {
                    int distanceToLeader = distanceTo(Game.player);
                    if (actionPhase != 1 && delay <= 0 && distanceToLeader > 0) {
                        actionPhase = 3;
                        delay = GameConstants.idleTimeout >> 1;
                    }
                    // This parses as (-segmentLengths[12]) << 2. Falling that far back returns the
                    // racer to state 11.
                    if (distanceToLeader < -Game.player.segmentLengths[12] << 2) {
                        state = 11;
                    }
                    decideTurn();
                    applyThrottle(100);
                    break;
                }
                case 15:
                    // The racer steps toward targetLateral by moveStepy without overshooting it.
                    if (posX > targetLateral) {
                        posX -= moveStepy;
                        if (posX < targetLateral) {
                            posX = targetLateral;
                        }
                    } else if (posX < targetLateral) {
                        posX += moveStepy;
                        if (posX > targetLateral) {
                            posX = targetLateral;
                        }
                    }
                    if (stateTimer < Timings.scrollLimit) {
                        stateTimer += step;
                    }
                    // When the cooldown expires or the timer reaches scrollLimit, the state moves
                    // to 14. The return then skips physics for this frame.
                    if (actionCooldown <= 0 && stateTimer < Timings.scrollLimit) {
                        speed = Game.player.speed;
                        targetSpeed = speed;
                        decideTurn();
                        applyThrottle(100);
                        break;
                    }
                    stateTimer = 0;
                    state = 14;
                    return;
                case 16: {
                    // After scrollLimit, the player's current lateral position is locked in as the
                    // target for state 15.
                    if (stateTimer > Timings.scrollLimit) {
                        targetLateral = Game.player.posX;
                        state = 15;
                        stateTimer = 0;
                        return;
                    }
                    stateTimer += step;
                    // Aims 75 units beside the player, on whichever side this racer is on, kept in
                    // range by clampLateral.
                    int lateralGoal = clampLateral(posX > Game.player.posX ? Game.player.posX + 75 : Game.player.posX - 75);
                    if (posX > lateralGoal) {
                        posX -= moveStepx;
                        if (posX < lateralGoal) {
                            posX = lateralGoal;
                        }
                    } else if (posX < lateralGoal) {
                        posX = moveStepx + posX;
                        if (posX > lateralGoal) {
                            posX = lateralGoal;
                        }
                    }
                    speed = Game.player.speed;
                    targetSpeed = speed;
                    break;
                }
                case 17: {
                    Racer playerCar = Game.player;
                    int distanceToLeader = distanceTo(playerCar);
                    if (actionPhase != 1 && trackIndex == playerCar.trackIndex && speed >= GameLoop.toFixed(20) * 10 / 36) {
                        int safeDistance = -playerCar.segmentLengths[12] << 1;
                        // With segmentLengths[12] = 400, falling 5600 or more behind drops the
                        // speed to 75% of the player's.
                        if (distanceToLeader <= -playerCar.segmentLengths[12] * 14) {
                            speed = playerCar.speed - (playerCar.speed >> 2);
                            targetSpeed = playerCar.speed - (playerCar.speed >> 1);
                        } else if (distanceToLeader < safeDistance) {
                            targetSpeed = playerCar.speed
                                    + GameLoop.randomInRange(-(GameLoop.toFixed(8) * 10 / 36), GameLoop.toFixed(5) * 10 / 36);
                        } else if (distanceToLeader < 0) {
                            targetSpeed = playerCar.speed
                                    + GameLoop.randomInRange(GameLoop.toFixed(10) * 10 / 36, GameLoop.toFixed(20) * 10 / 36);
                        } else if (distanceToLeader < -safeDistance) {
                            // Addition binds tighter than the shift, so this is (speed + speed) <<
                            // 1, four times the player's speed. With a player speed of 500 it sets
                            // 2000.
                            speed = playerCar.speed + playerCar.speed << 1;
                            targetSpeed = playerCar.speed << 1;
                        } else {
                            if (speed < playerCar.speed) {
                                speed = playerCar.speed << 1;
                            }
                            targetSpeed = playerCar.speed << 2;
                        }
                    }
                    if (Game.player.speed < Game.getDisplayDistance(60) && speed < Game.getDisplayDistance(80)) {
                        targetSpeed = speed = Game.getDisplayDistance(80);
                    }
                    decideTurn();
                    applyThrottle(100);
                    break;
                }
                case 18:
                    decideTurn();
                    applyThrottle(100);
                    break;
                case 19: {
                    Racer playerCar = Game.player;
                    int distanceToLeader = distanceTo(playerCar);
                    int safeDistance = playerCar.segmentLengths[12] >> 1;
                    // The same precedence as state 6 applies here, so the window is
                    // -segmentLengths[12] < distance < 0.
                    if (facing == playerCar.facing && distanceToLeader < 0 && distanceToLeader > -safeDistance << 1) {
                        if (posX - segmentLengths[6] > Game.player.posX + Game.player.segmentLengths[6 - Game.player.frameIndex] + 50
                                && angleA == 0) {
                            posX -= 3;
                        }
                        if (posX + segmentLengths[6] < Game.player.posX - Game.player.segmentLengths[Game.player.frameIndex + 6] - 50
                                && angleA == 0) {
                            posX += 3;
                        }
                    }
                    int farBack = -playerCar.segmentLengths[12] << 1;
                    if (distanceToLeader <= -playerCar.segmentLengths[12] * 14) {
                        speed = playerCar.speed - (playerCar.speed >> 2);
                        targetSpeed = playerCar.speed - (playerCar.speed >> 1);
                    } else if (distanceToLeader < farBack) {
                        targetSpeed = playerCar.speed
                                + GameLoop.randomInRange(-(GameLoop.toFixed(1) * 10 / 36), GameLoop.toFixed(3) * 10 / 36);
                    } else if (distanceToLeader < 0) {
                        actionPhase = Game.player.actionPhase;
                        if (actionPhase < 5) {
                            actionPhase++;
                        }
                        delay = GameConstants.idleTimeout;
                        if (speed < playerCar.speed) {
                            targetSpeed = playerCar.speed + GameLoop.randomInRange(0, GameLoop.toFixed(5) * 10 / 36);
                        }
                    } else if (distanceToLeader < -farBack) {
                        actionPhase = Game.player.actionPhase;
                        if (actionPhase < 5) {
                            actionPhase++;
                        }
                        delay = GameConstants.longIdleTimeout;
                        if (Game.player.actionPhase >= 3) {
                            targetSpeed = attackStats[attackStats.length - 1];
                            if (speed < playerCar.speed) {
                                speed = playerCar.speed
                                        + GameLoop.randomInRange(GameLoop.toFixed(2) * 10 / 36, GameLoop.toFixed(5) * 10 / 36);
                            }
                        } else {
                            targetSpeed = baseSpeed2;
                            if (speed < playerCar.speed) {
                                speed = playerCar.speed
                                        + GameLoop.randomInRange(GameLoop.toFixed(1) * 10 / 36, GameLoop.toFixed(4) * 10 / 36);
                            }
                        }
                    } else {
                        actionPhase = Game.player.actionPhase;
                        if (actionPhase < 5) {
                            actionPhase++;
                        }
                        delay = GameConstants.maxWaitTicks;
                        if (Game.player.actionPhase >= 3) {
                            // Requires attackStats to have at least 3 entries.
                            targetSpeed = attackStats[attackStats.length - 3] + attackStats[attackStats.length - 2];
                            if (speed < playerCar.speed) {
                                speed = playerCar.speed
                                        + GameLoop.randomInRange(GameLoop.toFixed(10) * 10 / 36, GameLoop.toFixed(20) * 10 / 36);
                            }
                        } else {
                            targetSpeed = attackStats[attackStats.length - 2] << 1;
                            if (speed < playerCar.speed) {
                                speed = playerCar.speed
                                        + GameLoop.randomInRange(GameLoop.toFixed(10) * 10 / 36, GameLoop.toFixed(20) * 10 / 36);
                            }
                        }
                    }
                    if (Game.player.speed < Game.getDisplayDistance(60) && speed < Game.getDisplayDistance(80)) {
                        targetSpeed = speed = Game.getDisplayDistance(80);
                    }
                    decideTurn();
                    applyThrottle(100);
                    break;
                }
                default: {
                    int frames = 100;
                    // && binds before ||, so the shortened throttle applies on the last exit
                    // before lap eventCode, or whenever ghostType is 0. After a respawn sets
                    // currentDistance to 60, frames becomes 40.
                    if (exitIndex == Game.cellXs[Game.levelIndex].length - 1 && lapIndex < Game.eventCode || ghostType == 0) {
                        frames = 100 - currentDistance;
                    }
                    Racer playerCar = Game.player;
                    int distanceToLeader = distanceTo(playerCar);
                    if (Game.mode == 4 && distanceTo(Game.player) > 2048 && actionPhase >= 2) {
                        targetSpeed = attackStats[attackStats.length - 1] << 1;
                    }
                    int farBack = -playerCar.segmentLengths[12] << 1;
                    if (distanceToLeader <= -playerCar.segmentLengths[12] * 14) {
                        speed = playerCar.speed - (playerCar.speed >> 2);
                        targetSpeed = playerCar.speed - (playerCar.speed >> 1);
                    } else if (distanceToLeader < farBack) {
                        targetSpeed = playerCar.speed
                                + GameLoop.randomInRange(-(GameLoop.toFixed(5) * 10 / 36), GameLoop.toFixed(5) * 10 / 36);
                    } else if (distanceToLeader < 0) {
                        actionPhase = Game.player.actionPhase;
                        if (actionPhase < 5) {
                            actionPhase++;
                        }
                        delay = GameConstants.idleTimeout;
                        if (speed < playerCar.speed) {
                            targetSpeed = playerCar.speed
                                    + GameLoop.randomInRange(GameLoop.toFixed(8) * 10 / 36, GameLoop.toFixed(20) * 10 / 36);
                        }
                    } else if (distanceToLeader < -farBack) {
                        actionPhase = Game.player.actionPhase;
                        if (actionPhase < 5) {
                            actionPhase++;
                        }
                        delay = GameConstants.longIdleTimeout;
                        if (Game.player.speed >= attackStats[attackStats.length - 1]) {
                            targetSpeed = baseSpeed2;
                        } else {
                            targetSpeed = attackStats[attackStats.length - 1];
                        }
                    } else {
                        actionPhase = Game.player.actionPhase;
                        if (actionPhase < 5) {
                            actionPhase++;
                        }
                        delay = GameConstants.maxWaitTicks;
                        if (Game.player.speed >= attackStats[attackStats.length - 1]) {
                            targetSpeed = attackStats[attackStats.length - 1] + attackStats[attackStats.length - 2];
                        } else {
                            targetSpeed = attackStats[attackStats.length - 1] << 1;
                        }
                    }
                    // A racer on the activeSlot2 track that has been lapped targets between 35 and
                    // 60 (each / 3.6) below the player's speed.
                    if (trackIndex == Game.activeSlot2 && lapIndex < Game.player.lapIndex) {
                        targetSpeed = Game.player.speed
                                - GameLoop.randomInRange(GameLoop.toFixed(35) * 10 / 36, GameLoop.toFixed(60) * 10 / 36);
                    }
                    if (Game.player.speed < Game.getDisplayDistance(60) && speed < Game.getDisplayDistance(80)) {
                        targetSpeed = speed = Game.getDisplayDistance(80);
                    }
                    decideTurn();
                    applyThrottle(frames);
                    break;
                }
            }
            // walkSpeed overrides whatever the state switch chose and takes effect before physics.
            if (Game.mode == 9 && !Game.isFinished2) {
                speed = walkSpeed;
            } else if (Game.mode == 18 && boosting && !Game.isFinished2) {
                speed = walkSpeed;
            }
            // The halted state 1 and any racer deactivated this frame skip physics.
            if (active && state != 1) {
                updatePhysics(step);
            }
            switch (state) {
                // State 11 runs again after physics with a narrower near window: from
                // -segmentLengths[12] / 2 upward instead of -segmentLengths[12].
                case 11: {
                    Racer playerCar = Game.player;
                    int distanceToLeader = distanceTo(playerCar);
                    int farDistance = -playerCar.segmentLengths[12] << 2;
                    int safeDistance = playerCar.segmentLengths[12] >> 1;
                    if (distanceToLeader <= farDistance) {
                        if (actionPhase > 2) {
                            actionPhase = 2;
                            delay = 0;
                        }
                        speed -= Game.getDisplayDistance(1);
                        targetSpeed = speed;
                    } else if (distanceToLeader >= -safeDistance) {
                        if (speed <= playerCar.speed) {
                            speed = playerCar.speed + (playerCar.speed >> 2);
                        }
                        targetSpeed = playerCar.targetSpeed + (playerCar.speed >> 1);
                    }
                    if (playerCar.speed < Game.getDisplayDistance(80)) {
                        targetSpeed = speed = Game.getDisplayDistance(80);
                    }
                    break;
                }
                case 12:
                    if (Game.frameCounter2 == 1) {
                        speed = 0;
                        targetSpeed = 0;
                        break;
                    }
                    if (Game.frameCounter2 > 100) {
                        // This indexes the player's attackStats with this racer's array length, so
                        // the player's array must be at least as long.
                        targetSpeed = speed = Game.player.attackStats[attackStats.length - 2];
                        // trackPos is range-checked before it offsets into floorData and
                        // dataBytes. Outside [0, circuitLength) the second-from-last value stays.
                        if (trackPos >= 0 && trackPos < Game.circuitLength[trackIndex]
                                && (Game.floorData[Game.circuitStart[trackIndex] + trackPos] > 0
                                        || GameLoop.absInt(Game.dataBytes[Game.circuitStart[trackIndex] + trackPos]) > 17)) {
                            targetSpeed = speed = Game.player.attackStats[attackStats.length - 3];
                        }
                    }
                    break;
                case 15:
                case 16:
                    // States 15 and 16 ride alongside the player by copying its track position and
                    // direction after physics.
                    trackPos = Game.player.trackPos;
                    posY = Game.player.posY;
                    savedDir = Game.player.savedDir;
                    break;
                default:
                    break;
            }
        } else if (Game.mode == 9 && !Game.isFinished2 || Game.mode == 18 && boosting && !Game.isFinished2) {
            // Inactive in chase modes: count down and respawn ahead of the player
            Game.ammo -= step;
            // Respawns only while the player is still on the circuit and the ammo countdown has
            // run out.
            if (Game.player.trackPos <= Game.circuitLength[Game.player.trackIndex] - 1 && Game.ammo <= 0) {
                Game.ammo = Game.tileIndex[Game.levelIndex] * 1000;
                // The result is busyFlag / 2 plus posX / beatTicks, so beatTicks must be nonzero.
                // With beatTicks 100, busyFlag 6 and posX 250 it gives 5.
                int lane = (Game.beatTicks * (Game.busyFlag >> 1) + Game.player.posX) / Game.beatTicks;
                int index = Game.player.trackPos;
                // Bits 2–3 and 4–5 of the column entry bound the lane. A negative trackPos reads
                // entry 0.
                int farDistance = Game.columnData[Game.circuitStart[Game.player.trackIndex] + (index < 0 ? 0 : index)] >> 2 & 3;
                int nearDistance = Game.columnData[(index < 0 ? 0 : index) + Game.circuitStart[Game.player.trackIndex]] >> 4 & 3;
                // The lane stays above farDistance and at most busyFlag - nearDistance. With far
                // 1, near 2 and busyFlag 6, lanes 2 to 4 are allowed.
                if (lane <= farDistance) {
                    lane = farDistance + 1;
                } else if (lane >= Game.busyFlag - nearDistance) {
                    lane = Game.busyFlag - nearDistance;
                }
                facingBack = !Game.player.facingBack;
                // A half turn over four facings: facing 1 becomes 3, and facing 3 becomes 1.
                facing = (Game.player.facing + 2) % 4;
                trackIndex = Game.player.trackIndex;
                // The spawn point is 8 positions past the player's trackPos.
                int mean = Game.player.trackPos + 8;
                int segment = Game.segmentRemaining(trackIndex, mean);
                int actorIdx;
                // The boosting chase in mode 18 uses actor 1. Mode 9 uses actor 0.
                if (Game.mode == 18 && boosting) {
                    actorIdx = 1;
                } else {
                    actorIdx = 0;
                }
                Game.actors[actorIdx].spawn(trackIndex, segment, Game.player.cellX, lane, facing);
                Game.actors[actorIdx].place(trackIndex, segment, lane, Game.player.cellX);
            }
        }
    }
}
