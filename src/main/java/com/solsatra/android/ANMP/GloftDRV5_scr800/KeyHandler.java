package com.solsatra.android.ANMP.GloftDRV5_scr800;

import android.view.KeyEvent;

/**
 * Maps menu (82) to game key -8 and back (4) to BaseScreen.backKeyCode, consuming both.
 */
class KeyHandler
  implements KeyListener
{
  final BaseScreen game;
  
  KeyHandler(BaseScreen paramBaseScreen)
  {
    game = paramBaseScreen;
  }
  
  @Override
  public boolean onKeyEvent(KeyEvent paramKeyEvent)
  {
    boolean bool1 = false;
    int i = paramKeyEvent.getKeyCode();
    if (i == 82)
    {
      bool1 = true;
      int j = paramKeyEvent.getAction();
      if (j == 0) {
        game.keyPressed(-8);
      } else if (j == 1) {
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
