/*
 * Loads app settings from a private SharedPreferences file into an AppSettings value and keeps the
 * current value in a StateFlow. Every number is clamped to its range and the name is cut to 32
 * characters. Changes go through update, which transforms the current flow value, queues a write
 * of every field, then publishes the result.
 */
package com.brironex.reporter

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow

// ---- settings (SharedPreferences; edit in one place) -------------------------

class SettingsStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("vzor_settings", Context.MODE_PRIVATE)
    /**
     * Seeded by load() at construction, so collectors see the stored values at once. Later changes
     * reach it only through update.
     */
    val flow = MutableStateFlow(load())

    fun load(): AppSettings = AppSettings(
        name              = (prefs.getString("name", "") ?: "").take(32),
        radiusM           = prefs.getInt("radiusM", 1000).coerceIn(0, 100000),
        heartbeatMin      = prefs.getInt("heartbeatMin", 5).coerceIn(1, 120),
        soundDurationMin  = prefs.getInt("soundDurationMin", 1).coerceIn(1, 120),
        arrowAfterAckMin  = prefs.getInt("arrowAfterAckMin", 5).coerceIn(0, 120),
        volume            = prefs.getInt("volume", 5).coerceIn(1, 5),
        soundOn           = prefs.getBoolean("soundOn", true),
        vibrateOn         = prefs.getBoolean("vibrateOn", true),
        keepScreenOn      = prefs.getBoolean("keepScreenOn", true),
        themeDark         = prefs.getBoolean("themeDark", true),
    )

    fun update(transform: (AppSettings) -> AppSettings) {
        // The transform starts from flow.value, not from prefs, and its result is written as is.
        // Clamping happens only when load() reads the values back.
        val s = transform(flow.value)
        prefs.edit()
            .putString("name", s.name)
            .putInt("radiusM", s.radiusM)
            .putInt("heartbeatMin", s.heartbeatMin)
            .putInt("soundDurationMin", s.soundDurationMin)
            .putInt("arrowAfterAckMin", s.arrowAfterAckMin)
            .putInt("volume", s.volume)
            .putBoolean("soundOn", s.soundOn)
            .putBoolean("vibrateOn", s.vibrateOn)
            .putBoolean("keepScreenOn", s.keepScreenOn)
            .putBoolean("themeDark", s.themeDark)
            .apply()
        // Set after apply() has only queued the disk write, so the flow can change before the data
        // is on disk.
        flow.value = s
    }
}
