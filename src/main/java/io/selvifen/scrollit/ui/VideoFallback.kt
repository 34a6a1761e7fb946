/*
 * Walks sources in order. Each failure records the format label with its reason for summary, then
 * advances index until past the end.
 */
package io.selvifen.scrollit.ui

/** Ordered playback sources with fallback; each failure walks to the
 *  next. */
class VideoFallback(private val sources: List<VideoSource>) {
    private var index = 0
    private val tried = mutableListOf<String>()

    val current: VideoSource? get() = sources.getOrNull(index)
    val exhausted: Boolean get() = index >= sources.size

    /** Record a failure and advance. Returns the next source, or null. */
    fun fail(reason: String): VideoSource? {
        // Once exhausted, fail records nothing and returns null.
        val source = current ?: return null
        tried.add("${source.format.label} ($reason)")
        index++
        return current
    }

    /** Start over from the first source. */
    fun restart(): VideoSource? { index = 0; tried.clear(); return current }

    /**
     * For example, "Tried DASH (timeout), mp4 (error)".
     */
    val summary: String get() = "Tried ${tried.joinToString(", ")}"
}
