/*
 * Drives a paging loop from a WebViewClient. Each finished page runs the asset script plus CALL,
 * and handle parses the result and adds names to the shared collected set. It then loads the next
 * page by the after cursor or finishes. finished stops later page loads from running it again;
 * onStatus gets text plus an in-progress flag, and onDone fires once.
 */
package io.selvifen.scrollit.ui

import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import org.json.JSONTokener

/** The offscreen scraper behind subreddit import: load, extract, step, repeat. */
internal class ImportClient(
    private val collected: LinkedHashSet<String>,
    private val onStatus: (String, Boolean) -> Unit,
    private val onDone: () -> Unit,
) : WebViewClient() {

    private var finished = false
    private var cached: String? = null

    override fun onPageFinished(view: WebView, url: String) {
        // After finishing, later page loads such as redirects are ignored, so onDone never fires
        // twice.
        if (finished) return
        view.evaluateJavascript(script(view) + CALL) { handle(view, it) }
    }

    private fun handle(view: WebView, result: String?) {
        // An unparseable result ends the loop silently with no status.
        val payload = parse(result) ?: return

        if (!payload.optBoolean("signedIn")) {
            // finished stays false here, so the next page to finish, such as one after signing in,
            // is read again.
            onStatus("Sign in to Reddit to read your subreddit list.", false)
            return
        }

        val subreddits = payload.optJSONArray("subreddits")
        val previous = collected.size
        if (subreddits != null) {
            for (i in 0 until subreddits.length()) {
                val name = subreddits.optString(i)
                if (name.isNotBlank()) collected.add(name)
            }
        }

        val after = payload.optString("after")
        // Paging goes on only with a cursor and new names; because collected is a set, a page of
        // repeats adds nothing and ends the loop.
        if (after.isNotBlank() && collected.size != previous) {
            onStatus("Reading your subreddits… ${collected.size} so far", true)
            view.loadUrl("https://old.reddit.com/subreddits/mine/subscriber?limit=100&after=$after")
        } else {
            finished = true
            onStatus("Found ${collected.size} subreddits.", false)
            onDone()
        }
    }

    /** evaluateJavascript hands back a JSON-encoded string, escapes and all. */
    private fun parse(result: String?): JSONObject? {
        // The result is a JSON string literal whose content is the object's text, so it is decoded
        // once to a String and then parsed; a non-string such as null gives null.
        val inner = runCatching { JSONTokener(result.orEmpty()).nextValue() }.getOrNull() as? String
            ?: return null
        return runCatching { JSONObject(inner) }.getOrNull()
    }

    /**
     * Read from assets once, then reused for every page.
     */
    private fun script(view: WebView): String = cached ?: view.context.assets
        .open("reddit-extract.js")
        .bufferedReader()
        .use { it.readText() }
        .also { cached = it }

    private companion object {
        const val CALL = "window.__scrollitExtract('subscriptions');"
    }
}
