package io.selvifen.scrollit.data

import android.content.Context
import androidx.core.content.edit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.ranges.coerceAtLeast

/**
 * The reader's cookie jar. A screen that leaves cookies behind in it records that with [markDirty],
 * and the next screen to open sweeps the jar with [sweepIfDirty] or [sweep] before it loads anything.
 */
object ReaderJar {

    private const val FILE = "reader_jar"
    private const val DIRTY = "dirty"

    /** How long [sweep] waits for the jar to report back as cleared. */
    private const val SWEEP_WAIT_MS = 5_000L

    /**
     * How many holds are currently on the jar. Raised by [opened], lowered by [closed], never below zero.
     */
    private val _inUse = MutableStateFlow(0)
    val inUse: StateFlow<Int> = _inUse.asStateFlow()

    /** Records that the jar was left holding cookies. Committed synchronously, so the next
     *  [sweepIfDirty] sees it. */
    fun markDirty(context: Context) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit(commit = true) {
            putBoolean(DIRTY, true)
        }
    }

    /** Withdraw the record. */
    fun clean(context: Context) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit { putBoolean(DIRTY, false) }
    }

    /**
     * Clear the jar if something left it untidy, and run [then] once it is cleared; at once if
     * it is clean.
     */
    fun sweepIfDirty(context: Context, then: () -> Unit = {}) {
        if (!context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(DIRTY, false)) {
            then()
            return
        }
        ErrorLog.record("", "Cleared a sign-in a closed screen left in the reader's cookies")
        WebProfiles.clear(WebJar.READER) { clean(context); then() }
    }

    /**
     * Runs [sweepIfDirty] on the main thread and waits up to [SWEEP_WAIT_MS] for it to finish.
     */
    suspend fun sweep(context: Context) {
        withContext(Dispatchers.Main) {
            val cleared = CompletableDeferred<Unit>()
            sweepIfDirty(context) { cleared.complete(Unit) }
            // On timeout, go on anyway, but log it and keep [inUse] raised until the clearing finishes.
            if (withTimeoutOrNull(SWEEP_WAIT_MS) { cleared.await() } == null) {
                ErrorLog.record("", "The reader's cookies did not report back as cleared")
                opened()
                cleared.invokeOnCompletion { closed() }
            }
        }
    }

    fun opened() = _inUse.update { it + 1 }

    fun closed() = _inUse.update { (it - 1).coerceAtLeast(0) }
}
