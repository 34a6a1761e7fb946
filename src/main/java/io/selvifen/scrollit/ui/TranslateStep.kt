package io.selvifen.scrollit.ui

/** Where a post's one-tap translation stands. */
sealed interface TranslateStep {
    /** Nothing detected or translated yet. */
    data object Native : TranslateStep

    /** Detected as [language], and it's downloaded — tap to translate. */
    data class Foreign(val language: String) : TranslateStep

    /** Detected as [language], but its offline pack isn't on the phone
     *  yet, so there is nothing to translate it with. */
    data class NoPack(val language: String) : TranslateStep

    /** The offline translation in flight. */
    data class Working(val language: String) : TranslateStep

    /** Translated — [texts] aligned with the post's text slots;
     *  tap flips back to the original. */
    data class Done(val language: String, val texts: List<String>) : TranslateStep

    /** Didn't work; [why] says why and tap retries. */
    data class Failed(val language: String, val why: String) : TranslateStep
}
