package io.selvifen.scrollit.data

/** What is stored: total bytes and number of posts. */
data class OfflineUsage(val bytes: Long = 0, val posts: Int = 0)
