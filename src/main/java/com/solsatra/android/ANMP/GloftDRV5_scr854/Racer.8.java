package com.solsatra.android.ANMP.GloftDRV5_scr854;

final class Racer implements GameBase {

    static boolean chasing;
    static int spawnTimer;
    static Racer player;
    static boolean playing = false;
    private static boolean[] blockedDirs = new boolean[4];
    int state;
    int controlMode;
    int health;
    short[] attributes;
    int bandIndex;
    int moveSpeed;
    int speed;
    int frameIndex;
    int actionCooldown;
    boolean active;
    int accel;
    int angleA;
    int angleB;
    int[] routeTiles;
    int targetSpeed;
    boolean reversed;
    int baseSpeed;
    int currentRow;
    int ghostGap;
    int posX;
    int gravity;
    int posY;
    int cellX;
    int cellY;
    int lastColumn;
    int trackPos;
    int delayTimer;
    int boostSpeed;
    boolean primaryRole;
    int accelRate;
    private int drift;
    private int chosenExit;
    private int baseY2;
    private int homeY;
    private int fadeTimer;
    private int catchUpTimer;
    public byte shield;
    boolean secondaryRole;
    private boolean savedDir;
    private boolean justSwitched;
    private boolean atJunction;
    int stunTimer;
    int age;
    public int eventFlags;
    private boolean facingBack;
    private boolean threatened;
    int trackIndex;
    int routeIndex;
    int facing;
    int heading;
    int animFrame = 0;
    int hitTimer = 0;
    private int frameStamp = GameScene.busy2;
    boolean blocked = false;
    private int ghostType = 0;
    int kind2;

