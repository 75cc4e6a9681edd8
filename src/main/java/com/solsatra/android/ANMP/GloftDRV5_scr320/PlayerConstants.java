/*
 * Exposes a constant initialValue, computed once by a static method returning 0.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr320;

public interface PlayerConstants
{
    public static final int initialValue = computeInitialValue();
    
    static int computeInitialValue() {
        return 0;
    }
}
