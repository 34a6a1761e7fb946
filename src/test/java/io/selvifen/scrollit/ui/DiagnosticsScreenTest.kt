package io.selvifen.scrollit.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import io.selvifen.scrollit.data.ErrorLog
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticsScreenTest {
    @get:Rule(order = 0) val activity = ComponentActivityRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun listsARecordedErrorWithItsDetailAndClearEmptiesIt() {
        val context: Context = ApplicationProvider.getApplicationContext()
        val log = ErrorLog(File(context.filesDir, "diagnostics.json"), writer = { it.run() })
        log.record("network", "Feed failed", detail = "url: https://www.reddit.com/r/x")
        compose.setContent {
            DiagnosticsScreen(log.entries.collectAsState().value, {}, {}, {}, { log.clear() }, onSave = null)
        }
        compose.onNodeWithText("Feed failed").assertExists()
        // Without onSave there is no save action.
        compose.onAllNodesWithContentDescription("Save log to Downloads").assertCountEquals(0)
        compose.onNodeWithText("Show detail").performClick()
        compose.onNodeWithText("url: https://www.reddit.com/r/x").assertExists()

        compose.onNodeWithContentDescription("Clear log").performClick()
        compose.onNodeWithText("Feed failed").assertDoesNotExist()
        compose.onNodeWithText("Nothing logged.").assertExists()
    }
}
