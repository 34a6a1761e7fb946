/*
 * Saves the diagnostics text as a file in the phone's Downloads folder through MediaStore, which
 * needs no permission from Android 10 on; on older phones saving is not offered.
 */
package io.selvifen.scrollit.data

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The diagnostics text saved as a file the reader can find and send on. */
object DiagnosticsFile {

    /** Whether this phone can save the file (Android 10 and later). */
    val supported: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** Writes [text] to a new file in Downloads; where it was saved, or null when it couldn't be. */
    fun save(context: Context, text: String): String? {
        if (!supported) return null
        val name = "scrollit-diagnostics-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".txt"
        return try {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val resolver = context.contentResolver
            val item = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
            resolver.openOutputStream(item)?.use { it.write(text.toByteArray()) } ?: return null
            "${Environment.DIRECTORY_DOWNLOADS}/$name"
        } catch (e: Exception) {
            ErrorLog.record("diagnostics", "Could not save the diagnostics file", e)
            null
        }
    }
}
