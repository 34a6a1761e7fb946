package io.selvifen.scrollit.data

import java.io.File
import org.json.JSONObject

// Parse one gzipped thread file back to JSON; null on any I/O or parse failure.
fun loadThread(f: File): JSONObject? =
    runCatching { JSONObject(OfflineStore.readGz(f)) }.getOrNull()
