/*
 * Holds the Android package name that Gson fills from the "androidPackageName" JSON key.
 */
package net.valdenor.flutterinstallappplugin

import com.google.gson.annotations.SerializedName

data class AppConfig(
    @SerializedName(value = "androidPackageName") var androidPackageName: String
)
