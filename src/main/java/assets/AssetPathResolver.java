package assets;

import task.Task;

/** Completion callbacks for task chains. */
public final class AssetPathResolver {
    /** Does nothing on completion. */
    public static final Task ON_COMPLETE = () -> {
    };

    private AssetPathResolver() {
    }
}
