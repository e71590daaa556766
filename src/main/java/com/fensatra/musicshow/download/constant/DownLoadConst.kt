/*
 * Holds the download feature's shared constants and the data carriers that move between JSON
 * requests, intents and the download service. DownloadRequestData wraps a DownloadData, which
 * describes the content, and an AfterAction, which says what follows completion, and serializes
 * them with Gson under their @SerializedName keys. DownloadData and AfterAction also implement
 * Parcelable: each writeToParcel writes its fields in a fixed order, and the matching CREATOR
 * reads them back in that same order. DownloadData.convertTo turns a request into an UpdownInfo.
 * DownloadProgressData is only ever turned into JSON.
 */
package com.fensatra.musicshow.download.constant

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.fensatra.musicshow.download.service.model.UpdownInfo

class DownLoadConst {
    /**
     * Builds a Gson that leaves characters such as < and > unescaped and indents its output.
     */
    private fun gson(): Gson {
        return GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .create()
    }

    /*DOWNLOAD Action*/
    companion object {
        const val PAGE_MAX = 20

        /**
         * Receivers match these action strings by exact equality, so changing a value cuts off
         * every sender or receiver that still uses the old one.
         */
        const val BROADCAST_ACTION_DOWNLOAD_COMPLETE = "com.fensatra.musicshow.android.download.complete"
        const val BROADCAST_ACTION_DOWNLOAD_PAUSE = "com.fensatra.musicshow.android.download.pause"
        const val BROADCAST_ACTION_DOWNLOAD_START = "com.fensatra.musicshow.android.download.start"
        const val BROADCAST_ACTION_DOWNLOAD_RESUME = "com.fensatra.musicshow.android.download.resume"
        const val BROADCAST_ACTION_DOWNLOAD_CANCEL = "com.fensatra.musicshow.android.download.cancel"
        const val BROADCAST_ACTION_DOWNLOAD_STOP = "com.fensatra.musicshow.android.download.stop"
        const val BROADCAST_ACTION_DOWNLOAD_RESTART = "com.fensatra.musicshow.android.download.restart"

        const val BROADCAST_ACTION_DOWNLOAD_CANCEL_ALL = "com.fensatra.musicshow.android.download.cancel.all"
        const val BROADCAST_ACTION_DOWNLOAD_ENQUEUE = "com.fensatra.musicshow.android.web2app.download.enqueue"
        const val BROADCAST_ACTION_ERROR = "com.fensatra.musicshow.android.app.error"
        const val BROADCAST_ACTION_DOWNLOAD_ING = "com.fensatra.musicshow.android.download.ing"
        const val BROADCAST_ACTION_DOWNLOAD_READY = "com.fensatra.musicshow.android.download.ready"

        /********************************
         * Extra Key
         */
        const val INTENT_EXTRA_KEY_DOWNLOAD_INFO = "com.fensatra.musicshow.android.download::info"
        /**
         * A reader must use the same key the sender used; a key that is absent reads back as null
         * or the getter's default.
         */
        const val INTENT_EXTRA_KEY_DOWNLOAD_INFOS = "com.fensatra.musicshow.android.download::infos"
        const val INTENT_EXTRA_KEY_DOWNLOAD_ING = "com.fensatra.musicshow.android.download::ing"
        const val INTENT_EXTRA_KEY_ERROR_CODE = "com.fensatra.musicshow.android.app.error::code"

        const val INTENT_EXTRA_KEY_ERROR_MESSAGE = "com.fensatra.musicshow.android.app.error::message"
        const val INTENT_EXTRA_KEY_DOWNLOAD_TASK_ID = "com.fensatra.musicshow.android.download::task::id"

        /********************************
         * NOTIFICATION
         */
        const val DOWNLOAD_NOTI_CHANNEL_ID = "download_chanel"
        /**
         * On Android 8.0 and later, a notification posted to a channel id that was never created
         * is not shown, so these ids must match the ids used to create the channels.
         */
        const val SEAMLESS_NOTI_CHANNEL_ID = "musicshowseamless"
        const val ALARM_NOTI_CHANNEL_ID = "musicshowalarm"

        const val GET_DOWNLOAD_STATE: String = "getDownloadState"
        const val GET_DOWNLOAD_PROGRESS: String = "getDownloadProgress"

        const val DEFAULT_CERTIFICATE_FOLDER_NAME: String = "cert"

        const val DEFAULT_FOLDER_NAME_VR: String = "VR"

        const val ALARM_ID = "alarmid"
        const val ALARM_ACTION = "musicshowalarm"
        const val ALARM_TITLE = "alarmtitle"
        const val ALARM_MESSAGE = "alarmmessage"
        const val ALARM_LINK = "alarmlink"
        const val ALARM_IMAGE = "alarmimage"
        const val DATABASE_NAME = "musicshowDownload.db"
        const val DATABASE_VERSION = 1
    }

