// Stand-in for the method handler of the record plugin's Android side (the pub package "record", which
// no Maven registry serves): the calls its Dart side makes on com.llfbandit.record/messages, each naming
// a recorder by "recorderId". Each recorder records through AudioRecorder and sends its state
// (0 pause, 1 record, 2 stop) on com.llfbandit.record/events/<recorderId>.
package recorder

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import permission.PermissionHandler
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps one AudioRecorder per recorderId: "create" disposes and replaces any recorder under that
 * id, other calls except "hasPermission" need an existing recorder and report exceptions as
 * "record" errors, and dispose() closes all of them. Calls such as "cancel", "isPaused" and
 * "getAmplitude" get notImplemented in this stub, unlike the plugin, which handles them.
 */
class RecordHandler(
    private val permissionHandler: PermissionHandler,
    private val messenger: BinaryMessenger,
    private val context: Context,
) : MethodChannel.MethodCallHandler {
    private val recorders = ConcurrentHashMap<String, AudioRecorder>()

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val recorderId = call.argument<String>("recorderId")
        if (recorderId == null) {
            result.error("record", "Call missing mandatory parameter recorderId.", null)
            return
        }
        when (call.method) {
            "create" -> {
                recorders.remove(recorderId)?.dispose()
                val events = EventChannel(messenger, "com.llfbandit.record/events/$recorderId")
                recorders[recorderId] = AudioRecorder(context, events)
                result.success(null)
            }
            "hasPermission" -> permissionHandler.hasPermission(context) { result.success(it) }
            else -> {
                val recorder = recorders[recorderId]
                if (recorder == null) {
                    result.error("record", "Recorder has not yet been created or has already been disposed.", null)
                    return
                }
                try {
                    handle(recorderId, recorder, call, result)
                } catch (e: Exception) {
                    result.error("record", e.message, e.toString())
                }
            }
        }
    }

    private fun handle(recorderId: String, recorder: AudioRecorder, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "start" -> {
                val path = call.argument<String>("path")
                    ?: throw IllegalArgumentException("Call missing mandatory parameter path.")
                recorder.start(
                    path,
                    call.argument<String>("encoder") ?: "aacLc",
                    call.argument<Int>("bitRate") ?: 128000,
                    call.argument<Int>("sampleRate") ?: 44100,
                    call.argument<Int>("numChannels") ?: 2,
                )
                result.success(null)
            }
            "stop" -> result.success(recorder.stop())
            "pause" -> {
                recorder.pause()
                result.success(null)
            }
            "resume" -> {
                recorder.resume()
                result.success(null)
            }
            "isRecording" -> result.success(recorder.isRecording)
            "dispose" -> {
                recorders.remove(recorderId)
                recorder.dispose()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    fun dispose() {
        recorders.values.forEach { it.dispose() }
        recorders.clear()
    }
}
