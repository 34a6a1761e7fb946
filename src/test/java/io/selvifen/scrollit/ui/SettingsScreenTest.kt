package io.selvifen.scrollit.ui

import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import io.selvifen.scrollit.data.AppPalette
import io.selvifen.scrollit.data.Defaults
import io.selvifen.scrollit.data.Prefs
import io.selvifen.scrollit.data.ReaderSignIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings as the app joins it: stored in Prefs, themed by the stored palette. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule(order = 0) val activity = ComponentActivityRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var prefs: Prefs
    private var primary = Color.Unspecified

    private fun show() {
        prefs = Prefs(compose.activity)
        val n: (Any?) -> Unit = {}
        compose.setContent {
            val settings = prefs.settings.collectAsState(null).value
            val scope = rememberCoroutineScope()
            ScrollitTheme(palette = settings?.palette ?: Defaults.PALETTE) {
                primary = MaterialTheme.colorScheme.primary
                SettingsScreen(
                    settings, {}, n, n, n, n, n, n,
                    onPalette = { scope.launch { prefs.setPalette(it) } },
                    n, n, n, n, n, n, n, n, n, n, n, n, n, n, n, n, {}, {}, {}, {}, 0, n, 0, {}, {}, {}, {},
                    offerReaderAccount = true, readerAccountSignedIn = false, onAccountTap = { false },
                    onNsfwOffer = { scope.launch { prefs.chooseNsfw(it) } }, n, {}, {},
                )
            }
        }
    }

    @Test
    fun aChosenPaletteIsStoredAndRecoloursTheApp() {
        show()
        compose.onNodeWithText("Lagoon").performScrollTo().performClick()
        compose.waitUntil(5_000) { primary == colorSchemeFor(AppPalette.LAGOON).primary }
        assertEquals(AppPalette.LAGOON, runBlocking { prefs.settings.first() }.palette)
    }

    @Test
    fun showingOver18PostsAsksTheSignInChoiceFirst() {
        show()
        compose.onNodeWithText("Hide over-18 posts").performScrollTo().performClick()
        compose.onNodeWithText("Stay signed out").performClick()
        compose.waitUntil(5_000) { runBlocking { prefs.settings.first() }.readerSignIn == ReaderSignIn.SIGNED_OUT }
        assertFalse(runBlocking { prefs.settings.first() }.hideNsfw)
    }
}
