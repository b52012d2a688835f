// Stand-in, under Robolectric, for loading the app's native libraries through c.d.a.c_2: the libraries
// that this host stands in for with shadows count as loaded; any other fails as System.loadLibrary would.
package shadows;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;

@Implements(c.d.a.c_2.class)
public class ShadowNativeLibraryLoader {
    static final List<String> STOOD_IN = Arrays.asList("perfect", "Venus", "pf-photoengine-gpuimage");

    @Implementation
    protected static void a(Context context, String library) {
        if (!STOOD_IN.contains(library)) {
            throw new UnsatisfiedLinkError("no " + library + " in this host");
        }
    }
}
