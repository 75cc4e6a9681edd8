/*
 * Points AppConfig at the application and the screen prefix, then checks that a known pack name
 * opens with the expected first two bytes and that an unknown name gives null.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest
{
    @Test
    public void findsAPackUnderTheScreenPrefixAndNothingElse() throws Exception
    {
        AppConfig.setContext(RuntimeEnvironment.getApplication());
        // With this prefix the name /0 is looked up as the drawable scr854/res_0.
        AppConfig.resourcePrefix = "/scr854";
        try (InputStream in = AppConfig.getResourceAsStream("/0")) {
            byte[] head = new byte[2];
            in.read(head);
            assertArrayEquals(new byte[] {1, 11}, head);
        }
        assertNull(AppConfig.getResourceAsStream("/no-such-pack"));
    }
}
