/*
 * Holds the feed controls' query, sort, time range, text size, layout numbers and callbacks as
 * fixed vals. A single invoke taking a Composer and an Int replays the whole set, with only the
 * composer and flags changing between calls.
 */
package io.selvifen.scrollit.ui

import androidx.compose.runtime.Composer
import io.selvifen.scrollit.data.AppTextSize
import io.selvifen.scrollit.data.Sort
import io.selvifen.scrollit.data.TimeRange

// Passes the captured arguments, with the composer and change flags, on to recomposeFeedControls.
class FeedControlsRecomposer(
    val query: String,
    val selectedId: Int?,
    val sort: Sort,
    val timeRange: TimeRange,
    val fraction: Float,
    val isRefreshing: Boolean,
    val showFilters: Boolean,
    val onClose: () -> Unit,
    val onQueryChange: Function1<*, *>,
    val onSortSelect: Function1<*, *>,
    val onReset: () -> Unit,
    val onApply: () -> Unit,
    val onDismiss: () -> Unit,
    val onRetry: () -> Unit,
    val onTimeRangeSelect: Function1<*, *>,
    val textSize: AppTextSize,
    val onTextSizeSelect: Function1<*, *>,
    val onSettings: () -> Unit,
    val columns: Int,
    val spacing: Int,
) : Function2<Composer?, Int?, Unit> {
    /**
     * composer and changed may be null and pass through unchecked.
     */
    override fun invoke(composer: Composer?, changed: Int?) {
        // The order must follow recomposeFeedControls' parameters exactly: several values share a
        // type, such as the Int layout values or the () -> Unit callbacks, so a swap would still
        // compile.
        recomposeFeedControls(
            query, selectedId, sort, timeRange, fraction, isRefreshing, showFilters, onClose,
            onQueryChange, onSortSelect, onReset, onApply, onDismiss, onRetry, onTimeRangeSelect,
            textSize, onTextSizeSelect, onSettings, columns, spacing, composer, changed,
        )
    }
}
