/*
 * Declares two queries, the current frame and the length, and four calls that each apply a value
 * to a given channel and id.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

interface PlaybackControl
{
    public int getFrame();

    public int getLength();

    public void playChannel(int channel, int id, int value);

    public void setChannelLoop(int channel, int id, int value);

    public void setChannelPan(int channel, int id, int value);

    public void setChannelLevel(int channel, int id, int value);
}
