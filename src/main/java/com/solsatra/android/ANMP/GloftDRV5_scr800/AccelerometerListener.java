package com.solsatra.android.ANMP.GloftDRV5_scr800;

import android.hardware.SensorListener;

/**
 * Adapts the legacy SensorListener API into three named axis values.
 */
class AccelerometerListener
  implements SensorListener
{
  private SensorCallback callback;
  
  public AccelerometerListener(SensorCallback paramSensorCallback)
  {
    callback = paramSensorCallback;
  }
  
  @Override
  public void onAccuracyChanged(int param1, int param2) {}
  
  @Override
  public void onSensorChanged(int paramInt, float[] paramArrayOfFloat)
  {
    // Needs at least three values. A new array replaces AppInfo.sensorValues on every reading.
    AppInfo.sensorValues = new ValueProvider[] { new SensorAxis(paramArrayOfFloat[0], "axis_x"), new SensorAxis(paramArrayOfFloat[1], "axis_y"), new SensorAxis(paramArrayOfFloat[2], "axis_z") };
    if (callback != null) {
      // No result callback is passed from here.
      callback.onSensorData(null, AppInfo.sensorValues, false);
    }
  }
}
