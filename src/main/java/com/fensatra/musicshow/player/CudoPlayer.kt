/*
 * Wraps the cudo player base class for a Flutter host, adding playback control, DRM, IPv6 and
 * bandwidth setup on top of the underscore-prefixed base calls. Most wrappers turn the integer
 * results of those calls into Booleans, treating 0 as success or as "yes". A HashMap of video
 * info, stored by setVideoInfo, is shared state: pause, resume, setQuality and the one-argument
 * setIpV6Enable read it, and setBandwidth writes bandwidth lists back into it. isReversePlayer
 * sends pause, resume and stop to the reverse-play calls. State changes arrive in onEcpEvent,
 * which packs them with playerMode and isSoundOnly into a map and sends them over the
 * MethodChannel.
 */
package com.fensatra.musicshow.player

import android.content.Context
import android.view.Surface

import com.fensatra.musicshow.controller.UiControlListener
import com.fensatra.musicshow.utilities.Constants
import com.fensatra.musicshow.utilities.MLogger

import cudo.msg
import cudo.player
import cudo.state

import io.flutter.plugin.common.MethodChannel

/**
 * playerMode and isSoundOnly are copied into every event map and steer the auto-quality bandwidth
 * choice. When methodChannel is null, the safe calls in onEcpEvent skip sending, so events reach
 * no one.
 */
