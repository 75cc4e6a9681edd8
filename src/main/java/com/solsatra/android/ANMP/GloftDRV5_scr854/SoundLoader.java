package com.solsatra.android.ANMP.GloftDRV5_scr854;

import java.io.InputStream;

public final class SoundLoader
{

    static int tempFileCount = 0;

    public static Player createSound(InputStream inputstream, String s)
        throws PlayerException
    {
        int i = inputstream.hashCode();
        // The file name comes from the stream's hash code, e.g. SndDmp12345.tmp. Streams with
        // equal hash codes get the same name.
        String s1 = "SndDmp" + i + ".tmp";
        return new TempSoundFile(s1, inputstream);
    }

}
