/*
 * A second content-type function that also maps every item to null.
 */
package io.selvifen.scrollit.ui

object KnownContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
