/*
 * Renders the in-app browser and the sign-in screen on their own and acts as the WebView's host
 * through Robolectric's shadow. Each test reads the loaded URL, calls the client's hooks with
 * hand-built requests, and answers evaluated scripts through the stored callback. webViewIn finds
 * the WebView by walking the view tree depth-first and returning the first match.
 */
package io.selvifen.scrollit.ui

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The first WebView under [root]. */
internal fun webViewIn(root: View): WebView? = when (root) {
    is WebView -> root
    is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { webViewIn(root.getChildAt(it)) }
    else -> null
}

@RunWith(RobolectricTestRunner::class)
class BrowserScreenTest {
    /**
     * The order values make ComponentActivityRule apply before the compose rule that launches the
     * activity.
     */
    @get:Rule(order = 0) val activity = ComponentActivityRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * A sub-frame GET with no headers, no redirect and no gesture. Only the URL differs between
     * calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun opensTheLinkSharesItBlocksAdsAndOffersTheReader() {
        val url = "https://example.com/story"
        var shared: String? = null
        var outside: String? = null
        compose.setContent {
            InAppBrowserScreen(url, onBack = {}, onOpenInExternal = { outside = it }, onShareLink = { shared = it })
        }
        // Timed work in the screen runs before the WebView is looked up.
        compose.mainClock.advanceTimeBy(1_500)
        compose.waitForIdle()
        val web = webViewIn(compose.activity.window.decorView)!!
        val shadow = shadowOf(web)
        assertEquals(url, shadow.lastLoadedUrl)

        compose.onNodeWithContentDescription("Share link").performClick()
        assertEquals(url, shared)

        val client = shadow.webViewClient
        // A non-null response means the client answered the ad script itself instead of loading
        // it. Null leaves the page script to the network.
        assertNotNull(client.shouldInterceptRequest(web, request("https://securepubads.g.doubleclick.net/tag.js")))
        assertNull(client.shouldInterceptRequest(web, request("https://example.com/app.js")))
        // True means the WebView does not load the mailto link. The client hands it to
        // onOpenInExternal instead.
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:me@example.com")))
        assertEquals("mailto:me@example.com", outside)

        // Once the page settles the reader script is asked; an article grows the reader toggle.
        client.onPageFinished(web, url)
        // Idling 800 ms of main-looper time lets the reader call run after the page finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertTrue(shadow.lastEvaluatedJavascript.endsWith("window.__scrollitReader();"))
        // evaluateJavascript delivers its result as a quoted JavaScript string, so the JSON is
        // quoted the same way.
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue(
            JSONObject.quote("""{"ok":true,"title":"Story","html":"<p>Once</p>","words":400}"""),
        )
        // With an article found, Reader view exists; once tapped, the same place offers Show the
        // page.
        compose.onNodeWithContentDescription("Reader view").performClick()
        compose.onNodeWithContentDescription("Show the page").assertExists()
    }

    @Test
    fun signInShowsRedditsPageAndClosesOnce() {
        var closed = 0
        compose.setContent { RedditSignInScreen(onClosed = { closed++ }) }
        compose.mainClock.advanceTimeBy(1_500)
        compose.waitForIdle()
        // The sign-in screen loads Reddit's login page.
        assertEquals("https://www.reddit.com/login/", shadowOf(webViewIn(compose.activity.window.decorView)).lastLoadedUrl)
        compose.onNodeWithContentDescription("Close").performClick()
        // A back press after Close must not fire onClosed a second time.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals(1, closed)
    }
}
