/*
 * Runs face recognition over one still image or one window of a video and keeps per-uuid results
 * for the getters below. processMedia builds a fresh FaceRecognizer and routes by media type.
 * Images are recognized synchronously on the calling thread. Videos are decoded on a background
 * job: the first in-window frame goes through detectFacesInFrame and later frames through
 * trackFaces in batches of eight. Both paths end in finishClip, which assigns face ids, builds
 * per-face visibility segments via mergeFaceTracks and stores the clip under its uuid, where the
 * getters read it.
 */
package app.facerecognize

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import android.util.Size
import app.facerecog.ClipFaceData
import app.facerecog.FaceMeVideoInfo
import app.facerecog.FaceObject
import app.facerecog.ImageData
import app.facerecog.RecognizedData
import app.facerecog.TimelineData
import app.media2.BitmapUtils
import app.playback.VideoSizeInfo
import app.context.AppContextHolder
import com.mt.facerecognition.engine.FaceRecognitionManager
import face.quality.FaceConfig
import face.quality.FaceRecognizer
import facetrack.FaceSpan
import imageconvert.FrameConverter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import media.MediaMetadataRetrieverUtil
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds one shared recognizer and per-uuid clip results. Starting a new processMedia cancels and
 * waits for an earlier video run, then releases its recognizer, so only one run's engine state is
 * live at a time.
 */
class FaceMeHelper {
    /**
     * Set by cancel() and processMedia from the caller's thread and read by the decode loop on the
     * background job, so writes must be visible across threads.
     */
    @Volatile
    private var cancelled: Boolean = false
    private var engine: FaceRecognizer? = null
    private var job: Job? = null
    private var running: Boolean = false
    private var storagePath: String? = null
    /**
     * Concurrent because finishClip writes from the background job while the getters read from
     * other threads.
     */
    private val clips = ConcurrentHashMap<String, ClipFaceData>()
    private val scope = CoroutineScope(Dispatchers.Default)

    fun updateStoragePath(path: String?) {
        storagePath = path
    }

