/*
 * Subtype of BaseLoadException with a no-argument constructor and a String constructor, both with
 * empty bodies.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public class SoundDataException extends BaseLoadException
{
    public SoundDataException() {
    }
    
    public SoundDataException(final String s) {
    }
}
