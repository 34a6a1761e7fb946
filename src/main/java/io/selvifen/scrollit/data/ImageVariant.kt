package io.selvifen.scrollit.data

/** One downsized rendition of a preview, as [Media.Image] carries them. */
data class ImageVariant(val width: Int, val url: String)
