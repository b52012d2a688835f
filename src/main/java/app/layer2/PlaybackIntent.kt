package app.layer2

/** Why a frame is rendered. */
enum class PlaybackIntent {
    PLAYBACK,
    PAUSED,
    EXPORT,
}
