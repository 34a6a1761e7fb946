/*
 * Sets up the settings DataStore, which records the error and starts from empty preferences when
 * the file can't be read. It also holds shared split-position constants and a hue normalizer.
 */
package io.selvifen.scrollit.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesFactory

/**
 * The settings DataStore. An unreadable file is reset to empty and the
 * reset is logged.
 */

internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
    name = "scrollit",
    corruptionHandler = ReplaceFileCorruptionHandler {
        // The handler's return value becomes the new file contents, so later reads see empty
        // settings instead of failing again.
        ErrorLog.record("prefs", "Settings file was unreadable and has been reset", it)
        PreferencesFactory.createEmpty()
    },
)

/** Split positions at roughly one and two thirds. */
const val POST_THIRD = 0.34f
const val POST_TWO_THIRDS = 0.66f

/** The split sliders' range. */
const val MIN_SPLIT = 0.2f
const val MAX_SPLIT = 0.85f

/** Normalize a hue in degrees into [0°, 360°). */
fun wrapHue(degrees: Float): Float = ((degrees % 360f) + 360f) % 360f
