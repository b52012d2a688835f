/*
 * Holds an embedded picture record with its type, MIME type, description, dimensions, colour
 * depth, indexed colour count and raw bytes. The static factory a() reads these fields from an F_2
 * in a fixed order and builds an immutable instance. The picture bytes are shared with the caller
 * and not copied. m() passes the bytes and picture type to a v_2.b_2 builder. equals and hashCode
 * cover all eight fields.
 */
package d1;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import m0.v_2;
import m0.w_2;
import m0.x_2;

import p0.F_2;

public final class a_2 implements w_2.a_2 {

    public final int a;
    public final String b;
    public final String c;
    public final int d;
    public final int e;
    public final int f;
    public final int g;
    public final byte[] h;

    public a_2(int pictureType, String mimeType, String description, int width, int height, int bitsPerPixel, int colorCount, byte[] pictureData) {
        a = pictureType;
        b = mimeType;
        c = description;
        d = width;
        e = height;
        f = bitsPerPixel;
        g = colorCount;
        h = pictureData;
    }

    /**
     * The reads must follow this exact order: picture type, MIME length and ASCII MIME text,
     * description length and text, width, height, depth, colour count, data length, then the data
     * bytes. A negative data length makes the array allocation throw.
     */
    public static a_2 a(F_2 data) {
        int pictureType = data.u();
        int mimeTyleLen = data.u();
        // The MIME string is decoded as US-ASCII and then passed through x_2.u before it is
        // stored.
        String mimeType = x_2.u(data.J(mimeTyleLen, StandardCharsets.US_ASCII));
        int descriptorLen = data.u();
        String description = data.I(descriptorLen);
        int width = data.u();
        int height = data.u();
        int colorDepth = data.u();
        int indexedColorCount = data.u();
        int pictureDataLen = data.u();
        byte[] pictureData = new byte[pictureDataLen];
        data.q(pictureData, 0, pictureDataLen);
        return new a_2(pictureType, mimeType, description, width, height, colorDepth, indexedColorCount, pictureData);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && a_2.class == obj.getClass()) {
            a_2 other = (a_2) obj;
            // The byte arrays are compared by content with Arrays.equals. Calling b.equals and
            // c.equals means both strings must be non-null.
            return this.a == other.a && this.b.equals(other.b) && this.c.equals(other.c) && this.d == other.d && this.e == other.e && this.f == other.f && this.g == other.g && Arrays.equals(this.h, other.h);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, including the content hash of the byte array, so equal
        // objects get equal hash codes.
        int result = 17;
        result = 31 * result + this.a;
        result = 31 * result + this.b.hashCode();
        result = 31 * result + this.c.hashCode();
        result = 31 * result + this.d;
        result = 31 * result + this.e;
        result = 31 * result + this.f;
        result = 31 * result + this.g;
        result = 31 * result + Arrays.hashCode(this.h);
        return result;
    }

    @Override
    public void m(v_2.b_2 builder) {
        builder.K(this.h, this.a);
    }

    @Override
    public String toString() {
        // Shows only the MIME type and the description; the other fields are left out.
        return "Picture: mimeType=" + this.b + ", description=" + this.c;
    }
}
