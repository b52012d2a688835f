/*
 * Holds fixed values: sample model image sizes read once from the native layer, a 450 by 300
 * template with four reference points, and bitmap decode options. Each instance also owns three
 * separate caches.
 */
package app.effect2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import app.cache.Cache
import com.torletro.youcammakeup.jniproxy.UIVenusJNI

class FaceConstants {
    companion object {
        val sampleWidth = UIVenusJNI.SAMPLE_MODEL_IMAGE_WIDTH_get()
        val sampleHeight = UIVenusJNI.SAMPLE_MODEL_IMAGE_HEIGHT_get()
    }

    val landmarkCache = Cache()
    val regionCache = Cache()
    val resultCache = Cache()

    abstract class TemplateConstants {
        companion object {
            val templateWidth = 450
            val templateHeight = 300

            val templatePoints = arrayOf<PointF>(
                PointF(142f, 143.5f),
                PointF(229f, 106.5f),
                PointF(316.5f, 143.5f),
                PointF(229f, 181f)
            )

            /**
             * ALPHA_8 stores one byte per pixel, so bitmaps decoded with these options keep only
             * an alpha channel.
             */
            val decodeOptions = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ALPHA_8 }


        }
    }
}
