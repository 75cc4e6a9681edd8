package com.solsatra.android.ANMP.GloftDRV5_scr854;

final class Racer implements GameConstants {
    private static int lastSteer;
    private static int nextSpawnTimer;
    private static int energyCap;
    private static int effectId;
    private static int effectFrame;
    private static int effectOffsetX2;
    private static int leftTimer;
    private static int leftHoldTicks;
    static int boostTimer;
    static int effectTimer;
    static Sprite spriteSheet = null;

    int kind;
    int savedTypeId;
    int state;
    int baseSpeed;
    int[] attackStats;
    int[] laneLimits;
    short[] segmentLengths;
    int baseSpeed2;
    int boostSpeed;
    int actionPhase;
    int speed;
    int lastLaneDelta;
    int accelRate;
    boolean active;
    boolean drifting;
    int accel;
    int angleA;
    int angle;
    int angleB;
    int targetSpeed;
    boolean facingBack;
    boolean hitThisFrame;
    int frameIndex;
    int currentRow;
    int posX;
    int pendingTurn;
    boolean airborne;
    int posY;
    int cellX;
    int cellY;
    int lastColumn;
    int trackPos;
    int age;
    int screenX;
    int screenY;
    boolean hitFlag;
    int stageIndex;
    private int savedDir;
    private int savedLean;
    private int counterReset;
    private int trackKind;
    private int aiPhase;
    private int labelPalette;
    private int hitTimer;
    private int baseY2;
    private int homeY;
    private int brakeFrame;
    private int gravity;
    private int stunTimer;
    private int hitboxW;
    private int hitboxH;
    public byte codeBits;
    private boolean landed;
    private int hitboxX;
    private int hitboxY;
    private boolean crashedFlag;
    private boolean atJunction;
    int lane;
    int actionCooldown;
    private boolean boosting2;
    private boolean hasLabel;
    int bandIndex;
    int bonusHealth;
    int statusFlags;
    public int controlMode;
    private boolean braking;
    private boolean alerted;
    private boolean hitboxActive;
    int trackIndex;
    int loopIndex = 0;
    int deathCount = 0;
    int bonusTimer = 0;
    private int invincibleTimer = 0;
    int kind2;

