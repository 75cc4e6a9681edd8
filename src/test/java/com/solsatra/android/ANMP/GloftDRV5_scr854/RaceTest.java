package com.solsatra.android.ANMP.GloftDRV5_scr854;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
public class RaceTest
{
    @Test
    public void playFromTheMainMenuLoadsTheRaceCountsDownAndThePlayersCarDrives() throws Exception
    {
        StartRunner.describeSounds();
        StartTest.Process game = new StartTest.Process();
        game.waitWhileOn(1, 2);
        game.pressWhileOn(21, KeyEvent.KEYCODE_5);
        game.waitWhileOn(11);
        game.pressWhileOn(13, KeyEvent.KEYCODE_5);
        // Play starts the race loading (38), which waits for a key once loaded; then initRace (51),
        // the pre-race hint (71) and the countdown (73).
        game.pressWhileOn(14, KeyEvent.KEYCODE_5);
        game.pressWhileOn(38, KeyEvent.KEYCODE_5);
        game.waitWhileOn(51, 66, 68, 70);
        game.pressWhileOn(71, KeyEvent.KEYCODE_5);
        game.waitWhileOn(73);
        assertEquals(84, game.screen());
        Object player = game.field(GameScreen.class, "player").get(null);
        Field speed = game.field(Racer.class, "speed");
        int atStart = speed.getInt(player);
        game.frames(40);
        assertTrue(speed.getInt(player) > atStart);
        game.stop();
    }
}
