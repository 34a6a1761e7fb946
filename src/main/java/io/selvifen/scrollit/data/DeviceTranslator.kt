/*
 * The on-device translation the screens hold: create gives the phone's own translator where the
 * phone has one (Android 12 and later), or null. Detected is what a language check answers, and
 * languageName names a language for the screens.
 */
package io.selvifen.scrollit.data

import android.content.Context
import android.os.Build
import android.view.textclassifier.TextClassificationManager
import android.view.translation.TranslationManager
import java.util.Locale

/** Tells which language a text is in and translates it on the phone. */
interface DeviceTranslator {

    /** The language of [text] when it is one the reader doesn't read, else null. */
    suspend fun foreignLanguage(text: String): Detected?

    /** The base languages the phone can translate into the reader's language right now. */
    suspend fun readyLanguagesNow(): Set<String>

    /** [texts] translated from [from], in order; null where a line came back empty. */
    @Throws(TranslateException::class)
    suspend fun translate(from: String, texts: List<String>): List<String?>

    /** Frees the phone's translators. */
    fun close()

    companion object {
        /** The phone's translator, or null where the phone has no translation service. */
        fun create(context: Context): DeviceTranslator? {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
            val manager = context.getSystemService(TranslationManager::class.java) ?: return null
            return SystemTranslator(manager, context.getSystemService(TextClassificationManager::class.java))
        }
    }
}

/** A detected [language] (a base tag such as "de"), and whether its pack is [ready] on the phone. */
data class Detected(val language: String, val ready: Boolean)

/** The name of the language [tag] in the reader's own language, e.g. "German" for "de". */
fun languageName(tag: String): String =
    Locale.forLanguageTag(tag).getDisplayLanguage(Locale.getDefault()).ifBlank { tag }
