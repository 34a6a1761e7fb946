/*
 * Keeps posts, their threads and their pictures on disk so they can be shown without a connection,
 * grouped into sittings keyed by subreddit, sort and time range. Freshly loaded listings fill a
 * bounded in-memory pool, and only pooled posts can be kept. Keeping writes gzipped JSON under a
 * per-sitting directory and records it in sitting.json. Pictures are indexed by address in two
 * concurrent maps that are readable without the lock. All other index state sits behind one Mutex
 * and is lazily loaded from disk by ensureLoaded before any use, and usage totals are republished
 * after every change.
 *
 * Two pure decisions for the offline store: planEviction picks which stored entries to remove, and
 * in what order, until the total size fits the byte budget, and readToDrop picks the seen posts
 * that are held and not protected.
 */
package io.selvifen.scrollit.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * The offline store: posts, threads and pictures kept on disk per sitting (a subreddit with a
 * sort and, where the sort uses one, a time range), so they can be read without a connection.
 *
 * Everything is tracked as small files under [root], one directory per sitting and one per post.
 */
class OfflineStore(private val root: File) {

    /** While on, [remember] pools the posts of every listing it is given. */
    @Volatile var pooling = false

    /** Recently remembered posts by name, from which posts get kept; holds at most [POOL_SIZE]. */
    private val pool = object : LinkedHashMap<String, JSONObject>() {
        // The map keeps insertion order, so once a 301st name arrives, the name inserted first is
        // dropped; re-remembering an existing name replaces its JSON but keeps its place.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, JSONObject>?): Boolean =
            size > POOL_SIZE
    }

    /** Remember every post of a freshly loaded listing, while pooling is on. */
    fun remember(listing: JSONObject) {
        if (!pooling) return
        // A listing with no "posts" array is ignored, and posts with a blank name are skipped,
        // since the name is the pool key and the directory name later.
        val posts = listing.optJSONArray("posts") ?: return
        synchronized(pool) {
            for (i in 0 until posts.length()) {
                val post = posts.optJSONObject(i) ?: continue
                val name = post.optString("name")
                if (name.isNotBlank()) pool[name] = post
            }
        }
    }

    /**
     * Only the pool's own monitor guards it, so canKeep can consult it without taking the Mutex.
     */
    private fun pooled(name: String): JSONObject? = synchronized(pool) { pool[name] }

    /**
     * Guards sittings, loaded and every PostEntry; a Mutex rather than synchronized because the
     * guarded sections suspend for disk work.
     */
    private val lock = Mutex()

    /** Sittings held in memory, keyed by [sittingKey]. */
    private val sittings = LinkedHashMap<String, Sitting>()

    /** Kept picture files by every address they answer for. */
    private val media = ConcurrentHashMap<String, Set<File>>()

    /** Kept picture files by their first address alone. */
    private val exact = ConcurrentHashMap<String, Set<File>>()

    private val _usage = MutableStateFlow(OfflineUsage())
    val usage: StateFlow<OfflineUsage> = _usage.asStateFlow()

    /**
     * Read and written only under the lock; clear sets it true so an emptied root isn't rescanned.
     */
    private var loaded = false

    /**
     * Read the index from disk. A sitting whose metadata can't be read is deleted; a post without
     * its body is skipped.
     */
    suspend fun load() {
        // Every public reader calls ensureLoaded too, so calling load is only a way to pay the
        // scan cost early.
        lock.withLock { ensureLoaded() }
    }

    private suspend fun ensureLoaded() {
        if (loaded) return
        withContext(Dispatchers.IO) {
            // Only directories listed by an in-memory Sitting are ever written, so each directory
            // here should carry a sitting.json; one that can't be parsed is taken as broken and
            // removed whole.
            root.listFiles()?.filter { it.isDirectory }.orEmpty().forEach { dir ->
                val meta = try {
                    JSONObject(File(dir, META).readText())
                } catch (_: Throwable) {
                    null
                }
                if (meta == null) {
                    dir.deleteRecursively()
                    return@forEach
                }
                val sitting = Sitting(meta.optString("key"), dir, meta.optLong("touched"))
                val posts = meta.optJSONArray("posts") ?: JSONArray()
                for (i in 0 until posts.length()) {
                    val entry = posts.optJSONObject(i) ?: continue
                    // Posts are restored only from the metadata list, and a listed post missing
                    // post.json.gz is left out of the index.
                    val post = loadPost(dir, entry.optString("name"), entry.optLong("at")) ?: continue
                    sitting.posts[post.name] = post
                }
                sittings[sitting.key] = sitting
            }
        }
        loaded = true
        publishUsage()
    }

