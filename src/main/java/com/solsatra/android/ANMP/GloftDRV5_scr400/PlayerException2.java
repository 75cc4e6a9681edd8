/*
 * Checked exception with only the default constructor.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public class PlayerException2 extends Exception {
}
