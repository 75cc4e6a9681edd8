package com.solsatra.android.ANMP.GloftDRV5_scr854;

final class Racer implements GameConstants {
    static boolean raceStarted;
    static boolean raceOver;
    private static int lastSteer;
    private static int exitLane;
    private static int turnSpeed;
    private static int accelStep;
    private static int brakeStep;
    private static int maxSpeed;
    private static int minSpeed;
    private static int driftStep;
    private static int driftLimit;
    private static int gripStep;
    private static int sideOffset;
    private static int sideLimitNear;
    private static int sideLimitMid;
    private static int sideLimitFar;
    private static int maxSteer;
    private static boolean collisionFlag;
    static int checkpointCount;
    static int lapCount;
    static int raceTime;
    static Racer player;
    private static int spawnTimer = 0;
    static SpriteSheetRenderer spriteRenderer = null;
    static SpriteSheetRenderer shadowRenderer = null;
    static SpriteSheetRenderer effectRenderer = null;
    private static int[] frameTable = {
        0, 0, 0, 0, 0, 0,
        1, 1, 1, 1, 1,
        0, 0, 0,
        1, 1,
        2, 3
    };
    /**
     * Rows 10 to 14 are null. Only rows 4 to 6 have entries 9 and 10.
     */
    private static int[][] collisionMasks = {{0x0D, 0x0D, 0x0C, 0x08, 0x02, 0x02, 0x20, 0x20, 0x10},
        {0x0D, 0x0D, 0x0C, 0x08, 0x02, 0x02, 0x20, 0x20, 0x10},
        {0x05, 0x05, 0x04, 0x00, 0x02, 0x02, 0x20, 0x20, 0x10},
        {0x05, 0x05, 0x04, 0x00, 0x02, 0x02, 0x20, 0x20, 0x10},
        {0x05, 0x05, 0x04, 0x00, 0x02, 0x02, 0x20, 0x20, 0x10, 0x80, 0xC0},
        {0x4D, 0x0D, 0x00, 0x00, 0x02, 0x02, 0x20, 0x20, 0x10, 0x80, 0xC0},
        {0x45, 0x45, 0x00, 0x04, 0x02, 0x02, 0x20, 0x20, 0x10, 0x80, 0xC0},
        {0x45, 0x45, 0x00, 0x04, 0x02, 0x02, 0x20, 0x20, 0x10},
        {0x45, 0x45, 0x00, 0x04, 0x02, 0x02, 0x20, 0x20, 0x10},
        {0x4D, 0x4D, 0x08, 0x0C, 0x02, 0x02, 0x20, 0x20, 0x10},
        null, null, null, null, null,
        {0x0D, 0x00, 0x0C, 0x00, 0x02, 0x02, 0x20, 0x20, 0x10},
        {0x0D, 0x00, 0x0C, 0x00, 0x02, 0x02, 0x20, 0x20, 0x10},
        {0x00, 0x4D, 0x00, 0x0C, 0x02, 0x02, 0x20, 0x20, 0x10},
        {0x00, 0x4D, 0x00, 0x0C, 0x02, 0x02, 0x20, 0x20, 0x10}
    };
    public static boolean pendingExit = false;
    static boolean playing = false;
    private static int[] effectTimers = new int[5];
    private static int[] effectDurations = new int[5];
    private static int[] effectOffsetX = new int[5];
    private static int[] effectOffsetY = new int[5];
    private static int popupTimer = 0;
    private static int popupIndex = 0;
    private static boolean[] blockedDirs = new boolean[4];
    int kind;
    int colorIndex;
    int actionPhase;
    int targetX;
    int carModel;
    int[] speedTable;
    int[] accelTable;
    short[] segmentLengths;
    int gear;
    int rpm;
    int topSpeed;
    int damageLevel;
    int speed;
    int animCounter;
    int animFrame;
    int animDelay;
    boolean braking;
    boolean boosting;
    boolean crashedFlag;
    int screenX;
    int screenY;
    int screenScale;
    int turnOffset;
    int turnTimer;
    int turnAngle;
    int[] waypoints;
    int autoSteer;
    public int[] routeChoices;
    boolean facingBack;
    boolean reversing;
    int frameIndex;
    int lapTime;
    int bestLap;
    int posX;
    int lateralSpeed;
    boolean onRoad;
    boolean offRoad;
    int posY;
    int prevPosX;
    int prevPosY;
    int prevBaseY;
    int baseY;
    int baseY2;
    int verticalSpeed;
    int bounceCount;
    int bounceTimer;
    boolean airborne;
    boolean landed;
    int rank;
    private int shakeTimer;
    private int shakeAmount;
    private int hitTimer;
    private int stunTimer;
    private int recoverTimer;
    private int steerAccum;
    private int animOffsetX;
    private int animOffsetY;
    private int animId;
    private int animTime;
    private int animDuration;
    private int animFlags;
    private int nextAnimId;
    private int nextAnimDuration;
    private int nextAnimFlags;
    private int nextAnimOffset;
    private int chosenExit;
    private int targetLaneX;
    private int steerInput;
    private int steerAmount;
    private int steerHeld;
    private int steerVelocity;
    private int driftAngle;
    private int driftTimer;
    private int skidX;
    private int skidY;
    private int skidTimer;
    private int smokeTimer;
    private int sparkTimer;
    private int jumpTimer;
    private int jumpHeight;
    public byte codeBits;
    boolean exploded;
    private boolean hidden;
    private int blinkTimer;
    private int blinkCount;
    private boolean invincible;
    private boolean turnChosen;
    int points;
    int combo;
    int nitro;
    private boolean nitroActive;
    private boolean nitroReady;
    public int nitroTimer;
    private boolean finishedLap;
    private boolean passedCheckpoint;
    private boolean wrongWay;
    private boolean sliding;
    private boolean animLoop;
    int health;
    int bonusHealth;
    private boolean lockedInput;
    int energy;
    int energyRegen;
    int energyTimer;
    public int score;
    private boolean drafting;
    private boolean alerted;
    private boolean shielded;
    int trackIndex;
    int laneIndex;
    int heading;
    int currentNode;
    int bumpX = 0;
    int bumpY = 0;
    int bumpZ = 0;
    int bumpTimer = 0;
    private int frameStamp = Timings.delayH;
    private int delay = 0;
    private Racer boss = null;
    private int controlMode = -1;
    int lapIndex = 1;
    int baseSpeed = 1;
    boolean finished = false;
    public boolean visible = true;
    private int routeStep = 0;
    private int stuckTime = 0;
    private int idleTime = 0;
    /**
     * Holds 100 entries.
     */
    private int[] pathLanes = new int[100];
    int kind2;

