/*
 * Drives the real MainActivity on a first run through settings, diagnostics and the welcome
 * screen's subreddit import. FirstRunStandIn is the outer rule, so it is in place before the
 * compose rule launches the activity. The helpers wait on text or on a condition while running the
 * main looper, reach Settings from the welcome screen, and tap rows below the fold. The import
 * test stands in for the page in the WebView and answers each script call with JSON.
 */
package io.selvifen.scrollit.ui

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import io.selvifen.scrollit.FirstRunStandIn
import io.selvifen.scrollit.MainActivity
import io.selvifen.scrollit.data.AppPalette
import io.selvifen.scrollit.data.ErrorLog
import io.selvifen.scrollit.data.IconColor
import io.selvifen.scrollit.data.Prefs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settings, diagnostics and import as the app joins them: the real MainActivity on a first run. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppScreensTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Reads the same store the activity writes, so a test can check what the app saved.
     */
    private val prefs = Prefs(context)
    private val reddit = FirstRunStandIn()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(reddit).around(compose)

    /**
     * Polls the semantics tree for up to 20 s until some node shows the text.
     */
    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits on the app's own work: a settings write runs its change on the main looper, which
     * compose's waitUntil alone does not run.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun openSettings() {
        // The welcome screen's skip choice leads to the feed, where the More menu holds Settings.
        waitForText("Just show me r/popular")
        compose.onNodeWithText("Just show me r/popular").performClick()
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Settings").performClick()
        waitForText("Colours")
    }

    /** A row below the fold, tapped by its click action. */
    private fun tap(text: String) =
        compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun aPaletteChosenInSettingsIsKeptAndSwitchesTheLauncherIcon() {
        openSettings()
        tap("Lagoon")
        // Each palette has its own launcher alias, and picking Lagoon must enable that alias.
        val lagoon = ComponentName(context, IconColor.LAGOON.alias)
        until { context.packageManager.getComponentEnabledSetting(lagoon) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED }
        assertEquals(AppPalette.LAGOON, runBlocking { prefs.settings.first() }.palette)
    }

    @Test
    fun diagnosticsListsARecordedErrorAndClearEmptiesIt() {
        openSettings()
        // Recorded through the shared log before Diagnostics opens, so the screen must list it.
        ErrorLog.record("network", "Feed failed")
        tap("Diagnostics")
        waitForText("Feed failed")
        compose.onNodeWithContentDescription("Clear log").performClick()
        waitForText("Nothing logged.")
    }

    @Test
    fun importFromWelcomePinsTheNamesItReads() {
        waitForText("Import your subreddits")
        compose.onNodeWithText("Import your subreddits").performClick()
        // Moves compose's clock 1.5 s and idles, so timed work in the screen runs before the
        // WebView is looked up.
        compose.mainClock.advanceTimeBy(1_500)
        compose.waitForIdle()
        val web = webViewIn(compose.activity.window.decorView)!!
        val shadow = shadowOf(web)
        // The import begins on the subscriber list of the old Reddit site.
        assertTrue(shadow.lastLoadedUrl.startsWith("https://old.reddit.com/subreddits/mine/subscriber"))
        // Each finished page runs the bundled script, and the page answers with its JSON.
        val answer = { json: String ->
            shadow.webViewClient.onPageFinished(web, shadow.lastLoadedUrl)
            assertTrue(shadow.lastEvaluatedJavascript.endsWith("window.__scrollitExtract('subscriptions');"))
            shadow.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(json))
        }
        // The first answer reports a signed-out page and carries no names.
        answer("""{"signedIn":false}""")
        // A signed-in page with an after token makes the import load the next page with
        // "&after=t5_b".
        answer("""{"signedIn":true,"subreddits":["kotlin","android"],"after":"t5_b"}""")
        assertTrue(shadow.lastLoadedUrl.endsWith("&after=t5_b"))
        // An empty after ends the import. The repeated android is pinned once, so the result is
        // kotlin, android, rust in order of first sight.
        answer("""{"signedIn":true,"subreddits":["android","rust"],"after":""}""")
        // Pinned, and the welcome is done with.
        until { runBlocking { prefs.settings.first() }.let { it.pinned == listOf("kotlin", "android", "rust") && it.welcomeSeen } }
    }
}
