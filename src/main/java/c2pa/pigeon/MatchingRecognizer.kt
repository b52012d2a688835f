/*
 * Connects Dart calls on the NativeC2paHostApi message channels to a MatchingRecognizer
 * implementation. setUp opens seven BasicMessageChannels, one per interface method, and all of
 * them use the shared codec. Each handler except the capabilities one takes its argument from
 * index 0 of the message list, calls the method and replies with a list. The start methods return
 * an OperationHandle at once, which goes back as the single element of that list, while
 * capabilities replies later from its callback. A Throwable thrown by a start method or cancel, or
 * a failed Result from capabilities, is sent back through PigeonUtils.wrapError.
 */
package c2pa.pigeon

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** Host API for the C2PA file operations called from Dart. */
interface MatchingRecognizer {
  /** Reports the C2PA capabilities of the native host. */
  fun capabilities(callback: (Result<NativeC2paCapabilities>) -> Unit)

  /** Starts reading the C2PA data of a file. */
  fun startReadFile(request: PathReadRequest): OperationHandle

  /** Starts signing from a source file to an output file. */
  fun startSignFile(request: PathSignRequest): OperationHandle

  /** Starts verification of a media file or its sidecar. */
  fun startVerifyFile(request: PathReadRequest): OperationHandle

  /** Starts materializing the original media. */
  fun startMaterializeOriginal(request: NativeOriginalMediaRequest): OperationHandle

  /** Starts verification of the original media. */
  fun startVerifyOriginal(request: NativeOriginalMediaRequest): OperationHandle

  /** Requests cancellation of a running operation. */
  fun cancel(operationId: String)

  companion object {
    /** Registers [api] as the handler of every host channel on [binaryMessenger]; a null api clears them. */
    @Suppress("LocalVariableName", "JoinDeclarationAndAssignment")
    fun setUp(binaryMessenger: BinaryMessenger, api: MatchingRecognizer?, messageChannelSuffix:
        String = "") {
      // A non-empty suffix is joined with a dot, so suffix "second" turns the name ending in
      // capabilities into one ending in capabilities.second. An empty suffix leaves every channel
      // name unchanged. Dart reaches these handlers only under the same full name.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      run {
        // Each run block builds its own channel under a fixed name, and messages are routed by
        // that exact string, so renaming it on this side alone cuts the call off.
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.pf_flutter_c2pa.NativeC2paHostApi.capabilities$separatedMessageChannelSuffix", codec)
        if (api != null) {
          // The message is ignored because capabilities takes no arguments. A reply is sent only
          // when the implementation invokes the callback, so the implementation may answer later
          // but must call back for Dart to get any reply.
          channel.setMessageHandler { _, reply ->
            api.capabilities() { result: Result<NativeC2paCapabilities> ->
              val error = result.exceptionOrNull()
              // A failed Result is replied as a wrapError list, and a successful one goes through
              // wrapResult with its value.
              if (error != null) {
                reply.reply(PigeonUtils.wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.reply(PigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          // Passing null removes this channel's handler, and every other run block does the same
          // for its own channel.
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.pf_flutter_c2pa.NativeC2paHostApi.startReadFile$separatedMessageChannelSuffix", codec)
        if (api != null) {
          // The message is a list of arguments whose index 0 holds the request, and the casts
          // accept nothing else there.
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val requestArg = args[0] as PathReadRequest
            // A normal return is wrapped as a one-element list holding the OperationHandle. Any
            // Throwable from startReadFile becomes a wrapError list instead, so a failing
            // implementation still produces a reply.
            val wrapped: List<Any?> = try {
              listOf(api.startReadFile(requestArg))
            } catch (exception: Throwable) {
              PigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        // startVerifyFile takes the same PathReadRequest as startReadFile and differs only in the
        // interface method it calls.
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.pf_flutter_c2pa.NativeC2paHostApi.startVerifyFile$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val requestArg = args[0] as PathReadRequest
            val wrapped: List<Any?> = try {
              listOf(api.startVerifyFile(requestArg))
            } catch (exception: Throwable) {
              PigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        // Each block registers a separate channel name, so the order of these blocks does not
        // affect which handler receives which call.
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.pf_flutter_c2pa.NativeC2paHostApi.startSignFile$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val requestArg = args[0] as PathSignRequest
            val wrapped: List<Any?> = try {
              listOf(api.startSignFile(requestArg))
            } catch (exception: Throwable) {
              PigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        // Both original-media channels take a NativeOriginalMediaRequest at index 0.
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.pf_flutter_c2pa.NativeC2paHostApi.startMaterializeOriginal$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val requestArg = args[0] as NativeOriginalMediaRequest
            val wrapped: List<Any?> = try {
              listOf(api.startMaterializeOriginal(requestArg))
            } catch (exception: Throwable) {
              PigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.pf_flutter_c2pa.NativeC2paHostApi.startVerifyOriginal$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val requestArg = args[0] as NativeOriginalMediaRequest
            val wrapped: List<Any?> = try {
              listOf(api.startVerifyOriginal(requestArg))
            } catch (exception: Throwable) {
              PigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.pf_flutter_c2pa.NativeC2paHostApi.cancel$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val operationIdArg = args[0] as String
            val wrapped: List<Any?> = try {
              // cancel returns nothing, so success is replied as listOf(null), a one-element list
              // holding null, which keeps the reply shape of the other handlers.
              api.cancel(operationIdArg)
              listOf(null)
            } catch (exception: Throwable) {
              PigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
    }
    // A single C2paMessageCodec instance is built on first access and reused by every channel.
    // With lazy's default synchronized mode it is built at most once, even across threads.
    val codec: MessageCodec<Any?> by lazy {
      C2paMessageCodec()
    }
  }
}
