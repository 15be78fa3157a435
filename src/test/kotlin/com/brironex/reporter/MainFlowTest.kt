/*
 * Robolectric tests that drive MainActivity through its Compose screens against a local
 * StubServer, checking what the screens show, what reaches the server and how the vibrator and
 * window flags respond. Each test instance starts its own stub when its fields are set, points
 * ApiClient at it and only then launches the activity, so every network call of the app goes to
 * that stub. After each test the scenario is closed before the stub is shut down.
 */
package com.brironex.reporter

import android.Manifest
import android.content.Intent
import android.hardware.Sensor
import android.location.Location
import android.net.ConnectivityManager
import android.location.LocationManager
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.brironex.reporter.camera.RecUi
import com.brironex.reporter.net.ApiClient
import com.brironex.reporter.service.VzorService
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class MainFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication() as ReporterApp
    /**
     * JUnit creates a new test instance per test method, so every test gets a fresh stub whose
     * alarm counter starts again at zero.
     */
    private val stub = StubServer().start()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * A getter, so each use fetches the shadow of the vibrator service anew.
     */
    private val vibrator get() = shadowOf(app.getSystemService(Vibrator::class.java))

    @Before
    fun launch() {
        // Set before the launch below, so the activity and its service reach the stub and not a
        // real server.
        ApiClient.SERVER_URL = stub.url
        // Granted before launch, so the activity starts with location permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // No active network: osmdroid then fetches no map tiles from outside this machine.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun stop() {
        scenario.close()
        stub.stop()
    }

    /**
     * Unlike assertExists, fetching the node list never throws when nothing matches, so this can
     * be polled repeatedly.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Devices of earlier tests' apps may still be connected: they count as recipients too. */
    private fun others() = stub.devices.count { it != app.container.deviceId }

    /**
     * The stub registers a device only when its WebSocket opens and relays only to registered
     * sockets, so tests wait for this before pushing threats or alarms.
     */
    private fun connected() = await { app.container.deviceId in stub.devices }

    @Test
    fun startShowsTheFourPagesTheServerStatusAndStartsDuty() {
        await { shown("Сервер: на связи") }
        // nextStartedService consumes the first recorded service start, which must be VzorService.
        assertEquals(VzorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        compose.onNodeWithText("Камера").performClick()
        compose.onNodeWithText("Сфотографировать").assertExists()
        compose.onNodeWithText("Настройки").performClick()
        compose.onNodeWithText("Имя").assertExists()
        compose.onNodeWithText("Инфо").performClick()
        compose.onNodeWithText("ID устройства: ${app.container.deviceId}").assertExists()
        compose.onNodeWithText("Радар").performClick()
        // Shutting the stub down mid-test is what turns the status line to "no connection".
        stub.stop()
        await { shown("Сервер: нет связи") }
    }

    @Test
    fun holdingTheControlSendsAnAlarmAShortPressNoneAndCancelReachesTheServer() {
        // The phone lies flat with its top edge turned to the east (-90° about the vertical).
        app.container.orientation.onSensorChanged(
            SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR), floatArrayOf(0f, 0f, -0.70710677f, 0.70710677f))
                .setTimestamp(1_000_000_000L).build()
        )
        // Two presses follow: a 300 ms tap that must send nothing and a 1.5 s hold that sends the
        // alarm.
        val control = compose.onNodeWithText("ТРЕВОГА (удерживайте)")
        control.performTouchInput { down(center); advanceEventTime(300); up() }
        control.performTouchInput { down(center); advanceEventTime(1_500); up() }
        await { stub.posts("/api/alarm").isNotEmpty() }
        // The stub relays to every socket except the sender's device and numbers alarms from 1, so
        // the first alarm of a fresh stub is A1.
        await { shown("Тревога отправлена: получателей ${others()}, № A1") }
        // Turning the top edge to the east gives a bearing of 90°, checked to within 0.1°. The
        // single() call also proves the short tap posted no alarm.
        assertEquals(90.0, stub.posts("/api/alarm").single().getDouble("bearingTop"), 0.1)
        compose.onNodeWithText("Отменить тревогу").performClick()
        await { stub.posts("/api/alarm/cancel").any { it.getString("alarmId") == "A1" } }
    }

    @Test
    fun nearThreatShowsOnCardAndMapSoundsAndItsAckRemovesIt() {
        // Own position at 55.75, 37.62. Threats differ only in latitude: 0.05° is about 5560 m and
        // 0.002° about 222 m.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.75; longitude = 37.62 }
        )
        connected()
        stub.addThreat("FAR", 55.80, 37.62)
        await { shown("Дистанция: 5560 м (вне радиуса)") }
        // The far threat lies outside the radius and must not vibrate.
        assertFalse(vibrator.isVibrating)
        stub.addThreat("NEAR", 55.752, 37.62)
        await { shown("Дистанция: 222 м (в радиусе 1000 м)") }
        assertTrue(vibrator.isVibrating)
        var markers = emptyList<String>()
        // The map is a classic View inside the window, so its markers are read from the overlays,
        // with "Я" as the device's own marker.
        scenario.onActivity { markers = findMap(it.window.decorView)!!.overlays.map { (it as Marker).title } }
        assertEquals(setOf("Я", "FAR", "NEAR"), markers.toSet())
        compose.onNodeWithText("Подтвердить угрозу").performClick()
        await { stub.posts("/api/threat/ack").any { it.getString("threatId") == "NEAR" } }
        // The stub answers the ack by broadcasting threat_acked, after which the card must vanish
        // and the alarm stop.
        await { !shown("Угроза NEAR") }
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun anIncomingAlarmSoundsAndLeavingTheMainFlowStopsIt() {
        connected()
        // A raw POST posing as device "other": the stub relays it to every socket except "other",
        // so this app receives it as an incoming alarm.
        OkHttpClient().newCall(
            Request.Builder().url(stub.url + "/api/alarm").post("{\"device\":\"other\"}".toRequestBody()).build()
        ).execute().close()
        await { vibrator.isVibrating }
        // Destroying the activity must silence the vibration at once, with no waiting.
        scenario.moveToState(Lifecycle.State.DESTROYED)
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun cameraPageWithoutACameraFailsCleanlyAndShowsRecording() {
        compose.onNodeWithText("Камера").performClick()
        compose.waitForIdle()
        // Robolectric offers no camera, so starting it must fail with this toast.
        await { ShadowToast.getTextOfLatestToast() == "Не удалось запустить камеру" }
        compose.onNodeWithText("Сфотографировать").performClick()
        await { ShadowToast.getTextOfLatestToast().startsWith("Ошибка фото") }
        compose.onNodeWithText("Видео").performClick()
        compose.onNodeWithText("Начать запись").assertExists()
        // With no camera, the recording state is set directly to check the indicator, the shared
        // recording flag and the disabled Photo mode.
        scenario.onActivity { it.camera.recUi.value = RecUi.Recording(7) }
        await { shown("● Запись: 7 с") }
        assertTrue(app.container.recording.value)
        compose.onNodeWithText("Фото").assertIsNotEnabled()
    }

    @Test
    fun settingsPersistAndTakeEffect() {
        compose.onNodeWithText("Настройки").performClick()
        compose.onNodeWithText("Имя").performTextReplacement("Иван")
        compose.onNodeWithText("Радиус угроз, м").performTextReplacement("2500")
        // The switch may be below the visible area, hence the scroll. A single click is expected
        // to leave keepScreenOn false.
        compose.onNodeWithText("Не гасить экран").performScrollTo().performClick()
        // A new SettingsStore reads from storage, so this proves the values were persisted and not
        // only held in memory.
        val s = SettingsStore(app).load()
        assertEquals(Triple("Иван", 2500, false), Triple(s.name, s.radiusM, s.keepScreenOn))
        compose.waitForIdle()
        // With keepScreenOn false, the window's FLAG_KEEP_SCREEN_ON bit must be clear.
        scenario.onActivity { assertEquals(0, it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        assertEquals("Иван", MetaFactory.sample(app.container, "alarm").getString("name"))
    }

    @Test
    fun updateCheckInstallsOnlyANewerVersion() {
        compose.onNodeWithText("Инфо").performClick()
        // Drains every activity start recorded so far, so the later checks see only an install
        // started by the update check.
        while (shadowOf(app).nextStartedActivity != null) continue
        // Version 1 must not count as newer, so it leads to neither an APK download nor an
        // install.
        stub.putUpdate(1, byteArrayOf(1))
        val check = compose.onNodeWithText("Проверить обновление")
        check.performClick()
        // The check is over once the stub has seen the GET for latest.json and the button no
        // longer carries the Disabled property.
        await { stub.received.any { it.first == "/update/latest.json" } && check.fetchSemanticsNode().config.getOrNull(SemanticsProperties.Disabled) == null }
        assertNull(shadowOf(app).nextStartedActivity)
        // Version 2 with a 70 000-byte body: the downloaded file must match it byte for byte in
        // size.
        stub.putUpdate(2, ByteArray(70_000) { 7 })
        check.performClick()
        await { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The installer receives a content URI, not a file path.
        assertEquals("content", install.data!!.scheme)
        assertEquals(70_000L, File(app.cacheDir, "vzor-update.apk").length())
        assertFalse(stub.received.any { it.first == "/update/app-1.apk" })
    }
}

/**
 * Depth-first search of the view tree. It returns the first MapView found, or null when there is
 * none.
 */
private fun findMap(v: View): MapView? =
    v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findMap(g.getChildAt(it)) } }
