/*
 * Supplies pointer data as an int array through a single method.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

public interface PointerEventListener
{
    int[] getPoints();
}
