/*
 * Declares the callbacks that a full-screen player UI calls on its host, adding to those of
 * ControllerClickListener. It mixes commands with queries: the host answers through Boolean, Int,
 * Float and Point results and properties, while the Unit methods carry actions such as zoom, seek,
 * rotation and showing lists.
 */
package com.fensatra.musicshow.view

import android.graphics.Point
import android.view.MotionEvent

import com.fensatra.musicshow.controller.ControllerClickListener

interface FullUiClickListener: ControllerClickListener {
    /**
     * Defaults declared here hold for every implementation, which may not restate them; callers
     * that leave out isOn pass false.
     */
    fun onClickUHD(isOn: Boolean = false)
    val onUhd: Boolean
    fun isAngleMode(): Boolean
    fun isTabletFancamMode(): Boolean
    fun angleClick()
    fun startSlowMode()
    fun finishSlowMode()
    fun slowModeSeekChange(num: Int)
    fun setSpeed(value: Float)
    fun showSlowModeRefreshView(mode: Int)

    fun finish()
    fun cropFullscreen(isOn: Boolean)
    val zoomLayerSize: Point
    val screenSize: Point

    fun isMemberPlayerShow(): Boolean
    fun isMemberMode(): Boolean
    fun getMemberViewCount(): Int
    fun memberClick(isOn: Boolean = false)

    fun onClickTimeMachine()

    fun resetZoom()
    fun showZoom(visible: Boolean = true)
    fun setZoom(zoom: FloatArray)
    fun setFrame(width: Float, height: Float, fX: Float, fY: Float)
    fun getFrameWidth(): Float
    fun getFrameHeight(): Float
    fun rotateChange()
    fun sensorRotateChange(orientation: Int)
    fun isAutoPlayCheck(): Boolean
    fun showUserTip()
    fun hideUserTip()
    fun slowModePausePlay()
    fun getReversePlayerCurrentTime(): Int
    fun getReversePlayerTotalTime(): Int
    fun startRealTimePlayer()
    fun showVodClipList()
    fun hideVodClipList()
    fun showLiveChannelList()
    fun onVodCue(value: String)
    fun setMinimap(scale: Float, left: Int, top: Int, right: Int, bottom: Int)
    fun onClickEvent(e: MotionEvent?)
    fun initMainPlayerLayout(e: MotionEvent)
    fun wingSubDisplaySetTimemachineSeek(albumId: String?)
    fun wingSubDisplaySetTimemachineOff()
    /**
     * Under the same rule, leaving out isShowToast passes false.
     */
    fun is4KLiveAble(isShowToast: Boolean = false): Boolean
    fun showAlertLogin()
    fun hideChatField(): Boolean

    fun closeChildPlayer(playerInstantNum: Int)
    fun showControllerMenu()

    fun showPopupPlayer()
    fun showHeartButton(isShow: Boolean)
    fun checkAudioFocusMute()
}
