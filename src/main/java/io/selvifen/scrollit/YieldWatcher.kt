/*
 * Suspends until any of three flows signals that feed work should yield, then cancels the given
 * job; combine re-checks the condition on every emission from any source.
 */
package io.selvifen.scrollit

import io.selvifen.scrollit.data.ReaderJar
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * Waits until the reader has reads running, the reader jar is in use, or —
 * when offScreenYields is set — the app is out of the foreground, then
 * cancels [job].
 */
internal suspend fun watchYields(model: FeedViewModel, job: Job, offScreenYields: Boolean) {
    combine(model.readerReads, ReaderJar.inUse, AppForeground.inFront) { reads, jarUsers, inFront ->
        reads > 0 || jarUsers > 0 || (offScreenYields && !inFront)
    }.first { it }
    // Reached only after a yield condition has held.
    job.cancel()
}
