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
        StartTest.Process game = RaceTest.race();
        assertEquals(0, game.field(GameScreen.class, "eventIndex").getInt(null));
        // The career race: finish its laps within its time; the race, its end and the results (30).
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
        next.loadRace();
        assertEquals(84, next.screen());
        assertEquals(0, next.field(GameScreen.class, "currentFaction").getInt(null));
        // The win opened the free ride: the pause list's second item takes it (level 0, mode 1),
        // whose map (the left soft key) chooses a race by a touch on its unit and OK.
        next.pressWhileOn(84, KeyEvent.KEYCODE_MENU);
        next.frames(30);
        next.press(KeyEvent.KEYCODE_DPAD_DOWN);
        next.pressWhileOn(45, KeyEvent.KEYCODE_5);
        next.pressWhileOn(46, KeyEvent.KEYCODE_SOFT_RIGHT);
        next.waitWhileOn(41, 84);
        assertEquals(1, next.field(GameScreen.class, "mode").getInt(null));
        next.pressWhileOn(56, KeyEvent.KEYCODE_5);
        next.pressWhileOn(84, KeyEvent.KEYCODE_SOFT_LEFT);
        next.frames(30);
        next.tap(330, 262);
        next.tap(814, 445);
        next.waitWhileOn(42, 51);
        assertEquals(1, next.field(GameScreen.class, "slot").getInt(null));
        assertEquals(1, next.field(GameScreen.class, "levelIndex").getInt(null));
        assertEquals(0, next.field(GameScreen.class, "mode").getInt(null));
        next.stop();
    }

    @Test
    public void theMainMenusTrackListStartsTheChosenTracksRace() throws Exception
    {
        StartTest.Process game = new StartTest.Process();
        game.waitWhileOn(1, 2);
        game.pressWhileOn(21, KeyEvent.KEYCODE_5);
        game.waitWhileOn(11);
        // As the first win leaves it (page 93): the main menu adds its track list (New game, Play, Tracks, ...).
        game.field(GameScreen.class, "difficulty").setInt(null, 1);
        game.pressWhileOn(13, KeyEvent.KEYCODE_5);
        game.press(KeyEvent.KEYCODE_DPAD_DOWN);
        game.press(KeyEvent.KEYCODE_DPAD_DOWN);
        game.pressWhileOn(14, KeyEvent.KEYCODE_5);
        assertEquals(16, game.screen());
        // The second track is area 1's race.
        game.frames(20);
        game.press(KeyEvent.KEYCODE_DPAD_DOWN);
        game.pressWhileOn(16, KeyEvent.KEYCODE_5);
        game.waitWhileOn(17, 9);
        game.loadRace();
        assertEquals(84, game.screen());
        assertEquals(1, game.field(GameScreen.class, "currentFaction").getInt(null));
        assertEquals(1, game.field(GameScreen.class, "levelIndex").getInt(null));
        assertEquals(0, game.field(GameScreen.class, "mode").getInt(null));
        game.stop();
    }
}
