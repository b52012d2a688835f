/*
 * Produces the mixed PCM audio stream for a timeline of segments and hands it to an audio renderer
 * in fixed 30 ms chunks. A dedicated audio-priority thread runs runPlayback, which picks up
 * segment lists from setSegments and seek requests from seekTo. For each chunk it loads the
 * current segment through the resource cache manager and keeps one AudioCutProcessor per audio
 * cut. It resamples every cut into one chunk-sized buffer and mixes them into a queued chunk.
 * Decoded samples arrive asynchronously through AudioSinkListener, which stores them in the
 * matching cut processor. The renderer pulls chunks through AudioBufferProvider; queueLock and the
 * bufferReady and bufferFilled flags regulate the queue, while playbackLock parks the producer
 * whenever the renderer is not playing.
 */
package app.audio;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import cesar.params.OesFrameHandler;

import com.torletro.audio.AudMixer;

import app.playback.FrameResult;
import app.playback.MediaSample;

import app.media.timeline.Cut;
import app.media.timeline.MediaAsset;
import app.media.timeline.MediaAudio;
import app.media.timeline.Segment;
import app.media.timeline.SegmentCut;
import app.media.timeline.SegmentItem;
import app.media.timeline.VirtualCut;

import app.fade.FadeRegion;
import app.fade.FadeSettings;

import app.media3.ErrorHandler;
import app.media3.ResourceCacheManager;

