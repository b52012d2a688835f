/*
 * Runs video export on a dedicated HandlerThread that is created along with the pipeline. produce
 * packs the settings into ProduceParams and, through the executor, sends a start message.
 * produceAsync sends a stop message carrying a CountDownLatch and passes what the executor reports
 * back to the caller on the main thread. MessageHandler runs start, stop and teardown one at a
 * time on that thread, while ProducerListener relays engine progress, completion and errors to a
 * ProducerCallback on the main thread. pendingUri names the output of the running export, so that
 * a stop or an error can delete it.
 */
package app.pipeline;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import app.audio.FrameCrop;
import app.context.AppContextHolder;
import hook.FrameHook;
import app.layer.MovieEditor;
import app.media3.ErrorHandler;
import media.FilterPipeline;
import policy.DefaultSlotPolicy;
import preview.PreviewSize;
import app.render.EditingManager;
import app.media.timeline.Movie;
import transition.TransitionEffect;
import app.log.UriConverter;

import java.io.File;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

public class ProductionPipeline extends BasePipeline {
    public static final String TAG = "w";
    /**
     * Set on the producer thread at start, cleared by the completion callback and read by
     * deleteOutputFile; null means there is nothing to delete.
     */
    public Uri pendingUri = null;
    /**
     * Built during construction, after the engine, so the producer thread is already running
     * before any method is called. The final handler and its thread are not replaced after
     * quitLooper, so messages sent after that are dropped.
     */
    public final Handler handler = createHandler();
    public final PlanDiagnostics executor = new PlanDiagnostics();

