/*
 * Lets a caller wait for a page load to complete by suspending.
 */
package io.selvifen.scrollit.data

/**
 * Suspends until loading.finished completes.
 */
internal suspend fun awaitEarlyFinished(loading: WebExtractor.Loading) {
    loading.finished.await()
}
