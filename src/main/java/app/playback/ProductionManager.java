/*
 * Runs an offline export on its own handler thread. A renderer draws the timeline, an audio
 * iterator supplies sound, and both feed one transcoder until each stream reaches the timeline
 * end. postStart posts message 0, which runs prepare and then queues message 1. Each process step
 * alternates audio writes and video renders, then queues message 1 again until stopped. Finished
 * renders reach the transcoder through mRenderListener, and onRenderDone wakes process through
 * mRenderLock. release runs at most once because of mFinishLatch, which stopAndWait blocks on, and
 * it also quits the handler looper.
 */
package app.playback;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import app.audio.AudioBuffer;
import app.audio.AudioIterator;
import app.audio.OutputFormat;
import app.error.AudioPrepareException;
import app.error.MediaRenderException;
import app.error.MissingMediaException;
import app.error.ProductionException;
import app.error.ProductionStateException;
import app.log.UriConverter;
import app.media.timeline.Cut;
import app.media.timeline.MediaAsset;
import app.media.timeline.MediaAudio;
import app.media.timeline.MediaPicture;
import app.media.timeline.MediaVideo;
import app.media.timeline.Segment;
import app.media.timeline.SegmentCut;
import app.media.timeline.SegmentItem;
import app.media.timeline.TimelineBuilder;
import app.media.timeline.VirtualCut;
import app.media3.ConditionWaiter;
import app.media3.ErrorHandler;
import app.media3.FilterPipeline;
import app.media3.ResourceCacheManager;
import app.media3.VenusLayerResources;
import app.media3.VideoRenderer;
import app.media4.DeviceInfo;
import app.render.EditingManager;
import app.speech.SpeechData;
import app.sticker.StickerData;
import util.DebugInfo;
import app.util.FileUtils;
import app.preview.PreviewSize;
import app.device.ProductionSupport;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The ProductionManager class handles the overall production process.
 * It manages the rendering, resource management, and progress tracking for the final output.
 */
public class ProductionManager {

    public static final String TAG = "B";

    // Static flag to ensure the old production directory is cleaned up only once.
    public static transient boolean _flushProduceDir = true;

    // Lock object for synchronizing render access.
    public final Object mRenderLock = new Object();
    
    // Latch to signal completion of production.
    public final CountDownLatch mFinishLatch = new CountDownLatch(1);
    
    // Lock for state management synchronization.
    public final Object mLocker = new Object();
    /**
     * Set under mLocker by requestStop, so repeated stop requests post only one release message.
     */
    public boolean mStopping = false;
    /**
     * Holds an optional action that release takes with getAndSet(null), so it runs at most once,
     * before the renderer, audio and transcoder are stopped.
     */
    public final AtomicReference mPreReleaseRunnable = new AtomicReference();
    
    // Transcoder instance for the current session.
    public Transcoder mPSession = null;
    public final Context mContext;
    /**
     * prepare sets this to PRODUCING, release to RELEASE, and complete overwrites that with
     * FINISHED.
     */
    public ProductionStatus mProductionStatus = ProductionStatus.PRODUCTION_STATUS_NONE;
    public ProductionListener mProductionListener = null;
    public VideoRenderer mPRender = null;
    public AudioIterator mPEffects = null;
    public boolean mInitDone = false;
    public boolean mStopped = false;
    /**
     * Set only when the final drain reports no more output; together with mStopped it makes
     * process finish through complete(false) instead of queuing another step.
     */
    public boolean mEndOfStream = false;
    /**
     * Stays true until the first video step draws its frame once before its callback render.
     */
    public boolean mProducedFirstFrame = true;
    /**
     * True while a callback render is in flight; onRenderDone clears it under mRenderLock, and
     * isRunning reads it to decide whether process keeps waiting.
     */
    public boolean mRendering = false;
    public int mCurrentVideoIndex = 0;
    /**
     * Index of a segment queued by seekToNextSegment, or -1 when nothing is queued yet.
     */
    public int mNextVideoIndex = -1;
    /**
     * Holds the end time of the current segment as cached by updateCurrentTime; a queued segment
     * becomes current once rendering reaches this time.
     */
    public long mCurrentVideoStartTime;
    public int mUnitCounter = 0;
    /**
     * Timestamp in microseconds of the last audio buffer written; process compares it with
     * mNextRenderTime to decide whether audio or video goes next.
     */
    public long mAudioTime = 0;
    public final long mAudioDuration;
    /**
     * seekToNextSegment queues the next segment only when the current one ends within this many
     * microseconds of the current audio time.
     */
    public final long mLeadTime;
    public final boolean mHardwareEncode;
    public final List mVideoList;
    public final List mAudioList;
    public RenderTarget mOffscreen;
    /**
     * Both streams keep being produced until they reach this end time.
     */
    public final long mVideoDuration;
    /**
     * Timeline time of the next frame to render, advanced through mOverlay.nextFrameTime after
     * each render.
     */
    public long mNextRenderTime;
    /**
     * Time of the last rendered frame; it is the video limit passed to each non-final drain.
     */
    public long mRenderFrameTime;
    public SegmentPlan mOverlay;
    /**
     * The caller's config object, whose width and height the constructor may already have
     * rewritten.
     */
    public final EncodeConfig mConfig;
    public final MediaFormat mVideoFormat;
    public final MediaFormat mAudioFormat;
    public String mOutputPath;
    public final boolean mCameraMode;
    public final Handler mHandler;
    /**
     * Cache manager shared by the video renderer and the audio iterator built in the constructor.
     */
    public final ResourceCacheManager mRender;
    public EditingManager.EngineCallback mEngineCallback;
    
