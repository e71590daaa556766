package com.fensatra.musicshow.controller

import com.fensatra.musicshow.player.CudoPlayer
import com.fensatra.musicshow.player.DrmError

/**
 * Every callback of both interfaces has an empty body, so a subclass overrides only what it needs;
 * events it does not override are silently dropped.
 */
open class PlayerControlListener: SeekControlListener, UiControlListener {

    override fun setMax(max: Int) {}

    override fun setProgress(progress: Int) {}

    override fun setTimeText(sec: Int) {}  // 초를 받아서 시간 변환하고, UI 처리한다.

    /**
     * isEnd keeps the interface default of false; overrides inherit it and cannot redeclare it.
     */
    override fun setHeartCurrent(progress: Int, isEnd: Boolean) {}

    override fun seek(sec: Int) {}

    override fun seekDone() {}

    override fun playReady(player: CudoPlayer) {}

    override fun onPlay(){}        //단순 UI 변경
    override fun onPause(){}       //단순 UI 변경
    override fun onStop(){}        //Player 종료 -> END 케이스와 중복으로 사용하지 않음
    override fun onPrepared(){}    //플레이어 최초 준비 완료 시
    override fun onPreparedDone(){}//플레이어 준비 완료 시
    override fun onToastError(errorString : String) {}      //단순 메세지 노출
    override fun onPlayerError(errorEventTypeMap: HashMap<String, Any?>){}
    override fun onReceiverError(receiverErrorCode: Int?){}
    override fun onDrmError(drmError: DrmError.ErrorData){}
    override fun onPlayerEnd(){}
    override fun onBuffering(){} //버퍼링
    override fun onBufferingDone(){} //버퍼링
    /**
     * Called with no argument, errorCode is null by the inherited default.
     */
    override fun onError(errorCode: String?){}//종료 및 에러 사항 전달 //에러 팝업 등

    // Reverse Play Start
    override fun onReversePlayReady(){}
    override fun onReversePlayPlay(){}
    override fun onReversePlayStopped(){}
    override fun onReversePlayEos(){}
    override fun onReversePlayNotReady(){}

}