    final void advance2(int idx) {
        if (GameState2.cameraMode < 0) {
            int v;
            if (trackPos < 0 || trackPos >= GameState2.circuitLength[trackIndex] || GameState2.cameraMode >= 0) {
                v = Graphics2.roundFixed(Graphics2.sinTableLookup(-accel) * idx);
            } else {
                v = Graphics2.roundFixed(Graphics2.sinTableLookup(
                        -accel + GameState2.dataBytes[GameState2.circuitStart[trackIndex] + trackPos]) * idx);
            }
            // Movement is refused rather than clamped when it would go below row -10, leaving posY
            // and trackPos unchanged.
            if (posY + v < 0 && trackPos - 1 < -10) {
                return;
            }
            posY += v;
            if (kind2 == 0) {
                GameState2.addDelta(6, Graphics2.absInt(v));
            }
            // posY is the position inside one row, kept in 0..2047. Each 2048 units carries into
            // trackPos: posY 2500 becomes 452 and the row goes up by one. Per-row angle and
            // altitude data are added only for rows inside the circuit.
            while (posY >= 2048) {
                if ((kind2 == 0) && trackPos >= 0 && (trackPos < GameState2.circuitLength[trackIndex])) {
                    if (GameState2.cameraMode < 0) {
                        GameState2.baseAngle += GameState2.dataBytes[GameState2.circuitStart[trackIndex] + trackPos];
                    }
                    GameState2.altitude += GameState2.floorData[GameState2.circuitStart[trackIndex] + trackPos];
                }
                posY -= 2048;
                trackPos++;
            }
            // Going backwards the row is decremented before its data is read, so this subtracts
            // exactly what was added when that row was left going forward, and baseAngle and
            // altitude stay consistent.
            while (posY < 0) {
                if (trackPos - 1 < -10) {
                    return;
                }
                posY += 2048;
                trackPos--;
                if ((kind2 == 0) && trackPos >= 0 && (trackPos < GameState2.circuitLength[trackIndex])) {
                    if (GameState2.cameraMode < 0) {
                        GameState2.baseAngle -= GameState2.dataBytes[GameState2.circuitStart[trackIndex] + trackPos];
                    }
                    GameState2.altitude -= GameState2.floorData[GameState2.circuitStart[trackIndex] + trackPos];
                }
            }
            blocked = false;
            int d = (getOrientationExit(heading, trackIndex) + (trackPos >= 0 ? 2 : 0)) % 4;
            // N is an angle where 512 is a quarter turn. Facing f maps to 512 - 512 * f (0 -> 512,
            // 1 -> 0, 2 -> -512, 3 -> -1024), which lands in the N bucket for exit f tested below:
            // (256, 768] is 0, (-256, 256] is 1, (-768, -256] is 2, and both outer ranges are 3.
            int N = ((kind2 == 0) ? ((GameState2.cameraMode < 0) ? GameState2.steerAngle : (((d - 1) * (-512))))
                    : 512 - (facing << 9));
            // blockedDirs is one static array shared by every Racer, so all four entries are
            // rewritten before each use.
            boolean[] G = blockedDirs;
            for (int ei = 0; ei < 4; ei++) {
                G[ei] = false;
                if (GameState2.canPass(heading, ei)) {
                    G[ei] = true;
                }
            }
            int se = (facing + 3) % 4;
            int ne = (facing + 1) % 4;
            // stop at the far end of the segment unless a side exit is open
            if (speed >= 0 && trackPos > (GameState2.circuitLength[trackIndex] + 10) - 1
                    && ((GameState2.laneTable[heading][0] == 255 || G[0]) && N > 256 && N <= 768
                    || (GameState2.laneTable[heading][1] == 255 || G[1]) && N > -256 && N <= 256
                    || (GameState2.laneTable[heading][2] == 255 || G[2]) && N > -768 && N <= -256
                    || (GameState2.laneTable[heading][3] == 255 || G[3])
                    && (N > -1280 && N <= -768 || N > 768 && N <= 1280))) {
                // Past the last margin row the racer is pulled back onto it. The subtraction
                // simply sets trackPos to length + 10, and posY 1536 is three quarters of a row.
                if (trackPos > GameState2.circuitLength[trackIndex] + 10) {
                    posY = 1536;
                    trackPos -= trackPos - (GameState2.circuitLength[trackIndex] + 10);
                    currentRow = trackPos;
                    // The side exit next to the facing direction is taken only while camOffset is
                    // between 60 and 270 (or -60 and -270). All angles then turn by 270 together;
                    // otherwise the racer stops.
                    if (kind2 == 0 && GameState2.laneTable[heading][se] != 255 && !G[se] && GameState2.camOffset
                            > 60 && GameState2.camOffset < 270) {
                        angleA = angleA + 270;
                        angleB = angleB + 270;
                        GameState2.camOffset = GameState2.camOffset + 270;
                    } else if (kind2 == 0 && GameState2.laneTable[heading][ne] != 255 && !G[ne]
                            && GameState2.camOffset < -60 && GameState2.camOffset > -270) {
                        angleA = angleA - 270;
                        angleB = angleB - 270;
                        GameState2.camOffset
                                = GameState2.camOffset - 270;
                    } else {
                        blocked = true;
                        speed = 0;
                    }
                } else if (posY > 1536) {
                    posY = 1536;
                    // Only for kind2 other than 0 at a junction is the racer also stepped back one
                    // row.
                    if (atJunction && (kind2 != 0)) {
                        trackPos--;
                        currentRow = trackPos;
                    }
                    if (kind2 == 0 && GameState2.laneTable[heading][se] != 255 && !G[se] && GameState2.camOffset
                            > 60 && GameState2.camOffset < 270) {
                        angleA = angleA + 270;
                        angleB = angleB + 270;
                        GameState2.camOffset = GameState2.camOffset + 270;
                    } else if (kind2 == 0 && GameState2.laneTable[heading][ne] != 255 && !G[ne]
                            && GameState2.camOffset < -60 && GameState2.camOffset > -270) {
                        angleA = angleA - 270;
                        angleB = angleB - 270;
                        GameState2.camOffset
                                = GameState2.camOffset - 270;
                    } else {
                        blocked = true;
                        speed = 0;
                    }
                }
            }
            // stop at the near end when reversing into a closed side
            if (speed < 0 && (trackPos < -10 || trackPos == (GameState2.circuitLength[trackIndex] + 10) - 1
                    || trackPos == (GameState2.circuitLength[trackIndex] + 10) - 2)
                    && (N > 256 && N <= 768 && (GameState2.laneTable[GameState2.currentCell][2] == 255 || G[2])
                    || N > -256 && N <= 256
                    && (GameState2.laneTable[GameState2.currentCell][3] == 255 || G[3])
                    || N > -768 && N <= -256
                    && (GameState2.laneTable[GameState2.currentCell][0] == 255 || G[0])
                    || (N > -1280 && N <= -768 || N > 768 && N <= 1280)
                    && (GameState2.laneTable[GameState2.currentCell][1] == 255 || G[1]))) {
                if (trackPos < -11) {
                    // This sets trackPos to exactly -11. posY 512 is a quarter row.
                    trackPos -= trackPos - -11;
                    currentRow = trackPos;
                    posY = 512;
                    speed = 0;
                } else if (trackPos == (GameState2.circuitLength[trackIndex] + 10) - 2) {
                    trackPos++;
                    currentRow = trackPos;
                    posY = 512;
                    speed = 0;
                } else if (posY < 512) {
                    posY = 512;
                    speed = 0;
                }
            }
            if (kind2 == 0 && GameState2.cameraMode < 0) {
                if (justSwitched && currentRow != trackPos && trackPos >= -6
                        && trackPos < GameState2.circuitLength[trackIndex] + 6) {
                    justSwitched = false;
                }
                // The block table is read once per pass, on the call where the racer first enters
                // the middle row (length >> 1, e.g. row 15 of 30).
                if ((currentRow != trackPos)
                        && trackPos == GameState2.circuitLength[trackIndex] >> 1) {
                    GameState2.readBlockTable();
                }
                if (trackPos >= 0 && (trackPos < GameState2.circuitLength[trackIndex])) {
                    if (trackPos >= 1 && (GameState2.braking)) {
                        byte p;
                        if (reversed) {
                            p = GameState2.edgeIdsA[trackIndex];
                        } else {
                            p = GameState2.backTiles[trackIndex];
                        }
                        // The cell is redrawn only when it changes. The accumulated baseAngle is
                        // then taken out of every stored angle and reset to 0, so the angles
                        // become relative to the new cell.
                        if (GameState2.currentCell != p) {
                            GameState2.clearMarkers();
                            GameState2.drawCell(p, true);
                            GameState2.baseY = GameState2.decodeBit(GameState2.baseY - GameState2.baseAngle);
                            GameState2.currentSprite = GameState2.decodeBit(GameState2.currentSprite - GameState2.baseAngle);
                            angleA = GameState2.decodeBit(angleA - GameState2.baseAngle);
                            angleB = GameState2.decodeBit(angleB - GameState2.baseAngle);
                            GameState2.baseAngle = 0;
                            GameState2.sideSwapped = false;
                            GameState2.braking = false;
                        }
                    }
                } else {
                    int endRow = GameState2.circuitLength[trackIndex] + 10;
                    if (!GameState2.sideSwapped) {
                        // swap to the other side of the road at the segment edge
                        if (GameState2.camOffset > 256) {
                            angleA -= 512;
                            angleB -= 512;
                            GameState2.baseY -= 512;
                            int edge = trackPos < 0 ? -10 : endRow;
                            // Worked example of the swap: the distance past the edge, (trackPos -
                            // edge) * 2048 + posY, becomes the new lateral posX, and the old
                            // lateral offset becomes the new row and sub-row. Java division
                            // truncates toward zero and % keeps the sign of b, so b = -3000 first
                            // gives row edge - 1 with posY -952, and the loop below turns that
                            // into edge - 2 with posY 1096.
                            int c = (trackPos - edge << 11) + posY;
                            int b = -this.posX;
                            trackPos = edge + b / 2048;
                            posY = b % 2048;
                            while (posY < 0) {
                                posY += 2048;
                                trackPos--;
                            }
                            currentRow = trackPos;
                            this.posX = c;
                            GameState2.sideSwapped = true;
                            justSwitched = true;
                            onTrackChanged();
                            GameState2.hintIndex &= ~0x800;
                            GameState2.blockedMask = 0;
                        } else if (GameState2.camOffset < -256) {
                            angleA += 512;
                            angleB += 512;
                            GameState2.baseY += 512;
                            int edge = trackPos < 0 ? -10 : endRow;
                            int c = -((trackPos - edge << 11) + posY);
                            int b = this.posX;
                            trackPos = edge + b / 2048;
                            posY = b % 2048;
                            while (posY < 0) {
                                posY += 2048;
                                trackPos--;
                            }
                            currentRow = trackPos;
                            this.posX = c;
                            GameState2.sideSwapped = true;
                            justSwitched = true;
                            onTrackChanged();
                            GameState2.hintIndex &= ~0x800;
                            GameState2.blockedMask = 0;
                        }
                    }
                    int exit;
                    // Overshooting the far end by more than 11 rows wraps to row -8, with
                    // currentRow -9 so that one crossed row is seen.
                    if (trackPos > GameState2.circuitLength[trackIndex] + 11) {
                        trackPos = -8;
                        currentRow = -9;
                        exit = 0;
                    } else if (trackPos <= -11) {
                        if (GameState2.steerAngle > 256 && GameState2.steerAngle <= 768) {
                            reversed = true;
                            exit = 2;
                        } else if (GameState2.steerAngle > -256 && GameState2.steerAngle <= 256) {
                            exit = 3;
                            reversed = false;
                        } else if (GameState2.steerAngle > -768 && GameState2.steerAngle <= -256) {
                            reversed = false;
                            exit = 0;
                        } else if (GameState2.steerAngle > -1280 && GameState2.steerAngle <= -768
                                || GameState2.steerAngle > 768 && GameState2.steerAngle <= 1280) {
                            reversed = true;
                            exit = 1;
                        } else {
                            exit = 0;
                        }
                        if (GameState2.laneTable[GameState2.currentCell][exit] != 255) {
                            facing = (exit + 2) % 4;
                            int e = GameState2.laneTable[GameState2.currentCell][exit];
                            if (e != trackIndex) {
                                trackIndex = e;
                                justSwitched = true;
                                onTrackChanged();
                                if (trackPos < 0) {
                                    // Rows on a track run from -10 to length + 10, so an overshoot
                                    // before the start of one track is carried to the far end of
                                    // the new one. With length 40, trackPos -11 becomes 49.
                                    trackPos = GameState2.circuitLength[trackIndex] + 20 + trackPos;
                                    if (speed > 0) {
                                        // currentRow is set one row behind in the direction of
                                        // travel, so the next call still sees a row change.
                                        currentRow = trackPos - 1;
                                    } else {
                                        currentRow = trackPos + 1;
                                    }
                                }
                                GameState2.clearMarkers();
                                GameState2.drawCell(GameState2.currentCell, false);
                            }
                        }
                    } else {
                        exit = 0;
                    }
                    if (trackPos < 0) {
                        if (speed < 0) {
                            byte p;
                            if (reversed) {
                                p = GameState2.backTiles[trackIndex];
                            } else {
                                p = GameState2.edgeIdsA[trackIndex];
                            }
                            if (p != GameState2.currentCell) {
                                GameState2.junctionState = 0;
                                GameState2.clearMarkers();
                                GameState2.drawCell(p, false);
                            }
                        }
                        // These steer buckets map directly to the exit, and facing = exit. In the
                        // branch above the exit is the bucket plus 2 and facing = exit + 2, so in
                        // both cases facing ends up equal to the steer bucket.
                        if (GameState2.steerAngle > 256 && GameState2.steerAngle <= 768) {
                            reversed = true;
                            exit = 0;
                        } else if (GameState2.steerAngle > -256 && GameState2.steerAngle <= 256) {
                            reversed = false;
                            exit = 1;
                        } else if (GameState2.steerAngle > -768 && GameState2.steerAngle <= -256) {
                            reversed = false;
                            exit = 2;
                        } else if (GameState2.steerAngle > -1280 && GameState2.steerAngle <= -768
                                || GameState2.steerAngle > 768 && GameState2.steerAngle <= 1280) {
                            exit = 3;
                            reversed = true;
                        }
                        if (GameState2.laneTable[GameState2.currentCell][exit] != 255) {
                            GameState2.braking = true;
                            facing = exit;
                            int e = GameState2.laneTable[GameState2.currentCell][exit];
                            if (e != trackIndex) {
                                trackIndex = e;
                                justSwitched = true;
                                onTrackChanged();
                                // The route is mirrored only when the new track's direction flag
                                // differs from the racer's reversed state.
                                if (reversed != GameState2.blockedDirs[trackIndex]) {
                                    mirrorRoute();
                                }
                                GameState2.setStage(trackIndex);
                                GameState2.clearMarkers();
                                GameState2.drawCell(GameState2.currentCell, false);
                            }
                        }
                    }
                }
            }
            int junctionRow = GameState2.circuitLength[trackIndex] + 10;
            if (trackPos >= GameState2.circuitLength[trackIndex] && atJunction) {
                boolean crossed;
                if (trackPos > junctionRow && chosenExit == facing) {
                    posY %= 2048;
                    if (chosenExit != GameState2.player.facing && chosenExit != (GameState2.player.facing + 2) % 4) {
                        this.posX = -this.posX;
                    }
                    crossed = true;
                } else {
                    crossed = false;
                }
                // Turning off at a junction happens once the lateral offset passes one row width
                // (2048). Longitudinal and lateral are swapped as in the side swap, but absInt
                // replaces the borrow loop, so posY stays non-negative.
                if (chosenExit == (facing + 3) % 4 && (this.posX < -2048 && facing == GameState2.player.facing
                        || this.posX > 2048 && facing != GameState2.player.facing)) {
                    angleA -= 512;
                    angleB -= 512;
                    int c = (trackPos - junctionRow << 11) + posY;
                    int b = -this.posX;
                    trackPos = b / 2048 + junctionRow;
                    posY = Graphics2.absInt(b % 2048);
                    this.posX = c;
                    if (chosenExit == (GameState2.player.facing + 2) % 4) {
                        this.posX = -this.posX;
                    }
                    crossed = true;
                }
                if (chosenExit == (facing + 1) % 4 && (this.posX > 2048 && facing == GameState2.player.facing
                        || this.posX < -2048 && facing != GameState2.player.facing)) {
                    angleA += 512;
                    angleB += 512;
                    int c = -((trackPos - junctionRow << 11) + posY);
                    int b = this.posX;
                    trackPos = junctionRow + b / 2048;
                    posY = Graphics2.absInt(b % 2048);
                    this.posX = c;
                    if (chosenExit == (GameState2.player.facing + 2) % 4) {
                        this.posX = -this.posX;
                    }
                    crossed = true;
                }
                // The turn is committed only if the lane table has a link for the chosen exit (255
                // means none). Facing 0 or 3 counts as reversed. The new track is entered at row
                // -9, with currentRow one behind.
                if (crossed && GameState2.laneTable[heading][chosenExit] != 255) {
                    facing = chosenExit;
                    if (facing != 1 && facing != 2) {
                        reversed = true;
                    } else {
                        reversed = false;
                    }
                    trackIndex = GameState2.laneTable[heading][chosenExit];
                    atJunction = false;
                    if (kind2 != 1) {
                        setLane(facing);
                    }
                    trackPos = -9;
                    currentRow = trackPos - 1;
                }
            } else if (trackPos == 0) {
                heading = reversed ? (int) GameState2.edgeIdsA[trackIndex]
                        : (int) GameState2.backTiles[trackIndex];
            }
            // When reversed, the cell coordinates are mirrored, so cellX/cellY always count in the
            // track's own direction whichever way the racer drives.
            if (reversed) {
                cellX = GameState2.flipCoord(posY);
                cellY = GameState2.segmentRemaining(trackIndex, trackPos);
                homeY = GameState2.flipCoord(baseY2);
                lastColumn = GameState2.segmentRemaining(trackIndex, currentRow);
            } else {
                cellX = posY;
                cellY = trackPos;
                homeY = baseY2;
                lastColumn = currentRow;
            }
            if (routeTiles != null && routeTiles.length > 0) {
                // routeIndex only moves forward, and only when the current track is the next route
                // entry, so leaving the route does not advance it.
                if (trackIndex != routeTiles[this.routeIndex]
                        && this.routeIndex < (routeTiles.length - 1)
                        && trackIndex == routeTiles[this.routeIndex + 1]) {
                    this.routeIndex++;
                }
                // ghostGap sums the rows still to drive along the remaining route. The current
                // track contributes length + 10 - trackPos; each later one adds length + 20, which
                // covers both 10-row margins. Example: lengths 30 and 40 with trackPos 5 give 35,
                // then 95.
                for (int i = this.routeIndex; i < routeTiles.length; i++) {
                    int ei = routeTiles[i];
                    if (i == this.routeIndex) {
                        this.ghostGap = GameState2.circuitLength[ei] + 10 - trackPos;
                    } else {
                        this.ghostGap = GameState2.circuitLength[ei] + 20 + this.ghostGap;
                    }
                }
            }
        }
    }

