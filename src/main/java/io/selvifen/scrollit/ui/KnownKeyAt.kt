/*
 * Returns key(items[index]), and an index outside items throws.
 */
package io.selvifen.scrollit.ui

class KnownKeyAt(
    private val key: (String) -> String,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
