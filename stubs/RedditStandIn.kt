/*
 * A stand-in for Reddit, for the tests and the start command: a small HTTP server on 127.0.0.1
 * that answers the requests RssClient forms (a listing of a subreddit, the front page, popular,
 * all or a "+"-joined set, by sort and time range, paged by after and limit; the comments of a
 * post) with the Atom feeds that RssFeed reads, and serves the pictures those feeds point at as
 * plain one-colour PNGs. Every answer is computed from the subreddits, posts and comments of a
 * JSON file read at start (reddit-sample.json beside this file is a small sample).
 */
package io.selvifen.scrollit.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/** Reddit played from [data] on [port] (0: a free one), started at once; [base] is its address. */
class RedditStandIn(data: File = File(SAMPLE), port: Int = 0) {

    class Comment(val id: String, val author: String, val body: String)

    class Post(
        val id: String, val subreddit: String, val title: String, val author: String, val text: String,
        val score: Int, val created: Long, val nsfw: Boolean, val colour: String?, val link: String?,
        /** Depth first: each reply follows its parent, as the flat comment feed has them. */
        val comments: List<Comment>,
    )

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The address to give the app as its Reddit base, e.g. "http://127.0.0.1:41234". */
    val base = "http://127.0.0.1:${server.address.port}"

    // Ages in the data ("hoursAgo") count back from the start, so time ranges keep their meaning.
    private val started = Instant.now().epochSecond

    /** Posts by lowercase subreddit name, in the order of the file. */
    private val subreddits: Map<String, List<Post>> =
        JSONObject(data.readText()).getJSONArray("subreddits").objects().associate { s ->
            val name = s.getString("name")
            name.lowercase() to s.getJSONArray("posts").objects().map { post(name, it) }
        }

