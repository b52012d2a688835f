/*
 * Drives one or two muted ExoPlayer instances that draw into Flutter surface textures, keeping
 * them in step for side-by-side playback. initPlayers builds the players and their listeners, and
 * both listeners feed updatePlayback, which starts playback only once every existing player
 * reports state 3, realigning positions first when they differ. The first time all players are
 * ready, video metadata goes to the caller's callback and a loop starts pushing progress to
 * eventSink. All state lives in this singleton, so the controls do nothing until initPlayers has
 * run, and release clears everything again.
 */
package app.videoplayer

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.TextureView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.AssetDataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import io.flutter.plugin.common.EventChannel
import io.flutter.view.TextureRegistry
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("FunctionName")
object VideoPlayerManager {
    /**
     * Used in the progress formula and applied to players when they are built; initPlayers
     * overwrites it with its speed argument.
     */
    private var playbackSpeed: Float = 1.0f

    /**
     * Null until initPlayers runs and after release; every control below goes through safe calls,
     * so it quietly does nothing while these are null.
     */
    private var mainPlayer: PlayerWrapper? = null
    /**
     * Set only when initPlayers gets more than one asset; many checks treat null here as "no
     * second player to wait for".
     */
    private var comparePlayer: PlayerWrapper? = null

    /**
     * Requested play state rather than the actual player state; listener callbacks pass it to
     * updatePlayback so that a pending play resumes once the players become ready.
     */
    private var isPlaying: Boolean = false

    var eventSink: EventChannel.EventSink? = null
    /**
     * Makes sure the video info callback and the progress loop start at most once per initPlayers
     * call, whichever listener sees readiness first.
     */
    private val readyNotified = AtomicBoolean(false)
    /**
     * Non-null while the progress loop runs; launchProgressLoop checks it to avoid starting a
     * second loop.
     */
    private var scope: CoroutineScope? = null

    // Player states: 3 = ready, 4 = ended
    @SuppressLint("UnsafeOptInUsageError")
    fun initPlayers(
        context: Context,
        textureIdsForPlayer: List<TextureRegistry.SurfaceTextureEntry?>,
        assets: List<String>,
        speed: Float,
        sendVideoInfos: (Map<String, Any>) -> Unit
    ) {
        // Re-initializing releases the old players and cancels the old progress loop before new
        // ones are built.
        if (mainPlayer != null || comparePlayer != null) release()
        readyNotified.set(false)

        // With no assets, no player is created and the manager stays in its released state.
        if (assets.isEmpty()) return

        playbackSpeed = speed

        val mainWrapper = PlayerWrapper().also { wrapper ->
            ExoPlayer.Builder(context).build().also {
                val textureView = TextureView(context).apply {
                    // Uses the first texture entry; a null entry throws here because of the
                    // non-null assertion.
                    setSurfaceTexture(textureIdsForPlayer.first()!!.surfaceTexture())
                }
                it.setVideoTextureView(textureView)
                val assetPath = assets.first()
                if (assetPath.startsWith("assets://")) {
                    it.setMediaSource(createAssetMediaSource(context, assetPath))
                } else {
                    it.setMediaItem(MediaItem.fromUri(assetPath))
                }
                it.prepare()
                // Both players start silent; setMuted only ever changes the main player's volume.
                it.setVolume(0f)
                it.setPlaybackSpeed(playbackSpeed)
                it.addListener(object : Player.Listener {
                    override fun onRenderedFirstFrame() {
                        super.onRenderedFirstFrame()
                        // Marking the frame as rendered lets the compare player's first-frame
                        // callback know that the main player has shown something.
                        mainPlayer?.setRendered(true)
                        if (comparePlayer == null ||
                            (comparePlayer?.state == 3 && comparePlayer?.isRendered() == true)
                        ) updatePlayback(isPlaying)
                    }

                    override fun onPlaybackStateChanged(state: Int) {
                        super.onPlaybackStateChanged(state)
                        wrapper.updateState(state)
                        when (state) {
                            3 -> {
                                // Acts only when every existing player is ready, so with two
                                // players the later of the two ready events does the work.
                                if (comparePlayer == null || comparePlayer?.state == 3) {
                                    if (!readyNotified.get()) {
                                        readyNotified.set(true)
                                        sendVideoInfos(collectVideoInfo())
                                        launchProgressLoop()
                                    }
                                    updatePlayback(isPlaying)
                                }
                            }

                            4 -> {
                                // On reaching the end, both players are rewound to the start; when
                                // they report ready again this listener resumes them if isPlaying
                                // is still true, so playback loops.
                                seekAll(0)
                            }
                        }
                    }
                })
                wrapper.setPlayer(it)
            }
        }

        mainPlayer = mainWrapper

        // The compare player uses the last asset and the last texture entry, so with three assets
        // only the first and the third are played.
        if (assets.count() > 1) {

            val compareWrapper = PlayerWrapper().also { wrapper ->
                ExoPlayer.Builder(context)
                    .build()
                    .also {
                        val textureView = TextureView(context).apply {
                            setSurfaceTexture(textureIdsForPlayer.last()!!.surfaceTexture())
                        }
                        it.setVideoTextureView(textureView)
                        val assetPath = assets.last()
                        if (assetPath.startsWith("assets://")) {
                            it.setMediaSource(createAssetMediaSource(context, assetPath))
                        } else {
                            it.setMediaItem(MediaItem.fromUri(assetPath))
                        }
                        it.prepare()
                        it.setVolume(0f)
                        it.setPlaybackSpeed(playbackSpeed)
                        it.addListener(object : Player.Listener {
                            override fun onRenderedFirstFrame() {
                                super.onRenderedFirstFrame()
                                comparePlayer?.setRendered(true)
                                // Unlike the main listener, this one also requires the main player
                                // to have rendered a frame before it resumes playback.
                                if (mainPlayer?.state == 3 && mainPlayer?.isRendered() == true) updatePlayback(
                                    isPlaying
                                )
                            }

                            override fun onPlaybackStateChanged(state: Int) {
                                super.onPlaybackStateChanged(state)
                                wrapper.updateState(state)
                                when (state) {
                                    3 -> {
                                        if (mainPlayer?.state == 3) {
                                            if (!readyNotified.get()) {
                                                readyNotified.set(true)
                                                sendVideoInfos(collectVideoInfo())
                                                launchProgressLoop()
                                            }
                                            updatePlayback(isPlaying)
                                        }
                                    }

                                    4 -> {
                                        seekAll(0)
                                    }
                                }
                            }
                        })
                        wrapper.setPlayer(it)
                    }
            }

            comparePlayer = compareWrapper
        }
    }

