package com.fensatra.musicshow.utilities

/**
 * Only IS_RELEASE is a const; every other entry is a plain val, which Java reaches through a
 * getter on the nested object's INSTANCE rather than as a static field.
 */
object Constants {
    //배포버전, config 값 처리 Y/N
    const val IS_RELEASE = true

    //User Data Info Key값 String 정의
    object UserDataKey{
        /**
         * Each key's text equals its constant name, so a stored entry can be traced back to its
         * constant by text alone.
         */
        val SA_ID       = "SA_ID"
        val SNS_SA_ID   = "SNS_SA_ID"
        val STB_MAC     = "STB_MAC"
        val STB_ID      = "STB_ID"
        val IPS_IP      = "IPS_IP"
        val IPS_PORT    = "IPS_PORT"
        val EMM_IP      = "EMM_IP"
        val EMM_PORT    = "EMM_PORT"
        val UUID        = "UUID"
    }

    //Video Info Key값 String 정의
    object VideoInfoKey{
        /**
         * Keys for one video's settings. PLAYER_MODE has the same text here, in PlayerEvent and in
         * MethodChannelAction, so if two of them are put into one map they share a single slot.
         */
        val IS_LIVE                 = "IS_LIVE"
        val IS_DRM                  = "IS_DRM"
        val IS_HEVC                 = "IS_HEVC"
        val IS_TIMEMACHINE          = "IS_TIMEMACHINE"
        val IS_PREVIEW              = "IS_PREVIEW"
        val IS_SUPPORT_IPV6         = "IS_SUPPORT_IPV6"
        val IS_USE_DUALSTACK        = "IS_USE_DUALSTACK"    // IPV4+6 Dualstack 사용여부
        val IS_SEAMLESS_CONTENTS    = "IS_SEAMLESS_CONTENTS"
        val IS_HOME_PLAYER          = "IS_HOME_PLAYER"
        val IS_4K_URL_ON            = "IS_4K_URL_ON"
        /**
         * Same text as PlayerEvent.PLAYER_MODE and MethodChannelAction.PLAYER_EVENT_PLAYER_MODE;
         * changing one alone splits keys that currently match.
         */
        val PLAYER_MODE             = "PLAYER_MODE"

        //콘텐츠 기본 정보
        val START_SEQ_OF_LIVE       = "START_SEQ_OF_LIVE"   //콘텐츠 시작 시간(UnixTime, ms)
        val SERVICE_ID              = "SERVICE_ID"          //서비스 ID
        val CONTENTS_ID             = "CONTENTS_ID"         //콘텐츠 ID
        val CARRIER                 = "CARRIER"             //3G/LTE 유무, 와이파이 접속 정보
        val NETWORK_TYPE            = "NETWORK_TYPE"
        val IPV6_HDTV64             = "IPV6_HDTV64"         //HDTV64용 IPV6 on/off 여부
        val IPV6_INTERNET64         = "IPV6_INTERNET64"     //INTERNET64용 IPV6 on/off 여부
        //CDN URL 설정을 위한 기본정보
        val IPV6_MAIN_CDN_TYPE      = "IPV6_MAIN_CDN_TYPE"  //Main CDN
        val IPV6_NEAR_CDN_TYPE      = "IPV6_NEAR_CDN_TYPE"  //Near CDN
        val IPV6_CENTER_CDN_TYPE    = "IPV6_CENTER_CDN_TYPE"//Center CDN

        //비트레이트 기본정보
        val MIN_BANDWIDTH           = "MIN_BANDWIDTH"       //minimum bandwidth
        val MAX_BANDWIDTH           = "MAX_BANDWIDTH"       //maximum bandwidth
        val QUALITY_MODE            = "QUALITY_MODE"        //비트레이트 품질 모드(auto, high, ultramax)

        //비트레이트 List 정보
        val AUTO_BANDWIDTH_LIST      = "AUTO_BANDWIDTH_LIST"      //Auto모드 bitrate List
        val HIGH_BANDWIDTH_LIST      = "HIGH_BANDWIDTH_LIST"      //High모드 bitrate List
        val ULTRA_HIGH_BANDWIDTH_LIST = "ULTRA_HIGH_BANDWIDTH_LIST" //ultraHigh모드 bitrate List
        val REVERSE_BANDWIDTH_LIST     = "REVERSE_BANDWIDTH_LIST"  //역재생 bitrate List
        val BANDWIDTH_4K_LIST        = "BANDWIDTH_4K_LIST"      //4K 비트레이트 List

