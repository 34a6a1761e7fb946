/*
 * The grip between the post pane and the comments pane: drags along [orientation] report their
 * deltas, the end of a drag is reported once, and a tap asks for the other preset split.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A thin bar with a grip, across the layout for [Orientation.Vertical], upright for horizontal. */
@Composable
internal fun SplitHandle(
    orientation: Orientation,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val upright = orientation == Orientation.Horizontal
    Box(
        modifier
            .then(if (upright) Modifier.fillMaxHeight().width(16.dp) else Modifier.fillMaxWidth().height(16.dp))
            .draggable(rememberDraggableState(onDrag), orientation, onDragStopped = { onDragEnd() })
            .clickable(onClickLabel = "Switch split", onClick = onToggle),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .size(if (upright) 4.dp else 40.dp, if (upright) 40.dp else 4.dp)
                .background(MaterialTheme.colorScheme.outline, CircleShape),
        )
    }
}
