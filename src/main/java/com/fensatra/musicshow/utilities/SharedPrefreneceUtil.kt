/*
 * Helpers that read, write, clear and copy app settings. The helpers that take a Context open the
 * store through EncryptedSharedPreferencesManager and key each entry by the Cmd value's
 * toString(). Each read or write builds a fresh manager, and writes use apply(), so they are
 * queued rather than committed before returning.
 */
package com.fensatra.musicshow.utilities

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

fun clear(context: Context) {
    val encryptedSharedPreferencesManager: EncryptedSharedPreferencesManager = EncryptedSharedPreferencesManager(context)
    val sharedPreferences = encryptedSharedPreferencesManager.mSharedPreferences
    if (sharedPreferences != null) {
        val editor = sharedPreferences.edit()
        editor.clear()
        editor.apply()
    }
}

fun SharedPreferences.clear() {
    edit { clear() }
}

fun getPreference(context: Context, cmd: Cmd, default: Int): Int {
    return EncryptedSharedPreferencesManager(context).mSharedPreferences.getInt(cmd.toString(), default)
}

fun getPreference(context: Context, cmd : Cmd, default: Boolean): Boolean {
    return EncryptedSharedPreferencesManager(context).mSharedPreferences.getBoolean(cmd.toString(), default)
}

fun getPreference(context: Context, cmd : Cmd, default: String): String {
    // A stored null string falls back to the supplied default.
    return EncryptedSharedPreferencesManager(context).mSharedPreferences.getString(cmd.toString(), default) ?: default
}

fun setPreference(context: Context, cmd: Cmd, data: Any) {
    EncryptedSharedPreferencesManager(context).mSharedPreferences.edit().apply {
        // Only Int, Boolean and String are stored; any other type leaves the editor empty, yet
        // apply() still runs.
        when(data) {
            is Int -> putInt(cmd.toString(), data)
            is Boolean -> putBoolean(cmd.toString(), data)
            is String -> putString(cmd.toString(), data)
            else -> {}
        }
    }.apply()
}

inline fun SharedPreferences.copyTo(dest: SharedPreferences) {
    val editor = dest.edit()
    // Any value that is not a String, Int or Boolean throws before apply(), so none of the copied
    // entries reach dest.
    all.forEach { (key, value) ->
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> error("Unknown value type: $value")
        }
    }
    editor.apply()
}
