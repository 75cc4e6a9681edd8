package com.solsatra.android.ANMP.GloftDRV5_scr854;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
    public void playFromTheMainMenuLoadsTheRaceCountsDownAndThePlayersCarDrivesThroughTheJunction() throws Exception
    {
        StartRunner.describeSounds();
        StartTest.Process game = new StartTest.Process();
        game.race();
        assertEquals(84, game.screen());
        Object player = game.field(GameScreen.class, "player").get(null);
        Field speed = game.field(Racer.class, "speed");
        Field piece = game.field(Racer.class, "trackPos");
        int atStart = speed.getInt(player);
        int startPiece = piece.getInt(player);
        game.frames(40);
        assertTrue(speed.getInt(player) > atStart);
        // The car starts near the end of the circuit; the junction holds a car that doesn't turn
        // into an exit, so getting past it and on from the circuit's start takes the steering.
        for (int i = 0; i < 60 && piece.getInt(player) >= startPiece - 5; i++) {
            game.frames(10);
        }
        assertTrue(piece.getInt(player) < startPiece - 5);
        game.stop();
    }
}
