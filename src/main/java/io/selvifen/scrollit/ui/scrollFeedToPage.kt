/*
 * Jumps the pager straight to the given page without animating, and must run inside a coroutine.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollFeedToPage(pagerState: PagerState, index: Int) {
    pagerState.scrollToPage(index)
}
