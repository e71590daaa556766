/*
 * Posts alarm notifications built from a Bundle and registers the app's notification channels. The
 * class is a lazily created singleton. showAlarmNoti hands the Bundle to showNotification, which
 * always posts to the "musicshowalarm" channel. When an image URL is present, the post waits for a
 * Glide bitmap load on the main looper. makeChannelAll passes each entry of notiChannelList to
 * makeChannel, which creates or renames the channel, and then deletes "musicshowseamless". On
 * Android O and later, a notification sent to a channel that was never created is not shown, so
 * channel setup has to run before alarms are posted.
 */
package com.fensatra.musicshow.download.managers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.fensatra.musicshow.R
import com.fensatra.musicshow.download.data.MusicShowNotificationChannel
import com.fensatra.musicshow.utilities.MLogger
import kotlin.jvm.JvmStatic

class MusicShowNotificationManager {
    companion object {
        /**
         * Music show 에서 사용되는 Channel List
         */
        val notiChannelList = arrayOf(
            MusicShowNotificationChannel(
                "download_chanel",
                R.string.sys_noti_channel_name_download,
                NotificationManager.IMPORTANCE_DEFAULT
            ),
            MusicShowNotificationChannel(
                "musicshowalarm",
                R.string.sys_noti_channel_name_alarm,
                NotificationManager.IMPORTANCE_HIGH
            )
        )

        /**
         * Volatile makes an instance written inside the synchronized block visible to threads that
         * read it without the lock.
         */
        @Volatile private var instance: MusicShowNotificationManager? = null

        /**
         * This is double-checked locking. The unlocked read is the fast path, and the second check
         * inside the lock ensures that racing first callers still create one instance.
         */
        @JvmStatic
        fun getInstance(): MusicShowNotificationManager =
            instance?: synchronized(this) {
                instance ?: MusicShowNotificationManager().also {
                    instance = it
                }
            }
    }

    fun showAlarmNoti(context : Context, bundle: Bundle){
        showNotification(context, bundle)
    }

    /**
     * 실제 Noti 를 보여주는 메소드
     */
    fun showNotification(context : Context, bundle: Bundle) {

        // getInt returns 0 when "alarmid" is missing, so such alarms share id 0. Posting with an
        // id that is already showing replaces that notification.
        var noti_id = bundle.getInt("alarmid")
        // A missing key yields an empty string. The image has no default and may be null. The link
        // is only logged and is never attached to the notification.
        var noti_title = bundle.getString("alarmtitle", "")
        var noti_message = bundle.getString("alarmmessage", "")
        val noti_image = bundle.getString("alarmimage")
        var noti_link = bundle.getString("alarmlink", "")

        MLogger.d("TITLE : "+noti_title)
        MLogger.d("MESSAGE : "+noti_message)
        MLogger.d("IMAGE : "+noti_image)
        MLogger.d("LINK : "+noti_link)
        //Glide Option
        val options = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(false)
            .autoClone()

        // The plain notification, without a picture.
        fun notifyWithoutImage() {
            // This local function captures id, title and message. The no-image branch and the
            // Glide failure callback both call it, so either path posts under the same id.
            var builder: NotificationCompat.Builder
            builder = NotificationCompat.Builder(context, "musicshowalarm")
                .setSmallIcon(R.drawable.launch_background)
                .setContentTitle(noti_title)
                .setContentText(noti_message)
                .setAutoCancel(true)
            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.notify(noti_id, builder.build())
        }

        /**
         * image 가 있으면 알림에 image를 보여줌
         */
        if (noti_image != null && "" != noti_image){
            // Glide's into() has to run on the main thread, so the load is posted to the main
            // looper and this method can be called from any thread. The notification is posted
            // from onResourceReady with the picture, or from onLoadFailed without it.
            Handler(Looper.getMainLooper()).post {
                // The load runs later on the main thread, so showNotification returns before any
                // notification appears when an image is given.
                Glide.with(context)
                    .asBitmap()
                    .load(noti_image)
                    .apply(options)
                    .into(object : SimpleTarget<Bitmap>() {

                        // This builds the same notification as notifyWithoutImage and adds a
                        // BigPictureStyle holding the loaded bitmap.
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            var builder: NotificationCompat.Builder
                            builder = NotificationCompat.Builder(context, "musicshowalarm")
                                .setSmallIcon(R.drawable.launch_background)
                                .setContentTitle(noti_title)
                                .setContentText(noti_message)
                                .setAutoCancel(true)
                                .setStyle(NotificationCompat.BigPictureStyle().bigPicture(resource))
                            val notificationManager = NotificationManagerCompat.from(context)
                            notificationManager.notify(noti_id, builder.build())
                        }

                        // A failed or unreachable image still produces a notification, just
                        // without a picture.
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            notifyWithoutImage()
                        }
                    })
            }
        }else{
            // This runs for a null image and also for an empty string.
            notifyWithoutImage()
        }


    }

    /**
     * noti channel를 만들어주는 메소드
     */
    fun makeChannelAll(context: Context){
        // Each entry's descriptionResId is passed along, and when it is null, makeChannel sets an
        // empty description.
        for(notiChannel in notiChannelList){
            this.makeChannel(
                context,
                notiChannel.id,
                notiChannel.nameResId,
                notiChannel.importance,
                notiChannel.descriptionResId
            )
        }

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This runs on every call, so the "musicshowseamless" channel is removed each time
        // channels are set up. Channels exist from O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.deleteNotificationChannel("musicshowseamless")
        }
    }

    /**
     * Name and description are resolved from resources on every call. For example,
     * descriptionResId = null gives the description "".
     */
    fun makeChannel(context: Context, channelId: String, nameResId: Int, importance: Int, descriptionResId: Int? = null) {
        val nameValue = context.resources.getString(nameResId)
        val descriptionValue = if (descriptionResId == null) "" else context.resources.getString(descriptionResId)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later, re-registering an existing channel changes only its name and
            // description. The importance in notiChannelList therefore applies only when the
            // channel is first created.
            val notiChannel = notificationManager.getNotificationChannel(channelId)
            if (notiChannel == null) {
                MLogger.d("create NotificationChannel")
                val channel = NotificationChannel(channelId, nameValue, importance)
                channel.description = descriptionValue
                notificationManager.createNotificationChannel(channel)
            } else {
                // This re-registers only when the text differs. For example, after a locale change
                // the resolved name no longer matches the stored one, so the channel is updated.
                if (notiChannel.name != nameValue || notiChannel.description != descriptionValue) {
                    MLogger.d("update NotificationChannel")
                    notiChannel.name = nameValue
                    notiChannel.description = descriptionValue
                    notificationManager.createNotificationChannel(notiChannel)
                }
            }
        }
    }
}
