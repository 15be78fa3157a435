package com.brironex.reporter.camera

/** Video recorder UI state: idle, or recording with the elapsed seconds. */
sealed class RecUi {
    /**
     * Idle carries no data, so one shared instance is used.
     */
    object Idle : RecUi()
    data class Recording(val seconds: Int) : RecUi()
}
