package app.facerecog

import facerecognition.model.FacePose
import kotlin.math.abs

/**
 * A head-pose bucket. A track keeps its best face per bucket, so a new face is compared with the track's
 * faces seen from a similar angle. Buckets overlap, so one face may fall into several.
 */
enum class PoseBucket(private val yaw: ClosedFloatingPointRange<Float>, private val pitch: ClosedFloatingPointRange<Float>) {
    FRONTAL(-20f..20f, -20f..20f),
    LEFT(-90f..-10f, -45f..45f),
    RIGHT(10f..90f, -45f..45f),
    UP(-45f..45f, 10f..90f),
    DOWN(-45f..45f, -90f..-10f);

    companion object {
        /** The buckets that hold the pose; a pose beyond all of them goes to the nearest by yaw. */
        fun configsFor(pose: FacePose): Iterable<PoseBucket> =
            values().filter { pose.yaw in it.yaw && pose.pitch in it.pitch }
                .ifEmpty { listOf(if (abs(pose.yaw) <= 20f) FRONTAL else if (pose.yaw < 0) LEFT else RIGHT) }
    }
}
