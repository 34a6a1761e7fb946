/*
 * Collects settings and reapplies the offline schedule only on the first emission or when
 * offlineScheduleChanged reports a difference. The shared ref remembers the last settings that
 * were scheduled.
 */
package io.selvifen.scrollit

import io.selvifen.scrollit.data.OfflineSchedule
import io.selvifen.scrollit.data.Settings

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class OfflineScheduleCollector(
    private val scheduled: Ref.ObjectRef<Settings?>,
    private val model: FeedViewModel,
) : FlowCollector<Settings> {

    override suspend fun emit(value: Settings) {
        // Apply the offline schedule on the first settings and whenever it changes.
        val previous = scheduled.element
        if (previous == null || FeedViewModel.offlineScheduleChanged(previous, value)) {
            OfflineSchedule.apply(model.getApplication(), value)
            // Set only after apply returns, so if apply throws, the next emission compares against
            // the old value and tries again.
            scheduled.element = value
        }
        // Runs on every emission, not only when the schedule was reapplied.
        model.applyOffline(value)
    }
}
