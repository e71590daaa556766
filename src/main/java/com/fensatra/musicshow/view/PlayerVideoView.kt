/*
 * Embeds native video playback in a Flutter screen: a SurfaceView is returned as the platform
 * view, and a per-view method channel carries commands in and events out. Every command is routed
 * to the application's PlayerManager, using two instance numbers held here, main and sub, and the
 * current mode. In time-sync main mode commands mostly go to both instances, in time-sync sub mode
 * only to the sub, and in any other mode only to the main. Surface callbacks suspend and reattach
 * video, or signal ACTION_READY_VIDEO_VIEW while no instance is held. Instance creation and
 * playback run on daemon workers that hold the view's monitor and post failure events back to the
 * main thread.
 */
package com.fensatra.musicshow.view

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import com.fensatra.musicshow.MyApplication
import com.fensatra.musicshow.player.PlayerFactory.PlayerMode
import com.fensatra.musicshow.player.PlayerFactory.PleyerEventType
import com.fensatra.musicshow.player.PlayerManager
import com.fensatra.musicshow.utilities.Constants
import com.fensatra.musicshow.utilities.Constants.PlayerEvent
import com.fensatra.musicshow.utilities.Constants.VideoInfoKey
import com.fensatra.musicshow.utilities.MLogger
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * The view itself is the surface callback and the channel handler, so surface events and Flutter
 * commands all land on this one object and share its fields.
 */
