/*
 * Hosts SettingsScreen on settings read from a freshly cleared Prefs store. It unticks 'Hide
 * over-18 posts' and answers 'Stay signed out'. The answer goes through onNsfwOffer to
 * prefs.chooseNsfw. The test then reads the store until readerSignIn is SIGNED_OUT, and checks
 * that hideNsfw is false.
 */
package io.selvifen.scrollit.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.edit
import io.selvifen.scrollit.data.Prefs
import io.selvifen.scrollit.data.ReaderSignIn
import io.selvifen.scrollit.data.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Settings screen where the reader account is offered (phones with separate WebView profiles). */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule(order = 0) val activity = ComponentActivityRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun showingOver18PostsAsksTheSignInChoiceFirst() {
        val prefs = Prefs(compose.activity)
        // The store is shared by the tests of one run, so it is emptied.
        runBlocking { compose.activity.dataStore.edit { it.clear() } }
        // One no-op callback that takes any argument, filling every positional handler this test
        // does not use.
        val n: (Any?) -> Unit = {}
        compose.setContent {
            // The composition's scope runs the choice, so the write happens in a launched
            // coroutine and has to be waited for.
            val scope = rememberCoroutineScope()
            // Settings start as null until the store's first value arrives, so the screen is
            // waited for before any tap.
            SettingsScreen(
                prefs.settings.collectAsState(null).value, {}, n, onHideNsfw = n, n, n, n, n, n, n, n, n, n, n, n,
                n, n, n, n, n, n, n, n, n, n, {}, {}, {}, {}, 0, n, 0, {}, {}, {}, {},
                offerReaderAccount = true, readerAccountSignedIn = false, onAccountTap = { false },
                onNsfwOffer = { scope.launch { prefs.chooseNsfw(it) } }, n, {}, {},
            )
        }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Hide over-18 posts").fetchSemanticsNodes().isNotEmpty() }
        // Unticking does not hide-off at once: it asks, and the answer settles both.
        compose.onNodeWithText("Hide over-18 posts").performScrollTo().performClick()
        compose.onNodeWithText("Stay signed out").performClick()
        // Polls the store because the choice is written in a launched coroutine, not before the
        // click returns.
        compose.waitUntil(5_000) { runBlocking { prefs.settings.first() }.readerSignIn == ReaderSignIn.SIGNED_OUT }
        assertFalse(runBlocking { prefs.settings.first() }.hideNsfw)
    }
}
