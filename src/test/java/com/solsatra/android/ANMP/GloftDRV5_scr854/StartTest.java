/*
 * Drives the game in Robolectric from boot through its menus, checking the screen it reaches and
 * what it draws. Process loads the game's package afresh in a class loader of its own, so the
 * game's static state starts anew for each run, while the app's files, and with them the save,
 * carry over from one Process to the next. Tests read and steer that state only through reflection
 * on the loader's copies of the classes. They pace the game's thread with real-time frames and
 * must end each run with stop.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
public class StartTest
{
    @Test
    public void theBootReachesTheMainMenuAndASecondStartAfterTheSaveSkipsTheLanguageMenu() throws Exception
    {
        // Sets up the media player's shadow before the game starts writing and playing its sounds.
        StartRunner.describeSounds();
        // No save yet: splash and loading (screen 2), then the language menu, where 5 picks.
        Process first = new Process();
        // waitWhileOn gives up silently after its frame limit, so the assert that follows is what
        // catches a boot stuck on screen 1 or 2.
        first.waitWhileOn(1, 2);
        assertEquals(21, first.screen());
        first.pressWhileOn(21, KeyEvent.KEYCODE_5);
        // Setup loading, then the title, which 5 leaves for the main menu once its logo has run.
        first.waitWhileOn(11);
        first.pressWhileOn(13, KeyEvent.KEYCODE_5);
        assertEquals(14, first.screen());
        first.frames(15);
        Bitmap menu = first.frame();
        // The blank bitmap is filled with the menu's top-left pixel; if the two are the same,
        // nothing but background was drawn.
        Bitmap blank = Bitmap.createBitmap(menu.getWidth(), menu.getHeight(), Bitmap.Config.ARGB_8888);
        blank.eraseColor(menu.getPixel(0, 0));
        assertFalse(menu.sameAs(blank));
        first.press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(14, first.screen());
        // The down key must change the picture while the screen stays 14, so the menu itself
        // redraws for the new choice.
        assertFalse(menu.sameAs(first.frame()));
        first.stop();
        // A new process finds the save the first one wrote and goes on to the setup loading.
        Process second = new Process();
        second.waitWhileOn(1, 2);
        assertEquals(11, second.screen());
        second.stop();
    }

    @Test
    public void anActivityMadeAnewByAndroidShowsTheRunningGameAndTakesItsKeys() throws Exception
    {
        StartRunner.describeSounds();
        Process game = new Process();
        game.waitWhileOn(1, 2);
        game.pressWhileOn(21, KeyEvent.KEYCODE_5);
        game.waitWhileOn(11);
        game.pressWhileOn(13, KeyEvent.KEYCODE_5);
        // As on a change of configuration: the activity is destroyed and a new one resumes.
        game.start = game.controller.recreate().get();
        game.frames(15);
        assertEquals(14, game.screen());
        Bitmap menu = game.frame();
        Bitmap blank = Bitmap.createBitmap(menu.getWidth(), menu.getHeight(), Bitmap.Config.ARGB_8888);
        blank.eraseColor(menu.getPixel(0, 0));
        assertFalse(menu.sameAs(blank));
        game.press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertFalse(menu.sameAs(game.frame()));
        game.stop();
    }

    /** One run of the program: the game's classes loaded afresh, as a new process has them. */
    static class Process
    {
        final ClassLoader loader;
        final ActivityController<? extends Activity> controller;
        Activity start;

        Process() throws Exception
        {
            String path = Start.class.getName().replace('.', '/') + ".class";
            // Cuts the class's own path off its resource URL to get the classes root, e.g.
            // ".../classes/com/.../Start.class" becomes ".../classes/".
            URL classes = new URL(Start.class.getClassLoader().getResource(path).toString().replace(path, ""));
            String game = Start.class.getPackage().getName();
            // Child-first for the game's package only: those classes are defined here from the
            // classes root even though the parent could load them, and everything else is
            // delegated.
            loader = new URLClassLoader(new URL[] {classes}, Start.class.getClassLoader()) {
                @Override
                protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
                {
                    synchronized (getClassLoadingLock(name)) {
                        // Looking up an already defined class under the lock is needed, because
                        // defining the same name twice in one loader throws a LinkageError.
                        Class<?> c = findLoadedClass(name);
                        return c != null ? c : name.startsWith(game) ? findClass(name) : super.loadClass(name, resolve);
                    }
                }
            };
            StartRunner.giveDeviceId();
            // Loading Start through this loader makes every game class it reaches come from this
            // loader too.
            controller = Robolectric.buildActivity(loader.loadClass(Start.class.getName()).asSubclass(Activity.class)).setup();
            start = controller.get();
        }

        Field field(Class<?> owner, String name) throws Exception
        {
            // Only the class's name is used: the test's own copy of a class has separate statics,
            // so fields must come from the loader's copy.
            Field field = loader.loadClass(owner.getName()).getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }

        int screen() throws Exception
        {
            return field(GameScreen.class, "screenId").getInt(null);
        }

        boolean trackingStored() throws Exception
        {
            return (Boolean) loader.loadClass(Assets.class.getName()).getDeclaredMethod("isTrackingEnabled").invoke(null);
        }

        void frames(int count) throws Exception
        {
            StartRunner.frames(count);
        }

        void waitWhileOn(int... screens) throws Exception
        {
            // At 66 ms a frame, the limit is about 99 seconds of game time.
            for (int i = 0; i < 1500; i++) {
                int screen = screen();
                if (Arrays.stream(screens).noneMatch(s -> s == screen)) {
                    return;
                }
                frames(1);
            }
        }

        /**
         * From the start to the race: the language, the title, Play and the race loading (38),
         * which waits for a key once loaded; then initRace (51), the pre-race hint (71) and the
         * countdown (73).
         */
        void race() throws Exception
        {
            waitWhileOn(1, 2);
            pressWhileOn(21, KeyEvent.KEYCODE_5);
            waitWhileOn(11);
            pressWhileOn(13, KeyEvent.KEYCODE_5);
            pressWhileOn(14, KeyEvent.KEYCODE_5);
            loadRace();
        }

        /** The move to it (9), the race loading (38), once loaded, through initRace (51), the hint (71), the countdown (73). */
        void loadRace() throws Exception
        {
            waitWhileOn(9);
            pressWhileOn(38, KeyEvent.KEYCODE_5);
            // Waits until the screen is none of these four before pressing on the hint.
            waitWhileOn(51, 66, 68, 70);
            pressWhileOn(71, KeyEvent.KEYCODE_5);
            waitWhileOn(73);
        }

        void pressWhileOn(int screen, int keyCode) throws Exception
        {
            // At most 100 presses of 10 frames each; the loop stops as soon as the screen changes
            // and doesn't fail if it never does.
            for (int i = 0; i < 100 && screen() == screen; i++) {
                press(keyCode);
            }
        }

        void press(int keyCode) throws Exception
        {
            start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            // The game's thread runs on its own in real time, so the key is held for 2 frames and
            // then given 8 more after release, letting the thread see both events.
            frames(2);
            start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            frames(8);
        }

        void tap(int x, int y) throws Exception
        {
            View view = start.findViewById(android.R.id.content);
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            frames(2);
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
            frames(8);
        }

        Bitmap frame()
        {
            View view = start.findViewById(android.R.id.content);
            // The view must already be laid out, since Bitmap.createBitmap rejects a zero width or
            // height.
            Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(screen));
            return screen;
        }

        void stop() throws Exception
        {
            // Sets the loader's copy of runState to -1, then waits two frames for the game's
            // thread to see it.
            field(GameLoop.class, "runState").setInt(null, -1);
            frames(2);
        }
    }
}
