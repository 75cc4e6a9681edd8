/*
 * Keeps the state of one moving unit on the track and applies what happens to it: hits, stage
 * timers, lane turns, particles and AI steering. Most results are written into static fields of
 * GameCanvas, which also supplies the shared lists of units: player, boss, actors and enemies.
 * drawBlock and spawnEffects start timed stages through drawTile and drawTileRect, and
 * advanceTimer moves those stages forward and ends them. chooseTarget keeps target, targetKind and
 * lastRow from one call to the next, so each call continues the steering of the previous one.
 * checkLevelGoal and checkFailConditions share the scoring fields cachedScore, altScore, levelOver
 * and levelFailed: a lower score is better, and the failure paths set 4.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

/**
 * Gets the constants it uses, such as distanceA, baseLength, totalDuration, fadeB and intervalB,
 * from GameConstants2.
 */
final class Unit implements GameConstants2 {
    static Unit lastUnit;
    /**
     * Five slots that resetHistory sets back to zero, together with historyIndex and historyCount.
     */
    private static int[] bonusTable = new int[5];
    private static int historyIndex = 0;
    private static int historyCount = 0;
    int kind;
    int aiState;
    int groupId;
    int blinkTimer;
    int offsetX;
    /**
     * Zero means not crashed; the crash case of drawBlock sets it to 1 only when it is zero, and
     * canClimb requires zero. spawnEffects also adds it to the height at which particles start.
     */
    int crashTimer;
    int stateTimer;
    int stateStep;
    int stateCount;
    /**
     * While above zero, drawBlock ignores hits; each branch of its switch sets it again.
     */
    int cooldown;
    int cooldown2;
    int animTimer;
    public int controlMode;
    int moveState;
    int speed;
    int frameOffset;
    int jumpTimer;
    int fallCount;
    int posOnTrack;
    int boundsX;
    int lateralPos;
    int heading3;
    boolean flipped;
    boolean active2;
    /**
     * Set by a crash and by beginLaneChange, and cleared at the start of hit handling; while true
     * drawBlock returns at once.
     */
    boolean busy;
    /**
     * Read at frameOffset + 6 and 6 - frameOffset as the back and front extents, and at 12 as a
     * height, so frameOffset must keep both indices inside the array.
     */
    short[] segmentLengths;
    boolean grounded;
    boolean brakeLatch;
    boolean held;
    private int driftTimer;
    private int delay;
    private int effectDuration;
    private int effectLimit;
    /**
     * -1 means no stage is running; drawTile and drawTileRect set it, and advanceTimer does
     * nothing while it is negative.
     */
    private int gameStage;
    private int elapsed2;
    private int duration;
    /**
     * The priority of the running stage; a lower value wins, see drawTile.
     */
    private int priority;
    private int moveMode;
    /**
     * Sum of the durations added by beginLaneChange; doubled into GameCanvas.loadState when an
     * event starts.
     */
    private int bounceTimer;
    /**
     * -1 when the unit is left of the player (smaller lateralPos), otherwise 1.
     */
    private int facingDir;
    /**
     * When true, advanceTimer wraps the stage time instead of ending the stage.
     */
    private boolean endFlag;
    private boolean isCrashed;
    private boolean isAtStart;
    private boolean hasFocus;
    private boolean hidden;
    int lane;
    int direction;
    int direction2;
    int countdown = 0;
    /**
     * The track row that the current steering target was taken from, or -1 when there is none.
     */
    private int lastRow = 0;
    private Unit target = null;
    /**
     * Result of chooseTarget: -1 none, 0 or 1 a side to move to, 2 a close unit to dodge, 3 follow
     * the target, or a value returned by getTileCoord.
     */
    private int targetKind = -1;
    int column = 1;
    /**
     * Mode 0 gets sound, screen effects and its own damage rules in drawBlock; modes 1, 2 and 3
     * take other branches there and in chooseTarget.
     */
    int aiMode;

