/*
 * Moves reply parsing onto the default dispatcher, then calls deliver back in the caller's own
 * context once the full list is ready.
 */
package io.selvifen.scrollit.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Parse one reply document off the main thread, then hand the finished comments to the caller.
 * Parsing happens in [Dispatchers.Default] via [withContext].
 */
internal suspend fun deliverParsed(json: JSONObject, deliver: suspend (List<Comment>) -> Unit) {
    val parsed = withContext(Dispatchers.Default) { partialParsedComments(json) }
    deliver(parsed)
}
