/*
 * Creates a sound player by handing the stream to a TempSoundFile whose name is built from the
 * stream's hash code, such as SndDmp42.tmp.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

import java.io.InputStream;

public final class SoundLoader
{

    static int tempFileCount = 0;

    public static Player createSound(InputStream stream, String type)
        throws PlayerException
    {
        int hash = stream.hashCode();
        String fileName = "SndDmp" + hash + ".tmp";
        return new TempSoundFile(fileName, stream);
    }

}
