/*
 * Wraps a ParcelFileDescriptor so its file offset can be reset: rewind seeks the descriptor to
 * byte 0 with lseek and returns the same descriptor.
 */
package com.bumptech.glide.load.data;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.IOException;

final class ParcelFileDescriptorRewinder$InternalRewinder
{

    private ParcelFileDescriptor a;

    ParcelFileDescriptorRewinder$InternalRewinder(ParcelFileDescriptor a)
    {
        this.a = a;
    }

    ParcelFileDescriptor rewind()
        throws IOException
    {
        try
        {
            Os.lseek(a.getFileDescriptor(), 0L, OsConstants.SEEK_SET);
        }
        catch (ErrnoException e)
        {
            // The errno failure is kept as the cause, so callers handle only IOException.
            throw new IOException(e);
        }
        return a;
    }
}
