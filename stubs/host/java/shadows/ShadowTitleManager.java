// Stand-in for the title path library (title_jni, behind com.torletro.cesar.title.TitleManager) under Robolectric.
// It knows the one path that needs no animation file, PATH_NOEFFECT: one step, each character resting where the
// layout put it (ShadowTitlePath). Other path names have no file here, so no path is made for them.
package shadows;

import com.torletro.cesar.title.TitleManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TitleManager.class)
public class ShadowTitleManager {
    static final String NO_EFFECT = "PATH_NOEFFECT";

    @Implementation
    protected static boolean nativeInit() {
        return true;
    }

    @Implementation
    protected long nativeCreatePathManager() {
        return 1;
    }

    @Implementation
    protected int nativeGetPathNumber(long cPathManager, String titleFileName) {
        return NO_EFFECT.equals(titleFileName) ? 1 : 0;
    }

    @Implementation
    protected long nativeCreatePath(long cPathManager, String titleFileName) {
        return NO_EFFECT.equals(titleFileName) ? ShadowTitlePath.newPath() : 0;
    }
}
