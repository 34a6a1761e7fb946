/*
 * Builds the app's visual theme from user choices: a palette (three fixed ones or one derived from
 * a single hue), a font and a text size. paletteOf picks a Palette, colorSchemeFor maps its
 * semantic roles onto a Material3 dark scheme, and typographyFor scales a fixed set of text
 * styles. ScrollitTheme memoizes these results, publishes the Palette through LocalPalette and
 * wraps content in MaterialTheme. threadColor must run inside that content to see the chosen
 * palette instead of the Ember default. The hue and luminance helpers exist mainly to build the
 * custom palette.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.selvifen.scrollit.R
import io.selvifen.scrollit.data.AppFont
import io.selvifen.scrollit.data.AppPalette
import io.selvifen.scrollit.data.AppTextSize
import io.selvifen.scrollit.data.Defaults

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Minimum hue distance, in degrees, that a thread color must keep from the custom hue; colors
 * within 35° are dropped from that palette's tail.
 */
private const val THREAD_HUE_GAP = 35f
private const val ACCENT_LUMINANCE = 0.30f
private const val ACCENT_SOFT_LUMINANCE = 0.45f
/**
 * Saturation multiplier applied only when the found lightness falls below the floor and is
 * replaced by it.
 */
private const val FLOORED_SATURATION = 0.8f

/**
 * Used as the Material secondary color in every scheme, whatever the palette.
 */
private val LinkBlue = Color(0xFF8AB4FF)

/** Thread colors used for nesting depths after the first. */
internal val ThreadTail = listOf(
    Color(0xFF8AB4FF),
    Color(0xFF4FD1A5),
    Color(0xFFE8B44C),
    Color(0xFF6FD6FF),
    Color(0xFFFF7FA8),
)

/**
 * Ember is also the value LocalPalette yields when no ScrollitTheme provider is above the caller.
 */
private val Ember = Palette(
    accent = Color(0xFFFF5A1F),
    onAccent = Color(0xFF120500),
    accentContainer = Color(0xFF3A1405),
    accentSoft = Color(0xFFFF7A4D),
    ink = Color(0xFF0A0B0D),
    surface1 = Color(0xFF121418),
    surface2 = Color(0xFF1A1D22),
    surface3 = Color(0xFF23272E),
    hairline = Color(0xFF2C313A),
    outlineVariant = Color(0xFF20242B),
)

private val DeepPurple = Palette(
    accent = Color(0xFFA47CFF),
    onAccent = Color(0xFF1A0838),
    accentContainer = Color(0xFF32195F),
    accentSoft = Color(0xFFBFA0FF),
    ink = Color(0xFF0B0812),
    surface1 = Color(0xFF15101F),
    surface2 = Color(0xFF1D1729),
    surface3 = Color(0xFF272036),
    hairline = Color(0xFF342B48),
    outlineVariant = Color(0xFF241D33),
)

/**
 * Lagoon passes its own five-color thread tail, which leaves out 0xFF4FD1A5 from ThreadTail and
 * adds 0xFFC792EA.
 */
private val Lagoon = Palette(
    accent = Color(0xFF2ED3B7),
    onAccent = Color(0xFF03201B),
    accentContainer = Color(0xFF0F3F38),
    accentSoft = Color(0xFF7BE8D3),
    ink = Color(0xFF080D0D),
    surface1 = Color(0xFF0F1717),
    surface2 = Color(0xFF162020),
    surface3 = Color(0xFF1E2B2B),
    hairline = Color(0xFF2A3A3A),
    outlineVariant = Color(0xFF1C2828),
    threadTail = listOf(
        Color(0xFF8AB4FF),
        Color(0xFFE8B44C),
        Color(0xFFFF7FA8),
        Color(0xFF6FD6FF),
        Color(0xFFC792EA),
    ),
)

/** Extra thread colors the [ThreadTail] list doesn't cover — used to top up a custom palette. */
private val SpareThreadColors = listOf(Color(0xFFC792EA), Color(0xFFFFB86C), Color(0xFFB5E86C))

/**
 * Read by threadColor; it is static, so a new Palette invalidates all content under the provider
 * rather than tracking individual readers.
 */
private val LocalPalette = staticCompositionLocalOf { Ember }

/** The color used for video links. */
val VideoLink = Color(0xFFFF4545)

private val InterFamily = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold),
    Font(R.font.inter_italic, FontWeight.Normal, FontStyle.Italic),
)

/**
 * Literata declares no SemiBold face, so the SemiBold title styles resolve to one of the declared
 * weights.
 */
private val LiterataFamily = FontFamily(
    Font(R.font.literata_regular, FontWeight.Normal),
    Font(R.font.literata_bold, FontWeight.Bold),
    Font(R.font.literata_italic, FontWeight.Normal, FontStyle.Italic),
)

private val AppShapes = androidx.compose.material3.Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

// --- Palette mapping: choice → Palette data. ---------------------------------------------

