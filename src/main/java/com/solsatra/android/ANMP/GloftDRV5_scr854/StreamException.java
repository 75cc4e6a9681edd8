package com.solsatra.android.ANMP.GloftDRV5_scr854;

import java.io.IOException;

public class StreamException extends IOException
{

    public StreamException()
    {
    }

    /**
     * The message is not passed to IOException, so getMessage() returns null.
     */
    public StreamException(String message)
    {
    }

}