    /**
     * Applies a hit of the given type: damage, sound, screen feedback and the resulting movement.
     */
    private void drawBlock(int hitType, int amount, boolean applyDamage) {
        // Every hit either returns here or leaves cooldown or busy set, so later calls are ignored
        // until they are cleared.
        if ((this.busy) || (this.cooldown > 0)) {
            return;
        }

        // Only the unit that is GameCanvas.player opens the dialog and marks a key as down.
        if (this == GameCanvas.player) {
            GameCanvas.showDialog();
            GameCanvas.anyKeyDown = true;
        }

        // These barHeight modes never take damage; mode 5 skips damage only for hit type 9.
        if ((GameCanvas.barHeight == 16) || (GameCanvas.barHeight == 7) || (((GameCanvas.barHeight == 5) && (hitType == 9)) || (GameCanvas.barHeight == 10))) {
            applyDamage = false;
        }
        if (applyDamage) {
            int damage;
            // Types 1, 2, 10 and 11 cost the itemLimits value as it is; the others cost four
            // thirds of it, e.g. 30 becomes (30 << 2) / 3 = 40.
            if ((hitType == 1) || ((hitType == 2) || ((hitType == 10) || (hitType == 11)))) {
                damage = GameCanvas.itemLimits[hitType];
            }
            else {
                damage = (GameCanvas.itemLimits[hitType] << 2) / 3;
            }
            // Mode 0 units in barHeight 9 or 18 take half, so 40 becomes 20.
            if ((this.aiMode == 0) && ((GameCanvas.barHeight == 9) || (GameCanvas.barHeight == 18))) {
                damage /= 2;
            }
            // Integer division can reach zero, e.g. 1 becomes 4 / 3 = 1 and then 1 / 2 = 0, so the
            // cost is raised to at least 1.
            if (damage <= 0) {
                damage = 1;
            }
            // Grounded units take no damage. Energy becomes getElapsedSeconds() minus the cost,
            // except for mode 1 units in barHeight 7 or 3.
            if (!this.grounded) {
                if ((this.aiMode != 1) || ((GameCanvas.barHeight != 7) && (GameCanvas.barHeight != 3))) {
                    this.setEnergy(this.getElapsedSeconds() - damage);
                }
                // With no blink time left, a damaging hit is turned into type 0, the crash case
                // below.
                if (this.blinkTimer <= 0) {
                    hitType = 0;
                }
            }
        }
        // busy is cleared before the switch; only the crash case sets it again.
        this.active2 = true;
        this.busy = false;
        int sound = 16;
        // Because of short-circuit evaluation, progress is counted only while the level runs, for
        // mode 0 units, in barHeight 10. Reaching the level's layerFlag fails the level with score
        // 4.
        if ((!GameCanvas.levelOver) && (this.aiMode == 0) && (GameCanvas.barHeight == 10) && ((++GameCanvas.progress) >= GameCanvas.layerFlag[GameCanvas.currentLevel])) {
            GameCanvas.levelFailed = true;
            GameCanvas.levelOver = true;
            GameCanvas.cachedScore = 4;
            GameCanvas.altScore = 4;
        }
        // Exceptions from the sound player are dropped so the hit is still applied.
        try {
            if (this.aiMode == 0) {
                // In levels of group kind 23 with no bonus stage running, the countdown and sound
                // 26 replace the hit sound; otherwise types 10 and 11 play 17 and the rest play
                // 16.
                if ((GameCanvas.groupKind[GameCanvas.currentLevel] == 23) && (GameCanvas.bonusStage < 0) && (!GameCanvas.levelOver)) {
                    GameCanvas.startCountdown();
                    SoundPlayer.playSound(26, 1, 1);
                }
                else {
                    SoundPlayer.playSound((hitType == 10) || (hitType == 11) ? 17 : sound, 1, 1);
                }
            }
        }
        catch (Exception e) {
        }

        // A braking AI in modes 16 and 18 keeps its speed when hit.
        int slowDown;
        if ((this.aiMode == 1) && (this.held) && ((GameCanvas.barHeight == 16) || (GameCanvas.barHeight == 18))) {
            slowDown = 0;
        }
        else {
            slowDown = 1;
        }

        switch (hitType) {
            // Crash: busy plus the longer baseLength cooldown. The crash delay, a random 600 to
            // 1000 turned into fixed point, is drawn only on the first crash and not in
            // screenState 88 during event 45.
            case 0: {
                this.busy = true;
                this.cooldown = GameConstants2.baseLength;
                if ((this.crashTimer == 0) && ((GameCanvas.screenState != 88) || (GameCanvas.currentEvent != 45))) {
                    this.delay = GameCanvas.toFixed(GameCanvas.randomInRange(600, 1000));
                    this.crashTimer = 1;
                }

                this.cooldown2 = 0;
                this.moveState = 2;
                this.animTimer = 0;
                this.brakeLatch = false;
                // A mode 0 unit gets the marker, effect and sound and leaves through the inner
                // break, so only the other modes have their energy set to 0.
                if (this.aiMode == 0) {
                    GameCanvas.cursorX = GameConfig.markerStep;
                    GameCanvas.playEffect(1000, 1, 1, 5);
                    try {
                        SoundPlayer.playSound(17, 1, 1);
                    }
                    catch (Exception e) {
                    }
                    break;
                }
                this.setEnergy(0);
                break;
            }
            // Only non-player modes slow down here, e.g. speed 600 becomes 600 * 5 / 6 = 500; mode
            // 0 only gets the effect.
            case 6: {
                if (this.aiMode == 0) {
                    GameCanvas.playEffect(500, 1, 0, 3);
                }
                else if (slowDown != 0) {
                    this.speed = this.speed * 5 / 6;
                }
                this.cooldown = GameConstants2.distanceA;
                break;
            }
            // All modes slow to two thirds unless slowDown is 0, e.g. 600 becomes (600 << 1) / 3 =
            // 400.
            case 8: {
                if (this.aiMode == 0) {
                    GameCanvas.playEffect(800, 1, 1, 5);
                }
                if (slowDown != 0) {
                    this.speed = (this.speed << 1) / 3;
                }
                this.cooldown = GameConstants2.distanceA;
                break;
            }
            // Slows to three fifths, e.g. 600 becomes 360.
            case 9: {
                if (this.aiMode == 0) {
                    GameCanvas.playEffect(800, 1, 0, 5);
                }
                if (slowDown != 0) {
                    this.speed = this.speed * 3 / 5;
                }
                this.cooldown = GameConstants2.distanceA;
                break;
            }
            // Types 10 and 1 push the unit with a negative shift; types 2 and 11 below are the
            // mirror image.
            case 10:
            case 1: {
                if (this.aiMode == 0) {
                    this.drawTile(4, GameConstants2.distanceA / 2, false, 9);
                    GameCanvas.playEffect(500, 1, 0, 3);
                    // Outside rows -7 through columnCount + 7 of the lane, only type 10 shifts the
                    // unit; inside that range the jump timer restarts from accumulatedLength,
                    // drift resets and the unit always shifts.
                    if ((this.posOnTrack <= -8) || (this.posOnTrack >= GameCanvas.columnCount[this.lane] + 10 - 2)) {
                        if (hitType == 10) {
                            this.shiftLateral(-20);
                        }
                    }
                    else {
                        this.jumpTimer = GameCanvas.accumulatedLength;
                        this.driftTimer = 0;
                        this.shiftLateral(-20);
                    }
                }
                else {
                    // Other modes move only while 10 units of room remain before getRightEdge. The
                    // shift is -32 for mode 3 and -64 otherwise, and only while jumpTimer is above
                    // -107; lateralPos moves by 10 in either case.
                    if (this.lateralPos + 10 < this.getRightEdge()) {
                        if (this.aiMode == 3) {
                            if (this.jumpTimer > -107) {
                                this.shiftLateral(-32);
                            }
                        }
                        else {
                            if (this.jumpTimer > -107) {
                                this.shiftLateral(-64);
                            }
                        }
                        this.lateralPos += 10;
                    }
                }

                this.cooldown = GameConstants2.distanceA;
                break;
            }
            case 2:
            case 11: {
                if (this.aiMode == 0) {
                    this.drawTile(5, GameConstants2.distanceA / 2, false, 9);
                    GameCanvas.playEffect(500, 1, 0, 3);
                    if ((this.posOnTrack <= -8) || (this.posOnTrack >= GameCanvas.columnCount[this.lane] + 10 - 2)) {
                        if (hitType == 11) {
                            this.shiftLateral(20);
                        }
                    }
                    else {
                        this.jumpTimer = GameCanvas.accumulatedLength;
                        this.driftTimer = 0;
                        this.shiftLateral(20);
                    }
                }
                else {
                    // Mirror of the branch above: needs room before getLeftEdge, and shifts only
                    // while jumpTimer is below 107.
                    if (this.lateralPos - 10 > this.getLeftEdge()) {
                        if (this.aiMode == 3) {
                            if (this.jumpTimer < 107) {
                                this.shiftLateral(32);
                            }
                        }
                        else {
                            if (this.jumpTimer < 107) {
                                this.shiftLateral(64);
                            }
                        }
                        this.lateralPos -= 10;
                    }
                }

                this.cooldown = GameConstants2.distanceA;
                break;
            }
            // The only case that reads amount: speed grows by amount / 6, e.g. 60 adds 10.
            case 3: {
                if (this.aiMode == 0) {
                    GameCanvas.playEffect(400, 1, 0, 3);
                }
                this.speed += amount / 6;
                this.cooldown = GameConstants2.distanceA;
                break;
            }
            // Any other hit type only sets the cooldown.
            default: {
                this.cooldown = GameConstants2.distanceA;
                break;
            }
        }
    }

    /** Starts a stage unless one with a higher priority (lower value) is running. */
    private void drawTile(int stage, int stageDuration, boolean looping, int stagePriority) {
        // A running stage is replaced only by a strictly lower priority value; with priority 9
        // running, 0 to 8 replace it and 9 does not restart it.
        if (this.gameStage != -1) {
            if (this.priority <= stagePriority) {
                return;
            }
        }

        // endFlag is always cleared here, so stages started this way end once their duration has
        // passed.
        this.gameStage = stage;
        this.elapsed2 = 0;
        this.duration = stageDuration;
        this.endFlag = false;
        this.priority = stagePriority;
        this.hidden = false;
    }

    /**
     * Same priority rule as drawTile, but the stage can loop, is marked hidden, and stores the two
     * effect values.
     */
    private void drawTileRect(int stage, int stageDuration, boolean looping, int stagePriority, int effectDurationValue, int effectLimitValue) {
        if (this.gameStage != -1) {
            if (this.priority <= stagePriority) {
                return;
            }
        }

        this.gameStage = stage;
        this.elapsed2 = 0;
        this.duration = stageDuration;
        this.endFlag = looping;
        this.priority = stagePriority;
        this.hidden = true;
        this.effectDuration = effectDurationValue;
        this.effectLimit = effectLimitValue;
    }

    /**
     * Only in barHeight 17 while the level runs, and only when one of the two units is mode 0 with
     * a cooldown equal to distanceA, the value a non-crash hit assigns. The bgIndex bit then
     * depends on the other unit's mode, checked in the order 1 (bit 4), 3 (bit 16), 2 (bit 2), and
     * the first match wins.
     */
    private static void flagCollision(Unit first, Unit second) {
        if ((!GameCanvas.levelOver) && (GameCanvas.barHeight == 17)
                && (((first.aiMode == 0) && (first.cooldown == GameConstants2.distanceA)) || ((second.aiMode == 0) && (second.cooldown == GameConstants2.distanceA)))) {
            if ((first.aiMode == 1) || (second.aiMode == 1)) {
                GameCanvas.bgIndex |= 4;
                return;
            }

            if ((first.aiMode == 3) || (second.aiMode == 3)) {
                GameCanvas.bgIndex |= 16;
                return;
            }

            if ((first.aiMode == 2) || (second.aiMode == 2)) {
                GameCanvas.bgIndex |= 2;
            }
        }
    }

    /**
     * Sets the lane-change state of this unit and, when countdown is above zero, raises shared
     * flags first.
     */
    private void beginLaneChange(boolean crashed, boolean startFlag, boolean focus) {
        boolean rewarded = false;
        // Mode 1 sets holdFlags 16 and bgIndex 4, mode 3 sets 64 and 16, mode 2 sets only bgIndex
        // 2, and any other mode sets holdFlags 8 and bgIndex 2.
        if (this.countdown > 0) {
            if (this.aiMode == 1) {
                GameCanvas.holdFlags |= 16;
                GameCanvas.bgIndex |= 4;
            }
            else {
                if (this.aiMode == 3) {
                    GameCanvas.holdFlags |= 64;
                    GameCanvas.bgIndex |= 16;
                }
                else {
                    if (this.aiMode != 2) {
                        GameCanvas.holdFlags |= 8;
                    }

                    GameCanvas.bgIndex |= 2;
                }
            }
        }

        // A counted-down mode 1 unit records event 115 and, in barHeight 4, raises catIndex, the
        // count graded by checkLevelGoal and checkFailConditions.
        if ((this.countdown > 0) && (this.aiMode == 1)) {
            GameCanvas.recordEvent(115);
            if (GameCanvas.barHeight == 4) {
                ++GameCanvas.catIndex;
            }
            rewarded = true;
        }

        this.isCrashed = crashed;
        // isAtStart is always set, so fadeB is always part of bounceTimer; the total is fadeB,
        // plus totalDuration when crashed, plus intervalB when focused.
        this.isAtStart = true;
        this.hasFocus = focus;
        this.bounceTimer = 0;
        if (this.isCrashed) {
            this.bounceTimer += GameConstants2.totalDuration;
        }

        if (this.isAtStart) {
            this.bounceTimer += GameConstants2.fadeB;
        }

        if (this.hasFocus) {
            this.bounceTimer += GameConstants2.intervalB;
        }

        // When maxLife is 115, or a reward was given and events are not locked, an event starts
        // with loadState set to twice bounceTimer.
        if ((GameCanvas.maxLife == 115) || ((rewarded) && (!GameCanvas.eventLocked))) {
            GameCanvas.eventPending = true;
            GameCanvas.timer = 0;
            GameCanvas.eventStarted = true;
            GameCanvas.loadState = this.bounceTimer << 1;
        }

        // Reads GameCanvas.player, so the player must exist; an equal position counts as right.
        if (this.lateralPos < GameCanvas.player.lateralPos) {
            this.facingDir = -1;
        }
        else {
            this.facingDir = 1;
        }

        // busy makes drawBlock ignore hits from now on until it is cleared.
        this.moveMode = 1;
        this.busy = true;
    }

