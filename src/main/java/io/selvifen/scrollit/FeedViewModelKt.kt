/*
 * Turns fetch failures into short messages for the reader. Connection errors map to fixed text,
 * and over-18 refusals are recognised from RedditException. The age-gate notices choose their
 * ending based on whether the browser keeps sign-ins.
 */
@file:JvmName("FeedViewModelKt")

package io.selvifen.scrollit

import io.selvifen.scrollit.data.RedditException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/* A readable message for connection failures; null for anything else. */
internal fun networkTrouble(e: Exception): String? = when (e) {
  is UnknownHostException -> "No internet connection."
  is SocketTimeoutException -> "Reddit took too long to answer. Try again."
  else -> null
}

/* True when Reddit refused the request because the content is marked over-18. */
internal fun isAgeGate(e: Exception): Boolean = e is RedditException && e.ageGated

/**
 * Unlike the feed and post notices below, this one never depends on the browser.
 */
internal const val AGE_GATE_COMMENTS =
  "Over-18 post. Reddit only shows its comments to signed-in adults."

/* The ending points to the browser only when the browser keeps sign-ins. */
internal fun ageGateFeed(browserKeepsSignIns: Boolean) =
  "Over-18 community. Reddit only shows it to signed-in adults${signInThere(browserKeepsSignIns)}"

internal fun ageGatePost(browserKeepsSignIns: Boolean) =
  "Over-18 post. Reddit only shows it to signed-in adults${signInThere(browserKeepsSignIns)}"

/**
 * Both branches finish the sentence that the callers start, so each notice always ends with a
 * period.
 */
private fun signInThere(browserKeepsSignIns: Boolean) =
  if (browserKeepsSignIns) " — open it in the browser to sign in there."
  else "."
