/*
 * Wraps a zip entry's input stream so bytes pass through unchanged. When the entry records a
 * CRC-32, a running checksum is compared with it once a read reports end of stream, and a mismatch
 * throws ZipException. The open factories choose between this plain wrapper and a nested subclass
 * that also closes the ZipFile when the stream is closed.
 */
package com.pf.common.zipentry;

import com.google.common.base.Preconditions;
import app.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/** Reads a zip entry */
public class UnzipEntryStream extends InputStream {
    /** Zip entry does not have a CRC32. */
    public static final long NO_CRC32_ENTRY = -1;

    protected InputStream stream;
    private final long crc;
    private final String entryName;

    /**
     * Throws ZipException if the entry is missing. The stream is wrapped in a CheckedInputStream
     * only when the CRC is known, which is what lets verifyCrc cast it without a type check.
     */
    private UnzipEntryStream(ZipFile zipFile, String entryName) throws IOException {
        final ZipEntry entry = zipFile.getEntry(entryName);
        if (entry == null) {
            throw new ZipException(entryName + " entry does not exist.");
        }

        InputStream stream = zipFile.getInputStream(entry);
        stream = Preconditions.checkNotNull(stream, "FATAL: zip.getInputStream(entry) == null.");
        this.entryName = entryName;
        this.crc = entry.getCrc();
        this.stream = crc != NO_CRC32_ENTRY ? new CheckedInputStream(stream, new CRC32()) : stream;
    }

    /** Open an entry for reading */
    public static UnzipEntryStream open(ZipFile zipFile, String entryName) throws IOException {
        return open(zipFile, entryName, false /* chaining */);
    }

    /** Return an unzip entry stream. */
    @SuppressWarnings("WeakerAccess")
    public static UnzipEntryStream open(ZipFile zipFile, String entryName, boolean chaining) throws IOException {
        // With chaining the returned stream owns the ZipFile and closes it along with itself;
        // otherwise the caller keeps ownership of the ZipFile.
        return chaining ? new OwningUnzipEntryStream(zipFile, entryName) : new UnzipEntryStream(zipFile, entryName);
    }

    /** Throws if the end of the stream has bad CRC. */
    private int verifyCrc(int streamResult) throws ZipException {
        // Only a negative result (end of stream) means the checksum now covers the whole entry.
        // Example: a read returning 512 skips the check, and the later read returning -1 compares
        // the two values.
        if (streamResult < 0 && crc != NO_CRC32_ENTRY) {
            final long expected = crc;
            final long actual = ((CheckedInputStream) this.stream).getChecksum().getValue();

            if (expected != actual) {
                throw new ZipException("CRC mismatch. " + this);
            }
        }
        return streamResult;
    }

    public long getCrc() {
        return crc;
    }

    private static class OwningUnzipEntryStream extends UnzipEntryStream {
        private final ZipFile zipFile;

        private OwningUnzipEntryStream(ZipFile zipFile, String entryName) throws IOException {
            super(zipFile, entryName);
            this.zipFile = zipFile;
        }

        @Override public void close() throws IOException {
            InputStream stream = this.stream;

            // The null check turns a second close into a no-op, so the ZipFile is closed at most
            // once.
            if (stream != null) {
                IoUtils.closeQuietly(stream);
                this.stream = null;
                zipFile.close();
            }
        }
    }

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    @Override
    public void close() throws IOException {
        InputStream stream = this.stream;

        if (stream != null) {
            IoUtils.closeQuietly(stream);
            this.stream = null;
        }
    }

    @Override
    public int read() throws IOException {
        return verifyCrc(stream.read());
    }

    @Override
    public int read(byte[] bytes) throws IOException {
        return verifyCrc(stream.read(bytes));
    }

    @Override
    public int read(byte[] bytes, int i, int i1) throws IOException {
        // A zero-length request returns 0 rather than -1, so it never triggers the CRC comparison.
        return verifyCrc(stream.read(bytes, i, i1));
    }

    @Override public String toString() {
        // Prints the low 32 bits as eight uppercase hex digits, so an unknown CRC of -1 appears as
        // FFFFFFFF.
        return "UnzipEntryStream " +
                "[entryName='" + entryName + '\'' +
                ", crc32=" + String.format(Locale.US, "%08X", (int) crc) +
                ']';
    }

}
