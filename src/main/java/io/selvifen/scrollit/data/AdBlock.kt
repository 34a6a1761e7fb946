/*
 * Loads a bundled host blocklist once, lazily and behind a lock, then answers whether a host or
 * any parent domain appears in it. Until prepare has run, and after release or a failed read,
 * every lookup returns false. Names are compared as raw UTF-8 bytes, so binary search works only
 * if the asset is sorted bytewise. Because hosts are lowercased first, only lowercase lines can
 * ever match.
 */
package io.selvifen.scrollit.data

import android.content.Context

/** Decides whether a host is a known advertising or tracking one by looking it up
 *  in a bundled, sorted blocklist. The file is kept as raw bytes with the start of
 *  each line, and a name is found by binary search over those lines. */
object AdBlock {

    private const val LIST = "blocklist.txt"
    /**
     * The byte value of the newline character, which separates names in the asset.
     */
    private const val NEWLINE: Byte = 10

    /** Where each line starts, and the file itself. */
    private class Blocklist(private val bytes: ByteArray, private val starts: IntArray) {

        val count get() = starts.size

        fun has(name: String): Boolean {
            val wanted = name.toByteArray(Charsets.UTF_8)
            var low = 0
            var high = starts.size - 1
            while (low <= high) {
                // Using ushr keeps the midpoint non-negative even if low + high overflows Int.
                val mid = (low + high) ushr 1
                val order = compare(starts[mid], wanted)
                when {
                    order < 0 -> low = mid + 1
                    order > 0 -> high = mid - 1
                    else -> return true
                }
            }
            return false
        }

        private fun compare(start: Int, wanted: ByteArray): Int {
            var pos = start
            var i = 0
            // Steps through both byte sequences together until a mismatch or either one ends.
            // Bytes are masked to 0..255 so the ordering is unsigned, matching a bytewise sort.
            while (pos < bytes.size && bytes[pos] != NEWLINE && i < wanted.size) {
                val theirs = bytes[pos].toInt() and 0xff
                val ours = wanted[i].toInt() and 0xff
                if (theirs != ours) return theirs - ours
                pos++
                i++
            }
            // A line that is a prefix of the wanted name sorts before it.
            val lineEnded = pos >= bytes.size || bytes[pos] == NEWLINE
            val wantedEnded = i >= wanted.size
            return when {
                lineEnded && wantedEnded -> 0
                lineEnded -> -1
                else -> 1
            }
        }
    }

    /**
     * Lets the unlocked check in prepare, and the reads in blocks, see a list published by another
     * thread.
     */
    @Volatile
    private var list: Blocklist? = null

    /** Make sure the list is in place before anything is blocked. Safe to call again. */
    fun prepare(context: Context) {
        if (list != null) return
        // Only one caller reads the asset.
        synchronized(this) {
            if (list != null) return
            list = runCatching { read(context) }
                .onFailure {
                    ErrorLog.record("adblock", "The blocklist could not be read", it)
                }
                // No list means no filtering rather than a crash.
                .getOrDefault(Blocklist(ByteArray(0), IntArray(0)))
        }
    }

    /** Lets go of the list; [prepare] reads it again when needed. */
    fun release() {
        synchronized(this) { list = null }
    }

    private fun read(context: Context): Blocklist {
        val bytes = context.applicationContext.assets.open(LIST).use { it.readBytes() }
        // Count the lines, then record where each one starts.
        var lines = 0
        var from = 0
        // A last line without a trailing newline still counts, because indexOf returns bytes.size.
        // A trailing newline adds no empty line, so "a\nb" and "a\nb\n" both give 2 lines.
        while (from < bytes.size) {
            lines++
            from = indexOf(bytes, NEWLINE, from) + 1
        }
        val starts = IntArray(lines)
        var at = 0
        for (i in 0 until lines) {
            starts[i] = at
            at = indexOf(bytes, NEWLINE, at) + 1
        }
        return Blocklist(bytes, starts)
    }

    /**
     * Returns bytes.size rather than -1 when the byte is absent, so the end of the file acts as a
     * line end.
     */
    private fun indexOf(bytes: ByteArray, value: Byte, from: Int): Int {
        for (i in from until bytes.size) if (bytes[i] == value) return i
        return bytes.size
    }

    /** Whether this host, or a domain it is part of, is on the list.
     *  The top-level domain is never looked up on its own. */
    fun blocks(host: String?): Boolean {
        val blocklist = list ?: return false
        if (host.isNullOrEmpty()) return false
        if (blocklist.count == 0) return false

        // The trailing-dot removal lets the fully qualified form "ads.example.com." match like
        // "ads.example.com".
        var name = host.lowercase().removeSuffix(".")
        while (true) {
            if (blocklist.has(name)) return true
            // For example, "x.ads.example.com" checks itself, then "ads.example.com", then
            // "example.com", and stops before "com". A single-label host such as "localhost" is
            // checked only once.
            val firstDot = name.indexOf('.')
            // Stop before reaching the top-level domain.
            if (firstDot < 0 || name.indexOf('.', firstDot + 1) < 0) return false
            name = name.substring(firstDot + 1)
        }
    }

    /** How many hosts it is checked against. */
    val size get() = list?.count ?: 0

    /** Loads the list if needed, then checks the host. */
    fun blocks(context: Context, host: String?): Boolean {
        prepare(context)
        return blocks(host)
    }
}
