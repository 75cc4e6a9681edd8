/*
 * Actor2 holds the state of one racer on a lane-based track and handles its spawn, upgrade
 * scaling, obstacle and pickup collisions, and per-frame drawing. The kind field picks the
 * behaviour: kind 0 alone plays sounds, collects pickups, updates the shared GameState2 counters
 * and draws the low-health border, while other kinds mostly draw and get clamped to the road
 * edges. spawnAt must run first, since it resets every per-run field, including currentTile, which
 * the collision scan starts from. The static fields are shared by all instances, so hit effects,
 * bob offset and the blink counter belong to the one kind-0 actor. resolveTileCollisions moves
 * posX2 and sets baseY and fallSpeed, which updateAndDraw then reads to pick frames and effects.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr320;

/**
 * The static fields are shared by every racer; only kind-0 code writes the effect fields, so they
 * describe the player's hit effect.
 */
final class Actor2 implements GameConstants {
    /**
     * Compared in updateAndDraw against hitWindow minus hitMargin to decide the last argument of
     * queueAnimation.
     */
    static int comboTimer;
    /**
     * Set to frameNow when kind 0 destroys an obstacle; while positive, updateAndDraw draws the
     * effect with progress frameNow minus flashTimer.
     */
    static int flashTimer;
    /**
     * Reset to -999 by every spawnAt call, whichever actor spawns.
     */
    private static int lastHitStamp;
    /**
     * Compared with a hold limit of 7 on track or 2 off track to trigger the edge effect in
     * updateAndDraw.
     */
    private static int rightHoldFrames;
    /**
     * Added to posY when drawing; reset only when a kind-0 actor spawns.
     */
    private static int bobOffset;
    private static int maxHp;
    /**
     * Index into GameState2.sprites for the hit effect; set to 26 on an obstacle hit.
     */
    private static int effectType;
    private static int effectId;
    /**
     * Horizontal offset of the hit effect from the actor, in screen units scaled by hudOffset/640.
     */
    private static int effectOffsetX;
    private static int leftHoldFrames;
    static SpriteRenderer altSprite2 = null;
    static SpriteRenderer spriteSheetAlt = null;
    /**
     * Counts border-flash calls; the red border is drawn on every fifth call only.
     */
    private static int blinkCounter = 0;
    // Border thickness of the low-health flash
    private static byte[] borderSteps = {6, 4, 2};
    int carId;
    int lapIndex;
    boolean active;
    int friction;
    int acceleration;
    /**
     * Every entry is scaled down by the upgrade's reduction percentage in applyUpgrade.
     */
    int[] curveOutput;
    /**
     * Read as lateral half-extents at facing+6 (left) and 6-facing (right), so the footprint
     * changes with facing; index 13 is the vertical extent tested against obstacle height, and 14
     * to 16 are scaled by handling upgrades.
     */
    short[] laneLengths;
    int attackPower;
    int cameraLag;
    int moveState;
    int speed;          // Current speed
    int actionState;
    int animFrame;
    /**
     * Only the last entry is scaled by the boost upgrade.
     */
    int[] speedSteps;
    int depth;
    int laneOffset;
    int baseRow;
    /**
     * Zero means on the ground; a ramp hit sets it to 1, which suppresses sparks and edge effects
     * in updateAndDraw.
     */
    int baseY;
    int posX;
    int posY;
    int courseIndex;
    int laneIndex;
    int actionCooldown;
    int frameCounter;
    int bonusRange;
    int flags;
    public int finishPlace;
    int displaySpeed;
    boolean mirrored;
    boolean blocked2;
    /**
     * Steering offset; the drawn frame is facing+5 and the footprint lookups use it as an index
     * offset.
     */
    int facing;
    int lastDamage;
    int attackTimer;
    int drift;
    /**
     * Target tile this frame; the collision scan walks from currentTile to this value.
     */
    int trackPos;
    int currentTile;
    /**
     * Lateral position; collision push-outs overwrite it and copy the result into pixelY.
     */
    int posX2;
    int pixelY;
    int gridColumn;
    boolean atEnd;
    boolean bonusReady;
    private int aiState;
    private int oldFacing;
    private int hitCount;
    private int steerSpeed;
    private int baseSubPos;
    public byte deathPhase;
    private boolean isRespawning2;
    private boolean isOnRoad;
    private int headingY;
    private int animStep;
    /**
     * Vertical launch speed set by a ramp hit, proportional to the ramp height.
     */
    private int fallSpeed;
    private int lastHitType;
    private int animId;
    private int animFrame2;
    private int animSpeed;
    private int goalTrack;
    private int goalPos;
    private int goalCx;
    private int goalCz;
    private boolean dead;
    private boolean hasLoot;
    private boolean animHasOffset;
    private boolean frozen;
    private boolean stopped;
    private boolean fromBehind;
    int trackId;
    int spawnFlag = 0;
    int altSprite = 0;
    int pendingEvent = 0;
    private int cmdIndex = 0;
    /**
     * Selects the behaviour: 0 triggers player-only side effects, 2 reacts to solid obstacles with
     * performAction(0), 3 draws through drawCar, 1 through drawStatus.
     */
    int kind;

