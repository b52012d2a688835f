/*
 * Loads an image from the app's assets and hands it to an ImageListener. isReady decodes in two
 * passes over one shared BitmapFactory.Options object: the first reads only the bounds, and the
 * second decodes with a power-of-two sample size picked from the larger side and maxSize. The
 * bitmap is reused while it is not recycled. cancelDecode and release also act on the same options
 * object, flagging it or dropping it.
 */
package app.slot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.context.AppContextHolder;
import app.log.Logger;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

public class AssetImageSlot implements Slot {
    public BitmapFactory.Options options = new BitmapFactory.Options();
    public Bitmap bitmap;
    public final WeakReference resources;
    public ImageListener listener;
    public String path;
    public int maxSize;

    /**
     * A maxSize of zero or less falls back to 1920. The path is opened later through the assets of
     * AppContextHolder's context, not through the context given here.
     */
    public AssetImageSlot(Context context, String path, int maxSize) {
        this.resources = new WeakReference(context.getResources());
        this.path = path;
        this.maxSize = maxSize;
        if (maxSize <= 0) this.maxSize = 1920;
    }

    @Override
    public boolean isReady() {
        if (bitmap == null || bitmap.isRecycled()) {
            options.inJustDecodeBounds = true;//为true只读写尺寸
            try {
                InputStream bounds = AppContextHolder.getContext().getAssets().open(path);
                try {
                    BitmapFactory.decodeStream(bounds, null, options);
                } finally {
                    bounds.close();
                }
            } catch (Throwable e) {
                Logger.exception("", "", e);
            }
            // The larger side divided by maxSize picks the sample size. For example, 4000x3000
            // with maxSize 1920 gives about 2.08, so inSampleSize is 4 and the bitmap is 1000x750.
            // At a ratio of 1 or less, inSampleSize is left as it was.
            double ratio = (double) Math.max(options.outWidth, options.outHeight) / maxSize;
            if (ratio > 4)
                options.inSampleSize = 8;
            else if (ratio > 2)
                options.inSampleSize = 4;
            else if (ratio > 1)
                options.inSampleSize = 2;

            options.inJustDecodeBounds = false;
            options.inDither = true;

            try {
                InputStream in = AppContextHolder.getContext().getAssets().open(path);
                try {
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                } finally {
                    in.close();
                }
            } catch (Throwable e) {
                Logger.exception("", "", e);
            }
        }
        // Returns true even when either decode threw, which is only logged. In that case the
        // listener is not called, because the bitmap is null.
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

    public final void notifyListener() {
        if (listener != null && bitmap != null) {
            listener.onBitmapReady(bitmap, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    public void cancelDecode() {
        if (options != null) {
            options.mCancel = true;
        }
    }

    @Override
    public void release() {
        cancelDecode();
        options = null;
        if (bitmap != null) {
            if (!bitmap.isRecycled())
                bitmap.recycle();
            bitmap = null;
        }
        listener = null;
    }
}
