package com.solsatra.android.ANMP.GloftDRV5_scr854;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
public class CanvasBaseTest
{
    /** Builds its game in onResume, as GameActivity does; the game fills the screen green. */
    public static class Host extends AppInfo
    {
        GameLoop game;

        @Override
        protected void onResume()
        {
            super.onResume();
            game = new GameLoop(this, DisplayHelper.create(this)) {
                void update()
                {
                    GameLoop.setColor(0x00FF00);
                    GameLoop.fillRectangle(0, 0, 854, 480);
                }
            };
            game.start2();
        }
    }

    @Test
    public void theLoopsFramesReachTheScreenAndKeysReachTheLoop() throws Exception
    {
        // Start's design size: the 854x480 display then needs no offsets.
        AppInfo.designWidth = 480;
        AppInfo.designHeight = 854;
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        try {
            // setCurrent posts the View on the UI thread.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertSame(host.game, host.activeView);
            // Keys go from the activity through the View to the loop's key state (codes the game
            // does not map land on key 0).
            host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            for (int i = 0; i < 100 && !GameLoop.isKeyDown(0); i++)
                Thread.sleep(50);
            assertTrue(GameLoop.isKeyDown(0));
            Bitmap screen = Bitmap.createBitmap(854, 480, Bitmap.Config.ARGB_8888);
            host.game.root.draw(new Canvas(screen));
            assertEquals(0xFF00FF00, screen.getPixel(853, 479));
        } finally {
            GameLoop.runState = -1;
        }
    }
}
