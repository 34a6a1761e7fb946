/*
 * Builds a styled HTML reader page from an article and the current Material theme, then shows it
 * in a WebView. rememberReaderStyle turns the color scheme into CSS hex strings inside a
 * ReaderStyle, and readerPage combines that style with the article into one HTML string. The
 * page's @font-face rules point at a virtual origin. ReaderView loads the page, answers requests
 * to that origin through readerFont from bundled resources, and hands every link click to the
 * caller. The WebView's tag holds the last loaded page, so a reload happens only when the page
 * string changes.
 */
package io.selvifen.scrollit.ui

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import io.selvifen.scrollit.R
import io.selvifen.scrollit.data.AppFont
import io.selvifen.scrollit.data.AppTextSize
import io.selvifen.scrollit.data.WebJar
import io.selvifen.scrollit.data.WebProfiles
import java.util.Locale

/** Reading speed used for the "min read" estimate. */
private const val READING_WORDS_PER_MINUTE = 230

/** Virtual origin the bundled web fonts are served from. See [readerFont]. */
private const val FONT_ORIGIN = "https://scrollit.reader/font"

/** Bundled faces: requested file name to the font resource they live in. */
private val FONT_FILES = mapOf(
    "literata_regular.ttf" to R.font.literata_regular,
    "literata_bold.ttf" to R.font.literata_bold,
    "literata_italic.ttf" to R.font.literata_italic,
    "inter_regular.ttf" to R.font.inter_regular,
    "inter_bold.ttf" to R.font.inter_bold,
    "inter_italic.ttf" to R.font.inter_italic,
)

/**
 * Builds the full HTML page for [article]: styles from [style], the title,
 * a credit line with byline, site and reading time, then the article body.
 */
fun readerPage(article: ReaderArticle, style: ReaderStyle): String {
    // MONO and SYSTEM return no @font-face rules, so those fonts never request anything from
    // FONT_ORIGIN.
    val (fontFamily, faces) = when (style.font) {
        AppFont.LITERATA -> "Literata, Georgia, serif" to fontFaces("Literata", "literata")
        AppFont.INTER -> "Inter, system-ui, sans-serif" to fontFaces("Inter", "inter")
        AppFont.MONO -> "ui-monospace, monospace" to ""
        AppFont.SYSTEM -> "system-ui, sans-serif" to ""
    }
    // Locale.ROOT keeps a dot as the decimal separator, which CSS requires. A scale of 1.0 gives
    // "18.0" and a scale of 1.15 gives "20.7".
    val size = String.format(Locale.ROOT, "%.1f", style.scale * 18f)
    // Blank parts are dropped and equal parts are merged. If byline and site are both "X", the
    // credit is just "X". If both are blank, the credit is empty and the separator before the
    // reading time is left out.
    val credit = listOf(article.byline, article.site)
        .filter { !it.isBlank() }
        .distinct()
        .joinToString(" \u00b7 ")
    // Integer division floors the estimate, and the result is never below 1. For example, 100
    // words gives 0 and is raised to 1, and 919 words gives 3.
    val minutes = (article.words / READING_WORDS_PER_MINUTE).coerceAtLeast(1)
    return """
        <!doctype html>
        <html><head><meta charset="utf-8">
        <meta name="viewport" content="width=device-width, initial-scale=1">
        <style>
        $faces
        html { background: ${style.background}; }
        body { margin: 0 auto; max-width: 38em; padding: 20px 20px 64px; color: ${style.text};
          font: ${size}px/1.6 $fontFamily; overflow-wrap: break-word; -webkit-text-size-adjust: 100%; }
        h1 { font-size: 1.55em; line-height: 1.25; margin: 0.2em 0 0.35em; }
        h2 { font-size: 1.25em; line-height: 1.3; margin: 1.6em 0 0.4em; }
        h3, h4 { font-size: 1.08em; margin: 1.4em 0 0.3em; }
        .credit { color: ${style.muted}; font-size: 0.8em; margin-bottom: 1.6em; }
        p, ul, ol, blockquote, pre, figure, table { margin: 0 0 1em; }
        a { color: ${style.accent}; text-decoration-thickness: 1px; text-underline-offset: 2px; }
        img { display: block; max-width: 100%; height: auto; margin: 0.4em auto; border-radius: 12px; }
        figure { margin-left: 0; margin-right: 0; }
        figcaption { color: ${style.muted}; font-size: 0.8em; margin-top: 0.3em; }
        blockquote { margin-left: 0; padding: 0.2em 0 0.2em 1em; border-left: 3px solid ${style.accent}; color: ${style.muted}; }
        pre, code { font-family: ui-monospace, monospace; font-size: 0.85em; }
        pre { background: ${style.surface}; padding: 0.8em 1em; border-radius: 10px; overflow-x: auto; white-space: pre-wrap; }
        hr { border: 0; border-top: 1px solid ${style.rule}; margin: 2em 0; }
        table { border-collapse: collapse; display: block; overflow-x: auto; font-size: 0.9em; }
        td, th { border: 1px solid ${style.rule}; padding: 0.3em 0.5em; }
        </style></head><body>
        <h1>${escapeHtml(article.title)}</h1>
        <div class="credit">${escapeHtml(credit)}${if (credit.isEmpty()) "" else " \u00b7 "}$minutes min read</div>
        ${article.html}
        </body></html>
    """.trimIndent()
}

