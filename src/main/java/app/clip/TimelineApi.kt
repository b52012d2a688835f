/*
 * Lets Flutter send timeline commands to native Android code, with one BasicMessageChannel for
 * each method of the interface below. setUp creates each channel from a fixed name prefix, the
 * method name and an optional suffix, and every channel uses the one lazily built codec. Each
 * handler casts the incoming message to a list of arguments read by position, calls the matching
 * interface method, and in the callback replies with either PigeonUtils.errorDetails for a failure
 * or the value passed through PigeonUtils.singletonList. Calling setUp with a null api clears the
 * handler on every one of these channels. The argument order on the Flutter side must match the
 * indices read here.
 */
package app.clip

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * Flutter to native API contract for timeline operations.
 * Manages tracks, clips, and canvas state.
 */
@Suppress("UNCHECKED_CAST")
interface TimelineApi {
    /**
     * The track list arrives at index 0 of the message, and the Boolean given to the callback is
     * sent back to Flutter unchanged.
     */
    fun reset(tracks: List<TimelineTrack>, callback: (Result<Boolean>) -> Unit)

    /**
     * The arguments are read from message indices 0 to 3 in the order declared here, so adding or
     * reordering a parameter also means changing the handler in setUp and the Flutter caller.
     */
    fun updateTracks(
        type: TrackType,
        tracks: List<TimelineTrack>,
        shouldSelect: Boolean,
        autoScroll: Boolean,
        callback: (Result<Boolean>) -> Unit
    )

    /**
     * clipId is the only nullable argument; the other four must be present, or their non-null
     * casts in the handler fail.
     */
    fun updateClips(
        type: TrackType,
        clipId: String?,
        clips: List<ClipInfo>,
        selectClipAfterUpdate: Boolean,
        grouping: Boolean,
        callback: (Result<Boolean>) -> Unit
    )

    /**
     * This takes the same arguments as updateClips, in the same positions, plus rightSwap, which
     * is read from index 5.
     */
    fun applyClips(
        type: TrackType,
        clipId: String?,
        clips: List<ClipInfo>,
        selectClipAfterUpdate: Boolean,
        grouping: Boolean,
        rightSwap: Boolean,
        callback: (Result<Boolean>) -> Unit
    )

    /**
     * The profiles are untyped maps, so any checking of their keys or value types is left to the
     * implementation.
     */
    fun applyOrderedProfiles(
        profiles: List<Map<String, Any?>>,
        selectClipAfterUpdate: Boolean,
        grouping: Boolean,
        callback: (Result<Boolean>) -> Unit
    )

    /**
     * The outer map is keyed by String, and each value is a list of untyped maps; neither the keys
     * nor the nested values are checked before this method is called.
     */
    fun updateClipProfiles(
        profiles: Map<String, List<Map<String, Any?>>>,
        selectClipAfterUpdate: Boolean,
        grouping: Boolean,
        callback: (Result<Boolean>) -> Unit
    )

    /**
     * Width and height are declared as Long, and the handler casts each decoded value to Long, so
     * a value decoded as any other numeric type fails that cast.
     */
    fun setCanvasSize(
        width: Long,
        height: Long,
        triggerComposition: Boolean,
        callback: (Result<Boolean>) -> Unit
    )

    /**
     * Both arguments may be null, and the handler passes a null through to this method without
     * changing it.
     */
    fun setCanvasBackground(
        type: String?,
        value: String?,
        callback: (Result<Boolean>) -> Unit
    )

    /**
     * The effect map is passed on without checks; shouldPlay and force come from indices 1 and 2
     * of the message.
     */
    fun setCanvasEffect(
        effect: Map<String, Any?>,
        shouldPlay: Boolean,
        force: Boolean,
        callback: (Result<Boolean>) -> Unit
    )

    /**
     * clipId is non-null, so a message that carries null at index 0 fails its cast before this
     * method runs.
     */
    fun trimStart(clipId: String, callback: (Result<Boolean>) -> Unit)

    /**
     * This method takes no arguments and returns no value; a successful reply therefore carries
     * only null.
     */
    fun trimEnd(callback: (Result<Unit>) -> Unit)

