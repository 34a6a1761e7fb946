package io.selvifen.scrollit.data

import java.util.Locale

/** Hosts whose requests the reader skips entirely. */
private val SKIPPED_HOSTS = setOf(
    "w3-reporting.reddit.com",
    "",
    "error-tracking.reddit.com",
    "",
    "v.redd.it", "packaged-media.redd.it", "preview.redd.it", "external-preview.redd.it",
    "i.redd.it", "styles.redditmedia.com", "b.thumbs.redditmedia.com",
    "",
)

/**
 * Paths skipped on the reader's own hosts, each with everything below it.
 */
private val SKIPPED_PATHS = listOf(
    "/svc/shreddit/events",
    "/svc/shreddit/perfMetrics",
    "/svc/shreddit/client-errors",
    "/svc/events/preload-head",
)

/**
 * Whether the reader should skip a request to [host] and [path] rather than load it.
 */
fun readerSkips(host: String?, path: String?): Boolean {
    val name = host?.lowercase(Locale.ROOT) ?: return false
    if (name in SKIPPED_HOSTS) return true
    if (name == "devvit.net" || name.endsWith(".devvit.net")) return true
    // On the reader's own hosts only the listed paths are skipped.
    return (name == "" || name == "reddit.com") && path != null &&
        SKIPPED_PATHS.any { path == it || path.startsWith("$it/") }
}
