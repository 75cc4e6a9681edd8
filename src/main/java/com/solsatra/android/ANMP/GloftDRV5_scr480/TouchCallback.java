/*
 * A TouchTracker host receives per-area touch events with pointer coordinates, and a change in
 * either getter's value makes the tracker drop its areas.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr480;

interface TouchCallback
{
	int getTouchSequence();
	int getTouchLayer();
	void onPress(int group, int order, int layer, int x, int y);
	void onRelease(int group, int order, int layer, int x, int y);
	void onCancel(int group, int order, int layer, int x, int y);
	void onDrag(int group, int order, int layer, int x, int y);
	void onHold(int group, int order, int layer, int x, int y);
}
