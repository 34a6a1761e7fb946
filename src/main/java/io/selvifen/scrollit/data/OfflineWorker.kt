/*
 * WorkManager job that downloads posts while the app is closed. It returns early unless closed-app
 * mode and the browser source are on, the app is in the background, and the network allows
 * downloading. Otherwise it acquires the shared ReadingStack, readies it, and runs the closed
 * downloader with a stop predicate that re-checks those conditions. Release always follows
 * acquire. Every outcome reports success, and other errors are only logged.
 */
package io.selvifen.scrollit.data

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import io.selvifen.scrollit.AppForeground
import io.selvifen.scrollit.ReadingStack

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.first

/**
 * Fills the offline store in the background while the app is closed. The run stops once the
 * app comes to the front, a post is opened, the primary source is no longer live, a feed is
 * refused, or the network no longer allows downloading.
 */
class OfflineWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val stack = ReadingStack.get(applicationContext)
        val settings = stack.prefs.settings.first()
        // Nothing to do unless closed-app downloads from the browser source are on
        if (settings.offlineMode != OfflineMode.ALSO_CLOSED || !settings.browserSource) {
            return Result.success()
        }
        if (AppForeground.inFront.value) return Result.success()
        // The same network check the stop condition repeats during the run
        if (!downloadAllowed(currentNetwork(applicationContext), settings.offlineMobileData)) {
            return Result.success()
        }
        stack.acquire()
        try {
            stack.ready()
            // Snapshot of the refusal count; any rise during the run counts as a refused feed and
            // stops it.
            val startedRefusalEpoch = stack.refusals
            stack.runWorker {
                // The lambda returns true when the run should stop: app in front, a reader open,
                // primary source down, a new refusal, or the network no longer allowed.
                stack.downloader.runClosed(settings, stack.prefs.seen()) {
                    AppForeground.inFront.value ||
                        ReaderJar.inUse.value > 0 ||
                        !stack.fallback.primaryLive ||
                        stack.refusals > startedRefusalEpoch ||
                        !downloadAllowed(currentNetwork(applicationContext), settings.offlineMobileData)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not swallowed by the generic catch below and logged as
            // an error.
            throw e
        } catch (e: Exception) {
            ErrorLog.record("offline", "Background download stopped", e, "feed: ${settings.subreddit}")
        } finally {
            // Runs even when ready() or the download throws, so every acquire is paired with a
            // release.
            stack.release()
        }
        // Success even after a logged failure, so WorkManager does not retry this run.
        return Result.success()
    }
}
