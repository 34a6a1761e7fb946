/*
 * Wraps a BoxScope composable lambda together with a BoxWithConstraints scope, so that calling the
 * wrapper renders the lambda in that scope.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable

/**
 * Runs the pane's [content] with the BoxWithConstraints scope as its [BoxScope] receiver.
 */
internal class FitMediaToPaneContent(
    private val content: @Composable BoxScope.() -> Unit,
    private val boxWithConstraintsScope: BoxWithConstraintsScope,
) {
    @Composable
    operator fun invoke() {
        // Valid because BoxWithConstraintsScope extends BoxScope.
        content(this.boxWithConstraintsScope)
    }
}
