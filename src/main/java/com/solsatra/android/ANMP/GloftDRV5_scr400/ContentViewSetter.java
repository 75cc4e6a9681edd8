/*
 * Task that shows the shared AdHandler canvas: it sets the owner activity's content view to it and
 * records it as the current canvas.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

class ContentViewSetter implements Runnable
{
    final AdHandler owner;
    
    ContentViewSetter(final AdHandler owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        this.owner.activity.setContentView(AdHandler.canvas.contentView);
        this.owner.activity.currentCanvas = AdHandler.canvas;
    }
}
