package com.solsatra.android.ANMP.GloftDRV5_scr854;

/**
 * The record store exception (J2ME RecordStoreException): DisplayFactory throws it when a record
 * file can't be read or written.
 */
public class GameException extends Exception
{
    public GameException()
    {
    }

    public GameException(String message)
    {
        super(message);
    }
}
