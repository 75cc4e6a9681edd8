package com.solsatra.android.ANMP.GloftDRV5_scr854;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * A View that hands drawing, touch, key and focus events to its CanvasBase.
 */
public class GameView
  extends View
{
  private CanvasBase screen;
  
  public GameView(Context paramContext, CanvasBase paramScreen)
  {
    super(paramContext);
    screen = paramScreen;
  }
  
  /**
   * Not a View override; key events reach here only if a caller routes them.
   */
  public boolean onKeyEvent(KeyEvent paramKeyEvent)
  {
    return screen.onKeyEvent(paramKeyEvent);
  }
  
  @Override
  protected void onDraw(Canvas paramCanvas)
  {
    screen.onDraw(paramCanvas);
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent paramMotionEvent)
  {
    return screen.onTouchEvent(paramMotionEvent);
  }
  
  @Override
  public void onWindowFocusChanged(boolean paramBoolean)
  {
    screen.onWindowFocusChanged(paramBoolean);
  }
}
