/*
 * Drives an Android MediaCodec decoder for one video or audio track. A TrackReader feeds
 * compressed samples into the decoder, and decoded output is wrapped as MediaSample and pushed to
 * the EncoderSink, paired with a FrameResult from a MaskHelper when one exists. addSink must run
 * first, because it creates the reader and decoder that checkReady requires; release tears them
 * down again. Video callers ask for frames by time range through requestFrame, which uses
 * getFrameStatus to keep the held frame, decode forward dropping frames, or seek and then decode;
 * audio callers use nextSample and seekToAudioSample. State is shared in fields (the held
 * currentSample, the look-ahead decodedSample, EOS flags, stall timers), and input or output
 * stalls mark the session fatal; requestFrame then recovers by a flush-seek at most once per call
 * and at most once every five seconds.
 */
package app.playback;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.libyuv.util.YuvUtil;

import app.media3.ErrorHandler;
import app.media3.RenderEngine;
import app.media4.SeekRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Decodes one media track of a file and hands its samples to an {@link EncoderSink}.
 */

public class MediaPlaybackSession {
    public static final String TAG = MediaPlaybackSession.class.getSimpleName();

    /**
     * Static, so shared by every instance: when true, video decodes into an ImageReader surface
     * and frames are converted in imageListener instead of from the decoder's output image.
     */
    public static boolean useImageReader = false;

    /**
     * Presentation time of the last decoded frame that carried data, or the target of the last
     * seekTo; getFrameStatus measures request distances from it, and it is -1 before any seek or
     * decode.
     */
    public long lastDecodedUs = -1L;
    /**
     * True only outside preview at speeds above 2.0; then getOutputMediaSample ends output at
     * frames past markOutUs, and updateMarkInOut2 clears EOS state when the marks change.
     */
    public final boolean useMarkOut;
    public final boolean previewMode;
    public final double playbackSpeed;

    /**
     * Constructs a new Media Playback Session.
     *
     * @param sourcePath    path of the media file to decode
     * @param previewPath   path handed to the {@link MaskHelper}, or null
     * @param markInUs      mark-in time in microseconds
     * @param markOutUs     mark-out time in microseconds
     * @param type          sample type: VIDEO or AUDIO
     * @param previewMode   whether the session runs in preview mode
     * @param playbackSpeed playback speed
     * @param config        video size info
     * @throws IOException if the type is neither VIDEO nor AUDIO
     */
    public MediaPlaybackSession(String sourcePath, String previewPath, long markInUs, long markOutUs, MediaFactory.SampleType type, boolean previewMode, double playbackSpeed, VideoSizeInfo config) throws IOException {
        this.sourcePath = sourcePath;
        this.previewPath = previewPath;
        this.markInUs = markInUs;
        this.markOutUs = markOutUs;
        this.mediaKind = type;
        this.previewMode = previewMode;
        this.playbackSpeed = playbackSpeed;
        this.config = config;
        // Chooses how far from lastDecodedUs a request may lie and still be reached by decoding
        // forward instead of seeking. Preview and speeds up to 2.0 use 2 s, speeds above 4.0 use 1
        // s, and speeds above 2.0 up to 4.0 use 4 s; example: speed 3.0 gives 4,000,000 us with
        // mark-out checks on.
        if (previewMode) {
            seekToleranceUs = 2 * 1000 * 1000L;
            useMarkOut = false;
        } else {
            if (playbackSpeed > 2.0) {
                if (playbackSpeed > 4.0) {
                    seekToleranceUs = 1000 * 1000L;
                } else {
                    seekToleranceUs = 4 * 1000 * 1000L;
                }
                useMarkOut = true;
            } else {
                seekToleranceUs = 2 * 1000 * 1000L;
                useMarkOut = false;
            }
        }

        // mediaPrefix selects the track by MIME prefix when TrackReader opens the file; any type
        // other than VIDEO or AUDIO fails construction with IOException.
        switch (type) {
            case VIDEO:
                mediaPrefix = "video/";
                break;
            case AUDIO:
                mediaPrefix = "audio/";
                break;
            default:
                throw new IOException("Unexpected type: " + type);
        }
        logInfo("MediaPlaybackSession, path %s, mark in %d, out %d", sourcePath, this.markInUs, this.markOutUs);
    }

    /**
     * Replaced by SeekRequest.config whenever a request carries one, so output and crop sizes can
     * change between frames.
     */
    public VideoSizeInfo config;

    /**
     * Created in addSink only when previewPath is non-null; while set, each held frame gets a
     * FrameResult and handleFrameRequest delivers through sink.onSampleOutput.
     */
    public MaskHelper extractor;
    /**
     * Frame currently held for the sink. A BufferSample here may still own a decoder output buffer
     * that releaseOutput returns; MediaSample.EOS means no frame is held.
     */
    public MediaSample currentSample = MediaSample.EOS;
    /**
     * Read by getFrameStatus as the window for decoding forward, both around lastDecodedUs when
     * nothing is held and ahead of it otherwise.
     */
    public final long seekToleranceUs;

    /**
     * Look-ahead slot for dropFramesTo: a frame already decoded but not yet promoted to
     * currentSample, kept across requests when it lies at or past a request's end. seekTo clears
     * it, as does updateMarkInOut2 when mark-out is in use.
     */
    public MediaSample decodedSample = MediaSample.EOS;
    /**
     * syncSample belongs to currentSample and pendingSyncSample to decodedSample; the pending one
     * moves over when its frame is promoted.
     */
    public FrameResult syncSample;
    public FrameResult pendingSyncSample;
    /**
     * Timestamp last rendered to the surface; releaseOutput skips rendering a second buffer with
     * the same time. Recovery resets it to -1.
     */
    public long lastRenderedUs = -1L;
    /**
     * Created by recoverByFlushSeek and attached by handleFrameRequest to later non-key frames
     * with data until its released flag is set.
     */
    public MediaSample.SampleStamp pendingSeekToken;
    public final int initialFlag = 0;
    /**
     * Audio parameters from the decoder's output format. bytesPerSample starts at 4 and sizes the
     * byte trim in seekToAudioSample; forcedBytesPerSample holds a bit count read from a raw-audio
     * format, -1 meaning none, and is divided by 8 when the format arrives.
     */
    public int channelCount = 0;
    public int sampleRate = 0;
    public int bytesPerSample = 4;
    public int forcedBytesPerSample = -1;
    /**
     * Set when an input or output stall times out; afterwards queueInputBuffer and
     * dequeueOutputBuffer refuse work until recoverByFlushSeek clears it.
     */
    public boolean hasFatalError = false;
    /**
     * elapsedRealtime in ms of the last recovery attempt, -1 if none; canRecover and scheduleRetry
     * keep attempts ERROR_RETRY_INTERVAL_MS apart.
     */
    public long lastRecoveryTime = -1L;
    private static final long ERROR_RETRY_INTERVAL_MS = 5 * 1000L;
    /**
     * Stall limits in microseconds, measured from the first failed dequeue of a run: 10 s for
     * input, 2 s for output.
     */
    private static final long INPUT_STALL_TIMEOUT_US = 10L * 1000 * 1000;
    private static final long OUTPUT_STALL_TIMEOUT_US = 2L * 1000 * 1000;

