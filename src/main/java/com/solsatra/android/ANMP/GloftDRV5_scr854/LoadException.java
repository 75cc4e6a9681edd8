package com.solsatra.android.ANMP.GloftDRV5_scr854;

/**
 * A GameException subtype; both constructors use the superclass no-argument constructor.
 */
public class LoadException extends GameException
{

    public LoadException()
    {
    }

    /**
     * The message argument is ignored and never stored.
     */
    public LoadException(String message)
    {
    }
}
