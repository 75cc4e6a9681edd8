package com.solsatra.android.ANMP.GloftDRV5_scr854;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

/**
 * The Activity base of the game (the MIDlet on Android). onCreate sets up the window, the screen
 * size and the device details before GameActivity.onResume builds the game.
 */
public class AppInfo extends GameHost
{
    static boolean fullscreen;
    static int designWidth;
    static int designHeight;
    static String company;
    static String product;
    static String versionName;
    static Context appContext;
    // The CanvasBase on screen, set by ViewUpdater
    CanvasBase activeView;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        appContext = this;
        if (fullscreen)
        {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        AppConfig.setContext(this);
        AppConfig.applyScreenSize(designWidth, designHeight);
        Assets.init(this, (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        Assets.startDefaultSensors();
    }

    // Keys go to the CanvasBase on screen first
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event)
    {
        if (activeView != null && activeView.root.onKeyEvent(event))
            return true;
        return super.dispatchKeyEvent(event);
    }

    // Only the version is known of the MIDlet properties.
    public String getAppProperty(final String key)
    {
        return "MIDlet-Version".equals(key) ? versionName : null;
    }

    // The back key on a top-level screen leaves the game running behind other apps.
    void onBackKey()
    {
        moveTaskToBack(true);
    }
}
