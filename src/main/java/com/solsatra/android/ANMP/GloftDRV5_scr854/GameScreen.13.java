package com.solsatra.android.ANMP.GloftDRV5_scr854;

public final class GameScreen extends GameLoop implements Updatable, PlaybackControl {

    static int screenId;
    static int cameraOffset;
    private static short flagBits3;
    static byte[] unlockFlags;
    static int baseTicks;
    static boolean isFinished;
    static boolean inputLocked;
    static boolean currentFacingBack;
    static int currentPosX;
    static boolean inTunnel;
    static int[][][] animFrames;
    static int currentTrackPos;
    private static short[] offsets;
    private static byte[] dropCounts;
    private static Sprite effectSprite;
    private static int heroLevel;
    private static int heroStars;
    private static int baseSpeed;
    private static boolean flagVisible;
    private static byte difficultyA;
    private static byte difficultyB;
    private static int focusIndex2;
    private static boolean musicMuted;
    private static boolean sfxMuted;
    static Sprite[] sprites;
    private static int[][] spriteRefs;
    private static int distanceAccum;
    private static Sprite[] fonts;
    private static int messageTimer;
    private static int scrollMax;
    private static int loadStep;
    private static byte[][] byteTables;
    private static boolean altFlag;
    static Racer player;
    static boolean mapDirty;
    static Racer[] actors;
    private static int pauseTimer;
    private static boolean pauseFlag2;
    private static boolean loadFailed;
    private static byte avgTick;
    private static int scrollOffset;
    private static int[][] script;
    private static int hasSpecial;
    public static Renderer renderer;
    private static MusicPlayer dialog2;
    static int currentTrackIndex;
    static int currentFacing;
    static int currentHeading;
    static final int[][] spriteTable;
    private static String languageCode;
    private static int languageIndex;
    private static String[] languageNames;
    static int mode;
    private static byte flagBits2;
    private static byte flagsB;
    private static byte flagsC;
    private static byte turnPhase;
    private static byte turnCount;
    private static short[][][] pageTiles;

    private static byte[][] animationFrames;
    private static int[][] animationStates;
    static int[] columnSizes;
    private static int totalGold;
    private static int gold;
    static boolean endFlag;
    static boolean isFinished2;

    private static int lastRandomValue;
    public static boolean fullScreen;

    private static int difficulty;
    private static int difficultyLevel;

    private static short unitHp;

    private static byte[] unitFlags;
    static byte[] heroNames;

    private static short[][][] pageFrames;

    private MusicPlayer hudMenu, nextMenu;

    private static int dataCount;
    private static int[][] entryTable;
    private static int gameMode;

    private static boolean hasKeyItem;
    static int cameraMode, blockSize, slot;
    private static int nextStage;
    private static int baseMode;
    private static int comboCount2;
    private static byte[][] spriteData;
    private static int eventIndex;
    private static Actor[] activeEffects;

    private static int offsetUnitHp;
    private static int offsetTurnPhase;
    private static int offsetTurnCount;
    private static int offsetProgress;
    private static int offsetGold;
    private static int offsetXp;
    private static int offsetScores;
    private static int offsetLevelStates;
    private static int offsetLastZone;
    private static int offsetLastSlot;
    private static int offsetHintShown;
    private static int offsetUnitFlags;
    private static int offsetDifficultyA;
    private static int offsetDifficultyB;
    private static int offsetHintCount;
    private static int offsetDifficultyLevel;
    private static int offsetFlagsA;
    private static int offsetFullScreen;
    private static int offsetFlagsB;
    private static int offsetGameMode;
    private static int offsetFlagsC;
    private static int offsetSaveSlot;
    private static boolean hasLoaded;
    private static int minDataLength;
    static byte busyFlag;

    private static int itemIndex;

    private static int scriptStep;

    private static int branchResult;
    private static int branchIndex;

    private static int pathIndex;


