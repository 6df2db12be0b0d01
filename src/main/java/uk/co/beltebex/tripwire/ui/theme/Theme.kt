package uk.co.beltebex.tripwire.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ── Palette ───────────────────────────────────────────────────────────────────
// Dark-only: the app provides a single dark colour scheme.
private val Soil = Color(0xFF14150F)              // background
/**
 * Peat is both surface and surfaceContainerLow, so low containers sit flush with the surface.
 */
private val Peat = Color(0xFF1A1B15)              // surface
private val Loam = Color(0xFF22241B)              // surface container
/**
 * Bark is both surfaceVariant and surfaceContainerHigh, so changing it moves both roles.
 */
private val Bark = Color(0xFF2B2E22)              // surface variant
private val Silt = Color(0xFF373A2C)              // topmost raised surface
private val Driftwood = Color(0xFF4A4E3C)         // outline — strokes, dividers

/**
 * Text on Tan fills uses TanDeep, so the two must stay far apart in lightness.
 */
private val Tan = Color(0xFFC3A67F)               // primary
private val TanDeep = Color(0xFF241D10)           // dark text on tan fills
private val Olive = Color(0xFF8B9457)             // secondary
private val OliveDeep = Color(0xFF1B1F10)
private val Clay = Color(0xFFB5835F)              // tertiary
private val ClayDeep = Color(0xFF281709)

/**
 * Parchment also fills inverseSurface with Soil as its text, mirroring the background and
 * onBackground pair.
 */
private val Parchment = Color(0xFFE9E2D2)         // onSurface — primary text
private val Sand = Color(0xFFAEA895)              // onSurfaceVariant — body copy
private val Rust = Color(0xFFCC7551)              // error

/**
 * Roles not listed here keep darkColorScheme's Material 3 dark defaults.
 */
private val EarthDark = darkColorScheme(
    // Primary — Muted Gold
    primary                = Tan,
    onPrimary              = TanDeep,
    primaryContainer       = Color(0xFF574429),
    onPrimaryContainer     = Color(0xFFEFDCBE),

    // Secondary — Sage Green
    secondary              = Olive,
    onSecondary            = OliveDeep,
    secondaryContainer     = Color(0xFF3B4326),
    onSecondaryContainer   = Color(0xFFDCE3C2),

    // Tertiary — Earthy Clay
    tertiary               = Clay,
    onTertiary             = ClayDeep,
    tertiaryContainer      = Color(0xFF53331C),
    onTertiaryContainer    = Color(0xFFF5D6C6),

    // Surface stack — the Z-plane layers
    background             = Soil,
    onBackground           = Parchment,

    surface                = Peat,
    onSurface              = Parchment,

    surfaceVariant         = Bark,
    onSurfaceVariant       = Sand,

    inverseSurface         = Parchment,
    inverseOnSurface       = Soil,

    // Semantic
    error                  = Rust,
    onError                = Color(0xFF2B0F06),
    errorContainer         = Color(0xFF5E2716),
    onErrorContainer       = Color(0xFFF7D5C9),

    outline                = Driftwood,
    outlineVariant         = Color(0xFF302F23),
    scrim                  = Color(0xFF000000),

    // Additional surface container tiers (Material 3)
    surfaceContainer       = Loam,
    surfaceContainerHigh   = Bark,
    surfaceContainerHighest = Silt,
    surfaceContainerLow    = Peat,
    surfaceContainerLowest = Color(0xFF0F100B),
)

@Composable
fun TripwireTheme(content: @Composable () -> Unit) {
    // No typography or shapes are passed, so MaterialTheme defaults apply, and EarthDark is used
    // whatever the system dark-mode setting.
    MaterialTheme(
        colorScheme = EarthDark,
        content     = content,
    )
}
