/*
 * Feeds Media3 player callbacks into Compose state: the playing flag goes into a MutableState, and
 * each known video size becomes a width/height ratio passed to the callback ratioKnown holds at
 * that moment.
 */
package io.selvifen.scrollit.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

/**
 * Mirrors the player's playing state and reports the video's display aspect ratio once it is known.
 */
internal class VideoPlayerListener(
    private val playing: MutableState<Boolean>,
    private val ratioKnown: State<(Float) -> Unit>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Unknown 0x0 sizes are skipped, which avoids a zero or undefined ratio.
        if (videoSize.width > 0 && videoSize.height > 0) {
            // Fold the pixel-aspect ratio in so anamorphic media layout at its real shape.
            val par = if (videoSize.pixelWidthHeightRatio > 0f) videoSize.pixelWidthHeightRatio else 1f
            // Example: 1440x1080 at pixel ratio 4/3 reports 1920/1080, about 1.78.
            this.ratioKnown.value((videoSize.width * par) / videoSize.height)
        }
    }
}
