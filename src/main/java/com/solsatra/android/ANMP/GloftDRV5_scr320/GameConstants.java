/*
 * Holds further integer constants built the same way. Each is a whole number passed through
 * GameLoop.toFixed, then divided by 1000, multiplied by 10 / 36, or left as is, and some are
 * derived from earlier fields. Apart from constValue42, each multiplication comes before its
 * division, so integer truncation happens once, at the end.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr320;

interface GameConstants {
    public static final int constValue1 = GameLoop.toFixed(600) / 1000;
    public static final int constValue2 = GameLoop.toFixed(500) / 1000;
    public static final int constValue3 = GameLoop.toFixed(500) / 1000;
    public static final int constValue4 = GameLoop.toFixed(1000) / 1000;
    public static final int constValue5 = GameLoop.toFixed(4000) / 1000;
    public static final int constValue6 = GameLoop.toFixed(5000) / 1000;
    public static final int constValue7 = GameLoop.toFixed(6000) / 1000;
    public static final int constValue8 = GameLoop.toFixed(2000) / 1000;
    public static final int constValue9 = GameLoop.toFixed(3000) / 1000;
    /**
     * These three keep the toFixed result as it is, with no division by 1000.
     */
    public static final int constValue10 = GameLoop.toFixed(25);
    public static final int constValue11 = GameLoop.toFixed(30);
    public static final int constValue12 = GameLoop.toFixed(45);
    public static final int constValue13 = GameLoop.toFixed(1000) / 1000;
    /**
     * Same expression as constValue13, but a separate field, so either can change without the
     * other.
     */
    public static final int constValue14 = GameLoop.toFixed(1000) / 1000;
    public static final int constValue15 = GameLoop.toFixed(200) / 1000;
    public static final int constValue16 = GameLoop.toFixed(100) / 1000;
    public static final int constValue17 = GameLoop.toFixed(200) / 1000;
    /**
     * Sum of the three values above, each truncated by its own division before adding, so it need
     * not equal toFixed(500) / 1000.
     */
    public static final int constValue18 = constValue15 + constValue16 + constValue17;
    public static final int constValue19 = GameLoop.toFixed(200) / 1000;
    /**
     * Multiplying by 10 and then dividing by 36 divides by 3.6 with one truncation at the end.
     * constValue21 to 23, 33 and 45 to 47 use the same pattern.
     */
    public static final int constValue20 = GameLoop.toFixed(120) * 10 / 36;
    public static final int constValue21 = GameLoop.toFixed(70) * 10 / 36;
    public static final int constValue22 = GameLoop.toFixed(100) * 10 / 36;
    public static final int constValue23 = GameLoop.toFixed(45) * 10 / 36;
    public static final int constValue24 = GameLoop.toFixed(3000) / 1000;
    /**
     * Seven eighths of constValue24, multiplied before dividing to keep precision; constValue26
     * below takes five eighths the same way.
     */
    public static final int constValue25 = constValue24 * 7 / 8;
    public static final int constValue26 = constValue24 * 5 / 8;
    public static final int constValue27 = GameLoop.toFixed(200) / 1000;
    public static final int constValue28 = GameLoop.toFixed(800) / 1000;
    public static final int constValue29 = GameLoop.toFixed(300) / 1000;
    public static final int constValue30 = GameLoop.toFixed(200) / 1000;
    public static final int constValue31 = GameLoop.toFixed(100) / 1000;
    public static final int constValue32 = GameLoop.toFixed(400) / 1000;
    public static final int constValue33 = GameLoop.toFixed(250) * 10 / 36;
    public static final int constValue34 = GameLoop.toFixed(800) / 1000;
    public static final int constValue35 = GameLoop.toFixed(300) / 1000;
    public static final int constValue36 = GameLoop.toFixed(100) / 1000;
    public static final int constValue37 = GameLoop.toFixed(750) / 1000;
    public static final int constValue38 = GameLoop.toFixed(150) / 1000;
    public static final int constValue39 = GameLoop.toFixed(400) / 1000;
    public static final int constValue40 = GameLoop.toFixed(1200) / 1000;
    /**
     * Written as a shift: 50 << 12 is 204800.
     */
    public static final int constValue41 = 50 << 12;
    /**
     * Divides before multiplying, so the remainder of FIXED_ONE / 100 is dropped and the result
     * can be slightly under 70 percent of FIXED_ONE.
     */
    public static final int constValue42 = GameLoop.FIXED_ONE / 100 * 70;
    /**
     * Half of FIXED_ONE by an arithmetic shift, which drops the low bit.
     */
    public static final int constValue43 = GameLoop.FIXED_ONE >> 1;
    /**
     * Shifting left and then right by one gives FIXED_ONE back whenever its top two bits are
     * equal, that is for any value from -2^30 to 2^30 - 1.
     */
    public static final int constValue44 = GameLoop.FIXED_ONE << 1 >> 1;
    public static final int constValue45 = GameLoop.toFixed(150) * 10 / 36;
    public static final int constValue46 = GameLoop.toFixed(70) * 10 / 36;
    public static final int constValue47 = GameLoop.toFixed(3) * 10 / 36;
}