        //스트리밍 URL 관련하여 실제 사용되는 정보
        val VIDEO_MODE            = "VIDEO_MODE"

        //cdn.playUrl
        val URL1 = "URL1"           //Main CDN
        val URL2 = "URL2"           //Near CDN
        val URL3 = "URL3"           //Center CDN

        //cdn.playTimeUrl, 타임머신 모드
        val TIME_URL1 = "TIME_URL1"  //Main CDN
        val TIME_URL2 = "TIME_URL2"  //Near CDN
        val TIME_URL3 = "TIME_URL3"  //Center CDN

        /**
         * These follow the same 1, 2, 3 naming as URL1 to URL3 and TIME_URL1 to TIME_URL3; keep
         * that numbering if entries are added.
         */
        val LIVE_4K_URL1 = "LIVE_4K_URL1"
        val LIVE_4K_URL2 = "LIVE_4K_URL2"
        val LIVE_4K_URL3 = "LIVE_4K_URL3"

        val AUDIO_URL1 = "AUDIO_URL1"
        val AUDIO_URL2 = "AUDIO_URL2"
        val AUDIO_URL3 = "AUDIO_URL3"

        //재생 참조 시간(ms)
        val PASSED_TIME           = "PASSED_TIME"

        //타임머신 모드 시간 정보
        val TIMECHINE_TIME        = "TIMECHINE_TIME"

        //배속 재생 설정값
        val SPEED_RATE            = "SPEED_RATE"

        //역재생 여부
        val IS_REVERSE            = "IS_REVERSE"
        val IS_REVERSE_FORWARD    = "IS_REVERSE_FORWARD"

        //큐시트 존재유무
        val HAS_CUESHEET          = "HAS_CUESHEET"

        //옴니뷰 존재유무
        val HAS_OMNI_VIEW         = "HAS_OMNI_VIEW"

        //제목및 부가정보
        val CONTENTS_INFO         = "CONTENTS_INFO"

        //기본음소거여부
        val DEFAULT_MUTE          = "DEFAULT_MUTE"

        val AFTER_ACTION          = "AFTER_ACTION"

        //콘텐츠 타이틀
        val CONTENTS_TITLE        = "CONTENTS_TITLE"

        //콘텐츠 타입 구분
        val CONT_TYPE             = "CONT_TYPE"

        val BADGE_TYPE            = "BADGE_TYPE"

        val VR_AWS_HEADER         = "VR_AWS_HEADER"
    }

    //Player Event값 String 정의
    object PlayerEvent{
        /**
         * STATE, CODE and MESSAGE hold the same text as PLAYER_EVENT_STATE, PLAYER_EVENT_CODE and
         * PLAYER_EVENT_MESSAGE, so a value written with one set is read with the other. Rename
         * them together.
         */
        val STATE           = "STATE"
        val CODE            = "CODE"
        val MESSAGE         = "MESSAGE"
        val POOQ_MSG        = "POOQ_MSG"
        val PLAYER_MODE     = "PLAYER_MODE"
        val IS_SOUND_ONLY   = "IS_SOUND_ONLY"

        //reverse 속도
        val REVERSE_PLAY_FPS= "REVERSE_PLAY_FPS"

        //reverse last chunk
        val LAST_CHUNK= "LAST_CHUNK"

        val IS_PREVIEW_END  = "IS_PREVIEW_END"
    }

    //Player Method 호출 키값
    object MethodChannelAction{
        /**
         * Action names. The quoted text, not the constant name, is what gets matched, and the two
         * often differ, for example ACTION_READY_VIDEO_VIEW is "onReadyVideoView". Change the text
         * only together with every place that sends or handles it.
         */
        val ACTION_APP_FINISH               = "appFinish"       //앱종료 명령
        val ACTION_APP_RESTART              = "appRestart"      //앱 재시작 명령
        val ACTION_PERMISSION_COMPLETE      = "permissionComplete" //권한 확인 요청 후 완료

