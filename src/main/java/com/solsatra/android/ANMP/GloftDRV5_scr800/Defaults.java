/*
 * Holds the shared constant defaultMode, computed once as 0.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

public interface Defaults
{

    int defaultMode = initDefaultMode();

    static int initDefaultMode()
    {
        return 0;
    }

}
