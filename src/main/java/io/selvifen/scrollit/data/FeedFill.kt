/*
 * Pages through a feed, filtering each page and reporting survivors page by page. It counts kept
 * posts against a target, stops when the cursor runs out or a page cap is hit, and can stop early
 * after a run of empty pages.
 */
package io.selvifen.scrollit.data

/** A suggested number of consecutive pages that keep nothing before a fill gives up. */
const val BARREN_PAGES = 2

/**
 * Pull pages off [fetch] until [minimum] posts survive [show], the feed runs out of pages,
 * or [maxPages] is spent — whichever comes first.
 *
 * Each page's surviving posts go to [onPage]. The outcome carries the next cursor, so a
 * capped fill can resume where it stopped.
 *
 * [barrenLimit] cuts the fill after that many pages in a row kept nothing, but only when
 * [showing] plus what this fill kept is above zero; an empty feed keeps paging. By default
 * there is no cut.
 */
suspend fun fillFeed(
    after: String?,
    minimum: Int,
    maxPages: Int,
    fetch: suspend (String?) -> PostPage,
    show: (Post) -> Boolean,
    showing: Int = 0,
    barrenLimit: Int = Int.MAX_VALUE,
    onPage: suspend (List<Post>) -> Unit,
): FillOutcome {
    var cursor = after
    var pages = 0
    var kept = 0
    var barren = 0
    // If minimum is zero or less, nothing is fetched and the outcome returns the original cursor
    // with zero pages.
    while (pages < maxPages && kept < minimum) {
        pages++
        val page = fetch(cursor)
        // The cursor moves past this page before any return, so every outcome resumes after the
        // last page fetched.
        cursor = page.after
        val fresh = page.posts.filter(show)
        kept += fresh.size
        // Example with barrenLimit 2: pages keeping 0, 3, 0, 0 give barren 1, 0, 1, 2, so the cut
        // comes on the fourth page.
        barren = if (fresh.isEmpty()) barren + 1 else 0
        // Called even when nothing survived, so every fetched page is reported.
        onPage(fresh)
        // Exhaustion is checked before the barren cut.
        if (cursor == null) {
            return FillOutcome(cursor, shown = kept, pages = pages, exhausted = true, gaveUp = false)
        }
        // `barren` counts consecutive pages that kept nothing; the cut only applies once
        // the feed has something to show.
        if (barren >= barrenLimit && showing + kept > 0) {
            return FillOutcome(cursor, shown = kept, pages = pages, exhausted = false, gaveUp = true)
        }
    }
    // Reached by the page cap or the target; kept can exceed minimum because whole pages are
    // taken.
    return FillOutcome(cursor, shown = kept, pages = pages, exhausted = false, gaveUp = false)
}
