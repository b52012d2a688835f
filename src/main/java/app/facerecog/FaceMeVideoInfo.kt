/*
 * Reads basic metadata for a local video file into an immutable record. The factory opens the file
 * with MediaExtractor, picks the first video track, and takes width, height, duration, frame rate
 * and rotation from that track's format. When keys are missing, it falls back to sample timestamps
 * for duration and to MediaMetadataRetriever for frame count and rotation. The extractor is
 * released on every exit, and each retriever is released right after its single lookup.
 */
package app.facerecog

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever

/**
* 视频信息
 */
data class FaceMeVideoInfo(
    val path: String,
    val durationUs: Long,
    val width: Int,
    val height: Int,
    val rotationDegree: Int,
    val totalFramesCount: Int
) {
    companion object VideoInfoFactory {
        /**
         * Returns null when no track has a MIME type starting with "video/"; exceptions from the
         * media classes are not caught and reach the caller.
         */
        fun readVideoInfo(videoPath: String): FaceMeVideoInfo? {
            val extractor = MediaExtractor()
            try {
            extractor.setDataSource(videoPath)

            var videoTrackIndex = -1
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME)
                if (mime?.startsWith("video/") == true) {
                    videoTrackIndex = i
                    break
                }
            }

            if (videoTrackIndex == -1) {
                return null
            }

            extractor.selectTrack(videoTrackIndex)
            val videoFormat = extractor.getTrackFormat(videoTrackIndex)

            val timestamps = mutableListOf<Long>()
            var totalFrames = 0
            var totalDurationUs = 0L

            // Collects at most 300 sample timestamps from the selected track, stopping early when
            // sampleTime returns -1 at end of data; they are used only if the format lacks a
            // duration.
            while (timestamps.size < 300) {
                val timestampUs = extractor.sampleTime
                if (timestampUs == -1L) break
                timestamps.add(timestampUs)
                extractor.advance()
            }

            val width = videoFormat.getInteger(MediaFormat.KEY_WIDTH)
            val height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT)
            totalDurationUs = if (videoFormat.containsKey(MediaFormat.KEY_DURATION)) {
                videoFormat.getLong(MediaFormat.KEY_DURATION)
            } else {
                if (timestamps.isNotEmpty()) {
                    val intervals = mutableListOf<Long>()
                    var previous = timestamps.first()

                    for (i in 1 until timestamps.size) {
                        val current = timestamps[i]
                        intervals.add((current - previous))
                        previous = current
                    }
                    // The intervals telescope, so this equals the last collected timestamp, e.g.
                    // samples 0, 33333, 66666 give 0 + 66666 = 66666 us.
                    timestamps.first() + intervals.sum()
                } else {
                    0L
                }
            }

            // Frame count is duration in seconds times frame rate, truncated: 10,000,000 us at 30
            // fps gives 300 frames.
            totalFrames = if (videoFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                val frameRate = videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE)
                ((totalDurationUs / 1000000.0) * frameRate).toInt()
            } else {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(videoPath)
                    val count = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
                    // A missing frame-count entry gives 0.
                    totalFrames = count?.toInt() ?: 0
                } finally {
                    retriever.release()
                }
                totalFrames
            }

            val rotationDegree = if (videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                videoFormat.getInteger(MediaFormat.KEY_ROTATION)
            } else {
                val retriever = MediaMetadataRetriever()
                val rotation = try {
                    retriever.setDataSource(videoPath)
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                } finally {
                    retriever.release()
                }
                // An absent or non-numeric rotation value falls back to 0 degrees.
                rotation?.toIntOrNull() ?: 0
            }

            return FaceMeVideoInfo(
                path = videoPath,
                durationUs = totalDurationUs,
                width = width,
                height = height,
                rotationDegree = rotationDegree,
                totalFramesCount = totalFrames
            )
            } finally {
                // Runs on every exit, including the early null return.
                extractor.release()
            }
        }
    }
}