    private static void drawOrbitMenu(int paramInt)
    {
        sprites[33].drawFrame(graphics, 0, GameLayout.leftEdge + 427 - 31, GameLayout.rightEdge + 427 - 30, 0);
        sprites[39].drawFrame(graphics, 2, GameLayout.leftEdge + 427 - 27, GameLayout.rightEdge + 427 - 25, 0);

        drawMessage(paramInt);

        // On screen 76 the current item sits 100 further left and 10 lower than on other screens.
        if (screenId == 76)
        {
            drawItem(itemIndex, 520 + scrollOffset - 100, 445);
        }
        else
        {
            drawItem(itemIndex, 520 + scrollOffset, 435);
        }

        // A positive offset means the strip is sliding in from the left, so the previous item is
        // drawn one 854-wide step to its left. The offset closes by 60 per frame and is clamped at
        // 0, so 200 takes four frames: 140, 80, 20, 0.
        if (scrollOffset > 0)
        {
            // Adding length - 1 before the modulo wraps item 0 to the last entry instead of going
            // negative.
            drawItem((itemIndex + spriteTable.length - 1) % spriteTable.length, 520 + scrollOffset - 854, 435);
            scrollOffset -= 60;

            if (scrollOffset < 0)
            {
                scrollOffset = 0;
            }
        }
        else if (scrollOffset < 0)
        {
            // A negative offset mirrors this, with the next item one step to the right.
            drawItem((itemIndex + 1) % spriteTable.length, 520 + scrollOffset + 854, 435);
            scrollOffset += 60;

            if (scrollOffset > 0)
            {
                scrollOffset = 0;
            }
        }
    }

    private static void runScriptStep(int paramInt)
    {
        if (script == null)
        {
            return;
        }

        scriptStep = paramInt;

        // Column 0 of each script row is the opcode. Opcodes other than 0 and 5 only record the
        // step.
        switch (script[paramInt][0])
        {
            case 0:
                // Exceptions from prepareSegment are dropped, so a failed segment still leaves the
                // script on this step.
                try
                {
                    prepareSegment();
                }
                catch (Exception localException) {}

                break;
            case 5:
                // Column 1 picks the branch. 0 succeeds without moving anything, and 1 places the
                // player one track position behind actors[0]. Any other value sets branchResult to
                // -1 and skips the follow-up below.
                switch (branchResult = script[paramInt][1])
                {
                    case 0:
                        break;
                    case 1:
                        player.setHitbox(
                                actors[0].trackIndex,
                                actors[0].heading,
                                actors[0].trackPos - 1,
                                actors[0].posX,
                                actors[0].posY,
                                actors[0].facing,
                                player.facingBack,
                                getDisplayDistance(80));

                        mapDirty = false;
                        break;
                    default:
                        branchResult = -1;
                }

                if (branchResult >= 0)
                {
                    setLastByte(87);

                    inTunnel = true;
                    branchIndex = 0;
                }
                break;
        }
    }

    private static void applyPendingScreen()
    {
        setLastByte(focusIndex2);
    }

    public static void advanceScript(int paramInt)
    {
        if (script != null)
        {
            // The script only moves on when the reported event equals the current step's opcode;
            // other events are ignored.
            if (script[scriptStep][0] == paramInt)
            {
                // After the last step the script is dropped, so later calls do nothing until a new
                // one is set.
                if (scriptStep == script.length - 1)
                {
                    endFlag = false;
                    isFinished2 = true;
                    script = null;
                }
                else
                {
                    runScriptStep(scriptStep + 1);
                }
            }
        }
    }

    private static int findEntryIndex(int paramInt)
    {
        for (int i = 0; i < entryTable.length; i++)
        {
            if (entryTable[i][6] == paramInt)
            {
                return i;
            }
        }

        // A missing id also returns 0, so a miss cannot be told apart from a match on the first
        // entry.
        return 0;
    }

