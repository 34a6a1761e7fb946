package io.selvifen.scrollit.ui

/**
 * One rendition a video can be fetched as: its container [format] and where to fetch it.
 *
 * [VideoHolder] plays through these in the order [playbackOrder] lists them.
 */
data class VideoSource(val format: VideoFormat, val url: String)
