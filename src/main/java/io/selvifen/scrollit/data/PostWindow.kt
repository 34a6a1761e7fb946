package io.selvifen.scrollit.data

import org.json.JSONObject

/** Parses a post's window and remembers its empty threads. */
internal suspend fun BrowserSource.postWindow(json: JSONObject): FeedWindow =
    BrowserSource.parseWindow(json).also { rememberEmptyThreads(json) }
