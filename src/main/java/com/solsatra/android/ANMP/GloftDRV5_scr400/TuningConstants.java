/*
 * Interface constants computed once at initialisation from Battler.toFixed and Battler.FIXED_ONE,
 * with a few derived from others.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

interface TuningConstants {
    int TUNE_1 = Battler.toFixed(600) / 1000;
    int TUNE_2 = Battler.toFixed(500) / 1000;
    int TUNE_3 = Battler.toFixed(500) / 1000;
    int TUNE_4 = Battler.toFixed(1000) / 1000;
    int TUNE_5 = Battler.toFixed(4000) / 1000;
    int TUNE_6 = Battler.toFixed(5000) / 1000;
    int TUNE_7 = Battler.toFixed(6000) / 1000;
    int TUNE_8 = Battler.toFixed(2000) / 1000;
    int TUNE_9 = Battler.toFixed(3000) / 1000;
    int TUNE_10 = Battler.toFixed(25);
    int TUNE_11 = Battler.toFixed(30);
    int TUNE_12 = Battler.toFixed(45);
    int TUNE_13 = Battler.toFixed(1000) / 1000;
    int TUNE_14 = Battler.toFixed(1000) / 1000;
    int TUNE_15 = Battler.toFixed(200) / 1000;
    int TUNE_16 = Battler.toFixed(100) / 1000;
    int TUNE_17 = Battler.toFixed(200) / 1000;
    /**
     * Sum of the three constants above, so it follows any change to them.
     */
    int TUNE_18 = TUNE_15 + TUNE_16 + TUNE_17;
    int TUNE_19 = Battler.toFixed(200) / 1000;
    /**
     * Multiplying by 10 before dividing by 36 loses less to integer truncation than taking 10 / 36
     * first, which would be 0.
     */
    int TUNE_20 = Battler.toFixed(120) * 10 / 36;
    int TUNE_21 = Battler.toFixed(70) * 10 / 36;
    int TUNE_22 = Battler.toFixed(100) * 10 / 36;
    int TUNE_23 = Battler.toFixed(45) * 10 / 36;
    int TUNE_24 = Battler.toFixed(3000) / 1000;
    /**
     * Seven eighths of TUNE_24, multiplied before dividing; TUNE_26 is five eighths.
     */
    int TUNE_25 = TUNE_24 * 7 / 8;
    int TUNE_26 = TUNE_24 * 5 / 8;
    int TUNE_27 = Battler.toFixed(200) / 1000;
    int TUNE_28 = Battler.toFixed(250) * 10 / 36;
    int TUNE_29 = Battler.toFixed(800) / 1000;
    int TUNE_30 = Battler.toFixed(300) / 1000;
    int TUNE_31 = Battler.toFixed(200) / 1000;
    int TUNE_32 = Battler.toFixed(100) / 1000;
    int TUNE_33 = Battler.toFixed(400) / 1000;
    int TUNE_34 = Battler.toFixed(250) * 10 / 36;
    int TUNE_35 = Battler.toFixed(800) / 1000;
    int TUNE_36 = Battler.toFixed(300) / 1000;
    int TUNE_37 = Battler.toFixed(100) / 1000;
    int TUNE_38 = Battler.toFixed(750) / 1000;
    int TUNE_39 = Battler.toFixed(150) / 1000;
    int TUNE_40 = Battler.toFixed(400) / 1000;
    int TUNE_41 = Battler.toFixed(1200) / 1000;
    /**
     * 50 << 12 is 204800.
     */
    int TUNE_42 = 50 << 12;
    /**
     * Divides by 100 before multiplying by 70, so the remainder of FIXED_ONE / 100 is lost.
     */
    int TUNE_43 = Battler.FIXED_ONE / 100 * 70;
    int TUNE_44 = Battler.FIXED_ONE >> 1;
    /**
     * Multiplication binds tighter than the shift, so this is (FIXED_ONE * 2) >> 1, equal to
     * FIXED_ONE while the product fits in an int.
     */
    int TUNE_45 = Battler.FIXED_ONE * 2 >> 1;
    int TUNE_46 = Battler.toFixed(150) * 10 / 36;
    int TUNE_47 = Battler.toFixed(70) * 10 / 36;
    int TUNE_48 = Battler.toFixed(3) * 10 / 36;
}
