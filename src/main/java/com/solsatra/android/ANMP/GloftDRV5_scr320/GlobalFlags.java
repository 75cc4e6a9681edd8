/*
 * Holds one static switch, enabled, which is set to true on class load.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr320;

final class GlobalFlags
{
    public static boolean enabled;
    
    static {
        GlobalFlags.enabled = true;
    }
}