    /**
     * Start, in microseconds from System.nanoTime, of the current run of failed dequeues, or -1
     * when not stalling. Any success, seekTo or a cancellation resets them, so only consecutive
     * failures are timed.
     */
    public long inputStallStartUs = -1L;
    public long outputStallStartUs = -1L;
    /**
     * Start time and fast flag of the previous request; dropFramesTo compares lastRequestedUs to
     * skip work once output has ended.
     */
    public long lastRequestedUs = -1L;
    public boolean lastRequestFast = false;
    public long markInUs, markOutUs;
    public final String sourcePath, previewPath;
    public final MediaFactory.SampleType mediaKind;
    /**
     * Created in addSink and nulled in release, which leaves the sink in place; checkReady needs
     * both source and decoder.
     */
    public TrackReader source = null;
    public CodecWrapper decoder = null;
    public EncoderSink sink = null;
    /**
     * Set only while handleFrameRequest runs (its finally clears it), so getOutputMediaSample's
     * early-release path applies only to frames decoded for a request.
     */
    public SeekRequest.ValidityCheck validityCheck;
    /**
     * Gap between the last two decoded frames, 33,333 us (one frame at 30 fps) until measured;
     * getFrameStatus treats a range ending more than one interval behind lastDecodedUs as a
     * backward seek.
     */
    public long frameIntervalUs = 33333L;
    public final String mediaPrefix;
    /**
     * True when the decoder renders to a surface; then releaseOutput renders buffers on release,
     * otherwise a non-dropped buffer stays held by its sample.
     */
    public boolean decodingOnSurface;
    /**
     * Counts empty output reads since input EOS was queued; past MAX_EOS_WAIT the output is
     * treated as ended even without the EOS flag.
     */
    public int eosWaitCount = 0;
    private static final int MAX_EOS_WAIT = 20;

    /**
     * The enum Frame status.
     */
    public enum FrameStatus {
        /**
         * Normal frame status.
         */
        Normal,
        /**
         * Drop frame status.
         */
        DropFrame,
        /**
         * Seek drop frame status.
         */
        SeekDropFrame,
    }

    /**
     * The enum Input status.
     */
    public enum InputStatus {
        /**
         * Unsupported media input status.
         */
        UNSUPPORTED_MEDIA,
        /**
         * Try later input status.
         */
        TRY_LATER,
        /**
         * Reach eos input status.
         */
        REACH_EOS,
        /**
         * Success input status.
         */
        SUCCESS,
    }

    /**
     * Check if a specific flag is set in a bitmask
     *
     * @param flags The bitmask containing flags
     * @param flag The flag to check
     * @return true if the flag is set, false otherwise
     */
    public static boolean hasFlag(int flags, int flag) {
        // Requires every bit of flag to be set; example: flags 5 with flag 4 gives 4 == 4, true. A
        // flag of 0 always matches.
        return (flags & flag) == flag;
    }

    public ImageReader imageReader;
    public byte[] yuvBytes;
    public ByteBuffer yuvBuffer;