    // Adapter for VideoRenderer.RenderListener.
    public final VideoRenderer.RendererListener mRenderListener = new VideoRenderer.RendererListener.ListenerAdapter() {

        @Override
        public void onReady() {
            ProductionLog.logDebug("onInitDone");
            mInitDone = true;
        }

        /**
         * Called when the video renderer swaps buffers.
         * Forwards frames with a valid timestamp to the transcoder.
         * @param frameTime The timestamp of the frame.
         */
        @Override
        public void onSwap(int frameBufferId, int textureId, long frameTime) {
            if (frameTime < 0) {
                return;
            }
            ProductionLog.logDebug((new StringBuilder()).append("onSwapBuffers: presentationTimeUs:").append(frameTime).toString());
            mPSession.encodeFrame(frameBufferId, textureId, frameTime);
        }

        // This and the following hooks forward to mEngineCallback when it is set; otherwise they
        // do nothing, return false or return null.
        @Override
        public void onBegin(String s, long frameTime) {
            if (mEngineCallback != null)
                mEngineCallback.onBegin(s, frameTime);
        }

        @Override
        public void onEnd(String s, long frameTime) {
            if (mEngineCallback != null)
                mEngineCallback.onEnd(s, frameTime);
        }

        @Override
        public void onProgress(String s, long frameTime) {
            if (mEngineCallback != null)
                mEngineCallback.onProgress(s, frameTime);
        }

        @Override
        public boolean isReady() {
            return mEngineCallback != null && mEngineCallback.isReady();
        }

        @Override
        public VenusLayerResources createSegment(String s, long l, FilterPipeline filterpipeline) {
            if (mEngineCallback != null)
                return mEngineCallback.createSegment(s, l, filterpipeline);
            else
                return null;
        }

        @Override
        public void onRenderDone() {
            // Notifies the waiting process step only when a render was marked in flight, and
            // clears the flag under the same lock so the waiter sees a consistent state.
            ProductionLog.logTrace("onRenderDone");
            synchronized (mRenderLock) {
                if (mRendering) {
                    mRenderLock.notify();
                }
                mRendering = false;
            }
        }

        @Override
        public com.torletro.youcammakeup.core.VenusLive createSink(String s, long l) {
            if (mEngineCallback != null) {
                return mEngineCallback.createSink(s, l);
            } else {
                return null;
            }
        }

        @Override
        public FilterPipeline createChild(String s, long l) {
            if (mEngineCallback != null)
                return mEngineCallback.createChild(s, l);
            else
                return null;
        }

    };

    /**
     * Constructs a new ProductionManager and starts its handler thread.
     * @param context The application context.
     * @param mediaViewInfo Configuration for encoding; its size may be adjusted in place.
     * @param videoList List of video segments.
     * @param audioList List of audio segments.
     * @param leadTime Lead time for preparing the next segment.
     * @param windowSize Preview window size.
     */
    public ProductionManager(Context context, EncodeConfig mediaViewInfo, List videoList, List audioList, 
            long leadTime, boolean softwareToHardwareSurface, boolean hardwareEncode, boolean cameraMode, boolean useBackSurface, 
            FilterPipeline segment, PreviewSize windowSize) {
        ProductionLog.logDebug("ProductionManager constructor");
        mContext = context;
        // The presence of a frame callback chooses how the size is adjusted and whether render
        // properties come from the callback or from the filter pipeline.
        boolean frameCallbackEnabled = mediaViewInfo.frameCallback != null;
        
        // Adjust encoding resolution based on frame callback capabilities or device limitations.
        if (frameCallbackEnabled && mediaViewInfo.frameCallback.keepInputSize()) {
            copyInputSize(mediaViewInfo);
        } else if (frameCallbackEnabled && mediaViewInfo.frameCallback.alignForVendor) {
            adjustFormatForVendor(mediaViewInfo);
        } else {
            checkFormatIfSupported(mediaViewInfo);
        }

        boolean alwaySWConvertSurfaceForPalaverOn7870 = true;
        // The bitwise OR evaluates both sides; a reload is forced when the caller asks for surface
        // conversion or the device requires it.
        boolean forceReload = softwareToHardwareSurface | DeviceInfo.isSurfaceConversionRequired();
        
        ProductionSupport.init();
        
        mRender = new ResourceCacheManager(context, alwaySWConvertSurfaceForPalaverOn7870);
        mRender.setForceReload(forceReload);
        mCurrentVideoIndex = 0;
        mNextVideoIndex = -1;
        mAudioTime = 0L;
        mEndOfStream = false;
        
        // Initialize audio format.
        OutputFormat outputFormat = new OutputFormat();
        outputFormat.sampleRate = mediaViewInfo.sampleRate;
        outputFormat.channelCount = mediaViewInfo.channelCount;
        mConfig = mediaViewInfo;
        // One frame interval in microseconds, e.g. a frame rate of 30 gives 1e6 / 30 = 33333;
        // prepare uses it as the look-ahead target at time 0.
        mAudioDuration = (long)(1E6D * (1.0D / (double)mediaViewInfo.frameRate));
        // The formats read width and height after the size adjustment above, so that adjustment
        // must run first; prepare later replaces the frame-rate key.
        mVideoFormat = MediaFactory.createVideoFormat("video/avc", mediaViewInfo.width, mediaViewInfo.height, mediaViewInfo.videoBitrate, mediaViewInfo.frameRate, 1);
        // AAC audio at the configured sample rate and channel count with a fixed bit rate of
        // 128000.
        mAudioFormat = MediaFactory.createAudioFormat("audio/mp4a-latm", mediaViewInfo.sampleRate, mediaViewInfo.channelCount, 128000);
        mHardwareEncode = hardwareEncode;
        
        // Initialize the video renderer.
        mPRender = new VideoRenderer(false, true, hardwareEncode, useBackSurface, mRender);
        
        // Initialize the audio effects manager.
        mPEffects = new AudioIterator(outputFormat, mRender);
        mCameraMode = cameraMode;
        
        // Set up render properties from the frame callback or from the filter configuration.
        if (frameCallbackEnabled) {
            mRender.setGlobalCrop(mediaViewInfo.frameCallback);
            mPRender.setFrameListener(mediaViewInfo.frameCallback);
            mPRender.setPortraitCapable(true);
        } else {
            mPRender.attachSurface(segment.filterGraph, segment.gpuRenderer);
            mPRender.setBackgroundFilters(segment.backgroundFilter, segment.foregroundFilter);
            mPRender.setOverlayCallback(segment.effectConfig);
            mPRender.setPortraitCapable(segment.enabled);
            mPRender.setBlendFilter(segment.blendFilter, Math.min(windowSize.getWidth(), windowSize.getHeight()));
            mPRender.setBlendSize(segment.colorConfig, false);
            mPRender.setPipFilter(segment.target);
        }
        
        // Calculate total duration.
        mVideoList = videoList;
        mAudioList = audioList;
        // Each list contributes the end of its last segment, or 0 when it is empty; e.g. video
        // ending at 10 s and audio at 12 s gives 12 s.
        mVideoDuration = Math.max(
                (videoList.size() <= 0 ? 0L : ((Segment)videoList.get(videoList.size() - 1)).getEndTime()),
                (audioList.size() <= 0 ? 0L : ((Segment)audioList.get(audioList.size() - 1)).getEndTime()));
        mRender.updateStats(videoList.size(), audioList.size(), mVideoDuration);
        
        // Start the production thread.
        HandlerThread handlerThread = new HandlerThread("ProductionHandlerCallback");
        handlerThread.start();
        // Start, process steps and release are all handled one at a time on this thread's looper,
        // which release quits.
        mHandler = new Handler(handlerThread.getLooper(), new MessageHandlerCallback());
        ProductionLog.logDebug("setLeadPrepareTimeUs");
        mLeadTime = leadTime;
        ProductionLog.logDebug("ProductionManager constructor end");
    }

