/*
 * A content-type function that returns null for every item it receives.
 */
package io.selvifen.scrollit.ui

object PinnedContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
