/*
 * Carries the current Translation down the tree, keeps one remembered Translated per list of
 * texts, and draws a one-line status row for it. rememberTranslated builds a Translated keyed on
 * the originals and the local Translation, then launches its look() once per instance.
 * TranslateLine reads that holder's step and showingOriginal to pick a label, and sends taps to
 * its onTap. The row and the lookup must share the same instance so the label follows the lookup
 * that was started.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import io.selvifen.scrollit.data.languageName

/**
 * The translation context for a screen. Where none is provided it falls back to [Translation.None],
 * where every piece of text stays as it was written.
 */
val LocalTranslation = compositionLocalOf<Translation> { Translation.None }

/**
 * Owns the translated text for one screen's [originals], remembered per [originals] and the current
 * [Translation], and starts looking the translation up once for each new instance.
 */
@Composable
fun rememberTranslated(originals: List<String>): Translated {
    val translation = LocalTranslation.current
    // The scope is handed to Translated and is cancelled when this call leaves composition.
    val scope = rememberCoroutineScope()
    // A different list or a changed LocalTranslation yields a fresh Translated, dropping the old
    // state; an equal list keeps it, since List keys compare by content.
    val translated = remember(originals, translation) { Translated(originals, translation, scope) }
    // Keyed on the instance, so look() runs once per new Translated and is cancelled if that
    // instance is replaced mid-run.
    LaunchedEffect(translated) { translated.look() }
    return translated
}

/**
 * The whole translation surface in one quiet line for a group. Native text gets no line at all; otherwise
 * it shows a prompt when the text is another language, progress while translating, a toggle between the
 * translation and the original once done, and a note when it cannot. Only the prompt, the toggle and the
 * failure note are tappable.
 */
@Composable
fun TranslateLine(translated: Translated, modifier: Modifier = Modifier) {
    val c = MaterialTheme.colorScheme
    val step = translated.step
    // Each step yields a label and a tappable flag; for example, Done with showingOriginal false
    // gives "Translated from X · Show original" and a tappable row.
    val (note, tappable) = when (step) {
        // Returning here emits nothing, so native text takes up no space.
        TranslateStep.Native -> return
        is TranslateStep.NoPack -> languageName(step.language) + " · no language pack on this phone" to false
        is TranslateStep.Foreign -> "Translate from " + languageName(step.language) to true
        is TranslateStep.Working -> "Translating from " + languageName(step.language) + "…" to false
        is TranslateStep.Done ->
            (if (translated.showingOriginal) "Show translation"
             else "Translated from ${languageName(step.language)} · Show original") to true
        is TranslateStep.Failed -> step.why + " · Try again" to true
    }
    // Clipping before clickable keeps the ripple inside the small shape; with tappable false the
    // row ignores taps and onTap is never called.
    Row(
        modifier
            .clip(MaterialTheme.shapes.small)
            .clickable(enabled = tappable, role = Role.Button, onClick = translated::onTap)
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No description, because the Text beside it already carries the meaning.
        Icon(
            Icons.Filled.Translate,
            contentDescription = null,
            Modifier.size(14.dp),
            tint = if (tappable) c.primary else c.onSurfaceVariant,
        )
        // Uses the same colour rule as the icon, so primary marks a tap target.
        Text(
            note,
            color = if (tappable) c.primary else c.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
