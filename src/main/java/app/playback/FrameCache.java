/*
 * Serves one PNG path as a frame source. The first requestFrame decodes the file, and later calls
 * reuse that bitmap for any position until release recycles it.
 */
package app.playback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.slot.ImageListener;

/**
 * A still image (PNG) as a frame source: decoded once on the first request and handed to the
 * sink for every position.
 */
public class FrameCache implements FrameSource {

    public final String path;
    private ImageListener sink;
    private Bitmap bitmap;

    public FrameCache(String path) {
        this.path = path;
    }

    @Override
    public synchronized void addSink(ImageListener sink) {
        this.sink = sink;
    }

    @Override
    public synchronized boolean requestFrame(long currentPositionUs) {
        // fresh tells the sink this is a newly decoded bitmap; it becomes true again after a
        // recycle forces a decode.
        boolean fresh = bitmap == null || bitmap.isRecycled();
        if (fresh) {
            bitmap = BitmapFactory.decodeFile(path.startsWith("file://") ? path.substring(7) : path);
        }
        // A failed decode returns false, and the next request tries again.
        if (bitmap == null) return false;
        if (sink != null) {
            sink.onBitmapDecoded(bitmap, bitmap.getWidth(), bitmap.getHeight(), fresh);
        }
        return true;
    }

    @Override
    public synchronized void release() {
        if (bitmap != null) bitmap.recycle();
        bitmap = null;
        sink = null;
    }

    @Override
    public void stop() {
    }
}
