/*
 * Resolves the app's external storage folder and creates its Certificate and .nomedia entries on
 * construction. setCudoDebugLog later creates the VOD/Debug/CudoDebugLog folders and points a
 * cudo.player at a timestamped log file there.
 */
package com.fensatra.musicshow.player

import android.content.Context
import android.os.Build
import android.os.Environment

import cudo.player

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PlayerDebugSetting(val context: Context) {

    private val debugFileNameBySetCarm = "cudo_set_carm_pre"
    private val debugFileNameByPlayRun = "cudo_play_run"

    var mConfigFile: File
    var mDebugLogFile: File
    var mCudoDebugLogFile: File


    init {
        val packagePath = "Android/data/${context.packageName}"
        var path: String
        // From Android Q, the path is the parent of the app-specific external files directory.
        // Before Q, it is built from the external storage root plus Android/data/<package>.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            path = context.getExternalFilesDir(null)?.parent.toString()
        } else
            path = Environment.getExternalStorageDirectory().absolutePath + File.separator + packagePath
        mConfigFile = File("$path/Certificate")
        mDebugLogFile = File("$path/VOD/Debug")
        mCudoDebugLogFile = File("$path/VOD/Debug/CudoDebugLog")

        val nomediafile = File("$path/.nomedia")

        val mPath = File(path)
        if (!mPath.exists()) {
            mPath.mkdirs()
        }

        if (!mConfigFile.exists()) {
            mConfigFile?.mkdirs()
        }

        if (!nomediafile.exists()) {
            nomediafile.mkdirs()
        }
    }


    /**
     * cudo 디버그 설정
     */
    fun setCudoDebugLog(player: cudo.player, isCarm:Boolean = false) {
        // Both debug folders are created first, so the log file's directory exists before the
        // player is given its path.
        if (!mDebugLogFile.exists()) {
            mDebugLogFile.mkdirs()
        }
        if (!mCudoDebugLogFile.exists()) {
            mCudoDebugLogFile.mkdirs()
        }

        val dateFormater = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
        val path = mCudoDebugLogFile.absolutePath
        // isCarm picks the prefix. For example, true yields cudo_set_carm_pre_<yyyyMMddHHmmss>.txt
        // inside CudoDebugLog.
        val cudoLog = (if (isCarm) debugFileNameBySetCarm else debugFileNameByPlayRun)

        // <cudoLog>_yyyyMMddHHmmss.txt
        player._set_debug(
            false,
            "${path ?: ""}/${cudoLog}_${dateFormater.format(Date())}.txt",
            0x6400000.toLong()
        )
    }

}
