package com.solsatra.android.ANMP.GloftDRV5_scr854;

/**
 * One racer on the course. The static fields hold the U-turn side offset and a five-slot popup
 * ring, and these are shared by every instance.
 */
final class Racer implements GameConstants {

    private static int stateTimer2;
    private static int sideOffset;
    private static int maxSteer;
    private static int[] effectTimers   = new int[5];
    private static int[] effectDurations = new int[5];
    private static int[] effectOffsetX  = new int[5];
    private static int[] effectOffsetY  = new int[5];
    private static int   popupTimer     = 0;
    private static int   popupIndex     = 0;
    int  baseSpeed;
    short[] segmentLengths;
    int  actionPhase;
    int  speed;
    int  accelRate;
    boolean invincible;
    boolean drifting;
    int  angleA;
    int  angle;
    int  angleB;
    int  targetSpeed;
    boolean facingBack;
    boolean hitThisFrame;
    int  cellX;
    int  posX;
    boolean airborne;
    boolean charging;
    int  posY;
    int  frameIndex;
    int  trackPos;
    int  age;
    int  screenX;
    int  screenY;
    int  baseY;
    private int counterReset;
    private int labelScale;
    private int labelOffsetY;
    private int trackKind;
    private int aiPhase;
    private int labelPalette;
    private int aiLimit;
    private int dirState;
    private int flagSum;
    private int phaseDeadline;
    private int sideDirection;
    private int steerVelocity;
    private int recoverTimer;
    private int actionAccum;
    private int hitTimer;
    private int gravity;
    private boolean crashedFlag;
    int  actionCooldown;
    private boolean bonusPending;
    private boolean bonusDone;
    private boolean boosting2;
    private boolean hasLabel;
    private boolean pendingFlag;
    private boolean jumping;
    int  delay;
    int  coins;
    public int controlMode;
    private boolean braking;
    int  trackIndex;
    int  facing;
    boolean finished = false;
    int  kind2;

    /**
     * Acts only in mode 17. Each pending event bit is passed to GameScreen.skipBytes with its own
     * count and then cleared, so a bit is handled at most once per set. markInteraction and
     * onCollect set these bits.
     */
    static void flushEventFlags() {
        if (GameScreen.mode == 17) {
            if ((GameScreen.eventFlags & 2) != 0) {
                GameScreen.skipBytes(25);
                // -3 is ~2, so only bit 0x2 is cleared. -5, -9, 0xffffffef and 0xffffffdf below
                // clear 0x4, 0x8, 0x10 and 0x20 the same way.
                GameScreen.eventFlags &= -3;
            }
            if ((GameScreen.eventFlags & 4) != 0) {
                GameScreen.skipBytes(35);
                GameScreen.eventFlags &= -5;
            }
            if ((GameScreen.eventFlags & 8) != 0) {
                GameScreen.skipBytes(10);
                GameScreen.eventFlags &= -9;
            }
            if ((GameScreen.eventFlags & 0x10) != 0) {
                GameScreen.skipBytes(50);
                GameScreen.eventFlags &= 0xffffffef;
            }
            if ((GameScreen.eventFlags & 0x20) != 0) {
                GameScreen.skipBytes(25);
                GameScreen.eventFlags &= 0xffffffdf;
            }
        }
    }
 

    /**
     * Clamps x to the span between getTrackX() and surfaceY(), with segmentLengths[6] taken in
     * from each side. With a margin of 100, getTrackX() -500 and surfaceY() 500, 450 becomes 400
     * and -450 becomes -400. If the span is inverted, any x at or above the low bound returns the
     * high bound.
     */
    private int clampX(int x) {
        int i = segmentLengths[6];
        int half = getTrackX() + i;
        int hw = surfaceY() - i;
        return x >= half ? (x > hw ? hw : x) : half;
    }

    /**
     * Ends the side manoeuvre. dirState 0 stops updatePhase, and flagSum goes back to -1. Speeds
     * in this class are scaled by 10/36, which divides by 3.6, and the multiply comes first to
     * keep precision.
     */
    private void resetState() {
        dirState = 0;
        flagSum = -1;
        if (GameScreen.loadDone && !GameScreen.rendering) {
            GameScreen.loadDone = false;
            GameScreen.inTunnel = false;
        }
        speed = 0;
        this.targetSpeed = 0;
        accelRate = GameLoop.toFixed(40) * 10 / 36;
        resetAi();
        return;
    }

