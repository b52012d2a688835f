package assets;

import io.reactivex.functions.Action;

/** Completion callbacks for task chains. */
public final class AssetPathResolver {
    /** Does nothing on completion. */
    public static final Action ON_COMPLETE = () -> {
    };

    private AssetPathResolver() {
    }
}
