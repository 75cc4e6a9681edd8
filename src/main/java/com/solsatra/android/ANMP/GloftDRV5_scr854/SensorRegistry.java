/*
 * Looks up sensors by type string. Only "acceleration" is recognised, returning a new one-element
 * array with a fresh AccelerometerInfo.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

import java.util.ArrayList;
import java.util.List;

public final class SensorRegistry {
   private static List sensorList = new ArrayList();

   public static UrlSource[] findSensors(String type) {
      if ("acceleration".equals(type)) {
         AccelerometerInfo accelerometer = new AccelerometerInfo();
         return new UrlSource[]{accelerometer};
      } else {
         // Any other type, including null, yields null rather than an empty array.
         return null;
      }
   }
}
