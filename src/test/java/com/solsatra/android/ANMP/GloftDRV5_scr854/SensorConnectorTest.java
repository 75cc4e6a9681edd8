package com.solsatra.android.ANMP.GloftDRV5_scr854;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorConnectorTest
{
    @Test
    public void aTiltReachesTheGameAsTheSteeringValue()
    {
        StartRunner.giveDeviceId();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).create().get();
        SensorManager manager = (SensorManager) activity.getSystemService("sensor");
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(manager).addSensor(accelerometer);
        // The constructor joins the game to the accelerometer (GameScreen.java:1242-1258).
        new GameScreen(activity, DisplayHelper.create(activity));
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(accelerometer).setTimestamp(1).setValues(new float[] {-3.7f, 9.8f, 0.5f}).build());

        // The legacy sensor API gives the x axis the opposite sign, and SensorAxis truncates:
        // a positive value, which Racer.shouldSpeedUp reads as a press.
        assertEquals(3, GameScreen.resultValue);
    }
}
