/*
 * Drives one video-editing session, either previewing a movie through a RenderEngine or encoding
 * it through a ProductionManager, chosen by setMode. A movie's video and audio tracks become
 * timeline lists under a shared lock and are handed to whichever backend is active. Backend status
 * callbacks become Messages posted to an EventHandler bound to the creating thread's looper, or
 * the main looper, which dispatches them to optional listeners. One-shot prepared and completion
 * Runnables sit in atomic slots so each runs at most once. Most engine-facing setters do nothing,
 * or only log, while no engine exists.
 */
package app.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import app.audio.FrameCrop;

import com.torletro.cesar.glrenderer.RenderPipeline;
import com.torletro.clgpuimage.GPUImageBackgroundFilter;
import com.torletro.clgpuimage.PixelBuffer;
import com.torletro.youcammakeup.core.VenusLive;

import app.facemask.FaceMaskFilter;

import app.media3.ErrorHandler;
import app.media3.FilterPipeline;
import app.media3.RenderEngine;
import app.media3.VenusLayerResources;

import app.overlay.Overlay;

import app.playback.EncodeConfig;
import app.playback.ProductionManager;
import app.playback.RenderTarget;
import app.playback.VideoSizeInfo;

import app.preview.PreviewSize;

import app.speech.SpeechData;

import app.sticker.StickerData;

