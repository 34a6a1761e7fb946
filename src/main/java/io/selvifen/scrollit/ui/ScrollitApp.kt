/*
 * The app's entry composable, called by MainActivity: hands the activity's view model, shared link
 * and system actions to the root screen (AppRoot) under the names it uses.
 */
package io.selvifen.scrollit.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.selvifen.scrollit.AppRoot
import io.selvifen.scrollit.FeedViewModel
import io.selvifen.scrollit.data.Post

/**
 * The whole app. A link in [sharedLink] is routed once the settings are ready, then cleared, so
 * it is not handled twice.
 */
@Composable
fun ScrollitApp(
    viewModel: FeedViewModel,
    sharedLink: MutableState<String?>,
    onOpenLink: (String) -> Unit,
    onOpenExternally: (String) -> Unit,
    onSharePost: (Post) -> Unit,
    onShareText: (String, String) -> Unit,
    onFocusMode: (Boolean) -> Unit,
    onPreviewHue: (Float?) -> Unit,
    onOpenDefaultAppSettings: () -> Unit,
) {
    AppRoot(
        model = viewModel,
        onOpenLink = onOpenLink,
        openExternal = onOpenExternally,
        onShare = onSharePost,
        onShareText = onShareText,
        onImmersiveChange = onFocusMode,
        sharedLink = sharedLink.value,
        onSharedLinkConsumed = { sharedLink.value = null },
        onOpenDefaultAppSettings = onOpenDefaultAppSettings,
        onCustomHuePreview = onPreviewHue,
    )
}
