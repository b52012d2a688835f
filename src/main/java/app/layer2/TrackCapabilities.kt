package app.layer2

import app.clip.TimelineTrack
import app.clip.TrackType

/**
 * Layer2 캡처한 track capabilities.
 *
 * @property hasVideo       MASTER 또는 PIP track 여부
 * @property hasAudio       audio 포함 여부
 * @property isPip          PIP track 여부
 * @property supportsTransition transition 지원 여부 (MASTER track)
 * @property needsMaskSource 마스크 소스를 가진 clip 존재 여부
 * @property needsShiftSource shift 소스 필요 여부
 */
data class TrackCapabilities(
    val hasVideo: Boolean,
    val hasAudio: Boolean,
    val isPip: Boolean,
    val supportsTransition: Boolean,
    val needsMaskSource: Boolean,
    val needsShiftSource: Boolean
) {
    companion object {
        /**
         * needsShiftSource is always false here, and supportsTransition holds only for MASTER
         * tracks.
         */
        fun fromTrack(track: TimelineTrack): TrackCapabilities {
            val hasVideoPip  = track.type == TrackType.PIP
            val hasVideoMaster = track.type == TrackType.MASTER
            val hasVideo = hasVideoMaster || hasVideoPip
            val hasAudio = true  // 항상 audio를 가진 것으로 간주
            // A null clip list counts as no mask. A mask on either the video or the image sub-clip
            // is enough.
            val hasMask = track.clips.orEmpty().any {
                !it.videoClip?.maskSource.isNullOrEmpty() || !it.imageClip?.maskSource.isNullOrEmpty()
            }

            return TrackCapabilities(
                hasVideo = hasVideo,
                hasAudio = hasAudio,
                isPip = hasVideoPip,
                supportsTransition = hasVideoMaster,
                needsMaskSource = hasMask,
                needsShiftSource = false
            )
        }
    }
}
