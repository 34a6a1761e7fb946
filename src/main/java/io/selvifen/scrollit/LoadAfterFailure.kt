/*
 * Joining first keeps the retry from overlapping the failed job; a null job loads at once.
 */
package io.selvifen.scrollit

import kotlinx.coroutines.Job

/**
 * Waits for the failed job (when there was one) to finish, then loads again.
 */
internal suspend fun loadAfterFailure(failed: Job?, model: FeedViewModel, initial: Boolean) {
    failed?.join()
    model.load(initial)
}