/** Builds a [ReaderStyle] from the current Material color scheme, remembered per scheme, font and text size. */
@Composable
fun rememberReaderStyle(font: AppFont, textSize: AppTextSize): ReaderStyle {
    val colors = MaterialTheme.colorScheme
    // Keyed on the scheme, so a theme change such as switching to dark mode produces new CSS
    // colors.
    return remember(colors, font, textSize) { readerStyleOf(colors, font, textSize.scale) }
}

private fun readerStyleOf(colors: ColorScheme, font: AppFont, scale: Float) = ReaderStyle(
    background = colors.background.css(),
    text = colors.onBackground.css(),
    muted = colors.onSurfaceVariant.css(),
    accent = colors.primary.css(),
    surface = colors.surfaceVariant.css(),
    rule = colors.outlineVariant.css(),
    font = font,
    scale = scale,
)

/**
 * Masking keeps only the low 24 RGB bits and drops alpha. For example, opaque Color(0xFF1A73E8)
 * becomes "#1A73E8".
 */
private fun Color.css(): String =
    "#%06X".format(toArgb() and 0xFFFFFF)

private fun fontFaces(family: String, file: String) = """
    @font-face { font-family: '$family'; font-weight: 400; src: url('$FONT_ORIGIN/${file}_regular.ttf'); }
    @font-face { font-family: '$family'; font-weight: 700; src: url('$FONT_ORIGIN/${file}_bold.ttf'); }
    @font-face { font-family: '$family'; font-style: italic; src: url('$FONT_ORIGIN/${file}_italic.ttf'); }
""".trimIndent()

/**
 * Ampersands are replaced first, so the entities added by the later replacements are not escaped
 * again.
 */
fun escapeHtml(text: String): String = text
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")

/**
 * Serves the bundled fonts for requests under the virtual [FONT_ORIGIN].
 * Returns null for any other URL, an unknown file name, or when the
 * resource can't be opened.
 */
fun readerFont(context: Context, url: String): WebResourceResponse? {
    if (!url.startsWith("$FONT_ORIGIN/")) return null
    // Only the last path segment is looked up. For example, ".../font/inter_bold.ttf" maps to
    // R.font.inter_bold.
    val resource = FONT_FILES[url.substringAfterLast('/')] ?: return null
    // runCatching turns a failure to open the resource into null, which lets the WebView handle
    // the request itself.
    return runCatching {
        WebResourceResponse("font/ttf", null, context.resources.openRawResource(resource))
    }.getOrNull()
}

/**
 * Renders [article] in a WebView with JavaScript off. Every link navigation
 * is handed to [onOpenLink] instead of loading inside the reader.
 */
@Composable
fun ReaderView(
    article: ReaderArticle,
    baseUrl: String,
    style: ReaderStyle,
    onOpenLink: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The factory runs only once, so the WebViewClient reads this state to call the newest
    // onOpenLink rather than the one from the first composition.
    val openLink by rememberUpdatedState(onOpenLink)
    // readerPage reruns only when article or style changes by equals, not on every recomposition.
    val html = remember(article, style) { readerPage(article, style) }
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                WebProfiles.attach(this, WebJar.BROWSER)
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                )
                // With JavaScript off, the page is static markup styled only by the CSS from
                // readerPage.
                settings.javaScriptEnabled = false
                // Paint the page background before any content loads.
                setBackgroundColor(android.graphics.Color.parseColor(style.background))
                webViewClient = object : WebViewClient() {
                    // Returning true cancels navigation inside the WebView, so the reader page
                    // stays loaded while the caller opens the link.
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        openLink(request.url.toString())
                        return true
                    }

                    // This runs for every resource request. Anything that is not a bundled font
                    // returns null and loads normally.
                    override fun shouldInterceptRequest(
                        view: WebView,
                        request: WebResourceRequest,
                    ): WebResourceResponse? = readerFont(view.context, request.url.toString())
                }
            }
        },
        update = { web ->
            if (web.tag != html) {
                // The tag starts as null, so the first update always loads. After that, an
                // identical page string skips reloading and keeps the current scroll position.
                web.tag = html
                // The page's relative links and images resolve against baseUrl.
                web.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null)
            }
        },
        onRelease = { web ->
            web.stopLoading()
            (web.parent as? android.view.ViewGroup)?.removeView(web)
            web.destroy()
        },
    )
}
