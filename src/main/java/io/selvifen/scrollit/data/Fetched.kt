package io.selvifen.scrollit.data

/**
 * A fetched response: its [body], the URL it ended at, the path it landed on, and its
 * content type, if one was given.
 */
class Fetched(
    val body: String,
    val finalUrl: String,
    val landedPath: String,
    val contentType: String?,
)
