/*
 * Runs up to three sound channels from per-channel command queues and, separately, steps one frame
 * sequence of a SpriteRenderer over time. Callers queue play, stop and other commands through the
 * static methods. A background thread started by init drains every queue about every 66 ms in
 * processCommands, which builds Marker players from byte arrays stored by loadSound. The queues,
 * the processing flag and the channel arrays are static and shared by all callers, and queue
 * access is guarded by the class lock. An instance keeps its own sequence id, frame index, timer
 * and repeat count, which advance moves forward and sendStatus draws.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr320;

import java.io.ByteArrayInputStream;

final class AdpcmPlayer implements Runnable {
    /**
     * Sequence drawn from soundBank. A negative value means none, and most instance methods then
     * do nothing or report finished.
     */
    private int soundId;
    private int posX;
    private int posY;
    private SpriteRenderer soundBank;
    private int frameIndex;
    private int cursor;
    /**
     * Time collected toward the current frame. advance subtracts one frame length per step and
     * keeps the remainder.
     */
    private int tickAccum;
    /**
     * Passes left after the current one. At the last frame, 0 finishes, a positive count is used
     * up one per pass, and a negative value repeats forever.
     */
    private int repeatsLeft;
    private boolean finished;
    /**
     * Palette to draw with when not -1. sendStatus swaps it in and restores the previous palette
     * afterwards.
     */
    private int savedSoundId;
    private static int masterVolume;
    private static final int CHANNEL_COUNT = 3;
    /**
     * One player per channel. It is null until playSound creates it and becomes null again after
     * stopAndRelease.
     */
    private static Marker[] players;
    private static byte[][] soundData;
    private static int[] soundFormats;
    private static Thread thread;
    private static int[] channelSound;
    /**
     * Per-channel state: 0 means no player, 1 prepared or finished, 2 started, and 3 stopped by
     * action 5 and able to resume with action 6.
     */
    private static int[] channelState;
    private static int[] channelDuration;
    /**
     * The pos of the play command that started the channel; playSound compares new requests
     * against it.
     */
    private static int[] channelStart;
    private static int[] channelLoops;
    /**
     * Per-channel ring position of the oldest queued command, kept in 0..6 by wrapIndex.
     */
    private static int[] queueHead;
    private static int[] queueCount;
    /**
     * Flat store of 3 rings of 7 commands with 5 ints each: action, sound id, pos and two more
     * values. An action of 0 marks a cancelled entry that no case handles.
     */
    private static int[] commandQueue;
    /**
     * Scratch buffer. Slots 0..4 receive the dequeued command and slot 5 the queue size seen
     * before removal; the drain loop ends when that size is 0.
     */
    private static int[] currentCommand;
    private static AdpcmPlayer instance = null;
    private static boolean enabled = false;
    private static boolean initialized = false;
    private static boolean processing = false;
    private static int soundCount = 0;
    private static int tickScale = 40;
    private static short[] stepTable = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
    private static short[] indexTable = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
    private static int noSoundId = -1;

    AdpcmPlayer() {
        this.resetState();
    }

    AdpcmPlayer(final SpriteRenderer renderer, final int id, final int y) {
        this.resetState();
        this.posX = id;
        this.posY = y;
        this.setSoundBank(renderer);
    }

    /**
     * Returns the sound id the channel last prepared or started, or -1 before init or after
     * release. index must be 0..2.
     */
    static int getPlayingSound(final int index) {
        int result = -1;
        if (!AdpcmPlayer.initialized) {
            return result;
        }
        if (AdpcmPlayer.channelSound != null) {
            result = AdpcmPlayer.channelSound[index];
        }
        return result;
    }

    /**
     * Drops the stored bytes for a sound id. Players already made are untouched, but later play
     * requests for that id find no data and create nothing.
     */
    static void releaseSound(final int index) {
        if (!AdpcmPlayer.initialized || index < 0) {
            return;
        }
        AdpcmPlayer.soundData[index] = null;
        GameLoop.collectGarbage();
    }

    /**
     * Reduces n into 0..6 by repeated steps of 7, e.g. 9 gives 2 and -1 gives 6. Callers pass
     * values within a step or two of that range.
     */
    private static final int wrapIndex(int n) {
        while (n >= 7) {
            n -= 7;
        }
        while (n < 0) {
            n += 7;
        }
        return n;
    }

    /**
     * Starts the thread only when one exists and is not alive; init already starts it.
     */
    static void startThread() {
        if (AdpcmPlayer.thread != null && !AdpcmPlayer.thread.isAlive()) {
            AdpcmPlayer.thread.start();
        }
    }

    /**
     * Queues a stop for each channel. The stops run on the background thread, or right here when
     * GameLoop.paused is set.
     */
    static void updateAll() {
        for (int i = 0; i < 3; ++i) {
            stopChannel(i);
        }
        if (GameLoop.paused) {
            processCommands();
        }
    }

    /**
     * Asks the channel's player for its state and treats 400 as playing. Returns false before
     * init, for channels 3 and up, or when there is no player.
     */
    protected static boolean isPlaying(final int index) {
        if (!AdpcmPlayer.initialized) {
            return false;
        }
        if (index < 3 && AdpcmPlayer.players[index] != null) {
            return AdpcmPlayer.players[index].getState() == 400;
        }
        return false;
    }

    /**
     * Runs updateAll and then drains once more while paused, which picks up commands queued in
     * between. Every exception is swallowed.
     */
    static void safeUpdate() {
        try {
            updateAll();
            if (GameLoop.paused) {
                processCommands();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Queues action 4, whose handler stops the player and then frees it through stopAndRelease.
     */
    static final void stopChannel(final int index) {
        enqueue(index, 4, -1, -1, -1, -1);
    }

    /**
     * Puts an instance into the finished, no-sequence state with repeatsLeft at 1 and no saved
     * palette.
     */
    private void resetState() {
        this.posX = 0;
        this.posY = 0;
        this.soundId = AdpcmPlayer.noSoundId;
        this.frameIndex = 0;
        this.soundBank = null;
        this.cursor = 0;
        this.tickAccum = 0;
        this.repeatsLeft = 1;
        this.savedSoundId = -1;
        this.finished = true;
    }

    /**
     * Drains each channel's queue in order 0..2. A channel marked started whose player no longer
     * reports playing first drops back to 1, so a finished sound can start again. Commands queued
     * while the loop runs are taken in the same pass, because dequeuing continues until the size
     * it sees is 0; two queued commands give sizes 2, then 1, then 0. An exception in one command
     * is swallowed and the next command is still read.
     */
    private static void processCommands() {
        synchronized (AdpcmPlayer.class) {
            if (!AdpcmPlayer.initialized || AdpcmPlayer.processing) {
                return;
            }
            // The flag is checked and set under the class lock. A second call made while one is
            // running returns at once.
            AdpcmPlayer.processing = true;
        }
        for (int ch = 0; ch < 3; ++ch) {
            dequeueCommand(ch, AdpcmPlayer.currentCommand);
            if (AdpcmPlayer.currentCommand[5] > 0) {
                if (AdpcmPlayer.channelState[ch] == 2) {
                    boolean playing = false;
                    try {
                        playing = isPlaying(ch);
                    } catch (Exception ex) {
                    }
                    if (!playing) {
                        AdpcmPlayer.channelState[ch] = 1;
                    }
                }
                while (AdpcmPlayer.currentCommand[5] > 0) {
                    try {
                        switch (AdpcmPlayer.currentCommand[0]) {
                            case 3: {
                                final int soundId = AdpcmPlayer.currentCommand[1];
                                final int pos = AdpcmPlayer.currentCommand[2];
                                final int loops = AdpcmPlayer.currentCommand[4];
                                final int duration = AdpcmPlayer.currentCommand[3];
                                // While paused, play commands are consumed without effect.
                                if (GameLoop.paused) {
                                    break;
                                }
                                playSound(ch, soundId, pos);
                                // Only a channel left at state 1 by playSound is started. A
                                // channel still at 2, because the request was outranked or the
                                // same sound is already started, is left as it is.
                                if (GameLoop.paused || AdpcmPlayer.channelState[ch] != 1 || AdpcmPlayer.players[ch] == null) {
                                    break;
                                }
                                // A loop count of 0 is passed to the player as -1; any other value
                                // is passed unchanged.
                                if (loops == 0) {
                                    AdpcmPlayer.players[ch].setLoopCount(-1);
                                } else {
                                    AdpcmPlayer.players[ch].setLoopCount(loops);
                                }
                                // Seek to 0 so playback begins at the start, even on a player
                                // reused from state 1.
                                AdpcmPlayer.players[ch].seekTo(0L);
                                AdpcmPlayer.players[ch].start();
                                AdpcmPlayer.channelState[ch] = 2;
                                AdpcmPlayer.channelDuration[ch] = duration;
                                AdpcmPlayer.channelLoops[ch] = loops;
                                AdpcmPlayer.channelStart[ch] = pos;
                                AdpcmPlayer.channelSound[ch] = soundId;
                                break;
                            }
                            case 4: {
                                if (AdpcmPlayer.players[ch] != null) {
                                    AdpcmPlayer.players[ch].stop();
                                    AdpcmPlayer.channelState[ch] = 1;
                                    stopAndRelease(ch);
                                    break;
                                }
                                break;
                            }
                            case 5: {
                                // Action 5 acts only on a started channel and parks it at 3 for
                                // action 6 to resume.
                                if (AdpcmPlayer.channelState[ch] != 2 || AdpcmPlayer.players[ch] == null) {
                                    break;
                                }
                                AdpcmPlayer.players[ch].stop();
                                AdpcmPlayer.channelState[ch] = 3;
                                break;
                            }
                            case 6: {
                                if (AdpcmPlayer.channelState[ch] != 3 || AdpcmPlayer.players[ch] == null) {
                                    break;
                                }
                                AdpcmPlayer.players[ch].start();
                                AdpcmPlayer.channelState[ch] = 2;
                                break;
                            }
                            case 2: {
                                stopAndRelease(ch);
                                break;
                            }
                            // Action 1 prepares a player without starting it.
                            case 1: {
                                final int soundId = AdpcmPlayer.currentCommand[1];
                                final int pos = AdpcmPlayer.currentCommand[2];
                                playSound(ch, soundId, pos);
                                break;
                            }
                        }
                    } catch (Exception ex2) {
                    }
                    dequeueCommand(ch, AdpcmPlayer.currentCommand);
                }
            }
        }
        // Clear the flag under the same lock so the next call can run.
        synchronized (AdpcmPlayer.class) {
            AdpcmPlayer.processing = false;
        }
    }

    /**
     * By slot order, startPos goes in as pos, duration goes in as the loop count, and startOffset
     * is stored as the channel duration. Negative ids are dropped before queuing.
     */
    static void queueCommand(final int channel, final int soundId, final int duration, final int startOffset, final int startPos) {
        if (soundId < 0) {
            return;
        }
        enqueue(channel, 3, soundId, startPos, startOffset, duration);
    }

    private static void enqueue(final int channel, final int action, final int param1, final int param2, final int param3, final int param4) {
        insertCommand(channel, action, param1, param2, param3, param4);
    }

    /**
     * Reads chunk index of the data file into the per-id store, together with its format value,
     * which playSound later turns into a format string through GameLoop.getString. Missing or
     * empty data leaves any earlier entry in place. index must be below 35.
     */
    static final void loadSound(final String path, final int index) {
        if (!AdpcmPlayer.initialized || index < 0) {
            return;
        }
        GameLoop.openDataFile(path);
        final byte[] data = GameLoop.readChunk(index);
        final int format = GameLoop.pendingByte;
        if (!AdpcmPlayer.initialized || data == null || data.length <= 0) {
            return;
        }
        AdpcmPlayer.soundData[index] = data;
        AdpcmPlayer.soundFormats[index] = format;
    }

    /**
     * Frame length is the cell's getCellBlue value times tickScale, e.g. 3 gives 120. With no
     * sequence it is 0, which makes advance stop.
     */
    private int getTickLength() {
        if (this.soundId >= 0) {
            return this.soundBank.getCellBlue(this.soundId, this.frameIndex) * AdpcmPlayer.tickScale;
        }
        return 0;
    }

    static void checkChannel(final int index) {
        if (!AdpcmPlayer.initialized) {
            return;
        }
        AdpcmPlayer.masterVolume = 100;
        try {
            for (int ch = 0; ch < 3; ++ch) {
                final int dur = AdpcmPlayer.channelDuration[ch];
                if (AdpcmPlayer.initialized) {
                    if (AdpcmPlayer.players[ch] == null) {
                        continue;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Tears down the channel's player in the order stop, release, close, then drops it. State and
     * sound id are reset even when no player existed, so the channel reads as empty.
     */
    private static void stopAndRelease(final int index) {
        if (!AdpcmPlayer.initialized) {
            return;
        }
        if (AdpcmPlayer.players[index] != null) {
            AdpcmPlayer.players[index].stop();
            AdpcmPlayer.players[index].release();
            AdpcmPlayer.players[index].close();
            AdpcmPlayer.players[index] = null;
            GameLoop.collectGarbage();
        }
        AdpcmPlayer.channelState[index] = 0;
        AdpcmPlayer.channelSound[index] = -1;
    }

    /**
     * Prepares a player for soundId on the channel without starting it. A started channel ignores
     * requests whose pos is higher than the one that started it: with channelStart 2, pos 5 is
     * dropped while pos 1 replaces it. A request for the same sound already held in a non-zero
     * state keeps that player as it is. Otherwise the old player is freed and a new one is built
     * from the stored bytes. With no bytes, the channel stays empty at state 0.
     */
    private static void playSound(final int channel, final int soundId, final int pos) throws IntArrayProvider {
        if (AdpcmPlayer.channelState[channel] == 2 && AdpcmPlayer.channelStart[channel] < pos) {
            return;
        }
        if (AdpcmPlayer.channelSound[channel] == soundId && AdpcmPlayer.channelState[channel] != 0) {
            return;
        }
        stopAndRelease(channel);
        if (AdpcmPlayer.players[channel] == null) {
            if (AdpcmPlayer.soundData[soundId] == null) {
                return;
            }
            AdpcmPlayer.players[channel] = SoundFactory.createSound(new ByteArrayInputStream(AdpcmPlayer.soundData[soundId]), GameLoop.getString(AdpcmPlayer.soundFormats[soundId]));
        }
        if (AdpcmPlayer.players[channel] != null) {
            AdpcmPlayer.players[channel].prepare();
            AdpcmPlayer.players[channel].rewind();
            AdpcmPlayer.channelState[channel] = 1;
            AdpcmPlayer.channelSound[channel] = soundId;
        }
    }

    /**
     * Copies the oldest command into out and advances head. out[5] gets the size before removal,
     * so 0 means nothing was copied. It locks the class, the same lock as insertCommand and the
     * flag in processCommands.
     */
    private static synchronized void dequeueCommand(final int channel, final int[] out) {
        out[5] = AdpcmPlayer.queueCount[channel];
        if (AdpcmPlayer.queueCount[channel] > 0) {
            final int offset = queueIndex(channel, AdpcmPlayer.queueHead[channel]);
            System.arraycopy(AdpcmPlayer.commandQueue, offset, out, 0, 5);
            AdpcmPlayer.queueHead[channel] = wrapIndex(AdpcmPlayer.queueHead[channel] + 1);
            final int[] counts = AdpcmPlayer.queueCount;
            --counts[channel];
        }
    }

    /**
     * A full queue drops its oldest entry first. Before appending, older entries of the same
     * action are set to 0. For play and load actions, only older entries whose pos is not lower
     * than the new one are cancelled.
     */
    private static synchronized void insertCommand(final int channel, final int action, final int param1, final int param2, final int param3, final int param4) {
        if (!AdpcmPlayer.initialized) {
            return;
        }
        int head = AdpcmPlayer.queueHead[channel];
        int count = AdpcmPlayer.queueCount[channel];
        // A full ring gives up its oldest command to make room for the new one.
        if (count >= 7) {
            AdpcmPlayer.queueHead[channel] = head = wrapIndex(head + 1);
            AdpcmPlayer.queueCount[channel] = --count;
        }
        // idx is the free slot after the newest entry, e.g. head 5 with count 4 gives 2.
        int idx = wrapIndex(head + count);
        // Cancel older queued commands of the same kind (play commands only when not outranked)
        for (int i = 0; i < count; ++i) {
            // Walks backwards from the newest entry; i = 0 checks idx - 1.
            int checkIdx = queueIndex(channel, wrapIndex(idx - i - 1));
            if (AdpcmPlayer.commandQueue[checkIdx] == action) {
                // With a queued play at pos 1, a new play at pos 3 keeps it, while a new play at
                // pos 0 cancels it.
                if (action == 3 || action == 1) {
                    if (AdpcmPlayer.commandQueue[checkIdx + 2] < param2) {
                        continue;
                    }
                }
                AdpcmPlayer.commandQueue[checkIdx] = 0;
            }
        }
        idx = queueIndex(channel, idx);
        AdpcmPlayer.commandQueue[idx] = action;
        AdpcmPlayer.commandQueue[idx + 1] = param1;
        AdpcmPlayer.commandQueue[idx + 2] = param2;
        AdpcmPlayer.commandQueue[idx + 3] = param3;
        AdpcmPlayer.commandQueue[idx + 4] = param4;
        final int[] counts = AdpcmPlayer.queueCount;
        ++counts[channel];
    }

    // Each channel owns a ring of 7 commands of 5 ints
    private static final int queueIndex(final int channel, final int cmdIdx) {
        // For channel 2, entry 6 starts at 70 + 30 = 100, so its last int, 104, ends the 105-int
        // store.
        return channel * 7 * 5 + cmdIdx * 5;
    }

    /**
     * Allocates every channel and queue array and sizes the sound store to 35 ids. It sets
     * initialized only after these exist, then starts the draining thread.
     */
    static void init(final int n) {
        AdpcmPlayer.players = new Marker[3];
        AdpcmPlayer.channelSound = new int[3];
        AdpcmPlayer.channelStart = new int[3];
        AdpcmPlayer.channelState = new int[3];
        AdpcmPlayer.channelDuration = new int[3];
        AdpcmPlayer.channelLoops = new int[3];
        AdpcmPlayer.commandQueue = new int[105];
        AdpcmPlayer.queueHead = new int[3];
        AdpcmPlayer.queueCount = new int[3];
        AdpcmPlayer.currentCommand = new int[6];
        for (int i = 0; i < 3; ++i) {
            AdpcmPlayer.channelSound[i] = -1;
            AdpcmPlayer.queueHead[i] = 0;
            AdpcmPlayer.queueCount[i] = 0;
        }
        AdpcmPlayer.soundData = new byte[AdpcmPlayer.soundCount = 35][];
        AdpcmPlayer.soundFormats = new int[AdpcmPlayer.soundCount];
        masterVolume = 100;
        AdpcmPlayer.initialized = true;
        instance = new AdpcmPlayer();
        AdpcmPlayer.thread = new Thread(instance);
        AdpcmPlayer.thread.start();
    }

    /**
     * While a sequence is running, draws the current frame at posX, posY into GameLoop.graphics.
     * With a saved palette set, it swaps that palette in for this one draw and then restores the
     * previous one.
     */
    final void sendStatus() {
        if (this.soundId >= 0 && !this.finished) {
            if (this.savedSoundId != -1) {
                final int currentPalette = this.soundBank.getCurrentPalette();
                this.soundBank.setCurrentPalette(this.savedSoundId);
                this.soundBank.drawCellPalette(GameLoop.graphics, this.soundId, this.frameIndex, this.posX, this.posY, 0, 0, 0);
                this.soundBank.setCurrentPalette(currentPalette);
            }
            else {
                this.soundBank.drawCellPalette(GameLoop.graphics, this.soundId, this.frameIndex, this.posX, this.posY, 0, 0, 0);
            }
        }
    }

    final int getSoundId() {
        return this.soundId;
    }

    /**
     * Attaching a renderer normally resets the instance through play(-1, -1), leaving no sequence,
     * repeatsLeft -2 and finished false. Detaching only clears the sequence id.
     */
    final void setSoundBank(final SpriteRenderer soundBank) {
        if ((this.soundBank = soundBank) != null) {
            this.play(AdpcmPlayer.noSoundId, -1);
        }
        else {
            this.soundId = AdpcmPlayer.noSoundId;
        }
    }

    /**
     * Returns the renderer's cell type for the current frame, or -1 with no renderer or no
     * sequence.
     */
    final int getCurrentFrame() {
        if (this.soundBank == null || this.soundId == AdpcmPlayer.noSoundId) {
            return -1;
        }
        return this.soundBank.getCellType(this.soundId, this.frameIndex);
    }

    /**
     * A negative repeatsLeft means endless looping, so it never reports finished while a sequence
     * is set.
     */
    final boolean isFinished() {
        if (this.soundId < 0) {
            return true;
        }
        if (this.repeatsLeft < 0) {
            return false;
        }
        return this.finished;
    }

    final SpriteRenderer getSoundBank() {
        return this.soundBank;
    }

    final void setPosition(final int x, final int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Asking for the sequence already running does nothing, so repeated calls do not restart it.
     * repeats counts total passes: 2 gives repeatsLeft 1, so advance runs the frames twice; 1
     * plays once; 0 or less gives a negative count that loops forever. A negative id keeps the old
     * frame but still resets repeats and finished.
     */
    final void play(final int newSoundId, final int repeats) {
        if (!this.finished && newSoundId == this.soundId) {
            return;
        }
        this.soundId = newSoundId;
        if (this.soundId >= 0) {
            int tagCount;
            if (this.soundId >= 0) {
                tagCount = this.soundBank.getCellTag(this.soundId);
            }
            else {
                tagCount = -1;
            }
            int frameIndex;
            for (frameIndex = 0; frameIndex > tagCount; frameIndex -= tagCount) {}
            this.frameIndex = frameIndex;
            this.tickAccum = 0;
        }
        this.repeatsLeft = repeats - 1;
        this.finished = false;
    }

    /**
     * Drains the queues about every 66 ms for as long as the static thread field is non-null. An
     * interrupted sleep is ignored.
     */
    @Override
    public final void run() {
        while (AdpcmPlayer.thread != null) {
            processCommands();
            try {
                Thread.sleep(66L);
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Spends the stored time one frame length at a time, re-reading the length for each frame
     * because it depends on the frame index. Past the last frame it either finishes, when
     * repeatsLeft is 0, or counts a pass down and wraps to frame 0. deltaTime is added after the
     * loop, so it is spent on the next call: with length 120 and 250 stored, two frames pass and
     * 10 remains before deltaTime is added.
     */
    final void advance(final int deltaTime) {
        if (this.finished || this.soundId < 0) {
            return;
        }
        int tickLen = this.getTickLength();
        if (tickLen == 0) {
            return;
        }
        while (this.tickAccum >= tickLen) {
            this.tickAccum -= tickLen;
            if (this.frameIndex < this.soundBank.getCellTag(this.soundId) - 1) {
                ++this.frameIndex;
            }
            else {
                if (this.repeatsLeft == 0) {
                    this.finished = true;
                    break;
                }
                if (this.repeatsLeft > 0) {
                    --this.repeatsLeft;
                }
                this.frameIndex = 0;
            }
            tickLen = this.getTickLength();
            if (tickLen == 0) {
                break;
            }
        }
        this.tickAccum += deltaTime;
    }

    static {
        AdpcmPlayer.instance = null;
        AdpcmPlayer.enabled = false;
        AdpcmPlayer.initialized = false;
        AdpcmPlayer.processing = false;
        AdpcmPlayer.soundCount = 0;
        AdpcmPlayer.tickScale = 40;
        AdpcmPlayer.stepTable = new short[] { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
        AdpcmPlayer.indexTable = new short[] { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
        AdpcmPlayer.noSoundId = -1;
    }
}
