/*
 * Turns a vote map into a comma-separated string of id:dir pairs and back.
 */
package io.selvifen.scrollit.data

/**
 * How many local votes to remember. Votes are stored per post id in this format:
 *   "id:dir,id:dir".
 */
const val VOTE_CAP = 3000

fun parseVotes(stored: String?): Map<String, Vote> {
    if (stored.isNullOrBlank()) return emptyMap()
    val out = LinkedHashMap<String, Vote>()
    for (entry in stored.split(',')) {
        // Using lastIndexOf lets ids contain colons; a colon at index 0 means an empty id, and
        // that entry is skipped.
        val colon = entry.lastIndexOf(':')
        if (colon <= 0) continue
        val id = entry.substring(0, colon)
        // Unparseable directions are dropped, and "a:2" becomes NONE through Vote.of and is
        // dropped too.
        val dir = entry.substring(colon + 1).toIntOrNull() ?: continue
        val vote = Vote.of(dir)
        // "No vote" records are skipped, so the map only holds votes that matter for display.
        if (vote != Vote.NONE) out[id] = vote
    }
    return out
}

fun formatVotes(votes: Map<String, Vote>): String =
    votes.entries.joinToString(",") { "${it.key}:${it.value.dir}" }
