/*
 * Playback control contract covering lifecycle steps, looping and media-time access.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public interface LabelKey {
	
	long setMediaTime(long now);
	
    void setLoopCount(int count);

	void close();

	void prefetch();

	void realize();

	void deallocate();
	
	long getMediaTime();
	
	int getState();

	void start();

	void stop();

}
