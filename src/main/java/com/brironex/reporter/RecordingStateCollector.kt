/*
 * Sets container.recording to true only when the emitted RecUi is Recording, and to false for any
 * other value.
 */
package com.brironex.reporter

import com.brironex.reporter.camera.RecUi
import kotlinx.coroutines.flow.FlowCollector

internal class RecordingStateCollector(private val container: Container) : FlowCollector<RecUi> {

    override suspend fun emit(value: RecUi) {
        container.recording.value = value is RecUi.Recording
    }
}