    Racer(int type)
    {
        // The cast keeps only the low byte, so a type of 200 is stored as -56.
        this.kind2 = (byte)type;
    }

    /**
     * Directions wrap modulo 4. This is true when to equals (from + 3) mod 4; from 0 to 3 counts.
     */
    static boolean isCounterClockwise(int from, int to)
    {
        return from - to == 1 || from - to == -3;
    }

    /**
     * This is true when to equals (from + 1) mod 4; from 3 to 0 counts.
     */
    private static boolean isClockwise(int from, int to)
    {
        return from - to == -1 || from - to == 3;
    }

    // Steers the racer sideways around the closest car or obstacle ahead; reaction is the chance in percent to react this frame.
    private void updateAvoidance(int reaction)
    {
        // abs(x % 100) is at most 99, so a reaction of 100 never skips. Lower values skip with a
        // chance of about (99 - reaction) in 100.
        int skip = GameLoop.absInt(GameLoop.nextRandom() % 100) > reaction ? 1 : 0;
        if((this.kind2 != 1 || this.actionPhase != 3 && this.actionPhase != 4) && (this.kind2 != 2 || this.actionPhase != 3 && this.actionPhase != 4 && this.actionPhase != 2) && skip == 0)
        {
            int laneHere = -1;
            int laneNext = -1;
            int laneAfter = -1;
            // The base lateral shift is half the reaction, 50 for a reaction of 100. It rises to
            // the full reaction when a car is being dodged and is set to 75 for an obstacle one
            // row ahead.
            int shift = reaction * 50 / 100;
            this.controlMode = -1;
            int side = -1;
            Racer leader = GameScreen.player;
            // The player is only dodged from behind: same track, same facing, and a lower row, or
            // the same row with a lower posY. Their width intervals must also overlap.
            if(this.trackIndex == leader.trackIndex && this.facingBack == leader.facingBack && (this.baseY < leader.baseY || this.baseY == leader.baseY && this.posY < leader.posY))
            {
                short leftExtent = this.segmentLengths[this.frameIndex + 6];
                short rightExtent = this.segmentLengths[6 - this.frameIndex];
                short leaderLeft = leader.segmentLengths[leader.frameIndex + 6];
                short leaderRight = leader.segmentLengths[6 - leader.frameIndex];
                if(this.posX - leftExtent <= leaderRight + leader.posX && this.posX + rightExtent >= leader.posX - leaderLeft)
                {
                    // The dodge goes to the side away from the player's half of the road.
                    if(leader.posX <= 0)
                    {
                        side = 1;
                    }
                    else
                    {
                        side = 0;
                    }
                }
            }
            int closest;
            if(side != -1 && (closest = GameLoop.absInt(this.distanceTo(GameScreen.player))) < Integer.MAX_VALUE)
            {
                this.boss = GameScreen.player;
            }
            else
            {
                side = -1;
                closest = Integer.MAX_VALUE;
            }
            if(this.kind2 != 3)
            {
                int otherSide = this.rankAgainst(GameScreen.boss);
                if(otherSide != -1)
                {
                    int distance = GameLoop.absInt(this.distanceTo(GameScreen.boss));
                    if(distance < closest)
                    {
                        this.boss = GameScreen.boss;
                        closest = distance;
                        side = otherSide;
                    }
                }
            }
            for(int k = 0; k < GameScreen.actorCount; ++k)
            {
                Racer racer = GameScreen.actors[k];
                // Actors sharing this racer's targetX are not treated as obstacles.
                if(racer != null && racer.targetX != this.targetX)
                {
                    int otherSide = this.rankAgainst(racer);
                    if(otherSide != -1)
                    {
                        int distance = GameLoop.absInt(this.distanceTo(racer));
                        if(distance < closest)
                        {
                            this.boss = racer;
                            closest = distance;
                            side = otherSide;
                        }
                    }
                }
            }
            for(int k = 0; k < GameScreen.enemyCounts[GameScreen.stage]; ++k)
            {
                Racer racer = GameScreen.enemyActors[k];
                if(racer != null && racer != this)
                {
                    int otherSide = this.rankAgainst(racer);
                    if(otherSide != -1)
                    {
                        int distance = GameLoop.absInt(this.distanceTo(racer));
                        if(distance < closest)
                        {
                            this.boss = racer;
                            closest = distance;
                            side = otherSide;
                        }
                    }
                }
            }
            // A car other than the player within 100 gives mode 2. That mode falls through to
            // lane-following below instead of a sideways shift.
            if(closest < 100 && this.boss != GameScreen.player)
            {
                side = 2;
            }
            // delay records the row where the current dodge was decided. It is -1 when no dodge is
            // pending.
            if(side != -1)
            {
                this.controlMode = side;
                this.delay = this.baseY;
                shift = reaction * 100 / 100;
            }
            else if(this.boss != null)
            {
                // With nothing to dodge, the racer keeps the previous target only while it is
                // behind it or at most 100 ahead on the same row. Mode 3 then holds posX.
                // Otherwise the target is dropped.
                if(this.baseY <= this.boss.baseY && (this.baseY != this.boss.baseY || this.posY <= this.boss.posY + 100))
                {
                    side = 3;
                    this.controlMode = 3;
                    this.delay = -1;
                }
                else
                {
                    this.boss = null;
                }
            }
            if(this.baseY > 0 && this.baseY < GameScreen.circuitLength[this.trackIndex])
            {
                laneHere = this.findObstacleSide(this.baseY);
            }
            int sameSide = 1;
            // The obstacle rescan below runs if this is 0. When a car dodge was just set and the
            // car ahead faces the same way, the rescan is skipped and the car dodge stands.
            if(this.boss == null || this.boss.facingBack != this.facingBack || this.kind2 == 1)
            {
                sameSide = 0;
            }
            // A dodge decided for a row ahead is rechecked at that row. If that row is now clear,
            // the racer holds its lane with mode 3.
            if(this.baseY < this.delay && laneHere == -1 && side == -1)
            {
                this.controlMode = this.findObstacleSide(this.delay);
                if(this.delay == this.baseY + 1)
                {
                    shift = 75;
                }
                if(this.controlMode == -1)
                {
                    this.controlMode = 3;
                }
            }
            else if(this.baseY > this.delay || this.baseY == 0 && side == -1 || sameSide == 0)
            {
                if(this.baseY + 1 > 0 && this.baseY < GameScreen.circuitLength[this.trackIndex])
                {
                    laneNext = this.findObstacleSide(this.baseY + 1);
                }
                if(this.baseY + 2 > 0 && this.baseY + 2 < GameScreen.circuitLength[this.trackIndex])
                {
                    laneAfter = this.findObstacleSide(this.baseY + 2);
                }
                // The nearest blocked row wins. Its row is stored in delay so the decision holds
                // until the racer passes it.
                if(laneHere != -1)
                {
                    this.controlMode = laneHere;
                    this.delay = this.baseY;
                }
                else if(laneNext != -1)
                {
                    this.controlMode = laneNext;
                    this.delay = this.baseY + 1;
                    shift = 75;
                }
                else if(laneAfter != -1)
                {
                    this.controlMode = laneAfter;
                    this.delay = this.baseY + 2;
                }
                else
                {
                    this.controlMode = -1;
                }
            }
            // In mode 4 every shift is cut to a third; a shift of 100 becomes 33.
            if(GameScreen.mode == 4)
            {
                shift /= 3;
            }
            if(this.controlMode == 0)
            {
                // Lateral axes are mirrored for racers facing the other way from the player, so
                // the sign of the shift flips.
                if(this.facingBack == GameScreen.player.facingBack)
                {
                    this.posX -= shift;
                }
                else
                {
                    this.posX += shift;
                }
                // posX is clamped symmetrically about 0. The low bound is GameScreen.baseY plus a
                // tenth of beatTicks, and the high bound is its negation.
                if(this.posX < GameScreen.baseY + GameScreen.beatTicks / 10)
                {
                    this.posX = GameScreen.baseY + GameScreen.beatTicks / 10;
                }
                else if(this.posX > -GameScreen.baseY - GameScreen.beatTicks / 10)
                {
                    this.posX = -GameScreen.baseY - GameScreen.beatTicks / 10;
                }
            }
            else if(this.controlMode == 1)
            {
                if(this.facingBack == GameScreen.player.facingBack)
                {
                    this.posX += shift;
                }
                else
                {
                    this.posX -= shift;
                }
                if(this.posX < GameScreen.baseY + GameScreen.beatTicks / 10)
                {
                    this.posX = GameScreen.baseY + GameScreen.beatTicks / 10;
                }
                else if(this.posX > -GameScreen.baseY - GameScreen.beatTicks / 10)
                {
                    this.posX = -GameScreen.baseY - GameScreen.beatTicks / 10;
                }
            }
            else if(this.controlMode != 3 && this.baseY >= 0 && this.baseY < GameScreen.circuitLength[this.trackIndex])
            {
                // For racers facing the other way from the player, the complement of channelMask
                // is passed.
                int lane = this.chooseDirection(this.facingBack != GameScreen.player.facingBack ? ~GameScreen.channelMask : GameScreen.channelMask, this.baseSpeed, this.baseY);
                // The racer moves 10 per frame toward a window that depends on the returned lane.
                // Odd lanes add an extra beatTicks/8 to both edges.
                if(this.posX < GameScreen.baseY + -GameScreen.baseY / 2 * lane + GameScreen.beatTicks / 4 + GameScreen.beatTicks / 8 * (lane % 2))
                {
                    this.posX += 10;
                }
                else if(this.posX > GameScreen.baseY + -GameScreen.baseY / 2 * lane + GameScreen.beatTicks / 3 + GameScreen.beatTicks / 8 * (lane % 2))
                {
                    this.posX -= 10;
                }
            }
            // Clearing delay when there is no dodge lets the next frame rescan from the current
            // row.
            if(this.controlMode == -1)
            {
                this.delay = -1;
            }
        }
    }

