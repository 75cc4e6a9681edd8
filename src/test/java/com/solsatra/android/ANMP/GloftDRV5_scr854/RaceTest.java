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
        // Play, then the area and its race; race loading (38) ends in initRace (51) and the
        // pre-race dialogs, hints (71) and countdown (73).
        game.press(KeyEvent.KEYCODE_5);
        game.frames(150);
        game.press(KeyEvent.KEYCODE_5);
        game.waitWhileOn(38, 51, 66, 68, 70);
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
