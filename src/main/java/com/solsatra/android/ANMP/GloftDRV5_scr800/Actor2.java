/*
 * Simulates one car on the track network, including the player's car. Per-car fields hold lane,
 * posOnTrack, lateralPos, speed, headings and a vertical height (crashTimer), while static fields
 * are shared by every instance: camera values, bonus timers and a five-slot hit history.
 * updateMovement runs the U-turn sequence, stepped by GameCanvas.activeIndex from 0 to 3 and then
 * wound down through GameCanvas.timer. updateCollision integrates speed, lateral drift, forward
 * advance, bounce and edge contact each frame, and for aiMode 0 also refreshes the camera.
 * accumulateBonus fills the shared gauge GameCanvas.bgOffset, which setMode spends when a boost
 * mode starts.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

/**
 * Bare names such as speedLower, delayFourSeconds, frameRateLow and distanceM are not declared
 * here, so they are constants read from GameConstants2.
 */
final class Actor2 implements GameConstants2 {
    static int bonusMultiplier;
    static int bonusTimer;
    static int bonusLimit;
    static boolean isBoosting;
    static boolean racing;
    private static int cameraYaw;
    private static int cameraPitch;
    private static int cameraZoom;
    private static int cameraShake;
    private static int cameraOffset;
    private static int cameraTarget;
    private static int fogDistance;
    private static int stateTimer;
    private static int spinTimer;
    private static int spinAngle;
    private static int lateralOffset;
    private static int wobbleTimer;
    private static int wobbleAngle;
    private static int shakeTimer;
    private static int maxOffset;
    static Actor2 player;
    private static boolean forceRedraw;
    private static int stuckTimer = 0;
    static SpriteSheetRenderer spriteSheet = null;
    static SpriteSheetRenderer trackAlt = null;
    static SpriteSheetRenderer iconSheet = null;
    private static int[] stageTypes = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 2, 3};
    /**
     * Rows hold either 9 or 11 entries and five rows are null, so any reader has to test a row for
     * null and check its length before indexing.
     */
    private static int[][] frameLayouts = {{13, 13, 12, 8, 2, 2, 32, 32, 16}, {13, 13, 12, 8, 2, 2, 32, 32, 16},
            {5, 5, 4, 0, 2, 2, 32, 32, 16}, {5, 5, 4, 0, 2, 2, 32, 32, 16}, {5, 5, 4, 0, 2, 2, 32, 32, 16, 128, 192},
            {77, 13, 0, 0, 2, 2, 32, 32, 16, 128, 192}, {69, 69, 0, 4, 2, 2, 32, 32, 16, 128, 192},
            {69, 69, 0, 4, 2, 2, 32, 32, 16}, {69, 69, 0, 4, 2, 2, 32, 32, 16}, {77, 77, 8, 12, 2, 2, 32, 32, 16},
            {77, 77, 8, 12, 2, 2, 32, 32, 16}, null, null, null, null, null, {13, 0, 12, 0, 2, 2, 32, 32, 16},
            {13, 0, 12, 0, 2, 2, 32, 32, 16}, {0, 77, 0, 12, 2, 2, 32, 32, 16}, {0, 77, 0, 12, 2, 2, 32, 32, 16}};
    static int holdCount = 0;
    public static boolean isRespawning = false;
    static boolean introShown = false;
    /**
     * bonusTable, hitValues, hitOffsetsX and hitOffsetsY form one ring of five entries filled by
     * updateHitHistory, where bonusTable holds each entry's remaining lifetime.
     */
    private static int[] bonusTable = new int[5];
    private static int[] hitValues = new int[5];
    private static int[] hitOffsetsX = new int[5];
    private static int[] hitOffsetsY = new int[5];
    /**
     * historyIndex is the countdown until the next history entry may be written; historyCount is
     * the ring slot that entry will use.
     */
    private static int historyIndex = 0;
    private static int historyCount = 0;
    private static boolean[] blockedSides = new boolean[4];
    int kind;
    int damage;
    int aiState;
    int groupId;
    int elapsed;
    int facing;
    int offsetX;
    int homeX;
    int crashTimer;
    int animCol;
    int animRow;
    int blinkTimer;
    int pathStep;
    int crashCount;
    int collisionSide;
    int cooldown;
    public int colorIndex;
    int curveIndex;
    int boostCapacity;
    int cooldown2;
    int hitCount;
    int boostLevel;
    public int controlMode;
    int gridPos;
    int accel;
    int baseSpeed;
    int lapTimer;
    int lapProgress;
    int lapProgress2;
    int moveState;
    int speed;
    int targetSpeed;
    int frameOffset;
    int jumpCount;
    int nextExit;
    int forwardSpeed;
    int jumpTimer;
    int heading2;
    int fallCount;
    int posOnTrack;
    int boundsX;
    int drawXAlt;
    int lateralPos;
    int laneIndex;
    int heading3;
    private int prevRenderX;
    private int prevRenderY;
    int[] laneBoundaries;
    boolean crashed;
    int[] laneWidths;
    int[] laneOffsets;
    boolean flipped;
    public int[] segmentCurves;
    boolean active2;
    boolean busy;
    short[] segmentLengths;
    boolean crashed2;
    boolean grounded;
    boolean isSkidding;
    boolean active;
    boolean hidden;
    private int angularVel;
    private int driftState;
    private int bounceTimer;
    private int driftTimer;
    private int frameIndex;
    private int baseAngle;
    private int baseHeading;
    private int maxDrift;
    private int bounceHeight;
    private int delay;
    private int edgeContact;
    private int facingDir;
    private int contactTimerA;
    private int contactTimerB;
    private int contactTimerC;
    private int lastRow;
    private int contactTimerD;
    private int driftDir;
    private int lastGear;
    private int rightHoldCount;
    private int bobPhase;
    private int moveMode;
    private int effectDuration;
    private int effectLimit;
    private int gripFactor;
    private int duration;
    private int targetRow;
    private int direction2;
    private int direction3;
    private int elapsed2;
    private int lane2;
    public byte skinIndex;
    boolean visible;
    private boolean fired;
    private boolean isSliding;
    private boolean isGrounded;
    private boolean exitPending;
    private boolean isFinal;
    private boolean brakeLatch;
    private boolean isCrashed;
    private boolean isAtStart;
    private boolean hasFocus;
    private boolean blocked;
    private boolean endFlag;
    private boolean boosting;
    private boolean brakeFlag;
    private boolean isTouching;
    int lane;
    int direction;
    int heading;
    int gameStage;
    int bonusScore = 0;
    int lapCount = 0;
    int checkpoint = 0;
    int position = 0;
    private int baseSetting = GameScene.defaultSetting;
    private int initFlag = 0;
    private Actor2 rival = null;
    private int targetKind = -1;
    int column = 1;
    int boostTimer = 1;
    boolean aiSteering = false;
    public boolean isEnabled = true;
    private int frameCounter = 0;
    private int anchorX = 0;
    private int anchorY = 0;
    /**
     * routeSteps is allocated with 100 slots at construction.
     */
    private int[] routeSteps = new int[100];
    int aiMode;

    /**
     * The cast to byte wraps values outside -128..127, so 300 would be stored as 44; aiMode 0 is
     * the value the per-frame code treats as the player's car.
     */
    Actor2(int mode) {
        this.aiMode = (byte) mode;
    }

    /**
     * Maps an orientation of 0..3 to heading2 values of 512, 0, -512 and -1024, one 512 step
     * apart; any other value leaves heading2 as it was.
     */
    private void setFacing(int orientation) {
        switch (orientation) {
            case 0: {
                this.heading2 = 512;
                break;
            }
            case 1: {
                this.heading2 = 0;
                break;
            }
            case 2: {
                this.heading2 = -512;
                break;
            }
            case 3: {
                this.heading2 = -1024;
            }
        }
    }

    /**
     * Advances the U-turn one frame. A brake request starts stage 0, which rebases the track
     * origin. Stage 1 sets driftState, stage 2 sweeps the car sideways and then mirrors every
     * coordinate onto the lane's opposite direction, and stage 3 slides the car back. The tail
     * block ramps GameCanvas.timer and, once it drops to 0, rebuilds heading and track offsets for
     * the new direction.
     */
    private void updateMovement(int delta) {
        // The cancel takes effect only after stage 0 has run, because it is tested while
        // activeIndex is above 0.
        if (GameCanvas.uTurnCancel && GameCanvas.activeIndex > 0) {
            GameCanvas.activeIndex = -1;
            GameCanvas.uTurnActive = false;
        }
        // A turn may start up to 8 columns past the end of the lane (columnCount + 10 - 2), or
        // anywhere while aiSteering is set, and only once cooldown has run out; with 30 columns,
        // posOnTrack 37 still qualifies.
        if (GameCanvas.brakeRequest && (this.posOnTrack < GameCanvas.columnCount[this.lane] + 10 - 2 || this.aiSteering) && this.cooldown <= 0) {
            GameCanvas.activeIndex = 0;
            GameCanvas.brakeRequest = false;
        }
        // While any stage is running, pending actions are cancelled, speed decays toward
        // speedLower, bit 0x800 of inputFlags is cleared and the input buffer is emptied.
        if (GameCanvas.activeIndex >= 0) {
            GameCanvas.cancelActions();
            if (this.speed > speedLower) {
                this.speed -= GameCanvas.toPixel(speedLow * delta);
            }
            this.isGrounded = false;
            GameCanvas.inputFlags &= 0xFFFFF7FF;
            GameCanvas.bufferCount = 0;
            switch (GameCanvas.activeIndex) {
                case -1: {
                    this.moveState = 2;
                    this.targetSpeed = 0;
                    this.speed = 0;
                    this.cooldown2 = 0;
                    break;
                }
                case 0: {
                    int angle;
                    SoundPlayer.playSound(25, 1, 1);
                    // Each of angleBase, angleTarget, jumpTimer and fallCount is reduced by
                    // accumulatedLength before it is zeroed, so differences such as jumpTimer -
                    // accumulatedLength are kept; jumpTimer 300 with length 100 gives a frameIndex
                    // of 200 both before and after.
                    GameCanvas.trackIndex = 0;
                    GameCanvas.angleBase -= GameCanvas.accumulatedLength;
                    GameCanvas.angleTarget -= GameCanvas.accumulatedLength;
                    this.jumpTimer -= GameCanvas.accumulatedLength;
                    this.fallCount -= GameCanvas.accumulatedLength;
                    GameCanvas.accumulatedLength = 0;
                    GameCanvas.curveOffset = 0;
                    int baseIndex = GameCanvas.trackIndex;
                    // On the lane, the column's dataBytes entry is scaled by heading3 and shifted
                    // right by 11; an entry of 10 with heading3 1024 adds 5. Off the lane, only
                    // trackIndex is used.
                    angle = this.posOnTrack >= 0 && this.posOnTrack < GameCanvas.columnCount[this.lane] ? baseIndex + (GameCanvas.dataBytes[GameCanvas.columnOffsets[this.lane] + this.posOnTrack] * this.heading3 >> 11) : baseIndex;
                    GameCanvas.depthOffset = GameCanvas.toPixel(GameCanvas.cosine(angle) << 11);
                    // Near the lane, from 8 columns before it to its last column, the column table
                    // is rebuilt and the view is frozen straight; elsewhere, straightView follows
                    // animMode.
                    if (this.posOnTrack >= -8 && this.posOnTrack <= GameCanvas.columnCount[this.lane]) {
                        GameCanvas.resetTable();
                        GameCanvas.renderColumns();
                        GameCanvas.straightView = true;
                        GameCanvas.paused = true;
                    } else {
                        GameCanvas.straightView = GameCanvas.animMode == 1 || GameCanvas.animMode == 3;
                        GameCanvas.paused = false;
                    }
                    // The sweep runs toward the opposite side of the lane, so a car right of
                    // centre (lateralPos > 0) gets turnDirection -1 and stage 2 lowers lateralPos.
                    if (this.lateralPos > 0) {
                        GameCanvas.turnDirection = -1;
                    } else {
                        GameCanvas.turnDirection = 1;
                    }
                    stateTimer = 0;
                    GameCanvas.activeIndex++;
                    break;
                }
                case 1: {
                    this.driftState = 3;
                    GameCanvas.activeIndex++;
                    break;
                }
                case 2: {
                    this.moveState = 2;
                    this.targetSpeed = 0;
                    this.speed = 0;
                    this.driftState = 3;
                    // Until frameIndex, recomputed in updateCollision, reaches 512 in the turn
                    // direction, each frame moves lateralOffset by 3 within ±maxOffset and
                    // lateralPos by 40.
                    if (!(GameCanvas.turnDirection == -1 && this.frameIndex >= 512 || GameCanvas.turnDirection == 1 && this.frameIndex <= -512)) {
                        if (GameCanvas.turnDirection == -1) {
                            if ((lateralOffset += 3) > maxOffset) {
                                lateralOffset = maxOffset;
                            }
                            this.lateralPos -= 40;
                            break;
                        }
                        if (GameCanvas.turnDirection != 1) break;
                        if ((lateralOffset -= 3) < -maxOffset) {
                            lateralOffset = -maxOffset;
                        }
                        this.lateralPos += 40;
                        break;
                    }
                    // the car has turned far enough: flip it onto the opposite direction of the lane
                    this.resetMoveCounter();
                    // The prefix sums for the lane are rebuilt before the position is mirrored, so
                    // the tables match the new direction.
                    GameCanvas.buildPrefixSums(this.lane);
                    this.flipped = !this.flipped;
                    // heading3 is mirrored about 2048, so 512 becomes 1536.
                    this.heading3 = 2048 - this.heading3;
                    // Positions are mirrored so that the lane ends swap. With 20 columns, position
                    // 5 becomes 14, position 22 (past the end) becomes -3, and -3 becomes 22
                    // again.
                    if (this.posOnTrack >= 0 && this.posOnTrack < GameCanvas.columnCount[this.lane]) {
                        this.posOnTrack = GameCanvas.columnCount[this.lane] - 1 - this.posOnTrack;
                    } else {
                        this.posOnTrack = -(this.posOnTrack - GameCanvas.columnCount[this.lane]) - 1;
                    }
                    if (this.posOnTrack >= -8 && this.posOnTrack <= GameCanvas.columnCount[this.lane]) {
                        GameCanvas.resetTable();
                        if (this.posOnTrack >= 0) {
                            // bonusCounter is read after flipped has been toggled, so it takes the
                            // group on the side the car now faces.
                            GameCanvas.bonusCounter = this.flipped ? GameCanvas.groupAux[this.lane] : GameCanvas.groupFlags[this.lane];
                        }
                        GameCanvas.renderColumns();
                        GameCanvas.straightView = true;
                        GameCanvas.paused = true;
                    } else {
                        GameCanvas.resetTable();
                        GameCanvas.setColumn(GameCanvas.bonusCounter, false);
                        GameCanvas.straightView = GameCanvas.animMode == 1 || GameCanvas.animMode == 3;
                        GameCanvas.paused = false;
                    }
                    // Every reference value is turned to the other side: lateralPos is negated,
                    // angleBase and jumpTimer are rotated by 1024 through normalizeAngle, and
                    // heading and animMode move two steps around their four values.
                    this.lateralPos = -this.lateralPos;
                    GameCanvas.angleBase = GameCanvas.normalizeAngle(GameCanvas.angleBase + 1024);
                    this.heading = (this.heading + 2) % 4;
                    GameCanvas.animMode = (GameCanvas.animMode + 2) % 4;
                    this.jumpTimer = GameCanvas.normalizeAngle(this.jumpTimer + 1024);
                    this.speed = 0;
                    GameCanvas.trackIndex = 0;
                    int resetIndex = GameCanvas.trackIndex;
                    angle = this.posOnTrack >= 0 && this.posOnTrack < GameCanvas.columnCount[this.lane] ? resetIndex + (GameCanvas.dataBytes[GameCanvas.columnOffsets[this.lane] + this.posOnTrack] * this.heading3 >> 11) : resetIndex;
                    GameCanvas.depthOffset = GameCanvas.toPixel(GameCanvas.cosine(angle) << 11);
                    ++GameCanvas.activeIndex;
                    break;
                }
                case 3: {
                    // Stage 3 ends when frameIndex returns to 0 or passes it. At that point the
                    // turn flag and angular state are cleared and the path is recomputed; until
                    // then lateralPos slides 40 per frame back the other way.
                    if (GameCanvas.turnDirection == -1 && this.frameIndex >= 0 || GameCanvas.turnDirection == 1 && this.frameIndex <= 0) {
                        GameCanvas.uTurnActive = false;
                        this.angularVel = 0;
                        this.driftTimer = 0;
                        this.jumpTimer = 0;
                        ++GameCanvas.activeIndex;
                        GameCanvas.computePath();
                        break;
                    }
                    if (GameCanvas.turnDirection == -1) {
                        this.lateralPos += 40;
                        break;
                    }
                    if (GameCanvas.turnDirection != 1) break;
                    this.lateralPos -= 40;
                }
            }
        }
        // A pending brakeRequest keeps this block running even before stage 0. The timer climbs by
        // 6 to a cap of 30 while uTurnActive is set and falls by 6 afterwards, and the finishing
        // work runs on the first frame that finds it at 0 or below.
        if (GameCanvas.activeIndex >= 0 || GameCanvas.brakeRequest) {
            stateTimer += delta;
            if (GameCanvas.uTurnActive) {
                if (GameCanvas.timer < 30) {
                    GameCanvas.timer += 6;
                }
            } else if (GameCanvas.timer > 0) {
                GameCanvas.timer -= 6;
            } else if (GameCanvas.timer <= 0) {
                int link;
                GameCanvas.soundEnabled = true;
                GameCanvas.accumulatedLength = 0;
                GameCanvas.trackIndex = 0;
                GameCanvas.curveOffset = 0;
                GameCanvas.activeIndex = -1;
                GameCanvas.turnLocked = false;
                // node is the group at the lane end the car now faces. Its four circuitLinks slots
                // are searched for this lane; because linkIndex is incremented after each read, a
                // match in slot i leaves linkIndex at i+1, so heading becomes i.
                byte node = this.flipped ? GameCanvas.groupFlags[this.lane] : GameCanvas.groupAux[this.lane];
                int linkIndex = 0;
                do {
                    link = GameCanvas.circuitLinks[node][linkIndex];
                } while (++linkIndex < 4 && link != this.lane);
                if (link == this.lane) {
                    this.heading = linkIndex - 1;
                } else {
                    // If no slot links back to this lane, heading is simply reversed.
                    this.heading = (this.heading + 2) % 4;
                    new StringBuffer().append("ERROR U-TURN: new player _orientation ").append(this.heading);
                }
                new StringBuffer().append("U-TURN END new orientation ").append(this.heading);
                // The view counts as straight when screenAngle lies within 256 of 0, -1024 or
                // 1024.
                GameCanvas.straightView = GameCanvas.screenAngle > -256 && GameCanvas.screenAngle <= 256 || GameCanvas.screenAngle > -1280 && GameCanvas.screenAngle <= -768 || GameCanvas.screenAngle > 768 && GameCanvas.screenAngle <= 1280;
                // On the lane, accumulatedLength and trackIndex are rebuilt as sums of depthDelta
                // and dataBytes over the columns before posOnTrack; depthDelta values of 10, 20
                // and 30 before position 3 give 60. The related angles shift by the same
                // difference, so their offsets from the origin are kept.
                if (this.posOnTrack >= 0 && this.posOnTrack < GameCanvas.columnCount[this.lane]) {
                    int step;
                    int length = 0;
                    int index = 0;
                    for (step = 0; step < this.posOnTrack; ++step) {
                        length += GameCanvas.depthDelta[GameCanvas.columnOffsets[this.lane] + step];
                        index += GameCanvas.dataBytes[GameCanvas.columnOffsets[this.lane] + step];
                    }
                    GameCanvas.angleBase = GameCanvas.normalizeAngle(GameCanvas.angleBase - (GameCanvas.accumulatedLength - length));
                    GameCanvas.angleTarget = GameCanvas.normalizeAngle(GameCanvas.angleTarget - (GameCanvas.accumulatedLength - length));
                    this.jumpTimer = GameCanvas.normalizeAngle(this.jumpTimer - (GameCanvas.accumulatedLength - length));
                    this.fallCount = GameCanvas.normalizeAngle(this.fallCount - (GameCanvas.accumulatedLength - length));
                    GameCanvas.accumulatedLength = length;
                    GameCanvas.trackIndex = index;
                    byte column = this.flipped ? GameCanvas.groupAux[this.lane] : GameCanvas.groupFlags[this.lane];
                    GameCanvas.resetTable();
                    GameCanvas.setColumn(column, true);
                    GameCanvas.paused = false;
                } else {
                    int column = GameCanvas.bonusCounter;
                    // At position -1 the car sits just before the lane, so the group on that end
                    // is used instead of the stored bonusCounter.
                    if (this.posOnTrack == -1) {
                        column = this.flipped ? GameCanvas.groupFlags[this.lane] : GameCanvas.groupAux[this.lane];
                    }
                    GameCanvas.resetTable();
                    GameCanvas.setColumn(column, false);
                    GameCanvas.paused = false;
                }
                GameCanvas.turnRequested = false;
                // Only a car with controlMode 0 calls advanceStep(4) when the turn ends.
                if (this.controlMode == 0) {
                    GameCanvas.advanceStep(4);
                }
            }
        }
    }

    /**
     * Fills the shared gauge bgOffset. Each timed source adds 3 per elapsed period (20 for
     * braking) and resets its timestamp, so 2500 ticks over a period of 1000 give 7, and the
     * remainder is dropped. Each bonusFlags bit pays once and is cleared; bit 1 sets the gauge to
     * full. The result is capped at the player's boostCapacity.
     */
    static void accumulateBonus() {
        long now = GameCanvas.animFrame;
        if ((GameCanvas.active || GameCanvas.drifting) && now - GameCanvas.frameTicks >= GameScene.driftBonusPeriod) {
            GameCanvas.bgOffset += GameCanvas.toFixed((int)((now - GameCanvas.frameTicks) * 3L / GameScene.driftBonusPeriod));
            GameCanvas.frameTicks = now;
        }
        if (GameCanvas.mirrored && now - GameCanvas.elapsedMillis >= GameScene.mirrorBonusPeriod) {
            GameCanvas.bgOffset += GameCanvas.toFixed((int)((now - GameCanvas.elapsedMillis) * 3L / GameScene.mirrorBonusPeriod));
            GameCanvas.elapsedMillis = now;
        }
        if (GameCanvas.player.brakeFlag && now - GameCanvas.timeStampLong >= GameScene.hasMarker) {
            GameCanvas.bgOffset += GameCanvas.toFixed((int)(20L * (now - GameCanvas.timeStampLong) / GameScene.hasMarker));
            GameCanvas.timeStampLong = now;
        }
        // The one-shot bits pay 50 (0x08), 75 (0x10), 10 (0x20), 100 (0x40), 50 (0x02) and 25
        // (0x04), each scaled through toFixed.
        if ((GameCanvas.bonusFlags & 8) != 0) {
            GameCanvas.bgOffset += GameCanvas.toFixed(50);
            GameCanvas.bonusFlags &= 0xFFFFFFF7;
        }
        if ((GameCanvas.bonusFlags & 0x10) != 0) {
            GameCanvas.bgOffset += GameCanvas.toFixed(75);
            GameCanvas.bonusFlags &= 0xFFFFFFEF;
        }
        if ((GameCanvas.bonusFlags & 0x20) != 0) {
            GameCanvas.bgOffset += GameCanvas.toFixed(10);
            GameCanvas.bonusFlags &= 0xFFFFFFDF;
        }
        if ((GameCanvas.bonusFlags & 0x40) != 0) {
            GameCanvas.bgOffset += GameCanvas.toFixed(100);
            GameCanvas.bonusFlags &= 0xFFFFFFBF;
        }
        if ((GameCanvas.bonusFlags & 1) != 0) {
            GameCanvas.bgOffset = GameCanvas.player.boostCapacity;
            GameCanvas.bonusFlags &= 0xFFFFFFFE;
        }
        if ((GameCanvas.bonusFlags & 2) != 0) {
            GameCanvas.bgOffset += GameCanvas.toFixed(50);
            GameCanvas.bonusFlags &= 0xFFFFFFFD;
        }
        if ((GameCanvas.bonusFlags & 4) != 0) {
            GameCanvas.bgOffset += GameCanvas.toFixed(25);
            GameCanvas.bonusFlags &= 0xFFFFFFFB;
        }
        // The cap comes last, so bits 2 and 4 applied after a full refill still end at capacity.
        if (GameCanvas.bgOffset > GameCanvas.player.boostCapacity) {
            GameCanvas.bgOffset = GameCanvas.player.boostCapacity;
        }
    }

    /**
     * Starts movement mode 3, 4 or 5 and pays for it from bgOffset. A full payment buys the mode's
     * whole cooldown2; a short gauge buys a matching share, so a gauge at half of frameRateLow
     * gives half of delayFourSeconds. The full cost is always subtracted and the gauge is then
     * floored at 0. Any other mode only sets moveState and plays the cue.
     */
    private void setMode(int mode) {
        // Bit 0x20 of bgIndex is set only for the player's car and only when barHeight is 17.
        if (this == GameCanvas.player && GameCanvas.barHeight == 17) {
            GameCanvas.bgIndex |= 0x20;
        }
        SoundPlayer.playSound(13, 1, 1);
        this.moveState = mode;
        GameCanvas.cursorX = GameScene.markerStep;
        this.drawPart(15, delayOneSecond, false, 7);
        if (this.moveState == 3) {
            GameCanvas.ageCounter = 250;
            GameCanvas.playTone(1000, 0, 1, 3);
            if (GameCanvas.bgOffset >= frameRateLow) {
                this.cooldown2 = delayFourSeconds;
            } else {
                this.cooldown2 = delayFourSeconds * GameCanvas.toPixel(GameCanvas.bgOffset) / GameCanvas.toPixel(frameRateLow);
            }
            GameCanvas.bgOffset -= frameRateLow;
        } else if (this.moveState == 4) {
            GameCanvas.ageCounter = 200;
            GameCanvas.playTone(1000, 0, 1, 4);
            if (GameCanvas.bgOffset >= frameRateMid) {
                this.cooldown2 = delayFiveSeconds;
            } else {
                this.cooldown2 = delayFiveSeconds * GameCanvas.toPixel(GameCanvas.bgOffset) / GameCanvas.toPixel(frameRateMid);
            }
            GameCanvas.bgOffset -= frameRateMid;
        } else if (this.moveState == 5) {
            GameCanvas.ageCounter = 200;
            GameCanvas.playTone(1000, 0, 1, 4);
            if (GameCanvas.bgOffset >= frameRateHigh) {
                this.cooldown2 = delaySixSeconds;
            } else {
                this.cooldown2 = delaySixSeconds * GameCanvas.toPixel(GameCanvas.bgOffset) / GameCanvas.toPixel(frameRateHigh);
            }
            GameCanvas.bgOffset -= frameRateHigh;
        }
        if (GameCanvas.bgOffset < 0) {
            GameCanvas.bgOffset = 0;
        }
    }

    /**
     * Each bgIndex bit adds a fixed score (25, 35, 10 or 50) and is then cleared, so one award is
     * paid once per setting of its bit.
     */
    static void applyFlagEffects() {
        if ((GameCanvas.bgIndex & 2) != 0) {
            GameCanvas.addScore(25);
            GameCanvas.bgIndex &= 0xFFFFFFFD;
        }
        if ((GameCanvas.bgIndex & 4) != 0) {
            GameCanvas.addScore(35);
            GameCanvas.bgIndex &= 0xFFFFFFFB;
        }
        if ((GameCanvas.bgIndex & 8) != 0) {
            GameCanvas.addScore(10);
            GameCanvas.bgIndex &= 0xFFFFFFF7;
        }
        if ((GameCanvas.bgIndex & 0x10) != 0) {
            GameCanvas.addScore(50);
            GameCanvas.bgIndex &= 0xFFFFFFEF;
        }
    }

    /**
     * Emits smoke while the elapsed value is 50 or less. For aiMode 1 on barHeight 3
     * getElapsedSeconds returns 100, so that car never smokes.
     */
    private void updateSmokeEffect(int delta) {
        int level = this.getElapsedSeconds() * 100 / 100;
        if (level > 50) {
            return;
        }
        if (this.bobPhase > 0) {
            this.bobPhase -= delta;
        }
        // When the bobPhase countdown runs out, a particle is spawned at a jittered lateral
        // position. The next interval grows linearly with elapsed, equal to distanceK at 0 and
        // reaching distanceL at 50, since 50 * 100 / 5000 is 1.
        if (this.bobPhase <= 0) {
            int height = this.crashTimer + 100;
            // Particles use size 4 up to an elapsed value of 30 and size 3 above it.
            int size = level > 30 ? 3 : 4;
            GameCanvas.spawnParticle(this.lane, this.posOnTrack, this.lateralPos - this.frameIndex + GameCanvas.randomInRange(-20, 21), this.heading3 + this.segmentLengths[12] * 3 / 4, height, 0, 0, 0x42B2, distanceM, size, 0, distanceM, 5688, 1, false, 3);
            this.bobPhase = distanceK + (distanceL - distanceK) * this.getElapsedSeconds() * 100 / 5000;
        }
    }

    /**
     * Finds the left boundary for the current column. posOnTrack is clamped to the lane, so
     * off-lane cars use the first or last column. Bits 2-3 of the collision map give how many
     * beatUnit steps the boundary sits in from -halfWidth; a value of 2 puts it at -halfWidth + 2
     * * beatUnit.
     */
    private int getLeftEdge() {
        int step = this.posOnTrack;
        if (this.posOnTrack < 0) {
            step = 0;
        }
        if (this.posOnTrack > GameCanvas.columnCount[this.lane] - 1) {
            step = GameCanvas.columnCount[this.lane] - 1;
        }
        int lanes = GameCanvas.collisionMap[step + GameCanvas.columnOffsets[this.lane]] >> 2 & 3;
        return -GameCanvas.halfWidth + lanes * GameCanvas.beatUnit;
    }

    /**
     * Runs one physics frame for this car. It steers AI cars back toward a zero offset, saves the
     * previous lateral position, heading and position, and updates speed. It then moves the car
     * sideways and forward, integrates its height and bounce, and marks contact with the lane
     * edges. Finally it derives frameIndex and forwardSpeed, and for aiMode 0 updates the camera
     * and mirrored view values.
     */
    private void updateCollision(int delta) {
        // For moving AI cars with no exit pending, jumpTimer is eased toward 0 by 2 per frame. On
        // an overshoot heading2 gets the excess back, so jumpTimer 1 stepping to -1 moves heading2
        // by only 1; then both offsets are zeroed. The second test cannot fire in the same frame
        // after a correction, because jumpTimer is then 0.
        if (this.aiMode != 0 && this.speed > 0 && this.targetSpeed != 0 && this.jumpTimer != 0 && !this.exitPending) {
            if (this.jumpTimer > 0) {
                this.shiftLateral(-2);
                if (this.jumpTimer < 0) {
                    this.heading2 -= this.jumpTimer;
                    this.jumpTimer = 0;
                    this.fallCount = 0;
                }
            }
            if (this.jumpTimer < 0) {
                this.shiftLateral(2);
                if (this.jumpTimer > 0) {
                    this.heading2 -= this.jumpTimer;
                    this.jumpTimer = 0;
                    this.fallCount = 0;
                }
            }
        }
        // The previous-frame values are stored before anything moves; the player code later turns
        // them into baseHeading and homeX.
        this.laneIndex = this.lateralPos;
        this.baseAngle = this.heading3;
        this.boundsX = this.posOnTrack;
        // In moveState 1 the car brakes by accel * delta while it is above targetSpeed. AI cars
        // are floored at 0, and below target the gap is closed by a factor of delta * gridPos
        // clamped to 0..FIXED_ONE.
        if (this.moveState == 1) {
            if (this.speed > this.targetSpeed) {
                this.speed -= GameCanvas.toPixel(this.accel * delta);
            }
            if (this.aiMode != 0 && this.speed < 0) {
                this.speed = 0;
            }
            if (this.speed < this.targetSpeed) {
                int grip = this.gridPos;
                int current = this.speed;
                this.speed = GameCanvas.toPixel(GameCanvas.minOf(GameCanvas.maxOf(GameCanvas.fixedMultiply(delta, grip), 0), GameCanvas.FIXED_ONE) * (this.targetSpeed - this.speed)) + current;
            }
        } else if (!this.active2 || this.targetSpeed < this.speed) {
            int grip = this.gridPos;
            // Accelerating cars outside aiMode 2 and 3 follow a gear curve taken from
            // laneBoundaries. With curveIndex 0 speed is left unchanged here, and braking or
            // reversing falls through to the plain gap-closing step.
            if (this.targetSpeed >= this.speed && this.speed >= 0 && this.aiMode != 2 && this.aiMode != 3) {
                if (this.curveIndex > 0) {
                    int lowerBound = this.laneBoundaries[this.curveIndex - 1];
                    int target = this.targetSpeed;
                    int midPoint = (target - lowerBound) / 2 + lowerBound;
                    // Close to target, the smooth approach takes over. The band width is
                    // laneBoundaries[ci] minus the previous boundary, less half the band before it
                    // when ci > 1, and the switch point is 10% of that width below target. For
                    // boundaries 100, 200 and 400 at ci 2: 400 - (200 - 50) = 250, so the switch
                    // comes 25 below target.
                    if (this.speed >= this.targetSpeed - (this.curveIndex == 0 ? GameCanvas.toFixed(1)
                            : (this.laneBoundaries[this.curveIndex] - (this.curveIndex == 1 ? this.laneBoundaries[this.curveIndex - 1] : this.laneBoundaries[this.curveIndex - 1] - (this.laneBoundaries[this.curveIndex - 1] - this.laneBoundaries[this.curveIndex - 2]) / 2)) * 10 / 100)) {
                        int current = this.speed;
                        this.speed = GameCanvas.toPixel(GameCanvas.minOf(GameCanvas.maxOf(GameCanvas.fixedMultiply(delta, grip), 0), GameCanvas.FIXED_ONE) * (this.targetSpeed - this.speed)) + current;
                    } else {
                        int span = this.laneWidths[this.curveIndex];
                        // climbing segments slow the player's acceleration
                        if (this.aiMode == 0 && this.posOnTrack >= 0 && this.posOnTrack < GameCanvas.columnCount[this.lane] && GameCanvas.dataBytes[GameCanvas.columnOffsets[this.lane] + this.posOnTrack] < 0) {
                            span -= span >> 2;
                        }
                        // The player gets no gear acceleration on barHeight 23 while the countdown
                        // is active or sceneTimer is not -1.
                        if (this.aiMode != 0 || GameCanvas.barHeight != 23 || !GameCanvas.countdownActive && GameCanvas.sceneTimer == -1) {
                            int current = this.speed;
                            // The gain peaks at the band midpoint and falls with distance from it.
                            // For lowerBound 100 and target 300 the midpoint is 200, so speed 150
                            // gains (200 - 50) * delta / span.
                            this.speed = (target - lowerBound - GameCanvas.absValue(this.speed - midPoint)) * delta / span + current;
                        }
                    }
                }
            } else {
                int current = this.speed;
                this.speed = GameCanvas.toPixel(GameCanvas.minOf(GameCanvas.maxOf(GameCanvas.fixedMultiply(delta, grip), 0), GameCanvas.FIXED_ONE) * (this.targetSpeed - this.speed)) + current;
            }
        }
        // lastGear is the distance travelled this frame, from fixedMultiply(speed, delta) divided
        // by FIXED_ONE*10/2048. The next line subtracts twice lastGear/5, so 50 becomes 30.
        this.lastGear = GameCanvas.fixedMultiply(this.speed, delta) / (GameCanvas.FIXED_ONE * 10 / 2048);
        this.lastGear -= this.lastGear / 5 << 1;
        // On the lane, movement is gated by cooldown for the player only. The player, while active
        // or drifting, ignores the column's depthDelta and moves sideways at double rate. All cars
        // drift at half rate while crashTimer is nonzero, and they advance only when crashTimer is
        // not negative.
        if (this.posOnTrack < GameCanvas.columnCount[this.lane] && this.posOnTrack >= 0) {
            if (GameCanvas.activeIndex < 0) {
                if (this.aiMode != 0 || this.cooldown <= 0) {
                    if (this.aiMode == 0 && this.crashTimer == 0 && (GameCanvas.active || GameCanvas.drifting)) {
                        this.lateralPos += GameCanvas.toPixel(this.lastGear * GameCanvas.cosine(-this.forwardSpeed)) << 1;
                    } else if (this.crashTimer == 0) {
                        this.lateralPos += GameCanvas.toPixel(this.lastGear * GameCanvas.cosine(-this.forwardSpeed + GameCanvas.depthDelta[GameCanvas.columnOffsets[this.lane] + this.posOnTrack]));
                    } else {
                        this.lateralPos += GameCanvas.toPixel((this.lastGear >> 1) * GameCanvas.cosine(-this.forwardSpeed + GameCanvas.depthDelta[GameCanvas.columnOffsets[this.lane] + this.posOnTrack]));
                    }
                }
            } else if (this.crashTimer == 0) {
                this.lateralPos += GameCanvas.toPixel(this.lastGear * GameCanvas.cosine(-this.forwardSpeed));
            } else {
                this.lateralPos += GameCanvas.toPixel((this.lastGear >> 1) * GameCanvas.cosine(-this.forwardSpeed));
            }
            if (this.crashTimer >= 0) {
                this.advance(this.lastGear);
            }
        } else {
            // Off the lane the cosine sign follows whether this car's heading differs from the
            // player's. The player's own sideways drift is skipped while aiSteering is set, and
            // advance always runs here.
            if (this.aiMode != 0 || this.cooldown <= 0) {
                if (this.heading != GameCanvas.player.heading && (this.posOnTrack >= 0 || this.lane == GameCanvas.player.lane)) {
                    if (this.crashTimer == 0) {
                        this.lateralPos += GameCanvas.toPixel(this.lastGear * GameCanvas.cosine(this.forwardSpeed));
                    } else {
                        this.lateralPos += GameCanvas.toPixel((this.lastGear >> 1) * GameCanvas.cosine(this.forwardSpeed));
                    }
                } else if (this.aiMode != 0 || !this.aiSteering) {
                    if (this.crashTimer == 0) {
                        this.lateralPos += GameCanvas.toPixel(this.lastGear * GameCanvas.cosine(-this.forwardSpeed));
                    } else {
                        this.lateralPos += GameCanvas.toPixel((this.lastGear >> 1) * GameCanvas.cosine(-this.forwardSpeed));
                    }
                }
            }
            this.advance(this.lastGear);
        }
        this.isSliding = false;
        // crashTimer acts as a height and delay as its vertical speed, reduced by 2200 * delta
        // each frame. A player at or below ground over a walkable cell keeps sinking, and below
        // -2000 lastSlot is set and setMusic is called.
        if (this.crashTimer <= 0) {
            if (GameCanvas.isWalkable(this.lane, this.posOnTrack) && this.aiMode == 0) {
                this.crashTimer += GameCanvas.toPixel(GameCanvas.toPixel(this.delay) * delta);
                this.delay -= delta * 2200;
                if (this.crashTimer < -2000) {
                    GameCanvas.lastSlot = GameScene.lastBallType;
                    GameCanvas.setMusic(83, 84);
                }
            }
        } else {
            this.crashTimer += GameCanvas.toPixel(GameCanvas.toPixel(this.delay) * delta);
            // maxDrift records the highest point reached in the air.
            if (this.crashTimer > this.maxDrift) {
                this.maxDrift = this.crashTimer;
            }
            this.delay -= delta * 2200;
            // A player over a walkable cell does not land. A landing faster than 900 * FIXED_ONE
            // rebounds with a quarter of the speed for busy moving cars and a third for others,
            // and crashTimer 1 keeps the car airborne; slower landings settle at 0.
            if (this.crashTimer <= 0 && (this.aiMode != 0 || !GameCanvas.isWalkable(this.lane, this.posOnTrack))) {
                // landing: bounce back up when falling fast enough
                this.isSliding = true;
                if (this.busy && this.speed > 0 && this.delay < -GameCanvas.FIXED_ONE * 900) {
                    this.delay = -this.delay >> 2;
                    this.crashTimer = 1;
                } else if (this.delay < -GameCanvas.FIXED_ONE * 900) {
                    this.delay = -(this.delay / 3);
                    this.crashTimer = 1;
                } else {
                    this.delay = 0;
                    this.crashTimer = 0;
                }
            }
        }
        // The car's extent comes from segmentLengths at 6 ± frameOffset. collisionSide is 1 for
        // left and 2 for right, and edgeContact is 1 when the car overlaps a boundary and 2 when
        // it is wholly beyond it. The right test runs second, so it wins when both sides hit.
        this.edgeContact = 0;
        this.collisionSide = 0;
        int leftSide = this.lateralPos - this.segmentLengths[this.frameOffset + 6];
        int rightSide = this.lateralPos + this.segmentLengths[6 - this.frameOffset];
        int leftEdge = this.getLeftEdge();
        if (leftSide < leftEdge) {
            this.collisionSide = 1;
            if (rightSide < leftEdge) {
                this.edgeContact = 2;
            } else {
                this.edgeContact = 1;
            }
        }
        int rightEdge = this.getRightEdge();
        if (rightSide > rightEdge) {
            this.collisionSide = 2;
            if (leftSide > rightEdge) {
                this.edgeContact = 2;
            } else {
                this.edgeContact = 1;
            }
        }
        // The player's values are measured from accumulatedLength, which is why the U-turn shifts
        // both by the same amount.
        if (this.aiMode == 0) {
            this.frameIndex = this.jumpTimer - GameCanvas.accumulatedLength;
            this.forwardSpeed = this.fallCount - GameCanvas.accumulatedLength;
        } else {
            this.frameIndex = this.jumpTimer;
            this.forwardSpeed = this.fallCount;
        }
        if (this.aiMode == 0) {
            GameCanvas.updateCamera();
            // While flipped, the heading is reflected and positions are mapped through trackCell,
            // so facing, offsetX, baseHeading and homeX are always given in the lane's unflipped
            // terms.
            if (this.flipped) {
                this.facing = GameCanvas.reflectAngle(this.heading3);
                this.offsetX = GameCanvas.trackCell(this.lane, this.posOnTrack);
                this.baseHeading = GameCanvas.reflectAngle(this.baseAngle);
                this.homeX = GameCanvas.trackCell(this.lane, this.boundsX);
            } else {
                this.facing = this.heading3;
                this.offsetX = this.posOnTrack;
                this.baseHeading = this.baseAngle;
                this.homeX = this.boundsX;
            }
        }
        // Because of short-circuit evaluation, stuckTimer grows only while the player holds target
        // speed in the top curve band; it is reset whenever that stops or its total passes
        // toFixed(3000)/1000.
        if (this.aiMode == 0 && (GameCanvas.toPixel(this.speed) != GameCanvas.toPixel(this.targetSpeed) || this.curveIndex != this.laneBoundaries.length - 1 || (stuckTimer += delta) > GameCanvas.toFixed(3000) / 1000)) {
            stuckTimer = 0;
        }
    }

    /**
     * Mirror of getLeftEdge: bits 4-5 of the same collision cell give how many beatUnit steps the
     * boundary sits in from +halfWidth.
     */
    private int getRightEdge() {
        int step = this.posOnTrack;
        if (this.posOnTrack < 0) {
            step = 0;
        }
        if (this.posOnTrack > GameCanvas.columnCount[this.lane] - 1) {
            step = GameCanvas.columnCount[this.lane] - 1;
        }
        int lanes = GameCanvas.collisionMap[step + GameCanvas.columnOffsets[this.lane]] >> 4 & 3;
        return GameCanvas.halfWidth - lanes * GameCanvas.beatUnit;
    }

    /**
     * All three values move together, so their differences stay constant.
     */
    private void shiftLateral(int amount) {
        this.jumpTimer += amount;
        this.heading2 += amount;
        this.fallCount += amount;
    }

    private int getElapsedSeconds() {
        if (this.aiMode == 1) {
            if (GameCanvas.barHeight == 3) {
                return 100;
            }
            return this.elapsed;
        }
        return this.elapsed;
    }

    /**
     * Draws a bar over (x, y) whose size scales with distance as distance * 100 / 3000, clamped to
     * 20..100; at 1500 the scale is 50, so the bar is 20 wide and 5 high. The fill is green above
     * 66 percent, yellow above 33 and red otherwise, with width proportional to percent.
     */
    private static void drawHealthBar(int x, int y, int percent, int distance, boolean unused) {
        int scale = distance * 100 / 3000;
        if (scale > 100) {
            scale = 100;
        } else if (scale < 20) {
            scale = 20;
        }
        GameCanvas.setDrawColor(0);
        GameCanvas.clipAndDraw(x - scale * 10 / 100, y - scale * 35 / 100, scale * 40 / 100, scale * 8 / 100 + 1);
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.drawRectFrame(GameCanvas.graphics, x - scale * 10 / 100 - 1, y - scale * 35 / 100, scale * 40 / 100 + 1, scale * 8 / 100 + 1);
        if (percent > 66) {
            GameCanvas.setDrawColor(65280);
        } else if (percent > 33) {
            GameCanvas.setDrawColor(16776960);
        } else {
            GameCanvas.setDrawColor(0xFF0000);
        }
        GameCanvas.clipAndDraw(x - scale * 10 / 100, y - scale * 35 / 100 + 1, scale * 40 / 100 * percent / 100, scale * 8 / 100);
    }

    /**
     * Ages every live history entry by delta. When record is set and the entry countdown has run
     * out, it writes value at the next ring slot with a jittered animCol and the current animRow,
     * restarts the countdown at distanceI and wraps historyCount modulo 5, so a sixth entry
     * replaces the oldest.
     */
    private void updateHitHistory(int delta, int value, int unused, boolean record) {
        int slot;
        for (slot = 0; slot < 5; ++slot) {
            if (bonusTable[slot] > 0) {
                bonusTable[slot] = bonusTable[slot] - delta;
            }
        }
        if (record) {
            if (historyIndex > 0) {
                historyIndex -= delta;
            }
            if (historyIndex <= 0) {
                bonusTable[historyCount] = value;
                hitValues[historyCount] = value;
                historyIndex = distanceI;
                hitOffsetsX[historyCount] = this.animCol + GameCanvas.randomInRange(-1, 2);
                hitOffsetsY[historyCount] = this.animRow;
                historyCount = (historyCount + 1) % 5;
            }
        }
    }
}
