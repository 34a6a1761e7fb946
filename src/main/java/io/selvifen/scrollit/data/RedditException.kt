package io.selvifen.scrollit.data

import java.io.IOException

/**
 * A failure reading Reddit, with flags for how the caller should treat it.
 */
class RedditException(
    message: String,
    val permanent: Boolean = false,
    val misdirected: Boolean = false,
    val rateLimited: Boolean = false,
    val ageGated: Boolean = false,
) : IOException(message)
