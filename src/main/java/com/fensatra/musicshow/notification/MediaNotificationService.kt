/*
 * Shows a media-style notification for a playing item and relays taps on its buttons back to
 * Flutter. A client binds with extras for live mode, album name, artist name, thumbnail URL and
 * pause state; binding builds a MediaSessionCompat and a notification whose large icon and album
 * art are loaded with Glide. Each button fires a PendingIntent aimed back at this service, and
 * onStartCommand forwards that action over the MethodChannel the client set through LocalBinder.
 * Later update calls swap only the play/pause button on the kept builder, and unbinding releases
 * the session and stops the service.
 */
package com.fensatra.musicshow.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.fensatra.musicshow.R
import com.fensatra.musicshow.utilities.Constants.MethodChannelAction
import com.fensatra.musicshow.utilities.Constants.PipModeAction
import com.fensatra.musicshow.utilities.MLogger

import io.flutter.plugin.common.MethodChannel

class MediaNotificationService : Service() {
    private lateinit var mNotificationManager: NotificationManager
    /**
     * Kept after the first full build so update() can rebuild just the action buttons instead of
     * recreating the session and reloading the thumbnail.
     */
    private var mNotificationBuilder: NotificationCompat.Builder? = null
    /**
     * Created again on every full build in showMediaNotification and released in onUnbind; its
     * token is attached to the MediaStyle.
     */
    private var mMediaSessionCompat: MediaSessionCompat? = null
    private var mIsPause = false // 잠시 중지 상태인지
    /**
     * Set only by update() and never reset in this class, so once any update has happened, every
     * later showMediaNotification call with a builder present takes the button-only path.
     */
    private var mIsUpdate = false
    /**
     * In live mode the notification has only the close button, so the compact-view indices must
     * drop to just index 0.
     */
    private var mIsLive = false
    /**
     * Stays null until setMethodChannel is called; button actions arriving before then are dropped
     * by the safe calls in onStartCommand.
     */
    private var mChannel: MethodChannel? = null
    private var mAlbumName: String = ""
    private var mArtistName: String = ""
    private var mThumbUrl: String = ""

    companion object {
        const val CHANNEL_ID = "com.fensatra.musicshow.MEDIA_NOTIFICATION_CHANNEL_ID"
        const val MEDIA_SESSION_TAG = "IDOLPLUS_MEDIA_SESSION_TAG"
        /**
         * Added to the class hash in showNotification to form the id actually posted and
         * cancelled.
         */
        const val NOTIFICATION_ID = 705020
    }

