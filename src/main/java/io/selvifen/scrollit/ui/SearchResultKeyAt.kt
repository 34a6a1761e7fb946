/*
 * Index-to-key adapter that returns key(items[index]) for the given position.
 */
package io.selvifen.scrollit.ui

class SearchResultKeyAt(
    private val key: (String) -> String,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
