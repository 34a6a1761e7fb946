/*
 * Tracks which post names a load has served, under a lock. unseen() filters a page, and remember()
 * records what was shown.
 */
package io.selvifen.scrollit.data

/**
 * What this load has already put on screen: the names of the posts served so far, so that
 * later pages can drop repeats. Only the most recent [MEMORY] names are kept.
 */
class FeedRun {
    private val served = LinkedHashSet<String>()

    var count = 0
        private set

    /** Which of [posts] this run has not yet served. */
    @Synchronized
    fun unseen(posts: List<Post>): List<Post> = posts.filter { it.name !in served }

    @Synchronized
    fun remember(posts: List<Post>) {
        // Re-adding a known name keeps its place in the LinkedHashSet, so eviction follows first
        // insertion; count still grows by every post passed.
        posts.forEach { served += it.name }
        count += posts.size
        // Drop the oldest names past the cap.
        while (served.size > MEMORY) served.remove(served.first())
    }

    @Synchronized
    fun reset() {
        served.clear()
        count = 0
    }

    private companion object {
        const val MEMORY = 1000
    }
}
