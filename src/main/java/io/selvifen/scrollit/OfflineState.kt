package io.selvifen.scrollit

import androidx.compose.runtime.Stable
import io.selvifen.scrollit.data.DownloadProgress
import io.selvifen.scrollit.data.OfflineUsage

/** How much the pool takes, and - while it is downloading - how far things have got. */
@Stable
data class OfflineState(
    val usage: OfflineUsage = OfflineUsage(),
    val progress: DownloadProgress? = null,
)
