/*
 * Maps file names to a coarse file category. getExtension returns the text after the last dot of a
 * name. getType lowercases such an extension with the default locale and looks it up in a static
 * table, which the companion's init block fills once before either function first runs. Null and
 * any extension not in the table both yield ETC. Both functions are static and keep no state
 * beyond that table.
 */
package com.fensatra.musicshow.download.utils

import java.util.HashMap
import java.util.Locale

class ExtensionUtil {
    /**
     * Categories returned by getType. ETC is the fallback for null or unlisted extensions, and no
     * table entry maps to it directly.
     */
    enum class TYPE {
        EXCEL, PPT, WORD, PDF, HWP, INSTALL, TXT, ZIP,
        IMAGE, VIDEO, AUDIO, ETC
    }

    companion object {
        /**
         * Keys are lowercase extensions without the dot. Entries are written only in the init
         * block below, so getType only ever reads the table.
         */
        private val extensions = HashMap<String, TYPE>()

        @JvmStatic
        fun getType(ext: String?): TYPE {
            // A null extension becomes the empty key, which has no entry, so it falls through to
            // ETC like any unknown key. Lowercasing makes the lookup case-insensitive: "MP3" finds
            // "mp3" and returns AUDIO.
            return extensions[if (ext != null) ext.lowercase(Locale.getDefault()) else ""]
                ?: return TYPE.ETC
        }

        init {
            //excel
            extensions["xls"] = TYPE.EXCEL
            extensions["xlsx"] = TYPE.EXCEL
            extensions["xlk"] = TYPE.EXCEL
            extensions["xltx"] = TYPE.EXCEL
            //ppt
            extensions["ppt"] = TYPE.PPT
            extensions["pptx"] = TYPE.PPT
            extensions["pot"] = TYPE.PPT
            extensions["pot"] = TYPE.PPT
            extensions["pps"] = TYPE.PPT
            extensions["ppsx"] = TYPE.PPT
            //word
            extensions["doc"] = TYPE.WORD
            extensions["docx"] = TYPE.WORD
            extensions["dot"] = TYPE.WORD
            extensions["dotx"] = TYPE.WORD
            //pdf
            extensions["pdf"] = TYPE.PDF
            //한글
            extensions["hwp"] = TYPE.HWP
            extensions["hwt"] = TYPE.HWP
            // txt
            extensions["txt"] = TYPE.TXT

            //설치파일
            extensions["apk"] = TYPE.INSTALL
            extensions["app"] = TYPE.INSTALL
            extensions["exe"] = TYPE.INSTALL

            //압축파일
            extensions["zip"] = TYPE.ZIP
            extensions["egg"] = TYPE.ZIP
            extensions["alz"] = TYPE.ZIP
            extensions["rar"] = TYPE.ZIP
            extensions["7z"] = TYPE.ZIP
            extensions["iso"] = TYPE.ZIP


            //이미지 파일
            extensions["jpg"] = TYPE.IMAGE
            extensions["jpeg"] = TYPE.IMAGE
            extensions["jpeg2000"] = TYPE.IMAGE
            extensions["jfif"] = TYPE.IMAGE
            extensions["exif"] = TYPE.IMAGE
            extensions["tiff"] = TYPE.IMAGE

            extensions["png"] = TYPE.IMAGE
            extensions["bmp"] = TYPE.IMAGE
            extensions["gif"] = TYPE.IMAGE
            extensions["ppm"] = TYPE.IMAGE
            extensions["pgm"] = TYPE.IMAGE
            extensions["pbm"] = TYPE.IMAGE
            extensions["bpg"] = TYPE.IMAGE

            //음악
            extensions["mp3"] = TYPE.AUDIO
            extensions["ogg"] = TYPE.AUDIO
            extensions["wma"] = TYPE.AUDIO
            extensions["wav"] = TYPE.AUDIO
            extensions["au"] = TYPE.AUDIO
            extensions["rm"] = TYPE.AUDIO
            extensions["mid"] = TYPE.AUDIO

            //비디오
            extensions["3gp"] = TYPE.VIDEO
            extensions["3g2"] = TYPE.VIDEO
            extensions["k3g"] = TYPE.VIDEO
            extensions["flv"] = TYPE.VIDEO
            extensions["f4v"] = TYPE.VIDEO
            extensions["f4a"] = TYPE.VIDEO
            extensions["f4b"] = TYPE.VIDEO
            extensions["f4p"] = TYPE.VIDEO
            extensions["mpg"] = TYPE.VIDEO
            extensions["mpeg"] = TYPE.VIDEO
            extensions["vob"] = TYPE.VIDEO
            extensions["asf"] = TYPE.VIDEO
            extensions["mkv"] = TYPE.VIDEO
            extensions["m2v"] = TYPE.VIDEO
            extensions["mts"] = TYPE.VIDEO
            extensions["ts"] = TYPE.VIDEO
            extensions["tp"] = TYPE.VIDEO
            extensions["vp8"] = TYPE.VIDEO
            extensions["vp9"] = TYPE.VIDEO
            extensions["avi"] = TYPE.VIDEO
            extensions["m2ps"] = TYPE.VIDEO
            extensions["ps"] = TYPE.VIDEO
            extensions["mov"] = TYPE.VIDEO
            extensions["qt"] = TYPE.VIDEO
            extensions["mxf"] = TYPE.VIDEO
            extensions["webm"] = TYPE.VIDEO
            extensions["dat"] = TYPE.VIDEO
            extensions["m2ts"] = TYPE.VIDEO
            extensions["m2t"] = TYPE.VIDEO
            extensions["mp4"] = TYPE.VIDEO
            extensions["mp4a"] = TYPE.VIDEO
            extensions["mp4b"] = TYPE.VIDEO
            extensions["mp4v"] = TYPE.VIDEO
            // A later put replaces an earlier one, so this overrides the AUDIO entry for "rm"
            // above, and getType("rm") returns VIDEO.
            extensions["rm"] = TYPE.VIDEO
            extensions["ram"] = TYPE.VIDEO
            extensions["wmv"] = TYPE.VIDEO
        }

        @JvmStatic
        fun getExtension(fileName: String?): String? {
            val fileNameChks = fileName
            var ext: String? = null
            if (fileNameChks != null) {
                if (fileNameChks.isNotEmpty()) {
                    // lastIndexOf picks the final dot, so "a.b.mp4" gives "mp4". A name ending in
                    // a dot gives "", which getType reports as ETC. A name with no dot, an empty
                    // name or null gives null.
                    val idx = fileNameChks.lastIndexOf(".")
                    if (idx >= 0) {
                        ext = fileNameChks.substring(idx + 1)
                    }
                }
            }
            return ext
        }
    }
}
