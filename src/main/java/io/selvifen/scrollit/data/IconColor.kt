/*
 * Maps the app's palette choice to one of eight launcher icon variants, each tied to an
 * activity-alias name and a hue. Named palettes map directly, and a custom hue picks the nearest
 * entry around the colour wheel.
 */
package io.selvifen.scrollit.data

/** One launcher icon variant: the activity-alias that carries it and its hue. */
enum class IconColor(val alias: String, val hue: Float) {
    EMBER("io.selvifen.scrollit.Launcher", 16f),
    AMBER("io.selvifen.scrollit.LauncherAmber", 38f),
    GREEN("io.selvifen.scrollit.LauncherGreen", 130f),
    LAGOON("io.selvifen.scrollit.LauncherLagoon", 170f),
    BLUE("io.selvifen.scrollit.LauncherBlue", 216f),
    PURPLE("io.selvifen.scrollit.LauncherPurple", 259f),
    PINK("io.selvifen.scrollit.LauncherPink", 322f),
    RED("io.selvifen.scrollit.LauncherRed", 354f),
    ;

    companion object {
        /**
         * For CUSTOM, a hue equally close to two entries gets the one declared first, since minBy
         * keeps the earliest minimum.
         */
        fun of(palette: AppPalette, customHue: Float): IconColor = when (palette) {
            AppPalette.EMBER -> EMBER
            AppPalette.LAGOON -> LAGOON
            AppPalette.DEEP_PURPLE -> PURPLE
            // The custom palette is colours, not a named place on the wheel, so
            // it gets the closest of the same eight.
            AppPalette.CUSTOM -> entries.minBy { distance(it.hue, customHue) }
        }

        /** Shortest distance between two hues around the colour wheel. */
        private fun distance(a: Float, b: Float): Float {
            // Example: hues 16 and 354 give 338 here, which is above 180, so the distance is 22.
            val d = Math.abs(a - b) % 360f
            return if (d > 180f) 360f - d else d
        }
    }
}
