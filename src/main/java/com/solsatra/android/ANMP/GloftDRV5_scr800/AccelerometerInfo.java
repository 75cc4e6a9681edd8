package com.solsatra.android.ANMP.GloftDRV5_scr800;

public class AccelerometerInfo
  implements Sensor
{
  @Override
  public String getUrl()
  {
    // Fixed identifier for the acceleration sensor, the same on every call.
    return "android://sensorinfo_JSR256_acceleration";
  }
}
