/*
 * Makes a solid ARGB_8888 bitmap filled with the TextStyle's colour, sized from its size and
 * shadow values, and passes it to the listener each time isReady runs.
 */
package app.slot;

import android.graphics.Bitmap;

import app.media.timeline.TextStyle;

import java.util.concurrent.Callable;

public class ColorImageSlot implements Slot {
    public TextStyle source;
    public Bitmap bitmap;
    public int width;
    public int height;
    public int maxSize;
    public ImageListener listener;
    public int aspectWidth = 16;
    public int aspectHeight = 9;

    public ColorImageSlot(TextStyle source, int maxSize) {
        this.source = source;
        this.maxSize = maxSize;
        if (maxSize <= 0) this.maxSize = 1920;
        aspectWidth = source.getSize();
        aspectHeight = source.getShadow();
        computeSize();
    }

    /**
     * Unlike the other image slots, this does not check the bitmap, which isReady has just
     * created.
     */
    private void notifyListener() {
        if (listener != null) {
            listener.onBitmapReady(bitmap, width, height);
        }
    }

    @Override
    public boolean isReady() {
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(source.getColor());
        }
        notifyListener();
        return true;
    }

    @Override
    public Callable asCallable() {
        return new Callable() {
            @Override
            public Boolean call() {
                return isReady();
            }
        };
    }

    public void setListener(ImageListener listener) {
        this.listener = listener;
    }

    /**
     * Uses four times the aspect values, capping the width at maxSize and scaling the height to
     * match. For example, 1000 by 500 with maxSize 1920 gives 4000, which is capped to 1920 by
     * 960, while 16 by 9 gives 64 by 36. The height uses integer division, so it truncates.
     */
    public final void computeSize() {
        width = 4 * aspectWidth;
        height = 4 * aspectHeight;
        if (width > maxSize) {
            width = maxSize;
            height = maxSize * aspectHeight / aspectWidth;
        }
    }

    @Override
    public void release() {
        if (bitmap != null) {
            if (!bitmap.isRecycled())
                bitmap.recycle();
            bitmap = null;
        }
        listener = null;
    }
}
