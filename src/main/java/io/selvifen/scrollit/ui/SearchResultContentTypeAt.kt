/*
 * Index-to-content-type adapter that calls contentType on items[index]; out-of-range indices
 * throw.
 */
package io.selvifen.scrollit.ui

class SearchResultContentTypeAt(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