    /**
     * The coroutine runs on the IO dispatcher but does all player and sink access on Main, about
     * every 33 ms; release cancels the scope and stops it.
     */
    private fun launchProgressLoop() {
        if (scope == null) {
            scope = CoroutineScope(Dispatchers.IO)
            scope?.launch {
                while (true) {
                    withContext(Dispatchers.Main) {
                        // Progress is position / (duration × speed); for example 5000 ms of 10000
                        // ms at speed 1.0 gives 0.5, and at speed 2.0 it gives 0.25.
                        mainPlayer?.player?.let {
                            eventSink?.success(
                                mapOf(
                                    "progress" to it.currentPosition / (it.duration
                                        .toDouble() * playbackSpeed)
                                )
                            )
                        }

                        // Sent on every tick for as long as either player stays in state 4.
                        if (mainPlayer?.state == 4 || comparePlayer?.state == 4) {
                            eventSink?.success(
                                mapOf("onPlayToEndTime" to true)
                            )
                        }
                    }
                    delay(33L)
                }
            }
        }
    }

    private fun selectLongerPlayer(): PlayerWrapper? {
        // Returns the compare player only when the main player's duration is larger, so the reported
        // duration comes from the smaller duration value.
        return if (comparePlayer != null && (mainPlayer?.player?.duration
                ?: -1) > (comparePlayer?.player?.duration ?: -1)
        ) comparePlayer else mainPlayer
    }

