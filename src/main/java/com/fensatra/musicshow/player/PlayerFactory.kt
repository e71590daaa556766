/*
 * Drives a CudoPlayer from a Flutter-supplied video info map through setup and first playback. It
 * returns a PleyerEventType that is NONE on success or the first error hit. start runs fixed steps
 * in order: optional DRM activation and init, time-sync mode, HLS session parameters, bandwidth
 * choice, IPv6, a prepare with the URL set picked from the map, rotation, default mute, and
 * finally run. startLocal is a shorter path that sets up DRM through DeviceUtility and runs the
 * three plain URLs from position 0. Map values are read with safe casts, so a missing or wrongly
 * typed entry falls back to the default written beside that read instead of failing.
 */
package com.fensatra.musicshow.player

import android.content.Context
import com.fensatra.musicshow.utilities.Constants
import com.fensatra.musicshow.utilities.DeviceUtility
import com.fensatra.musicshow.utilities.MLogger
import io.flutter.plugin.common.MethodChannel

/**
 * Holds no per-player state: every method works only on the player and maps passed in, so one
 * object serves any number of players.
 */
object PlayerFactory {
    /**
     * Sent to the player as the HLS app name in setHlsInfo.
     */
    private const val APP_NAME = "musicshow"

    /**
     * PlayerMode 정의
     */
    enum class PlayerMode(val value: Int) {
        /**
         * Compared against the integer player.playerMode in setPlayerMode and setPrepare;
         * setPlayerMode treats any other integer like NONE.
         */
        MODE_TIME_SYNC_NONE(0),
        MODE_TIME_SYNC_MAIN(1),
        MODE_TIME_SYNC_SUB(2);
    }

    /**
     * 화질 선택 시 사용
     */
    enum class PlayerQualityValue(val value: Int) {
        /**
         * QUALITY_MODE values handed to setBandwidth; AUTO's 0 is used when the map has no Int
         * under that key.
         */
        AUTO(0),
        HIGH(1),
        ULTRA_HIGH(2),
        QUILITY_4K(3);
    }

    /**
     * VideoType 정의
     */
    enum class VideoType(val value: Int) {
        /**
         * Read from VIDEO_MODE by setVideoType, where only OMNI_FANCAM changes behaviour
         * (90-degree rotation); every other value, and a missing key, turns rotation off.
         */
        NORMAL(0),
        OMNI_MAIN(1),
        OMNI_MPTS(2),
        OMNI_CAMERA(3),
        OMNI_FANCAM(4);
    }

    /**
     * PlayerEventType 정의
     */
    enum class PleyerEventType(val value: Int) {
        /**
         * NONE is what start and startLocal return on success; of the rest, only ERR_ACTIVE_DRM,
         * ERR_INIT_DRM, ERR_PREPARE and ERR_RUN are returned by this object.
         */
        NONE(0),
        ERR_ACTIVE_DRM(1),
        ERR_INIT_DRM(2),
        ERR_PREPARE(3),
        ERR_RUN(4),
        ERR_INITDECODER(5),
        ERR_FROMDECODER(6), // 디코더에서 발생된 오류
        ERR_FROM_DRM(7), // DRM에서 발생된 오류
        ERR_FROM_RECEIVER(8), // 네트워크에서 발생된 오류
        ERR_ETC(9), // 기타 오류
        /**
         * From here on the values describe playback progress rather than failures, and no method
         * in this object returns them.
         */
        PREPARE_DONE(10),
        VRENDER_START(12),
        PLAY(13),
        SEEK(14),
        SEEK_DONE(15),
        BUFFERING(16),
        BUFFERING_DONE(17),
        PLAY_COMPLETE(18),
        VIDEO_RESUMED(19),

        //역방향
        REVERSEPLAY_READY(20),
        REVERSEPLAY_NOT_READY(21),
        REVERSEPLAY_PLAY(22),
        REVERSEPLAY_STOPPED(23),
        REVERSEPLAY_EOS(24);
    }

    /**
     * Builds a player from a context alone, so mode, sound-only flag and channel take whatever the
     * CudoPlayer constructor uses when they are not given.
     */
    fun getInstance(context: Context): CudoPlayer {
        return CudoPlayer(context)
    }

