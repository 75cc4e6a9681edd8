/*
 * Turns Android key events into keyPressed and keyReleased calls on a CanvasBase, picking the
 * branch by key code and by whether the event is a down or an up; the returned flag tells the
 * caller whether the event was consumed.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

import android.view.KeyEvent;

/**
 * Hands menu (82) on as itself and back (4) as CanvasBase.backKeyCode, consuming both.
 */
class KeyHandler
{
  final CanvasBase game;
  
  KeyHandler(CanvasBase screen)
  {
    game = screen;
  }
  
  public boolean onKeyEvent(KeyEvent event)
  {
    // Stays false for any key other than menu or back, so the platform still handles those keys.
    boolean consumed = false;
    int keyCode = event.getKeyCode();
    if (keyCode == KeyEvent.KEYCODE_MENU)
    {
      consumed = true;
      int action = event.getAction();
      // Other actions, such as ACTION_MULTIPLE, are still consumed but reach no game method.
      if (action == KeyEvent.ACTION_DOWN) {
        game.keyPressed(keyCode);
      } else if (action == KeyEvent.ACTION_UP) {
        game.keyReleased(keyCode);
      }
    }
    else if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      consumed = true;
      int action = event.getAction();
      if (action == KeyEvent.ACTION_DOWN) {
        game.keyPressed(CanvasBase.backKeyCode);
      } else if (action == KeyEvent.ACTION_UP) {
        game.keyReleased(CanvasBase.backKeyCode);
      }
    }
    else if (CanvasBase.forwardKeys)
    {
      // Other keys reach the game only when forwardKeys is set, and are never consumed.
      consumed = false;
      int action = event.getAction();
      if (action == KeyEvent.ACTION_DOWN) {
        game.keyPressed(keyCode);
      } else if (action == KeyEvent.ACTION_UP) {
        game.keyReleased(keyCode);
      }
    }
    return consumed;
  }
}
