/*
 * Marker interface with no methods; ActionListener extends it to share this type.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

public interface EventTag
{
}
