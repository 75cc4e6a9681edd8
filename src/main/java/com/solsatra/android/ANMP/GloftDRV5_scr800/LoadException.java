package com.solsatra.android.ANMP.GloftDRV5_scr800;

public class LoadException extends Exception {

    public LoadException() {}

    /**
     * The message argument is kept and returned by getMessage().
     */
    public LoadException(String errorMessage) { super(errorMessage); }
}
