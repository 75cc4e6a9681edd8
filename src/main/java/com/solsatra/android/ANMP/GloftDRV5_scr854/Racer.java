/*
 * Simulates and draws one car on a track made of rows 2048 units long, tracking lateral offset
 * posX, height age and three heading angles. The player runs advance each frame, traffic runs
 * tick, rivals run update3 and the chaser runs updateChaser; each sets targetSpeed and calls
 * updatePhysics, which integrates speed and moves the car across rows and junctions through
 * advance2. Contacts found by alerted and checkCollisions go through applyAction, which costs
 * health, slows the car or starts a crash played out by startMode and updatePhase. Many static
 * fields and most race state in GameScreen are shared by every car, so the order of these calls
 * within a frame matters.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

/**
 * Implements GameConstants only to reach its constants unqualified, such as swimSpeed, stunDelay,
 * walkSpeed, bossDelay, ropeDelay and ladderDelay used further down.
 */
final class Racer implements GameConstants {
    /**
     * Static, so one flag for every car. advance sets it when slideVelocity saturates at ±maxSteer
     * on a row whose curve value is small, after which holding the same key pulls slideVelocity
     * back toward ±slideMin; releasing both keys clears it. updateChaser also sets and clears it.
     */
    static boolean slideLocked;
    static boolean raceOver;
    /**
     * Drift lean shared by all cars, with -999 meaning unset. While a drift flag is on, advance
     * walks it toward ±4 one step per frame; updateSteerFrame copies it into frameIndex and, after
     * the drift, steps it back toward the computed frame before resetting it to -999.
     */
    private static int lastSteer;
    /**
     * Static vertical jitter added to the player sprite's y in render, redrawn from
     * randomInRange(-1, 2) each time wobbleTimer runs out; spawn resets it to 0 for kind2 0.
     */
    private static int exitLane;
    /** Turn speed level (1..2) this racer captured at its last junction decision. */
    private int turnLevel;
    /**
     * Counts down by dt while the car moves forward; on expiry it is reloaded from gravityDelay,
     * landDelay or bounceDelay according to how far frameIndex leans, so the jitter rhythm follows
     * the lean.
     */
    private static int wobbleTimer;
    /**
     * One static timer reused by the score 1 stop steps and the finish steps in advance and by
     * updateFrame. checkCollisions also stores 26 in it as a sprite index that render reads for
     * the pickup effect, so these uses overwrite each other.
     */
    private static int stateTimer2;
    /**
     * Animation index and horizontal screen offset of the pickup effect that checkCollisions
     * starts and render plays for kind2 0 over stunDelay.
     */
    private static int effectFrame;
    private static int effectOffsetX2;
    /**
     * Frames that shouldSlowDown or shouldSpeedUp has been held; holding one resets the other and
     * releasing both clears both. Above holdThreshold they start a drift on a qualifying curve,
     * and render uses them to spawn popups.
     */
    private static int leftTimer;
    private static int leftHoldTicks;
    private static int driftLimit;
    private static int gripStep;
    /**
     * Static lateral slide, moved by 3 or 4 per frame while a direction is held and eased back by
     * 3 when none is, bounded by ±maxSteer. updateSteerFrame turns it into extra lean, and
     * updateFrame pushes it during the U-turn.
     */
    private static int slideVelocity;
    /**
     * Slide limits rebuilt each advance from speedBand = speed / Timings.speedLimit: slideMin is
     * speedBand + 2, sideLimitMid + 6, sideLimitFar + 8 and maxSteer + 12, so a faster car slides
     * further before the cap.
     */
    private static int slideMin;
    private static int sideLimitMid;
    private static int sideLimitFar;
    private static int maxSteer;
    /**
     * Static flag written by advance each frame; while true updateSteerFrame caps the lean at 3,
     * or 2 in actionPhase 3 and up, and both road edges are enforced.
     */
    static boolean offTrack;
    static int spawnCount;
    /**
     * Set to ropeDelay when braking starts or when a driving phase sits at zero speed, then
     * counted down by dt; a value above ropeDelay - ladderDelay keeps popups spawning.
     */
    static int boostTimer;
    /**
     * Static timer with two uses: the player's pickup effect counts it down from stunDelay, and
     * updateChaser counts it up to the spawn interval while the chaser is inactive. -1 means the
     * pickup effect has ended.
     */
    static int effectTimer;
    /**
     * Static racer distinct from GameScreen.player: alerted stores here a kind2 1 racer that
     * touches kind2 0, and returns false for it while GameScreen.player.contactSide is positive.
     */
    static Racer player;
    /**
     * Player-only timer that grows by dt only while speed equals targetSpeed in top gear, and
     * restarts at zero after three seconds or as soon as that condition breaks.
     */
    private static int stuckTime = 0;
    static SpriteSheetRenderer spriteRenderer = null;
    static SpriteSheetRenderer shadowRenderer = null;
    static SpriteSheetRenderer effectRenderer = null;
    /**
     * Transform bits OR'd into the sprite transform per body frame; drawSprite indexes it with
     * frames 0 to 15 and drawOverlay with the frame it is given, so frames 6 to 10 and 14 to 15
     * get bit 1, frame 16 gets 2 and frame 17 gets 3.
     */
    private static int[] frameTable = {
        0, 0, 0, 0, 0, 0,
        1, 1, 1, 1, 1,
        0, 0, 0,
        1, 1,
        2, 3
    };
    /**
     * Per body part index, one flag word per glyph offset returned by collectGlyphOffsets.
     * drawSegmentEffects ANDs each word with a mask: 0x04 draws smoke puffs, 0x02 animated sprites
     * 21 to 25, 0x08 dark streaks and 0x20 sprite 6, with 0x40 mirroring that sprite. Null rows,
     * indices 10 to 14, draw nothing.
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
    /**
     * When true on screen 84, advance plays sound 21 for kinds 3, 8 and 9 and clears it, so the
     * sound plays once each time the flag is raised.
     */
    public static boolean activationActive = false;
    /**
     * Latches the finish sound: updateSteerFrame plays sound 18 only on the first frame it sees
     * the race finished while still moving, and leaves this true afterwards.
     */
    static boolean playing = false;
    /**
     * Five-slot popup ring shared by every racer: remaining time, total time, and the screen
     * position captured at spawn; drawSegmentEffects derives each puff's progress from the first
     * two.
     */
    private static int[] effectTimers = new int[5];
    private static int[] effectDurations = new int[5];
    private static int[] effectOffsetX = new int[5];
    private static int[] effectOffsetY = new int[5];
    /**
     * Ticks until the next popup may spawn, and the ring slot it will overwrite; clearStats zeroes
     * both.
     */
    private static int popupTimer = 0;
    private static int popupIndex = 0;
    /**
     * Scratch array refilled by advance and advance2 to mark the sides where GameScreen.canPass is
     * true; its contents are only meaningful right after being filled.
     */
    private static boolean[] blockedDirs = new boolean[4];
    /**
     * Vehicle index into GameScreen.spriteTable; column 1 gives the sprite sheet and column 5
     * equal to 1 selects alternate crash frames.
     */
    int kind;
    /**
     * Holds kind while render draws a kind2 3 racer with the first entity's vehicle, then restores
     * it.
     */
    int savedTypeId;
    /**
     * State machine value; tick, update3 and updateChaser each give the numbers their own meaning,
     * while spawn sets -1 and placeOnTrack picks a start state from the mode.
     */
    int state;
    int targetX;
    int baseSpeed;
    /**
     * Gear table of target speeds in ascending order; the last entry is top speed and the base for
     * every boost offset. bandIndex indexes it, and advance reads entry 4, so it needs at least
     * five entries.
     */
    int[] attackStats;
    /**
     * Per-gear divisor of the linear acceleration in updatePhysics, so a larger value accelerates
     * slower; getSpeedAt sums it and applyBuff shrinks it by a percentage.
     */
    int[] laneLimits;
    /**
     * Per-car attribute table. Entries 6 + frameIndex and 6 - frameIndex are the side extents for
     * lean -4..4, 12 is body length, 13 height, 1 the impact factor in percent, and 14 to 18, 20,
     * 21 and 24 to 27 feed steering, grip, slip and camera rates.
     */
    short[] segmentLengths;
    /**
     * Boost top speeds: actionPhase 3 uses baseSpeed2, actionPhase 4 and drafting use boostSpeed,
     * and actionPhase 5 uses nitroSpeed3, each added as an offset over the last attackStats entry.
     */
    int baseSpeed2;
    int boostSpeed;
    int nitroSpeed3;
    /**
     * Drive phase: 0 allows reversing, 1 brakes toward zero, 2 is normal and 3 to 5 are boost
     * levels; when delay runs out a boost phase falls back to 2.
     */
    int actionPhase;
    int speed;
    /**
     * Smoothing rate for the exponential approach to targetSpeed in updatePhysics; spawn and
     * copyFromLeader set it through SoundEffects.scaleBy16.
     */
    int lastLaneDelta;
    /**
     * Fixed-point braking rate used while actionPhase is 1: speed drops by accelRate * dt per
     * update until it reaches targetSpeed.
     */
    int accelRate;
    /**
     * Target speed used when actionPhase is 0 or below.
     */
    int idleSpeed;
    boolean active;
    boolean drifting;
    /**
     * While true applyAction takes no health from this car.
     */
    boolean crashedFlag2;
    /**
     * Slide heading that movement is projected with: for the player angleB minus baseAngle,
     * otherwise angleB itself, refreshed in updatePhysics.
     */
    int accel;
    int place;
    /**
     * Three headings in units where 1024 is a half turn: angleA is where the car points, angleB
     * trails it while sliding, and angle is the body angle used for drawing; shiftLane and
     * adjustOffset move all three together.
     */
    int angleA;
    int angle;
    int angleB;
    /**
     * Optional list of track ids to follow; advance2 moves routeIndex along it and sums the rows
     * still to drive into ghostGap.
     */
    int[] routeTiles;
    int targetSpeed;
    /**
     * Scripted exit per junction, read at the cursor ghostType; 0 to 3 are exits, 4 wraps to the
     * first entry and 5 or more means choose a free exit. decideTurn reads it without a null
     * check, so cars that call it need a list.
     */
    public int[] routeChoices;
    /**
     * True when the car runs against the track's storage order, facing 0 or 3; then trackPos
     * counts from the far end, and cellX and cellY hold the mirrored track-order position.
     */
    boolean facingBack;
    boolean hitThisFrame;
    /**
     * Lean frame from -4 to 4; it indexes segmentLengths around entry 6 and picks the sprite
     * frame, so values outside that range overrun the extent entries.
     */
    int frameIndex;
    /**
     * trackPos at the start of the current updatePhysics call; checkCollisions walks the rows
     * between this and trackPos.
     */
    int currentRow;
    int ghostGap;
    /**
     * Lateral offset from the road center, in the units of beatTicks lane widths and of the road
     * edges from getTrackX and surfaceY.
     */
    int posX;
    /**
     * posX at the start of the current updatePhysics call; wall and contact code compare it with
     * posX to tell a fresh crossing from resting against an edge.
     */
    int pendingTurn;
    boolean airborne;
    boolean charging;
    /**
     * Position within the current row, 0 to 2047; advance2 carries anything outside that range
     * into trackPos.
     */
    int posY;
    /**
     * Track-order position, mirrored from posY and trackPos when facingBack, so cars facing either
     * way can be compared by distanceTo and packPosition.
     */
    int cellX;
    int cellY;
    /**
     * Track-order row of the previous update, the counterpart of cellY for currentRow.
     */
    int lastColumn;
    /**
     * Row along the track in the travel direction; playable rows run 0 to circuitLength - 1, with
     * ten padded junction rows at each end, from -10 to circuitLength + 9.
     */
    int trackPos;
    /**
     * Height above the road: 0 grounded, positive in the air, negative while falling into a gap.
     */
    int age;
    int screenX;
    int screenY;
    int baseY;
    boolean boosting;
    boolean reversing;
    int stageIndex;
    /**
     * Scratch value with several uses: distance moved this update in updatePhysics, a grip
     * percentage during steering in advance, and a timer in update3 states 15 and 16.
     */
    private int savedDir;
    /**
     * Lean frame recorded at the start of advance, and in update3 the lateral goal of state 15.
     */
    private int targetLateral;
    /**
     * Time until trySpawnPopup may emit the next smoke particle; update3 states 15 and 16 copy the
     * player's.
     */
    private int counterReset;
    private int labelScale;
    private int labelOffsetY;
    private int steerAccum;
    private int animOffsetX;
    private int animOffsetY;
    /**
     * Queued overlay animation id, -1 when none; aiPhase is its elapsed time, labelPalette its
     * duration and aiLimit its priority, where a lower number wins.
     */
    private int trackKind;
    /**
     * Steering angular rate, integrated into angleA and angle each frame and capped at 1.5 times
     * segmentLengths[18].
     */
    private int steerVel;
    /**
     * Steering level: 0 none, 2 normal, 3 hard or drifting; the finish sequence also sets 3.
     */
    private int steerSubTurnCount;
    /**
     * Direction of the current steer, +1, -1 or 0; switching it resets steerTimer.
     */
    private int steerSign;
    private int aiPhase;
    private int labelPalette;
    private int aiLimit;
    /**
     * Two uses: for the player, how long the current steering direction has been held, in fixed
     * point; during a crash, the updatePhase step, with 0 meaning idle.
     */
    private int steerTimer;
    /**
     * Crash timeline counted down by dt in updatePhase; startMode loads it with the total of the
     * phases it schedules and resetState leaves -1.
     */
    private int flagSum;
    /**
     * Value flagSum must fall below for the current crash step to advance; each step lowers it by
     * the next step's length.
     */
    private int phaseDeadline;
    /**
     * Side the crash swings toward: -1 when left of the player, 1 otherwise, multiplying every
     * angle change in updatePhase.
     */
    private int sideDirection;
    /**
     * Exit direction picked for the current junction, kept until the car crosses onto the next
     * track.
     */
    private int chosenExit;
    private int recoverTimer;
    int actionAccum;
    /**
     * Turn already applied at this junction, angleA minus baseAngle for the player and angleA for
     * others; junction turns stop at ±512.
     */
    private int hitTimer;
    /**
     * posY at the start of the current updatePhysics call; adjustOffset measures this frame's
     * movement from it.
     */
    private int baseY2;
    private int homeY;
    /**
     * Peak height of the current jump, and for the player also the crash shadow frame; tick and
     * updateChaser wait for it to be 0.
     */
    private int brakeFrame;
    /**
     * Vertical speed in fixed point, reduced by dt * 2200 each update. moveToTarget reads it as
     * the target posX and updateChaser as a side-offset timer.
     */
    private int gravity;
    /**
     * Edge overlap found by updatePhysics: 0 clear, 1 partly past a road edge, 2 fully past;
     * moveToTarget reads it as the target posY.
     */
    private int stunTimer;
    /**
     * Value from setHitbox, used as landing impact in advance and as the target track in
     * moveToTarget.
     */
    private int fromXPos;
    /**
     * Value from setHitbox: 1 or 2 queues a surface animation in advance, and moveToTarget uses it
     * as the target row.
     */
    private int cellY2;
    private int jumpTimer;
    private int jumpHeight;
    /**
     * Finish or stop sequence step, 1 to 6, with 0 meaning idle; updateSteerFrame maps steps 1 to
     * 6 to a lean that rises and returns.
     */
    public byte codeBits;
    boolean hasGem;
    private boolean steerInput;
    private int hitboxX;
    private int hitboxY;
    private boolean crashedFlag;
    /**
     * True once the exit for the current junction is chosen, so it is not chosen twice; cleared on
     * entering a new track.
     */
    private boolean atJunction;
    /**
     * Edge touched in the last updatePhysics: 0 none, 1 left, 2 right, with right winning if both.
     */
    int contactSide;
    /**
     * Time left before applyAction accepts another hit; set to blinkDelay or attackDuration by
     * each hit.
     */
    int actionCooldown;
    /**
     * Set when the car landed during this updatePhysics; alerted also reuses it to mean the other
     * car is kind2 0.
     */
    private boolean hitboxActive;
    /**
     * Crash steps requested by startMode: bonusPending adds the roll step and bonusDone the final
     * respawn step.
     */
    private boolean bonusPending;
    public int currentDistance;
    private boolean bonusDone;
    /**
     * Draws the crash roll sprite while true; updateChaser reuses the player's value as a
     * threatened flag.
     */
    private boolean boosting2;
    private boolean hasLabel;
    private boolean sliding;
    /**
     * Loop flag for the queued overlay animation: advanceAnimation wraps it instead of ending it.
     */
    private boolean pendingFlag;
    /**
     * Current gear, an index into attackStats and laneLimits, shifted with hysteresis by advance
     * and update3.
     */
    int bandIndex;
    /**
     * Maximum of the shared GameScreen.fieldWidth meter; applyBuff raises it.
     */
    int bonusHealth;
    private boolean jumping;
    /**
     * Boost time left; when it runs out a boost phase drops back to actionPhase 2.
     */
    int delay;
    int coins;
    int energyTimer;
    /**
     * 1 marks a racer set up by setHitbox; advance then runs the separate stop sequence and
     * swallows driving input.
     */
    public int score;
    /**
     * Set in crash step 5; alerted skips any pair where either car is braking.
     */
    private boolean braking;
    /**
     * Drafting flag, set on the player when it sits close behind another car and read by
     * accumulateBonus and the target speed.
     */
    private boolean alerted;
    private boolean keepFading;
    int trackIndex;
    int routeIndex;
    /**
     * Travel direction 0 to 3; setLane maps it to an absolute angle.
     */
    int facing;
    /**
     * Junction tile at the far end of the current track in travel direction.
     */
    int heading;
    /**
     * Next checkpoint index into GameScreen.cellXs and cellYs for this level.
     */
    int exitIndex = 0;
    /**
     * Lap counter for this racer, separate from GameScreen.cameraMode.
     */
    int loopIndex = 0;
    /**
     * Positive while a crash of this car should award bonus bits in startMode; update3 counts it
     * down.
     */
    int bonusTimer = 0;
    int palette = 0;
    /**
     * Respawn delay in update3 state 2, counted down by GameScreen.frameStep.
     */
    private int frameStamp = Timings.delayH;
    /**
     * Row of the obstacle being avoided in updateAvoidance, or -1 when none.
     */
    private int lastTile = 0;
    /**
     * Car currently avoided in updateAvoidance, kept across frames while still ahead.
     */
    private Racer boss = null;
    /**
     * Dodge mode from updateAvoidance: -1 none, 0 and 1 sideways, 3 keep following, and any other
     * value drifts toward a lane.
     */
    int controlMode = -1;
    /**
     * Position marker index for render; tick reuses it to store the lane picked at respawn.
     */
    int lapIndex = 1;
    /**
     * Skip count passed to pickLane, selecting the n-th allowed lane.
     */
    int laneSkip = 1;
    /**
     * Set by advance2 when the car is stopped against a closed track end.
     */
    boolean finished = false;
    public boolean visible = true;
    /**
     * Cursor into routeChoices for decideTurn and updateJunction; update3 also reuses it as the
     * proximity class 0, 1 or 2.
     */
    private int ghostType = 0;
    private int stuckTime2 = 0;
    private int idleTime = 0;
    /**
     * Path from linkPaths: exit direction, track ids along the way, entry direction; idleTime
     * holds the used length.
     */
    private int[] pathLanes = new int[100];
    /**
     * Role of the car: 0 gets player input, camera and scoring, and 1, 2 and 3 take different
     * branches in collisions, AI and drawing.
     */
    int kind2;

    /**
     * Casting to byte keeps only the low eight bits of type.
     */
    Racer(int type)
    {
        this.kind2 = (byte)type;
    }

    /**
     * True when to is one step below from modulo 4, for example 0 to 3 or 2 to 1; both must be 0
     * to 3.
     */
    static boolean isCounterClockwise(int from, int to)
    {
        return from - to == 1 || from - to == -3;
    }

    /**
     * True when to is one step above from modulo 4, for example 3 to 0 or 1 to 2.
     */
    private static boolean isClockwise(int from, int to)
    {
        return from - to == -1 || from - to == 3;
    }

