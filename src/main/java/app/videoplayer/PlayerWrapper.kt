package app.videoplayer

import androidx.media3.exoplayer.ExoPlayer

/**
 * One ExoPlayer with the last playback state its listener reported (3 = ready, 4 = ended) and
 * whether a frame has been rendered since the last seek.
 */
class PlayerWrapper {
    private var exoPlayer: ExoPlayer? = null
    val player: ExoPlayer? get() = exoPlayer
    var state: Int = 1
        private set
    private var rendered = false

    fun setPlayer(player: ExoPlayer) {
        exoPlayer = player
    }

    fun updateState(state: Int) {
        this.state = state
    }

    fun setRendered(rendered: Boolean) {
        this.rendered = rendered
    }

    fun isRendered(): Boolean = rendered
}
