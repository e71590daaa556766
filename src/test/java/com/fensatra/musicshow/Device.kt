package com.fensatra.musicshow

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.telephony.PhoneStateListener
import android.telephony.SubscriptionManager
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import androidx.window.layout.DisplayFeature
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowInfoTrackerDecorator
import androidx.window.layout.WindowLayoutInfo
import com.fensatra.musicshow.utilities.UsimAgentManager
import com.priralio.tsmproxy.UsimAgentService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowTelephonyManager
import org.robolectric.shadows.util.DataSource
import servers.AdServer
import servers.TsmVersionServer

/**
 * The device the app runs on, as the host sets it up: network, SIM, fold, installed agent app, media
 * files. Used by the launcher (["device", what, value] calls) and by the tests.
 */
class Device(private val app: Application) {
    private val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    private val fold = MutableStateFlow<WindowLayoutInfo?>(null)
    private var tsmServer: TsmVersionServer? = null
    private var adServer: AdServer? = null

    init {
        // The window manager reports the fold the host sets.
        WindowInfoTracker.overrideDecorator(object : WindowInfoTrackerDecorator {
            override fun decorate(tracker: WindowInfoTracker) = object : WindowInfoTracker by tracker {
                override fun windowLayoutInfo(activity: android.app.Activity) = fold.filterNotNull()
            }
        })
    }

    fun network(type: String) {
        val shadow = shadowOf(connectivity)
        val info = when (type) {
            "WIFI" -> ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
            "CELLULAR" -> ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED)
            else -> null
        }
        shadow.setActiveNetworkInfo(info)
        if (info != null) {
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(if (type == "WIFI") NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
            shadow.setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        }
    }

    /** The network type the modem reports, e.g. [TelephonyManager.NETWORK_TYPE_LTE], and its 5G override. */
    fun telephonyDisplayInfo(networkType: Int, overrideNetworkType: Int = TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE) =
        telephony.setTelephonyDisplayInfo(TelephonyDisplayInfo(networkType, overrideNetworkType, false))

    /** A call coming in (TelephonyManager.CALL_STATE_RINGING), taken or ended. */
    fun callState(state: Int) = telephony.setCallState(state)

    fun operator(name: String) = telephony.setNetworkOperatorName(name)
    fun roaming(on: Boolean) = telephony.setIsNetworkRoaming(on)

    /** The SIM's number; as with a new SIM, the call-forwarding indicator's listeners hear of it. */
    fun line1Number(number: String) {
        telephony.setLine1Number(number)
        val listeners = ShadowTelephonyManager::class.java.getDeclaredMethod("getListenersForFlags", Int::class.javaPrimitiveType)
            .apply { isAccessible = true }.invoke(telephony, PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR) as Iterable<*>
        listeners.forEach { (it as PhoneStateListener).onCallForwardingIndicatorChanged(false) }
    }

    /** Another app takes audio focus, or gives it back ([gain]); the app's focus request hears of it. */
    fun audioFocus(gain: Boolean) = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest?.listener
        ?.onAudioFocusChange(if (gain) AudioManager.AUDIOFOCUS_GAIN else AudioManager.AUDIOFOCUS_LOSS)

    fun dataSaver(on: Boolean) {
        shadowOf(connectivity).setRestrictBackgroundStatus(
            if (on) ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED else ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED
        )
        app.sendBroadcast(Intent(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED))
    }

    /** FLAT, HALF_OPENED, or NONE for a device with no fold. */
    fun fold(state: String) {
        val features: List<DisplayFeature> = if (state == "NONE") emptyList() else listOf(object : FoldingFeature {
            override val bounds = android.graphics.Rect(0, 500, 1000, 500)
            override val isSeparating = state == "HALF_OPENED"
            override val occlusionType = FoldingFeature.OcclusionType.NONE
            override val orientation = FoldingFeature.Orientation.HORIZONTAL
            override val state = if (state == "FLAT") FoldingFeature.State.FLAT else FoldingFeature.State.HALF_OPENED
        })
        fold.value = WindowLayoutInfo(features)
    }

    /** A SIM in the tray (READY) or none (ABSENT); [iccid] is what the subscription shows, [agentIccid] what the card holds. */
    fun sim(state: String, iccid: String? = null, agentIccid: String? = null) {
        telephony.setSimState(if (state == "READY") TelephonyManager.SIM_STATE_READY else TelephonyManager.SIM_STATE_ABSENT)
        val subscriptions = shadowOf(app.getSystemService(SubscriptionManager::class.java))
        val info = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setIccId(iccid ?: "").buildSubscriptionInfo()
        subscriptions.setActiveSubscriptionInfos(info)
        ShadowSubscriptionManager.setActiveDataSubscriptionId(1)
        telephony.setSimSerialNumber(agentIccid ?: iccid ?: "")
    }

    /** The USIM agent app installed at [version], its service bindable. */
    fun usimAgent(version: String) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = UsimAgentManager.USIM_AGENT_PACKAGE
            versionName = version
        })
        val intent = Intent(UsimAgentManager.USIM_AGENT_SERVICE_ACTION).setPackage(UsimAgentManager.USIM_AGENT_PACKAGE)
        val binder = Robolectric.buildService(UsimAgentService::class.java).create().get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(UsimAgentManager.USIM_AGENT_PACKAGE, UsimAgentService::class.java.name), binder
        )
    }

    /** The TSM version server on this machine, announcing the agent [version]; the setting points TsmUtil at it. */
    fun tsmServer(version: String, resultCode: String = "0000"): TsmVersionServer {
        tsmServer?.close()
        return TsmVersionServer(version, resultCode).also {
            tsmServer = it
            System.setProperty("tsm.server.url", it.url)
        }
    }

    /** The ad server on this machine; the ad.server.url setting points the ad agent at it. */
    fun adServer(version: String = "20261217", contingency: String = "", contingencyTime: String = ""): AdServer {
        adServer?.close()
        return AdServer(version, contingency, contingencyTime).also {
            adServer = it
            System.setProperty("ad.server.url", it.url)
        }
    }

    /** Free space on the shared storage where downloads go. */
    fun storage(freeBytes: Long) {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED)
        val blocks = (freeBytes / 4096).toInt()
        ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), blocks * 2, blocks, blocks)
    }

    /** A media file the media player can open, [durationMs] long. */
    fun media(url: String, durationMs: Int) =
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(durationMs, 0))

    fun close() {
        tsmServer?.close()
        System.clearProperty("tsm.server.url")
        adServer?.close()
        System.clearProperty("ad.server.url")
        WindowInfoTracker.reset()
    }
}
