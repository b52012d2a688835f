/*
 * Streams a file through SHA-256 in 8192-byte chunks and keeps the 32-byte digest. toString
 * renders that digest with the current encoding, which is lower-case hex unless withEncoding
 * replaced it.
 */
package hashing;

import encoding.HexEncoding;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-256 of a file's content; toString gives it in the chosen encoding. */
public final class FileHasher {
    private final byte[] digest;
    private HexEncoding encoding = HexEncoding.create();

    private FileHasher(byte[] digest) {
        this.digest = digest;
    }

    public static FileHasher of(File file) throws IOException {
        final MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is reported as an IOException, so callers handle a single
            // checked exception type.
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(file)) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                md.update(buffer, 0, n);
            }
        }
        return new FileHasher(md.digest());
    }

    /**
     * Changes and returns this same object rather than a copy, so every holder of it sees the new
     * encoding.
     */
    public FileHasher withEncoding(HexEncoding encoding) {
        this.encoding = encoding;
        return this;
    }

    @Override
    public String toString() {
        return encoding.encode(digest);
    }
}
