package com.solsatra.android.ANMP.GloftDRV5_scr854;

import android.media.MediaPlayer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * MMAPI Player on Android: the sound bytes are copied to a temp file in the cache folder, which a
 * MediaPlayer plays. state is the MMAPI state: 200 realized, 300 prefetched or stopped,
 * 400 started, 0 closed. When playback ends, SoundPlayer sets it back to 300.
 */
final class TempSoundFile implements Player
{
    int state = 100;
    private File file;
    private MediaPlayer mediaPlayer;
    private int loopCount = 1;

    TempSoundFile(String fileName, InputStream data) throws PlayerException
    {
        this.file = new File(AppConfig.getContext().getCacheDir(), fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(this.file);
            byte[] buffer = new byte[4096];
            for (int count; (count = data.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
            out.close();
        }
        catch (Exception exception) {
            throw new PlayerException(exception.toString());
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (Exception ignored) {
                }
            }
        }
    }

    public void realize()
    {
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnCompletionListener(new SoundPlayer(this));
        try {
            this.mediaPlayer.setDataSource(this.file.getPath());
        }
        catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
        this.state = 200;
    }

    public void prefetch()
    {
        try {
            this.mediaPlayer.prepare();
        }
        catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
        this.state = 300;
    }

    /**
     * -1 loops for ever; any other count plays once.
     */
    public void setLoopCount(int count)
    {
        this.loopCount = count;
    }

    public long setMediaTime(long time)
    {
        // MMAPI counts microseconds, MediaPlayer milliseconds.
        this.mediaPlayer.seekTo((int) (time / 1000));
        return time;
    }

    public void start()
    {
        this.mediaPlayer.setLooping(this.loopCount == -1);
        this.mediaPlayer.start();
        this.state = 400;
    }

    public void stop()
    {
        if (this.state == 400) {
            this.mediaPlayer.pause();
            this.state = 300;
        }
    }

    public void deallocate()
    {
        // close() releases the MediaPlayer; the game always closes after deallocating.
    }

    public void close()
    {
        this.mediaPlayer.release();
        this.file.delete();
        this.state = 0;
    }

    public int getState()
    {
        return this.state;
    }
}
