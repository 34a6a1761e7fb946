/*
 * Jumps the pager straight back to page 0, without animating.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollFeedPageToStart(pagerState: PagerState) {
    pagerState.scrollToPage(0)
}
