package app.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Plays the Dart side: sends method calls on a channel of an engine holding the plugin, reads replies. */
public final class ChannelHarness {
    static final Object NO_REPLY = new Object();

    public final FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
    /** Messages the platform sent to Dart: {channel, encoded message}. */
    public final List<Object[]> toDart = new CopyOnWriteArrayList<>();

    public ChannelHarness(FlutterPlugin plugin) {
        engine.getDartExecutor().setDartSide((channel, message, reply) -> {
            toDart.add(new Object[]{channel, message});
            reply.reply(null);
        });
        engine.getPlugins().add(plugin);
    }

    /** The success value, a FlutterException for an error envelope, null for "not implemented". */
    public Object call(String channel, String method, Object args) {
        AtomicReference<Object> result = new AtomicReference<>(NO_REPLY);
        send(channel, method, args, result);
        waitFor(() -> result.get() != NO_REPLY);
        return result.get();
    }

    public void send(String channel, String method, Object args, AtomicReference<Object> result) {
        ByteBuffer message = StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, args));
        engine.getDartExecutor().dispatchFromDart(channel, message, reply -> {
            Object value;
            if (reply == null) {
                value = null;
            } else {
                try {
                    value = StandardMethodCodec.INSTANCE.decodeEnvelope(reply);
                } catch (FlutterException e) {
                    value = e;
                }
            }
            result.set(value);
        });
    }

    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