class CudoPlayer(
    val context: Context,
    val playerMode: Int = 0,
    val isSoundOnly: Boolean = false,
    val methodChannel: MethodChannel? = null
) : player(context) {
    var mUiListener: UiControlListener? = null
    /**
     * Set from outside this class. It is cleared by stop() and on STATE_PREPARE, and it is
     * attached to BUFFERING events only while it is non-null.
     */
    var lastChunk: String? = null
    /**
     * Holds the caller's map by reference, not a copy. Writes made here by setQuality and
     * setBandwidth are therefore visible to whoever passed the map in.
     */
    private var mVideoInfoMap: HashMap<String, Any?>? = null
    var isSuspendVideo = false
        private set // pause/resume와 다른 video suspend/resume 상태 관리

    var isAdPlayer = false
    var isTimemachinePlayer = false
    var isHomePlayer = false
    /**
     * Only this flag changes control flow here: it routes pause, resume and stop to the
     * reverse-play calls.
     */
    var isReversePlayer = false
    var isVrPlay = false

    var isDefaultMute = false

    fun setVideoInfo(videoInfoMap: HashMap<String, Any?>) {
        mVideoInfoMap = videoInfoMap
    }

    fun getVideoInfo(): HashMap<String, Any?>? {
        return mVideoInfoMap
    }

    /**
     *  carm 설정 !
     */
    fun setCarm(
        saId: String,
        stbId: String,
        serialNum: String,
        ipsUrl: String,
        emmUrl: String,
        configFilePath: String,
        debugLogFilePath: String
    ): Int {
        // Unlike the other wrappers, this returns the raw _set_carm code instead of a Boolean, so
        // callers must read its value themselves.
        val result = _set_carm(
            saId,
            stbId,
            serialNum,
            ipsUrl,
            emmUrl,
            configFilePath,
            debugLogFilePath
        )

        // Right after the settings are applied, DRM is uninitialised and the player is released,
        // the same teardown that ends stop().
        this._uninit_drm()
        this.release()

        return result
    }

    fun getInstanceNum(): Int{
        return _get_instance_num()
    }


    /**
     * Does nothing unless the player is in a pausable state. In reverse mode it pauses only when
     * _reverseplay_is_pause is non-zero. Otherwise it pauses only when _is_running returns 0,
     * which isRunning() reads as running.
     */
    fun pause() {
        if (isReversePlayer) {
            if (_reverseplay_is_pause() != 0) {
                // The pause call runs inside the log string template, so deleting this log line
                // would also delete the pause.
                MLogger.d("flutter", "_reverseplay_pause : ret = ${_reverseplay_pause()}")
            }
        } else {
            if (_is_running() == 0) {
                // Only a Boolean true under IS_LIVE selects _pause_live. A missing key, a null map
                // or a non-Boolean value all fall through to _pause.
                if (mVideoInfoMap?.get(Constants.VideoInfoKey.IS_LIVE) as? Boolean == true) {
                    MLogger.d("flutter", "pause")
                    _pause_live()
                } else {
                    MLogger.d("flutter", "pause")
                    _pause()
                }
            }
        }
    }

    /**
     * Mirrors pause(). The normal path resumes only when _is_pause returns 0, which isPause()
     * reads as paused, and IS_LIVE picks the live or the plain resume call.
     */
    fun resume() {
        if (isReversePlayer) {
            if (_reverseplay_is_pause() != -1) { //현재 정지 상태값이 있을 때만 재시작
                // As in pause(), the resume call itself sits inside the log template and must not
                // be removed with the log.
                MLogger.d("flutter", "_reverseplay_resume : ret = ${_reverseplay_resume()}")
            }

        } else {
            if (_is_pause() == 0) {
                if (mVideoInfoMap?.get(Constants.VideoInfoKey.IS_LIVE) as? Boolean == true) {
                    MLogger.d("flutter", "resume")
                    _resume_live()
                } else {
                    MLogger.d("flutter", "resume")
                    _resume()
                }
            }
        }
    }

    /**
     * Order matters: reverse play is stopped first, then normal playback, and only then are DRM
     * and the player torn down.
     */
    fun stop() {
        MLogger.d(
            "flutter",
            "player stop : isSoundOnly = ${isSoundOnly}, playerMode = ${playerMode}"
        )

        if (isReversePlayer) {
            this._reverseplay_stop()
        }
        // Cleared so that the next BUFFERING event cannot carry a chunk from the stopped session.
        lastChunk = null
        this._stop()
        this._uninit_drm()
        this.release()
    }

    /**
     *  다른 일반적인 화면 [Pause/Resume]과는 같이 호출되지 않도록 주의해야함.
     */
    fun suspendVideo() {
        // The flag is set after the call whatever the call returns, so isSuspendVideo tracks the
        // request, not the outcome.
        this._suspend_video()
        isSuspendVideo = true
    }

    fun resumeSuspendVideo(surface: Surface, className: String) {
        // The new surface is attached before _resume_suspend_video runs, so the resumed video has
        // a target to draw on.
        this._set_surface(surface, className)
        this._resume_suspend_video()
        isSuspendVideo = false
    }

    fun setRate(rate: Float): Boolean {
        return this._set_rate(rate) == 0
    }

    /**
     * Both seek forms first check seekability and return false without calling the seek when
     * _is_seekable is non-zero. Otherwise they return true only when the seek returns 0.
     */
    fun roughSeek(sec: Int): Boolean {
        val seekable: Int = this._is_seekable()
        if (seekable != 0) {
            return false
        }
        return this._rough_seek(sec) == 0
    }

    fun seek(sec: Int): Boolean {
        val seekable: Int = this._is_seekable()
        if (seekable != 0) {
            return false
        }
        return this._seek(sec) == 0
    }

    fun setMute(mute: Boolean) : Boolean {
        return _set_mute(mute) == 0
    }

    /**
     * The is* queries return true when the base call returns 0, the same convention as the
     * setters' success check.
     */
    fun isMute(): Boolean {
        return this._is_mute() == 0
    }

    fun isSeekable(): Boolean {
        return this._is_seekable() == 0
    }

    fun isRunning(): Boolean {
        return this._is_running() == 0
    }

    fun isPause(): Boolean {
        return this._is_pause() == 0
    }

    /**
     * saveDrm and loadDrm take the same key, path and HEVC flag and report true only on a 0
     * result.
     */
    fun saveDrm(drmKey: String, path: String, isHevc: Boolean): Boolean {
        return this._save_drm(drmKey, path, isHevc) == 0
    }

    fun loadDrm(drmKey: String, path: String, isHevc: Boolean): Boolean {
        return this._load_drm(drmKey, path, isHevc) == 0
    }

    /**
     * Both times are passed through unconverted, in whatever unit the base class uses.
     */
    fun getCurrentTime(): Int {
        return this._get_current_time()
    }

    fun getTotalTime(): Int {
        return this._get_total_time()
    }

    fun setIpv6(videoInfoMap: HashMap<String, Any?>) {
        // Each CDN type defaults to "H" when its key is missing or not a String. Missing prefixes
        // fall back to an empty string.
        val mainCdnType: String =
            videoInfoMap[Constants.VideoInfoKey.IPV6_MAIN_CDN_TYPE] as? String ?: "H"
        val nearCdnType: String =
            videoInfoMap[Constants.VideoInfoKey.IPV6_NEAR_CDN_TYPE] as? String ?: "H"
        val centerCdnType: String =
            videoInfoMap[Constants.VideoInfoKey.IPV6_CENTER_CDN_TYPE] as? String ?: "H"
        val cdnPrefix = videoInfoMap[Constants.VideoInfoKey.IPV6_HDTV64] as? String ?: ""
        val internetPrefix = videoInfoMap[Constants.VideoInfoKey.IPV6_INTERNET64] as? String ?: ""

        MLogger.i("flutter", "cdnPrefix = $cdnPrefix")
        MLogger.i("flutter", "internetPrefix = $internetPrefix")
        MLogger.i("flutter", "mainCdnType = $mainCdnType")
        MLogger.i("flutter", "nearCdnType = $nearCdnType")
        MLogger.i("flutter", "centerCdnType = $centerCdnType")

        // Each type picks the CDN prefix when it equals "H" and the internet prefix otherwise. For
        // example, main "H" and near "X" give prefix1 = cdnPrefix and prefix2 = internetPrefix.
        val prefix1: String = if (mainCdnType == "H") cdnPrefix else internetPrefix
        val prefix2: String = if (nearCdnType == "H") cdnPrefix else internetPrefix
        val prefix3: String = if (centerCdnType == "H") cdnPrefix else internetPrefix

        MLogger.v("flutter", "prefix1 = $prefix1")
        MLogger.v("flutter", "prefix2 = $prefix2")
        MLogger.v("flutter", "prefix3 = $prefix3")

        // IPv6 is always enabled by this call, and internetPrefix is passed again as the last
        // argument regardless of the three types.
        _set_enable_ipv6_ex(true, prefix1, prefix2, prefix3, internetPrefix)
    }

    /**
     * Reads the dual-stack flag from the map passed in, defaulting to false when it is absent or
     * not a Boolean.
     */
    fun setIpV6Enable(videoInfoMap: HashMap<String, Any?>, isEnable: Boolean) {

        val isUseDualStack = videoInfoMap[Constants.VideoInfoKey.IS_USE_DUALSTACK] as? Boolean ?: false

        MLogger.v(
            "flutter",
            "IPV6 Enable : isEnable = $isEnable, isUseDualStack = $isUseDualStack"
        )

        _set_enable_ipv6_dualstack(isUseDualStack, isEnable)
    }

    /**
     * Same as the overload above but reads the stored map. It is a no-op until setVideoInfo has
     * been called.
     */
    fun setIpV6Enable(isEnable: Boolean) {
        if (mVideoInfoMap != null) {
            val isUseDualStack =
                mVideoInfoMap!![Constants.VideoInfoKey.IS_USE_DUALSTACK] as? Boolean ?: false
            MLogger.v("flutter", "IPV6 Enable : isEnable = $isEnable, isUseDualStack = $isUseDualStack")
            _set_enable_ipv6_dualstack(isUseDualStack, isEnable)
        }
    }

    /**
     * No-op while no video info is stored. The stored map is both the source of the bandwidth
     * lists and the target they are copied back into.
     */
    fun setQuality(qualityModeValue: Int) {
        //화질설정
        if (mVideoInfoMap != null) {
            setBandwidth(mVideoInfoMap!!, qualityModeValue)
            // The new mode is recorded only after the bandwidth has been applied.
            mVideoInfoMap?.set(Constants.VideoInfoKey.QUALITY_MODE, qualityModeValue)
        }
    }

    /**
     * Picks a min/max pair from lists in bandwidthMap and applies it to all four network types
     * (3G, LTE, Wi-Fi, 5G). Two cases are possible: fixed, with adaptive off and a fixed rate
     * equal to the max, or adaptive, used only for AUTO outside 4K and reverse. Each list is read
     * as [min, max].
     */
    fun setBandwidth(bandwidthMap: HashMap<String, Any?>, qualityModeValue: Int, isLive4kUrl: Boolean = false, isReverse: Boolean = false) {
        MLogger.d("flutter", "playerMode = $playerMode")

        var bandwidthList: ArrayList<*>?
        var minBandwidth = 900000
        var maxBandwidth = 1500000

        // If both flags are true, the 4K list wins over the reverse list.
        if(isLive4kUrl || isReverse){
            if(isLive4kUrl){ // 4K 대역폭 설정 코드
                bandwidthList = bandwidthMap[Constants.VideoInfoKey.BANDWIDTH_4K_LIST] as? ArrayList<*>
                if (bandwidthList != null) {
                    // The list needs Numbers at indexes 0 and 1. A shorter list throws
                    // IndexOutOfBoundsException, and a non-Number element throws
                    // ClassCastException.
                    minBandwidth = (bandwidthList[0] as Number).toInt()
                    maxBandwidth = (bandwidthList[1] as Number).toInt()
                }
                MLogger.d("flutter", "4K 화질설정 : isSoundOnly = $isSoundOnly, minBandwidth = $minBandwidth")
                MLogger.d("flutter", "4K 화질설정 : isSoundOnly = $isSoundOnly, maxBandwidth = $maxBandwidth")
            }else{
                bandwidthList = bandwidthMap[Constants.VideoInfoKey.REVERSE_BANDWIDTH_LIST] as? ArrayList<*>
                if (bandwidthList != null) {
                    minBandwidth = (bandwidthList[0] as Number).toInt()
                    maxBandwidth = (bandwidthList[1] as Number).toInt()
                }
                MLogger.d("flutter", "밀착모드 화질설정 : isSoundOnly = $isSoundOnly, minBandwidth = $minBandwidth")
                MLogger.d("flutter", "밀착모드 화질설정 : isSoundOnly = $isSoundOnly, maxBandwidth = $maxBandwidth")
            }

            //FIXED
            _hls_set_enable_adaptive(false)
            // Min and max are identical for every network type, and the fixed rate below is the
            // max. For example, a list of [2000000, 3000000] fixes the rate at 3000000.
            _hls_set_3g_bandwidth(minBandwidth.toLong(), maxBandwidth.toLong())
            _hls_set_lte_bandwidth(minBandwidth.toLong(), maxBandwidth.toLong())
            _hls_set_wifi_bandwidth(minBandwidth.toLong(), maxBandwidth.toLong())
            _hls_set_5g_bandwidth(minBandwidth.toLong(), maxBandwidth.toLong())
            _hls_set_fixed_bandwidth(maxBandwidth.toLong())

        }else{
            // AUTO keeps adaptive switching on and turns off the bandwidth limit, then bounds it
            // with the same min/max on every network type.
            if (qualityModeValue == PlayerFactory.PlayerQualityValue.AUTO.value) {
                _hls_set_enable_adaptive(true)
                _hls_set_enable_bandwidth_limit(false)

                // A sound-only main player in time-sync mode ignores the AUTO list and pins both
                // bounds to 400000.
                if(playerMode == PlayerFactory.PlayerMode.MODE_TIME_SYNC_MAIN.value && isSoundOnly){
                    minBandwidth = 400000
                    maxBandwidth = 400000
                }else{
                    bandwidthList = bandwidthMap[Constants.VideoInfoKey.AUTO_BANDWIDTH_LIST] as? ArrayList<*>
                    if (bandwidthList != null) {
                        minBandwidth = (bandwidthList[0] as Number).toInt()
                        maxBandwidth = (bandwidthList[1] as Number).toInt()
                    }
                }

                MLogger.d("flutter", "자동화질 : isSoundOnly = $isSoundOnly, minBandwidth = ${minBandwidth.toLong()}")
                MLogger.d("flutter", "자동화질 : isSoundOnly = $isSoundOnly, maxBandwidth = ${maxBandwidth.toLong()}")

                _hls_set_3g_bandwidth(minBandwidth.toLong(), maxBandwidth.toLong())
                _hls_set_lte_bandwidth(minBandwidth.toLong(), maxBandwidth.toLong())
                _hls_set_wifi_bandwidth(minBandwidth.toLong(), maxBandwidth.toLong())
                _hls_set_5g_bandwidth(minBandwidth.toLong(), maxBandwidth.toLong())

                //Auto
                bandwidthList = bandwidthMap[Constants.VideoInfoKey.AUTO_BANDWIDTH_LIST] as? ArrayList<*>
                if (bandwidthList != null) {
                    mVideoInfoMap?.set(Constants.VideoInfoKey.AUTO_BANDWIDTH_LIST, bandwidthList)
                }

            } else {
                // HIGH and ULTRA_HIGH use their own lists. Any other non-AUTO value, known or not,
                // falls back to the 4K list.
                if(qualityModeValue == PlayerFactory.PlayerQualityValue.HIGH.value){
                    bandwidthList = bandwidthMap[Constants.VideoInfoKey.HIGH_BANDWIDTH_LIST] as? ArrayList<*>
                    if (bandwidthList != null) {
                        minBandwidth = (bandwidthList[0] as Number).toInt()
                        maxBandwidth = (bandwidthList[1] as Number).toInt()
                    }
                }else if(qualityModeValue == PlayerFactory.PlayerQualityValue.ULTRA_HIGH.value){
                    bandwidthList = bandwidthMap[Constants.VideoInfoKey.ULTRA_HIGH_BANDWIDTH_LIST] as? ArrayList<*>
                    if (bandwidthList != null) {
                        minBandwidth = (bandwidthList[0] as Number).toInt()
                        maxBandwidth = (bandwidthList[1] as Number).toInt()
                    }
                }else{
                    bandwidthList = bandwidthMap[Constants.VideoInfoKey.BANDWIDTH_4K_LIST] as? ArrayList<*>
                    if (bandwidthList != null) {
                        minBandwidth = (bandwidthList[0] as Number).toInt()
                        maxBandwidth = (bandwidthList[1] as Number).toInt()
                    }
                }
                MLogger.d("flutter", "화질설정 : isSoundOnly = $isSoundOnly, minBandwidth = $minBandwidth")
                MLogger.d("flutter", "화질설정 : isSoundOnly = $isSoundOnly, maxBandwidth = $maxBandwidth")


                //FIXED
                _hls_set_enable_adaptive(false)
                _hls_set_3g_bandwidth(minBandwidth.toLong(), maxBandwidth.toLong())
                _hls_set_lte_bandwidth(minBandwidth.toLong(), maxBandwidth.toLong())
                _hls_set_wifi_bandwidth(minBandwidth.toLong(), maxBandwidth.toLong())
                _hls_set_5g_bandwidth(minBandwidth.toLong(), maxBandwidth.toLong())
                _hls_set_fixed_bandwidth(maxBandwidth.toLong())
            }


            //AUTO
            bandwidthList = bandwidthMap[Constants.VideoInfoKey.AUTO_BANDWIDTH_LIST] as? ArrayList<*>
            if (bandwidthList != null) {
                mVideoInfoMap?.set(Constants.VideoInfoKey.AUTO_BANDWIDTH_LIST, bandwidthList)
            }

            //HIGH
            bandwidthList = bandwidthMap[Constants.VideoInfoKey.HIGH_BANDWIDTH_LIST] as? ArrayList<*>
            if (bandwidthList != null) {
                mVideoInfoMap?.set(Constants.VideoInfoKey.HIGH_BANDWIDTH_LIST, bandwidthList)
            }

            //ULTRA_HIGH
            bandwidthList = bandwidthMap[Constants.VideoInfoKey.ULTRA_HIGH_BANDWIDTH_LIST] as? ArrayList<*>
            if (bandwidthList != null) {
                mVideoInfoMap?.set(Constants.VideoInfoKey.ULTRA_HIGH_BANDWIDTH_LIST, bandwidthList)
            }
        }
    }

    /**
     * A delay of 0 pauses. Any other delay resumes, sets the rendering interval, and then steps
     * forward or rewinds depending on isForward.
     */
    fun setSpeedForReverse(isForward: Boolean, delay: Float) {
        MLogger.v("flutter", "밀착모드 : delay = $delay, isForward = $isForward")
        if (delay == 0f) {
            this.pause()
        } else {
            this.resume()
            this._reverseplay_rendering_interval(delay) // delay 값 설정
            // The forward or rewind call is made inside the log template, so this log line is
            // load-bearing.
            MLogger.v("flutter","밀착모드 : _reverseplay_forward or _reverseplay_rewind : result = ${if(isForward)_reverseplay_forward() else _reverseplay_rewind()}")
        }
    }

    //플레이어 이벤트
    override fun onEcpEvent(instance_num: Int, wparam: Int, lparam: Int) {
        // A fresh result map is built for each event. wparam picks the state, and lparam picks the
        // error kind only for STATE_ERROR. Unhandled states send nothing.
        MLogger.d("flutter", "instance_num = $instance_num, playerMode = $playerMode, isSoundOnly = $isSoundOnly")

        val result = HashMap<String, Any?>()
        result[Constants.PlayerEvent.PLAYER_MODE] = playerMode
        result[Constants.PlayerEvent.IS_SOUND_ONLY] = isSoundOnly

        // wparam is used as an ordinal into state.values(), so a value outside that range throws
        // ArrayIndexOutOfBoundsException.
        when (state.values().get(wparam)) {
            // PREPARE only clears lastChunk and sends no event.
            state.STATE_PREPARE -> lastChunk = null
            state.STATE_PREPARE_DONE -> {
                result[Constants.PlayerEvent.STATE] = PlayerFactory.PleyerEventType.PREPARE_DONE.value
                methodChannel?.invokeMethod(Constants.MethodChannelAction.ACTION_PLAYER_EVENT, result)
            }
            state.STATE_SEEK_DONE -> {
                result[Constants.PlayerEvent.STATE] = PlayerFactory.PleyerEventType.SEEK_DONE.value
                methodChannel?.invokeMethod(Constants.MethodChannelAction.ACTION_PLAYER_EVENT, result)
            }
            state.STATE_BUFFERING -> {
                result[Constants.PlayerEvent.STATE] = PlayerFactory.PleyerEventType.BUFFERING.value
                // The LAST_CHUNK key is left out entirely, not set to null, when no chunk is
                // known.
                if(lastChunk != null) {
                    result[Constants.PlayerEvent.LAST_CHUNK] = lastChunk
                }
                methodChannel?.invokeMethod(Constants.MethodChannelAction.ACTION_PLAYER_EVENT, result)
            }
            state.STATE_BUFFERING_DONE -> {
                result[Constants.PlayerEvent.STATE] = PlayerFactory.PleyerEventType.BUFFERING_DONE.value
                methodChannel?.invokeMethod(Constants.MethodChannelAction.ACTION_PLAYER_EVENT, result)
            }
            state.STATE_VRENDER_START -> {
                result[Constants.PlayerEvent.STATE] = PlayerFactory.PleyerEventType.VRENDER_START.value
                methodChannel?.invokeMethod(Constants.MethodChannelAction.ACTION_PLAYER_EVENT, result)
            }
            state.STATE_PLAY -> {
                result[Constants.PlayerEvent.STATE] = PlayerFactory.PleyerEventType.PLAY.value
                methodChannel?.invokeMethod(Constants.MethodChannelAction.ACTION_PLAYER_EVENT, result)
            }
            state.STATE_VIDEO_RESUMED -> {
                result[Constants.PlayerEvent.STATE] = PlayerFactory.PleyerEventType.VIDEO_RESUMED.value
                methodChannel?.invokeMethod(Constants.MethodChannelAction.ACTION_PLAYER_EVENT, result)
            }
            state.STATE_STOP -> {
                result[Constants.PlayerEvent.STATE] = PlayerFactory.PleyerEventType.PLAY_COMPLETE.value
                methodChannel?.invokeMethod(Constants.MethodChannelAction.ACTION_PLAYER_EVENT, result)
            }
            state.STATE_REVERSEPLAY_READY -> {
                // The frame rate is queried at the moment the player reports ready and is sent
                // along with the event.
                val fps = _reverseplay_get_fps()

                MLogger.v("flutter", "_reverseplay_start : fps = $fps")
                result[Constants.PlayerEvent.STATE] = PlayerFactory.PleyerEventType.REVERSEPLAY_READY.value
                result[Constants.PlayerEvent.REVERSE_PLAY_FPS] = fps
                methodChannel?.invokeMethod(Constants.MethodChannelAction.ACTION_PLAYER_EVENT, result)
            }
            state.STATE_REVERSEPLAY_NOT_READY -> {
                result[Constants.PlayerEvent.STATE] = PlayerFactory.PleyerEventType.REVERSEPLAY_NOT_READY.value
                methodChannel?.invokeMethod(Constants.MethodChannelAction.ACTION_PLAYER_EVENT, result)
            }
            state.STATE_REVERSEPLAY_PLAY -> {
                result[Constants.PlayerEvent.STATE] = PlayerFactory.PleyerEventType.REVERSEPLAY_PLAY.value
                methodChannel?.invokeMethod(Constants.MethodChannelAction.ACTION_PLAYER_EVENT, result)
            }
            state.STATE_REVERSEPLAY_STOPPED -> {
                result[Constants.PlayerEvent.STATE] = PlayerFactory.PleyerEventType.REVERSEPLAY_STOPPED.value
                methodChannel?.invokeMethod(Constants.MethodChannelAction.ACTION_PLAYER_EVENT, result)
            }
            state.STATE_REVERSEPLAY_EOS -> {
                result[Constants.PlayerEvent.STATE] = PlayerFactory.PleyerEventType.REVERSEPLAY_EOS.value
                methodChannel?.invokeMethod(Constants.MethodChannelAction.ACTION_PLAYER_EVENT, result)
            }
            state.STATE_ERROR -> {
                // lparam is an ordinal into msg.values() and is also passed to PlayerError to get
                // a code and message, which are logged and sent.
                val msgType : msg = msg.values().get(lparam)
                val playerErrorData = PlayerError.getPlayerErrorData(lparam)
                MLogger.e("flutter", "error code = ${playerErrorData.code}, error msg = ${playerErrorData.message}")

                // These are the defaults: ERR_ETC with an empty POOQ_MSG. The branches below
                // overwrite STATE and, where they have one, POOQ_MSG.
                result[Constants.PlayerEvent.STATE] = PlayerFactory.PleyerEventType.ERR_ETC.value // Unknown Error
                result[Constants.PlayerEvent.CODE] = playerErrorData.code
                result[Constants.PlayerEvent.MESSAGE] = playerErrorData.message
                result[Constants.PlayerEvent.POOQ_MSG] = ""

                when (msgType) {
                    msg.ERR_NONE -> {
                        // ERR_NONE returns early, so no event is sent for it.
                        return
                    }
                    msg.ERR_FROM_RECEIVER -> {
                        MLogger.e("flutter", "ERR_FROM_RECEIVER")
                        val receiverError = player.ReceiverError()
                        // The empty ReceiverError is filled in by this call before its error and
                        // server_url fields are read.
                        this._hls_get_lasterror(receiverError)

                        // -50001, -50004 코드는 로그에 표시하지 않음
                        if (receiverError.error != -50001 && receiverError.error != -50004) {
                            MLogger.e("flutter", "receiverError.error = ${receiverError.error}")
                        }

                        MLogger.e("flutter", "pooqMsg = ${receiverError.server_url}")
                        result[Constants.PlayerEvent.STATE] = PlayerFactory.PleyerEventType.ERR_FROM_RECEIVER.value
                        // For receiver errors, POOQ_MSG carries the server_url field.
                        result[Constants.PlayerEvent.POOQ_MSG] = receiverError.server_url
                    }
                    msg.ERR_FROMDECODER -> {
                        MLogger.e("flutter", "ERR_FROMDECODER")
                        val decodeError = this._get_decoder_error()
                        MLogger.e("flutter", "pooqMsg = ${decodeError}")
                        result[Constants.PlayerEvent.STATE] = PlayerFactory.PleyerEventType.ERR_FROMDECODER.value
                        result[Constants.PlayerEvent.POOQ_MSG] = decodeError.toString()
                    }
                    msg.ERR_INITDECODER -> {
                        MLogger.e("flutter", "ERR_INITDECODER")

                        result[Constants.PlayerEvent.STATE] = PlayerFactory.PleyerEventType.ERR_INITDECODER.value
                    }
                    msg.ERR_FROM_DRM -> {
                        MLogger.e("flutter", "ERR_FROM_DRM")

                        // IS_PREVIEW_END is set only in this branch, from the code that
                        // DrmError.getErrorCode maps the DRM error to.
                        val errorCode = DrmError.getErrorCode(this._get_drm_error())
                        MLogger.e("flutter", "ERR_FROM_DRM : pooqMsg = ${errorCode.code}")

                        result[Constants.PlayerEvent.IS_PREVIEW_END] = errorCode.isPreviewEndError()
                        result[Constants.PlayerEvent.STATE] = PlayerFactory.PleyerEventType.ERR_FROM_DRM.value
                        result[Constants.PlayerEvent.POOQ_MSG] = errorCode.code
                    }
                    msg.ERR_WRONGSTATE -> {
                        // A wrong-state error is dropped without sending an event.
                        return
                    }
                    else                 -> {
                        MLogger.e("flutter", "else ERROR")

                        result[Constants.PlayerEvent.STATE] = PlayerFactory.PleyerEventType.ERR_ETC.value // Unknown Error
                    }
                }

                // Every error kind that does not return early reaches this single send, carrying
                // whatever STATE, CODE, MESSAGE and POOQ_MSG the branch left.
                methodChannel?.invokeMethod(Constants.MethodChannelAction.ACTION_PLAYER_EVENT, result)
            }
            else -> {}
        }
    }
}
