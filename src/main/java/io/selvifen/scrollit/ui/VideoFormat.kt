/*
 * Playback formats with display labels and MIME types; MP4 carries none.
 */
package io.selvifen.scrollit.ui

/** A playable format the detail window can try. */
enum class VideoFormat(val label: String, val mimeType: String?) {
    DASH("DASH", "application/dash+xml"),
    MP4("mp4", null),
    HLS("HLS", "application/x-mpegURL"),
}