    /**
     * Calculates the progress percentage.
     * @param currentIndex Current item index.
     * @param total Total number of items.
     * @param offset Additional progress offset within the current item.
     * @return Progress percentage (0-99).
     */
    public static int calculateProgress(int currentIndex, int total, float offset) {
        // The offset is capped at 1, and the result at 99 so that completion is left to the final
        // report; e.g. index 2 of 4 with offset 0.3333 gives 100 * 2.3333 / 4 = 58.
        float progress = (100F * (float)(currentIndex + Math.min(offset, 1.0F))) / (float)total;
        return Math.min((int)progress, 99);
    }

    /**
     * Checks if the files used in the timeline are valid (exist and are files).
     * @throws MissingMediaException If a file is missing or invalid.
     */
    public final void validateInputFiles() throws MissingMediaException {
        // Video and audio cuts are checked together, and the verified set makes each distinct
        // local path checked only once.
        List all_cuts = TimelineBuilder.collectCuts(mVideoList);
        all_cuts.addAll(TimelineBuilder.collectCuts(mAudioList));
        Set verified = new HashSet();

        MissingMediaException error;
        for (Iterator iter = all_cuts.iterator(); iter.hasNext();) {
            Cut cut = (Cut) iter.next();
            MediaAsset media = cut.getMedia();
            // Only audio, video and picture media have a file to check; other media kinds are
            // passed over.
            if ((media instanceof MediaAudio) || (media instanceof MediaVideo) || (media instanceof MediaPicture)) {
                String path = media.getPath();
                if (!DebugInfo.isEmpty(path) && !verified.contains(path)) {
                    // Content and asset URIs are not plain file paths, so they are skipped and
                    // never added to verified.
                    if (!path.contains("content://") && !path.contains("assets://")) {
                        File f = new File(path);
                        if (!f.exists() || !f.isFile()) {
                            // The first missing path ends validation; the exception carries the
                            // path, the cut's timeline start and the prepare stage.
                            error = new MissingMediaException(
                                    path,
                                    cut.getTimelineStart(),
                                    MissingMediaException.Stage.PREPARE);

                            throw error;
                        }
                        verified.add(path);
                    }
                }
            }
        }

    }

    /**
     * The audio iterator is given this value as its end: the end of the last video segment, or 0
     * without video.
     */
    public final long getLastFrameTimeUs() {
        if (mVideoList.size() > 0)
            return ((Segment)mVideoList.get(mVideoList.size() - 1)).getEndTime();
        else
            return 0L;
    }

    /**
     * Returns the .produce folder under the app cache, or null without a cache dir; because
     * _flushProduceDir is static, only the first call in the process deletes an existing folder,
     * and later calls from any instance keep its contents.
     */
    public final File getProduceDir() {
        File cacheDir = FileUtils.getCacheDir(mContext);
        if (cacheDir == null) {
            return null;
        }
        File produceDir = new File(cacheDir, ".produce");
        if (_flushProduceDir) {
            _flushProduceDir = false;
            
            FileUtils.deleteRecursive(produceDir);
        }
        FileUtils.ensureDir(produceDir);
        FileUtils.ensureWritable(produceDir);
        return produceDir;
    }