    /**
     * Returns without calling either callback when mediaPath is empty, no storage path is set, the
     * video info can't be read or no video track exists. onCompleted runs on the calling thread
     * for images and on the main dispatcher for videos.
     */
    fun processMedia(
        mediaPath: String,
        startTimeUs: Double,
        endTimeUs: Double,
        outputSize: Size,
        videoSize: VideoSizeInfo?,
        uuid: String,
        faceDetectionThreshold: Float?,
        onProgress: (progress: Float) -> Unit,
        onCompleted: (faces: List<RecognizedData>, isCancelled: Boolean) -> Unit,
    ) {
        if (mediaPath.isEmpty()) {
            return
        }

        val path = storagePath ?: return

        // finishClip reads face bitmaps and exclusion mappings from this engine, so it must be
        // replaced before the run starts, and only once an earlier video run has stopped using it.
        cancelled = true
        // runBlocking blocks the calling thread until the earlier job ends; that job still runs
        // its remaining batch and finishClip after seeing the flag.
        runBlocking { job?.join() }
        engine?.release()
        running = true
        cancelled = false

        // Set threshold here
        val config = FaceConfig(
            threshold = faceDetectionThreshold ?: 0.80f,
            workingSize = outputSize,
            enabled = true,
            minRatio = 0f,
            offset = 0.05f
        )
        engine = FaceRecognizer(path, config)

        val mediaInfo = MediaMetadataRetrieverUtil.getLocalMediaItem(mediaPath)
        if (mediaInfo?.mediaType == 0L) {
            // The bitmap is sized from videoSize when it is given, otherwise from outputSize.
            val bitmap = BitmapUtils.createBitmap2(AppContextHolder.getContext(), mediaPath, videoSize?.width ?: outputSize.width, videoSize?.height ?: outputSize.height)
            if (bitmap == null) {
                onCompleted(emptyList(), false)
                return
            }
            val rotatedBmp = BitmapUtils.transformBitmap(bitmap, videoSize, outputSize)
            val buffer = FaceRecognitionManager.ImageBuffer.fromBitmap(rotatedBmp)
            bitmap.recycle()
            // A still image is recorded as one frame with presentation time 0 and frame index 0.
            val imageData = ImageData(buffer!!, 0L, 0)
            val results = trackFaces(listOf(imageData), emptyList())
            val clipFaceData = ClipFaceData()
            addFaces(clipFaceData, results)
            // Caches are cleared before finishClip, which still reads faceBitmaps and
            // exclusionMappings from the engine.
            engine?.clearCaches()
            finishClip(uuid, clipFaceData, startTimeUs, endTimeUs)
            onCompleted(clipFaceData.recognizedData, cancelled)
        } else if (mediaInfo?.mediaType == 1L)  {
            val localMedia = FaceMeVideoInfo.readVideoInfo(mediaPath) ?: return
            val converter = FrameConverter(localMedia.width, localMedia.height, outputSize, localMedia.rotationDegree)

            val extractor = MediaExtractor().apply {
                setDataSource(mediaPath)
            }

            // Select video track
            val videoTrackIndex = (0 until extractor.trackCount).firstOrNull {
                val format = extractor.getTrackFormat(it)
                format.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
            }?.also { extractor.selectTrack(it) } ?: -1
            if (videoTrackIndex == -1) {
                Log.e("FaceMeHelper", "No video track found in $mediaPath")
                extractor.release()
                return
            }

            val format = extractor.getTrackFormat(videoTrackIndex)
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            // No output surface is configured, so decoded frames are read as Images through
            // getOutputImage.
            val decoder = MediaCodec.createDecoderByType(mime).apply {
                configure(format, null, null, 0)
                start()
            }
            job = scope.launch(Dispatchers.Default) {
                val clipFaceData = try {
                    // endTimeUs is treated as a duration here: start 2,000,000 and end 4,000,000
                    // decode frames with timestamps from 2,000,000 to 6,000,000.
                    decodeFrames(decoder, extractor, converter, startTimeUs, startTimeUs + endTimeUs) {
                        CoroutineScope(Dispatchers.Main).launch {
                            // Progress is the count of processed frames divided by
                            // localMedia.totalFramesCount, posted to the main dispatcher once per
                            // frame.
                            onProgress(it.toFloat() / localMedia.totalFramesCount)
                        }
                    }
                } finally {
                    // Each release is wrapped separately so a failing decoder release still lets
                    // the extractor be released.
                    try {
                        decoder.release()
                    } catch (e: Throwable) {
                        // ignore release failures
                    }
                    try {
                        extractor.release()
                    } catch (e: Throwable) {
                        // ignore release failures
                    }
                }
                // Reached only if decodeFrames returns; if it throws, the codecs are released and
                // neither finishClip nor onCompleted runs.
                finishClip(uuid, clipFaceData, startTimeUs, endTimeUs)
                CoroutineScope(Dispatchers.Main).launch {
                    // cancelled is read when this main-thread task runs, not when the job
                    // finishes.
                    onCompleted(clipFaceData.recognizedData, cancelled)
                }
            }
        } else {
            onCompleted(emptyList(), false)
        }
    }

    /**
     * Appends results in frame order; an empty list leaves the clip unchanged.
     */
    private fun addFaces(newClip: ClipFaceData, faces: List<RecognizedData>) {
        if (faces.isEmpty()) {
            return
        }
        newClip.recognizedData.addAll(faces)
    }

    /**
     * Order matters: ids are updated across every face of the clip first, faces still at id -1 are
     * then dropped, and only then are segments built, so each timeline covers only faces that got
     * an id. Storing under clipUUID replaces any clip already held for it.
     */
    private fun finishClip(clipUUID: String, newClip: ClipFaceData, startTimeUs: Double, endTimeUs: Double) {
        val faces: MutableList<FaceObject> = mutableListOf()
        for(data in newClip.recognizedData) {
            faces.addAll(data.faces)
        }
        engine?.updateFaceIds(faces)
        val rawData = newClip.recognizedData
        for (i in 0 until newClip.recognizedData.size) {
            rawData[i].faces.removeAll { it.id == -1 } // drop faces without an assigned id
        }
        mergeFaceTracks(newClip, startTimeUs, endTimeUs)
        newClip.images = engine?.faceBitmaps ?: emptyMap()
        newClip.exclusivity = engine?.exclusionMappings ?: emptyMap()
        newClip.uuid = clipUUID
        clips[clipUUID] = newClip
        running = false
    }

