/*
 * Reads and writes string values in one private shared-preferences file. A missing key reads back
 * as an empty string, never null.
 */
package app.prefs

import android.content.Context

/** String values kept in the app's shared preferences. */
object Prefs {
    private const val NAME = "app_prefs"

    @JvmStatic
    fun put(context: Context, key: String, value: String) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    @JvmStatic
    fun getKey(context: Context, key: String): String =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "") ?: ""
}
