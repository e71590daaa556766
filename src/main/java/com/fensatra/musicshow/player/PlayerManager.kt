/*
 * Keeps a process-wide registry of CudoPlayer objects keyed by the instance number each player
 * reports after its surface is set, and routes control calls from the Flutter side to them.
 * Callers first get a number from getPlayerInstance or getPlayerInstanceForAd, then pass it to
 * play, pause, seek, stop and the other controls. Most controls run on short-lived daemon threads,
 * so they return before the player acts. Player events arrive through the static OnECPEvent, which
 * moves to the main thread, forwards the event to the matching pooled player, and may mute, unmute
 * or stop players depending on the state. User data stored through setUserDataMap is shared by
 * every play call, and setCarm configures the player library separately on its own thread.
 */
package com.fensatra.musicshow.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.fensatra.musicshow.player.PlayerFactory.PlayerMode
import com.fensatra.musicshow.player.PlayerFactory.PlayerQualityValue
import com.fensatra.musicshow.player.PlayerFactory.PleyerEventType
import com.fensatra.musicshow.utilities.Constants
import com.fensatra.musicshow.utilities.Constants.VideoInfoKey
import com.fensatra.musicshow.utilities.MLogger
import cudo.state
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap

/**
 * Used as a singleton through getInstance; the static event callback reaches pooled players only
 * through sharedInstance, so players registered on any other instance never receive events.
 */
class PlayerManager {
    /**
     * Created lazily from the first Context passed to a getPlayerInstance method and reused for
     * every later player.
     */
    private var mPlayerDebugSetting : PlayerDebugSetting? = null
    /**
     * setUserDataMap merges into this map, so later keys overwrite earlier ones and old keys stay
     * until release clears it; play hands this same map to PlayerFactory.start.
     */
    private val mUserDataMap : HashMap<String, String> = HashMap()
    /**
     * Maps instance number to player; a ConcurrentHashMap because the daemon threads below read
     * and remove entries while other threads register and iterate. An entry is added only when
     * _set_surface returns 0.
     */
    private val mPlayerPoolMap : ConcurrentHashMap<Int, CudoPlayer> = ConcurrentHashMap()

