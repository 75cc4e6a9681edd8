package com.solsatra.android.ANMP.GloftDRV5_scr854;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
public class GarageTest
{
    @Test
    public void afterAWonRaceTheGarageSellsACarAndAnUpgradeThatTheNextRaceAndANewStartKeep() throws Exception
    {
        StartTest.Process game = RaceTest.race();
        game.waitWhileOn(84, 69, 66, 67);
        // The results (30), the next event's car (96) and the free ride it opened (91, 93): the button
        // at the bottom right goes on, to the next event's race.
        for (int i = 0; i < 40 && (game.screen() == 30 || game.screen() == 96 || game.screen() == 91 || game.screen() == 93); i++) {
            game.tap(830, 460);
        }
        game.loadRace();
        assertEquals(84, game.screen());
        int gold = game.field(GameScreen.class, "gold").getInt(null);
        // * opens the garage prompt (46), back confirms; the garage loads (74) and 5 opens it (76),
        // whose first item is the cars (77).
        game.pressWhileOn(84, KeyEvent.KEYCODE_STAR);
        game.pressWhileOn(46, KeyEvent.KEYCODE_BACK);
        game.waitWhileOn(46);
        game.pressWhileOn(74, KeyEvent.KEYCODE_5);
        game.pressWhileOn(76, KeyEvent.KEYCODE_5);
        assertEquals(77, game.screen());
        for (int i = 0; i < 20 && game.field(GameScreen.class, "itemIndex").getInt(null) != 8; i++) {
            game.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        // Car 8 came with event 1 and costs 42000: buy, confirm, then choose it.
        tapWhile(game, "menuCursor4", -1);
        assertEquals(436, game.field(GameScreen.class, "menuCursor4").getInt(null));
        tapWhile(game, "menuCursor4", 436);
        assertEquals(gold - 42000, game.field(GameScreen.class, "gold").getInt(null));
        for (int i = 0; i < 20 && game.screen() == 77; i++) {
            game.tap(830, 460);
        }
        // The upgrades (78): its first level costs 500.
        game.press(KeyEvent.KEYCODE_DPAD_DOWN);
        game.pressWhileOn(76, KeyEvent.KEYCODE_5);
        assertEquals(78, game.screen());
        tapWhile(game, "menuCursor4", -1);
        tapWhile(game, "menuCursor4", 437);
        assertEquals(gold - 42500, game.field(GameScreen.class, "gold").getInt(null));
        assertEquals(1, ((byte[]) game.field(GameScreen.class, "heroNames").get(null))[8]);
        game.pressWhileOn(78, KeyEvent.KEYCODE_BACK);
        game.pressWhileOn(76, KeyEvent.KEYCODE_BACK);
        game.waitWhileOn(75, 40);
        assertEquals(84, game.screen());
        assertEquals(8, game.field(GameScreen.class, "heroStars").getInt(null));
        game.stop();
        // A new start finds the car, its level and the money.
        StartTest.Process next = new StartTest.Process();
        next.waitWhileOn(1, 2, 11);
        assertEquals(gold - 42500, next.field(GameScreen.class, "gold").getInt(null));
        assertEquals(1 << 8, next.field(GameScreen.class, "flagBits3").getInt(null) & 1 << 8);
        assertEquals(1, ((byte[]) next.field(GameScreen.class, "heroNames").get(null))[8]);
        assertEquals(8, next.field(GameScreen.class, "heroStars").getInt(null));
        next.stop();
    }

    /** Taps the screen's bottom-right button (buy, confirm, choose) while the field holds the value. */
    static void tapWhile(StartTest.Process game, String field, int value) throws Exception
    {
        for (int i = 0; i < 20 && game.field(GameScreen.class, field).getInt(null) == value; i++) {
            game.tap(830, 460);
        }
    }
}
