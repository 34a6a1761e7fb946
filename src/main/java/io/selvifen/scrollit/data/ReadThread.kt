/*
 * Flags the read as started, logs how long the pacer held it, then hands thread extraction to the
 * source's extractor.
 */
package io.selvifen.scrollit.data

import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The body of the pacer-held block of a thread read: marks the read as started, then extracts the
 * thread, passing the post's own comments path only when its permalink contains it.
 */
internal suspend fun readThread(
    started: Ref.BooleanRef,
    post: Post,
    asked: Long,
    source: BrowserSource,
    url: String,
    want: Int,
    first: Boolean,
    partialRead: (suspend (JSONObject) -> Unit)?
): JSONObject {
    started.element = true
    Timeline.mark("comments ${post.name}: pacer let it through after ${Timeline.took(asked)}")
    // Only the first read passes a timeout; id abc with permalink .../comments/abc/x passes
    // /comments/abc/, otherwise null.
    return source.extractor.extractThread(
        url,
        want,
        if (first) BrowserSource.FIRST_THREAD_TIMEOUT_MS else null,
        post.numComments,
        post.id.takeUnless { it.isBlank() || !post.permalink.contains("/comments/$it") }?.let { "/comments/$it/" },
        partialRead,
    )
}
