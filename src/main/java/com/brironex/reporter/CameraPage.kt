package com.brironex.reporter

import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.brironex.reporter.camera.CamMode
import com.brironex.reporter.camera.CameraController
import com.brironex.reporter.camera.RecUi

@Composable
internal fun CameraPage(camera: CameraController) {
    val mode by camera.mode.collectAsState()
    val rec by camera.recUi.collectAsState()
    Column {
        AndroidView({ PreviewView(it).also(camera::bind) }, Modifier.weight(1f).fillMaxWidth())
        (rec as? RecUi.Recording)?.let {
            Text("● Запись: ${it.seconds} с", Modifier.padding(8.dp), color = MaterialTheme.colorScheme.error)
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Locked while recording: CameraController.setMode ignores it then.
            FilterChip(mode == CamMode.PHOTO, { camera.setMode(CamMode.PHOTO) }, { Text("Фото") }, enabled = rec == RecUi.Idle)
            FilterChip(mode == CamMode.VIDEO, { camera.setMode(CamMode.VIDEO) }, { Text("Видео") }, enabled = rec == RecUi.Idle)
        }
        Button(camera::shutter, Modifier.fillMaxWidth().padding(8.dp)) {
            Text(
                when {
                    rec is RecUi.Recording -> "Остановить запись"
                    mode == CamMode.VIDEO -> "Начать запись"
                    else -> "Сфотографировать"
                }
            )
        }
    }
}
