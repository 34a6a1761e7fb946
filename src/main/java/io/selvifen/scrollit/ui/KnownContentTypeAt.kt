/*
 * Returns contentType(items[index]), and an index outside items throws rather than returning null.
 */
package io.selvifen.scrollit.ui

class KnownContentTypeAt(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
