/*
 * Callback taking a canvas configuration and a screen when an action fires.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

public abstract interface ActionCallback
{
  public abstract void onAction(CanvasConfig paramCanvasConfig, Screen paramScreen);
}
