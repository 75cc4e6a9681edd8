/*
 * Simulates one vehicle on the track grid: its row position along a lane, its speed, the interval
 * around collisionTimer that it takes up, and one queued animated action. Each frame, decideMove
 * picks a lane action by probing upcoming cells with checkLaneAhead. updateTurnDecision clamps the
 * vehicle at a row range's ends using GameScreen.edgeTable. collideWith and avoidSegments resolve
 * overlaps with other vehicles and with segment shapes, and both report the result through
 * handleEvent. Most shared state is held in GameScreen statics such as rowCounts, segmentCaches
 * and player, along with the static skipFrames.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

final class Vehicle implements TuningConstants {
    /**
     * Set in collideWith to the last kind-1 vehicle that touched a kind-0 vehicle, so that a
     * repeat contact with the same vehicle is ignored while the player's blockCount is positive.
     */
    static Vehicle skipFrames;
    /**
     * Sprite that render uses to draw the current animIndex, advanced by actionTimer and
     * actionParam.
     */
    static Sprite lightSprite = null;
    /**
     * Shape table: entries 6 + shapeIndex and 6 - shapeIndex give the extents below and above
     * collisionTimer, entry 12 gives the length used in contact tests, and entry 1 scales the
     * impact passed to the other vehicle.
     */
    short[] frameData;
    int engineRating;
    int brakeRate;
    int mode;
    int speed;
    int targetSpeed;
    int engineLevel;
    int shapeIndex;
    boolean active;
    int driveState;
    int bumpX;
    int bumpY;
    int heading;
    int lane;
    int airTime;
    boolean blocked;
    int blockCount;
    boolean altFrame;
    int lane2;
    int direction;
    boolean flipped;
    boolean frozen;
    int axisIndex;
    int offsetX;
    int distance;
    int moveDist;
    int position;
    int blockTimer;
    int collisionTimer;
    public int actionTimer;
    public int actionParam;
    public boolean actionFlag;
    /**
     * Priority of the queued action; a new command replaces a running one only when its value is
     * strictly lower.
     */
    public int chaseSpeed;
    public int displayY;
    public int inputFlags;
    public int iconIndex;
    public boolean hasSmoke;
    public boolean hasSpark;
    public boolean hasGlow;
    public boolean finished;
    public boolean crashed;
    boolean isDrifting;
    public boolean hasTarget;
    public int driverSkill;
    public int targetY;
    public int animIndex;
    public int gameMode;
    /**
     * The cached* fields are written only by setRoute.
     */
    private int cachedDistance;
    private int cachedSpeed;
    private int cachedRank;
    private int cachedLap;
    private int cachedSector;
    private int cachedCheckpoint;
    private boolean cachedValid;
    /**
     * setInput raises GameScreen event flags only while this is positive.
     */
    int hitTimer = 0;
    /**
     * Row that the current lane decision refers to; -1 when there is no pending decision.
     */
    int lastPos = 0;
    /**
     * Vehicle that keeps this one holding; decideMove clears it once this vehicle has moved past
     * it.
     */
    Vehicle blocker = null;
    /**
     * Lane decision used by decideMove: 0 and 1 shift collisionTimer in opposite directions, 2 may
     * stop the vehicle, 3 holds, and -1 means no decision.
     */
    int lastIndex = -1;
    int endIndex = 1;
    boolean forcedStop = false;
    /**
     * Kind 0 gets the automatic turns in updateTurnDecision and marks the other party in
     * collideWith; kinds 1 to 3 select different event flags in setInput.
     */
    int kind;

    void avoidSegments(int n, int n2) {
        // The vehicle covers the interval [collisionTimer - s, collisionTimer + s2]; every segment
        // pair below is tested against it.
        short s = this.frameData[this.shapeIndex + 6];
        short s2 = this.frameData[6 - this.shapeIndex];
        int n3 = this.collisionTimer - s;
        int n4 = this.collisionTimer + s2;
        // Only cell values whose top four bits equal 3 carry a segment: the low 11 bits index
        // segmentCaches and bit 0x800 marks the mirrored form.
        if ((n2 & 0xF000) == 12288) {
            int n6 = n2 & 0x7FF;
            int n7 = n2 & 0x800;
            short[] arrs = GameScreen.segmentCaches[n6];
            if (arrs != null) {
                // Two 2-bit fields of this entity's data give how many carSpacing steps to move
                // back from halfTile; the mirror bit selects which of the two applies.
                int n8 = GameScreen.entityData[GameScreen.entityOffset[this.lane2] + n] >> 2 & 3;
                int n9 = GameScreen.entityData[GameScreen.entityOffset[this.lane2] + n] >> 4 & 3;
                int n10 = GameScreen.halfTile - n8 * GameScreen.carSpacing;
                int n11 = GameScreen.halfTile - n9 * GameScreen.carSpacing;
                int n12 = arrs.length;
                int n5 = 0;
                // Looks for the first frame entry whose type word is 2. If flag 8192 is set on it,
                // n5 becomes 1 and the entity shift is skipped. The scan stops at the first type-2
                // entry either way.
                for (int n13 = 0; n13 < GameScreen.frameCounts[n6]; ++n13) {
                    if (GameScreen.frameData[n6][n13 * 11 + 0] != 2) continue;
                    if ((GameScreen.frameData[n6][n13 * 11 + 1] & 8192) == 0) break;
                    n5 = 1;
                    break;
                }
                // segmentCaches holds (start, end) pairs, so the loop steps by two.
                for (int n13 = 0; n13 < n12; n13 += 2) {
                    int n14 = arrs[n13];
                    int n15 = arrs[n13 + 1];
                    if (n5 == 0) {
                        if (n7 != 0) {
                            n14 += n10;
                            n15 += n10;
                        } else {
                            n14 += n11;
                            n15 += n11;
                        }
                    }
                    // In the mirrored form the pair is negated and swapped, so the start stays the
                    // lower bound.
                    if (n7 != 0) {
                        int n16 = n14;
                        n14 = -n15;
                        n15 = -n16;
                    }
                    // n17 is how far the segment reaches above the vehicle's lower edge and n18
                    // how far the vehicle reaches above the segment's start; both are positive
                    // only when the two overlap.
                    int n17 = n15 - n3;
                    int n18 = n4 - n14;
                    // Pushes the vehicle out on the side with the smaller overlap. A side under
                    // 100 wins outright. Example: n17 = 40 and n18 = 300 put collisionTimer at the
                    // segment end plus s and raise event 1.
                    if (n17 > 0 && n18 > 0) {
                        if (n17 < 100) {
                            this.collisionTimer = n15 + s;
                            this.bumpX = this.collisionTimer;
                            this.handleEvent(1, this.speed, false);
                        } else if (n18 < 100) {
                            this.collisionTimer = n14 - s2;
                            this.bumpX = this.collisionTimer;
                            this.handleEvent(2, this.speed, false);
                        } else if (n17 < n18) {
                            this.collisionTimer = n15 + s;
                            this.bumpX = this.collisionTimer;
                            this.handleEvent(1, this.speed, false);
                        } else {
                            this.collisionTimer = n14 - s2;
                            this.bumpX = this.collisionTimer;
                            this.handleEvent(2, this.speed, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same as a vehicle-contact event, except that handleEvent gets true as its flag.
     */
    void slowDown(int n, int n2) {
        this.handleEvent(n, n2, true);
    }

    void render(int n, int n2) {
        // Nothing is drawn for action 15 once airTime passes 50, when no action is queued
        // (negative index), or for timed commands, which set hasTarget.
        if (this.animIndex == 15 && this.airTime > 50) {
            return;
        }
        if (this.animIndex < 0) {
            return;
        }
        if (this.hasTarget) {
            return;
        }
        drawFrameProgress(lightSprite, this.animIndex, n, n2, 0, this.actionTimer, this.actionParam);
    }

    /**
     * Reports whether intersection n reaches circuit n2 through a reversed entry, checking at most
     * four edgeTable entries.
     */
    boolean isExitReversed(int n, int n2) {
        boolean bl;
        int n4;
        int n5 = 0;
        do {
            n4 = GameScreen.edgeTable[n][n5];
            // values above 128 (except 255) encode a reversed connection
            if (n4 > 128 && n4 != 255) {
                // Example: entry 250 decodes to circuit 4 with the reversed flag set.
                n4 = 254 - n4;
                bl = true;
            } else {
                bl = false;
            }
        } while (++n5 < 4 && n4 != n2);
        // When n2 is not found, the error is logged and false is returned.
        if (n4 != n2) {
            GameCanvas.log(new StringBuffer().append("ERROR getOrientationExit: intersection(").append(n).append(") is not connected to the circuit(").append(n2).append(")").toString());
            bl = false;
        }
        return bl;
    }

    void reset(int n, int n2) {
        this.engineLevel = 0;
        this.airTime = 0;
        this.blocked = false;
        this.blockCount = 0;
        this.altFrame = false;
        this.finished = false;
        this.crashed = false;
        this.frozen = false;
        // flipped is read only after setOrientation(n2) has run, so these two steps must stay in
        // this order.
        this.setOrientation(n2);
        // Brake rate and engine rating get fresh values on every reset.
        this.brakeRate = GameCanvas.randomInt(45);
        this.engineRating = SoundManager.scaleValue(90, 8);
        // n2 is reused here to hold the corner type for cell n, taken from table B when flipped
        // and from table A otherwise.
        n2 = this.flipped ? GameScreen.cornerTypesB[n] : GameScreen.cornerTypesA[n];
        this.axisIndex = n2;
    }

    int getLaneOffset(int n, int n2) {
        // Sides 0 and 3 read cornerTypesB and the other sides read cornerTypesA; no vehicle state
        // is used.
        int n3 = (n2 == 0 || n2 == 3) ? GameScreen.cornerTypesB[n] : GameScreen.cornerTypesA[n];
        return n3;
    }

    boolean isOpposite(int n, int n2) {
        // Directions are taken modulo 4, so 0 and 2, or 1 and 3, are opposite.
        return n == (n2 + 2) % 4;
    }

    boolean isLeftOf(int n, int n2) {
        // True when n is one step below n2 modulo 4; for example n = 3 and n2 = 0 gives a
        // difference of 3.
        return n - n2 == -1 || n - n2 == 3;
    }

    boolean isRightOf(int n, int n2) {
        // True when n is one step above n2 modulo 4; for example n = 0 and n2 = 3 gives a
        // difference of -3.
        return n - n2 == 1 || n - n2 == -3;
    }

    int findFreeExit(int n, int n2) {
        // No exit is chosen when the side opposite the current direction carries an edge flag.
        if (GameScreen.hasEdgeFlag(n, (this.direction + 2) % 4)) {
            return -1;
        }
        // Starts at the side returned by randomRange(0, 4) and walks the sides in cyclic order, so
        // starting at 2 checks 2, 3, 0 and then 1.
        int n3 = GameCanvas.randomRange(0, 4);
        boolean bl = false;
        int n4 = 0;
        while (n4 < 4) {
            int n5 = GameScreen.edgeTable[n][n3];
            // A side qualifies when it does not lead back to n2, has no edge flag, and its
            // neighbour is not a special segment.
            if (n2 != n5 && !GameScreen.hasEdgeFlag(n, n3) && !GameScreen.isSegmentSpecial(n5)) {
                bl = true;
                break;
            }
            n3 = (n3 + 1) % 4;
            ++n4;
        }
        return bl ? n3 : -1;
    }

    void advancePosition(int n, int n2) {
        int n3 = this.heading;
        // heading is reduced by 2048 while blockTimer differs from position.
        if (this.blockTimer != this.position) {
            n3 -= 2048;
        }
        // The step is proportional to n / n2, so n2 must be nonzero. Example: bumpY 1536, heading
        // 1024, n = 3 and n2 = 4 give 512 * 3 / 4 = 384.
        int n4 = (this.bumpY - n3) * n / n2;
        this.offsetX += n4;
        this.distance += n4;
        this.moveDist += n4;
    }

    public final void setRoute(int n, int n2, int n3, int n4, int n5, int n6, boolean bl, int n7) {
        this.gameMode = 1;
        this.cachedDistance = n;
        this.cachedSpeed = n2;
        this.cachedRank = n3;
        this.cachedLap = n4;
        this.cachedSector = n5;
        this.cachedCheckpoint = n6;
        this.cachedValid = bl;
        // Speed and target speed are both set to n7, so the vehicle starts at its target speed
        // with no ramp.
        this.targetSpeed = n7;
        this.speed = n7;
        this.mode = 2;
    }

    void queueCommand(int n, int n2, boolean bl, int n3) {
        // When an action is already queued, the new one is dropped unless its priority n3 is
        // strictly lower.
        if (this.animIndex != -1 && this.chaseSpeed <= n3) {
            return;
        }
        this.animIndex = n;
        this.actionTimer = 0;
        this.actionParam = n2;
        this.actionFlag = bl;
        this.chaseSpeed = n3;
        // hasTarget is cleared so that render draws this action.
        this.hasTarget = false;
    }

    void queueTimedCommand(int animIndex, int n2, boolean actionFlag, int chaseTarget, int n3, int n4) {
        if (this.animIndex != -1 && this.chaseSpeed <= chaseTarget) {
            return;
        }
        this.animIndex = animIndex;
        this.actionTimer = 0;
        this.actionParam = n2;
        this.actionFlag = actionFlag;
        this.chaseSpeed = chaseTarget;
        // hasTarget makes render skip drawing this action; driverSkill and targetY keep the extra
        // values that came with it.
        this.hasTarget = true;
        this.driverSkill = n3;
        this.targetY = n4;
    }

    void updateTurnDecision(int n, int n2, boolean[] arrbl) {
        // n3 and n4 are the neighbouring sides of the current direction, used for the left and
        // right automatic turns.
        int n3 = (this.direction + 3) % 4;
        int n4 = (this.direction + 1) % 4;
        // Moving forward past the last row, the exit side is picked from the band n2 falls in:
        // (256, 768] selects side 0, (-256, 256] side 1, (-768, -256] side 2, and the two outer
        // bands side 3. The side is blocked when its edgeTable entry is 255 or its arrbl flag is
        // set.
        if (this.speed >= 0 && this.position > GameScreen.rowCounts[this.lane2] + 10 - 1 && ((GameScreen.edgeTable[this.axisIndex][0] == 255 || arrbl[0]) && n2 > 256 && n2 <= 768 || (GameScreen.edgeTable[this.axisIndex][1] == 255 || arrbl[1]) && n2 > -256 && n2 <= 256 || (GameScreen.edgeTable[this.axisIndex][2] == 255 || arrbl[2]) && n2 > -768 && n2 <= -256 || (GameScreen.edgeTable[this.axisIndex][3] == 255 || arrbl[3]) && (n2 > -1280 && n2 <= -768 || n2 > 768 && n2 <= 1280))) {
            if (this.position > GameScreen.rowCounts[this.lane2] + 10) {
                this.bumpY = 1536;
                // Sets position to exactly rowCounts + 10; for example, a limit of 40 turns
                // position 43 into 40.
                this.position -= this.position - (GameScreen.rowCounts[this.lane2] + 10);
                this.blockTimer = this.position;
                // A kind-0 vehicle with an open neighbouring side, and with GameScreen.angleA
                // inside (60, 270) or (-270, -60), is moved 270 toward that side. Any other
                // vehicle is forced to stop.
                if (this.kind == 0 && GameScreen.edgeTable[this.axisIndex][n3] != 255 && !arrbl[n3] && GameScreen.angleA > 60 && GameScreen.angleA < 270) {
                    this.offsetX += 270;
                    this.moveDist += 270;
                    GameScreen.angleA += 270;
                    GameCanvas.log("auto turn left");
                } else if (this.kind == 0 && GameScreen.edgeTable[this.axisIndex][n4] != 255 && !arrbl[n4] && GameScreen.angleA < -60 && GameScreen.angleA > -270) {
                    this.offsetX -= 270;
                    this.moveDist -= 270;
                    GameScreen.angleA -= 270;
                    GameCanvas.log("auto turn right");
                } else {
                    this.forcedStop = true;
                    this.speed = 0;
                }
            } else if (this.bumpY > 1536) {
                this.bumpY = 1536;
                if (this.frozen && this.kind != 0) {
                    --this.position;
                    this.blockTimer = this.position;
                }
                if (this.kind == 0 && GameScreen.edgeTable[this.axisIndex][n3] != 255 && !arrbl[n3] && GameScreen.angleA > 60 && GameScreen.angleA < 270) {
                    this.offsetX += 270;
                    this.moveDist += 270;
                    GameScreen.angleA += 270;
                    GameCanvas.log("auto turn left");
                } else if (this.kind == 0 && GameScreen.edgeTable[this.axisIndex][n4] != 255 && !arrbl[n4] && GameScreen.angleA < -60 && GameScreen.angleA > -270) {
                    this.offsetX -= 270;
                    this.moveDist -= 270;
                    GameScreen.angleA -= 270;
                    GameCanvas.log("auto turn right");
                } else {
                    this.forcedStop = true;
                    this.speed = 0;
                }
            }
        }
        // In reverse, the same band test is used with the sides rotated and with currentTrack in
        // place of axisIndex. Both outer bands map to side 1 here. It applies before row -10 or on
        // the last two rows.
        if (this.speed < 0 && (this.position < -10 || this.position == GameScreen.rowCounts[this.lane2] + 10 - 1 || this.position == GameScreen.rowCounts[this.lane2] + 10 - 2) && (n2 > 256 && n2 <= 768 && (GameScreen.edgeTable[GameScreen.currentTrack][2] == 255 || arrbl[2]) || n2 > -256 && n2 <= 256 && (GameScreen.edgeTable[GameScreen.currentTrack][3] == 255 || arrbl[3]) || n2 > -768 && n2 <= -256 && (GameScreen.edgeTable[GameScreen.currentTrack][0] == 255 || arrbl[0]) || n2 > -1280 && n2 <= -768 && (GameScreen.edgeTable[GameScreen.currentTrack][1] == 255 || arrbl[1]) || n2 > 768 && n2 <= 1280 && (GameScreen.edgeTable[GameScreen.currentTrack][1] == 255 || arrbl[1]))) {
            if (this.position < -11) {
                // Sets position to -11.
                this.position -= this.position - -11;
                this.blockTimer = this.position;
                this.bumpY = 512;
                this.speed = 0;
            } else if (this.position == GameScreen.rowCounts[this.lane2] + 10 - 2) {
                ++this.position;
                this.blockTimer = this.position;
                this.bumpY = 512;
                this.speed = 0;
            } else if (this.bumpY < 512) {
                this.bumpY = 512;
                this.speed = 0;
            }
        }
    }

    void setInput(boolean bl, boolean bl2, boolean bl3) {
        // Nothing happens unless one of the first two flags is set; the third flag only adds to
        // inputFlags.
        if (bl || bl2) {
            if (this.hitTimer > 0) {
                if (this.kind == 1) {
                    GameScreen.eventFlagsA |= 16;
                    GameScreen.eventFlagsB |= 4;
                } else if (this.kind == 3) {
                    GameScreen.eventFlagsA |= 64;
                    GameScreen.eventFlagsB |= 16;
                } else {
                    if (this.kind != 2) {
                        GameScreen.eventFlagsA |= 8;
                    }
                    GameScreen.eventFlagsB |= 2;
                }
            }
            boolean bl4 = false;
            // A kind-1 hit also sends key 115, and in layout mode 4 it adds one to the elapsed
            // count.
            if (this.hitTimer > 0 && this.kind == 1) {
                GameScreen.sendKey(115);
                if (GameScreen.layoutMode == 4) {
                    ++GameScreen.elapsed;
                }
                bl4 = true;
            }
            this.hasSmoke = bl;
            this.hasSpark = bl2;
            this.hasGlow = bl3;
            // inputFlags is rebuilt from zero as the sum of the TuningConstants weights of the set
            // flags, and the flash runs for twice that.
            this.inputFlags = 0;
            if (this.hasSmoke) {
                this.inputFlags += TuningConstants.hintPartSum;
            }
            if (this.hasSpark) {
                this.inputFlags += TuningConstants.hintPause3;
            }
            if (this.hasGlow) {
                this.inputFlags += TuningConstants.hintPause2;
            }
            if (GameScreen.dragX == 115 || bl4 && !GameScreen.isHolding) {
                GameScreen.cameraLocked = true;
                GameScreen.fadeAlpha = 0;
                GameScreen.isShaking = true;
                GameScreen.flashTimer = this.inputFlags * 2;
            }
            // The icon points to -1 when this vehicle's collisionTimer is below the player's and
            // to 1 otherwise.
            if (this.collisionTimer < GameScreen.player.collisionTimer) {
                this.iconIndex = -1;
            } else {
                this.iconIndex = 1;
            }
            this.displayY = 1;
            this.altFrame = true;
        }
    }


    /**
     * Returns true on contact. With force set, it only probes for contact: no events are raised
     * and no vehicle is moved.
     */
    boolean collideWith(Vehicle other, boolean force) {
        // An inactive other vehicle counts only when it is kind 0.
        if (this.crashed || other.crashed || !other.active && other.kind != 0) {
            return false;
        }
        this.isDrifting = false;
        other.isDrifting = false;
        // isDrifting here means that the other party is kind 0.
        if (other.kind == 0) {
            this.isDrifting = true;
        }
        if (this.kind == 1 && this.isDrifting) {
            if (this == skipFrames && GameScreen.player.blockCount > 0) {
                return false;
            }
            skipFrames = this;
        }
        boolean bl = false;
        boolean bl3 = false;
        int n3 = 0;
        boolean bl4 = false;
        boolean bl10 = this.kind == 1;
        boolean bl11 = this.kind == 2;
        boolean bl12 = this.kind == 3;
        // bl is the flag passed to this vehicle's handleEvent and bl4 the flag for the other
        // vehicle's.
        if (bl11 || bl12 || bl10 && this.isDrifting) {
            bl = true;
        }
        boolean bl13 = other.kind == 2;
        boolean bl14 = other.kind == 3;
        if (bl13 || bl14) {
            bl3 = true;
        }
        if (this.isDrifting && (bl12 || GameScreen.layoutMode == 9 || GameScreen.layoutMode == 18)) {
            n3 = 1;
        }
        if (this.isDrifting && GameScreen.layoutMode == 1) {
            n3 = 1;
        }
        if (bl3 || n3 != 0) {
            bl4 = true;
        }
        // Vehicles whose airTime differs by more than 100 cannot touch.
        if (GameCanvas.absValue(this.airTime - other.airTime) > 100) {
            return false;
        }
        // Vehicles on different lanes use collidesWith, unless this is a forced probe.
        if (other.lane2 != this.lane2 && !force) {
            return this.collidesWith(other);
        }
        if (other.lane2 == this.lane2) {
            if (!force && GameCanvas.absValue(this.lane - other.lane) > 1) {
                return false;
            }
            short s = this.frameData[this.shapeIndex + 6];
            short s2 = this.frameData[6 - this.shapeIndex];
            short s3 = this.frameData[12];
            short s4 = other.frameData[other.shapeIndex + 6];
            short s5 = other.frameData[6 - other.shapeIndex];
            short s6 = other.frameData[12];
            int n7 = this.collisionTimer;
            int n8 = other.collisionTimer;
            int n5 = other.rankAgainst(this);
            int n4 = other.distanceTo(this);
            // In a forced probe, a vehicle moving the same way must have n5 in [-6144, 0] and one
            // moving the opposite way must have n5 in [0, 6144]; anything else is no contact.
            if (force && ((n5 > 0 || n5 < -6144) && this.direction == other.direction || (n5 < 0 || n5 > 6144) && this.direction != other.direction)) {
                return false;
            }
            // Negative n5 is then wrapped by 6144; for example, -100 becomes 6044.
            if (force && (n5 < 0 && this.direction == other.direction || n5 > 0 && this.direction != other.direction)) {
                if (n5 < 0) {
                    n5 += 6144;
                } else {
                    n5 -= 6144;
                }
            }
            // Impacts scale with relative speed; for example frameData[1] = 50 and a speed gap of
            // 40 give 50 * 40 / 100 = 20.
            int n11 = GameCanvas.absValue(other.speed - this.speed);
            // Both measures fall inside the other vehicle's length: a side contact, with events 1
            // and 2 split by which vehicle has the lower bumpX.
            if (n4 >= 0 && n4 - s6 < 0 && n5 - s6 < 0) {
                if (this.isAhead(other)) {
                    if (!force) {
                        if (this.bumpX < other.bumpX) {
                            other.handleEvent(1, this.frameData[1] * n11 / 100, bl4);
                            this.handleEvent(2, other.frameData[1] * n11 / 100, bl);
                        } else {
                            other.handleEvent(2, this.frameData[1] * n11 / 100, bl4);
                            this.handleEvent(1, other.frameData[1] * n11 / 100, bl);
                        }
                        markCollision(this, other);
                        // In layout mode 7, the first such hit by kind 1 on kind 0 saves
                        // coinCount2 into introDuration and sets it to 4; confirmShown makes this
                        // happen only once.
                        if (GameScreen.layoutMode == 7 && !GameScreen.confirmShown && this.isDrifting && bl10) {
                            GameScreen.isFinalStage = true;
                            GameScreen.confirmShown = true;
                            GameScreen.introDuration = GameScreen.coinCount2;
                            GameScreen.coinCount2 = 4;
                        }
                    }
                    return true;
                }
            } else if (n4 >= 0 && n5 - s6 < 0 && this.isAhead(other)) {
                if (!force) {
                    if (this.isOpposite(this.direction, other.direction)) {
                        // A head-on contact uses the sum of the speeds and raises event 8 on both
                        // vehicles.
                        int temp = other.speed + this.speed;
                        this.moveAlongRoute(s6 - n5);
                        other.handleEvent(8, this.frameData[1] * temp / 100, bl4);
                        this.handleEvent(8, temp * other.frameData[1] / 100, bl);
                        markCollision(this, other);
                        return true;
                    }
                    this.moveAlongRoute(s6 - n5);
                    other.handleEvent(6, this.frameData[1] * n11 / 100, bl4);
                    this.handleEvent(3, other.frameData[1] * n11 / 100, bl);
                    markCollision(this, other);
                    if (GameScreen.layoutMode == 7 && !GameScreen.confirmShown && this.isDrifting && bl10) {
                        GameScreen.isFinalStage = true;
                        GameScreen.confirmShown = true;
                        GameScreen.introDuration = GameScreen.coinCount2;
                        GameScreen.coinCount2 = 4;
                    }
                }
                return true;
            }

            // The same tests as above, for the other vehicle on the other side, using this
            // vehicle's length s3.
            if (n4 <= 0 && n4 > -s3 && n5 > -s3) {
                if (this.isAhead(other)) {
                    if (!force) {
                        if (this.bumpX < other.bumpX) {
                            other.handleEvent(1, this.frameData[1] * n11 / 100, bl4);
                            this.handleEvent(2, other.frameData[1] * n11 / 100, bl);
                        } else {
                            other.handleEvent(2, this.frameData[1] * n11 / 100, bl4);
                            this.handleEvent(1, other.frameData[1] * n11 / 100, bl);
                        }
                        markCollision(this, other);
                        if (GameScreen.layoutMode == 7 && !GameScreen.confirmShown && this.isDrifting && bl10) {
                            GameScreen.isFinalStage = true;
                            GameScreen.confirmShown = true;
                            GameScreen.introDuration = GameScreen.coinCount2;
                            GameScreen.coinCount2 = 4;
                        }
                    }
                    return true;
                }
            } else if (n4 <= 0 && n5 > -s3 && this.isAhead(other)) {
                if (!force) {
                    // Moves by the overlap -n5 - s3 before the events are raised.
                    this.moveAlongRoute(-n5 - s3);
                    other.handleEvent(3, this.frameData[1] * n11 / 100, bl4);
                    this.handleEvent(6, other.frameData[1] * n11 / 100, bl);
                    markCollision(this, other);
                    if (GameScreen.layoutMode == 7 && !GameScreen.confirmShown && this.isDrifting && bl10) {
                        GameScreen.isFinalStage = true;
                        GameScreen.confirmShown = true;
                        GameScreen.introDuration = GameScreen.coinCount2;
                        GameScreen.coinCount2 = 4;
                    }
                }
                return true;
            }
            // No contact in this lane, so the kind-0 marker is cleared.
            this.isDrifting = false;
        }
        return false;
    }

    void decideMove(int n) {
        // The move is skipped when the random roll exceeds n, and also for kinds 1 and 2 in the
        // listed drive states.
        boolean mininn = GameCanvas.absValue(GameCanvas.nextRandom() % 100) > n;
        if (this.kind == 1 && (this.driveState == 3 || this.driveState == 4) || this.kind == 2 && (this.driveState == 3 || this.driveState == 4 || this.driveState == 2) || mininn) return;
        // The step is half of n, or all of n when findTarget finds a target; for example n = 40
        // gives 20 or 40.
        int step = n * 50 / 100;
        this.lastIndex = -1;
        int n3 = this.findTarget();
        if (n3 != -1) {
            this.lastIndex = n3;
            this.lastPos = this.position;
            step = n * 100 / 100;
        } else if (this.blocker != null) {
            // The blocker is released once this vehicle is past its row, or on the same row more
            // than 100 beyond its bumpY; otherwise the vehicle holds (3).
            if (this.position > this.blocker.position || this.position == this.blocker.position && this.bumpY > this.blocker.bumpY + 100) {
                this.blocker = null;
            } else {
                this.lastIndex = 3;
                this.lastPos = -1;
                n3 = 3;
            }
        }
        int n4 = -1;
        if (this.position > 0 && this.position < GameScreen.rowCounts[this.lane2])
            n4 = this.checkLaneAhead(this.position);
        if (n4 != -1 && mininn) {
            this.lastIndex = 2;
        }
        boolean bl2 = false;
        if (this.blocker != null && this.blocker.flipped == this.flipped && this.kind != 1) {
            bl2 = true;
        }

        // When behind a pending row and nothing is found now, the pending row is probed again. The
        // step is 75 when that row is next, and the vehicle holds if the probe finds nothing.
        if (this.position < this.lastPos && n4 == -1 && n3 == -1) {
            this.lastIndex = this.checkLaneAhead(this.lastPos);
            if (this.lastPos == this.position + 1) {
                step = 75;
            }
            if (this.lastIndex == -1) {
                this.lastIndex = 3;
            }
        } else if (this.position > this.lastPos || this.position == 0 && n3 == -1 || !bl2) {
            int n2 = -1;
            int n5 = -1;
            if (this.position + 1 > 0 && this.position < GameScreen.rowCounts[this.lane2])
                n2 = this.checkLaneAhead(this.position + 1);
            if (this.position + 2 > 0 && this.position + 2 < GameScreen.rowCounts[this.lane2])
                n5 = this.checkLaneAhead(this.position + 2);
            if (n4 != -1) {
                this.lastIndex = n4;
                this.lastPos = this.position;
            } else if (n2 != -1) {
                this.lastIndex = n2;
                this.lastPos = this.position + 1;
                step = 75;
            } else if (n5 != -1) {
                this.lastIndex = n5;
                this.lastPos = this.position + 2;
            } else {
                this.lastIndex = -1;
            }
        }
        // Layout mode 4 cuts the step to a third.
        if (GameScreen.layoutMode == 4) {
            step /= 3;
        }
        if (this.lastIndex == 2 && mininn) {
            this.targetSpeed = 0;
            this.speed = 0;
        }
        if (this.lastIndex == 0) {
            // The shift direction is inverted when flipped differs from the player's, so lane 0
            // and lane 1 keep one meaning in the player's frame.
            if (this.flipped == GameScreen.player.flipped) {
                this.collisionTimer -= step;
            } else {
                this.collisionTimer += step;
            }
            if (this.collisionTimer < GameScreen.laneWidth + GameScreen.carSpacing / 10) {
                this.collisionTimer = GameScreen.laneWidth + GameScreen.carSpacing / 10;
            } else if (this.collisionTimer > -GameScreen.laneWidth - GameScreen.carSpacing / 10) {
                this.collisionTimer = -GameScreen.laneWidth - GameScreen.carSpacing / 10;
            }
        } else if (this.lastIndex == 1) {
            if (this.flipped == GameScreen.player.flipped) {
                this.collisionTimer += step;
            } else {
                this.collisionTimer -= step;
            }
            if (this.collisionTimer < GameScreen.laneWidth + GameScreen.carSpacing / 10) {
                this.collisionTimer = GameScreen.laneWidth + GameScreen.carSpacing / 10;
            } else if (this.collisionTimer > -GameScreen.laneWidth - GameScreen.carSpacing / 10) {
                this.collisionTimer = -GameScreen.laneWidth - GameScreen.carSpacing / 10;
            }
        } else if (this.lastIndex != 3 && this.position >= 0 && this.position < GameScreen.rowCounts[this.lane2]) {
            int n6;
            int n7;
            if (this.flipped != GameScreen.player.flipped) {
                n6 = GameScreen.cellCount - GameScreen.playerLane;
                n7 = ~GameScreen.playerOffset;
            } else {
                n6 = GameScreen.playerLane;
                n7 = GameScreen.playerOffset;
            }
            n6 = this.searchSlot(n7, this.endIndex, this.position);
            int n8 = GameScreen.laneWidth + (-GameScreen.laneWidth / 2) * n6 + GameScreen.carSpacing / 4 + GameScreen.carSpacing / 8 * (n6 % 2);
            if (this.collisionTimer < n8) {
                this.collisionTimer += 10;
            } else if (this.collisionTimer > GameScreen.laneWidth + (-GameScreen.laneWidth / 2) * n6 + GameScreen.carSpacing / 3 + GameScreen.carSpacing / 8 * (n6 % 2)) {
                this.collisionTimer -= 10;
            }
        }
        // With no decision, any pending row is dropped too.
        if (this.lastIndex == -1) {
            this.lastPos = -1;
        }
    }

    /**
     * Suggests a lane shift for row n2 (0 or 1), or returns -1 when there is nothing to avoid or
     * when the vehicle should not shift.
     */
    int checkLaneAhead(int n2) {
        if (this.flipped) {
            // Rows are counted from the other end when flipped.
            n2 = GameScreen.rowCounts[this.lane2] - n2;
        }
        short s = this.frameData[this.shapeIndex + 6];
        short s1 = this.frameData[6 - this.shapeIndex];
        int n3 = this.collisionTimer - s;
        int n4 = s1 + this.collisionTimer;
        // Only rows from -10 up to rowCounts + 9 exist; the tables are indexed with an offset of
        // 10.
        if (n2 >= GameScreen.rowCounts[this.lane2] + 10 || n2 < -10) {
            return -1;
        }
        int n7 = GameScreen.cellFlags2[this.lane2][n2 + 10];
        // Segment cells with index 0, in plain or mirrored form, are ignored.
        if ((n7 & 0xF000) == 12288 && n7 != 12288 && n7 != 14336) {
            int n9 = n7 & 0x7FF;
            short[] arrs = GameScreen.segmentCaches[n9];
            if (arrs == null) {
                return -1;
            }
            boolean bl2 = (n7 & 0x800) != 0;
            int n10 = arrs.length;
            short s2 = GameScreen.cellParams[this.lane2][n2 + 10];
            for (int n8 = 0; n8 < n10; n8 += 2) {
                boolean bl3 = false;
                boolean bl4 = false;
                int n12 = arrs[n8] + s2;
                int n13 = arrs[n8 + 1] + s2;
                // A segment wider than 2.5 carSpacing suggests 1 and one wider than 1.5 suggests
                // 0, whatever the overlap.
                if (GameCanvas.absValue(n13 - n12) > GameScreen.carSpacing * 5 / 2) {
                    bl3 = true;
                } else if (GameCanvas.absValue(n13 - n12) > GameScreen.carSpacing * 3 / 2) {
                    bl4 = true;
                }
                int n14 = n12;
                if (bl2) {
                    n14 = -n13;
                    n13 = -n12;
                }
                int n15 = n13 - n3;
                int n16 = n4 - n14;
                // Only segments that overlap the vehicle's interval count, and only while airTime
                // is 0.
                if (n15 <= 0 || n16 <= 0 || this.airTime != 0) continue;
                int n11 = GameScreen.stepOffsets[n9];
                if (this.flipped) {
                    n11 >>= 1;
                }
                // Bit 0 of stepOffsets (bit 1 when flipped) turns the answer into -1 while moving
                // forward. Otherwise the side with the larger overlap decides: for example 50
                // against 120, with the same flipped value as the player, gives 1.
                return (n11 & 1) == 1 && this.speed > 0 ? -1 : (bl3 ? 1 : (bl4 ? 0 : (n15 > n16 && this.flipped == GameScreen.player.flipped || n15 < n16 && this.flipped != GameScreen.player.flipped ? 0 : 1)));
            }
        }
        return -1;
    }
}
