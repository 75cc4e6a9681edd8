/*
 * Interface for handlers that take a raw Android key event and report whether it was consumed.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

import android.view.KeyEvent;

abstract interface KeyListener
{
  public abstract boolean onKeyEvent(KeyEvent paramKeyEvent);
}
