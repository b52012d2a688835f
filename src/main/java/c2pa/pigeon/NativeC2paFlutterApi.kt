/*
 * Pushes events from Kotlin to the Dart side: progress, completion of original-media, read and
 * sign operations, and failures. Each send method builds a channel name from a fixed prefix, the
 * event name and an optional suffix. It then opens a BasicMessageChannel with the shared codec and
 * sends its argument wrapped in a one-element list. The reply becomes a Result for the callback: a
 * list with more than one element is read as an error, any other list as success, and a non-list
 * reply as a channel error.
 */
package c2pa.pigeon

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

@Suppress("UNCHECKED_CAST")
class NativeC2paFlutterApi(private val binaryMessenger: BinaryMessenger, private val messageChannelSuffix: String = "") {
  companion object {
    /**
     * Lazy, so a single C2paMessageCodec is created on first use and shared by every instance of
     * this class.
     */
    val codec: MessageCodec<Any?> by lazy {
      C2paMessageCodec()
    }
  }
  fun sendProgress(progressArg: Progress, callback: (Result<Unit>) -> Unit) {
    // With suffix "abc" the name ends in ".onProgress.abc". An empty suffix leaves the base name
    // unchanged, so different suffixes give separate channels.
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.pf_flutter_c2pa.NativeC2paFlutterApi.onProgress$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    // The argument is sent as a list even though there is only one value.
    channel.send(listOf(progressArg)) {
      if (it is List<*>) {
        // In an error reply, entries 0, 1 and 2 are read as the code, the message and the optional
        // details.
        if (it.size > 1) {
          callback(Result.failure(C2paException(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        // A null reply, such as when no Dart handler answers, is not a List, so it ends up here.
        callback(Result.failure(PigeonUtils.ErrorFactory.createError(channelName)))
      }
    }
  }
  /**
   * Same steps as sendProgress; only the event name and the argument type differ.
   */
  fun sendOriginalMediaCompleted(completionArg: NativeOriginalMediaCompletion, callback: (Result<Unit>) -> Unit) {
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.pf_flutter_c2pa.NativeC2paFlutterApi.onOriginalMediaCompleted$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(completionArg)) {
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(C2paException(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(PigeonUtils.ErrorFactory.createError(channelName)))
      }
    }
  }
  /**
   * Same steps as sendProgress, for the onReadCompleted event.
   */
  fun sendReadCompleted(completionArg: ReadCompletion, callback: (Result<Unit>) -> Unit) {
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.pf_flutter_c2pa.NativeC2paFlutterApi.onReadCompleted$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(completionArg)) {
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(C2paException(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(PigeonUtils.ErrorFactory.createError(channelName)))
      }
    }
  }
  /**
   * Same steps as sendProgress, for the onSignCompleted event.
   */
  fun sendSignCompleted(completionArg: SignCompletion, callback: (Result<Unit>) -> Unit) {
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.pf_flutter_c2pa.NativeC2paFlutterApi.onSignCompleted$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(completionArg)) {
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(C2paException(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(PigeonUtils.ErrorFactory.createError(channelName)))
      }
    }
  }
  /**
   * Reports a NativeC2paFailure to Dart. A failed delivery still comes back to the callback as a
   * Result.failure.
   */
  fun sendFailure(failureArg: NativeC2paFailure, callback: (Result<Unit>) -> Unit) {
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.pf_flutter_c2pa.NativeC2paFlutterApi.onFailure$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(failureArg)) {
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(C2paException(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(PigeonUtils.ErrorFactory.createError(channelName)))
      }
    }
  }
}