        // 네트워크 상태 정보 요청
        val ACTION_GET_ROAMING_STATUS       = "getRoamingStatus"    //로밍 여부
        val ACTION_GET_NETWORK_INFO         = "getNetworkInfo"      //네트워크 정보
        val ACTION_GET_CARRIER              = "getCarrier"          //단말 네트워크 통신사 정보
        val ACTION_GET_DATA_SAVER           = "getDataSaver"        //데이터세이버 설정 유무
        val ACTION_GO_DATA_SAVER_SETTING    = "goDataSaverSetting"  //데이터세이버 설정 화면 호출
        val ACTION_GET_PHONE_NUMBER         = "getPhoneNumber"      //단말 전화번호 획득 요청
        val ACTION_GET_APP_UUID             = "getAppUUID"          //앱 UUID
        val ACTION_GET_ICCID                = "getIccid"            //SIM ICCID
        val ACTION_GET_UTV_MEID             = "getUtvMeid"          //UTV MEID
        val ACTION_GET_COMMENT_HEADER       = "getCommentHeader"    //댓글 헤더 정보
        val ACTION_GET_UTV_URL_QUERY        = "getUtvUrlQuery"      //URL 쿼리스트링 정보 조회

        val ACTION_SET_MUSIC_PROJECTION_DEVICE  = "setMusicProjectionDevice"
        val ACTION_SET_FLEX_DEVICE          = "setFlexDevice"       //플렉스 디바이스 type(open/half/close) 정보 전달
        val ACTION_SET_SECURE               = "setSecure"
        val ACTION_GET_PIP_SETTING          = "getPipSetting"       //PIP모드 지원 여부
        val ACTION_GET_ANDROID_SOFT_NAVIGATOR_HEIGHT     = "getAndroidSoftNavigatorHeight"     //소프트키 높이값
        val ACTION_GET_ANDROID_STATUS_BAR_HEIGHT         = "getAndroidStatusBarHeight"         //상태바 높이값
        val ACTION_GET_HEADSET_PLUG         = "getHeadsetPlug"      //이어폰 연결 여부 확인
        val ACTION_SET_CARM                 = "setCarm"

        //플레이어 제어 액션
        val ACTION_READY_VIDEO_VIEW         = "onReadyVideoView"        //플레이어 오픈 요청
        val ACTION_PLAYER_EVENT             = "onPlayerEvent"           //플레이어 이벤트 전송
        val ACTION_PLAYER_CHANGE_BANDWIDTH  = "changeBandwidth"         //bitrate 변경요청
        val ACTION_PLAYER_CHANGE_BANDWIDTH_4K  = "changeBandwidth4K"    //bitrate 변경요청(4k)
        val ACTION_PLAYER_PAUSE_HOME_PLAYER = "pauseHomePlayer"         //홈 플레이어 일시정지 요청
        val ACTION_PLAYER_PLAY              = "play"                    //재생 요청
        val ACTION_PLAYER_PLAY_IN_TIMEMACHINE = "playInTimemachine"     //타임머신 재생 요청
        val ACTION_PLAYER_MUTE              = "mute"                    //플레이어 음소거 요청
        val ACTION_PLAYER_RESUME            = "resume"                  //플레이어 재생 복원
        val ACTION_PLAYER_PAUSE             = "pause"                   //플레이어 일시정지 요청
        /**
         * The text keeps its underscore, "seek_10", unlike the camelCase used by its neighbours.
         */
        val ACTION_PLAYER_SEEK_10           = "seek_10"
        val ACTION_PLAYER_SEEK              = "seek"
        val ACTION_PLAYER_STOP              = "stop"                    //플레이어 정지
        val ACTION_PLAYER_STOP_ALL          = "stopAll"                 //모든 플레이어 정지
        val ACTION_PLAYER_QUALITY           = "quality"                 //플레이어 화질 설정
        val ACTION_PLAYER_SPEED             = "speed"                   //플레이어 배속 설정
        val ACTION_PLAYER_GET_CURRENT_TIME  = "getCurrentTime"          //플레이어 현재 시간 구하기
        val ACTION_PLAYER_GET_TOTAL_TIME    = "getTotalTime"            //플레이어 전체 시간 구하기
        val ACTION_PLAYER_PLAY_COMPLETE     = "playComplete"
        val ACTION_PLAYER_CHANGE_ORIGINAL_VIDEO    = "changeOriginalVideo"  //플레이어 원본보기
        val ACTION_PLAYER_CHANGE_LIVE_4K_ORIGINAL_VIDEO    = "changeLive4kOriginalVideo"    //4K 라이브 플레이어 원본보기
        val ACTION_PLAYER_ORIENTATION       = "orientation"
        val ACTION_PLAYER_ROTATION_TYPE     = "rotationType"

