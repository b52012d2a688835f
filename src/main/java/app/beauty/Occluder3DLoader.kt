/*
 * Loads 3D models, their textures and a face occluder entirely within the constructor, through one
 * VenusLive taken from VenusScope. An OBB path whose file exists is split into parent directory
 * and base name and loaded into obbModels; only when that yields models are material bitmaps
 * decoded into materialBitmaps, HDR textures loaded into hdrTextures, and the occluder loaded into
 * faceOccluderModels. Each native call takes and releases venusLive.lock around itself alone. Both
 * caches are keyed by the texture_image name as written in the model, and a failed bitmap decode
 * clears that name on the model.
 */
package app.beauty

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import app.log.Diagnostics
import app.media3.VenusScope
import com.torletro.clgpuimage.CLMakeupLive3DFilter
import com.torletro.clgpuimage.CLMakeupLiveFilter.LiveObject3DMaterialData
import com.torletro.clgpuimage.CLMakeupLiveFilter.LiveObject3DModel
import com.torletro.youcammakeup.core.Object3DFiles
import com.torletro.youcammakeup.core.VenusLive
import object3d.Object3DLoadCallback
import java.io.File

/**
 * Loads the OBB 3D models with their material bitmaps and HDR textures,
 * followed by the face occluder models.
 *
 * All native loads go through the [VenusLive] object's fair lock.
 */
