package com.solsatra.android.ANMP.GloftDRV5_scr800;

import java.util.ArrayList;
import java.util.List;

public final class SensorLookup {
   private static List sensorList = new ArrayList();

   /**
    * Only "acceleration" yields a sensor, a new one per call; any other type returns null.
    */
   public static Sensor[] findSensors(String type) {
      if ("acceleration".equals(type)) {
         AccelerometerInfo accelerometer = new AccelerometerInfo();
         return new Sensor[]{accelerometer};
      } else {
         return null;
      }
   }
}
