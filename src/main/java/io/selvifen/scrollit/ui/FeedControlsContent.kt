/*
 * Holds the feed controls' title, sort, time range, text size, flags and callbacks as fixed vals.
 * A single invoke taking a Composer and an Int replays the whole set, with only the composer and
 * flags changing between calls.
 */
package io.selvifen.scrollit.ui

import androidx.compose.runtime.Composer
import io.selvifen.scrollit.data.AppTextSize
import io.selvifen.scrollit.data.Sort
import io.selvifen.scrollit.data.TimeRange

// Passes the captured arguments, with the composer and change flags, on to composeFeedControls.
class FeedControlsContent(
    val title: String,
    val sort: Sort,
    val timeRange: TimeRange,
    val hideRead: Boolean,
    val textSize: AppTextSize,
    val onOpenPicker: () -> Unit,
    val onSort: (Sort) -> Unit,
    val onTimeRange: (TimeRange) -> Unit,
    val onHideRead: (Boolean) -> Unit,
    val onTextSize: (AppTextSize) -> Unit,
    val onOpenList: () -> Unit,
    val onRefresh: () -> Unit,
    val onFocus: () -> Unit,
    val onSettings: () -> Unit,
) : Function2<Composer?, Int?, Unit> {
    /**
     * composer and changed may be null and pass through unchecked.
     */
    override fun invoke(composer: Composer?, changed: Int?) {
        composeFeedControls(this, composer, changed)
    }
}