    private static void resetGameState()
    {
        // Only the "/EN" language code hides the flag; every other code shows it.
        if (languageCode.equals("/EN"))
        {
            flagVisible = false;
        }
        else
        {
            flagVisible = true;
        }

        musicMuted = false;
        sfxMuted = true;

        for (int i = 0; i < unitFlags.length; i++)
        {
            unitFlags[i] = 0;
        }

        turnPhase = 1;
        turnCount = 0;
        altFlag = false;

        // animationFrames must have the same shape as animationStates, since one loop fills both.
        for (int j = 0; j < animationStates.length; j++)
        {
            for (int k = 0; k < animationStates[j].length; k++)
            {
                animationStates[j][k] = -1;
                animationFrames[j][k] = 4;
            }
        }

        clearBuffer();

        eventIndex = 0;
        nextStage = -1;
        baseMode = 0;
        comboCount2 = 0;
        flagBits3 = 1;

        for (int j = 0; j < spriteData.length; j++)
        {
            for (int k = 0; k < spriteData[j].length; k++)
            {
                spriteData[j][k] = 0;
            }
        }

        lastRandomValue = 0;
        difficultyA = 0;
        difficultyB = 0;
        difficulty = 0;
        difficultyLevel = 1;
        hasSpecial = 0;
        // -1 sets all eight bits of flagBits2.
        flagBits2 = -1;
        flagsB = 0;
        flagsC = 0;

        // flagsB and flagsC each start as 3, with bits 0x1 and 0x2 set.
        flagsB |= 0x1;
        flagsB |= 0x2;
        flagsC |= 0x1;
        flagsC |= 0x2;
        hasLoaded = false;
        heroLevel = 0;
        heroStars = 0;
        baseSpeed = 0;
        totalGold = 0;
        gold = 0;
        // columnSizes must hold at least 12 entries, indices 0 to 11.
        columnSizes[0] = 16;
        columnSizes[7] = 16;
        columnSizes[1] = 4;
        columnSizes[2] = 4;
        columnSizes[10] = 4;
        columnSizes[11] = 4;
        columnSizes[3] = 4;
        columnSizes[6] = 5;
        columnSizes[4] = 5;
        columnSizes[5] = 5;
        columnSizes[8] = 16;
        columnSizes[9] = 4;
    }

    private static void resetPauseTimer()
    {
        pauseTimer = 0;
        pauseFlag2 = true;
    }

    private static boolean isBlocked(int paramInt)
    {
        // Always reports not blocked, whatever the argument.
        return false;
    }