    companion object {
        /** The codec used by TimelineApi. */
        val codec: MessageCodec<Any?> by lazy {
            PigeonMessageCodec()
        }

        /**
         * Sets up an instance of `TimelineApi` to handle messages through the provided [binaryMessenger].
         */
        fun setUp(
            binaryMessenger: BinaryMessenger,
            api: TimelineApi?,
            messageChannelSuffix: String = ""
        ) {
            // A suffix lets more than one instance register under distinct channel names: "beta"
            // becomes ".beta", giving names ending in "reset.beta", while an empty suffix adds
            // nothing.
            val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""

            val resetChannel = BasicMessageChannel<Any?>(
                binaryMessenger,
                "dev.flutter.pigeon.ycvbeauty.TimelineApi.reset$separatedMessageChannelSuffix",
                codec
            )
            // Every channel follows this pattern: it installs a handler when api is present, or
            // otherwise removes any handler registered earlier under the same name.
            if (api != null) {
                resetChannel.setMessageHandler { message, reply ->
                    val args = message as List<Any?>
                    // Because of generic type erasure, this cast checks only that the value is a
                    // List; an element of the wrong type fails later, when the implementation
                    // reads it.
                    val tracksArg = args[0] as List<TimelineTrack>
                    // The reply object is captured by the callback, so the implementation may
                    // complete later, and it must invoke the callback for Flutter to get an
                    // answer.
                    api.reset(tracksArg) { result: Result<Boolean> ->
                        val error = result.exceptionOrNull()
                        // The failure is checked first, so a failed Result is always answered with
                        // error details and never with a value.
                        if (error != null) {
                            reply.reply(PigeonUtils.errorDetails(error))
                        } else {
                            // At this point the Result is a success, so getOrNull returns the
                            // Boolean the implementation passed.
                            val data = result.getOrNull()
                            reply.reply(PigeonUtils.singletonList(data))
                        }
                    }
                }
            } else {
                // Passing null removes any handler registered earlier on this channel name.
                resetChannel.setMessageHandler(null)
            }

            val updateTracksChannel = BasicMessageChannel<Any?>(
                binaryMessenger,
                "dev.flutter.pigeon.ycvbeauty.TimelineApi.updateTracks$separatedMessageChannelSuffix",
                codec
            )
            if (api != null) {
                updateTracksChannel.setMessageHandler { message, reply ->
                    val args = message as List<Any?>
                    // This cast succeeds only if the codec decoded index 0 as a TrackType; any
                    // other decoded type throws here before updateTracks is called.
                    val typeArg = args[0] as TrackType
                    val tracksArg = args[1] as List<TimelineTrack>
                    val shouldSelectArg = args[2] as Boolean
                    val autoScrollArg = args[3] as Boolean
                    api.updateTracks(typeArg, tracksArg, shouldSelectArg, autoScrollArg) { result: Result<Boolean> ->
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            reply.reply(PigeonUtils.errorDetails(error))
                        } else {
                            val data = result.getOrNull()
                            reply.reply(PigeonUtils.singletonList(data))
                        }
                    }
                }
            } else {
                updateTracksChannel.setMessageHandler(null)
            }

            val updateClipsChannel = BasicMessageChannel<Any?>(
                binaryMessenger,
                "dev.flutter.pigeon.ycvbeauty.TimelineApi.updateClips$separatedMessageChannelSuffix",
                codec
            )
            if (api != null) {
                updateClipsChannel.setMessageHandler { message, reply ->
                    val args = message as List<Any?>
                    val typeArg = args[0] as TrackType
                    // The nullable cast accepts an absent clip id, while index 2 must still hold a
                    // list.
                    val clipIdArg = args[1] as String?
                    val clipsArg = args[2] as List<ClipInfo>
                    val selectArg = args[3] as Boolean
                    val groupingArg = args[4] as Boolean
                    api.updateClips(typeArg, clipIdArg, clipsArg, selectArg, groupingArg) { result: Result<Boolean> ->
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            reply.reply(PigeonUtils.errorDetails(error))
                        } else {
                            val data = result.getOrNull()
                            reply.reply(PigeonUtils.singletonList(data))
                        }
                    }
                }
            } else {
                updateClipsChannel.setMessageHandler(null)
            }

