package com.solsatra.android.ANMP.GloftDRV5_scr854;

final class Racer implements GameConstants {
    private static int stepCount;
    static Racer player;
    static Sprite spriteRenderer = null;
    private static int[] frameTable = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 2, 3};
    private static int[] effectTimers = new int[5];
    private static int[] effectDurations = new int[5];
    private static int[] effectOffsetX = new int[5];
    private static int[] effectOffsetY = new int[5];
    int kind;
    int state;
    int[] speeds;
    int[] limits;
    short[] segmentLengths;
    int actionPhase;
    int speed;
    boolean drifting;
    int angleA;
    int angle;
    int angleB;
    int targetSpeed;
    public int[] routeChoices;
    boolean facingBack;
    boolean hitThisFrame;
    int frameIndex;
    int posX;
    int pendingTurn;
    boolean charging;
    int trackPos;
    int age;
    int screenX;
    int screenY;
    int baseY;
    boolean boosting;
    int stageIndex;
    private int labelScale;
    private int labelOffsetY;
    private int trackKind;
    private int aiPhase;
    private int labelPalette;
    private int chosenExit;
    private int recoverTimer;
    private int hitTimer;
    private int brakeFrame;
    boolean hasGem;
    private boolean atJunction;
    int actionCooldown;
    private boolean boosting2;
    private boolean hasLabel;
    int delay;
    private boolean braking;
    int trackIndex;
    int facing;
    int heading;
    int exitIndex = 0;
    int lapIndex = 1;
    private int invincibleTimer = 0;
    int kind2;

    private void decideTurn() {
        // The last positions of a circuit lie at circuitLength + 10. Four steps before the end, a
        // scripted exit that differs from the current facing makes the racer slow down ahead of
        // the turn.
        if (this.trackPos >= GameScreen.circuitLength[this.trackIndex] + 10 - 4 && this.routeChoices[this.invincibleTimer] < 5
                && this.routeChoices[this.invincibleTimer] != this.facing && !this.atJunction && GameScreen.mode != 16) {
            this.actionPhase = 1;
            // Multiplying by 10/36 divides by 3.6, the same scaling getSpeedAt applies to its 100
            // threshold.
            this.targetSpeed = GameLoop.toFixed(130) * 10 / 36;
            this.delay = 0;
        }

        if (this.trackPos >= GameScreen.circuitLength[this.trackIndex] + 10 - 3 && this.trackPos <= GameScreen.circuitLength[this.trackIndex] + 10) {
            // The exit is picked only once per junction. atJunction stays latched until trackPos
            // goes negative on the next circuit.
            if (!this.atJunction) {
                // invincibleTimer serves here as the cursor into routeChoices. Values below 5 are
                // scripted exits, and the value 4 wraps the script back to its first entry.
                if (this.routeChoices[this.invincibleTimer] < 5) {
                    this.chosenExit = this.routeChoices[this.invincibleTimer];
                    if (this.chosenExit == 4) {
                        this.invincibleTimer = 0;
                        this.chosenExit = this.routeChoices[this.invincibleTimer];
                    }

                    ++this.invincibleTimer;
                } else {
                    this.chosenExit = this.findFreeExit(this.heading, this.trackIndex);
                    // With no usable exit the racer turns round. It returns before latching
                    // atJunction, so the choice is retried later.
                    if (this.chosenExit == -1) {
                        this.reverseDirection();
                        return;
                    }
                }

                // This is a rounded-up step count: posX 0 gives 1, and posX equal to beatTicks
                // gives 2. beatTicks must not be zero.
                stepCount = (this.posX + GameScreen.beatTicks) / GameScreen.beatTicks;
                this.atJunction = true;
            }

            if (turnsLeft(this.facing, this.chosenExit)) {
                // hitTimer is driven toward -512 for a left turn and +512 for a right turn, and
                // pinned once it passes the limit.
                if (this.hitTimer > -512) {
                    this.adjustOffset(-512, 8192);
                } else {
                    this.hitTimer = -512;
                }
            } else if (turnsRight(this.facing, this.chosenExit)) {
                if (this.hitTimer < 512) {
                    this.adjustOffset(512, 8192);
                } else {
                    this.hitTimer = 512;
                }
            }
        } else if (this.trackPos < 0) {
            if (this.angleA < 0) {
                if (this.angleA < -16) {
                    this.adjustOffset(512, 6144);
                } else {
                    this.angle -= this.angleA;
                    this.angleA = 0;
                    this.angleB = 0;
                    this.actionPhase = 2;
                }
            }

            if (this.angleA > 0) {
                if (this.angleA > 16) {
                    this.adjustOffset(-512, 6144);
                } else {
                    this.angle -= this.angleA;
                    this.angleA = 0;
                    this.angleB = 0;
                    this.actionPhase = 2;
                }
            }

            this.atJunction = false;
        }

    }

    private void render(int x, int y, int scale) {
        // The loop sound is started only when neither channel 1 nor channel 2 is already playing
        // it.
        if (GameScreen.screenId == 84 && this.kind == 3 && MusicPlayer.getChannelId(1) != 21 && MusicPlayer.getChannelId(2) != 21) {
            SoundEffects.playSound(21, 1, 1);
        }

        this.drawSprite(x, y, scale);
        if (this.state != 2 && this.state != 4 && !GameScreen.isFinished2 && GameScreen.mode != 2) {
            if (GameScreen.mode != 4 && (GameScreen.mode != 18 || !this.hasGem)) {
                if (this.charging) {
                    // Markers rise with scale: scale 2000 puts them 30 pixels above y - 10.
                    spriteRenderer.drawFrame(GameLoop.graphics, 39, x - 1, y - 10 - scale / 100, 0);
                } else if (GameScreen.mode != 9 && (GameScreen.mode != 18 || !this.boosting)) {
                    if (GameScreen.mode != 7 && GameScreen.mode != 16 && GameScreen.screenId != 88) {
                        int markerCount = GameScreen.cellXs[GameScreen.levelIndex].length;
                        if (this.exitIndex < markerCount) {
                            // far-away racers use the second set of position markers
                            int markerFrame = 32;
                            if (GameLoop.absInt(GameScreen.player.computeDistance(this)) > 4096) {
                                markerFrame = 77;
                            }

                            // lapIndex starts at 1, so lap 1 uses frame 32, or 77 beyond a
                            // distance of 4096.
                            spriteRenderer.drawFrame(GameLoop.graphics, markerFrame + this.lapIndex - 1, x - 1, y - 10 - scale / 100, 0);
                        }
                    } else {
                        spriteRenderer.drawFrame(GameLoop.graphics, 38, x - 1, y - 10 - scale / 100, 0);
                    }
                } else {
                    spriteRenderer.drawFrame(GameLoop.graphics, 41, x - 1, y - 10 - scale / 100, 0);
                }
            } else {
                int maxHealth = GameScreen.groupC[GameScreen.levelIndex];
                // Shown as a percentage of the level's maximum. That maximum must not be zero.
                drawHealthBar(x, y - scale / 100 + GameLayout.ropeOffsetY, this.getCruiseSpeed() * 100 / maxHealth, scale, true);
                if (this.charging) {
                    spriteRenderer.drawFrame(GameLoop.graphics, 39, x - 1, y - 15 - scale / 100, 0);
                }
            }
        }

    }

    /**
     * Both racers index segmentLengths at 6 ± frameIndex, so each frameIndex must keep both
     * indices in range. Equal posX always returns true, so a.comesBefore(b) and b.comesBefore(a)
     * can hold together.
     */
    private boolean comesBefore(Racer other) {
        short backLength = this.segmentLengths[this.frameIndex + 6];
        short frontLength = this.segmentLengths[6 - this.frameIndex];
        short otherBackLength = other.segmentLengths[other.frameIndex + 6];
        short otherFrontLength = other.segmentLengths[6 - other.frameIndex];
        if (this.posX == other.posX) {
            return true;
        } else if (this.posX > other.posX && (this.pendingTurn < other.pendingTurn || this.posX - backLength < other.posX + otherFrontLength)) {
            return true;
        } else {
            return this.posX < other.posX && (this.pendingTurn > other.pendingTurn || this.posX + frontLength > other.posX - otherBackLength);
        }
    }

    /**
     * Returns -1 with no collision. Otherwise it returns 0 or 1 depending on which side is ahead
     * and whether facingBack matches the player's. Equal posX falls into the second branch.
     */
    private int rankAgainst(Racer other) {
        int result = -1;
        if (this.collide(other, true)) {
            if (this.posX > other.posX) {
                if (this.facingBack != GameScreen.player.facingBack) {
                    return 0;
                }
            } else if (this.facingBack == GameScreen.player.facingBack) {
                return 0;
            }

            result = 1;
        }

        return result;
    }

    static int getOrientationExit(int intersection, int circuit) {
        int exit = 0;
        int connected;

        // Stops at the first exit whose lane matches. The increment has already passed it, hence
        // exit - 1. Every laneTable row needs at least four entries.
        do {
            connected = GameScreen.laneTable[intersection][exit];
        } while (++exit < 4 && connected != circuit);

        int result;
        if (connected == circuit) {
            result = exit - 1;
        } else {
            (new StringBuffer()).append("ERROR getOrientationExit: intersection(").append(intersection).append(") is not connected to the circuit(").append(circuit).append(")");
            result = -1;
        }

        return result;
    }

    private void drawSprite(int x, int y, int scale) {
        int spriteId = GameScreen.spriteTable[this.kind][1];
        int relAngle = GameScreen.decodeBit(this.angle - GameScreen.steerAngle);
        if (this.facing == GameScreen.player.facing || this.facing == (GameScreen.player.facing + 2) % 4) {
            // on the player's axis the viewing angle is corrected by the lateral offset
            int dx = GameScreen.player.posX - this.posX;
            int distance = GameLoop.absInt(GameScreen.player.computeDistance(this));
            if (distance > 1) {
                // The guard on distance above 1 keeps this division away from zero. Past the 722
                // and 15286 slope bands, the view angle shifts by 90 or 260.
                int slope = GameLoop.toFixed(dx) / distance;
                if (slope > 722 && slope < 15286) {
                    relAngle -= 90;
                }

                if (slope >= 15286) {
                    relAngle -= 260;
                }

                if (slope < -722 && slope > -15286) {
                    relAngle += 90;
                }

                if (slope <= -15286) {
                    relAngle += 260;
                }
            }

            relAngle = GameScreen.decodeBit(relAngle);
        }

        int partIndex;
        int frame;
        // Maps the relative angle onto a sprite frame. partIndex -1 means the frame has no
        // attached part effects.
        if (relAngle >= -95 && relAngle < 95) {
            partIndex = 5;
            frame = 5;
        } else if (relAngle >= 95 && relAngle < 255) {
            partIndex = 4;
            frame = 2;
        } else if (this.facing == GameScreen.player.facing && relAngle >= 255 && relAngle < 595 || relAngle >= 255 && relAngle < 425) {
            partIndex = 1;
            frame = 1;
        } else if (relAngle >= 425 && relAngle < 595) {
            frame = 0;
            partIndex = -1;
        } else if (relAngle >= 595 && relAngle < 760) {
            frame = 11;
            partIndex = -1;
        } else if (relAngle >= 760 && relAngle < 850) {
            frame = 12;
            partIndex = -1;
        } else if (relAngle >= 850 && relAngle <= 1180 || relAngle >= -1180 && relAngle <= -850) {
            frame = 13;
            partIndex = -1;
        } else if (relAngle > -255 && relAngle < -95) {
            partIndex = 6;
            frame = 8;
        } else if (relAngle > -425 && relAngle <= -255) {
            partIndex = 9;
            frame = 9;
        } else if (relAngle > -595 && relAngle <= -425) {
            frame = 10;
            partIndex = -1;
        } else if (relAngle > -760 && relAngle <= -595) {
            frame = 15;
            partIndex = -1;
        } else if (relAngle > -850 && relAngle <= -760) {
            frame = 14;
            partIndex = -1;
        } else {
            frame = 5;
            partIndex = -1;
        }

        if (this.kind2 == 1 && GameScreen.screenId == 88 && GameScreen.screenOffset == 45) {
            frame = 13;
            partIndex = -1;
        }

        int flags;
        if (this.braking) {
            flags = 2;
        } else if (this.boosting2) {
            spriteId = 9;
            frame = 0;
            if (relAngle < -100) {
                frame = 0;
                spriteId = 9;
                flags = 1;
            } else {
                flags = 0;
            }
        } else {
            flags = 0;
        }

        // frameTable transforms are added only to the kind's own sprite. The boost sprite 9 uses
        // the flags alone. frameTable has 18 entries, so frame must stay below 18.
        int transform = spriteId == GameScreen.spriteTable[this.kind][1] ? flags | frameTable[frame] : flags;

        try {
            GameScreen.sprites[spriteId].drawWithBlend(GameLoop.graphics, frame, x, y, transform, GameLoop.roundFixed(scale * 100));
        } catch (Exception e) {
        }

        if (this.kind2 != 3 && (this.actionPhase == 3 || this.actionPhase == 1) && partIndex != -1 && partIndex >= 0 && partIndex < partFlags.length && partFlags[partIndex] != null) {
            for (int part = 0; part < partFlags[partIndex].length; ++part) {
                int partFlag = partFlags[partIndex][part];
                int playerSpriteId = GameScreen.spriteTable[GameScreen.player.kind][1];
                int[] offsets = GameScreen.sprites[playerSpriteId].collectGlyphOffsets(partIndex);
                if (offsets != null) {
                    // Offsets hold x,y pairs, one pair per part.
                    int offsetX = offsets[part << 1];
                    int offsetY = offsets[(part << 1) + 1];
                    int palette = this.actionPhase == 4 ? 1 : (this.actionPhase == 5 ? 2 : 0);
                    if (this.actionPhase == 3 && (partFlag & 2) != 0) {
                        GameScreen.drawSprite(GameScreen.frameCounter2 % 5 + 21, scale, x + GameLoop.roundFixed(offsetX * scale), y + GameLoop.roundFixed(offsetY * scale), 0, palette);
                    }

                    if (this.actionPhase == 1 && (partFlag & 0x20) != 0) {
                        GameScreen.drawSprite(6, scale, x + GameLoop.roundFixed(offsetX * scale), y + GameLoop.roundFixed(offsetY * scale), 0, 0);
                    }
                }
            }
        }

        if (this.trackKind >= 0 && this.hasLabel) {
            // labelScale must be nonzero, since it divides the label's y offset.
            GameScreen.drawAnimFrame(this.trackKind, this.labelScale * scale, x, y + this.labelOffsetY * scale / (GameLoop.fixedOne * this.labelScale), 0, this.aiPhase, this.labelPalette);
        }

    }

    private void drawOverlay(int x, int y, int frame, int variant) {
        int playerSpriteId = GameScreen.spriteTable[GameScreen.player.kind][1];
        Sprite sprite = GameScreen.sprites[playerSpriteId];
        if (!GameScreen.isPassable2(this.trackIndex, this.trackPos)) {
            int shadowX = this.screenX;
            int shadowY = this.baseY + GameLayout.cameraSpeed;
            if (this.kind2 == 0 && GameScreen.readShort() < 127) {
                int baseFrame = this.frameIndex + 6;
                int shadowFrame = this.drifting ? this.brakeFrame : baseFrame;
                GameScreen.sprites[10].drawFrame(GameLoop.graphics, shadowFrame, shadowX, shadowY, 0);
            }
        }

        sprite.setPalette(GameScreen.player.deathCount);
        if (GameScreen.screenId == 72) {
            frame = 5;
        }

        int transform = frameTable[frame];
        GameScreen.drawSpriteAt(sprite, frame, variant, x, y + GameLayout.cameraSpeed, transform, GameScreen.player.deathCount);
        if (GameScreen.screenId == 84 && GameScreen.cameraMode == -1) {
            if (GameScreen.vibrationEnabled && GameScreen.cameraOffset2 <= 0) {
                GameScreen.renderer.setup(0, 5, 5, 5, 2);
                GameScreen.renderer.draw(GameLoop.graphics, GameScreen.sprites[40], 28, 29, 200, GameLayout.fadeOffsetZ + 460, 0, 48, 0, 0, true);
                GameScreen.renderer.end();
            }

            if (GameScreen.cameraOffset2 <= 0 && GameScreen.dialog == null) {
                GameScreen.renderer.setup(0, 15, 0, 0, 0);
                GameScreen.renderer.draw(GameLoop.graphics, GameScreen.sprites[40], 30, 31, 50, GameLayout.fadeLimit + 450, 2, -2, 2, 0, true);
                GameScreen.renderer.end();
            }
        }

        if (GameScreen.pendingTimer < 4000) {
            if (GameScreen.pendingTimer == 0) {
                GameScreen.titleX = x - 20;
                GameScreen.titleBaseY = y - 40;
            }

            GameScreen.buildStrings();
        }

        if (GameScreen.scoreY < 4000) {
            // A scoreBaseY of 0 marks the anchor as unset, so it is captured only once.
            if (GameScreen.scoreBaseY == 0) {
                GameScreen.scoreX = x - 20;
                GameScreen.scoreBaseY = y - 40;
            }

            GameScreen.closePacked();
        }

    }

    /**
     * Returns -1 immediately when the side opposite the current facing is passable. Otherwise it
     * tries all four exits once, starting at a random one, and skips the current circuit and any
     * passable exit or solid circuit.
     */
    private int findFreeExit(int intersection, int currentCircuit) {
        if (GameScreen.isPassable(intersection, (this.facing + 2) % 4)) {
            return -1;
        } else {
            // start at a random exit and walk around the intersection
            int exit = GameLoop.randomInRange(0, 4);
            boolean found = false;

            for (int tries = 0; tries < 4; ++tries) {
                int circuit = GameScreen.laneTable[intersection][exit];
                if (currentCircuit != circuit && !GameScreen.isPassable(intersection, exit) && !GameScreen.isSolid(circuit)) {
                    found = true;
                    break;
                }

                ++exit;
                exit %= 4;
            }

            return !found ? -1 : exit;
        }
    }

    /**
     * Packs both differences into one int, with x shifted above 11 bits. (3,5,1,2) gives 2 << 11 +
     * 3 = 4099. A negative or oversized y difference borrows into the x part.
     */
    private static int packPosition(int x1, int y1, int x2, int y2) {
        return (x1 - x2 << 11) + y1 - y2;
    }

    /**
     * mask filters the per-part flags. Bit 4 draws smoke puffs, bit 2 a flame sprite, bit 8 skid
     * marks at 50 mph or more, bit 0x20 sprite 6, and bit 0x40 mirrors that sprite.
     */
    private void drawSegmentEffects(int mask, int partIndex) {
        int spriteId = GameScreen.spriteTable[this.kind][1];
        Sprite sprite = GameScreen.sprites[spriteId];
        if (partIndex < partFlags.length && partFlags[partIndex] != null) {
            int[] offsets = sprite.collectGlyphOffsets(partIndex);
            if (offsets != null && GameScreen.screenId != 45 && GameScreen.screenId != 46 && GameScreen.screenId != 47 && GameScreen.screenId != 49) {
                for (int part = 0; part < partFlags[partIndex].length; ++part) {
                    int offsetX = offsets[part << 1];
                    int offsetY = offsets[(part << 1) + 1];
                    int partFlag = partFlags[partIndex][part];
                    int mirrored;
                    if ((partFlag & 0x40) != 0) {
                        mirrored = 1;
                    } else {
                        mirrored = 0;
                    }

                    int active = partFlag & mask;
                    if ((active & 4) != 0) {
                        for (int slot = 0; slot < 5; ++slot) {
                            if (effectTimers[slot] > 0) {
                                // Fixed-point fraction of the puff's life already elapsed. An
                                // active slot needs a nonzero duration.
                                int progress = GameLoop.toFixed(effectDurations[slot] - effectTimers[slot]) / effectDurations[slot];
                                int driftX = 0;
                                int smokeScale = GameConstants.SMOKE_MIN_SCALE + GameLoop.roundFixed((GameConstants.SMOKE_MAX_SCALE - GameConstants.SMOKE_MIN_SCALE) * progress
                                        * GameLoop.roundFixed(GameLoop.fixedOne + Math.abs(GameLoop.sinFixed(this.hitTimer - GameScreen.camOffset)) * 3));
                                int arcWidth = GameConstants.SMOKE_ARC_WIDTH;
                                int arcHeight = GameConstants.SMOKE_ARC_HEIGHT;
                                // the smoke puff rises along a parabola over its lifetime
                                int rise = -GameLoop.roundFixed(-GameLoop.mulFixed(GameLoop.divFixed(GameLoop.mulFixed(progress, progress - arcWidth), GameLoop.fixedOne), arcHeight));
                                if (GameScreen.cameraMode < 0) {
                                    driftX = GameLoop.sinFixed(GameScreen.camOffset) * rise / GameLoop.sinTableLookup(GameScreen.camOffset);
                                }

                                GameScreen.drawSprite(3, smokeScale, driftX + (effectOffsetX[slot] + offsetX), rise + (effectOffsetY[slot] + offsetY) + 8, 0, 0);
                            }
                        }
                    }

                    if ((active & 2) != 0) {
                        int palette = this.actionPhase == 4 ? 1 : (this.actionPhase == 5 ? 2 : 0);
                        GameScreen.drawSprite(GameScreen.frameCounter2 % 5 + 21, this.stageIndex, this.screenX + offsetX, this.screenY + offsetY + GameLayout.cameraSpeed, 0, palette);
                    }

                    if ((active & 8) != 0 && GameScreen.toMiles(this.speed) >= 50) {
                        int skew;
                        if (this.frameIndex != 0) {
                            // While turning, the skid mark slants with the part's offset and the
                            // camera distance. Going straight it leans a fixed 8 pixels toward the
                            // part's own side.
                            skew = (offsetX << 3) + (GameScreen.cameraDist << 1) >> 6;
                        } else if (offsetX > 0) {
                            skew = 8;
                        } else {
                            skew = -8;
                        }

                        GameLoop.graphics.setColor(3092266);
                        int markX = this.screenX + offsetX;
                        int markY = this.screenY + offsetY;
                        // The mark is drawn as two triangles from the wheel down to y = 480.
                        GameLoop.fillRegionOutline(GameLoop.graphics, markX - 3, markY, markX + 3, markY, markX - 5 + skew, 480);
                        GameLoop.fillRegionOutline(GameLoop.graphics, markX - 5 + skew, 480, markX + 3, markY, markX + 5 + skew, 480);
                    }

                    if ((active & 0x20) != 0) {
                        if (this.actionPhase == 0) {
                            GameScreen.drawSprite(6, GameLoop.toFixed(1), this.screenX + offsetX, this.screenY + offsetY + GameLayout.cameraSpeed, mirrored != 0 ? 1 : 0, 1);
                        } else {
                            GameScreen.drawSprite(6, GameLoop.toFixed(1), this.screenX + offsetX, this.screenY + offsetY + GameLayout.cameraSpeed, mirrored != 0 ? 1 : 0, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same exit scan as getOrientationExit. Returns false when the intersection does not
     * touch the circuit.
     */
    static boolean isReversedExit(int intersection, int circuit) {
        int exit = 0;
        int connected;
        boolean reversed;

        do {
            connected = GameScreen.laneTable[intersection][exit];
            // values above 128 (except 255) encode a circuit entered in reverse
            if (connected > 128 && connected != 255) {
                connected = 254 - connected;
                reversed = true;
            } else {
                reversed = false;
            }
        } while (++exit < 4 && connected != circuit);

        if (connected != circuit) {
            (new StringBuffer()).append("ERROR getOrientationExit: intersection(").append(intersection).append(") is not connected to the circuit(").append(circuit).append(")");
            reversed = false;
        }

        return reversed;
    }

    /**
     * Accumulates each step's limit, scaled down by penalty percent, until the speed table reaches
     * the 100 threshold. The crossing step is interpolated linearly. With limits {10, 10}, penalty
     * 0 and the threshold halfway through step 1, the total is 10 + 5 = 15. Penalty 20 gives 8 + 4
     * = 12. The interpolation reads the previous entry, so the threshold is expected beyond the
     * first speed.
     */
    final int getSpeedAt(int penalty) {
        int total = 0;

        for (int step = 0; step < this.speeds.length; ++step) {
            if (this.speeds[step] >= GameLoop.toFixed(100) * 10 / 36) {
                total = this.limits[step] * (100 - penalty) / 100 * (GameLoop.toFixed(100) * 10 / 36 - this.speeds[step - 1]) / (this.speeds[step] - this.speeds[step - 1]) + total;
                break;
            }

            total += this.limits[step] * (100 - penalty) / 100;
        }

        return GameLoop.roundFixed(total * 1000);
    }

    final void updateBoost(int elapsed) {
        if (GameScreen.cameraMode < 0) {
            if (this.drifting) {
                if (this.actionCooldown > elapsed) {
                    this.actionCooldown -= elapsed;
                } else {
                    this.actionCooldown = 0;
                    this.hitThisFrame = false;
                }

                if (this.kind2 == 0) {
                    // The decay fraction is capped at fixedOne, so speed moves toward zero without
                    // passing it.
                    this.speed += GameLoop.roundFixed(GameLoop.minInt(GameLoop.maxInt(elapsed * 3 >> 1, 0), GameLoop.fixedOne) * (0 - this.speed));
                    // A slow racer with no age and no cooldown left switches the screen focus,
                    // unless the race has finished.
                    if (!GameScreen.isFinished3 && this.speed < 11377 && this.age == 0 && this.actionCooldown == 0 && !GameScreen.isFinished2) {
                        GameScreen.fadeAlpha = Timings.delayC;
                        GameScreen.setFocus(83, 84);
                    }
                }

                // Drifting ends once the racer falls more than 2048 behind the player.
                if (GameScreen.player.computeDistance(this) < -2048) {
                    this.hitThisFrame = false;
                    this.drifting = false;
                }
            } else if (this.actionCooldown > 0) {
                this.actionCooldown -= elapsed;
                // When the cooldown expires, the hit flag is cleared, and racers with kind2 other
                // than 0 also reset recoverTimer.
                if (this.actionCooldown <= 0) {
                    this.hitThisFrame = false;
                    if (this.kind2 != 0) {
                        this.recoverTimer = 0;
                    }
                }
            }
        }

    }

    /**
     * Reverses the current circuit in place. Because the writes read from reversed indices, every
     * source array is copied first. Toggling enabledFlags and XOR-ing 0x800 both undo themselves,
     * so a second call flips the circuit back.
     */
    final void mirrorRoute() {
        short length = GameScreen.circuitLength[this.trackIndex];
        short[] data = new short[length];
        short[] floor = new short[length];
        short[] columns = new short[length];
        short[][] frames = new short[length][];
        short[][] backs = new short[length][];
        short[] frameFlags = new short[length];
        GameScreen.enabledFlags[this.trackIndex] = !GameScreen.enabledFlags[this.trackIndex];

        int index;
        for (index = 0; index < length; ++index) {
            data[index] = (short) GameScreen.dataBytes[GameScreen.circuitStart[this.trackIndex] + index];
            floor[index] = (short) GameScreen.floorData[GameScreen.circuitStart[this.trackIndex] + index];
            columns[index] = (short) GameScreen.columnData[GameScreen.circuitStart[this.trackIndex] + index];
            frames[index] = new short[GameScreen.framesA[this.trackIndex][index].length];
            System.arraycopy(GameScreen.framesA[this.trackIndex][index], 0, frames[index], 0, frames[index].length);
            backs[index] = new short[GameScreen.backSprites[this.trackIndex][index].length];
            System.arraycopy(GameScreen.backSprites[this.trackIndex][index], 0, backs[index], 0, backs[index].length);
            frameFlags[index] = (short) GameScreen.frameData[this.trackIndex][index];
        }

        // elementTypes for a circuit start at index 10, the same offset decideTurn adds to
        // circuitLength.
        for (index = 10; index < length + 10; ++index) {
            GameScreen.elementTypes[this.trackIndex][index] = (short) (GameScreen.elementTypes[this.trackIndex][index] ^ 0x800);
        }

        for (index = 0; index < length; ++index) {
            // Slope and floor bytes are negated because the circuit is walked backwards. A stored
            // -128 stays -128 after the byte cast.
            GameScreen.dataBytes[GameScreen.circuitStart[this.trackIndex] + index] = (byte) (-data[length - index - 1]);
            GameScreen.floorData[GameScreen.circuitStart[this.trackIndex] + index] = (byte) (-floor[length - index - 1]);
            short column = columns[length - index - 1];
            int side = column & 3;
            if (side == 1) {
                side = 2;
            } else if (side == 2) {
                side = 1;
            }

            // Bits 2-3 and 4-5 of the column byte swap places and side values 1 and 2 swap, so the
            // left and right properties follow the reversal. For example 0x19 becomes 0x26. Bits
            // above 5 are dropped.
            GameScreen.columnData[GameScreen.circuitStart[this.trackIndex] + index] = (byte) ((column & 0xc) << 2 | (column & 0x30) >> 2 | side);
            GameScreen.framesA[this.trackIndex][index] = new short[frames[length - index - 1].length];

            int item;
            for (item = 0; item < frames[length - index - 1].length; ++item) {
                GameScreen.framesA[this.trackIndex][index][item] = (short) (frames[length - index - 1][item] ^ 0x800);
            }

            GameScreen.backSprites[this.trackIndex][index] = new short[backs[length - index - 1].length];

            for (item = 0; item < backs[length - index - 1].length; ++item) {
                GameScreen.backSprites[this.trackIndex][index][item] = (short) (backs[length - index - 1][item] ^ 0x800);
            }

            short frameFlag = frameFlags[length - index - 1];
            GameScreen.frameData[this.trackIndex][index] = (byte) (frameFlag & 0xfc | (frameFlag & 1) << 1 | (frameFlag & 2) >> 1);
            GameScreen.frameData[this.trackIndex][index] = (byte) frameFlag;
        }

    }
}
