/*
 * Runs one frame of a computer-driven vehicle and measures everything against the player vehicle
 * held in GameScreen. While the vehicle is active, it checks whether it sits just in front of the
 * player and raises the player's boostFlag if so. It then sorts its distance from the player into
 * a moveType and uses that to pick the actionState. Next it moves animFrame over the speedSteps
 * thresholds and derives a target power. A large switch on actionState sets speed, power and
 * lateral position, mode caps override speed, and updateMovement2 applies the motion before a
 * second switch makes late corrections. While inactive in mode 9, or as a ghost in mode 18, the
 * same method counts down GameScreen.bonusTimer and places an oncoming actor from
 * GameScreen.actors2 a few rows ahead of the player.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr320;

/**
 * Holds the per-vehicle state that updateCollision reads and writes every frame. Many fields, such
 * as the player's boostFlag and aiState, are read or written across instances by going through
 * GameScreen.player.
 */
final class Vehicle implements GameConstants {
    static Vehicle player;
    /**
     * Counts the frames in mode 9 that were given BONUS_SPEED. The test is bonusCount <= 30 before
     * the increment, so at most 31 such frames are counted.
     */
    static int bonusCount = 0;
    private static int[] pathIds = new int[5];
    private static int[] pathTimes = new int[5];
    int lapIndex;
    int baseY;
    boolean active;
    int speedLow;
    /**
     * Extents indexed around a middle entry. The code reads facing + 6 and 6 - facing for the left
     * and right reach, index 6 as a half width and index 12 as the length that sets the distance
     * bands. The array therefore needs at least 13 entries, and facing must keep both facing + 6
     * and 6 - facing in range.
     */
    short[] laneLengths;
    int cameraLag;
    int boostBonus;
    int mood;
    int speed;
    int actionState;
    int grip;
    /**
     * Speed thresholds in ascending order, indexed by animFrame. States 19 and 12 and the default
     * state also read the last two or three entries, so those paths need at least three entries.
     */
    int[] speedSteps;
    int depth;
    int sprite;
    int difficultyLevel;
    int gridRow;
    int actionCooldown;
    public int steerPenalty;
    int animFrame;
    int drift;
    int boosting;
    int power;
    boolean mirrored;
    boolean blocked;
    int facing;
    int attackTimer;
    int trackOffset;
    int trackPos;
    int posX2;
    int gridColumn;
    boolean wrecked;
    boolean ghost;
    private int aiState;
    private int waitTimer;
    private int targetX2;
    public byte deathPhase;
    boolean chaser;
    private boolean frozen;
    private boolean dead;
    private boolean stunned;
    private boolean boostFlag;
    int trackId;
    int laneIndex;
    int direction;
    int animIndex = 0;
    int pendingEvent = 0;
    /**
     * Counted down by GameScreen.frameDelta in state 2 and reset to Clock.respawnDelay when the
     * respawn fires.
     */
    private int respawnTimer = Clock.respawnDelay;
    int lapCount = 1;
    /**
     * 0 means far from the player, 1 means well behind on another track, and 2 means close. States
     * 0 and 5 are chosen from this value.
     */
    private int moveType = 0;