    companion object {
        // Volatile so a thread that skips the synchronized block still sees a fully published
        // instance.
        @Volatile
        private var sharedInstance : PlayerManager? = null

        // Bound to the main looper, so event handling in OnECPEvent runs on the main thread
        // whichever thread delivers the event.
        private val mHandler: Handler = Handler(Looper.getMainLooper())

        // Double-checked lazy creation: the fast path returns an existing instance without
        // locking, and the null check inside the lock keeps two racing threads from each creating
        // one.
        @JvmStatic
        fun getInstance(): PlayerManager {
            sharedInstance ?: synchronized(this) {
                if (sharedInstance == null) {
                    sharedInstance = PlayerManager()
                }
            }
            return sharedInstance!!
        }


        // Runs the whole setup on a daemon thread and reports through callback on that same
        // background thread, passing true only when player.setCarm returns 0; with a null callback
        // the result is only logged. Missing user-data keys become empty strings instead of
        // failing early.
        fun setCarm(context: Context, userDataMap: HashMap<String, String>, callback : ((Boolean) -> Unit)?) {
            Thread(Runnable {
                val player = PlayerFactory.getInstance(context)
                val playerDebugSetting = PlayerDebugSetting(context)
                // Passes true to setCudoDebugLog here, while the per-player calls below omit that
                // argument.
                playerDebugSetting.setCudoDebugLog(player, true)

                val saId : String = userDataMap.get(Constants.UserDataKey.SA_ID) ?: ""
                val snsSaId = userDataMap.get(Constants.UserDataKey.SNS_SA_ID) ?: ""

                val stbMac = userDataMap[Constants.UserDataKey.STB_MAC] ?: ""

                val stbId = PlayerFactory.getStbId(stbMac)

                // serial number: first 30 characters of saId followed by the UUID
                val serialNumStr =
                    (saId + (userDataMap[Constants.UserDataKey.UUID] ?: "")).substring(0, 30)
                // A missing IP or port leaves that side empty, so with neither key present the URL
                // is just a colon.
                val ipsUrl =
                    (userDataMap[Constants.UserDataKey.IPS_IP] ?: "") + ":" + (userDataMap[Constants.UserDataKey.IPS_PORT] ?: "")
                val emmUrl =
                    (userDataMap[Constants.UserDataKey.EMM_IP] ?: "") + ":" + (userDataMap[Constants.UserDataKey.EMM_PORT] ?: "")

                MLogger.d("flutter", "saId = ${saId}")
                MLogger.d("flutter", "snsSaId = ${snsSaId}")
                MLogger.d("flutter", "stbMac = $stbMac")
                MLogger.d("flutter", "stbId = ${stbId}")
                MLogger.d("flutter", "serialNum = ${serialNumStr}")
                MLogger.d("flutter", "ipsUrl = ${ipsUrl}")
                MLogger.d("flutter", "emmUrl = ${emmUrl}")
                MLogger.d("flutter", "mConfigFile = ${playerDebugSetting.mConfigFile.absolutePath}")
                MLogger.d("flutter", "mCudoDebugLogFile = ${playerDebugSetting.mCudoDebugLogFile.absolutePath}")

                // The config and debug-log paths come from the PlayerDebugSetting built above for
                // this call.
                val carmResult = player.setCarm(
                    saId,
                    stbId,
                    serialNumStr,
                    ipsUrl,
                    emmUrl,
                    playerDebugSetting.mConfigFile.absolutePath,
                    playerDebugSetting.mCudoDebugLogFile.absolutePath
                )
                MLogger.d("flutter", "setCarm = ${if (carmResult == 0) "success" else "fail"}")
                if (callback != null) {
                    callback(carmResult == 0)
                }
            }).apply {
                // Daemon, so this setup thread does not keep the JVM alive.
                isDaemon = true
                start()
            }
        }

        // Event entry point, JvmStatic so it can be called as a plain static method. The event is
        // first forwarded to the pooled player for instance_num, if there is one, and then wparam
        // picks the reaction.
        @JvmStatic
        fun OnECPEvent(instance_num: Int, wparam: Int, lparam: Int) {
            mHandler.post(Runnable {
                val player = sharedInstance?.mPlayerPoolMap?.get(instance_num)
                player?.onEcpEvent(instance_num, wparam, lparam)
                // wparam is used as an ordinal into state.values(), so wparam 0 selects the first
                // constant declared in state.
                when (state.values()[wparam]) {
                    state.STATE_VRENDER_START -> {
                        // Applies only to a sound-only time-sync main player not muted by default;
                        // muteMainPlayer then unmutes the first sound-only main player in the pool
                        // on its own thread.
                        if (player != null && player.playerMode == PlayerMode.MODE_TIME_SYNC_MAIN.value && player.isSoundOnly && !player.isDefaultMute) {
                            MLogger.i(
                                "flutter",
                                "STATE_VRENDER_START : MODE_TIME_SYNC_MAIN mute false"
                            )
                            sharedInstance?.muteMainPlayer(false)
                        } else if (player != null && player.playerMode == PlayerMode.MODE_TIME_SYNC_NONE.value && !player.isDefaultMute) {
                            MLogger.i(
                                "flutter",
                                "STATE_VRENDER_START : MODE_TIME_SYNC_NONE mute false"
                            )
                            // A non-synced player that is not muted by default is unmuted directly
                            // on the main thread.
                            player.setMute(false)
                        }
                    }
                    state.STATE_STOP -> {
                        MLogger.i(
                            "flutter",
                            "STATE_STOP :isAdPlayer = ${player?.isAdPlayer}, isHomePlayer = ${player?.isHomePlayer}"
                        )
                        // A stop from any player that is neither an ad nor a home player stops and
                        // drops every pooled player, ad and home players included; an unknown
                        // instance stops nothing.
                        if (player != null && !player.isAdPlayer && !player.isHomePlayer) {
                            sharedInstance?.allStop()
                        }
                    }
                    state.STATE_ERROR -> {
                        // Stops and removes only the erroring instance; with the default
                        // isRunThread this happens on a separate thread after the posted block
                        // returns.
                        sharedInstance?.stop(instance_num)
                    }
                    else ->  {
                    }
                }
            })
        }
    }

    /**
     * Stops every player on the calling thread and forgets user data; mPlayerDebugSetting and the
     * singleton itself are kept.
     */
    fun release() {
        allStop()
        mUserDataMap.clear()
    }
    fun setUserDataMap(userDataMap: HashMap<String, String>) {
        mUserDataMap.putAll(userDataMap)
    }

    fun getUserDataMap(): HashMap<String, String> {
        return mUserDataMap
    }

