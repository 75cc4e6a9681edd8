package com.solsatra.android.ANMP.GloftDRV5_scr854;

import android.view.KeyEvent;

/**
 * Hands menu (82) on as itself and back (4) as CanvasBase.backKeyCode, consuming both.
 */
class KeyHandler
{
  final CanvasBase game;
  
  KeyHandler(CanvasBase paramBaseScreen)
  {
    game = paramBaseScreen;
  }
  
  public boolean onKeyEvent(KeyEvent paramKeyEvent)
  {
    boolean bool1 = false;
    int i = paramKeyEvent.getKeyCode();
    if (i == 82)
    {
      bool1 = true;
      int j = paramKeyEvent.getAction();
      if (j == 0) {
        game.keyPressed(i);
      } else if (j == 1) {
        game.keyReleased(i);
      }
    }
    else if (i == 4)
    {
      bool1 = true;
      int k = paramKeyEvent.getAction();
      if (k == 0) {
        game.keyPressed(CanvasBase.backKeyCode);
      } else if (k == 1) {
        game.keyReleased(CanvasBase.backKeyCode);
      }
    }
    else if (CanvasBase.forwardKeys)
    {
      // Other keys reach the game only when forwardKeys is set, and are never consumed.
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
