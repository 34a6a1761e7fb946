/*
 * Decides from a language-identification result whether text needs translating, comparing base
 * tags only.
 */
@file:JvmName("TranslationTextKt")

package io.selvifen.scrollit.data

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
