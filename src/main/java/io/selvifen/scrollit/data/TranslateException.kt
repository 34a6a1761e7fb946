package io.selvifen.scrollit.data

/**
 * Raised when a translation cannot be done, with a message that names the cause.
 */
class TranslateException(message: String) : Exception(message)
