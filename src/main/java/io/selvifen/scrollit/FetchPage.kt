package io.selvifen.scrollit

import io.selvifen.scrollit.data.PostPage
import io.selvifen.scrollit.data.PostSource
import io.selvifen.scrollit.data.Settings

/**
 * Fetches one feed page of the listing the settings name, after [after].
 */
internal suspend fun fetchPage(source: PostSource, settings: Settings, after: String?): PostPage =
    source.listing(settings.subreddit, settings.sortEnum, settings.timeRangeEnum, after)
