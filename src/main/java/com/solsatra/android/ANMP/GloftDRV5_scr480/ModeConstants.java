/*
 * Defines defaultMode as LayoutConstants.baseMode plus zero, so the two always match.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr480;

public interface ModeConstants
{
	int defaultMode = LayoutConstants.baseMode + 0;
}
