/*
 * Takes one OfflineStore on a temporary directory through keeping, reopening and eviction. Posts
 * enter the pool through remember and are kept per sitting, keyed by subreddit, sort and time
 * range. A second store on the same directory reads them back. enforceBudget then drops posts to
 * fit a byte budget: other sittings go first, and the active sitting goes only when nothing else
 * will do.
 */
package io.selvifen.scrollit.data

import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineStoreTest {

    /**
     * A post card in the JSON shape that remember and parseWindow both read.
     */
    private fun card(id: String) = JSONObject().put("name", "t3_$id").put("id", id).put("title", "Post $id")
        .put("subreddit", "pics").put("permalink", "/r/pics/comments/$id/x/").put("numComments", 2)

    @Test
    fun keepsPooledPostsAndEvictsOtherSittingsFirstWithinTheBudget() = runBlocking<Unit> {
        val root = Files.createTempDirectory("offline").toFile()
        val store = OfflineStore(root).apply { pooling = true }
        store.remember(JSONObject().put("posts", JSONArray().put(card("a")).put(card("b"))))
        val here = OfflineStore.sittingKey("pics", Sort.TOP, TimeRange.WEEK)
        val there = OfflineStore.sittingKey("cats", Sort.HOT, TimeRange.DAY)
        val a = BrowserSource.parseWindow(JSONObject().put("posts", JSONArray().put(card("a")))).posts.single()
        val b = a.copy(name = "t3_b", id = "b")

        assertTrue(store.keepPost(here, a))
        assertTrue(store.keepThread(there, b, JSONObject().put("ok", true).put("comments", JSONArray())))
        // A post that was never remembered into the pool is refused.
        assertFalse(store.keepPost(here, a.copy(name = "t3_unpooled")))
        assertEquals(listOf("t3_a"), store.posts(here)?.map { it.name })
        assertTrue(store.hasThread(there, "t3_b"))
        // Two posts are counted, one in each sitting, the second kept with its thread.
        assertEquals(2, store.usage.value.posts)

        // What was kept is read back after a restart.
        val reopened = OfflineStore(root)
        assertEquals("Post a", reopened.posts(here)?.single()?.title)
        assertTrue(reopened.thread("t3_b")!!.optBoolean("ok"))

        // Just over budget: the other sitting goes, the active one stays.
        val total = reopened.usage.value.bytes
        // A budget one byte under the total forces the other sitting out. The active sitting keeps
        // its post, nothing is listed as dropped, and room is left over.
        val fits = reopened.enforceBudget(total - 1, here, emptySet())
        assertNull(reopened.posts(there))
        assertEquals(listOf("t3_a"), reopened.posts(here)?.map { it.name })
        assertTrue(fits.dropped.isEmpty())
        assertTrue(fits.room > 0)

        // No room at all: the active sitting's unread post goes too and is reported.
        val full = reopened.enforceBudget(0, here, emptySet())
        // The dropped set names the active sitting's post, and both room and the post count fall
        // to 0.
        assertEquals(setOf("t3_a"), full.dropped)
        assertEquals(0, full.room)
        assertEquals(0, reopened.usage.value.posts)
        root.deleteRecursively()
    }
}
