/*
 * Lists the error log newest first under a header with copy, save, share and clear actions. Each
 * entry shows its time, kind and summary; its detail opens on "Show detail". Save shows only when
 * the caller passes an onSave. The icons come from DiagnosticsScreenSlots.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import io.selvifen.scrollit.data.LoggedError
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The error log, with its export actions. A null [onSave] offers no saving. */
@Composable
fun DiagnosticsScreen(
    errors: List<LoggedError>,
    onBack: () -> Unit,
    onShare: () -> Unit,
    onCopy: () -> Unit,
    onClear: () -> Unit,
    onSave: (() -> Unit)?,
) {
    // Fills the screen and pads for both system bars, so the header and the list stay clear of the
    // status and navigation bars.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // The title takes weight 1f, which pushes the action buttons to the end. They run copy,
        // save, share, clear.
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = DiagnosticsScreenSlots.backIcon)
            Text("Diagnostics", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            IconButton(onClick = onCopy, content = DiagnosticsScreenSlots.copyIcon)
            // Inside the if, onSave is smart-cast to non-null. When it is null, the button is left
            // out entirely rather than shown disabled.
            if (onSave != null) IconButton(onClick = onSave, content = DiagnosticsScreenSlots.saveIcon)
            IconButton(onClick = onShare, content = DiagnosticsScreenSlots.shareIcon)
            IconButton(onClick = onClear, content = DiagnosticsScreenSlots.clearIcon)
        }
        // The empty note sits above the list. The LazyColumn still composes with zero items, so it
        // takes the remaining space but draws nothing.
        if (errors.isEmpty()) {
            Text(
                "Nothing logged.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(16.dp),
            )
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Keying by id keeps each entry's saved open state with its error when entries come or
            // go. Ids must be unique within the list, because LazyColumn rejects duplicate keys.
            items(errors, key = { it.id }) { error ->
                ErrorEntry(error)
                // A divider follows every entry, the last one included.
                HorizontalDivider()
            }
        }
    }
}

@Composable
private fun ErrorEntry(error: LoggedError) {
    // Keyed on the id and kept across configuration changes. It starts closed, and only the button
    // below sets it to true, so the detail stays shown once opened.
    var open by rememberSaveable(error.id) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        // `at` is read as epoch milliseconds in the default locale and time zone, e.g. "3 Mar
        // 14:05:09 · NETWORK" for kind "network". Locale.ROOT keeps the uppercasing free of
        // locale-specific letter rules.
        Text(
            SimpleDateFormat("d MMM HH:mm:ss", Locale.getDefault()).format(Date(error.at)) +
                " \u00b7 " + error.kind.uppercase(Locale.ROOT),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(error.summary, style = MaterialTheme.typography.bodyMedium)
        // An empty or whitespace-only detail shows neither the button nor the text.
        if (error.detail.isNotBlank()) {
            if (open) {
                Text(error.detail, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            } else {
                TextButton(onClick = { open = true }, content = DiagnosticsScreenSlots.showDetailLabel)
            }
        }
    }
}