        //AD SDK Plugin
        val ACTION_INIT_AD_SDK              = "initAdSDK"                             //Ad SDK Plugin 초기화
        val ACTION_REQUEST_ADS_INFO_FROM_AD_SDK = "requestAdsInfoFromAdSDK"           //Ads데이터 요청
        val ACTION_RESPOSE_ADS_INFO_FROM_AD_SDK = "responseAdsInfoFromAdSDK"          //Ads데이터 전송

        val ACTION_SET_IPV6_ENABLE          = "setIpv6Enable"

        //Player Event 키값
        val PLAYER_EVENT_STATE                  = "STATE"
        val PLAYER_EVENT_CODE                   = "CODE"
        val PLAYER_EVENT_MESSAGE                = "MESSAGE"
        val PLAYER_EVENT_PLAYER_MODE            = "PLAYER_MODE"

        //VR 관련
        val VR_DOWNLOAD                         = "vrDownload"
        val VR_PLAY_STREAMING                   = "playVRStreaming"
        val VR_PLAY_VR                          = "playVR"
        val VR_DOWNLOAD_LIST                    = "getVrDownloadList"
        val VR_DELETE_CONTENTS                  = "deleteDownloadList"
        val PAUSE_DOWNLOAD                      = "pauseDownloadList"
        val RESUME_DOWNLOAD                     = "resumeDownloadList"
        val CANCEL_DOWNLOAD                     = "cancelDownloadList"

        //소셜 로그인 관련
        val ACTION_SNS_LOGIN_TWITTER            = "snsLoginTwitter"
        val ACTION_SNS_LOGIN_APPLE              = "snsLoginApple"

        //유심 에이전트 지원
        val USIM_AGENT_PROGRESS_POPUP           = "usimAgentProgressPopup"

        //PIP 액션
        val ACTION_ENTER_PIP_MODE               = "enterPipMode"
        val ACTION_UPDATE_PIP_MODE              = "updatePipMode"
        val ACTION_ON_USER_LEAVE_HINT           = "onUserLeaveHint"
        val ACTION_ON_PIP_MODE_CHANGED          = "onPictureInPictureModeChanged"
        val ACTION_PIP_CONTROL_PREV             = "pipControlPrev"
        val ACTION_PIP_CONTROL_NEXT             = "pipControlNext"
        val ACTION_PIP_CONTROL_PLAY_PAUSE       = "pipControlPlayPause"
        val ACTION_UPDATE_MEDIA_NOTIFICATION    = "updateMediaNotification"
        val ACTION_HIDE_MEDIA_NOTIFICATION      = "hideMediaNotification"

        val ACTION_GO_TO_FOREGROUND             = "goToForeground"

        //오디오모드 진입
        val ACTION_ENTER_AUDIO_MODE = "enterAudioMode"

        val ACTION_ENTER_PIP_MODE_BACKGROUND = "endterPipModeBackground"

        //notification action control
        val ACTION_MEDIA_NOTIFICATION_PLAY_PAUSE_TOGGLE = "mediaNotificationPlayPauseToggle"
        val ACTION_MEDIA_NOTIFICATION_PREV = "mediaNotificationPrev"
        val ACTION_MEDIA_NOTIFICATION_NEXT = "mediaNotificationNext"
        val ACTION_MEDIA_NOTIFICATION_CLOSE = "mediaNotificationClose"
        val ACTION_MEDIA_NOTIFICATION_TAB = "mediaNotificationTab"

        //이전 session data
        val ACTION_OLD_SESSION_DATA = "oldSessionData"

        //setting intent call
        val ACTION_OPEN_SETTING_PAGE = "openNetworkSettingPage"

        //sim change alert popup show
        val ACTION_SHOW_SIM_CHANGE_POPUP = "showSimChangePopup"

        // flexible device 제어
        val ACTION_OPEN_FLEX_DEVICE = "openFlexDevice"
        val ACTION_CLOSE_FLEX_DEVICE = "closeFlexDevice"
        val ACTION_HALF_FLEX_DEVICE = "halfFlexDevice"

        // 데이터 세이버 팝업 노출
        val ACTION_SHOW_DATA_SAVER_POPUP = "showDataSaverPopup"

        // 통화 상태 및 오디오 포커스 이벤트
        val ACTION_CALL_STATE_RINGING="callStateRinging"
        val ACTION_CALL_STATE_IDLE="callStateIdel"
        val ACTION_AUDIO_FOCUS_LOSS = "audioFocusLoss"
        val ACTION_AUDIO_FOCUS_GAIN = "audioFocusGain"

