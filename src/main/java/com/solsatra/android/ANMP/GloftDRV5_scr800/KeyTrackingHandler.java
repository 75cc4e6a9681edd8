/*
 * Turns Android key events into press and release calls on a BaseScreen. Menu and back are always
 * consumed and mapped to game codes. Other keys reach the game only when BaseScreen.forwardKeys is
 * set, and they are still reported as not consumed.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

import android.view.KeyEvent;

class KeyTrackingHandler
  implements KeyListener
{
  final BaseScreen game;
  
  KeyTrackingHandler(BaseScreen paramBaseScreen)
  {
    game = paramBaseScreen;
  }
  
  @Override
  public boolean onKeyEvent(KeyEvent paramKeyEvent)
  {
    boolean bool1 = false;
    int i = paramKeyEvent.getKeyCode();
    // Code 82 is KEYCODE_MENU and 4 is KEYCODE_BACK. Action 0 is down and 1 is up. Other actions,
    // such as multiple-repeat, are consumed without any call.
    if (i == 82)
    {
      bool1 = true;
      int j = paramKeyEvent.getAction();
      if (j == 0)
      {
        paramKeyEvent.startTracking();
        game.keyPressed(-8);
      }
      else if (j == 1)
      {
        game.keyReleased(-8);
      }
    }
    else if (i == 4)
    {
      bool1 = true;
      int k = paramKeyEvent.getAction();
      if (k == 0) {
        game.keyPressed(BaseScreen.backKeyCode);
      } else if (k == 1) {
        game.keyReleased(BaseScreen.backKeyCode);
      }
    }
    else if (BaseScreen.forwardKeys)
    {
      // Returning false here lets the system also handle the forwarded key after the game has seen
      // it.
      bool1 = false;
      int m = paramKeyEvent.getAction();
      if (m == 0) {
        game.keyPressed(i);
      } else if (m == 1) {
        game.keyReleased(i);
      }
    }
    return bool1;
  }
}
