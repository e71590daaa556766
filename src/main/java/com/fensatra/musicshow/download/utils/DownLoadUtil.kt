/*
 * Builds request metadata and prepares download URLs and records for the download feature.
 * makeWebUIHeader gathers device, OS and network details into an InitHeaderData.
 * getUserAgentHeader reuses that header to compose a semicolon-separated user agent string, adding
 * the network type, a service-dependent streaming type and the content id. On IPv6 networks,
 * setDownLoadIPv6 rewrites an http URL with a dotted IPv4 host into a bracketed IPv6 host, leaving
 * the URL unchanged otherwise or on any failure. makeDownloadVideoDataMap flattens a stored
 * download row and its JSON content info into a string-keyed map with a numeric download status.
 */
package com.fensatra.musicshow.download.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.google.gson.Gson
import com.fensatra.musicshow.download.constant.DownLoadConst
import com.fensatra.musicshow.download.data.InitHeaderData
import com.fensatra.musicshow.download.database.model.WHUpdownModel
import com.fensatra.musicshow.utilities.Cmd
import com.fensatra.musicshow.utilities.MLogger
import com.fensatra.musicshow.utilities.NetworkUtility
import com.fensatra.musicshow.utilities.getPreference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Values are read fresh on each call; the carrier code is fetched once so the same value feeds
 * both carrier_type and the CDN lookup, which is told whether that code equals "L".
 */
fun makeWebUIHeader(context: Context): InitHeaderData {
    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    val carrierType = NetworkUtility.getCarrier(context)

    return InitHeaderData(
        model = Build.MODEL.replace(" ", ""),
        os_info = "android_" + Build.VERSION.RELEASE,
        net_type = NetworkUtility.getNetworkInfo(context),
        ip_addr = NetworkUtility.getIPAddress(context),
        service_id = "vvmu.sic0.0000",
        carrier_type = carrierType,
        bu_yn = "Y",
        cdn_type = NetworkUtility.getNetworkCDNType(context, "L" == carrierType)
    )
}

/**
 * Combines fields from makeWebUIHeader with live connectivity state, so each call queries the
 * network again and stamps the current local time to the second.
 */
fun getUserAgentHeader(context: Context, serviceGb: String, albumId: String): String {
    val webUIheader: InitHeaderData = makeWebUIHeader(context)
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val mac_addr = webUIheader.mac_addr
    val os_info = webUIheader.os_info
    val model = webUIheader.model
    // A carrier type of "E" is sent as an empty field; any other value passes through unchanged.
    val carrier_type = if (webUIheader.carrier_type == "E") "" else webUIheader.carrier_type
    var network_type = ""
    // The checks run in order, so a 5G-only connection wins over mere 5G support, and the active
    // network type is consulted only when neither holds.
    network_type = if (Check5GManager.getInstance().isConn5gOnly()) {
        "5G"
    } else if (Check5GManager.getInstance().isSupport5GNetwork()) {
        "5G_ADDED"
    } else {
        // No active network yields an empty field; Bluetooth is reported as "Wifi", mobile as
        // "LTE", and any other type as empty.
        val ni = cm.activeNetworkInfo
        if (ni == null) "" else when (ni.type) {
            ConnectivityManager.TYPE_WIFI,
            ConnectivityManager.TYPE_BLUETOOTH -> "Wifi"
            ConnectivityManager.TYPE_MOBILE -> "LTE"
            else -> ""
        }
    }

    val streaming_quality = "basic"
    val streaming_ver = "12.00.00"
    var streaming_type = ""
    // Service codes V21 and V23 map to the 2D type and V1S, V1U, V3S and V3U to the 3D type; any
    // other code leaves streaming_type empty.
    when(serviceGb) {
        "V21","V23" -> {
            streaming_type = "idol_Live_2DVR"
        }
        "V1S","V1U","V3S","V3U" -> {
            streaming_type = "idol_Live_3DVR"
        }
    }
    val contents_id : String = albumId

    // The timestamp is appended directly to the fixed prefix with no separator, then the nine
    // fields follow, each terminated by ";", so empty values still keep their slot.
    val userAgentKt = "M0MUSIC00000" +
            SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date()) +
            ";" + mac_addr +
            ";" + os_info +
            ";" + model +
            ";" + carrier_type +
            ";" + network_type +
            ";" + streaming_quality +
            ";" + streaming_ver +
            ";" + streaming_type +
            ";" + contents_id +
            ";"
    return userAgentKt
}

