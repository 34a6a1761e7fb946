/*
 * Renders the offline settings panel from the loaded settings and the current offline state, and
 * sends every user action back to FeedViewModel.
 */
package io.selvifen.scrollit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier

import io.selvifen.scrollit.data.Settings
import io.selvifen.scrollit.ui.OfflineSettingsSection

// Shows the offline settings section once the settings are loaded, wiring each action to the view model.
internal class AppRootOfflineSettingsSection(
    private val settings: Settings?,
    private val viewModel: FeedViewModel,
    private val offlineState: State<OfflineState>
) {
  /**
   * Reading offlineState.value during composition makes this content recompose whenever the
   * offline state changes.
   */
  @Composable
  operator fun invoke() {
    // While settings is null, nothing is emitted.
    if (settings != null) {
      // The arguments are positional, so the eight callbacks must keep the order of
      // OfflineSettingsSection's parameters; a plain Modifier and false come last.
      OfflineSettingsSection(
          settings,
          offlineState.value,
          { viewModel.setOfflineMode(it) },
          { viewModel.downloadNow() },
          { viewModel.cancelDownload() },
          { viewModel.setOfflineMobileData(it) },
          { viewModel.setOfflineVideos(it) },
          { viewModel.setOfflineDeleteRead(it) },
          { viewModel.setOfflineBudgetMb(it) },
          { viewModel.deleteDownloads() },
          Modifier,
          false
      )
    }
  }
}

/** The offline part of Settings, drawn where SettingsScreen places its overlay. */
@Composable
internal fun SettingsOverlay(settings: Settings?, viewModel: FeedViewModel, offline: OfflineState) {
  AppRootOfflineSettingsSection(settings, viewModel, rememberUpdatedState(offline))()
}
