/*
 * Drives the app's VR download path end to end under Robolectric. Each test calls vrDownload and
 * the other download methods on the main method channel of the splash activity's Flutter engine,
 * serves the bodies from a local file server or a raw socket, and runs the services the app asks
 * for. Results are read from three places: the getDownloadState and getDownloadProgress calls the
 * app sends to Dart on the download channel, the rows of DownloadFileTable, and the files those
 * rows point to. JUnit builds a new instance for each test, so the device, server, activity and
 * engine are fresh each time, and close tears them down.
 */
package com.fensatra.musicshow

import android.app.NotificationManager
import android.content.ContentValues
import com.fensatra.musicshow.download.database.DownloadFileTable
import com.fensatra.musicshow.download.database.provider.DownloadContentProvider
import com.fensatra.musicshow.download.service.DownloadManagerService
import com.fensatra.musicshow.download.service.downloadmanager.DefaultRetryPolicy
import com.fensatra.musicshow.download.service.downloadmanager.RetryError
import com.fensatra.musicshow.download.service.downloadmanager.ThinDownloadManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import servers.FileServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The device starts on Wi-Fi with a storage of 1L shl 32, that is 4,294,967,296 bytes, far
     * more than any body these tests download.
     */
    private val device = Device(app).apply { network("WIFI"); storage(1L shl 32) }
    private val server = FileServer()
    private val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    private val engine = splash.flutterEngine!!
    /**
     * The tests run services by hand: work and the explicit services.run() calls are what let the
     * download service the app asks for start and handle its commands.
     */
    private val services = Services()
    private val table = DownloadFileTable.getInstance(app)

    companion object {
        // The app sends download states and progress to Dart on this channel, and states reads the
        // calls recorded on it.
        const val DOWNLOAD = "com.fensatra.musicshow.methodchannel.download"
    }

    init {
        // The service keeps its current task for the process; each test is a fresh process.
        DownloadManagerService.mCurrentTask = null
    }

    @After
    fun close() {
        // Every running download is cancelled before the wait, so no download thread is still
        // reading when the server closes. The condition never holds, so awaitUntil waits out its
        // full 1500 ms.
        ThinDownloadManager.cancelAll()
        awaitUntil(1500) { false }
        server.close()
        device.close()
    }

    /**
     * Byte i is (i * 7 + seed) % 251, so with seed 1, byte 0 is 1 and byte 40 is 281 % 251 = 30.
     * The pattern repeats every 251 bytes and differs by seed, so a file holding shifted or
     * repeated bytes, or another download's bytes, fails assertArrayEquals.
     */
    private fun bytes(size: Int, seed: Int) = ByteArray(size) { ((it * 7 + seed) % 251).toByte() }

    /**
     * Serves body and a thumbnail, then sends a vrDownload request whose three download URLs are
     * all url and whose fileSize is body.size, and returns the app's answer. The tests treat a
     * positive Long as accepted and -1L as refused. Passing url lets a test point the request at a
     * redirect, a failing path or droppingServer.
     */
    private fun download(contentId: String, body: ByteArray, url: String = server.serve("/vr/$contentId.mp4", body),
                         image: ByteArray = app.resources.openRawResource(R.drawable.launcher_icon).readBytes()): Any? {
        val thumbnail = server.serve("/img/$contentId.png", image)
        val json = """{"type":"V3S","badge":"3D180VR","hevcYn":"N","downloadUrl":["$url","$url","$url"],"thumbnailUrl":"$thumbnail","fileSize":${body.size},"contentId":"$contentId","contentTitle":"VR $contentId"}"""
        return engine.callFromDart(MAIN_CHANNEL, "vrDownload", json).value
    }

    /** A CDN whose connection drops after [sent] of [size] bytes of each body: reset, or closed as if at its end. */
    private fun droppingServer(size: Int, sent: Int, reset: Boolean): String {
        // Port 0 takes a free port on the loopback address, so each test gets its own listener.
        // Because the accept thread is a daemon, it does not keep the JVM alive.
        val socket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            while (true) {
                // Every connection, including each retry, gets the same truncated answer.
                val client = socket.accept()
                val request = client.getInputStream().bufferedReader()
                // Skips the request line and headers up to the blank line that ends them. A null
                // from readLine on a closed stream also ends the loop.
                while (!request.readLine().isNullOrEmpty()) continue
                // Promises size bytes with a 206 but sends only sent zero bytes, for example 2000
                // of 100_000.
                client.getOutputStream().run { write("HTTP/1.1 206 Partial Content\r\nContent-Length: $size\r\n\r\n".toByteArray()); write(ByteArray(sent)); flush() }
                Thread.sleep(300)
                // A zero SO_LINGER timeout makes close abort the connection with a TCP reset.
                // Without it, close ends the stream normally and the client only sees the body end
                // early.
                if (reset) client.setSoLinger(true, 0)
                client.close()
            }
        }
        return "http://127.0.0.1:${socket.localPort}/vr/dropped.mp4"
    }

    /** Starts the download of [body] and pauses it partway; returns the partial file's length. */
    private fun pausePartway(contentId: String, body: ByteArray): Long {
        // Twenty milliseconds per chunk keeps the download running long enough for the file to
        // pass 50_000 bytes and for the pause to land before the end.
        server.delayPerChunkMs = 20
        download(contentId, body)
        work { file(contentId).length() > 50_000 }
        assertEquals(true, engine.callFromDart(MAIN_CHANNEL, "pauseDownloadList", listOf(contentId)).value)
        work { states(contentId).contains(-2) }
        // The paused download stops at its next read.
        awaitUntil(1000) { false }
        // Requests after the pause, such as the resume, run at full speed again.
        server.delayPerChunkMs = 0
        return file(contentId).length()
    }

    /**
     * Returns the second argument of every getDownloadState call to Dart whose first argument is
     * contentId, in the order sent. orEmpty gives an empty list before anything has been sent.
     */
    private fun states(contentId: String) = engine.dartExecutor.sentToDart[DOWNLOAD].orEmpty()
        .filter { it.method == "getDownloadState" && (it.arguments as List<*>)[0] == contentId }.map { (it.arguments as List<*>)[1] }

    /**
     * Polls for up to 10 s and runs the services before each check, so a requested download
     * service can start and work through its queue. The test fails if until never holds.
     */
    private fun work(until: () -> Boolean) = assertTrue(awaitUntil(10_000) { services.run(); until() })

    /**
     * The path comes from the row, so this throws if no row exists for contentId.
     */
    private fun file(contentId: String) = File(table.select(contentId)!!.filePath)

    @Test
    fun twoDownloadsInARowCompleteWithStatesProgressRowsFilesAndNotifications() {
        val first = bytes(300_000, 1)
        val second = bytes(200_000, 2)
        // Five milliseconds per chunk keeps the first download running while the second is
        // requested, and leaves room for progress reports between start and end.
        server.delayPerChunkMs = 5
        assertTrue((download("600000001", first) as Long) > 0)
        // The service for the first download starts before the second request, and only the second
        // download's states are expected to begin with -1.
        services.run()
        assertTrue((download("600000002", second) as Long) > 0)
        work { states("600000002").contains(1) }

        assertEquals(listOf(-3, 1), states("600000001"))
        assertEquals(listOf(-1, -3, 1), states("600000002"))
        val progress = engine.dartExecutor.sentToDart[DOWNLOAD]!!.filter { it.method == "getDownloadProgress" }.map { it.arguments as List<*> }
        // At least one progress report for the first download must fall partway, below its total
        // of 300_000 bytes.
        assertTrue("$progress", progress.any { it[0] == "600000001" && (it[1] as Long) < 300_000L && it[2] == 300_000L })
        assertArrayEquals(first, file("600000001").readBytes())
        assertArrayEquals(second, file("600000002").readBytes())
        assertTrue(file("600000001").path.contains("Download/VR/"))
        assertEquals(listOf(105, 105), table.selectAll().map { it.status })
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The completion notification is polled for rather than checked once, because the state
        // check does not wait for it.
        work { notifications.allNotifications.any { shadowOf(it).contentText == app.getString(R.string.notify_download_completed) } }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as the device does; the legacy mode makes a bitmap of any bytes
    fun aThumbnailThatDoesNotDecodeStillCompletesAndNotifies() {
        // Sixty-four zero bytes are not an image, so the thumbnail fails to decode. The download
        // must still finish and post a notification titled after its content.
        download("600000014", bytes(10_000, 14), image = ByteArray(64))
        work { states("600000014").contains(1) }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        work { notifications.allNotifications.any { shadowOf(it).contentTitle.startsWith("VR 600000014") && shadowOf(it).contentText == app.getString(R.string.notify_download_completed) } }
    }

    @Test
    fun theListAnswersTheRows() {
        download("600000001", bytes(10_000, 1))
        work { states("600000001").contains(1) }
        // getVrDownloadList answers one map per row. The size comes back as the Double 10_000.0,
        // and contentPath equals the row's file path.
        val list = engine.callFromDart(MAIN_CHANNEL, "getVrDownloadList").value as List<*>
        val row = list.single() as Map<*, *>
        assertEquals("600000001", row["contentsId"])
        assertEquals("VR 600000001", row["title"])
        assertEquals(1, row["downloadStatus"])
        assertEquals(10_000.0, row["fileTotalSize"])
        assertEquals(file("600000001").path, row["contentPath"])
    }

    @Test
    fun pauseKeepsThePartialFileAndResumeContinuesFromItsLength() {
        val body = bytes(400_000, 3)
        val partial = pausePartway("600000003", body)
        // The pause must have stopped with bytes on disk but short of the 400_000-byte body.
        assertTrue(partial in 1 until body.size)
        assertEquals(102, table.select("600000003")!!.status)

        engine.callFromDart(MAIN_CHANNEL, "resumeDownloadList", listOf("600000003"))
        work { states("600000003").last() == 1 }
        // The second element of each recorded request is its Range header. The resume must ask for
        // bytes starting at exactly the partial length.
        assertTrue("${server.requests}", server.requests.any { it.second == "bytes=$partial-" })
        // Whole-file equality also shows that the bytes from before and after the pause join with
        // no gap or overlap.
        assertArrayEquals(body, file("600000003").readBytes())
    }

    @Test
    fun aResumeTheServerAnswersWholeReplacesThePartialFile() {
        val body = bytes(400_000, 8)
        pausePartway("600000008", body)
        // With ranges off, the server answers the resume with the whole body. The file must then
        // equal the body alone, not the partial bytes followed by the whole body.
        server.ranges = false
        engine.callFromDart(MAIN_CHANNEL, "resumeDownloadList", listOf("600000008"))
        work { states("600000008").last() == 1 }
        assertArrayEquals(body, file("600000008").readBytes())
    }

    @Test
    fun redirectsAreFollowedAndAFailingTargetFailsTheDownload() {
        val body = bytes(30_000, 9)
        server.serve("/cdn/600000009.mp4", body)
        // A 302 whose location is a bare path must be followed to the served body.
        server.move("/vr/600000009.mp4", 302, "/cdn/600000009.mp4")
        download("600000009", body, server.url("/vr/600000009.mp4"))
        work { states("600000009").contains(1) }
        assertArrayEquals(body, file("600000009").readBytes())

        server.fail("/cdn/600000011.mp4")
        // A 307 with an absolute URL leads to a failing path, so this download ends with -2 and
        // row status 102 instead of completing.
        server.move("/vr/600000011.mp4", 307, server.url("/cdn/600000011.mp4"))
        download("600000011", bytes(1000, 11), server.url("/vr/600000011.mp4"))
        work { states("600000011").contains(-2) }
        assertEquals(102, table.select("600000011")!!.status)
    }

    @Test
    fun aBodyCutShortFailsTheDownload() {
        // The server promises 100_000 bytes and closes normally after 2000. The row ends at status
        // 103, which separates this case from the reset below, which ends at 102.
        download("600000012", bytes(100_000, 12), droppingServer(100_000, 2000, reset = false))
        work { states("600000012").contains(-2) }
        assertEquals(103, table.select("600000012")!!.status)
    }

    @Test
    fun aResetConnectionFailsTheDownloadOnce() {
        download("600000013", bytes(100_000, 13), droppingServer(100_000, 2000, reset = true))
        work { states("600000013").contains(-2) }
        // The retries run out on the second URL; the failure is reported once, when the task ends
        // (the service tells Dart of it as it writes the row's status and its size).
        awaitUntil(2000) { false }
        assertEquals(listOf(-2, -2), states("600000013").filter { it == -2 })
        assertEquals(102, table.select("600000013")!!.status)
    }

    @Test
    fun cancelAndDeleteRemoveTheFileAndTheRow() {
        download("600000004", bytes(20_000, 4))
        work { states("600000004").contains(1) }
        val done = file("600000004")
        // Deleting a finished download answers true and removes both its file and its row.
        assertEquals(true, engine.callFromDart(MAIN_CHANNEL, "deleteDownloadList", listOf("600000004")).value)
        assertFalse(done.exists())
        assertTrue(table.selectAll().isEmpty())

        // The delay is raised again so the cancel lands while the 400_000-byte body is still being
        // written.
        server.delayPerChunkMs = 20
        download("600000005", bytes(400_000, 5))
        work { file("600000005").length() > 20_000 }
        val running = file("600000005")
        engine.callFromDart(MAIN_CHANNEL, "cancelDownloadList", listOf("600000005"))
        // The row's removal is polled for, and only then is the file checked.
        work { table.selectAll().isEmpty() }
        assertFalse(running.exists())
        // A second cancel for an id that no longer has a row answers false.
        assertFalse(engine.callFromDart(MAIN_CHANNEL, "cancelDownloadList", listOf("600000005")).value as Boolean)
    }

    @Test
    fun failingServerAndNoNetworkTakeTheirPaths() {
        server.fail("/vr/600000006.mp4")
        val url = server.url("/vr/600000006.mp4")
        // A minimal request with no badge, thumbnail or hevcYn, and a fileSize of only 1000.
        val json = """{"type":"V3S","downloadUrl":["$url","$url","$url"],"fileSize":1000,"contentId":"600000006","contentTitle":"x"}"""
        engine.callFromDart(MAIN_CHANNEL, "vrDownload", json)
        work { states("600000006").contains(-2) }
        assertEquals(102, table.select("600000006")!!.status)
        // Four tries of the URL (three retries), for each of the three URLs.
        assertEquals(12, server.requests.count { it.first == "/vr/600000006.mp4" })

        // Without a network, vrDownload answers -1L and writes no row.
        device.network("NONE")
        assertEquals(-1L, download("600000007", bytes(100, 7)))
        assertEquals(null, table.select("600000007"))
    }

    @Test
    fun providerAnswersItsUrisAndRefusesUnknownColumns() {
        val resolver = app.contentResolver
        // Registers the provider under the app's package name as its authority, so the resolver
        // can reach it.
        Robolectric.setupContentProvider(DownloadContentProvider::class.java, "com.fensatra.musicshow")
        val uri = resolver.insert(DownloadContentProvider.CONTENT_URI, ContentValues().apply {
            put("contentId", "700000001"); put("status", 100); put("fileName", "a.mp4")
        })!!
        resolver.query(uri, DownloadFileTable.DEFAULT_SELECT_CARDINATE, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("700000001", it.getString(it.getColumnIndexOrThrow("contentId")))
        }
        // The content-id URI carries the id as a query parameter and matches exactly the one
        // inserted row.
        resolver.query(DownloadContentProvider.CONTENT_URI_CONTENT_ID.buildUpon().appendQueryParameter("contentId", "700000001").build(), null, null, null, null)!!.use {
            assertEquals(1, it.count)
        }
        // AssertionError is not an IllegalArgumentException, so if the query is accepted it
        // escapes the catch and fails the test.
        try {
            resolver.query(DownloadContentProvider.CONTENT_URI, arrayOf("password"), null, null, null)
            throw AssertionError("an unknown column was accepted")
        } catch (e: IllegalArgumentException) {
        }
        // A deleted row is news to the cursors that observe the table.
        val notified = shadowOf(resolver).notifiedUris.size
        assertEquals(1, resolver.delete(uri, null, null))
        assertEquals(uri, shadowOf(resolver).notifiedUris.drop(notified).single().uri)
    }

    @Test
    fun retryPolicyBacksOffThenGivesUp() {
        // Starting timeout 1000 ms, two retries, multiplier 1. The asserted timeouts double from
        // 1000 to 2000 to 4000, and a third retry throws RetryError.
        val policy = DefaultRetryPolicy(1000, 2, 1f)
        policy.retry()
        assertEquals(2000, policy.currentTimeout)
        policy.retry()
        assertEquals(4000, policy.currentTimeout)
        try {
            policy.retry()
            throw AssertionError("a third retry was allowed")
        } catch (e: RetryError) {
        }
    }
}
