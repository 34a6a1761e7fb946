/*
 * Runs one lane's read as a lazy child of the given scope and publishes it on the extractor's feed
 * or thread slot, so the lane can cancel it. The outcome becomes an Attempt: Done with the read's
 * result, or Again when only this read was cancelled. Cancellation of the scope itself is
 * rethrown. The slot is cleared afterwards only if it still holds this read.
 */
package io.selvifen.scrollit.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive

/** One attempt at a lane's read, registered on the extractor so that the lane can cancel it. */
internal class InLaneAttempt<T>(
    private val lane: WebExtractor.LaneOf,
    private val extractor: WebExtractor,
    private val block: suspend () -> T,
) : suspend (CoroutineScope) -> WebExtractor.Attempt<T> {
    override suspend fun invoke(scope: CoroutineScope): WebExtractor.Attempt<T> {
        // LAZY means the block runs only once await starts it, which is after the slot holds it.
        val work = scope.async(start = CoroutineStart.LAZY) { runAttemptWork(block) }

        // Registered before the first await can suspend this call.
        if (lane == WebExtractor.LaneOf.FEED) extractor.feedRead = work else extractor.threadRead = work

        try {
            return try {
                WebExtractor.Attempt.Done(work.await())
            } catch (cause: CancellationException) {
                // Only the work was cancelled while this scope still runs: ask for another attempt.
                if (scope.isActive && work.isCancelled) WebExtractor.Attempt.Again else throw cause
            }
        } finally {
            // The identity check keeps a newer attempt's registration when this one ends late.
            if (lane == WebExtractor.LaneOf.FEED) {
                if (extractor.feedRead === work) extractor.feedRead = null
            } else {
                if (extractor.threadRead === work) extractor.threadRead = null
            }
        }
    }
}