    /**
     * 데이터와 서버 요청때 쓰는 DownloadData
     * {
     *     "contentInfo":
     *     {
     *         "contentId": "600003146",
     *         "contentTitle": "Happy Mother's day",
     *         "type": "V1S",
     *         "badge": "AR",
     *         "hevcYn": "Y",
     *         "downloadUrl": [ ... ],
     *         "thumbnailUrl": "...",
     *         "fileSize": 100523132,
     *         "ipv6CdnTypeList": ["Z", "H", "I"],
     *         "action": "START"
     *     },
     *     "afterAction":
     *     {
     *         "actionType" : "NONE",
     *         "target" : null
     *     }
     * }
     */

    data class DownloadRequestData(
        @SerializedName("contentInfo")
        val contentInfo: DownloadData? = DownloadData.dummyData(),
        @SerializedName("afterAction")
        val afterAction: AfterAction? = AfterAction.dummyData()
    ) {
        /**
         * Uses a fresh default Gson, so the output is compact, HTML characters are escaped, and
         * null fields such as an absent afterAction are left out.
         */
        fun toJsonString(): String {
            return Gson().toJson(this)
        }
    }

    /**
     * Every parameter has a default, so Kotlin generates a no-argument constructor, and Gson fills
     * JSON keys that are missing with these defaults. If fields are added or reordered,
     * writeToParcel and createFromParcel must change together.
     */
    data class DownloadData(
        @SerializedName("type")
        val type: String = "",  //타입 : V1S / V1U / V21 / V3S / V3U / V23
        @SerializedName("badge")
        val badge: String = "",  //툭징 : 2D180VR / 3D180VR / AR / 5G_3DVR
        @SerializedName("hevcYn")
        val hevcYn: String = "",  //HEVC 여부 : Y / N
        @SerializedName("action")
        val action: String = STATE_START,  //START/RESUME/PAUSE/CANCEL
        @SerializedName("downloadUrl")
        val downloadUrl: List<String>? = null,  //컨텐츠 URL정보
        @SerializedName("thumbnailUrl")
        val thumbnailUrl: String = "",  //썸네일 URL 정보
        @SerializedName("fileSize")
        val fileSize: Long = 0, //파일사이즈
        @SerializedName("contentId")
        val contentId: String = "", //컨텐츠 아이디
        @SerializedName("contentTitle")
        val contentTitle: String = "",  //컨텐츠 명
        @SerializedName("ipv6CdnTypeList")
        val ipv6CdnTypeList: List<String>? = null,  //도메인 정보

        ): Parcelable {

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<DownloadData> = object : Parcelable.Creator<DownloadData> {
                override fun createFromParcel(parcel: Parcel): DownloadData {
                    // The reads must follow writeToParcel's order: type, badge, hevcYn, action,
                    // downloadUrl, thumbnailUrl, fileSize, contentId, contentTitle,
                    // ipv6CdnTypeList. The non-null strings are always written, so the !! reads
                    // hold for parcels made by this class. A list written as null comes back as
                    // null.
                    return DownloadData(
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.createStringArrayList(),
                        parcel.readString()!!,
                        parcel.readLong(),
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.createStringArrayList()
                    )
                }

                // Parcel fills the null slots when it unparcels an array.
                override fun newArray(size: Int): Array<DownloadData?> {
                    return arrayOfNulls(size)
                }
            }

            /**
             * These are the accepted values of the type field, and the badge constants below are
             * the values of badge.
             */
            const val TYPE_V1S = "V1S" // 파노라마 영상 (VR 180 2D)
            const val TYPE_V1U = "V1U" //파노라마 영상 (VR 180 UHD)
            const val TYPE_V21 = "V21" //VR360 2D
            const val TYPE_V3S = "V3S" //VR360 3D
            const val TYPE_V3U = "V3U" //VR360 3D UHD
            const val TYPE_V23 = "V23" //Cube Map 3D

            const val BADGE_VR_2D = "2D180VR"
            const val BADGE_VR_3D = "3D180VR"
            const val BADGE_AR = "AR"
            const val BADGE_5G_3DVR = "5G_3DVR"

            //action
            const val STATE_START = "START"
            /**
             * These are the values of the action field. A new DownloadData gets STATE_START unless
             * a caller says otherwise.
             */
            const val STATE_RESUME = "RESUME"
            const val STATE_PAUSE = "PAUSE"
            const val STATE_CANCEL = "CANCEL"

            //ipv6CdnTypeList
            const val CDN_TYPE_DOMAIN = "Z"  // domain
            /**
             * These are the entries expected in ipv6CdnTypeList, for example ["Z", "H", "I"].
             */
            const val CDN_TYPE_CDN = "H" // "H" 서버
            const val CDN_TYPE_INTERNET = "I"// "I": 인터넷

            /**
             * Gives every default: empty strings, action START, null URL and CDN lists, and a
             * fileSize of 0.
             */
            fun dummyData(): DownloadData {
                return DownloadData()
            }

            /********************************
             * Convert To (DownloadData - downloadParameter)--> UpDownInfo
             */
            fun convertTo(downloadParameter: DownloadData): UpdownInfo {
                //fixed
                val fileLocalPath = ""
                // Apart from the URL list, the contentId and the request itself, every value
                // passed to UpdownInfo is fixed: an empty local path, a null hash, original id,
                // optional info and expandable flag, and 0 for the insert and update ids.
                val md5 = null
                val orgContentId: String? = null
                val insertId = 0L
                val updateId = 0L
                val optionalInfo = null
                val isExpandable: String? = null
                // The file name is always the contentId plus .mp4, so contentId "600003146" gives
                // "600003146.mp4".
                val destinationFileName = downloadParameter.contentId + "." + "mp4"
                // The arguments are positional, so their order must follow UpdownInfo's
                // constructor. The whole DownloadData goes last, which means the UpdownInfo
                // carries the original request with it.
                return UpdownInfo(
                    updateId,
                    isExpandable,
                    downloadParameter.downloadUrl,
                    fileLocalPath,
                    optionalInfo,
                    md5,
                    destinationFileName,
                    0L,
                    insertId,
                    orgContentId,
                    downloadParameter.contentId,
                    null,
                    downloadParameter
                )
            }
        }

