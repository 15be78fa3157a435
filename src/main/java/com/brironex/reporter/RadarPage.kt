package com.brironex.reporter

import android.location.Location
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.brironex.reporter.alarm.AlarmTone
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

internal class Threat(val id: String, val lat: Double, val lon: Double)

/** What the radar card shows of one threat; distance and bearing are null while the own position is unknown. */
data class RadarUi(val threatId: String, val distanceM: Double?, val bearingDeg: Double?)

/** Threats and alarms from the server, the tone they start, and the user's alarm; lives as long as the main flow. */
internal class RadarState(private val container: Container, private val tone: AlarmTone, private val scope: CoroutineScope) {
    val threats = mutableStateMapOf<String, Threat>()
    /** The last acked threat: its arrow stays arrowAfterAckMin minutes. */
    var acked by mutableStateOf<Threat?>(null)
    var alarming by mutableStateOf(false)
    var alarmText by mutableStateOf("")
    var alarmId by mutableStateOf<String?>(null)
    private var toneJob: Job? = null
    private var ackJob: Job? = null

    init {
        val api = container.api
        api.onThreat = { o ->
            val t = Threat(o.getString("id"), o.getDouble("lat"), o.getDouble("lon"))
            if (threats.put(t.id, t) == null && inRadius(t)) sound()
        }
        api.onThreatAcked = ::remove
        api.onAlarm = { sound() }
        api.onAlarmResult = { ok, recipients, id ->
            alarmId = id
            alarmText = if (ok) "Тревога отправлена: получателей $recipients, № $id" else "Нет связи: тревога в очереди"
        }
    }

    fun ui(t: Threat, own: Location? = container.location.value): RadarUi {
        if (own == null) return RadarUi(t.id, null, null)
        return RadarUi(
            t.id,
            Geo.distanceM(own.latitude, own.longitude, t.lat, t.lon),
            Geo.bearing(own.latitude, own.longitude, t.lat, t.lon),
        )
    }

    /** A threat at an unknown distance counts as within the radius. */
    fun inRadius(t: Threat, own: Location? = container.location.value) =
        (ui(t, own).distanceM ?: 0.0) <= container.settings.flow.value.radiusM

    private fun sound() {
        val s = container.settings.flow.value
        tone.start(s.soundOn, s.volume, s.vibrateOn)
        alarming = true
        toneJob?.cancel()
        toneJob = scope.launch { delay(s.soundDurationMin * 60_000L); silence() }
    }

    private fun silence() {
        tone.stop()
        alarming = false
    }

    fun sendAlarm() = container.api.sendAlarm(MetaFactory.sample(container, "alarm").toString())

    fun cancelAlarm() {
        container.api.sendAlarmCancel(MetaFactory.sample(container, "alarm_cancel").put("alarmId", alarmId).toString())
        alarmId = null
        alarmText = "Тревога отменена"
    }

    fun ack(t: Threat) {
        container.api.sendThreatAck(t.id)
        remove(t.id)
    }

    private fun remove(id: String) {
        val t = threats.remove(id) ?: return
        silence()
        acked = t
        ackJob?.cancel()
        ackJob = scope.launch {
            delay(container.settings.flow.value.arrowAfterAckMin * 60_000L)
            acked = null
        }
    }
}

@Suppress("UNCHECKED_CAST")
internal fun radarCardRecompose(
    ui: RadarUi, acked: Boolean, heading: Double?, radiusM: Double, inRadius: Boolean, alarming: Boolean,
    modifier: Modifier, changed: Int, composer: Composer, force: Int,
): Any? {
    val card: @Composable () -> Unit = { RadarCard(ui, acked, heading, radiusM, inRadius, alarming, modifier) }
    return (card as (Composer, Int) -> Any?)(composer, changed or 1)
}

