/*
 * Round-trips each kind of preference through the DataStore behind Prefs. It checks the defaults
 * on an emptied store, settings written through one Prefs and read back through another, vote
 * setting and removal, and the seen set growing and clearing.
 */
package io.selvifen.scrollit.data

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsTest {

    @Test
    fun settingsVotesSeenAndPinnedRoundTrip() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The store outlives a test in this JVM: start from an empty one.
        context.dataStore.edit { it.clear() }
        val prefs = Prefs(context)
        val fresh = prefs.settings.first()
        // An empty store gives popular, HOT and DAY.
        assertEquals(listOf("popular", Sort.HOT, TimeRange.DAY), listOf(fresh.subreddit, fresh.sortEnum, fresh.timeRangeEnum))

        prefs.setHideRead(false)
        prefs.setSubreddit("kotlin")
        prefs.setSort(Sort.TOP)
        prefs.setTimeRange(TimeRange.WEEK)
        // 0.95 comes back as MAX_SPLIT, and a hue of -30 comes back as 330, wrapped into the
        // circle.
        prefs.setCommentsSplit(0.95f)
        prefs.setCustomHue(-30f)
        prefs.setPalette(AppPalette.entries.last())
        prefs.setPinned(listOf("a", "b"))
        // A toggle removes a pinned name or appends a new one: a, b becomes b, c.
        prefs.togglePinned("a")
        prefs.togglePinned("c")
        val s = Prefs(ApplicationProvider.getApplicationContext()).settings.first()
        assertFalse(s.hideRead)
        assertEquals(listOf("kotlin", Sort.TOP, TimeRange.WEEK), listOf(s.subreddit, s.sortEnum, s.timeRangeEnum))
        assertEquals(listOf(MAX_SPLIT, 330f), listOf(s.commentsSplit, s.customHue))
        assertEquals(AppPalette.entries.last(), s.palette)
        assertEquals(listOf("b", "c"), s.pinned)

        prefs.setVote("t3_a", Vote.UP)
        prefs.setVote("t1_b", Vote.DOWN)
        // Setting NONE removes the vote from the map rather than storing NONE.
        prefs.setVote("t3_a", Vote.NONE)
        assertEquals(mapOf("t1_b" to Vote.DOWN), prefs.votes.first())

        prefs.markSeen(listOf("t3_x", "t3_y"))
        // Marking adds to the set, so the repeated t3_y is held once.
        prefs.markSeen(listOf("t3_y", "t3_z"))
        assertEquals(setOf("t3_x", "t3_y", "t3_z"), prefs.seen())
        prefs.clearSeen()
        assertEquals(emptySet<String>(), prefs.seen())
    }
}
