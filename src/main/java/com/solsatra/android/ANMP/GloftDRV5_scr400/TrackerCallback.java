/*
 * Host side of TrailTracker: reports the screen state and focus value it watches, and receives its
 * events with a target's three ids and the pointer position.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

interface TrackerCallback {
    int getScreenState();
    int getFocusValue();
    void onHover(int val1, int val2, int val3, int x, int y);
    void onLeave(int val1, int val2, int val3, int x, int y);
    void onAction(int val1, int val2, int val3, int x, int y);
    void onDrag(int val1, int val2, int val3, int x, int y);
    void onHoldTick(int val1, int val2, int val3, int x, int y);
}
