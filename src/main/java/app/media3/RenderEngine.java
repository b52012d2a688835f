/*
 * Drives playback of an edited timeline. Callers post commands such as prepare, play, pause, seek
 * and refresh into a single pending slot. A dedicated RenderThread takes them one at a time,
 * updates the shared status under stateLock, and steers a VideoRenderer and an AudioIterator.
 * While the status is play and no command waits, the thread renders frames paced by the audio
 * clock: it sleeps when video is ahead and completes when both the timeline and the audio stream
 * have ended. setTimeline must supply segment lists before prepare or seek, because those steps
 * use the SegmentPlan built from them; stopEngine or release posts a terminate command that ends
 * the thread's loop.
 */
package app.media3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import app.audio.AudioIterator;
import app.audio.OutputFormat;
import app.facemask.FaceMaskFilter;
import app.log.CollectionUtils;
import app.log.Logger;
import app.media.timeline.Cut;
import app.media.timeline.Movie;
import app.media.timeline.Segment;
import app.media.timeline.SegmentCut;
import app.media.timeline.SegmentItem;
import app.media4.DeviceInfo;
import app.overlay.Overlay;
import app.playback.RenderTarget;
import app.playback.SegmentPlan;
import app.playback.VideoSizeInfo;
import app.render.EditingManager;
import app.speech.SpeechData;
import app.sticker.StickerData;
import com.torletro.cesar.glrenderer.RenderPipeline;
import com.torletro.clgpuimage.GPUImageBackgroundFilter;
import com.torletro.clgpuimage.PixelBuffer;
import com.torletro.youcammakeup.core.VenusLive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class RenderEngine {
    public static final String TAG = "l";
    /**
     * Rolling windows of the last 30 format-conversion and decode durations. Being static, they
     * are shared by every engine instance. addConvertTime and addDecodeTime drop the oldest entry
     * once 30 are held, and the compute methods average them.
     */
    public static final List<Long> convertTimes = new ArrayList<>();
    public static final List<Long> decodeTimes = new ArrayList<>();
    /**
     * Set by prepare() before the command is posted, and cleared by the render thread once the
     * prepare step has set READY. While true, isFrameDue always answers true, isFrameLate answers
     * false and requestRender does nothing.
     */
    public boolean preparing;
    /**
     * True only while the render thread handles a seek-type or refresh command. Like preparing, it
     * turns off frame pacing in isFrameDue and isFrameLate.
     */
    public boolean seeking;
    public RenderThread renderThread;
    /**
     * Throttle that can cache a draw decision per presentation time and receives the time of each
     * buffer swap. It is reset on every prepare and seek, so decisions from an earlier position
     * are not reused.
     */
    public final FrameThrottle syncClock;
    /**
     * Wall-clock milliseconds of the previous play-loop frame; the difference to the current time
     * is the interval fed to recordFrameRate.
     */
    public long lastFrameTimeMs;
    public List<Segment> videoSegments;
    public List<Segment> audioSegments;
    /**
     * Recent frame intervals in milliseconds, guarded by synchronizing on the list itself. pause()
     * clears it, so intervals that span a pause are not averaged.
     */
    public final List<Long> frameTimes;
    public Movie timeline;
    /**
     * Timeline position in microseconds. It is set by prepare and seek, and captured from the
     * media clock when pausing out of play or completion. dispatchScheduled refreshes at this
     * position when not playing.
     */
    public long positionUs;
    /**
     * The caller's play intent, changed only by play, pause and stopEngine, whereas status is
     * changed by the render thread. The seek handling reads it to choose which status to restore
     * and whether to restart audio.
     */
    public boolean playing;
    public EditingManager.EngineCallback eventListener;
    public RenderListener renderListener;
    public long startTime;
    public long pendingSeekUs;
    /**
     * Last presentation time that isFrameDue declined. getAndSet against it reports each expired
     * frame once. It is set back to -1 on prepare and seek.
     */
    public final AtomicLong lastPresentedUs;
    /**
     * Guards only the status field; see updateStatus and getCurrentStatus.
     */
    public final Object stateLock;
    public RenderStatus status;
    public VideoRenderer engine;
    /**
     * Guards the engine's timeline and segment lists, and the reads the render thread makes of its
     * own copies.
     */
    public final Object segmentLock;
    /**
     * Single-slot mailbox. It holds at most one command, and a newer command merges into or
     * replaces it. Its monitor also guards nextWakeTimeMs and is what the render thread waits on.
     */
    public final RenderCommand pendingCommand;
    /**
     * elapsedRealtime milliseconds at which dispatchScheduled should post a refresh, or -1 when no
     * wake-up is scheduled. scheduleWakeupAfter keeps the earliest requested time.
     */
    public long nextWakeTimeMs;
    /**
     * Set by the render thread in doTerminate. It ends the run loop and makes currentMediaTimeUs
     * return 0.
     */
    public boolean terminating;
    /**
     * Set on the caller's thread by stopEngine. Once set, enqueueCommand drops every command
     * except terminate, and no scheduled refresh is dispatched.
     */
    public volatile boolean terminated;
    /**
     * Cache manager passed to both the VideoRenderer and the AudioIterator; it is nulled in
     * doTerminate.
     */
    public ResourceCacheManager renderer;
    public boolean inputEnded;
    public AudioIterator audioPlayer;
    /**
     * How close, in microseconds, the current segment's end must be before the next segment is
     * preloaded. With the default 0, a preload happens only once the play position has reached the
     * segment's end.
     */
    public long preloadWindowUs;
    /**
     * Raised before a prepare renders its first frame. It is lowered by the renderer's
     * onRenderDone callback, or by the prepare step after 1.5 s.
     */
    public volatile boolean waitingForFrame;

    public RenderEngine(Context context, boolean previewQuality, boolean portraitMode) {
        terminated = false;
        playing = false;
        preparing = false;
        seeking = false;
        lastPresentedUs = new AtomicLong(-1L);
        syncClock = new FrameThrottle();
        terminating = false;
        status = RenderStatus.RENDER_STATUS_NONE;
        pendingCommand = new RenderCommand();
        nextWakeTimeMs = -1L;
        timeline = null;
        videoSegments = null;
        audioSegments = null;
        renderListener = null;
        renderThread = null;
        renderer = null;
        engine = null;
        audioPlayer = null;
        segmentLock = new Object();
        stateLock = new Object();
        pendingSeekUs = -1L;
        startTime = 0L;
        preloadWindowUs = 0L;
        inputEnded = false;
        waitingForFrame = false;
        frameTimes = new ArrayList<>();
        // Created first because both the VideoRenderer and the AudioIterator below receive it.
        renderer = new ResourceCacheManager(context, false);
        engine = new VideoRenderer(
            DeviceInfo.getMemoryLimit(context) <= 131072,
            false,
            previewQuality,
            portraitMode,
            renderer
        );
        // Audio output is created and started at construction, so the audio clock exists before
        // any command is handled.
        audioPlayer = new AudioIterator(new OutputFormat(), renderer);
        audioPlayer.createAudioRenderer();
        audioPlayer.startRenderer();
        audioPlayer.start();
        // Each callback reads eventListener or renderListener at call time, so setting a listener
        // later takes effect at once; with no listener, the methods that return a value give null
        // or false.
        engine.setRenderListener(new VideoRenderer.RendererListener.ListenerAdapter() {
            @Override
            public void onReady() { inputEnded = true; }
            @Override
            public void onBegin(String n, long s) { if (eventListener != null) eventListener.onBegin(n, s); }
            @Override
            public void onProgress(String n, long s) { if (eventListener != null) eventListener.onProgress(n, s); }
            @Override
            public void onFrameSkip(long s) { RenderEngine.this.scheduleWakeupAfter(s); }
            @Override
            public void onEnd(String n, long s) { if (eventListener != null) eventListener.onEnd(n, s); }
            @Override
            public VenusLive createSink(String n, long o) {
                return eventListener != null ? eventListener.createSink(n, o) : null;
            }
            @Override
            public void onSegmentStart(String n, long o) { if (eventListener != null) eventListener.onSegmentStart(n, o); }
            @Override
            public void onSegmentEnd(String n, long o, FilterPipeline e) {
                if (eventListener != null) eventListener.onSegmentEnd(n, o, e);
            }
            @Override
            public FilterPipeline createChild(String n, long o) {
                return eventListener != null ? eventListener.createChild(n, o) : null;
            }
            @Override
            public FilterPipeline openChild(String n, long o) {
                return eventListener != null ? eventListener.openChild(n, o) : null;
            }
            @Override
            public boolean isTraceEnabled(String s) { return eventListener != null && eventListener.isTraceEnabled(s); }
            @Override
            public boolean isReady() { return eventListener != null && eventListener.isReady(); }
            @Override
            public VenusLayerResources createSegment(String n, long o, FilterPipeline e) {
                return eventListener != null ? eventListener.createSegment(n, o, e) : null;
            }
            @Override
            public boolean shouldDrawFrame(long t, long d) { return RenderEngine.this.isFrameDue(t, d); }
            @Override
            public boolean isFrameLate(long timeUs) {
                // Late when the audio clock has already passed the frame time by the throttle's threshold.
                return !seeking && !preparing && RenderEngine.this.getCurrentStatus() == RenderStatus.RENDER_STATUS_PLAY
                    && audioPlayer.getPlaybackTimeUs() >= timeUs + FrameThrottle.minIntervalUs();
            }
            @Override
            public void notifyRenderEvent() {
                if (renderListener != null) {
                    // Read into a local variable so a concurrent setRenderListener cannot null it
                    // between the check and the call.
                    RenderListener listener = renderListener;
                    listener.onStatusChanged(RenderEngine.this, timeline, 7, 0);
                }
            }
            @Override
            public void onSwap(int vs, int e, long ts) {
                // The swap time is given to the throttle in microseconds of elapsedRealtime, the
                // same clock isFrameDue passes as the current real time.
                syncClock.setLastCaptureTime(SystemClock.elapsedRealtimeNanos() / 1000L);
                // Level 3 is Log.DEBUG, so the trace line is built only when debug logging is
                // enabled for this tag.
                if (Log.isLoggable("P3LayerTrace", 3)) {
                    long audioUs = audioPlayer.getPlaybackTimeUs();
                    Log.d("P3LayerTrace", "scope=cesar event=frame-presented"
                        + " timelineUs=" + ts
                        + " audioTimelineUs=" + audioUs
                        + " audioVideoLagUs=" + (audioUs - ts));
                }
                RenderListener listener = renderListener;
                if (listener != null) listener.onFramePresented(vs, e, ts);
            }
            @Override
            public void onRenderDone() { waitingForFrame = false; }
            @Override
            public void onCutTick(Cut c, long t1, long t2, long t3) {
                RenderListener listener = renderListener;
                if (listener != null) listener.onFrameDisplayed(c, t1, t2, t3);
            }
        });
        engine.setFrameCallback(new VideoRenderer.FrameCallback() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                if (renderListener != null) {
                    renderListener.onBitmap(bitmap);
                }
            }
        });
        // Started last, so every field and callback above is set before the thread handles its
        // first command.
        startRenderThread();
    }

    /**
     * Writes SourceWidth and SourceHeight into result only when the segment's first effect is a
     * SegmentCut. The values are 0.0 when the cut or its size info is null. A null segment, an
     * empty effect list or any other effect type leaves result unchanged.
     */
    public static void fillSourceSize(Map<String, Double> result, Segment segment) {
        if (segment == null) return;
        // Only the segment's first effect is inspected.
        Iterator<SegmentItem> iterator = segment.getEffects().iterator();
        if (iterator.hasNext()) {
            SegmentItem effect = iterator.next();
            if (effect instanceof SegmentCut) {
                Cut cut = ((SegmentCut) effect).getCut();
                VideoSizeInfo videoSize = cut != null ? cut.getFilter() : null;
                result.put("SourceWidth", videoSize != null ? (double) videoSize.width : 0.0);
                result.put("SourceHeight", videoSize != null ? (double) videoSize.height : 0.0);
            }
        }
    }

    /**
     * With 30 entries already held, index 0 is removed first, so the list stays at 30 and always
     * holds the newest durations.
     */
    public static void addConvertTime(long convertTime) {
        if (convertTimes.size() >= 30) {
            convertTimes.remove(0);
        }
        convertTimes.add(convertTime);
    }

    public static void addDecodeTime(long decodeTime) {
        if (decodeTimes.size() >= 30) {
            decodeTimes.remove(0);
        }
        decodeTimes.add(decodeTime);
    }

    public static void logDebug(String format, Object... args) {
    }

    public static void logError(String format, Object... args) {
    }

    public static void logWarning(String format, Object... args) {
    }

    /**
     * NONE marks the slot as empty; takeCommand resets it to NONE after copying out the command.
     */
    public static boolean isQueueIdle(RenderCommand cmd) {
        return cmd.status == RenderStatus.RENDER_STATUS_NONE;
    }

    public void setRenderParams(PixelBuffer blend, RenderPipeline viewer) {
        engine.attachSurface(blend, viewer);
    }

    public void setExtraInfo(String key, Map info) {
        engine.putClipInfo(key, info);
    }

    public void setAudioEnabled(boolean muteOnPause) {
        engine.setUpsideDown(muteOnPause);
    }

    public void setVideoEnabled(boolean releaseBoth) {
        engine.setVideoEnabled(releaseBoth);
    }

    /**
     * The cache manager is null after termination, so the flag is then ignored.
     */
    public void setRendererActive(boolean active) {
        ResourceCacheManager cacheManager = renderer;
        if (cacheManager != null) {
            cacheManager.setForceReload(active);
        }
    }

    public final void updateStatus(RenderStatus newStatus) {
        synchronized (stateLock) {
            status = newStatus;
        }
    }

    public void setSurface(SurfaceTexture surface, Surface ras) {
        engine.setOutputSurface(surface, ras);
        engine.startGlRender();
    }

    /**
     * The cache's maximum image size follows the larger view side; a 1080 by 1920 view gives 1920.
     */
    public void setSurfaceSize(int width, int height) {
        engine.setViewSize(width, height);
        renderer.setMaxImageSize(Math.max(width, height));
    }

    public void setFrameFilter(FaceMaskFilter filter) {
        engine.setFaceMaskFilter(filter);
    }

    public void setBackgroundFilter(GPUImageBackgroundFilter filter, int timeMs) {
        engine.setBlendFilter(filter, timeMs);
    }

    public void swapBackgroundFilter(GPUImageBackgroundFilter back, GPUImageBackgroundFilter fore) {
        engine.setBackgroundFilters(back, fore);
    }

    public void setOverlay(Overlay overlay) {
        engine.setPipFilter(overlay);
    }

    /**
     * Answers true, meaning draw, whenever the engine is not actively playing. Otherwise it first
     * uses the throttle's cached decision for this time, then asks the throttle with the frame
     * window and both clocks. When the throttle declines, the frame is reported as expired and
     * false is returned, so the caller drops it.
     */
    public final boolean isFrameDue(long presentationTimeUs, long durationUs) {
        if (seeking || preparing) return true;
        if (getCurrentStatus() != RenderStatus.RENDER_STATUS_PLAY) return true;

        Boolean cachedDecision = syncClock.cachedDecision(presentationTimeUs);
        if (cachedDecision != null) return cachedDecision;

        long now = audioPlayer.getPlaybackTimeUs();

        // A zero or negative duration still gives a one-microsecond window. Presentation time
        // 1,000,000 with duration 33,333 gives an end of 1,033,333.
        final long endUs = presentationTimeUs + Math.max(1L, durationUs);

        long nowReal = SystemClock.elapsedRealtimeNanos() / 1000L;
        // With the fixed rate of 30, the interval is 1,000,000 / 30 = 33,333 µs; Math.max guards
        // against a zero rate.
        long intervalUs = 1_000_000L / Math.max(1, getFrameRate());
        if (syncClock.shouldCapture(presentationTimeUs, endUs, now, nowReal, intervalUs)) {
            return true;
        }

        // getAndSet both records and compares, so repeated checks of the same declined frame
        // report the expiry only once.
        if (lastPresentedUs.getAndSet(presentationTimeUs) != presentationTimeUs) {
            if (Log.isLoggable("P3LayerTrace", 3)) {
                Log.d("P3LayerTrace", "scope=cesar event=presentation-expired"
                    + " timelineUs=" + presentationTimeUs
                    + " deadlineUs=" + endUs
                    + " clockUs=" + now);
            }
            RenderListener listener = renderListener;
            if (listener != null) listener.onPresentationExpired(presentationTimeUs, endUs, now);
        }
        return false;
    }

    /**
     * The flag is set before the command is posted, so the seek and refresh handling on the render
     * thread already sees the play intent.
     */
    public void play() {
        playing = true;
        sendCommand(RenderStatus.RENDER_STATUS_PLAY, 0L);
    }

    /**
     * Synchronized and guarded by the null check, so repeated calls start at most one thread until
     * release clears the field.
     */
    public synchronized void startRenderThread() {
        if (renderThread == null) {
            Logger.i(TAG, "Start RenderEngine");
            (renderThread = new RenderThread()).start();
        }
    }

    public void stopEngine() {
        // Set before the command is posted, so commands sent from now on are dropped while the
        // terminate command is still accepted.
        terminated = true;
        playing = false;
        // Clears any scheduled refresh so it cannot be dispatched before the terminate command is
        // taken.
        synchronized (pendingCommand) { nextWakeTimeMs = -1L; }
        sendCommand(RenderStatus.RENDER_STATUS_TERMINATED, 0L);
    }

    /**
     * Queues cleanupTask on the renderer, or runs it inline when the renderer is already gone.
     * Then it stops the engine and blocks until the render thread has ended.
     */
    public void release(final Runnable cleanupTask) {
        VideoRenderer renderer = engine;
        if (renderer != null) {
            renderer.queueGlRunnable(cleanupTask);
        } else if (cleanupTask != null) {
            cleanupTask.run();
        }
        Thread thread = renderThread;
        stopEngine();
        // Joining from the render thread itself would never return, so that case only posts the
        // terminate command.
        if (thread != null && Thread.currentThread() != thread) {
            boolean wasInterrupted = false;

            // Keeps joining through interrupts until the thread is dead, then restores the
            // interrupt flag, so the caller still sees the interrupt.
            while (thread.isAlive()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    wasInterrupted = true;
                }
            }

            if (wasInterrupted) {
                Thread.currentThread().interrupt();
            }
        }
        // Clears the field only if it still holds the thread that was joined, so a thread started
        // meanwhile is kept.
        if (renderThread == thread) {
            renderThread = null;
        }
    }

    public void resumeRender() {
        engine.resumeRender();
    }

    public void pauseRender() {
        engine.pauseRender();
    }

    public void setAudioParams(Map audioParams) {
        AudioIterator player = audioPlayer;
        if (player != null) {
            player.updateFileVolumes(audioParams);
        }
    }

    /**
     * Both lists must be non-null, since their sizes are read at once. The render thread copies
     * them only when it takes its next command, and it rebuilds its plan when the video list is a
     * different object.
     */
    public void setTimeline(Movie timeline, List<Segment> videoSegments, List<Segment> audioSegments) {
        synchronized (segmentLock) {
            this.timeline = timeline;
            this.videoSegments = videoSegments;
            this.audioSegments = audioSegments;
            // getTimelineEndUs takes segmentLock again; Java monitors are reentrant, so this does
            // not block.
            renderer.updateStats(videoSegments.size(), this.audioSegments.size(), getTimelineEndUs());
        }
    }

    public void updateRender() {
        engine.updateRender();
    }

    /**
     * Runs on the render thread when no command is pending. It first turns a due wake-up into a
     * refresh command. If the slot is still empty, it waits until the next wake-up time, or with
     * no timeout when none is scheduled; any notify from a new command ends the wait early.
     */
    public final void waitNextCommand() {
        synchronized (pendingCommand) {
            if (isQueueIdle(pendingCommand)) {
                logDebug("waitNextCmd");
                try {
                    dispatchScheduled();
                    if (isQueueIdle(pendingCommand)) {
                        // When the wake time has already passed, Math.max keeps the wait at 1 ms,
                        // because a timeout of 0 would mean waiting until notified.
                        long wakeTimeMs = nextWakeTimeMs;
                        // Without a scheduled wake-up, wait until a command arrives.
                        long waitMs = wakeTimeMs >= 0L ? Math.max(1L, wakeTimeMs - SystemClock.elapsedRealtime()) : 0L;
                        pendingCommand.wait(waitMs);
                    }
                } catch (InterruptedException e) {
                    logError("waitNextCmd interrupted.");
                }
            }
            logDebug("waitNextCmd done");
        }
    }

    public void flushRender() {
        VideoRenderer renderer = engine;
        if (renderer != null) {
            renderer.flushRender();
        }
    }

    /**
     * Turns a due wake-up into a REFRESH_VIDEO command. It does so only when the slot is empty, so
     * a real command always wins. The refresh targets the audio-based media time while playing,
     * and the stored position otherwise.
     */
    public final void dispatchScheduled() {
        synchronized (pendingCommand) {
            if (!terminated && !terminating && isQueueIdle(pendingCommand) && nextWakeTimeMs >= 0L
                && SystemClock.elapsedRealtime() >= nextWakeTimeMs) {
                // Cleared before posting, so a wake-up produces exactly one refresh. sendCommand
                // takes the same monitor again, which is allowed for the thread already holding
                // it.
                nextWakeTimeMs = -1L;
                long refreshUs = playing ? currentMediaTimeUs() : positionUs;
                sendCommand(RenderStatus.RENDER_STATUS_REFRESH_VIDEO, refreshUs);
            }
        }
    }

    public void seek(long position) {
        sendCommand(RenderStatus.RENDER_STATUS_FASTSEEK, position);
    }

    /**
     * Copies the command out and marks the slot empty in one synchronized step, so the render
     * thread can act on the copy while new commands arrive. Only status marks emptiness; timeUs
     * keeps its old value.
     */
    public RenderCommand takeCommand() {
        synchronized (pendingCommand) {
            RenderCommand result = new RenderCommand();
            result.status = pendingCommand.status;
            result.timeUs = pendingCommand.timeUs;
            pendingCommand.status = RenderStatus.RENDER_STATUS_NONE;
            return result;
        }
    }

    /**
     * Returns -1.0 when no duration was recorded; durations 10, 20 and 30 give 60 / 3 = 20.0.
     */
    public final double computeAverageConvertTime() {
        List<Long> times = convertTimes;
        if (CollectionUtils.isEmpty(times)) {
            return -1.0;
        }
        long total = 0L;
        for (Long time : times) {
            total += time;
        }
        return (double) total / convertTimes.size();
    }

    /**
     * Gives 0 once terminating or without an audio player. Audio time is clamped to the timeline
     * end only when the audio stream has also ended. With an end of 10,000,000 and audio at
     * 10,020,000, it returns 10,000,000 at end of stream and 10,020,000 before it.
     */
    public long currentMediaTimeUs() {
        if (audioPlayer == null || terminating) return 0L;

        long audioTimeUs = audioPlayer.getPlaybackTimeUs();
        long endTimeUs = getTimelineEndUs();

        if (audioTimeUs > endTimeUs && audioPlayer.isEndOfStream2()) {
            return endTimeUs;
        }
        return audioTimeUs;
    }

    /**
     * Same averaging as computeAverageConvertTime, over the decode durations, with -1.0 when
     * empty.
     */
    public final double computeAverageDecodeTime() {
        List<Long> times = decodeTimes;
        if (CollectionUtils.isEmpty(times)) {
            return -1.0;
        }
        long total = 0L;
        for (Long time : times) {
            total += time;
        }
        return (double) total / decodeTimes.size();
    }

    /**
     * Segments ending at 5 s and 8 s, where the 8 s one has no effects, give 5 s. A null or empty
     * list, or one where no segment has effects, gives 0.
     */
    public long getTimelineEndUs() {
        synchronized (segmentLock) {
            List<Segment> segments = videoSegments;
            if (segments != null && !segments.isEmpty()) {
                // The end of the last segment that has effects.
                for (int i = videoSegments.size() - 1; i >= 0; i--) {
                    Segment segment = videoSegments.get(i);
                    if (!segment.getEffects().isEmpty()) {
                        return segment.getEndTime();
                    }
                }
                return 0L;
            }
            return 0L;
        }
    }

    /**
     * Fixed at 30. It sets both the pacing interval in isFrameDue and the frame grid of the
     * SegmentPlan.
     */
    public int getFrameRate() {
        return 30;
    }

    /**
     * Reflects the status the render thread last set, not a command that is still pending.
     */
    public final RenderStatus getCurrentStatus() {
        synchronized (stateLock) {
            return status;
        }
    }

    public VideoSizeInfo getVideoSize(String name) {
        VideoRenderer renderer = engine;
        if (renderer == null) {
            return null;
        }
        return renderer.getVideoSize(name);
    }

    /**
     * Checks the status, not the playing flag. It is therefore false during a seek or after
     * completion, even while the caller still wants playback.
     */
    public boolean isPlaying() {
        synchronized (stateLock) {
            return status == RenderStatus.RENDER_STATUS_PLAY;
        }
    }

    public void pause() {
        // Synchronizes on the list, as recordFrameRate does, since the render thread adds to it.
        synchronized (frameTimes) { frameTimes.clear(); }
        playing = false;
        sendCommand(RenderStatus.RENDER_STATUS_PAUSE, 0L);
    }

    public void prepare(long startTimeUs) {
        // Set before posting, so isFrameDue and requestRender stop pacing at once, before the
        // render thread reaches the prepare step.
        preparing = true;
        sendCommand(RenderStatus.RENDER_STATUS_PREPARE, startTimeUs);
    }

    public void refresh(long seekTimeUs) {
        sendCommand(RenderStatus.RENDER_STATUS_REFRESH_VIDEO, seekTimeUs);
    }

    /**
     * Redraws the current frame only in READY, PAUSE or PLAY_COMPLETED, and not while preparing or
     * seeking. In PLAY the render loop draws frames itself, and any other status only logs a
     * warning.
     */
    public void requestRender() {
        RenderStatus current = getCurrentStatus();
        switch (current) {
            case RENDER_STATUS_READY:
            case RENDER_STATUS_PAUSE:
            case RENDER_STATUS_PLAY_COMPLETED:
                if (engine == null || preparing || seeking) break;
                engine.renderCurrentFrame();
                break;
            default:
                logWarning("requestRender is not supported under status %s", current);
        }
    }

    /**
     * Keeps the earliest wake-up. With one pending at now+50 ms, a delay of 20 replaces it with
     * now+20 while a delay of 100 leaves now+50; a delay of 0 or less becomes 1 ms. notifyAll lets
     * a waiting waitNextCommand recompute its timeout.
     */
    public final void scheduleWakeupAfter(long delayMs) {
        synchronized (pendingCommand) {
            if (terminated || terminating) {
                return;
            }
            long wakeTimeMs = SystemClock.elapsedRealtime() + Math.max(1L, delayMs);
            long currentWakeMs = nextWakeTimeMs;
            if (currentWakeMs < 0L || wakeTimeMs < currentWakeMs) {
                nextWakeTimeMs = wakeTimeMs;
            }
            pendingCommand.notifyAll();
        }
    }

    /**
     * The command is always SEEK; the boolean is passed as enqueueCommand's flag and decides only
     * whether the renderer's pending seek is cancelled.
     */
    public void seekTo(long timeUs, boolean fast) {
        enqueueCommand(RenderStatus.RENDER_STATUS_SEEK, timeUs, fast);
    }

    public void setVideoSource(SpeechData subtitle, boolean yuv) {
        engine.setBlendSize(subtitle, yuv);
    }

    public void setVideoEffect(StickerData overlay) {
        engine.setOverlayCallback(overlay);
    }

    /**
     * Always cancels a seek the renderer still has pending.
     */
    public final void sendCommand(RenderStatus newStatus, long param) {
        enqueueCommand(newStatus, param, true);
    }

    /**
     * Posts a command into the single slot and wakes the render thread. After termination, only a
     * terminate command is accepted. An identical seek-type command already pending is dropped.
     * Some pairs merge so a pending play or seek is not lost: pending SEEK at 2 s followed by PLAY
     * becomes SEEK_AND_PLAY at 2 s. Pending PLAY followed by SEEK at 3 s becomes SEEK_AND_PLAY at
     * 3 s. Any other pair simply overwrites, so pending PAUSE followed by PLAY leaves only PLAY.
     */
    public final void enqueueCommand(RenderStatus newStatus, long param, boolean flag) {
        synchronized (pendingCommand) {
            if ((terminated || pendingCommand.status == RenderStatus.RENDER_STATUS_TERMINATED)
                && newStatus != RenderStatus.RENDER_STATUS_TERMINATED) return;
            RenderStatus nextStatus = newStatus;
            long nextTimeUs = param;
            if (newStatus != RenderStatus.RENDER_STATUS_TERMINATED) {
                if (
                    newStatus == RenderStatus.RENDER_STATUS_SEEK
                        || newStatus == RenderStatus.RENDER_STATUS_FASTSEEK
                        || newStatus == RenderStatus.RENDER_STATUS_SEEK_VIDEO_ONLY
                        || newStatus == RenderStatus.RENDER_STATUS_REFRESH_VIDEO
                ) {
                    // Only an exact repeat, the same seek type at the same time, is dropped; a new
                    // time replaces the pending one.
                    if (pendingCommand.status == newStatus && pendingCommand.timeUs == param) {
                        logError("setCommand: Seek in-progress, drop new command! %s last: %d, new: %d", newStatus, pendingCommand.timeUs, param);
                        return;
                    }
                    // Cancelling the renderer's pending seek lets the newer position take over
                    // instead of waiting for the older one.
                    if (flag) {
                        engine.cancelPendingSeek();
                    }
                }
                // Merge with the command still pending so that a queued seek and a play are not lost.
                if (
                    newStatus == RenderStatus.RENDER_STATUS_SEEK
                        && pendingCommand.status == RenderStatus.RENDER_STATUS_SEEK_AND_PLAY
                ) {
                    nextStatus = RenderStatus.RENDER_STATUS_SEEK_AND_PLAY;
                } else if (
                    newStatus == RenderStatus.RENDER_STATUS_PLAY
                        && pendingCommand.status == RenderStatus.RENDER_STATUS_SEEK_AND_PLAY
                ) {
                    nextStatus = RenderStatus.RENDER_STATUS_SEEK_AND_PLAY;
                    nextTimeUs = pendingCommand.timeUs;
                } else if (
                    newStatus == RenderStatus.RENDER_STATUS_PLAY
                        && pendingCommand.status == RenderStatus.RENDER_STATUS_SEEK
                ) {
                    nextStatus = RenderStatus.RENDER_STATUS_SEEK_AND_PLAY;
                    nextTimeUs = pendingCommand.timeUs;
                } else if (
                    newStatus == RenderStatus.RENDER_STATUS_PLAY
                        && pendingCommand.status == RenderStatus.RENDER_STATUS_FASTSEEK
                ) {
                    nextStatus = RenderStatus.RENDER_STATUS_SEEK_AND_PLAY;
                    nextTimeUs = pendingCommand.timeUs;
                } else if (
                    newStatus == RenderStatus.RENDER_STATUS_PLAY
                        && pendingCommand.status == RenderStatus.RENDER_STATUS_REFRESH_VIDEO
                ) {
                    // A pending refresh is kept as a refresh at its own time. The seek handling
                    // then restarts audio, because play() has already set the playing flag.
                    nextStatus = RenderStatus.RENDER_STATUS_REFRESH_VIDEO;
                    nextTimeUs = pendingCommand.timeUs;
                } else if (
                    pendingCommand.status == RenderStatus.RENDER_STATUS_PLAY
                        && (newStatus == RenderStatus.RENDER_STATUS_SEEK || newStatus == RenderStatus.RENDER_STATUS_FASTSEEK)
                ) {
                    nextStatus = RenderStatus.RENDER_STATUS_SEEK_AND_PLAY;
                }
            }
            logDebug("setCommand %s %s", newStatus, param);
            // Writes both fields under the monitor, so takeCommand never sees a status paired with
            // a time from another command.
            pendingCommand.status = nextStatus;
            pendingCommand.timeUs = nextTimeUs;
            // Only the render thread waits on this monitor, in waitNextCommand and sleepUntil, so
            // a single notify reaches it.
            pendingCommand.notify();
            logDebug("setCommand %s %s done", newStatus, param);
        }
    }

    public void setRenderTarget(RenderTarget target) {
        engine.setRenderTarget(target);
    }

    public void setPreviewMode(boolean enabled) {
        engine.setPreviewMode(enabled);
    }

    public void setPreloadWindowUs(long preloadWindowUs) {
        this.preloadWindowUs = preloadWindowUs;
    }

    public void setAudioMuted(boolean muted) {
        AudioIterator player = audioPlayer;
        if (player != null) {
            player.setRendererFlag(muted);
        }
    }

    public void setRenderListener(RenderListener renderListener) {
        this.renderListener = renderListener;
    }

    public void setEventListener(EditingManager.EngineCallback eventListener) {
        this.eventListener = eventListener;
    }

    public enum RenderStatus {
        RENDER_STATUS_NONE, RENDER_STATUS_PREPARE, RENDER_STATUS_READY, RENDER_STATUS_PAUSE, RENDER_STATUS_PLAY,
        RENDER_STATUS_SEEK, RENDER_STATUS_SEEK_VIDEO_ONLY, RENDER_STATUS_REFRESH_VIDEO, RENDER_STATUS_SEEK_AND_PLAY,
        RENDER_STATUS_TERMINATED, RENDER_STATUS_FASTSEEK, RENDER_STATUS_PLAY_COMPLETED;

        /**
         * Builds a fresh array on each call, in declaration order, with the same contents as
         * values().
         */
        public static RenderStatus[] getAllStatuses() {
            return new RenderStatus[] {
                RENDER_STATUS_NONE,
                RENDER_STATUS_PREPARE,
                RENDER_STATUS_READY,
                RENDER_STATUS_PAUSE,
                RENDER_STATUS_PLAY,
                RENDER_STATUS_SEEK,
                RENDER_STATUS_SEEK_VIDEO_ONLY,
                RENDER_STATUS_REFRESH_VIDEO,
                RENDER_STATUS_SEEK_AND_PLAY,
                RENDER_STATUS_TERMINATED,
                RENDER_STATUS_FASTSEEK,
                RENDER_STATUS_PLAY_COMPLETED
            };
        }
    }

    /**
     * A status of NONE marks the slot as empty; timeUs is the position in microseconds for
     * prepare, seek and refresh.
     */
    public static class RenderCommand {
        public RenderStatus status;
        public long timeUs;

        public RenderCommand() {
            status = RenderStatus.RENDER_STATUS_NONE;
            timeUs = 0L;
        }
    }

    /**
     * Holds its own copies of the timeline and segment lists, refreshed each time a command is
     * taken, plus a SegmentPlan and the frame cursor. All fields are touched only on this thread.
     */
    public class RenderThread extends Thread {
        /**
         * Timeline time of the next frame the play loop will handle, taken from the plan's frame
         * grid.
         */
        public long nextFrameUs;
        public Movie timeline;
        public List<Segment> videoSegments;
        public List<Segment> audioSegments;
        /**
         * Built from the video segments, the timeline end and the frame rate. It maps timeline
         * time to media time, aligns seek times and gives each next frame time.
         */
        public SegmentPlan plan;
        public int frameIndex;
        /**
         * Identity of the list the plan was built from. A different list object triggers a
         * rebuild; changes inside the same list do not.
         */
        public List<Segment> lastVideoSegments;
        /**
         * True after the frame at nextFrameUs has been prepared and until it is handled. A loop
         * iteration that only sleeps therefore does not prepare the same frame again.
         */
        public boolean frameQueued;
        /**
         * Index of the video segment currently loaded in the renderer, or -1 when none is loaded.
         */
        public int videoSegmentIndex;
        /**
         * Index of the segment handed to the renderer as next, or -1 when none was. When playback
         * reaches that segment, advanceSegment is used instead of a full reset.
         */
        public int nextSegmentIndex;

        public RenderThread() {
            super("RenderEngine");
            timeline = null;
            videoSegments = null;
            audioSegments = null;
            frameIndex = 0;
            videoSegmentIndex = -1;
            nextSegmentIndex = -1;
        }

        /**
         * The argument is a duration, not an absolute time, and the wait is deltaUs / 1000 ms, so
         * 10,000 µs becomes 10 ms. Values below 1000 would become wait(0), which has no timeout,
         * so the caller passes at least 1000. A new command's notify ends the sleep early.
         */
        public final void sleepUntil(long deltaUs) {
            synchronized (pendingCommand) {
                try {
                    logWarning("waitCmd sleep %dus", deltaUs);
                    pendingCommand.wait(deltaUs / 1000L);
                } catch (InterruptedException uexp) {
                    logError("checkAVSync sleep interrupted");
                }
            }
        }

        @Override
        public void run() {
            // Every failure is reported and turns into a pause command, so the loop keeps serving
            // commands until doTerminate sets terminating.
            while (!terminating) {
                try {
                    processCommand();
                } catch (Throwable tr) {
                    Logger.error(TAG, "RenderEngine abandoned!", tr);
                    ErrorHandler.reportError(
                        ErrorHandler.createError(
                            ErrorHandler.MediaErrorCode.MEDIA_ERROR_UNKNOWN,
                            ErrorHandler.ExtraType.EXTRA_NONE,
                            "RenderEngine Throwable!",
                            tr
                        )
                    );
                    RenderEngine.this.pause();
                }
            }
            Logger.i(TAG, "RenderEngine stopped");
        }

        /**
         * One loop step. With no command pending, it either renders one frame or sleeps while
         * playing, or waits for a command otherwise. With a command, it snapshots the timeline
         * under segmentLock, rebuilds the plan when the video list changed, and runs that
         * command's handler.
         */
        public final void processCommand() {
            // Lets a due wake-up become a refresh command before the slot is checked.
            dispatchScheduled();
            if (isQueueIdle(pendingCommand)) {
                // No command pending: render the next frame while playing, otherwise wait.
                switch (getCurrentStatus()) {
                    case RENDER_STATUS_PLAY: {
                        long currPosUs = nextFrameUs;
                        // Without video segments or a plan, play ends at once as completed.
                        if (videoSegments == null || videoSegments.isEmpty() || plan == null) {
                            completePlayback();
                            break;
                        }
                        // The end is reached only once the audio stream has also ended, so audio
                        // longer than the video keeps the loop running.
                        if (currPosUs >= getTimelineEndUs() && audioPlayer.isEndOfStream2()) {
                            completePlayback();
                            break;
                        }
                        long mediaSeek = plan.toMediaTime(currPosUs);

                        // Each frame is prepared once. When its position lies in another segment,
                        // the preloaded segment is advanced to if it is the one, and otherwise the
                        // renderer is reset to the found segment.
                        if (!frameQueued && currPosUs < getTimelineEndUs()) {
                            // Lets the renderer finish queued work before the segment or the
                            // prepared frame changes.
                            engine.awaitPending();
                            int newVideoSegmentIndex = findSegmentIndex(currPosUs);
                            if (newVideoSegmentIndex != videoSegmentIndex) {
                                if (newVideoSegmentIndex == nextSegmentIndex) {
                                    engine.advanceSegment();
                                } else {
                                    engine.resetSegment(videoSegments.get(newVideoSegmentIndex));
                                }
                                videoSegmentIndex = newVideoSegmentIndex;
                                nextSegmentIndex = -1;
                            }
                            engine.prepareSegmentAt(currPosUs, mediaSeek, false, false, false);
                            frameQueued = true;
                        }

                        long audioTimeUs = audioPlayer.getPlaybackTimeUs();
                        boolean audioEos = audioPlayer.isEndOfStream2();

                        // 0 ends playback, 1 means video is ahead of the audio clock and the loop
                        // sleeps, and 2 handles the prepared frame now.
                        int action = decideFrameAction(currPosUs, audioTimeUs, audioEos);

                        if (action == 0) {
                            completePlayback();
                            break;
                        }

                        if (action == 1) {
                            // Sleeps the gap to the audio clock, at least 1 ms and at most 10 ms.
                            // Video at 1,000,000 with audio at 970,000 sleeps 10,000 µs; a 500 µs
                            // gap still sleeps 1,000 µs.
                            long sleepUs = Math.max(1000L, currPosUs - audioTimeUs);
                            sleepUntil(Math.min(10_000L, sleepUs));
                            break;
                        }

                        // The frame's duration is the gap to the next grid time. When isFrameDue
                        // says no, the frame is dropped but the cursor still advances below.
                        if (RenderEngine.this.isFrameDue(currPosUs, plan.nextFrameTime(currPosUs) - currPosUs)) {
                            engine.setTimelineTime(currPosUs);
                            engine.onRenderTick(currPosUs);
                            engine.awaitPending();
                        }

                        // Counts every handled frame, drawn or dropped; prepare and seek reset it
                        // to 0.
                        frameIndex++;
                        long curr = System.currentTimeMillis();
                        recordFrameRate(curr - lastFrameTimeMs);
                        RenderEngine.this.lastFrameTimeMs = curr;
                        nextFrameUs = plan.nextFrameTime(currPosUs);
                        frameQueued = false;

                        // Preloads at most once per segment; the index is cleared again when the
                        // loop switches segments or after a seek.
                        if (nextSegmentIndex == -1 && nextFrameUs < getTimelineEndUs()) {
                            nextSegmentIndex = preloadNextSegment(videoSegmentIndex, videoSegments, nextFrameUs, nextFrameUs);
                        }
                        break;
                    }
                    default:
                        // Any status other than PLAY has nothing to render, so the thread blocks
                        // until a command or wake-up arrives.
                        waitNextCommand();
                        break;
                }
                return;
            }

            long currPosUs;
            RenderCommand cmd = takeCommand();
            // Copies under the lock, so the three values come from the same setTimeline call.
            synchronized (segmentLock) {
                timeline = RenderEngine.this.timeline;
                videoSegments = RenderEngine.this.videoSegments;
                audioSegments = RenderEngine.this.audioSegments;
            }
            // A terminate command skips the rebuild, since the renderer is about to be stopped.
            if (cmd.status != RenderStatus.RENDER_STATUS_TERMINATED
                && videoSegments != null
                && lastVideoSegments != videoSegments) {
                plan = SegmentPlan.create(videoSegments, RenderEngine.this.getTimelineEndUs(), RenderEngine.this.getFrameRate());
                lastVideoSegments = videoSegments;
                frameQueued = false;
                // The renderer receives the new plan whenever it is rebuilt.
                engine.setClipListener(plan);
            }

            switch (cmd.status) {
                case RENDER_STATUS_PREPARE: {
                    logDebug("RENDER_STATUS_PREPARE");
                    currPosUs = cmd.timeUs;
                    // Negative start times are clamped to 0 before being aligned to the plan's
                    // frame grid.
                    if (currPosUs < 0L) currPosUs = 0L;

                    currPosUs = plan.alignSeekTime(currPosUs);
                    RenderEngine.this.positionUs = currPosUs;
                    // Clearing the last expired time and the throttle keeps decisions from the
                    // previous position from suppressing the first frames here.
                    RenderEngine.this.lastPresentedUs.set(-1L);
                    syncClock.reset();
                    frameIndex = 0;

                    // Raised before the first frame is rendered, so an onRenderDone arriving
                    // during prepareVideo is not missed.
                    waitingForFrame = true;
                    // Audio is loaded and positioned first but not started; it starts only with a
                    // later play command.
                    prepareAudio(currPosUs, audioSegments);
                    videoSegmentIndex = findSegmentIndex(currPosUs);
                    prepareVideo(currPosUs, videoSegmentIndex, videoSegments);
                    nextFrameUs = plan.nextFrameTime(currPosUs);
                    frameQueued = false;
                    // Preloading is measured from the prepared position, so a start close to a
                    // segment end already loads the next segment.
                    nextSegmentIndex = preloadNextSegment(videoSegmentIndex, videoSegments, currPosUs, nextFrameUs);
                    // READY is set before preparing is cleared, so requestRender cannot see an
                    // idle flag with the old status.
                    updateStatus(RenderStatus.RENDER_STATUS_READY);
                    preparing = false;

                    logDebug(
                        "RENDER_STATUS_PREPARE END - currVideoSegmentIndex:%d nextVideoSegmentIndex:%d",
                        videoSegmentIndex,
                        nextSegmentIndex
                    );
                    // Give the first frame up to 1.5 s to be rendered.
                    long stopTime = SystemClock.uptimeMillis();
                    // Polls every 100 ms, so the wait ends within about 1.6 s at most, or at once
                    // when the engine is terminated.
                    while (waitingForFrame && !terminated) {
                        if (SystemClock.uptimeMillis() - stopTime >= 1500L) {
                            waitingForFrame = false;
                            break;
                        }
                        SystemClock.sleep(100L);
                    }
                    engine.firstFrameDone = false;
                    // Status code 1 is reported only after the first frame was rendered or the
                    // wait ran out.
                    if (renderListener != null) renderListener.onStatusChanged(RenderEngine.this, timeline, 1, 0);
                    break;
                }
                case RENDER_STATUS_PAUSE: {
                    // Audio is paused in every case, even when the engine was not playing.
                    audioPlayer.pausePlayback();
                    // The position is read from the media clock only when leaving play or
                    // completion; otherwise the position set by the last prepare or seek is kept.
                    if (getCurrentStatus() == RenderStatus.RENDER_STATUS_PLAY || getCurrentStatus() == RenderStatus.RENDER_STATUS_PLAY_COMPLETED) {
                        positionUs = currentMediaTimeUs();
                    }
                    updateStatus(RenderStatus.RENDER_STATUS_PAUSE);
                    if (renderListener != null) renderListener.onStatusChanged(RenderEngine.this, timeline, 6, 0);
                    break;
                }
                case RENDER_STATUS_REFRESH_VIDEO:
                case RENDER_STATUS_FASTSEEK:
                case RENDER_STATUS_SEEK:
                case RENDER_STATUS_SEEK_AND_PLAY:
                case RENDER_STATUS_SEEK_VIDEO_ONLY: {
                    // Pacing is off until the seek finishes, so frames rendered while seeking are
                    // always drawn.
                    seeking = true;
                    // Empty lists are only logged; the seek still runs, and seekVideo then returns
                    // -1.
                    if (videoSegments == null || videoSegments.size() <= 0) {
                        logError("RENDER_STATUS_SEEK: currVideoSegments == null || currVideoSegments.size() <= 0");
                    }
                    if (audioSegments == null || audioSegments.size() <= 0) {
                        logError("RENDER_STATUS_SEEK: currAudioSegments == null || currAudioSegments.size() <= 0");
                    }

                    logDebug("RENDER_STATUS_SEEK cmd=%s", cmd.status);
                    RenderStatus preStatus = getCurrentStatus();
                    boolean refresh = false;
                    // A refresh that arrives while the caller wants playback but the engine is not
                    // in PLAY must also restart audio at the end.
                    if (cmd.status == RenderStatus.RENDER_STATUS_REFRESH_VIDEO) {
                        if (playing && preStatus != RenderStatus.RENDER_STATUS_PLAY) {
                            refresh = true;
                        }
                    }
                    // Chooses the status restored after the seek. Completion becomes PLAY, as does
                    // a refresh while playing. Without play intent, audio is paused and the status
                    // becomes PAUSE. SEEK_AND_PLAY becomes PLAY. Otherwise the previous status is
                    // kept.
                    if (preStatus == RenderStatus.RENDER_STATUS_PLAY_COMPLETED) {
                        preStatus = RenderStatus.RENDER_STATUS_PLAY;
                    } else if (cmd.status == RenderStatus.RENDER_STATUS_REFRESH_VIDEO && playing) {
                        preStatus = RenderStatus.RENDER_STATUS_PLAY;
                    } else if (!playing) {
                        audioPlayer.pausePlayback();
                        preStatus = RenderStatus.RENDER_STATUS_PAUSE;
                    } else if (cmd.status == RenderStatus.RENDER_STATUS_SEEK_AND_PLAY) {
                        preStatus = RenderStatus.RENDER_STATUS_PLAY;
                    }
                    // During the audio seek, the status briefly equals the command itself, so
                    // isFrameDue and isPlaying treat the engine as not playing.
                    updateStatus(cmd.status);

                    long seekTime = Math.max(0L, cmd.timeUs);
                    seekTime = plan.alignSeekTime(seekTime);
                    positionUs = seekTime;
                    lastPresentedUs.set(-1L);
                    syncClock.reset();
                    frameIndex = 0;
                    logDebug("RENDER_STATUS_SEEK seekTime:%d currFrameIndex:%d", seekTime, frameIndex);
                    // SEEK_VIDEO_ONLY and refresh leave the audio position alone.
                    if (cmd.status != RenderStatus.RENDER_STATUS_SEEK_VIDEO_ONLY && cmd.status != RenderStatus.RENDER_STATUS_REFRESH_VIDEO) {
                        seekAudio(seekTime);
                    }
                    // Any preload no longer applies after the jump.
                    nextSegmentIndex = -1;
                    // The restored status is set before the video seek, so pacing and
                    // requestRender see it once seeking is cleared.
                    updateStatus(preStatus);
                    // FASTSEEK and SEEK_VIDEO_ONLY use the renderer's fast mode. Every command
                    // except SEEK_VIDEO_ONLY lets the renderer seek audio too.
                    boolean videoOnly = cmd.status == RenderStatus.RENDER_STATUS_FASTSEEK
                        || cmd.status == RenderStatus.RENDER_STATUS_SEEK_VIDEO_ONLY;
                    boolean updAudOnly = cmd.status != RenderStatus.RENDER_STATUS_SEEK_VIDEO_ONLY;
                    videoSegmentIndex = seekVideo(seekTime, videoSegments, videoOnly, updAudOnly);
                    nextFrameUs = plan.nextFrameTime(seekTime);
                    frameQueued = false;

                    seeking = false;
                    // A -1 index means there were no video segments; code 4 is reported in both
                    // outcomes, but only SEEK and FASTSEEK report it when the seek succeeds.
                    if (videoSegmentIndex == -1) {
                        logDebug("RENDER_STATUS_SEEK END - out of range");
                        if (renderListener != null) renderListener.onStatusChanged(RenderEngine.this, timeline, 4, 0);
                    } else {
                        logDebug("RENDER_STATUS_SEEK END - currVideoSegmentIndex:%d", videoSegmentIndex);
                        if ((cmd.status != RenderStatus.RENDER_STATUS_SEEK_VIDEO_ONLY && cmd.status != RenderStatus.RENDER_STATUS_REFRESH_VIDEO
                            && cmd.status != RenderStatus.RENDER_STATUS_SEEK_AND_PLAY) && RenderEngine.this.renderListener != null) {
                            RenderEngine.this.renderListener.onStatusChanged(RenderEngine.this, timeline, 4, 0);
                        }
                        // Audio restarts after SEEK_VIDEO_ONLY and SEEK_AND_PLAY regardless of
                        // play intent, and after a refresh only when the caller still wants
                        // playback.
                        if ((cmd.status == RenderStatus.RENDER_STATUS_SEEK_VIDEO_ONLY || cmd.status == RenderStatus.RENDER_STATUS_SEEK_AND_PLAY)
                            || (refresh && playing)) {
                            audioPlayer.startPlayback();
                        }
                    }
                    break;
                }
                case RENDER_STATUS_PLAY: {
                    // Audio starts before the status turns to PLAY, so the play loop begins with a
                    // running clock.
                    audioPlayer.startPlayback();
                    updateStatus(RenderStatus.RENDER_STATUS_PLAY);
                    if (renderListener != null) renderListener.onStatusChanged(RenderEngine.this, timeline, 5, 0);
                    break;
                }
                case RENDER_STATUS_TERMINATED: {
                    doTerminate();
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Stops the renderer and the audio player and drops the references. Setting terminating
         * ends the run loop once this step returns.
         */
        public final void doTerminate() {
            logWarning("doTerminate");
            terminating = true;
            renderer = null;
            if (engine != null) {
                engine.stop();
                engine = null;
            }
            if (audioPlayer != null) {
                audioPlayer.stopPlayback();
                audioPlayer.stop();
                audioPlayer = null;
            }
            logWarning("doTerminate End");
        }

        public final void completePlayback() {
            logWarning("doPlayComplete");
            // A wake-up left from a late frame would refresh at the end and restart playback.
            synchronized (pendingCommand) { nextWakeTimeMs = -1L; }
            // PLAY_COMPLETED takes the loop out of the play branch, so it waits for commands; a
            // later seek resumes as PLAY.
            updateStatus(RenderStatus.RENDER_STATUS_PLAY_COMPLETED);
            if (renderListener != null) renderListener.onStatusChanged(RenderEngine.this, timeline, 2, 0);
        }

        /**
         * Returns the first segment whose end is after posUs, or the last segment when posUs is
         * past every end. With ends at 5 s and 8 s, positions 3 s and 6 s give 0 and 1, and 9 s
         * gives 1. It reads this thread's copy of the list and returns -1 when it is null or
         * empty.
         */
        public final int findSegmentIndex(long posUs) {
            synchronized (segmentLock) {
                List<Segment> segments = videoSegments;
                if (segments == null) {
                    return -1;
                }

                for (int i = 0; i < segments.size(); i++) {
                    if (segments.get(i).getEndTime() > posUs) {
                        return i;
                    }
                }

                return segments.size() > 0 ? (posUs < 0L ? 0 : segments.size() - 1) : -1;
            }
        }

        public final boolean isPastEndOfMedia(long currPosUs, boolean eos) {
            return currPosUs >= getTimelineEndUs() && eos;
        }

        /**
         * Gives 2 while before the timeline end when audio has ended or video is not ahead of
         * audio, and 1 otherwise. With video at 1,000,000, audio at 1,010,000 gives 2 and 990,000
         * gives 1. At or past the end before audio ends it gives 1, so the loop keeps sleeping
         * until audio finishes.
         */
        public final int computeFrameAction(long currPosUs, long audPosUs, boolean eos) {
            if (currPosUs < getTimelineEndUs() && (eos || currPosUs <= audPosUs)) {
                return 2;
            }
            return 1;
        }

        /**
         * End of media takes priority, so 0 is returned only when the position is at or past the
         * end and the audio stream has ended.
         */
        public final int decideFrameAction(long currPosUs, long audPosUs, boolean eos) {
            if (isPastEndOfMedia(currPosUs, eos)) return 0;
            return computeFrameAction(currPosUs, audPosUs, eos);
        }

        /**
         * Loads the segment at videoSegmentIndex and renders the frame at currPosUs, waiting for
         * the renderer before and after. The index must be valid whenever the list is non-empty.
         * With an empty or null list, the renderer is cleared and only ticked.
         */
        public final void prepareVideo(long currPosUs, int videoSegmentIndex, List<Segment> videoSegments) {
            long currMediaPosUs = plan.toMediaTime(currPosUs);
            logDebug("doVideoPrepare: currPosUs:%d", currPosUs);
            if (videoSegments != null && videoSegments.size() > 0) {
                Segment videoSegment = videoSegments.get(videoSegmentIndex);
                engine.awaitPending();
                engine.resetSegment(videoSegment);
                engine.prepareSegmentAt(currPosUs, currMediaPosUs, false, false, false);
                engine.setTimelineTime(currPosUs);
                engine.onRenderTick(currPosUs);
                engine.awaitPending();
            } else {
                engine.clearSegment();
                engine.onRenderTick(currPosUs);
            }
            logDebug("doVideoPrepare: currPosUs:%d END", currPosUs);
        }

        /**
         * Stops audio, loads the audio segments bounded by the timeline end, and seeks to the
         * position; playback is left stopped.
         */
        public final void prepareAudio(long currPosUs, List<Segment> audioSegments) {
            logDebug("doAudioPrepare %d", currPosUs);
            audioPlayer.stopPlayback();
            audioPlayer.setSegments(audioSegments, getTimelineEndUs());
            audioPlayer.seekTo(currPosUs);
            logDebug("doAudioPrepare %d END", currPosUs);
        }

        public final void seekAudio(long seekTime) {
            logDebug("doAudioSeek %d", seekTime);
            audioPlayer.seekTo(seekTime);
            logDebug("doAudioSeek %d END", seekTime);
        }

        /**
         * Hands the renderer the next segment once the current one ends within preloadWindowUs of
         * playStartUs, skipping segments that end at or before referenceUs. With ends at 4 s, 4.5
         * s and 9 s, index 0, play start 3.8 s and a 500,000 µs window: 200,000 µs remain, segment
         * 1 ends after 3.833 s and is preloaded. Returns its index, or -1 when none qualifies.
         */
        public final int preloadNextSegment(int videoSegmentIndex, List<Segment> videoSegments, long playStartUs, long referenceUs) {
            if (videoSegmentIndex < 0 || videoSegmentIndex + 1 >= videoSegments.size()) {
                return -1;
            }
            Segment first = videoSegments.get(videoSegmentIndex);

            // Preload only when the current segment ends within the preload window.
            long till = first.getEndTime() - playStartUs;
            if (till > preloadWindowUs) {
                return -1;
            }

            int start = videoSegmentIndex + 1;
            while (videoSegments.size() > start && videoSegments.get(start).getEndTime() <= referenceUs) {
                start++;
            }
            if (start >= videoSegments.size()) {
                return -1;
            }

            Segment follow = videoSegments.get(start);
            engine.setNextSegment(follow, true);
            logDebug("doVideoPreload mVideoIterator.setNextSegment: nextSegment: start:%d end:%d", follow.getStartTime(), follow.getEndTime());
            return start;
        }

        /**
         * Moves the renderer to the segment holding seekTime, seeks within it at the mapped media
         * time and renders that frame. fastMode and seekAudio are passed to the renderer as given.
         * Returns the segment index, or -1 when there are no segments.
         */
        public final int seekVideo(long seekTime, List<Segment> videoSegments, boolean fastMode, boolean seekAudio) {
            if (videoSegments == null || videoSegments.size() <= 0) {
                return -1;
            }

            logDebug("doVideoSeek %d", seekTime);
            int seekToSegmentIndex = findSegmentIndex(seekTime);
            if (seekToSegmentIndex == -1) {
                return -1;
            }

            logDebug("doVideoSeek %d seekToSegmentIndex:%d", seekTime, seekToSegmentIndex);
            engine.awaitPending();
            engine.seekToSegment(videoSegments.get(seekToSegmentIndex));

            long mediaSeek = plan.toMediaTime(seekTime);
            logDebug("doVideoSeek %d mVideoIterator.prepareNext mediaSeek:%d", seekTime, seekTime);
            engine.seekSegmentAt(seekTime, mediaSeek, false, true, fastMode, seekAudio);
            logDebug("doVideoSeek %d mVideoIterator.next mediaSeek:%d", seekTime, seekTime);
            engine.setTimelineTime(seekTime);
            engine.onRenderTick(seekTime);
            engine.awaitPending();
            logDebug("doVideoSeek %d END", seekTime);
            return seekToSegmentIndex;
        }

        /**
         * Until 30 intervals are held, each one is only stored. After that, each new one replaces
         * the oldest, and the average interval and rate are reported with status code 8. All
         * intervals at 33 ms give an average of 33 and a rate of 1000 / 33, about 30.3.
         */
        public final void recordFrameRate(long frameInterval) {
            float avgFrameRate = 0.0f;
            synchronized (frameTimes) {
                if (frameTimes.size() < 30) {
                    frameTimes.add(frameInterval);
                    return;
                }
                frameTimes.remove(0);
                frameTimes.add(frameInterval);
                for (long time : frameTimes) {
                    avgFrameRate += (float) time / frameTimes.size();
                }
            }

            // A zero average is not reported, which also keeps 1000 / average from dividing by
            // zero.
            if (renderListener != null && avgFrameRate > 0.0f) {
                Map<String, Double> info = new HashMap<>();
                info.put("FrameIndex", (double) frameIndex);
                info.put("FrameRate", (double) (1000.0f / avgFrameRate));
                info.put("FrameInterval", (double) avgFrameRate);
                info.put("ConvertFormatTime", RenderEngine.this.computeAverageConvertTime());
                info.put("DecodeTime", RenderEngine.this.computeAverageDecodeTime());
                fillSourceSize(info, engine.currentSegment());
                renderListener.onInfo(RenderEngine.this, RenderEngine.this.timeline, 8, info);
            }
        }

    }

    /**
     * Receives status changes, timing info, bitmaps and per-frame presentation events. The three
     * frame-event methods default to doing nothing, and the engine ignores every returned boolean.
     */
    public interface RenderListener {
        boolean onInfo(RenderEngine engine, Movie timeline, int ev, Object info);

        default void onFrameDisplayed(Cut cut, long vd, long syn, long now) { }

        default void onFramePresented(int videoSurface, int error, long timeUs) { }

        default void onPresentationExpired(long timelineUs, long deadlineUs, long clockUs) { }

        boolean onStatusChanged(RenderEngine engine, Movie timeline, int newStatus, int info);

        boolean onBitmap(Bitmap bitmap);
    }

}
