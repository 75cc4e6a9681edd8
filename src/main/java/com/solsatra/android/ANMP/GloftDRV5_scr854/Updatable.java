/*
 * Declares one method, which implementers receive with an ActionListener, an array of
 * PointerEventListener, and a boolean.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

public abstract interface Updatable
{
  public abstract void setResultFromArray(ActionListener paramResultCallback, PointerEventListener[] paramArrayOfValueProvider, boolean paramBoolean);
}
