/*
 * Receives pointer events as three int coordinates.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public interface PointerEventListener extends EventListener {
	
	void onPointerEvent(int x, int y, int z);
	
}
