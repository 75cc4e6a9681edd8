package com.solsatra.android.ANMP.GloftDRV5_scr854;

import android.media.MediaPlayer;

/**
 * Same as SoundPlayer: a null player only sets state; otherwise it also seeks to 0.
 */
class SoundCompletionListener implements MediaPlayer.OnCompletionListener {

    final TempSoundFile soundFile;

    SoundCompletionListener(TempSoundFile soundFile) {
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
