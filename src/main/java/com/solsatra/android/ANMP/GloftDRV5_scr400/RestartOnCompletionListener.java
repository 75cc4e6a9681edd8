/*
 * Completion callback that sets the owning SoundPlayer's pendingDelay to 300 and, for a non-null
 * player, seeks back to position 0.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

import android.media.MediaPlayer;

class RestartOnCompletionListener implements MediaPlayer.OnCompletionListener
{
    final SoundPlayer owner;
    
    RestartOnCompletionListener(final SoundPlayer owner) {
        this.owner = owner;
    }
    
    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        this.owner.pendingDelay = 300;
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(0);
        }
    }
}
