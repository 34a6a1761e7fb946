package io.selvifen.scrollit.data

/** What one [GalleryRepository.fill] run achieved. */
data class FillOutcome(
    /** Where the saved scroll position should move to (null = nothing loaded). */
    val after: String?,
    /** Items now available, after deduping. */
    val shown: Int,
    /** Pages fetched so far for the subreddit. */
    val pages: Int,
    /** Reddit had no further pages to give. */
    val exhausted: Boolean,
    /** Stopped after a run of pages that kept nothing, rather than running dry. */
    val gaveUp: Boolean = false,
)
