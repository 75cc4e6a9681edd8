/*
 * Ties startApp and pauseApp to one GameScreen held in a static field. startApp registers the
 * instance once, creates and inits the screen only while none exists, then resumes it. pauseApp
 * needs startApp to have run first.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr480;

public class GameActivity extends GameCanvas
{
    static GameActivity instance;
    static GameScreen game;
    private boolean started;
    
    static {
        GameActivity.game = null;
    }
    
    private void registerInstance() {
        instance = this;
    }
    
    @Override
    public void startApp() {
        if (!started) {
            started = true;
            registerInstance();
        }
        if (GameActivity.game == null) {
            GameActivity.game = new GameScreen(this, GameUtil.getContext(this));
            GameActivity.game.init();
        }
        GameActivity.game.resume();
    }
    
    @Override
    public void pauseApp() {
        GameActivity.game.pause();
    }
}