    final void checkCollisions() {
        // frameIndex picks the body reach: the left reach reads segmentLengths[6 + frameIndex] and
        // the right reach reads [6 - frameIndex], so frameIndex must stay within -6..6. For
        // example, frameIndex 2 reads the left reach at 8 and the right reach at 4.
        short reachL = segmentLengths[frameIndex + 6];
        short reachR = segmentLengths[6 - frameIndex];
        int leftEdge = posX - reachL;
        int rightEdge = posX + reachR;
        int curRow = currentRow;
        int targetRow = trackPos;
        // static objects of the current row push the player back sideways
        if (kind2 == 0 && curRow >= 0 && curRow < Game.rowCounts[trackIndex]) {
            for (int i = 0; i < Game.rowObjects[trackIndex][curRow].length; i++) {
                short tile = Game.rowObjects[trackIndex][curRow][i];
                short reachL2 = segmentLengths[frameIndex + 6];
                short reachR2 = segmentLengths[6 - frameIndex];
                int bodyLeft = posX - reachL2;
                int bodyRight = posX + reachR2;
                if ((0xf000 & tile) == 12288) {
                    int shapeId = tile & 0x7ff;
                    int mirror = tile & 0x800;
                    short[] points = Game.shapeSpans[shapeId];
                    if (points != null) {
                        // Two two-bit shifts come from rowFlags bits 2-3 and 4-5. Each step moves
                        // the spans one beatTicks left of laneOrigin; for example, shiftA 2 gives
                        // offA = laneOrigin - 2 * beatTicks. Mirrored tiles use shiftA and plain
                        // tiles use shiftB.
                        int shiftA = (Game.rowFlags[Game.trackRowStart[trackIndex] + curRow] >> 2) & 3;
                        int shiftB = (Game.rowFlags[Game.trackRowStart[trackIndex] + curRow] >> 4) & 3;
                        int offA = Game.laneOrigin - shiftA * Game.beatTicks;
                        int offB = Game.laneOrigin - shiftB * Game.beatTicks;
                        int count = points.length;
                        boolean hasFlag = false;
                        // only the first part of type 2 decides
                        for (int k = 0; k < Game.shapePartCount[shapeId]; k++) {
                            if (Game.shapeParts[shapeId][k * 11] == 2) {
                                hasFlag = (Game.shapeParts[shapeId][k * 11 + 1] & 0x2000) != 0;
                                break;
                            }
                        }
                        for (int p = 0; p < count; p += 2) {
                            int a0 = points[p];
                            int a1 = points[p + 1];
                            if (!hasFlag) {
                                if (mirror != 0) {
                                    a0 += offA;
                                    a1 += offA;
                                } else {
                                    a0 += offB;
                                    a1 += offB;
                                }
                            }
                            // Negating and swapping keeps a0 as the left end, so [10, 30] becomes
                            // [-30, -10].
                            if (mirror != 0) {
                                int swap = -a0;
                                a0 = -a1;
                                a1 = swap;
                            }
                            // Both overlaps positive means the body and the span intersect. A left
                            // overlap under 100 pushes the body out to the right, as does a
                            // smaller left overlap when both are 100 or more. Anything else pushes
                            // it left. Collide code 1 means it was pushed right and 2 means pushed
                            // left. pendingTurn follows posX.
                            int dLeft = a1 - bodyLeft;
                            int dRight = bodyRight - a0;
                            if (dLeft > 0 && dRight > 0) {
                                if (dLeft < 100) {
                                    posX = a1 + reachL2;
                                    pendingTurn = posX;
                                    collide(1, speed, false);
                                } else if (dRight >= 100 && dLeft < dRight) {
                                    posX = a1 + reachL2;
                                    pendingTurn = posX;
                                    collide(1, speed, false);
                                } else {
                                    posX = a0 - reachR2;
                                    pendingTurn = posX;
                                    collide(2, speed, false);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (facingBack) {
            curRow = Game.rowCounts[trackIndex] - curRow - 1;
            targetRow = Game.rowCounts[trackIndex] - trackPos - 1;
        }
        // walk every row crossed between the current and the target row
        boolean again = true;
        while (again) {
            boolean stepDir = false;
            if (curRow < targetRow) {
                curRow++;
                stepDir = true;
            } else if (curRow > targetRow) {
                curRow--;
                stepDir = true;
            }
            if (curRow == targetRow) {
                again = false;
            }
            if (curRow >= Game.rowCounts[trackIndex] + 10 || curRow < -10) {
                continue;
            }
            // trackCells keeps 10 padding rows before the track, so row r sits at r + 10. Rows -10
            // up to rowCounts + 9 are valid, and the check above skips any others.
            short cell = Game.trackCells[trackIndex][curRow + 10];
            // Only shape tiles whose top four bits are 0x3 pass. Shape id 0, in both plain (12288)
            // and mirrored (14336) form, is skipped. Each code below is tested in both forms,
            // which differ only by the 0x800 mirror bit.
            if ((0xf000 & cell) != 12288 || cell == 12288 || cell == 14336) {
                continue;
            }
            int shape = cell & 0x7ff;
            short[] pts = Game.shapeSpans[shape];
            if (pts == null) {
                continue;
            }
            int mirror = cell & 0x800;
            int n = pts.length;
            int offX = Game.trackCellX[trackIndex][curRow + 10];
            int offY = Game.trackCellY[trackIndex][curRow + 10];
            for (int p = 0; p < n; p += 2) {
                int x0 = pts[p] + offX;
                int x1 = pts[p + 1] + offX;
                if (mirror != 0 || ((curRow < 0 || curRow >= Game.rowCounts[trackIndex]) && facingBack)) {
                    int tmp = -x1;
                    x1 = -x0;
                    x0 = tmp;
                }
                // No horizontal overlap. In raceMode 6, a player crossing cell 12297/14345 with
                // the direction bit set, while moving and with raceClock negative, ends the race.
                if (x1 - leftEdge <= 0 || rightEdge - x0 <= 0) {
                    if (Game.raceMode == 6 && kind2 == 0 && (cell == 12297 || cell == 14345)) {
                        int eventBits = Game.shapeInfo[shape];
                        // The low bit of shapeInfo applies when driving forward and the next bit
                        // when facing back. shapeInfo / 10 is a magnitude, used below as launch
                        // strength and as the object's height range.
                        if (facingBack) {
                            eventBits >>= 1;
                        }
                        if ((eventBits & 1) == 1 && speed > 0
                                && Game.raceClock < 0 && stepDir) {
                            Game.raceOver = true;
                            Game.raceWon = checkRaceEnd();
                            Game.endCounter = 0;
                        }
                    }
                    continue;
                }
                boolean hit = false;
                int colorBits = Game.shapeInfo[shape];
                if (facingBack) {
                    colorBits >>= 1;
                }
                if ((colorBits & 1) == 1 && speed > 0 && Game.raceClock < 0
                        && stepDir) {
                    hit = true;
                    // Only the player launches at its own speed; other racers use a fixed speed.
                    // Below swimSpeed, gravity scales with speed, so half of swimSpeed gives
                    // toFixed(dist / 2). Kinds other than 0 and 3 get a speed floor, and get 1.5x
                    // above swimSpeed.
                    int speedA = GameLoop.toFixed(140) * 10 / 36;
                    if (kind2 == 0) {
                        speedA = speed;
                    }
                    int dist = Game.shapeInfo[shape] / 10;
                    if (speedA < swimSpeed) {
                        if (kind2 != 0 && kind2 != 3
                                && speedA < GameLoop.toFixed(105) * 10 / 36) {
                            gravity = GameLoop.toFixed(GameLoop.toFixed(105) * 10 / 36 * dist / swimSpeed);
                        } else {
                            gravity = GameLoop.toFixed(speedA * dist / swimSpeed);
                        }
                    } else if (kind2 != 0 && kind2 != 3) {
                        gravity = GameLoop.toFixed(dist) * 3 / 2;
                    } else {
                        gravity = GameLoop.toFixed(dist);
                    }
                    // Leaving age 0 matters because render draws ground effects only while age is
                    // 0.
                    age = 1;
                    if (kind2 == 0) {
                        SoundEffects.playSound(22, 1, 1);
                        Game.jumpScore = GameLoop.scaleLong(speed, gravity / 1100) / (GameLoop.FIXED_ONE * 10 / 2048);
                        if (Game.jumpScore > 5000) {
                            Game.bigJump = true;
                        }
                        if (Game.jumpScore != 0) {
                            Game.jumpScored = true;
                        }
                        Game.jumpStarted = true;
                        // The row goes in the bits above 11 and posY in the low 11, because rows
                        // are 2048 units long (see adjustOffset). For example, row 3 with posY 100
                        // gives 6244.
                        Game.jumpStartPos = (trackPos << 11) + posY;
                        Game.jumpTarget = -1;
                        if (Game.raceMode == 20 && kind2 == 0) {
                            Game.rampCount++;
                        }
                    }
                } else if (Game.shapeInfo[shape] / 10 + offY >= age && offY <= age + segmentLengths[13]) {
                    if (cell == 12294 || cell == 14342) {
                        if (kind2 == 0) {
                            Game.pickupFlags |= 0x2;
                            // Clearing the cell means the pickup can be taken only once, and only
                            // the player collects it.
                            Game.trackCells[trackIndex][curRow + 10] = 0;
                            SoundEffects.playSound(22, 1, 1);
                            Game.showMessage(121);
                        }
                    } else if (cell == 12295 || cell == 14343) {
                        if (kind2 == 0) {
                            Game.addItem(4, 1);
                            Game.trackCells[trackIndex][curRow + 10] = 0;
                            SoundEffects.playSound(22, 1, 1);
                            Game.showMessage(122);
                        }
                    } else if (cell == 12296 || cell == 14344) {
                        if (kind2 == 0) {
                            setEnergy(100);
                            Game.trackCells[trackIndex][curRow + 10] = 0;
                            SoundEffects.playSound(22, 1, 1);
                            Game.showMessage(123);
                        }
                    } else if (cell == 12300 || cell == 14348) {
                        // This obstacle also hits without a row crossing while posY is 200 or
                        // less.
                        if (kind2 == 0 && (stepDir || posY <= 200)) {
                            hit = true;
                            SoundEffects.playSound(17, 1, 1);
                            collide(9, speed, true);
                        }
                    } else if (cell == 12301 || cell == 14349) {
                        if (kind2 == 0) {
                            Game.grantPickup(0);
                            Game.trackCells[trackIndex][curRow + 10] = 0;
                            SoundEffects.playSound(22, 1, 1);
                            Game.showMessage(124);
                        }
                    } else if (stepDir) {
                        hit = true;
                        if (kind2 == 2) {
                            collide(0, speed, true);
                        }
                    }
                }
                if (hit) {
                    // An effect value of 255 leaves the object in place. Any other value removes
                    // it for every racer, but only the player starts the effect sprite. For
                    // example, a center 170 right of posX with screenScale 1000 gives an offset of
                    // 200.
                    if (Game.shapeEffect[shape] != 255) {
                        Game.trackCells[trackIndex][curRow + 10] = 0;
                        if (kind2 == 0) {
                            effectId = 26;
                            effectFrame = Game.shapeEffect[shape];
                            effectTimer = stunDelay;
                            effectOffsetX2 = (((x1 + x0) / 2 - posX) * Game.screenScale) / 850;
                            Game.pickupFlags |= 32;
                            Game.eventFlags |= 8;
                        }
                    }
                    if (kind2 == 0 && (Game.raceMode == 5 || Game.raceMode == 19)) {
                        Game.objectsHit++;
                        Game.hitDisplayTime = 2000;
                        // Strictly greater, so the win needs one hit more than the target.
                        if (Game.raceMode == 19 && Game.objectsHit > Game.hitTargets[Game.currentEvent]) {
                            Game.raceWon = true;
                            Game.raceOver = true;
                        }
                    }
                }
            }
        }
        // Racers other than the player are kept between getTrackX and surfaceY, up to the end
        // padding. The collide codes match the push codes above.
        if (kind2 != 0 && trackPos < Game.rowCounts[trackIndex] + 9) {
            if (posX > surfaceY() - reachR) {
                posX = surfaceY() - reachR;
                collide(2, speed, false);
            } else if (posX < getTrackX() + reachL) {
                posX = reachL + getTrackX();
                collide(1, speed, false);
            }
        }
    }

    final void adjustOffset(int num, int den) {
        int base = baseY2;
        // After the racer has moved past currentRow, the reference moves one row (2048) back. For
        // example, posY 1500 on the same row with baseY2 1000 and num/den of 1/2 adds 250 to each
        // angle.
        int ref = (currentRow != trackPos) ? baseY2 - 2048 : base;
        int delta = (posY - ref) * num / den;
        angleA += delta;
        angle += delta;
        angleB = angleB + delta;
    }

    final void render() {
        switch (kind2) {
        case 0:
            if (Game.playerVisible) {
                int sx = screenX;
                int sy = screenY;
                int stg = stageIndex;
                // drawTime ends up holding the player's drawing time in milliseconds.
                Game.drawTime = System.currentTimeMillis();
                if (effectTimer > 0) {
                    drawScaled(Game.sprites[effectId], effectFrame, effectOffsetX2 + sx, sy, stunDelay - effectTimer, stunDelay);
                }
                // nextSpawnTimer is static, so every racer shares this offset.
                int labelY = sy + nextSpawnTimer;
                if (drifting) {
                    int fixedOne = GameLoop.FIXED_ONE;
                    int spriteId = 0;
                    boolean flipped = false;
                    // The drift sprite is chosen by how far actionCooldown is through its phase.
                    // Only the middle phase is drawn scaled by its progress.
                    if (actionCooldown > attackDurationShort) {
                        if (posX < 0) {
                            brakeFrame = 2;
                            spriteId = 1;
                            flipped = true;
                        } else {
                            spriteId = 9;
                            brakeFrame = 10;
                            flipped = true;
                        }
                    } else if (actionCooldown > attackDurationMin) {
                        if (posX < 0) {
                            spriteId = (Game.vehicleData[kind][5] == 1) ? 17 : 0;
                            brakeFrame = 2;
                        } else {
                            spriteId = (Game.vehicleData[kind][5] == 1) ? 18 : 2;
                            brakeFrame = 10;
                        }
                    } else {
                        if (posX < 0) {
                            brakeFrame = 12;
                            spriteId = 17;
                            flipped = true;
                        } else {
                            spriteId = 16;
                            brakeFrame = 13;
                            flipped = true;
                        }
                    }
                    if (flipped) {
                        if (kind2 == 0) {
                            drawOverlay(sx, labelY, spriteId, fixedOne);
                        } else if (kind2 == 3) {
                            drawSprite(sx, labelY, fixedOne);
                        } else {
                            int flag1 = (spriteId == 17 || spriteId == 16) ? 2 : 0;
                            int flag2 = (spriteId == 17 || spriteId == 9) ? flag1 | 0x1 : flag1;
                            int layer = Game.vehicleData[kind][1];
                            Game.drawFrame(Game.sprites[layer], 5, fixedOne, sx, labelY, flag2, this.deathCount);
                        }
                    } else {
                        drawScaled(spriteSheet, spriteId, sx, labelY, attackDurationShort - actionCooldown, attackDurationShort - attackDurationMin);
                    }
                } else {
                    int frameA = frameIndex + 5;
                    int airFlag = (Game.raceClock < 0 && codeBits != 3 && actionPhase != 1
                            && !Game.introPlaying && !Game.outroPlaying) ? 0 : 1;
                    int flag = airFlag & (GameLoop.roundFixed(speed) > 20 ? 1 : 0);
                    if (age == 0 && flag != 0) {
                        drawSegmentEffects(8, frameA);
                    }
                    drawOverlay(sx, labelY, frameA, stg);
                    if ((actionPhase == 1 || actionPhase == 0) && Game.overlayMode == 0) {
                        drawSegmentEffects(32, frameA);
                    }
                    int pop = 0;
                    if (age == 0) {
                        int limit = (trackPos >= 0 && trackPos < Game.rowCounts[trackIndex])
                                ? 7 : 2;
                        boolean popCond = (leftTimer > limit && (onRightSlope() || canTurnRight()))
                                || (leftHoldTicks > limit && (onLeftSlope() || canTurnLeft()))
                                || ((frameIndex <= -3 || frameIndex >= 3)
                                        && (trackPos <= -7 || trackPos >= Game.rowCounts[trackIndex] + 7
                                                || Game.raceClock >= 0 || codeBits != 0 && codeBits != 0))
                                || Game.introPlaying || Game.outroPlaying;
                        if (popCond && !Game.raceOver) {
                            pop = 4;
                            updatePopups(Game.frameStep, bossDelay, 1,
                                    frameIndex != 0 || boostTimer > ropeDelay - ladderDelay);
                        }
                    }
                    if (actionPhase > 2) {
                        pop |= 2;
                    }
                    drawSegmentEffects(0x80 | pop, frameA);
                }
                int spriteX = sx - frameIndex * 17;
                if ((trackKind != 15 || age <= 50) && trackKind >= 0 && !hasLabel) {
                    drawScaled(spriteSheet, trackKind, spriteX, labelY, aiPhase, labelPalette);
                }
                Game.drawTime = System.currentTimeMillis() - Game.drawTime;
            }
            Game.flushDraw();
            break;
        case 1:
            drawRival(screenX, screenY, stageIndex);
            break;
        case 2:
            drawSprite(screenX, screenY, stageIndex);
            break;
        case 3:
            if (Game.raceMode == 9 || Game.raceMode == 18) {
                // drawn like a rival, using the first racer's vehicle
                kind2 = 1;
                savedTypeId = kind;
                int savedDeath = deathCount;
                kind = Game.racers[0].kind;
                deathCount = Game.racers[0].deathCount;
                drawRival(screenX, screenY, stageIndex);
                deathCount = savedDeath;
                kind = savedTypeId;
                kind2 = 3;
            } else {
                int sx = screenX;
                int sy = screenY;
                int stg = stageIndex;
                drawSprite(sx, sy, stg);
                if (state != 7) {
                    // The cruise speed is scaled by 100/60, so 30 shows as 50.
                    drawHealthBar(sx, sy, getCruiseSpeed() * 100 / 60, stg, true);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * An upgrade level of 0 gives nothing; level n reads row n-1. Percentages raise the stats, and
     * pctB lowers laneLimits. Every call compounds and truncates, so accelRate 200 with 10%
     * becomes 220. The short casts wrap past 32767.
     */
    public final void applyBuff(int index) {
        if (Game.upgradeLevels[index] > 0) {
            int row = Game.upgradeLevels[index] - 1;
            bonusHealth += GameLoop.toFixed(Game.upgradeStats[index][row][3]);
            statusFlags += Game.upgradeStats[index][row][8];
            accelRate = accelRate * (Game.upgradeStats[index][row][6] + 100) / 100;
            int pctA = Game.upgradeStats[index][row][4];
            segmentLengths[14] = (short)(segmentLengths[14] * (pctA + 100) / 100);
            segmentLengths[15] = (short)(segmentLengths[15] * (pctA + 100) / 100);
            segmentLengths[16] = (short)((pctA + 100) * segmentLengths[16] / 100);
            int pctB = Game.upgradeStats[index][row][5];
            for (int j = 0; j < laneLimits.length; j++) {
                laneLimits[j] = laneLimits[j] * (100 - pctB) / 100;
            }
            int pctC = Game.upgradeStats[index][row][7];
            attackStats[attackStats.length - 1] =
                    attackStats[attackStats.length - 1] * (pctC + 100) / 100;
            baseSpeed2 = baseSpeed2 * (pctC + 100) / 100;
            boostSpeed = (pctC + 100) * boostSpeed / 100;
        }
    }

    /**
     * The speed comes from a per-event table indexed by currentEvent.
     */
    final void setNormalSpeed() {
        baseSpeed = Game.normalSpeeds[Game.currentEvent];
    }

    final void setFastSpeed() {
        baseSpeed = Game.fastSpeeds[Game.currentEvent];
    }

    /**
     * posX comes from the lane as baseY + beatTicks * laneIndex. Facing back converts cellY
     * through segmentRemaining.
     */
    final void spawn(int track, int cellYIn, int cellXIn, int laneIndex, int y) {
        alerted = false;
        posX = Game.baseY + Game.beatTicks * laneIndex;
        lane = laneIndex;
        pendingTurn = posX;
        trackIndex = track;
        if (kind2 != 1) {
            loopIndex = 1;
        }
        setStartY(y);
        crashedFlag = false;
        hitFlag = false;
        cellY = cellYIn;
        cellX = cellXIn;
        homeY = cellX;
        lastColumn = cellY;
        if (facingBack) {
            trackPos = Game.segmentRemaining(trackIndex, cellY);
            posY = cellX;
        } else {
            trackPos = cellYIn;
            posY = cellX;
        }
        baseY2 =  posY;
        currentRow = trackPos;
        landed = false;
        hitTimer = 0;
        accel = 0;
        angleA = 0;
        angleB = 0;
        age = 0;
        gravity = 0;
        speed = 0;
        savedDir = 0;
        actionPhase = 2;
        targetSpeed = 0;
        hitThisFrame = false;
        actionCooldown = 0;
        drifting = false;
        frameIndex = 0;
        savedLean = frameIndex;
        if (kind2 == 0) {
            // Player-only static state is reset only for kind2 0.
            nextSpawnTimer = 0;
            energyCap = gravityDelay;
            bandIndex = 0;
            active = true;
        } else if (kind2 == 2) {
            accelRate = GameLoop.toFixed(35);
            lastLaneDelta = SoundEffects.scaleBy16(80, 8);
        }
        state = -1;
        stunTimer = 0;
        atJunction = false;
        invincibleTimer = 0;
        boosting2 = false;
        braking = false;
        counterReset = 0;
        resetAi();
        // lastSteer is static, so spawning any racer resets it for all of them.
        lastSteer = -999;
        bonusTimer = 0;
    }

    public final void setHitbox(int hitX, int unusedA, int hitY, int hitW,
            int hitH, int unusedB, boolean hitActive, int targetSpeedIn) {
        // This switches to controlMode 1 and sets speed straight to the target instead of ramping
        // up to it.
        controlMode = 1;
        hitboxX = hitX;
        hitboxY = hitY;
        hitboxW = hitW;
        hitboxH = hitH;
        hitboxActive = hitActive;
        targetSpeed = targetSpeedIn;
        speed = targetSpeedIn;
        actionPhase = 2;
    }
}
