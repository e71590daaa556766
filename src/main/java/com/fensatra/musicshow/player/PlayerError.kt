package com.fensatra.musicshow.player

import cudo.msg

/***
 * 플레이어 오류 문구 처리
 */

object PlayerError {

    data class PlayerErrorData(
        var code: String,
        var message: String
    )

    /**
     * nerr is used as an ordinal into msg.values(). An out-of-range value such as -1 throws, and
     * the result becomes prefix + "99999".
     */
    fun getPlayerErrorData(nerr: Int, prefix: String = "An") : PlayerErrorData {

        val errCode = try {
            getErrorCode( msg.values()[nerr], prefix)
        } catch (e: Exception) {
            "${prefix}99999"
        }
        /**
         * getErrorMsg matches only "An" codes, so any other prefix always gets an empty message.
         */
        return PlayerErrorData(errCode, getErrorMsg(errCode))
    }

    // api error code to user error code
    private fun getErrorCode(errorMsg: Enum<msg>, errotPrefix: String = "An"): String {

        // msg values not listed here fall to prefix + "99999", the same code as an out-of-range
        // nerr.
        val errorCode =  when (errorMsg) {
            msg.ERR_WRONGSTATE  -> "${errotPrefix}22901"                         // 잘못된 상태입니다
            msg.ERR_WRONGPARAM  -> "${errotPrefix}22001"                         // 잘못된 파라미터입니다
            msg.ERR_FILEIO  -> "${errotPrefix}22002"                             // 파일 IO 오류
            msg.ERR_CONNECTSERVER  -> "${errotPrefix}22003"                      // 서버 접속 오류
            msg.ERR_NOTENOUGH_TRACK  -> "${errotPrefix}22004"                    // 트랙 부족 오류
            msg.ERR_NOTENOUGHSTREAM  -> "${errotPrefix}22005"                    // 스트림 부족 오류
            msg.ERR_NOTSUPPORTFORMAT  -> "${errotPrefix}22006"                   // 지원되지 않는 포맷입니다
            msg.ERR_NOTSUPPORTIMPLEMENT -> "${errotPrefix}22007"                  // 구현되지 않았습니다
            msg.ERR_INITDECODER -> "${errotPrefix}22008"                         // 디코더 초기화 오류
            msg.ERR_INITRENDERER -> "${errotPrefix}22009"                        // 랜더러 초기화 오류
            msg.ERR_MALFORMED -> "${errotPrefix}22911"
            msg.ERR_CREATEATHREAD -> "${errotPrefix}22912"                       // Audio 스레드 생성 오류입니다
            msg.ERR_CREATEVTHREAD -> "${errotPrefix}22913"                       // Video 스레드 생성 오류입니다.
            msg.ERR_STOPFORZAPPING -> "${errotPrefix}22914"
            msg.ERR_FROMDECODER -> "${errotPrefix}22915"                         // 디코더 오류입니다
            msg.ERR_NO_AUDIO -> "${errotPrefix}99998"
            msg.ERR_NO_VIDEO -> "${errotPrefix}99997"
            msg.ERR_INVALID_DFKEY -> "${errotPrefix}22919"                       // 유효하지 않은 DRM KEY 을 요청했습니다
            msg.ERR_TIMEOUT_DFKEY -> "${errotPrefix}22921"                       // 서버에서 응답시간 내에 응답하지 않았습니다
            msg.ERR_REJECTED_DFKEY -> "${errotPrefix}22922"                      // 서버에서 거절 되었습니다
            msg.ERR_UNKNOWN -> "${errotPrefix}22010"                             // 알수 없는 오류입니다
            msg.ERR_FROM_DRM -> "${errotPrefix}22917"                            // DRM 오류입니다
            msg.ERR_FROM_RECEIVER -> "${errotPrefix}22012"
            else -> "${errotPrefix}99999"                                        // 알 수 없는 오류 입니다
        }

        return errorCode
    }


    /**
     * Unmapped codes, such as An22901, return an empty string. File, format, decoder and
     * missing-track errors ask the user to download again. 22003–22005 and 22012 point to the
     * network. 22917 asks the user to retry later.
     */
    private fun getErrorMsg(errorCode: String) = when (errorCode) {
        "An22002" -> "내려 받은 영상에 오류가 발생했습니다.\n다시 내려 받아 주세요.\n문제가 계속된다면 LG유플러스 고객센터 1544-0010(유료)로  문의해 주세요."
        "An22003" -> "네트워크 연결 상태가 좋지 않아 영상을 재생할 수 없습니다.\n네트워크 연결 상태를 확인해 주세요."
        "An22005",
        "An22004" -> "네트워크 연결 상태가 좋지 않아 영상을 재생할 수 없습니다.\n네트워크 연결 상태를 확인해 주세요."
        "An22006",
        "An22008",
        "An22009" -> "내려 받은 영상에 오류가 발생했습니다.\n다시 내려 받아 주세요.\n문제가 계속된다면 LG유플러스 고객센터 1544-0010(유료)로  문의해 주세요."
        "An22012" -> "네트워크 연결 상태가 좋지 않아 영상을 재생할 수 없습니다.\n네트워크 연결 상태를 확인해 주세요."
        "An22917" -> "해당 영상에 오류가 발생했습니다.\n잠시 후 다시 시도해주세요\n문제가 계속된다면 LG유플러스 고객센터 1544-0010(유료)로  문의해 주세요."
        "An99997",
        "An99998" -> "내려 받은 영상에 오류가 발생했습니다.\n다시 내려 받아 주세요.\n문제가 계속된다면 LG유플러스 고객센터 1544-0010(유료)로  문의해 주세요."
        else -> ""
    }

}
