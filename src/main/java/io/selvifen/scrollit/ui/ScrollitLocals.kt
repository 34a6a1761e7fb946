/*
 * Composition locals that MainActivity provides from the settings, for the pictures and the video
 * player deep in the tree.
 */
package io.selvifen.scrollit.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** Whether pictures load at their full source size instead of Reddit's preview. */
val LocalFullSizePictures: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** Whether the screen stays on while a video plays. */
val LocalKeepScreenOn: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }
