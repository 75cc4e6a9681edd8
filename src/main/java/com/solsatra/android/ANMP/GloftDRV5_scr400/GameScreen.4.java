/*
 * Holds the race screen's shared state in static fields and has the routines that start a level,
 * step per-slot motion counters, project the track ahead of the player into screen rows, and paint
 * the backdrop and the track's side walls. enterLevel resets state, writes the level's path
 * entries into the per-row cell arrays, calls loadLevel from a saved or new checkpoint and then
 * runs runStep four times. computeRows writes per-row arrays (entityTileIndex, bounds,
 * depthOffset2, entityHeights, segmentX, segmentY, segmentLen, tileScales) and clipTop.
 * drawBackdrop reads clipTop and drawSpanRows reads those arrays. advanceCounters moves sixteen
 * slots each tick and uses normalizeAngle to carry slotD overflow into slotB.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public final class GameScreen extends GameCanvas implements GameListener, TrackerCallback {
    static int screenId;
    static int subState;
    static int cameraX;
    static int menuIndex;
    static int stepIndex;
    static int[] focusValues;
    static int lastIndex;
    static int turnIndex;
    static int cursorX;
    static Sprite[] sprites;
    static boolean hasBadge;
    static int hoverIndex;
    static int cameraTilt;
    static int cameraMode;
    static int cameraLag;
    static int currentSprite;
    static int bgOffsetX;
    static int delayA;
    static int focalLength;
    static int cameraOffsetY;
    static int trackX;
    static int cameraX2;
    static int camX;
    static int camY;
    static int camZ;
    static int counterB;
    /**
     * Number of cells a segment's width is split into when drawSpanRows trims cells from its
     * sides.
     */
    static byte cellCount;
    static int entityCount;
    static byte[] tileFlags;
    static short[] rowCounts;
    static short[] entityOffset;
    static byte[] noteBytes;
    static boolean[] entityFlipped;
    static byte[] noteVelocities;
    static byte[] entityData;
    static int bgTileX;
    static int bgTileWidth;
    static int delayB;
    static int fillColor;
    static int ticksB;
    static int counterC;
    static int fogNear;
    static int fogFar;
    static int halfTile;
    static int currentTrack;
    static boolean flipView;
    static boolean flagB;
    static int[] entityType;
    static byte[] entryOrder;
    static int[] ownerIds;
    static int[] partSourceF;
    static byte[] animationModeA;
    static boolean frenchLayout;
    static short[] pathLengths;
    static short[][] pathSteps;
    static int[] gridFlags;
    static byte[] paletteIndex;
    static int actionSprite;
    static int distance;
    static int distanceB;
    static int hitX;
    static int hitY;
    static byte[] frameTable;
    static int modeIndex;
    static int[] heightsA;
    static int[] heightsB;
    static int[][] instrumentRangesA;
    static int[][] colorTableA;
    static int[][] instrumentEnvelopesA;
    static int[][] colorTableB;
    static byte[] instrumentKinds;
    static byte[][] noteTableBytes;
    static byte[][] eventFlags;
    static int[] entityTileIndex;
    static int[] bounds;
    static int[] depthOffset2;
    static int[] entityHeights;
    static int[] xScale;
    static int[] depthScale;
    static int[] yScale;
    static int[] tileScales;
    static int[] spawnY;
    static int[] rowX;
    static int[] rowWidth;
    static short[] laneFlags;
    static short laneFlag;
    static int hudHeight;
    static int lastSlot;
    static int[] segmentX;
    static int[] segmentY;
    static int[] segmentLen;
    static int clipTop;
    /**
     * Source of lane2, position, flipped and bumpY for the projection and probing code.
     */
    static Vehicle player;
    static Vehicle[] actors;
    static boolean[] keyDown;
    static int[] keyTimeB;
    static int[] keyCodeA;
    static int[] keyRepeatA;
    static boolean[] keyPressed;
    static int[] keyValue;
    static boolean isFinished;
    static int[] slotB;
    static int[] slotC;
    static int[] slotD;
    static int[] slotE;
    static int[] slotF;
    static int[] slotG;
    static int[] slotH;
    static int[] slotKey;
    static int resultCode;
    static boolean pendingA;
    static boolean pendingB;
    static short[][] cellFlags2;
    static short[][] cellParams;
    static short[][] cellExtra;
    static boolean[][] channelStepFlags;
    private static int[] palette;
    public static boolean gameOver;
    static Vehicle[] extras;
    public static int scoreTotal;
    static final int[] hudOffsets = {44, 43, 44, 52, 42};
    static final int[] altMenuIds = {42, 191, 76, 46, 77};
    static final int[] soundIds = {203, 80, 81, 79, 183, 9, 83};
    static final int[] colorCodesShort = {203, 80, 81, 79, 183, 9};
    static final int[] chainStatesA = {1, 179, 3, 137, 7};
    /**
     * Lowest row height allowed; computeRows raises any smaller value read from noteVelocities to
     * this one.
     */
    static final int floor = GameCanvas.toAngle(-7);
    public static final int[][] gridTable = {{4}};
    /**
     * Both tick stamps start negative rather than at zero.
     */
    static long lastTick = -10;
    static long lastTickB = -10;
    static byte[][] dataChunks;
    static int cameraMode2;
    static int activeIndex;
    static int entryCount;
    static int activeUnitIndex;
    static int aiCount;
    static int meterValue;
    static int savedMode;
    /**
     * checkpointTrack of -1 means no checkpoint is held; enterLevel then takes one from the player
     * or the level tables.
     */
    static int checkpointPos;
    static int checkpointTrack;
    static int[] rowOffsets;
    static int pendingScore;
    static int scoreTimer;
    static int randomCode;
    static int pickedSound;
    static int confirmFrames;
    static int offsetOriginX;
    static int offsetOriginY;
    static int speedGaugeTarget;
    static boolean confirmReadyA;
    static boolean canFlip;
    static int barX;
    static byte clearedBits;
    public static int pageIndex;
    static boolean keepExtras;
    static boolean frozen;

    /**
     * Points entryOrder at the frameTable array itself, so both names share one array and changes
     * show through either. It sets the count to that array's length and sets hoverIndex to -1,
     * which stands for no hovered entry.
     */
    static void resetEntries() {
        entryOrder = frameTable;
        entryCount = frameTable.length;
        hoverIndex = -1;
    }

    /**
     * Resets per-level state for level index, lays out its path data and loads the track. Call
     * order matters: the cell arrays are cleared and filled before loadLevel, and runStep runs
     * after loadLevel.
     */
    static void enterLevel(int index) {
        Vehicle.isNightMode = false;
        Vehicle.flagPending = true;
        frenchLayout = false;
        palette = null;
        speedGaugeTarget = -1;
        barX = -1;
        SoundManager.currentSound = 0;
        clearKeys();
        closePopup();
        isFinished = false;
        // aiCount comes from the active unit's grid entry; for entity types 7 and 16 it must be at
        // least 1, because actors[aiCount - 1] is read below.
        aiCount = gridFlags[activeUnitIndex];
        // A checkpoint is taken only when none is held, so a stored checkpoint survives
        // re-entering the level.
        if (checkpointTrack == -1) {
            // Owner code 254 takes the checkpoint from the player's current lane, position and
            // direction, as long as the player's lane2 is not 255; otherwise the level's own
            // tables supply it.
            if (ownerIds[index] == 254 && player.lane2 != 255) {
                checkpointTrack = player.lane2;
                checkpointPos = player.lane;
                savedMode = player.direction;
            } else {
                checkpointTrack = ownerIds[index];
                checkpointPos = partSourceF[index];
                savedMode = paletteIndex[index];
            }
        }
        for (int i = 0; i < focusValues.length; i++) {
            focusValues[i] = 0;
        }
        // With keepExtras set, the extra vehicles from the previous run are kept.
        if (!keepExtras && extras != null) {
            for (int i = 0; i < extras.length; i++) {
                extras[i] = null;
            }
        }
        gameOver = false;
        pageIndex = 0;
        actionSprite = 0;
        Vehicle.isFrozen = false;
        // Only the first entityCount rows are cleared; rows past that keep their old cell values.
        for (int i = 0; i < entityCount; i++) {
            for (int j = 0; j < cellFlags2[i].length; j++) {
                cellFlags2[i][j] = 0;
            }
        }
        // Each path entry is five shorts: value, row, column, param A, param B.
        for (int i = 0; i < (pathLengths[index] & 0xffff) / 5; i++) {
            short value = pathSteps[index][i * 5];
            short row = pathSteps[index][i * 5 + 1];
            short col = pathSteps[index][i * 5 + 2];
            short paramA = pathSteps[index][i * 5 + 3];
            short paramB = pathSteps[index][i * 5 + 4];
            // Columns are stored shifted by 10, so column -10 maps to slot 0; an entry is skipped
            // when its row or shifted column runs past the end of the arrays.
            if (row < cellFlags2.length && col + 10 < cellFlags2[row].length) {
                cellFlags2[row][col + 10] = value;
                cellParams[row][col + 10] = paramA;
                cellExtra[row][col + 10] = paramB;
                channelStepFlags[row][col + 10] = false;
                // On flipped rows, columns inside the row's length also get bit 0x800, on top of
                // the value written above.
                if (entityFlipped[row] && col >= 0 && col < rowCounts[row]) {
                    cellFlags2[row][col + 10] |= 0x800;
                }
            }
        }
        loadLevel(checkpointTrack, checkpointPos, savedMode);
        // runStep runs with turnIndex 0, 1, 2 and 3; turnIndex is then set back to 0 below.
        turnIndex = 0;
        while (turnIndex <= 3) {
            runStep(index);
            turnIndex++;
        }
        // Only entity types 7 and 16 rank the player against the last AI actor; every other type
        // starts with distance 0.
        if (entityType[index] != 7 && entityType[index] != 16) {
            distance = 0;
        } else {
            distance = player.rankAgainst(actors[aiCount - 1]);
        }
        distanceB = distance;
        turnIndex = 0;
        pendingScore = 0;
        scoreTimer = 4001;
        flagB = false;
        pendingA = false;
        if (animationModeA[activeIndex] == 11) {
            pendingA = true;
        }
        // Type 11 levels replace the world rows with the fixed single-entry gridTable.
        if (entityType[index] == 11) {
            pendingB = false;
            setWorldRows(gridTable);
        }
        pickedSound = randomCode;
        confirmFrames = 12;
        canFlip = true;
        confirmReadyA = true;
        meterValue = 0;
        scoreTotal = 100;
    }

    /**
     * When the player is flipped, the position is mirrored along the lane: 50 rows and position 10
     * give row 39. The lane is sampled here and again two rows further along the travel direction;
     * selectEntityPoint leaves each result in hitX and hitY. The method always returns 76 and
     * stores it in resultCode.
     */
    static int probeTrack() {
        int pos;
        if (player.flipped) {
            pos = (rowCounts[player.lane2] - player.position) - 1;
        } else {
            pos = player.position;
        }
        selectEntityPoint(player.lane2, pos);
        int oldX = hitX;
        int oldY = hitY;
        selectEntityPoint(player.lane2, pos + (player.flipped ? -2 : 2));
        int dx = hitX - oldX;
        int dy = hitY - oldY;
        resultCode = 76;
        return 76;
    }

    /**
     * Steps every active slot (slotKey at least 0) by delta ticks. slotC, slotD and slotE advance
     * by their rates slotF, slotG and slotH; mulFixed scales each rate by delta and the result is
     * divided by (tickScale * 10) / 2048. That integer divisor is zero unless tickScale * 10 is at
     * least 2048.
     */
    static void advanceCounters(int delta) {
        for (int i = 0; i < 16; i++) {
            if (slotKey[i] >= 0) {
                slotC[i] = slotC[i] + (GameCanvas.mulFixed(slotF[i], delta) / ((GameCanvas.tickScale * 10) / 2048));
                slotD[i] = slotD[i] + (GameCanvas.mulFixed(slotG[i], delta) / ((GameCanvas.tickScale * 10) / 2048));
                slotE[i] = slotE[i] + (GameCanvas.mulFixed(slotH[i], delta) / ((GameCanvas.tickScale * 10) / 2048));
                // When slotE drops below zero, a slot with keyPressed set bounces: it is clamped
                // to 0 and its rate turns around at two thirds, so a slotH of -300 becomes 200.
                // Any other slot gets slotKey 0, and the decrement below makes it negative, so it
                // is skipped next time for any positive delta.
                if (slotE[i] < 0) {
                    if (keyPressed[i]) {
                        slotE[i] = 0;
                        slotH[i] = (-((slotH[i] * 2) / 3));
                    } else {
                        slotKey[i] = 0;
                    }
                } else {
                    // Above zero, slotH loses keyRepeatA * delta each step, which bends slotE's
                    // path back toward zero.
                    slotH[i] = slotH[i] - GameCanvas.fromFixed(keyRepeatA[i] * delta);
                }
                normalizeAngle(i);
                // slotKey is a remaining-time counter; once it falls below zero the slot stops
                // updating.
                slotKey[i] = slotKey[i] - delta;
                // keyTimeB wraps by keyCodeA before delta is added: with keyCodeA 100, a value of
                // 130 becomes 30 and then 30 + delta.
                if (keyValue[i] > 0 || keyDown[i]) {
                    if (keyTimeB[i] > keyCodeA[i]) {
                        keyTimeB[i] = keyTimeB[i] - keyCodeA[i];
                    }
                    keyTimeB[i] = keyTimeB[i] + delta;
                }
            }
        }
    }

    // Projects the visible track segments into screen coordinates.
    static void computeRows() {
        int nextY = 0;
        int count = 7;
        int posA;
        int rowIdx;
        // With cameraMode2 at least 0, projection starts two rows behind the camera row and covers
        // 9 rows instead of 7.
        if (cameraMode2 >= 0) {
            rowIdx = camY - 2;
            posA = player.position - 2;
            count = 7 + 2;
        } else {
            rowIdx = camY;
            posA = player.position;
        }
        int accX = camX;
        int heightCur;
        // The starting row's height comes from noteVelocities at the lane's offset and is raised
        // to floor if lower; a row outside the lane counts as flat (0).
        if (rowIdx >= 0 && rowIdx < rowCounts[player.lane2]) {
            heightCur = noteVelocities[entityOffset[player.lane2] + rowIdx];
            if (heightCur < floor) {
                heightCur = floor;
            }
        } else {
            heightCur = 0;
        }
        int xCur = -cameraTilt;
        int zCur = -camZ;
        int zBase = -cameraOffsetY;
        int offsetA;
        // The player's row adds a vertical bump: the sine of its height times bumpY.
        if (posA >= 0 && posA < rowCounts[player.lane2]) {
            int raw = noteVelocities[entityOffset[player.lane2] + posA];
            int clamped = raw < floor ? floor : raw;
            int bump = player.bumpY;
            offsetA = GameCanvas.fixedSin(clamped) * bump;
        } else {
            offsetA = 0;
        }
        // The starting row's own slope term is added only when the player row and the start row
        // differ and the start row lies on the lane.
        int zPos = zBase - (GameCanvas.fromFixed(posA != rowIdx && rowIdx >= 0 && rowIdx < rowCounts[player.lane2] ? (GameCanvas.fixedSin(heightCur) << 11) + offsetA : offsetA) + cameraMode);
        int widthB = halfTile << 1;
        // clipTop starts at the screen bottom (240) and drops to the highest visible segment top
        // found below.
        clipTop = 240;
        int xNext = 0;
        int zNext = 0;
        int idx = 0;
        int slope = 0;
        // Each pass stores the current near edge for row idx, then moves the edge forward by half
        // of the row's direction sine, slope cosine and height sine.
        while (idx < count) {
            laneFlags[idx] = 0;
            laneFlag = 0;
            int deltaX = -GameCanvas.fixedSin(accX);
            slope = GameCanvas.fixedCos(heightCur);
            int heightNext = GameCanvas.fixedSin(heightCur);
            entityTileIndex[idx] = rowIdx;
            bounds[idx] = xCur;
            depthOffset2[idx] = zCur;
            entityHeights[idx] = zPos;
            xScale[idx] = deltaX;
            depthScale[idx] = slope;
            yScale[idx] = heightNext;
            int xMid = xCur - halfTile;
            int unusedA = 12 - 11;
            xCur = (deltaX >> 1) + xCur;
            int unusedB = 12 - 11;
            nextY = (slope >> 1) + zCur;
            int unusedC = 12 - 11;
            zNext = (heightNext >> 1) + zPos;
            xNext = xCur - halfTile;
            segmentLen[idx] = 0;
            tileScales[idx] = 0;
            // Only segments whose far edge reaches depth 500 are projected; nearer ones keep
            // segmentLen 0, which drawSpanRows treats as not visible.
            if (nextY >= 500) {
                // Clip the segment against the near plane.
                if (zCur < 500) {
                    // Linear interpolation to depth 500: with zCur 300 and nextY 700 the fraction
                    // is 200/400, so xMid and zPos move halfway toward the far edge.
                    xMid += (((xNext - xMid) * (500 - zCur)) / (nextY - zCur));
                    zPos += (((zNext - zPos) * (500 - zCur)) / (nextY - zCur));
                    zCur = 500;
                }
                // Perspective scale is focal length over depth in fixed point; x is centred on
                // 200, half of the 400-pixel width, and y is measured down from cameraLag.
                int scaleF = GameCanvas.toFixed(focalLength) / zCur;
                int screenY = cameraLag - GameCanvas.fromFixed(zPos * scaleF);
                int screenX = GameCanvas.fromFixed(xMid * scaleF) + 200;
                int widthF = GameCanvas.fromFixed(widthB * scaleF);
                // Widths are held between 22 and 1036. A width of 10 becomes 22 and screenX moves
                // left by 6 so the segment stays centred. Past 1036, screenX moves by half the
                // excess plus a share that grows with cameraTilt.
                if (widthF < 22) {
                    screenX += (widthF - 22) >> 1;
                    widthF = 22;
                } else if (widthF > 1036) {
                    int over = widthF - 1036;
                    screenX += (over >> 1) + ((over * cameraTilt) / (halfTile << 1));
                    widthF = 1036;
                }
                segmentX[idx] = screenX;
                segmentY[idx] = screenY;
                segmentLen[idx] = widthF;
                tileScales[idx] = scaleF;
            }
            // Stepping to the next row: in the normal view (cameraMode2 below 0) accX adds that
            // row's curve from noteBytes, and trackX keeps the running total.
            rowIdx++;
            if (rowIdx >= 0 && rowIdx < rowCounts[player.lane2]) {
                if (cameraMode2 < 0) {
                    accX += noteBytes[entityOffset[player.lane2] + rowIdx];
                    trackX = accX;
                }
                byte bv = noteVelocities[entityOffset[player.lane2] + rowIdx];
                if (bv < floor) {
                    heightCur = floor;
                } else {
                    heightCur = bv;
                }
            } else {
                heightCur = 0;
                trackX = accX;
            }
            if (segmentLen[idx] != 0 && clipTop > segmentY[idx]) {
                clipTop = segmentY[idx];
            }
            idx++;
            // The far edge of this row becomes the near edge of the next.
            zCur = nextY;
            zPos = zNext;
        }
        // The entry after the last row is cleared first, because drawSpanRows reads segmentLen[row
        // + 1]. Every per-row array needs count + 1 entries, which is 10 when cameraMode2 is at
        // least 0.
        segmentLen[idx] = 0;
        tileScales[idx] = 0;
        // The closing far edge is projected only when it lies past depth 500 and the last slope is
        // positive; its width is raised to 22 but has no upper limit.
        if (nextY >= 500 && slope > 0) {
            int scaleG = GameCanvas.toFixed(focalLength) / nextY;
            int screenYB = cameraLag - GameCanvas.fromFixed(zNext * scaleG);
            int screenXB = GameCanvas.fromFixed(xNext * scaleG) + 200;
            int widthG = GameCanvas.fromFixed(widthB * scaleG);
            bounds[idx] = xCur;
            depthOffset2[idx] = zCur;
            entityHeights[idx] = zPos;
            if (widthG < 22) {
                screenXB += (widthG - 22) >> 1;
                widthG = 22;
            }
            segmentX[idx] = screenXB;
            segmentY[idx] = screenYB;
            segmentLen[idx] = widthG;
            tileScales[idx] = scaleG;
            if (clipTop > segmentY[idx]) {
                clipTop = segmentY[idx];
            }
        }
    }

    // Keeps the fractional part within 0..2048, carrying whole units into slotB.
    static void normalizeAngle(int index) {
        // A value of exactly 2048 is left as it is, because the loops test greater than 2048 and
        // below 0. For example, 4500 becomes 404 and adds 2 to slotB.
        while (slotD[index] > 2048) {
            slotD[index] = slotD[index] - 2048;
            slotB[index] = slotB[index] + 1;
        }
        while (slotD[index] < 0) {
            slotD[index] = slotD[index] + 2048;
            slotB[index] = slotB[index] - 1;
        }
    }

    static void drawBackdrop() {
        // baseY is the bottom edge of sprite frame 1 (its height plus its y); the ground band
        // below it is filled further down.
        int baseY = sprites[currentSprite].getFrameHeight(1) + sprites[currentSprite].getFrameY(1);
        int bottomY = delayB + baseY;
        clearFrame();
        // A positive offsetOriginY fills a fillColor band above the view, clipped to the rows
        // above clipTop; a negative one fills a counterB band below the 240-pixel screen.
        if (offsetOriginY > 0) {
            GameCanvas.setClip(0, 0, 400, clipTop);
            GameCanvas.setColor(fillColor);
            GameCanvas.fillRect(0 - offsetOriginX, 0 - offsetOriginY, 400, offsetOriginY);
        } else if (offsetOriginY < 0) {
            GameCanvas.setColor(counterB);
            GameCanvas.fillRect(0 - offsetOriginX, 240, 400, -offsetOriginY);
        }
        if (delayA > 0) {
            GameCanvas.setColor(fillColor);
            GameCanvas.fillRect(0 - offsetOriginX, 0, 400, delayA - 0);
        }
        int tileW = bgTileWidth;
        // The sky (frame 0) and ground (frame 1) are each drawn twice, one tile width apart, so
        // they cover the screen while scrolling. With a positive shift of 150 and a tile width of
        // 400, copies land at -250 and 150. The sky follows bgOffsetX and the ground follows
        // bgTileX.
        if (bgOffsetX - offsetOriginX > 0) {
            int xa = (bgOffsetX - offsetOriginX) - tileW;
            sprites[currentSprite].paintFrame(GameCanvas.graphics, 0, xa, delayA + Layout.skyOffsetY, 0);
            sprites[currentSprite].paintFrame(GameCanvas.graphics, 0, xa + tileW, delayA + Layout.skyOffsetY, 0);
            int xb = (bgTileX - offsetOriginX) - bgTileWidth;
            sprites[currentSprite].paintFrame(GameCanvas.graphics, 1, xb, delayB + Layout.groundOffsetY, 0);
            sprites[currentSprite].paintFrame(GameCanvas.graphics, 1, xb + bgTileWidth, delayB + Layout.groundOffsetY, 0);
        } else if (bgOffsetX - offsetOriginX < 0) {
            int xa = bgOffsetX - offsetOriginX;
            sprites[currentSprite].paintFrame(GameCanvas.graphics, 0, xa, delayA + Layout.skyOffsetY, 0);
            sprites[currentSprite].paintFrame(GameCanvas.graphics, 0, xa + tileW, delayA + Layout.skyOffsetY, 0);
            int xb = bgTileX - offsetOriginX;
            sprites[currentSprite].paintFrame(GameCanvas.graphics, 1, xb, delayB + Layout.groundOffsetY, 0);
            sprites[currentSprite].paintFrame(GameCanvas.graphics, 1, xb + bgTileWidth, delayB + Layout.groundOffsetY, 0);
        } else {
            Sprite sprite = sprites[currentSprite];
            GraphicsContext gc = GameCanvas.graphics;
            int delay = delayA;
            sprite.paintFrame(gc, 0, 0, Layout.skyOffsetY + delay, 0);
            sprites[currentSprite].paintFrame(GameCanvas.graphics, 1, 0, delayB + Layout.groundOffsetY, 0);
        }
        // Any gap between the bottom of the ground frame and the top of the projected track is
        // filled with ticksB.
        if (clipTop > bottomY) {
            GameCanvas.setColor(ticksB);
            GameCanvas.fillRect(0 - offsetOriginX, bottomY, 400, clipTop - bottomY);
        }
    }

    static boolean isFlagSet(int index) {
        // Indices 0 and 1 always report false. clearedBits is a byte, so it is sign-extended: when
        // its bit 7 is set, indices 8 to 31 also report true.
        return index >= 2 && (clearedBits & (1 << index)) != 0;
    }

    // Draws the side walls or flat fills for each projected track segment.
    static void drawSpanRows() {
        int camYStart = camY;
        // hudHeight starts at the screen bottom and is lowered to the top of each full-width wall
        // drawn below.
        hudHeight = 240;
        int left = 0 - offsetOriginX;
        int right = left + 400;
        if (cameraMode2 < 0 && flipView || cameraMode2 < 0 || cameraX2 == 1 || cameraX2 == 3) {
        }
        int flip;
        // flip is 1 only for cameraX2 values 0 and 3; it swaps which colour table and which side
        // each wall uses.
        if (cameraX2 != 0 && cameraX2 != 3) {
            flip = 0;
        } else {
            flip = 1;
        }
        clearFrame();
        // The row count matches the one computeRows used for the same cameraMode2.
        int rowCount = cameraMode2 >= 0 ? 7 + 2 : 7;
        lastSlot = 0;
        int clipY = 240;
        int prevEdge = 0;
        int prevFlipA = 0;
        int prevTileA = 0;
        int prevB = 0;
        int runFlagB = 0;
        int tileCountA = 0;
        int runFlag = 0;
        int flagC = 0;
        int tileIdx = 0;
        int runX = 0;
        for (int row = 0; row < rowCount; row++) {
            int tile = entityTileIndex[row];
            byte code;
            int isOff;
            // Rows on the lane take their code from noteTableBytes. Rows before or after it take
            // their code from the track's 40-entry eventFlags, indexed by quadrant. For example,
            // quadrant 1 with a tile 3 rows past the end uses index 3, and quadrant 0 with tile -1
            // uses 0 + 20 = 20; the index is then held within 0 to 39.
            if (tile >= 0 && tile < rowCounts[player.lane2]) {
                code = noteTableBytes[player.lane2][tile];
                isOff = 0;
            } else {
                int quadrant = getQuadrant();
                if (quadrant == 1 || quadrant == 2) {
                    if (tile > 0) {
                        tileIdx = tile - rowCounts[player.lane2];
                    } else {
                        tileIdx = tile + 20;
                    }
                }
                if (quadrant == 0 || quadrant == 3) {
                    if (tile > 0) {
                        tileIdx = (20 - (tile - rowCounts[player.lane2])) - 1;
                    } else {
                        tileIdx = (-tile) - 1;
                    }
                }
                if (quadrant == 0 || quadrant == 2) {
                    tileIdx += 20;
                }
                if (tileIdx > 39) {
                    tileIdx = 39;
                }
                if (tileIdx < 0) {
                    tileIdx = 0;
                }
                code = eventFlags[currentTrack][tileIdx];
                isOff = 1;
            }
            // A row is drawn only when both its near edge and its far edge were projected.
            if (segmentLen[row] != 0 && segmentLen[row + 1] != 0) {
                rowX[row] = left;
                rowWidth[row] = 400;
                int xA = segmentX[row];
                int yTop = segmentY[row];
                int wA = segmentLen[row];
                int yA2 = segmentX[row + 1];
                int yBot = segmentY[row + 1];
                int wB = segmentLen[row + 1];
                if (yTop > 240) {
                    yTop = 240;
                }
                // On lanes with bit 0 of tileFlags set, walls span the whole width; their height
                // is the row height minus rowOffsets, so rowOffsets is also read at tile + 1.
                if (entityTileIndex[row] >= 0 && entityTileIndex[row] < rowCounts[player.lane2] && (tileFlags[player.lane2] & 1) == 1) {
                    int cellSpan = entityHeights[row] - rowOffsets[entityTileIndex[row]];
                    int tA = entityHeights[row + 1] - rowOffsets[entityTileIndex[row] + 1];
                    int fadeA = depthOffset2[row];
                    int tC;
                    // Fog amount runs from 0 at fogNear up to 256 at fogFar: with fogNear 1000 and
                    // fogFar 3000, a depth of 2000 gives 128.
                    if (fadeA > fogNear) {
                        tC = ((fadeA - fogNear) << 8) / (fogFar - fogNear);
                    } else {
                        tC = 0;
                    }
                    // The low four bits of the code pick a colour set, and tile parity alternates
                    // the shade between rows; flip changes both the parity and which table goes
                    // left or right.
                    int tD = code & 0xf;
                    int tE;
                    if (flip != 0) {
                        tE = tile & 1;
                    } else {
                        tE = (tile + 1) & 1;
                    }
                    int colA = blendColor(counterC, flip != 0 ? instrumentEnvelopesA[tD][tE] : instrumentRangesA[tD][tE], tC);
                    int colB = blendColor(counterC, flip != 0 ? instrumentRangesA[tD][tE] : instrumentEnvelopesA[tD][tE], tC);
                    int tF = cameraLag - GameCanvas.fromFixed(cellSpan * tileScales[row]);
                    int tG = cameraLag - GameCanvas.fromFixed(tA * tileScales[row + 1]);
                    int tH = segmentX[row] + (segmentLen[row] >> 1);
                    // The two halves, split at the segment centre, are filled only when the wall
                    // has height, clamped to the screen.
                    if (tF > tG) {
                        if (tF > 240) {
                            tF = 240;
                        }
                        if (tG < 0) {
                            tG = 0;
                        }
                        GameCanvas.setColor(colA);
                        GameCanvas.fillRect(0, tG, tH, tF - tG);
                        GameCanvas.setColor(colB);
                        GameCanvas.fillRect(tH, tG, 400 - tH, tF - tG);
                    }
                    if (hudHeight > tG) {
                        hudHeight = tG;
                    }
                } else {
                    // Lane rows read the left and right trim from bits 2-3 and 4-5 of entityData;
                    // rows off the lane reuse the last trim values read.
                    if (isOff == 0) {
                        flagC = (entityData[entityOffset[player.lane2] + tile] >> 2) & 3;
                        tileCountA = (entityData[entityOffset[player.lane2] + tile] >> 4) & 3;
                    }
                    int cellSpanB;
                    // Trim narrows the segment by whole cells. With wA 120, cellCount 4 and both
                    // trims 1, each cell is 30, xA moves 30 right and the width becomes 60. When
                    // the trims add up to at least cellCount, both edges collapse to the centre.
                    if (flagC <= 0 && tileCountA <= 0) {
                        cellSpanB = wA;
                    } else if (flagC + tileCountA >= cellCount) {
                        yA2 += (wB >> 1);
                        wB = 0;
                        cellSpanB = 0;
                        xA += (wA >> 1);
                    } else {
                        int tA = wA / cellCount;
                        int tB = wB / cellCount;
                        int tC = tA * flagC;
                        int tD = tB * flagC;
                        wB = wB - (tD + tB * tileCountA);
                        cellSpanB = wA - (tC + tA * tileCountA);
                        yA2 += tD;
                        xA += tC;
                    }
                    // A change in trim resets prevTileA, so the next wall starts a new run instead
                    // of joining the previous edge.
                    if (flagC != prevB || tileCountA != prevFlipA) {
                        prevTileA = 0;
                    }
                    if (yTop >= 0 && yBot <= 240) {
                        int tA = depthOffset2[row];
                        int tC;
                        if (tA > fogNear) {
                            tC = ((tA - fogNear) << 8) / (fogFar - fogNear);
                        } else {
                            tC = 0;
                        }
                        int tD = left + 400;
                        // Rising rows (top above bottom) draw nothing; they only record the
                        // running minimum top into spawnY.
                        if (yTop < yBot) {
                            clipY = GameCanvas.min(yTop, clipY);
                            spawnY[row] = clipY;
                        } else if (yTop >= yBot) {
                            // The bottom of the wall is held below hudHeight and inside the
                            // screen.
                            int tE = yTop >= hudHeight ? hudHeight - 1 : yTop >= 240 ? 239 : yTop;
                            int yClip = GameCanvas.max(yBot, 0);
                            // Walls are drawn only when the top two bits of the code are 01 and
                            // the row still has width.
                            if (tE >= yClip && rowWidth[row] > 0 && (code & 0xc0) == 64) {
                                int tF = code & 0xf;
                                boolean drawLeft;
                                boolean drawRight;
                                // instrumentKinds bit 1 or bit 2 picks the wall's side, and flip
                                // swaps that side; the first such row stores its top in lastSlot.
                                if ((instrumentKinds[tF] & 2) != 0) {
                                    if (flip != 0) {
                                        drawLeft = true;
                                        drawRight = false;
                                    } else {
                                        drawRight = true;
                                        drawLeft = false;
                                    }
                                    if (lastSlot == 0) {
                                        lastSlot = yTop;
                                    }
                                } else if ((instrumentKinds[tF] & 4) != 0) {
                                    if (flip != 0) {
                                        drawRight = true;
                                        drawLeft = false;
                                    } else {
                                        drawLeft = true;
                                        drawRight = false;
                                    }
                                    if (lastSlot == 0) {
                                        lastSlot = yTop;
                                    }
                                } else {
                                    drawLeft = false;
                                    drawRight = false;
                                }
                                int tG2;
                                if (flip != 0) {
                                    tG2 = tile & 1;
                                } else {
                                    tG2 = (tile + 1) & 1;
                                }
                                int colA = blendColor(counterC, flip != 0 ? instrumentEnvelopesA[tF][tG2] : instrumentRangesA[tF][tG2], tC);
                                int colB = blendColor(counterC, flip != 0 ? colorTableB[tF][tG2] : colorTableA[tF][tG2], tC);
                                int colC = blendColor(counterC, flip != 0 ? instrumentRangesA[tF][tG2] : instrumentEnvelopesA[tF][tG2], tC);
                                int colD = blendColor(counterC, flip != 0 ? colorTableA[tF][tG2] : colorTableB[tF][tG2], tC);
                                int tGA = heightsA[tF];
                                int tGB = heightsB[tF];
                                int tI = tileScales[row + 1];
                                // For lane rows in the normal view, walls are drawn as connected
                                // runs. The first row of a run sizes its edges from heightsA and
                                // heightsB at its own scale; later rows start from prevEdge so
                                // neighbouring slices meet.
                                if (isOff == 0 && cameraMode2 < 0) {
                                    int tJ;
                                    if (prevTileA == 0) {
                                        int tK = tileScales[row];
                                        int dimA = GameCanvas.fromFixed(tGA * tK);
                                        int dimB = GameCanvas.fromFixed(tK * tGB);
                                        runFlag = 1;
                                        runFlagB = 1;
                                        prevTileA = 1;
                                        tJ = dimB + (xA + cellSpanB);
                                        runX = xA - dimA;
                                    } else {
                                        tJ = prevEdge;
                                    }
                                    int dimA = GameCanvas.fromFixed(tGA * tI);
                                    int dimB = GameCanvas.fromFixed(tGB * tI);
                                    int yClip2;
                                    // runX carries the left slice's outer edge forward, so the
                                    // next row's left slice starts where this one ended.
                                    if (runFlagB != 0) {
                                        int tK = yA2 - dimA;
                                        drawSlice(runX, tK, xA + 2, yA2 + 2, yTop, yClip, left, colB, colA, drawRight);
                                        yClip2 = GameCanvas.max(xA, yA2);
                                        runX = tK;
                                    } else {
                                        yClip2 = 0;
                                    }
                                    // prevEdge records the right slice's outer edge for the next
                                    // row in the run.
                                    if (runFlag != 0) {
                                        prevEdge = (yA2 + wB) + dimB;
                                        drawSliceB(tJ, prevEdge, (xA + cellSpanB) - 2, (yA2 + wB) - 2, yTop, yClip, yClip2, tD, colD, colC, drawLeft);
                                    } else {
                                        prevEdge = tJ;
                                    }
                                } else {
                                    // Otherwise, when neither side is flagged, two flat rectangles
                                    // split at the segment centre fill the wall area in a single
                                    // fixed colour.
                                    int tJ = segmentX[row] + (segmentLen[row] >> 1);
                                    if (!drawRight && !drawLeft) {
                                        GameCanvas.setColor(8551275);
                                        GameCanvas.fillRect(left, yClip, tJ, yTop - yClip);
                                        GameCanvas.fillRect(left + tJ, yClip, tD - (tJ + left), yTop - yClip);
                                    }
                                }
                            }
                        }
                    }
                    int tA2 = tile + 1;
                    // Code bit 0x20 ends the current run so the next row starts fresh; both
                    // branches keep this row's trim values for the change test above.
                    if ((code & 0x20) != 0) {
                        prevTileA = 0;
                        prevB = flagC;
                        prevFlipA = tileCountA;
                    } else {
                        prevB = flagC;
                        prevFlipA = tileCountA;
                    }
                }
            }
        }
    }

    static final boolean isBelowLimit(int index) {
        // Always false while frozen; otherwise true when modeIndex is below column 2 of the
        // index's entry in limits.
        return frozen ? false : modeIndex < limits[index][2];
    }
}
