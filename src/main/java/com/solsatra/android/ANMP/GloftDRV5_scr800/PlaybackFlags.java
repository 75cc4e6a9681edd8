/*
 * Holds one global mutable flag, ready, which starts out true.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

final class PlaybackFlags
{

    public static boolean ready = true;

    PlaybackFlags()
    {
    }

}
