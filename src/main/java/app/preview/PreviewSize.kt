package app.preview

/** The size in pixels of the canvas that Dart previews the timeline on. */
data class PreviewSize(val width: Int, val height: Int)
