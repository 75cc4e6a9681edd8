/*
 * Plays sounds on three tracks, each driven by its own command ring, and separately steps a
 * sprite-sequence animation per instance. Callers queue commands: playTrack queues a play and
 * requestStop queues a stop. A background thread started by init drains every ring about every 66
 * ms through processCommands, which opens, starts, pauses and releases PlayerControl objects built
 * from bytes stored by loadSound. Static arrays indexed by track hold each track's player, state,
 * sound and the values from its last play command, and sound-side calls do nothing until init sets
 * running. Instances are independent of that: advance moves a step cursor through a
 * SpriteSheetRenderer sequence by elapsed time, and render draws the current step.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

import java.io.ByteArrayInputStream;

final class SoundManager
  implements Runnable
{

    private static boolean initialized = false;
    /**
     * Number of tracks, set to 3 in the static block at the end; every per-track array and the
     * command store are sized from it.
     */
    private static final int trackCount;
    /**
     * Multiplier turning a sequence step's stored length into ticks for advance; a stored length
     * of 3 gives 120.
     */
    private static int ticksPerUnit = 40;
    private static int noTrack = -1;
    private static int soundCount;
    private static int queueLimit;
    /**
     * Sound bytes per sound slot, filled by loadSound; init creates 29 slots, 0 to 28.
     */
    private static byte soundData[][];
    /**
     * Code value stored with each sound; it goes through GameCanvas.getText to build the string
     * passed to OffscreenBuffer.open.
     */
    private static int soundRates[];
    /**
     * Sound index each track holds, or -1 when the track has none.
     */
    private static int currentTrack[];
    /**
     * Track state: 0 no player, 1 opened, 2 playing, 3 paused.
     */
    private static int trackState[];
    /**
     * Field 2 of the play command that last started the track; startTrack compares new requests
     * against it.
     */
    private static int trackPosition[];
    /**
     * trackTimer and trackLoop keep fields 3 and 4 of the last started play command.
     */
    private static int trackTimer[];
    private static int trackLoop[];
    /**
     * Set while processCommands drains the rings.
     */
    private static boolean processing;
    private static PlayerControl players[];
    /**
     * Drain thread started by init; run keeps looping while this field is non-null.
     */
    private static Thread thread;
    private static boolean running;
    private static SoundManager instance;
    /**
     * Per-track ring head slot (0..6) and number of queued entries (at most 7).
     */
    private static int queueHead[];
    private static int queueCount[];
    /**
     * Scratch record for readCommand: five command fields, plus the queue count seen before the
     * read at index 5.
     */
    private static int pendingCommand[];
    /**
     * Flat storage of all rings; field 0 of an entry is the command type, and 0 marks a cancelled
     * entry.
     */
    private static int commandQueue[];
    /**
     * Index-adjust table with 16 entries.
     */
    private static short adpcmIndexTable[] = {
        -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, 
        -1, -1, 2, 4, 6, 8
    };
    /**
     * Step-size table with 89 entries rising from 7 to 32767.
     */
    private static short adpcmStepTable[] = {
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 
        19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 
        130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 
        876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 
        2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 
        5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 
        15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };
    private SpriteSheetRenderer sequence;
    private int volume;
    private int pan;
    private int trackIndex;
    private int step;
    private int cursor;
    private int tickRemainder;
    private boolean finished;
    /**
     * Passes left after the current one; a negative value repeats without end.
     */
    private int repeatsLeft;
    /**
     * Sound id played by render; -1 and 100 mean play nothing.
     */
    private int lastCommand;
    /**
     * Palette used for drawing when not -1.
     */
    private int returnTrack;

    SoundManager()
    {
        resetState();
    }

    /**
     * Sets volume and pan first, then attaches the sequence, which leaves no track selected.
     */
    SoundManager(SpriteSheetRenderer sequence1, int i, int j)
    {
        resetState();
        volume = i;
        pan = j;
        setSequence(sequence1);
    }

    /**
     * Allocates every per-track array and the 105-int store (3 tracks x 7 slots x 5 fields),
     * empties each ring and sizes 29 sound slots. running is set before the thread starts, so its
     * first drain is not skipped.
     */
    static void init(int i)
    {
        players = new PlayerControl[trackCount];
        currentTrack = new int[trackCount];
        trackPosition = new int[trackCount];
        trackState = new int[trackCount];
        trackTimer = new int[trackCount];
        trackLoop = new int[trackCount];
        commandQueue = new int[trackCount * 7 * 5];
        queueHead = new int[trackCount];
        queueCount = new int[trackCount];
        pendingCommand = new int[6];
        for(int j = 0; j < trackCount; j++)
        {
            currentTrack[j] = -1;
            queueHead[j] = 0;
            queueCount[j] = 0;
        }

        soundCount = 29;
        soundData = new byte[soundCount][];
        soundRates = new int[soundCount];
        queueLimit = 100;
        running = true;
        instance = new SoundManager();
        thread = new Thread(instance);
        thread.start();
    }

    static void resume()
    {
        if(thread != null && !thread.isAlive())
            thread.start();
    }

    /**
     * Queues a stop on every track, which also cancels any earlier queued stop there. It drains at
     * once only while GameCanvas.needsReset is set; otherwise the thread drains within about 66
     * ms.
     */
    static void updateAll()
    {
        for(int i = 0; i < trackCount; i++)
            requestStop(i);

        if(GameCanvas.needsReset)
            processCommands();
    }

    /**
     * Length in ticks of the current step; a result of 0 stops advance from moving.
     */
    private int getTickLength()
    {
        if(trackIndex < 0)
            return 0;
        return sequence.getPixelIndex(trackIndex, step) * ticksPerUnit;
    }

    static void resetTracks(int i)
    {
        if(!running)
            return;
        queueLimit = 100;
        int j = 0;
        try
        {
            for(; j < trackCount; j++)
            {
                int k = trackTimer[j];
                if(running && players[j] == null) { }
            }
        }
        catch(Exception _ex) { }
    }

    /**
     * Queues a play on track i for sound j; a negative sound index queues nothing.
     */
    static void playTrack(int i, int j, int k, int l, int i1)
    {
        if(j < 0)
        {
            return;
        } else
        {
            // Field order is sound, the fifth argument, the fourth, then the third argument.
            // processCommands reads field 2 as the priority and field 4 as the volume.
            queueCommand(i, 3, j, i1, l, k);
            return;
        }
    }

    /**
     * Loads level s and stores entry i as the bytes of sound slot i, with GameCanvas.codeValue as
     * its code. Null or empty data leaves the slot as it was, and i must be below 29.
     */
    static final void loadSound(String s, int i)
    {
        if(!running)
            return;
        if(i < 0)
            return;
        GameCanvas.loadLevel(s);
        byte abyte0[] = GameCanvas.loadEntryData(i);
        int j = GameCanvas.codeValue;
        if(!running)
            return;
        if(abyte0 == null)
            return;
        if(abyte0.length > 0)
        {
            soundData[i] = abyte0;
            soundRates[i] = j;
        }
    }

    /**
     * Stops, resets, closes and drops the track's player, then marks the track empty even when no
     * player was open.
     */
    private static void stopTrack(int i)
    {
        if(!running)
            return;
        if(players[i] != null)
        {
            players[i].stop();
            players[i].reset();
            players[i].close();
            players[i] = null;
            GameCanvas.collectGarbage();
        }
        trackState[i] = 0;
        currentTrack[i] = -1;
    }

    /**
     * Exceptions from the stop-and-drain are swallowed, so a failure never reaches the caller.
     */
    static void update()
    {
        try
        {
            updateAll();
            if(GameCanvas.needsReset)
                processCommands();
        }
        catch(Exception _ex) { }
    }

    private void resetState()
    {
        volume = 0;
        pan = 0;
        trackIndex = noTrack;
        step = 0;
        sequence = null;
        cursor = 0;
        tickRemainder = 0;
        repeatsLeft = 1;
        returnTrack = -1;
        finished = true;
        lastCommand = -1;
    }

    /**
     * Drains each track's ring oldest first. With two queued commands the reads report 2, then 1,
     * then 0, so both commands run and the third read ends the loop.
     */
    private static synchronized void processCommands()
    {
        if(!running)
            return;
        // Stops a nested drain while one is already running.
        if(processing)
            return;
        processing = true;
        for(int i = 0; i < trackCount; i++)
        {
            // pendingCommand[5] holds the number of queued commands before this read
            readCommand(i, pendingCommand);
            if(pendingCommand[5] <= 0)
                continue;
            // A track marked playing whose player no longer reports state 400 drops back to state
            // 1, so a later play can start it again.
            if(trackState[i] == 2)
            {
                boolean flag = false;
                try
                {
                    flag = isPlaying(i);
                }
                catch(Exception _ex) { }
                if(!flag)
                    trackState[i] = 1;
            }
            do
            {
                if(pendingCommand[5] <= 0)
                    break;
                try
                {
                    // Type 0 entries, cancelled by enqueueCommand, match no case and are skipped.
                    switch(pendingCommand[0])
                    {
                    // Opens the sound on the track without starting it.
                    case 1: // '\001'
                        startTrack(i, pendingCommand[1], pendingCommand[2]);
                        break;

                    case 2: // '\002'
                        stopTrack(i);
                        break;

                    // Play is skipped entirely while GameCanvas.needsReset is set.
                    case 3: // '\003'
                        int j = pendingCommand[1];
                        int k = pendingCommand[2];
                        int l = pendingCommand[4];
                        int i1 = pendingCommand[3];
                        if(!GameCanvas.needsReset)
                        {
                            startTrack(i, j, k);
                            // Starts only if startTrack left the track opened but not playing; a
                            // track still playing a sound this request did not replace keeps
                            // playing untouched.
                            if(!GameCanvas.needsReset && trackState[i] == 1 && players[i] != null)
                            {
                                // A volume of 0 is sent to the player as -1.
                                if(l == 0)
                                    players[i].setVolume(-1);
                                else
                                    players[i].setVolume(l);
                                players[i].convertTime(0L);
                                players[i].start();
                                trackState[i] = 2;
                                trackTimer[i] = i1;
                                trackLoop[i] = l;
                                trackPosition[i] = k;
                                currentTrack[i] = j;
                            }
                        }
                        break;

                    // Stop acts only when a player is open; stopTrack then releases it and leaves
                    // state 0.
                    case 4: // '\004'
                        if(players[i] != null)
                        {
                            players[i].stop();
                            trackState[i] = 1;
                            stopTrack(i);
                        }
                        break;

                    // Pause works only from playing and resume only from paused, so repeated
                    // pauses or resumes do nothing.
                    case 5: // '\005'
                        if(trackState[i] == 2 && players[i] != null)
                        {
                            players[i].stop();
                            trackState[i] = 3;
                        }
                        break;

                    case 6: // '\006'
                        if(trackState[i] == 3 && players[i] != null)
                        {
                            players[i].start();
                            trackState[i] = 2;
                        }
                        break;
                    }
                }
                catch(Exception _ex) { }
                readCommand(i, pendingCommand);
            } while(true);
        }

        processing = false;
    }

    /**
     * Opens sound j on track i unless the track is playing and its stored field 2 is below k: with
     * a stored 5, k=3 proceeds and k=7 is ignored. A sound the track already holds is kept;
     * otherwise the old player is released and a new one opened, and missing bytes leave the track
     * in state 0.
     */
    private static void startTrack(int i, int j, int k)
    {
        if(trackState[i] != 2 || trackPosition[i] >= k)
        {
            if(currentTrack[i] != j || trackState[i] == 0)
            {
                stopTrack(i);
                if(players[i] == null)
                {
                    if(soundData[j] == null)
                        return;
                    players[i] = OffscreenBuffer.open(new ByteArrayInputStream(soundData[j]), GameCanvas.getText(soundRates[j]));
                }
                if(players[i] != null)
                {
                    players[i].pause();
                    players[i].resume();
                    trackState[i] = 1;
                    currentTrack[i] = j;
                }
            }
        }
    }

    /**
     * Pops the oldest entry of track i into ai[0..4] and always writes the pre-pop count into
     * ai[5]; on an empty ring ai[0..4] keep their old values.
     */
    private static void readCommand(int i, int ai[])
    {
        ai[5] = queueCount[i];
        if(queueCount[i] <= 0)
            return;
        int j = commandIndex(i, queueHead[i]);
        System.arraycopy(commandQueue, j, ai, 0, 5);
        queueHead[i] = wrapIndex(queueHead[i] + 1);
        queueCount[i]--;
    }

    // Each track owns a ring of 7 commands, 5 ints per command.
    private static final int commandIndex(int i, int j)
    {
        // Track 2, slot 3 starts at 70 + 15 = 85.
        return i * 7 * 5 + j * 5;
    }

    /**
     * Appends a command to track i's ring: type j, then k, l, i1 and j1. Cancelled entries still
     * occupy slots and count toward the 7.
     */
    private static synchronized void enqueueCommand(int i, int j, int k, int l, int i1, int j1)
    {
        if(!running)
            return;
        int k1 = queueHead[i];
        int l1 = queueCount[i];
        // A full ring gives up its oldest command to make room for the new one.
        if(l1 >= 7)
        {
            k1 = wrapIndex(k1 + 1);
            l1--;
            queueHead[i] = k1;
            queueCount[i] = l1;
        }
        // Slot after the newest entry: head 5 and count 3 give wrapIndex(8) = 1.
        int i2 = wrapIndex(k1 + l1);
        // Cancel older queued commands of the same kind that this one supersedes
        for(int j2 = 0; j2 < l1; j2++)
        {
            // Walks back from the newest entry to the oldest.
            int k2 = wrapIndex(i2 - j2 - 1);
            int l2 = commandIndex(i, k2);
            if(commandQueue[l2] != j)
                continue;
            // For types 1 and 3, an older entry whose field 2 is smaller than the new l survives
            // and one that is equal or larger is cancelled. With a new l of 5, an older 2 stays
            // and an older 6 goes.
            if(j == 3 || j == 1)
            {
                int i3 = commandQueue[l2 + 2];
                if(i3 < l)
                    continue;
            }
            commandQueue[l2] = 0;
        }

        int j3 = commandIndex(i, i2);
        commandQueue[j3] = j;
        commandQueue[j3 + 1] = k;
        commandQueue[j3 + 2] = l;
        commandQueue[j3 + 3] = i1;
        commandQueue[j3 + 4] = j1;
        queueCount[i]++;
    }

    private static void queueCommand(int i, int j, int k, int l, int i1, int j1)
    {
        enqueueCommand(i, j, k, l, i1, j1);
    }

    /**
     * Drops the bytes of sound slot i; negative indices are ignored.
     */
    static void unloadSound(int i)
    {
        if(!running)
            return;
        if(i < 0)
        {
            return;
        } else
        {
            soundData[i] = null;
            GameCanvas.collectGarbage();
            return;
        }
    }

    /**
     * Sound held by track i, or -1 before init or when the track is empty.
     */
    static int getTrack(int i)
    {
        if(!running)
            return -1;
        return currentTrack == null ? -1 : currentTrack[i];
    }

    // Wraps a ring position into the range 0..6.
    private static final int wrapIndex(int i)
    {
        // Works for any int by repeated steps of 7: 8 gives 1 and -1 gives 6.
        for(; i >= 7; i -= 7);
        for(; i < 0; i += 7);
        return i;
    }

    /**
     * True only when track i exists, has a player and that player reports state 400.
     */
    protected static boolean isPlaying(int i)
    {
        if(!running)	return false;
        if(i >= trackCount)
            return false;
        if(players[i] == null)
            return false;
        return players[i].getState() == 400;
    }

    /**
     * Queues a stop with the other fields set to -1; because its type is not 1 or 3, it cancels
     * any earlier queued stop on the track.
     */
    static final void requestStop(int i)
    {
        queueCommand(i, 4, -1, -1, -1, -1);
    }

    /**
     * Spends time already accumulated on whole steps, then adds the elapsed i for later calls.
     * Example: with a step length of 120 and 250 pending, it moves two steps and leaves 10 before
     * i is added. At the last step a pass ends: with repeatsLeft 0 the sequence finishes, above 0
     * it counts down, and below 0 it loops forever.
     */
    final void advance(int i)
    {
        if(finished)
            return;
        if(trackIndex < 0)
            return;
        int j = getTickLength();
        if(j == 0)
        {
            return;
        } else
        {
            do
            {
                if(tickRemainder < j)
                    break;
                tickRemainder -= j;
                // getModuleId(trackIndex) serves as the step count here.
                if(step < sequence.getModuleId(trackIndex) - 1)
                {
                    step++;
                } else
                {
                    if(repeatsLeft == 0)
                    {
                        finished = true;
                        break;
                    }
                    if(repeatsLeft > 0)
                        repeatsLeft--;
                    step = 0;
                }
                // A step of length 0 ends the loop, so advance never spins on it.
                j = getTickLength();
            } while(j != 0);
            tickRemainder += i;
            return;
        }
    }

    /**
     * Draws the current step only while a track is selected and not finished, first playing
     * lastCommand on channel 13 unless it is -1 or 100.
     */
    final void render()
    {
        if(trackIndex < 0)
            return;
        if(finished)
            return;
        if(lastCommand != -1 && lastCommand != 100)
        {
            GameCanvas.setChannel(13);
            GameCanvas.playSound(lastCommand);
        }
        if(returnTrack != -1)
        {
            // The current palette is saved and restored, so returnTrack applies only to this draw.
            int i = sequence.getCurrentPalette();
            sequence.setPalette(returnTrack);
            sequence.drawSprite(GameCanvas.graphics, trackIndex, step, volume, pan, 0, 0, 0);
            sequence.setPalette(i);
        } else
        {
            sequence.drawSprite(GameCanvas.graphics, trackIndex, step, volume, pan, 0, 0, 0);
        }
        GameCanvas.clearFlagBits();
    }

    final int getTrackIndex()
    {
        return trackIndex;
    }

    /**
     * Module id at the current step, or -1 when no sequence or no track is set.
     */
    final int getCurrentStep()
    {
        if(sequence == null || trackIndex == noTrack)
            return -1;
        return sequence.getModuleIdAt(trackIndex, step);
    }

    /**
     * Selects sequence i for j passes (repeatsLeft = j - 1): j=1 plays once, j=3 three times, and
     * 0 or below repeats without end. Reselecting the same unfinished sequence keeps its position.
     */
    final void setTrack(int i, int j)
    {
        if(finished || i != trackIndex)
        {
            trackIndex = i;
            if(trackIndex >= 0)
            {
                int k;
                if(trackIndex >= 0)
                    k = sequence.getModuleId(trackIndex);
                else
                    k = -1;
                int l;
                // With a non-negative step count this leaves step at 0.
                for(l = 0; l > k; l -= k);
                step = l;
                tickRemainder = 0;
            }
            repeatsLeft = j - 1;
            finished = false;
        }
    }

    /**
     * A non-null sequence is attached with no track selected and an endless repeat count.
     */
    final void setSequence(SpriteSheetRenderer spritesheetrenderer)
    {
        sequence = spritesheetrenderer;
        if(sequence != null)
            setTrack(noTrack, -1);
        else
            trackIndex = noTrack;
    }

    /**
     * True with no track; false while repeats are endless; otherwise reports whether the last pass
     * ended.
     */
    final boolean isFinished()
    {
        if(trackIndex < 0)
            return true;
        if(repeatsLeft < 0)
            return false;
        else
            return finished;
    }

    final SpriteSheetRenderer getSequence()
    {
        return sequence;
    }

    final void setVolumePan(int i, int j)
    {
        volume = i;
        pan = j;
    }

    /**
     * Drains every ring, then sleeps 66 ms; sleep interruptions are ignored, and the loop ends
     * only when thread is null.
     */
    public final void run()
    {
        do
        {
            if(thread == null)
                break;
            processCommands();
            long l = 66L;
            try
            {
                Thread.sleep(l);
            }
            catch(Exception _ex) { }
        } while(true);
    }

    /**
     * Assigns the final trackCount during class initialization, before init sizes arrays with it.
     */
    static 
    {
        trackCount = 3;
    }
}
