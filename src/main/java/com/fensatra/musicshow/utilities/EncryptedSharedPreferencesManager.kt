/*
 * Wraps a preferences file named IdolPrefs whose keys and values are encrypted under a master key
 * with the default alias. Each put makes one edit and applies it in the background. Each get reads
 * through with the caller's default.
 */
package com.fensatra.musicshow.utilities

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class EncryptedSharedPreferencesManager (context: Context) {
    /**
     * Assigned once in init; since it is public, callers can also use it directly.
     */
    var mSharedPreferences: SharedPreferences

    init {
        val masterKey = MasterKey.Builder(context.applicationContext, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        mSharedPreferences = EncryptedSharedPreferences.create(
            context.applicationContext,
            "IdolPrefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * A null value removes the key, as with plain SharedPreferences.
     */
    fun putString(key: String, value: String?) {
        // apply() returns at once; a get right after it already sees the new value in memory.
        mSharedPreferences.edit().putString(key, value).apply()
    }

    fun putInt(key: String, value: Int) {
        mSharedPreferences.edit().putInt(key, value).apply()
    }

    fun putLong(key: String, value: Long) {
        mSharedPreferences.edit().putLong(key, value).apply()
    }

    fun putFloat(key: String, value: Float) {
        mSharedPreferences.edit().putFloat(key, value).apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        mSharedPreferences.edit().putBoolean(key, value).apply()
    }

    fun getString(key: String, defValue: String?): String? {
        return mSharedPreferences.getString(key, defValue)
    }

    /**
     * A key stored under another type throws ClassCastException instead of returning the default.
     */
    fun getInt(key: String, defValue: Int): Int {
        return mSharedPreferences.getInt(key, defValue)
    }

    fun getLong(key: String, defValue: Long): Long {
        return mSharedPreferences.getLong(key, defValue)
    }

    fun getFloat(key: String, defValue: Float): Float {
        return mSharedPreferences.getFloat(key, defValue)
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        return mSharedPreferences.getBoolean(key, defValue)
    }
}