    init {
        server.createContext("/") { exchange ->
            try {
                answer(exchange)
            } catch (e: Exception) {
                send(exchange, 500, "text/plain", e.toString().toByteArray())
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun post(subreddit: String, p: JSONObject) = Post(
        p.getString("id"), subreddit, p.getString("title"), p.getString("author"), p.optString("text"),
        p.optInt("score"), started - p.optLong("hoursAgo") * 3600, p.optBoolean("nsfw"),
        p.optString("picture").ifEmpty { null }, p.optString("link").ifEmpty { null },
        comments(p.optJSONArray("comments")),
    )

    private fun comments(array: JSONArray?): List<Comment> = array?.objects().orEmpty().flatMap {
        listOf(Comment(it.getString("id"), it.getString("author"), it.getString("body"))) +
            comments(it.optJSONArray("replies"))
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    private fun answer(exchange: HttpExchange) {
        // The decoded path: RssClient may send "sub/sort" as one escaped segment.
        val segments = exchange.requestURI.path.split('/').filter { it.isNotEmpty() }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        when {
            segments.size == 2 && segments[0] == PICTURES && segments[1].endsWith(".png") ->
                picture(exchange, segments[1], query["w"])
            "comments" in segments -> thread(exchange, segments.getOrElse(segments.indexOf("comments") + 1) { "" })
            else -> listing(exchange, if (segments.firstOrNull() == "r") segments.drop(1) else segments, query)
        }
    }

    /** One page of posts: "[names/]sort", names "+"-joined, none (or popular, all) for every post. */
    private fun listing(exchange: HttpExchange, path: List<String>, query: Map<String, String>) {
        val sort = path.lastOrNull()?.takeIf { it in SORTS }
        val named = path.dropLast(if (sort == null) 0 else 1)
        val names = named.firstOrNull()?.lowercase()?.split('+')?.filter { it !in SITE_WIDE }.orEmpty()
        val unknown = names.firstOrNull { it !in subreddits }
        if (named.size > 1 || unknown != null) return notFound(exchange, "no subreddit r/$unknown")
        val posts = if (names.isEmpty()) subreddits.values.flatten() else names.flatMap { subreddits.getValue(it) }
        val now = Instant.now().epochSecond
        // The time range is the value among the parameters that names one.
        val window = RANGES[query.values.firstOrNull { it in RANGES } ?: "day"]!!
        val sorted = when (sort) {
            "new" -> posts.sortedByDescending { it.created }
            "top" -> posts.filter { now - it.created <= window }.sortedByDescending { it.score }
            "controversial" -> posts.filter { now - it.created <= window }.sortedBy { it.score }
            else -> posts.sortedByDescending { it.score / Math.pow((now - it.created) / 3600.0 + 2, 1.5) }
        }
        val after = query["after"]
        val start = if (after == null) 0 else sorted.indexOfFirst { "t3_${it.id}" == after } + 1
        if (start == 0 && after != null) return notFound(exchange, "no post $after in this listing")
        val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 25
        val title = if (names.isEmpty()) named.firstOrNull() ?: "front page" else names.joinToString("+")
        send(exchange, 200, ATOM, feed(title, sorted.drop(start).take(limit).map { entry(it) }))
    }

    /** A post's comment feed: the post, then its comments. */
    private fun thread(exchange: HttpExchange, id: String) {
        val post = subreddits.values.flatten().firstOrNull { it.id == id }
            ?: return notFound(exchange, "no post $id")
        val link = base + permalink(post)
        send(exchange, 200, ATOM, feed(post.title, listOf(entry(post)) + post.comments.map { c ->
            "<entry><author><name>/u/${esc(c.author)}</name></author>${category(post)}" +
                "<content type=\"html\">${esc(markdownBlock(c.body))}</content><id>t1_${c.id}</id>" +
                "<link href=\"${esc("$link${c.id}/")}\"/><updated>${iso(post.created)}</updated>" +
                "<title>/u/${esc(c.author)} on ${esc(post.title)}</title></entry>"
        }))
    }

    /** A one-colour PNG, 4:3, [width] wide (640 by default), for a post that has a picture. */
    private fun picture(exchange: HttpExchange, file: String, width: String?) {
        val colour = subreddits.values.flatten().firstOrNull { "${it.id}.png" == file }?.colour
            ?: return notFound(exchange, "no picture $file")
        val w = width?.toIntOrNull()?.coerceIn(1, 2000) ?: 640
        val h = w * 3 / 4
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, w, h, IntArray(w * h) { colour.removePrefix("#").toInt(16) }, 0, w)
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        send(exchange, 200, "image/png", png)
    }

    private fun entry(p: Post): String {
        val picture = p.colour?.let { "$base/$PICTURES/${p.id}.png" }
        val outbound = p.link ?: picture
        // The feed's description: self text between the SC markers, then the submission line.
        val html = buildString {
            if (p.text.isNotBlank()) append(markdownBlock(p.text))
            append(" submitted by /u/${esc(p.author)} <br/>")
            if (outbound != null) append(" <span><a href=\"${esc(outbound)}\">[link]</a></span>")
            append(" <span>[${p.comments.size} comments]</span>")
            if (p.nsfw) append(" <span class=\"nsfw\">nsfw</span>")
        }
        return "<entry><author><name>/u/${esc(p.author)}</name></author>${category(p)}" +
            "<content type=\"html\">${esc(html)}</content><id>t3_${p.id}</id>" +
            (picture?.let { "<media:thumbnail url=\"${esc("$it?w=140")}\"/>" } ?: "") +
            "<link href=\"${esc(base + permalink(p))}\"/><published>${iso(p.created)}</published>" +
            "<title>${esc(p.title)}</title></entry>"
    }

    private fun feed(title: String, entries: List<String>) =
        ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\" " +
            "xmlns:media=\"http://search.yahoo.com/mrss/\"><title>${esc(title)}</title>" +
            "<updated>${iso(Instant.now().epochSecond)}</updated>${entries.joinToString("")}</feed>")
            .toByteArray()

    private fun category(p: Post) = "<category term=\"${esc(p.subreddit)}\" label=\"r/${esc(p.subreddit)}\"/>"

    private fun permalink(p: Post) = "/r/${p.subreddit}/comments/${p.id}/" +
        "${p.title.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_').take(40)}/"

    /** Text as Reddit's feeds carry it: paragraphs in a div between the SC_OFF and SC_ON markers. */
    private fun markdownBlock(text: String) = "<!-- SC_OFF --><div class=\"md\">" +
        text.split("\n\n").joinToString("") { "<p>${esc(it)}</p>" } + "</div><!-- SC_ON -->"

    private fun iso(epochSecond: Long) = Instant.ofEpochSecond(epochSecond).toString()

    private fun esc(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun notFound(exchange: HttpExchange, what: String) =
        send(exchange, 404, "text/plain", "404: $what".toByteArray())

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    companion object {
        const val SAMPLE = "stubs/reddit-sample.json"
        private const val PICTURES = "img"
        private const val ATOM = "application/atom+xml; charset=UTF-8"
        private val SORTS = setOf("best", "hot", "new", "rising", "top", "controversial")
        private val SITE_WIDE = setOf("popular", "all")
        /** Each time range's window in seconds. */
        private val RANGES = mapOf(
            "hour" to 3600L, "day" to 86400L, "week" to 604800L, "month" to 2592000L,
            "year" to 31536000L, "all" to Long.MAX_VALUE,
        )

        /** Starts the stand-in: arguments [data file (the sample)] [port (0: a free one)]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val reddit = RedditStandIn(File(args.getOrElse(0) { SAMPLE }), args.getOrNull(1)?.toInt() ?: 0)
            println("Reddit stand-in on ${reddit.base} (stop with Ctrl-C)")
        }
    }
}
