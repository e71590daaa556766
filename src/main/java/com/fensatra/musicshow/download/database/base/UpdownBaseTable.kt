/*
 * Defines the shared base for the download database tables. It opens the "musicshowDownload.db"
 * database at version 1 through SQLiteAssetHelper, names the columns that stored rows use, and
 * declares the operations every concrete table must supply. Those operations insert, update,
 * delete and select WHUpdownModel rows by id, by status or by content id.
 */
package com.fensatra.musicshow.download.database.base

import android.content.Context
import android.net.Uri
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper
import com.fensatra.musicshow.download.database.model.WHUpdownModel

/**
 * SQLiteAssetHelper takes the database from the app's assets on first open rather than building it
 * in code. The null argument selects the default cursor factory.
 */
abstract class UpdownBaseTable(context: Context) : SQLiteAssetHelper(context, "musicshowDownload.db", null, 1) {

    companion object {
        // table 컬럼
        const val COL_ID = "idx"
        const val COL_CONTENT_ID = "contentId"
        const val COL_CONTENT_INFO = "contentInfo"
        const val COL_SERVER_PATH = "serverPath"
        const val COL_FILE_NAME = "fileName"
        const val COL_FILE_MANAGEMENT_NUMBER =
            "fileManagementNumber"
        const val COL_FILE_PATH = "filePath"
        const val COL_FILE_SIZE = "fileSize"
        const val COL_DO_SIZE = "doSize"
        const val COL_CACHE_PATH = "cachePath"
        const val COL_STATUS = "status"
        const val COL_CALL_TYPE = "callType"
        const val COL_FILE_OWNER_ID = "fileOwnerId"
        const val COL_USER_ID = "userId"
        const val COL_CREATED_AT = "createdAt"
    }

    abstract fun isLocked(): Boolean
    abstract fun isOpen(): Boolean
    abstract fun insert(model: WHUpdownModel): Uri?
    abstract fun update(model: WHUpdownModel): Int
    abstract fun delete(id: Long): Int
    abstract fun select(id: Long): WHUpdownModel?

    abstract fun deleteWithId(id: Long): Int
    /**
     * Rows are moved between status values in one call, and the Int result comes from the
     * implementation.
     */
    abstract fun updateWithStatus(fromStatus: Int, toStatus: Int): Int
    abstract fun deleteWithStatus(status: Int): Int
    abstract fun deleteAll(): Int
    abstract fun size(status: Int): Int
    abstract fun select(contentsId: String, contentType: String): WHUpdownModel?
    abstract fun select(contentsId: String): WHUpdownModel?
    abstract fun selectAll(): ArrayList<WHUpdownModel>
}