    /**
     * trackPos is clamped to 0..circuitLength-1 so positions before the start or past the end read
     * the first or last column. Bits 2-3 of the column byte give a lane 0..3. For example 13 gives
     * (13>>2)&3 = 3, which is multiplied by cameraDist.
     */
    private int getTrackX() {
        int idx = trackPos >= 0 ? trackPos : 0;
        int nodeIdx = trackPos > GameScreen.circuitLength[trackIndex] - 1 ? GameScreen.circuitLength[trackIndex] - 1
                : idx;
        int laneBits = (GameScreen.columnData[nodeIdx + GameScreen.circuitStart[trackIndex]] >> 2) & 3;
        return laneBits * GameScreen.cameraDist - GameScreen.baseX;
    }

    /**
     * Runs the side manoeuvre while dirState > 0. flagSum counts down by i each call, and a state
     * advances once flagSum falls below phaseDeadline. Returns true only on the call that finishes
     * the manoeuvre through resetState.
     */
    private boolean updatePhase(int i) {
        if (dirState > 0) {
            // Keeps posX within 300 of the surface bounds during the manoeuvre.
            if (posX > surfaceY() + 300) {
                posX = surfaceY() + 300;
            } else if (posX < getTrackX() - 300) {
                posX = getTrackX() - 300;
            }
            switch (dirState) {
                case 1: // '\001'
                    int j = GameScreen.player.computeDistance(this);
                    new StringBuffer().append("dist ").append(j).append(" GAME_SEGMENT_LENGTH ").append(2048);
                    // Close to the player (-512..1024) the racer runs slightly faster than the
                    // player. Beyond 2048 it drops back and targets 0 with a gentler accelRate.
                    // Otherwise it matches the player's speed.
                    if (j > -512 && j < 1024) {
                        speed = GameScreen.player.speed + GameLoop.toFixed(10) * 10 / 36;
                        this.targetSpeed = GameScreen.player.speed;
                    } else if (j > 2048) {
                        speed = GameScreen.player.speed - GameLoop.toFixed(50) * 10 / 36;
                        this.targetSpeed = 0;
                        accelRate = (GameLoop.toFixed(20) * 10) / 36;
                    } else
                    {
                        speed = GameScreen.player.speed;
                        this.targetSpeed = speed;
                    }
                    // kind2 1 never turns round here. Other kinds turn only when they face the
                    // other way from the player.
                    if (kind2 == 1 || facingBack == GameScreen.player.facingBack)
                        ;
                    else
                        reverseDirection();
                    // Cases 2 and 3 add 256 each to angle and 128 to angleA and angleB. After
                    // state 3 the net change is +256*sideDirection on angle and zero on angleA and
                    // angleB. If the route jumps 1 to 5, the -256 stays.
                    angle += sideDirection * -256;
                    angleA += sideDirection * -128;
                    angleB += sideDirection * -128;
                    queueMoveAt(5, GameConstants.fadeInTicks, true, 2, 2, 0);
                    // If neither jumping nor bonusPending is set, the state stays at 1 and these
                    // adjustments repeat on every call.
                    if (jumping) {
                        dirState = 2;
                        phaseDeadline = flagSum - GameConstants.hitCooldown;
                    } else if (bonusPending) {
                        dirState = 5;
                        boosting2 = true;
                        phaseDeadline = flagSum - GameConstants.jumpDelay;
                    }
                    break;

                case 2: // '\002'
                    if (flagSum < phaseDeadline) {
                        phaseDeadline -= GameConstants.hitRecovery;
                        dirState = 3;
                        angle += sideDirection * 256;
                    }
                    break;

                case 3: // '\003'
                    if (flagSum < phaseDeadline) {
                        phaseDeadline -= GameConstants.dashCooldown;
                        dirState = 4;
                        angle += sideDirection * 256;
                        angleA += sideDirection * 128;
                        angleB += sideDirection * 128;
                    }
                    break;

                case 4: // '\004'
                    if (flagSum < phaseDeadline) {
                        if (bonusPending) {
                            phaseDeadline -= GameConstants.jumpDelay;
                            dirState = 5;
                            boosting2 = true;
                        } else if (bonusDone) {
                            setCooldown(GameConstants.respawnInterval);
                            phaseDeadline -= GameConstants.respawnInterval;
                            dirState = 6;
                        } else {
                            resetState();
                            return true;
                        }
                    }
                    break;

                case 5: // '\005'
                    if (flagSum < phaseDeadline) {
                        braking = true;
                        boosting2 = false;
                        this.targetSpeed = 0;
                        accelRate = GameLoop.toFixed(40) * 10 / 36;
                        if (bonusDone) {
                            phaseDeadline -= GameConstants.respawnInterval;
                            dirState = 6;
                            setCooldown(GameConstants.respawnInterval);
                        } else {
                            resetState();
                            return true;
                        }
                    }
                    break;

                case 6: // '\006'
                    if (flagSum < phaseDeadline) {
                        resetState();
                        return true;
                    }
                    break;

                default:
                    break;
            }
            flagSum -= i;
        }
        return false;
    }

