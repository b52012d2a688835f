// Stand-in for the Flutter embedding (io.flutter): the attached Activity and its callback listeners.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import androidx.annotation.NonNull;
import io.flutter.plugin.common.PluginRegistry;

public interface ActivityPluginBinding {
    @NonNull
    Activity getActivity();

    /** A HiddenLifecycleReference wrapping the activity's androidx Lifecycle. */
    @NonNull
    Object getLifecycle();

    void addRequestPermissionsResultListener(@NonNull PluginRegistry.RequestPermissionsResultListener listener);

    void removeRequestPermissionsResultListener(@NonNull PluginRegistry.RequestPermissionsResultListener listener);

    void addActivityResultListener(@NonNull PluginRegistry.ActivityResultListener listener);

    void removeActivityResultListener(@NonNull PluginRegistry.ActivityResultListener listener);

    void addOnNewIntentListener(@NonNull PluginRegistry.NewIntentListener listener);

    void removeOnNewIntentListener(@NonNull PluginRegistry.NewIntentListener listener);

    void addOnUserLeaveHintListener(@NonNull PluginRegistry.UserLeaveHintListener listener);

    /**
     * Unlike the real interface, there are no save-state listener methods here.
     */
    void removeOnUserLeaveHintListener(@NonNull PluginRegistry.UserLeaveHintListener listener);
}
