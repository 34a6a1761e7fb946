/*
 * The wait ends early if loading finishes mid-interval, so the polling loop can stop at once.
 */
package io.selvifen.scrollit.data

/**
 * Waits for the page load to finish; callers bound this with a short timeout
 * before re-running the in-page query.
 */
internal suspend fun awaitCommunitiesFinished(loading: WebExtractor.Loading) {
    loading.finished.await()
}
