/*
 * Holds one mutable global switch, enabled, which starts as true.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

final class Flags
{
    public static boolean enabled = true;
}
