/*
 * Callback that receives a slot's bitmap together with its width and height.
 */
package app.slot;

import android.graphics.Bitmap;

public interface ImageListener {
    void onBitmapReady(Bitmap bitmap, int width, int height);
    void onBitmapDecoded(Bitmap bitmap, int width, int height, boolean ready);
}