@Composable
internal fun RadarCard(
    ui: RadarUi, acked: Boolean, heading: Double?, radiusM: Double, inRadius: Boolean, alarming: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = if (alarming) CardDefaults.cardColors(containerColor = Color(0xFFB71C1C), contentColor = Color.White)
    else CardDefaults.cardColors()
    Card(modifier.padding(8.dp), colors = colors) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The arrow points at the threat relative to where the phone is held; north-up without a heading.
            ui.bearingDeg?.let {
                Text("↑", Modifier.padding(end = 12.dp).rotate((it - (heading ?: 0.0)).toFloat()), fontSize = 40.sp)
            }
            Column {
                Text("Угроза ${ui.threatId}" + if (acked) " (подтверждена)" else "")
                ui.distanceM?.let {
                    Text("Дистанция: ${it.roundToInt()} м" + if (inRadius) " (в радиусе ${radiusM.roundToInt()} м)" else " (вне радиуса)")
                }
                ui.bearingDeg?.let { Text("Азимут: ${it.roundToInt()}°") }
            }
        }
    }
}

private fun MapView.dot(lat: Double, lon: Double, icon: Int, title: String) {
    overlays.add(Marker(this).apply {
        position = GeoPoint(lat, lon)
        this.icon = ContextCompat.getDrawable(context, icon)
        this.title = title
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
    })
}

@Composable
internal fun RadarPage(container: Container, radar: RadarState) {
    val context = LocalContext.current
    val settings by container.settings.flow.collectAsState()
    val own by container.location.collectAsState()
    var heading by remember { mutableStateOf<Double?>(null) }
    val progress = remember { mutableFloatStateOf(0f) }
    var holding by remember { mutableStateOf(false) }
    val map = remember {
        Configuration.getInstance().userAgentValue = context.packageName
        MapView(context).apply { controller.setZoom(14.0); setMultiTouchControls(true) }
    }
    DisposableEffect(map) {
        map.onResume()
        RadarMapDisposable(map)
    }
    LaunchedEffect(Unit) {
        while (true) {
            heading = container.orientation.latest?.heading
            delay(250)
        }
    }
    Column {
        AndroidView({ map }, Modifier.weight(1f).fillMaxWidth()) { m ->
            m.overlays.clear()
            own?.let {
                m.dot(it.latitude, it.longitude, R.drawable.ic_dot_blue, "Я")
                m.controller.setCenter(GeoPoint(it.latitude, it.longitude))
            }
            radar.threats.values.forEach { m.dot(it.lat, it.lon, R.drawable.ic_dot_red, it.id) }
            m.invalidate()
        }
        val active = radar.threats.values.minByOrNull { radar.ui(it, own).distanceM ?: 0.0 }
        (active ?: radar.acked)?.let { t ->
            RadarCardRecomposeLambda(
                radar.ui(t, own), active == null, heading, settings.radiusM.toDouble(), radar.inRadius(t, own), radar.alarming,
                Modifier.fillMaxWidth(), 0,
            ).invoke(currentComposer, 0)
            if (active != null) Button({ radar.ack(t) }, Modifier.padding(horizontal = 8.dp)) { Text("Подтвердить угрозу") }
        }
        Text(radar.alarmText, Modifier.padding(horizontal = 8.dp))
        if (radar.alarmId != null) Button(radar::cancelAlarm, Modifier.padding(horizontal = 8.dp)) { Text("Отменить тревогу") }
        LinearProgressIndicator({ progress.floatValue }, Modifier.fillMaxWidth().padding(8.dp))
        Box(
            Modifier.fillMaxWidth().height(72.dp).padding(8.dp).background(Color(0xFFD32F2F), CircleShape)
                .pointerInput(Unit) {
                    detectTapGestures(onPress = HoldAlarmPressHandler(true, { holding = it }, context, radar::sendAlarm, progress))
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(if (holding) "Держите…" else "ТРЕВОГА (удерживайте)", color = Color.White, style = MaterialTheme.typography.titleMedium)
        }
    }
}
