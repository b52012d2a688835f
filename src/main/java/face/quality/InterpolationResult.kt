package face.quality

import app.facerecog.FaceObject

/** The frames interpolated between two face lists, or why they could not be. */
sealed class InterpolationResult {
    data class Success(val lists: List<List<FaceObject>>) : InterpolationResult()

    data class Failure(val error: FaceRecognitionException) : InterpolationResult()
}
