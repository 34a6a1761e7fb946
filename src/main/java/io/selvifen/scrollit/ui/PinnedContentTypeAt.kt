/*
 * Returns contentType(items[index]), passing a null result through unchanged.
 */
package io.selvifen.scrollit.ui

class PinnedContentTypeAt(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
