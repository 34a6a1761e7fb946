package io.selvifen.scrollit

import android.app.Application
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import io.selvifen.scrollit.data.Prefs
import io.selvifen.scrollit.data.RedditPages
import io.selvifen.scrollit.data.Sort
import io.selvifen.scrollit.data.Vote
import io.selvifen.scrollit.data.dataStore
import io.selvifen.scrollit.stubs.RedditStandIn
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The real FeedViewModel, as MainActivity gets it, reading the Reddit stand-in (stubs/) on its sample data. */
@RunWith(RobolectricTestRunner::class)
class FeedViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = Prefs(app)
    private val reddit = RedditStandIn()
    private val models = ViewModelStore()

    /** The view model as MainActivity gets it; cleared after the test, so it reads no later test's settings. */
    private fun model() = ViewModelProvider(models, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[FeedViewModel::class.java]

    @Before
    fun readTheStandIn() {
        System.setProperty(RedditPages.BASE_PROPERTY, reddit.base)
        // The store is shared by the tests of one run, so it is emptied; the public feeds are read.
        runBlocking {
            app.dataStore.edit { it.clear() }
            prefs.setBrowserSource(false)
            prefs.setHideNsfw(false)
            prefs.setHideAutoModerator(false)
        }
        onlineNetwork(app)
    }

    @After
    fun stop() {
        models.clear()
        System.clearProperty(RedditPages.BASE_PROPERTY)
        reddit.stop()
    }

    /** Runs the main looper and its clock until [value] gives something, 20 s at most. */
    private fun <T : Any> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun FeedViewModel.settled() =
        await { state.value.takeIf { it.settings != null && !it.loading && !it.loadingMore } }

    @Test
    fun loadsPageByPageThenRefreshHidesWhatWasRead() {
        val model = model()
        // r/popular: every post of the sample, 25 to a page.
        val first = model.settled().posts
        assertEquals(25, first.size)
        model.loadMore()
        val all = model.settled()
        assertEquals(30, all.posts.map { it.name }.distinct().size)
        assertEquals(first, all.posts.take(25))
        assertTrue(all.endReached)

        // Paging to the first post marks it read; the write comes after a quiet moment.
        model.onPageReached(0)
        await { runBlocking { prefs.seen() }.takeIf { first[0].name in it } }
        model.refresh()
        val again = model.settled().posts
        assertEquals(first.drop(1), again.take(24))
        assertFalse(again.any { it.name == first[0].name })
    }

    @Test
    fun aPostLinkOpensWithItsComments() {
        runBlocking { prefs.setSubreddit("books") }
        val model = model()
        model.settled()
        assertTrue(model.openPost("https://www.reddit.com/r/books/comments/b2reread/what_book/"))
        val post = await { model.opened.value?.post }
        assertEquals("What book do you reread every year?", post.title)
        // Comments load by themselves unless the reader asked to load them by hand.
        val thread = await { model.state.value.comments[post.name]?.takeIf { !it.loading } }
        assertEquals(listOf("t1_c3a", "t1_c3b", "t1_c3c"), thread.comments.map { it.name })
        model.toggleCollapse(post, thread.comments[0])
        assertEquals(setOf("t1_c3a"), model.state.value.comments[post.name]?.collapsed)
    }

    @Test
    fun settersReachPrefsAndTheFeed() {
        val model = model()
        model.settled()
        model.setSubreddit(" r/android ")
        model.setSort(Sort.NEW)
        val android = await {
            model.state.value.takeIf { s ->
                s.settings?.sortEnum == Sort.NEW && !s.loading && s.posts.isNotEmpty() &&
                    s.posts.all { it.subreddit == "android" }
            }
        }
        assertEquals("android", runBlocking { prefs.settings.first() }.subreddit)
        // The stand-in's newest android post comes first.
        assertEquals("a1battery", android.posts.first().id)

        model.togglePinned("Android")
        await { model.state.value.settings?.pinned?.takeIf { it == listOf("Android") } }
        assertEquals("Android", model.knownSubreddits().first())

        model.vote("t3_a1battery", Vote.UP)
        await { model.votes.value.takeIf { it == mapOf("t3_a1battery" to Vote.UP) } }
        model.vote("t3_a1battery", Vote.UP)
        await { model.votes.value.takeIf { it.isEmpty() } }
    }

    @Test
    fun downloadNowNeedsFullPages() {
        val model = model()
        model.settled()
        model.downloadNow()
        val progress = await { model.offline.value.progress?.takeIf { it.finished } }
        assertEquals("Needs \"Load full pages\" on", progress.message)
    }
}
