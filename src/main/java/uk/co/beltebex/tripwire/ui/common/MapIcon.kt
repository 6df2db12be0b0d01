package uk.co.beltebex.tripwire.ui.common

import androidx.annotation.DrawableRes

/** One choosable marker glyph: its stored [key], drawable and display label. */
data class MapIcon(
    val key: String,
    @DrawableRes val res: Int,
    val label: String,
)
