package com.solsatra.android.ANMP.GloftDRV5_scr854;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorConnectorTest
{
    @Test
    public void aTiltReachesTheDataListenerAsAxisValues()
    {
        AppConfig.setContext(RuntimeEnvironment.getApplication());
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService("sensor");
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(manager).addSensor(accelerometer);
        int[][] axes = new int[3][];

        // As the game's constructor joins them (GameScreen.2.java:567-582)
        UrlSource[] urls = SensorRegistry.findSensors("acceleration");
        ActionListener connection = (ActionListener) SensorConnector.open(urls[0].getUrl());
        connection.onAction((source, data, lost) -> {
            for (int i = 0; i < 3; i++) {
                axes[i] = data[i].getPoints();
            }
        }, 10);
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(accelerometer).setTimestamp(1).setValues(new float[] {-3.7f, 9.8f, 0.5f}).build());

        // The legacy sensor API that the connection uses gives each axis the opposite sign.
        assertArrayEquals(new int[][] {{3}, {-9}, {0}}, axes);
    }
}
