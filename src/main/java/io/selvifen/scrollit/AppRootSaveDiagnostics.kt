/*
 * Writes diagnostic text to storage off the main thread and publishes the result into Compose
 * state.
 */
package io.selvifen.scrollit

import android.content.Context

import androidx.compose.runtime.MutableState

import io.selvifen.scrollit.data.DiagnosticsFile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Saves the text on the IO dispatcher, then stores the returned location (or "" when none) in the caller's context.
internal class AppRootSaveDiagnostics(
    private val context: Context,
    private val text: String,
    private val savedTo: MutableState<String?>
) {
  /**
   * The scope argument is not read.
   */
  suspend operator fun invoke(scope: CoroutineScope) {
    // withContext suspends until the save returns, so the assignment runs on the caller's
    // dispatcher, and savedTo never holds null.
    savedTo.value = withContext(Dispatchers.IO) {
      DiagnosticsFile.save(context, text)
    } ?: ""
  }
}