    /**
     * Creates a player that is not sound-only, attaches the surface and registers it as an ad
     * player. Returns the instance number, or -1 when _set_surface returns anything but 0, in
     * which case nothing is pooled. Ad players are exempt from the stop-all reaction in
     * OnECPEvent.
     */
    fun getPlayerInstanceForAd(context: Context, playerMode: Int, methodChannel: MethodChannel, surface: Surface? = null) : Int {
        val player = PlayerFactory.getInstance(context = context, playerMode = playerMode, isSoundOnly = false, methodChannel = methodChannel)
        if (mPlayerDebugSetting == null) mPlayerDebugSetting = PlayerDebugSetting(context)
        mPlayerDebugSetting?.setCudoDebugLog(player)

        MLogger.d("flutter", "this.javaClass.name = ${this.javaClass.name}")

        var instance_num : Int = -1
        // The class name in slash form, for example com/fensatra/musicshow/player/PlayerManager, is
        // passed with the surface.
        player._set_surface(surface, this.javaClass.name.replace(".", "/")).let {
            if (it == 0) {
                instance_num = player._get_instance_num()
                player.isAdPlayer = true
                mPlayerPoolMap[instance_num] = player
            }
        }
        return instance_num
    }

    /**
     * Same registration without the ad flag; both branches call _set_surface with the slash-form
     * class name and differ only in passing the surface or null, and both leave -1 on a nonzero
     * result.
     */
    fun getPlayerInstance(context: Context, playerMode: Int, isSoundOnly : Boolean, methodChannel: MethodChannel, surface: Surface? = null) : Int {
        val player = PlayerFactory.getInstance(context = context, playerMode = playerMode, isSoundOnly = isSoundOnly, methodChannel = methodChannel)
        if (mPlayerDebugSetting == null) mPlayerDebugSetting = PlayerDebugSetting(context)
        mPlayerDebugSetting?.setCudoDebugLog(player)

        var instance_num : Int = -1
        surface?.let {
            MLogger.d("flutter", "this.javaClass.name = ${this.javaClass.name}")
            player._set_surface(surface, this.javaClass.name.replace(".", "/")).let {
                if (it == 0) {
                    instance_num = player._get_instance_num()
                    mPlayerPoolMap[instance_num] = player
                }
            }
        } ?: run {
            player._set_surface(null, this.javaClass.name.replace(".", "/")).let {
                if (it == 0) {
                    instance_num = player._get_instance_num()
                    mPlayerPoolMap[instance_num] = player
                }
            }
        }

        return instance_num
    }

    /**
     * Returns null for unknown numbers, including -1 from a failed registration.
     */
    fun getPlayer(instanceNum : Int) : CudoPlayer? {
        return if (mPlayerPoolMap.containsKey(instanceNum)) mPlayerPoolMap[instanceNum] else null
    }


    /**
     * Returns the first home player met while iterating, skipping key -1; ConcurrentHashMap
     * iteration order is unspecified, so with several home players the choice is not fixed.
     */
    fun getHomePlayer(): CudoPlayer? {
        var returnPlayer: CudoPlayer? = null
        if (mPlayerPoolMap.isNotEmpty()) {
            for ((key, player) in mPlayerPoolMap) {
                if (key != -1 && player.isHomePlayer) {
                    returnPlayer = player
                    break
                }
            }
        }
        return returnPlayer
    }

    /**
     * Suspends video first and pauses afterwards only when isPause is true, both on the calling
     * thread; an unknown instance does nothing.
     */
    fun suspendVideo(instanceNum: Int, isPause : Boolean = false) {
        if (mPlayerPoolMap.containsKey(instanceNum)) {
            (mPlayerPoolMap[instanceNum])?.run {
                this.suspendVideo()
            }

            if (isPause) {
                MLogger.v("flutter", "PLAYER_CONTROL : suspendVideo & pause")
                (mPlayerPoolMap[instanceNum])?.run {
                    this.pause()
                }
            }
        }
    }

    /**
     * Reattaches the given surface and, when isResume is true, resumes playback afterwards, all on
     * the calling thread.
     */
    fun resumeSuspendVideo(instanceNum: Int, surface: Surface, isResume: Boolean = false) {
        if (mPlayerPoolMap.containsKey(instanceNum)) {
            (mPlayerPoolMap[instanceNum])?.run {
                this.resumeSuspendVideo(surface, this@PlayerManager.javaClass.name.replace(".", "/"))
            }
            if (isResume) {
                (mPlayerPoolMap[instanceNum])?.run {
                    this.resume()
                }
            }
        }
    }

    /**
     * Delegates to PlayerFactory.startLocal without user data. An unknown instance returns NONE,
     * the same as the initial value, so callers cannot tell it apart from a start that returned
     * NONE.
     */
    fun playLocal(context : Context, instanceNum: Int, videoInfoMap : HashMap<String, Any?>) : PleyerEventType{
        var errorType: PleyerEventType = PleyerEventType.NONE

        if (mPlayerPoolMap.containsKey(instanceNum)) {
            (mPlayerPoolMap[instanceNum])?.run {
                errorType = PlayerFactory.startLocal(
                    context = context,
                    player = this,
                    videoInfoMap = videoInfoMap
                )
                MLogger.e("flutter", "errorType = ${errorType}")
            }
        }
        return errorType
    }

