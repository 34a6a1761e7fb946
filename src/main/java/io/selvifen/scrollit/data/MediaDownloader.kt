/*
 * Saves a picture or a clip into the phone's gallery: the file is fetched on the IO dispatcher and
 * written through MediaStore (Pictures/Scrollit, Movies/Scrollit), or below Android 10 into the
 * public folders, which needs the storage permission the caller's gate asks for. A short toast
 * tells how it went, and a failure is recorded in the error log.
 */
package io.selvifen.scrollit.data

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Saves feed media into the phone's gallery. */
object MediaDownloader {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val http by lazy {
        OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    }

    /** Saves the picture at [url] under [name] (or the address's own file name). */
    fun savePicture(context: Context, url: String, name: String?) {
        save(context.applicationContext, url, name, clip = false)
    }

    /** Saves [video]; only its single-file rendition can be saved. */
    fun saveClip(context: Context, video: Media.Video) {
        val url = video.fallbackUrl
        if (url == null) {
            Toast.makeText(context, "This clip can't be saved.", Toast.LENGTH_SHORT).show()
            return
        }
        save(context.applicationContext, url, null, clip = true)
    }

    private fun save(context: Context, url: String, name: String?, clip: Boolean) = scope.launch {
        val saved = try {
            http.newCall(Request.Builder().url(url).header("User-Agent", RssClient.USER_AGENT).build()).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) throw IOException("HTTP ${response.code}")
                val type = body.contentType()?.let { "${it.type}/${it.subtype}" } ?: if (clip) "video/mp4" else "image/jpeg"
                body.byteStream().use { write(context, fileName(url, name, type), type, clip, it) }
            }
            true
        } catch (e: Exception) {
            ErrorLog.record("save", if (clip) "Could not save a clip" else "Could not save a picture", e, "url: $url")
            false
        }
        withContext(Dispatchers.Main) {
            val what = if (clip) "Clip" else "Picture"
            Toast.makeText(context, if (saved) "$what saved to the gallery" else "Couldn't save the ${what.lowercase()}", Toast.LENGTH_SHORT).show()
        }
    }

    /** A file name from [name] or the address, with an extension that fits [type]. */
    private fun fileName(url: String, name: String?, type: String): String {
        val base = (name ?: url.substringBefore('?').substringAfterLast('/').substringBeforeLast('.'))
            .replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_').take(60).ifBlank { "scrollit" }
        return "$base.${type.substringAfter('/').substringBefore('+').ifBlank { "bin" }}"
    }

    @Throws(IOException::class)
    private fun write(context: Context, fileName: String, type: String, clip: Boolean, input: InputStream) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val collection = if (clip) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, type)
                put(MediaStore.MediaColumns.RELATIVE_PATH, "${if (clip) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES}/Scrollit")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val resolver = context.contentResolver
            val item = resolver.insert(collection, values) ?: throw IOException("The gallery refused a new file")
            try {
                resolver.openOutputStream(item)?.use { input.copyTo(it) } ?: throw IOException("The gallery file could not be opened")
                resolver.update(item, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            } catch (e: IOException) {
                resolver.delete(item, null, null)
                throw e
            }
        } else {
            @Suppress("DEPRECATION")
            val dir = File(Environment.getExternalStoragePublicDirectory(if (clip) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES), "Scrollit")
            if (!dir.isDirectory && !dir.mkdirs()) throw IOException("No folder for the gallery")
            val file = File(dir, fileName)
            file.outputStream().use { input.copyTo(it) }
            MediaScannerConnection.scanFile(context, arrayOf(file.path), arrayOf(type), null)
        }
    }
}
