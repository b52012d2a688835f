/*
 * Plays a single media item as a one-clip timeline on top of PlaybackController and reports
 * progress to Flutter through an EventChannel sink. A caller resolves media with loadMedia,
 * derives crop geometry with computeCropInfo, then calls loadVideo, which builds and applies the
 * timeline and marks the player started. Until then, play, seekTo and suspend leave playback
 * untouched. The saved seek position is written by seeks, pauses, seek callbacks and the progress
 * task, and play reads it, so playback resumes from whichever of these wrote last. A Timer-driven
 * ProgressTask polls position and duration, posts progress fractions on the main thread, and
 * rewinds to the trim start once an enabled trim end is passed.
 */
package texture.player

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import app.layer2.AspectRatio
import app.layer2.Clip
import app.layer2.TrimRange
import app.render.EditingManager.Mode
import io.flutter.plugin.common.EventChannel
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import app.log.Logger
import media.MediaAlbumHelper
import media.MediaMetadataRetrieverUtil
import model.MediaInfo
import app.pipeline.PlaybackController
import app.playback.VideoSizeInfo
import app.preview.PreviewSize
import app.layer.MovieEditor
import app.layer.MovieEditor.ExportScope
import app.layer.TimelineLayout
import app.context.AppContextHolder
import app.media4.SeekCalculator

class VideoPlayerWrap(useGpu: Boolean) : PlaybackController(useGpu) {
  private var eventSink: EventChannel.EventSink? = null
  private var progressTask: ProgressTask? = null
  /**
   * Created lazily and kept across stop/start cycles; only release cancels it, and it is then
   * nulled so a later start creates a fresh Timer.
   */
  private var progressTimer: Timer? = null
  /**
   * One-shot: stored by loadVideo and cleared after its first invocation.
   */
  private var prepareCallback: Function1<VideoSizeInfo?, Unit>? = null
  private lateinit var videoSizeInfo: VideoSizeInfo
  /**
   * Period of the progress task in milliseconds.
   */
  private var progressPeriod = 100

  /**
   * Guards the position and duration reads in ProgressTask.
   */
  private val lock = Any()

  /**
   * Holds the timeline's maximum video duration, set in applyTimeline, and serves as the end when
   * no trim is enabled.
   */
  private val currentPositionUs = AtomicLong(0L)
  /**
   * Position that play resumes from.
   */
  private val seekPositionUs = AtomicLong(0L)

  /**
   * Set once a timeline has been applied; gates play, seek, pause and progress polling.
   */
  private val started2 = AtomicBoolean(false)
  private var idle = true

  private var repeat = true

  /**
   * When enabled, start and end bound playback and progress reporting.
   */
  private val trimRange = TrimRange()

  // PlaybackController calls onRelease when a prepare completes, onPrepared when playback
  // completes, onEnd when a seek completes and onSeekComplete when paused.
  private val playerListener =
    object : PlaybackController.PlaybackCallback {

      override fun onRelease() {
        Logger.debug("CESARPlayerWrap", "onPrepared")
        // videoSizeInfo must already be set by loadVideo, which happens before the timeline is
        // applied.
        prepareCallback?.invoke(videoSizeInfo)
        prepareCallback = null
      }

      override fun onStarted() {
        Logger.debug("CESARPlayerWrap", "onPlaybackStarted")
      }

      override fun onSeekComplete() {}

      override fun onPrepared() {
        Logger.debug("CESARPlayerWrap", "onCompletion")
        // Only the non-repeating case emits the end event; with repeat on, nothing is sent.
        if (idle || !repeat) {
          if (!repeat) {
            eventSink?.success(
              mapOf(
                "progress" to (getPosition().toDouble() / getDuration()),
                "onPlayToEndTime" to true,
              )
            )
          }
        }
      }

      override fun onError() {}

      override fun onEnd() {
        Logger.debug("CESARPlayerWrap", "onSeekComplete")
        // Storing the landed position makes the next play start from the seek target.
        seekPositionUs.set(getPosition())
        eventSink?.success(mapOf("progress" to (getPosition().toDouble() / getDuration())))
      }

