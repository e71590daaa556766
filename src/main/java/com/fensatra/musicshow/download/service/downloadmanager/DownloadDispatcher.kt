/*
 * Downloads one request's file on an AsyncTask background thread with OkHttp, writes the body to
 * the request's destination path, and reports progress, success or failure through the delivery
 * object. doInBackground walks the primary URI list, then the secondary list if it has entries,
 * and calls executeDownload on each URI until one returns true. executeDownload follows redirects
 * by calling itself, reads the length headers and passes 2xx bodies to transferData, which streams
 * them into the file. Errors are kept in mErrorCode and mErrorMessage and reported from
 * onPostExecute on the main thread unless the request is in the retrying state. A socket error
 * while reading schedules, through a handler, a fresh dispatcher for the same request that asks
 * for the remaining bytes with a Range header.
 */
package com.fensatra.musicshow.download.service.downloadmanager

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import com.dynatrace.android.callback.Callback
import com.fensatra.musicshow.utilities.MLogger
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URLConnection
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/**
 * An AsyncTask can be executed only once, so each retry is a new instance that shares mRequest and
 * mDelivery. Whatever must survive a retry therefore lives in the request and in the file on disk,
 * not in these fields.
 */
internal class DownloadDispatcher(private val mRequest: DownloadRequest,
                           private val mDelivery: DownloadRequestQueue.CallBackDelivery)
    : AsyncTask<Void, Int, Boolean>() {

    private val TAG: String? = this.javaClass.simpleName
    /**
     * Expected total size of the file in bytes, or -1 while unknown. After a ranged response it
     * also counts the bytes already on disk, and the retry Range end is built from it.
     */
    private var mContentLength: Long = 0
    /**
     * Bytes now in the destination file. It starts at the file's length on disk and grows with
     * each written chunk; progress and the retry Range start come from it.
     */
    private var mCurrentBytes: Long = 0
    /**
     * Last error code and message set by any step. onPostExecute passes them to
     * updateDownloadFailed, so a later step's error replaces an earlier one.
     */
    private var mErrorCode = 0
    private var mErrorMessage: String? = null
    /**
     * Redirect hops taken in this task. Nested executeDownload calls share it, and only
     * doInBackground resets it, so the limit counts hops from both redirect branches and from
     * every URI tried.
     */
    private var mRedirectionCount: Int = 0
    /**
     * True once the secondary URI list must not be tried: set when that list is empty, or just
     * before it is walked.
     */
    private var useInternetPrefix = false


    /**
     * Read in onProgressUpdate to drop progress once quit() has run; volatile so a write from any
     * thread is seen there.
     */
    @Volatile var isQuit = false
        private set

    /**
     * Read buffer of 32768 bytes for each read call.
     */
    val BUFFER_SIZE = 4096 * 8
    /**
     * Highest number of redirect hops accepted before error 1005.
     */
    val MAX_REDIRECTS = 5
    /**
     * HTTP statuses with no HttpURLConnection constant: 416 Range Not Satisfiable and 307
     * Temporary Redirect.
     */
    private val HTTP_REQUESTED_RANGE_NOT_SATISFIABLE = 416
    private val HTTP_TEMP_REDIRECT = 307
    /**
     * Cleared when a 2xx response is reached or the download fails. The 303/307 loop runs only
     * while it is true, so it stops after a hop that reached content.
     */
    private var shouldAllowRedirects = true

    /**
     * Handler() binds to the looper of the thread that builds this dispatcher, so the retry
     * runnable runs on that thread and not on the background thread that schedules it. Building on
     * a thread without a looper throws.
     */
    private val mTimeOutHandler = Handler()

    /**
     * Last percentage published. It starts at 0, so a 0% update is never sent, and each later
     * percentage is sent once.
     */
    private var mBeforeProgress: Long = 0

    /**
     * Runs after the retry delay. It resumes only while the request is still retrying, since
     * quit() or a later failure changes the state. Example: 1000 bytes on disk and a total of 4000
     * give "bytes=1000-3999".
     */
    private val mRetryDownloadTask = Runnable {
        if (mRequest.downloadState == ThinDownloadManager.STATUS_RETRYING) {
            val rangeFormat = String.format(Locale.getDefault(), "bytes=%s-%s", mCurrentBytes, mContentLength - 1)
            mRequest.addCustomHeader("Range", rangeFormat)

            MLogger.d("retry range : " + rangeFormat)

            // The new instance starts with zeroed counters and reads mCurrentBytes again from the
            // file length, so the 206 answer is appended after the bytes already saved.
            val mRetriedRequest = DownloadDispatcher(mRequest, mDelivery)

            // THREAD_POOL_EXECUTOR lets the retry run beside other AsyncTasks instead of queueing
            // on the serial default executor.
            mRetriedRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        } else MLogger.d("expire timeout >> " + mRequest.downloadState)
    }

    /**
     * Extra attempts the interceptor makes for a non-2xx response, so one executeDownload call
     * requests a URL at most four times.
     */
    private val MAX_RETRY = 3

    /**
     * Stops this dispatcher from outside. A pending retry is removed, the task is cancelled
     * without interrupting its thread, and failure 1008 is reported at once, since a cancelled
     * AsyncTask gets onCancelled instead of onPostExecute.
     */
    fun quit() {
        isQuit = true
        mTimeOutHandler.removeCallbacks(mRetryDownloadTask)
        this@DownloadDispatcher.cancel(false)

        updateDownloadFailed(1008, "download cancelled")
    }

    /**
     * Returns true only when this URL, or the redirect chain starting at it, ended in a 2xx body
     * written completely to the destination file. On false, mErrorCode and mErrorMessage say why.
     */
    private fun executeDownload(downloadUrl: String): Boolean {

        val request: Request

        val builder = Request.Builder()
                .url(downloadUrl)

        // A header whose value is null is sent with an empty value instead of being dropped; a
        // Range header added by a retry goes out here too.
        for (key in mRequest.customHeaders.keys) {
            var value = mRequest.customHeaders[key]
            if (value == null) value = ""
            builder.addHeader(key, value)
        }

        request = builder.build()

        // OkHttp does not follow redirects here, so the when block below can count hops and
        // resolve Location itself. Only the connect timeout is set; the other timeouts stay at the
        // client defaults.
        val clientBuilder = OkHttpClient().newBuilder()
                .followRedirects(false)
                .connectTimeout(4L, TimeUnit.SECONDS)

        // Logs request and response headers, but not bodies.
        val interceptor =  HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.HEADERS

        clientBuilder.addInterceptor(interceptor)

        // The value built here is the OkHttpClient itself. The lambda is an application
        // interceptor that sends the same request again while the answer is not 2xx: 503, 503, 200
        // returns the 200, and four failures return the fourth. A 302 is not 2xx, so it is also
        // requested four times before the when block sees it.
        val client = Interceptor { chain ->
            val request = chain.request()
            var response = chain.proceed(request)
            for (i in 0 until MAX_RETRY) {
                if (!response.isSuccessful) {
                    MLogger.e("Retry Count:" + (i + 1) + "  Code:" + response.code)
                    // A new request may go out only once the previous response is closed.
                    response.close()
                    response = chain.proceed(request)
                } else {
                    break
                }
            }
            response
        }.let { clientBuilder.addInterceptor(it) }.build()


        // Each redirect hop sets the connecting state again before its blocking call.
        updateDownloadState(ThinDownloadManager.STATUS_CONNECTING)

        var response: Response
        try {
            // execute() blocks this background thread. Any exception, such as a timeout or an
            // unreachable host, ends this URL with error 1002.
            response = client.newCall(request).execute()
        } catch (e: Exception) {
            e.printStackTrace()
            mErrorCode = 1002
            mErrorMessage = "Http Execute Exception : " + e
            return false
        }
        // Only a 2xx body is read (transferData closes it); the status and headers of any other
        // response stay readable once it is closed.
        if (!response.isSuccessful) response.close()
        // Where a redirect leads: its Location, relative or absolute, or else this same URL.
        val location = response.header("Location")?.let { response.request.url.resolve(it)?.toString() } ?: downloadUrl

        when (response.code) {
            // Once content is reached, 303/307 loops further up the call chain stop as well.
            HttpURLConnection.HTTP_PARTIAL, HttpURLConnection.HTTP_OK -> {
                shouldAllowRedirects = false
                MLogger.d("Response Code : " + response.code)
                // A body is written only when its length is known or it is chunked.
                if (readResponseHeaders(response) == 1) {
                    val transferData = transferData(response)
                    MLogger.d("transfer " + transferData)
                    return transferData
                } else {
                    mErrorCode = 1006
                    mErrorMessage = "Transfer-Encoding not found as well as can't know size of download, giving up"
                    MLogger.d("Download Size Unknown Error")
                    return false
                }
            }

            // The Location, relative or absolute, is fetched and its outcome returned. Each hop
            // advances the counter shared with the 303/307 branch.
            HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP -> {
                MLogger.d("Redirect for downloaded Id " + mRequest.downloadId)

                // Pre-increment means hops 1 to 5 proceed and the sixth 301/302 hop fails.
                if (++mRedirectionCount > MAX_REDIRECTS) {
                    mErrorCode = 1005
                    mErrorMessage = "Too many redirects, giving up"
                    MLogger.d("Too many Redirects")
                    return false
                }

                // The hop's result is returned as it is, and its error fields stay set.
                return executeDownload(location)
            }

            HttpURLConnection.HTTP_SEE_OTHER, HTTP_TEMP_REDIRECT -> {

                // Post-increment compares the old count. From 0, the first hop runs with count 1.
                // After it succeeds the flag is false, yet the next check still adds one, so count
                // 2 ends the loop. If the count is already 5, 5 < 5 fails, the count becomes 6,
                // and the check below reports too many redirects.
                while (mRedirectionCount++ < MAX_REDIRECTS && shouldAllowRedirects) {
                    MLogger.d("Redirect for downloaded Id " + mRequest.downloadId)
                    // A failed hop fails the download, with the error that hop set.
                    if (executeDownload(location)) continue else return false
                }

                // A count past the limit can only come from the loop check failing on the count
                // itself.
                if (mRedirectionCount > MAX_REDIRECTS) {
                    mErrorCode = 1005
                    mErrorMessage = "Too many redirects, giving up"
                    MLogger.d("Too many Redirects")
                    return false
                }
                return true
            }

            // For 416, 503 and 500 the HTTP status itself becomes the error code, with the
            // server's reason phrase as the message.
            HTTP_REQUESTED_RANGE_NOT_SATISFIABLE -> {
                mErrorCode = HTTP_REQUESTED_RANGE_NOT_SATISFIABLE
                mErrorMessage = response.message
                MLogger.d("HTTP_REQUESTED_RANGE_NOT_SATISFIABLE")
                return false
            }

            HttpURLConnection.HTTP_UNAVAILABLE -> {
                mErrorCode = HttpURLConnection.HTTP_UNAVAILABLE
                mErrorMessage = response.message
                MLogger.d("HTTP_UNAVAILABLE")
                return false
            }

            HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                mErrorCode = HttpURLConnection.HTTP_INTERNAL_ERROR
                mErrorMessage = response.message
                MLogger.d("HTTP_INTERNAL_ERROR")
                return false
            }

            else -> {
                // Every other status, 4xx included, reports 1002, the same code as a call that
                // threw.
                mErrorCode = 1002
                mErrorMessage = "Unhandled HTTP response:" + response.code + " message:" + response.message
                MLogger.d("Unhandled HTTP response:" + response.code + " message:" + response.message)
                return false
            }
        }
    }

    /**
     * Reads from an HttpURLConnection through the imported Callback wrapper and always appends to
     * the destination file. Otherwise it follows the same steps, error codes and closing order as
     * the Response variant.
     */
    private fun transferData(conn: HttpURLConnection): Boolean {
        var `in`: InputStream? = null
        var out: OutputStream? = null
        var output: FileOutputStream? = null
        var fd: FileDescriptor? = null
        try {
            // If the stream cannot be opened, in stays null and the failure is reported below as
            // 1001.
            `in` = Callback.getInputStream(conn)
        } catch (e: IOException) {
            `in` = null
            e.printStackTrace()

        }

        var result = false
        try {
            val destinationFile = File(mRequest.destinationPath)

            MLogger.d("destinationFile >> " + destinationFile.path)

            // true while the destination file exists or could be created
            var state = true

            if (!destinationFile.exists()) {
                try {
                    state = destinationFile.createNewFile()
                    if (!state) {
                        mErrorCode = 1001
                        mErrorMessage = "Error in creating destination file"
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    state = false
                    mErrorCode = 1001
                    mErrorMessage = "Error in creating destination file"
                }

            }

            if (state) {
                output = null

                try {
                    // Append mode is fixed here, whatever the status code.
                    output = FileOutputStream(destinationFile, true)
                    fd = output.fd

                } catch (e: IOException) {
                    e.printStackTrace()
                }

                out = output

                result = if (`in` == null) {
                    mErrorCode = 1001
                    mErrorMessage = "Error in creating input stream"
                    false
                } else if (out == null) {
                    mErrorCode = 1001
                    mErrorMessage = "Error in writing download contents to the destination file"
                    false
                } else {
                    transferData(`in`, out, destinationFile)
                }
            }

        } finally {
            // Closing and syncing run even after an exception, and any failure here turns a true
            // result false.
            try {
                `in`?.close()
            } catch (e: IOException) {
                e.printStackTrace()
                mErrorCode = 1001
                mErrorMessage = "Error in writing download contents to the destination file"
                result = false
            }

            try {
                out?.flush()
                if (fd != null) fd.sync()

            } catch (e: IOException) {
                e.printStackTrace()
                mErrorCode = 1001
                mErrorMessage = "Error in writing download contents to the destination file"
                result = false
            } finally {
                try {
                    out?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                    mErrorCode = 1001
                    mErrorMessage = "Error in writing download contents to the destination file"
                    result = false
                }

            }

        }

        return result
    }

    /**
     * Streams a 2xx body to the destination path and creates the file first if it is missing.
     * Returns true only when every byte was written and the streams were flushed, synced and
     * closed without error.
     */
    private fun transferData(response: Response): Boolean {
        var `in`: InputStream? = null
        var out: OutputStream? = null
        var output: FileOutputStream? = null
        var fd: FileDescriptor? = null
        try {
            // The body may be null, which leaves in null so the error is set below.
            `in` = response.body?.byteStream()
        } catch (e: IOException) {
            `in` = null
            e.printStackTrace()

        }

        var result = false
        try {
            val destinationFile = File(mRequest.destinationPath)

            MLogger.d("destinationFile >> " + destinationFile.path)

            // true while the destination file exists or could be created
            var state = true

            // createNewFile returns false if the file appeared in the meantime, and that still
            // counts as failure here.
            if (!destinationFile.exists()) {
                try {
                    state = destinationFile.createNewFile()
                    if (!state) {
                        MLogger.d("File Create Error")
                        mErrorCode = 1001
                        mErrorMessage = "Error in creating destination file"
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    state = false
                    MLogger.d("File Create IO Exception Error")
                    mErrorCode = 1001
                    mErrorMessage = "Error in creating destination file"
                }

            }

            if (state) {
                output = null

                try {
                    // Append mode keeps the partial file, so a ranged (206) answer continues it
                    // instead of overwriting it. A whole (200) body replaces it.
                    output = FileOutputStream(destinationFile, response.code == HttpURLConnection.HTTP_PARTIAL)
                    // The descriptor is kept so the finally block can force written data to disk
                    // with sync().
                    fd = output.fd

                } catch (e: IOException) {
                    e.printStackTrace()
                }

                out = output

                // Checked in this order, so a missing body is reported before an output file that
                // did not open.
                result = if (`in` == null) {
                    MLogger.d("Input Stream is null Error")
                    mErrorCode = 1001
                    mErrorMessage = "Error in creating input stream"
                    false
                } else if (out == null) {
                    MLogger.d("Output Stream is null Error")
                    mErrorCode = 1001
                    mErrorMessage = "Error in writing download contents to the destination file"
                    false
                } else {
                    val trsData = transferData(`in`, out, destinationFile)
                    MLogger.d("transferData : " + trsData)
                    trsData
                }
            }

        } finally {
            // Input closes first. The output is then flushed and synced, and it is closed in a
            // nested finally so it closes even if sync fails. Each failure sets 1001 and makes the
            // result false.
            try {
                `in`?.close()
            } catch (e: IOException) {
                e.printStackTrace()
                MLogger.d("Input Stream close IOException Error")
                mErrorCode = 1001
                mErrorMessage = "Error in writing download contents to the destination file"
                result = false
            }

            try {
                out?.flush()
                if (fd != null) fd.sync()

            } catch (e: IOException) {
                e.printStackTrace()
                MLogger.d("Output Stream flush IOException Error")
                mErrorCode = 1001
                mErrorMessage = "Error in writing download contents to the destination file"
                result = false
            } finally {
                try {
                    out?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                    MLogger.d("Output Stream close IOException Error")
                    mErrorCode = 1001
                    mErrorMessage = "Error in writing download contents to the destination file"
                    result = false
                }

            }

        }

        return result
    }

    /**
     * Copies in to out chunk by chunk until end of stream, cancellation, a read error or a write
     * error. Only end of stream returns true.
     */
    private fun transferData(`in`: InputStream, out: OutputStream, destFile: File): Boolean {
        val data = ByteArray(BUFFER_SIZE)
        var bytesRead: Int

        // The length on disk is 0 after a 200 opened the file to overwrite it, or the bytes
        // already saved after a 206 opened it to append.
        mCurrentBytes = destFile.length()
        mRequest.downloadState = ThinDownloadManager.STATUS_RUNNING

        if (mCurrentBytes >= 0) {
            // A 206 Content-Length counts only the remaining bytes, so the saved length is added
            // to get the full size: 1000 saved plus 3000 sent gives 4000.
            mContentLength += mCurrentBytes
        }
        val fileName = if (destFile.name.contains(".")) destFile.name.substring(0, destFile.name.indexOf(".")) else destFile.name

        MLogger.d("Content Length: " + mContentLength + " for download Id " + mRequest.downloadId)

        while (true) {
            // Checked before every read, so cancelling the request stops the copy within one
            // chunk; it is reported as 1008 and the request is finished.
            if (mRequest.isCancelled()) {
                MLogger.d("Stopping the download as download Request is cancelled for Downloaded Id " + mRequest.downloadId)
                if (mRequest.isCancelled()) {
                    mRequest.finish()
                    mErrorCode = 1008
                    mErrorMessage = "download cancelled"
                } else {
                    mErrorCode = 1010
                    mErrorMessage = "download paused"
                }
                MLogger.d("Download Cancelled")
                return false
            } else

                bytesRead = readFromResponse(data, `in`)

            // The percentage uses the bytes written before this read, so it lags by one chunk.
            // Division truncates: 2000 of 4000 gives 50, and 3999 of 4000 gives 99. The pass that
            // reads end of stream sees all 4000 bytes and gives 100.
            if (mContentLength != -1L &&
                    mContentLength > 0) {
                var progress = (mCurrentBytes * 100 / mContentLength).toInt()

                // publishProgress delivers to onProgressUpdate on the main thread, and only a
                // changed percentage is sent.
                if (mBeforeProgress != progress.toLong()) {
                    mBeforeProgress = progress.toLong()
                    publishProgress(progress)
                }

            }

            when (bytesRead) {
                // MIN_VALUE is readFromResponse's read-failure marker, and that method has already
                // set the error fields.
                Int.MIN_VALUE -> {
                    MLogger.d("Bytes Read is MIN VALUE")
                    return false
                }
                -1 -> {
                    return true
                }
                else -> {
                    // If the file was deleted during the download, the download fails instead of
                    // writing through the still-open stream.
                    if (!destFile.exists()) {
                        mErrorCode = 1001
                        mErrorMessage = "Failed writing file"
                        MLogger.d("File is not Exists")
                        return false
                    }

                    // mCurrentBytes grows only after a successful write.
                    if (writeDataToDestination(data, bytesRead, out)) {
                        mCurrentBytes += bytesRead.toLong()
                    } else {
                        mRequest.finish()
                        mErrorCode = 1001
                        mErrorMessage = "Failed writing file"
                        MLogger.d("Write Data To Destination Error")
                        return false
                    }
                }
            }
        }

    }

    /**
     * Returns the count from read(), -1 at end of stream, or Int.MIN_VALUE after any exception.
     */
    private fun readFromResponse(data: ByteArray, entityStream: InputStream): Int {
        try {
            return entityStream.read(data)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            MLogger.e("readFromResponse error! :: $e")
            // A body cut short ("unexpected end of stream" from OkHttp) is a read failure too.
            mErrorCode = 1004
            mErrorMessage = "connection stream read failed"
            // Only socket errors schedule a retry. The method still returns MIN_VALUE, so this
            // task ends with false, and onPostExecute stays silent while the state is 128 (a retry
            // is scheduled).
            if (e is SocketTimeoutException || e is SocketException) {
                MLogger.d("readFromResponse excetpion e :: $e")
                attemptRetryOnTimeOutException()
            }
        }

        return Integer.MIN_VALUE
    }

    /**
     * Writes the first bytesRead bytes of data. On failure it sets 1001 and returns false; the
     * message tells an IOException apart from any other exception.
     */
    private fun writeDataToDestination(data: ByteArray, bytesRead: Int, out: OutputStream): Boolean {
        var success = false
        try {
            out.write(data, 0, bytesRead)
            success = true
        } catch (e: IOException) {
            mErrorCode = 1001
            mErrorMessage = "IOException when writing download contents to the destination file"

        } catch (e: Exception) {
            mErrorCode = 1001
            mErrorMessage = "Exception when writing download contents to the destination file"

        }

        return success
    }

    /**
     * Sets mContentLength and returns 1 when the download can go on, or -1 when neither a length
     * nor chunked encoding is known. Without Transfer-Encoding it uses Content-Length, where
     * missing or malformed gives -1; with it, it uses the request's own contentLength. Example:
     * chunked with a request length of -1 returns 1, while "gzip" with -1 returns -1.
     */
    private fun readResponseHeaders(response: Response): Int {
        val transferEncoding = response.header("Transfer-Encoding")
        mContentLength = -1L

        mContentLength = if (transferEncoding == null) {
            getHeaderFieldLong(response, "Content-Length", -1)
        } else {
            MLogger.d("Ignoring Content-Length since Transfer-Encoding is also defined for Downloaded Id " +
                    mRequest.downloadId)
            mRequest.contentLength
        }

        return if (mContentLength == -1L &&
                (transferEncoding == null || !transferEncoding.equals("chunked", ignoreCase = true))) {
            -1
        } else {
            1
        }

    }

    /**
     * Applies the same length rule to an HttpURLConnection's headers.
     */
    private fun readResponseHeaders(conn: HttpURLConnection): Int {
        val transferEncoding = conn.getHeaderField("Transfer-Encoding")
        mContentLength = -1L

        mContentLength = if (transferEncoding == null) {
            getHeaderFieldLong(conn, "Content-Length", -1)
        } else {
            MLogger.d("Ignoring Content-Length since Transfer-Encoding is also defined for Downloaded Id " + mRequest.downloadId)
            mRequest.contentLength
        }

        return if (mContentLength == -1L &&
                (transferEncoding == null || !transferEncoding.equals("chunked", ignoreCase = true))) {
            -1
        } else {
            1
        }

    }

    /**
     * getHeaderField returns null for a missing header, and parseLong(null) throws
     * NumberFormatException, so missing and malformed both give defaultValue.
     */
    fun getHeaderFieldLong(conn: URLConnection, field: String, defaultValue: Long): Long {
        return try {
            java.lang.Long.parseLong(conn.getHeaderField(field))
        } catch (e: NumberFormatException) {
            defaultValue
        }

    }

    /**
     * A missing header gives defaultValue through the elvis operator, and a malformed one through
     * the catch.
     */
    fun getHeaderFieldLong(response : Response, field: String, defaultValue: Long): Long {
        return try {
            response.header(field)?.toLong() ?: defaultValue
        } catch (e: NumberFormatException) {
            defaultValue
        }

    }

    /**
     * Marks the request as retrying before asking the policy, so this task's onPostExecute stays
     * silent; retry() throws RetryError when the policy allows no more attempts. The delay is the
     * policy's current timeout in milliseconds, or 2000 without a policy.
     */
    private fun attemptRetryOnTimeOutException() {
        MLogger.d("call attemptRetryOnTimeOutException")
        val retryPolicy = mRequest.retryPolicy

        try {
            updateDownloadState(ThinDownloadManager.STATUS_RETRYING)
            retryPolicy?.retry()

            MLogger.d("schedule download task >> " + retryPolicy?.currentTimeout)

            // The runnable fires on the handler's thread after the delay, by which time this task
            // has usually returned false.
            mTimeOutHandler.postDelayed(mRetryDownloadTask, retryPolicy?.currentTimeout?.toLong() ?: 2000)
        } catch (e: RetryError) {
            MLogger.d("download failed")

            // The state was already set to 128 before retry() threw. Setting it to 32 leaves the
            // failure to onPostExecute, which reports it once when this task ends.
            mErrorCode = 1009
            mErrorMessage = "Connection time out after maximum retires attempted"

            updateDownloadState(ThinDownloadManager.STATUS_FAILED)
        }

    }

    /**
     * Deletes the partial file and ignores a failed delete.
     */
    private fun cleanupDestination() {
        MLogger.d("cleanupDestination() deleting " + mRequest.destinationPath)

        val destinationFile = File(mRequest.destinationPath)

        if (destinationFile.exists()) {
            destinationFile.delete()
        }

    }

    fun updateDownloadState(state: Int) {
        mRequest.downloadState = state
    }

    /**
     * The completion is posted before the state becomes successful, and then the request is
     * finished.
     */
    fun updateDownloadComplete() {
        mDelivery.postDownloadComplete(mRequest)
        mRequest.downloadState = ThinDownloadManager.STATUS_SUCCESSFUL
        mRequest.finish()
    }

    /**
     * Reports a failure: it stops redirect loops, marks the request failed, deletes the partial
     * file when the request asks for that, posts the error with a null message as empty, and
     * finishes the request except for code 1010.
     */
    fun updateDownloadFailed(errorCode: Int, errorMsg: String?) {
        shouldAllowRedirects = false
        mRequest.downloadState = ThinDownloadManager.STATUS_FAILED

        if (mRequest.deleteDestinationFileOnFailure) {
            cleanupDestination()
        }

        mDelivery.postDownloadFailed(mRequest, errorCode, errorMsg ?: "")

        if (errorCode != 1010) {
            mRequest.finish()
        }
    }

    /**
     * Passes the total length, the bytes done and the percentage to the delivery object.
     */
    fun updateDownloadProgress(progress: Int, downloadedBytes: Long) {
        mDelivery.postProgressUpdate(mRequest, mContentLength, downloadedBytes, progress)
    }

    /**
     * Runs on the main thread. While the request is retrying, a scheduled dispatcher owns it, so
     * this task reports nothing.
     */
    override fun onPostExecute(result: Boolean) {
        if (result) {
            if (mRequest.downloadState != ThinDownloadManager.STATUS_RETRYING)
                updateDownloadComplete()
        } else {
            if (mRequest.downloadState != ThinDownloadManager.STATUS_RETRYING) {
                val handler = Handler(Looper.getMainLooper())
                // The failure is posted one second later on the main looper, using the error
                // fields as they are when the callback runs.
                handler.postDelayed({ updateDownloadFailed(mErrorCode, mErrorMessage) }, 1000)
            }
        }
    }

    /**
     * values[0] holds the percentage, and null counts as 0. mCurrentBytes is read when the update
     * is delivered, so the bytes sent may be ahead of the percentage.
     */
    override fun onProgressUpdate(vararg values: Int?) {
        val progress = values[0] ?: 0

        if (!this@DownloadDispatcher.isQuit) updateDownloadProgress(progress, mCurrentBytes)
    }

    /**
     * Tries each primary URI in order, records its index in mUriIndex, and returns on the first
     * success. The secondary list is tried only when it is not empty, with mUriIndex counting from
     * 0 again. Fields such as mRedirectionCount carry over between URIs.
     */
    override fun doInBackground(vararg voids: Void?): Boolean {

        mRedirectionCount = 0
        MLogger.d("download initiated for ${mRequest.downloadId}")

        // With no secondary URIs, a failed primary list returns false at once.
        if(mRequest.mUrisSub.isEmpty()){
            useInternetPrefix = true
        }

        for (key in mRequest.customHeaders.keys) {
            MLogger.d("Header $key : ${mRequest.customHeaders[key]}")
        }
        updateDownloadState(ThinDownloadManager.STATUS_STARTED)

        for ((i,uri) in mRequest.mUris.withIndex()){
            MLogger.e("Default url check index:$i")
            mRequest.mUriIndex = i
            if(executeDownload(uri.toString())) {
                MLogger.d("Default Uri is Download $uri")
                return true
            }
        }

        // The error fields now hold the failure of the last primary URI tried, which onPostExecute
        // reports if no secondary URI succeeds.
        MLogger.e("default url fail! : ${mRequest.uri.toString()}")
        if(useInternetPrefix) return false
        else useInternetPrefix = true

        MLogger.e("mUris : ${mRequest.mUris.toString()}")
        for ((i,uri) in mRequest.mUrisSub.withIndex()){
            MLogger.e("sub url check index:$i")
            mRequest.mUriIndex = i
            if(executeDownload(uri.toString())) {
                MLogger.d("sub Uri is Download $uri")
                return true
            }
        }

        MLogger.e("sub url fail! all")
        return false

    }
}
