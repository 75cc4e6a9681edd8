/*
 * Creates sounds by wrapping the input stream in a SoundPlayer named for a temp file built from
 * the stream's hash code, e.g. 1234 gives "SndDmp1234.tmp". lookupSound always returns null.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

import java.io.InputStream;

public final class SoundFactory
{
    static int tempCounter;
    
    static {
        SoundFactory.tempCounter = 0;
    }
    
    public static Sound lookupSound(final String s) {
        return null;
    }
    
    public static Sound createSound(final InputStream inputStream, final String s) throws GameException {
        final int hashCode = inputStream.hashCode();
        final String tmpPath = new String("SndDmp" + hashCode + ".tmp");
        final SoundPlayer soundPlayer = new SoundPlayer(tmpPath, inputStream);
        final String message = "created temp file '" + tmpPath + "' for sound";
        return soundPlayer;
    }
}
