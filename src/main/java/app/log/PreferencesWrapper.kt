package app.log

import android.content.Context
import android.content.SharedPreferences
import app.context.AppContextHolder

/** Named shared preferences of the application context. */
class PreferencesWrapper(name: String, mode: Int) :
    SharedPreferences by AppContextHolder.getContext().getSharedPreferences(name, mode)