class PlayerVideoView @JvmOverloads constructor(context: Context, viewId: Int, creationParams: Map<String, Any?>, messenger: BinaryMessenger,
                      attrs: AttributeSet? = null) : SurfaceView(context), PlatformView,
    SurfaceHolder.Callback, MethodChannel.MethodCallHandler {

    val viewId: Int = viewId
    val creationParams: Map<String, Any?> = creationParams

    /**
     * Two-way: it receives commands in onMethodCall, and the view sends ACTION_READY_VIDEO_VIEW
     * and ACTION_PLAYER_EVENT back over it. It is also handed to every player instance created
     * here.
     */
    private val mMethodChannel: MethodChannel
    /**
     * Null when the application context is not MyApplication; then every ?. call below does
     * nothing and the getters fall back to their defaults.
     */
    private var mPlayerManager: PlayerManager? = null
    /**
     * Compared against PlayerMode values. ACTION_PLAYER_PLAY overwrites it from its arguments, and
     * ACTION_PLAYER_PREPARE_REVERSE forces it to MODE_TIME_SYNC_NONE. Any value other than
     * time-sync main or sub takes the else branches, which act on the main instance alone.
     */
    private var mPlayerMode = PlayerMode.MODE_TIME_SYNC_MAIN.value
    /**
     * -1 means no instance is assigned. Several branches test for it before using the instance.
     * The workers that assign them and stop run under the view's lock, one at a time; the main
     * thread reads the latest.
     */
    @Volatile
    private var mMainPlayerInstanceNum = -1
    /**
     * In time-sync main mode this is the instance given the holder's surface, while the main
     * instance is created without one. This is why surface teardown, bandwidth, quality and video
     * info use the sub in that mode.
     */
    @Volatile
    private var mSubPlayerInstanceNum = -1

    init {
        MLogger.i("flutter", "PlayerVideoView 셍상자 : viewId = ${this.viewId}")
        // Fills the Flutter-assigned platform view area.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        holder.addCallback(this)

        // The suffix ties the channel to this view: viewId 3 gives a name ending in ".player.3",
        // so the Dart side must open the matching name for each view.
        mMethodChannel = MethodChannel(messenger, "com.fensatra.musicshow.methodchannel.player.${this.viewId}")
        mMethodChannel.setMethodCallHandler(this)

        // A safe cast is used so that a different Application class leaves the manager null
        // instead of throwing here.
        var mainApplication = context.applicationContext as? MyApplication
        mPlayerManager = mainApplication?.mPlayerManager
    }

    override fun getView(): View {
        return this
    }

    /**
     * Only detaches the handler so no further commands reach onMethodCall; stopping playback is
     * done through ACTION_PLAYER_STOP.
     */
    override fun dispose() {
        mMethodChannel.setMethodCallHandler(null)
    }

    /**
     * With no instance for the current mode, Flutter is told the view is ready so it can send a
     * play command. Otherwise the existing instance is reattached to the new surface. In time-sync
     * main mode the sub receives the surface and the main is only resumed.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        MLogger.i(
            "flutter",
            "surfaceCreated : viewId = $viewId, mPlayerMode = $mPlayerMode, mMainPlayerInstanceNum = $mMainPlayerInstanceNum, mSubPlayerInstanceNum = $mSubPlayerInstanceNum"
        )
        var mainApplication = context.applicationContext as? MyApplication
        // Both flags default to false when the application is not MyApplication, which gives
        // surface mode.
        var isOpenExternalScreen = mainApplication?.mIsOpenExternalScreen ?: false
        var isOpenReversePlay = mainApplication?.mIsOpenReversePlay ?: false
        if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_MAIN.value) {
            if (mMainPlayerInstanceNum == -1) {
                mMethodChannel.invokeMethod(Constants.MethodChannelAction.ACTION_READY_VIDEO_VIEW, null)
            } else {
                // Surface mode holds only when neither reverse play nor an external screen is
                // open. For example, with the external screen open it is false, so the main is not
                // resumed here, but the sub is still reattached with false.
                var bSurfaceMode: Boolean = !(isOpenReversePlay || isOpenExternalScreen)
                if (bSurfaceMode) {
                    mPlayerManager?.resume(mMainPlayerInstanceNum, false)
                }
                // Checked separately because the sub number can read -1 while a worker is
                // replacing the sub instance.
                if (mSubPlayerInstanceNum != -1) {
                    mPlayerManager?.resumeSuspendVideo(mSubPlayerInstanceNum, holder.surface, bSurfaceMode)
                }
            }
        } else if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_SUB.value) {
            if (mSubPlayerInstanceNum == -1) {
                mMethodChannel.invokeMethod(Constants.MethodChannelAction.ACTION_READY_VIDEO_VIEW, null)

            } else {
                var bSurfaceMode: Boolean = !(isOpenReversePlay || isOpenExternalScreen)
                mPlayerManager?.resumeSuspendVideo(mSubPlayerInstanceNum, holder.surface, bSurfaceMode)
            }
        } else {
            if (mMainPlayerInstanceNum == -1) {
                mMethodChannel.invokeMethod(Constants.MethodChannelAction.ACTION_READY_VIDEO_VIEW, null)

            } else {
                var bSurfaceMode: Boolean = !(isOpenReversePlay || isOpenExternalScreen)
                mPlayerManager?.resumeSuspendVideo(mMainPlayerInstanceNum, holder.surface, bSurfaceMode)
            }
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        MLogger.i(
            "flutter",
            "surfaceDestroyed : viewId = $viewId, mPlayerMode = $mPlayerMode, mMainPlayerInstanceNum = $mMainPlayerInstanceNum, mSubPlayerInstanceNum = $mSubPlayerInstanceNum, mIsAudioMode = ${(context.applicationContext as? MyApplication)?.mIsAudioMode}"
        )
        // In none mode the main instance owns the surface. In both time-sync modes the sub does,
        // so only the sub is suspended, and in main mode the main instance is left as it is.
        if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_NONE.value) {
            if (mMainPlayerInstanceNum != -1) {
                // The flag passed is the inverse of the application's audio mode, false when audio
                // mode is on. A missing application counts as audio mode off, so true is passed.
                mPlayerManager?.suspendVideo(mMainPlayerInstanceNum, !((context.applicationContext as? MyApplication)?.mIsAudioMode ?: false))
            }

        } else {
            if (mSubPlayerInstanceNum != -1) {
                mPlayerManager?.suspendVideo(mSubPlayerInstanceNum, !((context.applicationContext as? MyApplication)?.mIsAudioMode ?: false))
            }
        }
    }

    /**
     * Dispatches on the method name. Branches that start a worker return before it finishes, so a
     * later command may run before the instance numbers are assigned; only STOP waits for the
     * lock.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == Constants.MethodChannelAction.ACTION_PLAYER_PLAY) {
            MLogger.i("flutter", "call.method = ${call.method}")
            // The arguments must be a map and PLAYER_MODE an Int, or the cast throws. The mode is
            // stored before play() so every later command routes by it.
            val videoInfoMap = call.arguments as HashMap<String, Any?>
            mPlayerMode = videoInfoMap.get(VideoInfoKey.PLAYER_MODE) as Int
            play(mPlayerMode, videoInfoMap)
            result.success(null)

        } else if (call.method == Constants.MethodChannelAction.ACTION_PLAYER_PLAY_IN_TIMEMACHINE) {
            MLogger.i("flutter", "타임머신 재생 : call.method = ${call.method}")
            val videoInfoMap = call.arguments as HashMap<String, Any?>
            var videoUrl1 = videoInfoMap.get(VideoInfoKey.TIME_URL1) as? String ?: ""
            var videoUrl2 = videoInfoMap.get(VideoInfoKey.TIME_URL2) as? String ?: ""
            var videoUrl3 = videoInfoMap.get(VideoInfoKey.TIME_URL3) as? String ?: ""
            // A missing value or any value that is not an Int becomes -1 before being passed on.
            var timemachineTime = videoInfoMap.get(VideoInfoKey.TIMECHINE_TIME)
            if (timemachineTime !is Int) {
                timemachineTime = -1
            }
            MLogger.d("flutter","time machine prepare : timemachineTime = $timemachineTime, map 에 들어있는 값 = ${videoInfoMap.get(VideoInfoKey.TIMECHINE_TIME)}")
            MLogger.d("flutter", "time url1 = $videoUrl1")
            MLogger.d("flutter", "time url2 = $videoUrl2")
            MLogger.d("flutter", "time url3 = $videoUrl3")
            // Always uses the main instance, whatever the mode.
            var player = mPlayerManager?.getPlayer(mMainPlayerInstanceNum)
            player?._timemachine(videoUrl1, videoUrl2, videoUrl3, timemachineTime)

        } else if (call.method == Constants.MethodChannelAction.ACTION_PLAYER_RESUME) {
            MLogger.i("flutter", "resume : mPlayerMode = $mPlayerMode, mMainPlayerInstanceNum = $mMainPlayerInstanceNum, mSubPlayerInstanceNum = $mSubPlayerInstanceNum")
            // In time-sync main mode the sub is resumed with the main only when it is found and
            // its video is not suspended. A suspended or missing sub gives false or null, so only
            // the main resumes.
            if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_MAIN.value) {
                var player = mPlayerManager?.getPlayer(mSubPlayerInstanceNum)
                if (player?.isSuspendVideo == false) {
                    mPlayerManager?.resume(mMainPlayerInstanceNum, false)
                    mPlayerManager?.resume(mSubPlayerInstanceNum, false)

                } else {
                    mPlayerManager?.resume(mMainPlayerInstanceNum, false)
                }

            } else if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_SUB.value) {
                // In sub mode nothing is resumed when the sub is suspended or cannot be found.
                var player = mPlayerManager?.getPlayer(mSubPlayerInstanceNum)
                if (player?.isSuspendVideo == false) {
                    mPlayerManager?.resume(mSubPlayerInstanceNum, false)
                }
            } else {
                var player = mPlayerManager?.getPlayer(mMainPlayerInstanceNum)
                if (player?.isSuspendVideo == false) {
                    mPlayerManager?.resume(mMainPlayerInstanceNum, false)
                } else {
                    mPlayerManager?.resume(mMainPlayerInstanceNum, false)

                }

            }
            result.success(null)

        } else if (call.method == Constants.MethodChannelAction.ACTION_PLAYER_PAUSE) {
            MLogger.i("flutter", "pause : mPlayerMode = $mPlayerMode, mMainPlayerInstanceNum = $mMainPlayerInstanceNum, mSubPlayerInstanceNum = $mSubPlayerInstanceNum")
            if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_MAIN.value) {
                mPlayerManager?.pause(mMainPlayerInstanceNum)
                mPlayerManager?.pause(mSubPlayerInstanceNum)

            } else if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_SUB.value) {
                mPlayerManager?.pause(mSubPlayerInstanceNum)

            } else {
                mPlayerManager?.pause(mMainPlayerInstanceNum)
            }
            result.success(null)

        } else if (call.method == Constants.MethodChannelAction.ACTION_PLAYER_MUTE) {
            val isMute = call.arguments as Boolean
            MLogger.i("flutter", "mPlayerMode = $mPlayerMode, isMute = $isMute")
            // Only two modes are handled. Main mode goes through muteMainPlayer, which takes no
            // instance number, and time-sync sub mode changes nothing.
            if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_MAIN.value) {
                mPlayerManager?.muteMainPlayer(isMute)
            } else if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_NONE.value) {
                mPlayerManager?.mute(mMainPlayerInstanceNum, isMute)
            }
            result.success(null)

        } else if (call.method == Constants.MethodChannelAction.ACTION_PLAYER_SEEK) {
            // Clamps an absolute position. With a total of 100, a value of 150 gives 99, 40 gives
            // 40, and -5 gives 0. The total comes from the manager as a whole, not from one
            // instance.
            val time = call.arguments as Int
            val totalTime = mPlayerManager?.getTotalTime() ?: 0

            var seekTime = 0
            if (time >= 0) {
                if (time >= totalTime) {
                    seekTime = totalTime - 1
                } else {
                    seekTime = time
                }
            }
            MLogger.i("flutter", "seekTime = $seekTime")

            if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_MAIN.value) {
                mPlayerManager?.seek(mMainPlayerInstanceNum, seekTime)
                mPlayerManager?.seek(mSubPlayerInstanceNum, seekTime)
            } else if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_SUB.value) {
                mPlayerManager?.seek(mSubPlayerInstanceNum, seekTime)
            } else {
                mPlayerManager?.seek(mMainPlayerInstanceNum, seekTime)
            }

        } else if (call.method == Constants.MethodChannelAction.ACTION_PLAYER_SEEK_10) {
            // The argument is a relative step added to the manager's current time, then clamped
            // like an absolute seek. With a current time of 95 and a total of 100, +10 gives 99;
            // with a current time of 5, -10 gives -5, which becomes 0.
            val time = call.arguments as Int
            MLogger.i("flutter", "time = $time")
            val curTime = mPlayerManager?.getCurrentTime() ?: 0
            val totalTime = mPlayerManager?.getTotalTime() ?: 0

            var seekTime = 0
            val targetTime = curTime + time
            if (targetTime >= 0) {
                if (targetTime >= totalTime) {
                    seekTime = totalTime - 1
                } else {
                    seekTime = targetTime
                }
            }
            MLogger.i("flutter", "currentTime = $curTime, seekTime = $seekTime")

            if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_MAIN.value) {
                mPlayerManager?.seek(mMainPlayerInstanceNum, seekTime)
                mPlayerManager?.seek(mSubPlayerInstanceNum, seekTime)
            } else if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_SUB.value) {
                mPlayerManager?.seek(mSubPlayerInstanceNum, seekTime)
            } else {
                mPlayerManager?.seek(mMainPlayerInstanceNum, seekTime)
            }

        } else if (call.method == Constants.MethodChannelAction.ACTION_PLAYER_GET_CURRENT_TIME) {
            // Falls back to 0 when there is no manager.
            val currentTime = mPlayerManager?.getCurrentTime() ?: 0
            result.success(currentTime)

        } else if (call.method == Constants.MethodChannelAction.ACTION_PLAYER_GET_TOTAL_TIME) {
            val totalTime = mPlayerManager?.getTotalTime() ?: 0
            result.success(totalTime)

        } else if (call.method == Constants.MethodChannelAction.ACTION_PLAYER_STOP) {
            // Waits for a play worker still assigning instances, so the stop reaches them.
            synchronized(this) {
                // The instances to stop follow the same mode routing as pause.
                if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_MAIN.value) {
                    mPlayerManager?.stop(mMainPlayerInstanceNum, false)
                    mPlayerManager?.stop(mSubPlayerInstanceNum, false)
                } else if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_SUB.value) {
                    mPlayerManager?.stop(mSubPlayerInstanceNum, false)
                } else {
                    mPlayerManager?.stop(mMainPlayerInstanceNum, false)
                }

                // Resetting to -1 inside the lock means the next surfaceCreated sends ready again,
                // and a play worker that runs afterwards sets fresh numbers.
                mMainPlayerInstanceNum = -1
                mSubPlayerInstanceNum = -1
            }

            result.success(true)

        } else if (call.method == Constants.MethodChannelAction.ACTION_PLAYER_CHANGE_BANDWIDTH) {
            MLogger.i("flutter", "JDH : ACTION_PLAYER_CHANGE_BANDWIDTH : viewId = $viewId")
            val videoInfoMap = call.arguments as HashMap<String, Any?>
            // Only none mode targets the main. Both time-sync modes target the sub, which holds
            // the video.
            if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_NONE.value) {
                mPlayerManager?.setBandwidth(mMainPlayerInstanceNum, videoInfoMap)
            } else {
                mPlayerManager?.setBandwidth(mSubPlayerInstanceNum, videoInfoMap)
            }

        } else if (call.method == Constants.MethodChannelAction.ACTION_PLAYER_CHANGE_BANDWIDTH_4K) {
            MLogger.i("flutter", "JDH : ACTION_PLAYER_CHANGE_BANDWIDTH_4K : viewId = $viewId")
            // The safe cast sends null or non-map arguments to the else path, which reapplies the
            // instance's own current video info.
            val videoInfoMap = call.arguments as? HashMap<String, Any?>
            if (videoInfoMap != null) {
                // When a map is given, QUALITY_MODE must be an Int, or the cast throws.
                var mode = videoInfoMap.get(VideoInfoKey.QUALITY_MODE) as Int
                if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_NONE.value) {
                    mPlayerManager?.setBandwidth(mMainPlayerInstanceNum, videoInfoMap, mode)
                } else {
                    mPlayerManager?.setBandwidth(mSubPlayerInstanceNum, videoInfoMap, mode)
                }
            } else {
                if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_NONE.value) {
                    val player = mPlayerManager?.getPlayer(mMainPlayerInstanceNum)
                    var videoInfo = player?.getVideoInfo()
                    if (videoInfo != null) {
                        mPlayerManager?.setBandwidth(mMainPlayerInstanceNum, videoInfo)
                    }
                } else {
                    val player = mPlayerManager?.getPlayer(mSubPlayerInstanceNum)
                    var videoInfo = player?.getVideoInfo()
                    if (videoInfo != null) {
                        mPlayerManager?.setBandwidth(mSubPlayerInstanceNum, videoInfo)
                    }
                }
            }

        } else if (call.method == Constants.MethodChannelAction.ACTION_PLAYER_CHANGE_ORIGINAL_VIDEO) {
            MLogger.i("flutter", "ACTION_PLAYER_CHANGE_ORIGINAL_VIDEO : viewId = $viewId")

            var videoInfoMap = call.arguments as HashMap<String, Any?>

            // Runs under the view's lock, so it cannot interleave with a play worker or STOP. It
            // replaces only the sub: it stops the old one, creates a new one on the current
            // surface with the time-sync main mode value, and plays the given video on it. The
            // main instance is untouched.
            var thread = Thread { synchronized(this) {
                // 서브 플레이어를 중단하고 새로 만든 서브 플레이어로 원본 영상을 플레이한다.
                mPlayerManager?.stop(mSubPlayerInstanceNum, false)
                // Readers on the main thread see -1, meaning no instance, while the replacement is
                // being created.
                mSubPlayerInstanceNum = -1
                mSubPlayerInstanceNum = mPlayerManager?.getPlayerInstance(context, PlayerMode.MODE_TIME_SYNC_MAIN.value, false, mMethodChannel, holder.getSurface()) ?: -1
                MLogger.i("flutter", "mSubPlayerInstanceNum = $mSubPlayerInstanceNum")
                var eventType = mPlayerManager?.play(context, mSubPlayerInstanceNum, videoInfoMap)
                // A null eventType, as when the manager is null, also differs from NONE, so an
                // event is posted without a STATE entry.
                if (eventType != PleyerEventType.NONE) {
                    MLogger.e("flutter", "eventType = $eventType")
                    // Channel calls are made from the main thread, so the event is posted there
                    // rather than sent from the worker.
                    post {
                        var eventData = HashMap<String, Any>()
                        eventType?.let { eventData[PlayerEvent.STATE] = it.value }
                        eventData[PlayerEvent.PLAYER_MODE] = mPlayerMode
                        eventData[PlayerEvent.IS_SOUND_ONLY] = false

                        mMethodChannel.invokeMethod(Constants.MethodChannelAction.ACTION_PLAYER_EVENT, eventData)
                    }
                }
            } }
            thread.isDaemon = true
            thread.start()

        } else if (call.method == Constants.MethodChannelAction.ACTION_PLAYER_CHANGE_LIVE_4K_ORIGINAL_VIDEO) {
            var videoInfoMap = call.arguments as HashMap<String, Any?>
            // The main instance's position is copied into PASSED_TIME, or -1 without a player. It
            // is read before allStop, which would end that instance.
            var player = mPlayerManager?.getPlayer(mMainPlayerInstanceNum)
            var currentTime = player?.getCurrentTime() ?: -1
            videoInfoMap[VideoInfoKey.PASSED_TIME] = currentTime
            MLogger.v("flutter", "Live 4K 재생 : ACTION_PLAYER_CHANGE_LIVE_4K_ORIGINAL_VIDEO : passedTime = $currentTime")

            // Both numbers are cleared before play() so the worker it starts assigns new ones, and
            // so surface callbacks in between see no instance.
            mPlayerManager?.allStop()
            mMainPlayerInstanceNum = -1
            mSubPlayerInstanceNum = -1
            // Replays in the current mode with the amended map.
            play(mPlayerMode, videoInfoMap)

        } else if (call.method == Constants.MethodChannelAction.ACTION_PLAYER_QUALITY) {
            var qualityModeValue = call.arguments as Int
            MLogger.v("flutter", "화질변경 : qualityModeValue = $qualityModeValue")

            // In time-sync main mode quality is set on the sub alone, matching bandwidth routing.
            if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_MAIN.value) {
                mPlayerManager?.setQuality(mSubPlayerInstanceNum, qualityModeValue)
            } else if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_SUB.value) {
                mPlayerManager?.setQuality(mSubPlayerInstanceNum, qualityModeValue)
            } else {
                mPlayerManager?.setQuality(mMainPlayerInstanceNum, qualityModeValue)
            }

        } else if (call.method == Constants.MethodChannelAction.ACTION_PLAYER_SPEED) {
            // Dart doubles arrive as Double, and are narrowed to Float for the manager.
            var speedValue = call.arguments as Double
            MLogger.v("flutter", "배속설정 : speedValue = $speedValue")

            if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_MAIN.value) {
                mPlayerManager?.setSpeed(mMainPlayerInstanceNum, speedValue.toFloat())
                mPlayerManager?.setSpeed(mSubPlayerInstanceNum, speedValue.toFloat())
            } else if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_SUB.value) {
                mPlayerManager?.setSpeed(mSubPlayerInstanceNum, speedValue.toFloat())
            } else {
                mPlayerManager?.setSpeed(mMainPlayerInstanceNum, speedValue.toFloat())
            }

        } else if (call.method == Constants.MethodChannelAction.ACTION_PLAYER_PAUSE_HOME_PLAYER) {
            MLogger.i("flutter", "홈 플레이어 : pause")
            // Always suspends the main instance with true, whatever the mode.
            mPlayerManager?.suspendVideo(mMainPlayerInstanceNum, true)

        } else if (call.method == Constants.MethodChannelAction.ACTION_SET_IPV6_ENABLE) {
            var isIpv6Enable = call.arguments as Boolean
            MLogger.i("flutter", "IPV6 Enable : isIpv6Enable = $isIpv6Enable")

            if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_MAIN.value) {
                mPlayerManager?.getPlayer(mMainPlayerInstanceNum)?.setIpV6Enable(isIpv6Enable)
                mPlayerManager?.getPlayer(mSubPlayerInstanceNum)?.setIpV6Enable(isIpv6Enable)

            } else if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_SUB.value) {
                mPlayerManager?.getPlayer(mSubPlayerInstanceNum)?.setIpV6Enable(isIpv6Enable)

            } else {
                mPlayerManager?.getPlayer(mMainPlayerInstanceNum)?.setIpV6Enable(isIpv6Enable)
            }

        } else if (call.method == Constants.MethodChannelAction.ACTION_PLAYER_RETURN_VIDEOINFO) {
            var videoInfo: MutableMap<String, Any?>?
            var currentTime = -1
            // In time-sync main mode the info and position come from the sub. A missing player
            // gives -1 and null info.
            if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_MAIN.value) {
                var player = mPlayerManager?.getPlayer(mSubPlayerInstanceNum)
                currentTime = player?.getCurrentTime() ?: -1
                videoInfo = player?.getVideoInfo()

            } else if (mPlayerMode == PlayerMode.MODE_TIME_SYNC_SUB.value) {
                var player = mPlayerManager?.getPlayer(mSubPlayerInstanceNum)
                currentTime = player?.getCurrentTime() ?: -1
                videoInfo = player?.getVideoInfo()

            } else {
                var player = mPlayerManager?.getPlayer(mMainPlayerInstanceNum)
                currentTime = player?.getCurrentTime() ?: -1
                videoInfo = player?.getVideoInfo()
            }

            // PASSED_TIME is only added when info exists, so Flutter receives null when no player
            // is found.
            if (videoInfo != null) {
                MLogger.i("flutter", "밀착모드 시작 : ACTION_PLAYER_RETURN_VIDEOINFO : currentTime = $currentTime")
                videoInfo[VideoInfoKey.PASSED_TIME] = currentTime
            }

            result.success(videoInfo)

        } else if (call.method == Constants.MethodChannelAction.ACTION_PLAYER_CHANGE_REVERSE_SPEED) {
            var videoInfoMap = call.arguments as HashMap<String, Any?>
            // Defaults: delay 0.0 and forward false. Forward is true only when the value is the
            // Boolean true.
            var delay = videoInfoMap.get(VideoInfoKey.SPEED_RATE) as? Double ?: 0.0
            var isForward = videoInfoMap.get(VideoInfoKey.IS_REVERSE_FORWARD) as? Boolean == true
            MLogger.i("flutter", "밀착모드 speed : ACTION_PLAYER_CHANGE_REVERSE_SPEED : delay = $delay, isForward = $isForward")

            // This worker does not take the view's lock. It reads the main instance number when it
            // runs.
            var thread = Thread {
                mPlayerManager?.getPlayer(mMainPlayerInstanceNum)?.setSpeedForReverse(isForward, delay.toFloat())
            }
            thread.isDaemon = true
            thread.start()

        } else if (call.method == Constants.MethodChannelAction.ACTION_PLAYER_PREPARE_REVERSE) {
            var videoInfoMap = call.arguments as HashMap<String, Any?>
            // Under the lock: it switches to none mode before creating a new main instance on the
            // current surface. From then on every command routes to that main instance.
            var thread = Thread { synchronized(this) {
                // 밀착모드일 경우 인스턴스를 새로 생성한다.
                mPlayerMode = PlayerMode.MODE_TIME_SYNC_NONE.value
                mMainPlayerInstanceNum = mPlayerManager?.getPlayerInstance(context, PlayerMode.MODE_TIME_SYNC_NONE.value, false, mMethodChannel, holder.getSurface()) ?: -1
                MLogger.i("flutter", "밀착모드 prepare : slow mode : mMainPlayerInstanceNum = $mMainPlayerInstanceNum")

                var eventType = mPlayerManager?.play(context, mMainPlayerInstanceNum, videoInfoMap)
                // On success nothing is sent; on failure an event with the new mode is posted to
                // the main thread.
                if (eventType == PleyerEventType.NONE) {
                    MLogger.i("flutter", "밀착모드 prepare : eventType = $eventType")
                } else {
                    MLogger.e("flutter", "밀착모드 prepare error : eventType = $eventType")
                    post {
                        var eventData = HashMap<String, Any>()
                        eventType?.let { eventData[PlayerEvent.STATE] = it.value }
                        eventData[PlayerEvent.PLAYER_MODE] = mPlayerMode
                        eventData[PlayerEvent.IS_SOUND_ONLY] = false

                        mMethodChannel.invokeMethod(Constants.MethodChannelAction.ACTION_PLAYER_EVENT, eventData)
                    }
                }
            } }
            thread.isDaemon = true
            thread.start()

        } else if (call.method == Constants.MethodChannelAction.ACTION_PLAYER_PLAY_REVERSE) {
            MLogger.i("flutter", "밀착모드 시작")

            // Replies true whether or not a main player was found.
            mPlayerManager?.getPlayer(mMainPlayerInstanceNum)?._reverseplay_start()

            result.success(true)

        } else if (call.method == Constants.MethodChannelAction.ACTION_PLAYER_CURRENT_REVERSE) {
            var player = mPlayerManager?.getPlayer(mMainPlayerInstanceNum)
            // Falls back to 0 here, unlike the -1 used in the video-info replies.
            var currentTime = player?.getCurrentTime() ?: 0

            result.success(currentTime)
        } else {
            result.notImplemented()
        }
    }

    /**
     * Starts playback for the given mode. The two time-sync modes always use a worker holding the
     * view's lock. The other mode either adopts an existing home player at once on the calling
     * thread, or creates a new instance on a worker.
     */
    private fun play(playerMode: Int, videoInfoMap: HashMap<String, Any?>) {
        if (playerMode == PlayerMode.MODE_TIME_SYNC_MAIN.value) {
            var thread = Thread { synchronized(this) {
                // The main instance is created with true and no surface; the sub gets false and
                // the holder's surface. Both numbers are set before either plays.
                mMainPlayerInstanceNum = mPlayerManager?.getPlayerInstance(context, PlayerMode.MODE_TIME_SYNC_MAIN.value, true, mMethodChannel) ?: -1
                MLogger.i("flutter", "mMainPlayerInstanceNum = $mMainPlayerInstanceNum")

                mSubPlayerInstanceNum = mPlayerManager?.getPlayerInstance(context, PlayerMode.MODE_TIME_SYNC_MAIN.value, false, mMethodChannel, holder.getSurface()) ?: -1
                MLogger.i("flutter", "mSubPlayerInstanceNum = $mSubPlayerInstanceNum")

                // The sub is played only after the main reports NONE. For example, if the main
                // returns an error type, the sub is never played.
                var eventType = mPlayerManager?.play(context, mMainPlayerInstanceNum, videoInfoMap)
                if (eventType == PleyerEventType.NONE) {
                    eventType = mPlayerManager?.play(context, mSubPlayerInstanceNum, videoInfoMap)
                    if (eventType == PleyerEventType.NONE) {
                        // 성공
                    } else {
                        MLogger.e("flutter", "eventType = $eventType")
                        // Copied to a val so the posted block carries this exact value.
                        val failedType = eventType
                        post {
                            var eventData = HashMap<String, Any>()
                            failedType?.let { eventData[PlayerEvent.STATE] = it.value }
                            eventData[PlayerEvent.PLAYER_MODE] = playerMode
                            eventData[PlayerEvent.IS_SOUND_ONLY] = false

                            mMethodChannel.invokeMethod(Constants.MethodChannelAction.ACTION_PLAYER_EVENT, eventData)
                        }
                    }

                } else {
                    // A failure of the main means the sub is never started, and the event carries
                    // IS_SOUND_ONLY true. A failure of the sub alone carries false.
                    MLogger.e("flutter", "eventType = $eventType")
                    // 음성만 플레이하자.
                    var eventData = HashMap<String, Any>()
                    eventType?.let { eventData[PlayerEvent.STATE] = it.value }
                    eventData[PlayerEvent.PLAYER_MODE] = playerMode
                    eventData[PlayerEvent.IS_SOUND_ONLY] = true
                    post {
                        mMethodChannel.invokeMethod(Constants.MethodChannelAction.ACTION_PLAYER_EVENT, eventData)
                    }
                }
            } }
            thread.isDaemon = true
            thread.start()

        } else if (playerMode == PlayerMode.MODE_TIME_SYNC_SUB.value) {
            var thread = Thread { synchronized(this) {
                // Reads the field, not the parameter. From ACTION_PLAYER_PLAY they are equal,
                // because the field is set just before play() is called.
                mSubPlayerInstanceNum = mPlayerManager?.getPlayerInstance(context, mPlayerMode, false, mMethodChannel, holder.getSurface()) ?: -1
                MLogger.i("flutter", "mSubPlayerInstanceNum = $mSubPlayerInstanceNum")

                var eventType = mPlayerManager?.play(context, mSubPlayerInstanceNum, videoInfoMap)
                if (eventType == PleyerEventType.NONE) {
                    // 성공

                } else {
                    MLogger.e("flutter", "eventType = $eventType")
                    post {
                        var eventData = HashMap<String, Any>()
                        eventType?.let { eventData[PlayerEvent.STATE] = it.value }
                        eventData[PlayerEvent.PLAYER_MODE] = playerMode
                        eventData[PlayerEvent.IS_SOUND_ONLY] = false

                        mMethodChannel.invokeMethod(Constants.MethodChannelAction.ACTION_PLAYER_EVENT, eventData)
                    }
                }
            } }
            thread.isDaemon = true
            thread.start()

        } else {
            // Reusing the home player needs no worker. It adopts that player's instance number and
            // reattaches it to this surface with true.
            val player = mPlayerManager?.getHomePlayer()
            if (player != null) {
                // 이미 홈화면에 플레이어가 있다.
                mMainPlayerInstanceNum = player.getInstanceNum()
                MLogger.i("flutter", "홈 플레이어 resume : mMainPlayerInstanceNum = $mMainPlayerInstanceNum")
                mPlayerManager?.resumeSuspendVideo(mMainPlayerInstanceNum, holder.getSurface(), true)

            } else {
                // Only reached when no home player exists. It creates a fresh main instance on the
                // surface and posts an event if play fails.
                var thread = Thread { synchronized(this) {
                    mMainPlayerInstanceNum = mPlayerManager?.getPlayerInstance(context, mPlayerMode, false, mMethodChannel, holder.getSurface()) ?: -1
                    MLogger.i("flutter", "mMainPlayerInstanceNum = $mMainPlayerInstanceNum")

                    var eventType = mPlayerManager?.play(context, mMainPlayerInstanceNum, videoInfoMap)
                    if (eventType == PleyerEventType.NONE) {
                        // 성공

                    } else {
                        MLogger.e("flutter", "eventType = $eventType")
                        post {
                            var eventData = HashMap<String, Any>()
                            eventType?.let { eventData[PlayerEvent.STATE] = it.value }
                            eventData[PlayerEvent.PLAYER_MODE] = playerMode
                            eventData[PlayerEvent.IS_SOUND_ONLY] = false

                            mMethodChannel.invokeMethod(Constants.MethodChannelAction.ACTION_PLAYER_EVENT, eventData)
                        }
                    }
                } }
                thread.isDaemon = true
                thread.start()
            }
        }
    }
}
