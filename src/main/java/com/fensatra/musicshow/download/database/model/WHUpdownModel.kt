/*
 * Represents one file transfer record as a parcelable data class, built either from a database
 * Cursor row by fromCursor or from an UpdownInfo by convertTo. Records made by convertTo start at
 * FILE_STATE_READY with no progress recorded, while fromCursor restores the stored progress and
 * status.
 */
package com.fensatra.musicshow.download.database.model

import android.database.Cursor
import android.os.Parcelable
import com.google.gson.Gson
import com.fensatra.musicshow.download.service.model.UpdownInfo
import kotlinx.parcelize.Parcelize
import org.joda.time.DateTime

@Parcelize
data class WHUpdownModel(
    var idx: Long = 0L, // 테이블 IDX
    var userId: String = "", // 유저 아이디 Notnull

    var folderNumber: Long = -1L, // 폴더 관리 번호
    var fileNumber: Long = -1L,   // 파일 관리 번호 Key

    var fileName: String = "", // 파일 이름
    var fileSize: Long = -1L, // 파일 크기
    var doSize: Long = -1L,   // 진행 전송 크기

    var callType: String = "",
    var encryptAlternative: String = "", // 암호화 대체 값

    var fileOwnerId: String = "", // 소스 원장 Id
    var filePath: String = "",    // 파일 경로

    var serverPath: String = "", // 다운로드 서버 URL

    var cachePath: String = "", // 캐쉬파일 로컬저장 위치

    var status: Int = -1, // 파일 상태

    var createdAt: Long = 0L, // 생성 시간

    var contentId: String = "",

    var contentInfo: String = ""
) : Parcelable {

    /**
     * Status codes 100 to 105 cover the normal lifecycle; failure uses the separate code 900.
     */
    companion object {
        const val FILE_STATE_READY: Int = 100
        const val FILE_STATE_STARTING: Int = 101
        const val FILE_STATE_PAUSE_USER: Int = 102
        const val FILE_STATE_PAUSE_SYSTEM: Int = 103
        const val FILE_STATE_CANCEL: Int = 104
        const val FILE_STATE_COMPLETE: Int = 105

        const val FILE_STATE_FAILED: Int = 900

        /**
         * Reads columns by name; folderNumber and encryptAlternative are not read and keep their
         * defaults of -1 and an empty string.
         */
        fun fromCursor(c: Cursor): WHUpdownModel = WHUpdownModel().apply {
            idx = c.getLong(c.getColumnIndex("idx"))
            userId = c.getString(c.getColumnIndex("userId"))

            fileName = c.getString(c.getColumnIndex("fileName"))
            fileSize = c.getLong(c.getColumnIndex("fileSize"))
            doSize = c.getLong(c.getColumnIndex("doSize"))
            callType = c.getString(c.getColumnIndex("callType"))
            // The column is named fileManagementNumber, not fileNumber.
            fileNumber = c.getLong(c.getColumnIndex("fileManagementNumber"))

            fileOwnerId = c.getString(c.getColumnIndex("fileOwnerId"))
            filePath = c.getString(c.getColumnIndex("filePath"))

            serverPath = c.getString(c.getColumnIndex("serverPath"))
            // A null cachePath becomes an empty string, matching the field's default.
            cachePath = c.getString(c.getColumnIndex("cachePath")) ?: ""

            status = c.getInt(c.getColumnIndex("status"))
            createdAt = c.getLong(c.getColumnIndex("createdAt"))

            contentId = c.getString(c.getColumnIndex("contentId"))
            contentInfo = c.getString(c.getColumnIndex("contentInfo"))
        }

        /**
         * The task id becomes idx, and fields that UpdownInfo does not supply are reset to their
         * unset defaults.
         */
        fun convertTo(info: UpdownInfo): WHUpdownModel = WHUpdownModel().apply {
            idx =  info.taskId
            userId = ""

            folderNumber = -1L
            fileNumber = -1L

            fileName = info.fileName ?: ""
            fileSize = info.fileSize
            // -1 means no transfer progress has been recorded yet.
            doSize = -1L

            callType = info.contentType ?: ""
            encryptAlternative = ""

            fileOwnerId = ""
            // A missing path falls back to the root "/" rather than an empty string.
            filePath = info.filePath ?: "/"

            serverPath = info.getValidServerUrl(info.downloadServerUrl)
            cachePath = ""

            status = FILE_STATE_READY
            // createdAt is the current time in epoch milliseconds.
            createdAt = DateTime.now().millis

            contentId = info.contentId ?: ""
            // contentInfo is stored as a JSON string, and Gson writes a null contentInfo as the
            // text "null".
            contentInfo = Gson().toJson(info.contentInfo)
        }
    }
}
