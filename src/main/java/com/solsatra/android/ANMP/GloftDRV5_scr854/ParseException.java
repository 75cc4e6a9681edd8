/*
 * GameException subtype with a no-argument and a message-taking constructor.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

public class ParseException extends GameException
{

    public ParseException()
    {
    }

    public ParseException(String message)
    {
    }
}
