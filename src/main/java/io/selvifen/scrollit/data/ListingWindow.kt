package io.selvifen.scrollit.data

import org.json.JSONObject

/** Parses a listing's window and remembers its empty threads. */
internal suspend fun BrowserSource.listingWindow(json: JSONObject): FeedWindow =
    BrowserSource.parseWindow(json).also { rememberEmptyThreads(json) }
