package io.selvifen.scrollit.data

/** Extracts the single post at [url]. */
internal suspend fun BrowserSource.postJsonExtract(url: String): Extracted =
    extractor.extractFeed(url, 1, true, 0, false)