    /**
     * methodChannel defaults to null, so callers without a Flutter channel can still build a
     * player with an explicit mode.
     */
    fun getInstance(
        context: Context,
        playerMode: Int,
        isSoundOnly: Boolean,
        methodChannel: MethodChannel? = null
    ): CudoPlayer {
        return CudoPlayer(context, playerMode, isSoundOnly, methodChannel)
    }

    fun startLocal(
        context: Context,
        player: CudoPlayer,
        videoInfoMap: HashMap<String, Any?>
    ): PleyerEventType {
        // A missing IS_HEVC means HEVC, the same default setDrmInfo uses.
        val isHevc: Boolean = videoInfoMap[Constants.VideoInfoKey.IS_HEVC] as? Boolean ?: true
        // An empty contentsId is still passed to DeviceUtility; nothing here rejects it.
        val contentsId: String = videoInfoMap[Constants.VideoInfoKey.CONTENTS_ID] as? String ?: ""

        // 1. drm 설정
        DeviceUtility.saveDrm(context, contentsId, isHevc, player)

        // Here the SoundTouch library is loaded before DRM is reset, whereas start loads it only
        // for non-live content and only after DRM setup.
        player._load_st("libsoundtouch.so")
        // DRM is torn down before activation, as in setDrmInfo.
        player._uninit_drm()

        // Activation reports failure as -1; the method then returns before the DRM load or any
        // prepare.
        if (player._activate_drm(true) == -1) {
            MLogger.e("flutter", "ERR_ACTIVE_DRM")
            return PleyerEventType.ERR_ACTIVE_DRM
        }
        // If loading fails, the DRM data is saved again and the second load runs only inside the
        // log message. Its result is logged, not checked, and setup continues either way.
        val loadDrmResult = DeviceUtility.loadDrm(context, contentsId, isHevc, player)
        if (!loadDrmResult) {
            DeviceUtility.saveDrm(context, contentsId, isHevc, player)
            MLogger.e("flutter", "loadDrmResult = ${DeviceUtility.loadDrm(context, contentsId, isHevc, player)}")
        }

        // 2. 플레이어 모드
        setPlayerMode(player)

        // 3. prepare
        val url1 = videoInfoMap[Constants.VideoInfoKey.URL1] as? String ?: ""
        val url2 = videoInfoMap[Constants.VideoInfoKey.URL2] as? String ?: ""
        val url3 = videoInfoMap[Constants.VideoInfoKey.URL3] as? String ?: ""


        MLogger.d("flutter", "url1 = ${url1}")
        MLogger.d("flutter", "url2 = ${url2}")
        MLogger.d("flutter", "url3 = ${url3}")

        // Any non-zero result counts as failure here, whereas setPrepare on the start path treats
        // only -1 as failure.
        if (player._prepare(url1, url2, url3) != 0) {
            MLogger.v("flutter", "ERR_PREPARE")
            return PleyerEventType.ERR_PREPARE
        }

        // 첫 재생 위치로 이동 : 초기 재생 위치로 이동. (디폴트 0)
        if (player._run(0) != 0) {
            // Local playback always runs from position 0 and takes no PASSED_TIME.
            return PleyerEventType.ERR_RUN
        }

        return PleyerEventType.NONE
    }

