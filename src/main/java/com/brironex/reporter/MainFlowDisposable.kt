/*
 * Releases the camera controller and then destroys the alarm tone when the owning Compose effect
 * is disposed.
 */
package com.brironex.reporter

import androidx.compose.runtime.DisposableEffectResult
import com.brironex.reporter.alarm.AlarmTone
import com.brironex.reporter.camera.CameraController

internal class MainFlowDisposable(
    private val camera: CameraController,
    private val alarmTone: AlarmTone,
) : DisposableEffectResult {

    override fun dispose() {
        camera.release()
        alarmTone.destroy()
    }
}
