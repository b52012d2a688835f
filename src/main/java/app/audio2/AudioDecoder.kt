/*
 * Plays the first audio track of a media source by pulling samples from a MediaExtractor into a
 * MediaCodec decoder and writing the decoded 16-bit PCM to a streaming AudioTrack. Construction
 * opens the source and, if it has an audio track, starts the codec and a playing track. Callers
 * then repeatedly call extractFrame, which feeds one input sample under inputLock, and
 * decodeFrame, which drains one output buffer under outputLock, so the input and output sides can
 * run on different threads. seekTo and flush take both locks to reset the codec, any pending
 * output and the track. getRenderPositionUs reports positionOffsetUs plus the track's played
 * frames in microseconds; a decoder format change rebuilds the track without breaking that
 * position.
 */
package app.audio2

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import app.context.AppContextHolder as App
import app.log.Logger
import app.media.LockUtils
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.locks.ReentrantLock

/**
 * 持有解封装器（MediaExtractor）、音频解码器（MediaCodec）、渲染器（AudioTrack）和所有音频相关状态。
 * 作为独立组件暴露 [seekTo]、[extractFrame] 和 [decodeFrame] 方法。
 */
@SuppressLint("UseKtx")
class AudioDecoder @Throws(IOException::class) constructor(
  private val context: Context,
  private val path: String,
) {
  companion object {
    private const val TAG = "PfAudioDecoder"
    /**
     * Both timeouts are in microseconds, so each dequeue waits at most 1 ms and then reports no
     * buffer with a negative index.
     */
    private const val OUTPUT_TIMEOUT_US = 1000L
    private const val INPUT_TIMEOUT_US = 1000L
    private const val WORK_CHUNK_BYTES = 4096 // 单次写入 AudioTrack 的最大字节数
  }

  /**
   * Stays null when the source has no audio track; extractFrame then returns false and decodeFrame
   * maps the missing codec to -1 and returns null.
   */
  private var codec: MediaCodec? = null
  /**
   * sampleRate and channelCount describe the stream, while the applied pair records what the
   * current AudioTrack was built with; writeToTrack and getRenderPositionUs read only the applied
   * pair.
   */
  private var sampleRate: Int = 0
  private var appliedSampleRate: Int = 0
  private var appliedChannelCount: Int = 0
  private var channelCount: Int = 0
  /**
   * Holds the last successful minimum buffer size so createTrack can fall back to it when
   * getMinBufferSize fails.
   */
  private var bufferSize: Int = 0

  /**
   * muted is the requested state and appliedMuted the last state actually set on the track;
   * writeToTrack compares them to pick up toggles mid-write.
   */
  @Volatile private var muted = false
  @Volatile private var appliedMuted = false
  /**
   * Volatile because setPlaying, setMuted and getRenderPositionUs read the track without taking
   * either lock.
   */
  @Volatile private var track: AudioTrack? = null
  /**
   * Duration of 1024 samples, e.g. 44100 Hz gives 23219 µs; seekTo uses it as its stopping margin.
   */
  private var frameDurationUs = 0L
  private var outputBuffer: ByteBuffer? = null
  /**
   * Presentation time of the pending, partly written output buffer; decodeFrame returns it once
   * that buffer is finished.
   */
  private var presentationTimeUs = 0L
  /**
   * Stream time that the track's playback head counts from; seekTo and reconfigureTrack set it.
   */
  private var positionOffsetUs = 0L
  private val extractor = MediaExtractor()
  /**
   * Set once the end-of-stream input buffer is queued, and cleared only by flush.
   */
  @Volatile private var inputEos = false

  private val inputLock = ReentrantLock()
  private val outputLock = ReentrantLock()

  /**
   * Reflects only the extractor side; decoded output may still be pending in the codec or the
   * track when this is true.
   */
  val isEof: Boolean get() = extractor.sampleTime == -1L

  /**
   * Any failure releases whatever was created so far and rethrows. A source without an audio track
   * makes openExtractor return null, leaving no codec or track.
   */
  init {
    try {
      openExtractor()?.let { configureDecoder(it) }
    } catch (e: Exception) {
      track?.release()
      codec?.release()
      extractor.release()
      throw e
    }
  }

  /**
   * Does nothing when there is no track.
   */
  fun setPlaying(p: Boolean) {
    val t = track ?: return
    try {
      // AudioTrack 在 release() 后会变为 STATE_UNINITIALIZED；在生命周期竞态期间调用控制 API
      // （例如 pause()/flush()/play()）可能会抛出 IllegalStateException。
      if (t.state != AudioTrack.STATE_INITIALIZED) return
      if (p) t.play() else t.pause()
    } catch (e: IllegalStateException) {
      Logger.debugError(TAG, "Skip play/pause on released AudioTrack", e)
    } catch (e: Exception) {
      Logger.error(TAG, "play($p) failed", e)
    }
  }

  /**
   * If the track is not initialized, appliedMuted stays behind and writeToTrack retries the change
   * during the next write.
   */
  fun setMuted(m: Boolean) {
    muted = m
    applyMuteState()
  }

  /**
   * Only codec is cleared afterwards, which makes extractFrame return false and decodeFrame return
   * null.
   */
  fun release() {
    // 在同时持有输入/输出锁时释放底层组件，避免与 decodeFrame()/extractFrame() 并发。
    LockUtils.withLocks(listOf(inputLock, outputLock), tag = "AudioDecoderRelease") {
      clearOutputState()
      codec?.stop()
      extractor.release()
      codec?.release()
      track?.release()
      codec = null
    }
  }

  @SuppressLint("NewApi")
  fun seekTo(positionUs: Long) {
    // Any Error or Exception is logged and not rethrown, so a failed seek never reaches the
    // caller.
    try {
      // Flushing first discards every buffer decoded from the old position before the extractor
      // moves.
      flush()
      positionOffsetUs = positionUs
      LockUtils.withLocks(listOf(inputLock), tag = "AudioDecoderSeek") {
        // SEEK_TO_PREVIOUS_SYNC lands on a sync sample at or before the target. The loop then
        // advances while the sample is more than two frames early. At 1,000,000 µs and 23219 µs
        // frames it stops at the first sample at or after 953,562 µs. The -1 check ends it at end
        // of stream, where the difference would otherwise stay large.
        extractor.seekTo(positionUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        while (positionUs - extractor.sampleTime > 2 * frameDurationUs && extractor.sampleTime != -1L) {
          extractor.advance()
        }
      }
    } catch (e: Error) {
      Logger.error(TAG, "[AudioDecoder] seek error: $e", e)
    } catch (e: Exception) {
      Logger.error(TAG, "[AudioDecoder] seek exception: $e", e)
    }
  }

  @SuppressLint("UseKtx")
  fun decodeFrame(): Long? {
    // Returns the presentation time of a buffer that was fully written and released during this
    // call. It returns null when no output was ready, the format changed, or a write was only
    // partial.
    var result: Long? = null; LockUtils.withLocks(listOf(outputLock), tag = "AudioDecoderDecodeFrame") {
      try {
        // 上一帧尚未写完时，先完成该帧的写入再拉取下一帧。
        // extractFrame 持有的是另一把锁，不会被此处阻塞。
        if (outputIndex >= 0) {
          // A still-unfinished pending buffer returns null and stays pending for the next call.
          if (!writeToTrack(outputBuffer)) return@withLocks
          // The codec buffer is released only after all its bytes have gone to the track, since
          // the ByteBuffer belongs to the codec until then.
          codec?.releaseOutputBuffer(outputIndex, false)
          result = presentationTimeUs
          clearOutputState()
        } else {
          val info = MediaCodec.BufferInfo()
          // Missing codec maps to -1, the try-again-later code. Other negative codes match no
          // branch and leave the result null.
          when (val outputIdx = codec?.dequeueOutputBuffer(info, OUTPUT_TIMEOUT_US) ?: -1) {
            // The track is rebuilt before any PCM in the new format is written.
            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> onOutputFormatChanged(codec?.outputFormat)
            in 0..Int.MAX_VALUE -> {
              val data = codec?.getOutputBuffer(outputIdx)
              if (data != null) {
                // Empty buffers, such as one carrying only the end-of-stream flag, are released
                // without writing but still report their time.
                if (info.size > 0) {
                  // Position and limit restrict the buffer to its valid bytes, so writeToTrack
                  // consumes exactly info.size.
                  data.position(info.offset)
                  data.limit(info.offset + info.size)
                  if (!writeToTrack(data)) {
                    // AudioTrack.write advances the buffer position, so the kept buffer resumes
                    // from the first unwritten byte.
                    outputIndex = outputIdx
                    outputBuffer = data
                    presentationTimeUs = info.presentationTimeUs
                    return@withLocks
                  }
                }
              }
              codec?.releaseOutputBuffer(outputIdx, false)
              result = info.presentationTimeUs
            }
          }
        }
      } catch (e: Exception) {
        // Every failure in this block, including those from onOutputFormatChanged, reaches the
        // caller as an AudioDecodeException.
        Logger.error(TAG, "audio decode exception: $e", e)
        throw AudioDecodeException("[ObtaLixPlayer] audio decode exception: $e")
      }
    }
    return result
  }

  /** 将输出缓冲区分块写入 [AudioTrack]；未写完时返回 false。 */
  private fun writeToTrack(data: ByteBuffer?): Boolean {
    // A null buffer counts as fully written.
    if (data == null) return true
    // Bytes per PCM frame: two bytes per 16-bit sample times the channel count, never below 2.
    val frameBytes = maxOf(2, appliedChannelCount * 2)
    // The largest multiple of frameBytes not above 4096, so each write ends on a frame boundary; 6
    // channels give 12-byte frames and 4092-byte chunks.
    val chunkBytes = maxOf(frameBytes, (WORK_CHUNK_BYTES / frameBytes) * frameBytes)
    while (data.remaining() > 0) {
      // 在写入循环期间应用静音切换，以便快速跟随用户操作。
      if (muted != appliedMuted) applyMuteState()
      val writeSize = minOf(data.remaining(), chunkBytes)
      // WRITE_BLOCKING waits for room in the track. A missing track counts as 0 and leaves the
      // buffer pending. A partial write simply loops for the remainder.
      val written = track?.write(data, writeSize, AudioTrack.WRITE_BLOCKING) ?: 0
      when {
        written < 0 -> {
          // 出现错误；丢弃输出帧，以免在下一次 decodeFrame() 调用时永久阻塞。
          Logger.warn(TAG, "AudioTrack.write failed with error code: $written"); return true
        }
        written == 0 -> return false // 未写入任何数据——稍后再试
      }
    }
    return true
  }

  /**
   * Returns true when an input buffer was filled and queued. It returns false when none freed up
   * within the timeout, the codec is gone, or end of stream was already queued.
   */
  fun extractFrame(): Boolean {
    // Input stops once the end-of-stream buffer has been queued or when there is no codec.
    var ok = false; if (codec == null || inputEos) return false;
    LockUtils.withLocks(listOf(inputLock), tag = "AudioDecoderExtractFrame") {
      try {
        val inIdx = codec?.dequeueInputBuffer(INPUT_TIMEOUT_US) ?: -1
        if (inIdx >= 0) {
          val inputBuf = codec?.getInputBuffer(inIdx)
          // readSampleData returns a negative size once the extractor is past its last sample,
          // which takes the end-of-stream branch.
          val size = extractor.readSampleData(inputBuf!!, 0)
          if (size > 0) {
            // The sample time is read before advance so the queued buffer carries its own
            // timestamp.
            codec?.queueInputBuffer(inIdx, 0, size, extractor.sampleTime, 0); extractor.advance()
          }
          else {
            // The end-of-stream buffer is queued only once; inputEos blocks further input until
            // flush.
            codec?.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputEos = true
          }
          ok = true
        }
      }
      catch (e: Exception) {
        // Failures reach the caller as an AudioExtractException.
        Logger.error(TAG, "[AudioDecoder] extract exception: $e", e)
        throw AudioExtractException("[ObtaLixPlayer] audio extractFrame: $e")
      }
    }
    return ok
  }

  @SuppressLint("UseKtx")
  fun flush() {
    // 在同时持有输入/输出锁时刷新编解码器和 AudioTrack，避免与 decodeFrame()/extractFrame() 并发。
    LockUtils.withLocks(listOf(inputLock, outputLock), tag = "AudioDecoderFlush") {
      // Codec flush invalidates every dequeued buffer index, so the pending output state must be
      // cleared too.
      codec?.flush()
      // Re-enables input so decoding can resume after a seek.
      inputEos = false
      clearOutputState()
      // stop and flush drop PCM queued in the track and reset its playback head to zero, which is
      // why seekTo stores the target in positionOffsetUs.
      track?.stop()
      track?.flush()
      track?.play()
    }
  }

  /**
   * Does not release the codec buffer; callers have either released it already or flushed the
   * codec.
   */
  private fun clearOutputState() {
    outputIndex = -1
    outputBuffer = null
    presentationTimeUs = 0L
  }

  /**
   * 通过渲染器将 playbackHeadPosition 转换为流时间偏移。
   */
  @SuppressLint("RestrictedApi")
  @Synchronized
  fun getRenderPositionUs(): Long {
    // E.g. an offset of 5,000,000 µs and a head of 22050 frames at 44100 Hz give 5,500,000 µs.
    // Without a usable rate it returns just the offset; without a track or on an exception it
    // returns 0.
    try {
      val t = track
      if (t != null) {
        // The head counts frames at the rate the track was built with, so the applied rate is
        // preferred over the track's reported one.
        val positionRate = appliedSampleRate.takeIf { it > 0 } ?: t.sampleRate
        if (positionRate <= 0) return positionOffsetUs
        return positionOffsetUs + (t.playbackHeadPosition.toDouble() / positionRate * 1_000_000).toLong()
      }
    } catch (e: Exception) {
      Logger.warnError(TAG, "getRenderPositionUs failed", e)
    }
    return 0L
  }

  @SuppressLint("UseKtx")
  private fun applyMuteState() {
    // appliedMuted is updated only after setVolume succeeds, so a skipped or failed change is
    // retried by writeToTrack.
    val m = muted; val vol = if (m) 0f else 1f
    track?.apply {
      try {
        // AudioTrack 实例在 release() 后可能处于无效状态；静音
        // 切换可能在快速生命周期转换期间并发执行。
        if (state != AudioTrack.STATE_INITIALIZED) return
        setVolume(vol)
        appliedMuted = m
      } catch (e: IllegalStateException) {
        Logger.info(TAG, "Skip applying mute on released AudioTrack: $e")
      } catch (e: Exception) {
        Logger.error(TAG, "applyMuteState failed", e)
      }
    }
  }

  private fun createTrack(
    sampleRate: Int,
    channelCount: Int = this.channelCount,
  ): AudioTrack {
    // Builds a 16-bit PCM streaming track for media playback with the given rate and channel
    // layout.
    val chMask = channelMask(channelCount)
    // 缓冲区取最小缓冲区大小的 4 倍；获取失败时沿用上次的值。
    val minBufferSize = AudioTrack.getMinBufferSize(sampleRate, chMask, AudioFormat.ENCODING_PCM_16BIT)
    // E.g. a minimum of 3528 bytes gives a 14112-byte track buffer.
    val buffSize = if (minBufferSize > 0) minBufferSize * 4 else bufferSize * 4
    // Stores the unmultiplied minimum, keeping the fallback the same size as the value it
    // replaces.
    bufferSize = if (minBufferSize > 0) minBufferSize else bufferSize
    val attrs = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_MEDIA)
      .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
      .build()
    val fmt = AudioFormat.Builder()
      .setSampleRate(sampleRate)
      .setChannelMask(chMask)
      .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
      .build()
    return AudioTrack.Builder().setAudioAttributes(attrs).setAudioFormat(fmt)
      .setBufferSizeInBytes(buffSize).setTransferMode(AudioTrack.MODE_STREAM)
      .build()
  }

  @SuppressLint("UseKtx")
  fun reconfigureTrack(sampleRate: Int, channelCount: Int) {
    // Taken from the old track before release, because the new track's head starts at zero;
    // storing it in positionOffsetUs keeps reported position continuous.
    val anchorPositionUs = getRenderPositionUs()
    // Captured before pause so the new track resumes playing only if the old one was.
    val playing = track?.playState == AudioTrack.PLAYSTATE_PLAYING
    track?.pause()
    track?.flush()
    track?.release()
    track = createTrack(sampleRate = sampleRate, channelCount = channelCount)
    // A new track starts at full volume, so the current mute state is applied again.
    applyMuteState()
    positionOffsetUs = anchorPositionUs
    if (playing) track?.play()
  }

  @Throws(IOException::class)
  private fun openExtractor(): MediaFormat? {
    // 打开文件失败时直接抛出 IOException，而不是返回 null。
    when {
      // Sources are chosen by prefix: an asset file descriptor, which use closes after
      // setDataSource, an absolute file path, or any other string parsed as a URI through the
      // context.
      path.startsWith("assets://") ->
        App.get().assets?.openFd(path.replace("assets://", ""))?.use { extractor.setDataSource(it) }
      path.startsWith("/") -> extractor.setDataSource(path)
      else -> extractor.setDataSource(context, Uri.parse(path), null)
    }
    var trackIndex = -1
    var fmt: MediaFormat? = null
    for (i in 0 until extractor.trackCount) {
      val f = extractor.getTrackFormat(i); fmt = f
      // The first track whose MIME type starts with audio/ is chosen, and its rate and channel
      // count set up the initial track sizing.
      if (f.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
        trackIndex = i
        channelCount = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        // Assumes 1024 samples per frame; e.g. 48000 Hz gives 21333 µs.
        frameDurationUs = (1024.0 / sampleRate * 1_000_000).toLong()
        bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask(channelCount),
          AudioFormat.ENCODING_PCM_16BIT)
        break
      }
    }
    if (trackIndex == -1) {
      // With no audio track the extractor is released and null is returned, so init configures no
      // decoder.
      extractor.release(); return null
    }
    extractor.selectTrack(trackIndex)
    // Rewinds to the start so decoding begins at the first sample.
    extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
    return fmt
  }

  @SuppressLint("UseKtx")
  @Throws(IOException::class)
  private fun configureDecoder(fmt: MediaFormat) {
    // Nothing is created when the format has no MIME type. Otherwise the codec is started without
    // a surface and a track at the container's rate and channels starts playing.
    fmt.getString(MediaFormat.KEY_MIME)?.let { mime ->
      codec = MediaCodec.createDecoderByType(mime)
      codec?.configure(fmt, null, null, 0)
      codec?.start()
      track = createTrack(sampleRate)
      appliedSampleRate = sampleRate
      appliedChannelCount = channelCount
      applyMuteState()
      track?.play()
    }
  }

  @SuppressLint("UseKtx")
  private fun onOutputFormatChanged(fmt: MediaFormat?) {
    // 解码器输出的采样率/声道数可能与容器中的值不同；变化时按新格式重建 AudioTrack。
    if (fmt == null || !fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)) return
    val newRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
    val newChannels = when {
      fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT) -> fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
      else -> appliedChannelCount
    }
    // Non-positive values from the decoder are ignored and the current track is kept.
    if (newRate <= 0 || newChannels <= 0) return
    // E.g. a container reporting 44100 Hz stereo with the decoder emitting 48000 Hz rebuilds the
    // track; an identical format does not.
    if (newRate == appliedSampleRate && newChannels == appliedChannelCount) return
    try {
      val oldRate = appliedSampleRate
      val oldChannels = appliedChannelCount
      reconfigureTrack(sampleRate = newRate, channelCount = newChannels)
      // The applied values change only after reconfigureTrack returned, since getRenderPositionUs
      // and writeToTrack size their math from them.
      appliedSampleRate = newRate; appliedChannelCount = newChannels
      sampleRate = newRate; channelCount = newChannels
      // Recomputed so seekTo's margin matches the new rate.
      frameDurationUs = (1024.0 / sampleRate * 1_000_000).toLong()
      Logger.info(
        TAG,
        "Audio output format changed: sampleRate $oldRate -> $newRate (reported: $newRate), channels $oldChannels -> $newChannels"
      )
    } catch (e: IllegalArgumentException) {
      // Only IllegalArgumentException is caught here; other exceptions propagate to decodeFrame,
      // which wraps them.
      Logger.error(TAG, "updatePlaybackRateFromOutputFormat failed", e)
    }
  }

  // 尚未完整写入 AudioTrack 的输出缓冲区索引；-1 表示没有。
  private var outputIndex: Int = -1
}

/**
 * Maps the channel count to an output mask; counts above 8 are rendered as stereo.
 */
internal fun channelMask(n: Int) = when (n) {
  1 -> AudioFormat.CHANNEL_OUT_MONO
  // Counts of 2, 0 and negatives also fall to stereo; 3, 5 and 7 add one speaker to a smaller mask
  // with a bitwise or.
  3 -> AudioFormat.CHANNEL_OUT_STEREO or AudioFormat.CHANNEL_OUT_FRONT_CENTER
  4 -> AudioFormat.CHANNEL_OUT_QUAD
  5 -> AudioFormat.CHANNEL_OUT_QUAD or AudioFormat.CHANNEL_OUT_FRONT_CENTER
  6 -> AudioFormat.CHANNEL_OUT_5POINT1
  7 -> AudioFormat.CHANNEL_OUT_5POINT1 or AudioFormat.CHANNEL_OUT_BACK_CENTER
  8 -> AudioFormat.CHANNEL_OUT_7POINT1_SURROUND
  else -> AudioFormat.CHANNEL_OUT_STEREO
}
