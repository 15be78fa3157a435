package com.brironex.reporter

import android.os.Looper
import com.brironex.reporter.net.ApiClient
import com.brironex.reporter.net.PendingItem
import com.brironex.reporter.net.PendingQueue
import com.brironex.reporter.service.VzorService
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Waits for a condition, running the main looper meanwhile (what ApiClient and CameraX post to it). */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/** The JSON of the stand-in's posts to one path, in order. */
fun StubServer.posts(path: String) = received.filter { it.first == path }.map { it.second }

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication() as ReporterApp
    private val c = app.container
    private val api = c.api
    private var stub = StubServer().start()

    @Before
    fun pointAtStub() {
        ApiClient.SERVER_URL = stub.url
    }

    @After
    fun stopStub() = stub.stop()

    @Test
    fun dutyServicePostsItsNotificationAndSendsHeartbeats() {
        val service = Robolectric.buildService(VzorService::class.java).create().startCommand(0, 1).get()
        assertEquals("vzor_duty", shadowOf(service).lastForegroundNotification.channelId)
        await { stub.posts("/api/heartbeat").any { it.getString("device") == c.deviceId } }
        service.onDestroy()
    }

    @Test
    fun pendingQueueKeepsOrderOnDiskAndRemovesById() {
        val first = PendingItem("1", null, null, "{}", "/api/alarm")
        val second = PendingItem("2", "photo", "/x.jpg", "{\"a\":1}", "")
        PendingQueue(app).apply { push(first); push(second) }
        val again = PendingQueue(app)
        assertEquals(listOf(first, second), again.readAll())
        again.remove("1")
        assertEquals(listOf(second), PendingQueue(app).readAll())
    }

    @Test
    fun settingsAreClampedOnLoad() {
        app.getSharedPreferences("vzor_settings", 0).edit()
            .putInt("radiusM", 250_000).putString("name", "x".repeat(40)).putInt("volume", 0).putInt("heartbeatMin", 0).commit()
        val s = SettingsStore(app).load()
        assertEquals(listOf(100_000, 32, 1, 1), listOf(s.radiusM, s.name.length, s.volume, s.heartbeatMin))
    }

    @Test
    fun alarmIsAnsweredRelayedToOtherDevicesAndCancelled() {
        val relayed = mutableListOf<JSONObject>()
        val other = OkHttpClient().newWebSocket(
            Request.Builder().url(stub.url.replace("http", "ws") + "/ws?device=other").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { relayed += JSONObject(text) }
            },
        )
        await { "other" in stub.devices }
        var result: Triple<Boolean, Int, String?>? = null
        api.onAlarmResult = { ok, recipients, id -> result = Triple(ok, recipients, id) }
        api.sendAlarm(MetaFactory.sample(c, "alarm").toString())
        await { result != null }
        // Recipients are the other connected devices: "other", and any left by earlier tests' apps.
        assertEquals(Triple(true, stub.devices.count { it != c.deviceId }, "A1"), result)
        assertTrue("other" in stub.devices)
        await { relayed.any { it.optString("type") == "alarm" && it.optString("device") == c.deviceId } }
        api.sendAlarmCancel(JSONObject().put("alarmId", "A1").toString())
        await { stub.posts("/api/alarm/cancel").any { it.optString("alarmId") == "A1" } }
        other.cancel()
    }

    @Test
    fun threatFromTheOperatorArrivesAndItsAckComesBack() {
        val threats = mutableListOf<String>()
        var acked: String? = null
        api.onThreat = { threats += it.getString("id") }
        api.onThreatAcked = { acked = it }
        api.connect()
        await { c.deviceId in stub.devices }
        stub.addThreat("T1", 55.0, 37.0)
        await { "T1" in threats }
        api.sendThreatAck("T1")
        await { acked == "T1" }
        assertEquals(c.deviceId, stub.posts("/api/threat/ack").single().getString("device"))
    }

    @Test
    fun whatFailsIsQueuedAndSentInOrderOnceTheSocketOpens() {
        stub.stop()
        var sent: Boolean? = null
        api.onAlarmResult = { ok, _, _ -> sent = ok }
        api.sendAlarm(MetaFactory.sample(c, "alarm").toString())
        await { sent == false }
        api.sendThreatAck("T9")
        await { PendingQueue(app).readAll().size == 2 }
        val video = File(app.filesDir, "v.mp4").apply { writeText("frames") }
        val track = listOf(MetaFactory.sample(c, "track", videoId = video.name, tMs = 5000))
        api.enqueueMedia("video", video, MetaFactory.videoFinal(c, video.name, track, 5200).toString())
        await { PendingQueue(app).readAll().size == 3 }

        stub = StubServer().start()
        ApiClient.SERVER_URL = stub.url
        api.connect()
        val posted = { stub.received.map { it.first }.filter { it.startsWith("/api") } }
        await { posted().size == 3 && PendingQueue(app).readAll().isEmpty() }
        assertEquals(listOf("/api/alarm", "/api/threat/ack", "/api/video"), posted())
        assertEquals(5000, stub.posts("/api/video").single().getJSONArray("track").getJSONObject(0).getLong("tMs"))
        assertEquals("frames", String(stub.files.getValue("v.mp4")))
        assertFalse(video.exists())
    }

    @Test
    fun updateIsReadAndDownloadedWithProgress() = runBlocking {
        stub.putUpdate(3, ByteArray(200_000) { 1 })
        val info = api.checkUpdate()!!
        assertEquals(3, info.getInt("versionCode"))
        val seen = mutableListOf<Long>()
        assertTrue(api.downloadTo(info.getString("url"), File(app.cacheDir, "u.apk")) { done, total -> if (total == 200_000L) seen += done })
        assertTrue(seen.size > 1 && seen.last() == 200_000L)
    }
}
