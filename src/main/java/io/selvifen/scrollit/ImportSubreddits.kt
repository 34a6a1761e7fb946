/*
 * Merges imported subreddit names into the stored pinned list and reports the outcome through the
 * model's message state, optionally switching the feed to one combined listing.
 */
package io.selvifen.scrollit

import kotlinx.coroutines.flow.first

/**
 * Folds an import into the pinned subreddits: [names] are added to the pinned
 * list, deduped case-insensitively against what the user already had, and —
 * when [readTogether] — the feed switches to all of them joined with "+".
 * The message says what happened either way.
 */
internal suspend fun importSubreddits(names: List<String>, model: FeedViewModel, readTogether: Boolean) {
    if (names.isEmpty()) {
        model._message.value = "No subreddits found \u2014 was the sign-in finished?"
        return
    }
    val existing = model.prefs.settings.first().pinned
    // Existing entries come first, so the user's own casing wins; e.g. [Pics] plus [pics, News]
    // gives [Pics, News].
    val merged = (existing + names).distinctBy { it.lowercase() }
    model.prefs.setPinned(merged)
    // In that example added is 1.
    val added = merged.size - existing.size
    if (!readTogether) {
        model._message.value =
            if (added == 0) "Those ${names.size} subreddits were already pinned."
            else "Added " + (if (added == 1) "1 subreddit" else "$added subreddits") +
                ". Pick \"My subreddits\" to read them together."
        return
    }
    // The plus-joined list, like Pics+News, becomes the current subreddit.
    model.prefs.setSubreddit(merged.joinToString("+"))
    model._message.value = "Reading your ${merged.size} subreddits together."
}
