/*
 * Moves a vehicle along track segments made of tiles of 2048 sub-units each, and handles segment
 * ends: clamping, sliding onto side roads and handing over to connected tracks through the
 * junction tables in Game. advance is the per-frame step that turns heading and dt into tile and
 * sub-tile changes. It then rebuilds the mirrored view coordinates (laneOffset, depth) and the
 * route distance that distanceTo, reachedGoal and interpolateOffset read. update3 drives a
 * pursuing vehicle that appears after idleTicks reaches a delay, copies the lead vehicle's
 * position and sets the player's boostFlag when the player is close behind it. Static fields are
 * shared by every instance, and many Game statics (cameraOffset, camBaseX, cameraY) are read and
 * written directly.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr320;

final class Vehicle implements GameConstants {
    /**
     * Time accumulated by update3 while no pursuer is active; it is reset to 0 on spawn, while the
     * player is inside the spawn window, and on every active frame.
     */
    static int idleTicks;
    static boolean respawning;
    static Vehicle player;
    private static byte[] borderSteps = {6, 4, 2};
    static boolean hornPlayed = false;
    /**
     * Scratch flags for the four sides, refilled at the start of each advance call and shared by
     * all instances, so they hold only the current call's values.
     */
    private static boolean[] blockedDirs = new boolean[4];
    boolean active;
    int baseSpeed;
    /**
     * Index 1 is set to 100 on placement and spawn; index 6 is the half-width of the player's
     * boost window in update3, so the array must be allocated before either.
     */
    short[] laneLengths;
    int lowSpeed;
    int lastForward;
    int freezeTimer;
    int speed;
    /**
     * Planned sequence of track ids; laneVelocity is the index of the entry currently being
     * driven.
     */
    int[] routeIds;
    int actionState;
    int trackStamp;
    int animFrame;
    int depth;
    int laneOffset;
    int baseRow;
    int frameCounter;
    int startSlot;
    int frameStep;
    int actionCooldown;
    int pixelY;
    public int finishOrder;
    int displaySpeed;
    boolean mirrored;
    int invulnTimer;
    int lastDamage;
    int attackTimer;
    int heading;
    int drift;
    int trackPos;
    /**
     * Compared with trackPos to detect that the vehicle entered a new tile; advance sets it only
     * when it relocates the vehicle.
     */
    int currentTile;
    /**
     * Sub-tile distance is not included; only whole tiles, computed at the end of advance.
     */
    int distanceLeft;
    int posX2;
    int baseY;
    int gridColumn;
    boolean ghost;
    private int aiState;
    /**
     * Side index (0..3) of the turn the vehicle will take at the end of its track while
     * turnPending is set.
     */
    private int pendingCmd;
    private int baseSubPos;
    public byte deathPhase;
    boolean hasMagnet;
    private boolean hasLoot;
    private boolean isOnRoad;
    private int headingY;
    private int fallSpeed;
    private int attackPower;
    private int goalTrack;
    /**
     * goalPos and goalCx/goalCz are the tile, lateral and sub-tile target used by reachedGoal.
     */
    private int goalPos;
    private int goalCx;
    private int goalCz;
    private boolean turnPending;
    private boolean dead;
    private boolean boostFlag;
    private boolean fromBehind;
    int trackId;
    int laneVelocity;
    int direction;
    int exitLane;
    int animIndex = 0;
    int altSprite = 0;
    private int defaultMode = Settings.defaultMode;
    int frameCount = 1;
    boolean blocked = false;
    private int moveType = 0;
    int kind;

    /**
     * Steps run in a fixed order: move and carry into trackPos, clamp at closed ends, then (player
     * only) junction and side-road hand-over, pending turns, mirrored coordinates and route
     * distance; each later step assumes trackPos is already normalized by the earlier ones.
     */
    final void advance(int dt) {
        if (Game.cinematicId >= 0) {
            return;
        }

        int movedX;
        // The step is the fixed-point cosine of the heading times dt. Inside the segment the
        // tile's segmentData bends the heading; in the extension zones (-10 and beyond the length)
        // no tile entry exists, so only -lastDamage is used.
        if (trackPos >= 0 && trackPos < Game.segmentLengths[trackId] && Game.cinematicId < 0) {
            movedX = Util.fixedRound(Util.fixedCos(-lastDamage + Game.segmentData[Game.segmentOffsets[trackId] + trackPos]) * dt);
        } else {
            movedX = Util.fixedRound(Util.fixedCos(-lastDamage) * dt);
        }
        // A backward step past tile -10 is refused and the whole call ends, so nothing else is
        // updated on that frame.
        if (gridColumn + movedX < 0 && trackPos - 1 < -10) {
            return;
        }
        gridColumn += movedX;
        if (kind == 0) {
            // Stat 6 accumulates the absolute distance moved by the player.
            Game.adjustStat(6, Util.absValue(movedX));
        }
        // Carry into whole tiles, e.g. gridColumn 1900 + movedX 300 = 2200 becomes 152 with
        // trackPos one higher. For the player, every tile left inside the segment adds its
        // segmentData to cameraOffset and its offsetsX to totalOffsetX.
        while (gridColumn >= 2048) {
            if (kind == 0 && trackPos >= 0 && trackPos < Game.segmentLengths[trackId]) {
                if (Game.cinematicId < 0) {
                    Game.cameraOffset += Game.segmentData[Game.segmentOffsets[trackId] + trackPos];
                }
                Game.totalOffsetX += Game.offsetsX[Game.segmentOffsets[trackId] + trackPos];
            }
            gridColumn -= 2048;
            trackPos++;
        }
        // The backward borrow subtracts the same per-tile values for the tile just re-entered, so
        // both sums stay matched to the current position.
        while (gridColumn < 0) {
            if (trackPos - 1 < -10) {
                return;
            }
            gridColumn += 2048;
            trackPos--;
            if (kind == 0 && trackPos >= 0 && trackPos < Game.segmentLengths[trackId]) {
                if (Game.cinematicId < 0) {
                    Game.cameraOffset -= Game.segmentData[Game.segmentOffsets[trackId] + trackPos];
                }
                Game.totalOffsetX -= Game.offsetsX[Game.segmentOffsets[trackId] + trackPos];
            }
        }
        blocked = false;
        // Side index relative to exitLane: the exit index of this track, shifted by two once
        // trackPos is at or past the start, kept in 0..3.
        int side = (findExitIndex(exitLane, trackId) + ((trackPos < 0) ? 0 : 2)) % 4;
        int yaw;
        // Yaw is measured in units where a quarter turn is 512. Non-player vehicles derive it from
        // direction: 0 gives 512, 1 gives 0, 2 gives -512 and 3 gives -1024.
        if (kind == 0) {
            if (Game.cinematicId >= 0) {
                yaw = (side - 1) * -512;
            } else {
                yaw = Game.cameraYaw;
            }
        } else {
            yaw = 512 - (direction * 512);
        }
        // Sides for which isPassableAlt(exitLane, dir) is true are treated below exactly like
        // sides with no connected track (value 255).
        for (int dir = 0; dir < 4; dir++) {
            blockedDirs[dir] = false;
            if (Game.isPassableAlt(exitLane, dir)) {
                blockedDirs[dir] = true;
            }
        }
        // Neighbouring sides of direction on the 0..3 ring, e.g. direction 0 gives left 3 and
        // right 1.
        int leftDir = (direction + 3) % 4;
        int rightDir = (direction + 1) % 4;

        // Past the end of the segment with no road ahead: slide to a side road or stop
        if (speed >= 0 && trackPos > Game.segmentLengths[trackId] + 10 - 1
                && ((Game.circuitSides[exitLane][0] == 255 || blockedDirs[0]) && yaw > 256 && yaw <= 768
                || (Game.circuitSides[exitLane][1] == 255 || blockedDirs[1]) && yaw > -256 && yaw <= 256
                || (Game.circuitSides[exitLane][2] == 255 || blockedDirs[2]) && yaw > -768 && yaw <= -256
                || (Game.circuitSides[exitLane][3] == 255 || blockedDirs[3]) && (yaw > -1280 && yaw <= -768 || yaw > 768 && yaw <= 1280))) {
            // The condition above maps yaw sectors centred on 512, 0, -512 and ±1024 to sides 0 to
            // 3 and fires when the side faced is closed. Past length+10 the vehicle is pulled back
            // to exactly length+10 (trackPos -= trackPos - X leaves X) with gridColumn 1536. A
            // lateral offset of 60..270 toward an open neighbouring side is pushed 270 further
            // into that side road; otherwise the vehicle is blocked and stopped.
            if (trackPos > Game.segmentLengths[trackId] + 10) {
                gridColumn = 1536;
                trackPos -= trackPos - (Game.segmentLengths[trackId] + 10);
                currentTile = trackPos;

                if (kind == 0 && Game.circuitSides[exitLane][leftDir] != 255 && !blockedDirs[leftDir] && Game.camBaseX > 60 && Game.camBaseX < 270) {
                    attackTimer += 270;
                    drift += 270;
                    Game.camBaseX += 270;
                } else if (kind == 0 && Game.circuitSides[exitLane][rightDir] != 255 && !blockedDirs[rightDir] && Game.camBaseX < -60 && Game.camBaseX > -270) {
                    attackTimer -= 270;
                    drift -= 270;
                    Game.camBaseX -= 270;
                } else {
                    blocked = true;
                    speed = 0;
                }
            } else if (gridColumn > 1536) {
                gridColumn = 1536;
                // A non-player vehicle with a pending turn is also stepped back one tile so it
                // waits before the end rather than on it.
                if (turnPending) {
                    if (kind != 0) {
                        trackPos--;
                        currentTile = trackPos;
                    }
                }
                if (kind == 0 && Game.circuitSides[exitLane][leftDir] != 255 && !blockedDirs[leftDir] && Game.camBaseX > 60 && Game.camBaseX < 270) {
                    attackTimer += 270;
                    drift += 270;
                    Game.camBaseX += 270;
                } else if (kind == 0 && Game.circuitSides[exitLane][rightDir] != 255 && !blockedDirs[rightDir] && Game.camBaseX < -60 && Game.camBaseX > -270) {
                    attackTimer -= 270;
                    drift -= 270;
                    Game.camBaseX -= 270;
                } else {
                    blocked = true;
                    speed = 0;
                }
            }
        }

        // Reversing into a closed end
        if (speed < 0 && (trackPos < -10 || trackPos == Game.segmentLengths[trackId] + 10 - 1 || trackPos == Game.segmentLengths[trackId] + 10 - 2)
                && (yaw > 256 && yaw <= 768 && (Game.circuitSides[Game.cameraY][2] == 255 || blockedDirs[2])
                || yaw > -256 && yaw <= 256 && (Game.circuitSides[Game.cameraY][3] == 255 || blockedDirs[3])
                || yaw > -768 && yaw <= -256 && (Game.circuitSides[Game.cameraY][0] == 255 || blockedDirs[0])
                || (yaw > -1280 && yaw <= -768 || yaw > 768 && yaw <= 1280) && (Game.circuitSides[Game.cameraY][1] == 255 || blockedDirs[1]))) {
            // Reversing uses the opposite side in each yaw sector and the row of Game.cameraY.
            // Below -11 the vehicle is placed at -11, sub-position 512, and stopped. At length+8
            // it is moved forward to length+9. At length+9 it is held at sub-position 512 or more.
            if (trackPos < -11) {
                trackPos -= trackPos - -11;
                currentTile = trackPos;
                gridColumn = 512;
                speed = 0;
            } else if (trackPos == Game.segmentLengths[trackId] + 10 - 2) {
                trackPos++;
                currentTile = trackPos;
                gridColumn = 512;
                speed = 0;
            } else if (gridColumn < 512) {
                gridColumn = 512;
                speed = 0;
            }
        }

        // The rest of this block changes the shared camera and circuit state, so it runs only for
        // the player outside cinematics.
        if (kind == 0 && Game.cinematicId < 0) {
            // isOnRoad is cleared on the first tile change within -6..length+6 after a hand-over.
            if (isOnRoad && currentTile != trackPos && trackPos >= -6 && trackPos < Game.segmentLengths[trackId] + 6) {
                isOnRoad = false;
            }
            // The midpoint tile triggers readOffsetTable once, on the frame the vehicle enters it.
            if (currentTile != trackPos && trackPos == Game.segmentLengths[trackId] >> 1) {
                Game.readOffsetTable();
            }
            if (trackPos >= 0 && trackPos < Game.segmentLengths[trackId]) {
                // After entering a track from its start, the circuit for the junction at this end
                // is drawn once the vehicle is a tile in. The view, attackTimer and drift are
                // rebased by removing cameraOffset through decodeBit, which is then zeroed so
                // later tile carries start from a clean sum.
                if (trackPos >= 1 && Game.junctionPending) {
                    byte junction = mirrored ? Game.segmentCounts[trackId] : Game.altStartTypes[trackId];
                    if (Game.cameraY != junction) {
                        Game.resetPolyTable();
                        Game.drawCircuit(junction, true);
                        Game.viewX = Game.decodeBit(Game.viewX - Game.cameraOffset);
                        Game.viewTargetX = Game.decodeBit(Game.viewTargetX - Game.cameraOffset);
                        attackTimer = Game.decodeBit(attackTimer - Game.cameraOffset);
                        drift = Game.decodeBit(drift - Game.cameraOffset);
                        Game.cameraOffset = 0;
                        Game.sideSwitched = false;
                        Game.junctionPending = false;
                    }
                }
            } else {
                // Extension zones before and after the segment, where the vehicle can switch onto
                // a crossing road.
                int roadEnd = Game.segmentLengths[trackId] + 10;
                // sideSwitched allows one swap per visit. A lateral offset past 256 turns the
                // vehicle onto the crossing road: its lateral offset becomes the along-road
                // position and its distance into the zone becomes the new lateral offset.
                if (!Game.sideSwitched) {
                    if (Game.camBaseX > 256) {
                        attackTimer -= 512;
                        drift -= 512;
                        Game.viewX -= 512;
                        // Example: trackPos roadEnd+1 with gridColumn 300 gives newPosX 2348.
                        // posX2 -3000 gives lateral 3000, so trackPos becomes roadEnd+1 and
                        // gridColumn 952.
                        int newPosX = (trackPos - (trackPos < 0 ? -10 : roadEnd) << 11) + gridColumn;
                        int lateral = -this.posX2;
                        trackPos = (trackPos < 0 ? -10 : roadEnd) + lateral / 2048;
                        gridColumn = lateral % 2048;
                        // Java division truncates toward zero: lateral -3000 gives /2048 = -1 and
                        // %2048 = -952, which the loop turns into 1096 with trackPos at -2 from
                        // the base.
                        while (gridColumn < 0) {
                            gridColumn += 2048;
                            trackPos--;
                        }

                        currentTile = trackPos;
                        this.posX2 = newPosX;
                        Game.sideSwitched = true;
                        isOnRoad = true;
                        clearFlags();

                        Game.frameIndex &= ~0x800;
                        Game.edgeMask = 0;
                    } else if (Game.camBaseX < -256) {
                        attackTimer += 512;
                        drift += 512;
                        Game.viewX += 512;
                        int newPosX = -((trackPos - (trackPos < 0 ? -10 : roadEnd) << 11) + gridColumn);
                        int lateral = this.posX2;
                        trackPos = (trackPos < 0 ? -10 : roadEnd) + lateral / 2048;
                        gridColumn = lateral % 2048;
                        while (gridColumn < 0) {
                            gridColumn += 2048;
                            trackPos--;
                        }

                        currentTile = trackPos;
                        this.posX2 = newPosX;
                        Game.sideSwitched = true;
                        isOnRoad = true;
                        clearFlags();

                        Game.frameIndex &= ~0x800;
                        Game.edgeMask = 0;
                    }
                }

                int exitSide;
                // Running past length+11 restarts at tile -8 with currentTile -9, so the next
                // frame sees a tile change.
                if (trackPos > Game.segmentLengths[trackId] + 11) {
                    trackPos = -8;
                    currentTile = -9;
                    exitSide = 0;
                } else if (trackPos <= -11) {
                    if (Game.cameraYaw > 256 && Game.cameraYaw <= 768) {
                        mirrored = true;
                        exitSide = 2;
                    } else if (Game.cameraYaw > -256 && Game.cameraYaw <= 256) {
                        exitSide = 3;
                        mirrored = false;
                    } else if (Game.cameraYaw > -768 && Game.cameraYaw <= -256) {
                        mirrored = false;
                        exitSide = 0;
                    } else if ((Game.cameraYaw > -1280 && Game.cameraYaw <= -768) || (Game.cameraYaw > 768 && Game.cameraYaw <= 1280)) {
                        mirrored = true;
                        exitSide = 1;
                    } else {
                        exitSide = 0;
                    }

                    if (Game.circuitSides[Game.cameraY][exitSide] != 255) {
                        direction = (exitSide + 2) % 4;
                        int nextTrack = Game.circuitSides[Game.cameraY][exitSide];
                        if (nextTrack != trackId) {
                            trackId = nextTrack;
                            isOnRoad = true;
                            clearFlags();
                            if (trackPos < 0) {
                                // A negative position is re-expressed from the new track's far
                                // end, e.g. new length 30 and trackPos -11 give 39, which is
                                // length+9. currentTile is put one tile behind in the direction of
                                // travel so the change is detected.
                                trackPos = Game.segmentLengths[trackId] + 20 + trackPos;
                                if (speed > 0) {
                                    currentTile = trackPos - 1;
                                } else {
                                    currentTile = trackPos + 1;
                                }
                            }

                            Game.resetPolyTable();
                            Game.drawCircuit(Game.cameraY, false);
                        }
                    }
                } else {
                    exitSide = 0;
                }
                // Still before the start: when reversing, the entrance junction of this track is
                // redrawn if it differs from cameraY. A new track is then chosen by yaw with a
                // different side mapping, and junctionPending is set so the block above rebases
                // once the vehicle is a tile in.
                if (trackPos < 0) {
                    if (speed < 0) {
                        byte junction = mirrored ? Game.altStartTypes[trackId] : Game.segmentCounts[trackId];
                        if (junction != Game.cameraY) {
                            Game.scrollX = 0;
                            Game.resetPolyTable();
                            Game.drawCircuit(junction, false);
                        }
                    }

                    if (Game.cameraYaw > 256 && Game.cameraYaw <= 768) {
                        mirrored = true;
                        exitSide = 0;
                    } else if (Game.cameraYaw > -256 && Game.cameraYaw <= 256) {
                        mirrored = false;
                        exitSide = 1;
                    } else if (Game.cameraYaw > -768 && Game.cameraYaw <= -256) {
                        mirrored = false;
                        exitSide = 2;
                    } else if ((Game.cameraYaw > -1280 && Game.cameraYaw <= -768) || (Game.cameraYaw > 768 && Game.cameraYaw <= 1280)) {
                        exitSide = 3;
                        mirrored = true;
                    }

                    if (Game.circuitSides[Game.cameraY][exitSide] != 255) {
                        Game.junctionPending = true;
                        direction = exitSide;
                        int nextTrack = Game.circuitSides[Game.cameraY][exitSide];
                        if (nextTrack != trackId) {
                            trackId = nextTrack;
                            isOnRoad = true;
                            clearFlags();
                            // Orientation is brought in line with Game.tileSolid for the new track
                            // before it is selected and drawn.
                            if (mirrored != Game.tileSolid[trackId]) {
                                mirror();
                            }

                            Game.selectTrack(trackId);
                            Game.resetPolyTable();
                            Game.drawCircuit(Game.cameraY, false);
                        }
                    }
                }
            }
        }

        // A pending turn resolves once the vehicle is past the segment. Going straight needs the
        // vehicle past roadEnd. A side turn needs a lateral offset of more than one tile (2048)
        // toward that side; the sign test depends on whether the vehicle travels with or against
        // the player.
        int roadEnd = Game.segmentLengths[trackId] + 10;
        if (trackPos >= Game.segmentLengths[trackId] && turnPending) {
            int turned;
            if (trackPos > roadEnd && pendingCmd == direction) {
                // Going straight wraps the sub-position. The lateral offset is negated when the
                // new side is perpendicular to the player's direction, so it stays expressed in
                // the player's frame.
                gridColumn %= 2048;
                if (pendingCmd != Game.player.direction && pendingCmd != (Game.player.direction + 2) % 4) {
                    this.posX2 = -this.posX2;
                }
                turned = 1;
            } else {
                turned = 0;
            }

            // Left turn: the same axis swap as the side-road switch, but the new sub-position uses
            // the absolute remainder, and the offset is negated again if the new direction opposes
            // the player's.
            if (pendingCmd == (direction + 3) % 4 && ((this.posX2 < -2048 && direction == Game.player.direction) || (this.posX2 > 2048 && direction != Game.player.direction))) {
                attackTimer -= 512;
                drift -= 512;
                int newPosX = (trackPos - roadEnd << 11) + gridColumn;
                int lateral = -this.posX2;
                trackPos = lateral / 2048 + roadEnd;
                gridColumn = Util.absValue(lateral % 2048);
                this.posX2 = newPosX;
                if (pendingCmd == (Game.player.direction + 2) % 4) {
                    this.posX2 = -this.posX2;
                }
                turned = 1;
            }

            // Right turn: the mirror of the left turn, with signs reversed.
            if (pendingCmd == (direction + 1) % 4 && ((this.posX2 > 2048 && direction == Game.player.direction) || (this.posX2 < -2048 && direction != Game.player.direction))) {
                attackTimer += 512;
                drift += 512;
                int newPosX = -((trackPos - roadEnd << 11) + gridColumn);
                int lateral = this.posX2;
                trackPos = roadEnd + lateral / 2048;
                gridColumn = Util.absValue(lateral % 2048);
                this.posX2 = newPosX;
                if (pendingCmd == (Game.player.direction + 2) % 4) {
                    this.posX2 = -this.posX2;
                }
                turned = 1;
            }

            // The turn takes effect only if exitLane has a track on that side. Directions 0 and 3
            // run mirrored. The vehicle enters at tile -9 with currentTile -10, so a tile change
            // is registered.
            if (turned != 0 && Game.circuitSides[exitLane][pendingCmd] != 255) {
                direction = pendingCmd;
                if (direction != 1 && direction != 2) {
                    mirrored = true;
                } else {
                    mirrored = false;
                }

                trackId = Game.circuitSides[exitLane][pendingCmd];
                turnPending = false;
                if (kind != 1) {
                    setSteerRate(direction);
                }
                trackPos = -9;
                currentTile = trackPos - 1;
            }
        } else if (trackPos == 0) {
            // On the first tile, exitLane records the junction ahead: segmentCounts when mirrored,
            // altStartTypes otherwise.
            exitLane = mirrored ? Game.segmentCounts[trackId] : Game.altStartTypes[trackId];
        }

        // laneOffset and depth are the position in the track's own forward orientation; a mirrored
        // vehicle maps trackPos and gridColumn through mirrorIndex and mirrorSubPos. distanceTo
        // compares vehicles in these coordinates.
        if (mirrored) {
            depth = Game.mirrorSubPos(gridColumn);
            laneOffset = Game.mirrorIndex(trackId, trackPos);
            headingY = Game.mirrorSubPos(baseSubPos);
            baseRow = Game.mirrorIndex(trackId, currentTile);
        } else {
            depth = gridColumn;
            laneOffset = trackPos;
            headingY = baseSubPos;
            baseRow = currentTile;
        }

        // Remaining distance along the planned route
        if (routeIds != null && routeIds.length > 0) {
            // The route index moves forward only when the vehicle is on the very next track of the
            // route. distanceLeft is rebuilt from scratch: the rest of the current track to
            // length+10, plus length+20 for each later track. Example: lengths 30 and 40 with
            // trackPos 5 give 35, then 35+60 = 95.
            if (trackId != routeIds[laneVelocity] && laneVelocity < routeIds.length - 1 && trackId == routeIds[laneVelocity + 1]) {
                laneVelocity++;
            }

            for (int routeIndex = laneVelocity; routeIndex < routeIds.length; routeIndex++) {
                int routeTrack = routeIds[routeIndex];
                if (routeIndex == laneVelocity) {
                    distanceLeft = Game.segmentLengths[routeTrack] + 10 - trackPos;
                } else {
                    int previous = distanceLeft;
                    distanceLeft = Game.segmentLengths[routeTrack] + 20 + previous;
                }
            }
        }
    }

    /**
     * Each call moves posX2 halfway toward goalCx, e.g. 0 toward 100 gives 50, 75, 87. Approaching
     * from below can stall one short, so the value is snapped on the goal tile. Returns true only
     * when the vehicle stands on the goal tile in the orientation given by fromBehind, and then
     * stops it.
     */
    public final boolean reachedGoal() {
        if (posX2 != goalCx) {
            posX2 += (goalCx - posX2) >> 1;
        }
        if (trackId == goalTrack) {
            if (trackPos == goalPos) {
                posX2 = goalCx;
                gridColumn = goalCz;
                if (mirrored == fromBehind && Game.cinematicId < 0) {
                    displaySpeed = 0;
                    speed = 0;
                    return true;
                }
                // In the other orientation the goal is flagged in Game and goalPos is converted by
                // mirrorIndex, so later comparisons use the index seen from that orientation.
                if (Game.cinematicId < 0) {
                    Game.goalReached = true;
                    Game.chaseActive = true;
                    goalPos = Game.mirrorIndex(goalTrack, goalPos);
                }
            } else if (trackPos > goalPos && Game.cinematicId < 0) {
                // Overshooting the goal tile on the goal track snaps back to it.
                trackPos = goalPos;
            }
        } else if (trackPos == Game.segmentLengths[trackId] + 10 - 1) {
            int exitSide = findExitIndex(exitLane, goalTrack);
            if (exitSide == (direction + 3) % 4) {
                Game.camBaseX = 257;
            } else if (exitSide == (direction + 1) % 4) {
                Game.camBaseX = -257;
            }
        }
        return false;
    }

    public final void clearInput() {
        finishOrder = 0;
    }

    /**
     * On the same track the result is the segmentDistance from this vehicle to the other, negated,
     * with the sign flipped again when mirrored. Otherwise both distances are measured to a
     * junction the two tracks share; Integer.MAX_VALUE means the tracks share none.
     */
    final int distanceTo(Vehicle other) {
        if (trackId == other.trackId) {
            int distance = segmentDistance(laneOffset, depth, other.laneOffset, other.depth);
            return -(mirrored ? -distance : distance);
        }

        int otherTrack = other.trackId;
        int curTrack = trackId;
        byte junction = -1;

        // A track touches two junctions, listed in segmentCounts and altStartTypes; the first
        // match between the other track's and this track's is used.
        if (Game.segmentCounts[otherTrack] == Game.segmentCounts[curTrack] || Game.segmentCounts[otherTrack] == Game.altStartTypes[curTrack])
            junction = Game.segmentCounts[otherTrack];
        else if (Game.altStartTypes[otherTrack] == Game.altStartTypes[curTrack] || Game.altStartTypes[otherTrack] == Game.segmentCounts[curTrack])
            junction = Game.altStartTypes[otherTrack];

        if (junction == -1) {
            return Integer.MAX_VALUE;
        }

        int ownDist = 0;
        // Distance along this track to that junction, taken from the start zone (-10, 0) or to the
        // end zone (length+10, 0), depending on which end the junction is.
        if (junction == Game.segmentCounts[trackId]) {
            ownDist = segmentDistance(-10, 0, laneOffset, depth);
        } else if (junction == Game.altStartTypes[trackId]) {
            ownDist = segmentDistance(laneOffset, depth, Game.segmentLengths[trackId] + 10, 0);
        }

        int otherDist = 0;
        if (junction == Game.segmentCounts[other.trackId]) {
            otherDist = segmentDistance(-10, 0, other.laneOffset, other.depth);
        } else if (junction == Game.altStartTypes[other.trackId]) {
            otherDist = segmentDistance(other.laneOffset, other.depth, Game.segmentLengths[other.trackId] + 10, 0);
        }

        // If the track on the side opposite direction at the junction is this one, the result is
        // the summed distance, or the difference when laneOffset is -11 or -12. Otherwise it is
        // the negated sum.
        return Game.circuitSides[junction][(direction + 2) % 4] == trackId ? laneOffset == -11 || laneOffset == -12 ? Util.absValue(otherDist) - Util.absValue(ownDist) : Util.absValue(ownDist) + Util.absValue(otherDist) : -Util.absValue(ownDist) - Util.absValue(otherDist);
    }

    /**
     * Returns the lane inside the segment's edge margins that holds the count-th set bit of mask,
     * or -1. Lanes are read most significant bit first, so lane 0 is bit blockSize-1.
     */
    final int pickLane(int mask, int count, int pos) {
        int row;
        // The row used for edge flags is clamped into 0..length-1, so positions in the extension
        // zones use the first or last tile.
        if (pos < 0) {
            row = 0;
        } else {
            row = pos;
        }

        if (pos > Game.segmentLengths[trackId] - 1) {
            row = Game.segmentLengths[trackId] - 1;
        }

        // Bits 2-3 and 4-5 of the tile flags are the lane margins on each side; the wider one
        // bounds the random choice below.
        int leftEdge = (Game.segmentFlags[Game.segmentOffsets[trackId] + row] >> 2) & 3;
        int rightEdge = (Game.segmentFlags[row + Game.segmentOffsets[trackId]] >> 4) & 3;
        int edge;
        if (leftEdge > rightEdge) {
            edge = leftEdge;
        } else {
            edge = rightEdge;
        }

        // Off the segment: pick a random lane, on the player's side when following the player
        if (pos < 0 || pos >= Game.segmentLengths[trackId]) {
            // Off the segment a random lane is drawn from one of two ranges: the player's side
            // range when this vehicle shares the player's track and direction, the other range
            // otherwise.
            return (trackId != Game.player.trackId || direction != Game.player.direction) ? Util.randomRange(0 + edge, 2) : Util.randomRange(2, 4 - edge);
        }

        byte lanes = Game.blockSize;
        // Example: blockSize 4, mask 0b0110, count 2, no margins. Lane 0 leaves count 2, lane 1
        // makes it 1, lane 2 makes it 0 and is returned. A count already at 0 or below returns the
        // first lane inside the margins whatever the mask.
        for (int lane = 0; lane < lanes; lane++) {
            if (((mask >> (lanes - lane - 1)) & 1) == 1) {
                count--;
            }

            if (count <= 0 && lane > leftEdge - 1 && lane < lanes - rightEdge) {
                return lane;
            }
        }

        // If the count is never reached, the first set lane inside the margins is used.
        for (int lane = 0; lane < Game.blockSize; lane++) {
            if (((mask >> (lanes - lane - 1)) & 1) == 1 && lane > leftEdge - 1 && lane < lanes - rightEdge) {
                return lane;
            }
        }

        return -1;
    }

    /**
     * Places the vehicle at rest on a tile and lateral lane. With a negative trackId only trackId
     * and animIndex change. The sub-position is subPos offset by 1024. depth and laneOffset store
     * the given values directly, while a mirrored vehicle gets its trackPos from mirrorIndex.
     */
    final void placeOnTrack(int trackId, int laneOffset, int lane, int subPos) {
        animIndex = 0;
        this.trackId = trackId;
        if (trackId >= 0) {
            int sub = subPos + 1024;
            this.laneOffset = laneOffset;
            this.depth = sub;
            if (mirrored) {
                gridColumn = Game.mirrorSubPos(sub);
                trackPos = Game.mirrorIndex(this.trackId, laneOffset);
            } else {
                trackPos = laneOffset;
                gridColumn = sub;
            }

            frameCounter = 0;
            currentTile = trackPos;
            baseSubPos = gridColumn;
            moveType = 0;

            // The starting action state depends on Game.gameMode. In mode 18 it stays unchanged
            // when the vehicle is neither ghost nor magnet holder.
            if (Game.gameMode == 4) {
                actionState = 6;
            } else if (Game.gameMode == 9) {
                actionState = 10;
            } else if (Game.gameMode == 16) {
                actionState = 11;
            } else if (Game.gameMode == 18) {
                if (this.ghost) {
                    actionState = 10;
                } else if (this.hasMagnet) {
                    actionState = 11;
                }
            } else {
                if (moveType != 0 && moveType != 1) {
                    actionState = 5;
                } else {
                    actionState = 0;
                }
            }

            // The lateral position is the camera base plus lane times the grid unit.
            posX2 = Game.cameraBase + Game.gridUnit * lane;
            active = true;
            speed = 0;
            displaySpeed = 0;
            pixelY = 0;

            loadIdleFrame();
            laneLengths[1] = 100;
            defaultMode = Settings.defaultMode;
        }
    }

    final void setHealth(int health) {
        // Ignored during a death phase or cinematic. animFrame holds the health value here; the
        // ×100/100 leaves both values unchanged.
        if (deathPhase <= 0 && Game.cinematicId < 0) {
            if (kind == 0) {
                int oldPct = animFrame * 100 / 100;
                int newPct = health * 100 / 100;
                // For the player, losses are added to stat 6's neighbour stat 8 as negative
                // amounts. The bar receives the missing part of 100 and whether health fell.
                if (newPct < oldPct) {
                    Game.adjustStat(8, newPct - oldPct);
                }
                Game.updateHealthBar(100 - newPct, health < animFrame);
            }
            if (kind != 4) {
                animFrame = health;
            }
        }
    }

    final void moveTo(int i, int i48) {
        // Delegates to performAction with the third argument fixed to true.
        performAction(i, i48, true);
    }

    /**
     * Adds the fraction step/steps of the sub-tile movement since baseSubPos to attackTimer,
     * heading and drift. After a tile change the start is moved back 2048, so the crossing is
     * spanned. Example: baseSubPos 1900, now gridColumn 100 on the next tile, gives a full delta
     * of 248, or 62 at step 1 of 4.
     */
    final void interpolateOffset(int step, int steps) {
        int from = baseSubPos;
        if (currentTile != trackPos) {
            from -= 2048;
        }

        int delta = (gridColumn - from) * step / steps;
        attackTimer += delta;
        heading += delta;
        drift += delta;
    }

    final void update3(int dt) {
        // Turning pursuit off clears the pursuer at once, whatever state it is in.
        if (!Game.chaseEnabled) {
            active = false;
            respawning = false;
        }

        if (!active) {
            // The delay is Settings.chaseDelay, or in modes 9 and 18 the course's blastRadii value
            // times 1000. Spawning also needs the player strictly inside -9..length+9 on a track
            // that isTileSolid reports false for. The timer restarts whenever the player is in
            // that window, even if no spawn happened.
            if (Game.chaseEnabled && Game.copCount >= 100) {
                int maxIdle = Game.gameMode != 9 && Game.gameMode != 18 ? Settings.chaseDelay : Game.blastRadii[Game.courseIndex] * 1000;
                if (idleTicks >= maxIdle) {
                    if (Game.player.trackPos > -9 && Game.player.trackPos < (Game.segmentLengths[Game.player.trackId] + 10 - 1)) {
                        if (!Game.isTileSolid(Game.player.trackId)) {
                            initFromLead();
                            active = true;
                            altSprite = 0;
                            animFrame = 60;
                            laneLengths[1] = 100;
                            respawning = true;
                            resetInput();
                        }

                        idleTicks = 0;
                    }
                } else {
                    idleTicks += dt;
                }
            }
        } else {
            Vehicle lead = Game.player;
            idleTicks = 0;
            // The pursuer is re-initialised from the lead whenever the player has moved to another
            // track.
            if (trackId != Game.player.trackId) {
                initFromLead();
            }

            // A speed limit of zero forces the finish sequence unless it is already running
            // (states 5 to 7); copCount below 100 forces the slow-down state 3.
            if (getSpeedLimit() <= 0 && actionState != 5 && actionState != 6 && actionState != 7) {
                respawning = false;
                actionState = 5;
            } else if (Game.copCount < 100) {
                respawning = false;
                actionState = 3;
            }

            switch (actionState) {
                // Side-by-side pursuit: the target is 350 beside the lead while attackPower counts
                // down, then 300. posX2 moves one unit per frame toward the clamped target only
                // while actionCooldown is zero or less, and a running cooldown refills
                // attackPower.
                case 2: {
                    int target;
                    if (attackPower >= 0) {
                        attackPower -= dt;
                        target = posX2 > lead.posX2 ? lead.posX2 + 350 : lead.posX2 - 350;
                    } else {
                        target = posX2 > lead.posX2 ? lead.posX2 + 300 : lead.posX2 - 300;
                    }

                    if (actionCooldown <= 0) {
                        int clamped = clampPosition(target);
                        if (posX2 > clamped) {
                            posX2--;
                            if (posX2 < clamped) {
                                posX2 = clamped;
                            }
                        } else if (posX2 < clamped) {
                            posX2++;
                            if (posX2 > clamped) {
                                posX2 = clamped;
                            }
                        }
                    }

                    if (actionCooldown > 0) {
                        attackPower = GameConstants.CHASE_HOLD_TIME;
                    }

                    // The lead's speed and along-track position are copied after updateMovement2,
                    // so only the lateral position is this vehicle's own.
                    speed = lead.speed;
                    displaySpeed = speed;
                    updateMovement2(dt);
                    trackPos = lead.trackPos;
                    gridColumn = lead.gridColumn;
                    aiState = lead.aiState;
                    break;
                }
                case 3:
                    // Decelerates each frame and deactivates once speed would go negative.
                    speed -= Game.frameScaled(20);
                    updateMovement2(dt);
                    if (speed < 0) {
                        speed = 0;
                        active = false;
                    }
                    break;
                case 5:
                    // finishRace runs once, then state 6 takes over on the same frame.
                    finishRace(true, true, true);
                    actionState = 6;
                    // falls through
                case 6:
                    // The scripted sequence ends the pursuit when updateScript returns true;
                    // movement still runs that frame.
                    if (updateScript(dt)) {
                        actionState = 7;
                        respawning = false;
                        active = false;
                    }

                    updateMovement2(dt);
                    break;
                case 7:
                    // State 7 ends the pursuit once fallSpeed reaches zero.
                    if (fallSpeed == 0) {
                        active = false;
                    }
                    break;
                default:
                    break;
            }

            // Give the player a boost when driving close behind this vehicle
            if (actionState < 4) {
                // The window is ±laneLengths[6] around posX2, with index 6 used for both sides. It
                // extends 0 to 6144 ahead (three tiles) and needs a player speed above
                // toFixed(2)×10/36. frameCountB is reloaded only when boostFlag turns on; it is
                // never cleared here.
                short left = laneLengths[6];
                short right = laneLengths[6];
                int minX = posX2 - left;
                int maxX = right + posX2;
                int distance = Game.player.distanceTo(this);
                boolean wasBoosting = Game.player.boostFlag;
                if (distance >= 0 && distance <= 6144 && Game.player.posX2 >= minX && Game.player.posX2 <= maxX && Game.player.speed > Util.toFixed(2) * 10 / 36) {
                    Game.player.boostFlag = true;
                    if (!wasBoosting) {
                        Game.frameCountB = Util.BOOST_TIME;
                    }
                }
            }
        }
    }
}
