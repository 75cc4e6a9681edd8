package com.solsatra.android.ANMP.GloftDRV5_scr800;

public class LoadException extends Exception {

    public LoadException() {}

    /**
     * The message argument is discarded, so getMessage() returns null.
     */
    public LoadException(String errorMessage) {}
}
