package io.selvifen.scrollit.data

/** One still image inside an album. */
data class GalleryImage(
    val url: String,
    /** The same frame as a JPEG, for viewers that can't decode WebP. */
    val fallbackUrl: String? = null,
)
