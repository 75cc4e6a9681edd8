/*
 * Checked exception whose message always starts with MediaException, followed by a space and the
 * given text when one is passed.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

public class PlayerException extends Exception 
{
    public PlayerException() 
    {
        super("MediaException");
    }

    public PlayerException(final String msg) {
        super("MediaException " + msg);
    }
}
