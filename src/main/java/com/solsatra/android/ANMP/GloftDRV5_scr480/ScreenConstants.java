/*
 * Holds package-private, non-final static ints that other code in the package reads by name. Apart
 * from screenScale, every field shares a name and a starting value with a LayoutConstants field.
 * Each is still a separate variable, so reassigning one leaves the other unchanged.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr480;

class ScreenConstants {

    /**
     * screenScale is the only field with no counterpart in LayoutConstants.
     */
    static int screenScale = 5;
    static int layoutConst02 = 0;
    static int layoutConst51 = -12;
    static int layoutConst52 = -20;
    static int layoutConst53 = -10;
    static int layoutConst54 = -20;
    static int layoutConst01 = -150;
    static int layoutConst08 = 0;
    static int layoutConst11 = 10;
    static int layoutConst14 = 0x1A1;
    static int layoutConst16 = 20;
    static int layoutConst17 = 120;
    static int layoutConst18 = -21;
    static int layoutConst19 = 0;
    static int layoutConst20 = -130;
    static int layoutConst21 = 17;
    static int layoutConst23 = -10;
    static int layoutConst43 = -140;
    static int layoutConst27 = -30;
    static int layoutConst34 = 12;
    static int layoutConst35 = 7;
    static int layoutConst33 = -4;
    static int layoutConst32 = -6;
    static int layoutConst39 = 6;
    static int layoutConst40 = 9;
    static int layoutConst46 = 7;
    static int layoutConst47 = 100;
    static int layoutConst50 = 13;
    static int layoutConst77 = 12;
    static int layoutConst130 = 0x26;
    static int layoutConst84 = -12;
    static int layoutConst73 = -40;
    static int layoutConst75 = 40;
}
