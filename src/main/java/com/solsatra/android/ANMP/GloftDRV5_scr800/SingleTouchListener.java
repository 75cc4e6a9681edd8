/*
 * Reports a single touch point to a BaseScreen as press, drag and release calls, scaling
 * coordinates by BaseScreen.scaleX and scaleY. It remembers the last point and raw action so
 * drawDebug can show them.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

import android.view.MotionEvent;

class SingleTouchListener
  implements TouchListener
{
  private float touchX;
  private float touchY;
  private int touchAction;
  final BaseScreen game;
  
  SingleTouchListener(BaseScreen paramBaseScreen)
  {
    game = paramBaseScreen;
    touchX = -1.0F;
    touchY = -1.0F;
    touchAction = -1;
  }
  
  /**
   * The marker colour depends on the last action. Before any touch, touchAction is -1, so the
   * current colour is kept and the marker is drawn at (-1, -1).
   */
  @Override
  public void drawDebug(Graphics paramGraphics)
  {
    switch (touchAction)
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
    paramGraphics.setClip((int)touchX - 11, (int)touchY - 11, 22, 22);
    paramGraphics.fillArc((int)touchX - 10, (int)touchY - 10, 20, 20, 0, 360);
    paramGraphics.setColor(0);
    paramGraphics.fillRect((int)touchX - 1, (int)touchY - 1, 2, 2);
    paramGraphics.setClip(0, 0, 101, 31);
    for (int n = 0; n < 30; n += 2) {
      paramGraphics.drawLine(0, n, 100, n);
    }
    paramGraphics.setColor(16777215);
    paramGraphics.drawString("TSX: " + touchX, 1, 1, 0);
    paramGraphics.drawString("TSY: " + touchY, 1, 15, 0);
    paramGraphics.setClip(i, j, k, m);
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent paramMotionEvent)
  {
    float f1 = paramMotionEvent.getX() * BaseScreen.scaleX;
    float f2 = paramMotionEvent.getY() * BaseScreen.scaleY;
    touchAction = paramMotionEvent.getAction();
    // The raw action is compared, so secondary-pointer actions with index bits set match no case
    // and are ignored.
    switch (touchAction)
    {
    case 0: 
      game.pointerPressed((int)f1, (int)f2);
      touchX = f1;
      touchY = f2;
      break;
    case 2: 
      touchX = f1;
      touchY = f2;
      game.pointerDragged((int)f1, (int)f2);
      break;
    case 1: 
    case 3: 
      // The release uses the position stored by the last down or move, not the up event's own
      // position.
      game.pointerReleased((int)touchX, (int)touchY);
    }
    return true;
  }
}
