package io.selvifen.scrollit.data

/**
 * Whether the reader is to be signed in. It starts [UNCHOSEN].
 */
enum class ReaderSignIn {
    UNCHOSEN,
    SIGNED_OUT,
    SIGNED_IN,
}
