/*
 * Holds the feed screen's state and routes user actions to stored preferences, comment loading and
 * Reader sign-in checks. Preference writes run in viewModelScope coroutines, so they finish after
 * the setter returns. Comment state in _state is keyed by post name, and putComments replaces one
 * entry at a time. _accountSignedIn is refreshed by refreshAccount before checkAccount and
 * signInClosed read it, and signInClosed may fall back to signed out and post a note through
 * _message.
 */
package io.selvifen.scrollit

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.selvifen.scrollit.data.CombinedFeed
import io.selvifen.scrollit.data.Comment
import io.selvifen.scrollit.data.ErrorLog
import io.selvifen.scrollit.data.Post
import io.selvifen.scrollit.data.PostSource
import io.selvifen.scrollit.data.Prefs
import io.selvifen.scrollit.data.ReaderAccount
import io.selvifen.scrollit.data.ReaderSignIn
import io.selvifen.scrollit.data.Settings
import io.selvifen.scrollit.data.Sort
import io.selvifen.scrollit.data.TimeRange
import io.selvifen.scrollit.data.WebExtractor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FeedViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = Prefs(application)

    private val extractor = WebExtractor(application)

    /**
     * The combined browser source is used when settings.browserSource is true; otherwise source
     * returns the RSS client.
     */
    private val browser = CombinedFeed(
        listOf(RedditBrowser(application.applicationContext), AtomFeedClient())
    )

    private val rss: PostSource = RssClient()

    private val _state = MutableStateFlow(FeedState())

    private val _message = MutableStateFlow<String?>(null)

    private val _accountSignedIn = MutableStateFlow(false)

    /**
     * Comment loading is handed to CommentReads, which is given this view model.
     */
    private val commentReads = CommentReads(this)

    companion object {
        /** Whether a settings change affects the offline sync schedule. */
        internal fun offlineScheduleChanged(old: Settings, new: Settings): Boolean =
            old.offlineMode != new.offlineMode ||
                old.offlineMobileData != new.offlineMobileData ||
                old.browserSource != new.browserSource
    }

    /** Pick the source for the current settings. */
    private fun source(s: Settings): PostSource =
        if (s.browserSource) browser else rss

    fun loadComments(post: Post, force: Boolean = false, deepen: Boolean = false) {
        commentReads.load(post, force, deepen)
    }

    fun deepenComments(post: Post) {
        // Deepening always reloads, because force is passed as true along with deepen.
        loadComments(post, true, true)
    }

    /** Collapse the comment if it is expanded, expand it if it is collapsed. */
    fun toggleCollapse(post: Post, comment: Comment) {
        // A post with no loaded comment state has nothing to toggle, so the call leaves state
        // unchanged.
        val state = _state.value.comments[post.name] ?: return
        val collapsed = state.collapsed.toMutableSet()
        // add returns false when the name is already present, so with collapsed = {a}, toggling a
        // gives {} and toggling b gives {a, b}.
        if (!collapsed.add(comment.name)) {
            collapsed.remove(comment.name)
        }
        putComments(post.name, state.copy(collapsed = collapsed))
    }

    private fun putComments(postName: String, value: CommentsState) {
        // update applies the copy to the latest value, so concurrent writes for different posts
        // keep each other's entries.
        _state.update { it.copy(comments = it.comments + (postName to value)) }
    }

    fun setSubreddit(value: String) = viewModelScope.launch {
        // Whitespace is trimmed before one leading "r/" is removed, so " r/android " is stored as
        // "android", while "r/r/x" keeps "r/x".
        prefs.setSubreddit(value.trim().removePrefix("r/"))
    }

    fun setSort(value: Sort) = viewModelScope.launch { prefs.setSort(value) }

    fun setTimeRange(value: TimeRange) = viewModelScope.launch { prefs.setTimeRange(value) }

    fun setHideRead(value: Boolean) = viewModelScope.launch { prefs.setHideRead(value) }

    fun setHideNsfw(value: Boolean) = viewModelScope.launch { prefs.setHideNsfw(value) }

    /**
     * Re-check whether Reader is signed in through the account stored by the sign-in
     * dialogs. A failed check counts as signed out.
     */
    fun refreshAccount() {
        // An exception from the check is treated the same as signed out.
        _accountSignedIn.value = runCatching { ReaderAccount.signedIn() }.getOrDefault(false)
    }

    /** Re-check sign-in from a gated action and return the result. */
    fun checkAccount(): Boolean {
        refreshAccount()
        return _accountSignedIn.value
    }

    /**
     * Choose how to treat over-18 media. Any choice other than signed in stops the
     * extractor from using the account.
     */
    fun setReaderSignIn(value: ReaderSignIn) {
        // The extractor is switched off at once, before the preference write that runs later in
        // the coroutine.
        if (value != ReaderSignIn.SIGNED_IN) extractor.useAccount(false)
        viewModelScope.launch {
            prefs.setReaderSignIn(value)
        }
    }

    /**
     * Set the over-18 choice through [Prefs.chooseNsfw] instead of
     * [Prefs.setReaderSignIn]. Any choice other than signed in stops the extractor
     * from using the account.
     */
    fun chooseNsfw(value: ReaderSignIn) {
        if (value != ReaderSignIn.SIGNED_IN) extractor.useAccount(false)
        viewModelScope.launch { prefs.chooseNsfw(value) }
    }

    /**
     * Called when the sign-in screen closes. Logs whether a session was found and,
     * when the signed-in reader is chosen, retries the walled posts if signed in or
     * falls back to signed out otherwise.
     */
    fun signInClosed() {
        refreshAccount()
        val signedIn = _accountSignedIn.value
        // Cookie names only feed the log line; if reading them fails, the log gets an empty
        // string.
        val cookieState = runCatching { ReaderAccount.cookieNames().toString() }.getOrDefault("")
        ErrorLog.record(
            "account",
            if (signedIn) "Signed-in reader: signed in"
            else "Signed-in reader: no session after the sign-in screen",
            null, "cookie names: $cookieState",
        )
        viewModelScope.launch {
            // Reads one settings snapshot; when the signed-in reader is not chosen, closing the
            // screen only logs.
            val current = prefs.settings.first()
            if (!current.signedInReader) return@launch
            if (signedIn) {
                retryWalls()
            } else {
                // Going through setReaderSignIn also stops the extractor from using the account,
                // not just the stored choice.
                setReaderSignIn(ReaderSignIn.SIGNED_OUT)
                _message.value = "Not signed in, so Scrollit stays signed out. Over-18 posts open in the browser."
            }
        }
    }
}
