/*
 * Exposes platform version checks. The SDK extension levels are read once, when the object is
 * initialised, and are 0 below API R, because SdkExtensions is only available from R. isAtLeastS
 * also accepts preview builds of S that report an older API level.
 */
package app.build

import android.os.Build
import android.os.ext.SdkExtensions
import java.util.Locale

object BuildVersion{

    @JvmField
    val sdkExtensionVersion30: Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) SdkExtensions.getExtensionVersion(
            Build.VERSION_CODES.R) else 0

    @JvmField
    val sdkExtensionVersion31: Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) SdkExtensions.getExtensionVersion(
            Build.VERSION_CODES.S) else 0

    @JvmField
    val sdkExtensionVersion33: Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) SdkExtensions.getExtensionVersion(
            Build.VERSION_CODES.TIRAMISU) else 0

    @JvmField
    val adServicesExtensionVersion: Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) SdkExtensions.getExtensionVersion(
            SdkExtensions.AD_SERVICES) else 0

    @JvmStatic
    fun isCodenameAtLeast(codename: String, buildCodename: String): Boolean {
        // Release builds report the codename "REL", so they never count as previews.
        return if ("REL" == buildCodename) {
            false
        } else buildCodename.uppercase(Locale.ROOT).compareTo(
            codename.uppercase(
                Locale.ROOT
            )
        ) >= 0
    }

    /**
     * Returns whether the API level is at least **S**.
     */
    @JvmStatic
    fun isAtLeastS(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            true
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API R, a preview whose codename is S or later still counts as S.
            isCodenameAtLeast("S", Build.VERSION.CODENAME)
        } else {
            false
        }
    }
}
