/*
 * Turns the XML text of a Reddit feed into Post and Comment values, reading either RSS 2.0 item
 * elements or Atom entry elements. Both public entry points go through entriesOf, then map each
 * element with a post or comment builder that drops entries it cannot identify. The builders read
 * child elements through the text, linkOf and timeOf helpers and pass the description HTML through
 * regexes and htmlToMarkdown. Date formats are kept per thread, so both parsers can be called from
 * any thread.
 */
package io.selvifen.scrollit.data

import java.io.ByteArrayInputStream
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Parses Reddit's feeds — both Atom (`<entry>`) and RSS 2.0 (`<item>`) — into [Post]s and
 * [Comment]s.
 */
object RssFeed {

    /**
     * Tried in this order by timeOf: the RSS pubDate form first, then ISO forms with an offset, a
     * literal Z, and milliseconds. An input with fractional seconds fails the earlier ISO forms at
     * the dot and reaches the last one.
     */
    private val DATE_FORMATS = listOf(
        "EEE, dd MMM yyyy HH:mm:ss Z",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
    )

    // Per-thread, since SimpleDateFormat holds mutable state and is not thread-safe.
    private val formats = ThreadLocal.withInitial {
        // Every format reads in UTC. Zone text in the input (Z or XXX) still takes precedence over
        // this zone.
        DATE_FORMATS.map { SimpleDateFormat(it, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") } }
    }

    /**
     * Entries with no link or no post id in the link are skipped, so the result can be shorter
     * than the feed.
     */
    fun parsePosts(xml: String): List<Post> =
        entriesOf(xml).mapNotNull { it.postFrom() }

    /**
     * An entry whose comment id equals the post id is named t3_ and removed here, so only t1_
     * comments are returned.
     */
    fun parseComments(xml: String, postId: String): List<Comment> =
        entriesOf(xml).mapNotNull { it.commentFrom(postId) }.filter { it.name != "t3_$postId" }

    /**
     * Malformed XML yields an empty list instead of an exception.
     */
    private fun entriesOf(rss: String): List<Element> {
        val doc = runCatching {
            val factory = DocumentBuilderFactory.newInstance()
            // With namespaces off, prefixed names such as media:thumbnail are matched literally by
            // getElementsByTagName.
            factory.isNamespaceAware = false
            // Refuse DTDs (and with them external entities) where the parser supports it.
            runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            // The string is encoded to UTF-8 bytes so that the parser reads the text it was given.
            factory.newDocumentBuilder().parse(ByteArrayInputStream(rss.toByteArray(Charsets.UTF_8)))
        }.getOrNull() ?: return emptyList()
        // RSS item elements are preferred. Entry is searched only when no item exists, so a
        // document never yields both.
        val items = doc.getElementsByTagName("item").let { if (it.length > 0) it else doc.getElementsByTagName("entry") }
        // Items that are not Elements are dropped.
        return (0 until items.length).mapNotNull { items.item(it) as? Element }
    }

    /**
     * Builds a post from the link, for example ".../r/pics/comments/abc123/title/" gives the id
     * abc123. Score is always 0 and spoiler always false, because these values are not read from
     * the feed.
     */
    private fun Element.postFrom(): Post? {
        val permalink = linkOf() ?: return null
        // Without a /comments/<id> segment the entry is not treated as a post.
        val postId = POST_ID.find(permalink)?.groupValues?.get(1) ?: return null
        val description = text("description", "content", "summary")

        // This falls back to the permalink, and mediaOf treats that case as having no media.
        val external = outboundLink(description, permalink)
        val thumbnail = thumbnailOf()

        val selfPlain =
            // Self-text from the feed's markdown block, with embeds shown as links.
            RedditParser.embedsAsLinks(selfTextOf(description))

        // The thumbnail is passed so classifyUrl can use it alongside the outbound link.
        val media = mediaOf(external, permalink, thumbnail)

        return Post(
            name = "t3_$postId",
            id = postId,
            title = text("title").ifBlank { "(untitled)" },
            author = authorOf(description),
            subreddit = subredditOf(permalink),
            score = 0,
            numComments = COMMENT_COUNT.find(description)?.groupValues?.get(1)?.toIntOrNull() ?: 0,
            createdUtc = timeOf(),
            permalink = permalinkOf(permalink),
            url = external,
            domain = domainOf(external),
            over18 = description.contains("nsfw", ignoreCase = true) &&
                description.contains("<span class=\"nsfw\"", ignoreCase = true),
            spoiler = false,
            selftext = selfPlain,
            flair = null,
            media = media,
            thumbnail = thumbnail,
        )
    }

    /**
     * Builds a flat comment with depth 0 and no replies. The body is the markdown block split into
     * text and inline images.
     */
    private fun Element.commentFrom(postId: String): Comment? {
        val permalink = linkOf() ?: return null
        val description = text("description", "content", "summary")
        val (chatText, chatImages) = RedditParser.splitInlineImages(selfTextOf(description))
        // The empty check runs before the id match, so an entry with neither text nor images
        // returns null even if its link is valid.
        if (chatText.isBlank() && chatImages.isEmpty()) return null
        // The comment id is the path segment after the slug, for example
        // ".../comments/abc123/title/def456/" gives def456. A link that ends at the slug yields
        // null.
        val commentId = COMMENT_ID.find(permalink)?.groupValues?.get(1) ?: return null
        val id = if (commentId == postId) "t3_$postId" else "t1_$commentId"
        val created = timeOf()
        val author = authorOf(text("description", "content", "summary"))
        return Comment(
            name = id,
            author = author,
            body = chatText,
            score = 0,
            scoreHidden = true,
            createdUtc = created,
            depth = 0,
            isSubmitter = false,
            stickied = false,
            flair = null,
            media = chatImages,
        )
    }

    /**
     * Returns the trimmed text of the first non-empty direct child among the tags, tried in the
     * order given, or "" when none matches.
     */
    private fun Element.text(vararg tags: String): String {
        for (tag in tags) {
            val nodes = getElementsByTagName(tag)
            for (i in 0 until nodes.length) {
                val node = nodes.item(i)
                // getElementsByTagName searches all descendants. This check keeps nested elements,
                // such as a title inside another child, from being read.
                if (node.parentNode !== this) continue
                val value = node.textContent?.trim().orEmpty()
                if (value.isNotEmpty()) return value
            }
        }
        return ""
    }

    /**
     * Atom links carry the address in href, and RSS links carry it as text. Guid is the last
     * fallback.
     */
    private fun Element.linkOf(): String? {
        val nodes = getElementsByTagName("link")
        for (i in 0 until nodes.length) {
            val node = nodes.item(i) as? Element ?: continue
            if (node.parentNode !== this) continue
            val href = node.getAttribute("href")
            if (href.isNotBlank()) return href
            val value = node.textContent?.trim().orEmpty()
            if (value.isNotBlank()) return value
        }
        return text("guid").ifBlank { null }
    }

    /**
     * This scans every descendant named name, including nested Atom author/name, and strips a /u/
     * or u/ prefix. Without one, the first /u/ or /user/ path in the description is used.
     */
    private fun Element.authorOf(description: String): String {
        val names = getElementsByTagName("name")
        for (i in 0 until names.length) {
            val value = names.item(i).textContent?.trim().orEmpty()
            if (value.isNotEmpty()) return value.removePrefix("/u/").removePrefix("u/")
        }
        USER_LINK.find(description)?.let { return it.groupValues[1] }
        return "unknown"
    }

    /**
     * An Atom category term is used first, then category text, then the /r/<name> segment of the
     * permalink. The result is "" if none is found.
     */
    private fun Element.subredditOf(permalink: String): String {
        val categories = getElementsByTagName("category")
        for (i in 0 until categories.length) {
            val node = categories.item(i) as? Element ?: continue
            val term = node.getAttribute("term")
            if (term.isNotBlank()) return term
            val value = node.textContent?.trim().orEmpty()
            if (value.isNotBlank()) return value
        }
        return SUBREDDIT.find(permalink)?.groupValues?.get(1).orEmpty()
    }

    /**
     * Returns epoch seconds, not milliseconds. Both a missing date and a date no format accepts
     * give 0.
     */
    private fun Element.timeOf(): Long {
        val raw = text("pubDate", "published", "updated")
        if (raw.isBlank()) return 0L
        // formats.get() returns the calling thread's own list, so the parse below never shares a
        // SimpleDateFormat between threads.
        for (format in formats.get().orEmpty()) {
            val parsed = runCatching { format.parse(raw) }.getOrNull()
            if (parsed != null) return parsed.time / 1000
        }
        return 0L
    }

    /**
     * Reddit's own artwork thumbnails are skipped so that only content images count. The result is
     * null when none remains.
     */
    private fun Element.thumbnailOf(): String? {
        val nodes = getElementsByTagName("media:thumbnail")
        for (i in 0 until nodes.length) {
            val url = (nodes.item(i) as? Element)?.getAttribute("url").orEmpty()
            if (url.isNotBlank() && !RedditParser.isRedditArtwork(url)) return url
        }
        return null
    }

    private fun outboundLink(description: String, permalink: String): String {
        // First non-Reddit http link in the description; otherwise the permalink.
        return HREF.findAll(description)
            .map { it.groupValues[1] }
            .firstOrNull { it.startsWith("http") && !it.contains("reddit.com") }
            ?: permalink
    }

    /**
     * The self-text between the description's SC_OFF / SC_ON markers, as markdown.
     */
    private fun selfTextOf(description: String): String =
        MD_BLOCK.find(description)?.groupValues?.get(1)?.let { htmlToMarkdown(it) }.orEmpty()

    // The path of the link, or the link itself when it has no usable path.
    private fun permalinkOf(link: String): String =
        runCatching { URI(link).path }.getOrNull()?.ifBlank { link } ?: link

    private fun domainOf(url: String): String =
        runCatching { URI(url).host }.getOrNull().orEmpty().removePrefix("www.")

    /**
     * Only a link that differs from the permalink is classified. A self post falls back to the
     * permalink and so gets null.
     */
    private fun mediaOf(outbound: String, permalink: String, thumbnail: String?): Media? =
        if (outbound.isNotBlank() && outbound != permalink) RedditParser.classifyUrl(outbound, thumbnail) else null

    /**
     * Converts Reddit's HTML fragments to the markdown-ish text the renderer understands.
     */
    internal fun htmlToMarkdown(html: String): String {
        // The order matters. Anchor-wrapped images are matched before bare images, and both before
        // anchors, so that an image inside a link becomes one image and not a link around an
        // image.
        var s = html
        s = s.replace(LINKED_IMAGE) { m ->
            "![image](${m.groupValues[2]})"
        }
        // Each bare img becomes a markdown image using its src.
        s = s.replace(IMAGE) { m ->
            "![image](${m.groupValues[1]})"
        }
        // After the image passes, an anchor that held only an image now holds markdown, which
        // anchorToMarkdown keeps unchanged.
        s = s.replace(ANCHOR) { m ->
            anchorToMarkdown(m.groupValues[1], m.groupValues[2])
        }
        // Back-references require the closing tag to match, so b pairs only with /b and strong
        // only with /strong.
        s = s.replace(BOLD) { "**${it.groupValues[2]}**" }
        s = s.replace(ITALIC) { "*${it.groupValues[2]}*" }
        s = s.replace(CODE) { "`${it.groupValues[1]}`" }
        // Each paragraph of a quote gets its own marker, since the renderer reads quotes by line.
        s = s.replace(BLOCKQUOTE) { m ->
            m.groupValues[1].replace(PARAGRAPH_END, "\n").lines().filter { it.replace(TAG, "").isNotBlank() }
                .joinToString("\n", "\n", "\n") { "> ${it.trim()}" }
        }
        s = s.replace(LIST_ITEM, "\n- ")
        s = s.replace(PARAGRAPH_END, "\n")
        // Every remaining tag is stripped after the conversions, so only tags with no markdown
        // form are lost.
        s = s.replace(TAG, "")
        // Unescaping after tag removal keeps escaped markup such as &lt;b&gt; as literal text
        // instead of stripping it.
        s = s.unescape()
        // Each line is trimmed, so indentation left by the HTML does not survive.
        s = s.lines().joinToString("\n") { it.trim() }
        // Runs of three or more newlines become one blank line. For example, four newlines
        // collapse to two.
        s = s.replace(BLANK_RUN, "\n\n")
        return s.trim()
    }

    // Turns an anchor into a markdown link. A label that is already an inline image is kept
    // as is; an empty label falls back to the address itself.
    private fun anchorToMarkdown(href: String, inner: String): String {
        // The label is the anchor's inner content, with each remaining tag replaced by a space and
        // the whitespace collapsed.
        val label = inner.replace(TAG, " ").replace(WHITESPACE, " ").trim()
        // A label that is exactly one markdown image is returned without the link around it.
        if (INLINE_EMBED_ONLY.matches(label)) return label
        // The address was the link; keep it visible.
        if (label.isEmpty()) return if (isImageAddress(href)) "![image]($href)" else "[$href]($href)"

        // Paragraph and line breaks in the label collapse to spaces.
        val text = inner.replace(LINE_BREAK, " ").replace(WHITESPACE, " ").trim()
        // The href is inserted as written, with no escaping of brackets in the text.
        return "[$text]($href)"
    }

    // The query and fragment are stripped before checking the extension.
    private fun isImageAddress(url: String): Boolean {
        val path = url.substringBefore('?').substringBefore('#').lowercase(Locale.ROOT)
        return IMAGE_SUFFIXES.any { path.endsWith(it) }
    }

    /**
     * &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
     */
    private fun String.unescape(): String = this
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&apos;", "'")
        .replace("&nbsp;", " ")
        .replace("&amp;", "&")


    private val BOLD = Regex("<(strong|b)>(.*?)</\\1>", RegexOption.DOT_MATCHES_ALL)
    private val ITALIC = Regex("<(em|i)>(.*?)</\\1>", RegexOption.DOT_MATCHES_ALL)
    private val CODE = Regex("<code>(.*?)</code>", RegexOption.DOT_MATCHES_ALL)
    private val BLOCKQUOTE = Regex("<blockquote>(.*?)</blockquote>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val LIST_ITEM = Regex("<li[^>]*>", RegexOption.IGNORE_CASE)
    private val PARAGRAPH_END = Regex("</p>|<br\\s*/?>", RegexOption.IGNORE_CASE)
    private val BLANK_RUN = Regex("\n{3,}")
    /**
     * The href group stops at the first quote, and the lazy body ends at the first closing /a tag.
     */
    private val ANCHOR = Regex("<a[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", RegexOption.DOT_MATCHES_ALL)
    private val TAG = Regex("<[^>]+>")
    /**
     * HREF is unanchored and matches any href attribute in the description, inside or outside the
     * self-text block.
     */
    private val HREF = Regex("href=\"([^\"]+)")

    private val WHITESPACE = Regex("\\s+")
    private val LINE_BREAK = Regex("</?p[^>]*>|<br\\s*/?>|\\n", RegexOption.IGNORE_CASE)
    private val INLINE_EMBED_ONLY = Regex("!\\[image]\\([^)\\s]+\\)")
    private val IMAGE_SUFFIXES = listOf(".jpg", ".jpeg", ".png", ".webp", ".gif")

    // Anchor-wrapped image, rendered as the image it wraps.
    private val LINKED_IMAGE =
        Regex("<a[^>]*href=\"([^\"]*)\"[^>]*>\\s*<img[^>]*src=\"([^\"]*)\"[^>]*/?>\\s*</a>", RegexOption.IGNORE_CASE)
    private val IMAGE = Regex("<img[^>]*src=\"([^\"]*)\"[^>]*/?>", RegexOption.IGNORE_CASE)

    /**
     * Matching ignores case, so the captured id is returned in the case used by the link.
     */
    private val POST_ID = Regex("/comments/([a-z0-9]+)", RegexOption.IGNORE_CASE)
    private val COMMENT_ID = Regex("/comments/[a-z0-9]+/[^/]*/([a-z0-9]+)", RegexOption.IGNORE_CASE)
    private val SUBREDDIT = Regex("/r/([A-Za-z0-9_]+)")
    private val USER_LINK = Regex("/u(?:ser)?/([A-Za-z0-9_\\-]+)")
    /**
     * For example, "[12 comments]" gives 12. The s? also accepts "[1 comment]".
     */
    private val COMMENT_COUNT = Regex("\\[(\\d+)\\s+comments?]", RegexOption.IGNORE_CASE)
    /**
     * The captured text lies between the SC_OFF and SC_ON comment markers. The lazy match stops at
     * the first SC_ON.
     */
    private val MD_BLOCK = Regex("SC_OFF\\s*-->(.*?)<!--\\s*SC_ON", RegexOption.DOT_MATCHES_ALL)
}
