package io.selvifen.scrollit.data

import io.selvifen.scrollit.stubs.RedditStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** RssClient reading the Reddit stand-in (stubs/) on its sample data. */
@RunWith(RobolectricTestRunner::class)
class RssClientStandInTest {
    private val reddit = RedditStandIn()
    private val client = RssClient()

    @Before
    fun pointAtStandIn() {
        System.setProperty(RedditPages.BASE_PROPERTY, reddit.base)
    }

    @After
    fun stop() {
        System.clearProperty(RedditPages.BASE_PROPERTY)
        reddit.stop()
    }

    @Test
    fun pagesASubredditAndReadsAPostsComments() = runBlocking {
        val first = client.listing("books", Sort.NEW, TimeRange.DAY, null, 4)
        assertEquals(listOf("b1weekly", "b2reread", "b3finish", "b4audio"), first.posts.map { it.id })
        // The first page's after token carries on exactly where it ended, with posts five to
        // eight.
        val second = client.listing("books", Sort.NEW, TimeRange.DAY, first.after, 4)
        assertEquals(listOf("b5shelf", "b6translation", "b7library", "b8dnf"), second.posts.map { it.id })

        val post = first.posts[1]
        assertEquals("What book do you reread every year?", post.title)
        assertEquals("pagecorner", post.author)
        assertEquals("books", post.subreddit)
        assertEquals(3, post.numComments)
        assertTrue(post.selftext.startsWith("Mine is a short novel"))

        val comments = client.comments(post)
        assertEquals(listOf("t1_c3a", "t1_c3b", "t1_c3c"), comments.map { it.name })
        assertEquals(listOf("inkwell", "pagecorner", "marginalia"), comments.map { it.author })
    }

    @Test
    fun anUnknownSubredditIsNotFound() {
        val error = assertThrows(RedditException::class.java) {
            runBlocking { client.listing("nosuchplace", Sort.HOT, TimeRange.DAY, null, 25) }
        }
        // An unknown subreddit surfaces as a RedditException carrying this message.
        assertEquals("No such subreddit.", error.message)
    }
}
