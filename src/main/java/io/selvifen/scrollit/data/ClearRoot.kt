package io.selvifen.scrollit.data

import java.io.File

// Recursively delete the offline store's root folder; false if anything could not be removed.
fun clearRoot(root: File): Boolean = root.deleteRecursively()
