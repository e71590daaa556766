/*
 * Runs a started Android service that keeps a queue of download tasks, drives them one at a time
 * through ThinDownloadManager, and mirrors each state change into the DownloadFileTable database,
 * notifications and local broadcasts. Callers use the companion helpers, which check the network,
 * prepare database rows and send action intents. onStartCommand decodes those intents and calls
 * start, which marks the task STARTING and builds the HTTP request in downloadMultipart. The
 * service is the request's status listener, so onProgress, onDownloadComplete and onDownloadFailed
 * find the task again in mQueue by id, then usually call nextQueue to begin the next entry or stop
 * the service. A running task therefore stays in mQueue until its callback removes it, and the
 * companion's mCurrentTask, CURRENT_QUEUE_SIZE, CURRENT_PROGRESS and mObservables are state shared
 * across calls.
 */
package com.fensatra.musicshow.download.service

import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcelable
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.fensatra.musicshow.R
import com.fensatra.musicshow.download.constant.DownLoadConst
import com.fensatra.musicshow.download.database.DownloadFileTable
import com.fensatra.musicshow.download.database.model.WHUpdownModel
import com.fensatra.musicshow.download.managers.AppPreferences
import com.fensatra.musicshow.download.managers.DownloadNotificationManager
import com.fensatra.musicshow.download.managers.MusicShowNotificationManager
import com.fensatra.musicshow.download.service.downloadmanager.DefaultRetryPolicy
import com.fensatra.musicshow.download.service.downloadmanager.DownloadRequest
import com.fensatra.musicshow.download.service.downloadmanager.DownloadStatusListenerV1
import com.fensatra.musicshow.download.service.downloadmanager.ThinDownloadManager
import com.fensatra.musicshow.download.service.model.UpdownInfo
import com.fensatra.musicshow.download.utils.EnvironmentUtil
import com.fensatra.musicshow.download.utils.ToastManager
import com.fensatra.musicshow.download.utils.getUserAgentHeader
import com.fensatra.musicshow.download.utils.setDownLoadIPv6
import com.fensatra.musicshow.player.CudoPlayer
import com.fensatra.musicshow.utilities.MLogger
import com.fensatra.musicshow.utilities.NetworkUtility
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.json.JSONException
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale

/**
 * Acts both as the service and as the DownloadStatusListenerV1 that receives progress, completion
 * and failure callbacks for every request built in downloadMultipart.
 */
class DownloadManagerService : Service(), DownloadStatusListenerV1 {