    /**
     * Returns early on the first DRM, prepare or run failure. On those paths setVideoInfo is never
     * called, and any settings already applied to the player stay in place.
     */
    fun start(
        context: Context,
        player: CudoPlayer,
        userDataMap: HashMap<String, String>,
        videoInfoMap: HashMap<String, Any?>
    ): PleyerEventType {
        // IS_DRM defaults to true, so a map without it still goes through DRM setup.
        val isLive: Boolean = videoInfoMap[Constants.VideoInfoKey.IS_LIVE] as? Boolean ?: false
        val isDrm: Boolean = videoInfoMap[Constants.VideoInfoKey.IS_DRM] as? Boolean ?: true
        val isUseDualStack: Boolean = videoInfoMap[Constants.VideoInfoKey.IS_USE_DUALSTACK] as? Boolean ?: false
        val isIpv6: Boolean = videoInfoMap[Constants.VideoInfoKey.IS_SUPPORT_IPV6] as? Boolean ?: false
        // Only a boxed Int is accepted; a value of another type, such as Long, falls back to AUTO
        // (0).
        val qualityValue: Int = videoInfoMap[Constants.VideoInfoKey.QUALITY_MODE] as? Int ?: PlayerQualityValue.AUTO.value
        val is4kOn: Boolean = videoInfoMap[Constants.VideoInfoKey.IS_4K_URL_ON] as? Boolean ?: false
        // Cleared before the listener is attached, so a chunk name from an earlier session is not
        // carried over. The listener then keeps only the paramString of the latest
        // RCV_HLS_DN_CHUNK event.
        player.lastChunk = null
        player.setExtraEventListener { reason, event, paramId, paramData, paramString ->
            if (event == "RCV_HLS_DN_CHUNK") {
                player.lastChunk = paramString
            }
        }

        // 플레이어 종류 정보 추가 (홈, 타임머신, 음소거, 역방향)
        val isHomePlayer: Boolean = videoInfoMap[Constants.VideoInfoKey.IS_HOME_PLAYER] as? Boolean ?: false
        // These flags must be stored on the player before setPrepare and playerRun run, because
        // both read isTimemachinePlayer and isReversePlayer from the player, not from the map.
        player.isHomePlayer = isHomePlayer
        val isTimechine: Boolean = videoInfoMap[Constants.VideoInfoKey.IS_TIMEMACHINE] as? Boolean ?: false
        player.isTimemachinePlayer = isTimechine
        val isDefaultMute: Boolean = videoInfoMap[Constants.VideoInfoKey.DEFAULT_MUTE] as? Boolean ?: false
        player.isDefaultMute = isDefaultMute
        val isReverse = videoInfoMap[Constants.VideoInfoKey.IS_REVERSE] as? Boolean ?: false
        player.isReversePlayer = isReverse

        MLogger.v(
            "flutter", "isLive = ${isLive}, isDrm = ${isDrm}, isIpv6 = ${isIpv6}, " +
                    "isUseDualStack = ${isUseDualStack}, isHomePlayer = ${isHomePlayer}, isTimechine = ${isTimechine}, " +
                    "is4KOn = $is4kOn, isDefaultMute = $isDefaultMute, isReverse = $isReverse"
        )

        // 1. drm 설정
        if (isDrm) {
            // setDrmInfo returns NONE or an error type. Any error goes back to the caller before
            // the player mode or HLS settings are touched.
            val drmErrorType = setDrmInfo(player, videoInfoMap)
            MLogger.e("flutter", "drmErrorType = ${drmErrorType}")

            if (drmErrorType != PleyerEventType.NONE) {
                return drmErrorType
            }
        }

        if (!isLive) {
            // These are VOD-only steps: live streams skip both the brink adaptive setting and the
            // library load.
            player._hls_set_vod_brink_adaptive(true, 5)
            player._load_st("libsoundtouch.so")
        }

        // 2. 플레이어 모드
        setPlayerMode(player)

        // 3. HLS 및 기본 정보 설정
        setHlsInfo(context, player, userDataMap, videoInfoMap)

        // 4. 4K 모드
        if (is4kOn && !player.isSoundOnly) { // 4K 모드 (단 사운드 온리 는 제외)
            // 4K wins over reverse: a reverse player with 4K on and video gets the 4K call.
            // Example: is4kOn=true, isSoundOnly=true, isReverse=false falls through to the plain
            // call.
            player.setBandwidth(videoInfoMap, qualityValue, true)
        }else if (isReverse){
            player.setBandwidth(videoInfoMap, qualityValue, false, true)
        } else {
            player.setBandwidth(videoInfoMap, qualityValue)
        }

        // 5. DualStack 체크 필요 시 사용
        if (isIpv6) {
            // setIpv6 runs only when IPv6 is supported, while setIpV6Enable always runs and
            // receives the flag either way.
            player.setIpv6(videoInfoMap)
        }
        player.setIpV6Enable(videoInfoMap, isIpv6)

        // 6. prepare
        if (!setPrepare(player, videoInfoMap)) {
            MLogger.v("flutter", "ERR_PREPARE")
            return PleyerEventType.ERR_PREPARE
        }

        // 7. VIDEO TYPE 설정
        setVideoType(player, videoInfoMap)

        // 8. VR 이 아닌 경우 기본 음소거 설정
        if (!player.isVrPlay){
            // Every non-VR player starts muted here, whatever DEFAULT_MUTE says; that flag is only
            // stored on the player above.
            player.setMute(true)
        }

        // 9. 재생 시작
        if (!playerRun(player, videoInfoMap)) {
            MLogger.v("flutter", "ERR_RUN")
            return PleyerEventType.ERR_RUN
        }
        // Reached only after a successful run, so the player is given the map only for playback
        // that has started.
        player.setVideoInfo(videoInfoMap)
        return PleyerEventType.NONE
    }

