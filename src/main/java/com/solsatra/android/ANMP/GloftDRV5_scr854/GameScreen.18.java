package com.solsatra.android.ANMP.GloftDRV5_scr854;

public final class GameScreen extends GameLoop implements Updatable, PlaybackControl
{
    static short circuitLength[];
    static int currentSprite;
    static int steerAngle;
    static int facing;
    static int offsetZ;
    static int cameraDist;
    static int angleMax;
    static int camOffset;
    static int frameCount3;
    static boolean dirtyFlag;
    static int cameraX;
    static int baseAngle;
    static int camHeight;
    static boolean inTunnel;
    private static int cameraLean;
    private static int hudY;
    private static int cameraAngle;
    private static int cachedSin;
    private static int cachedCos;
    private static int offsetX;
    private static int offsetY;
    private static int depthBase;
    static boolean autoSteer;
    private static int tX;
    private static int tY;
    private static int frontX;
    private static int frontY;
    private static int sideX;
    private static int sideY;
    private static int[] bufferData;
    private static int pathLength;
    private static int[] baseIndex;
    private static int[] angleX;
    static Racer player;
    private static int[] particleYs;
    private static int[] particleOriginX;
    private static int[] angle;
    private static int[] particleTypes;
    private static int[] lifeTime;
    private static boolean[] loopFlags;
    private static int[] counterJ;
    private static int[] counterK;
    private static int[] counterL;
    private static int[] counterO;
    private static int[] particleLayers;
    static boolean isOnRoad;
    static int levelIndex;
    private static String[] languageCodes;
    private static String languageCode;
    private static int languageIndex;
    static int cameraMode;
    static int sharedAge;
    static int sharedScreenX;
    static int sharedScreenY;
    static int sharedStage;
    private static int[][] cursorPairs;
    private static ScreenListener screenListener;
    
