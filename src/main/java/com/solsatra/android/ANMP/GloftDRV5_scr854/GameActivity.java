package com.solsatra.android.ANMP.GloftDRV5_scr854;

public class GameActivity extends AppInfo
{
    static GameActivity instance;
    static GameScreen game = null;
    private boolean started;

    private void registerInstance()
    {
        instance = this;
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        if (!this.started) {
            this.started = true;
            this.registerInstance();
        }
        // The static game outlives the activity object, so later resumes reuse the existing
        // screen.
        if (game == null) {
            game = new GameScreen(this, DisplayHelper.create(this));
            game.start2();
        }
        game.resume();
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        // Assumes onResume ran first and set game.
        game.pause();
    }
}
