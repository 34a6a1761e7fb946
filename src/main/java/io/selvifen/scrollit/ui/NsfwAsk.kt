/*
 * Declares the internal two-value enum NsfwAsk: UNTICK and ROW.
 */
package io.selvifen.scrollit.ui

internal enum class NsfwAsk { UNTICK, ROW }
