/*
 * Callback that receives an Updatable target and an int value for an action.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

public interface ActionListener extends EventTag
{
    void onAction(final Updatable target, final int value);
}