import app.media4.SeekCalculator;
import app.media4.TimeWarp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class AudioIterator {
    /**
     * Used both as the log tag and as the name of the playback thread.
     */
    public static final String TAG = "d";

    /**
     * Formats with Locale.US so that numbers in the message do not depend on the device locale.
     */
    public static void logError(String msg, Object... args) {
        Log.e(TAG, String.format(Locale.US, msg, args));
    }

    // Debug logging is disabled
    public static void logDebug(String msg, Object... args) {
    }

    // Verbose logging is disabled
    public static void logVerbose(String msg, Object... args) {
    }

    // Trace logging is disabled
    public final void logTrace(String msg, Object... args) {
    }

    /**
     * Each newly created AudioCutProcessor takes the next value; the counter is never reset.
     */
    public int cutIndexCounter = 0;
    /**
     * start creates a thread only while this is null; stop sets it back to null.
     */
    public Thread playbackThread = null;
    /**
     * Guards bufferReady, bufferFilled, endOfStream and the time step of the producer. It is also
     * the monitor the producer waits on when the queue is full and consumers wait on when it is
     * not yet filled.
     */
    public final Object queueLock = new Object();
    /**
     * Created by createAudioRenderer and released and nulled by the playback thread when
     * runPlayback ends.
     */
    public AudioRenderer audioRenderer = null;
    public final ResourceCacheManager mediaSink;
    /**
     * Hand-off slot between setSegments and the producer loop; takePendingSegments reads and
     * clears it, so each list is picked up once.
     */
    public List pendingSegments = null;
    /**
     * FIFO of mixed chunks guarded by its own monitor. The producer waits once it holds 20 and
     * releases consumers once it holds more than 10.
     */
    public final Queue mixedBuffers = new LinkedList<>();
    /**
     * Flags copied onto every mixed or silent chunk; reset to 0 on new segments and on seek.
     */
    public int bufferType = 0;
    /**
     * Set by stop and never cleared. It ends the producer loop and lets waiting consumers return.
     */
    public boolean stopRequested = false;
    /**
     * Gate for AudioBufferProvider.nextBuffer; set together with bufferFilled when the queue
     * passes 10 chunks or the end-of-stream chunk is queued.
     */
    public boolean bufferReady = false;
    /**
     * Gate for getAudioBuffer. When it is false, nextBuffer also discards what it polled;
     * setSegments clears it so stale output is not delivered.
     */
    public boolean bufferFilled = false;
    /**
     * Set from the renderer through onEndOfStream; while it is true startPlayback refuses to play.
     */
    public boolean endOfStream = false;
    /**
     * Set after the end-of-stream chunk is queued; while it is true the producer parks on
     * playbackLock.
     */
    public boolean reachedEnd = false;
    /**
     * Set by startRenderer; only after that do new segments and seeks reposition the renderer
     * through resetAudioRenderer.
     */
    public boolean playbackStarted = false;
    /**
     * Pending seek time in microseconds, or -1 when there is none; the producer consumes it and
     * sets it back to -1.
     */
    public long seekTargetUs = -1L;
    /**
     * Last requested seek time. It is kept after the seek is consumed so resetAudioRenderer can
     * move the renderer there.
     */
    public long seekPositionUs = 0L;
    /**
     * Timeline end; the producer keeps mixing until the current time exceeds it by more than one
     * chunk.
     */
    public long segmentEndUs = 0L;
    public final OutputFormat audioConfig;
    /**
     * Registered with the cache manager in the constructor, and removed by stop and when the
     * playback thread exits.
     */
    public AudioSinkListener sinkListener = new AudioSinkListener();
    /**
     * Serialises changes to the cut list and the volume maps between the producer and
     * updateFileVolumes.
     */
    public final Object segmentLock = new Object();
    /**
     * Serialises every call into the mixer, since volumes can change from another thread while a
     * chunk is being mixed.
     */
    public final Object audioLock = new Object();
    public final Object playbackLock = new Object();
    public final Object seekLock = new Object();
    /**
     * Processors for the audio cuts of the current segment. The position of a processor in this
     * list is its mixer input index, as assigned by initCutData.
     */
    public ArrayList cutDataList = new ArrayList<>();
    /**
     * Maps each Cut to a volume weight where 1.0 equals mixer volume 100. updateFileVolumes
     * replaces the whole map, and the field is volatile, so readers see either the old map or the
     * new one.
     */
    public volatile Map clipVolumes = null;
    /**
     * For each cut, the file volume factor already multiplied into clipVolumes, so that a later
     * update can divide it out before applying a new factor. Keys are compared by identity.
     */
    public final Map appliedVolumes = new IdentityHashMap<>();
    /**
     * Per-cut segment weight taken from the segment's cut effects; when present it is used in
     * place of the divided-out weight.
     */
    public final Map clipBaseVolumes = new IdentityHashMap<>();
    /**
     * Volume factors keyed by cut label. They survive segment reloads and are pruned only to the
     * labels present in a new segment list.
     */
    public final Map fileVolumes = new HashMap<>();
    /**
     * Created lazily by getMixer; use getMixer instead of reading this directly.
     */
    public AudMixer mixer = null;
    /**
     * Samples per channel in one 30 ms chunk; this is also the count passed to the mixer for every
     * input.
     */
    public final int samplesPerChunk;
    public final int bytesPerChunk;

    public AudioIterator(OutputFormat audioConfig, ResourceCacheManager mediaSink) {
        logDebug("AudioIterator:");
        this.audioConfig = audioConfig;
        this.mediaSink = mediaSink;
        this.mediaSink.addListener(sinkListener);
        // Worked example: at 44100 Hz, 44100 * 30000 / 1000000 = 1323 samples. With 2-byte samples
        // and 2 channels that gives 1323 * 2 * 2 = 5292 bytes per chunk. The product is computed
        // in long arithmetic because chunkDurationUs is a long.
        long chunkDurationUs = 30000L;
        this.samplesPerChunk = (int) (audioConfig.sampleRate * chunkDurationUs / 1000000L);
        this.bytesPerChunk = samplesPerChunk * audioConfig.sampleSize * audioConfig.channelCount;
    }

    /**
     * Must be able to run while the producer is parked, so it only stores the list and wakes the
     * producer; the actual reload happens on the playback thread.
     */
    public synchronized void setSegments(List segments, long segmentEndTime) {
        logDebug("setSegment: segments.size = %d", segments.size());
        // Clearing bufferFilled first makes consumers block, or drop what they polled, until the
        // producer has refilled the queue from the new segments.
        synchronized (queueLock) {
            bufferFilled = false;
        }
        this.segmentEndUs = segmentEndTime;
        synchronized (segmentLock) {
            pendingSegments = segments;
            appliedVolumes.clear();
            clipBaseVolumes.clear();
            // File volumes for labels that no longer appear in any new segment are dropped here,
            // so stale labels cannot resurface later.
            pruneFileVolumes(segments);
        }
        // Wakes a producer parked on playbackLock so it picks up the new list on its next pass.
        synchronized (playbackLock) {
            playbackLock.notify();
        }
    }

    public void start() {
        logDebug("start");
        if (playbackThread == null) {
            playbackThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Audio priority lowers the chance that the renderer runs dry while this
                    // thread mixes.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                    // The finally block releases the renderer, detaches the listener and clears
                    // the cache whether runPlayback returns normally or throws.
                    try {
                        runPlayback();
                    } catch (Throwable maybeError) {
                        ErrorHandler.handleThrowable(maybeError);
                    } finally {
                        if (audioRenderer != null) {
                            audioRenderer.release();
                            audioRenderer = null;
                        }
                        mediaSink.removeListener(sinkListener);
                        mediaSink.clearAll();
                    }
                }
            }, TAG);
            logDebug("start: Thread.start...");
            playbackThread.start();
        }
    }

    public void stopPlayback() {
        if (audioRenderer == null) return;
        logDebug("stopPlayback");
        audioRenderer.stop();
    }

    public void pausePlayback() {
        if (audioRenderer == null) return;
        logDebug("pausePlayback");
        audioRenderer.pause();
    }

    public void createAudioRenderer() {
        audioRenderer = new AudioRenderer(new AudioBufferProvider());
    }

    /**
     * Starting and then pausing leaves the renderer prepared but silent; the producer stays parked
     * on playbackLock until startPlayback makes it play.
     */
    public void startRenderer() {
        if (audioRenderer != null) {
            playbackStarted = true;
            audioRenderer.start();
            audioRenderer.pause();
        }
    }

    /**
     * The renderer is set playing before the producer is woken, so the producer's check for
     * playing state (3) passes when it resumes.
     */
    public void startPlayback() {
        if (audioRenderer == null) {
            logError("startPlayback: mAudioRenderer == null");
            return;
        }
        if (isEndOfStream2()) {
            logError("startPlayback: isEndOfStream()");
            return;
        }
        logDebug("startPlayback");
        audioRenderer.play();
        synchronized (playbackLock) {
            playbackLock.notify();
        }
    }

    public void notifyPlaybackLock() {
        synchronized (playbackLock) {
            playbackLock.notify();
        }
    }

    /**
     * The listener is removed first so that no further samples are stored into cut processors
     * while the loop winds down. Both monitors are notified so that a producer waiting on a full
     * queue and one parked on playbackLock both see stopRequested.
     */
    public void stop() {
        logDebug("stop");
        initialSinkListener();
        stopRequested = true;
        playbackThread = null;
        synchronized (queueLock) {
            queueLock.notify();
        }
        synchronized (playbackLock) {
            playbackLock.notify();
        }
        logDebug("stop End");
    }

    public void setRendererFlag(boolean enabled) {
        if (audioRenderer != null) {
            audioRenderer.setFlag(enabled);
        }
    }

    /**
     * Both seek fields are written under seekLock. seekTargetUs is consumed by the producer, while
     * seekPositionUs is kept for resetAudioRenderer. The queueLock notify lets a producer blocked
     * on a full queue notice the seek and start again; the playbackLock notify wakes a paused
     * producer.
     */
    public void seekTo(long seekTimeUs) {
        logDebug("seekTo: %d", seekTimeUs);
        synchronized (seekLock) {
            seekTargetUs = seekTimeUs;
            seekPositionUs = seekTimeUs;
        }
        synchronized (queueLock) {
            queueLock.notify();
        }
        synchronized (playbackLock) {
            playbackLock.notify();
        }
        logDebug("seekTo: %d END", seekTimeUs);
    }

    /**
     * Reads under seekLock so the position is not sampled in the middle of seekTo's update;
     * returns 0 while there is no renderer.
     */
    public long getPlaybackTimeUs() {
        synchronized (seekLock) {
            if (audioRenderer == null) return 0L;
            return audioRenderer.getPosition();
        }
    }

    public boolean isEndOfStream2() {
        synchronized (queueLock) {
            return endOfStream;
        }
    }

    /**
     * Fills each cut's resample buffer with exactly one chunk of output-format audio. Here
     * isEndOfStream on the resample buffer means that the chunk is complete, not that the media
     * has ended.
     */
    public final void prepareFixedBuffers(ArrayList cuts) {
        if (cuts.size() == 0) {
            logError("prepareFixedBuffer currAudioCutDataList==0");
            return;
        }
        logTrace("prepareFixedBuffer: trackCount: %d", cuts.size());
        for (int i = 0; i < cuts.size(); i++) {
            AudioCutProcessor cut = (AudioCutProcessor) cuts.get(i);
            AudioBuffer resampledBuf = cut.getResampleBuffer();
            AudioBuffer sampleBuf = cut.getBuffer();
            // A cut without sample data gets a fresh chunk-sized buffer marked decode-only and
            // complete, so the mixer still receives one chunk for its input.
            if (cut.getSampleData() == null) {
                resampledBuf = new AudioBuffer(bytesPerChunk);
                resampledBuf.isDecodeOnly = true;
                resampledBuf.isEndOfStream = true;
                cut.setResampleBuffer(resampledBuf);
            } else {
                // A cut that has sample data but no buffer is skipped, and its resample buffer is
                // left as it was.
                if (sampleBuf == null) continue;
                logTrace("prepareFixedBuffer: track %d, sample time %d~%d, remaining size %d", i, cut.getStartTimeUs(), cut.getEndTimeUs(), sampleBuf.remaining());
                resampledBuf.isEndOfStream = false;
                while (!resampledBuf.isEndOfStream) {
                    int sampleRemaining = sampleBuf.remaining();
                    int resampledRemaining = resampledBuf.remaining();
                    if (sampleRemaining < 0 || resampledRemaining < 0) {
                        logError("Index of buffer is out of bounds.");
                    }
                    // Worked example with a 5292-byte chunk: if 4000 bytes remain in the cut
                    // buffer, all 4000 are copied and the next sample is decoded and resampled. If
                    // the next buffer then holds 4096 bytes, only the missing 1292 are copied and
                    // the cut buffer advances by 1292. The chunk is then full, and 2804 bytes are
                    // left for the next chunk.
                    boolean fullRead = resampledRemaining >= sampleRemaining;
                    if (fullRead) {
                        if (sampleRemaining > 0) {
                            resampledBuf.appendFrom(sampleBuf, sampleRemaining);
                            sampleBuf.setPosition(0);
                        }
                    } else if (sampleRemaining > 0) {
                        resampledBuf.appendFrom(sampleBuf, resampledRemaining);
                        sampleBuf.advance(resampledRemaining);
                    }
                    if (fullRead) {
                        // Passing -1 reads the next sample without seeking.
                        MediaSample.ByteSample nextSample = readMediaSample(cut, -1L);
                        if (nextSample != null && nextSample.bytes != null && !nextSample.isEndOfStream()) {
                            cut.doAudioResampleWithEase();
                        } else {
                            // No more data for this cut: pad with silence
                            resampledBuf.fill((byte) 0x00);
                            // Once the cut runs out of samples, its sample data and buffer are
                            // nulled, so later chunks take the silent branch above.
                            resampledBuf.isDecodeOnly = true;
                            cut.setSampleData(null);
                            cut.setBuffer(null);
                            logTrace("Set EOS for cut %s", cut.getCut());
                        }
                    }
                    // Rewinding the full chunk to position 0 lets the mixer read it from the
                    // start.
                    if (resampledBuf.remaining() == 0) {
                        resampledBuf.isEndOfStream = true;
                        resampledBuf.setPosition(0);
                    }
                }
            }
        }
        logTrace("prepareFixedBuffer DONE");
    }

    /**
     * Binds every processor to a mixer input, sets its volume and fade windows in timeline
     * milliseconds, and positions its decoded audio at currentTimeUs. When requestFreshSample is
     * true, cuts outside their buffered range are decoded again from a seek.
     */
    public final void initCutData(long currentTimeUs, boolean requestFreshSample) {
        if (cutDataList == null || cutDataList.size() == 0) return;
        logVerbose("initAudioCutData: currPosUs: %d, isSeek %b, AudioCutDataList size: %d", currentTimeUs, requestFreshSample, cutDataList.size());
        // The mixer input count follows the list size, so input i corresponds to
        // cutDataList.get(i).
        synchronized (audioLock) {
            getMixer().setInputCount(cutDataList.size());
        }
        for (int i = 0; i < cutDataList.size(); i++) {
            AudioCutProcessor cut = (AudioCutProcessor) cutDataList.get(i);
            Cut clip = cut.getCut();
            if (clip.getMediaStart() < 0) {
                logError("initAudioCutData: getMarkInTime < 0");
            }
            // A newly created resampler is reported to computeMediaSeek through newResampler.
            boolean newResampler = false;
            if (cut.getResampler() == null) {
                cut.initResampler();
                newResampler = true;
            }
            cut.setSampleIndex(i);
            FadeSettings fadeSettings = cut.getMediaFormat();
            synchronized (audioLock) {
                // Worked example: a weight of 0.8 becomes mixer volume 80. A fade-in spanning 0 to
                // 500000 us after mapping through the cut's time warp, on a clip starting at
                // 2000000 us, becomes setFadeIn(i, 2000, 2500). A missing or empty fade becomes a
                // zero-length window at the clip's start or end.
                if (fadeSettings != null && clipVolumes.containsKey(clip)) {
                    long timelineStart = clip.getTimelineStart();
                    long timelineEnd = clip.getTimelineEnd();
                    TimeWarp timeWarp = clip.getTimingCache();
                    int weight = (int) (((Double) clipVolumes.get(clip)) * 100);
                    getMixer().setVolume(i, weight);
                    FadeRegion fadeRegion = fadeSettings.getFadeIn();
                    if (fadeRegion != null && -1 != fadeRegion.getStart() && fadeRegion.getEnd() - fadeRegion.getStart() > 0) {
                        logDebug("fade In %d~%d", fadeRegion.getStart(), fadeRegion.getEnd());
                        long fadeStartUs = timeWarp.getTimelinePosition(fadeRegion.getStart());
                        long fadeEndUs = timeWarp.getTimelinePosition(fadeRegion.getEnd());
                        getMixer().setFadeIn(i, (int) ((fadeStartUs + timelineStart) / 1000), (int) ((fadeEndUs + timelineStart) / 1000));
                    } else {
                        getMixer().setFadeIn(i, (int) (timelineStart / 1000), (int) (timelineStart / 1000));
                    }
                    fadeRegion = fadeSettings.getFadeOut();
                    if (fadeRegion != null && -1 != fadeRegion.getStart() && fadeRegion.getEnd() - fadeRegion.getStart() > 0) {
                        logDebug("fade Out %d~%d", fadeRegion.getStart(), fadeRegion.getEnd());
                        long fadeStartUs = timeWarp.getTimelinePosition(fadeRegion.getStart());
                        long fadeEndUs = timeWarp.getTimelinePosition(fadeRegion.getEnd());
                        getMixer().setFadeOut(i, (int) ((fadeStartUs + timelineStart) / 1000), (int) ((fadeEndUs + timelineStart) / 1000));
                    } else {
                        getMixer().setFadeOut(i, (int) (timelineEnd / 1000), (int) (timelineEnd / 1000));
                    }
                } else {
                    // A cut without fade settings or without an entry in clipVolumes is mixed at
                    // volume 0.
                    getMixer().setVolume(i, 0);
                }
            }
            long cutMediaTime = SeekCalculator.computeMediaSeek(cut.getCut(), currentTimeUs, newResampler, true, false);
            logVerbose("initAudioCutData: %s, isNewData %b, mediaSeek %d, range %d~%d", cut.getCut(), newResampler, cutMediaTime, cut.getStartTimeUs(), cut.getEndTimeUs());
            // Decoding is considered on a seek or when the processor reports needsReset. If the
            // media position is already inside the cut's range, only updateBufferIndex repositions
            // the buffered audio.
            boolean decodeExpected = requestFreshSample || cut.needsReset();
            if (decodeExpected && !cut.isInCut(cutMediaTime)) {
                MediaSample.ByteSample sample = readMediaSample(cut, cutMediaTime);
                if (sample != null && sample.bytes != null) {
                    // A fresh resample buffer is created on every successful seek read, so no
                    // partial chunk from before the seek is mixed.
                    cut.setResampleBuffer(new AudioBuffer(bytesPerChunk));
                    cut.setSampleData(sample);
                    if (cut.getBuffer() == null) {
                        logVerbose("initAudioCutData: recreate audio buffer for %s", cut.getCut());
                        cut.setBuffer(new AudioBuffer());
                    } else if (requestFreshSample) {
                        logVerbose("initAudioCutData: seek, update new audio buffer for %s", cut.getCut());
                        cut.setBuffer(new AudioBuffer());
                    }
                    logVerbose("initAudioCutData: cut: %s isNewData: %b mediaSeek: %d", cut.getCut(), newResampler, cutMediaTime);
                    if (cut.getBuffer() != null) {
                        cut.doAudioResampleWithEase();
                        cut.updateBufferIndex(cutMediaTime);
                    }
                } else {
                    // A failed read clears all three, so prepareFixedBuffers feeds silence for
                    // this cut.
                    cut.setSampleData(null);
                    cut.setBuffer(null);
                    cut.setResampleBuffer(null);
                }
            } else {
                logVerbose("initAudioCutData: use old sample for %s", cut.getCut());
                if (decodeExpected) {
                    cut.updateBufferIndex(cutMediaTime);
                }
            }
        }
        logVerbose("initAudioCutData DONE");
    }

    public final AudMixer getMixer() {
        if (mixer == null) {
            mixer = new AudMixer();
            // The mixer expects bits per sample, so for example a 2-byte sample size becomes 16.
            mixer.setFormat(audioConfig.sampleRate, audioConfig.channelCount, audioConfig.sampleSize * 8);
        }
        return mixer;
    }

    /**
     * Samples reach the processor only through AudioSinkListener.onCutFrameDropped, so this method
     * clears the processor's sample and then reads back whatever the listener stored. The first
     * pass seeks when seekTimeUs is not -1; later passes only ask isBufferReady. The loop ends on
     * stop, when the sink has no slot for the cut, when the sink is not ready, or when a sample
     * with bytes has arrived.
     */
    public final MediaSample.ByteSample readMediaSample(AudioCutProcessor cut, long seekTimeUs) {
        logVerbose("getMediaSample: %s, mediaSeekTo: %d", cut.getCut(), seekTimeUs);
        MediaSample.ByteSample latestSample = null;
        long remainingSeekTimeUs = seekTimeUs;
        try {
            cut.setSampleData(null);
            boolean checkNotReady = true;
            while (!stopRequested && mediaSink.hasSlot(cut.getCut())) {
                MediaSample.ByteSample sampleData;
                if (remainingSeekTimeUs != -1L) {
                    mediaSink.seekCutTime(cut.getCut(), remainingSeekTimeUs);
                } else {
                    checkNotReady = mediaSink.isBufferReady(cut.getCut());
                }
                sampleData = cut.getSampleData();
                latestSample = sampleData;
                // Setting this to -1 means the seek is issued once; retries only poll for the
                // sample.
                remainingSeekTimeUs = -1L;
                if (!checkNotReady) break;
                if (sampleData != null && sampleData.bytes != null) break;
                // Sample not delivered yet: read again without seeking
            }
        } catch (UnsupportedOperationException | UnknownError e) {
            // A failed read yields no sample
            latestSample = null;
        }
        // UnsupportedOperationException and UnknownError from the sink become a null result, which
        // callers treat as the cut having no more data.
        if (latestSample == null || latestSample.bytes == null) {
            logVerbose("getMediaSample: END: %s, seekTo %d, sample null", cut.getCut(), remainingSeekTimeUs);
        } else {
            logVerbose("getMediaSample: END: %s, seekTo %d, sample time %d, size %d, EOF %b", cut.getCut(), remainingSeekTimeUs, latestSample.bufferInfo.presentationTimeUs, latestSample.bufferInfo.size, latestSample.isEndOfStream());
        }
        return latestSample;
    }

    /**
     * Queues a chunk that does not go through the mixer; runPlayback uses it when there is no
     * segment index or no audio cut to mix.
     */
    public final void prepareNullBuffer(long presentationTimeUs) {
        logTrace("prepareNullMixedBuffer");
        AudioBuffer audioBuffer = new AudioBuffer(bytesPerChunk);
        audioBuffer.timeUs = presentationTimeUs;
        audioBuffer.flags = bufferType;
        addToMixedBuffer(audioBuffer);
        logTrace("prepareNullMixedBuffer DONE: preparedBuf.mPresentationTimeUs: %d", audioBuffer.timeUs);
    }

    public final void prepareEosBuffer(long presentationTimeUs) {
        logTrace("prepareEOSDummyMixedBuffer");
        AudioBuffer audioBuffer = new AudioBuffer();
        audioBuffer.timeUs = presentationTimeUs;
        // An empty buffer carrying the MediaCodec end-of-stream flag tells the renderer that no
        // audio follows.
        audioBuffer.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        addToMixedBuffer(audioBuffer);
        logTrace("prepareNullMixedBuffer DONE: preparedBuf.prepareEOSDummyMixedBuffer: %d", audioBuffer.timeUs);
    }

    public final void addToMixedBuffer(AudioBuffer audioBuffer) {
        synchronized (mixedBuffers) {
            logTrace("addToMixedBuffer");
            mixedBuffers.add(audioBuffer);
        }
    }

    /**
     * Each processor is reset under the queue's monitor before the queue is emptied, so queued
     * chunks and processor state are dropped together.
     */
    public final void clearMixedBuffer() {
        synchronized (mixedBuffers) {
            for (AudioCutProcessor cut : (ArrayList<AudioCutProcessor>) cutDataList) {
                cut.reset();
            }
            logTrace("clearMixedBuffer");
            mixedBuffers.clear();
        }
    }

    public final int getMixedBufferCount() {
        synchronized (mixedBuffers) {
            return mixedBuffers.size();
        }
    }

    public final AudioBuffer pollMixedBuffer() {
        synchronized (mixedBuffers) {
            logTrace("getOneMixedBuffer");
            return (AudioBuffer) mixedBuffers.poll();
        }
    }

    /**
     * Synchronized on the instance like setSegments, so a list is either taken whole or left for
     * the next pass.
     */
    public final synchronized List takePendingSegments() {
        List loaded = pendingSegments;
        pendingSegments = null;
        return loaded;
    }

    /**
     * Returns the first segment whose end time is at or after targetUs. With segment ends at 5 s
     * and 10 s, a target of 7 s gives 1. A target of 12 s matches none and gives the last index,
     * 1. A null or empty list gives -1.
     */
    public final int findSegmentIndex(List segments, long targetUs) {
        logVerbose("getAudioSegmentIndexByTime: %d", targetUs);
        if (segments != null) {
            for (int i = 0; i < segments.size(); i++) {
                if (((Segment) segments.get(i)).getEndTime() >= targetUs) {
                    return i;
                }
            }
            return segments.size() > 0 ? (targetUs >= 0L ? segments.size() - 1 : 0) : -1;
        }
        return -1;
    }

    /**
     * An out-of-range index loads nothing and returns null. With preloadOnly false the call blocks
     * in the cache manager until the segment is loaded.
     */
    public final Segment loadSegmentByIndex(List segments, int index, boolean preloadOnly) {
        if (segments != null && segments.size() > 0) {
            Segment target = null;
            logVerbose("loadSegmentByIndex: index: %d preload: %b", index, preloadOnly);
            if (index >= 0 && index < segments.size()) {
                target = (Segment) segments.get(index);
            }
            if (target != null) {
                if (preloadOnly) {
                    logVerbose("loadSegmentByIndex: preload segment: %s", target);
                    mediaSink.preloadSegmentAsync(target, null, null);
                } else {
                    logVerbose("loadSegmentByIndex: load segment: %s", target);
                    mediaSink.loadSegmentBlocking(target, null);
                }
            }
            logVerbose("loadSegmentByIndex: END index: %d preload: %b", index, preloadOnly);
            return target;
        }
        return null;
    }

    /**
     * Rebuilds the processor list for the segment, reusing matching processors and releasing those
     * that are dropped. It then takes fresh weights for the segment and reapplies any stored file
     * volume per cut label. It runs under segmentLock so updateFileVolumes cannot interleave.
     */
    public final void updateSegmentVolumes(Segment segment) {
        synchronized (segmentLock) {
            ArrayList newCutDataList = buildCutDataList(segment, cutDataList);
            removeUnusedCutData(newCutDataList, cutDataList);
            cutDataList = newCutDataList;
            clipVolumes = AudioComposerUtils.getAudioCutWeights(segment);
            appliedVolumes.clear();
            clipBaseVolumes.clear();
            for (SegmentItem effect : (List<SegmentItem>) segment.getEffects()) {
                if (!(effect instanceof SegmentCut)) continue;
                SegmentCut segmentCut = (SegmentCut) effect;
                Cut clip = segmentCut.getCut();
                if (clip == null || !(clip.getMedia() instanceof MediaAudio)) continue;
                // Segment weights are recorded only for cuts whose media is audio, matching the
                // cuts that buildCutDataList keeps.
                clipBaseVolumes.put(clip, AudioComposerUtils.getSegmentWeight(segmentCut));
            }
            for (AudioCutProcessor cutProcessor : (ArrayList<AudioCutProcessor>) cutDataList) {
                Cut clip = cutProcessor.getCut();
                String label = clip != null ? clip.getLabel() : null;
                Double effectVolume = label != null ? (Double) fileVolumes.get(label) : null;
                if (effectVolume == null) continue;
                if (clip == null) continue;

                // Worked example: a base weight of 0.6 over a base volume of 0.5 gives a scale of
                // 1.2, and a file volume of 0.5 gives a final weight of 0.6. If a segment weight
                // of 0.9 exists, it replaces the scale and the final weight is 0.45.
                Double baseWeight = (Double) clipVolumes.get(clip);
                Double segmentWeight = (Double) clipBaseVolumes.get(clip);
                FadeSettings mediaFormat = cutProcessor.getMediaFormat();
                double fadeVolume = mediaFormat != null ? mediaFormat.getBaseVolume() : 1.0;
                double scale = (baseWeight != null && fadeVolume != 0.0) ? baseWeight / fadeVolume : 1.0;
                double weight = scale;
                if (segmentWeight != null) {
                    weight = segmentWeight;
                }
                // The file factor is recorded in appliedVolumes so that updateFileVolumes can
                // later divide it out instead of compounding it.
                double finalWeight = weight * effectVolume;
                clipVolumes.put(clip, finalWeight);
                appliedVolumes.put(clip, effectVolume);
            }
        }
    }

    /**
     * Stores the label volumes and, once a segment is active, recomputes the affected weights and
     * pushes them to the mixer straight away. A null or empty map changes nothing.
     */
    public void updateFileVolumes(Map volumesByLabel) {
        if (volumesByLabel == null || volumesByLabel.isEmpty()) {
            return;
        }
        synchronized (segmentLock) {
            fileVolumes.putAll(volumesByLabel);
            // Without weights yet, the volumes are only stored; updateSegmentVolumes applies them
            // when the next segment is loaded.
            if (clipVolumes == null) {
                return;
            }
            // Changes go into a copy that replaces clipVolumes at the end, so readers never see a
            // half-updated map.
            Map updatedVolumes = new IdentityHashMap(clipVolumes);
            synchronized (audioLock) {
                for (AudioCutProcessor cutProcessor : (ArrayList<AudioCutProcessor>) cutDataList) {
                    Cut clip = cutProcessor.getCut();
                    String label = clip != null ? clip.getLabel() : null;
                    Double effectVolume = label != null ? (Double) volumesByLabel.get(label) : null;
                    if (effectVolume == null) {
                        continue;
                    }
                    if (clip == null) {
                        continue;
                    }
                    Double segmentWeight = (Double) clipBaseVolumes.get(clip);
                    Double baseWeight = (Double) clipVolumes.get(clip);
                    Double prevEffect = (Double) appliedVolumes.get(clip);
                    FadeSettings mediaFormat = cutProcessor.getMediaFormat();
                    // Worked example: a previous factor of 0.5 and a stored weight of 0.3 give a
                    // scale of 0.6; a new factor of 0.8 then gives 0.48, which the mixer receives
                    // as volume 48.
                    double baseVolume = prevEffect != null ? prevEffect : (mediaFormat != null ? mediaFormat.getBaseVolume() : 1.0);
                    double scale = (baseWeight != null && baseVolume != 0.0) ? baseWeight / baseVolume : 1.0;
                    double weight = scale;
                    if (segmentWeight != null) {
                        weight = segmentWeight;
                    }
                    double finalWeight = weight * effectVolume;
                    updatedVolumes.put(clip, finalWeight);
                    appliedVolumes.put(clip, effectVolume);
                    // Only processors already bound to a mixer input by initCutData are updated in
                    // the mixer now; the others get their volume when they are bound.
                    if (cutProcessor.getSampleIndex() >= 0) {
                        getMixer().setVolume(cutProcessor.getSampleIndex(), (int) Math.round(finalWeight * 100.0));
                    }
                }
            }
            clipVolumes = updatedVolumes;
        }
    }

    /**
     * Keeps file volumes only for labels of cuts found in the given segments; null segments, null
     * effect lists and unlabelled cuts contribute no label.
     */
    public final void pruneFileVolumes(List segments) {
        Set labels = new HashSet();
        for (Segment segment : (List<Segment>) segments) {
            if (segment == null || segment.getEffects() == null) continue;
            for (SegmentItem effect : (List<SegmentItem>) segment.getEffects()) {
                if (!(effect instanceof SegmentCut)) continue;
                Cut clip = ((SegmentCut) effect).getCut();
                if (clip == null || clip.getLabel() == null) continue;
                labels.add(clip.getLabel());
            }
        }
        fileVolumes.keySet().retainAll(labels);
    }

    /**
     * Blocks the calling thread until the cache manager reports that the release completed or
     * failed. A null segment returns at once.
     */
    public final void releaseSegment(Segment segment) {
        if (segment != null && mediaSink != null) {
            Object toReleaseLock = new Object();
            // The local lock is held from before the asynchronous request until wait() releases
            // it, so a callback on another thread cannot notify before the wait has begun.
            synchronized (toReleaseLock) {
                logVerbose("releaseSegment: segment %s", segment);
                mediaSink.releaseSegmentAsync(segment, null, new ResourceCacheManager.TaskCallback() {
                    @Override
                    public void onCompleted(ResourceCacheManager.PrepareTask task) {
                        synchronized (toReleaseLock) {
                            toReleaseLock.notify();
                        }
                    }

                    @Override
                    public void onFailed(ResourceCacheManager.PrepareTask task) {
                        synchronized (toReleaseLock) {
                            toReleaseLock.notify();
                        }
                    }
                });
                try {
                    toReleaseLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                logVerbose("releaseSegment: END, segment %s", segment);
            }
        }
    }

    /**
     * Moves the renderer to the last seek position. If it is playing (state 3), stopping and
     * playing again restarts its output from there.
     */
    public final void resetAudioRenderer() {
        audioRenderer.seek(seekPositionUs);
        // State 3: playing
        if (audioRenderer.getState() == 3) {
            logVerbose("resetAudioRenderer: stop and play");
            audioRenderer.stop();
            audioRenderer.play();
        }
    }

    /**
     * Builds one processor per non-virtual audio cut, in the segment's effect order, which becomes
     * the mixer input order. An existing processor is reused if its cut equals the clip. It is
     * also reused, and rebound to the clip, when the clip's next cut equals either that
     * processor's cut or that cut's next cut. Returns null for a null segment.
     */
    public final ArrayList buildCutDataList(Segment segment, ArrayList existingCuts) {
        if (segment == null) return null;
        logVerbose("getNewCutList");
        ArrayList updatedCuts = new ArrayList();
        for (SegmentItem effect : (List<SegmentItem>) segment.getEffects()) {
            if (effect instanceof SegmentCut) {
                Cut clip = ((SegmentCut) effect).getCut();
                MediaAsset media = clip.getMedia();
                if (clip instanceof VirtualCut || !(media instanceof MediaAudio)) continue;
                AudioCutProcessor reused = null;
                if (existingCuts != null) {
                    for (Object obj : existingCuts) {
                        AudioCutProcessor existingCut = (AudioCutProcessor) obj;
                        if (existingCut.getCut().equals(clip)) {
                            reused = existingCut;
                            break;
                        } else {
                            Cut nextCut = clip.getNextCut();
                            if (nextCut == null || !(nextCut.equals(existingCut.getCut()) || nextCut.equals(existingCut.getCut().getNextCut()))) continue;
                            existingCut.setCut(clip);
                            reused = existingCut;
                            break;
                        }
                    }
                }
                if (reused != null) {
                    logVerbose("getNewCutList, reuse for %s", clip);
                    updatedCuts.add(reused);
                } else {
                    logVerbose("getNewCutList, new for %s", clip);
                    // A processor that matches nothing is created with the next counter value.
                    updatedCuts.add(new AudioCutProcessor(clip, cutIndexCounter++));
                }
            }
        }
        logVerbose("getNewCutList DONE: size: %d", updatedCuts.size());
        return updatedCuts;
    }

    /**
     * Releases every processor of the old list that is not in the new list by equals. When the new
     * list is null or empty, nothing is released.
     */
    public final void removeUnusedCutData(ArrayList keepCuts, ArrayList existingCuts) {
        if (keepCuts == null || keepCuts.size() <= 0 || existingCuts == null) return;
        logVerbose("removeUnusedCutData");
        for (int index = 0; index < existingCuts.size(); index++) {
            AudioCutProcessor current = (AudioCutProcessor) existingCuts.get(index);
            boolean remove = true;
            for (int keepIndex = 0; keepIndex < keepCuts.size(); keepIndex++) {
                if (((AudioCutProcessor) keepCuts.get(keepIndex)).equals(current)) {
                    remove = false;
                    break;
                }
            }
            if (remove) {
                logVerbose("removeUnusedCutData: index: %d for cut %s", index, ((AudioCutProcessor) existingCuts.get(index)).getCut());
                ((AudioCutProcessor) existingCuts.get(index)).release();
            }
        }
        logVerbose("removeUnusedCutData DONE");
    }

    /**
     * Detaches the listener so the cache manager stops delivering formats and samples to this
     * object.
     */
    public final void initialSinkListener() {
        if (mediaSink == null) return;
        logDebug("initialSinkListener");
        mediaSink.removeListener(sinkListener);
    }

    // Producer loop: mixes one 30 ms chunk per pass into the mixed buffer queue
    public final void runPlayback() {
        // Loop-local state: the segment list in use, the index and segment being mixed, the
        // segment to release after a switch, and the timeline time of the next chunk.
        // nextSeekTargetUs stays non-negative from a seek until the first chunk after it, which
        // makes initCutData decode fresh samples.
        int currentSegmentIndex = -1;
        List currentSegments = null;
        Segment currentSegment = null;
        Segment previousSegment = null;
        boolean currentSegmentReady = false;
        long currentTimeUs = 0L;
        long nextSeekTargetUs = -1L;

        // Clearing before the first pass resets every processor and empties any queued chunks.
        clearMixedBuffer();
        while (!stopRequested) {
            logVerbose("doRun(%d)", currentTimeUs);
            List loadedSegments = takePendingSegments();
            // A new segment list restarts from time 0 at index 0. The old segment is kept as
            // previousSegment so it is released once the new one is loaded, and continue makes the
            // loop re-check stop and seek before loading.
            if (loadedSegments != null) {
                endOfStream = false;
                reachedEnd = false;
                bufferType = 0;
                currentSegmentIndex = 0;
                previousSegment = currentSegment;
                currentSegments = loadedSegments;
                currentTimeUs = 0L;
                currentSegmentReady = false;
                clearMixedBuffer();
                if (playbackStarted) {
                    resetAudioRenderer();
                }
                continue;
            }
            // A seek resets every queue gate and end flag, finds the segment containing the
            // target, and marks the cut data for a fresh decode. Queued chunks are then dropped
            // and the renderer is repositioned.
            if (seekTargetUs >= 0L) {
                logVerbose("doRun(%d), seeking %d", currentTimeUs, seekTargetUs);
                synchronized (seekLock) {
                    currentTimeUs = seekTargetUs;
                    seekTargetUs = -1L;
                }
                synchronized (queueLock) {
                    bufferFilled = bufferReady = false;
                    endOfStream = false;
                    reachedEnd = false;
                    bufferType = 0;
                }
                currentSegmentIndex = findSegmentIndex(currentSegments, currentTimeUs);
                previousSegment = currentSegment;
                currentSegmentReady = false;
                nextSeekTargetUs = currentTimeUs;
                clearMixedBuffer();
                if (playbackStarted) {
                    resetAudioRenderer();
                }
            }
            // The segment is loaded blocking, and its weights and cut data are prepared before any
            // chunk is mixed. The previous segment is released only after the new one is loaded,
            // and only if it differs.
            if (!currentSegmentReady) {
                currentSegment = loadSegmentByIndex(currentSegments, currentSegmentIndex, false);
                logVerbose("doRun(%d), load segment: %s", currentTimeUs, currentSegment);
                if (currentSegment != null) {
                    updateSegmentVolumes(currentSegment);
                    if (previousSegment != currentSegment) {
                        releaseSegment(previousSegment);
                    }
                    initCutData(currentTimeUs, (nextSeekTargetUs != -1L));
                }
                currentSegmentReady = true;
            }
            // While playback has ended or the renderer exists but is not playing (state 3), the
            // producer parks here until startPlayback, seekTo, setSegments or stop notifies it.
            synchronized (playbackLock) {
                if (stopRequested) {
                    continue;
                }
                // Wait after end of stream or while the renderer is not playing (state 3)
                if (reachedEnd || (audioRenderer != null && audioRenderer.getState() != 3)) {
                    try {
                        logVerbose("doRun(%d) mPlaybackLock begin wait", currentTimeUs);
                        playbackLock.wait();
                        logVerbose("doRun(%d) mPlaybackLock end wait", currentTimeUs);
                    } catch (InterruptedException e) {
                        // continue loop
                    }
                    continue;
                }
            }
            // Mixing continues up to one chunk past segmentEndUs. For example, with an end of
            // 10000000 us, a chunk at 10020000 us is still mixed, while the next one at 10050000
            // us makes the loop queue end of stream instead.
            if (reachedEnd || currentTimeUs <= segmentEndUs + 30000L) {
                // Crossing the segment's end time moves to the next index; the load branch above
                // then loads that segment on the next pass.
                if (currentSegment != null && currentTimeUs >= currentSegment.getEndTime()) {
                    logVerbose("doRun(%d), End of Segment %s", currentTimeUs, currentSegment);
                    currentSegmentIndex++;
                    previousSegment = currentSegment;
                    currentSegmentReady = false;
                    continue;
                }
                synchronized (queueLock) {
                    // At 20 queued chunks the producer waits for a consumer. After waking it
                    // restarts the pass if a seek arrived or stop was requested, so no chunk is
                    // mixed for a stale time.
                    if (getMixedBufferCount() >= 20) {
                        try {
                            logTrace("Mixed buffer queue is full... Waiting Begin");
                            queueLock.wait();
                            logTrace("Mixed buffer queue is full... Waiting End");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        synchronized (seekLock) {
                            if (seekTargetUs >= 0L) {
                                logTrace("Mixed buffer queue is full... Seeking");
                                continue;
                            }
                        }
                        if (stopRequested) {
                            continue;
                        }
                    }
                }
                // With a segment and audio cuts, each cut is first filled to one chunk and then
                // mixed; otherwise an unmixed chunk keeps the timeline advancing.
                if (currentSegmentIndex != -1 && cutDataList != null && cutDataList.size() != 0) {
                    prepareFixedBuffers(cutDataList);
                    prepareMixedBuffer(cutDataList, currentTimeUs);
                } else {
                    prepareNullBuffer(currentTimeUs);
                }
                synchronized (queueLock) {
                    // Consumers are released only once more than 10 chunks are queued, which keeps
                    // a cushion against decoding stalls.
                    if (getMixedBufferCount() > 10) {
                        bufferReady = bufferFilled = true;
                        queueLock.notify();

                        logTrace("Mixed buffer queue is filling correctly...");
                    }
                    // Time advances by exactly one chunk, 30000 us, under queueLock.
                    currentTimeUs += 30000L;
                }
                logVerbose("doRun(%d), End", currentTimeUs);
                // After the first chunk following a seek, later segment loads no longer force
                // fresh decoding.
                nextSeekTargetUs = -1L;
            } else {
                logVerbose("doRun(%d), Signal End of Stream", currentTimeUs);
                // Both segments are released before the end-of-stream chunk is queued. Setting
                // reachedEnd parks the loop on playbackLock until a seek or new segments reset it.
                releaseSegment(previousSegment);
                releaseSegment(currentSegment);
                reachedEnd = true;

                prepareEosBuffer(currentTimeUs);
                // The gates are forced open so consumers receive the end-of-stream chunk even if
                // fewer than 10 chunks are queued.
                synchronized (queueLock) {
                    bufferReady = bufferFilled = true;
                    queueLock.notify();

                    logTrace("Deliver EOS Dummy Mixed Buffer...");
                }
            }
        }
        // On stop, the segments still held are released and any pending list is discarded.
        releaseSegment(currentSegment);
        releaseSegment(previousSegment);
        synchronized (segmentLock) {
            pendingSegments = null;
        }
        logVerbose("doRun DONE");
    }

    /**
     * Feeds each cut's prepared chunk into its mixer input and collects the mix into a new
     * chunk-sized buffer. The time is passed in milliseconds, the unit initCutData used for fade
     * windows; for example, 2530000 us becomes 2530 ms.
     */
    public final void prepareMixedBuffer(ArrayList cuts, long presentationTimeUs) {
        if (cuts.isEmpty()) {
            logError("prepareMixedBuffer currAudioCutDataList==0");
            return;
        }
        AudioBuffer audioBuffer = new AudioBuffer(bytesPerChunk);
        logTrace("prepareMixedBuffer: Time %d, trackCount: %d", presentationTimeUs, cuts.size());
        synchronized (audioLock) {
            for (int i = 0; i < cuts.size(); i++) {
                AudioCutProcessor cut = (AudioCutProcessor) cuts.get(i);
                logTrace("  AudioCutData for %s", cut.getCut());
                logTrace("     Sample time %d ~ %d, buffer remaining size %d", cut.getStartTimeUs(), cut.getEndTimeUs(), cut.getBuffer() != null ? cut.getBuffer().remaining() : -1);
                AudioBuffer resampledBuf = cut.getResampleBuffer();
                // A cut without a resample buffer is not fed to the mixer for this chunk.
                if (resampledBuf != null) {
                    getMixer().input(cut.getSampleIndex(), resampledBuf.getBuffer(), samplesPerChunk, (int) (presentationTimeUs / 1000));
                    logTrace("AudioMixer, input %d, sample count %d (buffer size %d)", cut.getSampleIndex(), samplesPerChunk, resampledBuf.getCapacity());
                }
            }
            // All inputs are fed and the output is read under audioLock, so a volume change from
            // updateFileVolumes cannot fall between them.
            int mixedSamples = getMixer().output(audioBuffer.getBuffer());
            logTrace("AudioMixer, output, sample count %d", mixedSamples);
        }
        audioBuffer.timeUs = presentationTimeUs;
        audioBuffer.flags = bufferType;
        addToMixedBuffer(audioBuffer);
        logTrace("prepareMixedBuffer DONE: preparedBuf.mPresentationTimeUs: %d", audioBuffer.timeUs);
    }

    /**
     * Blocking pull for consumers other than the renderer. It waits until bufferFilled, returns
     * null if stop was requested while it waited, and notifies the producer when fewer than 20
     * chunks remain.
     */
    public AudioBuffer getAudioBuffer() {
        logTrace("getAudioBuffer");
        AudioBuffer returnBuf;
        synchronized (queueLock) {
            // An empty queue closes the gate again, so this consumer waits until the producer
            // refills past 10 chunks or queues end of stream.
            if (getMixedBufferCount() == 0) {
                bufferFilled = false;
            }
            while (!bufferFilled) {
                try {
                    queueLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (stopRequested) return null;
            }
            returnBuf = pollMixedBuffer();
            if (getMixedBufferCount() < 20) {
                queueLock.notify();
            }
        }
        logTrace("getAudioBuffer DONE");
        return returnBuf;
    }

    public class AudioSinkListener implements ResourceCacheManager.ResourceListener {

        /**
         * Reacts only to audio formats. It finds the processor whose cut is the same object as
         * clip and configures its resampler from the decoder's rate, channel count and sample
         * width. A bit-width of 16, for example, gives 2 bytes; if no bit-width is given, the
         * output sample size is used.
         */
        @Override
        public boolean onCutFormat(Cut clip, OesFrameHandler frameHandler, MediaFormat mediaFormat) {
            if (mediaFormat == null || !mediaFormat.getString("mime").contains("audio")) {
                return false;
            }
            AudioCutProcessor resolvedCut = null;
            Iterator iterator = cutDataList.iterator();
            while (iterator.hasNext()) {
                AudioCutProcessor candidate = (AudioCutProcessor) iterator.next();
                if (clip == candidate.getCut()) {
                    resolvedCut = candidate;
                    break;
                }
            }
            if (resolvedCut == null) {
                logVerbose("onOutputFormatChanged, no target found for %s", clip);
                return false;
            }
            logVerbose("onOutputFormatChanged, %s", mediaFormat);
            int sampleRate = mediaFormat.getInteger("sample-rate");
            int channels = mediaFormat.getInteger("channel-count");
            int bytesPerSample = mediaFormat.containsKey("bit-width") ? mediaFormat.getInteger("bit-width") / 8 : audioConfig.sampleSize;
            logVerbose("onOutputFormatChanged, for cut %s, SampleRate %d, ChannelCount %d, SampleSize %d", clip, sampleRate, channels, bytesPerSample);
            resolvedCut.setInputFormat(sampleRate, channels, bytesPerSample);
            resolvedCut.setOutputFormat(audioConfig);
            return true;
        }

        /**
         * Delivered frames and dropped frames are handled the same way, so both reach the cut
         * processor.
         */
        @Override
        public boolean onCutFrame(Cut clip, OesFrameHandler frameHandler, MediaSample sample, FrameResult result) {
            return onCutFrameDropped(clip, frameHandler, sample);
        }

        @Override
        public boolean onCutReady(Cut clip, OesFrameHandler frameHandler) {
            return false;
        }

        /**
         * Stores a byte sample into the processor whose cut is the same object as clip. This is
         * how readMediaSample receives its samples. An unmatched cut or a non-byte sample is
         * refused with false.
         */
        @Override
        public boolean onCutFrameDropped(Cut clip, OesFrameHandler frameHandler, MediaSample sample) {
            AudioCutProcessor matchedCut = null;
            Iterator iterator = cutDataList.iterator();
            while (iterator.hasNext()) {
                AudioCutProcessor candidate = (AudioCutProcessor) iterator.next();
                if (clip == candidate.getCut()) {
                    matchedCut = candidate;
                    break;
                }
            }
            if (matchedCut == null || !(sample instanceof MediaSample.ByteSample)) {
                MediaCodec.BufferInfo bufferInfo = sample.bufferInfo;
                if (bufferInfo == null) {
                    logVerbose("onSampleRead but sample.info was null");
                    return false;
                }
                logVerbose("onSampleRead %d, no target found for %s", bufferInfo.presentationTimeUs, clip);
                return false;
            }
            logVerbose("onSampleRead %d, for %s", sample.bufferInfo.presentationTimeUs, matchedCut.getCut());
            matchedCut.setSampleData((MediaSample.ByteSample) sample);
            return true;
        }

        /**
         * Audio output ignores images.
         */
        @Override
        public boolean onCutBitmap(Cut clip, OesFrameHandler frameHandler, Bitmap image, int width, int height, FrameResult result) {
            return false;
        }
    }

    /**
     * Renderer-side source of chunks, built by createAudioRenderer.
     */
    public class AudioBufferProvider implements BufferProvider {

        /**
         * Marks that the renderer has consumed the end of stream; startPlayback will not play
         * while this stays set.
         */
        @Override
        public void onEndOfStream() {
            logDebug("End Of Stream");
            endOfStream = true;
        }

        /**
         * Waits until bufferReady or stop, then takes one chunk. If bufferFilled was cleared in
         * the meantime, for example by setSegments, the polled chunk is dropped and null is
         * returned. The final notify wakes a producer waiting on a full queue.
         */
        @Override
        public AudioBuffer nextBuffer() {
            logTrace("onGetBuffer");
            AudioBuffer returnBuf = null;
            synchronized (queueLock) {
                if (getMixedBufferCount() == 0) {
                    bufferReady = false;
                }
                while (!bufferReady && !stopRequested) {
                    logTrace("onGetBuffer... waiting... mWaterLevel == false");
                    try {
                        queueLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The poll uses the queue's own monitor; queueLock is not held here, so the producer
            // can be woken without waiting for it.
            returnBuf = pollMixedBuffer();
            synchronized (queueLock) {
                if (!bufferFilled) {
                    returnBuf = null;
                }
                queueLock.notify();
            }
            logTrace("onGetBuffer DONE");
            return returnBuf;
        }
    }
}
