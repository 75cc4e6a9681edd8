/*
 * Holds one named sensor reading and gives it back as a one-element int array of that reading.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

public class SensorAxis
  implements PointerEventListener
{
  private double value;
  private String name;
  
  public SensorAxis(float value, String name)
  {
    this.value = value;
    this.name = name;
  }
  
  @Override
  public int[] getPoints()
  {
    // Truncates toward zero: 9.81 gives 9 and -0.7 gives 0.
    return new int[] { (int)value };
  }
}