private fun paletteOf(palette: AppPalette, customHue: Float): Palette = when (palette) {
    AppPalette.EMBER -> Ember
    AppPalette.DEEP_PURPLE -> DeepPurple
    AppPalette.LAGOON -> Lagoon
    // A new Palette is built on every call; ScrollitTheme remembers the result so it is not
    // rebuilt on each recomposition.
    AppPalette.CUSTOM -> paletteFromHue(customHue)
}

/**
 * Builds a full semantic [Palette] from one hue. The accent lightness comes from a binary
 * search for the target relative luminance, so accent and accentSoft read consistently across
 * hues. The thread tail is [ThreadTail] followed by [SpareThreadColors], minus any color near
 * the chosen hue, cut to the size of [ThreadTail].
 */
private fun paletteFromHue(hue: Float): Palette {
    // Only accent and accentSoft are targeted by luminance; every other role uses a fixed
    // lightness, so perceived surface brightness can shift from hue to hue.
    fun at(s: Float, l: Float) = Color.hsl(hue, s, l)

    // Eight candidate thread colors are cut to five, so if more than three sit within
    // THREAD_HUE_GAP of the hue, the tail is shorter than ThreadTail.
    return Palette(
        accent = colorAtLuminance(hue, 0.85f, ACCENT_LUMINANCE, minLightness = 0.50f),
        accentSoft = colorAtLuminance(hue, 0.90f, ACCENT_SOFT_LUMINANCE, minLightness = 0.62f),
        onAccent = at(0.75f, 0.09f),
        accentContainer = at(0.60f, 0.18f),
        ink = at(0.38f, 0.051f),
        surface1 = at(0.32f, 0.092f),
        surface2 = at(0.28f, 0.127f),
        surface3 = at(0.26f, 0.169f),
        hairline = at(0.25f, 0.225f),
        outlineVariant = at(0.27f, 0.157f),
        threadTail = (ThreadTail + SpareThreadColors)
            .filter { hueDistance(hueOf(it), hue) > THREAD_HUE_GAP }
            .take(ThreadTail.size),
    )
}

/**
 * Binary search (RGB → luminance is monotonic in L at fixed H/S) for the HSL lightness at
 * [luminance] relative luminance. If the found lightness is below [minLightness], the color
 * is built at [minLightness] with reduced saturation instead.
 */
fun colorAtLuminance(
    hue: Float,
    saturation: Float,
    luminance: Float,
    minLightness: Float = 0f,
): Color {
    // Searches lightness over [0, 1]; 24 halvings shrink the interval to about 6e-8, below what
    // the float result can usefully resolve.
    var lo = 0f
    var hi = 1f
    repeat(24) {
        val mid = (lo + hi) / 2f
        val midColor = Color.hsl(hue, saturation, mid)
        val midL = midColor.luminanceOf()
        // Ties move hi down, so the search converges on the lowest lightness that reaches the
        // target.
        if (midL < luminance) lo = mid else hi = mid
    }
    val l = (lo + hi) / 2f
    // Example: if the search settles at L = 0.42 for the accent, which has a 0.50 floor, the
    // result is hsl(hue, 0.68, 0.50). That color is brighter than the target, with saturation 0.85
    // × 0.8.
    return if (l >= minLightness) {
        Color.hsl(hue, saturation, l)
    } else {
        Color.hsl(hue, saturation * FLOORED_SATURATION, minLightness)
    }
}

