/*
 * Caches feed listing bodies on disk so a feed can be shown again later. write() gzips a body into
 * a file named after the key's hash, then trims the directory. readStale() reads the file back,
 * accepting gzipped or plain content. key() builds the one string that both calls hash, so callers
 * must pass it unchanged to read what they wrote.
 */
package io.selvifen.scrollit.data

import java.io.File
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Raw cache of feed *listings*: one gzipped page body per
 * (source, subreddit, sort, time) key, so a feed can be shown again from disk.
 *
 * One file per key under [dir], named by the SHA-1 of the key. At most [MAX_ENTRIES]
 * files are kept; the least recently modified ones go first.
 */
class FeedCache(private val dir: File) {

    /**
     * What was cached for this key, however old — or null.
     *
     * Its age is ignored on purpose. A missing or unreadable file also gives null.
     */
    suspend fun readStale(key: String): String? = withContext(Dispatchers.IO) {
        runCatching { fileFor(key).takeIf(File::exists)?.inflate() }.getOrNull()
    }

    /** Stores [body] gzipped under [key]; failures are swallowed. */
    suspend fun write(key: String, body: String): Unit = withContext(Dispatchers.IO) {
        // Any failure, including one in mkdirs or trim, leaves the call returning normally,
        // possibly with a partly written file.
        runCatching {
            dir.mkdirs()
            fileFor(key).outputStream().use { out ->
                GZIPOutputStream(out).use { it.write(body.toByteArray()) }
            }
            // Trim runs after the new file is closed, so that file has the newest lastModified and
            // survives the cut.
            trim()
        }
    }

    /** On-disk size of one cached page, or 0 if there is none. */
    fun sizeOf(key: String): Long =
        fileFor(key).takeIf(File::exists)?.length() ?: 0

    /**
     * Sniff for gzip rather than count on it: a file that is not compressed is read as
     * plain text. The `mark` lets the magic bytes be read and then rewound.
     */
    private fun File.inflate(): String =
        inputStream().buffered().use { raw ->
            raw.mark(2)
            // The && short-circuits, so the second byte is read only if the first matched; reset
            // rewinds either way.
            val gzipped = raw.read() == 0x1f && raw.read() == 0x8b
            raw.reset()
            // The stream was rewound, so GZIPInputStream still sees the full gzip header.
            val stream = if (gzipped) GZIPInputStream(raw) else raw
            stream.readBytes().toString(Charsets.UTF_8)
        }

    /** Bound the directory: evict the stalest pages over the cap. */
    private fun trim() {
        // listFiles gives null when the directory is missing or unreadable; orEmpty turns that
        // into no files and an early return.
        val files = dir.listFiles().orEmpty()
        if (files.size <= MAX_ENTRIES) return
        // Example: with 66 files sorted newest first, drop(64) keeps the 64 newest and deletes the
        // 2 oldest.
        files.sortedByDescending { it.lastModified() }.drop(MAX_ENTRIES).forEach { it.delete() }
    }

    /**
     * Hashing gives a fixed 40-hex-character name, so separators such as "|" in the key never
     * reach the file system.
     */
    private fun fileFor(key: String): File {
        val hex = MessageDigest.getInstance("SHA-1")
            .digest(key.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(dir, "$hex.cache")
    }

    /**
     * For a sort that ignores time ranges the key ends in an empty slot after "|", so all time
     * ranges share one entry.
     */
    companion object {
        /** Most cache files kept in the directory. */
        const val MAX_ENTRIES = 64

        /**
         * The cache key: everything that chooses the listing, nothing else. The time range
         * is folded in only for sorts that use it.
         */
        fun key(source: String, subreddit: String, sort: Sort, timeRange: TimeRange): String =
            "$source|$subreddit|${sort.slug}|${if (sort.usesTimeRange) timeRange.slug else ""}"
    }
}
