package com.solsatra.android.ANMP.GloftDRV5_scr854;

/**
 * A GameException subtype; the message constructor passes its message on.
 */
public class LoadException extends GameException
{

    public LoadException()
    {
    }

    /**
     * The message argument is kept and returned by getMessage().
     */
    public LoadException(String message)
    {
        super(message);
    }
}
