/*
 * Contract for a component that attaches to a GameListener with integer flags.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public interface Engine extends Marker {
	
	public void attach(GameListener app, int flags);
	
}
