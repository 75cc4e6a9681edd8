/*
 * Supplies a fixed URL string naming the accelerometer acceleration sensor.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

public class AccelerometerInfo
  implements UrlSource
{
  @Override
  public String getUrl()
  {
    return "android://sensorinfo_JSR256_acceleration";
  }
}
