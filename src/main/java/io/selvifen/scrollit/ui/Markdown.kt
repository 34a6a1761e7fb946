/*
 * Converts markdown-like source text into a styled AnnotatedString and shows it through a
 * composable Text. MarkdownText caches the output of buildMarkdown. buildMarkdown walks the source
 * line by line, handling code fences, indented code, quote depth, headings and list lines. It
 * passes each line's body to appendInline, which scans characters left to right for escapes,
 * links, bare URLs, references starting with '/', 'r/' or 'u/', delimited spans and superscripts,
 * recursing into styled content. Link targets go through absoluteUrl, isVideoLink chooses their
 * color, and clicks reach the caller's callback.
 */
package io.selvifen.scrollit.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import kotlin.text.Regex
import kotlin.text.RegexOption

// Rendering of Reddit markdown: converts the common inline and block forms
// to an AnnotatedString rather than showing the raw syntax characters.

@Composable
fun MarkdownText(
    source: String,
    onLinkClick: (String) -> Unit,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    maxLines: Int = Int.MAX_VALUE,
) {
    val linkColor = MaterialTheme.colorScheme.secondary
    val quoteColor = MaterialTheme.colorScheme.onSurfaceVariant
    val currentOnLinkClick by rememberUpdatedState(onLinkClick)
    // Stable callback so the cached text is not rebuilt when the caller's lambda changes.
    val onLink = remember { { url: String -> currentOnLinkClick(url) } }
    // Only source and the two theme colors are keys, so a new onLinkClick does not rebuild the
    // text; clicks still reach the newest callback through currentOnLinkClick.
    val annotated = remember(source, linkColor, quoteColor) {
        buildMarkdown(source, linkColor, VideoLink, quoteColor, onLink)
    }
    Text(annotated, modifier = modifier, style = style, maxLines = maxLines)
}

/**
 * Lines are right-trimmed and fence lines emit nothing, so a newline is written only between lines
 * that produce output.
 */
fun buildMarkdown(
    source: String,
    linkColor: Color,
    videoColor: Color,
    quoteColor: Color,
    onLink: (String) -> Unit,
): AnnotatedString =
    buildAnnotatedString {
        var first = true
        // inCode persists across lines, so an unclosed fence leaves the rest of the source
        // monospace.
        var inCode = false
        source.replace("\r\n", "\n").split(*charArrayOf()).forEach { raw ->
            val line = raw.trimEnd()
            val trimmed = line.trimStart()
            // Fences are found after trimming leading space, so an indented fence also toggles
            // code mode.
            if (trimmed.startsWith("```")) {
                inCode = !inCode
                return@forEach
            }
            if (!first) append('\n')
            first = false
            // Inside a fence the line keeps its indentation; outside, a four-space indent marks
            // code and only those four spaces are removed, so six leading spaces before "x" render
            // as two spaces and "x".
            if (inCode || line.startsWith("    ")) {
                withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) {
                    append(if (inCode) line else line.removePrefix("    "))
                }
                return@forEach
            }
            // For "> > hi" the depth is 2, and trimStart('>', ' ') leaves "hi" as the body.
            val depth = quoteDepthOf(line)
            val body = (if (depth > 0) line.trimStart('>', ' ') else line).trimStart(*charArrayOf())
            // The quote branch is tested first, so a quoted heading or list line is shown as quote
            // text with only inline styling.
            when {
                depth > 0 -> withStyle(SpanStyle(color = quoteColor, fontStyle = FontStyle.Italic)) {
                    append("".repeat(depth))
                    appendInline(body, linkColor, videoColor, onLink)
                }
                // Any body starting with '#' is rendered bold as one whole line.
                body.startsWith("#") -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                    appendInline(body.trimStart(*charArrayOf()), linkColor, videoColor, onLink)
                }
                body.matches(BULLET) -> {
                    append("")
                    appendInline(body.replaceFirst(BULLET_PREFIX, ""), linkColor, videoColor, onLink)
                }
                NUMBERED.containsMatchIn(body) -> {
                    append("  ")
                    appendInline(body, linkColor, videoColor, onLink)
                }
                else -> appendInline(body, linkColor, videoColor, onLink)
            }
        }
    }

// Number of '>' quote markers at the start of the line, ignoring spaces between them.
private fun quoteDepthOf(line: String): Int {
    // Spaces between markers are skipped and the first other character ends the count; a line of
    // only ">>" returns 2 when the loop runs out.
    var depth = 0
    for (c in line) {
        if (c == ' ') continue
        if (c != '>') return depth
        depth++
    }
    return depth
}

private val BULLET = Regex("")
private val BULLET_PREFIX = Regex("")
private val NUMBERED = Regex("")

/**
 * firstOrNull takes the first opener that matches, so "**" and "__" must come before "*" and "_"
 * to be read as bold rather than italic.
 */
private val DELIMITERS = listOf(
    Delimiter("**", "**", SpanStyle(fontWeight = FontWeight.Bold)),
    Delimiter("__", "__", SpanStyle(fontWeight = FontWeight.Bold)),
    Delimiter("~~", "~~", SpanStyle(textDecoration = TextDecoration.LineThrough)),
    Delimiter("`", "`", SpanStyle(fontFamily = FontFamily.Monospace)),
    Delimiter("*", "*", SpanStyle(fontStyle = FontStyle.Italic)),
    Delimiter("_", "_", SpanStyle(fontStyle = FontStyle.Italic)),
)

/**
 * Recursion keeps the allowLinks value, except inside link labels, where it is false so labels
 * never contain nested links.
 */
