package io.selvifen.scrollit

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import io.selvifen.scrollit.data.Prefs
import io.selvifen.scrollit.data.RedditPages
import io.selvifen.scrollit.data.dataStore
import io.selvifen.scrollit.stubs.RedditStandIn
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The real MainActivity on a first run, reading the Reddit stand-in (stubs/) on its sample data. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = Prefs(context)
    private val reddit = object : ExternalResource() {
        lateinit var standIn: RedditStandIn

        override fun before() {
            standIn = RedditStandIn()
            System.setProperty(RedditPages.BASE_PROPERTY, standIn.base)
            // A first run: the store is shared by the tests of one run, so it is emptied.
            runBlocking {
                context.dataStore.edit { it.clear() }
                prefs.setBrowserSource(false)
            }
            Robolectric.setupContentProvider(InitializationProvider::class.java)
        }

        override fun after() {
            System.clearProperty(RedditPages.BASE_PROPERTY)
            standIn.stop()
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(reddit).around(compose)

    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Skips the welcome screen, then waits for the first post of r/popular. */
    private fun skipToFeed() {
        compose.onNodeWithText("Just show me r/popular").performClick()
        waitForText("Morning fog over the lake")
    }

    @Test
    fun firstRunShowsWelcomeThenSkipShowsTheStandInsPosts() {
        waitForText("Import your subreddits")
        skipToFeed()
        compose.onNodeWithText("r/popular").assertExists()
        assertTrue(runBlocking { prefs.settings.first().welcomeSeen })
    }

    @Test
    fun pagingToTheNextPostMarksReadPostsSeen() {
        skipToFeed()
        // The feed's pager is the one list that scrolls sideways.
        compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))
            .performScrollToIndex(1)
        compose.waitForIdle()
        // Seen posts are written after a quiet moment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        compose.waitUntil(5_000) { "t3_b2reread" in runBlocking { prefs.seen() } }
        assertTrue("t3_p1lake" in runBlocking { prefs.seen() })
    }

    @Test
    fun subredditSheetPinsAndPicksASubredditAndTheFeedFollows() {
        skipToFeed()
        compose.onNodeWithText("r/popular").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("books")
        compose.onNodeWithContentDescription("Pin Go to r/books").performClick()
        compose.waitUntil(5_000) { runBlocking { prefs.settings.first().pinned } == listOf("books") }
        compose.onNodeWithText("Go to r/books").performClick()
        compose.waitUntil(20_000) {
            compose.onAllNodesWithText("Morning fog over the lake").fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithText("What book do you reread every year?").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("r/books").assertExists()
        assertEquals("books", runBlocking { prefs.settings.first().subreddit })
    }
}
