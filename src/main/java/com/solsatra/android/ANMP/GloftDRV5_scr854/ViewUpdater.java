/*
 * Runnable that swaps the host activity's content to the shared main layout's root view and
 * records that layout as active.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

class ViewUpdater
    implements Runnable
{

    final DisplayHelper host;

    ViewUpdater(DisplayHelper displayHelper)
    {
        host = displayHelper;
    }

    public void run()
    {
        host.activity.setContentView(DisplayHelper.mainLayout.root);
        host.activity.activeView = DisplayHelper.mainLayout;
    }
}
