/*
 * Runs the static state of a racing screen. It places the camera behind the player on the
 * sectioned track, ranks the racers, reads vehicle stats from a packed resource, builds sprites,
 * and drives a sliding path panel. It also queues particles and draw records and fills clipped
 * polygon edges. All methods share the static fields rather than passing state. updateCamera reads
 * gPlayer together with the flat per-section arrays (sectionCurves, sectionHills) through
 * sectionOffsets. The particle and draw-batch writers fill fixed-size arrays that must be
 * allocated before use.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public final class GameScreen extends GameCanvas implements GameListener, TrackerCallback {
    static int mainState;
    static int cameraX;
    /**
     * Slide position of the panel driven by stepPath: 0 or less when hidden, 150 when fully open,
     * changing in steps of 25 or 50.
     */
    static int pathSlide;
    static int subState;
    static int menuCursor;
    static int[] menuEntries;
    static boolean stateChanged;
    static int loadingStep;
    static Sprite[] sprites;
    static int[][] layoutTable;
    static short[] pageIndexes;
    static byte[] byteBuffer;
    static int loadingTotal;
    static int selectedOption;
    static boolean redrawNeeded;
    static boolean resourcesLoaded;
    static int tickCount;
    static int camLateral;
    static int camLateralOffset;
    static int prevSegment;
    static int prevProgress;
    static int prevCurve;
    static int hillBase;
    static int horizonShift;
    static int fadeAlpha;
    static int raceTime;
    static int farLayerScroll;
    static int farLayerBase;
    static int farLayerHeight;
    static int farLayerY;
    static int lapTime;
    static int bestLapTime;
    static int cameraDistance;
    static int curveOrigin;
    static int scrollCounter;
    static int horizonY;
    static int camCurve;
    static int camSegment;
    static int camProgress;
    static short[] sectionLengths;
    static short[] sectionOffsets;
    static byte[] sectionCurves;
    static byte[] sectionHills;
    static int nearLayerScroll;
    static int nearLayerWidth;
    static int nearLayerHeight;
    static int nearLayerY;
    static int farLayerDivisor;
    static int nearLayerDivisor;
    static int originY;
    static int displayValue;
    static int drawBatchSize;
    static int layoutHeight;
    static int layoutWidth;
    static int layoutTop;
    static int layoutLeft;
    static int layoutBottom;
    static byte[][] tileMaps;
    static int pathTicks;
    static int[][] checkpointTables;
    static int[] trackNodes;
    static Vehicle gPlayer;
    static Vehicle[] gBots;
    static boolean[] particleLowTiles;
    static int[] particleHFlips;
    static int[] particleVFlips;
    static int[] particleXs;
    static int[] particleFinishAnims;
    static int[] particleYs;
    static int[] particleColours;
    static boolean[] particleTimed;
    static int[] particleIntervals;
    /**
     * Index of the most recently written entry in the 16-slot particle arrays; pushParticleFull
     * advances it before writing.
     */
    static int particleSlot;
    static int[] particleIds;
    static int[] particleFlags;
    static int[] particleTileSizes;
    static int[] particlePriorities;
    static int[] particleLods;
    static int[] particleAnimIds;
    static int[] particleLoops;
    static int[] particleSpeedFats;
    static int[] particleSpeedLods;
    static int shakeOffset;
    static boolean shakeDirection;
    static int resultCode;
    static int frameSkip;
    public static int pathIndex;
    static final int[] MAIN_MENU_TEXTS = {44, 43, 44, 52, 42};
    static final int[] PAUSE_MENU_TEXTS = {42, 191, 76, 46, 77};
    static final int[] RACE_MENU_TEXTS = {69, 191, 76, 46, 77};
    static final int[] OPTIONS_TEXTS = {203, 80, 81, 79, 183, 9, 83};
    static final int[] OPTIONS_TEXTS_SHORT = {203, 80, 81, 79, 183, 9};
    static final int[] INFO_TEXTS = {1, 3, 137, 7, 14};
    static int introStep = 0;
    static long lastEventTime = -10L;
    static long lastInputTime = -10L;
    static byte[][] levelData;
    static int curveMode;
    /**
     * Flat array of 11-int records appended by addParticle; it must hold 4096 * 11 ints for the
     * capacity check to hold.
     */
    static int[] drawBatch;
    static int[] quadColors;
    static int[] quadBuffer;
    static int trackIndex;
    /**
     * Set by stepPath when the last path entry is confirmed; while true the panel slides closed,
     * and it is cleared once pathSlide drops to 0 or below.
     */
    static boolean notifyDestroyedCalled;
    static int playerRank;
    /**
     * While true, sortVehicles leaves both order and ranks untouched.
     */
    static boolean rankingFrozen;

    // Places the camera behind the player on the current track section and updates the parallax layers.
    static void updateCamera() {
        // Example: originY 200 and fadeAlpha 0 give 100 + 128 - 1 = 227.
        horizonShift = (originY >> 1) + 128 - (fadeAlpha + 1);
        // Keeps last frame's camera values before they are overwritten below.
        prevSegment = camSegment;
        prevProgress = camProgress;
        prevCurve = camCurve;
        camSegment = gPlayer.segmentIndex;
        // The camera trails the player by cameraDistance + 640 progress units; a negative result
        // means it falls into the previous 2048-unit segment, handled below.
        camProgress = gPlayer.segmentProgress - (cameraDistance + 640);
        // Outside the section's segment range no curve or hill data is indexed, so the curve is
        // taken as flat (only -curveOrigin) and the horizon uses hillBase alone.
        if (camSegment < 0 || camSegment >= sectionLengths[gPlayer.sectionIndex]) {
            if (camProgress < 0) {
                camProgress += 2048;
                camSegment--;
                camCurve = 0 - curveOrigin;
                camLateral = gPlayer.lateralPos;
                // Backs the lateral position out over a whole segment (<< 11 is * 2048) and then
                // over the player's progress, with the player's own segment curve taken as 0.
                camLateral -= GameCanvas.fromFixed(GameCanvas.toFixed(camCurve) << 11);
                camLateral -= GameCanvas.fromFixed(GameCanvas.toFixed(camCurve + 0) * gPlayer.segmentProgress);
            } else {
                camCurve = 0 - curveOrigin;
                camLateral = gPlayer.lateralPos - GameCanvas.fromFixed(GameCanvas.toFixed(camCurve) * gPlayer.segmentProgress);
            }
            int scroll = scrollCounter;
            // Example: scroll 16 and farLayerDivisor 4 give 512; masking with angleSteps - 1 wraps
            // it when angleSteps is a power of two; 512 * 400 >> 11 = 100, plus farLayerBase,
            // modulo the 400-wide layer. Both divisors and nearLayerWidth must be non-zero.
            farLayerScroll = (farLayerBase + ((((scroll << 7) / farLayerDivisor) & (GameCanvas.angleSteps - 1)) * 400 >> 11)) % 400;
            int layerWidth = nearLayerWidth;
            nearLayerScroll = ((((scroll << 7) / nearLayerDivisor) & (GameCanvas.angleSteps - 1)) * layerWidth >> 11) % nearLayerWidth;
            horizonY = GameCanvas.fromFixed(GameCanvas.toFixed(hillBase) << 11);
            farLayerY = GameCanvas.fromFixed(farLayerHeight * Viewport.scaleY) - fadeAlpha;
            nearLayerY = GameCanvas.fromFixed(nearLayerHeight * Viewport.scaleY) - fadeAlpha;
        } else {
            if (camProgress < 0) {
                camProgress += 2048;
                camSegment--;
                // A negative curveMode reads the real curve of the player's segment; any other
                // value treats the road as straight.
                if (curveMode < 0) {
                    // Uses the player's segment curve negated; * 2048 >> 11 leaves the value
                    // unchanged and only rescales it in the 11-bit segment units.
                    camCurve = (-sectionCurves[sectionOffsets[gPlayer.sectionIndex] + gPlayer.segmentIndex] * 2048 >> 11) - curveOrigin;
                    camLateral = gPlayer.lateralPos;
                    camLateral -= GameCanvas.fromFixed(GameCanvas.toFixed(camCurve) << 11);
                    // The second subtraction uses the sum of the camera curve and the segment
                    // curve, scaled by how far the player is into the segment.
                    camLateral -= GameCanvas.fromFixed(GameCanvas.toFixed(camCurve + sectionCurves[sectionOffsets[gPlayer.sectionIndex] + gPlayer.segmentIndex]) * gPlayer.segmentProgress);
                } else {
                    camCurve = 0 - curveOrigin;
                    camLateral = gPlayer.lateralPos;
                    camLateral -= GameCanvas.fromFixed(GameCanvas.toFixed(camCurve) << 11);
                    camLateral -= GameCanvas.fromFixed(GameCanvas.toFixed(camCurve + 0) * gPlayer.segmentProgress);
                }
            } else if (curveMode < 0) {
                camCurve = (sectionCurves[sectionOffsets[gPlayer.sectionIndex] + gPlayer.segmentIndex] * 2048 >> 11) - curveOrigin;
                camLateral = gPlayer.lateralPos - GameCanvas.fromFixed(GameCanvas.toFixed(camCurve) * gPlayer.segmentProgress);
            } else {
                camCurve = 0 - curveOrigin;
                camLateral = gPlayer.lateralPos - GameCanvas.fromFixed(GameCanvas.toFixed(camCurve) * gPlayer.segmentProgress);
            }
            // The extra lateral offset is applied only when segment data exists; the out-of-range
            // branch above never adds it.
            camLateral += camLateralOffset;
            int scroll = scrollCounter;
            farLayerScroll = (farLayerBase + ((((scroll << 7) / farLayerDivisor) & (GameCanvas.angleSteps - 1)) * 400 >> 11)) % 400;
            int layerWidth = nearLayerWidth;
            nearLayerScroll = ((((scroll << 7) / nearLayerDivisor) & (GameCanvas.angleSteps - 1)) * layerWidth >> 11) % nearLayerWidth;
            // The hill delta is scaled by progress / 2048: a hill value of 16 at progress 1024
            // raises hillBase by 8.
            horizonY = GameCanvas.fromFixed(GameCanvas.toFixed(hillBase + (sectionHills[sectionOffsets[gPlayer.sectionIndex] + gPlayer.segmentIndex] * gPlayer.segmentProgress >> 11)) << 11);
            farLayerY = GameCanvas.fromFixed(farLayerHeight * Viewport.scaleY) - fadeAlpha;
            nearLayerY = GameCanvas.fromFixed(nearLayerHeight * Viewport.scaleY) - fadeAlpha;
        }
    }

    static final boolean isBlocked(int availHealth) {
        return false;
    }

    // Bubble-sorts the racers by progress and assigns their race positions.
    static void sortVehicles() {
        // Nothing is ranked with fewer than two racers, a frozen ranking, no track nodes, or once
        // the player has reached or passed the last checkpoint.
        if (gBots == null || gBots.length < 2 || rankingFrozen)
            return;
        if (trackNodes == null || trackNodes.length <= 0)
            return;
        int len = checkpointTables[trackIndex].length;
        if (gPlayer.checkpoint >= len)
            return;
        for (int j = 0; j < gBots.length; j++) {
            for (int i = 0; i < gBots.length - j - 1; i++) {
                // A racer moves one slot later (worse) when it is inactive, or when it has a
                // higher collisionCounter than an active neighbour, or the same counter with less
                // segmentProgress. A racer whose checkpoint has reached len is never moved back by
                // its own comparison.
                if ((!gBots[i].active || (gBots[i + 1].active && gBots[i].collisionCounter > gBots[i + 1].collisionCounter) ||
                        (gBots[i + 1].active && gBots[i].collisionCounter == gBots[i + 1].collisionCounter && gBots[i].segmentProgress < gBots[i + 1].segmentProgress)) &&
                        gBots[i].checkpoint < len) {
                    Vehicle vehicle = gBots[i];
                    gBots[i] = gBots[i + 1];
                    gBots[i + 1] = vehicle;
                }
            }
            // Each pass settles the last unsettled slot, so ranks are handed out from the back:
            // with three racers, slot 2 gets rank 3, then slot 1 rank 2, then slot 0 rank 1.
            gBots[gBots.length - j - 1].rank = gBots.length - j;
            // playerRank changes only when gPlayer is itself one of the gBots entries, compared by
            // reference.
            if (gBots[gBots.length - j - 1] == gPlayer)
                playerRank = gBots[gBots.length - j - 1].rank;
        }
    }

    static boolean hasGoalTile(int laneId) {
        // Stops at the first 'c' byte in the lane's tile map, setting resultCode and frameSkip to
        // 1; they stay unchanged when none is found.
        for (int i = 0; i < tileMaps[laneId].length; i++) {
            if (tileMaps[laneId][i] == 'c') {
                resultCode = 1;
                frameSkip = 1;
                return true;
            }
        }

        return false;
    }

    // Mixes two colours; v is the weight of color1 out of 256.
    static final int blendColor(int color1, int color2, int v) {
        // Out-of-range weights return the chosen colour as is, alpha included; blended results
        // always get alpha 0xff.
        if (v <= 0)
            return color2;
        if (v >= 256)
            return color1;
        int dest = 0xff000000;
        // Runs for the red, green and blue masks in turn; masking with p drops bits that spill
        // into the lower channel. The red sum can exceed int range, but only bits 24–31 of it
        // reach the masked result, and those survive the wraparound. Example: red 0xff against 0
        // at v 128 gives 0x7f.
        for (int p = 0xff0000; p > 0; p >>= 8)
            dest |= (((color1 & p) * v + (color2 & p) * (256 - v) >> 8) & p);

        return dest;
    }

    static final int loadVehicle(int i, Vehicle vehicle) {
        int result = -1;
        // Only the low 7 bits select the entry, so ids 0–127 are reachable and 128 maps back to 0.
        i &= 127;
        try {
            GameCanvas.openPack("/10");
            GameCanvas.openEntry(i);

            // Each read advances the open entry, so the order of reads must match the data layout
            // field by field. Any exception stops the reads and is ignored; fields read so far
            // keep their values, and the return is the first byte, or -1 if it was not reached.
            vehicle.frameData = new short[30];
            result = SoundManager.readByte();
            vehicle.frameData[29] = (short) SoundManager.readByte();

            vehicle.fuelCap = GameCanvas.scaleToFixed(SoundManager.readByte());
            vehicle.wear = SoundManager.readByte();

            vehicle.brakeAmount = GameCanvas.scaleToFixed(SoundManager.readShort());
            vehicle.horsepower = SoundManager.toFixedShift(SoundManager.readShort(), 8);
            vehicle.frontGap = GameCanvas.scaleToFixed(-SoundManager.readShort()) * 10 / 36;
            vehicle.rearGap = GameCanvas.scaleToFixed(SoundManager.readShort()) * 10 / 36;
            vehicle.topspeedAxlePos = GameCanvas.scaleToFixed(SoundManager.readShort()) * 10 / 36;

            // Derived before the 125% scaling below; since the scaling is linear the relation
            // still holds afterwards up to rounding. Example: axle 100 and rear 40 give 160, then
            // 125, 50 and 200.
            vehicle.topVsRearGap = vehicle.topspeedAxlePos + vehicle.topspeedAxlePos - vehicle.rearGap;

            vehicle.rearGap = vehicle.rearGap * 125 / 100;
            vehicle.topspeedAxlePos = vehicle.topspeedAxlePos * 125 / 100;
            vehicle.topVsRearGap = vehicle.topVsRearGap * 125 / 100;

            // Gears.
            int numGears = SoundManager.readByte();
            // Slot 0 is fixed at 0 and the read values fill slots 1 to numGears, so the array is
            // one longer than the count.
            vehicle.gears = new int[ numGears + 1 ];
            vehicle.gears[ 0 ] = 0;
            for( int ig = 0; ig < numGears; ig++ ){
                vehicle.gears[ ig + 1 ] = GameCanvas.scaleToFixed(SoundManager.readShort())*10/36;
            }

            // Grip.
            int numGrip = SoundManager.readByte();
            vehicle.grip = new int[ numGrip + 1 ];
            vehicle.grip[ 0 ] = 0;
            for( int ig = 0; ig < numGrip; ig++ ){
                int v = SoundManager.readShort();
                // The raw value is halved before scaleToFixed and then divided by 1000.
                vehicle.grip[ ig + 1 ] = GameCanvas.scaleToFixed( v>>1 ) / 1000;
            }

            vehicle.frameData[ 0 ] = (short)( SoundManager.readByte() * 100 );
            // The suspension value is the same byte * 100 stored in frameData slot 0.
            vehicle.suspension = vehicle.frameData[ 0 ];

            vehicle.frameData[ 1 ] = (short) SoundManager.readByte();
            vehicle.frameData[ 28 ] = (short) SoundManager.readByte();
            // These bytes are percentages of GameValues.spriteSize: 50 with a spriteSize of 40
            // stores 20.
            vehicle.frameData[ 2 ] = (short) ( SoundManager.readByte() * GameValues.spriteSize / 100 );
            vehicle.frameData[ 3 ] = (short) ( SoundManager.readByte() * GameValues.spriteSize / 100 );

            vehicle.frameData[ 3 ] = (short) ( SoundManager.readByte() * GameValues.spriteSize / 100 );
            vehicle.frameData[ 4 ] = (short) ( SoundManager.readByte() * GameValues.spriteSize / 100 );
            vehicle.frameData[ 5 ] = (short) ( SoundManager.readByte() * GameValues.spriteSize / 100 );
            vehicle.frameData[ 6 ] = (short) ( SoundManager.readByte() * GameValues.spriteSize / 100 );
            vehicle.frameData[ 7 ] = (short) ( SoundManager.readByte() * GameValues.spriteSize / 100 );
            vehicle.frameData[ 8 ] = (short) ( SoundManager.readByte() * GameValues.spriteSize / 100 );
            vehicle.frameData[ 9 ] = (short) ( SoundManager.readByte() * GameValues.spriteSize / 100 );
            vehicle.frameData[ 10 ] = (short) ( SoundManager.readByte() * GameValues.spriteSize / 100 );
            vehicle.frameData[ 11 ] = (short) ( SoundManager.readByte() * GameValues.spriteSize / 100 );

            vehicle.frameData[ 12 ] = (short) ( SoundManager.readByte() * GameValues.spriteSize / 100 * 10 );
            vehicle.frameData[ 13 ] = (short) ( SoundManager.readByte() * 10 );

            vehicle.frameData[ 14 ] = (short) ( SoundManager.readShort() * 10 );

            vehicle.frameData[ 15 ] = (short) ( SoundManager.readShort() * 100 );
            vehicle.frameData[ 16 ] = (short) ( SoundManager.readShort() * 10 );

            vehicle.frameData[ 17 ] = (short) SoundManager.readShort();
            vehicle.frameData[ 18 ] = (short) SoundManager.readShort();
            vehicle.frameData[ 19 ] = (short) SoundManager.readShort();
            vehicle.frameData[ 20 ] = (short) SoundManager.readShort();
            vehicle.frameData[ 21 ] = (short) SoundManager.readShort();
            vehicle.frameData[ 22 ] = (short) SoundManager.readShort();
            vehicle.frameData[ 23 ] = (short) SoundManager.readShort();
            vehicle.frameData[ 24 ] = (short) SoundManager.readShort();

            vehicle.frameData[ 25 ] = (short) SoundManager.readShort();
            vehicle.frameData[ 26 ] = (short) SoundManager.readShort();
            vehicle.frameData[ 27 ] = (short) SoundManager.readShort();

            // Only vehicles of kind 0 get a frame applied, looked up with the masked id.
            if( vehicle.kind == 0 ) {
                vehicle.applyFrame(GameScreen.resolveFrame(i));
            }
        } catch (Exception ex) {
        }
        return result;
    }

    public static int stepPath(int delta, int[] path) {
        // The HUD is drawn every call with the current path entry, before the slide state changes.
        GameScreen.drawHud(delta, path[pathIndex], 76);

        // Input is read only while the panel is fully open. Confirming on the last entry starts
        // the close by stepping back to 125, which sends later calls to the sliding branch.
        if (pathSlide == 150) {
            drawMessage(1, DisplayConstants.soundEnabled);
            // The key code checked depends on DisplayConstants.soundEnabled.
            if (GameCanvas.isKeyPressed(DisplayConstants.soundEnabled ? 18 : 19)) {
                if (pathIndex >= path.length - 1) {
                    SoundManager.play(12, 1, 1);
                    notifyDestroyedCalled = true;

                    pathSlide -= 25;
                } else {
                    pathIndex++;
                }
            }
        } else {
            if (!notifyDestroyedCalled) {
                // Opening moves 25 below 50 and 50 from 50 upward, clamped at 150: from 0 it goes
                // 25, 50, 100, 150.
                if (pathSlide >= 50) {
                    pathSlide += 25;
                }
                pathSlide += 25;
                if (pathSlide > 150) {
                    pathSlide = 150;
                }
            } else {
                // Closing mirrors the opening steps: from 125 it goes 75, 25, 0.
                if (pathSlide >= 50) {
                    pathSlide -= 25;
                }
                pathSlide -= 25;
            }
        }

        // Once closed, the path restarts at entry 0 and pathTicks is cleared, so the next call
        // opens the panel again.
        if (pathSlide <= 0 && notifyDestroyedCalled) {
            pathIndex = 0;
            notifyDestroyedCalled = false;
            pathTicks = 0;
        }

        return pathSlide;
    }

    // Returns the entry that follows key in pairs, or -1.
    static int findPairValue(int key, int[] pairs, int pairCount) {
        // Index 0 is never compared and the last index is never a key, so each match can read
        // pairs[i + 1]. Example: pairs {9, 5, 7, 3} with count 4 maps 5 to 7, and 3 to -1.
        for (int i = 1; i < pairCount - 1; i++)
            if (key == pairs[i]) {
                return pairs[i + 1];
            }
        return -1;
    }

    static Sprite createSpriteFrames(int index, int maxFrame, int resId, int count, boolean keepImageNull, boolean loadImagesInFrame) {
        Sprite sprite = new Sprite();
        sprite.load(GameCanvas.loadData(index), 0);
        // Walks the bits of maxFrame as a palette mask, stopping after its highest set bit or at
        // paletteCount. Example: 5 (binary 101) handles palettes 0 and 2.
        for (int i = 0; maxFrame >> i != 0 && i < sprite.paletteCount; i++)
            if (((maxFrame >> i) & 1) != 0) {
                // resId 1 remaps the palette with count, 2 builds it, and any other value leaves
                // it as loaded.
                switch (resId) {
                    case 1:
                        sprite.remapPalette(i, count);
                        break;

                    case 2:
                        sprite.buildPalette(i);
                        break;
                }

                if (keepImageNull)
                    sprite.buildCache(i, 0, -1, -1);
            }

        // Without per-palette caches the sprite is marked cached as a whole; with them, raw data
        // is freed only after every cache has been built.
        if (!keepImageNull) {
            sprite.setCached(true);
        }
        if (keepImageNull && loadImagesInFrame) {
            sprite.freeRawData();
        }
        return sprite;
    }

    static Sprite createSprite(int index, int maxFrame, boolean keepImageNull, boolean loadImagesInFrame) {
        // Passes resId 0, so palettes are neither remapped nor rebuilt.
        return createSpriteFrames(index, maxFrame, 0, 0, keepImageNull, loadImagesInFrame);
    }

    static Sprite loadSprite(final int index, final boolean keepImageNull, int defId, int tm) {
        Sprite sprite = new Sprite();

        GameCanvas.log("<== LoadSprite(" + index + ")");
        // The 24-bit mask selects palettes 0–23, capped by paletteCount, and raw data is always
        // freed after caching when keepImageNull is set.
        return sprite = createSprite(index, 16777215, keepImageNull, true);
    }

    static void setCameraX(int store, int x) {
        // changeState runs first, so it still sees the old cameraX.
        changeState(store);
        cameraX = x;
    }

    static void copySpriteSlot(int slot, int spriteIndex, int frame, int params) {
        Sprite s = GameScreen.sprites[spriteIndex];
        int prevIndex = 27, prevCount = 0;
        if (slot > 0) {
            // Each slot starts where the previous one ends, and slot 0 starts at 27, so slots must
            // be filled in increasing order. Example: three modules in slot 0 make slot 1 start at
            // 30.
            prevIndex = GameScreen.pageIndexes[ slot - 1 ];
            prevCount = GameScreen.byteBuffer[ slot - 1 ];
        }
        GameScreen.pageIndexes[ slot ] = (short)( prevIndex + prevCount );

        // The module count is kept as a byte, so counts above 127 read back negative.
        GameScreen.byteBuffer[ slot ] = (byte) s.getModuleCount(frame);
        for (int i = 0; i < s.getModuleCount(frame); i++) {
            setSlot( GameScreen.pageIndexes[ slot ] + i, spriteIndex, s.getModuleId(frame, i), new int[]{params}, false);
        }
    }

    static final void drawSpriteAt(int id, int x, int y, int anchor, int t0) {
        // Resolves the text id through GameCanvas.getString and draws it with the string overload.
        drawSpriteAt(GameCanvas.getString(id), x, y, anchor, t0);
    }

    static final void drawLayoutSprite(int index, int x, int y, int anchor, int t0, int t1) {
        // Each layoutTable row holds a sprite index in column 0 and a frame in column 1.
        int sprite = GameScreen.layoutTable[index][0];
        int frame = GameScreen.layoutTable[index][1];
        GameScreen.drawButton(GameScreen.sprites[sprite], frame, x, y, anchor, t0, t1);
    }

    static void addParticle(int id, int colour, int xPos, int yPos, int w, int h, int m, int ang, int l, int f, int n) {
        // Once 4096 records are queued, further records are dropped without notice until
        // drawBatchSize is reset.
        if (drawBatchSize >= 4096) {
            return;
        }

        // Each record takes 11 consecutive ints at drawBatchSize * 11, in argument order.
        drawBatch[ drawBatchSize * 11 + 0 ] = id;
        drawBatch[ drawBatchSize * 11 + 1 ] = colour;
        drawBatch[ drawBatchSize * 11 + 2 ] = xPos;
        drawBatch[ drawBatchSize * 11 + 3 ] = yPos;
        drawBatch[ drawBatchSize * 11 + 4 ] = w;
        drawBatch[ drawBatchSize * 11 + 5 ] = h;
        drawBatch[ drawBatchSize * 11 + 6 ] = m;
        drawBatch[ drawBatchSize * 11 + 7 ] = ang;
        drawBatch[ drawBatchSize * 11 + 8 ] = l;
        drawBatch[ drawBatchSize * 11 + 9 ] = f;
        drawBatch[ drawBatchSize * 11 + 10 ] = n;

        drawBatchSize++;
    }

    static void pushParticle(int id, int f, int tileSize, int p, int lod, int aniId, int loopNum, int aniSpeedFat, int aniSpeedLod, int horizontalFlip, int verticalFlip, int x, int y, int colour, boolean highTile) {
        GameCanvas.log("PushAnimatedParticle scaleAnimIndex " + horizontalFlip);
        // highTile fills the update position, which is stored as particleTimed; particleLowTiles
        // is set to true and the interval to 0.
        pushParticleFull(id, f, tileSize, p, lod, aniId, loopNum, aniSpeedFat, aniSpeedLod, horizontalFlip, verticalFlip, x, y, colour, highTile, true, 0);
    }

    static void pushParticleIndexed(int id, int f, int tileSize, int p, int lod, int aniId, int loopNum, int aniSpeedFat, int aniSpeedLod, int horizontalFlip, int verticalFlip, int x, int y, int colour, boolean lowTile, int index) {
        // lowTile fills the update position (particleTimed), particleLowTiles is set to false, and
        // index becomes the interval.
        pushParticleFull(id, f, tileSize, p, lod, aniId, loopNum, aniSpeedFat, aniSpeedLod, horizontalFlip, verticalFlip, x, y, colour, lowTile, false, index);
    }

    // Stores the particle in the next slot of a 16-entry ring buffer.
    static void pushParticleFull(int id, int f, int tileSize, int p, int lod, int aniId, int loopNum, int aniSpeedFat, int aniSpeedLod, int horizontalFlip, int verticalFlip, int x, int y, int colour, boolean update, boolean lowTile, int index) {

        // With particleSlot at 15 the next push goes to slot 0, overwriting whatever was there
        // once the ring has wrapped.
        if (++particleSlot >= 16) {
            particleSlot = 0;
        }

        particleIds[ particleSlot ] = id;
        particleFlags[ particleSlot ] = f;
        particleTileSizes[ particleSlot ] = tileSize;
        particlePriorities[ particleSlot ] = p;
        particleLods[ particleSlot ] = lod;
        particleAnimIds[ particleSlot ] = aniId;
        particleLoops[ particleSlot ] = loopNum;
        particleSpeedFats[ particleSlot ] = aniSpeedFat;
        particleSpeedLods[ particleSlot ] = aniSpeedLod;
        particleHFlips[ particleSlot ] = horizontalFlip;
        particleVFlips[ particleSlot ] = verticalFlip;
        particleXs[ particleSlot ] = x;
        // Every new particle starts with the fixed marker -123456 here.
        particleFinishAnims[ particleSlot ] = -123456;
        particleYs[ particleSlot ] = y;
        particleColours[ particleSlot ] = colour;
        particleTimed[ particleSlot ] = update;
        particleIntervals[ particleSlot ] = index;
        particleLowTiles[ particleSlot ] = lowTile;

        // Called only after every field of the slot is written.
        refreshSlot(particleSlot);
    }

    static void drawQuad(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4,
                                int c1, int c2, int c3, boolean fill) {

        // Coordinates and c1 fill quadBuffer slots 0–8; c2 and c3 go to quadColors at 9 and 10
        // rather than into the array handed to projectQuad.
        quadBuffer[ 0 ] = x1;
        quadBuffer[ 1 ] = y1;
        quadBuffer[ 2 ] = x2;
        quadBuffer[ 3 ] = y2;
        quadBuffer[ 4 ] = x3;
        quadBuffer[ 5 ] = y3;
        quadBuffer[ 6 ] = x4;
        quadBuffer[ 7 ] = y4;
        quadBuffer[ 8 ] = c1;

        quadColors[ 9 ] = c2;
        quadColors[ 10 ] = c3;

        projectQuad(quadBuffer, fill);
    }

    static void clipEdgeLeft(int yT, int yBL, int yBR, int yTL, int x1, int x1o, int x2o, int x2, int c1, int c2, boolean fill) {
        int top;
        int topl;
        int bottoml;
        int bottom;

        // Edge from (yBL, x1o) to (yT, x1). When yT passes x2, bottom is the interpolated x1-side
        // value where the edge reaches x2, plus 1. Example: yBL 0, yT 100, x2 50, x1o 0, x1 80
        // gives 80 * 50 / 100 + 1 = 41.
        if (yBL < yT) {
            if (yT > x2) {
                bottom = (x1 - x1o) * (x2 - yBL) / (yT - yBL) + x1o + 1;
                top = x2;
            } else {
                top = yT;
                bottom = x1;
            }

            bottoml = bottom;
            topl = yBL;
            yT = yBL;
        } else {
            bottom = x1;
            bottoml = x1o;
            topl = yT;
            yBL = yBL > x2 ? x2 : yBL;
            top = yT;
        }

        int yMin = GameCanvas.min(yBR, yTL);

        // Nothing is drawn when fill is true, or when the smaller of yBR and yTL already reaches
        // x2.
        if (yMin >= x2 || fill) {
            return;
        }

        // Fills the c2 band from topl up to x2, spanning x1o to bottom.
        if (topl < x2) {
            GameCanvas.setColor(c2);
            GameCanvas.fillRect(topl, x1o, x2 - topl, bottom - x1o);
        }

        GameCanvas.setColor(c1);
        if (yMin < yT) {
            // The c1 fill is kept from starting before x2o.
            if (yMin < x2o) {
                yMin = x2o;
            }
            GameCanvas.fillRect(yMin, x1o, topl - yMin, x1 - x1o);
            if (bottom < x1) {
                GameCanvas.fillRect(yMin, bottom, x2 - yMin, x1 - bottom);
            }
        }

        // The triangle along the edge is filled only while the edge starts before x2.
        if (yT < x2) {
            GameCanvas.fillTriangle(top, bottom, yBL, x1o, topl, bottoml);
        }
    }

    static void clipEdgeRight(int yT, int yBL, int yBR, int yTL, int x1, int x1o, int xEdge, int c1, int c2, boolean fill) {

        int top;
        int topl;
        int bottom;
        int bottoml;

        // Mirrors clipEdgeLeft with the comparisons reversed: xEdge is the lower limit, and bottom
        // is interpolated where the edge reaches it.
        if (yBL > yT) {
            if (yT < xEdge) {
                bottom = (x1 - x1o) * (xEdge - yBL) / (yT - yBL) + x1o + 1;
                top = xEdge;
            } else {
                top = yT;
                bottom = x1;
            }
            bottoml = bottom;
            topl = yBL;
            yT = yBL;
        } else {
            bottom = x1;
            bottoml = x1o;
            topl = yT;
            yBL = yBL < xEdge ? xEdge : yBL;
            top = yT;
        }

        int yMax = GameCanvas.max(yBR, yTL);

        // Nothing is drawn when fill is true, or when the larger of yBR and yTL does not pass
        // xEdge; unlike clipEdgeLeft, no second bound limits the c1 fill.
        if (yMax <= xEdge || fill) {
            return;
        }

        if (topl > xEdge) {
            GameCanvas.setColor(c2);
            GameCanvas.fillRect(xEdge, x1o, topl - xEdge, bottom - x1o);
        }
        GameCanvas.setColor(c1);

        if (yMax > yT) {
            GameCanvas.fillRect(topl, x1o, yMax - topl, x1 - x1o);
            if (bottom < x1) {
                GameCanvas.fillRect(xEdge, bottom, yMax - xEdge, x1 - bottom);
            }
        }

        if (yT > xEdge) {
            GameCanvas.fillTriangle(top, bottom, yBL, x1o, topl, bottoml);
        }
    }

    // Draws a clipped text item that slides back and forth when it is wider than the clip area.
    static void updateSway(int x, int y, int anchor, int dir, int depth, int[] viewportRect) {
        // The current clip is saved so it can be restored at the end, whether or not viewportRect
        // replaced it.
        int cx = GameCanvas.graphics.getClipX();
        int cy = GameCanvas.graphics.getClipY();
        int cw = GameCanvas.graphics.getClipWidth();
        int ch = GameCanvas.graphics.getClipHeight();
        int w;
        if (viewportRect != null) {
            GameCanvas.setClip(GameCanvas.graphics,
                    viewportRect[0],
                    viewportRect[1],
                    viewportRect[2],
                    viewportRect[3]);
            w = viewportRect[2];
        } else {
            w = cw;
        }
        // Adds shakeOffset to the anchor argument, shifting the item by the current sway;
        // getLastTextWidth below must follow this draw.
        drawSpriteAt(x, y, anchor + shakeOffset, dir, depth);

        // a is the overflow past the clip width plus a 10-unit margin. Example: text 150 wide in
        // 100 gives 60; an odd depth sways between -30 and 30, an even one between -60 and 0.
        int a = Sprite.getLastTextWidth() - w + 10;
        int minShakeOffset = -a;
        int maxShakeOffset;
        if ((depth & 1) != 0) {
            minShakeOffset = -(a >> 1);
            maxShakeOffset = a >> 1;
        } else {
            maxShakeOffset = 0;
        }

        if (a > 0) {
            // The offset moves one unit per call and reverses after leaving the range, so it
            // overshoots by one before turning. Because the offset is static, every swaying item
            // shares it.
            shakeOffset += shakeDirection ? -1 : 1;
            if (shakeOffset < minShakeOffset || shakeOffset > maxShakeOffset) {
                shakeDirection = !shakeDirection;
            }
        } else {
            shakeOffset = 0;
        }
        GameCanvas.setClip(GameCanvas.graphics, cx, cy, cw, ch);
    }
}
