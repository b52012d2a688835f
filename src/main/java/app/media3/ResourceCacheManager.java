/*
 * Caches decoded media for timeline segments: PREPARE, REFERENCE and RELEASE requests are queued
 * by the public methods and run one at a time on a single background thread. That thread loads
 * each cut's media into a SlotManager slot, counts which segments use each slot, and tears the
 * slot down when the last one lets go. Cuts are mapped by their resolved parent to a slot ID and
 * to an OES texture holder, and cuts with the same source and crop can share one slot and holder.
 * Video and audio output reaches registered listeners through a ResourceSink attached to each
 * slot, while still images arrive through an ImageListener that uploads the bitmap into an FBO
 * handler. The slot, handler and frame-cache maps are shared with caller threads under slotLock
 * and oesLock, while the reference sets and pending image futures are used only on the background
 * thread.
 */
package app.media3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;

import app.audio.FrameCrop;
import app.debug.DebugDump;
import util.DebugInfo;
import app.errors.MediaErrorInfo;
import cesar.params.FboOesFrameHandler;
import cesar.params.OesFrameHandler;
import cesar.params.OesHandlerPool;
import app.media.timeline.Cut;
import app.media.timeline.MediaAsset;
import app.media.timeline.MediaAudio;
import app.media.timeline.MediaColorPattern;
import app.media.timeline.MediaDrawable;
import app.media.timeline.MediaImage;
import app.media.timeline.MediaPicture;
import app.media.timeline.MediaParticle;
import app.media.timeline.MediaTitle;
import app.media.timeline.MediaVideo;
import app.media.timeline.Segment;
import app.media.timeline.SegmentCut;
import app.media.timeline.SegmentItem;
import app.media.timeline.TextStyle;
import app.media4.DeviceInfo;
import app.media4.SeekCalculator;
import app.media4.SeekRequest;
import app.playback.EncoderSink;
import app.playback.FrameResult;
import app.playback.MediaPlaybackSession;
import app.playback.MediaSample;
import app.playback.VideoSizeInfo;
import app.slot.ImageListener;
import app.slot.SlotManager;
import com.torletro.stabilizer.StabilizerGLFX;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class implements 'prepare', 'reference' and 'release' functionality for segments.
 * <p>
 * Slots are managed by the {@link #cutSlotIds} and {@link #slotReferences} so that we don't have to re-load things
 * again.  Where mentioned 'release' means 'tear-down' or 'shut-down process' for this slot.
 * <p>
 * Prepare, reference and release requests are queued and handled on a background thread.
 */
public class ResourceCacheManager {
    private static final String TAG = "q";

    /**
     * Receives decoded output for cuts; called from the image listener in submitImageTask and from
     * ResourceSink. This class ignores every boolean these methods return.
     */
    public interface ResourceListener {
        boolean onCutReady(Cut cut, OesFrameHandler oesHandler);

        boolean onCutFormat(Cut cut, OesFrameHandler oesHandler, MediaFormat format);

        boolean onCutFrame(Cut cut, OesFrameHandler oesHandler, MediaSample sample, FrameResult frameResult);

        boolean onCutFrameDropped(Cut cut, OesFrameHandler oesHandler, MediaSample sample);

        boolean onCutBitmap(Cut cut, OesFrameHandler oesHandler, Bitmap bitmap, int width, int height,
                            FrameResult frameResult);
    }

    /**
     * Normalized texture rectangle covering the whole source (0..1 on both axes); used as the
     * default UV rectangle and returned by transformRect when no crop is given.
     */
    private static final RectF FULL_RECT = new RectF(0f, 0f, 1f, 1f);

    /**
     * Result of computeOutputSize: width and height are the drawn size after a 90 or 270 degree
     * rotation has swapped them, and rect is the normalized source region to sample.
     */
    public static final class OutputSize {
        public final int width;
        public final int height;
        public final RectF rect;

        OutputSize(int width, int height, RectF rect) {
            this.width = width;
            this.height = height;
            this.rect = rect;
        }
    }

    /**
     * One queued request for the prepare thread; a task with stopTask set carries no segment and
     * only ends the thread's loop.
     */
    public static class PrepareTask {
        public enum TaskAction {
            PREPARE, RELEASE, REFERENCE
        }

        public final Segment segment;
        public final boolean stopTask;
        /**
         * Handler pool passed to prepareSegment; REFERENCE tasks carry null here since
         * referenceSegment never creates textures.
         */
        public final OesHandlerPool spec;

        public final TaskAction action;
        public final TaskCallback callback;
        /**
         * Textures freed by releaseSegment for this task; the callback can read them in
         * onCompleted, and the list is cleared right after the callback returns.
         */
        public final List resources = new ArrayList();
        /**
         * failed and done are written by the prepare thread only when a callback is set, just
         * before that callback runs; loadSegmentBlocking checks done to leave its wait.
         */
        public boolean failed;
        public boolean done;

        PrepareTask(Segment segment, OesHandlerPool spec, TaskAction action, TaskCallback callback, boolean stopTask) {
            this.segment = segment;
            this.spec = spec;
            this.action = action;
            this.callback = callback;
            this.stopTask = stopTask;
        }
    }

    /**
     * Completion hooks for a PrepareTask, run on the prepare thread after the task's done and
     * failed flags are set.
     */
    public interface TaskCallback {
        void onCompleted(PrepareTask item);

        void onFailed(PrepareTask item);
    }

    /**
     * Sentinel slot ID returned by findSlotId and the load methods when a cut has no slot;
     * seekCutTime and loadColorPatternCut use the literal -1 for the same value.
     */
    private final int NO_SLOT = -1;
    // cut's resource is loaded at this slot.
    // or duplicated cuts (having the same resource provider) share the same slot
    private final Map<Cut, Integer> cutSlotIds = Collections.synchronizedMap(new IdentityHashMap<>());
    // keep tracking how many references of segment having the slot
    private final SparseArray<Set<Segment>> slotReferences = new SparseArray<>();
    /**
     * Texture holder per resolved parent cut; several cuts can map to the same holder when slots
     * are shared through addSlotReference, so a holder is invalidated only once no key maps to it
     * any more. Guarded by oesLock.
     */
    private final Map<Cut, OesHandlerHolder> oesHandlers = new IdentityHashMap<>();
    /**
     * Single-channel still frames built by decodeBitmapFrame, keyed by resolved parent cut; an
     * entry is dropped together with the cut's handler in removeOesHandlerForCut, and all entries
     * go in clearAll.
     */
    private final Map frameCache = Collections.synchronizedMap(new IdentityHashMap());
    /**
     * Title cut to the set of segments using it; the cut is released once its set is empty, see
     * removeTitleReference. Keyed by the cut as given, not its resolved parent.
     */
    private final Map titleReferences = Collections.synchronizedMap(new IdentityHashMap());
    /**
     * Records cuts whose source failed validation in loadCutByType, and the segments registered as
     * consumers of cuts that got no slot.
     */
    private final ConsumerRegistry cutTracker = new ConsumerRegistry();
    /**
     * Futures of image loads submitted while preparing one segment; prepareSegment waits for all
     * of them at its end and then clears the set. Touched only from methods that run on the
     * prepare thread.
     */
    private final HashSet<Future> pendingTasks = new HashSet<>();
    /**
     * oesLock guards oesHandlers and handler invalidation; slotLock guards cutSlotIds lookups and
     * updates.
     */
    private final Object oesLock = new Object();
    private final Object slotLock = new Object();
    private final SlotManager cacheManager;
    private final Context appContext;
    private final boolean hwDecode;
    /**
     * Upper bound handed to SlotManager for image decoding; 0 until setMaxImageSize sets it, which
     * caps it at 2048.
     */
    private int maxImageSize = 0;
    /**
     * Passed as the initial frame-buffer flag to loadVideoCut for every video loaded while it is
     * set.
     */
    private boolean forceReload = false;
    /**
     * Size info of the most recently loaded video cut, replaced with a default-built one when the
     * cut has none.
     */
    private VideoSizeInfo videoSizeInfo;
    private FrameCrop globalCrop;
    private long videoCount = 0;
    private long audioCount = 0;
    private long durationUs = 0;
    /**
     * FIFO of PrepareTask objects consumed by the prepare thread; tasks run strictly in the order
     * they were offered.
     */
    private final BlockingQueue requestQueue = new LinkedBlockingQueue();
    private Thread prepareThread = null;
    /**
     * Written only by the prepare thread when it takes the stop task, so the loop exits right
     * after that task.
     */
    private boolean stopRequested = false;
    /**
     * Copy-on-write so callbacks can iterate while listeners are added or removed; the image
     * callbacks also use this list as a lock so their bitmap deliveries do not interleave.
     */
    public final List<ResourceListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The prepare thread starts here, so tasks can be queued right after construction.
     */
    public ResourceCacheManager(Context context, boolean hwDecode) {
        appContext = context;
        cacheManager = new SlotManager(context);
        this.hwDecode = hwDecode;
        startPrepareThread();
    }

    /**
     * Key for captured frames: the cut's label, or, when that is null or empty, a per-instance
     * fallback; e.g. a label-less cut with identity hash 12345 gives "legacy-cut@12345", and a
     * null cut gives "legacy-cut@0".
     */
    private static String cutKey(Cut cut) {
        String key = cut != null ? cut.getLabel() : null;
        if (TextUtils.isEmpty(key)) {
            return "legacy-cut@" + System.identityHashCode(cut);
        }
        return key;
    }

    /**
     * Limits a normalized coordinate to 0..1, e.g. -0.2 becomes 0 and 1.3 becomes 1.
     */
    private float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Resets the bound texture of every registered holder without removing any mapping, so cuts
     * keep their handlers.
     */
    public void releaseOesHandlers() {
        synchronized (oesLock) {
            // Copying the values into a HashSet visits a holder shared by several cuts only once.
            for (Iterator it = new HashSet(this.oesHandlers.values()).iterator(); it.hasNext();) {
                OesHandlerHolder handler = (OesHandlerHolder) it.next();
                OesFrameHandler oesHandler = handler.getSurfaceTexture();
                if (oesHandler != null) {
                    oesHandler.resetBoundTexture();
                }
            }
        }
    }

    /**
     * Only error logging writes output; the debug and trace helpers below do nothing, so their
     * format strings are never formatted.
     */
    private void logError(String format, Object... args) {
        Log.e(TAG, String.format(Locale.US, format, args));
    }

    // debug logging is disabled
    private void logDebug(String format, Object... args) {
    }

    // trace logging is disabled
    private void logTrace(String format, Object... args) {
    }

    /**
     * calling in background thread
     */
    private Future submitImageTask(Cut cut, int slotID, OesHandlerPool glSpec) {
        // Runs on the prepare thread: creates an FBO handler, maps it to the cut so later lookups
        // find it, installs a listener on the slot that uploads each decoded bitmap, and submits
        // the slot's load. The returned future is collected by the load methods and awaited at the
        // end of prepareSegment.
        logDebug("doImagePrepare: %s", cut);
        FboOesFrameHandler fbo = glSpec.createFboHandler();
        final VideoSizeInfo info = cut.getFilter();
        // The crop is computed once per call and shared by every callback of this listener; null
        // means the bitmap is used uncropped.
        final CropRegion cropRegion = CropRegion.fromFrame(cut, info, this.globalCrop);
        bindCutToTexture(cut, fbo);
        ImageListener imageListener = new ImageListener() {
            // lastSource and cachedBitmap remember the last cropped result, so the same source
            // bitmap delivered again is not cropped twice.
            private Bitmap lastSource;
            private Bitmap cachedBitmap;

            @Override
            public void onBitmapDecoded(Bitmap bitmap, int originalWidth, int originalHeight, boolean fromCache) {
                synchronized (listeners) {
                    if (bitmap != null) {
                        boolean reused = fromCache;
                        Bitmap finalBitmap = bitmap;
                        // Output size and UV rect follow the cut's size info or the global crop;
                        // see computeOutputSize.
                        OutputSize outputSize = computeOutputSize(info, originalWidth, originalHeight);
                        RectF textureRect = outputSize.rect;
                        if (cropRegion != null) {
                            // The crop is redone when the bitmap comes from cache, when a
                            // different bitmap arrives, or on first use; after a fresh crop the
                            // upload is flagged as reused, while a remembered crop keeps the
                            // incoming flag, which is false in that case.
                            if (reused || this.lastSource != finalBitmap || this.cachedBitmap == null) {
                                this.cachedBitmap = cropRegion.cropBitmap(finalBitmap);
                                this.lastSource = finalBitmap;
                                reused = true;
                            }
                            finalBitmap = this.cachedBitmap;
                            // The bitmap is already cropped, so all of it is sampled.
                            textureRect = new RectF(FULL_RECT);
                        }
                        // A single-channel frame is built only for cuts with a path, and
                        // decodeBitmapFrame reads it from that file, not from this bitmap.
                        FrameResult frame = !TextUtils.isEmpty(cut.getPath())
                                ? decodeBitmapFrame(cut, finalBitmap, info, cropRegion)
                                : null;

                        // Upload failures are only logged; listeners are still told the cut is
                        // ready.
                        try {
                            fbo.setTextureSize(finalBitmap.getWidth(), finalBitmap.getHeight(), outputSize.width,
                                    outputSize.height, textureRect);
                            fbo.storePixelData(finalBitmap, reused);
                        } catch (Throwable t) {
                            Log.e(TAG, "Exception for updateContent " + t.getMessage(), t);
                        }

                        // Each listener gets the bitmap first, then the ready signal.
                        for (ResourceListener listener : listeners) {
                            listener.onCutBitmap(cut, fbo, finalBitmap, finalBitmap.getWidth(), finalBitmap.getHeight(), frame);
                            listener.onCutReady(cut, fbo);
                        }
                    }
                }
            }

            // Uploads the bitmap at its full original size with no crop and only signals
            // readiness; unlike onBitmapDecoded it builds no frame and always flags the upload as
            // reused.
            @Override
            public void onBitmapReady(Bitmap bitmap, int originalWidth, int originalHeight) {
                synchronized (listeners) {
                    if (bitmap != null) {
                        fbo.setTextureSize(originalWidth, originalHeight, originalWidth, originalHeight, new RectF(0f, 0f, 1f, 1f));
                        try {
                            fbo.storePixelData(bitmap, true);
                        } catch (Throwable t) {
                            Log.e(TAG, "Exception for updateContent " + t.getMessage(), t);
                        }
                        for (ResourceListener listener : listeners) {
                            listener.onCutReady(cut, fbo);
                        }
                    }
                }
            }
        };

        try {
            logDebug("doImageNextSample: %s, prepare", cut);
            // The listener is installed on the slot before its load is submitted; the future comes
            // straight from SlotManager and may be null, which the callers check.
            cacheManager.setImageListener(slotID, imageListener);
            return cacheManager.submitLoad(slotID);
        } finally {
            logDebug("doImageNextSample: %s, done", cut);
        }
    }

    /**
     * Load content into slotID based on cut.type and add to cache.
     *
     * @return slotID which the resource is loaded into, or -1 if it cannot be loaded
     */
    private int loadCutByType(Cut cut, OesHandlerPool glSpec, boolean prevFrame) throws IOException {
        boolean valid = true;
        MediaAsset media = cut.getMedia();
        MediaErrorInfo.Kind errorKind = MediaErrorInfo.Kind.MEDIA;
        if (media instanceof MediaAudio || media instanceof MediaVideo || media instanceof MediaPicture) {
            valid = !media.getPath().isEmpty() && !SeekCalculator.isMissingLocalFile(media.getPath());
        } else if (media instanceof MediaDrawable) {
            String mediaPath = media.getPath();
            errorKind = MediaErrorInfo.Kind.DRAWABLE;
            valid = false;
            if (!TextUtils.isEmpty(mediaPath) && mediaPath.startsWith("drawable://")) {
                String resName = mediaPath.substring(11);
                valid = appContext.getResources().getIdentifier(resName, "drawable", appContext.getPackageName()) != 0;
            }
        } else if (media instanceof MediaImage) {
            String mediaPath = media.getPath();
            valid = !TextUtils.isEmpty(mediaPath) && mediaPath.startsWith("flutter_assets");
        }
        // A cut with null media matches none of the checks above, stays valid and falls through to
        // NO_SLOT at the end.
        if (valid) {
            cutTracker.untrack(cut);
        } else {
            cutTracker.track(cut);
            ErrorHandler.reportException(new MediaErrorInfo(media.getPath(), cut.getTimelineStart(), errorKind));
            return NO_SLOT;
        }
        try {
            // Music audio lets load exceptions reach the handlers below, while any other audio
            // swallows every Throwable and just gets no slot.
            if (media instanceof MediaAudio.MusicAudio) {
                return loadAudioCut(cut);
            } else if (media instanceof MediaAudio) {
                try {
                    return loadAudioCut(cut);
                } catch (Throwable t) {
                    return NO_SLOT;
                }
            } else if (media instanceof MediaVideo) {
                return loadVideoCut(cut, glSpec, prevFrame);
            } else if (media instanceof MediaPicture) {
                return loadImageCut(cut, glSpec);
            } else if (media instanceof MediaColorPattern) {
                return loadColorPatternCut(cut, glSpec);
            } else if (media instanceof MediaDrawable) {
                return loadDrawableCut(cut, glSpec);
            } else if (media instanceof MediaParticle) {
                return loadParticleCut(cut);
            } else if (media instanceof MediaImage) {
                return loadAssetCut(cut, glSpec);
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException caught!", e);
            ErrorHandler.reportError(
                    ErrorHandler.createErrorForSource(ErrorHandler.MediaErrorCode.MEDIA_ERROR_IO,
                            TAG + " doLoadCut", media, e));
            throw e;
        } catch (InvalidParameterException e) {
            Log.e(TAG, "InvalidParameterException caught!", e);
            ErrorHandler.reportError(
                    ErrorHandler.createErrorForSource(ErrorHandler.MediaErrorCode.MEDIA_ERROR_UNSUPPORTED,
                            TAG + " doLoadCut InvalidParameterException!", media, e));
            throw e;
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException caught!", e);
            ErrorHandler.reportError(
                    ErrorHandler.createErrorForSource(ErrorHandler.MediaErrorCode.MEDIA_ERROR_DECODER,
                            TAG + " doLoadCut IllegalStateException!", media, e));
            throw e;
        }
        // Reached for media types with no loader, including null media.
        return NO_SLOT;
    }

    /**
     * load asset image to slot based on cut's media
     *
     * @return slotID which the resource is loaded into
     */
    private int loadAssetCut(Cut cut, OesHandlerPool glSpec) {
        // Adds an asset image slot bounded by maxImageSize and starts its asynchronous load; a
        // null future is not tracked, so prepareSegment does not wait for it.
        logDebug("doLoadCutAsset: %s", cut);
        int slotID = cacheManager.addAssetImage(cut.getMedia().getPath(), maxImageSize);
        Future future = submitImageTask(cut, slotID, glSpec);
        if (future != null) {
            pendingTasks.add(future);
        }
        logDebug("doLoadCutAsset End: %s", cut);
        return slotID;
    }

    /**
     * load audio cut to slot based on cut's media
     *
     * @return slotID which the resource is loaded into
     */
    private int loadAudioCut(Cut cut) throws IOException {
        // Adds an audio slot over the cut's media range and attaches a sink with no surface and no
        // handler, so audio samples reach listeners without any texture work.
        logDebug("doLoadCutAudio: %s", cut);
        int slotID = cacheManager.addAudio(cut.getMedia().getPath(), cut.getMediaStart(), cut.getMediaEnd(), hwDecode);
        cacheManager.attachStream(slotID, new ResourceSink(cut, null, null), null);
        logDebug("doLoadCutAudio End: %s", cut);
        return slotID;
    }

    /**
     * load color pattern image to slot based on cut's media
     *
     * @return slotID which the resource is loaded into
     */
    private int loadColorPatternCut(Cut cut, OesHandlerPool glSpec) {
        // Null or non-pattern media, or a pattern without a TextStyle, gets no slot; otherwise a
        // color image slot is added and loaded like the other images.
        logDebug("doLoadCutColorPattern: %s", cut);
        MediaAsset media = cut.getMedia();
        if (media == null || !(media instanceof MediaColorPattern)) {
            return NO_SLOT;
        }
        TextStyle pattern = ((MediaColorPattern) media).getPattern();
        if (pattern == null) {
            return -1;
        }
        int slotID = cacheManager.addColorImage(pattern, maxImageSize);
        Future future = submitImageTask(cut, slotID, glSpec);
        if (future != null) {
            pendingTasks.add(future);
        }
        logDebug("doLoadCutColorPattern END: %s", cut);
        return slotID;
    }

    /**
     * load drawable image to slot based on cut's media
     *
     * @return slotID which the resource is loaded into
     */
    private int loadDrawableCut(Cut cut, OesHandlerPool glSpec) {
        // Adds a slot for the drawable resource path, which loadCutByType already checked, and
        // loads it through submitImageTask.
        logDebug("doLoadCutDrawable: %s", cut);
        int slotID = cacheManager.addResourceImage(cut.getMedia().getPath(), maxImageSize);
        Future future = submitImageTask(cut, slotID, glSpec);
        if (future != null) {
            pendingTasks.add(future);
        }
        logDebug("doLoadCutDrawable End: %s", cut);
        return slotID;
    }

    /**
     * load image list to slot based on cut's media
     *
     * @return slotID which the resource is loaded into
     */
    private int loadImageCut(Cut cut, OesHandlerPool glSpec) {
        // A picture with more than one entry becomes an image sequence of its meta paths over the
        // picture's duration, e.g. a count of 3 collects meta paths 0, 1 and 2; a count of 0 or 1
        // loads the single file at its path.
        logDebug("doLoadCutImage: %s", cut);
        MediaPicture mediaImage2 = (MediaPicture) cut.getMedia();
        int count = mediaImage2.getCount();
        int slotID;
        if (count > 1) {
            List metaPathList = new ArrayList();
            for (int i = 0; i < count; i++) {
                metaPathList.add(mediaImage2.getMetaPath(i));
            }
            slotID = cacheManager.addImageSequence(metaPathList, maxImageSize, mediaImage2.getDuration());
        } else {
            slotID = cacheManager.addMediaFile(mediaImage2.getPath(), maxImageSize);
        }

        Future future = submitImageTask(cut, slotID, glSpec);
        if (future != null) {
            pendingTasks.add(future);
        }
        logDebug("doLoadCutImage End: %s", cut);
        return slotID;
    }

    /**
     * load particle to slot based on cut's media
     *
     * @return slotID which the resource is loaded into
     */
    private int loadParticleCut(Cut cut) {
        // Particles get a slot sized to the cut's timeline length, e.g. start 2,000,000 and end
        // 5,000,000 give 3,000,000 in the cut's own units, and the slot is prepared at once rather
        // than through an image future.
        logDebug("doLoadCutParticle: %s", cut);
        long duration = cut.getTimelineEnd() - cut.getTimelineStart();
        int slotID = cacheManager.addParticles(((MediaParticle) cut.getMedia()), duration);
        cacheManager.prepareSlot(slotID);
        logDebug("doLoadCutParticle End: " + cut);
        return slotID;
    }

    /**
     * load video cut to slot based on cut's media
     *
     * @return slotID which the resource is loaded into
     */
    private int loadVideoCut(Cut cut, OesHandlerPool glSpec, boolean prevFrame) throws IOException {
        // Acquires a handler from the pool, maps it to the cut, adds a video slot that decodes
        // into the handler's surface, and registers a format runnable that sizes the texture.
        logDebug("doLoadCutVideo: %s", cut);
        OesFrameHandler handler = glSpec.acquire();
        bindCutToTexture(cut, handler);
        // The same AtomicBoolean goes to addVideo and is read again in the runnable, so its value
        // at format time, not now, decides frame-buffer use.
        AtomicBoolean frameBufferFlag = new AtomicBoolean(prevFrame);
        if ((videoSizeInfo = cut.getFilter()) == null) {
            logDebug("doLoadCutVideo cut's videoSizeInfo is null, this is unexpected!");
            videoSizeInfo = new VideoSizeInfo.Builder().build();
        }
        // Final copy for the runnable, since the videoSizeInfo field may be replaced by a later
        // load before the runnable runs.
        final VideoSizeInfo sizeInfo = videoSizeInfo;

        int slotID = cacheManager.addVideo(cut.getMedia().getPath(), cut.getPath(), cut.getMediaStart(),
                cut.getMediaEnd(),
                frameBufferFlag, hwDecode, cut.getTimingCache().getMode(), videoSizeInfo);

        cacheManager.attachStream(slotID, new ResourceSink(cut, handler.getSurface(), handler), new Runnable() {
            @Override
            public void run() {
                // Frame-buffer mode is forced on when the playback session uses an ImageReader.
                handler.setUseFrameBufferTexture(MediaPlaybackSession.useImageReader || frameBufferFlag.get());
                MediaFormat format = cacheManager.getFormat(slotID);
                // Without both dimensions in the format, the texture size is left unchanged.
                if (format != null && format.containsKey(MediaFormat.KEY_WIDTH) && format.containsKey(MediaFormat.KEY_HEIGHT)) {
                    // The holder is looked up at format time, so it reflects whatever holder the
                    // cut is mapped to then, or null after the cut was released.
                    final OesHandlerHolder oesHandler = getOesHandler(cut);
                    if (null != oesHandler) {
                        oesHandler.onFormatChanged(format);
                    }
                    int width = format.getInteger(MediaFormat.KEY_WIDTH);
                    int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    int outWidth = sizeInfo.width;
                    int outHeight = sizeInfo.height;

                    // A global crop overrides the decoded size: the texture takes the crop's
                    // dimensions and region; otherwise DeviceInfo computes the region for the
                    // decoded size and the cut's output size is used.
                    if (globalCrop == null) {
                        RectF targetRect = DeviceInfo.computeFullCrop(width, height, frameBufferFlag.get());
                        handler.setTextureSize(width, height, outWidth, outHeight, targetRect);
                    } else {
                        handler.setTextureSize(globalCrop.width, globalCrop.height, globalCrop.width, globalCrop.height,
                                globalCrop.region);
                    }
                }
            }
        });
        logDebug("doLoadCutVideo END: %s, slotID %d", cut, slotID);
        return slotID;
    }

    /**
     * Loads the cuts of the segment into slots, or shares the slot of an already loaded cut
     * with the same source.
     *
     * @param segment Segment that contains cuts needs to be referenced
     * @param glSpec  OES texture handler will be bound to cut
     */
    private void prepareSegment(Segment segment, OesHandlerPool glSpec) throws IOException {
        // Handles each cut effect of the segment in order, keyed by its resolved parent. A cut
        // with a slot, or one sharing a slot through findReferenceCut, just adds this segment to
        // that slot's references; otherwise the cut is loaded and its new slot starts with this
        // segment as its only reference. After the loop it blocks until every image load submitted
        // meanwhile has completed.
        logDebug("doPrepareSegment: %s", segment);
        for (SegmentItem effect : (List<SegmentItem>) segment.getEffects()) {
            if (!(effect instanceof SegmentCut)) {
                continue;
            }

            Cut cut = ((SegmentCut) effect).getCut();
            cut = cut.resolveParent();

            int slotID = findSlotId(cut);
            Cut referenceCut = null;
            if (NO_SLOT == slotID) {
                // Look for an already loaded cut with the same source to share its slot
                referenceCut = findReferenceCut(cut.getNextCut(), cut);
                if (null != referenceCut) {
                    slotID = cutSlotIds.get(referenceCut.resolveParent());
                }
            }

            logDebug("doPrepareSegment: checking... %s cut:%s, refCut: %s, slotID %d", (cut.getMedia() instanceof MediaAudio ? "Audio" : "Video/Image"), cut, cut.getNextCut(), slotID);
            // A slot with no reference set is treated as not loaded, so the cut is loaded again
            // into a new slot.
            if (slotID == NO_SLOT || slotReferences.get(slotID) == null) {
                try {
                    slotID = loadCutByType(cut, glSpec, forceReload);
                } catch (OutOfMemoryError outOfMemoryError) {
                    DebugDump.dump();
                    throw new OutOfMemoryError(outOfMemoryMessage());
                } catch (IOException | RuntimeException e) {
                    // A cut that failed to load keeps no texture: its handler is unbound and discarded.
                    OesFrameHandler texture = getCutTexture(cut);
                    removeOesHandlerForCut(cut);
                    if (texture != null) glSpec.discard(texture);
                    // Rethrowing skips the remaining cuts and the wait for image futures; the
                    // prepare thread then fails the task.
                    throw e;
                }
                // No slot: the segment is registered with cutTracker first, then as a user of a
                // title cut; if both return false the cut is only logged.
                if (NO_SLOT == slotID) {
                    if (!cutTracker.addConsumer(cut, segment) && !addTitleReference(segment, cut)) {
                        Log.e(TAG, "doPrepareSegment: Cannot load cut");
                    }
                    continue;
                }

                // Identity set, so two equal but distinct segments count as separate references.
                Set<Segment> refs = Collections.newSetFromMap(new IdentityHashMap<>());
                refs.add(segment);
                slotReferences.put(slotID, refs);
            } else {
                // Shared slot: the cut borrows the reference cut's texture holder, and the slot's
                // sink is told about this cut so it can become the sink's waiting cut.
                slotReferences.get(slotID).add(segment);
                if (null != referenceCut) {
                    addSlotReference(cut, referenceCut);
                    EncoderSink stream = cacheManager.getStream(slotID);
                    if (stream != null) {
                        stream.onFrame(cut);
                    }
                }
            }

            // Recorded for loaded and shared cuts alike; cuts that got no slot were skipped by the
            // continue above.
            addCutSlotId2(cut, slotID);
        }
        blockAndCompleteAsyncTasks();
        logDebug("doPrepareSegment End: %s", segment);
    }

    /**
     * Adds the segment as a user of each cut's existing slot without loading anything; cuts with
     * no slot, or a slot without references, are registered with cutTracker or as title users
     * instead. Runs on the prepare thread.
     */
    private void referenceSegment(Segment segment) {
        logDebug("doReferenceSegment: %s", segment);
        for (SegmentItem effect : (List<SegmentItem>) segment.getEffects()) {
            if (!(effect instanceof SegmentCut)) {
                continue;
            }

            Cut cut = ((SegmentCut) effect).getCut();
            cut = cut.resolveParent();

            int slotID = findSlotId(cut);

            if (NO_SLOT == slotID || slotReferences.get(slotID) == null) {
                if (!cutTracker.addConsumer(cut, segment)) {
                    addTitleReference(segment, cut);
                }
            } else {
                logDebug("doReferenceSegment: reference %s cut:%s at slotID %d", (cut.getMedia() instanceof MediaAudio ? "Audio" : "Video/Image"), cut, slotID);
                 slotReferences.get(slotID).add(segment);
            }
        }

        logDebug("doReferenceSegment End: %s", segment);
    }

    /**
     * Drops the segment from each cut's slot references. The last reference removes the slot, the
     * cut's slot mapping and its texture holder, and hands the texture to the task's resources;
     * otherwise the slot stays and may switch to the sink's waiting cut. Cuts with no slot only
     * lose their consumer and title registrations.
     */
    private void releaseSegment(Segment segment, PrepareTask item) {
        logDebug("doReleaseSegment: %s", segment);
        for (SegmentItem effect : (List<SegmentItem>) segment.getEffects()) {

            if (!(effect instanceof SegmentCut)) {
                continue;
            }

            // The cut is not resolved here, but findSlotId and removeCutSlotId2 resolve the parent
            // themselves.
            Cut cut = ((SegmentCut) effect).getCut();

            int slotID = findSlotId(cut);
            if (NO_SLOT == slotID) {
                cutTracker.removeConsumer(cut, segment);
                removeTitleReference(segment, cut);
                continue;
            }
            Set refList = slotReferences.get(slotID);
            logDebug("doReleaseSegment: slotID:%d refList %d", slotID, refList != null ? refList.size() : -1);
            // A slot mapping without a reference set is skipped and left in place.
            if (refList == null) {
                continue;
            }
            refList.remove(segment);
            if (refList.isEmpty()) {
                logDebug("doReleaseSegment: release slotID:%d %s %s", slotID,
                        (cut.getMedia() instanceof MediaAudio ? "Audio " : "Video/Image "), cut);
                cacheManager.removeSlot(slotID);
                removeCutSlotId2(cut);
                slotReferences.remove(slotID);
                // The texture is read before the handler is removed, since removal drops the
                // mapping it is found through.
                final OesFrameHandler texture = getCutTexture(cut);
                if (null != texture) {
                    item.resources.add(texture);
                }
                removeOesHandlerForCut(cut);
            } else {
                logDebug("doReleaseSegment: keep slotID:%d %s %s", slotID,
                        (cut.getMedia() instanceof MediaAudio ? "Audio " : "Video/Image "), cut);
                // The slot survives: if its sink has a waiting cut different from the current one,
                // this cut's mapping is dropped and the slot's media range moves to the waiting
                // cut's start and end.
                EncoderSink msr = cacheManager.getStream(slotID);
                if (null != msr) {
                    Cut nextCut = msr.nextFrame();
                    if (nextCut != null) {
                        removeCutSlotId2(cut);
                        cacheManager.setSlotRange(slotID, nextCut.getMediaStart(), nextCut.getMediaEnd());
                    }
                }
            }
        }
        logDebug("doReleaseSegment END: %s", segment);
    }

    /**
     * Compact statistics for the thread name and out-of-memory messages, e.g. 2 audio, 3 video and
     * size 2048 give A[2], V[3], L[...], S[2048]; the duration is converted from microseconds to
     * milliseconds before formatting.
     */
    private String describeState() {
        return "A[" + audioCount + "], V[" + videoCount + "], L[" + DebugInfo.formatDuration(durationUs / 1000) + "], S[" + maxImageSize + "]";
    }


    /**
     * Memory info from DebugInfo followed by describeState, joined by a comma.
     */
    private String outOfMemoryMessage() {
        StringBuilder message = new StringBuilder();
        message.append(DebugInfo.memoryInfo());
        message.append(", ");
        message.append(describeState());
        return message.toString();
    }

    /**
     * Searches assigned cuts under slotLock for one that equals the given cut, or whose next cut
     * equals it, and that has the same source as original; returns the first match in map order,
     * or null for a null cut or no match.
     */
    private Cut findReferenceCut(Cut cut, Cut original) {
        synchronized (slotLock) {
            if (null != cut) {
                for (Object next : cutSlotIds.keySet()) {
                    Cut assignedCut = (Cut) next;
                    if (cut.equals(assignedCut) || cut.equals(assignedCut.getNextCut())) {
                        if (!isSameSource(original, assignedCut)) {
                            continue;
                        }
                        return assignedCut;
                    }
                }
            }
            return null;
        }
    }


    /**
     * Checks the mapping directly; unlike isCutLoaded it does not look at the next cut.
     */
    public boolean hasSlot(Cut cut) {
        synchronized (slotLock) {
            return cutSlotIds.containsKey(cut.resolveParent());
        }
    }

    /**
     * Counts a cut as loaded when either its next cut or the cut itself has a slot; a null next
     * cut gives NO_SLOT and falls back to the cut.
     */
    public boolean isCutLoaded(Cut cut) {
        int slotID = findSlotId(cut.getNextCut());
        if (slotID == NO_SLOT) {
            slotID = findSlotId(cut);
        }
        return slotID != NO_SLOT;
    }

    /**
     * True while cutTracker has the cut tracked, which loadCutByType sets when the cut's source
     * fails validation and clears when it passes.
     */
    public boolean canLoadCut(Cut cut) {
        boolean valid = this.cutTracker.isTracked(cut);
        return valid;
    }

    /**
     * Queues a PREPARE task and blocks the caller until the prepare thread reports it done,
     * returning false on failure. Called on the prepare thread itself it would wait forever, since
     * that thread is the one that must run the task.
     */
    public boolean loadSegmentBlocking(Segment segment, OesHandlerPool glSpec) {
        final Object lock = new Object();
        // The caller holds the lock from before enqueueing until wait releases it, and the
        // callbacks notify only while holding it, so a completion cannot slip in before the wait
        // starts.
        synchronized (lock) {
            logDebug("loadSegment: %s", segment);
            final PrepareTask item = enqueueTask(segment, glSpec, PrepareTask.TaskAction.PREPARE,
                    new TaskCallback() {
                        @Override
                        public void onFailed(PrepareTask item) {
                            synchronized (lock) {
                                lock.notify();
                            }
                        }

                        @Override
                        public void onCompleted(PrepareTask item) {
                            synchronized (lock) {
                                lock.notify();
                            }
                        }
                    });

            // The loop guards against spurious wakeups; interrupts are swallowed and waiting
            // continues.
            while (!item.done) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }

            logDebug("loadSegment: %s, done", segment);
            return !item.failed;
        }
    }

    /**
     * Resolves the cut to its parent before lookup; a null cut or a missing mapping gives NO_SLOT.
     */
    private int findSlotId(Cut cut) {
        synchronized (slotLock) {
            if (null == cut) {
                return NO_SLOT;
            }
            Integer slotID = cutSlotIds.get(cut.resolveParent());
            if (slotID == null) {
                return NO_SLOT;
            }
            return slotID;
        }
    }

    /**
     * A cut without a slot is reported ready, so callers do not wait on cuts that never loaded.
     */
    public boolean isBufferReady(Cut cut) {
        int slotID = findSlotId(cut);
        if (slotID != NO_SLOT) {
            boolean ret = cacheManager.isSlotReady(slotID);
            logTrace("Next buffer - %d", slotID);
            return ret;
        }
        return true;
    }

    /**
     * Null when the cut has no holder.
     */
    public OesFrameHandler getCutTexture(Cut cut) {
        final OesHandlerHolder oes = this.getOesHandler(cut);
        return (oes != null) ? oes.getSurfaceTexture() : null;
    }

    /**
     * Builds a single-channel frame of the cut's file at the filter's output size, or the source
     * bitmap's size when the filter has none, after cropping and rotation. The result is cached
     * per resolved parent cut and reused while path, crop, rotation and size all match.
     */
    private FrameResult decodeBitmapFrame(Cut cut, Bitmap source, VideoSizeInfo filter, CropRegion cropRegion) {
        if (cut == null || source == null || DebugInfo.isEmptyPath(cut.getPath())) {
            return null;
        }
        Cut key = cut.resolveParent();
        int outputWidth = source.getWidth();
        int outputHeight = source.getHeight();
        if (filter != null && filter.width > 0 && filter.height > 0) {
            outputWidth = filter.width;
            outputHeight = filter.height;
        }
        RectF normalizedRect = cropRegion != null ? cropRegion.normalizedRect : null;
        // Normalizes rotation to 0..359, e.g. -90 becomes 270 and 450 becomes 90.
        int rotation = filter != null ? ((filter.rotation % 360) + 360) % 360 : 0;
        CachedFrame cached = (CachedFrame) this.frameCache.get(key);
        if (cached != null && cached.matches(cut.getPath(), normalizedRect, rotation, outputWidth, outputHeight)) {
            return cached.frame;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inScaled = false;
        Bitmap decoded = BitmapFactory.decodeFile(cut.getPath(), opts);
        if (decoded == null) {
            return null;
        }
        Bitmap oriented = cropRegion != null ? cropRegion.cropBitmap(decoded) : decoded;
        Bitmap processed = rotateBitmap(oriented, rotation);
        // The intermediate crop is recycled once rotation has produced a separate bitmap.
        if (oriented != decoded && oriented != processed) {
            oriented.recycle();
        }
        // Scales to the target size, e.g. a 1000x500 rotated bitmap with a 1920x1080 filter is
        // stretched to 1920x1080, and frees the unscaled copy.
        if (processed.getWidth() != outputWidth || processed.getHeight() != outputHeight) {
            Bitmap scaled = Bitmap.createScaledBitmap(processed, outputWidth, outputHeight, true);
            if (scaled != processed && !processed.isRecycled()) {
                processed.recycle();
            }
            processed = scaled;
        }
        // One byte per pixel: only the lowest 8 bits of each ARGB int, the blue channel, are kept,
        // so the buffer holds width times height bytes.
        ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(processed.getWidth() * processed.getHeight());
        int[] argb = new int[processed.getWidth() * processed.getHeight()];
        processed.getPixels(argb, 0, processed.getWidth(), 0, 0, processed.getWidth(), processed.getHeight());
        for (int pixel : argb) {
            pixelBuffer.put((byte) (pixel & 0xFF));
        }
        // Rewound so readers start at the first pixel.
        pixelBuffer.rewind();
        FrameResult frame = new FrameResult(0L, processed.getWidth(), processed.getHeight(), pixelBuffer);
        // The frame owns its own buffer, so every bitmap can be recycled after caching.
        this.frameCache.put(key, new CachedFrame(cut.getPath(), normalizedRect, rotation, frame));
        if (!decoded.isRecycled()) {
            decoded.recycle();
        }
        if (processed != decoded && !processed.isRecycled()) {
            processed.recycle();
        }
        return frame;
    }

    /**
     * Rotates by the given angle plus 180 degrees, with filtering, into a new bitmap; e.g. 90
     * rotates by 270 and 0 turns the image upside down.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int rotationDegrees) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees + 180.0f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Two cuts share a source when paths match and either both have no crop, or both crops match
     * and their filter rotations are equal; rotation is not compared when neither cut has a crop.
     */
    private boolean isSameSource(Cut first, Cut second) {
        if (!Objects.equals(first.getPath(), second.getPath())) {
            return false;
        }
        CropRegion firstCrop = CropRegion.fromFrame(first, first.getFilter(), this.globalCrop);
        CropRegion secondCrop = CropRegion.fromFrame(second, second.getFilter(), this.globalCrop);
        if (firstCrop == null && secondCrop == null) {
            return true;
        }
        if (firstCrop == null || !firstCrop.sameAs(secondCrop)) {
            return false;
        }
        int firstRotation = first.getFilter() != null ? first.getFilter().rotation : 0;
        int secondRotation = second.getFilter() != null ? second.getFilter().rotation : 0;
        return firstRotation == secondRotation;
    }

    /**
     * Maps a normalized crop into texture space for the rotation. For 90 or 270 degrees the axes
     * swap, e.g. (0.1, 0.2, 0.5, 0.6) becomes (0.2, 0.5, 0.6, 0.9); other angles only clamp the
     * rectangle. A null rectangle gives FULL_RECT.
     */
    private RectF transformRect(RectF normalizedRect, int rotationDegrees) {
        if (normalizedRect == null) {
            return FULL_RECT;
        }
        int normalizedRotation = ((rotationDegrees % 360) + 360) % 360;
        if (normalizedRotation == 90 || normalizedRotation == 270) {
            return new RectF(
                    clamp01(normalizedRect.top),
                    clamp01(1f - normalizedRect.right),
                    clamp01(normalizedRect.bottom),
                    clamp01(1f - normalizedRect.left));
        }
        return new RectF(
                clamp01(normalizedRect.left),
                clamp01(normalizedRect.top),
                clamp01(normalizedRect.right),
                clamp01(normalizedRect.bottom));
    }

    /**
     * Queues a PREPARE task; the callback runs on the prepare thread.
     */
    public void preloadSegmentAsync(Segment segment, OesHandlerPool glSpec, TaskCallback callback) {
        logDebug("preloadSegment: %s", segment);
        enqueueTask(segment, glSpec, PrepareTask.TaskAction.PREPARE, callback);
    }

    /**
     * Queues a REFERENCE task with no handler pool and no callback, so its outcome is not
     * reported.
     */
    public void referenceSegmentAsync(Segment segment) {
        logDebug("referenceSegment: %s", segment);
        enqueueTask(segment, null, PrepareTask.TaskAction.REFERENCE, null);
    }

    /**
     * Shuts the slot manager down, drops cached frames, invalidates and forgets every texture
     * holder, then queues the stop task and clears cutTracker. Tasks already queued still run
     * before the stop task, and cutSlotIds and slotReferences are left as they are.
     */
    public void clearAll() {
        cacheManager.shutdown();
        frameCache.clear();
        synchronized (oesLock) {
            for (Iterator it = new HashSet(this.oesHandlers.values()).iterator(); it.hasNext();) {
                OesHandlerHolder oesFrameHandler = (OesHandlerHolder) it.next();
                oesFrameHandler.invalidate();
            }
            oesHandlers.clear();
        }
        stopPrepareThread();
        cutTracker.clear();
    }

    /**
     * Queues a RELEASE task; freed textures are in the task's resources while its callback runs.
     */
    public void releaseSegmentAsync(Segment segment, OesHandlerPool glSpec, TaskCallback callback) {
        logDebug("releaseSegment: %s", segment);
        enqueueTask(segment, glSpec, PrepareTask.TaskAction.RELEASE, callback);
    }

    /**
     * Uses the resolved parent, matching how addCutSlotId2 stores keys.
     */
    private void removeCutSlotId2(Cut cut) {
        synchronized (slotLock) {
            cutSlotIds.remove(cut.resolveParent());
            logDebug("removeCutSlotId(%s)", cut);
        }
    }

    /**
     * Removes the parent cut's holder and invalidates it only when no other cut still maps to it;
     * the cut's cached frame goes too.
     */
    private void removeOesHandlerForCut(Cut cut) {
        synchronized (oesLock) {
            logDebug("removeOESHandlerForCut %d(%d)", cut.hashCode(), cut.resolveParent().hashCode());

            final OesHandlerHolder orpaned = oesHandlers.remove(cut.resolveParent());
            if (orpaned != null && oesHandlers.containsValue(orpaned) == false) {
                orpaned.invalidate();
            }
            this.frameCache.remove(cut.resolveParent());
        }
    }

    /**
     * Returns false for non-title cuts. For a title cut it removes the segment and releases the
     * cut once no segment remains, including when the cut was never registered, and returns true
     * either way.
     */
    private boolean removeTitleReference(Segment segment, Cut cut) {
        if (!(cut.getMedia() instanceof MediaTitle)) {
            return false;
        } else {
            Set segments = (Set)this.titleReferences.get(cut);
            if (segments != null) {
                segments.remove(segment);
                logDebug("removeReferenceSegmentAndReleaseMediaForTitleCut: for title cut:%s", cut);
            }

            if (segments == null || segments.isEmpty()) {
                cut.release();
                logDebug("removeReferenceSegmentAndReleaseMediaForTitleCut: release title cut:%s", cut);
            }

            return true;
        }
    }

    /**
     * A delivery loop already running works on a snapshot and does not see a listener added or
     * removed meanwhile.
     */
    public void removeListener(ResourceListener listener) {
        this.listeners.remove(listener);
    }

    public void addListener(ResourceListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Looked up by resolved parent under oesLock; a null cut gives null.
     */
    public OesHandlerHolder getOesHandler(Cut cut) {
        synchronized (oesLock) {
            return cut != null
                    ? oesHandlers.get(cut.resolveParent())
                    : null;
        }
    }

    /**
     * Asks the cut's slot for the frame in seekRequest. Returns true when the cut has no slot, and
     * also when the request throws an IOException, which is reported instead of propagated.
     */
    public boolean requestFrame(Cut cut, SeekRequest seekRequest) {
        boolean ret = true;
        int slotID = findSlotId(cut);
        if (NO_SLOT != slotID) {
            logTrace("requestFrame %d - %d %s", slotID, seekRequest.frameIndex, cut);
            try {
                ret = cacheManager.requestFrame(slotID, seekRequest);
            } catch (IOException io) {
                final MediaAsset media = cut.getMedia();
                Log.e(TAG, "requestFrame IOException! ", io);
                ErrorHandler.reportError(
                        ErrorHandler.createErrorForSource(ErrorHandler.MediaErrorCode.MEDIA_ERROR_IO,
                                "requestFrame IOException!", media, io));
            }
            logTrace("requestFrame done %d - %d %s", slotID, seekRequest.frameIndex, cut);
        }
        return ret;
    }

    /**
     * The crop comes from the size info, else the global crop. With a crop the input size becomes
     * the crop's size and its region sets the UV rect; without one, a valid sub-rectangle in the
     * info is normalized by the source size. Example: source 1920x1080, offset (480, 0) and size
     * 960x1080 give UV (0.25, 0, 0.75, 1) and input 960x1080.
     */
    private OutputSize computeOutputSize(VideoSizeInfo info, int inputWidth, int inputHeight) {
        int rotation = info != null ? info.rotation : 0;
        FrameCrop crop = info != null && info.crop != null ? info.crop : this.globalCrop;
        RectF uvRect = FULL_RECT;
        if (crop != null) {
            inputWidth = crop.width;
            inputHeight = crop.height;
            uvRect = transformRect(crop.region, rotation);
        } else if (info != null && info.sourceWidth > 0 && info.sourceHeight > 0 && info.width > 0 && info.height > 0) {
            uvRect = transformRect(new RectF(
                    clamp01(((float) info.offsetX) / (float) info.sourceWidth),
                    clamp01(((float) info.offsetY) / (float) info.sourceHeight),
                    clamp01(((float) (info.offsetX + info.width)) / (float) info.sourceWidth),
                    clamp01(((float) (info.offsetY + info.height)) / (float) info.sourceHeight)), rotation);
            inputWidth = info.width;
            inputHeight = info.height;
        }
        // Only a rotation of exactly 90 or 270 swaps width and height, e.g. 960x1080 at 90 gives
        // 1080x960; rotation is not normalized here, so -90 does not swap.
        int outputWidth = (rotation == 90 || rotation == 270) ? inputHeight : inputWidth;
        int outputHeight = (rotation == 90 || rotation == 270) ? inputWidth : inputHeight;
        return new OutputSize(outputWidth, outputHeight, uvRect);
    }

    /**
     * Remembers the inputs that produced a cached frame so decodeBitmapFrame can tell whether it
     * still applies.
     */
    private static final class CachedFrame {
        final String path;
        final RectF region;
        final int rotation;
        final FrameResult frame;

        CachedFrame(String path, RectF region, int rotation, FrameResult frame) {
            this.path = path;
            // Copies the region so a later change to the caller's RectF cannot alter the
            // comparison.
            this.region = region != null ? new RectF(region) : null;
            this.rotation = rotation;
            this.frame = frame;
        }

        /**
         * All five inputs must match; RectF equality compares the four coordinates, and two null
         * regions match.
         */
        boolean matches(String path, RectF region, int rotation, int width, int height) {
            return Objects.equals(this.path, path)
                    && Objects.equals(this.region, region)
                    && this.rotation == rotation
                    && this.frame.getWidth() == width
                    && this.frame.getHeight() == height;
        }
    }

    /**
     * A cut without a slot is ignored; -1 is the NO_SLOT value.
     */
    public void seekCutTime(Cut cut, long frameTimeUSec) {
        int slotID = findSlotId(cut);
        if (-1 != slotID) {
            cacheManager.seekSlot(slotID, frameTimeUSec);
        }
    }

    /**
     * E.g. 4096 becomes 2048 and 1024 stays 1024; applies to slots added afterwards.
     */
    public void setMaxImageSize(int maxSize) {
        maxImageSize = Math.min(maxSize, 2048);
        logDebug("setMaxImageSize: %d", maxImageSize);
    }

    /**
     * A null cut or slot is logged and ignored; otherwise the parent cut's slot is set, replacing
     * any earlier mapping.
     */
    private void addCutSlotId2(Cut cut, Integer slot) {
        synchronized (slotLock) {
            if (cut == null || slot == null) {
                Log.e(TAG, "addCutSlotId null cut");
            } else {
                cutSlotIds.put(cut.resolveParent(), slot);
                logDebug("addCutSlotId(%s, %d)", cut, slot);
            }
        }
    }

    /**
     * For a cut still without its own slot mapping, shares the reference cut's texture holder when
     * the media is drawn through a texture (video or any image kind); audio and particles share
     * nothing. prepareSegment calls this before recording the cut's slot, so the first branch is
     * the one taken there.
     */
    private void addSlotReference(Cut cut, Cut referenceCut) {
        final int slotID = findSlotId(cut);
        if (NO_SLOT == slotID) {
            logDebug("addCutSlotReference, cut %s to Cut %s, slot %d", cut, referenceCut, findSlotId(referenceCut));
            final MediaAsset media = cut.getMedia();
            if (media instanceof MediaVideo || media instanceof MediaPicture ||
                    media instanceof MediaColorPattern || media instanceof MediaDrawable ||
                    media instanceof MediaImage) {

                final OesHandlerHolder oesHandler = getOesHandler(referenceCut);
                if (null != oesHandler) {
                    addOesHandlerForCut(cut, oesHandler);
                } else {
                    logDebug("addCutSlotReference: missing OESHandler for referenced cut %s",
                            referenceCut);
                }
            }
        } else {
            logDebug("addCutSlotReference, cut %s has already a slot %d", cut, slotID);
        }
    }

    /**
     * Affects only video loads that happen after the call.
     */
    public void setForceReload(boolean force) {
        this.forceReload = force;
    }

    /**
     * Wraps the handler in a new holder each time, replacing, and possibly invalidating, any
     * earlier holder for the cut.
     */
    private void bindCutToTexture(Cut cut, OesFrameHandler oesFrameHandler) {
        addOesHandlerForCut(cut, new OesHandlerHolder(oesFrameHandler));
    }

    /**
     * Read by the crop, source and size computations at load and callback time, so a change
     * affects later loads and later format callbacks.
     */
    public void setGlobalCrop(FrameCrop crop) {
        this.globalCrop = crop;
    }

    /**
     * For title cuts only: creates the cut's segment set on first use and adds the segment;
     * returns false for other media so callers can fall back.
     */
    private boolean addTitleReference(Segment segment, Cut cut) {
        if (!(cut.getMedia() instanceof MediaTitle)) {
            return false;
        } else {
            Set segments = (Set)this.titleReferences.get(cut);
            if (segments == null) {
                segments = new HashSet();
                this.titleReferences.put(cut, segments);
                logDebug("addReferenceSegmentIfTitleCut: for title cut:%s", cut);
            }

            segments.add(segment);
            return true;
        }
    }

    /**
     * Attached to an audio or video slot; holds the cut the slot currently decodes for and a
     * waiting cut that takes over when the current one is released. Forwards samples, formats and
     * timestamps to listeners and to the current cut's holder and stabilizer.
     */
    private class ResourceSink implements EncoderSink {
        private Cut currentCut;
        private Cut waitingCut;
        private final Surface surface;
        private final OesFrameHandler oesHandler;

        ResourceSink(Cut cut, Surface surface, OesFrameHandler oesFrameHandler) {
            this.currentCut = cut;
            this.surface = surface;
            this.oesHandler = oesFrameHandler;
        }

        @Override
        public void onFrame(Cut cut) {
            // A second waiting cut replaces the first after an error is logged.
            if (waitingCut != null) {
                logError("ResourceSink %d.addWaitingCut when there is already a waiting cut...", hashCode());
            }
            // Compared by identity, so an equal but distinct cut is still queued as waiting.
            if (currentCut != cut) {
                waitingCut = cut;
                logDebug("ResourceSink %d.addWaitingCut %s", hashCode(), cut);
            } else {
                logDebug("ResourceSink %d.addWaitingCut, already the current cut %s", hashCode(), cut);
            }
        }

        @Override
        public void onTimestamp(long sampleTime) {
            logDebug("updateSampleTime(), sample time %d", sampleTime);
            // Timestamps go to the current cut's stabilizer, if it has one.
            final StabilizerGLFX stabilizer = currentCut.getStabilizer();
            if (stabilizer != null) {
                stabilizer.setLastSampleTime(sampleTime);
            }
        }

        @Override
        public Cut nextFrame() {
            // Promotes the waiting cut and returns it only if it is not equal to the current cut;
            // otherwise the waiting cut is discarded, and null tells releaseSegment to keep the
            // slot's range.
            if (waitingCut != null) {
                if (!currentCut.equals(waitingCut)) {
                    logDebug("ResourceSink %d.updateWaitingCut, update cut from %s to %s", hashCode(), currentCut, waitingCut);
                    currentCut = waitingCut;
                    waitingCut = null;
                    return currentCut;
                }
                logDebug("ResourceSink %d.updateWaitingCut, same waiting cut %s", hashCode(), currentCut);
                waitingCut = null;
            } else {
                logDebug("ResourceSink %d.updateWaitingCut, no waiting cut, keep current cut %s", hashCode(), currentCut);
            }
            return null;
        }

        @Override
        public void onSample(MediaSample sample) {
            final OesHandlerHolder handler = getOesHandler(currentCut);
            DecodedFrame frame = null;
            // Only non-key-frame buffer samples are captured; for other samples the holder still
            // gets a null frame.
            if (handler != null && sample instanceof MediaSample.BufferSample) {
                MediaSample.BufferSample bufferSample = (MediaSample.BufferSample) sample;
                if (!bufferSample.keyFrame) {
                    frame = handler.captureFrame(cutKey(currentCut), bufferSample);
                }
            }
            // The raw callback runs in finally, so the holder receives it even when a listener
            // throws.
            try {
                for (ResourceListener listener : listeners) {
                    // Every sample reaching onSample is delivered to listeners as dropped; decoded
                    // output goes through onSampleOutput instead.
                    listener.onCutFrameDropped(currentCut, oesHandler, sample);
                }
            } finally {
                if (handler != null) {
                    handler.onRawCallback(frame);
                }
            }
        }

        @Override
        public void onSampleOutput(MediaSample sample, FrameResult frameResult) {
            final OesHandlerHolder handler = getOesHandler(currentCut);
            DecodedFrame frame = null;
            if (handler != null && sample instanceof MediaSample.BufferSample) {
                MediaSample.BufferSample bufferSample = (MediaSample.BufferSample) sample;
                if (!bufferSample.keyFrame) {
                    frame = handler.captureFrame(cutKey(currentCut), bufferSample);
                }
            }
            try {
                for (ResourceListener listener : listeners) {
                    listener.onCutFrame(currentCut, oesHandler, sample, frameResult);
                }
            } finally {
                if (handler != null) {
                    handler.onRawCallback(frame);
                }
            }
        }

        @Override
        public void onEos() {
            if (this.oesHandler != null) {
                logDebug("ResourceSink %d.awaitTextureUpdated in", hashCode());
                // Blocks until the handler's texture update is done; audio sinks have no handler
                // and return at once.
                this.oesHandler.awaitTextureUpdated();
                logDebug("ResourceSink %d.awaitTextureUpdated out", hashCode());
            }
        }

        @Override
        public void setEnabled(boolean enable) {
            if (null != oesHandler) {
                // Toggles waiting for frame availability on the sink's own handler; does nothing
                // for audio.
                oesHandler.enableWaitForFrameAvailable(enable);
            }
        }

        @Override
        public Surface getSurface() {
            // Null for audio sinks.
            return surface;
        }

        @Override
        public void onFormatChanged(MediaFormat format) {
            final OesHandlerHolder oesHandler = getOesHandler(currentCut);

            // Only video cuts forward the format to their holder, but every listener is told about
            // it.
            if (null != oesHandler && currentCut.getMedia() instanceof MediaVideo) {
                oesHandler.onFormatChanged(format);
            }

            for (ResourceListener listener : listeners) {
                listener.onCutFormat(currentCut, this.oesHandler, format);
            }
        }
    }

    /**
     * Stores statistics used in out-of-memory messages and renames the prepare thread to include
     * them, e.g. "ResourceCacheManager: A[1], V[2], ..."; after stopPrepareThread the rename is
     * skipped.
     */
    public void updateStats(long videoCount, long audioCount, long durationUs) {
        this.videoCount = videoCount;
        this.audioCount = audioCount;
        this.durationUs = durationUs;

        if (prepareThread != null) {
            prepareThread.setName("ResourceCacheManager: " + describeState());
        }
    }

    /**
     * Does not block: the queue has no capacity bound given, so offer succeeds. Returns the task
     * so callers can check its flags.
     */
    private PrepareTask enqueueTask(
            Segment segment, OesHandlerPool glSpec, PrepareTask.TaskAction action, TaskCallback callback) {
        PrepareTask task = new PrepareTask(segment, glSpec, action, callback, false);
        requestQueue.offer(task);
        return task;
    }

    /**
     * Waits for each pending image future in turn; failures and interrupts are logged and do not
     * stop the wait on the rest. The set is cleared afterwards, and this step is skipped when
     * prepareSegment throws before reaching it.
     */
    private void blockAndCompleteAsyncTasks() {
        if (pendingTasks.isEmpty() == false) {
            logDebug("blockAndCompleteAsyncTask, in");
            for (Future future : pendingTasks) {
                try {
                    future.get();
                } catch (ExecutionException e) {
                    Log.e(TAG, "Task failed", e);
                } catch (InterruptedException iex) {
                    Log.w(TAG, "Task interrupted", iex);
                }
            }
            pendingTasks.clear();
            logDebug("blockAndCompleteAsyncTask, out");
        }
    }

    /**
     * Starts the single consumer thread; a call while a thread is already held does nothing.
     */
    private void startPrepareThread() {
        if (prepareThread != null) {
            return;
        }
        stopRequested = false;

        prepareThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (stopRequested == false) {
                    try {
                        // Blocks until a task arrives; the stop task ends the loop without running
                        // anything.
                        PrepareTask item = (PrepareTask) requestQueue.take();
                        if (item.stopTask) {
                            stopRequested = true;
                            break;
                        }

                        try {
                            if (PrepareTask.TaskAction.PREPARE.equals(item.action)) {
                                prepareSegment(item.segment, item.spec);
                            } else if (PrepareTask.TaskAction.RELEASE.equals(item.action)) {
                                releaseSegment(item.segment, item);
                            } else if (PrepareTask.TaskAction.REFERENCE.equals(item.action)) {
                                referenceSegment(item.segment);
                            }
                            // Without a callback, done and failed are never set, so only tasks
                            // with callbacks can be awaited.
                            if (item.callback != null) {
                                item.failed = false;
                                item.done = true;
                                item.callback.onCompleted(item);
                            }
                            item.resources.clear();
                        } catch (InvalidParameterException e) {
                            Log.e(TAG, "", e);
                            if (item.callback != null) {
                                item.failed = true;
                                item.done = true;
                                item.callback.onFailed(item);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "", e);
                            if (item.callback != null) {
                                item.failed = true;
                                item.done = true;
                                item.callback.onFailed(item);
                            }
                        }

                    } catch (InterruptedException iex) {
                        // keep waiting for the next task
                    }
                }
                logDebug("ResourceCacheManager END");
            }
        }, "ResourceCacheManager");

        prepareThread.start();
    }

    /**
     * Queues the stop task behind pending work and forgets the thread without joining it; the
     * thread ends after running every earlier task.
     */
    private void stopPrepareThread() {
        logDebug("stopPrepareThread");
        if (prepareThread != null) {
            PrepareTask item = new PrepareTask(null, null, PrepareTask.TaskAction.RELEASE, null, true);
            requestQueue.offer(item);
            prepareThread = null;
        }
        logDebug("stopPrepareThread END");
    }

    /**
     * Maps the parent cut to the holder under oesLock; a replaced holder is invalidated only if it
     * differs from the new one and no other cut still maps to it.
     */
    private void addOesHandlerForCut(Cut newCut, OesHandlerHolder newOes) {
        synchronized (oesLock) {
            final OesFrameHandler oes = newOes.getSurfaceTexture();

            // The arguments are evaluated even though logDebug does nothing, so the parent cut
            // must have media and the holder a handler here.
            logDebug("addOESHandlerForCut %d(%s) for oesHanlder %d (%s, texID %d)",
                    newCut.hashCode(),
                    newCut.resolveParent().getMedia().getPath(),
                    oes.hashCode(),
                    oes.getLabel(),
                    oes.getOutputTextureId()
            );

            OesHandlerHolder orpaned = oesHandlers.put(newCut.resolveParent(), newOes);
            if (orpaned != null && orpaned != newOes && oesHandlers.containsValue(orpaned) == false) {
                orpaned.invalidate();
            }
        }
    }
}
