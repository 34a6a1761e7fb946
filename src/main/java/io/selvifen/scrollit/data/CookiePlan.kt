package io.selvifen.scrollit.data

/**
 * Which cookie [jar] to use, and whether to clear it on entry and on exit.
 */
data class CookiePlan(
    val jar: WebJar,
    val clearOnEntry: Boolean,
    val clearOnExit: Boolean,
)
