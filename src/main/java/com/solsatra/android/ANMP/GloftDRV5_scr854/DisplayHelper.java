package com.solsatra.android.ANMP.GloftDRV5_scr854;

/**
 * Process-wide holder of the current CanvasBase (the J2ME Display).
 */
public class DisplayHelper
{
  public static boolean initialized = false;
  AppInfo activity;
  static CanvasBase mainLayout = null;
  private static DisplayHelper instance = null;
  
  public static DisplayHelper create(AppInfo activity)
  {
    if (instance == null) {
      instance = new DisplayHelper();
    }
    // Each call rebinds the singleton to the latest activity passed in.
    instance.activity = activity;
    return instance;
  }
  
  public static Runnable pendingRunnable = null;
  
  public void setCurrent(CanvasBase screen)
  {
    CanvasBase previous = mainLayout;
    if (screen != null)
    {
      // Assigned before the UI-thread switch runs, so getCurrent returns the new screen
      // immediately.
      mainLayout = screen;
      activity.runOnUiThread(new ViewUpdater(this));
    }
    // Runs even when the new screen is null. The context must be an AppInfo.
    if (previous != null) {
      ((AppInfo)AppConfig.getContext()).closeOptionsMenu();
    }
  }
  
  public CanvasBase getCurrent()
  {
    return mainLayout;
  }
}
