package com.brironex.reporter

import android.content.Context
import android.location.Location
import com.brironex.reporter.net.ApiClient
import com.brironex.reporter.sensor.OrientationTracker
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

/** The app's shared parts, built once by ReporterApp. */
class Container(context: Context) {
    val settings = SettingsStore(context)
    val deviceId: String = context.getSharedPreferences("vzor_device", Context.MODE_PRIVATE).let { p ->
        p.getString("id", null) ?: UUID.randomUUID().toString().also { p.edit().putString("id", it).apply() }
    }
    val recording = MutableStateFlow(false)
    val orientation = OrientationTracker(context)
    val location = MutableStateFlow<Location?>(null)
    val api = ApiClient(context, this)
}