    private static void saveGame()
    {
        // This layout must match loadGame byte for byte. minDataLength has to reach past the
        // highest offset written, including the score and level-state blocks whose size depends on
        // entryTable.length.
        byte[] arrayOfByte = new byte[minDataLength];

        // byte 33 stays 0 to mark a valid save
        arrayOfByte[33] = 0;
        arrayOfByte[1] = ((byte) languageIndex);
        arrayOfByte[2] = ((byte) (inputLocked ? 1 : 0));
        arrayOfByte[3] = ((byte) (isFinished ? 1 : 0));
        arrayOfByte[offsetFullScreen] = ((byte) (fullScreen ? 1 : 0));
        arrayOfByte[7] = ((byte) (musicMuted ? 1 : 0));
        arrayOfByte[8] = ((byte) (sfxMuted ? 1 : 0));
        arrayOfByte[4] = ((byte) (flagVisible ? 1 : 0));
        // Stored inverted: 0 means the key item is held, which matches the check in loadGame.
        arrayOfByte[9] = ((byte) (hasKeyItem ? 0 : 1));

        // The clamp changes the live totalGold as well as the stored copy, so the value in memory
        // matches what a reload returns.
        if (totalGold > 99999999)
        {
            totalGold = 99999999;
        }

        arrayOfByte[offsetGold] = ((byte) (totalGold >>> 24));
        arrayOfByte[(offsetGold + 1)] = ((byte) (totalGold >> 16));
        arrayOfByte[(offsetGold + 2)] = ((byte) (totalGold >> 8));
        arrayOfByte[(offsetGold + 3)] = ((byte) totalGold);

        arrayOfByte[offsetXp] = ((byte) (gold >>> 24));
        arrayOfByte[(offsetXp + 1)] = ((byte) (gold >> 16));
        arrayOfByte[(offsetXp + 2)] = ((byte) (gold >> 8));
        arrayOfByte[(offsetXp + 3)] = ((byte) gold);

        // Each value is cut to one byte and read back signed, so only values from -128 to 127
        // survive a round trip.
        arrayOfByte[10] = ((byte) heroLevel);
        arrayOfByte[11] = ((byte) heroStars);
        arrayOfByte[12] = ((byte) baseSpeed);

        for (int i = 0; i < dataCount; i++)
        {
            arrayOfByte[(i + 13)] = heroNames[i];
        }

        arrayOfByte[offsetUnitHp] = ((byte) (unitHp >> 8));
        arrayOfByte[(offsetUnitHp + 1)] = ((byte) unitHp);
        arrayOfByte[offsetTurnPhase] = turnPhase;
        arrayOfByte[offsetTurnCount] = turnCount;
        arrayOfByte[offsetProgress] = ((byte) (flagBits3 >> 8));
        arrayOfByte[(offsetProgress + 1)] = ((byte) flagBits3);

        for (int i = 0; i < entryTable.length; i++)
        {
            for (int j = 0; j < 20; j++)
            {
                // Each slot takes four big-endian bytes and each entry has 20 slots, so entry i
                // starts 80 bytes after entry i - 1. Entry 2, slot 3 lands at offsetScores + 160 +
                // 12 = offsetScores + 172.
                arrayOfByte[(offsetScores + ((i << 2) * 20 + (j << 2)))] = ((byte) (animationStates[i][j] >>> 24));
                arrayOfByte[(offsetScores + ((i << 2) * 20 + (j << 2)) + 1)] = ((byte) (animationStates[i][j] >> 16));
                arrayOfByte[(offsetScores + ((i << 2) * 20 + (j << 2)) + 2)] = ((byte) (animationStates[i][j] >> 8));
                arrayOfByte[(offsetScores + ((i << 2) * 20 + (j << 2)) + 3)] = ((byte) animationStates[i][j]);
            }
        }

        for (int i = 0; i < entryTable.length; i++)
        {
            for (int j = 0; j < 20; j++)
            {
                // One byte per slot here, so entry i, slot j sits at offsetLevelStates + i * 20 +
                // j.
                arrayOfByte[(offsetLevelStates + i * 20 + j)] = animationFrames[i][j];
            }
        }

        arrayOfByte[offsetLastZone] = ((byte) eventIndex);
        arrayOfByte[offsetLastSlot] = ((byte) nextStage);
        arrayOfByte[offsetHintShown] = ((byte) (altFlag ? 1 : 0));

        for (int i = 0; i < entryTable.length; i++)
        {
            arrayOfByte[(offsetUnitFlags + i)] = unitFlags[i];
        }

        arrayOfByte[offsetDifficultyA] = difficultyA;
        arrayOfByte[offsetDifficultyB] = difficultyB;
        arrayOfByte[offsetHintCount] = ((byte) difficulty);
        arrayOfByte[offsetDifficultyLevel] = ((byte) difficultyLevel);
        arrayOfByte[offsetFlagsA] = flagBits2;
        arrayOfByte[offsetFlagsB] = flagsB;
        arrayOfByte[offsetGameMode] = ((byte) gameMode);
        arrayOfByte[offsetFlagsC] = flagsC;
        arrayOfByte[offsetSaveSlot] = avgTick;

        GameLoop.writeEntry("Drv5", arrayOfByte);
    }

