/*
 * Turns page-reading results and HTTP statuses into RedditException refusals and messages.
 * refusalFor maps status codes, and wallFailure maps the JSON wall field using explainFailure's
 * detailed text. scriptFailure logs each distinct error text once, through a process-wide
 * synchronized set. The URL tests decide which loads count as a screen's own.
 */
package io.selvifen.scrollit.data

import java.util.Collections

import org.json.JSONObject

/** The "wall" value the page script reports for an over-18 gate. */
const val WALL_OVER18 = "over18"

/** Script errors already logged, so each distinct one is recorded only once. */
private val reportedScriptErrors: MutableSet<String> =
    Collections.synchronizedSet(HashSet())

/** Whether [url] is a blank placeholder page rather than a real load. */
fun isBlankPage(url: String): Boolean = url.startsWith("about:")

/** Whether [url] is Reddit's check that the page is being rendered by a browser. */
fun isBrowserCheck(url: String): Boolean = url.contains("js_challenge=")

/** The message for a load that ran out of time. */
fun tooLongMessage(started: Boolean, challenged: Boolean): String = when {
    !started -> "Reddit's page never started loading."
    challenged -> "Reddit checked this phone was a browser, and the page did not finish " +
            "after the check."
    else -> "Reddit took too long to load."
}

/**
 * Whether [at] is one of this screen's own loads: one of [mine], or the [current] one
 * as long as it is not being left.
 */
fun isThisLoad(at: String?, mine: Set<String>, current: String?, leaving: Set<String>): Boolean =
    at != null && !isBlankPage(at) && (at in mine || (at == current && at !in leaving))

/** The refusal for an HTTP error status, or null when the status is not an error. */
fun refusalFor(status: Int): RedditException? = when {
    // Any status below 400, including 0, yields no refusal. Codes such as 401 or 600 fall to the
    // generic message.
    status < 400 -> null
    status == 429 -> RedditException("Reddit is rate limiting this device. Give it a minute.",
        rateLimited = true)
    status == 403 -> RedditException("Reddit refused the page (403).")
    status == 404 -> RedditException("There is no such page on Reddit.")
    status in 500..599 -> RedditException("Reddit is having trouble ($status).")
    else -> RedditException("Reddit answered $status.")
}

/**
 * Banned and private give a plain refusal, over18 sets nsfw and rate-limit sets rateLimited. Any
 * other value, including a missing field, gives null.
 */
fun wallFailure(result: JSONObject): RedditException? = when (result.optString("wall")) {
    "banned", "private" -> RedditException(explainFailure(result))
    "over18" -> RedditException(explainFailure(result), nsfw = true)
    "rate-limit" -> RedditException(explainFailure(result), rateLimited = true)
    else -> null
}

/**
 * The refusal for a page-reading script that failed, logging each distinct failure the
 * first time it is seen.
 */
fun scriptFailure(result: JSONObject, url: String): RedditException? {
    if (!result.optBoolean("scriptError")) return null
    // A blank error text becomes unknown, so all such failures share one log entry.
    val detail = result.optString("error").ifBlank { "unknown" }
    // add returns false for text already seen, so repeats skip the log but still return the
    // refusal.
    if (reportedScriptErrors.add(detail)) {
        ErrorLog.record(
            "browser", "The page-reading script failed: $detail", null,
            "url: $url\n${result.optString("stack")}",
        )
    }
    return RedditException("Scrollit could not read this page (a bug on our side, logged).")
}

/**
 * Without a page object, only the error text is returned. Otherwise it is followed by a bracketed
 * layout, url, title and optional page text: error Gone with new markup gives Gone [new-reddit
 * markup | url: ... | title: ...].
 */
fun explainFailure(result: JSONObject): String {
    val error = result.optString("error", "Could not read the page.")
    val page = result.optJSONObject("page") ?: return error
    val layout = when {
        // newMarkup wins when both flags are set.
        page.optBoolean("newMarkup") -> "new-reddit markup"
        page.optBoolean("oldMarkup") -> "old-reddit markup"
        else -> "neither layout"
    }
    return buildString {
        append(error)
        append(" [").append(layout)
        append(" | url: ").append(page.optString("url"))
        append(" | title: ").append(page.optString("title"))
        // The page said part is left out when the text is blank.
        page.optString("text").ifBlank { null }?.let { append(" | page said: ").append(it) }
        append(']')
    }
}
