/*
 * Posts and cancels the download notifications from shared static state. notifyDownloadStart reads
 * the task's row from DownloadFileTable, parses its contentInfo JSON with Gson, posts an ongoing
 * progress notification under the fixed REQUEST_PROGRESS_NOTIFY_ID and keeps its builder, which
 * notifyDownloadProgress then updates and reposts. Completion and failure post a finished
 * notification, keyed by task id or, for notifyDownloadFailed, by the progress id. currentTaskId
 * marks the task whose progress is shown; notifyCancelProgress clears it, and image callbacks
 * arriving afterwards drop the progress notification instead of posting it.
 */
package com.fensatra.musicshow.download.managers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.Gson
import com.fensatra.musicshow.R
import com.fensatra.musicshow.download.constant.DownLoadConst
import com.fensatra.musicshow.download.database.DownloadFileTable
import com.fensatra.musicshow.download.database.model.WHUpdownModel
import com.fensatra.musicshow.download.service.DownloadManagerService
import com.fensatra.musicshow.download.service.model.UpdownInfo
import com.fensatra.musicshow.download.utils.GlideUtil
import com.fensatra.musicshow.utilities.MLogger

class DownloadNotificationManager {

    companion object {
        /**
         * Id of the task whose progress notification is current, or -1 when none;
         * notifyShowWithImage checks it before posting under REQUEST_PROGRESS_NOTIFY_ID.
         */
        var currentTaskId : Long = -1

        /**
         * Notification ids are Ints, so this Long and the task ids are narrowed with toInt, which
         * keeps the low 32 bits.
         */
        const val REQUEST_PROGRESS_NOTIFY_ID = 1213L
        private const val REQUEST_FAILED_NOTIFY_ID = 1215L
        private const val REQUEST_NOTIFY_ID = 1211L


        /**
         * Takes the content from the UpdownInfo rather than the database, and errCode is a string
         * resource id read with getText; nothing is posted when contentInfo is null.
         */
        fun notifyDownloadFail(context: Context, info: UpdownInfo, errCode: Int){
            val downloadAbleData = info.contentInfo
            if (downloadAbleData != null) {
                val downloadObjTitle = context.getString(R.string.type_vr_contents)

                val downLoadBuilder = NotificationCompat.Builder(context.applicationContext, "download_chanel")
                    .setContentTitle(downloadAbleData.contentTitle + " " + downloadObjTitle)
                    .setContentText(context.getText(errCode))
                    .setSmallIcon(R.drawable.launcher_icon)
                    .setOngoing(false)
                    .setAutoCancel(true)
                // Both the shared progress entry and any earlier entry for this task are removed
                // before the result is posted under the task id.
                notifyCancel(context, REQUEST_PROGRESS_NOTIFY_ID)
                notifyCancel(context, info.taskId)
                notifyShowWithImage(context,info.taskId,downloadAbleData.thumbnailUrl,downLoadBuilder )
            }
        }

        fun notifyDownloadCompleted(context: Context, taskID: Long) {
            MLogger.d("LMN_CHECK >> call notifyDownloadCompleted : $taskID")
            val downloadData = DownloadFileTable.getInstance(context).select(taskID)
            val fileInfoString = downloadData?.contentInfo
            // A missing row leaves the JSON null, and Gson returns null for null input, which
            // leads to the log-only branch.
            val downloadAbleData = Gson().fromJson(fileInfoString, DownLoadConst.DownloadData::class.java)
            val downloadObjTitle = context.getString(R.string.type_vr_contents)

            if (downloadAbleData != null) {
                val downLoadBuilder = NotificationCompat.Builder(context.applicationContext, "download_chanel")
                    .setContentTitle(downloadAbleData.contentTitle + " " + downloadObjTitle)
                    .setContentText(context.getText(R.string.notify_download_completed))
                    .setSmallIcon(R.drawable.launcher_icon)
                    .setOngoing(false)
                    .setAutoCancel(true)
                notifyCancel(context, REQUEST_PROGRESS_NOTIFY_ID)
                notifyCancel(context, taskID)
                notifyShowWithImage(context,taskID,downloadAbleData.thumbnailUrl,downLoadBuilder )
            } else {
                MLogger.d("LMN_CHECK >> call notifyDownloadCompleted : content is null")
            }
        }

        /**
         * Builder last posted by notifyDownloadStart; notifyDownloadProgress mutates and reposts
         * it, so the title, ticker and any picture set when its image load completes persist.
         */
        private var mProgressNotiBuilder : NotificationCompat.Builder? = null

        fun notifyDownloadStart(context: Context, taskID: Long) {
            MLogger.d("LMN_CHECK >> call notifyDownloadStart : $taskID")
            // Does nothing for an unknown task or one already marked FILE_STATE_COMPLETE, leaving
            // currentTaskId and the stored builder unchanged.
            val downloadData = DownloadFileTable.getInstance(context).select(taskID) ?: return
            if(downloadData.status == WHUpdownModel.FILE_STATE_COMPLETE){
                return
            }
            val fileInfoString = downloadData.contentInfo
            val downloadAbleData = Gson().fromJson(fileInfoString, DownLoadConst.DownloadData::class.java)
            val downloadObjTitle = context.getString(R.string.type_vr_contents)
            // Set before the JSON is checked, so the image callback for this progress notification
            // will post it.
            currentTaskId = taskID

            if (downloadAbleData != null) {

                val downLoadBuilder = NotificationCompat.Builder(context.applicationContext, "download_chanel")
                    .setContentTitle(downloadAbleData.contentTitle + " " + downloadObjTitle)
                    .setContentText(DownloadManagerService.CURRENT_PROGRESS.toString()+"%")
                    .setSubText(context.getString(R.string.text_downloading_start))
                    .setTicker(context.getString(R.string.text_downloading_start_short_header) + downloadAbleData.contentTitle + " "+ context.getString(R.string.text_downloading_start_short))
                    .setSmallIcon(R.drawable.launcher_icon)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setAutoCancel(true)

                // Positive progress gives a determinate bar out of 100, so 35 shows 35%; zero or
                // less shows an indeterminate bar.
                if(DownloadManagerService.CURRENT_PROGRESS > 0){
                    downLoadBuilder.setProgress(100, DownloadManagerService.CURRENT_PROGRESS, false)
                }else {
                    downLoadBuilder.setProgress(0, 0, true)
                }
                // Clears any earlier per-task notification for this task, such as a previous
                // failure, before the progress entry appears.
                notifyCancel(context, taskID)
                notifyShowWithImage(context,REQUEST_PROGRESS_NOTIFY_ID,downloadAbleData.thumbnailUrl,downLoadBuilder )
                // Stored after the image load starts; the load callback sets the large icon on
                // this same builder.
                mProgressNotiBuilder = downLoadBuilder
            }
        }

        fun notifyDownloadFailed(context: Context, taskID: Long, isNetworkErr : Boolean) {
            MLogger.d("LMN_CHECK >> call notifyDownloadFailed : $taskID")

            val downloadData = DownloadFileTable.getInstance(context).select(taskID)
            val fileInfoString = downloadData?.contentInfo
            val downloadAbleData = Gson().fromJson(fileInfoString, DownLoadConst.DownloadData::class.java)
            val downloadObjTitle = context.getString(R.string.type_vr_contents)
            MLogger.d("LMN_CHECK >> call notifyDownloadFailed : content is ${downloadAbleData?.contentId}")

            if (downloadAbleData != null) {

                // isNetworkErr only chooses the message text.
                val shortTicker = if(isNetworkErr){
                    context.getString(R.string.notify_download_failed_network)
                }else{
                    context.getString(R.string.notify_download_failed_storage)
                }

                val downLoadBuilder = NotificationCompat.Builder(context.applicationContext, "download_chanel")
                    .setSmallIcon(R.drawable.launcher_icon)
                    .setContentTitle(downloadAbleData.contentTitle + " " + downloadObjTitle)
                    .setContentText(shortTicker)
                    .setOngoing(false)
                    .setAutoCancel(true)

                // The progress entry is not cancelled here; the failure replaces it under the same
                // id.
                notifyCancel(context, taskID)

                // Posted on the main thread one second later under REQUEST_PROGRESS_NOTIFY_ID,
                // replacing whatever that id shows at that moment.
                Handler(Looper.getMainLooper()).postDelayed(
                    Runnable {
                        with(NotificationManagerCompat.from(context)) {
                            notify(REQUEST_PROGRESS_NOTIFY_ID.toInt(), downLoadBuilder.build())
                        }
                    },1000)

            }else {
                MLogger.d("LMN_CHECK >> call notifyDownloadCompleted : content is null")
            }
        }

        /**
         * Does nothing until notifyDownloadStart has stored a builder; otherwise reposts it under
         * the progress id, and progress of zero or less switches to an indeterminate bar but
         * leaves the previous percentage text in place.
         */
        fun notifyDownloadProgress(context: Context, taskID: Long, progress: Int) {
            MLogger.d("LMN_CHECK >> call notifyDownloadProgress() progress : $progress")
            mProgressNotiBuilder?.apply {
                if(progress > 0){
                    setContentText(progress.toString()+"%")
                    setProgress(100, progress, false)
                }else{
                    setProgress(0, 0,true)
                }

                with(NotificationManagerCompat.from(context)) {
                    notify(REQUEST_PROGRESS_NOTIFY_ID.toInt(), build())
                }
            }
        }

        /**
         * Cancels the notification whose id is taskID narrowed to Int; the progress entry is
         * cancelled here only when REQUEST_PROGRESS_NOTIFY_ID itself is passed.
         */
        fun notifyCancel(context: Context, taskID: Long) {
            MLogger.e("LMN_CHECK >> notifyCancel >> taskId : $taskID")
            with(NotificationManagerCompat.from(context)) {
                cancel(taskID.toInt())
            }
        }

        /**
         * Always removes the progress entry, but resets currentTaskId only when taskID is the
         * current one, so a pending image load for the current task can still post it.
         */
        fun notifyCancelProgress(context: Context, taskID: Long) {
            MLogger.e("LMN_CHECK >> notifyCancelProgress >> start :: taskId : $taskID")
            with(NotificationManagerCompat.from(context)) {
                cancel(REQUEST_PROGRESS_NOTIFY_ID.toInt())
            }
            if(taskID == currentTaskId){
                currentTaskId = -1
            }
        }

        /**
         * Glide loads the bitmap asynchronously and posts from its callback, so the notification
         * can appear after the caller returns and after later calls.
         */
        private fun notifyShowWithImage(context: Context, taskId: Long, url:String?, builder:  NotificationCompat.Builder){
            MLogger.d("LMN_CHECK >> call notifyShowWithImage() $taskId , url : $url")
            // With a null or empty url the notification is posted without a picture.
            if(!url.isNullOrEmpty()){
                Glide.with(context)
                    .asBitmap()
                    .apply(GlideUtil.generateRequestOptions())
                    .load(url)
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            // A late load for the progress entry is dropped once
                            // notifyCancelProgress has reset currentTaskId to -1, so a cancelled
                            // progress notification is not brought back.
                            if (taskId == REQUEST_PROGRESS_NOTIFY_ID && currentTaskId <=0){
                                return
                            }
                            builder.setLargeIcon(resource)
                            with(NotificationManagerCompat.from(context)) {
                                notify(taskId.toInt(), builder.build())
                            }
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            // A failed load posts with Glide's error drawable as the picture when
                            // that is a bitmap, and without a picture otherwise.
                            if (taskId == REQUEST_PROGRESS_NOTIFY_ID && currentTaskId <=0){
                                return
                            }
                            if (errorDrawable is BitmapDrawable){
                                builder.setLargeIcon(errorDrawable.bitmap)
                            }
                            with(NotificationManagerCompat.from(context)) {
                                notify(taskId.toInt(), builder.build())
                            }

                        }
                    })
            } else with(NotificationManagerCompat.from(context)) {
                notify(taskId.toInt(), builder.build())
            }
        }
    }
}