    /**
     * Lanes 0..3 map to angle 512, 0, -512 and -1024. Any other value leaves angle unchanged.
     */
    private void setLane(int i) {
        switch (i) {
            case 2: // '\002'
                angle = -512;
                break;

            case 0: // '\0'
                angle = 512;
                break;

            case 1: // '\001'
                angle = 0;
                break;

            case 3: // '\003'
                angle = -1024;
                break;

            default:
                break;
        }
    }

    // U-turn sequence, stepped through GameScreen.cameraMode
    private void updateFrame(int i) {
        if (GameScreen.isFinished2 && GameScreen.cameraMode > 0) {
            GameScreen.cameraMode = -1;
            GameScreen.inTunnel = false;
        }
        // A queued U-turn starts only after the cooldown has run out, and only before trackPos
        // reaches circuitLength+8 or once the race is finished. cameraMode -1 means no U-turn is
        // running.
        if (GameScreen.moveQueued && (trackPos < GameScreen.circuitLength[trackIndex] + 10 - 2 || finished) && actionCooldown <= 0) {
            GameScreen.cameraMode = 0;
            GameScreen.moveQueued = false;
        }
        // During the U-turn, input is dropped and speed bleeds down toward crawlSpeed.
        if (GameScreen.cameraMode >= 0) {
            GameLoop.resetKeys();
            if (speed > GameConstants.crawlSpeed)
                speed -= GameLoop.roundFixed(GameConstants.climbSpeed * i);
            crashedFlag = false;
            GameScreen.hintIndex &= 0xfffff7ff;
            GameScreen.blockedMask = 0;
            switch (GameScreen.cameraMode) {
                case -1:
                    actionPhase = 2;
                    this.targetSpeed = 0;
                    speed = 0;
                    delay = 0;
                    break;

                case 0: // '\0'
                    SoundEffects.playSound(25, 1, 1);
                    GameScreen.altitude = 0;
                    // The angles are shifted by baseAngle before it is zeroed, so they keep their
                    // relative values. The end of the sequence rebuilds baseAngle from the track.
                    GameScreen.frameCount3 -= GameScreen.baseAngle;
                    GameScreen.currentSprite -= GameScreen.baseAngle;
                    angleA -= GameScreen.baseAngle;
                    angleB -= GameScreen.baseAngle;
                    GameScreen.baseAngle = 0;
                    GameScreen.camHeight = 0;
                    int l1 = GameScreen.altitude;
                    if (trackPos >= 0 && trackPos < GameScreen.circuitLength[trackIndex]) {
                        // The floor slope is weighted by the lateral position, with posY over 2048
                        // as the fraction. floorData 10 with posY 1024 adds 5.
                        l1 += (GameScreen.floorData[GameScreen.circuitStart[trackIndex] + trackPos] * posY) >> 11;
                    }
                    GameScreen.detailLevel = GameLoop.roundFixed(GameLoop.sinFixed(l1) << 11);
                    if (trackPos >= -8 && trackPos <= GameScreen.circuitLength[trackIndex]) {
                        GameScreen.clearMarkers();
                        GameScreen.drawColumns();
                        GameScreen.autoSteer = true;
                        GameScreen.isOnRoad = true;
                    } else {
                        GameScreen.autoSteer = GameScreen.facing == 1 || GameScreen.facing == 3;
                        GameScreen.isOnRoad = false;
                    }
                    // The turn swings toward the side opposite posX. blockSize stores that
                    // direction for the later steps.
                    if (posX > 0)
                        GameScreen.blockSize = -1;
                    else
                        GameScreen.blockSize = 1;
                    stateTimer2 = 0;
                    GameScreen.cameraMode++;
                    break;

                case 1: // '\001'
                    recoverTimer = 3;
                    GameScreen.cameraMode++;
                    break;

                case 2: // '\002'
                    actionPhase = 2;
                    this.targetSpeed = 0;
                    speed = 0;
                    recoverTimer = 3;
                    // Waits until hitTimer passes ±512 toward the turn side, then mirrors the
                    // whole frame of reference once. Until then it drifts 40 per call and moves
                    // sideOffset by 3, clamped to ±maxSteer.
                    if (GameScreen.blockSize == -1 && hitTimer >= 512 || GameScreen.blockSize == 1 && hitTimer <= -512) {
                        mirrorRoute();
                        GameScreen.resetRoute(trackIndex);
                        facingBack = !facingBack;
                        // posY is mirrored about 2048, and trackPos about the circuit. On a
                        // 20-node circuit, 3 becomes 16, 22 becomes -3, and -3 becomes 22, so
                        // positions off either end swap ends.
                        posY = 2048 - posY;
                        if (trackPos >= 0 && trackPos < GameScreen.circuitLength[trackIndex])
                            trackPos = (GameScreen.circuitLength[trackIndex] - 1) - trackPos;
                        else
                            trackPos = -(trackPos - GameScreen.circuitLength[trackIndex]) - 1;
                        if (trackPos >= -8 && trackPos <= GameScreen.circuitLength[trackIndex]) {
                            GameScreen.clearMarkers();
                            if (trackPos >= 0) {
                                GameScreen.currentCell = facingBack ? GameScreen.edgeIdsA[trackIndex] : GameScreen.backTiles[trackIndex];
                            }
                            GameScreen.drawColumns();
                            GameScreen.autoSteer = true;
                            GameScreen.isOnRoad = true;
                        } else {
                            GameScreen.clearMarkers();
                            GameScreen.drawCell(GameScreen.currentCell, false);
                            GameScreen.autoSteer = GameScreen.facing == 1 || GameScreen.facing == 3;
                            GameScreen.isOnRoad = false;
                        }
                        posX = -posX;
                        GameScreen.frameCount3 = GameScreen.decodeBit(GameScreen.frameCount3 + 1024);
                        // facing has four values, so +2 mod 4 gives the opposite one.
                        facing = (facing + 2) % 4;
                        GameScreen.facing = (GameScreen.facing + 2) % 4;
                        angleA = GameScreen.decodeBit(angleA + 1024);
                        speed = 0;
                        GameScreen.altitude = 0;
                        int i1 = GameScreen.altitude;
                        if (trackPos >= 0 && trackPos < GameScreen.circuitLength[trackIndex]) {
                            i1 += (GameScreen.floorData[GameScreen.circuitStart[trackIndex] + trackPos] * posY) >> 11;
                        }
                        GameScreen.detailLevel = GameLoop.roundFixed(GameLoop.sinFixed(i1) << 11);
                        GameScreen.cameraMode++;
                    } else if (GameScreen.blockSize == -1) {
                        if ((sideOffset += 3) > maxSteer)
                            sideOffset = maxSteer;
                        posX -= 40;
                    } else if (GameScreen.blockSize == 1) {
                        if ((sideOffset -= 3) < -maxSteer)
                            sideOffset = -maxSteer;
                        posX += 40;
                    }
                    break;

                case 3: // '\003'
                    // Waits for hitTimer to come back past 0, moving posX back 40 per call, then
                    // clears the steering state.
                    if (GameScreen.blockSize == -1 && hitTimer >= 0 || GameScreen.blockSize == 1 && hitTimer <= 0) {
                        GameScreen.inTunnel = false;
                        steerVelocity = 0;
                        actionAccum = 0;
                        angleA = 0;
                        GameScreen.cameraMode++;
                        GameScreen.readBlockTable();
                    } else if (GameScreen.blockSize == -1)
                        posX += 40;
                    else if (GameScreen.blockSize == 1)
                        posX -= 40;
                    break;

                default:
                    break;
            }
        }
        if (GameScreen.cameraMode >= 0 || GameScreen.moveQueued) {
            stateTimer2 += i;
            // cameraOffset2 rises in steps of 6 to 30 while in the tunnel, then falls. The U-turn
            // completes once it reaches 0.
            if (GameScreen.inTunnel) {
                if (GameScreen.cameraOffset2 < 30)
                    GameScreen.cameraOffset2 += 6;
            } else if (GameScreen.cameraOffset2 > 0) {
                GameScreen.cameraOffset2 -= 6;
            } else if (GameScreen.cameraOffset2 <= 0) {
                GameScreen.dirtyFlag = true;
                GameScreen.baseAngle = 0;
                GameScreen.altitude = 0;
                GameScreen.camHeight = 0;
                GameScreen.cameraMode = -1;
                GameScreen.boostPending = false;
                byte tile = facingBack ? GameScreen.backTiles[trackIndex] : GameScreen.edgeIdsA[trackIndex];
                int k1 = 0;
                int l;
                // look for the exit of the tile that leads onto this track
                do {
                    l = GameScreen.laneTable[tile][k1];
                } while (++k1 < 4 && l != trackIndex);
                if (l == trackIndex) {
                    facing = k1 - 1;
                } else {
                    facing = (facing + 2) % 4;
                    new StringBuffer().append("ERROR U-TURN: new player _orientation ").append(facing);
                }
                new StringBuffer().append("U-TURN END new orientation ").append(facing);
                // autoSteer holds only when steerAngle is within 256 of 0, -1024 or 1024.
                GameScreen.autoSteer = GameScreen.steerAngle > -256 && GameScreen.steerAngle <= 256 || GameScreen.steerAngle > -1280 && GameScreen.steerAngle <= -768 || GameScreen.steerAngle > 768 && GameScreen.steerAngle <= 1280;
                if (trackPos >= 0 && trackPos < GameScreen.circuitLength[trackIndex]) {
                    int j2 = 0;
                    int i1 = 0;
                    // baseAngle and altitude are rebuilt as running sums up to trackPos. The
                    // angles are shifted by the change in baseAngle so they stay relative to it.
                    for (int k2 = 0; k2 < trackPos; k2++) {
                        i1 += GameScreen.dataBytes[GameScreen.circuitStart[trackIndex] + k2];
                        j2 += GameScreen.floorData[GameScreen.circuitStart[trackIndex] + k2];
                    }

                    GameScreen.frameCount3 = GameScreen.decodeBit(GameScreen.frameCount3 - (GameScreen.baseAngle - i1));
                    GameScreen.currentSprite = GameScreen.decodeBit(GameScreen.currentSprite - (GameScreen.baseAngle - i1));
                    angleA = GameScreen.decodeBit(angleA - (GameScreen.baseAngle - i1));
                    angleB = GameScreen.decodeBit(angleB - (GameScreen.baseAngle - i1));
                    GameScreen.baseAngle = i1;
                    GameScreen.altitude = j2;
                    byte k;
                    if (facingBack)
                        k = GameScreen.edgeIdsA[trackIndex];
                    else
                        k = GameScreen.backTiles[trackIndex];
                    GameScreen.clearMarkers();
                    GameScreen.drawCell(k, true);
                    GameScreen.isOnRoad = false;
                } else {
                    int k = GameScreen.currentCell;
                    // At trackPos -1 the cell at that end of this track is used in place of
                    // currentCell.
                    if (trackPos == -1) {
                        if (facingBack)
                            k = GameScreen.backTiles[trackIndex];
                        else
                            k = GameScreen.edgeIdsA[trackIndex];
                    }
                    GameScreen.clearMarkers();
                    GameScreen.drawCell(k, false);
                    GameScreen.isOnRoad = false;
                }
                GameScreen.landed = false;
                if (controlMode == 0)
                    GameScreen.advanceScript(4);
                return;
            }
        }
    }

