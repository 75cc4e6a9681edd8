package com.solsatra.android.ANMP.GloftDRV5_scr854;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
public class MenuTest
{
    @Test
    public void optionsSwitchedByKeysAndTapsAreSavedAndExitAsksNoThenYesEndsTheGame() throws Exception
    {
        StartRunner.describeSounds();
        StartTest.Process game = new StartTest.Process();
        game.waitWhileOn(1, 2);
        // The language list: down, then 5 picks the second language.
        waitFor(game, "stateStep", 2);
        press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> cursor(game, 0) == 1);
        game.pressWhileOn(21, KeyEvent.KEYCODE_5);
        assertEquals(1, game.field(GameScreen.class, "languageIndex").getInt(null));
        game.waitWhileOn(11);
        game.pressWhileOn(13, KeyEvent.KEYCODE_5);
        // Main menu rows: New game, Play, Options, About. Down twice and 5 open Options (20).
        waitFor(game, "stateStep", 1);
        press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> cursor(game, 0) == 1);
        press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> cursor(game, 0) == 2);
        game.pressWhileOn(14, KeyEvent.KEYCODE_5);
        assertEquals(20, game.screen());
        waitFor(game, "stateStep", 2);
        // Rows: Sound, Music, Sound effects, units, assist, language, reset. Music off by keys,
        // Sound effects off by keys, the assist row (in view at y 350) by a tap; braking stays on.
        press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> cursor(game, 1) == 1);
        press(game, KeyEvent.KEYCODE_5, () -> !flag(game, "inputLocked"));
        press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> cursor(game, 1) == 2);
        press(game, KeyEvent.KEYCODE_5, () -> !flag(game, "isFinished"));
        boolean assist = flag(game, "fullScreen");
        tap(game, 400, 360, () -> flag(game, "fullScreen") != assist);
        assertEquals(false, flag(game, "inputLocked"));
        assertEquals(false, flag(game, "isFinished"));
        assertEquals(!assist, flag(game, "fullScreen"));
        assertEquals(true, flag(game, "musicEnabled"));
        // Back returns to the main menu, whose Exit button asks (15): No returns, Yes ends.
        game.pressWhileOn(20, KeyEvent.KEYCODE_BACK);
        assertEquals(14, game.screen());
        waitFor(game, "stateStep", 1);
        tap(game, 820, 465, () -> game.screen() == 15);
        assertEquals(15, game.screen());
        tap(game, 70, 460, () -> game.screen() == 14);
        assertEquals(14, game.screen());
        waitFor(game, "stateStep", 1);
        tap(game, 820, 465, () -> game.screen() == 15);
        tap(game, 830, 460, () -> game.start.isFinishing());
        assertTrue(game.start.isFinishing());
        // A new process reads the switches back from the save.
        StartTest.Process second = new StartTest.Process();
        second.waitWhileOn(1, 2);
        assertEquals(false, flag(second, "inputLocked"));
        assertEquals(false, flag(second, "isFinished"));
        assertEquals(!assist, flag(second, "fullScreen"));
        second.stop();
    }

    static boolean flag(StartTest.Process game, String name) throws Exception
    {
        return game.field(GameScreen.class, name).getBoolean(null);
    }

    static int cursor(StartTest.Process game, int slot) throws Exception
    {
        return ((int[]) game.field(GameScreen.class, "cursorPositions").get(null))[slot];
    }

    /** Presses the key again while done does not hold: a press can fall between two slow frames. */
    static void press(StartTest.Process game, int keyCode, Callable<Boolean> done) throws Exception
    {
        for (int i = 0; i < 10 && !done.call(); i++) {
            game.press(keyCode);
        }
    }

    static void waitFor(StartTest.Process game, String name, int value) throws Exception
    {
        for (int i = 0; i < 300 && game.field(GameScreen.class, name).getInt(null) != value; i++) {
            game.frames(1);
        }
        game.frames(3);
    }

    /** A tap (down, up), then frames until done holds. */
    static void tap(StartTest.Process game, int x, int y, Callable<Boolean> done) throws Exception
    {
        game.tap(x, y);
        for (int i = 0; i < 150 && !done.call(); i++) {
            game.frames(1);
        }
    }
}
