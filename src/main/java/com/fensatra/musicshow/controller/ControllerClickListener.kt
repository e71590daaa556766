/*
 * Declares the actions a player control surface can ask its host to perform: seeking, including
 * time-machine seeking, play/pause and mute toggles, audio track choice, chat and login display,
 * full-player and back navigation, casting and sharing.
 */
package com.fensatra.musicshow.controller

import android.os.Handler
import android.widget.ImageButton

interface ControllerClickListener {
    val isChatAble: Boolean
    fun seekToTimemachine(position:Int, sec:Int)
    fun seekTo(sec:Int) : Boolean
    fun setAudioTrackPid(pid:Int) : Boolean
    fun togglePlayPause()
    fun toggleMute(btnSound: ImageButton):Boolean
    fun moveProgress(isForward: Boolean)
    fun moveToCjMain()
    fun showChat(visible: Boolean) // 채팅+connector 노출 여부
    fun showLoginPage()
    fun onClickFieldSound(isOn:Boolean)

    fun isRunning(): Boolean
    // UI 사이즈 변경
    fun moveToFullPlayer()
    fun moveToBack()
    fun sendCastingIntent()
    fun shareContent() // 공유하기
    fun openChatAlert()
    val chatHandler: Handler?

    fun moveToCjAdMoreBrowser()

}
