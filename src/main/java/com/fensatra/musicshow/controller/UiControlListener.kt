package com.fensatra.musicshow.controller

import com.fensatra.musicshow.player.CudoPlayer
import com.fensatra.musicshow.player.DrmError

/**
 * Defaults declared here (isEnd false, errorCode null) hold for every implementation, since Kotlin
 * overrides cannot redeclare default arguments.
 */
interface UiControlListener {
    fun setHeartCurrent(progress: Int, isEnd: Boolean = false)
    fun playReady(player: CudoPlayer)

    fun onPlay()        // 단순 UI 변경
    fun onPause()       // 단순 UI 변경
    fun onPreparedDone()    // 플레이어 준비 완료 시
    fun onPrepared()    // 최초 빠른 준비 완료 시
    fun onStop()        // Player 종료 -> END 케이스와 중복으로 사용하지 않음
    fun onToastError(errorString: String) // 단순 메세지 노출
    fun onPlayerError(errorEventTypeMap: HashMap<String, Any?>)
    /**
     * Nullable; implementations must handle calls with no receiver code.
     */
    fun onReceiverError(receiverErrorCode: Int?)
    fun onDrmError(drmError: DrmError.ErrorData)
    fun onPlayerEnd()
    fun onBuffering()
    fun onBufferingDone()
    fun seekDone()
    fun onError(errorCode: String? = null) // 에러 메시지 노출

    // Reverse Play Start
    fun onReversePlayReady()
    fun onReversePlayPlay()
    fun onReversePlayStopped()
    fun onReversePlayEos()
    fun onReversePlayNotReady()
}