import app.media.timeline.Movie;
import app.media.timeline.MovieValidator;
import app.media.timeline.TimelineBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class EditingManager {
    public static final String TAG = "c";

    // Message codes posted by the render engine and the production listener.
    private static final int RENDER_NOP = 0;
    private static final int RENDER_PREPARED = 1;
    private static final int RENDER_PLAYBACK_COMPLETE = 2;
    private static final int RENDER_SEEK_COMPLETE = 4;
    private static final int RENDER_PLAYBACK_STARTED = 5;
    private static final int RENDER_PLAYBACK_PAUSED = 6;
    private static final int RENDER_PLAYBACK_SNAPSHOT_DONE = 7;
    /**
     * Production codes are posted by the listener built in startInitialProduction through plain
     * sendMessage, so their handlers receive a null movie.
     */
    private static final int RENDER_PRODUCTION_PROGRESS = 500;
    private static final int RENDER_PRODUCTION_PREPARING = 501;
    private static final int RENDER_PRODUCTION_PREPARED = 502;
    private static final int RENDER_PRODUCTION_COMPLETE = 503;

    // Info code carrying a metadata map.
    private static final int METADATA = 8;

    public final EventHandler eventHandler;
    public final Context context;
    /**
     * Holds at most one Runnable; runCompletion takes it with getAndSet(null), so a task set once
     * runs once even if several paths trigger it.
     */
    public final AtomicReference pendingCompletion;
    public final AtomicReference pendingPrepared;
    public final MovieValidator streamValidator;
    public final boolean useSurfaceTexture;
    /**
     * Starts as NONE in the constructor and changes only through setMode; PRODUCTION means
     * createRenderEngine refuses to build an engine.
     */
    public Mode mode;
    /**
     * Kept so that engines and productions created later pick up the value, not only the engine
     * live when it is set.
     */
    public boolean loopEnabled;
    public boolean useGpu;
    public Movie movie;
    /**
     * Index 0 of TimelineBuilder.buildTimelines output; written together with movie and
     * audioStreams under lock so readers see a matching set.
     */
    public List videoStreams;
    public List audioStreams;
    public final Object lock;
    public RenderEngine renderEngine;
    public ProductionManager production;
    public PreparedListener preparedListener;
    public ProductionCompleteListener productionCompleteListener;
    public BitmapListener bitmapListener;
    public MetadataListener metadataListener;
    public PausedListener pausedListener;
    public StartedListener startedListener;
    public ProgressListener progressListener;
    public SeekListener seekListener;
    public EngineCallback engineCallback;
    /**
     * Last percentage passed on by the handler, shared by the preparing and processing codes to
     * drop repeated values.
     */
    public int progress;
    /**
     * Read only when a ProductionManager is built, so changing it later does not reach a
     * production that is already running.
     */
    public PreviewSize frameClock;

    /**
     * Empty, and logInfo and logError route into these empty methods, so only the android.util.Log
     * calls below produce output.
     */
    public static void logDebug(String fmt, Object... args) {
        // Nothing to do.
    }

    /**
     * The array is passed on as the varargs array itself, not wrapped as a single element.
     */
    public static void logInfo(String fmt, Object[] args) {
        logDebug(fmt, args);
    }

    public static void logWarn(String fmt, Object... args) {
        // Nothing to do.
    }

    public static void logError(String fmt, Object[] args) {
        logWarn(fmt, args);
    }

    /**
     * PLAYBACK_REPEAT makes a playback-complete message seek to 0 and start again; PRODUCTION
     * keeps the render engine released.
     */
    public static enum Mode {
        NONE, PLAYBACK_NORMAL, PLAYBACK_REPEAT, PRODUCTION;
    }

    public static interface ProgressListener {
        boolean onProgress(EditingManager mgr, Movie movie, int progress);

        boolean onPreparing(EditingManager mgr, Movie movie, int progress);

        /**
         * Called by stopProduction only after a running production has been stopped and cleared.
         */
        void onReady();
    }

    public static interface StartedListener {
        void onStarted(EditingManager mgr, Movie movie);
    }

    public static interface EmptyListener {
    }

    public static interface PausedListener {
        void onPaused(EditingManager mgr, Movie movie);
    }

    public static interface SeekListener {
        void onSeekComplete(EditingManager mgr, Movie movie);
    }

    public static interface MetadataListener {
        void onMetadata(EditingManager mgr, Movie track, Map info);
    }

    public static interface PreparedListener {
        void onPrepared(EditingManager mgr, Movie movie);
    }

    public static interface FrameListener {
        boolean onFrame(EditingManager mgr, ErrorHandler.MediaError error);
    }

    public static interface BitmapListener {
        void onBitmap(Bitmap frame);
    }

    public static interface ProductionCompleteListener {
        void onProductionComplete(EditingManager mgr, Movie movie);
    }

    public static interface ErrorListener {
        void onError(Exception e);
    }

    /**
     * Handed to the engine through setEventListener and to a production through setRenderListener
     * when that production starts.
     */
    public interface EngineCallback {
        default boolean isTraceEnabled(String nameOrNull) { return false; }

        void onBegin(String name, long mediaTimeUs);
        void onEnd(String name, long mediaTimeUs);
        VenusLayerResources createSegment(String name, long mediaTimeUs, FilterPipeline filterPipeline);
        VenusLive createSink(String name, long mediaTimeUs);
        void onProgress(String name, long mediaTimeUs);
        default void onSegmentStart(String name, long mediaTimeUs) {}
        default void onSegmentEnd(String name, long mediaTimeUs, FilterPipeline filterPipeline) {}
        /**
         * By default openChild delegates to createChild, so an implementer only has to supply
         * createChild.
         */
        default FilterPipeline openChild(String name, long mediaTimeUs) { return createChild(name, mediaTimeUs); }
        FilterPipeline createChild(String name, long mediaTimeUs);
        boolean isReady();
    }

    public class EventHandler extends Handler {
        /**
         * Keyed by Message identity, so each posted message carries its own movie; the
         * synchronized wrapper guards puts made by posting threads against the get and remove done
         * on the looper thread.
         */
        public final Map<Message, Movie> pendingMovies = Collections.synchronizedMap(new IdentityHashMap());
        public final EditingManager mgr;

        public EventHandler(EditingManager mgr, Looper looper) {
            super(looper);
            this.mgr = mgr;
        }

        public boolean sendMovieMessage(Message msg, Movie movie) {
            this.pendingMovies.put(msg, movie);
            return super.sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages sent without sendMovieMessage have no entry, so movie is null here; the
            // entry is removed at once so handled messages are not kept in the map.
            Movie movie = this.pendingMovies.get(msg);
            this.pendingMovies.remove(msg);
            switch (msg.what) {
                case RENDER_NOP:
                    EditingManager.logInfo("RENDER_NOP", new Object[0]);
                    break;
                case RENDER_PREPARED:
                    EditingManager.logInfo("RENDER_PREPARED", new Object[0]);
                    if (EditingManager.this.preparedListener != null) {
                        EditingManager.this.preparedListener.onPrepared(this.mgr, movie);
                    }
                    break;
                case RENDER_PLAYBACK_COMPLETE:
                    EditingManager.logInfo("RENDER_PLAYBACK_COMPLETE", new Object[0]);
                    // Playback completion reports through the same productionCompleteListener that
                    // production completion uses.
                    if (EditingManager.this.productionCompleteListener != null) {
                        EditingManager.this.productionCompleteListener.onProductionComplete(this.mgr, movie);
                    }
                    // Repeat mode restarts from the beginning after the listener runs, through
                    // seekTo(0) and then start on the same engine.
                    if (EditingManager.Mode.PLAYBACK_REPEAT == EditingManager.this.mode) {
                        this.mgr.seekTo(0L);
                        this.mgr.start();
                    }
                    break;
                case RENDER_SEEK_COMPLETE:
                    EditingManager.logInfo("RENDER_SEEK_COMPLETE", new Object[0]);
                    if (EditingManager.this.seekListener != null) {
                        EditingManager.this.seekListener.onSeekComplete(this.mgr, movie);
                    }
                    break;
                case RENDER_PLAYBACK_STARTED:
                    EditingManager.logInfo("RENDER_PLAYBACK_STARTED", new Object[0]);
                    if (EditingManager.this.startedListener != null) {
                        EditingManager.this.startedListener.onStarted(this.mgr, movie);
                    }
                    break;
                case RENDER_PLAYBACK_PAUSED:
                    EditingManager.logInfo("RENDER_PLAYBACK_PAUSED", new Object[0]);
                    if (EditingManager.this.pausedListener != null) {
                        EditingManager.this.pausedListener.onPaused(this.mgr, movie);
                    }
                    break;
                case RENDER_PLAYBACK_SNAPSHOT_DONE:
                    EditingManager.logInfo("RENDER_PLAYBACK_SNAPSHOT_DONE", new Object[0]);
                    break;
                case RENDER_PRODUCTION_PROGRESS:
                    // Only a changed value is passed on: arg1 42 followed by 42 again notifies
                    // once. The field is shared with the preparing code, so a preparing 42
                    // followed by a processing 42 also drops the second.
                    if (EditingManager.this.progress != msg.arg1) {
                        EditingManager.this.progress = msg.arg1;
                        EditingManager.logInfo("RENDER_PRODUCTION_PROGRESS: %d", new Object[]{Integer.valueOf(msg.arg1)});
                        if (EditingManager.this.progressListener != null) {
                            EditingManager.this.progressListener.onProgress(this.mgr, movie, msg.arg1);
                        }
                    }
                    break;
                case RENDER_PRODUCTION_COMPLETE:
                    EditingManager.logInfo("RENDER_PRODUCTION_COMPLETE", new Object[0]);
                    if (EditingManager.this.productionCompleteListener != null) {
                        EditingManager.this.productionCompleteListener.onProductionComplete(this.mgr, movie);
                    }
                    break;
                case RENDER_PRODUCTION_PREPARED:
                    EditingManager.logInfo("RENDER_PRODUCTION_PREPARED", new Object[0]);
                    if (EditingManager.this.preparedListener != null) {
                        EditingManager.this.preparedListener.onPrepared(this.mgr, movie);
                    }
                    break;
                case RENDER_PRODUCTION_PREPARING:
                    if (EditingManager.this.progress != msg.arg1) {
                        EditingManager.this.progress = msg.arg1;
                        EditingManager.logInfo("RENDER_PRODUCTION_PREPARING: %d", new Object[]{Integer.valueOf(msg.arg1)});
                        if (EditingManager.this.progressListener != null) {
                            EditingManager.this.progressListener.onPreparing(this.mgr, movie, msg.arg1);
                        }
                    }
                    break;
                default:
                    EditingManager.logError("Unknown message type: %d", new Object[]{Integer.valueOf(msg.what)});
                    break;
            }
        }
    }

    /**
     * Bridges engine callbacks onto this manager's handler thread for status, while bitmaps and
     * metadata are delivered straight away.
     */
    private class TimelineEventHandler implements RenderEngine.RenderListener {
        private TimelineEventHandler() {
        }

        @Override
        public boolean onStatusChanged(RenderEngine re, Movie movie, int value, int ext1) {
            // The engine's status value becomes msg.what and ext1 becomes arg1; for example value
            // 4 with ext1 0 dispatches as RENDER_SEEK_COMPLETE.
            Message msg = EditingManager.this.eventHandler.obtainMessage(value, ext1, 0);
            return EditingManager.this.eventHandler.sendMovieMessage(msg, movie);
        }

        @Override
        public boolean onBitmap(Bitmap bitmap) {
            // Not posted through the handler, so the listener runs on whichever thread calls
            // onBitmap.
            if (EditingManager.this.bitmapListener != null) {
                EditingManager.this.bitmapListener.onBitmap(bitmap);
            }
            return true;
        }

        @Override
        public boolean onInfo(RenderEngine re, Movie movie, int where, Object what) {
            boolean ok = false;
            // Only the METADATA code with a non-null map returns true, and it does so even when no
            // metadata listener is set.
            switch (where) {
                case METADATA:
                    Map<Integer, Object> map = (Map) what;
                    if (map != null) {
                        if (EditingManager.this.metadataListener != null) {
                            EditingManager.this.metadataListener.onMetadata(EditingManager.this, movie, map);
                        }
                        ok = true;
                    }
            }

            return ok;
        }
    }

    /**
     * A null or missing looper on the calling thread falls back to the main looper; if neither
     * exists construction fails.
     */
    public EditingManager(Context context, Mode mode, boolean useGpu, boolean useSurfaceTexture) {
        this.renderEngine = null;
        this.production = null;
        this.pendingPrepared = new AtomicReference();
        this.pendingCompletion = new AtomicReference();
        this.movie = null;
        this.streamValidator = new MovieValidator();
        this.videoStreams = null;
        this.audioStreams = null;
        this.lock = new Object();
        this.mode = Mode.NONE;
        this.context = context;
        Looper looper = Looper.myLooper();
        if (looper != null) {
            this.eventHandler = new EventHandler(this, looper);
        } else {
            looper = Looper.getMainLooper();
            if (looper != null) {
                this.eventHandler = new EventHandler(this, looper);
            } else {
                throw new IllegalStateException("mEventHandler cannot be null!");
            }
        }

        logDebug("EditingManager");
        // These flags are assigned before setMode because createRenderEngine reads them when it
        // builds the engine.
        this.useGpu = useGpu;
        this.useSurfaceTexture = useSurfaceTexture;
        // The field was just set to NONE, so passing NONE returns early with no engine, and
        // PRODUCTION only releases a null engine, which does nothing.
        this.setMode(mode);
    }

    public final void startInitialProduction(EncodeConfig cfg, FilterPipeline fpipeline) {
        Log.d(TAG, "initialProduction start");
        logDebug("initialProduction");
        // Any earlier production is stopped and waited for first, so only one ProductionManager is
        // referenced at a time.
        this.stopProductionIfRunning();
        // Takes the current streams, loop flag, GPU flags and frameClock as a snapshot; later
        // changes to these fields do not reach this production.
        this.production = new ProductionManager(this.context, cfg, this.videoStreams, this.audioStreams, 2000000L, this.loopEnabled, this.useGpu, cfg.hasAudio, this.useSurfaceTexture, fpipeline, this.frameClock);
        // Pending prepared and completion tasks are wired to the production here, so tasks set
        // before the production existed still fire.
        this.production.setStopAction(() -> {
            this.runPrepared();
        });
        this.production.runOnRenderThread(() -> {
            this.runCompletion();
        });
        this.production.setProgressListener(new ProductionManager.ProductionListener() {
            @Override
            public void onPrepared() {
                Message msg = EditingManager.this.eventHandler.obtainMessage(RENDER_PRODUCTION_PREPARED);
                EditingManager.this.eventHandler.sendMessage(msg);
            }

            @Override
            public void onComplete() {
                Message msg = EditingManager.this.eventHandler.obtainMessage(RENDER_PRODUCTION_COMPLETE);
                EditingManager.this.eventHandler.sendMessage(msg);
            }

            @Override
            public void onPreProcessProgress(int progress) {
                Message msg = EditingManager.this.eventHandler.obtainMessage(RENDER_PRODUCTION_PREPARING, progress, 0);
                EditingManager.this.eventHandler.sendMessage(msg);
            }

            @Override
            public void onProcessProgress(int progress) {
                Message msg = EditingManager.this.eventHandler.obtainMessage(RENDER_PRODUCTION_PROGRESS, progress, 0);
                EditingManager.this.eventHandler.sendMessage(msg);
            }
        });
        // Uses the callback present at this moment; setEngineCallback afterwards updates only the
        // render engine.
        this.production.setRenderListener(this.engineCallback);
        // Configuration above must be complete before this call, since the listeners and actions
        // are registered only beforehand.
        this.production.postStart();
        logDebug("initialProduction END");
        Log.d(TAG, "initialProduction end");
    }

    public void finishEngine() {
        if (this.renderEngine != null) {
            this.renderEngine.requestRender();
        }
    }

    public void flushEngineFrames() {
        if (this.renderEngine != null) {
            this.renderEngine.flushRender();
        }
    }

    public boolean isPlaying() {
        return this.renderEngine == null ? false : this.renderEngine.isPlaying();
    }

    /**
     * buildTimelines gets a two-element list, video then audio, and its result is read back in
     * that order: index 0 video timelines, index 1 audio timelines.
     */
    public final boolean parseAndSetMovie(Movie movie) {
        synchronized (this.lock) {
            ArrayList tracks = new ArrayList();
            tracks.add(movie.getVideo());
            tracks.add(movie.getAudio());
            List allTracks = TimelineBuilder.buildTimelines(tracks);
            this.videoStreams = (List) ((List) allTracks).get(0);
            this.audioStreams = (List) ((List) allTracks).get(1);
            this.movie = movie;
        }

        // Returns true on every path, so callers' failure branches depend on exceptions rather
        // than this value.
        return true;
    }

    public void pausePlayback() {
        if (this.renderEngine == null) {
            logWarn("pause: mRenderEngine == null");
        } else {
            logDebug("pause");
            this.renderEngine.pause();
            logDebug("pause END");
        }
    }

    public void prepareAsync(long bufferPts) {
        if (this.renderEngine == null) {
            logWarn("prepareAsync: mRenderEngine == null");
        } else {
            logDebug("prepareAsync: seekTimeUs: %d", Long.valueOf(bufferPts));
            this.renderEngine.prepare(bufferPts);
        }
    }

    public final void releaseRenderEngine() {
        if (this.renderEngine != null) {
            Log.d(TAG, "releaseRenderEngine");
            logDebug("releaseRenderEngine");
            // A null callback means nothing is notified when the release finishes, unlike
            // stopAndAwait.
            this.renderEngine.release((Runnable) null);
            this.renderEngine = null;
            logDebug("releaseRenderEngine END");
            Log.d(TAG, "releaseRenderEngine end");
        }
    }

    /**
     * Swaps only the video track of a loaded movie and refreshes the engine at the requested time;
     * returns false without changing anything when checks fail.
     */
    public boolean replaceVideoStream(Movie movie, long seekTimeUs) {
        if (this.renderEngine != null && movie != null) {
            if (!this.streamValidator.validate(movie.getVideo())) {
                logWarn("replaceVideoStream: Video stream validate FAIL");
                return false;
            } else {
                List videoTimelines;
                List audioTimelines;
                synchronized (this.lock) {
                    // The audio track must be the very same object as the current one, compared by
                    // reference, so the existing audio timelines can be reused.
                    if (this.movie == null || movie.getAudio() != this.movie.getAudio()) {
                        logWarn("replaceVideoStream: audio stream must remain unchanged");
                        return false;
                    }

                    ArrayList tracks = new ArrayList();
                    tracks.add(movie.getVideo());
                    tracks.add(movie.getAudio());
                    // Only the video timelines are kept; the audio part rebuilt here is discarded
                    // in favour of audioStreams.
                    videoTimelines = (List) TimelineBuilder.buildTimelines(tracks).get(0);
                    this.movie = movie;
                    this.videoStreams = videoTimelines;
                    audioTimelines = this.audioStreams;
                }

                // Engine calls happen outside the lock, using the local copies taken while it was
                // held.
                this.renderEngine.setTimeline(movie, videoTimelines, audioTimelines);
                // Negative times are clamped: a seekTimeUs of -500 refreshes at 0.
                this.renderEngine.refresh(Math.max(0L, seekTimeUs));
                return true;
            }
        } else {
            logWarn("replaceVideoStream: render engine or movie is null");
            return false;
        }
    }

    public final void runCompletion() {
        Runnable completion = (Runnable) this.pendingCompletion.getAndSet((Object) null);
        if (completion != null) {
            completion.run();
        }

    }

    public final void runPrepared() {
        Runnable prepared = (Runnable) this.pendingPrepared.getAndSet((Object) null);
        if (prepared != null) {
            prepared.run();
        }

    }

    /**
     * Always passes true as the second argument to the engine's seekTo.
     */
    public void seekTo(long seekTimeUs) {
        this.seekToAccurate(seekTimeUs, true);
    }

    public void seekToAccurate(long seekTimeUs, boolean updateMode) {
        if (this.renderEngine == null) {
            logWarn("seekTo: mRenderEngine == null");
        } else {
            this.renderEngine.seekTo(seekTimeUs, updateMode);
        }
    }

    /**
     * Sent to the engine and to the production independently, each only if it currently exists.
     */
    public void setTransitionEffect(SpeechData effect, boolean pts) {
        if (this.renderEngine != null) {
            this.renderEngine.setVideoSource(effect, pts);
        }

        if (this.production != null) {
            this.production.setVideoFilter(effect, pts);
        }

    }

    public void setFrameHook(StickerData frameHookFx) {
        if (this.renderEngine != null) {
            this.renderEngine.setVideoEffect(frameHookFx);
        }

        if (this.production != null) {
            this.production.setOverlay(frameHookFx);
        }

    }

    /**
     * Replaces any task not yet run and re-registers runCompletion on a running production so the
     * new task is reached.
     */
    public void setCompletionCallback(Runnable task) {
        this.pendingCompletion.set(task);
        if (this.production != null) {
            this.production.runOnRenderThread(() -> {
                this.runCompletion();
            });
        }

    }

    /**
     * Replaces any prepared task not yet run; with a production present the stop action is
     * re-registered to run it.
     */
    public void setPreparedCallback(Runnable task) {
        this.pendingPrepared.set(task);
        if (this.production != null) {
            this.production.setStopAction(() -> {
                this.runPrepared();
            });
        }

    }

    public void setRenderFilter(RenderTarget renderTarget) {
        if (this.renderEngine != null) {
            this.renderEngine.setRenderTarget(renderTarget);
        }

    }

    public void setAudioMuted(boolean mute) {
        if (this.renderEngine != null) {
            this.renderEngine.setAudioMuted(mute);
        }

    }

    /**
     * Switching to PRODUCTION releases the engine; any other mode stops a running production and
     * creates an engine.
     */
    public void setMode(Mode mode) {
        if (this.mode == mode) {
            return;
        }

        logDebug("Set mode to %s", new Object[]{mode});
        if (Mode.PRODUCTION == mode) {
            this.releaseRenderEngine();
        } else {
            this.stopProductionIfRunning();
            // Set before createRenderEngine because that method throws while mode is PRODUCTION,
            // which would happen when leaving production mode.
            this.mode = mode;
            this.createRenderEngine();
        }

        this.mode = mode;
    }

    /**
     * Checks run in order: engine present, video valid, audio valid; the first failure returns
     * false and leaves the current movie and timelines unchanged.
     */
    public boolean setMovie(Movie movie) {
        if (this.renderEngine == null) {
            logWarn("setMovie: mRenderEngine == null");
            return false;
        } else if (!this.streamValidator.validate(movie.getVideo())) {
            logWarn("setMovie: Video stream validate FAIL");
            return false;
        } else if (!this.streamValidator.validate(movie.getAudio())) {
            logWarn("setMovie: Audio stream validate FAIL");
            return false;
        } else if (!this.parseAndSetMovie(movie)) {
            logWarn("setMovie: parseAndSetMovie FAIL");
            return false;
        } else {
            logDebug("setMovie:");
            this.prepareStreams(movie);
            // Reads the fields just written by parseAndSetMovie.
            this.renderEngine.setTimeline(movie, this.videoStreams, this.audioStreams);
            logDebug("setMovie End");
            return true;
        }
    }

    public void setSubtitleEnabled(boolean subtitle) {
        if (this.renderEngine != null) {
            this.renderEngine.setAudioMuted(subtitle);
        }

    }

    public void setProductionCompleteListener(ProductionCompleteListener listener) {
        this.productionCompleteListener = listener;
    }

    public void registerFrameListener(FrameListener listener) {
        ErrorHandler.setCallbacks(listener, this);
    }

    public void setBitmapListener(BitmapListener listener) {
        this.bitmapListener = listener;
    }

    public void setMetadataListener(MetadataListener listener) {
        this.metadataListener = listener;
    }

    public void setPausedListener(PausedListener listener) {
        this.pausedListener = listener;
    }

    public void setStartedListener(StartedListener listener) {
        this.startedListener = listener;
    }

    public void setPreparedListener(PreparedListener listener) {
        this.preparedListener = listener;
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Stored for future productions and pushed to the live engine at once if there is one.
     */
    public void setEngineCallback(EngineCallback callback) {
        this.engineCallback = callback;
        if (this.renderEngine != null) {
            this.renderEngine.setEventListener(callback);
        }
    }

    public void setSeekListener(SeekListener listener) {
        this.seekListener = listener;
    }

    public void registerErrorHandler(ErrorListener handler) {
        ErrorHandler.setExceptionHandler(handler);
    }

    public void setGlRenderer(PixelBuffer buffer, RenderPipeline glRenderer) {
        if (this.renderEngine != null) {
            this.renderEngine.setRenderParams(buffer, glRenderer);
        }

    }

    /**
     * With preview true and a production running the event goes to the production; otherwise,
     * including preview true with no production, it goes to the engine if present.
     */
    public void sendEvent(boolean preview, String name, Map info) {
        if (preview && this.production != null) {
            this.production.setInputParams(name, info);
        } else if (this.renderEngine != null) {
            this.renderEngine.setExtraInfo(name, info);
        }

    }

    public void setDebugOverlay(boolean enabled) {
        if (this.renderEngine != null) {
            this.renderEngine.setAudioEnabled(enabled);
        }

    }

    public void setPreviewMode(boolean enabled) {
        if (this.renderEngine != null) {
            this.renderEngine.setVideoEnabled(enabled);
        }

    }

    /**
     * Stored for engines and productions created later and forwarded to the live engine.
     */
    public void setLoopEnabled(boolean enabled) {
        this.loopEnabled = enabled;
        if (this.renderEngine != null) {
            this.renderEngine.setRendererActive(enabled);
        }

    }

    public void setSurface(SurfaceTexture st, Surface surface) {
        if (this.renderEngine == null) {
            logWarn("setSurface: mRenderEngine == null");
        } else {
            logDebug("setSurface");
            this.renderEngine.setSurface(st, surface);
        }
    }

    public void setFrameClock(PreviewSize frameClock) {
        this.frameClock = frameClock;
    }

    public void setViewSize(int width, int height) {
        if (this.renderEngine == null) {
            logWarn("setViewSize: mRenderEngine == null");
        } else {
            logDebug("setViewSize %dx%d", new Object[]{Integer.valueOf(width), Integer.valueOf(height)});
            this.renderEngine.setSurfaceSize(width, height);
        }
    }

    public void setEffectProfile(FaceMaskFilter clipCrop) {
        if (this.renderEngine != null) {
            this.renderEngine.setFrameFilter(clipCrop);
        }

    }

    public void setBackgroundFilter(GPUImageBackgroundFilter filter, int plane) {
        if (this.renderEngine != null) {
            this.renderEngine.setBackgroundFilter(filter, plane);
        }

    }

    public void setBlendFilters(GPUImageBackgroundFilter first, GPUImageBackgroundFilter second) {
        if (this.renderEngine != null) {
            this.renderEngine.swapBackgroundFilter(first, second);
        }

    }

    public void setOverlay(Overlay overlay) {
        if (this.renderEngine != null) {
            this.renderEngine.setOverlay(overlay);
        }

    }

    /**
     * The engine's render thread is started before play is requested.
     */
    public void start() {
        if (this.renderEngine == null) {
            logWarn("start: mRenderEngine == null");
        } else {
            logDebug("start");
            this.renderEngine.startRenderThread();
            this.renderEngine.play();
            logDebug("start END");
        }
    }

    public void finishRender() {
        if (this.renderEngine != null) {
            this.renderEngine.stopEngine();
        }

    }

    /**
     * Only acts in PRODUCTION mode; the movie becomes the current one and its timelines feed a new
     * production built from these encode settings.
     */
    public void startProduction(Movie movie, final int width, final int height, int vBitrate, int frameRate, int auSRate, int auBitrate, Uri filePath, boolean hasAudio, FilterPipeline fpipeline, final FrameCrop frameCallback) {
        Log.d(TAG, "startProduction start");
        if (this.mode
                != Mode.PRODUCTION) {
            logWarn("startProduction Error, wrong mode!!!");
        } else {
            logDebug("startProduction");
            // parseAndSetMovie locks the same monitor again, which Java allows because monitors
            // are reentrant.
            synchronized (this.lock) {
                if (!this.parseAndSetMovie(movie)) {
                    return;
                }

                final EncodeConfig cfg = new EncodeConfig(width, height, vBitrate, frameRate, auSRate, auBitrate, filePath, hasAudio, frameCallback);
                Log.d(TAG, "startProduction initialProduction");
                this.startInitialProduction(cfg, fpipeline);
                Log.d(TAG, "startProduction initialProduction end");
            }

            logDebug("startProduction END");
            Log.d(TAG, "startProduction end");
        }
    }

    public final void prepareStreams(Movie movie) {
        // Intentionally empty.
    }

    /**
     * With no engine the callback runs at once on the calling thread; otherwise the engine
     * receives it to run when its release completes.
     */
    public void stopAndAwait(final Runnable callback) {
        if (this.renderEngine == null) {
            if (callback != null) {
                callback.run();
            }

        } else {
            logDebug("stopAndAwait");
            this.renderEngine.release(callback);
            this.renderEngine = null;
            // Drops every queued message and callback, so status messages from the released engine
            // are not delivered to listeners.
            this.eventHandler.removeCallbacksAndMessages((Object) null);
            logDebug("stopAndAwait END");
        }
    }

    public void fastSeekTo(long seekTimeUs) {
        if (this.renderEngine == null) {
            logWarn("fastseekTo: mRenderEngine == null");
        } else {
            this.renderEngine.seek(seekTimeUs);
        }
    }

    public void resumeEngine() {
        if (this.renderEngine != null) {
            this.renderEngine.play();
        }

    }

    /**
     * Returns -1 when no engine exists; getDuration uses the same value.
     */
    public long getCurrentPosition() {
        if (this.renderEngine == null) {
            logWarn("getCurrentPosition: mRenderEngine == null");
            return -1L;
        } else {
            return this.renderEngine.currentMediaTimeUs();
        }
    }

    public void stopPlaybackEngine() {
        if (this.renderEngine != null) {
            this.renderEngine.pause();
        }

    }

    public long getDuration() {
        if (this.renderEngine == null) {
            logWarn("getDuration: mRenderEngine == null");
            return -1L;
        } else {
            return this.renderEngine.getTimelineEndUs();
        }
    }

    public void stopProductionIfRunning() {
        if (this.production != null) {
            this.stopProduction();
        }

    }

    public VideoSizeInfo getStreamInfo(String storedKey) {
        return this.renderEngine == null ? null : this.renderEngine.getVideoSize(storedKey);
    }

    /**
     * With a production, waits for it to stop, clears it and calls onReady. Without one, runs any
     * pending prepared and completion tasks directly so callers waiting on them are still
     * released.
     */
    public void stopProduction() {
        if (this.production != null) {
            Log.d(TAG, "stopProductionAndAwait");
            this.production.stopAndWait();
            this.production = null;
            if (this.progressListener != null) {
                this.progressListener.onReady();
            }

            Log.d(TAG, "stopProductionAndAwait end");
        } else {
            this.runPrepared();
            this.runCompletion();
        }

    }

    /**
     * Does nothing but log if an engine already exists, so calling it twice keeps the first
     * engine.
     */
    public final void createRenderEngine() {
        if (Mode.PRODUCTION == this.mode) {
            throw new IllegalArgumentException("Production mode cannot use RenderEngine.");
        } else if (this.renderEngine != null) {
            logWarn("initRenderEngine: mRenderEngine already init.");
        } else {
            this.renderEngine = new RenderEngine(this.context, this.useGpu, this.useSurfaceTexture);
            // The preload window is given in microseconds, so 2000000 is two seconds.
            this.renderEngine.setPreloadWindowUs(2000000L);
            this.renderEngine.setRenderListener(new TimelineEventHandler());
            // Applies the stored loop flag so a new engine matches the last setLoopEnabled call.
            this.renderEngine.setRendererActive(this.loopEnabled);
        }
    }

    public void applyMetadata(Map metadata) {
        if (this.renderEngine != null){
            this.renderEngine.setAudioParams(metadata);
        }
    }
}
