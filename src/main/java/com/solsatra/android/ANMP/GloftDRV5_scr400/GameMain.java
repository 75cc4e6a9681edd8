/*
 * The first onStart records this object as the static instance. The static scene is built and
 * initialised once, then started on every onStart and stopped on onStop.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public class GameMain extends GameState {
    static GameMain instance;
    private boolean initialized;
    static GameScene scene = null;

    private void setInstance() {
        instance = this;
    }

    @Override
    public void onStart() {
        if (!initialized) {
            initialized = true;
            setInstance();
        }
        if (scene == null) {
            scene = new GameScene(this, AdHandler.getInstance(this));
            scene.init();
        }
        scene.start();
    }

    @Override
    public void onStop() {
        scene.stop();
    }
}
