// Stand-in for the native library loader (obfuscated as c.d.a.c_2): loads through System.loadLibrary.
package c.d.a;

import android.content.Context;

public final class c_2 {
    private c_2() {
    }

    public static void a(Context context, String library) {
        System.loadLibrary(library);
    }
}