    private void updateSteerFrame()
    {
        if(GameScreen.isFinished2)
        {
            if(!GameScreen.endFlag || GameScreen.toMiles(this.speed) >= 10)
            {
                // The static playing flag plays the finish sound only once for all racers. The
                // sound and the -4 frame apply only while speed is at least 10 mph or endFlag is
                // clear.
                if(!playing)
                {
                    playing = true;
                    SoundEffects.playSound(18, 1, 1);
                }
                this.frameIndex = -4;
            }
        }
        else
        {
            int n;
            if(this.codeBits > 0 && this.codeBits < 7)
            {
                // codeBits 1 to 6 force frames 1, 2, 3, 2, 1 and 0 in turn, ignoring steering
                // input.
                n = codeBits <= 3 ? codeBits : 6 - codeBits;
            }
            else
            {
                if(this.steerInput != 0)
                {
                    n = -(this.steerHeld == 0 ? 0 : this.steerAmount) * 1;
                }
                else
                {
                    n = 0;
                }
                if(this.speed < 0)
                {
                    sideOffset = -sideOffset;
                }
                // Lateral drift adds one or two frames of lean away from the side it points to.
                // The mid and far limits pick the size.
                if(sideOffset <= -sideLimitFar)
                {
                    n += 2;
                }
                else if(sideOffset <= -sideLimitMid)
                {
                    ++n;
                }
                else if(sideOffset >= sideLimitFar)
                {
                    n -= 2;
                }
                else if(sideOffset >= sideLimitMid)
                {
                    --n;
                }
                // The frame moves at most one step per call toward the target, so going from -4 to
                // 4 takes eight frames.
                if(n < this.frameIndex)
                {
                    n = this.frameIndex - 1;
                }
                else if(n > this.frameIndex)
                {
                    n = this.frameIndex + 1;
                }
            }
            if(n != 0)
            {
                int limit = 4;
                // Camera mode 2 at full sideOffset snaps to the extreme frame. This skips the
                // collision limit.
                if(GameScreen.cameraMode == 2 && GameLoop.absInt(sideOffset) == maxSteer)
                {
                    this.frameIndex = (n > 0 ? 4 : -4);
                }
                else
                {
                    // After a collision the frame limit drops to 3, and to 2 at damage level 3 or
                    // more.
                    if(collisionFlag)
                    {
                        limit = 4 - 1;
                        if(this.damageLevel >= 3) {--limit;}
                    }
                    if(n >= limit)
                    {
                        n = limit;
                    }
                    else if(n <= -limit)
                    {
                        n = -limit;
                    }
                    this.frameIndex = n;
                }
            }
            else
            {
                this.frameIndex = n;
            }
            // lastSteer is a sentinel when -999. Otherwise it steps one unit toward frameIndex
            // each call and is shown in its place until they meet. In a mirrored or reversed view
            // it is held as is.
            if(lastSteer != -999)
            {
                if(!GameScreen.mirrored && !GameScreen.reversedView)
                {
                    if(Racer.lastSteer == this.frameIndex)
                    {
                        Racer.lastSteer = -999;
                    }
                    else
                    {
                        if(Racer.lastSteer > this.frameIndex)
                        {
                            Racer.lastSteer--;
                        }
                        else
                        {
                            Racer.lastSteer++;
                        }
                        this.frameIndex = Racer.lastSteer;
                    }
                }
                else
                {
                    this.frameIndex = Racer.lastSteer;
                }
            }
        }
    }

