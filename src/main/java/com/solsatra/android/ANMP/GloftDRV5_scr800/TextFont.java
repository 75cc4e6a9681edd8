/*
 * Describes a text font as three small codes and turns them into settings on an Android Paint. A
 * static table of eight typefaces, chosen by monospace and bold/italic bits, is built once. Each
 * instance measures its height and baseline through the shared paint when it is made. create
 * checks the codes and hands back one shared default for all-zero input.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

import android.graphics.Paint;
import android.graphics.Typeface;

public class TextFont
{
  /**
   * Text sizes picked by sizeIndex >> 3: 0 gives 14, 8 gives 11, 16 gives 18.
   */
  private static float[] fontSizes = new float[] { (14), (11), (18) };
  private byte size;
  private byte style;
  private byte sizeIndex;
  private static TextFont sharedInstance = null;
  private static Typeface[] typefaces = new Typeface[8];
  private static byte[] styleFlags = new byte[8];
  private byte height;
  private byte baseline;
  static Paint paint;
  
  /**
   * Table index: bit 2 selects the monospace family and bits 0-1 are the Typeface style. For
   * example, index 5 is bold monospace.
   */
  static
  {
    // styleFlags keeps the bold/italic bits the typeface could not provide natively
    String str; for (int i = 0; i < 8; i++)
    {
      str = null;
      if ((i & 0x4) != 0) {
        str = "monospace";
      }
      typefaces[i] = Typeface.create(str, i & 0x3);
      styleFlags[i] = ((byte)(i & 0x3 & ~typefaces[i].getStyle()));
    }
    paint = new Paint();
    paint.setAntiAlias(true);
  }
  
  /**
   * The shared static paint is reconfigured for this font and then measured. The lock keeps
   * another thread from changing it between the two steps.
   */
  private TextFont(int paramInt1, int paramInt2, int paramInt3)
  {
    size = ((byte)paramInt1);
    style = ((byte)paramInt2);
    sizeIndex = ((byte)paramInt3);
    synchronized (paint)
    {
      Paint localPaint = getPaint();
      int i = Math.round(localPaint.ascent());
      height = ((byte)(Math.round(localPaint.descent()) - i));
      baseline = ((byte)-i);
    }
  }
  
  /**
   * Only face 0, 32 or 64, style 0, 1, 2 or 4, and size 0, 8 or 16 are accepted. Anything else
   * throws IllegalArgumentException.
   */
  public static TextFont create(int paramInt1, int paramInt2, int paramInt3)
  {
    switch (paramInt1)
    {
    case 32: 
    case 64: 
    case 0: 
      break;
    default: 
      throw new IllegalArgumentException();
    }
    switch (paramInt2)
    {
    case 1: 
    case 2: 
    case 0: 
    case 4: 
      break;
    default: 
      throw new IllegalArgumentException();
    }
    switch (paramInt3)
    {
    case 16: 
    case 0: 
    case 8: 
      break;
    default: 
      throw new IllegalArgumentException();
    }
    if ((paramInt1 == 0) && (paramInt2 == 0) && (paramInt3 == 0)) {
      return getSharedInstance();
    }
    return new TextFont(paramInt1, paramInt2, paramInt3);
  }
  
  public static TextFont getDefault()
  {
    return getSharedInstance();
  }
  
  private static TextFont getSharedInstance()
  {
    if (sharedInstance == null) {
      sharedInstance = new TextFont(0, 0, 0);
    }
    return sharedInstance;
  }
  
  private Paint getPaint()
  {
    return applyTo(paint);
  }
  
  public Paint applyTo(Paint paramPaint)
  {
    // Only face bit 0x20 counts, shifted to 4 to pick monospace, so face 64 gives the default
    // family. Style 4 masks to plain. For example, face 32 with style 1 gives index 5.
    byte b = (byte)((size & 0x20) >> 3 | style & 0x3);
    int i = styleFlags[b];
    paramPaint.setTypeface(typefaces[b]);
    paramPaint.setTextSize(fontSizes[(sizeIndex >> 3)]);
    // Bold or italic that the typeface lacks is simulated with fake bold and a 0.25 skew.
    paramPaint.setFakeBoldText((i & 0x1) != 0);
    paramPaint.setTextSkewX((i & 0x2) == 0 ? 0.0F : 0.25F);
    return paramPaint;
  }
  
  public int getHeight()
  {
    return height;
  }
}
