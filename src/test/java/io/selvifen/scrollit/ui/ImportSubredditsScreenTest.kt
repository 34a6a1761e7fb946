package io.selvifen.scrollit.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImportSubredditsScreenTest {
    @get:Rule(order = 0) val activity = ComponentActivityRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun readsEveryPageOfSubscriptionsAndHandsBackTheNames() {
        var imported: List<String>? = null
        compose.setContent { ImportSubredditsScreen(onBack = {}, onImport = { imported = it }) }
        compose.mainClock.advanceTimeBy(1_500)
        compose.waitForIdle()
        val web = webViewIn(compose.activity.window.decorView)!!
        val shadow = shadowOf(web)
        assertTrue(shadow.lastLoadedUrl.startsWith("https://old.reddit.com/subreddits/mine/subscriber"))
        // Each finished page runs the bundled script; the page answers with its JSON.
        val answer = { json: String ->
            shadow.webViewClient.onPageFinished(web, shadow.lastLoadedUrl)
            assertTrue(shadow.lastEvaluatedJavascript.endsWith("window.__scrollitExtract('subscriptions');"))
            shadow.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(json))
        }
        answer("""{"signedIn":false}""")
        answer("""{"signedIn":true,"subreddits":["kotlin","android"],"after":"t5_b"}""")
        assertTrue(shadow.lastLoadedUrl.endsWith("&after=t5_b"))
        assertNull(imported)
        answer("""{"signedIn":true,"subreddits":["android","rust"],"after":""}""")
        assertEquals(listOf("kotlin", "android", "rust"), imported)
    }
}
