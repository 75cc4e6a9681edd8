/*
 * Combines two roles that share no state. The static part runs three Player sound channels, each
 * fed by a ring of seven queued commands: callers push commands from any thread, and the worker
 * thread started by init calls processQueue about every 66 ms to drain each ring and move the
 * channel's player through prepare, start, pause, resume and stop. Every static entry point that
 * checks ready returns early until init has run. The instance part steps through the frames of one
 * animation of a SpriteSheetRenderer: setSong and setTrack choose the animation, advance is called
 * with elapsed time to move the frame, and playCurrent draws it.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

import java.io.ByteArrayInputStream;

final class MusicPlayer implements Runnable
{
    private static Thread worker = null;
    /**
     * A frame's value from getColorIndex is multiplied by this to give its duration in the units
     * advance receives; a value of 3 gives 120.
     */
    private static int tickScale = 40;
    /**
     * Marks the state where no animation is selected; a trackIndex below zero makes advance and
     * playCurrent do nothing and isDone return true.
     */
    private static int noTrack = -1;
    private static final int CHANNEL_COUNT = 3;
    private static boolean unusedFlag = false;
    private static short[] indexTable = new short[]{ -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
    private static short[] stepTable = new short[]{ 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 
        21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 
        88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 
        1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 
        3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 
        10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 
        29794, Short.MAX_VALUE };
    private SpriteSheetRenderer song;
    /**
     * Animation index within song; position is the frame within that animation.
     */
    private int trackIndex;
    private int x;
    private int position;
    private int y;
    private boolean finished;
    private int pendingStop;
    /**
     * Elapsed time not yet used up by frame steps in advance.
     */
    private int accumulator;
    /**
     * At the last frame a value of 0 ends playback, a positive value is counted down, and a
     * negative value makes the animation repeat without end.
     */
    private int repeatsLeft;
    private int savedPalette;
    private int effect;
    /**
     * One player per channel, null whenever the channel has been cleared.
     */
    private static Player[] players = null;
    private static int[] playingIds = null;
    /**
     * The volume argument stored when a play command started the channel; startChannel compares
     * new requests against it.
     */
    private static int[] levels = null;
    /**
     * Channel states as the code uses them: 0 cleared, 1 prepared, 2 started, 3 stopped by a pause
     * command.
     */
    private static int[] states = null;
    private static int[] startOffsets = null;
    private static int[] loopCounts = null;
    // Per channel a ring of seven commands, five ints each
    private static int[] queue = null;
    /**
     * queueHead is the slot of the oldest entry, from 0 to 6; queueCount is the number of live
     * entries, from 0 to 7.
     */
    private static int[] queueHead = null;
    private static int[] queueCount = null;
    /**
     * Scratch buffer used only by processQueue: indices 0 to 4 hold the popped entry and index 5
     * holds the ring count before the pop.
     */
    private static int[] command = null;
    private static boolean processing = false;
    /**
     * Set by init once every array exists.
     */
    private static boolean ready = false;
    private static MusicPlayer instance = null;
    private static int masterVolume;
    private static int trackCount = 0;
    /**
     * Sound bytes by id, null until loadTrack fills a slot and again after releaseTrack.
     */
    private static byte[][] trackData = null;
    /**
     * Per sound id, the value that startChannel passes to GameLoop.readStringAt to get the second
     * argument for SoundLoader.createSound.
     */
    private static int[] sampleRates = null;

    MusicPlayer()
    {
        this.resetState();
    }

    MusicPlayer(SpriteSheetRenderer song, int x, int y)
    {
        this.resetState();
        this.x = x;
        this.y = y;
        this.setSong(song);
    }

    /**
     * Returns the id the channel last prepared or started, or -1 when the class is not ready or
     * the channel was cleared.
     */
    static int getChannelId(int channel)
    {
        return !ready ? -1 : (MusicPlayer.playingIds != null ? MusicPlayer.playingIds[channel] : -1);
    }

    /**
     * Drops the stored bytes for an id, so a later play of that id finds no data until loadTrack
     * runs again; a player that already exists is not touched.
     */
    static void releaseTrack(int trackId)
    {
        if (!ready || trackId < 0) {
            return;
        }
        MusicPlayer.trackData[trackId] = null;
        GameLoop.collectGarbage();
    }

    static void startWorker()
    {
        if (worker != null && !worker.isAlive()) {
            worker.start();
        }
    }

    /**
     * Queues a stop, command 4, on each of the three channels; the stops take effect when
     * processQueue next runs.
     */
    static void updateAll()
    {
        for (int channel = 0; channel < CHANNEL_COUNT; ++channel) {
            MusicPlayer.stopChannel(channel);
        }
        if (GameLoop.paused) {
            MusicPlayer.processQueue();
        }
    }

    /**
     * Brings n into the range 0 to 6 by repeated steps of 7: 8 gives 1, and -1 gives 6.
     */
    private static final int wrapMod7(int n)
    {
        while (n >= 7) {
            n -= 7;
        }
        while (n < 0) {
            n += 7;
        }
        return n;
    }

    /**
     * Runs the same work as updateAll but swallows any exception it throws.
     */
    static void updateSafe()
    {
        try {
            MusicPlayer.updateAll();
            if (GameLoop.paused) {
                MusicPlayer.processQueue();
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * finished starts as true and trackIndex as noTrack, so a new instance stays idle until
     * setTrack is called.
     */
    private void resetState()
    {
        this.x = 0;
        this.y = 0;
        this.trackIndex = MusicPlayer.noTrack;
        this.position = 0;
        this.song = null;
        this.pendingStop = 0;
        this.accumulator = 0;
        this.repeatsLeft = 1;
        this.savedPalette = -1;
        this.finished = true;
        this.effect = -1;
    }

    /**
     * A channel counts as playing only if its player exists and reports state 400; out-of-range
     * channel numbers give false.
     */
    protected static boolean isPlaying(int channel)
    {
        if (!ready) {
            return false;
        }
        return channel < CHANNEL_COUNT && players[channel] != null && players[channel].getState() == 400;
    }

    static final void stopChannel(int channel)
    {
        // A stop carries no arguments, so every other field is -1.
        MusicPlayer.enqueueCommand(channel, 4, -1, -1, -1, -1);
    }

    // Command codes: 1 load, 2 release, 3 play, 4 stop, 5 pause, 6 resume
    private static void processQueue()
    {
        // processing makes a call that arrives during a pass return at once instead of running a
        // nested pass. The flag is checked and set under the class lock.
        synchronized (MusicPlayer.class) {
            if (!ready || processing) {
                return;
            }
            processing = true;
        }
        // Each channel's ring is drained completely before the next channel is handled.
        for (int channel = 0; channel < CHANNEL_COUNT; ++channel) {
            MusicPlayer.popCommand(channel, command);
            // command[5] holds the count before the pop, so zero means the ring was empty and
            // there is nothing to do for this channel.
            if (command[5] <= 0) {
                continue;
            }
            // A channel marked as started whose player no longer reports state 400 goes back to 1,
            // so a following play command can start it again.
            if (states[channel] == 2) {
                boolean isPlaying = false;
                try {
                    isPlaying = MusicPlayer.isPlaying(channel);
                }
                catch (Exception exception) {
                }
                if (!isPlaying) {
                    states[channel] = 1;
                }
            }
            while (command[5] > 0) {
                try {
                    switch (command[0]) {
                        case 1: {
                            MusicPlayer.startChannel(channel, command[1], command[2]);
                            break;
                        }
                        case 2: {
                            MusicPlayer.clearChannel(channel);
                            break;
                        }
                        case 3: {
                            int soundId = command[1];
                            int volume = command[2];
                            int loopCount = command[4];
                            int startOffset = command[3];
                            // While GameLoop.paused is set, a play command is dropped, not kept
                            // for later.
                            if (GameLoop.paused) break;
                            MusicPlayer.startChannel(channel, soundId, volume);
                            // startChannel may refuse the request or fail to create a player, so
                            // playback starts only from a prepared channel that has a player.
                            if (GameLoop.paused || states[channel] != 1 || players[channel] == null) break;
                            // A queued loop count of 0 is passed to the player as -1; any other
                            // count is passed as it is.
                            if (loopCount == 0) {
                                players[channel].setLoopCount(-1);
                            } else {
                                players[channel].setLoopCount(loopCount);
                            }
                            // Playback always rewinds to time 0; startOffset is only recorded.
                            players[channel].setMediaTime(0L);
                            players[channel].start();
                            states[channel] = 2;
                            startOffsets[channel] = startOffset;
                            loopCounts[channel] = loopCount;
                            levels[channel] = volume;
                            playingIds[channel] = soundId;
                            break;
                        }
                        case 5: {
                            // Pause acts only on a started channel and resume only on a paused
                            // one, so repeating either command does nothing.
                            if (states[channel] != 2 || players[channel] == null) break;
                            players[channel].stop();
                            states[channel] = 3;
                            break;
                        }
                        case 6: {
                            if (states[channel] != 3 || players[channel] == null) break;
                            players[channel].start();
                            states[channel] = 2;
                            break;
                        }
                        case 4: {
                            // The state set to 1 here is overwritten with 0 by clearChannel, which
                            // also frees the player.
                            if (players[channel] == null) break;
                            players[channel].stop();
                            states[channel] = 1;
                            MusicPlayer.clearChannel(channel);
                            break;
                        }
                    }
                }
                catch (Exception exception) {
                }
                MusicPlayer.popCommand(channel, command);
            }
        }
        synchronized (MusicPlayer.class) {
            processing = false;
        }
    }

    /**
     * Negative ids are ignored. Note the argument order: enqueueCommand takes volume before
     * startOffset, so the fourth and fifth parameters here swap places.
     */
    static void queuePlay(int channel, int soundId, int loopCount, int startOffset, int volume)
    {
        if (soundId < 0) {
            return;
        }
        MusicPlayer.enqueueCommand(channel, 3, soundId, volume, startOffset, loopCount);
    }

    private static void enqueueCommand(int channel, int command, int soundId, int volume, int startOffset, int loopCount)
    {
        MusicPlayer.pushCommand(channel, command, soundId, volume, startOffset, loopCount);
    }

    /**
     * Loads the pack, decodes section id and stores its bytes together with the value
     * GameLoop.lastByte holds after the decode; empty or missing data leaves the slot unchanged.
     */
    static final void loadTrack(String pack, int id)
    {
        if (!ready || id < 0) {
            return;
        }
        GameLoop.loadResource(pack);
        byte[] data = GameLoop.decodeSectionBytes(id);
        int rate = GameLoop.lastByte;
        if (!ready || data == null || data.length <= 0) {
            return;
        }
        MusicPlayer.trackData[id] = data;
        MusicPlayer.sampleRates[id] = rate;
    }

    /**
     * Duration of the current frame, or 0 when no animation is selected; advance stops stepping
     * when this is 0.
     */
    private int frameLength()
    {
        if (this.trackIndex >= 0) {
            return this.song.getColorIndex(this.trackIndex, this.position) * tickScale;
        }
        return 0;
    }

    static void resetVolume(int volume)
    {
        if (!ready) {
            return;
        }
        masterVolume = 100;
        try {
            for (int channel = 0; channel < CHANNEL_COUNT; ++channel) {
                if (!ready || players[channel] != null) continue;
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * Stops, deallocates and closes the player before dropping it, then marks the channel as
     * cleared with no id.
     */
    private static void clearChannel(int channel)
    {
        if (!ready) {
            return;
        }
        if (players[channel] != null) {
            players[channel].stop();
            players[channel].deallocate();
            players[channel].close();
            players[channel] = null;
            GameLoop.collectGarbage();
        }
        states[channel] = 0;
        playingIds[channel] = -1;
    }

    /**
     * Synchronized on the class, like pushCommand and the flag blocks in processQueue, so pops
     * never interleave with pushes from other threads.
     */
    private static synchronized void popCommand(int channel, int[] out)
    {
        out[5] = queueCount[channel];
        if (queueCount[channel] > 0) {
            int index = MusicPlayer.queueIndex(channel, queueHead[channel]);
            System.arraycopy(queue, index, out, 0, 5);
            queueHead[channel] = MusicPlayer.wrapMod7(queueHead[channel] + 1);
            queueCount[channel]--;
        }
    }

    private static void startChannel(int channel, int soundId, int volume) throws PlayerException
    {
        // A started channel keeps its sound when its stored level is below the requested volume;
        // the new request is dropped.
        if (states[channel] == 2 && levels[channel] < volume) {
            return;
        }
        // If the same id is already prepared or playing, the existing player is reused and nothing
        // is reloaded.
        if (playingIds[channel] == soundId && states[channel] != 0) {
            return;
        } else {
            // clearChannel always leaves players[channel] null, so a new player is created from
            // the stored bytes, or the method returns if that id has no data.
            MusicPlayer.clearChannel(channel);
            if (players[channel] == null) {
                if (trackData[soundId] == null) {
                    return;
                } else {
                    players[channel] = SoundLoader.createSound(new ByteArrayInputStream(trackData[soundId]), GameLoop.readStringAt(sampleRates[soundId]));
                }
            }
            if (players[channel] != null) {
                // Realize and prefetch prepare the player, so the caller only needs start; the
                // state becomes 1.
                players[channel].realize();
                players[channel].prefetch();
                states[channel] = 1;
                playingIds[channel] = soundId;
                return;
            }
            return;
        }
    }

    /**
     * When the ring already holds seven entries, the oldest is dropped to make room: with head 2
     * and count 7, head becomes 3, count 6, and the new entry goes into slot 2.
     */
    private static synchronized void pushCommand(int channel, int command, int soundId, int volume, int startOffset, int loopCount)
    {
        if (!ready) {
            return;
        }
        int head = queueHead[channel];
        int count = queueCount[channel];
        if (count >= 7) {
            queueHead[channel] = head = MusicPlayer.wrapMod7(head + 1);
            queueCount[channel] = --count;
        }
        // Tail is the first free slot after the live entries, wrapped into the range 0 to 6.
        int tail = MusicPlayer.wrapMod7(head + count);
        // Cancel older queued entries of the same command
        for (int i = 0; i < count; ++i) {
            int index = MusicPlayer.queueIndex(channel, MusicPlayer.wrapMod7(tail - i - 1));
            if (queue[index] != command) continue;
            // An older entry is cancelled by setting its code to 0, which the processing switch
            // ignores. For play and load commands, an older entry whose stored volume is below the
            // new one is kept.
            if (command != 3 && command != 1 || queue[index + 2] >= volume) {
                queue[index] = 0;
                continue;
            }
        }
        int slot = MusicPlayer.queueIndex(channel, tail);
        queue[slot] = command;
        queue[slot + 1] = soundId;
        queue[slot + 2] = volume;
        queue[slot + 3] = startOffset;
        queue[slot + 4] = loopCount;
        queueCount[channel]++;
    }

    private static final int queueIndex(int channel, int slot)
    {
        // Each channel owns 35 ints, five per slot: channel 2, slot 3 starts at 70 + 15 = 85.
        return channel * 7 * 5 + slot * 5;
    }

    /**
     * Must run before any other static method. The count argument is not read; the number of track
     * slots is set to 29.
     */
    static void init(int count)
    {
        players = new Player[CHANNEL_COUNT];
        playingIds = new int[CHANNEL_COUNT];
        levels = new int[CHANNEL_COUNT];
        states = new int[CHANNEL_COUNT];
        startOffsets = new int[CHANNEL_COUNT];
        loopCounts = new int[CHANNEL_COUNT];
        queue = new int[CHANNEL_COUNT * 7 * 5];
        queueHead = new int[CHANNEL_COUNT];
        queueCount = new int[CHANNEL_COUNT];
        command = new int[6];
        for (int i = 0; i < CHANNEL_COUNT; ++i) {
            MusicPlayer.playingIds[i] = -1;
            MusicPlayer.queueHead[i] = 0;
            MusicPlayer.queueCount[i] = 0;
        }
        trackCount = 29;
        trackData = new byte[trackCount][];
        sampleRates = new int[trackCount];
        masterVolume = 100;
        // ready is set only after every array is allocated, so the guarded methods never see a
        // null array.
        ready = true;
        instance = new MusicPlayer();
        (worker = new Thread(instance)).start();
    }

    /**
     * Draws the current frame at x, y. If savedPalette is set, it switches to that palette for the
     * draw and then restores the previous one. The active flags are cleared after each draw.
     */
    final void playCurrent()
    {
        if (this.trackIndex < 0 || this.finished) {
            return;
        }
        if (this.effect != -1) {
            GameLoop.setFlagBit(13);
            GameLoop.setEffect(this.effect);
        }
        if (this.savedPalette != -1) {
            int currentPalette = this.song.getCurrentPalette();
            this.song.setPalette(this.savedPalette);
            this.song.drawSpriteFlipped(GameLoop.graphics, this.trackIndex, this.position, this.x, this.y, 0, 0, 0);
            this.song.setPalette(currentPalette);
        } else {
            this.song.drawSpriteFlipped(GameLoop.graphics, this.trackIndex, this.position, this.x, this.y, 0, 0, 0);
        }
        GameLoop.clearActiveFlags();
    }

    /**
     * Choosing the same animation while it is still running keeps its current position; otherwise
     * the position and accumulator start over.
     */
    final void setTrack(int trackIndex, int repeats)
    {
        if (!this.finished && trackIndex == this.trackIndex) {
            return;
        }
        this.trackIndex = trackIndex;
        if (this.trackIndex >= 0) {
            int frameCount = this.trackIndex >= 0 ? this.song.getAnimFlag(this.trackIndex) : -1;
            int start = 0;
            while (start > frameCount) {
                start -= frameCount;
            }
            this.position = start;
            this.accumulator = 0;
        }
        // repeats counts total passes: 1 stops after the first pass, 3 plays three passes, and 0
        // or less makes repeatsLeft negative, which loops without end.
        this.repeatsLeft = repeats - 1;
        this.finished = false;
    }

    final int getTrackIndex()
    {
        return this.trackIndex;
    }

    /**
     * A non-null song resets the instance to noTrack through setTrack, which also clears finished.
     */
    final void setSong(SpriteSheetRenderer spriteSheetRenderer)
    {
        this.song = spriteSheetRenderer;
        if (spriteSheetRenderer != null) {
            this.setTrack(MusicPlayer.noTrack, -1);
        } else {
            this.trackIndex = MusicPlayer.noTrack;
        }
    }

    /**
     * A looping animation never reports done; the others report done once advance sets finished.
     */
    final boolean isDone()
    {
        if (this.trackIndex < 0) {
            return true;
        }
        if (this.repeatsLeft < 0) {
            return false;
        }
        return this.finished;
    }

    /**
     * Returns the frame colour at the current position, or -1 when no song or no animation is set.
     */
    final int getCurrentValue()
    {
        if (this.song != null && this.trackIndex != MusicPlayer.noTrack) {
            return this.song.getFrameColor(this.trackIndex, this.position);
        }
        return -1;
    }

    final SpriteSheetRenderer getSong()
    {
        return this.song;
    }

    final void setPlayback(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    @Override
    public final void run()
    {
        // Checks the queues about 15 times per second, once every 66 ms, for as long as worker is
        // not null.
        while (worker != null) {
            MusicPlayer.processQueue();
            try {
                Thread.sleep(66);
            }
            catch (Exception exception) {}
        }
    }

    /**
     * Elapsed time is added after stepping, so the time given in one call moves the frame only on
     * the next call. Example: with a frame duration of 80 and an accumulator of 170, two frames
     * are stepped, 10 remains, and then elapsed is added.
     */
    final void advance(int elapsed)
    {
        if (this.finished || this.trackIndex < 0) {
            return;
        }
        int frameTime = this.frameLength();
        if (frameTime == 0) {
            return;
        }
        while (this.accumulator >= frameTime) {
            this.accumulator -= frameTime;
            if (this.position < this.song.getAnimFlag(this.trackIndex) - 1) {
                ++this.position;
            } else {
                // At the last frame, repeatsLeft decides between finishing and wrapping back to
                // frame 0.
                if (this.repeatsLeft == 0) {
                    this.finished = true;
                    break;
                }
                if (this.repeatsLeft > 0) {
                    --this.repeatsLeft;
                }
                this.position = 0;
            }
            if ((frameTime = this.frameLength()) == 0) break;
        }
        this.accumulator += elapsed;
    }
}
