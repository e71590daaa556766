package com.fensatra.musicshow.download.service.downloadmanager

/**
 * Told, on the main thread, how a DownloadRequest ends and how far it has got.
 */
interface DownloadStatusListenerV1 {
    fun onDownloadComplete(downloadRequest: DownloadRequest)
    fun onDownloadFailed(downloadRequest: DownloadRequest, errorCode: Int, errorMessage: String)
    fun onProgress(downloadRequest: DownloadRequest, totalBytes: Long, downloadedBytes: Long, progress: Int)
}
