/*
 * Bundles the feed screen's state, two dozen callbacks and flags into one object that can be
 * called like a two-argument function of a Composer and an Int. Every field is a val fixed at
 * construction, so each call forwards exactly the same values and only the composer and flags
 * differ between calls.
 */
package io.selvifen.scrollit.ui

import androidx.compose.runtime.Composer
import io.selvifen.scrollit.FeedState
import io.selvifen.scrollit.data.AppTextSize
import io.selvifen.scrollit.data.Comment
import io.selvifen.scrollit.data.Post
import io.selvifen.scrollit.data.Sort
import io.selvifen.scrollit.data.TimeRange

// Passes the captured arguments, with the composer and change flags, on to composeFeedScreen.
class FeedScreenContent(
    val state: FeedState,
    val onRead: (Int) -> Unit,
    val onRefresh: () -> Unit,
    val onOpenSettings: () -> Unit,
    val onOpenPicker: () -> Unit,
    val onSort: (Sort) -> Unit,
    val onTimeRange: (TimeRange) -> Unit,
    val onLoadComments: (Post) -> Unit,
    val onDeepenComments: (Post) -> Unit,
    val waiting: String?,
    val commentsWaiting: String?,
    val onToggleCollapse: (Post, Comment) -> Unit,
    val onOpenLink: (String) -> Unit,
    val onShare: (Post) -> Unit,
    val onSubreddit: (String) -> Unit,
    val onLoadMore: () -> Unit,
    val onImmersiveChange: (Boolean) -> Unit,
    val onLoadCommentsAll: (Post) -> Unit,
    val onHideRead: (Boolean) -> Unit,
    val onTextSize: (AppTextSize) -> Unit,
    val onOpenInBrowser: (String) -> Unit,
    val feedCovered: Boolean,
    val onCommentsSplit: (Float) -> Unit,
) : Function2<Composer?, Int?, Unit> {
    /**
     * Both arguments are nullable and are handed over untouched; no null check happens here.
     */
    override fun invoke(composer: Composer?, changed: Int?) {
        composeFeedScreen(this, composer, changed)
    }
}
