/*
 * Application that, on process start, creates an AudioFocusHelper, stores the shared PlayerManager
 * instance and prepares the toast and notification-channel singletons. The other fields are plain
 * mutable state that lives as long as the process.
 */
package com.fensatra.musicshow

import android.telephony.TelephonyDisplayInfo
import com.fensatra.musicshow.download.managers.MusicShowNotificationManager
import com.fensatra.musicshow.download.utils.ToastManager
import com.fensatra.musicshow.player.PlayerManager
import com.fensatra.musicshow.utilities.AudioFocusHelper
import com.priralio.play_lib.AppApplication

class MyApplication : AppApplication() {
    var mAudioFocusHelper: AudioFocusHelper? = null
    var mTelephonyDisplayInfo: TelephonyDisplayInfo? = null
    var mPlayerManager: PlayerManager? = null
    var mIsOpenExternalScreen = false
    var mIsOpenReversePlay = false
    var mIsAudioMode = false

    override fun onCreate() {
        super.onCreate()
        mAudioFocusHelper = AudioFocusHelper()
        mPlayerManager = PlayerManager.getInstance()
        // ToastManager gets the application here, before any activity is created, so toasts shown
        // later have a context.
        ToastManager.getInstance().init(this)
        // All notification channels are made once at startup.
        MusicShowNotificationManager.getInstance().makeChannelAll(this)
    }
}
