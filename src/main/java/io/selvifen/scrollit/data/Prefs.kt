/*
 * Sets up the settings DataStore, which records the error and starts from empty preferences when
 * the file can't be read. It also holds shared split-position constants and a hue normalizer.
 *
 * Keeps the app's user settings, feed position, pinned subreddits, seen post IDs and votes in one
 * Preferences DataStore. Reads go through the settings and votes flows, which rebuild a whole
 * snapshot on every store change, or through one-shot suspend readers that take the current value
 * with first(). Most writes go through the private put helper, one edit per key. chooseNsfw,
 * markSeen and setVote instead read, change and write inside a single edit. Lists are held as one
 * comma-joined string, so stored IDs and subreddit names must not contain a comma.
 */
package io.selvifen.scrollit.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The settings DataStore. An unreadable file is reset to empty and the
 * reset is logged.
 */

internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
    name = "scrollit",
    corruptionHandler = ReplaceFileCorruptionHandler {
        // The handler's return value becomes the new file contents, so later reads see empty
        // settings instead of failing again.
        ErrorLog.record("prefs", "Settings file was unreadable and has been reset", it)
        emptyPreferences()
    },
)

/** Split positions at roughly one and two thirds. */
const val POST_THIRD = 0.34f
const val POST_TWO_THIRDS = 0.66f

/** The split sliders' range. */
const val MIN_SPLIT = 0.2f
const val MAX_SPLIT = 0.85f

/** Normalize a hue in degrees into [0°, 360°). */
fun wrapHue(degrees: Float): Float = ((degrees % 360f) + 360f) % 360f

/**
 * User preferences using Jetpack DataStore. All the simple settings below
 * persist across restarts; lists (pinned subreddits, seen IDs) are stored as
 * a comma-separated Preferences value.
 */
class Prefs(context: Context) {

    /**
     * Only the application context is used, and the constructor's context is not kept as a field.
     */
    private val store = context.applicationContext.dataStore

    /**
     * Upper bound for markSeen, which keeps the newest 4000 IDs by first-insertion order.
     */
    private val seenCap = 4000

    /**
     * Every store emission maps the full Preferences into a fresh Settings, so a missing key
     * yields its default and never null. Enum settings are stored by constant name and matched
     * with firstOrNull, so a name that matches no constant falls back to its Defaults value
     * instead of throwing. Pinned is split on commas and blanks are dropped: an absent or empty
     * value gives an empty list, and "a,,b" gives [a, b]. commentsSplit is not clamped again on
     * read.
     */
    val settings: Flow<Settings> = store.data.map { p ->
        Settings(
            hideRead = p[Keys.HIDE_READ] ?: true,
            hideNsfw = p[Keys.HIDE_NSFW] ?: true,
            browserSource = p[Keys.BROWSER_SOURCE] ?: true,
            blurNsfw = p[Keys.BLUR_NSFW] ?: true,
            largeComments = p[Keys.LARGE_COMMENTS] ?: false,
            font = p[Keys.FONT]?.let { s -> AppFont.entries.firstOrNull { it.name == s } }
                ?: Defaults.FONT,
            palette = p[Keys.PALETTE]?.let { s -> AppPalette.entries.firstOrNull { it.name == s } }
                ?: Defaults.PALETTE,
            customHue = p[Keys.CUSTOM_HUE]?.let { wrapHue(it) } ?: Defaults.CUSTOM_HUE,
            textSize = p[Keys.TEXT_SIZE]?.let { s -> AppTextSize.entries.firstOrNull { it.name == s } }
                ?: Defaults.TEXT_SIZE,
            commentsSplit = p[Keys.COMMENTS_SPLIT] ?: Defaults.COMMENTS_SPLIT,
            inAppBrowser = p[Keys.IN_APP_BROWSER] ?: true,
            redditLinksAsPosts = p[Keys.REDDIT_LINKS_AS_POSTS] ?: true,
            blockAds = p[Keys.BLOCK_ADS] ?: true,
            blockPopups = p[Keys.BLOCK_POPUPS] ?: true,
            showNextComment = p[Keys.SHOW_NEXT_COMMENT] ?: true,
            fullSizePictures = p[Keys.FULL_SIZE_PICTURES] ?: false,
            haptics = p[Keys.HAPTICS] ?: true,
            youTubeLinksToApp = p[Keys.YOUTUBE_LINKS_TO_APP] ?: true,
            autoplayTheatre = p[Keys.AUTOPLAY_THEATRE] ?: true,
            hideAutoModerator = p[Keys.HIDE_AUTOMODERATOR] ?: true,
            manualComments = p[Keys.MANUAL_COMMENTS] ?: false,
            keepScreenOnForVideo = p[Keys.KEEP_SCREEN_ON_FOR_VIDEO] ?: true,
            translateMode = p[Keys.TRANSLATE_MODE]?.let { s -> TranslateMode.entries.firstOrNull { it.name == s } }
                ?: Defaults.TRANSLATE_MODE,
            welcomeSeen = p[Keys.WELCOME_SEEN] ?: false,
            readerSignIn = p[Keys.READER_SIGN_IN]?.let { s -> ReaderSignIn.entries.firstOrNull { it.name == s } }
                ?: Defaults.READER_SIGN_IN,
            offlineMode = p[Keys.OFFLINE_MODE]?.let { s -> OfflineMode.entries.firstOrNull { it.name == s } }
                ?: Defaults.OFFLINE_MODE,
            offlineMobileData = p[Keys.OFFLINE_MOBILE_DATA] ?: false,
            offlineVideos = p[Keys.OFFLINE_VIDEOS] ?: false,
            offlineDeleteRead = p[Keys.OFFLINE_DELETE_READ] ?: false,
            offlineBudgetMb = p[Keys.OFFLINE_BUDGET_MB] ?: Defaults.OFFLINE_BUDGET_MB,
            subreddit = p[Keys.SUBREDDIT] ?: "popular",
            sort = p[Keys.SORT] ?: "HOT",
            timeRange = p[Keys.TIME_RANGE] ?: "DAY",
            pinned = (p[Keys.PINNED] ?: "").split(',').filter { it.isNotBlank() },
        )
    }

