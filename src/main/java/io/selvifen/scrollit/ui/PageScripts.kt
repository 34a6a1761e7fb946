/*
 * Loads the JavaScript assets page-tidy.js and reader.js as text and stores each in a volatile
 * field, so later requests return the stored string. Calling prepare early loads both before first
 * use.
 */
package io.selvifen.scrollit.ui

import android.content.Context

/**
 * Injected JS bundles, read from the app's assets once and cached.
 */
internal object PageScripts {
    @Volatile private var tidy: String? = null
    @Volatile private var reader: String? = null

    /** Reads and caches every injected bundle; later calls reuse the cache. */
    fun prepare(context: Context) {
        tidy(context)
        reader(context)
    }

    fun tidy(context: Context): String = tidy
        ?: read(context, "page-tidy.js").also { tidy = it }

    fun reader(context: Context): String = reader
        ?: read(context, "reader.js").also { reader = it }

    private fun read(context: Context, name: String): String =
        context.applicationContext.assets.open(name).bufferedReader().use { it.readText() }
}
