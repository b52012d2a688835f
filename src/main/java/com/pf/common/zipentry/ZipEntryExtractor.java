package com.pf.common.zipentry;

import c.e.b.e.i_2;
import c.e.b.f.f_2;
import com.pf.common.io.IoUtils;
import com.pf.common.io.TransactionalFileOutputStream;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/** Utility to extract a ZipEntry from a ZipFile to a file. */
public final class ZipEntryExtractor {

    /**
     * Extracts an entry of the zip file to the destination.
     * <p/>
     * If the entry has a CRC32, the written file is checked against it when
     * the output is committed.
     *
     * @param zipFile input ZipFile
     * @param entryName zip entry name
     * @param destination the destination to copy the entry to.
     * @throws IOException if failed.
     */
    public static void extractEntry(ZipFile zipFile, String entryName, File destination) throws IOException {
        // Both start null so the finally block can close whatever was opened before a failure.
        TransactionalFileOutputStream output = null;
        UnzipEntryStream input = null;
        try {
            input = UnzipEntryStream.open(zipFile, entryName);
            output = new TransactionalFileOutputStream(destination);

            // NO_CRC32_ENTRY means the entry records no CRC; then the written file is not checked.
            final long crc32 = input.getCrc();

            // if entry has a valid crc, check the result file
            if (crc32 != UnzipEntryStream.NO_CRC32_ENTRY) {
                final long expectedCRC32 = crc32;
                // The listener has to be set before the commit below so that the check runs on
                // commit.
                output.setListener(new TransactionalFileOutputStream.OnCommitListener() {
                    @Override public void onCommit(File file) throws ZipException {
                        final int actualCRC32 = f_2.a(file, i_2.a()).b();
                        // Only the low 32 bits of the entry CRC are compared.
                        if (actualCRC32 != (int) expectedCRC32) {
                            throw new ZipException("CRC mismatch. The disk is bad.");
                        }
                    }
                });
            }

            IoUtils.copyStream(input, output, false);

            // commit to {@code destination}
            output.setTransactionSuccessful2();
        } finally {
            // A close failure on the input is ignored, but one from the output still propagates.
            IoUtils.closeQuietly(input);
            if (output != null) {
                output.close();
            }
        }
    }
}
