/*
 * Checked IOException subtype with a no-argument constructor and a String constructor whose bodies
 * are empty.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

import java.io.IOException;

public class SoundIOException extends IOException
{
    public SoundIOException() {
    }
    
    public SoundIOException(final String s) {
    }
}
