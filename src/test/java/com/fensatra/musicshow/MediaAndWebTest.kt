/*
 * Checks the media notification, the UTV web view and the alarm notifications by calling the app
 * through the splash activity's Flutter engine. It then reads back Robolectric's notification
 * shadow and the calls the app sent to Dart. update sends updateMediaNotification and then runs
 * the services the app started, so the notification is posted before a test looks. One
 * notification shadow, taken per test instance, serves every notification check.
 */
package com.fensatra.musicshow

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import com.fensatra.musicshow.download.constant.DownLoadConst
import com.fensatra.musicshow.notification.MediaNotificationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaAndWebTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    private val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    private val engine = splash.flutterEngine!!
    private val services = Services()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    companion object {
        /** Nothing listens there, so a picture from it fails to load. */
        const val UNREACHABLE = "http://127.0.0.1:1/none.png"
    }

    /**
     * Returns the first posted notification on the media service's channel, or null once none is
     * left.
     */
    private fun mediaNotification(): Notification? =
        notifications.allNotifications.firstOrNull { it.channelId == MediaNotificationService.CHANNEL_ID }

    /**
     * The map's keys and values are strings. services.run() lets the service the call started post
     * its notification, and the wait that never succeeds gives it 200 ms before the caller looks.
     */
    private fun update(vararg args: Pair<String, String>) {
        assertEquals(true, engine.callFromDart(MAIN_CHANNEL, "updateMediaNotification", hashMapOf(*args)).value)
        services.run()
        awaitUntil(200) { false }
    }

    @Test
    fun mediaNotificationShowsAlbumArtistAndStateAndItsButtonsReachDart() {
        update("ALBUM_NAME" to "Stage", "ARTIST_NAME" to "Idol", "IS_PAUSE" to "N", "IS_LIVE" to "N")
        val shown = mediaNotification()!!
        assertEquals("Stage", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Idol", shown.extras.getString(Notification.EXTRA_TEXT))
        // A playing item that is not live has two buttons, with play/pause first and close second.
        assertEquals(2, shown.actions.size)
        assertEquals(R.drawable.btn_player_pip_pause_nor, shown.actions[0].icon)

        // With IS_PAUSE set to Y, the first button shows the play icon instead of pause.
        update("IS_PAUSE" to "Y")
        assertEquals(R.drawable.btn_player_pip_play_nor, mediaNotification()!!.actions[0].icon)

        val current = mediaNotification()!!
        // Pressing both buttons and then the notification body must reach Dart as three calls in
        // that order. services.run() first runs any service those intents started.
        current.actions[0].actionIntent.send()
        current.actions[1].actionIntent.send()
        current.contentIntent.send()
        services.run()
        assertEquals(listOf("mediaNotificationPlayPauseToggle", "mediaNotificationClose", "mediaNotificationTab"),
            engine.sentToDart(MAIN_CHANNEL).filter { it.startsWith("mediaNotification") })

        // hideMediaNotification answers true, and once the services run, no media notification is
        // left.
        assertEquals(true, engine.callFromDart(MAIN_CHANNEL, "hideMediaNotification").value)
        services.run()
        assertEquals(null, mediaNotification())
    }

    @Test
    fun liveMediaNotificationHasOnlyTheCloseButton() {
        update("ALBUM_NAME" to "Live", "ARTIST_NAME" to "Idol", "IS_LIVE" to "Y")
        val shown = mediaNotification()!!
        assertEquals(1, shown.actions.size)
        assertEquals(R.drawable.btn_titlebar_delete_nor, shown.actions[0].icon)
    }

    @Test
    fun aThumbnailThatFailsToLoadStillShowsTheNotification() {
        update("ALBUM_NAME" to "Stage", "ARTIST_NAME" to "Idol", "THUMB_URL" to UNREACHABLE)
        // Polled rather than checked at once: the notification must still appear, with both
        // buttons, even though its picture never loads.
        assertTrue(awaitUntil { mediaNotification() != null })
        assertEquals(2, mediaNotification()!!.actions.size)
    }

    @Test
    fun utvWebViewLoadsTheUrlRunsTheInvokerAndRelaysThePageCalls() {
        val channel = "com.fensatra.musicshow.utv.webview.methodchannel"
        // Creating the view sets the app's external-screen flag.
        val view = splash.createPlatformView("com.fensatra.musicshow.utv.webview", 3) as WebView
        assertTrue(app.mIsOpenExternalScreen)
        // answered is true when the call got a result, and setUrl loads the given address in the
        // view.
        assertTrue(engine.callFromDart(channel, "setUrl", "https://127.0.0.1:9/utv/index.html").answered)
        assertEquals("https://127.0.0.1:9/utv/index.html", shadowOf(view).lastLoadedUrl)
        assertTrue(engine.callFromDart(channel, "ConfirmConnected").answered)
        // Each confirm call runs NativeInvoker in the page with serviceType 'C'.
        assertEquals("NativeInvoker('ConfirmConnected', {serviceType: 'C'})", shadowOf(view).lastEvaluatedJavascript)
        assertTrue(engine.callFromDart(channel, "ConfirmDisconnected").answered)
        assertEquals("NativeInvoker('ConfirmDisconnected', {serviceType: 'C'})", shadowOf(view).lastEvaluatedJavascript)
        // reload has no handler on this channel, so it answers not implemented.
        assertTrue(engine.callFromDart(channel, "reload").notImplemented)

        // Calls the view's Native interface by reflection, as page script would, passing each
        // method a string that names it.
        val page = shadowOf(view).getJavascriptInterface("Native")
        for (method in listOf("RequestQuit", "RequestToastMsg", "RequestUserActionLog")) {
            page.javaClass.getMethod(method, String::class.java).invoke(page, "p-$method")
        }
        awaitUntil(200) { false }
        // Each page call reaches Dart on the same channel, in order, carrying the string it was
        // given.
        assertEquals(listOf("RequestQuit", "RequestToastMsg", "RequestUserActionLog"), engine.sentToDart(channel))
        assertEquals("p-RequestQuit", engine.dartExecutor.sentToDart[channel]!![0].arguments)

        // Creating and then disposing a second view, id 4, from the same factory clears the flag,
        // although view 3 was never disposed.
        val factory = engine.platformViewsController.registry.factories.getValue("com.fensatra.musicshow.utv.webview")
        factory.create(splash, 4, null).dispose()
        assertFalse(app.mIsOpenExternalScreen)
    }

    @Test
    fun channelsAreMadeAtStartAndAnAlarmPostsOnTheAlarmChannel() {
        val manager = app.getSystemService(NotificationManager::class.java)
        assertNotNull(manager.getNotificationChannel("download_chanel"))
        assertNotNull(manager.getNotificationChannel(DownLoadConst.ALARM_NOTI_CHANNEL_ID))
        // setPackage limits the broadcast to this app's receivers, and the resulting
        // notification's id is the ALARM_ID extra, 77.
        app.sendBroadcast(Intent(DownLoadConst.ALARM_ACTION).setPackage(app.packageName).putExtras(Bundle().apply {
            putInt(DownLoadConst.ALARM_ID, 77)
            putString(DownLoadConst.ALARM_TITLE, "Show time")
            putString(DownLoadConst.ALARM_MESSAGE, "The stage starts now")
        }))
        awaitUntil(200) { false }
        val alarm = notifications.getNotification(77)
        assertEquals(DownLoadConst.ALARM_NOTI_CHANNEL_ID, alarm.channelId)
        assertEquals("Show time", alarm.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("The stage starts now", alarm.extras.getString(Notification.EXTRA_TEXT))

        // An alarm whose picture fails to load is posted without it.
        app.sendBroadcast(Intent(DownLoadConst.ALARM_ACTION).setPackage(app.packageName).putExtras(Bundle().apply {
            putInt(DownLoadConst.ALARM_ID, 78)
            putString(DownLoadConst.ALARM_TITLE, "Encore")
            putString(DownLoadConst.ALARM_IMAGE, UNREACHABLE)
        }))
        assertTrue(awaitUntil { notifications.getNotification(78) != null })
    }
}
