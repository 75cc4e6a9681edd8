/*
 * Marker interface that only inherits BaseListener and declares no methods.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

public interface ExtendedListener extends BaseListener {}
