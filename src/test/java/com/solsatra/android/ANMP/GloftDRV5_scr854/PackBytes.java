package com.solsatra.android.ANMP.GloftDRV5_scr854;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import org.robolectric.RuntimeEnvironment;

/** Packs as ../shared/DATA.md section 1 gives them, built in a test and served to AppConfig. */
final class PackBytes
{
    /** Little-endian bytes: each value in the given number of bytes. */
    static byte[] le(int bytes, int... values)
    {
        byte[] out = new byte[bytes * values.length];
        for (int i = 0; i < out.length; i++)
            out[i] = (byte) (values[i / bytes] >> 8 * (i % bytes));
        return out;
    }

    static byte[] concat(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /** One block: section count, block count 1, first index 0, absolute offsets, then the sections. */
    static byte[] pack(byte[]... sections)
    {
        int[] offsets = new int[sections.length + 1];
        offsets[0] = 6 + 4 * offsets.length;
        for (int i = 0; i < sections.length; i++)
            offsets[i + 1] = offsets[i] + sections[i].length;
        return concat(le(2, sections.length, 1, 0), le(4, offsets), concat(sections));
    }

    /** A section: its flag byte (127 and up: LZMA), then the payload. */
    static byte[] section(int flag, byte[] payload)
    {
        return concat(new byte[] {(byte) flag}, payload);
    }

    /** AppConfig finds pack "/name" as the drawable "scr854/res_name", which answers these bytes. */
    static void serve(final String name, final byte[] pack)
    {
        final Context app = RuntimeEnvironment.getApplication();
        final Resources real = app.getResources();
        AppConfig.resourcePrefix = "/scr854";
        AppConfig.setContext(new ContextWrapper(app) {
            @Override
            public Resources getResources()
            {
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public int getIdentifier(String resource, String type, String packageName)
                    {
                        return resource.equals("scr854/res_" + name) ? 1 : 0;
                    }

                    @Override
                    public InputStream openRawResource(int id)
                    {
                        return new ByteArrayInputStream(pack);
                    }
                };
            }
        });
    }
}
