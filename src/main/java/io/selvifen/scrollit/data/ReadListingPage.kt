/*
 * Logs the pacer wait since asked, then extracts the listing at url.
 */
package io.selvifen.scrollit.data

/**
 * Notes when the pacer let a listing read through, then extracts the page.
 * The first page is the one with no `after` cursor.
 */
internal suspend fun BrowserSource.readListingPage(
    subreddit: String,
    asked: Long,
    url: String,
    limit: Int,
    after: String?,
): Extracted {
    Timeline.mark("page r/$subreddit: pacer let it through after ${Timeline.took(asked)}")
    // Only whether the after cursor is null reaches the extractor, as the first-page flag.
    return extractor.extractFeed(url, limit, after == null, 0, true)
}
