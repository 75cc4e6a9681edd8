/*
 * Callback contract with start, stop, pause and resume hooks that each take three ints, plus
 * duration and count getters.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr320;

interface ChannelControl
{
    void onStart(final int p0, final int p1, final int p2);
    
    void onStop(final int p0, final int p1, final int p2);
    
    void onPause(final int p0, final int p1, final int p2);
    
    void onResume(final int p0, final int p1, final int p2);
    
    int getDuration();
    
    int getCount();
}
