/*
 * Jumps the pager straight to the given page, without animating.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollFeedToIndex(pagerState: PagerState, index: Int) {
    pagerState.scrollToPage(index)
}
