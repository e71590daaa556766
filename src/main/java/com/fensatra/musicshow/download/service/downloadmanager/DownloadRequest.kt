package com.fensatra.musicshow.download.service.downloadmanager

import android.net.Uri

/**
 * One file to download: the URIs to try in order (mUris, then mUrisSub), where to write it, the
 * headers to send and who is told how it goes. downloadState holds the ThinDownloadManager status.
 */
class DownloadRequest(
    val mUris: List<Uri>,
    var mUriIndex: Int,
    val mUrisSub: List<Uri>,
    var downloadId: Long
) {
    enum class Priority { LOW, NORMAL, HIGH, IMMEDIATE }

    var method = "GET"
    var contentLength: Long = 0
    var retryPolicy: RetryPolicy? = null
    var priority = Priority.NORMAL
    var destinationPath = ""
    var statusListener: DownloadStatusListenerV1? = null
    var deleteDestinationFileOnFailure = true

    @Volatile
    var downloadState = ThinDownloadManager.STATUS_PENDING

    /** Headers sent with the request; adding a header again replaces its value. */
    val customHeaders = HashMap<String, String?>()

    @Volatile
    private var cancelled = false

    /** The URI being tried. */
    val uri: Uri?
        get() = (if (mUriIndex < mUris.size) mUris else mUrisSub).getOrNull(mUriIndex) ?: mUris.firstOrNull()

    fun addCustomHeader(key: String, value: String?): DownloadRequest {
        customHeaders[key] = value
        return this
    }

    fun isCancelled() = cancelled

    fun cancel() {
        cancelled = true
    }

    /** The request is done with: the queue lets it go. */
    fun finish() {
        ThinDownloadManager.queue.finish(this)
    }
}