    private fun detectFacesInFrame(
        image: ImageData
    ): RecognizedData {
        // Step 1: Analyze image
        val faces = engine?.recognizeFaces(image.imageBuffer, image.frameIndex) ?: emptyList()
        val result = RecognizedData(image.ptsUs, faces.toMutableList())
        return result
    }

    private fun trackFaces(
        frames: List<ImageData>,
        previousFaces: List<FaceObject>
    ): List<RecognizedData> {
        if(frames.isEmpty()) return emptyList()
        // Results are matched to frames by index; a missing entry or a null engine gives that
        // frame an empty face list, so the output always has one entry per input frame.
        val imageBuffers = engine?.recognizeBatch(frames, previousFaces)
        val result = frames.mapIndexed { index, image ->
            RecognizedData(image.ptsUs, imageBuffers?.getOrNull(index)?.toMutableList() ?: ArrayList())
        }
        return result
    }

    fun getFaceIndex(uuid: String) : Map<Int, List<Int>> {
        return clips[uuid]?.exclusivity ?: emptyMap()
    }

    /**
     * One map per recognized frame, built by RecognizedData.toMap; unknown uuids give an empty
     * list.
     */
    fun getTimestamps(uuid: String) : List<Map<String, Any?>>  {
        return clips[uuid]?.recognizedData?.map {
            return@map it.toMap()
        } ?: emptyList()
    }

    fun getFaceBoxes(uuid: String) : Map<Int, Bitmap>  {
        return clips[uuid]?.images ?: emptyMap()
    }

    /**
     * Builds timelineMap, one list of segments per face id. Times are normalized as (ptsUs -
     * startTimeUs) / endTimeUs: with start 2,000,000 and end 4,000,000, a frame at 4,000,000 maps
     * to 0.5. A zero endTimeUs gives infinite or NaN times.
     */
    fun mergeFaceTracks(clipFaceData: ClipFaceData, startTimeUs: Double, endTimeUs: Double) {
        // Data structure to track faces: Map from trackId to its segments
        var visibleFaceTimestamps = mutableMapOf<Int, MutableList<TimelineData>>()

        // Process each frame
        for (frameResult in clipFaceData.recognizedData) {
            val currentTime = frameResult.ptsUs - startTimeUs
            val time = currentTime / endTimeUs
            val detectedTrackIds = frameResult.faces.map { it.id }

            // Update face tracks based on detection results
            visibleFaceTimestamps = updateFaceTracks(visibleFaceTimestamps, time, detectedTrackIds)
        }

        // We're already closing segments in updateFaceTracks, so no need for final cleanup
        clipFaceData.timelineMap = visibleFaceTimestamps.mapValues { it.value.toList() }.toMap()
    }

    /**
     * A segment is extended while its id keeps appearing and closed on the first frame without it.
     * Ids per frame [1], [1], [], [1] at times 0.1, 0.2, 0.3, 0.4 give track 1 a segment updated
     * at 0.1 and 0.2, closed at 0.3, and a second segment updated at 0.4.
     */
    private fun updateFaceTracks(
        visibleFaceTimestamps: MutableMap<Int, MutableList<TimelineData>>,
        currentTime: Double,
        detectedTrackIds: List<Int>
    ): MutableMap<Int, MutableList<TimelineData>> {

        // Tracks already known or detected in this frame
        val tracksToUpdate = visibleFaceTimestamps.keys.union(detectedTrackIds.toSet())

        for (trackId in tracksToUpdate) {
            if (trackId in detectedTrackIds) {
                // A newly seen id starts with one fresh segment.
                val segments = visibleFaceTimestamps.getOrPut(trackId) { mutableListOf(TimelineData()) }
                if (segments.last().isClosed) {
                    segments.add(TimelineData())
                }
                segments.last().updateEnd(currentTime)
            }
            else {
                val segments = visibleFaceTimestamps[trackId]
                val lastSegment = segments?.lastOrNull()
                lastSegment?.isClosed = true
            }
        }
        return visibleFaceTimestamps
    }