    /**
     * Message code 0 starts an export, 1 stops it and deletes the output, and 2 tears down the
     * engine and the thread; any other code returns false.
     */
    public class MessageHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            // After release only the latch is opened, so a waiting produceAsync still completes.
            if (released) {
                if (message.obj instanceof CountDownLatch) {
                    executor.countDownLatch(((CountDownLatch) message.obj));
                }
                return false;
            }
            try {
                switch (message.what) {
                    case 0:
                        onStartProduction((ProduceParams) message.obj);
                        break;
                    case 1:
                        onStopProduction();
                        break;
                    case 2:
                        stopProduction();
                        break;
                    default:
                        return false;
                }
                return true;
            } catch (RuntimeException | Error e2) {
                executor.recordError(e2);
                quitLooper();
                throw e2;
            } finally {
                // Any latch carried by a handled message is counted down here, whether the message
                // succeeded, failed or had an unknown code.
                if (message.obj instanceof CountDownLatch) {
                    executor.countDownLatch(((CountDownLatch) message.obj));
                }
            }
        }
    }

    /**
     * The thread is started before its looper is taken, because getLooper returns null for a
     * thread that has not started.
     */
    public final Handler createHandler() {
        HandlerThread thread = new HandlerThread("ProducerHandler");
        thread.start();
        return new Handler(thread.getLooper(), new MessageHandler());
    }

    public void setAudioFormat(EditingManager.EngineCallback callback) {
        engine.setEngineCallback(callback);
    }

    public void setDataSource(boolean external, String source, Map map) {
        engine.sendEvent(external, source, map);
    }

    public ProductionPipeline() {
        super(EditingManager.Mode.PRODUCTION);
    }

    public void setRenderTarget(PreviewSize size) {
        engine.setFrameClock(size);
    }

    public void setAudioConfig(FrameHook audioConfig) {
        engine.setFrameHook(audioConfig);
    }

    public void postRunnable(Runnable runnable) {
        engine.postRunnable(runnable);
    }

    /**
     * Passes the engine's current playing state along with the effect.
     */
    public void setRecorder(TransitionEffect recorder) {
        engine.setTransitionEffect(recorder, engine.isPlaying());
    }

    public void postTask(Runnable task) {
        engine.setRenderTarget(task);
    }

    public static final class ProduceParams {

        public final MovieEditor movieEditor;
        public final DefaultSlotPolicy slotPolicy;
        public final int width;
        public final int height;
        public final PreviewSize previewSize;
        public final boolean frameCallbackEnabled;
        public final boolean useGpu;
        public final Uri outputUri;
        public final FilterPipeline filterPipeline;
        public final ProducerCallback callback;
        public final boolean buildResult;
        public final FrameCrop frameCallback;

        public ProduceParams(MovieEditor movieEditor, DefaultSlotPolicy slotPolicy, int width, int height, PreviewSize previewSize,
                boolean frameCallbackEnabled, boolean useGpu, Uri outputUri, FilterPipeline filterPipeline,
                ProducerCallback callback, boolean buildResult, FrameCrop frameCallback) {
            this.movieEditor = movieEditor;
            this.slotPolicy = slotPolicy;
            this.width = width;
            this.height = height;
            this.previewSize = previewSize;
            this.frameCallbackEnabled = frameCallbackEnabled;
            this.useGpu = useGpu;
            this.outputUri = outputUri;
            this.filterPipeline = filterPipeline;
            this.callback = callback;
            this.buildResult = buildResult;
            this.frameCallback = frameCallback;
        }
    }

    public interface ProducerCallback {
        void onComplete();

        void onError(ErrorHandler.MediaError errorCode);

        void onProgress(int progress);

        void onPrepared();

        void onReady();
    }

    /**
     * Every engine event is posted to the main thread, and progress from both the preparing and
     * the producing phase goes to onProgress.
     */
    public class ProducerListener implements
            EditingManager.PreparedListener,
            EditingManager.ProgressListener,
            EditingManager.ProductionCompleteListener,
            EditingManager.RenderListener {
        /**
         * Set by the first error so that later errors are ignored; a new listener is built for
         * each start, which resets it.
         */
        public boolean muted = false;
        public ProducerCallback callback;

        /**
         * A null callback is rejected with IllegalArgumentException, because every event later
         * dereferences it.
         */
        public ProducerListener(ProducerCallback callback) {
            if (callback != null) {
                this.callback = callback;
                return;
            }
            throw new IllegalArgumentException();
        }

        private void runOnMain(final ProducerCallback callback, final int progress) {
            AppContextHolder.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(progress);
                }
            });
        }

        @Override
        public boolean onProgress(EditingManager manager, Movie source, int progress) {
            runOnMain(callback, progress);
            return false;
        }

        @Override
        public void onProductionComplete(EditingManager manager, Movie source) {
            // Cleared before completion is reported, so a later stop does not delete the finished
            // output.
            pendingUri = null;
            AppContextHolder.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onComplete();
                }
            });
        }

        @Override
        public boolean onPreparing(EditingManager manager, Movie source, int progress) {
            runOnMain(callback, progress);
            return false;
        }

        /**
         * Handles only the first error: it stops production, deletes the partial output while
         * pendingUri still names it, and then reports the error on the main thread.
         */
        @Override
        public boolean onFrame(EditingManager manager, final ErrorHandler.MediaError mediaError) {
            if (muted) return false;
            muted = true;
            engine.stopProductionIfRunning();
            deleteOutputFile();
            AppContextHolder.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(mediaError);
                }
            });
            return false;
        }

        @Override
        public void onReady() {
            AppContextHolder.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onReady();
                }
            });
        }

        @Override
        public void onPrepared(EditingManager manager, Movie source) {
            AppContextHolder.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onPrepared();
                }
            });
        }
    }

    /**
     * Returns at once. The send is handed to executor.post, and the export itself runs later on
     * the producer thread when message 0 is handled.
     */
    public void produce(
            MovieEditor source,
            DefaultSlotPolicy slotPolicy,
            int videoWidth,
            int videoHeight,
            PreviewSize previewSize,
            boolean enableCallback,
            boolean useOpenGl,
            Uri outputUri,
            FilterPipeline filterPipeline,
            ProducerCallback callback,
            boolean buildResult,
            FrameCrop frameCallback) {
        final ProduceParams params = new ProduceParams(
                source,
                slotPolicy,
                videoWidth,
                videoHeight,
                previewSize,
                enableCallback,
                useOpenGl,
                outputUri,
                filterPipeline,
                callback,
                buildResult,
                frameCallback);
        executor.post(new Runnable() {
            @Override
            public void run() {
                sendProduction(params);
            }
        });
    }

    /**
     * If creating the latch throws, the error goes to callback on the main thread and nothing
     * waits. Otherwise the latch goes to executor.awaitLatch, and whatever it reports is posted to
     * callback on the main thread.
     */
    public void produceAsync(final Consumer<Throwable> callback) {
        CountDownLatch latch;
        try {
            latch = createLatch();
        } catch (RuntimeException | Error e) {
            AppContextHolder.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    acceptError(callback, e);
                }
            });
            return;
        }
        executor.awaitLatch(latch, new Consumer<Throwable>() {
            @Override
            public void accept(final Throwable input) {
                postError(callback, input);
            }
        });
    }

    /**
     * executor.withLatch supplies the latch and hands it to sendLatch, which queues the stop
     * message carrying it.
     */
    public final CountDownLatch createLatch() {
        return executor.withLatch(latch -> sendLatch(latch));
    }

    public static void acceptError(Consumer<Throwable> consumer, Throwable error) {
        consumer.accept(error);
    }

    public static void acceptErrorLater(Consumer<Throwable> consumer, Throwable error) {
        consumer.accept(error);
    }

    /**
     * Defers the consumer call to the main thread.
     */
    public static void postError(final Consumer<Throwable> consumer, final Throwable error) {
        AppContextHolder.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                acceptErrorLater(consumer, error);
            }
        });
    }

    /**
     * Removes queued start messages first, so a production that has not begun never starts after a
     * stop. Returns false once the looper has quit.
     */
    public final boolean sendLatch(CountDownLatch latch) {
        handler.removeMessages(0);
        return handler.sendMessage(handler.obtainMessage(1, latch));
    }

    public final void sendProduction(ProduceParams params) {
        handler.sendMessage(handler.obtainMessage(0, params));
    }

    /**
     * Drops every queued message for this handler, then ends the producer thread's loop once the
     * current message finishes.
     */
    public final void quitLooper() {
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quitSafely();
    }

    /**
     * Finishes the export and then deletes whatever pendingUri still names; after a completed
     * export it is null, so nothing is deleted.
     */
    public final void onStopProduction() {
        engine.finishProduction();
        deleteOutputFile();
    }

    /**
     * Registers a new ProducerListener for prepared, completion, error and progress events before
     * starting. Looping is on only when the frame callback is off, and the frame callback is
     * passed only when it is enabled, otherwise null. The canvas takes the preview size, while the
     * engine gets the slot policy's size and offset plus the requested output width and height.
     * pendingUri is set before startProduction, so an error raised during start can delete the
     * output.
     */
    public final void onStartProduction(ProduceParams params) {
        Log.d(TAG, "onStartProduction start");
        ProducerListener producerListener = new ProducerListener(params.callback);
        engine.setPreparedListener(producerListener);
        engine.setProductionCompleteListener(producerListener);
        engine.registerFrameListener(producerListener);
        engine.setProgressListener(producerListener);
        engine.setLoopEnabled(params.frameCallbackEnabled == false);
        params.movieEditor.setCanvasSize(params.previewSize.width, params.previewSize.height);
        this.pendingUri = params.outputUri;
        Log.d(TAG, "onStartProduction startProduction");
        FrameCrop callback = null;
        if (params.frameCallbackEnabled) {
            callback = params.frameCallback;
        }
        engine.startProduction(
                params.movieEditor.buildExportFor(params.buildResult),
                params.slotPolicy.getWidth(),
                params.slotPolicy.getHeight(),
                params.width,
                params.height,
                params.slotPolicy.getSlotX(),
                params.slotPolicy.getSlotY(),
                params.outputUri,
                params.useGpu,
                params.filterPipeline,
                callback);
        Log.d(TAG, "onStartProduction startProduction end");
    }

    /**
     * Marks the pipeline released and detaches listeners first, so messages still queued only open
     * their latches; it then finishes the export and deletes the output. Failures are recorded and
     * rethrown, and in every case the looper is quit and executor.finish runs.
     */
    public final void stopProduction() {
        try {
            super.release();
            onStopProduction();
        } catch (RuntimeException | Error e) {
            executor.recordError(e);
            throw e;
        } finally {
            try {
                quitLooper();
            } catch (RuntimeException | Error e) {
                executor.recordError(e);
                throw e;
            } finally {
                executor.finish();
            }
        }
    }

    /**
     * content URIs are deleted through the ContentResolver, and any failure there is only logged.
     * Other URIs are converted to a path by UriConverter, and an existing file is deleted with the
     * outcome logged. A failed delete does not throw, and pendingUri is left as it is.
     */
    public final void deleteOutputFile() {
        if (pendingUri == null) return;
        if (pendingUri.toString().startsWith("content://")) {
            try {
                AppContextHolder.getContext().getContentResolver().delete(pendingUri, null, null);
                return;
            } catch (Throwable e) {
                android.util.Log.e(TAG, "ContentResolver delete failed", e);
                return;
            }
        }
        String path = UriConverter.toPath(pendingUri);
        if (path == null) return;
        File file = new File(path);
        if (file.exists()) {
            Object[] logParams = new Object[2];
            logParams[0] = path;
            logParams[1] = pendingUri;
            android.util.Log.d(TAG, String.format("cancel, delete generate file: %s, from (%s)", logParams));
            try {
                Object[] objArr;
                if (file.delete()) {
                    objArr = new Object[]{path, pendingUri};
                    android.util.Log.d(TAG, String.format("delete generate file: %s, from (%s), Success!", objArr));
                } else {
                    objArr = new Object[]{path, pendingUri};
                    android.util.Log.d(TAG, String.format("delete generate file: %s, from (%s), Fail!!", objArr));
                }
            } catch (Exception e2) {
                Object[] objArr2 = new Object[]{path, pendingUri, e2.toString()};
                android.util.Log.d(TAG, String.format("delete generate file: %s, from (%s), Exception (%s)", objArr2));
            }
        }
    }
}