    private static void resetPath(int paramInt)
    {
        short[][] arrayOfShort1 = pageFrames[paramInt];

        copyShortTable(pageTiles[paramInt], pageFrames[paramInt]);

        pathIndex = 0;

        for (int i = 0; i < arrayOfShort1.length; i++)
        {
            arrayOfShort1[i][0] = ((short) (arrayOfShort1[i][0] + (i * 160 + 360)));
            // Each point is pushed out along a slope of 32/282. movePath brings it back at
            // 226/2000 per step, which is nearly the same ratio, so each point retraces the same
            // line. For i = 0 the push is 360 right and 11520 / 282 = 40 up. For i = 1 it is 520
            // right and 59 up.
            arrayOfShort1[i][1] = ((short) (arrayOfShort1[i][1] - ((i * 160 + 360 << 5) / 282)));
        }
    }

    private static void loadGame()
    {
        byte[] arrayOfByte = GameLoop.readPacked("Drv5");

        // Missing, short or marked data sets inputLocked and isFinished and writes a new save at
        // once, replacing whatever was stored. Every other field keeps its value in memory.
        if ((arrayOfByte == null) || (arrayOfByte.length < minDataLength) || (arrayOfByte[33] != 0))
        {
            loadFailed = true;
            inputLocked = true;
            isFinished = true;

            saveGame();
        }
        else
        {
            languageIndex = arrayOfByte[1];
            // The stored byte is used directly as an index, so it must stay within languageNames.
            languageCode = languageNames[languageIndex];
            inputLocked = (arrayOfByte[2] == ((byte) 1));
            isFinished = (arrayOfByte[3] == ((byte) 1));
            flagVisible = (arrayOfByte[4] == ((byte) 1));
            fullScreen = (arrayOfByte[offsetFullScreen] == ((byte) 1));
            hasKeyItem = (arrayOfByte[9] == ((byte) 0));
            musicMuted = (arrayOfByte[7] == ((byte) 1));
            sfxMuted = (arrayOfByte[8] == ((byte) 1));

            heroLevel = arrayOfByte[10];
            heroStars = arrayOfByte[11];
            baseSpeed = arrayOfByte[12];

            for (int i = 0; i < dataCount; i++)
            {
                heroNames[i] = arrayOfByte[(i + 13)];
            }

            // Masking with 0xFF stops each byte from sign-extending before the halves are joined.
            unitHp = ((short) ((arrayOfByte[offsetUnitHp] & 0xFF) << 8 | arrayOfByte[(offsetUnitHp + 1)] & 0xFF));
            turnPhase = arrayOfByte[offsetTurnPhase];
            turnCount = arrayOfByte[offsetTurnCount];
            flagBits3 = ((short) ((arrayOfByte[offsetProgress] & 0xFF) << 8 | arrayOfByte[(offsetProgress + 1)] & 0xFF));
            totalGold = ((arrayOfByte[offsetGold] & 0xFF) << 24 | (arrayOfByte[(offsetGold + 1)] & 0xFF) << 16 | (arrayOfByte[(offsetGold + 2)] & 0xFF) << 8 | arrayOfByte[(offsetGold + 3)] & 0xFF);
            gold = ((arrayOfByte[offsetXp] & 0xFF) << 24 | (arrayOfByte[(offsetXp + 1)] & 0xFF) << 16 | (arrayOfByte[(offsetXp + 2)] & 0xFF) << 8 | arrayOfByte[(offsetXp + 3)] & 0xFF);

            for (int i = 0; i < entryTable.length; i++)
            {
                for (int j = 0; j < 20; j++)
                {
                    animationStates[i][j] = ((arrayOfByte[(offsetScores + ((i << 2) * 20 + (j << 2)))] & 0xFF) << 24 | (arrayOfByte[(offsetScores + ((i << 2) * 20 + (j << 2)) + 1)] & 0xFF) << 16 | (arrayOfByte[(offsetScores + ((i << 2) * 20 + (j << 2)) + 2)] & 0xFF) << 8 | arrayOfByte[(offsetScores + ((i << 2) * 20 + (j << 2)) + 3)] & 0xFF);
                }
            }

            for (int i = 0; i < entryTable.length; i++)
            {
                for (int j = 0; j < 20; j++)
                {
                    animationFrames[i][j] = arrayOfByte[(offsetLevelStates + i * 20 + j)];
                }
            }

            altFlag = (arrayOfByte[offsetHintShown] == ((byte) 1));
            eventIndex = arrayOfByte[offsetLastZone];
            nextStage = arrayOfByte[offsetLastSlot];

            if (nextStage == 255)
            {
                nextStage = -1;
            }

            for (int i = 0; i < entryTable.length; i++)
            {
                unitFlags[i] = arrayOfByte[(offsetUnitFlags + i)];
            }

            difficultyA = arrayOfByte[offsetDifficultyA];
            difficultyB = arrayOfByte[offsetDifficultyB];
            difficulty = arrayOfByte[offsetHintCount];
            difficultyLevel = arrayOfByte[offsetDifficultyLevel];
            flagBits2 = arrayOfByte[offsetFlagsA];
            flagsB = arrayOfByte[offsetFlagsB];
            gameMode = arrayOfByte[offsetGameMode];
            flagsC = arrayOfByte[offsetFlagsC];
            avgTick = arrayOfByte[offsetSaveSlot];
        }
    }

