/*
 * Renders one pager page as a TheatrePage, deriving playback, blur and current-page flags from the
 * shared pager and handover state, while the caption toggle flips the shared captionShown state.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.selvifen.scrollit.data.Post

internal class PagerPageContent(
    private val posts: List<Post>,
    private val pagerState: PagerState,
    private val autoPlay: Boolean,
    private val start: Int,
    private val blurNsfw: Boolean,
    private val onOpenLink: (String) -> Unit,
    private val handover: MutableState<Boolean>,
    private val captionShown: MutableState<Boolean>,
) {
    @Composable
    operator fun PagerScope.invoke(page: Int) {
        // Pages beyond the post list render nothing.
        val post = posts.getOrNull(page) ?: return
        val isCurrent = page == pagerState.currentPage
        // With autoPlay off, only the start page plays, and only while handover remains true.
        val showPlaying = autoPlay || (handover.value && page == start)
        val blur = blurNsfw && post.over18
        // Remembered so the same toggle lambda is reused across recompositions.
        val onCaptionToggle = remember { { captionShown.value = !captionShown.value } }
        TheatrePage(
            post = post,
            isCurrent = isCurrent,
            showPlaying = showPlaying,
            blurBackground = blur,
            onOpenLink = onOpenLink,
            onCaptionToggle = onCaptionToggle,
        )
    }
}
