package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the Dart side of an engine's channels: sends method calls as Dart would and decodes the replies, keeps what
 * the platform sends toward Dart, and runs the main looper until a condition holds.
 */
public final class DartSide {
    /** What a "not implemented" (empty) reply decodes to, unless {@link #notImplementedAs} says otherwise. */
    public static final Object NOT_IMPLEMENTED = new Object() {
        @Override
        public String toString() {
            return "NOT_IMPLEMENTED";
        }
    };
    /** As {@link #notImplementedAs} value: an empty reply counts as none, so the call keeps waiting. */
    public static final Object NO_REPLY = new Object();

    public final FlutterEngine engine;
    /** Messages the platform sent toward Dart, once {@link #collect} is on: {channel, encoded message}. */
    public final List<Object[]> toDart = new CopyOnWriteArrayList<>();
    /** The messages of {@link #toDart} that are envelopes (event channel events), decoded. */
    public final List<Object> events = new CopyOnWriteArrayList<>();
    private long timeoutMs = 10_000;
    private boolean throwErrors = true;
    private Object notImplemented = NOT_IMPLEMENTED;

    public DartSide(FlutterEngine engine) {
        this.engine = engine;
    }

    /** A new engine holding plugins, collecting what they send toward Dart. */
    public DartSide(FlutterPlugin... plugins) {
        this(new FlutterEngine(RuntimeEnvironment.getApplication()));
        collect();
        for (FlutterPlugin plugin : plugins) engine.getPlugins().add(plugin);
    }

    /** Answers every platform→Dart message with an empty reply and keeps it in toDart (and events). */
    public DartSide collect() {
        engine.getDartExecutor().setDartSide((channel, message, reply) -> {
            toDart.add(new Object[]{channel, message});
            try {
                events.add(StandardMethodCodec.INSTANCE.decodeEnvelope(message.duplicate()));
            } catch (RuntimeException notAnEnvelope) {
                // a method call toward Dart: only in toDart
            }
            reply.reply(null);
        });
        return this;
    }

    /** How long {@link #call} runs the main looper for a reply (default 10 s); negative: not at all. */
    public DartSide timeout(long ms) {
        timeoutMs = ms;
        return this;
    }

    /** {@link #call} returns an error envelope as its FlutterException instead of throwing it. */
    public DartSide errorsAsValues() {
        throwErrors = false;
        return this;
    }

    /** What {@link #call} returns for a "not implemented" reply ({@link #NO_REPLY}: keep waiting). */
    public DartSide notImplementedAs(Object value) {
        notImplemented = value;
        return this;
    }

    /** Sends a method call as Dart would and returns the decoded reply; fails when none comes in time. */
    public Object call(String channel, String method, Object args) {
        return call(channel, encode(method, args), StandardMethodCodec.INSTANCE::decodeEnvelope);
    }

    /** As call, for a message in another codec (pigeon's): decode reads the reply. */
    public Object call(String channel, ByteBuffer message, Function<ByteBuffer, Object> decode) {
        AtomicReference<Object> reply = new AtomicReference<>(NO_REPLY);
        send(channel, message, decode, reply::set);
        if (!idleUntil(() -> reply.get() != NO_REPLY, timeoutMs)) throw new AssertionError("no reply on " + channel);
        Object value = reply.get();
        if (throwErrors && value instanceof RuntimeException) throw (RuntimeException) value;
        return value;
    }

    /** Sends a method call without waiting; onReply (may be null) gets the decoded reply, an error as its exception. */
    public void send(String channel, String method, Object args, Consumer<Object> onReply) {
        send(channel, encode(method, args), StandardMethodCodec.INSTANCE::decodeEnvelope, onReply);
    }

    /** As send, for a message in another codec (pigeon's): decode reads the reply. */
    public void send(String channel, ByteBuffer message, Function<ByteBuffer, Object> decode, Consumer<Object> onReply) {
        engine.getDartExecutor().dispatchFromDart(channel, message, onReply == null ? null : r -> {
            Object value = decode(r, decode);
            if (value != NO_REPLY) onReply.accept(value);
        });
    }

    private static ByteBuffer encode(String method, Object args) {
        return StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, args));
    }

    private Object decode(ByteBuffer reply, Function<ByteBuffer, Object> decode) {
        if (reply == null || reply.remaining() == 0) return notImplemented;
        try {
            return decode.apply(reply);
        } catch (RuntimeException e) {
            return e;
        }
    }

    /** Runs main-looper tasks until done holds or ms pass (at least once unless done or ms < 0); returns done. */
    public static boolean idleUntil(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (ms < 0) return false;
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }

    /** idleUntil for up to 30 s, failing when done never holds. */
    public static void waitFor(BooleanSupplier done) {
        if (!idleUntil(done, 30_000)) throw new AssertionError("timed out");
    }
}
