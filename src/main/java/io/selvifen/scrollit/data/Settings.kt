/*
 * Holds every user preference and the current feed choice in one immutable value, storing sort and
 * time range as strings that getters turn into enums with a fallback.
 */
package io.selvifen.scrollit.data

/**
 * hideRead, hideNsfw, blurNsfw, subreddit, sort, timeRange and pinned have no defaults, so every
 * construction must supply them.
 */
data class Settings(
    val hideRead: Boolean,
    val hideNsfw: Boolean,
    val browserSource: Boolean = true,
    val blurNsfw: Boolean,
    val largeComments: Boolean = false,
    val font: AppFont = Defaults.FONT,
    val palette: AppPalette = Defaults.PALETTE,
    val customHue: Float = Defaults.CUSTOM_HUE,
    val textSize: AppTextSize = Defaults.TEXT_SIZE,
    val commentsSplit: Float = Defaults.COMMENTS_SPLIT,
    val inAppBrowser: Boolean = true,
    val redditLinksAsPosts: Boolean = true,
    val blockAds: Boolean = true,
    val blockPopups: Boolean = true,
    val showNextComment: Boolean = true,
    val fullSizePictures: Boolean = false,
    val haptics: Boolean = true,
    val youTubeLinksToApp: Boolean = true,
    val autoplayTheatre: Boolean = true,
    val hideAutoModerator: Boolean = true,
    val manualComments: Boolean = false,
    val keepScreenOnForVideo: Boolean = true,
    val translateMode: TranslateMode = Defaults.TRANSLATE_MODE,
    val welcomeSeen: Boolean = false,
    val readerSignIn: ReaderSignIn = Defaults.READER_SIGN_IN,
    // Offline-reading settings.
    val offlineMode: OfflineMode = Defaults.OFFLINE_MODE,
    val offlineMobileData: Boolean = false,
    val offlineVideos: Boolean = false,    // also keep video files
    val offlineDeleteRead: Boolean = false,
    val offlineBudgetMb: Int = Defaults.OFFLINE_BUDGET_MB,
    val subreddit: String,
    val sort: String,
    val timeRange: String,
    val pinned: List<String>,
) {
    /**
     * Only SIGNED_IN counts; every other ReaderSignIn value reads as signed out.
     */
    val signedInReader: Boolean get() = readerSignIn == ReaderSignIn.SIGNED_IN

    /**
     * Parsed on each read; valueOf is case-sensitive and throws on unknown names, so an empty or
     * misspelled string yields HOT.
     */
    val sortEnum: Sort
        get() = try {
            Sort.valueOf(sort)
        } catch (e: Throwable) {
            Sort.HOT
        }

    /**
     * Same parse-with-fallback as sortEnum; unmatched names give DAY.
     */
    val timeRangeEnum: TimeRange
        get() = try {
            TimeRange.valueOf(timeRange)
        } catch (e: Throwable) {
            TimeRange.DAY
        }
}