            val applyClipsChannel = BasicMessageChannel<Any?>(
                binaryMessenger,
                "dev.flutter.pigeon.ycvbeauty.TimelineApi.applyClips$separatedMessageChannelSuffix",
                codec
            )
            if (api != null) {
                applyClipsChannel.setMessageHandler { message, reply ->
                    val args = message as List<Any?>
                    val typeArg = args[0] as TrackType
                    val clipIdArg = args[1] as String?
                    val clipsArg = args[2] as List<ClipInfo>
                    val selectArg = args[3] as Boolean
                    val groupingArg = args[4] as Boolean
                    // rightSwap is the only argument that applyClips has beyond updateClips, and
                    // it makes the message one element longer, so a shorter list throws at this
                    // index.
                    val rightSwapArg = args[5] as Boolean
                    api.applyClips(typeArg, clipIdArg, clipsArg, selectArg, groupingArg, rightSwapArg) { result: Result<Boolean> ->
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            reply.reply(PigeonUtils.errorDetails(error))
                        } else {
                            val data = result.getOrNull()
                            reply.reply(PigeonUtils.singletonList(data))
                        }
                    }
                }
            } else {
                applyClipsChannel.setMessageHandler(null)
            }

            val applyProfilesChannel = BasicMessageChannel<Any?>(
                binaryMessenger,
                "dev.flutter.pigeon.ycvbeauty.TimelineApi.applyOrderedProfiles$separatedMessageChannelSuffix",
                codec
            )
            if (api != null) {
                applyProfilesChannel.setMessageHandler { message, reply ->
                    val args = message as List<Any?>
                    // The cast checks only the outer List; the map entries inside it are used as
                    // they were decoded.
                    val profilesArg = args[0] as List<Map<String, Any?>>
                    val selectArg = args[1] as Boolean
                    val groupingArg = args[2] as Boolean
                    api.applyOrderedProfiles(profilesArg, selectArg, groupingArg) { result: Result<Boolean> ->
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            reply.reply(PigeonUtils.errorDetails(error))
                        } else {
                            val data = result.getOrNull()
                            reply.reply(PigeonUtils.singletonList(data))
                        }
                    }
                }
            } else {
                applyProfilesChannel.setMessageHandler(null)
            }

            val updateClipProfilesChannel = BasicMessageChannel<Any?>(
                binaryMessenger,
                "dev.flutter.pigeon.ycvbeauty.TimelineApi.updateClipProfiles$separatedMessageChannelSuffix",
                codec
            )
            if (api != null) {
                updateClipProfilesChannel.setMessageHandler { message, reply ->
                    val args = message as List<Any?>
                    // This cast checks only that the value is a Map; the key type and the nested
                    // lists are not verified here because of erasure.
                    val profilesArg = args[0] as Map<String, List<Map<String, Any?>>>
                    val selectArg = args[1] as Boolean
                    val groupingArg = args[2] as Boolean
                    api.updateClipProfiles(profilesArg, selectArg, groupingArg) { result: Result<Boolean> ->
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            reply.reply(PigeonUtils.errorDetails(error))
                        } else {
                            val data = result.getOrNull()
                            reply.reply(PigeonUtils.singletonList(data))
                        }
                    }
                }
            } else {
                updateClipProfilesChannel.setMessageHandler(null)
            }

            val setCanvasSizeChannel = BasicMessageChannel<Any?>(
                binaryMessenger,
                "dev.flutter.pigeon.ycvbeauty.TimelineApi.setCanvasSize$separatedMessageChannelSuffix",
                codec
            )
            if (api != null) {
                setCanvasSizeChannel.setMessageHandler { message, reply ->
                    val args = message as List<Any?>
                    // Both dimensions must have been decoded as Long; the handler does not check
                    // their range, so zero or negative values reach setCanvasSize unchanged.
                    val widthArg = args[0] as Long
                    val heightArg = args[1] as Long
                    val triggerArg = args[2] as Boolean
                    api.setCanvasSize(widthArg, heightArg, triggerArg) { result: Result<Boolean> ->
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            reply.reply(PigeonUtils.errorDetails(error))
                        } else {
                            val data = result.getOrNull()
                            reply.reply(PigeonUtils.singletonList(data))
                        }
                    }
                }
            } else {
                setCanvasSizeChannel.setMessageHandler(null)
            }

            val setCanvasBackgroundChannel = BasicMessageChannel<Any?>(
                binaryMessenger,
                "dev.flutter.pigeon.ycvbeauty.TimelineApi.setCanvasBackground$separatedMessageChannelSuffix",
                codec
            )
            if (api != null) {
                setCanvasBackgroundChannel.setMessageHandler { message, reply ->
                    val args = message as List<Any?>
                    // Both background arguments use nullable casts, so a message holding null at
                    // index 0 or 1 is still accepted.
                    val typeArg = args[0] as String?
                    val valueArg = args[1] as String?
                    api.setCanvasBackground(typeArg, valueArg) { result: Result<Boolean> ->
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            reply.reply(PigeonUtils.errorDetails(error))
                        } else {
                            val data = result.getOrNull()
                            reply.reply(PigeonUtils.singletonList(data))
                        }
                    }
                }
            } else {
                setCanvasBackgroundChannel.setMessageHandler(null)
            }

            val setCanvasEffectChannel = BasicMessageChannel<Any?>(
                binaryMessenger,
                "dev.flutter.pigeon.ycvbeauty.TimelineApi.setCanvasEffect$separatedMessageChannelSuffix",
                codec
            )
            if (api != null) {
                setCanvasEffectChannel.setMessageHandler { message, reply ->
                    val args = message as List<Any?>
                    // The effect must be decoded as a Map; its contents are passed on as they are.
                    val effectArg = args[0] as Map<String, Any?>
                    val playArg = args[1] as Boolean
                    val forceArg = args[2] as Boolean
                    api.setCanvasEffect(effectArg, playArg, forceArg) { result: Result<Boolean> ->
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            reply.reply(PigeonUtils.errorDetails(error))
                        } else {
                            val data = result.getOrNull()
                            reply.reply(PigeonUtils.singletonList(data))
                        }
                    }
                }
            } else {
                setCanvasEffectChannel.setMessageHandler(null)
            }

            val trimStartChannel = BasicMessageChannel<Any?>(
                binaryMessenger,
                "dev.flutter.pigeon.ycvbeauty.TimelineApi.trimStart$separatedMessageChannelSuffix",
                codec
            )
            if (api != null) {
                trimStartChannel.setMessageHandler { message, reply ->
                    val args = message as List<Any?>
                    // The non-null cast throws if index 0 holds null, so trimStart always receives
                    // a clip id.
                    val clipIdArg = args[0] as String
                    api.trimStart(clipIdArg) { result: Result<Boolean> ->
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            reply.reply(PigeonUtils.errorDetails(error))
                        } else {
                            val data = result.getOrNull()
                            reply.reply(PigeonUtils.singletonList(data))
                        }
                    }
                }
            } else {
                trimStartChannel.setMessageHandler(null)
            }

            val trimEndChannel = BasicMessageChannel<Any?>(
                binaryMessenger,
                "dev.flutter.pigeon.ycvbeauty.TimelineApi.trimEnd$separatedMessageChannelSuffix",
                codec
            )
            if (api != null) {
                // The incoming message is ignored because trimEnd takes no arguments.
                trimEndChannel.setMessageHandler { _, reply ->
                    api.trimEnd { result: Result<Unit> ->
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            reply.reply(PigeonUtils.errorDetails(error))
                        } else {
                            // A Unit result carries no data, so a successful trimEnd is answered
                            // with null passed through singletonList.
                            reply.reply(PigeonUtils.singletonList(null))
                        }
                    }
                }
            } else {
                // This is the last channel that setUp handles; once it runs, the timeline channels
                // created by this call are either all registered or all cleared.
                trimEndChannel.setMessageHandler(null)
            }
        }
    }
}
