/*
 * Subtype of BaseLoadException with a no-argument constructor and a String constructor, both with
 * empty bodies.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public class StreamOpenException extends BaseLoadException
{
    public StreamOpenException() {
    }
    
    public StreamOpenException(final String s) {
    }
}
