/*
 * Saves one post to disk first and only then updates the sitting in memory and writes its
 * metadata, so the recorded size matches the file just written.
 */
package io.selvifen.scrollit.data

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// Write one post as its own post.json.gz (wrapped in a listing-shaped "posts" array),
// record it in the sitting's posts map and persist the sitting's metadata.
internal fun writeKeptPost(store: OfflineStore, sitting: OfflineStore.Sitting, name: String, raw: JSONObject) {
    val pdir = File(sitting.dir, name).also { it.mkdirs() }
    File(pdir, "post.json.gz").run { OfflineStore.writeGz(this, JSONObject().put("posts", JSONArray().put(raw)).toString()) }
    // The byte count comes from the freshly written file, so it must follow the gzip write above.
    val entry = OfflineStore.PostEntry(name, System.currentTimeMillis(), File(pdir, "post.json.gz").length(), false)
    // An existing entry with the same name is replaced, which resets its thread flag to false.
    sitting.posts[name] = entry
    sitting.touched = entry.at
    store.writeMeta(sitting)
}
