/*
 * Reads and writes a few values in the encrypted shared preferences from
 * EncryptedSharedPreferencesManager, behind a lazily created shared instance.
 */
package com.fensatra.musicshow.download.managers

import android.content.Context
import com.fensatra.musicshow.utilities.EncryptedSharedPreferencesManager

class AppPreferences(context: Context) {
    private val mSharedPreferences = EncryptedSharedPreferencesManager(context).mSharedPreferences


    /**
     * apply queues the write and returns without waiting for it to reach storage.
     */
    fun putDestroyed(isDestroyed: Boolean) {
        mSharedPreferences.edit().putBoolean(PREF_KEY_APPLICATION_DESTROYED, isDestroyed).apply()
    }


    /**
     * Empty string when the key is absent or holds null, and the same holds for sessionId.
     */
    val userId: String
        get() = mSharedPreferences.getString(PREF_KEY_USER_ID, "") ?: ""

    val sessionId: String
        get() = mSharedPreferences.getString(PREF_KEY_USER_SESSION_ID, "") ?: ""

    companion object {


        private var mInstance: AppPreferences? = null

        private val PREF_KEY_APPLICATION_DESTROYED = "app::destroyed"

        private val PREF_KEY_USER_SESSION_ID = "app::user::sid"

        private val PREF_KEY_USER_ID = "app::user::id"


        /**
         * The first call's context builds the instance; later calls return it and ignore their
         * context.
         */
        @JvmStatic
        fun getInstance(context: Context): AppPreferences {
            if (mInstance == null) {
                mInstance = AppPreferences(context)
            }
            return mInstance!!
        }

    }
}
