/*
 * Checked exception that adds no message, fields or constructors of its own.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

public class PlayerFailure extends Exception 
{
}
