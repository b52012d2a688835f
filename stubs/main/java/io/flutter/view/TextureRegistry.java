// Stand-in for the Flutter embedding (io.flutter): registry of textures the platform renders into.
package io.flutter.view;

import android.graphics.SurfaceTexture;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface TextureRegistry {
    @NonNull
    SurfaceTextureEntry createSurfaceTexture();

    @NonNull
    SurfaceTextureEntry registerSurfaceTexture(@NonNull SurfaceTexture surfaceTexture);

    interface TextureEntry {
        long id();

        void release();
    }

    interface SurfaceTextureEntry extends TextureEntry {
        @NonNull
        SurfaceTexture surfaceTexture();

        default void setOnFrameAvailableListener(@Nullable OnFrameAvailableListener listener) {}
    }

    interface OnFrameAvailableListener {
        void onFrameAvailable();
    }
}
