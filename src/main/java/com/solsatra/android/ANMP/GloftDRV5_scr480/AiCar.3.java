/*
 * Runs a car through a U-turn one frame at a time, using shared static state in GameScreen as the
 * phase counter (cameraMode2), fade timer and road flags. Phase 0 rebases the coordinates and
 * picks a side from lanePos. Phase 2 slides the car sideways until lateralOffset passes 512, then
 * mirrors its track position, heading and view. Phase 3 slides it back until lateralOffset crosses
 * zero. After that the fade timer counts down, and the final step rebuilds the road segment and
 * finds the car's new orientation from the circuit's lane table. setLaneOffset separately maps a
 * lane index to drawY.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr480;

final class AiCar implements SpeedConstants
{
    /**
     * Reset in phase 0 and advanced by the frame delta n on every call that gets past the early
     * return.
     */
    static int uTurnTimer;
    /**
     * Shared by all cars; moved by 3 per phase-2 frame toward +maxUTurnSteer or -maxUTurnSteer and
     * clamped there.
     */
    static int uTurnSteer;
    static int maxUTurnSteer;
    int _mode;
    int speed;
    int gear;
    int trackId;
    boolean accelerating;
    int direction2;
    boolean flipped;
    int cooldown2;
    int lateralVelocity;
    int drive;
    int offsetB;
    int lateralOffset;
    int drawX;
    int drawY;
    int drawZ;
    int trackPos;
    int lanePos;
    int comboTimer;
    int airTimer;
    public int gameMode;
    boolean forceEnd = false;

    /**
     * Lanes 0 to 3 sit 512 units apart: 0 gives 512 and 2 gives -512. Any other index leaves drawY
     * unchanged.
     */
    void setLaneOffset(final int n) {
        switch (n) {
            case 0:
                this.drawY = 512;
                break;
            case 1:
                this.drawY = 0;
                break;
            case 2:
                this.drawY = -512;
                break;
            case 3:
                this.drawY = -1024;
                break;
            default:
                break;
        }
    }

    // Steps the U-turn state machine (GameScreen.cameraMode2) and, once the fade ends, places the car on its new track.
    void updateUTurn(final int n) {
        // A cancel during a running turn forces phase -1, which stops the car outright.
        if (GameScreen.uTurnCancelled && GameScreen.cameraMode2 > 0) {
            GameScreen.cameraMode2 = -1;
            GameScreen.flipX = false;
        }
        // Starts the turn once: netReady is consumed here. With a tileRowCount of 100, any
        // trackPos up to 107 qualifies, or any position at all when forceEnd is set. cooldown2
        // must have run down to zero or below.
        if (GameScreen.netReady && (this.trackPos < GameScreen.tileRowCount[this.trackId] + 10 - 2 || this.forceEnd) && this.cooldown2 <= 0) {
            GameScreen.cameraMode2 = 0;
            GameScreen.netReady = false;
        }
        if (GameScreen.cameraMode2 >= 0) {
            MathUtil.update();
            // Speed decays in steps scaled by the frame delta, but only while it is above
            // COLLISION_SPEED.
            if (this.speed > COLLISION_SPEED) {
                this.speed -= MathUtil.scale(DISCOUNT_SPEED * n);
            }
            this.accelerating = false;
            // Clears bit 0x800 of stateFlags and the hold timer on every frame of the turn, so
            // held input cannot build up.
            GameScreen.stateFlags &= 0xFFFFF7FF;
            GameScreen.holdTimer = 0;
            switch (GameScreen.cameraMode2) {
                case -1: {
                    this._mode = 2;
                    this.gear = 0;
                    this.speed = 0;
                    this.airTimer = 0;
                    break;
                }
                case 0: {
                    SoundManager.playSoundEffect(31, 1, 1);
                    GameScreen.baseHeight = 0;
                    // Subtracts the accumulated baseOffset from the scroll and car coordinates
                    // before zeroing it, so everything stays in place relative to a zero base.
                    GameScreen.layerScrollX -= GameScreen.baseOffset;
                    GameScreen.layerScrollY -= GameScreen.baseOffset;
                    this.drawX -= GameScreen.baseOffset;
                    this.drawZ -= GameScreen.baseOffset;
                    GameScreen.baseOffset = 0;
                    GameScreen.originX = 0;
                    int baseHeight = GameScreen.baseHeight;
                    // comboTimer acts as a fraction out of 2048 of the segment height: a height of
                    // 40 with comboTimer 1024 adds 20. Off-track positions use the base height
                    // alone.
                    if (this.trackPos >= 0 && this.trackPos < GameScreen.tileRowCount[this.trackId]) {
                        baseHeight = GameScreen.baseHeight + (GameScreen.heightData[GameScreen.blockOffsets[this.trackId] + this.trackPos] * this.comboTimer >> 11);
                    }
                    GameScreen.roadOffsetY = MathUtil.scale(MathUtil.round(baseHeight) << 11);
                    // The road is redrawn for positions from 8 rows before the start through the
                    // row count inclusive; outside that range flipView follows gameState instead.
                    if (this.trackPos >= -8 && this.trackPos <= GameScreen.tileRowCount[this.trackId]) {
                        GameScreen.clearSlotOwners();
                        GameScreen.drawRoad2();
                        GameScreen.flipView = true;
                        GameScreen.hasCurve = true;
                    }
                    else {
                        GameScreen.flipView = (GameScreen.gameState == 1 || GameScreen.gameState == 3);
                        GameScreen.hasCurve = false;
                    }
                    // The sign of lanePos picks the turning side: a positive lanePos turns toward
                    // -1.
                    if (this.lanePos > 0) {
                        GameScreen.trackDirection = -1;
                    }
                    else {
                        GameScreen.trackDirection = 1;
                    }
                    AiCar.uTurnTimer = 0;
                    ++GameScreen.cameraMode2;
                    break;
                }
                case 1: {
                    this.drive = 3;
                    ++GameScreen.cameraMode2;
                    break;
                }
                case 2: {
                    this._mode = 2;
                    this.gear = 0;
                    this.speed = 0;
                    this.drive = 3;
                    // The car mirrors only after lateralOffset passes 512 on the side it is
                    // turning toward; until then each frame shifts lanePos by 40 and steers
                    // harder.
                    if ((GameScreen.trackDirection == -1 && this.lateralOffset >= 512) || (GameScreen.trackDirection == 1 && this.lateralOffset <= -512)) {
                        this.flipDirection();
                        GameScreen.applyTrack(this.trackId);
                        this.flipped = !this.flipped;
                        // comboTimer is mirrored within 2048, so 512 becomes 1536.
                        this.comboTimer = 2048 - this.comboTimer;
                        // With 100 rows, trackPos 30 becomes 69, 103 becomes -4, and -2 becomes
                        // 101, so positions past either end swap ends too.
                        if (this.trackPos >= 0 && this.trackPos < GameScreen.tileRowCount[this.trackId]) {
                            this.trackPos = GameScreen.tileRowCount[this.trackId] - 1 - this.trackPos;
                        }
                        else {
                            this.trackPos = -(this.trackPos - GameScreen.tileRowCount[this.trackId]) - 1;
                        }
                        if (this.trackPos >= -8 && this.trackPos <= GameScreen.tileRowCount[this.trackId]) {
                            GameScreen.clearSlotOwners();
                            if (this.trackPos >= 0) {
                                // Uses the flipped flag that was just toggled, and only for
                                // positions on the track.
                                GameScreen.currentCircuit = (this.flipped ? GameScreen.blockFlagsC[this.trackId] : GameScreen.blockFlagsB[this.trackId]);
                            }
                            GameScreen.drawRoad2();
                            GameScreen.flipView = true;
                            GameScreen.hasCurve = true;
                        }
                        else {
                            GameScreen.clearSlotOwners();
                            GameScreen.setTrackSegment(GameScreen.currentCircuit, false);
                            GameScreen.flipView = (GameScreen.gameState == 1 || GameScreen.gameState == 3);
                            GameScreen.hasCurve = false;
                        }
                        // Adding two modulo 4 to direction2 and gameState gives the opposite
                        // heading; the scroll angle and drawX are both turned by 1024.
                        this.lanePos = -this.lanePos;
                        GameScreen.layerScrollX = GameScreen.normalizeAngle2(GameScreen.layerScrollX + 1024);
                        this.direction2 = (this.direction2 + 2) % 4;
                        GameScreen.gameState = (GameScreen.gameState + 2) % 4;
                        this.drawX = GameScreen.normalizeAngle2(this.drawX + 1024);
                        this.speed = 0;
                        GameScreen.baseHeight = 0;
                        int baseHeight2 = GameScreen.baseHeight;
                        if (this.trackPos >= 0 && this.trackPos < GameScreen.tileRowCount[this.trackId]) {
                            baseHeight2 = GameScreen.baseHeight + (GameScreen.heightData[GameScreen.blockOffsets[this.trackId] + this.trackPos] * this.comboTimer >> 11);
                        }
                        GameScreen.roadOffsetY = MathUtil.scale(MathUtil.round(baseHeight2) << 11);
                        ++GameScreen.cameraMode2;
                    }
                    else if (GameScreen.trackDirection == -1) {
                        // lanePos keeps moving 40 per frame toward the chosen side until the
                        // threshold is reached.
                        AiCar.uTurnSteer += 3;
                        if (AiCar.uTurnSteer > AiCar.maxUTurnSteer) {
                            AiCar.uTurnSteer = AiCar.maxUTurnSteer;
                        }
                        this.lanePos -= 40;
                    }
                    else if (GameScreen.trackDirection == 1) {
                        AiCar.uTurnSteer -= 3;
                        if (AiCar.uTurnSteer < -AiCar.maxUTurnSteer) {
                            AiCar.uTurnSteer = -AiCar.maxUTurnSteer;
                        }
                        this.lanePos += 40;
                    }
                    break;
                }
                case 3: {
                    // The slide back ends when lateralOffset reaches or crosses zero; the car's
                    // lateral motion and drawX are then zeroed.
                    if ((GameScreen.trackDirection == -1 && this.lateralOffset >= 0) || (GameScreen.trackDirection == 1 && this.lateralOffset <= 0)) {
                        GameScreen.flipX = false;
                        this.lateralVelocity = 0;
                        this.offsetB = 0;
                        this.drawX = 0;
                        ++GameScreen.cameraMode2;
                        GameScreen.onUTurnAligned();
                    }
                    else if (GameScreen.trackDirection == -1) {
                        this.lanePos += 40;
                    }
                    else if (GameScreen.trackDirection == 1) {
                        this.lanePos -= 40;
                    }
                    break;
                }
            }
        }
        // Returns when no turn is running and none is pending.
        if (GameScreen.cameraMode2 < 0 && !GameScreen.netReady) {
            return;
        }
        AiCar.uTurnTimer += n;
        // Each step moves fadeTimer by 6 and returns without finishing: up to 30 while flipX is
        // set, and down toward 0 otherwise.
        if (GameScreen.flipX) {
            if (GameScreen.fadeTimer < 30) {
                GameScreen.fadeTimer += 6;
                return;
            }
        }
        else {
            if (GameScreen.fadeTimer > 0) {
                GameScreen.fadeTimer -= 6;
                return;
            }
            // Finishing runs on any frame that gets here with flipX clear and fadeTimer at or
            // below zero, whatever the phase. It then sets phase -1.
            if (GameScreen.fadeTimer <= 0) {
                GameScreen.hasPendingInput = true;
                GameScreen.baseOffset = 0;
                GameScreen.baseHeight = 0;
                GameScreen.originX = 0;
                GameScreen.cameraMode2 = -1;
                GameScreen.stopped = false;
                // Picks the opposite flags table from the one used to rebuild the segment below.
                final byte b = this.flipped ? GameScreen.blockFlagsB[this.trackId] : GameScreen.blockFlagsC[this.trackId];
                // Find which lane slot of the new circuit leads back to this track.
                int lane = 0;
                int laneTrack;
                // lane ends one past the index that matched, so a match at index 2 leaves lane at
                // 3 and direction2 at 2. If no slot matches, the heading falls back to the reverse
                // of the old one.
                do {
                    laneTrack = GameScreen.circuitLanes[b][lane];
                } while (++lane < 4 && laneTrack != this.trackId);
                if (laneTrack == this.trackId) {
                    this.direction2 = lane - 1;
                }
                else {
                    this.direction2 = (this.direction2 + 2) % 4;
                    MathUtil.log(new StringBuffer().append("ERROR U-TURN: new player _orientation ").append(this.direction2).toString());
                }
                MathUtil.log(new StringBuffer().append("U-TURN END new orientation ").append(this.direction2).toString());
                // flipView is set when turnAngle lies within a 512-wide window around 0, -1024 or
                // 1024.
                GameScreen.flipView = ((GameScreen.turnAngle > -256 && GameScreen.turnAngle <= 256) || (GameScreen.turnAngle > -1280 && GameScreen.turnAngle <= -768) || (GameScreen.turnAngle > 768 && GameScreen.turnAngle <= 1280));
                if (this.trackPos >= 0 && this.trackPos < GameScreen.tileRowCount[this.trackId]) {
                    int n2 = 0;
                    int n3 = 0;
                    // Sums the height deltas and heights of every segment before trackPos. The
                    // coordinates are then shifted by the gap between that sum and the current
                    // baseOffset, so baseOffset becomes the cumulative value for this position.
                    for (int i = 0; i < this.trackPos; ++i) {
                        n3 += GameScreen.segmentHeightDelta[GameScreen.blockOffsets[this.trackId] + i];
                        n2 += GameScreen.heightData[GameScreen.blockOffsets[this.trackId] + i];
                    }
                    GameScreen.layerScrollX = GameScreen.normalizeAngle2(GameScreen.layerScrollX - (GameScreen.baseOffset - n3));
                    GameScreen.layerScrollY = GameScreen.normalizeAngle2(GameScreen.layerScrollY - (GameScreen.baseOffset - n3));
                    this.drawX = GameScreen.normalizeAngle2(this.drawX - (GameScreen.baseOffset - n3));
                    this.drawZ = GameScreen.normalizeAngle2(this.drawZ - (GameScreen.baseOffset - n3));
                    GameScreen.baseOffset = n3;
                    GameScreen.baseHeight = n2;
                    final byte b2 = this.flipped ? GameScreen.blockFlagsC[this.trackId] : GameScreen.blockFlagsB[this.trackId];
                    GameScreen.clearSlotOwners();
                    GameScreen.setTrackSegment(b2, true);
                    GameScreen.hasCurve = false;
                }
                else {
                    int n4 = GameScreen.currentCircuit;
                    // Just before the start, the segment comes from the same flags table as b.
                    // Other off-track positions keep currentCircuit.
                    if (this.trackPos == -1) {
                        n4 = (this.flipped ? GameScreen.blockFlagsB[this.trackId] : GameScreen.blockFlagsC[this.trackId]);
                    }
                    GameScreen.clearSlotOwners();
                    GameScreen.setTrackSegment(n4, false);
                    GameScreen.hasCurve = false;
                }
                // Only gameMode 0 reports the end of the turn through onCommandDone with code 4.
                GameScreen.canContinue = false;
                if (this.gameMode == 0) {
                    GameScreen.onCommandDone(4);
                }
            }
        }
    }
}
