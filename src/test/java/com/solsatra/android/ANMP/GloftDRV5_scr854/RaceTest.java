package com.solsatra.android.ANMP.GloftDRV5_scr854;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
    public void playFromTheMainMenuLoadsTheRaceCountsDownAndThePlayersCarDrivesThroughTheJunction() throws Exception
    {
        StartTest.Process game = race();
        Object player = game.field(GameScreen.class, "player").get(null);
        Field speed = game.field(Racer.class, "speed");
        Field piece = game.field(Racer.class, "trackPos");
        int atStart = speed.getInt(player);
        int startPiece = piece.getInt(player);
        game.frames(40);
        assertTrue(speed.getInt(player) > atStart);
        // The car starts near the start of the circuit; the junction at its end holds a car that
        // doesn't turn into an exit, so getting past it and onto the next lap takes the steering.
        for (int i = 0; i < 120 && piece.getInt(player) >= startPiece - 5; i++) {
            game.frames(10);
        }
        assertTrue(piece.getInt(player) < startPiece - 5);
        game.stop();
    }

    @Test
    public void pressesOfLeftAndRightSteerTheCarFromOneSideOfTheRoadToTheOther() throws Exception
    {
        StartTest.Process game = race();
        Object player = game.field(GameScreen.class, "player").get(null);
        Field lateral = game.field(Racer.class, "posX");
        game.frames(40);
        // The road runs from -300 to 300; the car starts in a lane at 75.
        for (int i = 0; i < 15 && lateral.getInt(player) > -200; i++) {
            game.press(KeyEvent.KEYCODE_DPAD_LEFT);
        }
        assertTrue(lateral.getInt(player) <= -200);
        for (int i = 0; i < 15 && lateral.getInt(player) < 200; i++) {
            game.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        assertTrue(lateral.getInt(player) >= 200);
        game.stop();
    }

    @Test
    public void theHudPositionRanksThePlayerBehindTheRivalsOnTheGridAndAheadOnceHeOvertakes() throws Exception
    {
        StartTest.Process game = race();
        Field position = game.field(GameScreen.class, "eventCode");
        // Three rivals start ahead of the player on the grid; the player's car is faster.
        for (int i = 0; i < 100 && position.getInt(null) != 4; i++) {
            game.frames(1);
        }
        assertEquals(4, position.getInt(null));
        for (int i = 0; i < 100 && position.getInt(null) == 4; i++) {
            game.frames(10);
        }
        assertTrue(position.getInt(null) < 4);
        game.stop();
    }

    @Test
    public void aHeldSteerLeansTheCarWhichStandsUprightAgainOnceLetGo() throws Exception
    {
        StartTest.Process game = race();
        Object player = game.field(GameScreen.class, "player").get(null);
        Field lean = game.field(Racer.class, "frameIndex");
        game.frames(60);
        assertEquals(0, lean.getInt(player));
        // Held left, the car slides (up to 2 frames of lean) and leans one frame more into the turn.
        game.start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        int most = 0;
        for (int i = 0; i < 15; i++) {
            game.frames(1);
            most = Math.min(most, lean.getInt(player));
        }
        game.start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(-3, most);
        game.frames(20);
        assertEquals(0, lean.getInt(player));
        game.stop();
    }

    @Test
    public void aPlayerWhoGainsThreePlacesAtOnceIsRankedFirst() throws Exception
    {
        StartTest.Process game = race();
        game.stop();
        Object[] racers = (Object[]) game.field(GameScreen.class, "entities").get(null);
        Object player = game.field(GameScreen.class, "player").get(null);
        Field gap = game.field(Racer.class, "ghostGap");
        assertEquals(4, racers.length);
        // The rivals in race order, the player last in the list but the smallest gap.
        int next = 0;
        for (int i = 0; i < racers.length; i++) {
            if (racers[i] != player) {
                racers[next++] = racers[i];
            }
        }
        racers[3] = player;
        for (int i = 0; i < 4; i++) {
            gap.setInt(racers[i], racers[i] == player ? 1 : i + 2);
        }
        Method sort = game.loader.loadClass(GameScreen.class.getName()).getDeclaredMethod("sortEntities");
        sort.setAccessible(true);
        sort.invoke(null);
        assertEquals(1, game.field(GameScreen.class, "eventCode").getInt(null));
        Field rank = game.field(Racer.class, "lapIndex");
        for (int i = 0; i < 4; i++) {
            assertEquals(i + 1, rank.getInt(racers[i]));
        }
    }

    /** Play from the main menu: the race loading (38), initRace (51), the hint (71), the countdown (73). */
    static StartTest.Process race() throws Exception
    {
        StartRunner.describeSounds();
        StartTest.Process game = new StartTest.Process();
        game.race();
        assertEquals(84, game.screen());
        return game;
    }
}
