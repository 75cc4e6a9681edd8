package com.solsatra.android.ANMP.GloftDRV5_scr854;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest
{
    /** Waits for MusicPlayer's worker thread to drain the channel's commands. */
    private static boolean playingAfterWorker(int channel) throws InterruptedException
    {
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        return MusicPlayer.isPlaying(channel);
    }

    @Test
    public void aTrackFromPack22PlaysOnceLoopsWhenAskedAndStops() throws Exception
    {
        AppConfig.setContext(RuntimeEnvironment.getApplication());
        AppConfig.resourcePrefix = "/scr854";
        // Robolectric's MediaPlayer plays any data source as a sound of one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        GameLoop.loadUtf8Table("/0");
        MusicPlayer.init(29);
        MusicPlayer.loadTrack("/22", 1);

        MusicPlayer.queuePlay(1, 1, 1, 100, 1);
        assertTrue(playingAfterWorker(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(MusicPlayer.isPlaying(1));

        // A loop count of 0 reaches the player as -1: endless.
        MusicPlayer.queuePlay(1, 1, 0, 100, 1);
        assertTrue(playingAfterWorker(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(MusicPlayer.isPlaying(1));

        MusicPlayer.stopChannel(1);
        assertFalse(playingAfterWorker(1));
    }
}
