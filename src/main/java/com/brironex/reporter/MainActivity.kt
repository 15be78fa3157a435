package com.brironex.reporter

import android.Manifest
import android.app.Activity
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brironex.reporter.alarm.AlarmTone
import com.brironex.reporter.camera.CameraController
import com.brironex.reporter.service.VzorService

class MainActivity : ComponentActivity() {
    private val container get() = (application as ReporterApp).container
    private val locationListener = LocationListener { container.location.value = it }

    /** The flow's one camera; the activity is its LifecycleOwner. */
    val camera by lazy { CameraController(this, this, container) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestPermissions(
            arrayOf(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
            ),
            1,
        )
        VzorService.start(this)
        // Once per activity, not again when it is recreated.
        if (savedInstanceState == null) container.api.connect()
        setContent { MainFlow(container, camera) }
    }

    override fun onResume() {
        super.onResume()
        container.orientation.start()
        startLocation()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        startLocation()
    }

    private fun startLocation() {
        runCatching {
            getSystemService(LocationManager::class.java)
                ?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2_000L, 0f, locationListener)
        }
    }

    override fun onPause() {
        container.orientation.stop()
        getSystemService(LocationManager::class.java)?.removeUpdates(locationListener)
        super.onPause()
    }

    override fun onDestroy() {
        // Leaving the app ends the duty; a recreation keeps it.
        if (isFinishing) VzorService.stop(this)
        super.onDestroy()
    }
}

private val PAGE_TITLES = listOf("Радар", "Камера", "Настройки", "Инфо")

@Composable
internal fun MainFlow(container: Container, camera: CameraController) {
    val activity = LocalContext.current as Activity
    val settings by container.settings.flow.collectAsState()
    val status by container.api.status.collectAsState()
    val scope = rememberCoroutineScope()
    val tone = remember { AlarmTone(activity) }
    val radar = remember { RadarState(container, tone, scope) }
    var page by rememberSaveable { mutableStateOf(UiPage.RADAR) }

    DisposableEffect(camera) {
        camera.onToast = { Toast.makeText(activity, it, Toast.LENGTH_SHORT).show() }
        MainFlowDisposable(camera, tone)
    }
    DisposableEffect(settings.keepScreenOn) {
        if (settings.keepScreenOn) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        MainFlowNoopDisposable()
    }
    LaunchedEffect(camera) { camera.recUi.collect(RecordingStateCollector(container)) }

    MaterialTheme(colorScheme = if (settings.themeDark) darkColorScheme() else lightColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            Column {
                Text(
                    if (status.isEmpty()) "Сервер: на связи" else "Сервер: $status",
                    Modifier.fillMaxWidth().padding(8.dp),
                    color = if (status.isEmpty()) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                )
                Box(Modifier.weight(1f)) {
                    when (page) {
                        UiPage.RADAR -> RadarPage(container, radar)
                        UiPage.CAMERA -> CameraPage(camera)
                        UiPage.SETTINGS -> SettingsPage(container.settings)
                        UiPage.INFO -> InfoPage(container)
                    }
                }
                Row(Modifier.fillMaxWidth()) {
                    UiPage.values().forEach { p ->
                        TextButton({ page = p }, Modifier.weight(1f), enabled = p != page) { Text(PAGE_TITLES[p.ordinal]) }
                    }
                }
            }
        }
    }
}
