package pf.flutter.utils

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer

/** What a reply to a method Dart's side has no handler for decodes to. */
object NotImplemented

/**
 * Sends a method call on channel as Dart would, runs the main looper until the reply comes and
 * decodes its envelope (an error envelope throws FlutterException).
 */
fun callFromDart(engine: FlutterEngine, channel: String, method: String, args: Any? = null): Any? {
    var reply: ByteBuffer? = null
    var replied = false
    engine.dartExecutor.dispatchFromDart(
        channel,
        StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall(method, args)),
    ) { reply = it; replied = true }
    val deadline = System.currentTimeMillis() + 10_000
    while (!replied && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (!replied) Thread.sleep(5)
    }
    check(replied) { "no reply to $method on $channel" }
    val envelope = reply ?: return NotImplemented
    envelope.rewind()
    return if (envelope.remaining() == 0) NotImplemented else StandardMethodCodec.INSTANCE.decodeEnvelope(envelope)
}
