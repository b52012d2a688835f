// Stand-in for the Flutter embedding (io.flutter): byte-level messaging between the platform and "Dart".
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.nio.ByteBuffer;

public interface BinaryMessenger {
    /** Sends a message to the Dart side with no reply expected. */
    void send(@NonNull String channel, @Nullable ByteBuffer message);

    /** Sends a message to the Dart side; callback receives the reply (null when Dart has no handler). */
    void send(@NonNull String channel, @Nullable ByteBuffer message, @Nullable BinaryReply callback);

    /** Registers (or with null, removes) the platform handler for messages Dart sends on channel. */
    void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler);

    interface BinaryReply {
        void reply(@Nullable ByteBuffer reply);
    }

    interface BinaryMessageHandler {
        void onMessage(@Nullable ByteBuffer message, @NonNull BinaryReply reply);
    }
}