    /**
     * Bit 0x20 is the one flushEventFlags consumes in mode 17. Only phases 3, 4 and 5 change delay
     * and fieldWidth.
     */
    private void onCollect(int i) {
        if (this == GameScreen.player && GameScreen.mode == 17)
            GameScreen.eventFlags |= 32;
        SoundEffects.playSound(13, 1, 1);
        actionPhase = i;
        GameScreen.circuitIndex = GameScene.needsRedraw;
        queueMove(15, GameConstants.pauseTicks, false, 7);
        if (actionPhase == 3) {
            GameScreen.particleScale = 250;
            GameScreen.setTouchArea(1000, 0, 1, 3);
            // When fieldWidth is below the cost, delay is cut in proportion. Half the cost left
            // gives half of idleTimeout. fieldWidth is then reduced by the full cost and floored
            // at 0.
            if (GameScreen.fieldWidth >= GameConstants.frameRateLow)
                delay = GameConstants.idleTimeout;
            else
                delay = (GameConstants.idleTimeout * GameLoop.roundFixed(GameScreen.fieldWidth)) / GameLoop.roundFixed(GameConstants.frameRateLow);
            GameScreen.fieldWidth -= GameConstants.frameRateLow;
        } else if (actionPhase == 4) {
            GameScreen.particleScale = 200;
            GameScreen.setTouchArea(1000, 0, 1, 4);
            if (GameScreen.fieldWidth >= GameConstants.frameRate)
                delay = GameConstants.longIdleTimeout;
            else
                delay = (GameConstants.longIdleTimeout * GameLoop.roundFixed(GameScreen.fieldWidth)) / GameLoop.roundFixed(GameConstants.frameRate);
            GameScreen.fieldWidth -= GameConstants.frameRate;
        } else if (actionPhase == 5) {
            GameScreen.particleScale = 200;
            GameScreen.setTouchArea(1000, 0, 1, 4);
            if (GameScreen.fieldWidth >= GameConstants.frameRateHigh)
                delay = GameConstants.maxWaitTicks;
            else
                delay = (GameConstants.maxWaitTicks * GameLoop.roundFixed(GameScreen.fieldWidth)) / GameLoop.roundFixed(GameConstants.frameRateHigh);
            GameScreen.fieldWidth -= GameConstants.frameRateHigh;
        }
        if (GameScreen.fieldWidth < 0)
            GameScreen.fieldWidth = 0;
    }

