/*
 * Holds the starting value for each user setting in one object, mixing boolean and numeric
 * constants with values of other setting types such as the font, palette and translate mode.
 */
package io.selvifen.scrollit.data

/**
 * Default values for the settings, kept in one place.
 */
object Defaults {
    const val HIDE_AUTOMODERATOR = true
    const val IN_APP_BROWSER = true
    const val AUTOPLAY_THEATRE = true
    const val SHOW_NEXT_COMMENT = true
    const val BLUR_NSFW = true

    /** Hide NSFW-tagged posts from browse by default. */
    const val HIDE_NSFW = true
    const val HIDE_READ = true
    const val LARGE_COMMENTS = false
    const val MANUAL_COMMENTS = false
    const val WELCOME_SEEN = false
    const val YOUTUBE_LINKS_TO_APP = true
    const val REDDIT_LINKS_AS_POSTS = true
    const val COMMENTS_SPLIT = 0.34f
    const val HAPTICS = true
    const val KEEP_SCREEN_ON_FOR_VIDEO = true
    const val BROWSER_SOURCE = true

    /**
     * Serve the full-size source for picture posts instead of Reddit's preview.
     * Off by default.
     */
    const val FULL_SIZE_PICTURES = false
    const val BLOCK_POPUPS = true
    const val BLOCK_ADS = true
    /**
     * This and the other non-primitive defaults are plain vals, because Kotlin const only allows
     * primitives and strings.
     */
    val TRANSLATE_MODE = TranslateMode.TAP
    val OFFLINE_MODE = OfflineMode.WHILE_OPEN
    const val OFFLINE_BUDGET_MB = 500
    /**
     * These three offline flags all start false, so each is opt-in.
     */
    const val OFFLINE_DELETE_READ = false
    const val OFFLINE_VIDEOS = false
    const val OFFLINE_MOBILE_DATA = false
    val FONT = AppFont.SYSTEM
    val PALETTE = AppPalette.EMBER

    const val CUSTOM_HUE = 212f
    val TEXT_SIZE = AppTextSize.DEFAULT
    val READER_SIGN_IN = ReaderSignIn.UNCHOSEN
}
