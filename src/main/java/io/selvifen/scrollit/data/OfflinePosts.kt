package io.selvifen.scrollit.data

import java.io.File
import org.json.JSONObject

// Read the first post from each gzipped listing file, skipping files that fail to read or parse.
fun offlinePosts(files: List<File>): List<Post> = files.mapNotNull { f ->
    runCatching { BrowserSource.parseListing(JSONObject(OfflineStore.readGz(f))).posts.firstOrNull() }.getOrNull()
}
