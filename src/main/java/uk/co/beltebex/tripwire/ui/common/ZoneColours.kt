package uk.co.beltebex.tripwire.ui.common

import androidx.compose.ui.graphics.Color

/** Curated fence-fill palette (hex). */
object ZoneColours {
    val PALETTE: List<Pair<String, String>> = listOf(
        "#C25A3C" to "Terracotta",
        "#D4A03F" to "Ochre",
        "#8A9455" to "Moss",
        "#5E8A84" to "Verdigris",
        "#6B87A8" to "Slate blue",
        "#9A6E82" to "Heather",
    )

    /** Alpha used for the fence fill. */
    const val FILL_ALPHA = 0.22f

    /** Parse `#RRGGBB` (or `RRGGBB`) to a colour; unknown → a safe warm default. */
    fun parse(hex: String): Color =
        runCatching {
            // Input shorter than six digits or with non-hex characters throws and yields the
            // default, which is the opaque Terracotta palette entry. Characters after the sixth
            // are ignored.
            val h = hex.removePrefix("#")
            val r = h.substring(0, 2).toInt(16) / 255f
            val g = h.substring(2, 4).toInt(16) / 255f
            val b = h.substring(4, 6).toInt(16) / 255f
            Color(r, g, b)
        }.getOrDefault(Color(0xFFC25A3C))

    /** The translucent fill colour for a zone's hex. */
    fun fill(hex: String, alpha: Float = FILL_ALPHA): Color =
        parse(hex).copy(alpha = alpha.coerceIn(0f, 1f))
}
