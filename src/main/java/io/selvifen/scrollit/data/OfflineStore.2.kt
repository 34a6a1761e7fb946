/*
 * Two pure decisions for the offline store: planEviction picks which stored entries to remove, and
 * in what order, until the total size fits the byte budget, and readToDrop picks the seen posts
 * that are held and not protected.
 */
package io.selvifen.scrollit.data

/**
 * The store's pure decisions, kept free of Android.
 */

/**
 * Which entries must go for the store to be back under [budgetBytes], in the order they should
 * leave — or an empty list when it already fits.
 *
 * Entries from other sittings leave first, least recently touched sitting first, then by
 * sitting and age. Of the active sitting, seen posts follow, oldest first, and its unseen
 * posts go last, newest first.
 */
fun planEviction(
    entries: List<StoredEntry>,
    budgetBytes: Long,
    activeSitting: String?,
): List<StoredEntry> {
    var total = entries.sumOf { it.bytes }
    // A store already at or under budget evicts nothing, so the other steps only run when it is
    // over.
    if (total <= budgetBytes) return emptyList()

    val members = entries.filter { it.sitting != activeSitting }
        .sortedWith(compareBy<StoredEntry> { it.sittingTouched }
            .thenBy { it.sitting }
            .thenBy { it.at })
    val fromActive = entries.filter { it.sitting == activeSitting }
    // Unseen posts with equal times are ordered by their input position, later first; two at the
    // same time at positions 0 and 1 leave as position 1, then position 0.
    val unseen = fromActive.filter { !it.seen }
        .withIndex()
        .sortedWith(compareByDescending<IndexedValue<StoredEntry>> { it.value.at }
            .thenByDescending { it.index })
        .map { it.value }
    val already = fromActive.filter { it.seen }.sortedBy { it.at }

    val plan = mutableListOf<StoredEntry>()
    // Removal is greedy and stops as soon as the store fits, so the last entry can take it well
    // under budget: total 150, budget 100, entries of 30 and 40 remove both (150 to 120 to 80).
    for (entry in members + already + unseen) {
        if (total <= budgetBytes) break
        plan += entry
        total -= entry.bytes
    }
    return plan
}

/**
 * The read entries that are actually held and are free to go now: seen, stored, and not
 * protected. The result is intersected with what is held.
 */
fun readToDrop(
    stored: Collection<String>,
    seen: Set<String>,
    protected: Set<String>,
): Set<String> {
    val held = stored.toHashSet()
    // Seen ids that are not stored are left out, and the result is a new set.
    return seen.filterTo(HashSet()) { it in held && it !in protected }
}
