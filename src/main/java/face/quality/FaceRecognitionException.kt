/*
 * Sealed error hierarchy for face recognition. Each case builds its text into msg, which is kept
 * apart from Throwable.message because the no-argument Throwable constructor leaves that message
 * null.
 */
package face.quality

import android.graphics.RectF

sealed class FaceRecognitionException(val msg: String) : Throwable() {

    data class FaceRectNoIntersection(val start: RectF, val end: RectF) : FaceRecognitionException("Face rectangles do not intersect: $start vs $end")

    object EmptyFaceArrayException : FaceRecognitionException("Empty face array provided")

    data class FaceIdMismatch(val startId: Int, val endId: Int) : FaceRecognitionException("Face ID mismatch: start=$startId, end=$endId")

    data class FaceCountMismatch(val start: Int, val end: Int) : FaceRecognitionException("Face count mismatch: start=$start, end=$end")
}
