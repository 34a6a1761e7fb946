/*
 * Pages sideways through a gallery's pictures, with a chevron either side and a "2 / 5" count.
 * In the theatre each picture zooms; in a post pane a tap opens the theatre.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import io.selvifen.scrollit.data.GalleryImage
import kotlinx.coroutines.launch

/**
 * A gallery's [images], one a page. With [zoomable] each page is a [ZoomableImage]; otherwise a
 * plain picture that long-presses to save. Taps report the page's index to [onTap], and each
 * settled page goes to [onPageChange].
 */
@Composable
internal fun GalleryPager(
    images: List<GalleryImage>,
    modifier: Modifier,
    zoomable: Boolean,
    onTap: (index: Int) -> Unit,
    onPageChange: (index: Int) -> Unit,
) {
    // The page count comes from images.size, so an empty list gives no pages and images[page]
    // below is never read.
    val pager = rememberPagerState { images.size }
    val scope = rememberCoroutineScope()
    val pageChange by rememberUpdatedState(onPageChange)
    // rememberUpdatedState lets this effect, keyed only on the pager state, call the newest
    // onPageChange without restarting. snapshotFlow emits the current page as soon as collection
    // starts and then each new value, dropping repeats, so the caller hears page 0 first.
    LaunchedEffect(pager) { snapshotFlow { pager.currentPage }.collect { pageChange(it) } }
    Box(modifier) {
        // Pages are composed lazily, and page runs from 0 to images.lastIndex.
        HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
            val image = images[page]
            // A zoomable page handles its own gestures. A tap on either kind of page reports that
            // page's index, not the current one.
            if (zoomable) {
                // The fallback address becomes a one-item list, or an empty list when the image
                // has none.
                ZoomableImage(image.url, null, { onTap(page) }, listOfNotNull(image.fallbackUrl))
            } else {
                // The plain page keeps the picture whole with Fit, saves it on hold and reports
                // taps through onTap.
                RemoteImage(
                    image.url,
                    listOfNotNull(image.fallbackUrl),
                    null,
                    Modifier
                        .fillMaxSize()
                        .onHold(onHold = rememberSavePicture(image.url, null))
                        .clickable { onTap(page) },
                    ContentScale.Fit,
                )
            }
        }
        // The page is read once per composition, and the chevron lambdas capture it. For example,
        // with 5 images on page 1, the left chevron goes to 0, the right goes to 2, and the label
        // reads "2 / 5".
        val current = pager.currentPage
        // There is no left chevron on the first page.
        if (current > 0) {
            GalleryChevron(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Previous picture", Modifier.align(Alignment.CenterStart)) {
                // animateScrollToPage suspends, so it runs in the composition's scope, and that
                // work is cancelled when the pager leaves composition.
                scope.launch { pager.animateScrollToPage(current - 1) }
            }
        }
        // lastIndex is size - 1, so a one-picture gallery shows neither chevron.
        if (current < images.lastIndex) {
            GalleryChevron(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Next picture", Modifier.align(Alignment.CenterEnd)) {
                scope.launch { pager.animateScrollToPage(current + 1) }
            }
        }
        // The count is 1-based while pages are 0-based.
        Text(
            "${current + 1} / ${images.size}",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(10.dp)
                .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(10.dp))
                .padding(horizontal = 8.dp, vertical = 2.dp),
            color = Color.White,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** A round, dimmed button holding a [GalleryChevronIcon]. */
@Composable
private fun GalleryChevron(icon: ImageVector, description: String, modifier: Modifier, onClick: () -> Unit) {
    // The glyph is built once and rebuilt only when icon or description changes, so recomposing
    // the pager does not rebuild it.
    val glyph = remember(icon, description) { GalleryChevronIcon(icon, description) }
    // The padding comes before the background, so the dimmed circle sits inside a 6dp margin from
    // the pager's edge.
    IconButton(
        onClick = onClick,
        modifier = modifier
            .padding(6.dp)
            .background(Color.Black.copy(alpha = 0.45f), CircleShape),
    ) { glyph() }
}
