package com.brironex.reporter

/** The user's settings; SettingsStore keeps them and clamps them on load. */
data class AppSettings(
    val name: String,
    val radiusM: Int,
    val heartbeatMin: Int,
    val soundDurationMin: Int,
    val arrowAfterAckMin: Int,
    val volume: Int,
    val soundOn: Boolean,
    val vibrateOn: Boolean,
    val keepScreenOn: Boolean,
    val themeDark: Boolean,
)
