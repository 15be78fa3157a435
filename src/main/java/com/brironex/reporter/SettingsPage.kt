package com.brironex.reporter

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
internal fun SettingsPage(store: SettingsStore) {
    val s by store.flow.collectAsState()
    Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
        OutlinedTextField(s.name, { v -> store.update { it.copy(name = v) } }, Modifier.fillMaxWidth(), label = { Text("Имя") }, singleLine = true)
        IntField("Радиус угроз, м", s.radiusM) { v -> store.update { it.copy(radiusM = v) } }
        IntField("Heartbeat, мин", s.heartbeatMin) { v -> store.update { it.copy(heartbeatMin = v) } }
        IntField("Звук тревоги не дольше, мин", s.soundDurationMin) { v -> store.update { it.copy(soundDurationMin = v) } }
        IntField("Стрелка после подтверждения, мин", s.arrowAfterAckMin) { v -> store.update { it.copy(arrowAfterAckMin = v) } }
        IntField("Громкость, 1–5", s.volume) { v -> store.update { it.copy(volume = v) } }
        Toggle("Звук", s.soundOn) { v -> store.update { it.copy(soundOn = v) } }
        Toggle("Вибрация", s.vibrateOn) { v -> store.update { it.copy(vibrateOn = v) } }
        Toggle("Не гасить экран", s.keepScreenOn) { v -> store.update { it.copy(keepScreenOn = v) } }
        Toggle("Тёмная тема", s.themeDark) { v -> store.update { it.copy(themeDark = v) } }
    }
}

@Composable
private fun IntField(label: String, value: Int, onChange: (Int) -> Unit) {
    var text by remember(value) { mutableStateOf(value.toString()) }
    OutlinedTextField(
        text, { t -> text = t; t.toIntOrNull()?.let(onChange) }, Modifier.fillMaxWidth(),
        label = { Text(label) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, null)
    }
}

@Composable
internal fun InfoPage(container: Container) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val updBusy = remember { mutableStateOf(false) }
    val updText = remember { mutableStateOf("") }
    val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    Column(Modifier.padding(12.dp)) {
        Text("Версия: $version (${currentVersionCode(context)})")
        Text("ID устройства: ${container.deviceId}")
        Button({ scope.launch(block = UpdateCheckLambda(container, context, scope, updBusy, updText)) }, enabled = !updBusy.value) {
            Text("Проверить обновление")
        }
        Text(updText.value)
    }
}
