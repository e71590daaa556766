/*
 * Answers storage questions for downloads: where a download's cache file lives, whether enough
 * space is free for it, and how large internal or external storage is. It also formats byte counts
 * for display. All members sit in a companion object and keep no state, so each call reads the
 * file system or StatFs anew. checkStorage depends on getAvailableExternalMemorySize, which
 * reports -1 when external storage is not mounted. Download and certificate paths are both built
 * under the app's external Downloads directory.
 */
package com.fensatra.musicshow.download.utils

import android.content.Context
import android.os.Environment
import android.os.StatFs
import com.fensatra.musicshow.download.service.model.UpdownInfo
import com.fensatra.musicshow.utilities.MLogger
import java.io.File
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow

class EnvironmentUtil {

    companion object {
        /**
         * Method for returning the cache file of the given download
         *
         * @param context
         * @param updownInfo
         * @return cache file
         */
        fun makeCacheFile(context: Context, updownInfo: UpdownInfo): File {
            // An existing file at cachePath is returned as is; otherwise a file named fileName is
            // placed in the external cache directory, or in the internal cache directory when the
            // external path is null or blank.
            var cacheFile: File
            val externalFile: File? = context.getExternalCacheDir()
            // Creates the external cache directory only when it is known but missing; a null
            // directory is skipped and handled by the fallback below.
            if (externalFile != null && !externalFile.exists()) context.externalCacheDir?.mkdir()

            cacheFile = if (updownInfo.cachePath != null && File(updownInfo.cachePath).exists()) {
                File(updownInfo.cachePath)
            } else if (context.externalCacheDir?.absolutePath.isNullOrBlank()) {
                File(context.cacheDir, updownInfo.fileName)
            } else {
                File(context.externalCacheDir, updownInfo.fileName)
            }

            return cacheFile
        }

        /**
         * Method for checking storage availability
         */
        fun checkStorage(updownInfo: UpdownInfo):Boolean {
            var bytesAvailable :Long = EnvironmentUtil.getAvailableExternalMemorySize()
            // For a known size only the bytes not yet downloaded count, e.g. fileSize 100 MB with
            // doSize 40 MB leaves 60 MB; a size of zero or less is used unchanged.
            var remainSize: Long = if (updownInfo.fileSize <= 0) updownInfo.fileSize else updownInfo.fileSize - updownInfo.doSize
            MLogger.d("KJS_CHECK >> bytesAvailable : $bytesAvailable")
            MLogger.d("KJS_CHECK >> remainSize : $remainSize")
            // Requires twice the remaining size to be free, so 60 MB left needs 120 MB available.
            // With a size of 0, the check passes whenever zero or more bytes are reported, but
            // unmounted external storage reporting -1 fails it.
            return bytesAvailable >= remainSize*2
        }

        /**
         * Method for check memory status
         *
         * @return true if External Memory is available
         */
        @JvmStatic
        val isExternalMemoryAvailable: Boolean
            get() = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

        /**
         * Method to fetch Internal Storage size
         *
         * @return total internal storage size
         */
        fun getTotalInternalMemorySize(): Long {
            val path = Environment.getDataDirectory()
            val stat = StatFs(path.path)
            // Block count and block size are both widened to Long before multiplying, so large
            // volumes do not overflow Int.
            val blockSize = stat.blockSize.toLong()
            val totalBlocks = stat.blockCount.toLong()
            return totalBlocks * blockSize
        }

        /**
         * Method to fetch Internal Storage available size
         *
         * @return available Internal Storage Size
         */
        fun getAvailableInternalMemorySize(): Long {
            val path = Environment.getDataDirectory()
            val stat = StatFs(path.path)
            val blockSize = stat.blockSize.toLong()
            val availableBlocks = stat.availableBlocks.toLong()
            return availableBlocks * blockSize
        }

        /**
         * Method to fetch external storage size
         *
         * @return return external storage size
         */
        fun getTotalExternalMemorySize(): Long {
            // Returns -1 instead of a size when external storage is not mounted, so a negative
            // result means unavailable.
            if (isExternalMemoryAvailable) {
                val path = Environment.getExternalStorageDirectory()
                val stat = StatFs(path.path)
                val blockSize = stat.blockSize.toLong()
                val totalBlocks = stat.blockCount.toLong()
                return totalBlocks * blockSize
            } else {
                return -1
            }
        }

        /**
         * Method to fetch External storage available size
         *
         * @return returns External storage available size
         */
        fun getAvailableExternalMemorySize(): Long {
            if (isExternalMemoryAvailable) {
                val path = Environment.getExternalStorageDirectory()
                val stat = StatFs(path.path)
                val blockSize = stat.blockSize.toLong()
                val availableBlocks = stat.availableBlocks.toLong()
                return availableBlocks * blockSize
            } else {
                return -1
            }
        }


        /**
         * Method for format storage size
         */
        fun formatSize(size: Long): String {
            // Divides by 1024 at most twice using integer division, so the largest unit is MB and
            // fractions are dropped; e.g. 1,500,000 becomes 1464 KB, then 1 MB, giving "1MB".
            var sizeTemp = size
            var suffix: String? = null

            if (sizeTemp >= 1024) {
                suffix = "KB"
                sizeTemp /= 1024
                if (sizeTemp >= 1024) {
                    suffix = "MB"
                    sizeTemp /= 1024
                }
            }

            val resultBuffer = StringBuilder(sizeTemp.toString())

            // Inserts a comma every three digits counting from the right, so 1000 becomes "1,000";
            // any suffix follows with no space.
            var commaOffset = resultBuffer.length - 3
            while (commaOffset > 0) {
                resultBuffer.insert(commaOffset, ',')
                commaOffset -= 3
            }

            if (suffix != null) resultBuffer.append(suffix)
            return resultBuffer.toString()
        }

        /**
         * Method for making User readable file size
         * @param size
         */
        fun readableFileSize(size: Long): String {
            // Zero and negative sizes short-circuit to "0B".
            if (size <= 0) return "0B"
            val units = arrayOf("B", "kB", "MB", "GB", "TB")
            // The unit index is the base-1024 logarithm rounded down; e.g. 1536 gives index 1 and
            // 1536 / 1024 = 1.5, shown as "1.5 kB" with at most one decimal.
            val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
            return DecimalFormat("#,##0.#").format(size / 1024.0.pow(digitGroups.toDouble())) + " " + units[digitGroups]
        }

        /**
         * The path is the absolute external Downloads directory followed by a "VR" folder.
         */
        fun getDownloadBasePath(context: Context, type: String): String {
            return "${context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath}" + File.separator + "VR"
        }

        /**
         * Shares the same external Downloads directory as the VR path, with "cert" as the last
         * segment.
         */
        fun getCertificatePath(context: Context): String {
            return "${context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath}" + File.separator + "cert"
        }
    }
}