    /**
     * Set in onCreate; every database step uses a safe call, so nothing is read or written while
     * it is null.
     */
    var mDatabase: DownloadFileTable? = null
    private var mAppPreferences: AppPreferences? = null
    /**
     * Holds the waiting tasks and, until its callback finishes, the running one too; the head is
     * what nextQueue starts next, and every lookup scans it linearly by taskId.
     */
    private val mQueue = LinkedList<UpdownInfo>()
    /**
     * Stores the string from NetworkUtility, falling back to "ETC" when it returns null, in the
     * companion's mBeforeConnectionState.
     */
    private var mNetworkChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // keep the last known connection state
            mBeforeConnectionState = NetworkUtility.getNetworkInfo(context) ?: "ETC"
        }
    }

    /**
     * Prepares preferences, the database, the connectivity receiver, the in-memory queue and, on
     * Android O and later, the notification channel, before any start command is handled.
     */
    override fun onCreate() {
        super.onCreate()
        MLogger.e("KJS_CHECK >> download >> onCreate")

        mAppPreferences = AppPreferences.getInstance(applicationContext)

        mDatabase = DownloadFileTable.getInstance(applicationContext)

        LocalBroadcastManager.getInstance(applicationContext)
            .registerReceiver(
                mNetworkChangeReceiver,
                IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
            )

        // init queue
        mQueue.clear()
        // Every row not yet COMPLETE is queued again, so ready, paused or failed rows from an
        // earlier run become entries before any intent arrives; this is why a restart command
        // normally finds its tasks already in mQueue.
        mDatabase?.selectAll()?.filterNot { model -> model.status == WHUpdownModel.FILE_STATE_COMPLETE }
            ?.forEach { model ->
                mQueue.add(UpdownInfo.fromModel(model))
            }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = MusicShowNotificationManager.getInstance()
            // The channel id "download_chanel" must match the id passed to the foreground
            // notification builder in the start branch of onStartCommand.
            manager.makeChannel(
                this,
                "download_chanel",
                R.string.sys_noti_channel_name_download,
                NotificationManager.IMPORTANCE_DEFAULT
            )
        }
    }

    override fun onDestroy() {
        MLogger.e("jwshim >> download >> onDestroy")

        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(mNetworkChangeReceiver)
        // Disposes every database subscription collected during the service's life; null entries,
        // which appear when a database call was skipped, are passed over.
        mObservables.forEach { disposable ->
            if (disposable != null && !disposable.isDisposed) disposable.dispose()
        }
        (mObservables as ArrayList<Disposable?>).clear()
        super.onDestroy()
        stopForeground(true)
    }

    /**
     * Dispatches on the intent action; each branch returns START_NOT_STICKY when its extras are
     * missing or it decides to do nothing, and a handled command falls through to START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        MLogger.d("KJS_CHECK >> download >> onStartCommand >> intent >> ${intent == null}")

        // A null intent reaches this method when the system recreates a sticky service; every
        // running request is cancelled and, one second later on the main looper, all notifications
        // are cleared, the preference flag is reset and the current task, if any, is marked
        // FAILED.
        if (intent == null) {
            MLogger.d("KJS_CHECK >> download >> onStartCommand >> intent >> null")
            ThinDownloadManager.cancelAll()
            stopForeground(true)

            Handler(Looper.getMainLooper()).postDelayed({
                NotificationManagerCompat.from(applicationContext).cancelAll()

                mAppPreferences?.putDestroyed(false)

                // When mCurrentTask is null the let yields null, and that null is still appended
                // to mObservables; onDestroy skips such entries.
                mObservables = mObservables.plus(mCurrentTask?.taskId?.let { taskId ->
                    MLogger.d("KJS_CHECK", "FILE_STATE_FAILED")
                    mDatabase?.updateStatusToDatabase(taskId, WHUpdownModel.FILE_STATE_FAILED)?.subscribe()
                })
            }, 1000)

            return START_NOT_STICKY
        }

        // Every non-null intent is expected to carry an action; an intent without one fails here.
        val action: String = intent.action!!
        MLogger.d("KJS_CHECK >> download >> onStartCommand >> action >> $action")

        val extra: Bundle? = intent.extras

        when (action) {
            "com.fensatra.musicshow.android.web2app.download.enqueue" -> {
                if (extra == null) {
                    MLogger.e("KJS_CHECK download >> extra is null")
                    return START_NOT_STICKY
                }

                val infos: ArrayList<UpdownInfo>? =
                    extra.getParcelableArrayList("com.fensatra.musicshow.android.download::infos")

                if (infos == null) return START_NOT_STICKY

                val clear: Boolean = extra.getBoolean("isClearQueue", false)
                if (clear) clearQueue()

                // Only the first entry gets fromAction set; the rest keep whatever value they were
                // parcelled with.
                infos[0].fromAction = action

                // 1. If a download is running and the queue is not empty, mark as ready. Otherwise start download.
                synchronized(this) {
                    // The ready branch needs both a current task and a non-empty queue; with a
                    // current task but an empty queue the first entry is started anyway and
                    // becomes mCurrentTask.
                    if (null != mCurrentTask && mQueue.isNotEmpty()) {
                        readyBroadcast(infos[0])
                    } else {
                        start(infos[0])
                        startBroadcast(infos[0])
                    }
                    MLogger.d("KJS_CHECK infos.size :: " + infos.size)

                    // Add all to the queue
                    for (i: Int in infos.indices) {
                        MLogger.d("mQueue add infos[" + i + "] !!! :: " + infos[i].contentId)
                        mQueue.add(infos[i])
                    }

                    // Published in the companion so the current queue length can be read without
                    // access to mQueue.
                    CURRENT_QUEUE_SIZE = mQueue.size
                    MLogger.d("KJS_CHECK CURRENT_QUEUE_SIZE :: $CURRENT_QUEUE_SIZE")
                }
            }
            "com.fensatra.musicshow.android.download.start" -> {
                if (extra == null) {
                    MLogger.e("KJS_CHECK >> download >> extra is null")
                    return START_NOT_STICKY
                }

                val info: UpdownInfo? = extra.getParcelable("com.fensatra.musicshow.android.download::info")
                MLogger.e("KJS_CHECK >> download >> info data : $info")

                if (info == null) {
                    return START_NOT_STICKY
                }

                // Promotes the service to the foreground with notification id 1213 on the download
                // channel before any work for this command is done.
                startForeground(1213, NotificationCompat.Builder(this@DownloadManagerService, "download_chanel").build())

                MLogger.e("KJS_CHECK >> download >> info data : $info")

                info.fromAction = action

                // 1. Check if an item exists during download. If not, start download.
                MLogger.d("KJS_CHECK >> download >> start >> task Id  :  " + info.taskId + " // " + mQueue.size)

                synchronized(this) {
                    // A new download begins only when no task is current and this id is not
                    // already running in ThinDownloadManager; otherwise the task simply joins the
                    // queue.
                    if (null == mCurrentTask && !ThinDownloadManager.isRunning(info.taskId)) {
                        val state = start(info)
                        // start returns the id from ThinDownloadManager.add, or -1 from
                        // downloadMultipart; a value of 0 or below ends the command without
                        // queueing the task.
                        if (state <= 0) {
                            return START_NOT_STICKY
                        }
                    }

                    // 2. Add items that have not been downloaded to the queue.
                    if (!replaceQueue(info)) {
                        // replaceQueue has already swapped in this instance when its id was
                        // queued; only a new id is appended and announced as ready, even when it
                        // was started just above.
                        mQueue.add(info)
                        readyBroadcast(info)
                    }
                }
            }
            "com.fensatra.musicshow.android.download.cancel" -> {
                if (extra == null) {
                    MLogger.e("KJS_CHECK >> download >> extra is null")
                    return START_NOT_STICKY
                }

                val taskId: Long = extra.getLong("com.fensatra.musicshow.android.download::task::id")

                MLogger.d("KJS_CHECK >> download >> cancel >> task id : $taskId")

                // The queued instance is used from here on, not the one in the intent, so
                // fromAction is set on the object the failure callback will read.
                val task: UpdownInfo? = selectQueue(taskId)
                MLogger.e("KJS_CHECK >> download >> task data : $task")

                // 1. If there is no task being downloaded or queued
                if (task == null) {
                    // If the Queue is empty and there is no download task, service is stopped.
                    if (mQueue.isEmpty()) {
                        mCurrentTask = null
                        stopSelf()
                    }
                    return START_NOT_STICKY
                }

                task.fromAction = action

                // 2. If the task exists in queue, but is not downloaded, remove from queue.
                val isRunning = ThinDownloadManager.isRunning(task.taskId)
                // The running flag is only logged; the decision below rests on what cancel
                // reports.
                MLogger.d("KJS_CHECK", "ThinDownloadManager.isRunning(task.taskId) = $isRunning")

                DownloadNotificationManager.notifyCancelProgress(this, task.taskId)
                // cancel returning 1 or more means a request was stopped, and its failure callback
                // with code 1008 then sees fromAction "cancel", deletes the file and row and
                // advances the queue; below 1 nothing was under way, so the queue advances here.
                if (ThinDownloadManager.cancel(task.taskId) < 1) {
                    nextQueue(task.taskId)
                }
            }
            "com.fensatra.musicshow.android.download.pause" -> {
                MLogger.d("KJS_CHECK >> download >> pause start")

                val info: UpdownInfo? = extra?.getParcelable("com.fensatra.musicshow.android.download::info")
                MLogger.e("KJS_CHECK >> download >> info data : $info")

                if (info == null) {
                    return START_NOT_STICKY
                }

                // Nothing is paused when no task is current and the id is not running either.
                if (mCurrentTask == null && !ThinDownloadManager.isRunning(info.taskId)) {
                    MLogger.e("KJS_CHECK >> download >> current task is null")
                    return START_NOT_STICKY
                }

                MLogger.d("KJS_CHECK >> download >> request pause : " + info.taskId)

                // The queued instance is tagged with the pause action only when a request was
                // really stopped, so the 1008 failure callback saves it as PAUSE_USER instead of
                // deleting it.
                if (ThinDownloadManager.cancel(info.taskId) > 0) {
                    selectQueue(info.taskId)?.fromAction = action
                }

                // Leaves the foreground state whether or not anything was cancelled; the service
                // itself keeps running.
                stopForeground(true)
            }
            "com.fensatra.musicshow.android.download.resume" -> {
                MLogger.d("KJS_CHECK >> download >> resume start")
                if (extra == null) {
                    MLogger.e("KJS_CHECK >> download >> extra is null")
                    return START_NOT_STICKY
                }

                val info: UpdownInfo = extra.getParcelable("com.fensatra.musicshow.android.download::info") ?: return START_NOT_STICKY
                MLogger.e("KJS_CHECK >> download >> info data : $info")

                // 1. If there is no stored task
                val model: WHUpdownModel? = mDatabase?.select(info.taskId)
                MLogger.e("KJS_CHECK >> download >> model data : $model")
                // A task with no database row cannot be resumed, since its stored status decides
                // what happens next.
                if (model == null) {
                    return START_NOT_STICKY
                }

                MLogger.e("KJS_CHECK >> download >> model status : ${model.status}")
                // Rows that are starting, finished or waiting as READY are refused, so only rows
                // in another status, such as the pause states written by onDownloadFailed, are
                // started again.
                if (model.status == WHUpdownModel.FILE_STATE_STARTING
                    || model.status == WHUpdownModel.FILE_STATE_COMPLETE
                    || model.status == WHUpdownModel.FILE_STATE_READY
                ) {
                    return START_NOT_STICKY
                }

                // The task must still be in mQueue, which holds after a user pause because the
                // pause branch of onDownloadFailed never removes it; the queued instance is
                // started, not the one from the intent.
                val task: UpdownInfo? = selectQueue(info.taskId)
                MLogger.e("KJS_CHECK >> download >> task : $task")

                if (task == null) {
                    return START_NOT_STICKY
                }

                synchronized(this) {
                    task.fromAction = action
                    start(task)
                }
            }
            "com.fensatra.musicshow.android.download.cancel.all" -> {
                if (extra == null) {
                    MLogger.e("KJS_CHECK >> download >> extra is null")
                    return START_NOT_STICKY
                }

                val tasks: ArrayList<UpdownInfo>? =
                    extra.getParcelableArrayList("com.fensatra.musicshow.android.download::infos")
                MLogger.d("KJS_CHECK >> download >> cancel all >> task list : " + tasks?.size)
                // An absent or empty list ends the command with no effect on the queue.
                if (tasks.isNullOrEmpty()) return START_NOT_STICKY

                synchronized(this) {
                    tasks.forEach { it ->
                        val task = selectQueue(it.taskId)
                        MLogger.e("KJS_CHECK >> download >> task data : $task")

                        // 2. If there is no task being downloaded or queued
                        if (task == null) {
                            // Ids that are neither queued nor running are skipped without any
                            // notification.
                            return@forEach
                        }

                        task.fromAction = action

                        // 3. If there is a task being downloaded or doing, stop.
                        if (ThinDownloadManager.isRunning(task.taskId)) {
                            // Only a running task gets its progress notification cleared before
                            // the cancel.
                            DownloadNotificationManager.notifyCancelProgress(this, task.taskId)
                        }

                        // A task that was not under way is taken off the queue here. A cancelled
                        // one stays queued for its failure callback (1008), as a single cancel does.
                        if (ThinDownloadManager.cancel(task.taskId) < 1) {
                            // A task that was only waiting is removed here and gets a cancel
                            // notification, since no failure callback will arrive for it.
                            removeQueue(task.taskId)
                            DownloadNotificationManager.notifyCancel(this, task.taskId)
                        }
                    }

                    // If the Queue is empty and there is no download task, service is stopped.
                    if (mQueue.isEmpty()) {
                        stopSelf()
                    }
                }
            }
            "com.fensatra.musicshow.android.download.restart" -> {
                if (extra == null) {
                    MLogger.e("KJS_CHECK >> download >> extra is null")
                    return START_NOT_STICKY
                }

                val infos: ArrayList<UpdownInfo>? =
                    extra.getParcelableArrayList("com.fensatra.musicshow.android.download::infos")

                if (infos.isNullOrEmpty()) {
                    MLogger.e("KJS_CHECK >> download >> restart >> error : info's is null")
                    // Reports a generic error with code "9999999" and the unknown system error
                    // text; errorBroadcast also clears every notification.
                    errorBroadcast(
                        "9999999",
                        applicationContext.getString(R.string.toast_unknown_system_error)
                    )
                    return START_NOT_STICKY
                }

                // Nothing restarts while the current task is still running in ThinDownloadManager.
                if (mCurrentTask != null && ThinDownloadManager.isRunning(mCurrentTask!!.taskId)) {
                    MLogger.e("KJS_CHECK >> download >> restart >> error : is download running")
                    return START_NOT_STICKY
                }

                MLogger.d("KJS_CHECK >> download >> restart >> size : " + infos.size)
                synchronized(this) {
                    infos.forEach {
                        // Only an entry already present in mQueue can be started here, and only
                        // while nothing is current; after the first successful start mCurrentTask
                        // is set, so the remaining entries just stay queued.
                        val task = selectQueue(it.taskId)
                        if (null != task) {
                            if (mCurrentTask == null && !ThinDownloadManager.isRunning(task.taskId)) {
                                val state = start(task)
                                if (state <= 0) {
                                    // This return leaves the whole command on the first failed
                                    // start, skipping the remaining entries and the queue size
                                    // update.
                                    return START_NOT_STICKY
                                }
                            }
                        }

                        // Ids not yet queued are appended at the tail without being started.
                        if (task == null) {
                            mQueue.add(it)
                        }
                    }

                    CURRENT_QUEUE_SIZE = mQueue.size
                }
            }
            else -> {
            }
        }

        // Asks the system to recreate the service after its process is killed, which later arrives
        // as the null-intent branch above.
        return START_STICKY
    }

    /**
     * Only started commands are supported; binding returns no interface.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDownloadComplete(downloadRequest: DownloadRequest) {
        MLogger.d("download >> complete : " + downloadRequest.downloadId)

        // Completion for an id that is no longer queued, for example after a cancel removed it, is
        // ignored.
        val task: UpdownInfo = selectQueue(downloadRequest.downloadId) ?: return
        MLogger.d("KJS_CHECK download >> complete >> filePath :: ${task.filePath}")
        MLogger.d("KJS_CHECK download >> complete >> doSize :: ${task.doSize}, fileSize :: ${task.fileSize}")

        val fileSrc = File(task.filePath)
        val drmDes = File(EnvironmentUtil.getCertificatePath(this))
        if (!drmDes.exists()) {
            drmDes.mkdir()
        }

        // The completed row records doSize equal to fileSize, since onProgress skips its database
        // write at 100 percent; the broadcast and nextQueue run on the main thread only after the
        // update emits.
        mObservables = mObservables.plus(mDatabase?.let {
            val entity = WHUpdownModel.convertTo(task).apply {
                status = WHUpdownModel.FILE_STATE_COMPLETE
                filePath = fileSrc.path
                doSize = task.fileSize
                fileSize = task.fileSize
            }

            it.updateObservable(entity)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe {
                    completeBroadcast(task)
                    nextQueue(task.taskId)
                }

        })

    }

    override fun onDownloadFailed(downloadRequest: DownloadRequest, errorCode: Int, errorMessage: String) {
        MLogger.e("KJS_CHECK download >> download failed! : $errorMessage / $errorCode")
        val taskId = downloadRequest.downloadId
        val task: UpdownInfo? = selectQueue(taskId)
        // With no queued task there is no fromAction to inspect, so the row is marked FAILED, a
        // generic error with the failure code appended is broadcast, and the queue advances.
        if (task == null) {
            MLogger.e("KJS_CHECK download >> complete >> system error " + downloadRequest.downloadId)

            mObservables = mObservables.plus(
                mDatabase?.let {
                    it.updateStatusToDatabase(taskId, WHUpdownModel.FILE_STATE_FAILED)?.subscribe()
                }
            )

            errorBroadcast(
                "9999999",
                "${applicationContext.getString(R.string.toast_unknown_system_error)} ($errorCode)"
            )
            nextQueue(taskId)
            return
        }

        // Each branch but the cancel path saves the status together with doSize and fileSize
        // through merged observables and acts on the main thread whenever either of them emits.
        when (errorCode) {
            // Code 1001 stores PAUSE_USER, reports a stop with a failure notification and moves
            // on, so this task leaves the queue and stops being current.
            1001 -> {
                mObservables = mObservables.plus(
                    Observable.merge(
                        mDatabase?.updateStatusToDatabase(task.taskId, WHUpdownModel.FILE_STATE_PAUSE_USER),
                        mDatabase?.updateDoSizeToDatabase(task.taskId, task.doSize, task.fileSize)
                    ).observeOn(AndroidSchedulers.mainThread()).subscribe {
                        stopBroadcast(task)
                        nextQueue(task.taskId)
                    }
                )
            }
            // Code 1004 stores PAUSE_SYSTEM and notifies the user but never calls nextQueue, so
            // the task stays queued and current until it is resumed or restarted.
            1004 -> {
                mObservables = mObservables.plus(
                    Observable.merge(
                        mDatabase?.updateStatusToDatabase(task.taskId, WHUpdownModel.FILE_STATE_PAUSE_SYSTEM),
                        mDatabase?.updateDoSizeToDatabase(task.taskId, task.doSize, task.fileSize)
                    ).observeOn(AndroidSchedulers.mainThread()).subscribe {
                        pauseBroadcast(task)
                        DownloadNotificationManager.notifyDownloadFailed(this, task.taskId, true)
                        ToastManager.getInstance()
                            .show(R.string.toast_format_download_network_error)
                    }
                )
            }
            // Code 1008 is the callback that follows ThinDownloadManager.cancel in the cancel,
            // cancel-all and pause branches; fromAction tells a pause apart from a cancel.
            1008 -> {
                MLogger.d("KJS_CHECK >> download >> canceled : " + task.taskId)
                MLogger.d("KJS_CHECK >> download >> from action : " + task.fromAction)

                // A pause keeps the partial file and the queue entry, so a later resume can
                // continue from the file's length.
                if (task.fromAction == "com.fensatra.musicshow.android.download.pause") {
                    mObservables = mObservables.plus(
                        Observable.merge(
                            mDatabase?.updateStatusToDatabase(task.taskId, WHUpdownModel.FILE_STATE_PAUSE_USER),
                            mDatabase?.updateDoSizeToDatabase(task.taskId, task.doSize, task.fileSize)
                        ).observeOn(AndroidSchedulers.mainThread()).subscribe {
                            pauseBroadcast(task)
                            DownloadNotificationManager.notifyCancelProgress(this, task.taskId)
                        }
                    )
                } else {
                    // Any other source counts as a cancel: the partial file and database row are
                    // removed and the queue advances before the cancel broadcast goes out.
                    task.filePath?.let { File(it).delete() }
                    mDatabase?.delete(taskId)
                    nextQueue(taskId)
                    cancelBroadcast(task)
                }
            }
            else -> {
                // Codes other than 1001, 1004 and 1008 are handled like 1004, except that the row
                // is stored as PAUSE_USER.
                mObservables = mObservables.plus(
                    Observable.merge(
                        mDatabase?.updateStatusToDatabase(task.taskId, WHUpdownModel.FILE_STATE_PAUSE_USER),
                        mDatabase?.updateDoSizeToDatabase(task.taskId, task.doSize, task.fileSize)
                    ).observeOn(AndroidSchedulers.mainThread()).subscribe {
                        pauseBroadcast(task)
                        DownloadNotificationManager.notifyDownloadFailed(this, task.taskId, true)
                        ToastManager.getInstance()
                            .show(R.string.toast_format_download_network_error)
                    }
                )
            }
        }
    }

    override fun onProgress(
        downloadRequest: DownloadRequest,
        totalBytes: Long,
        downloadedBytes: Long,
        progress: Int
    ) {
        // Written on every callback for any id, even one that is no longer queued.
        CURRENT_PROGRESS = progress
        val taskId = downloadRequest.downloadId

        selectQueue(taskId)?.let { task ->
            task.doSize = downloadedBytes
            // Sizes are kept on the queued instance so the pause and failure handlers can save how
            // far the download got.
            task.fileSize = totalBytes

            // At 100 percent no database write, notification or broadcast happens;
            // onDownloadComplete writes the final sizes.
            if (progress == 100) {
                return
            }

            // When storage runs short the task is paused through the companion pause helper, which
            // sends a pause intent and does nothing when no network is reported; the resulting
            // 1008 callback then saves it as PAUSE_USER.
            if (!EnvironmentUtil.checkStorage(task)) {
                MLogger.e("KJS_CHECK >> download >> device storage full!")
                pause(this, task)
                DownloadNotificationManager.notifyDownloadFailed(this, task.taskId, false)
                ToastManager.getInstance().show(R.string.toast_device_storage_file_copy_warning)
                return
            }

            // Each progress tick adds one more subscription to mObservables, so the list grows
            // with every callback until onDestroy disposes it.
            mObservables = mObservables.plus(
                mDatabase?.let {
                    it.updateDoSizeToDatabase(task.taskId, task.doSize, task.fileSize)?.subscribe()
                }
            )

            // process the download progress
            val ing = progress
            // The progress value goes unchanged to the notification and to the progress broadcast.
            DownloadNotificationManager.notifyDownloadProgress(this, taskId, ing)

            progressBroadcast(task, task.taskId, ing)

            MLogger.d("KJS_CHECK >> download >> total : $totalBytes")
            MLogger.d("KJS_CHECK >> download >> progress : $progress (${task.taskId})")
        }
    }

    /**
     * Called after a task finishes, is cancelled, fails with 1001 or has no usable URI; it drops
     * that task and starts the head of the queue, or stops the service.
     */
    fun nextQueue(taskId: Long) {
        // removeQueue clears mCurrentTask when it finds the id, which leaves start below free to
        // set the next task.
        if (mQueue.size > 0) {
            MLogger.d("KJS_CHECK >> download >> remove queue")
            removeQueue(taskId)
        }

        if (mQueue.isNotEmpty()) {
            MLogger.d("KJS_CHECK >> download >> next queue")
            // The next task is always the head of the queue, whatever its stored status, and the
            // id returned by start is not checked here.
            val task: UpdownInfo = mQueue.first
            start(task)
        } else {
            // An empty queue clears the current task and ends the service.
            mCurrentTask = null
            stopSelf()
        }
    }

    /**
     * Removes the first entry with the id, clears mCurrentTask and refreshes CURRENT_QUEUE_SIZE;
     * returns false when no entry matches.
     */
    private fun removeQueue(taskId: Long): Boolean {
        mQueue.forEach { task ->
            if (task.taskId == taskId) {
                // The lock is the service itself and is reentrant, so calls from inside
                // onStartCommand's synchronized blocks do not block.
                synchronized(this) {
                    mQueue.remove(task)

                    // 현재 다운로드 중인 Task 비움
                    mCurrentTask = null

                    // Queue 크기 갱신
                    CURRENT_QUEUE_SIZE = mQueue.size
                }

                // Returning right after the removal stops the forEach before it walks the changed
                // list.
                return true
            }
        }

        return false
    }

    /**
     * Puts the new instance at the matched position, so later lookups see its fields; the queue
     * length stays the same.
     */
    private fun replaceQueue(task: UpdownInfo): Boolean {
        mQueue.forEach { queue ->
            if (queue.taskId == task.taskId) {
                synchronized(this) {
                    mQueue[mQueue.indexOf(queue)] = task

                    // Queue 크기 갱신
                    CURRENT_QUEUE_SIZE = mQueue.size
                }

                return true
            }
        }

        return false
    }

    /**
     * Removes the first entry with this id as removeQueue does, but leaves mCurrentTask untouched.
     */
    private fun pauseQueue(taskId: Long): Boolean {
        mQueue.forEach { task ->
            if (task.taskId == taskId) {
                synchronized(this) {
                    mQueue.remove(task)

                    // Queue 크기 갱신
                    CURRENT_QUEUE_SIZE = mQueue.size
                }
                return true
            }
        }

        return false
    }

    /**
     * Returns the first queued entry with the id, or null; callers change fields on this object in
     * place, and later lookups see those changes.
     */
    private fun selectQueue(taskId: Long): UpdownInfo? {
        mQueue.forEach { task ->
            if (task.taskId == taskId) {
                return task
            }
        }

        return null
    }

    /**
     * Empties the queue without touching mCurrentTask or any running request.
     */
    private fun clearQueue() {
        mQueue.clear()
    }

    /**
     * Returns the first entry that is neither null nor empty, or "" when the list is null or has
     * none; [null, "", "x"] gives "x".
     */
    private fun getValidServerUrl(urls: List<String?>?): String {
        var serverUrl: String? = urls?.firstOrNull { !it.isNullOrEmpty() }
        if (serverUrl != null) return serverUrl
        return ""
    }

    /**
     * Builds the statistics query appended to download URLs from the semicolon-separated userData;
     * fields 0, 1, 4, 5, 6 and 9 are read, so a non-empty result needs at least ten fields.
     */
    private fun getCdnStatisticData(userData: String): String {

        val userDataList = userData.split(";")
        val ma = userDataList[0]
        // Only a 12-character first field yields statistics; any other length returns "", and
        // downloadMultipart then adds no query.
        if (ma.length != 12) return ""

        var cdnStatisticsData: String = ""
        // Walks indices 2 to 11 and acts on the even ones, 2, 4, 6, 8 and 10, appending a
        // dash-prefixed piece built from the two characters at each of those positions.
        for (i in 2..ma.length - 1 step 1) {
            if (!(i % 2 == 1)) {
                cdnStatisticsData += "-${ma.substring(i..i + 1)}${ma.substring(i..i + 1)}"
            }
        }

        // The first two characters of field 0 go right after the "v0" prefix, ahead of those
        // pieces.
        cdnStatisticsData = "v0${ma.substring(0..1)}${cdnStatisticsData}"

        // A timestamp in the device's default locale and time zone follows directly, then a fixed
        // ";LTE".
        cdnStatisticsData += "${SimpleDateFormat(
            "yyyyMMddHHmmss",
            Locale.getDefault()
        ).format(Date())};LTE"

        // A field 5 of "NR5G" collapses to "5G" and maps to 1080p below; "wifi" becomes "WIFI" and
        // 720p; anything else, such as "lte", gives 480p.
        var tType = if (userDataList[5].contains("5G")) {
            "5G"
        } else {
            userDataList[5].uppercase(Locale.ROOT)
        }

        // Appends the resolution, the network type and field 4, or "W" when field 4 is empty, each
        // after a semicolon.
        cdnStatisticsData += ";${
            when (tType) {
                "5G" -> {
                    "1080p"
                }
                "WIFI" -> {
                    "720p"
                }
                else -> {
                    "480p"
                }
            }
        };${tType};${
            userDataList[4].let { nc ->
                if (nc.isEmpty()) {
                    "W"
                } else {
                    nc
                }
            }
        }"

        // The built value becomes the VOD_RequestID parameter, followed by fields 6, 9 and 1 as
        // APPNAME, ALBUM_ID and ma.
        cdnStatisticsData = "VOD_RequestID=${cdnStatisticsData}"
        cdnStatisticsData += "&APPNAME=${userDataList[6]}"
        cdnStatisticsData += "&ALBUM_ID=${userDataList[9]}"
        cdnStatisticsData += "&ma=${userDataList[1]}"

        return cdnStatisticsData
    }

    /**
     * Prepares the destination, the DRM license and the URI lists, then hands a ranged GET request
     * to ThinDownloadManager; returns the id from add, or -1 when the task row is gone, no URI
     * survives or the id is already running.
     */
    @Throws(IOException::class, JSONException::class)
    private fun downloadMultipart(info: UpdownInfo): Long {
        MLogger.d("KJS_CHECK >> download >> info : $info")

        var cdnStatisticsEnable = false
        var isIpv6ZCdn = false
        var userData = ""
        // For non-AR content the statistics query is used only when no CDN type is "Z"; a "Z"
        // entry instead sends userData as the User-Agent header further down, and AR content gets
        // neither.
        if (info.contentInfo?.type != "AR") {
            isIpv6ZCdn = info.contentInfo?.ipv6CdnTypeList?.contains("Z") == true

            cdnStatisticsEnable = !isIpv6ZCdn

            // contentInfo must be non-null for non-AR content, since it is dereferenced here.
            userData = getUserAgentHeader(applicationContext,
                info.contentInfo!!.type, info.contentInfo!!.contentId
            )
        }
        var cdnStatisticsData: String
        if (cdnStatisticsEnable && userData.length > 0) {
            cdnStatisticsData = getCdnStatisticData(userData)
            MLogger.d("cdnStatisticData   " + cdnStatisticsData)
        } else cdnStatisticsData = ""


        var fileSrc: File? = null
        // A missing filePath, or one whose file is gone, falls back to the content type's base
        // directory plus fileName; mkdir creates only the last directory level.
        if (info.filePath == null || !File(info.filePath!!).exists()) {
            val downloadBasePath =
                EnvironmentUtil.getDownloadBasePath(
                    applicationContext,
                    info.contentInfo?.type ?: ""
                )
            val fileDestination = "${downloadBasePath}/${info.fileName}"
            val downloadValidDirectory = File(downloadBasePath)
            if (!downloadValidDirectory.exists()) {
                downloadValidDirectory.mkdir()
            }
            fileSrc = File(fileDestination)
        } else {
            fileSrc = File(info.filePath!!)
        }

        // 인증서 디렉터리 생성
        val drmDes = File(EnvironmentUtil.getCertificatePath(this@DownloadManagerService))
        if (!drmDes.exists()) {
            drmDes.mkdir()
        }


        // For storing drm key
        val isHevc = info.contentInfo?.hevcYn == "Y"
        // contentId must be non-null; it names the license file "<contentId>.lic" in the
        // certificate directory.
        val drmKey = info.contentId!!
        MLogger.e("KJS_CHECK >> download >> onPostExecute >> saveDrm drmKey:" + drmKey + " ^ isHevc:" + isHevc)

        val drmKeyFile: File? = File(
            EnvironmentUtil.getCertificatePath(this@DownloadManagerService),
            "${drmKey}.lic"
        )

        MLogger.e("KJS_CHECK >> download >> saveDrm drmKeyFile.exists():" + drmKeyFile!!.exists() + " ^ drmKeyFile.path:" + drmKeyFile!!.path)
        // The license is fetched through CudoPlayer.saveDrm only when the file is absent, so an
        // existing license is reused when resuming; the result is only logged.
        if (!drmKeyFile!!.exists()) {
            val saveDrmResult =
                CudoPlayer(applicationContext).saveDrm(
                    drmKey,
                    drmKeyFile!!.path,
                    isHevc
                )

            MLogger.e("KJS_CHECK >> download >> onPostExecute >> saveDrmResult:" + saveDrmResult + " ^ exist:" + drmKeyFile?.exists() + " ^ path:" + drmKeyFile?.path)
        }

        val uris = mutableListOf<Uri>()
        val subUris = mutableListOf<Uri>()

        // Blank and null server URLs are skipped, and each remaining one yields at most one
        // primary URI and one fallback URI.
        info.serverUrl?.forEachIndexed { index, url ->
            val sUrl = url?.trim() ?: return@forEachIndexed
            if (!sUrl.isEmpty()) {
                // This return leaves downloadMultipart itself with -1 when the task row is gone,
                // because forEachIndexed is inline.
                val taskData = mDatabase?.select(info.taskId) ?: return -1L
                val downloadData = Gson().fromJson(
                    taskData.contentInfo,
                    DownLoadConst.DownloadData::class.java
                )
                // The CDN type is read from the stored row's JSON at the same index as the URL,
                // not from info.contentInfo; a missing list or entry gives null, which counts as
                // not "Z".
                val ipv6CdnType = downloadData.ipv6CdnTypeList?.get(index)?.uppercase(Locale.ROOT)
                MLogger.e("ipv6CdnType : " + ipv6CdnType)
                var url_temp = sUrl
                // Non-"Z" URLs go through setDownLoadIPv6 with the flag true only for type "I";
                // "Z" URLs are used as given.
                if (ipv6CdnType != "Z") {
                    MLogger.d("Set IPv6")
                    url_temp =
                        setDownLoadIPv6(applicationContext, sUrl, ipv6CdnType == "I")

                } else
                    MLogger.d("Don't set IPv6")

                if (cdnStatisticsEnable && cdnStatisticsData.length > 0) {
                    url_temp = url_temp + "?$cdnStatisticsData"
                }

                val uri = Uri.parse(url_temp)
                MLogger.i("uri : $uri")

                // Only http and https URIs are kept; any other scheme is dropped without a log.
                if (uri.scheme != null && (uri.scheme == "http" || uri.scheme == "https")) {
                    uris.add(uri)

                    // A second variant built with the flag forced to true becomes a fallback in
                    // subUris only when it differs from the primary URI; for an "I" entry both
                    // calls pass true, so a fallback appears only if the two results differ.
                    if (ipv6CdnType != "Z") {
                        url_temp = setDownLoadIPv6(applicationContext, sUrl, true)
                        if (cdnStatisticsEnable && cdnStatisticsData.length > 0) {
                            url_temp = url_temp + "?$cdnStatisticsData"
                        }
                        val subUri = Uri.parse(url_temp)
                        if (uri != subUri) {
                            MLogger.i("Add subUri : $subUri")
                            subUris.add(subUri)
                        }
                    }
                }
            }
        }

        MLogger.d("KJS_CHECK >> download >> file path : ${info.filePath}")
        MLogger.d("KJS_CHECK >> download >> uris : $uris")

        // With no usable URI the row is marked CANCEL and, on the main thread, a stop is reported
        // and the queue advances; -1 tells the caller nothing was added.
        if (uris.isEmpty()) {
            MLogger.d("KJS_CHECK >> download >> uris Empty")
            mObservables = mObservables.plus(
                mDatabase?.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_CANCEL)
                    ?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
                        stopBroadcast(info)
                        nextQueue(info.taskId)
                    }
            )

            return -1L
        }

        // The request carries every primary URI and the fallbacks under the task's id, with a JSON
        // content type header.
        val request = DownloadRequest(uris, 0, subUris, info.taskId).apply {
            addCustomHeader(HEADER_KEY_CONTENT_TYPE, HEADER_VALUE_CONTENT_TYPE)
        }
        var rangeHeader: String
        var downloadPriority = DownloadRequest.Priority.LOW

        // An existing destination file turns this into a resume: a 1048576-byte file gives
        // "bytes=1048576-" at IMMEDIATE priority, while a missing file gives "bytes=0-" at LOW.
        if (fileSrc.exists()) {
            rangeHeader = "bytes=${fileSrc.length()}-"
            downloadPriority = DownloadRequest.Priority.IMMEDIATE
        } else {

            rangeHeader = String.format(Locale.getDefault(), "bytes=%s-", 0L)
        }

        // A request already running under this id is not added twice, and the caller receives -1.
        if (ThinDownloadManager.isRunning(info.taskId)) {
            MLogger.e("KJS_CHECK >> download state >> " + ThinDownloadManager.query(info.taskId))
            return -1L
        }

        request.addCustomHeader(HEADER_KEY_RANGE, rangeHeader)
        MLogger.d("KJS_CHECK >> download >> set Range Header : " + rangeHeader)

        // Only content whose CDN types include "Z" sends userData as the User-Agent.
        if (isIpv6ZCdn && userData.length > 0)
            request.addCustomHeader(HEADER_KEY_USER_AGENT, userData)


        // The service is the status listener, and the partial file is kept on failure, which the
        // range header above relies on when the task resumes.
        return ThinDownloadManager.add(request.apply {
            method = "GET"
            downloadId = info.taskId
            contentLength = info.fileSize
            retryPolicy = DefaultRetryPolicy()
            priority = downloadPriority
            // The destination is info.filePath when set, otherwise the last path segment of the
            // request URI, and "" when neither exists.
            destinationPath = info.filePath ?: request.uri?.lastPathSegment ?: ""
            statusListener = this@DownloadManagerService
            // 다운로드 실패시 파일 삭제 안함
            deleteDestinationFileOnFailure = false
        })
    }


    /**
     * Marks info as the current task, resets CURRENT_PROGRESS, writes STARTING without waiting for
     * it, announces the start and returns downloadMultipart's result; callers add info to mQueue
     * themselves so its callbacks can find it.
     */
    private fun start(info: UpdownInfo): Long {
        MLogger.d("KJS_CHECK >> download >> start : info => $info")

        // make current Task
        mCurrentTask = info
        CURRENT_PROGRESS = 0

        mObservables = mObservables.plus(
            mDatabase?.let {
                it.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_STARTING)?.subscribe()
            }
        )
        startBroadcast(info)

        return downloadMultipart(info)
    }

    /**
     * Sends the start action with the task id and parcelled info, then posts the download start
     * notification.
     */
    private fun startBroadcast(info: UpdownInfo) {
        MLogger.d("KJS_CHECK >> download >> startBroadcast : info => $info")

        LocalBroadcastManager
            .getInstance(this@DownloadManagerService)
            .sendBroadcast(Intent().apply {
                action = "com.fensatra.musicshow.android.download.start"
                MLogger.d("KJS_CHECK","info = "+info.fileSize)
                putExtra("com.fensatra.musicshow.android.download::task::id", info.taskId)
                putExtra("com.fensatra.musicshow.android.download::info", info as Parcelable)
            })

        DownloadNotificationManager.notifyDownloadStart(this, info.taskId)
    }

    /**
     * Sends the complete action and posts the completed notification; called only after the
     * database shows COMPLETE.
     */
    fun completeBroadcast(info: UpdownInfo) {
        MLogger.d("KJS_CHECK >> download >> completeBroadcast : info => $info")

        LocalBroadcastManager
            .getInstance(this@DownloadManagerService)
            .sendBroadcast(Intent().apply {
                action = "com.fensatra.musicshow.android.download.complete"
                putExtra("com.fensatra.musicshow.android.download::task::id", info.taskId)
                putExtra("com.fensatra.musicshow.android.download::info", info as Parcelable)
            })
        DownloadNotificationManager.notifyDownloadCompleted(this, info.taskId)
    }

    /**
     * Announces a queued task with the ready action; no notification is posted.
     */
    private fun readyBroadcast(info: UpdownInfo) {
        MLogger.d("KJS_CHECK >> download >> readyBroadcast : info => $info")
        LocalBroadcastManager
            .getInstance(this@DownloadManagerService)
            .sendBroadcast(Intent().apply {
                action = "com.fensatra.musicshow.android.download.ready"
                putExtra("com.fensatra.musicshow.android.download::task::id", info.taskId)
                putExtra("com.fensatra.musicshow.android.download::info", info as Parcelable)
            })
    }

    /**
     * Sends the stop action, clears the progress notification and posts a failure notice with the
     * download failed text.
     */
    fun stopBroadcast(info: UpdownInfo) {
        MLogger.d("KJS_CHECK >> download >> stopBroadcast : info => $info")
        LocalBroadcastManager
            .getInstance(this@DownloadManagerService)
            .sendBroadcast(Intent().apply {
                action = "com.fensatra.musicshow.android.download.stop"
                putExtra("com.fensatra.musicshow.android.download::task::id", info.taskId)
                putExtra("com.fensatra.musicshow.android.download::info", info as Parcelable)
            })

        DownloadNotificationManager.notifyCancelProgress(this, info.taskId)
        DownloadNotificationManager.notifyDownloadFail(
            this,
            info,
            R.string.text_download_failed
        )
    }

    /**
     * Sends the pause action only; callers post any notification or toast themselves.
     */
    fun pauseBroadcast(info: UpdownInfo) {
        MLogger.d("KJS_CHECK >> download >> pauseBroadcast : info => $info")
        LocalBroadcastManager
            .getInstance(this@DownloadManagerService)
            .sendBroadcast(Intent().apply {
                action = "com.fensatra.musicshow.android.download.pause"
                putExtra("com.fensatra.musicshow.android.download::task::id", info.taskId)
                putExtra("com.fensatra.musicshow.android.download::info", info as Parcelable)
            })

    }

    /**
     * Broadcasts a code and message on the app-wide error action and then removes every
     * notification the app has posted.
     */
    private fun errorBroadcast(errorCode: String, message: String) {
        MLogger.d("KJS_CHECK >> download >> errorBroadcast : code => $errorCode, msg: $message")
        LocalBroadcastManager
            .getInstance(this@DownloadManagerService)
            .sendBroadcast(Intent().apply {
                action = "com.fensatra.musicshow.android.app.error"
                putExtra("com.fensatra.musicshow.android.app.error::code", errorCode)
                putExtra("com.fensatra.musicshow.android.app.error::message", message)
            })

        val notificationManagerCompat = NotificationManagerCompat.from(applicationContext)
        notificationManagerCompat.cancelAll()
    }

    /**
     * The info extra is added only when info is non-null; the task id and progress value are
     * always sent.
     */
    private fun progressBroadcast(info: UpdownInfo?, taskId: Long, progress: Int) {
        MLogger.d("KJS_CHECK >> download >> progressBroadcast : info => $info, taskId: $taskId, progress : $progress")
        LocalBroadcastManager
            .getInstance(this@DownloadManagerService)
            .sendBroadcast(Intent().apply {
                action = "com.fensatra.musicshow.android.download.ing"
                putExtra("com.fensatra.musicshow.android.download::task::id", taskId)
                putExtra("com.fensatra.musicshow.android.download::ing", progress)
                if (info != null) putExtra("com.fensatra.musicshow.android.download::info", info as Parcelable)
            })
    }

    /**
     * Sends the cancel action and posts the cancel notification for the task.
     */
    private fun cancelBroadcast(info: UpdownInfo) {
        MLogger.d("KJS_CHECK >> download >> cancelBroadcast : info => $info")
        LocalBroadcastManager
            .getInstance(this@DownloadManagerService)
            .sendBroadcast(Intent().apply {
                action = "com.fensatra.musicshow.android.download.cancel"
                putExtra("com.fensatra.musicshow.android.download::task::id", info.taskId)
                putExtra("com.fensatra.musicshow.android.download::info", info as Parcelable)
            })

        DownloadNotificationManager.notifyCancel(this, info.taskId)
    }
    
    /**
     * Holds the shared download state and the entry points other code uses to send commands to the
     * service.
     */
    companion object {

        /**
         * Header names and the content type value applied to every download request.
         */
        private const val HEADER_KEY_CONTENT_TYPE = "Content-Type"
        private const val HEADER_VALUE_CONTENT_TYPE = "application/json"
        const val HEADER_KEY_RANGE = "Range"
        private const val HEADER_KEY_USER_AGENT = "User-Agent"

        private val TAG = DownloadManagerService::class.java.simpleName

        /**
         * Lives in the companion, so it outlives a service instance; start sets it, and
         * removeQueue, nextQueue and the cancel branch clear it.
         */
        var mCurrentTask: UpdownInfo? = null
        /**
         * Collects every database subscription made by the service and the restart helper until
         * onDestroy disposes them; each addition builds a new list through plus.
         */
        private var mObservables: List<Disposable?> = ArrayList()

        // 현재 다운로드 큐 크기
        var CURRENT_QUEUE_SIZE: Int? = 0

        /**
         * Last progress value from any callback, reset to 0 when a task starts.
         */
        var CURRENT_PROGRESS: Int = 0

        /**
         * Written by the connectivity receiver with the last reported network string.
         */
        private var mBeforeConnectionState: String = "ETC"

        /**
         * Creates the READY database row, stores the destination path and row id on info, and
         * sends the start command; returns the row id, or -1 when there is no network or the
         * insert gives no URI.
         */
        fun start(context: Context, info: UpdownInfo): Long {

            MLogger.d("KJS_CHECK >> download >> start")

            // "ETC" from NetworkUtility is treated as no connection, so nothing is stored or sent.
            if (NetworkUtility.getNetworkInfo(context) == "ETC") {
                MLogger.e("KJS_CHECK >> download >> network not connected")
                return -1L
            }

            val downloadBasePath = EnvironmentUtil.getDownloadBasePath(context, info.contentInfo?.type ?: "")

            val fileDestination =
                downloadBasePath + "/${info.fileName}"

            val fileDir = File(downloadBasePath)

            if (!fileDir.exists()) {
                fileDir.mkdir()
            }

            // The destination is base directory plus fileName; an earlier filePath on info is
            // replaced.
            info.filePath = fileDestination

            MLogger.d("KJS_CHECK >> download >> ready >> cache path ${info.cachePath}")
            MLogger.d("KJS_CHECK >> download >> ready >> dest path ${info.filePath}")

            val contentUri =
                DownloadFileTable.getInstance(context).insertToDatabaseForReady(
                    WHUpdownModel.convertTo(info)
                )
            // The row id comes from the end of the content URI the insert returns.
            val id = contentUri?.let { ContentUris.parseId(it) } ?: -1L

            info.taskId = id
            MLogger.d("KJS_CHECK", "info = "+info.fileSize)
            val intent = Intent(context, DownloadManagerService::class.java).apply {
                action = "com.fensatra.musicshow.android.download.start"
                putExtra("com.fensatra.musicshow.android.download::info", info as Parcelable)
            }

            // The command is sent even when the id is -1.
            context.startService(intent)

            return id
        }
        /**
         * Re-sends every non-complete row as a restart command after setting it to READY, unless
         * there is no network, nothing is pending, some task is running or the first pending row
         * is paused.
         */
        fun restart(context: Context) {
            MLogger.d("KJS_CHECK >> download >> restart")

            if (NetworkUtility.getNetworkInfo(context) == "ETC") {
                MLogger.e("KJS_CHECK >> download >> network not connected")
                return
            }

            // Uses the same filter as onCreate, so a newly created service already holds these
            // tasks in mQueue.
            var infos =
                DownloadFileTable.getInstance(context).selectAll().filterNot { model -> model.status == WHUpdownModel.FILE_STATE_COMPLETE }
                    .map { model -> UpdownInfo.fromModel(model) }
                    .toCollection(ArrayList())

            if (infos.isNullOrEmpty()) {
                MLogger.e("KJS_CHECK >> download >> restart >> list is empty..")
                return
            }

            // Any id still running in ThinDownloadManager blocks the whole restart.
            if (infos.any { info -> ThinDownloadManager.isRunning(info.taskId) }) {
                MLogger.e("KJS_CHECK >> download >> restart >> current downloading..")
                return
            }

            // Only the first pending row's status is checked; if it is paused by the user or the
            // system, nothing restarts.
            val model = DownloadFileTable.getInstance(context).select(infos.first().taskId)
            if (model?.status == WHUpdownModel.FILE_STATE_PAUSE_SYSTEM || model?.status == WHUpdownModel.FILE_STATE_PAUSE_USER) {
                MLogger.e("KJS_CHECK >> download >> restart >> current download paused")
                return
            }

            // The READY updates are subscribed but not awaited before the command is sent.
            infos.forEach {
                mObservables = mObservables.plus(
                    DownloadFileTable.getInstance(context).updateStatusToDatabase(
                        it.taskId,
                        WHUpdownModel.FILE_STATE_READY
                    ).subscribe()
                )
            }

            var intent = Intent(context, DownloadManagerService::class.java).apply {
                action = "com.fensatra.musicshow.android.download.restart"
                putExtra("com.fensatra.musicshow.android.download::infos", infos)
            }

            context.startService(intent)
        }

        /**
         * Sends a pause command for the task, but only when a network connection is reported.
         */
        fun pause(context: Context, info: UpdownInfo) {
            MLogger.d("KJS_CHECK >> download >> pause")

            if (NetworkUtility.getNetworkInfo(context) == "ETC") {
                MLogger.e("KJS_CHECK >> download >> network not connected")
                return
            }

            val intent = Intent(context, DownloadManagerService::class.java).apply {
                action = "com.fensatra.musicshow.android.download.pause"
                putExtra("com.fensatra.musicshow.android.download::info", info as Parcelable)
            }

            context.startService(intent)
        }

        /**
         * Sends a resume command after refreshing doSize from the cache file, but only when a
         * network connection is reported.
         */
        fun resume(context: Context, info: UpdownInfo) {

            MLogger.d("download >> resume")

            if (NetworkUtility.getNetworkInfo(context) == "ETC") {
                MLogger.e("KJS_CHECK >> download >> network not connected")
                return
            }

            MLogger.d("download >> resume >> task id " + info.taskId)
            MLogger.d("download >> resume >> file name " + info.fileName)
            MLogger.d("download >> resume >> file size " + info.fileSize)
            MLogger.d("download >> resume >> do size " + info.doSize)
            MLogger.d("download >> resume >> dest path " + info.filePath)
            MLogger.d("download >> resume >> cache path " + info.cachePath)

            // use the cached file length as the downloaded size
            if (!info.cachePath.isNullOrBlank()) {
                val cacheFile = File(info.cachePath!!)
                // File.length returns 0 for a missing file, so a vanished cache resets doSize to
                // 0.
                info.doSize = cacheFile.length()
            }

            val intent = Intent(context, DownloadManagerService::class.java).apply {
                action = "com.fensatra.musicshow.android.download.resume"
                putExtra("com.fensatra.musicshow.android.download::info", info as Parcelable)
            }

            context.startService(intent)
        }
        /**
         * Sends a cancel command for the id and always returns true, whatever the service later
         * does with it.
         */
        fun cancel(context: Context, taskId: Long): Boolean {
            MLogger.d("download >> cancel >> taskId : $taskId")
            var intent = Intent(context, DownloadManagerService::class.java).apply {
                action = "com.fensatra.musicshow.android.download.cancel"
                putExtra("com.fensatra.musicshow.android.download::task::id", taskId)
            }

            context.startService(intent)

            return true
        }

        /**
         * Sends the whole list in one cancel-all command and always returns true.
         */
        fun cancelAll(context: Context, infos: ArrayList<UpdownInfo>): Boolean {
            MLogger.d("download >> cancelAll >> infos : ${infos.size}")
            var intent = Intent(context, DownloadManagerService::class.java).apply {
                action = "com.fensatra.musicshow.android.download.cancel.all"
                putExtra("com.fensatra.musicshow.android.download::infos", infos)
            }

            context.startService(intent)

            return true
        }

        /**
         * Cancels every row that is READY or STARTING through cancelAll; returns false when there
         * are none.
         */
        fun stopAll(context: Context): Boolean {
            MLogger.d("download >> stopAll")

            var infos = DownloadFileTable.getInstance(context).selectAll()
                .filter { model -> model.status == WHUpdownModel.FILE_STATE_READY || model.status == WHUpdownModel.FILE_STATE_STARTING }
                .map { model -> UpdownInfo.fromModel(model) }
                .toCollection(ArrayList())

            if (infos.isNullOrEmpty()) {
                MLogger.e("KJS_CHECK >> download >> stopAll >> list is empty..")
                return false
            }

            return cancelAll(context, infos)
        }
    }
}
