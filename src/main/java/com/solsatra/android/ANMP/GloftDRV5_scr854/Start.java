/*
 * Activity entry point for a 480 by 854 design size; the constructor sets unit scale, turns
 * GameHost.verbose off, sets the /scr854 resource prefix, fullscreen and identifier strings.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

public class Start extends GameActivity
{

    public Start()
    {
        CanvasBase.setScale(1.0F, 1.0F);
        GameHost.verbose = false;
        AppConfig.resourcePrefix = "/scr854";
        fullscreen = true;
        designWidth = 480;
        designHeight = 854;
        company = "ANMP";
        product = "DRV5";
        VERSION = "113";
        versionName = "2.2";
    }
}
