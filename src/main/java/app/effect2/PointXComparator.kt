/*
 * Orders points by ascending x coordinate.
 */
package app.effect2

import android.graphics.PointF
import java.util.Comparator

class PointXComparator : Comparator<PointF> {
    override fun compare(p1: PointF, p2: PointF): Int {
        return compareValues(p1.x, p2.x)
    }
}
