// Stand-in for the Flutter embedding (io.flutter): how an Activity attaches to the engine and forwards its callbacks.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

public interface ActivityControlSurface {
    void attachToActivity(@NonNull Activity activity, @NonNull Lifecycle lifecycle);

    void detachFromActivityForConfigChanges();

    void detachFromActivity();

    boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);

    boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data);

    void onNewIntent(@NonNull Intent intent);

    void onUserLeaveHint();
}
