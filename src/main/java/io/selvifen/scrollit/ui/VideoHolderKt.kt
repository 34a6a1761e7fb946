@file:JvmName("VideoHolderKt")

package io.selvifen.scrollit.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

import io.selvifen.scrollit.data.Media

/**
 * The app's [VideoHolder], provided once so every screen that plays video shares the same one. A
 * static local: the holder is not expected to change, so it never needs to be observed for changes.
 */
val LocalVideoHolder: ProvidableCompositionLocal<VideoHolder> = staticCompositionLocalOf { VideoHolder() }

/**
 * The order to try a video's renditions in: DASH first, then HLS, then the plain MP4 file.
 *
 * Only entries with a non-blank URL count, and they are deduplicated by URL so the same stream is
 * never tried twice.
 */
fun playbackOrder(video: Media.Video): List<VideoSource> =
    listOf(
        video.dashUrl?.takeIf { it.isNotBlank() }?.let { VideoSource(VideoFormat.DASH, it) },
        video.hlsUrl?.takeIf { it.isNotBlank() }?.let { VideoSource(VideoFormat.HLS, it) },
        video.fallbackUrl?.takeIf { it.isNotBlank() }?.let { VideoSource(VideoFormat.MP4, it) },
    ).filterNotNull().distinctBy { it.url }

/** The URL of the first rendition in [playbackOrder] for [video], or `null` if it has none. */
fun streamOf(video: Media.Video): String? = playbackOrder(video).firstOrNull()?.url

/**
 * Reduces a [PlaybackException.getErrorCodeName] to a short lowercase phrase, e.g.
 * `ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED` → "parsing container unsupported", or
 * `ERROR_CODE_IO_BAD_HTTP_STATUS` → "io bad http status".
 */
fun reasonOf(errorCodeName: String): String = errorCodeName
    .lowercase()
    .replace('_', ' ')
    .removePrefix("error code ")