    private void advanceAnimation(int n)
    {
        if(this.animId >= 0)
        {
            this.animTime += n;
            if(this.animTime > this.animDuration)
            {
                // A looping animation subtracts one duration per call. An overshoot of more than
                // two durations stays past the end until later calls.
                if(this.animLoop) {this.animTime -= this.animDuration;}
                else
                {
                    // A one-shot animation ends and then advances the script with 7.
                    this.endAnimation();
                    GameScreen.advanceScript(7);
                }
            }
        }
    }

    private void spawnCrashParticles(int n)
    {
        int kindIndex = this.kind;
        if(this.kind2 == 3 && (GameScreen.mode == 9 || GameScreen.mode == 18))
        {
            // In modes 9 and 18, kind 3 takes its sprite kind from the first actor.
            kindIndex = GameScreen.actors[0].kind;
        }
        int spriteIndex = GameScreen.spriteTable[kindIndex][1];
        // A failure to queue the move is ignored, so the particles below still spawn.
        try
        {
            this.queueMoveAt(0, n, false, 0, 3, -(GameScreen.sprites[spriteIndex].getRectY(5) >> 1));
        }
        catch(Exception ex) { }
        short bodyLength = this.segmentLengths[12];
        int halfLength = bodyLength >> 1;
        short sideWidth = this.segmentLengths[this.frameIndex + 6];
        // Thousandths are converted before dividing, so 600/1000 does not truncate to 0 as plain
        // integer division would.
        int life = GameLoop.toFixed(3000) / 1000;
        int row = this.baseY;
        int depth = this.posY;
        int lateral = this.posX;
        // Positions are converted into the player's direction of travel, the same as the lateral
        // mirroring used for steering.
        if(this.facingBack != GameScreen.player.facingBack)
        {
            row = GameScreen.segmentRemaining(this.trackIndex, this.baseY);
            depth = GameScreen.flipCoord(this.posY);
            lateral = GameScreen.negate(this.posX);
        }
        // The multiply by 10 is done before the divide by 36, which divides by 3.6. A drawn 45
        // gives 12.5 in the fixed-point scale before truncation.
        GameScreen.pushAnimatedParticle(this.trackIndex, row, lateral, depth + halfLength, this.baseY2 + 150, GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36, this.speed, GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36, life, GameLoop.randomInRange(1, 4), 0, GameLoop.toFixed(600) / 1000, GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36, 2, false);
        GameScreen.pushAnimatedParticle(this.trackIndex, row, lateral, depth + halfLength, this.baseY2 + 150, -(GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36), this.speed, GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36, life, GameLoop.randomInRange(1, 4), 0, GameLoop.toFixed(600) / 1000, GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36, 2, false);
        GameScreen.pushAnimatedParticle(this.trackIndex, row, lateral, depth + halfLength, this.baseY2 + 150, GameLoop.toFixed(GameLoop.randomInRange(20, 30)) * 10 / 36, this.speed - GameLoop.toFixed(GameLoop.randomInRange(20, 30)) * 10 / 36, GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36, life, GameLoop.randomInRange(1, 4), 0, GameLoop.toFixed(600) / 1000, GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36, 2, false);
        GameScreen.pushAnimatedParticle(this.trackIndex, row, lateral, depth + halfLength, this.baseY2 + 150, -(GameLoop.toFixed(GameLoop.randomInRange(20, 30)) * 10 / 36), this.speed - GameLoop.toFixed(GameLoop.randomInRange(20, 30)) * 10 / 36, GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36, life, GameLoop.randomInRange(1, 4), 0, GameLoop.toFixed(600) / 1000, GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36, 2, false);
        GameScreen.pushAnimatedParticle(this.trackIndex, row, lateral, depth + halfLength, this.baseY2 + 150, 0, this.speed - GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36, GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36, life, GameLoop.randomInRange(1, 4), 0, GameLoop.toFixed(600) / 1000, GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36, 2, false);
        GameScreen.pushAnimatedParticle(this.trackIndex, row, lateral - sideWidth, depth + bodyLength, this.baseY2 + 50, -(GameLoop.toFixed(10) * 10 / 36), this.speed, GameLoop.toFixed(75) * 10 / 36, GameLoop.toFixed(4000) / 1000, 4, 0, GameLoop.toFixed(400) / 1000, GameLoop.toFixed(100) * 10 / 36, 1, true);
    }