    private static boolean movePath(int paramInt)
    {
        short[][] arrayOfShort1 = pageFrames[paramInt];
        short[][] arrayOfShort2 = pageTiles[paramInt];

        boolean bool = false;

        if (pathIndex >= arrayOfShort1.length)
        {
            bool = true;
        }
        else
        {
            for (int i = 0; i < arrayOfShort1.length; i++)
            {
                // pathIndex is overwritten for every point, so only the last point snapping sets
                // the result. Once it has, later calls return true at once without moving anything
                // until resetPath runs.
                pathIndex = i;

                short[] arrayOfShort = arrayOfShort1[pathIndex];

                // Each frame moves a point left by frameDelta * 2000 / 1024 and down by frameDelta
                // * 226 / 1024. With frameDelta 16 that is 31 left and 3 down.
                arrayOfShort[0] = ((short) (arrayOfShort[0] - (frameDelta * 2000 >> 10)));
                arrayOfShort[1] = ((short) (arrayOfShort[1] + (frameDelta * 226 >> 10)));

                // A point that passes its base x is snapped to its base position, so it never
                // overshoots. Points already home are clamped again on every call.
                if (arrayOfShort1[pathIndex][0] < arrayOfShort2[pathIndex][0])
                {
                    arrayOfShort1[pathIndex][0] = arrayOfShort2[pathIndex][0];
                    arrayOfShort1[pathIndex][1] = arrayOfShort2[pathIndex][1];

                    pathIndex += 1;

                    if (pathIndex >= arrayOfShort1.length)
                    {
                        bool = true;
                    }
                }
            }
        }

        return bool;
    }

    static void queueAction(int paramInt)
    {
        // The request is ignored in mode 11, while scrollMax is below 10, or while the player has
        // any codeBits set. Setting scrollMax to 10 does not block later calls, since only values
        // below 10 do.
        if ((mode == 11) || (10 > scrollMax))
        {
            return;
        }

        if (player.codeBits != 0)
        {
            return;
        }

        cameraOffset = paramInt;
        messageTimer = GameConfig.messageTicks;
        scrollMax = 10;
    }

