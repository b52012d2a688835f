// Stand-in for the Flutter embedding (io.flutter): texture registry over real SurfaceTextures, ids from 0 up.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import io.flutter.view.TextureRegistry;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class FlutterRenderer implements TextureRegistry {
    private final AtomicLong nextId = new AtomicLong(0);
    private final Map<Long, Entry> entries = new ConcurrentHashMap<>();

    @NonNull
    @Override
    public SurfaceTextureEntry createSurfaceTexture() {
        return registerSurfaceTexture(new SurfaceTexture(0));
    }

    @NonNull
    @Override
    public SurfaceTextureEntry registerSurfaceTexture(@NonNull SurfaceTexture surfaceTexture) {
        Entry entry = new Entry(nextId.getAndIncrement(), surfaceTexture);
        entries.put(entry.id, entry);
        return entry;
    }

    /** The live (not released) texture with this id, or null. */
    @Nullable
    public SurfaceTextureEntry getTexture(long id) {
        return entries.get(id);
    }

    public int getTextureCount() {
        return entries.size();
    }

    public void releaseAll() {
        for (Entry e : entries.values()) e.release();
    }

    private final class Entry implements SurfaceTextureEntry {
        final long id;
        final SurfaceTexture texture;
        final AtomicBoolean released = new AtomicBoolean();
        volatile OnFrameAvailableListener listener;

        Entry(long id, SurfaceTexture texture) {
            this.id = id;
            this.texture = texture;
            // Frames are only passed on to the listener; the real renderer also tells the engine
            // that a new texture frame is available.
            texture.setOnFrameAvailableListener(t -> {
                OnFrameAvailableListener l = listener;
                if (l != null && !released.get()) l.onFrameAvailable();
            });
        }

        @Override
        public long id() {
            return id;
        }

        @NonNull
        @Override
        public SurfaceTexture surfaceTexture() {
            return texture;
        }

        @Override
        public void setOnFrameAvailableListener(@Nullable OnFrameAvailableListener listener) {
            this.listener = listener;
        }

        @Override
        public void release() {
            if (released.getAndSet(true)) return;
            entries.remove(id);
            texture.release();
        }
    }
}
