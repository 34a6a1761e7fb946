/*
 * Runs MainActivity end to end under Robolectric. A RedditStandIn server is started and its base
 * address is put in a system property; prefs and network are set, and then a VIEW intent for a
 * post link is launched. The test waits for the post's comments to arrive and checks the title and
 * comment count. It then taps a comment's author and waits for the fold marker. The property and
 * the server are torn down in finally, whether or not an assertion fails.
 */
package io.selvifen.scrollit.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.selvifen.scrollit.MainActivity
import io.selvifen.scrollit.data.Prefs
import io.selvifen.scrollit.data.RedditPages
import io.selvifen.scrollit.onlineNetwork
import io.selvifen.scrollit.stubs.RedditStandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A Reddit post link opened with the real MainActivity, read from the Reddit stand-in (stubs/). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class OpenedPostTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Polls for up to 30 seconds of real time. Each poll first moves the main looper on by 200 ms
     * of Robolectric time, then looks for any node that contains the text.
     */
    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        // The reads pace themselves by Robolectric's clock, which only moves when told.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aPostLinkOpensThePostWithItsCommentsAndACommentCollapses() {
        val reddit = RedditStandIn()
        // Set before launch, so the app's requests go to the local server at reddit.base.
        System.setProperty(RedditPages.BASE_PROPERTY, reddit.base)
        val context: Context = ApplicationProvider.getApplicationContext()
        runBlocking {
            Prefs(context).setWelcomeSeen(true)
            Prefs(context).setBrowserSource(false)
        }
        onlineNetwork(context)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val link = Intent(context, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("https://www.reddit.com/r/pics/comments/p1lake/morning_fog/"))
        try {
            ActivityScenario.launch<MainActivity>(link).use {
                waitForText("wanderfar")
                compose.onAllNodesWithText("Morning fog over the lake").onFirst().assertExists()
                compose.onNodeWithText("5 comments").assertExists()
                // The view model folds the comment, and the screen shows it folded.
                compose.onAllNodesWithText("wanderfar").onFirst().performClick()
                // '+0' is the fold marker. In PostScreenTest, a fold over one reply shows '+1'.
                waitForText("+0")
            }
        } finally {
            System.clearProperty(RedditPages.BASE_PROPERTY)
            reddit.stop()
        }
    }
}