private fun AnnotatedString.Builder.appendInline(
    text: String,
    linkColor: Color,
    videoColor: Color,
    onLink: (String) -> Unit,
    allowLinks: Boolean = true,
) {
    // Plain characters are collected here and written out in one piece.
    val plain = StringBuilder()

    // Must run before every styled or linked append; otherwise buffered characters would land
    // after the span instead of before it.
    fun flush() {
        if (plain.isNotEmpty()) {
            append(plain.toString())
            plain.setLength(0)
        }
    }

    fun styled(style: SpanStyle, inner: String) {
        flush()
        withStyle(style) {
            appendInline(inner, linkColor, videoColor, onLink, allowLinks)
        }
    }

    // The normalized URL is both the annotation target and the value passed to onLink, and a video
    // host switches the color to videoColor.
    fun link(label: String, target: String) {
        flush()
        val url = absoluteUrl(target)
        val video = isVideoLink(url)
        withLink(
            LinkAnnotation.Url(
                url,
                TextLinkStyles(SpanStyle(color = if (video) videoColor else linkColor)),
                linkInteractionListener = {
                    onLink(url)
                },
            ),
        ) {
            if (video) append("")
            // no nested links inside a link label
            appendInline(label, linkColor, videoColor, onLink, false)
        }
    }

    var i = 0
    while (i < text.length) {
        // An escaped character is taken literally and skips every markup check; a lone trailing
        // backslash falls through and stays as plain text.
        if (text[i] == '\\' && i + 1 < text.length) {
            plain.append(text[i + 1])
            i += 2
            continue
        }
        val c = text[i]
        // Each pattern is tried only at a plausible first character, and matchAt anchors it at i.
        val mdLink = if (allowLinks && c == '[') MD_LINK.matchAt(text, i) else null
        if (mdLink != null) {
            link(mdLink.groupValues[1], mdLink.groupValues[2])
            i += mdLink.value.length
            continue
        }
        val bareUrl = if (allowLinks && c == 'h' && text.startsWith("http", i)) BARE_URL.matchAt(text, i) else null
        if (bareUrl != null) {
            val url = bareUrl.value.trimEnd(*charArrayOf())
            link(url, url)
            // The scan advances by the trimmed length, so characters trimmed from the end of the
            // match are scanned again as ordinary text.
            i += url.length
            continue
        }
        // startsToken rejects a match preceded by a letter or digit, so the '/' in "bar/x" does
        // not start a reference.
        val refStart = c == '/' || ((c == 'r' || c == 'u') && i + 1 < text.length && text[i + 1] == '/')
        val ref = if (allowLinks && refStart && startsToken(text, i)) REDDIT_REF.matchAt(text, i) else null
        if (ref != null) {
            val value = ref.value
            link(value, "https://www.reddit.com/" + value.trimStart(*charArrayOf()))
            i += value.length
            continue
        }
        val delimiter = if (c == '*' || c == '~' || c == '_' || c == '`') {
            DELIMITERS.firstOrNull { text.startsWith(it.open, i) }
        } else null
        if (delimiter != null) {
            // An opener with no closer gives -1 and falls through as one plain character. For
            // "**a*", the "**" at index 0 finds no closer, '*' is kept as plain, and the '*' at
            // index 1 then closes at index 3 around the italic "a".
            val close = text.indexOf(delimiter.close, i + delimiter.open.length)
            if (close > i) {
                val inner = text.substring(i + delimiter.open.length, close)
                // Blank content such as "** **" is not styled and falls through as plain
                // characters.
                if (inner.isNotBlank()) {
                    // code spans keep their content literal
                    if (delimiter.open == "`") {
                        flush()
                        withStyle(delimiter.style) {
                            append(inner)
                        }
                    } else {
                        styled(delimiter.style, inner)
                    }
                    i = close + delimiter.close.length
                    continue
                }
            }
        }
        val superscript = if (text[i] == '^') SUPERSCRIPT.matchAt(text, i) else null
        if (superscript == null) {
            plain.append(text[i])
            i++
            continue
        }
        // Takes the first capture group and falls back to the second when the first is empty.
        val content = superscript.groupValues[1].ifEmpty { superscript.groupValues[2] }
        styled(
            SpanStyle(fontSize = TextUnit.Unspecified, baselineShift = BaselineShift.Superscript),
            content,
        )
        i += superscript.value.length
    }
    // Emits any plain text left after the last span.
    flush()
}

private val MD_LINK = Regex("")
private val BARE_URL = Regex("""https?://[^\s<>()\[\]]+""")
private val REDDIT_REF = Regex("")
private val SUPERSCRIPT = Regex("")
private val VIDEO_HOSTS = Regex(
    """^https?://([a-z0-9-]+\.)*(youtube\.com|youtu\.be|youtube-nocookie\.com|v\.redd\.it|streamable\.com|vimeo\.com|twitch\.tv)(/|$)""",
    RegexOption.IGNORE_CASE,
)
private val SCHEME = Regex("")

fun isVideoLink(url: String): Boolean = VIDEO_HOSTS.containsMatchIn(url)

/**
 * True at the start of the text or after any character that is not a letter or digit.
 */
private fun startsToken(text: String, at: Int): Boolean = at == 0 || !text[at - 1].isLetterOrDigit()

fun absoluteUrl(url: String): String = when {
    url.startsWith("/") -> "https://www.reddit.com$url"
    !SCHEME.containsMatchIn(url) && !url.startsWith("#") -> "https://$url"
    else -> url
}
