package com.solsatra.android.ANMP.GloftDRV5_scr854;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of the README's start command: starts Start in Robolectric, lets the game's own
 * thread run its frames, hands it the keys and touches of -Dstart="...", and writes what the
 * screen shows to target/shot-N.png. Left out of the normal test run; run with -Dtest=StartRunner.
 *
 * Arguments, in order: --wait N (frames), --keys K,K,... (phone keys 0-9, *, #, up, down, left,
 * right, fire, menu, back, softleft, softright), --touch X,Y, --tilt X (the accelerometer's x
 * reading from now on, in m/s^2: 0 is level, -6 steers right, 6 left), --shot N (at frame N from
 * the start), --pause N and --resume N (the activity paused or resumed by Android, N frames after),
 * --recreate N (the activity destroyed and made anew by Android, as on a change of configuration, N
 * frames after).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
public class StartRunner
{
    static final int FRAME_MS = 66;
    int frame;

    @Test
    public void start() throws Exception
    {
        describeSounds();
        copyFiles(KEPT_FILES, RuntimeEnvironment.getApplication().getFilesDir());
        giveDeviceId();
        // An accelerometer for the game to find as it starts; --tilt sends it readings.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService("sensor");
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Shadows.shadowOf(sensors).addSensor(accelerometer);
        ActivityController<Start> controller = Robolectric.buildActivity(Start.class).setup();
        Start start = controller.get();
        String[] args = System.getProperty("start", "--wait 100 --shot 100").trim().split("\\s+");
        try {
            for (int i = 0; i + 1 < args.length; i += 2) {
                String value = args[i + 1];
                if (args[i].equals("--wait")) {
                    run(Integer.parseInt(value));
                } else if (args[i].equals("--shot")) {
                    run(Integer.parseInt(value) - frame);
                    shot(start, "shot-" + value + ".png");
                } else if (args[i].equals("--keys")) {
                    for (String key : value.split(",")) {
                        start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode(key)));
                        run(2);
                        start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode(key)));
                        run(2);
                    }
                } else if (args[i].equals("--pause") || args[i].equals("--resume")) {
                    if (args[i].equals("--pause")) {
                        controller.pause();
                    } else {
                        controller.resume();
                    }
                    run(Integer.parseInt(value));
                } else if (args[i].equals("--recreate")) {
                    start = controller.recreate().get();
                    run(Integer.parseInt(value));
                } else if (args[i].equals("--tilt")) {
                    Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                        .setTimestamp(SystemClock.uptimeMillis()).setValues(new float[] {Float.parseFloat(value), 9.8f, 0}).build());
                } else if (args[i].equals("--touch")) {
                    String[] xy = value.split(",");
                    touch(start, MotionEvent.ACTION_DOWN, xy);
                    run(2);
                    touch(start, MotionEvent.ACTION_UP, xy);
                    run(2);
                }
            }
        } finally {
            GameLoop.runState = -1;
            frames(2);
            copyFiles(RuntimeEnvironment.getApplication().getFilesDir(), KEPT_FILES);
        }
    }

    /** The app's files (the save, the tracking flag) outlive the run here, as they do on a phone. */
    static final File KEPT_FILES = new File("target", "phone-files");

    static void copyFiles(File from, File to) throws Exception
    {
        to.mkdirs();
        File[] files = from.listFiles();
        for (File file : files == null ? new File[0] : files) {
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Robolectric's phone has no device id; the tracking request's template needs one. */
    static void giveDeviceId()
    {
        Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("1");
    }

    /**
     * The sounds are files the game writes; the media player's shadow needs each described. At its
     * end the shadow restarts a looping player twice, doubling its events every pass until they
     * flood the UI thread, so here a looping sound plays on without an end.
     */
    static void describeSounds()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(200, 0);
            info.events.clear();
            info.scheduleEventAtOffset(200, (player, shadow) -> {
                shadow.doStop();
                if (!player.isLooping()) {
                    shadow.invokeCompletionListener();
                }
            });
            return info;
        });
    }

    void run(int count) throws InterruptedException
    {
        frames(count);
        frame += Math.max(0, count);
    }

    /** The game's thread runs in real time; the UI thread's clock follows it. */
    static void frames(int count) throws InterruptedException
    {
        for (int i = 0; i < count; i++) {
            Thread.sleep(FRAME_MS);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
        }
    }

    static int keyCode(String key)
    {
        switch (key) {
            case "up": return KeyEvent.KEYCODE_DPAD_UP;
            case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
            case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
            case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "fire": return KeyEvent.KEYCODE_DPAD_CENTER;
            case "menu": return KeyEvent.KEYCODE_MENU;
            case "back": return KeyEvent.KEYCODE_BACK;
            case "softleft": return KeyEvent.KEYCODE_SOFT_LEFT;
            case "softright": return KeyEvent.KEYCODE_SOFT_RIGHT;
            case "*": return KeyEvent.KEYCODE_STAR;
            case "#": return KeyEvent.KEYCODE_POUND;
            default: return KeyEvent.KEYCODE_0 + Integer.parseInt(key);
        }
    }

    static void touch(Start start, int action, String[] xy)
    {
        long now = SystemClock.uptimeMillis();
        View view = start.activeView.root;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
    }

    static void shot(Start start, String name) throws Exception
    {
        View view = start.activeView.root;
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot: " + file.getAbsolutePath() + " (screen " + GameScreen.screenId + ")");
    }
}
