/*
 * Moves one track actor along a grid of lanes and columns, and resolves its contact with shapes
 * placed on those columns. Both the player and the other cars are Actor2 objects (updateState
 * reads the player's private brakeFlag). spawnOnLane and spawnAt reset the position state.
 * updateState runs once per tick: it updates the position through GameCanvas, advances a small
 * state machine keyed by aiState, collides with the boss and other actors, and respawns an
 * inactive actor near the player. resolveCollisions compares the actor's lateral span with shape
 * point pairs and pushes it clear. Only aiMode 0 changes global GameCanvas state and the static
 * camera fields shared by every instance.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

final class Actor2 implements GameConstants2
{
    /**
     * Shared by all instances; set to GameConstants2.distanceF when an aiMode 0 actor triggers a
     * shape whose eventParams entry is not 0xff.
     */
    static int bonusLimit;
    /**
     * Static like the camera fields below, so one value serves every actor; spawnOnLane resets
     * pitch and zoom only when aiMode is 0.
     */
    private static int cameraPitch;
    private static int cameraZoom;
    private static int cameraShake;
    /**
     * Written together with cameraShake (26) and cameraTarget when an aiMode 0 actor strikes a
     * removable shape.
     */
    private static int cameraOffset;
    private static int cameraTarget;
    private static int trackMarker;
    int kind;
    int aiState;
    int blinkTimer;
    int facing;
    int offsetX;
    int homeX;
    int height;
    int spawnColumn;
    int cooldown;
    int curveIndex;
    public int controlMode;
    int gridPos;
    int accel;
    int moveState;
    int speed;
    int targetSpeed;
    int frameOffset;
    int forwardSpeed;
    int jumpTimer;
    int lateralSpeed;
    int posOnTrack;
    int boundsX;
    int lateralPos;
    int laneIndex;
    int heading3;
    boolean active;
    boolean flipped;
    boolean active2;
    boolean busy;
    /**
     * Per-actor sizes. Index 6 plus or minus frameOffset gives the side margins, index 12 sets the
     * near limit of the actor-collision window, and index 13 is the height range tested against
     * shapes. frameOffset must keep frameOffset+6 and 6-frameOffset inside the array.
     */
    short[] segmentLengths;
    boolean exitPending;
    boolean boosting;
    private int frameIndex;
    private int baseAngle;
    private int baseHeading;
    private int delay;
    private int stateTimer;
    private int lastGear;
    private int prevFrameOffset;
    private int lapTimer;
    private int contactTimerA;
    private int contactTimerB;
    private int contactTimerC;
    private int contactTimerD;
    boolean crashed;
    private boolean isSkidding;
    private boolean stalled;
    private boolean isGrounded;
    private boolean blocked;
    private boolean crashed2;
    private boolean brakeFlag;
    private boolean isFinal;
    int lane;
    int direction;
    int initFlag = 0;
    int spawnMode = 0;
    int spriteVariant = 0;
    int auxCounter = 0;
    /**
     * Restored to GameConfig.defaultSpeed on every spawnAt.
     */
    private int baseSpeed = GameConfig.defaultSpeed;
    private int lastRow = 0;
    int column = 1;
    private int edgeContact = 0;
    private int flashTimer = 0;
    int aiMode;

    /**
     * Runs in two phases. When aiMode is 0, it first tests the shapes in the endFrames list for
     * the cell boundsX and pushes lateralPos clear of them. Then it walks cell by cell from
     * boundsX to posOnTrack through collisionMap2 and fires shape events. Last, a non-zero aiMode
     * is clamped inside the road edges.
     */
    final void resolveCollisions() {
        // The margins are asymmetric unless frameOffset is 0. With frameOffset 2, the left margin
        // comes from index 8 and the right margin from index 4.
        short leftMargin = segmentLengths[frameOffset + 6];
        short rightMargin = segmentLengths[6 - frameOffset];
        // Example: lateralPos 1000 and both margins 150 give a span of 850..1150. This span is
        // taken once on entry and is reused by the column walk and the final clamp.
        int leftEdge = lateralPos - leftMargin;
        int rightEdge = lateralPos + rightMargin;
        int colIdx = this.boundsX;
        // boundsX holds the column the actor started from; posOnTrack holds the column it has
        // reached.
        int endCol = this.posOnTrack;
        // push the actor out of solid shapes lying on its current track cell
        if (aiMode == 0 && colIdx >= 0 && colIdx < GameCanvas.columnCount[lane]) {
            for (int lodeIdx = 0; lodeIdx < GameCanvas.endFrames[lane][colIdx].length; lodeIdx++) {
                short lodeEntry = GameCanvas.endFrames[lane][colIdx][lodeIdx];
                short innerLeftMargin = segmentLengths[frameOffset + 6];
                short innerRightMargin = segmentLengths[6 - frameOffset];
                int innerLeftEdge = lateralPos - innerLeftMargin;
                int innerRightEdge = lateralPos + innerRightMargin;
                // Only entries whose top four bits equal 12288 name a shape. The low 11 bits index
                // eventPoints and bit 0x800 mirrors the shape.
                if ((lodeEntry & 0xf000) == 12288) {
                    int lodeIdx2 = lodeEntry & 0x7ff;
                    int flip = lodeEntry & 0x800;
                    short[] slSw = GameCanvas.eventPoints[lodeIdx2];
                    if (slSw != null) {
                        // Bits 2-3 and 4-5 of the cell's collisionMap word give two values from 0
                        // to 3. Each shifts the shape by halfWidth minus beatUnit times that
                        // value.
                        int caIdx = (GameCanvas.collisionMap[GameCanvas.columnOffsets[lane] + colIdx] >> 2) & 0x3;
                        int caIdy = (GameCanvas.collisionMap[GameCanvas.columnOffsets[lane] + colIdx] >> 4) & 0x3;
                        int eventOffX = GameCanvas.halfWidth - GameCanvas.beatUnit * caIdx;
                        int eventOffY = GameCanvas.halfWidth - GameCanvas.beatUnit * caIdy;
                        int iCnt = slSw.length;
                        // the first type-2 event decides whether the shape is used unshifted
                        boolean isParallel = false;
                        for (int ig = 0; ig < GameCanvas.eventCounts[lodeIdx2]; ig++) {
                            if (GameCanvas.eventData[lodeIdx2][ig * 11] != 2) {
                                continue;
                            }
                            // Each event record is 11 shorts long; bit 0x2000 of its second short
                            // marks the shape to be used without the cell shift.
                            isParallel = (GameCanvas.eventData[lodeIdx2][ig * 11 + 1] & 0x2000) != 0;
                            break;
                        }
                        for (int i = 0; i < iCnt; i += 2) {
                            int pointX = 0;
                            int pointY = 0;
                            if (isParallel) {
                                pointX = slSw[i] + 0;
                                pointY = slSw[i + 1] + 0;
                            }
                            else {
                                // A mirrored shape takes the shift built from bits 2-3 and an
                                // unmirrored one takes the shift from bits 4-5. Both ends of a
                                // pair move by the same amount.
                                if (flip != 0) {
                                    pointX = slSw[i] + eventOffX;
                                    pointY = slSw[i + 1] + eventOffX;
                                }
                                else {
                                    pointX = slSw[i] + eventOffY;
                                    pointY = slSw[i + 1] + eventOffY;
                                }
                            }
                            int t;
                            if (flip != 0) {
                                // Negating and swapping keeps the pair ordered; (100, 300) becomes
                                // (-300, -100).
                                t = -pointX;
                                pointX = -pointY;
                                pointY = t;
                            }
                            // rightDiff is how far the shape's right end passes the actor's left
                            // edge; leftDiff is how far the actor's right edge passes the shape's
                            // left end. The pair overlaps the actor only if both are positive.
                            int rightDiff = pointY - innerLeftEdge;
                            int leftDiff = innerRightEdge - pointX;
                            if (rightDiff <= 0 || leftDiff <= 0) {
                                continue;
                            }
                            // The push goes right when the right-side overlap is under 100, or
                            // when the left side is at least 100 and the right side is smaller.
                            // Otherwise it goes left. Example: span 850..1150 with a shape at
                            // 700..900 gives rightDiff 50, so lateralPos becomes 1050. A shape at
                            // 1100..1400 gives rightDiff 550 and leftDiff 50, so lateralPos
                            // becomes 950.
                            if (rightDiff < 100) {
                                lateralPos = pointY + innerLeftMargin;
                                // laneIndex is kept equal to lateralPos after every push.
                                laneIndex = lateralPos;
                                drawBlock(1, speed, false);
                            }
                            else if (leftDiff >= 100 && rightDiff < leftDiff) {
                                lateralPos = pointY + innerLeftMargin;
                                laneIndex = lateralPos;
                                drawBlock(1, speed, false);
                            }
                            else {
                                lateralPos = pointX - innerRightMargin;
                                laneIndex = lateralPos;
                                drawBlock(2, speed, false);
                            }
                        }
                    }
                }
            }
        }
        int startCol = colIdx;
        int endCol2 = endCol;
        // When flipped, columns are mirrored. With columnCount 20, column 3 becomes 16.
        if (flipped) {
            startCol = GameCanvas.columnCount[lane] - startCol - 1;
            endCol2 = GameCanvas.columnCount[lane] - this.posOnTrack - 1;
        }
        // walk cell by cell from the previous position to the current one
        boolean stepping = true;
        // The loop steps once before testing, so the start column is skipped. Going from 5 to 7
        // tests 6 and then 7. When start equals end, that column is tested once with moved false.
        while (stepping) {
            boolean moved;
            if (startCol < endCol2) {
                startCol++;
                moved = true;
            }
            else if (startCol > endCol2) {
                startCol--;
                moved = true;
            }
            else {
                moved = false;
            }
            if (startCol == endCol2) {
                stepping = false;
            }
            // collisionMap2 rows are padded by 10 columns on each side, so columns -10 to
            // columnCount+9 map to indices 0 and up.
            if (startCol < GameCanvas.columnCount[lane] + 10 && startCol >= -10) {
                short event = GameCanvas.collisionMap2[lane][startCol + 10];
                // The bare codes 12288 and 14336 (index 0 in either orientation) are skipped.
                if ((event & 0xf000) == 12288 && event != 12288 && event != 14336) {
                    int eventIndex = event & 0x7ff;
                    short[] shape = GameCanvas.eventPoints[eventIndex];
                    if (shape != null) {
                        int flip = event & 0x800;
                        int index = 0;
                        // layerGridJ shifts the shape laterally; layerGridK is the shape's base
                        // height, which is compared with this actor's height.
                        int shapeLeft = GameCanvas.layerGridJ[lane][startCol + 10];
                        int centerLodeY = GameCanvas.layerGridK[lane][startCol + 10];
                        while (index < shape.length) {
                            int pointX = shape[index] + shapeLeft;
                            int pointY = shape[index + 1] + shapeLeft;
                            // The pair is mirrored when the shape's flip bit is set, or when a
                            // flipped actor is in the padding outside the lane's own columns.
                            if (flip != 0
                                    || (startCol < 0 || startCol >= GameCanvas.columnCount[lane])
                                            && flipped) {
                                int t = -pointX;
                                pointX = -pointY;
                                pointY = t;
                            }
                            boolean overlap = pointY - leftEdge > 0 && rightEdge - pointX > 0;
                            if (overlap) {
                                boolean lodeEvent = false;
                                // Bit 0 of eventTimes (bit 1 when flipped) marks a timed shape. It
                                // fires only when the actor moves forward, verticalSpeed is
                                // negative and a column was crossed this step. eventTimes/10 is
                                // the timing value.
                                int lodeData = GameCanvas.eventTimes[eventIndex];
                                if (flipped) {
                                    lodeData >>= 1;
                                }
                                if ((lodeData & 0x1) == 1 && speed > 0 && GameCanvas.verticalSpeed < 0 && moved) {
                                    lodeEvent = true;
                                    // Actors with a non-zero aiMode use a fixed speed built from
                                    // 140 and scaled by 10/36; aiMode 0 uses its own speed.
                                    int actualSpeed = GameCanvas.toFixed(140) * 10 / 36;
                                    if (aiMode == 0) {
                                        actualSpeed = speed;
                                    }
                                    int timing = GameCanvas.eventTimes[eventIndex] / 10;
                                    // Below speedMedium the delay grows with speed. Example:
                                    // timing 30 at half of speedMedium gives toFixed(15). For
                                    // modes other than 0 and 3, the speed is floored at the value
                                    // built from 105. At or above speedMedium, the delay is the
                                    // full timing, times 3/2 for those modes.
                                    if (actualSpeed < speedMedium) {
                                        if (aiMode != 0 && aiMode != 3 && actualSpeed < GameCanvas.toFixed(105) * 10 / 36) {
                                            this.delay = GameCanvas.toFixed(GameCanvas.toFixed(105) * 10 / 36 * timing / speedMedium);
                                        }
                                        else {
                                            this.delay = GameCanvas.toFixed(actualSpeed * timing / speedMedium);
                                        }
                                    }
                                    else if (aiMode != 0 && aiMode != 3) {
                                        this.delay = GameCanvas.toFixed(timing) * 3 / 2;
                                    }
                                    else {
                                        this.delay = GameCanvas.toFixed(timing);
                                    }
                                    height = 1;
                                    if (aiMode == 0) {
                                        Sound.playSound(22, 1, 1);
                                        // hasItem is derived from speed and delay/1100. A value
                                        // above 5000 also sets flagEM, and any non-zero value sets
                                        // flagIM.
                                        GameCanvas.hasItem = GameCanvas.fixedMultiply(speed, this.delay / 1100) / (GameCanvas.FIXED_ONE * 10 / 2048);
                                        if (GameCanvas.hasItem > 5000) {
                                            GameCanvas.flagEM = true;
                                        }
                                        if (GameCanvas.hasItem != 0) {
                                            GameCanvas.flagIM = true;
                                        }
                                        GameCanvas.isDone = true;
                                        // Packs the column above the low 11 bits; posOnTrack 3
                                        // with heading3 100 gives 6244.
                                        GameCanvas.frameCounter = (this.posOnTrack << 11) + heading3;
                                        GameCanvas.lapProgress = -1;
                                        if (GameCanvas.barHeight == 20 && aiMode == 0) {
                                            GameCanvas.cdCounter++;
                                        }
                                    }
                                }
                                else if (GameCanvas.eventTimes[eventIndex] / 10 + centerLodeY >= height && centerLodeY <= height + segmentLengths[13]) {
                                    // Each tested code appears with a partner 2048 higher (the
                                    // 0x800 flip bit), so both orientations take the same branch.
                                    if (event != 12294 && event != 14342) {
                                        if (event != 12295 && event != 14343) {
                                            if (event != 12296 && event != 14344) {
                                                if (event != 12300 && event != 14348) {
                                                    if (event != 12301 && event != 14349) {
                                                        // Any code not listed counts as a hit only when a
                                                        // column was crossed; an aiMode 2 actor then calls
                                                        // drawBlock with code 0.
                                                        if (moved) {
                                                            lodeEvent = true;
                                                            if (aiMode == 2) {
                                                                drawBlock(0, speed, true);
                                                            }
                                                        }
                                                    }
                                                    else if (aiMode == 0) {
                                                        GameCanvas.setVolume(0);
                                                        // Zeroing the padded cell stops this shape from
                                                        // firing again on later steps.
                                                        GameCanvas.collisionMap2[lane][startCol + 10] = 0;
                                                        Sound.playSound(22, 1, 1);
                                                        GameCanvas.queueMessage(124);
                                                    }
                                                }
                                                else if (aiMode == 0 && (moved || heading3 <= 200)) {
                                                    lodeEvent = true;
                                                    Sound.playSound(17, 1, 1);
                                                    drawBlock(9, speed, true);
                                                }
                                            }
                                            else if (aiMode == 0) {
                                                setEnergy(100);
                                                GameCanvas.collisionMap2[lane][startCol + 10] = 0;
                                                Sound.playSound(22, 1, 1);
                                                GameCanvas.queueMessage(123);
                                            }
                                        }
                                        else if (aiMode == 0) {
                                            GameCanvas.addToCounter(4, 1);
                                            GameCanvas.collisionMap2[lane][startCol + 10] = 0;
                                            Sound.playSound(22, 1, 1);
                                            GameCanvas.queueMessage(122);
                                        }
                                    }
                                    else if (aiMode == 0) {
                                        GameCanvas.stateFlags = GameCanvas.stateFlags | 0x2;
                                        GameCanvas.collisionMap2[lane][startCol + 10] = 0;
                                        Sound.playSound(22, 1, 1);
                                        GameCanvas.queueMessage(121);
                                    }
                                }
                                if (lodeEvent) {
                                    // An eventParams value of 0xff keeps the shape in place. Any
                                    // other value removes it and, for aiMode 0, sets the camera
                                    // statics.
                                    if (GameCanvas.eventParams[eventIndex] != 0xff) {
                                        GameCanvas.collisionMap2[lane][startCol + 10] = 0;
                                        if (aiMode == 0) {
                                            cameraShake = 26;
                                            cameraOffset = GameCanvas.eventParams[eventIndex];
                                            bonusLimit = GameConstants2.distanceF;
                                            // Lateral distance from the actor to the shape's
                                            // midpoint, scaled by focalLength/850. A shape at
                                            // 900..1100 with lateralPos 1000 gives 0.
                                            cameraTarget = ((pointY + pointX) / 2 - lateralPos) * GameCanvas.focalLength / 850;
                                            GameCanvas.stateFlags |= 0x20;
                                            GameCanvas.bgIndex |= 8;
                                        }
                                    }
                                    // In modes 5 and 19 each hit is counted and countdown is
                                    // restarted at 2000. In mode 19, passing the layerFlag limit
                                    // for the current level sets both LA and LB.
                                    if (aiMode == 0 && (GameCanvas.barHeight == 5 ||
                                            GameCanvas.barHeight == 19)) {
                                        GameCanvas.ccCounter++;
                                        GameCanvas.countdown = 2000;
                                        if (GameCanvas.barHeight == 19 &&
                                                GameCanvas.ccCounter > GameCanvas.layerFlag[GameCanvas.currentLevel]) {
                                            GameCanvas.flagLA = true;
                                            GameCanvas.flagLB = true;
                                        }
                                    }
                                }
                            }
                            else if (GameCanvas.barHeight == 6 && aiMode == 0 &&
                                    (event == 12297 || event == 14345)) {
                                // In mode 6, an aiMode 0 actor passing code 12297 or 14345 without
                                // overlapping it uses the same timed-bit and movement test. It
                                // then sets flagLB, sets flagLA from checkFailConditions and
                                // zeroes stageTimer.
                                int lodeData = GameCanvas.eventTimes[eventIndex];
                                if (flipped) {
                                    lodeData >>= 1;
                                }
                                if ((lodeData & 0x1) == 1 && speed > 0 && GameCanvas.verticalSpeed < 0 && moved) {
                                    GameCanvas.flagLB = true;
                                    GameCanvas.flagLA = checkFailConditions();
                                    GameCanvas.stageTimer = 0;
                                }
                            }
                            index += 2;
                        }
                    }
                }
            }
        }
        // The clamp stops at column columnCount+9 and uses the margins taken on entry. aiMode 0 is
        // never clamped here.
        if (aiMode != 0 && posOnTrack < GameCanvas.columnCount[lane] + 9) {
            if (lateralPos > getRightEdge() - rightMargin) {
                lateralPos = getRightEdge() - rightMargin;
                drawBlock(2, speed, false);
            }
            else if (lateralPos < getLeftEdge() + leftMargin) {
                lateralPos = leftMargin + getLeftEdge();
                drawBlock(1, speed, false);
            }
        }
    }

    /**
     * elapsed is the tick length and feeds advanceTimer, the veer step and the delay wait. An
     * inactive actor takes the respawn path instead.
     */
    final void updateState(int elapsed) {
        if (active) {
            GameCanvas.updateActorPosition(this);
            // active2 is a one-shot request: it moves to state 3 if busy and to state 2 otherwise,
            // then clears itself.
            if (active2) {
                aiState = busy ? 3 : 2;
                active2 = false;
            }
            advanceTimer(elapsed);
            // State 1 cruises, 2 veers off the road while slowing, 3 starts a lane change and
            // falls through into 4, 4 waits out the delay, and 5 deactivates once delay is 0.
            switch (aiState) {
                case 1:
                    // Applies only between columnCount+5 and columnCount+8, past the lane's last
                    // column. When blinkOn is set, actors heading the same way as the player or
                    // the opposite way (mod 4) slow down; otherwise the perpendicular ones do.
                    // Example: with player direction 1 and blinkOn, directions 1 and 3 brake.
                    if (posOnTrack >= GameCanvas.columnCount[lane] + 5 &&
                            posOnTrack <= GameCanvas.columnCount[lane] + 10 - 2) {
                        if (((GameCanvas.blinkOn &&
                            (direction == (GameCanvas.player.direction % 4) ||
                            direction == ((GameCanvas.player.direction + 2) % 4))) ||
                            (!GameCanvas.blinkOn && (direction == ((GameCanvas.player.direction + 1) % 4) ||
                            direction == ((GameCanvas.player.direction + 3) % 4))))) {
                            speed -= GameConstants2.speedMin;
                            // Speed drops by speedMin each tick. It becomes 0 once it reaches
                            // speedMin or when the actor sits at columnCount+8.
                            if (speed <= speedMin || posOnTrack == GameCanvas.columnCount[lane] + 10 - 2) {
                                speed = 0;
                            }
                            targetSpeed = speed;
                        }
                        else if (targetSpeed < speedMid) {
                            targetSpeed = speedMid;
                        }
                        // Keeps the actor twice the segmentLengths[6] margin inside the edges.
                        int wheelMargin = segmentLengths[6] << 1;
                        if (this.lateralPos > getRightEdge() - wheelMargin) {
                            this.lateralPos = getRightEdge() - wheelMargin;
                        }
                        else if (this.lateralPos < getLeftEdge() + wheelMargin) {
                            this.lateralPos = wheelMargin + getLeftEdge();
                        }
                    }
                    updateRouteSteering();
                    break;

                case 2:
                    if (speed > 0) {
                        // The target lies 300 past the road edge on the side away from the player:
                        // the right edge if the player is to the left, otherwise the left edge.
                        int dir = GameCanvas.player.lateralPos - this.lateralPos < 0 ? getRightEdge() + 300 : getLeftEdge() - 300;
                        // The step fraction is elapsed times 4, clamped to 0..FIXED_ONE, and it is
                        // scaled by elapsed again on the next line.
                        int dy = GameCanvas.toPixel((dir - this.lateralPos) * GameCanvas.minOf(GameCanvas.maxOf(elapsed << 2, 0), GameCanvas.FIXED_ONE));
                        this.lateralPos += GameCanvas.toPixel(dy * elapsed);
                        if (targetSpeed >= speedMin) {
                            targetSpeed -= GameConstants2.speedMin;
                        }
                        else {
                            targetSpeed = 0;
                        }
                        updateRouteSteering();
                    }
                    break;

                // No break, so state 4's delay check also runs on the tick the lane change starts.
                case 3:
                    beginLaneChange(false, true, false);
                    aiState = 4;
                case 4:
                    if (hasFinishedDelay(elapsed)) {
                        aiState = 5;
                    }
                    break;

                case 5:
                    if (delay == 0) {
                        active = false;
                    }
                    break;
            }
            updateCollision(elapsed);
            int dist = GameCanvas.player.compareDistance(this);
            // aiMode 2 actors are dropped once they are more than 27124 from the player in either
            // direction.
            if (aiMode == 2 && (dist < -27124 || dist > 27124)) {
                active = false;
            }
            if (GameCanvas.boss != null && GameCanvas.boss.active && (GameCanvas.boss.flipped != GameCanvas.player.flipped ||
                    (GameCanvas.boss.lane == GameCanvas.player.lane && GameCanvas.boss.posOnTrack >= GameCanvas.player.posOnTrack))) {
                collide(GameCanvas.boss, false);
            }
            // Other actors are only tested inside this distance window.
            if (dist >= GameCanvas.player.segmentLengths[12] && dist <= 26624) {
                for (int slot = 0; slot < GameCanvas.bonusCount; slot++) {
                    if (GameCanvas.actors[slot] != null) {
                        collide(GameCanvas.actors[slot], false);
                    }
                }
            }
            if (aiState < 3) {
                short lMargin = segmentLengths[6];
                short rMargin = segmentLengths[6];
                int leftEdge = this.lateralPos - lMargin;
                int rightEdge = this.lateralPos + rMargin;
                int d = GameCanvas.player.compareDistance(this);
                boolean prevBraking = GameCanvas.player.brakeFlag;
                // In states below 3, a player at distance 0..6144 that is inside this actor's
                // lateral span and faster than the value built from 2 gets brakeFlag set.
                // timeStampLong is recorded only on the change from false to true.
                if (d >= 0 && d <= 6144 && GameCanvas.player.lateralPos >= leftEdge &&
                        GameCanvas.player.lateralPos <= rightEdge && GameCanvas.player.speed > GameCanvas.toFixed(2) * 10 / 36) {
                    GameCanvas.player.brakeFlag = true;
                    if (!prevBraking) {
                        GameCanvas.timeStampLong = GameCanvas.animFrame;
                    }
                }
            }
        }
        else if (GameCanvas.flagLM && (GameCanvas.scoreA -= elapsed) <= 0) {
            GameCanvas.scoreA = GameConfig.menuIndex;
            boolean placeBehindPlayer = GameCanvas.flagED;
            GameCanvas.flagED = !GameCanvas.flagED;
            // The countdown and flagED are already updated, so a blocked lane skips this respawn
            // without retrying on the next tick.
            if (GameCanvas.isSolid(GameCanvas.player.lane)) {
                return;
            }
            int kind2 = GameCanvas.angleTable[kind][1];
            // A failed lookup leaves the previous spriteVariant in place.
            try {
                if (kind2 == 15) {
                    spriteVariant = GameCanvas.randomInRange(2, GameCanvas.sprites[kind2].frameCount - 5);
                }
                else if (kind2 == 16) {
                    spriteVariant = GameCanvas.randomInRange(1, GameCanvas.sprites[kind2].frameCount - 3);
                }
                else {
                    spriteVariant = GameCanvas.randomInRange(0, GameCanvas.sprites[kind2].frameCount - 3);
                }
            }
            catch (Exception ex) {}
            lane = GameCanvas.player.lane;
            if (!placeBehindPlayer) {
                direction = GameCanvas.player.direction;
            }
            else {
                direction = (GameCanvas.player.direction + 2) % 4;
            }
            // Spawns 8 columns from the player, taking the sign from the player's flipped state.
            offsetX = GameCanvas.player.offsetX;
            if (GameCanvas.player.flipped) {
                offsetX -= 8;
            }
            else {
                offsetX += 8;
            }
            facing = GameCanvas.player.facing;
            // near the end of the player's lane, spawn on a neighbouring lane of the junction instead
            if (GameCanvas.player.posOnTrack >= GameCanvas.columnCount[GameCanvas.player.lane] - 10 + 3
                    && GameCanvas.player.posOnTrack <= GameCanvas.columnCount[GameCanvas.player.lane] + 10 + 1) {
                // Spawning is skipped when the player is already at or past columnCount+7.
                if (GameCanvas.player.posOnTrack >= GameCanvas.columnCount[GameCanvas.player.lane] + 7) {
                    return;
                }
                // Starts at a random exit of the player's junction and tries the four exits in
                // turn. It takes the first lane that differs from the player's lane, is not 255
                // and is not walkable. Reaching a 255 lane ends the spawn. If no exit matches,
                // lane keeps the last value read.
                int spawnDir = GameCanvas.randomInRange(0, 4);
                for (int p = 0; p < 4; p++) {
                    lane = GameCanvas.blockTypes[GameCanvas.player.junction][spawnDir];
                    if (lane != GameCanvas.player.lane && lane != 255
                            && !GameCanvas.isWalkable(GameCanvas.player.junction, spawnDir)) {
                        break;
                    }
                    spawnDir++;
                    spawnDir %= 4;
                    if (lane == 255) {
                        return;
                    }
                }
                // The actor starts 5 columns before the lane (-5) when that lane's right block is
                // this junction, and otherwise at columnCount+5.
                if (GameCanvas.rightBlocks[lane] == GameCanvas.player.junction) {
                    offsetX = -5;
                }
                else {
                    offsetX = GameCanvas.columnCount[lane] + 10 - 5;
                }
                // Adding 2 mod 4 reverses the exit direction before resetPosition.
                spawnDir += 2;
                resetPosition(spawnDir % 4);
            }
            spawnOnLane(lane, offsetX, facing, 2, direction);
            int range;
            int mask;
            if (placeBehindPlayer) {
                range = GameCanvas.beatsPerBar - GameCanvas.bannerSpeed;
                mask = ~GameCanvas.cameraY;
            }
            else {
                range = GameCanvas.bannerSpeed;
                mask = GameCanvas.cameraY;
            }
            // A larger rnd gives a slower car: rnd equal to range gives speedWalk, and with range
            // 4 and rnd 2 the speed is halfway between speedMid and speedWalk.
            int rnd = GameCanvas.randomInRange(1, range + 1);
            this.speed = speedMid - (speedMid - speedWalk) * rnd / range;
            this.targetSpeed = this.speed;
            // findOpenBit chooses a column from the mask, and lateralPos is placed on that
            // column's beat position.
            int col = this.column = findOpenBit(mask, rnd, posOnTrack);
            this.lastRow = -1;
            this.lateralPos = col * GameCanvas.beatUnit + GameCanvas.beatOffset;
            this.laneIndex = this.lateralPos;
            this.aiState = 1;
            segmentLengths[1] = 100;
            active = true;
            this.blinkTimer = 40;
        }
    }

    /**
     * A negative lane returns after setting only initFlag and lane. heading is offset by 1024
     * before it is stored in facing and heading3; a flipped actor stores it in heading3 mirrored.
     */
    final void spawnAt(int lane, int offset, int row, int heading) {
        initFlag = 0;
        this.lane = lane;
        if (lane < 0) {
            return;
        }
        int h = heading + 1024;
        this.offsetX = offset;
        this.facing = h;
        if (flipped) {
            this.heading3 = GameCanvas.reflectAngle(h);
            // A flipped actor maps the offset through getColumnValue; an unflipped one uses the
            // offset as the column.
            posOnTrack = GameCanvas.getColumnValue(this.lane, offset);
        }
        else {
            posOnTrack = offset;
            this.heading3 = h;
        }
        height = 0;
        this.boundsX = posOnTrack;
        this.baseAngle = this.heading3;
        this.flashTimer = 0;
        // barHeight picks the start state: 4 gives 6, 9 gives 10, 16 gives 11, and 18 gives 10
        // when boosting or 11 when crashed, leaving aiState unchanged otherwise.
        if (GameCanvas.barHeight == 4) {
            this.aiState = 6;
        }
        else if (GameCanvas.barHeight == 9) {
            this.aiState = 10;
        }
        else if (GameCanvas.barHeight == 16) {
            this.aiState = 11;
        }
        else if (GameCanvas.barHeight == 18) {
            if (boosting) {
                this.aiState = 10;
            }
            else if (crashed) {
                this.aiState = 11;
            }
        }
        else {
            // flashTimer was zeroed above, so this branch always sets aiState to 0.
            if (flashTimer == 0 || flashTimer == 1) {
                this.aiState = 0;
            }
            else {
                this.aiState = 5;
            }
        }
        this.lateralPos = GameCanvas.beatOffset + GameCanvas.beatUnit * row;
        active = true;
        speed = 0;
        targetSpeed = 0;
        curveIndex = 0;
        resetState();
        segmentLengths[1] = 100;
        baseSpeed = GameConfig.defaultSpeed;
    }

    /**
     * Resets every motion, timer and collision field for a fresh start. heading2 is the row index
     * that places lateralPos, and direction goes to resetPosition.
     */
    final void spawnOnLane(int lane, int offset, int heading1,
                            int heading2, int direction) {
        brakeFlag = false;
        this.lateralPos = GameCanvas.beatOffset + GameCanvas.beatUnit * heading2;
        this.spawnColumn = heading2;
        this.laneIndex = this.lateralPos;
        this.lane = lane;
        // aiMode 1 leaves spawnMode as it was.
        if (aiMode != 1) {
            spawnMode = 1;
        }
        resetPosition(direction);
        stalled = false;
        exitPending = false;
        this.offsetX = offset;
        this.facing = heading1;
        this.baseHeading = this.facing;
        this.homeX = this.offsetX;
        // Like spawnAt, but the heading is stored without the 1024 offset, and homeX and
        // baseHeading remember the start point.
        if (flipped) {
            posOnTrack = GameCanvas.getColumnValue(this.lane, this.offsetX);
            this.heading3 = this.facing;
        }
        else {
            posOnTrack = offset;
            this.heading3 = this.facing;
        }
        this.baseAngle = this.heading3;
        this.boundsX = posOnTrack;
        isSkidding = false;
        frameIndex = 0;
        forwardSpeed = 0;
        jumpTimer = 0;
        lateralSpeed = 0;
        height = 0;
        delay = 0;
        speed = 0;
        lastGear = 0;
        moveState = 2;
        targetSpeed = 0;
        active2 = false;
        cooldown = 0;
        busy = false;
        frameOffset = 0;
        this.prevFrameOffset = frameOffset;
        // aiMode 0 resets the shared camera statics and activates itself; aiMode 2 takes its own
        // acceleration and grid value. Other modes stay as active was.
        if (aiMode == 0) {
            cameraPitch = 0;
            cameraZoom = GameConstants2.distanceC;
            curveIndex = 0;
            active = true;
        }
        else if (aiMode == 2) {
            accel = GameCanvas.toFixed(35);
            gridPos = Sound.scaleValue(80, 8);
        }
        // -1 matches no case in updateState, so the actor runs no state logic until aiState is
        // set.
        aiState = -1;
        stateTimer = 0;
        isGrounded = false;
        edgeContact = 0;
        blocked = false;
        crashed2 = false;
        lapTimer = 0;
        resetTrailState();
        // trackMarker is static, so any spawn resets it for every actor.
        trackMarker = -999;
        auxCounter = 0;
    }

    /**
     * Switches the actor to controlMode 1 and stores the four contact timers and the final-hit
     * flag. The actor starts at initialSpeed with speed equal to targetSpeed and moveState 2.
     */
    public final void setHitBox(int hitBoxA, int unusedParam1, int hitBoxB, int hitBoxC, int hitBoxD, int unusedParam2, boolean isFinalHit, int initialSpeed) {
        controlMode = 1;
        this.contactTimerA = hitBoxA;
        this.contactTimerB = hitBoxB;
        this.contactTimerC = hitBoxC;
        this.contactTimerD = hitBoxD;
        this.isFinal = isFinalHit;

        this.targetSpeed = initialSpeed;
        speed = targetSpeed;
        moveState = 2;
    }
}