    override fun onCreate() {
        super.onCreate()
        MLogger.d("flutter", "onCreate")
        mNotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // On Android 8 and later a notification needs a channel; it is created once with low
        // importance and no vibration, and reused if it already exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = mNotificationManager.getNotificationChannel(CHANNEL_ID)
            if (mChannel == null) {
                val mNotificationChannel = NotificationChannel(
                    CHANNEL_ID, "영상 알림", NotificationManager.IMPORTANCE_LOW
                )
                mNotificationChannel.enableVibration(false)
                mNotificationManager.createNotificationChannel(mNotificationChannel)
            }
        }
    }

    /**
     * Missing extras fall back to empty strings and to false for live and pause; only the exact
     * value "Y" turns those flags on. The notification is shown before the binder is returned.
     */
    override fun onBind(intent: Intent?): IBinder {
        mIsLive = "Y" == intent?.getStringExtra("IS_LIVE")

        mAlbumName = intent?.getStringExtra("ALBUM_NAME") ?: ""
        mArtistName = intent?.getStringExtra("ARTIST_NAME") ?: ""
        mThumbUrl = intent?.getStringExtra("THUMB_URL") ?: ""
        mIsPause = ("Y" == (intent?.getStringExtra("IS_PAUSE") ?: "N"))

        MLogger.d("flutter", "mAlbumName = $mAlbumName")
        MLogger.d("flutter", "mArtistName = $mArtistName")
        MLogger.d("flutter", "mThumbUrl = $mThumbUrl")
        MLogger.d("flutter", "mIsPause = $mIsPause")

        showMediaNotification()

        return LocalBinder()
    }

    /**
     * Returning false means onRebind is not called for a later bind, so the next bind goes through
     * onBind again.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        MLogger.d("flutter", "onUnbind")

        if (mMediaSessionCompat != null) {
            mMediaSessionCompat?.release()
        }
        stopSelf()

        return false
    }

    /**
     * Receives the PendingIntents built in showMediaNotification and getNotification and maps each
     * action to a MethodChannel call; other actions are ignored, and START_NOT_STICKY keeps the
     * system from restarting the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        val action = intent?.action
        when (action) {
            PipModeAction.ACTION_PLAY_TOGGLE -> {
                MLogger.i("flutter", "[MediaSession] : ACTION_PLAY_TOGGLE")
                mChannel?.invokeMethod(
                        MethodChannelAction.ACTION_MEDIA_NOTIFICATION_PLAY_PAUSE_TOGGLE,
                        null
                )
            }
            PipModeAction.ACTION_CLOSE -> {
                MLogger.i("flutter", "[MediaSession] : ACTION_CLOSE")
                mChannel?.invokeMethod(
                    MethodChannelAction.ACTION_MEDIA_NOTIFICATION_CLOSE, null
                )
            }
            PipModeAction.ACTION_TAP -> {
                MLogger.i("flutter", "[MediaSession] : ACTION_TAP")
                mChannel?.invokeMethod(
                    MethodChannelAction.ACTION_MEDIA_NOTIFICATION_TAB, null
                )
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Hands the bound client this service instance so it can call setMethodChannel, update and
     * hideMediaNotification directly.
     */
    inner class LocalBinder : Binder() {
        internal val service: MediaNotificationService
            get() = this@MediaNotificationService
    }

    fun setMethodChannel(channel: MethodChannel?) {
        mChannel = channel
    }

    /**
     * Marks the state as an update so showMediaNotification only swaps buttons; for example,
     * update(true) reposts with the play icon because playback is now paused.
     */
    fun update(isPause: Boolean) {
        mIsPause = isPause
        mIsUpdate = true
        MLogger.i("flutter", "Media Notification : update : mIsPause = $mIsPause")
        showMediaNotification()
    }

    /**
     * Cancels the posted notification; the builder and media session are left in place.
     */
    fun hideMediaNotification() {
        showNotification(false)
    }

    fun showMediaNotification() {
        // 재생 동작 정의
        MLogger.d("JDH", "showMediaNotification : mIsUpdate = $mIsUpdate")
        // Both button intents use request code 0 but different actions, so the system keeps them
        // as separate PendingIntents; FLAG_UPDATE_CURRENT replaces extras on reuse, and Android 12
        // and later require an explicit mutability flag, so IMMUTABLE is added there.
        val pendingIntentPlayToggle = PendingIntent.getService(
            applicationContext,
            0,
            Intent(PipModeAction.ACTION_PLAY_TOGGLE).setPackage(packageName),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )
        // 종료 동작 정의
        val pendingIntentClose = PendingIntent.getService(
            applicationContext,
            0,
            Intent(PipModeAction.ACTION_CLOSE).setPackage(packageName),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )

        // 한번 노티를 만들었으면 버튼만 토글
        if (mNotificationBuilder != null && mIsUpdate) {
            // Actions accumulate on a builder, so they are cleared first or each update would
            // append another pair of buttons.
            mNotificationBuilder?.clearActions()

            // The icon shows the action a tap will perform: paused shows play, playing shows
            // pause.
            val icPlayPauseResId = if (mIsPause) {
                // 현재 중지된 상태 -> 재생 버튼 보여야 함
                R.drawable.btn_player_pip_play_nor
            } else {
                R.drawable.btn_player_pip_pause_nor
            }

            MLogger.i("flutter", "MedaiSession : mIsPause = $mIsPause")

            // Action order must match the compact-view indices set on the style: non-live puts
            // play/pause at 0 and close at 1, live puts close at 0.
            if(!mIsLive){
                mNotificationBuilder?.addAction(
                    icPlayPauseResId, "", pendingIntentPlayToggle
                )
                mNotificationBuilder?.addAction(
                    R.drawable.btn_titlebar_delete_nor, "", pendingIntentClose
                )
            }else{
                mNotificationBuilder?.addAction(
                    R.drawable.btn_titlebar_delete_nor, "", pendingIntentClose
                )
            }

            // Reposting with the same id replaces the existing notification; the style and large
            // icon from the earlier full build remain on the builder.
            showNotification(true, mNotificationBuilder?.build())
            MLogger.i("flutter", "오디오모드 : 팝업플레이어 : 버튼 토글후 return")
            return
        }

        // Each full build makes a new session; any previous session held in this field is replaced
        // without being released here.
        mMediaSessionCompat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaSessionCompat(applicationContext, MEDIA_SESSION_TAG)
        } else {
            val componentName =
                ComponentName(packageName, "javaClass")
            MediaSessionCompat(
                applicationContext,
                MEDIA_SESSION_TAG,
                componentName,
                null
            )
        }

        // The session is left inactive; on Android 11 and later it reports STATE_PLAYING at
        // position 0 and speed 1 whatever the value of mIsPause.
        mMediaSessionCompat?.isActive = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mMediaSessionCompat?.setPlaybackState(
                PlaybackStateCompat.Builder()
                    .setState(
                        PlaybackStateCompat.STATE_PLAYING,  // 미디어 재생 상태를 나타냅니다.
                        0,  // 현재 재생 위치를 나타냅니다.
                        1f  // 재생 속도를 나타냅니다. 1f는 원본 속도입니다.
                    )
                    .build()
            )
        }

        // The app name is passed as the title but only appears below Android 7, as getNotification
        // shows.
        val noti = getString(R.string.app_name)

        mNotificationBuilder = getNotification(
            R.drawable.con_ic_push,
            noti,
            mAlbumName,
            mArtistName
        )

        // The initial buttons follow the same order and live rule as the update path.
        if(!mIsLive){
            mNotificationBuilder!!.addAction(
                if (mIsPause) R.drawable.btn_player_pip_play_nor else R.drawable.btn_player_pip_pause_nor, "",pendingIntentPlayToggle)

            mNotificationBuilder!!.addAction(
                R.drawable.btn_titlebar_delete_nor, "",pendingIntentClose)

        }else{

            mNotificationBuilder!!.addAction(
                R.drawable.btn_titlebar_delete_nor, "",pendingIntentClose)
        }

        // The notification is posted from the Glide callback in this branch: with the bitmap, or
        // without it when the load fails.
        if (mThumbUrl.isNotEmpty()) {
            // The load is asynchronous, and the callback reads mNotificationBuilder when it runs,
            // so a builder replaced in the meantime is the one that gets the image.
            Glide.with(this).asBitmap()
                .load(mThumbUrl)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        glideAnimation: Transition<in Bitmap>?
                    ) {

                        // The same bitmap becomes both the notification's large icon and the
                        // session's album-art metadata.
                        mNotificationBuilder?.let { builder ->
                            builder.setLargeIcon(resource)
                            mMediaSessionCompat?.setMetadata(
                                MediaMetadataCompat.Builder()
                                    .putBitmap(
                                        MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                                        resource
                                    )
                                    .build()
                            )
                            // Compact indices refer to action positions: live has one action, so
                            // only 0 is valid; non-live shows both buttons as 0 and 1.
                            if(mIsLive){
                                builder.setStyle(
                                    androidx.media.app.NotificationCompat.MediaStyle()
                                        .setShowActionsInCompactView(0)
                                        .setMediaSession(mMediaSessionCompat?.sessionToken)
                                )
                            }else{
                                builder.setStyle(
                                    androidx.media.app.NotificationCompat.MediaStyle()
                                        .setShowActionsInCompactView(0,1)
                                        .setMediaSession(mMediaSessionCompat?.sessionToken)
                                )
                            }

                            // remove all and add new notification
                            showNotification(false)
                            // Cancelling first and then notifying with the same id removes the
                            // previous copy before the version with the thumbnail is posted.
                            showNotification(true, builder.build())

                        }
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                        super.onLoadFailed(placeholder)
                    }

                    // A failed download still posts the notification, only without the thumbnail.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        showWithoutThumbnail()
                    }
                })
        } else {
            showWithoutThumbnail()
        }
    }

    /**
     * Applies the same MediaStyle rules as the Glide success path, then cancels and reposts;
     * nothing happens if no builder exists.
     */
    private fun showWithoutThumbnail() {
        mNotificationBuilder?.let { mNotificationBuilder ->
            if(mIsLive){
                mNotificationBuilder.setStyle(
                    androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0)
                        .setMediaSession(mMediaSessionCompat?.sessionToken)
                )
            }else{
                mNotificationBuilder.setStyle(
                    androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0,1)
                        .setMediaSession(mMediaSessionCompat?.sessionToken)
                )
            }

            // remove all and add new notification
            showNotification(false)
            showNotification(true, mNotificationBuilder.build())
        }
    }
    /**
     * The id depends only on the class and a constant, so it is the same on every call in one
     * process; a show and a later hide always target the same notification, and Int addition wraps
     * silently instead of failing.
     */
    private fun showNotification(isShow: Boolean, notification: Notification? = null) {
        val notificationId = javaClass.hashCode() + NOTIFICATION_ID
        MLogger.d("flutter", "isShow = $isShow")
        if (isShow) {
            mNotificationManager.notify(notificationId, notification)
        } else {
            mNotificationManager.cancel(notificationId)
        }
    }

    /**
     * Returns a builder with no actions or style yet; callers add the buttons and
     * showMediaNotification sets the MediaStyle afterward.
     */
    private fun getNotification(
        @DrawableRes smallIcon: Int,
        title: String,
        msg: String,
        submsg: String
    ): NotificationCompat.Builder {
        // Tapping the notification body sends ACTION_TAP back to this service, which
        // onStartCommand forwards to Flutter.
        val pendingIntent = PendingIntent.getService(
            this, 0,
            Intent(PipModeAction.ACTION_TAP).setPackage(packageName),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )

        // setOngoing(false) leaves the notification dismissible, and setShowWhen(false) hides the
        // timestamp.
        val builder =
            NotificationCompat.Builder(
                this,
                CHANNEL_ID
            )
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(smallIcon)
                .setShowWhen(false)
                .setOngoing(false)
                .setContentIntent(pendingIntent)

        // On Android 7 and later, album becomes the title and artist the text; older versions show
        // the app name as title, album as text and artist as subtext.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setContentTitle(msg)
            builder.setContentText(submsg)
        } else {
            builder.setContentTitle(title)
            builder.setContentText(msg)
            builder.setSubText(submsg)
        }
        return builder
    }
}
