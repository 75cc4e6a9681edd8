package com.solsatra.android.ANMP.GloftDRV5_scr854;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.telephony.TelephonyManager;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest
{
    @Test
    public void theTrackingTaskStoresTheFlagThatTheServerGrants() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        AppConfig.setContext(app);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // fillTemplate needs every device detail, and Robolectric's phone has no id.
        Shadows.shadowOf(phone).setDeviceId("1");
        Assets.init(null, phone);
        assertTrue(Assets.saveTrackingFlag(false));
        assertFalse(Assets.isTrackingEnabled());

        // A local stand-in for the ad server answers 200, which turns tracking on.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Assets.adUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/?game=#GAME#&device=#DEVICE#";
            new SensorFactory().run();
        } finally {
            server.stop(0);
        }
        assertTrue(Assets.isTrackingEnabled());
    }
}
