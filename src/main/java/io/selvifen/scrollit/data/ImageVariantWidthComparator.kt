package io.selvifen.scrollit.data

/** Smallest variant first. */
private val imageVariantByWidth = Comparator<ImageVariant> { a, b -> compareValues(a.width, b.width) }