    static void accumulateBonus()
    {
        long elapsedMs = GameLoop.elapsedMs;
        // Elapsed time is multiplied as a long before the cast, so long gaps do not overflow int.
        // Three whole periods add 3*3 = 9. The clock jumps to now, so any part period is dropped.
        if((GameScreen.mirrored || GameScreen.reversedView) && elapsedMs - GameScreen.clockMsA >= Timings.frameRateA)
        {
            GameScreen.fieldWidth += GameLoop.toFixed((int)(3L * (elapsedMs - GameScreen.clockMsA) / Timings.frameRateA));
            GameScreen.clockMsA = elapsedMs;
        }
        if(GameScreen.isPaused && elapsedMs - GameScreen.clockMsB >= Timings.frameRateB)
        {
            GameScreen.fieldWidth += GameLoop.toFixed((int)(3L * (elapsedMs - GameScreen.clockMsB) / Timings.frameRateB));
            GameScreen.clockMsB = elapsedMs;
        }
        if(GameScreen.player.alerted && elapsedMs - GameScreen.clockMsC >= Timings.stackDepth)
        {
            GameScreen.fieldWidth += GameLoop.toFixed((int)(20L * (elapsedMs - GameScreen.clockMsC) / Timings.stackDepth));
            GameScreen.clockMsC = elapsedMs;
        }
        if((GameScreen.bonus & 0x8) != 0)
        {
            GameScreen.fieldWidth += GameLoop.toFixed(50);
            GameScreen.bonus &= ~8;
        }
        if((GameScreen.bonus & 0x10) != 0)
        {
            GameScreen.fieldWidth += GameLoop.toFixed(75);
            GameScreen.bonus &= ~16;
        }
        if((GameScreen.bonus & 0x20) != 0)
        {
            GameScreen.fieldWidth += GameLoop.toFixed(10);
            GameScreen.bonus &= ~32;
        }
        if((GameScreen.bonus & 0x40) != 0)
        {
            GameScreen.fieldWidth += GameLoop.toFixed(100);
            GameScreen.bonus &= ~64;
        }
        // Bit 0x1 sets the value to the cap. The adds after it are clamped by the final check.
        if((GameScreen.bonus & 0x1) != 0)
        {
            GameScreen.fieldWidth = GameScreen.player.bonusHealth;
            GameScreen.bonus &= ~1;
        }
        if((GameScreen.bonus & 0x2) != 0)
        {
            GameScreen.fieldWidth += GameLoop.toFixed(50);
            GameScreen.bonus &= ~2;
        }
        if((GameScreen.bonus & 0x4) != 0)
        {
            GameScreen.fieldWidth += GameLoop.toFixed(25);
            GameScreen.bonus &= ~4;
        }
        // The total never ends above the player's bonusHealth.
        if(GameScreen.fieldWidth > GameScreen.player.bonusHealth)
        {
            GameScreen.fieldWidth = GameScreen.player.bonusHealth;
        }
    }

