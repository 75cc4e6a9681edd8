/*
 * Holds one shared value, baseLevel, which is zero and comes from a method call, so it is not a
 * compile-time constant.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

public interface Defaults
{
    public static final int baseLevel = Defaults.baseLevelValue();

    static int baseLevelValue()
    {
        return 0;
    }
}