    public final void clearEventFlags() {
        eventFlags = 0;
    }

    final int distanceTo(Racer other) {
        int result;
        if (this.trackIndex == other.trackIndex) {
            int p = rowDistance(cellY, cellX, other.cellY, other.cellX);
            // On a shared track the sign follows the driving direction, so a reversed racer gets
            // the opposite sign.
            result = -(reversed ? -p : p);
        } else {
            int otherTrack = other.trackIndex;
            int ownTrack = this.trackIndex;
            // cell shared by both tracks, or -1
            byte shared;
            if (GameState2.edgeIdsA[otherTrack] != GameState2.edgeIdsA[ownTrack]
                    && GameState2.edgeIdsA[otherTrack] != GameState2.backTiles[ownTrack]) {
                if (GameState2.backTiles[otherTrack] != GameState2.backTiles[ownTrack]
                        && GameState2.backTiles[otherTrack] != GameState2.edgeIdsA[ownTrack]) {
                    shared = -1;
                } else {
                    shared = GameState2.backTiles[otherTrack];
                }
            } else {
                shared = GameState2.edgeIdsA[otherTrack];
            }
            if (shared == -1) {
                // Tracks with no common end cell return Integer.MAX_VALUE, so range checks such as
                // gap <= 6144 fail for them.
                result = Integer.MAX_VALUE;
            } else {
                int p;
                if (shared == GameState2.edgeIdsA[this.trackIndex]) {
                    p = rowDistance(-10, 0, cellY, cellX);
                } else if (shared == GameState2.backTiles[this.trackIndex]) {
                    p = rowDistance(cellY, cellX, GameState2.circuitLength[this.trackIndex] + 10, 0);
                } else {
                    p = 0;
                }
                int p1;
                if (shared == GameState2.edgeIdsA[other.trackIndex]) {
                    p1 = rowDistance(-10, 0, other.cellY, other.cellX);
                } else if (shared == GameState2.backTiles[other.trackIndex]) {
                    p1 = rowDistance(other.cellY, other.cellX, GameState2.circuitLength[other.trackIndex] + 10, 0);
                } else {
                    p1 = 0;
                }
                result = GameState2.laneTable[shared][(facing + 2) % 4] == this.trackIndex
                        ? cellY != -11 && cellY != -12 ? Graphics2.absInt(p) + Graphics2.absInt(p1)
                                : Graphics2.absInt(p1) - Graphics2.absInt(p)
                        : -Graphics2.absInt(p) - Graphics2.absInt(p1);
            }
        }
        return result;
    }

