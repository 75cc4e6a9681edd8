/*
 * On playback completion, sets the shared GameAudio's loopDelay to 300 and rewinds a non-null
 * player to its start.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr320;

import android.media.MediaPlayer;

class MusicLoopListener
implements MediaPlayer.OnCompletionListener {
    final GameAudio gameAudio;

    MusicLoopListener(GameAudio gameAudio) {
        this.gameAudio = gameAudio;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        this.gameAudio.loopDelay = 300;
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(0);
        }
    }
}
