/*
 * Turns stored download rows into list items for display. convertTo parses each row's JSON
 * contentInfo with Gson, and convertAllFromCursor walks a Cursor row by row through
 * WHUpdownModel.fromCursor and convertTo.
 */
package com.fensatra.musicshow.download.database.model

import android.database.Cursor
import com.google.gson.Gson
import com.fensatra.musicshow.download.constant.DownLoadConst
import org.joda.time.DateTime

data class DownloadItem(
    val id: Long,
    val type: String,
    val badge: String,
    val thumbUrl: String,
    val title: String,
    val date: String,
    var progress: Int,
    var fileSize: Long,
    var totalSize: Long,
    var isChecked: Boolean = false,
    var state: Int,
    val contentId: String
) {
   companion object {
        fun convertTo(model: WHUpdownModel) : DownloadItem {
            // Gson returns null for a null or empty contentInfo, which is why every field below
            // falls back to an empty string.
            val info: DownLoadConst.DownloadData? = Gson().fromJson(model.contentInfo, DownLoadConst.DownloadData::class.java)
            // progress starts at -1, the item's fileSize takes the row's doSize, and totalSize
            // takes the row's fileSize. createdAt is formatted as yyyy.MM.dd HH:mm in the default
            // time zone.
            return DownloadItem(model.idx, info?.type ?: "", info?.badge ?: "", info?.thumbnailUrl ?: "", info?.contentTitle ?: "", DateTime(model.createdAt).toString("yyyy.MM.dd HH:mm") , -1, model.doSize, model.fileSize, false, model.status, model.contentId)
        }

        fun convertAllFromCursor(data: Cursor) : List<DownloadItem> {
            var items : List<DownloadItem> = ArrayList()
            // An empty cursor gives an empty list. Otherwise moveToFirst resets the position so no
            // row is skipped.
            if (data.count > 0) {
                data.moveToFirst()
                do {
                    val item = convertTo(WHUpdownModel.fromCursor(data))
                    // items is a read-only List, so each += builds a new list.
                    items += item
                } while (data.moveToNext())
            }
            return items
        }
    }
}
