/*
 * Lazily opens one SimpleCache under the app's cache directory, bounded by an LRU evictor, and
 * builds Media3 data source factories that read through it. The private cache method is the only
 * place it is created. It is synchronized because two SimpleCache instances may not use the same
 * folder. The failed flag makes a broken open permanent for the process. dataSourceFactory returns
 * the plain upstream factory when there is no cache, and mediaSourceFactory wraps that factory for
 * ExoPlayer.
 */
package io.selvifen.scrollit.data

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import java.io.File

/**
 * A process-wide cache of the media Media3 streams, so that media already fetched need not be
 * fetched again.
 *
 * A cache that fails to open is not retried, and playback then reads straight from the upstream
 * source without it.
 */
object VideoCache {

    /** 160 MiB. */
    private const val MAX_BYTES = 160L * 1024L * 1024L

    private var cache: SimpleCache? = null
    private var failed = false

    @Synchronized
    private fun cache(context: Context): SimpleCache? {
        cache?.let { return it }
        if (failed) return null
        return runCatching {
            SimpleCache(
                File(context.applicationContext.cacheDir, "video_cache"),
                LeastRecentlyUsedCacheEvictor(MAX_BYTES),
                StandaloneDatabaseProvider(context.applicationContext),
            )
        }.onFailure {
            // Not retried; videos keep streaming without the cache.
            failed = true
            ErrorLog.record("video", "The video cache would not open; streaming without it", it)
        }.getOrNull().also { cache = it }
    }

    @UnstableApi
    fun dataSourceFactory(context: Context): DataSource.Factory {
        // The application context keeps an Activity from being held by the process-wide cache.
        val upstream = DefaultDataSource.Factory(context.applicationContext)
        // Each call builds a new factory, but all of them share the one cache instance.
        val cache = cache(context) ?: return upstream
        return CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstream)
            // On a cache read error, bypass the cache and read from upstream instead.
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    /** A media source factory that reads through the cache. */
    @UnstableApi
    fun mediaSourceFactory(context: Context): MediaSource.Factory =
        DefaultMediaSourceFactory(dataSourceFactory(context))
}
