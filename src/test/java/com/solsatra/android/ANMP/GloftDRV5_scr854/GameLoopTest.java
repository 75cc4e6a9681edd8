/*
 * Builds packs in memory with PackBytes and reads them back through GameLoop. One test serves a
 * pack with a stored section, an LZMA section and a string table, and decodes each. The other
 * saves an entry twice under one name and reads it back from the store.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

import static com.solsatra.android.ANMP.GloftDRV5_scr854.PackBytes.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GameLoopTest
{
    @Test
    public void readsAStoredAnLzmaAndAStringSection() throws Exception
    {
        byte[] stored = "stored".getBytes("UTF-8");
        byte[] plain = "a track, a track, a track and a car".getBytes("UTF-8");
        ByteArrayOutputStream lzma = new ByteArrayOutputStream();
        // Giving the uncompressed length lets the stream write that length into its header; flag
        // 127 on the section marks the payload as LZMA.
        try (LZMAOutputStream out = new LZMAOutputStream(lzma, new LZMA2Options(), plain.length)) {
            out.write(plain);
        }
        // A string table: count, end offsets, bytes.
        byte[] strings = concat(le(4, 2, 1, 3), "ABC".getBytes("UTF-8"));
        serve("t", pack(section(0, stored), section(127, lzma.toByteArray()), section(0, strings)));

        GameLoop.loadResource("/T");
        assertArrayEquals(stored, GameLoop.decodeSectionBytes(0));
        assertArrayEquals(plain, GameLoop.decodeSectionBytes(1));
        GameLoop.closeStream();
        GameLoop.loadSection("/T", 2);
        // The end offsets 1 and 3 split ABC: string 0 is bytes 0 to 1, A, and string 1 is bytes 1
        // to 3, BC.
        assertEquals("A", GameLoop.readString(0));
        assertEquals("BC", GameLoop.readString(1));
    }

    @Test
    public void aSavedEntryReadsBackFromItsStore() throws Exception
    {
        AppConfig.setContext(RuntimeEnvironment.getApplication());
        // Nothing has been saved under Drv5 yet, so the read gives null.
        assertNull(GameLoop.readPacked("Drv5"));
        GameLoop.writeEntry("Drv5", new byte[] {1, 2, 3});
        // The second save replaces record 1 instead of adding a record.
        GameLoop.writeEntry("Drv5", new byte[] {4, 5});
        assertArrayEquals(new byte[] {4, 5}, GameLoop.readPacked("Drv5"));
        assertEquals(1, DisplayFactory.openStore("Drv5", true).getSize());
    }
}
