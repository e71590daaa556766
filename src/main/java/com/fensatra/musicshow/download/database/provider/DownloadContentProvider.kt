/*
 * Exposes the download table through a content provider: a static UriMatcher maps each incoming
 * URI to a code, and query, insert, update and delete branch on that code to build SQL against
 * "downloadTable", throwing IllegalArgumentException for any other URI. All four operations use
 * the writable database of the DownloadFileTable helper created in onCreate. Query cursors are
 * registered for change notification on the requested URI, and the writing methods call
 * notifyChange so observers of those URIs can reload.
 */
package com.fensatra.musicshow.download.database.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.text.TextUtils
import com.fensatra.musicshow.download.database.DownloadFileTable
import com.fensatra.musicshow.utilities.MLogger
import java.util.Arrays

class DownloadContentProvider : ContentProvider() {

    /**
     * Stays null if onCreate ran without a context; every operation dereferences it with !!.
     */
    private var database: DownloadFileTable? = null

    override fun getType(uri: Uri): String? { return null }

    override fun onCreate(): Boolean {
        database = context?.let { DownloadFileTable(it) }
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        var sortOrder = sortOrder
        var limit: String? = null
        val queryBuilder = SQLiteQueryBuilder()
        // Runs before URI matching, so an unknown column fails even for an unknown URI.
        checkColumns(projection)
        queryBuilder.tables = "downloadTable"
        // Makes the query SELECT DISTINCT, so rows that are identical in the projected columns
        // come back once.
        queryBuilder.isDistinct = true
        when (sURIMatcher.match(uri)) {
            FILES -> {
            }// no filter
            FILES_PAGE -> {
                // Page numbers start at 1: page 3 gives "idx DESC LIMIT 20 OFFSET 40", newest idx
                // first. The LIMIT rides inside the sort string and replaces any caller sortOrder,
                // while the separate limit stays null.
                val pageNumber = Integer.valueOf(uri.lastPathSegment!!)
                sortOrder = String.format("%s DESC LIMIT %s OFFSET %s", "idx", PAGE_SIZE, (pageNumber - 1) * PAGE_SIZE)

            }
            FILE_ID -> {
                // The # pattern only matches digits, so the appended segment is numeric.
                queryBuilder.appendWhere("idx=" + uri.lastPathSegment)
            }
            CONTENT_ID -> {
                queryBuilder.appendWhere("contentId= ")
                // appendWhereEscapeString quotes and escapes the value, and a missing parameter
                // becomes the text "null" through toString; limit "1" returns at most one row.
                queryBuilder.appendWhereEscapeString(uri.getQueryParameter("contentId").toString())
                limit = "1"
            }
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }

        val db = database!!.writableDatabase
        val cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder, limit)
        // Ties the cursor to the request URI so notifyChange calls on that URI from the write
        // methods reach its observers.
        cursor.setNotificationUri(context!!.contentResolver, uri)
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val uriType = sURIMatcher.match(uri)
        val sqlDB = database!!.writableDatabase
        val id: Long
        when (uriType) {
            FILES -> {
                // SQLiteDatabase.insert returns -1 on failure, so the returned URI then ends in
                // "-1".
                id = sqlDB.insert("downloadTable", null, values)
            }
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
        val path = uri.buildUpon().appendPath(id.toString()).build()
        MLogger.d("URI : $path")
        context!!.contentResolver.notifyChange(path, null)
        return path
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val uriType = sURIMatcher.match(uri)
        val sqlDB = database!!.writableDatabase
        val rowsDeleted: Int
        when (uriType) {
            FILES -> rowsDeleted = sqlDB.delete("downloadTable", selection, selectionArgs)
            FILE_ID -> {
                val id = uri.lastPathSegment
                if (TextUtils.isEmpty(selection)) {
                    // With no caller selection the id alone picks the row and selectionArgs are
                    // dropped; otherwise the id condition is joined to the caller's with "and".
                    rowsDeleted = sqlDB.delete("downloadTable", "idx=" + id, null)
                } else {
                    rowsDeleted = sqlDB.delete("downloadTable", "idx=" + id + " and " + selection, selectionArgs)
                }
            }
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
        context!!.contentResolver.notifyChange(uri, null)
        return rowsDeleted
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val uriType = sURIMatcher.match(uri)
        val sqlDB = database!!.writableDatabase

        val rowsUpdated: Int
        when (uriType) {
            FILES -> rowsUpdated = sqlDB.update("downloadTable", values, selection, selectionArgs)
            FILE_ID -> {
                val id = uri.lastPathSegment
                if (TextUtils.isEmpty(selection)) {
                    // Same id-plus-selection rule as delete.
                    rowsUpdated = sqlDB.update("downloadTable", values, "idx=" + id, null)
                } else {
                    rowsUpdated = sqlDB.update("downloadTable", values, "idx=" + id + " and " + selection, selectionArgs)
                }
            }
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
        context!!.contentResolver.notifyChange(uri, null)
        return rowsUpdated
    }

    /**
     * A null projection passes and means all columns; otherwise every requested name must appear
     * in DownloadFileTable.DEFAULT_SELECT_CARDINATE, with duplicates collapsing in the set.
     */
    private fun checkColumns(projection: Array<String>?) {
        if (projection != null) {
            val requestedColumns = HashSet(Arrays.asList(*projection))
            val availableColumns = HashSet(Arrays.asList(*DownloadFileTable.DEFAULT_SELECT_CARDINATE))
            if (!availableColumns.containsAll(requestedColumns)) {
                throw IllegalArgumentException("Unknown columns in projection")
            }
        }
    }

    companion object {
        private const val AUTHORITY = "com.fensatra.musicshow"
        private const val BASE_PATH = "download"
        private const val PAGE_PATH = "page"
        private const val CONTENT_ID_PATH = "contentId"
        private const val PAGE_SIZE = 20

        val CONTENT_URI = Uri.parse("content://$AUTHORITY/$BASE_PATH")

        val CONTENT_PAGE_URI = Uri.parse("content://$AUTHORITY/$BASE_PATH/$PAGE_PATH")
        val CONTENT_URI_CONTENT_ID = Uri.parse("content://$AUTHORITY/$BASE_PATH/$CONTENT_ID_PATH")

        /**
         * Match codes returned by sURIMatcher; they only need to differ from each other and from
         * NO_MATCH.
         */
        private val FILES = 43
        private val FILES_PAGE = 44
        private val FILE_ID = 53
        private val CONTENT_ID = 54

        private val sURIMatcher = UriMatcher(UriMatcher.NO_MATCH)

        /**
         * Registers download, download/<digits>, download/page/<digits> and download/contentId,
         * the last taking its value from a query parameter; a literal segment such as contentId or
         * page cannot match #, which takes digits only.
         */
        init {
            sURIMatcher.addURI(AUTHORITY, BASE_PATH, FILES)
            sURIMatcher.addURI(AUTHORITY, "$BASE_PATH/#", FILE_ID)
            sURIMatcher.addURI(AUTHORITY, "$BASE_PATH/$PAGE_PATH/#", FILES_PAGE)
            sURIMatcher.addURI(AUTHORITY, "$BASE_PATH/$CONTENT_ID_PATH", CONTENT_ID)
        }
    }
}