      override fun onBitmap(bitmap: Bitmap) {}

      override fun onMetadata(map: Map<*, *>) {}
    }

  fun setEventSink(sink: EventChannel.EventSink?) {
    eventSink = sink
  }

  fun setRepeat(isRepeat: Boolean) {
    repeat = isRepeat
    if (isRepeat) {
      setMode(Mode.PLAYBACK_REPEAT)
    } else {
      setMode(Mode.PLAYBACK_NORMAL)
    }
  }

  fun stop2() {
    idle = true
    stopProgressTimer()
  }

  fun setProgressPeriod(period: Int) {
    progressPeriod = period
  }

  @Synchronized fun startProgressTimer() {
    if (progressTimer == null) {
      progressTimer = Timer("CESARPlayerWrap_Timer")
    }
    // Returning when a task exists keeps repeated calls from stacking tasks on the same Timer.
    if (progressTask != null) {
      return
    }
    progressTask = ProgressTask()
    // First run comes after the task's 10 ms interval, then repeats every progressPeriod ms.
    progressTimer?.schedule(progressTask, progressTask!!.getInterval().toLong(), progressPeriod.toLong())
  }

  @Synchronized fun stopProgressTimer() {
    // Only the task is cancelled; the Timer thread stays for reuse.
    progressTask?.cancel()
    progressTask = null
  }

  override fun release() {
    // Pauses first so the position is saved and playback stopped before the Timer and base player
    // are torn down.
    this.suspend()
    synchronized(this) {
      progressTimer?.cancel()
      progressTimer = null
    }
    super.release()
  }

  fun buildTimeline(clips: List<Clip>, ratio: AspectRatio): MovieEditor? {
    val movie = MovieEditor()
    movie.setRatio(ratio)
    movie.setCanvasSize(ratio.width, ratio.height)

    for (clip in clips) {
      // Appends one entry per clip to track 0, at the index equal to the track's current clip
      // count, using only the clip's length.
      movie.insertClip(0, movie.getClipCountOnTrack(0), clip.length)
    }

    TimelineLayout.resolveTransitions(movie)

    return movie
  }

  fun getEventSink(): EventChannel.EventSink? {
    return eventSink
  }

  fun loadMedia(dataSourceType: String, path: String): MediaInfo? {
    var mediaItem: MediaInfo? = null
    // Any type other than "path" or "mediaUrl" leaves mediaItem null and ends in the failure
    // branch below.
    if (TextUtils.equals(dataSourceType, "asset")) {
      Logger.warn("CESARPlayerWrap", "not support load asset = $path")
      return null
    } else if (TextUtils.equals(dataSourceType, "path")) {
      mediaItem = MediaMetadataRetrieverUtil.getLocalMediaItem(path)
    } else if (TextUtils.equals(dataSourceType, "mediaUrl")) {
      mediaItem = MediaMetadataRetrieverUtil.getMediaItemByPath(path)
    }

    // The retriever still makes an item for a local file that is not there; the engine's own rule
    // (SeekCalculator.isMissingLocalFile) finds it unloadable.
    if (mediaItem == null || SeekCalculator.isMissingLocalFile(mediaItem.path)) {
      Logger.warn("CESARPlayerWrap", "fail to load video :" + path)
      return null
    }
    return mediaItem
  }

  private fun getClippedPositionUs(): Long {
    return if (trimRange.enabled) trimRange.start else 0L
  }

  private fun getClippedDurationUs(): Long {
    // The untrimmed end is the duration stored by applyTimeline.
    return if (trimRange.enabled) trimRange.end else currentPositionUs.get()
  }

