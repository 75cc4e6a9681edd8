/*
 * Supplies an int array of values through a single method.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

public interface ValueProvider {
    int[] getValues();
}
