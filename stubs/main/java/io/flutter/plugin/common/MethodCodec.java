// Stand-in for the Flutter embedding (io.flutter): encodes method calls and result envelopes.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.nio.ByteBuffer;

public interface MethodCodec {
    @NonNull
    ByteBuffer encodeMethodCall(@NonNull MethodCall methodCall);

    @NonNull
    MethodCall decodeMethodCall(@NonNull ByteBuffer methodCall);

    @NonNull
    ByteBuffer encodeSuccessEnvelope(@Nullable Object result);

    @NonNull
    ByteBuffer encodeErrorEnvelope(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails);

    @NonNull
    ByteBuffer encodeErrorEnvelopeWithStacktrace(@NonNull String errorCode, @Nullable String errorMessage,
            @Nullable Object errorDetails, @Nullable String errorStacktrace);

    /** Returns the success value or throws {@link FlutterException} for an error envelope. */
    @Nullable
    Object decodeEnvelope(@NonNull ByteBuffer envelope);
}
