package app.layer2

/**
 * A movie's frame ratio as width and height.
 */
data class AspectRatio(@JvmField val width: Int, @JvmField val height: Int)
