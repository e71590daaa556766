/*
 * Relays download-service broadcasts to Flutter over one method channel. createIntentFilter lists
 * the eight actions this receiver must be registered for. onReceive reads an UpdownInfo parcelable
 * extra from each intent. Progress intents send a [contentId, doSize, fileSize] list as
 * "getDownloadProgress". Every other action becomes an internal state code, and
 * sendDownloadStateToFlutter remaps that code and sends [contentId, code] as "getDownloadState".
 * An intent without the extra, or an info without a contentId, produces no channel call.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.fensatra.musicshow.download.constant.DownLoadConst
import com.fensatra.musicshow.download.database.model.WHUpdownModel
import com.fensatra.musicshow.download.service.model.UpdownInfo
import com.fensatra.musicshow.utilities.MLogger

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class NativeToFlutterBroadcastReceiver(messenger : BinaryMessenger) : BroadcastReceiver() {
    var messenger : BinaryMessenger = messenger

    /**
     * Both "getDownloadState" and "getDownloadProgress" go out on this channel, so its name must
     * match the channel the Flutter side listens on.
     */
    private val mMethodChannel = MethodChannel(messenger,"com.fensatra.musicshow.methodchannel.download")

    companion object {
        // The receiver gets only the actions added here, and each string must equal a branch label
        // in onReceive for the intent to be handled.
        fun createIntentFilter() : IntentFilter {
            val filter = IntentFilter()
            filter.addAction("com.fensatra.musicshow.android.download.ready")
            filter.addAction("com.fensatra.musicshow.android.download.start")
            filter.addAction("com.fensatra.musicshow.android.download.ing")
            filter.addAction("com.fensatra.musicshow.android.download.stop")
            filter.addAction("com.fensatra.musicshow.android.download.pause")
            filter.addAction("com.fensatra.musicshow.android.download.complete")
            filter.addAction("com.fensatra.musicshow.android.download.cancel")
            filter.addAction("com.fensatra.musicshow.android.download.cancel.all")

            return filter
        }
    }

    /**
     * Every branch reads the same "::info" extra. A missing extra gives null, so that branch sends
     * nothing, although pause, stop, complete and cancel still log.
     */
    override fun onReceive(context: Context, pendingIntent: Intent) {
        when(pendingIntent.action) {
            "com.fensatra.musicshow.android.download.ready" -> {
                // "ready" is passed as state 100, which sendDownloadStateToFlutter turns into -1.
                val reDownloadInfo : UpdownInfo? = pendingIntent.getParcelableExtra("com.fensatra.musicshow.android.download::info")

                reDownloadInfo?.let {
                    sendDownloadStateToFlutter(it, 100)
                }
            }

            "com.fensatra.musicshow.android.download.cancel.all" -> {

            }

            "com.fensatra.musicshow.android.download.start" -> {
                MLogger.d("AAA_CHECK","BROADCAST_ACTION_DOWNLOAD_START")
                val startDownloadInfo : UpdownInfo? = pendingIntent.getParcelableExtra("com.fensatra.musicshow.android.download::info")

                startDownloadInfo?.let {
                    // "start" is passed as 101, which becomes -3.
                    sendDownloadStateToFlutter(it, 101)
                }
            }

            "com.fensatra.musicshow.android.download.ing" -> {
                val ingDownloadInfo = pendingIntent.getParcelableExtra<UpdownInfo>("com.fensatra.musicshow.android.download::info")
                ingDownloadInfo?.let {
                    // Progress is sent only when contentId is set. Flutter reads the list by
                    // position: contentId, doSize, then fileSize.
                    it.contentId?.let { contentId ->
                        MLogger.d("AAA_CHECK", "BROADCAST_ACTION_DOWNLOAD_ING UpdownInfo = ${UpdownInfo}")
                        val data : MutableList<Any> = mutableListOf()
                        data.add(contentId)
                        data.add(it.doSize)
                        data.add(it.fileSize)
                        MLogger.d("AAA_CHECK", "BROADCAST_ACTION_DOWNLOAD_ING fileSize = ${it.doSize} // contentId = ${it.contentId}")
                        mMethodChannel.invokeMethod("getDownloadProgress", data.toList())
                    }
                }
            }

            "com.fensatra.musicshow.android.download.pause" -> {
                val pauseDownloadInfo = pendingIntent.getParcelableExtra<UpdownInfo>("com.fensatra.musicshow.android.download::info")
                pauseDownloadInfo?.let {
                    // "pause" is passed as 102, which becomes -2.
                    sendDownloadStateToFlutter(it, 102)
                }
                MLogger.d("AAA_CHECK", "BROADCAST_ACTION_DOWNLOAD_PAUSE")
            }

            "com.fensatra.musicshow.android.download.stop" -> {
                val pauseDownloadInfo = pendingIntent.getParcelableExtra<UpdownInfo>("com.fensatra.musicshow.android.download::info")
                pauseDownloadInfo?.let {
                    // "stop" is passed as 104, which has no case in the mapping, so Flutter
                    // receives 0.
                    sendDownloadStateToFlutter(it, 104)
                }
                MLogger.d("AAA_CHECK", "BROADCAST_ACTION_DOWNLOAD_STOP")
            }

            "com.fensatra.musicshow.android.download.complete" -> {
                val pauseDownloadInfo = pendingIntent.getParcelableExtra<UpdownInfo>("com.fensatra.musicshow.android.download::info")
                pauseDownloadInfo?.let {
                    // "complete" is passed as 105, which becomes 1.
                    sendDownloadStateToFlutter(it, 105)
                }
                MLogger.d("AAA_CHECK", "BROADCAST_ACTION_DOWNLOAD_COMPLETE")
            }

            "com.fensatra.musicshow.android.download.cancel" -> {
                val pauseDownloadInfo = pendingIntent.getParcelableExtra<UpdownInfo>("com.fensatra.musicshow.android.download::info")
                pauseDownloadInfo?.let {
                    // "cancel" also passes 104, so Flutter receives 0 and gets the same code as
                    // for "stop".
                    sendDownloadStateToFlutter(it, 104)
                }
                MLogger.d("AAA_CHECK", "BROADCAST_ACTION_DOWNLOAD_CANCEL")
            }
        }
    }

    /**
     * A null contentId becomes an empty string. The arguments go in the order contentId, fileSize,
     * doSize, which differs from the order of the progress list.
     */
    private fun convertToWebProgressData(info: UpdownInfo): DownLoadConst.DownloadProgressData {
        return DownLoadConst.DownloadProgressData(
            info.contentId ?: "",
            info.fileSize,
            info.doSize,
        )
    }

    /*
    다운로드 이벤트 콜백
     */
    fun sendDownloadStateToFlutter(updownInfo: UpdownInfo, state : Int ) {
        MLogger.d("AAA_CHECK", "GET_DOWNLOAD_STATE contentId = ${updownInfo.contentId?:"noId"} // status = ${WHUpdownModel.convertTo(updownInfo).status}")

        // This remaps the receiver's codes to the codes Flutter expects. For example, 102 and 103
        // both become -2, 900 also becomes -2, and any code not listed, such as 104, becomes 0.
        val whStateCode : Int = when(state) {
            100 -> -1           // 다운로드 추가
            101 -> -3           // 다운로드 시작
            102, 103 -> -2      // 다운로드 일시정지
            105 -> 1
            900 -> -2
            else -> 0
        }

        val data : MutableList<Any> = mutableListOf()
        // Without a contentId nothing is sent; only the log line above runs.
        updownInfo.contentId?.let { contentId ->
            MLogger.d("AAA_CHECK", "GET_DOWNLOAD_STATE contentId = ${contentId} // status = ${whStateCode}")
            data.add(contentId)
            data.add(whStateCode)
            mMethodChannel.invokeMethod("getDownloadState", data.toList())
        }

    }
}
