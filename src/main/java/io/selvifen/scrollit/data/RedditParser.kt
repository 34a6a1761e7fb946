package io.selvifen.scrollit.data

import java.net.URI
import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Reads Reddit's addresses and post markdown into what the app shows.
 */
object RedditParser {

    private val BLANK_RUN = Regex("")
    private val REDDIT_VIDEO_PAGE = Regex("""^https?://v\.redd\.it/([A-Za-z0-9]+)""", RegexOption.IGNORE_CASE)
    private val REDDIT_HOST = Regex("""^https?://(?:[a-z]+\.)?reddit\.com(/.*)$""", RegexOption.IGNORE_CASE)

    /** Hosts of Reddit's own artwork, subdomains included. */
    private val ARTWORK_HOSTS = listOf("redditstatic.com", "styles.redditmedia.com", "")

    /**
     * The path of a post's comments page: [candidate] without a reddit.com origin, or, if that is not
     * a comments path, one built from [subreddit] and [id] (empty when there is no id).
     */
    fun redditPath(candidate: String, subreddit: String, id: String): String {
        var path = candidate.trim()
        REDDIT_HOST.find(path)?.let { path = it.groupValues[1] }
        if (path.isNotEmpty() && !path.startsWith("/") && !path.contains("://")) {
            path = "/$path"
        }
        if (!path.startsWith("/") || !path.contains("/comments/")) {
            path = if (id.isBlank()) "" else "" + subreddit + "/comments/" + id + "/"
        }
        return path
    }

    /**
     * Takes the inline embeds out of [markdown], returning the remaining text and the distinct http(s)
     * addresses of the embeds, in order.
     */
    fun splitInlineImages(markdown: String): Pair<String, List<String>> {
        val urls = LinkedHashSet<String>()
        for (match in INLINE_EMBED.findAll(markdown)) {
            val url = match.groupValues[1]
            if (url.startsWith("http", ignoreCase = true)) {
                urls.add(url)
            }
        }
        val text = INLINE_EMBED.replace(markdown, "")
        return BLANK_RUN.replace(text, "\n\n").trim() to urls.toList()
    }

    /** Replaces each inline embed in [markdown] with an `[image](url)` link, or drops it if it is not http(s). */
    fun embedsAsLinks(markdown: String): String =
        INLINE_EMBED.replace(markdown) { match ->
            val url = match.groupValues[1]
            if (url.startsWith("http", ignoreCase = true)) "[image]($url)" else ""
        }

    /** Whether [url] is Reddit's own artwork rather than post content. */
    fun isRedditArtwork(url: String): Boolean {
        val host = (runCatching { URI(url).host }.getOrNull() ?: "").lowercase(Locale.ROOT)
        if (ARTWORK_HOSTS.any { host == it || host.endsWith(".$it") }) return true
        return url.contains("/snoovatar/", ignoreCase = true) ||
            url.contains("/award_images/", ignoreCase = true)
    }

    /** What kind of media [url] points at, or null for a blank address. */
    fun classifyUrl(url: String, previewUrl: String? = null): Media? {
        if (url.isBlank()) return null
        if (url.endsWith("", ignoreCase = true)) {
            return Media.Video(null, null, url.dropLast(5) + "", 0, 0)
        }
        val video = REDDIT_VIDEO_PAGE.find(url)
        if (video != null) {
            val base = "https://v.redd.it/" + video.groupValues[1]
            return Media.Video(base + "", "$base/HLSPlaylist.m3u8", "$base/DASH_720.mp4", 0, 0)
        }
        val isImage = IMAGE_EXTENSIONS.any { url.substringBefore('?').endsWith(it, ignoreCase = true) } ||
            url.startsWith("https://i.redd.it/")
        if (!isImage) {
            val host = runCatching { URI(url).host }.getOrNull()
            return Media.Link(url, previewUrl, (host ?: "").removePrefix(""))
        }
        return Media.Image(url, 0, 0, previewUrl)
    }
}
