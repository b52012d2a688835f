/*
 * Checks whether a peekable input begins with a well-formed EBML header. It counts consumed bytes
 * in bytesRead and peeks through an 8-byte scratch buffer, so only the peek position moves.
 */
package app.ebml;

import app.extractor.PeekableInput;

import java.io.IOException;

import app.util.ByteArrayReader;

public final class EbmlReader {

    public int bytesRead;
    public final ByteArrayReader scratch = new ByteArrayReader(8);

    // Looks for the EBML header ID within the first 1024 bytes and checks that its child elements fit exactly.
    public boolean readEbmlHeader(PeekableInput input) throws IOException {
        long totalLength = input.getLength();
        long limit = 1024;
        // A length of -1 means unknown; otherwise the search never runs past the end of the input.
        if (totalLength != -1 && totalLength <= limit) {
            limit = totalLength;
        }
        int headerLength = (int) limit;
        input.peekFully(scratch.getData(), 0, 4);
        long value = scratch.readUnsignedInt();
        bytesRead = 4;
        while (value != 440786851 /* EBML */) {
            bytesRead++;
            if (bytesRead == headerLength) {
                return false;
            }
            input.peekFully(scratch.getData(), 0, 1);
            // Slides a 4-byte window forward by one byte: window b1b2b3b4 plus new byte b5 becomes
            // b2b3b4b5, and the mask drops b1.
            value = ((value << 8) & 0xFFFFFF00L) | (scratch.getData()[0] & 0xFF);
        }
        long contentSize = readVarint(input);
        long contentPosition = bytesRead;
        // The header content must end strictly before the input does, so an input holding nothing
        // but the header is rejected.
        if (contentSize == Long.MIN_VALUE || (totalLength != -1 && contentPosition + contentSize >= totalLength)) {
            return false;
        }
        while (bytesRead < contentPosition + contentSize) {
            // Child element ID; only its validity is checked.
            if (readVarint(input) == Long.MIN_VALUE) {
                return false;
            }
            long vintSize = readVarint(input);
            // Sizes beyond the int range could not be passed to advancePeekPosition.
            if (vintSize < 0 || vintSize > 2147483647L) {
                return false;
            }
            if (vintSize != 0) {
                input.advancePeekPosition((int) vintSize);
                bytesRead += vintSize;
            }
        }
        // Fails when the children overran the declared content size.
        return bytesRead == contentPosition + contentSize;
    }

    // Reads a variable-length integer; a zero first byte is invalid and yields Long.MIN_VALUE.
    public final long readVarint(PeekableInput input) throws IOException {
        int read = 0;
        input.peekFully(scratch.getData(), 0, 1);
        long value = scratch.getData()[0] & 0xFF;
        if (value == 0) {
            return Long.MIN_VALUE;
        }
        int i = 128;
        int j = 0;
        // The position of the first set bit gives the count of extra bytes. For example, 0x81
        // yields j=0 and value 1. For 0x40 0x02, j=1, clearing the marker leaves 0, and the next
        // byte makes the value 2.
        while ((value & i) == 0) {
            i >>= 1;
            j++;
        }
        value &= ~i;
        input.peekFully(scratch.getData(), 1, j);
        while (read < j) {
            read++;
            value = (value << 8) + (scratch.getData()[read] & 0xFF);
        }
        // Counts the marker byte plus the j extra bytes.
        bytesRead += j + 1;
        return value;
    }
}
