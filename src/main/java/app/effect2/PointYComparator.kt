/*
 * Orders points by ascending y coordinate.
 */
package app.effect2

import android.graphics.PointF
import java.util.Comparator

class PointYComparator : Comparator<PointF> {
    override fun compare(p1: PointF, p2: PointF): Int {
        return compareValues(p1.y, p2.y)
    }
}
