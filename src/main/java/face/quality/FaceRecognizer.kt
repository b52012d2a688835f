/*
 * Assigns stable person ids to faces across video frames and later merges ids judged to be one
 * person. RecognitionEngine supplies the raw detections, which are cached per frame index.
 * FaceMatcher turns them into FaceObjects, and registerFacePairs folds them into the faces track
 * list while FaceIdMerger and the conflict graph record merges and co-occurrences. Frame work runs
 * under one lock through runSynchronized. At the end, updateFaceIds runs every merge, builds the
 * final id map and rewrites the ids of the supplied objects.
 */
package face.quality

import android.graphics.Bitmap
import android.util.Log
import android.util.Size
import app.facerecog.FaceObject
import app.facerecog.FacePair
import app.facerecog.FaceTrack
import app.facerecog.ImageData
import app.facerecog.PfsdkFace
import com.mt.facerecognition.engine.FaceRecognitionManager.ImageBuffer

private const val TAG = "FaceRecognizer"

class FaceRecognizer(
    modelFolderPath: String, // Path to the model folder
    private val config: FaceConfig // Configuration
)  {

    private val lock = Any()
    val rawFaceCache = mutableMapOf<Int, List<PfsdkFace>>()
    val faceCache = mutableMapOf<Int, List<FacePair>>()

    /**
     * Tracks are looked up by list index using the face id, so a track's index and its id must
     * stay equal.
     */
    private val faces=ArrayList<FaceTrack>()
    private val engine = RecognitionEngine(modelFolderPath, config)
    private val matcher = FaceMatcher(engine, config)
    private val idMerger = FaceIdMerger(engine, config)
    private val exclusionTable = FaceConflictGraph()
    /**
     * Counts registerFacePairs calls; it is passed to FaceFinalizationProcessor and zeroed by
     * resetState.
     */
    private var updateCount = 0


    /**
     * Pairs each track's personId with its image and skips tracks that have no image; if a
     * personId repeats, toMap keeps the later track.
     */
    val faceBitmaps: Map<Int, Bitmap>
        get() = faces.mapNotNull { face ->
            face.faceImage?.let { bitmap ->
                face.personId to bitmap
            }
        }.toMap()

    val exclusionMappings
        get() = exclusionTable.toListMap()

    init {
        resetState()
    }

    public fun getFaceIds(
        imageBuffer: ImageBuffer,
        frameIndex: Int
    ): List<FaceObject> {
        // Goes through the per-frame pair cache, so unlike recognizeImage it does not register the
        // faces into tracks.
        return getFacePairs(imageBuffer, frameIndex).map { it.face }
    }


    public fun recognizeFaces(
        imageBuffer: ImageBuffer,
        frameIndex: Int
    ): List<FaceObject> {
        return recognizeImage(imageBuffer, frameIndex)
    }

    fun recognizeBatch(images: List<ImageData>, base: List<FaceObject>): List<List<FaceObject>> {

        if (images.isEmpty()) return emptyList()
        Log.d(TAG, "FaceRecognizer: Processing ${images.size} images with times: ${images.map { it.ptsUs }}")
        
        // Use recognizer strategy for smart routing
        val strategy = RecognizerSelector.selectRecognizer(images, base, this)
        val results = strategy.match(images, base, this)
        
        // Validate that result count matches input count
        if (results.size != images.size) {
            Log.d(TAG, "ERROR: Result count (${results.size}) != images count (${images.size})")
            Log.d(TAG, "Strategy: ${strategy.javaClass.simpleName}")
            Log.d(TAG, "Images: ${images.map { it.ptsUs }}")
            Log.d(TAG, "Results: ${results.map { it.size }}")
            
            // Fallback: process images individually
            Log.d(TAG, "Using fallback: processing images individually")
            return images.map { imageData ->
                recognizeImage(imageData.imageBuffer, imageData.frameIndex)
            }
        }
        
        return results
    }

    public fun recognizeImage(
        imageBuffer: ImageBuffer,
        frameIndex: Int
    ): List<FaceObject> {
        return runSynchronized {
            val rawFaces = extractFeatures(imageBuffer, frameIndex)
            assignFaceIds(rawFaces, imageBuffer)
        }
    }

    fun assignFaceIds(sdkFaces: List<PfsdkFace>, imageBuffer: ImageBuffer): List<FaceObject> {
        if (sdkFaces.isEmpty()) return emptyList()
        val pairs = pairFaces(sdkFaces, imageBuffer)
        val result = pairs.map { it.face }
        // Registration comes after matching, so the ids handed out for this frame are based on the
        // tracks as they stood before it.
        registerFacePairs(pairs)
        return result
    }

    fun pairFaces(sdkFaces: List<PfsdkFace>, imageBuffer: ImageBuffer): List<FacePair> {
        if (sdkFaces.isEmpty()) return emptyList()
        // The sorted copy is discarded; faces keep their input order below
        sdkFaces.sortedBy {it.faceQuality}

        val faceObjects = matchFaces(sdkFaces, Size(imageBuffer.width, imageBuffer.height))

        return faceObjects.mapIndexed { index, faceId ->
            FacePair(
                sdkFace = sdkFaces[index],
                face = faceId,
                imageBuffer = imageBuffer
            )
        }
    }

    fun registerFacePairs(facePairs: List<FacePair>) {
        updateCount++
        
        if (facePairs.size > 1) {
            // Ids seen together in one frame go to the conflict graph, which the merger receives;
            // a single face has nothing to conflict with.
            exclusionTable.addConflicts(facePairs.map { it.face.id })
        }
        for (pair in facePairs) {
            if (pair.face.id < faces.size) {
                // A merge is tried only when updateFace reports true for the existing track.
                if (faces[pair.face.id].updateFace(pair.sdkFace, pair.imageBuffer)) {
                    idMerger.mergeOne(pair.face.id, pair.sdkFace, faces, exclusionTable)
                }
            } else {
                // New ids are appended, which keeps index equal to id only when they arrive as
                // faces.size, faces.size + 1 and so on.
                val face =FaceTrack(pair.face.id)
                face.updateFace(pair.sdkFace, pair.imageBuffer)
                faces.add(face)
            }
        }
    }

    fun getFacePairs(imageBuffer: ImageBuffer, frameIndex: Int): List<FacePair> {
        return runSynchronized {
            // A cache hit returns the pairs from the first call for this frame, even if the tracks
            // have changed since.
            if (faceCache.containsKey(frameIndex)) {
                faceCache[frameIndex]!!
            } else {
                val sdkFaces = extractFeatures(imageBuffer, frameIndex)
                val facePairs = pairFaces(sdkFaces, imageBuffer)
                faceCache[frameIndex] = facePairs
                facePairs
            }
        }
    }

    fun extractFeatures(
        imageBuffer: ImageBuffer,
        frameIndex: Int
    ): List<PfsdkFace> {
        return runSynchronized {
            if (!rawFaceCache.containsKey(frameIndex)) {
                // Extraction runs once per frame index until removeFace, clearCaches or resetState
                // drops the entry; the !! below cannot fail because the entry was just stored.
                rawFaceCache[frameIndex] = engine.extractFaces(imageBuffer, frameIndex)
            }
            rawFaceCache[frameIndex]!!
        }
    }

    fun <T> runSynchronized(operation: () -> T): T {
        // The JVM monitor is reentrant, so nested calls such as recognizeImage into
        // extractFeatures, or a strategy wrapping getFaceIds, do not block themselves.
        return synchronized(lock) {
            operation()
        }
    }

    fun finalizeMappings(): Map<Int, Int> {
        Log.d(TAG, "Starting to finalize face list, merge mapping count: ${idMerger.getMergedIds().size}")
        Log.d(TAG, "Exclusion table: ${exclusionTable.toListMap().toList()}")
        val finalizationProcessor = FaceFinalizationProcessor(config, updateCount)
        val result = finalizationProcessor.finalizeFaces(idMerger.getMergedIds(), faces)
        // Merged ids are cleared after use, so a second call finalizes only the merges made since
        // this one.
        idMerger.reset()
        Log.d(TAG, "Completed finalizing face list: ${result.finalIdMap.toList()}")
        Log.d(TAG, "Remaining face count: ${faces.size}, total ID mapping relationships: ${result.finalIdMap.size}")
        return result.finalIdMap
    }
    


    fun matchFaces(
        currentFeatures: List<PfsdkFace>,
        originalImageSize: android.util.Size
    ): List<FaceObject> {
        // Matching sees the current tracks and merged ids, so the result for a frame depends on
        // which frames were registered before it.
        return matcher.match(currentFeatures, originalImageSize, faces, idMerger.getMergedIds())
    }


    fun resetState() {
        runSynchronized {
            engine.resetTimings()
            rawFaceCache.clear()
            faceCache.clear()
            faces.clear()
            exclusionTable.clear()
            idMerger.reset()
            updateCount = 0
        }
    }

    fun release() {
        engine.release()
    }

    /**
     * The key is a frame index; only cached detections and pairs go, and the tracks are kept.
     */
    fun removeFace(key: Int){
        runSynchronized {
            rawFaceCache.remove(key)
            faceCache.remove(key)
        }
    }

    fun clearCaches(){
        runSynchronized {
            rawFaceCache.clear()
            faceCache.clear()
        }
    }


    fun updateFaceIds(
        datas: MutableList<FaceObject>
    ) {
        // All pending merges run first so that finalizeMappings sees them.
        idMerger.mergeAll(faces, exclusionTable)

        val finalIdMap = finalizeMappings()
        Log.d(TAG, "Starting to update face IDs, mapping relationships: $finalIdMap")

        for (i in datas.indices) {
            val oldId = datas[i].id
            val newId = finalIdMap[oldId]

            // Ids missing from the map keep their value: with the map {5 to 2}, ids [5, 3] become
            // [2, 3].
            datas[i].id = newId?:oldId
        }
        Log.d(TAG, "Completed updating face IDs")
    }
    
    companion object {
    }
}
