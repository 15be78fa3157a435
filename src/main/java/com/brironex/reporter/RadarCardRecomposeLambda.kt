package com.brironex.reporter

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlin.jvm.functions.Function2

class RadarCardRecomposeLambda(
    val ui: RadarUi,
    val firstFlag: Boolean,
    val optionalValue: Double?,
    val value: Double,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val modifier: Modifier,
    val changed: Int,
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, force: Int): Any? =
        radarCardRecompose(ui, firstFlag, optionalValue, value, secondFlag, thirdFlag, modifier, changed, composer, force)
}
