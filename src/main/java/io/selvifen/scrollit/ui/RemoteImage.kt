/*
 * Draws a picture fetched with coil, walking on to the next address each time one fails to load.
 * LocalAnimateImages says whether pictures in this part of the tree may animate: the pager page
 * and the comments pane in view get true, their preloaded neighbours false.
 */
package io.selvifen.scrollit.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import coil.compose.AsyncImage
import coil.request.ImageRequest

/** Whether pictures may animate here; true where nothing provides a value. */
val LocalAnimateImages: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

/**
 * The picture at [url], or at the first of [fallbackUrls] that loads once [url] fails. A
 * [decodeSize] decodes it at that size instead of the drawn size (a zoomed picture needs more
 * pixels than its box).
 */
@Composable
fun RemoteImage(
    url: String,
    fallbackUrls: List<String>?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    decodeSize: IntSize? = null,
) {
    val context = LocalContext.current
    val animate = LocalAnimateImages.current
    val addresses = remember(url, fallbackUrls) { (listOf(url) + fallbackUrls.orEmpty()).distinct() }
    var at by remember(addresses) { mutableIntStateOf(0) }
    // Only pictures that may animate fade in; a preloaded neighbour just appears.
    val request = remember(addresses, at, animate, decodeSize) {
        ImageRequest.Builder(context)
            .data(addresses[at])
            .crossfade(animate)
            .apply { decodeSize?.takeIf { it.width > 0 && it.height > 0 }?.let { size(it.width, it.height) } }
            .build()
    }
    AsyncImage(
        model = request,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
        // The last address failing leaves coil's empty error state.
        onError = { if (at < addresses.lastIndex) at++ },
    )
}