        //seamless-QR연결 후 확인 액션
        val ACTION_SEAMLESS_CONFIRM_CONNECTED = "ConfirmConnected"
        val ACTION_SEAMLESS_CONFIRM_DISCONNECTED = "ConfirmDisconnected"

        //seamless 연결해제 이벤트
        val ACTION_SEAMLESS_DISCONNECTED = "seamlessDisconnected"

        //push data 전송
        val ACTION_SEND_PUSH_DATA="sendPushData"

        //Deeplink data 전송
        val ACTION_SEND_DEEPLINK_DATA="sendDeeplinkData"

        val ACTION_WEB_FINISH_TERM="webFinishTerm"

        //VR 플레이어 에러
        val ACTION_VR_PLAYER_ERROR="vrPlayerError"

        //headset 연결
        val ACTION_HEADSET_PLUG="headsetPlug"
        val ACTION_HEADSET_UNPLUG="headsetUnPlug"

        //광고 데이터 리포트
        val ACTION_SEND_AD_REPORT = "sendAdReport"

        //역재생
        val ACTION_PLAYER_RETURN_VIDEOINFO       = "returnVideoInfo"
        val ACTION_PLAYER_PREPARE_REVERSE       = "prepareReverse"
        val ACTION_PLAYER_PLAY_REVERSE       = "playReverse"
        val ACTION_PLAYER_CURRENT_REVERSE       = "currentReverse"
        val ACTION_PLAYER_CHANGE_REVERSE_SPEED        = "changeReverseSpeed"
        val ACTION_OPEN_REVERSE_PLAY       = "openReversePlay"

    }

    /**
     * The number is passed explicitly and does not follow the order of entries: AD_COMPLETE has
     * ordinal 0 but value 1, and AD_ERROR has ordinal 1 but value 2. Reordering leaves value
     * unchanged.
     */
    enum class AdPleyerEventType(val value: Int) {
        AD_COMPLETE(1),
        AD_ERROR(2)
    }

    /**
     * Action strings carry the "com.fensatra.musicshow." prefix, which keeps them apart from other
     * apps' actions. The constant name does not always match the suffix: ACTION_TAP maps to
     * "...MEDIA_NOTIFICATION_TAB".
     */
    object PipModeAction {
        val ACTION_AUDIO_MODE = "com.fensatra.musicshow.MEDIA_AUDIO_MODE"
        val ACTION_TAP = "com.fensatra.musicshow.MEDIA_NOTIFICATION_TAB"
        val ACTION_PLAY_TOGGLE = "com.fensatra.musicshow.MEDIA_PLAY_TOGGLE"
        val ACTION_PREV = "com.fensatra.musicshow.MEDIA_PREV"
        val ACTION_NEXT = "com.fensatra.musicshow.MEDIA_NEXT"
        val ACTION_CLOSE = "com.fensatra.musicshow.MEDIA_NOTIFICATION_CLOSE"
    }

    //call event action 관련 intent action
    object CallStateAction {
        /**
         * Unlike the app's own action next to it, this one uses the "android.intent.action."
         * prefix. It must match the sender's text exactly.
         */
        val ACTION_LOCAL_CALL_STATE_CHANGE = "android.intent.action.LOCAL_CALL_STATE_CHANGE"
        val ACTION_CALL_STATE_TYPE = "com.fensatra.musicshow.CALL_STATE_TYPE"
    }

    //seamless data const
    object SeamlessIntentConst {
        /**
         * "seamless" is a prefix of "seamlessconnect", so a startsWith test on the authority would
         * take both. Compare whole values.
         */
        val SEAMLESS_AUTHORITY = "seamless"
        val SEAMLESS_CONN_AUTHORITY = "seamlessconnect"
        val CONTENT_TYPE = "t"
        val CONTENT_ID = "id"
        val SEEK_TIME = "st"
        val CUESHEET_INDEX = "cue"
        val PLAYER_TYPE = "pt"
        val OMNIVIEW_CONTENT_ID = "oId"

        /**
         * "FPC", "FPM" and "FPF" all start with "FP", the value of FULL_PLAYER, so a prefix test
         * for FULL_PLAYER matches all four. Compare the whole player type.
         */
        val FULL_PLAYER_CAMERA = "FPC"     // 전용캠
        val FULL_PLAYER_MEMBER = "FPM"     // 멤버이벤트
        val FULL_PLAYER_FANCAM = "FPF"      // 팬캠

        //full-player
        val FULL_PLAYER = "FP"
    }
}