    /**
     * Replaces the media of video cuts with files in the produce directory and reports progress.
     */
    public final void preProcess() {
        ProductionLog.logDebug("doPreProcessing");
        File produceDir = getProduceDir();
        if (produceDir == null)
            return;
        List virtualCuts = TimelineBuilder.collectVirtualCuts(mVideoList);
        
        // Keep only cuts of video media.
        for (int ii = virtualCuts.size() - 1; ii >= 0; ii--) {
            VirtualCut vCut = (VirtualCut) virtualCuts.get(ii);
            if (!(vCut.getMedia() instanceof MediaVideo))
                virtualCuts.remove(ii);
        }

        // Sort by path.
        Collections.sort(virtualCuts, new Comparator<VirtualCut>() {

            @Override
            public int compare(VirtualCut vc1, VirtualCut vc2) {
                 return vc1.getMedia().getPath().compareTo(vc2.getMedia().getPath());
            }

        });
        // Sorting by path groups cuts of one file together, so path tracks the last file seen and
        // the one-third progress is reported once per distinct file.
        String path = null;
        for (int ii = 0; !mStopped && (ii < virtualCuts.size()); ii++) {
            VirtualCut vCut = (VirtualCut) virtualCuts.get(ii);
            if (!DebugInfo.isEqual(path, vCut.getMedia().getPath())) {
                path = vCut.getMedia().getPath();
                int progress = calculateProgress(ii, virtualCuts.size(), 0.3333F);
                if (mProductionListener != null)
                    mProductionListener.onPreProcessProgress(progress);
            }
            File file = new File(vCut.getMedia().getPath());
            // The cache name hashes the absolute path, modification time, length and the cut's
            // frame time, so a changed file or a different frame gets a different name.
            String fileMeta = DebugInfo.hash(
                new String[] {
                    file.getAbsolutePath(), String.valueOf(file.lastModified()), String.valueOf(file.length()),
                    String.valueOf(vCut.getFrameTime())
                }
            );
            File imageFile = new File(produceDir, fileMeta);
            // An existing cache file is reused; otherwise progress at two thirds is reported for
            // this cut.
            if (imageFile.exists()) {
                SystemClock.sleep(0L);
            } else {
                int progress = calculateProgress(ii, virtualCuts.size(), 0.6667F);
                if (mProductionListener != null)
                    mProductionListener.onPreProcessProgress(progress);
            }
            // The cut's media is replaced by a picture pointing at the cache file, so rendering
            // reads that picture instead of the video.
            MediaAsset media = new MediaPicture();
            media.setPath(imageFile.getAbsolutePath());
            vCut.setMedia(media);
            int progress = calculateProgress(ii, virtualCuts.size(), 1.0F);
            if (mProductionListener != null)
                mProductionListener.onPreProcessProgress(progress);
        }
        // A closing 99 is reported when any cut was handled; this method never reports 100.
        if (virtualCuts.size() > 0 && mProductionListener != null) {
            mProductionListener.onPreProcessProgress(99);
        }

        ProductionLog.logDebug("doPreProcessing end");
    }

    /**
     * Prepares the renderer, the audio effects and the transcoder.
     */
    public final void prepare() {
        ProductionLog.logDebug("doPrepare");
        ProductionLog.setStartTime(System.nanoTime());
        mStopped = false;
        mProductionStatus = ProductionStatus.PRODUCTION_STATUS_PRODUCING;
        mNextVideoIndex = -1;
        // The output directory is the output path up to its last slash; it is the place checked
        // for free space here and on each process step.
        mOutputPath = UriConverter.toPath(mConfig.outputUri);
        if (mOutputPath != null)
            mOutputPath = mOutputPath.substring(0, mOutputPath.lastIndexOf("/"));
        // On low space checkFreeSpace has already reported the error and set mStopped; start still
        // queues a process step, whose own space check then ends the production with
        // complete(true).
        if (!checkFreeSpace(mOutputPath))
            return;
        // Validation and pre-processing run before the plan is built, so the plan sees cuts whose
        // video media were replaced by cached pictures; a missing file throws out of prepare.
        validateInputFiles();
        preProcess();
        try {
            mOverlay = SegmentPlan.create(mVideoList, mVideoDuration, mConfig.frameRate);
            mPRender.setClipListener(mOverlay);
            // The plan's frame rate, computed with the configured rate as input, replaces the
            // frame-rate key before the transcoder is created from this format.
            mVideoFormat.setInteger("frame-rate", mOverlay.getFrameRate(mConfig.frameRate));
            mNextRenderTime = 0L;
            mRenderFrameTime = 0L;
        } catch (RuntimeException e) {
            throw new ProductionException(e);
        }
        // The transcoder must exist before configureRender, which connects the renderer to its
        // input surface.
        mPSession = MediaFactory.createTranscoder(mConfig.outputUri, mVideoFormat, mHardwareEncode, mAudioFormat, mCameraMode);
        // An IllegalStateException becomes a ProductionStateException and anything else a
        // ProductionException; audio setup below maps other failures to AudioPrepareException
        // instead.
        try {
            configureRender();
        } catch (IllegalStateException e) {
            throw new ProductionStateException(e);
        } catch (Throwable e) {
            throw new ProductionException(e);
        }
        try {
            startEffects();
        } catch (IllegalStateException e) {
            throw new ProductionStateException(e);
        } catch (Throwable e) {
            throw new AudioPrepareException(e);
        }
        // The transcoder starts only after the renderer and audio are set up; the first segment is
        // then loaded and its end time cached.
        mPSession.start();
        mPRender.resetSegment((Segment) mVideoList.get(mCurrentVideoIndex));
        updateCurrentTime();
        // Looks ahead from time 0 to one frame interval, which hands the renderer a next segment
        // only when the first segment ends within mLeadTime; the returned index is not stored
        // here.
        seekToNextSegment(0L, mAudioDuration);
        if (mProductionListener != null && !mStopped)
            mProductionListener.onPrepared();
        ProductionLog.logDebug("doPrepare end");
    }

    // Starts the audio effects processing thread.
    public final void startEffects() {
        // The iterator starts, receives the audio segments with the video end as its limit, and
        // seeks to 0 before notifyPlaybackLock is called.
        mPEffects.start();
        mPEffects.setSegments(mAudioList, getLastFrameTimeUs());
        mPEffects.seekTo(0L);
        mPEffects.notifyPlaybackLock();
    }

