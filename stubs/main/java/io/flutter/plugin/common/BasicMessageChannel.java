// Stand-in for the Flutter embedding (io.flutter): named channel of plain messages encoded by a MessageCodec.
package io.flutter.plugin.common;

import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class BasicMessageChannel<T> {
    private static final String TAG = "BasicMessageChannel";

    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;

    /**
     * There is no overload taking a task queue, so handlers cannot be moved off the delivering
     * thread as the real class allows.
     */
    public BasicMessageChannel(@NonNull BinaryMessenger messenger, @NonNull String name, @NonNull MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void send(@Nullable T message) {
        send(message, null);
    }

    /** Sends to Dart; callback gets the decoded reply (null when Dart has no handler). */
    public void send(@Nullable T message, @Nullable Reply<T> callback) {
        messenger.send(name, codec.encodeMessage(message), callback == null ? null : reply -> {
            try {
                callback.reply(codec.decodeMessage(reply));
            } catch (RuntimeException e) {
                Log.e(TAG, "Failed to handle message reply on " + name, e);
            }
        });
    }

    public void setMessageHandler(@Nullable MessageHandler<T> handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            try {
                handler.onMessage(codec.decodeMessage(message), value -> reply.reply(codec.encodeMessage(value)));
            } catch (RuntimeException e) {
                Log.e(TAG, "Failed to handle message on " + name, e);
                reply.reply(null);
            }
        });
    }

    public interface MessageHandler<T> {
        void onMessage(@Nullable T message, @NonNull Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(@Nullable T reply);
    }
}
