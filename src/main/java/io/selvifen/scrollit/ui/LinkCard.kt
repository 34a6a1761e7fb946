/*
 * The two ways a linked page shows: a card with its preview picture, domain and address, and for
 * YouTube videos a poster with a play button. Both hand the address to onOpenLink, whose router
 * sends YouTube links out to the YouTube app and other pages to the browser.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.selvifen.scrollit.data.Media

/** A tappable card for a linked page: preview picture, domain and address. */
@Composable
internal fun LinkCard(
    link: Media.Link,
    onOpenLink: (url: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        onClick = { onOpenLink(link.url) },
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            link.previewUrl?.let {
                RemoteImage(it, null, null, Modifier.size(64.dp).clip(MaterialTheme.shapes.small), ContentScale.Crop)
            }
            Column(Modifier.weight(1f)) {
                Text(link.domain, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
                Text(
                    link.url,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = "Open link")
        }
    }
}

/**
 * A YouTube video [videoId] as a 16:9 poster with a play button; a tap opens its watch page. There
 * is no embedded player, so [active] and [autoPlay] change nothing here.
 */
@Composable
internal fun YouTubeBlock(
    link: Media.Link,
    videoId: String,
    active: Boolean,
    onOpenLink: (url: String) -> Unit,
    modifier: Modifier = Modifier,
    autoPlay: Boolean = false,
) {
    Box(
        modifier
            .aspectRatio(16f / 9f)
            .background(Color.Black)
            .clickable { onOpenLink("https://www.youtube.com/watch?v=$videoId") },
        contentAlignment = Alignment.Center,
    ) {
        link.previewUrl?.let { RemoteImage(it, null, null, Modifier.fillMaxSize(), ContentScale.Crop) }
        Icon(
            Icons.Filled.PlayArrow,
            contentDescription = "Play on YouTube",
            modifier = Modifier
                .size(56.dp)
                .background(Color(0xFFE62117), CircleShape)
                .padding(8.dp),
            tint = Color.White,
        )
    }
}