    private void trySpawnPopup(int i) {
        // *100/100 leaves the value unchanged. Popups appear only at 50 or below.
        int j = (getCruiseSpeed() * 100) / 100;
        if (j <= 50) {
            if (counterReset > 0)
                counterReset -= i;
            if (counterReset <= 0) {
                int k = age + 100;
                int l = j > 30 ? 3 : 4;
                GameScreen.pushParticleDefaults(trackIndex, trackPos, posX - hitTimer
 + GameLoop.randomInRange(-20, 21), posY
 + (segmentLengths[12] * 3) / 4, k, 0, 0, 17066, GameConstants.cutsceneDelay, l,
 0, GameConstants.cutsceneDelay, 5688, 1, false, 3);
                // The interval grows linearly from dodgeDelay at 0 to knockbackDelay at 50, since
                // *100/5000 equals /50. With 10 and 30, a value of 25 gives 20.
                counterReset = GameConstants.dodgeDelay + (((GameConstants.knockbackDelay - GameConstants.dodgeDelay) * getCruiseSpeed()) * 100) / 5000;
            }
        }
    }

    private static void drawHealthBar(int i, int j, int k, int l, boolean flag) {
        // The size scale is a percentage of 3000 clamped to 20..100, so 1500 gives 50. The bar is
        // 20% of that wide (10), 5%+1 tall (3), centred on i and raised by 35%.
        int i1 = (l * 100) / 3000;
        if (i1 > 100)
            i1 = 100;
        else
        if (i1 < 20)
            i1 = 20;
        GameLoop.setColor(0);
        GameScreen.clipAndDraw(i - ((i1 * 10) / 100), j - ((i1 * 35) / 100), (i1 * 20) / 100, (i1 * 5) / 100 + 1);
        GameLoop.graphics.setColor(0xffffff);
        GameLoop.fillClipArea(GameLoop.graphics, (i - ((i1 * 10) / 100)) - 1, j - ((i1 * 35) / 100), ((i1 * 20) / 100) + 1, (i1 * 5) / 100 + 1);
        // k is a fill percentage. Above 66 is green, above 33 is yellow, and the rest is red. At k
        // 50 and scale 50 the fill is 5 wide.
        if (k > 66)
            GameLoop.setColor(65280);
        else
            if (k > 33)
                GameLoop.setColor(16776960);
            else
                GameLoop.setColor(0xff0000);
        GameScreen.clipAndDraw(i - ((i1 * 10) / 100), (j - ((i1 * 35) / 100)) + 1, (((i1 * 20) / 100) * k) / 100, (i1 * 5) / 100);
    }

