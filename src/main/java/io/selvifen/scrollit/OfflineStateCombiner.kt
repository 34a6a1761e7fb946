/*
 * Pairs offline storage usage with download progress into one OfflineState value.
 */
package io.selvifen.scrollit

import io.selvifen.scrollit.data.DownloadProgress
import io.selvifen.scrollit.data.OfflineUsage

internal fun combineOfflineState(
    usage: OfflineUsage,
    progress: DownloadProgress?,
) = OfflineState(usage, progress)
