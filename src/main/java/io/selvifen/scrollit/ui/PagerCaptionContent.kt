/*
 * Shows the caption for the pager's current post, with a one-based position out of the list size.
 */
package io.selvifen.scrollit.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import io.selvifen.scrollit.data.Post

internal class PagerCaptionContent(
    private val posts: List<Post>,
    private val pagerState: PagerState,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        val current = posts.getOrNull(pagerState.currentPage) ?: return
        // For example, currentPage 0 of 5 posts shows index 1, total 5.
        Caption(post = current, index = pagerState.currentPage + 1, total = posts.size)
    }
}
