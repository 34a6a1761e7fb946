/*
 * Parses a cached JSON body as a listing, sharing that JSON with the empty-thread record.
 */
package io.selvifen.scrollit.data

import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/**
 * Parses a cached first page and remembers its empty threads as it goes.
 *
 * Null when the body doesn't parse or the page has no posts.
 */
internal suspend fun BrowserSource.cachedFirstPage(body: String): PostPage? =
    runCatching {
        val json = JSONObject(body)
        val page = BrowserSource.parseListing(json)
        // A throw here also discards the parsed page.
        rememberEmptyThreads(json)
        page
    }.onFailure { if (it is CancellationException) throw it }.getOrNull()?.takeIf { it.posts.isNotEmpty() }
