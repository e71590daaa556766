/*
 * Requests media audio focus and reduces the system's focus changes to one boolean callback. The
 * callback gets true on a permanent or transient loss and false when focus is regained.
 * requestAudioFocus stores its callback in a field that the listener reads, so each new request
 * replaces the one before.
 */
package com.fensatra.musicshow.utilities

import android.content.Context
import android.media.AudioManager
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat

class AudioFocusHelper() {
    /**
     * Null until the first request, so focus changes before then reach no one.
     */
    private var mAudioFocusCallback: ((Boolean) -> Unit)? = null

    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        MLogger.d("flutter", "JDH : onAudioFocusChange : AUDIO FOCUS : focusChange :: $focusChange")
        // Any other value, such as a can-duck loss, matches no branch and invokes nothing.
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                MLogger.d("flutter","onAudioFocusChange AUDIOFOCUS_GAIN")
                mAudioFocusCallback?.invoke(false)
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS -> {
                MLogger.d("flutter","onAudioFocusChange AUDIOFOCUS_LOSS")
                mAudioFocusCallback?.invoke(true)
            }
        }
    }

    fun requestAudioFocus(context: Context, audioFocusCallback: (lossFocus:Boolean) ->Unit) {
        // It is set before the request so that changes arriving right after the grant find it.
        mAudioFocusCallback = audioFocusCallback
        try {
            MLogger.d("flutter", "오디오 포커스 권한 가져오기")
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val focusAttributes = AudioAttributesCompat.Builder()
                .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                .build()

            val focusRequest =
                AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(focusAttributes)
                    .setWillPauseWhenDucked(false) //serve a impostare l'allow duck to false
                    .setOnAudioFocusChangeListener(audioFocusChangeListener)
                    .build()

            val focusRequestResult = AudioManagerCompat.requestAudioFocus(
                audioManager, focusRequest
            )

            // Only a granted result is logged; any other result is ignored, and the callback stays
            // stored.
            if (focusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                MLogger.i("flutter","AppSoundFocus true 세팅 !")
            }
        } catch (ex: Exception) {
            // Any exception, including a failed cast of the system service, is swallowed and the
            // request is skipped.
            null
        }
    }

}