    // Each setter writes one key on the store.

    suspend fun setHideRead(value: Boolean) = put(Keys.HIDE_READ, value)
    suspend fun setHideNsfw(value: Boolean) = put(Keys.HIDE_NSFW, value)
    suspend fun setBrowserSource(value: Boolean) = put(Keys.BROWSER_SOURCE, value)
    suspend fun setBlurNsfw(value: Boolean) = put(Keys.BLUR_NSFW, value)
    suspend fun setLargeComments(value: Boolean) = put(Keys.LARGE_COMMENTS, value)
    /**
     * Enum settings are written by name, so renaming a constant makes older stored values fall
     * back to defaults when read.
     */
    suspend fun setFont(value: AppFont) = put(Keys.FONT, value.name)
    suspend fun setPalette(value: AppPalette) = put(Keys.PALETTE, value.name)
    /**
     * wrapHue runs here and again when settings reads the key, so any stored value passes through
     * it before use.
     */
    suspend fun setCustomHue(value: Float) = put(Keys.CUSTOM_HUE, wrapHue(value))
    suspend fun setTextSize(value: AppTextSize) = put(Keys.TEXT_SIZE, value.name)
    suspend fun setInAppBrowser(value: Boolean) = put(Keys.IN_APP_BROWSER, value)
    suspend fun setRedditLinksAsPosts(value: Boolean) = put(Keys.REDDIT_LINKS_AS_POSTS, value)
    suspend fun setBlockAds(value: Boolean) = put(Keys.BLOCK_ADS, value)
    suspend fun setBlockPopups(value: Boolean) = put(Keys.BLOCK_POPUPS, value)
    suspend fun setShowNextComment(value: Boolean) = put(Keys.SHOW_NEXT_COMMENT, value)
    suspend fun setFullSizePictures(value: Boolean) = put(Keys.FULL_SIZE_PICTURES, value)
    suspend fun setHaptics(value: Boolean) = put(Keys.HAPTICS, value)
    suspend fun setYouTubeLinksToApp(value: Boolean) = put(Keys.YOUTUBE_LINKS_TO_APP, value)
    suspend fun setAutoplayTheatre(value: Boolean) = put(Keys.AUTOPLAY_THEATRE, value)
    suspend fun setHideAutoModerator(value: Boolean) = put(Keys.HIDE_AUTOMODERATOR, value)
    suspend fun setManualComments(value: Boolean) = put(Keys.MANUAL_COMMENTS, value)
    suspend fun setKeepScreenOnForVideo(value: Boolean) = put(Keys.KEEP_SCREEN_ON_FOR_VIDEO, value)
    suspend fun setTranslateMode(value: TranslateMode) = put(Keys.TRANSLATE_MODE, value.name)
    suspend fun setWelcomeSeen(value: Boolean) = put(Keys.WELCOME_SEEN, value)

