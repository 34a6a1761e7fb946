/*
 * Saves feed threads and their media for offline reading. While the app is open, the observer
 * callbacks store listings and, when keeping is set, store each thread read and then fetch its
 * pictures on the shared IO scope. While the app is closed, runClosed walks feed pages and calls
 * thread and pictures itself until its target or a limit is reached. Thread writes pass one at a
 * time through a mutex, picture fetches are capped by a semaphore, and each picture is tried from
 * the image loader's disk cache before the network. A post's video is fetched only after all its
 * pictures finish.
 */
package io.selvifen.scrollit.data

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.dash.offline.DashDownloader
import androidx.media3.exoplayer.offline.ProgressiveDownloader
import coil.Coil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Saves posts, comments and media for offline reading, both while the app is open
 * ([listed] and [threadRead]) and while it is closed ([runClosed]).
 */
class Downloader(
    private val context: Context,
    val store: OfflineStore,
    private val browser: BrowserSource,
) : PayloadObserver {

    /** Where threads read while the app is open are kept, and with which settings. */
    data class Keeping(val key: String, val settings: Settings)

    /**
     * Volatile so a value set on one thread is seen by callbacks on another; null makes threadRead
     * do nothing.
     */
    @Volatile
    var keeping: Keeping? = null

    /**
     * SupervisorJob keeps one failed download from cancelling its siblings; cancelAll walks this
     * job's children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Shared by every pictures call, so at most MEDIA_AT_ONCE (3) pictures download at once across
     * all posts.
     */
    private val slots = Semaphore(MEDIA_AT_ONCE)

    /** Lets one thread download run at a time. */
    private val turn = Mutex()

    /**
     * Built on the first network fetch and reused after that; connections wait 20 s and reads 30 s
     * before the call throws, which fromNetwork turns into false.
     */
    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    override fun listed(json: JSONObject) {
        store.remember(json)
    }

    /** Keeps a thread that was just read for the viewer, then its pictures. */
    override fun threadRead(post: Post, json: JSONObject) {
        // Reads the volatile field once, so a change during the launch cannot mix two keys or
        // settings.
        val keeping = this.keeping ?: return
        scope.launch {
            // Pictures are fetched only when the store reports the thread kept.
            if (store.keepThread(keeping.key, post, json)) {
                pictures(keeping.key, post, keeping.settings)
            }
        }
    }

    /**
     * Keeps [post] and its comments under [key] unless the thread is already kept.
     * Returns whether the thread is kept.
     */
    suspend fun thread(key: String, post: Post): Boolean {
        // The non-local returns below leave thread while still releasing the lock.
        turn.withLock {
            if (store.hasThread(key, post.name)) return true
            if (!store.keepPost(key, post)) return false
            // When no payload comes back, an empty comment list is stored so the post still counts
            // as a kept thread.
            val json = browser.threadPayload(post, 6)
                ?: JSONObject().put("ok", true).put("comments", JSONArray())
            return store.keepThread(key, post, json)
        }
    }

    fun media(key: String, post: Post, settings: Settings) = scope.launch {
        pictures(key, post, settings)
    }

    suspend fun pictures(key: String, post: Post, settings: Settings): Unit = coroutineScope {
        // Each element is one picture's list of candidate URLs; all pictures run concurrently but
        // wait for a permit.
        offlinePictures(post, settings.fullSizePictures).map { urls ->
            async {
                slots.withPermit { picture(key, post.name, urls, settings.offlineMobileData) }
            }
        }.awaitAll()

        (post.media as? Media.Video)?.let {
            // Runs only after awaitAll, so video bytes never compete with this post's pictures.
            if (settings.offlineVideos && allowed(settings.offlineMobileData)) downloadVideo(it)
        }
    }

    /** Cancels every running download and waits for each to end. */
    suspend fun cancelAll() {
        // Covers only jobs launched on scope, which are threadRead and media; runClosed's children
        // belong to its caller's scope.
        scope.coroutineContext.job.children.toList().forEach { it.cancelAndJoin() }
    }

    /** Checks the current network against the mobile data setting. */
    private fun allowed(mobileData: Boolean) =
        downloadAllowed(currentNetwork(context), mobileData)

    /**
     * Keeps a picture, copied from Coil's disk cache when any of [urls] is there,
     * otherwise fetched from the network when allowed.
     */
    private suspend fun picture(key: String, postName: String, urls: List<String>, mobileData: Boolean) =
        store.keepMedia(key, postName, urls) { target ->
            when {
                // any stops at the first URL found in the cache, so cached copies of later
                // candidates are never read.
                urls.any { fromImageCache(it, target) } -> true
                // The network is tried only with the first URL, and only if the current network
                // passes the mobile data rule.
                !allowed(mobileData) -> false
                else -> fromNetwork(urls.first(), target)
            }
        }

    /** Copies the entry Coil's disk cache holds for [url] to [target]. */
    private fun fromImageCache(url: String, target: File): Boolean = runCatching {
        // Coil's disk cache is keyed by the URL string here, and any exception in the copy yields
        // false.
        val cache = Coil.imageLoader(context).diskCache
        val snapshot = cache?.openSnapshot(url)
        // use closes the snapshot even when the copy throws.
        if (snapshot == null) false else snapshot.use {
            it.data.toFile().copyTo(target, overwrite = true)
            true
        }
    }.getOrDefault(false)

    private fun fromNetwork(url: String, target: File): Boolean {
        val request = Request.Builder().url(url)
            .header("User-Agent", "android:io.example.scrollit:1.0.0 (build 214) (offline)").build()
        // Timeouts, bad URLs and IO errors all become false instead of failing the picture.
        return runCatching {
            http.newCall(request).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) {
                    false
                } else if (body.contentLength() > MAX_PICTURE_BYTES) {
                    false
                } else {
                    body.byteStream().use { input -> copyCapped(input, target) }
                }
            }
        }.getOrDefault(false)
    }

    /** Streams [input] to [file]; past [MAX_PICTURE_BYTES] the file is deleted and false returned. */
    @Throws(IOException::class)
    private fun copyCapped(input: InputStream, file: File): Boolean {
        // The file is closed by use before delete runs below.
        FileOutputStream(file).use { out ->
            val buffer = ByteArray(64 * 1024)
            var copied = 0L
            while (true) {
                val read = input.read(buffer)
                // End of stream is the only path that returns true and keeps the file.
                if (read < 0) return true
                copied += read
                // The chunk that crosses the cap is never written; the partial file is then
                // deleted.
                if (copied > MAX_PICTURE_BYTES) break
                out.write(buffer, 0, read)
            }
        }
        file.delete()
        return false
    }

    /** Downloads [video] into the video cache; failures other than cancellation are logged. */
    private suspend fun downloadVideo(video: Media.Video) {
        // Returns quietly when the cache factory is not a CacheDataSource.Factory.
        val factory = VideoCache.dataSourceFactory(context) as? CacheDataSource.Factory ?: return
        val downloader = when {
            // A DASH URL is preferred; the progressive fallback is used only without one.
            video.dashUrl != null -> DashDownloader(MediaItem.fromUri(video.dashUrl), factory)
            video.fallbackUrl != null -> ProgressiveDownloader(MediaItem.fromUri(video.fallbackUrl), factory)
            else -> return
        }
        try {
            // runInterruptible lets cancellation interrupt the blocking download.
            runInterruptible(Dispatchers.IO) { downloader.download(null) }
        } catch (e: CancellationException) {
            // Rethrown so cancellation still ends the coroutine instead of being logged as a
            // failure.
            throw e
        } catch (e: Exception) {
            ErrorLog.record("offline", "Could not download a video", e, "video: ${video.dashUrl ?: video.fallbackUrl}")
        } finally {
            // Runs on success, failure and cancellation alike.
            downloader.cancel()
        }
    }

    /**
     * Downloads threads for [settings]'s sitting while the app is closed, until
     * enough unread threads are kept or the page, thread, time or storage limits
     * stop the run.
     */
    suspend fun runClosed(settings: Settings, seen: Set<String>, halt: () -> Boolean) = coroutineScope {
        val key = OfflineStore.sittingKey(settings.subreddit, settings.sortEnum, settings.timeRangeEnum)
        // For example, a 200 MB budget gives 200 × 1,048,576 = 209,715,200 bytes.
        val budgetBytes = settings.offlineBudgetMb.toLong() * MB
        // With 70 unread complete threads already kept, need is 100 − 70 = 30.
        var need = store.unreadComplete(key, seen).let { OFFLINE_TARGET - it }
        if (need <= 0) return@coroutineScope

        val deadline = System.currentTimeMillis() + CLOSED_RUN_MS
        var opened = 0
        // Checked before every page and every post; opened counts attempts, so failed threads also
        // count toward the 40 limit.
        fun stopped() = halt() || opened >= CLOSED_THREADS || System.currentTimeMillis() > deadline

        val feed = CombinedFeed(browser.forDownloads)
        // Holds threads the budget dropped in this run, so they are not downloaded again.
        val dropped = HashSet<String>()
        var after: String? = null
        var pages = 0
        while (need > 0 && pages < CLOSED_PAGES && !stopped()) {
            val page = feed.listing(settings.subreddit, settings.sortEnum, settings.timeRangeEnum, after)
            pages++

            for (post in page.posts) {
                if (need <= 0 || stopped()) break
                val eligible = shouldShow(post, settings.hideNsfw, true, seen, settings.hideAutoModerator)
                // Ineligible, dropped and already kept posts cost nothing against opened or need.
                if (!eligible || post.name in dropped || store.hasThread(key, post.name)) continue

                val budget = store.enforceBudget(budgetBytes, key, seen)
                dropped.addAll(budget.dropped)
                // Returning here ends the loop, but coroutineScope still waits for the pictures
                // already launched.
                if (budget.room < MIN_ROOM_BYTES) return@coroutineScope

                ++opened
                if (thread(key, post)) {
                    // Pictures run as children of this scope, so runClosed returns only after they
                    // finish; need drops only for kept threads.
                    launch { pictures(key, post, settings) }
                    --need
                }
            }
            // A null cursor means the feed has no more pages.
            after = page.after ?: break
        }
    }

    companion object {
        const val ID = "offline"
        const val MB = 1024L * 1024

        /** Free room below which a closed run stops. */
        const val MIN_ROOM_BYTES = 2L * MB

        /**
         * 25 × 1,048,576 = 26,214,400 bytes, checked against both the declared length and the
         * streamed count.
         */
        private const val MAX_PICTURE_BYTES = 25L * MB
        private const val MEDIA_AT_ONCE = 3

        /** Most feed pages one closed run reads. */
        private const val CLOSED_PAGES = 12

        /** Longest a closed run keeps starting threads. */
        private const val CLOSED_RUN_MS = 7L * 60 * 1000

        /** Most threads one closed run opens. */
        private const val CLOSED_THREADS = 40
    }
}

/** Unread threads a closed run tries to have kept. */
const val OFFLINE_TARGET = 100

/**
 * The pictures of [post] worth keeping, each as the addresses it answers for, the one to fetch
 * first leading: the feed's picture (the widest one with [fullSize]), gallery frames, a video's
 * poster, a link's preview and the thumbnail.
 */
internal fun offlinePictures(post: Post, fullSize: Boolean): List<List<String>> {
    val media = when (val m = post.media) {
        is Media.Image -> listOf((listOfNotNull(m.widestVariant.takeIf { fullSize }) + m.addressesWidestFirst).distinct())
        is Media.Gallery -> m.images.map { listOfNotNull(it.url, it.fallbackUrl) }
        is Media.Video -> listOfNotNull(m.posterUrl).map { listOf(it) }
        is Media.Link -> listOfNotNull(m.previewUrl).map { listOf(it) }
        null -> emptyList()
    }
    return (media + listOfNotNull(post.thumbnail).map { listOf(it) }).distinctBy { it.first() }
}
