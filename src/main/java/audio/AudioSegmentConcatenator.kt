/*
 * Cuts time ranges out of several audio sources and joins them into one MPEG-4 file; it can also
 * measure the RMS energy of a decoded range. concatenate opens one MediaExtractor per segment and
 * checks that sample rate and channel count agree. It then either remuxes the compressed AAC
 * samples straight into a MediaMuxer with rebased timestamps, or decodes each segment to PCM and
 * feeds it through one shared AAC encoder. In both paths a MuxerTrackState records the muxer track
 * and whether the muxer has started, and outputStartedTimeUs carries the running output time from
 * one segment to the next. Extractors are released in concatenate's finally block, and failures
 * come back as a null result.
 */
package audio

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.SystemClock
import app.log.Logger
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** 多段本地音频文件拼接工具。 */
internal object AudioSegmentConcatenator {
  /**
   * Moves every encoded buffer the encoder has ready into the muxer. With endOfStream false it
   * returns as soon as the encoder reports no output, so the transcode loop is never blocked. With
   * true it keeps polling until a buffer carrying the end-of-stream flag is released. The first
   * format-change event adds the muxer track and starts the muxer, and the shared state records
   * both for later calls.
   */
  private fun drainEncoder(
    codec: MediaCodec,
    muxer: MediaMuxer,
    muxerTrackState: MuxerTrackState,
    endOfStream: Boolean
  ) {
    val bufferInfo = MediaCodec.BufferInfo()
    while (true) {
      val outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0)
      when {
        outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
          // At end of stream, INFO_TRY_AGAIN_LATER does not end the loop, so the call spins with a
          // zero timeout until the encoder emits its final buffer.
          if (!endOfStream) return
        }

        outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
          // The muxer can take a track only once and only before start(), so later format changes
          // are ignored.
          if (!muxerTrackState.started) {
            muxerTrackState.trackIndex = muxer.addTrack(codec.outputFormat)
            muxer.start()
            muxerTrackState.started = true
          }
        }