    /**
     * Returns true only when _run returns 0. PASSED_TIME defaults to -1 when absent. Reverse
     * players always pass -1, because their PASSED_TIME has already gone to the reverse prepare in
     * setPrepare.
     */
    private fun playerRun(
        player: CudoPlayer,
        videoInfoMap: HashMap<String, Any?>
    ): Boolean {
        // 위치 이동
        val passedTime: Int = videoInfoMap[Constants.VideoInfoKey.PASSED_TIME] as? Int ?: -1

        MLogger.v("flutter", "run : passedTime = ${passedTime}")

        return player._run(if (!player.isReversePlayer) passedTime else -1) == 0
    }

    /**
     * Tears down, activates, then initialises DRM, returning NONE on success. A failed init tears
     * DRM down again before returning; a failed activation returns without doing so.
     */
    private fun setDrmInfo(player: CudoPlayer, videoInfoMap: HashMap<String, Any?>): PleyerEventType {
        player._uninit_drm()

        if (player._activate_drm(true) == -1) {
            MLogger.e("flutter", "ERR_ACTIVE_DRM")
            return PleyerEventType.ERR_ACTIVE_DRM
        }

        MLogger.v("flutter", "IS_LIVE = ${videoInfoMap[Constants.VideoInfoKey.IS_LIVE]}")
        MLogger.v("flutter", "IS_HEVC = ${videoInfoMap[Constants.VideoInfoKey.IS_HEVC]}")
        MLogger.v("flutter", "IS_PREVIEW = ${videoInfoMap[Constants.VideoInfoKey.IS_PREVIEW]}")
        MLogger.v("flutter", "SERVICE_ID = ${videoInfoMap[Constants.VideoInfoKey.SERVICE_ID]}")
        MLogger.v("flutter", "CONTENTS_ID = ${videoInfoMap[Constants.VideoInfoKey.CONTENTS_ID]}")

        val isLive: Boolean = videoInfoMap[Constants.VideoInfoKey.IS_LIVE] as? Boolean ?: false
        // Live streams are keyed by SERVICE_ID and VOD by CONTENTS_ID. A missing entry gives an
        // empty key, which is still passed to _init_drm.
        val drmKey: String = if (isLive) {
            videoInfoMap[Constants.VideoInfoKey.SERVICE_ID] as? String ?: ""
        } else {
            videoInfoMap[Constants.VideoInfoKey.CONTENTS_ID] as? String ?: ""
        }

        MLogger.v("flutter", "drmKey = ${drmKey}")
        val isHevc: Boolean = videoInfoMap[Constants.VideoInfoKey.IS_HEVC] as? Boolean ?: true
        // Like IS_HEVC, IS_PREVIEW defaults to true when absent.
        val isPreview: Boolean = videoInfoMap[Constants.VideoInfoKey.IS_PREVIEW] as? Boolean ?: true

        // The fourth argument is always true here, and any non-zero result is treated as failure.
        if (player._init_drm(drmKey, isLive, isHevc, true, isPreview) != 0) {
            MLogger.v("flutter", "ERR_INIT_DRM")
            player._uninit_drm()
            return PleyerEventType.ERR_INIT_DRM
        }

        return PleyerEventType.NONE
    }