    // Configures the renderer and output surface.
    public final void configureRender() {
        mPRender.setRenderListener(mRenderListener);
        // The renderer draws into the transcoder's input surface, uses an offscreen target of the
        // encode size for layers, and starts paused with a view size equal to the encode size.
        mOffscreen = new RenderTarget(mConfig.width, mConfig.height);
        mPRender.setOutputSurface(null, mPSession.getInputSurface());
        mPRender.setLayerOutputSource(mOffscreen);
        mPRender.setPaused(true);
        mPRender.setViewSize(mConfig.width, mConfig.height);
        // Output is flipped only in frame callback mode.
        mPRender.setUpsideDown(mConfig.frameCallback != null);
        mPRender.startGlRender();
        mRender.setMaxImageSize(2048);
    }

    public final boolean isRunning() {
        // process keeps waiting on mRenderLock only while this is true, that is, while a render is
        // in flight and no stop was requested.
        return mRendering && !mStopped;
    }

    public final void clearPendingFrame() {}

    public final void seekSession(long videoTime) {
        // Drains encoder output up to the given video time and the current audio time without
        // ending the stream; an IllegalStateException is wrapped in ReleaseException so that
        // process can abort and release.
        try {
            mPSession.drain(videoTime, mAudioTime, false);
        } catch (IllegalStateException e) {
            throw new ReleaseException(e);
        }
    }

    /**
     * Runs one production step: writes audio, renders a frame and schedules the next step.
     */
    public final void process() throws InterruptedException {
        ProductionLog.logTrace("doProcess");
        try {
            // Free space is checked again on every step until end of stream; when it is too low,
            // complete(true) releases everything without calling onComplete.
            if (!mEndOfStream && !checkFreeSpace(mOutputPath)) {
                complete(true);
                return;
            }
            if (mStopped) {
                return;
            }
            
            // Production ends only when both audio and video have reached mVideoDuration; e.g.
            // with a 10 s duration, audio at 10 s but video at 9.97 s still needs another step.
            boolean complete = mAudioTime >= mVideoDuration && mNextRenderTime >= mVideoDuration;

            if (!complete) {
                // Looks ahead only when a later segment exists and none is queued yet, using the
                // frame time that follows the next render as the target.
                if (mVideoList.size() > mCurrentVideoIndex + 1 && mNextVideoIndex < 0) {
                    long video_time = mOverlay.nextFrameTime(mNextRenderTime);
                    mNextVideoIndex = seekToNextSegment(mAudioTime, video_time);
                }

                // Log progress
                long timeUsed = mNextRenderTime;
                ProductionLog.logDebug((new StringBuilder()).append("Video/Audio/Total production time: ")
                        .append(timeUsed).append("/").append(mAudioTime).append("/").append(mVideoDuration).toString());

                // Audio step: write the next audio buffer to the transcoder.
                if (mAudioTime <= timeUsed && mAudioTime < mVideoDuration) {
                    // A null buffer ends this step early; the finally block still queues the next
                    // step, so the audio is tried again.
                    AudioBuffer audio = mPEffects.getAudioBuffer();
                    if (audio == null) {
                        return;
                    }
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    // The whole remaining buffer is described from offset 0 with the buffer's own
                    // timestamp and flags, and mAudioTime then moves to that timestamp.
                    info.set(0, audio.remaining(), audio.timeUs, audio.flags);
                    mPSession.writeAudioSample(audio.getArray(), audio.getWritePosition(), info);
                    mAudioTime = audio.timeUs;
                }
                // Video Rendering & Encoding Step
                if (timeUsed <= mAudioTime && timeUsed < mVideoDuration) {
                    // Video renders only while it is not ahead of audio, so the two streams
                    // alternate; when both times are equal, audio and video both run in one call.
                    mUnitCounter++;
                    mRenderFrameTime = timeUsed;
                    try {
                        mPRender.setTimelineTime(timeUsed);
                        // Later steps draw their frame at the end of the previous step, so this
                        // first-step render makes sure a frame is drawn before renderWithCallback
                        // is called for time zero.
                        if (mProducedFirstFrame) {
                            clearPendingFrame();
                            mPRender.renderFrame(timeUsed, mOverlay.getSourceTime(timeUsed), false, false, false);
                            mProducedFirstFrame = false;
                        }
                        // mRendering is set before the callback render so that onRenderDone will
                        // notify. The drain runnable is given to the renderer twice, with the
                        // render and through dispatchRunnable. ConditionWaiter then waits on
                        // mRenderLock with isRunning as its condition; onRenderDone ends that
                        // condition by clearing mRendering, and a stop ends it by setting
                        // mStopped.
                        mRendering = true;
                        Runnable waitForSwap = () -> seekSession(timeUsed);
                        mPRender.renderWithCallback(timeUsed, waitForSwap);
                        mPRender.dispatchRunnable(waitForSwap);
                        ConditionWaiter.awaitCondition(mRenderLock, () -> isRunning(), waitForSwap);
                        
                        // Handle stop during render
                        if (mStopped) {
                            return;
                        }
                        
                        // The next timeline time comes from the plan, given the time just
                        // rendered.
                        mNextRenderTime = mOverlay.nextFrameTime(timeUsed);
                        
                        // Switch to the prepared next segment once its time is reached.
                        if (mNextVideoIndex > 0 && mNextRenderTime >= mCurrentVideoStartTime && mNextRenderTime < mVideoDuration) {
                            // A queued segment becomes current once the next render time reaches
                            // the current segment's cached end, and only while frames remain;
                            // queued indexes are always at least current + 1, so the > 0 test
                            // admits any queued one.
                            mPRender.advanceSegment();
                            mCurrentVideoIndex = mNextVideoIndex;
                            mNextVideoIndex = -1;
                            updateCurrentTime();
                        }
                        // When the current segment still covers the next time, or the end is
                        // reached, the next frame is drawn ahead unless it is past the end.
                        // Otherwise findSegmentIndex picks the first segment that ends after that
                        // time, and the renderer is reset to it before drawing.
                        if (mPRender.currentSegment().getEndTime() > mNextRenderTime || mNextRenderTime >= mVideoDuration) {
                            if (mNextRenderTime < mVideoDuration) {
                                clearPendingFrame();
                                mPRender.renderFrame(mNextRenderTime, mOverlay.getSourceTime(mNextRenderTime), false, false, false);
                            }
                        } else {
                            // Find the segment that contains the next render time.
                            mCurrentVideoIndex = findSegmentIndex(mNextRenderTime);
                            if (mCurrentVideoIndex >= 0 && mCurrentVideoIndex < mVideoList.size()) {
                                mPRender.resetSegment((Segment) mVideoList.get(mCurrentVideoIndex));
                                updateCurrentTime();
                                mPRender.renderFrame(mNextRenderTime, mOverlay.getSourceTime(mNextRenderTime), false, false, false);
                            }
                        }
                    } catch (ReleaseException e) {
                        // ReleaseException.runAndThrow is given the transcoder's abort and release
                        // as cleanup steps for a drain failure inside the render.
                        e.runAndThrow(mPSession::abort, () -> release());
                    } catch (Exception e) {
                        // An IllegalStateException becomes a MediaRenderException naming the first
                        // media path among the current segment's cut items; without such a path
                        // the original exception propagates.
                        if ((e instanceof IllegalStateException) && mNextVideoIndex < mVideoList.size()) {
                            String mediaPath;
                            // The labelled block breaks out with the first cut media path, or
                            // falls through to null when no cut item has media.
                            label0:
                            {
                                Iterator iter = ((Segment) mVideoList.get(mCurrentVideoIndex)).getEffects().iterator();
                                while (iter.hasNext()) {
                                    SegmentItem segmentEffect2 = (SegmentItem) iter.next();
                                    if (segmentEffect2 instanceof SegmentCut) {
                                        MediaAsset media2 = ((SegmentCut) segmentEffect2).getCut().getMedia();
                                        if (media2 != null) {
                                            mediaPath = media2.getPath();
                                            break label0;
                                        }
                                    }
                                }
                                mediaPath = null;
                            }
                            if (mediaPath != null) {
                                throw new MediaRenderException(mediaPath, e.getMessage(), e);
                            }
                        }
                        throw e;
                    }
                }
                try {
                    // After each step, pending encoder output is drained up to the last rendered
                    // video time and the audio time; on IllegalStateException everything is
                    // released before rethrowing.
                    mPSession.drain(mRenderFrameTime, mAudioTime, false);
                } catch (IllegalStateException e) {
                    release();
                    throw e;
                }
            } else {
                // Both streams reached the end: drain until the transcoder reports end of stream.
                boolean hasMore;
                try {
                    // The final drain passes true to end the stream and is repeated on each step
                    // until it reports no more output; that sets both flags, so the finally block
                    // calls complete(false).
                    hasMore = mPSession.drain(mNextRenderTime, mAudioTime, true);
                } catch (IllegalStateException e) {
                    release();
                    throw e;
                }
                if (!hasMore) {
                    ProductionLog.logTrace("EndOfStream");
                    mEndOfStream = true;
                    mStopped = true;
                }
            }
            
            // Wait for render completion if paused/finished
            if (mProductionStatus != ProductionStatus.PRODUCTION_STATUS_PRODUCING && mRendering)
                synchronized (mRenderLock) {
                    // The step blocks on mRenderLock until onRenderDone notifies, but only when
                    // the status is no longer producing and a render is still in flight.
                    ProductionLog.logTrace("waiting... ProductionSession::drain");
                    mRenderLock.wait();
                }
            // Report progress
            if (mProductionListener != null) {
                // Progress follows audio time as a percentage capped at 100; e.g. 4.5 s of 10 s
                // gives 45. Unlike calculateProgress, this report can reach 100.
                mProductionListener.onProcessProgress(Math.min((int) ((float) mAudioTime / (float) mVideoDuration * 100F), 100));
            }
            
        } finally {
            // This runs on every exit, including early returns and exceptions: end of stream
            // completes the production, and otherwise another step is queued unless a stop was
            // requested.
            if (mEndOfStream && mStopped) {
                complete(false);
            } else if (!mStopped) {
                mHandler.sendEmptyMessage(1);
            }
            ProductionLog.logTrace("doProcess end");
        }
    }

