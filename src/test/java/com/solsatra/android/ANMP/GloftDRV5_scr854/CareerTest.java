package com.solsatra.android.ANMP.GloftDRV5_scr854;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
public class CareerTest
{
    @Test
    public void aWonRacePaysOpensTheNextEventAndANewStartFindsIt() throws Exception
    {
        StartRunner.describeSounds();
        StartTest.Process game = new StartTest.Process();
        game.waitWhileOn(1, 2);
        game.pressWhileOn(21, KeyEvent.KEYCODE_5);
        game.waitWhileOn(11);
        game.pressWhileOn(13, KeyEvent.KEYCODE_5);
        game.pressWhileOn(14, KeyEvent.KEYCODE_5);
        game.pressWhileOn(38, KeyEvent.KEYCODE_5);
        game.waitWhileOn(51, 66, 68, 70);
        game.pressWhileOn(71, KeyEvent.KEYCODE_5);
        game.waitWhileOn(73);
        assertEquals(84, game.screen());
        assertEquals(0, game.field(GameScreen.class, "eventIndex").getInt(null));
        // The career race: finish first within its time; the race, its end and the results (30).
        game.waitWhileOn(84, 69, 66, 67);
        assertEquals(30, game.screen());
        assertTrue(game.field(GameScreen.class, "gold").getInt(null) > 0);
        assertEquals(1, game.field(GameScreen.class, "eventIndex").getInt(null));
        game.stop();
        // The results were saved: a new start has the money and the next event, and Continue
        // (the main menu's first item) takes its race.
        StartTest.Process next = new StartTest.Process();
        next.waitWhileOn(1, 2, 11);
        next.pressWhileOn(13, KeyEvent.KEYCODE_5);
        assertEquals(1, next.field(GameScreen.class, "eventIndex").getInt(null));
        assertTrue(next.field(GameScreen.class, "gold").getInt(null) > 0);
        next.pressWhileOn(14, KeyEvent.KEYCODE_5);
        next.pressWhileOn(38, KeyEvent.KEYCODE_5);
        next.waitWhileOn(51, 66, 68, 70);
        next.pressWhileOn(71, KeyEvent.KEYCODE_5);
        next.waitWhileOn(73);
        assertEquals(84, next.screen());
        assertEquals(0, next.field(GameScreen.class, "currentFaction").getInt(null));
        next.stop();
    }
}
