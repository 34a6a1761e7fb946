package io.selvifen.scrollit.data

/** What one [fillFeed] run achieved. */
data class FillOutcome(
    /** The cursor to resume from (null = the feed has no more pages). */
    val after: String?,
    /** Items now available, after deduping. */
    val shown: Int,
    /** Pages fetched by this run. */
    val pages: Int,
    /** Reddit had no further pages to give. */
    val exhausted: Boolean,
    /** Stopped after a run of pages that kept nothing, rather than running dry. */
    val gaveUp: Boolean = false,
)
