/*
 * Holds a flat set of string values as one record that Gson reads and writes under the short
 * annotated keys instead of the Kotlin property names.
 */
package com.fensatra.musicshow.download.data

import com.google.gson.annotations.SerializedName

/**
 * Every property is a mutable String with a default, so the class can be built with no arguments:
 * run_type starts as "basic", device as "PHONE", and all the others as empty strings until set.
 */
data class InitHeaderData(
    @SerializedName("WU-RA") var run_type: String = "basic",
    @SerializedName("WUD-MD") var model: String = "",
    @SerializedName("WUD-OI") var os_info: String = "",
    @SerializedName("WUD-DI") var device: String = "PHONE",
    @SerializedName("WUN-NT") var net_type: String = "",
    @SerializedName("WUN-IA") var ip_addr: String = "",
    @SerializedName("WUN-MA") var mac_addr: String = "",
    @SerializedName("WUN-CT") var carrier_type: String = "",
    @SerializedName("WUN-RM") var roaming: String = "",
    @SerializedName("WUN-BG") var base_gb: String = "",
    @SerializedName("WUN-BC") var base_cd: String = "",
    @SerializedName("WUN-IG") var isSupport5GNetwork: String = "",
    @SerializedName("WUD-UI") var uniqueId: String = "",
    @SerializedName("WUD-VS") var appVersion: String = "",
    @SerializedName("WUD-US") var iccid: String = "",
    @SerializedName("WUS-SI") var service_id: String = "",
    @SerializedName("WUS-BU") var bu_yn: String = "",
    @SerializedName("WUN-CD") var cdn_type: String = ""
)
