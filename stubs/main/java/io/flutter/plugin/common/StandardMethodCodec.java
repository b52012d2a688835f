// Stand-in for the Flutter embedding (io.flutter): method calls and envelopes over a StandardMessageCodec.
// Call = [method, arguments]; success envelope = 0, value; error envelope = 1, code, message, details[, stacktrace].
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public final class StandardMethodCodec implements MethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec(StandardMessageCodec.INSTANCE);

    private final StandardMessageCodec messageCodec;

    public StandardMethodCodec(@NonNull StandardMessageCodec messageCodec) {
        this.messageCodec = messageCodec;
    }

    @NonNull
    @Override
    public ByteBuffer encodeMethodCall(@NonNull MethodCall methodCall) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        messageCodec.writeValue(stream, methodCall.method);
        messageCodec.writeValue(stream, methodCall.arguments);
        return StandardMessageCodec.toBuffer(stream);
    }

    @NonNull
    @Override
    public MethodCall decodeMethodCall(@NonNull ByteBuffer methodCall) {
        methodCall.order(StandardMessageCodec.ORDER);
        Object method = messageCodec.readValue(methodCall);
        Object arguments = messageCodec.readValue(methodCall);
        if (method instanceof String && !methodCall.hasRemaining()) {
            return new MethodCall((String) method, arguments);
        }
        throw new IllegalArgumentException("Method call corrupted");
    }

    @NonNull
    @Override
    public ByteBuffer encodeSuccessEnvelope(@Nullable Object result) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(0);
        messageCodec.writeValue(stream, result);
        return StandardMessageCodec.toBuffer(stream);
    }

    @NonNull
    @Override
    public ByteBuffer encodeErrorEnvelope(@NonNull String errorCode, @Nullable String errorMessage,
            @Nullable Object errorDetails) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(1);
        messageCodec.writeValue(stream, errorCode);
        messageCodec.writeValue(stream, errorMessage);
        // For a Throwable given as details, the embedding writes its full printed stack trace, but
        // this stub writes only String.valueOf, which is the class name and message.
        messageCodec.writeValue(stream, errorDetails instanceof Throwable
                ? String.valueOf(errorDetails) : errorDetails);
        return StandardMessageCodec.toBuffer(stream);
    }

    @NonNull
    @Override
    public ByteBuffer encodeErrorEnvelopeWithStacktrace(@NonNull String errorCode, @Nullable String errorMessage,
            @Nullable Object errorDetails, @Nullable String errorStacktrace) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(1);
        messageCodec.writeValue(stream, errorCode);
        messageCodec.writeValue(stream, errorMessage);
        messageCodec.writeValue(stream, errorDetails instanceof Throwable
                ? String.valueOf(errorDetails) : errorDetails);
        messageCodec.writeValue(stream, errorStacktrace);
        return StandardMessageCodec.toBuffer(stream);
    }

    @Nullable
    @Override
    public Object decodeEnvelope(@NonNull ByteBuffer envelope) {
        envelope.order(StandardMessageCodec.ORDER);
        if (!envelope.hasRemaining()) throw new IllegalArgumentException("Envelope corrupted");
        byte flag = envelope.get();
        if (flag == 0) {
            Object result = messageCodec.readValue(envelope);
            if (!envelope.hasRemaining()) return result;
        } else if (flag == 1) {
            Object code = messageCodec.readValue(envelope);
            Object message = messageCodec.readValue(envelope);
            Object details = messageCodec.readValue(envelope);
            if (envelope.hasRemaining()) messageCodec.readValue(envelope); // optional stacktrace
            if (code instanceof String && (message == null || message instanceof String)
                    && !envelope.hasRemaining()) {
                throw new FlutterException((String) code, (String) message, details);
            }
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }
}