    /**
     * Stops the production loop.
     */
    public final void stopProcessing() {
        ProductionLog.logDebug("doStopProcessing");
        // Only sets the flag; process notices it at its next check and stops queuing further
        // steps.
        mStopped = true;
        ProductionLog.logDebug("doStopProcessing end");
    }

    /**
     * Completes the production and releases resources.
     * @param flag True when an error happened.
     */
    public final void complete(boolean flag) {
        ProductionLog.logDebug("doComplete");
        
        // release is skipped when it has already run; otherwise its RELEASE status is overwritten
        // with FINISHED here.
        if (mProductionStatus != ProductionStatus.PRODUCTION_STATUS_RELEASE) {
            release();
            mProductionStatus = ProductionStatus.PRODUCTION_STATUS_FINISHED;
            mUnitCounter = 0;
        }
        if (flag) {
            String warn = "errorHappens... deleting file...";
            Log.w(TAG, warn);
        }
        // onComplete fires only for a normal finish, which needs end of stream reached and no
        // error flag.
        if (mProductionListener != null && mEndOfStream && !flag) {
            ProductionLog.logTotalTime(System.nanoTime());
            mProductionListener.onComplete();
        }
        ProductionLog.logDebug("doComplete end");
    }

    public final boolean checkFreeSpace(String s) {
        // Reports a STORAGE_FULL error, sets mStopped and returns false when free space at the
        // path is under the threshold.
        long l = DeviceInfo.getFreeSpace(s);
        String msg = "freeSize: " + s + " " + l + " bytes";
        ProductionLog.logTrace(msg);
        if (l < 0x6400000L) { // < ~ 100M available
        	msg = "Disk available size:" + l + " for " + s;
            ErrorHandler.reportError(ErrorHandler.createError(ErrorHandler.MediaErrorCode.STORAGE_FULL,
                    ErrorHandler.ExtraType.EXTRA_NONE,
                    "Producing fail!",
                    new RuntimeException(msg)));
            mStopped = true;
            return false;
        }

        return true;
    }

