/*
 * Pairs the optional device translator with the translate mode; None has no translator, so look()
 * and translate() return early.
 */
package io.selvifen.scrollit.ui

import io.selvifen.scrollit.data.DeviceTranslator
import io.selvifen.scrollit.data.TranslateMode

/**
 * What post text translation needs — a null translator means nothing
 * is wired and every text block stays native.
 */
class Translation(
    val translator: DeviceTranslator?,
    val mode: TranslateMode,
) {
    companion object {
        val None = Translation(null, TranslateMode.TAP)
    }
}