    /**
     * Maps mode and sound-only flag to a time-sync setting. MAIN with sound only uses 1 and
     * suspends video; MAIN with video and SUB both use 2; every other mode, NONE included,
     * disables sync with 0. Failures are only logged, so start continues even if the mode was not
     * applied.
     */
    private fun setPlayerMode(player: CudoPlayer) {

        MLogger.d("flutter", "player.playerMode = ${player.playerMode}, player.isSoundOnly = ${player.isSoundOnly}")

        when (player.playerMode) {
            PlayerMode.MODE_TIME_SYNC_MAIN.value -> {
                if (player.isSoundOnly) {
                    MLogger.d("flutter", "플레이어 모드 : TIMESYNC_MODE_MAIN : MAIN")
                    if (player._set_enable_timesync_mode(true, 1) != 0) {
                        MLogger.e("flutter", "플레이어 모드 (sound only) : TIMESYNC_MODE_MAIN => error")
                    }
                    // Video is suspended even when the sync call failed, because that result is
                    // only logged.
                    player._suspend_video()
                } else {
                    MLogger.d("flutter", "플레이어 모드 : TIMESYNC_MODE_MAIN : SUB")
                    if (player._set_enable_timesync_mode(true, 2) != 0) {
                        MLogger.e("flutter", "플레이어 모드 : TIMESYNC_MODE_MAIN => error")
                    }

                }
            }
            PlayerMode.MODE_TIME_SYNC_SUB.value -> {
                MLogger.d("flutter", "플레이어 모드 : TIMESYNC_MODE_SUB")
                if (player._set_enable_timesync_mode(true, 2) != 0) {
                    MLogger.e("flutter", "플레이어 모드 : TIMESYNC_MODE_SUB => error")
                }
            }
            else -> {
                MLogger.d("flutter", "플레이어 모드 : TIMESYNC_MODE_NONE")
                if (player._set_enable_timesync_mode(false, 0) != 0) {
                    MLogger.e("flutter", "플레이어 모드 : TIMESYNC_MODE_NONE => error")
                }
            }
        }
    }

    /**
     * Called after prepare in start; a VIDEO_MODE that is missing or not an Int counts as NORMAL.
     */
    private fun setVideoType(player: CudoPlayer, videoInfoMap: HashMap<String, Any?>) {
        val videoType: Int = videoInfoMap[Constants.VideoInfoKey.VIDEO_MODE] as? Int ?: VideoType.NORMAL.value

        if (videoType == VideoType.OMNI_FANCAM.value) {
            player._set_enable_rotate(true, 90)
        } else {
            player._set_enable_rotate(false, 0)
        }
    }