    static void applyRewards()
    {
        // Each reward bit is consumed once: the call is made and the bit is cleared.
        if((GameScreen.rewardFlags & 0x2) != 0)
        {
            GameScreen.skipBytes(25);
            GameScreen.rewardFlags &= ~2;
        }
        if((GameScreen.rewardFlags & 0x4) != 0)
        {
            GameScreen.skipBytes(35);
            GameScreen.rewardFlags &= ~4;
        }
        if((GameScreen.rewardFlags & 0x8) != 0)
        {
            GameScreen.skipBytes(10);
            GameScreen.rewardFlags &= ~8;
        }
        if((GameScreen.rewardFlags & 0x10) != 0)
        {
            GameScreen.skipBytes(50);
            GameScreen.rewardFlags &= ~16;
        }
    }

    private void setDirection(int dir)
    {
        // dirA and dirB are the directions at the track's two end nodes.
        int dirA = directionAt(GameScreen.trackNodeA[this.trackIndex], this.trackIndex);
        int dirB = directionAt(GameScreen.trackNodeB[this.trackIndex], this.trackIndex);
        if(dir == dirA)
        {
            this.heading = dir;
        }
        else if(dir == dirB)
        {
            this.heading = dir;
        }
        else if((dirB + dirA) % 2 == 0)
        {
            return;
        }
        // Travelling opposite to one end's direction means heading out through the other end.
        if((dir + 2) % 4 == dirA)
        {
            this.heading = dirB;
        }
        else if((dir + 2) % 4 == dirB)
        {
            this.heading = dirA;
        }
        // Headings 0 and 3 face back. Those racers start from node B; the others start from node
        // A.
        if(this.heading != 0 && this.heading != 3)
        {
            this.facingBack = false;
        }
        else
        {
            this.facingBack = true;
        }
        if(this.facingBack)
        {
            this.currentNode = GameScreen.trackNodeB[this.trackIndex];
        }
        else
        {
            this.currentNode = GameScreen.trackNodeA[this.trackIndex];
        }
        // Only kind 0 publishes its node to GameScreen.playerNode.
        if(this.kind2 == 0)
        {
            GameScreen.playerNode = this.currentNode;
        }
        this.applyDirection(this.heading);
        this.turnOffset = 0;
        this.turnAngle = 0;
    }

