/*
 * Keeps each record of a named store in its own file in the app's files folder, named after the
 * store plus "." plus the record id. The record count comes from checking ids 1, 2, 3 and so on
 * until a file is missing, and an append writes at count plus one. Any I/O failure is raised as
 * GameException. Opening a store creates nothing on disk.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A record store (J2ME RecordStore): record n of store "name" is the file "name.n" in the app's
 * files folder, so record ids start at 1 and the records outlive the store object.
 */
public class DisplayFactory
{
    private final String name;

    private DisplayFactory(final String name)
    {
        this.name = name;
    }

    static DisplayFactory openStore(final String name, final boolean create)
    {
        return new DisplayFactory(name);
    }

    private File recordFile(final int id)
    {
        return new File(AppConfig.getContext().getFilesDir(), name + "." + id);
    }

    // The number of records
    int getSize()
    {
        int count = 0;
        // Counting stops at the first missing file, so with files 1, 2 and 4 the size is 2 and the
        // next append takes id 3.
        while (recordFile(count + 1).exists())
            count++;
        return count;
    }

    void writeRecord(final int id, final byte[] data, final int offset, final int length) throws GameException
    {
        try
        {
            // Opening the stream empties any existing file, so a write replaces the whole record.
            final FileOutputStream out = new FileOutputStream(recordFile(id));
            try
            {
                out.write(data, offset, length);
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            throw new GameException();
        }
    }

    int appendRecord(final byte[] data, final int offset, final int length) throws GameException
    {
        final int id = getSize() + 1;
        writeRecord(id, data, offset, length);
        return id;
    }

    byte[] readRecord(final int id) throws GameException
    {
        try
        {
            final File file = recordFile(id);
            // A missing file has length 0, and opening it then fails, which surfaces as
            // GameException.
            final byte[] data = new byte[(int) file.length()];
            final DataInputStream in = new DataInputStream(new FileInputStream(file));
            try
            {
                in.readFully(data);
            }
            finally
            {
                in.close();
            }
            return data;
        }
        catch (IOException e)
        {
            throw new GameException();
        }
    }

    void close()
    {
    }
}
