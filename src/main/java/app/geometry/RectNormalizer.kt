/*
 * Divides each edge of a RectF by the matching Size dimension into a new rect, e.g. left 50 on
 * width 200 gives 0.25.
 */
package app.geometry

import android.graphics.RectF
import android.util.Size

fun RectF.normalizeRect(size: Size) = run {
    RectF(
        left / size.width,
        top / size.height, right / size.width, bottom / size.height
    )
}
