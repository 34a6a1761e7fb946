/*
 * Supplies one shared function object that ignores its argument and returns null.
 */
package io.selvifen.scrollit.ui

// Default content type for sheet items: always null.
internal object SubredditSheetItemsDefault : (Any?) -> Nothing? {
    override fun invoke(selected: Any?): Nothing? = null
}
