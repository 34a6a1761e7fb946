/*
 * Acts as the WebChromeClient that forwards progress and title to callbacks and hosts a page's
 * fullscreen custom view on the activity's decor view. custom and callback hold the one view being
 * shown. onShowCustomView sets them and exitFullscreen clears them, so either the page or the host
 * can end fullscreen, and onFullscreenChange fires once for each change. With quiet set, dialog
 * and permission hooks settle each request at once.
 */
package io.selvifen.scrollit.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Chrome for the in-app browser: reports load progress and the page title, and
 * shows a page's fullscreen custom view (such as `<video>` fullscreen) over the
 * activity's decor view.
 *
 * With [quiet], JavaScript dialogs are answered without being shown, and
 * permission and geolocation requests are denied.
 */
class FullscreenChrome(
    private val activity: Activity?,
    private val onProgress: (Int) -> Unit = {},
    private val onTitle: (String) -> Unit = {},
    private val onFullscreenChange: (Boolean) -> Unit = {},
    private val quiet: Boolean = false,
) : WebChromeClient() {

    // Non-null exactly while a custom view is attached to the decor, which blocks a second show.
    private var custom: View? = null
    private var callback: CustomViewCallback? = null

    override fun onProgressChanged(view: WebView, newProgress: Int) = onProgress(newProgress)
    override fun onReceivedTitle(view: WebView, title: String?) = onTitle(title.orEmpty())

    override fun onShowCustomView(view: View, cb: CustomViewCallback) {
        val decor = activity?.window?.decorView as? ViewGroup
        // Without a decor, or while a view is already shown, the request is refused by telling the
        // page the view is hidden, so it isn't left waiting.
        if (decor == null || custom != null) { cb.onCustomViewHidden(); return }
        custom = view
        callback = cb
        decor.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        onFullscreenChange(true)
    }

    override fun onHideCustomView() = exitFullscreen()

    /** Dismisses the fullscreen custom view, if one is showing. */
    fun exitFullscreen() {
        // Nothing shown means a no-op, so repeated calls never fire onFullscreenChange(false)
        // twice.
        val view = custom ?: return
        (activity?.window?.decorView as? ViewGroup)?.removeView(view)
        custom = null
        callback?.onCustomViewHidden()
        callback = null
        onFullscreenChange(false)
    }

    // When quiet, dialogs are resolved immediately instead of being shown.
    override fun onJsAlert(v: WebView, url: String?, message: String?, r: JsResult): Boolean =
        if (quiet) { r.confirm(); true } else false

    // Cancelling makes the page's confirm() return false; returning true tells the WebView the
    // dialog is handled.
    override fun onJsConfirm(v: WebView, url: String?, message: String?, r: JsResult): Boolean =
        if (quiet) { r.cancel(); true } else false

    // A cancelled prompt returns null to the page.
    override fun onJsPrompt(v: WebView, url: String?, message: String?, default: String?, r: JsPromptResult): Boolean =
        if (quiet) { r.cancel(); true } else false

    // Confirming lets the page unload without asking.
    override fun onJsBeforeUnload(v: WebView, url: String?, message: String?, r: JsResult): Boolean =
        if (quiet) { r.confirm(); true } else false

    override fun onPermissionRequest(request: PermissionRequest) =
        if (quiet) request.deny() else super.onPermissionRequest(request)

    override fun onGeolocationPermissionsShowPrompt(origin: String?, cb: GeolocationPermissions.Callback?) {
        // Denies the origin, and the third argument false means the answer isn't retained.
        if (quiet) cb?.invoke(origin, false, false) else super.onGeolocationPermissionsShowPrompt(origin, cb)
    }
}
