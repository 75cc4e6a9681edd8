/*
 * Simulates one vehicle per instance, telling the player-driven car (kind 0) apart from other
 * vehicles (kinds 1–3). It handles boosts paid from a shared pickup pool, damage and knock-backs
 * from collisions, a scripted U-turn keyed by GameScreen.curIdx, smoke and spray particles, and a
 * prioritised animation request. Almost every method reads and writes GameScreen statics, so one
 * vehicle's update changes the camera, track drawing and scoring state that the others see. The
 * skid-mark ring, its timers and the slide values are static, so all vehicles share a single copy.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr320;

final class Vehicle implements GameConstants {

    /**
     * Static, so every vehicle shares one value even though updateMovement writes these through
     * this.
     */
    private static int slideVelocity;
    private static int maxSteer;
    private static int moveTimer;
    static int bonusCount = 0;
    /**
     * Five-slot ring shared by all vehicles: counters holds remaining life, lifeTable the starting
     * life, pathIds and pathTimes the position captured at emission.
     */
    private static int[] counters = new int[5];
    private static int[] lifeTable = new int[5];
    private static int[] pathIds = new int[5];
    private static int[] pathTimes = new int[5];
    /**
     * counterA counts down to the next skid emission; counterB is the next ring slot to overwrite,
     * always kept in 0..4 by the modulo in updateSkidMarks.
     */
    private static int counterA = 0;
    private static int counterB = 0;
    int carId;
    /**
     * Index 12 is read as a size (halved in drawEffects, three quarters in spawnSmoke); indexes
     * facing + 6 give a lateral shift.
     */
    short[] laneLengths;
    /**
     * Set to 2 when the car is stopped or crashes, and to the boost type (3, 4 or 5) by
     * activateBoost.
     */
    int moveState;
    int speed;
    boolean isShielded;
    int animFrame;
    int depth;
    int slotIndex;
    int baseY;
    int posX;
    int posY;
    int laneOffset;
    /**
     * While positive, performAction ignores all actions; every action it handles reloads it.
     */
    int actionCooldown;
    int boostTimer;
    int money;
    public int finishPlace;
    int displaySpeed;
    boolean mirrored;
    boolean blocked2;
    int facing;
    int attackTimer;
    /**
     * Written only by setSteerRate from the travel direction.
     */
    int heading;
    int drift;
    /**
     * Index into the current segment's per-step tables; valid only in
     * 0..segmentLengths[trackId]-1, and code checks that range before indexing offsetsX or
     * segmentData.
     */
    int trackPos;
    int posX2;
    int gridColumn;
    /**
     * Once true, performAction does nothing; set by a crash (action 0) and by finishRace.
     */
    boolean atEnd;
    boolean isSlowed;
    boolean isRespawning;
    private int hitCount;
    private int resetTimer;
    private int slideState;
    private int lateralVel;
    private int steerSpeed;
    private boolean isSliding;
    private int crashTimer;
    private int animOffsetX;
    private int animOffsetY;
    /**
     * -1 means no animation is pending, which lets any request through.
     */
    private int animId;
    private int animFrame2;
    private int animSpeed;
    /**
     * Lower numbers win: a request replaces the current animation only when its priority is
     * strictly lower.
     */
    private int animPriority;
    private int animState;
    private int animFlags;
    private int animDirection;
    private boolean hasSpeedBonus;
    private boolean flagA;
    private boolean flagB;
    private boolean animHasOffset;
    private boolean animLoop;
    int trackId;
    int direction;
    int exitLane;
    /**
     * When positive, finishRace raises status and bonus flags chosen by kind.
     */
    int pendingEvent = 0;
    boolean blocked = false;
    /**
     * 0 gets the camera, sound and HUD-event side effects; 1, 2 and 3 change which flags are
     * raised and how hard knock-backs push.
     */
    int kind;

    /**
     * Queues animation 0 at priority 0, with the slot value passed as its speed, so it replaces
     * anything of higher priority. Then emits six particles: five with random spreads around the
     * car's path and one fixed particle at the lane shift.
     */
    private void drawEffects(int slot) {
        int actorIdx = this.carId;
        // kind 3 in modes 9 and 18 uses the sprite of actors2[0]'s car, so the effect matches that
        // car.
        if (this.kind == 3 && (GameScreen.gameMode == 9 || GameScreen.gameMode == 18)) {
            actorIdx = GameScreen.actors2[0].carId;
        }
        int spriteIdx = GameScreen.carIds[actorIdx][1];
        // Any exception from the sprite lookup or the queue call is swallowed, so only the
        // animation is skipped and the particles below still draw.
        try {
            queueAnimationWithOffset(0, slot, false, 0, 3, -(GameScreen.sprites[spriteIdx].getAnchor(5) >> 1));
        } catch (Exception _ex) {}
        short halfSize = this.laneLengths[12];
        int quarter = halfSize >> 1;
        short laneShift = this.laneLengths[this.facing + 6];
        // Durations are written as toFixed(ms) / 1000 and speeds as toFixed(v) * 10 / 36, dividing
        // by 3.6 with integer truncation after the multiply.
        int animTick = GameLoop.toFixed(3000) / 1000;
        int trackNow = this.trackPos;
        int depthNow = this.gridColumn;
        int posNow = this.posX2;
        // When this car's mirror flag differs from the player's, its segment index, column and
        // lateral position are converted into the player's frame, so the particles land where the
        // player's view expects them.
        if (this.mirrored != GameScreen.player.mirrored) {
            trackNow = GameScreen.mirrorIndex(this.trackId, this.trackPos);
            depthNow = GameScreen.complementAngle(this.gridColumn);
            posNow = GameScreen.negate(this.posX2);
        }
        // The first two calls differ only in the sign of the sixth argument, giving a left/right
        // pair with a random 35..55 spread and the car's own speed.
        GameScreen.drawSpriteAt(this.trackId, trackNow, posNow, depthNow + quarter, this.baseY + 150, GameLoop.toFixed(GameLoop.randomRange(35, 55)) * 10 / 36, this.speed, GameLoop.toFixed(GameLoop.randomRange(35, 55)) * 10 / 36, animTick, GameLoop.randomRange(1, 4), 0, GameLoop.toFixed(600) / 1000, GameLoop.toFixed(GameLoop.randomRange(35, 55)) * 10 / 36, 2, false);
        GameScreen.drawSpriteAt(this.trackId, trackNow, posNow, depthNow + quarter, this.baseY + 150, -(GameLoop.toFixed(GameLoop.randomRange(35, 55)) * 10 / 36), this.speed, GameLoop.toFixed(GameLoop.randomRange(35, 55)) * 10 / 36, animTick, GameLoop.randomRange(1, 4), 0, GameLoop.toFixed(600) / 1000, GameLoop.toFixed(GameLoop.randomRange(35, 55)) * 10 / 36, 2, false);
        // The second pair uses a narrower 20..30 spread and subtracts a random 20..30 from the
        // speed argument, so these particles trail the first pair.
        GameScreen.drawSpriteAt(this.trackId, trackNow, posNow, depthNow + quarter, this.baseY + 150, GameLoop.toFixed(GameLoop.randomRange(20, 30)) * 10 / 36, this.speed - GameLoop.toFixed(GameLoop.randomRange(20, 30)) * 10 / 36, GameLoop.toFixed(GameLoop.randomRange(35, 55)) * 10 / 36, animTick, GameLoop.randomRange(1, 4), 0, GameLoop.toFixed(600) / 1000, GameLoop.toFixed(GameLoop.randomRange(35, 55)) * 10 / 36, 2, false);
        GameScreen.drawSpriteAt(this.trackId, trackNow, posNow, depthNow + quarter, this.baseY + 150, -(GameLoop.toFixed(GameLoop.randomRange(20, 30)) * 10 / 36), this.speed - GameLoop.toFixed(GameLoop.randomRange(20, 30)) * 10 / 36, GameLoop.toFixed(GameLoop.randomRange(35, 55)) * 10 / 36, animTick, GameLoop.randomRange(1, 4), 0, GameLoop.toFixed(600) / 1000, GameLoop.toFixed(GameLoop.randomRange(35, 55)) * 10 / 36, 2, false);
        // The fifth particle has no sideways component and a speed reduced by a random 35..55.
        GameScreen.drawSpriteAt(this.trackId, trackNow, posNow, depthNow + quarter, this.baseY + 150, 0, this.speed - GameLoop.toFixed(GameLoop.randomRange(35, 55)) * 10 / 36, GameLoop.toFixed(GameLoop.randomRange(35, 55)) * 10 / 36, animTick, GameLoop.randomRange(1, 4), 0, GameLoop.toFixed(600) / 1000, GameLoop.toFixed(GameLoop.randomRange(35, 55)) * 10 / 36, 2, false);
        // The last particle has fixed values: it is placed laneShift to the side at the full
        // halfSize depth and lower (baseY + 50), and passes true as the final flag.
        GameScreen.drawSpriteAt(this.trackId, trackNow, posNow - laneShift, depthNow + halfSize, this.baseY + 50, -(GameLoop.toFixed(10) * 10 / 36), this.speed, GameLoop.toFixed(75) * 10 / 36, GameLoop.toFixed(4000) / 1000, 4, 0, GameLoop.toFixed(400) / 1000, GameLoop.toFixed(100) * 10 / 36, 1, true);
    }

    /**
     * Chooses the travel direction from the two segment ends. The result is exitA, which comes
     * from altStartTypes, or exitB, which comes from segmentCounts. Example with adjacent ends
     * exitA=0 and exitB=1, and dir=2: neither end matches and the sum is odd, so the code
     * continues; (2+2)%4=0 equals exitA, so direction becomes exitB=1. If dir matches neither end
     * and the ends sum to an even number, the method returns with nothing changed.
     */
    private void setOrientation(int dir) {
        int exitA = findExitIndex(GameScreen.altStartTypes[this.trackId], this.trackId);
        int exitB = findExitIndex(GameScreen.segmentCounts[this.trackId], this.trackId);
        if (dir == exitA) {
            this.direction = dir;
        } else if (dir == exitB) {
            this.direction = dir;
        } else if ((exitB + exitA) % 2 == 0) {
            return;
        }
        // This runs even after a direct match; on a straight segment such as exitA=1, exitB=3 and
        // dir=1, it sets direction to exitA again, so the result is unchanged.
        if ((dir + 2) % 4 == exitA) this.direction = exitB;
        else if ((dir + 2) % 4 == exitB) this.direction = exitA;
        // Directions 0 and 3 count as mirrored travel, which decides which end becomes exitLane.
        if (this.direction == 0 || this.direction == 3) this.mirrored = true;
        else this.mirrored = false;
        if (this.mirrored) this.exitLane = GameScreen.segmentCounts[this.trackId];
        else this.exitLane = GameScreen.altStartTypes[this.trackId];
        if (this.kind == 0) GameScreen.cameraY = this.exitLane;
        // Heading follows the new direction, and attackTimer and drift restart from 0.
        this.setSteerRate(this.direction);
        this.attackTimer = 0;
        this.drift = 0;
    }

    /**
     * Maps directions 0..3 to headings 512 apart; any other value leaves heading unchanged.
     */
    private void setSteerRate(int dir) {
        switch (dir) {
            case 0: this.heading = 512; break;
            case 1: this.heading = 0; break;
            case 2: this.heading = -512; break;
            case 3: this.heading = -1024; break;
        }
    }

    /**
     * Advances the U-turn sequence stored in GameScreen.curIdx; a negative value means no turn is
     * running. Step 0 rebases the camera and picks a side, step 1 sets slideState, step 2 slides
     * the stopped car until steerSpeed reaches ±512 and then flips the car and segment, and step 3
     * slides back until steerSpeed crosses 0. The closing block ends the turn once chaseActive is
     * false and baseY2 has ramped down to 0.
     */
    private void updateMovement(int elapsed) {
        // Setting disabled after the turn has passed step 0 cancels it.
        if (GameScreen.disabled && GameScreen.curIdx > 0) {
            GameScreen.curIdx = -1;
            GameScreen.chaseActive = false;
        }
        // The turn may start up to 7 steps past the segment end, or at any position when blocked.
        // Example: on a 40-step segment, trackPos up to 47 qualifies.
        if (GameScreen.stopPending && (this.trackPos < GameScreen.segmentLengths[this.trackId] + 10 - 2 || this.blocked) && this.actionCooldown <= 0) {
            GameScreen.curIdx = 0;
            GameScreen.stopPending = false;
        }
        if (GameScreen.curIdx >= 0) {
            GameLoop.clearKeys();
            // While the turn runs, input is cleared and speed bleeds by brakeRate * elapsed each
            // frame until it is at or below speedFloor. The last step can undershoot the floor.
            if (this.speed > GameConstants.speedFloor) this.speed -= GameLoop.fixedRound(GameConstants.brakeRate * elapsed);
            this.isSliding = false;
            // -2049 is ~2048, so this clears only bit 11 of frameIndex.
            GameScreen.frameIndex &= -2049;
            GameScreen.steerInput = 0;
            switch (GameScreen.curIdx) {
                case -1:
                    this.moveState = 2;
                    this.displaySpeed = 0;
                    this.speed = 0;
                    this.boostTimer = 0;
                    break;
                case 3:
                    if ((GameScreen.gridColumn == -1 && this.steerSpeed >= 0) || (GameScreen.gridColumn == 1 && this.steerSpeed <= 0)) {
                        GameScreen.chaseActive = false;
                        this.resetTimer = 0;
                        this.lateralVel = 0;
                        this.attackTimer = 0;
                        GameScreen.curIdx++;
                        GameScreen.readOffsetTable();
                        break;
                    }
                    if (GameScreen.gridColumn == -1) this.posX2 += 40;
                    else if (GameScreen.gridColumn == 1) this.posX2 -= 40;
                    break;
                case 1:
                    this.slideState = 3;
                    GameScreen.curIdx++;
                    break;
                case 2:
                    this.moveState = 2;
                    this.displaySpeed = 0;
                    this.speed = 0;
                    this.slideState = 3;
                    // The flip waits until steerSpeed has reached 512 toward the chosen side;
                    // until then the car keeps sliding below.
                    if ((GameScreen.gridColumn == -1 && this.steerSpeed >= 512) || (GameScreen.gridColumn == 1 && this.steerSpeed <= -512)) {
                        mirror();
                        GameScreen.buildCumulativeLengths(this.trackId);
                        this.mirrored = !this.mirrored;
                        // Reflects the car into the mirrored segment. Inside the segment, p
                        // becomes len-1-p (len 40: 5 becomes 34). Outside it, p becomes -(p-len)-1
                        // (len+3 becomes -4, and -2 becomes 41).
                        this.gridColumn = 2048 - this.gridColumn;
                        if (this.trackPos >= 0 && this.trackPos < GameScreen.segmentLengths[this.trackId]) this.trackPos = GameScreen.segmentLengths[this.trackId] - 1 - this.trackPos;
                        else this.trackPos = -(this.trackPos - GameScreen.segmentLengths[this.trackId]) - 1;
                        // After reflection, a car far outside the segment redraws the circuit at
                        // cameraY; otherwise only the track is redrawn and braking is set.
                        if (this.trackPos < -8 || this.trackPos > GameScreen.segmentLengths[this.trackId]) {
                            GameScreen.resetPolyTable();
                            GameScreen.drawCircuit(GameScreen.cameraY, false);
                            GameScreen.mirrored2 = (GameScreen.cameraQuadrant == 1 || GameScreen.cameraQuadrant == 3);
                            GameScreen.braking = false;
                        } else {
                            GameScreen.resetPolyTable();
                            if (this.trackPos >= 0) GameScreen.cameraY = this.mirrored ? GameScreen.segmentCounts[this.trackId] : GameScreen.altStartTypes[this.trackId];
                            GameScreen.drawTrack();
                            GameScreen.mirrored2 = true;
                            GameScreen.braking = true;
                        }
                        // Every angle-like value turns half way: offsets gain 1024 and pass
                        // through decodeBit, and direction and cameraQuadrant step by 2, giving
                        // the opposite value.
                        this.posX2 = -this.posX2;
                        GameScreen.scrollOffset = GameScreen.decodeBit((GameScreen.scrollOffset + 1024));
                        this.direction = (this.direction + 2) % 4;
                        GameScreen.cameraQuadrant = (GameScreen.cameraQuadrant + 2) % 4;
                        this.attackTimer = GameScreen.decodeBit((this.attackTimer + 1024));
                        this.speed = 0;
                        GameScreen.roadOffset = 0;
                        // groundX comes from the cosine of the road offset. On the segment,
                        // offsetsX for the current step is added, scaled by gridColumn / 2048 (>>
                        // 11).
                        GameScreen.groundX = GameLoop.fixedRound(GameLoop.cosOf(((this.trackPos >= 0 && this.trackPos < GameScreen.segmentLengths[this.trackId]) ? GameScreen.roadOffset + (GameScreen.offsetsX[GameScreen.segmentOffsets[this.trackId] + this.trackPos] * this.gridColumn >> 11) : GameScreen.roadOffset)) << 11);
                        GameScreen.curIdx++;
                        break;
                    }
                    // Sliding in step 2 moves posX2 40 per frame toward the side and ramps
                    // slideVelocity by 3, clamped to ±maxSteer.
                    if (GameScreen.gridColumn == -1) {
                        this.slideVelocity += 3;
                        if (this.slideVelocity > this.maxSteer) this.slideVelocity = this.maxSteer;
                        this.posX2 -= 40;
                        break;
                    }
                    if (GameScreen.gridColumn == 1) {
                        this.slideVelocity -= 3;
                        if (this.slideVelocity < -this.maxSteer) this.slideVelocity = -this.maxSteer;
                        this.posX2 += 40;
                        break;
                    }
                    break;
                case 0:
                    SoundManager.playSound(31, 1, 1);
                    GameScreen.roadOffset = 0;
                    // Subtracting cameraOffset from every dependent offset keeps their relative
                    // positions when cameraOffset and cameraBase are reset to 0.
                    GameScreen.scrollOffset -= GameScreen.cameraOffset;
                    GameScreen.trackPos -= GameScreen.cameraOffset;
                    this.attackTimer -= GameScreen.cameraOffset;
                    this.drift -= GameScreen.cameraOffset;
                    GameScreen.cameraOffset = 0;
                    GameScreen.cameraBase = 0;
                    int baseOffset = GameScreen.roadOffset;
                    GameScreen.groundX = GameLoop.fixedRound(GameLoop.cosOf(((this.trackPos >= 0 && this.trackPos < GameScreen.segmentLengths[this.trackId]) ? GameScreen.roadOffset + (GameScreen.offsetsX[GameScreen.segmentOffsets[this.trackId] + this.trackPos] * this.gridColumn >> 11) : baseOffset)) << 11);
                    if (this.trackPos < -8 || this.trackPos > GameScreen.segmentLengths[this.trackId]) {
                        GameScreen.mirrored2 = (GameScreen.cameraQuadrant == 1 || GameScreen.cameraQuadrant == 3);
                        GameScreen.braking = false;
                    } else {
                        GameScreen.resetPolyTable();
                        GameScreen.drawTrack();
                        GameScreen.mirrored2 = true;
                        GameScreen.braking = true;
                    }
                    // The side is the opposite of posX2's sign: a car right of centre (posX2 > 0)
                    // turns with gridColumn -1.
                    if (this.posX2 > 0) GameScreen.gridColumn = -1;
                    else GameScreen.gridColumn = 1;
                    this.moveTimer = 0;
                    GameScreen.curIdx++;
                    break;
                default:
                    break;
            }
        }
        // moveTimer accumulates for the whole turn. baseY2 rises in steps of 6 to 30 while
        // chaseActive is set and otherwise falls; reaching 0 ends the turn.
        if (GameScreen.curIdx >= 0 || GameScreen.stopPending) {
            this.moveTimer += elapsed;
            if (GameScreen.chaseActive) {
                if (GameScreen.baseY2 < 30) GameScreen.baseY2 += 6;
            } else {
                if (GameScreen.baseY2 > 0) { GameScreen.baseY2 -= 6; }
                else if (GameScreen.baseY2 <= 0) {
                    GameScreen.enterPending = true;
                    GameScreen.cameraOffset = 0;
                    GameScreen.roadOffset = 0;
                    GameScreen.cameraBase = 0;
                    GameScreen.curIdx = -1;
                    GameScreen.finished2 = false;
                    // Looks for trackId among the four sides of the start node. A hit at index k
                    // leaves idx at k+1, so direction becomes k; with no hit, the old direction is
                    // reversed instead.
                    byte startType = this.mirrored ? GameScreen.altStartTypes[this.trackId] : GameScreen.segmentCounts[this.trackId];
                    int idx = 0;
                    int found;
                    do {
                        found = GameScreen.circuitSides[startType][idx];
                    } while (++idx < 4 && found != this.trackId);
                    if (found == this.trackId) this.direction = idx - 1;
                    else {
                        this.direction = (this.direction + 2) % 4;
                        new StringBuffer().append("ERROR U-TURN: new player _orientation ").append(this.direction);
                    }
                    new StringBuffer().append("U-TURN END new orientation ").append(this.direction);
                    // mirrored2 is true when cameraYaw lies within 256 of 0, -1024 or 1024, using
                    // the half-open ranges (-256,256], (-1280,-768] and (768,1280].
                    GameScreen.mirrored2 = (GameScreen.cameraYaw > -256 && GameScreen.cameraYaw <= 256) || (GameScreen.cameraYaw > -1280 && GameScreen.cameraYaw <= -768) || (GameScreen.cameraYaw > 768 && GameScreen.cameraYaw <= 1280);
                    // On the segment, sums segmentData and offsetsX over steps 0..trackPos-1 to
                    // rebuild the camera origin. Every offset then shifts by newLen -
                    // cameraOffset. Example: trackPos 3 with lengths 10, 12 and 8 gives newLen 30,
                    // so with cameraOffset 0 each offset moves by +30.
                    if (this.trackPos >= 0 && this.trackPos < GameScreen.segmentLengths[this.trackId]) {
                        int newOffset = 0;
                        int newLen = 0;
                        for (int step = 0; step < this.trackPos; step++) {
                            newLen += GameScreen.segmentData[GameScreen.segmentOffsets[this.trackId] + step];
                            newOffset += GameScreen.offsetsX[GameScreen.segmentOffsets[this.trackId] + step];
                        }
                        GameScreen.scrollOffset = GameScreen.decodeBit(GameScreen.scrollOffset - (GameScreen.cameraOffset - newLen));
                        GameScreen.trackPos = GameScreen.decodeBit(GameScreen.trackPos - (GameScreen.cameraOffset - newLen));
                        this.attackTimer = GameScreen.decodeBit(this.attackTimer - (GameScreen.cameraOffset - newLen));
                        this.drift = GameScreen.decodeBit(this.drift - (GameScreen.cameraOffset - newLen));
                        GameScreen.cameraOffset = newLen;
                        GameScreen.roadOffset = newOffset;
                        byte sideType = this.mirrored ? GameScreen.segmentCounts[this.trackId] : GameScreen.altStartTypes[this.trackId];
                        GameScreen.resetPolyTable();
                        GameScreen.drawCircuit(sideType, true);
                        GameScreen.braking = false;
                    } else {
                        int cameraYNow = GameScreen.cameraY;
                        // Off the segment, trackPos -1 redraws from the entry end chosen by
                        // mirrored; any other position redraws from cameraY.
                        int newDepth = (this.trackPos == -1) ? (this.mirrored ? GameScreen.altStartTypes[this.trackId] : GameScreen.segmentCounts[this.trackId]) : cameraYNow;
                        GameScreen.resetPolyTable();
                        GameScreen.drawCircuit(newDepth, false);
                        GameScreen.braking = false;
                    }
                    GameScreen.bossActive = false;
                    if (this.finishPlace == 0) GameScreen.finishStep(4);
                }
            }
        }
    }

    /**
     * Starts boost type 3, 4 or 5, paid from the shared GameScreen.pickupC pool. If the pool
     * covers the cost the full reward becomes boostTimer; otherwise the reward is prorated by
     * pool/cost, with both passed through fixedRound (a pool of half costA gives about half
     * rewardA). The pool is then clamped at 0. Other types only set moveState and the animation,
     * with no cost.
     */
    private void activateBoost(int bonusType) {
        if (this == GameScreen.player && GameScreen.gameMode == 17) GameScreen.bonusFlags |= 32;
        SoundManager.playSound(19, 1, 1);
        this.moveState = bonusType;
        GameScreen.effectTime = Clock.tickValue;
        queueAnimation(15, GameConstants.boostAnim, false, 7);
        if (this.moveState == 3) {
            GameScreen.timerLimit = 250;
            GameScreen.queueEvent(1000, 0, 1, 3);
            if (GameScreen.pickupC >= GameConstants.costA) this.boostTimer = GameConstants.rewardA;
            else this.boostTimer = GameConstants.rewardA * GameLoop.fixedRound(GameScreen.pickupC) / GameLoop.fixedRound(GameConstants.costA);
            GameScreen.pickupC -= GameConstants.costA;
        } else if (this.moveState == 4) {
            GameScreen.timerLimit = 150;
            GameScreen.queueEvent(1000, 0, 1, 4);
            if (GameScreen.pickupC >= GameConstants.costB) this.boostTimer = GameConstants.rewardB;
            else this.boostTimer = GameConstants.rewardB * GameLoop.fixedRound(GameScreen.pickupC) / GameLoop.fixedRound(GameConstants.costB);
            GameScreen.pickupC -= GameConstants.costB;
        } else if (this.moveState == 5) {
            GameScreen.timerLimit = 150;
            GameScreen.queueEvent(1000, 0, 1, 4);
            if (GameScreen.pickupC >= GameConstants.costC) this.boostTimer = GameConstants.rewardC;
            else this.boostTimer = GameConstants.rewardC * GameLoop.fixedRound(GameScreen.pickupC) / GameLoop.fixedRound(GameConstants.costC);
            GameScreen.pickupC -= GameConstants.costC;
        }
        if (GameScreen.pickupC < 0) GameScreen.pickupC = 0;
    }

    /**
     * Emits smoke only while the getSpeedLimit value is at most 50, using hitCount as a countdown
     * between puffs. Values 31..50 use sprite 3 and lower values sprite 4.
     */
    private void spawnSmoke(int elapsed) {
        int speedPct = getSpeedLimit() * 100 / 100;
        if (speedPct <= 50) {
            if (this.hitCount > 0) this.hitCount -= elapsed;
            if (this.hitCount <= 0) {
                int smokeY = this.baseY + 100;
                int smokeSprite = speedPct > 30 ? 3 : 4;
                // The puff is placed at a random -20..20 offset from posX2 - steerSpeed and three
                // quarters into laneLengths[12].
                GameScreen.drawSpriteEx(this.trackId, this.trackPos, this.posX2 - this.steerSpeed + GameLoop.randomRange(-20, 21), this.gridColumn + this.laneLengths[12] * 3 / 4, smokeY, 0, 0, 17066, GameConstants.effectSprite, smokeSprite, 0, GameConstants.effectSprite, 5688, 1, false, 3);
                // The interval grows linearly with the getSpeedLimit value: minReloadTime + (max -
                // min) * value / 50. Example: min 100, max 400 and value 25 give 250, so lower
                // values smoke more often.
                this.hitCount = GameConstants.minReloadTime + (GameConstants.maxReloadTime - GameConstants.minReloadTime) * getSpeedLimit() * 100 / 5000;
            }
        }
    }

    /**
     * Sizes the bar by maxValue: scale = maxValue * 100 / 3000, clamped to 20..100. Example:
     * maxValue 1500 gives scale 50, so the bar is 10 wide and its top is 17 above y. With percent
     * 50, the fill is 5 wide.
     */
    private static void drawHealthBar(int x, int y, int percent, int maxValue, boolean visible) {
        int scale = maxValue * 100 / 3000;
        if (scale > 100) scale = 100;
        else if (scale < 20) scale = 20;
        GameLoop.setColor(0);
        // The background rectangle goes to setClipRect2 under color 0, then drawRect outlines it
        // one pixel further left and one wider.
        GameScreen.setClipRect2(x - scale * 10 / 100, y - scale * 35 / 100, scale * 20 / 100, scale * 5 / 100 + 1);
        GameLoop.graphics.setColor(16777215);
        GameLoop.drawRect(GameLoop.graphics, x - scale * 10 / 100 - 1, y - scale * 35 / 100, scale * 20 / 100 + 1, scale * 5 / 100 + 1);
        // The fill color is one of three, chosen by percent above 66, above 33, or otherwise.
        if (percent > 66) GameLoop.setColor(65280);
        else if (percent > 33) GameLoop.setColor(16776960);
        else GameLoop.setColor(16711680);
        GameScreen.setClipRect2(x - scale * 10 / 100, y - scale * 35 / 100 + 1, scale * 20 / 100 * percent / 100, scale * 5 / 100);
    }

    /**
     * Ticks down all five shared skid lifetimes by elapsed. When emit is set and the shared
     * counterA timer has expired, it writes a new entry into slot counterB, overwriting the
     * oldest, and jitters posX by randomRange(-1, 2). Because the timer is static, vehicles
     * emitting in the same frame share one emission rate.
     */
    private void updateSkidMarks(int elapsed, int life, int extra, boolean emit) {
        for (int i = 0; i < 5; i++) {
            if (counters[i] > 0) counters[i] -= elapsed;
        }
        if (emit) {
            if (counterA > 0) counterA -= elapsed;
            if (counterA <= 0) {
                counters[counterB] = life;
                lifeTable[counterB] = life;
                counterA = GameConstants.counterReset;
                pathIds[counterB] = this.posX + GameLoop.randomRange(-1, 2);
                pathTimes[counterB] = this.posY;
                counterB = (counterB + 1) % 5;
            }
        }
    }

    /**
     * Reacts to an action code from a collision or obstacle: it may deal damage and then applies a
     * per-code effect. Nothing happens while atEnd is set or actionCooldown is positive, and every
     * handled action reloads the cooldown, so repeated hits within the delay are ignored.
     */
    private void performAction(int action, int amount, boolean canAct) {
        if (!atEnd && this.actionCooldown <= 0) {
            if (this == GameScreen.player) {
                GameScreen.closeStream();
                GameScreen.menuDirty = true;
            }
            // Damage applies only when canAct is set, never in modes 16, 7 and 10, and not for
            // action 9 in mode 5.
            if (GameScreen.gameMode != 16 && GameScreen.gameMode != 7 && (GameScreen.gameMode != 5 || action != 9) && GameScreen.gameMode != 10 ? canAct : false) {
                int scaledCost;
                // Non-lateral actions cost scoreTable[action] * 4 / 3 (30 becomes 40); actions 1,
                // 2, 10 and 11 cost the table value as is. Kind 0 in modes 9 and 18 pays half, and
                // the cost is never below 1.
                if (action != 1 && action != 2 && action != 10 && action != 11) {
                    scaledCost = (GameScreen.scoreTable[action] << 2) / 3;
                } else {
                    scaledCost = GameScreen.scoreTable[action];
                }
                if (this.kind == 0 && (GameScreen.gameMode == 9 || GameScreen.gameMode == 18)) scaledCost /= 2;
                if (scaledCost <= 0) scaledCost = 1;
                if (!this.isShielded) {
                    if (this.kind != 1 || (GameScreen.gameMode != 7 && GameScreen.gameMode != 3)) setHealth(getSpeedLimit() - scaledCost);
                    // If animFrame is at or below 0 after the damage, the action is turned into 0,
                    // the crash case below.
                    if (this.animFrame <= 0) action = 0;
                }
            }
            this.blocked2 = true;
            this.atEnd = false;
            int defaultAnim = 22;
            // In mode 10, each hit on the kind 0 car counts a round; reaching
            // checkTimes[levelIndex] disables play and sets both scores to 4.
            if (!GameScreen.disabled && this.kind == 0 && GameScreen.gameMode == 10) {
                GameScreen.curRound++;
                if (GameScreen.curRound >= GameScreen.checkTimes[GameScreen.levelIndex]) {
                    GameScreen.bonusActive = true;
                    GameScreen.disabled = true;
                    GameScreen.currentScore = 4;
                    GameScreen.displayScore = 4;
                }
            }
            try {
                if (this.kind == 0) {
                    if (GameScreen.actorKinds[GameScreen.levelIndex] == 23 && GameScreen.bonusCountdown < 0 && !GameScreen.disabled) {
                        GameScreen.startFade();
                        SoundManager.playSound(32, 1, 1);
                    } else {
                        SoundManager.playSound((action == 10 || action == 11) ? 23 : defaultAnim, 1, 1);
                    }
                }
            } catch (Exception _ex) {}
            int sfx;
            // Kind 1 respawning in modes 16 and 18 gets sfx 0, which spares it the speed cuts of
            // actions 6, 8 and 9.
            if (this.kind == 1 && this.isRespawning && (GameScreen.gameMode == 16 || GameScreen.gameMode == 18)) {
                sfx = 0;
            } else {
                sfx = 1;
            }
            switch (action) {
                case 0:
                    this.atEnd = true;
                    this.actionCooldown = GameConstants.crashCooldown;
                    // The crash timer (600..1000, through toFixed) starts only if baseY is 0, and
                    // not when the selectedCar/selectedColor pair is 88/45.
                    if (this.baseY == 0 && (GameScreen.selectedCar != 88 || GameScreen.selectedColor != 45)) {
                        this.crashTimer = GameLoop.toFixed(GameLoop.randomRange(600, 1000));
                        this.baseY = 1;
                    }
                    this.boostTimer = 0;
                    this.moveState = 2;
                    this.money = 0;
                    this.isSlowed = false;
                    if (this.kind == 0) {
                        GameScreen.effectTime = Clock.tickValue;
                        GameScreen.queueEvent(1000, 1, 1, 5);
                        try {
                            SoundManager.playSound(23, 1, 1);
                        } catch (Exception _ex) {}
                        // Kind 0 leaves the case here, so only other kinds have their health set
                        // to 0 by a crash.
                        break;
                    }
                    setHealth(0);
                    break;
                case 1:
                case 10:
                    if (this.kind == 0) {
                        queueAnimation(4, GameConstants.actionDelay / 2, false, 9);
                        GameScreen.queueEvent(500, 1, 0, 3);
                        // Kind 0 on the segment anchors attackTimer to the camera and zeroes
                        // lateral velocity before shifting. Off the segment, only action 10 still
                        // shifts.
                        if (this.trackPos > -8 && this.trackPos < GameScreen.segmentLengths[this.trackId] + 10 - 2) {
                            this.attackTimer = GameScreen.cameraOffset;
                            this.lateralVel = 0;
                            shiftPosition(-20);
                        } else if (action == 10) {
                            shiftPosition(-20);
                        }
                    } else if (this.posX2 + 10 < getFloorY()) {
                        if (this.kind == 3) { if (this.attackTimer > -107) shiftPosition(-32); }
                        else { if (this.attackTimer > -107) shiftPosition(-64); }
                        this.posX2 += 10;
                    }
                    this.actionCooldown = GameConstants.actionDelay;
                    break;
                case 2:
                case 11:
                    if (this.kind == 0) {
                        queueAnimation(5, GameConstants.actionDelay / 2, false, 9);
                        GameScreen.queueEvent(500, 1, 0, 3);
                        if (this.trackPos > -8 && this.trackPos < GameScreen.segmentLengths[this.trackId] + 10 - 2) {
                            this.attackTimer = GameScreen.cameraOffset;
                            this.lateralVel = 0;
                            shiftPosition(20);
                        } else if (action == 11) {
                            shiftPosition(20);
                        }
                    } else if (this.posX2 - 10 > getMinPosition()) {
                        if (this.kind == 3) { if (this.attackTimer < 107) shiftPosition(32); }
                        else { if (this.attackTimer < 107) shiftPosition(64); }
                        this.posX2 -= 10;
                    }
                    this.actionCooldown = GameConstants.actionDelay;
                    break;
                case 3:
                    if (this.kind == 0) {
                        GameScreen.queueEvent(400, 1, 0, 3);
                    }
                    // Adds a sixth of amount to speed; amount 60 gives +10.
                    this.speed += amount / 6;
                    this.actionCooldown = GameConstants.actionDelay;
                    break;
                case 6:
                    if (this.kind == 0) GameScreen.queueEvent(500, 1, 0, 3);
                    else if (sfx != 0) this.speed = this.speed * 5 / 6;
                    this.actionCooldown = GameConstants.actionDelay;
                    break;
                case 8:
                    if (this.kind == 0) GameScreen.queueEvent(800, 1, 1, 5);
                    // Unlike action 6, the cut also applies to kind 0: 120 becomes 80 here and 72
                    // under action 9.
                    if (sfx != 0) this.speed = (this.speed << 1) / 3;
                    this.actionCooldown = GameConstants.actionDelay;
                    break;
                case 9:
                    if (this.kind == 0) GameScreen.queueEvent(800, 1, 0, 5);
                    if (sfx != 0) this.speed = this.speed * 3 / 5;
                    this.actionCooldown = GameConstants.actionDelay;
                    break;
                default:
                    this.actionCooldown = GameConstants.actionDelay;
                    break;
            }
        }
    }

    /**
     * A request wins only when nothing is pending or its priority number is strictly lower, so an
     * equal priority never interrupts. The winner restarts at frame 0 with looping and the offset
     * turned off.
     */
    private void queueAnimation(int animId, int animSpeed, boolean unused, int priority) {
        if (this.animId == -1 || this.animPriority > priority) {
            this.animId = animId;
            this.animFrame2 = 0;
            this.animSpeed = animSpeed;
            this.animLoop = false;
            this.animPriority = priority;
            this.animHasOffset = false;
        }
    }

    /**
     * Same acceptance rule as queueAnimation, but it also stores the loop flag and a drawing
     * offset, setting animHasOffset.
     */
    private void queueAnimationWithOffset(int animId, int animSpeed, boolean loop, int priority, int offsetX, int offsetY) {
        if (this.animId == -1 || this.animPriority > priority) {
            this.animId = animId;
            this.animFrame2 = 0;
            this.animSpeed = animSpeed;
            this.animLoop = loop;
            this.animPriority = priority;
            this.animHasOffset = true;
            this.animOffsetX = offsetX;
            this.animOffsetY = offsetY;
        }
    }

    /**
     * In mode 17 while play is enabled, a kind 0 car whose actionCooldown equals actionDelay has
     * just been hit by performAction this frame. The other participant's kind then sets one bonus
     * bit, with kind 1 taking precedence over 3, and 3 over 2.
     */
    private static void updateRaceFlags(Vehicle first, Vehicle second) {
        if (!GameScreen.disabled && GameScreen.gameMode == 17 && ((first.kind == 0 && first.actionCooldown == GameConstants.actionDelay) || (second.kind == 0 && second.actionCooldown == GameConstants.actionDelay))) {
            if (first.kind == 1 || second.kind == 1) GameScreen.bonusFlags |= 4;
            else if (first.kind == 3 || second.kind == 3) GameScreen.bonusFlags |= 16;
            else if (first.kind == 2 || second.kind == 2) GameScreen.bonusFlags |= 2;
        }
    }

    /**
     * Raises the flags owed for pendingEvent, builds animFlags from the three bits, and may start
     * the chase ramp that updateMovement reads. Setting atEnd blocks any further performAction on
     * this vehicle.
     */
    private void finishRace(boolean hasBonus, boolean unusedFlag, boolean flagBValue) {
        if (this.pendingEvent > 0) {
            if (this.kind == 1) {
                GameScreen.statusFlags |= 16;
                GameScreen.bonusFlags |= 4;
            } else if (this.kind == 3) {
                GameScreen.statusFlags |= 64;
                GameScreen.bonusFlags |= 16;
            } else {
                // Kind 2 sets only the bonus bit; kinds other than 1, 2 and 3 also set statusFlags
                // bit 8.
                if (this.kind != 2) GameScreen.statusFlags |= 8;
                GameScreen.bonusFlags |= 2;
            }
        }
        int flagged;
        // Only kind 1 with a pending event queues warning 115; in mode 4 it also advances
        // badgeIndex.
        if (this.pendingEvent > 0 && this.kind == 1) {
            GameScreen.queueWarning(115);
            if (GameScreen.gameMode == 4) GameScreen.badgeIndex++;
            flagged = 1;
        } else {
            flagged = 0;
        }
        this.hasSpeedBonus = hasBonus;
        this.flagA = true;
        this.flagB = flagBValue;
        this.animFlags = 0;
        if (this.hasSpeedBonus) this.animFlags += GameConstants.speedBonusBit;
        // flagA is always true here, so flagABit is always part of animFlags.
        if (this.flagA) this.animFlags += GameConstants.flagABit;
        if (this.flagB) this.animFlags += GameConstants.flagBBit;
        // A pending event of 115, or a flagged kind 1 while leadActive is false, starts the chase:
        // baseY2 restarts at 0 for updateMovement's ramp, and menuLayer gets animFlags doubled.
        if (GameScreen.pendingEvent == 115 || (flagged != 0 && !GameScreen.leadActive)) {
            GameScreen.chaseActive = true;
            GameScreen.baseY2 = 0;
            GameScreen.dirtyFlag = true;
            GameScreen.menuLayer = this.animFlags << 1;
        }
        // The animation plays toward the side away from the player: -1 when this car is left of
        // the player's posX2.
        if (this.posX2 < GameScreen.player.posX2) this.animDirection = -1;
        else this.animDirection = 1;
        this.animState = 1;
        this.atEnd = true;
    }

    /**
     * Draws a cell with a clipped value of numer / denom of the cell's tag, clamped to tag - 1,
     * and returns whether the clamp was needed. Example: tag 10 with 3/2 gives 15, clamped to 9,
     * returns true; with 1/2 it gives 5, returns false. Negative ratios are not clamped. denom
     * must be nonzero because the integer division throws otherwise.
     */
    private static boolean drawClipped(SpriteRenderer renderer, int cell, int x, int y, int numer, int denom) {
        int cellTag = renderer.getCellTag(cell);
        int clipped = numer * cellTag / denom;
        boolean over;
        if (clipped > cellTag - 1) { over = true; clipped = cellTag - 1; }
        else over = false;
        renderer.drawCellFlipped(GameLoop.graphics, cell, clipped, x, y, 0);
        return over;
    }

    /**
     * True only when the cursor is on this vehicle's track and its slot is the current one.
     */
    private boolean isActive() {
        return GameScreen.cursorOffset == this.trackId && this.slotIndex == GameScreen.curSlot;
    }
}
