/*
 * Callback receiving an int status along with the SensorCallback that produced it.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

public interface ResultCallback extends BaseListener {
    void onResult(SensorCallback source, int status);
}
