/*
 * Holds the feed screen's state and routes user actions to preferences, the combined feed and the
 * web extractor. The _state, _message and _opened flows are what the actions update. retryWalls
 * and signOutReader switch the extractor's account use before anything reloads. Setters write
 * preferences inside viewModelScope and return the Job so callers can wait for the write.
 */
package io.selvifen.scrollit

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.selvifen.scrollit.data.AppFont
import io.selvifen.scrollit.data.AppPalette
import io.selvifen.scrollit.data.AppTextSize
import io.selvifen.scrollit.data.CombinedFeed
import io.selvifen.scrollit.data.Prefs
import io.selvifen.scrollit.data.ReaderAccount
import io.selvifen.scrollit.data.ReaderSignIn
import io.selvifen.scrollit.data.WebExtractor
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FeedViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Index into state.posts of the page on screen; retryWalls treats that post as visible.
     */
    private var currentIndex = 0
    private val prefs = Prefs(application)
    private val browser = CombinedFeed(RedditClient())
    private val extractor = WebExtractor(application)

    private val _state = MutableStateFlow(FeedState())

    // Messages shown to the user.
    private val _message = MutableStateFlow<String?>(null)

    // Null when no post is open.
    private val _opened = MutableStateFlow<OpenedPost?>(null)

    /**
     * Account use is turned off first, so later loads skip the account. The reader flag is reset
     * only if it was set. After the sign-out callback runs, the session is cleared in a coroutine
     * before refresh, so the reload runs without it.
     */
    fun signOutReader() {
        extractor.useAccount(false)
        if (_state.value.settings?.signedInReader == true) {
            setReaderSignIn(ReaderSignIn.SIGNED_OUT)
        }
        val application = getApplication<Application>()
        ReaderAccount.signOut(application) {
            refreshAccount()
            _message.value = "Signed out of the reader."
            viewModelScope.launch {
                ReaderAccount.clearSession(application)
                refresh()
            }
        }
    }

    internal fun retryWalls() {
        extractor.useAccount(true)
        val state = _state.value
        val settings = state.settings
        val opened = _opened.value
        // Posts the user is looking at: the current page and the opened post.
        val shown = setOfNotNull(state.posts.getOrNull(currentIndex)?.name, opened?.post?.name)
        // Only threads already loaded and marked age-gated are considered.
        val gated = state.comments.filterValues { it.ageGated }.keys
        // Drop age-gated threads that aren't on screen; reload the ones that are.
        _state.update { it.copy(comments = it.comments - (gated - shown)) }
        for (name in gated intersect shown) {
            // The post is found in the feed first, then in the opened post, since an opened post
            // may not be in the feed.
            val post = state.posts.firstOrNull { it.name == name }
                ?: opened?.post?.takeIf { it.name == name }
            if (post != null) {
                loadComments(post, true)
            }
        }
        // A wall on the feed, or the subreddit left out at the gate, needs a full refresh.
        val leftOut = settings != null && browser.leftOutAtGate(settings.subreddit)
        if (state.wallUrl != null || leftOut) {
            refresh()
        }
        if (opened != null && opened.ageGated) {
            retryOpenPost()
        }
    }

    fun setBlurNsfw(value: Boolean): Job = viewModelScope.launch {
        prefs.setBlurNsfw(value)
    }

    fun setLargeComments(value: Boolean): Job = viewModelScope.launch {
        prefs.setLargeComments(value)
    }

    fun setFont(value: AppFont): Job = viewModelScope.launch {
        prefs.setFont(value)
    }

    fun setPalette(value: AppPalette): Job = viewModelScope.launch {
        prefs.setPalette(value)
    }

    // Picking a hue also switches to the custom palette.
    fun setCustomHue(value: Float): Job = viewModelScope.launch {
        prefs.setCustomHue(value)
        prefs.setPalette(AppPalette.CUSTOM)
    }

    fun setTextSize(value: AppTextSize): Job = viewModelScope.launch {
        prefs.setTextSize(value)
    }

    fun setInAppBrowser(value: Boolean): Job = viewModelScope.launch {
        prefs.setInAppBrowser(value)
    }

    fun setRedditLinksAsPosts(value: Boolean): Job = viewModelScope.launch {
        prefs.setRedditLinksAsPosts(value)
    }
}
