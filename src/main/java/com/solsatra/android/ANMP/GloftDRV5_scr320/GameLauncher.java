/*
 * Starts the game. The first onStart records this object in the static launcher field, and a
 * GameScreen is created and initialised only while none exists. Every onStart then starts that
 * screen, and onPause pauses it.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr320;

public class GameLauncher extends AppPlatform
{
    static GameLauncher launcher;
    static GameScreen game;
    private boolean started;
    
    static {
        GameLauncher.game = null;
    }
    
    private void registerInstance() {
        GameLauncher.launcher = this;
    }
    
    @Override
    public final void onStart() {
        if (!this.started) {
            this.started = true;
            this.registerInstance();
        }
        if (GameLauncher.game == null) {
            GameLauncher.game = new GameScreen(this, DisplayHost.create(this));
            GameLauncher.game.init();
        }
        GameLauncher.game.start();
    }
    
    @Override
    public final void onPause() {
        GameLauncher.game.pause();
    }
}
