/*
 * Converts Android multi-touch events into the single-point pointerPressed, pointerDragged and
 * pointerReleased calls of a BaseScreen. Coordinates are scaled by BaseScreen.scaleX and scaleY.
 * Each game call is preceded by notifyPointer, which passes the pointer id through a reflected
 * method so the game can tell which finger the next call belongs to. Three arrays indexed by
 * pointer id keep each finger's last position and state. They are created on the first touch and
 * are used both for releases and by drawDebug.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

import android.view.MotionEvent;

import java.lang.reflect.Method;

class MultiTouchListener
  implements TouchListener
{
  private float[] touchX;
  private float[] touchY;
  /**
   * Per-pointer state: 0 pressed, 1 released, 2 dragged. It is indexed by pointer id; ids from
   * BaseScreen.maxPointers up are ignored.
   */
  private int[] touchState;
  final BaseScreen game;
  /**
   * Method invoked on game with one Integer argument, the pointer id; set at construction.
   */
  Method callback;
  
  public MultiTouchListener(BaseScreen paramBaseScreen, Method paramMethod)
  {
    game = paramBaseScreen;
    callback = paramMethod;
  }
  
  /**
   * Draws a marker only for pointer 0, with its colour chosen by its state. It also draws a
   * striped box with the raw coordinates. The caller's clip is saved first and restored at the
   * end.
   */
  @Override
  public void drawDebug(Graphics paramGraphics)
  {
    if (touchX != null)
    {
      switch (touchState[0])
      {
      case 0: 
        paramGraphics.setColor(255);
        break;
      case 1: 
        paramGraphics.setColor(16711680);
        break;
      case 2: 
        paramGraphics.setColor(65280);
      }
      int i = paramGraphics.getClipX();
      int j = paramGraphics.getClipY();
      int k = paramGraphics.getClipWidth();
      int m = paramGraphics.getClipHeight();
      paramGraphics.setClip((int)touchX[0] - 11, (int)touchY[0] - 11, 22, 22);
      paramGraphics.fillArc((int)touchX[0] - 10, (int)touchY[0] - 10, 20, 20, 0, 360);
      paramGraphics.setColor(0);
      paramGraphics.fillRect((int)touchX[0] - 1, (int)touchY[0] - 1, 2, 2);
      paramGraphics.setClip(0, 0, 101, 31);
      for (int n = 0; n < 30; n += 2) {
        paramGraphics.drawLine(0, n, 100, n);
      }
      paramGraphics.setColor(16777215);
      paramGraphics.drawString("TSX: " + touchX[0], 1, 1, 0);
      paramGraphics.drawString("TSY: " + touchY[0], 1, 15, 0);
      paramGraphics.setClip(i, j, k, m);
    }
  }
  
  /**
   * Any exception from the reflected call is swallowed, so a bad or null method only loses the id
   * hint. The game call that follows still happens.
   */
  public void notifyPointer(int paramInt)
  {
    try
    {
      callback.invoke(game, new Integer(paramInt));
    }
    catch (Exception localException) {}
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent paramMotionEvent)
  {
    float f3;
    float f4;
    // Arrays are allocated lazily on the first event, so drawDebug draws nothing before any touch.
    // Every slot starts released at (-1, -1).
    if (touchX == null)
    {
      touchX = new float[BaseScreen.maxPointers];
      touchY = new float[BaseScreen.maxPointers];
      touchState = new int[BaseScreen.maxPointers];
      for (int i = 0; i < BaseScreen.maxPointers; i++)
      {
        touchX[i] = -1.0F;
        touchY[i] = -1.0F;
        touchState[i] = 1;
      }
    }
    int i = paramMotionEvent.getAction();
    // the pointer index is stored in bits 8-15 of the action
    int j = (i & 0xFF00) >> 8;
    int k = paramMotionEvent.getPointerId(j);
    int m = paramMotionEvent.getPointerCount();
    // The position belongs to the pointer that caused the event, found through index j. It is not
    // necessarily pointer 0.
    float f1 = paramMotionEvent.getX(j) * BaseScreen.scaleX;
    float f2 = paramMotionEvent.getY(j) * BaseScreen.scaleY;
    // Masked action: 0 down, 1 up, 2 move, 3 cancel (handled as up), 5 pointer down, 6 pointer
    // up. For example, action 0x0105 means pointer index 1 going down.
    switch (i & 0xFF)
    {
    // A secondary finger goes down and is reported as a press. Every other finger still on screen
    // is reported as a drag at its current position, so the game keeps each of them current.
    case 5: 
      if (k < BaseScreen.maxPointers)
      {
        notifyPointer(k);
        game.pointerPressed((int)f1, (int)f2);
        touchX[k] = f1;
        touchY[k] = f2;
        touchState[k] = 0;
      }
      for (int n = 0; n < m; n++) {
        if (n != j && paramMotionEvent.getPointerId(n) < BaseScreen.maxPointers)
        {
          int i1 = paramMotionEvent.getPointerId(n);
          f3 = paramMotionEvent.getX(n) * BaseScreen.scaleX;
          f4 = paramMotionEvent.getY(n) * BaseScreen.scaleY;
          notifyPointer(i1);
          game.pointerDragged((int)f3, (int)f4);
          touchX[i1] = f3;
          touchY[i1] = f4;
          touchState[i1] = 2;
        }
      }
      break;
    // A secondary finger lifts, for example action 0x0106 with pointer id 1. That finger is
    // released at its last stored position, not at the event's position, and the remaining fingers
    // are re-sent as drags.
    case 6: 
      if (k < BaseScreen.maxPointers)
      {
        notifyPointer(k);
        game.pointerReleased((int)touchX[k], (int)touchY[k]);
        touchState[k] = 1;
      }
      for (int n = 0; n < m; n++) {
        if (n != j && paramMotionEvent.getPointerId(n) < BaseScreen.maxPointers)
        {
          int i2 = paramMotionEvent.getPointerId(n);
          f3 = paramMotionEvent.getX(n) * BaseScreen.scaleX;
          f4 = paramMotionEvent.getY(n) * BaseScreen.scaleY;
          notifyPointer(i2);
          game.pointerDragged((int)f3, (int)f4);
          touchX[i2] = f3;
          touchY[i2] = f4;
          touchState[i2] = 2;
        }
      }
      break;
    // First finger down, with the pointer index always 0. Any extra pointers already in the event
    // are reported as presses too, not drags.
    case 0: 
      if (k < BaseScreen.maxPointers)
      {
        notifyPointer(k);
        game.pointerPressed((int)f1, (int)f2);
        touchX[k] = f1;
        touchY[k] = f2;
        touchState[k] = 0;
      }
      if (m > 1) {
        for (int n = 0; n < m; n++) {
          if (n != j && paramMotionEvent.getPointerId(n) < BaseScreen.maxPointers)
          {
            int i3 = paramMotionEvent.getPointerId(n);
            f3 = paramMotionEvent.getX(n) * BaseScreen.scaleX;
            f4 = paramMotionEvent.getY(n) * BaseScreen.scaleY;
            notifyPointer(i3);
            game.pointerPressed((int)f3, (int)f4);
            touchX[i3] = f3;
            touchY[i3] = f4;
            touchState[i3] = 0;
          }
        }
      }
      break;
    case 1: 
    case 3: 
      // Every other tracked pointer not yet released is also released here. This loop goes over
      // ids in touchState rather than over the event's pointers, so no finger is left pressed
      // after the gesture ends.
      if (k < BaseScreen.maxPointers)
      {
        notifyPointer(k);
        game.pointerReleased((int)touchX[k], (int)touchY[k]);
        touchState[k] = 1;
      }
      if (m > 1) {
        for (int n = 0; n < BaseScreen.maxPointers; n++) {
          if ((n != k) && (touchState[n] != 1))
          {
            notifyPointer(n);
            game.pointerReleased((int)touchX[n], (int)touchY[n]);
            touchState[n] = 1;
          }
        }
      }
      break;
    // On a move, every finger present in the event gets a drag with its new scaled position.
    case 2: 
      if (k < BaseScreen.maxPointers)
      {
        notifyPointer(k);
        game.pointerDragged((int)f1, (int)f2);
        touchX[k] = f1;
        touchY[k] = f2;
        touchState[k] = 2;
      }
      if (m > 1) {
        for (int n = 0; n < m; n++) {
          if (n != j && paramMotionEvent.getPointerId(n) < BaseScreen.maxPointers)
          {
            int i4 = paramMotionEvent.getPointerId(n);
            f3 = paramMotionEvent.getX(n) * BaseScreen.scaleX;
            f4 = paramMotionEvent.getY(n) * BaseScreen.scaleY;
            notifyPointer(i4);
            game.pointerDragged((int)f3, (int)f4);
            touchX[i4] = f3;
            touchY[i4] = f4;
            touchState[i4] = 2;
          }
        }
      }
      break;
    }
    return true;
  }
}
