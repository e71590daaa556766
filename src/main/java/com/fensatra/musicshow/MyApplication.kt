package com.fensatra.musicshow

import com.fensatra.musicshow.utilities.AudioFocusHelper
import com.priralio.play_lib.AppApplication

class MyApplication : AppApplication() {
    var mAudioFocusHelper: AudioFocusHelper? = null

    override fun onCreate() {
        super.onCreate()
        mAudioFocusHelper = AudioFocusHelper()
    }
}