    /** Draws the frame matching progress / total and reports whether the last frame was reached. */
    private static boolean canEnter(SpriteSheetRenderer renderer, int animation, int x, int y, int progress, int total) {
        int frameCount = renderer.getModuleId(animation);
        // The frame is proportional to the progress, e.g. 8 frames at 30 of 60 gives frame 4; at
        // 60 of 60 it gives 8, which is past the last frame, so it is clamped to 7 and reported as
        // finished. total must not be zero.
        int frame = progress * frameCount / total;
        boolean finished = frame <= frameCount - 1 ? false : true;
        if (finished) {
            frame = frameCount - 1;
        }

        renderer.drawRotated(GameCanvas.graphics, animation, frame, x, y, 0);
        return finished;
    }

    /**
     * True only when the lane equals GameCanvas.baseColumn and offsetX equals GameCanvas.baseRow.
     */
    private boolean isAlongsidePlayer() {
        if (GameCanvas.baseColumn != this.lane) {
            return false;
        }

        if (this.offsetX != GameCanvas.baseRow) {
            return false;
        }

        return true;
    }

    /** Picks something to avoid or follow and steers towards a free spot. */
    private void chooseTarget(int chance) {
        // chance is a percentage: the roll absValue(nextRandom() % 100) is 0 to 99, and it goes
        // ahead when the roll is at most chance, e.g. 41 of 100 rolls for chance 40.
        boolean skip = GameCanvas.absValue(GameCanvas.nextRandom() % 100) > chance;
        // Mode 1 in states 3 and 4, and mode 2 in states 2, 3 and 4, never steer here.
        if ((this.aiMode != 1 || this.aiState != 3 && this.aiState != 4)
                && (this.aiMode != 2 || this.aiState != 3 && this.aiState != 4 && this.aiState != 2) && !skip) {
            int tileHere = -1;
            int tileNext = -1;
            int tileAfter = -1;
            // The lateral step starts at half of chance (40 gives 20), becomes the full chance
            // once a side is picked, becomes 75 when aiming at the next row, and is divided by 3
            // in barHeight 4.
            int step = chance * 50 / 100;
            this.targetKind = -1;
            int side = -1;
            Unit player = GameCanvas.player;
            // The player is a candidate only in the same lane and direction and ahead of this
            // unit, by row or by heading3 within the same row.
            if (this.lane == player.lane && this.flipped == player.flipped
                    && (this.posOnTrack < player.posOnTrack || this.posOnTrack == player.posOnTrack && this.heading3 < player.heading3)) {
                short backExtent = this.segmentLengths[this.frameOffset + 6];
                short frontExtent = this.segmentLengths[6 - this.frameOffset];
                short playerBack = player.segmentLengths[player.frameOffset + 6];
                short playerFront = player.segmentLengths[6 - player.frameOffset];
                // Lateral overlap test between the spans lateralPos - back to lateralPos + front
                // of both units; the side chosen is the one opposite the player, 1 when the player
                // is at or left of 0.
                if (this.lateralPos - backExtent <= playerFront + player.lateralPos && this.lateralPos + frontExtent >= player.lateralPos - playerBack) {
                    if (player.lateralPos <= 0) {
                        side = 1;
                    }
                    else {
                        side = 0;
                    }
                }
            }
            int bestDistance;
            if (side != -1 && (bestDistance = GameCanvas.absValue(this.compareDistance(GameCanvas.player))) < Integer.MAX_VALUE) {
                this.target = GameCanvas.player;
            }
            else {
                side = -1;
                bestDistance = Integer.MAX_VALUE;
            }
            // Mode 3 units ignore the boss; a compareRank result of -1 rules a unit out, otherwise
            // that result becomes the side.
            if (this.aiMode != 3) {
                int rank = this.compareRank(GameCanvas.boss);
                if (rank != -1) {
                    int distance = GameCanvas.absValue(this.compareDistance(GameCanvas.boss));
                    if (distance < bestDistance) {
                        this.target = GameCanvas.boss;
                        bestDistance = distance;
                        side = rank;
                    }
                }
            }
            // Because the comparison is strict, the nearest candidate wins and on a tie the one
            // checked earlier stays, with the player checked first.
            for (int index = 0; index < GameCanvas.bonusCount; index++) {
                Unit other = GameCanvas.actors[index];
                if (other != null && other.groupId != this.groupId) {
                    int rank = this.compareRank(other);
                    if (rank != -1) {
                        int distance = GameCanvas.absValue(this.compareDistance(other));
                        if (distance < bestDistance) {
                            this.target = other;
                            bestDistance = distance;
                            side = rank;
                        }
                    }
                }
            }
            // target is not cleared at the start, so when no candidate is found the target from an
            // earlier call is checked again below.
            for (int index = 0; index < GameCanvas.layerCount[GameCanvas.currentLevel]; index++) {
                Unit other = GameCanvas.enemies[index];
                if (other != null && other != this) {
                    int rank = this.compareRank(other);
                    if (rank != -1) {
                        int distance = GameCanvas.absValue(this.compareDistance(other));
                        if (distance < bestDistance) {
                            this.target = other;
                            bestDistance = distance;
                            side = rank;
                        }
                    }
                }
            }
            // Any unit other than the player within 100 turns the choice into a dodge, kind 2.
            if (bestDistance < 100 && this.target != GameCanvas.player) {
                side = 2;
            }
            if (side != -1) {
                this.targetKind = side;
                this.lastRow = this.posOnTrack;
                step = chance * 100 / 100;
            }
            else if (this.target != null) {
                // With no side picked, the unit follows its target as kind 3 while behind it, or
                // in the same row with heading3 no more than 100 past it; otherwise the target is
                // dropped.
                if (this.posOnTrack <= this.target.posOnTrack && (this.posOnTrack != this.target.posOnTrack || this.heading3 <= this.target.heading3 + 100)) {
                    side = 3;
                    this.targetKind = 3;
                    this.lastRow = -1;
                }
                else {
                    this.target = null;
                }
            }
            // Row 0 is excluded, so tileHere stays -1 at the first row.
            if (this.posOnTrack > 0 && this.posOnTrack < GameCanvas.columnCount[this.lane]) {
                tileHere = this.getTileCoord(this.posOnTrack);
            }
            boolean sameSide = true;
            // sameSide is false without a target, when the target runs the other way, or for mode
            // 1.
            if (this.target == null || this.target.flipped != this.flipped || this.aiMode == 1) {
                sameSide = false;
            }
            // Still behind the recorded row with nothing found here: keep aiming at that row's
            // tile, with step 75 when it is the next row, and fall back to following when it has
            // no tile.
            if (this.posOnTrack < this.lastRow && tileHere == -1 && side == -1) {
                this.targetKind = this.getTileCoord(this.lastRow);
                if (this.lastRow == this.posOnTrack + 1) {
                    step = 75;
                }
                if (this.targetKind == -1) {
                    this.targetKind = 3;
                }
            }
            else if (this.posOnTrack > this.lastRow || this.posOnTrack == 0 && side == -1 || !sameSide) {
                if (this.posOnTrack + 1 > 0 && this.posOnTrack < GameCanvas.columnCount[this.lane]) {
                    tileNext = this.getTileCoord(this.posOnTrack + 1);
                }
                if (this.posOnTrack + 2 > 0 && this.posOnTrack + 2 < GameCanvas.columnCount[this.lane]) {
                    tileAfter = this.getTileCoord(this.posOnTrack + 2);
                }
                if (tileHere != -1) {
                    this.targetKind = tileHere;
                    this.lastRow = this.posOnTrack;
                }
                else if (tileNext != -1) {
                    this.targetKind = tileNext;
                    this.lastRow = this.posOnTrack + 1;
                    step = 75;
                }
                else if (tileAfter != -1) {
                    this.targetKind = tileAfter;
                    this.lastRow = this.posOnTrack + 2;
                }
                else {
                    this.targetKind = -1;
                }
            }

            if (GameCanvas.barHeight == 4) {
                step /= 3;
            }

            // The direction of the move is mirrored for units running opposite to the player. The
            // result is clamped, e.g. with beatOffset -200 and beatUnit 100 it stays between -190
            // and 190.
            if (this.targetKind == 0) {
                if (this.flipped == GameCanvas.player.flipped) {
                    this.lateralPos -= step;
                }
                else {
                    this.lateralPos = step + this.lateralPos;
                }

                if (this.lateralPos < GameCanvas.beatOffset + GameCanvas.beatUnit / 10) {
                    this.lateralPos = GameCanvas.beatOffset + GameCanvas.beatUnit / 10;
                }
                else if (this.lateralPos > -GameCanvas.beatOffset - GameCanvas.beatUnit / 10) {
                    this.lateralPos = -GameCanvas.beatOffset - GameCanvas.beatUnit / 10;
                }
            }
            else if (this.targetKind == 1) {
                if (this.flipped == GameCanvas.player.flipped) {
                    this.lateralPos = step + this.lateralPos;
                }
                else {
                    this.lateralPos -= step;
                }

                if (this.lateralPos < GameCanvas.beatOffset + GameCanvas.beatUnit / 10) {
                    this.lateralPos = GameCanvas.beatOffset + GameCanvas.beatUnit / 10;
                }
                else if (this.lateralPos > -GameCanvas.beatOffset - GameCanvas.beatUnit / 10) {
                    this.lateralPos = -GameCanvas.beatOffset - GameCanvas.beatUnit / 10;
                }
            }
            else if (this.targetKind != 3 && this.posOnTrack >= 0 && this.posOnTrack < GameCanvas.columnCount[this.lane]) {
                // For other kinds, a slot from the shared GameCanvas.lateralPos mask (inverted for
                // opposite units) picks a lateral window, and the unit moves 10 toward it. For
                // example, beatOffset -200, beatUnit 96 and slot 1 give a window of -64 to -56.
                int openSlot = this.findOpenBit(this.flipped != GameCanvas.player.flipped ? ~GameCanvas.lateralPos : GameCanvas.lateralPos, this.column, this.posOnTrack);
                if (this.lateralPos < GameCanvas.beatOffset + -GameCanvas.beatOffset / 2 * openSlot + GameCanvas.beatUnit / 4 + GameCanvas.beatUnit / 8 * (openSlot % 2)) {
                    this.lateralPos += 10;
                }
                else {
                    int upperBound = GameCanvas.beatOffset + -GameCanvas.beatOffset / 2 * openSlot + GameCanvas.beatUnit / 3;
                    int slotShift = GameCanvas.beatUnit / 8;
                    if (this.lateralPos > openSlot % 2 * slotShift + upperBound) {
                        this.lateralPos -= 10;
                    }
                }
            }

            // With no kind chosen, lastRow is cleared so the next call does not resume an old row.
            if (this.targetKind == -1) {
                this.lastRow = -1;
            }
        }
    }

