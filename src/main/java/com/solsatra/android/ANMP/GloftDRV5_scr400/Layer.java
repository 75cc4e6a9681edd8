/*
 * Exposes a layer's contents as one int array.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public interface Layer {

	int[] getData();
}
