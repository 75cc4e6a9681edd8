package com.solsatra.android.ANMP.GloftDRV5_scr800;

/**
 * Process-wide holder of the current Screen.
 */
public class ScreenManager
{
  public static boolean initialized = false;
  AppHandler activity;
  static Screen currentScreen = null;
  private static ScreenManager instance = null;
  
  public static ScreenManager getInstance(AppHandler paramAppHandler)
  {
    if (instance == null) {
      instance = new ScreenManager();
    }
    // Each call rebinds the singleton to the latest activity passed in.
    instance.activity = paramAppHandler;
    return instance;
  }
  
  public static Runnable pendingRunnable = null;
  
  public void setScreen(Screen paramScreen)
  {
    Object localObject = currentScreen;
    if (paramScreen != null)
    {
      // Assigned before the UI-thread switch runs, so getScreen returns the new screen
      // immediately.
      currentScreen = paramScreen;
      activity.runOnUiThread(new ScreenSwitchRunnable(this));
    }
    // Runs even when the new screen is null. The context must be an AppHandler.
    if (localObject != null) {
      ((AppHandler)ResourceLoader.getContext()).closeOptionsMenu();
    }
  }
  
  public Screen getScreen()
  {
    return currentScreen;
  }
}
