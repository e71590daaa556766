/*
 * Shows an ad video on a SurfaceView embedded in a Flutter screen and links it to Dart over a
 * MethodChannel of its own. Dart commands arrive in onMethodCall and go to the application's
 * shared PlayerManager, keyed by the instance number this view holds. Play and stop run on daemon
 * threads that lock the view, so they never overlap, and their replies and events go back to Dart
 * through post. The surface callbacks follow the surface's lifetime: a new surface either tells
 * Dart the view is ready or resumes a suspended video, and a destroyed surface suspends it.
 */
package com.fensatra.musicshow.view

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup

import com.fensatra.musicshow.MyApplication
import com.fensatra.musicshow.player.PlayerFactory
import com.fensatra.musicshow.player.PlayerManager
import com.fensatra.musicshow.utilities.Constants
import com.fensatra.musicshow.utilities.MLogger

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * AdPlayerViewFactory makes one instance per Flutter platform view and passes no attrs;
 * SurfaceView is built from context alone.
 */
class AdPlayerVideoView @JvmOverloads constructor(context: Context, viewId : Int, messenger: BinaryMessenger, attrs: AttributeSet? = null) :
    SurfaceView(context), PlatformView, SurfaceHolder.Callback, MethodChannel.MethodCallHandler {

    /**
    * 동영상 PlatformView(Channel)
    */
    val viewId: Int
    /**
     * The name is a fixed prefix plus viewId, so each embedded ad view talks to Dart only through
     * its own channel.
     */
    private val mMethodChannel: MethodChannel
    /**
     * Null when the application context is not MyApplication; the commands then skip the player
     * but still reply to Dart, and the time queries reply 0.
     */
    private var mPlayerManager: PlayerManager? = null
    /**
     * -1 means no player instance has been obtained yet. The surface callbacks use this to choose
     * between asking Dart to start playback and resuming a suspended video. The play and stop
     * workers change it under the view's lock, one at a time; the main thread reads the latest.
     */
    @Volatile
    private var mPlayerInstanceNum = -1

    /**
     * The surface callback and the channel handler are both registered before the factory returns
     * the view.
     */
    init {
        MLogger.i("flutter", "광고 : AdPlayerVideoView 셍상자 : viewId = $viewId")
        this.viewId = viewId
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        holder.addCallback(this)
        mMethodChannel = MethodChannel(messenger, "com.fensatra.musicshow.methodchannel.ad.player." + viewId)
        mMethodChannel.setMethodCallHandler(this)

        //미디어 플레이어 인스턴스 가져오기
        mPlayerManager = (context.applicationContext as? MyApplication)?.mPlayerManager
    }

    override fun getView(): View {
        return this
    }

    /**
     * Detaches the handler first so no more Dart calls arrive, then stops this view's instance (-1
     * if play never ran) with the one-argument stop, unlike the workers, which pass false.
     */
    override fun dispose() {
        mMethodChannel.setMethodCallHandler(null)
        mPlayerManager?.stop(mPlayerInstanceNum)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        MLogger.w("flutter", "광고 : surfaceCreated : viewId = $viewId, mPlayerInstanceNum = $mPlayerInstanceNum")

        // No instance yet means play has not run, so Dart is only told the view is ready.
        if(mPlayerInstanceNum == -1){
            //처음 시작하는 플레이어 요청받기
            mMethodChannel.invokeMethod(Constants.MethodChannelAction.ACTION_READY_VIDEO_VIEW, null)
        }else {
            //중단된 영상을 새 서피스로 재개
            mPlayerManager?.let {
                val surface = holder.surface

                //서피스 코덱에 적용
                it.resumeSuspendVideo(mPlayerInstanceNum, surface)
            }
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }


    /**
     * Suspends instead of stopping so that surfaceCreated can resume the same instance on a fresh
     * surface; with no instance there is nothing to suspend.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        MLogger.e("flutter", "광고 : surfaceDestroyed : viewId = $viewId, mPlayerInstanceNum = $mPlayerInstanceNum")

        if (mPlayerInstanceNum != -1){
            mPlayerManager?.let {
                it.suspendVideo(mPlayerInstanceNum)
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when(call.method){
            Constants.MethodChannelAction.ACTION_PLAYER_PLAY -> {
                // The map is read on the main thread and captured by the worker, which under the
                // view lock stops the current instance, resets the number to -1, gets a new
                // instance bound to holder.surface and plays the map on it.
                val stringHashMap = call.arguments as HashMap<String, Any?>

                //플레이어 플레이 시작은 백그라운드에서
                val thread = Thread { synchronized(this) {
                    //플레이어 인스턴스 가져오기 - 기존 동영상 있으면 스탑
                    mPlayerManager?.stop(mPlayerInstanceNum, false)

                    //인스턴스 번호 초기화
                    mPlayerInstanceNum = -1

                    //인스턴스 가져오기
                    mPlayerInstanceNum = mPlayerManager?.getPlayerInstanceForAd(context, PlayerFactory.PlayerMode.MODE_TIME_SYNC_NONE.value, mMethodChannel, holder.surface) ?: -1
                    MLogger.i("flutter", "mPlayerInstanceNum = $mPlayerInstanceNum")

                    //광고 플레이
                    val eventType = mPlayerManager?.play(context, mPlayerInstanceNum, stringHashMap)

                    // NONE means there is nothing to report, so the worker ends without posting to
                    // Dart.
                    if (eventType == PlayerFactory.PleyerEventType.NONE)
                    {
                        return@Thread
                    }

                    //이벤트 전달
                    MLogger.e("flutter", "eventType = $eventType")

                    // MethodChannel calls must run on the platform thread, so the event is posted
                    // to the view's looper instead of being sent from the worker.
                    post {
                        // 이벤트 전달
                        val hashMap: MutableMap<String, Any> = HashMap()
                        // A null eventType, when there is no manager, still sends
                        // ACTION_PLAYER_EVENT, but with an empty map.
                        if (eventType != null) {
                            hashMap[Constants.PlayerEvent.STATE] = eventType.value
                        }

                        mMethodChannel.invokeMethod(Constants.MethodChannelAction.ACTION_PLAYER_EVENT, hashMap)
                    }
                } }
                thread.isDaemon = true
                thread.start()
                // Replies at once, before the worker has a player; the outcome reaches Dart only
                // through the later ACTION_PLAYER_EVENT.
                result.success(null)
            }
            // Resume, pause and mute run on the main thread without the lock and use the last
            // number a worker stored, which is -1 before any play.
            Constants.MethodChannelAction.ACTION_PLAYER_RESUME -> {
                MLogger.i("flutter", "resume : mPlayerInstanceNum = $mPlayerInstanceNum")
                mPlayerManager?.resume(mPlayerInstanceNum)
                result.success(null)
            }
            Constants.MethodChannelAction.ACTION_PLAYER_PAUSE -> {
                MLogger.i("flutter", "pause : mPlayerInstanceNum = $mPlayerInstanceNum")
                //플레이어 인스턴스 가져오기 - 기존 동영상 있으면 일시정지
                mPlayerManager?.pause(mPlayerInstanceNum)
                result.success(null)
            }

            Constants.MethodChannelAction.ACTION_PLAYER_MUTE -> {
                val isMute = call.arguments as Boolean
                MLogger.i("flutter", "isMute = $isMute")
                mPlayerManager?.mute(mPlayerInstanceNum, isMute)
                result.success(null)
            }

            // Unlike the other commands, the time queries pass no instance number.
            Constants.MethodChannelAction.ACTION_PLAYER_GET_CURRENT_TIME -> {
                //현재시간 가져오기
                result.success(mPlayerManager?.getCurrentTime() ?: 0)
            }

            Constants.MethodChannelAction.ACTION_PLAYER_GET_TOTAL_TIME -> {
                //전체길이 가져오기
                result.success(mPlayerManager?.getTotalTime() ?: 0)
            }

            // The reply waits for the worker: success(true) is posted only after stop returns, and
            // the lock makes a stop wait behind a running play; the instance number is left
            // unchanged.
            Constants.MethodChannelAction.ACTION_PLAYER_STOP -> {
                val thread = Thread { synchronized(this) {
                    //플레이어 인스턴스 가져오기 - 기존 동영상 있으면 스탑
                    mPlayerManager?.stop(mPlayerInstanceNum, false)

                    post {
                        result.success(true)
                    }
                } }
                thread.isDaemon = true
                thread.start()
            }
            else -> result.notImplemented()
        }
    }
}
