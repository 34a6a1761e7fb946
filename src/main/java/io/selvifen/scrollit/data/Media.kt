/*
 * Models a post's inline preview as one of four closed cases: image, gallery, video or link. An
 * image picks the address to draw by width: with variants of widths 320, 640 and 1080,
 * sourceFor(500) keeps 640 and 1080, then takes 640. sourceFor(2000) finds none wide enough and
 * falls back to the 1080 variant. With no variants at all it returns url. addressesWidestFirst
 * puts url first and removes any variant that repeats an address already listed.
 */
package io.selvifen.scrollit.data

/**
 * A post's inline preview, as a closed set.
 */
sealed interface Media {
    /** A sized still image, with an optional fallback address. */
    data class Image(
        val url: String,
        val width: Int,
        val height: Int,
        val fallbackUrl: String? = null,
        /**
         * Same source at several widths; [sourceFor] picks the smallest that still covers
         * the draw size.
         */
        val variants: List<ImageVariant> = emptyList(),
    ) : Media {
        /** The smallest rung wide enough for [widthPx] px, else the widest available. */
        fun sourceFor(widthPx: Int): String =
            variants.filter { it.width >= widthPx }.minByOrNull { it.width }?.url
                ?: widestVariant
                ?: url

        /** The widest variant's address, or null when there are none. */
        val widestVariant: String? get() = variants.maxByOrNull { it.width }?.url

        /** Every address for this image: the source first, then the variants widest first,
         *  without duplicates. */
        val addressesWidestFirst: List<String>
            get() = (listOf(url) + variants.sortedByDescending { it.width }.map { it.url }).distinct()
    }

    /**
     * A gallery: every image, in order.
     */
    data class Gallery(val images: List<GalleryImage>) : Media {
        /** The plain list the image renderers address by index. */
        val urls: List<String> get() = images.map { it.url }

        /**
         * Wraps each url in a GalleryImage with only its url set, keeping list order, so an empty
         * list gives an empty gallery.
         */
        companion object {
            /** Builds a gallery from bare urls. */
            fun of(urls: List<String>): Gallery = Gallery(urls.map { GalleryImage(url = it) })
        }
    }

    /** A video with its stream addresses, size and optional poster image. */
    data class Video(
        val dashUrl: String?,
        val hlsUrl: String?,
        val fallbackUrl: String?,
        val width: Int,
        val height: Int,
        val posterUrl: String? = null,
    ) : Media

    /**
     * A linked page: its address, an optional preview image and the domain.
     */
    data class Link(
        val url: String,
        val previewUrl: String?,
        val domain: String,
    ) : Media
}
