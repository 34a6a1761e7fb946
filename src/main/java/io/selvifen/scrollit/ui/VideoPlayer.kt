/*
 * Shows a video through the app's one VideoHolder: the holder's shared player is attached to this
 * PlayerView while it is composed and detached when it leaves. Once every rendition has failed,
 * the holder's failure note and a retry take the player's place.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import io.selvifen.scrollit.data.Media

/**
 * [video] playing in a [PlayerView] with its own controls, started at once when [playWhenReady].
 * A long press saves the clip; the screen stays on while it plays if the setting asks for that.
 */
@Composable
internal fun VideoPlayer(video: Media.Video, modifier: Modifier = Modifier, playWhenReady: Boolean = false) {
    val context = LocalContext.current
    val holder = LocalVideoHolder.current
    val key = streamOf(video)
    val exo = remember(video) { holder.player(context, video) }
    // Read as Compose state, so a last failing rendition swaps the player for the note.
    val failure = holder.failureOf(key)
    if (exo == null || failure != null) {
        VideoFailureNote(failure ?: "This video has no stream to play.", modifier) { holder.retry(key) }
        return
    }
    val playing = remember { mutableStateOf(false) }
    var ratio by remember(video) {
        mutableFloatStateOf(if (video.width > 0 && video.height > 0) video.width.toFloat() / video.height else 16f / 9f)
    }
    val ratioKnown = rememberUpdatedState<(Float) -> Unit> { ratio = it }
    DisposableEffect(exo) {
        val listener = VideoPlayerListener(playing, ratioKnown)
        exo.addListener(listener)
        if (playWhenReady) exo.play()
        VideoPlayerDisposable(exo, listener)
    }
    val keepOn = LocalKeepScreenOn.current && playing.value
    AndroidView(
        factory = { PlayerView(it) },
        modifier = modifier
            .aspectRatio(ratio)
            .onHold(onHold = rememberSaveVideo(video)),
        update = { view ->
            holder.attach(view, exo)
            view.keepScreenOn = keepOn
        },
        onRelease = { holder.detach(it) },
    )
}

/** What was tried for a video that won't play, with a way to try again. */
@Composable
private fun VideoFailureNote(tried: String, modifier: Modifier, onRetry: () -> Unit) {
    Column(
        modifier
            .background(Color.Black)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("This video won't play", color = Color.White, style = MaterialTheme.typography.titleSmall)
        Text(tried, color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = onRetry) { Text("Try again") }
    }
}