    final int pickLane(int laneMask, int skip, int row) {
        int clamped;
        if (row < 0) {
            clamped = 0;
        } else {
            clamped = row;
        }
        if (row > GameState2.circuitLength[trackIndex] - 1) {
            clamped = GameState2.circuitLength[trackIndex] - 1;
        }
        // laneFlags holds the blocked lane count on the left side in bits 2-3 and on the right
        // side in bits 4-5 (0..3 each). The row is clamped only for this lookup.
        int leftMargin = GameState2.laneFlags[GameState2.circuitStart[trackIndex] + clamped] >> 2 & 3;
        int rightMargin = GameState2.laneFlags[clamped + GameState2.circuitStart[trackIndex]] >> 4 & 3;
        int widest;
        if (leftMargin > rightMargin) {
            widest = leftMargin;
        } else {
            widest = rightMargin;
        }
        int lane;
        if (row >= 0 && row < GameState2.circuitLength[trackIndex]) {
            byte lanes = GameState2.laneCount;
            for (lane = 0; lane < lanes; lane++) {
                // Mask bit order is reversed: with 4 lanes, lane 0 is bit 3. The first lane inside
                // the margins at or after the skip-th set bit is returned, and that lane itself
                // need not be set. If skip starts at 0 or below, the first lane inside the margins
                // is returned.
                if ((laneMask >> lanes - lane - 1 & 1) == 1) {
                    skip--;
                }
                if (skip <= 0 && lane > leftMargin - 1 && lane < lanes - rightMargin) {
                    return lane;
                }
            }
            // Fallback: the first set lane inside the margins, or -1 if there is none.
            for (lane = 0; lane < GameState2.laneCount; lane++) {
                if ((laneMask >> lanes - lane - 1 & 1) == 1 && lane > leftMargin - 1 && lane < lanes - rightMargin) {
                    return lane;
                }
            }
            return -1;
        }
        // Outside the circuit rows no lane data exists, so a lane is drawn at random. The range
        // depends on whether the racer shares the player's track and facing.
        lane = trackIndex == GameState2.player.trackIndex && facing == GameState2.player.facing
                ? Graphics2.randomRange(2, 4 - widest) : Graphics2.randomRange(widest, 2);
        return lane;
    }