    /** Checks whether the time limit of the level has run out and sets the result. */
    private static boolean checkLevelGoal() {
        // Only levels with a positive cellEnabled value and no time left are judged; barHeight 18
        // returns false even then.
        if (GameCanvas.cellEnabled[GameCanvas.currentLevel] > 0) {
            if (GameCanvas.timeLeftA <= 0L) {
                if (GameCanvas.barHeight == 18) {
                    return false;
                }
                if (GameCanvas.barHeight == 2) {
                    // In barHeight 2 a lower lineCount is better: with pointTable rows 60, 80 and
                    // 100, a lineCount of 50000 gives 1, 70000 gives 2 and 90000 gives 3.
                    if ((GameCanvas.circuitState[GameCanvas.levelIndex] == 0) && ((GameCanvas.levelOver) && (GameCanvas.lineCount <= GameCanvas.pointTable[2][GameCanvas.currentLevel] * 1000))) {
                        GameCanvas.cachedScore = 3;
                        if (GameCanvas.lineCount < GameCanvas.pointTable[0][GameCanvas.currentLevel] * 1000) {
                            GameCanvas.cachedScore = 1;
                        }
                        else {
                            if (GameCanvas.lineCount < GameCanvas.pointTable[1][GameCanvas.currentLevel] * 1000) {
                                GameCanvas.cachedScore = 2;
                            }
                        }

                        GameCanvas.levelFailed = false;
                        GameCanvas.levelOver = true;
                        GameCanvas.altScore = GameCanvas.cachedScore;
                    }
                    else {
                        // Otherwise, exceeding cellEnabled * 1000 fails the level and sets
                        // finalFlag.
                        if (GameCanvas.lineCount > GameCanvas.cellEnabled[GameCanvas.currentLevel] * 1000) {
                            GameCanvas.levelFailed = true;
                            GameCanvas.levelOver = true;
                            GameCanvas.cachedScore = 4;
                            GameCanvas.altScore = 4;
                            GameCanvas.finalFlag = true;
                        }
                    }
                }
                else if (GameCanvas.barHeight == 4) {
                    // In barHeight 4 and 5 a higher count is better; below pointTable[2] nothing
                    // is set, but true is still returned.
                    if (GameCanvas.catIndex >= GameCanvas.pointTable[2][GameCanvas.currentLevel]) {
                        GameCanvas.cachedScore = 3;
                        if (GameCanvas.catIndex >= GameCanvas.pointTable[0][GameCanvas.currentLevel]) {
                            GameCanvas.cachedScore = 1;
                        }
                        else if (GameCanvas.catIndex >= GameCanvas.pointTable[1][GameCanvas.currentLevel]) {
                            GameCanvas.cachedScore = 2;
                        }

                        GameCanvas.levelFailed = false;
                        GameCanvas.levelOver = true;
                        GameCanvas.altScore = GameCanvas.cachedScore;
                    }
                }
                else if (GameCanvas.barHeight == 5) {
                    if (GameCanvas.pointsCollected >= GameCanvas.pointTable[2][GameCanvas.currentLevel]) {
                        GameCanvas.cachedScore = 3;
                        if (GameCanvas.pointsCollected >= GameCanvas.pointTable[0][GameCanvas.currentLevel]) {
                            GameCanvas.cachedScore = 1;
                        }
                        else {
                            if (GameCanvas.pointsCollected >= GameCanvas.pointTable[1][GameCanvas.currentLevel]) {
                                GameCanvas.cachedScore = 2;
                            }
                        }

                        GameCanvas.levelFailed = false;
                        GameCanvas.levelOver = true;
                        GameCanvas.altScore = GameCanvas.cachedScore;
                    }
                }
                else if (GameCanvas.barHeight == 19) {
                    GameCanvas.levelFailed = true;
                    GameCanvas.levelOver = true;
                    GameCanvas.altScore = GameCanvas.cachedScore;
                    GameCanvas.finalFlag = true;
                }
                else if (GameCanvas.barHeight == 20) {
                    // barHeight 20 succeeds with score 1 only once goalsReached reaches layerFlag.
                    if (GameCanvas.goalsReached >= GameCanvas.layerFlag[GameCanvas.currentLevel]) {
                        GameCanvas.levelFailed = false;
                        GameCanvas.levelOver = true;
                        GameCanvas.cachedScore = 1;
                        GameCanvas.altScore = 1;
                    }
                }
                else {
                    // Any other mode keeps the old score in altScore and sets cachedScore to 4.
                    GameCanvas.altScore = GameCanvas.cachedScore;
                    GameCanvas.cachedScore = 4;
                }

                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Moves the running stage forward by delta and ends it once its duration has passed.
     */
    private void advanceTimer(int delta) {
        if (this.gameStage < 0) {
            return;
        }

        this.elapsed2 += delta;
        // The stage ends only once elapsed time is strictly greater than duration.
        if (this.elapsed2 <= this.duration) {
            return;
        }

        // A looping stage keeps the overshoot, e.g. duration 100 with 95 + 10 gives 5; only one
        // duration is removed per call.
        if (this.endFlag) {
            this.elapsed2 -= this.duration;
            return;
        }

        this.resetTrailState();
        GameCanvas.advanceStep(7);
    }

    /** Starts the hit stage and throws out a burst of particles around the unit. */
    private void spawnEffects(int stageDuration) {
        int kindIndex = this.kind;
        // Mode 3 units in barHeight 9 or 18 use the sprite of actors[0]'s kind instead of their
        // own.
        int spriteKind = (this.aiMode == 3) && ((GameCanvas.barHeight == 9) || (GameCanvas.barHeight == 18)) ? GameCanvas.actors[0].kind : kindIndex;
        int spriteIndex = GameCanvas.angleTable[spriteKind][1];
        try {
            // Starts stage 0 at priority 0, which replaces any running stage unless its priority
            // is also 0. Any exception from the sprite lookup skips only the stage, and the
            // particles still spawn.
            this.drawTileRect(0, stageDuration, false, 0, 3, -(GameCanvas.sprites[spriteIndex].getFrameOffsetY(5) >> 1));
        }
        catch (Exception e) {
        }

        short height = this.segmentLengths[12];
        int halfHeight = height >> 1;
        short sideOffset = this.segmentLengths[this.frameOffset + 6];
        int lifetime = GameCanvas.toFixed(3000) / 1000;
        int trackPos = this.posOnTrack;
        int heading = this.heading3;
        int lateral = this.lateralPos;
        // For a unit running opposite to the player, row, angle and lateral position are converted
        // before the particles are placed.
        if (this.flipped != GameCanvas.player.flipped) {
            trackPos = GameCanvas.wrapPosition(this.lane, this.posOnTrack);
            heading = GameCanvas.reflectAngle(this.heading3);
            lateral = GameCanvas.negate(this.lateralPos);
        }

        // Five debris particles leave from half height with random sideways and forward speeds
        // scaled by 10 / 36: two wide to each side, two narrower with reduced forward speed, and
        // one straight with reduced speed.
        GameCanvas.pushAnimatedParticle(this.lane, trackPos, lateral, heading + halfHeight, this.crashTimer + 150,
                GameCanvas.toFixed(GameCanvas.randomInRange(35, 55)) * 10 / 36, this.speed,
                GameCanvas.toFixed(GameCanvas.randomInRange(35, 55)) * 10 / 36, lifetime, GameCanvas.randomInRange(1, 4), 0,
                GameCanvas.toFixed(600) / 1000, GameCanvas.toFixed(GameCanvas.randomInRange(35, 55)) * 10 / 36, 2, false);
        GameCanvas.pushAnimatedParticle(this.lane, trackPos, lateral, heading + halfHeight, this.crashTimer + 150,
                -(GameCanvas.toFixed(GameCanvas.randomInRange(35, 55)) * 10 / 36), this.speed,
                GameCanvas.toFixed(GameCanvas.randomInRange(35, 55)) * 10 / 36, lifetime, GameCanvas.randomInRange(1, 4), 0,
                GameCanvas.toFixed(600) / 1000, GameCanvas.toFixed(GameCanvas.randomInRange(35, 55)) * 10 / 36, 2, false);
        GameCanvas.pushAnimatedParticle(this.lane, trackPos, lateral, heading + halfHeight, this.crashTimer + 150,
                GameCanvas.toFixed(GameCanvas.randomInRange(20, 30)) * 10 / 36,
                this.speed - GameCanvas.toFixed(GameCanvas.randomInRange(20, 30)) * 10 / 36,
                GameCanvas.toFixed(GameCanvas.randomInRange(35, 55)) * 10 / 36, lifetime, GameCanvas.randomInRange(1, 4), 0,
                GameCanvas.toFixed(600) / 1000, GameCanvas.toFixed(GameCanvas.randomInRange(35, 55)) * 10 / 36, 2, false);
        GameCanvas.pushAnimatedParticle(this.lane, trackPos, lateral, heading + halfHeight, this.crashTimer + 150,
                -(GameCanvas.toFixed(GameCanvas.randomInRange(20, 30)) * 10 / 36),
                this.speed - GameCanvas.toFixed(GameCanvas.randomInRange(20, 30)) * 10 / 36,
                GameCanvas.toFixed(GameCanvas.randomInRange(35, 55)) * 10 / 36, lifetime, GameCanvas.randomInRange(1, 4), 0,
                GameCanvas.toFixed(600) / 1000, GameCanvas.toFixed(GameCanvas.randomInRange(35, 55)) * 10 / 36, 2, false);
        GameCanvas.pushAnimatedParticle(this.lane, trackPos, lateral, heading + halfHeight, this.crashTimer + 150, 0,
                this.speed - GameCanvas.toFixed(GameCanvas.randomInRange(35, 55)) * 10 / 36,
                GameCanvas.toFixed(GameCanvas.randomInRange(35, 55)) * 10 / 36, lifetime, GameCanvas.randomInRange(1, 4), 0,
                GameCanvas.toFixed(600) / 1000, GameCanvas.toFixed(GameCanvas.randomInRange(35, 55)) * 10 / 36, 2, false);
        // The last particle starts at full height, behind by the back extent and 50 above the
        // crash height, and uses its own values, a 4000 lifetime and true as the final argument.
        GameCanvas.pushAnimatedParticle(this.lane, trackPos, lateral - sideOffset, heading + height, this.crashTimer + 50,
                -(GameCanvas.toFixed(10) * 10 / 36), this.speed, GameCanvas.toFixed(75) * 10 / 36, GameCanvas.toFixed(4000) / 1000, 4, 0,
                GameCanvas.toFixed(400) / 1000, GameCanvas.toFixed(100) * 10 / 36, 1, true);
    }

    /** Checks whether the level is lost and sets the result. */
    private static boolean checkFailConditions() {
        boolean failed;
        // A level already marked failed returns true at once.
        if (GameCanvas.levelFailed) {
            failed = true;
        }
        else {
            if (GameCanvas.barHeight == 4) {
                // Below the lowest barHeight 4 threshold the score is 4 but levelOver is not set;
                // otherwise it is graded as in checkLevelGoal and then passes to the final check.
                if (GameCanvas.catIndex < GameCanvas.pointTable[2][GameCanvas.currentLevel]) {
                    GameCanvas.altScore = 4;
                    GameCanvas.cachedScore = 4;
                    return true;
                }
                GameCanvas.cachedScore = 3;
                if (GameCanvas.catIndex >= GameCanvas.pointTable[0][GameCanvas.currentLevel]) {
                    GameCanvas.cachedScore = 1;
                }
                else if (GameCanvas.catIndex >= GameCanvas.pointTable[1][GameCanvas.currentLevel]) {
                    GameCanvas.cachedScore = 2;
                }
                GameCanvas.altScore = GameCanvas.cachedScore;
            }
            else if (GameCanvas.barHeight == 5) {
                // Below the barHeight 5 threshold the level ends as failed and the current score
                // is kept in altScore.
                if (GameCanvas.pointsCollected < GameCanvas.pointTable[2][GameCanvas.currentLevel]) {
                    GameCanvas.altScore = GameCanvas.cachedScore;
                    GameCanvas.levelOver = true;
                    GameCanvas.levelFailed = true;
                    return true;
                }
            }
            else if (GameCanvas.barHeight == 2 && GameCanvas.cellEnabled[GameCanvas.currentLevel] > 0) {
                // Same grading as checkLevelGoal, except that a pass here does not set levelOver.
                if (GameCanvas.circuitState[GameCanvas.levelIndex] == 0 && GameCanvas.levelOver && GameCanvas.lineCount <= GameCanvas.pointTable[2][GameCanvas.currentLevel] * 1000) {
                    GameCanvas.cachedScore = 3;
                    if (GameCanvas.lineCount < GameCanvas.pointTable[0][GameCanvas.currentLevel] * 1000) {
                        GameCanvas.cachedScore = 1;
                    }
                    else if (GameCanvas.lineCount < GameCanvas.pointTable[1][GameCanvas.currentLevel] * 1000) {
                        GameCanvas.cachedScore = 2;
                    }
                    GameCanvas.levelFailed = false;
                    GameCanvas.altScore = GameCanvas.cachedScore;
                }
                else if (GameCanvas.lineCount > GameCanvas.cellEnabled[GameCanvas.currentLevel] * 1000) {
                    GameCanvas.levelFailed = true;
                    GameCanvas.levelOver = true;
                    GameCanvas.cachedScore = 4;
                    GameCanvas.altScore = 4;
                    GameCanvas.finalFlag = true;
                    return true;
                }
            }
            else {
                if (GameCanvas.barHeight == 18) {
                    // barHeight 18 fails unless actors[0] is in state 2, and returns without the
                    // final check.
                    if (GameCanvas.actors[0].aiState != 2) {
                        GameCanvas.altScore = GameCanvas.cachedScore;
                        GameCanvas.cachedScore = 4;
                        return true;
                    }
                    return false;
                }
                if (GameCanvas.barHeight == 7) {
                    // barHeight 7 and 16 fail once startTimeMark reaches GameConfig.visible or
                    // GameConfig.timeLimit.
                    if (GameCanvas.startTimeMark >= GameConfig.visible) {
                        GameCanvas.levelFailed = true;
                        GameCanvas.levelOver = true;
                        GameCanvas.altScore = GameCanvas.cachedScore;
                        GameCanvas.cachedScore = 4;
                        return true;
                    }
                }
                else if (GameCanvas.barHeight == 16) {
                    if (GameCanvas.startTimeMark >= GameConfig.timeLimit) {
                        GameCanvas.levelFailed = true;
                        GameCanvas.levelOver = true;
                        GameCanvas.altScore = GameCanvas.cachedScore;
                        GameCanvas.cachedScore = 4;
                        return true;
                    }
                }
                else if (GameCanvas.barHeight == 17) {
                    if (GameCanvas.lineCount > GameCanvas.cellEnabled[GameCanvas.currentLevel] * 1000) {
                        GameCanvas.levelFailed = true;
                        GameCanvas.levelOver = true;
                        GameCanvas.cachedScore = 4;
                        GameCanvas.altScore = 4;
                        GameCanvas.finalFlag = true;
                        return true;
                    }
                    // barHeight 17 also fails when barValue is exactly 100.
                    if (GameCanvas.barValue == 100) {
                        GameCanvas.levelFailed = true;
                        GameCanvas.levelOver = true;
                        GameCanvas.cachedScore = 4;
                        GameCanvas.altScore = 4;
                        return true;
                    }
                }
                else if (GameCanvas.barHeight == 6) {
                    // barHeight 6 reports failure when bannerSpeed is below layerFlag or is zero,
                    // without changing any score.
                    if (GameCanvas.bannerSpeed < GameCanvas.layerFlag[GameCanvas.currentLevel]) {
                        return true;
                    }
                    if (GameCanvas.bannerSpeed == 0) {
                        return true;
                    }
                }
                else if (GameCanvas.barHeight == 20) {
                    // barHeight 20 fails until the goals are reached and the level is over; after
                    // that levelFailed is cleared.
                    if (GameCanvas.goalsReached < GameCanvas.layerFlag[GameCanvas.currentLevel] || !GameCanvas.levelOver) {
                        return true;
                    }
                    GameCanvas.levelFailed = false;
                }
                else if (GameCanvas.barHeight == 21) {
                    return true;
                }
            }

            // Final check: a score numerically above the level's itemType fails, e.g. score 3 with
            // itemType 2.
            if (GameCanvas.cachedScore > GameCanvas.itemType[GameCanvas.currentLevel]) {
                GameCanvas.altScore = GameCanvas.cachedScore;
                GameCanvas.cachedScore = 4;
                failed = true;
            }
            else {
                failed = false;
            }
        }
        return failed;
    }

    /** Turns the unit onto one of the two exits of its lane and updates the dependent state. */
    private void resetPosition(int newDirection) {
        // Reads the two exits of the lane from groupFlags and groupAux; (d + 2) % 4 is treated as
        // the reverse of d.
        int firstExit = getOrientationExit(GameCanvas.groupFlags[this.lane], this.lane);
        int secondExit = getOrientationExit(GameCanvas.groupAux[this.lane], this.lane);
        if (newDirection == firstExit) {
            this.direction = newDirection;
        }
        else if (newDirection == secondExit) {
            this.direction = newDirection;
        }
        else if ((secondExit + firstExit) % 2 == 0) {
            return;
        }

        // Coming in reversed along one exit leaves by the other, e.g. exits 0 and 1 with direction
        // 2 give (2 + 2) % 4 = 0, so the direction becomes 1. This also runs after a direct match
        // above.
        if ((newDirection + 2) % 4 == firstExit) {
            this.direction = secondExit;
        }
        else {
            if ((newDirection + 2) % 4 == secondExit) {
                this.direction = firstExit;
            }
        }

        // Directions 0 and 3 count as flipped, and a flipped unit takes direction2 from groupAux
        // instead of groupFlags.
        if ((this.direction == 0) || (this.direction == 3)) {
            this.flipped = true;
        }
        else {
            this.flipped = false;
        }

        if (this.flipped) {
            this.direction2 = GameCanvas.groupAux[this.lane];
        }
        else {
            this.direction2 = GameCanvas.groupFlags[this.lane];
        }

        // Only a mode 0 unit copies direction2 to GameCanvas.bonusCounter.
        if (this.aiMode == 0) {
            GameCanvas.bonusCounter = this.direction2;
        }

        this.setFacing(this.direction);
        this.jumpTimer = 0;
        this.fallCount = 0;
    }

    /** Clears the shared history table and its counters. */
    static void resetHistory() {
        // Clears all five slots, the full length of the array.
        int index = 0;
        while (true) {
            if (index >= 5) {
                break;
            }

            Unit.bonusTable[index] = 0;
            ++index;
        }

        Unit.historyIndex = 0;
        Unit.historyCount = 0;
    }

    private boolean canClimb() {
        // True only when moving faster than toFixedDegrees(80), not crashed, and on a valid row
        // whose depthDelta entry is above 17. The row check keeps the index columnOffsets[lane] +
        // posOnTrack within the lane's rows.
        return this.speed > GameCanvas.toFixedDegrees(80) && this.crashTimer == 0 && this.posOnTrack >= 0
                && this.posOnTrack < GameCanvas.columnCount[this.lane]
                && GameCanvas.depthDelta[GameCanvas.columnOffsets[this.lane] + this.posOnTrack] > 17;
    }
}
