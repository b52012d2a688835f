/*
 * Lets callers poll an asynchronous MediaCodec like the synchronous API. Callbacks on a dedicated
 * handler thread store free input indexes, copied output infos, format changes and errors under
 * one lock, then wake any waiters. The dequeue calls block on that lock until something arrives,
 * the timeout passes, or a flush or release bumps the generation.
 */
package app.playback;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayDeque;

/**
 * Runs a preview decoder in asynchronous mode and gives CodecWrapper the blocking
 * dequeue/queue calls of the synchronous API over it: free input indexes and finished outputs
 * wait in queues filled by the codec's callbacks on their own thread.
 */
public class PreviewDecoder {

    /**
     * One finished output, holding its buffer index and its own copy of the info, waiting for
     * dequeueOutput.
     */
    private static final class Output {
        final int index;
        final MediaCodec.BufferInfo info;

        Output(int index, MediaCodec.BufferInfo info) {
            this.index = index;
            this.info = info;
        }
    }

    private final Object lock = new Object();
    private final ArrayDeque<Integer> inputs = new ArrayDeque<>();
    private final ArrayDeque<Output> outputs = new ArrayDeque<>();
    private final HandlerThread thread = new HandlerThread("PreviewDecoder");
    private MediaFormat outputFormat;
    /**
     * Set by a format change and cleared by the next dequeueOutput, so each change is reported
     * once, ahead of any queued outputs.
     */
    private boolean formatPending;
    /**
     * Bumped by flush and release. A waiter that sees it change stops waiting and reports no
     * index.
     */
    private int generation;
    /**
     * Never cleared once set, so every later wait on an empty queue rethrows it on the polling
     * thread.
     */
    private MediaCodec.CodecException error;

    public PreviewDecoder() {
        thread.start();
    }

    /** Must run before the codec is configured. */
    public void attachCodec(MediaCodec codec) {
        codec.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec c, int index) {
                synchronized (lock) {
                    inputs.add(index);
                    lock.notifyAll();
                }
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec c, int index, MediaCodec.BufferInfo info) {
                // The info is copied so the queued entry does not share the object passed to the
                // callback.
                MediaCodec.BufferInfo copy = new MediaCodec.BufferInfo();
                copy.set(info.offset, info.size, info.presentationTimeUs, info.flags);
                synchronized (lock) {
                    outputs.add(new Output(index, copy));
                    lock.notifyAll();
                }
            }

            @Override
            public void onError(MediaCodec c, MediaCodec.CodecException e) {
                synchronized (lock) {
                    error = e;
                    lock.notifyAll();
                }
            }

            @Override
            public void onOutputFormatChanged(MediaCodec c, MediaFormat format) {
                synchronized (lock) {
                    outputFormat = format;
                    formatPending = true;
                    lock.notifyAll();
                }
            }
        }, new Handler(thread.getLooper()));
    }

    /** A free input index, or INFO_TRY_AGAIN_LATER (-1) after timeoutUs (negative waits on). */
    public int dequeueInputIndex(long timeoutUs) {
        synchronized (lock) {
            if (!await(timeoutUs, true)) return MediaCodec.INFO_TRY_AGAIN_LATER;
            // Never null here: await returns true only when inputs is non-empty, and the lock is
            // held throughout.
            return inputs.poll();
        }
    }

    public void queueInput(MediaCodec codec, int index, int size, long presentationTimeUs, int flags) {
        codec.queueInputBuffer(index, 0, size, presentationTimeUs, flags);
    }

    /** The next output index with its info, INFO_OUTPUT_FORMAT_CHANGED once per new format, or INFO_TRY_AGAIN_LATER. */
    public int dequeueOutput(MediaCodec.BufferInfo info, long timeoutUs) {
        synchronized (lock) {
            if (!await(timeoutUs, false)) return MediaCodec.INFO_TRY_AGAIN_LATER;
            if (formatPending) {
                formatPending = false;
                return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
            }
            Output out = outputs.poll();
            info.set(out.info.offset, out.info.size, out.info.presentationTimeUs, out.info.flags);
            return out.index;
        }
    }

    public MediaFormat getOutputFormat() {
        synchronized (lock) {
            return outputFormat;
        }
    }

    /** A dropped output goes back to the codec unrendered. */
    public void releaseOutput(MediaCodec codec, int index) {
        codec.releaseOutputBuffer(index, false);
    }

    /** Flushing hands every index back to the codec; an asynchronous codec must then be started again. */
    public void flush(MediaCodec codec) {
        // Indexes queued before the flush are dropped between codec.flush and the restart.
        codec.flush();
        synchronized (lock) {
            inputs.clear();
            outputs.clear();
            formatPending = false;
            generation++;
        }
        codec.start();
    }

    public void release() {
        synchronized (lock) {
            inputs.clear();
            outputs.clear();
            generation++;
            // Wakes blocked callers. Seeing the new generation, they return INFO_TRY_AGAIN_LATER.
            lock.notifyAll();
        }
        thread.quitSafely();
    }

    private boolean await(long timeoutUs, boolean input) {
        // Example: timeoutUs 10_000 sets the deadline 10 ms ahead, and after each wakeup only the
        // time left is waited.
        long deadline = System.nanoTime() + timeoutUs * 1000L;
        int gen = generation;
        while (input ? inputs.isEmpty() : (outputs.isEmpty() && !formatPending)) {
            if (error != null) throw error;
            if (gen != generation) return false;
            long waitMs = (deadline - System.nanoTime()) / 1_000_000L;
            if (timeoutUs >= 0 && waitMs <= 0) return false;
            try {
                // wait(0) means no timeout, so a finite wait is kept at 1 ms or more. A negative
                // timeout waits until a callback or release notifies.
                lock.wait(timeoutUs < 0 ? 0 : Math.max(1L, waitMs));
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports no index.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
