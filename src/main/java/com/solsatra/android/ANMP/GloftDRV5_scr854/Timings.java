/*
 * Timing and speed constants shared by implementors, set once when the interface is initialized.
 * Ten of them pass a millisecond amount through GameLoop.toFixed and divide by 1000; the rest come
 * from helper methods, a copy, or a scaled speed.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

interface Timings
{

    int fadeInMs = GameLoop.toFixed(1500) / 1000;
    long fadeOutMs = GameLoop.toFixed(5000) / 1000;
    long crossfadeMs = GameLoop.toFixed(3000) / 1000;
    int maxFadeMs = initMaxFadeMs();

    static int initMaxFadeMs()
    {
        return 100;
    }

    int frameRateA = initFrameRateA();

    static int initFrameRateA()
    {
        return 66;
    }

    int frameRateB = initFrameRateB();

    static int initFrameRateB()
    {
        return 66;
    }

    int scrollRate = initScrollRate();

    static int initScrollRate()
    {
        // (15000 << 12) / 1000 = 61440000 / 1000 = 61440.
        return (15000 << 12) / 1000;
    }

    int scrollLimit = initScrollLimit();

    static int initScrollLimit()
    {
        // 20480 equals 5 << 12.
        return 20480;
    }

    /**
     * Integer math runs left to right, so the multiply by 10 happens before the divide by 36.
     */
    int speedLimit = GameLoop.toFixed(50) * 10 / 36;
    int delayA = GameLoop.toFixed(1500) / 1000;
    int delayB = GameLoop.toFixed(2000) / 1000;
    int delayC = GameLoop.toFixed(200) / 1000;
    int delayD = GameLoop.toFixed(5000) / 1000;
    int delayE = GameLoop.toFixed(2000) / 1000;
    int delayF = GameLoop.toFixed(500) / 1000;
    int delayG = Timings.delayE;
    int delayH = GameLoop.toFixed(2000) / 1000;

}
