/*
 * Activity entry point. Each resume registers this object as the static instance once, then builds
 * and starts a single shared GameCanvas the first time and resumes it. Pause is passed on to that
 * same canvas.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

public class MainActivity extends AppHandler
{

    private boolean initialized;
    static GameCanvas game = null;
    static MainActivity instance;

    public MainActivity()
    {
        initialized = false;
    }

    private void registerInstance()
    {
        instance = this;
    }

    @Override
    public final void onResume()
    {
        if(!initialized)
        {
            initialized = true;
            registerInstance();
        }
        if(game == null)
        {
            game = new GameCanvas(this, ScreenManager.getInstance(this));
            game.startGame();
        }
        game.resumeGame();
    }

    @Override
    public final void onPause()
    {
        game.pauseGame();
    }

}
