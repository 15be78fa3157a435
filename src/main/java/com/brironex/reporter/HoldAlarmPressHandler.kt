/*
 * Runs a press-and-hold gesture that fires an alarm. While the finger stays down, a child
 * coroutine fills progress over about one second; once progress is full, it vibrates and calls
 * trigger. Releasing the press or cancelling the gesture stops the fill, resets progress to zero
 * and reports the hold as ended.
 */
package com.brironex.reporter

import android.content.Context
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class HoldAlarmPressHandler(
    private val enabled: Boolean,
    private val onHoldState: ((Boolean) -> Unit)?,
    private val context: Context,
    private val trigger: () -> Unit,
    private val progress: MutableFloatState,
) : suspend (PressGestureScope, Offset) -> Unit {

    override suspend fun invoke(pressScope: PressGestureScope, offset: Offset) {
        // A disabled handler ignores the press, so onHoldState is never called.
        if (!enabled) {
            return
        }
        onHoldState?.invoke(true)
        coroutineScope {
            // Progress fills in 20 steps of 50 ms; the alarm fires only once it is full
            val job = launch {
                val steps = 20
                for (i in 0 until steps) {
                    delay(50L)
                    // Step i sets (i+1)/20, so progress reaches 1.0 after the twentieth step,
                    // about 1000 ms in.
                    progress.floatValue = (i + 1).toFloat() / steps
                }
                if (progress.floatValue >= 1.0f) {
                    vibrateShort(context)
                    trigger()
                }
            }
            try {
                pressScope.awaitRelease()
            } finally {
                job.cancel()
                progress.floatValue = 0.0f
                onHoldState?.invoke(false)
            }
        }
    }
}
