/*
 * Decodes a drawable resource into a bitmap no larger than needed for maxSize and passes it to an
 * ImageListener. It follows the same bounds-then-decode steps and sample-size rule as the asset
 * slot. It reads from Resources held through a weak reference and resolves the drawable once, in
 * the constructor.
 */
package app.slot;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

public class ResourceImageSlot implements Slot {
    public BitmapFactory.Options options = new BitmapFactory.Options();
    public Bitmap bitmap;
    public final WeakReference resources;
    public ImageListener listener;
    public int resourceId;
    public int maxSize;

    public ResourceImageSlot(Context context, String path, int maxSize) {
        this.resources = new WeakReference(context.getResources());
        // Drops the first 11 characters of path and looks up the rest as a drawable name in this
        // package. A shorter path throws StringIndexOutOfBoundsException, and an unknown name
        // yields id 0.
        this.resourceId = context.getResources().getIdentifier(
                path.substring(11), "drawable", context.getPackageName());
        this.maxSize = maxSize;
        if (maxSize <= 0) this.maxSize = 1920;
    }

    private void notifyListener() {
        if (listener != null && bitmap != null) {
            listener.onBitmapReady(bitmap, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    @Override
    public boolean isReady() {
        if (bitmap == null || bitmap.isRecycled()) {
            //先获取图片尺寸，再缩放
            options.inJustDecodeBounds = true;//为true只读写尺寸
            BitmapFactory.decodeResource((Resources) resources.get(), resourceId, options);
            // For example, a 3000x2000 drawable with maxSize 1920 gives a ratio near 1.56, so
            // inSampleSize is 2 and the bitmap is 1500x1000.
            double ratio = (double) Math.max(options.outWidth, options.outHeight) / maxSize;
            if (ratio > 4)
                options.inSampleSize = 8;
            else if (ratio > 2)
                options.inSampleSize = 4;
            else if (ratio > 1)
                options.inSampleSize = 2;

            options.inJustDecodeBounds = false;
            options.inDither = true;

            bitmap = BitmapFactory.decodeResource((Resources) resources.get(), resourceId, options);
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
     * release calls this and then nulls options, hence the null check for later calls.
     */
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
