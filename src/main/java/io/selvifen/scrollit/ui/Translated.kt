/*
 * Holds one box's translation state as Compose observable values, so composables that call text(i)
 * or read step recompose when either changes. look() runs one language check and sets step to
 * Foreign or NoPack; in ALWAYS mode with the pack present it goes straight on to translate().
 * onTap() either launches translate() on the given scope from Foreign or Failed, or flips
 * showingOriginal when Done. translate() reads its language from the current step, so it has to
 * run after look() has set Foreign, or after a Failed.
 */
package io.selvifen.scrollit.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.selvifen.scrollit.data.TranslateMode
import io.selvifen.scrollit.data.TranslationText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The device translation for one piece of text, held as plain
 * observable state. Detection and translation run through the given
 * [CoroutineScope].
 */
class Translated(
    /** One entry per text slot. */
    private val originals: List<String>,
    private val translation: Translation,
    private val scope: CoroutineScope,
) {
    /** Where translation stands for the whole box; Working and Done
     *  carry the language. */
    var step by mutableStateOf<TranslateStep>(TranslateStep.Native)
        internal set

    /** Whether the original is shown instead of the translation;
     *  reset on each translation. */
    var showingOriginal by mutableStateOf(false)
        private set

    /** What to show for slot [i]: the translation when shown and ready
     *  (falling back per-slot to the original if a result ever missed
     *  it), the original otherwise. */
    fun text(i: Int): String =
        if (step is TranslateStep.Done && !showingOriginal)
            (step as TranslateStep.Done).texts.getOrElse(i) { originals[i] }
        else originals[i]

    /**
     * One language check over everything in the box; in always
     * mode, also translates on the spot.
     */
    internal suspend fun look() {
        // With no translator wired, step stays Native and nothing is detected.
        val translator = translation.translator ?: return
        // Only the text contents of each entry go to the detector.
        val joined = originals.joinToString("\n") { entry ->
            TranslationText.contents(TranslationText.split(entry))
                .joinToString(" ")
        }
        // A null result leaves step untouched, so the box stays Native and taps do nothing.
        val result = translator.foreignLanguage(joined) ?: return
        step = if (result.ready) TranslateStep.Foreign(result.language)
               else TranslateStep.NoPack(result.language)
        // Without the offline pack there's nothing to translate with.
        if (!result.ready) return
        // translate() picks up the language from the Foreign step set just above.
        if (translation.mode == TranslateMode.ALWAYS) translate()
    }

    /** Tap contract: Foreign/Failed translate, Done flips between
     *  translation and original, anything else ignores. Launches on
     *  the scope. */
    fun onTap() {
        // Native, NoPack and Working taps are ignored.
        when (step) {
            is TranslateStep.Foreign, is TranslateStep.Failed ->
                scope.launch { translate() }
            is TranslateStep.Done -> showingOriginal = !showingOriginal
            else -> Unit
        }
    }

    private suspend fun translate() {
        val translator = translation.translator ?: return
        // Only Foreign and Failed carry a language to translate from; any other step returns
        // without changing state.
        val language = when (val current = step) {
            is TranslateStep.Foreign -> current.language
            is TranslateStep.Failed -> current.language
            else -> return
        }
        step = TranslateStep.Working(language)
        val perEntry = originals.map { TranslationText.split(it) }
        val perEntryContents = perEntry.map { TranslationText.contents(it) }
        try {
            // One batch call across every entry. The results are a flat
            // list of the contents, split back by each entry's count.
            val flat = translator.translate(
                language,
                perEntryContents.flatten(),
            )
            // Slices the flat result back per entry, e.g. contents counts 2 and 3 give a flat list
            // of 5, sliced 0..2 and 2..5; a shorter result makes subList throw, which lands in the
            // Failed branch below.
            var offset = 0
            val texts = perEntry.mapIndexed { i, slots ->
                val count = perEntryContents[i].size
                val translatedSlice = flat.subList(offset, offset + count)
                offset += count
                TranslationText.join(slots, translatedSlice)
            }
            // A fresh translation always opens on the translated text, even if the original was
            // showing before a retry.
            showingOriginal = false
            step = TranslateStep.Done(language, texts)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A null message falls back to a generic reason; Failed stays tappable, so the next
            // tap retries.
            step = TranslateStep.Failed(
                language, e.message ?: "Couldn't translate")
        }
    }
}