    /**
     * The five slots form a ring shared by all racers. Every call ages all slots. With flag set, a
     * new popup starts every fallDelay ticks and overwrites the oldest slot.
     */
    private void updatePopups(int i, int j, int k, boolean flag) {
        for (int l = 0; l < 5; l++)
            if (effectTimers[l] > 0)
                effectTimers[l] -= i;

        if (flag) {
            if (popupTimer > 0)
                popupTimer -= i;
            if (popupTimer <= 0) {
                effectTimers[popupIndex] = j;
                effectDurations[popupIndex] = j;
                popupTimer = GameConstants.fallDelay;
                effectOffsetX[popupIndex] = screenX + GameLoop.randomInRange(-1, 2);
                effectOffsetY[popupIndex] = screenY;
                popupIndex = (popupIndex + 1) % 5;
            }
        }
    }

    /**
     * Ignored while drifting or during cooldown. flag enables damage, and none is taken in modes
     * 16, 7 and 10, or for action 9 in mode 5.
     */
    private void applyAction(int i, int j, boolean flag) {
        if (drifting || actionCooldown > 0) return;
        if (this == GameScreen.player) {
            GameScreen.closeDataStream();
            GameScreen.debugFlag = true;
        }
        if (GameScreen.mode != 16 && GameScreen.mode != 7 && (GameScreen.mode != 5 || i != 9) && GameScreen.mode != 10 && flag) {
            int k;
            // Actions 1, 2, 10 and 11 cost the table value. Others cost 4/3 of it, so 30 becomes
            // 40. The cost is halved for kind2 0 in modes 9 and 18, with a minimum of 1.
            if (i == 1 || i == 2 || i == 10 || i == 11)
                k = GameScreen.columnSizes[i];
            else
                k = (GameScreen.columnSizes[i] * 4) / 3;
            if (kind2 == 0 && (GameScreen.mode == 9 || GameScreen.mode == 18))
                k /= 2;
            if (k <= 0)
                k = 1;
            if (!invincible) {
                // kind2 1 takes no damage in mode 3.
                if (kind2 != 1 || GameScreen.mode != 7 && GameScreen.mode != 3)
                    setEnergy(getCruiseSpeed() - k);
                // When energy runs out, the hit becomes action 0, the wreck.
                if (baseSpeed <= 0)
                    i = 0;
            }
        }
        hitThisFrame = true;
        drifting = false;
        int j1 = 16;
        // In mode 10, each hit on kind2 0 counts toward the level's limit, and reaching the limit
        // ends the race.
        if (!GameScreen.isFinished2 && kind2 == 0 && GameScreen.mode == 10) {
            GameScreen.cursorMaxItems++;
            if (GameScreen.cursorMaxItems >= GameScreen.carTimerLimit[GameScreen.levelIndex]) {
                GameScreen.endFlag = true;
                GameScreen.isFinished2 = true;
                GameScreen.eventCode = 4;
                GameScreen.altLevelValue = 4;
            }
        }
        try {
            if (kind2 == 0) {
                if (GameScreen.itemCosts[GameScreen.levelIndex] == 23 && GameScreen.bonusTimer < 0 && !GameScreen.isFinished2) {
                    GameScreen.resetTimer();
                    SoundEffects.playSound(26, 1, 1);
                } else
                    SoundEffects.playSound(i != 10 && i != 11 ? j1 : 17, 1, 1);
            }
        } catch (Exception _ex) { }
        boolean flag1;
        // Charging kind2 1 in modes 16 and 18 keeps its speed on actions 6, 8 and 9.
        if (kind2 == 1 && charging && (GameScreen.mode == 16 || GameScreen.mode == 18)) flag1 = false; else flag1 = true;
        switch (i) {
            case 0: // '\0'
                drifting = true;
                actionCooldown = GameConstants.attackDuration;
                // age is set to 1 here, so the random gravity is chosen only on the first wreck.
                if (age == 0 && (GameScreen.screenId != 88 || GameScreen.screenOffset != 45)) {
                    int spinOffset = GameLoop.randomInRange(600, 1000);
                    gravity = GameLoop.toFixed(spinOffset);
                    age = 1;
                }
                delay = 0;
                actionPhase = 2;
                coins = 0;
                airborne = false;
                if (kind2 == 0) {
                    GameScreen.circuitIndex = GameScene.needsRedraw;
                    GameScreen.setTouchArea(1000, 1, 1, 5);
                    try {
                        SoundEffects.playSound(17, 1, 1);
                    } catch (Exception _ex) {
                    }
                } else {
                    // A wreck on a racer other than kind2 0 zeroes its energy.
                    setEnergy(0);
                }
                break;

            case 1: // '\001'
            case 10: // '\n'
                if (kind2 == 0) {
                    queueMove(4, GameConstants.blinkDelay / 2, false, 9);
                    GameScreen.setTouchArea(500, 1, 0, 3);
                    // Player sidesteps steer only within the track span. Outside it, only the 10
                    // and 11 variants steer.
                    if (trackPos > -8 && trackPos < GameScreen.circuitLength[trackIndex] + 10 - 2) {
                        angleA = GameScreen.baseAngle;
                        actionAccum = 0;
                        steerBy(-20);
                    } else if (i == 10)
                        steerBy(-20);
                } else if (posX + 10 < surfaceY()) {
                    if (kind2 == 3) {
                        if (angleA > -107)
                            steerBy(-32);
                    } else if (angleA > -107) {
                        steerBy(-64);
                    }
                    posX += 10;
                }
                actionCooldown = GameConstants.blinkDelay;
                break;

            case 2: // '\002'
            case 11: // '\013'
                if (kind2 == 0) {
                    queueMove(5, GameConstants.blinkDelay / 2, false, 9);
                    GameScreen.setTouchArea(500, 1, 0, 3);
                    if (trackPos > -8 && trackPos < GameScreen.circuitLength[trackIndex] + 10 - 2) {
                        angleA = GameScreen.baseAngle;
                        actionAccum = 0;
                        steerBy(20);
                    } else if (i == 11)
                        steerBy(20);
                } else if (posX - 10 > getTrackX()) {
                    if (kind2 == 3) {
                        if (angleA < 107)
                            steerBy(32);
                    } else if (angleA < 107) {
                        steerBy(64);
                    }
                    posX -= 10;
                }
                actionCooldown = GameConstants.blinkDelay;
                break;

            case 3: // '\003'
                if (kind2 == 0)
                    GameScreen.setTouchArea(400, 1, 0, 3);
                // Action 3 adds a sixth of j. Actions 6, 8 and 9 scale speed by 5/6, 2/3 and 3/5,
                // so 600 becomes 500, 400 and 360. Action 6 slows only racers other than kind2 0.
                speed += j / 6;
                actionCooldown = GameConstants.blinkDelay;
                break;

            case 6: // '\006'
                if (kind2 == 0)
                    GameScreen.setTouchArea(500, 1, 0, 3);
                else if (flag1)
                    speed = speed * 5 / 6;
                actionCooldown = GameConstants.blinkDelay;
                break;

            case 8: // '\b'
                if (kind2 == 0)
                    GameScreen.setTouchArea(800, 1, 1, 5);
                if (flag1)
                    speed = (speed << 1) / 3;
                actionCooldown = GameConstants.blinkDelay;
                break;

            case 9: // '\t'
                if (kind2 == 0)
                    GameScreen.setTouchArea(800, 1, 0, 5);
                if (flag1)
                    speed = (speed * 3) / 5;
                actionCooldown = GameConstants.blinkDelay;
                break;

            default:
                // markInteraction treats actionCooldown equal to blinkDelay as a hit on this very
                // frame, so every non-wreck action must set exactly this value.
                actionCooldown = GameConstants.blinkDelay;
                break;
        }
    }

