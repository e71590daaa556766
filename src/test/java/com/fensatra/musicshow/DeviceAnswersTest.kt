/*
 * Checks the device facts the app answers to Dart over the main method channel, with the Device
 * helper setting the network, SIM, operator, data saver and fold state before each question. Most
 * tests ask through callFromDart with no wait, so an answer has to be ready after one pass of the
 * main looper. A few tests call the utility classes directly, or watch the messages the app sends
 * to Dart, such as the data saver popup and the fold states.
 */
package com.fensatra.musicshow

import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import com.fensatra.musicshow.utilities.DeviceUtility
import com.fensatra.musicshow.utilities.EncryptedSharedPreferencesManager
import com.fensatra.musicshow.utilities.NetworkUtility
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceAnswersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val device = Device(app)
    private val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    private val engine = splash.flutterEngine!!

    @After
    fun closeDevice() = device.close()

    /**
     * With waitMs left at 0, the looper runs once and the value is read, so an answer not given by
     * then reads as null.
     */
    private fun ask(method: String) = engine.callFromDart(MAIN_CHANNEL, method).value

    @Test
    fun networkInfoFollowsTheConnectionAndTheDisplayInfoFetchedAfterPermissions() {
        device.network("CELLULAR")
        // permissionComplete comes before the display info is set, so the app can receive it; the
        // next assertion confirms it did.
        engine.callFromDart(MAIN_CHANNEL, "permissionComplete")
        device.telephonyDisplayInfo(TelephonyManager.NETWORK_TYPE_LTE)
        assertNotNull((app as MyApplication).mTelephonyDisplayInfo)
        // On cellular, the LTE network type reads "4G"; the UMTS type below reads "3G".
        assertEquals("4G", ask("getNetworkInfo"))
        device.telephonyDisplayInfo(TelephonyManager.NETWORK_TYPE_UMTS)
        assertEquals("3G", ask("getNetworkInfo"))
        // Off LG, Samsung and Xiaomi devices a 5G override is not counted: the LTE network type reads 4G.
        device.telephonyDisplayInfo(TelephonyManager.NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA)
        assertEquals("4G", ask("getNetworkInfo"))
        device.network("WIFI")
        assertEquals("WIFI", ask("getNetworkInfo"))
        // "NONE" clears the active network info, and the answer falls back to "ETC".
        device.network("NONE")
        assertEquals("ETC", ask("getNetworkInfo"))
    }

    @Test
    fun cellularWithoutDisplayInfoIsUnknown() {
        device.network("CELLULAR")
        // Cellular without any display info cannot be classed and also reads "ETC".
        assertEquals("ETC", ask("getNetworkInfo"))
    }

    @Test
    fun carrierRoamingAndPhoneNumberComeFromTheSim() {
        device.operator("LG U+")
        device.roaming(true)
        device.line1Number("+821012345678")
        // An operator name written with a space maps to the same letter as its spaceless form in
        // the next test.
        assertEquals("L", ask("getCarrier"))
        assertEquals(true, ask("getRoamingStatus"))
        // The leading "+82" of the SIM number becomes "0": +821012345678 reads 01012345678.
        assertEquals("01012345678", ask("getPhoneNumber"))
    }

    @Test
    fun carrierNamesMapToTheirLetter() {
        // An empty or unknown operator name maps to "E"; the name is the assertion message, so a
        // failure shows which name failed.
        for ((name, letter) in listOf("SKT" to "S", "KT" to "K", "olleh" to "K", "LGU+" to "L", "" to "E", "Verizon" to "E")) {
            device.operator(name)
            assertEquals(name, letter, NetworkUtility.getCarrier(app))
        }
    }

    @Test
    fun phoneNumberDefaultsWhenTheSimHasNone() {
        // No line number was set on the SIM, so the app's fixed default comes back.
        assertEquals("01080800000", ask("getPhoneNumber"))
    }

    @Test
    fun dataSaverIsAnsweredAndItsChangeShowsThePopup() {
        device.network("CELLULAR")
        assertEquals(false, ask("getDataSaver"))
        device.dataSaver(true)
        assertEquals(true, ask("getDataSaver"))
        // The popup message goes out asynchronously after the broadcast, so the looper is run
        // until it appears.
        awaitUntil { engine.sentToDart("com.fensatra.musicshow.methodchannel.popup").isNotEmpty() }
        assertEquals(listOf("showDataSaverPopup"), engine.sentToDart("com.fensatra.musicshow.methodchannel.popup"))
    }

    @Test
    fun dataSaverOnAnUnmeteredNetworkIsOff() {
        // On Wi-Fi the data saver counts as off even while it is on.
        device.network("WIFI")
        device.dataSaver(true)
        assertEquals(false, ask("getDataSaver"))
    }

    @Test
    fun foldStatesReachDart() {
        for ((i, state) in listOf("FLAT", "HALF_OPENED", "NONE").withIndex()) {
            device.fold(state)
            // Each state is awaited before the next is set; the fold value is a StateFlow, which
            // would otherwise pass on only the last value.
            awaitUntil { engine.sentToDart(MAIN_CHANNEL).size > i }
        }
        assertEquals(listOf("openFlexDevice", "halfFlexDevice", "closeFlexDevice"), engine.sentToDart(MAIN_CHANNEL))
    }

    @Test
    fun appUuidStoredByTheAppIsKeptAcrossStarts() {
        // With no stored ID, the answer is an empty string.
        assertEquals("", ask("getAppUUID"))
        EncryptedSharedPreferencesManager(app).putString("UNIQUE_ID", "uuid-1")
        // A second activity stands for the next start, which reads the ID stored in the encrypted
        // preferences.
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals("uuid-1", again.flutterEngine!!.callFromDart(MAIN_CHANNEL, "getAppUUID").value)
    }

    @Test
    fun screenAndDeviceIdsAreAnswered() {
        // The expected value is the utility's own output, so this checks the channel wiring rather
        // than the ID itself.
        assertEquals(DeviceUtility.encodeBase64(DeviceUtility.getUplusTvMEID()), ask("getUtvMeid"))
        val statusBar = app.resources.getIdentifier("status_bar_height", "dimen", "android")
        assertEquals(app.resources.getDimensionPixelSize(statusBar), ask("getAndroidStatusBarHeight"))
        // Only a non-negative height is checked, since the navigation bar can be absent.
        assertTrue((ask("getAndroidSoftNavigatorHeight") as Int) >= 0)
        // A fixed input and output pair pins the encoding that the ID answer above goes through.
        assertEquals("QUFCQg==", DeviceUtility.encodeBase64("AA:BB"))
    }
}
