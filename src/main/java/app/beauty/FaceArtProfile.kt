/*
 * Builds face art templates from layered images. buildTemplates() turns the top and bottom layer
 * lists into FaceArtBuffer arrays, decoding each layer's model image into tightly packed 4-byte
 * pixels placed at its anchor. buildTemplate() then hands the array to the native composeFaceArt
 * call under the VenusScope lock. It wraps the composed result in an ARGB_8888 bitmap on a
 * LiveFaceArtTemplate.
 */
package app.beauty

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.log.Diagnostics
import app.media3.VenusScope
import com.torletro.clgpuimage.CLMakeupLiveFilter
import java.nio.ByteBuffer

class FaceArtProfile(
    map: Map<String, Any>
) : Toggleable(map) {

    val bottomLayers: List<ModelEffectBase> =
        ((map["bottomLayers"] as? List<Map<String, Any>>) ?: emptyList()).map {
            // The !! makes a layer map that fromMap cannot parse throw a NullPointerException
            // during construction.
            ModelEffectBase.fromMap(it)!!
        }
    private val models: List<ByteArray> = (map["models"] as? List<ByteArray>) ?: emptyList()
    val topLayers: List<ModelEffectBase> =
        ((map["topLayers"] as? List<Map<String, Any>>) ?: emptyList()).map {
            ModelEffectBase.fromMap(it)!!
        }

    init {
        Diagnostics.debug("FaceArtDecodableProfile", map.toString())
    }

    var topTemplate: CLMakeupLiveFilter.LiveFaceArtTemplate? = null
        private set
    var bottomTemplate: CLMakeupLiveFilter.LiveFaceArtTemplate? = null
        private set

    /**
     * Assumes 4 bytes per pixel and strips row padding: width 3 with rowBytes 16 copies 12 bytes
     * per row from offset r * 16 to r * 12; when rowBytes already equals width * 4 the raw array
     * is returned as is.
     */
    private fun copyTightPixels(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        val stride = bitmap.rowBytes
        val tightStride = width * 4
        val tempBuffer = ByteBuffer.allocate(stride * height)
        bitmap.copyPixelsToBuffer(tempBuffer)
        val tempArray = tempBuffer.array()
        if (tightStride == stride) {
            return tempArray
        }
        val tightArray = ByteArray(width * height * 4)
        repeat(height) { r ->
            System.arraycopy(tempArray, r * stride, tightArray, r * tightStride, tightStride)
        }
        return tightArray
    }

    /**
     * A template is set only for a non-empty layer list; otherwise it keeps its previous value,
     * initially null.
     */
    fun buildTemplates() {
        if (topLayers.isNotEmpty()) {
            topTemplate = buildTemplate(buildLayers(topLayers))
        }
        if (bottomLayers.isNotEmpty()) {
            bottomTemplate = buildTemplate(buildLayers(bottomLayers))
        }
    }

    /**
     * Returns null when there are no models or no layers. The return inside the inline
     * forEachIndexed leaves the whole method at the first layer whose modelIndex is out of range,
     * so that buffer and every later one stay default FaceArtBuffer objects.
     */
    fun buildLayers(layers: List<ModelEffectBase>): Array<FaceArtBuffer>? {
        if (models.isEmpty() || layers.isEmpty()) return null
        val buffers = Array(layers.size) { index -> FaceArtBuffer() }
        layers.forEachIndexed { layerIndex, layer ->
            val modelIndex = layer.modelIndex
            if (modelIndex >= 0 && modelIndex < models.size) {
                val modelBitmap =
                    BitmapFactory.decodeByteArray(models[modelIndex], 0, models[modelIndex].size)
                val buffer = buffers[layerIndex]
                buffer.intensity = 100
                buffer.width = modelBitmap.width
                buffer.height = modelBitmap.height
                buffer.stride = buffer.width * 4
                buffer.data = copyTightPixels(modelBitmap)
                // Only the first two anchor values are read, as the layer's x and y position.
                buffer.face_art_roi.x = (layer.anchor[0] as Number).toInt()
                buffer.face_art_roi.y = (layer.anchor[1] as Number).toInt()
            } else {
                return buffers
            }
        }
        return buffers
    }

    /**
     * With null or empty buffers, or when the composed result has no data, the template comes back
     * with no bitmap or size set.
     */
    private fun buildTemplate(buffers: Array<FaceArtBuffer>?): CLMakeupLiveFilter.LiveFaceArtTemplate {
        fun tmp(): FaceArtBuffer {
            return FaceArtBuffer()
        }

        val template = CLMakeupLiveFilter.LiveFaceArtTemplate()
        if (!buffers.isNullOrEmpty()) {
            // Scratch and output buffers for composeFaceArt; only tmpResult is read afterwards.
            val tmpOutput = tmp()
            val tmp1 = tmp()
            val tmp2 = tmp()
            val tmp3 = tmp()
            val tmp4 = tmp()
            val tmp5 = tmp()
            val tmp6 = tmp()
            val tmp7 = tmp()
            val tmpResult = tmp()
            VenusScope.current().let { venus ->
                val lock = venus.lock
                // composeFaceArt runs only while holding the lock. The finally block releases the
                // lock even if compose throws.
                lock.lock()
                try {
                    venus.composeFaceArt(
                        buffers,
                        tmpOutput,
                        tmp1,
                        tmp2,
                        tmp3,
                        tmp4,
                        tmp5,
                        tmp6,
                        tmp7,
                        tmpResult
                    )
                } finally {
                    lock.unlock()
                }
            }
            tmpResult.data?.let {
                val resultBuffer = ByteBuffer.wrap(it)
                template.faceart_template = Bitmap.createBitmap(
                    tmpResult.width,
                    tmpResult.height,
                    Bitmap.Config.ARGB_8888
                ).apply { copyPixelsFromBuffer(resultBuffer) }
                template.texture_width = tmpResult.width
                template.texture_height = tmpResult.height
            }
        }
        return template
    }
}
