/*
 * Bridges Flutter to a FaceMeHelper recognizer: onMethodCall dispatches each Dart call by name to
 * recognizer queries, clip replacement, face selection, or starting and cancelling recognition.
 * Recognition progress is pushed over a separate event channel through the sink held between
 * onListen and onCancel. The startRecognize reply is sent from the completion callback, not when
 * the call returns. A host attached through attachHost supplies clip lookup and crop size and
 * receives face tracks when selections change; while no host is attached, those null-safe calls do
 * nothing. Most branches key on a clip uuid and reply with null or an empty value when it is
 * missing.
 */
package app.facerecognize

import android.graphics.Bitmap
import android.net.Uri
import android.util.Size
import app.facerecog.ClipFaceData
import app.facerecog.RecognizedData
import app.layer2.FaceRecognizeHost
import app.log.Logger
import app.log.UriConverter
import com.google.gson.Gson
import facetrack.FaceSpan
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.ByteArrayOutputStream
import kotlin.math.floor

class FaceRecognizePlugin : FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler {
  private var methodChannel: MethodChannel? = null
  private var eventChannel: EventChannel? = null
  private var eventSink: EventChannel.EventSink? = null

  private var hostPlugin: FaceRecognizeHost? = null
  /**
   * Keeps per-uuid face results across calls, so later query branches read what startRecognize and
   * setFaceData stored.
   */
  private val recognizer = FaceMeHelper()

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    // Progress sent while no listener is subscribed is dropped, because every send goes through
    // this nullable sink.
    this.eventSink = events
  }

  override fun onCancel(arguments: Any?) {
    this.eventSink = null
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // The channel names must match the ones the Dart side opens, or its calls and progress stream
    // never arrive.
    methodChannel = MethodChannel(binding.binaryMessenger, "plugins.ycvbeauty/video_recognize")
    methodChannel?.setMethodCallHandler(this)

    eventChannel = EventChannel(binding.binaryMessenger, "plugins.ycvbeauty/recognize_progress")
    eventChannel?.setStreamHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clearing the handlers stops the engine from calling into this instance after it has
    // detached.
    eventChannel?.setStreamHandler(null)
    eventChannel = null

    methodChannel?.setMethodCallHandler(null)
    methodChannel = null
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "setFaceMeModelPath" -> {
        // The plain cast throws on a non-string argument; only a null argument reaches the error
        // reply below.
        val modelPath = call.arguments as String?
        if (modelPath != null) {
          recognizer.updateStoragePath(modelPath)
          return result.success(true)
        }

        result.error(
            "invalid_argument", "Model path is null", null)
      }
      "startRecognize" -> return handleStartRecognize(call, result)
      "faceData" -> {
        val uuid = call.argument<Any?>("uuid") as? String

        if (uuid == null) {
          // A missing uuid is answered with an empty string rather than an error.
          return result.success("")
        }

        val timestamps = recognizer.getTimestamps(uuid)
        // The timestamps go back to Dart as a JSON string, not as a channel map.
        result.success(Gson().toJson(timestamps))
      }
      "faceImages" -> {
        val uuid = call.argument<Any?>("uuid") as? String

        if (uuid == null) {
          return result.success(emptyMap<String, ByteArray>())
        }

        val faces = recognizer.getFaceBoxes(uuid)
        // Each bitmap is encoded as PNG, so the reply maps each key to PNG bytes. Closing the
        // ByteArrayOutputStream does not clear it, so toByteArray still works after use.
        val pairs = faces.map { (key, bitmap) ->
          val stream = ByteArrayOutputStream()
          stream.use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
          }
          return@map key to stream.toByteArray()
        }
        return result.success(pairs.toMap())
      }

      "exclusivityData" -> {
        val uuid = call.argument<Any?>("uuid") as? String

        if (uuid != null) {
          val faceIndex = recognizer.getFaceIndex(uuid)
          result.success(faceIndex)
        } else {
          result.success(null)
        }
      }
      "timelineData" -> {
        val uuid = call.argument<Any?>("uuid") as? String
        if (uuid != null) {
          val bounds = recognizer.getFaceBounds(uuid)
          result.success(bounds)
        } else {
          result.success(null)
        }
      }
      "recognizedImage" -> {
        // TODO: No implementation yet.
        return result.success(null)
      }
      "setFaceData" -> {
        val uuid = call.argument<Any?>("uuid") as? String
        val faceIDs = call.argument<Any?>("faceIDs") as? List<Any> ?: emptyList()
        val faceData = call.argument<Any?>("faceData") as? String

        if (uuid == null) {
          return result.success(null)
        }

        // The old clip is removed first, so this call replaces the stored data for the uuid
        // instead of merging with it.
        recognizer.removeClip(uuid)

        val clip = ClipFaceData()
        clip.uuid = uuid
        clip.selectedFaces = faceIDs
        clip.recognizedData = faceData
            ?.let {
              // A null or JSON-null faceData string yields an empty list, so the clip then holds
              // no recognized data.
              Gson().fromJson(it, FaceDataListType().type) as List<Map<String, Any>>?
            }
            .orEmpty()
            .map(RecognizedData.Companion::fromMap)
            .toMutableList()
        recognizer.putClip(uuid, clip)

        // Unlike selectFaces, this path always asks the host to update the frame.
        applyFaceData(uuid, faceIDs, updateFrame = true)
        result.success(null)
      }
      "selectFaces" -> return handleSelectFaces(call, result)
      "cancelRecognize" -> {
        recognizer.cancel()
        result.success(null)
      }
      else -> return result.notImplemented()
    }
  }

  private fun applyFaceData(
      uuid: String,
      faceIDs: List<Any>,
      updateFrame: Boolean,
  ) {
    // The selection is stored before the spans are read and sent to the host; without a host, only
    // the selection is stored.
    recognizer.setSelectedFaces(uuid, faceIDs)
    hostPlugin?.applyFaceTracks(uuid, getFaceMap(uuid), updateFrame)
  }

  @Suppress("UNCHECKED_CAST")
  private fun handleStartRecognize(call: MethodCall, result: Result) {
    // A non-list value is rejected here; the element count is checked further down.
    val outputSizeArr = call.argument<Any?>("outputSize") as? List<Any>
    val outputSize = (outputSizeArr ?: return result.error(
        "invalid_argument", "Output size is invalid: $outputSizeArr", null))

    val threshold = (call.argument<Any?>("threshold") as? Number)?.toFloat()

    val uuid = call.argument<Any?>("uuid") as? String
    val clip = hostPlugin?.findClip(uuid)
    // A video clip's source takes priority over an image clip's source.
    val mediaUri = clip?.videoClip?.source ?: clip?.imageClip?.source

    if (mediaUri == null) {
      result.error(
          "invalid_argument", "Media uri on uuid: '$uuid' is null", null)
      return
    }

    if (outputSize.size != 2) {
      result.error(
          "invalid_argument", "Output size is invalid: $outputSize", null)
      return
    }

    val sourcePath = UriConverter.getFilePath(
        Uri.parse(mediaUri))
    val uuidOfMedia = uuid ?: clip?.uuid ?: ""

    // Clip times are scaled by 1E6 for the microsecond parameters, for example 2.5 becomes
    // 2,500,000.
    val start = clip?.videoClip?.start ?: clip?.start ?: 0.0
    val dur = clip?.videoClip?.duration ?: clip?.duration ?: 0.0

    try {
      // If UriConverter returns null, the !! throws inside this try, so the failure comes back as
      // startRecognize_failed. A non-number size element fails the same way.
      recognizer.processMedia(
          sourcePath!!,
          startTimeUs = start * 1E+6,
          endTimeUs = dur * 1E+6,
          outputSize = Size(
              evenFloor((outputSize[0] as Number).toDouble().toFloat()),
              evenFloor((outputSize[1] as Number).toDouble().toFloat())
          ),
          videoSize = hostPlugin?.cropFor(uuid ?: ""),
          uuidOfMedia,
          threshold ?: 0.5f,
          onProgress = { progress ->
            if (progress < 1.0) {
              eventSink?.success(progress)
            }
          },
          onCompleted = { data, cancelled ->
            // NOTE: Let UI know progress as completion.
            eventSink?.success(1.0)

            if (cancelled) {
              // A cancelled run releases the recognizer before replying "cancelled".
              recognizer.release()
              result.success("cancelled")
            } else {
              result.success("completed")
            }
          }
      )
    } catch (e: Exception) {
      Logger.error(
          "VideoRecognizePlugin",
          "startRecognize failed: ${e.localizedMessage}",
          e
      )
      // -1 on the progress stream tells the UI the run failed.
      eventSink?.success(-1)
      result.error("startRecognize_failed", "startRecognize failed: ${e.localizedMessage}", null)
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun handleSelectFaces(call: MethodCall, result: Result) {
    val uuid = call.argument<Any?>("uuid") as? String
    val faceIDs = call.argument<Any?>("faceIDs") as? List<Any>
    val isUpdateFrame = call.argument<Any?>("updateFrame") as? Boolean

    if (uuid == null || faceIDs == null || isUpdateFrame == null) {
      result.error(
          "invalid_argument",
          "Arguments are invalid: uuid = $uuid, facesIds: $faceIDs, isUpdateFrame: $isUpdateFrame",
          null)
      return
    }

    applyFaceData(uuid, faceIDs, isUpdateFrame)
    result.success(null)
  }

  private fun getFaceMap(uuid: String): Map<Long, FaceSpan> {
    return recognizer.getFaceSpans(uuid)
  }

  // Rounds down to the nearest even number.
  private fun evenFloor(value: Float): Int {
    // For example, 721.9 gives floor(360.95) = 360, so 720; 7 gives 6; and -3 gives floor(-1.5) =
    // -2, so -4.
    return (floor(value / 2.0f) * 2).toInt()
  }

  fun attachHost(plugin: FaceRecognizeHost) {
    // Clip lookup, crop sizing and track delivery all go through this reference.
    this.hostPlugin = plugin
  }

  fun detachHost() {
    this.hostPlugin = null
  }

  companion object
}
