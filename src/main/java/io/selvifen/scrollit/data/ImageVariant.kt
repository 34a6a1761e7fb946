package io.selvifen.scrollit.data

/** One downsized rendition of a preview, as [FetchedItem] carries them. */
data class ImageVariant(val width: Int, val url: String)
