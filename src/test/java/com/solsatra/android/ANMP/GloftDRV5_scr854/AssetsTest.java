package com.solsatra.android.ANMP.GloftDRV5_scr854;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("adUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/?game=#GAME#&udid=#ID#");
        try {
            StartTest.Process first = new StartTest.Process();
            for (int i = 0; i < 450 && !first.trackingStored(); i++) {
                first.frames(1);
            }
            assertEquals(1, requests.get());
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