  fun computeCropInfo(
    mediaItem: MediaInfo,
    centerXRatio: Double?,
    centerYRatio: Double?,
    widthRatio: Double?,
    heightRatio: Double?,
    maxEdgeLength: Int,
    is32Align: Boolean,
    flipped: Boolean,
    context: Context
  ): VideoSizeInfo {
    // Any missing ratio yields a default-built size info with no crop values set.
    if (widthRatio == null || heightRatio == null || centerXRatio == null || centerYRatio == null) {
      Logger.debug("VideoPreviewPlugin", "crop x, y is wrong")
      return VideoSizeInfo.Builder().build()
    }

    var width = mediaItem.width
    var height = mediaItem.height

    // prefer the display size reported by the media format
    val path = mediaItem.path
    if (path != null) {
      val videoFormat = MediaAlbumHelper.getVideoFormat(context, null, path)
      if (videoFormat != null) {
        if (videoFormat.containsKey("display-width")) {
          width = videoFormat.getInteger("display-width")
        }
        if (videoFormat.containsKey("display-height")) {
          height = videoFormat.getInteger("display-height")
        }
      }
    }

    // Example: 1920x1080 display size with maxEdgeLength 720 gives ratio 0.5625, so the else
    // branch sets longEdge 720 and shortEdge 720 / 0.5625 = 1280.
    val ratio = height.toFloat() / width.toFloat()
    val shortEdge: Int
    val longEdge: Int
    if (ratio > 1.0f) { // 长边为高
      shortEdge = min(width, maxEdgeLength)
      longEdge = (shortEdge * ratio).toInt()
    } else {
      longEdge = min(height, maxEdgeLength)
      shortEdge = (longEdge.toFloat() / ratio).toInt()
    }

    val widthF: Int
    val heightF: Int
    val xF: Int
    val yF: Int
    // For a 90 or 270 rotation, the width and height ratios scale the swapped edges.
    if (mediaItem.rotation == 90 || mediaItem.rotation == 270) {
      widthF = (longEdge * widthRatio).toInt()
      heightF = (shortEdge * heightRatio).toInt()
      xF = (longEdge * centerXRatio).toInt()
      yF = (shortEdge * centerYRatio).toInt()
    } else {
      widthF = (shortEdge * widthRatio).toInt()
      heightF = (longEdge * heightRatio).toInt()
      xF = (shortEdge * centerXRatio).toInt()
      yF = (longEdge * centerYRatio).toInt()
    }

    val finalWidth: Int
    val finalHeight: Int
    // Continuing the example with width and height ratios of 0.5: 640 stays 640, and 360 rounds
    // down to 352 when is32Align is false (multiples of 16) or stays 360 when true (multiples of
    // 4).
    if (!is32Align) {
      finalWidth = widthF / 16 * 16
      finalHeight = heightF / 16 * 16
    } else {
      finalWidth = widthF / 4 * 4
      finalHeight = heightF / 4 * 4
    }

    // always align by 2
    val finalX = xF / 2 * 2
    val finalY = yF / 2 * 2

    val info: VideoSizeInfo = VideoSizeInfo.Builder()
      .width(mediaItem.width)
      .height(mediaItem.height)
      .cropWidth(finalWidth)
      .cropHeight(finalHeight)
      .cropX(finalX)
      .cropY(finalY)
      .maxSize(maxEdgeLength)
      .rotation(mediaItem.rotation)
      .flipped(flipped)
      .build()

    return info
  }

  fun loadVideo(
    mediaItem: MediaInfo,
    sizeInfo: VideoSizeInfo,
    callback: (VideoSizeInfo?) -> Unit
  ) {
    Logger.info("CESARPlayerWrap", "loadVideo at $this")
    // The callback must be stored before applyTimeline so the prepare notification can reach it.
    prepareCallback = callback
    videoSizeInfo = sizeInfo

    setRenderTarget(PreviewSize(videoSizeInfo.width, videoSizeInfo.height))
    setSize(videoSizeInfo.width, videoSizeInfo.height)
    setCallback(playerListener)

    val movie = buildTimeline(
      listOf(
        Clip.create(mediaItem, videoSizeInfo, null)
      ),
      AspectRatio(videoSizeInfo.width, videoSizeInfo.height)
    )
    if (movie != null) {
      applyTimeline(movie, 0L, ExportScope.ALL)
      started2.set(true)
    } else {
      callback(null)
      prepareCallback = null
    }
  }

