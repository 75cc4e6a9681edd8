package com.solsatra.android.ANMP.GloftDRV5_scr854;

/**
 * A GameException subtype; both constructors use the superclass no-argument constructor.
 */
public class LoadException extends GameException 
{
    public LoadException() 
    {
    }

    public LoadException(String msg) {
    }
}
