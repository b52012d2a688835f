package app.layer2

import app.clip.ClipInfo
import app.clip.TimelineTrack
import app.clip.TrackType

/**
 * 将原时间线中的单个视觉 clip 提升为 overlay root。
 *
 * @property originalProject  原始工程
 * @property startUs          父时间线上 overlay clip 的起点（μs）
 * @property overlayProject   仅包含提升后 clip 的独立 MASTER track 工程
 * @property timelineOffsetUs overlay 内部时间到父时间线 positionUs 的常量映射
 * @property durationUs       提升后 clip 的 timeline 总时长（μs）
 */
class OverlayClip private constructor(
    val originalProject: TimelineProject,
    val startUs: Long,
    val overlayProject: TimelineProject,
    val timelineOffsetUs: Long,
    val durationUs: Long
) {
    /**
     * Overlay-local interval in μs. sourceOffsetUs is how much of the requested range fell before
     * overlay time 0 and was cut off.
     */
    data class OverlayTiming(
        val beginUs: Long,
        val endUs: Long,
        val sourceOffsetUs: Long
    )

    /** Return the overlay-local interval visible in a parent preview range. */
    fun computeTiming(rangeStartUs: Long, rangeEndUs: Long): OverlayTiming? {
        /**
         * When the offset is negative, a range starting at 0 maps to overlay time 0 instead of to
         * -timelineOffsetUs, so sourceOffsetUs stays 0 there.
         */
        val rawBeginUs = if (rangeStartUs == 0L && timelineOffsetUs < 0L) 0L else rangeStartUs - timelineOffsetUs
        val beginUs = rawBeginUs.coerceAtLeast(0L)
        /**
         * Example: offset 2_000_000, range 1_000_000..5_000_000 and duration 2_500_000 give begin
         * 0, end 2_500_000 and sourceOffsetUs 1_000_000.
         */
        val endUs = (rangeEndUs - timelineOffsetUs).coerceAtMost(durationUs)
        /**
         * Null when the range misses the overlay entirely or is empty after clamping.
         */
        if (endUs <= beginUs) return null
        return OverlayTiming(
            beginUs = beginUs,
            endUs = endUs,
            sourceOffsetUs = beginUs - rawBeginUs
        )
    }

    companion object {
        /**
         * 从原始工程中将目标视觉 clip 提升为 root。
         *
         * @return null 当目标 clip 不存在、速度非法、或无可用视觉内容
         */
        fun create(
            originalProject: TimelineProject,
            startUs: Long,          // 父时间线上的 clip start（μs）
            uuid: String,           // 目标 clip UUID
            videoDurationUs: (ClipInfo) -> Long?
        ): OverlayClip? {
            val sourceTrack = originalProject.tracks.firstOrNull { track ->
                track.capabilities.hasVideo &&
                    track.clips.any { it.uuid == uuid }
            } ?: return null
            val sourceClip = sourceTrack.clips.first { it.uuid == uuid }
            // Speed is used as a divisor below, so zero, negative, NaN and infinite speeds are
            // rejected.
            if (sourceClip.speed.isInfinite() || sourceClip.speed.isNaN() || sourceClip.speed <= 0.0) {
                return null
            }

            // 视觉 sub-clip 通过 [videoDurationUs] 读回自然时长；普通 image 使用 1 秒的固定时长。
            val durationUs = sourceClip.videoClip?.let {
                // The return inside let exits create, so a missing or non-positive natural
                // duration yields null.
                videoDurationUs(sourceClip)
                    ?.takeIf { duration -> duration > 0L }
                    ?: return null
            } ?: run {
                if (sourceClip.imageClip == null) return null
                1_000_000L
            }

            // Example: 4_000_000 μs at speed 2.0 gives 2.0 s, while an image keeps 1.0 s whatever
            // its speed.
            val startTimeline = 0.0
            // clip 的 duration 是 timeline 域秒：视觉 sub-clip 的 source 域时长需除以 speed。
            val durationTimeline = sourceClip.videoClip?.let { durationUs.toDouble() / 1_000_000.0 / sourceClip.speed }
                ?: (durationUs.toDouble() / 1_000_000.0)

            // 复制 clip wrapper：timeline start 从 0 开始，head-cut 信息编码在 [timelineOffsetUs] 里。
            @Suppress("DEPRECATION")
            val newClip = sourceClip.copy(
                start = startTimeline,
                duration = durationTimeline,
                videoClip = sourceClip.videoClip?.copy(
                    start = 0.0,
                    duration = durationUs.toDouble() / 1_000_000.0  // sub-clip 用 source-domain 秒
                ),
                imageClip = sourceClip.imageClip,
                transitionOpen = null,
                transitionEnd = null
            )
            // overlayDurationUs 是提升后 clip 的 timeline 级总时长（μs）。
            val overlayDurationUs = (newClip.duration * 1_000_000).toLong()
            // 根据 [newClip] 局部构造 MASTER track：仅保留 sourceTrack 的 trackId，
            // clips 替换为提升后的 [newClip]。
            val overlayTracks = listOf(
                TimelineTrack(
                    uuid = sourceTrack.trackId.value,
                    type = TrackType.MASTER,
                    clips = listOf(newClip)
                )
            )
            // A failure here also yields null, besides the cases listed for create.
            val overlay = TimelineProject.fromTimelines(overlayTracks)
                ?: return null

            // 父时间线到 overlay root 内部时间的静态映射。positionUs 减去该
            // offset 即 overlay 内部 timeline-μs。
            val sourceStartS = sourceClip.videoClip?.start ?: 0.0
            // Example: clip start 10 s, sub-clip start 4 s and speed 2.0 give 8_000_000. Images
            // use the clip start alone.
            val timelineOffsetUs = ((sourceClip.start - sourceStartS / sourceClip.speed) * 1_000_000).toLong()

            return OverlayClip(
                originalProject = originalProject,
                startUs = startUs,
                overlayProject = overlay,
                timelineOffsetUs = timelineOffsetUs,
                durationUs = overlayDurationUs
            )
        }
    }
}