    private static boolean runLoadStep()
    {
        // One step runs per call. Steps 0, 1 and 3 only advance the counter. Step 8 returns true
        // without advancing, so later calls keep returning true.
        switch (loadStep)
        {
            case 0:
            case 3:
            default:
                break;
            case 2:
                loadFont(1, 0);
                break;
            case 4:
                GameLoop.loadResource("/20");
                break;
            case 5:
                loadSpriteSlot(36, true);
                break;
            case 6:
                loadSpriteSlot(38, false);
                loadSpriteSlot(37, true);
                loadSpriteSlot(40, true);
                if (dialog2 == null)
                {
                    dialog2 = new MusicPlayer();
                }
                dialog2.setSong(sprites[37]);
                dialog2.setTrack(2, -1);
            // Step 6 has no break, so it runs straight into this load of track 12, and step 7 then
            // loads it again.
            case 7:
                try
                {
                    MusicPlayer.loadTrack("/22", 12);
                }
                catch (Exception localException1) {}
                break;
            case 8:
                GameLoop.closeStream();

                return true;
        }

        loadStep += 1;

        return false;
    }

    private static void updateMessage(int paramInt)
    {
        // While cameraMode is positive nothing is drawn and the timer does not run down.
        if (cameraMode > 0)
        {
            return;
        }

        if (messageTimer > 0)
        {
            // The text blinks, drawn on two frames out of every four.
            if (GameLoop.frameCount % 4 < 2)
            {
                fonts[0].setPalette(1);

                // A cameraOffset of -1 means no text id, so only the bonus line can show.
                if (cameraOffset > -1)
                {
                    drawTextId(cameraOffset, 0, 427, 200, 3);
                }

                if ((cameraOffset == 115) && (unlockFlags[slot] == 0) && (mode == 4))
                {
                    drawLabel(new StringBuffer().append("+ 5 ").append(GameLoop.readString(56)).toString(), 0, 427, 220, 3);
                }
                else if ((cameraOffset == -1) && ((mode == 5) || (mode == 19)))
                {
                    drawLabel(new StringBuffer().append("+ 5 ").append(GameLoop.readString(56)).toString(), 0, 427, 220, 3);
                }
            }

            if (cameraOffset == 47)
            {
                renderer.drawSprite(graphics, sprites[40], 35, 36, 427, 180 + GameLayout.runOffsetY, 0, 35, 0, 0, true);
            }

            // The timer counts down by the amount passed in. Once it is zero or below, the next
            // call resets the scroll state instead of drawing.
            messageTimer -= paramInt;
        }
        else
        {
            resetScrollState();
        }
    }

