package com.solsatra.android.ANMP.GloftDRV5_scr854;

import android.app.Activity;

/**
 * The MIDlet side of the game's Activity: the product details that Start sets and Assets reads,
 * and exitApp (MIDlet.notifyDestroyed).
 */
public abstract class GameHost extends Activity
{
    static boolean verbose;
    static String carrierName = "";
    static String gameCode = "";
    static String VERSION = "";
    static String igpVersion = "2.1";
    // Set once the game has exited, and while the window has lost its focus.
    static boolean finished;
    static boolean wasInterrupted;

    public void exitApp()
    {
        finished = true;
        finish();
    }
}