    /**
     * Pushes the actor sideways out of alternate-path obstacles, then scans every tile passed
     * since currentTile for ramps, pickups, solid obstacles and goal lines, and finally clamps
     * non-player actors between the road edges.
     */
    final void resolveTileCollisions() {
        short leftExtent = laneLengths[facing + 6];
        short rightExtent = laneLengths[6 - facing];
        // This footprint is captured once, before any push-out, and the tile scan below reuses it.
        int minX = posX2 - leftExtent;
        int maxX = posX2 + rightExtent;
        int tile = this.currentTile;
        int pos = this.trackPos;
        // Alternate-path layers are checked only for kind 0 and only while the tile lies inside
        // the segment.
        if (kind == 0 && tile >= 0 && tile < GameState2.segmentLengths[trackId]) {
            for (int layer = 0; layer < GameState2.altPathLayers[trackId][tile].length; layer++) {
                short cell = GameState2.altPathLayers[trackId][tile][layer];
                short left = laneLengths[facing + 6];
                short right = laneLengths[6 - facing];
                int layerMinX = posX2 - left;
                int layerMaxX = posX2 + right;
                // Only cells whose top four bits equal 0x3000 are shapes; the low 11 bits index
                // the shape and bit 0x800 mirrors it.
                if ((0xf000 & cell) == 12288) {
                    int shape = cell & 0x7ff;
                    int flipped = cell & 0x800;
                    short[] bounds = GameState2.pointCoords[shape];
                    if (bounds != null) {
                        // Bits 2-3 and 4-5 of the segment flags shift the shape by whole grid
                        // units from halfWidth; offsetA applies to mirrored cells, offsetB to
                        // plain ones.
                        int shiftA = GameState2.segmentFlags[GameState2.segmentOffsets[trackId] + tile] >> 2 & 3;
                        int shiftB = GameState2.segmentFlags[GameState2.segmentOffsets[trackId] + tile] >> 4 & 3;
                        int offsetA = GameState2.halfWidth - shiftA * GameState2.gridUnit;
                        int offsetB = GameState2.halfWidth - shiftB * GameState2.gridUnit;
                        int length = bounds.length;
                        // The first entry of type 2 decides whether the shape's coordinates are absolute
                        boolean absolute = false;
                        // cellData rows are 11 values wide: element 0 is the entry type and
                        // element 1 carries the 0x2000 absolute bit.
                        for (int entry = 0; entry < GameState2.cellCounts[shape]; entry++) {
                            if (GameState2.cellData[shape][entry * 11] == 2) {
                                if ((GameState2.cellData[shape][entry * 11 + 1] & 0x2000) != 0) {
                                    absolute = true;
                                }
                                break;
                            }
                        }
                        // bounds holds lateral spans as consecutive low/high pairs.
                        for (int p = 0; p < length; p += 2) {
                            short low = bounds[p];
                            short high = bounds[p + 1];
                            int start;
                            int end;
                            if (!absolute) {
                                if (flipped != 0) {
                                    start = low + offsetA;
                                    end = high + offsetA;
                                } else {
                                    start = low + offsetB;
                                    end = high + offsetB;
                                }
                            } else {
                                start = low;
                                end = high;
                            }
                            // Mirroring negates and swaps the ends so start stays below end, e.g.
                            // 100..300 becomes -300..-100.
                            if (flipped != 0) {
                                int mirroredStart = -start;
                                start = -end;
                                end = mirroredStart;
                            }
                            int overlapLeft = end - layerMinX;
                            int overlapRight = layerMaxX - start;
                            // A positive overlap on both sides means the spans intersect. A
                            // shallow left overlap (under 100) pushes the actor right of the span.
                            // If both overlaps are at least 100, the smaller one wins; otherwise
                            // it pushes left. Example: footprint 200..400, span 350..500 gives
                            // overlapLeft 300 and overlapRight 50, so posX2 becomes 350 minus
                            // right.
                            if (overlapLeft > 0 && overlapRight > 0) {
                                if (overlapLeft < 100) {
                                    posX2 = end + left;
                                    pixelY = posX2;
                                    performAction(1, speed, false);
                                } else if (overlapRight >= 100 && overlapLeft < overlapRight) {
                                    posX2 = end + left;
                                    pixelY = posX2;
                                    performAction(1, speed, false);
                                } else {
                                    posX2 = start - right;
                                    pixelY = posX2;
                                    performAction(2, speed, false);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Mirrored actors index cells from the far end, so both the start tile and the target are
        // converted; with 50 tiles, tile 3 becomes 46.
        if (mirrored) {
            tile = GameState2.segmentLengths[trackId] - tile - 1;
            pos = GameState2.segmentLengths[trackId] - this.trackPos - 1;
        }
        // Walk from the current tile towards the target tile, checking each one
        boolean scanning = true;
        // One tile is stepped per pass and the reached tile is checked, target included. If tile
        // already equals pos, only that tile is checked once, with moved false, so movement-only
        // reactions are skipped.
        while (scanning) {
            boolean moved;
            if (tile < pos) {
                tile++;
                moved = true;
            } else if (tile > pos) {
                tile--;
                moved = true;
            } else {
                moved = false;
            }
            if (tile == pos) {
                scanning = false;
            }
            // cellIndices has 10 padding cells on each side, hence the +10 index and the accepted
            // range -10 to length+9.
            if (tile < GameState2.segmentLengths[trackId] + 10 && tile >= -10) {
                short cell = GameState2.cellIndices[trackId][tile + 10];
                // Shape index 0 is skipped in both its plain (12288) and mirrored (14336) form.
                if ((0xf000 & cell) == 12288 && cell != 12288 && cell != 14336) {
                    int shape = cell & 0x7ff;
                    short[] bounds = GameState2.pointCoords[shape];
                    if (bounds != null) {
                        int flipped = cell & 0x800;
                        int length = bounds.length;
                        // Per-cell offsets shift the shape laterally (X) and set its base height
                        // (Z) for the vertical test.
                        short offsetX = GameState2.cellOffsetsA[trackId][tile + 10];
                        short offsetZ = GameState2.cellOffsetsB[trackId][tile + 10];
                        for (int p = 0; p < length; p += 2) {
                            int rawLeft = bounds[p] + offsetX;
                            int right = bounds[p + 1] + offsetX;
                            int left;
                            // Coordinates are mirrored for flipped cells, and for mirrored actors
                            // on padding tiles outside the segment.
                            if (flipped == 0 && (tile >= 0 && tile < GameState2.segmentLengths[trackId] || !mirrored)) {
                                left = rawLeft;
                            } else {
                                left = -right;
                                right = -rawLeft;
                            }
                            // Lateral overlap test against the footprint captured at the start of
                            // the method.
                            if (right - minX > 0 && maxX - left > 0) {
                                boolean hit = false;
                                // Bit 0 of regionIds enables the launch branch; a mirrored actor
                                // tests bit 1 instead.
                                int sides = GameState2.regionIds[shape];
                                if (mirrored) {
                                    sides >>= 1;
                                }
                                // A launch needs forward speed, a negative activeIndex2 and a tile
                                // actually stepped onto this pass.
                                if ((sides & 1) == 1 && speed > 0 && GameState2.activeIndex2 < 0 && moved) {
                                    hit = true;
                                    // Non-player actors use a fixed impact speed built from 140
                                    // with the same *10/36 scaling; the player uses its own speed.
                                    int impactSpeed = GameLoop.toFixed(140) * 10 / 36;
                                    if (kind == 0) {
                                        impactSpeed = speed;
                                    }
                                    int height = GameState2.regionIds[shape] / 10;
                                    // Below speedRef, fallSpeed scales the height by
                                    // impactSpeed/speedRef, e.g. half of speedRef on a height of
                                    // 40 gives toFixed(20). Kinds other than 0 and 3 are first
                                    // raised to the 105-based minimum. At or above speedRef, the
                                    // full height is used, times 1.5 for those kinds.
                                    if (impactSpeed < GameConstants.speedRef) {
                                        if (kind != 0 && kind != 3 && impactSpeed < GameLoop.toFixed(105) * 10 / 36) {
                                            fallSpeed = GameLoop.toFixed(GameLoop.toFixed(105) * 10 / 36 * height / GameConstants.speedRef);
                                        } else {
                                            fallSpeed = GameLoop.toFixed(impactSpeed * height / GameConstants.speedRef);
                                        }
                                    } else if (kind != 0 && kind != 3) {
                                        fallSpeed = GameLoop.toFixed(height) * 3 / 2;
                                    } else {
                                        fallSpeed = GameLoop.toFixed(height);
                                    }
                                    baseY = 1;
                                    if (kind == 0) {
                                        SoundManager.playSound(28, 1, 1);
                                        // resultCount comes from speed and fallSpeed; a value
                                        // above 5000 sets goalReached and any nonzero value sets
                                        // hasLoot.
                                        if ((GameState2.resultCount = GameLoop.fixedMultiply(speed, fallSpeed / 1100) / (GameLoop.FIXED_ONE * 10 / 2048)) > 5000) {
                                            GameState2.goalReached = true;
                                        }
                                        if (GameState2.resultCount != 0) {
                                            GameState2.hasLoot = true;
                                        }
                                        GameState2.actorsReady = true;
                                        // Packs trackPos above bit 11 with gridColumn in the low
                                        // bits; this stays separable only while gridColumn fits in
                                        // 11 bits.
                                        GameState2.alpha = (this.trackPos << 11) + gridColumn;
                                        GameState2.offsetX3 = -1;
                                        if (GameState2.gameMode == 20 && kind == 0) {
                                            GameState2.counterC++;
                                        }
                                    }
                                } else if (GameState2.regionIds[shape] / 10 + offsetZ >= baseY && offsetZ <= baseY + laneLengths[13]) {
                                    // Each pickup code appears in plain and 0x800-mirrored form;
                                    // kind 0 collects 12294 (event flag 2), 12295 (stat 4), 12296
                                    // (health 100) and 12301 (volume 0). 12300 triggers action 9,
                                    // and any other code is a solid obstacle hit only when moved.
                                    if (cell != 12294 && cell != 14342) {
                                        if (cell != 12295 && cell != 14343) {
                                            if (cell != 12296 && cell != 14344) {
                                                if (cell != 12300 && cell != 14348) {
                                                    if (cell != 12301 && cell != 14349) {
                                                        if (moved) {
                                                            hit = true;
                                                            if (kind == 2) {
                                                                performAction(0, speed, true);
                                                            }
                                                        }
                                                    } else if (kind == 0) {
                                                        GameState2.setVolume(0);
                                                        // Zeroing the cell removes the pickup, since 0 fails
                                                        // the 0x3000 shape test on later scans.
                                                        GameState2.cellIndices[trackId][tile + 10] = 0;
                                                        SoundManager.playSound(28, 1, 1);
                                                        GameState2.queueWarning(124);
                                                    }
                                                } else if (kind == 0 && (moved || gridColumn <= 200)) {
                                                    hit = true;
                                                    SoundManager.playSound(23, 1, 1);
                                                    performAction(9, speed, true);
                                                }
                                            } else if (kind == 0) {
                                                setHealth(100);
                                                GameState2.cellIndices[trackId][tile + 10] = 0;
                                                SoundManager.playSound(28, 1, 1);
                                                GameState2.queueWarning(123);
                                            }
                                        } else if (kind == 0) {
                                            GameState2.adjustStat(4, 1);
                                            GameState2.cellIndices[trackId][tile + 10] = 0;
                                            SoundManager.playSound(28, 1, 1);
                                            GameState2.queueWarning(122);
                                        }
                                    } else if (kind == 0) {
                                        GameState2.eventFlags |= 2;
                                        GameState2.cellIndices[trackId][tile + 10] = 0;
                                        SoundManager.playSound(28, 1, 1);
                                        GameState2.queueWarning(121);
                                    }
                                }
                                if (hit) {
                                    // A regionSpans value of 255 keeps the obstacle in place; any
                                    // other value removes it and, for kind 0, becomes the effect
                                    // frame.
                                    if (GameState2.regionSpans[shape] != 255) {
                                        GameState2.cellIndices[trackId][tile + 10] = 0;
                                        if (kind == 0) {
                                            effectType = 26;
                                            effectId = GameState2.regionSpans[shape];
                                            flashTimer = GameConstants.frameNow;
                                            // Offset of the obstacle's centre from the actor: span
                                            // 100..300 with posX2 0 gives 200, and hudOffset 320
                                            // scales that to 100.
                                            effectOffsetX = ((right + left) / 2 - posX2) * GameState2.hudOffset / 640;
                                            GameState2.eventFlags |= 0x20;
                                            GameState2.pendingIndex |= 8;
                                        }
                                    }
                                    // Modes 5 and 19 count obstacle hits; mode 19 ends once the
                                    // count exceeds the level's checkTimes entry.
                                    if (kind == 0 && (GameState2.gameMode == 5 || GameState2.gameMode == 19)) {
                                        GameState2.counterB++;
                                        GameState2.flashTimer = 2000;
                                        if (GameState2.gameMode == 19 && GameState2.counterB > GameState2.checkTimes[GameState2.levelIndex]) {
                                            GameState2.bonusActive = true;
                                            GameState2.disabled = true;
                                        }
                                    }
                                }
                            } else if (GameState2.gameMode == 6 && kind == 0 && (cell == 12297 || cell == 14345)) {
                                int sides = GameState2.regionIds[shape];
                                if (mirrored) {
                                    sides >>= 1;
                                }
                                if ((sides & 1) == 1 && speed > 0 && GameState2.activeIndex2 < 0 && moved) {
                                    GameState2.disabled = true;
                                    GameState2.bonusActive = checkStageEnd();
                                    GameState2.mode = 0;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Non-player actors still before the end padding are clamped inside the road; the right
        // edge is checked first, and a push-out triggers action 2 or 1 as in the layer check.
        if (kind != 0 && this.trackPos < GameState2.segmentLengths[trackId] + 9) {
            if (posX2 > getFloorY() - rightExtent) {
                posX2 = getFloorY() - rightExtent;
                performAction(2, speed, false);
            } else if (posX2 < getMinPosition() + leftExtent) {
                posX2 = leftExtent + getMinPosition();
                performAction(1, speed, false);
            }
        }
    }

    /**
     * Carlevel 0 means no upgrade; level n reads row n-1. Column 3 adds to bonusRange, 8 to flags,
     * and 6, 4, 5 and 7 are percentages applied to acceleration, handling extents, curve reduction
     * and boost. Each call compounds on the current values, so it must run once per fresh tuning.
     * Example: acceleration 2000 with a value of 15 becomes 2000*115/100 = 2300, with integer
     * division truncating.
     */
    public final void applyUpgrade(int carIndex) {
        if (GameState2.carLevels[carIndex] > 0) {
            int level = GameState2.carLevels[carIndex] - 1;
            this.bonusRange += GameLoop.toFixed(GameState2.upgradeTable[carIndex][level][3]);
            this.flags += GameState2.upgradeTable[carIndex][level][8];
            this.acceleration = this.acceleration * (GameState2.upgradeTable[carIndex][level][6] + 100) / 100;
            int handling = GameState2.upgradeTable[carIndex][level][4];
            this.laneLengths[14] = (short) (this.laneLengths[14] * (handling + 100) / 100);
            this.laneLengths[15] = (short) (this.laneLengths[15] * (handling + 100) / 100);
            this.laneLengths[16] = (short) ((handling + 100) * this.laneLengths[16] / 100);
            int reduction = GameState2.upgradeTable[carIndex][level][5];
            for (int i = 0; i < this.curveOutput.length; ++i) {
                this.curveOutput[i] = this.curveOutput[i] * (100 - reduction) / 100;
            }
            int boost = GameState2.upgradeTable[carIndex][level][7];
            this.speedSteps[this.speedSteps.length - 1] = this.speedSteps[this.speedSteps.length - 1] * (boost + 100) / 100;
            this.attackPower = this.attackPower * (boost + 100) / 100;
            this.cameraLag = (boost + 100) * this.cameraLag / 100;
        }
    }

    /**
     * Draws the actor according to kind; kind 0 also draws hit effects, sparks and animation
     * overlays, and the low-health border.
     */
    final void updateAndDraw() {
        switch (this.kind) {
            case 0:
                // lastUpdate is set at the start and replaced by the elapsed milliseconds at the
                // end, timing this drawing block.
                if (GameState2.spawnReady) {
                    int posX = this.posX;
                    int posY = this.posY;
                    int courseIndex = this.courseIndex;
                    GameState2.lastUpdate = System.currentTimeMillis();
                    if (flashTimer > 0) {
                        drawClipped(GameState2.sprites[effectType], effectId, effectOffsetX + posX, posY, GameConstants.frameNow - flashTimer, GameConstants.frameNow);
                    }
                    int drawY = posY + bobOffset;
                    // At the end, actionCooldown picks the phase. Above fadeStart, a full frame is
                    // drawn. Between fadeStart and fadeEnd, a frame is drawn clipped with progress
                    // fadeStart minus actionCooldown over fadeStart minus fadeEnd. At or below
                    // fadeEnd, frame 16 or 17 is drawn. posX2 < 0 picks the left-side variants.
                    if (atEnd) {
                        int scale = GameLoop.FIXED_ONE;
                        int frame;
                        boolean fullFrame;
                        if (actionCooldown > GameConstants.fadeStart) {
                            if (posX2 < 0) {
                                animStep = 2;
                                frame = 1;
                                fullFrame = true;
                            } else {
                                frame = 9;
                                animStep = 10;
                                fullFrame = true;
                            }
                        } else if (actionCooldown > GameConstants.fadeEnd) {
                            if (posX2 < 0) {
                                // carIds column 5 equal to 1 selects the alternate frames 17/18
                                // instead of 0/2.
                                if (GameState2.carIds[carId][5] == 1) {
                                    frame = 17;
                                } else {
                                    frame = 0;
                                }
                                animStep = 2;
                            } else {
                                if (GameState2.carIds[carId][5] == 1) {
                                    frame = 18;
                                } else {
                                    frame = 2;
                                }
                                animStep = 10;
                            }
                            fullFrame = false;
                        } else if (posX2 < 0) {
                            frame = 17;
                            animStep = 12;
                            fullFrame = true;
                        } else {
                            frame = 16;
                            animStep = 13;
                            fullFrame = true;
                        }
                        if (fullFrame) {
                            if (kind == 0) {
                                drawVehicle(posX, drawY, frame, scale);
                            } else if (kind == 3) {
                                drawCar(posX, drawY, scale);
                            } else {
                                int flippedDirection;
                                if (frame != 17 && frame != 16) {
                                    flippedDirection = 0;
                                } else {
                                    flippedDirection = 2;
                                }
                                int transform = frame != 17 && frame != 9 ? flippedDirection : flippedDirection | 1;
                                int sprite = GameState2.carIds[carId][1];
                                GameState2.drawSpriteFrame(GameState2.sprites[sprite], 5, scale, posX, drawY, transform, this.altSprite);
                            }
                        } else {
                            drawClipped(spriteSheetAlt, frame, posX, drawY, GameConstants.fadeStart - actionCooldown, GameConstants.fadeStart - GameConstants.fadeEnd);
                        }
                    } else {
                        // Steering frames are centred on 5, so facing -2 draws frame 3.
                        int frame = facing + 5;
                        // True when the rounded speed exceeds 20 and at least one holds:
                        // activeIndex2 >= 0, deathPhase 3, moveState 1, skidding or drifting.
                        boolean sparks = !(GameState2.activeIndex2 < 0 && deathPhase != 3 && moveState != 1 && !GameState2.skidding && !GameState2.drifting)
                                & GameLoop.fixedRound(speed) > 20;
                        if (baseY == 0 && sparks) {
                            drawSparks(8, frame);
                        }
                        drawVehicle(posX, drawY, frame, courseIndex);
                        if ((moveState == 1 || moveState == 0) && GameState2.camBaseZ == 0) {
                            drawSparks(32, frame);
                        }
                        int effectFlags;
                        if (baseY == 0) {
                            int holdLimit;
                            // Off the segment the hold limit drops from 7 to 2 frames, so the edge
                            // effect starts sooner there.
                            if (trackPos >= 0 && trackPos < GameState2.segmentLengths[trackId]) {
                                holdLimit = 7;
                            } else {
                                holdLimit = 2;
                            }
                            // The effect fires while not disabled, for a held steer towards a
                            // slope or open side, a hard facing (|facing| >= 3) near or past the
                            // ends, a set activeIndex2 or nonzero deathPhase, or skidding or
                            // drifting.
                            if ((leftHoldFrames > holdLimit && (isSlopeUp() || canMoveLeft())
                                    || rightHoldFrames > holdLimit && (isSlopeDown() || canMoveRight())
                                    || (facing <= -3 || facing >= 3)
                                    && (trackPos <= -7 || trackPos >= GameState2.segmentLengths[trackId] + 7
                                    || GameState2.activeIndex2 >= 0 || deathPhase != 0 && deathPhase != 0)
                                    || GameState2.skidding || GameState2.drifting) && !GameState2.disabled) {
                                effectFlags = 4;
                                queueAnimation(GameState2.frameDelta, GameConstants.animDuration, 1, facing != 0 || comboTimer > GameConstants.hitWindow - GameConstants.hitMargin);
                            } else {
                                effectFlags = 0;
                            }
                        } else {
                            effectFlags = 0;
                        }
                        // 0x80 is always set; bit 1 is added when moveState exceeds 2 and bit 4
                        // when the edge effect fired.
                        drawSparks((moveState > 2 ? effectFlags | 1 : effectFlags) | 0x80, frame);
                    }
                    // The overlay shifts 17 units against facing, and is skipped for negative
                    // animId, for animId 15 above height 50, or when animHasOffset is set.
                    int effectX = posX - facing * 17;
                    if ((animId != 15 || baseY <= 50) && animId >= 0 && !animHasOffset) {
                        drawClipped(spriteSheetAlt, animId, effectX, drawY, animFrame2, animSpeed);
                    }
                    GameState2.lastUpdate = System.currentTimeMillis() - GameState2.lastUpdate;
                }
                // The border is suppressed on the listed screen states.
                if (GameState2.screenState != 30 && GameState2.screenState != 45 && GameState2.screenState != 46
                        && GameState2.screenState != 49 && GameState2.screenState != 47 && GameState2.screenState != 96
                        && GameState2.screenState != 91 && GameState2.screenState != 92 && GameState2.screenState != 93
                        && GameState2.screenState != 95 && GameState2.screenState != 94 && GameState2.screenState != 61) {
                    // Flash a red border while the player's value is low
                    int health = GameState2.player.animFrame;
                    // step = health/17 maps 1-16 to 6, 17-33 to 4 and 34-50 to 2, so lower health
                    // draws a thicker border on the top, left, right and bottom strips of a 320 by
                    // 240 area.
                    if (health <= 50 && health > 0 && ++blinkCounter >= 5) {
                        blinkCounter = 0;
                        GameLoop.graphics.setColor(16711680);
                        int step = health / 17;
                        GameLoop.drawLine(GameLoop.graphics, 0, 0, 320, borderSteps[step]);
                        GameLoop.drawLine(GameLoop.graphics, 0, borderSteps[step], borderSteps[step], 240 - borderSteps[step] * 2);
                        GameLoop.drawLine(GameLoop.graphics, 320 - borderSteps[step], borderSteps[step], borderSteps[step], 240 - borderSteps[step] * 2);
                        GameLoop.drawLine(GameLoop.graphics, 0, 240 - borderSteps[step], 320, borderSteps[step]);
                    }
                }
                break;
            case 1:
                // Kind 1 draws only its status sprite at its position.
                drawStatus(this.posX, this.posY, this.courseIndex);
                if (GameState2.screenState == 72) {
                    new StringBuffer().append("----------------x ").append(this.posX).toString();
                    new StringBuffer().append("----------------y ").append(this.posY).toString();
                    new StringBuffer().append("----------------z ").append(this.courseIndex).toString();
                }
                break;
            case 2:
                drawCar(this.posX, this.posY, this.courseIndex);
                break;
            case 3:
                {
                    // Outside modes 9 and 18, kind 3 draws its car plus an overlay, unless
                    // actionState is 7, with the speed limit scaled by 100/60.
                    if (GameState2.gameMode != 9 && GameState2.gameMode != 18) {
                        int posX = this.posX;
                        int posY = this.posY;
                        int courseIndex = this.courseIndex;
                        drawCar(posX, posY, courseIndex);
                        if (actionState != 7) {
                            drawOverlay(posX, posY, getSpeedLimit() * 100 / 60, courseIndex, true);
                        }
                        break;
                    }
                    // Draw with the lead racer's car, then restore
                    kind = 1;
                    // lapIndex keeps carId while the lead racer's car and sprite are borrowed, and
                    // kind is 1 so drawStatus draws a kind-1 actor; carId, altSprite and kind are
                    // restored before the break.
                    lapIndex = carId;
                    int savedSprite = this.altSprite;
                    carId = GameState2.racers[0].carId;
                    this.altSprite = GameState2.racers[0].altSprite;
                    drawStatus(this.posX, this.posY, this.courseIndex);
                    this.altSprite = savedSprite;
                    carId = lapIndex;
                    kind = 3;
                    break;
                }
            default:
                break;
        }
    }

    final void loadIdleFrame() {
        // Uses the current level's idle value; the player's animFrame is also what the border
        // flash reads as health.
        animFrame = GameState2.idleFrames[GameState2.levelIndex];
    }

    final void loadWalkFrame() {
        animFrame = GameState2.walkFrames[GameState2.levelIndex];
    }

    /**
     * Resets all run state and places the actor on the given track. currentTile is set equal to
     * trackPos, so the first collision scan checks only the spawn tile, without movement.
     */
    final void spawnAt(int trackId, int laneOffset, int depth, int laneIndex, int orientation) {
        stopped = false;
        // Lanes are gridUnit apart from chaseLevel: chaseLevel -200 and gridUnit 100 put lane 2 at
        // 0.
        posX2 = GameState2.chaseLevel + GameState2.gridUnit * laneIndex;
        this.laneIndex = laneIndex;
        pixelY = posX2;
        this.trackId = trackId;
        if (kind != 1) {
            spawnFlag = 1;
        }
        setOrientation(orientation);
        isOnRoad = false;
        bonusReady = false;
        this.laneOffset = laneOffset;
        this.depth = depth;
        headingY = this.depth;
        baseRow = this.laneOffset;
        // A mirrored actor converts laneOffset through mirrorIndex; otherwise laneOffset is used
        // as the tile directly.
        if (mirrored) {
            trackPos = GameState2.mirrorIndex(this.trackId, this.laneOffset);
            gridColumn = this.depth;
        } else {
            trackPos = laneOffset;
            gridColumn = this.depth;
        }
        baseSubPos = gridColumn;
        currentTile = trackPos;
        isRespawning2 = false;
        steerSpeed = 0;
        lastDamage = 0;
        attackTimer = 0;
        drift = 0;
        baseY = 0;
        fallSpeed = 0;
        speed = 0;
        aiState = 0;
        moveState = 2;
        displaySpeed = 0;
        blocked2 = false;
        actionCooldown = 0;
        atEnd = false;
        facing = 0;
        oldFacing = facing;
        // The player resets the shared bob offset and health cap and becomes active; kind 2 gets
        // fixed acceleration and friction.
        if (kind == 0) {
            bobOffset = 0;
            maxHp = GameConstants.maxHealthDefault;
            frameCounter = 0;
            active = true;
        } else if (kind == 2) {
            acceleration = GameLoop.toFixed(35);
            friction = SoundManager.frictionValue(80, 8);
        }
        actionState = -1;
        lastHitType = 0;
        dead = false;
        cmdIndex = 0;
        hasLoot = false;
        frozen = false;
        hitCount = 0;
        resetInput();
        lastHitStamp = -999;
        pendingEvent = 0;
    }

    /**
     * Records the goal track, position and centre for this actor, marks it with finish place 1,
     * and restarts it at displaySpeed in move state 2.
     */
    public final void setHitInfo(int goalTrack, int laneHint, int goalPos, int goalCx, int goalCz, int depthHint, boolean fromBehind, int displaySpeed) {
        finishPlace = 1;
        this.goalTrack = goalTrack;
        this.goalPos = goalPos;
        this.goalCx = goalCx;
        this.goalCz = goalCz;
        this.fromBehind = fromBehind;
        this.displaySpeed = displaySpeed;
        speed = displaySpeed;
        moveState = 2;
    }
}
