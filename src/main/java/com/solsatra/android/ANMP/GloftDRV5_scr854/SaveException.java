/*
 * GameException subtype with a no-argument and a message-taking constructor.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

public class SaveException extends GameException
{

    public SaveException()
    {
    }

    public SaveException(String message)
    {
    }
}
