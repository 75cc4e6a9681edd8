package com.solsatra.android.ANMP.GloftDRV5_scr400;

import android.media.AudioManager;

final class PlayerException implements Drawable2 {

	AudioManager	audioManager;

	public PlayerException(Object info) { 
		
		audioManager = (AudioManager)info;
	
	}

	/**
	 * Set the level of the audio.
	 * 
	 * <p>
	 * The effect is only for the audio of the game.
	 * 
	 * @param level
	 *            the level as a percentage [ 0 ... 100 ] -> 0% - 100%
	 *            inclusive
	 * 
	 */
	@Override
	public int setLevel(int level) {
		
		int nLevel 		= Math.min(100, Math.max(0, level));				
		int nCur		= getCurrentVolume();
		
		// calculate the expected level accordingly with MAX
		int nExpected = (nLevel * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))/ 100;
		
		if (nExpected < nCur)
		{	// decrease
			while (nExpected < nCur) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,0);
				if (nCur == getCurrentVolume()) // if is the same as prev then exit
					break;
				nCur = getCurrentVolume();
			}	
		}
		else
			if (nExpected > nCur)
			{	// increase
				while (nExpected > nCur) {
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,0);
					if (nCur == getCurrentVolume()) // if is the same as prev then exit
						break;
					nCur = getCurrentVolume();
				}
			}

		return Math.min(100, Math.max(0, (nCur * 100)/ audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
	}
	
	public int getCurrentVolume() {   
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);  
	}
	

	/**
	 * Get the level of the audio.
	 * 
	 * <p>
	 * The effect is only for the audio of the game.
	 * 
	 * @return level the level as a percentage [ 0 ... 100 ] -> 0% - 100%
	 *         inclusive
	 * 
	 */
	@Override
	public  int getLevel() {
		return (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100)/ audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

} // class
