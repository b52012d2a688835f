// Stand-in, under Robolectric, for the device's statvfs behind android.os.StatFs: a folder's file system as this
// host sees it (java.io.File's total, free and usable space, in 4 KiB blocks), where Robolectric has no stats. The
// device's data partition (Environment.getDataDirectory(), absent here) is the one holding the app's data folder.
package shadows;

import android.os.Environment;
import android.os.StatFs;
import android.system.StructStatVfs;
import java.io.File;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(StatFs.class)
public class ShadowDeviceStatFs {
    private static final long BLOCK = 4096;

    @Implementation
    protected static StructStatVfs doStat(String path) {
        File file = new File(path);
        if (!file.exists() && (path + "/").startsWith(Environment.getDataDirectory().getPath() + "/")) {
            file = RuntimeEnvironment.getApplication().getDataDir();
        }
        if (!file.exists()) throw new IllegalArgumentException("Invalid path: " + path);
        long total = file.getTotalSpace() / BLOCK, free = file.getFreeSpace() / BLOCK, usable = file.getUsableSpace() / BLOCK;
        return new StructStatVfs(BLOCK, BLOCK, total, free, usable, 0, 0, 0, 0, 0, 255);
    }
}
