package com.solsatra.android.ANMP.GloftDRV5_scr854;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
public class AssetsTest
{
    @Test
    public void theFirstStartSendsTheTrackingRequestAndTheStoredAnswerKeepsTheNextStartFromSendingIt() throws Exception
    {
        StartRunner.describeSounds();
        // A local stand-in for the ad server, named by the adUrl property, counts requests and
        // answers 200, which stores the tracking flag.
        AtomicInteger requests = new AtomicInteger();
        AtomicReference<String> query = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            query.set(exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("adUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/?game=#GAME#&udid=#ID#&line_number=#LINE_NUMBER#");
        // A line number as phones give it: its plus must reach the server as a plus.
        Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15550001");
        try {
            StartTest.Process first = new StartTest.Process();
            for (int i = 0; i < 450 && !first.trackingStored(); i++) {
                first.frames(1);
            }
            assertEquals(1, requests.get());
            assertTrue(query.get(), URLDecoder.decode(query.get(), "UTF-8").endsWith("&line_number=+15550001"));
            first.stop();
            // The next start finds the flag and has sent nothing by the end of its boot.
            StartTest.Process second = new StartTest.Process();
            second.waitWhileOn(1, 2);
            assertEquals(1, requests.get());
            second.stop();
        } finally {
            System.clearProperty("adUrl");
            server.stop(0);
        }
    }
}
