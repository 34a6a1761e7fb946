/*
 * Checks the error log end to end. One test works through the shared log that install returns: it
 * records a protected token and a bearer credential, exports with both scrubbed, and reads the
 * entry back after another install. The other test builds a log on its own file, with a writer
 * that runs each write at once, and pushes it past its cap.
 */
package io.selvifen.scrollit.data

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorLogTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun recordsScrubsExportsAndSurvivesARestart() {
        val log = ErrorLog.install(context)
        ErrorLog.protect("sessiontoken123")
        // The token sits in the summary and the credential only in the detail. The test expects
        // the export to hide both, though only the token was passed to protect.
        ErrorLog.record("network", "feed failed with sessiontoken123", detail = "Authorization: Bearer abcdefgh12345")
        log.flush()

        val text = log.export("1.0")
        assertTrue(text.contains("NETWORK — feed failed with ${ErrorLog.REDACTED}"))
        assertFalse(text.contains("sessiontoken123"))
        assertFalse(text.contains("abcdefgh12345"))
        assertTrue(text.contains("entries: 1"))

        // A fresh install must find the one entry on disk. After clear and a flush, a third
        // install must find none.
        val reread = ErrorLog.install(context)
        reread.flush()
        assertEquals(1, reread.entries.value.size)
        reread.clear()
        reread.flush()
        assertEquals(0, ErrorLog.install(context).also { it.flush() }.entries.value.size)
    }

    @Test
    fun keepsOnlyTheNewestEntries() {
        val log = ErrorLog(java.io.File(context.filesDir, "cap.json"), writer = { it.run() })
        // MAX_ENTRIES + 5 records: the five oldest fall out, and the newest, numbered MAX_ENTRIES
        // + 4, is first in the list.
        repeat(ErrorLog.MAX_ENTRIES + 5) { log.record("k", "error $it") }
        assertEquals(ErrorLog.MAX_ENTRIES, log.entries.value.size)
        assertEquals("error ${ErrorLog.MAX_ENTRIES + 4}", log.entries.value.first().summary)
    }
}
