/*
 * Declares a single callback that receives a rectangle as an Android RectF.
 */
package com.torletro.cesar.glrenderer;

import android.graphics.RectF;

public interface RectConsumer {
    void applyBounds(RectF rectF);
}
