package com.fensatra.musicshow.controller

import android.content.Intent
import android.os.Handler

/**
 * Default arguments declared here bind every implementation. Kotlin overrides cannot redeclare
 * them, so changing one changes every caller that omits it.
 */
interface ActvityActionListener {
    // 프로그레스바 시작 / 종료
    fun startProgress()
    fun stopProgress()

    /**
     * Nullable; callers must cope with there being no chat handler.
     */
    val chatHandler: Handler?

    // event listener
    fun showErrorDialog(isFinish: Boolean = false) // 재시도 메세지
    fun playerFinish(albumId:String)               // 일반 앨범 종료
    /**
     * Identified by channel, program, clip and content number instead of the single album id that
     * playerFinish uses.
     */
    fun playerCjFinish(channelId:String, programId:String, clipId:String, contentNumber:String)
    fun playerCueSheetChanged(albumId:String)      // 실시간 채널 앨범 전환
    fun prerollFinished()                          // 프리롤 종료
    fun showPlayerErrorPopup(isBack: Boolean = false) // 재생실패 공통 메세지

    // UI 사이즈 변경
    fun changeOrientation(isFanCam: Boolean)
    fun updateCastingBtn()
    // 풀플레이어
    fun moveToFullPlayer(intent: Intent)
    fun moveToMainPlayer()

    // 화면 이동 처리
    fun moveToPage(url: String)
    fun moveToBrowser(url: String)
    fun moveToHomePage()

    fun shareContent(type:String, contentsId:String)
    fun setVote(id:String, flag:String, removeFlag:Boolean = false)
    fun openChatAlert()
    fun backBtnClick()      // 백버튼 클릭
    fun requestAudioFocus() // 오디오 포커스 요청

    fun moveToSeamlessConnGatePage() //seamless

    fun setPlayerTimeMachine(isTimeMachine: Boolean)

    // Player DVR 기능
    fun startTimeMachine(isTimeMachine: Boolean)
    fun showChat(visible: Boolean)

    // 로그인 필요 함수 (afterAction: 로그인 후 동작)
    fun showLoginPage(afterAction: String? = null)

    /**
     * Unlike showLoginPage, this carries no afterAction to run after login.
     */
    fun showLoginPopup()

    fun showPlayerErrorFromReceiverDialog(isBack: Boolean = false) // 잘못된 경로로 연결되었습니다 (receiver 애러)

    // Mtools Auto PlayList
    fun autoPlayListRequest()
    fun autoPlayListNextRequest()
    fun autoPlayListItemPlayed(type:String, albumId:String, channelId:String, programId:String, clipId:String, contentNumber:String) // Auto PlayList 아이템 재생완료 후 로그 전송
    fun showPlayerErrorPopupWithCode(code: String, isBack: Boolean = false)
}
