/*
 * Routes drawing, touch, key and focus events from a View to its CanvasBase. The touch and key
 * handlers return CanvasBase's result, so it decides whether an event is consumed.
 */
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
  
  public GameView(Context context, CanvasBase screen)
  {
    super(context);
    this.screen = screen;
  }
  
  /**
   * This is not a View override, so the framework never calls it. The owner must pass key events
   * here itself.
   */
  public boolean onKeyEvent(KeyEvent event)
  {
    return screen.onKeyEvent(event);
  }
  
  @Override
  protected void onDraw(Canvas canvas)
  {
    screen.onDraw(canvas);
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    return screen.onTouchEvent(event);
  }
  
  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus)
  {
    screen.onWindowFocusChanged(hasWindowFocus);
  }
}
