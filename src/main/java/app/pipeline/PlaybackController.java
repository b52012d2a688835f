/*
 * Drives looping preview playback on the shared engine and orders requests against its
 * asynchronous prepare. The started flag is also the lock for every request: while it is true a
 * prepare is in flight, so loads, seeks, stream replacements and stop requests are parked in four
 * single-slot references that each keep only the latest request. When the engine reports the
 * current movie as prepared, PlaybackListener clears started and replays the parked requests
 * against the idle engine. A separate clock, guarded by clockSynced, caches the position reported
 * to callers, and shutdown blocks later requests while concurrent release calls wait on
 * readyLatch.
 */
package app.pipeline;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;

import com.torletro.cesar.glrenderer.RenderPipeline;
import com.torletro.clgpuimage.PixelBuffer;
import com.torletro.clgpuimage.GPUImageBackgroundFilter;

import app.facemask.FaceMaskFilter;
import error.SourceException;
import app.overlay.Overlay;
import app.sticker.StickerData;
import app.media3.ErrorHandler;
import app.playback.RenderTarget;
import app.playback.VideoSizeInfo;
import app.preview.PreviewSize;
import app.render.EditingManager;
import app.media.timeline.Movie;
import app.speech.SpeechData;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class PlaybackController extends BasePipeline {
    /**
     * Serves both as the busy flag and as the monitor that request methods and listener guards
     * synchronise on. It is true from prepareAsync until the next prepared event or error, and
     * stays true for good after shutdown.
     */
    public final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Opened once the first shutdown has finished, which releases any later shutdown or release
     * call blocked in awaitReady.
     */
    public final CountDownLatch readyLatch = new CountDownLatch(1);
    /**
     * Target position for parked requests. A parked source load reads it only when it runs, so a
     * later seek made while busy also moves where that load starts.
     */
    public AtomicLong position = new AtomicLong(0);
    public AtomicReference<PendingTask> pendingRequest = new AtomicReference<>(); //load source
    public AtomicReference<PendingTask> pendingTask = new AtomicReference<>(); //seek
    public AtomicReference<PendingTask> pendingSeekTask = new AtomicReference<>(); //replace source
    public AtomicReference<PendingTask> pendingStopTask = new AtomicReference<>(); //start playback
    /**
     * Events are accepted only for this movie, compared by identity; events carrying any other
     * movie count as stale.
     */
    public AtomicReference<Movie> currentSource = new AtomicReference<>();
    /**
     * When clockSynced is true, clockBase holds a pinned position; when false, the next
     * getClockTime reads the engine's live position and pins it.
     */
    public final AtomicBoolean clockSynced = new AtomicBoolean(false);
    public final AtomicLong clockBase = new AtomicLong(0);

    public interface PlaybackCallback {
        void onStarted();

        void onPrepared();

        void onEnd();

        void onMetadata(Map map);

        void onRelease();

        void onSeekComplete();

        void onError();

        void onBitmap(Bitmap bitmap);
    }

    public interface PendingTask {
        void run();
    }

    /**
     * Put into pendingTask after a seek has run at once, replacing any parked seek so the next
     * drain has no seek to repeat.
     */
    public static class IdleTask implements PendingTask {
        @Override
        public void run() {

        }
    }

    public PlaybackController(boolean useOpenGL) {
        super(EditingManager.Mode.PLAYBACK_REPEAT, useOpenGL);
    }

    /**
     * Keeps waiting through interrupts and restores the thread's interrupt status afterwards, so
     * callers still see it.
     */
    public final void awaitReady() {
        boolean interrupted = false;
        while (true) {
            try {
                readyLatch.await();
                break;
            } catch (InterruptedException ignored) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * One listener receives all nine event kinds set here. The new PlaybackListener builds a
     * Handler, so this must run on a thread that has a Looper.
     */
    public void setCallback(PlaybackCallback callback) {
        PlaybackListener listener = new PlaybackListener(callback);
        engine.setPreparedListener(listener);
        engine.setSeekListener(listener);
        engine.setProductionCompleteListener(listener);
        engine.registerErrorHandler(listener);
        engine.registerFrameListener(listener);
        engine.setStartedListener(listener);
        engine.setPausedListener(listener);
        engine.setMetadataListener(listener);
        engine.setBitmapListener(listener);
    }

    public void setMuted(boolean muted) {
        engine.setSubtitleEnabled(muted);
    }

    public void setEngineCallback(EditingManager.EngineCallback callback) {
        engine.setEngineCallback(callback);
    }

    public void setRenderPipeline(PixelBuffer settings, RenderPipeline pipeline) {
        engine.setGlRenderer(settings, pipeline);
    }

    public void setMode(EditingManager.Mode mode) {
        engine.setMode(mode);
    }

    /**
     * Re-enters loadSource with the shared position as it stands when the drain runs, which starts
     * a new prepare.
     */
    public class PendingSourceTask implements PendingTask {
        public final Movie pendingSource;

        public PendingSourceTask(Movie source) {
            pendingSource = source;
        }

        @Override
        public void run() {
            loadSource(pendingSource, position.get());
        }
    }

    /**
     * Replays a parked seek through the same public method, which now takes its idle path.
     */
    public class SeekTask implements PendingTask {
        public final long position;
        public final boolean synced;
        public final boolean accurate;

        public SeekTask(long position, boolean synced, boolean accurate) {
            this.position = position;
            this.synced = synced;
            this.accurate = accurate;
        }

        @Override
        public void run() {
            if (synced) {
                seekToSynced(position, accurate);
            } else {
                seekTo(position);
            }
        }
    }

    public class StopTask implements PendingTask {

        @Override
        public void run() {
            stopPlayback();
        }
    }

    /**
     * Calls loadSourceAt directly without the busy check; in the shown code it runs only from
     * cancelPendingTasks.
     */
    public class LoadSourceTask implements PendingTask {
        public final Movie source;
        public final long position;

        public LoadSourceTask(Movie source, long position) {
            this.source = source;
            this.position = position;
        }

        @Override
        public void run() {
            loadSourceAt(source, position);
        }
    }

    /**
     * Each engine event goes to GuardedRun with the started monitor, a guard and an action. The
     * guards return false after release or for a stale movie, and several of them reset the clock.
     * Engine events map to callbacks as follows: started to onStarted, paused to onSeekComplete,
     * seek-complete to onEnd, production-complete to onPrepared, prepared to a drain of parked
     * work, and frame error to onError.
     */
    public class PlaybackListener implements
            EditingManager.PreparedListener,
            EditingManager.SeekListener,
            EditingManager.ProductionCompleteListener,
            EditingManager.ErrorListener,
            EditingManager.FrameListener,
            EditingManager.StartedListener,
            EditingManager.PausedListener,
            EditingManager.MetadataListener,
            EditingManager.BitmapListener {
        public final PlaybackCallback callback;
        /**
         * Holds SourceException source ids seen in the last five seconds; each id is added once
         * and removed again by a delayed post unless the pipeline has been released.
         */
        public final Set suppressed = Collections.synchronizedSet(new HashSet());
        /**
         * Bound to the looper of the thread that builds the listener, so the delayed removals run
         * on that thread.
         */
        public final Handler handler = new Handler();

        public PlaybackListener(PlaybackCallback callback) {
            this.callback = callback;
        }

        public final void notifySeekComplete() {
            callback.onSeekComplete();
        }

        public final void notifyMetadata(Map map) {
            callback.onMetadata(map);
        }

        public final void notifyBitmap(Bitmap bitmap) {
            callback.onBitmap(bitmap);
        }

        public final void notifyStarted() {
            callback.onStarted();
        }

        public final void notifyPrepared() {
            callback.onPrepared();
        }

        public final void notifyEnd() {
            callback.onEnd();
        }

        public final boolean isCurrentSource(Movie source) {
            if (released) return false;
            return !isStale(source);
        }

        @Override
        public void onBitmap(final Bitmap bitmap) {
            GuardedRun.runSynchronized(started, () -> isActive(), () -> notifyBitmap(bitmap));
        }

        @Override
        public void onSeekComplete(EditingManager manager, Movie source) {
            GuardedRun.runSynchronized(started, () -> isCurrentSource(source), () -> notifyEnd());
        }

        /**
         * Unlike the guards that check the movie, this method and isActive look only at released,
         * so metadata and bitmaps pass for any movie until release.
         */
        public final boolean isRunning() {
            return released == false;
        }

        @Override
        public void onMetadata(EditingManager manager, Movie source, final Map map) {
            GuardedRun.runSynchronized(started, () -> isRunning(), () -> notifyMetadata(map));
        }

        public final boolean isActive() {
            return released == false;
        }

        @Override
        public void onPaused(EditingManager manager, Movie source) {
            GuardedRun.runSynchronized(started, () -> canStartSeek(source), () -> notifySeekComplete());
        }

        /**
         * Resetting the clock makes the next position read query the engine for where playback
         * stands after the event.
         */
        public final boolean canStartSeek(Movie source) {
            if (released) return false;
            if (isStale(source)) return false;
            resetClock();
            return true;
        }

        @Override
        public void onStarted(EditingManager manager, Movie source) {
            GuardedRun.runSynchronized(started, () -> canStart(source), () -> notifyStarted());
        }

        public final boolean canStart(Movie source) {
            if (released) return false;
            if (isStale(source)) return false;
            resetClock();
            return true;
        }

        @Override
        public void onProductionComplete(EditingManager manager, Movie source) {
            GuardedRun.runSynchronized(started, () -> canStartPlayback(source), () -> notifyPrepared());
        }

        public final boolean canStartPlayback(Movie source) {
            if (released) return false;
            if (isStale(source)) return false;
            resetClock();
            return true;
        }

        @Override
        public void onPrepared(EditingManager manager, Movie source) {
            GuardedRun.runSynchronized(started, () -> canPrepare(source), () -> cancelPendingTasks());
        }

        /**
         * started is cleared before the staleness check, so even a prepare for an outdated movie
         * unblocks new requests; parked work is drained only for the current movie.
         */
        public final boolean canPrepare(Movie source) {
            if (released) return false;
            started.set(false);
            if (isStale(source)) return false;
            return true;
        }

        /**
         * Always returns false. The guard unblocks requests and drops the parked stop and
         * stream-replacement tasks, while a parked load or seek survives until the next drain.
         */
        @Override
        public boolean onFrame(EditingManager manager, ErrorHandler.MediaError error) {
            GuardedRun.runSynchronized(started, () -> resetPending(error), callback::onError);
            return false;
        }

        public final boolean resetPending(ErrorHandler.MediaError error) {
            if (released) return false;
            resetClock();
            started.set(false);
            pendingStopTask.set(null);
            pendingSeekTask.set(null);
            return true;
        }

        /**
         * Only SourceException ids are recorded. Other exceptions, and any error after release,
         * are ignored, and nothing is forwarded to the callback.
         */
        @Override
        public void onError(final Exception e) {
            synchronized (started) {
                if (released) return;
                if (e instanceof SourceException) {
                    final String sourceId = ((SourceException) e).sourceId;
                    if (suppressed.contains(sourceId) == false) {
                        suppressed.add(sourceId);
                        // forget the source again after five seconds
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (released == false) {
                                    suppressed.remove(sourceId);
                                }
                            }
                        }, 5000);
                    }
                }
            }
        }

        public final boolean isStale(Movie source) {
            return source != currentSource.get();
        }

        public final void cancelPendingTasks() {
            // a pending source load takes the place of all other pending work
            PendingTask requestTask = pendingRequest.getAndSet(null);
            if (requestTask != null) {
                // The replayed load starts a new prepare and clears any parked seek and
                // replacement; a parked stop stays in place for the drain after that prepare.
                requestTask.run();
            } else {
                // Order of the drain: replace the stream, notify the callback, then replay the
                // parked seek and stop, so these two apply to the replaced stream. getAndSet makes
                // each task run at most once.
                PendingTask seekTask = pendingSeekTask.getAndSet(null);
                if (seekTask != null) {
                    seekTask.run();
                }
                callback.onRelease();
                PendingTask prepareTask = pendingTask.getAndSet(null);
                if (prepareTask != null) {
                    prepareTask.run();
                }
                PendingTask stopTask = pendingStopTask.getAndSet(null);
                if (stopTask != null) {
                    stopTask.run();
                }
            }
        }
    }

    public void setSticker(StickerData sticker) {
        engine.setFrameHook(sticker);
    }

    public void setVideoSink(RenderTarget videoSink) {
        engine.setRenderFilter(videoSink);
    }

    public void setLooping(boolean looping) {
        engine.setLoopEnabled(looping);
    }

    /**
     * While busy, only the latest source and position are kept. When idle, currentSource is set
     * before setMovie so that events from the new movie pass the staleness checks; if setMovie
     * returns false, started stays false and nothing is prepared. In both cases parked seeks and
     * replacements are discarded.
     */
    public void loadSource(Movie source, long position) {
        synchronized (started) {
            if (released) return;
            if (started.get() == true) {
                pendingRequest.set(new PendingSourceTask(source));
                this.position.set(position);
            } else {
                currentSource.set(source);
                if (engine.setMovie(source)) {
                    this.position.set(position);
                    started.set(true);
                    setClockBase(position);
                    engine.prepareAsync(position);
                }
            }
            pendingTask.set(null);
            pendingSeekTask.set(null);
        }
    }

    /**
     * Swaps the stream without a prepare. On success the movie becomes current and the clock is
     * pinned to the requested position; on failure nothing here changes. It takes no lock itself.
     */
    public final boolean loadSourceAt(Movie source, long position) {
        if (engine.replaceVideoStream(source, position)) {
            currentSource.set(source);
            setClockBase(position);
            return true;
        }
        return false;
    }

    /**
     * Returns false for a null source, after release, or when an immediate swap fails. While busy
     * it returns true once the request is queued, before any swap has been tried.
     */
    public boolean queueSource(final Movie source, final long position) {
        synchronized (started) {
            if (released || source == null) return false;
            if (started.get() == false) {
                return loadSourceAt(source, position);
            }
            pendingSeekTask.set(new LoadSourceTask(source, position));
            this.position.set(position);
            return true;
        }
    }

    /**
     * Finishes the engine only when it is neither released, busy nor playing, and the finish call
     * runs outside the monitor.
     */
    public void refresh() {
        synchronized (started) {
            if (released) return;
            if (started.get() == true) {
                return;
            }
            if (engine.isPlaying()) {
                return;
            }
        }
        engine.finishEngine();
    }

    public void stop() {
        engine.finishRender();
    }

    /**
     * While busy, returns the last requested position so callers see their target; otherwise
     * returns the clock. Example: seekTo(5000) while idle pins the clock to 5000, which is
     * returned until an event resets the clock or the engine starts playing.
     */
    public long getPosition() {
        synchronized (started) {
            if (started.get() == false) {
                return currentClockTime();
            }
            return position.get();
        }
    }

    /**
     * While the engine plays, each call resets the cache so the live position is read; otherwise a
     * pinned or previously read value is reused.
     */
    public final long currentClockTime() {
        if (engine.isPlaying()) {
            resetClock();
        }
        return getClockTime();
    }

    public long getDuration() {
        return engine.getDuration();
    }

    public VideoSizeInfo getTrack(String track) {
        return engine.getStreamInfo(track);
    }

    public void setSource(String path, Map headers) {
        engine.sendEvent(false, path, headers);
    }

    public void setRecorder(SpeechData recorder) {
        engine.setTransitionEffect(recorder, engine.isPlaying());
    }

    public void prepareOutput() {
        engine.flushEngineFrames();
    }

    public void setPrepared(boolean prepared) {
        engine.setDebugOverlay(prepared);
    }

    public void setAutoPlay(boolean enable) {
        engine.setPreviewMode(enable);
    }

    /**
     * Writes the same engine setting as setLooping, so whichever of the two runs later wins.
     */
    public void setSyncEnabled(boolean sync) {
        engine.setLoopEnabled(sync);
    }

    public void setOutputSurface(SurfaceTexture surfaceTexture, Surface surface) {
        engine.setSurface(surfaceTexture, surface);
    }

    public void setRenderTarget(PreviewSize size) {
        engine.setFrameClock(size);
    }

    public void setSize(int w, int h) {
        engine.setViewSize(w, h);
    }

    public void setTransform(FaceMaskFilter profile) {
        engine.setEffectProfile(profile);
    }

    public void setBackgroundFilter(GPUImageBackgroundFilter filter, int unused) {
        engine.setBackgroundFilter(filter, unused);
    }

    public void swapBackgroundFilter(GPUImageBackgroundFilter currFilter, GPUImageBackgroundFilter nextFilter) {
        engine.setBlendFilters(currFilter, nextFilter);
    }

    public void setFrameListener(Overlay listener) {
        engine.setOverlay(listener);
    }

    /**
     * When busy, parks the seek and records its target. When idle, pins the clock to the requested
     * position, seeks the engine to computeDelay of it capped at the duration, and parks an
     * IdleTask in place of any earlier seek.
     */
    public void seekToSynced(long position, boolean fastMode) {
        synchronized (started) {
            if (released) return;
            PendingTask seekTask;
            if (started.get()) {
                seekTask = new SeekTask(position, true, fastMode);
                this.position.set(position);
            } else {
                setClockBase(position);
                seekTask = new IdleTask();
                long validPosition = Math.min(computeDelay(position), engine.getDuration());
                engine.seekToAccurate(validPosition, fastMode);
            }
            pendingTask.set(seekTask);
        }
    }

    public void startPlayback() {
        engine.resumeEngine();
    }

    /**
     * Follows the same flow as seekToSynced but uses the engine's fast seek on the idle path.
     */
    public void seekTo(long position) {
        synchronized (started) {
            if (released) return;
            PendingTask seekTask;
            if (started.get()) {
                seekTask = new SeekTask(position, false, true);
                this.position.set(position);
            } else {
                setClockBase(position);
                seekTask = new IdleTask();
                long validPosition = Math.min(computeDelay(position), engine.getDuration());
                engine.fastSeekTo(validPosition);
            }
            pendingTask.set(seekTask);
        }
    }

    /**
     * Positive positions get 40000 added and anything else becomes 0. Example: 1000 gives 41000,
     * and with a duration of 30000 the callers seek to min(41000, 30000) = 30000; 0 and -5 both
     * give 0.
     */
    public final long computeDelay(long position) {
        return position > 0 ? position + 40000 : 0;
    }

    public void pausePlayback() {
        engine.stopPlaybackEngine();
    }

    public final void resetClock() {
        synchronized (clockSynced) {
            clockSynced.set(false);
        }
    }

    public final void setClockBase(long base) {
        synchronized (clockSynced) {
            clockBase.set(base);
            clockSynced.set(true);
        }
    }

    /**
     * The first read after a reset caches engine.getCurrentPosition and keeps it pinned until the
     * next reset or setClockBase.
     */
    public final long getClockTime() {
        synchronized (clockSynced) {
            if (clockSynced.get() == true) {
                return clockBase.get();
            }
            clockBase.set(engine.getCurrentPosition());
            clockSynced.set(true);
            return clockBase.get();
        }
    }

    /**
     * Repeated calls while busy still leave a single parked StopTask for the next drain.
     */
    public void stopPlayback() {
        synchronized (started) {
            if (released) return;
            if (started.get() == true) {
                pendingStopTask.set(new StopTask());
            } else {
                engine.start();
            }
        }
    }

    /**
     * Returns true only when idle, after asking the engine to pause; while busy it cancels any
     * parked stop and returns false.
     */
    public boolean tryStop() {
        synchronized (started) {
            if (released) return false;
            if (started.get() == true) {
                pendingStopTask.set(null);
                return false;
            }
            engine.pausePlayback();
            return true;
        }
    }

    public void setMetadata(Map metadata) {
        engine.applyMetadata(metadata);
    }

    /**
     * The first call marks the pipeline released and sets started so no request can reach the
     * engine. It then stops the engine with the callback and detaches listeners, and it opens
     * readyLatch even if stopping throws. Any later call waits on that latch and then runs its own
     * callback directly.
     */
    public void shutdown(Runnable callback) {
        boolean forceWait;
        synchronized (started) {
            forceWait = released;
            if (!released) {
                released = true;
                started.set(true);
            }
        }
        if (forceWait) {
            awaitReady();
            if (callback != null) {
                callback.run();
            }
            return;
        }
        try {
            engine.stopAndAwait(callback);
        } finally {
            try {
                super.release();
            } finally {
                readyLatch.countDown();
            }
        }
    }

    /**
     * Goes through shutdown, so the base detachment of listeners happens once and only after the
     * engine has stopped.
     */
    @Override
    public void release() {
        shutdown(null);
    }
}
