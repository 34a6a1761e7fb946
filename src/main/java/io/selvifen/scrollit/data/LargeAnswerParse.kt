/*
 * A suspend function object that turns a raw page result into an Extracted. unwrap gives the text,
 * parse builds the JSON from it, and a null unwrap leaves an empty text.
 */
package io.selvifen.scrollit.data

import kotlinx.coroutines.CoroutineScope

/** Unwraps a raw page result and parses it. */
internal class LargeAnswerParse(
    private val extractor: WebExtractor,
    private val raw: String,
) : suspend (CoroutineScope) -> Extracted {
    override suspend operator fun invoke(scope: CoroutineScope): Extracted {
        val extracted = extractor.unwrap(raw)
        return Extracted(extractor.parse(extracted), extracted ?: "")
    }
}
