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
import androidx.test.core.app.ApplicationProvider
import io.selvifen.scrollit.data.Post
import io.selvifen.scrollit.data.Prefs
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The real MainActivity on a first run, reading the Reddit stand-in (stubs/) on its sample data. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = Prefs(context)
    private val reddit = FirstRunStandIn()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(reddit).around(compose)

    private val model get() = compose.activity.viewModel

    /** Runs the main looper and its clock until [done], 30 s at most: the app's waits and pacing run on it. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Skips the welcome screen, then waits for r/popular's live first page (not a cached one) to show. */
    private fun skipToFeed(): List<Post> {
        compose.onNodeWithText("Just show me r/popular").performClick()
        waitFor { !model.showingCached && !model.state.value.loading && model.state.value.posts.isNotEmpty() }
        return model.state.value.posts.also { waitForText(it[0].title) }
    }

    @Test
    fun firstRunShowsWelcomeThenSkipShowsTheStandInsPosts() {
        waitForText("Import your subreddits")
        val posts = skipToFeed()
        compose.onNodeWithText("r/popular").assertExists()
        assertTrue(runBlocking { prefs.settings.first().welcomeSeen })
        // r/popular mixes the stand-in's subreddits.
        assertEquals(setOf("pics", "books", "android"), posts.map { it.subreddit }.toSet())
    }

    @Test
    fun pagingToTheNextPostMarksReadPostsSeen() {
        val posts = skipToFeed()
        // The feed's pager is the one list that scrolls sideways.
        compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))
            .performScrollToIndex(1)
        waitForText(posts[1].title)
        // Seen posts are written after a quiet moment.
        waitFor { runBlocking { prefs.seen() }.containsAll(listOf(posts[0].name, posts[1].name)) }
    }

    @Test
    fun subredditSheetPinsAndPicksASubredditAndTheFeedFollows() {
        skipToFeed()
        compose.onNodeWithText("r/popular").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("books")
        compose.onNodeWithContentDescription("Pin Go to r/books").performClick()
        // The model's settings are the store's.
        waitFor { model.state.value.settings?.pinned == listOf("books") }
        compose.onNodeWithText("Go to r/books").performClick()
        waitFor {
            val state = model.state.value
            state.settings?.subreddit == "books" && !state.loading && state.posts.isNotEmpty() &&
                state.posts.all { it.subreddit == "books" }
        }
        waitForText(model.state.value.posts[0].title)
    }
}