    // Computes the camera target and view offsets from the player's position on the track.
    static void updateProjection() {
        camOffset = frameCount3 - baseAngle;
        cameraAngle = currentSprite - baseAngle;
        // cameraX is set only while it still holds -1, on an early tick inside a tunnel, so later
        // ticks keep the first value.
        if (inTunnel && player.age <= 1 && cameraX == -1) {
            cameraX = (player.trackPos << 11) + player.posY;
        }
        cachedSin = GameLoop.sinFixed(currentSprite - camHeight);
        cachedCos = GameLoop.sinTableLookup(currentSprite - camHeight);
        int tunnelOffsetX = player.posX + cameraDist;
        // Shifting by 11 scales track units by 2048, measured from 10 units before the end of the
        // current circuit. For example, trackPos 5 and circuitLength 20 give -25 << 11 = -51200,
        // plus posY.
        int tunnelOffsetY = ((player.trackPos - circuitLength[player.trackIndex] - 10) << 11) + player.posY;
        steerAngle = decodeBit(cameraAngle);
        // When the player faces back in automatic mode (cameraMode < 0), both coordinates of the
        // front point are negated.
        if (!player.facingBack || cameraMode >= 0) {
            frontX = tunnelOffsetX + GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinFixed(camOffset));
            frontY = tunnelOffsetY - GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinTableLookup(camOffset));
        }
        else {
            frontX = -tunnelOffsetX - GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinFixed(camOffset));
            frontY = -tunnelOffsetY + GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinTableLookup(camOffset));
        }
        // In fixed mode the facing from earlier calls is kept; only automatic mode picks a new one
        // from steerAngle below.
        if (cameraMode >= 0) {
            if (facing == 1) {
                sideX = tunnelOffsetX + GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinFixed(cameraAngle));
                sideY = tunnelOffsetY - GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinTableLookup(cameraAngle));
            }
            else if (facing == 0) {
                if (isOnRoad) {
                    sideX = tunnelOffsetX - GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinFixed(-camOffset));
                    sideY = tunnelOffsetY - GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinTableLookup(-camOffset));
                }
                else {
                    sideX = -tunnelOffsetY + GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinFixed(cameraAngle));
                    sideY = tunnelOffsetX - GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinTableLookup(cameraAngle));
                }
            }
            else if (facing == 2) {
                if (isOnRoad) {
                    sideX = tunnelOffsetX + GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinFixed(camOffset));
                    sideY = tunnelOffsetY - GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinTableLookup(camOffset));
                }
                else {
                    sideX = tunnelOffsetY + GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinFixed(cameraAngle));
                    sideY = -tunnelOffsetX - GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinTableLookup(cameraAngle));
                }
            }
            else if (facing == 3) {
                if (isOnRoad) {
                    sideX = tunnelOffsetX - GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinFixed(cameraAngle));
                    sideY = tunnelOffsetY + GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinTableLookup(cameraAngle));
                }
                else {
                    sideX = -tunnelOffsetX + GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinFixed(cameraAngle));
                    sideY = -tunnelOffsetY - GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinTableLookup(cameraAngle));
                }
            }
        }
        else if (steerAngle >= -256 && steerAngle < 256) {
            facing = 1;
            sideX = tunnelOffsetX + GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinFixed(cameraAngle));
            sideY = tunnelOffsetY - GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinTableLookup(cameraAngle));
        }
        else if (steerAngle >= 256 && steerAngle < 768) {
            facing = 0;
            sideX = -tunnelOffsetY + GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinFixed(cameraAngle));
            sideY = tunnelOffsetX - GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinTableLookup(cameraAngle));
        }
        else if (steerAngle >= -768 && steerAngle < -256) {
            facing = 2;
            sideX = tunnelOffsetY + GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinFixed(cameraAngle));
            sideY = -tunnelOffsetX - GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinTableLookup(cameraAngle));
        }
        else if ((steerAngle > -1280 && steerAngle <= -768) || (steerAngle > 768 && steerAngle <= 1280)) {
            facing = 3;
            sideX = -tunnelOffsetX + GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinFixed(cameraAngle));
            sideY = -tunnelOffsetY - GameLoop.fromFixed((angleMax + 0x352) * GameLoop.sinTableLookup(cameraAngle));
        }
        // autoSteer changes only in automatic mode; otherwise it keeps its last value.
        if (cameraMode < 0) {
            autoSteer = (facing == 1 || facing == 3);
        }
        if (cameraMode >= 0 && isOnRoad) {
            offsetX = GameLoop.fromFixed(GameLoop.sinFixed(camOffset) * tunnelOffsetY + GameLoop.sinTableLookup(camOffset) * tunnelOffsetX);
            // 0x352 is 850, so this subtracts the same amount as the other branches.
            offsetY = GameLoop.fromFixed(tunnelOffsetY * GameLoop.sinTableLookup(camOffset) - tunnelOffsetX * GameLoop.sinFixed(camOffset)) - (angleMax + 850);
            depthBase = hudY + cameraLean + offsetZ;
        }
        else if (player.trackPos < circuitLength[player.trackIndex] && cameraMode < 0) {
            if (facing == 0) {
                offsetX = tunnelOffsetX + GameLoop.fromFixed(-GameLoop.sinTableLookup(currentSprite - camHeight) * tunnelOffsetY);
                offsetY = tunnelOffsetY - (angleMax + 0x352);
            }
            else if (facing == 1) {
                offsetX = tunnelOffsetX + GameLoop.fromFixed(GameLoop.sinFixed(currentSprite - camHeight) * tunnelOffsetY);
                offsetY = tunnelOffsetY - (angleMax + 0x352);
            }
            else if (facing == 2) {
                offsetX = tunnelOffsetX + GameLoop.fromFixed(GameLoop.sinTableLookup(currentSprite - camHeight) * tunnelOffsetY);
                offsetY = tunnelOffsetY - (angleMax + 0x352);
            }
            else if (facing == 3) {
                offsetX = tunnelOffsetX + GameLoop.fromFixed(-GameLoop.sinFixed(currentSprite - camHeight) * tunnelOffsetY);
                offsetY = tunnelOffsetY - (angleMax + 0x352);
            }
        }
        else {
            offsetX = GameLoop.fromFixed(GameLoop.sinFixed(camOffset) * tunnelOffsetY + GameLoop.sinTableLookup(camOffset) * tunnelOffsetX);
            offsetY = GameLoop.fromFixed(tunnelOffsetY * GameLoop.sinTableLookup(camOffset) - tunnelOffsetX * GameLoop.sinFixed(camOffset)) - (angleMax + 850);
        }
        // The front point is the target only in fixed mode, with trackPos in [0, circuitLength).
        // Otherwise the side point is used.
        if (cameraMode >= 0 && player.trackPos >= 0 && player.trackPos < circuitLength[player.trackIndex]) {
            tX = frontX;
            tY = frontY;
        }
        else {
            tX = sideX;
            tY = sideY;
        }
    }
    
    /**
     * Only the first two letters count, case-insensitively. Returns false and falls back to index
     * 0 for an unknown or empty locale. languageCodes needs at least 6 entries.
     */
    private static boolean initLocale() {
        final String locale = getLocale();
        final String s = (locale.length() >= 2 ? locale.substring(0, 2) : locale).toUpperCase();
        final StringBuffer sb = new StringBuffer();
        sb.append("locale ============================================================  ");
        sb.append(s);
        if (s.compareTo("EN") == 0) {
            languageIndex = 0;
        }
        else if (s.compareTo("FR") == 0) {
            languageIndex = 1;
        }
        else if (s.compareTo("DE") == 0) {
            languageIndex = 2;
        }
        else if (s.compareTo("ES") == 0 || s.compareTo("SP") == 0) {
            languageIndex = 3;
        }
        else if (s.compareTo("IT") == 0) {
            languageIndex = 4;
        }
        else if (s.compareTo("BR") == 0) {
            // BR and PT share index 5.
            languageIndex = 5;
        }
        else if (s.compareTo("PT") == 0) {
            languageIndex = 5;
        }
        else {
            languageIndex = 0;
            languageCode = languageCodes[languageIndex];
            return false;
        }
        languageCode = languageCodes[languageIndex];
        return true;
    }
    
    /**
     * Never returns null. A missing property or an exception from getProperty yields "".
     */
    private static String getLocale() {
        String locale = null;
        try {
            locale = System.getProperty("microedition.locale");
        }
        catch (Exception ex) {}
        if (locale == null) {
            locale = "";
        }
        return locale;
    }
    
    // Marks every slot as inactive.
    private static void resetLifeTimes() {
        // The arrays hold 16 slots. drawSlots skips any slot whose lifeTime is below 0.
        for (int i = 0; i < 16; ++i) {
            lifeTime[i] = -1;
        }
    }
    
    static void drawSlots() {
        for (int i = 0; i < 16; ++i) {
            if (lifeTime[i] >= 0) {
                // n is the slot's row relative to baseIndex[0]. Only rows 0 to 8 on the player's
                // track are drawn.
                int n = particleYs[i] - baseIndex[0];
                if (n < 9 && n >= 0 && angleX[i] == player.trackIndex) {
                    // This local Racer shadows the static player. Its screenX, screenY and
                    // stageIndex are read only when projectToScreen returns true.
                    Racer player = new Racer(2);
                    player.age = particleTypes[i];
                    if (projectToScreen(player, n, particleOriginX[i], angle[i], false)) {
                        if (loopFlags[i]) {
                            drawAnimation(counterJ[i], player.stageIndex * counterO[i], player.screenX, player.screenY, 0, counterK[i], counterL[i]);
                        }
                        else {
                            n = player.stageIndex * counterO[i];
                            int n2 = 0;
                            if (particleLayers[i] > 0) {
                                // counterL[i] must be nonzero here. The layer is clamped to the
                                // last one, e.g. counterK 3, layers 4 and counterL 3 give 4, which
                                // becomes 3.
                                n2 = counterK[i] * particleLayers[i] / counterL[i];
                                if (n2 >= particleLayers[i]) {
                                    n2 = particleLayers[i] - 1;
                                }
                                // This scales the frame by 1 + 2*counterK/counterL, e.g. n 4,
                                // counterK 1 and counterL 2 give 4 + 4 = 8.
                                n += (counterK[i] * n << 1) / counterL[i];
                            }
                            drawSprite(counterJ[i], n, player.screenX, player.screenY, 0, n2);
                        }
                    }
                }
            }
        }
    }
    
    private static void initRandomSeeds() {
        // cursorPairs needs at least 5 rows of 2 entries. The first value is drawn between 0 and
        // HALF_FIXED, the second between 0 and 50.
        for (int i = 0; i < 5; ++i) {
            GameScreen.cursorPairs[i][0] = GameLoop.randomInRange(0, GameLoop.HALF_FIXED);
            GameScreen.cursorPairs[i][1] = GameLoop.randomInRange(0, 50);
        }
    }
    
    private static void resetBuffer2() {
        // The length is cleared together with the buffer, so no length outlives the data it
        // counted.
        pathLength = 0;
        GameScreen.bufferData = null;
    }
}