    /**
     * A move replaces the queued one only when none is queued (trackKind -1) or k is lower than
     * the current aiLimit. A tie keeps the old move. flag is not used here, and pendingFlag is
     * cleared.
     */
    private void queueMove(int i, int j, boolean flag, int k) {
        if (trackKind == -1 || aiLimit > k) {
            trackKind = i;
            aiPhase = 0;
            labelPalette = j;
            pendingFlag = false;
            aiLimit = k;
            hasLabel = false;
        }
    }

    private void queueMoveAt(int i, int j, boolean flag, int k, int l, int i1) {
        if (trackKind == -1 || aiLimit > k) {
            trackKind = i;
            aiPhase = 0;
            labelPalette = j;
            pendingFlag = flag;
            aiLimit = k;
            hasLabel = true;
            labelScale = l;
            labelOffsetY = i1;
        }
    }

    /**
     * Mode 17 only, while the race runs. It fires when a kind2 0 racer was hit this frame. Kind2 1
     * on either side sets 0x4. Otherwise kind2 3 sets 0x10 ahead of kind2 2 setting 0x2.
     */
    private static void markInteraction(Racer h1, Racer h2) {
        if (!GameScreen.isFinished2 && GameScreen.mode == 17) {
            if (h1.kind2 == 0 && h1.actionCooldown == GameConstants.blinkDelay || h2.kind2 == 0 && h2.actionCooldown == GameConstants.blinkDelay) {
                if (h1.kind2 != 1 && h2.kind2 != 1) {
                    if (h1.kind2 == 3 || h2.kind2 == 3)
                        GameScreen.eventFlags |= 16;
                    else if (h1.kind2 == 2 || h2.kind2 == 2)
                        GameScreen.eventFlags |= 2;
                } else {
                    GameScreen.eventFlags |= 4;
                }
            }
        }
    }
}