    // Chooses the exit at the end of the current track and steers into the turn.
    private void updateJunction()
    {
        // An autoSteer of 0 disables both the junction logic and avoidance.
        if(this.autoSteer != 0)
        {
            int track = this.trackIndex;
            int row = this.baseY;
            // The exit is chosen on the last two rows of the track, circuitLength+9 and +8.
            // turnChosen keeps the choice from being redone on the second row.
            if(row == GameScreen.circuitLength[track] + 10 || row == GameScreen.circuitLength[track] + 10 - 1)
            {
                if(!this.turnChosen)
                {
                    if(this.kind2 == 1 && this.routeChoices != null && this.routeChoices[this.routeStep] < 5)
                    {
                        this.chosenExit = this.routeChoices[this.routeStep];
                        // A route value of 4 wraps back to the first entry. A value of 5 or more
                        // makes this racer use pickExit instead.
                        if(this.chosenExit == 4)
                        {
                            this.routeStep = 0;
                            this.chosenExit = this.routeChoices[this.routeStep];
                        }
                        this.routeStep++;
                    }
                    else if(this.kind2 == 3 && this.actionPhase != 1)
                    {
                        // Kind 3 takes whichever exit leads onto the player's track. If none does,
                        // it returns without choosing, so it retries next frame and avoidance is
                        // skipped this frame.
                        if(GameScreen.trackLeftOf(this.currentNode, this.heading) == GameScreen.player.trackIndex)
                        {
                            this.chosenExit = (this.heading + 3) % 4;
                        }
                        else if(GameScreen.trackRightOf(this.currentNode, this.heading) == GameScreen.player.trackIndex)
                        {
                            this.chosenExit = (this.heading + 1) % 4;
                        }
                        else
                        {
                            if(GameScreen.trackAheadOf(this.currentNode, this.heading) != GameScreen.player.trackIndex)
                            {
                                return;
                            }
                            this.chosenExit = this.heading;
                        }
                    }
                    else
                    {
                        this.chosenExit = this.pickExit(this.currentNode, this.trackIndex);
                        if(this.chosenExit == -1)
                        {
                            // With no exit available, avoidance is skipped for this frame.
                            this.handleNoRoute();
                            return;
                        }
                    }
                    // Integer division puts posX between 0 and beatTicks-1 in lane 1, and posX
                    // from beatTicks up in lane 2. Values outside are clamped to 1..2.
                    exitLane = (this.posX + GameScreen.beatTicks) / GameScreen.beatTicks;
                    if(exitLane < 1)
                    {
                        exitLane = 1;
                    }
                    else if(exitLane > 2)
                    {
                        exitLane = 2;
                    }
                    this.turnChosen = true;
                }
                // The clockwise exit, heading+1 mod 4, steers toward -512. The counter-clockwise
                // exit, heading+3 mod 4, steers toward +512, and its second argument is
                // 4*beatTicks for lane 1 and 3*beatTicks for lane 2. A straight exit applies no
                // steering.
                if(isClockwise(this.heading, this.chosenExit))
                {
                    if(this.steerVelocity > -512)
                    {
                        this.steerToward(-512, GameScreen.beatTicks);
                    }
                    else
                    {
                        this.steerVelocity = -512;
                    }
                }
                else if(isCounterClockwise(this.heading, this.chosenExit))
                {
                    if(this.steerVelocity < 512)
                    {
                        this.steerToward(512, GameScreen.beatTicks * (5 - exitLane));
                    }
                    else
                    {
                        this.steerVelocity = 512;
                    }
                }
            }
            else if(this.baseY < 0)
            {
                this.turnChosen = false;
                this.turnOffset = 0;
                this.turnAngle = 0;
            }
            this.updateAvoidance(100);
        }
    }