    /**
     * Picks the URL triple and the prepare variant, and returns true unless the chosen prepare
     * returns -1. Reverse takes precedence over time machine: a player flagged as both uses the
     * reverse prepare with PASSED_TIME, though its URLs were still replaced by the TIME_URL
     * values.
     */
    private fun setPrepare(player: CudoPlayer, videoInfoMap: HashMap<String, Any?>): Boolean {
        var url1: String = videoInfoMap[Constants.VideoInfoKey.URL1] as? String ?: ""
        var url2: String = videoInfoMap[Constants.VideoInfoKey.URL2] as? String ?: ""
        var url3: String = videoInfoMap[Constants.VideoInfoKey.URL3] as? String ?: ""

        MLogger.d("flutter", "url1 = ${url1}")
        MLogger.d("flutter", "url2 = ${url2}")
        MLogger.d("flutter", "url3 = ${url3}")

        // Audio URLs replace the defaults only for a sound-only MAIN player, and only when all
        // three are non-empty; if any one is empty, the video URLs stay.
        if (player.playerMode == PlayerMode.MODE_TIME_SYNC_MAIN.value && player.isSoundOnly) {
            val audioUrl1: String = videoInfoMap[Constants.VideoInfoKey.AUDIO_URL1] as? String ?: ""
            val audioUrl2: String = videoInfoMap[Constants.VideoInfoKey.AUDIO_URL2] as? String ?: ""
            val audioUrl3: String = videoInfoMap[Constants.VideoInfoKey.AUDIO_URL3] as? String ?: ""

            if (audioUrl1.isNotEmpty() && audioUrl2.isNotEmpty() && audioUrl3.isNotEmpty()) {
                MLogger.d("flutter", "audipUrl1 = ${audioUrl1}")
                MLogger.d("flutter", "audipUrl2 = ${audioUrl2}")
                MLogger.d("flutter", "audipUrl3 = ${audioUrl3}")
                url1 = audioUrl1
                url2 = audioUrl2
                url3 = audioUrl3
            }
        }

        // 타임머신 모드 시 URL 설정
        if (player.isTimemachinePlayer) {
            // The URL overrides apply in order and the last one wins: audio, then time machine,
            // then 4K (never for sound-only). A missing key here yields "", not the earlier URL.
            url1 = videoInfoMap[Constants.VideoInfoKey.TIME_URL1] as? String ?: ""
            url2 = videoInfoMap[Constants.VideoInfoKey.TIME_URL2] as? String ?: ""
            url3 = videoInfoMap[Constants.VideoInfoKey.TIME_URL3] as? String ?: ""
            MLogger.d("flutter", "time url1 = ${url1}")
            MLogger.d("flutter", "time url2 = ${url2}")
            MLogger.d("flutter", "time url3 = ${url3}")
        }

        // 4k on 시 URL 설정
        val is4KOn = videoInfoMap[Constants.VideoInfoKey.IS_4K_URL_ON] as? Boolean ?: false
        // Uses the same condition as the 4K bandwidth branch in start, so 4K bandwidth and 4K URLs
        // are always chosen together.
        if (is4KOn && !player.isSoundOnly) {
            url1 = videoInfoMap[Constants.VideoInfoKey.LIVE_4K_URL1] as? String ?: ""
            url2 = videoInfoMap[Constants.VideoInfoKey.LIVE_4K_URL2] as? String ?: ""
            url3 = videoInfoMap[Constants.VideoInfoKey.LIVE_4K_URL3] as? String ?: ""
            MLogger.d("flutter", "4K url1 = ${url1}")
            MLogger.d("flutter", "4K url2 = ${url2}")
            MLogger.d("flutter", "4K url3 = ${url3}")
        }

        if (player.isReversePlayer) {
            val passedTime = videoInfoMap[Constants.VideoInfoKey.PASSED_TIME] as? Int ?: -1
            MLogger.d("flutter", "밀착모드 : slow mode prepare : passedTime = ${passedTime}")
            // A missing PASSED_TIME is passed through as -1, and only a -1 result counts as
            // prepare failure.
            return (player._prepare_reverseplay_roughseek(url1, url2, url3, passedTime) != -1)
        } else if (player.isTimemachinePlayer) {
            // 타임머신 모드
            val timemachineTime = videoInfoMap[Constants.VideoInfoKey.TIMECHINE_TIME] as? Int ?: -1
            // TIMECHINE_TIME likewise becomes -1 when it is absent or not an Int.
            MLogger.d("flutter", "time machine prepare : timemachineTime = ${timemachineTime}," +
                    " map 에 들어있는 값 = ${videoInfoMap[Constants.VideoInfoKey.TIMECHINE_TIME]}")
            return (player._prepare_timemachine(url1, url2, url3, timemachineTime) != -1)
        }

        return (player._prepare(url1, url2, url3) != -1)
    }

