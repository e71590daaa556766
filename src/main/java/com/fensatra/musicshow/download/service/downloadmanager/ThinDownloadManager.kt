/*
 * Single shared front for downloads: every call delegates to one DownloadRequestQueue, and the
 * status codes describe where a request stands.
 */
package com.fensatra.musicshow.download.service.downloadmanager

/**
 * The app's download manager: adds, queries and cancels downloads by id.
 */
object ThinDownloadManager {
    /**
     * The status values are distinct bits from 1 to 128.
     */
    const val STATUS_PENDING = 1
    const val STATUS_STARTED = 2
    const val STATUS_CONNECTING = 4
    const val STATUS_RUNNING = 8
    const val STATUS_SUCCESSFUL = 16
    const val STATUS_FAILED = 32
    const val STATUS_NOT_FOUND = 64
    const val STATUS_RETRYING = 128

    /**
     * Internal so that DownloadRequest.finish can release a request from this same queue.
     */
    internal val queue = DownloadRequestQueue()

    @JvmStatic
    fun add(request: DownloadRequest): Long = queue.add(request)

    @JvmStatic
    fun query(downloadId: Long): Int = queue.query(downloadId)

    @JvmStatic
    fun isRunning(downloadId: Long): Boolean = when (query(downloadId)) {
        // An id unknown to the queue yields STATUS_NOT_FOUND (64), so the result is false, as it
        // is for SUCCESSFUL and FAILED.
        STATUS_PENDING, STATUS_STARTED, STATUS_CONNECTING, STATUS_RUNNING, STATUS_RETRYING -> true
        else -> false
    }

    @JvmStatic
    fun cancel(downloadId: Long): Int = queue.cancel(downloadId)

    @JvmStatic
    fun cancelAll() = queue.cancelAll()
}