class Occluder3DLoader(
    @JvmField val occluderPath: String,
    obbPath: String
) {

    val obbModels = ArrayList<LiveObject3DModel>()
    val faceOccluderModels = ArrayList<LiveObject3DModel>()
    val materialBitmaps = HashMap<String, Bitmap>()
    val hdrTextures = HashMap<String, CLMakeupLive3DFilter.Live3DHDRTextureData>()

    /** Passed to the OBB model load. */
    val loadCallback: Object3DLoadCallback = Object3DLoadCallback()

    init {
        val venusLive = VenusScope.current()

        // Load OBB if the file exists
        val obbFile = File(obbPath)
        if (obbFile.exists()) {
            // For a file named head.v2.obb the name passed to the loader is head, so every
            // dot-separated part after the first is dropped.
            val obbFileName = obbFile.name
            // Split by "." then take the first element
            val obbName = obbFileName.split(".")[0]
            val parentDir = obbFile.parent
            if (parentDir != null) {
                loadWithLock(venusLive, parentDir, obbName, obbModels, false, true, loadCallback)
                // With no OBB models, no textures are read and no occluder is loaded either.
                if (obbModels.isNotEmpty()) {
                    loadMaterials(parentDir, obbModels, materialBitmaps)
                    loadHdrTextures(venusLive, parentDir, obbModels, hdrTextures)
                    loadOccluder(venusLive)
                }
            }
        }
    }

    /**
     * Load the mean face occluder model (the default face occluder when no custom path given).
     */
    private fun loadMeanFaceOccluder(venusLive: VenusLive) {
        val objectDir = Object3DFiles.getObject3dDir()
        loadWithLock(venusLive, objectDir, "mean_face_occluder", faceOccluderModels, true, true, Object3DLoadCallback())
    }

    /**
     * Load HDR textures for models that require them.
     */
    private fun loadHdrTextures(
        venusLive: VenusLive,
        dir: String,
        models: List<LiveObject3DModel>,
        cache: MutableMap<String, CLMakeupLive3DFilter.Live3DHDRTextureData>
    ) {
        // Names containing "hdr" are loaded here, while loadMaterialBitmap skips names containing
        // ".hdr".
        for (i in models.indices) {
            val envData = models[i].environment_data
            if (!envData.texture_image.contains("hdr")) continue
            val filePath = "$dir/${envData.texture_image}"
            // A texture name shared by several models is loaded once, by the first model that uses
            // it.
            if (cache[envData.texture_image] != null) continue
            val texData = CLMakeupLive3DFilter.Live3DHDRTextureData()
            val lock = venusLive.lock
            // The lock covers only the native call and is released in finally even if that call
            // throws.
            lock.lock()
            try {
                venusLive.loadHdrTexture(filePath, texData)
            } finally {
                lock.unlock()
            }
            cache[envData.texture_image] = texData
        }
    }

    /**
     * Forwards both flags unchanged; the OBB load passes addDepthWrite false, whereas both
     * occluder loads pass true.
     */
    private fun loadWithLock(
        venusLive: VenusLive,
        dir: String,
        name: String,
        outModels: MutableList<LiveObject3DModel>,
        addDepthWrite: Boolean,
        isFaceOccluder: Boolean,
        callback: Object3DLoadCallback
    ) {
        val lock = venusLive.lock
        lock.lock()
        try {
            venusLive.loadObject3D(dir, name, outModels, addDepthWrite, isFaceOccluder, callback)
        } finally {
            lock.unlock()
        }
    }

    private fun loadMaterials(
        dir: String,
        models: List<LiveObject3DModel>,
        cache: MutableMap<String, Bitmap>
    ) {
        val bmpOptions = BitmapFactory.Options().apply {
            inSampleSize = 1
            inJustDecodeBounds = false
        }
        // Each model has six material slots, and the shared cache means a texture name repeated
        // across slots or models is decoded once.
        for (i in models.indices) {
            val model = models[i]
            loadMaterialBitmap(dir, model.ambient_data, cache)
            loadMaterialBitmap(dir, model.diffuse_data, cache)
            loadMaterialBitmap(dir, model.specular_data, cache)
            loadMaterialBitmap(dir, model.normal_map_data, cache)
            loadMaterialBitmap(dir, model.environment_data, cache)
            loadMaterialBitmap(dir, model.orm_data, cache)
        }
    }

    private fun loadMaterialBitmap(
        dir: String,
        materialData: LiveObject3DMaterialData,
        cache: MutableMap<String, Bitmap>
    ) {
        val bmpOptions = BitmapFactory.Options().apply {
            inSampleSize = 1
            inJustDecodeBounds = false
        }
        // Empty names have no texture, and ".hdr" names are handled by loadHdrTextures.
        if (materialData.texture_image.isEmpty()) return
        if (materialData.texture_image.contains(".hdr")) return

        // Try exact path first
        var filePath = "$dir/${materialData.texture_image}"
        val file = File(filePath)
        // If the exact path is missing, a file differing only in case is used instead, e.g.
        // texture_image "Skin.PNG" with "skin.png" on disk; when none matches, filePath stays the
        // exact path and the decode below fails.
        if (!file.exists()) {
            // Case-insensitive filename match against dir.
            val parent = File(dir)
            val matched = parent.list { _, name ->
                name.equals(materialData.texture_image, ignoreCase = true)
            }
            if (matched != null && matched.isNotEmpty()) {
                filePath = "$dir/${matched[0]}"
                Diagnostics.Logger.warn(
                    "ApplyEffectCtrl",
                    "loadMaterialData path name case not matched!, obb: ${materialData.texture_image}, real file:${matched[0]}"
                )
            }
        }

        // The cache key stays the name from the model, not the real file name found above.
        if (cache[materialData.texture_image] == null) {
            val bitmap = BitmapFactory.decodeFile(filePath, bmpOptions)
            if (bitmap != null) {
                cache[materialData.texture_image] = bitmap
            } else {
                // Clearing the name marks the slot as untextured, so a later call with the same
                // material data returns early; another model naming the same file still retries
                // the decode.
                materialData.texture_image = ""
            }
        }
    }

    /**
     * Load the face occluder model. If a custom occluder path exists, load it;
     * otherwise, load the mean face occluder.
     */
    private fun loadOccluder(venusLive: VenusLive) {
        // An empty path, or a path whose file does not exist, falls back to the mean face
        // occluder.
        if (TextUtils.isEmpty(occluderPath)) {
            loadMeanFaceOccluder(venusLive)
        } else {
            val occluderFile = File(occluderPath)
            if (occluderFile.exists()) {
                val fileName = occluderFile.name
                val occluderName = fileName.split(".")[0]
                val parentDir = occluderFile.parent
                loadWithLock(venusLive, parentDir, occluderName, faceOccluderModels, true, true, Object3DLoadCallback())
            } else {
                loadMeanFaceOccluder(venusLive)
            }
        }
    }

    companion object
}
