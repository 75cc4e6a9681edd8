/*
 * Holds one car's race state and draws it on the track. initState puts the car at a segment, lane
 * and cell, and calls setOrientation to fix its direction, its flipped flag and its axisIndex
 * before anything reads them. rankAgainst gives a signed distance to another vehicle, found either
 * on a shared segment or through a shared junction; drawStatus uses it to pick a status icon.
 * drawAll is the full drawing path: an optional timed effect, then either drawByState or
 * drawVehicle, with drawLayers laying per-frame effects behind and in front of the body. The
 * static fields (sprites, the five lane slots, speedLimit, the effect timer) are shared by every
 * instance, so a kind-0 reset changes them for all vehicles.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

final class Vehicle implements Actor2 {
    /**
     * Shared by every vehicle; each initState call sets it to -999.
     */
    static int cycleIndex;
    /**
     * Shared vertical offset: drawAll adds it to y to get the row it draws on, and a kind-0
     * initState sets it back to 0.
     */
    static int speedLimit;
    static int baseSpeed;
    static int bounceTimer;
    /**
     * While positive, drawAll plays the effectIndex frame of buttonSprites[effectKind], shifted
     * right by effectX, with progress hintPause9 - cooldown out of hintPause9.
     */
    static int cooldown;
    static int effectKind;
    static int effectIndex;
    static int effectX;
    /**
     * carSprite supplies the status icons in drawStatus, lightSprite the fading frames in
     * drawByState, and flagSprite the animated flag layer in drawLayers.
     */
    static Sprite2 carSprite = null;
    static Sprite2 lightSprite = null;
    static Sprite2 flagSprite = null;
    /**
     * Maps a car frame from 0 to 17 to the frame code passed to Game.drawButton; for example frame
     * 5 gives 0, frame 9 gives 1, frame 16 gives 2 and frame 17 gives 3.
     */
    static final int[] frameTable = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 2, 3};
    /**
     * Five parallel slots read by drawLayers: a slot spawns a particle only while its laneSpeeds
     * entry is above 0, laneOffsets is the divisor for its progress, and laneTimes and laneScores
     * are its x and y.
     */
    static int[] laneSpeeds = new int[5];
    static int[] laneOffsets = new int[5];
    static int[] laneTimes = new int[5];
    static int[] laneScores = new int[5];
    int engineLevel;
    int brakeRate;
    int mode;
    int speed;
    int targetSpeed;
    int downforce;
    int shapeIndex;
    int fuelLevel;
    boolean isCrashed;
    public int lapProgress;
    int animState;
    boolean active;
    /**
     * drawGauge skips the bar when this is 7, and drawStatus draws no overlay when it is 2 or 4;
     * initState sets it to -1.
     */
    int state;
    int bumpX;
    /**
     * collisionTimer starts as a pixel x, and drawByState reads only its sign to choose between
     * the two mirrored frame sets.
     */
    int cellX;
    int heading;
    int cellY;
    int lane;
    int startCellY;
    int startLane;
    int airTime;
    /**
     * apexSpeed and brakeDistance act as the screen x and y base for the indicator and for every
     * layer drawn by drawLayers.
     */
    int apexSpeed;
    int brakeDistance;
    int drawBaseY;
    int frameDir;
    int strongSide;
    int laneOffset;
    int lateralForce;
    int longitudinalForce;
    int ps;
    boolean blocked;
    int blockCount;
    boolean altFrame;
    int lane2;
    boolean hitFlag;
    int direction;
    boolean flipped;
    boolean frozen;
    int axisIndex;
    int gapAhead;
    int gapBehind;
    int offsetX;
    int moveDist;
    int position;
    int cellY2;
    int collisionTimer;
    public int actionTimer;
    public int actionParam;
    public boolean finished2;
    public boolean crashed;
    public byte colorTint;
    int animFrame;
    public boolean hasTarget;
    public int driverSkill;
    public int targetY;
    public int animIndex;
    int bonusTimer;
    boolean bonusActive;
    boolean isTuned;
    boolean airborne;
    boolean isReady;
    boolean inSpecialRace;
    boolean ahead;
    int lapIndex = 0;
    int currentLap = 0;
    int speedFactor = 0;
    int hitTimer = 0;
    int lap = 1;
    boolean isAlive = true;
    public int reserved = 0;
    /**
     * Chooses behaviour by kind: 0 resets the shared speed values and publishes Game.playerAxis, 1
     * keeps currentLap across a reset, 2 gets its own brakeRate and engineLevel, and 3 is drawn
     * with plain draw in drawByState.
     */
    int kind;

    /**
     * Must run before the vehicle is drawn or ranked, because it sets lane2, direction, flipped
     * and axisIndex and clears all motion, timers and crash flags.
     */
    void initState(int newLane2, int newLane, int newCellY, int newLaneOffset, int newDir) {
        airborne = false;
        // Puts the pixel x of the lane offset in both collisionTimer and bumpX; for example
        // roadOriginX 10, tileWidth 16 and newLaneOffset 3 give 58.
        collisionTimer = Game.roadOriginX + Game.tileWidth * newLaneOffset;
        this.laneOffset = newLaneOffset;
        bumpX = collisionTimer;
        this.lane2 = newLane2;
        if (kind != 1) {
            currentLap = 1;
        }
        // Runs only after lane2 is assigned, since setOrientation looks up Game.leftTiles and
        // Game.rightTiles for that segment; the flipped flag it sets is read just below.
        setOrientation(newDir);
        hitFlag = false;
        isReady = false;
        this.lane = newLane;
        this.cellY = newCellY;
        startCellY = this.cellY;
        startLane = this.lane;
        // A flipped vehicle keeps its lane in mirrored form through Game.mirrorLane, while cellX
        // takes cellY either way; heading and cellY2 then copy these values.
        if (flipped) {
            position = Game.mirrorLane(this.lane2, this.lane);
            cellX = this.cellY;
        } else {
            position = newLane;
            cellX = this.cellY;
        }
        heading = cellX;
        cellY2 = position;
        isCrashed = false;
        gapAhead = 0;
        gapBehind = 0;
        offsetX = 0;
        moveDist = 0;
        airTime = 0;
        longitudinalForce = 0;
        lateralForce = 0;
        speed = 0;
        downforce = 0;
        mode = 2;
        targetSpeed = 0;
        blocked = false;
        blockCount = 0;
        altFrame = false;
        shapeIndex = 0;
        // shapeIndex was just set to 0, so fuelLevel is 0 as well.
        fuelLevel = shapeIndex;
        // Only kind 0 touches the static speedLimit and baseSpeed, so resetting any other vehicle
        // leaves the shared values as they were.
        if (kind == 0) {
            speedLimit = 0;
            baseSpeed = Actor2.hintPause6;
            animFrame = 0;
            active = true;
        } else if (kind == 2) {
            brakeRate = Screen.toFixed(35);
            engineLevel = SoundSystem.getLevel(80, 8);
        }
        state = -1;
        ps = 0;
        frozen = false;
        reserved = 0;
        finished2 = false;
        crashed = false;
        lapProgress = 0;
        // Runs after the crash, finish and progress flags are cleared, so it sees a vehicle
        // already in its reset state.
        resetChase();
        isAlive = true;
        strongSide = 0;
        cycleIndex = -999;
        hitTimer = 0;
    }

    /**
     * Returns a signed distance to other, or Integer.MAX_VALUE when their segments meet at no
     * junction. On the same segment it is the packed lane and cell difference, negated, with the
     * sign turned once more when flipped; for example lane 5 cell 3 against lane 4 cell 0 packs to
     * (1<<11)+3 = 2051 and gives -2051 when not flipped.
     */
    int rankAgainst(Vehicle other) {
        int result;
        if (lane2 == other.lane2) {
            int packed = packPosition(lane, cellY, other.lane, other.cellY);
            result = -(flipped ? -packed : packed);
        } else {
            int sharedIdx = getSharedIntersection(other.lane2, lane2);
            if (sharedIdx == -1) {
                return Integer.MAX_VALUE;
            }
            int pos = 0;
            // Each vehicle's distance to the junction is taken against a point just past the
            // matching end of its segment: lane -10 at the right tile, or glyphWidths + 10 at the
            // left tile; if the junction matches neither end the distance stays 0.
            if (sharedIdx == Game.rightTiles[lane2]) {
                pos = packPosition(-10, 0, lane, cellY);
            } else if (sharedIdx == Game.leftTiles[lane2]) {
                pos = packPosition(lane, cellY, Game.glyphWidths[lane2] + 10, 0);
            }
            int otherPos = 0;
            if (sharedIdx == Game.rightTiles[other.lane2]) {
                otherPos = packPosition(-10, 0, other.lane, other.cellY);
            } else if (sharedIdx == Game.leftTiles[other.lane2]) {
                otherPos = packPosition(other.lane, other.cellY, Game.glyphWidths[other.lane2] + 10, 0);
            }
            // (direction + 2) % 4 is the opposite direction. When the junction's neighbour that
            // way is this vehicle's own segment, the two distances add, or for lanes -11 and -12
            // this one's is taken from the other's; otherwise both are negated.
            if (Game.neighborTable[sharedIdx][(direction + 2) % 4] == lane2) {
                if (lane != -11 && lane != -12) {
                    result = Screen.magnitude(pos) + Screen.magnitude(otherPos);
                } else {
                    result = Screen.magnitude(otherPos) - Screen.magnitude(pos);
                }
            } else {
                result = -Screen.magnitude(pos) - Screen.magnitude(otherPos);
            }
        }
        return result;
    }

    /**
     * Draws the body, then a speed bar as a percentage of 60, so a speed of 30 gives 50; no bar is
     * drawn when state is 7.
     */
    void drawGauge(int x, int y, int depth) {
        draw(x, y, depth);
        if (state != 7) {
            drawGaugeBar(x, y, getSpeed() * 100 / 60, depth, true);
        }
    }

    /**
     * The sprite and palette come from Game.player's car spec and speedFactor, not from this
     * vehicle's animState, so every caller draws the player's car art.
     */
    void drawVehicle(int x, int y, int frame, int depth) {
        int spriteIdx = Game.carSpecs[Game.player.animState][1];
        Sprite2 sprite = Game.buttonSprites[spriteIdx];
        if (!Game.hasFlagA(lane2, position)) {
            drawIndicator(apexSpeed, drawBaseY + Config.offsetY, depth);
        }
        int blink = Game.blinkTick & 1;
        if (speed == 0) {

        }
        if (Game.trackLooping && !Game.isLocked(Game.ballType) && Game.gameState != 72) {
            int variant = Game.getBaseIndex() * 10 + (shapeIndex + 4);
        }
        sprite.setPalette(Game.player.speedFactor);
        if (Game.gameState != 72) {

        }
        // In game state 72 the frame is forced to 5, whatever the caller passed.
        if (Game.gameState == 72) {
            frame = 5;
        }
        int frameCode = frameTable[frame];
        Game.drawButton(sprite, frame, depth, x, y + Config.offsetY, frameCode, Game.player.speedFactor);
        if (Game.tileData2[Game.ballType][6] != 0) {

        }
        // Hint overlays appear only in game state 84 with delayTicks at -1 and the hint timer run
        // out; the second hint is also held back while a popup is open.
        if (Game.gameState == 84 && Game.delayTicks == -1) {
            if (Game.endPending) {
                if (Game.hintTimer <= 0) {
                    Game.painter.begin(0, 5, 5, 5, 2, 0);
                    Game.painter.addHint(Screen.graphics, Game.buttonSprites[40], 28, 29, 90, Config.hintY + 220, 0, 48, 0, 0, true);
                    Game.painter.end();
                }
            }
            if (Game.hintTimer <= 0) {
                if (Game.popup == null) {
                    Game.painter.addHint(Screen.graphics, Game.buttonSprites[40], 30, 31, 30, Config.hintAltY + 210, 2, -2, 0, 0, true);
                    Game.painter.end();
                }
            }
        }
        // While timeLimit is under 4000, a value of 0 makes the score popup take this car's
        // position, 20 left and 40 up, as its anchor before it is updated; maxTime does the same
        // below for the bonus popup.
        if (Game.timeLimit < 4000) {
            if (Game.timeLimit == 0) {
                Game.killCount = x - 20;
                Game.deathCount = y - 40;
            }
            Game.updateScorePopup();
        }
        if (Game.maxTime < 4000) {
            if (Game.reloadTimer == 0) {
                Game.missCount = x - 20;
                Game.reloadTimer = y - 40;
            }
            Game.updateBonusPopup();
        }
    }

    // Lane difference goes into the high bits, cell difference into the low bits.
    int packPosition(int x, int y, int x2, int y2) {
        return (x - x2 << 11) + y - y2;
    }

    void drawIndicator(int x, int y, int depth) {
        // Drawn only for kind 0 while Game.getBaseIndex() is below 127; frameDir replaces
        // shapeIndex + 6 when altFrame is set.
        if (kind == 0 && Game.getBaseIndex() < 127) {
            int frameNum = shapeIndex + 6;
            int frameIdx = altFrame ? frameDir : frameNum;
            Game.buttonSprites[10].paintFrame(Screen.graphics, frameIdx, x, y, 0);
        }
    }

    void drawShadow(int x, int y, int depth) {
        // Nothing is drawn without a target or with a negative animIndex. The scale is driverSkill
        // * depth, and the y offset is targetY scaled by depth over FIXED_ONE * driverSkill; for
        // example targetY 20, depth FIXED_ONE and driverSkill 2 give an offset of 10.
        if (animIndex < 0 || !hasTarget) {
            return;
        }
        Game.advanceAnimation(animIndex,
                driverSkill * depth,
                x,
                y + targetY * depth / (Screen.FIXED_ONE * driverSkill)
        , 0, actionTimer,
                actionParam);
    }

    void drawByState(int x, int y, int depth) {
        boolean drawVehicle;
        int frame;
        // blockCount picks one of three bands. Above hintLengthHigh it uses frames 1 and 9;
        // between the two thresholds it uses locked frames 16 and 17 or a fading light frame; at
        // hintLengthLow or below it uses frames 16 and 17 with frameDir 13 or 12, and the sign of
        // collisionTimer picks the side.
        if (blockCount > Actor2.hintLengthHigh) {
            if (collisionTimer < 0) {
                frameDir = 2;
                frame = 1;
                drawVehicle = true;
            } else {
                frameDir = 10;
                frame = 9;
                drawVehicle = true;
            }
        } else if (blockCount > Actor2.hintLengthLow) {
            if (Game.isLocked(Game.ballType)) {
                if (collisionTimer < 0) {
                    frameDir = 2;
                    frame = 16;
                    drawVehicle = true;
                } else {
                    frameDir = 10;
                    frame = 17;
                    drawVehicle = true;
                }
            } else {
                // An unlocked vehicle in the middle band does not draw its body; its light frame
                // depends on whether the spec's column 5 is 1.
                if (collisionTimer < 0) {
                    frame = Game.carSpecs[animState][5] == 1 ? 17 : 0;
                    frameDir = 2;
                } else {
                    frame = Game.carSpecs[animState][5] == 1 ? 18 : 2;
                    frameDir = 10;
                }
                drawVehicle = false;
            }
        } else if (Game.isLocked(Game.ballType)) {
            if (collisionTimer < 0) {
                frameDir = 13;
                frame = 16;
                drawVehicle = true;
            } else {
                frameDir = 12;
                frame = 17;
                drawVehicle = true;
            }
        } else if (collisionTimer < 0) {
            frameDir = 12;
            frame = 17;
            drawVehicle = true;
        } else {
            frameDir = 13;
            frame = 16;
            drawVehicle = true;
        }
        if (drawVehicle) {
            if (kind == 0) {
                drawVehicle(x, y, frame, depth);
            } else if (kind == 3) {
                draw(x, y, depth);
            } else {
                // Rebuilds the frameTable code by hand: frames 16 and 17 set bit 2 and frames 17
                // and 9 set bit 1, so 17 gives 3, 16 gives 2, 9 gives 1 and 1 gives 0, always
                // drawn on sprite frame 5.
                int mask = frame == 17 || frame == 16 ? 2 : 0;
                int mask2 = frame == 17 || frame == 9 ? mask | 1 : mask;
                int spriteIdx = Game.carSpecs[animState][1];
                Game.drawButton(Game.buttonSprites[spriteIdx], 5, depth, x, y, mask2, speedFactor);
            }
        } else {
            // The fade runs as hintLengthHigh - blockCount out of hintLengthHigh - hintLengthLow;
            // for example thresholds 20 and 10 with blockCount 15 give 5 of 10.
            drawFrameProgress(lightSprite, frame, x, y, 0, Actor2.hintLengthHigh - blockCount, Actor2.hintLengthHigh
                    - Actor2.hintLengthLow);
        }
    }

    void drawStatus(int x, int y, int depth) {
        // Sound 21 starts only when neither channel 1 nor channel 2 is already playing it, so
        // calling this every frame does not restart the sound.
        if (Game.gameState == 84 && animState == 3 && Settings.soundOnChannel(1) != 21
                && Settings.soundOnChannel(2) != 21) {
            SoundSystem.play(21, 1, 1);
        }
        draw(x, y, depth);
        if (state == 2 || state == 4 || Game.gameOver || Game.animFrame2 == 2) {
            return;
        }
        // In modes 4 and 18 (the latter only while ahead) a bar shows speed as a percentage of the
        // stat for Game.animDelay, and a tuned car's icon is raised by 5 more pixels.
        if (Game.animFrame2 == 4 || (Game.animFrame2 == 18 && ahead)) {
            int statValue = Game.statsL[Game.animDelay];
            drawGaugeBar(x, y - depth / 100, getSpeed() * 100 / statValue, depth, true);
            if (isTuned) {
                carSprite.paintFrame(Screen.graphics, 39, x - 1, y - 15 - depth / 100, 0);
            }
            return;
        }
        if (isTuned) {
            carSprite.paintFrame(Screen.graphics, 39, x - 1, y - 10 - depth / 100, 0);
            return;
        }
        // Modes 9 and 18 in a special race show icon 41; modes 7, 16 and game state 88 show icon
        // 38; any other mode shows a lap icon.
        if ((Game.animFrame2 != 9 && (Game.animFrame2 != 18 || !inSpecialRace))) {
            if (Game.animFrame2 != 7 && Game.animFrame2 != 16 && Game.gameState != 88) {
                int length = Game.nextTable[Game.animDelay].length;

                // The lap icon appears only while lapIndex is inside Game.nextTable for the
                // current delay. Its base frame is 77 when the player's rank distance to this car
                // exceeds 4096 and 32 otherwise, so lap 2 up close draws frame 33.
                if (lapIndex < length) {
                    int baseFrame;
                    if (Screen.magnitude(Game.player.rankAgainst(this)) > 4096) {
                        baseFrame = 77;
                    } else {
                        baseFrame = 32;
                    }
                    carSprite.paintFrame(Screen.graphics, baseFrame + lap - 1, x - 1, y - 10 - depth / 100, 0);
                }
                return;
            }
            carSprite.paintFrame(Screen.graphics, 38, x - 1, y - 10 - depth / 100, 0);
            return;
        }
        carSprite.paintFrame(Screen.graphics, 41, x - 1, y - 10 - depth / 100, 0);
    }

    void drawAll(int x, int y, int depth) {
        boolean defaultFlag = false;
        // Game.pausedMs holds the start time, and at the end the time this call took.
        Game.pausedMs = System.currentTimeMillis();
        if (cooldown > 0) {
            drawFrameProgress(Game.buttonSprites[effectKind], effectIndex, effectX + x, y, 0, Actor2.hintPause9 - cooldown, Actor2.hintPause9);
        }
        int baseY = speedLimit + y;
        if (altFrame) {
            drawByState(x, baseY, Screen.FIXED_ONE);
        } else {
            int frame = shapeIndex + 5;
            // The bonus frame swap applies only to locked types: frame 5 becomes 17 while
            // bonusTimer is positive, and any other frame ends the bonus.
            if (Game.isLocked(Game.ballType) && bonusActive) {
                if (frame == 5) {
                    if (bonusTimer > 0) {
                        frame = 17;
                    }
                } else {
                    bonusTimer = 0;
                    bonusActive = false;
                }
            }
            // Set when speed is above 20 whole units and at least one of these holds: delayTicks
            // not negative, tint 3, mode 1, a confirm request or Game.frameDelta.
            int showFlag = (Game.delayTicks < 0 && colorTint != 3 && mode != 1 && !Game.confirmRequested && !Game.frameDelta ? 0 : 1)
                    & (Screen.fromFixed(speed) > 20 ? 1 : 0);
            // Layer bit 8 is drawn before the body, so it lies behind the car, and only while the
            // car is on the ground.
            if (airTime == 0 && showFlag != 0) {
                drawLayers(8, 0, frame);
            }
            drawVehicle(x, baseY, frame, depth);
            if ((mode == 1 || mode == 0) && Game.countdown == 0) {
                drawLayers(32, speedLimit, frame);
            }
            int effectMask;
            if (airTime == 0 && isInDanger() && !Game.gameOver) {
                effectMask = 0 | 4;
                addEffect(Game.fallSpeed, Actor2.hintPause13, 1,
                        shapeIndex != 0 || bounceTimer > Actor2.hintPause10 - Actor2.hintPause11 ? true : defaultFlag);
                if (Game.gameState == 84) {

                }
            } else {
                effectMask = 0;
            }
            // The last layer pass always includes bit 0x80; it adds bit 4 when in danger and the
            // flag bit 1 when mode is above 2.
            drawLayers((mode > 2 ? effectMask | 1 : effectMask) | 0x80, speedLimit, frame);
        }
        render(x - shapeIndex * 17, baseY);
        Game.pausedMs = System.currentTimeMillis() - Game.pausedMs;
    }

    /**
     * Gets the exits at both ends of the segment. A newDir equal to an exit is kept; entering
     * against one end, where newDir + 2 mod 4 equals it, heads out through the other end. For
     * example exits 1 and 3 with newDir 3 give direction 3, flipped true, and axisIndex the right
     * tile.
     */
    void setOrientation(int newDir) {
        int leftExit = getOrientationExit(Game.leftTiles[lane2], lane2);
        int rightExit = getOrientationExit(Game.rightTiles[lane2], lane2);
        if (newDir == leftExit) {
            direction = newDir;
        } else if (newDir == rightExit) {
            direction = newDir;
        } else {
            // Exits whose sum is even lie on one axis; if newDir matches neither, nothing changes
            // here, not even flipped or axisIndex.
            if ((rightExit + leftExit) % 2 == 0) {
                return;
            }
        }
        if ((newDir + 2) % 4 == leftExit) {
            direction = rightExit;
        } else if ((newDir + 2) % 4 == rightExit) {
            direction = leftExit;
        }
        // Directions 0 and 3 count as flipped, which makes axisIndex the right tile and makes
        // initState and rankAgainst use mirrored lanes.
        if (direction == 0 || direction == 3) {
            flipped = true;
        } else {
            flipped = false;
        }
        if (flipped) {
            axisIndex = Game.rightTiles[lane2];
        } else {
            axisIndex = Game.leftTiles[lane2];
        }
        if (kind == 0) {
            Game.playerAxis = axisIndex;
        }
        setSteerMode(direction);
        offsetX = 0;
        moveDist = 0;
    }

    void drawLayers(int mask, int baseX, int frame) {
        // Each entry of sectorLayoutTable[frame] is one layer code, and the sprite's frame anchors
        // give that layer's x and y as a pair at indexes 2*layer and 2*layer+1.
        int spriteIdx = Game.carSpecs[animState][1];
        Sprite2 sprite = Game.buttonSprites[spriteIdx];
        if (frame >= sectorLayoutTable.length || sectorLayoutTable[frame] == null) {
            return;
        }
        int[] coords = sprite.getFrameAnchors(frame);
        // Nothing is drawn without anchors or in game states 45, 46, 47 and 49.
        if (coords == null || Game.gameState == 45 || Game.gameState == 46 || Game.gameState == 47 || Game.gameState == 49) {
            return;
        }
        for (int layer = 0; layer < sectorLayoutTable[frame].length; layer++) {
            int ox = coords[layer << 1];
            int oy = coords[(layer << 1) + 1];
            int code = sectorLayoutTable[frame][layer];
            // Bit 0x40 of a code mirrors the layer, while the caller's mask chooses which effect
            // bits (1, 4, 8, 0x20) take part in this pass.
            boolean flipBit = (code & 0x40) != 0;
            int masked = code & mask;
            // Particles for every active lane slot
            if ((masked & 4) != 0) {
                for (int k2 = 0; k2 < 5; k2++) {
                    if (laneSpeeds[k2] > 0) {
                        // A fixed-point share of the slot used up; for example laneOffsets 10 and
                        // laneSpeeds 5 give half of FIXED_ONE. The size runs from hintWidthHalf
                        // toward hintWidthFull by this share, and ty follows ratio * (ratio -
                        // hintWidthHigh).
                        int ratio = Screen.toFixed(laneOffsets[k2] - laneSpeeds[k2]) / laneOffsets[k2];
                        int rot = 0;
                        int sz = Actor2.hintWidthHalf
                                + Screen.fromFixed((Actor2.hintWidthFull - Actor2.hintWidthHalf) * ratio
                                        * Screen.fromFixed(Screen.FIXED_ONE + Math.abs(Screen.sin(gapAhead - Game.stateIndex)) * 3));
                        int ty = -Screen.fromFixed(Screen.mul(Screen.div(Screen.mul(ratio, ratio - Actor2.hintWidthHigh), Screen.FIXED_ONE),
                                Actor2.hintCapacity) * -1);
                        // The x shift scales ty by sin over cos of Game.stateIndex, and only while
                        // delayTicks is negative.
                        if (Game.delayTicks < 0) {
                            rot = Screen.sin(Game.stateIndex) * ty / Screen.cos(Game.stateIndex);
                        }
                        Game.spawnParticle(3, sz, rot + (laneTimes[k2] + ox), ty + (laneScores[k2] + oy) + 8, 0, 0);
                    }
                }
            }
            if ((masked & 1) != 0) {
                int variant = 0;
                if (mode == 4) {
                    variant = 1;
                } else if (mode == 5) {
                    variant = 2;
                }
                flagSprite.setPalette(variant);
                // The flag runs a 14-frame cycle on Game.blinkTick; modes 4 and 5 pick palettes 1
                // and 2.
                flagSprite.paintAnimFrame(Screen.graphics, 0, Game.blinkTick % 14, apexSpeed + ox, brakeDistance + oy, flipBit ? 1 : 0);
            }
            // Bit 8 fills two triangles that spread from a narrow top at yPos down to row 240,
            // drawn only at 50 scaled speed units or more.
            if ((masked & 8) != 0 && Game.toScaledUnits(speed) >= 50) {
                int shift;
                if (shapeIndex != 0) {
                    // With a shape the base leans by (ox*8 + accelX*2) >> 6, so ox 16 and accelX
                    // 32 give 3; without one it leans 8 toward the anchor's side.
                    shift = (ox << 3) + (Game.accelX << 1) >> 6;
                } else {
                    shift = ox > 0 ? 8 : -8;
                }
                Screen.graphics.setColor(3092266);

                int xPos;
                new StringBuffer().append("spritesprite  ").append(spriteIdx).toString();
                // The top x is adjusted for each sprite when frames 1, 5 and 9 put the anchor in
                // set screen ranges; sprites 17 and 18 share one adjustment.
                if (spriteIdx == 15) {
                    if (frame == 1 && apexSpeed + ox < 230) {
                        xPos = apexSpeed + ox - 25;
                    } else if (frame == 1 && apexSpeed + ox > 255) {
                        xPos = apexSpeed + ox - 95;
                    } else if (frame == 5 && apexSpeed + ox > 200) {
                        xPos = apexSpeed + ox + 10;
                    } else if (frame == 5 && apexSpeed + ox < 200) {
                        xPos = apexSpeed + ox - 10;
                    } else if (frame == 9 && apexSpeed + ox > 170) {
                        xPos = apexSpeed + ox + 25;
                    } else if (frame == 9 && apexSpeed + ox < 145) {
                        xPos = apexSpeed + ox + 95;
                    } else {
                        xPos = apexSpeed + ox;
                    }
                } else if (spriteIdx != 17 && spriteIdx != 18) {
                    if (spriteIdx == 19) {
                        if (frame == 1 && apexSpeed + ox < 230 && apexSpeed + ox > 200) {
                            xPos = apexSpeed + ox - 25;
                        } else if (frame == 5 && apexSpeed + ox > 200) {
                            xPos = apexSpeed + ox + 5;
                        } else if (frame == 5 && apexSpeed + ox < 200) {
                            xPos = apexSpeed + ox - 5;
                        } else if (frame == 9 && apexSpeed + ox > 170 && apexSpeed + ox < 200) {
                            xPos = apexSpeed + ox + 25;
                        } else {
                            xPos = apexSpeed + ox;
                        }
                    } else if (spriteIdx == 23) {
                        if (frame == 1 && apexSpeed + ox < 250 && apexSpeed + ox > 220) {
                            xPos = apexSpeed + ox - 80;
                        } else if (frame == 5 && apexSpeed + ox > 200) {
                            xPos = apexSpeed + ox + 20;
                        } else if (frame == 5 && apexSpeed + ox < 200) {
                            xPos = apexSpeed + ox - 20;
                        } else if (frame == 9 && apexSpeed + ox < 180 && apexSpeed + ox > 150) {
                            xPos = apexSpeed + ox + 80;
                        } else {
                            xPos = apexSpeed + ox;
                        }
                    } else if (spriteIdx == 16) {
                        if (frame == 1 && apexSpeed + ox < 250 && apexSpeed + ox > 220) {
                            xPos = apexSpeed + ox - 75;
                        } else if (frame == 5 && apexSpeed + ox > 200) {
                            xPos = apexSpeed + ox + 2;
                        } else if (frame == 5 && apexSpeed + ox < 200) {
                            xPos = apexSpeed + ox - 2;
                        } else if (frame == 9 && apexSpeed + ox < 180 && apexSpeed + ox > 150) {
                            xPos = apexSpeed + ox + 75;
                        } else {
                            xPos = apexSpeed + ox;
                        }
                    } else if (spriteIdx == 25) {
                        if (frame == 1 && apexSpeed + ox < 240 && apexSpeed + ox > 210) {
                            xPos = apexSpeed + ox - 60;
                        } else if (frame == 1 && apexSpeed + ox > 260) {
                            xPos = apexSpeed + ox - 365;
                        } else if (frame == 5 && apexSpeed + ox > 200) {
                            xPos = apexSpeed + ox + 2;
                        } else if (frame == 5 && apexSpeed + ox < 200) {
                            xPos = apexSpeed + ox - 2;
                        } else if (frame == 9 && apexSpeed + ox < 190 && apexSpeed + ox > 160) {
                            xPos = apexSpeed + ox + 60;
                        } else if (frame == 9 && apexSpeed + ox < 140) {
                            xPos = apexSpeed + ox + 365;
                        } else {
                            xPos = apexSpeed + ox;
                        }
                    } else if (spriteIdx == 22) {
                        if (frame == 1 && apexSpeed + ox < 240 && apexSpeed + ox > 210) {
                            xPos = apexSpeed + ox - 70;
                        } else if (frame == 1 && apexSpeed + ox > 260) {
                            xPos = apexSpeed + ox - 365;
                        } else if (frame == 5 && apexSpeed + ox > 200) {
                            xPos = apexSpeed + ox + 2;
                        } else if (frame == 5 && apexSpeed + ox < 200) {
                            xPos = apexSpeed + ox - 2;
                        } else if (frame == 9 && apexSpeed + ox < 190 && apexSpeed + ox > 160) {
                            xPos = apexSpeed + ox + 70;
                        } else if (frame == 9 && apexSpeed + ox < 140) {
                            xPos = apexSpeed + ox + 365;
                        } else {
                            xPos = apexSpeed + ox;
                        }
                    } else if (spriteIdx == 20) {
                        if (frame == 1 && apexSpeed + ox < 250 && apexSpeed + ox > 220) {
                            xPos = apexSpeed + ox - 75;
                        } else if (frame == 5 && apexSpeed + ox > 200) {
                            xPos = apexSpeed + ox + 5;
                        } else if (frame == 5 && apexSpeed + ox < 200) {
                            xPos = apexSpeed + ox - 5;
                        } else if (frame == 9 && apexSpeed + ox < 180 && apexSpeed + ox > 150) {
                            xPos = apexSpeed + ox + 75;
                        } else {
                            xPos = apexSpeed + ox;
                        }
                    } else if (spriteIdx == 21) {
                        if (frame == 1 && apexSpeed + ox < 250 && apexSpeed + ox > 220) {
                            xPos = apexSpeed + ox - 80;
                        } else if (frame == 1 && apexSpeed + ox > 265) {
                            xPos = apexSpeed + ox - 365;
                        } else if (frame == 5 && apexSpeed + ox > 200) {
                            xPos = apexSpeed + ox + 12;
                        } else if (frame == 5 && apexSpeed + ox < 200) {
                            xPos = apexSpeed + ox - 12;
                        } else if (frame == 9 && apexSpeed + ox < 180 && apexSpeed + ox > 150) {
                            xPos = apexSpeed + ox + 80;
                        } else if (frame == 9 && apexSpeed + ox < 135) {
                            xPos = apexSpeed + ox + 365;
                        } else {
                            xPos = apexSpeed + ox;
                        }
                    } else {
                        xPos = apexSpeed + ox;
                    }
                } else if (frame == 1 && apexSpeed + ox < 240 && apexSpeed + ox > 220) {
                    xPos = apexSpeed + ox - 37;
                } else if (frame == 5 && apexSpeed + ox > 200) {
                    xPos = apexSpeed + ox + 13;
                } else if (frame == 5 && apexSpeed + ox < 200) {
                    xPos = apexSpeed + ox - 13;
                } else if (frame == 9 && apexSpeed + ox < 180 && apexSpeed + ox > 160) {
                    xPos = apexSpeed + ox + 37;
                } else {
                    xPos = apexSpeed + ox;
                }
                int yPos;
                // Sprites 21 and 15 start the triangles 20 pixels above the anchor; all others
                // start 15 above.
                if (spriteIdx != 21 && spriteIdx != 15) {
                    yPos = brakeDistance + oy - 15;
                } else {
                    yPos = brakeDistance + oy - 20;
                }
                new StringBuffer().append("carFramecarFramecarFrame  ").append(frame).toString();
                new StringBuffer().append("lineXlineXlineXlineXlineflagsflagsflags ========   ").append(masked).toString();
                new StringBuffer().append("lineXlineXlineXlineXlineXXXXXXXXXXXXXXXXXXXXXXXXXX ========   ").append(ox).toString();
                new StringBuffer().append("lineXlineXlineXlineXlineXXXXXXXXXXXXXXXXXXXXXXXXXXYYYYYYY ========   ").append(oy).toString();

                Screen.fillTriangle(Screen.graphics, xPos - 3, yPos, xPos + 3, yPos, xPos - 5 + shift, 240);
                Screen.fillTriangle(Screen.graphics, xPos - 5 + shift, 240, xPos + 3, yPos, xPos + 5 + shift, 240);
            }
            // Bit 0x20 spawns a kind-6 particle at the anchor; its last argument is 1 only in mode
            // 0.
            if ((masked & 0x20) != 0) {
                if (mode == 0) {
                    Game.spawnParticle(6, Screen.toFixed(1), apexSpeed + ox, brakeDistance + oy + Config.offsetY, flipBit ? 1 : 0, 1);
                } else {
                    Game.spawnParticle(6, Screen.toFixed(1), apexSpeed + ox, brakeDistance + oy + Config.offsetY, flipBit ? 1 : 0, 0);
                }
            }
        }
    }
}