/** WCAG relative luminance — perceptually even per-step brightness regardless of hue. */
fun Color.luminanceOf(): Float {
    // Undoes the sRGB transfer curve so each channel is linear before weighting.
    fun ch(v: Float): Float = if (v <= 0.04045f) v / 12.92f else ((v + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()
    // The weights sum to 1, so white gives 1 and black gives 0.
    return 0.2126f * ch(red) + 0.7152f * ch(green) + 0.0722f * ch(blue)
}

/** HSL hue in degrees (0..360). 0 for achromatic colors (min==max). */
fun hueOf(color: Color): Float {
    val r = color.red
    val g = color.green
    val b = color.blue
    val max = max(r, max(g, b))
    val min = min(r, min(g, b))
    val d = max - min
    // Grays report hue 0, so hueDistance measures them as if they were red.
    if (d == 0f) return 0f
    val h = when (max) {
        r -> ((g - b) / d) % 6f
        g -> (b - r) / d + 2f
        else -> (r - g) / d + 4f
    } * 60f
    return (h + 360f) % 360f
}

/** Shortest angular distance between two hues, in degrees (0..180). */
fun hueDistance(a: Float, b: Float): Float {
    // Example: a = 350 and b = 10 give d = 340, which folds to 20.
    val d = kotlin.math.abs(a - b) % 360f
    return if (d > 180f) 360f - d else d
}

/** The accent for a palette + hue. */
fun accentOf(palette: AppPalette, customHue: Float = Defaults.CUSTOM_HUE): Color =
    paletteOf(palette, customHue).accent

/** Per-depth thread color: the scheme's primary for depth 1, then cycling through [Palette.threadTail]. */
@Composable
fun threadColor(depth: Int): Color {
    val tail = LocalPalette.current.threadTail
    // Colors repeat with period tail.size + 1: depth 1 gives primary, depths 2 to 6 give
    // tail[0..4], and depth 7 gives primary again. Depths ≤ 1 count as 1, and an empty tail always
    // yields primary.
    val idx = ((depth - 1).coerceAtLeast(0)) % (tail.size + 1)
    // Inside ScrollitTheme, primary is the same palette's accent, so depth 1 matches the accent.
    return if (idx == 0) MaterialTheme.colorScheme.primary else tail[idx - 1]
}

/** The Material3 dark color scheme derived from a palette choice (+ hue, for Custom). */
fun colorSchemeFor(palette: AppPalette, customHue: Float = Defaults.CUSTOM_HUE): ColorScheme {
    val p = paletteOf(palette, customHue)
    val accent = p.accent
    val onAccent = p.onAccent
    val accentContainer = p.accentContainer
    val accentSoft = p.accentSoft
    val ink = p.ink
    val surface1 = p.surface1
    val surface2 = p.surface2
    val surface3 = p.surface3
    val hairline = p.hairline
    val ol = p.outlineVariant
    // Text, error and scrim colors are fixed across all palettes. surfaceContainerHigh and
    // surfaceContainerHighest share surface3.
    return darkColorScheme(
        primary = accent,
        onPrimary = onAccent,
        primaryContainer = accentContainer,
        onPrimaryContainer = accentSoft,
        secondary = LinkBlue,
        onSecondary = Color(0xFF05122B),
        background = ink,
        onBackground = Color(0xFFEDEFF3),
        surface = surface1,
        onSurface = Color(0xFFEDEFF3),
        surfaceVariant = surface2,
        onSurfaceVariant = Color(0xFF9AA3AF),
        error = Color(0xFFFF6B6B),
        outline = hairline,
        outlineVariant = ol,
        scrim = Color(0xFF000000),
        surfaceContainer = surface2,
        surfaceContainerHigh = surface3,
        surfaceContainerHighest = surface3,
    )
}

/** The App's font family for a [AppFont] choice. */
fun fontFamilyOf(font: AppFont): FontFamily = when (font) {
    // SYSTEM and MONO use the platform's generic families, so no bundled font is loaded.
    AppFont.SYSTEM -> FontFamily.Default
    AppFont.INTER -> InterFamily
    AppFont.LITERATA -> LiterataFamily
    AppFont.MONO -> FontFamily.Monospace
}

/**
 * The app typography for a font + text-size choice. Only Literata gets a slightly larger
 * font size for the body styles.
 */
fun typographyFor(font: AppFont, textSize: AppTextSize = AppTextSize.DEFAULT): Typography {
    val family = fontFamilyOf(font)
    // The Literata boost is added before scaling: at scale 1.2, bodyLarge is 17.5 × 1.2 = 21 sp.
    // Line heights get no boost, and letter spacing is never scaled.
    val boost = if (font == AppFont.LITERATA) 0.5f else 0f
    val s = textSize.scale
    fun ts(size: Float, line: Float, weight: FontWeight = FontWeight.Normal, track: Float = 0f) =
        TextStyle(
            fontSize = (size * s).sp,
            fontWeight = weight,
            fontFamily = family,
            letterSpacing = track.sp,
            lineHeight = (line * s).sp,
        )
    return Typography(
        headlineSmall = ts(26f, 32f, FontWeight.Bold, -0.5f),
        titleLarge = ts(20f, 26f, FontWeight.Bold, -0.3f),
        titleMedium = ts(16f, 21f, FontWeight.SemiBold, -0.2f),
        titleSmall = ts(14f, 18f, FontWeight.SemiBold, -0.1f),
        bodyLarge = ts(17f + boost, 25f),
        bodyMedium = ts(15f + boost, 22f),
        bodySmall = ts(14f + boost, 20f),
        labelLarge = ts(13f, 16f, FontWeight.Medium, 0.1f),
        labelMedium = ts(12f, 15f, FontWeight.Medium, 0.1f),
        labelSmall = ts(11f, 14f, FontWeight.Medium, 0.2f),
    )
}

/** The App theme: user-chosen palette + Material3 primitives + the equivalent dark color scheme. */
@Composable
fun ScrollitTheme(
    font: AppFont = AppFont.SYSTEM,
    palette: AppPalette = AppPalette.EMBER,
    customHue: Float = Defaults.CUSTOM_HUE,
    textSize: AppTextSize = AppTextSize.DEFAULT,
    content: @Composable () -> Unit,
) {
    val typography = remember(font, textSize) { typographyFor(font, textSize) }
    // Non-custom palettes pin the hue to 212, so editing customHue while another palette is active
    // does not invalidate the remembered values.
    val hue = if (palette == AppPalette.CUSTOM) customHue else Defaults.CUSTOM_HUE
    val colors = remember(palette, hue) { colorSchemeFor(palette, hue) }
    val pal = remember(palette, hue) { paletteOf(palette, hue) }
    // The Palette is provided outside MaterialTheme, so threadColor calls in content can read both
    // LocalPalette and colorScheme.primary.
    CompositionLocalProvider(LocalPalette provides pal) {
        MaterialTheme(
            colorScheme = colors,
            shapes = AppShapes,
            typography = typography,
            content = content,
        )
    }
}
