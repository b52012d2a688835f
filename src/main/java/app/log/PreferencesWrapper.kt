/*
 * Delegates each SharedPreferences call unchanged to the store that name and mode select, fetched
 * from whatever context AppContextHolder returns at the moment of the call; the wrapper itself
 * holds no data.
 */
package app.log

import android.content.SharedPreferences
import app.context.AppContextHolder

/**
 * Named shared preferences of the application context, looked up on each use so a wrapper kept in
 * a static field always reads the current application's store.
 */
class PreferencesWrapper(private val name: String, private val mode: Int) : SharedPreferences {
    /**
     * A getter, not a stored field, so each member below calls getSharedPreferences again.
     */
    private val prefs: SharedPreferences
        get() = AppContextHolder.getContext().getSharedPreferences(name, mode)

    override fun getAll(): MutableMap<String, *> = prefs.all
    override fun getString(key: String?, defValue: String?): String? = prefs.getString(key, defValue)
    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? =
        prefs.getStringSet(key, defValues)
    override fun getInt(key: String?, defValue: Int): Int = prefs.getInt(key, defValue)
    override fun getLong(key: String?, defValue: Long): Long = prefs.getLong(key, defValue)
    override fun getFloat(key: String?, defValue: Float): Float = prefs.getFloat(key, defValue)
    override fun getBoolean(key: String?, defValue: Boolean): Boolean = prefs.getBoolean(key, defValue)
    override fun contains(key: String?): Boolean = prefs.contains(key)
    /**
     * The editor is tied to the store fetched here, so its commit or apply writes there.
     */
    override fun edit(): SharedPreferences.Editor = prefs.edit()
    /**
     * SharedPreferences keeps listeners weakly, so callers must hold their own reference.
     */
    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) =
        prefs.registerOnSharedPreferenceChangeListener(listener)
    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) =
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
}
