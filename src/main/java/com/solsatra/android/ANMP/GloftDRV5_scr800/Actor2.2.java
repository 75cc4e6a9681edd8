/*
 * A track actor spawns beside the player and escorts it, and this class also answers
 * tile-collision and overlay-drawing queries for it. While inactive, playTone adds frame deltas to
 * a static counter, and once that counter reaches a threshold it spawns the actor from the
 * player's position. While active, playTone runs an aiState switch: it shadows the player's
 * lateral position, or decelerates, or runs the staged wind-down in hasFinishedDelay. Static
 * fields (bonusMultiplier, isBoosting) and Game.player form state shared by every instance.
 * getTileCoord and drawShadow read the same lane and lateralPos that playTone updates.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

final class Actor2 implements GameConstants2
{
    /**
     * Shared by all instances: playTone adds each delta to it while the actor is inactive, and
     * resets it to 0 when a spawn is attempted and on every active call.
     */
    static int bonusMultiplier;
    static Actor2 player;
    static int bonusTimer;
    /**
     * Static flag set on spawn and cleared when the feature is off, when the bar drops under 100,
     * or when the wind-down sequence starts or finishes.
     */
    static boolean isBoosting;
    /**
     * Five parallel slots read by drawShadow; a slot draws only while its bonusTable entry is
     * positive, and its progress divides by hitValues, so an active slot needs a nonzero hitValues
     * entry.
     */
    private static int[] bonusTable = new int[5];
    private static int[] hitValues = new int[5];
    private static int[] hitOffsetsX = new int[5];
    private static int[] hitOffsetsY = new int[5];

    int frameOffset;
    int lane;
    int kind;
    int posOnTrack;
    int boundsX;
    int lateralPos;
    int animCol;
    int animRow;
    int fallCount;
    int drawZ;
    int jumpTimer;
    int heading2;
    int moveState;
    int heading3;
    int blinkTimer;
    int crashTimer;
    int accel;
    int speed;
    int targetSpeed;
    boolean active;
    boolean flipped;
    /**
     * Index 6 is the half-width used by clampX and the braking check, and indices 6+frameOffset
     * and 6-frameOffset give the left and right extents in getTileCoord, so frameOffset must keep
     * both in range; index 1 is set to 100 on spawn.
     */
    short[] segmentLengths;
    private int frameIndex;
    private int baseAngle;
    private int delay;
    /**
     * In aiState 2 this counts down by delta; while it is nonnegative the follow offset is 350,
     * after that 300, and it is refilled to distanceB whenever cooldown is positive.
     */
    private int hitCount;
    private int lastGear;
    /**
     * Stage of the hasFinishedDelay sequence; zero or below makes that method return false without
     * touching the timers.
     */
    private int moveMode;
    /**
     * bounceTimer counts down by delta each frame, and bounceHeight is the value it must fall
     * below to leave the current stage.
     */
    private int bounceTimer;
    private int bounceHeight;
    private int facingDir;
    int cooldown;
    int jumpCount = 0;
    boolean crashed;
    private boolean isCrashed;
    private boolean isAtStart;
    private boolean hasFocus;
    private boolean blocked;
    private boolean crashed2;
    int aiMode;
    int aiState;
    private boolean brakeFlag;
    int groupId;
    int brakeForce;

    // Tests this actor's width against the obstacle spans of the tile at the given column; -1 when nothing overlaps.
    private int getTileCoord(int column)
    {
        // Mirrors the column so that flipped actors index the row from the opposite end.
        if (flipped)
        {
            column = Game.columnCount[lane] - column;
        }
        short offsetA = segmentLengths[frameOffset + 6];
        short offsetB = segmentLengths[6 - frameOffset];
        int minX = lateralPos - offsetA;
        int maxX = lateralPos + offsetB;

        // The row is padded by 10 entries on each side, so valid columns run from -10 to
        // columnCount+9 and map to array index column+10.
        if (column >= Game.columnCount[lane] + 10 || column < -10)
        {
            return -1;
        }
        short tile = Game.collisionMap2[lane][column + 10];
        // Only type-3 tiles (top nibble 0x3000) carry obstacle spans; the two exact values
        // rejected are that type with index 0, with and without the 0x800 mirror bit.
        if ((tile & 0xf000) != 0x3000 || tile == 12288 || tile == 14336)
        {
            return -1;
        }
        int segIndex = tile & 0x7ff;
        short points[] = Game.eventPoints[segIndex];
        if (points == null)
        {
            return -1;
        }
        int flipFlag = tile & 0x800;
        int length = points.length;
        short segmentX = Game.layerGridJ[lane][column + 10];
        // Spans are stored as start/end pairs relative to the tile's layerGridJ origin, and the
        // loop returns on the first span that overlaps this actor.
        for (int i = 0; i < length; i += 2)
        {
            boolean isLarge = false;
            boolean isMedium = false;
            int startX = points[i] + segmentX;
            int endX = points[i + 1] + segmentX;
            // Spans wider than 2.5 beatUnit count as large and those wider than 1.5 as medium;
            // this only affects the result once an overlap is found.
            if (Game.absValue(endX - startX) > Game.beatUnit * 5 / 2)
            {
                isLarge = true;
            }
            else if (Game.absValue(endX - startX) > Game.beatUnit * 3 / 2)
            {
                isMedium = true;
            }
            int left, right;
            // A mirrored tile negates and swaps the ends so that left stays below right.
            if (flipFlag != 0)
            {
                left = -endX;
                right = -startX;
            }
            else
            {
                left = startX;
                right = endX;
            }
            int diffLeft = right - minX;
            int diffRight = maxX - left;
            // Both margins positive means the span and the actor's extent overlap; any crash in
            // progress suppresses all hits.
            if (diffLeft > 0 && diffRight > 0 && crashTimer == 0)
            {
                int time = Game.eventTimes[segIndex];
                // Flipped actors test bit 1 of the event time instead of bit 0; a set bit makes
                // the span passable while moving forward.
                if (flipped)
                {
                    time >>= 1;
                }
                if ((time & 1) == 1 && speed > 0)
                {
                    return -1;
                }
                if (isLarge)
                {
                    return 1;
                }
                if (isMedium)
                {
                    return 0;
                }
                // For narrow spans, 1 means the actor reaches further past the span's right end
                // than its left when travelling the player's way, reversed when travelling against
                // it; e.g. minX=100, maxX=200, span 150..260 gives diffLeft 160 and diffRight 50,
                // so a same-direction actor gets 0.
                return ((diffLeft <= diffRight || flipped != Game.player.flipped) && (diffLeft >= diffRight || flipped == Game.player.flipped)) ? 1 : 0;
            }
        }
        return -1;
    }

    /**
     * Draws per-module overlays of the frame group; mask selects which flag bits (4, 2, 8, 0x20)
     * each module may trigger.
     */
    private void drawShadow(int mask, int groupIndex)
    {
        int spriteId = Game.angleTable[kind][1];
        SpriteSheetRenderer sheet = Game.sprites[spriteId];

        // segmentLanes must hold a flag array for the group, and the sprite sheet must supply
        // offsets for it; otherwise nothing is drawn.
        if (groupIndex >= segmentLanes.length || segmentLanes[groupIndex] == null)
        {
            return;
        }

        int[] frameModules = sheet.getFrameModules(groupIndex);
        if (frameModules == null)
        {
            return;
        }
        // Nothing is drawn on screen states 45, 46, 47 and 49.
        if (Game.screenState == 45
                || Game.screenState == 46
                || Game.screenState == 47
                || Game.screenState == 49)
        {
            return;
        }
        for (int m = 0; m < segmentLanes[groupIndex].length; m++)
        {
            // Module offsets are interleaved x,y pairs, so module m reads entries 2m and 2m+1.
            int dx = frameModules[m << 1];
            int dy = frameModules[(m << 1) + 1];
            int flags = segmentLanes[groupIndex][m];
            boolean flipBit = (flags & 64) != 0;

            int hit = flags & mask;
            if ((hit & 4) != 0)
            {
                for (int k = 0; k < 5; k++)
                {
                    if (bonusTable[k] > 0)
                    {
                        // Fixed-point fraction of the slot's time already used: e.g. hitValues 40
                        // and bonusTable 10 gives three quarters of FIXED_ONE.
                        int progress = Game.toFixed(hitValues[k] - bonusTable[k]) / hitValues[k];
                        int polyOff = 0;
                        int polyCount = GameConstants2.lengthHalf
                                + Game.toPixel((GameConstants2.lengthFull - GameConstants2.lengthHalf)
                                        * progress
                                        * Game.toPixel(Game.FIXED_ONE
                                                + Math.abs(Game.getCosine(frameIndex - Game.angleOffset)) * 3));
                        // progress*(progress-lengthMax) is negative between 0 and lengthMax,
                        // giving an arc-shaped vertical offset scaled by fixedLimit.
                        int offY = -Game.toPixel(-Game.fixedMultiply(
                                Game.fixedDivide(Game.fixedMultiply(progress, progress - GameConstants2.lengthMax), Game.FIXED_ONE),
                                GameConstants2.fixedLimit));
                        // With negative tilt the vertical offset is also shifted sideways by
                        // cot(angleOffset) so the arc follows the tilted view.
                        if (Game.viewTilt < 0)
                        {
                            polyOff = Game.getCosine(Game.angleOffset) * offY / Game.getSine(Game.angleOffset);
                        }
                        Game.drawSpritePart(
                                3,
                                polyCount,
                                hitOffsetsX[k] + dx + polyOff,
                                hitOffsetsY[k] + dy + 8 + offY,
                                0,
                                0);
                    }
                }
            }

            if ((hit & 2) != 0)
            {
                // Sprite ids 21 to 25 cycle with the frame counter, and moveState 4 or 5 selects
                // frame 1 or 2.
                int frame = moveState == 4 ? 1 : (moveState == 5 ? 2 : 0);
                Game.drawSpritePart(
                        Game.frameCounter % 5 + 21,
                        drawZ,
                        animCol + dx,
                        animRow + dy + GameConstants.jumpStep,
                        0,
                        frame);
            }

            // Streaks appear only at distance 50 or above; each is two filled boxes from the
            // module point down to y=480.
            if ((hit & 8) != 0 && Game.getDistance(speed) >= 50)
            {
                int offsetX = (frameOffset != 0)
                        ? ((((dx << 3) + (Game.aimBias << 1)) >> 6))
                        : (dx > 0 ? 8 : -8);
                Game.graphics.setColor(0x2f2f2a);
                int px = animCol + dx;
                int py = animRow + dy;
                Game.drawBox(Game.graphics, px - 3, py, px + 3, py, px - 5 + offsetX, 480);
                Game.drawBox(Game.graphics, px - 5 + offsetX, 480, px + 3, py, px + 5 + offsetX, 480);
            }

            if ((hit & 0x20) != 0)
            {
                // Frame 1 is used when moveState is 0, frame 0 otherwise, and flag bit 64 mirrors
                // the sprite.
                if (moveState == 0)
                    Game.drawSpritePart(6, Game.toFixed(1), animCol + dx, animRow + dy + GameConstants.jumpStep, flipBit ? 1 : 0, 1);
                else
                    Game.drawSpritePart(6, Game.toFixed(1), animCol + dx, animRow + dy + GameConstants.jumpStep, flipBit ? 1 : 0, 0);
            }
        }
    }

    /**
     * Keeps x at least segmentLengths[6] inside the left and right edges; when that band is empty,
     * values below it get the lower bound.
     */
    private int clampX(int x)
    {
        short margin = segmentLengths[6];
        int minBound = getLeftEdge() + margin;
        int maxBound = getRightEdge() - margin;
        if (x < minBound)
        {
            x = minBound;
        }
        else if (x > maxBound)
        {
            x = maxBound;
        }
        return x;
    }

    /**
     * Scans up to four links of intersection from; returns whether the link that matches to is
     * stored in reversed form, and false when none matches.
     */
    static boolean checkExitOrientation(int from, int to)
    {
        int attempt = 0;
        boolean reversed = false;

        int exit;
        do
        {
            exit = Game.circuitLinks[from][attempt];
            // Link values 129 to 254 encode a reversed connection as 254 minus the target, so 250
            // means target 4 reversed; 255 is taken as is.
            if (exit > 128 && exit != 255)
            {
                exit = 254 - exit;
                reversed = true;
            }
            else
            {
                reversed = false;
            }
        }
        while (++attempt < 4 && exit != to);

        if (exit != to)
        {
            new StringBuffer().append("ERROR getOrientationExit: intersection(")
                    .append(from).append(") is not connected to the circuit(")
                    .append(to).append(")");
            reversed = false;
        }
        return reversed;
    }

    /**
     * True when index sits one step before other in a cycle of four positions 0 to 3, e.g. (2,3)
     * or (3,0).
     */
    private static boolean isBlocked(int index, int other)
    {
        return index - other == -1 || index - other == 3;
    }

    // Packs the x difference into the high bits and adds the y difference.
    private static int distanceBetween(int x1, int y1, int x2, int y2)
    {
        // x1-x2 is shifted before y1-y2 is added, e.g. differences 2 and 5 give 4096+5=4101; a
        // negative y difference borrows from the x field.
        return ((x1 - x2 << 11) + y1 - y2);
    }

    /**
     * Called once per update with the elapsed delta; it spawns the actor when the counter allows
     * and otherwise drives its aiState.
     */
    final void playTone(int delta)
    {
        // With the feature flag off the actor is always forced inactive, and because the inactive
        // branch also checks the flag, it cannot spawn.
        if (!Game.flagHQ)
        {
            active = false;
            isBoosting = false;
        }

        if (!active)
        {
            if (Game.flagHQ && Game.barValue >= 100)
            {
                int threshold;
                // Bar heights 9 and 18 take a per-level threshold in thousands; every other height
                // uses GameSettings.needsRedraw.
                if (Game.barHeight == 9 || Game.barHeight == 18)
                {
                    threshold = Game.heightTable[Game.currentLevel] * 1000;
                }
                else
                {
                    threshold = GameSettings.needsRedraw;
                }
                if (bonusMultiplier >= threshold)
                {
                    // The player must be at least 9 columns inside the padded row so that spawning
                    // beside it stays within the collision arrays.
                    if (Game.player.posOnTrack > -9 && Game.player.posOnTrack < Game.columnCount[Game.player.lane] + 10 - 1)
                    {
                        if (!Game.isSolid(Game.player.lane))
                        {
                            spawnFromPlayer();
                            jumpCount = 0;
                            active = true;
                            blinkTimer = 60;
                            segmentLengths[1] = 100;
                            isBoosting = true;
                            resetTrailState();
                        }
                        // The counter restarts even when a solid lane blocks the spawn, so the
                        // next attempt needs a full threshold again.
                        bonusMultiplier = 0;
                    }
                }
                else
                {
                    bonusMultiplier += delta;
                }
            }
            return;
        }
        Actor2 player = Game.player;
        bonusMultiplier = 0;

        // A lane change by the player relocates the actor back onto the player's lane.
        if (lane != Game.player.lane)
        {
            spawnFromPlayer();
        }

        // Positive elapsed seconds keep the current state unless the bar is under 100, which
        // forces deceleration even from states 5 to 7; otherwise the wind-down at state 5 begins.
        if (getElapsedSeconds() > 0 || aiState == 5 || aiState == 6 || aiState == 7)
        {
            if (Game.barValue < 100)
            {
                isBoosting = false;
                aiState = 3;
            }
        }
        else
        {
            isBoosting = false;
            aiState = 5;
        }

        switch (aiState)
        {
            case 2:
                int targetX;
                // The actor keeps whichever side of the player it is on; e.g. player at 1000 and
                // actor at 1200 gives target 1350, then 1300 once hitCount goes negative.
                if (hitCount >= 0)
                {
                    hitCount -= delta;
                    targetX = lateralPos > player.lateralPos
                            ? player.lateralPos + 350
                            : player.lateralPos - 350;
                }
                else
                {
                    targetX = lateralPos > player.lateralPos
                            ? player.lateralPos + 300
                            : player.lateralPos - 300;
                }

                // Lateral motion is one unit per call toward the clamped target, and the snap
                // stops it overshooting.
                if (cooldown <= 0)
                {
                    int clamped = clampX(targetX);
                    if (lateralPos > clamped)
                    {
                        lateralPos--;
                        if (lateralPos < clamped)
                        {
                            lateralPos = clamped;
                        }
                    }
                    else if (lateralPos < clamped)
                    {
                        lateralPos++;
                        if (lateralPos > clamped)
                        {
                            lateralPos = clamped;
                        }
                    }
                }

                if (cooldown > 0)
                {
                    hitCount = GameConstants2.distanceB;
                }

                // Speed, track column, heading and gear are copied from the player so that the
                // actor stays alongside it.
                speed = player.speed;
                targetSpeed = speed;
                updateCollision(delta);
                posOnTrack = player.posOnTrack;
                heading3 = player.heading3;
                lastGear = player.lastGear;
                break;

            case 3:
                // Decelerates by a fixed step each call and deactivates once speed would go
                // negative.
                speed -= Game.toSpeedUnit(20);
                updateCollision(delta);
                if (speed < 0)
                {
                    speed = 0;
                    active = false;
                }
                break;

            case 5:
                // No break: state 6 runs in the same call, so the first hasFinishedDelay step
                // happens right after beginLaneChange.
                beginLaneChange(true, true, true);
                aiState = 6;

            case 6:
                if (hasFinishedDelay(delta))
                {
                    aiState = 7;
                    isBoosting = false;
                    active = false;
                }
                updateCollision(delta);
                break;

            case 7:
                // State 7 ends once delay is zero.
                if (delay == 0)
                {
                    active = false;
                }
                break;
        }

        // States below 4 can make the player brake, since the actor is still in its path.
        if (aiState < 4)
        {
            short halfLeft = segmentLengths[6];
            short halfRight = segmentLengths[6];
            int left = lateralPos - halfLeft;
            int right = lateralPos + halfRight;
            int distance = Game.player.compareDistance(this);
            boolean playerBrake = Game.player.brakeFlag;

            // Player is close behind and within this actor's width while moving.
            if (distance >= 0
                    && distance <= 6144
                    && Game.player.lateralPos >= left
                    && Game.player.lateralPos <= right
                    && Game.player.speed > Game.toFixed(2) * 10 / 36)
            {
                Game.player.brakeFlag = true;
                // The timestamp is recorded only when braking starts, because playerBrake holds
                // the flag from before this call.
                if (!playerBrake)
                {
                    Game.timeStampLong = Game.animFrame;
                }
            }
        }
    }

    /**
     * Adds the same fraction of the heading difference to jumpTimer, heading2 and fallCount; a
     * zero denominator throws ArithmeticException.
     */
    final void playToneVolume(int numerator, int denominator)
    {
        int baseAngle = this.baseAngle;
        if (boundsX != posOnTrack)
        {
            baseAngle -= 2048;
        }

        // The base angle drops by 2048 when boundsX differs from posOnTrack; e.g. heading3 3000,
        // base 1000 and a ratio of 1/4 give a step of 500.
        int step = (heading3 - baseAngle) * numerator / denominator;
        jumpTimer += step;
        heading2 += step;
        fallCount += step;
    }

    /**
     * Advances the wind-down stages and returns true once the last one finishes, after
     * resetTurnState; modes 2 to 6 wait for bounceTimer to fall below bounceHeight.
     */
    private boolean hasFinishedDelay(int delta)
    {
        if (moveMode <= 0)
        {
            return false;
        }

        // Lets the actor drift at most 300 units past either edge during the sequence.
        if (lateralPos > getRightEdge() + 300)
        {
            lateralPos = getRightEdge() + 300;
        }
        else if (lateralPos < getLeftEdge() - 300)
        {
            lateralPos = getLeftEdge() - 300;
        }

        switch (moveMode)
        {
            case 1:
                int distance = Game.player.compareDistance(this);
                new StringBuffer().append("dist ").append(distance)
                        .append(" GAME_SEGMENT_LENGTH ").append(2048);

                // Within -512 to 1024 of the player the actor runs a little faster than it; more
                // than 2048 ahead it drops well below the player's speed and brakes toward 0.
                if (distance > -512 && distance < 1024)
                {
                    speed = Game.player.speed + Game.toFixed(10) * 10 / 36;
                    targetSpeed = Game.player.speed;
                }
                else if (distance > 2048)
                {
                    speed = Game.player.speed - Game.toFixed(50) * 10 / 36;
                    targetSpeed = 0;
                    accel = Game.toFixed(20) * 10 / 36;
                }
                else
                {
                    speed = Game.player.speed;
                    targetSpeed = speed;
                }

                // Outside aiMode 1, the direction is matched to the player's.
                if (aiMode != 1 && flipped != Game.player.flipped)
                {
                    reverseDirection();
                }

                // Applied on every mode-1 call, so the turn builds until a crash or start flag
                // moves it on.
                heading2 += facingDir * -256;
                jumpTimer += facingDir * -128;
                fallCount += facingDir * -128;
                drawTileRect(5, GameConstants2.shortDelayA, true, 2, 2, 0);

                if (isCrashed)
                {
                    moveMode = 2;
                    // Each new stage sets its deadline as the current timer minus that stage's
                    // length, e.g. a timer of 1000 and a length of 200 give 800.
                    bounceHeight = bounceTimer - GameConstants2.musicId;
                    break;
                }

                if (isAtStart)
                {
                    moveMode = 5;
                    blocked = true;
                    bounceHeight = bounceTimer - GameConstants2.fadeB;
                    break;
                }
                break;

            case 2:
                if (bounceTimer < bounceHeight)
                {
                    bounceHeight -= GameConstants2.cooldownFrames;
                    moveMode = 3;
                    heading2 += facingDir * 256;
                    break;
                }
                break;

            case 3:
                if (bounceTimer < bounceHeight)
                {
                    bounceHeight -= GameConstants2.fadeA;
                    moveMode = 4;
                    // Mode 3 undoes one mode-1 turn step on all three angles as it passes to mode
                    // 4.
                    heading2 += facingDir * 256;
                    jumpTimer += facingDir * 128;
                    fallCount += facingDir * 128;
                    break;
                }
                break;

            case 4:
                if (bounceTimer < bounceHeight)
                {
                    // The start flag takes priority over focus; with neither set, the sequence
                    // ends here.
                    if (isAtStart)
                    {
                        bounceHeight -= GameConstants2.fadeB;
                        moveMode = 5;
                        blocked = true;
                        break;
                    }
                    if (hasFocus)
                    {
                        spawnEffects(GameConstants2.intervalB);
                        bounceHeight -= GameConstants2.intervalB;
                        moveMode = 6;
                        break;
                    }

                    resetTurnState();
                    return true;
                }
                break;

            case 5:
                if (bounceTimer < bounceHeight)
                {
                    // Mode 5 stops the actor, unblocks it and, with focus, adds a final effects
                    // stage.
                    crashed2 = true;
                    blocked = false;
                    targetSpeed = 0;
                    accel = Game.toFixed(40) * 10 / 36;

                    if (hasFocus)
                    {
                        bounceHeight -= GameConstants2.intervalB;
                        moveMode = 6;
                        spawnEffects(GameConstants2.intervalB);
                        break;
                    }

                    resetTurnState();
                    return true;
                }
                break;

            case 6:
                if (bounceTimer < bounceHeight)
                {
                    resetTurnState();
                    return true;
                }
                break;
            default:
                break;
        }

        // The countdown runs only on calls that do not finish, so a finished sequence leaves
        // bounceTimer unchanged.
        bounceTimer -= delta;
        return false;
    }

    /**
     * True when index is one step after other in a cycle of four positions, e.g. (3,2) or (0,3);
     * it is the reverse of isBlocked.
     */
    static boolean isNextIndex(int index, int other)
    {
        return index - other == 1 || index - other == -3;
    }
}