  @Synchronized
  fun suspend(): Boolean {
    Logger.info("CESARPlayerWrap", "onSuspend @$this")
    // Returns true when there is nothing to pause and false after pausing.
    return if (!started2.get()) {
      true
    } else {
      pausePlayback2()
      false
    }
  }

  fun pausePlayback2() {
    Logger.info("CESARPlayerWrap", "pause @$this")
    if (started2.get()) {
      seekPositionUs.set(getPosition())
      stopPlayback()
    }
    stop2()
  }

  fun play() {
    if (!started2.get()) {
      return
    }

    Logger.info("CESARPlayerWrap", "play @$this")
    val delayMs: Int

    val startUs = getClippedPositionUs()
    val endUs = getClippedDurationUs()
    val positionUs = seekPositionUs.get()
    // near the end: rewind to the start and give the seek time before starting
    if (positionUs < endUs - 60000) {
      delayMs = 0
    } else {
      seekTo(startUs, false, true)
      delayMs = 100
    }

    // Starting always goes through the main looper, even with no delay.
    Handler(Looper.getMainLooper()).postDelayed({ startPlaybackAsync() }, delayMs.toLong())
  }

  fun startPlaybackAsync() {
    if (!started2.get()) {
      return
    }

    Logger.debug("CESARPlayerWrap", "startAsync")
    startPlayback()

    // Clearing idle marks active playback; stop2 sets it again.
    idle = false
    startProgressTimer()
  }

  inner class ProgressTask internal constructor() : TimerTask() {
    private val interval = 10

    fun getInterval(): Int {
      return interval
    }

    override fun run() {
      // A task that has been replaced or stopped exits at once, so stale ticks never emit.
      if (progressTask != this) {
        return
      }

      val progress: Long
      val endUs: Long
      synchronized(lock) {
        if (!started2.get()) {
          return
        }

        progress = getPosition()
        endUs = getDuration()
        // Saving the polled position lets a later play resume from here.
        seekPositionUs.set(progress)
      }

      // Passing an enabled trim end cancels this task, then on the main thread stops playback,
      // seeks to the trim start and reports that start as a fraction of the duration.
      if (trimRange.enabled && progress >= trimRange.end) {
        if (progressTask != null) {
          cancel()
          AppContextHolder.runOnMainThread {
            stopPlayback()
            val startUs = getClippedPositionUs()
            val progressValue = (startUs.toDouble()) / endUs
            seekToSynced(startUs, true)
            eventSink?.success(mapOf("progress" to progressValue))
          }
        }
      } else {
        AppContextHolder.runOnMainThread {
          eventSink?.success(mapOf("progress" to (progress.toDouble() / endUs)))
        }
      }
    }
  }

  private fun applyTimeline(movie: MovieEditor, startUs: Long, scope: ExportScope) {
    // The end used by play when no trim is enabled comes from this value.
    currentPositionUs.set(movie.getMaxVideoDuration())
    seekPositionUs.set(startUs)
    loadSource(movie.buildExportFor(scope), startUs)
    // A new source starts idle with no progress task running.
    stop2()
  }

  fun seekTo(positionUs: Long, isFrameAccurateSeek: Boolean, isFrequentSeek: Boolean) {
    // Recorded even before start, so the first play begins from this position.
    seekPositionUs.set(positionUs)

    if (!started2.get()) {
      return
    }

    Logger.info("CESARPlayerWrap", "seek to $positionUs, isFast = $isFrameAccurateSeek, isCancelable = $isFrequentSeek")
    // When isFrameAccurateSeek is true, the base seekTo is used; otherwise seekToSynced receives
    // isFrequentSeek.
    if (isFrameAccurateSeek) {
      seekTo(positionUs)
    } else {
      seekToSynced(positionUs, isFrequentSeek)
    }
  }

  companion object {
  }
}
