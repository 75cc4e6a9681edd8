package com.solsatra.android.ANMP.GloftDRV5_scr854;

import java.io.IOException;

public class StreamException extends IOException
{

    public StreamException()
    {
    }

    /**
     * The message is passed to IOException, so getMessage() returns it.
     */
    public StreamException(String message)
    {
        super(message);
    }

}