    /** Stores the reader sign-in choice; does not change NSFW visibility on its own. */
    suspend fun setReaderSignIn(value: ReaderSignIn) = put(Keys.READER_SIGN_IN, value.name)

    /** Stores the reader sign-in choice and turns "hide NSFW" off in one edit. */
    suspend fun chooseNsfw(value: ReaderSignIn) {
        // One edit commits both keys together, so collectors of settings get the new sign-in
        // choice and hide NSFW off in the same emission.
        store.edit {
            it[Keys.READER_SIGN_IN] = value.name
            it[Keys.HIDE_NSFW] = false
        }
    }
    /**
     * Clamped before storing, so 0.9 is saved as 0.85, 0.1 as 0.2, and in-range values are saved
     * unchanged.
     */
    suspend fun setCommentsSplit(value: Float) = put(Keys.COMMENTS_SPLIT, value.coerceIn(MIN_SPLIT, MAX_SPLIT))

    suspend fun setOfflineMode(value: OfflineMode) = put(Keys.OFFLINE_MODE, value.name)
    suspend fun setOfflineMobileData(value: Boolean) = put(Keys.OFFLINE_MOBILE_DATA, value)
    suspend fun setOfflineVideos(value: Boolean) = put(Keys.OFFLINE_VIDEOS, value)
    suspend fun setOfflineDeleteRead(value: Boolean) = put(Keys.OFFLINE_DELETE_READ, value)
    /**
     * No clamp is applied, so any Int is stored as given, including zero or a negative number.
     */
    suspend fun setOfflineBudgetMb(value: Int) = put(Keys.OFFLINE_BUDGET_MB, value)

    /** Stored pacer gap in milliseconds; null when none recorded. */
    suspend fun pacerGapMs(): Long? = store.data.first()[Keys.PACER_GAP_MS]
    /**
     * This key is not part of Settings, so a new value is seen only by calling pacerGapMs again.
     */
    suspend fun setPacerGapMs(value: Long) = put(Keys.PACER_GAP_MS, value)
    suspend fun setSubreddit(value: String) = put(Keys.SUBREDDIT, value)
    suspend fun setSort(value: Sort) = put(Keys.SORT, value.name)
    suspend fun setTimeRange(value: TimeRange) = put(Keys.TIME_RANGE, value.name)
    /**
     * An empty list stores "", which the settings flow parses back to an empty list.
     */
    suspend fun setPinned(values: List<String>) = put(Keys.PINNED, values.joinToString(","))

    /**
     * With [a, b], toggling b gives [a] and toggling c gives [a, b, c]. List minus removes only
     * the first match.
     */
    suspend fun togglePinned(subreddit: String) {
        // The current list comes from one settings snapshot taken with first().
        val current = settings.first().pinned
        setPinned(
            if (current.contains(subreddit)) current - subreddit
            else current + subreddit,
        )
    }

    /**
     * Seen post IDs. markSeen caps the stored list so it doesn't grow forever,
     * keeping the most recent ones (the oldest are trimmed by insertion order).
     */
    suspend fun seen(): Set<String> =
        (store.data.first()[Keys.SEEN] ?: "").split(',').filter { it.isNotBlank() }.toHashSet()

    suspend fun markSeen(names: Collection<String>) {
        // An empty batch returns before any edit is made.
        if (names.isEmpty()) return
        // Parsing, merging and writing happen in one edit, so concurrent markSeen calls each keep
        // their IDs.
        store.edit { p ->
            val list = (p[Keys.SEEN] ?: "").split(',').filter { it.isNotBlank() }
            // LinkedHashSet drops duplicates and keeps first-insertion order. An ID that is
            // already stored keeps its old position and is not moved to the newest end.
            val merged = LinkedHashSet(list)
            merged.addAll(names)
            // With 3998 stored and 5 new IDs the set holds 4003, and takeLast keeps 4000, dropping
            // the 3 oldest. At or below the cap the set is written unchanged.
            val trimmed = if (merged.size > seenCap) merged.toList().takeLast(seenCap) else merged
            p[Keys.SEEN] = trimmed.joinToString(",")
        }
    }

    /**
     * Writes "" rather than removing the key, and seen() then returns an empty set because blanks
     * are filtered.
     */
    suspend fun clearSeen() = put(Keys.SEEN, "")

    /** Up/down votes per post name. */
    val votes: Flow<Map<String, Vote>> = store.data.map { parseVotes(it[Keys.VOTES]) }