fun setDownLoadIPv6(context: Context, path: String, useInternetPrefix: Boolean = false): String {

    var networkURL = ""
    if (NetworkUtility.checkIpv6(context)) {
        try {
            MLogger.d("PATH : ${path}  /  Use InternetPrefix : $useInternetPrefix")
            val originUri: Uri? = Uri.parse(path)
            var hdtv64UrlPrefix: String = if (!TextUtils.isEmpty(networkURL)) networkURL else getPreference(
                context,
                Cmd.HDTV64_PREFIX,
                "2001:db8:E000:://96"
            )

            var internet64UrlPrefix: String = networkURL
            if (TextUtils.isEmpty(networkURL)) internet64UrlPrefix =
                getPreference(context, Cmd.INTERNET64_PREFIX, "64:ff9b::/96")
            // The internet prefix replaces the default one either when the caller asks for it or,
            // below, when the URL's Prefix query parameter is "I"; a missing or other value keeps
            // the default.
            if (useInternetPrefix) hdtv64UrlPrefix = internet64UrlPrefix

            val prefixParam: String? = originUri!!.getQueryParameter("Prefix")

            if (!TextUtils.isEmpty(prefixParam)) {
                MLogger.e("KYG  ===  set_IPv6::frozenParam : $prefixParam")
                if (prefixParam == "I") {
                    hdtv64UrlPrefix = internet64UrlPrefix
                }
            }

            // Everything from the first "/" onward, such as "/96", is cut off so only the address
            // part of the prefix remains; a prefix without "/" makes substring throw and ends in
            // the catch.
            val hdNotiPrefix = hdtv64UrlPrefix.substring(hdtv64UrlPrefix.indexOf("/"), hdtv64UrlPrefix.length)
            hdtv64UrlPrefix = hdtv64UrlPrefix.replace(hdNotiPrefix, "")

            var nullIpaddr: String? = path.replace("http://", "")

            val pos = nullIpaddr!!.indexOf(":")
            if (pos > -1) {
                nullIpaddr = nullIpaddr.substring(0, pos)
            } else {
                val pos = nullIpaddr.indexOf("/")
                if (pos > -1) {
                    nullIpaddr = nullIpaddr.substring(0, pos)
                } else {
                    return path
                }
            }

            // Whatever follows the host, including port and path, is kept verbatim and appended
            // after the bracketed address.
            val nullport = path.replace("http://$nullIpaddr", "")

            val hexOctets = ArrayList<String>()
            val ipaddr = nullIpaddr.replace(".", ";")

            val host = ipaddr.split(";".toRegex()).dropLastWhile { it.isEmpty() }

            // Each IPv4 octet becomes two hex digits appended to the IPv6 prefix
            for (i in host.indices) {
                val h = Integer.toHexString(ipaddr.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[i].toInt())
                if (h.length < 2) hexOctets.add("0$h") else hexOctets.add(h)
            }

            // Only the first four octets are used, joined as two groups of four hex digits; fewer
            // than four parts throw an index error that the catch handles.
            val nullhexIPV6 = hexOctets[0] + hexOctets[1] + ":" + hexOctets[2] + hexOctets[3]
            val fixURL = "http://[$hdtv64UrlPrefix$nullhexIPV6]$nullport"
            MLogger.e("KYG   === set_IPv6::prefixURL : $fixURL")
            return fixURL
        } catch (e: Exception) {
            e.printStackTrace()
        }
    } else {
        MLogger.e("KYG  set_IPv6::pathURL : $path")
        return path
    }

    return path
}


/**
 * Content metadata comes from the JSON in model.contentInfo parsed into DownloadData, while file
 * path, sizes, creation time and status come from the model itself; both sizes are stored as
 * Double.
 */
fun makeDownloadVideoDataMap(model: WHUpdownModel): HashMap<String, Any> {
    val map = HashMap<String, Any>()

    val mDownloadData : DownLoadConst.DownloadData = Gson().fromJson(model.contentInfo, DownLoadConst.DownloadData::class.java)

    map["contentsId"] = mDownloadData.contentId
    map["type"] = mDownloadData.type
    map["badge"] = mDownloadData.badge
    map["hevc"] = mDownloadData.hevcYn
    map["title"] = mDownloadData.contentTitle
    map["thumbnailUrl"] = mDownloadData.thumbnailUrl
    map["artistName"] = "아티스트 네임"
    map["contentPath"] = model.filePath
    map["fileTotalSize"] =  model.fileSize.toDouble()
    map["totalBytesRead"] = model.doSize.toDouble()

    // Each of the three slots takes the matching list element, or "" when downloadUrl is null.
    map["downloadUrl1"] = mDownloadData.downloadUrl?.get(0) ?: ""
    map["downloadUrl2"] = mDownloadData.downloadUrl?.get(1) ?: ""
    map["downloadUrl3"] = mDownloadData.downloadUrl?.get(2) ?: ""

    // createdAt is rendered as a 17-digit string down to milliseconds, with no separators.
    val formatter = SimpleDateFormat("yyyyMMddHHmmssSSS")
    val createDate = formatter.format(model.createdAt)
    map["downloadTryTime"] = createDate

    val dwStatus = model.status
    var mediaStatus = 0
    // Status codes map to media states: 100 to -1; 900, 102 and 103 to -2; 101 to -3; 105 to 1;
    // every other code to 0.
    mediaStatus = when (dwStatus) {
        100 -> -1
        900 -> -2
        102,103 -> -2
        101 -> -3
        105 -> 1
        else -> 0
    }

    map["downloadStatus"] = mediaStatus
    MLogger.d(
        "KJS_CHECK",
        "mDownloadData.contentId = " + mDownloadData.contentId + " // model.status = " + model.status
    )
    return map
}
