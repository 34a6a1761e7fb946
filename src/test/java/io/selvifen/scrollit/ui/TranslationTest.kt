/*
 * Checks translation on the opened post screen against GermanTranslator, which detects and
 * translates only three fixed German lines. The screen reads a Translation from LocalTranslation,
 * built from the one translator and the current TranslateMode. remember(mode) builds a new
 * Translation whenever the mode changes. In TAP mode the post and the comment each offer their own
 * translation and can switch back to the original. Switching to ALWAYS shows both translated
 * without a tap.
 */
package io.selvifen.scrollit.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.selvifen.scrollit.CommentsState
import io.selvifen.scrollit.OpenedPost
import io.selvifen.scrollit.data.Comment
import io.selvifen.scrollit.data.Detected
import io.selvifen.scrollit.data.DeviceTranslator
import io.selvifen.scrollit.data.Post
import io.selvifen.scrollit.data.TranslateMode
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Plays the phone's translation service: German text, fixed English lines. */
private class GermanTranslator : DeviceTranslator {
    /**
     * translate needs a key to match a whole text, but detection only needs a key to appear inside
     * the text.
     */
    val lines = mapOf(
        "Warum gibt es Gezeiten" to "Why are there tides",
        "Der Mond zieht am Wasser." to "The moon pulls at the water.",
        "Vor allem wegen des Mondes." to "Mostly because of the moon.",
    )
    /**
     * Returns Detected("de", true) whenever a known line appears in the text, e.g. the title
     * 'Warum gibt es Gezeiten'. Any other text gives null.
     */
    override suspend fun foreignLanguage(text: String) = if (lines.keys.any { it in text }) Detected("de", true) else null
    override suspend fun readyLanguagesNow() = setOf("de")
    /**
     * Gives one answer per input, in order. A text that is not exactly a key comes back null.
     */
    override suspend fun translate(from: String, texts: List<String>) = texts.map { lines[it] }
    override fun close() = Unit
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TranslationTest {
    @get:Rule(order = 0) val activity = ComponentActivityRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun aGermanPostAndCommentTranslateByTapAndAlways() {
        // The title and the self text are both keys, so the post's translation covers both lines.
        val post = Post(
            name = "t3_p1", id = "p1", title = "Warum gibt es Gezeiten", author = "mira", subreddit = "meer",
            score = 42, numComments = 1, createdUtc = 0, permalink = "/r/meer/comments/p1/",
            url = "https://www.reddit.com/r/meer/comments/p1/", domain = "self.meer", over18 = false,
            spoiler = false, selftext = "Der Mond zieht am Wasser.", flair = null, media = null,
        )
        val comments = CommentsState(
            comments = listOf(Comment("t1_a", "alice", "Vor allem wegen des Mondes.", 5, false, 0, 0, false, false, null)),
            complete = true,
        )
        val translator = GermanTranslator()
        // Held in state so that assigning ALWAYS below recomposes and rebuilds the Translation.
        var mode by mutableStateOf(TranslateMode.TAP)
        compose.setContent {
            // As MainActivity builds it: one translator, a Translation per mode.
            val translation = remember(mode) { Translation(translator, mode) }
            CompositionLocalProvider(LocalTranslation provides translation) {
                OpenedPostScreen(
                    opened = OpenedPost(post = post), comments = comments, blurNsfw = false, largeComments = false,
                    commentsSplit = 0.6f, onCommentsSplitSettled = {}, onBack = {}, onOpenRedditUrl = {}, onOpenBrowserUrl = {},
                    onBrowse = {}, onShare = {}, onOpenSubreddit = {}, onToggleComment = {},
                    onLoadComments = {}, onDeepenComments = {}, onReloadComments = {}, onRetryOpenPost = {},
                    commentsStatus = null, showNextComment = true, hideAutoModerator = true, commentsManual = false,
                    onRefreshComments = {}, autoplayTheatre = false,
                )
            }
        }
        // Tap to translate: the post and the comment each offer it.
        compose.onAllNodesWithText("Translate from German").assertCountEquals(2)
        // The post's offer comes first. Tapping it translates the title and the self text
        // together.
        compose.onAllNodesWithText("Translate from German").onFirst().performClick()
        compose.onNodeWithText("Why are there tides").assertExists()
        compose.onNodeWithText("The moon pulls at the water.", substring = true).assertExists()
        // A second tap shows the original again.
        compose.onNodeWithText("Translated from German · Show original").performClick()
        compose.onNodeWithText("Warum gibt es Gezeiten").assertExists()
        compose.onNodeWithText("Der Mond zieht am Wasser.", substring = true).assertExists()
        // The post's offer now reads 'Show translation', so only the comment's 'Translate from
        // German' remains for the single-node lookup below.
        compose.onNodeWithText("Show translation").assertExists()
        // The comment's own line translates it.
        compose.onNodeWithText("Translate from German").performClick()
        compose.onNodeWithText("Mostly because of the moon.", substring = true).assertExists()

        // Always translate: both show translated at once.
        mode = TranslateMode.ALWAYS
        // Two notes, one for the post and one for the comment, with no tap in between.
        compose.onAllNodesWithText("Translated from German · Show original").assertCountEquals(2)
        compose.onNodeWithText("Why are there tides").assertExists()
        compose.onNodeWithText("Mostly because of the moon.", substring = true).assertExists()
    }
}
