package app.image.target

import android.graphics.drawable.Drawable
import app.image.transition.ImageTransition

/** Receives the outcome of an image load, on the main thread. */
abstract class ImageLoadTarget<T> {

    abstract fun onResourceReady(resource: T, transition: ImageTransition?)

    abstract fun onLoadFailed(errorDrawable: Drawable?)

    abstract fun onLoadCleared(placeholder: Drawable?)
}
