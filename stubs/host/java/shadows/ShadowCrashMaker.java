// Stand-in, under Robolectric, for the native crash of libperfect (CrashMaker.make): the process would
// die on a native fault; here the fault is thrown as an Error.
package shadows;

import com.pf.common.debug.CrashMaker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CrashMaker.class)
public class ShadowCrashMaker {
    @Implementation
    protected static void make() {
        throw new InternalError("native crash test");
    }
}
