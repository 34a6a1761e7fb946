/*
 * Models a three-state vote and the toggle rule for button presses.
 */
package io.selvifen.scrollit.data

/**
 * The direction of a user's vote: +1 upvote, 0 none, -1 downvote.
 * Pressing the active button clears the vote.
 */
enum class Vote(val dir: Int) {
    DOWN(-1),
    NONE(0),
    UP(1);

    fun press(button: Vote): Vote = if (this == button) NONE else button

    companion object {
        /**
         * Unknown directions map to NONE; for example, of(5) is NONE.
         */
        fun of(dir: Int): Vote = entries.firstOrNull { it.dir == dir } ?: NONE
    }
}
