package com.solsatra.android.ANMP.GloftDRV5_scr854;

import android.content.Context;
import android.hardware.SensorListener;
import android.hardware.SensorManager;

/**
 * Adapts the legacy SensorListener API into three named axis values.
 */
class AccelerometerListener
  implements SensorListener, ActionListener
{
  private Updatable callback;
  
  public AccelerometerListener(Updatable callback)
  {
    this.callback = callback;
  }
  
  /**
   * JSR-256 setDataListener: from now on the accelerometer's readings go to target. The buffer
   * size in value is not used; each reading is delivered at once.
   */
  @Override
  public void onAction(Updatable target, int value)
  {
    callback = target;
    ((SensorManager) AppConfig.getContext().getSystemService(Context.SENSOR_SERVICE)).registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
  }
  
  @Override
  public void onAccuracyChanged(int sensor, int accuracy) {}
  
  @Override
  public void onSensorChanged(int sensor, float[] values)
  {
    // Needs at least three values. A new array is made on every reading.
    PointerEventListener[] sensorValues = new PointerEventListener[] { new SensorAxis(values[0], "axis_x"), new SensorAxis(values[1], "axis_y"), new SensorAxis(values[2], "axis_z") };
    if (callback != null) {
      // No result callback is passed from here.
      callback.setResultFromArray(null, sensorValues, false);
    }
  }
}
