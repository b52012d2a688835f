package facetrack

import android.graphics.RectF

/** The faces of one frame handed to the host: the selected face's index (-1 for none), the face count and their rects. */
data class FaceSpan(val selectedIndex: Int, val faceCount: Int, val rects: List<RectF>)
