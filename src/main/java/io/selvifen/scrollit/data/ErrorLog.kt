/*
 * Keeps a capped, newest-first list of recorded errors in memory, mirrors it to a JSON file and
 * renders it as plain diagnostics text. Each record is scrubbed of secrets, prepended under a
 * lock, then the whole list is rewritten to disk by a task on the writer executor. Clearing and
 * deleting go through the same writer, and flush waits until the tasks queued so far have run. The
 * companion holds one process-wide instance, the shared secret set and an uncaught-exception
 * handler that records a crash and flushes before passing it on.
 */
package io.selvifen.scrollit.data

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local, persistent error log. Crashes and recorded failures are kept in a capped JSON file and can be
 * exported as a human-readable diagnostics text.
 *
 * Secrets are scrubbed two ways before anything is stored: any registered [protect]ed token is replaced
 * wherever it appears, and bearer/token-looking patterns are masked.
 */
class ErrorLog(
    private val file: File,
    private val writer: Executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "scrollit-errorlog").apply { isDaemon = true }
    },
    private val now: () -> Long = { System.currentTimeMillis() },
    loadOnWriter: Boolean = false,
) {
    // Guards _entries, loaded and clearedBeforeLoad, because recording, clearing and the initial
    // load can run on different threads.
    private val lock = Any()
    private var loaded = false
    // Set only when clear runs before the disk load finishes, so that merge then discards the
    // stale file contents.
    private var clearedBeforeLoad = false
    private val _entries = MutableStateFlow<List<LoggedError>>(emptyList())

    /** Newest-first. */
    val entries: StateFlow<List<LoggedError>> = _entries.asStateFlow()

    init {
        // With loadOnWriter the read runs on the writer, so entries recorded before it completes
        // stay in memory and are merged with the file contents afterwards.
        val applyLoad = Runnable { merge(read()) }
        if (loadOnWriter) writer.execute(applyLoad) else applyLoad.run()
    }

    private fun merge(old: List<LoggedError>) = synchronized(lock) {
        // In-memory entries are newer, so they go first; for example, 3 recorded during the load
        // plus 199 from disk gives 202, and take keeps the newest 200.
        if (!clearedBeforeLoad) _entries.value = (_entries.value + old).take(MAX_ENTRIES)
        loaded = true
    }

    /** Record an error. Safe to call from anywhere (including a crash handler on another thread). */
    fun record(kind: String, summary: String, throwable: Throwable? = null, detail: String? = null) {
        // Holds the scrubbed detail, then the scrubbed stack trace; if both are null it is an
        // empty string.
        val trace = buildString {
            detail?.let { append(scrub(it)).append('\n') }
            throwable?.let { append(scrub(stackTraceOf(it))) }
        }.trim()
        val entry = LoggedError(
            at = now(), kind = kind, summary = scrub(summary), detail = trace,
        )
        // A failure of platform logging is ignored so the entry is still stored.
        runCatching { Log.w("Scrollit", "${kind.uppercase()} — ${entry.summary}") }
        synchronized(lock) { _entries.value = (listOf(entry) + _entries.value).take(MAX_ENTRIES) }
        // The list is read when the task runs rather than when it is queued, and each write
        // replaces the whole file with the full list.
        writer.execute { write(synchronized(lock) { _entries.value }) }
    }

    /** Wipe the log (in memory and on disk). */
    fun clear() {
        synchronized(lock) {
            _entries.value = emptyList()
            if (!loaded) clearedBeforeLoad = true
        }
        // Deletion is queued behind earlier writes, so a pending write cannot recreate the file
        // after it is deleted.
        writer.execute { runCatching { file.delete() } }
    }

    /** Wait, up to [timeoutMs], until every task queued on the writer so far has run. */
    fun flush(timeoutMs: Long = 2_000) {
        val done = CountDownLatch(1)
        // The latch opens only once this task runs, which with the default single-thread executor
        // means every earlier task has finished; a timeout or an interrupt just returns.
        writer.execute { done.countDown() }
        runCatching { done.await(timeoutMs, TimeUnit.MILLISECONDS) }
    }

    /** Human-readable, paste-ready diagnostics blob: environment + every entry. */
    fun export(appVersion: String, state: String = ""): String = buildString {
        appendLine("Scrollit diagnostics")
        appendLine("app: $appVersion")
        appendLine("device: ${Build.MANUFACTURER} ${Build.MODEL}")
        appendLine("android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        if (state.isNotBlank()) {
            appendLine()
            appendLine("state now:")
            scrub(state).lineSequence().forEach { appendLine("  $it") }
        }
        // Reads a single snapshot, so the count and the entries listed always match.
        val current = _entries.value
        appendLine("entries: ${current.size}")
        appendLine()
        for (e in current) {
            appendLine("[${timestamp(e.at)}] ${e.kind.uppercase(Locale.US)} — ${e.summary}")
            if (e.detail.isNotBlank()) e.detail.lineSequence().forEach { appendLine("    $it") }
            appendLine()
        }
    }.trim()

    // ----- scrubbing -----

    /** Mask every known secret value plus anything shaped like an authorization token. */
    private fun scrub(text: String): String {
        var out = text
        for (secret in secrets) {
            // Exact registered values are replaced first; anything shorter than six characters is
            // skipped so common short strings are not masked.
            if (secret.length >= MIN_SECRET_LENGTH) out = out.replace(secret, REDACTED)
        }
        for (pattern in SECRET_SHAPES) {
            // Only capture group 1 is replaced inside each match, so "Bearer abcdefgh12" becomes
            // "Bearer ***redacted***" and the keyword stays.
            out = pattern.replace(out) { m -> m.value.replace(m.groupValues[1], REDACTED) }
        }
        return out
    }

    private fun stackTraceOf(t: Throwable): String {
        val sw = StringWriter()
        PrintWriter(sw).use { t.printStackTrace(it) }
        return sw.toString()
    }

    // ----- persistence -----

    private fun read(): List<LoggedError> = runCatching {
        // This return leaves read directly; a missing file yields an empty list, and malformed
        // JSON falls through to getOrDefault.
        if (!file.exists()) return emptyList()
        val arr = JSONArray(file.readText())
        buildList {
            for (i in 0 until arr.length()) {
                // Array elements that are not objects are skipped rather than failing the whole
                // read.
                val o = arr.optJSONObject(i) ?: continue
                add(
                    LoggedError(
                        at = o.optLong("at"), kind = o.optString("kind"),
                        summary = o.optString("summary"), detail = o.optString("detail"),
                    ),
                )
            }
        }
    }.getOrDefault(emptyList())

    private fun write(all: List<LoggedError>) {
        runCatching {
            val arr = JSONArray()
            for (e in all) {
                arr.put(JSONObject().put("at", e.at).put("kind", e.kind).put("summary", e.summary).put("detail", e.detail))
            }
            // Creates the diagnostics directory on first write; any I/O failure is swallowed by
            // runCatching.
            file.parentFile?.mkdirs()
            file.writeText(arr.toString())
        }
    }

    // A new formatter is built on each call, because SimpleDateFormat is not thread-safe; times
    // use the device's default time zone.
    private fun timestamp(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(millis))

    companion object {
        const val MAX_ENTRIES = 200
        const val REDACTED = "***redacted***"
        private const val MIN_SECRET_LENGTH = 6

        /** Live tokens whose exact value must be removed. Populated via [protect]. */
        private val secrets = CopyOnWriteArraySet<String>()

        // Each pattern captures the token value in group 1, with at least eight characters, which
        // scrub replaces with REDACTED.
        private val SECRET_SHAPES = listOf(
            Regex("(?i)bearer\\s+([A-Za-z0-9._~+/-]{8,})"),
            Regex("(?i)\"(?:access|refresh)_token\"\\s*:\\s*\"([^\"]{8,})"),
            Regex("(?i)\\b(?:client_id|refresh_token|code)=([A-Za-z0-9._~+/-]{8,})"),
            Regex("(?i)basic\\s+([A-Za-z0-9+/=]{8,})"),
        )

        // Volatile so that record and get on other threads see the instance that install set.
        @Volatile private var instance: ErrorLog? = null

        /** Create the process-wide log and install the uncaught-exception handler. */
        fun install(context: Context): ErrorLog {
            // loadOnWriter keeps the file read off the thread calling install.
            val log = ErrorLog(
                file = File(context.filesDir, "diagnostics/errors.json"),
                loadOnWriter = true,
            )
            instance = log
            installCrashHandler(log)
            return log
        }

        // Returns null until install has run.
        fun get(): ErrorLog? = instance

        /** Record to the global instance, if installed (no-op before [install]). */
        fun record(kind: String, summary: String, throwable: Throwable? = null, detail: String? = null) {
            instance?.record(kind, summary, throwable, detail)
        }

        /** Register a live token so its exact value is always scrubbed from recorded detail. */
        fun protect(secret: String?) {
            if (!secret.isNullOrBlank() && secret.length >= MIN_SECRET_LENGTH) secrets.add(secret)
        }

        private fun installCrashHandler(log: ErrorLog) {
            // The earlier handler is kept so that the usual crash handling still happens after
            // recording.
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                runCatching {
                    log.record(
                        kind = "crash",
                        summary = "${throwable.javaClass.simpleName}: ${throwable.message ?: "no message"}",
                        throwable = throwable,
                        detail = "thread: ${thread.name}",
                    )
                    // Waits up to two seconds so the crash entry reaches disk before the process
                    // dies.
                    log.flush()
                }
                // Called even when recording threw, because runCatching contains that failure.
                previous?.uncaughtException(thread, throwable)
            }
        }
    }
}
