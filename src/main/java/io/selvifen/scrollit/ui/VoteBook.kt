/*
 * Holds a snapshot of votes by post or comment name, a flag for whether votes are sent, and a
 * write function. [on] reads the snapshot, and [press] only forwards to the write, so the map
 * shown never changes through this book.
 */
package io.selvifen.scrollit.ui

import io.selvifen.scrollit.data.Vote

/**
 * Everything a screen needs to know about the votes it can cast: what each post or comment is
 * already voted, whether votes are sent at all, and how a press is cast.
 */
class VoteBook(
    private val votes: Map<String, Vote>,
    val sends: Boolean = false,
    private val onVote: (which: String, vote: Vote) -> Unit = { _, _ -> },
) {
    /** The vote currently showing for [name], defaulting to [Vote.NONE]. */
    fun on(name: String): Vote = votes[name] ?: Vote.NONE

    /** Cast [button] on [name] through the book's write. A no-op on [none]. */
    fun press(name: String, button: Vote) = onVote(name, button)

    // The none book has an empty map and the default no-op write, so every name reads NONE and
    // sends is false.
    companion object {
        /** The book with nothing voted, where a press does nothing. */
        val none: VoteBook = VoteBook(
            votes = emptyMap(),
        )
    }
}
