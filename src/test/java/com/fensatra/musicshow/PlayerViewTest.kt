/*
 * Robolectric tests drive the player and ad player platform views through their Flutter method
 * channels, calling in from the Dart side on a fresh SplashActivity's engine. They check the calls
 * sent back to Dart and the state of the players held in the application's PlayerManager pool. The
 * device serves VIDEO as a 120 000 ms medium. After each test, stopAll stops every pooled player
 * before the device is closed. The remaining tests call PlayerError, DrmError, CudoPlayer and
 * PlayerManager directly to check error-code lookups, bandwidth selection, pool stopping and how
 * native events become Dart states.
 */
package com.fensatra.musicshow

import com.fensatra.musicshow.player.CudoPlayer
import com.fensatra.musicshow.player.DrmError
import com.fensatra.musicshow.player.PlayerError
import com.fensatra.musicshow.player.PlayerFactory
import com.fensatra.musicshow.player.PlayerManager
import cudo.msg
import cudo.state
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayerViewTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The 120_000 ms length comes back from getTotalTime as 120, so times on the channel are whole
     * seconds.
     */
    private val device = Device(app).apply { media(VIDEO, 120_000) }
    private val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    /**
     * The engine is the one the views register their channels on, so calls made here reach the
     * view handlers.
     */
    private val engine = splash.flutterEngine!!
    /**
     * This is the shared pool the views create their players in, so a view's instance number can
     * be looked up here.
     */
    private val manager = (app as MyApplication).mPlayerManager!!

    companion object {
        const val VIDEO = "file:///sdcard/Movies/video.mp4"
        /**
         * Each channel name ends with the view id given to createPlatformView: 1 for the player
         * and 2 for the ad player.
         */
        const val PLAYER = "com.fensatra.musicshow.methodchannel.player.1"
        const val AD_PLAYER = "com.fensatra.musicshow.methodchannel.ad.player.2"
    }

    @After
    fun stopAll() {
        // Players are stopped before the device closes, so none is still reading the medium.
        manager.allStop()
        device.close()
    }

    /**
     * These are the defaults for a plain local video. The extra pairs come last in hashMapOf, so
     * they replace a default with the same key. For example, video("IS_DRM" to "Y") gives IS_DRM
     * "Y" instead of false.
     */
    private fun video(vararg extra: Pair<String, Any?>) =
        hashMapOf<String, Any?>("PLAYER_MODE" to 0, "IS_DRM" to false, "IS_LIVE" to false, "URL1" to VIDEO, *extra)

    /**
     * Returns the STATE value of each onPlayerEvent call sent on the channel, in order. A channel
     * with nothing sent gives an empty list.
     */
    private fun events(channel: String) = engine.dartExecutor.sentToDart[channel].orEmpty()
        .filter { it.method == "onPlayerEvent" }.map { (it.arguments as Map<*, *>)["STATE"] }

    /**
     * Reads a private Int field of the view by reflection. The tests use it to get the instance
     * number the view holds in the manager.
     */
    private fun instance(view: Any, field: String) = view.javaClass.getDeclaredField(field).run { isAccessible = true; getInt(view) }

    @Test
    fun playerViewPlaysAndAnswersFromThePlayer() {
        val view = splash.createPlatformView("com.fensatra.musicshow.player", 1, hashMapOf<String, Any?>())
        // Creating the view already tells Dart it is ready, before any call is made.
        assertEquals(listOf("onReadyVideoView"), engine.sentToDart(PLAYER))
        // play is answered at once, while the player events arrive later, so the test waits for
        // them.
        assertTrue(engine.callFromDart(PLAYER, "play", video()).answered)
        assertTrue(awaitUntil { events(PLAYER).size == 3 })
        // The check is on the exact order of the first three states, not only on their presence.
        assertEquals(listOf(10, 13, 12), events(PLAYER))
        val player = manager.getPlayer(instance(view, "mMainPlayerInstanceNum"))!!
        assertTrue(player.isRunning())

        assertEquals(120, engine.callFromDart(PLAYER, "getTotalTime").value)
        // seek takes an absolute position in seconds. The test waits for state 15 before it reads
        // the position.
        engine.callFromDart(PLAYER, "seek", 60)
        assertTrue(awaitUntil { 15 in events(PLAYER) })
        assertEquals(60, engine.callFromDart(PLAYER, "getCurrentTime").value)
        // seek_10 moves relative to the current position: 60 + 10 = 70. The move is not immediate,
        // so the position is polled.
        engine.callFromDart(PLAYER, "seek_10", 10)
        assertTrue(awaitUntil { engine.callFromDart(PLAYER, "getCurrentTime").value == 70 })

        engine.callFromDart(PLAYER, "pause")
        assertTrue(awaitUntil { player.isPause() })
        engine.callFromDart(PLAYER, "resume")
        assertTrue(awaitUntil { player.isRunning() })
        engine.callFromDart(PLAYER, "mute", true)
        assertTrue(awaitUntil { player.isMute() })
        engine.callFromDart(PLAYER, "speed", 1.5)
        // Dart sends the speed as a Double 1.5, and the player keeps it as the Float 1.5f under
        // "_set_rate".
        assertTrue(awaitUntil { player.options["_set_rate"] == 1.5f })
        engine.callFromDart(PLAYER, "quality", PlayerFactory.PlayerQualityValue.HIGH.value)
        assertTrue(awaitUntil { player.getVideoInfo()!!["QUALITY_MODE"] == PlayerFactory.PlayerQualityValue.HIGH.value })

        // stop answers true and takes the player out of the pool, so its instance number no longer
        // resolves.
        assertEquals(true, engine.callFromDart(PLAYER, "stop").value)
        assertNull(manager.getPlayer(player.getInstanceNum()))
        assertFalse(player.isRunning())
    }

    /**
     * Starts play on the ad channel and waits until the view's mPlayerInstanceNum leaves -1 and
     * the manager reports that instance running. It then returns that player.
     */
    private fun playingAd(view: android.view.View): CudoPlayer {
        assertTrue(engine.callFromDart(AD_PLAYER, "play", video()).answered)
        assertTrue(awaitUntil { instance(view, "mPlayerInstanceNum") != -1 && manager.isRunning(instance(view, "mPlayerInstanceNum")) })
        return manager.getPlayer(instance(view, "mPlayerInstanceNum"))!!
    }

    @Test
    fun adPlayerViewPlaysPausesAndStops() {
        val view = splash.createPlatformView("com.fensatra.musicshow.ad.player", 2)
        val player = playingAd(view)
        assertTrue(player.isAdPlayer)
        assertEquals(120, engine.callFromDart(AD_PLAYER, "getTotalTime").value)
        assertEquals(0, engine.callFromDart(AD_PLAYER, "getCurrentTime").value)
        assertTrue(engine.callFromDart(AD_PLAYER, "pause").answered)
        assertTrue(awaitUntil { player.isPause() })
        assertTrue(engine.callFromDart(AD_PLAYER, "resume").answered)
        assertTrue(awaitUntil { player.isRunning() })
        assertTrue(engine.callFromDart(AD_PLAYER, "mute", true).answered)
        assertTrue(awaitUntil { player.isMute() })
        // The ad channel has no handler for rewind, so the call comes back as not implemented.
        assertTrue(engine.callFromDart(AD_PLAYER, "rewind").notImplemented)
        assertEquals(true, engine.callFromDart(AD_PLAYER, "stop", null, 3000).value)
        assertFalse(player.isRunning())
    }

    @Test
    fun disposingThePlayingAdViewStopsItsPlayerAndLeavesTheChannel() {
        val view = splash.createPlatformView("com.fensatra.musicshow.ad.player", 2)
        val player = playingAd(view)
        (view as io.flutter.plugin.platform.PlatformView).dispose()
        assertTrue(awaitUntil { !player.isRunning() })
        assertTrue(engine.callFromDart(AD_PLAYER, "pause").notImplemented)
    }

    @Test
    fun drmContentEndsInTheDrmErrorEvent() {
        splash.createPlatformView("com.fensatra.musicshow.player", 1, hashMapOf<String, Any?>())
        // The DRM flag is given as the String "Y" rather than false, together with a content id.
        engine.callFromDart(PLAYER, "play", video("IS_DRM" to "Y", "CONTENTS_ID" to "M0001"))
        assertTrue(awaitUntil { PlayerFactory.PleyerEventType.ERR_FROM_DRM.value in events(PLAYER) })
        // Only the last player event carries the error details checked below.
        val event = engine.dartExecutor.sentToDart[PLAYER]!!.last { it.method == "onPlayerEvent" }.arguments as Map<*, *>
        assertEquals(PlayerFactory.PleyerEventType.ERR_FROM_DRM.value, event["STATE"])
        assertEquals("Cn11045", event["POOQ_MSG"])
        assertEquals(false, event["IS_PREVIEW_END"])
        // This is the same code PlayerError.getPlayerErrorData gives for ERR_FROM_DRM below.
        assertEquals("An22917", event["CODE"])
    }

    @Test
    fun missingFileAndWrongArgumentsTakeTheirPaths() {
        splash.createPlatformView("com.fensatra.musicshow.player", 1, hashMapOf<String, Any?>())
        // A file that does not exist ends in the ERR_PREPARE event rather than an error answer to
        // play.
        engine.callFromDart(PLAYER, "play", video("URL1" to "file:///sdcard/none.mp4"))
        assertTrue(awaitUntil { PlayerFactory.PleyerEventType.ERR_PREPARE.value in events(PLAYER) })
        // A play map with only URL1, and a mute argument that is a String instead of a Boolean,
        // are both answered with an error.
        assertTrue(engine.callFromDart(PLAYER, "play", hashMapOf<String, Any?>("URL1" to VIDEO)).error != null)
        assertTrue(engine.callFromDart(PLAYER, "mute", "yes").error != null)
    }

    @Test
    fun setCarmAnswersTheRefusingLicenceServer() {
        val user = hashMapOf("SA_ID" to "M0MUSIC12345", "UUID" to "0123456789abcdef0123456789abcdef")
        // With this user map, setCarm answers false.
        assertEquals(false, engine.callFromDart(MAIN_CHANNEL, "setCarm", user, 3000).value)
    }

    @Test
    fun playerAndDrmErrorCodes() {
        // Error data is looked up by the msg ordinal.
        assertEquals("An22917", PlayerError.getPlayerErrorData(msg.ERR_FROM_DRM.ordinal).code)
        assertTrue(PlayerError.getPlayerErrorData(msg.ERR_FROM_RECEIVER.ordinal).message.isNotEmpty())
        assertTrue(PlayerError.getPlayerErrorData(msg.ERR_FILEIO.ordinal).message.isNotEmpty())
        // ERR_WRONGSTATE maps to code An22901 with an empty message.
        assertEquals(PlayerError.PlayerErrorData("An22901", ""), PlayerError.getPlayerErrorData(msg.ERR_WRONGSTATE.ordinal))
        // An ordinal with no entry, such as -1, falls back to An99999.
        assertEquals("An99999", PlayerError.getPlayerErrorData(-1).code)
        assertTrue(DrmError.getErrorCode(0x8000006L).isPreviewEndError())
        assertFalse(DrmError.getErrorCode(0x20000037L).isPreviewEndError())
        // The DRM code string is the value in decimal: 0x1000007 = 16 777 216 + 7 = 16777223.
        assertEquals("16777223", DrmError.getErrorCode(0x1000007L).code)
    }

    @Test
    fun qualitySelectsTheBandwidthRange() {
        val player = CudoPlayer(app)
        val lists = hashMapOf<String, Any?>(
            "AUTO_BANDWIDTH_LIST" to arrayListOf(100, 900), "HIGH_BANDWIDTH_LIST" to arrayListOf(1000, 2000),
            "ULTRA_HIGH_BANDWIDTH_LIST" to arrayListOf(3000, 4000), "BANDWIDTH_4K_LIST" to arrayListOf(5000, 6000)
        )
        // AUTO turns adaptive switching on and passes the auto list, as a Long array, as the LTE
        // bandwidth range.
        player.setBandwidth(lists, PlayerFactory.PlayerQualityValue.AUTO.value)
        assertEquals(true, player.options["_hls_set_enable_adaptive"])
        assertEquals(listOf(100L, 900L), (player.options["_hls_set_lte_bandwidth"] as Array<*>).toList())
        // ULTRA_HIGH turns adaptive off and fixes the bandwidth at the top of its list: 4000 from
        // [3000, 4000].
        player.setBandwidth(lists, PlayerFactory.PlayerQualityValue.ULTRA_HIGH.value)
        assertEquals(false, player.options["_hls_set_enable_adaptive"])
        assertEquals(4000L, player.options["_hls_set_fixed_bandwidth"])
        // A live 4K URL overrides the quality: even AUTO fixes 6000, the top of the 4K list.
        player.setBandwidth(lists, PlayerFactory.PlayerQualityValue.AUTO.value, isLive4kUrl = true)
        assertEquals(6000L, player.options["_hls_set_fixed_bandwidth"])
        // With no lists given, HIGH falls back to a fixed 1500000.
        player.setBandwidth(hashMapOf(), PlayerFactory.PlayerQualityValue.HIGH.value)
        assertEquals(1500000L, player.options["_hls_set_fixed_bandwidth"])
        // A sound-only player pins both Wi-Fi bounds to 400000 and ignores the auto list [100,
        // 900].
        val soundOnly = CudoPlayer(app, PlayerFactory.PlayerMode.MODE_TIME_SYNC_MAIN.value, isSoundOnly = true)
        soundOnly.setBandwidth(lists, PlayerFactory.PlayerQualityValue.AUTO.value)
        assertEquals(listOf(400000L, 400000L), (soundOnly.options["_hls_set_wifi_bandwidth"] as Array<*>).toList())
    }

    @Test
    fun stopOfAnOrdinaryPlayerStopsThePoolButAnAdPlayerDoesNot() {
        // A channel of its own lets this test count only the events of these players.
        val channel = MethodChannel(engine.dartExecutor, "test")
        val ad = manager.getPlayerInstanceForAd(app, 0, channel)
        val first = manager.getPlayerInstance(app, 0, false, channel)
        val second = manager.getPlayerInstance(app, 0, false, channel)
        // A STOP event for the ad player leaves the ordinary players in the pool.
        PlayerManager.OnECPEvent(ad, state.STATE_STOP.ordinal, 0)
        awaitUntil(100) { false }
        assertTrue(manager.getPlayer(first) != null)
        // A STOP event for one ordinary player also removes the other ordinary player and the ad
        // player.
        PlayerManager.OnECPEvent(first, state.STATE_STOP.ordinal, 0)
        assertTrue(awaitUntil { manager.getPlayer(second) == null && manager.getPlayer(ad) == null })
        // Two onPlayerEvent calls reach the channel in all.
        assertEquals(listOf("onPlayerEvent", "onPlayerEvent"), engine.sentToDart("test"))
    }

    @Test
    fun playerEventsMapToDartStates() {
        val player = CudoPlayer(app, methodChannel = MethodChannel(engine.dartExecutor, "test"))
        // PREPARE, and ERROR with ERR_NONE or ERR_WRONGSTATE, send nothing to Dart.
        player.onEcpEvent(1, state.STATE_PREPARE.ordinal, 0)
        player.onEcpEvent(1, state.STATE_ERROR.ordinal, msg.ERR_NONE.ordinal)
        player.onEcpEvent(1, state.STATE_ERROR.ordinal, msg.ERR_WRONGSTATE.ordinal)
        assertEquals(emptyList<String>(), engine.sentToDart("test"))
        // The chunk set here is sent as LAST_CHUNK with the BUFFERING event, which goes out as
        // state 16.
        player.lastChunk = "chunk-7.ts"
        player.onEcpEvent(1, state.STATE_BUFFERING.ordinal, 0)
        player.onEcpEvent(1, state.STATE_ERROR.ordinal, msg.ERR_FROM_RECEIVER.ordinal)
        player.onEcpEvent(1, state.STATE_ERROR.ordinal, msg.ERR_NO_VIDEO.ordinal)
        val sent = engine.dartExecutor.sentToDart["test"]!!.map { it.arguments as Map<*, *> }
        // BUFFERING, ERR_FROM_RECEIVER and ERR_NO_VIDEO go out as states 16, 8 and 9. The two
        // errors carry the codes An22012 and An99997.
        assertEquals(listOf(16, 8, 9), sent.map { it["STATE"] })
        assertEquals("chunk-7.ts", sent[0]["LAST_CHUNK"])
        assertEquals("An22012", sent[1]["CODE"])
        assertEquals("An99997", sent[2]["CODE"])
    }
}