    /**
     * step is the frame time. It is passed to the timers, to mulFixed for lateral slides and to
     * updateMovement2, while the respawn countdown uses GameScreen.frameDelta instead.
     */
    final void updateCollision(int step)
    {
        if (active)
        {
            // ===== Collision detection =====
            short left = laneLengths[facing + 6];
            short right = laneLengths[6 - facing];
            int leftBound = posX2 - left;
            int rightBound = right + posX2;
            // The result of player.distanceTo(this) must fall within 0..6144, the player's x must
            // lie inside this vehicle's span, and the player must be moving faster than the
            // converted speed of 2 before the player's boostFlag is raised.
            int aheadDist = GameScreen.player.distanceTo(this);

            // The flag is read before it is set, so boostStartTime is stamped only on the frame
            // the flag goes from false to true. This code never clears the flag.
            boolean prevBoost = GameScreen.player.boostFlag;
            if (aheadDist >= 0 && aheadDist <= 6144 && GameScreen.player.posX2 >= leftBound && GameScreen.player.posX2 <= rightBound && GameScreen.player.speed > GameLoop.toFixed(2)*10/36)
            {
                GameScreen.player.boostFlag = true;
                if (!prevBoost)
                {
                    GameScreen.boostStartTime = GameLoop.currentTime;
                }
            }

            // Fires GameScreen.finishStep(9) on every frame that isActive() holds and the player
            // shares this vehicle's track at a trackPos above -8.
            if (isActive() && GameScreen.player.trackId == trackId && GameScreen.player.trackPos > -8)
            {
                GameScreen.finishStep(9);
            }

            // State 1 is the halted state and keeps its mode, so the moveType selection is skipped
            // for it.
            if (actionState != 1)
            {
                // ===== Mode determination =====
                if (trackId != GameScreen.player.trackId)
                {
                    aheadDist = GameScreen.player.distanceTo(this);
                    // On a different track, a distance below -4096 gives moveType 1 and a distance
                    // above 4096 gives 0. Anything within ±4096 counts as close and gives 2.
                    if (aheadDist < -4096)
                    {
                        moveType = 1;
                    }
                    else if (GameLoop.abs(aheadDist) > 4096)
                    {
                        moveType = 0;
                    }
                    else
                    {
                        moveType = 2;
                    }
                }
                else
                {
                    // On the same track, both positions are packed with the level's lane and row
                    // counts so they can be compared as one number. If ownPos - leadPos is 2048 or
                    // more, moveType keeps the value from the previous frame.
                    int leadPos = packPosition(GameScreen.player.trackPos, GameScreen.player.gridColumn, GameScreen.laneCounts[GameScreen.levelIndex], GameScreen.rowCounts[GameScreen.levelIndex]);
                    int ownPos = packPosition(trackPos, gridColumn, GameScreen.laneCounts[GameScreen.levelIndex], GameScreen.rowCounts[GameScreen.levelIndex]);
                    if (ownPos - leadPos < 2048)
                    {
                        moveType = 2;
                    }
                }

                // On the current stage the vehicle is always treated as far, whatever the distance
                // above produced.
                if (trackId == GameScreen.currentStage)
                {
                    moveType = 0;
                }

                // Only states 0 and 5 are re-chosen from moveType. Every other state keeps its
                // value until its own logic or the crash checks below change it.
                if (actionState == 0 || actionState == 5)
                {
                    if (moveType == 0 || moveType == 1)
                    {
                        // Mode 4 moves to state 6 and a chaser in mode 18 to state 19. Otherwise a
                        // far or behind vehicle goes to state 0 and a close one goes to state 5.
                        if (GameScreen.gameMode == 4)
                        {
                            actionState = 6;
                        }
                        else if (GameScreen.gameMode == 18 && chaser)
                        {
                            actionState = 19;
                        }
                        else
                        {
                            actionState = 0;
                        }
                    }
                    else
                    {
                        actionState = 5;
                    }
                }
            }

            // The timer and the sprite offset are updated before any speed work, so this frame's
            // state logic sees their results.
            updateTimer(step);
            GameScreen.updateSpriteOffset(this);

            // boosting is a countdown in step units. When it runs out, mood drops back to 2, which
            // ends the extra power that moods 3 and 4 add below.
            if (boosting > 0)
            {
                boosting -= step;
                if (boosting <= 0)
                {
                    mood = 2;
                }
            }

            // States 2, 3 and 4 form the crash and respawn chain, so the forced states and the
            // crash checks apply only outside it. Mode 7 forces state 12 on every frame.
            if (actionState != 3 && actionState != 4 && actionState != 2)
            {
                if (GameScreen.gameMode == 7)
                {
                    actionState = 12;
                }
                // When animIndex equals the level's checkpoint count, pendingEvent and the crash
                // checks are skipped.
                if (animIndex != GameScreen.checkpoints[GameScreen.levelIndex].length)
                {
                    if (pendingEvent > 0)
                    {
                        pendingEvent -= step;
                    }
                    // A wreck or a speed limit of zero or less moves the vehicle to state 3. The
                    // switch below runs state 3 in this same frame and then falls through into
                    // state 4.
                    if (wrecked)
                    {
                        actionState = 3;
                    }
                    if (getSpeedLimit() <= 0)
                    {
                        actionState = 3;
                    }
                }
            }

            // ===== Speed clamping against speedSteps thresholds =====
            int margin;
            // Moves animFrame up while speed passes the next threshold minus a margin. With
            // speedSteps {0,100,200,300}: at frame 1 the margin is (100-0)*10/100 = 10, so a speed
            // above 90 moves to frame 2. At frame 2 the margin is (200-(100-50))*10/100 = 15, so a
            // speed above 185 moves to frame 3. The loop stops at the last index.
            while (animFrame < speedSteps.length - 1)
            {
                if (animFrame == 0)
                {
                    margin = GameLoop.toFixed(1);
                }
                else
                {
                    if (animFrame == 1)
                    {
                        margin = (speedSteps[animFrame] - speedSteps[animFrame - 1]) * 10 / 100;
                    }
                    else
                    {
                        margin = (speedSteps[animFrame] - (speedSteps[animFrame - 1] - (speedSteps[animFrame - 1] - speedSteps[animFrame - 2]) / 2)) * 10 / 100;
                    }
                }
                if (speed > speedSteps[animFrame] - margin)
                {
                    animFrame++;
                }
                else
                {
                    break;
                }
            }
            // Moves animFrame down when speed falls below the midpoint of the previous gap. With
            // the same table, frame 3 drops once speed is below 200-50 = 150, and frame 2 drops
            // below 100-50 = 50. The gap between 185 up and 150 down keeps the frame from
            // flickering, and this loop never goes below frame 1.
            while (animFrame > 1)
            {
                if (speed < speedSteps[animFrame - 1] - (speedSteps[animFrame - 1] - speedSteps[animFrame - 2]) / 2)
                {
                    animFrame--;
                }
                else
                {
                    break;
                }
            }

            // ===== Target speed from the current step =====
            if (actionState != 2 && actionState != 3 && actionState != 4 && mood >= 2)
            {
                if (sprite != 0)
                {
                    power = speed;
                }
                else
                {
                    power = speedSteps[animFrame];
                    if (mood == 3)
                    {
                        // Moods 3 and 4 add one and a half times cameraLag and subtract the top
                        // threshold. With a step of 200, cameraLag 100 and a top of 300, power
                        // becomes 200+100+50-300 = 50. In state 5, mood 3 then adds cameraLag
                        // again and mood 4 adds boostBonus, each minus the top threshold.
                        power = power + cameraLag + (cameraLag >> 1) - speedSteps[speedSteps.length - 1];
                        if (actionState == 5)
                        {
                            power = power + cameraLag - speedSteps[speedSteps.length - 1];
                        }
                    }
                    else if (mood == 4)
                    {
                        power = power + cameraLag + (cameraLag >> 1) - speedSteps[speedSteps.length - 1];
                        if (actionState == 5)
                        {
                            power = power + boostBonus - speedSteps[speedSteps.length - 1];
                        }
                    }
                }
            }

            // Lateral slide distances for this frame. Both use the same step scaling and divisor,
            // so sx, built from toSpeed(5), is about five times sy, built from toSpeed(1), apart
            // from integer rounding. State 16 uses sx and state 15 uses sy.
            int sx = GameLoop.mulFixed(GameScreen.toSpeed(5), step) / (GameLoop.FIXED_ONE * 10 / 2048);
            int sy = GameLoop.mulFixed(GameScreen.toSpeed(1), step) / (GameLoop.FIXED_ONE * 10 / 2048);

            // ===== State machine =====
            switch (actionState)
            {
                // Holds the vehicle still, and the updateMovement2 call below is skipped for state
                // 1.
                case 1:
                    speed = 0;
                    power = 0;
                    mood = 1;
                    break;

                case 2:  // Respawn after the delay
                    // Modes 9, 4 and 18 never respawn. They fall to the active = false exit below.
                    if (GameScreen.gameMode != 9 && GameScreen.gameMode != 4 && GameScreen.gameMode != 18)
                    {
                        respawnTimer -= GameScreen.frameDelta;
                        if (respawnTimer <= 0)
                        {
                            respawnTimer = Clock.respawnDelay;
                            blocked = false;
                            actionCooldown = 0;
                            wrecked = false;
                            dead = false;
                            stunned = false;
                            // Clamps trackPos back inside the segment before placing the vehicle.
                            // With a segment length of 50, a trackPos above 58 becomes 57 and one
                            // below -8 becomes -7.
                            if (trackPos > GameScreen.segmentLengths[trackId] + 10 - 2)
                            {
                                trackPos = GameScreen.segmentLengths[trackId] + 10 - 3;
                            }
                            else if (trackPos < -8)
                            {
                                trackPos = -7;
                            }
                            alignToDirection(direction);
                            // The mode picks the state after respawn: mode 16 gives the state 11
                            // escort, and mode 8 gives state 9 with speed raised to at least the
                            // player's. Otherwise a close moveType gives state 5 and anything else
                            // gives state 0.
                            if (GameScreen.gameMode == 16)
                            {
                                actionState = 11;
                            }
                            else if (GameScreen.gameMode == 8)
                            {
                                actionState = 9;
                                if (speed < GameScreen.player.speed)
                                {
                                    speed = GameScreen.player.speed;
                                }
                            }
                            else if (moveType != 0 && moveType != 1)
                            {
                                actionState = 5;
                            }
                            else
                            {
                                actionState = 0;
                            }
                            resetPhysics();
                            mood = 2;
                            // steerPenalty 60 makes the default state steer with 100 - 60 = 40
                            // while the vehicle is far from the player or on the last checkpoint
                            // short of the lap target.
                            steerPenalty = 60;
                            pendingEvent = 0;
                        }
                        // posX2 is zeroed on every frame spent in state 2, including the frames
                        // that only wait for the timer.
                        posX2 = 0;
                        break;
                    }
                    active = false;
                    return;

                case 3:
                    // The first flag passed to finishRace is true only when the vehicle is still
                    // moving and faces the same mirrored way as the player. State 3 always moves
                    // on to state 4 and runs it in the same frame.
                    finishRace(speed != 0 && mirrored == GameScreen.player.mirrored, true, true);
                    actionState = 4;
                // fall through

                case 4:
                    // updateScript returns true once the crash sequence is done. In modes 9, 4 and
                    // 18 the vehicle is then switched off instead of waiting in state 2.
                    if (updateScript(step))
                    {
                        actionState = 2;
                        if (GameScreen.gameMode == 9 || GameScreen.gameMode == 4 || GameScreen.gameMode == 18)
                        {
                            active = false;
                            return;
                        }
                    }
                    break;

                case 5:
                    // Far away on another track, the vehicle boosts for BOOST_TIME_CLOSE when its
                    // packed position is less than 2048 beyond the player's. The mood != 1 and
                    // boosting <= 0 tests keep it from restarting a boost that is still running.
                    if (trackId != GameScreen.player.trackId && GameLoop.abs(GameScreen.player.distanceTo(this)) > 8192)
                    {
                        int _pt = packPosition(GameScreen.player.trackPos, GameScreen.player.gridColumn, GameScreen.laneCounts[GameScreen.levelIndex], GameScreen.rowCounts[GameScreen.levelIndex]);
                        int _ct = packPosition(trackPos, gridColumn, GameScreen.laneCounts[GameScreen.levelIndex], GameScreen.rowCounts[GameScreen.levelIndex]);
                        if (mood != 1 && boosting <= 0 && _ct - _pt < 2048)
                        {
                            mood = 3;
                            boosting = BOOST_TIME_CLOSE;
                        }
                    }
                    else if (trackId == GameScreen.player.trackId)
                    {
                        int relPos = GameScreen.player.distanceTo(this);
                        // Ahead of the player in the same direction, within 4096, the vehicle
                        // drifts 20 per frame toward the player's x unless attackTimer is running.
                        if (direction == GameScreen.player.direction && relPos > 0 && relPos < 4096)
                        {
                            int playerX = GameScreen.player.posX2;
                            if (posX2 > playerX && attackTimer == 0)
                            {
                                posX2 -= 20;
                            }
                            else if (posX2 < playerX && attackTimer == 0)
                            {
                                posX2 += 20;
                            }
                        }
                        // Behind the player within 4096, if its x overlaps the player's left
                        // extent, it moves 20 further away from the player's x. Closer than 2048
                        // it also starts a half-length boost.
                        if (direction == GameScreen.player.direction && relPos < 0 && relPos > -4096)
                        {
                            int playerX = GameScreen.player.posX2;
                            if (posX2 > playerX && posX2 - playerX < GameScreen.player.laneLengths[(GameScreen.player.facing + 6)])
                            {
                                posX2 += 20;
                            }
                            else if (posX2 < playerX && playerX - posX2 < GameScreen.player.laneLengths[(GameScreen.player.facing + 6)])
                            {
                                posX2 -= 20;
                            }
                            if (mood != 1 && boosting <= 0 && relPos < 2048)
                            {
                                mood = 3;
                                boosting = BOOST_TIME_CLOSE >> 1;
                            }
                        }
                    }
                    // Most driving states end with these two calls. The argument to
                    // steerTowardTarget is 100, except in the default state.
                    updateInputHold();
                    steerTowardTarget(100);
                    break;

                // Escort state. The distance bands are multiples of the player's length L =
                // laneLengths[12]. Unary minus binds before the shift, so -_len << 1 is about -L.
                case 6:
                {
                    Vehicle player = GameScreen.player;
                    int dist = distanceTo(player);
                    int _len = player.laneLengths[12] >> 1;
                    if (direction == player.direction && dist < 0 && dist > -_len << 1)
                    {
                        // Just behind the player, the vehicle slides 3 toward the player's side
                        // only while its edge is more than 50 clear of the player's edge, which
                        // keeps it from steering into the player.
                        if (posX2 - laneLengths[6] > GameScreen.player.posX2 + GameScreen.player.laneLengths[(6 - GameScreen.player.facing)] + 50 && attackTimer == 0)
                        {
                            posX2 -= 3;
                        }
                        if (posX2 + laneLengths[6] < GameScreen.player.posX2 - GameScreen.player.laneLengths[(GameScreen.player.facing + 6)] - 50 && attackTimer == 0)
                        {
                            posX2 += 3;
                        }
                    }
                    // Bands run from dist <= -4L, to -4L..-2L, to -2L..0, to 0..2L, to beyond.
                    // With L = 100 and a player speed of 400, a dist of -500 sets speed to 300 and
                    // power to 200. Each band ahead copies the player's mood, raises it by one up
                    // to 5, and sets a boost time.
                    if (mood != 1 && trackId == player.trackId && speed >= GameLoop.toFixed(20)*10/36)
                    {
                        int _d = -player.laneLengths[12] << 1;
                        if (dist <= -player.laneLengths[12] << 2)
                        {
                            speed = player.speed - (player.speed >> 2);
                            power = player.speed - (player.speed >> 1);
                        }
                        else if (dist < _d)
                        {
                            power = player.speed + GameLoop.randomRange(-(GameLoop.toFixed(8)*10/36), GameLoop.toFixed(2)*10/36);
                        }
                        else if (dist < 0)
                        {
                            if (speed < player.speed)
                            {
                                power = player.speed + GameLoop.randomRange(-(GameLoop.toFixed(1)*10/36), GameLoop.toFixed(10)*10/36);
                            }
                        }
                        else if (dist < -_d)
                        {
                            mood = GameScreen.player.mood;
                            if (mood < 5)
                            {
                                mood++;
                            }
                            boosting = BOOST_TIME_NEAR;
                            power = player.speed + GameLoop.randomRange(-(GameLoop.toFixed(5)*10/36), GameLoop.toFixed(5)*10/36);
                        }
                        else
                        {
                            mood = GameScreen.player.mood;
                            if (mood < 5)
                            {
                                mood++;
                            }
                            boosting = BOOST_TIME_FAR;
                            if (speed < player.speed)
                            {
                                speed = player.speed + (player.speed >> 2);
                            }
                            power = player.speed + (player.speed >> 1);
                        }
                    }
                    // Far beyond 6144 the vehicle boosts hard so it does not drop out of reach,
                    // whatever the band logic above chose.
                    if (dist > 6144)
                    {
                        mood = GameScreen.player.mood;
                        if (mood < 5)
                        {
                            mood++;
                        }
                        boosting = BOOST_TIME_FAR;
                        if (GameScreen.gameMode != 18 || !chaser || distanceTo(GameScreen.player) > 6144)
                        {
                            power = player.speed + (player.speed >> 1);
                        }
                    }
                    updateInputHold();
                    steerTowardTarget(100);
                    break;
                }

                // Pace state with a minimum speed of the converted 50, ordered by trackPos rather
                // than distance. Ahead, power is 90% of the player's speed, so 400 gives 360.
                // Behind, power is 125%, which gives 500, and mood ends up forced to 3 after the
                // copy.
                case 9:
                {
                    Vehicle player = GameScreen.player;
                    int dist = distanceTo(player);
                    int _len = player.laneLengths[12] >> 1;
                    if (mood != 1 && trackId == player.trackId && speed >= GameLoop.toFixed(50)*10/36)
                    {
                        if (trackPos > player.trackPos)
                        {
                            if (player.speed > 0)
                            {
                                power = player.speed * 9 / 10;
                            }
                        }
                        else if (trackPos < player.trackPos)
                        {
                            if (player.speed > 0)
                            {
                                mood = GameScreen.player.mood;
                                if (mood < 5)
                                {
                                    mood++;
                                }
                                boosting = BOOST_TIME_FAR;
                                power = player.speed + (player.speed >> 2);
                                mood = 3;
                            }
                        }
                        else
                        {
                            // On the same trackPos, speed is nudged by one converted unit per
                            // frame: down when at least half a length ahead, up when more than a
                            // length behind, and matched exactly at dist 0.
                            if (dist >= _len)
                            {
                                speed -= GameLoop.toFixed(1)*10/36;
                            }
                            else if (dist < -(_len << 1))
                            {
                                speed += GameLoop.toFixed(1)*10/36;
                            }
                            else if (dist == 0)
                            {
                                speed = player.speed;
                            }
                        }
                    }
                    if (dist > 6144)
                    {
                        mood = GameScreen.player.mood;
                        if (mood < 5)
                        {
                            mood++;
                        }
                        boosting = BOOST_TIME_FAR;
                        power = speedSteps[(speedSteps.length - 1)] << 1;
                        if (speed < player.speed)
                        {
                            speed = player.speed;
                        }
                    }
                    // Minimum speed: when the player is below toSpeed(60) and this vehicle is
                    // below toSpeed(80), both speed and power are pinned to toSpeed(80).
                    if (GameScreen.player.speed < GameScreen.toSpeed(60) && speed < GameScreen.toSpeed(80))
                    {
                        power = speed = GameScreen.toSpeed(80);
                    }
                    updateInputHold();
                    steerTowardTarget(100);
                    break;
                }

                // When GameScreen.disabled is set, the vehicle is switched off at once and skips
                // the rest of the frame.
                case 10:
                {
                    if (GameScreen.disabled)
                    {
                        active = false;
                        return;
                    }
                    int dist = distanceTo(GameScreen.player);
                    // More than 6144 ahead, it slides 30 per frame toward the player's x, with a
                    // 30-wide dead band. Once it falls more than 2048 behind it is switched off,
                    // but the frame still finishes.
                    if (dist > 6144)
                    {
                        if (posX2 > GameScreen.player.posX2 + 30)
                        {
                            posX2 -= 30;
                        }
                        if (posX2 < GameScreen.player.posX2 - 30)
                        {
                            posX2 += 30;
                        }
                    }
                    else if (dist < -2048)
                    {
                        active = false;
                    }
                    updateInputHold();
                    break;
                }

                // More than 4L behind, the vehicle drops any boost and loses toSpeed(1) of speed
                // per frame. Otherwise it pushes at the player's power plus half the player's
                // speed, and below a player speed of toSpeed(80) it is pinned to toSpeed(80).
                case 11:
                {
                    Vehicle player = GameScreen.player;
                    int dist = distanceTo(player);
                    int _d2 = -player.laneLengths[12];
                    if (dist <= -player.laneLengths[12] << 2)
                    {
                        if (mood > 2)
                        {
                            mood = 2;
                            boosting = 0;
                        }
                        speed -= GameScreen.toSpeed(1);
                        power = speed;
                    }
                    else
                    {
                        if (dist <= _d2 && speed <= player.speed)
                        {
                            speed = player.speed + (player.speed >> 2);
                        }
                        power = player.power + (player.speed >> 1);
                    }
                    if (player.speed < GameScreen.toSpeed(80))
                    {
                        power = speed = GameScreen.toSpeed(80);
                    }
                    updateInputHold();
                    steerTowardTarget(100);
                    break;
                }

                // Same bands as state 6 without the mood changes, and 0..4L ahead is left alone.
                // The floor here uses the converted 60 directly for both speed and power.
                case 13:
                {
                    Vehicle player = GameScreen.player;
                    int dist = distanceTo(player);
                    int _d = -player.laneLengths[12] << 1;
                    int _d2 = -player.laneLengths[12] << 2;
                    if (dist <= _d2)
                    {
                        speed = player.speed - (player.speed >> 2);
                        power = player.speed - (player.speed >> 1);
                    }
                    else if (dist < _d)
                    {
                        power = player.speed + GameLoop.randomRange(-(GameLoop.toFixed(8)*10/36), GameLoop.toFixed(2)*10/36);
                    }
                    else if (dist >= 0)
                    {
                        // Ahead, the vehicle only acts when more than 4L in front, where it keeps
                        // speed at least 1.25 times the player's and sets power to 1.5 times.
                        if (dist > -_d2)
                        {
                            if (speed < player.speed)
                            {
                                speed = player.speed + (player.speed >> 2);
                            }
                            power = player.speed + (player.speed >> 1);
                        }
                    }
                    else if (speed < player.speed)
                    {
                        power = player.speed + GameLoop.randomRange(-(GameLoop.toFixed(1)*10/36), GameLoop.toFixed(10)*10/36);
                    }
                    if (player.speed < GameLoop.toFixed(60)*10/36)
                    {
                        speed = GameLoop.toFixed(60)*10/36;
                        power = GameLoop.toFixed(60)*10/36;
                    }
                    updateInputHold();
                    steerTowardTarget(100);
                    break;
                }

                case 14:
                {
                    int dist = distanceTo(GameScreen.player);
                    // Boosts for half the close boost time while ahead of the player. Once it
                    // falls more than 4L behind, it hands over to the state 11 escort.
                    if (mood != 1 && boosting <= 0 && dist > 0)
                    {
                        mood = 3;
                        boosting = BOOST_TIME_CLOSE >> 1;
                    }
                    if (dist < -GameScreen.player.laneLengths[12] << 2)
                    {
                        actionState = 11;
                    }
                    updateInputHold();
                    steerTowardTarget(100);
                    break;
                }

                case 15:  // Slide to the target column, then switch to state 14
                    // Slides by sy toward targetX2 and snaps to it, so it never overshoots the
                    // target.
                    if (posX2 > targetX2)
                    {
                        posX2 -= sy;
                        if (posX2 < targetX2)
                        {
                            posX2 = targetX2;
                        }
                    }
                    else if (posX2 < targetX2)
                    {
                        posX2 += sy;
                        if (posX2 > targetX2)
                        {
                            posX2 = targetX2;
                        }
                    }
                    if (waitTimer < Clock.formationTime)
                    {
                        waitTimer += step;
                    }
                    // The formation ends early when actionCooldown is set. The return also skips
                    // the speed caps and movement for this frame.
                    if (actionCooldown > 0 || waitTimer >= Clock.formationTime)
                    {
                        waitTimer = 0;
                        actionState = 14;
                        return;
                    }
                    else
                    {
                        speed = GameScreen.player.speed;
                        power = speed;
                        updateInputHold();
                        steerTowardTarget(100);
                    }
                    break;

                case 16:  // Move beside the player, then switch to state 15
                {
                    // After formationTime the vehicle locks onto the player's current x as
                    // targetX2 and lets state 15 close the gap. Until then it holds 75 to
                    // whichever side of the player it already sits on.
                    if (waitTimer > Clock.formationTime)
                    {
                        targetX2 = GameScreen.player.posX2;
                        actionState = 15;
                        waitTimer = 0;
                        return;
                    }
                    waitTimer += step;
                    int targetX;
                    if (posX2 > GameScreen.player.posX2)
                    {
                        targetX = GameScreen.player.posX2 + 75;
                    }
                    else
                    {
                        targetX = GameScreen.player.posX2 - 75;
                    }
                    // The side target is clamped before the slide, and the slide snaps to it so sx
                    // never carries the vehicle past it.
                    targetX = clampPosition(targetX);
                    if (posX2 > targetX)
                    {
                        posX2 -= sx;
                        if (posX2 < targetX)
                        {
                            posX2 = targetX;
                        }
                    }
                    else if (posX2 < targetX)
                    {
                        posX2 += sx;
                        if (posX2 > targetX)
                        {
                            posX2 = targetX;
                        }
                    }
                    // Matches the player's speed exactly. The second switch also copies the
                    // player's track position, so the pair moves level while forming up.
                    speed = GameScreen.player.speed;
                    power = speed;
                    break;
                }

                // Aggressive variant of the default bands. The far-behind bound is 14L instead of
                // 4L, and the bands ahead multiply the player's speed rather than using
                // thresholds.
                case 17:
                {
                    Vehicle player = GameScreen.player;
                    int dist = distanceTo(player);
                    if (mood != 1 && trackId == player.trackId && speed >= GameLoop.toFixed(20)*10/36)
                    {
                        int _d = -player.laneLengths[12] << 1;
                        if (dist <= -player.laneLengths[12] * 14)
                        {
                            speed = player.speed - (player.speed >> 2);
                            power = player.speed - (player.speed >> 1);
                        }
                        else if (dist < _d)
                        {
                            power = player.speed + GameLoop.randomRange(-(GameLoop.toFixed(8)*10/36), GameLoop.toFixed(5)*10/36);
                        }
                        else if (dist < 0)
                        {
                            power = player.speed + GameLoop.randomRange(GameLoop.toFixed(10)*10/36, GameLoop.toFixed(20)*10/36);
                        }
                        else if (dist < -_d)
                        {
                            speed = player.speed + (player.speed << 1);
                            power = player.speed << 1;
                        }
                        else
                        {
                            // Well ahead, speed is raised to at least twice the player's and power
                            // is set to four times.
                            if (speed < player.speed)
                            {
                                speed = player.speed << 1;
                            }
                            power = player.speed << 2;
                        }
                    }
                    if (GameScreen.player.speed < GameScreen.toSpeed(60) && speed < GameScreen.toSpeed(80))
                    {
                        power = speed = GameScreen.toSpeed(80);
                    }
                    updateInputHold();
                    steerTowardTarget(100);
                    break;
                }

                // Only steers. Speed and power keep the values from the target power step above.
                case 18:
                    updateInputHold();
                    steerTowardTarget(100);
                    break;

                // Chaser state for mode 18. It uses the same lateral nudge as state 6 and 14L
                // bands. Ahead, the power choice depends on whether the player's mood has reached
                // 3.
                case 19:
                {
                    Vehicle player = GameScreen.player;
                    int dist = distanceTo(player);
                    int _len = player.laneLengths[12] >> 1;
                    if (direction == player.direction && dist < 0 && dist > -_len << 1)
                    {
                        if (posX2 - laneLengths[6] > GameScreen.player.posX2 + GameScreen.player.laneLengths[(6 - GameScreen.player.facing)] + 50 && attackTimer == 0)
                        {
                            posX2 -= 3;
                        }
                        if (posX2 + laneLengths[6] < GameScreen.player.posX2 - GameScreen.player.laneLengths[(GameScreen.player.facing + 6)] - 50 && attackTimer == 0)
                        {
                            posX2 += 3;
                        }
                    }
                    int _d = -player.laneLengths[12] << 1;
                    if (dist <= -player.laneLengths[12] * 14)
                    {
                        speed = player.speed - (player.speed >> 2);
                        power = player.speed - (player.speed >> 1);
                    }
                    else if (dist < _d)
                    {
                        power = player.speed + GameLoop.randomRange(-(GameLoop.toFixed(1)*10/36), GameLoop.toFixed(3)*10/36);
                    }
                    else if (dist < 0)
                    {
                        mood = GameScreen.player.mood;
                        if (mood < 5)
                        {
                            mood++;
                        }
                        boosting = BOOST_TIME_CLOSE;
                        if (speed < player.speed)
                        {
                            power = player.speed + GameLoop.randomRange(0, GameLoop.toFixed(5)*10/36);
                        }
                    }
                    else if (dist < -_d)
                    {
                        mood = GameScreen.player.mood;
                        if (mood < 5)
                        {
                            mood++;
                        }
                        boosting = BOOST_TIME_NEAR;
                        if (GameScreen.player.mood >= 3)
                        {
                            power = speedSteps[speedSteps.length - 1];
                            if (speed < player.speed)
                            {
                                speed = player.speed + GameLoop.randomRange(GameLoop.toFixed(2)*10/36, GameLoop.toFixed(5)*10/36);
                            }
                        }
                        else
                        {
                            power = cameraLag;
                            if (speed < player.speed)
                            {
                                speed = player.speed + GameLoop.randomRange(GameLoop.toFixed(1)*10/36, GameLoop.toFixed(4)*10/36);
                            }
                        }
                    }
                    else
                    {
                        mood = GameScreen.player.mood;
                        if (mood < 5)
                        {
                            mood++;
                        }
                        boosting = BOOST_TIME_FAR;
                        if (GameScreen.player.mood >= 3)
                        {
                            // With the player boosting, power is the sum of the two thresholds
                            // below the top. Otherwise it is double the second-highest threshold,
                            // and both cases push speed 10..20 converted units above the player's.
                            power = speedSteps[(speedSteps.length - 3)] + speedSteps[(speedSteps.length - 2)];
                            if (speed < player.speed)
                            {
                                speed = player.speed + GameLoop.randomRange(GameLoop.toFixed(10)*10/36, GameLoop.toFixed(20)*10/36);
                            }
                        }
                        else
                        {
                            power = speedSteps[(speedSteps.length - 2)] << 1;
                            if (speed < player.speed)
                            {
                                speed = player.speed + GameLoop.randomRange(GameLoop.toFixed(10)*10/36, GameLoop.toFixed(20)*10/36);
                            }
                        }
                    }
                    if (GameScreen.player.speed < GameScreen.toSpeed(60) && speed < GameScreen.toSpeed(80))
                    {
                        power = speed = GameScreen.toSpeed(80);
                    }
                    updateInputHold();
                    steerTowardTarget(100);
                    break;
                }

                default:
                {
                    // chaseDist is cut by steerPenalty when the vehicle is far from the player, or
                    // on the last checkpoint with lapCount below GameScreen.currentScore. A
                    // penalty of 60 leaves 40.
                    int chaseDist = 100;
                    if ((animIndex == GameScreen.checkpoints[GameScreen.levelIndex].length - 1 && lapCount < GameScreen.currentScore)
                        || moveType == 0)
                    {
                        chaseDist = 100 - steerPenalty;
                    }
                    Vehicle player = GameScreen.player;
                    int dist = distanceTo(player);
                    // In mode 4 a distance over 2048 doubles the top threshold as power. The band
                    // checks below can still overwrite it.
                    if (GameScreen.gameMode == 4 && distanceTo(GameScreen.player) > 2048 && mood >= 2)
                    {
                        power = speedSteps[(speedSteps.length - 1)] << 1;
                    }
                    int _d = -player.laneLengths[12] << 1;
                    if (dist <= -player.laneLengths[12] * 14)
                    {
                        speed = player.speed - (player.speed >> 2);
                        power = player.speed - (player.speed >> 1);
                    }
                    else if (dist < _d)
                    {
                        power = player.speed + GameLoop.randomRange(-(GameLoop.toFixed(5)*10/36), GameLoop.toFixed(5)*10/36);
                    }
                    else if (dist < 0)
                    {
                        mood = GameScreen.player.mood;
                        if (mood < 5)
                        {
                            mood++;
                        }
                        boosting = BOOST_TIME_CLOSE;
                        if (speed < player.speed)
                        {
                            power = player.speed + GameLoop.randomRange(GameLoop.toFixed(8)*10/36, GameLoop.toFixed(20)*10/36);
                        }
                    }
                    else if (dist < -_d)
                    {
                        mood = GameScreen.player.mood;
                        if (mood < 5)
                        {
                            mood++;
                        }
                        boosting = BOOST_TIME_NEAR;
                        // 0..2L ahead: once the player is at or above the top threshold, power
                        // follows cameraLag. Otherwise it follows the top threshold.
                        if (GameScreen.player.speed >= speedSteps[speedSteps.length - 1])
                        {
                            power = cameraLag;
                        }
                        else
                        {
                            power = speedSteps[speedSteps.length - 1];
                        }
                    }
                    else
                    {
                        mood = GameScreen.player.mood;
                        if (mood < 5)
                        {
                            mood++;
                        }
                        boosting = BOOST_TIME_FAR;
                        if (GameScreen.player.speed >= speedSteps[speedSteps.length - 1])
                        {
                            power = speedSteps[speedSteps.length - 1] + speedSteps[speedSteps.length - 2];
                        }
                        else
                        {
                            power = speedSteps[(speedSteps.length - 1)] << 1;
                        }
                    }
                    // A vehicle on the current stage that is a lap behind the player gets power
                    // set 35..60 converted units below the player's speed, so it does not pass the
                    // leader.
                    if (trackId == GameScreen.currentStage && lapCount < GameScreen.player.lapCount)
                    {
                        power = GameScreen.player.speed - GameLoop.randomRange(GameLoop.toFixed(35)*10/36, GameLoop.toFixed(60)*10/36);
                    }
                    if (GameScreen.player.speed < GameScreen.toSpeed(60) && speed < GameScreen.toSpeed(80))
                    {
                        power = speed = GameScreen.toSpeed(80);
                    }
                    updateInputHold();
                    steerTowardTarget(chaseDist);
                    break;
                }
            }
            // ===== Track mode speed caps =====
            if (GameScreen.gameMode == 9 && !GameScreen.disabled)
            {
                if ((GameScreen.difficulty == 71 || GameScreen.difficulty == 73) && GameScreen.screenState == 84 && bonusCount <= 30)
                {
                    bonusCount++;
                    speed = GameConstants.BONUS_SPEED;
                }
                else
                {
                    speed = GameConstants.CAP_SPEED;
                }
            }
            else if (GameScreen.gameMode == 18 && ghost && !GameScreen.disabled)
            {
                speed = GameConstants.CAP_SPEED;
            }

            // The active check matters because state 10 can switch the vehicle off without
            // returning. State 1 is never moved.
            if (active && actionState != 1)
            {
                updateMovement2(step);
            }

            // Late corrections that read the vehicle's position after updateMovement2 has run.
            switch (actionState)
            {
                case 11:
                {
                    Vehicle player = GameScreen.player;
                    int dist = distanceTo(player);
                    int _d = -player.laneLengths[12] << 2;
                    int _d2 = player.laneLengths[12] >> 1;
                    // Repeats the state 11 rule after moving. Here the catch-up applies from half
                    // a length behind onward (dist >= -L/2), and between -4L and -L/2 speed is
                    // left alone.
                    if (dist <= _d)
                    {
                        if (mood > 2)
                        {
                            mood = 2;
                            boosting = 0;
                        }
                        speed -= GameScreen.toSpeed(1);
                        power = speed;
                    }
                    else if (dist >= -_d2)
                    {
                        if (speed <= player.speed)
                        {
                            speed = player.speed + (player.speed >> 2);
                        }
                        power = player.power + (player.speed >> 1);
                    }
                    if (player.speed < GameScreen.toSpeed(80))
                    {
                        power = speed = GameScreen.toSpeed(80);
                    }
                    break;
                }

                case 12:
                    // On the first counted frame the vehicle is held still. After 100 frames it
                    // runs at the second-highest threshold of the player's table.
                    if (GameScreen.frameCounter2 == 1)
                    {
                        speed = 0;
                        power = 0;
                        break;
                    }
                    if (GameScreen.frameCounter2 > 100)
                    {
                        power = speed = GameScreen.player.speedSteps[speedSteps.length - 2];
                        // The trackPos range check keeps the segment table reads in bounds. Where
                        // the segment's offsetsX entry is positive or its segmentData magnitude
                        // exceeds 17, it drops to the third-highest threshold.
                        if (trackPos >= 0 && trackPos < GameScreen.segmentLengths[trackId]
                            && (GameScreen.offsetsX[GameScreen.segmentOffsets[trackId] + trackPos] > 0
                                || GameLoop.abs(GameScreen.segmentData[GameScreen.segmentOffsets[trackId] + trackPos]) > 17))
                        {
                            power = speed = GameScreen.player.speedSteps[speedSteps.length - 3];
                        }
                    }
                    break;

                case 15:
                case 16:
                    // Copies the player's trackPos, gridColumn and aiState so the formation
                    // vehicle stays level with the player while it slides sideways.
                    trackPos = GameScreen.player.trackPos;
                    gridColumn = GameScreen.player.gridColumn;
                    aiState = GameScreen.player.aiState;
                    break;

                default:
                    break;
            }
        }
        else if (GameScreen.gameMode == 9 && !GameScreen.disabled || GameScreen.gameMode == 18 && ghost && !GameScreen.disabled)
        {
            // Inactive: bonus timer countdown
            GameScreen.bonusTimer -= step;
            // Once the player's trackPos passes the last index of its segment, nothing is spawned.
            // The timer still counts down on these frames.
            if (GameScreen.player.trackPos > GameScreen.segmentLengths[GameScreen.player.trackId] - 1)
            {
                return;
            }
            if (GameScreen.bonusTimer <= 0)
            {
                // Reloads the timer from the level's blastRadii entry times 1000 before spawning.
                GameScreen.bonusTimer = GameScreen.blastRadii[GameScreen.levelIndex] * 1000;
                // Converts the player's x into a lane measured from the left edge of the block.
                // With gridUnit 20, blockSize 8 and posX2 30, lane = (20*4+30)/20 = 5.
                int lane = (GameScreen.gridUnit * (GameScreen.blockSize >> 1) + GameScreen.player.posX2)
                        / GameScreen.gridUnit;
                int _pt = GameScreen.player.trackPos;
                // A negative player trackPos is clamped to 0 so the segmentFlags lookups stay in
                // range.
                if (_pt < 0)
                {
                    _pt = 0;
                }
                int rightBound;
                // Bits 2-3 of the segment flags give the left margin, and bits 4-5 taken from
                // blockSize give the right margin. A lane at or left of the margin moves one
                // inside it. With blockSize 8 and a right field of 1, any lane of 7 or more
                // becomes 7.
                int leftBound = GameScreen.segmentFlags[GameScreen.segmentOffsets[GameScreen.player.trackId] + _pt] >> 2 & 3;
                int _pt2 = GameScreen.player.trackPos;
                if (_pt2 < 0)
                {
                    _pt2 = 0;
                }
                rightBound = GameScreen.blockSize - (GameScreen.segmentFlags[_pt2 + GameScreen.segmentOffsets[GameScreen.player.trackId]] >> 4 & 3);
                if (lane <= leftBound)
                {
                    lane = leftBound + 1;
                }
                else if (lane >= rightBound)
                {
                    lane = rightBound;
                }
                // The spawned actor faces the player head on. Its mirror flag is flipped and its
                // direction is turned half way round, so direction 1 becomes 3.
                mirrored = !GameScreen.player.mirrored;
                direction = (GameScreen.player.direction + 2) % 4;
                trackId = GameScreen.player.trackId;
                // Spawns 5 rows ahead of the player, mapped through mirrorIndex for the reversed
                // direction.
                int rowMirrored = GameScreen.player.trackPos + 5;
                int _row = GameScreen.mirrorIndex(trackId, rowMirrored);
                // The ghost in mode 18 uses slot 1 of actors2, and every other case uses slot 0.
                int s = 0;
                if (GameScreen.gameMode == 18 && ghost)
                {
                    s = 1;
                }
                // spawnAt sets up the actor and placeOnTrack then positions it at the same track,
                // row, lane and depth.
                GameScreen.actors2[s].spawnAt(trackId, _row, GameScreen.player.depth, lane, direction);
                GameScreen.actors2[s].placeOnTrack(trackId, _row, lane, GameScreen.player.depth);
            }
        }
    }

}
