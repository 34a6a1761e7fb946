/*
 * Adds a follow-up to sign-out on FeedViewModel that keeps checking ReaderAccount and clears a
 * session that reappears, logging each time this happens to ErrorLog.
 */
package io.selvifen.scrollit

import android.app.Application
import io.selvifen.scrollit.data.ErrorLog
import io.selvifen.scrollit.data.ReaderAccount
import kotlinx.coroutines.delay

/**
 * Checks the reader's session twice after signing out, 1.5 seconds apart, and signs out
 * again each time the session turns out to be back.
 */
internal suspend fun FeedViewModel.signOutAgain(app: Application) {
    repeat(FeedViewModel.SIGN_OUT_RECHECKS) {
        delay(FeedViewModel.SIGN_OUT_RECHECK_MS)
        // Returning here ends both rounds as soon as one check finds no session.
        if (!ReaderAccount.signedIn()) return
        ErrorLog.record(
            "account",
            "The reader's session came back after signing out; cleared again",
        )
        ReaderAccount.signOut(app) { refreshAccount() }
    }
}
