package com.solsatra.android.ANMP.GloftDRV5_scr854;

/**
 * J2ME Connector.open for the one kind of URL the game opens, the accelerometer's
 * (AccelerometerInfo): the connection is an AccelerometerListener.
 */
public final class SensorConnector
{
    public static EventTag open(String url)
    {
        return new AccelerometerListener(null);
    }
}
