/*
 * Empty marker type that ExtendedListener and ResultCallback extend.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

public interface BaseListener {}
