/*
 * The decisions of offline downloading while the app is open. Each round of the trickle and of a
 * "download now" batch passes what it sees (settings, network, reader, storage) to trickleStep or
 * downloadNowStep, which answer STOP, WAIT or START; shouldGrowFeed tells whether loading another
 * page could give more to keep. DownloadProgress is what a batch shows while it runs.
 */
package io.selvifen.scrollit.data

/** What a download round does: end the loop, let a round pass, or fetch the next post. */
enum class DownloadStep { STOP, WAIT, START }

/**
 * How far a "download now" batch is: [done] of [total] posts kept, why it is waiting or stopped
 * ([message], null while nothing blocks it), and whether it has [finished].
 */
data class DownloadProgress(
    val done: Int,
    val total: Int,
    val message: String? = null,
    val finished: Boolean = false,
)

/** How long the reader has to be idle before the trickle fetches. */
const val TRICKLE_IDLE_MS = 2_000L

/** Unread posts under review below which the feed is grown for downloading. */
const val GROW_BELOW = 100

/** True when Reddit refused a request since the refusal count was [atOpen]. */
fun refusedSince(refusals: Int, atOpen: Int): Boolean = refusals > atOpen

/**
 * One round of the trickle. It stops for good when offline reading is off, when Reddit refused a
 * request since the screen opened, when the page source is set aside or when nothing is left to
 * fetch; it waits while the reader reads or was busy less than [TRICKLE_IDLE_MS] ago, while
 * downloading isn't allowed on this network, while the page pacer has no budget, and while the app
 * is off screen or a sign-in page is open ([yielding]).
 */
fun trickleStep(
    mode: OfflineMode,
    readerBusy: Boolean,
    refused: Boolean,
    online: Boolean,
    paceBudget: Boolean,
    hasWork: Boolean,
    readerIdleMs: Long,
    yielding: Boolean,
    sourceLive: Boolean,
): DownloadStep = when {
    mode == OfflineMode.OFF || refused || !sourceLive || !hasWork -> DownloadStep.STOP
    readerBusy || readerIdleMs < TRICKLE_IDLE_MS || !online || !paceBudget || yielding -> DownloadStep.WAIT
    else -> DownloadStep.START
}

/**
 * One round of a "download now" batch, which the user asked for: it stops when the page source is
 * set aside or nothing more will be fetched ([willScrape] false: no room, nothing left), and waits
 * while a sign-in page is open, the network doesn't allow downloading or the reader is reading.
 */
fun downloadNowStep(
    readerBusy: Boolean,
    online: Boolean,
    willScrape: Boolean,
    readerOpen: Boolean,
    sourceLive: Boolean,
): DownloadStep = when {
    !sourceLive || !willScrape -> DownloadStep.STOP
    readerOpen || !online || readerBusy -> DownloadStep.WAIT
    else -> DownloadStep.START
}

/**
 * Whether loading another page could give more to keep: fewer than [GROW_BELOW] unread posts are
 * under review, the feed has not ended, run dry, failed or reached its cap, and the last posts
 * under review can still be kept ([budgetRoomForMorePosts]).
 */
fun shouldGrowFeed(
    unreadInReview: Int,
    endReached: Boolean,
    nothingNew: Boolean,
    hitError: Boolean,
    postsTruncated: Boolean,
    budgetRoomForMorePosts: Boolean,
): Boolean =
    unreadInReview < GROW_BELOW && !endReached && !nothingNew && !hitError && !postsTruncated &&
        budgetRoomForMorePosts