    // Copies input size to encode config.
    public final void copyInputSize(EncodeConfig encodeConfig) {
        encodeConfig.width = encodeConfig.frameCallback.inputWidth;
        encodeConfig.height = encodeConfig.frameCallback.inputHeight;
    }

    // Aligns the width to 64 and the height to 4, keeping the aspect ratio.
    public final void adjustFormatForVendor(EncodeConfig encodeConfig) {
        String msg;
        msg = "adjustTranscodeFormat: GLVendorEncoder16Limitation: before: " + encodeConfig;
        Log.d(TAG, msg);
        int retWidth = encodeConfig.width;
        // The ratio is taken before the width changes so that the height can be recomputed from
        // it; e.g. 1080x1920 gives ratio 0.5625, width 1080 - 56 = 1024, and height (int)(1024 /
        // 0.5625) = 1820, which is already a multiple of 4.
        float result = retWidth / (float) encodeConfig.height;
        if (retWidth % 64 > 0) {
            encodeConfig.width = retWidth - retWidth % 64;
        }
        encodeConfig.height = (int) (encodeConfig.width / result);
        if (encodeConfig.height % 4 > 0) {
            encodeConfig.height = encodeConfig.height - encodeConfig.height % 4;
        }
        msg = "adjustTranscodeFormat: GLVendorEncoder16Limitation: after: " + encodeConfig;
        Log.d(TAG, msg);
    }

    // Aligns the encode config to 16 pixels when the device requires it.
    public final void checkFormatIfSupported(EncodeConfig encodeConfig) {
        if (DeviceInfo.requiresEncoderAlignment())
            checkProductionFormat(encodeConfig);
    }

    // Common alignment check.
    public final void checkProductionFormat(EncodeConfig encodeConfig) {
        String msg;
        msg = "checkProductionFormat: GLVendorEncoder16Limitation: before: " + encodeConfig;
        Log.d(TAG, msg);
        // Each dimension is rounded down to a multiple of 16 on its own, so the aspect ratio can
        // shift; e.g. 1080x1920 becomes 1072x1920.
        if (encodeConfig.width % 16 > 0) {
            encodeConfig.width = encodeConfig.width - encodeConfig.width % 16;
        }
        if (encodeConfig.height % 16 > 0) {
            encodeConfig.height = encodeConfig.height - encodeConfig.height % 16;
        }
        msg = "checkProductionFormat: GLVendorEncoder16Limitation: after: " + encodeConfig;
        Log.d(TAG, msg);
    }

    // Caches the end time of the current segment.
    public final void updateCurrentTime() {
        // Out-of-range indexes, such as -1, cache 0.
        if (mCurrentVideoIndex >= 0 && mCurrentVideoIndex < mVideoList.size()) {
            mCurrentVideoStartTime = ((Segment)mVideoList.get(mCurrentVideoIndex)).getEndTime();
        } else {
            mCurrentVideoStartTime = 0;
        }
    }

    // Helper to find segment index for a given time.
    public final int findSegmentIndex(long nextVideoTime) {
        // Returns the first segment that ends after the time; e.g. ends at 2 s, 5 s and 9 s with a
        // time of 5 s give index 2. When no segment ends after the time, a non-negative time gives
        // the last index, a negative one gives 0, and an empty list gives -1.
        for (int i = 0; i < mVideoList.size(); i++) {
            if (((Segment)mVideoList.get(i)).getEndTime() > nextVideoTime) {
                return i;
            }
        }
        if (mVideoList.isEmpty()){
            return -1;
        } else {
            if (nextVideoTime >= 0) {
                return mVideoList.size() - 1;
            } else {
                return 0;
            }
        }
    }

    // Checks and prepares the next segment if the next segment is near.
    public final int seekToNextSegment(long currentTime, long nextTime) {
        if (mCurrentVideoIndex < 0 || mCurrentVideoIndex + 1 >= mVideoList.size())
            return -1;
        updateCurrentTime();
        // Look-ahead runs only when the current segment ends within mLeadTime of currentTime; e.g.
        // an end at 5 s, a current time of 4.2 s and a lead of 1 s give a delta of 0.8 s, so the
        // search runs.
        long deltaTime = mCurrentVideoStartTime - currentTime;
        if (deltaTime > mLeadTime)
            return -1;
        
        int currentIndex = mCurrentVideoIndex + 1;
        // Segments that end before nextTime are skipped, so a segment over by the next frame is
        // never queued; the first one ending at or after nextTime is handed to the renderer as
        // next, and -1 is returned when none exists.
        for (; currentIndex < mVideoList.size() && ((Segment)mVideoList.get(currentIndex)).getEndTime() < nextTime; currentIndex++);
        if (currentIndex >= mVideoList.size())
            return -1;
        mPRender.setNextSegment((Segment) mVideoList.get(currentIndex), true);
        return currentIndex;
    }

    /**
     * Passes the speech data to the renderer.
     */
    public void setVideoFilter(SpeechData vSpeech, boolean check) {
        mPRender.setBlendSize(vSpeech, check);
    }

    public void setOverlay(StickerData stickerData) {
        mPRender.setOverlayCallback(stickerData);
    }

    /**
     * Runs a task on the rendering thread, or directly when there is no renderer.
     */
    public void runOnRenderThread(Runnable task) {
        // The field is read once into a local, so the null check and the call use the same
        // renderer; without a renderer the task runs on the calling thread.
        VideoRenderer render = mPRender;
        if (render != null) {
            render.queueGlRunnable(task);
        }
        else if (task != null) {
            task.run();
        }
    }

