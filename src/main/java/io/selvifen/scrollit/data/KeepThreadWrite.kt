package io.selvifen.scrollit.data

import java.io.File
import org.json.JSONObject

// Write the gzipped thread file, fixed-name thread.json.gz. The entry's byte count
// grows by the size difference against any previous thread file at that path.
internal fun keepThreadWrite(sitting: OfflineStore.Sitting, post: Post, thread: JSONObject, entry: OfflineStore.PostEntry) {
    val target = File(File(sitting.dir, post.name), "thread.json.gz")
    val prev = if (target.exists()) target.length() else 0L
    OfflineStore.writeGz(target, thread.toString())
    // A rewrite from 400 to 650 bytes adds 250, and a first write adds the full size because prev
    // is 0.
    entry.bytes += target.length() - prev
    entry.thread = true
}