        /**
         * Returning 0 means the parcel holds no file descriptors.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * The flags are ignored. Every field is written unconditionally, in the order that CREATOR
         * reads.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(type)
            dest.writeString(badge)
            dest.writeString(hevcYn)
            dest.writeString(action)
            // writeStringList accepts a null list, which createStringArrayList reads back as null.
            dest.writeStringList(downloadUrl)
            dest.writeString(thumbnailUrl)
            dest.writeLong(fileSize)
            dest.writeString(contentId)
            dest.writeString(contentTitle)
            dest.writeStringList(ipv6CdnTypeList)
        }
    }


    /**
     * Intent나 TopActivity로 액션갈때
     * DownloadData 하고 afterAction과 같이쓰임
     *
     *
     * After Action
     * actionType : 작업완료 후 발생하는 이벤트
     *   "NONE" : 액션 없음
     *   "MOVE" : target 화면으로 이동
     *
     * target : actionType : "MOVE" 일때 이동할 화면(고정 URL or Custom Scheme URL)
     */
    data class AfterAction(@SerializedName("actionType")
                                       val actionType: String = TYPE_NONE,   //"NONE", "MOVE"
                                       @SerializedName("target")
                                       val target: String? = null): Parcelable {

        companion object {
           @JvmField
           val CREATOR: Parcelable.Creator<AfterAction> = object : Parcelable.Creator<AfterAction> {
               override fun createFromParcel(parcel: Parcel): AfterAction {

                   // actionType was written from a non-null String, so !! holds. target may have
                   // been written as null, so it is read as nullable.
                   return AfterAction(
                       parcel.readString()!!,
                       parcel.readString()
                   )
               }

               override fun newArray(size: Int): Array<AfterAction?> {
                   return arrayOfNulls(size)
               }
           }

           /**
            * Gives TYPE_NONE with no target, which is the same as a request with no follow-up.
            */
           fun dummyData(): AfterAction {
               return AfterAction()
           }
           //actionType
           const val TYPE_NONE = "NONE"
           /**
            * With TYPE_MOVE, target names the screen to open after completion;
            * TARGET_DOWNLOAD_LIST is one such value.
            */
           const val TYPE_MOVE = "MOVE"

           //target
           const val TARGET_DOWNLOAD_LIST = "DownloadList"
       }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * This order, actionType and then target, must match createFromParcel.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(actionType)
            dest.writeString(target)
        }

        /**
         * When target is null, default Gson drops it from the output, giving
         * {"actionType":"NONE"}.
         */
        fun toJsonString(): String {
            return Gson().toJson(this)
        }
    }


    /**
     * Both sizes are in bytes. They have no defaults, so a half-finished file serializes as
     * {"contentId":"600003146","totalSize":100523132,"downloadedSize":50261566}.
     */
    data class DownloadProgressData(
        @SerializedName("contentId")
        val contentId: String = "",    // 요청한 컨텐츠 id
        @SerializedName("totalSize")
        val totalSize: Long,       // 요청한 컨텐츠 전체 사이즈 (bytes)
        @SerializedName("downloadedSize")
        val downloadedSize: Long,  // 현재 까지 다운로드된 사이즈 (bytes)
    ) {
        /**
         * Uses a default Gson, so the JSON is compact and unindented.
         */
        fun toJsonString(): String {
            return Gson().toJson(this)
        }
    }

}