        outputIndex >= 0 -> {
          val outputBuffer = codec.getOutputBuffer(outputIndex)
          // Empty buffers, and buffers produced before the muxer has a track, are released without
          // being written.
          if (outputBuffer != null && bufferInfo.size > 0 && muxerTrackState.started) {
            outputBuffer.position(bufferInfo.offset)
            outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
            muxer.writeSampleData(muxerTrackState.trackIndex, outputBuffer, bufferInfo)
          }
          // The buffer goes back to the codec whether or not it was written; otherwise the encoder
          // would run out of output slots.
          codec.releaseOutputBuffer(outputIndex, false)
          if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            return
          }
        }
      }
    }
  }

  /**
   * Feeds one decoded PCM region into the encoder, splitting it over as many encoder input buffers
   * as needed and draining the encoder after each one. Each chunk is stamped with the running
   * time, which starts at presentationTimeUs and grows by the chunk's duration. The time just past
   * the last byte is returned, and the caller uses it as this segment's written end. Zero or
   * negative size queues nothing and returns the start time unchanged.
   */
  private fun writeDecodedBuffer(
    codec: MediaCodec,
    muxer: MediaMuxer,
    muxerTrackState: MuxerTrackState,
    buffer: ByteBuffer,
    offset: Int,
    size: Int,
    presentationTimeUs: Long,
    bytesPerFrame: Int,
    sampleRate: Int
  ): Long {
    if (size <= 0) return presentationTimeUs
    // A duplicate shares the bytes but has its own position and limit, so trimming and reading
    // here leave the decoder's output buffer untouched.
    val source = buffer.duplicate()
    source.position(offset)
    source.limit(offset + size)
    var writtenTimeUs = presentationTimeUs
    while (source.hasRemaining()) {
      val inputIndex = codec.dequeueInputBuffer(0)
      // No free encoder input slot: drain output so the encoder can make room, then try again.
      if (inputIndex < 0) {
        drainEncoder(codec, muxer, muxerTrackState, false)
        continue
      }
      val inputBuffer = codec.getInputBuffer(inputIndex)
      if (inputBuffer == null) {
        // 拿不到编码输入缓冲区时提交一个空输入帧，然后重试。
        codec.queueInputBuffer(inputIndex, 0, 0, writtenTimeUs, 0)
        continue
      }
      inputBuffer.clear()
      // The chunk is cut down to whole frames so that no frame is split across two input buffers.
      // With 1023 bytes of space and 4 bytes per frame, 1020 bytes are sent. A remainder no larger
      // than one frame is sent as it is.
      var chunkSize = minOf(inputBuffer.remaining(), source.remaining())
      if (chunkSize > bytesPerFrame) {
        chunkSize -= chunkSize % bytesPerFrame
      }
      // Reached when the encoder input buffer has no space left; draining lets the encoder free
      // one.
      if (chunkSize <= 0) {
        drainEncoder(codec, muxer, muxerTrackState, false)
        continue
      }
      // The source limit is narrowed so that put() copies exactly chunkSize bytes, then restored
      // so the rest of the region stays readable.
      val oldLimit = source.limit()
      source.limit(source.position() + chunkSize)
      inputBuffer.put(source)
      source.limit(oldLimit)
      codec.queueInputBuffer(inputIndex, 0, chunkSize, writtenTimeUs, 0)
      // The timestamp moves forward by the chunk's whole frames, so the next chunk follows on
      // without a gap.
      writtenTimeUs += bytesToMicros(chunkSize, bytesPerFrame, sampleRate)
      drainEncoder(codec, muxer, muxerTrackState, false)
    }
    return writtenTimeUs
  }

  /**
   * Turns a PCM byte count into microseconds using whole frames and integer division. For example,
   * 4096 bytes at 4 bytes per frame is 1024 frames, and at 44100 Hz that is 1,024,000,000 / 44100
   * = 23219 µs. Any non-positive argument gives 0.
   */
  private fun bytesToMicros(bytes: Int, bytesPerFrame: Int, sampleRate: Int): Long {
    if (bytes <= 0 || bytesPerFrame <= 0 || sampleRate <= 0) return 0L
    return (bytes / bytesPerFrame).toLong() * 1_000_000L / sampleRate.toLong()
  }

  /** 秒转微秒；非有限值返回 0。 */
  fun secondsToMicros(seconds: Double): Long {
    // Truncates toward zero, so 1.5 s becomes 1,500,000 µs and a finite negative value stays
    // negative.
    if (!seconds.isInfinite() && !seconds.isNaN()) {
      return (seconds * 1_000_000.0).toLong()
    }
    return 0L
  }

  /**
   * Returns the first track whose MIME type starts with "audio/". If there is none it returns -1,
   * which callers treat as an unusable source.
   */
  private fun findAudioTrack(extractor: MediaExtractor): Int {
    for (index in 0 until extractor.trackCount) {
      val mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
      if (mime?.startsWith("audio/") == true) return index
    }
    return -1
  }

  private fun getOptionalInt(format: MediaFormat, key: String): Int? =
    if (format.containsKey(key)) format.getInteger(key) else null

  /**
   * Bytes per single-channel sample for the decoder's PCM encoding. A format with no encoding key
   * is treated as 16-bit, and an unknown encoding value also gives 2.
   */
  private fun pcmBytesPerSample(format: MediaFormat): Int {
    return when (getOptionalInt(format, MediaFormat.KEY_PCM_ENCODING)
      ?: AudioFormat.ENCODING_PCM_16BIT) {
      AudioFormat.ENCODING_PCM_8BIT -> 1
      AudioFormat.ENCODING_PCM_16BIT -> 2
      AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
      AudioFormat.ENCODING_PCM_32BIT -> 4
      AudioFormat.ENCODING_PCM_FLOAT -> 4
      else -> 2
    }
  }

  /**
   * Opens one extractor per segment, in segment order, and selects its audio track. The list is
   * all-or-nothing: on a missing track, a format AudioFormatSpec.from rejects, or any exception,
   * the current source and every source already prepared are released and null is returned. On
   * success the caller owns all the extractors and asset descriptors.
   */
  private fun prepareSources(
    context: Context,
    segments: List<AudioConcatSegment>
  ): List<PreparedSource>? {
    val prepared = ArrayList<PreparedSource>()
    for (segment in segments) {
      val extractor = MediaExtractor()
      var assetFileDescriptor: AssetFileDescriptor? = null
      try {
        assetFileDescriptor = setExtractorSource(context, extractor, segment.filePath)
        val trackIndex = findAudioTrack(extractor)
        if (trackIndex < 0) {
          Logger.warn(TAG, "concatenateAudioSegments missing audio track: ${segment.filePath}")
          releaseSource(extractor, assetFileDescriptor)
          releaseSources(prepared)
          return null
        }
        val audioFormat = extractor.getTrackFormat(trackIndex)
        val streamFormat = AudioFormatSpec.from(audioFormat)
        if (streamFormat == null) {
          Logger.warn(TAG, "concatenateAudioSegments invalid audio format: ${segment.filePath}")
          releaseSource(extractor, assetFileDescriptor)
          releaseSources(prepared)
          return null
        }
        // Selecting the track is needed before readSampleData or seekTo return data for it.
        extractor.selectTrack(trackIndex)
        prepared.add(
          PreparedSource(
            segment = segment,
            descriptor = streamFormat,
            extractor = extractor,
            assetFileDescriptor = assetFileDescriptor,
            audioTrackIndex = trackIndex,
            audioFormat = audioFormat
          )
        )
      } catch (throwable: Throwable) {
        Logger.error(
          TAG,
          "concatenateAudioSegments prepare source failed: ${segment.filePath}",
          throwable
        )
        // The failing segment's own extractor is not yet in the list, so it is released separately
        // before the prepared ones.
        releaseSource(extractor, assetFileDescriptor)
        releaseSources(prepared)
        return null
      }
    }
    return prepared
  }

  private fun releaseSources(prepared: List<PreparedSource>) {
    for (item in prepared) {
      releaseSource(item.extractor, item.assetFileDescriptor)
    }
  }

  /**
   * Each close is wrapped on its own, so a failure closing the descriptor still lets the extractor
   * be released.
   */
  private fun releaseSource(extractor: MediaExtractor, assetFileDescriptor: AssetFileDescriptor?) {
    runCatching { assetFileDescriptor?.close() }
    runCatching { extractor.release() }
  }

  /**
   * Copies compressed samples from each segment's trimmed range into one muxer track without
   * decoding them. Each segment's first kept sample is moved to outputStartedTimeUs, and the next
   * segment starts where this one's last sample ends. Returns the output path, or null if a format
   * mismatch, an exception, no samples at all, or a failed muxer stop occurs.
   */
  private fun remuxSegments(
    prepared: List<PreparedSource>,
    outputPath: String,
    writeProgress: WriteProgress
  ): String? {
    var muxer: MediaMuxer? = null
    val muxerTrackState = MuxerTrackState()
    val bufferInfo = MediaCodec.BufferInfo()
    var outputFormat: AudioFormatSpec? = null
    var outputStartedTimeUs = 0L
    var wroteSample = false
    try {
      muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
      for ((segmentIndex, item) in prepared.withIndex()) {
        val segmentStartedAt = SystemClock.elapsedRealtime()
        try {
          val extractor = item.extractor
          val segment = item.segment
          val audioFormat = item.audioFormat
          val streamFormat = item.descriptor
          // The single output track takes the first segment's MediaFormat. Later segments must
          // have an AudioFormatSpec equal to it, because their samples are written into that same
          // track.
          if (outputFormat == null) {
            muxerTrackState.trackIndex = muxer.addTrack(audioFormat)
            muxer.start()
            muxerTrackState.started = true
            outputFormat = streamFormat
          } else if (outputFormat != streamFormat) {
            Logger.warn(
              TAG,
              "concatenateAudioSegments incompatible audio format: ${segment.filePath}, expected=$outputFormat actual=$streamFormat"
            )
            if (muxerTrackState.started) {
              runCatching { muxer.stop() }
                .onFailure { error ->
                  Logger.warn(
                    TAG,
                    "concatenateAudioSegments stop muxer failed: ${error.message}"
                  )
                }
            }
            runCatching { muxer.release() }
              .onFailure { error ->
                Logger.warn(
                  TAG,
                  "concatenateAudioSegments release muxer failed: ${error.message}"
                )
              }
            deleteFile(outputPath)
            return null
          }
          // A negative start or duration is clamped to 0. A zero duration makes endUs equal
          // startUs, and that segment writes nothing.
          val startUs = segment.startTimeUs.coerceAtLeast(0L)
          val endUs = startUs + segment.durationUs.coerceAtLeast(0L)
          var segmentBaseTimeUs = -1L
          var segmentAdvancedTimeUs = 0L
          // A sync-point seek may land before startUs, so the loop below skips samples earlier
          // than the requested start.
          extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
          // Holds one compressed sample. It is at least 1 MiB, or the track's declared maximum
          // input size if that is larger.
          val segmentInputBuffer =
            ByteBuffer.allocateDirect(
              if (audioFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                maxOf(1024 * 1024, audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
              } else {
                1024 * 1024
              }
            )
          while (true) {
            val sampleTimeUs = extractor.sampleTime
            // Ends the segment when the extractor is exhausted (negative time) or the next sample
            // starts at or after the trimmed end.
            if (sampleTimeUs < 0L || sampleTimeUs >= endUs) break
            if (sampleTimeUs < startUs) {
              if (!extractor.advance()) break
              continue
            }
            segmentInputBuffer.clear()
            val sampleSize = extractor.readSampleData(segmentInputBuffer, 0)
            if (sampleSize < 0) break
            // The first kept sample's time becomes this segment's zero point for output
            // timestamps.
            if (segmentBaseTimeUs < 0L) {
              segmentBaseTimeUs = sampleTimeUs
            }
            val sampleFlags = extractor.sampleFlags
            // The extractor advances before the write so the next sample's time can give the
            // current sample's duration.
            val extractorAdvanced = extractor.advance()
            val nextSampleTimeUs = extractor.sampleTime
            // 样本时长取到下一个样本（或片段结尾）的间隔
            val sampleEndTimeUs =
              if (extractorAdvanced && nextSampleTimeUs >= 0L && nextSampleTimeUs <= endUs) {
                nextSampleTimeUs
              } else {
                endUs
              }
            // If there is no next sample, or it lies past the range, the duration runs to endUs.
            // For example, a last sample at 4,990,000 µs with endUs 5,000,000 lasts 10,000 µs.
            val sampleDurationUs = (sampleEndTimeUs - sampleTimeUs).coerceAtLeast(0L)
            val segmentOffsetUs = sampleTimeUs - segmentBaseTimeUs
            // For example, if 3,000,000 µs were written by earlier segments and this sample is
            // 23,220 µs after the segment base, it is written at 3,023,220 µs.
            val presentationTimeUs = outputStartedTimeUs + segmentOffsetUs
            bufferInfo.offset = 0
            bufferInfo.size = sampleSize
            bufferInfo.flags = sampleFlags
            bufferInfo.presentationTimeUs = presentationTimeUs
            muxer.writeSampleData(muxerTrackState.trackIndex, segmentInputBuffer, bufferInfo)
            writeProgress.onProgress(presentationTimeUs + sampleDurationUs)
            // Keeps the offset of the end of the last written sample. After the loop this becomes
            // the segment's length in the output.
            segmentAdvancedTimeUs = segmentOffsetUs + sampleDurationUs
            wroteSample = true
            // If advance() failed there is nothing left to read, so the loop stops after writing
            // this sample.
            if (!extractorAdvanced) break
          }
          val segmentWrittenUs = if (segmentAdvancedTimeUs > 0L) segmentAdvancedTimeUs else 0L
          // The next segment's first sample is placed exactly at this segment's end.
          outputStartedTimeUs += segmentWrittenUs
          log(
            "segment[$segmentIndex] remux done elapsed=${SystemClock.elapsedRealtime() - segmentStartedAt}ms, trimmed=${formatSeconds(segment.durationUs)}, written=${formatSeconds(segmentWrittenUs)}"
          )
        } catch (throwable: Throwable) {
          Logger.error(
            TAG,
            "concatenateAudioSegments segment failed: ${item.segment.filePath}",
            throwable
          )
          if (muxerTrackState.started) {
            runCatching { muxer.stop() }
              .onFailure { error ->
                Logger.warn(
                  TAG,
                  "concatenateAudioSegments stop muxer failed: ${error.message}"
                )
              }
          }
          runCatching { muxer.release() }
            .onFailure { error ->
              Logger.warn(
                TAG,
                "concatenateAudioSegments release muxer failed: ${error.message}"
              )
            }
          deleteFile(outputPath)
          return null
        }
      }
      // When every range was empty the muxer is closed and null is returned; the file is not
      // deleted on this path.
      if (!wroteSample) {
        if (muxerTrackState.started) {
          runCatching { muxer.stop() }
            .onFailure { error ->
              Logger.warn(
                TAG,
                "concatenateAudioSegments stop muxer failed: ${error.message}"
              )
            }
        }
        runCatching { muxer.release() }
          .onFailure { error ->
            Logger.warn(
              TAG,
              "concatenateAudioSegments release muxer failed: ${error.message}"
            )
          }
        return null
      }
      // Starts as true so that a muxer that never started does not count as a failed stop.
      var muxerStopped = true
      if (muxerTrackState.started) {
        muxerStopped = runCatching { muxer.stop() }
          .onFailure { error ->
            Logger.warn(
              TAG,
              "concatenateAudioSegments stop muxer failed: ${error.message}"
            )
          }
          .isSuccess
      }
      runCatching { muxer.release() }
        .onFailure { error ->
          Logger.warn(
            TAG,
            "concatenateAudioSegments release muxer failed: ${error.message}"
          )
        }
      // stop() is what finishes the MPEG-4 file, so a failed stop deletes the output instead of
      // returning it.
      if (!muxerStopped) {
        deleteFile(outputPath)
        return null
      }
      return outputPath
    } catch (throwable: Throwable) {
      // Reached only for exceptions outside the per-segment handler, such as the MediaMuxer
      // constructor failing. Here the muxer is closed but the file is not deleted.
      Logger.error(TAG, "concatenateAudioSegments muxer failed", throwable)
      if (muxerTrackState.started) {
        runCatching { muxer?.stop() }
          .onFailure { error ->
            Logger.warn(
              TAG,
              "concatenateAudioSegments stop muxer failed: ${error.message}"
            )
          }
      }
      runCatching { muxer?.release() }
        .onFailure { error ->
          Logger.warn(
            TAG,
            "concatenateAudioSegments release muxer failed: ${error.message}"
          )
        }
      return null
    }
  }

  /**
   * Decodes each segment's range to PCM and feeds it into one AAC-LC encoder, whose output goes to
   * one muxer track. Each segment gets a fresh decoder, released in the inner finally block.
   * Decoder output is rebased so a segment's first in-range frame lands at outputStartedTimeUs.
   * After the last segment, end of stream is sent to the encoder and its remaining output is
   * drained. The outer finally block then stops and releases the encoder and muxer.
   */
  private fun transcodeSegments(
    prepared: List<PreparedSource>,
    outputPath: String,
    sampleRate: Int,
    channels: Int,
    writeProgress: WriteProgress
  ): String? {
    // Returns before any file or codec is created; concatenate passes the first segment's rate and
    // channel count here.
    if (channels <= 0 || sampleRate <= 0) return null
    var muxer: MediaMuxer? = null
    var encoder: MediaCodec? = null
    val outputTrackState = MuxerTrackState()
    var outputStartedTimeUs = 0L
    var wroteSample = false
    try {
      muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
      encoder = createEncoder(MediaFormat.MIMETYPE_AUDIO_AAC)
      val encoderFormat =
        MediaFormat.createAudioFormat(
          MediaFormat.MIMETYPE_AUDIO_AAC,
          sampleRate,
          channels
        )
      encoderFormat.setInteger(
        MediaFormat.KEY_AAC_PROFILE,
        MediaCodecInfo.CodecProfileLevel.AACObjectLC
      )
      // Fixed at 128 kbps. The 1 MiB input size asks the encoder for large input buffers, which
      // writeDecodedBuffer fills in frame-sized chunks.
      encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
      encoderFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024 * 1024)
      encoder.configure(
        encoderFormat,
        null,
        null,
        MediaCodec.CONFIGURE_FLAG_ENCODE
      )
      encoder.start()

      for (segmentIndex in prepared.indices) {
        val item = prepared[segmentIndex]
        val segment = item.segment
        val segmentStartedAt = SystemClock.elapsedRealtime()
        var segmentDecoder: MediaCodec? = null
        try {
          val extractor = item.extractor
          val startUs = segment.startTimeUs.coerceAtLeast(0L)
          val endUs = startUs + segment.durationUs.coerceAtLeast(0L)
          // An empty range is skipped before a decoder is created, and outputStartedTimeUs is left
          // unchanged.
          if (endUs <= startUs) continue
          segmentDecoder = createDecoder(item.descriptor.mime)
          segmentDecoder.configure(item.audioFormat, null, null, 0)
          segmentDecoder.start()
          extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
          val decoderInfo = MediaCodec.BufferInfo()
          var inputDone = false
          var outputDone = false
          // Assumes 16-bit PCM until the decoder reports its real output format.
          var pcmBytesPerFrame = channels * 2
          // If the segment writes nothing, it ends where it began, so it takes no time in the
          // output.
          var segmentWrittenTimeUs = outputStartedTimeUs
          var firstPresentationTimeUs = -1L
          while (!outputDone) {
            if (!inputDone) {
              val inputIndex = segmentDecoder.dequeueInputBuffer(0)
              if (inputIndex >= 0) {
                val inputBuffer = segmentDecoder.getInputBuffer(inputIndex)
                if (inputBuffer == null) {
                  // 拿不到解码输入缓冲区时直接结束输入。
                  segmentDecoder.queueInputBuffer(
                    inputIndex,
                    0,
                    0,
                    0,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                  )
                  inputDone = true
                } else {
                  inputBuffer.clear()
                  val sampleTimeUs = extractor.sampleTime
                  // The range end is exclusive, so a compressed sample starting exactly at endUs
                  // is not decoded.
                  if (sampleTimeUs < 0L || sampleTimeUs >= endUs) {
                    segmentDecoder.queueInputBuffer(
                      inputIndex,
                      0,
                      0,
                      0,
                      MediaCodec.BUFFER_FLAG_END_OF_STREAM
                    )
                    inputDone = true
                  } else {
                    val sampleSize = extractor.readSampleData(inputBuffer, 0)
                    if (sampleSize < 0) {
                      segmentDecoder.queueInputBuffer(
                        inputIndex,
                        0,
                        0,
                        0,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM
                      )
                      inputDone = true
                    } else {
                      segmentDecoder.queueInputBuffer(inputIndex, 0, sampleSize, sampleTimeUs, 0)
                      extractor.advance()
                    }
                  }
                }
              }
            }

            // One output poll per pass, with zero timeout, so input feeding and output draining
            // take turns in the same thread.
            when (
              val outputIndex =
                segmentDecoder.dequeueOutputBuffer(decoderInfo, 0)
            ) {
              MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                val format = segmentDecoder.outputFormat
                val outputSampleRate =
                  getOptionalInt(format, MediaFormat.KEY_SAMPLE_RATE)
                val outputChannels =
                  getOptionalInt(format, MediaFormat.KEY_CHANNEL_COUNT)
                val frameChannels = outputChannels ?: channels
                // For example, 2 channels of 16-bit PCM is 4 bytes per frame, which is the divisor
                // used for chunking and timing in writeDecodedBuffer.
                pcmBytesPerFrame = frameChannels * pcmBytesPerSample(format)
                // The encoder was set up for the first segment's rate and channels, so decoder
                // output that differs cannot be encoded and the whole run fails.
                if (outputSampleRate != null && outputSampleRate != sampleRate) {
                  Logger.warn(
                    TAG,
                    "concatenateAudioSegments unsupported decoder sample rate: expected=$sampleRate actual=$outputSampleRate file=${segment.filePath}"
                  )
                  deleteFile(outputPath)
                  return null
                }
                if (outputChannels != null && outputChannels != channels) {
                  Logger.warn(
                    TAG,
                    "concatenateAudioSegments unsupported decoder channel count: expected=$channels actual=$outputChannels file=${segment.filePath}"
                  )
                  deleteFile(outputPath)
                  return null
                }
                if (pcmBytesPerFrame <= 0) {
                  Logger.warn(
                    TAG,
                    "concatenateAudioSegments invalid decoder pcm format: ${segment.filePath}"
                  )
                  deleteFile(outputPath)
                  return null
                }
              }

              // While the decoder has nothing ready, encoder output is drained so the encoder
              // keeps freeing buffers.
              MediaCodec.INFO_TRY_AGAIN_LATER -> {
                drainEncoder(encoder, muxer, outputTrackState, false)
              }

              else -> {
                if (outputIndex >= 0) {
                  if (decoderInfo.size > 0) {
                    val sampleTimeUs = decoderInfo.presentationTimeUs
                    // Decoded frames from before startUs, produced by the sync-point seek, are
                    // dropped, and so are frames at or after endUs.
                    if (sampleTimeUs >= startUs && sampleTimeUs < endUs) {
                      val outputBuffer = segmentDecoder.getOutputBuffer(outputIndex)
                      if (outputBuffer != null) {
                        // 以本段第一个解码输出的时间戳为基准
                        if (firstPresentationTimeUs < 0L) {
                          firstPresentationTimeUs = sampleTimeUs
                        }
                        // The returned time becomes the segment's written end, so the next segment
                        // starts right after the last PCM chunk fed to the encoder.
                        segmentWrittenTimeUs =
                          writeDecodedBuffer(
                            encoder,
                            muxer,
                            outputTrackState,
                            outputBuffer,
                            decoderInfo.offset,
                            decoderInfo.size,
                            outputStartedTimeUs + (sampleTimeUs - firstPresentationTimeUs),
                            pcmBytesPerFrame,
                            sampleRate
                          )
                        writeProgress.onProgress(segmentWrittenTimeUs)
                        wroteSample = true
                      }
                    }
                  }
                  segmentDecoder.releaseOutputBuffer(outputIndex, false)
                  drainEncoder(encoder, muxer, outputTrackState, false)
                  if ((decoderInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputDone = true
                  }
                }
              }
            }
          }
          log(
            "segment[$segmentIndex] transcode done elapsed=${SystemClock.elapsedRealtime() - segmentStartedAt}ms, trimmed=${formatSeconds(segment.durationUs)}, written=${formatSeconds(segmentWrittenTimeUs - outputStartedTimeUs)}"
          )
          // Carries the running output time forward to the next segment.
          outputStartedTimeUs = segmentWrittenTimeUs
        } catch (throwable: Throwable) {
          Logger.error(
            TAG,
            "concatenateAudioSegments transcode failed: ${segment.filePath}",
            throwable
          )
          deleteFile(outputPath)
          return null
        } finally {
          // Runs on success, on skip and on early return, so each segment's decoder is always
          // stopped and released.
          runCatching { segmentDecoder?.stop() }
          runCatching { segmentDecoder?.release() }
        }
      }

      // Nothing was written, so the encoder never produced a track. The file is deleted and the
      // finally block still closes the codec and muxer.
      if (!wroteSample) {
        deleteFile(outputPath)
        return null
      }
      // End of stream must be queued before the final drain; otherwise drainEncoder(true) would
      // never see the end-of-stream flag and would not return.
      signalEncoderEndOfStream(encoder, muxer, outputTrackState)
      drainEncoder(encoder, muxer, outputTrackState, true)
      return outputPath
    } catch (throwable: Throwable) {
      Logger.error(TAG, "concatenateAudioSegments transcode muxer failed", throwable)
      deleteFile(outputPath)
      return null
    } finally {
      // Runs after every try outcome, including the early returns inside the loop.
      runCatching { encoder?.stop() }
      runCatching { encoder?.release() }
      val muxerStopResult = runCatching {
        if (outputTrackState.started) {
          muxer?.stop()
        }
      }
        .onFailure { error ->
          Logger.warn(
            TAG,
            "concatenateAudioSegments stop muxer failed: ${error.message}"
          )
        }
      runCatching { muxer?.release() }
        .onFailure { error ->
          Logger.warn(
            TAG,
            "concatenateAudioSegments release muxer failed: ${error.message}"
          )
        }
      // A return inside finally replaces any value the try or catch was returning, so a failed
      // muxer stop makes the whole call return null.
      if (muxerStopResult.isFailure) {
        deleteFile(outputPath)
        return null
      }
    }
  }

  /**
   * Queues an empty end-of-stream input buffer. While no input slot is free it drains output and
   * yields, trying at most 10,000 times.
   */
  private fun signalEncoderEndOfStream(
    encoder: MediaCodec,
    muxer: MediaMuxer,
    muxerTrackState: MuxerTrackState
  ) {
    val maxAttempts = 10_000
    for (attempt in 0 until maxAttempts) {
      val inputIndex = encoder.dequeueInputBuffer(0)
      if (inputIndex >= 0) {
        encoder.queueInputBuffer(
          inputIndex,
          0,
          0,
          0,
          MediaCodec.BUFFER_FLAG_END_OF_STREAM
        )
        return
      }
      drainEncoder(encoder, muxer, muxerTrackState, false)
      Thread.yield()
    }
    // error() throws IllegalStateException, which transcodeSegments' outer catch turns into a
    // deleted file and null.
    error("Failed to enqueue encoder end-of-stream buffer after $maxAttempts attempts")
  }

  /**
   * Points the extractor at an app asset, an absolute file path or a URI. For assets, the opened
   * descriptor is returned and the caller must close it through releaseSource; for the other two
   * cases the result is null.
   */
  private fun setExtractorSource(
    context: Context,
    extractor: MediaExtractor,
    filePath: String
  ): AssetFileDescriptor? {
    val assetPath = stripAssetPrefix(filePath)
    if (assetPath != null) {
      // The extractor reads the asset's slice of the package file using the descriptor's offset
      // and length.
      val assetFileDescriptor = context.assets.openFd(assetPath)
      extractor.setDataSource(
        assetFileDescriptor.fileDescriptor,
        assetFileDescriptor.startOffset,
        assetFileDescriptor.length
      )
      return assetFileDescriptor
    }
    if (filePath.startsWith("/")) {
      extractor.setDataSource(filePath)
    } else {
      extractor.setDataSource(context, Uri.parse(filePath), null)
    }
    return null
  }

  private fun stripAssetPrefix(filePath: String): String? {
    return when {
      filePath.startsWith("assets://") -> filePath.removePrefix("assets://")
      filePath.startsWith("asset://") -> filePath.removePrefix("asset://")
      filePath.startsWith("file:///android_asset/") ->
        filePath.removePrefix("file:///android_asset/")

      filePath.startsWith("flutter_assets/") -> filePath
      filePath.startsWith("assets/") -> filePath
      else -> null
    }
  }

  /**
   * Any exception is swallowed and the result of delete() is ignored, so callers never learn
   * whether the file is gone.
   */
  fun deleteFile(path: String) {
    runCatching {
      val file = File(path)
      if (file.exists()) {
        file.delete()
      }
    }
  }

  /**
   * A segment paired with its opened extractor, which already has the audio track selected. The
   * extractor and optional asset descriptor stay open until releaseSources closes them.
   */
  private data class PreparedSource(
    val segment: AudioConcatSegment,
    val descriptor: AudioFormatSpec,
    val extractor: MediaExtractor,
    val assetFileDescriptor: AssetFileDescriptor?,
    val audioTrackIndex: Int,
    val audioFormat: MediaFormat
  )

  private data class CodecChoice(val name: String, val reason: String)

  /**
   * Shared by the drain and write helpers so the track is added and the muxer started once.
   * trackIndex stays -1 until then.
   */
  private class MuxerTrackState {
    var trackIndex: Int = -1
    var started: Boolean = false
  }

  private class WriteProgress(private val totalDurationUs: Long) {
    var lastLoggedPercent: Int = -5

    fun onProgress(timeUs: Long) {}

    fun finish() {
      onProgress(totalDurationUs)
    }
  }

  /** 调试日志，当前不输出。 */
  private fun log(message: String) {}

  /**
   * Falls back to the whole path when File.name is empty, for example for "/".
   */
  private fun fileNameOf(filePath: String): String {
    return File(filePath).name.ifEmpty { filePath }
  }

  private fun accelerationLabel(codecInfo: MediaCodecInfo): String {
    return when {
      codecInfo.isHardwareAccelerated && !codecInfo.isSoftwareOnly -> "hardware"
      codecInfo.isSoftwareOnly -> "software"
      else -> "unspecified"
    }
  }

  /**
   * Ranks codecs for selectCodec. A hardware codec that is not software-only scores 10, a
   * software-only codec scores 0, and a codec with neither flag is ranked by its name.
   */
  private fun onScore(codecInfo: MediaCodecInfo): Int {
    val name = codecInfo.name.lowercase(Locale.US)
    if (codecInfo.isHardwareAccelerated && !codecInfo.isSoftwareOnly) {
      return 10
    }
    if (codecInfo.isSoftwareOnly) {
      return 0
    }
    return codecTypeRank(name)
  }

  /**
   * Rates a codec by its lowercased name. For example, "c2.qti.aac.decoder" gets 8,
   * "c2.android.aac.decoder" gets 0, and a name with no known prefix gets 2. The software patterns
   * come before the generic "omx." and "c2." checks, so those names still get 0.
   */
  private fun codecTypeRank(name: String): Int {
    return when {
      name.startsWith("omx.google.") -> 0
      name.startsWith("c2.android.") -> 0
      name.startsWith("c2.google.") -> 0
      name.contains(".sw.") -> 0
      name.contains("software") -> 0
      name.startsWith("omx.qcom.") -> 8
      name.startsWith("omx.exynos.") -> 8
      name.startsWith("omx.mtk.") -> 8
      name.startsWith("c2.qti.") -> 8
      name.startsWith("c2.exynos.") -> 8
      name.startsWith("c2.mtk.") -> 8
      name.startsWith("omx.") -> 5
      name.startsWith("c2.") -> 5
      else -> 2
    }
  }

  /**
   * Lists every codec of the right direction that supports the MIME type, ignoring case, and takes
   * the highest score. The sort is stable, so on a tie the codec listed first wins. Returns null
   * when none matches.
   */
  private fun selectCodec(mimeType: String, encoder: Boolean): CodecChoice? {
    val candidates =
      MediaCodecList(MediaCodecList.ALL_CODECS)
        .codecInfos
        .filter { codec -> codec.isEncoder == encoder }
        .filter { codec -> codec.supportedTypes.any { it.equals(mimeType, ignoreCase = true) } }
        .sortedByDescending { onScore(it) }
    return candidates.firstOrNull()?.let { codec ->
      CodecChoice(codec.name, accelerationLabel(codec))
    }
  }

  /**
   * Without a matching codec, it falls back to the platform's default decoder for the type.
   */
  private fun createDecoder(mimeType: String): MediaCodec {
    val choice = selectCodec(mimeType, false)
    if (choice != null) {
      log("decoder=${choice.name} mime=$mimeType (${choice.reason})")
      return MediaCodec.createByCodecName(choice.name)
    }
    log("decoder=default:$mimeType")
    return MediaCodec.createDecoderByType(mimeType)
  }

  private fun createEncoder(mimeType: String): MediaCodec {
    val choice = selectCodec(mimeType, true)
    if (choice != null) {
      log("encoder=${choice.name} (${choice.reason})")
      return MediaCodec.createByCodecName(choice.name)
    }
    log("encoder=default:$mimeType")
    return MediaCodec.createEncoderByType(mimeType)
  }

  /**
   * For example, 1,500,000 µs is formatted as "1.500s".
   */
  private fun formatSeconds(timeUs: Long): String {
    return String.format(Locale.US, "%.3fs", timeUs / 1000.0 / 1000.0)
  }

  /**
   * For example, 1536 bytes is "1.5KB" and 3,145,728 bytes is "3.00MB".
   */
  private fun formatBytes(bytes: Long): String {
    return when {
      bytes < 1024L -> "${bytes}B"
      bytes < 1024L * 1024L -> String.format(Locale.US, "%.1fKB", bytes / 1024.0)
      else -> String.format(Locale.US, "%.2fMB", bytes / (1024.0 * 1024.0))
    }
  }

  private const val TAG = "AudioSettingsPlugin"

  private fun resolveFilePath(filePath: String): String {
    return if (filePath.startsWith("file://")) Uri.parse(filePath).path ?: filePath else filePath
  }

  /**
   * 按给定时间范围裁剪并拼接多段本地音频。
   * @return 输出文件路径；失败时返回 null。
   */
  fun concatenate(
    context: Context,
    segments: List<AudioConcatSegment>,
    outputPath: String,
    preferTranscode: Boolean
  ): String? {
    // An empty segment list fails at once, before any file work.
    if (segments.isEmpty()) return null
    val startedAt = SystemClock.elapsedRealtime()
    val normalizedOutputPath = resolveFilePath(outputPath)
    val outputFile = File(normalizedOutputPath)
    // Negative durations count as 0 here, just as when a segment is trimmed.
    val totalRequestedDurationUs =
      segments.sumOf { segment -> segment.durationUs.coerceAtLeast(0L) }
    log(
      "start segments=${segments.size}, requestedTotal=${formatSeconds(totalRequestedDurationUs)}, output=${outputFile.name}"
    )
    // The parent directory is created if it is missing. A file with no parent skips this step.
    outputFile.parentFile?.let { parent ->
      if (!parent.exists() && !parent.mkdirs()) {
        Logger.warn(
          TAG,
          "concatenateAudioSegments create output directory failed: ${parent.absolutePath}"
        )
        return null
      }
    }
    // Any old output is removed first, so a failed run cannot leave an older file at the returned
    // path.
    if (outputFile.exists() && !outputFile.delete()) {
      Logger.warn(
        TAG,
        "concatenateAudioSegments delete old output failed: ${outputFile.absolutePath}"
      )
      return null
    }

    // prepareSources has already released everything when it returns null, so only the success
    // path needs the finally block below.
    val prepared = prepareSources(context, segments) ?: return null
    if (prepared.isEmpty()) return null

    try {
      val first = prepared.first().descriptor
      // Only AAC can be copied without re-encoding, so any other codec forces transcoding.
      val hasUnsupportedMime =
        prepared.any { it.descriptor.mime != MediaFormat.MIMETYPE_AUDIO_AAC }
      val hasIncompatibleFormat =
        prepared.any { item ->
          item.descriptor.sampleRate != first.sampleRate ||
            item.descriptor.channels != first.channels
        }
      val writeProgress = WriteProgress(totalRequestedDurationUs)
      for (index in prepared.indices) {
        val item = prepared[index]
        log(
          "segment[$index] file=${fileNameOf(item.segment.filePath)}, trimStart=${formatSeconds(item.segment.startTimeUs)}, trimDuration=${formatSeconds(item.segment.durationUs)}, mime=${item.descriptor.mime}, sampleRate=${item.descriptor.sampleRate}, channels=${item.descriptor.channels}"
        )
      }
      // Neither path resamples or remixes, so differing rates or channel counts fail the whole
      // request.
      if (hasIncompatibleFormat) {
        Logger.warn(
          TAG,
          "concatenateAudioSegments incompatible sample rate or channel count across segments"
        )
        return null
      }
      // Transcoding uses the first segment's rate and channels for the encoder; the remux path
      // takes its track format from the first segment.
      val outputPathResult =
        if (preferTranscode || hasUnsupportedMime) {
          log("mode=transcode")
          transcodeSegments(
            prepared,
            normalizedOutputPath,
            first.sampleRate,
            first.channels,
            writeProgress
          )
        } else {
          log("mode=remux")
          remuxSegments(prepared, normalizedOutputPath, writeProgress)
        }
      val elapsedMs = SystemClock.elapsedRealtime() - startedAt
      if (outputPathResult != null) {
        writeProgress.finish()
        log(
          "done elapsed=${elapsedMs}ms, requestedTotal=${formatSeconds(totalRequestedDurationUs)}, output=${File(outputPathResult).name}, size=${formatBytes(File(outputPathResult).length())}"
        )
      } else {
        log(
          "failed elapsed=${elapsedMs}ms, requestedTotal=${formatSeconds(totalRequestedDurationUs)}"
        )
      }
      return outputPathResult
    } finally {
      // The extractors are released on every path out of the try, including the
      // incompatible-format return.
      releaseSources(prepared)
    }
  }

  /**
   * 读取单个通用音频文件在指定时间范围内的 RMS 能量。
   * @return 成功时返回 RMS，失败时返回 null。
   */
  fun calculateAudioRms(
    context: Context,
    filePath: String,
    startTimeUs: Long,
    durationUs: Long?
  ): Double? {
    val extractor = MediaExtractor()
    var assetFileDescriptor: AssetFileDescriptor? = null
    var decoder: MediaCodec? = null
    try {
      assetFileDescriptor = setExtractorSource(context, extractor, filePath)
      val trackIndex = findAudioTrack(extractor)
      if (trackIndex < 0) {
        releaseSource(extractor, assetFileDescriptor)
        return null
      }
      val audioFormat = extractor.getTrackFormat(trackIndex)
      val mime = audioFormat.getString(MediaFormat.KEY_MIME) ?: run {
        releaseSource(extractor, assetFileDescriptor)
        return null
      }
      extractor.selectTrack(trackIndex)
      // With start 0 no seek happens, so decoding begins at the start of the track.
      if (startTimeUs > 0L) {
        extractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
      }
      // A null or non-positive duration leaves no end time, and the range then runs to the end of
      // the track.
      val endTimeUs = durationUs?.takeIf { it > 0L }?.plus(startTimeUs)
      // Unlike concatenate, this uses the platform's default decoder for the type instead of
      // selectCodec.
      decoder = MediaCodec.createDecoderByType(mime)
      decoder.configure(audioFormat, null, null, 0)
      decoder.start()
      val bufferInfo = MediaCodec.BufferInfo()
      var numSamples = 0L
      var sumSquares = 0.0
      var pcmEncoding: Int = AudioFormat.ENCODING_PCM_16BIT
      var sawInputEos = false
      var sawOutputEos = false
      while (!sawOutputEos) {
        if (!sawInputEos) {
          val inputIndex = decoder.dequeueInputBuffer(0)
          if (inputIndex >= 0) {
            val inputBuffer = decoder.getInputBuffer(inputIndex)
            if (inputBuffer == null) {
              decoder.queueInputBuffer(
                inputIndex,
                0,
                0,
                0,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM
              )
              sawInputEos = true
            } else {
              inputBuffer.clear()
              val sampleSize = extractor.readSampleData(inputBuffer, 0)
              val sampleTimeUs = extractor.sampleTime
              // The end time is inclusive here: input stops only after the sample time passes
              // endTimeUs.
              if (sampleSize < 0 || (endTimeUs != null && sampleTimeUs > endTimeUs)) {
                decoder.queueInputBuffer(
                  inputIndex,
                  0,
                  0,
                  0,
                  MediaCodec.BUFFER_FLAG_END_OF_STREAM
                )
                sawInputEos = true
              } else {
                decoder.queueInputBuffer(inputIndex, 0, sampleSize, sampleTimeUs, 0)
                extractor.advance()
              }
            }
          }
        }

        when (val outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 0)) {
          MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            val outputFormat = decoder.outputFormat
            // The decoder's reported PCM encoding decides how computeSampleEnergy reads each
            // buffer. Without the key, 16-bit is assumed.
            pcmEncoding =
              if (outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
              } else {
                AudioFormat.ENCODING_PCM_16BIT
              }
          }

          MediaCodec.INFO_TRY_AGAIN_LATER -> {
            // no-op
          }

          else -> {
            if (outputIndex >= 0) {
              // Output before startTimeUs, such as pre-roll after the sync-point seek, is left out
              // of the energy sum.
              if (
                bufferInfo.size > 0 &&
                  bufferInfo.presentationTimeUs >= startTimeUs &&
                  (endTimeUs == null || bufferInfo.presentationTimeUs <= endTimeUs)
              ) {
                // The buffer is duplicated so that setting its position and limit does not disturb
                // the codec's own buffer.
                val outputBuffer = decoder.getOutputBuffer(outputIndex)
                  ?.duplicate()
                  ?.order(ByteOrder.LITTLE_ENDIAN)
                if (outputBuffer != null) {
                  outputBuffer.position(bufferInfo.offset)
                  outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                  val (sampleSum, sampleCount) =
                    computeSampleEnergy(outputBuffer, pcmEncoding)
                  sumSquares += sampleSum
                  numSamples += sampleCount
                }
              }
              if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                sawOutputEos = true
              }
              decoder.releaseOutputBuffer(outputIndex, false)
            }
          }
        }
      }
      // If no PCM sample fell in the range, null is returned instead of dividing by zero.
      if (numSamples <= 0L) {
        runCatching { decoder.stop() }
        runCatching { decoder.release() }
        releaseSource(extractor, assetFileDescriptor)
        return null
      }
      // Samples are counted per channel value. For example, the values 0.5 and -0.5 give
      // sqrt((0.25 + 0.25) / 2) = 0.5.
      val rms = sqrt(sumSquares / numSamples.toDouble())
      runCatching { decoder.stop() }
      runCatching { decoder.release() }
      releaseSource(extractor, assetFileDescriptor)
      return rms
    } catch (throwable: Throwable) {
      Logger.error(TAG, "calculateAudioRms failed: $filePath", throwable)
      runCatching { decoder?.stop() }
      runCatching { decoder?.release() }
      releaseSource(extractor, assetFileDescriptor)
      return null
    }
  }

  /**
   * Returns the sum of squared normalized samples and how many samples were read, so that calls
   * over several buffers can be added up before the square root. Bytes left over that are too few
   * for a whole sample are ignored.
   */
  private fun computeSampleEnergy(
    buffer: ByteBuffer,
    pcmEncoding: Int
  ): Pair<Double, Long> {
    val workBuffer = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
    var numSamples = 0L
    var sumSquares = 0.0
    when (pcmEncoding) {
      AudioFormat.ENCODING_PCM_8BIT -> {
        while (workBuffer.remaining() >= 1) {
          // 8 位 PCM 为无符号样本
          val sampleValue = ((workBuffer.get().toInt() and 0xFF) - 128) / 128.0
          sumSquares += sampleValue * sampleValue
          numSamples += 1L
        }
      }

      AudioFormat.ENCODING_PCM_FLOAT -> {
        while (workBuffer.remaining() >= 4) {
          // Float samples are clamped to [-1, 1] so that out-of-range values cannot inflate the
          // energy.
          val sampleValue = workBuffer.float.toDouble().coerceIn(-1.0, 1.0)
          sumSquares += sampleValue * sampleValue
          numSamples += 1L
        }
      }

      else -> {
        while (workBuffer.remaining() >= 2) {
          // Every encoding not handled above is read as signed little-endian 16-bit values divided
          // by 32767. For example, 16384 gives about 0.5.
          val sampleValue = workBuffer.short / 32767.0
          sumSquares += sampleValue * sampleValue
          numSamples += 1L
        }
      }
    }
    return sumSquares to numSamples
  }
}