    // Returns the side to dodge toward (0 or 1) for an obstacle overlapping the racer on the given row, or -1 if none.
    private int findObstacleSide(int row)
    {
        if(this.facingBack)
        {
            // Rows count from the other end for racers facing back, so the same tile row is found
            // from either direction.
            row = GameScreen.circuitLength[this.trackIndex] - row;
        }
        // The extents are read at frameIndex+6 and 6-frameIndex. frameIndex must stay within
        // -6..6; the steer update keeps it within -4..4.
        short leftExtent = this.segmentLengths[this.frameIndex + 6];
        short rightExtent = this.segmentLengths[6 - this.frameIndex];
        int left = this.posX - leftExtent;
        int right = this.posX + rightExtent;
        if(row >= GameScreen.circuitLength[this.trackIndex] + 10 || row < -10)
        {
            return -1;
        }
        // Track tile arrays are offset by 10, so rows -10 through circuitLength+9 are valid and
        // row r is read at index r+10.
        short code = GameScreen.tileCodes[this.trackIndex][row + 10];
        // Only codes whose top nibble is 0x3000 count as obstacles; 0x3000 and 0x3800 are shape 0,
        // unflipped and flipped, and are skipped as well.
        if((code & 0xF000) != 12288 || code == 12288 || code == 14336)
        {
            return -1;
        }
        int shape = code & 0x7FF;
        short[] spans = GameScreen.layerData[shape];
        if(spans == null)
        {
            return -1;
        }
        // With bit 0x800 set the span is mirrored about posX 0, so a span of 10..40 is tested as
        // -40..-10.
        int flipped = code & 0x800;
        int length = spans.length;
        short base = GameScreen.tileBase[this.trackIndex][row + 10];
        for(int i = 0; i < length; i += 2)
        {
            int start = spans[i] + base;
            int end = spans[i + 1] + base;
            int wide = 0;
            int medium = 0;
            // Span width picks the dodge side before overlap is looked at. With beatTicks 100, a
            // width over 250 returns 1 and a width over 150 returns 0.
            if(GameLoop.absInt(end - start) > GameScreen.beatTicks * 5 / 2)
            {
                wide = 1;
                medium = 0;
            }
            else if(GameLoop.absInt(end - start) > GameScreen.beatTicks * 3 / 2)
            {
                medium = 1;
                wide = 0;
            }
            int low;
            if(flipped != 0)
            {
                low = -end;
                end = -start;
            }
            else
            {
                low = start;
            }
            int overlapLeft = end - left;
            int overlapRight = right - low;
            // The two intervals intersect only when both differences are positive. The first
            // overlapping span decides, and later spans are not checked.
            if(overlapLeft > 0 && overlapRight > 0)
            {
                // Only a racer at baseY2 0 reacts. A racer with baseY2 not 0 gets -1 for every
                // span.
                if(this.baseY2 == 0)
                {
                    int flags = GameScreen.fillColors[shape];
                    if(this.facingBack)
                    {
                        // Facing back reads the next bit of fillColors, so each direction of
                        // travel has its own pass-through bit. A racer moving forward ignores
                        // spans that have that bit set.
                        flags >>= 1;
                    }
                    if(((flags & 0x1) == 0x1) && this.speed > 0)
                    {
                        return -1;
                    }
                    if(wide != 0)
                    {
                        return 1;
                    }
                    if(medium != 0)
                    {
                        return 0;
                    }
                    // Otherwise the side follows the larger overlap. The comparison is reversed
                    // for racers facing the other way from the player, because their lateral axis
                    // is mirrored.
                    if(overlapLeft > overlapRight && this.facingBack == GameScreen.player.facingBack)
                    {
                        return 0;
                    }
                    if(overlapLeft < overlapRight && this.facingBack != GameScreen.player.facingBack)
                    {
                        return 0;
                    }
                    return 1;
                }
            }
        }
        return -1;
    }

}
