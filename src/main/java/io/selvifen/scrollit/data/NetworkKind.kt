package io.selvifen.scrollit.data

/** The kind of network connection available. */
enum class NetworkKind { NONE, UNVALIDATED, METERED, UNMETERED }
