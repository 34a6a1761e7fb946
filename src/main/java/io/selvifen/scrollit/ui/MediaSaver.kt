/*
 * Supports saving feed media with a long-press: a gate decides when a storage action may run, a
 * press detector works alongside scrolling, and two composables build the save actions. A caller
 * usually passes one of those actions to onHold, which plays a haptic and then hands the download
 * to the current gate.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.selvifen.scrollit.data.Media
import io.selvifen.scrollit.data.MediaDownloader

/** App-wide [StorageGate]; by default it runs the action right away. */
val LocalStorageGate: ProvidableCompositionLocal<StorageGate> = staticCompositionLocalOf {
    StorageGate { it() }
}

/**
 * Long-press that doesn't fight the scrolling feed. It watches at the `Initial` pass and fires
 * [onHold] only when the finger stays down and still until the long-press timeout. [ignoreBottom]
 * keeps touches that start near the bottom edge from arming it.
 */
@Composable
fun Modifier.onHold(
    ignoreBottom: Dp = 0.dp,
    onHold: () -> Unit,
): Modifier {
    // Holds the newest onHold, so the gesture loop, which restarts only when ignoreBottom changes,
    // never calls an outdated lambda.
    val latest by rememberUpdatedState(onHold)
    return pointerInput(ignoreBottom) {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // Example: with a height of 1000 px and ignoreBottom of 48 dp at density 2, the cutoff
            // is 96 px, so a down below y 904 is skipped.
            if (down.position.y > size.height - ignoreBottom.toPx()) return@awaitEachGesture
            // This is null only when the timeout fires before endsOrMoves returns.
            val completed = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                // Returns early on release, a second finger or a drag past touch slop.
                endsOrMoves(down, viewConfiguration.touchSlop)
            }
            // Only a hold that outlasts the timeout counts as a long-press.
            if (completed == null) latest()
        }
    }
}

/**
 * Suspends until the tracked pointer lifts or disappears, a second finger goes down, or the
 * pointer moves farther than [touchSlop] from where it went down.
 */
private suspend fun AwaitPointerEventScope.endsOrMoves(down: PointerInputChange, touchSlop: Float) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Nothing in this loop consumes a change, so the feed still scrolls, and a tracked pointer
        // that drops out of the event ends the wait.
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        if (!change.pressed) return
        if (event.changes.count { it.pressed } > 1) return
        // With a slop of 8 px, a move of (6, 6) covers about 8.49 px and ends the hold.
        if ((change.position - down.position).getDistance() > touchSlop) return
    }
}

@Composable
fun rememberSavePicture(url: String, name: String?): () -> Unit {
    val context = LocalContext.current
    val gate = LocalStorageGate.current
    val haptics = rememberHaptics()
    // Context, gate and haptics are read during composition, and the returned action plays the
    // haptic at once and leaves it to the gate to decide when the save runs.
    return {
        haptics.hold()
        gate.whenAllowed { MediaDownloader.savePicture(context, url, name) }
    }
}

@Composable
fun rememberSaveVideo(video: Media.Video): () -> Unit {
    val context = LocalContext.current
    val gate = LocalStorageGate.current
    val haptics = rememberHaptics()
    return {
        haptics.hold()
        gate.whenAllowed { MediaDownloader.saveClip(context, video) }
    }
}
