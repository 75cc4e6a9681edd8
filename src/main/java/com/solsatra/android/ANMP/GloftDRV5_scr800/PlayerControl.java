/*
 * Playback contract: lifecycle transitions, volume, a state query and microsecond time conversion.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

public interface PlayerControl {
    void start();
    void stop();
    void pause();
    void resume();
    void reset();
    long convertTime(long microseconds);
    void close();
    void setVolume(int volume);
    int getState();
}
