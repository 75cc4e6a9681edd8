/*
 * Starts a race and pauses it with Menu, then checks through reflection that the player's track
 * position holds still on the pause list. It then resumes through the list's first item and checks
 * that the position moves again.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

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
public class PauseTest
{
    @Test
    public void menuInTheRaceOpensThePauseListAndItsResumeItemTakesTheRaceOnWhereItStopped() throws Exception
    {
        StartTest.Process game = RaceTest.race();
        // Menu pauses the race behind the pause list (45); the cars stand still there.
        game.press(KeyEvent.KEYCODE_MENU);
        game.waitWhileOn(84);
        assertEquals(45, game.screen());
        // The player object is fetched once, and trackPos is read from it after each step.
        Object player = game.field(GameScreen.class, "player").get(null);
        Field piece = game.field(Racer.class, "trackPos");
        // This is the position at the moment of pausing; twenty more frames must leave it
        // unchanged.
        int paused = piece.getInt(player);
        game.frames(20);
        assertEquals(paused, piece.getInt(player));
        // The first item, resume, leaves the list through 40 for the screen the pause kept.
        game.pressWhileOn(45, KeyEvent.KEYCODE_5);
        game.waitWhileOn(40);
        assertEquals(84, game.screen());
        // Runs up to 300 frames, 5 at a time, until the position leaves its paused value.
        for (int i = 0; i < 60 && piece.getInt(player) == paused; i++) {
            game.frames(5);
        }
        assertNotEquals(paused, piece.getInt(player));
        game.stop();
    }
}
