/*
 * Supplies the map's marker icons as two fixed lists of keyed glyph entries, with key lookups that
 * fall back to a default. marker fills a circle, or a rounded square when highlighted, strokes a
 * dark ring over it, draws the light-tinted glyph centred on top, and wraps the bitmap for Google
 * Maps.
 */
package uk.co.beltebex.tripwire.ui.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import uk.co.beltebex.tripwire.R

/** Zone / node marker icons + marker rendering. */
object MapIcons {

    /** Zone markers — things a fence belongs to. */
    val ZONE = listOf(
        MapIcon("pin",       R.drawable.ic_map_pin,       "Pin"),
        MapIcon("home",      R.drawable.ic_map_home,      "Home"),
        MapIcon("gate",      R.drawable.ic_map_gate,      "Gate"),
        MapIcon("bulb",      R.drawable.ic_map_bulb,      "Lights"),
        MapIcon("siren",     R.drawable.ic_map_siren,     "Alarm"),
        MapIcon("warehouse", R.drawable.ic_map_warehouse, "Building"),
        MapIcon("tree",      R.drawable.ic_map_tree,      "Land"),
        MapIcon("star",      R.drawable.ic_map_star,      "Star"),
    )

    /** Node markers — physical equipment in the field. */
    val NODE = listOf(
        MapIcon("chip",  R.drawable.ic_map_chip, "Node"),
        MapIcon("car",   R.drawable.ic_map_car,  "Car"),
        MapIcon("van",   R.drawable.ic_map_van,  "Van"),
        MapIcon("bike",  R.drawable.ic_map_bike, "Bike"),
        MapIcon("boat",  R.drawable.ic_map_boat, "Boat"),
    )

    /**
     * An unknown key falls back to the first entry, "pin", so callers always get an icon; matching
     * is exact.
     */
    fun zone(key: String): MapIcon = ZONE.firstOrNull { it.key == key } ?: ZONE.first()
    /**
     * Same fallback: an unmatched key gives "chip".
     */
    fun node(key: String): MapIcon = NODE.firstOrNull { it.key == key } ?: NODE.first()

    private const val OUTLINE = 0xFF14150F.toInt()     // near-black ring
    private const val GLYPH   = 0xFFF0EADB.toInt()     // light glyph on dark

    /**
     * Render a filled, dark-ringed circle (or, [highlighted], a rounded square) marker on a transparent ARGB bitmap,
     * with the vector glyph tinted light for contrast.
     */
    fun marker(
        context: Context,
        icon: MapIcon,
        fill: Color,
        highlighted: Boolean,
        sizePx: Int = 96,
    ): BitmapDescriptor {
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // At the default 96 px the pad is 5.76, so the shape spans 5.76 to 90.24 and half of the
        // 6.72 px ring stroke stays inside the bitmap.
        val pad = sizePx * 0.06f
        val rect = RectF(pad, pad, sizePx - pad, sizePx - pad)
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = fill.toArgb(); style = Paint.Style.FILL
        }
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = OUTLINE; style = Paint.Style.STROKE; strokeWidth = sizePx * 0.07f
        }
        if (highlighted) {
            // Corner radius is 26.88 at 96 px.
            val r = sizePx * 0.28f
            // Fill first, then ring, so the stroke sits over the fill edge.
            canvas.drawRoundRect(rect, r, r, fillPaint); canvas.drawRoundRect(rect, r, r, ring)
        } else {
            // Radius is 48 − 5.76 = 42.24 at 96 px, matching the square's bounds.
            val cx = sizePx / 2f; val r = (sizePx / 2f) - pad
            canvas.drawCircle(cx, cx, r, fillPaint); canvas.drawCircle(cx, cx, r, ring)
        }
        // A drawable that can't be loaded leaves the marker without a glyph rather than failing.
        ContextCompat.getDrawable(context, icon.res)?.let { d ->
            val wrapped = DrawableCompat.wrap(d.mutate())
            // mutate() first keeps the tint off other drawables sharing this resource's state.
            DrawableCompat.setTint(wrapped, GLYPH)
            // At 96 px the inset is 24, giving a 48 px glyph box centred in the marker.
            val inset = (sizePx * 0.26f).toInt()
            wrapped.setBounds(inset, inset, sizePx - inset, sizePx - inset)
            wrapped.draw(canvas)
        }
        return BitmapDescriptorFactory.fromBitmap(bmp)
    }
}
