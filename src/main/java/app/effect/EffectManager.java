/*
 * Keeps the loaded effects and effect folders in two static maps and fills them once on a
 * background thread. init submits one task that clears both maps, loads effects and then folders
 * through EffectXmlParser, and finally marks the manager initialized, whether loading worked or
 * threw. isNotReady lets callers poll until that task has finished. getEffect then looks effects
 * up by category and name.
 */
package app.effect;

import android.content.Context;
import android.util.Log;

import cesar.params.Effect;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Simple interface for load effects
 */
public abstract class EffectManager {
	public static final String TAG = "c";

    public static volatile boolean initialized;
    public static volatile Future initTask;

    /**
     * Maps category to an inner HashMap of effect name to Effect; the folder map below is category
     * to folder id to EffectFolder.
     */
    public static final Map effectsByCategory = new HashMap<String, HashMap<String, Effect>>();
    public static final Map foldersByCategory = new HashMap<String, HashMap<String, EffectFolder>>();

    public static Map getEffectsByCategory() {
        return effectsByCategory;
    }

    public static Map getFoldersByCategory() {
        return foldersByCategory;
    }

    public static boolean loadEffects(Context context) {
        return loadEffectList(context);
    }

    public static boolean loadFolders(Context context) {
        return loadFolderList(context);
    }

	public static boolean setInitialized(boolean value) {
		initialized = value;
		return value;
	}

	public static Future setInitTask(Future value) {
		initTask = value;
		return value;
	}

    /**
     * Returns null when either key is null or nothing matches; a match is returned as
     * effect.copy(), not as the stored instance.
     */
    public static Effect getEffect(String category, String name) {
        if (category == null) {
            return null;
        }
        if (name == null) {
            return null;
        }
        HashMap<String, Effect> categoryEffects =  (HashMap<String, Effect>)effectsByCategory.get(category);
        if (categoryEffects == null) {
            return null;
        }
        Effect effect = (Effect)categoryEffects.get(name);
        if (effect == null) {
            return null;
        }
        return effect.copy();
    }

    public static synchronized void init(final Context context) {
        if (initialized) {
            Log.e(TAG, "GLFXManager has been initialized success before");
            return;
        }
        // A non-null initTask means a load task was submitted and has not yet reached its finally
        // block, so a second call returns without starting another.
        if (initTask != null) {
            Log.d(TAG, "GLFXManager is initializing");
            return;
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The task's finally block locks EffectManager.class, the same lock this static
        // synchronized method holds, so it cannot clear initTask before this assignment stores the
        // Future.
        initTask = executor.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				getEffectsByCategory().clear();
				getFoldersByCategory().clear();

				try {
					// This step loads all the effects to this Map, it may be time cost
					loadEffects(context);

					// Load the folders
					loadFolders(context);
				} finally {
					// Set init state to true when success or fail
					synchronized (EffectManager.class) {
						setInitialized(true);
						setInitTask(null);
					}
				}
				return true;
			}
        });
        // shutdown lets the single worker thread end once the task finishes; the submitted task
        // still runs.
        executor.shutdown();
    }

    // True while not yet initialized or while initialization is still running
    public static boolean isNotReady() {
        // Both flags are checked because initialized and initTask are written separately; after a
        // finished load this is false, before init it is true.
        return !initialized || (initTask != null);
    }

	public static boolean loadFolderList(Context context) {
		return EffectXmlParser.loadEffectFolders(context, foldersByCategory);
	}

	public static boolean loadEffectList(Context context) {
		return EffectXmlParser.loadEffects(context, effectsByCategory);
	}
}
