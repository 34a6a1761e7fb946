/*
 * Feeds hand-built Atom documents to RssFeed's parsers. Posts come only from entries that link to
 * a comments permalink. Comments come only from entries under the given post id. The escaped
 * content HTML becomes selftext, media, the link URL and the comment count.
 */
package io.selvifen.scrollit.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RssFeedTest {

    /**
     * One Atom entry, with its content HTML escaped into the element the way feeds carry it.
     */
    private fun entry(link: String, title: String, author: String, html: String) = """
        <entry>
          <author><name>/u/$author</name></author>
          <category term="pics" label="r/pics"/>
          <content type="html">${html.replace("<", "&lt;").replace(">", "&gt;")}</content>
          <link href="$link"/>
          <published>2024-05-01T12:00:00+00:00</published>
          <title>$title</title>
        </entry>"""

    /**
     * Wraps the entries in an Atom feed element.
     */
    private fun feed(vararg entries: String) =
        """<?xml version="1.0" encoding="UTF-8"?><feed xmlns="http://www.w3.org/2005/Atom">${entries.joinToString("")}</feed>"""

    @Test
    fun readsPostsAndCommentsFromAnAtomFeed() {
        // The second entry links to a subreddit page, not a post, and must be dropped.
        val posts = RssFeed.parsePosts(feed(
            entry("https://www.reddit.com/r/pics/comments/abc123/a_cat/", "A cat", "alice",
                "<!-- SC_OFF --><div class=\"md\"><p>Look at <strong>this</strong></p></div><!-- SC_ON --> " +
                    "<a href=\"https://i.example.com/cat.jpg\">[link]</a> <a href=\"https://www.reddit.com/r/pics/comments/abc123/\">[7 comments]</a>"),
            entry("https://www.reddit.com/r/pics/", "not a post", "bob", "<p>x</p>"),
        ))
        val post = posts.single()
        // The name is t3_ plus the id from the link, and the permalink keeps only the path.
        assertEquals("t3_abc123", post.name)
        assertEquals(listOf("A cat", "alice", "pics", "/r/pics/comments/abc123/a_cat/"), listOf(post.title, post.author, post.subreddit, post.permalink))
        // The count comes from the "[7 comments]" anchor text, the url from the "[link]" anchor,
        // and createdUtc from the published time in epoch seconds.
        assertEquals(7, post.numComments)
        assertEquals(1714564800L, post.createdUtc)
        assertEquals("https://i.example.com/cat.jpg", post.url)
        assertTrue(post.selftext.contains("this"))

        val comments = RssFeed.parseComments(feed(
            entry("https://www.reddit.com/r/pics/comments/abc123/a_cat/", "A cat", "alice", "<!-- SC_OFF --><p>the post</p><!-- SC_ON -->"),
            entry("https://www.reddit.com/r/pics/comments/abc123/a_cat/def456/", "re", "carol",
                "<!-- SC_OFF --><div class=\"md\"><p>Nice <img src=\"https://i.example.com/x.png\"/></p></div><!-- SC_ON -->"),
        ), "abc123")
        // The entry for the post itself is skipped. Only the entry one level under abc123 becomes
        // a comment, with its img src as media.
        val comment = comments.single()
        assertEquals(listOf("t1_def456", "carol"), listOf(comment.name, comment.author))
        assertEquals(listOf("https://i.example.com/x.png"), comment.media)
        // Input that is not a feed yields an empty list rather than an error.
        assertEquals(emptyList<Post>(), RssFeed.parsePosts("<html>not a feed"))
    }

    @Test
    fun everyParagraphOfAQuoteKeepsItsMarker() {
        val quoted = RssFeed.parsePosts(feed(
            entry("https://www.reddit.com/r/pics/comments/abc123/a_cat/", "A cat", "alice",
                "<!-- SC_OFF --><div class=\"md\"><blockquote>\n<p>first</p>\n<p>second</p>\n</blockquote>\n\n<p>reply</p>\n</div><!-- SC_ON -->"),
        )).single()
        // Each paragraph inside the blockquote gets its own "> " marker, and the reply stays
        // unquoted after a blank line.
        assertEquals("> first\n> second\n\nreply", quoted.selftext)
    }
}
