/*
 * Converts a frame's faces to and from a map whose "time" is in seconds, while ptsUs holds
 * microseconds.
 */
package app.facerecog

/**
 * Recognized data container for a single frame with all detected faces
 */
data class RecognizedData(
    val ptsUs: Long,
    val faces: MutableList<FaceObject>
) {
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "time" to ptsUs.toDouble() / 1_000_000,
            "faces" to faces.map { it.toMap() }
        )
    }

    companion object {
        fun fromMap(map: Map<String, Any>): RecognizedData {
            val time = (map["time"] as? Number)?.toDouble() ?: -1.0
            val facesData = ((map["faces"] as? List<*>) ?: emptyList<Any?>()).map {
                @Suppress("UNCHECKED_CAST")
                FaceObject.fromMap(it as Map<String, Any>)
            }.toMutableList()
            // A missing time gives -1_000_000 µs. A time of 1.5 gives 1_500_000.
            return RecognizedData((time * 1_000_000).toLong(), facesData)
        }
    }
}
