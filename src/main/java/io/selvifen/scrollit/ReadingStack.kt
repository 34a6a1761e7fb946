/*
 * Builds one shared set of feed, page, extraction and download components per process and
 * coordinates their lifecycle. The page source is handed ready(), which runs ReaderJar.sweep,
 * restores the saved page gap and waits for the first account setting. Callers count usage with
 * acquire and release, and the last release closes the extractor. runWorker's job is cancelled
 * when the app comes to the front or when a reader acquires the stack.
 */
package io.selvifen.scrollit

import android.content.Context

import io.selvifen.scrollit.data.BrowserSource
import io.selvifen.scrollit.data.Downloader
import io.selvifen.scrollit.data.FallbackSource
import io.selvifen.scrollit.data.FeedCache
import io.selvifen.scrollit.data.OfflineStore
import io.selvifen.scrollit.data.Pacer
import io.selvifen.scrollit.data.Prefs
import io.selvifen.scrollit.data.ReaderJar
import io.selvifen.scrollit.data.RssClient
import io.selvifen.scrollit.data.WebExtractor

import java.io.File

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Process-wide owner of the fetching and reading components, shared by the screen
 * and the background worker.
 */
class ReadingStack private constructor(context: Context) {
  private val app = context.applicationContext

  /**
   * SupervisorJob keeps a failed launch, such as a prefs write, from cancelling the account
   * collector.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  val prefs = Prefs(app)
  val cache = FeedCache(File(app.cacheDir, "feeds"))

  val rssPacer = Pacer(gapFloorMs = 800)
  val rssClient = RssClient(cache, rssPacer)

  // Every new gap the page pacer reports is saved to the prefs
  val pagePacer = Pacer(
    gapFloorMs = 2000,
    onGapChanged = { scope.launch { prefs.setPacerGapMs(it) } },
  )

  // Completed once the extractor has applied the account setting
  private val accountApplied = CompletableDeferred<Unit>()

  val extractor = WebExtractor(app).also { extractor ->
    scope.launch {
      // distinctUntilChanged means useAccount runs only when the setting changes. complete is a
      // no-op after the first value, so ready() waits for the first only.
      prefs.settings.map { it.signedInReader }.distinctUntilChanged().collect {
        extractor.useAccount(it)
        accountApplied.complete(Unit)
      }
    }
  }

  val browserSource = BrowserSource(extractor, cache, pagePacer, ::ready)

  val fallback = FallbackSource(browserSource, rssClient, "browser")

  val store = OfflineStore.forContext(app).also { it.pooling = true }
  val downloader = Downloader(app, store, browserSource).also {
    browserSource.observer = it
  }

  private val readyLock = Mutex()

  @Volatile
  private var isReady = false

  val refusals get() = pagePacer.refusals + rssPacer.refusals

  /**
   * Everything that has to be so before the first request goes out.
   */
  suspend fun ready() {
    // The first check skips the lock once setup is done. The second catches callers that waited
    // while another caller finished setup. If a step throws, isReady stays false and the next call
    // retries.
    if (isReady) return
    readyLock.withLock {
      if (isReady) return
      ReaderJar.sweep(app)
      // Restore the last saved page gap
      prefs.pacerGapMs()?.let(pagePacer::seed)
      accountApplied.await()
      isReady = true
    }
  }

  /**
   * Runs [block] as the background worker, cancelling it as soon as the app comes
   * to the front.
   */
  suspend fun runWorker(block: suspend () -> Unit) = coroutineScope {
    val job = launch { block() }
    // Published so that acquire(reader = true) can cancel it.
    worker = job
    val watch = launch {
      AppForeground.inFront.first { it }
      job.cancel()
    }
    job.join()
    // The watcher would otherwise keep coroutineScope from returning.
    watch.cancel()
    worker = null
  }

  @Volatile private var worker: Job? = null

  // Number of current users of the stack, changed under the lock
  private var holders = 0

  @Synchronized fun acquire(reader: Boolean = false) {
    holders++
    // A reader takes priority over the background worker
    if (reader) worker?.cancel()
  }

  @Synchronized fun release() {
    // The floor keeps extra releases from making the count negative.
    holders = (holders - 1).coerceAtLeast(0)
    // Close the browser once nobody holds the stack, checked again on the main thread
    if (holders == 0) scope.launch(Dispatchers.Main) {
      if (idle()) extractor.close()
    }
  }

  @Synchronized private fun idle() = holders == 0

  companion object {
    @Volatile private var instance: ReadingStack? = null

    /**
     * Double-checked creation gives a single instance per process.
     */
    fun get(context: Context): ReadingStack = instance ?: synchronized(this) {
      instance ?: ReadingStack(context).also { instance = it }
    }

    /**
     * Returns null until get has been called.
     */
    fun peek(): ReadingStack? = instance
  }
}
