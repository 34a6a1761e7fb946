/*
 * Builds a ReaderArticle from reader JSON text through one companion factory that checks the parse
 * and the ok flag before reading fields.
 */
package io.selvifen.scrollit.ui

import org.json.JSONObject

/** Article fields parsed from the reader's JSON result. */
data class ReaderArticle(
    val title: String,
    val byline: String,
    val site: String,
    val html: String,
    val words: Int,
) {
    companion object {
        /** Parse the reader JSON result, or null on a malformed/absent payload or when "ok" is false. */
        fun parse(json: String?): ReaderArticle? {
            val o = runCatching {
                JSONObject(json ?: return null)
            }.getOrNull() ?: return null
            // A missing "ok" key reads as false, so only an explicit true goes on.
            if (!o.optBoolean("ok")) return null
            // Absent fields fall back to an empty string or 0, so a sparse payload still yields an
            // article.
            return ReaderArticle(
                title = o.optString("title"),
                byline = o.optString("byline"),
                site = o.optString("site"),
                html = o.optString("html"),
                words = o.optInt("words"),
            )
        }
    }
}
