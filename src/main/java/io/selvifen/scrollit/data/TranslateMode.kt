package io.selvifen.scrollit.data

/**
 * How foreign-language posts and comments are translated.
 *
 * [TAP] leaves text in the language it was written in until the reader asks. [ALWAYS] presents
 * translated text up front.
 */
enum class TranslateMode(val label: String) {
    /** Translate a post only when its “Translate” control is tapped. */
    TAP("Tap to translate"),

    /** Show translated text up front. */
    ALWAYS("Always translate"),
}
