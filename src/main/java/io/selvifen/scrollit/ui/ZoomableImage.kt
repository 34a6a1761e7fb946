/*
 * A full-window picture that pinches to zoom and pans while zoomed, plus the geometry the zoom
 * gestures share. Offsets are translations of a layer scaled about its centre, so a picture at
 * scale s may move at most (s - 1) / 2 of its box either way before an edge comes into view.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

/**
 * [offset] kept within what a picture of [size] scaled by [scale] can move: at scale 2 in a
 * 1000 px wide box, x stays within -500..500; at scale 1 it is always zero.
 */
internal fun boundOffset(offset: Offset, scale: Float, size: IntSize): Offset {
    val maxX = (size.width * (scale - 1f) / 2f).coerceAtLeast(0f)
    val maxY = (size.height * (scale - 1f) / 2f).coerceAtLeast(0f)
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}

/**
 * The offset that keeps the point under [centroid] in place while the scale goes from [oldScale]
 * to [newScale]. Zooming about the box's centre scales the offset alone: from 1x to 2x with no
 * offset, a centroid 100 px right of centre gives an offset of -100.
 */
internal fun zoomedOffset(offset: Offset, oldScale: Float, newScale: Float, centroid: Offset, size: IntSize): Offset {
    val fromCentre = centroid - Offset(size.width / 2f, size.height / 2f)
    return fromCentre - (fromCentre - offset) * (newScale / oldScale)
}

/** Reports the box a picture of [size] covers at [scale], the size worth decoding it at. */
internal fun zoomedTo(zoomBox: MutableState<IntSize>, scale: Float, size: IntSize) {
    zoomBox.value = IntSize((size.width * scale).roundToInt(), (size.height * scale).roundToInt())
}

/**
 * A picture filling the page, pinch-zoomable up to 6x. It shows [fullUrl] (or [url] when there
 * is none, or when full-size pictures are chosen), backed by [fallbackUrls], then [url], then
 * [alternateUrls]. A tap goes to [onTap]; a long press saves the picture.
 */
@Composable
internal fun ZoomableImage(
    url: String,
    fullUrl: String?,
    onTap: () -> Unit,
    fallbackUrls: List<String> = emptyList(),
    alternateUrls: List<String> = emptyList(),
    modifier: Modifier = Modifier,
) {
    val fullSize = LocalFullSizePictures.current
    val addresses = remember(url, fullUrl, fallbackUrls, alternateUrls, fullSize) {
        (listOfNotNull(if (fullSize) url else fullUrl ?: url) + fallbackUrls + url + alternateUrls).distinct()
    }
    val scale = remember(url) { mutableFloatStateOf(1f) }
    val offsetX = remember(url) { mutableFloatStateOf(0f) }
    val offsetY = remember(url) { mutableFloatStateOf(0f) }
    // Zero until the first zoom ends, which leaves the decode size to the drawn size.
    val zoomBox = remember(url) { mutableStateOf(IntSize.Zero) }
    val tap by rememberUpdatedState(onTap)
    RemoteImage(
        addresses.first(),
        addresses.drop(1),
        null,
        modifier
            .fillMaxSize()
            .onHold(onHold = rememberSavePicture(url, null))
            .pointerInput(Unit) { detectTapGestures(onTap = { tap() }) }
            .pointerInput(Unit) { awaitEachGesture { zoomGestures(scale, offsetX, offsetY, zoomBox) } }
            .graphicsLayer {
                scaleX = scale.floatValue
                scaleY = scale.floatValue
                translationX = offsetX.floatValue
                translationY = offsetY.floatValue
            },
        ContentScale.Fit,
        zoomBox.value,
    )
}
