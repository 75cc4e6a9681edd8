package com.solsatra.android.ANMP.GloftDRV5_scr800;

/**
 * Receives a batch of sensor axis values, a result callback and a flag.
 */
public abstract interface SensorCallback
{
  public abstract void onSensorData(ResultCallback paramResultCallback, ValueProvider[] paramArrayOfValueProvider, boolean paramBoolean);
}
