// Stand-in for the Flutter embedding (io.flutter): named channel carrying method calls over a BinaryMessenger.
package io.flutter.plugin.common;

import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class MethodChannel {
    private static final String TAG = "MethodChannel";

    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;

    public MethodChannel(@NonNull BinaryMessenger messenger, @NonNull String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE);
    }

    public MethodChannel(@NonNull BinaryMessenger messenger, @NonNull String name, @NonNull MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    @NonNull
    public String getName() {
        return name;
    }

    public void invokeMethod(@NonNull String method, @Nullable Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /** Sends the call to Dart; callback gets success/error, or notImplemented when Dart has no handler. */
    public void invokeMethod(@NonNull String method, @Nullable Object arguments, @Nullable Result callback) {
        ByteBuffer message = codec.encodeMethodCall(new MethodCall(method, arguments));
        messenger.send(name, message, callback == null ? null : reply -> {
            if (reply == null) {
                callback.notImplemented();
                return;
            }
            try {
                callback.success(codec.decodeEnvelope(reply));
            } catch (FlutterException e) {
                callback.error(e.code, e.getMessage(), e.details);
            } catch (RuntimeException e) {
                Log.e(TAG, "Failed to handle method call result on " + name, e);
            }
        });
    }

    public void setMethodCallHandler(@Nullable MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call;
            // The Flutter embedding decodes the call outside any try, so a corrupt call escapes to
            // the messenger. This stub catches the failure and replies with an "error" envelope
            // carrying the exception's message.
            try {
                call = codec.decodeMethodCall(message);
            } catch (RuntimeException e) {
                Log.e(TAG, "Failed to decode method call on " + name, e);
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
                return;
            }
            AtomicBoolean done = new AtomicBoolean();
            Result result = new Result() {
                @Override
                public void success(@Nullable Object value) {
                    once();
                    reply.reply(codec.encodeSuccessEnvelope(value));
                }

                @Override
                public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                    once();
                    reply.reply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                }

                @Override
                public void notImplemented() {
                    once();
                    reply.reply(null);
                }

                private void once() {
                    if (done.getAndSet(true)) throw new IllegalStateException("Reply already submitted");
                }
            };
            try {
                handler.onMethodCall(call, result);
            } catch (RuntimeException e) {
                Log.e(TAG, "Failed to handle method call " + call.method + " on " + name, e);
                // The embedding sends this error envelope even when the handler had already
                // replied, but this stub sends it only while no reply has gone out yet.
                if (!done.get()) {
                    StringWriter trace = new StringWriter();
                    e.printStackTrace(new PrintWriter(trace));
                    done.set(true);
                    reply.reply(codec.encodeErrorEnvelopeWithStacktrace("error", e.getMessage(), null, trace.toString()));
                }
            }
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(@NonNull MethodCall call, @NonNull Result result);
    }

    public interface Result {
        void success(@Nullable Object result);

        void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails);

        void notImplemented();
    }
}