    /**
     * Like playLocal but passes mUserDataMap, so setUserDataMap must run first for user data to
     * reach PlayerFactory.start.
     */
    fun play(
        context: Context, instanceNum: Int, videoInfoMap: HashMap<String, Any?>
    ) : PleyerEventType {
        var errorType: PleyerEventType = PleyerEventType.NONE

        if (mPlayerPoolMap.containsKey(instanceNum)) {
            (mPlayerPoolMap[instanceNum])?.run {
                errorType = PlayerFactory.start(
                    context = context,
                    player = this,
                    userDataMap = mUserDataMap,
                    videoInfoMap = videoInfoMap
                )
                MLogger.e("flutter", "errorType = ${errorType}")
            }
        }
        return errorType
    }

    /**
     * With isRunThread true the call returns at once and the player resumes on a daemon thread;
     * the pool is read again there, so a player removed in the meantime is skipped.
     */
    fun resume(instanceNum: Int, isRunThread : Boolean = true) {
        if (mPlayerPoolMap.containsKey(instanceNum)) {
            if (isRunThread) {
                Thread(Runnable {
                    (mPlayerPoolMap[instanceNum])?.run {
                        this.resume()
                    }
                }).apply {
                    isDaemon = true
                    start()
                }
            } else {
                (mPlayerPoolMap[instanceNum])?.run {
                    this.resume()
                }
            }
        }
    }

    /**
     * Threading matches resume: background by default, inline when isRunThread is false.
     */
    fun pause(instanceNum: Int, isRunThread : Boolean = true) {
        if (mPlayerPoolMap.containsKey(instanceNum)) {
            if (isRunThread) {
                Thread(Runnable {
                    (mPlayerPoolMap[instanceNum])?.run {
                        this.pause()
                    }
                }).apply {
                    isDaemon = true
                    start()
                }
            } else {
                (mPlayerPoolMap[instanceNum])?.run {
                    this.pause()
                }
            }
        }
    }

    /**
     * Stops the player and then removes its entry; in threaded mode the removal happens later, so
     * right after return getPlayer and isRunning may still see the instance.
     */
    fun stop(instanceNum: Int, isRunThread : Boolean = true) {
        if (mPlayerPoolMap.containsKey(instanceNum)) {
            if (isRunThread) {
                Thread(Runnable {
                    (mPlayerPoolMap[instanceNum])?.run {
                        this.stop()
                    }
                    mPlayerPoolMap.remove(instanceNum)
                }).apply {
                    isDaemon = true
                    start()
                }
            } else {
                (mPlayerPoolMap[instanceNum])?.run {
                    this.stop()
                }
                mPlayerPoolMap.remove(instanceNum)
            }
        }
    }

    /**
     * Always asynchronous; seekSec goes to the player's seek unchanged.
     */
    fun seek(instanceNum: Int, seekSec: Int) {
        if (mPlayerPoolMap.containsKey(instanceNum)) {
            Thread(Runnable {
                (mPlayerPoolMap[instanceNum])?.run {
                    this.seek(seekSec)
                }
            }).apply {
                isDaemon = true
                start()
            }
        }
    }

    /**
     * Always asynchronous, like seek.
     */
    fun mute(instanceNum: Int, mute: Boolean) {
        if (mPlayerPoolMap.containsKey(instanceNum)) {
            Thread(Runnable {
                (mPlayerPoolMap[instanceNum])?.run {
                    this.setMute(mute)
                }
            }).apply {
                isDaemon = true
                start()
            }
        }
    }

    /**
     * Sets mute only on the first sound-only time-sync main player found and then stops looking;
     * does nothing when there is none.
     */
    fun muteMainPlayer(mute: Boolean) {
        Thread(Runnable {
            for ((instance_num, player) in mPlayerPoolMap) {
                if (player.playerMode == PlayerMode.MODE_TIME_SYNC_MAIN.value && player.isSoundOnly) {
                    MLogger.v("flutter", "#### TSM MAIN SOUND ONLY : mute = ${mute}")
                    player.setMute(mute)
                    break
                }
            }
        }).apply {
            isDaemon = true
            start()
        }
    }

