/*
 * Bundles the flags, view model, two callbacks and four states so that a single object can act as
 * a String callback.
 */
package io.selvifen.scrollit

import androidx.compose.runtime.MutableState

// Forwards the received string together with the captured values to routeLink.
class AppRootLinkRouter(
    val redditLinksAsPosts: Boolean,
    val model: FeedViewModel,
    val youTubeLinksToApp: Boolean,
    val openExternal: (String) -> Unit,
    val inAppBrowser: Boolean,
    val onOpenLink: (String) -> Unit,
    val screenState: MutableState<Screen>,
    val postReturnToState: MutableState<Screen>,
    val browserUrl: MutableState<String?>,
    val browserReturnToState: MutableState<Screen>
) : (String) -> Unit {
  /**
   * The captured values go in their declaration order, with the incoming string last.
   */
  public override fun invoke(url: String) = routeLink(redditLinksAsPosts, model, youTubeLinksToApp,
      openExternal, inAppBrowser, onOpenLink, screenState, postReturnToState, browserUrl,
      browserReturnToState, url)
}