    /**
     * Sets an action to run before the transcoder is released.
     */
    public void setStopAction(Runnable r) {
        // Replaces any earlier action, so only the last one set before release runs.
        mPreReleaseRunnable.set(r);
    }

    /**
     * Sets the listener for production progress and status.
     */
    public void setProgressListener(ProductionListener listener) {
        mProductionListener = listener;
    }

    /**
     * Sets the callback that supplies overlays and textures to the renderer.
     */
    public void setRenderListener(EditingManager.EngineCallback r) {
        mEngineCallback = r;
    }

    // Propagates input parameters to the video renderer.
    public void setInputParams(String s, Map map) {
        mPRender.putClipInfo(s, map);
    }

    // --- Handler thread management ---

    // Helper classes for Handler messages.
    public class MessageHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            boolean result;
            result = false;
            try{
                // Message 0 starts, 1 runs one process step and 2 releases. Any throwable goes to
                // ErrorHandler and the message is reported unhandled, as are unknown codes.
                if(msg.what == 0) {
                    start();
                    return true;
                }
                if(msg.what == 1) {
                    process();
                    return true;
                }
                if(msg.what == 2) {
                    release();
                    return true;
                }
            }catch(Throwable t){
                ErrorHandler.handleThrowable(t);
            }
            return result;
        }

    }

    /**
     * Triggers the production thread to start.
     */
    public void postStart() {
        mHandler.sendEmptyMessage(0);
    }

    // Internal start sequence.
    public final void start() {
        ProductionLog.logDebug("doStart");
        // When prepare throws, no process step is queued and the error reaches ErrorHandler
        // through handleMessage.
        prepare();
        mHandler.sendEmptyMessage(1);
        ProductionLog.logDebug("doStart end");
    }

    /**
     * Requests the production to stop.
     */
    public void requestStop() {
        synchronized (mLocker) {
            // Does nothing once released or once a stop is already pending. Otherwise queued
            // process steps are removed and release is posted, so it runs on the handler thread
            // after any step in progress.
            if (mFinishLatch.getCount() == 0L)
                return;
            if (mStopping)
                return;
            mStopping = true;
            mHandler.removeMessages(1);
            mHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Stops the production and waits for completion.
     */
    public void stopAndWait() {
        if (mFinishLatch.getCount() == 0L) {
            return;
        }
        boolean wasInterrupted = false;
        // On the handler thread release runs directly, because waiting there for a posted release
        // would block the looper that has to run it.
        if (Looper.myLooper() == mHandler.getLooper())
            release();
        else {
            requestStop();
            // The wait is retried after an interrupt until the latch opens, and the interrupt flag
            // is then restored for the caller.
            do {
                if (mFinishLatch.getCount() == 0L)
                    break;
                try {
                    mFinishLatch.await();
                } catch (InterruptedException e) {
                    wasInterrupted = true;
                }
            } while (true);
            if (wasInterrupted) {
                Thread currentThread = Thread.currentThread();
                currentThread.interrupt();
            }
        }
    }

    /**
     * Static timing shared by all instances: prepare sets the start and complete logs the total in
     * milliseconds, e.g. 2500000000 ns gives 2500 ms.
     */
    public abstract static class ProductionLog {

        public static long startTime;

        public static void logDebug(String msg) {
        	Log.d(TAG, msg);
        }

        // Trace logging is disabled.
        public static void logTrace(String msg) {
        }

        public static void setStartTime(long nanoTime) {
            startTime = nanoTime;
        }
        public static void logTotalTime(long nanoTime) {
            long dur = nanoTime - startTime;
            Log.i(TAG, "Total time: " + dur / 1000000L + "ms");
        }
    }

    public final void release() {
        // The latch lets release run once; later calls from complete, the release message or
        // stopAndWait return at once.
        if (mFinishLatch.getCount() == 0L)
            return;

        try {
            ProductionLog.logDebug("doRelease");
            // The stop action runs first, and a failure in it is only logged, so shutdown
            // continues.
            Runnable r = (Runnable) mPreReleaseRunnable.getAndSet(null);
            if (r != null) {
                try {
                    r.run();
                } catch (Throwable e) {
                    Log.e(TAG, "Before-production-stop action failed", e);
                }
            }
            // The renderer, audio and transcoder stop in that order, each field set to null after
            // its stop.
            stopProcessing();
            if (mPRender != null) {
                mPRender.stop();
                mPRender = null;
            }
            if (mPEffects != null) {
                mPEffects.stop();
                mPEffects = null;
            }
            if (mPSession != null) {
                mPSession.release();
                mPSession = null;
            }
            mProductionStatus = ProductionStatus.PRODUCTION_STATUS_RELEASE;
            ProductionLog.logDebug("doRelease end");
        } finally {
            // The latch opens and the looper quits even if a stop call throws, so stopAndWait
            // callers are released in that case too.
            mFinishLatch.countDown();
            mHandler.getLooper().quitSafely();
        }
    }

    /**
     * Enum representing the status of the production.
     */
    public enum ProductionStatus {
        /**
         * NONE until prepare, PRODUCING during production, RELEASE after release, and FINISHED
         * once complete has run.
         */
        PRODUCTION_STATUS_NONE,
        PRODUCTION_STATUS_PRODUCING,
        PRODUCTION_STATUS_RELEASE,
        PRODUCTION_STATUS_FINISHED
    }

    /**
     * Interface for monitoring production progress.
     */
    public interface ProductionListener {
        /**
         * onPrepared follows prepare unless stopped, onPreProcessProgress comes from preProcess,
         * onProcessProgress follows each process step, and onComplete comes only on a normal
         * finish.
         */
        void onPrepared();
        void onPreProcessProgress(int progress);
        void onProcessProgress(int progress);
        void onComplete();
    }

}
