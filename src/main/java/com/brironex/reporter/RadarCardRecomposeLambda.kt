/*
 * Holds a radar card's arguments so Compose can rerun the card. Invoking it forwards every stored
 * value, plus the composer and force flag, to radarCardRecompose.
 */
package com.brironex.reporter

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlin.jvm.functions.Function2

class RadarCardRecomposeLambda(
    val ui: RadarUi,
    val acked: Boolean,
    val heading: Double?,
    val radiusM: Double,
    val inRadius: Boolean,
    val alarming: Boolean,
    val modifier: Modifier,
    val changed: Int,
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, force: Int): Any? =
        radarCardRecompose(ui, acked, heading, radiusM, inRadius, alarming, modifier, changed, composer, force)
}
