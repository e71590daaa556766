package com.fensatra.musicshow.download.service.downloadmanager

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper

/**
 * The requests under way, each run by its own DownloadDispatcher. Added off the main thread, an
 * IMMEDIATE request starts ahead of the others waiting.
 */
class DownloadRequestQueue {

    /** Hands the dispatcher's news to the request's listener on the main thread. */
    class CallBackDelivery(private val handler: Handler = Handler(Looper.getMainLooper())) {
        fun postDownloadComplete(request: DownloadRequest) {
            handler.post { request.statusListener?.onDownloadComplete(request) }
        }

        fun postDownloadFailed(request: DownloadRequest, errorCode: Int, errorMsg: String) {
            handler.post { request.statusListener?.onDownloadFailed(request, errorCode, errorMsg) }
        }

        fun postProgressUpdate(request: DownloadRequest, totalBytes: Long, downloadedBytes: Long, progress: Int) {
            handler.post { request.statusListener?.onProgress(request, totalBytes, downloadedBytes, progress) }
        }
    }

    private val delivery = CallBackDelivery()
    private val requests = LinkedHashMap<Long, DownloadRequest>()
    private val dispatchers = HashMap<Long, DownloadDispatcher>()

    /** Starts the request; its dispatcher is made on the main thread, where the dispatcher's handler lives. */
    @Synchronized
    fun add(request: DownloadRequest): Long {
        request.downloadState = ThinDownloadManager.STATUS_PENDING
        requests[request.downloadId] = request
        val start = Runnable {
            if (request.isCancelled()) return@Runnable
            val dispatcher = DownloadDispatcher(request, delivery)
            synchronized(this) { dispatchers[request.downloadId] = dispatcher }
            dispatcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
        val main = Handler(Looper.getMainLooper())
        when {
            Looper.myLooper() == Looper.getMainLooper() -> start.run()
            request.priority == DownloadRequest.Priority.IMMEDIATE -> main.postAtFrontOfQueue(start)
            else -> main.post(start)
        }
        return request.downloadId
    }

    @Synchronized
    fun query(downloadId: Long): Int = requests[downloadId]?.downloadState ?: ThinDownloadManager.STATUS_NOT_FOUND

    /** Cancels the download; the dispatcher reports it failed with "download cancelled". 1 if found, else 0. */
    fun cancel(downloadId: Long): Int {
        val request = synchronized(this) { requests[downloadId] } ?: return 0
        request.cancel()
        val dispatcher = synchronized(this) { dispatchers[downloadId] }
        if (dispatcher != null) dispatcher.quit() else request.finish()
        return 1
    }

    fun cancelAll() {
        synchronized(this) { requests.keys.toList() }.forEach { cancel(it) }
    }

    @Synchronized
    fun finish(request: DownloadRequest) {
        if (requests[request.downloadId] === request) {
            requests.remove(request.downloadId)
            dispatchers.remove(request.downloadId)
        }
    }
}
