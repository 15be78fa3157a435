/*
 * Dispose result that does nothing, for effects with nothing to release.
 */
package com.brironex.reporter

import androidx.compose.runtime.DisposableEffectResult

class MainFlowNoopDisposable : DisposableEffectResult {

    override fun dispose() {}
}
