/*
 * Serves as a DisposableEffect result: when the effect leaves composition or restarts on new keys,
 * dispose removes from the player the listener this object was built with.
 */
package io.selvifen.scrollit.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Detaches the [VideoPlayerListener] from the player when the effect leaves composition. */
internal class VideoPlayerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: VideoPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        this.exoPlayer.removeListener(this.listener)
    }
}
