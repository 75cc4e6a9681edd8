/*
 * Decides whether a sound-effect request is played and on which MusicPlayer channel, using
 * GameScreen state, per-id priorities and counters, and then queues it. Also sets up and updates
 * the sound system, reads unsigned bytes through GameLoop, and converts a direction into an angle.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

final class SoundEffects
{
    /**
     * While above zero, it blocks sound 15; each play of sound 15 sets it to 70.
     */
    static int sfxCooldown;
    /**
     * One priority per sound id, 29 in all to match MusicPlayer's track slots. Priorities travel
     * in the volume field of the queue.
     */
    private static int[] channelPriorities = { 
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 3, 2, 3, 3, 3, 2, 2, 
        3, 4, 4, 3, 2, 3, 3, 3, 2, 2, 4 };

    static void initSound()
    {
        // If init throws before it sets ready, every ready-guarded MusicPlayer call returns early
        // from then on.
        try {
            MusicPlayer.init(29);
            MusicPlayer.resetVolume(100);
        }
        catch(Exception exception) { }
    }

    static void updateSound()
    {
        // Queues a stop on all three channels.
        MusicPlayer.updateAll();
    }

    static int readUByte()
    {
        return GameLoop.readByte() & 0xff;
    }

    static int readUShort()
    {
        // Reads the low byte first: bytes 0x34 and then 0x12 give 0x1234, which is 4660.
        return (GameLoop.readByte() & 0xff | (GameLoop.readByte() & 0xff) << 8);
    }

    static void playSound(int soundId, int sfxChannel, int loop) {
        if (soundId < 0) return;
        // Channel 1 plays only while GameScreen.isFinished is set, and channel 0 only while
        // inputLocked is set.
        if (!GameScreen.isFinished && sfxChannel == 1) return;
        if (!GameScreen.inputLocked && sfxChannel == 0) return;
        // One-shot channel-0 requests are held back by a counter: six requests in a row only raise
        // shakeTicks to 6, and the seventh plays and resets it to 0.
        if (sfxChannel == 0 && loop <= 0 && GameScreen.shakeTicks < 6) {
            ++GameScreen.shakeTicks;
            return;
        }
        if (GameScreen.screenId != 47 && !GameScreen.isFinished && sfxChannel == 1) return;

        if (soundId == 15) {
            if (sfxCooldown > 0) return;
            sfxCooldown = 70;
        }

        // After the hitCooldown sound plays, hitRecovery is set to 12, so the next 12 requests for
        // that id on channel 0 are dropped.
        if (sfxChannel == 0 && soundId == GameScreen.hitCooldown && GameScreen.hitRecovery > 0) {
            --GameScreen.hitRecovery;
            return;
        }

        // Screens 45 and 73 mute channel 0.
        if (sfxChannel == 0 && (GameScreen.screenId == 45 || GameScreen.screenId == 73)) return;

        try {
            // A sound on channel 1 may move to channel 2 depending on what both effect channels are playing
            if (sfxChannel == 1 && MusicPlayer.isPlaying(1)) {
                int firstId = MusicPlayer.getChannelId(1);
                // A second sound 18 is dropped while channel 1 is already playing 18.
                if (firstId == 18 && soundId == 18) return;
                if (MusicPlayer.isPlaying(2)) {
                    int secondId = MusicPlayer.getChannelId(2);
                    if (firstId > -1 && secondId > -1 && SoundEffects.channelPriorities[firstId] < SoundEffects.channelPriorities[soundId] && SoundEffects.channelPriorities[secondId] > SoundEffects.channelPriorities[soundId]) {
                        sfxChannel = 2;
                    }
                } else {
                    sfxChannel = 2;
                }
            }
        }
        catch (Exception exception) {}

        // Negative loop counts become 0, which MusicPlayer passes on to the player as -1.
        if (loop < 0) {
            loop = 0;
        }
        try {
            // The startOffset argument is 100 and the volume argument is the sound's priority.
            MusicPlayer.queuePlay(sfxChannel, soundId, loop, 100, SoundEffects.channelPriorities[soundId]);
            if (sfxChannel == 0) {
                if (soundId == GameScreen.hitCooldown) {
                    GameScreen.hitRecovery = 12;
                }
                if (loop <= 0) {
                    GameScreen.shakeTicks = 0;
                }
            }
        }
        catch (Exception exception2) {}
    }

    /**
     * For ratio up to 256 this returns baseLo plus the angle. Above 256 it returns baseHi minus
     * the complement, with a quarter turn as 64. Ratio 128 gives 19; ratio 256 gives 33 on the
     * lower branch and 31 on the upper. The upper branch computes in long so ratio*ratio*6 fits.
     */
    private static int panCurve(int baseLo, int baseHi, int ratio)
    {
        return ratio <= 256 ? (ratio << 8) / ((ratio * 432 * ratio) / 65536 + 1536) + baseLo : baseHi - (int) (((long) ratio << 8) / (((long) ratio * ratio * 6) / 256 + 432));
    }

    static int scaleBy16(int value, int other)
    {
        // Multiplies value by 16: 3 gives 48.
        return value << 4;
    }

    static int computePan(int dx, int dy)
    {
        // Returns the direction of dx, dy as an angle from 0 to 255, with a quarter turn as 64: +x
        // gives 0, +y gives 64, -x gives 128 and -y gives 192. dx equal to dy gives 33, through
        // panCurve with a ratio of 256. A zero vector gives 0.
        return dx > 0 ? (dy > 0 ? SoundEffects.panCurve(0, 64, (dy << 8) / dx) : (dy == 0 ? 0 : 256 - SoundEffects.panCurve(0, 64, -(dy << 8) / dx))) : (dx == 0 ? (dy > 0 ? 64 : (dy == 0 ? 0 : 192)) : (dy > 0 ? 128 - SoundEffects.panCurve(0, 64, -(dy << 8) / dx) : (dy == 0 ? 128 : SoundEffects.panCurve(128, 192, (dy << 8) / dx))));
    }

    static void stopChannels(int channel)
    {
        MusicPlayer.stopChannel(channel);
        // Channel 1 requests can be moved to channel 2, so stopping channel 1 also stops channel
        // 2.
        if (channel == 1) {
            MusicPlayer.stopChannel(2);
        }
    }
}
