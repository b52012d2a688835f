package app.layer2

import app.clip.TrackType
import app.layer.MovieEditor

/**
 * TimelineTrack의 렌더 관련 정보만 포함하는 값 객체.
 *
 * @property trackId        TimelineProjectTrack.trackId.
 * @property role           TimelineProjectTrack.role.
 * @property zOrder         합성 순서.
 * @property movieTrackType MovieEditor normalized type:
 *   1 = master, 2 = pip, 4 = 기타.
 * @property hasVideo       video 렌더 필요 여부.
 * @property hasAudio       음성 버퍼 할당 여부.
 * @property isPip          moving PIP compositor 사용 여부.
 * @property supportsTransition fade transition session 지원 여부.
 * @property needsMaskSource mask 소스 프레임 버퍼 필요 여부.
 * @property needsShiftSource 밀기 소스 프레임 버퍼 필요 여부.
 */
data class TrackRenderSpec(
    val trackId: TrackId,
    val role: TrackRole,
    val zOrder: Int,
    val movieTrackType: Int,
    val hasVideo: Boolean,
    val hasAudio: Boolean,
    val isPip: Boolean,
    val supportsTransition: Boolean,
    val needsMaskSource: Boolean,
    val needsShiftSource: Boolean
) {
    /** MovieEditor.TrackSpec 변환. */
    fun toSpec(): MovieEditor.TrackSpec {
        // Arguments are positional, so their order must follow the TrackSpec constructor. zOrder
        // is not passed.
        return MovieEditor.TrackSpec(
            trackId.value,
            movieTrackType,
            role.value,
            hasVideo,
            hasAudio,
            isPip,
            supportsTransition,
            needsMaskSource,
            needsShiftSource
        )
    }

    companion object {
        /** TimelineProjectTrack에서 TrackRenderSpec를 구축. */
        fun fromTrack(track: TimelineProjectTrack): TrackRenderSpec = TrackRenderSpec(
            trackId = track.trackId,
            role = track.role,
            zOrder = track.zOrder,
            movieTrackType = when {
                // trackType is tested before capabilities, so a MASTER track always maps to 1 even
                // if isPip is set.
                track.trackType == TrackType.MASTER -> 1
                track.capabilities.isPip -> 2
                else -> 4
            },
            hasVideo = track.capabilities.hasVideo,
            hasAudio = track.capabilities.hasAudio,
            isPip = track.capabilities.isPip,
            supportsTransition = track.capabilities.supportsTransition,
            needsMaskSource = track.capabilities.needsMaskSource,
            needsShiftSource = track.capabilities.needsShiftSource
        )
    }
}
