// Stand-in for the Flutter embedding (io.flutter): the engine's BinaryMessenger. With no Dart VM here, the
// "Dart side" is whoever sets a DartSide (console or test): platform->Dart messages go to it, and it delivers
// Dart->platform messages through dispatchFromDart.
package io.flutter.embedding.engine.dart;

import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    /** Receives every message the platform sends toward Dart; reply (at most once, any thread) answers it. */
    public interface DartSide {
        void onMessage(@NonNull String channel, @Nullable ByteBuffer message, @NonNull BinaryReply reply);
    }

    private final ConcurrentHashMap<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartSide dartSide;

    public void setDartSide(@Nullable DartSide dartSide) {
        this.dartSide = dartSide;
    }

    @Nullable
    public DartSide getDartSide() {
        return dartSide;
    }

    @NonNull
    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(@NonNull String channel, @Nullable ByteBuffer message) {
        send(channel, message, null);
    }

    @Override
    public void send(@NonNull String channel, @Nullable ByteBuffer message, @Nullable BinaryReply callback) {
        BinaryReply reply = once(channel, callback);
        DartSide side = dartSide;
        if (side == null) {
            reply.reply(null); // no Dart listener: like a channel Dart never registered
            return;
        }
        side.onMessage(channel, copy(message), reply);
    }

    @Override
    public void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /**
     * Delivers a message from "Dart" to the platform handler of channel, on the calling thread. The reply
     * (null for an unknown channel or a failing handler) may come later and from another thread.
     */
    public void dispatchFromDart(@NonNull String channel, @Nullable ByteBuffer message, @Nullable BinaryReply reply) {
        BinaryReply once = once(channel, reply);
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            once.reply(null);
            return;
        }
        try {
            handler.onMessage(copy(message), once);
        } catch (Exception e) {
            Log.e(TAG, "Uncaught exception in binary message listener on " + channel, e);
            try {
                once.reply(null);
            } catch (IllegalStateException ignored) {
                // the handler had already replied
            }
        }
    }

    public boolean hasMessageHandler(@NonNull String channel) {
        return handlers.containsKey(channel);
    }

    /** Channels with a platform handler, sorted. */
    @NonNull
    public Set<String> getRegisteredChannels() {
        return new TreeSet<>(handlers.keySet());
    }

    public void clearMessageHandlers() {
        handlers.clear();
    }

    private static BinaryReply once(String channel, @Nullable BinaryReply target) {
        AtomicBoolean done = new AtomicBoolean();
        return reply -> {
            if (done.getAndSet(true)) throw new IllegalStateException("Reply already submitted on " + channel);
            if (target != null) target.reply(copy(reply));
        };
    }

    /**
     * Fresh direct buffer at position 0 holding the message bytes: [position, limit) of a buffer whose
     * position is 0, or [0, position) of one whose position was advanced by writing (Flutter's convention).
     */
    @Nullable
    static ByteBuffer copy(@Nullable ByteBuffer message) {
        if (message == null) return null;
        ByteBuffer src = message.duplicate();
        if (src.position() != 0) src.flip();
        ByteBuffer out = ByteBuffer.allocateDirect(src.remaining()).order(ByteOrder.LITTLE_ENDIAN);
        out.put(src);
        out.flip();
        return out;
    }
}
