/*
 * Works out whether a post is in a language the reader doesn't use, and translates it with the
 * phone's on-device translator. foreignLanguage classifies a leading sample of the text and checks
 * it against readyLanguages, which asks the TranslationManager which packs translate into the
 * reader's first language. translate serves lines from a cache when it can; otherwise it reuses or
 * creates a translator per language pair and sends the whole batch in one request. Detection
 * results, translated lines, readiness and translators are all held on the instance and shared by
 * every caller.
 */
package io.selvifen.scrollit.data

import android.icu.util.ULocale
import android.os.CancellationSignal
import android.os.LocaleList
import android.os.SystemClock
import android.util.LruCache
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextLanguage
import android.view.translation.TranslationCapability
import android.view.translation.TranslationContext
import android.view.translation.TranslationManager
import android.view.translation.TranslationRequest
import android.view.translation.TranslationRequestValue
import android.view.translation.TranslationResponse
import android.view.translation.TranslationSpec
import android.view.translation.Translator

import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * The phone's own on-device translation: the text classifier tells which language a post is
 * in, and on-device translators from the [TranslationManager] turn it into the reader's
 * language.
 */
internal class SystemTranslator(
    private val manager: TranslationManager,
    private val classifiers: TextClassificationManager?,
) : DeviceTranslator {
    /** Readiness as the phone answers it — `elapsedRealtime` stamped, refreshed whenever stale. */
    @Volatile private var ready: Pair<Long, Set<String>>? = null

    /** At most two detections run at once. */
    private val detecting = Semaphore(DETECT_AT_ONCE)
    /**
     * Detection answers keyed by the sample text, so two posts that open with the same first
     * DETECT_SAMPLE characters share one answer. A stored failure reads back as null.
     */
    private val detections = LruCache<String, Result<Detected?>>(DETECTION_CACHE)

    /** Lines the phone has already translated, keyed by [cacheKey]. */
    private val translations = LruCache<String, String>(TRANSLATION_CACHE)
    /**
     * Serialises translatorFor, so two callers asking for the same pair at once don't each create
     * a translator.
     */
    private val lock = Mutex()
    /**
     * Translators keyed "from>into", for example "de>en", and kept until close destroys them.
     */
    private val translators = HashMap<String, Translator>()
    // Set by close under the translators' monitor; a translator made after it is destroyed at once.
    private var closed = false

    /** The reader's languages as base languages, in the order of the phone's locale list. */
    val readerLanguages: List<String> get() =
        LocaleList.getDefault().toLanguageTags().split(',')
            .filter { it.isNotBlank() }
            .map(::baseLanguage)
            .ifEmpty { listOf(Locale.getDefault().language) }

    /**
     * Everything is translated into the reader's first language only, even when the locale list
     * has several.
     */
    private val target get() = baseLanguage(readerLanguages.first())

    override suspend fun foreignLanguage(text: String): Detected? {
        if (!TranslationText.worthDetecting(text)) return null
        val sample = text.take(DETECT_SAMPLE)
        // A cached hit returns here without taking a semaphore permit.
        detections[sample]?.let { return it.getOrNull() }
        val answer = try {
            // Classification runs on the IO dispatcher, and no more than DETECT_AT_ONCE
            // classifications run at once.
            Result.success(detecting.withPermit { withContext(Dispatchers.IO) { detect(sample) } })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ErrorLog.record("translate", "Couldn't tell what language a post was in", e)
            Result.failure(e)
        }
        // Failures are cached too, so the same sample isn't classified again.
        detections.put(sample, answer)
        return answer.getOrNull()
    }

    internal fun detect(sample: String): Detected? {
        val classifier = classifiers?.textClassifier ?: return null
        val languages = classifier.detectLanguage(TextLanguage.Request.Builder(sample).build())
        // The classifier offered no language, so there is nothing to translate from.
        if (languages.localeHypothesisCount == 0) return null
        val locale = languages.getLocale(0)
        val language = locale.language
        if (!needsTranslation(language, languages.getConfidenceScore(locale), readerLanguages)) return null
        // The second field tells whether an on-device pack for this source language is ready right
        // now.
        return Detected(baseLanguage(language), baseLanguage(language) in readyLanguages())
    }

    /**
     * The base languages this phone can translate on-device into the reader's language. The
     * answer is kept for [READY_FRESH_MS].
     */
    fun readyLanguages(): Set<String> {
        val now = SystemClock.elapsedRealtime()
        // Within a minute of the last read, the stored set is returned without asking the phone.
        // For example, a read at 10_000 ms still counts at 69_999 ms.
        ready?.let { (readAt, languages) -> if (now - readAt < READY_FRESH_MS) return languages }
        val target = target
        val answer = runCatching {
            // Keeps only text-to-text capabilities already on the device that point into the
            // target. With pairs de→en and fr→en and a target of en, the set is {de, fr}; the
            // target itself is removed.
            manager.getOnDeviceTranslationCapabilities(TranslationSpec.DATA_FORMAT_TEXT, TranslationSpec.DATA_FORMAT_TEXT)
                .filter { it.state == TranslationCapability.STATE_ON_DEVICE }
                .filter { baseLanguage(it.targetSpec.locale.language) == target }
                .mapTo(hashSetOf()) { baseLanguage(it.sourceSpec.locale.language) }
                .apply { remove(target) }
        }.getOrElse {
            // On any failure the readiness is an empty set, and that empty answer is stored for a
            // minute like any other.
            ErrorLog.record("translate", "Couldn't ask the phone which language packs it has", it)
            emptySet()
        }
        // The timeline is marked only when the set differs from the last one stored.
        if (ready?.second != answer) Timeline.mark("translate: ${answer.size} language packs into $target on this phone" + if (answer.isEmpty()) "" else " (${answer.sorted().joinToString()})")
        ready = now to answer
        return answer
    }

    /**
     * readyLanguages makes a blocking binder call, so it is moved off the caller's thread here.
     */
    override suspend fun readyLanguagesNow(): Set<String> =
        withContext(Dispatchers.IO) { readyLanguages() }

    @Throws(TranslateException::class)
    override suspend fun translate(from: String, texts: List<String>): List<String?> {
        if (texts.isEmpty()) return emptyList()
        val into = target
        val cached = texts.map { translations[cacheKey(from, into, it)] }
        // The early return happens only when every line is cached. If even one line is missing,
        // the whole batch goes to the phone again, including the lines already cached.
        if (cached.all { it != null }) return cached

        val startedAt = SystemClock.elapsedRealtime()
        val translator = translatorFor(from, into)
            ?: throw TranslateException("This phone has no ${languageName(from)} pack it will lend Scrollit")
        val response = withContext(Dispatchers.IO) { request(translator, texts) }
        if (response.translationStatus != TranslationResponse.TRANSLATION_STATUS_SUCCESS) {
            Timeline.mark("translate: $from→$into refused, status ${response.translationStatus}")
            throw TranslateException("The phone's translator turned this down")
        }
        // A missing or blank piece counts as no translation.
        val values = response.translationResponseValues
        // Response values are looked up by the index of the request line, so answers keep the same
        // order and length as texts.
        val answers = texts.indices.map { i ->
            (values.get(i)?.text?.toString()).takeUnless { it.isNullOrBlank() }
        }
        // Only non-blank pieces are cached, so a line that came back empty is asked for again next
        // time.
        answers.forEachIndexed { i, piece -> if (piece != null) translations.put(cacheKey(from, into, texts[i]), piece) }

        val ms = SystemClock.elapsedRealtime() - startedAt
        Timeline.mark("translate: $from→$into, ${answers.count { it != null }} of ${texts.size} lines, ${ms}ms")
        // A batch that comes back with some lines translated is returned with nulls in the gaps.
        // Only a batch with no lines translated throws.
        if (answers.all { it == null }) throw TranslateException("The phone's translator sent nothing back")
        return answers
    }

    /**
     * Cancelling the coroutine fires the request's [CancellationSignal], so the phone can drop
     * a request nobody is waiting for any more.
     */
    internal suspend fun request(translator: Translator, texts: List<String>): TranslationResponse =
        suspendCancellableCoroutine { continuation ->
            val signal = CancellationSignal()
            // Cancelling the coroutine cancels the phone's request. The isActive check below stops
            // a response that arrives after that from resuming the coroutine.
            continuation.invokeOnCancellation { signal.cancel() }
            translator.translate(
                TranslationRequest.Builder().setTranslationRequestValues(texts.map(TranslationRequestValue::forText)).build(),
                signal,
                DIRECT,
            ) { response -> if (continuation.isActive) continuation.resume(response) }
        }

    private suspend fun translatorFor(from: String, into: String): Translator? = lock.withLock {
        val key = "$from>$into"
        // A destroyed translator is passed over and a new one is built in its place.
        synchronized(translators) { translators[key] }?.takeUnless { it.isDestroyed }?.let { return@withLock it }
        val context = TranslationContext.Builder(
            TranslationSpec(ULocale(from), TranslationSpec.DATA_FORMAT_TEXT),
            TranslationSpec(ULocale(into), TranslationSpec.DATA_FORMAT_TEXT),
        ).build()
        val made = suspendCancellableCoroutine<Translator?> { continuation ->
            // One delivered after the caller gave up is destroyed, not left holding the phone's resources.
            manager.createOnDeviceTranslator(context, DIRECT) { made -> continuation.resume(made) { _, late, _ -> late?.destroy() } }
        }
        // A null translator is not stored, so the next call for this pair asks the phone again.
        if (made == null) Timeline.mark("translate: the phone would not make a $from→$into translator")
        else synchronized(translators) { if (closed) made.destroy() else translators[key] = made }
        made
    }

    /**
     * Destroys every translator and empties the map. Failures while destroying one are swallowed
     * so the others are still destroyed.
     */
    override fun close() = synchronized(translators) {
        closed = true
        translators.values.forEach { runCatching { it.destroy() } }
        translators.clear()
    }

    /**
     * The NUL character keeps the language pair apart from the text, so text that starts with ">"
     * can't collide with another pair's key.
     */
    private fun cacheKey(from: String, into: String, text: String) = "$from>$into\u0000$text"

    private companion object {
        /**
         * Runs callbacks on whatever thread the phone delivers them on, without switching threads.
         */
        val DIRECT = Executor { it.run() }
        private const val DETECTION_CACHE = 600
        private const val DETECT_AT_ONCE = 2
        const val DETECT_SAMPLE = 1_000
        const val READY_FRESH_MS = 60_000L
        const val TRANSLATION_CACHE = 400
    }
}
