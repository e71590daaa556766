/*
 * Keeps download records in a table reached through a content provider and maps WHUpdownModel
 * fields to its columns. Every read and write goes through mContext.contentResolver: single rows
 * are addressed by appending idx to DownloadContentProvider.CONTENT_URI, and content-id lookups
 * use query parameters on CONTENT_URI_CONTENT_ID. update writes only the fields that pass its
 * guards, so the helper methods fill a new model with idx plus the one or two fields they change.
 * The Observable wrappers defer each call until subscription, run it on the io scheduler and turn
 * any error into -1. A single shared instance comes from getInstance.
 */
package com.fensatra.musicshow.download.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.fensatra.musicshow.download.database.base.UpdownBaseTable
import com.fensatra.musicshow.download.database.model.WHUpdownModel
import com.fensatra.musicshow.download.database.provider.DownloadContentProvider
import com.fensatra.musicshow.download.managers.AppPreferences
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.joda.time.DateTime

class DownloadFileTable(private val mContext: Context) :
    UpdownBaseTable(mContext) {

    /**
     * These two checks go to the base class's readableDatabase directly rather than through the
     * content provider used by every other method.
     */
    override fun isOpen(): Boolean = readableDatabase.isOpen
    override fun isLocked(): Boolean = readableDatabase.isDbLockedByCurrentThread

    /**
     * Counts rows whose status equals the argument by taking the cursor's row count. A null cursor
     * yields 0, and use closes the cursor after counting.
     */
    override fun size(status: Int): Int {
        val cursor: Cursor? = mContext.contentResolver.query(
            DownloadContentProvider.CONTENT_URI,
            DEFAULT_SELECT_CARDINATE,
            "status = ?",
            arrayOf(status.toString()),
            null
        )
        return if (cursor == null) {
            0
        } else cursor.use { it.count }
    }

    /**
     * Addresses the row by putting the id in the URI path, for example CONTENT_URI/42, and passes
     * no selection. The result is the number of rows the provider reports deleted.
     */
    override fun delete(id: Long): Int {
        return mContext.contentResolver.delete(
            DownloadContentProvider.CONTENT_URI.buildUpon().appendPath(id.toString()).build(), null,
            null
        )
    }

    /**
     * Unlike delete, this keeps the base URI and puts the id into the selection text, so id 42
     * becomes "idx = 42". Because id is a Long, the text holds only digits and an optional minus
     * sign.
     */
    override fun deleteWithId(id: Long): Int {
        val selection =
            "idx = $id"
        return mContext.contentResolver.delete(
            DownloadContentProvider.CONTENT_URI.buildUpon().build(), selection,
            null
        )
    }

    override fun deleteAll(): Int {
        return mContext.contentResolver.delete(DownloadContentProvider.CONTENT_URI, null, null)
    }

    /**
     * Removes every row with the given status in one call and returns how many went.
     */
    override fun deleteWithStatus(status: Int): Int {
        val selection = "status = $status"
        return mContext.contentResolver.delete(DownloadContentProvider.CONTENT_URI, selection, null)
    }

    /**
     * Partial update: each column is added only when its guard passes. Text fields need at least
     * one character. fileSize and doSize are written from 0 upward, so 0 can be stored.
     * fileManagementNumber and status need to be above 0, so a 0 can never be written through this
     * method. With idx 7 and status 3 set, and every other field empty text or below its
     * threshold, only status is sent, to CONTENT_URI/7.
     */
    override fun update(model: WHUpdownModel): Int {
        // idx becomes text because it is used as the URI path segment that picks the row.
        val id = model.idx.toString()
        val values = ContentValues()
        val userId = model.userId
        val fileName = model.fileName
        val fileSize = model.fileSize
        val doSize = model.doSize
        val callType = model.callType
        val fileManagementNumber = model.fileNumber
        val fileOwnerId = model.fileOwnerId
        val filePath = model.filePath
        val serverPath = model.serverPath
        val cachePath = model.cachePath
        val status = model.status
        val contentId = model.contentId
        val contentInfo = model.contentInfo
        // Only fields that hold a value (non-empty text, set numbers) are written
        if (userId.length > 0) {
            values.put("userId", model.userId)
        }
        if (fileName.length > 0) {
            values.put("fileName", fileName)
        }
        if (fileSize > -1) {
            values.put("fileSize", fileSize)
        }
        if (doSize > -1) {
            values.put("doSize", doSize)
        }
        if (callType.length > 0) {
            values.put("callType", callType)
        }
        if (fileManagementNumber > 0) {
            values.put("fileManagementNumber", fileManagementNumber)
        }
        if (fileOwnerId.length > 0) {
            values.put("fileOwnerId", fileOwnerId)
        }
        if (filePath.length > 0) {
            values.put("filePath", filePath)
        }
        if (serverPath.length > 0) {
            values.put("serverPath", serverPath)
        }
        if (cachePath.length > 0) {
            values.put("cachePath", cachePath)
        }
        if (status > 0) {
            values.put("status", status)
        }
        if (contentId.length > 0) {
            values.put("contentId", contentId)
        }
        if (contentInfo.length > 0) {
            values.put("contentInfo", contentInfo)
        }
        return mContext.contentResolver.update(
            DownloadContentProvider.CONTENT_URI.buildUpon().appendPath(id).build(), values, null,
            null
        )
    }

    /**
     * Moves every row from one status to another in a single statement. The old status is passed
     * as a bound argument, so fromStatus 2 matches "status = '2'". Returns the number of rows
     * changed.
     */
    override fun updateWithStatus(fromStatus: Int, toStatus: Int): Int {
        val whereClause = "status = ?"
        val whereArgs = arrayOf(fromStatus.toString())
        val values = ContentValues()
        values.put("status", toStatus)
        return mContext.contentResolver.update(
            DownloadContentProvider.CONTENT_URI, values, whereClause,
            whereArgs
        )
    }

    /**
     * Writes the fields unconditionally, including empty strings and negative numbers. doSize and
     * cachePath are not included. createdAt is stamped with the current time in epoch
     * milliseconds. Returns the URI the provider gives for the new row, or null.
     */
    override fun insert(model: WHUpdownModel): Uri? {
        val values = ContentValues()
        values.put("userId", model.userId)
        values.put("fileName", model.fileName)
        values.put("fileSize", model.fileSize)
        values.put("callType", model.callType)
        values.put("fileManagementNumber", model.fileNumber)
        values.put("fileOwnerId", model.fileOwnerId)
        values.put("filePath", model.filePath)
        values.put("serverPath", model.serverPath)
        values.put("status", model.status)
        values.put("createdAt", DateTime.now().millis)
        values.put("contentId", model.contentId)
        values.put("contentInfo", model.contentInfo)
        return mContext.contentResolver.insert(DownloadContentProvider.CONTENT_URI, values)
    }

    /**
     * Reads only the first row the path query returns. use also accepts a null cursor, so a null
     * from the resolver gives null without an exception.
     */
    override fun select(id: Long): WHUpdownModel? {
        val cursor = mContext.contentResolver.query(
            DownloadContentProvider.CONTENT_URI.buildUpon().appendPath(id.toString())
                .build(), DEFAULT_SELECT_CARDINATE, null, null, null
        )
        return cursor.use {
            if (cursor != null && cursor.moveToFirst()) {
                WHUpdownModel.fromCursor(cursor)
            } else null
        }
    }

    /**
     * Looks up by contentId through a query parameter rather than a selection. When several rows
     * match, only the first one in cursor order is returned.
     */
    override fun select(contentsId: String): WHUpdownModel? {
        val cursor = mContext.contentResolver.query(
            DownloadContentProvider.CONTENT_URI_CONTENT_ID.buildUpon()
                .appendQueryParameter("contentId", contentsId).build(),
            DEFAULT_SELECT_CARDINATE, null, null, null
        )
        return cursor.use {
            if (cursor != null && cursor.moveToFirst()) {
                WHUpdownModel.fromCursor(cursor)
            } else null
        }
    }

    /**
     * The contentType argument is sent as the callType query parameter alongside contentId.
     */
    override fun select(contentsId: String, contentType: String): WHUpdownModel? {
        val cursor = mContext.contentResolver.query(
            DownloadContentProvider.CONTENT_URI_CONTENT_ID.buildUpon()
                .appendQueryParameter("contentId", contentsId)
                .appendQueryParameter("callType", contentType).build(),
            DEFAULT_SELECT_CARDINATE, null, null, null
        )
        return cursor.use {
            if (cursor != null && cursor.moveToFirst()) {
                WHUpdownModel.fromCursor(cursor)
            } else null
        }
    }

    override fun selectAll(): ArrayList<WHUpdownModel> {
        // All rows except those with status 104
        val cursor = mContext.contentResolver.query(
            DownloadContentProvider.CONTENT_URI,
            DEFAULT_SELECT_CARDINATE,
            "status != ?",
            arrayOf("104"),
            null
        )
        // Rows keep the provider's order. A null cursor leaves the list empty rather than
        // returning null.
        val items = ArrayList<WHUpdownModel>()
        cursor?.use {
            while (cursor.moveToNext()) {
                items.add(WHUpdownModel.fromCursor(cursor))
            }
        }
        return items
    }

    /**
     * Sets the caller's model to FILE_STATE_READY before inserting, so the change stays visible on
     * the object after the call.
     */
    fun insertToDatabaseForReady(model: WHUpdownModel): Uri? {
        model.status = WHUpdownModel.FILE_STATE_READY
        return insert(model)
    }

    /**
     * Builds a new record in the user-paused state. userId comes from AppPreferences, callType is
     * the constant "M", and fileName is the last path segment of filePath, so
     * "/sdcard/Music/song.mp3" gives "song.mp3".
     */
    fun insertToDownloadDatabaseForPause(
        fileSize: Long,
        ownerId: String,
        filePath: String,
        serverPath: String,
        fileNumber: Long
    ): Uri? {
        val file = File(filePath)
        val fileName = file.name
        val model = WHUpdownModel()
        model.userId = AppPreferences.getInstance(mContext).userId
        model.fileOwnerId = ownerId
        model.fileName = fileName
        model.fileNumber = fileNumber
        model.fileSize = fileSize
        model.callType = BODY_VALUE_CALL_TYPE
        model.filePath = filePath
        model.serverPath = serverPath
        model.status = WHUpdownModel.FILE_STATE_PAUSE_USER
        return insert(model)
    }

    fun updateFilePathToDatabase(taskId: Long, filePath: String): Observable<Int> {
        // Nothing runs until subscription. Any exception thrown by update reaches onError and is
        // then replaced by -1, so -1 marks a failure while 0 means no row matched.
        return Observable.create { emitter: ObservableEmitter<Int> ->
            val model = WHUpdownModel()
            model.idx = taskId
            model.filePath = filePath
            emitter.onNext(update(model))
        }.subscribeOn(Schedulers.io())
            .onErrorReturnItem(-1)
    }

    /**
     * Runs on the caller's thread, unlike the Observable helpers. A fileNumber of 0 or less is
     * dropped by update's guard, leaving the row unchanged.
     */
    fun updateFileNumberToDatabase(taskId: Long, fileNumber: Long): Int {
        val model = WHUpdownModel()
        model.idx = taskId
        model.fileNumber = fileNumber
        return update(model)
    }

    /**
     * Stores progress and total size together. doSize 0 passes update's guard, so progress can be
     * reset to zero.
     */
    fun updateDoSizeToDatabase(taskId: Long, doSize: Long, contentSize: Long): Observable<Int> {
        return Observable.create { emitter: ObservableEmitter<Int> ->
            val model = WHUpdownModel()
            model.idx = taskId
            model.doSize = doSize
            model.fileSize = contentSize
            emitter.onNext(update(model))
        }.subscribeOn(Schedulers.io()).onErrorReturnItem(-1)
    }

    /**
     * Status values of 0 or below are skipped by update, so they leave the stored status as it
     * was.
     */
    fun updateStatusToDatabase(taskId: Long, status: Int): Observable<Int> {
        return Observable.create { emitter: ObservableEmitter<Int> ->
            val model = WHUpdownModel()
            model.idx = taskId
            model.status = status
            emitter.onNext(update(model))
        }.subscribeOn(Schedulers.io()).onErrorReturnItem(-1)
    }

    /**
     * Records the cache location for the task. insert never writes cachePath, so a cachePath value
     * only reaches a row through update.
     */
    fun updateCacheToDatabase(taskId: Long, cachePath: String): Observable<Int> {
        return Observable.create { emitter: ObservableEmitter<Int> ->
            val model = WHUpdownModel()
            model.idx = taskId
            model.cachePath = cachePath
            emitter.onNext(update(model))
        }.subscribeOn(Schedulers.io())
            .onErrorReturnItem(-1)
    }

    /**
     * Runs the same partial update for any caller-built model, with the -1-on-error rule of the
     * other wrappers.
     */
    fun updateObservable(model: WHUpdownModel): Observable<Int> {
        return Observable.create { emitter: ObservableEmitter<Int> ->
            emitter.onNext(update(model))
        }.subscribeOn(Schedulers.io()).onErrorReturnItem(-1)
    }

    /**
     * Deletes through the idx selection of deleteWithId, not the path form used by delete.
     */
    fun deleteObservable(taskId: Long): Observable<Int> {
        return Observable.create { emitter: ObservableEmitter<Int> ->
            emitter.onNext(deleteWithId(taskId))
        }.subscribeOn(Schedulers.io()).onErrorReturnItem(-1)
    }

    /**
     * Unlike size, which returns 0 when the cursor is null, this returns -1 when the query throws.
     */
    fun sizeObservable(status: Int): Observable<Int> {
        return Observable.create { emitter: ObservableEmitter<Int> -> emitter.onNext(size(status)) }
            .subscribeOn(Schedulers.io())
            .onErrorReturnItem(-1)
    }

    companion object {
        private val TAG = DownloadFileTable::class.java.simpleName
        private var mInstance: DownloadFileTable? = null
        const val TABLE_NAME = "downloadTable"
        const val BODY_VALUE_CALL_TYPE = "M"
        /**
         * Creates the instance on first use and keeps the context from that first call. Contexts
         * passed on later calls are ignored.
         */
        fun getInstance(context: Context): DownloadFileTable {
            if (null == mInstance) {
                mInstance = DownloadFileTable(context)
            }
            return mInstance!!
        }

        /**
         * Every query in this class requests this exact column set, so WHUpdownModel.fromCursor
         * always receives the same columns whichever lookup produced the cursor.
         */
        val DEFAULT_SELECT_CARDINATE = arrayOf(
            "idx",
            "userId",
            "fileName",
            "fileSize",
            "doSize",
            "callType",
            "fileManagementNumber",
            "fileOwnerId",
            "filePath",
            "serverPath",
            "cachePath",
            "status",
            "createdAt",
            "contentId",
            "contentInfo"
        )
    }
}
