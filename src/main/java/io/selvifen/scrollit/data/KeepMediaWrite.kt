/*
 * Thin delegate that passes the directory and entry to the store's picture writer unchanged.
 */
package io.selvifen.scrollit.data

import java.io.File

// Write the post's pictures into its directory.
internal fun keepMediaWrite(store: OfflineStore, dir: File, entry: OfflineStore.PostEntry) {
    store.writePictures(dir, entry)
}
