/*
 * Holds shared durations, easing curves and animation specs so that UI motion stays consistent,
 * and each tween helper pairs one duration with one curve.
 */
package io.selvifen.scrollit.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** One shared set of motion values for the UI. */
object Motion {
    /** Short duration, in milliseconds. */
    const val FAST = 160

    /** Medium duration, in milliseconds. */
    const val MEDIUM = 280

    /** Standard easing curve. */
    val Standard = CubicBezierEasing(0.2f, 0f, 0f, 1f)

    /** Weighted harder toward the start of the motion (the M3 "emphasized" curve). */
    val Emphasized = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)

    /** Slightly bouncy spring. */
    fun <T> springy(): FiniteAnimationSpec<T> =
        spring(dampingRatio = 0.55f, stiffness = Spring.StiffnessMediumLow)

    /**
     * A 160 ms tween on the Standard curve, used for quick transitions.
     */
    fun <T> fast(): FiniteAnimationSpec<T> = tween(durationMillis = FAST, easing = Standard)

    /**
     * A 280 ms tween on the Emphasized curve, so longer moves start quickly and settle slowly.
     */
    fun <T> medium(): FiniteAnimationSpec<T> = tween(durationMillis = MEDIUM, easing = Emphasized)
}

/**
 * Fixed sweep offset used in place of [rememberShimmerSweep] when animation is
 * off. Held as a [State] so the placeholder shape never has to branch on the
 * setting.
 */
internal val StaticShimmerSweep = object : State<Float> {
    // At 300 px the band always covers x = 300 to 720 in each block, so a still placeholder still
    // shows one fixed highlight.
    override val value = 300f
}

/**
 * Infinitely repeating shimmer gradient-offset sweep. The returned state is
 * passed into every [ShimmerBlock] of a placeholder so they stay in phase.
 */
@Composable
internal fun rememberShimmerSweep(): State<Float> {
    // The transition is remembered, so the animation keeps running across recompositions instead
    // of restarting.
    val transition = rememberInfiniteTransition(label = "shimmer")
    // The offset moves linearly from -700 to 1600 px every 1500 ms, then jumps back. That is about
    // 1.53 px per ms. The 420 px band starts at -700 to -280, fully left of the block, and ends at
    // 1600 to 2020.
    return transition.animateFloat(
        initialValue = -700f,
        targetValue = 1600f,
        animationSpec = infiniteRepeatable(tween(1500, easing = LinearEasing)),
        label = "shimmerOffset",
    )
}

/** A rounded shimmer block that inherits the sheen from the shared sweep [translate]. */
@Composable
fun ShimmerBlock(
    translate: State<Float>,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(8.dp),
) {
    val base = MaterialTheme.colorScheme.surfaceVariant
    val highlight = MaterialTheme.colorScheme.surfaceContainerHighest
    Box(
        modifier = modifier
            .clip(shape)
            .drawBehind {
                // The value is read inside drawBehind, not during composition, so each animation
                // frame only redraws the block and does not recompose it.
                val t = translate.value
                // The gradient spans block-local x = t to t + 420 with the highlight at the
                // middle. For example, t = 100 puts the peak at x = 310. Outside the band,
                // linearGradient's default clamp fills with base.
                drawRect(
                    brush = Brush.linearGradient(
                        colors = listOf(base, highlight, base),
                        start = Offset(t, 0f),
                        end = Offset(t + 420f, 0f),
                    ),
                )
            },
    )
}

/**
 * A whole-screen "post loading" placeholder: a poster line, a two-line title,
 * then the media well and a few comment stand-ins.
 */
@Composable
fun PostSkeleton(modifier: Modifier = Modifier, animated: Boolean = true) {
    // When animated is false, no transition is created and every block gets the constant 300 px
    // offset.
    val t = if (animated) rememberShimmerSweep() else StaticShimmerSweep
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ShimmerBlock(t, Modifier.size(width = 120.dp, height = 12.dp), RoundedCornerShape(6.dp))
        ShimmerBlock(t, Modifier.fillMaxWidth().height(24.dp), RoundedCornerShape(8.dp))
        ShimmerBlock(t, Modifier.fillMaxWidth(0.7f).height(24.dp), RoundedCornerShape(8.dp))
        ShimmerBlock(t, Modifier.fillMaxWidth().height(220.dp), RoundedCornerShape(14.dp))
        ShimmerBlock(t, Modifier.size(width = 160.dp, height = 16.dp), RoundedCornerShape(6.dp))
        // The three comment rows use different line widths so the placeholder looks less uniform.
        CommentSkeletonRow(t, lineFraction = 0.95f)
        CommentSkeletonRow(t, lineFraction = 0.75f)
        CommentSkeletonRow(t, lineFraction = 0.85f)
    }
}

@Composable
private fun CommentSkeletonRow(t: State<Float>, lineFraction: Float) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        ShimmerBlock(t, Modifier.size(width = 90.dp, height = 10.dp), RoundedCornerShape(5.dp))
        ShimmerBlock(t, Modifier.fillMaxWidth(lineFraction).height(13.dp), RoundedCornerShape(6.dp))
    }
}

/** Indentation step for nested comment threads. */
internal val ThreadIndent = 11.dp
