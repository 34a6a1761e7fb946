/*
 * Drives the opened-post composables under Robolectric with hand-built posts and comments. It
 * checks markdown drawing, thread folding, voting, gallery paging, the picture theatre, the pinch
 * peek and a video that cannot play. Most tests go through show, which hosts OpenedPostScreen with
 * a CommentsState held in Compose state. Its toggle adds or removes a comment name from the
 * collapsed set, so folding works without a view model. The voting and peek tests set their own
 * content and hold the state they assert on outside the composition. ComponentActivityRule must
 * run before the compose rule, and the rule orders enforce that.
 */
package io.selvifen.scrollit.ui

import android.os.Looper
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.selvifen.scrollit.CommentsState
import io.selvifen.scrollit.OpenedPost
import io.selvifen.scrollit.data.Comment
import io.selvifen.scrollit.data.GalleryImage
import io.selvifen.scrollit.data.Media
import io.selvifen.scrollit.data.Post
import io.selvifen.scrollit.data.Vote
import java.time.Duration
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PostScreenTest {
    /**
     * Order 0 registers ComponentActivity with the package manager before the order 1 rule starts
     * it.
     */
    @get:Rule(order = 0) val activity = ComponentActivityRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * numComments is 2 whatever list is passed, and the header's '2 comments' follows it: the
     * markdown test passes three comments and still expects 2.
     */
    private fun post(media: Media? = null) = Post(
        name = "t3_p1", id = "p1", title = "Why do tides happen", author = "mira", subreddit = "oceans",
        score = 42, numComments = 2, createdUtc = 0, permalink = "/r/oceans/comments/p1/tides/",
        url = "https://www.reddit.com/r/oceans/comments/p1/tides/", domain = "self.oceans", over18 = false,
        spoiler = false, selftext = "", flair = null, media = media,
    )

    /**
     * Only name, author, body and depth vary. A depth 1 comment right after a depth 0 one is its
     * reply, which is what lets folding alice hide bob.
     */
    private fun comment(name: String, author: String, body: String, depth: Int) =
        Comment(name, author, body, 5, false, 0, depth, false, false, null)

    /** The opened post screen as AppRootScreenContent calls it, comment collapse doing what the view model's does. */
    private fun show(post: Post, comments: List<Comment> = emptyList()) {
        // Held in mutable state so that each toggle recomposes the screen with the new collapsed
        // set.
        var state by mutableStateOf(CommentsState(comments = comments, complete = true))
        compose.setContent {
            // The toggle flips membership. The first tap on alice adds t1_a to collapsed, the
            // second removes it, and the reply comes back.
            OpenedPostScreen(
                opened = OpenedPost(post = post), comments = state, blurNsfw = false, largeComments = false,
                commentsSplit = 0.6f, onCommentsSplitSettled = {}, onBack = {}, onOpenRedditUrl = {}, onOpenBrowserUrl = {},
                onBrowse = {}, onShare = {}, onOpenSubreddit = {},
                onToggleComment = { c ->
                    state = state.copy(collapsed = if (c.name in state.collapsed) state.collapsed - c.name else state.collapsed + c.name)
                },
                onLoadComments = {}, onDeepenComments = {}, onReloadComments = {}, onRetryOpenPost = {},
                commentsStatus = null, showNextComment = true, hideAutoModerator = true, commentsManual = false,
                onRefreshComments = {}, autoplayTheatre = false,
            )
        }
    }

    @Test
    fun opensAPostWithItsMarkdownCommentsAndCollapsesAThread() {
        show(
            post(),
            listOf(
                comment("t1_a", "alice", "Mostly the **moon**, with ~~no~~ some `sun`.", 0),
                comment("t1_b", "bob", "The sun adds a little.", 1),
                comment("t1_m", "AutoModerator", "Please be civil.", 0),
            ),
        )
        compose.onNodeWithText("Why do tides happen").assertExists()
        compose.onNodeWithText("2 comments").assertExists()
        // The markdown is drawn, not shown as its marks.
        compose.onNodeWithText("Mostly the moon, with no some sun.", substring = true).assertExists()
        compose.onAllNodesWithText("**", substring = true).assertCountEquals(0)
        compose.onNodeWithText("The sun adds a little.", substring = true).assertExists()
        // AutoModerator's comment stays hidden because hideAutoModerator is true.
        compose.onNodeWithText("Please be civil.", substring = true).assertDoesNotExist()

        compose.onNodeWithText("alice").performClick()
        // Folding alice hides both her body and bob's reply. The fold then shows +1, matching the
        // one reply under it.
        compose.onNodeWithText("Mostly the moon", substring = true).assertDoesNotExist()
        compose.onNodeWithText("The sun adds a little.", substring = true).assertDoesNotExist()
        compose.onNodeWithText("+1", substring = true).assertExists()

        compose.onNodeWithText("alice").performClick()
        compose.onNodeWithText("The sun adds a little.", substring = true).assertExists()
    }

    @Test
    fun votingOnThePostShowsOnItsArrowAndScore() {
        // Votes are kept by post name. Each press turns the current vote (NONE if absent) into its
        // next state through Vote.press, so pressing Upvote and then Remove upvote returns to
        // none.
        var votes by mutableStateOf(mapOf<String, Vote>())
        compose.setContent {
            // Cast the way MainActivity wires VoteBook to the view model's vote.
            CompositionLocalProvider(LocalVotes provides VoteBook(votes, onVote = { name, button -> votes = votes + (name to (votes[name] ?: Vote.NONE).press(button)) })) {
                PostPane(post(), false, true, false, {}, {}, {}, {}, {}, false)
            }
        }
        compose.onNodeWithText("42").assertExists()
        compose.onNodeWithContentDescription("Upvote").performClick()
        compose.onNodeWithContentDescription("Remove upvote").assertExists()
        compose.onNodeWithText("43").assertExists()
        compose.onNodeWithContentDescription("Remove upvote").performClick()
        compose.onNodeWithContentDescription("Upvote").assertExists()
    }

    @Test
    fun aGalleryPages() {
        // Three local file URLs make a three-page gallery that starts at 1 / 3, where there is no
        // previous page to offer.
        show(post(Media.Gallery(listOf("a", "b", "c").map { GalleryImage("file:///gallery/$it.jpg") })))
        compose.onNodeWithText("1 / 3").assertExists()
        compose.onNodeWithContentDescription("Previous picture").assertDoesNotExist()
        compose.onNodeWithContentDescription("Next picture").performClick()
        // Lets the page change settle before the counter and buttons are read.
        compose.waitForIdle()
        compose.onNodeWithText("2 / 3").assertExists()
        compose.onNodeWithContentDescription("Previous picture").assertExists()
    }

    @Test
    fun aPictureOpensInTheTheatreAndADragDownClosesIt() {
        show(post(Media.Image("file:///pictures/tide.jpg", 1200, 800)))
        // The picture's content description is the post title, which is how it is found here.
        compose.onNodeWithContentDescription("Why do tides happen").performClick()
        compose.onNodeWithText("1 of 1", substring = true).assertExists()
        // The drag runs inside the theatre dialog, from 50 px below its top to 50 px above its
        // bottom, in 150 ms.
        compose.onNode(isDialog()).performTouchInput { swipeDown(startY = top + 50f, endY = bottom - 50f, durationMillis = 150) }
        compose.onNodeWithText("1 of 1", substring = true).assertDoesNotExist()
    }

    @Test
    fun aPeekReleasedNearOneTimesSettlesBackInPlace() {
        val scale = mutableFloatStateOf(1f)
        val offset = mutableStateOf(Offset.Zero)
        compose.setContent {
            // The gesture wired as PostPane's PeekImage wires it.
            val settling = remember { mutableStateOf<Job?>(null) }
            val scope = rememberCoroutineScope()
            // awaitEachGesture runs pinchToPeek again for every gesture. settling and scope are
            // remembered, so they are kept across recompositions.
            Box(Modifier.size(300.dp).testTag("peek").pointerInput(Unit) { awaitEachGesture { pinchToPeek(settling, scope, scale, offset) } })
        }
        // Two fingers spread a little (1.2x, which settles at 1x) while moving right.
        compose.onNodeWithTag("peek").performTouchInput {
            // The fingers start 200 px apart around the center and end at center-60 and
            // center+180, 240 px apart: 240 / 200 = 1.2. Meanwhile their midpoint moves 60 px
            // right.
            pinch(center - Offset(100f, 0f), center + Offset(-60f, 0f), center + Offset(100f, 0f), center + Offset(180f, 0f))
        }
        compose.waitForIdle()
        // Both scale and offset must be back at rest after settling. Comparing the pair reports
        // both values if either is off.
        assertEquals(1f to Offset.Zero, scale.floatValue to offset.value)
    }

    @Test
    fun aVideoWhoseRenditionsAllFailShowsItsFailureNote() {
        // Neither "rendition" holds a video, so the DASH one fails, then the mp4 one.
        show(post(Media.Video(dashUrl = "data:,no-manifest", hlsUrl = null, fallbackUrl = "data:,no-clip", width = 640, height = 360)))
        // Waits up to 20 seconds of real time, moving Robolectric's clock on by 200 ms per poll.
        compose.waitUntil(20_000) {
            // The player works on its own thread against Robolectric's clock, which only moves when told.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            compose.onAllNodesWithText("This video won't play").fetchSemanticsNodes().isNotEmpty()
        }
        // The note names each kind that was tried, DASH and then mp4.
        compose.onNodeWithText("Tried DASH", substring = true).assertExists()
        compose.onNodeWithText("mp4", substring = true).assertExists()
    }
}
