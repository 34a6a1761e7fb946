/*
 * Reads one thread page from a WebView in stages. It loads the URL, takes a first read from early
 * or, when that gives null, from afterFinish, and stops there if that read is not ok. If the count
 * falls short of target, a fuller read may go to onPartial. A loop then scrolls, runs the expand
 * script and waits for the count to grow. The final readLarge result is returned with the load's
 * status added as httpStatus.
 */
package io.selvifen.scrollit.data

import android.webkit.WebView

import org.json.JSONObject

/**
 * Get one page of a thread out of Reddit, one step at a time: open the page, glance at its
 * size, read it the moment it is usable, and only scroll or click if the first read came up
 * short of [target].
 *
 * [onPartial] is handed a short first read while the rest of the page is still being
 * fetched. The returned JSON carries the page's HTTP status as "httpStatus".
 */
internal suspend fun WebExtractor.readThreadPage(
    view: WebView,
    url: String,
    target: Int,
    expect: String?,
    onPartial: (suspend (JSONObject) -> Unit)?,
): JSONObject {
    val loading = load(view, url)
    size(view)

    // First read, as soon as the page is usable; otherwise once it has finished loading.
    val early = early(view, loading, "comments", target, expect)
        ?: afterFinish(view, loading, "count", "comments", expect)
    val status = loading.status
    // A failed first read is returned with its status attached, so no scrolling or expanding is
    // tried.
    if (!early.optBoolean("ok")) return early.put("httpStatus", status)

    var count = early.optInt("count")

    // When the first read came up short of the target, show what arrived while the rest lands.
    if (onPartial != null && count in 1 until target) {
        val partial = readLarge(view, "comments").json
        // An empty page url is accepted, as is a null expect. Otherwise the page url must contain
        // expect as a substring.
        val partialPage = partial.optJSONObject("page")?.optString("url").orEmpty()
        // Only hand over a read that belongs to the expected page.
        if (partial.optBoolean("ok") && (expect == null || partialPage.isEmpty() ||
                partialPage.contains(expect))
        ) onPartial(partial)
    }

    // Scroll and expand until the target is reached, two rounds in a row bring nothing new,
    // or there is no button left to click.
    var dry = 0
    // dry counts rounds in a row without growth. Two stalled rounds where clicks still happened
    // end the loop.
    while (count < target && dry < 2) {
        view.evaluateJavascript(
            "window.scrollTo(0, document.body.scrollHeight);", null,
        )
        // This is -1 when the script reports no clicked value, so only an explicit 0 ends the loop
        // at once.
        val clicked = runScript(view, "expand").optInt("clicked", -1)
        val now = awaitGrowth(view, count, "comments")
        if (now > count) {
            dry = 0
            count = now
        } else if (clicked == 0) {
            break
        } else {
            dry++
        }
    }

    val json = readLarge(view, "comments").json
    return json.put("httpStatus", status)
}
