/*
 * Applies the key function to items[index], and an index outside items throws.
 */
package io.selvifen.scrollit.ui

// Maps a list index to the key of the item at that index.
class PinnedKeyAt(
    private val key: (String) -> String,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