    /**
     * Maps each frame's ptsUs to a FaceSpan of the index of the first face whose id is selected
     * (-1 if none), the face count and all face rects. Frames sharing a ptsUs overwrite one
     * another, and nothing is returned until faces are selected.
     */
    fun getFaceSpans(uuid: String) :  Map<Long, FaceSpan> {
        val newClip = clips[uuid] ?: return emptyMap()
        val selectedFaceIds = newClip.selectedFaces
        if(selectedFaceIds.isEmpty()) return emptyMap()

        val selectedFaceIdsSet = selectedFaceIds.toSet()

        val bounds = mutableMapOf<Long, FaceSpan>()

        for(new in newClip.recognizedData) {
            var selectedFaceIndex = -1
            for((idx, faceObj) in new.faces.withIndex()) {
                // Membership uses equals on the boxed Int id, so only Int entries of selectedFaces
                // match.
                if (faceObj.id in selectedFaceIdsSet) {
                    selectedFaceIndex = idx
                    break
                }
            }

            val rects = new.faces.map {
                it.rect
            }
            bounds[new.ptsUs] = FaceSpan(selectedFaceIndex, new.faces.size, rects)
        }
        return bounds
    }

    fun setSelectedFaces(
        uuid: String,
        selectedFaces: List<Any?>
    ) {
        // An unknown uuid is ignored.
        clips[uuid]?.let {
            clips[uuid]?.selectedFaces = selectedFaces
        }
    }

    /**
     * Unlike the other getters, returns null for an unknown uuid or a clip without timelineMap;
     * each segment becomes a two-element [start, end] list.
     */
    fun getFaceBounds(uuid: String) : Map<Int, List<List<Double?>>>? {
        return clips[uuid]?.timelineMap?.mapValues { (_, value) ->
            value.map { data ->
                listOf<Double?>(data.start, data.end) // [start, end]
            }
        }
    }

    fun removeClip(uuid: String) {
        clips.remove(uuid)
    }

    /**
     * Replaces any clip already stored under the uuid.
     */
    fun putClip(uuid: String, clipFaceData: ClipFaceData) {
        clips[uuid] = clipFaceData
    }

    /**
     * Only sets the flag: the decode loop stops before its next poll, still flushes its pending
     * batch and finishes the clip, and onCompleted reports the flag; the image path never checks
     * it.
     */
    fun cancel() {
        cancelled = true
    }

    fun release() {
        cancelled = false
        running = false
        try {
            engine?.release()
        } catch (e: Exception) {
            Log.e("FaceMeHelper", "FaceRecognizer release failed: ${e.localizedMessage}")
        } finally {
            // The engine is dropped even when its release throws, so a later call never releases
            // it twice.
            engine = null
        }
    }

