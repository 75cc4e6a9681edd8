package com.solsatra.android.ANMP.GloftDRV5_scr854;

import static org.junit.Assert.assertEquals;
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
    /** Polls until MusicPlayer's worker thread has brought the channel to the state, for at most ten seconds. */
    private static boolean playingAfterWorker(int channel, boolean expected) throws InterruptedException
    {
        for (int i = 0; i < 500 && MusicPlayer.isPlaying(channel) != expected; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return MusicPlayer.isPlaying(channel);
    }

    /** Polls until the worker thread plays the sound on the channel, for at most ten seconds. */
    private static void awaitPlaying(int channel, int soundId) throws InterruptedException
    {
        for (int i = 0; i < 500 && !(MusicPlayer.isPlaying(channel) && MusicPlayer.getChannelId(channel) == soundId); i++) {
            Thread.sleep(20);
        }
        assertEquals(soundId, MusicPlayer.getChannelId(channel));
    }

    private static void startSound(int... soundIds)
    {
        AppConfig.setContext(RuntimeEnvironment.getApplication());
        AppConfig.resourcePrefix = "/scr854";
        // A game started by an earlier test in this JVM may have left the loop paused, which discards plays.
        GameLoop.paused = false;
        // Robolectric's MediaPlayer plays any data source as a sound of one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        GameLoop.loadUtf8Table("/0");
        MusicPlayer.init(29);
        for (int soundId : soundIds) {
            MusicPlayer.loadTrack("/22", soundId);
        }
    }

    @Test
    public void aTrackFromPack22PlaysOnceLoopsWhenAskedAndStops() throws Exception
    {
        startSound(1);

        MusicPlayer.queuePlay(1, 1, 1, 100, 1);
        assertTrue(playingAfterWorker(1, true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(MusicPlayer.isPlaying(1));

        // A loop count of 0 reaches the player as -1: endless.
        MusicPlayer.queuePlay(1, 1, 0, 100, 1);
        assertTrue(playingAfterWorker(1, true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(MusicPlayer.isPlaying(1));

        MusicPlayer.stopChannel(1);
        assertFalse(playingAfterWorker(1, false));
    }

    @Test
    public void aHigherPriorityEffectTakesABusyChannelAndALowerOneDoesNot() throws Exception
    {
        startSound(10, 11, 12);
        // The options' sound setting (GameScreen.java:9770) lets channel-1 effects through.
        GameScreen.isFinished = true;
        // Priorities: 10 and 12 have 2, 11 has 3; the lower number wins (MusicPlayer.startChannel).
        SoundEffects.playSound(11, 1, 1);
        awaitPlaying(1, 11);
        // Channel 1 is busy, so the next effect falls back to the free channel 2.
        SoundEffects.playSound(12, 1, 1);
        awaitPlaying(2, 12);

        SoundEffects.playSound(10, 1, 1);
        awaitPlaying(1, 10);
        SoundEffects.playSound(11, 1, 1);
        // Three passes of the worker (66 ms each) to drain the refused request.
        Thread.sleep(200);
        assertEquals(10, MusicPlayer.getChannelId(1));
        assertEquals(12, MusicPlayer.getChannelId(2));
    }
}
