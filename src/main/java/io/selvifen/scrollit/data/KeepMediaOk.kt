package io.selvifen.scrollit.data

import java.io.File

// Run the supplied media write against the temp file and report whether it succeeded.
suspend fun keepMediaOk(write: suspend (File) -> Boolean, temp: File): Boolean = write(temp)
