/*
 * Describes one slice of a source file, with its start and length in microseconds.
 */
package audio

data class AudioConcatSegment(
    val filePath: String,
    val startTimeUs: Long,
    val durationUs: Long,
)