    /**
     * The return inside run exits the whole function, so the later return false is reached only
     * when the entry vanished between containsKey and the lookup.
     */
    fun isRunning(instanceNum: Int): Boolean {
        return if (mPlayerPoolMap.containsKey(instanceNum)) {
            (mPlayerPoolMap[instanceNum])?.run {
                return this.isRunning()
            }
            return false
        } else {
            false
        }
    }

    /**
     * Same lookup as isRunning, delegating to the player's isPause.
     */
    fun isPause(instanceNum: Int): Boolean {
        return if (mPlayerPoolMap.containsKey(instanceNum)) {
            (mPlayerPoolMap[instanceNum])?.run {
                return this.isPause()
            }
            return false
        } else {
            false
        }
    }

    /**
     * Stops players on the calling thread, skipping any entry under key -1, then clears the pool
     * so every entry, -1 included, is dropped.
     */
    fun allStop() {
        if (mPlayerPoolMap.isNotEmpty()) {
            mPlayerPoolMap.also {
                for ((instance_num, player) in it) {
                    if (instance_num != -1) {
                        player.stop()
                    }
                }
            }
            mPlayerPoolMap.clear()
        }
    }

    /**
     * Reads the time from the first player met that is either a sound-only time-sync main player
     * or a non-synced player; other modes are skipped, and 0 is returned when none match or the
     * pool is empty.
     */
    fun getCurrentTime(): Int {
        for ((instance_num, player) in mPlayerPoolMap) {
            if (player.playerMode == PlayerMode.MODE_TIME_SYNC_MAIN.value && player.isSoundOnly) {
                return player.getCurrentTime()
            } else if (player.playerMode == PlayerMode.MODE_TIME_SYNC_NONE.value) {
                return player.getCurrentTime()
            }
        }
        return 0
    }

    /**
     * Picks the player by the same rule as getCurrentTime.
     */
    fun getTotalTime(): Int {
        for ((instance_num, player) in mPlayerPoolMap) {
            if (player.playerMode == PlayerMode.MODE_TIME_SYNC_MAIN.value && player.isSoundOnly) {
                return player.getTotalTime()
            } else if (player.playerMode == PlayerMode.MODE_TIME_SYNC_NONE.value) {
                return player.getTotalTime()
            }
        }
        return 0
    }

    /**
     * Asynchronous; qualityModeValue goes to the player unchanged.
     */
    fun setQuality(instanceNum: Int, qualityModeValue : Int) {
        if (mPlayerPoolMap.containsKey(instanceNum)) {
            Thread(Runnable {
                (mPlayerPoolMap[instanceNum])?.run {
                    this.setQuality(qualityModeValue)
                }
            }).apply {
                isDaemon = true
                start()
            }
        }
    }
    /**
     * Asynchronous; speed becomes the player's rate.
     */
    fun setSpeed(instanceNum: Int, speed : Float) {
        if (mPlayerPoolMap.containsKey(instanceNum)) {
            Thread(Runnable {
                (mPlayerPoolMap[instanceNum])?.run {
                    this.setRate(speed)
                }
            }).apply {
                isDaemon = true
                start()
            }
        }
    }

    /**
     * Keeps the player's current quality mode: reads QUALITY_MODE from its video info on the
     * worker thread and falls back to AUTO when the info is missing or the value is not an Int.
     */
    fun setBandwidth(instanceNum: Int, bandwidthMap: HashMap<String, Any?>) {
        if (mPlayerPoolMap.containsKey(instanceNum)) {
            MLogger.i("flutter", "instanceNum = ${instanceNum}")
            Thread(Runnable {
                val qualityModeValue = (mPlayerPoolMap[instanceNum])?.getVideoInfo()?.get(VideoInfoKey.QUALITY_MODE) as? Int ?: PlayerQualityValue.AUTO.value
                MLogger.i("flutter", "XYZ : qualityModeValue = ${qualityModeValue}")
                (mPlayerPoolMap[instanceNum])?.run {
                    this.setBandwidth(bandwidthMap,qualityModeValue)
                }
            }).apply {
                isDaemon = true
                start()
            }
        }
    }
    /**
     * Overload that applies the caller's quality mode instead of reading the current one.
     */
    fun setBandwidth(instanceNum: Int, bandwidthMap: HashMap<String, Any?>, qualityModeValue: Int) {
        if (mPlayerPoolMap.containsKey(instanceNum)) {
            MLogger.i("flutter", "instanceNum = ${instanceNum}")
            Thread(Runnable {
                (mPlayerPoolMap[instanceNum])?.run {
                    this.setBandwidth(bandwidthMap,qualityModeValue)
                }
            }).apply {
                isDaemon = true
                start()
            }
        }
    }
}
