package io.selvifen.scrollit

import android.app.Application
import android.net.ConnectivityManager
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebViewClient
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import io.selvifen.scrollit.data.OfflineMode
import io.selvifen.scrollit.data.Prefs
import io.selvifen.scrollit.data.RedditPages
import io.selvifen.scrollit.data.dataStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * "Download now" through "Load full pages": the real FeedViewModel reads r/pics in WebExtractor's
 * offscreen views, whose pages the test plays, keeps the posts and their comments, and shows them
 * once the network is gone.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineDownloadTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val models = ViewModelStore()
    private val ids = listOf("p1", "p2", "p3")

    // A post and a comment as reddit-extract.js reads them off a page.
    private fun post(id: String) = """{"name":"t3_$id","id":"$id","title":"Post $id","author":"op_$id",
        "subreddit":"pics","score":12,"numComments":2,"commentsCounted":true,"createdUtc":1700000000,
        "permalink":"/r/pics/comments/$id/post_$id/","url":"https://www.reddit.com/r/pics/comments/$id/post_$id/",
        "domain":"self.pics","over18":false,"spoiler":false,"postType":"text","bodyHtml":"<p>Body $id</p>",
        "thumbnail":"","gallery":[],"video":null}"""

    private fun comment(name: String, depth: Int) = """{"name":"$name","author":"reader$depth",
        "bodyHtml":"<p>Said $name</p>","score":3,"scoreHidden":false,"createdUtc":1700000100,"depth":$depth,
        "isSubmitter":false,"stickied":false}"""

    private fun comments(id: String) = listOf("t1_${id}a", "t1_${id}b")

    /**
     * The script's answer to [what] on the page at [url]. Every listing page shows the three posts,
     * so the next page brings nothing new and the feed ends; a thread page shows its post and two comments.
     */
    private fun answer(what: String, of: String, url: String): String {
        val head = """"ok":true,"ready":true,"url":${JSONObject.quote(url)},"layout":"new""""
        val id = ids.firstOrNull { "/comments/$it/" in url }
        return when {
            what == "count" -> """{$head,"count":${if (of == "comments") 2 else ids.size}}"""
            what == "listing" -> """{$head,"names":[${ids.joinToString { "\"t3_$it\"" }}],"offset":0,
                "posts":[${ids.joinToString(transform = ::post)}],"count":3,"total":3,"after":"t3_p3"}"""
            id != null -> """{$head,"posts":[${post(id)}],"count":2,
                "comments":[${comments(id).mapIndexed { depth, name -> comment(name, depth) }.joinToString()}]}"""
            else -> """{"ok":false,"error":"Unknown question: $what"}"""
        }
    }

    private val started = HashSet<WebViewClient>()
    private val answered = HashSet<ValueCallback<String>>()

    /** Plays the WebView host: a new load starts and finishes, and the script's last call is answered. */
    private fun play(model: FeedViewModel) {
        for (view in listOfNotNull(model.stack.extractor.feedView, model.stack.extractor.threadView)) {
            val web = shadowOf(view)
            val url = web.lastLoadedUrl ?: continue
            if (!url.startsWith("about:") && web.webViewClient != null && started.add(web.webViewClient)) {
                web.webViewClient.onPageStarted(view, url, null)
                web.webViewClient.onPageFinished(view, url)
            }
            val callback = web.lastEvaluatedJavascriptCallback ?: continue
            if (!answered.add(callback)) continue
            val (what, of) = Regex("""__scrollitExtract\("(\w+)",\{offset:\d+,of:"(\w+)"""")
                .find(web.lastEvaluatedJavascript)!!.destructured
            callback.onReceiveValue(JSONObject.quote(answer(what, of, url)))
        }
    }

    /** Runs the main looper and plays the pages until [value] gives something, 60 s at most (reads are paced). */
    private fun <T : Any> FeedViewModel.await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            play(this)
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @After
    fun clear() {
        models.clear()
        System.clearProperty(RedditPages.BASE_PROPERTY)
    }

    @Test
    fun downloadNowKeepsThePostsAndTheirCommentsAndTheOfflineFeedReadsThem() {
        // No address that answers: every page comes from the views the test plays.
        System.setProperty(RedditPages.BASE_PROPERTY, "http://127.0.0.1:9")
        runBlocking {
            app.dataStore.edit { it.clear() }
            Prefs(app).apply { setBrowserSource(false); setSubreddit("pics") }
        }
        onlineNetwork(app)
        // The view model as MainActivity gets it.
        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(app)
        val model = ViewModelProvider(models, factory)[FeedViewModel::class.java]
        // "Load full pages" goes on in Settings once r/pics has settled on the public feeds (which fail here).
        model.await { model.state.value.takeIf { it.settings != null && !it.loading } }
        model.setOfflineMode(OfflineMode.WHILE_OPEN)
        model.setOfflineMobileData(true)
        model.setBrowserSource(true)
        val names = ids.map { "t3_$it" }
        val feed = model.await { model.state.value.takeIf { !it.loading && !it.loadingMore && it.endReached } }
        assertEquals(names, feed.posts.map { it.name })

        model.downloadNow()
        val progress = model.await { model.offline.value.progress?.takeIf { it.finished } }
        assertEquals(3 to 3, progress.done to progress.total)

        // The network goes: the feed reads the downloads, comments included.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        model.await { model.state.value.takeIf { !it.online } }
        model.refresh()
        val offline = model.await { model.state.value.takeIf { !it.loading } }
        assertTrue(offline.offline)
        assertEquals(names, offline.posts.map { it.name })
        assertEquals("Post p2", offline.posts[1].title)
        for (post in offline.posts) {
            model.loadComments(post)
            val thread = model.await { model.state.value.comments[post.name]?.takeIf { !it.loading } }
            assertEquals(comments(post.id), thread.comments.map { it.name })
        }
    }
}
