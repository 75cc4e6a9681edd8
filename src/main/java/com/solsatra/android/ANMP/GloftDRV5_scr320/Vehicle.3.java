/*
 * Holds one car's track state (position, lane, speed, steering step, cooldowns) and draws it with
 * its sprites and effect overlays. Each update, updateSteer turns the shared static slide
 * velocity, or the death phase, into a facing step. updateMotion runs cooldowns and slowing.
 * drawCar and drawPlayerCar pick a body frame from the car's angle to the camera, then add sparks,
 * shadows and panels, with drawSparks covering per-point flames and smoke. The exit helpers scan a
 * four-sided intersection table, and mirror reverses one track's segment tables in place. Static
 * fields are shared by every instance, so per-car methods read and write common steering and
 * particle state.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr320;

final class Vehicle implements GameConstants {

    /**
     * Shared by all vehicles; drawSparks sets bodySprite's palette and draws flame cells from it
     * when mask bit 1 is active, so it must be set before that call.
     */
    static SpriteRenderer altSprite2 = null, bodySprite = null;
    int carId;
    /**
     * Parallel to speedSteps: interpolateCurve reads curveOutput[i] as the output of the step
     * whose threshold is speedSteps[i], so both need the same length.
     */
    int[] curveOutput;
    /**
     * Read at 6 + facing and 6 - facing as front and back extents, so it must cover index 6 plus
     * or minus every facing value used.
     */
    short[] laneLengths;
    int moveState;
    int speed;
    int[] speedSteps;
    int baseY;
    int posX;
    int posY;
    int actionCooldown;
    boolean mirrored;
    boolean blocked2;
    /**
     * Steering step; updateSteer clamps it to -4..4 on its normal paths, and it also selects the
     * shadow frame as facing + 6.
     */
    int facing;
    int heading;
    int segmentIndex;
    int posX2;
    int trackId;
    int direction;
    int lane;
    int kind;
    int altSprite = 0;

    int posY2, pixelY;
    boolean atEnd;
    private int slideState;
    private int slideDirection;
    private int lateralVel;
    private int steerSpeed;

    private boolean dead;

    /**
     * Static, so one value drives every car's steering; updateSteer mirrors a local copy of it
     * for reversing cars and leaves the field's sign alone.
     */
    private static int slideVelocity;
    private static int maxSteer;
    private static int slideMidLimit;
    private static int slideMaxLimit;

    private static boolean forceRedraw;

    /**
     * Holds a forced facing value, walked toward the computed facing one step per update.
     */
    private static int lastHitStamp;

    static Vehicle player;

    private int animOffsetX;
    private int animOffsetY;
    private int animId;
    private int animFrame2;
    private int animSpeed;
    private int animFrame;
    private boolean animHasOffset;
    /**
     * Indexed by body frame (0..17); its value is ORed into the draw flags when a car is drawn
     * with its own sprite.
     */
    private static int[] cooldownTable = {0, 0, 0, 0, 0, 0,
        1, 1, 1, 1, 1,
        0, 0, 0,
        1, 1,
        2, 3
    };

    static boolean hornPlayed = false;

    private boolean frozen;
    /**
     * Five particle slots shared by all cars: counters is remaining life, lifeTable total life,
     * and pathIds and pathTimes are the X and Y bases drawSparks draws each puff from.
     */
    private static int[] counters = new int[5], lifeTable = new int[5], pathIds = new int[5], pathTimes = new int[5];

    /**
     * Works out facing for this update. Normally it converts the slide velocity into a target of
     * up to two steps, limits the change to one step from the current facing, clamps to ±4 (less
     * under forceRedraw), then applies any pending lastHitStamp. Example: slideVelocity equal to
     * slideMidLimit gives dx = -1; with facing 1 the one-step rule makes dx 0.
     */
    private void updateSteer() {
        int limit = 0;
        int dx = 0;
        if (GameScreen.disabled) {
            // With a bonus active and speed below 10 distance units, facing is left unchanged.
            if (!GameScreen.bonusActive || GameScreen.toDistanceUnits(speed) >= 10) {
                // hornPlayed is static and only set here, so the sound plays once until something
                // clears the flag.
                if (!hornPlayed) {
                    hornPlayed = true;
                    SoundManager.play(24, 1, 1);
                }
                facing = -4;
            }
        } else {
            // Death phases 1..6 replace player steering with a scripted sway.
            if (deathPhase <= 0 || deathPhase >= 7) {
                if (slideState != 0) {
                    // A slide adds one step against its direction only while lateralVel is
                    // nonzero.
                    dx -= (lateralVel == 0 ? 0 : slideDirection);
                }
                int slide = speed < 0 ? -slideVelocity : slideVelocity;
                // The max limit is tested before the mid limit so a large velocity gets two steps
                // rather than stopping at one; negative velocity steers positive and positive
                // steers negative.
                if (slide <= -slideMaxLimit) {
                    dx += 2;
                } else if (slide <= -slideMidLimit) {
                    dx++;
                } else if (slide >= slideMaxLimit) {
                    dx -= 2;
                } else if (slide >= slideMidLimit) {
                    dx--;
                }

                // steering changes by at most one step per update
                if (dx < facing) {
                    dx = (facing - 1);
                } else if (dx > facing) {
                    dx = (facing + 1);
                }
            } else {
                // Phases 1..6 give 1, 2, 3, 2, 1, 0; for example phase 5 gives 6 - 5 = 1.
                if (deathPhase > 3) {
                    dx = (6 - deathPhase);
                } else {
                    dx = deathPhase;
                }

            }
            if (dx != 0) {
                limit = 4;
                // At full slide in this mode, facing snaps straight to ±4 regardless of the clamp
                // below.
                if (GameScreen.activeIndex2 == 2 && GameLoop.absValue(slideVelocity) == maxSteer) {
                    if (dx > 0) {
                        facing = (limit);
                    } else {
                        facing = (-limit);
                    }
                } else {
                    int maxHalf = (limit);
                    // forceRedraw narrows the clamp to 3, and to 2 when moveState is 3 or more;
                    // for example dx 4 with moveState 3 becomes facing 2.
                    if (forceRedraw) {
                        maxHalf -= 1;
                        if (moveState >= 3) {
                            maxHalf -= 1;
                        }
                    }
                    if (dx >= maxHalf) {
                        dx = (maxHalf);
                    } else if (dx <= -maxHalf) {
                        dx = (-maxHalf);
                    }
                    facing = (dx);
                }
            } else {
                facing = (dx);
            }

            // -999 means no forced steering value is pending
            if (lastHitStamp != -999) {
                // While mirrored or blocked the stamp is held and imposed as is; otherwise it
                // moves one step toward the computed facing and overrides it, clearing once they
                // meet. Example: stamp 3 and computed facing 0 give stamp and facing 2.
                if (GameScreen.mirrored || GameScreen.blocked) {
                    facing = (lastHitStamp);
                } else if (lastHitStamp == facing) {
                    lastHitStamp = -999;
                } else {
                    if (lastHitStamp > facing) {
                        lastHitStamp -= 1;
                    } else {
                        ++lastHitStamp;
                    }
                    facing = (lastHitStamp);
                }
            }
        }
    }

    /**
     * Decides whether this car counts as ahead of v from posX2, pixelY and the lane extents chosen
     * by each car's facing. Equal posX2 always counts as ahead. When this car is further along, it
     * is ahead if it is higher on screen or its front reaches into v's back extent. Otherwise it
     * needs a larger pixelY or overlapping extents.
     */
    private boolean isAheadOf(Vehicle v) {
        boolean ahead = false;
        short frontLen = laneLengths[6 + facing];
        short backLen = laneLengths[6 - facing];
        short otherFront = v.laneLengths[6 + v.facing];
        short otherBack = v.laneLengths[6 - v.facing];
        int x = this.posX2;
        int otherX = v.posX2;
        if (x == otherX) {
            ahead = true;
        } else if (x > otherX) {
            if (this.pixelY < v.pixelY) {
                ahead = true;
            } else {
                if (x - frontLen < otherBack + otherX) {
                    ahead = true;
                }
            }
        } else if (this.pixelY > v.pixelY || x + backLen > otherX - otherFront) {
            ahead = true;
        }
        return ahead;
    }

    /**
     * Returns -1 unless collideWith(v, true) reports contact. A car with larger posX2 whose
     * mirrored flag differs from the player's gets 0, as does a car behind whose flag matches.
     * Every other contact gets 1.
     */
    private int compareRank(Vehicle v) {
        int rank = -1;
        if (this.collideWith(v, true)) {
            if (this.posX2 > v.posX2) {
                if (this.mirrored != GameScreen.player.mirrored) {
                    return 0;
                }
            } else if (this.mirrored == GameScreen.player.mirrored) {
                return 0;
            }
            rank = 1;
        }
        return rank;
    }

    /**
     * Draws a non-player car at screen x, y with scale size, picking the body frame and spark
     * frame from the angle between heading and the camera.
     */
    private void drawCar(int x, int y, int size) {
        int spriteIndex = GameScreen.carIds[carId][1];
        int angle = GameScreen.decodeBit(heading - GameScreen.camBaseX);
        // Only cars on the player's axis, same or opposite direction, get the lateral correction
        // below.
        if (direction == GameScreen.player.direction || direction == (GameScreen.player.direction + 2) % 4) {
            // dist is the lateral offset to the player and dist2 the absolute along-track gap;
            // their fixed ratio picks a shift of ±90 or ±260 to the angle.
            int dist = GameScreen.player.posX2 - posX2, dist2 = GameLoop.absValue(GameScreen.player.distanceTo(this));

            // Gaps of 0 or 1 skip the ratio, which also avoids dividing by zero.
            if (dist2 > 1) {
                dist = GameLoop.toFixed(dist);

                dist /= dist2;
                if (dist > 722 && dist < 15286) {
                    angle -= 90;
                }
                if (dist >= 15286) {
                    angle -= 260;
                }
                if (dist < -722 && dist > -15286) {
                    angle += 90;
                }
                if (dist <= -15286) {
                    angle += 260;
                }
            }
            angle = GameScreen.decodeBit(angle);
        }
        int frame;
        int sparkFrame;
        // Each angle band maps to a body frame, and to a spark frame where sparks show; -1 means
        // no sparks. A car heading the player's way uses frame 1 for the whole 255..595 band, so
        // frame 0 only appears for other directions.
        if (angle >= -95 && angle < 95) {
            sparkFrame = 5;
            frame = 5;
        } else if (angle >= 95 && angle < 255) {
            sparkFrame = 4;
            frame = 2;
        } else if ((direction == GameScreen.player.direction && angle >= 255 && angle < 595) || (angle >= 255 && angle < 425)) {
            sparkFrame = 1;
            frame = 1;
        } else if (angle >= 425 && angle < 595) {
            frame = 0;
            sparkFrame = -1;
        } else if (angle >= 595 && angle < 760) {
            frame = 11;
            sparkFrame = -1;
        } else if (angle >= 760 && angle < 850) {
            frame = 12;
            sparkFrame = -1;
        } else if (angle >= 850 && angle <= 1180 || angle >= -1180 && angle <= -850) {
            frame = 13;
            sparkFrame = -1;
        } else if (angle > -255 && angle < -95) {
            sparkFrame = 6;
            frame = 8;
        } else if (angle > -425 && angle <= -255) {
            sparkFrame = 9;
            frame = 9;
        } else if (angle > -595 && angle <= -425) {
            frame = 10;
            sparkFrame = -1;
        } else if (angle > -760 && angle <= -595) {
            frame = 15;
            sparkFrame = -1;
        } else if (angle > -850 && angle <= -760) {
            frame = 14;
            sparkFrame = -1;
        } else {
            frame = 5;
            sparkFrame = -1;
        }

        // This screen state and event force kind-1 cars to frame 13.
        if (kind == 1 && GameScreen.screenState == 88 && GameScreen.eventId == 45) {
            frame = 13;
            sparkFrame = -1;
        }

        int palette = this.altSprite;
        int flags;
        // Dead cars draw with flag 2. Frozen cars switch to sprite 9 frame 0 and use flag 1 when
        // the angle is below -100.
        if (dead) {
            flags = 2;
        } else if (this.frozen) {
            spriteIndex = 9;
            frame = 0;
            palette = 0;
            if (angle < -100) {
                palette = 0;
                flags = 1;
                spriteIndex = 9;
            } else {
                flags = 0;
            }
        } else {
            flags = 0;
        }
        // Table flags are added only while drawing the car's own sprite, so frozen cars drawn from
        // sprite 9 skip them.
        int drawFlags = spriteIndex == GameScreen.carIds[carId][1] ? flags | cooldownTable[frame] : flags;
        // Any exception from the draw is discarded so the rest of the overlay still runs.
        try {
            GameScreen.drawSpriteClipped(GameScreen.sprites[spriteIndex], frame, size, x, y, drawFlags, palette);
        } catch (Exception e) {
        }

        if (this.kind != 3 && (this.moveState == 3 || this.moveState == 1)
                && sparkFrame != -1 && sparkFrame >= 0 && sparkFrame < frameTable.length && frameTable[sparkFrame] != null) {
            for (int point = 0; point < frameTable[sparkFrame].length; point++) {
                int pointFlags = frameTable[sparkFrame][point];
                int playerSprite = GameScreen.carIds[GameScreen.player.carId][1];
                // Spark points come from the player's sprite, as x, y pairs at index point*2; for
                // example point 2 reads offsets[4] and offsets[5].
                int[] offsets = GameScreen.sprites[playerSprite].collectFrameIndices(sparkFrame);
                if (offsets != null) {
                    int offX = offsets[point << 1];
                    int offY = offsets[(point << 1) + 1];
                    int sparkPalette = (this.moveState == 4) ? 1 : ((this.moveState == 5) ? 2 : 0);
                    // Bit 2 draws a spark cycling through sprites 21..25 with frameCounter2 in
                    // moveState 3, and bit 32 draws sprite 6 in moveState 1.
                    if (this.moveState == 3 && (pointFlags & 2) != 0) {
                        GameScreen.drawSprite((GameScreen.frameCounter2 % 5) + 21, size, x + GameLoop.fixedRound(offX * size), y + GameLoop.fixedRound(offY * size), 0, sparkPalette);
                    }
                    if (this.moveState == 1 && (pointFlags & 32) != 0) {
                        GameScreen.drawSprite(6, size, x + GameLoop.fixedRound(offX * size), y + GameLoop.fixedRound(offY * size), 0, 0);
                    }
                }
            }
        }
        if (this.animId >= 0 && this.animHasOffset) {
            GameScreen.drawAnimFrame(this.animId, this.animOffsetX * size, x, y + this.animOffsetY * size / (GameLoop.FIXED_ONE * this.animOffsetX), 0, this.animFrame2, this.animSpeed);
        }
    }

    /**
     * Scans the four sides of an intersection for the circuit and returns its side, or -1 when
     * none matches. The do-while increments side once more after the match, hence side - 1.
     * Example: circuit on side 2 leaves side 3, so the result is 2.
     */
    static int findExitIndex(int intersection, int circuit) {
        int side = 0;
        int connected;
        do {
            connected = GameScreen.circuitSides[intersection][side];
        } while (++side < 4 && connected != circuit);
        int exit;
        if (connected == circuit) {
            exit = side - 1;
        } else {
            new StringBuffer().append("ERROR getOrientationExit: intersection(").append(intersection).append(") is not connected to the circuit(").append(circuit).append(")");
            exit = -1;
        }
        return exit;
    }

    /**
     * Draws the player's car. A shadow is drawn first when the segment is visible, the car is kind
     * 0 and ambient light is under 127. The body follows with the player's palette, forced to
     * frame 5 in screen state 72, then hint panels in state 84 and the effect and trail overlays.
     */
    private void drawPlayerCar(int x, int y, int frame, int size) {
        int spriteIndex = GameScreen.carIds[GameScreen.player.carId][1];
        SpriteRenderer sprite = GameScreen.sprites[spriteIndex];
        if (!GameScreen.isSegmentHidden(trackId, segmentIndex)) {
            int shadowX = this.posX;
            int shadowY = this.posY2;
            if (kind == 0 && GameScreen.getAmbientLevel() < 127) {
                int facingFrame = facing + 6;
                // At the end the shadow follows animFrame; otherwise it follows facing + 6.
                int shadowFrame = atEnd ? animFrame : facingFrame;
                GameScreen.sprites[10].drawFrame(GameLoop.graphics, shadowFrame, shadowX, shadowY, 0);
            }
        }
        sprite.setCurrentPalette(GameScreen.player.altSprite);
        if (GameScreen.screenState == 72) {
            frame = 5;
        }
        GameScreen.drawSpriteClipped(sprite, frame, size, x, y, cooldownTable[frame], GameScreen.player.altSprite);
        if (GameScreen.screenState == 84 && GameScreen.activeIndex2 == -1) {
            if (GameScreen.hintPending && GameScreen.hintDelay <= 0) {
                GameScreen.hintBox.setFrame(0, 5, 5, 5, 2);
                GameScreen.hintBox.drawPanel(GameLoop.graphics, GameScreen.sprites[40], 28, 29, 80, 220, 0, 48, 0, 0, true);
                GameScreen.hintBox.finishPanel();
            }
            if (GameScreen.hintDelay <= 0 && GameScreen.activeDialog == null) {
                GameScreen.hintBox.drawPanel(GameLoop.graphics, GameScreen.sprites[40], 30, 31, 30, 210, 2, -2, 0, 0, true);
            }
        }
        // The effect is anchored beside the car only on its first tick (timer 0), and the trail
        // only while trailY is 0; after that they run from that anchor.
        if (GameScreen.effectTimer < 4000) {
            if (GameScreen.effectTimer == 0) {
                GameScreen.effectX = x - 20;
                GameScreen.effectY = y - 40;
            }
            GameScreen.updateEffect();
        }
        if (GameScreen.trailTimer < 4000) {
            if (GameScreen.trailY == 0) {
                GameScreen.trailX = x - 20;
                GameScreen.trailY = y - 40;
            }
            GameScreen.updateTrail();
        }
    }

    /**
     * Looks for an exit only when the reverse side, (direction + 2) % 4, is not walkable. It
     * starts at a random side and checks all four in a cycle, for example 3, 0, 1, 2. A side is
     * taken when its circuit is not fromCircuit, the side is not walkable and the circuit's tile
     * is not solid. Otherwise it returns -1.
     */
    private int findFreeExit(int intersection, int fromCircuit) {
        boolean found = false;
        int exit;
        if (!GameScreen.isWalkable(intersection, (direction + 2) % 4)) {
            int side = GameLoop.randomRange(0, 4);
            int tries = 0;
            for (; tries < 4; ) {
                int circuit = GameScreen.circuitSides[intersection][side];
                if (fromCircuit != circuit
                        && !GameScreen.isWalkable(intersection, side)
                        && !GameScreen.isTileSolid(circuit)) {
                    found = true;
                    break;
                }
                side++;
                side %= 4;
                tries++;
            }
            if (found) {
                exit = side;
            } else {
                exit = -1;
            }
        } else {
            exit = -1;
        }
        return exit;
    }

    /**
     * Shift binds looser than minus, so this is ((x1 - x2) << 11) + (y1 - y2). Example: x
     * difference 2 and y difference 5 give 4096 + 5 = 4101. A y difference of 2048 or more, or
     * below 0, spills into the x bits.
     */
    private static int packPosition(int x1, int y1, int x2, int y2) {
        return (x1 - x2 << 11) + y1 - y2;
    }

    /**
     * For each attachment point of frame, the point's flags from frameTable are ANDed with mask to
     * choose effects: bit 64 flips, bit 4 smoke puffs, bit 1 flames and bit 32 sprite 6. Nothing
     * is drawn in screen states 45, 46, 47 and 49.
     */
    private void drawSparks(int mask, int frame) {
        int spriteIndex = GameScreen.carIds[carId][1];
        SpriteRenderer sprite = GameScreen.sprites[spriteIndex];
        if (frame < frameTable.length && frameTable[frame] != null) {
            int[] offsets = sprite.collectFrameIndices(frame);
            if (offsets != null && GameScreen.screenState != 45 && GameScreen.screenState != 46 && GameScreen.screenState != 47 && GameScreen.screenState != 49) {
                for (int point = 0; point < frameTable[frame].length; point++) {
                    int offX = offsets[point << 1];
                    int offY = offsets[(point << 1) + 1];
                    int pointFlags = frameTable[frame][point];
                    int flip;
                    if ((pointFlags & 64) != 0) {
                        flip = 1;
                    } else {
                        flip = 0;
                    }
                    int active = pointFlags & mask;
                    if ((active & 4) != 0) {
                        for (int i = 0; i < 5; i++) {
                            if (counters[i] > 0) {
                                // Fraction of life elapsed, in fixed point; for example life 10
                                // with 4 left gives toFixed(6) / 10, six tenths.
                                int progress = GameLoop.toFixed(lifeTable[i] - counters[i]) / lifeTable[i];
                                int offsetX = 0;
                                // Scale grows from regionStart toward regionEnd with progress,
                                // boosted by up to four times through |cos(steerSpeed -
                                // cameraAngle)| * 3 + 1.
                                int scale = GameConstants.regionStart + GameLoop.fixedRound((GameConstants.regionEnd - GameConstants.regionStart) * progress
                                        * GameLoop.fixedRound(GameLoop.FIXED_ONE + Math.abs(GameLoop.cosOf(steerSpeed - GameScreen.cameraAngle)) * 3));
                                int fadeA = GameConstants.fadeBaseA;
                                int fadeB = GameConstants.fadeBaseB;
                                // Vertical drift is a parabola in progress shaped by fadeBaseA and
                                // fadeBaseB.
                                int offsetY = -GameLoop.fixedRound(-GameLoop.fixedMultiply(GameLoop.fixedDivide(GameLoop.fixedMultiply(progress, progress - fadeA), GameLoop.FIXED_ONE), fadeB));
                                if (GameScreen.activeIndex2 < 0) {
                                    // Outside the active mode the rise is slanted by cos/sin of
                                    // the camera angle so puffs follow the view.
                                    offsetX = GameLoop.cosOf(GameScreen.cameraAngle) * offsetY / GameLoop.sinOf(GameScreen.cameraAngle);
                                }
                                GameScreen.drawSprite(3, scale, offsetX + (pathIds[i] + offX), offsetY + (pathTimes[i] + offY) + 8, 0, 0);
                            }
                        }
                    }
                    if ((active & 1) != 0) {
                        int palette = 0;
                        // Flames use palette 1 in moveState 4, palette 2 in moveState 5 and
                        // palette 0 otherwise, cycling 14 cells with frameCounter2.
                        if (moveState == 4) {
                            palette = 1;
                        } else if (moveState == 5) {
                            palette = 2;
                        }
                        bodySprite.setCurrentPalette(palette);
                        bodySprite.drawCellFlipped(GameLoop.graphics, 0, GameScreen.frameCounter2 % 14, posX + offX, posY + offY, flip);
                    }
                    if ((active & 8) != 0 && GameScreen.toDistanceUnits(speed) >= 50) {
                        GameLoop.graphics.setColor(0x2F2F2A);
                    }
                    if ((active & 32) != 0) {
                        if (moveState == 0) {
                            GameScreen.drawSprite(6, GameLoop.toFixed(1), posX + offX, posY + offY, flip, 1);
                        } else {
                            GameScreen.drawSprite(6, GameLoop.toFixed(1), posX + offX, posY + offY, flip, 0);
                        }
                    }
                }
            }

        }

    }

    /**
     * Scans the sides like findExitIndex but decodes stored values above 128 (except 255) as 254 -
     * value. For example, a stored 200 becomes 54. It returns true only when the circuit matched
     * through that reversed encoding, and false when no side matches.
     */
    static boolean isExitValid(int intersection, int circuit) {
        int side = 0;
        int connected;
        boolean reversed;
        do {
            connected = GameScreen.circuitSides[intersection][side];
            if (connected > 128 && connected != 255) {
                connected = 254 - connected;
                reversed = true;
            } else {
                reversed = false;
            }
        } while (++side < 4 && connected != circuit);

        if (connected != circuit) {
            new StringBuffer().append("ERROR getOrientationExit: intersection(").append(intersection)
                    .append(") is not connected to the circuit(").append(circuit).append(")");
            reversed = false;
        }

        return reversed;
    }

    /**
     * Sums curveOutput scaled by (100 - percent)% over steps below the threshold toFixed(100) * 10
     * / 36. At the first step at or above it, only the share (threshold - previous step) / (step -
     * previous step) of that step's output is added. Example: percent 25 scales every term by
     * 75/100. The sum times 1000 goes through fixedRound.
     */
    final int interpolateCurve(int percent) {
        int total = 0;
        int i = 0;

        for (; i < speedSteps.length; i++) {
            if (speedSteps[i] >= GameLoop.toFixed(100) * 10 / 36) {
                total += curveOutput[i] * (100 - percent) / 100 * (GameLoop.toFixed(100) * 10 / 36 - speedSteps[i - 1]) / (speedSteps[i] - speedSteps[i - 1]);
                break;
            }

            total += curveOutput[i] * (100 - percent) / 100;
        }

        return GameLoop.fixedRound(total * 1000);
    }

    /**
     * Does nothing while activeIndex2 is 0 or more. At the end, the cooldown counts down and
     * clears blocked2 at zero, and kind 0 sheds speed toward 0 by a share that grows with dt,
     * capped at FIXED_ONE. Otherwise an expiring cooldown clears blocked2 and resets slideState
     * for kind other than 0.
     */
    final void updateMotion(int dt) {
        if (GameScreen.activeIndex2 < 0) {
            if (this.atEnd) {
                if (this.actionCooldown > dt) {
                    this.actionCooldown -= dt;
                } else {
                    this.actionCooldown = 0;
                    this.blocked2 = false;
                }

                if (this.kind == 0) {
                    this.speed += GameLoop.fixedRound(GameLoop.minOf(GameLoop.maxOf((dt * 3) >> 1, 0), GameLoop.FIXED_ONE) * (0 - this.speed));

                    // Fires the layer flags once the car is slow, at base height, off cooldown and
                    // no event is running.
                    if (!GameScreen.eventRunning && this.speed < 11377
                            && (this.baseY == 0) && this.actionCooldown == 0 && !GameScreen.disabled) {
                        GameScreen.flagCount = Clock.stateEnd;
                        GameScreen.setLayerFlag(83, 84);
                    }
                }

                // When the player is more than 2048 behind, the end state is cleared.
                if (GameScreen.player.distanceTo(this) < -2048) {
                    this.blocked2 = false;
                    this.atEnd = false;
                }
            } else if (this.actionCooldown > 0) {
                this.actionCooldown -= dt;

                if (this.actionCooldown <= 0) {
                    this.blocked2 = false;

                    if (this.kind != 0) {
                        this.slideState = 0;
                    }
                }
            }
        }
    }

    /**
     * Reverses one track's segment tables so segment i takes old segment count - 1 - i with its
     * lateral values negated. The copies are taken first because the writes go back into the same
     * arrays. tileSolid is toggled and the XOR 2048 edits toggle bit 11, so a second call restores
     * those.
     */
    final void mirror() {
        short count = GameScreen.segmentLengths[this.trackId];
        short[] data = new short[count];
        short[] offsets = new short[count];
        short[] flags = new short[count];
        short[][] commands = new short[count][];
        short[][] pathLayers = new short[count][];

        short[] items = new short[count];

        GameScreen.tileSolid[this.trackId] = !GameScreen.tileSolid[this.trackId];
        for (int i = 0; i < count; ++i) {
            data[i] = (short) GameScreen.segmentData[GameScreen.segmentOffsets[this.trackId] + i];
            offsets[i] = (short) GameScreen.offsetsX[GameScreen.segmentOffsets[this.trackId] + i];
            flags[i] = (short) GameScreen.segmentFlags[GameScreen.segmentOffsets[this.trackId] + i];

            commands[i] = new short[GameScreen.frameCommandsA[this.trackId][i].length];
            System.arraycopy(GameScreen.frameCommandsA[this.trackId][i], 0, commands[i], 0, commands[i].length);

            pathLayers[i] = new short[GameScreen.altPathLayers[this.trackId][i].length];
            System.arraycopy(GameScreen.altPathLayers[this.trackId][i], 0, pathLayers[i], 0, pathLayers[i].length);

            items[i] = (short) GameScreen.itemIndexTable[this.trackId][i];
        }

        for (int i = 10; i < 10 + count; ++i) {
            // Segment cells start at index 10 of cellIndices.
            GameScreen.cellIndices[this.trackId][i] = ((short) (GameScreen.cellIndices[this.trackId][i] ^ 2048));
        }

        for (int i = 0; i < count; ++i) {
            // Example with count 3: new data[0] = -old data[2].
            GameScreen.segmentData[GameScreen.segmentOffsets[this.trackId] + i] = (byte) -data[count - i - 1];
            GameScreen.offsetsX[GameScreen.segmentOffsets[this.trackId] + i] = (byte) -offsets[count - i - 1];
            short flag = flags[count - i - 1];
            int side = flag & 0x00000003;
            // swap sides 1 and 2
            if (side == 1) {
                side = 2;
            } else if (side == 2) {
                side = 1;
            }

            // Bits 2-3 move to 4-5 and bits 4-5 to 2-3, and the low side code swaps 1 and 2.
            // Example: flag 6 gives 16 | 0 | 1 = 17.
            GameScreen.segmentFlags[GameScreen.segmentOffsets[this.trackId] + i]
                    = ((byte) ((flag & 0xC) << 2 | ((flag & 48) >> 2) | side));

            GameScreen.frameCommandsA[this.trackId][i] = new short[commands[count - i - 1].length];

            for (int k = 0; k < commands[count - i - 1].length; ++k) {
                GameScreen.frameCommandsA[this.trackId][i][k] = ((short) (commands[count - i - 1][k] ^ 2048));
            }

            GameScreen.altPathLayers[this.trackId][i] = new short[pathLayers[count - i - 1].length];

            for (int k = 0; k < pathLayers[count - i - 1].length; ++k) {
                GameScreen.altPathLayers[this.trackId][i][k] = ((short) (pathLayers[count - i - 1][k] ^ 2048));
            }

            short item = items[count - i - 1];
            GameScreen.itemIndexTable[this.trackId][i] = ((byte) (item & 0x000000FC | ((item & 0x00000001) << 1) | ((item & 0x00000002) >> 1)));
            GameScreen.itemIndexTable[this.trackId][i] = ((byte) item);

        }

    }

    /**
     * updateSteer reads it: phases 1..6 run the scripted sway, and 0 or 7 and above steer
     * normally.
     */
    public byte deathPhase;

}
