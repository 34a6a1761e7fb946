/*
 * Splits markdown into lines, sends out only the translatable prose and stitches the results back
 * in place. The split method walks the lines once and tracks fence state as it goes. The same list
 * must be given to contents and to join, so that the nth translation lands on the nth translatable
 * line. worthDetecting is a separate letter-count gate for language detection.
 */
package io.selvifen.scrollit.data

/**
 * Pulls apart a post's markdown from the prose the reader reads, so that only the prose is sent
 * for translation and the markdown structure (line breaks, list markers, link text) is kept.
 */
object TranslationText {

    /** A line to keep as it stands, and whether its prose is worth translating. */
    data class Line(
        /** Everything in the line that is not prose, markdown markers included. Always kept. */
        val prefix: String,
        /** What the reader reads, stripped of the markers that must not pass through translation. */
        val content: String,
        val translate: Boolean,
    )

    /**
     * Splits a post into lines.
     *
     * Fenced code blocks, their fences and indented lines pass through untouched. Every other line
     * has its leading markers split off and its links reduced to their text, and is marked for
     * translation when what remains holds at least one letter.
     */
    fun split(markdown: String): List<Line> {
        val lines = ArrayList<Line>()
        /**
         * Any fence line toggles this, so a ~~~ line can close a ``` block, and an unclosed fence
         * keeps every later line untranslated.
         */
        var inFence = false
        /**
         * CRLF is turned into LF first, so no stray carriage return ends up in content.
         */
        for (line in markdown.replace("\r\n", "\n").split('\n')) {
            val trimmed = line.trimStart()
            when {
                trimmed.startsWith("```") || trimmed.startsWith("~~~") -> {
                    inFence = !inFence
                    lines.add(Line(line, "", translate = false))
                }

                inFence || line.startsWith("    ") || line.startsWith("\t") ->
                    lines.add(Line(line, "", translate = false))

                else -> {
                    // MARKER can match nothing, leaving prefix empty; for "> - [docs](u) here" the
                    // prefix is "> - " and the content becomes "docs here".
                    val prefix = MARKER.find(line)?.value.orEmpty()
                    // Link targets do not survive a translated line, because join rebuilds it from
                    // the prefix and the text alone.
                    val content = unlink(line.substring(prefix.length))
                    // A line with no letters, such as "---", is kept whole with its prefix, so
                    // nothing in it is lost.
                    if (content.any { it.isLetter() }) lines.add(Line(prefix, content, translate = true))
                    else lines.add(Line(line, "", translate = false))
                }
            }
        }
        return lines
    }

    /** The prose to send for translation, in the order the translations come back. */
    fun contents(lines: List<Line>): List<String> =
        lines.filter { it.translate }.map { it.content }

    /**
     * Rebuilds the post: each translated line in the order it came back, and every other line put
     * back as it stood. A translation that is missing or blank keeps the line's own content.
     */
    fun join(lines: List<Line>, translated: List<String?>): String {
        // Advances only on translate lines, so a short list falls back to the original content and
        // extra entries are ignored.
        var next = 0
        return lines.joinToString("\n") { line ->
            if (line.translate) line.prefix + (translated.getOrNull(next++)?.takeIf { it.isNotBlank() } ?: line.content)
            else line.prefix
        }
    }

    /** The fewest letters for which asking what language a text is in is worthwhile. */
    const val MIN_LETTERS = 16

    /** Whether the text holds at least [MIN_LETTERS] letters. */
    fun worthDetecting(text: String): Boolean = text.count { it.isLetter() } >= MIN_LETTERS

    /** Leading markdown that is not prose: quote carets, list markers, numbering and headings. */
    private val MARKER = Regex("^\\s*(?:(?:>\\s?)+|[-*+]\\s+|\\d+[.)]\\s+|#{1,6}\\s+)*")
    private val LINK = Regex("\\[([^\\]]*)]\\([^)]*\\)")

    /** Keeps the words that name a link and drops the target. */
    private fun unlink(text: String): String = LINK.replace(text) { it.groupValues[1] }
}

/*
 * Decides from a language-identification result whether text needs translating, comparing base
 * tags only.
 */

/** The lowest language-identification confidence still worth acting on. */
const val MIN_CONFIDENCE = 0.7f

/**
 * Whether text detected as [detected] should be translated: true when the detection is confident
 * enough and its language is none of the reader's languages.
 *
 * The comparison is on the base language tag on both sides, so that a post in en-US is not
 * translated for a reader who reads "en".
 */
fun needsTranslation(
    detected: String?,
    confidence: Float,
    readerLanguages: Collection<String>,
): Boolean {
    // A null, blank or sub-0.7 detection never leads to translation.
    if (detected.isNullOrBlank() || confidence < MIN_CONFIDENCE) return false
    val base = baseLanguage(detected)
    return readerLanguages.none { baseLanguage(it) == base }
}

/**
 * Takes the text before the first '-' and then before the first '_', then lowercases it, so
 * "pt_BR" gives "pt" and "EN-us" gives "en".
 */
fun baseLanguage(tag: String): String =
    tag.substringBefore('-').substringBefore('_').lowercase()
