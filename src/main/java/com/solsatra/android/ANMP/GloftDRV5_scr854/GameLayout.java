/*
 * Keeps the game's screen, camera, HUD, menu and movement-offset settings as plain mutable static
 * ints. None of them is final, so the values written here are only starting values, and every
 * reader sees whatever was last stored. No initialiser calls another class, so loading this class
 * runs no other initialisation. Negative starting values are offsets measured to the left of or
 * above their reference point.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

final class GameLayout
{
    /**
     * Camera limit, offset and speed, all stored in the same integer units as the screen size
     * below.
     */
    static int cameraMinY = -150;
    static int cameraOffsetX = 0;
    static int cameraSpeed = 5;
    static int scrollX = 0;
    static int scrollMarginX = 20;
    static int scrollMarginY = -15;
    /**
     * Shake offsets and timer start at zero, so nothing is displaced until some code writes to
     * them.
     */
    static int shakeX = 0;
    static int shakeY = 0;
    static int shakeTimer = 0;
    /**
     * Starting screen size of 320 wide by 653 high; code that resizes the screen writes over these
     * values.
     */
    static int screenHeight = 653;
    static int lastInputX = 0;
    static int lastInputY = 0;
    static int screenWidth = 320;
    /**
     * Key state starts with no bits set in either field.
     */
    static int pressedKeys = 0;
    static int releasedKeys = 0;
    static int leftBound = -130;
    static int leftMargin = 20;
    static int rightMargin = 15;
    static int spriteOffsetX = 0;
    static int spriteOffsetY = 0;
    static int iconSize = 50;
    static int groundY = -100;
    static int gravityOffset = 100;
    /**
     * Starts the session with three lives and zero score.
     */
    static int lives = 3;
    static int score = 0;
    static int bubbleOffsetY = -18;
    static int markerOffsetY = -13;
    static int markerWidth = 35;
    static int markerHeight = 28;
    static int hudX = 0;
    static int hudY = 0;
    static int hudAlpha = 0;
    static int db = 15;
    static int labelOffsetX = 12;
    static int menuX = 0;
    static int menuY = 0;
    static int menuSelection = 0;
    static int dialogX = 0;
    static int dialogY = 0;
    static int dialogWidth = 100;
    static int dialogHeight = 0;
    static int fadeX = 0;
    static int fadeOffsetX = -12;
    static int fadeOffsetY = -20;
    static int fadeOffsetZ = -20;
    static int fadeLimit = -30;
    static int tileWidth = 14;
    static int tileHeight = 14;
    static int tileMargin = 10;
    static int cursorX = 7;
    static int cursorY = 0;
    static int scoreX = 0;
    static int scoreY = 10;
    static int timerX = 10;
    static int timerY = -10;
    static int coinX = 10;
    static int coinY = -10;
    static int ammoX = 10;
    static int ammoY = 0;
    static int healthX = 5;
    static int healthY = 0;
    static int energyX = 0;
    /**
     * Left and right edges both start at -160, and top and bottom start at -80 and -50.
     */
    static int leftEdge = -160;
    static int rightEdge = -160;
    static int topEdge = -80;
    static int bottomEdge = -50;
    static int panelWidth = 240;
    static int panelX = -80;
    static int panelHeight = 70;
    static int bonusX = 0;
    static int bonusY = 0;
    static int introX = 0;
    static int introY = 0;
    static int pauseX = 0;
    static int pauseY = 0;
    static int bossX = 0;
    static int bossY = 0;
    static int jumpOffsetX = -135;
    static int jumpOffsetY = -120;
    static int walkOffsetX = -50;
    static int walkOffsetY = -40;
    static int runOffsetX = 40;
    static int runOffsetY = -30;
    static int slideOffsetX = 25;
    static int slideOffsetY = 6;
    static int dropOffsetX = 8;
    static int dropOffsetY = -10;
    static int landOffsetX = -10;
    static int bounceOffsetX = 10;
    static int bounceOffsetY = 0;
    static int swimOffsetX = 2;
    static int swimOffsetY = 0;
    static int ropeOffsetX = 0;
    static int ropeOffsetY = 10;
    static int ladderOffsetX = 0;
}
