/*
 * The constructor configures this build: 1:1 view scale, fullScreen off, assets under /scr400,
 * logo shown, 5000 logo and menu delays, and vendor, product and version strings.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public class Start extends GameMain
{
    public Start() {
        BufferedGameView.setScale(1.0f, 1.0f);
        GameState.fullScreen = false;
        DisplayHelper.assetBasePath = "/scr400";
        Start.showLogo = true;
        Start.logoDelay = 5000;
        Start.menuDelay = 5000;
        Start.vendor = "ANMP";
        Start.product = "DRV5";
        Start.VERSION = "113";
        Start.versionName = "2.2";
    }
}
