/*
 * Supplies one shared function object that ignores its argument and returns null.
 */
package io.selvifen.scrollit.ui

// Content type for the search-result rows of the sheet: always null.
internal object SearchResultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