    /**
     * Alternates feeding one sample and polling one output buffer with a 1 ms timeout. isError
     * acts as the stop flag, set on EOS output, on the first frame past endTimeUs or on a stall
     * after EOS.
     */
    private fun decodeFrames(decoder: MediaCodec, extractor: MediaExtractor, converter: FrameConverter, startTImeUs: Double, endTimeUs: Double, callback: (Int) -> Unit): ClipFaceData {
        val bufferInfo = MediaCodec.BufferInfo()
        var isEos = false
        var isError = false
        val batch = ArrayList<ImageData>()
        val newClip = ClipFaceData()
        var frameIndex = 0
        // This counts only empty polls after EOS has been queued. After EOS, 4000
        // polls with a 1 ms timeout wait about 4 s at least.
        var maySeemsStall = 0
        while(!isError && !cancelled) {
            // Once feedDecoder has queued EOS, no further input is fed.
            if (!isEos) isEos = feedDecoder(decoder, extractor)
            when (val outIndex = decoder.dequeueOutputBuffer(bufferInfo, 1000)) {
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    Log.i("FaceMeHelper", "async decoder format changed=${decoder.outputFormat}")
                }
                MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    if (isEos) {
                        ++maySeemsStall
                        // After EOS, if the decoder stops responding for a long time, end early
                        if(maySeemsStall > 4000) {
                            Log.e("FaceMeHelper", "async decoder stall after EOS break")
                            isError = true
                            break
                        }
                    }
                }
                else -> {
                    if (outIndex >= 0) {
                        // A null Image is skipped but its buffer is still released below.
                        val frame = decoder.getOutputImage(outIndex)
                        val isLast = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        if (frame != null) {
                            try {
                                val ptsUs = bufferInfo.presentationTimeUs
                                // continue skips the release below, so the buffer is released here
                                // exactly once; it also skips the EOS check, so a stream ending
                                // before the window stops only through the stall counter.
                                if (ptsUs < startTImeUs) {
                                    decoder.releaseOutputBuffer(outIndex, false)
                                    continue
                                }
                                // break leaves the loop before the release below, so the buffer is
                                // released here.
                                if (ptsUs > endTimeUs) {
                                    isError = true
                                    decoder.releaseOutputBuffer(outIndex, false)
                                    break
                                }
                                // Convert using existing converter
                                val buffer = converter.convert(frame)
                                // The Image is closed once converted; recognition works on the
                                // converted buffer only.
                                frame.close()

                                val imageData = ImageData(buffer, ptsUs, frameIndex)
                                // The first in-window frame is detected alone so later batches
                                // have previous faces to track from.
                                if (newClip.recognizedData.isEmpty()) {
                                    val result = detectFacesInFrame(imageData)
                                    addFaces(newClip, listOf(result))
                                    converter.releaseBuffer(imageData.imageBuffer.data)
                                } else {
                                    batch.add(imageData)
                                    // With eight frames per batch, frames two to nine are
                                    // recognized together when the ninth in-window frame arrives.
                                    if (batch.size >= 8) {
                                        try {
                                            // Faces of the most recent recorded frame seed
                                            // tracking for the whole batch.
                                            val previousFaces = newClip.recognizedData.lastOrNull()?.faces ?: emptyList()
                                            val results = trackFaces(batch.toList(), previousFaces)
                                            addFaces(newClip, results)
                                        } finally {
                                            // Converted buffers are returned once recognition of the
                                            // batch has finished or failed.
                                            batch.forEach { b -> converter.releaseBuffer(b.imageBuffer.data) }
                                            batch.clear()
                                            engine?.clearCaches()
                                        }
                                    }
                                }
                                // frameIndex counts converted frames in the window, so the
                                // callback gets 1 after the first frame.
                                frameIndex++
                                callback(frameIndex)
                            }
                            catch (e: Exception) {
                                // A failing frame or batch is logged and skipped; a failed batch's
                                // frames are already cleared, so none of them are recorded.
                                Log.e("FaceMeHelper", "processVideo failed: ${e.localizedMessage}")
                            }
                        }
                        // The end-of-stream flag on an output buffer ends the loop after this
                        // buffer is released.
                        if (isLast) {
                            Log.i("FaceMeHelper", "async decoder EOS reach pts=${bufferInfo.presentationTimeUs}")
                            isError = true
                        }
                        decoder.releaseOutputBuffer(outIndex, false)
                    }
                }
            }
        }
        // Frames left over when the loop ends, fewer than eight or cut short by a stop, are
        // recognized here.
        if(batch.isNotEmpty()) {
            val previousFaces = newClip.recognizedData.lastOrNull()?.faces ?: emptyList()
            val results = trackFaces(batch.toList(), previousFaces)
            addFaces(newClip, results)
            batch.forEach { b -> converter.releaseBuffer(b.imageBuffer.data) }
            batch.clear()
            engine?.clearCaches()
        }

        return newClip
    }

    /**
     * Returns true only when end of stream was queued; false means either that no input buffer was
     * free or that one sample was queued with the extractor's sample time.
     */
    private fun feedDecoder(codec: MediaCodec, extractor: MediaExtractor): Boolean {
        val inIndex = codec.dequeueInputBuffer(1000)
        if (inIndex < 0) return false
        val buf = codec.getInputBuffer(inIndex) ?: return false
        val sampleSize = extractor.readSampleData(buf, 0)
        if (sampleSize < 0) {
            Log.i("FaceMeHelper", "queue decoder EOS input: inIndex = $inIndex, flag=${MediaCodec.BUFFER_FLAG_END_OF_STREAM}")
            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            return true
        }
        codec.queueInputBuffer(inIndex, 0, sampleSize, extractor.sampleTime, 0)
        extractor.advance()
        return false
    }
}
