/*
 * Holds the state of one download task (server URLs, file and cache paths, total and done byte
 * counts, and content metadata) so it can be passed between Android components as a Parcelable.
 * Instances are built from a stored WHUpdownModel through one of two fromModel variants, which
 * fill different subsets of fields. The Parcel constructor must read values in exactly the order
 * writeToParcel writes them. getValidServerUrl both returns and records the URL actually used, so
 * a later parcel write carries that choice.
 */
package com.fensatra.musicshow.download.service.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.webkit.URLUtil
import com.google.gson.Gson
import com.fensatra.musicshow.download.constant.DownLoadConst
import com.fensatra.musicshow.download.database.model.WHUpdownModel

data class UpdownInfo(
    var taskId: Long = 0,
    var nonce: String? = null,
    var serverUrl: List<String>? = null,
    var downloadServerUrl: String? = null,
    var filePath: String? = null,
    var cachePath: String? = null,
    var fileName: String? = null,

    var fileSize: Long = 0,
    var doSize: Long = 0,
    var fromAction: String? = null,

    var contentId: String? = null,
    var contentType: String? = null,
    var contentInfo: DownLoadConst.DownloadData? = null
) : Parcelable {
    /**
     * Result codes are kept as strings, not numbers, so leading zeros such as in "00000" are
     * preserved.
     */
    companion object {
        const val CODE_SUCCESS = "00000"
        const val CODE_ERROR_FAILD_SAVE_FILE = "90006"
        const val CODE_ERROR_FILE_NOT_EXIST = "90004"
        const val CODE_ERROR_INVAILD_RESPONSE = "90002"
        const val CODE_ERROR_RESPONSE_NULL = "90001"
        const val CODE_ERROR_INVAILD_USER = "90000"
        const val CODE_ERROR_DOWNLOAD_CANCEL = "9999998"
        const val CODE_ERROR_UNKNOWN_SYSTEM_ERROR = "9999999"
        const val CODE_ERROR_FAILD_CREATE_FOLDER = "90005"
        const val CODE_ERROR_STORAGE_SPACE_LACK = "90003"

        @JvmField
        val CREATOR: Parcelable.Creator<UpdownInfo> = object : Parcelable.Creator<UpdownInfo> {
            override fun createFromParcel(parcel: Parcel): UpdownInfo {
                return UpdownInfo(parcel)
            }

            override fun newArray(size: Int): Array<UpdownInfo?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Parses the model's contentInfo JSON with Gson and takes the server URL list from the
         * parsed content's downloadUrl, not from the model itself.
         */
        fun fromModel(model: WHUpdownModel): UpdownInfo {
            var content: DownLoadConst.DownloadData =
                Gson().fromJson(model.contentInfo, DownLoadConst.DownloadData::class.java)
            return UpdownInfo(
                taskId = model.idx,
                serverUrl = content.downloadUrl,
                filePath = model.filePath,
                cachePath = model.cachePath,
                fileName = model.fileName,
                fileSize = model.fileSize,
                doSize = model.doSize,
                contentId = model.contentId,
                contentType = model.callType,
                contentInfo = content
            )
        }

        /**
         * This variant leaves serverUrl, doSize, contentId and contentType at their defaults and
         * points cachePath at filePath.
         */
        fun fromModel(context: Context, model: WHUpdownModel): UpdownInfo {

            var fileName = ""
            // With an empty or null filePath, fileName stays "" rather than being guessed.
            if (!TextUtils.isEmpty(model.filePath)) {
                // Passing "video/mp4" as the MIME type lets guessFileName supply an extension when
                // the path has none.
                fileName = URLUtil.guessFileName(model.filePath, null, "video/mp4")
            }

            var content: DownLoadConst.DownloadData? =
                Gson().fromJson(model.contentInfo, DownLoadConst.DownloadData::class.java)
            return UpdownInfo(
                taskId = model.idx,
                filePath = model.filePath,
                cachePath = model.filePath,
                fileName = fileName,
                fileSize = model.fileSize,
                contentInfo = content
            )
        }
    }

    /**
     * Arguments follow the constructor's parameter order, which matches writeToParcel's write
     * order; any reordering would shift every later field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString(),
        parcel.createStringArrayList(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else DownLoadConst.DownloadData.CREATOR.createFromParcel(
            parcel
        )
    )

    // Falls back to the first non-empty server URL when none is given, and remembers the choice.
    fun getValidServerUrl(currServerUrl: String?): String {
        var realUrl = currServerUrl
        if (realUrl == null || realUrl.length == 0) {
            // For example, with a null argument and serverUrl ["", "b", "c"], "b" is chosen; if
            // the list is null or all empty, the result is "".
            realUrl = this.serverUrl?.firstOrNull { it.isNotEmpty() } ?: ""
        }

        // Stored so the chosen URL travels with the object when it is parceled.
        downloadServerUrl = realUrl
        return realUrl!!
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(taskId)
        parcel.writeString(nonce)
        parcel.writeStringList(serverUrl)
        parcel.writeString(downloadServerUrl)
        parcel.writeString(filePath)
        parcel.writeString(cachePath)
        parcel.writeString(fileName)
        parcel.writeLong(fileSize)
        parcel.writeLong(doSize)
        parcel.writeString(fromAction)
        parcel.writeString(contentId)
        parcel.writeString(contentType)
        // The 0/1 presence flag lets the reading constructor tell a null contentInfo from
        // serialized DownloadData.
        if (contentInfo == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            contentInfo?.writeToParcel(parcel, flags)
        }
    }
}