    private boolean loadAssets()
    {
        // Each call does one step and returns false until step 9 reports completion.
        switch (loadStep)
        {
            case 0:
                GameLoop.loadResource("/1");

                byte[] arrayOfByte = GameLoop.decodeSectionBytes(2);

                GameLoop.closeStream();

                animFrames = new int[dataCount][][];

                int i = 0;

                // Each entry starts with an unsigned count byte k, followed by k records of nine
                // 16-bit values, 18 bytes each. An entry with k = 2 takes 1 + 36 = 37 bytes. A
                // count of 0 leaves the entry null.
                for (int j = 0; j < dataCount; j++)
                {
                    int k = arrayOfByte[(i++)] & 0xFF;

                    if (k > 0)
                    {
                        animFrames[j] = new int[k][9];

                        for (int m = 0; m < k; m++)
                        {
                            for (int n = 0; n < 9; n++)
                            {
                                // little-endian signed 16-bit value
                                animFrames[j][m][n] = (short) (arrayOfByte[(i++)] & 0xFF | (arrayOfByte[i] & 0xFF) << 8);
                                // The read above consumed the low byte and used i for the high
                                // byte; this moves past the high byte.
                                i++;
                            }
                        }
                    }
                }

                GameLoop.loadResource("/20");

                loadSpriteSlot(1, true);
                loadSpriteSlot(2, true);

                hudMenu = new MusicPlayer(sprites[1], 427, 0);
                hudMenu.setTrack(0, 1);
                nextMenu = new MusicPlayer(sprites[2], 427, 0);
                loadSpriteSlot(44, true);
                break;
            case 1:
                loadSpriteSlot(9, false);

                Racer.spriteSheet = sprites[9];
                buildSpriteCache(sprites[9], 10);
                buildSpriteCache(sprites[9], 11);
                buildSpriteCache(sprites[9], 12);
                buildSpriteCache(sprites[9], 13);
                buildSpriteCache(sprites[9], 14);
                buildSpriteCache(sprites[9], 16);
                spriteRefs = new int[27 + distanceAccum][2];
                offsets = new short[6];
                dropCounts = new byte[6];
                break;
            case 2:
                int[] arrayOfInt1 =
                        {
                                0
                        };

                setSpriteSlot(5, 9, arrayOfInt1[0]);
                buildRow(0, 9, 10, arrayOfInt1[0]);
                buildRow(1, 9, 11, arrayOfInt1[0]);
                buildRow(2, 9, 12, arrayOfInt1[0]);

                buildRow(3, 9, 13, arrayOfInt1[0]);
                buildRow(4, 9, 14, arrayOfInt1[0]);
                buildRow(5, 9, 16, arrayOfInt1[0]);

                loadSpriteSlot(11, false);

                for (int i1 = 0; i1 < 5; i1++)
                {
                    int[] arrayOfInt2 = new int[sprites[11].paletteCount];

                    for (int i3 = 0; i3 < arrayOfInt2.length; i3++)
                    {
                        arrayOfInt2[i3] = i3;
                    }

                    setSpriteSlot(21 + i1, 11, i1);
                }

                loadSpriteSlot(46, false);

                int[] arrayOfInt2 = new int[sprites[46].paletteCount];

                for (int i1 = 0; i1 < arrayOfInt2.length; i1++)
                {
                    arrayOfInt2[i1] = i1;
                }


                setSpriteSlot(6, 46, 0);
                tickSprite(46);
                loadSpriteSlot(10, true);
                GameLoop.closeStream();
                break;
            case 3:
                loadSpriteSlot(47, false);

                setSpriteSlot(0, 47, 2);
                setSpriteSlot(1, 47, 1);

                setSpriteSlot(2, 47, 0);

                int[] arrayOfInt4 =
                        {
                                0, 1, 2
                        };

                loadSpriteSlot(12, false);

                int[] arrayOfInt5 =
                        {
                                0
                        };

                setSpriteSlot(3, 12, arrayOfInt5[0]++);
                tickSprite(12);
                loadSpriteSlot(13, false);

                int[] arrayOfInt6 =
                        {
                                0
                        };

                setSpriteSlot(4, 13, arrayOfInt6[0]++);
                tickSprite(13);
                break;
            case 4:
                loadSpriteSlot(27, true);

                Racer.spriteRenderer = sprites[27];

                loadSpriteSlot(28, true);

                Racer.overlaySprite = sprites[28];
                break;
            case 5:
                // activeEffects must already be allocated. Each slot gets a fresh Actor, replacing
                // any earlier one.
                for (int j = 0; j < activeEffects.length; j++)
                {
                    activeEffects[j] = new Actor();
                }
                break;
            case 6:
                GameLoop.loadResource("/20");
                loadSpriteSlot(26, false);
                break;
            case 7:
                // Loads tracks 1 to 28 except 3 to 8 and 12. A track that fails to load is skipped
                // silently.
                for (int k = 1; k < 29; k++)
                {
                    if (((k >= 3) && (k <= 8)) || (k == 12))
                    {
                        continue;
                    }

                    try
                    {
                        MusicPlayer.loadTrack("/22", k);
                    }
                    catch (Exception localException) {}
                }
                break;
            case 8:
                GameLoop.collectGarbage();
                break;
            case 9:
                // Resets the step counter and calls advanceBoot until it reports done, so this
                // call blocks until then. loadStep is not incremented afterwards.
                for (loadStep = 0; !advanceBoot(); ) {}
                return true;
        }

        loadStep += 1;

        return false;
    }



}