    /**
     * Runs on the main looper, as set up in addSink, for each frame reaching the ImageReader
     * surface, and converts it into yuvBytes, which getOutputMediaSample attaches to the next
     * video sample.
     */
    public final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Get the latest frame
            Image image = reader.acquireLatestImage();
            if (image != null) {
                // Only process the latest frame, discard older frames for low latency
                Image.Plane[] planes = image.getPlanes();

                int outWidth = config.outWidth;
                int outHeight = config.outHeight;

                Rect imageRect = image.getCropRect();
                int inWidth = imageRect.width();
                int inHeight = imageRect.height();
                int cropX = config.cropX;
                int cropY = config.cropY;
                // Crops whose short side exceeds 1080 use scale quality 2, others 3.
                boolean processFrom720P = Math.min(inWidth, inHeight) > 1080;
                int width, height;
                int scale_quality = processFrom720P ? 2 : 3;
                // Preview keeps the crop size; otherwise the aspect ratio is kept and the short
                // side capped at maxShortSide. Example: a 1920x1080 crop with maxShortSide 720
                // gives ratio 0.5625, height 720 and width 720 / 0.5625 = 1280.
                if (isPreview()) {
                    width = inWidth;
                    height = inHeight;
                } else {
                    float scaleFactor = (float) inHeight / inWidth;
                    if (scaleFactor > 1) {
                        width = Math.min(inWidth, config.maxShortSide);
                        height = (int) (width * scaleFactor);
                    } else {
                        height = Math.min(inHeight, config.maxShortSide);
                        width = (int) (height / scaleFactor);
                    }
                }
                // Only three-plane YUV images are converted; any other layout leaves yuvBytes as
                // it was.
                if (planes.length == 3) {
                    // Allocated once, sized from the first frame's crop, and reused as scratch
                    // space by processYuvBuffer for later frames.
                    if (yuvBuffer == null) {
                        yuvBuffer = ByteBuffer.allocateDirect(inWidth * inHeight * 3 / 2);
                    }
                    ByteBuffer yPlane = planes[0].getBuffer();
                    ByteBuffer uPlane = planes[1].getBuffer();
                    ByteBuffer vPlane = planes[2].getBuffer();
                    int yRowStride = planes[0].getRowStride();
                    int uvRowStride = planes[1].getRowStride();
                    int uvPixelStride = planes[1].getPixelStride();
                    // A new array per frame, sized for outWidth x outHeight at 1.5 bytes per pixel
                    // as 4:2:0 data needs.
                    yuvBytes = ByteBuffer.allocateDirect(outWidth * outHeight * 3 / 2).array();
                    YuvUtil.processYuvBuffer(yPlane, uPlane, vPlane, inWidth, inHeight, yRowStride, uvRowStride, uvPixelStride, yuvBuffer, yuvBytes, width, height, cropX, cropY, outWidth, outHeight, config.processMode, scale_quality);

                }

                Log.d("xxxxx", "onImageAvailable end");

                // Closing hands the image back to the reader, which holds at most two at once (set
                // in addSink).
                image.close();
            }
        }
    };

    private boolean isPreview() {
        return previewMode;
    }


    /**
     * Release output.
     *
     * @param sample the sample
     * @param drop   the drop
     */
    public final void releaseOutput(MediaSample sample, boolean drop) {
        // Only BufferSample carries a decoder output index; other sample kinds are ignored.
        if (sample instanceof MediaSample.BufferSample) {
            int sampleIndex = sample.getTrackIndex();
            // An index of -10 is treated as no held buffer, so releasing a sample a second time
            // only logs.
            if (-10 != sampleIndex) {
                // Drop returns the buffer without rendering; a failure is logged and the index
                // still cleared so the buffer is not released twice.
                if (drop) {
                    logDebug("releaseOutputBuffer presentationTimeUs: %d, index: %d, drop case (decoding-on-surface %b)", new Object[]{sample.bufferInfo.presentationTimeUs, sampleIndex, decodingOnSurface});
                    try {
                        decoder.releaseOutputBuffer2(sampleIndex);
                    } catch (Exception e) {
                        Log.d("Developing", "releaseMediaSample: ", e);
                    }
                    sample.clearTrackIndex();
                } else {
                    if (decodingOnSurface) {
                        logDebug("releaseOutputBuffer presentationTimeUs: %d, index: %d, render case", new Object[]{sample.bufferInfo.presentationTimeUs, sampleIndex});
                        // Renders only when the time differs from the last rendered one, so two
                        // buffers with the same timestamp don't both reach the surface; the buffer
                        // is returned either way.
                        boolean needRender = lastRenderedUs != sample.bufferInfo.presentationTimeUs;
                        decoder.releaseOutputBufferRender(sampleIndex, needRender);
                        sample.clearTrackIndex();
                        if (needRender) {
                            lastRenderedUs = sample.bufferInfo.presentationTimeUs;
                        }
                        // sink.onEos is called only for a rendered buffer that carries data.
                        if (needRender && sample.bufferInfo.size > 0) {
                            logDebug("releaseOutputBuffer presentationTimeUs: %d, index: %d, awaitTextureUpdated", new Object[]{sample.bufferInfo.presentationTimeUs, sampleIndex});
                            sink.onEos();
                        }
                    } else {
                        // In software mode the buffer stays held by the sample and is returned
                        // when the sample is later released with drop, as dropFramesTo does on
                        // promotion.
                        logDebug("releaseOutputBuffer presentationTimeUs: %d, index: %d, release later cause of software mode", new Object[]{sample.bufferInfo.presentationTimeUs, sampleIndex});
                    }
                    // The sink gets the timestamp on every non-drop release, rendered or not.
                    sink.onTimestamp(sample.bufferInfo.presentationTimeUs);
                }
            } else {
                logDebug("releaseOutputBuffer presentationTimeUs: %d, invalid index", sample.bufferInfo.presentationTimeUs);
            }
        }
    }

    /**
     * Request frame boolean.
     *
     * @param seekRequest the seek request
     * @return the boolean
     * @throws IOException the iO exception
     */
    public synchronized boolean requestFrame(SeekRequest seekRequest) throws IOException {
        // Before addSink or after release this returns false without touching the sink.
        if (!checkReady("requestFrame")) {
            return false;
        }
        // Allows one flush-seek per call: a failure after recovery has been tried is rethrown.
        boolean attemptedRecovery = false;
        while (true) {
            try {
                // Only non-preview video recovers. If the request is cancelled or the last
                // recovery was under five seconds ago, a retry is scheduled and the call returns
                // without decoding.
                if (usesFrameSeek() && hasFatalError) {
                    if (!canRecover(seekRequest)) {
                        scheduleRetry(seekRequest);
                        return hasMoreFrames();
                    }
                    attemptedRecovery = true;
                    recoverByFlushSeek(seekRequest);
                }
                boolean result = handleFrameRequest(seekRequest);
                return result;
            } catch (IOException e) {
                if (attemptedRecovery) {
                    Log.w(TAG, "[PreviewRecovery] event=failed action=flush-seek", e);
                }
                // Rethrows unless this is the first failure in frame-seek mode with hasFatalError
                // set and recovery allowed; then the loop repeats and its top performs the
                // flush-seek. Example: an output stall sets hasFatalError and throws; with no
                // recovery in the last 5 s, the next pass seeks to startTimeUs and serves the
                // request again.
                if (!usesFrameSeek() || !hasFatalError || attemptedRecovery || !canRecover(seekRequest)) {
                    if (usesFrameSeek() && hasFatalError) {
                        scheduleRetry(seekRequest);
                    }
                    throw e;
                }
                continue;
            }
        }
    }

    /**
     * Serves one frame request: classifies it, moves the decoder to the right frame, hands
     * currentSample and its FrameResult to the sink, and returns whether output has not yet ended.
     */
    public final boolean handleFrameRequest(SeekRequest seekRequest) {
        logTrace("requestFrame: presentationTimeUs: (%d, %d), markInTimeUs: %d isFastSeek: %b", new Object[]{seekRequest.startTimeUs, seekRequest.endTimeUs, markInUs, Boolean.valueOf(seekRequest.fastSeek)});
        if (seekRequest.config != null) {
            config = seekRequest.config;
        }
        validityCheck = seekRequest.validityCheck;
        try {
            FrameStatus status = getFrameStatus(seekRequest.startTimeUs, seekRequest.endTimeUs);
            // A held key frame stays Normal only when a validityCheck exists and is valid;
            // otherwise the request goes through SeekDropFrame, so the decoder seeks and decodes
            // again instead of reusing the frame.
            if (status == FrameStatus.Normal && (currentSample instanceof MediaSample.BufferSample) && ((MediaSample.BufferSample) currentSample).keyFrame && (validityCheck == null || !validityCheck.isValid())) {
                status = FrameStatus.SeekDropFrame;
            }
            // DropFrame decodes forward from where the decoder is; SeekDropFrame seeks first, then
            // decodes forward to the start (normal seek) or takes the first frame after the sync
            // point (fast seek).
            switch (status) {
                case Normal:
                    break;
                case DropFrame:
                    dropFramesTo(seekRequest);
                    break;
                case SeekDropFrame:
                    if (!seekRequest.fastSeek) {
                        seekDropFramesTo(seekRequest);
                        break;
                    } else {
                        seekToSync2(seekRequest, seekRequest.seekToPrevSync);
                        break;
                    }
            }
            lastRequestedUs = seekRequest.startTimeUs;
            lastRequestFast = seekRequest.fastSeek;
            // After a recovery the stamp is attached to each delivered non-key frame with data
            // until the stamp is released.
            if (this.pendingSeekToken != null && !this.pendingSeekToken.released.get() && (currentSample instanceof MediaSample.BufferSample) && currentSample.bufferInfo.size > 0 && !((MediaSample.BufferSample) currentSample).keyFrame) {
                ((MediaSample.BufferSample) currentSample).stamp = this.pendingSeekToken;
            }
            if (extractor != null) {
                sink.onSampleOutput(currentSample, syncSample);
            } else {
                sink.onSample(currentSample);
            }
            if (currentSample.bufferInfo == null) {
                logTrace("requestFrame: presentationTimeUs but mediaSample.info was null");
            } else {
                logTrace("requestFrame: presentationTimeUs: (%d, %d), get %d, diff %d, size %d, hasMoreFrame: %b", new Object[]{seekRequest.startTimeUs, seekRequest.endTimeUs, currentSample.bufferInfo.presentationTimeUs, Long.valueOf(currentSample.bufferInfo.presentationTimeUs - seekRequest.startTimeUs), currentSample.bufferInfo.size, Boolean.valueOf(hasMoreFrames())});
            }
            boolean bHasMoreFrames = hasMoreFrames();
            return bHasMoreFrames;
        } finally {
            // Cleared so decoding outside a request, such as nextSample or the drop in addSink,
            // never takes getOutputMediaSample's early-release path.
            validityCheck = null;
        }
    }

    /**
     * Frame seeking and error recovery apply only to non-preview video.
     */
    public final boolean usesFrameSeek() {
        return !previewMode && mediaKind == MediaFactory.SampleType.VIDEO;
    }

    /**
     * Allowed when not cancelled and either no recovery has run or 5,000 ms have passed; example:
     * last at 10,000 ms and now 14,000 ms is refused.
     */
    public final boolean canRecover(SeekRequest seekRequest) {
        return !seekRequest.cancelled.get() && (lastRecoveryTime < 0 || SystemClock.elapsedRealtime() - lastRecoveryTime >= ERROR_RETRY_INTERVAL_MS);
    }

    /**
     * The time is recorded before seeking, so a failed seek also counts toward the retry interval.
     */
    public final void recoverByFlushSeek(SeekRequest seekRequest) throws IOException {
        lastRecoveryTime = SystemClock.elapsedRealtime();
        long timeUs = seekRequest.startTimeUs;
        Log.w(TAG, "[PreviewRecovery] event=retry action=flush-seek targetUs=" + timeUs);
        // Mode 0 is the mode seekDropFramesTo uses when seekToPrevSync is set.
        if (!seekTo(timeUs, 0)) {
            throw new IOException("Preview decoder recovery seek failed");
        }
        // With nothing held and lastDecodedUs set to the target by seekTo, the next getFrameStatus
        // usually picks DropFrame and decodes forward from the sync frame.
        currentSample = MediaSample.EOS;
        syncSample = null;
        pendingSyncSample = null;
        lastRenderedUs = -1L;
        eosWaitCount = 0;
        hasFatalError = false;
        pendingSeekToken = new MediaSample.SampleStamp(lastRecoveryTime);
    }

    public final void scheduleRetry(SeekRequest seekRequest) {
        if (seekRequest.cancelled.get()) {
            return;
        }
        if (seekRequest.retryScheduler != null) {
            // Waits out the rest of the retry interval since the last recovery, at least 1 ms.
            // Example: recovery at 10,000 ms and now 12,000 ms give 3,000 ms.
            long delayMs = Math.max(1L, lastRecoveryTime + ERROR_RETRY_INTERVAL_MS - SystemClock.elapsedRealtime());
            seekRequest.retryScheduler.schedule(delayMs);
        }
    }

    /**
     * Returns the larger of the preview-to-output ratios; below 1 means preview frames are scaled
     * down. Example: preview 540x960 over output 1080x1920 gives 0.5.
     */
    public final float getScaleFactor() {
        float scaleW = (float) config.previewWidth / config.outWidth;
        float scaleH = (float) config.previewHeight / config.outHeight;
        return Math.max(scaleW, scaleH);
    }

    /**
     * Releases the held frame unrendered, seeks, decodes with startTimeUs as the target and the
     * request's cancel flag, then lets dropFramesTo settle on the frame for the range.
     */
    public final void seekDropFramesTo(SeekRequest seekRequest) {
        releaseOutput(currentSample, true);
        logTrace("seekDropFramesTo: (%d, %d), ... do frame seeking...", seekRequest.startTimeUs, seekRequest.endTimeUs);
        seekTo(seekRequest.startTimeUs, seekRequest.seekToPrevSync ? 0 : 1);
        currentSample = decodeSampleUntilSuccess(seekRequest.startTimeUs, seekRequest.cancelled, seekRequest.highBandwidthSeek, seekRequest.formalExport);
        // If no sample with info came back (cancelled, ended or failed), the method stops with
        // nothing more decoded.
        if (extractor != null && ((MediaSample) currentSample).hasInfo()) {
            syncSample = extractor.getFrame(currentSample.bufferInfo.presentationTimeUs, previewMode);
        }
        if (!currentSample.hasInfo()) {
            return;
        }
        dropFramesTo(seekRequest);
    }

    /**
     * Seeks the reader and mask helper and flushes the decoder, repeating the whole sequence once
     * on failure; a second failure is reported through ErrorHandler, but decoding state is reset
     * either way and the result returned.
     */
    public final boolean seekTo(long timeUS, int mode) {
        if (!checkReady("seekTo")) {
            return false;
        }
        logTrace("seekTo: timeUS: %d markInTimeUS: %d type: %d", new Object[]{timeUS, Long.valueOf(this.markInUs), mode});
        boolean bRet = false;
        // The decoder is flushed only after the reader seek succeeds, dropping input queued before
        // the seek; if the reader seek fails, bRet stays false.
        if (this.source.seekTo(timeUS, mode)) {
            bRet = this.decoder.flush2();
        }
        MaskHelper maskHelper = this.extractor;

        if (maskHelper != null) {
            bRet = maskHelper.seek(timeUS, mode) && bRet;
        }
        if (!bRet) {
            Log.w(TAG, "seekTo: " + timeUS + " FAILED, retry it ...");
            if (this.source.seekTo(timeUS, mode)) {
                bRet = this.decoder.flush2();
            }
            MaskHelper maskHelper2 = this.extractor;
            if (maskHelper2 != null) {
                bRet = maskHelper2.seek(timeUS, mode) && bRet;
            }
            if (!bRet) {
                Log.e(TAG, "seekTo: " + timeUS + " FAILED !");
                ErrorHandler.reportError(ErrorHandler.createError(ErrorHandler.MediaErrorCode.MEDIA_ERROR_IO, ErrorHandler.ExtraType.EXTRA_SEEK, "flushVideoTo fail!", new IOException("flushVideoTo fail!")));
            }
        }
        // Clears look-ahead, EOS flags and stall timers and sets lastDecodedUs to the target, so
        // later requests are measured from the seek point. currentSample is left for the caller to
        // release.
        this.decodedSample = MediaSample.EOS;
        inputEos = outputEos = false;
        inputStallStartUs = -1;
        outputStallStartUs = -1;
        lastDecodedUs = timeUS;
        logTrace("seekTo: %d END", timeUS);
        return bRet;
    }

    public boolean inputEos = false;
    public boolean outputEos = false;

    /**
     * Seek to audio sample.
     *
     * @param timeUS the time US
     */
    public synchronized void seekToAudioSample(long timeUS) {
        if (!checkReady("seekToAudioSample")) {
            return;
        }

        if (mediaKind != MediaFactory.SampleType.AUDIO) {
            throw new UnsupportedOperationException("Non-audio type does NOT support this operation");
        }

        logTrace("seekToAudioSample: %d", timeUS);
        // Mode 0, then one decoded sample which is trimmed at the front so delivery starts at
        // timeUS.
        seekTo(timeUS, 0);
        MediaSample ms = decodeNextSample();
        if (!ms.hasInfo()) {
            logTrace("seekToAudioSample: %d END, invalid sample");
            return;
        }

        if (!(ms instanceof MediaSample.ByteSample)) {
            logTrace("seekToAudioSample: %d END, not audio!?");
            return;
        }

        MediaSample.ByteSample mediaSample = (MediaSample.ByteSample) ms;
        long timing = mediaSample.bufferInfo.presentationTimeUs;
        // A sample already at or after the target is delivered unchanged.
        if (timing >= timeUS) {
            logTrace("seekToAudioSample: %d END - mediaSample.info.presentationTimeUs > timeUS", timeUS);
            sink.onSample(mediaSample);
            return;
        }

        if (this.sampleRate > 0) {
            // Cuts the gap between the decoded start and the target out of the front of the
            // buffer. Example: at 48,000 Hz a 1,000 us gap skips 48 samples, or 192 bytes at 4
            // bytes each.
            long timingDiff = timeUS - timing;
            // Integer division truncates: a 1,010 us gap at 44,100 Hz gives 44 samples, not
            // 44.541.
            timingDiff = timingDiff * this.sampleRate / 1000000L;
            long skippedBytes = timingDiff * this.bytesPerSample;
            mediaSample.label = "len:" + mediaSample.getSize() + ",offset:" + mediaSample.bufferInfo.offset + ",size:" + mediaSample.bufferInfo.size + ",presentUs:" + mediaSample.bufferInfo.presentationTimeUs + ",bytes:" + skippedBytes + ",sample-rate:" + this.sampleRate + ",bps:" + this.bytesPerSample + ",timeUs:" + timeUS;

            // Offset grows and size shrinks by the same count, and the time becomes timeUS, so the
            // sink sees data that starts at the target.
            mediaSample.bufferInfo.offset = (int) (mediaSample.bufferInfo.offset + skippedBytes);
            mediaSample.bufferInfo.size = (int) (mediaSample.bufferInfo.size - skippedBytes);
            mediaSample.bufferInfo.presentationTimeUs = timeUS;

            if (!mediaSample.hasBuffer()) {
                logWarning("seekToAudioSample: %d END - mediaSample.sample == null", timeUS);
                sink.onSample(mediaSample);
                return;
            }

            // A gap longer than the decoded data leaves a negative size or an out-of-range end;
            // such a sample is not passed to the sink at all.
            if (mediaSample.bufferInfo.offset < 0 || mediaSample.bufferInfo.size < 0 || mediaSample.bufferInfo.offset + mediaSample.bufferInfo.size > mediaSample.getSize()) {
                Log.e(TAG, "seekToAudioSample: " + timeUS + " END - Out-of-bounds (ERROR)");
                return;
            }
        }
        logTrace("seekToAudioSample: %d END, with sample %d", timeUS, mediaSample.bufferInfo.presentationTimeUs);
        sink.onSample(mediaSample);
    }

    /**
     * Used for fast seeks: takes the first frame decoded after a sync-point seek, with no target
     * time, so no frame is dropped for being early.
     */
    public final void seekToSync2(SeekRequest seekRequest, boolean seekToPrevSync) {
        releaseOutput(currentSample, true);
        seekTo(seekRequest.startTimeUs, seekToPrevSync ? 0 : 1);
        MediaSample ms = decodeNextSample();
        this.currentSample = ms;
        if (extractor != null && ms.hasInfo()) {
            syncSample = extractor.getFrame(this.currentSample.bufferInfo.presentationTimeUs, this.previewMode);
        }
        logTrace("seekToSync(%d, %s), get %d ", seekRequest.startTimeUs, seekToPrevSync ? "PrevSync" : "NextSync", currentSample.hasInfo() ? currentSample.bufferInfo.presentationTimeUs : -1L);
    }

    /**
     * Update mark in out.
     *
     * @param markInUs  the mark in us
     * @param markOutUs the mark out us
     */
    public synchronized void updateMarkInOut2(long markInUs, long markOutUs) {
        logTrace("updateMarkInOut(%d, %d)", markInUs, markOutUs);
        this.markInUs = markInUs;
        this.markOutUs = markOutUs;
        // With mark-out in use, an earlier mark-out may have ended output through outputEos;
        // clearing look-ahead, EOS flags and stall timers lets decoding continue under the new
        // marks. No seek happens here.
        if (useMarkOut) {
            this.decodedSample = MediaSample.EOS;
            this.inputEos = false;
            this.outputEos = false;
            this.inputStallStartUs = -1L;
            this.outputStallStartUs = -1L;
        }

    }

    /**
     * Add sink.
     *
     * @param sink             the sink
     * @param useSoftwareCodec the use software codec
     * @param init             the init
     * @throws IOException the iO exception
     */
    public synchronized void addSink(EncoderSink sink, AtomicBoolean useSoftwareCodec, Runnable init) throws IOException {
        logInfo("addSink");

        this.sink = sink;
        sink.setEnabled(true);

        // The reader opens the source and is positioned at markInUs before the decoder exists.
        source = new TrackReader(sourcePath, mediaPrefix);
        source.seekToStart(markInUs);

        // A new MaskHelper is made for each call with previewPath; without one, any existing
        // helper is released and dropped.
        if (previewPath != null) {
            // helper that supplies a FrameResult for each decoded frame
            extractor = new MaskHelper(previewPath, config);
        } else if (extractor != null) {
            extractor.release();
            extractor = null;
        }

        MediaFormat sourceFormat = source.getFormat();
        Surface surface = null;
        if (mediaKind == MediaFactory.SampleType.VIDEO) {
            // Outside preview, operating-rate is the frame rate times the speed, never less than
            // 1x; example: 30 fps at speed 3.0 gives 90, at 0.5 gives 30. Priority 0 requests
            // real-time decoding.
            if (!isPreview() && sourceFormat.containsKey("frame-rate")) {
                int frameRate = sourceFormat.getInteger("frame-rate");
                float finalOperatingRate;
                double rateResult;
                rateResult = frameRate * Math.max(1, playbackSpeed);
                finalOperatingRate = (float) rateResult;
                sourceFormat.setFloat("operating-rate", finalOperatingRate);
                sourceFormat.setInteger("priority", 0);
            }
        }
        logInfo("addSink, format %s", new Object[]{sourceFormat});
        if (mediaKind == MediaFactory.SampleType.VIDEO) {
            // setup the Encoder Target
            if (useImageReader) {
                // The reader is created once at output size, holds two images and calls back on
                // the main thread.
                if (imageReader == null) {
                    imageReader = ImageReader.newInstance(config.outWidth, config.outHeight, ImageFormat.YUV_420_888, 2);
                    imageReader.setOnImageAvailableListener(imageListener, new Handler(Looper.getMainLooper()));
                }
                surface = imageReader.getSurface();
            } else {
                surface = sink.getSurface();
            }
        } else {
            // For raw audio the bit depth is taken from the first of three keys present;
            // dequeueOutputBuffer later turns it into bytes.
            if (sourceFormat.getString("mime").equals("audio/raw")) {
                if (sourceFormat.containsKey("Sample-Bits")) {
                    forcedBytesPerSample = sourceFormat.getInteger("Sample-Bits");
                } else if (sourceFormat.containsKey("bit-per-sample")) {
                    forcedBytesPerSample = sourceFormat.getInteger("bit-per-sample");
                } else if (sourceFormat.containsKey("bits-per-sample")) {
                    forcedBytesPerSample = sourceFormat.getInteger("bits-per-sample");
                }
                logTrace("addSink: ForceBytesPerSample %d is detected for audio/raw", forcedBytesPerSample);
            }
        }

        // decodingOnSurface reads the software flag after create returns.
        decoder = CodecWrapper.create(sourceFormat, surface, sourcePath, useSoftwareCodec, isPreview());
        decodingOnSurface = !useSoftwareCodec.get();
        logInfo("addSink: decoder %s, useSoftwareDecode: %b", new Object[]{decoder.getCodec().getName(), useSoftwareCodec.get()});
        // init runs once the decoder exists and before the initial decode toward markInUs.
        if (init != null) {
            init.run();
        }
        // Non-preview video decodes forward to markInUs here, using a request spanning markInUs to
        // markOutUs, so the first frame is already held when requests begin.
        if (!isPreview() && mediaKind == MediaFactory.SampleType.VIDEO) {
            logTrace("addSink, seek with dropFrameTo %d", markInUs);
            SeekRequest seekRequest = SeekRequest.create(markInUs, markOutUs, false, true, config.highBandwidthSeek, false, config);
            dropFramesTo(seekRequest);
            logTrace("addSink, seek with dropFrameTo %d END", markInUs);
        }
        logInfo("addSink END");
    }

    /**
     * Gets sink.
     *
     * @return the sink
     */
    public synchronized EncoderSink getSink() {
        return sink;
    }

    public final MediaSample decodeSample(long timeUs, boolean highBandwidthSeek, boolean formalExport) {
        if (!checkReady("decodeSample")) {
            return MediaSample.EOS;
        }
        // Input waits 0 us for non-preview video and 1,000 us otherwise.
        InputStatus status = queueInputBuffer((mediaKind == MediaFactory.SampleType.VIDEO && !isPreview()) ? 0L : 1000L);
        switch (status) {
            // UNSUPPORTED_MEDIA comes only from hasFatalError, so no output is read after a fatal
            // error.
            case UNSUPPORTED_MEDIA:
                return MediaSample.EOS;
            default:
                // Non-preview video keeps queuing while input succeeds, up to 7 more buffers, and
                // then reads output once; TRY_LATER and REACH_EOS also fall through to the output
                // read.
                if (mediaKind == MediaFactory.SampleType.VIDEO && !isPreview()) {
                    int inputRetries = 1;
                    while (inputRetries < 8 && status == InputStatus.SUCCESS) {
                        status = queueInputBuffer(0L);
                        inputRetries++;
                    }
                }
                return dequeueOutputBuffer(timeUs, highBandwidthSeek, formalExport);
        }
    }

    /**
     * Decodes with no target time (-1), so getOutputMediaSample drops nothing for being early.
     */
    public final MediaSample decodeNextSample() {
        return decodeSampleUntilSuccess(-1L, null, this.config.highBandwidthSeek, false);
    }

    /**
     * Repeats decodeSample until a sample with info arrives, the cancel flag is set, an
     * end-of-stream sample comes back, output ends or a fatal error is set; exceptions from stalls
     * pass through.
     */
    public final MediaSample decodeSampleUntilSuccess(long timeUS, AtomicBoolean cancelCondition, boolean highBandwidthSeek, boolean formalExport) {
        if (!checkReady("decodeSampleAndRetryUntilSuccess")) {
            return MediaSample.EOS;
        }
        long beforeDecode = System.currentTimeMillis();
        logTrace("decodeSampleAndRetryUntilSuccess");
        MediaSample sample;
        do {
            sample = decodeSample(timeUS, highBandwidthSeek, formalExport);
            if (sample.hasInfo()) {
                break;
            }
            if (cancelCondition != null && cancelCondition.get()) {
                logTrace("decodeSampleAndRetryUntilSuccess cancelled at last decode %d", lastDecodedUs);
                // Clearing the stall timers on cancel keeps the abandoned wait from counting
                // against the next request.
                inputStallStartUs = -1L;
                outputStallStartUs = -1L;
                break;
            }
            SystemClock.sleep(0L);
        } while (!sample.isEndOfStream() && !outputEos && !hasFatalError);
        // Output ended with no sample, so an empty sample of this kind is returned instead.
        if (outputEos && !sample.hasInfo()) {
            sample = MediaSample.createEmpty(mediaKind);
            logTrace("decodeSampleAndRetryUntilSuccess END with EOS MediaSample ");
        }
        if (sample.hasInfo()) {
            logTrace("decodeSampleAndRetryUntilSuccess END, MediaSample time %d, size %d, EOS %b", sample.bufferInfo.presentationTimeUs, sample.bufferInfo.size, sample.isEndOfStream());
        } else {
            logTrace("decodeSampleAndRetryUntilSuccess END, invalid sample");
        }
        long afterDecode = System.currentTimeMillis();
        if (mediaKind == MediaFactory.SampleType.VIDEO) {
            RenderEngine.addDecodeTime(afterDecode - beforeDecode);
        }
        return sample;
    }

    /**
     * Reads one output buffer with a 2,000 us timeout: a frame goes to getOutputMediaSample, a
     * format change updates audio parameters and the sink, and an empty read advances the stall
     * and EOS-wait counters.
     */
    public final MediaSample dequeueOutputBuffer(long timeUs, boolean highBandwidthSeek, boolean formalExport) {
        MediaSample outputSample;
        if (!checkReady("dequeueOutputBuffer")) {
            return MediaSample.EOS;
        }
        if (hasFatalError) {
            return MediaSample.EOS;
        }
        // Once output has ended, each call returns an empty sample without touching the decoder.
        if (outputEos) {
            return MediaSample.createEmpty(mediaKind);
        }

        int sampleIndex;
        outputSample = MediaSample.EOS;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        sampleIndex = decoder.dequeueOutputBuffer2(bufferInfo, 2000L);
        logDebug("dequeueOutputBuffer: %d", new Object[]{sampleIndex});
        if (sampleIndex >= 0) {
            outputStallStartUs = -1L;
            outputSample = getOutputMediaSample(sampleIndex, bufferInfo, timeUs, highBandwidthSeek, formalExport);
        } else if (sampleIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            outputStallStartUs = -1L;
            MediaFormat outputFormat = decoder.getOutputFormat2();
            logTrace("dequeueOutputBuffer, INFO_OUTPUT_FORMAT_CHANGED: %s", new Object[]{outputFormat});
            if (mediaKind == MediaFactory.SampleType.AUDIO) {
                channelCount = outputFormat.getInteger("channel-count");
                sampleRate = outputFormat.getInteger("sample-rate");
                if (-1 != forcedBytesPerSample) {
                    // Bits to bytes: 16 gives 2, 24 gives 3; the bit width is also written into
                    // the format the sink receives.
                    bytesPerSample = forcedBytesPerSample / 8;
                    outputFormat.setInteger("bit-width", forcedBytesPerSample);
                    logTrace("dequeueOutputBuffer, update format as: %s", outputFormat);
                }
            }
            if (sink != null) {
                sink.onFormatChanged(outputFormat);
            }
        } else if (sampleIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            outputStallStartUs = -1L;
        } else {
            // Example: the first empty read at t starts the timer; a read at t + 2,000,000 us or
            // later sets hasFatalError and throws the IOException unchecked, which requestFrame
            // may catch to recover.
            long nowUs = System.nanoTime() / 1000L;
            if (outputStallStartUs == -1L) {
                outputStallStartUs = nowUs;
            }
            long stalledUs = nowUs - outputStallStartUs;
            if (stalledUs >= OUTPUT_STALL_TIMEOUT_US) {
                hasFatalError = true;
                throw sneakyThrow(new IOException("Dequeue output buffer timed out: " + stalledUs + "us, eEOS[" + eosWaitCount + "]:" + inputEos));
            }
            // After input EOS, 21 empty reads end output even if the EOS flag never arrives.
            if (inputEos) {
                eosWaitCount++;
                if (eosWaitCount > MAX_EOS_WAIT) {
                    logTrace("Decoder EOS by waiting count");
                    outputEos = true;
                    return MediaSample.createEmpty(mediaKind);
                }
            }
        }
        logDebug("dequeueOutputBuffer: %d END", sampleIndex);
        return outputSample;
    }

    /**
     * Decodes forward with two slots, currentSample (held) and decodedSample (next), promoting
     * frames until one reaches startTimeUs, the next reaches endTimeUs, output ends or the request
     * is cancelled; skipped frames are released without rendering and the final held frame with
     * render.
     */
    public final void dropFramesTo(SeekRequest seekRequest) {
        if (!checkReady("dropFramesTo")) {
            return;
        }
        // Output has ended and the request moves forward, so no newer frame can come and the held
        // frame stays.
        if (outputEos && seekRequest.startTimeUs > lastRequestedUs) {
            logTrace("dropFramesTo: EOS, do nothing...");
            return;
        }
        logTrace("dropFramesTo (%d, %d), isFastSeek %b", new Object[]{seekRequest.startTimeUs, seekRequest.endTimeUs, seekRequest.fastSeek});
        // Fast seek with a held frame releases that frame again instead of decoding.
        if (seekRequest.fastSeek && currentSample.hasInfo()) {
            logTrace("dropFramesTo (%d, %d), FastSeek, using current frame", seekRequest.startTimeUs, seekRequest.endTimeUs);
            releaseOutput(currentSample, false);
            return;
        }
        while (checkReady("dropFramesTo while-loop") && !seekRequest.cancelled.get()) {
            if (!decodedSample.hasInfo()) {
                decodedSample = decodeSampleUntilSuccess(seekRequest.startTimeUs, seekRequest.cancelled, seekRequest.highBandwidthSeek, seekRequest.formalExport);
                if (extractor != null && decodedSample.hasInfo()) {
                    pendingSyncSample = extractor.getFrame(decodedSample.bufferInfo.presentationTimeUs, previewMode);
                }
                if (!decodedSample.hasInfo()) {
                    break;
                }
            }
            long currentPresentationTimeUs = decodedSample.bufferInfo.presentationTimeUs;
            logTrace("dropFramesTo: currentPresentationTimeUs=%d", new Object[]{currentPresentationTimeUs});
            // Interval example: held frame at 1,000,000 us and next at 1,033,333 us give 33,333
            // us.
            if (currentSample.hasInfo() && !decodedSample.isEndOfStream()) {
                frameIntervalUs = currentPresentationTimeUs - currentSample.bufferInfo.presentationTimeUs;
            }
            // The next frame is at or past the range end, so the held frame, the last one before
            // the end, serves the request and decodedSample is kept for later. The next frame is
            // taken only when nothing is held.
            if (currentPresentationTimeUs >= seekRequest.endTimeUs) {
                logTrace("dropFramesTo (%d, %d), use latestDecoded frame", new Object[]{seekRequest.startTimeUs, seekRequest.endTimeUs});
                if (!currentSample.hasInfo()) {
                    logTrace("dropFramesTo (%d, %d), No latest decoded frame, use next sample instead", new Object[]{seekRequest.startTimeUs, seekRequest.endTimeUs});
                    releaseOutput(currentSample, true);
                    currentSample = decodedSample;
                    decodedSample = MediaSample.EOS;
                }
                if (syncSample == null) {
                    syncSample = pendingSyncSample;
                    pendingSyncSample = null;
                }
                break;
            }
            // An empty end-of-stream sample does not replace the held frame; flag 4
            // (BUFFER_FLAG_END_OF_STREAM) is set on the held frame instead, so the end arrives
            // with real data.
            if (decodedSample.isEndOfStream() && (!decodedSample.hasBuffer() || decodedSample.bufferInfo.size == 0) && currentSample.hasInfo()) {
                logTrace("dropFramesTo (%d, %d), set EOS flag at LatestDecodedMediaSample", new Object[]{seekRequest.startTimeUs, seekRequest.endTimeUs});
                currentSample.bufferInfo.flags |= 4;
            } else {
                // Promotion drops the old held frame and moves the next frame and its FrameResult
                // into the held slots.
                releaseOutput(currentSample, true);
                currentSample = decodedSample;
                decodedSample = MediaSample.EOS;
                syncSample = pendingSyncSample;
                pendingSyncSample = null;
            }
            if (seekRequest.fastSeek) {
                logTrace("dropFramesTo (%d, %d), FastSeek, using new frame", new Object[]{seekRequest.startTimeUs, seekRequest.endTimeUs});
                break;
            } else if (currentPresentationTimeUs >= seekRequest.startTimeUs) {
                logTrace("dropFramesTo (%d, %d), Found request frame", new Object[]{seekRequest.startTimeUs, seekRequest.endTimeUs});
                break;
            } else if (currentSample != null && currentSample.isEndOfStream()) {
                logTrace("dropFramesTo (%d, %d), Reached EOS", new Object[]{seekRequest.startTimeUs, seekRequest.endTimeUs});
                break;
            } else if (seekRequest.cancelled.get()) {
                logTrace("dropFramesTo (%d, %d), cancelled", new Object[]{seekRequest.startTimeUs, seekRequest.endTimeUs});
                inputStallStartUs = -1L;
                outputStallStartUs = -1L;
                break;
            }
        }
        // The final held frame is released without drop: rendered when on a surface, and its
        // timestamp reported to the sink.
        releaseOutput(currentSample, false);
        if (currentSample.bufferInfo != null) {
            logTrace("dropFramesTo (%d, %d), END with LatestDecodedMediaSample time: %d", new Object[]{seekRequest.startTimeUs, seekRequest.endTimeUs, currentSample.bufferInfo.presentationTimeUs});
        }
    }

    /**
     * Get format media format.
     *
     * @return the media format
     */
    public MediaFormat getFormat() {
        synchronized (this) {
            if (checkReady("getFormat")) {
                return source.getFormat();
            }
            return null;
        }
    }

    /**
     * Chooses how to reach a range ending at seekCompleteUs: keep the held frame (Normal), decode
     * forward (DropFrame) or seek first (SeekDropFrame).
     */
    public final FrameStatus getFrameStatus(long requestUs, long seekCompleteUs) {
        if (!currentSample.hasInfo()) {
            // Nothing held: decode forward if the range end lies within seekToleranceUs of
            // lastDecodedUs on either side, otherwise seek.
            long distance = Math.abs(seekCompleteUs - lastDecodedUs);
            if (distance < seekToleranceUs) {
                logTrace("getFrameStatus (%d, %d) (Decoded %d), no valid sample , DropFrame case", new Object[]{requestUs, seekCompleteUs, lastDecodedUs});
                return FrameStatus.DropFrame;
            }
            logTrace("getFrameStatus (%d, %d) (Decoded %d), no valid sample, SeekDropFrame case", new Object[]{requestUs, seekCompleteUs, lastDecodedUs});
            return FrameStatus.SeekDropFrame;
        }
        long currentSamplePtsUs = currentSample.bufferInfo.presentationTimeUs;
        // After output has ended, a request past the held frame reuses it if its time is positive;
        // a frame at 0 or below leads to a seek.
        if (outputEos && seekCompleteUs > currentSamplePtsUs) {
            if (currentSamplePtsUs > 0) {
                logTrace("getFrameStatus (%d, %d) (Present %d, Decoded %d, interval %d), EOS, Normal case", new Object[]{requestUs, seekCompleteUs, currentSamplePtsUs, lastDecodedUs, frameIntervalUs});
                return FrameStatus.Normal;
            }
            logTrace("getFrameStatus (%d, %d) (Present %d, Decoded %d, interval %d), EOS, SeekDropFrame case", new Object[]{requestUs, seekCompleteUs, currentSamplePtsUs, lastDecodedUs, frameIntervalUs});
            return FrameStatus.SeekDropFrame;
        }
        // Example: request 1,000,000, end 1,033,333 and held frame at 1,000,000 give Normal.
        if (requestUs <= currentSamplePtsUs && seekCompleteUs > currentSamplePtsUs) {
            logTrace("getFrameStatus (%d, %d) (Present %d, Decoded %d, interval %d), normal case", new Object[]{requestUs, seekCompleteUs, currentSamplePtsUs, lastDecodedUs, frameIntervalUs});
            return FrameStatus.Normal;
        }
        // A range end more than one interval behind the decoder needs a backward seek; example:
        // lastDecodedUs 1,033,333 and interval 33,333 send an end of 500,000 (below 1,000,000) to
        // SeekDropFrame.
        if (seekCompleteUs < lastDecodedUs - frameIntervalUs) {
            logTrace("getFrameStatus (%d, %d) (Present %d, Decoded %d, interval %d), seekdrop case (to earlier position)", new Object[]{requestUs, seekCompleteUs, currentSamplePtsUs, lastDecodedUs, frameIntervalUs});
            return FrameStatus.SeekDropFrame;
        }
        // Ahead but within tolerance decodes forward: with tolerance 2,000,000 and lastDecodedUs
        // 1,033,333, an end of 2,000,000 gives DropFrame and an end of 4,000,000 gives
        // SeekDropFrame.
        if (seekCompleteUs < lastDecodedUs + seekToleranceUs) {
            logTrace("getFrameStatus (%d, %d) (Present %d, Decoded %d, interval %d), Drop case", new Object[]{requestUs, seekCompleteUs, currentSamplePtsUs, lastDecodedUs, frameIntervalUs});
            return FrameStatus.DropFrame;
        }
        logTrace("getFrameStatus (%d, %d) (Present %d, Decoded %d, interval %d), SeekDropFrame case", new Object[]{requestUs, seekCompleteUs, currentSamplePtsUs, lastDecodedUs, frameIntervalUs});
        return FrameStatus.SeekDropFrame;
    }

    /**
     * Wraps one decoded buffer as a MediaSample, applies the target-time and mark-out rules, and
     * for video attaches converted YUV bytes.
     */
    public final MediaSample getOutputMediaSample(int sampleIndex, MediaCodec.BufferInfo info, long timeUs, boolean highBandwidthSeek, boolean formalExport) {
        // With a valid validityCheck, a video frame with data at or past the target goes back to
        // the decoder unrendered, and only its info is passed on in the sample createEndOfStream
        // builds.
        if (!isPreview()
                && mediaKind == MediaFactory.SampleType.VIDEO
                && info.size > 0
                && info.presentationTimeUs >= timeUs
                && validityCheck != null && validityCheck.isValid()) {
            lastDecodedUs = info.presentationTimeUs;
            outputEos = hasFlag(info.flags, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            decoder.releaseOutputBuffer2(sampleIndex);
            return MediaSample.createEndOfStream(info, config.outWidth, config.outHeight);
        }
        ByteBuffer sampleBuffer = decoder.getOutputBuffer2(sampleIndex);

        int outW = 0, outH = 0;
        float scaleFactor = getScaleFactor();
        boolean needScale = scaleFactor < 1;

        // Preview output uses the preview size when getScaleFactor is below 1; every other case
        // uses the output size.
        if (isPreview() && needScale) {
            outW = config.previewWidth;
            outH = config.previewHeight;
        } else {
            outW = config.outWidth;
            outH = config.outHeight;
        }
        MediaSample result = MediaSample.createSample(this.mediaKind, info, sampleIndex, sampleBuffer, outW, outH);
        // Empty buffers, such as a bare EOS marker, leave lastDecodedUs unchanged.
        if (info.size > 0) {
            this.lastDecodedUs = info.presentationTimeUs;
        }

        this.outputEos = hasFlag(info.flags, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        logTrace("getOutputMediaSample, target time %d, sample index %d, presentationTimeUs: %d, EOS %b, size %d", timeUs, sampleIndex, info.presentationTimeUs, outputEos, info.size);
        // Byte samples return their buffer at once and clear the index.
        if (result instanceof MediaSample.ByteSample) {
            decoder.releaseOutputBuffer2(sampleIndex);
            result.clearTrackIndex();
        } else if (!previewMode) {
            if (useMarkOut && info.presentationTimeUs > markOutUs) {
                logTrace("getOutputMediaSample, discard sample (%d), markOut (%d)", info.presentationTimeUs, markOutUs);
                releaseOutput(result, true);
                outputEos = true;
                return MediaSample.createEmpty(mediaKind);
            }
            if (-1 != timeUs && info.presentationTimeUs < timeUs) {
                logTrace("getOutputMediaSample, discard sample (%d), target (%d)", info.presentationTimeUs, timeUs);
                releaseOutput(result, true);
                return MediaSample.EOS;
            }
            releaseOutput(result, false);
        }

        if (outputEos) {
            logTrace("Decoder EOS");
        }
        if (this.mediaKind == MediaFactory.SampleType.VIDEO) {
            // ImageReader mode attaches the bytes from the most recent imageListener callback.
            if (useImageReader) {
                if (outW != 0 && outH != 0){
                    result.setBytes(yuvBytes);
                }
            } else {
                // High-bandwidth seeks skip pixel conversion, so no bytes are attached on this
                // path.
                if (!highBandwidthSeek) {
                    long before = System.currentTimeMillis();
                    int width = config.srcWidth;
                    int height = config.srcHeight;
                    int offsetX = config.cropX;
                    int offsetY = config.cropY;
                    int scale_quality;
                    // Formal export, or a source short side above 1080, uses quality 2, otherwise
                    // 3.
                    if (formalExport || Math.min(width, height) > 1080) {
                        scale_quality = 2;
                    } else {
                        scale_quality = 3;
                    }

                    int scaledWidth, scaledHeight;
                    // Preview with scaling multiplies source size and crop offsets by the factor
                    // and rounds offsets down to even; example: 1920x1080 with crop 103 at 0.5
                    // gives 960x540 and offset 51, then 50.
                    if (isPreview() && needScale) {
                        scaledWidth = (int) (config.srcWidth * scaleFactor);
                        scaledHeight = (int) (config.srcHeight * scaleFactor);
                        offsetX = (int) (config.cropX * scaleFactor);
                        offsetY = (int) (config.cropY * scaleFactor);
                        offsetX = offsetX / 2 * 2;
                        offsetY = offsetY / 2 * 2;
                    } else {
                        float rateY = (float) height / width;
                        if (rateY > 1) {
                            scaledWidth = Math.min(width, config.maxShortSide);
                            scaledHeight = (int) (scaledWidth * rateY);
                        } else {
                            scaledHeight = Math.min(height, config.maxShortSide);
                            scaledWidth = (int) (scaledHeight / rateY);
                        }
                    }
                    // Even sizes suit 4:2:0 data, where each chroma sample covers 2x2 pixels;
                    // example: 1281 becomes 1280.
                    scaledWidth = scaledWidth / 2 * 2;
                    scaledHeight = scaledHeight / 2 * 2;
                    Image image = decoder.getOutputImage2(sampleIndex);
                    if (image != null) {
                        Image.Plane[] planes = image.getPlanes();
                        if (planes.length == 3) {
                            if (yuvBuffer == null) {
                                yuvBuffer = ByteBuffer.allocateDirect(width * height * 3 / 2);
                            }
                            ByteBuffer yPlane = planes[0].getBuffer();
                            ByteBuffer uPlane = planes[1].getBuffer();
                            ByteBuffer vPlane = planes[2].getBuffer();
                            int yRowStride = planes[0].getRowStride();
                            int uvRowStride = planes[1].getRowStride();
                            int uvPixelStride = planes[1].getPixelStride();
                            // Sized for outW x outH at 1.5 bytes per pixel, matching the 4:2:0
                            // layout processYuvBuffer writes.
                            byte[] data = ByteBuffer.allocateDirect(outW * outH * 3 / 2).array();
                            YuvUtil.processYuvBuffer(yPlane, uPlane, vPlane, width, height, yRowStride, uvRowStride, uvPixelStride, yuvBuffer, data, scaledWidth, scaledHeight, offsetX, offsetY, outW, outH, config.processMode, scale_quality);
                            result.setBytes(data);
                            image.close();
                        }
                    }
                    long after = System.currentTimeMillis();
                    // Conversion time is added to RenderEngine's totals alongside decode time.
                    RenderEngine.addConvertTime(after - before);
                }
            }
        }
        logTrace("getOutputMediaSample presentationTimeUs: %d, index: %d END", info.presentationTimeUs, sampleIndex);
        return result;
    }

    /**
     * Has more frames boolean.
     *
     * @return the boolean
     */
    public final boolean hasMoreFrames() {
        // True until output ends, which happens on the EOS flag, on a frame past mark-out or on
        // reaching the EOS wait limit.
        return !outputEos;
    }

    /**
     * Check ready boolean.
     *
     * @param action the action
     * @return the boolean
     */
    public final boolean checkReady(String action) {
        // Both decoder and source must exist, which holds only between addSink and release.
        if (decoder == null) {
            logWarning("%s: mDecoder == null", action);
            return false;
        }
        if (source == null) {
            logWarning("%s: mSource == null", action);
            return false;
        }
        return true;
    }

    public final void logInfo(String message, Object... params) {
    }

    /**
     * Next sample boolean.
     *
     * @return the boolean
     */
    public synchronized boolean nextSample() {
        // Decodes the next sample with no target and delivers it; returns false once an
        // end-of-stream sample is delivered and true otherwise, including when no sample arrived.
        if (!checkReady("nextSample")) {
            return false;
        }
        logTrace("nextSample");
        MediaSample sample = decodeNextSample();
        FrameResult result = null;
        if (extractor != null) {
            // The FrameResult is fetched with time -1, not the sample's time.
            result = extractor.getFrame(-1L, previewMode);
        }
        boolean bHasNextSample = true;
        if (sample.hasInfo()) {
            bHasNextSample = !sample.isEndOfStream();
            if (result != null) {
                sink.onSampleOutput(sample, result);
            } else {
                sink.onSample(sample);
            }
        }
        logTrace("nextSample: bHasNextSample: %b END, with sample %d", bHasNextSample, sample.hasInfo() ? sample.bufferInfo.presentationTimeUs : -1L);
        return bHasNextSample;
    }

    public final void logDebug(String message, Object... params) {
    }

    public final void logTrace(String message, Object... params) {
    }

    public final void logWarning(String message, Object... params) {
    }

    /**
     * Feeds one compressed sample from the reader into the decoder, or the end-of-stream marker
     * once the reader runs out.
     */
    public final InputStatus queueInputBuffer(long timeoutUs) {
        if (!checkReady("queueInputBuffer")) {
            return InputStatus.TRY_LATER;
        }
        if (hasFatalError) {
            return InputStatus.UNSUPPORTED_MEDIA;
        }
        // After input EOS nothing more is queued until seekTo or updateMarkInOut2 clears the flag.
        if (inputEos) {
            return InputStatus.REACH_EOS;
        }
        logDebug("queueInputBuffer");
        ByteBuffer inputBuffer = decoder.dequeueInputBuffer2(timeoutUs);

        if (inputBuffer == null) {
            logDebug("queueInputBuffer - input buffer == null");
            long nowUs = System.nanoTime() / 1000L;
            if (inputStallStartUs == -1L) {
                inputStallStartUs = nowUs;
            }
            long stalledUs = nowUs - inputStallStartUs;
            // Ten seconds without a free input buffer sets hasFatalError and throws the
            // IOException unchecked.
            if (stalledUs >= INPUT_STALL_TIMEOUT_US) {
                hasFatalError = true;
                throw sneakyThrow(new IOException("Dequeue input buffer timed out: " + stalledUs + "us"));
            }
            return InputStatus.TRY_LATER;
        }
        inputStallStartUs = -1L;
        // The time is read before readSample, so the queued timestamp matches the data read.
        long sampleTimeUs = source.getSampleTime();
        int retval = source.readSample(inputBuffer, 0);
        if (retval < 0) {
            inputEos = true;
            logTrace("Extractor Reach EOS");
            // A negative read queues an empty buffer with the EOS flag and restarts the EOS wait
            // count used by dequeueOutputBuffer.
            decoder.queueInputBuffer2(0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            eosWaitCount = 0;
            return InputStatus.REACH_EOS;
        } else {
            decoder.queueInputBuffer2(retval, sampleTimeUs, 0);
            logDebug("queueInputBuffer advance SampleTimeUs: %d", sampleTimeUs);
            // The result of advance is used only for logging.
            if (source.advance()) {
                logDebug("queueInputBuffer advanced sampleTimeUs: %d", source.getSampleTime());
            }
            return InputStatus.SUCCESS;
        }
    }

    /**
     * Release.
     */
    public synchronized void release() {
        // Returns early only when decoder, reader, mask helper and ImageReader are all gone
        // already.
        if (!checkReady("release") && decoder == null && source == null && extractor == null && imageReader == null) {
            return;
        }
        logInfo("release");

        // The decoder goes first, so it no longer renders into the ImageReader's surface when the
        // reader is closed.
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }

        if (source != null) {
            source.release();
            source = null;
        }
        // The sink stays attached; currentSample is reset so no buffer index outlives the decoder.
        currentSample = MediaSample.EOS;
        logInfo("release END");
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler sees no checked
        // exception while the real IOException is thrown; callers write throw sneakyThrow(...) so
        // the compiler knows control ends there.
        throw (T) thrown;
    }
}