    private fun loadPost(dir: File, name: String, at: Long): PostEntry? {
        val post = File(dir, name)
        if (!File(post, POST).exists()) return null
        // Part and temp files are left over from interrupted writes; delete them before the
        // post's bytes are counted.
        post.listFiles().orEmpty()
            .filter { it.name.startsWith(PART_PREFIX) || it.name.endsWith(TMP_SUFFIX) }
            .forEach { it.delete() }
        // The size counts every remaining file in the post directory: body, thread, picture list
        // and pictures.
        val bytes = post.listFiles().orEmpty().sumOf { it.length() }
        val entry = PostEntry(name, at, bytes, File(post, THREAD).exists())
        val listing = try {
            JSONObject(File(post, PICTURES).readText())
        } catch (_: Throwable) {
            null
        } ?: return entry
        // Each key is a media filename; entries whose file is gone or whose address list is
        // missing or all blank are not restored.
        val keys = listing.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val file = File(post, key)
            if (!file.exists()) continue
            val urls = listing.optJSONArray(key)
                ?.let { addresses -> (0 until addresses.length()).map(addresses::optString).filter(String::isNotBlank) }
                ?: continue
            entry.pictures[key] = urls
            register(urls, file)
        }
        return entry
    }

    /**
     * The sets are immutable and replaced inside compute, so a concurrent localFile or exactFile
     * sees either the old set or the new one, never a half-updated one.
     */
    private fun register(urls: List<String>, file: File) {
        urls.forEach { url -> media.compute(url) { _, files -> (files ?: emptySet()) + file } }
        urls.firstOrNull()?.let { exact.compute(it) { _, files -> (files ?: emptySet()) + file } }
    }

    private fun unregister(urls: List<String>, file: File) {
        // Returning null from computeIfPresent removes the mapping, so an address with no files
        // left disappears from the map.
        urls.forEach { url -> media.computeIfPresent(url) { _, files -> (files - file).ifEmpty { null } } }
        urls.firstOrNull()?.let { exact.computeIfPresent(it) { _, files -> (files - file).ifEmpty { null } } }
    }

    /**
     * Sums the in-memory byte counts rather than measuring the disk, so it is only as exact as the
     * bytes kept on each PostEntry.
     */
    private fun publishUsage() {
        var bytes = 0L
        var posts = 0
        sittings.values.forEach { sitting ->
            posts += sitting.posts.size
            sitting.posts.values.forEach { bytes += it.bytes }
        }
        _usage.value = OfflineUsage(bytes, posts)
    }

    /**
     * Only the in-memory record is created here; its directory, named by the SHA-1 of the key
     * because keys contain '|', appears on the first write.
     */
    private fun sittingFor(key: String): Sitting =
        sittings.getOrPut(key) {
            Sitting(key, File(root, sha1(key)), System.currentTimeMillis())
        }

    /**
     * Written through a temp file and a rename, so a reader at load time sees either the old
     * metadata or the new, not a truncated file.
     */
    internal fun writeMeta(sitting: Sitting) {
        val posts = JSONArray()
        sitting.posts.values.forEach { post ->
            posts.put(JSONObject().put("name", post.name).put("at", post.at))
        }
        sitting.dir.mkdirs()
        val meta = JSONObject().put("key", sitting.key).put("touched", sitting.touched).put("posts", posts)
        val tmp = File(sitting.dir, "$META$TMP_SUFFIX")
        tmp.writeText(meta.toString())
        replace(tmp, File(sitting.dir, META))
    }

    /** Whether the post named [name] can be kept: it is pooled, or already kept in some sitting. */
    suspend fun canKeep(name: String): Boolean =
        pooled(name) != null || lock.withLock {
            ensureLoaded()
            sittings.values.any { name in it.posts }
        }

    /** Whether [key] has any post kept under it. */
    suspend fun hasSitting(key: String): Boolean = lock.withLock {
        ensureLoaded()
        sittings[key]?.posts?.isNotEmpty() == true
    }

    /**
     * Keep [post] so it survives without a connection, under [key]. An already-kept post is left
     * alone.
     */
    suspend fun keepPost(key: String, post: Post): Boolean = lock.withLock {
        ensureLoaded()
        keepPostLocked(key, post.name)
    }

    /** [keepPost], for callers already inside the lock. False if the post isn't pooled. */
    private suspend fun keepPostLocked(key: String, name: String): Boolean {
        // A post already kept in this sitting reports success without touching disk or its keep
        // time.
        if (sittings[key]?.posts?.containsKey(name) == true) return true
        val raw = pooled(name) ?: return false
        val sitting = sittingFor(key)
        // The body is written before the metadata names it, so an interruption leaves at most
        // an unlisted directory and never a listed post without a body.
        withContext(Dispatchers.IO) { writeKeptPost(this@OfflineStore, sitting, name, raw) }
        publishUsage()
        return true
    }

    /** Keep the latest [thread] for [post]. The post is kept too if it isn't, so a kept thread
     *  always has a row to show under. */
    suspend fun keepThread(key: String, post: Post, thread: JSONObject): Boolean = lock.withLock {
        ensureLoaded()
        if (!keepPostLocked(key, post.name)) return@withLock false
        val sitting = sittingFor(key)
        // Looked up again after keepPostLocked because that call may have just created both the
        // sitting and the entry.
        val entry = sitting.posts[post.name] ?: return@withLock false
        // length() is 0 when no thread exists yet, so bytes grow by the difference; replacing
        // a 4000-byte thread with a 5500-byte one adds 1500.
        withContext(Dispatchers.IO) { keepThreadWrite(sitting, post, thread, entry) }
        publishUsage()
        true
    }

    /**
     * Keep the picture behind [addresses] for [postName]'s post, with [write] filling the given
     * file. Every address answers for the one file. Written to a part file and renamed on success
     * so a partial write is never read.
     */
    suspend fun keepMedia(
        key: String,
        postName: String,
        addresses: List<String>,
        write: suspend (File) -> Boolean,
    ): Boolean {
        val primary = addresses.firstOrNull() ?: return false
        // The file name depends only on the first address, so the same picture offered again with
        // that first address is recognised as already kept.
        val filename = MEDIA_PREFIX + sha1(primary)
        val (postDir, part) = lock.withLock {
            ensureLoaded()
            val sitting = sittings[key] ?: return false
            val entry = sitting.posts[postName] ?: return false
            if (filename in entry.pictures) return true
            val dir = File(sitting.dir, postName)
            dir to File(dir, PART_PREFIX + filename)
        }
        // The lock is released while write runs, so a slow download doesn't hold up other store
        // calls; a thrown error counts as failure.
        val ok = runCatching { withContext(Dispatchers.IO) { keepMediaOk(write, part) } }
            .getOrDefault(false)
        if (!ok || !part.exists()) {
            part.delete()
            return false
        }
        return lock.withLock {
            // Looked up again because the post may have been dropped or evicted while the lock was
            // released; then the part file is discarded.
            val entry = sittings[key]?.posts?.get(postName)
            val file = File(postDir, filename)
            // Another call may have kept the same picture meanwhile; it is counted once.
            if (entry != null && filename in entry.pictures) {
                part.delete()
                return true
            }
            if (entry == null || !part.renameTo(file)) {
                part.delete()
                return false
            }
            entry.bytes += file.length()
            entry.pictures[filename] = addresses.distinct()
            withContext(Dispatchers.IO) { keepMediaWrite(this@OfflineStore, postDir, entry) }
            // Every address, not only the distinct ones stored, goes to register; the sets there
            // absorb duplicates.
            register(addresses, file)
            publishUsage()
            true
        }
    }

    /**
     * Rewrites the whole picture list for the post through a temp file, which is what loadPost
     * reads to rebuild both address maps.
     */
    internal fun writePictures(post: File, entry: PostEntry) {
        val listing = JSONObject()
        entry.pictures.forEach { (filename, urls) -> listing.put(filename, JSONArray(urls)) }
        val tmp = File(post, "$PICTURES$TMP_SUFFIX")
        tmp.writeText(listing.toString())
        replace(tmp, File(post, PICTURES))
    }

    /** A kept file answering for [url], if any. */
    fun localFile(url: String): File? = media[url]?.firstOrNull()

    /** A kept file whose first address is [url], if any. */
    fun exactFile(url: String): File? = exact[url]?.firstOrNull()

    /** Whether [name]'s thread is kept for the sitting under [key]. */
    suspend fun hasThread(key: String, name: String): Boolean = lock.withLock {
        ensureLoaded()
        sittings[key]?.posts?.get(name)?.thread == true
    }

    /** Kept posts in the sitting under [key] that carry a thread but aren't in [seen]. */
    suspend fun unreadComplete(key: String, seen: Set<String>): Int = lock.withLock {
        ensureLoaded()
        // Zero both when the sitting is missing and when every threaded post is in seen.
        sittings[key]?.posts?.values?.count { it.thread && it.name !in seen } ?: 0
    }

    /** Every kept post under [key], or null when there's no sitting for it. */
    suspend fun posts(key: String): List<Post>? {
        val files = lock.withLock {
            ensureLoaded()
            val sitting = sittings[key] ?: return null
            // Only paths are gathered under the lock; the bodies are decoded afterwards, and a
            // body that fails to read or parse is silently left out.
            sitting.posts.keys.map { File(File(sitting.dir, it), POST) }
        }
        return withContext(Dispatchers.Default) {
            offlinePosts(files)
        }
    }

    /** The kept thread for the post [name], if any. The [preferKey] sitting is tried first,
     *  then every sitting. */
    suspend fun thread(name: String, preferKey: String? = null): JSONObject? {
        val file = lock.withLock {
            ensureLoaded()
            // The preferred sitting is tried first; if it lacks the thread, the full scan passes
            // it again harmlessly before the other sittings.
            val sitting = (sequenceOf(preferKey).filterNotNull().mapNotNull { sittings[it] } +
                sittings.values.asSequence())
                .firstOrNull { it.posts[name]?.thread == true }
                ?: return null
            File(File(sitting.dir, name), THREAD)
        }
        return withContext(Dispatchers.IO) { loadThread(file) }
    }

    /** Evict [names] from every sitting. */
    suspend fun drop(names: Set<String>) {
        if (names.isEmpty()) return
        lock.withLock {
            ensureLoaded()
            // Iterates a copy because removeFiles removes a sitting from the map once its last
            // post goes.
            sittings.values.toList().forEach { sitting ->
                val doomed = sitting.posts.keys.filter { it in names }
                if (doomed.isEmpty()) return@forEach
                removeLocked(sitting, doomed)
            }
            publishUsage()
        }
    }

    /** Evict the kept posts that [readToDrop] picks, given [seen] and [keep]. */
    suspend fun dropRead(seen: Set<String>, keep: Set<String>) {
        // The lock is released before drop runs because Mutex isn't reentrant and drop takes it
        // again.
        val doomed = lock.withLock {
            ensureLoaded()
            readToDrop(sittings.values.flatMap { it.posts.keys }, seen, keep)
        }
        drop(doomed)
    }

    /**
     * Evict what [planEviction] picks to fit [budgetBytes]. Returns the room left once the unseen
     * posts of [activeKey] are counted against the budget (zero when some had to go), and the
     * unseen posts of [activeKey] that were evicted.
     */
    suspend fun enforceBudget(budgetBytes: Long, activeKey: String, seen: Set<String>): BudgetCheck =
        lock.withLock {
            ensureLoaded()
            val doomed = planEviction(entriesLocked(seen), budgetBytes, activeKey)
            // Eviction picks are grouped by sitting key so each sitting's metadata is rewritten
            // once.
            doomed.groupBy { it.sitting }.forEach { (key, posts) ->
                val sitting = sittings[key] ?: return@forEach
                removeLocked(sitting, posts.map { it.post })
            }
            publishUsage()
            // Unseen posts of the active sitting that had to be evicted; when there are any, the
            // room left is reported as 0.
            val stuck = doomed.filter { it.sitting == activeKey && !it.seen }.map { it.post }.toSet()
            // Budget minus the bytes of the active sitting's unseen posts.
            val room = if (stuck.isNotEmpty()) 0L else {
                val entries = entriesLocked(seen)
                val otherBytes = entries.filter { it.sitting != activeKey || it.seen }.sumOf { it.bytes }
                // total minus otherBytes is the bytes of the active sitting's unseen posts, so a
                // 100-byte budget with 30 such bytes gives 70.
                budgetBytes - (entries.sumOf { it.bytes } - otherBytes)
            }
            BudgetCheck(room, stuck)
        }

    /**
     * Flattens every kept post into a StoredEntry carrying its sitting's key and touch time and
     * whether it is in seen.
     */
    private fun entriesLocked(seen: Set<String>): List<StoredEntry> =
        sittings.values.flatMap { sitting ->
            sitting.posts.values.map { post ->
                StoredEntry(sitting.key, sitting.touched, post.name, post.at, post.bytes, post.name in seen)
            }
        }

    /** Remove the posts named by [names], with their files. */
    private suspend fun removeLocked(sitting: Sitting, names: List<String>) {
        withContext(Dispatchers.IO) { removeFiles(sitting, names) }
    }

    /** The blocking half of [removeLocked]. */
    private fun removeFiles(sitting: Sitting, names: List<String>) {
        names.forEach { name ->
            val dir = File(sitting.dir, name)
            // Addresses are unregistered before the directory goes, so the address maps never
            // point at a deleted file longer than this call.
            sitting.posts[name]?.pictures?.forEach { (filename, urls) -> unregister(urls, File(dir, filename)) }
            dir.deleteRecursively()
            sitting.posts.remove(name)
        }
        // An emptied sitting loses its directory and its map entry; otherwise its metadata is
        // rewritten without the removed posts.
        if (sitting.posts.isEmpty()) {
            sitting.dir.deleteRecursively()
            sittings.remove(sitting.key)
        } else {
            writeMeta(sitting)
        }
    }

    /** Discard everything. */
    suspend fun clear() {
        lock.withLock {
            withContext(Dispatchers.IO) { root.deleteRecursively() }
            sittings.clear()
            media.clear()
            exact.clear()
            // Marked loaded so the next call doesn't rescan a root that was just deleted.
            loaded = true
            publishUsage()
        }
    }

    /**
     * posts keeps insertion order, which is the order written to sitting.json and the order posts
     * returns.
     */
    internal class Sitting(val key: String, val dir: File, var touched: Long) {
        val posts = LinkedHashMap<String, PostEntry>()
    }

    /**
     * at is when the post was kept; bytes is its on-disk size as tracked here; thread tells
     * whether thread.json.gz was written.
     */
    internal class PostEntry(
        val name: String,
        val at: Long,
        var bytes: Long,
        var thread: Boolean,
    ) {
        /** Stored pictures: filename → the addresses it answers for. */
        val pictures = LinkedHashMap<String, List<String>>()
    }

    companion object {
        const val SITTING_POSTS = 100

        /** Storage budgets to choose from, in MB. */
        val BUDGET_CHOICES_MB = listOf(250, 500, 1024, 2048)

        private const val META = "sitting.json"
        private const val POST = "post.json.gz"
        private const val THREAD = "thread.json.gz"
        private const val PICTURES = "pictures.json"
        private const val MEDIA_PREFIX = "m-"
        private const val PART_PREFIX = "part-"
        private const val TMP_SUFFIX = ".tmp"

        /** Most posts the pool holds. */
        private const val POOL_SIZE = 300

        fun forContext(context: Context): OfflineStore =
            OfflineStore(File(context.noBackupFilesDir, "offline"))

        /**
         * The key of a sitting: subreddit, sort, and the time range when the sort uses one.
         */
        fun sittingKey(subreddit: String, sort: Sort, timeRange: TimeRange): String =
            "$subreddit|${sort.slug}|${if (sort.usesTimeRange) timeRange.slug else ""}"

        /**
         * A 20-byte digest printed as 40 lowercase hex characters, used for directory and media
         * file names.
         */
        internal fun sha1(value: String): String {
            val digest = MessageDigest.getInstance("SHA-1").digest(value.toByteArray())
            return digest.joinToString("") { "%02x".format(it) }
        }

        /**
         * Written to a sibling .tmp file and renamed into place; loadPost deletes any .tmp left by
         * an interrupted write.
         */
        internal fun writeGz(file: File, text: String) {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, "${file.name}$TMP_SUFFIX")
            FileOutputStream(tmp).use { stream ->
                GZIPOutputStream(stream).use { it.write(text.toByteArray()) }
            }
            replace(tmp, file)
        }

        /** Move [from] onto [to], deleting [to] first when a plain rename fails. */
        private fun replace(from: File, to: File) {
            // A rename onto an existing file can fail on some file systems; the fallback deletes
            // the target and tries once more.
            if (!from.renameTo(to)) {
                to.delete()
                from.renameTo(to)
            }
        }

        /**
         * Decodes as UTF-8, matching the Kotlin default toByteArray used by writeGz.
         */
        internal fun readGz(file: File): String =
            GZIPInputStream(file.inputStream().buffered()).use { it.readBytes().toString(Charsets.UTF_8) }
    }
}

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

    val fromOthers = entries.filter { it.sitting != activeSitting }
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
    for (entry in fromOthers + already + unseen) {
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
