/*
 * Turns the current settings into WorkManager state. Each apply call either enqueues or cancels
 * one unique periodic job named WORK. Because the job is unique, calling apply again after every
 * settings change replaces the job instead of adding another.
 */
package io.selvifen.scrollit.data

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Keeps the background download job scheduled exactly when it's wanted — offline mode "also when
 * closed" with the browser source on, behind the "enable mobile data" setting and only while
 * charging — and off otherwise.
 */
object OfflineSchedule {
    private const val WORK = "offline-download"

    /** How many hours Android waits at minimum between runs of the periodic download. */
    private const val PERIOD_HOURS = 3L

    fun apply(context: Context, settings: Settings) {
        // Scheduling touches WorkManager, which can fail. Catch so a failure here only means no
        // background downloads, and is recorded.
        try {
            val wm = WorkManager.getInstance(context)
            if (settings.offlineMode == OfflineMode.ALSO_CLOSED && settings.browserSource) {
                // With mobile data allowed, any connected network is enough; otherwise only an
                // unmetered one is. Charging is required in both cases.
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(
                        if (settings.offlineMobileData) NetworkType.CONNECTED else NetworkType.UNMETERED,
                    )
                    .setRequiresCharging(true)
                    .build()
                val request = PeriodicWorkRequestBuilder<OfflineWorker>(PERIOD_HOURS, TimeUnit.HOURS)
                    .setConstraints(constraints)
                    .build()
                // UPDATE keeps an already scheduled job and applies the new constraints to it, so
                // changing the mobile-data setting takes effect without starting a second job.
                wm.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE, request)
            } else {
                wm.cancelUniqueWork(WORK)
            }
        } catch (e: Throwable) {
            ErrorLog.record("offline", "Could not schedule background downloads", e)
        }
    }
}
