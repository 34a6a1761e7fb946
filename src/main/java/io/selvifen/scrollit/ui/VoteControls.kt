/*
 * Draws up and down vote arrows whose state comes from a VoteBook supplied through LocalVotes.
 * VoteArrow reads the item's current vote from the book, then derives an icon, a spoken
 * description and an animated tint from it. On a press it plays a haptic and forwards the press to
 * the book. The arrow keeps no state of its own, so what it shows is whatever book.on returns at
 * composition.
 */
package io.selvifen.scrollit.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.selvifen.scrollit.data.Vote

/**
 * Vote state read by [VoteArrow]; defaults to [VoteBook.none] when nothing provides one.
 */
val LocalVotes: ProvidableCompositionLocal<VoteBook> = compositionLocalOf { VoteBook.none }

/**
 * [score] with the direction of [vote] applied on top.
 */
fun scoreWithVote(score: Int, vote: Vote): Int = score + vote.dir

/**
 * Tint for [button]: primary when an upvote is chosen, secondary when a downvote is, and
 * onSurfaceVariant otherwise. Changes are animated.
 */
@Composable
fun voteTint(vote: Vote, button: Vote): Color {
    // The mismatch test runs first, so an arrow that is not the chosen one is always neutral: vote
    // DOWN on the UP button gives onSurfaceVariant, while vote UP on the UP button gives primary.
    val target = when {
        vote != button -> MaterialTheme.colorScheme.onSurfaceVariant
        button == Vote.UP -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.secondary
    }
    // Each arrow animates its own tint toward the target with the Motion.fast spec whenever the
    // vote changes.
    val tint by animateColorAsState(target, Motion.fast(), label = "vote")
    return tint
}

/**
 * An up or down arrow for the item [name]. Pressing it presses [button] in the current
 * [LocalVotes] book; pressing the chosen arrow again takes the vote back.
 */
@Composable
fun VoteArrow(
    name: String,
    button: Vote,
    size: Dp = 38.dp,
    glyph: Dp = 19.dp,
) {
    val book = LocalVotes.current
    val haptics = rememberHaptics()
    val vote = book.on(name)
    // The click lambda captures chosen from this composition, so the haptic matches the state the
    // user saw: release when undoing a vote, confirm when casting one.
    val chosen = vote == button
    IconButton(
        onClick = {
            if (chosen) haptics.release() else haptics.confirm()
            book.press(name, button)
        },
        Modifier.size(size),
    ) {
        Icon(
            imageVector = if (button == Vote.UP) Icons.Filled.ArrowUpward else Icons.Filled.ArrowDownward,
            contentDescription = when {
                // Chosen cases come first, so screen readers announce a removal for the selected
                // arrow and the plain action otherwise.
                chosen && button == Vote.UP -> "Remove upvote"
                chosen -> "Remove downvote"
                button == Vote.UP -> "Upvote"
                else -> "Downvote"
            },
            Modifier.size(glyph),
            tint = voteTint(vote, button),
        )
    }
}
