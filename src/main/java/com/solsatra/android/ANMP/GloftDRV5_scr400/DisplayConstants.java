/*
 * Holds the screen size of 400 by 240, seven negative key code values and an enabled flag as
 * public non-final statics, so any code may reassign them.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

class DisplayConstants {
    public static int SCREEN_WIDTH  = 400;
    public static int SCREEN_HEIGHT = 240;
    public static int KEY_CODE_A    = -7;
    public static int KEY_CODE_B    = -6;
    public static int KEY_CODE_C    = -5;
    public static int KEY_CODE_D    = -1;
    public static int KEY_CODE_E    = -2;
    public static int KEY_CODE_F    = -3;
    public static int KEY_CODE_G    = -4;
    public static boolean ENABLED   = true;
}