    final void setHealth(int health) {
        // Health changes are ignored while a shield is up or while cameraMode >= 0.
        if (shield <= 0 && GameState2.cameraMode < 0) {
            if (kind2 == 0) {
                int oldPercent = this.health * 100 / 100;
                int newPercent = health * 100 / 100;
                if (newPercent < oldPercent) {
                    GameState2.addDelta(8, newPercent - oldPercent);
                }
                GameState2.showDamage(100 - newPercent, health < this.health);
            }
            // kind2 4 never stores a new health value.
            if (kind2 != 4) {
                this.health = health;
            }
        }
    }

    final void placeOnTrack(int trackIndex, int row, int lane, int offset) {
        animFrame = 0;
        this.trackIndex = trackIndex;
        // For a negative trackIndex only animFrame and trackIndex are set; the rest of the state
        // is left as it was.
        if (trackIndex >= 0) {
            // 1024 is half a row, so the racer sits at the middle of its row plus the offset.
            int pos = offset + 1024;
            this.cellY = row;
            cellX = pos;
            if (reversed) {
                posY = pos;
                trackPos = GameState2.segmentRemaining(this.trackIndex, row);
            } else {
                trackPos = row;
                posY = pos;
            }
            delayTimer = 0;
            currentRow = trackPos;
            baseY2 = posY;
            ghostType = 0;
            if (GameState2.gameMode == 4) {
                state = 6;
            } else if (GameState2.gameMode == 9) {
                state = 10;
            } else if (GameState2.gameMode == 16) {
                state = 11;
            } else if (GameState2.gameMode == 18) {
                if (primaryRole) {
                    state = 10;
                } else if (secondaryRole) {
                    state = 11;
                }
            } else if (ghostType != 0 && ghostType != 1) {
                state = 5;
            } else {
                state = 0;
            }
            posX = GameState2.startLateral + GameState2.laneWidth * lane;
            active = true;
            speed = 0;
            targetSpeed = 0;
            age = 0;
            // resetState runs before attributes[1] is set, so the value 100 is kept. attributes
            // needs at least two entries.
            resetState();
            attributes[1] = 100;
            frameStamp = GameScene.busy2;
        }
    }

