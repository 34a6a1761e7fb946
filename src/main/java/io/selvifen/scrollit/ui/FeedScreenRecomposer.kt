/*
 * Bundles the feed screen's state, two dozen callbacks and layout numbers into one object that can
 * be called like a two-argument function of a Composer and an Int. Every field is a val fixed at
 * construction, so each call forwards exactly the same values and only the composer and flags
 * differ between calls.
 */
package io.selvifen.scrollit.ui

import androidx.compose.runtime.Composer
import io.selvifen.scrollit.FeedState

// Passes the captured arguments, with the composer and change flags, on to recomposeFeedScreen.
class FeedScreenRecomposer(
    val state: FeedState,
    val onSort: Function1<*, *>,
    val onRefresh: () -> Unit,
    val onRetry: () -> Unit,
    val onOpenSettings: () -> Unit,
    val onItemClick: Function1<*, *>,
    val onVote: Function1<*, *>,
    val onSave: Function1<*, *>,
    val onShare: Function1<*, *>,
    val query: String,
    val title: String,
    val onSearchChange: Function1<*, *>,
    val onSortChange: Function1<*, *>,
    val onTimeRangeChange: Function1<*, *>,
    val content: Function2<*, *, *>,
    val onPageChanged: Function1<*, *>,
    val onFilterChange: Function1<*, *>,
    val onTextSizeChange: Function1<*, *>,
    val onBack: () -> Unit,
    val onPostClick: Function1<*, *>,
    val onCommentClick: Function1<*, *>,
    val onUserClick: Function1<*, *>,
    val isLoading: Boolean,
    val pageIndex: Int,
    val columns: Int,
    val spacing: Int,
    val padding: Int,
) : Function2<Composer?, Int?, Unit> {
    /**
     * Both arguments are nullable and are handed over untouched; no null check happens here.
     */
    override fun invoke(composer: Composer?, changed: Int?) {
        // Arguments are positional, and columns, spacing and padding are all Int, so swapping two
        // of them would still compile. The star-projected callbacks can only be passed along from
        // here, not invoked.
        recomposeFeedScreen(
            state, onSort, onRefresh, onRetry, onOpenSettings, onItemClick, onVote, onSave, onShare,
            query, title, onSearchChange, onSortChange, onTimeRangeChange, content, onPageChanged,
            onFilterChange, onTextSizeChange, onBack, onPostClick, onCommentClick, onUserClick,
            isLoading, pageIndex, columns, spacing, padding, composer, changed,
        )
    }
}
