/*
 * Wraps the Font sound calls: it sets up and releases sound, stops channels, and decides whether a
 * requested effect plays and on which channel. playSoundEffect runs each request through a chain
 * of gates. These gates read and update shared GameScreen state (the sound and haptics switches,
 * the screen id and repeat counters) and a local cooldown. It may then move a channel-1 effect to
 * channel 2, based on priorityTable, before calling Font.play. Small helpers read bytes from
 * MathUtil's stream and compute fixed-point values.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr480;

class SoundManager {

    private static boolean soundEnabled = false;
    private static int[] channelIds = new int[9];
    private static long[] channelStartTimes = new long[9];
    private static long[] channelEndTimes = new long[9];
    private static int[] channelStates = new int[9];
    private static long[] channelLengths = new long[9];
    private static long[] channelOffsets = new long[9];
    static String[] channelNames = null;

    static int playbackCount = 0;
    static int playbackErrors = 0;
    static int playbackSkips = 0;
    static int playbackRetries = 0;
    static int soundCooldown;

    /** Priority of each sound ID. */
    static final int[] priorityTable = new int[]{
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        2, 3, 2, 3, 3, 3, 3, 2, 2, 4,
        4, 3, 2, 3, 3, 3, 2, 2, 4
    };

    /**
     * Rescales to 12 fractional bits: scale 8 gives value << 4, scale 16 gives value >> 4, and
     * scale 12 returns the value unchanged.
     */
    static int scaleFixedPoint(int value, int scale) {
        return 12 > scale ? value << 12 - scale
                : 12 < scale ? value >> scale - 12
                : value;
    }

    /**
     * Maps (x, y) onto 256 steps with 64 per quadrant: the axes give 0, 64, 128 and 192, and
     * inside a quadrant the result is offset by interpolate of |y/x| in 8.8 fixed point. For x = y
     * = 1 the ratio is 256, which gives 33; for x = y = 0 the result is 0.
     */
    static int computePan(int x, int y) {
        return x > 0 ? (y > 0 ? interpolate(0, 64, (y << 8) / x) : (y == 0 ? 0 : 256 - interpolate(0, 64, -(y << 8) / x)))
                : (x == 0 ? (y > 0 ? 64 : (y == 0 ? 0 : 192)) : (y > 0 ? 128 - interpolate(0, 64, -(y << 8) / x) : (y == 0 ? 128 : interpolate(128, 192, (y << 8) / x))));
    }

    /**
     * For id 1 the method also stops channel 2, which playSoundEffect may use in place of channel
     * 1.
     */
    static void selectSound(int soundId) {
        Font.stopChannel(soundId);
        if (soundId == 1) {
            Font.stopChannel(2);
        }
    }

    static int readStreamByte() {
        return MathUtil.readByte();
    }

    static int readUnsignedByte() {
        return readStreamByte() & 0xFF;
    }

    static int readShort() {
        return readLittleEndianShort();
    }

    /**
     * Java evaluates the left operand first, so the first byte is the low byte: 0x34 then 0x12
     * gives 0x1234, with no sign extension.
     */
    static int readLittleEndianShort() {
        return (readStreamByte() & 0xFF) | ((readStreamByte() & 0xFF) << 8);
    }

    static void initSound() {
        try {
            Font.init(35);
            Font.setVolume(100);
        } catch (Exception exception) {
            MathUtil.log("Sound Init: exception during sound init");
        }
    }

    static void releaseSound() {
        Font.release();
    }

    /**
     * Up to 256 the result is min plus amount*256/(amount²*432/65536 + 1536); past 256 it is max
     * minus a falling term. For example, 512 gives 131072/6576 = 19, so with max 64 the result is
     * 45. The long arithmetic stops amount*amount*6 from overflowing once amount passes about
     * 18900.
     */
    private static int interpolate(int min, int max, int amount) {
        return amount <= 256
                ? amount * 256 / (amount * 432 * amount / 65536 + 1536) + min
                : max - (int) ((long) amount * 256 / ((long) amount * amount * 6 / 256 + 432));
    }

    static void playSoundEffect(int soundId, int channel, int volume) {
        if (GameScreen.screenId == 30 && channel == 1 && soundId == 12) {
            return;
        }
        if (soundId < 0 || (!GameScreen.soundOn && channel == 1) || (!GameScreen.hapticsOn && channel == 0)) {
            return;
        }
        // Channel-0 requests with no volume get through only on every seventh call: skipped calls
        // raise elapsedTime from 0 to 6, and a play resets it to 0.
        if (channel == 0 && volume <= 0 && GameScreen.elapsedTime < 6) {
            GameScreen.elapsedTime++;
            return;
        }
        if (GameScreen.screenId != 47 && !GameScreen.soundOn && channel == 1) {
            return;
        }
        // The cooldown is set before the later gates, so it starts even if a later gate drops the
        // request.
        if (soundId == 21) {
            if (soundCooldown > 0) {
                return;
            }
            soundCooldown = 70;
        }
        // After scrollBase plays on channel 0, scrollStep is 12, so the next 12 requests for it
        // are dropped.
        if (channel == 0 && soundId == GameScreen.scrollBase && GameScreen.scrollStep > 0) {
            GameScreen.scrollStep--;
            return;
        }
        // These four ids play at once with fixed arguments and bypass priorityTable, whose 29
        // entries cover ids 0 to 28.
        if (channel == 1 && soundId == 31) {
            Font.play(1, 31, 1, 100, 3);
            return;
        }
        if (channel == 1 && soundId == 29) {
            Font.play(1, 29, 1, 100, 3);
            return;
        }
        if (channel == 1 && soundId == 33) {
            Font.play(1, 33, 1, 100, 2);
            return;
        }
        if (channel == 1 && soundId == 32) {
            Font.play(1, 32, 1, 100, 2);
            return;
        }

        MathUtil.log("Snd_play : ................");
        // If channel 1 is busy, the effect goes to channel 2 when channel 2 is idle, or when
        // channel 1's sound ranks below the new one and channel 2's ranks above it. Replaying 24
        // over itself is dropped, and any exception leaves the channel unchanged.
        if (channel == 1) {
            try {
                if (Font.isPlaying(1)) {
                    int playingId = Font.getPlayingId(1);
                    MathUtil.log("Channel effect_1 is playing id [" + playingId + "], priority is [" + (playingId >= 0 && playingId < priorityTable.length ? priorityTable[playingId] : -1) + "]");
                    if (playingId == 24 && soundId == 24) {
                        return;
                    }
                    if (Font.isPlaying(2)) {
                        int secondary = Font.getPlayingId(2);
                        MathUtil.log("Channel effect_2 is playing id [" + secondary + "], priority is [" + (secondary >= 0 && secondary < priorityTable.length ? priorityTable[secondary] : -1) + "]");
                        if (playingId > -1 && secondary > -1 && priorityTable[playingId] < priorityTable[soundId] && priorityTable[secondary] > priorityTable[soundId]) {
                            channel = 2;
                        }
                    } else {
                        channel = 2;
                    }
                }
            } catch (Exception exception) {
            }
        }

        // Negative volumes are clamped only here, after the gates have seen the raw value.
        if (volume < 0) {
            volume = 0;
        }

        // An exception here, including from priorityTable for an id above 28, ends the call before
        // the counter updates.
        try {
            Font.play(channel, soundId, volume, 100, priorityTable[soundId]);
            MathUtil.log("Channel [" + channel + "] play id [" + soundId + "] with priority [" + priorityTable[soundId] + "]");
            if (channel == 0) {
                if (soundId == GameScreen.scrollBase) {
                    GameScreen.scrollStep = 12;
                }
                if (volume <= 0) {
                    GameScreen.elapsedTime = 0;
                }
            }
        } catch (Exception exception) {
            return;
        }
        MathUtil.log("Snd_play : finish.");
    }
}
