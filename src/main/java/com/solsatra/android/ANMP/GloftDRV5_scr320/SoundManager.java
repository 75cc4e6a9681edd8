/*
 * Passes sound requests to AdpcmPlayer after filtering them by channel, id range, sound settings,
 * repeat counters and a priority table. It also holds small helpers for reading bytes and
 * computing angles. playEffect reads and updates shared GameScreen counters, so whether a request
 * plays depends on earlier requests.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr320;

final class SoundManager {
    static int effectCooldown = 0;
    /**
     * Priority per sound id 0 to 28; a playing channel-1 effect is replaced only by a request with
     * a lower value.
     */
    private static int[] soundPriority = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 3, 2, 3, 3, 3, 2, 2, 3, 4, 4, 3, 2, 3, 3, 3, 2, 2, 4};

    static void reset() {
        // Any exception from player setup is ignored.
        try {
            AdpcmPlayer.init(35);
            AdpcmPlayer.checkChannel(100);
        }
        catch (Exception e) {
        }
    }

    static void update() {
        AdpcmPlayer.updateAll();
    }

    /**
     * Masking to 0..255 makes a negative byte read as unsigned.
     */
    static int readUnsignedByte() {
        return GameLoop.readByte() & 255;
    }

    // Low byte is read first
    static int readUnsignedShort() {
        // Java evaluates the operands left to right, so the first byte read becomes the low byte:
        // bytes 52 then 18 give 52 + 18 * 256 = 4660.
        return GameLoop.readByte() & 255 | (GameLoop.readByte() & 255) << 8;
    }

    static void playEffect(int soundId, int channel, int loopCount) {
        // Channel 0 requests are ignored while screenState is 45. Below, channel 2 requests are
        // dropped, channel 0 takes only ids up to 9, and channel 1 only ids above 9.
        if (channel != 0 || GameScreen.screenState != 45) {
            if (channel == 2) {
                new StringBuffer().append("--------------------return").append(channel);
            } else if (soundId > 9 && channel == 0) {
                new StringBuffer().append("--------------------wrong").append(channel);
                new StringBuffer().append("--------------------index").append(soundId);
            } else if (soundId <= 9 && channel == 1) {
                new StringBuffer().append("--------------------wrong").append(channel);
                new StringBuffer().append("--------------------index").append(soundId);
            } else if (soundId >= 0 && (GameScreen.soundOn || channel != 1) && (GameScreen.musicEnabled || channel != 0)) {
                // Non-looping channel-0 requests are throttled. After one plays, frameCounter is
                // 0; the next six only count it up to 6, and the seventh plays and resets it.
                if (channel == 0 && loopCount <= 0 && GameScreen.frameCounter < 6) {
                    ++GameScreen.frameCounter;
                } else if (GameScreen.screenState == 47 || GameScreen.soundOn || channel != 1) {
                    if (soundId == 21) {
                        // While effectCooldown is above zero, a request for id 21 is dropped; each
                        // accepted one sets it to 70.
                        if (effectCooldown > 0) {
                            return;
                        }
                        effectCooldown = 70;
                    }
                    // These ids are queued on channel 1 with fixed arguments and priority 2 or 3,
                    // skipping the priority check below. Ids 29 and above lie past the end of the
                    // 29-entry table.
                    if (soundId == 33 && channel == 1) {
                        AdpcmPlayer.queueCommand(1, 33, 1, 100, 2);
                    } else if (soundId == 34 && channel == 1) {
                        AdpcmPlayer.queueCommand(1, 34, 1, 100, 2);
                    } else if (soundId == 32 && channel == 1) {
                        AdpcmPlayer.queueCommand(1, 32, 1, 100, 3);
                    } else if (soundId == 29) {
                        AdpcmPlayer.queueCommand(1, 29, 1, 100, 3);
                    } else if (soundId == 31 && channel == 1) {
                        AdpcmPlayer.queueCommand(1, 31, 1, 100, 3);
                    } else if (soundId == 11 && channel == 1) {
                        AdpcmPlayer.queueCommand(1, 11, 1, 100, 3);
                    } else if (channel == 0 && soundId == GameScreen.exitMode && GameScreen.exitCode > 0) {
                        --GameScreen.exitCode;
                    } else {
                        try {
                            if (channel == 1 && AdpcmPlayer.isPlaying(1)) {
                                int playingId = AdpcmPlayer.getPlayingSound(1);
                                new StringBuffer().append("Channel effect_1 is playing id [").append(playingId)
                                        .append("], priority is [").append(soundPriority[playingId]).append("]");
                                // A playing effect blocks a new one with the same or a higher
                                // table value, and id 24 cannot restart itself.
                                if (playingId == 24 && soundId == 24) {
                                    return;
                                }
                                if (playingId > -1 && soundPriority[playingId] <= soundPriority[soundId]) {
                                    return;
                                }
                            }
                        }
                        catch (Exception exception) {
                        }
                        // Also reached when the priority check threw. A negative loop count is
                        // queued as 0.
                        if (loopCount < 0) {
                            loopCount = 0;
                        }
                        try {
                            AdpcmPlayer.queueCommand(channel, soundId, loopCount, 100, soundPriority[soundId]);
                            new StringBuffer().append("Channel [").append(channel).append("] play id [").append(soundId)
                                    .append("] with priority [").append(soundPriority[soundId]).append("]");
                            int effectSound = AdpcmPlayer.getPlayingSound(1);
                            int mainSound = AdpcmPlayer.getPlayingSound(0);
                            new StringBuffer().append("---------k_effect-----------").append(effectSound);
                            new StringBuffer().append("---------k_main----------").append(mainSound);
                            // After a channel-0 sound is queued, the exitMode and frameCounter
                            // throttles above are rearmed.
                            if (channel == 0) {
                                if (soundId == GameScreen.exitMode) {
                                    GameScreen.exitCode = 12;
                                }
                                if (loopCount <= 0) {
                                    GameScreen.frameCounter = 0;
                                }
                            }
                        }
                        catch (Exception exception) {
                        }
                    }
                }
            }
        }
    }

    // Fixed-point arctangent approximation; angles use 256 units per full turn
    private static int curve(int base, int limit, int ratio) {
        // ratio is the tangent scaled by 256. Ratio 256 gives 65536 / 1968 = 33, near 32 for 45
        // degrees. Ratio 512 gives 64 - 131072 / 6576 = 45. The upper branch computes in long, so
        // ratio * ratio * 6 does not overflow.
        return ratio <= 256 ? ratio * 256 / (ratio * 432 * ratio / 65536 + 1536) + base : limit - (int) (((long) ratio << 8) / ((long) ratio * ratio * 6 / 256 + 432));
    }

    /**
     * Multiplies by 16 and ignores the second argument; 5 gives 80.
     */
    static int scaleUp(int value, int unused) {
        return value << 4;
    }

    /**
     * Gives 0 along positive dx, 64 along positive dy, 128 along negative dx and 192 along
     * negative dy, and 0 for (0, 0). Each quadrant folds onto curve: (10, 10) gives 33, (10, -10)
     * gives 256 - 33 = 223, and (-10, -10) gives 128 + 33 = 161. dy must lie between -2^23 and
     * 2^23 - 1 for dy << 8 to fit an int.
     */
    static int computeAngle(int dx, int dy) {
        if (dx > 0) {
            if (dy > 0) {
                return SoundManager.curve(0, 64, (dy << 8) / dx);
            }
            if (dy == 0) {
                return 0;
            }
            return 256 - SoundManager.curve(0, 64, -(dy << 8) / dx);
        }
        if (dx == 0) {
            if (dy > 0) {
                return 64;
            }
            if (dy == 0) {
                return 0;
            }
            return 192;
        }
        if (dy > 0) {
            return 128 - SoundManager.curve(0, 64, -(dy << 8) / dx);
        }
        if (dy == 0) {
            return 128;
        }
        return SoundManager.curve(128, 192, (dy << 8) / dx);
    }

    /**
     * Stopping channel 1 also stops channel 2; any other channel stops alone.
     */
    static void releaseChannel(int channel) {
        AdpcmPlayer.stopChannel(channel);
        if (channel == 1) {
            AdpcmPlayer.stopChannel(2);
        }
    }
}