    final void moveTo(int first, int second) {
        moveTo(first, second, true);
    }

    final void updateChaser(int dt) {
        if (!GameState2.chaseEnabled) {
            active = false;
            chasing = false;
        }
        if (!active) {
            if (GameState2.chaseEnabled && GameState2.readyPercent >= 100) {
                // Modes 9 and 18 use the level's delay times 1000, so a delay of 12 gives 12000 in
                // the same units as dt.
                int interval = GameState2.gameMode != 9 && GameState2.gameMode != 18 ? GameScene.spawnInterval
                        : GameState2.spawnDelays[GameState2.levelIndex] * 1000;
                if (spawnTimer >= interval) {
                    if (GameState2.player.trackPos > -9
                            && GameState2.player.trackPos < GameState2.circuitLength[GameState2.player.trackIndex] + 10 - 1) {
                        if (!GameState2.isRestricted(GameState2.player.trackIndex)) {
                            snapToPlayerTrack();
                            active = true;
                            hitTimer = 0;
                            health = 60;
                            attributes[1] = 100;
                            chasing = true;
                            onSpawn();
                        }
                        // The timer is reset even when a restricted track prevented the spawn, so
                        // the next try waits a full interval.
                        spawnTimer = 0;
                    }
                } else {
                    spawnTimer += dt;
                }
            }
        } else {
            Racer target = GameState2.player;
            spawnTimer = 0;
            if (trackIndex != GameState2.player.trackIndex) {
                snapToPlayerTrack();
            }
            if (lifeLeft() <= 0 && state != 5 && state != 6 && state != 7) {
                chasing = false;
                state = 5;
            } else if (GameState2.readyPercent < 100) {
                chasing = false;
                state = 3;
            }
            switch (state) {
                case 2:
                    {
                        int goal;
                        if (catchUpTimer >= 0) {
                            catchUpTimer -= dt;
                            // The chaser keeps 350 units to the side of the target while
                            // catchUpTimer runs, and 300 afterwards. It moves one unit per call
                            // toward that line, and any stun restarts the catch-up time.
                            goal = posX > target.posX ? target.posX + 350 : target.posX - 350;
                        } else {
                            goal = posX > target.posX ? target.posX + 300 : target.posX - 300;
                        }
                        if (stunTimer <= 0) {
                            int limit = clampLateral(goal);
                            if (posX > limit) {
                                posX--;
                                if (posX < limit) {
                                    posX = limit;
                                }
                            } else if (posX < limit) {
                                posX++;
                                if (posX > limit) {
                                    posX = limit;
                                }
                            }
                        }
                        if (stunTimer > 0) {
                            catchUpTimer = GameBase.CATCH_UP_TIME;
                        }
                        speed = target.speed;
                        targetSpeed = speed;
                        advance(dt);
                        // The longitudinal position is copied after advance, so the chaser always
                        // stays level with the target.
                        trackPos = target.trackPos;
                        posY = target.posY;
                        drift = target.drift;
                        break;
                    }
                case 3:
                    speed -= GameState2.frameScaled(20);
                    advance(dt);
                    // The chaser is deactivated once braking takes speed below 0.
                    if (speed < 0) {
                        speed = 0;
                        active = false;
                    }
                    break;
                // Falls into case 6 so the crash starts updating on the same call.
                case 5:
                    startCrash(true, true, true);
                    state = 6;
                    // falls through
                case 6:
                    if (crashFinished(dt)) {
                        state = 7;
                        chasing = false;
                        active = false;
                    }
                    advance(dt);
                    break;
                case 7:
                    if (fadeTimer == 0) {
                        active = false;
                    }
                    break;
                default:
                    break;
            }
            if (state < 4) {
                short reach = attributes[6];
                short reach1 = attributes[6];
                int low = posX - reach;
                int high = reach1 + posX;
                // The player counts as threatened when the gap is between 0 and 6144, the player
                // is within attributes[6] of the chaser's lateral position, and the player is
                // above the speed threshold. alertTime is stamped only on the first call where
                // this turns true.
                int gap = GameState2.player.distanceTo(this);
                boolean wasThreatened = GameState2.player.threatened;
                if (gap >= 0 && gap <= 6144 && GameState2.player.posX >= low && GameState2.player.posX <= high
                        && GameState2.player.speed > Graphics2.speedFor(2) * 10 / 36) {
                    GameState2.player.threatened = true;
                    if (!wasThreatened) {
                        GameState2.alertTime = Graphics2.frameTime;
                    }
                }
            }
        }
    }
}
