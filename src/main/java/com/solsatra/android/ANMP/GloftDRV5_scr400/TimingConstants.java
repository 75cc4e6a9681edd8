/*
 * Groups interface constants that are computed once when the interface initialises, many of them
 * Battler.toFixed of a count divided by 1000.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

interface TimingConstants {
    int TIME_1 = Battler.toFixed(1666) / 1000;
    int TIME_2 = Battler.toFixed(750) / 1000;
    long TIME_3 = Battler.toFixed(5000) / 1000;
    long TIME_4 = Battler.toFixed(4000) / 1000;
    /**
     * Plain integer divisions truncate: 1500 / 12 is 125 and 1000 / 12 is 83.
     */
    int TIME_5 = 1500 / 12;
    int TIME_6 = 1000 / 12;
    int TIME_7 = Battler.toFixed(50) * 10 / 36;
    int TIME_8 = 5000 / 12;
    int TIME_9 = 1000 / 12;
    /**
     * (15000 << 12) / 1000 is 61440, the same as 15 << 12.
     */
    int TIME_10 = (15000 << 12) / 1000;
    int TIME_11 = (5000 << 12) / 1000;
    int TIME_12 = Battler.toFixed(50) * 10 / 36;
    int TIME_13 = Battler.toFixed(1500) / 1000;
    int TIME_14 = Battler.toFixed(2000) / 1000;
    int TIME_15 = Battler.toFixed(200) / 1000;
    int TIME_16 = Battler.toFixed(5000) / 1000;
    int TIME_17 = Battler.toFixed(2000) / 1000;
    int TIME_18 = Battler.toFixed(500) / 1000;
    int TIME_19 = TimingConstants.TIME_17;
    int TIME_20 = Battler.toFixed(2000) / 1000;
}
