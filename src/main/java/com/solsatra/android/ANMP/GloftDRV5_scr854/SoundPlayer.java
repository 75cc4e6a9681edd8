package com.solsatra.android.ANMP.GloftDRV5_scr854;

import android.media.MediaPlayer;

/**
 * When playback ends, sets the shared file's state to 300 and rewinds a non-null player.
 */
class SoundPlayer implements MediaPlayer.OnCompletionListener {

    final TempSoundFile soundFile;

    SoundPlayer(TempSoundFile soundFile) {
        this.soundFile = soundFile;
    }

    @Override
    public void onCompletion(MediaPlayer player){
        this.soundFile.state = 300;
        if(player != null) {
        	player.seekTo(0);
       }
    }
}
