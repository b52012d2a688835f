// Stand-in, under Robolectric, for the device's sysconf (android.system.Os): the page size is this host's own
// (Robolectric answers -1 for every name); other names and lseek go on to Robolectric's ShadowOs.
package shadows;

import android.system.Os;
import android.system.OsConstants;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowOs;

@Implements(Os.class)
public class ShadowDeviceOs {
    @Implementation
    protected static long sysconf(int name) throws Exception {
        if (name == OsConstants._SC_PAGESIZE) {
            Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafe.setAccessible(true);
            return ((Number) unsafe.getType().getMethod("pageSize").invoke(unsafe.get(null))).longValue();
        }
        return (long) robolectric("sysconf", new Class<?>[] {int.class}, name);
    }

    @Implementation
    protected static long lseek(FileDescriptor fd, long offset, int whence) throws Exception {
        return (long) robolectric("lseek", new Class<?>[] {FileDescriptor.class, long.class, int.class}, fd, offset, whence);
    }

    private static Object robolectric(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = ShadowOs.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }
}
