package com.solsatra.android.ANMP.GloftDRV5_scr854;

import android.view.ViewGroup;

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
        // screen; an activity that Android made anew takes over its view, keys and exit.
        if (game == null) {
            game = new GameScreen(this, DisplayHelper.create(this));
            game.start2();
        } else if (GameLoop.host != this) {
            GameLoop.host = this;
            DisplayHelper.create(this).setCurrent(game);
        }
        game.resume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The game's view leaves the destroyed window, free for the next activity.
        ((ViewGroup) findViewById(android.R.id.content)).removeAllViews();
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        // Assumes onResume ran first and set game.
        game.pause();
    }
}
