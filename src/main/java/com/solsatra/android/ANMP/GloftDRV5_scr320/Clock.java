/*
 * Holds integer constants shared through the interface. Most pass a whole number through
 * GameLoop.toFixed and then divide by 1000 or scale by 10 / 36. Those that call toFixed are
 * evaluated once, when the interface is initialized.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr320;

interface Clock {
    public static final int clockValue1 = GameLoop.toFixed(750) / 1000;
    public static final long clockValue2 = GameLoop.toFixed(5000) / 1000;
    public static final long clockValue3 = GameLoop.toFixed(3000) / 1000;
    public static final int clockValue4 = 100;
    public static final int clockValue5 = 66;
    public static final int clockValue6 = 66;
    /**
     * Computed without toFixed: 15000 << 12 is 61440000, and dividing by 1000 gives 61440, the
     * same as 15 << 12.
     */
    public static final int clockValue7 = (15000 << 12) / 1000;
    /**
     * Written out directly; 20480 equals 5 << 12.
     */
    public static final int clockValue8 = 20480;
    public static final int clockValue9 = GameLoop.toFixed(50) * 10 / 36;
    public static final int clockValue10 = GameLoop.toFixed(1500) / 1000;
    public static final int clockValue11 = GameLoop.toFixed(2000) / 1000;
    public static final int clockValue12 = GameLoop.toFixed(200) / 1000;
    public static final int clockValue13 = GameLoop.toFixed(5000) / 1000;
    public static final int clockValue14 = GameLoop.toFixed(2000) / 1000;
    public static final int clockValue15 = GameLoop.toFixed(500) / 1000;
    /**
     * Tied to clockValue14, so changing that value changes this one too.
     */
    public static final int clockValue16 = clockValue14;
    public static final int clockValue17 = GameLoop.toFixed(2000) / 1000;
}
