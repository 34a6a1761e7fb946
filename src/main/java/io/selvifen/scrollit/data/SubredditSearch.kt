/*
 * Ranks known subreddit names against a typed query to suggest names. The query is normalised
 * once, and each distinct candidate gets a closeness tier from 0 (prefix) to 4 (one slip near the
 * start). Names that fit no tier are dropped. Word starts are read from the name's original case,
 * so camelCase boundaries count.
 */
package io.selvifen.scrollit.data

import java.util.HashSet

/**
 * Names from [known] that look like [query], most likely first, at most [limit] of
 * them. The typed name itself and duplicates (ignoring case) are left out.
 *
 * Ordered by how close the match is, then by shorter name, then alphabetically.
 */
fun similarSubreddits(query: String, known: Collection<String>, limit: Int = 8): List<String> {
    // Strips surrounding space, one r/ or /r/ prefix, and anything but letters, digits and
    // underscores: " /r/Ask-Science" becomes "askscience".
    val q = query.trim().lowercase().removePrefix("r/").removePrefix("/r/")
        .filter { it.isLetterOrDigit() || it == '_' }
    if (q.isEmpty()) return emptyList()

    val seen = HashSet<String>()
    val scored = known.mapNotNull { raw ->
        val key = raw.lowercase()
        // The first spelling of a case-insensitive duplicate wins, and later ones are skipped
        // before scoring.
        if (key.isBlank() || key == q || !seen.add(key)) return@mapNotNull null
        closeness(q, raw, key)?.let { it to raw }
    }
    return scored
        .sortedWith(compareBy({ it.first }, { it.second.length }, { it.second.lowercase() }))
        .take(limit)
        .map { it.second }
}

private fun closeness(typed: String, name: String, lower: String): Int? {
    if (lower.startsWith(typed)) return 0
    // A match at the start of a later word in the name.
    if (wordStarts(name).any { lower.startsWith(typed, it) }) return 1
    if (lower.contains(typed)) return 2
    if (typed.length >= 3 && inOrder(typed, lower)) return 3
    // A single slip, measured against a prefix of the name about as long as what was
    // typed rather than against the whole name.
    if (typed.length >= 4 && withinOneSlip(typed, lower.take(typed.length + 1))) return 4
    return null
}

/** Where each word begins — after an underscore, at a camelCase or a digit boundary. */
private fun wordStarts(name: String): List<Int> {
    val starts = ArrayList<Int>()
    // Index 0 is never added because a match at the very start is already tier 0; "AskHistorians"
    // yields 3.
    for (i in 1 until name.length) {
        val prev = name[i - 1]
        if (prev == '_' ||
            (name[i].isUpperCase() && prev.isLowerCase()) ||
            (name[i].isDigit() && !prev.isDigit())
        ) starts.add(i)
    }
    return starts
}

/** Every letter present and in order, though not necessarily contiguous. */
private fun inOrder(typed: String, lower: String): Boolean {
    var i = 0
    for (c in lower) {
        // Greedy: each typed letter takes its earliest match after the previous one, which finds a
        // subsequence whenever one exists.
        if (c == typed[i]) i++
        if (i == typed.length) return true
    }
    return false
}

/**
 * At most one edit away from [start], compared whole and with its last letter
 * dropped, so that both an inserted and a missing letter count as one slip.
 */
private fun withinOneSlip(typed: String, start: String): Boolean {
    for (slack in 0..1) {
        // Slack 0 compares against one extra letter of the name, so a letter inserted in the name
        // counts as one slip; slack 1 compares equal lengths.
        if (start.length - slack < typed.length - 1) continue   // too short to be within one edit
        if (editDistance(typed, start.dropLast(slack)) <= 1) return true
    }
    return false
}

/** Edit distance that also counts a swap of two adjacent letters as one edit. */
private fun editDistance(a: String, b: String): Int {
    val d = Array(a.length + 1) { IntArray(b.length + 1) }
    for (i in 0..a.length) d[i][0] = i
    for (j in 0..b.length) d[0][j] = j
    for (i in 1..a.length) for (j in 1..b.length) {
        val cost = if (a[i - 1] == b[j - 1]) 0 else 1
        d[i][j] = minOf(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + cost)
        // Adjacent swap: "ab" against "ba" costs 1 here rather than 2.
        if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) {
            d[i][j] = minOf(d[i][j], d[i - 2][j - 2] + 1)
        }
    }
    return d[a.length][b.length]
}
