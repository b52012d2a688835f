// Stand-in for the Flutter embedding (io.flutter): event stream channel. Dart sends "listen"/"cancel" method
// calls; the platform pushes success/error envelopes (and null for end of stream) on the same channel name.
package io.flutter.plugin.common;

import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class EventChannel {
    private static final String TAG = "EventChannel";

    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;

    public EventChannel(@NonNull BinaryMessenger messenger, @NonNull String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE);
    }

    /**
     * As with the other channels here, there is no task queue overload, so stream requests run on
     * whichever thread delivers them.
     */
    public EventChannel(@NonNull BinaryMessenger messenger, @NonNull String name, @NonNull MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void setStreamHandler(@Nullable StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        AtomicReference<Sink> active = new AtomicReference<>();
        messenger.setMessageHandler(name, (message, reply) -> {
            MethodCall call = codec.decodeMethodCall(message);
            if ("listen".equals(call.method)) {
                Sink sink = new Sink(active);
                Sink old = active.getAndSet(sink);
                if (old != null) {
                    try {
                        handler.onCancel(null);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Failed to close existing event stream on " + name, e);
                    }
                }
                try {
                    handler.onListen(call.arguments, sink);
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } catch (RuntimeException e) {
                    active.compareAndSet(sink, null);
                    Log.e(TAG, "Failed to open event stream on " + name, e);
                    reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
                }
            } else if ("cancel".equals(call.method)) {
                Sink old = active.getAndSet(null);
                if (old == null) {
                    reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
                    return;
                }
                try {
                    handler.onCancel(call.arguments);
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } catch (RuntimeException e) {
                    Log.e(TAG, "Failed to close event stream on " + name, e);
                    reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
                }
            } else {
                reply.reply(null);
            }
        });
    }

    /** Sink bound to one "listen"; it goes quiet once cancelled, replaced or ended. */
    private final class Sink implements EventSink {
        private final AtomicReference<Sink> active;
        private final AtomicBoolean ended = new AtomicBoolean();

        Sink(AtomicReference<Sink> active) {
            this.active = active;
        }

        private boolean live() {
            return !ended.get() && active.get() == this;
        }

        @Override
        public void success(@Nullable Object event) {
            if (live()) messenger.send(name, codec.encodeSuccessEnvelope(event));
        }

        @Override
        public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
            if (live()) messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
        }

        @Override
        public void endOfStream() {
            if (ended.getAndSet(true) || active.get() != this) return;
            messenger.send(name, null);
        }
    }

    public interface StreamHandler {
        void onListen(@Nullable Object arguments, EventSink events);

        void onCancel(@Nullable Object arguments);
    }

    public interface EventSink {
        void success(@Nullable Object event);

        void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails);

        void endOfStream();
    }
}
