/*
 * Media player lifecycle: realize, prefetch, start, stop, deallocate and close, plus loop count,
 * media time and state.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

public interface Player
{
    void deallocate();
    
    void prefetch();
    
    long setMediaTime(final long time);
    
    void close();
    
    void setLoopCount(final int count);
    
    int getState();
    
    void start();
    
    void stop();
    
    void realize();
}
