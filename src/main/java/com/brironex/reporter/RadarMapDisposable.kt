/*
 * Pauses the map view when the effect is disposed, swallowing any exception that onPause throws.
 */
package com.brironex.reporter

import androidx.compose.runtime.DisposableEffectResult
import org.osmdroid.views.MapView

class RadarMapDisposable(private val map: MapView) : DisposableEffectResult {

    override fun dispose() {
        try {
            map.onPause()
        } catch (e: Exception) {
        }
    }
}
