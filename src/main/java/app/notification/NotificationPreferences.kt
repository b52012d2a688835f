/*
 * Stores notification state in the private preference file "NOTIFICATION_PREFERENCE": the last
 * message nid, the FCM token, and any long or string values set through the generic helpers. Every
 * write uses apply(), so it is saved asynchronously.
 */
package app.notification

import android.content.Context
import app.log.PreferencesWrapper

abstract class NotificationPreferences {

    companion object {

        /**
         * Created once per process with the companion object and shared by every accessor.
         */
        private val preferences = PreferencesWrapper("NOTIFICATION_PREFERENCE", Context.MODE_PRIVATE)

        fun getPreferences() = preferences

        /**
         * Returns defaultValue when no nid has been saved yet.
         */
        fun getMessageNId(defaultValue: Long) = getLong2("MessageNId", defaultValue)

        fun saveMessageNId(nId: Long) {
            getPreferences().edit().putLong("MessageNId", nId).apply()
        }

        fun getLong2(key: String?, defaultValue: Long):Long {
            return getPreferences().getLong(key, defaultValue)
        }

        fun putLong2(key: String?, value:Long){
            getPreferences().edit().putLong(key, value).apply()
        }

        fun putString2(key: String?, value:String?){
            getPreferences().edit().putString(key, value).apply()
        }

        fun saveFcmToken(token: String?) {
            getPreferences().edit().putString("FCMToken", token).apply()
        }
    }
}
