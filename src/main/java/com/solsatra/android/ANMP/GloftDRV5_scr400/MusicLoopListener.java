/*
 * Adds no methods to EventListener and serves only as a distinct listener type.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public interface MusicLoopListener extends EventListener {
	
}