    /** Record one vote; NONE clears it. Capped so the blob can't grow forever. */
    suspend fun setVote(name: String, vote: Vote) {
        // Reading, updating and writing the votes in one edit means concurrent setVote calls do
        // not overwrite each other.
        store.edit { p ->
            val map = LinkedHashMap(parseVotes(p[Keys.VOTES]))
            // Removing and then reinserting moves the name to the end of the LinkedHashMap, so a
            // re-vote counts as newest when trimming. With NONE the name stays removed.
            map.remove(name)
            if (vote != Vote.NONE) map[name] = vote
            // Above 3000 entries only the last 3000 in insertion order survive, so at 3001 entries
            // the single oldest vote is dropped.
            val trimmed = if (map.size > VOTE_CAP) map.entries.toList().takeLast(VOTE_CAP)
                .associate { it.key to it.value } else map
            p[Keys.VOTES] = formatVotes(trimmed)
        }
    }

    suspend fun clearVotes() = put(Keys.VOTES, "")

    /**
     * Each call is its own edit, so settings emits once per call and two separate calls are never
     * committed together.
     */
    private suspend fun <T> put(key: Preferences.Key<T>, value: T) {
        store.edit { it[key] = value }
    }

    /**
     * These name strings are what is saved on the device. Changing one leaves the old value
     * unread, and the setting reads as its default.
     */
    private object Keys {
        /**
         * Feeds Settings.hideRead and is written by setHideRead.
         */
        val HIDE_READ = booleanPreferencesKey("hide_read")
        val HIDE_NSFW = booleanPreferencesKey("hide_nsfw")
        val BROWSER_SOURCE = booleanPreferencesKey("browser_source")
        val BLUR_NSFW = booleanPreferencesKey("blur_nsfw")
        val LARGE_COMMENTS = booleanPreferencesKey("large_comments")
        val FONT = stringPreferencesKey("font")
        val PALETTE = stringPreferencesKey("palette")
        val CUSTOM_HUE = floatPreferencesKey("custom_hue")
        val TEXT_SIZE = stringPreferencesKey("text_size")
        val IN_APP_BROWSER = booleanPreferencesKey("in_app_browser")
        val REDDIT_LINKS_AS_POSTS = booleanPreferencesKey("reddit_links_as_posts")
        val BLOCK_ADS = booleanPreferencesKey("block_ads")
        val BLOCK_POPUPS = booleanPreferencesKey("block_popups")
        val SHOW_NEXT_COMMENT = booleanPreferencesKey("show_next_comment")
        val FULL_SIZE_PICTURES = booleanPreferencesKey("full_size_pictures")
        val HAPTICS = booleanPreferencesKey("haptics")
        val YOUTUBE_LINKS_TO_APP = booleanPreferencesKey("youtube_links_to_app")
        val AUTOPLAY_THEATRE = booleanPreferencesKey("autoplay_theatre")
        val HIDE_AUTOMODERATOR = booleanPreferencesKey("hide_automoderator")
        val MANUAL_COMMENTS = booleanPreferencesKey("manual_comments")
        val KEEP_SCREEN_ON_FOR_VIDEO = booleanPreferencesKey("keep_screen_on_for_video")
        val TRANSLATE_MODE = stringPreferencesKey("translate_mode")
        val WELCOME_SEEN = booleanPreferencesKey("welcome_seen")
        val READER_SIGN_IN = stringPreferencesKey("reader_sign_in")
        /**
         * Backs commentsSplit under the name "post_share". That string must stay as it is for
         * existing values to be read.
         */
        val COMMENTS_SPLIT = floatPreferencesKey("post_share")
        val PACER_GAP_MS = longPreferencesKey("pacer_gap_ms")
        val SUBREDDIT = stringPreferencesKey("subreddit")
        val SORT = stringPreferencesKey("sort")
        val TIME_RANGE = stringPreferencesKey("time_range")
        val PINNED = stringPreferencesKey("pinned_subreddits")
        /**
         * Holds the comma-joined seen IDs that seen() reads and markSeen updates.
         */
        val SEEN = stringPreferencesKey("seen_posts")
        val VOTES = stringPreferencesKey("votes")
        val OFFLINE_MODE = stringPreferencesKey("offline_mode")
        val OFFLINE_MOBILE_DATA = booleanPreferencesKey("offline_mobile_data")
        val OFFLINE_VIDEOS = booleanPreferencesKey("offline_videos")
        val OFFLINE_DELETE_READ = booleanPreferencesKey("offline_delete_read")
        /**
         * Read as 500 when absent.
         */
        val OFFLINE_BUDGET_MB = intPreferencesKey("offline_budget_mb")
    }
}
