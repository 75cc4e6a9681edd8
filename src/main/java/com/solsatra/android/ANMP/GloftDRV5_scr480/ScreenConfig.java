/*
 * Holds screen size, key codes, softkey bar height and a fullscreen flag as mutable statics. A
 * static initializer sets them to fixed defaults, but any code can overwrite them, and readers see
 * whatever was assigned last.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr480;

class ScreenConfig
{
    public static int screenWidth;
    public static int screenHeight;
    
    public static int keySoftLeft;
    public static int keySoftRight;
    public static int keyFire;
    
    public static int keyUp;
    public static int keyDown;
    public static int keyLeft;
    public static int keyRight;
    
    public static int softkeyBarHeight;
    
    public static boolean fullscreen;

    static {
        // The defaults describe a screen 480 wide and 320 high, wider than it is tall.
        ScreenConfig.screenWidth = 480;
        ScreenConfig.screenHeight = 320;
        ScreenConfig.keySoftLeft = -6;
        ScreenConfig.keySoftRight = -7;
        ScreenConfig.keyFire = -5;
        ScreenConfig.keyUp = -1;
        ScreenConfig.keyDown = -2;
        ScreenConfig.keyLeft = -3;
        ScreenConfig.keyRight = -4;
        ScreenConfig.softkeyBarHeight = 80;
        ScreenConfig.fullscreen = true;
    }
}
