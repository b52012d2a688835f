/*
 * Holds a hex digit table and a Base64 encoder for text that goes into URLs.
 */
package app.analytics2;

import android.util.Base64;

public abstract class CodecUtils {
    /**
     * Upper-case digits indexed by a 4-bit value from 0 to 15.
     */
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String encodeToBase64(byte[] bytes) {
        // 10 = URL_SAFE | NO_WRAP; padding '=' is turned into '~'
        String base64 = Base64.encodeToString(bytes, 10);
        String result = base64.replace('=', '~');
        return result;
    }
}
