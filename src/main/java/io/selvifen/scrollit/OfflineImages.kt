/*
 * An image-loading interceptor that swaps a string address for a file from the offline store,
 * looking the store up again on every request. If a stored copy of exactly that address exists,
 * the network is never tried. A looser local match is tried only when the network attempt comes
 * back as an error.
 */
package io.selvifen.scrollit

import coil.intercept.Interceptor
import coil.request.ErrorResult
import coil.request.ImageResult
import io.selvifen.scrollit.data.OfflineStore

/** Serves images from the offline store: an exact stored copy is used directly, and
 *  otherwise a stored file stands in when loading from the network fails. */
class OfflineImages(private val store: () -> OfflineStore?) : Interceptor {

    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        val request = chain.request
        // Data that is not a string, and a missing store, both pass straight through unchanged.
        val url = request.data as? String ?: return chain.proceed(request)
        val offline = store() ?: return chain.proceed(request)

        // A file stored for exactly this address is used in place of the network.
        val exact = offline.exactFile(url)
        if (exact != null) {
            val rebuilt = request.newBuilder().data(exact)
                // Keep the memory cache keyed by the address rather than by the file,
                // unless the request already sets its own key or transforms the image.
                .apply { if (request.memoryCacheKey == null && request.transformations.isEmpty()) memoryCacheKey(url) }
                .build()
            return chain.proceed(rebuilt)
        }

        // With no local file at all, the request goes out as is, and any error reaches the caller.
        val local = offline.localFile(url) ?: return chain.proceed(request)

        val result = chain.proceed(request)
        if (result !is ErrorResult) return result

        // Retried with the local file only after the network result above has already failed.
        val rebuilt = request.newBuilder().data(local).build()
        return chain.proceed(rebuilt)
    }
}