    /**
     * Pushes session parameters into the player's HLS layer from both maps; none of these calls
     * reports failure back to start.
     */
    private fun setHlsInfo(
        context: Context, player: CudoPlayer,
        userDataMap: HashMap<String, String>,
        videoInfoMap: HashMap<String, Any?>
    ) {
        val isLive: Boolean = videoInfoMap[Constants.VideoInfoKey.IS_LIVE] as? Boolean ?: false
        // The STB_MAC entry serves both as the MAC address sent below and as the source of the
        // virtual STB id made by getStbId.
        val stbToken: String = userDataMap[Constants.UserDataKey.STB_MAC] ?: ""

        if (isLive) {
            // hls start seq
            val startSeqOfLive: Int = videoInfoMap[Constants.VideoInfoKey.START_SEQ_OF_LIVE] as? Int ?: -2
            // START_SEQ_OF_LIVE defaults to -2 when absent; live keeps up to 12 chunks, against 2
            // for VOD.
            player._hls_set_start_seq_of_live(startSeqOfLive)
            player._hls_set_vod_max_chunk_count(12)

        } else {
            // vod max chunk count
            player._hls_set_vod_max_chunk_count(2)
        }

        // mac address
        player._hls_set_macaddress(stbToken)

        // disable dn control
        player._hls_set_enable_dncontrol(false)

        // set app name
        player._hls_set_appname(APP_NAME)

        // set albumid
        player._hls_set_albumid(videoInfoMap[Constants.VideoInfoKey.CONTENTS_ID] as? String ?: "")

        // set lte as terminal type
        player._hls_set_terminal_type("LTE")

        // set carrier type
        player._hls_set_carrier_type(videoInfoMap[Constants.VideoInfoKey.CARRIER] as? String ?: "W")

        // if SA_ID starts with "M0MUSIC" and DEVICE_ID exists, use DEVICE_ID as unique id
        val saId = userDataMap[Constants.UserDataKey.SA_ID] ?: ""
        val deviceId  = userDataMap[Constants.UserDataKey.UUID] ?: ""

        // The two identity modes exclude each other. M0MUSIC accounts with a device id send a
        // unique id and skip the contract number and virtual MAC; all others send both. A device
        // id of 27 characters or fewer sends neither. Example: a 36-character id sends "vv50-"
        // plus its characters 4 to 27, 29 characters in all.
        if (saId.startsWith("M0MUSIC") && deviceId.isNotEmpty()) {
            if (deviceId.length > 27) {
                player._hls_set_unique_id("vv50-" + deviceId.substring(4, 28))
            }
        } else {
            // set contract number
            player._hls_set_contract_num(saId)

            // set Stb ID
            player._hls_set_virtual_mac(getStbId(stbToken))
        }

        // adaptive threshold
        player._hls_set_adaptive_threshold(if (player.isVrPlay) 1.2f else 1.3f)

        // set network type
        when (videoInfoMap[Constants.VideoInfoKey.NETWORK_TYPE] as? String ?: "") {
            "LTE" -> {
                // Network type sets the resolution hint: LTE gives 720p, 3G 480p, 5G 1080p. Any
                // other or missing value is treated as wifi with 480p.
                player._hls_set_network_type("lte")
                player._hls_set_contents_resolution("720p")
            }
            "3G" -> {
                player._hls_set_network_type("3g")
                player._hls_set_contents_resolution("480p")
            }
            "5G" -> {
                player._hls_set_network_type("5g")
                player._hls_set_contents_resolution("1080p")
            }
            else -> {
                player._hls_set_network_type("wifi")
                player._hls_set_contents_resolution("480p")
            }
        }


        // VR_AWS_HEADER 값이 있으면 UserAgent 로 넣어줌.
        val vr_aws_header: String = videoInfoMap[Constants.VideoInfoKey.VR_AWS_HEADER] as? String ?: ""
        // Headers are enabled and the user agent set only for a non-empty VR_AWS_HEADER; otherwise
        // header settings are left as they were.
        if (vr_aws_header.isNotEmpty()) {
            player._set_enable_httpheaders(true)
            player._set_httpheader("User-Agent", vr_aws_header)
        }

        // Seek and quality adaptation are enabled for every player, after all other HLS settings.
        player._set_enable_ifseek(true)
        player._hls_set_enable_quality_adaptive(true)
    }

    /**
     * Turns a dotted MAC into six dash-separated pairs; for example, "aabb.ccdd.eeff" becomes
     * "aa-bb-cc-dd-ee-ff". A blank input returns "". Characters after the first 12 are dropped,
     * and fewer than 12 non-dot characters make substring throw.
     */
    fun getStbId(stbMac: String): String {
        var mac = ""
        if (stbMac.isNotBlank()) {
            mac = stbMac.replace(".", "")
            mac = mac.substring(0, 2) + "-" +
                    mac.substring(2, 4) + "-" +
                    mac.substring(4, 6) + "-" +
                    mac.substring(6, 8) + "-" +
                    mac.substring(8, 10) + "-" +
                    mac.substring(10, 12)
        }
        return mac
    }
}