    fun collectVideoInfo(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()

        selectLongerPlayer()?.player?.let {
            // duration divided by 1000, e.g. 12500 gives 12.5.
            result["duration"] = it.duration.toDouble() / 1000
        }

        mainPlayer?.player?.let { player ->
            val format = player.videoFormat
            // For a rotation of 90 or 270, width and height are reported as height and width
            // instead of width and height.
            if (format?.rotationDegrees == 90 || format?.rotationDegrees == 270) {
                result["width"] = (format?.height?.toDouble() ?: 0.0)
                result["height"] = (format?.width?.toDouble() ?: 0.0)
            } else {
                result["width"] = (format?.width?.toDouble() ?: 0.0)
                result["height"] = (format?.height?.toDouble() ?: 0.0)
            }
            result["videoFps"] = (format?.frameRate?.toDouble() ?: 0.0)
        }

        comparePlayer?.player?.let { player ->
            val format = player.videoFormat
            if (format?.rotationDegrees == 90 || format?.rotationDegrees == 270) {
                result["comparedWidth"] = (format?.height?.toDouble() ?: 0.0)
                result["comparedHeight"] = (format?.width?.toDouble() ?: 0.0)
            } else {
                result["comparedWidth"] = (format?.width?.toDouble() ?: 0.0)
                result["comparedHeight"] = (format?.height?.toDouble() ?: 0.0)
            }
            // comparedDuration and comparedSrcDuration carry the same value, the compare player's
            // duration in seconds.
            result["comparedDuration"] = (player.duration.toDouble()) / 1000
            result["comparedSrcDuration"] = player.duration.toDouble() / 1000
            result["comparedFps"] = (format?.frameRate?.toDouble() ?: 0.0)
        }

        return result
    }

    fun createAssetMediaSource(context: Context, assetPath: String): MediaSource {
        val dataSourceProvider = AssetDataSource(context)
        dataSourceProvider.open(DataSpec(Uri.parse(assetPath.replace("assets://", "assets:///"))))
        val assetUri = dataSourceProvider.uri!!
        dataSourceProvider.close()
        return ProgressiveMediaSource.Factory { dataSourceProvider }.createMediaSource(MediaItem.fromUri(assetUri))
    }

    /**
     * Changes the speed of both players at once, and the stored value keeps the progress figures
     * in line with the new speed.
     */
    fun setPlaybackSpeed(speed: Float) {
        mainPlayer?.player?.setPlaybackSpeed(speed)
        comparePlayer?.player?.setPlaybackSpeed(speed)
        playbackSpeed = speed
    }

    private fun updatePlayback(play: Boolean = true) {
        // Does nothing unless every existing player is ready; a pending play is retried from the
        // listener callbacks.
        if (mainPlayer?.state != 3 || (comparePlayer != null && comparePlayer?.state != 3)) return
        if (!play) return
        // When the positions differ, both players are seeked to the main position minus 1 ms and
        // playback is not started here; a later ready or first-frame callback calls this method
        // again to start them together.
        if (comparePlayer != null && mainPlayer?.player?.currentPosition != comparePlayer?.player?.currentPosition) {
            var hasSeek = false
            mainPlayer?.player?.let {
                val position = it.currentPosition
                mainPlayer?.player?.seekTo(position - 1)
                comparePlayer?.player?.apply {
                    seekTo(position - 1)
                    hasSeek = true
                }
            }
            // If the main player has no ExoPlayer to read a position from, both players are
            // rewound to zero instead.
            if (!hasSeek) seekAll(0)
            return
        }
        mainPlayer?.player?.play()
        comparePlayer?.player?.play()
        isPlaying = true
    }

    fun seekAll(positionMs: Long) {
        // Clearing the rendered flags makes the first-frame callbacks wait for fresh frames after
        // the seek before resuming playback.
        mainPlayer?.setRendered(false)
        comparePlayer?.setRendered(false)
        mainPlayer?.player?.seekTo(positionMs)
        comparePlayer?.player?.seekTo(positionMs)
    }

    fun pauseAll() {
        // Clearing the flag first stops later ready or first-frame callbacks from restarting
        // playback.
        isPlaying = false
        mainPlayer?.player?.pause()
        comparePlayer?.player?.pause()
    }

    fun play() {
        // Setting the flag first means that if the players are not ready yet, the listener
        // callbacks start playback later.
        isPlaying = true
        updatePlayback()
    }

    fun setMuted(mute: Boolean) {
        mainPlayer?.player?.apply {
            setVolume(if (mute) 0f else 1f)
        }
    }

    fun isMainPlaying(): Boolean = mainPlayer?.player?.isPlaying ?: false
    /**
     * Resetting readyNotified and the scope lets the next initPlayers send video info and start
     * the progress loop again.
     */
    fun release() {
        mainPlayer?.player?.release()
        comparePlayer?.player?.release()
        mainPlayer = null
        comparePlayer = null
        readyNotified.set(false)
        scope?.cancel()
        scope = null
    }
}
