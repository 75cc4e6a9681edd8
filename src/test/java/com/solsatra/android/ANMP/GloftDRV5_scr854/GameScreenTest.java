package com.solsatra.android.ANMP.GloftDRV5_scr854;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest
{
    @Test
    public void theGameStartsOnScreenOneAndItsTwoFramesLeadToTheLoader() throws Exception
    {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).create().get();
        GameScreen game = new GameScreen(activity, DisplayHelper.create(activity));
        assertEquals(1, GameScreen.screenId);
        GameLoop.setGraphics(GameImage.createImage(854, 480).getGraphics());
        // Frame 1 allocates the sprite tables, frame 2 moves on to the loading screen.
        game.update();
        assertNotNull(GameScreen.sprites);
        game.update();
        assertEquals(2, GameScreen.screenId);
    }
}