    // Steers the racer sideways around the closest car or obstacle ahead; reaction is the chance in percent to react this frame.
    private void updateAvoidance(int reaction)
    {
        // 1 means skip this frame: abs(random % 100) is at most 99, so a reaction of 100 never
        // skips and 50 skips about half the time.
        int skip = GameLoop.absInt(GameLoop.nextRandom() % 100) > reaction ? 1 : 0;
        // kind2 1 does not dodge in states 3 and 4, and kind2 2 not in states 2, 3 and 4, which
        // are their crash states.
        if((this.kind2 != 1 || this.state != 3 && this.state != 4) && (this.kind2 != 2 || this.state != 3 && this.state != 4 && this.state != 2) && skip == 0)
        {
            int laneHere = -1;
            int laneNext = -1;
            int laneAfter = -1;
            // Default sideways step is half the reaction, so 100 gives 50; a detected car raises
            // it to the full reaction below.
            int shift = reaction * 50 / 100;
            this.controlMode = -1;
            int side = -1;
            Racer leader = GameScreen.player;
            // The player only counts when on the same track in the same direction and behind it,
            // either on an earlier row or on the same row with a smaller posY.
            if(this.trackIndex == leader.trackIndex && this.facingBack == leader.facingBack && (this.trackPos < leader.trackPos || this.trackPos == leader.trackPos && this.posY < leader.posY))
            {
                // Side extents depend on the lean: frameIndex 2 reads entries 8 and 4.
                short leftExtent = this.segmentLengths[this.frameIndex + 6];
                short rightExtent = this.segmentLengths[6 - this.frameIndex];
                short leaderLeft = leader.segmentLengths[leader.frameIndex + 6];
                short leaderRight = leader.segmentLengths[6 - leader.frameIndex];
                // Lateral overlap test between the two cars' extents; without overlap there is
                // nothing to dodge.
                if(this.posX - leftExtent <= leaderRight + leader.posX && this.posX + rightExtent >= leader.posX - leaderLeft)
                {
                    // Dodges to the half the player is not on: a player at or left of center sends
                    // this car to side 1.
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
            // distanceTo returns Integer.MAX_VALUE when the tracks share no tile, which leaves the
            // player unselected.
            if(side != -1 && (closest = GameLoop.absInt(this.distanceTo(GameScreen.player))) < Integer.MAX_VALUE)
            {
                this.boss = GameScreen.player;
            }
            else
            {
                side = -1;
                closest = Integer.MAX_VALUE;
            }
            // kind2 3 ignores GameScreen.boss; the others test it with rankAgainst and keep it if
            // nearer than the current pick.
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
            // Other AI cars are checked except those with the same targetX, which also excludes
            // this car itself.
            for(int k = 0; k < GameScreen.aiCarCount; ++k)
            {
                Racer racer = GameScreen.actors[k];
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
            // Enemy actors for this level, skipping this car, replace the pick only when strictly
            // closer.
            for(int k = 0; k < GameScreen.carCount[GameScreen.levelIndex]; ++k)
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
            // A non-player car within 100 sets side 2, which is not 0, 1 or 3 and so makes the car
            // drift toward a lane instead of swerving.
            if(closest < 100 && this.boss != GameScreen.player)
            {
                side = 2;
            }
            // With a car to dodge, the row is remembered and the step becomes the full reaction,
            // e.g. 100.
            if(side != -1)
            {
                this.controlMode = side;
                this.lastTile = this.trackPos;
                shift = reaction * 100 / 100;
            }
            else if(this.boss != null)
            {
                // No overlapping car but a remembered one: keep mode 3 while not past it by more
                // than 100 on the same row, otherwise forget it.
                if(this.trackPos <= this.boss.trackPos && (this.trackPos != this.boss.trackPos || this.posY <= this.boss.posY + 100))
                {
                    side = 3;
                    this.controlMode = 3;
                    this.lastTile = -1;
                }
                else
                {
                    this.boss = null;
                }
            }
            // Static obstacles are only looked up on the playable rows of this track.
            if(this.trackPos > 0 && this.trackPos < GameScreen.circuitLength[this.trackIndex])
            {
                laneHere = this.findObstacleSide(this.trackPos);
            }
            int sameSide = 1;
            // sameSide 0 means no remembered car, a car facing the other way, or a kind2 1 racer;
            // it forces the look-ahead below.
            if(this.boss == null || this.boss.facingBack != this.facingBack || this.kind2 == 1)
            {
                sameSide = 0;
            }
            // Still before the remembered obstacle row with nothing on this row: keep dodging it,
            // with step 75 when it is the next row, or follow mode 3 if it is gone.
            if(this.trackPos < this.lastTile && laneHere == -1 && side == -1)
            {
                this.controlMode = this.findObstacleSide(this.lastTile);
                if(this.lastTile == this.trackPos + 1)
                {
                    shift = 75;
                }
                if(this.controlMode == -1)
                {
                    this.controlMode = 3;
                }
            }
            else if(this.trackPos > this.lastTile || this.trackPos == 0 && side == -1 || sameSide == 0)
            {
                // Looks one and two rows ahead; the nearest row with an obstacle wins and is
                // remembered, and the next row uses step 75.
                if(this.trackPos + 1 > 0 && this.trackPos < GameScreen.circuitLength[this.trackIndex])
                {
                    laneNext = this.findObstacleSide(this.trackPos + 1);
                }
                if(this.trackPos + 2 > 0 && this.trackPos + 2 < GameScreen.circuitLength[this.trackIndex])
                {
                    laneAfter = this.findObstacleSide(this.trackPos + 2);
                }
                if(laneHere != -1)
                {
                    this.controlMode = laneHere;
                    this.lastTile = this.trackPos;
                }
                else if(laneNext != -1)
                {
                    this.controlMode = laneNext;
                    this.lastTile = this.trackPos + 1;
                    shift = 75;
                }
                else if(laneAfter != -1)
                {
                    this.controlMode = laneAfter;
                    this.lastTile = this.trackPos + 2;
                }
                else
                {
                    this.controlMode = -1;
                }
            }
            // Mode 4 cuts the step to a third, so 50 becomes 16.
            if(GameScreen.mode == 4)
            {
                shift /= 3;
            }
            // Mode 0 moves left in the player's frame, so a car facing the other way moves posX
            // the opposite way; both modes clamp posX to the range from baseY + beatTicks / 10 to
            // its negation.
            if(this.controlMode == 0)
            {
                if(this.facingBack == GameScreen.player.facingBack)
                {
                    this.posX -= shift;
                }
                else
                {
                    this.posX += shift;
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
            else if(this.controlMode != 3 && this.trackPos >= 0 && this.trackPos < GameScreen.circuitLength[this.trackIndex])
            {
                int lane = this.pickLane(this.facingBack != GameScreen.player.facingBack ? ~GameScreen.channelMask : GameScreen.channelMask, this.laneSkip, this.trackPos);
                // The window for lane n starts at baseY - baseY / 2 * n plus beatTicks / 4,
                // shifted by beatTicks / 8 on odd lanes, and ends at the same base plus beatTicks
                // / 3.
                if(this.posX < GameScreen.baseY + -GameScreen.baseY / 2 * lane + GameScreen.beatTicks / 4 + GameScreen.beatTicks / 8 * (lane % 2))
                {
                    this.posX += 10;
                }
                else if(this.posX > GameScreen.baseY + -GameScreen.baseY / 2 * lane + GameScreen.beatTicks / 3 + GameScreen.beatTicks / 8 * (lane % 2))
                {
                    this.posX -= 10;
                }
            }
            // Without a dodge, the remembered row is dropped so the next call starts fresh.
            if(this.controlMode == -1)
            {
                this.lastTile = -1;
            }
        }
    }

    private void updateSteerFrame()
    {
        // Once finished and still moving, or not ended by failure, the lean is pinned at -4.
        if(GameScreen.isFinished2)
        {
            if(!GameScreen.endFlag || GameScreen.toDisplaySpeed(this.speed) >= 10)
            {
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
            // Finish steps 1 to 6 give leans 1, 2, 3, 2, 1 and 0.
            if(this.codeBits > 0 && this.codeBits < 7)
            {
                n = codeBits <= 3 ? codeBits : 6 - codeBits;
            }
            else
            {
                // Steering gives a lean of -steerSign, or 0 when steerTimer is 0.
                if(this.steerSubTurnCount != 0)
                {
                    n = -(this.steerTimer == 0 ? 0 : this.steerSign) * 1;
                }
                else
                {
                    n = 0;
                }
                // Slide sign follows the travel direction; passing sideLimitMid adds one frame of
                // lean and sideLimitFar two, opposite to the slide.
                int slide = this.speed < 0 ? -slideVelocity : slideVelocity;
                if(slide <= -sideLimitFar)
                {
                    n += 2;
                }
                else if(slide <= -sideLimitMid)
                {
                    ++n;
                }
                else if(slide >= sideLimitFar)
                {
                    n -= 2;
                }
                else if(slide >= sideLimitMid)
                {
                    --n;
                }
                // The lean moves at most one frame per call, e.g. from 0 toward 3 it becomes 1.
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
                // Camera mode 2 at full slideVelocity snaps to the extreme frame. This skips the
                // collision limit.
                if(GameScreen.cameraMode == 2 && GameLoop.absInt(slideVelocity) == maxSteer)
                {
                    this.frameIndex = (n > 0 ? 4 : -4);
                }
                else
                {
                    // Off track the limit drops to 3, and to 2 in actionPhase 3 and up.
                    if(offTrack)
                    {
                        limit = 4 - 1;
                        if(this.actionPhase >= 3) {--limit;}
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
            // A drift lean in lastSteer overrides the computed frame; after the drift it steps
            // back toward frameIndex one frame per call and then resets to -999.
            if(lastSteer != -999)
            {
                if(!GameScreen.driftLeft && !GameScreen.driftRight)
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
        // Only runs while an overlay animation is queued; aiPhase grows by n until it passes the
        // duration in labelPalette.
        if(this.trackKind >= 0)
        {
            this.aiPhase += n;
            if(this.aiPhase > this.labelPalette)
            {
                // A looping animation wraps by one duration; a one-shot ends through resetAi and
                // reports script event 7.
                if(this.pendingFlag) {this.aiPhase -= this.labelPalette;}
                else
                {
                    this.resetAi();
                    GameScreen.advanceScript(7);
                }
            }
        }
    }

    private void spawnCrashParticles(int n)
    {
        // A kind2 3 car in modes 9 and 18 uses the first actor's vehicle so the crash label
        // matches what render draws.
        int kindIndex = this.kind;
        if(this.kind2 == 3 && (GameScreen.mode == 9 || GameScreen.mode == 18))
        {
            kindIndex = GameScreen.actors[0].kind;
        }
        int spriteIndex = GameScreen.spriteTable[kindIndex][1];
        try
        {
            // Queues overlay 0 with priority 3 for n ticks, raised by half the sprite's rect 5
            // height; any exception from the sprite lookup is swallowed and the particles are
            // still emitted.
            this.queueMoveAt(0, n, false, 0, 3, -(GameScreen.sprites[spriteIndex].getRectY(5) >> 1));
        }
        catch(Exception ex) { }
        short bodyLength = this.segmentLengths[12];
        int halfLength = bodyLength >> 1;
        short sideWidth = this.segmentLengths[this.frameIndex + 6];
        // Particles last 3000 ms converted to fixed point.
        int life = GameLoop.toFixed(3000) / 1000;
        int row = this.trackPos;
        int depth = this.posY;
        int lateral = this.posX;
        // Particle positions are expressed in the player's direction, so a car facing the other
        // way mirrors its row, in-row position and lateral offset.
        if(this.facingBack != GameScreen.player.facingBack)
        {
            row = GameScreen.segmentRemaining(this.trackIndex, this.trackPos);
            depth = GameScreen.mirrorAngle(this.posY);
            lateral = GameScreen.negate(this.posX);
        }
        // Five particles burst from the body's middle with random speeds from 35 to 55 (or 20 to
        // 30) scaled by 10/36, to the right, left, both diagonals and backward.
        GameScreen.pushAnimatedParticle(this.trackIndex, row, lateral, depth + halfLength, this.age + 150, GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36, this.speed, GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36, life, GameLoop.randomInRange(1, 4), 0, GameLoop.toFixed(600) / 1000, GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36, 2, false);
        GameScreen.pushAnimatedParticle(this.trackIndex, row, lateral, depth + halfLength, this.age + 150, -(GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36), this.speed, GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36, life, GameLoop.randomInRange(1, 4), 0, GameLoop.toFixed(600) / 1000, GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36, 2, false);
        GameScreen.pushAnimatedParticle(this.trackIndex, row, lateral, depth + halfLength, this.age + 150, GameLoop.toFixed(GameLoop.randomInRange(20, 30)) * 10 / 36, this.speed - GameLoop.toFixed(GameLoop.randomInRange(20, 30)) * 10 / 36, GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36, life, GameLoop.randomInRange(1, 4), 0, GameLoop.toFixed(600) / 1000, GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36, 2, false);
        GameScreen.pushAnimatedParticle(this.trackIndex, row, lateral, depth + halfLength, this.age + 150, -(GameLoop.toFixed(GameLoop.randomInRange(20, 30)) * 10 / 36), this.speed - GameLoop.toFixed(GameLoop.randomInRange(20, 30)) * 10 / 36, GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36, life, GameLoop.randomInRange(1, 4), 0, GameLoop.toFixed(600) / 1000, GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36, 2, false);
        GameScreen.pushAnimatedParticle(this.trackIndex, row, lateral, depth + halfLength, this.age + 150, 0, this.speed - GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36, GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36, life, GameLoop.randomInRange(1, 4), 0, GameLoop.toFixed(600) / 1000, GameLoop.toFixed(GameLoop.randomInRange(35, 55)) * 10 / 36, 2, false);
        // One slower particle trails from the left side at the rear of the body.
        GameScreen.pushAnimatedParticle(this.trackIndex, row, lateral - sideWidth, depth + bodyLength, this.age + 50, -(GameLoop.toFixed(10) * 10 / 36), this.speed, GameLoop.toFixed(75) * 10 / 36, GameLoop.toFixed(4000) / 1000, 4, 0, GameLoop.toFixed(400) / 1000, GameLoop.toFixed(100) * 10 / 36, 1, true);
    }

    static void accumulateBonus()
    {
        // Each timer adds meter in whole periods: 3 units per maxFadeMs of drifting, 3 per
        // frameRateA at top speed, 20 per frameRateB of drafting. E.g. 2500 ms drifting with a
        // 1000 ms period adds 7. The clock is only restamped once a full period has passed.
        long elapsedMs = GameLoop.elapsedMs;
        if((GameScreen.driftLeft || GameScreen.driftRight) && elapsedMs - GameScreen.clockMsA >= Timings.maxFadeMs)
        {
            GameScreen.fieldWidth += GameLoop.toFixed((int)(3L * (elapsedMs - GameScreen.clockMsA) / Timings.maxFadeMs));
            GameScreen.clockMsA = elapsedMs;
        }
        if(GameScreen.isPaused && elapsedMs - GameScreen.clockMsB >= Timings.frameRateA)
        {
            GameScreen.fieldWidth += GameLoop.toFixed((int)(3L * (elapsedMs - GameScreen.clockMsB) / Timings.frameRateA));
            GameScreen.clockMsB = elapsedMs;
        }
        if(GameScreen.player.alerted && elapsedMs - GameScreen.clockMsC >= Timings.frameRateB)
        {
            GameScreen.fieldWidth += GameLoop.toFixed((int)(20L * (elapsedMs - GameScreen.clockMsC) / Timings.frameRateB));
            GameScreen.clockMsC = elapsedMs;
        }
        // One-shot bonus bits each add a fixed amount and are cleared so they count once.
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
        // Bit 0x1 fills the meter to bonusHealth; later bits may add more, and the clamp below
        // trims it back.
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
        // The meter never ends above bonusHealth.
        if(GameScreen.fieldWidth > GameScreen.player.bonusHealth)
        {
            GameScreen.fieldWidth = GameScreen.player.bonusHealth;
        }
    }

    static void applyRewards()
    {
        // Each event bit adds its fixed amount through GameScreen.skipBytes once and is cleared.
        if((GameScreen.eventFlags & 0x2) != 0)
        {
            GameScreen.skipBytes(25);
            GameScreen.eventFlags &= ~2;
        }
        if((GameScreen.eventFlags & 0x4) != 0)
        {
            GameScreen.skipBytes(35);
            GameScreen.eventFlags &= ~4;
        }
        if((GameScreen.eventFlags & 0x8) != 0)
        {
            GameScreen.skipBytes(10);
            GameScreen.eventFlags &= ~8;
        }
        if((GameScreen.eventFlags & 0x10) != 0)
        {
            GameScreen.skipBytes(50);
            GameScreen.eventFlags &= ~16;
        }
    }

    private void setDirection(int dir)
    {
        // dirA and dirB are the exits of the two end tiles that lead onto this track.
        int dirA = getOrientationExit(GameScreen.backTiles[this.trackIndex], this.trackIndex);
        int dirB = getOrientationExit(GameScreen.edgeIdsA[this.trackIndex], this.trackIndex);
        // A direction matching either end's exit is taken as is.
        if(dir == dirA)
        {
            this.facing = dir;
        }
        else if(dir == dirB)
        {
            this.facing = dir;
        }
        else if((dirB + dirA) % 2 == 0)
        {
            return;
        }
        // A direction opposite to one end's exit is mapped to the other end's exit; for a straight
        // track with exits 1 and 3, dir 1 stays 1.
        if((dir + 2) % 4 == dirA)
        {
            this.facing = dirB;
        }
        else if((dir + 2) % 4 == dirB)
        {
            this.facing = dirA;
        }
        // Directions 0 and 3 run against the track order, so facingBack is true for them.
        if(this.facing != 0 && this.facing != 3)
        {
            this.facingBack = false;
        }
        else
        {
            this.facingBack = true;
        }
        // heading is the tile the car drives toward: edgeIdsA when facing back, backTiles
        // otherwise.
        if(this.facingBack)
        {
            this.heading = GameScreen.edgeIdsA[this.trackIndex];
        }
        else
        {
            this.heading = GameScreen.backTiles[this.trackIndex];
        }
        if(this.kind2 == 0)
        {
            GameScreen.playerNode = this.heading;
        }
        // Sets the absolute body angle from facing and clears the relative headings.
        this.setLane(this.facing);
        this.angleA = 0;
        this.angleB = 0;
    }

    // Chooses the exit at the end of the current track and steers into the turn.
    private void updateJunction()
    {
        // A car with zero target speed makes no junction decision and does not dodge.
        if(this.targetSpeed != 0)
        {
            int track = this.trackIndex;
            int row = this.trackPos;
            // The exit is chosen on the last two rows of the track, circuitLength+9 and +8.
            // atJunction keeps the choice from being redone on the second row.
            if(row == GameScreen.circuitLength[track] + 10 || row == GameScreen.circuitLength[track] + 10 - 1)
            {
                if(!this.atJunction)
                {
                    // kind2 1 with a script takes the scripted exit; a value of 5 or more falls
                    // through to findFreeExit below.
                    if(this.kind2 == 1 && this.routeChoices != null && this.routeChoices[this.ghostType] < 5)
                    {
                        this.chosenExit = this.routeChoices[this.ghostType];
                        // A route value of 4 wraps back to the first entry. A value of 5 or more
                        // makes this racer use findFreeExit instead.
                        if(this.chosenExit == 4)
                        {
                            this.ghostType = 0;
                            this.chosenExit = this.routeChoices[this.ghostType];
                        }
                        this.ghostType++;
                    }
                    else if(this.kind2 == 3 && this.state != 1)
                    {
                        // kind2 3 outside state 1 picks the exit whose destination is the player's
                        // track; if none of the three does, it returns and tries again next frame.
                        if(GameScreen.decodeLzLength(this.heading, this.facing) == GameScreen.player.trackIndex)
                        {
                            this.chosenExit = (this.facing + 3) % 4;
                        }
                        else if(GameScreen.decodeLzMatch(this.heading, this.facing) == GameScreen.player.trackIndex)
                        {
                            this.chosenExit = (this.facing + 1) % 4;
                        }
                        else
                        {
                            if(GameScreen.decodeBits(this.heading, this.facing) != GameScreen.player.trackIndex)
                            {
                                return;
                            }
                            this.chosenExit = this.facing;
                        }
                    }
                    else
                    {
                        // No free exit means a dead end, so the car turns around instead.
                        this.chosenExit = this.findFreeExit(this.heading, this.trackIndex);
                        if(this.chosenExit == -1)
                        {
                            this.reverseDirection();
                            return;
                        }
                    }
                    // turnLevel comes from posX in lane widths, e.g. posX 0 gives 1 and posX of
                    // one beatTicks gives 2, clamped to 1..2.
                    turnLevel = (this.posX + GameScreen.beatTicks) / GameScreen.beatTicks;
                    if(turnLevel < 1)
                    {
                        turnLevel = 1;
                    }
                    else if(turnLevel > 2)
                    {
                        turnLevel = 2;
                    }
                    this.atJunction = true;
                }
                // Turning toward the chosen exit continues until hitTimer reaches ±512; the
                // counterclockwise side divides by 3 or 4 beatTicks by turnLevel, so it turns more
                // gently than the clockwise side.
                if(isClockwise(this.facing, this.chosenExit))
                {
                    if(this.hitTimer > -512)
                    {
                        this.adjustOffset(-512, GameScreen.beatTicks);
                    }
                    else
                    {
                        this.hitTimer = -512;
                    }
                }
                else if(isCounterClockwise(this.facing, this.chosenExit))
                {
                    if(this.hitTimer < 512)
                    {
                        this.adjustOffset(512, GameScreen.beatTicks * (5 - turnLevel));
                    }
                    else
                    {
                        this.hitTimer = 512;
                    }
                }
            }
            else if(this.trackPos < 0)
            {
                this.atJunction = false;
                this.angleA = 0;
                this.angleB = 0;
            }
            // Dodging runs every frame with reaction 100, after the junction logic.
            this.updateAvoidance(100);
        }
    }

    // Returns the side to dodge toward (0 or 1) for an obstacle overlapping the racer on the given row, or -1 if none.
    private int findObstacleSide(int row)
    {
        // A car facing back looks up circuitLength - row in the track-order tables.
        if(this.facingBack)
        {
            row = GameScreen.circuitLength[this.trackIndex] - row;
        }
        short leftExtent = this.segmentLengths[this.frameIndex + 6];
        short rightExtent = this.segmentLengths[6 - this.frameIndex];
        int left = this.posX - leftExtent;
        int right = this.posX + rightExtent;
        // Rows outside -10..circuitLength + 9 have no table entry.
        if(row >= GameScreen.circuitLength[this.trackIndex] + 10 || row < -10)
        {
            return -1;
        }
        // Element codes use a top nibble of 0x3 for objects, the low 11 bits for the shape, and
        // bit 0x800 for mirroring; the shape 0 codes 12288 and 14336 are skipped.
        short code = GameScreen.elementTypes[this.trackIndex][row + 10];
        if((code & 0xF000) != 12288 || code == 12288 || code == 14336)
        {
            return -1;
        }
        int shape = code & 0x7FF;
        short[] spans = GameScreen.zonePoints[shape];
        if(spans == null)
        {
            return -1;
        }
        int flipped = code & 0x800;
        int length = spans.length;
        short base = GameScreen.elementDelta[this.trackIndex][row + 10];
        // Each span pair is shifted by the row's elementDelta; a mirrored shape becomes the
        // negated, swapped span.
        for(int i = 0; i < length; i += 2)
        {
            int start = spans[i] + base;
            int end = spans[i + 1] + base;
            int wide = 0;
            int medium = 0;
            // Span widths above 2.5 lane widths always dodge to side 1, above 1.5 always to side
            // 0; narrower spans pick by overlap.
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
            // Only a grounded car reacts, and only to a span that overlaps its extents on both
            // sides.
            if(overlapLeft > 0 && overlapRight > 0)
            {
                if(this.age == 0)
                {
                    int flags = GameScreen.zonePositions[shape];
                    if(this.facingBack)
                    {
                        flags >>= 1;
                    }
                    // Shapes whose direction bit is set are skipped while moving forward;
                    // checkCollisions uses the same bit to launch a jump.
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
                    // The side with less overlap wins, judged in the player's direction.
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


    static void flushEventFlags() {
        // Same one-shot event rewards as applyRewards, but only in mode 17 and also handling bit
        // 0x20; each bit is cleared after it counts.
        if (GameScreen.mode == 17) {
            if ((GameScreen.eventFlags & 2) != 0) {
                GameScreen.skipBytes(25);
                GameScreen.eventFlags &= -3;
            }
            if ((GameScreen.eventFlags & 4) != 0) {
                GameScreen.skipBytes(35);
                GameScreen.eventFlags &= -5;
            }
            if ((GameScreen.eventFlags & 8) != 0) {
                GameScreen.skipBytes(10);
                GameScreen.eventFlags &= -9;
            }
            if ((GameScreen.eventFlags & 0x10) != 0) {
                GameScreen.skipBytes(50);
                GameScreen.eventFlags &= 0xffffffef;
            }
            if ((GameScreen.eventFlags & 0x20) != 0) {
                GameScreen.skipBytes(25);
                GameScreen.eventFlags &= 0xffffffdf;
            }
        }
    }
 
    /**
     * Keeps x at least half a car width, segmentLengths[6], inside both road edges; e.g. edges
     * -600 and 600 with width 100 allow -500 to 500.
     */
    private int clampX(int x) {
        int i = segmentLengths[6];
        int half = getTrackX() + i;
        int hw = surfaceY() - i;
        return x >= half ? (x > hw ? hw : x) : half;
    }

    /**
     * Ends the side manoeuvre. steerTimer 0 stops updatePhase, and flagSum goes back to -1. Speeds
     * in this class are scaled by 10/36, which divides by 3.6, and the multiply comes first to
     * keep precision.
     */
    private void resetState() {
        steerTimer = 0;
        flagSum = -1;
        // The camera flags are only released when not in the middle of rendering.
        if (GameScreen.loadDone && !GameScreen.rendering) {
            GameScreen.loadDone = false;
            GameScreen.inTunnel = false;
        }
        speed = 0;
        this.targetSpeed = 0;
        // Resets braking to the default rate of 40 scaled by 10/36.
        accelRate = GameLoop.toFixed(40) * 10 / 36;
        resetAi();
        return;
    }

    private int getTrackX() {
        // The row is clamped into the playable range for the lookup only.
        int idx = trackPos >= 0 ? trackPos : 0;
        int nodeIdx = trackPos > GameScreen.circuitLength[trackIndex] - 1 ? GameScreen.circuitLength[trackIndex] - 1
                : idx;
        // Left road edge: columnData bits 2-3 count lane steps times cameraDist, minus baseX; e.g.
        // 1 step, cameraDist 400 and baseX 1000 give -600.
        int laneBits = (GameScreen.columnData[nodeIdx + GameScreen.circuitStart[trackIndex]] >> 2) & 3;
        return laneBits * GameScreen.cameraDist - GameScreen.baseX;
    }

    /**
     * Runs the side manoeuvre while steerTimer > 0. flagSum counts down by dt each call, and a state
     * advances once flagSum falls below phaseDeadline. Returns true only on the call that finishes
     * the manoeuvre through resetState.
     */
    private boolean updatePhase(int dt) {
        if (steerTimer > 0) {
            // During the crash the car may leave the road by up to 300 on either side but no
            // further.
            if (posX > surfaceY() + 300) {
                posX = surfaceY() + 300;
            } else if (posX < getTrackX() - 300) {
                posX = getTrackX() - 300;
            }
            switch (steerTimer) {
                case 1: // '\001'
                    // Step 1 matches speed to the player by gap: close cars pace it, cars far
                    // ahead fall back at a gentler braking rate, and others copy its speed.
                    int j = GameScreen.player.distanceTo(this);
                    if (j > -512 && j < 1024) {
                        speed = GameScreen.player.speed + GameLoop.toFixed(10) * 10 / 36;
                        this.targetSpeed = GameScreen.player.speed;
                    } else if (j > 2048) {
                        speed = GameScreen.player.speed - GameLoop.toFixed(50) * 10 / 36;
                        this.targetSpeed = 0;
                        accelRate = (GameLoop.toFixed(20) * 10) / 36;
                    } else
                    {
                        speed = GameScreen.player.speed;
                        this.targetSpeed = speed;
                    }
                    // kind2 1 keeps its direction; others facing against the player turn around so
                    // the crash plays in the player's direction.
                    if (kind2 == 1 || facingBack == GameScreen.player.facingBack)
                        ;
                    else
                        reverseDirection();
                    // Swings the body a quarter turn and the headings an eighth away from the
                    // player, then queues the crash label for fadeInTicks.
                    angle += sideDirection * -256;
                    angleA += sideDirection * -128;
                    angleB += sideDirection * -128;
                    queueMoveAt(5, GameConstants.fadeInTicks, true, 2, 2, 0);
                    // startMode always sets bonusPending, so step 1 leaves for step 2 when jumping
                    // and for step 5 otherwise.
                    if (jumping) {
                        steerTimer = 2;
                        phaseDeadline = flagSum - GameConstants.hitCooldown;
                    } else if (bonusPending) {
                        steerTimer = 5;
                        boosting2 = true;
                        phaseDeadline = flagSum - GameConstants.jumpDelay;
                    }
                    break;

                // Steps 2 and 3 swing the angles back in two parts once their deadlines pass.
                case 2: // '\002'
                    if (flagSum < phaseDeadline) {
                        phaseDeadline -= GameConstants.hitRecovery;
                        steerTimer = 3;
                        angle += sideDirection * 256;
                    }
                    break;

                case 3: // '\003'
                    if (flagSum < phaseDeadline) {
                        phaseDeadline -= GameConstants.dashCooldown;
                        steerTimer = 4;
                        angle += sideDirection * 256;
                        angleA += sideDirection * 128;
                        angleB += sideDirection * 128;
                    }
                    break;

                // Step 4 moves on to the roll, the respawn wait, or ends the crash, in that order
                // of preference.
                case 4: // '\004'
                    if (flagSum < phaseDeadline) {
                        if (bonusPending) {
                            phaseDeadline -= GameConstants.jumpDelay;
                            steerTimer = 5;
                            boosting2 = true;
                        } else if (bonusDone) {
                            // The respawn wait emits crash particles with its own length as the
                            // label duration.
                            spawnCrashParticles(GameConstants.respawnInterval);
                            phaseDeadline -= GameConstants.respawnInterval;
                            steerTimer = 6;
                        } else {
                            resetState();
                            return true;
                        }
                    }
                    break;

                // Step 5 ends the roll, starts braking to zero, and then waits for respawn or ends
                // the crash.
                case 5: // '\005'
                    if (flagSum < phaseDeadline) {
                        braking = true;
                        boosting2 = false;
                        this.targetSpeed = 0;
                        accelRate = GameLoop.toFixed(40) * 10 / 36;
                        if (bonusDone) {
                            phaseDeadline -= GameConstants.respawnInterval;
                            steerTimer = 6;
                            spawnCrashParticles(GameConstants.respawnInterval);
                        } else {
                            resetState();
                            return true;
                        }
                    }
                    break;

                case 6: // '\006'
                    if (flagSum < phaseDeadline) {
                        resetState();
                        return true;
                    }
                    break;

                default:
                    break;
            }
            // flagSum counts down after the switch, so a deadline is first compared on the
            // following call.
            flagSum -= dt;
        }
        return false;
    }

    void setLane(int direction) {
        // A quarter turn is 512 in these units: facing 0 gives 512, 1 gives 0, 2 gives -512 and 3
        // gives -1024.
        switch (direction) {
            case 2: // '\002'
                angle = -512;
                break;

            case 0: // '\0'
                angle = 512;
                break;

            case 1: // '\001'
                angle = 0;
                break;

            case 3: // '\003'
                angle = -1024;
                break;

            default:
                break;
        }
    }

    // U-turn sequence, stepped through GameScreen.cameraMode
    private void updateFrame(int dt) {
        // A finished race cancels any U-turn in progress.
        if (GameScreen.isFinished2 && GameScreen.cameraMode > 0) {
            GameScreen.cameraMode = -1;
            GameScreen.inTunnel = false;
        }
        // steerLocked, set when key 6 is released, starts the sequence once the car is not in the
        // last two rows or has stopped there and no hit cooldown runs.
        if (GameScreen.steerLocked && (trackPos < GameScreen.circuitLength[trackIndex] + 10 - 2 || finished) && actionCooldown <= 0) {
            GameScreen.cameraMode = 0;
            GameScreen.steerLocked = false;
        }
        // While the sequence runs, input is cleared, speed bleeds toward crawlSpeed, and the
        // side-exit hints are cleared.
        if (GameScreen.cameraMode >= 0) {
            GameLoop.resetKeys();
            if (speed > GameConstants.crawlSpeed)
                speed -= GameLoop.roundFixed(GameConstants.climbSpeed * dt);
            crashedFlag = false;
            GameScreen.hintIndex &= 0xfffff7ff;
            GameScreen.blockedMask = 0;
            switch (GameScreen.cameraMode) {
                case -1:
                    actionPhase = 2;
                    this.targetSpeed = 0;
                    speed = 0;
                    delay = 0;
                    break;

                // Step 0 rebases all headings so baseAngle is 0, recomputes the slope for the row,
                // redraws, and turns toward the side away from posX.
                case 0: // '\0'
                    SoundEffects.playSound(25, 1, 1);
                    GameScreen.altitude = 0;
                    GameScreen.frameCount3 -= GameScreen.baseAngle;
                    GameScreen.currentSprite -= GameScreen.baseAngle;
                    angleA -= GameScreen.baseAngle;
                    angleB -= GameScreen.baseAngle;
                    GameScreen.baseAngle = 0;
                    GameScreen.camHeight = 0;
                    int l1 = GameScreen.altitude;
                    if (trackPos >= 0 && trackPos < GameScreen.circuitLength[trackIndex]) {
                        // Height offset inside the row is the row's floor value scaled by posY /
                        // 2048.
                        l1 += (GameScreen.floorData[GameScreen.circuitStart[trackIndex] + trackPos] * posY) >> 11;
                    }
                    GameScreen.detailLevel = GameLoop.roundFixed(GameLoop.sinFixed(l1) << 11);
                    if (trackPos >= -8 && trackPos <= GameScreen.circuitLength[trackIndex]) {
                        GameScreen.clearMarkers();
                        GameScreen.drawColumns();
                        GameScreen.autoSteer = true;
                        GameScreen.isOnRoad = true;
                    } else {
                        GameScreen.autoSteer = GameScreen.facing == 1 || GameScreen.facing == 3;
                        GameScreen.isOnRoad = false;
                    }
                    if (posX > 0)
                        GameScreen.blockSize = -1;
                    else
                        GameScreen.blockSize = 1;
                    stateTimer2 = 0;
                    GameScreen.cameraMode++;
                    break;

                // Step 1 only arms recoverTimer and moves on, giving one frame between setup and
                // turning.
                case 1: // '\001'
                    recoverTimer = 3;
                    GameScreen.cameraMode++;
                    break;

                case 2: // '\002'
                    actionPhase = 2;
                    this.targetSpeed = 0;
                    speed = 0;
                    recoverTimer = 3;
                    // Waits until hitTimer passes ±512 toward the turn side, then mirrors the
                    // whole frame of reference once. Until then it drifts 40 per call and moves
                    // slideVelocity by 3, clamped to ±maxSteer.
                    if (GameScreen.blockSize == -1 && hitTimer >= 512 || GameScreen.blockSize == 1 && hitTimer <= -512) {
                        mirrorRoute();
                        GameScreen.computeCumulativeCurves(trackIndex);
                        facingBack = !facingBack;
                        // The mirror maps posY p to 2048 - p and row r to circuitLength - 1 - r,
                        // e.g. with length 20 row 5 becomes 14 and row -3 becomes 22.
                        posY = 2048 - posY;
                        if (trackPos >= 0 && trackPos < GameScreen.circuitLength[trackIndex])
                            trackPos = (GameScreen.circuitLength[trackIndex] - 1) - trackPos;
                        else
                            trackPos = -(trackPos - GameScreen.circuitLength[trackIndex]) - 1;
                        if (trackPos >= -8 && trackPos <= GameScreen.circuitLength[trackIndex]) {
                            GameScreen.clearMarkers();
                            if (trackPos >= 0) {
                                GameScreen.currentCell = facingBack ? GameScreen.edgeIdsA[trackIndex] : GameScreen.backTiles[trackIndex];
                            }
                            GameScreen.drawColumns();
                            GameScreen.autoSteer = true;
                            GameScreen.isOnRoad = true;
                        } else {
                            GameScreen.clearMarkers();
                            GameScreen.drawCell(GameScreen.currentCell, false);
                            GameScreen.autoSteer = GameScreen.facing == 1 || GameScreen.facing == 3;
                            GameScreen.isOnRoad = false;
                        }
                        // Lateral position, headings and facing all flip by a half turn so the car
                        // now drives the mirrored track the other way.
                        posX = -posX;
                        GameScreen.frameCount3 = GameScreen.decodeBit(GameScreen.frameCount3 + 1024);
                        facing = (facing + 2) % 4;
                        GameScreen.facing = (GameScreen.facing + 2) % 4;
                        angleA = GameScreen.decodeBit(angleA + 1024);
                        speed = 0;
                        GameScreen.altitude = 0;
                        int i1 = GameScreen.altitude;
                        if (trackPos >= 0 && trackPos < GameScreen.circuitLength[trackIndex]) {
                            i1 += (GameScreen.floorData[GameScreen.circuitStart[trackIndex] + trackPos] * posY) >> 11;
                        }
                        GameScreen.detailLevel = GameLoop.roundFixed(GameLoop.sinFixed(i1) << 11);
                        GameScreen.cameraMode++;
                    } else if (GameScreen.blockSize == -1) {
                        if ((slideVelocity += 3) > maxSteer)
                            slideVelocity = maxSteer;
                        posX -= 40;
                    } else if (GameScreen.blockSize == 1) {
                        if ((slideVelocity -= 3) < -maxSteer)
                            slideVelocity = -maxSteer;
                        posX += 40;
                    }
                    break;

                // Step 3 swings back until hitTimer crosses 0, then clears steering and refreshes
                // the route; step 4 has no case and only waits for the camera.
                case 3: // '\003'
                    if (GameScreen.blockSize == -1 && hitTimer >= 0 || GameScreen.blockSize == 1 && hitTimer <= 0) {
                        GameScreen.inTunnel = false;
                        steerVel = 0;
                        steerTimer = 0;
                        angleA = 0;
                        GameScreen.cameraMode++;
                        GameScreen.updateRoute();
                    } else if (GameScreen.blockSize == -1)
                        posX += 40;
                    else if (GameScreen.blockSize == 1)
                        posX -= 40;
                    break;

                default:
                    break;
            }
        }
        // The camera offset eases by 6 per frame toward 30 while inTunnel and back toward 0 after;
        // at 0 the view and heading are restored and cameraMode returns to -1.
        if (GameScreen.cameraMode >= 0 || GameScreen.steerLocked) {
            stateTimer2 += dt;
            if (GameScreen.inTunnel) {
                if (GameScreen.cameraOffset2 < 30)
                    GameScreen.cameraOffset2 += 6;
            } else if (GameScreen.cameraOffset2 > 0) {
                GameScreen.cameraOffset2 -= 6;
            } else if (GameScreen.cameraOffset2 <= 0) {
                GameScreen.dirtyFlag = true;
                GameScreen.baseAngle = 0;
                GameScreen.altitude = 0;
                GameScreen.camHeight = 0;
                GameScreen.cameraMode = -1;
                GameScreen.boostPending = false;
                byte tile = facingBack ? GameScreen.backTiles[trackIndex] : GameScreen.edgeIdsA[trackIndex];
                int exit = 0;
                int exitTrack;
                // look for the exit of the tile that leads onto this track
                do {
                    exitTrack = GameScreen.laneTable[tile][exit];
                } while (++exit < 4 && exitTrack != trackIndex);
                if (exitTrack == trackIndex) {
                    facing = exit - 1;
                } else {
                    facing = (facing + 2) % 4;
                }
                // Auto steering is enabled only when steerAngle lies within a quarter turn's half,
                // 256, of 0 or of a half turn.
                GameScreen.autoSteer = GameScreen.steerAngle > -256 && GameScreen.steerAngle <= 256 || GameScreen.steerAngle > -1280 && GameScreen.steerAngle <= -768 || GameScreen.steerAngle > 768 && GameScreen.steerAngle <= 1280;
                if (trackPos >= 0 && trackPos < GameScreen.circuitLength[trackIndex]) {
                    int heightSum = 0;
                    int angleSum = 0;
                    // baseAngle and altitude are rebuilt by summing the curve and floor values of
                    // every row before the car, and all headings shift by the change so relative
                    // angles stay the same.
                    for (int row = 0; row < trackPos; row++) {
                        angleSum += GameScreen.dataBytes[GameScreen.circuitStart[trackIndex] + row];
                        heightSum += GameScreen.floorData[GameScreen.circuitStart[trackIndex] + row];
                    }

                    GameScreen.frameCount3 = GameScreen.decodeBit(GameScreen.frameCount3 - (GameScreen.baseAngle - angleSum));
                    GameScreen.currentSprite = GameScreen.decodeBit(GameScreen.currentSprite - (GameScreen.baseAngle - angleSum));
                    angleA = GameScreen.decodeBit(angleA - (GameScreen.baseAngle - angleSum));
                    angleB = GameScreen.decodeBit(angleB - (GameScreen.baseAngle - angleSum));
                    GameScreen.baseAngle = angleSum;
                    GameScreen.altitude = heightSum;
                    byte k;
                    if (facingBack)
                        k = GameScreen.edgeIdsA[trackIndex];
                    else
                        k = GameScreen.backTiles[trackIndex];
                    GameScreen.clearMarkers();
                    GameScreen.drawCell(k, true);
                    GameScreen.isOnRoad = false;
                } else {
                    int k = GameScreen.currentCell;
                    if (trackPos == -1) {
                        if (facingBack)
                            k = GameScreen.backTiles[trackIndex];
                        else
                            k = GameScreen.edgeIdsA[trackIndex];
                    }
                    GameScreen.clearMarkers();
                    GameScreen.drawCell(k, false);
                    GameScreen.isOnRoad = false;
                }
                GameScreen.landed = false;
                // Script event 4 is only reported for cars not set up by setHitbox.
                if (score == 0)
                    GameScreen.advanceScript(4);
                return;
            }
        }
    }

    private void onCollect(int phase) {
        // In mode 17 the player's nitro sets event bit 0x20, which flushEventFlags later rewards.
        if (this == GameScreen.player && GameScreen.mode == 17)
            GameScreen.eventFlags |= 32;
        SoundEffects.playSound(13, 1, 1);
        actionPhase = phase;
        GameScreen.circuitIndex = Timings.delayA;
        queueMove(15, GameConstants.pauseTicks, false, 7);
        // Each boost level costs meter: with enough meter the full duration is granted, otherwise
        // a share, e.g. half the cost in the meter gives half of idleTimeout.
        if (actionPhase == 3) {
            GameScreen.particleScale = 250;
            GameScreen.setTouchArea(1000, 0, 1, 3);
            if (GameScreen.fieldWidth >= GameConstants.frameRateLow)
                delay = GameConstants.idleTimeout;
            else
                delay = (GameConstants.idleTimeout * GameLoop.roundFixed(GameScreen.fieldWidth)) / GameLoop.roundFixed(GameConstants.frameRateLow);
            GameScreen.fieldWidth -= GameConstants.frameRateLow;
        } else if (actionPhase == 4) {
            GameScreen.particleScale = 200;
            GameScreen.setTouchArea(1000, 0, 1, 4);
            if (GameScreen.fieldWidth >= GameConstants.frameRate)
                delay = GameConstants.longIdleTimeout;
            else
                delay = (GameConstants.longIdleTimeout * GameLoop.roundFixed(GameScreen.fieldWidth)) / GameLoop.roundFixed(GameConstants.frameRate);
            GameScreen.fieldWidth -= GameConstants.frameRate;
        } else if (actionPhase == 5) {
            GameScreen.particleScale = 200;
            GameScreen.setTouchArea(1000, 0, 1, 4);
            if (GameScreen.fieldWidth >= GameConstants.frameRateHigh)
                delay = GameConstants.maxWaitTicks;
            else
                delay = (GameConstants.maxWaitTicks * GameLoop.roundFixed(GameScreen.fieldWidth)) / GameLoop.roundFixed(GameConstants.frameRateHigh);
            GameScreen.fieldWidth -= GameConstants.frameRateHigh;
        }
        // The meter never goes below zero after paying.
        if (GameScreen.fieldWidth < 0)
            GameScreen.fieldWidth = 0;
    }

    private void trySpawnPopup(int dt) {
        // Health is read as a percent; only at 50 or below does the car smoke.
        int health = (effectiveBaseSpeed() * 100) / 100;
        if (health <= 50) {
            if (counterReset > 0)
                counterReset -= dt;
            if (counterReset <= 0) {
                int k = age + 100;
                // Smoke kind 3 above 30 health and 4 at 30 or below, emitted at a random spot near
                // the car's back.
                int l = health > 30 ? 3 : 4;
                GameScreen.pushParticleDefaults(trackIndex, trackPos, posX - hitTimer
 + GameLoop.randomInRange(-20, 21), posY
 + (segmentLengths[12] * 3) / 4, k, 0, 0, 17066, GameConstants.cutsceneDelay, l,
 0, GameConstants.cutsceneDelay, 5688, 1, false, 3);
                // The wait grows with health: at 0 it is dodgeDelay and at 50 it equals
                // knockbackDelay.
                counterReset = GameConstants.dodgeDelay + (((GameConstants.knockbackDelay - GameConstants.dodgeDelay) * effectiveBaseSpeed()) * 100) / 5000;
            }
        }
    }

    private static void drawHealthBar(int x, int y, int percent, int scale, boolean flag) {
        // sizePercent is scale as a percentage of 3000, clamped to 20..100, so 1500 gives 50.
        // The bar is 20% of that wide (10), 5%+1 tall (3), centred on x and raised by 35%.
        int sizePercent = (scale * 100) / 3000;
        if (sizePercent > 100)
            sizePercent = 100;
        else
        if (sizePercent < 20)
            sizePercent = 20;
        GameLoop.setColor(0);
        GameScreen.clipAndDraw(x - ((sizePercent * 10) / 100), y - ((sizePercent * 35) / 100), (sizePercent * 20) / 100, (sizePercent * 5) / 100 + 1);
        GameLoop.graphics.setColor(0xffffff);
        GameLoop.fillClipArea(GameLoop.graphics, (x - ((sizePercent * 10) / 100)) - 1, y - ((sizePercent * 35) / 100), ((sizePercent * 20) / 100) + 1, (sizePercent * 5) / 100 + 1);
        // percent is the fill. Above 66 is green, above 33 is yellow, and the rest is red.
        // At percent 50 and sizePercent 50 the fill is 5 wide.
        if (percent > 66)
            GameLoop.setColor(65280);
        else
            if (percent > 33)
                GameLoop.setColor(16776960);
            else
                GameLoop.setColor(0xff0000);
        GameScreen.clipAndDraw(x - ((sizePercent * 10) / 100), (y - ((sizePercent * 35) / 100)) + 1, (((sizePercent * 20) / 100) * percent) / 100, (sizePercent * 5) / 100);
    }

    /**
     * The five slots form a ring shared by all racers. Every call ages all slots. With spawn set, a
     * new popup starts every fallDelay ticks and overwrites the oldest slot.
     */
    private void updatePopups(int dt, int duration, int k, boolean spawn) {
        // Every slot ages by dt each call, even when no popup spawns.
        for (int slot = 0; slot < 5; slot++)
            if (effectTimers[slot] > 0)
                effectTimers[slot] -= dt;

        if (spawn) {
            if (popupTimer > 0)
                popupTimer -= dt;
            if (popupTimer <= 0) {
                effectTimers[popupIndex] = duration;
                effectDurations[popupIndex] = duration;
                popupTimer = GameConstants.fallDelay;
                // The position is captured at spawn so the popup stays where it appeared.
                effectOffsetX[popupIndex] = screenX + GameLoop.randomInRange(-1, 2);
                effectOffsetY[popupIndex] = screenY;
                popupIndex = (popupIndex + 1) % 5;
            }
        }
    }

    /**
     * Ignored while drifting or during cooldown. Damage needs damaging set, and none is taken in modes
     * 16, 7 and 10, or for action 9 in mode 5.
     */
    private void applyAction(int action, int impact, boolean damaging) {
        if (drifting || actionCooldown > 0) return;
        if (this == GameScreen.player) {
            GameScreen.closeDataStream();
            GameScreen.debugFlag = true;
        }
        if (GameScreen.mode != 16 && GameScreen.mode != 7 && (GameScreen.mode != 5 || action != 9) && GameScreen.mode != 10 && damaging) {
            int cost;
            // Side hits 1, 2, 10 and 11 cost the table value; others cost four thirds of it.
            if (action == 1 || action == 2 || action == 10 || action == 11)
                cost = GameScreen.columnSizes[action];
            else
                cost = (GameScreen.columnSizes[action] * 4) / 3;
            // The player takes half damage in modes 9 and 18, and any damage is at least 1.
            if (kind2 == 0 && (GameScreen.mode == 9 || GameScreen.mode == 18))
                cost /= 2;
            if (cost <= 0)
                cost = 1;
            if (!crashedFlag2) {
                // kind2 1 takes no damage in modes 7 and 3; a car at zero health turns any hit
                // into the wreck action 0.
                if (kind2 != 1 || GameScreen.mode != 7 && GameScreen.mode != 3)
                    setHealth(effectiveBaseSpeed() - cost);
                if (baseSpeed <= 0)
                    action = 0;
            }
        }
        hitThisFrame = true;
        drifting = false;
        // In mode 10 each player hit counts toward carTimerLimit, and reaching it ends the race as
        // failed.
        if (!GameScreen.isFinished2 && kind2 == 0 && GameScreen.mode == 10) {
            GameScreen.cursorMaxItems++;
            if (GameScreen.cursorMaxItems >= GameScreen.carTimerLimit[GameScreen.levelIndex]) {
                GameScreen.endFlag = true;
                GameScreen.isFinished2 = true;
                GameScreen.eventCode = 4;
                GameScreen.altLevelValue = 4;
            }
        }
        try {
            if (kind2 == 0) {
                // On levels with item cost 23 the first player hit while bonusTimer is negative
                // resets the timer instead of the usual hit sound.
                if (GameScreen.itemCosts[GameScreen.levelIndex] == 23 && GameScreen.bonusTimer < 0 && !GameScreen.isFinished2) {
                    GameScreen.resetTimer();
                    SoundEffects.playSound(26, 1, 1);
                } else
                    SoundEffects.playSound(action != 10 && action != 11 ? 16 : 17, 1, 1);
            }
        } catch (Exception _ex) { }
        boolean slowsDown;
        // kind2 1 while charging in modes 16 and 18 is not slowed by actions 6, 8 and 9.
        if (kind2 == 1 && charging && (GameScreen.mode == 16 || GameScreen.mode == 18)) slowsDown = false; else slowsDown = true;
        switch (action) {
            // Action 0 is a wreck: the crash flag blocks further hits for attackDuration, a
            // grounded car is thrown up with a random speed from 600 to 1000, and boosts stop.
            case 0: // '\0'
                drifting = true;
                actionCooldown = GameConstants.attackDuration;
                if (age == 0 && (GameScreen.screenId != 88 || GameScreen.screenOffset != 45)) {
                    int spinOffset = GameLoop.randomInRange(600, 1000);
                    gravity = GameLoop.toFixed(spinOffset);
                    age = 1;
                }
                delay = 0;
                actionPhase = 2;
                coins = 0;
                airborne = false;
                if (kind2 == 0) {
                    GameScreen.circuitIndex = Timings.delayA;
                    GameScreen.setTouchArea(1000, 1, 1, 5);
                    try {
                        SoundEffects.playSound(17, 1, 1);
                    } catch (Exception _ex) {
                    }
                } else {
                    // Non-player cars are set to zero health by a wreck.
                    setHealth(0);
                }
                break;

            // Actions 1 and 10 push toward one side; 10 is a fresh wall crossing and still shifts
            // the player when outside the playable rows.
            case 1: // '\001'
            case 10: // '\n'
                if (kind2 == 0) {
                    queueMove(4, GameConstants.blinkDelay / 2, false, 9);
                    GameScreen.setTouchArea(500, 1, 0, 3);
                    if (trackPos > -8 && trackPos < GameScreen.circuitLength[trackIndex] + 10 - 2) {
                        angleA = GameScreen.baseAngle;
                        steerTimer = 0;
                        shiftLane(-20);
                    } else if (action == 10)
                        shiftLane(-20);
                } else if (posX + 10 < surfaceY()) {
                    if (kind2 == 3) {
                        if (angleA > -107)
                            shiftLane(-32);
                    } else if (angleA > -107) {
                        shiftLane(-64);
                    }
                    posX += 10;
                }
                // Every non-wreck action gives the same short cooldown, blinkDelay.
                actionCooldown = GameConstants.blinkDelay;
                break;

            case 2: // '\002'
            case 11: // '\013'
                if (kind2 == 0) {
                    queueMove(5, GameConstants.blinkDelay / 2, false, 9);
                    GameScreen.setTouchArea(500, 1, 0, 3);
                    if (trackPos > -8 && trackPos < GameScreen.circuitLength[trackIndex] + 10 - 2) {
                        angleA = GameScreen.baseAngle;
                        steerTimer = 0;
                        shiftLane(20);
                    } else if (action == 11)
                        shiftLane(20);
                } else if (posX - 10 > getTrackX()) {
                    if (kind2 == 3) {
                        if (angleA < 107)
                            shiftLane(32);
                    } else if (angleA < 107) {
                        shiftLane(64);
                    }
                    posX -= 10;
                }
                actionCooldown = GameConstants.blinkDelay;
                break;

            case 3: // '\003'
                if (kind2 == 0)
                    GameScreen.setTouchArea(400, 1, 0, 3);
                // Action 3 adds a sixth of impact. Actions 6, 8 and 9 scale speed by 5/6, 2/3 and
                // 3/5, so 600 becomes 500, 400 and 360. Action 6 slows only racers other than kind2 0.
                speed += impact / 6;
                actionCooldown = GameConstants.blinkDelay;
                break;

            case 6: // '\006'
                if (kind2 == 0)
                    GameScreen.setTouchArea(500, 1, 0, 3);
                else if (slowsDown)
                    speed = speed * 5 / 6;
                actionCooldown = GameConstants.blinkDelay;
                break;

            case 8: // '\b'
                if (kind2 == 0)
                    GameScreen.setTouchArea(800, 1, 1, 5);
                if (slowsDown)
                    speed = (speed << 1) / 3;
                actionCooldown = GameConstants.blinkDelay;
                break;

            case 9: // '\t'
                if (kind2 == 0)
                    GameScreen.setTouchArea(800, 1, 0, 5);
                if (slowsDown)
                    speed = (speed * 3) / 5;
                actionCooldown = GameConstants.blinkDelay;
                break;

            default:
                actionCooldown = GameConstants.blinkDelay;
                break;
        }
    }

    /**
     * An animation replaces the queued one only when none is queued (trackKind -1) or priority
     * is lower than the current aiLimit. A tie keeps the old one. looping is not used here, and
     * pendingFlag is cleared.
     */
    private void queueMove(int anim, int duration, boolean looping, int priority) {
        // A tie in priority keeps the current animation, and none can replace one queued with
        // priority 0.
        if (trackKind == -1 || aiLimit > priority) {
            trackKind = anim;
            aiPhase = 0;
            labelPalette = duration;
            pendingFlag = false;
            aiLimit = priority;
            hasLabel = false;
        }
    }

    private void queueMoveAt(int anim, int duration, boolean looping, int priority, int scale, int offsetY) {
        // Same replacement rule as queueMove, but the animation is drawn as a label at labelScale
        // and offsetY, and looping is stored.
        if (trackKind == -1 || aiLimit > priority) {
            trackKind = anim;
            aiPhase = 0;
            labelPalette = duration;
            pendingFlag = looping;
            aiLimit = priority;
            hasLabel = true;
            labelScale = scale;
            labelOffsetY = offsetY;
        }
    }

    private static void markInteraction(Racer h1, Racer h2) {
        // Only in mode 17, and only on the frame the contact's cooldown was just set to
        // blinkDelay, so one contact sets its bit once.
        if (!GameScreen.isFinished2 && GameScreen.mode == 17) {
            if (h1.kind2 == 0 && h1.actionCooldown == GameConstants.blinkDelay || h2.kind2 == 0 && h2.actionCooldown == GameConstants.blinkDelay) {
                // Contact involving kind2 1 sets bit 4; otherwise kind2 3 sets bit 16 and kind2 2
                // bit 2.
                if (h1.kind2 != 1 && h2.kind2 != 1) {
                    if (h1.kind2 == 3 || h2.kind2 == 3)
                        GameScreen.eventFlags |= 16;
                    else if (h1.kind2 == 2 || h2.kind2 == 2)
                        GameScreen.eventFlags |= 2;
                } else {
                    GameScreen.eventFlags |= 4;
                }
            }
        }
    }

// One racer on the track: speed and lateral movement, jumps, the race end
// checks and the lane path leading towards another racer.
	private void startMode(boolean drift, boolean boost, boolean reset) {
		boolean bonusAwarded = false;
		// A crash while bonusTimer is positive awards a bonus bit and an event bit by role; kind2
		// 2 gets only the event bit.
		if(this.bonusTimer > 0) {
			if(this.kind2 == 1) {
				GameScreen.bonus |= 0x10;
				GameScreen.eventFlags |= 4;
			} else if(this.kind2 == 3) {
				GameScreen.bonus |= 0x40;
				GameScreen.eventFlags |= 16;
			} else if(this.kind2 != 2) {
				GameScreen.bonus |= 8;
				GameScreen.eventFlags |= 2;
			} else {
				GameScreen.eventFlags |= 2;
			}
		}

		// A kind2 1 crash also queues action 115 and counts toward the mode 4 distance.
		if(this.bonusTimer > 0 && this.kind2 == 1) {
			bonusAwarded = true;
			GameScreen.queueAction(115);
			if(GameScreen.mode == 4) {
				GameScreen.distanceDriven++;
			}
		}

		this.jumping = drift;
		this.bonusPending = true;
		this.bonusDone = reset;
		// flagSum totals the scheduled crash steps: totalCooldown when jumping, jumpDelay always,
		// respawnInterval when reset is true.
		this.flagSum = 0;
		if(this.jumping) {
			this.flagSum += GameConstants.totalCooldown;
		}

		if(this.bonusPending) {
			this.flagSum += GameConstants.jumpDelay;
		}

		if(this.bonusDone) {
			this.flagSum += GameConstants.respawnInterval;
		}

		// The crash camera runs when cameraOffset is 115, or for a rewarded crash when boostFlag
		// is off, with banner time twice the crash length.
		if(GameScreen.cameraOffset == 115 || bonusAwarded && !GameScreen.boostFlag) {
			GameScreen.inTunnel = true;
			GameScreen.cameraOffset2 = 0;
			GameScreen.loadDone = true;
			GameScreen.banner = this.flagSum << 1;
		}

		// The crash swings away from the player's side.
		if(this.posX < GameScreen.player.posX) {
			this.sideDirection = -1;
		} else {
			this.sideDirection = 1;
		}

		// steerTimer 1 starts updatePhase, and drifting makes applyAction ignore further hits.
		this.steerTimer = 1;
		this.drifting = true;
	}

	private static boolean drawScaled(SpriteSheetRenderer sprite, int animIndex, int x, int y, int progress, int total) {
		// Frame index is progress times frame count over total, clamped to the last frame; e.g. 8
		// frames at 3 of 6 gives frame 4. Returns true once clamped, meaning the animation is
		// done.
		int frameCount = sprite.getAnimFlag(animIndex);
		int frameIndex = (progress * frameCount) / total;
		boolean clamped = false;
		if(frameIndex > frameCount - 1) {
			frameIndex = frameCount - 1;
			clamped = true;
		}

		sprite.drawAnimFrame(GameLoop.graphics, animIndex, frameIndex, x, y, 0);
		return clamped;
	}

	private boolean isAtTarget() {
		// True when the car sits on the current checkpoint row of the current checkpoint track.
		return GameScreen.activeSlot2 == this.trackIndex && this.cellY == GameScreen.clipX2;
	}

	private static boolean updateRaceStatus() {
		// Only acts once a timed level's clock has reached zero; mode 18 has no time-out.
		if(GameScreen.cellData[GameScreen.levelIndex] <= 0 || GameScreen.startTime > 0L) {
			return false;
		}

		if(GameScreen.mode == 18) {
			return false;
		}

		// Mode 2 finishing under the slowest time earns 3, 2 or 1, with 1 for the fastest; e.g.
		// thresholds 60, 75 and 90 s and 70000 ms give 2. Over the level limit it fails with 4.
		if(GameScreen.mode == 2) {
			if(GameScreen.unlockFlags[GameScreen.slot] == 0 && GameScreen.isFinished2 && GameScreen.hitCounter <= GameScreen.checkpointTimes[2][GameScreen.levelIndex] * 1000) {
				GameScreen.eventCode = 3;
				if(GameScreen.hitCounter < GameScreen.checkpointTimes[0][GameScreen.levelIndex] * 1000) {
					GameScreen.eventCode = 1;
				} else if(GameScreen.hitCounter < GameScreen.checkpointTimes[1][GameScreen.levelIndex] * 1000) {
					GameScreen.eventCode = 2;
				}

				GameScreen.endFlag = false;
				GameScreen.isFinished2 = true;
				GameScreen.altLevelValue = GameScreen.eventCode;
			} else if(GameScreen.hitCounter > GameScreen.cellData[GameScreen.levelIndex] * 1000) {
				GameScreen.endFlag = true;
				GameScreen.isFinished2 = true;
				GameScreen.eventCode = 4;
				GameScreen.altLevelValue = GameScreen.eventCode;
				GameScreen.isPausedFlag = true;
			}
		} else if(GameScreen.mode == 4 && GameScreen.distanceDriven >= GameScreen.checkpointTimes[2][GameScreen.levelIndex]) {
			GameScreen.eventCode = 3;
			if(GameScreen.distanceDriven >= GameScreen.checkpointTimes[0][GameScreen.levelIndex]) {
				GameScreen.eventCode = 1;
			} else if(GameScreen.distanceDriven >= GameScreen.checkpointTimes[1][GameScreen.levelIndex]) {
				GameScreen.eventCode = 2;
			}

			GameScreen.endFlag = false;
			GameScreen.isFinished2 = true;
			GameScreen.altLevelValue = GameScreen.eventCode;
		} else if(GameScreen.mode == 5 && GameScreen.coinCount >= GameScreen.checkpointTimes[2][GameScreen.levelIndex]) {
			GameScreen.eventCode = 3;
			if(GameScreen.coinCount >= GameScreen.checkpointTimes[0][GameScreen.levelIndex]) {
				GameScreen.eventCode = 1;
			} else if(GameScreen.coinCount >= GameScreen.checkpointTimes[1][GameScreen.levelIndex]) {
				GameScreen.eventCode = 2;
			}

			GameScreen.endFlag = false;
			GameScreen.isFinished2 = true;
			GameScreen.altLevelValue = GameScreen.eventCode;
		} else if(GameScreen.mode == 19) {
			GameScreen.endFlag = true;
			GameScreen.isFinished2 = true;
			GameScreen.altLevelValue = GameScreen.eventCode;
			GameScreen.isPausedFlag = true;
		} else if(GameScreen.mode == 20) {
			if(GameScreen.rankValue >= GameScreen.carTimerLimit[GameScreen.levelIndex]) {
				GameScreen.endFlag = false;
				GameScreen.isFinished2 = true;
				GameScreen.eventCode = 1;
				GameScreen.altLevelValue = GameScreen.eventCode;
			}
		} else {
			GameScreen.altLevelValue = GameScreen.eventCode;
			GameScreen.eventCode = 4;
		}

		// Returns true whenever the time-out was reached, even if no branch changed the result.
		return true;
	}

	private static boolean checkRaceEnd() {
		// Returns true when the result counts as failed; callers store the return in
		// GameScreen.endFlag.
		if(GameScreen.endFlag) {
			return true;
		}

		// Mode 4 fails below the lowest distance threshold, otherwise grades 1 to 3.
		if(GameScreen.mode == 4) {
			if(GameScreen.distanceDriven < GameScreen.checkpointTimes[2][GameScreen.levelIndex]) {
				GameScreen.altLevelValue = 4;
				GameScreen.eventCode = 4;
				return true;
			}

			GameScreen.eventCode = 3;
			if(GameScreen.distanceDriven >= GameScreen.checkpointTimes[0][GameScreen.levelIndex]) {
				GameScreen.eventCode = 1;
			} else if(GameScreen.distanceDriven >= GameScreen.checkpointTimes[1][GameScreen.levelIndex]) {
				GameScreen.eventCode = 2;
			}

			GameScreen.altLevelValue = GameScreen.eventCode;
		} else if(GameScreen.mode == 5) {
			if(GameScreen.coinCount < GameScreen.checkpointTimes[2][GameScreen.levelIndex]) {
				GameScreen.altLevelValue = GameScreen.eventCode;
				GameScreen.isFinished2 = true;
				GameScreen.endFlag = true;
				return true;
			}
		} else if(GameScreen.mode == 2) {
			if(GameScreen.cellData[GameScreen.levelIndex] > 0) {
				if(GameScreen.unlockFlags[GameScreen.slot] == 0 && GameScreen.isFinished2 && GameScreen.hitCounter <= GameScreen.checkpointTimes[2][GameScreen.levelIndex] * 1000) {
					GameScreen.eventCode = 3;
					if(GameScreen.hitCounter < GameScreen.checkpointTimes[0][GameScreen.levelIndex] * 1000) {
						GameScreen.eventCode = 1;
					} else if(GameScreen.hitCounter < GameScreen.checkpointTimes[1][GameScreen.levelIndex] * 1000) {
						GameScreen.eventCode = 2;
					}

					GameScreen.endFlag = false;
					GameScreen.altLevelValue = GameScreen.eventCode;
				} else if(GameScreen.hitCounter > GameScreen.cellData[GameScreen.levelIndex] * 1000) {
					GameScreen.endFlag = true;
					GameScreen.isFinished2 = true;
					GameScreen.eventCode = 4;
					GameScreen.altLevelValue = GameScreen.eventCode;
					GameScreen.isPausedFlag = true;
					return true;
				}
			}
		} else {
			// Mode 18 fails unless the first actor is in state 2.
			if(GameScreen.mode == 18) {
				if(GameScreen.actors[0].state != 2) {
					GameScreen.altLevelValue = GameScreen.eventCode;
					GameScreen.eventCode = 4;
					return true;
				}

				return false;
			}

			if(GameScreen.mode == 7) {
				if(GameScreen.startTimeMs >= Timings.crossfadeMs) {
					GameScreen.endFlag = true;
					GameScreen.isFinished2 = true;
					GameScreen.altLevelValue = GameScreen.eventCode;
					GameScreen.eventCode = 4;
					return true;
				}
			} else if(GameScreen.mode == 16) {
				if(GameScreen.startTimeMs >= Timings.fadeOutMs) {
					GameScreen.endFlag = true;
					GameScreen.isFinished2 = true;
					GameScreen.altLevelValue = GameScreen.eventCode;
					GameScreen.eventCode = 4;
					return true;
				}
			} else if(GameScreen.mode == 17) {
				if(GameScreen.hitCounter > GameScreen.cellData[GameScreen.levelIndex] * 1000) {
					GameScreen.endFlag = true;
					GameScreen.isFinished2 = true;
					GameScreen.eventCode = 4;
					GameScreen.altLevelValue = GameScreen.eventCode;
					GameScreen.isPausedFlag = true;
					return true;
				}

				// Mode 17 also fails when fillLevel reaches 100.
				if(GameScreen.fillLevel == 100) {
					GameScreen.endFlag = true;
					GameScreen.isFinished2 = true;
					GameScreen.eventCode = 4;
					GameScreen.altLevelValue = GameScreen.eventCode;
					return true;
				}
			} else if(GameScreen.mode == 6) {
				// Mode 6 fails below the jump distance limit, and also at a distance of 0.
				if(GameScreen.lastJumpDistance < GameScreen.carTimerLimit[GameScreen.levelIndex]) {
					return true;
				}

				if(GameScreen.lastJumpDistance == 0) {
					return true;
				}
			} else if(GameScreen.mode == 20) {
				if(GameScreen.rankValue < GameScreen.carTimerLimit[GameScreen.levelIndex] || !GameScreen.isFinished2) {
					return true;
				}

				GameScreen.endFlag = false;
			} else if(GameScreen.mode == 21) {
				return true;
			}
		}

		// Any remaining result worse than the level's limit counts as failed.
		if(GameScreen.eventCode > GameScreen.limits[GameScreen.levelIndex]) {
			GameScreen.altLevelValue = GameScreen.eventCode;
			GameScreen.eventCode = 4;
			return true;
		} else {
			return false;
		}
	}

	private void updatePhysics(int dt) {
		// A moving AI car off the junction straightens its heading by 2 per update, snapping to
		// straight when the sign would flip.
		if(this.kind2 != 0 && this.speed > 0 && this.targetSpeed != 0) {
			if(this.angleA != 0 && !this.atJunction) {
				if(this.angleA > 0) {
					this.shiftLane(-2);
					if(this.angleA < 0) {
						this.angle -= this.angleA;
						this.angleA = 0;
						this.angleB = 0;
					}
				}

				if(this.angleA < 0) {
					this.shiftLane(2);
					if(this.angleA > 0) {
						this.angle -= this.angleA;
						this.angleA = 0;
						this.angleB = 0;
					}
				}
			}
		}

		// Remember the start of this update for edge crossing, turn progress and collision walks.
		this.pendingTurn = this.posX;
		this.baseY2 = this.posY;
		this.currentRow = this.trackPos;
		// Braking: fall at accelRate toward targetSpeed, never below zero for non-players, and
		// approach smoothly from below.
		if(this.actionPhase == 1) {
			if(this.speed > this.targetSpeed) {
				this.speed -= GameLoop.roundFixed(this.accelRate * dt);
			}

			if(this.kind2 != 0 && this.speed < 0) {
				this.speed = 0;
			}

			if(this.speed < this.targetSpeed) {
				this.speed += GameLoop.roundFixed(GameLoop.minInt(GameLoop.maxInt(GameLoop.scaleLong(dt, this.lastLaneDelta), 0), GameLoop.FIXED_ONE) * (this.targetSpeed - this.speed));
			}
		} else if(!this.hitThisFrame || this.targetSpeed < this.speed) {
			// Normal driving below the target accelerates by gear; braking, reversing and kind2 2
			// and 3 use the smooth approach instead.
			int smoothing = this.lastLaneDelta;
			if(this.targetSpeed >= this.speed && this.speed >= 0 && this.kind2 != 2 && this.kind2 != 3) {
				if(this.bandIndex > 0) {
					int bandStart = this.attackStats[this.bandIndex - 1];
					int bandMiddle = (this.targetSpeed - bandStart) / 2 + bandStart;
					int margin;
					if(this.bandIndex == 0) {
						margin = GameLoop.toFixed(1);
					} else {
						// Margin is 10% of the gear's width, where the width from gear 2 on starts
						// at the midpoint of the previous gear.
						margin = this.attackStats[this.bandIndex];
						if(this.bandIndex == 1) {
							margin -= this.attackStats[this.bandIndex - 1];
						} else {
							margin -= this.attackStats[this.bandIndex - 1] - (this.attackStats[this.bandIndex - 1] - this.attackStats[this.bandIndex - 2]) / 2;
						}

						margin = margin * 10 / 100;
					}

					// Within the margin of the target the approach is smooth, proportional to the
					// remaining gap.
					if(this.speed >= this.targetSpeed - margin) {
						this.speed += GameLoop.roundFixed(GameLoop.minInt(GameLoop.maxInt(GameLoop.scaleLong(dt, smoothing), 0), GameLoop.FIXED_ONE) * (this.targetSpeed - this.speed));
					} else {
						// Further away the gain is largest at the gear's middle and shrinks toward
						// its ends, divided by the gear's laneLimits entry.
						int deceleration = this.laneLimits[this.bandIndex];
						// Downhill rows cut the player's divisor by a quarter, so it accelerates
						// faster there.
						if(this.kind2 == 0 && this.trackPos >= 0 && this.trackPos < GameScreen.circuitLength[this.trackIndex] && GameScreen.floorData[GameScreen.circuitStart[this.trackIndex] + this.trackPos] < 0) {
							deceleration -= deceleration >> 2;
						}

						// In mode 23 the player only accelerates before the race ends and while
						// bonusTimer is -1.
						if(this.kind2 != 0 || GameScreen.mode != 23 || !GameScreen.endFlag && GameScreen.bonusTimer == -1) {
							this.speed += (this.targetSpeed - bandStart - GameLoop.absInt(this.speed - bandMiddle)) * dt / deceleration;
						}
					}
				}
			} else {
				this.speed += GameLoop.roundFixed(GameLoop.minInt(GameLoop.maxInt(GameLoop.scaleLong(dt, smoothing), 0), GameLoop.FIXED_ONE) * (this.targetSpeed - this.speed));
			}
		}

		// savedDir is the distance for this update in track units, then reduced to three fifths,
		// e.g. 100 becomes 60.
		this.savedDir = GameLoop.scaleLong(this.speed, dt) / (10 * GameLoop.FIXED_ONE / 2048);
		this.savedDir -= this.savedDir / 5 << 1;
		if(this.trackPos < GameScreen.circuitLength[this.trackIndex] && this.trackPos >= 0) {
			if(GameScreen.cameraMode < 0) {
				if(this.kind2 != 0 || this.actionCooldown <= 0) {
					// The drifting player ignores the row's curve and moves sideways twice as far;
					// airborne cars drift half as far.
					if(this.kind2 == 0 && this.age == 0 && (GameScreen.driftLeft || GameScreen.driftRight)) {
						this.posX += GameLoop.roundFixed(this.savedDir * GameLoop.sinFixed(-this.accel)) << 1;
					} else if(this.age == 0) {
						// On the road the row's curve turns into sideways drift, so holding
						// straight on a bend moves the car toward the outside.
						this.posX += GameLoop.roundFixed(this.savedDir * GameLoop.sinFixed(-this.accel + GameScreen.dataBytes[GameScreen.circuitStart[this.trackIndex] + this.trackPos]));
					} else {
						this.posX += GameLoop.roundFixed((this.savedDir >> 1) * GameLoop.sinFixed(-this.accel + GameScreen.dataBytes[GameScreen.circuitStart[this.trackIndex] + this.trackPos]));
					}
				}
			} else if(this.age == 0) {
				this.posX += GameLoop.roundFixed(this.savedDir * GameLoop.sinFixed(-this.accel));
			} else {
				this.posX += GameLoop.roundFixed((this.savedDir >> 1) * GameLoop.sinFixed(-this.accel));
			}

			if(this.age >= 0) {
				this.advance2(this.savedDir);
			}
		} else {
			// On junction rows the drift sign depends on whether this car faces the player's
			// direction.
			if(this.kind2 != 0 || this.actionCooldown <= 0) {
				if(this.facing != GameScreen.player.facing && (this.trackPos >= 0 || this.trackIndex == GameScreen.player.trackIndex)) {
					if(this.age == 0) {
						this.posX += GameLoop.roundFixed(this.savedDir * GameLoop.sinFixed(this.accel));
					} else {
						this.posX += GameLoop.roundFixed((this.savedDir >> 1) * GameLoop.sinFixed(this.accel));
					}
				} else if(this.kind2 != 0 || !this.finished) {
					if(this.age == 0) {
						this.posX += GameLoop.roundFixed(this.savedDir * GameLoop.sinFixed(-this.accel));
					} else {
						this.posX += GameLoop.roundFixed((this.savedDir >> 1) * GameLoop.sinFixed(-this.accel));
					}
				}
			}

			this.advance2(this.savedDir);
		}

		this.hitboxActive = false;
		// On a gap row the grounded player starts falling; below -2000 the fall ends the run
		// through setFocus(83, 84).
		if(this.age <= 0) {
			if(GameScreen.isPassable2(this.trackIndex, this.trackPos) && this.kind2 == 0) {
				this.age += GameLoop.roundFixed(GameLoop.roundFixed(this.gravity) * dt);
				this.gravity -= dt * 2200;
				if(this.age < -2000) {
					GameScreen.fadeAlpha = Timings.delayC;
					GameScreen.setFocus(83, 84);
				}
			}
		} else {
			// Airborne: integrate height, remember the peak in brakeFrame, and apply gravity at
			// 2200 per unit of dt.
			this.age += GameLoop.roundFixed(GameLoop.roundFixed(this.gravity) * dt);
			if(this.age > this.brakeFrame) {
				this.brakeFrame = this.age;
			}

			this.gravity -= dt * 2200;
			// On landing a fast fall bounces back: a quarter of the speed when crashing, a third
			// otherwise; slower falls settle at height 0.
			if(this.age <= 0 && (this.kind2 != 0 || !GameScreen.isPassable2(this.trackIndex, this.trackPos))) {
				// landed: bounce back up when falling fast enough
				this.hitboxActive = true;
				if(this.drifting && this.speed > 0 && this.gravity < -900 * GameLoop.FIXED_ONE) {
					this.gravity = -this.gravity >> 2;
					this.age = 1;
				} else if(this.gravity < -900 * GameLoop.FIXED_ONE) {
					this.gravity = -(this.gravity / 3);
					this.age = 1;
				} else {
					this.gravity = 0;
					this.age = 0;
				}
			}
		}

		this.stunTimer = 0;
		this.contactSide = 0;
		// Edge contact: 1 when the car pokes past an edge, 2 when entirely past it; the right edge
		// is checked last and wins.
		int leftEdge = this.posX - this.segmentLengths[this.frameIndex + 6];
		int rightEdge = this.posX + this.segmentLengths[6 - this.frameIndex];
		int trackLeft = this.getTrackX();
		if(leftEdge < trackLeft) {
			this.contactSide = 1;
			if(rightEdge < trackLeft) {
				this.stunTimer = 2;
			} else {
				this.stunTimer = 1;
			}
		}

		int trackRight = this.surfaceY();
		if(rightEdge > trackRight) {
			this.contactSide = 2;
			if(leftEdge > trackRight) {
				this.stunTimer = 2;
			} else {
				this.stunTimer = 1;
			}
		}

		// The player's relative headings are measured from baseAngle; other cars use absolute
		// values.
		if(this.kind2 == 0) {
			this.hitTimer = this.angleA - GameScreen.baseAngle;
			this.accel = this.angleB - GameScreen.baseAngle;
		} else {
			this.hitTimer = this.angleA;
			this.accel = this.angleB;
		}

		if(this.kind2 == 0) {
			// Player track-order coordinates are refreshed here for distance checks by other cars.
			GameScreen.updateProjection();
			if(this.facingBack) {
				this.cellX = GameScreen.mirrorAngle(this.posY);
				this.cellY = GameScreen.segmentRemaining(this.trackIndex, this.trackPos);
				this.homeY = GameScreen.mirrorAngle(this.baseY2);
				this.lastColumn = GameScreen.segmentRemaining(this.trackIndex, this.currentRow);
			} else {
				this.cellX = this.posY;
				this.cellY = this.trackPos;
				this.homeY = this.baseY2;
				this.lastColumn = this.currentRow;
			}
		}

		// stuckTime only grows while at target speed in top gear, and wraps to 0 after three
		// seconds.
		if(this.kind2 == 0 && (GameLoop.roundFixed(this.speed) != GameLoop.roundFixed(this.targetSpeed) || this.bandIndex != this.attackStats.length - 1 || (stuckTime += dt) > GameLoop.toFixed(3000) / 1000)) {
			stuckTime = 0;
		}

	}

	private void shiftLane(int delta) {
		// Turns all three headings by the same amount so the slide relation is unchanged.
		this.angleA += delta;
		this.angle += delta;
		this.angleB += delta;
	}

	private int surfaceY() {
		// The row is clamped into the playable range for the lookup only.
		int pos = this.trackPos;
		if(this.trackPos < 0) {
			pos = 0;
		}

		if(this.trackPos > GameScreen.circuitLength[this.trackIndex] - 1) {
			pos = GameScreen.circuitLength[this.trackIndex] - 1;
		}

		// Right road edge: baseX minus columnData bits 4-5 lane widths, e.g. baseX 1000 with 1
		// step of 400 gives 600.
		int level = (GameScreen.columnData[pos + GameScreen.circuitStart[this.trackIndex]] >> 4) & 3;
		return GameScreen.baseX - level * GameScreen.beatTicks;
	}

	private int effectiveBaseSpeed() {
		// kind2 1 reports full health, 100, in mode 3; every other case returns baseSpeed.
		return this.kind2 == 1 ? GameScreen.mode == 3 ? 100 : this.baseSpeed : this.baseSpeed;
	}

	private boolean onRightSlope() {
		// A grounded car above the speed for 80 on a row with curve above 17 may drift;
		// onLeftSlope mirrors this below -17.
		return this.speed > GameScreen.fromKmh(80) && this.age == 0 && this.trackPos >= 0 && this.trackPos < GameScreen.circuitLength[this.trackIndex] && GameScreen.dataBytes[GameScreen.circuitStart[this.trackIndex] + this.trackPos] > 17;
	}

	private boolean onLeftSlope() {
		return this.speed > GameScreen.fromKmh(80) && this.age == 0 && this.trackPos >= 0 && this.trackPos < GameScreen.circuitLength[this.trackIndex] && GameScreen.dataBytes[GameScreen.circuitStart[this.trackIndex] + this.trackPos] < -17;
	}

	private boolean canTurnRight() {
		// True in the last three junction rows, grounded above the speed for 70, when canPass is
		// false for the player's side exit, the value that elsewhere leaves a side unblocked.
		return this.speed > GameScreen.fromKmh(70) && this.age == 0 && !GameScreen.canPass(GameScreen.player.heading, (GameScreen.player.facing + 3) % 4) && this.trackPos > GameScreen.circuitLength[this.trackIndex] + 10 - 4;
	}

	private boolean canTurnLeft() {
		return this.speed > GameScreen.fromKmh(70) && this.age == 0 && !GameScreen.canPass(GameScreen.player.heading, (GameScreen.player.facing + 1) % 4) && this.trackPos > GameScreen.circuitLength[this.trackIndex] + 10 - 4;
	}

	private static void linkPaths(Racer racer, Racer target) {
		// Does nothing when the target's track is 255 or negative.
		if(target.trackIndex != 255 && target.trackIndex >= 0) {
			int fromTrack = racer.trackIndex;
			int fromPos = racer.cellY;
			int fromLength = GameScreen.circuitLength[fromTrack] + 20;
			int toTrack = target.trackIndex;
			int toPos = target.cellY;
			int toLength = GameScreen.circuitLength[toTrack] + 20;
			// On a shared track the path is one hop: the exit toward the target, the track, and
			// the same exit again.
			if(fromTrack == toTrack) {
				int ownPos;
				if(racer.facingBack) {
					ownPos = GameScreen.circuitLength[fromTrack] - 1 - fromPos;
				} else {
					ownPos = fromPos;
				}
				if(ownPos < toPos) {
					racer.pathLanes[0] = getOrientationExit(GameScreen.edgeIdsA[fromTrack], fromTrack);
				} else {
					racer.pathLanes[0] = getOrientationExit(GameScreen.backTiles[fromTrack], fromTrack);
				}

				racer.pathLanes[1] = fromTrack;
				racer.pathLanes[2] = racer.pathLanes[0];
				racer.idleTime = 3;
			} else {
				// Tracks are joined by one of four end pairings; cost counts the rows from each
				// car to its chosen end plus the path weights between the end tiles, with ten
				// padded rows on each side.
				byte fromEdgeA = GameScreen.edgeIdsA[fromTrack];
				byte fromEdgeB = GameScreen.backTiles[fromTrack];
				byte toEdgeA = GameScreen.edgeIdsA[toTrack];
				byte toEdgeB = GameScreen.backTiles[toTrack];
				int exitA = (getOrientationExit(fromEdgeA, fromTrack) + 2) % 4;
				int exitB = (getOrientationExit(fromEdgeB, fromTrack) + 2) % 4;
				int entryA = getOrientationExit(toEdgeA, toTrack);
				int entryB = getOrientationExit(toEdgeB, toTrack);
				int[] pathAA = GameScreen.getPath(fromEdgeA, toEdgeA);
				int[] pathAB = GameScreen.getPath(fromEdgeA, toEdgeB);
				int[] pathBA = GameScreen.getPath(fromEdgeB, toEdgeA);
				int[] pathBB = GameScreen.getPath(fromEdgeB, toEdgeB);
				fromPos += 10;
				int fromRest = fromLength - 1 - fromPos;
				toPos += 10;
				int toRest = toLength - 1 - toPos;
				int costAA = GameScreen.sumWeights(pathAA) + fromPos + toPos;
				int costAB = fromPos + GameScreen.sumWeights(pathAB) + toRest;
				int costBA = toPos + (GameScreen.sumWeights(pathBA) + fromRest);
				int costBB = fromRest + GameScreen.sumWeights(pathBB) + toRest;
				// keep the cheapest of the four edge pairings; the choice ends up
				// in pathBB, exitB and entryA
				boolean reverse = fromEdgeA > toEdgeA;
				// Ties keep the earlier pairing; reverse records whether the path array must be
				// walked backward for that pairing.
				int bestEntry;
				if(costAA > costAB) {
					reverse = fromEdgeA > toEdgeB;
					bestEntry = entryB;
				} else {
					pathAB = pathAA;
					bestEntry = entryA;
					costAB = costAA;
				}

				if(costAB > costBA) {
					exitA = exitB;
					reverse = fromEdgeB > toEdgeA;
				} else {
					costBA = costAB;
					entryA = bestEntry;
					pathBA = pathAB;
				}

				if(costBA > costBB) {
					reverse = fromEdgeB > toEdgeB;
					entryA = entryB;
				} else {
					pathBB = pathBA;
					exitB = exitA;
				}

				// Path entries repeating the previous one are skipped, and the list ends with the
				// target track and its entry direction.
				racer.pathLanes[0] = exitB;
				racer.pathLanes[1] = fromTrack;
				int count = 2;
				if(pathBB != null) {
					if(reverse) {
						for(int index = pathBB.length - 1; index >= 0; index--) {
							if(racer.pathLanes[count - 1] != pathBB[index]) {
								racer.pathLanes[count] = pathBB[index];
								count++;
							}
						}
					} else {
						for(int index = 0; index < pathBB.length; index++) {
							if(racer.pathLanes[count - 1] != pathBB[index]) {
								racer.pathLanes[count] = pathBB[index];
								count++;
							}
						}
					}
				}

				racer.pathLanes[count] = toTrack;
				racer.pathLanes[count + 1] = entryA;
				racer.idleTime = count + 2;
			}
		}
	}

	private void clearBoostFlags() {
		// Clears both drift flags; for the player each ended drift counts stat 7.
		if(GameScreen.driftLeft || GameScreen.driftRight) {
			GameScreen.driftLeft = false;
			GameScreen.driftRight = false;
			if(this.kind2 == 0) {
				GameScreen.addStat(7, 1);
			}
		}
	}

	private void resetAi() {
		// No animation is queued and the priority is 100, so any queueMove below 100 may replace
		// it.
		this.trackKind = -1;
		this.aiPhase = 0;
		this.aiLimit = 100;
	}

	private void reverseDirection() {
		// Turns around in place: the row and in-row position are mirrored, and the body angle
		// moves by a half turn, 1024, toward 0.
		this.facing = (this.facing + 2) % 4;
		this.facingBack = !this.facingBack;
		this.heading = this.facingBack ? GameScreen.edgeIdsA[this.trackIndex] : GameScreen.backTiles[this.trackIndex];
		this.trackPos = GameScreen.segmentRemaining(this.trackIndex, this.trackPos);
		this.posY = GameScreen.mirrorAngle(this.posY);
		if(this.angle < 0) {
			this.angle += 1024;
		} else {
			this.angle -= 1024;
		}

	}

	static void clearStats() {
		// Clears the shared popup ring; it only resets timers, so stale positions are overwritten
		// at the next spawn.
		for(int i = 0; i < 5; ++i) {
			effectTimers[i] = 0;
		}

		popupTimer = 0;
		popupIndex = 0;
	}

	private static boolean shouldSlowDown() {
		// Keys 3 or 10, or a negative touch result in full screen while keys 4 and 12 are up.
		boolean pressed = GameLoop.isKeyDown(3) || GameLoop.isKeyDown(10);
		if(GameScreen.fullScreen && !GameLoop.isKeyDown(4) && !GameLoop.isKeyDown(12) && GameScreen.resultValue < 0) {
			pressed = true;
		}

		return pressed;
	}

	private void copyFromLeader() {
		// Only when the player is within the track's rows from -8 to circuitLength + 8.
		if(GameScreen.player.trackPos > -9 && GameScreen.player.trackPos < GameScreen.circuitLength[GameScreen.player.trackIndex] + 10 - 1) {
			this.trackIndex = GameScreen.player.trackIndex;
			this.facing = GameScreen.player.facing;
			if(this.facing != 0 && this.facing != 3) {
				this.heading = GameScreen.backTiles[this.trackIndex];
			} else {
				this.heading = GameScreen.edgeIdsA[this.trackIndex];
			}

			// Starts on the player's row and speed, centered, grounded and with every crash flag
			// cleared.
			this.posY = GameScreen.player.posY;
			this.baseY2 = this.posY;
			this.posX = 0;
			this.pendingTurn = this.posX;
			this.speed = GameScreen.player.speed;
			this.targetSpeed = this.speed;
			int startTrack = this.trackIndex;
			int startFacing = this.facing;
			this.savedDir = 0;
			this.age = 0;
			this.hitThisFrame = false;
			this.actionCooldown = 0;
			this.drifting = false;
			this.boosting2 = false;
			this.braking = false;
			this.atJunction = false;
			this.setDirection(startFacing);
			// Default acceleration and smoothing for this role.
			this.accelRate = GameLoop.toFixed(45);
			this.lastLaneDelta = SoundEffects.scaleBy16(90, 8);
			this.heading = this.facingBack ? GameScreen.edgeIdsA[startTrack] : GameScreen.backTiles[startTrack];
			this.trackPos = GameScreen.player.trackPos;
			// Steps 1500 units back from the player's position, then takes that as the start for
			// this update, in state 2.
			this.advance2(-1500);
			this.currentRow = this.trackPos;
			this.baseY2 = this.posY;
			this.state = 2;
		}

	}

	private static boolean shouldSpeedUp() {
		// Keys 4 or 12, or a positive touch result in full screen while keys 3 and 10 are up.
		boolean pressed = GameLoop.isKeyDown(4) || GameLoop.isKeyDown(12);
		if(GameScreen.fullScreen && !GameLoop.isKeyDown(3) && !GameLoop.isKeyDown(10) && GameScreen.resultValue > 0) {
			pressed = true;
		}

		return pressed;
	}

    private void decideTurn() {
        // Four rows before the end a scripted turn away from the current facing slows the car to
        // 130 scaled by 10/36, except in mode 16.
        if (this.trackPos >= GameScreen.circuitLength[this.trackIndex] + 10 - 4 && this.routeChoices[this.ghostType] < 5
                && this.routeChoices[this.ghostType] != this.facing && !this.atJunction && GameScreen.mode != 16) {
            this.actionPhase = 1;
            this.targetSpeed = GameLoop.toFixed(130) * 10 / 36;
            this.delay = 0;
        }

        // The exit is chosen in the last three rows, including the row just past the end.
        if (this.trackPos >= GameScreen.circuitLength[this.trackIndex] + 10 - 3 && this.trackPos <= GameScreen.circuitLength[this.trackIndex] + 10) {
            if (!this.atJunction) {
                // ghostType serves here as the cursor into routeChoices. Values below 5 are
                // scripted exits, and the value 4 wraps the script back to its first entry.
                if (this.routeChoices[this.ghostType] < 5) {
                    this.chosenExit = this.routeChoices[this.ghostType];
                    if (this.chosenExit == 4) {
                        this.ghostType = 0;
                        this.chosenExit = this.routeChoices[this.ghostType];
                    }

                    ++this.ghostType;
                } else {
                    this.chosenExit = this.findFreeExit(this.heading, this.trackIndex);
                    if (this.chosenExit == -1) {
                        this.reverseDirection();
                        return;
                    }
                }

                // This is a rounded-up step count: posX 0 gives 1, and posX equal to beatTicks
                // gives 2, clamped to 1..2. beatTicks must not be zero.
                if ((turnLevel = (this.posX + GameScreen.beatTicks) / GameScreen.beatTicks) < 1) {
                    turnLevel = 1;
                } else if (turnLevel > 2) {
                    turnLevel = 2;
                }
                this.atJunction = true;
            }

            // Turns toward the chosen exit with a fixed scale of 8192 until hitTimer reaches ±512.
            if (isClockwise(this.facing, this.chosenExit)) {
                if (this.hitTimer > -512) {
                    this.adjustOffset(-512, 8192);
                } else {
                    this.hitTimer = -512;
                }
            } else if (isCounterClockwise(this.facing, this.chosenExit)) {
                if (this.hitTimer < 512) {
                    this.adjustOffset(512, 8192);
                } else {
                    this.hitTimer = 512;
                }
            }
        } else if (this.trackPos < 0) {
            // On entering the next track the heading is straightened with scale 6144, snapping
            // once within 16 of straight and returning to actionPhase 2.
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
        // On screen 84, kind 3 plays sound 21 unless a music channel already plays it.
        if (GameScreen.screenId == 84 && this.kind == 3 && MusicPlayer.getChannelId(1) != 21 && MusicPlayer.getChannelId(2) != 21) {
            SoundEffects.playSound(21, 1, 1);
        }

        this.drawSprite(x, y, scale);
        // Markers are drawn only for cars in the race, not in states 2 and 4, before the finish
        // and outside mode 2.
        if (this.state != 2 && this.state != 4 && !GameScreen.isFinished2 && GameScreen.mode != 2) {
            // Mode 4, and mode 18 for a car with a gem, show a health bar instead of a marker.
            if (GameScreen.mode != 4 && (GameScreen.mode != 18 || !this.hasGem)) {
                if (this.charging) {
                    spriteRenderer.drawFrame(GameLoop.graphics, 39, x - 1, y - 10 - scale / 100, 0);
                } else if (GameScreen.mode != 9 && (GameScreen.mode != 18 || !this.boosting)) {
                    if (GameScreen.mode != 7 && GameScreen.mode != 16 && GameScreen.screenId != 88) {
                        int markerCount = GameScreen.cellXs[GameScreen.levelIndex].length;
                        if (this.exitIndex < markerCount) {
                            // far-away racers use the second set of position markers
                            int markerFrame = 32;
                            // The marker frame is 32 plus lapIndex minus one, or 77 plus that for
                            // cars more than 4096 from the player.
                            if (GameLoop.absInt(GameScreen.player.distanceTo(this)) > 4096) {
                                markerFrame = 77;
                            }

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
                // The bar shows health as a percent of the level's groupC value.
                drawHealthBar(x, y - scale / 100 + GameLayout.ropeOffsetY, this.effectiveBaseSpeed() * 100 / maxHealth, scale, true);
                if (this.charging) {
                    spriteRenderer.drawFrame(GameLoop.graphics, 39, x - 1, y - 15 - scale / 100, 0);
                }
            }
        }

    }

    private boolean comesBefore(Racer other) {
        short backLength = this.segmentLengths[this.frameIndex + 6];
        short frontLength = this.segmentLengths[6 - this.frameIndex];
        short otherBackLength = other.segmentLengths[other.frameIndex + 6];
        short otherFrontLength = other.segmentLengths[6 - other.frameIndex];
        // True when the two cars are lined up, or one was on the other side at the start of the
        // update, or their extents overlap sideways; so sideways order counts as contact.
        if (this.posX == other.posX) {
            return true;
        } else if (this.posX > other.posX && (this.pendingTurn < other.pendingTurn || this.posX - backLength < other.posX + otherFrontLength)) {
            return true;
        } else {
            return this.posX < other.posX && (this.pendingTurn > other.pendingTurn || this.posX + frontLength > other.posX - otherBackLength);
        }
    }

    private int rankAgainst(Racer other) {
        int result = -1;
        // Probes for contact without side effects; a touching car sends this one to side 0 or 1 by
        // which side it is on and its direction relative to the player.
        if (this.alerted(other, true)) {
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

        // Scans the tile's four exits for the circuit and returns its index, or -1 when not
        // connected; the message is built and discarded.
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
        // Angle of this car relative to the view, wrapped by decodeBit.
        int relAngle = GameScreen.decodeBit(this.angle - GameScreen.steerAngle);
        if (this.facing == GameScreen.player.facing || this.facing == (GameScreen.player.facing + 2) % 4) {
            // on the player's axis the viewing angle is corrected by the lateral offset
            int dx = GameScreen.player.posX - this.posX;
            int distance = GameLoop.absInt(GameScreen.player.distanceTo(this));
            if (distance > 1) {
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
        // The relative angle picks one of the body frames, with wider sectors when facing the
        // player's direction; partIndex names the effect mask row, -1 meaning none.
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

        // kind2 1 on a specific screen and offset always shows frame 13.
        if (this.kind2 == 1 && GameScreen.screenId == 88 && GameScreen.screenOffset == 45) {
            frame = 13;
            partIndex = -1;
        }

        int flags;
        // Braking uses transform 2, and the crash roll switches to sprite sheet 9 frame 0, flipped
        // when the relative angle is below -100.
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

        // frameTable flags apply only to the car's own sheet, not to the roll sheet.
        int transform = spriteId == GameScreen.spriteTable[this.kind][1] ? flags | frameTable[frame] : flags;

        try {
            // Drawing errors from the sprite are swallowed so one bad frame does not stop the
            // render.
            GameScreen.sprites[spriteId].drawWithBlend(GameLoop.graphics, frame, x, y, transform, GameLoop.roundFixed(scale * 100));
        } catch (Exception e) {
        }

        // Boost sparks (actionPhase 3) and brake glows (actionPhase 1) use the player's glyph
        // offsets for the part, scaled by scale.
        if (this.kind2 != 3 && (this.actionPhase == 3 || this.actionPhase == 1) && partIndex != -1 && partIndex >= 0 && partIndex < collisionMasks.length && collisionMasks[partIndex] != null) {
            for (int part = 0; part < collisionMasks[partIndex].length; ++part) {
                int partFlag = collisionMasks[partIndex][part];
                int playerSpriteId = GameScreen.spriteTable[GameScreen.player.kind][1];
                int[] offsets = GameScreen.sprites[playerSpriteId].collectGlyphOffsets(partIndex);
                if (offsets != null) {
                    int offsetX = offsets[part << 1];
                    int offsetY = offsets[(part << 1) + 1];
                    // The spark palette follows the boost level: 0 for 3, 1 for 4, 2 for 5.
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

        // A queued label animation is drawn over the car with its own scale and vertical offset.
        if (this.trackKind >= 0 && this.hasLabel) {
            GameScreen.drawAnimFrame(this.trackKind, this.labelScale * scale, x, y + this.labelOffsetY * scale / (GameLoop.FIXED_ONE * this.labelScale), 0, this.aiPhase, this.labelPalette);
        }

    }

    private void drawOverlay(int x, int y, int frame, int variant) {
        int playerSpriteId = GameScreen.spriteTable[GameScreen.player.kind][1];
        SpriteSheetRenderer sprite = GameScreen.sprites[playerSpriteId];
        // The player's shadow is drawn only over solid road, and while crashing it uses brakeFrame
        // as its frame.
        if (!GameScreen.isPassable2(this.trackIndex, this.trackPos)) {
            int shadowX = this.screenX;
            int shadowY = this.baseY + GameLayout.cameraSpeed;
            if (this.kind2 == 0 && GameScreen.activeSlot < 127) {
                int baseFrame = this.frameIndex + 6;
                int shadowFrame = this.drifting ? this.brakeFrame : baseFrame;
                GameScreen.sprites[10].drawFrame(GameLoop.graphics, shadowFrame, shadowX, shadowY, 0);
            }
        }

        sprite.setPalette(GameScreen.player.palette);
        // Screen 72 always shows frame 5.
        if (GameScreen.screenId == 72) {
            frame = 5;
        }

        int transform = frameTable[frame];
        GameScreen.drawSpriteAt(sprite, frame, variant, x, y + GameLayout.cameraSpeed, transform, GameScreen.player.palette);
        // On screen 84 with no U-turn running, two help prompts are drawn once the camera offset
        // is back at 0.
        if (GameScreen.screenId == 84 && GameScreen.cameraMode == -1) {
            if (GameScreen.vibrationEnabled && GameScreen.cameraOffset2 <= 0) {
                GameScreen.renderer.setOffsets(0, 5, 5, 5, 2);
                GameScreen.renderer.drawWithHit(GameLoop.graphics, GameScreen.sprites[40], 28, 29, 200, GameLayout.fadeOffsetZ + 460, 0, 48, 0, 0, true);
                GameScreen.renderer.resetOffsets();
            }

            if (GameScreen.cameraOffset2 <= 0 && GameScreen.instance == null) {
                GameScreen.renderer.setOffsets(0, 15, 0, 0, 0);
                GameScreen.renderer.drawWithHit(GameLoop.graphics, GameScreen.sprites[40], 30, 31, 50, GameLayout.fadeLimit + 450, 2, -2, 2, 0, true);
                GameScreen.renderer.resetOffsets();
            }
        }

        // The title and score popups take their anchor from the car on their first frame, 20 left
        // and 40 up.
        if (GameScreen.pendingTimer < 4000) {
            if (GameScreen.pendingTimer == 0) {
                GameScreen.titleX = x - 20;
                GameScreen.titleBaseY = y - 40;
            }

            GameScreen.drawTitleValue();
        }

        if (GameScreen.scoreY < 4000) {
            if (GameScreen.scoreBaseY == 0) {
                GameScreen.scoreX = x - 20;
                GameScreen.scoreBaseY = y - 40;
            }

            GameScreen.drawBonus();
        }

    }

    private int findFreeExit(int intersection, int currentCircuit) {
        // Returns -1 when the exit behind the car is passable, which makes the caller turn around.
        if (GameScreen.isPassable(intersection, (this.facing + 2) % 4)) {
            return -1;
        } else {
            // start at a random exit and walk around the intersection
            int exit = GameLoop.randomInRange(0, 4);
            boolean found = false;

            // Tries the four exits in order from a random start, taking the first that leads to
            // another circuit, is not passable and is not marked.
            for (int tries = 0; tries < 4; ++tries) {
                int circuit = GameScreen.laneTable[intersection][exit];
                if (currentCircuit != circuit && !GameScreen.isPassable(intersection, exit) && !GameScreen.isSegmentMarked(circuit)) {
                    found = true;
                    break;
                }

                ++exit;
                exit %= 4;
            }

            return !found ? -1 : exit;
        }
    }

    private static int packPosition(int x1, int y1, int x2, int y2) {
        // Packs a row difference and an in-row difference into one distance, 2048 per row; e.g.
        // row 3 at 100 against row 1 at 1900 gives 2296.
        return (x1 - x2 << 11) + y1 - y2;
    }

    private void drawSegmentEffects(int mask, int partIndex) {
        int spriteId = GameScreen.spriteTable[this.kind][1];
        SpriteSheetRenderer sprite = GameScreen.sprites[spriteId];
        // Effects need a mask row and the sprite's offsets, and are hidden on screens 45, 46, 47
        // and 49.
        if (partIndex < collisionMasks.length && collisionMasks[partIndex] != null) {
            int[] offsets = sprite.collectGlyphOffsets(partIndex);
            if (offsets != null && GameScreen.screenId != 45 && GameScreen.screenId != 46 && GameScreen.screenId != 47 && GameScreen.screenId != 49) {
                for (int part = 0; part < collisionMasks[partIndex].length; ++part) {
                    int offsetX = offsets[part << 1];
                    int offsetY = offsets[(part << 1) + 1];
                    int partFlag = collisionMasks[partIndex][part];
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
                                // Progress runs from 0 to one fixed unit over the popup's life.
                                int progress = GameLoop.toFixed(effectDurations[slot] - effectTimers[slot]) / effectDurations[slot];
                                int driftX = 0;
                                // Puffs grow from halfAttackDuration toward fullAttackDuration
                                // with progress, larger when the car is turned against the camera.
                                int smokeScale = GameConstants.halfAttackDuration + GameLoop.roundFixed((GameConstants.fullAttackDuration - GameConstants.halfAttackDuration) * progress
                                        * GameLoop.roundFixed(GameLoop.FIXED_ONE + Math.abs(GameLoop.sinFixed(this.hitTimer - GameScreen.camOffset)) * 3));
                                int arcWidth = GameConstants.volumeMedium;
                                int arcHeight = GameConstants.initialBrightness;
                                // the smoke puff rises along a parabola over its lifetime
                                int rise = -GameLoop.roundFixed(-GameLoop.scaleLong(GameLoop.divFixed(GameLoop.scaleLong(progress, progress - arcWidth), GameLoop.FIXED_ONE), arcHeight));
                                if (GameScreen.cameraMode < 0) {
                                    // Outside a U-turn the rise also drifts sideways with the
                                    // camera angle.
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

                    // Skid streaks need bit 8 and a displayed speed of at least 50; their slant
                    // follows the part offset while leaning, otherwise ±8.
                    if ((active & 8) != 0 && GameScreen.toDisplaySpeed(this.speed) >= 50) {
                        int skew;
                        if (this.frameIndex != 0) {
                            skew = (offsetX << 3) + (GameScreen.cameraDist << 1) >> 6;
                        } else if (offsetX > 0) {
                            skew = 8;
                        } else {
                            skew = -8;
                        }

                        GameLoop.graphics.setColor(3092266);
                        int markX = this.screenX + offsetX;
                        int markY = this.screenY + offsetY;
                        GameLoop.fillRegionOutline(GameLoop.graphics, markX - 3, markY, markX + 3, markY, markX - 5 + skew, 480);
                        GameLoop.fillRegionOutline(GameLoop.graphics, markX - 5 + skew, 480, markX + 3, markY, markX + 5 + skew, 480);
                    }

                    // Sprite 6 uses palette 1 when reversing and 0 otherwise.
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

    final int getSpeedAt(int penalty) {
        int total = 0;

        // Adds each gear's laneLimits entry, reduced by penalty percent, until the gear that
        // reaches 100 scaled by 10/36, whose share is interpolated. The first gear must be below
        // that speed, or the lookup of the previous entry goes out of range.
        for (int step = 0; step < this.attackStats.length; ++step) {
            if (this.attackStats[step] >= GameLoop.toFixed(100) * 10 / 36) {
                total = this.laneLimits[step] * (100 - penalty) / 100 * (GameLoop.toFixed(100) * 10 / 36 - this.attackStats[step - 1]) / (this.attackStats[step] - this.attackStats[step - 1]) + total;
                break;
            }

            total += this.laneLimits[step] * (100 - penalty) / 100;
        }

        // The total is scaled by 1000 and rounded from fixed point.
        return GameLoop.roundFixed(total * 1000);
    }

    final void updateBoost(int elapsed) {
        // Cooldowns only run while no U-turn is active.
        if (GameScreen.cameraMode < 0) {
            if (this.drifting) {
                // During a crash the cooldown counts down and, when done, the hit flag clears.
                if (this.actionCooldown > elapsed) {
                    this.actionCooldown -= elapsed;
                } else {
                    this.actionCooldown = 0;
                    this.hitThisFrame = false;
                }

                if (this.kind2 == 0) {
                    // The crashed player slows toward zero; once slow, grounded and cooled down
                    // before the finish, the run ends through setFocus(83, 84).
                    this.speed += GameLoop.roundFixed(GameLoop.minInt(GameLoop.maxInt(elapsed * 3 >> 1, 0), GameLoop.FIXED_ONE) * (0 - this.speed));
                    if (!GameScreen.isFinished3 && this.speed < 11377 && this.age == 0 && this.actionCooldown == 0 && !GameScreen.isFinished2) {
                        GameScreen.fadeAlpha = Timings.delayC;
                        GameScreen.setFocus(83, 84);
                    }
                }

                // A crashed car more than 2048 behind the player stops crashing.
                if (GameScreen.player.distanceTo(this) < -2048) {
                    this.hitThisFrame = false;
                    this.drifting = false;
                }
            } else if (this.actionCooldown > 0) {
                // Outside a crash the cooldown counts down, and non-players reset recoverTimer
                // when it ends.
                this.actionCooldown -= elapsed;
                if (this.actionCooldown <= 0) {
                    this.hitThisFrame = false;
                    if (this.kind2 != 0) {
                        this.recoverTimer = 0;
                    }
                }
            }
        }

    }

    final void mirrorRoute() {
        // Works on copies because the track arrays are rewritten in reversed order from them.
        short length = GameScreen.circuitLength[this.trackIndex];
        short[] data = new short[length];
        short[] floor = new short[length];
        short[] columns = new short[length];
        short[][] frames = new short[length][];
        short[][] backs = new short[length][];
        short[] frameFlags = new short[length];
        // enabledFlags records which way the track is currently stored; advance2 compares it with
        // facingBack.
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

        // Every element code on the padded rows flips its 0x800 mirror bit.
        for (index = 10; index < length + 10; ++index) {
            GameScreen.elementTypes[this.trackIndex][index] = (short) (GameScreen.elementTypes[this.trackIndex][index] ^ 0x800);
        }

        for (index = 0; index < length; ++index) {
            // Row i takes row length - 1 - i with curve and slope negated, so the same bend reads
            // the same from the other end.
            GameScreen.dataBytes[GameScreen.circuitStart[this.trackIndex] + index] = (byte) (-data[length - index - 1]);
            GameScreen.floorData[GameScreen.circuitStart[this.trackIndex] + index] = (byte) (-floor[length - index - 1]);
            short column = columns[length - index - 1];
            // Side codes 1 and 2 swap, and the two margin fields in bits 2-3 and 4-5 swap, so left
            // and right exchange.
            int side = column & 3;
            if (side == 1) {
                side = 2;
            } else if (side == 2) {
                side = 1;
            }

            GameScreen.columnData[GameScreen.circuitStart[this.trackIndex] + index] = (byte) ((column & 0xc) << 2 | (column & 0x30) >> 2 | side);
            GameScreen.framesA[this.trackIndex][index] = new short[frames[length - index - 1].length];

            int item;
            for (item = 0; item < frames[length - index - 1].length; ++item) {
                // Frame and back sprite codes are reversed in order and flip the mirror bit.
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

/**
 * Per-car race state. Static fields are shared by every Racer instance, so slide, lean, wobble and
 * the finish timer are one set for all cars.
 */
    // Main per-frame update of this racer: race rules, finish sequence, steering, drifting, speed and camera.
    final void advance(int dt) {
        // The activation sound plays once for kinds 3, 8 and 9 on screen 84.
        if (GameScreen.screenId == 84 && activationActive) {
            if (kind == 9 || kind == 8 || kind == 3) {
                SoundEffects.playSound(21, 1, 1);
            }
            activationActive = false;
        }
        // In timed modes a countdown sound plays while under ten seconds remain.
        if (!GameScreen.isFinished3 && GameScreen.startTime != 65535L && GameScreen.cellData[GameScreen.levelIndex] != 0
                && (GameScreen.mode == 19 || GameScreen.mode == 20 || GameScreen.mode == 4 || GameScreen.mode == 5
                || GameScreen.mode == 2 || GameScreen.mode == 17 || GameScreen.mode == 22 || GameScreen.mode == 10
                || GameScreen.mode == 23) && GameScreen.startTime < 10000L) {
            SoundEffects.playSound(15, 1, 2);
        }
        // A score 1 car before the finish checks the time-out first, then runs its own stop steps.
        if (!GameScreen.isFinished2 && score == 1 && GameScreen.bonusTimer > -1) {
            if (updateRaceStatus() && !GameScreen.isFinished2) {
                GameScreen.bonusTimer = -1;
                GameScreen.altLevelValue = GameScreen.eventCode;
                GameScreen.isFinished2 = true;
                GameScreen.endFlag = true;
                GameScreen.isPausedFlag = true;
                GameScreen.setLastByte(54);
            } else {
                if (GameScreen.startTime > 0L) {
                    GameScreen.startTime -= (long) GameLoop.frameDelta;
                }
                if (GameScreen.bonusTimer == 0) {
                    // Its stop steps wait 200 ms each for the first two, then for speed to fall
                    // below 20 and 10 scaled by 10/36, then for zero with the camera settled.
                    if (codeBits != 0) {
                        if (speed > 0) {
                            actionPhase = 1;
                            targetSpeed = 0;
                            delay = 0;
                        } else {
                            speed = 0;
                            targetSpeed = 0;
                            delay = 0;
                        }
                        stateTimer2 += dt;
                        switch (codeBits) {
                            case 1:
                                if (stateTimer2 > GameLoop.toFixed(200) / 1000) {
                                    stateTimer2 = 0;
                                    codeBits = 2;
                                }
                                break;
                            case 2:
                                if (stateTimer2 > GameLoop.toFixed(200) / 1000) {
                                    stateTimer2 = 0;
                                    codeBits = 3;
                                }
                                break;
                            case 3:
                                if (speed <= GameLoop.toFixed(20) * 10 / 36) {
                                    codeBits = 4;
                                }
                                break;
                            case 4:
                                if (speed <= GameLoop.toFixed(10) * 10 / 36) {
                                    stateTimer2 = 0;
                                    codeBits = 5;
                                }
                                break;
                            case 5:
                                if (speed <= 0) {
                                    stateTimer2 = 0;
                                    if (GameScreen.cameraOffset2 == -1) {
                                        codeBits = 6;
                                    }
                                }
                                break;
                            case 6:
                                if (speed <= 0) {
                                    codeBits = 0;
                                    // At the end bonusTimer becomes 2, crash and surface labels
                                    // are cleared and the counters reset.
                                    GameScreen.bonusTimer = 2;
                                    if (trackKind == 15 || trackKind == 4 || trackKind == 5) {
                                        resetAi();
                                    }
                                    GameScreen.resetCounters();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (GameScreen.bonusTimer > 0) {
                    speed = 0;
                    targetSpeed = 0;
                    delay = 0;
                    GameScreen.updateProgress();
                }
            }
        }
        // The effect timer counts down and rests at -1.
        if (effectTimer > 0) {
            effectTimer -= dt;
        } else {
            effectTimer = -1;
        }
        int edgeLow = 0;
        alerted = false;
        int blockedLow;
        int blockedHigh;
        if (score != 1) {
            targetLateral = frameIndex;
            advanceAnimation(dt);
            // A stopped car reports script event 3.
            if (speed <= 0) {
                GameScreen.advanceScript(3);
            }
            // A time-out finishes the race; mode 22 with deadline left does not count it as
            // failed.
            if (updateRaceStatus() && !GameScreen.isFinished2) {
                GameScreen.altLevelValue = GameScreen.eventCode;
                GameScreen.isFinished2 = true;
                if (GameScreen.mode == 22 && GameScreen.deadlineTime > 0L) {
                    GameScreen.endFlag = false;
                } else {
                    GameScreen.endFlag = true;
                    GameScreen.isPausedFlag = true;
                }
                GameScreen.setLastByte(54);
            } else if (!GameScreen.isFinished2 && !GameScreen.isFinished3) {
                // Levels with a time limit count down; the others count up.
                if (GameScreen.cellData[GameScreen.levelIndex] != 0 && GameScreen.cellData[GameScreen.levelIndex] != 65535) {
                    if (GameScreen.startTime > 0L) {
                        GameScreen.startTime -= (long) GameLoop.frameDelta;
                    }
                } else {
                    GameScreen.startTime += (long) GameLoop.frameDelta;
                }
                if (GameScreen.startTime < 0L) {
                    GameScreen.startTime = 0L;
                }
                // Race time and stat 5 grow by each frame.
                GameScreen.hitCounter += GameLoop.frameDelta;
                GameScreen.addStat(5, GameLoop.frameDelta);
                if (GameScreen.mode != 7 && GameScreen.mode != 16) {
                    // Modes 9 and 18 fail when the player's health runs out; mode 18 wins with 1
                    // when the first actor's does.
                    if (GameScreen.mode == 9) {
                        if (GameScreen.player.baseSpeed <= 0) {
                            GameScreen.endFlag = true;
                            GameScreen.isFinished2 = true;
                            GameScreen.altLevelValue = GameScreen.eventCode;
                            GameScreen.eventCode = 4;
                        }
                    } else if (GameScreen.mode == 18) {
                        if (GameScreen.player.baseSpeed <= 0) {
                            GameScreen.endFlag = true;
                            GameScreen.isFinished2 = true;
                            GameScreen.altLevelValue = GameScreen.eventCode;
                            GameScreen.eventCode = 4;
                        }
                        if (GameScreen.actors[0].baseSpeed <= 0) {
                            GameScreen.endFlag = false;
                            GameScreen.isFinished2 = true;
                            GameScreen.altLevelValue = GameScreen.eventCode;
                            GameScreen.eventCode = 1;
                        }
                    } else if (GameScreen.mode == 17) {
                        if (GameScreen.hitCounter > GameScreen.cellData[GameScreen.levelIndex] * 1000) {
                            GameScreen.endFlag = true;
                            GameScreen.isFinished2 = true;
                            GameScreen.eventCode = 4;
                            GameScreen.altLevelValue = 4;
                            GameScreen.isPausedFlag = true;
                        }
                        if (GameScreen.fillLevel == 100) {
                            GameScreen.endFlag = true;
                            GameScreen.isFinished2 = true;
                            GameScreen.eventCode = 4;
                            GameScreen.altLevelValue = 4;
                        }
                    } else if (GameScreen.mode == 21) {
                        // Mode 21 adds time while the displayed speed is at least the level's
                        // minimum and ends once carTimerLimit seconds are reached.
                        short minSpeed = GameScreen.checkpointTimes[2][GameScreen.levelIndex];
                        int currentSpeed = GameLoop.absInt(GameScreen.toDisplaySpeed(speed));
                        if (GameScreen.lastTime >= GameScreen.carTimerLimit[GameScreen.levelIndex] * 1000) {
                            GameScreen.endFlag = false;
                            GameScreen.isFinished2 = true;
                        } else if (kind2 == 0 && currentSpeed >= minSpeed) {
                            GameScreen.lastTime += (long) GameLoop.frameDelta;
                        }
                    } else if (!GameScreen.isFinished2 && GameScreen.mode == 22) {
                        // Mode 22 fails when the deadline runs out, and the deadline only drains
                        // while slower than the level's cellIndex.
                        if (GameScreen.deadlineTime <= 0L) {
                            GameScreen.endFlag = true;
                            GameScreen.isFinished2 = true;
                            GameScreen.eventCode = 4;
                            GameScreen.altLevelValue = 4;
                        }
                        if (GameLoop.absInt(GameScreen.toDisplaySpeed(speed)) < GameScreen.cellIndex[GameScreen.levelIndex]) {
                            GameScreen.deadlineTime -= (long) GameLoop.frameDelta;
                        }
                    }
                } else {
                    // Distance between the player and the rival along the linked path (2048 units per cell)
                    GameScreen.visited = GameScreen.distance;
                    Racer player = GameScreen.player;
                    Racer rival = GameScreen.actors[GameScreen.aiCarCount - 1];
                    linkPaths(player, rival);
                    int startLength;
                    int startOffset;
                    // Path direction decides which way the rows to each end are counted, so the
                    // gap is measured along the linked path.
                    if (player.pathLanes[0] != 0 && player.pathLanes[0] != 3) {
                        startLength = GameScreen.circuitLength[player.trackIndex] + 10 - player.cellY;
                        startOffset = player.cellX;
                    } else {
                        startLength = player.cellY + 10;
                        startOffset = 2048 - player.cellX;
                    }
                    int endLength;
                    int endOffset;
                    if (player.pathLanes[player.idleTime - 1] != 0 && player.pathLanes[player.idleTime - 1] != 3) {
                        endLength = rival.cellY + 10;
                        endOffset = 2048 - rival.cellX;
                    } else {
                        endLength = GameScreen.circuitLength[rival.trackIndex] + 10 - rival.cellY;
                        endOffset = rival.cellX;
                    }
                    int gap;
                    if (player.trackIndex == rival.trackIndex) {
                        int cellDelta = player.cellY - rival.cellY << 11;
                        gap = player.cellX + cellDelta - rival.cellX;
                    } else {
                        int counting = 0;
                        gap = 0;
                        // Sums the rows from the player's track, through each middle track in full
                        // with its padding, to the rival's row.
                        for (int k = 1; k < player.idleTime - 1; k++) {
                            int lane = player.pathLanes[k];
                            if (lane == player.trackIndex) {
                                counting = 1;
                                gap = (startLength << 11) - startOffset;
                            } else if (counting != 0) {
                                if (lane == rival.trackIndex) {
                                    gap += (endLength << 11) - endOffset;
                                } else {
                                    gap += GameScreen.circuitLength[lane] + 10 << 11;
                                }
                            }
                        }
                    }
                    // The gap becomes tens per row, e.g. 10240 units gives 50.
                    GameScreen.distance = GameLoop.absInt(GameLoop.absInt(gap) * 10 >> 11);
                    // Mode 7 fails when the gap closes below 1 or stays above 70 for crossfadeMs;
                    // mode 16 fails after fadeOutMs at 90 or more.
                    if (GameScreen.mode == 7) {
                        if (GameScreen.distance > 70) {
                            GameScreen.startTimeMs += (long) GameLoop.frameDelta;
                        } else if (GameScreen.distance <= 70) {
                            GameScreen.startTimeMs = 0L;
                        }
                        if (GameScreen.distance < 1) {
                            GameScreen.endFlag = true;
                            GameScreen.isFinished2 = true;
                            GameScreen.altLevelValue = GameScreen.eventCode;
                            GameScreen.eventCode = 4;
                        }
                        if (GameScreen.startTimeMs >= Timings.crossfadeMs) {
                            GameScreen.endFlag = true;
                            GameScreen.isFinished2 = true;
                            GameScreen.altLevelValue = GameScreen.eventCode;
                            GameScreen.eventCode = 4;
                        }
                    } else if (GameScreen.mode == 16) {
                        if (GameScreen.distance >= 90) {
                            GameScreen.startTimeMs += (long) GameLoop.frameDelta;
                        } else {
                            GameScreen.startTimeMs = 0L;
                        }
                        if (GameScreen.startTimeMs >= Timings.fadeOutMs) {
                            GameScreen.endFlag = true;
                            GameScreen.isFinished2 = true;
                            GameScreen.altLevelValue = GameScreen.eventCode;
                            GameScreen.eventCode = 4;
                        }
                    }
                    if (GameLoop.absInt(GameScreen.visited - GameScreen.distance) >= 2) {}
                }
            }
            if (GameScreen.mode == 16 || GameScreen.mode == 18) {
                checkRaceEnd();
            }
            // Reaching a checkpoint advances exitIndex and, at the last one, wraps for further
            // laps or ends the race.
            if (isAtTarget() && !GameScreen.isFinished2) {
                GameScreen.hasBonusFlag = true;
                exitIndex++;
                if (GameScreen.player.exitIndex >= GameScreen.cellYs[GameScreen.levelIndex].length) {
                    // With more than one lap, reaching the last checkpoint restarts the list. In
                    // mode 11 the lap count does not advance, so laps repeat. This uses the
                    // racer's own pendingTurn field, not GameScreen.cameraMode.
                    if (loopIndex < GameScreen.levelLapCounts[GameScreen.levelIndex] && GameScreen.levelLapCounts[GameScreen.levelIndex] > 1) {
                        exitIndex = 0;
                        if (GameScreen.mode != 11) {
                            loopIndex++;
                            if (GameScreen.mode == 8 && ++GameScreen.comboCount == GameScreen.altPower + 1 && !GameScreen.isFinished2) {
                                GameScreen.comboCount = 0;
                                GameScreen.altLevelValue = GameScreen.eventCode = GameScreen.altPower + 1;
                                GameScreen.isFinished2 = true;
                                GameScreen.endFlag = true;
                            }
                        }
                    }
                    // In modes 9 and 18 finishing a lap alive records a win, 1.
                    if ((GameScreen.mode == 9 || GameScreen.mode == 18) && GameScreen.player.baseSpeed > 0) {
                        GameScreen.eventCode = 1;
                    }
                }
                // The next checkpoint becomes the target, and timed levels gain heightTable
                // seconds per checkpoint.
                if (exitIndex < GameScreen.cellXs[GameScreen.levelIndex].length) {
                    GameScreen.activeSlot2 = GameScreen.cellXs[GameScreen.levelIndex][GameScreen.player.exitIndex];
                    GameScreen.clipX2 = GameScreen.cellYs[GameScreen.levelIndex][GameScreen.player.exitIndex];
                    GameScreen.targetProgress = 0;
                    GameScreen.groupA[GameScreen.levelIndex] = GameScreen.activeSlot2;
                    GameScreen.groupB[GameScreen.levelIndex] = GameScreen.clipX2;
                    GameScreen.updateRoute();
                    if (GameScreen.cellData[GameScreen.levelIndex] > 0) {
                        GameScreen.startTime += (long) (GameScreen.heightTable[GameScreen.levelIndex] * 1000);
                        GameScreen.scoreY = 0;
                        GameScreen.scoreX = 0;
                        GameScreen.scoreBaseY = 0;
                    }
                } else {
                    // With laps done, the race finishes; modes 4 and 5 finish here too and their
                    // grade comes from checkRaceEnd.
                    if (GameScreen.mode != 4 && GameScreen.mode != 6 && (GameScreen.levelLapCounts[GameScreen.levelIndex] <= 1
                            || GameScreen.levelLapCounts[GameScreen.levelIndex] > 1 && loopIndex >= GameScreen.levelLapCounts[GameScreen.levelIndex])) {
                        GameScreen.altLevelValue = GameScreen.eventCode;
                        GameScreen.isFinished2 = true;
                        GameScreen.endFlag = checkRaceEnd();
                    }
                    if (GameScreen.mode == 4 || GameScreen.mode == 5) {
                        GameScreen.altLevelValue = GameScreen.eventCode;
                        GameScreen.isFinished2 = true;
                        GameScreen.endFlag = checkRaceEnd();
                    }
                    // Mode 16 fails when the first actor is active in state 13.
                    if (GameScreen.mode == 16 && GameScreen.actors[0] != null && GameScreen.actors[0].active && GameScreen.actors[0].state == 13) {
                        GameScreen.eventCode = 4;
                        GameScreen.altLevelValue = 4;
                        GameScreen.isFinished2 = true;
                        GameScreen.endFlag = true;
                    }
                }
            }
            // Starts the finish sequence once, and only when GameScreen.cameraMode is negative,
            // no phase is running and the race is marked finished.
            if (GameScreen.cameraMode < 0 && codeBits == 0 && GameScreen.isFinished2) {
                stateTimer2 = 0;
                codeBits = 1;
                steerSubTurnCount = 3;
                if (!GameScreen.endFlag) {
                    GameScreen.updateLevelState(true);
                    GameScreen.hasBonusFlag = false;
                }
            }
            if (codeBits != 0 && score != 1) {
                // Finish sequence: slow down to a stop, then leave the race screen
                int finishReady = 0;
                // From now the car counts as past the last checkpoint and off track, so both edges
                // hold it.
                exitIndex = GameScreen.cellXs[GameScreen.levelIndex].length;
                offTrack = true;
                blockedLow = 1;
                if (speed > 0) {
                    actionPhase = 1;
                    targetSpeed = 0;
                    delay = 0;
                    // Turns the player toward the road direction by 32 per frame without
                    // overshoot: baseAngle+80 becomes +48, then +16, then exactly baseAngle.
                    if (GameScreen.player.angleA > GameScreen.baseAngle) {
                        GameScreen.player.angleA -= 32;
                        if (GameScreen.player.angleA < GameScreen.baseAngle) {
                            GameScreen.player.angleA = GameScreen.baseAngle;
                        }
                    } else if (GameScreen.player.angleA < GameScreen.baseAngle) {
                        GameScreen.player.angleA += 32;
                        if (GameScreen.player.angleA > GameScreen.baseAngle) {
                            GameScreen.player.angleA = GameScreen.baseAngle;
                        }
                    }
                } else {
                    speed = 0;
                    targetSpeed = 0;
                    delay = 0;
                }
                // The finish steps: two 100 ms waits, then slowing below 10 and 5 scaled by 10/36,
                // then a stop once the camera has settled at -1, then the screen is loaded.
                switch (codeBits) {
                    case 1:
                        if (stateTimer2 > GameLoop.toFixed(100) / 1000) {
                            stateTimer2 = 0;
                            codeBits = 2;
                        }
                        break;
                    case 2:
                        if (stateTimer2 > GameLoop.toFixed(100) / 1000) {
                            stateTimer2 = 0;
                            codeBits = 3;
                        }
                        break;
                    case 3:
                        if (speed <= GameLoop.toFixed(10) * 10 / 36) {
                            codeBits = 4;
                        }
                        break;
                    case 4:
                        if (speed <= GameLoop.toFixed(5) * 10 / 36) {
                            stateTimer2 = 0;
                            codeBits = 5;
                        }
                        break;
                    case 5:
                        if (speed <= 0) {
                            stateTimer2 = 0;
                            if (GameScreen.cameraOffset2 == -1) {
                                codeBits = 6;
                                finishReady = 1;
                            }
                        }
                        break;
                    case 6:
                        if (speed <= 0 && GameScreen.isLoaded()) {
                            finishReady = 1;
                        }
                        break;
                    default:
                        break;
                }
                stateTimer2 += dt;
                // After half a second at rest the race leaves to the result screen: screen 54 on
                // failure, otherwise 69, through 89 when the level has one cell.
                if (speed <= 0 && finishReady != 0 && stateTimer2 > GameLoop.toFixed(500) / 1000) {
                    delay = 0;
                    stateTimer2 = 0;
                    targetSpeed = 0;
                    steerInput = false;
                    if (GameScreen.endFlag) {
                        GameScreen.setLastByte(54);
                        blockedHigh = 1;
                    } else if (GameScreen.cellCounts[GameScreen.levelIndex] == 1) {
                        GameScreen.setFocus(89, 69);
                        blockedHigh = 1;
                    } else {
                        GameScreen.setLastByte(69);
                        blockedHigh = 1;
                    }
                } else {
                    blockedHigh = 1;
                }
            } else {
                blockedLow = 0;
                blockedHigh = 0;
            }
        } else {
            blockedLow = 0;
            blockedHigh = 0;
        }
        // Sampled before updatePhysics and updateFrame, so the target speed below uses
        // whether the car was on the ground at this point. In the air the target holds the current
        // speed.
        int groundedAtStart = age == 0 ? 1 : 0;
        // Nitro counts as pressed when key 5 (or 11 if 5 is 0) or key 1 (or 8 if 1 is 0) has state
        // 1.
        byte firstKey = GameLoop.keyState[5];
        byte secondKey = GameLoop.keyState[1];
        byte firstKeyState = firstKey == 0 ? GameLoop.keyState[11] : firstKey;
        int nitroPressed = (secondKey == 0 ? GameLoop.keyState[8] : secondKey) != 1 && firstKeyState != 1 ? 0 : 1;
        // While the player cannot drive, all driving keys are cleared so they do not act after
        // control returns; nitro keys stay while bonusTimer is positive.
        if (GameScreen.isFinished3 || score == 1) {
            // Swallow all driving input while the player cannot drive
            if (GameScreen.bonusTimer <= 0) {
                if (GameLoop.isKeyDown(5)) {
                    GameLoop.clearKeyState(5);
                }
                if (GameLoop.isKeyDown(11)) {
                    GameLoop.clearKeyState(11);
                }
            }
            if (GameLoop.isKeyDown(3)) {
                GameLoop.clearKeyState(3);
            }
            if (GameLoop.isKeyDown(10)) {
                GameLoop.clearKeyState(10);
            }
            if (GameLoop.isKeyDown(4)) {
                GameLoop.clearKeyState(4);
            }
            if (GameLoop.isKeyDown(12)) {
                GameLoop.clearKeyState(12);
            }
            if (GameLoop.isKeyDown(1)) {
                GameLoop.clearKeyState(1);
            }
            if (GameLoop.isKeyDown(8)) {
                GameLoop.clearKeyState(8);
            }
            if (GameLoop.isKeyDown(2)) {
                GameLoop.clearKeyState(2);
            }
            if (GameLoop.isKeyDown(14)) {
                GameLoop.clearKeyState(14);
            }
            nitroPressed = 0;
        }
        int edgeHigh;
        // Steering, drifting, nitro and braking only run when not crashed and no finish step is
        // active.
        if (!this.drifting && codeBits == 0) {
            steerInput = false;
            if (crashedFlag) {
                clearBoostFlags();
            }
            // Releasing key 6 on the ground with vibration enabled and no drift starts a U-turn,
            // except while bonusTimer is 1 or 2.
            if (GameLoop.isKeyReleased(6) && GameScreen.cameraMode < 0 && age == 0 && !GameScreen.driftLeft && !GameScreen.driftRight
                    && GameScreen.vibrationEnabled && 1 != GameScreen.bonusTimer && 2 != GameScreen.bonusTimer) {
                if (!GameScreen.tutorialShown && GameScreen.mode == 11) {
                    GameScreen.tutorialShown = true;
                }
                GameScreen.steerLocked = true;
                GameScreen.inTunnel = true;
            }
            // Direction inputs are mirrored when speed is negative, so steering follows the
            // direction of travel. Auto steering during GameScreen.cameraMode 2 or 3 applies
            // regardless of the airborne and lock checks.
            if (((shouldSlowDown() || GameLoop.isKeyDown(7)) && speed >= 0 || (shouldSpeedUp() || GameLoop.isKeyDown(9)) && speed < 0)
                    && age == 0 && GameScreen.cameraMode < 0 && !GameScreen.steerLocked
                    || GameScreen.blockSize == -1 && (GameScreen.cameraMode == 2 || GameScreen.cameraMode == 3)) {
                // A quick tap against a small opposite steer rate only clears steerTimer, so the
                // car eases back instead of steering the other way.
                if (steerSubTurnCount == 1 && steerSign == -1 && steerVel > -20 && steerVel < 0) {
                    steerTimer = 0;
                } else {
                    if (steerSign != 1) {
                        steerTimer = 0;
                    }
                    steerSign = 1;
                    // Holding adds frameCounter to steerTimer each frame, twice as fast during the
                    // U-turn's turning steps.
                    steerTimer += GameScreen.frameCounter;
                    if (GameScreen.cameraMode == 2 || GameScreen.cameraMode == 3) {
                        steerTimer += GameScreen.frameCounter;
                    }
                    steerInput = true;
                }
            }
            if (((shouldSpeedUp() || GameLoop.isKeyDown(9)) && speed >= 0 || (shouldSlowDown() || GameLoop.isKeyDown(7)) && speed < 0)
                    && age == 0 && GameScreen.cameraMode < 0 && !GameScreen.steerLocked
                    || GameScreen.blockSize == 1 && (GameScreen.cameraMode == 2 || GameScreen.cameraMode == 3)) {
                if (steerSubTurnCount == 1 && steerSign == 1 && steerVel < 20 && steerVel > 0) {
                    steerTimer = 0;
                } else {
                    if (steerSign != -1) {
                        steerTimer = 0;
                    }
                    steerSign = -1;
                    steerTimer += GameScreen.frameCounter;
                    if (GameScreen.cameraMode == 2 || GameScreen.cameraMode == 3) {
                        steerTimer += GameScreen.frameCounter;
                    }
                    steerInput = true;
                }
            }
            // On junction rows a drift flag steers by itself when no key is held, twice as fast.
            if (!steerInput && age == 0 && (trackPos < 0 || trackPos >= GameScreen.circuitLength[trackIndex])
                    && (GameScreen.driftLeft || GameScreen.driftRight)) {
                if (GameScreen.driftLeft && speed >= 0 || GameScreen.driftRight && speed < 0) {
                    if (steerSign != 1) {
                        steerTimer = 0;
                    }
                    steerSign = 1;
                } else if (GameScreen.driftRight && speed >= 0 || GameScreen.driftLeft && speed < 0) {
                    if (steerSign != -1) {
                        steerTimer = 0;
                    }
                    steerSign = -1;
                }
                steerTimer += GameScreen.frameCounter << 1;
                steerInput = true;
            }
            int steerAmount = GameLoop.roundFixed(steerTimer);
            int turnRate;
            short gripLoss;
            // Held time picks the rate: none, normal (5/7 of the base on the track and its ends),
            // or hard once it passes segmentLengths[24].
            if (steerAmount == 0) {
                steerSubTurnCount = 0;
                turnRate = 0;
                gripLoss = 0;
            } else if (steerAmount >= segmentLengths[24]) {
                turnRate = segmentLengths[16] / 10;
                gripLoss = segmentLengths[21];
                steerSubTurnCount = 3;
            } else {
                int baseRate = segmentLengths[15] / 60;
                gripLoss = segmentLengths[20];
                turnRate = trackPos >= -8 && trackPos < GameScreen.circuitLength[trackIndex] + 8 ? baseRate * 5 / 7 : baseRate;
                steerSubTurnCount = 2;
            }
            // During a U-turn the rate is five times larger.
            int effectiveRate = GameScreen.cameraMode > 0 ? turnRate + (turnRate << 2) : turnRate;
            // Grip falls linearly with speed. The inner term is speed as a percent of top gear
            // speed, scaled by (100 - gripLoss)%. E.g. with gripLoss 40 at half top speed, 60% of
            // 50 is 30, so savedDir is 70. At top speed it equals gripLoss and at standstill it
            // is 100. Top gear speed must not be zero.
            savedDir = 100 - GameLoop.roundFixed(GameLoop.toFixed(100 - gripLoss) / 100
                    * GameLoop.roundFixed(GameLoop.toFixed(100) / GameLoop.absInt(attackStats[attackStats.length - 1]) * GameLoop.absInt(speed)));
            // steerVel grows by the rate times grip and sign, then is capped at one and a half
            // times segmentLengths[18], e.g. 40 gives 60.
            steerVel += GameLoop.roundFixed(effectiveRate * GameScreen.frameCounter / 100 * savedDir) * steerSign;
            short maxSteer = segmentLengths[18];
            int steerCap = maxSteer + (maxSteer >> 1);
            if (steerVel > steerCap) {
                steerVel = steerCap;
            } else if (steerVel < -steerCap) {
                steerVel = -steerCap;
            }
            // Heading and body angle both turn by steerVel scaled by frameCounter and grip.
            angleA += GameLoop.roundFixed(steerVel * GameScreen.frameCounter / 100 * savedDir);
            angle += GameLoop.roundFixed(steerVel * GameScreen.frameCounter / 100 * savedDir);
            int lowDir = (facing + 3) % 4;
            int highDir = (facing + 1) % 4;
            boolean offRoad;
            // On the last junction row the car may use a side exit the lane table allows when
            // turning toward it, and in a U-turn; reversing or a blocked side counts as off road.
            if ((trackPos >= GameScreen.circuitLength[trackIndex] + 9
                    && (stunTimer < 0 || GameScreen.laneTable[GameScreen.currentCell][lowDir] != 255)
                    && (stunTimer >= 0 || GameScreen.laneTable[GameScreen.currentCell][highDir] != 255) && !GameScreen.pauseFlag
                    || GameScreen.cameraMode >= 0) && speed >= 0) {
                offRoad = false;
            } else {
                offRoad = true;
            }
            offTrack = offRoad;
            if (offRoad) {
                blockedLow = 1;
                edgeHigh = 0;
                edgeLow = 0;
                blockedHigh = 1;
            } else if (GameScreen.cameraMode < 0) {
                if (GameScreen.canPass(GameScreen.currentCell, lowDir)) {
                    blockedLow = 1;
                }
                if (GameScreen.canPass(GameScreen.currentCell, highDir)) {
                    blockedHigh = 1;
                }
                if (GameScreen.isPassable(GameScreen.currentCell, lowDir)) {
                    edgeLow = 1;
                }
                if (GameScreen.isPassable(GameScreen.currentCell, highDir)) {
                    edgeHigh = 1;
                } else {
                    edgeHigh = 0;
                }
            } else {
                edgeHigh = 0;
            }
            if (offTrack || blockedHigh != 0 || blockedLow != 0) {
                // Limit how far the car may turn away from the road direction
                int maxDeviation;
                // The allowed deviation is tighter in actionPhase 3 and up, and tighter near the
                // circuit: 70 or 95 within 7 positions, 110 or 170 elsewhere.
                if (trackPos >= -7 && trackPos < GameScreen.circuitLength[trackIndex] + 7) {
                    if (actionPhase >= 3) {
                        maxDeviation = 70;
                    } else {
                        maxDeviation = 95;
                    }
                } else if (actionPhase >= 3) {
                    maxDeviation = 110;
                } else {
                    maxDeviation = 170;
                }
                // The limits only apply on a blocked side, so an open side lets the car turn into
                // the exit.
                if (angleA - GameScreen.baseAngle > maxDeviation && blockedLow != 0) {
                    angleA = GameScreen.baseAngle + maxDeviation;
                } else if (angleA - GameScreen.baseAngle < -maxDeviation && blockedHigh != 0) {
                    angleA = -maxDeviation + GameScreen.baseAngle;
                }
                if (angle - GameScreen.baseAngle > maxDeviation && blockedLow != 0) {
                    angle = GameScreen.baseAngle + maxDeviation;
                } else if (angle - GameScreen.baseAngle < -maxDeviation && blockedHigh != 0) {
                    angle = -maxDeviation + GameScreen.baseAngle;
                }
                if (angleB - GameScreen.baseAngle > maxDeviation && blockedLow != 0) {
                    angleB = maxDeviation + GameScreen.baseAngle;
                } else if (angleB - GameScreen.baseAngle < -maxDeviation && blockedHigh != 0) {
                    angleB = -maxDeviation + GameScreen.baseAngle;
                }
            }
            if (!steerInput) {
                // Without input steerVel relaxes by segmentLengths[17] per frame, and within that
                // amount of zero stops with the steer state cleared.
                int relax = GameLoop.roundFixed(segmentLengths[17] * GameScreen.frameCounter);
                if (steerVel >= relax) {
                    steerSign = 1;
                    steerVel -= relax;
                }
                if (steerVel <= -relax) {
                    steerSign = -1;
                    steerVel += relax;
                }
                if (steerVel < relax && steerVel > -relax) {
                    steerVel = 0;
                    steerSign = 0;
                    steerSubTurnCount = 0;
                }
            }
            if (GameScreen.cameraMode < 0) {
                // The drift angle follows the heading; every step of slip costs speed
                int slip = angleB - angleA;
                // Slip step scales with grip; e.g. a slip of 30 with a step of 8 leaves 22, and
                // each step costs segmentLengths[25] of speed.
                int slipStep = GameLoop.roundFixed(segmentLengths[26] * GameScreen.frameCounter / 100 * savedDir);
                if (slipStep > 0 && slip >= slipStep) {
                    angleB -= slipStep;
                    speed -= GameLoop.roundFixed(segmentLengths[25] * GameScreen.frameCounter);
                }
                if (slipStep > 0 && slip <= -slipStep) {
                    angleB += slipStep;
                    speed -= GameLoop.roundFixed(segmentLengths[25] * GameScreen.frameCounter);
                }
                if (slipStep <= 0 || slip > -slipStep && slip < slipStep) {
                    angleB = angleA;
                }
            }
            // A held key starts a drift after 3 frames on junction rows and 12 on the track.
            int holdThreshold = 3;
            if (trackPos >= 0 && trackPos < GameScreen.circuitLength[trackIndex]) {
                holdThreshold = 12;
            }
            // A drift ends when the car crashed this frame, or when its curve or exit no longer
            // qualifies, with headings reset to the road.
            if (crashedFlag && (GameScreen.driftLeft || GameScreen.driftRight)) {
                clearBoostFlags();
            } else if (GameScreen.cameraMode < 0 && !GameScreen.steerLocked) {
                if (!onRightSlope() && !canTurnRight() || GameScreen.driftLeft) {
                    if (!onRightSlope() && !canTurnRight() && GameScreen.driftLeft) {
                        clearBoostFlags();
                        angleA = GameScreen.baseAngle;
                        angleB = GameScreen.baseAngle;
                        steerTimer = 0;
                    }
                } else if (GameLoop.isKeyDown(7) || leftTimer > holdThreshold) {
                    steerSubTurnCount = 3;
                    GameScreen.driftLeft = true;
                    GameScreen.clockMsA = GameLoop.elapsedMs;
                    SoundEffects.playSound(18, 1, 1);
                }
                if (!onLeftSlope() && !canTurnLeft() || GameScreen.driftRight) {
                    if (!onLeftSlope() && !canTurnLeft() && GameScreen.driftRight) {
                        clearBoostFlags();
                        angleA = GameScreen.baseAngle;
                        angleB = GameScreen.baseAngle;
                        steerTimer = 0;
                    }
                } else if (GameLoop.isKeyDown(9) || leftHoldTicks > holdThreshold) {
                    steerSubTurnCount = 3;
                    GameScreen.driftRight = true;
                    GameScreen.clockMsA = GameLoop.elapsedMs;
                    SoundEffects.playSound(18, 1, 1);
                }
            }
            if (GameScreen.driftLeft || GameScreen.driftRight) {
                // -999 marks the lean as unset. The first drift frame starts from frameIndex, then
                // moves one step per frame toward -4 or +4.
                if (lastSteer == -999) {
                    lastSteer = frameIndex;
                }
                int leanGoal = (GameScreen.driftLeft ? -1 : 1) << 2;
                if (lastSteer < leanGoal) {
                    lastSteer++;
                }
                if (lastSteer > leanGoal) {
                    lastSteer--;
                }
                // On the track the drift holds the heading at the road direction plus the steer
                // plus 32 toward the drift side.
                if (!canTurnRight() && !canTurnLeft()) {
                    int driftOffset = (GameScreen.driftLeft ? 1 : -1) << 5;
                    angleA = GameScreen.baseAngle + GameLoop.roundFixed(steerVel * GameScreen.frameCounter / 100 * savedDir) + driftOffset;
                    angleB = driftOffset + (GameScreen.baseAngle + GameLoop.roundFixed(steerVel * GameScreen.frameCounter / 100 * savedDir));
                }
            }
            // Nitro needs a gear above 0, readyFlag and lives. From actionPhase 4 or 5 it triggers
            // onCollect(5), and from 3 onCollect(4). Otherwise it triggers onCollect(3) only after
            // the last boost has run out. Without a press, an expired boost falls back to
            // actionPhase 2, and coins is kept while airborne.
            if (!GameLoop.isKeyDown(2) && !GameLoop.isKeyDown(14) || GameScreen.cameraMode >= 0 || GameScreen.steerLocked || !GameScreen.musicEnabled) {
                if (nitroPressed != 0 && bandIndex != 0 && GameScreen.cameraMode < 0 && GameScreen.readyFlag) {
                    if (actionPhase != 4 && actionPhase != 5 || GameScreen.fieldWidth <= 0) {
                        if (actionPhase == 3 && GameScreen.fieldWidth > 0) {
                            onCollect(4);
                            GameScreen.addStat(2, 1);
                        } else if (delay <= 0 && GameScreen.fieldWidth > 0) {
                            onCollect(3);
                            GameScreen.addStat(1, 1);
                        }
                    } else {
                        onCollect(5);
                        GameScreen.addStat(3, 1);
                    }
                } else if (delay <= 0) {
                    actionPhase = 2;
                    if (age <= 0) {
                        coins = 0;
                        airborne = false;
                    }
                }
            } else {
                // Braking
                if (actionPhase != 1 && actionPhase != 0) {
                    // Braking restarts boostTimer, ends any boost, plays sound 14 outside the
                    // finish and sets the brake phase.
                    boostTimer = GameConstants.ropeDelay;
                    if (actionPhase > 2) {
                        delay = 0;
                        GameScreen.hintIndex |= 0x4000;
                    }
                    if (GameScreen.player.codeBits == 0) {
                        SoundEffects.playSound(14, 1, 1);
                    }
                    actionPhase = 1;
                    targetSpeed = 0;
                    GameScreen.circuitIndex = Timings.delayA;
                }
                // Counts the open sides of the current tile, not blocked by canPass and connected
                // in the lane table.
                int exitPos = GameScreen.circuitLength[trackIndex] + 10 - 1;
                boolean[] blocked = Racer.blockedDirs;
                for (int dir = 0; dir < 4; dir++) {
                    blocked[dir] = false;
                    if (GameScreen.canPass(GameScreen.currentCell, dir)) {
                        blocked[dir] = true;
                    }
                }
                int side = 0;
                int openSides = 0;
                do {
                    if (GameScreen.laneTable[GameScreen.currentCell][side] != 255 && !blocked[side]) {
                        openSides++;
                    }
                } while (++side < 4);
                // Once stopped, reversing (actionPhase 0) is allowed inside that range or where at
                // most one side is open. Otherwise the car is held at a standstill in actionPhase 1.
                // The next check also stops a car already reversing out of range.
                if (speed <= 0 && actionPhase != 0) {
                    if (trackPos < exitPos && trackPos > -10 || openSides <= 1) {
                        actionPhase = 0;
                    } else {
                        speed = 0;
                        actionPhase = 1;
                    }
                }
                if (speed <= 0 && actionPhase == 0 && (trackPos >= exitPos || trackPos <= -10) && openSides > 1) {
                    speed = 0;
                    actionPhase = 1;
                }
            }
        } else {
            edgeLow = 0;
            edgeHigh = 0;
        }
        // The boost clock runs on dt; when it runs out the car returns to actionPhase 2.
        if (delay > 0) {
            delay -= dt;
            if (delay <= 0) {
                delay = 0;
                actionPhase = 2;
                GameScreen.circuitIndex = Timings.delayA;
            }
        }
        // Smoke from low health is checked every frame.
        trySpawnPopup(dt);
        // Shift up and down between gears, with hysteresis
        while (bandIndex < attackStats.length - 1 && speed > attackStats[bandIndex] - (bandIndex == 0 ? GameLoop.toFixed(1)
                : (attackStats[bandIndex] - (bandIndex == 1 ? attackStats[bandIndex - 1] : attackStats[bandIndex - 1] - (attackStats[bandIndex - 1] - attackStats[bandIndex - 2]) / 2)) * 10 / 100)) {
            bandIndex++;
        }
        // Shifts down with a 43% margin, e.g. from gear 2 below 157 with the same table, so up and
        // down points differ.
        while (bandIndex > 1 && speed < attackStats[bandIndex - 1] - (bandIndex - 1 == 0 ? GameLoop.toFixed(1)
                : (attackStats[bandIndex - 1] - (bandIndex - 1 == 1 ? attackStats[bandIndex - 1 - 1] : attackStats[bandIndex - 1 - 1] - (attackStats[bandIndex - 1 - 1] - attackStats[bandIndex - 1 - 2]) / 2))
                * 43 / 100)) {
            bandIndex--;
        }
        if (groundedAtStart == 0) {
            targetSpeed = speed;
        } else if (actionPhase >= 2) {
            targetSpeed = attackStats[bandIndex];
            // A positive floorData caps the target at attackStats[4], so attackStats needs at least
            // five entries there.
            if (trackPos >= 0 && trackPos < GameScreen.circuitLength[trackIndex] && GameScreen.floorData[GameScreen.circuitStart[trackIndex] + trackPos] > 0 && targetSpeed > attackStats[4]) {
                targetSpeed = attackStats[4];
            }
            // Boost adjustments are offsets from top gear speed and stack on each other. E.g. with
            // top 500 and baseSpeed2 600, actionPhase 3 adds 100.
            if (alerted || trackPos >= 0 && trackPos < GameScreen.circuitLength[trackIndex] && GameScreen.floorData[GameScreen.circuitStart[trackIndex] + trackPos] < 0) {
                targetSpeed = targetSpeed + boostSpeed - attackStats[attackStats.length - 1];
            }
            if (actionPhase == 3) {
                targetSpeed = targetSpeed + this.baseSpeed2 - attackStats[attackStats.length - 1];
            }
            if (actionPhase == 4) {
                targetSpeed = targetSpeed + boostSpeed - attackStats[attackStats.length - 1];
            }
            if (actionPhase == 5) {
                targetSpeed = targetSpeed + nitroSpeed3 - attackStats[attackStats.length - 1];
            }
        } else if (actionPhase == 1) {
            targetSpeed = 0;
        } else {
            targetSpeed = idleSpeed;
        }
        // Turning toward an open side exit while drifting fast near the end caps the target at 110
        // scaled by 10/36.
        if (!this.drifting && codeBits == 0 && trackPos > GameScreen.circuitLength[trackIndex] + 10 - 4 && trackPos < GameScreen.circuitLength[trackIndex] + 10
                && ((shouldSlowDown() && speed >= 0 || shouldSpeedUp() && speed < 0)
                && GameScreen.decodeLzLength(GameScreen.player.heading, GameScreen.player.facing) != 255
                || (shouldSpeedUp() && speed >= 0 || shouldSlowDown() && speed < 0)
                && GameScreen.decodeLzMatch(GameScreen.player.heading, GameScreen.player.facing) != 255)
                && actionPhase != 0 && actionPhase != 1 && (GameScreen.driftLeft || GameScreen.driftRight) && speed > GameLoop.toFixed(90) * 10 / 36) {
            targetSpeed = GameLoop.toFixed(110) * 10 / 36;
        }
        // A driving phase at standstill keeps boostTimer full.
        if (actionPhase > 1 && speed == 0) {
            boostTimer = GameConstants.ropeDelay;
        }
        if (boostTimer > 0) {
            boostTimer -= dt;
            // Braking or reversing below 50 scaled by 10/36 clears boostTimer.
            if (actionPhase < 2 && speed < GameLoop.toFixed(50) * 10 / 36) {
                boostTimer = 0;
            }
        }
        // Movement, landing and edge contact for this frame; the slide and effects below read its
        // results.
        updatePhysics(dt);
        // Slide limits grow with speed: speedBand 3 gives slideMin 5 and maxSteer 15. The step is
        // 4 instead of 3 when pushing against the current slide.
        int slideStep = 3;
        int speedBand = speed / Timings.speedLimit;
        slideMin = speedBand + 2;
        sideLimitMid = speedBand + 6;
        sideLimitFar = speedBand + 8;
        maxSteer = speedBand + 12;
        if (GameScreen.cameraMode < 0 && !GameScreen.steerLocked) {
            if (slideVelocity > 0) {
                if (shouldSpeedUp()) {
                    slideStep = 4;
                }
            } else if (slideVelocity < 0 && shouldSlowDown()) {
                slideStep = 4;
            }
            if (shouldSlowDown()) {
                leftHoldTicks = 0;
                leftTimer++;
                if (!slideLocked) {
                    if ((slideVelocity = slideStep + slideVelocity) > maxSteer) {
                        slideVelocity = maxSteer;
                        if (GameScreen.circuitStart[trackIndex] + trackPos >= 0 && GameScreen.circuitStart[trackIndex] + trackPos < GameScreen.dataBytes.length
                                && GameScreen.dataBytes[GameScreen.circuitStart[trackIndex] + trackPos] < 3) {
                            slideLocked = true;
                        }
                    }
                } else if ((slideVelocity -= slideStep) < slideMin) {
                    slideVelocity = slideMin;
                }
            } else if (shouldSpeedUp()) {
                leftTimer = 0;
                leftHoldTicks++;
                if (!slideLocked) {
                    if ((slideVelocity -= slideStep) < -maxSteer) {
                        slideVelocity = -maxSteer;
                        if (GameScreen.circuitStart[trackIndex] + trackPos >= 0 && GameScreen.circuitStart[trackIndex] + trackPos < GameScreen.dataBytes.length
                                && GameScreen.dataBytes[GameScreen.circuitStart[trackIndex] + trackPos] > -3) {
                            slideLocked = true;
                        }
                    }
                } else if ((slideVelocity = slideStep + slideVelocity) > -slideMin) {
                    slideVelocity = -slideMin;
                }
            } else {
                slideLocked = false;
                if (slideVelocity > 0) {
                    slideVelocity -= 3;
                } else if (slideVelocity < 0) {
                    slideVelocity += 3;
                }
                leftTimer = 0;
                leftHoldTicks = 0;
            }
        }
        int grounded;
        if (age == 0) {
            grounded = 1;
        } else {
            grounded = 0;
        }
        // Surface labels queue only while moving on the ground: setHitbox value 2 gives 9, 1 gives
        // 7 or 8.
        if (speed > 0 && grounded != 0) {
            int effect;
            if (cellY2 == 2) {
                effect = 9;
                queueMove(effect, GameConstants.fadeOutTicks, false, 10);
            } else if (cellY2 == 1) {
                effect = actionCooldown == 1 ? 7 : 8;
                queueMove(effect, GameConstants.fadeOutTicks, false, 10);
            }
            // GameScreen.isPaused holds whether speed equals top gear speed. clockMsB is
            // stamped only on the frame that becomes true, and the flag is updated only while
            // moving on the ground.
            boolean wasAtTopSpeed = GameScreen.isPaused;
            if (speed == attackStats[attackStats.length - 1]) {
                GameScreen.isPaused = true;
            } else {
                GameScreen.isPaused = false;
            }
            if (!wasAtTopSpeed && GameScreen.isPaused) {
                GameScreen.clockMsB = GameLoop.elapsedMs;
            }
        }
        // A landing shakes by impact, fromXPos over 300 capped at one unit, times six, and plays
        // the landing sound.
        if (hitboxActive) {
            int impact = GameLoop.toFixed(fromXPos) / 300;
            GameScreen.setTouchArea(500, 1, 1, GameLoop.roundFixed((impact > GameLoop.FIXED_ONE ? GameLoop.FIXED_ONE : impact) * 6));
            SoundEffects.playSound(24, 1, 1);
            queueMove(6, GameConstants.crossfadeTicks, false, 8);
        }
        // The jitter refreshes at intervals that shorten as the lean grows.
        if (speed > 0 && (wobbleTimer -= dt) <= 0) {
            exitLane = GameLoop.randomInRange(-1, 2);
            if (frameIndex == 0) {
                wobbleTimer += GameConstants.gravityDelay;
            } else if (GameLoop.absInt(frameIndex) == 1) {
                wobbleTimer += GameConstants.landDelay;
            } else {
                wobbleTimer += GameConstants.bounceDelay;
            }
        }
        // A grounded car with no lean at the start of the frame clears the popups; in the air they
        // are always cleared.
        if (grounded != 0 && targetLateral == 0) {
            clearStats();
        }
        if (grounded != 0) {
            updatePopups(dt, GameConstants.bossDelay, 1, frameIndex != 0 || boostTimer > GameConstants.ropeDelay - GameConstants.ladderDelay);
        } else {
            clearStats();
        }
        // U-turn steps run after physics, so they see this frame's position.
        updateFrame(dt);
        if (GameScreen.cameraMode < 0) {
            // Jump camera and jump distance scoring
            if (GameScreen.chaseActive) {
                // cameraY is the distance travelled since the jump started, or from cameraX when
                // set.
                GameScreen.cameraY = GameScreen.cameraX != -1 ? GameScreen.cameraX - GameScreen.baseX3
                        : (GameScreen.player.trackPos << 11) + GameScreen.player.posY - GameScreen.baseX3;
                // A jump long enough for the camera starts the chase camera and a banner.
                if (GameScreen.airTimeTotal < GameScreen.cameraY * 3) {
                    GameScreen.resetScrollState();
                    GameScreen.cameraFollow = true;
                    GameScreen.inTunnel = true;
                    GameScreen.cameraOffset2 = 0;
                    GameScreen.cameraDone = true;
                    GameScreen.banner = Timings.delayB;
                }
            }
            if (GameScreen.inTunnel || GameScreen.paused2 && GameScreen.actionPoints == 0) {
                GameScreen.cameraY = GameScreen.cameraX != -1 ? GameScreen.cameraX - GameScreen.baseX3
                        : (GameScreen.player.trackPos << 11) + GameScreen.player.posY - GameScreen.baseX3;
            }
            // The offset moves in steps of 6 between 0 and 30, so it stays a multiple of 6 and
            // lands exactly on 0. On the next frame it becomes -1 and dirtyFlag is set; the finish
            // phases wait for that -1.
            if (GameScreen.inTunnel) {
                GameScreen.chaseActive = false;
                // Landing ends the chase camera at once.
                if (hitboxActive) {
                    GameScreen.cameraFollow = false;
                    GameScreen.inTunnel = false;
                    GameScreen.banner = 0;
                    GameScreen.cameraDone = false;
                } else if (GameScreen.cameraOffset2 < 30) {
                    GameScreen.cameraOffset2 += 6;
                }
            } else if (GameScreen.cameraOffset2 > 0) {
                GameScreen.cameraOffset2 -= 6;
            } else if (GameScreen.cameraOffset2 == 0) {
                GameScreen.cameraOffset2--;
                GameScreen.dirtyFlag = true;
            }
            // Scores the landing at ten units per cell; e.g. a gap of 8192 scores 40. Mode 6 ends
            // on the first scoring landing, and mode 20 once rankValue reaches the level limit.
            if (hitboxActive && GameScreen.airTimeTotal != 0) {
                if (GameScreen.cameraY > 0) {
                    GameScreen.addStat(0, GameScreen.lastJumpDistance = GameScreen.cameraY * 10 >> 11);
                    if (GameScreen.bonusPending) {
                        GameScreen.bonusScore += (long) GameScreen.checkpointCount;
                        GameScreen.bonusPending = false;
                    }
                    if (GameScreen.mode == 6) {
                        GameScreen.isFinished2 = true;
                        GameScreen.endFlag = checkRaceEnd();
                        GameScreen.lastJumpDistance = 0;
                    }
                    if (GameScreen.mode == 20 && GameScreen.rankValue >= GameScreen.carTimerLimit[GameScreen.levelIndex]) {
                        GameScreen.isFinished2 = true;
                        GameScreen.endFlag = false;
                    }
                }
                // Every landing also adds its length to the total and holds a pause of
                // actionPoints, longer for long jumps.
                GameScreen.totalJumpDistance += GameLoop.absInt(GameScreen.cameraY * 10 / 2048);
                if (GameScreen.airTimeTotal > 5000) {
                    GameScreen.actionPoints = Timings.delayF;
                } else {
                    GameScreen.actionPoints = Timings.delayG;
                }
                GameScreen.airTimeTotal = 0;
            }
            // The pause counts down by frameDelta and ends once negative.
            if (GameScreen.paused2 && GameScreen.actionPoints != 0) {
                if (GameScreen.actionPoints < 0) {
                    GameScreen.paused2 = false;
                    GameScreen.actionPoints = 0;
                } else {
                    GameScreen.actionPoints -= GameScreen.frameDelta;
                }
            }
        }
        if (offTrack || blockedLow != 0 || blockedHigh != 0 || GameScreen.cameraMode >= 0) {
            // Keep the car between the road edges and report wall hits
            if (posX >= surfaceY() && (blockedHigh != 0 || GameScreen.cameraMode >= 0)) {
                if (pendingTurn < surfaceY()) {
                    applyAction(11, speed, false);
                } else if (GameScreen.cameraMode < 0 && edgeHigh != 0) {
                    applyAction(2, speed, false);
                }
                posX = surfaceY() - segmentLengths[6 - frameIndex];
            } else if (posX <= getTrackX() && (blockedLow != 0 || GameScreen.cameraMode >= 0)) {
                if (pendingTurn > getTrackX()) {
                    applyAction(10, speed, false);
                } else if (GameScreen.cameraMode < 0 && edgeLow != 0) {
                    applyAction(1, speed, false);
                }
                posX = getTrackX() + segmentLengths[frameIndex + 6];
            }
        }
        // The camera heading follows angleA: a step proportional to the gap plus one unit, or the
        // whole proportional share when the step would overshoot.
        int headingDelta = angleA - GameScreen.frameCount3;
        int cameraStep = (headingDelta / segmentLengths[27] * GameScreen.frameCounter >> 12) + (headingDelta >= 0 ? 1 : -1);
        if (GameLoop.absInt(headingDelta) < GameLoop.absInt(cameraStep)) {
            GameScreen.frameCount3 += GameScreen.frameCounter * headingDelta >> 12;
            int scroll = GameScreen.currentSprite;
            GameScreen.currentSprite = (headingDelta * GameScreen.frameCounter >> 12) + scroll;
        } else {
            GameScreen.frameCount3 += cameraStep;
            GameScreen.currentSprite += cameraStep;
        }
        // Marks a jump at the end: fast cars four rows before, slower cars three rows before, and
        // slow cars two rows before.
        if (!GameScreen.jumpTriggered) {
            if (trackPos == GameScreen.circuitLength[trackIndex] + 10 - 4 && speed > GameLoop.toFixed(90) * 10 / 36) {
                GameScreen.jumpTriggered = true;
            } else if (trackPos == GameScreen.circuitLength[trackIndex] + 10 - 3 && speed > GameLoop.toFixed(55) * 10 / 36) {
                GameScreen.jumpTriggered = true;
            } else if (trackPos == GameScreen.circuitLength[trackIndex] + 10 - 2 && speed <= GameLoop.toFixed(55) * 10 / 36) {
                GameScreen.jumpTriggered = true;
            }
        }
        // Lean is computed last so it reflects this frame's slide and drift.
        updateSteerFrame();
        if (!GameScreen.tutorialShown && GameScreen.mode == 11) {
            // In mode 11 before the tutorial the wrong-direction hint stays on.
            GameScreen.wrongDirection = true;
        }
    }

    final void checkCollisions() {
        // Extents and rows come from the updatePhysics that just ran: currentRow is where the car
        // started and trackPos where it ended.
        short reachL = segmentLengths[frameIndex + 6];
        short reachR = segmentLengths[6 - frameIndex];
        int leftEdge = posX - reachL;
        int rightEdge = posX + reachR;
        int curRow = currentRow;
        int targetRow = trackPos;
        // static objects of the current row push the player back sideways
        if (kind2 == 0 && curRow >= 0 && curRow < GameScreen.circuitLength[trackIndex]) {
            for (int i = 0; i < GameScreen.framesA[trackIndex][curRow].length; i++) {
                short tile = GameScreen.framesA[trackIndex][curRow][i];
                short reachL2 = segmentLengths[frameIndex + 6];
                short reachR2 = segmentLengths[6 - frameIndex];
                int bodyLeft = posX - reachL2;
                int bodyRight = posX + reachR2;
                if ((0xf000 & tile) == 12288) {
                    int shapeId = tile & 0x7ff;
                    int mirror = tile & 0x800;
                    short[] points = GameScreen.zonePoints[shapeId];
                    if (points != null) {
                        // Two two-bit shifts come from columnData bits 2-3 and 4-5. Each step moves
                        // the spans one beatTicks left of baseX; for example, shiftA 2 gives
                        // offA = baseX - 2 * beatTicks. Mirrored tiles use shiftA and plain
                        // tiles use shiftB.
                        int shiftA = (GameScreen.columnData[GameScreen.circuitStart[trackIndex] + curRow] >> 2) & 3;
                        int shiftB = (GameScreen.columnData[GameScreen.circuitStart[trackIndex] + curRow] >> 4) & 3;
                        int offA = GameScreen.baseX - shiftA * GameScreen.beatTicks;
                        int offB = GameScreen.baseX - shiftB * GameScreen.beatTicks;
                        int count = points.length;
                        boolean hasFlag = false;
                        // only the first part of type 2 decides
                        for (int k = 0; k < GameScreen.zoneEventCounts[shapeId]; k++) {
                            if (GameScreen.zoneEvents[shapeId][k * 11] == 2) {
                                hasFlag = (GameScreen.zoneEvents[shapeId][k * 11 + 1] & 0x2000) != 0;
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
                            if (mirror != 0) {
                                int swap = -a0;
                                a0 = -a1;
                                a1 = swap;
                            }
                            int dLeft = a1 - bodyLeft;
                            int dRight = bodyRight - a0;
                            if (dLeft > 0 && dRight > 0) {
                                if (dLeft < 100) {
                                    posX = a1 + reachL2;
                                    pendingTurn = posX;
                                    applyAction(1, speed, false);
                                } else if (dRight >= 100 && dLeft < dRight) {
                                    posX = a1 + reachL2;
                                    pendingTurn = posX;
                                    applyAction(1, speed, false);
                                } else {
                                    posX = a0 - reachR2;
                                    pendingTurn = posX;
                                    applyAction(2, speed, false);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Rows are compared in track order, so a car facing back mirrors both rows.
        if (facingBack) {
            curRow = GameScreen.circuitLength[trackIndex] - curRow - 1;
            targetRow = GameScreen.circuitLength[trackIndex] - trackPos - 1;
        }
        // walk every row crossed between the current and the target row
        boolean again = true;
        // Walks each row crossed this frame, at least once; when already on the target row the
        // loop stops after it.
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
            if (curRow >= GameScreen.circuitLength[trackIndex] + 10 || curRow < -10) {
                continue;
            }
            // elementTypes keeps 10 padding rows before the track, so row r sits at r + 10. Rows -10
            // up to circuitLength + 9 are valid, and the check above skips any others.
            short cell = GameScreen.elementTypes[trackIndex][curRow + 10];
            if ((0xf000 & cell) != 12288 || cell == 12288 || cell == 14336) {
                continue;
            }
            int shape = cell & 0x7ff;
            short[] pts = GameScreen.zonePoints[shape];
            if (pts == null) {
                continue;
            }
            int mirror = cell & 0x800;
            int n = pts.length;
            int offX = GameScreen.elementDelta[trackIndex][curRow + 10];
            int offY = GameScreen.elementOffset[trackIndex][curRow + 10];
            for (int p = 0; p < n; p += 2) {
                int x0 = pts[p] + offX;
                int x1 = pts[p + 1] + offX;
                // Padded rows are mirrored for cars facing back as well as mirrored shapes.
                if (mirror != 0 || ((curRow < 0 || curRow >= GameScreen.circuitLength[trackIndex]) && facingBack)) {
                    int tmp = -x1;
                    x1 = -x0;
                    x0 = tmp;
                }
                // No horizontal overlap. In raceMode 6, a player crossing cell 12297/14345 with
                // the direction bit set, while moving and with cameraMode negative, ends the race.
                if (x1 - leftEdge <= 0 || rightEdge - x0 <= 0) {
                    if (GameScreen.mode == 6 && kind2 == 0 && (cell == 12297 || cell == 14345)) {
                        int eventBits = GameScreen.zonePositions[shape];
                        // The low bit of zonePositions[shape] applies when driving forward and
                        // the next bit when facing back. zonePositions[shape] / 10 is a magnitude,
                        // used below as launch strength and as the object's height range.
                        if (facingBack) {
                            eventBits >>= 1;
                        }
                        if ((eventBits & 1) == 1 && speed > 0
                                && GameScreen.cameraMode < 0 && stepDir) {
                            GameScreen.isFinished2 = true;
                            GameScreen.endFlag = checkRaceEnd();
                            GameScreen.endCounter = 0;
                        }
                    }
                    continue;
                }
                boolean hit = false;
                int colorBits = GameScreen.zonePositions[shape];
                if (facingBack) {
                    colorBits >>= 1;
                }
                // Crossing a shape with its direction bit set while moving forward launches the
                // car.
                if ((colorBits & 1) == 1 && speed > 0 && GameScreen.cameraMode < 0
                        && stepDir) {
                    hit = true;
                    int speedA = GameLoop.toFixed(140) * 10 / 36;
                    if (kind2 == 0) {
                        speedA = speed;
                    }
                    // Launch strength is the shape's magnitude, reduced for cars slower than
                    // swimSpeed; non-players below 105 use the 105 speed, and fast non-players get
                    // half again.
                    int dist = GameScreen.zonePositions[shape] / 10;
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
                    age = 1;
                    if (kind2 == 0) {
                        SoundEffects.playSound(22, 1, 1);
                        // The player's expected flight length is stored so the chase camera can
                        // start; above 5000 it also sets GameScreen.finished.
                        GameScreen.airTimeTotal = GameLoop.scaleLong(speed, gravity / 1100) / (GameLoop.FIXED_ONE * 10 / 2048);
                        if (GameScreen.airTimeTotal > 5000) {
                            GameScreen.finished = true;
                        }
                        if (GameScreen.airTimeTotal != 0) {
                            GameScreen.chaseActive = true;
                        }
                        GameScreen.paused2 = true;
                        GameScreen.baseX3 = (trackPos << 11) + posY;
                        GameScreen.cameraX = -1;
                        if (GameScreen.mode == 20 && kind2 == 0) {
                            GameScreen.rankValue++;
                        }
                    }
                } else if (GameScreen.zonePositions[shape] / 10 + offY >= age && offY <= age + segmentLengths[13]) {
                    // Pickups are taken only by the player and removed from the row; 12296
                    // restores health to 100.
                    if (cell == 12294 || cell == 14342) {
                        if (kind2 == 0) {
                            GameScreen.pickupFlags |= 0x2;
                            GameScreen.elementTypes[trackIndex][curRow + 10] = 0;
                            SoundEffects.playSound(22, 1, 1);
                            GameScreen.queueAction(121);
                        }
                    } else if (cell == 12295 || cell == 14343) {
                        if (kind2 == 0) {
                            GameScreen.addStat(4, 1);
                            GameScreen.elementTypes[trackIndex][curRow + 10] = 0;
                            SoundEffects.playSound(22, 1, 1);
                            GameScreen.queueAction(122);
                        }
                    } else if (cell == 12296 || cell == 14344) {
                        if (kind2 == 0) {
                            setHealth(100);
                            GameScreen.elementTypes[trackIndex][curRow + 10] = 0;
                            SoundEffects.playSound(22, 1, 1);
                            GameScreen.queueAction(123);
                        }
                    } else if (cell == 12300 || cell == 14348) {
                        // Shape 12300 damages the player with action 9 when crossed or at the
                        // start of the row.
                        if (kind2 == 0 && (stepDir || posY <= 200)) {
                            hit = true;
                            SoundEffects.playSound(17, 1, 1);
                            applyAction(9, speed, true);
                        }
                    } else if (cell == 12301 || cell == 14349) {
                        if (kind2 == 0) {
                            GameScreen.grantPickup(0);
                            GameScreen.elementTypes[trackIndex][curRow + 10] = 0;
                            SoundEffects.playSound(22, 1, 1);
                            GameScreen.queueAction(124);
                        }
                    } else if (stepDir) {
                        hit = true;
                        if (kind2 == 2) {
                            applyAction(0, speed, true);
                        }
                    }
                }
                if (hit) {
                    // An effect value of 255 leaves the object in place. Any other value removes
                    // it for every racer, but only the player starts the effect sprite. For
                    // example, a center 170 right of posX with projectionScale 1000 gives an offset
                    // of 200.
                    if (GameScreen.zoneParams[shape] != 255) {
                        GameScreen.elementTypes[trackIndex][curRow + 10] = 0;
                        if (kind2 == 0) {
                            stateTimer2 = 26;
                            effectFrame = GameScreen.zoneParams[shape];
                            effectTimer = stunDelay;
                            effectOffsetX2 = (((x1 + x0) / 2 - posX) * GameScreen.projectionScale) / 850;
                            GameScreen.pickupFlags |= 32;
                            GameScreen.eventFlags |= 8;
                        }
                    }
                    // In modes 5 and 19 each player hit counts a coin; mode 19 ends beyond
                    // carTimerLimit.
                    if (kind2 == 0 && (GameScreen.mode == 5 || GameScreen.mode == 19)) {
                        GameScreen.coinCount++;
                        GameScreen.dangerTimer = 2000;
                        if (GameScreen.mode == 19 && GameScreen.coinCount > GameScreen.carTimerLimit[GameScreen.levelIndex]) {
                            GameScreen.endFlag = true;
                            GameScreen.isFinished2 = true;
                        }
                    }
                }
            }
        }
        // Non-players are pushed back inside the road with a side action, except on the last
        // junction row.
        if (kind2 != 0 && trackPos < GameScreen.circuitLength[trackIndex] + 9) {
            if (posX > surfaceY() - reachR) {
                posX = surfaceY() - reachR;
                applyAction(2, speed, false);
            } else if (posX < getTrackX() + reachL) {
                posX = reachL + getTrackX();
                applyAction(1, speed, false);
            }
        }
    }

    final void adjustOffset(int num, int den) {
        int base = baseY2;
        // ref is the in-row position at the start of the update, shifted back a row when the row
        // changed, so posY - ref is this frame's movement.
        int ref = (currentRow != trackPos) ? baseY2 - 2048 : base;
        // Turns by the movement scaled by num over den, e.g. 200 units with -512 / 8192 gives -12.
        int delta = (posY - ref) * num / den;
        angleA += delta;
        angle += delta;
        angleB = angleB + delta;
    }

    final void render() {
        switch (kind2) {
        case 0:
            // The player draws only when the map was redrawn, and the time spent is stored in
            // drawTime.
            if (GameScreen.mapDirty) {
                int sx = screenX;
                int sy = screenY;
                int stg = stageIndex;
                GameScreen.drawTime = System.currentTimeMillis();
                // The pickup effect plays first, behind the car, from its start to stunDelay.
                if (effectTimer > 0) {
                    drawScaled(GameScreen.sprites[stateTimer2], effectFrame, effectOffsetX2 + sx, sy, stunDelay - effectTimer, stunDelay);
                }
                // exitLane is static, so every racer shares this offset.
                int labelY = sy + exitLane;
                // While crashed, the frame and shadow frame follow the cooldown: early frames
                // flip, middle frames use alternate sheets, late frames flip again; the side
                // follows posX.
                if (drifting) {
                    int fixedOne = GameLoop.FIXED_ONE;
                    int spriteId = 0;
                    boolean flipped = false;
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
                            spriteId = (GameScreen.spriteTable[kind][5] == 1) ? 17 : 0;
                            brakeFrame = 2;
                        } else {
                            spriteId = (GameScreen.spriteTable[kind][5] == 1) ? 18 : 2;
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
                            int baseTransform = (spriteId == 17 || spriteId == 16) ? 2 : 0;
                            int transform = (spriteId == 17 || spriteId == 9) ? baseTransform | 0x1 : baseTransform;
                            int layer = GameScreen.spriteTable[kind][1];
                            GameScreen.drawSpriteAt(GameScreen.sprites[layer], 5, fixedOne, sx, labelY, transform, this.palette);
                        }
                    } else {
                        // Unflipped crash frames play as an animation over the middle of the
                        // cooldown.
                        drawScaled(spriteRenderer, spriteId, sx, labelY, attackDurationShort - actionCooldown, attackDurationShort - attackDurationMin);
                    }
                } else {
                    // The lean frame index is frameIndex + 5, so leans -4 to 4 give 1 to 9.
                    int frameA = frameIndex + 5;
                    // Skid marks need a turn, brake or drift and a rounded speed above 20.
                    int airFlag = (GameScreen.cameraMode < 0 && codeBits != 3 && actionPhase != 1
                            && !GameScreen.driftLeft && !GameScreen.driftRight) ? 0 : 1;
                    int flag = airFlag & (GameLoop.roundFixed(speed) > 20 ? 1 : 0);
                    if (age == 0 && flag != 0) {
                        drawSegmentEffects(8, frameA);
                    }
                    drawOverlay(sx, labelY, frameA, stg);
                    // Brake lights only show when braking or reversing and no overlay mode is on.
                    if ((actionPhase == 1 || actionPhase == 0) && GameScreen.overlayMode == 0) {
                        drawSegmentEffects(32, frameA);
                    }
                    int pop = 0;
                    if (age == 0) {
                        int limit = (trackPos >= 0 && trackPos < GameScreen.circuitLength[trackIndex])
                                ? 7 : 2;
                        // Popups spawn on hard steering on a qualifying curve, a full lean off the
                        // track, in a U-turn or finish, or while drifting.
                        boolean popCond = (leftTimer > limit && (onRightSlope() || canTurnRight()))
                                || (leftHoldTicks > limit && (onLeftSlope() || canTurnLeft()))
                                || ((frameIndex <= -3 || frameIndex >= 3)
                                        && (trackPos <= -7 || trackPos >= GameScreen.circuitLength[trackIndex] + 7
                                                || GameScreen.cameraMode >= 0 || codeBits != 0 && codeBits != 0))
                                || GameScreen.driftLeft || GameScreen.driftRight;
                        if (popCond && !GameScreen.isFinished2) {
                            pop = 4;
                            updatePopups(GameScreen.frameStep, bossDelay, 1,
                                    frameIndex != 0 || boostTimer > ropeDelay - ladderDelay);
                        }
                    }
                    // Boost phases add sparks to the effect mask.
                    if (actionPhase > 2) {
                        pop |= 2;
                    }
                    drawSegmentEffects(0x80 | pop, frameA);
                }
                // Labels shift 17 per lean frame to stay on the car, and the landing label hides
                // once 50 high.
                int spriteX = sx - frameIndex * 17;
                if ((trackKind != 15 || age <= 50) && trackKind >= 0 && !hasLabel) {
                    drawScaled(spriteRenderer, trackKind, spriteX, labelY, aiPhase, labelPalette);
                }
                GameScreen.drawTime = System.currentTimeMillis() - GameScreen.drawTime;
            }
            GameScreen.flushDraw();
            break;
        case 1:
            render(screenX, screenY, stageIndex);
            break;
        case 2:
            drawSprite(screenX, screenY, stageIndex);
            break;
        case 3:
            // In modes 9 and 18 kind2 3 is drawn temporarily as kind2 1 with the first entity's
            // vehicle and palette, then restored.
            if (GameScreen.mode == 9 || GameScreen.mode == 18) {
                // drawn like a rival, using the first racer's vehicle
                kind2 = 1;
                savedTypeId = kind;
                int savedPalette = palette;
                kind = GameScreen.entities[0].kind;
                palette = GameScreen.entities[0].palette;
                render(screenX, screenY, stageIndex);
                palette = savedPalette;
                kind = savedTypeId;
                kind2 = 3;
            } else {
                int sx = screenX;
                int sy = screenY;
                int stg = stageIndex;
                drawSprite(sx, sy, stg);
                if (state != 7) {
                    // Other modes show a health bar as a percent of 60.
                    drawHealthBar(sx, sy, effectiveBaseSpeed() * 100 / 60, stg, true);
                }
            }
            break;
        default:
            break;
        }
    }

    public final void applyBuff(int index) {
        // heroNames holds the upgrade row plus one, 0 meaning none.
        if (GameScreen.heroNames[index] > 0) {
            int row = GameScreen.heroNames[index] - 1;
            // Row values add meter and boost time and raise acceleration, steering rates, gear
            // acceleration and top speeds by percentages; e.g. 20 raises top speed 500 to 600.
            bonusHealth += GameLoop.toFixed(GameScreen.animFrames[index][row][3]);
            delay += GameScreen.animFrames[index][row][8];
            accelRate = accelRate * (GameScreen.animFrames[index][row][6] + 100) / 100;
            int pctA = GameScreen.animFrames[index][row][4];
            segmentLengths[14] = (short)(segmentLengths[14] * (pctA + 100) / 100);
            segmentLengths[15] = (short)(segmentLengths[15] * (pctA + 100) / 100);
            segmentLengths[16] = (short)((pctA + 100) * segmentLengths[16] / 100);
            int pctB = GameScreen.animFrames[index][row][5];
            for (int j = 0; j < laneLimits.length; j++) {
                laneLimits[j] = laneLimits[j] * (100 - pctB) / 100;
            }
            int pctC = GameScreen.animFrames[index][row][7];
            attackStats[attackStats.length - 1] =
                    attackStats[attackStats.length - 1] * (pctC + 100) / 100;
            baseSpeed2 = baseSpeed2 * (pctC + 100) / 100;
            boostSpeed = (pctC + 100) * boostSpeed / 100;
        }
    }

    /**
     * The speed comes from a per-event table indexed by levelIndex.
     */
    final void setNormalSpeed() {
        baseSpeed = GameScreen.groupC[GameScreen.levelIndex];
    }

    final void setFastSpeed() {
        // The fast speed comes from the groupD table for this level.
        baseSpeed = GameScreen.groupD[GameScreen.levelIndex];
    }

    final void spawn(int track, int cellYIn, int cellXIn, int laneIndex, int y) {
        alerted = false;
        // posX is the lane times beatTicks from baseY.
        posX = GameScreen.baseY + GameScreen.beatTicks * laneIndex;
        contactSide = laneIndex;
        pendingTurn = posX;
        trackIndex = track;
        // Non-kind2 1 cars start counting laps at 1.
        if (kind2 != 1) {
            loopIndex = 1;
        }
        setDirection(y);
        crashedFlag = false;
        boosting = false;
        cellY = cellYIn;
        cellX = cellXIn;
        homeY = cellX;
        lastColumn = cellY;
        // A car facing back takes its row counted from the far end.
        if (facingBack) {
            trackPos = GameScreen.segmentRemaining(trackIndex, cellY);
            posY = cellX;
        } else {
            trackPos = cellYIn;
            posY = cellX;
        }
        baseY2 =  posY;
        currentRow = trackPos;
        steerInput = false;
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
        targetLateral = frameIndex;
        // Only the player resets the shared jitter and gear and becomes active; kind2 2 gets its
        // own acceleration defaults.
        if (kind2 == 0) {
            exitLane = 0;
            wobbleTimer = gravityDelay;
            bandIndex = 0;
            active = true;
        } else if (kind2 == 2) {
            accelRate = GameLoop.toFixed(35);
            lastLaneDelta = SoundEffects.scaleBy16(80, 8);
        }
        state = -1;
        stunTimer = 0;
        atJunction = false;
        ghostType = 0;
        boosting2 = false;
        braking = false;
        counterReset = 0;
        resetAi();
        // The shared drift lean is reset here for every car that spawns.
        lastSteer = -999;
        bonusTimer = 0;
    }

    public final void setHitbox(int hitX, int unusedA, int hitY, int hitW,
            int hitH, int unusedB, boolean hitActive, int targetSpeedIn) {
        // score 1 switches advance to the stop sequence, and the hit values are stored for surface
        // labels, landing impact and moveToTarget.
        score = 1;
        hitboxX = hitX;
        hitboxY = hitY;
        fromXPos = hitW;
        cellY2 = hitH;
        keepFading = hitActive;
        targetSpeed = targetSpeedIn;
        speed = targetSpeedIn;
        actionPhase = 2;
    }

  final boolean alerted(Racer other, boolean probeOnly)
  {
    boolean collided;
    // Braking cars never collide, and inactive non-players are skipped.
    if (!braking && !other.braking)
    {
      if (!other.active && other.kind2 != 0)
      {
        collided = false;
      }
      else
      {
        hitboxActive = false;
        other.hitboxActive = false;
        // hitboxActive is reused here to mean the other car is kind2 0.
        if (other.kind2 == 0) {
          hitboxActive = true;
        }
        if (kind2 == 1 && hitboxActive)
        {
          if (this == player && GameScreen.player.contactSide > 0) {
            return false;
          }
          player = this;
        }
        int isRammer;
        if (kind2 == 1) {
          isRammer = 1;
        } else {
          isRammer = 0;
        }
        int isKind2 = kind2 == 2 ? 1 : 0;
        int isKind3;
        if (kind2 == 3) {
          isKind3 = 1;
        } else {
          isKind3 = 0;
        }
        boolean selfKnocked;
        // selfKnocked and otherKnocked decide whether each side takes damage: kind2 2 and 3 always
        // do, and kind2 1 does when touching kind2 0, or in modes 1, 9 and 18.
        if (isKind2 == 0 && isKind3 == 0 && (isRammer == 0 || !hitboxActive)) {
          selfKnocked = false;
        } else {
          selfKnocked = true;
        }
        int otherKind2 = other.kind2 == 2 ? 1 : 0;
        int otherKind3 = other.kind2 == 3 ? 1 : 0;
        int otherHeavy = otherKind2 == 0 && otherKind3 == 0 ? 0 : 1;
        int modeForced = hitboxActive && (isKind3 != 0 || GameScreen.mode == 9 || GameScreen.mode == 18) ? 1 : 0;
        int forceOther = hitboxActive && GameScreen.mode == 1 ? 1 : modeForced;
        boolean otherKnocked;
        if (otherHeavy == 0 && forceOther == 0) {
          otherKnocked = false;
        } else {
          otherKnocked = true;
        }
        // Cars more than 100 apart in height pass over each other.
        if (GameLoop.absInt(age - other.age) > 100)
        {
          collided = false;
        }
        else if (other.trackIndex != trackIndex && !probeOnly)
        {
          // both racers leave the same junction on different tracks
          if (heading == other.heading && trackPos >= GameScreen.circuitLength[trackIndex] + 8 && other.trackPos >= GameScreen.circuitLength[other.trackIndex] + 8)
          {
            // frameIndex must keep both 6 + frameIndex and 6 - frameIndex inside segmentLengths.
            // Index 12 is also read, so the array needs at least 13 entries.
            short extentBefore = segmentLengths[frameIndex + 6];
            short extentAfter = segmentLengths[6 - frameIndex];
            short bodyLength = segmentLengths[12];
            int coordX;
            int extentY;
            int coordY;
            // Each car is projected into the player's frame: its own coordinates on the player's
            // track, turned a quarter for cars on the side tracks, and zero for others.
            if (trackIndex == GameScreen.player.trackIndex)
            {
              int playerFacing = GameScreen.getSpeedBand();
              if (kind2 == 0 && facing != playerFacing)
              {
                if (playerFacing == (facing + 1) % 4)
                {
                  coordX = (GameScreen.circuitLength[trackIndex] + 10 - trackPos) * 2048 + posY;
                  coordY = -posX - segmentLengths[6 - frameIndex];
                  extentBefore = 0;
                  extentAfter = segmentLengths[12];
                  extentY = segmentLengths[frameIndex + 6] + segmentLengths[6 - frameIndex];
                }
                else
                {
                  coordX = 0;
                  extentY = bodyLength;
                  coordY = 0;
                }
                if (playerFacing == (facing + 3) % 4)
                {
                  coordX = (GameScreen.circuitLength[trackIndex] + 10 - trackPos) * -2048 - posY;
                  coordY = posX - segmentLengths[frameIndex + 6];
                  extentBefore = segmentLengths[12];
                  extentY = segmentLengths[frameIndex + 6] + segmentLengths[6 - frameIndex];
                  extentAfter = 0;
                }
              }
              else
              {
                coordX = posX;
                coordY = (GameScreen.circuitLength[trackIndex] + 10 - trackPos) * -2048 + posY;
                extentY = bodyLength;
              }
            }
            else
            {
              coordX = 0;
              extentY = bodyLength;
              coordY = 0;
            }
            if (GameScreen.decodeLzLength(GameScreen.player.heading, GameScreen.player.facing) == trackIndex)
            {
              coordX = (GameScreen.circuitLength[trackIndex] + 10 - trackPos) * -2048 + posY;
              coordY = posX - segmentLengths[6 - frameIndex];
              extentBefore = 0;
              extentAfter = segmentLengths[12];
              extentY = segmentLengths[frameIndex + 6] + segmentLengths[6 - frameIndex];
            }
            if (GameScreen.decodeLzMatch(GameScreen.player.heading, GameScreen.player.facing) == trackIndex)
            {
              coordX = (GameScreen.circuitLength[trackIndex] + 10 - trackPos) * 2048 - posY;
              coordY = -posX - segmentLengths[frameIndex + 6];
              extentBefore = segmentLengths[12];
              extentY = segmentLengths[frameIndex + 6] + segmentLengths[6 - frameIndex];
              extentAfter = 0;
            }
            if (GameScreen.decodeBits(GameScreen.player.heading, GameScreen.player.facing) == trackIndex)
            {
              coordX = posX;
              coordY = (GameScreen.circuitLength[trackIndex] + 10 - trackPos) * 2048 - posY;
            }
            short otherExtentBefore = other.segmentLengths[other.frameIndex + 6];
            short otherExtentAfter = other.segmentLengths[6 - other.frameIndex];
            short otherBodyLength = other.segmentLengths[12];
            int otherCoordX;
            int otherExtentY;
            int otherCoordY;
            if (other.trackIndex == GameScreen.player.trackIndex)
            {
              int playerFacing = GameScreen.getSpeedBand();
              if (other.kind2 == 0 && other.facing != playerFacing)
              {
                if (playerFacing == (other.facing + 1) % 4)
                {
                  otherCoordX = (GameScreen.circuitLength[other.trackIndex] + 10 - other.trackPos) * 2048 + other.posY;
                  otherCoordY = -other.posX - other.segmentLengths[6 - other.frameIndex];
                  otherExtentBefore = 0;
                  otherExtentAfter = other.segmentLengths[12];
                  otherExtentY = other.segmentLengths[other.frameIndex + 6] + other.segmentLengths[6 - other.frameIndex];
                }
                else
                {
                  otherCoordX = 0;
                  otherExtentY = otherBodyLength;
                  otherCoordY = 0;
                }
                if (playerFacing == (other.facing + 3) % 4)
                {
                  otherCoordX = (GameScreen.circuitLength[other.trackIndex] + 10 - other.trackPos) * -2048 - other.posY;
                  otherCoordY = other.posX - other.segmentLengths[other.frameIndex + 6];
                  otherExtentBefore = other.segmentLengths[12];
                  otherExtentY = other.segmentLengths[other.frameIndex + 6] + other.segmentLengths[6 - other.frameIndex];
                  otherExtentAfter = 0;
                }
              }
              else
              {
                otherCoordX = other.posX;
                otherCoordY = (GameScreen.circuitLength[other.trackIndex] + 10 - other.trackPos) * -2048 + other.posY;
                otherExtentY = otherBodyLength;
              }
            }
            else
            {
              otherCoordX = 0;
              otherExtentY = otherBodyLength;
              otherCoordY = 0;
            }
            if (GameScreen.decodeLzLength(GameScreen.player.heading, GameScreen.player.facing) == other.trackIndex)
            {
              otherCoordX = (GameScreen.circuitLength[other.trackIndex] + 10 - other.trackPos) * -2048 + other.posY;
              otherCoordY = other.posX - other.segmentLengths[6 - other.frameIndex];
              otherExtentBefore = 0;
              otherExtentAfter = other.segmentLengths[12];
              otherExtentY = other.segmentLengths[other.frameIndex + 6] + other.segmentLengths[6 - other.frameIndex];
            }
            if (GameScreen.decodeLzMatch(GameScreen.player.heading, GameScreen.player.facing) == other.trackIndex)
            {
              otherCoordX = (GameScreen.circuitLength[other.trackIndex] + 10 - other.trackPos) * 2048 - other.posY;
              otherCoordY = -other.posX - other.segmentLengths[other.frameIndex + 6];
              otherExtentBefore = other.segmentLengths[12];
              otherExtentY = other.segmentLengths[other.frameIndex + 6] + other.segmentLengths[6 - other.frameIndex];
              otherExtentAfter = 0;
            }
            if (GameScreen.decodeBits(GameScreen.player.heading, GameScreen.player.facing) == other.trackIndex)
            {
              otherCoordX = other.posX;
              otherCoordY = (GameScreen.circuitLength[other.trackIndex] + 10 - other.trackPos) * 2048 - other.posY;
            }
            // Overlap on both axes of that frame slows both cars with action 6, scaled by the
            // combined speed.
            if (coordY >= otherCoordY && coordY - otherExtentY < otherCoordY || coordY < otherCoordY && extentY + coordY > otherCoordY)
            {
              int combinedSpeed = other.speed + speed;
              if (coordX <= otherCoordX && extentAfter + coordX > otherCoordX - otherExtentBefore)
              {
                other.applyAction(6, segmentLengths[1] * combinedSpeed / 100, true);
                applyAction(6, combinedSpeed * segmentLengths[1] / 100, true);
                return true;
              }
              if (coordX > otherCoordX && otherCoordX + otherExtentAfter > coordX - extentBefore)
              {
                other.applyAction(6, segmentLengths[1] * combinedSpeed / 100, true);
                applyAction(6, combinedSpeed * segmentLengths[1] / 100, true);
                return true;
              }
            }
          }
          collided = false;
        }
        else if (other.trackIndex == trackIndex && (probeOnly || GameLoop.absInt(cellY - other.cellY) <= 1))
        {
          // both racers are on the same track
          short length = segmentLengths[12];
          short otherLength = other.segmentLengths[12];
          int gap = other.distanceTo(this);
          int lateral = packPosition(other.lastColumn, other.homeY, lastColumn, homeY);
          int offset = -(other.facingBack ? -lateral : lateral);
          // A probe only looks up to 6144 ahead, and counts cars behind it by shifting them 6144.
          if (probeOnly && ((gap > 0 || gap < -6144) && facing == other.facing || (gap < 0 || gap > 6144) && facing != other.facing))
          {
            collided = false;
          }
          else
          {
            if (probeOnly && (gap < 0 && facing == other.facing || gap > 0 && facing != other.facing))
            {
              if (gap < 0) {
                gap += 6144;
              } else {
                gap -= 6144;
              }
            }
            int speedDiff = GameLoop.absInt(other.speed - speed);
            // A car just ahead and overlapping sideways gets side pushes on both cars; the one
            // that started left is pushed the other way.
            if (offset >= 0 && offset - otherLength < 0 && gap - otherLength < 0)
            {
              if (comesBefore(other))
              {
                if (!probeOnly)
                {
                  if (pendingTurn < other.pendingTurn)
                  {
                    other.applyAction(1, segmentLengths[1] * speedDiff / 100, otherKnocked);
                    applyAction(2, other.segmentLengths[1] * speedDiff / 100, selfKnocked);
                  }
                  else
                  {
                    other.applyAction(2, segmentLengths[1] * speedDiff / 100, otherKnocked);
                    applyAction(1, other.segmentLengths[1] * speedDiff / 100, selfKnocked);
                  }
                  markInteraction(this, other);
                  // Mode 7 ends the race when a kind2 1 racer lands a hit on a kind2 0 one. The
                  // isFinished2 check keeps a second hit from overwriting the saved
                  // altLevelValue.
                  if (GameScreen.mode == 7 && !GameScreen.isFinished2 && hitboxActive && isRammer != 0)
                  {
                    GameScreen.endFlag = true;
                    GameScreen.isFinished2 = true;
                    GameScreen.altLevelValue = GameScreen.eventCode;
                    GameScreen.eventCode = 4;
                  }
                }
                return true;
              }
            }
            else if (offset >= 0 && gap - otherLength < 0 && comesBefore(other))
            {
              if (!probeOnly)
              {
                // head-on contact
                if (facing == (other.facing + 2) % 4)
                {
                  int combinedSpeed = other.speed + speed;
                  // The overlap depth is passed to advance2 before the actions are applied.
                  advance2(otherLength - gap);
                  other.applyAction(8, segmentLengths[1] * combinedSpeed / 100, otherKnocked);
                  applyAction(8, combinedSpeed * other.segmentLengths[1] / 100, selfKnocked);
                  markInteraction(this, other);
                  return true;
                }
                advance2(otherLength - gap);
                other.applyAction(6, segmentLengths[1] * speedDiff / 100, otherKnocked);
                applyAction(3, other.segmentLengths[1] * speedDiff / 100, selfKnocked);
                markInteraction(this, other);
                if (GameScreen.mode == 7 && !GameScreen.isFinished2 && hitboxActive && isRammer != 0)
                {
                  GameScreen.endFlag = true;
                  GameScreen.isFinished2 = true;
                  GameScreen.altLevelValue = GameScreen.eventCode;
                  GameScreen.eventCode = 4;
                }
              }
              return true;
            }
            // The cases for a car behind mirror these, with this car taking action 6 and the other
            // action 3.
            if (offset <= 0 && offset > -length && gap > -length)
            {
              if (comesBefore(other))
              {
                if (!probeOnly)
                {
                  if (pendingTurn < other.pendingTurn)
                  {
                    other.applyAction(1, segmentLengths[1] * speedDiff / 100, otherKnocked);
                    applyAction(2, other.segmentLengths[1] * speedDiff / 100, selfKnocked);
                  }
                  else
                  {
                    other.applyAction(2, segmentLengths[1] * speedDiff / 100, otherKnocked);
                    applyAction(1, other.segmentLengths[1] * speedDiff / 100, selfKnocked);
                  }
                  markInteraction(this, other);
                  if (GameScreen.mode == 7 && !GameScreen.isFinished2 && hitboxActive && isRammer != 0)
                  {
                    GameScreen.endFlag = true;
                    GameScreen.isFinished2 = true;
                    GameScreen.altLevelValue = GameScreen.eventCode;
                    GameScreen.eventCode = 4;
                  }
                }
                return true;
              }
            }
            else if (offset <= 0 && gap > -length && comesBefore(other))
            {
              if (!probeOnly)
              {
                advance2(-gap - length);
                other.applyAction(3, segmentLengths[1] * speedDiff / 100, otherKnocked);
                applyAction(6, other.segmentLengths[1] * speedDiff / 100, selfKnocked);
                markInteraction(this, other);
                if (GameScreen.mode == 7 && !GameScreen.isFinished2 && hitboxActive && isRammer != 0)
                {
                  GameScreen.endFlag = true;
                  GameScreen.isFinished2 = true;
                  GameScreen.altLevelValue = GameScreen.eventCode;
                  GameScreen.eventCode = 4;
                }
              }
              return true;
            }
            // No contact found, so the player flag used above is cleared.
            hitboxActive = false;
            collided = false;
          }
        }
        else
        {
          collided = false;
        }
      }
    }
    else
    {
      collided = false;
    }
    return collided;
  }
  
  public final boolean moveToTarget()
  {
    // posX moves half the remaining way to the target each call, e.g. 400 away becomes 200.
    if (posX != gravity) {
      posX += gravity - posX >> 1;
    }
    if (trackIndex == fromXPos)
    {
      // At the target row it snaps to the target position and, when the direction matches, stops
      // and returns true.
      if (trackPos == cellY2)
      {
        posX = gravity;
        posY = stunTimer;
        if (facingBack == keepFading && GameScreen.cameraMode < 0)
        {
          targetSpeed = 0;
          speed = 0;
          return true;
        }
        // A mismatched direction starts the turn camera and mirrors the target row for the new
        // direction.
        if (GameScreen.cameraMode < 0)
        {
          GameScreen.cameraDirty = true;
          GameScreen.inTunnel = true;
          cellY2 = GameScreen.segmentRemaining(fromXPos, cellY2);
        }
      }
      else if (trackPos > cellY2 && GameScreen.cameraMode < 0)
      {
        trackPos = cellY2;
      }
    }
    else if (trackPos == GameScreen.circuitLength[trackIndex] + 10 - 1)
    {
      // about to leave the track: turn the camera towards the next one
      int turn = getOrientationExit(heading, fromXPos);
      if (turn == (facing + 3) % 4) {
        GameScreen.cameraOffset = 257;
      } else if (turn == (facing + 1) % 4) {
        GameScreen.cameraOffset = -257;
      }
    }
    return false;
  }
  
  final void updateCheckpoint()
  {
    if (!GameScreen.isFinished2)
    {
      int count = GameScreen.cellXs[GameScreen.levelIndex].length;
      if (GameScreen.player.exitIndex < count)
      {
        // A car past its last checkpoint coasts at target 100, or stops when below 300, except in
        // modes 9 and 18.
        if (exitIndex >= count)
        {
          if (GameScreen.mode != 9 && GameScreen.mode != 18)
          {
            baseSpeed2 = 1;
            targetSpeed = 100;
            delay = 0;
            if (speed < 300) {
              targetSpeed = 0;
            }
          }
        }
        else if (trackIndex == GameScreen.cellXs[GameScreen.levelIndex][exitIndex] && cellY == GameScreen.cellYs[GameScreen.levelIndex][exitIndex])
        {
          exitIndex++;
          // loopIndex counts wraps. Once it reaches levelLapCounts, exitIndex stays at the end, and
          // the next call takes the finish branch.
          if (exitIndex >= GameScreen.cellYs[GameScreen.levelIndex].length && loopIndex < GameScreen.levelLapCounts[GameScreen.levelIndex] && GameScreen.levelLapCounts[GameScreen.levelIndex] > 1)
          {
            exitIndex = 0;
            loopIndex++;
            // In mode 8, every altPower + 1 wraps removes this racer and lowers altPower.
            // For example, with 2 it goes out on the third wrap.
            if (GameScreen.mode == 8 && ++GameScreen.comboCount == GameScreen.altPower + 1 && !GameScreen.isFinished2)
            {
              active = false;
              GameScreen.altPower--;
              GameScreen.comboCount = 0;
            }
          }
        }
      }
    }
  }
  
  final void release()
  {
    // After this call segmentLengths is null, so the racer must not be updated or drawn again.
    segmentLengths = null;
    GameLoop.collectGarbage();
  }
  
  final void tick(int delta)
  {
    if (active)
    {
      GameScreen.updateActorPosition(this);
      // A hit turns the traffic car into state 3 when crashed or 2 when only pushed.
      if (hitThisFrame)
      {
        if (drifting) {
          state = 3;
        } else {
          state = 2;
        }
        hitThisFrame = false;
      }
      advanceAnimation(delta);
      switch (state)
      {
      case 1: 
        // The window runs from circuitLength + 5 to circuitLength + 8. A racer turning against
        // the hint rule slows by creepSpeed, and it is stopped by the last cell of that window.
        if (this.trackPos >= GameScreen.circuitLength[trackIndex] + 5 && this.trackPos <= GameScreen.circuitLength[trackIndex] + 10 - 2)
        {
          if (GameScreen.mirrored && (facing == GameScreen.player.facing % 4 || facing == (GameScreen.player.facing + 2) % 4)
              || !GameScreen.mirrored && (facing == (GameScreen.player.facing + 1) % 4 || facing == (GameScreen.player.facing + 3) % 4))
          {
            speed -= GameConstants.creepSpeed;
            if (speed <= GameConstants.creepSpeed || this.trackPos == GameScreen.circuitLength[trackIndex] + 10 - 2) {
              speed = 0;
            }
            targetSpeed = speed;
          }
          else if (targetSpeed < GameConstants.runSpeed)
          {
            targetSpeed = GameConstants.runSpeed;
          }
          int margin = segmentLengths[6] << 1;
          if (this.posX > surfaceY() - margin) {
            this.posX = surfaceY() - margin;
          } else if (this.posX < getTrackX() + margin) {
            this.posX = margin + getTrackX();
          }
        }
        updateJunction();
        break;
      // A pushed car swerves toward the edge away from the player, up to 300 past it, and slows by
      // creepSpeed per frame.
      case 2: 
        if (speed > 0)
        {
          // swerve away from the player's side
          int step = GameLoop.roundFixed(((GameScreen.player.posX - this.posX < 0 ? surfaceY() + 300 : getTrackX() - 300) - this.posX)
              * GameLoop.minInt(GameLoop.maxInt(delta << 2, 0), GameLoop.FIXED_ONE)) + 0;
          int current = this.posX;
          this.posX = GameLoop.roundFixed(step * delta) + current;
          if (targetSpeed >= GameConstants.creepSpeed) {
            targetSpeed -= GameConstants.creepSpeed;
          } else {
            targetSpeed = 0;
          }
          updateJunction();
        }
        break;
      // State 3 starts the crash once and runs its first step in the same frame.
      case 3: 
        startMode(false, true, false);
        state = 4;
        // falls through
      case 4: 
        if (updatePhase(delta)) {
          state = 5;
        }
        break;
      // After the crash the car disappears once its jump has landed.
      case 5: 
        if (brakeFrame == 0) {
          active = false;
        }
        break;
      default: 
        break;
      }
      // Physics runs for every active traffic car whatever its state.
      updatePhysics(delta);
      int gap = GameScreen.player.distanceTo(this);
      // kind2 2 traffic more than 31220 from the player is removed.
      if (kind2 == 2 && (gap < -31220 || gap > 31220)) {
        active = false;
      }
      // The boss is checked for contact when it faces the other way or is ahead on the player's
      // track.
      if (GameScreen.boss != null && GameScreen.boss.active && (GameScreen.boss.facingBack != GameScreen.player.facingBack || GameScreen.boss.trackIndex == GameScreen.player.trackIndex && GameScreen.boss.trackPos >= GameScreen.player.trackPos)) {
        alerted(GameScreen.boss, false);
      }
      // Contact with AI cars is only checked for traffic between one body length and 30720 ahead
      // of the player.
      if (gap >= GameScreen.player.segmentLengths[12] && gap <= 30720) {
        for (int n = 0; n < GameScreen.aiCarCount; n++) {
          if (GameScreen.actors[n] != null) {
            alerted(GameScreen.actors[n], false);
          }
        }
      }
      if (state < 3)
      {
        // player close behind within this car's width: slipstream
        short left = segmentLengths[6];
        short right = segmentLengths[6];
        int minX = this.posX - left;
        int maxX = right + this.posX;
        int behind = GameScreen.player.distanceTo(this);
        boolean wasDrafting = GameScreen.player.alerted;
        // Slipstream needs the player within 6144 and inside this car's width on both sides,
        // faster than toFixed(2) * 10 / 36. clockMsC is stamped only when drafting starts.
        if (behind >= 0 && behind <= 6144 && GameScreen.player.posX >= minX && GameScreen.player.posX <= maxX && GameScreen.player.speed > GameLoop.toFixed(2) * 10 / 36)
        {
          GameScreen.player.alerted = true;
          if (!wasDrafting) {
            GameScreen.clockMsC = GameLoop.elapsedMs;
          }
        }
      }
    }
    else if (GameScreen.timerRunning && (GameScreen.circuitIndex -= delta) <= 0)
    {
      // respawn this car as traffic near the player
      GameScreen.circuitIndex = Timings.delayD;
      // The flag alternates on each respawn, so traffic alternates between the player's direction
      // and the opposite one.
      boolean mirrored = GameScreen.needsRedraw;
      GameScreen.needsRedraw = !GameScreen.needsRedraw;
      if (!GameScreen.isSegmentMarked(GameScreen.player.trackIndex))
      {
        // A random palette from the sheet, with different ranges for sheets 15 and 16; errors from
        // the lookup are swallowed.
        int spriteId = GameScreen.spriteTable[kind][1];
        try
        {
          if (spriteId == 15) {
            palette = GameLoop.randomInRange(2, GameScreen.sprites[spriteId].paletteCount - 5);
          } else if (spriteId == 16) {
            palette = GameLoop.randomInRange(1, GameScreen.sprites[spriteId].paletteCount - 3);
          } else {
            palette = GameLoop.randomInRange(0, GameScreen.sprites[spriteId].paletteCount - 3);
          }
        }
        catch (Exception e) {}
        trackIndex = GameScreen.player.trackIndex;
        if (!mirrored) {
          facing = GameScreen.player.facing;
        } else {
          facing = (GameScreen.player.facing + 2) % 4;
        }
        // The respawn is ten rows ahead of the player in travel direction.
        cellY = GameScreen.player.cellY;
        if (GameScreen.player.facingBack) {
          cellY -= 10;
        } else {
          cellY += 10;
        }
        cellX = GameScreen.player.cellX;
        // Near the end of the player's track the car appears on another track leaving the junction
        // the player approaches, or not at all in the last three rows.
        if (GameScreen.player.trackPos >= GameScreen.circuitLength[GameScreen.player.trackIndex] - 10 + 3 && GameScreen.player.trackPos <= GameScreen.circuitLength[GameScreen.player.trackIndex] + 10 + 1)
        {
          if (GameScreen.player.trackPos >= GameScreen.circuitLength[GameScreen.player.trackIndex] + 7) {
            return;
          }
          // player is near the end of the track: pick another track at the junction
          int dir = GameLoop.randomInRange(0, 4);
          for (int tries = 0; tries < 4; tries++)
          {
            trackIndex = GameScreen.laneTable[GameScreen.player.heading][dir];
            if (trackIndex != GameScreen.player.trackIndex && trackIndex != 255 && !GameScreen.isPassable(GameScreen.player.heading, dir)) {
              break;
            }
            dir++;
            dir %= 4;
            if (trackIndex == 255) {
              return;
            }
          }
          if (GameScreen.edgeIdsA[trackIndex] == GameScreen.player.heading) {
            cellY = -5;
          } else {
            cellY = GameScreen.circuitLength[trackIndex] + 10 - 5;
          }
          dir += 2;
          setDirection(dir % 4);
        }
        spawn(trackIndex, cellY, cellX, 2, facing);
        int spread;
        int laneSeed;
        if (mirrored)
        {
          spread = GameScreen.laneCount - GameScreen.activeChannelCount;
          laneSeed = ~GameScreen.channelMask;
        }
        else
        {
          spread = GameScreen.activeChannelCount;
          laneSeed = GameScreen.channelMask;
        }
        // roll picks a speed from runSpeed down to slowSpeed, e.g. the largest roll gives
        // slowSpeed, and the same roll picks the lane.
        int roll = GameLoop.randomInRange(1, spread + 1);
        speed = GameConstants.runSpeed - (GameConstants.runSpeed - GameConstants.slowSpeed) * roll / spread;
        targetSpeed = speed;
        int lane = lapIndex = pickLane(laneSeed, roll, this.trackPos);
        lastTile = -1;
        int laneBase = GameScreen.baseY;
        this.posX = lane * GameScreen.beatTicks + laneBase;
        pendingTurn = this.posX;
        state = 1;
        segmentLengths[1] = 100;
        active = true;
        baseSpeed = 40;
      }
    }
  }

    final void advance2(int idx) {
        // Movement is frozen during a U-turn.
        if (GameScreen.cameraMode < 0) {
            int v;
            if (trackPos < 0 || trackPos >= GameScreen.circuitLength[trackIndex] || GameScreen.cameraMode >= 0) {
                // Forward distance is idx times the sine lookup of the heading against the row's
                // curve; off the playable rows the curve is left out.
                v = GameLoop.roundFixed(GameLoop.sinTableLookup(-accel) * idx);
            } else {
                v = GameLoop.roundFixed(GameLoop.sinTableLookup(
                        -accel + GameScreen.dataBytes[GameScreen.circuitStart[trackIndex] + trackPos]) * idx);
            }
            // A backward move below row -10 is refused and leaves the position unchanged.
            if (posY + v < 0 && trackPos - 1 < -10) {
                return;
            }
            posY += v;
            if (kind2 == 0) {
                GameScreen.addStat(6, GameLoop.absInt(v));
            }
            // Each 2048 units of posY moves one row; the player adds the row's curve to baseAngle
            // and its slope to altitude, and subtracts them going back, so these totals follow the
            // rows crossed.
            while (posY >= 2048) {
                if ((kind2 == 0) && trackPos >= 0 && (trackPos < GameScreen.circuitLength[trackIndex])) {
                    if (GameScreen.cameraMode < 0) {
                        GameScreen.baseAngle += GameScreen.dataBytes[GameScreen.circuitStart[trackIndex] + trackPos];
                    }
                    GameScreen.altitude += GameScreen.floorData[GameScreen.circuitStart[trackIndex] + trackPos];
                }
                posY -= 2048;
                trackPos++;
            }
            while (posY < 0) {
                if (trackPos - 1 < -10) {
                    return;
                }
                posY += 2048;
                trackPos--;
                if ((kind2 == 0) && trackPos >= 0 && (trackPos < GameScreen.circuitLength[trackIndex])) {
                    if (GameScreen.cameraMode < 0) {
                        GameScreen.baseAngle -= GameScreen.dataBytes[GameScreen.circuitStart[trackIndex] + trackPos];
                    }
                    GameScreen.altitude -= GameScreen.floorData[GameScreen.circuitStart[trackIndex] + trackPos];
                }
            }
            finished = false;
            // d is the exit of the heading tile for this track, turned a half turn once on the
            // track; N is the heading used to test sides.
            int d = (getOrientationExit(heading, trackIndex) + (trackPos >= 0 ? 2 : 0)) % 4;
            // The player uses the camera steer angle or, in a U-turn, the angle of d; other cars
            // use 512 - facing * 512.
            int N = ((kind2 == 0) ? ((GameScreen.cameraMode < 0) ? GameScreen.steerAngle : (((d - 1) * (-512))))
                    : 512 - (facing << 9));
            boolean[] G = blockedDirs;
            for (int ei = 0; ei < 4; ei++) {
                G[ei] = false;
                if (GameScreen.canPass(heading, ei)) {
                    G[ei] = true;
                }
            }
            int se = (facing + 3) % 4;
            int ne = (facing + 1) % 4;
            // stop at the far end of the segment unless a side exit is open
            if (speed >= 0 && trackPos > (GameScreen.circuitLength[trackIndex] + 10) - 1
                    && ((GameScreen.laneTable[heading][0] == 255 || G[0]) && N > 256 && N <= 768
                    || (GameScreen.laneTable[heading][1] == 255 || G[1]) && N > -256 && N <= 256
                    || (GameScreen.laneTable[heading][2] == 255 || G[2]) && N > -768 && N <= -256
                    || (GameScreen.laneTable[heading][3] == 255 || G[3])
                    && (N > -1280 && N <= -768 || N > 768 && N <= 1280))) {
                // Beyond the last row the car returns to it at 1536; the player may turn 270
                // toward an open side exit when camOffset leans that way, otherwise it stops with
                // finished set.
                if (trackPos > GameScreen.circuitLength[trackIndex] + 10) {
                    posY = 1536;
                    trackPos -= trackPos - (GameScreen.circuitLength[trackIndex] + 10);
                    currentRow = trackPos;
                    if (kind2 == 0 && GameScreen.laneTable[heading][se] != 255 && !G[se] && GameScreen.camOffset
                            > 60 && GameScreen.camOffset < 270) {
                        angleA = angleA + 270;
                        angleB = angleB + 270;
                        GameScreen.camOffset = GameScreen.camOffset + 270;
                    } else if (kind2 == 0 && GameScreen.laneTable[heading][ne] != 255 && !G[ne]
                            && GameScreen.camOffset < -60 && GameScreen.camOffset > -270) {
                        angleA = angleA - 270;
                        angleB = angleB - 270;
                        GameScreen.camOffset
                                = GameScreen.camOffset - 270;
                    } else {
                        finished = true;
                        speed = 0;
                    }
                } else if (posY > 1536) {
                    posY = 1536;
                    if (atJunction && (kind2 != 0)) {
                        trackPos--;
                        currentRow = trackPos;
                    }
                    if (kind2 == 0 && GameScreen.laneTable[heading][se] != 255 && !G[se] && GameScreen.camOffset
                            > 60 && GameScreen.camOffset < 270) {
                        angleA = angleA + 270;
                        angleB = angleB + 270;
                        GameScreen.camOffset = GameScreen.camOffset + 270;
                    } else if (kind2 == 0 && GameScreen.laneTable[heading][ne] != 255 && !G[ne]
                            && GameScreen.camOffset < -60 && GameScreen.camOffset > -270) {
                        angleA = angleA - 270;
                        angleB = angleB - 270;
                        GameScreen.camOffset
                                = GameScreen.camOffset - 270;
                    } else {
                        finished = true;
                        speed = 0;
                    }
                }
            }
            // stop at the near end when reversing into a closed side
            if (speed < 0 && (trackPos < -10 || trackPos == (GameScreen.circuitLength[trackIndex] + 10) - 1
                    || trackPos == (GameScreen.circuitLength[trackIndex] + 10) - 2)
                    && (N > 256 && N <= 768 && (GameScreen.laneTable[GameScreen.currentCell][2] == 255 || G[2])
                    || N > -256 && N <= 256
                    && (GameScreen.laneTable[GameScreen.currentCell][3] == 255 || G[3])
                    || N > -768 && N <= -256
                    && (GameScreen.laneTable[GameScreen.currentCell][0] == 255 || G[0])
                    || (N > -1280 && N <= -768 || N > 768 && N <= 1280)
                    && (GameScreen.laneTable[GameScreen.currentCell][1] == 255 || G[1]))) {
                // Reversing past row -11 is pulled back to -11 and stopped; reversing into a
                // closed side near the end steps onto the last row and stops.
                if (trackPos < -11) {
                    trackPos -= trackPos - -11;
                    currentRow = trackPos;
                    posY = 512;
                    speed = 0;
                } else if (trackPos == (GameScreen.circuitLength[trackIndex] + 10) - 2) {
                    trackPos++;
                    currentRow = trackPos;
                    posY = 512;
                    speed = 0;
                } else if (posY < 512) {
                    posY = 512;
                    speed = 0;
                }
            }
            if (kind2 == 0 && GameScreen.cameraMode < 0) {
                if (crashedFlag && currentRow != trackPos && trackPos >= -6
                        && trackPos < GameScreen.circuitLength[trackIndex] + 6) {
                    crashedFlag = false;
                }
                // Crossing the middle row refreshes the route.
                if ((currentRow != trackPos)
                        && trackPos == GameScreen.circuitLength[trackIndex] >> 1) {
                    GameScreen.updateRoute();
                }
                if (trackPos >= 0 && (trackPos < GameScreen.circuitLength[trackIndex])) {
                    // After a junction the first row past 0 redraws the next tile and rebases
                    // every heading to baseAngle 0.
                    if (trackPos >= 1 && (GameScreen.braking)) {
                        byte p;
                        if (facingBack) {
                            p = GameScreen.edgeIdsA[trackIndex];
                        } else {
                            p = GameScreen.backTiles[trackIndex];
                        }
                        if (GameScreen.currentCell != p) {
                            GameScreen.clearMarkers();
                            GameScreen.drawCell(p, true);
                            GameScreen.frameCount3 = GameScreen.decodeBit(GameScreen.frameCount3 - GameScreen.baseAngle);
                            GameScreen.currentSprite = GameScreen.decodeBit(GameScreen.currentSprite - GameScreen.baseAngle);
                            angleA = GameScreen.decodeBit(angleA - GameScreen.baseAngle);
                            angleB = GameScreen.decodeBit(angleB - GameScreen.baseAngle);
                            GameScreen.baseAngle = 0;
                            GameScreen.sideSwapped = false;
                            GameScreen.braking = false;
                        }
                    }
                } else {
                    int endRow = GameScreen.circuitLength[trackIndex] + 10;
                    if (!GameScreen.sideSwapped) {
                        // swap to the other side of the road at the segment edge
                        if (GameScreen.camOffset > 256) {
                            angleA -= 512;
                            angleB -= 512;
                            GameScreen.frameCount3 -= 512;
                            int edge = trackPos < 0 ? -10 : endRow;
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
                            GameScreen.sideSwapped = true;
                            crashedFlag = true;
                            clearBoostFlags();
                            GameScreen.hintIndex &= ~0x800;
                            GameScreen.blockedMask = 0;
                        } else if (GameScreen.camOffset < -256) {
                            angleA += 512;
                            angleB += 512;
                            GameScreen.frameCount3 += 512;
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
                            GameScreen.sideSwapped = true;
                            crashedFlag = true;
                            clearBoostFlags();
                            GameScreen.hintIndex &= ~0x800;
                            GameScreen.blockedMask = 0;
                        }
                    }
                    int exit;
                    // Running off the far padded end jumps to row -8 of the next pass.
                    if (trackPos > GameScreen.circuitLength[trackIndex] + 11) {
                        trackPos = -8;
                        currentRow = -9;
                        exit = 0;
                    } else if (trackPos <= -11) {
                        if (GameScreen.steerAngle > 256 && GameScreen.steerAngle <= 768) {
                            facingBack = true;
                            exit = 2;
                        } else if (GameScreen.steerAngle > -256 && GameScreen.steerAngle <= 256) {
                            exit = 3;
                            facingBack = false;
                        } else if (GameScreen.steerAngle > -768 && GameScreen.steerAngle <= -256) {
                            facingBack = false;
                            exit = 0;
                        } else if (GameScreen.steerAngle > -1280 && GameScreen.steerAngle <= -768
                                || GameScreen.steerAngle > 768 && GameScreen.steerAngle <= 1280) {
                            facingBack = true;
                            exit = 1;
                        } else {
                            exit = 0;
                        }
                        if (GameScreen.laneTable[GameScreen.currentCell][exit] != 255) {
                            facing = (exit + 2) % 4;
                            int e = GameScreen.laneTable[GameScreen.currentCell][exit];
                            if (e != trackIndex) {
                                trackIndex = e;
                                crashedFlag = true;
                                clearBoostFlags();
                                if (trackPos < 0) {
                                    // A negative row is mapped to the new track's far end, e.g.
                                    // -12 on length 30 becomes 38.
                                    trackPos = GameScreen.circuitLength[trackIndex] + 20 + trackPos;
                                    if (speed > 0) {
                                        currentRow = trackPos - 1;
                                    } else {
                                        currentRow = trackPos + 1;
                                    }
                                }
                                GameScreen.clearMarkers();
                                GameScreen.drawCell(GameScreen.currentCell, false);
                            }
                        }
                    } else {
                        exit = 0;
                    }
                    // On the near padded rows the car enters the track its steer sector points at,
                    // mirroring the new track when its stored direction differs from facingBack.
                    if (trackPos < 0) {
                        if (speed < 0) {
                            byte p;
                            if (facingBack) {
                                p = GameScreen.backTiles[trackIndex];
                            } else {
                                p = GameScreen.edgeIdsA[trackIndex];
                            }
                            if (p != GameScreen.currentCell) {
                                GameScreen.junctionState = 0;
                                GameScreen.clearMarkers();
                                GameScreen.drawCell(p, false);
                            }
                        }
                        if (GameScreen.steerAngle > 256 && GameScreen.steerAngle <= 768) {
                            facingBack = true;
                            exit = 0;
                        } else if (GameScreen.steerAngle > -256 && GameScreen.steerAngle <= 256) {
                            facingBack = false;
                            exit = 1;
                        } else if (GameScreen.steerAngle > -768 && GameScreen.steerAngle <= -256) {
                            facingBack = false;
                            exit = 2;
                        } else if (GameScreen.steerAngle > -1280 && GameScreen.steerAngle <= -768
                                || GameScreen.steerAngle > 768 && GameScreen.steerAngle <= 1280) {
                            exit = 3;
                            facingBack = true;
                        }
                        if (GameScreen.laneTable[GameScreen.currentCell][exit] != 255) {
                            GameScreen.braking = true;
                            facing = exit;
                            int e = GameScreen.laneTable[GameScreen.currentCell][exit];
                            if (e != trackIndex) {
                                trackIndex = e;
                                crashedFlag = true;
                                clearBoostFlags();
                                if (facingBack != GameScreen.enabledFlags[trackIndex]) {
                                    mirrorRoute();
                                }
                                GameScreen.computeCumulativeCurves(trackIndex);
                                GameScreen.clearMarkers();
                                GameScreen.drawCell(GameScreen.currentCell, false);
                            }
                        }
                    }
                }
            }
            int junctionRow = GameScreen.circuitLength[trackIndex] + 10;
            // AI cars cross a junction once past its last row straight, or once far enough
            // sideways for a side exit.
            if (trackPos >= GameScreen.circuitLength[trackIndex] && atJunction) {
                boolean crossed;
                if (trackPos > junctionRow && chosenExit == facing) {
                    posY %= 2048;
                    if (chosenExit != GameScreen.player.facing && chosenExit != (GameScreen.player.facing + 2) % 4) {
                        this.posX = -this.posX;
                    }
                    crossed = true;
                } else {
                    crossed = false;
                }
                if (chosenExit == (facing + 3) % 4 && (this.posX < -2048 && facing == GameScreen.player.facing
                        || this.posX > 2048 && facing != GameScreen.player.facing)) {
                    angleA -= 512;
                    angleB -= 512;
                    // The sideways offset becomes rows into the new track and the distance past
                    // the junction becomes posX.
                    int c = (trackPos - junctionRow << 11) + posY;
                    int b = -this.posX;
                    trackPos = b / 2048 + junctionRow;
                    posY = GameLoop.absInt(b % 2048);
                    this.posX = c;
                    if (chosenExit == (GameScreen.player.facing + 2) % 4) {
                        this.posX = -this.posX;
                    }
                    crossed = true;
                }
                if (chosenExit == (facing + 1) % 4 && (this.posX > 2048 && facing == GameScreen.player.facing
                        || this.posX < -2048 && facing != GameScreen.player.facing)) {
                    angleA += 512;
                    angleB += 512;
                    int c = -((trackPos - junctionRow << 11) + posY);
                    int b = this.posX;
                    trackPos = junctionRow + b / 2048;
                    posY = GameLoop.absInt(b % 2048);
                    this.posX = c;
                    if (chosenExit == (GameScreen.player.facing + 2) % 4) {
                        this.posX = -this.posX;
                    }
                    crossed = true;
                }
                // Crossing into a connected exit makes it the new track, facing the exit, starting
                // at row -9.
                if (crossed && GameScreen.laneTable[heading][chosenExit] != 255) {
                    facing = chosenExit;
                    if (facing != 1 && facing != 2) {
                        facingBack = true;
                    } else {
                        facingBack = false;
                    }
                    trackIndex = GameScreen.laneTable[heading][chosenExit];
                    atJunction = false;
                    if (kind2 != 1) {
                        setLane(facing);
                    }
                    trackPos = -9;
                    currentRow = trackPos - 1;
                }
            } else if (trackPos == 0) {
                // heading is refreshed when the car reaches row 0.
                heading = facingBack ? (int) GameScreen.edgeIdsA[trackIndex]
                        : (int) GameScreen.backTiles[trackIndex];
            }
            if (facingBack) {
                cellX = GameScreen.mirrorAngle(posY);
                cellY = GameScreen.segmentRemaining(trackIndex, trackPos);
                homeY = GameScreen.mirrorAngle(baseY2);
                lastColumn = GameScreen.segmentRemaining(trackIndex, currentRow);
            } else {
                cellX = posY;
                cellY = trackPos;
                homeY = baseY2;
                lastColumn = currentRow;
            }
            if (routeTiles != null && routeTiles.length > 0) {
                // The route cursor moves when the car is on the next listed track, and ghostGap
                // sums the rows left on the current and later tracks.
                if (trackIndex != routeTiles[this.routeIndex]
                        && this.routeIndex < (routeTiles.length - 1)
                        && trackIndex == routeTiles[this.routeIndex + 1]) {
                    this.routeIndex++;
                }
                for (int i = this.routeIndex; i < routeTiles.length; i++) {
                    int ei = routeTiles[i];
                    if (i == this.routeIndex) {
                        this.ghostGap = GameScreen.circuitLength[ei] + 10 - trackPos;
                    } else {
                        this.ghostGap = GameScreen.circuitLength[ei] + 20 + this.ghostGap;
                    }
                }
            }
        }
    }

    public final void clearEventFlags() {
        currentDistance = 0;
    }

    final int distanceTo(Racer other) {
        int result;
        if (this.trackIndex == other.trackIndex) {
            // On one track the result is positive when the other car is ahead in this car's
            // direction, e.g. rows 3 and 5 facing forward give 4096.
            int p = packPosition(cellY, cellX, other.cellY, other.cellX);
            result = -(facingBack ? -p : p);
        } else {
            int otherTrack = other.trackIndex;
            int ownTrack = this.trackIndex;
            // cell shared by both tracks, or -1
            byte shared;
            // Across tracks the result goes through an end tile both tracks share; with none it is
            // Integer.MAX_VALUE.
            if (GameScreen.edgeIdsA[otherTrack] != GameScreen.edgeIdsA[ownTrack]
                    && GameScreen.edgeIdsA[otherTrack] != GameScreen.backTiles[ownTrack]) {
                if (GameScreen.backTiles[otherTrack] != GameScreen.backTiles[ownTrack]
                        && GameScreen.backTiles[otherTrack] != GameScreen.edgeIdsA[ownTrack]) {
                    shared = -1;
                } else {
                    shared = GameScreen.backTiles[otherTrack];
                }
            } else {
                shared = GameScreen.edgeIdsA[otherTrack];
            }
            if (shared == -1) {
                result = Integer.MAX_VALUE;
            } else {
                int p;
                if (shared == GameScreen.edgeIdsA[this.trackIndex]) {
                    p = packPosition(-10, 0, cellY, cellX);
                } else if (shared == GameScreen.backTiles[this.trackIndex]) {
                    p = packPosition(cellY, cellX, GameScreen.circuitLength[this.trackIndex] + 10, 0);
                } else {
                    p = 0;
                }
                int p1;
                if (shared == GameScreen.edgeIdsA[other.trackIndex]) {
                    p1 = packPosition(-10, 0, other.cellY, other.cellX);
                } else if (shared == GameScreen.backTiles[other.trackIndex]) {
                    p1 = packPosition(other.cellY, other.cellX, GameScreen.circuitLength[other.trackIndex] + 10, 0);
                } else {
                    p1 = 0;
                }
                // The distances to the shared tile add up; the sign depends on whether this car
                // drives toward that tile.
                result = GameScreen.laneTable[shared][(facing + 2) % 4] == this.trackIndex
                        ? cellY != -11 && cellY != -12 ? GameLoop.absInt(p) + GameLoop.absInt(p1)
                                : GameLoop.absInt(p1) - GameLoop.absInt(p)
                        : -GameLoop.absInt(p) - GameLoop.absInt(p1);
            }
        }
        return result;
    }

    final int pickLane(int laneMask, int skip, int row) {
        int clamped;
        // The row is clamped into the playable range for the margin lookup only.
        if (row < 0) {
            clamped = 0;
        } else {
            clamped = row;
        }
        if (row > GameScreen.circuitLength[trackIndex] - 1) {
            clamped = GameScreen.circuitLength[trackIndex] - 1;
        }
        // columnData holds the blocked lane count on the left side in bits 2-3 and on the right
        // side in bits 4-5 (0..3 each). The row is clamped only for this lookup.
        int leftMargin = GameScreen.columnData[GameScreen.circuitStart[trackIndex] + clamped] >> 2 & 3;
        int rightMargin = GameScreen.columnData[clamped + GameScreen.circuitStart[trackIndex]] >> 4 & 3;
        int widest;
        if (leftMargin > rightMargin) {
            widest = leftMargin;
        } else {
            widest = rightMargin;
        }
        int lane;
        // On the track the skip-th lane whose mask bit is set inside the margins is returned, else
        // the first allowed one, else -1; bits are read from the highest lane down.
        if (row >= 0 && row < GameScreen.circuitLength[trackIndex]) {
            byte lanes = GameScreen.laneCount;
            for (lane = 0; lane < lanes; lane++) {
                if ((laneMask >> lanes - lane - 1 & 1) == 1) {
                    skip--;
                }
                if (skip <= 0 && lane > leftMargin - 1 && lane < lanes - rightMargin) {
                    return lane;
                }
            }
            for (lane = 0; lane < GameScreen.laneCount; lane++) {
                if ((laneMask >> lanes - lane - 1 & 1) == 1 && lane > leftMargin - 1 && lane < lanes - rightMargin) {
                    return lane;
                }
            }
            return -1;
        }
        // On junction rows the lane is random, with a range that depends on whether this car
        // follows the player's track and direction.
        lane = trackIndex == GameScreen.player.trackIndex && facing == GameScreen.player.facing
                ? GameLoop.randomInRange(2, 4 - widest) : GameLoop.randomInRange(widest, 2);
        return lane;
    }

    final void setHealth(int health) {
        // Health does not change during a finish step or a U-turn.
        if (codeBits <= 0 && GameScreen.cameraMode < 0) {
            if (kind2 == 0) {
                int oldPercent = this.baseSpeed * 100 / 100;
                int newPercent = health * 100 / 100;
                // The player records losses as stat 8 and sets a random delay from the new health.
                if (newPercent < oldPercent) {
                    GameScreen.addStat(8, newPercent - oldPercent);
                }
                GameScreen.setRandomDelay(100 - newPercent, health < this.baseSpeed);
            }
            if (kind2 != 4) {
                // kind2 4 never stores health.
                this.baseSpeed = health;
            }
        }
    }

    final void placeOnTrack(int trackIndex, int row, int lane, int offset) {
        exitIndex = 0;
        this.trackIndex = trackIndex;
        // For a negative trackIndex only exitIndex and trackIndex are set; the rest of the state
        // is left as it was.
        if (trackIndex >= 0) {
            // The offset is moved by 1024, half a row.
            int pos = offset + 1024;
            this.cellY = row;
            cellX = pos;
            if (facingBack) {
                posY = GameScreen.mirrorAngle(pos);
                trackPos = GameScreen.segmentRemaining(this.trackIndex, row);
            } else {
                trackPos = row;
                posY = pos;
            }
            age = 0;
            currentRow = trackPos;
            baseY2 = posY;
            ghostType = 0;
            // Modes 4, 9, 16 and 18 pick their chase states; otherwise ghostType was just reset,
            // so the state is 0.
            if (GameScreen.mode == 4) {
                state = 6;
            } else if (GameScreen.mode == 9) {
                state = 10;
            } else if (GameScreen.mode == 16) {
                state = 11;
            } else if (GameScreen.mode == 18) {
                if (boosting) {
                    state = 10;
                } else if (hasGem) {
                    state = 11;
                }
            } else if (ghostType != 0 && ghostType != 1) {
                state = 5;
            } else {
                state = 0;
            }
            // Lateral position from the lane, with normal health and full impact factor.
            posX = GameScreen.baseY + GameScreen.beatTicks * lane;
            active = true;
            speed = 0;
            targetSpeed = 0;
            actionCooldown = 0;
            setNormalSpeed();
            segmentLengths[1] = 100;
            frameStamp = Timings.delayH;
        }
    }

    final void moveTo(int first, int second) {
        // Applies the action with damage enabled.
        applyAction(first, second, true);
    }

    final void updateChaser(int dt) {
        // Without a bonus the chaser is switched off.
        if (!GameScreen.hasBonus) {
            active = false;
            slideLocked = false;
        }
        if (!active) {
            // An inactive chaser waits for a full meter, then spawns after spawnInterval, or
            // tileIndex seconds in modes 9 and 18.
            if (GameScreen.hasBonus && GameScreen.fillLevel >= 100) {
                int interval = GameScreen.mode != 9 && GameScreen.mode != 18 ? GameConstants.spawnInterval
                        : GameScreen.tileIndex[GameScreen.levelIndex] * 1000;
                if (effectTimer >= interval) {
                    if (GameScreen.player.trackPos > -9
                            && GameScreen.player.trackPos < GameScreen.circuitLength[GameScreen.player.trackIndex] + 10 - 1) {
                        // It spawns behind the player only on an unmarked track, with 60 health
                        // and a fresh animation.
                        if (!GameScreen.isSegmentMarked(GameScreen.player.trackIndex)) {
                            copyFromLeader();
                            active = true;
                            loopIndex = 0;
                            baseSpeed = 60;
                            segmentLengths[1] = 100;
                            slideLocked = true;
                            resetAi();
                        }
                        effectTimer = 0;
                    }
                } else {
                    effectTimer += dt;
                }
            }
        } else {
            Racer target = GameScreen.player;
            effectTimer = 0;
            // The chaser follows the player onto other tracks by respawning behind it.
            if (trackIndex != GameScreen.player.trackIndex) {
                copyFromLeader();
            }
            // At zero health it crashes in state 5; when the meter drops below full it falls back
            // in state 3.
            if (effectiveBaseSpeed() <= 0 && state != 5 && state != 6 && state != 7) {
                slideLocked = false;
                state = 5;
            } else if (GameScreen.fillLevel < 100) {
                slideLocked = false;
                state = 3;
            }
            switch (state) {
                case 2:
                    {
                        int goal;
                        if (gravity >= 0) {
                            gravity -= dt;
                            // The chaser keeps 350 units to the side of the target while
                            // gravity runs, and 300 afterwards. It moves one unit per call
                            // toward that line, and any stun restarts the catch-up time.
                            goal = posX > target.posX ? target.posX + 350 : target.posX - 350;
                        } else {
                            goal = posX > target.posX ? target.posX + 300 : target.posX - 300;
                        }
                        // The side offset is only followed while no edge is touched, and touching
                        // an edge restarts the timer at dropDelay.
                        if (contactSide <= 0) {
                            int limit = clampX(goal);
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
                        if (contactSide > 0) {
                            gravity = GameConstants.dropDelay;
                        }
                        // The chaser runs at the player's speed and row, so only its lateral
                        // position changes.
                        speed = target.speed;
                        targetSpeed = speed;
                        updatePhysics(dt);
                        trackPos = target.trackPos;
                        posY = target.posY;
                        savedDir = target.savedDir;
                        break;
                    }
                case 3:
                    // Falling back loses speed each frame until it stops and leaves.
                    speed -= GameScreen.fromKmh(20);
                    updatePhysics(dt);
                    if (speed < 0) {
                        speed = 0;
                        active = false;
                    }
                    break;
                case 5:
                    // A crash runs its first step in the same frame, then the chaser leaves when
                    // done.
                    startMode(true, true, true);
                    state = 6;
                    // falls through
                case 6:
                    if (updatePhase(dt)) {
                        state = 7;
                        slideLocked = false;
                        active = false;
                    }
                    updatePhysics(dt);
                    break;
                case 7:
                    if (brakeFrame == 0) {
                        active = false;
                    }
                    break;
                default:
                    break;
            }
            // While not crashed, a close chaser marks the player as threatened.
            if (state < 4) {
                short reach = segmentLengths[6];
                short reach1 = segmentLengths[6];
                int low = posX - reach;
                int high = reach1 + posX;
                // The player counts as threatened when the gap is between 0 and 6144, the player
                // is within attributes[6] of the chaser's lateral position, and the player is
                // above the speed threshold. clockMsC is stamped only on the first call where
                // this turns true.
                int gap = GameScreen.player.distanceTo(this);
                boolean wasThreatened = GameScreen.player.boosting2;
                if (gap >= 0 && gap <= 6144 && GameScreen.player.posX >= low && GameScreen.player.posX <= high
                        && GameScreen.player.speed > GameLoop.toFixed(2) * 10 / 36) {
                    GameScreen.player.boosting2 = true;
                    if (!wasThreatened) {
                        GameScreen.clockMsC = GameLoop.elapsedMs;
                    }
                }
            }
        }
    }

// A racer car; update3 runs the rival AI state machine and spawns rivals in chase modes.
    final void update3(int step) {
        if (active) {
            short stepleftDist = segmentLengths[frameIndex + 6];
            short stepBackDist = segmentLengths[6 - frameIndex];
            int leftRange = posX - stepleftDist;
            int rightRange = stepBackDist + posX;
            // A close rival ahead within its own width makes the player draft.
            int distanceToPlayer = GameScreen.player.distanceTo(this);
            boolean playerHasAlert = GameScreen.player.alerted;
            if (distanceToPlayer >= 0 && distanceToPlayer <= 6144 && GameScreen.player.posX >= leftRange
                    && GameScreen.player.posX <= rightRange && GameScreen.player.speed > GameLoop.toFixed(2) * 10 / 36) {
                GameScreen.player.alerted = true;
                // playerHasAlert was read before the assignment above, so clockMsC is stamped
                // only when alerted first turns true, not on every frame in range.
                if (!playerHasAlert) {
                    GameScreen.clockMsC = GameLoop.elapsedMs;
                }
            }
            // The rival reaching the checkpoint while the player is on that track reports script
            // event 9.
            if (isAtTarget() && GameScreen.player.trackIndex == trackIndex && GameScreen.player.trackPos > -8) {
                GameScreen.advanceScript(9);
            }
            if (state != 1) {
                // ghostType 2 means near the player's checkpoint or within 4096, 1 far behind and
                // 0 otherwise; on the checkpoint track it is always 0.
                if (trackIndex == GameScreen.player.trackIndex) {
                    int playerDist = packPosition(GameScreen.player.trackPos, GameScreen.player.posY,
                            GameScreen.groupA[GameScreen.levelIndex], GameScreen.groupB[GameScreen.levelIndex]);
                    int ourDist = packPosition(trackPos, posY,
                            GameScreen.groupA[GameScreen.levelIndex], GameScreen.groupB[GameScreen.levelIndex]);
                    if (ourDist - playerDist < 2048) {
                        ghostType = 2;
                    }
                } else {
                    int distance = GameScreen.player.distanceTo(this);
                    if (distance < -4096) {
                        ghostType = 1;
                    } else if (GameLoop.absInt(distance) <= 4096) {
                        ghostType = 2;
                    } else {
                        ghostType = 0;
                    }
                }
                if (trackIndex == GameScreen.activeSlot2) {
                    ghostType = 0;
                }
                // Normal racing switches between state 5 near the player and the mode's chase
                // state otherwise.
                if (state == 0 || state == 5) {
                    if (ghostType != 0 && ghostType != 1) {
                        state = 5;
                    } else {
                        if (GameScreen.mode == 4) {
                            state = 6;
                        } else if (GameScreen.mode == 18 && hasGem) {
                            state = 19;
                        } else {
                            state = 0;
                        }
                    }
                }
            }
            advanceAnimation(step);
            GameScreen.updateActorPosition(this);
            if (delay > 0) {
                delay -= step;
                if (delay <= 0) {
                    actionPhase = 2;
                }
            }
            if (state != 3 && state != 4 && state != 2) {
                if (GameScreen.mode == 7) {
                    state = 12;
                }
                // Before the last checkpoint, a crash or zero health moves the rival into state 3.
                if (exitIndex != GameScreen.cellXs[GameScreen.levelIndex].length) {
                    if (bonusTimer > 0) {
                        bonusTimer -= step;
                    }
                    if (drifting) {
                        state = 3;
                    }
                    if (effectiveBaseSpeed() <= 0) {
                        state = 3;
                    }
                }
            }
            // Move the speed band up or down to match the current speed
            while (bandIndex < attackStats.length - 1 && speed > attackStats[bandIndex] - (bandIndex == 0 ? GameLoop.toFixed(1)
                    : (attackStats[bandIndex] - (bandIndex == 1 ? attackStats[bandIndex - 1]
                            : attackStats[bandIndex - 1] - (attackStats[bandIndex - 1] - attackStats[bandIndex - 2]) / 2)) * 10 / 100)) {
                bandIndex++;
            }
            // Downshifts use the midpoint of the previous gear, a different margin from advance's.
            while (bandIndex > 1 && speed < attackStats[bandIndex - 1] - (attackStats[bandIndex - 1] - attackStats[bandIndex - 2]) / 2) {
                bandIndex--;
            }
            if (state != 2 && state != 3 && state != 4 && actionPhase >= 2) {
                if (age != 0) {
                    targetSpeed = speed;
                } else {
                    // On the ground the target is the gear speed plus boost offsets, the offsets
                    // doubled in state 5.
                    targetSpeed = attackStats[bandIndex];
                    if (actionPhase == 3) {
                        targetSpeed = targetSpeed + baseSpeed2 + (baseSpeed2 >> 1) - attackStats[attackStats.length - 1];
                        if (state == 5) {
                            targetSpeed = targetSpeed + baseSpeed2 - attackStats[attackStats.length - 1];
                        }
                    } else if (actionPhase == 4) {
                        targetSpeed = targetSpeed + baseSpeed2 + (baseSpeed2 >> 1) - attackStats[attackStats.length - 1];
                        if (state == 5) {
                            targetSpeed = targetSpeed + boostSpeed - attackStats[attackStats.length - 1];
                        }
                    }
                }
            }
            // The divisor FIXED_ONE * 10 / 2048 is integer division and must not be zero, so
            // FIXED_ONE must be at least 205. Because 205 * 10 / 2048 = 1, this gives moveStepx
            // and moveStepy one unit each.
            int moveStepx = GameLoop.scaleLong(GameScreen.fromKmh(5), step) / (GameLoop.FIXED_ONE * 10 / 2048);
            int moveStepy = GameLoop.scaleLong(GameScreen.fromKmh(1), step) / (GameLoop.FIXED_ONE * 10 / 2048);
            switch (state) {
                case 1:
                    speed = 0;
                    targetSpeed = 0;
                    actionPhase = 1;
                    break;
                case 2:
                    // Outside modes 4, 9 and 18 a crashed rival waits frameStamp, then returns to
                    // the road near the current row in a mode-dependent state; in those modes it
                    // is removed.
                    if (GameScreen.mode != 9 && GameScreen.mode != 4 && GameScreen.mode != 18) {
                        frameStamp -= GameScreen.frameStep;
                        if (frameStamp <= 0) {
                            frameStamp = Timings.delayH;
                            hitThisFrame = false;
                            actionCooldown = 0;
                            drifting = false;
                            boosting2 = false;
                            braking = false;
                            if (trackPos > GameScreen.circuitLength[trackIndex] + 10 - 2) {
                                trackPos = GameScreen.circuitLength[trackIndex] + 10 - 3;
                            } else if (trackPos < -8) {
                                trackPos = -7;
                            }
                            setDirection(facing);
                            if (GameScreen.mode == 16) {
                                state = 11;
                            } else if (GameScreen.mode == 8) {
                                state = 9;
                                if (speed < GameScreen.player.speed) {
                                    speed = GameScreen.player.speed;
                                }
                            } else if (ghostType != 0 && ghostType != 1) {
                                state = 5;
                            } else {
                                state = 0;
                            }
                            setNormalSpeed();
                            actionPhase = 2;
                            currentDistance = 60;
                            bonusTimer = 0;
                        }
                        posX = 0;
                        break;
                    }
                    active = false;
                    return;
                case 3:
                    // This falls through, so updatePhase already runs in the same frame as
                    // startMode.
                    startMode(speed != 0 && facingBack == GameScreen.player.facingBack, true, true);
                    state = 4;
                    // fall through
                case 4:
                    if (updatePhase(step)) {
                        // In modes 4, 9 and 18 the rival leaves after its crash.
                        state = 2;
                        if (GameScreen.mode == 9 || GameScreen.mode == 4 || GameScreen.mode == 18) {
                            active = false;
                            return;
                        }
                    }
                    break;
                case 5:
                    // On another track far away a rival near its checkpoint boosts.
                    if (trackIndex != GameScreen.player.trackIndex && GameLoop.absInt(GameScreen.player.distanceTo(this)) > 8192) {
                        int playerDist = packPosition(GameScreen.player.trackPos, GameScreen.player.posY,
                                GameScreen.groupA[GameScreen.levelIndex], GameScreen.groupB[GameScreen.levelIndex]);
                        int ourDist = packPosition(trackPos, posY,
                                GameScreen.groupA[GameScreen.levelIndex], GameScreen.groupB[GameScreen.levelIndex]);
                        if (actionPhase != 1 && delay <= 0 && ourDist - playerDist < 2048) {
                            actionPhase = 3;
                            delay = GameConstants.idleTimeout;
                        }
                    } else if (trackIndex == GameScreen.player.trackIndex) {
                        int distanceToLeader = GameScreen.player.distanceTo(this);
                        // Close ahead it steers toward the player's line by 20, and close behind
                        // away from the player's body, boosting within 2048.
                        if (facing == GameScreen.player.facing && distanceToLeader > 0 && distanceToLeader < 4096) {
                            int leader = GameScreen.player.posX;
                            if (posX > leader && angleA == 0) {
                                posX -= 20;
                            } else if (posX < leader && angleA == 0) {
                                posX += 20;
                            }
                        }
                        if (facing == GameScreen.player.facing && distanceToLeader < 0 && distanceToLeader > -4096) {
                            int leader = GameScreen.player.posX;
                            if (posX > leader && posX - leader < GameScreen.player.segmentLengths[GameScreen.player.frameIndex + 6]) {
                                posX += 20;
                            } else if (posX < leader && leader - posX < GameScreen.player.segmentLengths[GameScreen.player.frameIndex + 6]) {
                                posX -= 20;
                            }
                            if (actionPhase != 1 && delay <= 0 && distanceToLeader < 2048) {
                                actionPhase = 3;
                                delay = GameConstants.idleTimeout >> 1;
                            }
                        }
                    }
                    decideTurn();
                    updateAvoidance(100);
                    break;
                case 6: {
                    Racer playerCar = GameScreen.player;
                    int distanceToLeader = distanceTo(playerCar);
                    // Chase state 6 matches the player's speed by gap: far behind slows, close
                    // behind or ahead boosts by the player's phase plus one.
                    int safeDistance = playerCar.segmentLengths[12] >> 1;
                    if (facing == playerCar.facing && distanceToLeader < 0 && distanceToLeader > -safeDistance << 1) {
                        if (posX - segmentLengths[6] > GameScreen.player.posX + GameScreen.player.segmentLengths[6 - GameScreen.player.frameIndex] + 50
                                && angleA == 0) {
                            posX -= 3;
                        }
                        if (posX + segmentLengths[6] < GameScreen.player.posX - GameScreen.player.segmentLengths[GameScreen.player.frameIndex + 6] - 50
                                && angleA == 0) {
                            posX += 3;
                        }
                    }
                    if (actionPhase != 1 && trackIndex == playerCar.trackIndex && speed >= GameLoop.toFixed(20) * 10 / 36) {
                        int nearBack = -playerCar.segmentLengths[12] << 1;
                        if (distanceToLeader <= -playerCar.segmentLengths[12] << 2) {
                            speed = playerCar.speed - (playerCar.speed >> 2);
                            targetSpeed = playerCar.speed - (playerCar.speed >> 1);
                        } else if (distanceToLeader < nearBack) {
                            targetSpeed = playerCar.speed
                                    + GameLoop.randomInRange(-(GameLoop.toFixed(8) * 10 / 36), GameLoop.toFixed(2) * 10 / 36);
                        } else if (distanceToLeader < 0) {
                            if (speed < playerCar.speed) {
                                targetSpeed = playerCar.speed
                                        + GameLoop.randomInRange(-(GameLoop.toFixed(1) * 10 / 36), GameLoop.toFixed(10) * 10 / 36);
                            }
                        } else if (distanceToLeader < -nearBack) {
                            actionPhase = GameScreen.player.actionPhase;
                            if (actionPhase < 5) {
                                actionPhase++;
                            }
                            delay = GameConstants.longIdleTimeout;
                            targetSpeed = playerCar.speed
                                    + GameLoop.randomInRange(-(GameLoop.toFixed(5) * 10 / 36), GameLoop.toFixed(5) * 10 / 36);
                        } else {
                            actionPhase = GameScreen.player.actionPhase;
                            if (actionPhase < 5) {
                                actionPhase++;
                            }
                            delay = GameConstants.maxWaitTicks;
                            if (speed < playerCar.speed) {
                                speed = playerCar.speed + (playerCar.speed >> 2);
                            }
                            targetSpeed = playerCar.speed + (playerCar.speed >> 1);
                        }
                    }
                    if (distanceToLeader > 6144) {
                        actionPhase = GameScreen.player.actionPhase;
                        if (actionPhase < 5) {
                            actionPhase++;
                        }
                        delay = GameConstants.maxWaitTicks;
                        if (GameScreen.mode != 18 || !hasGem || distanceTo(GameScreen.player) > 6144) {
                            int leadSpeed = playerCar.speed;
                            targetSpeed = (playerCar.speed >> 1) + leadSpeed;
                        }
                    }
                    decideTurn();
                    updateAvoidance(100);
                    break;
                }
                case 9: {
                    Racer playerCar = GameScreen.player;
                    int distanceToLeader = distanceTo(playerCar);
                    int safeDistance = playerCar.segmentLengths[12] >> 1;
                    // State 9 holds a place behind the player: ahead it slows to nine tenths,
                    // behind it boosts, and on the same row it eases toward safeDistance.
                    if (actionPhase != 1 && trackIndex == playerCar.trackIndex && speed >= GameLoop.toFixed(50) * 10 / 36) {
                        if (trackPos > playerCar.trackPos) {
                            if (playerCar.speed > 0) {
                                targetSpeed = playerCar.speed * 9 / 10;
                            }
                        } else if (trackPos < playerCar.trackPos) {
                            if (playerCar.speed > 0) {
                                actionPhase = GameScreen.player.actionPhase;
                                if (actionPhase < 5) {
                                    actionPhase++;
                                }
                                delay = GameConstants.maxWaitTicks;
                                targetSpeed = playerCar.speed + (playerCar.speed >> 2);
                                actionPhase = 3;
                            }
                        } else if (distanceToLeader >= safeDistance) {
                            speed -= GameLoop.toFixed(1) * 10 / 36;
                        } else if (distanceToLeader < -(safeDistance << 1)) {
                            speed += GameLoop.toFixed(1) * 10 / 36;
                        } else if (distanceToLeader == 0) {
                            speed = playerCar.speed;
                        }
                    }
                    if (distanceToLeader > 6144) {
                        actionPhase = GameScreen.player.actionPhase;
                        if (actionPhase < 5) {
                            actionPhase++;
                        }
                        delay = GameConstants.maxWaitTicks;
                        targetSpeed = attackStats[attackStats.length - 1] << 1;
                        if (speed < playerCar.speed) {
                            speed = playerCar.speed;
                        }
                    }
                    // A player slower than 60 makes rivals slower than 80 jump to 80, so they keep
                    // up with the camera.
                    if (GameScreen.player.speed < GameScreen.fromKmh(60) && speed < GameScreen.fromKmh(80)) {
                        targetSpeed = speed = GameScreen.fromKmh(80);
                    }
                    decideTurn();
                    updateAvoidance(100);
                    break;
                }
                case 10: {
                    // State 10 leaves after the finish or once 2048 behind the player.
                    if (GameScreen.isFinished2) {
                        active = false;
                        return;
                    }
                    int distanceToLeader = distanceTo(GameScreen.player);
                    if (distanceToLeader > 6144) {
                        if (posX > GameScreen.player.posX + 30) {
                            posX -= 30;
                        }
                        if (posX < GameScreen.player.posX - 30) {
                            posX += 30;
                        }
                    } else if (distanceToLeader < -2048) {
                        active = false;
                    }
                    decideTurn();
                    break;
                }
                case 11: {
                    Racer playerCar = GameScreen.player;
                    int distanceToLeader = distanceTo(playerCar);
                    // State 11 keeps up with the player, slowing when far behind and speeding
                    // ahead of its target otherwise.
                    int nearBack = -playerCar.segmentLengths[12];
                    if (distanceToLeader <= -playerCar.segmentLengths[12] << 2) {
                        if (actionPhase > 2) {
                            actionPhase = 2;
                            delay = 0;
                        }
                        speed -= GameScreen.fromKmh(1);
                        targetSpeed = speed;
                    } else {
                        if (distanceToLeader <= nearBack && speed <= playerCar.speed) {
                            speed = playerCar.speed + (playerCar.speed >> 2);
                        }
                        targetSpeed = playerCar.targetSpeed + (playerCar.speed >> 1);
                    }
                    if (playerCar.speed < GameScreen.fromKmh(80)) {
                        targetSpeed = speed = GameScreen.fromKmh(80);
                    }
                    decideTurn();
                    updateAvoidance(100);
                    break;
                }
                case 13: {
                    Racer playerCar = GameScreen.player;
                    int distanceToLeader = distanceTo(playerCar);
                    // State 13 is state 6 without the boost phases and with a floor of 60 scaled
                    // by 10/36.
                    int safeDistance = -playerCar.segmentLengths[12] << 1;
                    int farBack = -playerCar.segmentLengths[12] << 2;
                    if (distanceToLeader <= farBack) {
                        speed = playerCar.speed - (playerCar.speed >> 2);
                        targetSpeed = playerCar.speed - (playerCar.speed >> 1);
                    } else if (distanceToLeader < safeDistance) {
                        targetSpeed = playerCar.speed
                                + GameLoop.randomInRange(-(GameLoop.toFixed(8) * 10 / 36), GameLoop.toFixed(2) * 10 / 36);
                    } else if (distanceToLeader < 0) {
                        if (speed < playerCar.speed) {
                            targetSpeed = playerCar.speed
                                    + GameLoop.randomInRange(-(GameLoop.toFixed(1) * 10 / 36), GameLoop.toFixed(10) * 10 / 36);
                        }
                    } else if (distanceToLeader > -farBack) {
                        if (speed < playerCar.speed) {
                            speed = playerCar.speed + (playerCar.speed >> 2);
                        }
                        targetSpeed = playerCar.speed + (playerCar.speed >> 1);
                    }
                    if (playerCar.speed < GameLoop.toFixed(60) * 10 / 36) {
                        speed = GameLoop.toFixed(60) * 10 / 36;
                        targetSpeed = GameLoop.toFixed(60) * 10 / 36;
                    }
                    decideTurn();
                    updateAvoidance(100);
                    break;
                }
                case 14: {
                    int distanceToLeader = distanceTo(GameScreen.player);
                    // State 14 boosts when ahead and falls back to state 11 when far behind.
                    if (actionPhase != 1 && delay <= 0 && distanceToLeader > 0) {
                        actionPhase = 3;
                        delay = GameConstants.idleTimeout >> 1;
                    }
                    if (distanceToLeader < -GameScreen.player.segmentLengths[12] << 2) {
                        state = 11;
                    }
                    decideTurn();
                    updateAvoidance(100);
                    break;
                }
                case 15:
                    // State 15 closes on targetLateral by moveStepy until the timer passes
                    // scrollLimit or a cooldown starts, then returns to 14.
                    if (posX > targetLateral) {
                        posX -= moveStepy;
                        if (posX < targetLateral) {
                            posX = targetLateral;
                        }
                    } else if (posX < targetLateral) {
                        posX += moveStepy;
                        if (posX > targetLateral) {
                            posX = targetLateral;
                        }
                    }
                    if (savedDir < Timings.scrollLimit) {
                        savedDir += step;
                    }
                    if (actionCooldown <= 0 && savedDir < Timings.scrollLimit) {
                        speed = GameScreen.player.speed;
                        targetSpeed = speed;
                        decideTurn();
                        updateAvoidance(100);
                        break;
                    }
                    savedDir = 0;
                    state = 14;
                    return;
                case 16: {
                    // State 16 runs alongside the player until the timer passes scrollLimit, then
                    // records the player's line and moves to 15.
                    if (savedDir > Timings.scrollLimit) {
                        targetLateral = GameScreen.player.posX;
                        state = 15;
                        savedDir = 0;
                        return;
                    }
                    savedDir += step;
                    // Aims 75 units beside the player, on whichever side this racer is on, kept in
                    // range by clampX.
                    int lateralGoal = clampX(posX > GameScreen.player.posX ? GameScreen.player.posX + 75 : GameScreen.player.posX - 75);
                    if (posX > lateralGoal) {
                        posX -= moveStepx;
                        if (posX < lateralGoal) {
                            posX = lateralGoal;
                        }
                    } else if (posX < lateralGoal) {
                        posX = moveStepx + posX;
                        if (posX > lateralGoal) {
                            posX = lateralGoal;
                        }
                    }
                    speed = GameScreen.player.speed;
                    targetSpeed = speed;
                    break;
                }
                case 17: {
                    Racer playerCar = GameScreen.player;
                    int distanceToLeader = distanceTo(playerCar);
                    // State 17 uses larger gaps and pushes harder, up to four times the player's
                    // speed when far ahead.
                    if (actionPhase != 1 && trackIndex == playerCar.trackIndex && speed >= GameLoop.toFixed(20) * 10 / 36) {
                        int safeDistance = -playerCar.segmentLengths[12] << 1;
                        if (distanceToLeader <= -playerCar.segmentLengths[12] * 14) {
                            speed = playerCar.speed - (playerCar.speed >> 2);
                            targetSpeed = playerCar.speed - (playerCar.speed >> 1);
                        } else if (distanceToLeader < safeDistance) {
                            targetSpeed = playerCar.speed
                                    + GameLoop.randomInRange(-(GameLoop.toFixed(8) * 10 / 36), GameLoop.toFixed(5) * 10 / 36);
                        } else if (distanceToLeader < 0) {
                            targetSpeed = playerCar.speed
                                    + GameLoop.randomInRange(GameLoop.toFixed(10) * 10 / 36, GameLoop.toFixed(20) * 10 / 36);
                        } else if (distanceToLeader < -safeDistance) {
                            // Three times the player's speed. With a player speed of 500 it sets
                            // 1500.
                            speed = playerCar.speed + (playerCar.speed << 1);
                            targetSpeed = playerCar.speed << 1;
                        } else {
                            if (speed < playerCar.speed) {
                                speed = playerCar.speed << 1;
                            }
                            targetSpeed = playerCar.speed << 2;
                        }
                    }
                    if (GameScreen.player.speed < GameScreen.fromKmh(60) && speed < GameScreen.fromKmh(80)) {
                        targetSpeed = speed = GameScreen.fromKmh(80);
                    }
                    decideTurn();
                    updateAvoidance(100);
                    break;
                }
                case 18:
                    decideTurn();
                    updateAvoidance(100);
                    break;
                case 19: {
                    Racer playerCar = GameScreen.player;
                    int distanceToLeader = distanceTo(playerCar);
                    int safeDistance = playerCar.segmentLengths[12] >> 1;
                    // State 19 shapes its boost by the player's actionPhase and the gap, in the
                    // same bands as state 6.
                    if (facing == playerCar.facing && distanceToLeader < 0 && distanceToLeader > -safeDistance << 1) {
                        if (posX - segmentLengths[6] > GameScreen.player.posX + GameScreen.player.segmentLengths[6 - GameScreen.player.frameIndex] + 50
                                && angleA == 0) {
                            posX -= 3;
                        }
                        if (posX + segmentLengths[6] < GameScreen.player.posX - GameScreen.player.segmentLengths[GameScreen.player.frameIndex + 6] - 50
                                && angleA == 0) {
                            posX += 3;
                        }
                    }
                    int farBack = -playerCar.segmentLengths[12] << 1;
                    if (distanceToLeader <= -playerCar.segmentLengths[12] * 14) {
                        speed = playerCar.speed - (playerCar.speed >> 2);
                        targetSpeed = playerCar.speed - (playerCar.speed >> 1);
                    } else if (distanceToLeader < farBack) {
                        targetSpeed = playerCar.speed
                                + GameLoop.randomInRange(-(GameLoop.toFixed(1) * 10 / 36), GameLoop.toFixed(3) * 10 / 36);
                    } else if (distanceToLeader < 0) {
                        actionPhase = GameScreen.player.actionPhase;
                        if (actionPhase < 5) {
                            actionPhase++;
                        }
                        delay = GameConstants.idleTimeout;
                        if (speed < playerCar.speed) {
                            targetSpeed = playerCar.speed + GameLoop.randomInRange(0, GameLoop.toFixed(5) * 10 / 36);
                        }
                    } else if (distanceToLeader < -farBack) {
                        actionPhase = GameScreen.player.actionPhase;
                        if (actionPhase < 5) {
                            actionPhase++;
                        }
                        delay = GameConstants.longIdleTimeout;
                        if (GameScreen.player.actionPhase >= 3) {
                            targetSpeed = attackStats[attackStats.length - 1];
                            if (speed < playerCar.speed) {
                                speed = playerCar.speed
                                        + GameLoop.randomInRange(GameLoop.toFixed(2) * 10 / 36, GameLoop.toFixed(5) * 10 / 36);
                            }
                        } else {
                            targetSpeed = baseSpeed2;
                            if (speed < playerCar.speed) {
                                speed = playerCar.speed
                                        + GameLoop.randomInRange(GameLoop.toFixed(1) * 10 / 36, GameLoop.toFixed(4) * 10 / 36);
                            }
                        }
                    } else {
                        actionPhase = GameScreen.player.actionPhase;
                        if (actionPhase < 5) {
                            actionPhase++;
                        }
                        delay = GameConstants.maxWaitTicks;
                        if (GameScreen.player.actionPhase >= 3) {
                            targetSpeed = attackStats[attackStats.length - 3] + attackStats[attackStats.length - 2];
                            if (speed < playerCar.speed) {
                                speed = playerCar.speed
                                        + GameLoop.randomInRange(GameLoop.toFixed(10) * 10 / 36, GameLoop.toFixed(20) * 10 / 36);
                            }
                        } else {
                            targetSpeed = attackStats[attackStats.length - 2] << 1;
                            if (speed < playerCar.speed) {
                                speed = playerCar.speed
                                        + GameLoop.randomInRange(GameLoop.toFixed(10) * 10 / 36, GameLoop.toFixed(20) * 10 / 36);
                            }
                        }
                    }
                    if (GameScreen.player.speed < GameScreen.fromKmh(60) && speed < GameScreen.fromKmh(80)) {
                        targetSpeed = speed = GameScreen.fromKmh(80);
                    }
                    decideTurn();
                    updateAvoidance(100);
                    break;
                }
                default: {
                    int frames = 100;
                    // On the last checkpoint while behind on laps, or with ghostType 0, the dodge
                    // reaction drops by currentDistance.
                    if (exitIndex == GameScreen.cellXs[GameScreen.levelIndex].length - 1 && lapIndex < GameScreen.eventCode || ghostType == 0) {
                        frames = 100 - currentDistance;
                    }
                    Racer playerCar = GameScreen.player;
                    int distanceToLeader = distanceTo(playerCar);
                    if (GameScreen.mode == 4 && distanceTo(GameScreen.player) > 2048 && actionPhase >= 2) {
                        targetSpeed = attackStats[attackStats.length - 1] << 1;
                    }
                    int farBack = -playerCar.segmentLengths[12] << 1;
                    if (distanceToLeader <= -playerCar.segmentLengths[12] * 14) {
                        speed = playerCar.speed - (playerCar.speed >> 2);
                        targetSpeed = playerCar.speed - (playerCar.speed >> 1);
                    } else if (distanceToLeader < farBack) {
                        targetSpeed = playerCar.speed
                                + GameLoop.randomInRange(-(GameLoop.toFixed(5) * 10 / 36), GameLoop.toFixed(5) * 10 / 36);
                    } else if (distanceToLeader < 0) {
                        actionPhase = GameScreen.player.actionPhase;
                        if (actionPhase < 5) {
                            actionPhase++;
                        }
                        delay = GameConstants.idleTimeout;
                        if (speed < playerCar.speed) {
                            targetSpeed = playerCar.speed
                                    + GameLoop.randomInRange(GameLoop.toFixed(8) * 10 / 36, GameLoop.toFixed(20) * 10 / 36);
                        }
                    } else if (distanceToLeader < -farBack) {
                        actionPhase = GameScreen.player.actionPhase;
                        if (actionPhase < 5) {
                            actionPhase++;
                        }
                        delay = GameConstants.longIdleTimeout;
                        if (GameScreen.player.speed >= attackStats[attackStats.length - 1]) {
                            targetSpeed = baseSpeed2;
                        } else {
                            targetSpeed = attackStats[attackStats.length - 1];
                        }
                    } else {
                        actionPhase = GameScreen.player.actionPhase;
                        if (actionPhase < 5) {
                            actionPhase++;
                        }
                        delay = GameConstants.maxWaitTicks;
                        if (GameScreen.player.speed >= attackStats[attackStats.length - 1]) {
                            targetSpeed = attackStats[attackStats.length - 1] + attackStats[attackStats.length - 2];
                        } else {
                            targetSpeed = attackStats[attackStats.length - 1] << 1;
                        }
                    }
                    // On the checkpoint track while behind the player in marker order, it slows to
                    // let the player through.
                    if (trackIndex == GameScreen.activeSlot2 && lapIndex < GameScreen.player.lapIndex) {
                        targetSpeed = GameScreen.player.speed
                                - GameLoop.randomInRange(GameLoop.toFixed(35) * 10 / 36, GameLoop.toFixed(60) * 10 / 36);
                    }
                    if (GameScreen.player.speed < GameScreen.fromKmh(60) && speed < GameScreen.fromKmh(80)) {
                        targetSpeed = speed = GameScreen.fromKmh(80);
                    }
                    decideTurn();
                    updateAvoidance(frames);
                    break;
                }
            }
            // In modes 9 and 18 before the finish, the rival runs at walkSpeed.
            if (GameScreen.mode == 9 && !GameScreen.isFinished2) {
                speed = walkSpeed;
            } else if (GameScreen.mode == 18 && boosting && !GameScreen.isFinished2) {
                speed = walkSpeed;
            }
            if (active && state != 1) {
                updatePhysics(step);
            }
            // These states adjust after physics so the result shows in the next frame.
            switch (state) {
                case 11: {
                    Racer playerCar = GameScreen.player;
                    int distanceToLeader = distanceTo(playerCar);
                    int farDistance = -playerCar.segmentLengths[12] << 2;
                    int safeDistance = playerCar.segmentLengths[12] >> 1;
                    if (distanceToLeader <= farDistance) {
                        if (actionPhase > 2) {
                            actionPhase = 2;
                            delay = 0;
                        }
                        speed -= GameScreen.fromKmh(1);
                        targetSpeed = speed;
                    } else if (distanceToLeader >= -safeDistance) {
                        if (speed <= playerCar.speed) {
                            speed = playerCar.speed + (playerCar.speed >> 2);
                        }
                        targetSpeed = playerCar.targetSpeed + (playerCar.speed >> 1);
                    }
                    if (playerCar.speed < GameScreen.fromKmh(80)) {
                        targetSpeed = speed = GameScreen.fromKmh(80);
                    }
                    break;
                }
                case 12:
                    // State 12 holds still on frame 1 and after frame 100 runs at the player's
                    // second-to-last gear, or third-to-last on hills and bends.
                    if (GameScreen.frameCounter2 == 1) {
                        speed = 0;
                        targetSpeed = 0;
                        break;
                    }
                    if (GameScreen.frameCounter2 > 100) {
                        targetSpeed = speed = GameScreen.player.attackStats[attackStats.length - 2];
                        if (trackPos >= 0 && trackPos < GameScreen.circuitLength[trackIndex]
                                && (GameScreen.floorData[GameScreen.circuitStart[trackIndex] + trackPos] > 0
                                        || GameLoop.absInt(GameScreen.dataBytes[GameScreen.circuitStart[trackIndex] + trackPos]) > 17)) {
                            targetSpeed = speed = GameScreen.player.attackStats[attackStats.length - 3];
                        }
                    }
                    break;
                case 15:
                case 16:
                    // States 15 and 16 copy the player's row, in-row position and smoke timer.
                    trackPos = GameScreen.player.trackPos;
                    posY = GameScreen.player.posY;
                    counterReset = GameScreen.player.counterReset;
                    break;
                default:
                    break;
            }
        } else if (GameScreen.mode == 9 && !GameScreen.isFinished2 || GameScreen.mode == 18 && boosting && !GameScreen.isFinished2) {
            // Inactive in chase modes: count down and respawn ahead of the player
            GameScreen.bonusPoints -= step;
            if (GameScreen.player.trackPos <= GameScreen.circuitLength[GameScreen.player.trackIndex] - 1 && GameScreen.bonusPoints <= 0) {
                GameScreen.bonusPoints = GameScreen.tileIndex[GameScreen.levelIndex] * 1000;
                // The result is laneCount / 2 plus posX / beatTicks, so beatTicks must be nonzero.
                // With beatTicks 100, laneCount 6 and posX 250 it gives 5.
                int lane = (GameScreen.beatTicks * (GameScreen.laneCount >> 1) + GameScreen.player.posX) / GameScreen.beatTicks;
                int index = GameScreen.player.trackPos;
                int farDistance = GameScreen.columnData[GameScreen.circuitStart[GameScreen.player.trackIndex] + (index < 0 ? 0 : index)] >> 2 & 3;
                int nearDistance = GameScreen.columnData[(index < 0 ? 0 : index) + GameScreen.circuitStart[GameScreen.player.trackIndex]] >> 4 & 3;
                // The lane stays above farDistance and at most laneCount - nearDistance. With far
                // 1, near 2 and laneCount 6, lanes 2 to 4 are allowed.
                if (lane <= farDistance) {
                    lane = farDistance + 1;
                } else if (lane >= GameScreen.laneCount - nearDistance) {
                    lane = GameScreen.laneCount - nearDistance;
                }
                // The rival appears eight rows ahead facing the player, with spawn and then
                // placeOnTrack setting its lane and state.
                facingBack = !GameScreen.player.facingBack;
                facing = (GameScreen.player.facing + 2) % 4;
                trackIndex = GameScreen.player.trackIndex;
                int mean = GameScreen.player.trackPos + 8;
                int segment = GameScreen.segmentRemaining(trackIndex, mean);
                int actorIdx;
                if (GameScreen.mode == 18 && boosting) {
                    actorIdx = 1;
                } else {
                    actorIdx = 0;
                }
                GameScreen.actors[actorIdx].spawn(trackIndex, segment, GameScreen.player.cellX, lane, facing);
                GameScreen.actors[actorIdx].placeOnTrack(trackIndex, segment, lane, GameScreen.player.cellX);
            }
        }
    }
}
