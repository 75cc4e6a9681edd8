/*
 * Four three-int event hooks (start, stop, pause, resume) plus total and current getters.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

interface SoundCallback
{

    void onStart(int i, int j, int k);

    void onStop(int i, int j, int k);

    void onPause(int i, int j, int k);

    void onResume(int i, int j, int k);

    int getTotal();

    int getCurrent();
}
